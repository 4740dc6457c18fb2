package com.ey.performance.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ey.performance.android.MainApplication;
import com.ey.performance.android.model.vo.FolioDescriptor;
import com.ey.performance.android.signal.Signal;
import com.ey.performance.android.utils.ModificationKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test method: ApplicationOpenHelper allows one object graph per JVM, and Robolectric builds a
 * new MainApplication (and graph) for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class FolioTest
{
	@Test
	public void updateWithMergesDescriptorAndKeyedSetterRejectsAnotherKey()
	{
		FolioDescriptor d = new FolioDescriptor();
		d.id = "f1";
		d.magazineTitle = "Mag";
		d.description = "Desc";
		d.price = "1.99";
		Folio folio = MainApplication.getApplication().getApplicationGraph().get(FolioFactory.class).createFolio(d);
		final List<String> names = new ArrayList<String>();
		Signal.Handler<List<PropertyChange<Folio>>> handler = new Signal.Handler<List<PropertyChange<Folio>>>() {
			@Override
			public void onDispatch(List<PropertyChange<Folio>> changes) {
				for (PropertyChange<Folio> c : changes) names.add(c.getPropertyName());
			}
		};
		folio.getChangedSignal().add(handler);

		// (1) null fields stay, equal ones give no change, canPurchase follows the cleared price
		FolioDescriptor update = new FolioDescriptor();
		update.id = "f1";
		update.magazineTitle = "Mag";
		update.folioNumber = "No. 2";
		update.price = "";
		assertTrue(folio.updateWith(folio.modificationKey, update));
		assertEquals("[folioNumber, price, canPurchase]", names.toString());
		assertEquals("Desc", folio.getDescription());
		assertEquals("No. 2", folio.getFolioNumber());
		assertEquals("", folio.getPrice());
		assertFalse(folio.updateWith(folio.modificationKey, update));
		assertEquals(3, names.size());

		// (2) a keyed setter refuses a key that is neither the folio's nor the library's
		try {
			folio.setViewable(new ModificationKey(), true);
			fail("expected IllegalArgumentException");
		} catch (IllegalArgumentException expected) {
			assertFalse(folio.isViewable());
		}
	}
}
