/*
 * Checks that a fling routed through FolioViewGestureListener snaps only the scroll view that
 * matches its main direction: the horizontal folio for mostly horizontal moves and the vertical
 * article for mostly vertical ones.
 */
package com.ey.performance.android.folioview.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ey.performance.android.folioview.gesture.FolioViewGestureListener;
import com.ey.performance.android.folioview.view.ScrollView2D.ViewportRegion;
import com.ey.performance.android.utils.factories.ViewFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {

    /**
     * Each chunk (page) is 100 wide and 200 tall, in the given count of columns and rows.
     */
    private static ScrollView2D scrollView(ScrollView2D.SnappingType snapping, int columns, int rows) {
        ScrollView2D view = new ViewFactory().createScrollView(RuntimeEnvironment.getApplication());
        view.setDimensionsOfScrollableContent(snapping, 100, columns, 200, rows);
        return view;
    }

    private static void fling(FolioViewGestureListener central, int dx, int dy, ScrollView2D... views) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0);
        central.onDown(e);
        central.onScroll(e, e, dx, dy);
        // The fling velocity is -50 times the scroll distance, opposite in sign because a scroll
        // distance points against the finger's motion. finishAnimation then jumps each view to
        // where its snap ends.
        central.onFling(e, e, -50 * dx, -50 * dy);
        central.onUp(e);
        for (ScrollView2D view : views) {
            view.finishAnimation();
        }
    }

    @Test
    public void flingsSnapToTheNextPageAndTheNextArticle() {
        ScrollView2D folio = scrollView(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 3, 1);
        ScrollView2D article = scrollView(ScrollView2D.SnappingType.VERTICAL_ONLY, 1, 3);
        folio.addView(article, new RelativeLayout.LayoutParams(100, 200));
        // A 100x200 viewport shows exactly one chunk of each view.
        folio.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        folio.layout(0, 0, 100, 200);
        FolioViewGestureListener central = new FolioViewGestureListener();
        central.setRoot(folio);

        // 40 down beats 10 across, so only the article moves. It moves one row, to scrollY 200,
        // while the folio stays at 0.
        fling(central, 10, 40, folio, article);
        assertEquals(1, article.getChunkIndex(ViewportRegion.TOP));
        assertEquals(1, article.getChunkIndex(ViewportRegion.BOTTOM));
        assertEquals(0, folio.getScrollX());

        // Now the horizontal move dominates: the folio moves one column and the article keeps its
        // 200.
        fling(central, 40, 10, folio, article);
        assertEquals(1, folio.getChunkIndex(ViewportRegion.LEFT));
        assertEquals(1, folio.getChunkIndex(ViewportRegion.RIGHT));
        assertEquals(200, article.getScrollY());
    }
}
