package com.ey.performance.android.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HorizontalJustification;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.ScalingBehavior;
import com.ey.performance.android.foliomodel.VerticalJustification;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.image.RefCountedBitmap;
import com.ey.performance.android.image.RefCountedPdfBitmap;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.pdf.PdfDocument;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.pdf.PdfPageBitmapRequest;
import com.ey.performance.android.pdf.PdfPageBitmapResponse;
import com.ey.performance.android.utils.FileUtils;
import com.ey.performance.android.utils.PdfUtils;
import com.ey.performance.android.utils.concurrent.PrioritizedTaskScheduler;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Renders a single page of a PDF as a Bitmap.
 * Note: this class is NOT thread safe. You should NOT use the same object from multiple threads because
 * it holds shared state.
 */
public class PdfAssetRenderer extends AbstractRenderer
{
	private final PdfAsset _asset;
	//to render overlay content
	private boolean _isOverlay = false;

	//to indicate if this renderer supports scaling with viewports
	private boolean _isViewportScalable = false;

	//_viewportRect, _windowSize, _verticalJustification, _horizontalJustification
	//are used to calculate the srcRect for some asset renderings
	private Rect _prevViewportRect = new Rect();
	private Rect _viewportRect = new Rect();
	private Dimension _contentDeclaredSize = null;
	private Dimension _windowSize = null;
	private HorizontalJustification  _horizontalJustification = HorizontalJustification.LEFT;	//for overlay rendering
	private VerticalJustification _verticalJustification = VerticalJustification.TOP;			//for overlay rendering
	private ScalingBehavior _scalingBehavior = null;							//for overlay rendering

	private float _scalingFactor = 1.0f;			//content scaling factor
	private float _anchorScalingFactor = 1.0f;
	private PdfDocument _pdfDoc = null;
	private PdfManager _pdfManager;
	ThreadUtils _threadUtils;
	BitmapFactory _bitmapFactory;
	final FileUtils _fileUtils;
	
	//upper bound for the anchor scaling factor of non-viewport scalable renderers
	private final float _maxAnchorScalingFactor;
	
	private PdfDocumentAdviseSink _sink = null;
	
	/**
	 * Receives the asynchronous page callback on another thread. The fields are written under the
	 * lock, so the waiting thread, which reads them while holding the same lock, never sees the
	 * status before the bitmap.
	 */
	class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink
	{
		//dedicated lock used to signal that the response is ready
		private final Object _responseReadySignal;
		/**
		 * -1 means pending. The other codes this class uses are 0 (success), 1 (wrong page), 5
		 * (timed out), 6 (canceled) and 7 (out of memory).
		 */
		public int _status = -1; // pending
		public int _pageNum = -1;
		public Bitmap _bitmap = null;
		public Rect _cropBox = null;
		
		public PdfDocumentAdviseSink(Object responseReadySignal)
		{
			this._responseReadySignal = responseReadySignal;
		}
		
		@Override
		public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
		{
			synchronized(_responseReadySignal) {
				_status = status;
				_pageNum = pageNum;
				_cropBox = cropBox;
				_bitmap = bitmap;
				_responseReadySignal.notify();
			}
		}
	}

	/**
	 * The article and its folio are only checked for null; neither is stored.
	 */
	public PdfAssetRenderer(Article article, PdfAsset asset,
								PrioritizedTaskScheduler<LoadPriority> scheduler, PdfManager pdfManager,
								boolean isViewportScalable,
								FolioViewUtils folioViewUtils, ThreadUtils threadUtils, BitmapFactory bitmapFactory, FileUtils fileUtils)
	{
		super(scheduler);
		if ( article == null || article.getFolio() == null )
			throw new IllegalArgumentException("Article/Folio is NULL.");
		
		this._isViewportScalable = isViewportScalable;
		this._asset = asset;
		this._pdfManager = pdfManager;
		this._threadUtils = threadUtils;
		this._bitmapFactory = bitmapFactory;
		this._fileUtils = fileUtils;			
		// Fixed for the life of the renderer; setScalingFactor caps non-scalable renderers with
		// it.
		_maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
	}

