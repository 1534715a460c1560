/*
 * Shows a hybrid Google map with one marker per stored location and handles taps on it. The map
 * arrives asynchronously in onMapReady, and refreshMarkers may only run once `map` is set. An
 * integer `mode` field, changed by the add and delete buttons and cleared by resetMode, decides
 * what a tap does. A map tap in add mode opens a save dialog. A marker tap opens details in normal
 * mode, or a delete confirmation in delete mode. Each marker's text carries its store index, which
 * the marker listener parses back.
 */
package com.teltaren.gpsofflineutility;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltaren.gpsofflineutility.callbacks.RefreshListener;
import com.teltaren.gpsofflineutility.callbacks.SaveCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapTabFragment extends Fragment implements OnMapReadyCallback {
    LinearLayout rootLayout;
    Button addButton;
    Button deleteButton;
    LocationStore locationStore;
    GoogleMap map;
    int mode; //NONE = 0, ADD = 1, DELETE = -1

    /**
     * Rebuilds all markers from the store's current contents. The selected location, matched by
     * identity, gets the target icon, and every other location gets the plain marker.
     */
    private void refreshMarkers() {
        map.a();
        map.setOnMarkerClickListener(new MarkerClickListener());
        SavedLocation currentLocation;
        BitmapDescriptor markerIcon;
        for (int currentIndex = 0; currentIndex < locationStore.locationCount(); currentIndex++) {
            currentLocation = locationStore.getLocation(currentIndex);
            if (LocationStore.getInstance(getActivity()).getSelected() == currentLocation) {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.target_marker);
            } else {
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.location_marker);
            }
            // The marker text holds the location index, which the click listener reads back.
            map.addMarker(new MarkerOptions().position(new LatLng(currentLocation.latitude, currentLocation.longitude)).a(Integer.toString(currentIndex)).icon(markerIcon).a(0.5f, 0.5f));
        }
    }

    /**
     * The map is requested only while none has been delivered. The result comes back through
     * onMapReady on this fragment.
     */
    private void setupMap(LinearLayout rootLayout, Bundle savedInstanceState) {
        if (this.map == null) {
            ((MapFragment) MainActivity.fragmentManager.findFragmentById(R.id.map)).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // The call below runs only when fine location permission has been granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            this.map.a(true);
        }
        Location current = MainActivity.locationTracker.getLocation();
        // With a fix, the camera update is built for the current position at zoom 15. Without a
        // fix, no camera update is made.
        if (current != null) {
            this.map.a(CameraUpdateFactory.newLatLngZoom(new LatLng(current.getLatitude(), current.getLongitude()), 15));
        }
        this.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        this.map.setOnMapClickListener(new MapClickListener());
        // Markers are drawn only here and after later changes, because before this point `map` is
        // null.
        refreshMarkers();
    }

    private void showAdInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog adInfoDialog = builder.create();
        adInfoDialog.setIcon(R.drawable.ic_launcher);
        adInfoDialog.setTitle(getString(R.string.newAd));
        adInfoDialog.setMessage(getString(R.string.newAddMessage));
        // The interstitial is requested only from the OK button, and not when the dialog is
        // dismissed in another way.
        adInfoDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity) getActivity()).maybeShowInterstitial();
            }
        });
        adInfoDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootLayout == null) {
            rootLayout = (LinearLayout) inflater.inflate(R.layout.tab_fragment_map, container, false);
            locationStore = LocationStore.getInstance(getContext());
            setupMap(rootLayout, savedInstanceState);
            addButton = (Button) rootLayout.findViewById(R.id.bAddLocation);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Entering add mode first resets the mode, which restores the delete button's
                    // label. Pressing add again while in add mode just leaves it.
                    if (mode != 1) {
                        resetMode();
                        mode = 1;
                        Toast.makeText(getContext(), R.string.tapLocationToAdd, Toast.LENGTH_SHORT).show();
                        addButton.setText(R.string.cancelAddLocation);
                    } else {
                        resetMode();
                    }
                }
            });
            deleteButton = (Button) rootLayout.findViewById(R.id.bDeleteLocation);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The delete button follows the same toggle as add: enter delete mode, or
                    // leave it if already in it.
                    if (mode != -1) {
                        resetMode();
                        mode = -1;
                        Toast.makeText(getContext(), R.string.tapLocationToDelete, Toast.LENGTH_SHORT).show();
                        deleteButton.setText(R.string.cancelDeleteLocation);
                    } else {
                        resetMode();
                    }
                }
            });
        }
        return rootLayout;
    }

    /**
     * Returns to normal tap handling and restores both labels. The buttons must already be
     * inflated.
     */
    public void resetMode() {
        mode = 0;
        deleteButton.setText(getString(R.string.deleteLocation));
        addButton.setText(getString(R.string.addLocation));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            // On the first visible showing, the info dialog appears and a stored flag is set, so
            // it is not shown again. After that, each showing calls maybeShowInterstitial instead.
            // A showing before the fragment is attached to its activity is skipped.
            if (!activity.preferences.getBoolean(getString(R.string.hasShownAdInfo), false)) {
                showAdInfoDialog();
                activity.preferences.edit().putBoolean(getString(R.string.hasShownAdInfo), true).apply();
            } else {
                activity.maybeShowInterstitial();
            }
        }
        // Markers are refreshed on each visible showing, but only once the map has been delivered.
        if (map != null && isVisibleToUser && getActivity() != null) {
            refreshMarkers();
        }
    }


    private class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(final Marker marker) {
            // The index comes from the marker text written in refreshMarkers.
            final int locationIndex = Integer.parseInt(marker.a());
            // Mode 0 opens details, and mode -1 asks for delete confirmation. In add mode, a
            // marker tap does nothing more than consume the event.
            if (mode == 0) {
                new LocationDetailsDialog((MainActivity) getActivity(), new RefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshMarkers();
                    }
                }, locationIndex).show();
            } else if (mode == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final AlertDialog dialog = builder.create();
                dialog.setIcon(R.drawable.ic_launcher);
                dialog.setTitle("Really delete " + locationStore.getLocation(locationIndex).name + "?");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        // After removal, the markers are rebuilt from the store so that each
                        // marker's index text refers to the current entries.
                        locationStore.removeLocation(getContext(), locationIndex);
                        refreshMarkers();
                        resetMode();
                        dialog.dismiss();
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Cancelling also ends delete mode, so every confirmation dialog closed by
                        // a button ends the mode.
                        resetMode();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            // Returning true tells the map the event is handled, so its default marker behaviour
            // does not run.
            return true;
        }
    }

    private class MapClickListener implements GoogleMap.OnMapClickListener {

        @Override
        public void onMapClick(LatLng point) {
            // Taps are ignored unless add mode is active.
            if (mode == 1) {
                map.b();
                Location pointLocation = new Location(android.location.LocationManager.GPS_PROVIDER);
                pointLocation.setLatitude(point.latitude);
                pointLocation.setLongitude(point.longitude);
                // The point comes from a map tap and not from a sensor, so it is given the GPS
                // provider name and an accuracy of 0.
                pointLocation.setAccuracy(0);
                new SaveLocationDialog(getActivity(), pointLocation, new SaveCallback() {
                    @Override
                    public void onSaved() {
                        Toast.makeText(getActivity(), getString(R.string.locationSaved), Toast.LENGTH_LONG).show();
                        refreshMarkers();
                    }
                }).show();
                // Add mode ends as soon as the dialog opens, whether or not the location is saved.
                // Markers are refreshed only in onSaved.
                resetMode();
            }
        }
    }
}
