package com.teltaren.gpsofflineutility.callbacks;

import android.location.Location;

/**
 * Receives a location picked by the user, such as typed coordinates.
 */
public interface LocationCallback {
	/**
	 * Receives a whole Location, so its time, accuracy and provider travel with the coordinates.
	 */
	void onLocationPicked(Location location);
}
