package com.ey.performance.android.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TaskScheduler whose waiting tasks run in priority order: the priority with the smallest compareTo
 * result runs first (a null priority before any other), and equal priorities run in the order they were
 * scheduled. This matches PreviewLoadPriority, where smaller means more urgent; LoadPriority documents the
 * opposite sign, so for it this scheduler runs the lower-ranked content first.
 * <p>
 * Scheduling a task that is already waiting moves it to its new priority; scheduling one that is already
 * running does nothing, so a task never starts twice. With {@link PreemptionOptions#ALLOWED}, a task that
 * has to wait cancels (interrupts) the least urgent running task of lower priority, and runs in its slot.
 */
public class PrioritizedTaskScheduler<T extends Comparable<T>> extends TaskScheduler {

	public enum PreemptionOptions {
		ALLOWED, NOT_ALLOWED
	}

	private final PriorityBlockingQueue<Runnable> _waiting;
	private final PreemptionOptions _preemption;
	private final AtomicLong _sequence = new AtomicLong();

	/**
	 * The executor may be null for a scheduler that is never used.
	 */
	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
	}

	public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemption) {
		this(executor, maxSimultaneousTasks, preemption, new PriorityBlockingQueue<Runnable>(11, new Comparator<Runnable>() {
			@Override
			public int compare(Runnable a, Runnable b) {
				return ((Entry<?>) a).compareTo((Entry<?>) b);
			}
		}));
	}

	private PrioritizedTaskScheduler(Executor executor, int max, PreemptionOptions preemption, PriorityBlockingQueue<Runnable> queue) {
		super(executor, queue, max);
		_waiting = queue;
		_preemption = preemption;
	}

	public synchronized void schedule(Runnable task, T priority) {
		for (Runnable running : getRunningTasks()) {
			if (((Entry<?>) running).task == task) {
				return;
			}
		}
		for (Runnable waiting : _waiting) {
			if (((Entry<?>) waiting).task == task) {
				_waiting.remove(waiting);
				break;
			}
		}
		Entry<T> entry = new Entry<T>(task, priority, _sequence.incrementAndGet());
		boolean mustWait = !hasCapacityToRun() || isPaused();
		schedule(entry);
		if (mustWait && _preemption == PreemptionOptions.ALLOWED && !isPaused()) {
			Entry<?> victim = null;
			for (Runnable running : getRunningTasks()) {
				Entry<?> candidate = (Entry<?>) running;
				if (entry.compareTo(candidate) < 0 && (victim == null || candidate.compareTo(victim) > 0)) {
					victim = candidate;
				}
			}
			if (victim != null) {
				// Frees the slot at once; the freed slot takes the most urgent waiting task.
				cancel(victim);
			}
		}
	}

	private static class Entry<P extends Comparable<P>> implements Runnable {
		final Runnable task;
		final P priority;
		final long sequence;

		Entry(Runnable task, P priority, long sequence) {
			this.task = task;
			this.priority = priority;
			this.sequence = sequence;
		}

		@SuppressWarnings("unchecked")
		int compareTo(Entry<?> other) {
			int result;
			if (priority == null || other.priority == null) {
				result = priority == other.priority ? 0 : priority == null ? -1 : 1;
			} else {
				result = priority.compareTo((P) other.priority);
			}
			return result != 0 ? result : Long.compare(sequence, other.sequence);
		}

		@Override
		public void run() {
			task.run();
		}
	}
}
