package com.ey.performance.android.content.delegates;

import com.ey.performance.android.content.HtmlAssetView;
import com.ey.performance.android.content.LoadPriority;
import com.ey.performance.android.content.overlays.web.WebOverlayView;
import com.ey.performance.android.signal.SignalFactory;
import com.ey.performance.android.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating classes that implement IContentLifecycle
 */
@Singleton
public class ContentLifecycleDelegateFactory {
	/**
	 * No-argument injectable constructor so Dagger can provide the singleton. The factory keeps no
	 * state of its own.
	 */
	@Inject
	public ContentLifecycleDelegateFactory() {}

	/**
	 * Wraps an HtmlAssetView instance in a class that implements the IContentLifecycle interface
	 * and returns it.
	 * @param htmlAssetView the HtmlAssetView to wrap
	 * @param contentType the content type used for load priorities
	 * @param signalFactory the signal factory to dispatch signals
	 * @return an IContentLifecycle instance
	 */
	public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView,
																	   LoadPriority.ContentType contentType,
																	   SignalFactory signalFactory) {
		// Each call returns a new delegate. The view is both the content and the target of its
		// load and unload posts.
		return new HtmlAssetLifecycleDelegate(htmlAssetView, contentType, signalFactory);
	}

	public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
																		 boolean shouldAutoStart,
																		 int autoStartDelay,
																		 Executor executor,
																		 ActivityLifecycleService activityService,
																		 SignalFactory signalFactory) {
		// The delegate constructors are package-private, so code outside this package creates
		// delegates through this factory.
		return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay,
				executor, activityService, signalFactory);
	}
}
