package com.teltaren.gpsofflineutility.callbacks;

import com.teltaren.gpsofflineutility.SavedLocation;

/**
 * Told when a saved location has changed.
 */
public interface LocationObserver {
	/**
	 * Receives the changed entry itself, not its position in the store.
	 */
	void onLocationChanged(SavedLocation location);
}
