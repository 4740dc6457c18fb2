/*
 * Checks that FolioViewGestureListener sends a double tap to the double-tap listener of the view
 * under its point within the root, and to the unhandled listener when no view there is hit.
 */
package com.ey.performance.android.folioview.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolioViewGestureListenerTest {

    /**
     * A view that counts double taps. Each getOnDoubleTapListener call returns a new listener, but
     * all of them bump the same counter.
     */
    private static class Tappable extends View implements HasOnDoubleTapListener {
        int doubleTaps;

        Tappable(Context context) {
            super(context);
        }

        @Override
        public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
            return new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    doubleTaps++;
                    return true;
                }
            };
        }
    }

    /**
     * Calls only onDown then onDoubleTap on the listener, without a GestureDetector, so the point
     * of the down event decides the target.
     */
    private static void doubleTap(FolioViewGestureListener listener, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        listener.onDown(e);
        listener.onDoubleTap(e);
    }

    @Test
    public void doubleTapGoesToTheViewUnderIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        Tappable left = new Tappable(activity), right = new Tappable(activity), hud = new Tappable(activity);
        root.addView(left, new FrameLayout.LayoutParams(100, 100));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 100);
        params.leftMargin = 100;
        root.addView(right, params);
        activity.setContentView(root);
        // Idling lets the layout pass run, so the locations read below are real.
        shadowOf(Looper.getMainLooper()).idle();
        FolioViewGestureListener listener = new FolioViewGestureListener();
        listener.setRoot(root);
        // hud is never added to the root, so it can only be reached as the unhandled fallback.
        listener.setUnhandledOnDoubleTapListener(hud.getOnDoubleTapListener());
        int[] at = new int[2];
        right.getLocationOnScreen(at);

        doubleTap(listener, at[0] + 10, at[1] + 10);
        assertEquals(1, right.doubleTaps);
        assertEquals(0, left.doubleTaps);

        // The views are 100 px tall, so 150 px below the right view's top hits neither child and
        // the hud takes the double tap.
        doubleTap(listener, at[0] + 10, at[1] + 150);
        assertEquals(1, right.doubleTaps);
        assertEquals(1, hud.doubleTaps);
    }
}
