/*
 * Checks that app start leaves a built Dagger object graph, statically injected model DAOs, and a
 * graph that can provide UpgradeHelper.
 */
package com.ey.performance.android;

import static org.junit.Assert.assertNotNull;

import com.ey.performance.android.model.Section;
import com.ey.performance.android.persistence.UpgradeHelper;

import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModuleTest
{
	@Test
	public void appStartBuildsTheGraphFromTheModuleAndInjectsStatics() throws Exception
	{
		ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
		assertNotNull(graph);
		// Section's DAO is made by its statically injected PersistenceManager.
		assertNotNull(Section.getDao());
		// Resolving UpgradeHelper through the graph checks its binding, not only that the graph
		// exists.
		assertNotNull(graph.get(UpgradeHelper.class));
	}
}
