package com.teltaren.gpsofflineutility;

import java.io.Serializable;

/**
 * A saved place: coordinates, the accuracy of the fix it came from (0 when set by the user),
 * name and description. Sorted by name.
 */
public class SavedLocation implements Serializable, Comparable<SavedLocation> {
	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	public double accuracy;
	public String name;
	public String description;

	public SavedLocation(double latitude, double longitude, double accuracy, String name, String description) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.name = name;
		this.description = description;
	}

	@Override
	public int compareTo(SavedLocation other) {
		// Ordering is by name alone. A null name on either side throws, and places with equal
		// names compare as 0 whatever their coordinates.
		return name.compareTo(other.name);
	}
}
