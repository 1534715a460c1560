// Stand-in for Google Play services' fused location provider (the type of h.b): no Play services
// program runs here; it hands on to android.location.LocationManager's GPS provider, reached
// through the client's application Context.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProvider {
    // Each app listener and the Android listener that forwards to it.
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProvider() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /** Request updates (the app checks the location permission first). */
    @SuppressLint("MissingPermission")
    public void a(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.get(listener);
        if (forwarder == null) {
            forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                @SuppressWarnings("deprecation")
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            forwarders.put(listener, forwarder);
        }
        // Only the interval is used and fixes come from GPS alone; the real fused provider honours
        // the priority and mixes other sources.
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f,
                forwarder, Looper.getMainLooper());
    }

    /** The last fix, or null. */
    @SuppressLint("MissingPermission")
    public Location a(GoogleApiClient client) {
        return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** Remove updates. */
    public void a(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null)
            manager(client).removeUpdates(forwarder);
    }
}
