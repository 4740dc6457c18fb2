/*
 * Forwards each size change of this frame to one optional listener, passing only the new width and
 * height, after the framework has handled the change.
 */
package com.ey.performance.android.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the folio scroll view and reports its own size changes. Touches are left to the activity.
 */
public class FolioView extends FrameLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    /**
     * Only one listener is kept: setting another replaces it, and null stops the reports.
     */
    private OnSizeChangedListener _onSizeChangedListener;

    public FolioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        _onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (_onSizeChangedListener != null) {
            _onSizeChangedListener.onSizeChanged(width, height);
        }
    }
}
