package com.ey.performance.android.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {

	/**
	 * Bound to the main looper, so anything posted from any thread runs on the UI thread.
	 */
	private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Create a thread factory whose threads are named after {@code name}
	 * followed by a running number.
	 */
	public static ThreadFactory getNamedThreadFactory(final String name) {
		return new ThreadFactory() {
			private int count = 0;
			
			@Override
			public Thread newThread(Runnable r) {
				// The default factory sets priority and daemon status; only the name is changed
				// here.
				Thread t = Executors.defaultThreadFactory().newThread(r);
				// Example: name "BackgroundExecutor" gives "BackgroundExecutor-Thread-0", then
				// "-1".
				t.setName(name + "-Thread-" + count++);
				return t;
			}
		};
	}
	
	@Inject public ThreadUtils() {}
	
	/**
	 * @return true if current thread is the main thread.
	 */
	public boolean isMainThread() {
		// Threads without a looper return null here, so the result is false for them.
		return Looper.myLooper() == Looper.getMainLooper();
	}
	
	/**
	 * Run on the UI thread.
	 *
	 * @param runnable the instance to run.
	 */
	public void runOnUiThread(final Runnable runnable) {
		// On the main thread the runnable runs inline, before this method returns. On other
		// threads it runs later.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			runnable.run();
		} else {
			_uiHandler.post(runnable);
		}
	}

	/**
	 * Post on the UI thread.
	 *
	 * @param runnable the instance to post.
	 * @param delayMillis the delay before posting.
	 * @param removeExisting should the runnable be removed before adding it to
	 *                       the message queue of the ui thread.
	 */
	public void postOnUiThread(final Runnable runnable, final long delayMillis,
			final boolean removeExisting) {

		if (removeExisting) {
			// Removes every pending post of this same runnable instance, so only one stays queued.
			_uiHandler.removeCallbacks(runnable);
		}
		// A zero or negative delay posts without delay, at the end of the UI queue.
		if (delayMillis > 0) {
			_uiHandler.postDelayed(runnable, delayMillis);
		} else {
			_uiHandler.post(runnable);
		}
	}

	public void post(View view, final Runnable runnable) {
		// Runs through the view's own message queue.
		view.post(runnable);
	}

	/**
	 * Remove the runnable from running on the UI thread. Clears pending
	 * runnables.
	 *
	 * @param runnable the runnable to remove.
	 */
	public void removeUiThreadRunnable(final Runnable runnable) {
		_uiHandler.removeCallbacks(runnable);
	}
}
