/*
 * Checks that a handler added with addOnce receives only the first of two dispatches, and that a
 * handler removed before any dispatch receives none.
 */
package com.ey.performance.android.signal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalFactoryTest
{
	@Test
	public void addOnceRunsOnceAndRemovedHandlerDoesNotRun()
	{
		SignalFactory.SignalImpl<String> signal = new SignalFactory().createSignal();
		final List<String> once = new ArrayList<String>();
		final List<String> removed = new ArrayList<String>();
		Signal.Handler<String> onceHandler = new Signal.Handler<String>() {
			@Override
			public void onDispatch(String data) { once.add(data); }
		};
		Signal.Handler<String> removedHandler = new Signal.Handler<String>() {
			@Override
			public void onDispatch(String data) { removed.add(data); }
		};
		signal.addOnce(onceHandler);
		signal.add(removedHandler);
		signal.remove(removedHandler);

		// Two dispatches are needed to show that the once handler is dropped after its first call.
		signal.dispatch("first");
		signal.dispatch("second");

		assertEquals(1, once.size());
		assertEquals("first", once.get(0));
		assertEquals(0, removed.size());
	}
}
