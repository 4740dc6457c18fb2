/*
 * A drawer layout that handles touches only while the left drawer is visible or when a gesture
 * starts within article_list_width pixels of the screen's left edge; other touches return false
 * and go to the views beneath. A closed drawer never intercepts its children's touches. openDrawer
 * also reports the opening to a DpsDrawerListener, and measuring always uses exact sizes.
 */
package com.ey.performance.android.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.R;

public class FolioDrawerLayout extends DrawerLayout {

    /**
     * Computed once, when the class loads, from the application context's resources.
     */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(
            MainApplication.getAppContext().getResources().getDimension(R.dimen.article_list_width));
    private DpsDrawerListener _drawerListener = null;
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        // Requires that setDrawerListener has already been called; before that _drawerListener is
        // null.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        super.setDrawerListener(listener);
        // A listener that is not a DpsDrawerListener makes this cast throw ClassCastException.
        _drawerListener = (DpsDrawerListener) listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isConsumed = false;
        // Raw X is in screen coordinates, so the edge zone does not depend on where this layout
        // sits.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getRawX() < SWIPE_OPEN_THRESHOLD) {
            _forceConsumeGesture = true;
        }
        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // The flag holds for the whole gesture and is cleared on UP or CANCEL: with a
            // threshold of 300, a DOWN at x=10 forces consumption of every MOVE until the finger
            // lifts.
            _forceConsumeGesture = event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL;
            isConsumed = true;
            super.onTouchEvent(event);
        }
        return isConsumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isDrawerVisible(Gravity.LEFT)) {
            return false;
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both specs are rewritten to EXACTLY with the given sizes, because DrawerLayout
            // requires exact measure specs.
            super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    /**
     * Its onDrawerOpening runs from openDrawer right after the layout starts opening, with the
     * same gravity.
     */
    public static abstract class DpsDrawerListener extends SimpleDrawerListener {
        public abstract void onDrawerOpening(int gravity);
    }

}
