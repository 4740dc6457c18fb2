/*
 * Creates renderers for folio assets and owns two schedulers, both built on the injected
 * background executor: PDF renderers share one and raster renderers the other. rendererForAsset
 * picks the renderer class by asset type, while rendererForPdfAsset builds a PDF renderer with a
 * chosen viewport scalability. releaseResources cancels work on both schedulers and then queues
 * release of the PDF library's resources on the PDF scheduler.
 */
package com.ey.performance.android.content;

import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.pdf.PdfLibrary;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;
import com.ey.performance.android.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This factory provides renderers for PDF and raster assets.
 */
@Singleton
public class RendererFactory
{
	private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
	private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
	private final BackgroundExecutor _executor;
	
	/**
	 * These are set by field injection after the constructor returns, so they are null inside the
	 * constructor.
	 */
	@Inject PdfManager _pdfManager;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject FileUtils _fileUtils; 

	@Inject
	public RendererFactory(BackgroundExecutor executor)
	{
		this._executor = executor;
		this._pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(this._executor, 1);
		this._rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(this._executor, 1);
	}
	
	public AbstractRenderer rendererForAsset(Article article, Asset asset)
	{
		AbstractRenderer renderer;

		if (asset instanceof PdfAsset)
		{
			// Renderers made here are never viewport scalable, so calling setViewport on them
			// throws, and setScalingFactor caps their scale at the asset's maximum anchor scaling
			// factor.
			renderer = new PdfAssetRenderer(article, (PdfAsset)asset, this._pdfScheduler, 
					this._pdfManager, false,
					this._folioViewUtils, this._threadUtils, this._bitmapFactory, this._fileUtils);
			renderer.setContentDeclaredSize(asset.size);
		}
		else if (asset instanceof RasterAsset) 
		{
			renderer = new RasterAssetRenderer((RasterAsset)asset, this._rasterScheduler, this._bitmapFactory);
		}
		else
		{
			// A null asset fails both instanceof checks and then throws NullPointerException here
			// on getClass, not IllegalArgumentException.
			throw new java.lang.IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
		}
		
		return renderer;
	}

	public AbstractRenderer rendererForPdfAsset(Article article,
			PdfAsset pdfAsset, boolean isOverlay, boolean viewportScalable) {
		AbstractRenderer renderer = new PdfAssetRenderer(article, pdfAsset, this._pdfScheduler,
				this._pdfManager, viewportScalable,
				this._folioViewUtils, this._threadUtils, this._bitmapFactory, this._fileUtils);
		renderer.setContentDeclaredSize(pdfAsset.size);
		return renderer;
	}

	public void releaseResources() {

        //Cancel all the renderer tasks
        this._pdfScheduler.cancelAll();
		this._rasterScheduler.cancelAll();

		// The release is wrapped in a task and queued on the PDF scheduler after cancelAll, so it
		// goes through the same queue as PDF renders instead of running on the caller's thread.
		ListenableFutureTask<Boolean> task = ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(this._pdfManager.getPdfLibrary()));

		this._pdfScheduler.schedule(task, null);
	}

    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib)
    {
        return new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
				// The callable returns true only once releaseResources returns; any exception it
				// throws is captured by the ListenableFutureTask.
				pdfLib.releaseResources();
                return true;
            }
        };
    }
}
