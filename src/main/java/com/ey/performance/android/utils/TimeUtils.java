/*
 * Returns wall-clock milliseconds through an injectable singleton.
 */
package com.ey.performance.android.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
	@Inject
	public TimeUtils() {
	}

	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
