/*
 * Collects a name, description and group for one fix and adds it to LocationStore as a
 * GroupedLocation, then tells the SaveCallback. The group is picked through a GroupSelectDialog
 * with this object as its listener. The picked name is written into groupLabel, and the label's
 * text is what gets saved as the group.
 */
package com.teltaren.gpsofflineutility;

import android.app.Activity;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltaren.gpsofflineutility.callbacks.GroupSelectionListener;
import com.teltaren.gpsofflineutility.callbacks.SaveCallback;

/**
 * A dialog to get location data from a user (group, name, description) and
 * store it
 */
public class SaveLocationDialog implements GroupSelectionListener {
	Activity activity;
	LinearLayout layout;
	AlertDialog dialog;
	LocationStore store;

	Location location;

	EditText nameInput;
	EditText descriptionInput;
	TextView groupLabel;

	Button groupButton;
	Button saveButton;
	Button cancelButton;

	SaveCallback saveListener;

	public SaveLocationDialog(final Activity activity, Location l, SaveCallback s) {
		this.activity = activity;
		this.location = l;
		this.saveListener = s;

		layout = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.savelocation, null);
		dialog = new AlertDialog.Builder(this.activity).setView(layout).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_bg);

		store = LocationStore.getInstance(activity);

		nameInput = (EditText) layout.findViewById(R.id.etLocationName);
		descriptionInput = (EditText) layout
				.findViewById(R.id.etLocationDescription);

		groupLabel = (TextView) layout.findViewById(R.id.tvLocationGroup);
		// Starts with the current view filter as the group, when one is set.
		if (store.filterGroup != null)
		groupLabel.setText(store.filterGroup);
			
		groupButton = (Button) layout.findViewById(R.id.bGroup);
		groupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened with view-all mode off, so the store's filterGroup is left alone. The
				// choice comes back through onGroupSelected.
				new GroupSelectDialog(activity, SaveLocationDialog.this, false).show();
			}
		});

		saveButton = (Button) layout.findViewById(R.id.bStore);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = nameInput.getText().toString();
				String desc = descriptionInput.getText().toString();
				// The label text at the moment of saving becomes the location's group.
				String group = (String)groupLabel.getText();
				GroupedLocation loc = new GroupedLocation(location,
							name, desc, group);

				// addLocation sorts the list, keeps the current selection and saves. Only then is
				// the dialog closed and the callback told.
				store.addLocation(activity, loc);
				dialog.dismiss();
				saveListener.onSaved();
			}
		});

		cancelButton = (Button) layout.findViewById(R.id.bCancelSave);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}

	@Override
	public void onGroupSelected(int index) {
		// getGroup returns null for any index outside the group list, including the
		// Integer.MAX_VALUE id of the dialog's first entry.
		groupLabel.setText(store.getGroup(index));
	}
	
}
