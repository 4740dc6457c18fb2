/*
 * Checks the order in which the scheduler hands tasks to an executor that is just a list, drained
 * by hand on this thread.
 */
package com.ey.performance.android.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PrioritizedTaskSchedulerTest
{
	@Test
	public void waitingTaskWithSmallestPriorityRunsFirst()
	{
		final List<Runnable> executor = new ArrayList<Runnable>();
		final List<String> ran = new ArrayList<String>();
		PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(executor::add, 1);
		scheduler.schedule(() -> ran.add("running"), 5);
		scheduler.schedule(() -> ran.add("later"), 3);
		scheduler.schedule(() -> ran.add("urgent"), 1);
		while (!executor.isEmpty()) {
			executor.remove(0).run();
		}
		// The first task was handed over before the others arrived, so it runs first; after it,
		// priority 1 goes before 3.
		assertEquals(Arrays.asList("running", "urgent", "later"), ran);
	}
}
