package com.ey.performance.android.signal;

/**
 * Listener registration only. Sending is left to implementations such as SignalFactory.SignalImpl.
 */
public interface Signal<T>
{
	/**
	 * Add a signal handler to listen for this signal globally
	 * @param handler	Signal handler that will be dispatched when a signal is sent
	 */
	public void add(Handler<T> handler);
	
	/**
	 * Add a signal handler to listen for this signal once
	 * @param handler	Signal handler that will be dispatched when a signal is sent, and then removed
	 */
	public void addOnce(Handler<T> handler);
	
	/**
	 * Remove a signal handler from this signal
	 * @param handler	Signal handler that should be removed
	 */
	public void remove(Handler<T> handler);
	
	/**
	 * Remove all listeners on this signal
	 */
	public void removeAll();
	
	/**
	 * Callback given the data passed to dispatch.
	 */
	public interface Handler<T_>
	{
		public void onDispatch(T_ data);
	}
}
