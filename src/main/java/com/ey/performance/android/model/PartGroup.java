package com.ey.performance.android.model;

import com.ey.performance.android.signal.collection.SignalingMap;

/**
 * A model object that groups folio parts, keyed by part id.
 */
public interface PartGroup<T> {
	SignalingMap<String, FolioPart<?>> getPartsMap();
}
