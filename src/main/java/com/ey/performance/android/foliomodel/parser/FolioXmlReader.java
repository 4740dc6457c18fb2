/*
 * Builds folio and article descriptors from Folio.xml streams. parse first turns the stream into a
 * small tree of El elements, and the two public readers then walk that tree. readTopLevelFolioXml
 * reads the folio attributes and one ArticleDescriptor per stack, then passes the FolioDescriptor
 * to the injected factory. readArticleFolioXml reads one stack's page assets and overlays and lays
 * them out as tiles. Overlays are parsed by type, and containers and slideshows become scrollable
 * frames or multi-state overlays whose states, buttons and bindings are built here. A missing
 * required attribute, a bad number, an unknown orientation or action, or a ParseException is
 * rethrown as FolioReaderException.
 */
package com.ey.performance.android.foliomodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.AdOverlay;
import com.ey.performance.android.foliomodel.Asset;
import com.ey.performance.android.foliomodel.AudioOverlay;
import com.ey.performance.android.foliomodel.BaseOverlayAction;
import com.ey.performance.android.foliomodel.ButtonOverlay;
import com.ey.performance.android.foliomodel.ChangeStateOverlayAction;
import com.ey.performance.android.foliomodel.Dimension;
import com.ey.performance.android.foliomodel.HorizontalJustification;
import com.ey.performance.android.foliomodel.HtmlAsset;
import com.ey.performance.android.foliomodel.HyperlinkOverlay;
import com.ey.performance.android.foliomodel.IOverlayBinding;
import com.ey.performance.android.foliomodel.ImageOverlay;
import com.ey.performance.android.foliomodel.ImagePanOverlay;
import com.ey.performance.android.foliomodel.ImageSequenceOverlay;
import com.ey.performance.android.foliomodel.LayoutType;
import com.ey.performance.android.foliomodel.MatchOverlayBinding;
import com.ey.performance.android.foliomodel.MultiStateOverlay;
import com.ey.performance.android.foliomodel.NextStateOverlayAction;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OpenLinkAction;
import com.ey.performance.android.foliomodel.Overlay;
import com.ey.performance.android.foliomodel.OverlayAction;
import com.ey.performance.android.foliomodel.OverlayActionGroup;
import com.ey.performance.android.foliomodel.OverlayEvent;
import com.ey.performance.android.foliomodel.PanoramaOverlay;
import com.ey.performance.android.foliomodel.PauseOverlayAction;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.PlaySlideshowOverlayAction;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.foliomodel.ResetOverlayAction;
import com.ey.performance.android.foliomodel.ScalingBehavior;
import com.ey.performance.android.foliomodel.ScrollableFrameOverlay;
import com.ey.performance.android.foliomodel.SetPropertyOverlayAction;
import com.ey.performance.android.foliomodel.SleepOverlayAction;
import com.ey.performance.android.foliomodel.StartOverlayAction;
import com.ey.performance.android.foliomodel.StopOverlayAction;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.TargetDimension;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.foliomodel.VerticalJustification;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.foliomodel.WebviewOverlay;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.vo.ArticleDescriptor;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.utils.BaseXmlParser;
import com.ey.performance.android.utils.Version;
import com.google.common.base.Strings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Reads the Folio.xml of a folio (its list of stacks) and of each article (pages and overlays).
 * The format is described in the README's "Folio.xml format".
 */
public class FolioXmlReader extends BaseXmlParser {

    /**
     * Set by injection and used only by readTopLevelFolioXml to turn the finished FolioDescriptor
     * into a Folio; the article reader does not need it.
     */
    @Inject
    FolioFactory _folioFactory;

    /**
     * Empty injectable constructor, so instances come from the injector with _folioFactory already
     * filled in.
     */
    @Inject
    public FolioXmlReader() {
    }

    /**
     * Reads one article's Folio.xml into an ArticleDescriptor in a fixed order: root attributes,
     * then the first stack's attributes, then its page assets, then its overlays, and finally the
     * layout into tiles in describe. ContentStack is passed to folioAttributes, so it is a
     * FolioDescriptor, and the root attributes (target dimensions, versions, orientation) land on
     * it directly.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream in, File articleRoot, boolean isRightBinding) throws FolioReaderException {
        // Parsing happens outside the try because parse already throws FolioReaderException and
        // always closes the stream, even when it fails.
        El root = parse(in);
        try {
            ContentStack cs = new ContentStack();
            folioAttributes(root, cs);
            // Only the first stack child is read, and any further stack elements are ignored; an
            // article file without one is rejected.
            El stack = root.one("stack");
            if (stack == null) {
                throw new IllegalArgumentException("No stack in article Folio.xml");
            }
            // Relative toc paths are resolved against articleRoot here, so the article folder must
            // be the root every relative source in this file is meant for.
            stackAttributes(stack, cs, articleRoot);
            // Both lists are created empty before the loop, so describe can tell an orientation
            // with no assets (empty list) apart and leave its tiles unset.
            cs.portraitAssets = new ArrayList<>();
            cs.landscapeAssets = new ArrayList<>();
            for (El a : stack.all("asset")) {
                // Each asset must name its orientation; orientation throws for anything other than
                // portrait or landscape.
                boolean landscape = orientation(a.req("orientation"));
                // The folio page size in this asset's orientation is the default size for any
                // rendition that gives no width.
                Dimension page = page(cs.targetDimensions, landscape);
                ContentStackAsset csa = new ContentStackAsset();
                // Content is required because tiles reads its type, size and pagination; thumbnail
                // and scrubber stay optional and may be null.
                csa.content = rendition(a.one("content"), page, articleRoot);
                if (csa.content == null) {
                    throw new IllegalArgumentException("Stack asset without content");
                }
                csa.thumbnail = rendition(a.one("thumbnail"), page, articleRoot);
                csa.scrubber = rendition(a.one("scrubber"), page, articleRoot);
                (landscape ? cs.landscapeAssets : cs.portraitAssets).add(csa);
            }
            cs.portraitOverlays = new ArrayList<>();
            cs.landscapeOverlays = new ArrayList<>();
            // Overlays are read after the assets, but both lists must exist before tiles runs,
            // since every tile is matched against them by bounds.
            overlays(stack, articleRoot, cs.portraitOverlays, cs.landscapeOverlays);
            // describe lays out tiles from the asset lists filled above; it reverses page order
            // for right-bound horizontal stacks.
            return describe(cs, articleRoot, isRightBinding);
        } catch (IllegalArgumentException | ParseException e) {
            throw new FolioReaderException(e);
        }
    }

    /**
     * Reads the top-level Folio.xml: folio-wide metadata plus a summary ArticleDescriptor per
     * stack. Stacks here carry only attributes, so their asset lists stay null and describe builds
     * no tiles for them; those come from readArticleFolioXml on each article's own file.
     */
    public Folio readTopLevelFolioXml(InputStream in, Uri folioRoot) throws FolioReaderException {
        El root = parse(in);
        try {
            FolioDescriptor fd = new FolioDescriptor();
            folioAttributes(root, fd);
            // The folio root is taken from the Uri's path and used as a local folder, both as the
            // default id and as the parent of every article folder.
            File dir = new File(folioRoot.getPath());
            fd.root = dir;
            // When the root has no id attribute, the folder name becomes the folio id.
            fd.id = root.s("id", dir.getName());
            fd.productId = root.s("productId");
            fd.magazineTitle = root.s("magazineTitle");
            fd.folioNumber = root.s("folioNumber");
            fd.description = root.s("description");
            // The three dates go through parseDateString, which may throw ParseException; that is
            // wrapped below like the other format errors.
            fd.date = parseDateString(root.s("date"));
            fd.coverDate = parseDateString(root.s("coverDate"));
            fd.lastUpdated = parseDateString(root.s("lastUpdated"));
            fd.isRightBinding = root.b("isRightBinding", false);
            // folioAttributes leaves orientation null when the attribute is absent; the top-level
            // folio then defaults to both orientations.
            if (fd.orientation == null) {
                fd.orientation = SupportedOrientations.BOTH;
            }
            for (El s : root.all("stack")) {
                ContentStack cs = new ContentStack();
                // Each article lives in a child folder named by subFolio, or by the stack id when
                // subFolio is absent; id is required either way, since req runs before the
                // fallback is chosen.
                File articleRoot = new File(dir, s.s("subFolio", s.req("id")));
                stackAttributes(s, cs, articleRoot);
                ArticleDescriptor ad = describe(cs, articleRoot, fd.isRightBinding);
                ad.id = cs.contentId;
                // The index is the list size before adding, so articles are numbered 0, 1, 2 in
                // document order.
                ad.index = fd.articleDescriptors.size();
                fd.articleDescriptors.add(ad);
            }
            return _folioFactory.createFolio(fd);
        } catch (IllegalArgumentException | ParseException e) {
            throw new FolioReaderException(e);
        }
    }

