// Stand-in for Google Maps' Marker: no map is drawn here; a marker GoogleMap.addMarker keeps,
// with the title, position and icon of the MarkerOptions it was made from.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final BitmapDescriptor icon;
    private final String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        title = options.title;
    }

    /** Title. */
    public String a() {
        return title;
    }
}
