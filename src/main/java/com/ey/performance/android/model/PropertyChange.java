package com.ey.performance.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable record of one property change, dispatched in lists on the models' changed signals.
 */
public class PropertyChange<T> {

	private final Object _changedObject;
	private final String _propertyName;
	private final Object _oldValue;
	private final Object _newValue;

	public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		_changedObject = changedObject;
		_propertyName = propertyName;
		_oldValue = oldValue;
		_newValue = newValue;
	}

	/**
	 * The list is mutable, so callers can append calculated changes to it.
	 */
	public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
		List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
		list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
		return list;
	}

	@SuppressWarnings("unchecked")
	public T getChangedObject() {
		return (T) _changedObject;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public Object getOldValue() {
		return _oldValue;
	}

	public Object getNewValue() {
		return _newValue;
	}

	@Override
	public String toString() {
		return "[PropertyChange " + _propertyName + ": " + _oldValue + " -> " + _newValue + "]";
	}
}
