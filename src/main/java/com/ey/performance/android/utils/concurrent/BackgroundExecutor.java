/*
 * Executor that hands every submitted runnable to one cached thread pool, whose threads are named
 * after BackgroundExecutor with a running number.
 */
package com.ey.performance.android.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor {
	
	private Executor _instance;
	
	@Inject
	public BackgroundExecutor() {
		// A cached pool starts new threads on demand with no upper bound and reuses idle ones, so
		// tasks never wait in a queue for a free thread.
		this._instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
	}

	@Override
	public void execute(Runnable runnable) {
		_instance.execute(runnable);
	}

}
