// Stand-in for Google Play services' LocationServices (here named h): no Play services program
// runs here; a is the API token for addApi, b the fused provider, which uses Android's GPS provider.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class h {
    public static final Api a = new Api("LocationServices.API");
    public static final FusedLocationProvider b = new FusedLocationProvider();

    private h() {
    }
}
