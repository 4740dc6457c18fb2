package com.ey.performance.android.model;

/**
 * Device or rendition orientation. Stored by name; the lower-case name is used in URLs.
 */
public enum Orientation {
	PORTRAIT, LANDSCAPE
}
