/*
 * Maps distribution states to lowercase strings: toString returns the string, and fromString
 * matches ignoring case (for example, "Test" gives TEST), throwing IllegalArgumentException on
 * null or unknown input.
 */
package com.ey.performance.android.model;

public enum DistributionState {
	DISABLED("disabled"),
	TEST("test"),
	PRODUCTION("production")
	;
	
	private String _name;
	
	private DistributionState(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}

	public static DistributionState fromString(String s) {
		if (s != null) {
			for (DistributionState t : DistributionState.values()) {
				if (s.equalsIgnoreCase(t.toString())) {
					return t;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown state");
	}
}
