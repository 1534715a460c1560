/*
 * Shows a dialog that lists the shared LocationStore's groups as radio buttons and lets the user
 * add a group in a nested popup, delete the checked group after a confirmation, or pick one. After
 * each add or delete, refreshGroups rebuilds the list, so each radio id always equals the group's
 * current index in the store's sorted list. On selection in view-all mode, the store's filterGroup
 * is set first; then the callback gets the checked id and the dialog closes. The first radio
 * button uses the id Integer.MAX_VALUE to mean "all locations" or "ungrouped" rather than a real
 * group.
 */
package com.teltaren.gpsofflineutility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.teltaren.gpsofflineutility.callbacks.GroupSelectionListener;

/**
 * A dialog for both selecting and editing the list of groups
 * 
 */
public class GroupSelectDialog {
	Activity activity;
	LinearLayout layout;
	AlertDialog dialog;
	GroupSelectionListener callback;
	LocationStore store;
	
	/**
	 * if true, show "show all locations" option and set view filter when returning
	 */
	boolean viewAllMode;

	RadioGroup groupList;

	/**
	 * Rebuilds every radio button from the store. A group's button id is its index in the store's
	 * sorted group list, so ids shift whenever a group is added or removed. An id read before a
	 * refresh can name a different group afterwards.
	 */
	public void refreshGroups() {
		groupList.removeAllViews();
		groupList.clearCheck();

		RadioButton rb = new RadioButton(activity);
		// Integer.MAX_VALUE keeps the first entry apart from the real ids 0 to groupCount-1; the
		// delete and select handlers test for this value.
		rb.setId(Integer.MAX_VALUE);
		if (viewAllMode)
			rb.setText(R.string.viewAllLocations);
		else
			rb.setText(R.string.ungrouped);
		groupList.addView(rb);

		for (int i = 0; i < store.groupCount(); i++) {
			rb = new RadioButton(activity);
			rb.setText(store.getGroup(i));
			rb.setId(i);
			groupList.addView(rb);
		}
	}

	public GroupSelectDialog(final Activity activity,
			GroupSelectionListener callback, boolean viewAllMode) {
		this.activity = activity;
		this.callback = callback;
		this.viewAllMode = viewAllMode;

		layout = (LinearLayout) activity.getLayoutInflater().inflate(
				R.layout.selectgroup, null);
		dialog = new AlertDialog.Builder(this.activity).setView(layout).create();
		dialog.setCanceledOnTouchOutside(false);

		store = LocationStore.getInstance(activity);

		groupList = (RadioGroup) layout.findViewById(R.id.rgGroups);
		if (viewAllMode)
		((TextView) layout.findViewById(R.id.tvTitle))
				.setText("Select group to view");

		// Must run after groupList is looked up, because it fills that RadioGroup.
		refreshGroups();

		Button newGroup = (Button) layout.findViewById(R.id.bNewGroup);
		newGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View popupViewArea = inflater.inflate(R.layout.addgroup_popup, null,
								false);
				final AlertDialog popup = new AlertDialog.Builder(activity).setView(
						popupViewArea).create();
				popup.setCanceledOnTouchOutside(false);

				final EditText groupName = (EditText) popupViewArea.findViewById(R.id.etGroupName);
				Button addGroup = (Button) popupViewArea
						.findViewById(R.id.bAddGroup);
				addGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String name = groupName.getText().toString();

						// An empty name is rejected. The duplicate check below uses the store's
						// exact string match, so "Home" and "home" can both exist.
						if (name.length() == 0) {
							Toast.makeText(activity,
									R.string.pleaseEnterName, Toast.LENGTH_SHORT)
									.show();
						}

						else if (store.hasGroup(name)) {
							Toast.makeText(activity,
									R.string.groupAlreadyExists,
									Toast.LENGTH_SHORT).show();
						} else {
							// addGroup sorts and saves the list. The refresh then shows the new
							// name in its sorted place, with renumbered ids.
							store.addGroup(activity, name);
							refreshGroups();
							popup.dismiss();
						}
					}
				});

				Button cancelAdd = (Button) popupViewArea
						.findViewById(R.id.bCancel);
				cancelAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});

				popup.show();
			}
		});

		Button deleteGroup = (Button) layout
				.findViewById(R.id.bDeleteGroup);
		deleteGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captured once so the confirm handlers delete the group that was checked when
				// this button was pressed.
				final int checkedRadioButtonId = groupList
						.getCheckedRadioButtonId();
				// -1 means nothing is checked. The Integer.MAX_VALUE entry is not a real group, so
				// it is refused here as well.
				if (checkedRadioButtonId < 0
						|| checkedRadioButtonId == Integer.MAX_VALUE) {
					Toast.makeText(activity, R.string.noGroupSelected,
							Toast.LENGTH_SHORT).show();

				} else {
					final android.app.AlertDialog confirmDialog = new android.app.AlertDialog.Builder(
							activity).create();
					confirmDialog.setIcon(R.drawable.ic_launcher);
					confirmDialog
							.setTitle(activity.getString(R.string.deleteGroup));
					confirmDialog
							.setMessage(activity
									.getString(R.string.deleteAllLocationsMessage));
					// The positive button passes true, which removes every location in the group.
					// The neutral button passes false, which relabels those locations with the
					// ungrouped string.
					confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							activity.getString(R.string.deleteLocations),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									store.removeGroup(activity,
											checkedRadioButtonId, true);
									refreshGroups();
									confirmDialog.dismiss();
								}
							});
					confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
							activity.getString(R.string.setToUngrouped),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									store.removeGroup(activity,
											checkedRadioButtonId, false);
									refreshGroups();
									confirmDialog.dismiss();
								}

							});
					confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							activity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									confirmDialog.dismiss();
								}
							});
					confirmDialog.show();
				}
			}
		});

		Button selectGroup = (Button) layout
				.findViewById(R.id.bSelectGroup);
		selectGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checkedRadioButtonId = groupList
						.getCheckedRadioButtonId();
				// Only -1 is refused here, so unlike delete, the first (sentinel) entry can be
				// chosen.
				if (checkedRadioButtonId == -1) {
					Toast.makeText(activity, R.string.pleaseSelectGroup,
							Toast.LENGTH_SHORT).show();
				} else {
					if (viewAllMode) {
						// The sentinel clears the filter, and null means all locations are shown.
						// Any other id is turned into the group's name while the ids still match
						// the store.
						if (checkedRadioButtonId == Integer.MAX_VALUE)
							store.filterGroup = null;
						else
							store.filterGroup = store
									.getGroup(checkedRadioButtonId);
					}

					// The listener gets the raw radio id, which includes Integer.MAX_VALUE for the
					// first entry; store.getGroup returns null for that id.
					callback.onGroupSelected(checkedRadioButtonId);
					dialog.dismiss();
				}
			}
		});

		Button cancelSelect = (Button) layout.findViewById(R.id.bBack);
		cancelSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
