package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.ey.performance.android.content.AbstractRenderer;
import com.ey.performance.android.content.AssetView;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.ImageOverlay;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.foliomodel.ScalingBehavior;
import com.ey.performance.android.image.RefCountedPdfBitmap;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.PdfUtils;

/**
 * Represents an {@link ImageOverlay} displayed on an article
 */
public class ImageOverlayView extends AssetView implements IOverlayView
{
	/*****************************************************************
	 * Private fields
	 ****************************************************************/
	/** The owning article for the overlay */
	private final Article _article;

	/** The overlay data for the overlay */
	private final ImageOverlay _overlay;

	// This section is only utilized if useAssetScaling is false
	/** The overlay bounds within the window */
	private final Rect _overlayRect;

	/** Whether asset scaling scaling should be performed by AssetView. */
	private final boolean _useAssetScaling;

	/** The screenRect which holds the window dimensions */
	private final Rect _screenRect;

	/** The cropbox which holds the un-transformed raster/pdf dimensions */
	private final Rect _cropBox;

	/** The overlay dimensions */
	private final Dimension _overlayDimensions;

	/** The un-transformed asset dimensions */
	private final Dimension _assetDimensions;

	/** The rects and paint used to draw the background around the overlay */
	private final Background _background = new Background();

	/*****************************************************************
	 * Constructor
	 ****************************************************************/
	/**
	 * Creates a new instance of the {@link ImageOverlayView} class
	 *
	 * @param context The context to use when creating the view
	 * @param article The owning article for the overlay
	 * @param overlay The overlay data for the overlay
	 * @param asset The asset data for the overlay
	 * @param renderer The renderer to use for painting the asset
	 * @param signalFactory The signal factory to use
	 * @param fixedWidthStrategy Whether asset scaling should be performed by AssetView
	 */
	public ImageOverlayView(Context context, Article article, ImageOverlay overlay, Asset asset,
							Orientation orientation, AbstractRenderer renderer, LoadPriority.ContentType contentType,
							SignalFactory signalFactory, boolean fixedWidthStrategy)
	{
		super(context, asset, renderer, contentType, signalFactory);
		if(article == null)
		{
			throw new IllegalArgumentException("Article is null");
		}

		if(overlay == null)
		{
			throw new IllegalArgumentException("Overlay is null");
		}

		_article = article;
		_overlay = overlay;
		_useAssetScaling = fixedWidthStrategy;

		// With asset scaling, AssetView does sizing and drawing. These fields stay null, and
		// onSizeChanged and onDraw check _useAssetScaling before touching them.
		if(_useAssetScaling)
		{
			// Don't create any unused objects
			_screenRect = null;
			_cropBox = null;
			_overlayRect = null;
			_overlayDimensions = null;
			_assetDimensions = null;
		}
		else
		{
			_screenRect = new Rect();
			_cropBox = new Rect();
			_overlayRect = new Rect();

			//Set the screenRect to override the onSizeChanged general implementation
			if(orientation == Orientation.PORTRAIT)
			{
				// The screen rect starts at the overlay bounds for the orientation, so updateRects
				// has a size before the first onSizeChanged.
				_screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
				_overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
			}
			else
			{
				_screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
				_overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
			}

			//For raster assets use the un-transformed dimensions of the overlay's asset
			// for the orientation, for the scalingFactorAdjustment below
			if(_asset instanceof RasterAsset)
			{
				// Raster assets take their size from the overlay's asset for the orientation. That
				// asset must have a size, or construction fails.
				Asset pdfAsset = orientation == Orientation.PORTRAIT  ? overlay.portraitAsset : overlay.landscapeAsset;
				if(pdfAsset.size == null)
				{
					throw new IllegalArgumentException("pdfAsset size is null");
				}
				_cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
				_assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
			}
			else
			{
				_cropBox.set(0, 0, _asset.size.width, _asset.size.height);
				_assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
			}

			//Once we know the size, we do a scalingFactorAdjustment so the asset
			//fits within the overlay dimensions
			if(_overlay.scalingBehavior != ScalingBehavior.NONE)
			{
				// Fit-inside scale. Example: overlay 400x300 and asset 800x400 give min(0.5, 0.75)
				// = 0.5. A zero asset side makes float division yield Infinity, not an exception.
				_scalingFactorAdjuster = Math.min(
					(float)_overlayDimensions.width / _assetDimensions.width,
					(float)_overlayDimensions.height / _assetDimensions.height);
			}

			// Set the renderer properties
			_renderer.setScalingBehavior(_overlay.scalingBehavior);
			// The window size set here is replaced by the real view size in onSizeChanged.
			_renderer.setContentDeclaredSize(_assetDimensions);
			_renderer.setWindowSize(_overlayDimensions);
			_renderer.setHorizontalJustification(_overlay.horizontalJustification);
			_renderer.setVerticalJustification(_overlay.verticalJustification);
		}
	}

