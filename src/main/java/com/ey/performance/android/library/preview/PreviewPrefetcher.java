/*
 * Walks a list of folios and fills the preview cache in the background, one preview at a time,
 * first for one orientation and then, once, for the other. A run chains its steps on the executor:
 * trim the cache to the given folios, find the next descriptor not already cached, request its
 * bitmap from the preview provider, store it in the cache, then look for the next one. Each step
 * schedules the next from its completion callback, so the steps run one after another rather than
 * in parallel. The done signal fires when the descriptors run out or a step's future was
 * cancelled, and after cancel() no further step is scheduled.
 */
package com.ey.performance.android.library.preview;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

// Naming notes:
//   We call preview provisioning's I/O methods "getFutures", because we want to
//   make clear that the returned object doesn't represent the bitmap itself, but
//   a Future to a bitmap we do not yet have.
class PreviewPrefetcher {
    BackgroundExecutor _executor;
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final Collection<Folio> _foliosToCache;
    /**
     * Stays true until the fetch switches to the second orientation, which allows that switch at
     * most once.
     */
    private boolean _shouldCacheOtherOrientation;

    /**
     * The current orientation and the iterator over the folios for it are replaced together when
     * the second orientation begins.
     */
    private Orientation _currentOrientationToFetch;
    private Iterator<Folio> _folioIterator;

    /**
     * Volatile so that cancel() can set it without the lock and the scheduling methods still see
     * the change.
     */
    private volatile boolean _cancelled = false;

    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture future) {
            // The same handler instance is added to every load future, so it detaches itself first
            // and runs once per future.
            future.getDoneSignal().remove(this);

            if (future.isCancelled()) {
                _doneSignal.dispatch(null);
                return;
            }

            RefCountedBitmap bitmap;
            try {
                bitmap = future.get();
            } catch (InterruptedException e) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.", future.getDescriptor());
                bitmap = null;
            } catch (ExecutionException e) {
                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.", future.getDescriptor());
                bitmap = null;
            }
            // A failed or interrupted load, or a null result from the provider, skips this
            // descriptor and moves on to the next one instead of stopping the run.
            if (bitmap == null) {
                scheduleGetNextPreviewTask();
            } else {
                scheduleCacheTask(bitmap, future.getDescriptor());
            }
        }
    };

    private final SignalFactory.SignalImpl<Void> _doneSignal;

    PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth, int landscapeWidth,
            List<Folio> foliosToCache, Orientation firstOrientationToFetch, SignalFactory signalFactory, BackgroundExecutor executor) {

        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;

        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = firstOrientationToFetch;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        _folioIterator = foliosToCache.iterator();
    }

    synchronized public void start() 
    {
        // The flag is never reset, so a cancelled prefetcher cannot be started again.
        if(!_cancelled)
        {
            final Callable<Void> trimCacheTask = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Trimming runs first, so previews of folios no longer in the list are
                    // released before new ones are fetched.
                    _cache.trimCache(_foliosToCache);
                    return null;
                }
            };
            
            final FutureTask<Void> trimCacheFuture = new FutureTask<Void>(trimCacheTask) {
                @Override
                protected void done() {
                    super.done();
                    if (!isCancelled()) {
                        scheduleGetNextPreviewTask();
                    }
                    else {
                        _doneSignal.dispatch(null);
                    }
                }
            };
            
            _executor.execute(trimCacheFuture);
        }
        else
        {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }

    }

    public void cancel() {
        _cancelled = true;
    }

    private synchronized boolean hasNextDescriptor() {

        // True while folios remain in the current orientation and its width is positive, or while
        // the other orientation has not been visited, the list is non-empty and the other width is
        // positive. A width of 0 turns that orientation off.
        return (_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
    }

    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor descriptor;
        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
            descriptor = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            // After the switch, _shouldCacheOtherOrientation is false, so the recursive call
            // either takes the first branch or returns null and recurses at most once. Example
            // with folios A and B and portrait first: A portrait, B portrait, A landscape, B
            // landscape, then null.
            switchToOtherOrientation();
            descriptor = getNextDescriptor();
        } else {
            descriptor = null;
        }
        return descriptor;
    }

    private synchronized void scheduleGetNextPreviewTask() {

        if (!_cancelled) {
            final Callable<PreviewDescriptor> fetchDescriptorFuture = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor descriptor = null;

                    // Descriptors already in the cache are skipped here, on the executor thread.
                    // An interrupt ends the search with null, which finishes the run.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        final PreviewDescriptor potentialDescriptor = getNextDescriptor();
                        if (!_cache.isCached(potentialDescriptor)) {
                            descriptor = potentialDescriptor;
                            break;
                        }
                    }

                    return descriptor;
                }
            };

            final FutureTask<PreviewDescriptor> nextPreviewTask = new FutureTask<PreviewDescriptor>(fetchDescriptorFuture) {
                @Override
                protected void done() {
                    super.done();

                    synchronized (PreviewPrefetcher.this) {
                        PreviewDescriptor nextDescriptor;

                        if (!isCancelled()) {
                            try {
                                nextDescriptor = get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Exception while getting next descriptor! Precaching will stop prematurely.");
                                nextDescriptor = null;
                            }

                            if (nextDescriptor != null) {
                                scheduleLoadTask(nextDescriptor);
                            } else {
                                // We're done (nextDescriptor == null)
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };
            _executor.execute(nextPreviewTask);
        }

    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {

        if (!_cancelled) {

            // Each load gets a fresh priority from the generator, so loads with the same reason
            // are ordered by the sequence in which they were requested.
            final FolioPreviewProvider.RequestFuture preview = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());

            // The handler is attached before submit, so it is in place by the time the load can
            // complete.
            preview.getDoneSignal().add(_loadDoneHandler);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);

            _previewProvider.submit(preview);

        }

    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {

        if (!_cancelled) {

            // Takes an extra reference for the background task so the bitmap stays alive until
            // cachePreview has taken the cache's own reference. done() gives this reference back
            // whether caching succeeded or threw.
            bitmap.retain();

            final Callable<Void> cacheBitmapFuture = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            };

            final FutureTask<Void> cacheBitmapTask = new FutureTask<Void>(cacheBitmapFuture) {
                @Override
                protected void done() {
                    super.done();

                    bitmap.release();

                    // Moves on to the next descriptor whether cachePreview succeeded or threw,
                    // since only cancellation ends the run here.
                    if (!isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };
            
            _executor.execute(cacheBitmapTask);
        }

    }
    

    /**
     * Reads the widths without the lock; every caller shown is a synchronized method.
     */
    private int getCurrentWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
    }

    /**
     * Restarts the folio iterator so every folio is visited again for the second orientation; a
     * second call throws, because the switch is allowed only once.
     */
    private void switchToOtherOrientation() {
        if (_shouldCacheOtherOrientation) {
            _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;

            // Reset folio iterator for other orientation
            _folioIterator = _foliosToCache.iterator();

            _shouldCacheOtherOrientation = false;
        } else {
            throw new IllegalStateException("Should not cache other orientation!");
        }
    }
}
