/*
 * Injectable singleton that builds a new OverScroller for a given context on each call, so views
 * obtain scrollers through one replaceable object.
 */
package com.ey.performance.android.utils.factories;

import android.content.Context;
import android.widget.OverScroller;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScrollerFactory {
	
	@Inject public ScrollerFactory() {}
	
	/**
	 * Create an OverScroller for the given context.
	 */
	public OverScroller createOverScroller(Context context) {
		return new OverScroller(context);
	}

}