	/*****************************************************************
	 * Protected/Public Methods
	 ****************************************************************/
	/**
	 * Assess the new width and height of the View, and update the window
	 * size of the renderer to that size
	 */
	@Override
	public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		if(_useAssetScaling)
		{
			super.onSizeChanged(w, h, oldw, oldh);
		}
		else
		{
			_screenRect.set(0, 0, w, h);
			// From now on the view's own size replaces the overlay bounds as the screen rect.
			_renderer.setWindowSize(new Dimension(w, h));

			DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true,
				_screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
		}
	}

	/**
	 * Redraw the bitmap and background colors
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		if(_useAssetScaling)
		{
			super.onDraw(canvas);
		}
		else
		{
			//If we have a new bitmap to put on the canvas then replace it and drop the old
			if(_postedBitmap != null)
			{
				// The bitmap being replaced is released so only one bitmap is held. A new posted
				// bitmap is consumed once.
				if(_canvasBitmap != null)
				{
					_canvasBitmap.release();
					_canvasBitmap = null;
				}

				_canvasBitmap = _postedBitmap;
				_postedBitmap = null;
			}

			if(_renderer.isViewportScalable())
			{
				boolean validBitmap = _canvasBitmap != null && _canvasBitmap.getViewport() != null &&
					!_canvasBitmap.getViewport().isEmpty();
				// The bitmap is drawn only if it was rendered at the current scale, and that scale
				// differs from the anchor scale. Otherwise nothing from a stale scale is drawn.
				boolean isScaled = validBitmap && _scalingFactor != _anchorScalingFactor &&
					_canvasBitmap.getScalingFactor() == _scalingFactor;

				// If there is a pending change in scale that needs to be applied do that now
				if(validBitmap && isScaled)
				{
					updateRects(_canvasBitmap.getViewport());

					//Paint the bitmap with the updated canvasBitmapRect
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
				else
				{
					// Erase all previous drawings.
					canvas.drawColor(0);
				}
			}
			else
			{
				// Without a bitmap, the current viewport positions the rects.
				updateRects(_canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport());

				// Paint the background around the overlay
				paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

				if(_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
				{
					// No bitmap yet, fill the bitmap rect with the pdf background color
					canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
					canvas.drawColor(_overlay.pdfBackgroundColor);
				}
				else
				{
					//Paint the bitmap with the updated canvasBitmapRect
					canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
				}
			}
		}
	}

	/**
	 * Retrieves the data that was used to initialize this overlay view
	 *
	 * @return the {@link ImageOverlay} data that was used to initialize this overlay view
	 */
	@Override
	public ImageOverlay getData()
	{
		return _overlay;
	}

	/**
	 * Retrieves the {@link Article} that owns this overlay
	 *
	 * @return The owning {@link Article}
	 */
	@Override
	public Article getArticle()
	{
		return _article;
	}

	/*****************************************************************
	 * Private/Protected Methods
	 ****************************************************************/
	/**
	 * Shifts and scales the canvasBitmapRect and overlayRect
	 */
	private void updateRects(Rect imageLoc)
	{
		//Use the crop box of the pdf bitmap if there is one
		Rect imageCrop = ((_canvasBitmap instanceof RefCountedPdfBitmap) && (_canvasBitmap.getBitmap() != null)) ?
			((RefCountedPdfBitmap)_canvasBitmap).getCropBox() : null;
		// A non-empty crop box from a PDF bitmap replaces the asset-sized crop box from the
		// constructor and is kept for later calls.
		if(imageCrop != null && !imageCrop.isEmpty())
		{
			_cropBox.set(imageCrop);
		}

		//Now get the PDF's rectangle after scaling and position expressed as screen coordinates
		_overlayRect.set(PdfUtils.calculateOverlayRect(new Dimension(_screenRect.width(), _screenRect.height()),
			new Dimension(_cropBox.width(), _cropBox.height()), _overlay.scalingBehavior, _scalingFactor,
			_overlay.verticalJustification, _overlay.horizontalJustification));

		//Next, if a viewport is given, don't place the image above or left of it
		int imageCanvasTop = _overlayRect.top;
		int imageCanvasLeft = _overlayRect.left;
		// Example: overlayRect left 10 and viewport left 40 give an image left of 40. An empty
		// viewport leaves the overlay position unchanged.
		if(imageLoc != null && !imageLoc.isEmpty())
		{
			imageCanvasLeft = Math.max(imageCanvasLeft, imageLoc.left);
			imageCanvasTop = Math.max(imageCanvasTop, imageLoc.top);
		}

		//Use the size of the overlayRect, except for scalable pdf viewports with a bitmap,
		// which use the size of the bitmap
		if(!(_asset instanceof PdfAsset) || (!_renderer.isViewportScalable() || _canvasBitmap == null ||
			_canvasBitmap.getBitmap() == null))
		{
			_canvasBitmapRect.set(imageCanvasLeft, imageCanvasTop, _overlayRect.width() + imageCanvasLeft,
				_overlayRect.height() + imageCanvasTop);
		}
		else
		{
			_canvasBitmapRect.set(
				imageCanvasLeft,
				imageCanvasTop,
				_canvasBitmap.getBitmap().getWidth() + imageCanvasLeft,
				_canvasBitmap.getBitmap().getHeight() + imageCanvasTop);
		}

		// If the scaling behavior is isomorphic and the scale is 1 to 1 then make
		// sure that the bitmapRect aligns with the size of the screenRect, to
		// absorb small rounding errors.
		if(_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions) &&
			Math.abs(_assetDimensions.width - _cropBox.width()) < 3 && Math.abs(_assetDimensions.height -
			_cropBox.height()) < 3)
		{
			// Check the left, top, right and bottom.  If any are within 3 screen
			// px away from fitting the screen then snap them to fit.
			_canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ?
				_screenRect.left : _canvasBitmapRect.left;
			_canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ?
				_screenRect.top : _canvasBitmapRect.top;
			_canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ?
				_screenRect.right : _canvasBitmapRect.right;
			_canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ?
				_screenRect.bottom : _canvasBitmapRect.bottom;
			_overlayRect.set(_canvasBitmapRect);
		}
	}

	/**
	 * Paints the background surrounding the pageRect if the page is smaller than the canvas.
	 */
	private void paintBackgroundColor(Canvas canvas, Rect pageRect, int pdfBackgroundColor)
	{
		// Above and below span the full width, while left and right cover only the rows between
		// top and bottom, so the bands never overlap. Example: canvas width 800 and page 100..700
		// give left 0..100 and right 700..800.
		_background.above.set(0,0,canvas.getWidth(), pageRect.top);
		_background.bottom.set(0,pageRect.bottom, canvas.getWidth(), canvas.getHeight());
		_background.left.set(0,pageRect.top,pageRect.left, pageRect.bottom);
		_background.right.set(pageRect.right,pageRect.top,canvas.getWidth(), pageRect.bottom);
		_background.paint.setColor(pdfBackgroundColor);
		// A band is empty when the page touches that edge or extends past it, and then it is
		// skipped.
		if(!_background.above.isEmpty())
		{
			canvas.drawRect(_background.above, _background.paint);
		}
		if(!_background.left.isEmpty())
		{
			canvas.drawRect(_background.left, _background.paint);
		}
		if(!_background.right.isEmpty())
		{
			canvas.drawRect(_background.right, _background.paint);
		}
		if(!_background.bottom.isEmpty())
		{
			canvas.drawRect(_background.bottom, _background.paint);
		}
	}

	// Created once to avoid allocating while drawing; the color is set before each use.
	private class Background
	{
		public final Rect above = new Rect();
		public final Rect bottom = new Rect();
		public final Rect left = new Rect();
		public final Rect right = new Rect();
		public final Paint paint = new Paint();
	}
}
