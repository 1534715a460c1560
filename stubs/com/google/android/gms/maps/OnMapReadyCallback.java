// Stand-in for Google Maps' OnMapReadyCallback: no map is drawn here;
// MapFragment.getMapAsync answers through it with its one GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
