package com.ey.performance.android.webview;

import android.view.MotionEvent;
import android.view.View;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.analytics.TrackerService;
import com.ey.performance.android.analytics.UrlDestination;
import com.ey.performance.android.content.overlays.web.WebOverlayView;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.foliomodel.WebviewOverlay;
import com.ey.performance.android.foliomodel.parser.OverlayType;
import com.ey.performance.android.folioview.gesture.OnGestureListener;
import com.ey.performance.android.utils.UriUtils;

import javax.inject.Inject;

/**
 * Intercepts touch circulating for the DpsWebView. Handles some analytics and performs additional logic based on the "disabled"
 * (not visible) state of the DpsWebView.
 * <p>
 * If the DpsWebView is disabled, then each time a tap occurs, the content is loaded.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener
{
	@Inject
	TrackerService _trackerService;

	private final DpsAbstractWebView _dpsWebView;

	DpsWebViewGestureListener(DpsAbstractWebView dpsWebView)
	{
		_dpsWebView = dpsWebView;
		// Fields are injected during construction, so the application graph must exist before the
		// view creates this listener.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public boolean onDown(MotionEvent e) 
	{
		// Each touch-down on a web overlay calls trackStart(false) on its tracker before deciding
		// whether to claim the gesture.
		if (_dpsWebView instanceof WebOverlayView) {
			((WebOverlayView)_dpsWebView).getTracker().trackStart(false);
		}
		// A hidden view always claims the gesture so that the following tap can load it. A visible
		// view claims it only when user interaction is enabled.
		return _dpsWebView.getVisibility() != View.VISIBLE ? true : _dpsWebView.isUserInteractionEnabled();
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		boolean isDisabled = _dpsWebView.getVisibility() != View.VISIBLE;
		if(isDisabled) 
		{
			// The URL click is tracked only when loadContent reports that this tap loaded the
			// content, and only for http URIs.
			boolean isLoaded = _dpsWebView.loadContent();
			// if the content was just loaded, track the URL click
			if(isLoaded && _dpsWebView instanceof WebOverlayView)
			{
				WebviewOverlay folioOverlay = ((WebOverlayView)_dpsWebView).getFolioOverlay();
				if(UriUtils.isHttpUri(folioOverlay.uri))
				{
					_trackerService.trackURLClicks(folioOverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, folioOverlay.id, OverlayType.WEBVIEW);
				}
			}
		}
		// The tap counts as consumed only when the view was hidden.
		return isDisabled;
	}

	@Override
	public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D proposedOffset)
	{
		DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", proposedOffset.x, proposedOffset.y);
		// Scrolling is never restricted here; the proposed offset is returned unchanged.
		return proposedOffset;
	}
}
