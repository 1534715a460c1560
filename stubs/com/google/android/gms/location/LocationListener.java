// Stand-in for Google Play services' fused-location LocationListener: no Play services program
// runs here; h.b hands it the fixes of Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
