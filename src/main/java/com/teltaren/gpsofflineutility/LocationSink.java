package com.teltaren.gpsofflineutility;

import android.location.Location;

/**
 * Receives azimuth updates and new Locations.
 */
public interface LocationSink {
	public void onAzimuthChanged(float azimuth);
	public void onLocationPicked(Location location);
	
}
