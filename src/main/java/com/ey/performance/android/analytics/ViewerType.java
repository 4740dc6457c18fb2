/*
 * Distinguishes development and distribution viewers; toString returns the capitalized label.
 */
package com.ey.performance.android.analytics;

public enum ViewerType 
{
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution"),
	;
	
	String _type;
	private ViewerType(String type)
	{
		_type = type;
	}
	
	public String toString()
	{
		return _type;
	}
}
