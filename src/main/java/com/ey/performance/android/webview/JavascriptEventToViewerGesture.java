package com.ey.performance.android.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

/**
 * This class provides a listener when an event is generated in JS and provides a hook into the building of gestures.
 */
public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
  private final DpsAbstractWebView _webView;

  @Inject
  FolioViewGestureDetector _centralGestureDetector;

  /**
   * Creates a new instance of the JavascriptEventToViewerGesture. This will take a webview and generate gestures on it via the central gesture detector.
   * 
   * @param webView The webview to take events from and send gestures to.
   */
  public JavascriptEventToViewerGesture(DpsAbstractWebView webView) {
    // This injects _centralGestureDetector before any JS event can reach this handler.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _webView = webView;
  }

  /**
   * Callback from the javascript/webview telling us that an event has occurred that is worthy of channeling to central.
   */
  @Override
  public void onJSEvent(String event, int x, int y, int dx, int dy, final boolean isConsumed) {
    if ("touchstart".equals(event)) {
      DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");

      // Special case for API level 15: mark the down event as already returned.
      if (Build.VERSION.SDK_INT == 15) {
        _webView.setDownReturned(true);
      }
    }

    if ("touchmove".equals(event)) {
      DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", isConsumed);
      // If JS consumed the move or the web content can scroll, hand the gesture to the webview.
      if (isConsumed || canScroll(x, y, dx, dy)) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
        _webView.setGestureTarget(GestureTarget.WEBVIEW);
      }

      if (!isConsumed) {
        // Only moves made while the target is still UNKNOWN are handed off. The target is read on
        // the calling thread before posting, so it can change before the runnable runs.
        if (_webView.getGestureTarget() == GestureTarget.UNKNOWN) {
          // If the gesture isn't being consumed by the web content, decide on the main thread whether to send it
          // into the DPS gesture pipeline.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              // Central takes the gesture only while it is still handling the pointer. Otherwise
              // the move arrived too late.
              if (_centralGestureDetector.isDpsHandlingPointer()) {
                MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                _webView.setGestureTarget(GestureTarget.CENTRAL);

                // Handle down event.
                if (downEvent != null) {
                  // Use the raw screen coordinates as the event location.
                  downEvent.setLocation(downEvent.getRawX(), downEvent.getRawY());
                  DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", downEvent.hashCode(),
                      downEvent.getAction(), downEvent.getX(), downEvent.getY(), downEvent.getRawX(), downEvent.getRawY());
                  // The location was switched to raw screen coordinates just above, so central
                  // sees the down at its screen position.
                  _centralGestureDetector.onTouchEvent(downEvent);

                  // The down event was taken from the webview for this dispatch and is not used
                  // after recycling.
                  downEvent.recycle();
                }

                // Send fake move event.
                // This will let central determine if this is indeed the scrolling context.
                MotionEvent moveEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", moveEvent.hashCode(), moveEvent.getAction(),
                    moveEvent.getX(), moveEvent.getY(), moveEvent.getRawX(), moveEvent.getRawY());
                // The synthetic move has a down time and event time of 0 and sits at the webview's
                // latest touch position. Central uses it to decide whether it owns the scroll.
                _centralGestureDetector.onTouchEvent(moveEvent);

                // Cancel this in the webview.
                MotionEvent cancelEvent = MotionEvent.obtain(moveEvent);
                // The webview gets a cancel copy so it stops tracking a gesture that central now
                // handles.
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                _webView.consumeTouchEvent(cancelEvent);

                // cancelEvent was copied from moveEvent, so both are recycled only after the
                // webview has seen the cancel.
                cancelEvent.recycle();
                moveEvent.recycle();
              } else {
                DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
              }
            }
          });
        }
      }
    } else if ("touchend".equals(event) || "touchcancel".equals(event) || "touchleave".equals(event)) {
      DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", isConsumed);

      // Decide whether to send the touch into the gesture pipeline.
      // It goes to central if JS has not consumed it and the webview isn't the gesture target.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (!isConsumed && _webView.getGestureTarget() != GestureTarget.WEBVIEW) {
            // Send the down and/or up event to central on a later pass of the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              @Override
              public void run() {
                // The nested post defers dispatch by one more main-thread pass. The down is sent
                // before the up so central sees a complete touch sequence.
                MotionEvent downEvent = _webView.retrieveLatestDownEventForConsumption();

                if (downEvent != null) {
                  _centralGestureDetector.onTouchEvent(downEvent);
                  downEvent.recycle();
                }

                MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();
                if (upEvent != null) {
                  _centralGestureDetector.onTouchEvent(upEvent);
                  upEvent.recycle();
                }
              }
            });
          } else {
            MotionEvent upEvent = _webView.retrieveLatestUpEventForConsumption();

            if (upEvent != null) {
              // Turning the up into a cancel ends central's pointer tracking without treating it
              // as a release.
              upEvent.setAction(MotionEvent.ACTION_CANCEL);
              DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", upEvent.hashCode(), upEvent.getAction(),
                  upEvent.getX(), upEvent.getY(), upEvent.getRawX(), upEvent.getRawY());
              _centralGestureDetector.onTouchEvent(upEvent);
              upEvent.recycle();
            }
          }
        }
      });
    }
  }

  /**
   * Returns whether a moving section of the webpage can move in the X and Y direction more.
   */
  @Override
  public boolean canScroll(int x, int y, int dx, int dy) {
    boolean canScroll = false;

    // This uses integer division. For example, dx=4 and dy=6 give a slope of 1 (vertical), dx=4
    // and dy=3 give 0 (horizontal), and dx=0 always counts as vertical.
    int slope = dx != 0 ? Math.abs(dy / dx) : Integer.MAX_VALUE; // If x doesn't change but y does, then it's a vertical swipe.

    // Only positive deltas at positive positions count, so a negative dx or dy never reports
    // scrollable.
    if (slope < 1 && _webView.isOffsetX() && x > 0 && dx > 0) {
      canScroll = true;
    } else if (slope >= 1 && _webView.isOffsetY() && y > 0 && dy > 0) {
      canScroll = true;
    } else {
      canScroll = false;
    }

    return canScroll;
  }
}
