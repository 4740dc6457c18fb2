/*
 * Builds the view for an overlay model by checking the overlay's runtime type and passing the
 * matching view class the injected services it needs. contentForOverlay is the entry point. Image
 * overlays may be wrapped in a crossfade view that layers a thumbnail, a background and a PDF
 * viewport. Hyperlink overlays are turned into a temporary ButtonOverlay and sent down the button
 * path. Multi-state overlays get this factory itself, so their states can be built later through
 * createStateView. All dependencies arrive by field injection after construction, so the factory
 * cannot be used before injection has finished.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;
import com.ey.performance.android.analytics.overlays.OverlayTracker;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.content.MediaPlaybackManager;
import com.ey.performance.android.content.RendererFactory;
import com.ey.performance.android.content.overlays.binding.OverlayBindingActionService;
import com.ey.performance.android.content.overlays.web.WebOverlayView;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.AudioOverlay;
import com.ey.performance.android.foliomodel.ButtonOverlay;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HyperlinkOverlay;
import com.ey.performance.android.foliomodel.ImageOverlay;
import com.ey.performance.android.foliomodel.ImagePanOverlay;
import com.ey.performance.android.foliomodel.ImageSequenceOverlay;
import com.ey.performance.android.foliomodel.MultiStateOverlay;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OpenLinkAction;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.foliomodel.ScrollableFrameOverlay;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.foliomodel.WebviewOverlay;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.folioview.model.VideoOverlayViewModel;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.model.Orientation;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;
import com.ey.performance.android.utils.BitmapUtils;
import com.ey.performance.android.utils.MediaUtils;
import com.ey.performance.android.utils.concurrent.BackgroundExecutor;
import com.ey.performance.android.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * As a singleton, one instance and its injected services are shared by every caller, including the
 * multi-state and state views that receive this factory.
 */
@Singleton
public class OverlayFactory
{

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    PdfManager _pdfManager;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    OverlayBindingActionService _bindingService;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    MediaPlaybackManager _mediaManager;

    @Inject
    MediaUtils _mediaUtils;

    /**
     * The constructor is left empty because every collaborator is set afterwards by field
     * injection.
     */
    public OverlayFactory()
    {
    }

    /**
     * The instanceof checks run top to bottom and the first match wins. Any overlay type that is
     * not listed makes this return null, so callers must handle a null view. dataPersistence is
     * passed only to the hyperlink, multi-state, button and web views, and orientation is passed
     * to every path except the web view.
     */
    public IOverlayView contentForOverlay(final Context context,
                                          final Article article,
                                          final Overlay overlay,
                                          final IOverlayDataStore dataPersistence,
                                          final Orientation orientation)
    {
        IOverlayView result = null;

        if (overlay instanceof ImageOverlay)
        {
            result = contentForImageOverlay(context,
                                            article,
                                            (ImageOverlay)overlay,
                                            orientation);
        }
        else if (overlay instanceof HyperlinkOverlay)
        {
            result = contentForHyperlinkOverlay(context,
                                                article,
                                                (HyperlinkOverlay)overlay,
                                                dataPersistence,
                                                orientation);
        }
        else if (overlay instanceof MultiStateOverlay)
        {
            result = contentForContainerOverlay(context,
                                                article,
                                                (MultiStateOverlay)overlay,
                                                dataPersistence,
                                                orientation);
        }
        else if (overlay instanceof ButtonOverlay)
        {
            result = contentForButtonOverlay(context,
                                             article,
                                             (ButtonOverlay)overlay,
                                             dataPersistence,
                                             orientation);
        }
        else if (overlay instanceof WebviewOverlay)
        {
            result = new WebOverlayView(context,
                                        article,
                                        (WebviewOverlay)overlay,
                                        dataPersistence,
                                        _activityLifecycleService,
                                        _signalFactory);
        }
        else if (overlay instanceof VideoOverlay)
        {
            // The video view takes a view model from the folio view model instead of the raw
            // overlay. The cast assumes that getOverlay returns a VideoOverlayViewModel for a
            // video overlay, and it throws ClassCastException if it returns any other type.
            result = new VideoOverlayView(context,
                                          article,
                                          (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article),
                                          orientation,
                                          _bindingService,
                                          _activityLifecycleService,
                                          _signalFactory);
        }
        else if (overlay instanceof ScrollableFrameOverlay)
        {
            result = new ScrollableFrameOverlayView(context,
                                                    article,
                                                    (ScrollableFrameOverlay)overlay,
                                                    orientation,
                                                    _signalFactory);
        }
        else if (overlay instanceof ImageSequenceOverlay)
        {
            // Unlike the other constructors, the image sequence view takes the article first and
            // the context third.
            result = new ImageSequenceOverlayView(article,
                                                  (ImageSequenceOverlay)overlay,
                                                  context,
                                                  orientation,
                                                  _bitmapUtils,
                                                  _activityLifecycleService);
        }
        else if (overlay instanceof ImagePanOverlay)
        {
            result = new ImagePanOverlayView(context,
                                             article,
                                             (ImagePanOverlay)overlay,
                                             orientation,
                                             _signalFactory);
        }
        else if (overlay instanceof AudioOverlay)
        {
            // The audio view gets the largest set of services, including the background executor,
            // the media utilities, the playback manager and the bitmap helpers.
            result = new AudioOverlayView(context,
                                          article,
                                          (AudioOverlay)overlay,
                                          orientation,
                                          _bindingService,
                                          _executor,
                                          _activityLifecycleService,
                                          _threadUtils,
                                          _mediaUtils,
                                          _mediaManager,
                                          _bitmapFactory,
                                          _bitmapUtils,
                                          _signalFactory);
        }

        // This is still null here when none of the instanceof branches matched.
        return result;
    }

