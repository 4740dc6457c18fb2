package com.ey.performance.android.library.preview;

import android.os.Process;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * This class provides previews for {@link com.ey.performance.android.model.Folio Folio}s. Consumers acquire previews by creating
 * and submitting an {@link RequestFuture}. The provider manages concurrency internally so it may be called from multiple
 * execution contexts.
 * 
 */

@Singleton
public class FolioPreviewProvider
{
	FolioPreviewProviderDependencyFactory _dependencyFactory;									// The factory to use for creating dependencies
	SignalFactory _signalFactory;																// The factory to use for creating Signals
	BackgroundExecutor _executor;																// The executor to use for background tasks.
	private final PreviewCache _memoryCache;													// The in-memory cache to use to source previews from
	private final PreviewCache _diskCache;														// The disk cache to use to source previews from
	private final PreviewProvider _remoteProvider;												// The provider to use to fall back on if a preview isn't found locally

	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;					// The scheduler to schedule remote load operations with
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;					// The scheduler to schedule disk load operations with

	private PreviewPrefetcher _memoryCachePrefetcher;											// The prefetcher used to prefetch (cache) previews in memory
	private PreviewPrefetcher _diskCachePrefetcher;												// The prefetcher used to prefetch (persist) previews on disk

	private List<Folio> _foliosToCacheInMemory = null;											// The list of folios to cache in memory.  Don't cache any if null
	private List<Folio> _foliosToCacheOnDisk = null;											// The list of folios to cache on disk.  Don't cache any if null

	/**
	 * Zero means no width set; a prefetcher only starts when at least one of the two widths is
	 * above zero.
	 */
	private int _portraitWidth = 0;																// The width to cache all previews for in portrait mode
	private int _landscapeWidth = 0;															// The width to cache all previews for in landscape mode
	private Orientation _highPriorityOrientation = null;										// The orientation to prefer when prefetching; null turns prefetching off
	
	/**
	 * A callback we hook onto submitted RequestFutures to remove cancelled ones from their fulfiller.  Futures that
	 * completed normally are left alone.
	 */
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>(){
	
		@Override
		public void onDispatch(RequestFuture doneFuture) {
			
			// Remove the done (cancelled) RequestFuture from the fulfiller so we don't do any extra work on it.
			if(doneFuture.isCancelled()){
				// The lookup is by descriptor alone, so the removal goes to whichever fulfiller
				// maps to this descriptor right now, or to none once it has left the map.
				RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(doneFuture.getDescriptor());

				if(fulfiller != null){
					fulfiller.removeRequestFuture(doneFuture);
				}
			}
		}
	};

