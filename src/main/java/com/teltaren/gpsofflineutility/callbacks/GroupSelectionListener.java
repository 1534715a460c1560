package com.teltaren.gpsofflineutility.callbacks;

/**
 * Receives the index of the group chosen in GroupSelectDialog.
 */
public interface GroupSelectionListener {
	/**
	 * Receives only the index, not the group itself.
	 */
	void onGroupSelected(int index);
}