    /**
     * Fills the folio-wide fields from the root element, which must be named folio;
     * targetDimensions is required, while the three optional attributes become null (or the
     * default viewer version) when absent.
     */
    private static void folioAttributes(El e, FolioDescriptor fd) {
        if (!e.name.equals("folio")) {
            throw new IllegalArgumentException("Root element is not folio: " + e.name);
        }
        // Required because page sizes for assets, tiles and PDF pagination all derive from these
        // dimensions.
        fd.targetDimensions = TargetDimension.fromString(e.req("targetDimensions"));
        fd.formatVersion = e.s("formatVersion") == null ? null : Version.fromString(e.s("formatVersion"));
        // A missing target viewer version falls back to the shared default constant instead of
        // null, unlike formatVersion.
        fd.targetViewerVersion = e.s("targetViewerVersion") == null ? FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION
                : Version.fromString(e.s("targetViewerVersion"));
        fd.orientation = e.s("orientation") == null ? null : SupportedOrientations.fromString(e.s("orientation"));
    }

    /**
     * Copies one stack element's attributes onto cs; text attributes passed with cs's own value as
     * fallback keep that value when the attribute is absent. Relative toc paths resolve against
     * root.
     */
    private static void stackAttributes(El e, ContentStack cs, File root) throws ParseException {
        cs.contentId = e.req("id");
        cs.title = e.s("title", cs.title);
        cs.description = e.s("description", cs.description);
        cs.author = e.s("author", cs.author);
        cs.kicker = e.s("kicker", cs.kicker);
        cs.section = e.s("section", cs.section);
        // No fallback here: a stack without subFolio gets a null subFolio.
        cs.subFolio = e.s("subFolio");
        cs.toc = e.s("toc") == null ? null : resolve(e.s("toc"), root);
        // The current layout round-trips through toString and fromString, so an absent attribute
        // keeps the ContentStack's existing layout.
        cs.layout = LayoutType.fromString(e.s("layout", cs.layout.toString()));
        cs.smoothScrolling = SupportedOrientations.fromString(e.s("smoothScrolling", cs.smoothScrolling.toString()));
        cs.hasPhoto = e.b("hasPhoto", false);
        cs.hasVideo = e.b("hasVideo", false);
        cs.hasAudio = e.b("hasAudio", false);
        cs.hasSlideshow = e.b("hasSlideshow", false);
        cs.isAdvertisement = e.b("isAdvertisement", false);
        cs.hideFromToc = e.b("hideFromToc", false);
        // Overlays are always displayed unless the stack says otherwise; the other flags default
        // to false.
        cs.alwaysDisplayOverlays = e.b("alwaysDisplayOverlays", true);
        cs.enableZooming = e.b("enableZooming", false);
        cs.isTrustedContent = e.b("isTrustedContent", false);
        // parseDateString receives null when the attribute is absent; a malformed date throws
        // ParseException out of this method.
        cs.lastUpdated = parseDateString(e.s("lastUpdated"));
        for (El t : e.all("tag")) {
            // Tag and intent text is trimmed because parse appends the raw text, including the
            // whitespace and newlines around it.
            cs.tags.add(t.text.toString().trim());
        }
        for (El t : e.all("intent")) {
            cs.intents.add(t.text.toString().trim());
        }
        for (El t : e.all("metadata")) {
            // Metadata name is required; a missing value is stored as an empty string, and a
            // repeated name keeps the last value.
            cs.otherMetadata.put(t.req("name"), t.s("value", ""));
        }
    }

    /**
     * Copies a ContentStack into an ArticleDescriptor, building tiles only for orientations that
     * have at least one asset. Both readers use it; for top-level stacks the asset lists are null,
     * so only the metadata is copied.
     */
    private static ArticleDescriptor describe(ContentStack cs, File root, boolean isRightBinding) {
        ArticleDescriptor ad = new ArticleDescriptor();
        boolean portrait = cs.portraitAssets != null && !cs.portraitAssets.isEmpty();
        boolean landscape = cs.landscapeAssets != null && !cs.landscapeAssets.isEmpty();
        // An explicit orientation wins; otherwise assets decide: portrait and landscape assets
        // give BOTH, only portrait gives PORTRAIT_ONLY, only landscape gives LANDSCAPE_ONLY, and
        // none leaves it null.
        ad.orientations = cs.orientation != null ? cs.orientation : portrait ? (landscape ? SupportedOrientations.BOTH
                : SupportedOrientations.PORTRAIT_ONLY) : landscape ? SupportedOrientations.LANDSCAPE_ONLY : null;
        // Pages run right to left only for right-bound folios with horizontal layout; vertical
        // stacks keep file order.
        boolean reverse = isRightBinding && cs.layout == LayoutType.HORIZONTAL;
        if (portrait) {
            ad.portraitTiles = tiles(cs.portraitAssets, cs.portraitOverlays, cs, reverse, false);
            // The page count is the tile count, which exceeds the asset count when paginated PDFs
            // are split into several pages.
            ad.portraitPages = ad.portraitTiles.size();
            // The thumbnail comes from the first asset in file order, even when the tiles are
            // reversed.
            ad.portraitThumbnail = path(cs.portraitAssets.get(0).thumbnail);
        }
        if (landscape) {
            ad.landscapeTiles = tiles(cs.landscapeAssets, cs.landscapeOverlays, cs, reverse, true);
            ad.landscapePages = ad.landscapeTiles.size();
            ad.landscapeThumbnail = path(cs.landscapeAssets.get(0).thumbnail);
        }
        ad.portraitLayoutPolicy = cs.layout;
        ad.landscapeLayoutPolicy = cs.layout;
        // smoothScrolling names the orientations that scroll smoothly, so BOTH switches on both
        // flags and each single orientation switches on one.
        ad.isPortraitSmoothscrolling = cs.smoothScrolling == SupportedOrientations.BOTH || cs.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        ad.isLandscapeSmoothscrolling = cs.smoothScrolling == SupportedOrientations.BOTH || cs.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        // Empty strings become null so that consumers can treat blank and absent text the same
        // way.
        ad.title = Strings.emptyToNull(cs.title);
        ad.description = Strings.emptyToNull(cs.description);
        ad.author = Strings.emptyToNull(cs.author);
        ad.kicker = Strings.emptyToNull(cs.kicker);
        ad.section = Strings.emptyToNull(cs.section);
        ad.hasPhoto = cs.hasPhoto;
        ad.hasVideo = cs.hasVideo;
        ad.hasAudio = cs.hasAudio;
        ad.hasSlideshow = cs.hasSlideshow;
        ad.isAdvertisement = cs.isAdvertisement;
        ad.hideFromToc = cs.hideFromToc;
        ad.targetDimensions = cs.targetDimensions;
        ad.formatVersion = cs.formatVersion;
        ad.targetViewerVersion = cs.targetViewerVersion;
        ad.tocThumbnail = cs.toc == null ? null : cs.toc.getPath();
        ad.lastUpdated = cs.lastUpdated;
        ad.alwaysDisplayOverlays = cs.alwaysDisplayOverlays;
        ad.enableZooming = cs.enableZooming;
        // The tag, intent and metadata collections are handed over as the same objects, not
        // copies, so later changes to one are seen by the other.
        ad.tags = cs.tags;
        ad.intents = cs.intents;
        ad.otherMetadata = cs.otherMetadata;
        ad.isTrustedContent = cs.isTrustedContent;
        ad.root = root;
        return ad;
    }

