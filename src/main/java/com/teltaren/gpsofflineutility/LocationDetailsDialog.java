/*
 * Builds a popup for one stored location, read by id from the LocationStore singleton during
 * construction, and shows its name, description, group, coordinates and accuracy. Coordinates
 * follow the same stored display mode that CoordinatesInputDialog reads. Edit hands over to
 * LocationEditDialog and closes this popup, while Delete asks for confirmation, removes the entry
 * and closes both dialogs. Both paths end by calling the RefreshListener, the edit path only once
 * the edit dialog reports a saved change.
 */
package com.teltaren.gpsofflineutility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltaren.gpsofflineutility.callbacks.LocationObserver;
import com.teltaren.gpsofflineutility.callbacks.RefreshListener;

public class LocationDetailsDialog {
	AlertDialog dialog;
	RefreshListener listener;
	
	public LocationDetailsDialog(final MainActivity activity, RefreshListener listener, final int poiID) {
		this.listener = listener;
		LayoutInflater layoutInflater = (LayoutInflater) 
	            activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View popupView = layoutInflater.inflate(R.layout.details_popup, null,false);
		dialog = new AlertDialog.Builder(activity)
		.setView(popupView)
		.create();
		dialog.setCanceledOnTouchOutside(false);
		
		LocationStore database = LocationStore.getInstance(activity);
		// The data is read once here and written into the views, so later changes to the store
		// don't show in an open popup.
		SavedLocation savedLocation = database.getLocation(poiID);
		
		TextView name = (TextView) popupView.findViewById(R.id.popupName);
		name.setText(savedLocation.name);
		
		TextView description = (TextView) popupView.findViewById(R.id.popupDescription);
		description.setText(savedLocation.description);
		if (savedLocation.description == null || savedLocation.description.equals("")) {
			description.setText(R.string.noDescriptionAvailable);	
		}
		// Three lines with a scrolling movement method keep a long description inside a fixed area
		// the user can scroll through.
		description.setLines(3);
		description.setMovementMethod(new ScrollingMovementMethod());

		TextView group = (TextView) popupView.findViewById(R.id.popupGroup);
		// Only a GroupedLocation carries a group; any other SavedLocation shows the unknown text.
		if (savedLocation instanceof GroupedLocation) {			
			GroupedLocation groupedLocation = (GroupedLocation) savedLocation;
			group.setText(groupedLocation.group);
		} else {
			group.setText(activity.getString(R.string.unknown));
		}
		
		SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.displayPref), Context.MODE_PRIVATE);
		
		TextView latitude = (TextView) popupView.findViewById(R.id.popupLatitude);
		// With no stored mode, the default 0 is Location.FORMAT_DEGREES, which gives decimal
		// degrees.
		latitude.setText(Location.convert(savedLocation.latitude, preferences.getInt(activity.getString(R.string.displayMode), 0)));
		
		TextView longitude = (TextView) popupView.findViewById(R.id.popupLongitude);
		longitude.setText(Location.convert(savedLocation.longitude, preferences.getInt(activity.getString(R.string.displayMode), 0)));
		
		TextView accuracy = (TextView) popupView.findViewById(R.id.popupAccuracy);
		// Accuracy 0 is what CoordinatesInputDialog gives typed-in points, so it is shown as set
		// by the user instead of as a number.
		if (savedLocation.accuracy == 0.0) {
			accuracy.setText(R.string.locationSetByUser);
		} else {
			accuracy.setText(Double.toString(savedLocation.accuracy));
		}
		
		Button ok = (Button) popupView.findViewById(R.id.popupOk);
		ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		
		Button edit = (Button) popupView.findViewById(R.id.bEdit);
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The edit dialog receives the id, not the loaded object, and looks the location
				// up again; the toast and refresh run only if that dialog saves.
				new LocationEditDialog(activity, new LocationObserver() {
					
					@Override
					public void onLocationChanged(SavedLocation s) {
						Toast.makeText(activity, R.string.locationEdited, Toast.LENGTH_SHORT).show();
						LocationDetailsDialog.this.listener.onRefresh();
						
					}
				}, poiID).show();
				// This popup closes right away, yet the observer above still reaches the listener
				// afterwards.
				dialog.dismiss();
			}
		});
		
		Button delete = (Button) popupView.findViewById(R.id.bDelete);
		delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second, framework AlertDialog confirms the delete; setButton is its positive
				// button and setButton2 its negative one.
				final android.app.AlertDialog deleteDialogue = new android.app.AlertDialog.Builder(activity).create();
				deleteDialogue.setIcon(R.drawable.ic_launcher);
				deleteDialogue.setTitle(activity.getString(R.string.reallyDeleteLocation));
				
				deleteDialogue.setButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	LocationStore.getInstance(activity).removeLocation(activity, poiID);
						Toast.makeText(activity, activity.getString(R.string.locationDeleted), Toast.LENGTH_SHORT).show();
						deleteDialogue.dismiss();
						// The click parameter named dialog hides the field, so the outer popup is
						// reached through LocationDetailsDialog.this.
						LocationDetailsDialog.this.dialog.dismiss();
						LocationDetailsDialog.this.listener.onRefresh();
						}		        	
			    }); 
			  
				deleteDialogue.setButton2(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							 
			        public void onClick(DialogInterface dialog, int which) {
			        	deleteDialogue.dismiss();
					}
			    });
				
				deleteDialogue.show();
			}
		});
	}
	
	public void show() {
		dialog.show();
	}
}
