/*
 * Loads a location by id from the LocationStore and prefills the name and description fields and a
 * group label. The label changes only through onGroupSelected, which turns the chosen index into a
 * group name. Saving writes all three values back through updateLocation, closes the dialog and
 * then tells the LocationObserver, while cancel closes without writing.
 */
package com.teltaren.gpsofflineutility;

import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaren.gpsofflineutility.callbacks.GroupSelectionListener;
import com.teltaren.gpsofflineutility.callbacks.LocationObserver;

/**
 * Edits the name, description and group of a stored location; the group is chosen through
 * GroupSelectDialog, which reports back via onGroupSelected.
 */
public class LocationEditDialog  implements GroupSelectionListener {
	MainActivity activity;
	LocationStore database;
	LocationObserver listener;
	int locationId;
	SavedLocation location;
	EditText nameField;
	EditText descriptionField;
	TextView groupView;
	AlertDialog dialog;
	
	public LocationEditDialog(MainActivity activity, LocationObserver listener, int locationId) {
		this.activity = activity;
		database = LocationStore.getInstance(activity);
		this.listener = listener;
		LayoutInflater inflater = activity.getLayoutInflater();
		View mainView = inflater.inflate(R.layout.edit_popup, null);
		this.locationId = locationId;
		
		dialog = new AlertDialog.Builder(activity)
			.setView(mainView)
			.create();
		
		// A null background drawable removes the window's own background behind the inflated
		// layout.
		dialog.getWindow().setBackgroundDrawable(null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCanceledOnTouchOutside(true);
		
		location = database.getLocation(this.locationId);
		nameField = (EditText) mainView.findViewById(R.id.etLocationName);
		nameField.setText(location.name);
		descriptionField = (EditText) mainView.findViewById(R.id.etLocationDescription);
		descriptionField.setText(location.description);
		groupView = (TextView) mainView.findViewById(R.id.tvGroup);
		
		if (location instanceof GroupedLocation) {			
			GroupedLocation groupedLocation = (GroupedLocation) location;
			groupView.setText(groupedLocation.group);
		} else {
			groupView.setText(activity.getString(R.string.unknown));
		}
		
		Button edit = (Button) mainView.findViewById(R.id.bEditLocation);
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				database.updateLocation(LocationEditDialog.this.activity, LocationEditDialog.this.locationId, nameField.getText().toString(), 
						descriptionField.getText().toString(), (String) groupView.getText());
				dialog.dismiss();
				// The observer receives the object loaded at construction, and only after the
				// update has been written and the dialog dismissed.
				LocationEditDialog.this.listener.onLocationChanged(location);
			}
		});
		
		Button group = (Button) mainView.findViewById(R.id.bGroup);
		group.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new GroupSelectDialog(LocationEditDialog.this.activity, LocationEditDialog.this, false).show();
			}
		});
		
		Button cancel = (Button) mainView.findViewById(R.id.bCancel);
		cancel.setOnClickListener(new OnClickListener() {
			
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
		String group = database.getGroup(index);
		if (group != null) {
			this.groupView.setText(group);
		} else {
			this.groupView.setText(activity.getString(R.string.unknown));
		}
	}
}
