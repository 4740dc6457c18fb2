package com.ey.performance.android.folioview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Feeds every touch event to a scale detector and a standard gesture detector, so that two-finger
 * scaling suppresses tap and scroll detection.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector {

    private FolioViewGestureListener _gestureListener;

    private FolioViewScaleGestureDetector _scaleGestureDetector;

    private boolean _dpsHandlingPointer = false;

    private boolean _isScaling = false;

    // Shared so that a pending reset can be removed again on the next ACTION_DOWN
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    @Inject
    public FolioViewGestureDetector(final Context context, final FolioViewGestureListener listener) {
        // Java requires the super call first, so the null check can only follow it.
        super(context, listener);

        if (listener == null)
            throw new IllegalArgumentException("Listener must not be null.");

        // With long press off, the listener never receives onLongPress.
        super.setIsLongpressEnabled(false);
        _gestureListener = listener;
        _scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event){
        boolean retVal = false;

        // The scale detector sees every event, even those hidden from the base detector, so it can
        // track all pointers.
        _scaleGestureDetector.onTouchEvent(event);

        if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
            // Any single tap / scroll must be cancelled, because we now have scaling...
            _isScaling = true;
            retVal = true;
        } else {
            // Only reached when not scaling with two pointers.
            retVal |= super.onTouchEvent(event);
        }

        final int action = event.getActionMasked();

        final Handler handler = _handler;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                _dpsHandlingPointer = true;
                _isScaling = false;
                // Removes a reset still pending from the previous gesture so it cannot clear a
                // flag set during this one.
                handler.removeCallbacks(_resetIsScaling);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // onUp runs on every final lift, even after a scale.
                retVal |= _gestureListener.onUp(event);
                _dpsHandlingPointer = false;
                // Lower _isScaling after a short delay
                handler.postDelayed(_resetIsScaling, 100);

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel leaves _isScaling unchanged.
                _dpsHandlingPointer = false;
                break;
            }
        }

        return retVal;
    }

    /**
     * Indicating that the page within the DPS is handling a touch event.
     * @return true if the page within the DPS is handling a touch event.
     */
    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(final boolean value) {
        _dpsHandlingPointer = value;
    }

    public boolean isScaling() {
        return _isScaling;
    }

}
