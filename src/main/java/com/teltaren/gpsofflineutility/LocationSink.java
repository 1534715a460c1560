package com.teltaren.gpsofflineutility;

import android.location.Location;

/**
 * Receives accuracy updates and a chosen Location.
 */
public interface LocationSink {
	public void onAccuracyChanged(float accuracy);
	public void onLocationPicked(Location location);
	
}
