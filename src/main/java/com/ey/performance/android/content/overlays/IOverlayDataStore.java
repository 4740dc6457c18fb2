package com.ey.performance.android.content.overlays;

import com.ey.performance.android.foliomodel.Overlay;

/**
 * Keeps track of overlay data. The classes implementing this interface
 * provide a means to store and look up data associated with an overlay.
 */
public interface IOverlayDataStore
{
	/**
	 * Saves the specified overlay data with the associated overlay.
	 *
	 * @param o The overlay to associate the data to.
	 * @param t The data to associate to the overlay.
	 */
	void storeDataForOverlay(Overlay o, Object t);

	/**
	 * Retrieves the data associated with the specified overlay.
	 *
	 * @param o The overlay to retrieve data for.
	 * @return The data associated with the overlay.
	 */
	Object retrieveDataForOverlay(Overlay o);
}
