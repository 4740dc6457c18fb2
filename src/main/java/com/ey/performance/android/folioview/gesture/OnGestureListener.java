/*
 * Defines the callbacks a gesture source drives for touch input: press, tap, long press, fling,
 * cancel, and a three-step scroll exchange of canScroll, allowScroll and doScroll that passes
 * Vector2D deltas and a ScrollDescriptor between them. SimpleOnGestureListener supplies do-nothing
 * defaults that also cover the double-tap callbacks, so a listener overrides only what it handles.
 */
package com.ey.performance.android.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {
  /**
   * An integer x/y offset that reuses Point's public fields; the copy constructor builds a
   * separate instance, so changing the copy never moves the source.
   */
  public static class Vector2D extends Point {
    public Vector2D(int dx, int dy) {
      super(dx, dy);
    }
    public Vector2D(Vector2D src) {
      super(src.x, src.y);
    }
  }

  public static class ScrollDescriptor {
    public Vector2D delta;
    public Vector2D consumed;

    /**
     * Both vectors start at zero, so a new descriptor reports no movement and nothing consumed.
     */
    public ScrollDescriptor() {
      delta = new Vector2D(0, 0);
      consumed = new Vector2D(0, 0);
    }
  }

  boolean onDown(MotionEvent e);
  void onShowPress(MotionEvent e);
  boolean onUp(MotionEvent e);
  boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
  boolean onSingleTapUp(MotionEvent e);
  void onLongPress(MotionEvent e);
  ScrollDescriptor canScroll(Vector2D delta);
  Vector2D allowScroll(Vector2D delta);
  Vector2D doScroll(Vector2D originalDelta, Vector2D delta, ScrollDescriptor desc);
  void onCancel();

  static class SimpleOnGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener {
    @Override public boolean onDown(MotionEvent e) { return false; }
    @Override public void onShowPress(MotionEvent e) {}
    @Override public boolean onUp(MotionEvent e) { return false; }
    @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
    @Override public void onLongPress(MotionEvent e) {}
    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
    @Override public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
    @Override public boolean onDoubleTap(MotionEvent e) { return false; }
    @Override public boolean onDoubleTapEvent(MotionEvent e) { return false; }
    /**
     * These defaults report no scroll descriptor and no performed scroll, while allowScroll hands
     * the requested delta back unchanged.
     */
    @Override public ScrollDescriptor canScroll(Vector2D delta) { return null;  }
    @Override public Vector2D allowScroll(Vector2D delta) { return delta; }
    @Override public Vector2D doScroll(Vector2D originalDelta, Vector2D delta, ScrollDescriptor desc) { return null; }
    @Override public void onCancel() { }
  }
}
