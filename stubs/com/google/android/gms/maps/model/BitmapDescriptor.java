// Stand-in for Google Maps' BitmapDescriptor: no map is drawn here;
// it names the drawable resource a marker would show.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
