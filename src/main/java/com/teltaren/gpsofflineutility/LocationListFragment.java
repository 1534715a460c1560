/*
 * Builds and maintains a scrollable list of saved locations in three parallel columns: a radio
 * button for the name, a distance text and a "details" button. Rows are filtered by the store's
 * filterGroup, and sorted either by distance from the tracker's current fix or by name. Checking a
 * radio button writes that row's store index back as the store's selection. `refreshList` rebuilds
 * every row. `updateDistances` only rewrites the distance texts, and it depends on the first two
 * columns having been added in the same order.
 */
package com.teltaren.gpsofflineutility;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltaren.gpsofflineutility.callbacks.GroupSelectionListener;
import com.teltaren.gpsofflineutility.callbacks.LocationObserver;
import com.teltaren.gpsofflineutility.callbacks.RefreshListener;

import java.util.ArrayList;

/**
 * Before onCreateView runs, the view fields and `activity` are null. Callbacks that arrive earlier
 * must therefore not touch the list.
 */
public class LocationListFragment extends Fragment implements LocationObserver, GroupSelectionListener, LocationSink {
    MainActivity activity = null;
    LocationStore locationStore;
    LinearLayout rootLayout;
    LinearLayout buttonsLayout;
    LinearLayout distancesLayout;
    RadioGroup namesGroup;
    Button selectGroupButton;
    Button deleteButton;
    Button cancelButton;
    Button editButton;
    Button namesButton;
    Button distancesButton;
    TextView groupLabel;
    ImageView distancesArrow;
    ImageView namesArrow;
    /**
     * When true, rows are sorted by distance if a fix exists and the distances arrow is shown.
     * When false, rows are sorted by name.
     */
    private boolean showNames = true;

    /**
     * Does nothing without a fix. Otherwise it walks the radio buttons and reads each one's id as
     * a store index. It then writes the distance into the TextView at the same position in
     * distancesLayout.
     */
    private void updateDistances() {
        Location current = MainActivity.locationTracker.getLocation();
        if (current != null) {
            Location temp = new Location("");
            SavedLocation selected;
            int distance;
            int id;
            TextView distancesText;
            for (int i = 0; i < namesGroup.getChildCount(); i++) {
                id = namesGroup.getChildAt(i).getId();
                distancesText = ((TextView) distancesLayout.getChildAt(i));
                selected = locationStore.getLocation(id);
                temp.setLatitude(selected.latitude);
                temp.setLongitude(selected.longitude);
                // distanceTo returns metres as a float, and the cast truncates it. For example,
                // 152.7 m is shown as "152" followed by the metres abbreviation.
                distance = (int) (current.distanceTo(temp));
                distancesText.setText(distance + getString(R.string.metersAbbreviation));
                if (showNames && 0 > distance) {
                    refreshList();
                    return;
                }
            }
        }
    }

