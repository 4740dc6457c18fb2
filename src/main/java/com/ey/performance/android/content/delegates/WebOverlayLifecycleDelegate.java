/*
 * Drives a WebOverlayView's web content from lifecycle and focus events by posting loads and
 * unloads onto the view's message queue. Each post first cancels any pending one, so only the
 * latest request runs. With auto-start and a zero delay, content loads on onNear and onInView.
 * With a nonzero delay it waits for onAutoStart, and without auto-start no method here loads it.
 * Leaving to OUTSIDE or EXIT_FAR unloads it and resets auto-start.
 */
package com.ey.performance.android.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.ey.performance.android.content.overlays.OverlayLifecycleDelegate;
import com.ey.performance.android.content.overlays.web.WebOverlayView;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

	private final WebOverlayView _webOverlayView;
	private final boolean _shouldAutoStart;
	private final int _autoStartDelay;
	private final Object _loadContentLock = new Object();
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_webOverlayView.unloadContent();
		}
	};

	WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart,
								int autoStartDelay, Executor lifecycleExecutor,
								ActivityLifecycleService activityService,
								SignalFactory signalFactory) {
		super(webOverlayView, shouldAutoStart, autoStartDelay, lifecycleExecutor, activityService,
				signalFactory);

		_webOverlayView = webOverlayView;
		_autoStartDelay = autoStartDelay;
		_shouldAutoStart = shouldAutoStart;
	}

	@Override
	public void onAutoStart() {
		super.onAutoStart();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

		if (_shouldAutoStart) {
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}

	@Override
	protected boolean canAutoStart() {
		// A blocker set holding only the overlay view itself still allows auto-start; any other
		// blocker, or two blockers, prevents it.
		return _state == LifecycleState.IN_VIEW && _isFocused &&
				(_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 &&
						_visibilityBlockers.contains(_webOverlayView)));
	}

	@Override
	public void onInView() {
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		// Example: auto-start true with delay 500 takes this branch, reporting FULL and leaving
		// loading to onAutoStart.
		if (!_shouldAutoStart || _autoStartDelay != 0) {
			// Not loading immediately, so mark the content as ready to display.
			setReadyState(ReadyState.FULL);
		} else {
			loadContent();
		}
	}

	@Override
	public void onNear(int subPriority, WindowLocation location) {
		// Captured before super.onNear overwrites _state, so the check below sees the prior state.
		LifecycleState currentState = _state;

		super.onNear(subPriority, location);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		// Only IN_VIEW ranks above NEAR, so only a move from IN_VIEW hides the soft keyboard and
		// clears focus.
		if (currentState.ordinal() >
				LifecycleState.NEAR.ordinal()) { //If previously IN_VIEW
			InputMethodManager inputMethodManager =
					(InputMethodManager) _webOverlayView.getContext().getSystemService
							(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
			_webOverlayView.clearFocus();
		}

		if (_shouldAutoStart && _autoStartDelay == 0) {
			loadContent();
		}
	}

	@Override
	public void onOutside() {
		LifecycleState currentState = _state;

		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		// Already OUTSIDE or EXIT_FAR means no new unload is posted, though auto-start is still
		// reset.
		if (currentState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			unloadContent();
		}
		resetAutoStart();
	}

	@Override
	public void onExitFar() {
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onUnfocus() {
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart &&
				_autoStartDelay == 0) {
			// Anywhere from FAR to IN_VIEW with an immediate auto start: force the overlay to
			// reload on its next load.
			_webOverlayView.forceNextReload();
		} else {
			// Reached when OUTSIDE or EXIT_FAR, or when auto-start is delayed or disabled.
			unloadContent();
		}
	}

	private void loadContent() {
		postExclusively(_loadRunnable);
	}

	private void unloadContent() {
		postExclusively(_unloadRunnable);
	}

	/**
	 * Posts the load or unload operation on the view's internal event queue and removes
	 * all superseded operations. This can ensure that the content load or unload operation
	 * can only happen on the view's thread and synchronized access to its internal event queue
	 * @param runnable  the operation to perform
	 */
	private void postExclusively(Runnable runnable) {
		// The lock makes remove-then-post atomic across threads, so a later load cancels a pending
		// unload and vice versa.
		synchronized (_loadContentLock) {
			removeSupercededCallbacks();
			_webOverlayView.post(runnable);
		}
	}

	private void removeSupercededCallbacks() {
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