    /**
     * Returns null when the asset for the requested orientation is missing. Otherwise it returns
     * either a single background view or a CrossfadeOverlayView that stacks up to three
     * ImageOverlayView layers, and the layers depend on whether the main asset is a PDF and
     * whether a thumbnail exists.
     */
    private IOverlayView contentForImageOverlay(final Context context,
                                                final Article article,
                                                final ImageOverlay overlay,
                                                final Orientation orientation)
    {
        IOverlayView result = null;
        Asset asset;
        Asset pdfThumbnailAsset = null;

        // Any orientation other than PORTRAIT uses the landscape asset and the landscape PDF
        // thumbnail.
        if (orientation == Orientation.PORTRAIT)
        {
            asset = overlay.portraitAsset;
            pdfThumbnailAsset = overlay.portraitPdfThumbnail;
        }
        else
        {
            asset = overlay.landscapeAsset;
            pdfThumbnailAsset = overlay.landscapePdfThumbnail;
        }

        // A missing asset is only logged as a warning, and the method then returns null without
        // building any view.
        if (asset == null)
        {
            DpsLog.w(DpsLogCategory.OVERLAYS,
                     "OverlayFactory.contentForImageOverlay asset is NULL for %s",
                     orientation);
        }
        else
        {
            ImageOverlayView thumbnailView = null;
            // PDF mode is on only when the asset is a PDF (off for bitmaps)
            boolean pdfMode = asset instanceof PdfAsset;

            // A thumbnail layer is built only when the overlay has a thumbnail for this
            // orientation. In PDF mode the renderer is made for the thumbnail asset itself. For a
            // bitmap, the renderer is made for the main asset while the thumbnail asset is still
            // the one passed as the view's asset. The layer loads with the OVERLAY_BACKGROUND
            // priority.
            if (pdfThumbnailAsset != null)
            {
                thumbnailView = new ImageOverlayView(
                    context,
                    article,
                    overlay,
                    pdfThumbnailAsset,
                    orientation,
                    pdfMode ? _rendererFactory.rendererForAsset(article, pdfThumbnailAsset) : _rendererFactory.rendererForAsset(
                        article,
                        asset),
                    LoadPriority.ContentType.OVERLAY_BACKGROUND,
                    _signalFactory,
                    !pdfMode);
            }

            // The background layer is always built. For a PDF it uses rendererForPdfAsset with the
            // flags (true, false), and for a bitmap it uses the plain asset renderer. The last
            // argument is true only for bitmaps.
            ImageOverlayView backgroundView = new ImageOverlayView(
                context,
                article,
                overlay,
                asset,
                orientation,
                pdfMode ? _rendererFactory.rendererForPdfAsset(article,
                                                               (PdfAsset)asset,
                                                               true,
                                                               false) : _rendererFactory.rendererForAsset(
                    article,
                    asset),
                LoadPriority.ContentType.OVERLAY,
                _signalFactory,
                !pdfMode);

            // The viewport layer exists only in PDF mode. It uses the same PDF renderer call as
            // the background except that the last flag is true, and it loads with the
            // OVERLAY_VIEWPORT priority.
            ImageOverlayView viewportView = null;

            if (pdfMode)
            {
                viewportView = new ImageOverlayView(context,
                                                    article,
                                                    overlay,
                                                    asset,
                                                    orientation,
                                                    _rendererFactory.rendererForPdfAsset(article,
                                                                                         (PdfAsset)asset,
                                                                                         true,
                                                                                         true),
                                                    LoadPriority.ContentType.OVERLAY_VIEWPORT,
                                                    _signalFactory,
                                                    !pdfMode);
            }

            // A crossfade view is used whenever there is more than one layer. A PDF asset
            // therefore always gets a crossfade view, because its viewport is never null, while a
            // bitmap with no thumbnail returns just the background view. The unused layers are
            // passed as null.
            if (viewportView != null || thumbnailView != null)
            {
                result = new CrossfadeOverlayView(context,
                                                  LoadPriority.ContentType.OVERLAY,
                                                  thumbnailView,
                                                  backgroundView,
                                                  viewportView,
                                                  _signalFactory,
                                                  article,
                                                  overlay,
                                                  -1);
            }
            else
            {
                result = backgroundView;
            }

            // The automation description is set on the outermost view that is returned, which is
            // either the crossfade view or the background view.
            if (overlay.contentDescriptionForAutomation != null)
            {
                result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }

        return result;
    }

    /**
     * Returns null when the hyperlink has no bounds for the requested orientation. Otherwise it
     * builds a ButtonOverlay with the same id, both sets of bounds and the automation description.
     * It adds one CLICK binding that opens the hyperlink's URI with its confirmation and in-app
     * settings, and then reuses the normal button path.
     */
    private ButtonOverlayView contentForHyperlinkOverlay(final Context context,
                                                         final Article article,
                                                         final HyperlinkOverlay overlay,
                                                         final IOverlayDataStore dataPersistence,
                                                         final Orientation orientation)
    {
        ButtonOverlayView result = null;
        Rect bounds;

        if (orientation == Orientation.PORTRAIT)
        {
            bounds = overlay.portraitBounds;
        }
        else
        {
            bounds = overlay.landscapeBounds;
        }

        if (bounds != null)
        {
            // The temporary button exists only to drive ButtonOverlayView. It is built anew on
            // every call and is not stored in the folio model.
            ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
            buttonOverlay.portraitBounds = overlay.portraitBounds;
            buttonOverlay.landscapeBounds = overlay.landscapeBounds;
            buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

            OnEventOverlayBinding buttonOverlayActionBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            buttonOverlayActionBinding.action = new OpenLinkAction(overlay.uri,
                                                                   overlay.requestNavigationConfirmation,
                                                                   overlay.openInApplication);
            buttonOverlay.bindings.add(buttonOverlayActionBinding);

            // The up-state and down-state images are each sized to the bounds of the current
            // orientation but assigned to both orientations. For example, portrait bounds of
            // 200x100 give Dimension(200, 100), and that size is used for the landscape asset as
            // well.
            if (overlay.upStateAssetUri != null)
            {
                RasterAsset normalAsset = new RasterAsset(overlay.upStateAssetUri,
                                                          new Dimension(bounds.width(),
                                                                        bounds.height()));

                buttonOverlay.portraitNormalAsset = normalAsset;
                buttonOverlay.landscapeNormalAsset = normalAsset;
            }

            if (overlay.downStateAssetUri != null)
            {
                RasterAsset downAsset = new RasterAsset(overlay.downStateAssetUri,
                                                        new Dimension(bounds.width(),
                                                                      bounds.height()));
                buttonOverlay.portraitDownAsset = downAsset;
                buttonOverlay.landscapeDownAsset = downAsset;
            }

            result = contentForButtonOverlay(context,
                                             article,
                                             buttonOverlay,
                                             dataPersistence,
                                             orientation);
            // The button view's tracker has its own tracking switched off here.
            // contentForButtonOverlay never returns null, so this call is always made on a
            // constructed view.
            result.getTracker().setOwnTrackingEnabled(false);
        }

        return result;
    }

    /**
     * This is the single construction point for button views and is shared by button overlays and
     * by hyperlinks converted into buttons. It always returns a new view.
     */
    private ButtonOverlayView contentForButtonOverlay(final Context context,
                                                      final Article article,
                                                      final ButtonOverlay overlay,
                                                      final IOverlayDataStore dataPersistence,
                                                      final Orientation orientation)
    {

        return new ButtonOverlayView(article,
                                     overlay,
                                     dataPersistence,
                                     context,
                                     orientation,
                                     _bindingService,
                                     _rendererFactory,
                                     _signalFactory,
                                     _threadUtils,
                                     _bitmapUtils);
    }

    /**
     * The factory passes itself in so that the multi-state view can build each state through
     * createStateView. Each multi-state view also gets its own new PlaySlideshowTaskFactory.
     */
    private MultiStateOverlayView contentForContainerOverlay(final Context context,
                                                             final Article article,
                                                             final MultiStateOverlay overlay,
                                                             final IOverlayDataStore dataPersistence,
                                                             final Orientation orientation)
    {
        return new MultiStateOverlayView(article,
                                         overlay,
                                         dataPersistence,
                                         context,
                                         orientation,
                                         this,
                                         _activityLifecycleService,
                                         new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                                         _signalFactory,
                                         _threadUtils,
                                         _bindingService);
    }

    /**
     * This method is package-private and is called back from multi-state views. It hands the
     * factory on again, so a state view can itself build further overlay content with the same
     * injected services. The overlayTracker comes from the caller and is passed through unchanged.
     */
    StateView createStateView(final Context context,
                              final Article article,
                              final MultiStateOverlay.State state,
                              final IOverlayDataStore dataPersistence,
                              final Orientation orientation,
                              final OverlayTracker overlayTracker)
    {
        return new StateView(context,
                             article,
                             state,
                             dataPersistence,
                             orientation,
                             this,
                             _folioViewUtils,
                             _threadUtils,
                             overlayTracker,
                             _signalFactory);
    }

    /**
     * This builds the notification layout from the application context's package name instead of
     * from a context passed in, so it works without an Activity.
     */
    RemoteViews getViewForAudioNotification()
    {
        return new RemoteViews(MainApplication.getAppContext().getPackageName(),
                               R.layout.notification_background_audio);
    }

    /**
     * A new builder is made on each call and is tied to the context that the caller supplies.
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context)
    {
        return new NotificationCompat.Builder(context);
    }

}
