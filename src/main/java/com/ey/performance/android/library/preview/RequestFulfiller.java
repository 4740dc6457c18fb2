/*
 * Fulfils preview requests for one descriptor by checking a memory cache on the caller's thread,
 * then loading from a disk cache and finally from a remote provider on prioritized schedulers. One
 * load is shared by every request future added for the descriptor. addRequestFuture starts the
 * work when the first future arrives and reschedules when a more urgent future joins;
 * removeRequestFuture reschedules when the most urgent one leaves and completes with null once
 * none remain. Each load runs as a listenable task whose listener either moves to the next stage,
 * reschedules or calls handleCompletion, which sets every future's result, dispatches the done
 * signal and cleans up. _state, _requestFutures and _currentTask are shared state guarded by this
 * object's lock.
 */
package com.ey.performance.android.library.preview;

import static com.ey.performance.android.debug.log.DpsLogCategory.PREVIEW_IMAGES;

import android.os.Process;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

class RequestFulfiller {
    
    /**
     * Payload of the done signal: the fulfiller that finished and its bitmap, which is null when
     * no preview was obtained or every request was withdrawn. handleCompletion releases the
     * reference it holds right after dispatching.
     */
    public static class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    /**
     * Only stores collaborators and creates the done signal; no lookup starts until the first
     * future is added.
     */
    public RequestFulfiller(
        PreviewDescriptor descriptor,
        PreviewCache memoryCache,
        PreviewCache diskCache,
        PreviewProvider remoteProvider,
        PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
        PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
        SignalFactory signalFactory) {

        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /**
     * Returns true only when the future was not already in the set and the lookup is not DONE.
     */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {

        boolean added = false;
        final boolean priorityChanged;
        // Read before the add so the new future is compared only against the priorities already
        // waiting.
        final PreviewLoadPriority currentTopPriority = getHighestRequestPriority();
        if (_state == State.DONE) {
            priorityChanged = false;
        }
        else if (_requestFutures.add(future)) {
            added = true;
            // The first future starts the lookup. beginWork may finish synchronously on a memory
            // hit, which sets DONE and clears the set inside this same call.
            if (_requestFutures.size() == 1) {
                beginWork();
                priorityChanged = false;
            }
            else if (currentTopPriority == null ||
                future.getPriority().compareTo(currentTopPriority) >= 0) {
                priorityChanged = false;
            }
            else {
                priorityChanged = true;
            }
        }
        else {
            priorityChanged = false;
        }

        // Rescheduling builds a new task at the new top priority and cancels the old one.
        if (priorityChanged) {
            updateCurrentLoadTask();
        }
        return added;
    }

    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
        synchronized(this) {
            if (_state == State.DONE) {
                return;
            }
            DpsLog.i(PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor, future.getPriority().toString());
            // Removing a future that is not in the set changes nothing.
            if (_requestFutures.remove(future)) {
                PreviewLoadPriority newPriority = getHighestRequestPriority();
                // A null top priority means no futures remain, so the lookup is abandoned and
                // completed with a null result.
                if(newPriority == null) {
                    if(_requestFutures.size() != 0) {
                        throw new IllegalStateException("Couldn't find next priority, yet there are "
                            + "outstanding requests!");
                    }
                    handleCompletion(null);
                }
                else if(future.getPriority().compareTo(newPriority) < 0) {
                    updateCurrentLoadTask();
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /** -Nullable- */
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        // Scans every future and keeps the priority that compares lowest, the most urgent by this
        // class's ordering; returns null for an empty set.
        PreviewLoadPriority priority = null;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            final PreviewLoadPriority futurePriority = future.getPriority();
            if (priority == null || futurePriority.compareTo(priority) < 0) {
                priority = futurePriority;
            }
        }
        return priority;
    }

    private synchronized void beginWork() {
        // A non-null current task means a disk or remote load is already under way.
        if (_currentTask != null) {
            return;
        }

        RefCountedBitmap previewBitmap = null;
        try {
            previewBitmap = _memoryCache.getPreview(_descriptor);
        } catch (InterruptedException e) {
            DpsLog.wtf(PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to " +
                "be interruptable!");
        }

        if (previewBitmap != null) {
            DpsLog.i(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.",
                Process.myTid(), _descriptor);
            // Retained because handleCompletion releases the result after dispatching it.
            previewBitmap.retain();
            handleCompletion(previewBitmap);
            return;
        }

        // A memory miss moves to the disk stage and schedules its first task.
        _state = State.LOADING_FROM_DISK;
        updateCurrentLoadTask();
    }

    /** This method sets a new task as the current task if it was successfully scheduled,
     * cancels the previous task (whatever it may have been), and updates variables with the
     * new current task.
     */
    /** @GuardedBy("this") */
    private synchronized void updateCurrentLoadTask() {
        final PreviewProvider provider;
        final PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;
        // The stage picks both source and scheduler; calling this in INITIALIZED or DONE throws.
        if (_state == State.LOADING_FROM_DISK) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.",
                Process.myTid(), _descriptor);
            provider = _diskCache;
            scheduler = _diskLoadScheduler;
        }
        else if (_state == State.LOADING_REMOTE_RESOURCE) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.",
                Process.myTid(), _descriptor);
            provider = _remoteProvider;
            scheduler = _remoteLoadScheduler;
        }
        else {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        // task.get() throws once the task is cancelled, so the provider's bitmap is also kept here
        // where the cancellation path can still reach it.
        final AtomicReference<RefCountedBitmap> resultHolder = new AtomicReference<>(null);
        final ListenableFutureTask<RefCountedBitmap> task =
            ListenableFutureTask.<RefCountedBitmap> create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                resultHolder.set(provider.getPreview(_descriptor));
                return resultHolder.get();
            }
        });
        // The direct executor runs the listener on the thread that finishes or cancels the task; a
        // cancel issued from this class already holds the lock, which is reentrant.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                synchronized(RequestFulfiller.this) {
                    if (task.isCancelled()) {
                        DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to " +
                                "be cancelled.", Process.myTid(), _descriptor,
                            System.identityHashCode(this));
                        // A bitmap the provider already returned is never delivered, so drop it.
                        final RefCountedBitmap unusedBitmap = resultHolder.getAndSet(null);
                        if (unusedBitmap != null) {
                            unusedBitmap.release();
                        }
                        // A task replaced by a newer one, or cancelled once the work is done, is
                        // ignored, so it neither reschedules nor completes a second time.
                        if (_currentTask != task || _state == State.DONE) {
                            return;
                        }
                        // A current task cancelled before DONE is rescheduled in the same stage
                        // while futures remain; with none left the lookup ends with null.
                        if (_requestFutures.size() > 0) {
                            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task " +
                                    "preempted but futures still exist.",
                                Process.myTid(), _descriptor);
                            updateCurrentLoadTask();
                        } else {
                            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task " +
                                    "preempted and no more futures.",
                                Process.myTid(), _descriptor);
                            handleCompletion(null);
                        }
                        return;
                    }
                    RefCountedBitmap resultBitmap;
                    try {
                        // Purposefully don't complete the signal here in case something else decides
                        // to re-run this task immediately. Instead, complete the signal after all
                        // checks on whether to re-run the task have finished.
                        resultBitmap = task.get();
                    } catch (Exception e) {
                        // task.get() wraps the exception thrown by call() in an
                        // ExecutionException, so the cause is checked. An interrupted remote load
                        // that nobody cancelled is retried while requests remain.
                        if (e.getCause() instanceof InterruptedException &&
                            !task.isCancelled() &&
                            _state == State.LOADING_REMOTE_RESOURCE &&
                            _requestFutures.size() > 0) {

                            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] " +
                                    "Task interrupted but not cancelled: Retry load task.",
                                Process.myTid(), _descriptor);
                            updateCurrentLoadTask();
                            return;
                        }
                        // Any other failure: store null as the result.
                        resultBitmap = null;
                    }
                    // A disk miss or disk failure moves on to the remote stage; a null from the
                    // remote stage ends the lookup with null.
                    if(resultBitmap == null && _state == State.LOADING_FROM_DISK) {
                        _state = State.LOADING_REMOTE_RESOURCE;
                        updateCurrentLoadTask();
                    }
                    else {
                        DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load " +
                            "task finished with bitmap [%s] in state [%s]",
                            Process.myTid(), _descriptor, System.identityHashCode(resultBitmap),
                            _state);
                        handleCompletion(resultBitmap);
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        // The task is queued at the most urgent priority among the futures still waiting.
        PreviewLoadPriority priority = getHighestRequestPriority();
        DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]",
            Process.myTid(), _descriptor, System.identityHashCode(task));
        scheduler.schedule(task, priority);
        // The new task is made current before the old one is cancelled, so the old task's listener
        // sees it is no longer current and returns without rescheduling or completing.
        FutureTask<RefCountedBitmap> prevTask = _currentTask;
        _currentTask = task;
        DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]",
            Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
        if (prevTask != null) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]",
                Process.myTid(), _descriptor, System.identityHashCode(prevTask));
            prevTask.cancel(true);
        }
    }

    /** @GuardedBy("this") */
    private synchronized void handleCompletion(RefCountedBitmap result) {
        // DONE is set first so the listener of the task cancelled in cleanUp returns early, and
        // later add or remove calls are ignored.
        _state = State.DONE;

        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                Process.myTid(), _descriptor, result == null ? 0 : System.identityHashCode(result),
                System.identityHashCode(future));
            future.setFinalResult(result);
        }
        // Dispatch happens after every future has its result; this object's reference is released
        // only afterwards.
        _doneSignal.dispatch(new Result(this, result));
        if (result != null) {
            result.release();
        }
        cleanUp();
    }

    /** @GuardedBy("this") */
    private synchronized void cleanUp() {
        // With _state already DONE, cancelling the task here only lets its listener release any
        // bitmap it was holding.
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
            _currentTask.cancel(true);
            _currentTask = null;
        }
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    /**
     * Dispatched by handleCompletion with the fulfiller and its final bitmap.
     */
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    /** @GuardedBy("this") */
    private State _state = State.INITIALIZED;
    /** @GuardedBy("this") */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();
    /** @GuardedBy("this") */
    private FutureTask<RefCountedBitmap> _currentTask = null;

    /**
     * Stages only move forward, from INITIALIZED to LOADING_FROM_DISK to LOADING_REMOTE_RESOURCE,
     * and DONE can be reached from any of them.
     */
    private enum State {
        /** Before beginWork. */
        INITIALIZED,
        /** Attempting to load the preview from disk. */
        LOADING_FROM_DISK,
        /** Attempting to load a remote resource. */
        LOADING_REMOTE_RESOURCE,
        /** Processing is complete. */
        DONE
    }

}
