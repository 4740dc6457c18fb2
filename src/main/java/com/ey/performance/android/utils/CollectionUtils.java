package com.ey.performance.android.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public class CollectionUtils {

	/**
	 * Returns a new, mutable set of all values in the array.
	 */
	public static <T> Set<T> sparseArrayToSet(SparseArray<T> array) {
		Set<T> set = new HashSet<T>(array.size());
		for (int i = 0; i < array.size(); i++) {
			set.add(array.valueAt(i));
		}
		return set;
	}
}
