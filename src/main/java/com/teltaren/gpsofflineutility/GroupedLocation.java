/*
 * Adds a group name to SavedLocation; the second constructor copies latitude, longitude and
 * accuracy out of a platform Location, widening its float accuracy to double.
 */
package com.teltaren.gpsofflineutility;

import android.location.Location;

public class GroupedLocation extends SavedLocation {
	String group;
	
	public GroupedLocation(double latitude, double longitude, double accuracy, String name, String description, String group) {
		super(latitude, longitude, accuracy, name, description);
		this.group = group;
	}

	public GroupedLocation(Location location, String name, String description, String group) {
		super(location.getLatitude(), location.getLongitude(), location.getAccuracy(), name, description);
		this.group = group;
	}
}