	@Override
	public RefCountedBitmap render() throws InterruptedException, ExecutionException
	{
		//render() blocks and is meant to be used by background threads only.
		if (this._threadUtils.isMainThread()) throw new IllegalStateException("Should never render a PDF on the main thread!");

		// Changing the Scale Factor is fine, but changing the Viewport shouldn't change the PdfAssetRenderer unless
		// we are viewport scalable.
		if ( !_prevViewportRect.isEmpty() && !_prevViewportRect.equals(_viewportRect) && !_isViewportScalable)
		{
			// The first render always passes this check because _prevViewportRect starts empty.
			throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
		}
		// Remembered so a later render of a non-scalable renderer can detect a changed viewport.
		_prevViewportRect.set(_viewportRect);

		// Normalize unicode characters in the file path.
		String filePath = this._fileUtils.normalizeUnicodeInFilePath(this._asset.uri.getPath());
		// pageIndex 3 is page 3, and pageIndex 0 or below becomes page 0.
		int pageNum = Math.max(_asset.pageIndex, 0); // In PDF Asset pageIndex is 0-based.

		PdfPageBitmapRequest req = new PdfPageBitmapRequest();
		req.filePath = filePath;
		req.pageNum = pageNum;
		req.zoomLevel = this._scalingFactor;
		req.anchorZoomLevel = this._anchorScalingFactor;
		req.scalingBehavior = this._scalingBehavior;
		req.srcRect = calculateSrcRect();
		req.declaredSize = this._contentDeclaredSize;
		req.viewportRect = this._viewportRect;
		req.windowSize = this._windowSize;
		req.horizontalJustification = this._horizontalJustification;
		req.verticalJustification = this._verticalJustification;
		req.isOverlay = this._isOverlay;

		RefCountedPdfBitmap pdfBitmap = null;
		// Both paths return a non-null response, so a null result is returned only when a response
		// is null.
		PdfPageBitmapResponse resp = PdfUtils.enableMuPDF ? this.getPageBitmapViaMuPDF(req) : this.getPageBitmapViaTetra(req);
		if (resp != null)
		{
			// Status 0 with no bitmap, and status 1, both fall through to the
			// IllegalStateException below.
			if (resp.status == 7) // out of memory
			{
				throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
			}
			else if (resp.status == 6 || resp.status == 5) // canceled or timed out
			{
				throw new CancellationException("getPageBitmap is canceled.");
			}
			else if (resp.status == 0 && resp.refPdfBitmap != null)
			{
				if (resp.refPdfBitmap != null)
				{
					// Records the region and scale this bitmap was rendered for.
					resp.refPdfBitmap.setViewport(req.srcRect);
					resp.refPdfBitmap.setScalingFactor(this._scalingFactor);
					resp.refPdfBitmap.setCropBox(resp.cropBox);
					pdfBitmap = resp.refPdfBitmap;
				}
			}
			else
			{
				throw new IllegalStateException("getPageBitmap failed");
			}
		}

		return pdfBitmap;
	}

