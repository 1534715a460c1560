package com.teltaren.gpsofflineutility.callbacks;

/**
 * Told when a location has been saved.
 */
public interface SaveCallback {
	/**
	 * Carries no data about what was saved or where.
	 */
	void onSaved();
}
