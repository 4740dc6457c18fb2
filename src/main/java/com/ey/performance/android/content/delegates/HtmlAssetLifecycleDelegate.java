package com.ey.performance.android.content.delegates;

import com.ey.performance.android.content.HtmlAssetView;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.debug.log.DpsLog;
import com.ey.performance.android.debug.log.DpsLogCategory;
import com.ey.performance.android.folioview.controller.WindowLocation;
import com.ey.performance.android.signal.SignalFactory;

/**
 * This is a lifecycle delegate implementation for web based content. This class handles loading and
 * unloading web content for an {@link HtmlAssetView}.
 * @see ContentLifecycleDelegate
 */
public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {
	private final HtmlAssetView _htmlAssetView;
	/**
	 * Makes removing and posting one step, so two threads cannot both leave a runnable queued.
	 */
	private final Object _loadContentLock = new Object();
	/**
	 * Each runnable is a single kept instance so that removeCallbacks can find and cancel it once
	 * it is queued.
	 */
	private Runnable _loadRunnable = new Runnable() {
		@Override
		public void run() {
			_htmlAssetView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable() {
		@Override
		public void run() {
			_htmlAssetView.unloadContent();
		}
	};
/*
	Delegate constructor
 */
	HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType,
							   SignalFactory signalFactory) {
		super(htmlAssetView, contentType, signalFactory);

		_htmlAssetView = htmlAssetView;
	}

	/*
		From IContentLifecycle
	 */

	/**
	 * Loads the web content once the content is in view.
	 */
	@Override
	public void onInView() {
		// The super call runs first, so state and load priority are updated before loading is
		// queued.
		super.onInView();


		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		loadContent();
	}

	/**
	 * Loads the web content once the content is near the view.
	 */
	@Override
	public void onNear(int subPriority, WindowLocation location) {
		super.onNear(subPriority, location);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		loadContent();
	}

	/**
	 * Unloads the web content once the content is outside.
	 */
	@Override
	public void onOutside() {
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		unloadContent();

	}

	@Override
	public void onExitFar() {
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

		unloadContent();
	}

	/*
		Inherited from ContentLifecycleDelegate
	 */

	@Override
	public void onUnfocus() {
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// Relies on enum order EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW. In OUTSIDE or EXIT_FAR the
		// content unloads instead.
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
			// Anywhere from FAR to IN_VIEW: force the content to reload on its next load.
			_htmlAssetView.forceNextReload();
		} else {
			unloadContent();
		}
	}

	/*
		Web content load/unload management
	 */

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
	 * @param runnable  the operation    to perform
	 */
	private void postExclusively(Runnable runnable) {
		synchronized (_loadContentLock) {
			// Both pending runnables are cancelled before posting, so only the latest request
			// runs. For example, onNear followed by onOutside before the queue runs leaves only
			// the unload.
			removeSupercededCallbacks();
			_htmlAssetView.post(runnable);
		}
	}

	private void removeSupercededCallbacks() {
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
