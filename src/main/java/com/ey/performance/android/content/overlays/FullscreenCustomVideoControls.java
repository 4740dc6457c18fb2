/*
 * Subclass of CustomVideoControls that adds nothing of its own; its constructor only passes the
 * context and layout attributes on.
 */
package com.ey.performance.android.content.overlays;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The video controls of FullscreenVideoActivity (R.layout.fullscreen_video_activity).
 */
public class FullscreenCustomVideoControls extends CustomVideoControls
{
	public FullscreenCustomVideoControls(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
