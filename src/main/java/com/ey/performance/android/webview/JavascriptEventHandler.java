package com.ey.performance.android.webview;

/**
 * This class defines the interface for handling JS-to-DPS events.
 */
public interface JavascriptEventHandler {

  /**
   * Callback that is made when onJSEvent is generated via a JSBridge call from JS.
   * 
   * @param event The name of the event being generated
   * @param x The X position of the touch event
   * @param y The Y position of the touch event
   * @param dx The change in X of the touch event
   * @param dy The change in Y of the touch event
   * @param isConsumed Whether or not the native JS consumed the event already
   */
  public void onJSEvent(String event, int x, int y, int dx, int dy, boolean isConsumed);

  /**
   * Checks whether the webview can scroll for the given touch movement.
   * 
   * @param x The X position of the touch event
   * @param y The Y position of the touch event
   * @param dx The change in X of the touch event
   * @param dy The change in Y of the touch event
   * @return True if the webview can be scrolled, false otherwise
   */
  public boolean canScroll(int x, int y, int dx, int dy);

}
