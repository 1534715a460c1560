// Stand-in for Google Maps' GoogleMap: no map is drawn here; it keeps its markers and the app's
// two listeners in public fields, so a test plays a tap by calling the app's own listener.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<>();
    public OnMapClickListener mapClickListener;
    public OnMarkerClickListener markerClickListener;

    boolean myLocationEnabled;
    CameraUpdate camera;
    /**
     * This starts at 0 here; a real map starts as MAP_TYPE_NORMAL.
     */
    int mapType;

    GoogleMap() {
    }

    /** Clear: removes every marker. */
    public void a() {
        markers.clear();
    }

    /** My-location layer on or off. */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Move the camera. */
    public void a(CameraUpdate update) {
        camera = update;
    }

    /** Stop the camera animation: nothing is ever animated here. */
    public void b() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
