/*
 * Routes the touch callbacks of the platform GestureDetector and ScaleGestureDetector to the views
 * under a touch. onDown builds the shared lists _views, _targets and _tapTargets, and it resets
 * the scroll remainder. Every later callback of the same gesture reads those lists, so onDown must
 * see each gesture first. The scale callbacks keep their own target, chosen when a pinch begins.
 */
package com.ey.performance.android.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.ey.performance.android.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Central dispatcher: on each down it finds the views under the touch, innermost first, and hands them the gesture.
 * A view implementing HasOnGestureListener takes part when its onDown returns true. Drags pass from the innermost
 * view outwards, each taking what it can scroll. Taps go to the first view that handles them, else to the
 * unhandled listener; pinches go to the first view under the touch that starts scaling.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private View _root;
    private GestureDetector.OnDoubleTapListener _unhandledListener;
    private final List<View> _views = new ArrayList<View>();
    private final List<OnGestureListener> _targets = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _tapTargets = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget;
    /**
     * Fractional scroll distance left over between onScroll calls, since targets get whole-pixel
     * vectors.
     */
    private float _restX, _restY;

    @Inject
    public FolioViewGestureListener() {
    }

    public void setRoot(View root) {
        _root = root;
    }

    public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        _unhandledListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        _views.clear();
        _targets.clear();
        _tapTargets.clear();
        _restX = _restY = 0;
        // Descends from _root to the deepest child hit at each level. Inserting at index 0
        // reverses the walk, so the lists run innermost first.
        for (View view = _root; view != null; view = childUnder(view, e.getRawX(), e.getRawY())) {
            _views.add(0, view);
        }
        for (View view : _views) {
            // A view without HasOnGestureListener counts as claimed, so its tap listener still
            // joins. A HasOnGestureListener view whose onDown returns false, or whose listener is
            // null, drops its tap listener too.
            boolean claimed = true;
            if (view instanceof HasOnGestureListener) {
                OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                claimed = listener != null && listener.onDown(e);
                if (claimed) {
                    _targets.add(listener);
                }
            }
            if (claimed && view instanceof HasOnDoubleTapListener) {
                GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (listener != null) {
                    _tapTargets.add(listener);
                }
            }
        }
        // Always true, so the detector keeps delivering the gesture even when no view claimed it.
        return true;
    }

    /**
     * The topmost visible child of view under the screen point, or null.
     */
    private static View childUnder(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are checked from last to first, so the last-drawn child wins a hit that
            // overlaps others.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                boolean visible = child.getVisibility() == View.VISIBLE
                        || (child instanceof VisibilityOverrider && ((VisibilityOverrider) child).actingVisible());
                if (visible && UiUtils.childViewHitTest(child, x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        // Unlike confirmed taps, every target receives up, tap-up, fling, show-press and
        // long-press. The result is true if any target handled it.
        for (OnGestureListener target : _targets) {
            handled |= target.onUp(e);
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener target : _targets) {
            target.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener target : _targets) {
            handled |= target.onSingleTapUp(e);
        }
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener target : _targets) {
            target.onLongPress(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Casting truncates toward zero and keeps the fraction. For example, two moves of 0.6 send
        // 0 and then 1, leaving 0.2, and -1.7 sends -1, leaving -0.7.
        _restX += distanceX;
        _restY += distanceY;
        OnGestureListener.Vector2D original = new OnGestureListener.Vector2D((int) _restX, (int) _restY);
        _restX -= original.x;
        _restY -= original.y;
        OnGestureListener.Vector2D remaining = new OnGestureListener.Vector2D(original);
        // Each target is offered what inner targets left. For example, with an original of (10,0),
        // if the inner target consumes (4,0), the outer target is asked canScroll((6,0)). doScroll
        // still receives the full original vector.
        for (OnGestureListener target : _targets) {
            OnGestureListener.ScrollDescriptor desc = target.canScroll(remaining);
            if (desc != null) {
                OnGestureListener.Vector2D consumed = target.doScroll(original, target.allowScroll(desc.consumed), desc);
                if (consumed != null) {
                    remaining = new OnGestureListener.Vector2D(remaining.x - consumed.x, remaining.y - consumed.y);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        for (OnGestureListener target : _targets) {
            handled |= target.onFling(e1, e2, velocityX, velocityY);
        }
        return handled;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // Stops at the first target that handles the tap; the unhandled listener is tried only
        // when no target does.
        for (GestureDetector.OnDoubleTapListener target : _tapTargets) {
            if (target.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return _unhandledListener != null && _unhandledListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : _tapTargets) {
            if (target.onDoubleTap(e)) {
                return true;
            }
        }
        return _unhandledListener != null && _unhandledListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener target : _tapTargets) {
            if (target.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return _unhandledListener != null && _unhandledListener.onDoubleTapEvent(e);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The pinch target is chosen from all views under the touch that implement the scale
        // listener, innermost first, whether or not they claimed onDown.
        _scaleTarget = null;
        for (View view : _views) {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener
                    && ((ScaleGestureDetector.OnScaleGestureListener) view).onScaleBegin(detector)) {
                _scaleTarget = (ScaleGestureDetector.OnScaleGestureListener) view;
                break;
            }
        }
        return _scaleTarget != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            // Clearing the target makes later onScale calls return false until a new pinch begins.
            _scaleTarget = null;
        }
    }
}
