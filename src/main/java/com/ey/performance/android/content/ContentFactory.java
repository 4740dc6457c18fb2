/*
 * Turns a tile's content asset into a displayable IContent view, choosing the builder by the
 * asset's runtime type. Raster and PDF assets become a CrossfadeView that layers an optional
 * thumbnail background over a foreground AssetView. A PDF also gets a third viewport layer. HTML
 * assets become an HtmlAssetView. All builders read the injected collaborators, which
 * ContentFactory$$InjectAdapter sets after construction.
 */
package com.ey.performance.android.content;

import android.content.Context;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.HtmlAsset;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.folioview.controller.FolioViewUtils;
import com.ey.performance.android.folioview.model.FolioViewModel;
import com.ey.performance.android.image.BitmapFactory;
import com.ey.performance.android.model.Article;
import com.ey.performance.android.pdf.PdfManager;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    /**
     * These fields are filled by the inject adapter after the constructor returns, never inside
     * it.
     */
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
    SignalFactory _signalFactory;

    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    public ContentFactory() {}


    /**
     * Returns null when the tile is null or its content is none of the three handled asset types,
     * so callers must handle a null view. A browse thumbnail that is not a RasterAsset is treated
     * as no thumbnail at all.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        IContent view = null;
        if (tile != null) {
            RasterAsset thumbnail = null;
            if (tile.browseThumbnail instanceof RasterAsset) {
                thumbnail = (RasterAsset) tile.browseThumbnail;
            }
            // The instanceof order decides the branch. A tile whose content is a RasterAsset takes
            // the first branch even if it also matches a later type.
            if (tile.content instanceof RasterAsset) {
                view = contentForRasterAsset(article, (RasterAsset) tile.content, thumbnail, context);
            } else if (tile.content instanceof PdfAsset) {
                view = contentForPdfAsset(article, (PdfAsset) tile.content, thumbnail, context);
            } else if (tile.content instanceof HtmlAsset) {
                view = contentForHtmlAsset(article, (HtmlAsset) tile.content, thumbnail, context);
            }

        }
        return view;
    }


    /**
     * Both layers share the context and signal factory and differ only in the asset rendered and
     * their LoadPriority content type.
     */
    private CrossfadeView contentForRasterAsset(final Article article, final RasterAsset asset, final RasterAsset thumbnail, final Context context) {

        final AssetView background;
        if (thumbnail == null) {
            background = null;
        } else {
            background = new AssetView(context, thumbnail, _rendererFactory.rendererForAsset(article, thumbnail),
                                    LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }

        final AssetView foreground = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset),
                                                    LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        // No viewport is passed here (null), unlike the PDF path, so a raster tile shows at most
        // two layers.
        final CrossfadeView crossfadeView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, 
                                                            background, foreground, null, _signalFactory, -1);
        return crossfadeView;
    }


    /**
     * Like the raster path, allows a missing thumbnail: the crossfade then has no background layer.
     */
    private CrossfadeView contentForPdfAsset(final Article article, final PdfAsset asset, final RasterAsset thumbnail, final Context context) {
        // The ternary keeps the log call from dereferencing a missing thumbnail.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", asset.uri.toString(), thumbnail == null ? null : thumbnail.uri.toString());

        final AssetView background;
        if (thumbnail == null) {
            background = null;
        } else {
            background = new AssetView(context, thumbnail, _rendererFactory.rendererForAsset(article, thumbnail),
                                        LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }

        // The foreground and viewport layers render the same PDF asset through two renderers that
        // differ only in the fourth rendererForPdfAsset argument, false here and true for the
        // viewport.
        final AssetView foreground = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article,
                                    asset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        final AssetView viewport = new AssetView(context, asset, _rendererFactory.rendererForPdfAsset(article,
                                    asset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

        final CrossfadeView crossfadeView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, 
                                                            background, foreground, viewport, _signalFactory, -1);
        return crossfadeView;
    }


    /**
     * HTML content never uses the crossfade layers. It passes the article's named anchor and
     * trusted-content flag, plus the lifecycle service, straight to HtmlAssetView.
     */
    private IContent contentForHtmlAsset(final Article article, final HtmlAsset asset, final RasterAsset thumbnail, final Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        return new HtmlAssetView(context, 
                                asset, 
                                LoadPriority.ContentType.TILE_FOREGROUND, 
                                article.getAndResetNamedAnchor(), 
                                article.isTrustedContent(),
                                _signalFactory,
                                _activityLifecycleService);
    }
    
}
