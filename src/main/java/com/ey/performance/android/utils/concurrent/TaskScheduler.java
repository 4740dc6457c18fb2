package com.ey.performance.android.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

/**
 * Executes runnables. There are limits on the number of maximum simultaneous
 * tasks that can be run. When this limit is reached, tasks will be queued until
 * previously running tasks complete.
 * 
 */

public class TaskScheduler {

	private final Executor _executor;
	private final BlockingQueue<Runnable> _queue;
	private final int _maxSimultaneousTasks;
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;

	private Map<Runnable, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<Runnable, ListenableFuture<Void>>();

	/**
	 * A limit below 1 would mean no task could ever start and the queue would never drain.
	 */
	TaskScheduler(Executor executor, BlockingQueue<Runnable> queue,
			int maxSimultaneousTasks) {
		if (maxSimultaneousTasks < 1)
			throw new IllegalArgumentException(
					"Must be able to run at least 1 task!");

		this._executor = executor;
		this._queue = queue;
		this._maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Schedule the given task to run on this scheduler's executor. If the
	 * maximum number of tasks is currently in progress or this scheduler is
	 * paused, the task will be queued for later execution.
	 */
	public synchronized void schedule(Runnable task) {
		// The task is added to the map and the running set before execute(). A direct executor can
		// finish it at once, and the completion handler must find it there.
		if (hasCapacityToRun() && !_isPaused) {
			ListenableFutureTask<Void> future = wrap(task);
			_taskToWrapper.put(task, future);
			_runningTasks.add(task);
			_executor.execute(future);
		} else {
			// Queued tasks have no wrapper yet, so cancel() cannot reach them until they start.
			_queue.add(task);
		}
	}

	/**
	 * Resume execution if currently paused.
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			// Starts queued tasks while slots are free.
			while (!_isPaused && hasCapacityToRun() && !_queue.isEmpty()) {
				runNextTask();
			}
		}
	}

	public synchronized void pause() {
		_isPaused = true;
	}

	public synchronized boolean isPaused() {
		return _isPaused;
	}

	public synchronized void cancel(Runnable task) {
		// Only started tasks have a wrapper. For unknown or queued tasks, nothing happens.
		ListenableFuture<Void> future = _taskToWrapper.get(task);
		if (future != null)
			future.cancel(true);
	}

	public synchronized void cancelAll() {
		// The queue is cleared first. Each cancel() runs its completion listener right away on
		// this thread, and that listener then finds nothing to start.
		_queue.clear();
		Iterator<Runnable> iter = _runningTasks.iterator();
		while (iter.hasNext()) {
			Runnable task = iter.next();
			ListenableFuture<Void> future = _taskToWrapper.get(task);
			// The task is removed through the iterator before cancelling. The listener's own
			// remove() then finds nothing, so the set is not changed behind the iterator.
			iter.remove();
			future.cancel(true);
		}
	}

	synchronized Set<Runnable> getRunningTasks() {
		return new LinkedHashSet<Runnable>(_runningTasks);
	}

	/**
	 * Example: with a limit of 2 and 2 tasks running, this returns false and new tasks are queued.
	 */
	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	/**
	 * Handler to be invoked when a running task completes. Removes task from
	 * internal lists and runs next queued task if still able to.
	 */
	private synchronized void onTaskComplete(Runnable task) {
		// remove task from the wrapper map and the running tasks
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);

		// Each completion frees exactly one slot, so exactly one queued task is pulled.
		runNextTask();
	}

	/**
	 * Wrap {@code task} in ListenableFutureTask with onComplete handler.
	 */
	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		ListenableFutureTask<Void> future = ListenableFutureTask.create(task,
				null);
		future.addListener(new Runnable() {

			@Override
			public void run() {
				// This runs on whichever thread completes or cancels the future. It waits for this
				// scheduler's lock.
				onTaskComplete(task);
			}
		}, MoreExecutors.directExecutor());
		return future;
	}

	/**
	 * Take next task from queue and schedule to run if task is available and
	 * not paused.
	 */
	private synchronized void runNextTask() {
		if (!_isPaused) {
			Runnable taskToRun = _queue.poll();
			if (taskToRun != null) {
				// This goes back through schedule(), so the capacity and pause checks apply again.
				schedule(taskToRun);
			}
		}
	}

}
