/*
 * The old value is kept here, while the new value is stored as the base class data that
 * getNewValue reads through getData.
 */
package com.ey.performance.android.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T>
{
	private T _oldValue;

	public ChangeSignalMessage(T oldValue, T newValue, Object sender)
	{
		super(newValue, sender);
		_oldValue = oldValue;
	}
	
	public T getNewValue()
	{
		return getData();
	}
	
	public T getOldValue()
	{
		return _oldValue;
	}
}
