/*
 * Static view helpers: unit conversion from display metrics, posting redraws and visibility
 * changes from any thread, and rectangle math for hit tests and for clipping a child's viewport to
 * its parent's.
 */
package com.ey.performance.android.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils {
	// Converts dp to px using xdpi.
	public static int dpToPx(DisplayMetrics metrics, float dp) {
		// For example, xdpi 320 and 10 dp give round(2 * 10) = 20 px.
		return Math.round(metrics.xdpi / 160 * dp);
	}

	// Converts sp to px using scaledDensity, which accounts for the font scale.
	public static int spToPx(DisplayMetrics metrics, float sp) {
		return Math.round(metrics.scaledDensity * sp);
	}

	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility(View v) {
		// API 16 added postInvalidateOnAnimation, which redraws on the next animation frame; older
		// versions fall back to postInvalidate.
		if (Build.VERSION.SDK_INT >= 16) {
			v.postInvalidateOnAnimation();
		} else {
			v.postInvalidate();
		}
	}

	public static void postVisibility(final View view, final int visibility) {
		// post to UI thread if needed.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			view.setVisibility(visibility);
		} else {
			// Off the main thread, the change is queued on the view and applied later on the UI
			// thread.
			view.post(new Runnable() {

				@Override
				public void run() {
					view.setVisibility(visibility);
				}
			});
		}
	}

	 public static boolean childViewHitTest(View childView, float child_x, float child_y) {
	        Rect r = new Rect();
	        int[] l = new int[2];
	        // Compares against the view's on-screen bounds, so child_x and child_y must be screen
	        // coordinates; they are truncated toward zero.
	        childView.getLocationOnScreen(l);
	        int roundX = l[0];
	        int roundY = l[1];
	        int w = childView.getWidth();
	        int h = childView.getHeight();
	        r.set(roundX, roundY, roundX + w, roundY + h);
	        return r.contains((int)child_x, (int)child_y);
	    }
	 
	 public static void setChildViewportRectRelativeToParentViewportRect(Rect parentViewportRect, Rect childRect, Rect childViewportRect){
			
			 if (childViewportRect == null){
				    throw new IllegalArgumentException("Child Viewport should not be null");
			    }
			    if (childRect == null){
				    childViewportRect.set(0,0,0,0);
			    }
			    else 
			    {
				    // For example, parent (100,100,300,300) and child (250,50,400,200) overlap at
				    // (250,100,300,200), which is then offset to (150,0,200,100).
				    boolean isViewPortSet = childViewportRect.setIntersect(childRect, parentViewportRect);
				    if (isViewPortSet){
					    // set viewport relative to the parent viewport
					    childViewportRect.offset(-parentViewportRect.left,-parentViewportRect.top);
				    }
				    else
					    // if there's no intersection, set rect to zero
					    childViewportRect.set(0,0,0,0);
			    }         		
		}
}
