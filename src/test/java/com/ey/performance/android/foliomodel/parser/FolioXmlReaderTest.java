/*
 * Tests FolioXmlReader on small hand-written folio XML. The article test checks how portrait
 * assets become stacked tiles, how overlays are placed on tiles by their bounds, and how button,
 * video and container overlays are built. The folio test checks that stacks become articles in
 * document order, with their roots resolved under the folio's URI.
 */
package com.ey.performance.android.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.foliomodel.ButtonOverlay;
import com.ey.performance.android.foliomodel.MultiStateOverlay;
import com.ey.performance.android.foliomodel.OnEventOverlayBinding;
import com.ey.performance.android.foliomodel.OpenLinkAction;
import com.ey.performance.android.foliomodel.PdfAsset;
import com.ey.performance.android.foliomodel.RasterAsset;
import com.ey.performance.android.foliomodel.SupportedOrientations;
import com.ey.performance.android.foliomodel.Tile;
import com.ey.performance.android.foliomodel.VideoOverlay;
import com.ey.performance.android.model.Folio;
import com.ey.performance.android.model.FolioFactory;
import com.ey.performance.android.model.vo.ArticleDescriptor;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {

    /**
     * Single quotes become double quotes, so attribute values can be written inside Java strings
     * without escaping.
     */
    private static InputStream xml(String s) {
        return new ByteArrayInputStream(s.replace('\'', '"').getBytes());
    }

    @Test
    public void readsTilesAndOverlaysOfAnArticle() throws Exception {
        // With target dimensions 1024x768, each portrait asset is a 768x1024 tile. The container's
        // bounds (y 900, height 300) cover y 900 to 1200 and cross the tile edge at 1024. The
        // assertions below expect it on both tiles: after the video on tile 0 and after the button
        // on tile 1.
        ArticleDescriptor d = new FolioXmlReader().readArticleFolioXml(xml("<folio targetDimensions='1024x768'><stack id='a1' title='Intro'>"
                + "<asset orientation='portrait'><content source='p1.jpg'/></asset>"
                + "<asset orientation='portrait'><content source='p2.pdf' type='pdf'/><thumbnail source='t2.jpg'/></asset>"
                + "<overlay id='v' type='video' bounds='0,0,768,400' uri='movie.mp4' autoStart='true'/>"
                + "<overlay id='b' type='button' bounds='10,1100,100,50'><asset tag='normal' source='up.png' width='100' height='50'/>"
                + "<onEvent event='click'><openLink uri='navto://a2'/></onEvent></overlay>"
                + "<overlay id='c' type='container' bounds='0,900,768,300'><event type='horizontalSwipe' handler='changeState'/>"
                + "<overlay id='i1' type='image' bounds='0,0,768,300'><asset source='i1.png'/></overlay>"
                + "<overlay id='i2' type='image' bounds='0,0,768,300'><asset source='i2.png'/></overlay></overlay>"
                + "</stack></folio>"), new File("/r/a1"), false);

        // Every asset in this stack is portrait, so no landscape orientation is expected.
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, d.orientations);
        assertEquals("Intro", d.title);
        List<Tile> tiles = d.portraitTiles;
        assertEquals(2, tiles.size());
        assertEquals(new Rect(0, 0, 768, 1024), tiles.get(0).bounds);
        // The second tile starts where the first ends: y 1024 to 2048.
        assertEquals(new Rect(0, 1024, 768, 2048), tiles.get(1).bounds);
        // Asset sources are resolved against the article root passed in, here /r/a1.
        assertEquals("/r/a1/p1.jpg", ((RasterAsset) tiles.get(0).content).uri.getPath());
        assertTrue(tiles.get(1).content instanceof PdfAsset);
        assertEquals("/r/a1/t2.jpg", tiles.get(1).browseThumbnail.uri.getPath());
        assertEquals("v", tiles.get(0).overlays.get(0).id);
        assertEquals("c", tiles.get(0).overlays.get(1).id);
        // The button's top at y 1100 lies past 1024, so it belongs only to the second tile.
        assertEquals("b", tiles.get(1).overlays.get(0).id);

        VideoOverlay v = (VideoOverlay) tiles.get(0).overlays.get(0);
        // The video's relative uri is expected as a file URI under the article root.
        assertEquals("file:///r/a1/movie.mp4", v.uri.toString());
        assertTrue(v.autoStart);
        ButtonOverlay b = (ButtonOverlay) tiles.get(1).overlays.get(0);
        // The bounds attribute is x,y,width,height, while Rect takes right and bottom: 10+100 =
        // 110 and 1100+50 = 1150.
        assertEquals(new Rect(10, 1100, 110, 1150), b.portraitBounds);
        assertEquals(100, b.portraitNormalAsset.size.width);
        OnEventOverlayBinding click = (OnEventOverlayBinding) b.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        assertEquals("navto://a2", ((OpenLinkAction) click.action).uri.toString());
        MultiStateOverlay c = (MultiStateOverlay) tiles.get(1).overlays.get(1);
        // States are keyed by the child overlay ids in document order, and the first child, i1, is
        // expected as the default.
        assertEquals("[i1, i2]", c.states.keySet().toString());
        assertEquals("i1", c.defaultState.id);
        // The horizontalSwipe event with the changeState handler is expected to give horizontal
        // swiping.
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, c.swipeBehavior);
    }

    @Test(expected = FolioReaderException.class)
    public void malformedXmlFails() throws Exception {
        // Neither the stack nor the folio element is closed.
        new FolioXmlReader().readArticleFolioXml(xml("<folio targetDimensions='1024x768'><stack id='a'>"), new File("/r/a"), false);
    }

    @Test
    public void readsTheFolioWithItsArticlesInOrder() throws Exception {
        FolioXmlReader reader = new FolioXmlReader();
        // A reader made with new has its FolioFactory set here from the application's graph before
        // the top-level read.
        reader._folioFactory = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class);
        // Stack s2 comes before s1 in the XML, and the articles must keep that order rather than
        // sort by id.
        Folio folio = reader.readTopLevelFolioXml(xml("<folio id='f9' targetDimensions='1024x768'>"
                + "<stack id='s2' title='Two'/><stack id='s1' subFolio='one'/></folio>"), Uri.parse("file:///r/f"));

        assertEquals("f9", folio.getId());
        assertEquals("s2", folio.getArticles().get(0).getId());
        assertEquals("Two", folio.getArticles().get(0).getTitle());
        assertEquals("s1", folio.getArticles().get(1).getId());
        // subFolio names the article's folder under the folio's URI: /r/f plus "one".
        assertEquals(new File("/r/f/one"), folio.getArticles().get(1).getRoot());
    }
}