    /**
     * The listener is detached first so that clearing, rebuilding and re-checking rows does not
     * write a selection back into the store. It is reattached only after all rows exist.
     */
    private void refreshList() {
        namesGroup.setOnCheckedChangeListener(null);
        namesGroup.clearCheck();
        namesGroup.removeAllViews();
        buttonsLayout.removeAllViews();
        distancesLayout.removeAllViews();
        final Button[] newButtons = new Button[locationStore.locationCount()];
        // Rows are 48 density-independent pixels tall in all three columns, which keeps the
        // columns aligned. For example, at density 2.0 each row is 96 pixels.
        final float scale = getResources().getDisplayMetrics().density;
        String group = locationStore.filterGroup;
        boolean addEntry;
        if (showNames) {
            distancesArrow.setVisibility(View.VISIBLE);
            namesArrow.setVisibility(View.INVISIBLE);
        } else {
            distancesArrow.setVisibility(View.INVISIBLE);
            namesArrow.setVisibility(View.VISIBLE);
        }
        Location current = MainActivity.locationTracker.getLocation();
        ArrayList<SavedLocation> locationsList;
        // Distance ordering needs a current fix. Without one, the list falls back to name order
        // even when showNames is true.
        if (showNames && current != null) {
            locationsList = locationStore.getLocationsSortedByDistance(MainActivity.locationTracker.getLocation());
        } else {
            locationsList = locationStore.getLocationsSortedByName();
        }
        SavedLocation currentLocation;
        int validEntries = 0;
        for (int i = 0; i < locationsList.size(); i++) {
            currentLocation = locationsList.get(i);
            // A null filter shows every location. Otherwise only GroupedLocation entries whose
            // group equals the filter are shown, and plain SavedLocation entries are dropped.
            if (group == null) {
                addEntry = true;
            } else if (currentLocation instanceof GroupedLocation) {
                addEntry = group.equals(((GroupedLocation) currentLocation).group);
            } else {
                addEntry = false;
            }
            if (addEntry) {
                RadioButton newName = new RadioButton(getActivity());
                newName.setText(currentLocation.name);
                final int locationIndex = locationStore.indexOfLocation(currentLocation);
                // The radio button id is the location's index in the store, not its position in
                // the sorted list. The selection listener and updateDistances both rely on this.
                newName.setId(locationIndex);
                newName.setHeight((int) (48 * scale));

                namesGroup.addView(newName);

                newButtons[i] = new Button(getActivity());
                newButtons[i].setText(R.string.details);
                newButtons[i].setGravity(Gravity.CENTER);
                newButtons[i].setHeight((int) (48 * scale));
                buttonsLayout.addView(newButtons[i], LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                newButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetails(locationIndex);
                    }
                });
                // The stored selection is matched by equal latitude, longitude and name, not by
                // object identity.
                if (LocationStore.getInstance(activity).getSelected() != null &&
                        currentLocation.latitude == LocationStore.getInstance(activity).getSelected().latitude &&
                        currentLocation.longitude == LocationStore.getInstance(activity).getSelected().longitude &&
                        currentLocation.name.equals(LocationStore.getInstance(activity).getSelected().name)) {
                    namesGroup.check(locationIndex);
                }

                TextView newDistance = new TextView(getActivity());
                newDistance.setHeight((int) (48 * scale));
                newDistance.setGravity(Gravity.CENTER_VERTICAL);
                distancesLayout.addView(newDistance, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                validEntries++;
            }
            // This runs once per list entry, so distances are rewritten for the rows added so far
            // as the loop proceeds.
            updateDistances();
        }
        namesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The store index of the checked button becomes the store's selection.
                int currentCheckedId = namesGroup.getCheckedRadioButtonId();
                if (currentCheckedId == Integer.MAX_VALUE) {
                    LocationStore.getInstance(activity).setSelected(-1);
                } else {
                    LocationStore.getInstance(activity).setSelected(currentCheckedId);
                }
            }
        });
    }

    /**
     * The dialog's refresh callback rebuilds the whole list, so edits made in the dialog show up
     * in the rows.
     */
    private void showDetails(int index) {
        new LocationDetailsDialog((MainActivity) getActivity(), new RefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        }, index).show();
    }

    @Override
    public void onLocationPicked(Location location) {
        // A new pick only changes distances, so the rows are kept and just their texts are
        // updated.
        updateDistances();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootLayout == null) {
            rootLayout = (LinearLayout) inflater.inflate(R.layout.tab_fragment_locations, container, false);
            locationStore = LocationStore.getInstance(getActivity());
            activity = (MainActivity) getActivity();
            buttonsLayout = (LinearLayout) rootLayout.findViewById(R.id.llButtons);
            distancesLayout = (LinearLayout) rootLayout.findViewById(R.id.llDistances);
            namesGroup = (RadioGroup) rootLayout.findViewById(R.id.rgNames);
            selectGroupButton = (Button) rootLayout.findViewById(R.id.bSelectGroupToView);
            deleteButton = (Button) rootLayout.findViewById(R.id.bDeleteLocation);
            cancelButton = (Button) rootLayout.findViewById(R.id.bCancel);
            editButton = (Button) rootLayout.findViewById(R.id.bEditLocation);
            groupLabel = (TextView) rootLayout.findViewById(R.id.tvViewedGroup);
            namesButton = (Button) rootLayout.findViewById(R.id.bNames);
            distancesButton = (Button) rootLayout.findViewById(R.id.bDistances);
            distancesArrow = (ImageView) rootLayout.findViewById(R.id.ivArrowDistances);
            namesArrow = (ImageView) rootLayout.findViewById(R.id.ivArrowNames);
            namesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showNames) {
                        showNames = false;
                        refreshList();
                    }
                }
            });
            distancesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!showNames) {
                        showNames = true;
                        refreshList();
                    }
                }
            });
            selectGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new GroupSelectDialog(activity, LocationListFragment.this, true).show();
                }
            });
            refreshList();
        }
        // The layout is inflated once and reused on later calls.
        return rootLayout;
    }

    @Override
    public void onLocationChanged(SavedLocation prevSelected) {
        // A change of location data rebuilds every row, including its sorting and checked state.
        refreshList();
    }

    @Override
    public void onAzimuthChanged(float azimuth) {

    }

    @Override
    public void onGroupSelected(int groupIndex) {
        if (locationStore.getGroup(groupIndex) != null) {
            groupLabel.setText(activity.getString(R.string.shownGroup) + locationStore.getGroup(groupIndex));
        } else {
            groupLabel.setText(R.string.viewingAllLocations);
        }
        refreshList();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // `activity` is set only in onCreateView, so the list is refreshed only once its views
        // exist. The fragment also registers itself as the tracker's heading listener while
        // visible.
        if (isVisibleToUser && activity != null) {
            MainActivity.locationTracker.setHeadingListener(this);
            refreshList();
        } else {
            // The listener is cleared only if it is still this fragment, so another registration
            // is not removed.
            if (MainActivity.locationTracker.getHeadingListener() == this) {
                MainActivity.locationTracker.setHeadingListener(null);
            }
        }
    }
}
