package com.teltaren.gpsofflineutility.callbacks;

/**
 * Asked to rebuild its view after the saved locations changed.
 */
public interface RefreshListener {
	/**
	 * Carries no data, so the listener must fetch the current state itself.
	 */
	void onRefresh();
}
