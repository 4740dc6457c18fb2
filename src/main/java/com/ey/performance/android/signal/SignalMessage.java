/*
 * Pairs dispatched data with the object that sent it, storing both exactly as given.
 */
package com.ey.performance.android.signal;

public class SignalMessage<T>
{
	private T _data;
	private Object _sender;
	
	public SignalMessage(T data, Object sender)
	{
		_data = data;
		_sender = sender;
	}
	
	public T getData()
	{
		return _data;
	}
	
	public Object getSender()
	{
		return _sender;
	}
}
