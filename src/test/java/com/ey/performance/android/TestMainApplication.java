package com.ey.performance.android;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import com.ey.performance.android.persistence.ApplicationOpenHelper;

/**
 * The app as Robolectric starts it for each test. All tests share one process, so the database
 * helper's one-per-process count and the models' and operations' cached DAOs (bound to the previous
 * test's database and object cache) are reset before the app builds its graph.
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
			for (String c : new String[] { "model.Folio", "model.Section", "model.Article", "model.OtherFolioPart", "model.Subscription",
					"library.operation.FolioDownload", "library.operation.FolioUpdate", "library.operation.FolioArchive",
					"library.operation.SectionDownload", "library.operation.SectionUpdate" }) {
				Field dao = Class.forName("com.ey.performance.android." + c).getDeclaredField("_dao");
				dao.setAccessible(true);
				dao.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		super.onCreate();
	}
}