    /** One tile per asset (one per page of a paginated PDF), laid out along the stack; right to left when reversed. */
    private static List<Tile> tiles(List<ContentStackAsset> assets, List<Overlay> overlays, ContentStack cs, boolean reverse, boolean landscape) {
        // Tiles are laid end to end along x for horizontal layout and along y otherwise, using
        // each page's own content size.
        boolean horizontal = cs.layout == LayoutType.HORIZONTAL;
        Dimension page = page(cs.targetDimensions, landscape);
        List<Asset[]> pages = new ArrayList<>();
        for (ContentStackAsset a : assets) {
            AssetRendition c = a.content;
            // Every asset is one page unless its content is a paginated PDF, which is cut into
            // pages the size of the folio page.
            int n = 1;
            if (c.paginated && c.type == AssetType.PDF) {
                // The page count is the content length divided by the page length along the layout
                // axis, rounded up: a horizontal 3072-wide PDF on 1024-wide pages gives 3 pages,
                // and a vertical 2500-tall one on 1024-tall pages gives ceil(2.44) = 3.
                n = (int) Math.ceil(horizontal ? (double) c.size.width / page.width : (double) c.size.height / page.height);
            }
            // Math.max keeps at least one page when the division gives 0, such as a zero width;
            // then n > 1 is false and the content keeps its own size.
            for (int p = 0; p < Math.max(n, 1); p++) {
                // Each entry holds content, thumbnail and scrubber in that order; a split PDF page
                // gets the page size and its page index, while thumbnail and scrubber always use
                // page 0 and their own size.
                pages.add(new Asset[] { asset(c, p, n > 1 ? page : c.size), asset(a.thumbnail, 0, null), asset(a.scrubber, 0, null) });
            }
        }
        if (reverse) {
            // Reversal happens before positions are assigned, so the first tile in the list sits
            // at the origin and holds the last page of the file.
            Collections.reverse(pages);
        }
        List<Tile> tiles = new ArrayList<>();
        int x = 0, y = 0;
        for (Asset[] p : pages) {
            // The tile index is its position in the list, and its bounds start at the running
            // offset: three 1024-wide pages sit at x = 0, 1024 and 2048.
            Tile t = new Tile(tiles.size(), p[0], new Rect(x, y, x + p[0].size.width, y + p[0].size.height), p[1], p[2]);
            for (Overlay o : overlays) {
                // Overlay bounds are in stack coordinates, so an overlay crossing a page edge is
                // added to every tile it touches; overlays() only files overlays with bounds for
                // this orientation, so bounds() is never null here.
                if (Rect.intersects(t.bounds, bounds(o, landscape))) {
                    t.overlays.add(o);
                }
            }
            tiles.add(t);
            if (horizontal) {
                x += p[0].size.width;
            } else {
                y += p[0].size.height;
            }
        }
        return tiles;
    }

    /**
     * Reads one rendition element (content, thumbnail or scrubber); returns null when the element
     * is absent, so callers decide whether absence is allowed. source is required and resolved
     * against root.
     */
    private static AssetRendition rendition(El e, Dimension page, File root) {
        if (e == null) {
            return null;
        }
        AssetRendition r = new AssetRendition();
        r.source = resolve(e.req("source"), root);
        // The type defaults to raster when the attribute is absent.
        r.type = AssetType.fromString(e.s("type", AssetType.RASTER.toString()));
        // Only the presence of width decides: with width the size is explicit (height read with a
        // fallback of 0), without it the rendition takes the page size.
        r.size = e.s("width") == null ? page : new Dimension(e.i("width", 0), e.i("height", 0));
        r.includesOverlays = e.b("includesOverlays", false);
        // paginated only has an effect in tiles and only for PDF content.
        r.paginated = e.b("paginated", false);
        return r;
    }

    /**
     * Builds the model Asset for a rendition; size overrides the rendition's own size when given,
     * which tiles uses to give split PDF pages the page size.
     */
    private static Asset asset(AssetRendition r, int pageIndex, Dimension size) {
        if (r == null) {
            return null;
        }
        Dimension d = size != null ? size : r.size;
        // Any type other than PDF or HTML becomes a raster asset; only PDFs keep a page index.
        return r.type == AssetType.PDF ? new PdfAsset(r.source, pageIndex, d)
                : r.type == AssetType.HTML ? new HtmlAsset(r.source, d) : new RasterAsset(r.source, d);
    }

    /** Reads the overlay elements of e, filing each into the lists of the orientations it has bounds for. */
    private static void overlays(El e, File root, List<Overlay> portrait, List<Overlay> landscape) {
        // Each overlay child may land in one list, both, or neither, depending on which
        // orientation bounds common resolved for it.
        for (El o : e.all("overlay")) {
            Overlay overlay = overlay(o, root);
            // A null result (an overlay type not handled) or absent bounds for an orientation
            // simply leaves the overlay out of that list.
            if (overlay != null && overlay.portraitBounds != null) {
                portrait.add(overlay);
            }
            if (overlay != null && overlay.landscapeBounds != null) {
                landscape.add(overlay);
            }
        }
    }

