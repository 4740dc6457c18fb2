/*
 * Creates signals whose handlers are kept as keys of a WeakHashMap, with a Boolean marking
 * one-shot handlers. dispatch copies the handlers under the signal's lock, dropping one-shot
 * entries as it goes, and then calls them outside the lock. This lets a handler add or remove
 * handlers during dispatch without concurrent modification. Because keys are weak, a handler with
 * no other strong reference can vanish without remove being called.
 */
package com.ey.performance.android.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
	@Inject
	public SignalFactory()
	{
	}
	
	public <T> SignalImpl<T> createSignal()
	{
		return new SignalImpl<T>();
	}
	
	public static class SignalImpl<T_> implements Signal<T_>
	{
		private WeakHashMap<Handler<T_>, Boolean> _listeners = new WeakHashMap<Handler<T_>, Boolean>();
		
		private SignalImpl() { }
		
		@Override
		public void add(Handler<T_> trigger) {
			synchronized (this) {
				// Re-adding an existing handler overwrites its flag, e.g. add after addOnce makes
				// it persistent.
				_listeners.put(trigger, false);
			}
		}

		@Override
		public void addOnce(Handler<T_> trigger) {
			synchronized (this) {
				_listeners.put(trigger, true);
			}
		}

		@Override
		public void remove(Handler<T_> trigger) {
			synchronized (this) {
				_listeners.remove(trigger);
			}
		}

		@Override
		public void removeAll() {
			synchronized (this) {
				_listeners.clear();
			}
		}
		
		public void dispatch(T_ data)
		{
			List<Handler<T_>> triggers = new ArrayList<Signal.Handler<T_>>();
			
			synchronized (this) {
				Iterator<Map.Entry<Handler<T_>, Boolean>> i = _listeners.entrySet().iterator();
				
				while (i.hasNext())
				{
					Map.Entry<Handler<T_>, Boolean> listener = i.next();
					
					triggers.add(listener.getKey());
					
					// one-shot handlers are removed once collected
					if (listener.getValue())
					{
						i.remove();
					}
				}
			}

			// Calls run in the map's iteration order, which WeakHashMap does not define.
			for (Handler<T_> handler : triggers) {
				handler.onDispatch(data);
			}
		}
	}
}
