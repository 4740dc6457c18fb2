/*
 * Builds a pannable, optionally zoomable image overlay for an article page. The constructor picks
 * the asset and initial viewport for the current orientation. It wraps a raster asset in a single
 * AssetView, or a PDF asset in a CrossfadeView over a base renderer and a viewport renderer. It
 * then places that content in a ScrollView2D sized from the overlay bounds and computes scaling
 * limits and an initial scroll position. The overlay starts disabled with its content hidden: a
 * single tap enables it, and a double tap or loss of focus disables it and resets scale and
 * scroll. Visibility-window lifecycle events are forwarded to the inner content view.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.content.AssetView;
import com.ey.performance.android.content.CrossfadeView;
import com.ey.performance.android.content.IContent;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.content.delegates.ContentLifecycleDelegate;
import com.ey.performance.android.content.delegates.IContentLifecycle;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.ImagePanOverlay;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.folioview.view.ScrollView2D;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView
{
    /**
     * Passed only to the CrossfadeView built for PDF assets.
     */
    private static final int FADE_DURATION = 200;

    private final ImagePanOverlay _overlay;
    private final Article _article;
    /**
     * Either an AssetView or a CrossfadeView, depending on the asset type; layer-type, memory and
     * lifecycle calls are delegated to it.
     */
    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D _scrollView;
    /**
     * Scaling state to restore when the overlay is enabled; disabling always forces scaling off
     * regardless of this value.
     */
    private final boolean _scalingEnabled;
    /**
     * Scroll target that every disable returns to, computed once in the constructor from the
     * initial viewport and anchor point.
     */
    private final int _initialScrollX;
    private final int _initialScrollY;

    /**
     * These fields stay null until the application graph injects them in the constructor, so
     * nothing may use them before that call.
     */
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject RendererFactory _rendererFactory;
    
    public ImagePanOverlayView(
        Context context,
        Article article,
        ImagePanOverlay overlay,
        Orientation orientation,
        SignalFactory signalFactory )
    {
        super();
        
        if ( context == null || article == null || overlay == null || orientation == null )
            throw new IllegalArgumentException( "Context, article, overlay, and orientation must not be null" );
        
        // Injection has to come before the asset and view setup below, which calls
        // _rendererFactory, _viewFactory and _folioViewUtils.
        MainApplication.getApplication().getApplicationGraph().inject( this );

        _article = article;
        _overlay = overlay;
        
        Asset asset;
        Rect initialViewportRect;
        if ( orientation == Orientation.LANDSCAPE )
        {
            asset = _overlay.landscapeAsset;
            // Without a stored initial viewport, the whole asset is used; for an 800x600 asset
            // that is Rect(0,0,800,600), which makes maxScalingFactor equal minScalingFactor
            // below.
            initialViewportRect = _overlay.landscapeInitialViewport == null ?
                new Rect( 0, 0, asset.size.width, asset.size.height ) :
                _overlay.landscapeInitialViewport;
        }
        else if ( orientation == Orientation.PORTRAIT )
        {
            asset = _overlay.portraitAsset;
            initialViewportRect = _overlay.portraitInitialViewport == null ?
                new Rect( 0, 0, asset.size.width, asset.size.height ) :
                _overlay.portraitInitialViewport;        
        }
        else
            throw new IllegalArgumentException( "Unexpected orientation: " + orientation );
        
        // Only raster and PDF assets are handled; any other asset type ends in
        // IllegalArgumentException.
        if ( asset instanceof RasterAsset )
        {
            // A raster asset needs only one renderer, so no crossfade is set up.
            _contentView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForAsset( article, asset ),
                LoadPriority.ContentType.OVERLAY,
                signalFactory );
        }
        else if ( asset instanceof PdfAsset )
        {            
            // Configure base content view.
            AssetView baseContentView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForAsset( article, asset ),
                LoadPriority.ContentType.OVERLAY,
                signalFactory );
            
            // Configure viewport container view
            AssetView viewportContainerView = new AssetView(
                context,
                asset,
                _rendererFactory.rendererForPdfAsset( article, (PdfAsset) asset, true, true ),
                LoadPriority.ContentType.OVERLAY_VIEWPORT,
                signalFactory );

            // Configure crossfade view.
            _contentView = new CrossfadeView(
                context,
                LoadPriority.ContentType.OVERLAY,
                null,
                baseContentView,
                viewportContainerView,
                signalFactory,
                FADE_DURATION );
        }
        else
            throw new IllegalArgumentException( "Unhandled asset type " + asset );
        
        // Forwards onInView, onNear, onFar, onOutside and onExitFar to the inner content view
        // after the overlay's own handling. Focus changes are not forwarded, losing focus disables
        // the overlay, and the ready state is reported as FULL whatever the content's load state.
        _lifecycleDelegate = new OverlayLifecycleDelegate( this, null, signalFactory )
        {
            @Override public void onInView()      { super.onInView();                            _contentView.getLifecycleDelegate().onInView();  }
            @Override public void onNear( int n, WindowLocation w ) { super.onNear( n, w );      _contentView.getLifecycleDelegate().onNear( n, w ); }
            @Override public void onFar( int n, WindowLocation w )  { super.onFar( n, w );       _contentView.getLifecycleDelegate().onFar( n, w );  }
            @Override public void onOutside()     { super.onOutside();                           _contentView.getLifecycleDelegate().onOutside(); }
            @Override public void onExitFar()     { super.onExitFar();                           _contentView.getLifecycleDelegate().onExitFar();  }
            @Override public void onFocus()       { super.onFocus();                                                                               }
            @Override public void onUnfocus()     { super.onUnfocus(); setOverlayEnabled( false );                                                 }
            @Override public IContentLifecycle.ReadyState getReadyState() { return IContentLifecycle.ReadyState.FULL; }
        };

        // View setup
        _scrollView = _viewFactory.createScrollView( context );
        _scrollView.setContentDescription( _overlay.contentDescriptionForAutomation );
        {
            // Setup content (|_contentView|) that can scroll withing (|_scrollView|).
            // Overlay content size.
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds( _overlay, orientation );
            // The overlay bounds set the scroller's size, while the asset size sets the content
            // size. scaleX and scaleY are asset over overlay; for example, a 1000x800 asset in a
            // 500x400 overlay gives 2.0 and 2.0.
            float overlayWidth   = (float) overlayBounds.width();
            float overlayHeight  = (float) overlayBounds.height();
            
            // Wrapper asset content size.
            float assetWidth   = (float) asset.size.width;
            float assetHeight  = (float) asset.size.height;
     
            // Ratio of asset size to overlay size.
            float scaleX = assetWidth / overlayWidth;
            float scaleY = assetHeight / overlayHeight;
                        
            // Content aspect ratio for the purpose of scrolling adheres to asset dimensions, 
            // whereas scroller dimensions adhere to overlay dimensions.
            _scrollView.setDimensionsOfScrollableContent(
                ScrollView2D.SnappingType.NONE,
                overlayBounds.width(),
                scaleX,
                overlayBounds.height(),
                scaleY );
            
            // Scaling limits
            float minScalingFactor = Math.min(
                Math.max(
                    overlayWidth / assetWidth,
                    overlayHeight / assetHeight ),
                1.f );
            // minScalingFactor is the larger overlay-to-asset ratio, capped at 1: the zoom at
            // which the asset fills the overlay. maxScalingFactor is the zoom at which the initial
            // viewport fills the overlay, kept between min and 1. For example, overlay 500x400,
            // asset 1000x800 and viewport 625x500 give min = max(0.5, 0.5) = 0.5 and max =
            // max(0.8, 0.8) = 0.8.
            float maxScalingFactor = Math.min(
                Math.max(
                    Math.max(
                        overlayWidth / initialViewportRect.width(),
                        overlayHeight / initialViewportRect.height() ),
                    minScalingFactor ),
                1.f );
            // The content is laid out at the asset's full size in pixels, at index 0 of the scroll
            // view.
            _scrollView.addView(
                _contentView.getView(), 0,
                new RelativeLayout.LayoutParams( asset.size.width, asset.size.height ) );
            
            // Scaling is only available if the overlay is at a scaling factor < 1.0
            _scalingEnabled = ( minScalingFactor != 1.f );
            _scrollView.setScalingEnabled( _scalingEnabled );
                        
            // When the asset fits the overlay at a factor of 1 or more, min and max are both 1, so
            // there is no zoom range.
            _scrollView.setScalingLimits(
                minScalingFactor, 1.0f,
                maxScalingFactor, true );            
            
            // Double tap is claimed by the gesture listener below to disable the overlay, so the
            // scroll view's own double-tap handling is turned off.
            _scrollView.setDoubletapEnabled( false );
            
            // Initial scroll position from the initial viewport and the overlay's anchor point.
            _initialScrollX = (int) ( initialViewportRect.left + overlayWidth  * _overlay.anchorPoint.x * ( maxScalingFactor - 1 ) );                                                                              
            // The start is the viewport's top-left corner shifted by overlay size times anchor
            // times (max − 1). Because max is at most 1, the shift is never positive: viewport
            // left 100, width 500, anchor x 0.5 and max 0.8 give 100 + 500 × 0.5 × (−0.2) = 50.
            _initialScrollY = (int) ( initialViewportRect.top  + overlayHeight * _overlay.anchorPoint.y * ( maxScalingFactor - 1 ) );
            
            _scrollView.setVerticalScrollBarEnabled( false );
            _scrollView.setHorizontalScrollBarEnabled( false );
            
            _scrollView.setGestureListener( new ScrollView2D.ScrollView2DGestureListener()
            {   
                // A single tap acts only while the content is hidden: it enables the overlay and
                // consumes the event; otherwise it returns false and leaves the tap unhandled.
                public boolean onSingleTapConfirmed( MotionEvent event )
                {
                    View contentView = _scrollView.getContentView();
                    if ( contentView.getVisibility() == View.INVISIBLE )
                    {
                        setOverlayEnabled( true );
                        return true;
                    }
                    else
                        return false;
                }

                // A double tap acts only while the content is visible, disabling the overlay;
                // otherwise it returns false.
                public boolean onDoubleTap( MotionEvent ev )
                {
                    View contentView = _scrollView.getContentView();
                    if ( contentView.getVisibility() == View.VISIBLE )
                    {
                        setOverlayEnabled( false );
                        return true;
                    }
                    else
                        return false;
                }
            });
        }
        
        // Overlay is disabled by default.
        // Needed to re-apply initial scrolling position and disable images.
        setOverlayEnabled( false );
    }
    
    /**
     * Enabling shows the content and restores scrolling and the computed scaling flag. Disabling
     * hides the content and turns off scrolling and scaling. It then resets the scale, ends any
     * running animation and scrolls back to the initial position, so the scroll is applied only
     * after the scale and animation are reset.
     */
    private void setOverlayEnabled( boolean enabled )
    {
        if (enabled)
        {
            _scrollView.getContentView().setVisibility( View.VISIBLE );

            _scrollView.setScrollingEnabled( true );
            _scrollView.setScalingEnabled( _scalingEnabled );
        }
        else
        {
            _scrollView.getContentView().setVisibility( View.INVISIBLE );
            
            // disable mode            
            _scrollView.setScrollingEnabled( false );
            _scrollView.setScalingEnabled( false );
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition( _initialScrollX, _initialScrollY );
        }           
    }

    /**
     * Callers place the scroll view, not the inner content, in the page.
     */
    @Override public View getView() { return _scrollView; }
    @Override public IContentLifecycle getLifecycleDelegate() { return _lifecycleDelegate; }
    /**
     * Layer type and memory estimate come from the inner content view, which holds the rendered
     * asset.
     */
    @Override public boolean setLayerType( int layerType ) { return _contentView.setLayerType( layerType ); }
    @Override public int getMemoryEstimate( IContentLifecycle.LifecycleState state ) { return _contentView.getMemoryEstimate( state ); }
    @Override public Overlay getData() { return _overlay; }
    @Override public Article getArticle() { return _article; }
}
