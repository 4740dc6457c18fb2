package com.ey.performance.android.library.preview;

import android.content.Context;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.distribution.DistributionService;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.persistence.ApplicationOpenHelper;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory
{

	/**
	 * Set by member injection after the constructor returns. It is null inside the constructor, so
	 * createDiskCache must only run after injection.
	 */
	@Inject
	ApplicationOpenHelper _helper;

	// The signal factory to use to create signals
	private final SignalFactory _signalFactory;

	// The background executor to use to perform background tasks
	private final BackgroundExecutor _executor;

	// The fileUtils to use when creating DiskCache instances
	private final FileUtils _fileUtils;

	// The bitmapFactory to use when creating DiskCache or RemoteProvider instances
	private final BitmapFactory _bitmapFactory;

	// The streamFactory to use when creating DiskCache instances
	private final StreamFactory _streamFactory;

	// The DistributionService to use when creating RemoteProvider instances
	private final DistributionService _distributionService;

	/**
	 * Creates and returns a new FolioPreviewProviderDependencyFactory instance. The arguments are passed along to subcomponents
	 * upon being created.
	 * 
	 * @param signalFactory The signal factory to use when creating any signals (normally all signals should be created using the same factory so they interoperate).
	 * @param executor The executor to use for background tasks
	 * @param fileUtils The fileUtils used by the DiskCache
	 * @param bitmapFactory The bitmapFactory used to create bitmaps for caches and records
	 * @param streamFactory The streamFactory used to create streams for the disk cache
	 * @param distributionService The distribution service to use for remote fetches of the preview bitmap data
	 */
	@Inject
	public FolioPreviewProviderDependencyFactory(
			SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils, BitmapFactory bitmapFactory,
			StreamFactory streamFactory, DistributionService distributionService){
		this._signalFactory = signalFactory;
		this._executor = executor;
		this._fileUtils = fileUtils;
		this._bitmapFactory = bitmapFactory;
		this._streamFactory = streamFactory;
		this._distributionService = distributionService;
	}

	/**
	 * 
	 * @return the cache directory to use for caching FolioPreviews
	 */
	private static File getCacheDirectory(){
		// Context.getDir creates the directory if it is missing. The application context must
		// already be available, since this runs on every createDiskCache call.
		return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
	}


	/**
	 * Creates and returns an instance of the cache to use for persisting preview bitmaps across application runs.
	 * 
	 * @return The disk cache to use.
	 */
	public PreviewCache createDiskCache(){
		// Each call builds a new RecordManager and a new DiskPreviewCache over the same directory.
		DiskPreviewCache.RecordManager manager = new DiskPreviewCache.RecordManager(_helper);
		return new DiskPreviewCache(getCacheDirectory(), manager, _fileUtils, _streamFactory, _bitmapFactory, _executor);
	}

	/**
	 * Creates and returns an in-memory cache to use for caching preview bitmaps that are currently in use.
	 * 
	 * @return The in-memory cache to use.
	 */
	public PreviewCache createMemoryCache(){
		// A new instance is created on every call.
		return new MemoryPreviewCache();
	}

	/**
	 * Creates and returns a remote PreviewProvider to use for retrieving preview bitmaps from the distribution service.
	 * 
	 * @return The remote preview provider to use
	 */
	public PreviewProvider createRemotePreviewProvider(){
		return new RemotePreviewProvider(this._distributionService, this._bitmapFactory);
	}

	/**
	 * Creates and returns a new PreviewPrefetcher that can be used to prefetch folios into the given cache.
	 * 
	 * @param cache The cache to prefetch specified folios to
	 * @param previewProvider The preview provider the prefetcher should use to make preview requests.
	 * @param generator The priority generator to use when creating priorities for the prefetcher
	 * @param portraitWidth The width the cache should use for cache bitmaps in portrait mode.
	 * @param landscapeWidth The width the cache should use for cache bitmaps in landscape mode.
	 * @param foliosToCache List of the folios to cache. 
	 * @param highPriorityOrientation The orientation to cache first.
	 * @return The newly created prefetcher.
	 */
	public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator generator, int portraitWidth, int landscapeWidth, List<Folio> foliosToCache, Orientation highPriorityOrientation){
		// The prefetcher uses this factory's signal factory and executor, not the ones the calling
		// provider was given.
		return new PreviewPrefetcher(cache, previewProvider, generator, portraitWidth, landscapeWidth, foliosToCache, highPriorityOrientation, this._signalFactory, this._executor);
	}

}
