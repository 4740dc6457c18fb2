package com.ey.performance.android;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import com.ey.performance.android.persistence.ApplicationOpenHelper;

/**
 * The app as Robolectric starts it for each test. All tests share one process, so the database
 * helper's one-per-process count is reset before the app builds its graph.
 */
public class TestMainApplication extends MainApplication
{
	@Override
	public void onCreate()
	{
		try {
			Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
			count.setAccessible(true);
			((AtomicInteger) count.get(null)).set(0);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
