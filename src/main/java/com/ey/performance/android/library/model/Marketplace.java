package com.ey.performance.android.library.model;

/**
 * Enumeration used to differentiate between marketplaces
 *
 */
public enum Marketplace {
	/**
	 * NONE is a separate value from the three named marketplaces.
	 */
	AMAZON, GOOGLE, SAMSUNG, NONE
}
