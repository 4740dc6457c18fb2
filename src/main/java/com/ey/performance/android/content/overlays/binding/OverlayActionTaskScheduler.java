/*
 * Limits how many overlay action tasks run at once on the given Executor and queues the rest in
 * arrival order. schedule either starts a task straight away or queues it. Each started task is
 * wrapped in a ListenableFutureTask whose listener, on completion or cancellation, frees the slot
 * and passes the next queued task back to schedule. Tasks are tracked by their Runnable instance
 * in both _runningTasks and _runnableToWrapper, and can be cancelled by id, by id plus event type,
 * or all together. Every public method and the completion callback lock the scheduler, so the
 * queue, set and map only change under that one lock.
 */
package com.ey.performance.android.content.overlays.binding;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler {
    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }

    /**
     * Waiting tasks in FIFO order; the queue uses the default capacity, so offer in schedule fails
     * only if that capacity were reached.
     */
    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();

    /**
     * Holds the original Runnables currently handed to the executor; its size is what
     * hasCapacityToRun compares with the limit.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();

    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    private boolean _isPaused = false;

    /**
     * Links each running Runnable to its wrapper, which carries the id, the event and the future
     * that cancellation needs.
     */
    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();

    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    public synchronized void schedule(final Runnable task, String id, OnEventOverlayBinding.Type event) {
        // Example: with a limit of 2 and two tasks running, a third call queues its task, and that
        // task starts when either running task finishes.
        if (!hasCapacityToRun() || _isPaused) {
            if (!_queue.offer(new QueuedRunnable(task, id, event))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }
        } else {
            final Wrapper wrapper = wrap(task, id, event);
            _runnableToWrapper.put(task, wrapper);
            _runningTasks.add(task);
            Runnable toExecute = wrapper.task;
            _executor.execute(toExecute);
        }
    }

    public synchronized void cancelTasksById(String id) {
        Iterator<QueuedRunnable> queueIter = _queue.iterator();
        while (queueIter.hasNext()) {
            QueuedRunnable item = queueIter.next();
            if (item.id.equals(id)) {
                queueIter.remove();
            }
        }

        // Loops over a copy because cancelling fires the completion listener on this same thread,
        // which re-enters the lock, removes entries and may start a queued task while the loop is
        // still going.
        Iterator<Runnable> runningIter = new LinkedHashSet<Runnable>(_runningTasks).iterator();
        while (runningIter.hasNext()) {
            Runnable item = runningIter.next();
            Wrapper wrapper = _runnableToWrapper.get(item);
            if (wrapper != null && wrapper.id.equals(id)) {
                _runnableToWrapper.remove(item);
                _runningTasks.remove(item);
                wrapper.cancel();
            }
        }
    }

    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        Iterator<QueuedRunnable> queueIter = _queue.iterator();
        while (queueIter.hasNext()) {
            QueuedRunnable item = queueIter.next();
            if (item.id.equals(id) && item.event == event) {
                queueIter.remove();
            }
        }

        Iterator<Runnable> runningIter = new LinkedHashSet<Runnable>(_runningTasks).iterator();
        while (runningIter.hasNext()) {
            Runnable item = runningIter.next();
            Wrapper wrapper = _runnableToWrapper.get(item);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(item);
                _runningTasks.remove(item);
                wrapper.cancel();
            }
        }
    }

    public synchronized void cancelAll() {
        // The queue is cleared first, so the completion listeners fired by the cancels below find
        // nothing to start.
        _queue.clear();
        Iterator<Runnable> runningIter = _runningTasks.iterator();
        while (runningIter.hasNext()) {
            Wrapper wrapper = _runnableToWrapper.get(runningIter.next());
            runningIter.remove();
            if (wrapper != null) {
                wrapper.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    /**
     * Runs on whichever thread completes or cancels the future, because the listener uses
     * directExecutor(). Each completion frees one slot and starts at most one queued task.
     */
    private synchronized void onTaskComplete(Runnable runnable, String id) {
        // The slot must be released before runNextTask, because schedule checks capacity again and
        // would otherwise queue the next task instead of running it.
        _runnableToWrapper.remove(runnable);
        _runningTasks.remove(runnable);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // The future's result is null; a normal finish, an exception in the task and a
        // cancellation all end the future and fire the listener, so the slot is freed in every
        // outcome.
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        wrapper.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(wrapper, id, event);
    }

    private synchronized void runNextTask() {
        if (!_isPaused) {
            // While paused, a completion leaves the queue untouched; otherwise the head of the
            // queue is handed to schedule, which starts it in the freed slot.
            QueuedRunnable runnable = _queue.poll();
            if (runnable != null) {
                schedule(runnable.runnable, runnable.id, runnable.event);
            }
        }
    }

    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Passing true interrupts the thread running the task; the sleep task and the blocking
            // delegate turn that interrupt into a CancellationException.
            task.cancel(true);
        }
    }
}