    /**
     * Turns one overlay element into a model overlay by its type: common fills the shared bounds
     * and description, and each case then reads its own attributes, passing the model's current
     * field value as fallback so absent attributes keep the defaults. Types without a case are
     * logged and return null.
     */
    private static Overlay overlay(El e, File root) {
        String id = e.req("id");
        OverlayType type = OverlayType.fromString(e.req("type"));
        // Asset children are read once, with orientation-less assets doubled into both
        // orientations, and each case then picks from this list by tag, orientation or id.
        List<OverlayAsset> assets = overlayAssets(e);
        switch (type) {
            case BUTTON:
                ButtonOverlay b = common(e, new ButtonOverlay(id));
                // Button states are chosen by tag; first returns null when no asset of that tag
                // exists for the orientation.
                b.portraitNormalAsset = first(assets, "normal", false, root);
                b.landscapeNormalAsset = first(assets, "normal", true, root);
                b.portraitDownAsset = first(assets, "down", false, root);
                b.landscapeDownAsset = first(assets, "down", true, root);
                b.landscapeSelectedAsset = first(assets, "selected", true, root);
                b.portraitDisabledAsset = first(assets, "disabled", false, root);
                b.landscapeDisabledAsset = first(assets, "disabled", true, root);
                b.stateTransitionDuration = e.i("stateTransitionDuration", b.stateTransitionDuration);
                bindings(e, b.bindings);
                return b;
            case IMAGE:
                ImageOverlay i = common(e, new ImageOverlay(id));
                // A null tag matches only assets without a tag, so tagged thumbnails are not taken
                // as the main image.
                i.portraitAsset = first(assets, null, false, root);
                i.landscapeAsset = first(assets, null, true, root);
                i.portraitPdfThumbnail = first(assets, "pdfThumbnail", false, root);
                i.landscapePdfThumbnail = first(assets, "pdfThumbnail", true, root);
                // Color.parseColor throws IllegalArgumentException for an unknown color string,
                // which the readers wrap as a format error.
                i.backgroundColor = e.s("backgroundColor") == null ? i.backgroundColor : Color.parseColor(e.s("backgroundColor"));
                i.pdfBackgroundColor = e.s("pdfBackgroundColor") == null ? i.pdfBackgroundColor : Color.parseColor(e.s("pdfBackgroundColor"));
                i.verticalJustification = VerticalJustification.fromString(e.s("verticalJustification", i.verticalJustification.toString()));
                i.horizontalJustification = HorizontalJustification.fromString(e.s("horizontalJustification", i.horizontalJustification.toString()));
                i.scalingBehavior = ScalingBehavior.fromString(e.s("scalingBehavior", i.scalingBehavior.toString()));
                return i;
            case IMAGE_PAN:
                ImagePanOverlay p = common(e, new ImagePanOverlay(id));
                p.portraitAsset = first(assets, null, false, root);
                p.landscapeAsset = first(assets, null, true, root);
                p.portraitInitialViewport = e.r("portraitInitialViewport");
                p.landscapeInitialViewport = e.r("landscapeInitialViewport");
                // The anchor point is rebuilt from both coordinates, each falling back to the
                // current anchor value when absent.
                p.anchorPoint = new PointF(e.f("anchorX", p.anchorPoint.x), e.f("anchorY", p.anchorPoint.y));
                return p;
            case IMAGE_SEQUENCE:
                ImageSequenceOverlay q = common(e, new ImageSequenceOverlay(id));
                // An image sequence keeps all untagged assets of each orientation, in document
                // order, as its frames.
                q.portraitAssets = find(assets, null, false, root);
                q.landscapeAssets = find(assets, null, true, root);
                q.circularViewEnabled = e.b("circularViewEnabled", q.circularViewEnabled);
                q.swipeEnabled = e.b("swipeEnabled", q.swipeEnabled);
                q.tapEnabled = e.b("tapEnabled", q.tapEnabled);
                q.framesPerSecond = e.f("framesPerSecond", q.framesPerSecond);
                q.autoStart = e.b("autoStart", q.autoStart);
                q.autoStartDelay = e.i("autoStartDelay", q.autoStartDelay);
                q.loopCount = e.i("loopCount", q.loopCount);
                q.autoPlayStopAtLast = e.b("autoPlayStopAtLast", q.autoPlayStopAtLast);
                q.reverseImageOrder = e.b("reverseImageOrder", q.reverseImageOrder);
                return q;
            case AUDIO:
                AudioOverlay a = common(e, new AudioOverlay(id));
                // uri is required and, like other sources, resolved against the article root
                // unless it already carries a scheme.
                a.uri = resolve(e.req("uri"), root);
                a.portraitPlayAssets = find(assets, "play", false, root);
                a.landscapePlayAssets = find(assets, "play", true, root);
                a.portraitPauseAssets = find(assets, "pause", false, root);
                a.landscapePauseAssets = find(assets, "pause", true, root);
                a.autoStart = e.b("autoStart", a.autoStart);
                a.autoStartDelay = e.i("autoStartDelay", a.autoStartDelay);
                a.continuePlayingInBackground = e.b("continuePlayingInBackground", a.continuePlayingInBackground);
                return a;
            case VIDEO:
                VideoOverlay v = common(e, new VideoOverlay(id));
                v.uri = resolve(e.req("uri"), root);
                v.playInContext = e.b("playInContext", v.playInContext);
                v.showControlsByDefault = e.b("showControlsByDefault", v.showControlsByDefault);
                v.autoStart = e.b("autoStart", v.autoStart);
                v.autoStartDelay = e.i("autoStartDelay", v.autoStartDelay);
                v.hideWhenFinishedPlaying = e.b("hideWhenFinishedPlaying", v.hideWhenFinishedPlaying);
                v.allowPause = e.b("allowPause", v.allowPause);
                return v;
            case WEBVIEW:
                WebviewOverlay w = common(e, new WebviewOverlay(id));
                w.uri = resolve(e.req("uri"), root);
                w.hasSoftBottom = e.b("hasSoftBottom", w.hasSoftBottom);
                w.autoStart = e.b("autoStart", w.autoStart);
                w.autoStartDelay = e.i("autoStartDelay", w.autoStartDelay);
                w.useTransparentBackground = e.b("useTransparentBackground", w.useTransparentBackground);
                w.userInteractionEnabled = e.b("userInteractionEnabled", w.userInteractionEnabled);
                w.scaleContentToFit = e.b("scaleContentToFit", w.scaleContentToFit);
                w.isTrustedContent = e.b("isTrustedContent", w.isTrustedContent);
                return w;
            case HYPERLINK:
                HyperlinkOverlay h = common(e, new HyperlinkOverlay(id));
                // Unlike the media overlays, a hyperlink uri is parsed as written and is not
                // resolved against the article folder.
                h.uri = Uri.parse(e.req("uri"));
                // Up and down images are looked up in portrait assets only; an orientation-less
                // asset appears there too.
                Asset up = first(assets, "up", false, root), down = first(assets, "down", false, root);
                h.upStateAssetUri = up == null ? null : up.uri;
                h.downStateAssetUri = down == null ? null : down.uri;
                h.requestNavigationConfirmation = e.b("requestNavigationConfirmation", false);
                h.openInApplication = e.b("openInApplication", false);
                h.uriDescription = e.s("uriDescription");
                return h;
            case PANORAMA:
                PanoramaOverlay n = common(e, new PanoramaOverlay(id));
                List<Asset> faces = find(assets, null, false, root);
                // At most six untagged assets are copied as faces into the overlay's portrait
                // array; any beyond six are dropped, and fewer leave the remaining slots as they
                // were.
                System.arraycopy(faces.toArray(), 0, n.portraitAssets, 0, Math.min(6, faces.size()));
                faces = find(assets, null, true, root);
                System.arraycopy(faces.toArray(), 0, n.landscapeAssets, 0, Math.min(6, faces.size()));
                n.rotX = e.f("rotX", n.rotX);
                n.rotY = e.f("rotY", n.rotY);
                n.upLimit = e.f("upLimit", n.upLimit);
                n.downLimit = e.f("downLimit", n.downLimit);
                n.leftLimit = e.f("leftLimit", n.leftLimit);
                n.rightLimit = e.f("rightLimit", n.rightLimit);
                n.initialFieldOfView = e.f("initialFieldOfView", n.initialFieldOfView);
                n.minFieldOfView = e.f("minFieldOfView", n.minFieldOfView);
                n.maxFieldOfView = e.f("maxFieldOfView", n.maxFieldOfView);
                n.useRectilinearFieldOfView = e.b("useRectilinearFieldOfView", n.useRectilinearFieldOfView);
                return n;
            case AD:
                AdOverlay d = common(e, new AdOverlay(id));
                d.provider = e.s("provider", d.provider);
                d.slotName = e.s("slotName", d.slotName);
                // Keyword attributes are split on commas or whitespace by list and appended to the
                // overlay's existing collections.
                d.keywords.addAll(list(e.s("keywords")));
                d.blockingKeywords.addAll(list(e.s("blockingKeywords")));
                for (El k : e.all("keyValue")) {
                    // Each keyValue child needs a name; a missing value becomes an empty string,
                    // and a repeated name keeps the last one.
                    d.keyValues.put(k.req("name"), k.s("value", ""));
                }
                return d;
            case SLIDESHOW:
                // Slideshows are not kept as their own type: slideshow returns a MultiStateOverlay
                // built from them.
                return slideshow(e, assets, root);
            case CONTAINER:
            case SCROLLABLE_FRAME:
                // Both container types go through container, which decides between a scrollable
                // frame and a multi-state overlay.
                return container(e, type, root);
            default:
                // Unhandled types produce null, which overlays() skips, so one unknown overlay
                // does not fail the whole article.
                DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, "Skipping %s overlay %s", type, id);
                return null;
        }
    }

    /**
     * Fills fields shared by every overlay and returns the same object so that construction can be
     * chained. Per-orientation bounds win, and otherwise a single bounds attribute serves both
     * orientations; with neither, bounds stay null and the overlay is filed nowhere.
     */
    private static <T extends Overlay> T common(El e, T o) {
        o.portraitBounds = e.r(e.s("portraitBounds") != null ? "portraitBounds" : "bounds");
        o.landscapeBounds = e.r(e.s("landscapeBounds") != null ? "landscapeBounds" : "bounds");
        o.contentDescriptionForAutomation = e.s("description");
        return o;
    }

    /** A container becomes a scrollable frame when it is one or scrolls on a swipe, else a multi-state overlay. */
    private static Overlay container(El e, OverlayType type, File root) {
        // The ContainerOverlay only gathers the parsed settings, children, states and events; its
        // data is then copied into whichever overlay is returned.
        ContainerOverlay c = common(e, new ContainerOverlay(e.req("id")));
        c.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(e.s("layoutPolicy", c.layoutPolicy.toString()));
        c.showScrollIndicators = e.b("showScrollIndicators", c.showScrollIndicators);
        c.hiddenUntilTriggered = e.b("hiddenUntilTriggered", c.hiddenUntilTriggered);
        c.circularViewEnabled = e.b("circularViewEnabled", c.circularViewEnabled);
        c.stateTransitionDuration = e.i("stateTransitionDuration", c.stateTransitionDuration);
        c.defaultState = e.s("defaultState");
        bindings(e, c.bindings);
        // Child overlays are read recursively with the same root, so nested containers and
        // slideshows work at any depth.
        overlays(e, root, c.portraitChildren, c.landscapeChildren);
        for (El s : e.all("state")) {
            // Each state element lists the child ids it shows, split by list and stored as a set;
            // state id is required.
            c.overlayStates.put(s.req("id"), new HashSet<>(list(s.s("overlays"))));
        }
        boolean scroll = type == OverlayType.SCROLLABLE_FRAME;
        for (El v : e.all("event")) {
            OverlayEvent event = new OverlayEvent();
            event.type = OverlayEvent.Type.fromString(v.req("type"));
            event.handler = OverlayEvent.Handler.fromString(v.req("handler"));
            event.reverseDirection = v.b("reverseDirection", false);
            c.overlayEvents.add(event);
            // Scrolling is chosen when the type is already a scrollable frame or when any event is
            // handled by SCROLL.
            scroll |= event.handler == OverlayEvent.Handler.SCROLL;
        }
        if (scroll) {
            // A fresh ScrollableFrameOverlay is created and given the container's bounds again
            // through common, then the container's settings are copied onto it.
            ScrollableFrameOverlay f = common(e, new ScrollableFrameOverlay(c.id));
            f.bindings.addAll(c.bindings);
            f.showScrollIndicators = c.showScrollIndicators;
            for (OverlayEvent event : c.overlayEvents) {
                // Swipe events enable scrolling on their axis; flags only ever turn on, so one
                // vertical and one horizontal swipe enable both.
                f.allowVerticalScroll |= event.type == OverlayEvent.Type.VERTICAL_SWIPE;
                f.allowHorizontalScroll |= event.type == OverlayEvent.Type.HORIZONTAL_SWIPE;
            }
            if (c.overlayEvents.isEmpty()) {
                // A scrollable frame with no events at all scrolls in both directions.
                f.allowVerticalScroll = f.allowHorizontalScroll = true;
            }
            f.portraitChildren.addAll(c.portraitChildren);
            f.landscapeChildren.addAll(c.landscapeChildren);
            // Scrollable extent and chunk grid are computed only for orientations where the frame
            // has bounds.
            if (f.portraitBounds != null) {
                f.portraitScrollableBounds = extent(f.portraitBounds, f.portraitChildren, false);
                f.portraitOverlayChunkGrid = grid(f.portraitBounds, f.portraitScrollableBounds, f.portraitChildren, false);
            }
            if (f.landscapeBounds != null) {
                f.landscapeScrollableBounds = extent(f.landscapeBounds, f.landscapeChildren, true);
                f.landscapeOverlayChunkGrid = grid(f.landscapeBounds, f.landscapeScrollableBounds, f.landscapeChildren, true);
            }
            return f;
        }
        MultiStateOverlay m = common(e, new MultiStateOverlay(c.id));
        m.bindings.addAll(c.bindings);
        m.hiddenUntilTriggered = c.hiddenUntilTriggered;
        m.circularViewEnabled = c.circularViewEnabled;
        m.stateTransitionDuration = c.stateTransitionDuration;
        for (OverlayEvent event : c.overlayEvents) {
            // Every event overwrites swipeBehavior, so the last event decides; its type and
            // reverse flag map to a name such as VERTICAL_REVERSE or HORIZONTAL.
            m.swipeBehavior = MultiStateOverlay.SwipeBehavior.valueOf((event.type == OverlayEvent.Type.VERTICAL_SWIPE ? "VERTICAL" : "HORIZONTAL")
                    + (event.reverseDirection ? "_REVERSE" : ""));
        }
        // Without any state elements each child becomes its own state, keyed by its id and showing
        // only itself; a child present in both orientations maps once.
        if (c.overlayStates.isEmpty()) {
            for (Overlay o : c.portraitChildren) {
                c.overlayStates.put(o.id, Collections.singleton(o.id));
            }
            for (Overlay o : c.landscapeChildren) {
                c.overlayStates.put(o.id, Collections.singleton(o.id));
            }
        }
        // Each state collects, per orientation, the children whose ids it lists; listed ids with
        // no matching child are ignored.
        for (Map.Entry<String, Set<String>> s : c.overlayStates.entrySet()) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(s.getKey(), m);
            for (Overlay o : c.portraitChildren) {
                if (s.getValue().contains(o.id)) {
                    state.portraitChildren.add(o);
                }
            }
            for (Overlay o : c.landscapeChildren) {
                if (s.getValue().contains(o.id)) {
                    state.landscapeChildren.add(o);
                }
            }
            m.states.put(state.id, state);
        }
        // A named default state is looked up by id and gives null when no such state exists;
        // otherwise there is no default when the overlay is hidden until triggered or has no
        // states, else the first state the map yields.
        m.defaultState = c.defaultState != null ? m.states.get(c.defaultState)
                : m.hiddenUntilTriggered || m.states.isEmpty() ? null : m.states.values().iterator().next();
        return m;
    }

    /** The frame at its origin together with all children: the area the frame scrolls over. */
    private static Rect extent(Rect frame, List<Overlay> children, boolean landscape) {
        // The area starts as the frame's own size at 0,0 and grows to cover every child: a 400x300
        // frame with a child at 0,0,400,900 gives 0,0,400,900.
        Rect r = new Rect(0, 0, frame.width(), frame.height());
        for (Overlay o : children) {
            // Children come from the same orientation list, so their bounds for that orientation
            // are set; a child above or left of the frame makes left or top negative.
            r.union(bounds(o, landscape));
        }
        return r;
    }

    /** [column][row] cells of frame size over the scrollable area, each with the children it touches. */
    private static Overlay[][][] grid(Rect frame, Rect area, List<Overlay> children, boolean landscape) {
        // Cells have the frame's size, so each cell is one screenful of the scrollable area.
        int w = frame.width(), h = frame.height();
        // Counts round up so the last partial screen gets a cell: a 1000x300 area with a 400x300
        // frame gives ceil(2.5) = 3 columns and 1 row.
        int columns = (int) Math.ceil((double) area.width() / w), rows = (int) Math.ceil((double) area.height() / h);
        Overlay[][][] grid = new Overlay[columns][rows][];
        for (int c = 0; c < columns; c++) {
            for (int r = 0; r < rows; r++) {
                // Cells are offset from the area's top-left corner, which may be negative, rather
                // than from 0,0.
                Rect cell = new Rect(area.left + c * w, area.top + r * h, area.left + (c + 1) * w, area.top + (r + 1) * h);
                List<Overlay> in = new ArrayList<>();
                for (Overlay o : children) {
                    if (Rect.intersects(cell, bounds(o, landscape))) {
                        in.add(o);
                    }
                }
                // A cell touching no child gets an empty array, never null.
                grid[c][r] = in.toArray(new Overlay[in.size()]);
            }
        }
        return grid;
    }

    /** A slideshow becomes a multi-state overlay: a state per slide, holding the slide image and the buttons. */
    private static Overlay slideshow(El e, List<OverlayAsset> assets, File root) {
        // The SlideshowOverlay is never returned; it only holds the parsed settings used to build
        // the MultiStateOverlay below.
        SlideshowOverlay s = common(e, new SlideshowOverlay(e.req("id")));
        s.crossFadeImages = e.b("crossFadeImages", s.crossFadeImages);
        s.crossFadeImageDelay = e.f("crossFadeImageDelay", s.crossFadeImageDelay);
        s.defaultSelected = e.b("defaultSelected", s.defaultSelected);
        s.autoStart = e.b("autoStart", s.autoStart);
        s.autoStartDelay = e.f("autoStartDelay", s.autoStartDelay);
        s.loopCount = e.i("loopCount", s.loopCount);
        s.reverseImageOrder = e.b("reverseImageOrder", s.reverseImageOrder);
        s.tapEnabled = e.b("tapEnabled", s.tapEnabled);
        s.swipeEnabled = e.b("swipeEnabled", s.swipeEnabled);
        s.swipeStop = e.b("swipeStop", s.swipeStop);
        s.autoTransitionDuration = e.f("autoTransitionDuration", s.autoTransitionDuration);
        s.autoPlayStopAtLast = e.b("autoPlayStopAtLast", s.autoPlayStopAtLast);
        s.portraitAssets = new LinkedHashMap<>();
        s.landscapeAssets = new LinkedHashMap<>();
        for (OverlayAsset a : assets) {
            if (!"button".equals(a.tag)) {
                // Assets tagged button are left out of the slides; they are found by id later for
                // the button images.
                Map<String, Asset> slides = a.isLandscape ? s.landscapeAssets : s.portraitAssets;
                // Slides without an id are keyed by the count of slides already in that
                // orientation, so two unnamed portrait slides become 0 and 1; an orientation-less
                // asset gets a slide in both maps.
                slides.put(a.id != null ? a.id : String.valueOf(slides.size()), asset(a, root));
            }
        }
        for (El l : e.all("layout")) {
            SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
            layout.displayBounds = l.r("displayBounds");
            layout.buttons = new ArrayList<>();
            for (El b : l.all("button")) {
                SlideshowOverlay.Button button = new SlideshowOverlay.Button();
                button.bounds = b.r("bounds");
                button.stopEnabled = b.b("stopEnabled", false);
                button.defaultId = b.s("defaultId");
                button.selectedId = b.s("selectedId");
                button.targetId = b.req("targetId");
                layout.buttons.add(button);
            }
            // The layout's orientation is required; a later layout for the same orientation
            // replaces an earlier one.
            if (orientation(l.req("orientation"))) {
                s.landscapeLayout = layout;
            } else {
                s.portraitLayout = layout;
            }
        }
        MultiStateOverlay m = common(e, new MultiStateOverlay(s.id));
        // State ids are the portrait slide ids in order, followed by landscape-only ids, so each
        // slide id appears once.
        List<String> ids = new ArrayList<>(s.portraitAssets.keySet());
        for (String id : s.landscapeAssets.keySet()) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        // Reversing the ids here reverses both the state order and which state is first, and so
        // the default state.
        if (s.reverseImageOrder) {
            Collections.reverse(ids);
        }
        for (String id : ids) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(id, m);
            // Each state is filled for both orientations; an orientation with no layout gets no
            // children in that state.
            slide(s, state, s.portraitLayout, false, assets, root);
            slide(s, state, s.landscapeLayout, true, assets, root);
            m.states.put(id, state);
        }
        // Only a default-selected slideshow with at least one slide starts on a state; otherwise
        // it has none and stays hidden until triggered.
        m.defaultState = s.defaultSelected && !ids.isEmpty() ? m.states.get(ids.get(0)) : null;
        m.hiddenUntilTriggered = !s.defaultSelected;
        // A loop count of 0 means no wrapping, so tapping forward stops at the last slide.
        m.circularViewEnabled = s.loopCount != 0;
        // Cross-fade delay is in seconds and stored as milliseconds: 0.5 becomes 500, and no
        // cross-fade means 0.
        m.stateTransitionDuration = s.crossFadeImages ? Math.round(s.crossFadeImageDelay * 1000) : 0;
        m.swipeBehavior = s.swipeEnabled ? MultiStateOverlay.SwipeBehavior.HORIZONTAL : MultiStateOverlay.SwipeBehavior.NONE;
        if (s.tapEnabled) {
            // Tapping advances forward, and it stops at the end exactly when the states do not
            // wrap.
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.stopAtEnd = !m.circularViewEnabled;
            m.bindings.add(onEvent(OnEventOverlayBinding.Type.CLICK, next));
        }
        if (s.autoStart) {
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            // Slide duration is converted from seconds to milliseconds: 2.5 becomes 2500.
            play.delayInMs = Math.round(s.autoTransitionDuration * 1000);
            play.stopAtEnd = s.autoPlayStopAtLast;
            play.stateTransitionDurationInMs = m.stateTransitionDuration;
            play.loopCount = s.loopCount;
            SleepOverlayAction sleep = new SleepOverlayAction();
            sleep.timeInMs = Math.round(s.autoStartDelay * 1000);
            // A positive start delay puts a sleep before playing in a sequence; a delay rounding
            // to 0 binds the play action alone.
            m.bindings.add(onEvent(OnEventOverlayBinding.Type.ENTERVIEW, sleep.timeInMs > 0 ? group(OverlayActionGroup.Type.SEQUENCE, sleep, play) : play));
        }
        return m;
    }

    /** Fills a slideshow state for one orientation; the button leading to this state shows its selected image. */
    private static void slide(SlideshowOverlay s, MultiStateOverlay.State state, SlideshowOverlay.Layout layout, boolean landscape,
                              List<OverlayAsset> assets, File root) {
        // Without a layout for this orientation the state gets no children there.
        if (layout == null) {
            return;
        }
        List<Overlay> children = landscape ? state.landscapeChildren : state.portraitChildren;
        // The slide for this state may exist in only one orientation, in which case the other
        // orientation shows just the buttons.
        Asset slide = (landscape ? s.landscapeAssets : s.portraitAssets).get(state.id);
        if (slide != null) {
            // The slide image is named slideshow id, slash, state id, and has bounds only in this
            // orientation.
            ImageOverlay image = place(new ImageOverlay(s.id + "/" + state.id), layout.displayBounds, landscape);
            image.portraitAsset = image.landscapeAsset = slide;
            children.add(image);
        }
        for (SlideshowOverlay.Button b : layout.buttons) {
            // children.size() counts the image and earlier buttons, so each button id in one state
            // and orientation is distinct, for example s/1/p1 after the image.
            ButtonOverlay button = place(new ButtonOverlay(s.id + "/" + state.id + "/" + (landscape ? "l" : "p") + children.size()), b.bounds, landscape);
            Asset normal = byId(assets, b.defaultId, landscape, root), selected = byId(assets, b.selectedId, landscape, root);
            // A button that leads to the current state shows its selected image as its normal
            // image, when one exists; otherwise it shows the default image.
            button.portraitNormalAsset = button.landscapeNormalAsset = b.targetId.equals(state.id) && selected != null ? selected : normal;
            button.portraitDownAsset = button.landscapeDownAsset = selected;
            ChangeStateOverlayAction change = new ChangeStateOverlayAction();
            change.target = s.id;
            change.state = b.targetId;
            StopOverlayAction stop = new StopOverlayAction();
            stop.target = s.id;
            // With stopEnabled, a click stops autoplay and changes state in parallel; otherwise it
            // only changes state, both aimed at the slideshow's id.
            button.bindings.add(onEvent(OnEventOverlayBinding.Type.CLICK, b.stopEnabled ? group(OverlayActionGroup.Type.PARALLEL, stop, change) : change));
            children.add(button);
        }
    }

    /**
     * Sets bounds for one orientation only and leaves the other untouched (null on new overlays),
     * so the overlay shows only in that orientation.
     */
    private static <T extends Overlay> T place(T o, Rect bounds, boolean landscape) {
        if (landscape) {
            o.landscapeBounds = bounds;
        } else {
            o.portraitBounds = bounds;
        }
        return o;
    }

    /**
     * Scans all direct children and keeps only onEvent and match elements; states, assets and
     * child overlays are skipped.
     */
    private static void bindings(El e, List<IOverlayBinding> out) {
        for (El b : e.kids) {
            if (b.name.equals("onEvent")) {
                // An onEvent with exactly one child binds that action directly; any other count,
                // including none, binds a sequence group of all its children.
                OnEventOverlayBinding binding = onEvent(OnEventOverlayBinding.Type.fromString(b.req("event")),
                        b.kids.size() == 1 ? action(b.kids.get(0)) : group(OverlayActionGroup.Type.SEQUENCE, actions(b)));
                // Binding target is optional and stays null when absent.
                binding.target = b.s("target");
                out.add(binding);
            } else if (b.name.equals("match")) {
                MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = b.s("target");
                binding.attributeToMatch = b.req("attributeToMatch");
                binding.valueToMatch = b.req("valueToMatch");
                binding.attributeToSet = b.req("attributeToSet");
                binding.valueToSetIfMatch = b.s("valueToSetIfMatch");
                binding.valueToSetIfNoMatch = b.s("valueToSetIfNoMatch");
                out.add(binding);
            }
        }
    }

    private static OnEventOverlayBinding onEvent(OnEventOverlayBinding.Type type, BaseOverlayAction action) {
        OnEventOverlayBinding binding = new OnEventOverlayBinding(type);
        binding.action = action;
        return binding;
    }

    /**
     * The varargs are copied into a new ArrayList, so the group's action list can grow later
     * without touching the caller's array.
     */
    private static OverlayActionGroup group(OverlayActionGroup.Type type, BaseOverlayAction... actions) {
        OverlayActionGroup g = new OverlayActionGroup(type);
        g.actions = new ArrayList<>(Arrays.asList(actions));
        return g;
    }

    /**
     * Converts every child element in order; action throws on any child that is not a known
     * action.
     */
    private static BaseOverlayAction[] actions(El e) {
        BaseOverlayAction[] actions = new BaseOverlayAction[e.kids.size()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = action(e.kids.get(i));
        }
        return actions;
    }

    /**
     * Builds one action from an element name; unknown names throw. Options absent from the element
     * keep the action's own defaults, and loopCount is read for every action type.
     */
    private static BaseOverlayAction action(El e) {
        BaseOverlayAction action;
        switch (e.name) {
            case "group":
                // Nested groups recurse through actions, so groups can nest to any depth; the type
                // defaults to sequence.
                action = group(OverlayActionGroup.Type.fromString(e.s("type", "sequence")), actions(e));
                break;
            case "start":
                StartOverlayAction start = new StartOverlayAction();
                start.stopAtEnd = e.b("stopAtEnd", false);
                action = start;
                break;
            case "stop":
                action = new StopOverlayAction();
                break;
            case "pause":
                action = new PauseOverlayAction();
                break;
            case "reset":
                action = new ResetOverlayAction();
                break;
            case "sleep":
                SleepOverlayAction sleep = new SleepOverlayAction();
                // A sleep without timeInMs falls back to 0.
                sleep.timeInMs = e.i("timeInMs", 0);
                action = sleep;
                break;
            case "changeState":
                ChangeStateOverlayAction change = new ChangeStateOverlayAction();
                change.state = e.req("state");
                action = change;
                break;
            case "nextState":
                // Next-state actions move forward unless isForwardDirection is false.
                NextStateOverlayAction next = new NextStateOverlayAction(e.b("isForwardDirection", true));
                next.stopAtEnd = e.b("stopAtEnd", false);
                action = next;
                break;
            case "playSlideshow":
                PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
                play.reverseDirection = e.b("reverseDirection", play.reverseDirection);
                play.toggle = e.b("toggle", play.toggle);
                play.stopAtEnd = e.b("stopAtEnd", play.stopAtEnd);
                play.delayInMs = e.i("delayInMs", play.delayInMs);
                play.stateTransitionDurationInMs = e.i("stateTransitionDurationInMs", play.stateTransitionDurationInMs);
                action = play;
                break;
            case "setProperty":
                SetPropertyOverlayAction set = new SetPropertyOverlayAction();
                set.propertyName = e.req("propertyName");
                set.propertyValue = e.s("propertyValue");
                action = set;
                break;
            case "openLink":
                action = new OpenLinkAction(Uri.parse(e.req("uri")), e.b("requestConfirmation", false), e.b("openInApp", false));
                break;
            default:
                throw new IllegalArgumentException("Unknown action " + e.name);
        }
        // Only OverlayAction subtypes carry a target; other actions ignore the attribute.
        if (action instanceof OverlayAction) {
            ((OverlayAction) action).target = e.s("target");
        }
        action.loopCount = e.i("loopCount", action.loopCount);
        return action;
    }

    /** Overlay assets; one without an orientation serves both. */
    private static List<OverlayAsset> overlayAssets(El e) {
        // Reads the asset children of an overlay; each asset without an orientation is added
        // twice, once per orientation, and one with an orientation only for that one.
        List<OverlayAsset> assets = new ArrayList<>();
        for (El x : e.all("asset")) {
            for (boolean landscape : new boolean[] { false, true }) {
                // orientation throws for any value other than portrait or landscape, so an asset
                // with an unknown orientation fails the read.
                if (x.s("orientation") == null || orientation(x.s("orientation")) == landscape) {
                    OverlayAsset a = new OverlayAsset();
                    a.id = x.s("id");
                    a.tag = x.s("tag");
                    a.source = x.req("source");
                    // The type falls back to the OverlayAsset's own default when the attribute is
                    // absent.
                    a.type = AssetType.fromString(x.s("type", a.type.toString()));
                    // Width and height are read with 0 as the fallback for a missing attribute.
                    a.size = new Dimension(x.i("width", 0), x.i("height", 0));
                    a.isLandscape = landscape;
                    assets.add(a);
                }
            }
        }
        return assets;
    }

    private static List<Asset> find(List<OverlayAsset> assets, String tag, boolean landscape, File root) {
        List<Asset> found = new ArrayList<>();
        for (OverlayAsset a : assets) {
            // TextUtils.equals treats two nulls as equal, so a null tag selects exactly the assets
            // that have no tag.
            if (a.isLandscape == landscape && TextUtils.equals(tag, a.tag)) {
                found.add(asset(a, root));
            }
        }
        return found;
    }

    /**
     * First asset of the tag and orientation in document order, or null when there is none.
     */
    private static Asset first(List<OverlayAsset> assets, String tag, boolean landscape, File root) {
        List<Asset> found = find(assets, tag, landscape, root);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Looks up an asset by id in one orientation; a null id never matches and gives null.
     */
    private static Asset byId(List<OverlayAsset> assets, String id, boolean landscape, File root) {
        for (OverlayAsset a : assets) {
            if (a.isLandscape == landscape && id != null && id.equals(a.id)) {
                return asset(a, root);
            }
        }
        return null;
    }

    /**
     * Overlay assets always point at page 0 of a PDF; the source is resolved against root first.
     */
    private static Asset asset(OverlayAsset a, File root) {
        Uri uri = resolve(a.source, root);
        return a.type == AssetType.PDF ? new PdfAsset(uri, 0, a.size) : a.type == AssetType.HTML ? new HtmlAsset(uri, a.size) : new RasterAsset(uri, a.size);
    }

    private static Rect bounds(Overlay o, boolean landscape) {
        return landscape ? o.landscapeBounds : o.portraitBounds;
    }

    /** Page size of the folio in the orientation: the narrow side is the width in portrait. */
    private static Dimension page(TargetDimension d, boolean landscape) {
        // With 768 narrow and 1024 wide, portrait gives 768x1024 and landscape 1024x768.
        return landscape ? new Dimension(d.wideDimension, d.narrowDimension) : new Dimension(d.narrowDimension, d.wideDimension);
    }

    /**
     * Only the exact lowercase strings portrait and landscape are accepted; the result is true for
     * landscape.
     */
    private static boolean orientation(String value) {
        if (!value.equals("portrait") && !value.equals("landscape")) {
            throw new IllegalArgumentException("Unknown orientation " + value);
        }
        return value.equals("landscape");
    }

    /** A source with a scheme stays as it is; a relative one lies under the root. */
    private static Uri resolve(String source, File root) {
        Uri uri = Uri.parse(source);
        // A source with a scheme is kept unchanged; a relative source such as img/a.png becomes a
        // file Uri under root.
        return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, source));
    }

    private static String path(AssetRendition r) {
        return r == null ? null : r.source.getPath();
    }

    private static List<String> list(String value) {
        // Splits on commas with optional spaces around them, or on runs of whitespace, so "a, b c"
        // gives a, b and c; null or blank gives an empty, unmodifiable list.
        return value == null || value.trim().isEmpty() ? Collections.<String>emptyList() : Arrays.asList(value.trim().split("\\s*,\\s*|\\s+"));
    }

    /**
     * Builds the El tree with a stack of open elements: start tags are added to the innermost open
     * element and pushed, end tags pop, and text is appended to the innermost open element. The
     * stream is always closed, and errors while closing are ignored.
     */
    private static El parse(InputStream in) throws FolioReaderException {
        try {
            XmlPullParser parser = createParser(in);
            List<El> open = new ArrayList<>();
            El root = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    El e = new El(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        e.a.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    // The first start tag becomes the root; every later one is a child of the
                    // element on top of the stack.
                    if (open.isEmpty()) {
                        root = e;
                    } else {
                        open.get(open.size() - 1).kids.add(e);
                    }
                    open.add(e);
                } else if (event == XmlPullParser.END_TAG) {
                    open.remove(open.size() - 1);
                } else if (event == XmlPullParser.TEXT && !open.isEmpty()) {
                    // Text is appended raw, whitespace included, and text split around child
                    // elements is joined into one buffer.
                    open.get(open.size() - 1).text.append(parser.getText());
                }
            }
            // A document with no element or with elements still open at the end is rejected.
            if (root == null || !open.isEmpty()) {
                throw new FolioReaderException("Incomplete Folio.xml");
            }
            return root;
        } catch (XmlPullParserException | IOException e) {
            throw new FolioReaderException(e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** An element read from the file: attributes, child elements in order, and text. */
    private static final class El {
        /**
         * Tag name used by all() and one() to match children and by the switch in action.
         */
        final String name;
        /**
         * Attribute values by name; a repeated name would keep the last value.
         */
        final Map<String, String> a = new HashMap<>();
        /**
         * Child elements in document order, which sets the order of pages, overlays, states and
         * actions.
         */
        final List<El> kids = new ArrayList<>();
        final StringBuilder text = new StringBuilder();

        El(String name) {
            this.name = name;
        }

        String s(String key) {
            return a.get(key);
        }

        String s(String key, String fallback) {
            // Uses the fallback only when the attribute is absent; a present but empty attribute
            // returns the empty string.
            return a.containsKey(key) ? a.get(key) : fallback;
        }

        /**
         * Missing required attributes throw IllegalArgumentException naming the element and key,
         * which the readers wrap as FolioReaderException.
         */
        String req(String key) {
            if (!a.containsKey(key)) {
                throw new IllegalArgumentException(name + " lacks " + key);
            }
            return a.get(key);
        }

        boolean b(String key, boolean fallback) {
            // Passes the raw value, null when absent, to the base parser's conversion along with
            // the fallback.
            return convertToBoolean(a.get(key), fallback);
        }

        int i(String key, int fallback) {
            return convertToInt(a.get(key), fallback);
        }

        float f(String key, float fallback) {
            // Float.parseFloat throws NumberFormatException on bad input, an
            // IllegalArgumentException the readers wrap.
            return a.containsKey(key) ? Float.parseFloat(a.get(key)) : fallback;
        }

        /** "x,y,width,height" */
        Rect r(String key) {
            if (!a.containsKey(key)) {
                return null;
            }
            // Four comma-separated numbers are x, y, width and height: "10, 20, 300, 400" becomes
            // Rect(10, 20, 310, 420).
            String[] v = a.get(key).split("\\s*,\\s*");
            if (v.length != 4) {
                throw new IllegalArgumentException(key + " needs x,y,width,height");
            }
            int x = Integer.parseInt(v[0].trim()), y = Integer.parseInt(v[1].trim());
            return new Rect(x, y, x + Integer.parseInt(v[2].trim()), y + Integer.parseInt(v[3].trim()));
        }

        /**
         * First direct child with that name, or null; deeper descendants are not searched.
         */
        El one(String childName) {
            List<El> all = all(childName);
            return all.isEmpty() ? null : all.get(0);
        }

        /**
         * Only direct children are matched, in document order; no match gives an empty list, never
         * null.
         */
        List<El> all(String childName) {
            List<El> all = new ArrayList<>();
            for (El k : kids) {
                if (k.name.equals(childName)) {
                    all.add(k);
                }
            }
            return all;
        }
    }
}