	private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest req)
	{		
		// Created once and reused until unload() releases it.
		if (this._pdfDoc == null) {
			this._pdfDoc = this._pdfManager.getPdfLibrary().newPdfDocument(req.filePath);
			if (this._pdfDoc==null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}
		
		// A new lock and sink are made for each request. The previous sink was detached when the
		// previous call ended.
		Object responseReadySignal = new Object();
		this._sink = new PdfDocumentAdviseSink(responseReadySignal);
		this._pdfDoc.attachSink(this._sink);
		if (!this._pdfDoc.isOpened()) {
			if (!this._pdfDoc.open()) {
					DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", req.filePath, req.pageNum);
					throw new IllegalStateException("Failed to open PDF file.");
			}
		}
		long startTime = System.currentTimeMillis();
		this._pdfDoc.getPageBitmapAsync(req);
		
		synchronized(responseReadySignal)
		{
			// The status is checked before each wait, so a callback that arrives before the wait
			// is not lost. A wakeup with no status change waits again.
			while (this._sink._status == -1) // pending
			{
				try {
					// Wait for the response until it arrives, the wait times out or the thread is interrupted.
					responseReadySignal.wait(15000L); 
				} catch (InterruptedException e) {
					DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", req.filePath, req.pageNum, System.currentTimeMillis()-startTime);
					// Cancels the pending request. render() turns status 6 into a
					// CancellationException.
					this._pdfDoc.cancelGetPageBitmap();
					this._sink._status = 6; // canceled
					break;
				}
				
				// Measured from before the request, so the limit is 15 s overall, not per wait.
				long time = System.currentTimeMillis()-startTime;
				if (time>=15000L)
				{
					DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", req.filePath, req.pageNum, time);
					this._sink._status = 5; // timed out
				}
					
				// Status 7 can also come from the callback. Closing and unloading drop the
				// document so a late bitmap is never delivered, which leaves _pdfDoc null.
				if ( this._sink._status == 5 ||  
						this._sink._status == 7 ) {
					// after timeout or out-of-memory, make sure page bitmap won't be returned.
					this._pdfDoc.close(); //cancel get page if pending
					this.unload();
					break;
				}
			}
		}

		// This can be null here after a timeout or out-of-memory unload.
		if (this._pdfDoc != null)
		{
			this._pdfDoc.detachSink(this._sink);
		}

		PdfPageBitmapResponse resp = new PdfPageBitmapResponse();
		resp.status = this._sink._status;
		if (resp.status == 0)
		{
			// A mismatched page becomes status 1, which render() reports as a failure.
			if (req.pageNum == this._sink._pageNum) //should always be true
			{
				resp.pageNum 		= this._sink._pageNum;
				
				if (this._sink._bitmap != null)
				{
					try
					{
						// The sink's bitmap is copied into a ref-counted one. Running out of
						// memory while copying is reported as status 7 rather than thrown.
						resp.refPdfBitmap 	= this._bitmapFactory.copyAndCreateRefCountedPdfBitmap(this._sink._bitmap);
						resp.cropBox		= this._sink._cropBox;
					}
					catch(OutOfMemoryError e)
					{
						DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
						resp.refPdfBitmap = null;
						resp.status = 7;
					}
				}
			}
			else
			{
				DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", req.filePath, req.pageNum, System.currentTimeMillis()-startTime);
				resp.status = 1;
			}
		}
		this._sink = null;
		return resp;
	}
	
	/**
	 * Synchronous path. It never waits or times out, and a null bitmap is reported as canceled
	 * (6).
	 */
	private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest req) 
	{
		RefCountedBitmap b = null;

		if (this._pdfDoc == null) {
			this._pdfDoc = this._pdfManager.getPdfLibrary().newPdfDocument(req.filePath);
			if (this._pdfDoc==null) {
				throw new IllegalArgumentException("Failed to create PdfDocument.");
			}
		}
		if (!this._pdfDoc.isOpened()) {
			if (!this._pdfDoc.open()) {
					DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d", req.filePath, req.pageNum);
					throw new IllegalStateException("Failed to open PDF file.");
			}
		}

		PdfPageBitmapResponse resp = null;
		
		try {
			b = this._pdfDoc.getPageBitmapSync(req);
			resp = new PdfPageBitmapResponse();
			if (b != null) {
				resp.status = 0;
				resp.refPdfBitmap = b.toPdf();
				// This path provides no crop box.
				resp.cropBox = null;
			}
			else {
				resp.refPdfBitmap = null;
				resp.status = 6; // canceled
			}
		}
		catch(OutOfMemoryError e)
		{
			DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
			if (resp == null) resp = new PdfPageBitmapResponse();
			resp.refPdfBitmap = null;
			resp.status = 7; // out of memory
		}
		finally {
			// Releases b on every path, including after toPdf() succeeds.
			if (b != null) b.release();
		}
		
		return resp;		
	}

	@Override
	public boolean isViewportScalable() { return this._isViewportScalable; }


	/**
	 * Non-scalable renderers ignore scalingFactor and set both factors to the capped anchor scale,
	 * e.g. a cap of 2.0 with a target of 3.0 gives 2.0 for both.
	 */
	@Override
	public void setScalingFactor(final float targetAnchorZoomScale,
			final float scalingFactor) {
		// Non-viewport scalable renderers render at the anchor zoom scale, capped at the max anchor scaling factor.
		if (!_isViewportScalable)
			this._anchorScalingFactor = this._scalingFactor =
							Math.min(_maxAnchorScalingFactor, targetAnchorZoomScale);
		else {
			_anchorScalingFactor = targetAnchorZoomScale;
			_scalingFactor = scalingFactor;
		}
	}

	// If we are rendering for a Viewport Scalable render operation then this viewport rectangle must be in device pixels.
	@Override
	public void setViewport(Rect viewportRect)
	{
		// Non-viewport-scalable renderers always keep an empty viewport.
		if (!_isViewportScalable)
		{
			throw new IllegalStateException(
					"Only viewport scalable renderers take viewports. " +
					"Non-viewport scalable renderers will render the entire pdf");
		}

		// don't allow null or empty _viewportRect so that srcRect still can be calculated.
		if (viewportRect!=null && !viewportRect.isEmpty())
			this._viewportRect.set(viewportRect);
	}

	@Override
	public Rect getViewport() {
		return this._viewportRect;
	}

	@Override
	public void setContentDeclaredSize(Dimension contentDeclaredSize) {
		this._contentDeclaredSize = contentDeclaredSize;
	}

	// for overlay content rendering, source rect needs to be further calculated
	@Override
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		// Once set, the overlay flag is never cleared on this renderer.
		this._isOverlay = true;
		this._scalingBehavior = scalingBehavior;
	}

	@Override
	public void setWindowSize(Dimension windowSize) {
		this._windowSize = windowSize;
	}

	@Override
	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
		this._horizontalJustification = horizontalJustification;
	}

	@Override
	public void setVerticalJustification(VerticalJustification verticalJustification) {
		this._verticalJustification = verticalJustification;
	}

	@Override
	public void unload() {
		// Safe to call repeatedly. The next render creates and opens the document again.
		if (this._pdfDoc != null)
		{
			this._pdfDoc.detachSink(this._sink);
			this._pdfManager.getPdfLibrary().releasePdfDocument(this._pdfDoc);
			this._pdfDoc = null;
		}
	}

	/*
	 * Calculates the region of the rendered page (in device pixels at the current scaling factor)
	 * to render. Overlays are clipped to the viewport by PdfUtils; other renders are intersected
	 * with the viewport if one is set.
	 */
	private Rect calculateSrcRect()
	{
		// Start with srcRect equal to size of page at given zoom level.
		int srcWidth = Math.round(_asset.size.width * _scalingFactor);
		int srcHeight = Math.round(_asset.size.height * _scalingFactor);
		// A 600x800 page at scaling 1.5 gives (0, 0, 900, 1200).
		Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);

		if (_isOverlay)
		{
			// Overlays replace the full-page rect entirely instead of intersecting it.
			srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(this._windowSize, _asset.size,
					this._viewportRect, this._scalingBehavior,
					this._scalingFactor, this._verticalJustification, this._horizontalJustification);

		}
		else if (_viewportRect!=null && !_viewportRect.isEmpty())
		{
			// If the rects do not overlap, Rect.intersect leaves srcRect as the full page.
			srcRect.intersect(_viewportRect);
		}

		DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.calculateSrcRect srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
				srcRect.left, srcRect.top, srcRect.right, srcRect.bottom,
				_windowSize != null ? _windowSize.width : 0, _windowSize != null ? _windowSize.height : 0,
				_viewportRect != null ? _viewportRect.left : 0, _viewportRect != null ? _viewportRect.top : 0,
				_viewportRect != null ? _viewportRect.right : 0, _viewportRect != null ? _viewportRect.bottom : 0);

		return srcRect;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + ", uri:" + this._asset.uri; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