	/**
	 * A callback that we hook onto all newly created RequestFulfillers. It removes the done fulfiller from its location in
	 * our descriptor->fulfiller map so new incoming requests for the same descriptor know that there is not an existing
	 * outstanding fulfillment and will create a new one, and caches a successful result in memory and/or on disk if
	 * that was requested for its folio.
	 */
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>(){
	
		@Override
		public void onDispatch(RequestFulfiller.Result doneFulfiller) {
			RequestFulfiller fulfiller = doneFulfiller.fulfiller;
			PreviewDescriptor descriptor = fulfiller.getDescriptor();
			
			// Remove this fulfiller from its record in our map
			fulfiller.getDoneSignal().remove(this);
			// The two-argument remove only deletes the entry while it still maps to this
			// fulfiller, so a newer fulfiller that a later submit put in for the same descriptor
			// stays in place.
			_descriptorToFulfillerMap.remove(descriptor, fulfiller);
			
			// If the fulfiller has a successful result, then see if we need to cache it either in memory or on disk
			RefCountedBitmap toCache = doneFulfiller.previewBitmap;
			
			// A null bitmap means the fulfiller produced no preview, so there is nothing to cache.
			if(toCache != null){
				// Retain the preview so it is not released out from under us
				toCache.retain();
				
				// Locks the provider, the same monitor the setters use, so widths and folio lists
				// cannot change between the configuration check and the list lookups.
				synchronized(FolioPreviewProvider.this){
					// If we have a valid descriptor and have been requested to cache this folio either in memory or on disk, do so
					if(descriptorMatchesCurrentConfiguration(descriptor)){
						// Cache preview in memory since we've been requested to
						if(_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio)){
							// cacheInBackgroundThread takes its own count on the bitmap, so the
							// release at the end of this handler does not free it before the
							// background write runs.
							cacheInBackgroundThread(toCache, descriptor, _memoryCache);
						}
						// Cache preview on disk since we've been requested to
						if(_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio)){
							cacheInBackgroundThread(toCache, descriptor, _diskCache);
						}
					}
				}
				
				// Release bitmap
				toCache.release();
			}
		}
	};

	/**
	 * The concurrent map we use to synchronize access to, and re-use of, in-progress download requests
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();


	/**
	 * Creates a new instance of FolioPreviewProvider
	 */
	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor)
	{				
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;
		
		// Create and store dependencies
		this._memoryCache = dependencyFactory.createMemoryCache();
		this._diskCache = dependencyFactory.createDiskCache();
		this._remoteProvider = dependencyFactory.createRemotePreviewProvider();
		
		// Create schedulers for remote/disk loads with a limit of 2 and preemption allowed (so lower priority
		// remote and disk loads can be preempted by higher ones).
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
	}

	/**
	 * Returns a new, uninitialized RequestFuture that is ready to be submitted to the FolioPreviewProvider class.
	 * Once submitted, it can be used to asynchronously retrieve a preview bitmap for the given descriptor at the
	 * given priority.
	 * 
	 * @param descriptor The descriptor describing the requested preview.
	 * @param priority The priority of the preview request.
	 * @return The future
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority)
	{
		// Create & return a new RequestFuture
		return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
	}

	/**
	 * Submits the provided RequestFuture to the FolioPreviewProvider for fulfillment.  Returns as soon as a
	 * RequestFulfiller has been found/created to track its progress.
	 * 
	 * @param future The future to submit to the provider for fulfillment
	 */
	public void submit(RequestFuture future)
	{
		// Register to be notified when the RequestFuture is done so it can be removed from its associated fulfiller.
		future.getDoneSignal().add(_requestFutureCleanupHandler);

		PreviewDescriptor desiredDescriptor = future.getDescriptor();
		
		// A null fulfiller means one still has to be found or created. addingFuture stays true
		// until a fulfiller accepts the future.
		RequestFulfiller fulfiller = null;
		boolean addingFuture = true;

		// The outer loop repeats only when the chosen fulfiller finished between being found and
		// receiving the future.
		while(addingFuture){
			
			// Ends once this thread holds a fulfiller that is, or has just been put in as, the
			// map's entry for the descriptor.
			while(fulfiller == null){
				// Check to see if we have an existing fulfiller for this response
				fulfiller = this._descriptorToFulfillerMap.get(desiredDescriptor);

				// If we don't have one
				if(fulfiller == null){
					
					// Create one
					fulfiller = new RequestFulfiller(desiredDescriptor, this._memoryCache, this._diskCache, this._remoteProvider, this._diskLoadScheduler, this._remoteLoadScheduler, _signalFactory);
					
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].", Process.myTid(), desiredDescriptor, System.identityHashCode(fulfiller));
					
					// Make sure it notifies us when it is done so we can clean it out of its location in the _descriptorToFulfillerMap
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					
					// The only way we fail to add a new fulfiller to the map is if someone else has added one in the meantime since we last checked. If this happens, we re-fetch and rinse and repeat
					// until we finally do add it.
					RequestFulfiller existingFulfiller = this._descriptorToFulfillerMap.putIfAbsent(desiredDescriptor, fulfiller);

					// Another thread won the race for this descriptor. The new fulfiller is
					// dropped and the loop re-reads the map, normally picking up the winner.
					if(existingFulfiller != null){
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
								Process.myTid(), desiredDescriptor, System.identityHashCode(existingFulfiller));

						// Clean up fulfiller since we didn't actually use it.
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						
						fulfiller = null;
					}
				}else{
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.", Process.myTid(), desiredDescriptor, System.identityHashCode(fulfiller));
				}
			}
			
			// At this point we have a fulfiller that we think is valid
			
			// If we fail to add the future, the current fulfiller has already finished, so we drop it and
			// go through the whole dance again, either finding a newer fulfiller or creating a new one.
			addingFuture = !fulfiller.addRequestFuture(future);
			
			// addRequestFuture returns false once the fulfiller has finished, so the future would
			// never get a result from it.
			if(addingFuture){
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
						Process.myTid(), desiredDescriptor, System.identityHashCode(fulfiller));

				// Clean up the current fulfiller, which wasn't actually used, before resetting in the while loop.  If it's
				// new it won't do anybody any good unless we use it.  If it's old, then we are OK because our done handler
				// tolerates removal requests for something that's no longer in the map.
				fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);

				// Forces the inner loop to look the descriptor up in the map again.
				fulfiller = null;
			}else{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].", Process.myTid(), desiredDescriptor, System.identityHashCode(fulfiller));
			}
			
		}
	}
	
	/**
	 * Tells the preview provider to give folios in the specified orientation high-priority when pre-fetching. Setting this value to null turns
	 * off prefetching.
	 * 
	 * @param orientation PORTRAIT, LANDSCAPE, or null.
	 */
	public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation){
		// Resets both prefetchers even when the orientation is unchanged. A null orientation
		// cancels them and starts none.
		this._highPriorityOrientation = orientation;
		resetBothPrefetchers();
	}
	
	/**
	 * Tells the preview provider to cache preview for future use.
	 * 
	 * @param width The width to cache in portrait mode.
	 */
	public synchronized void setPortraitWidthToCache(int width){
		// A nonzero width equal to the current one changes nothing; any other call restarts both
		// prefetchers. For example, with the current width at 768, a call with 768 does nothing
		// and a call with 1024 resets. A call with 0 while the width is 0 also resets.
		if(this._portraitWidth == 0 || this._portraitWidth != width){
			this._portraitWidth = width;
			resetBothPrefetchers();
		}
	}
	
	/**
	 * Tells the preview provider to pre-emptively load preview into the memory cache.  If a preview is later
	 * request that was cached, it will be fulfilled much more quickly.  Replaces the prior list of folios to be
	 * cached if one is already set.
	 * 
	 * @param folios The folios in which the user wants previews of and will likely load in the near future.
	 */
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios){
		// The synchronized wrapper is a view over the caller's list, not a copy, so later changes
		// to that list are seen by the prefetcher and the done handler. A null list throws
		// NullPointerException here.
		this._foliosToCacheInMemory = Collections.synchronizedList(folios);
		// Only the memory prefetcher restarts; the disk side is left as it is.
		resetMemoryPrefetcher();
	}
	
	/**
	 * Tells the preview provider to pre-emptively load preview into the disk cache.  If a preview is later
	 * request that was cached, it will be fulfilled much more quickly.  Replaces the prior list of folios to
	 * be cached if one is already set.
	 * 
	 * @param foliosToCache The folios in which the user wants previews of and will likely load in the near future.
	 */
	public synchronized void setFoliosToCacheOnDisk(List<Folio> foliosToCache){
		this._foliosToCacheOnDisk = Collections.synchronizedList(foliosToCache);
		resetDiskPrefetcher();
	}

	/**
	 * Tells the FolioPreviewProvider to clear any in-memory caching which may be in place, and to stop any further caching from taking place until one of the set
	 * foliosTo* methods are called again.
	 */	
	public synchronized void stopCachingAndClearMemoryCache(){
		// Clear out list and cancel all prefetchers, which will stop them in their tracks
		this._foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());

		// The empty list, rather than null, makes the done handler's contains checks fail and
		// keeps resetMemoryPrefetcher from starting a new prefetcher.
		if(_memoryCachePrefetcher != null){
			_memoryCachePrefetcher.cancel();
		}
		
		// The disk prefetcher is cancelled too, but _foliosToCacheOnDisk is kept. Finished fetches
		// for those folios are still written to disk, and a later reset restarts disk prefetching.
		if(_diskCachePrefetcher != null){
			_diskCachePrefetcher.cancel();
		}
		
		try
		{
			_memoryCache.trimCache(_foliosToCacheInMemory);
		}
		catch (InterruptedException e)
		{
			// Do nothing.
		}
	}


	/*
	 * Helper Methods
	 * 
	 */

	/**
	 * Resets or creates the memory prefetcher based on the current state. 
	 */
	private synchronized void resetMemoryPrefetcher(){
		
		// Cancel current fetcher
		if(this._memoryCachePrefetcher != null){
			// The old prefetcher is always cancelled first, so at most one prefetcher started here
			// works on the memory cache. If the conditions below fail, the field still refers to
			// the cancelled one.
			this._memoryCachePrefetcher.cancel();
		}
		
		// If a priority orientation, folios to cache and a width to cache for are all set.
		if(this._highPriorityOrientation != null && this._foliosToCacheInMemory != null && !this._foliosToCacheInMemory.isEmpty() && (this._portraitWidth > 0 || this._landscapeWidth > 0)){
			// The prefetcher gets this provider, so its loads go through submit and share
			// fulfillers with consumer requests for the same descriptor. It also holds the same
			// list object as the field.
			this._memoryCachePrefetcher = this._dependencyFactory.createPreviewPrefetcher(this._memoryCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE), this._portraitWidth, this._landscapeWidth, this._foliosToCacheInMemory, this._highPriorityOrientation);
			this._memoryCachePrefetcher.start();
		}
	}
	
	/**
	 * Resets or creates the disk prefetcher based on the current state. 
	 */
	private synchronized void resetDiskPrefetcher(){
		// Cancel current fetcher
		if(this._diskCachePrefetcher != null){
			this._diskCachePrefetcher.cancel();
		}
		
		// If a priority orientation, folios to cache and a width to cache for are all set.
		if(this._highPriorityOrientation != null && this._foliosToCacheOnDisk != null && !this._foliosToCacheOnDisk.isEmpty() && (this._portraitWidth > 0 || this._landscapeWidth > 0)){
			this._diskCachePrefetcher = this._dependencyFactory.createPreviewPrefetcher(this._diskCache, this, new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE), this._portraitWidth, this._landscapeWidth, this._foliosToCacheOnDisk, this._highPriorityOrientation);
			this._diskCachePrefetcher.start();
		}
	}

	/**
	 * Cancels any outstanding prefetchers and recreates them based on the current state. 
	 */
	private synchronized void resetBothPrefetchers(){
		// Both resets run under the same lock and read the same fields, so they start from one
		// consistent configuration.
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}
	
	/**
	 * Determines if a descriptor matches the currently configured widths to cache for.  Used to detect which
	 * previews actually need to be cached when a preview is returned.
	 */
	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor descriptor){
		// Return true if we have a descriptor that has the appropriate width based on orientation
		return ((descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == this._portraitWidth)
				|| (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == this._landscapeWidth));
	}
	
	/**
	 * Caches a bitmap in the designated preview cache in a background thread
	 */
	private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache){
		//Since we know we'll use the bitmap at least once in the background, hold on to one count in the refcount
		bitmap.retain();
		
		// Captures the bitmap retained above. cachePreview runs on an executor thread, outside the
		// provider lock.
		Callable<Void> callable = new Callable<Void>(){

			@Override
			public Void call() throws Exception {
				cache.cachePreview(bitmap, descriptor);
				return null;
			}
		};
		
		// FutureTask.done runs after normal completion, an exception or cancellation, so the extra
		// count is released in every case once the task ends.
		_executor.execute(new FutureTask<Void>(callable){
			
			@Override
			protected void done(){
				// Release bitmap once we've run our task since we retained it once as a precaution
				bitmap.release();
			}
		});
	}
	
	
	/**
	 * 
	 * This class is used by consumers of the FolioPreviewProvider class to submit requests
	 * for preview bitmaps
	 *
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap>{

		/**
		 * The callable holding the future's bitmap. We maintain a reference to this so we can
		 * set it directly.
		 */
		private volatile RequestCallable _callable;
		
		/**
		 * The descriptor
		 */
		private final PreviewDescriptor _descriptor;
		
		/**
		 * The priority
		 */
		private final PreviewLoadPriority _priority;
		
		/**
		 * The signal dispatched upon completion of the future
		 */
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;
		
		/**
		 * Package level constructor; consumers obtain instances through
		 * {@link FolioPreviewProvider#getPreviewFuture(PreviewDescriptor, PreviewLoadPriority)}.
		 * 
		 * @param callable The callable holding the result
		 * @param descripor The descriptor of the requested preview
		 * @param priority The priority of the request
		 * @param signalFactory The factory used to create the done signal
		 */
		RequestFuture(RequestCallable callable, PreviewDescriptor descripor, PreviewLoadPriority priority, SignalFactory signalFactory){
			// FutureTask.run calls this callable, which returns whatever setFinalResult stored, or
			// null.
			super(callable);
			this._callable = callable;
			
			this._descriptor = descripor;
			this._priority = priority;
			// Each future gets its own done signal from the shared factory.
			this._doneSignal = signalFactory.createSignal();
		}

		/**
		 * Sets the result of the future to the supplied bitmap (or null) and runs it so as to call any
		 * handles attached to it that may be registered to be notified when it finishes.
		 * 
		 * Can only be called once.
		 * 
		 * @param bitmap The bitmap to set.
		 */
		public void setFinalResult(RefCountedBitmap bitmap){
			// The result must be stored before run() so that call() returns it. If the future was
			// already cancelled, run() does nothing and the bitmap is not delivered. A second call
			// throws NullPointerException because _callable is cleared below.
			this._callable.setFinalResult(bitmap);
			
			// Run the future so it calls its handle
			this.run();
			
			// Drop the callable; the result is now held by the future
			this._callable = null;
		}
		
		/**
		 * 
		 * @return the priority associated with this future
		 */
		public PreviewLoadPriority getPriority(){
			return this._priority;
		}

		public PreviewDescriptor getDescriptor() {
			return _descriptor;
		}
		
		public Signal<RequestFuture> getDoneSignal() {
			return this._doneSignal;
		}

		@Override
		protected void done(){
			// FutureTask calls done() on completion and on cancel, so the signal also fires for
			// cancelled futures, which the provider's cleanup handler depends on. It runs on the
			// thread that completed or cancelled the future.
			super.done();
			_doneSignal.dispatch(this);
		}
	}

	/**
	 * This callable is used to get results from a submitted PreviewDescriptor Future and let FolioPreviewProvider
	 * set them later.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap>{
		/**
		 * The final result bitmap of the RequestFuture
		 */
		private volatile RefCountedBitmap _refCountedBitmap = null;
		
		@Override
		public RefCountedBitmap call() throws Exception {
			// Returns null if setFinalResult was never called. Because the field is volatile, a
			// value set on another thread is visible here.
			return _refCountedBitmap;
		}
		
		/**
		 * Sets the final result of the associated RequestFuture
		 * 
		 * @param bitmap The final bitmap of the associated Future (or null)
		 */
		public void setFinalResult(RefCountedBitmap bitmap){
			_refCountedBitmap = bitmap;		
		}

	}
}
