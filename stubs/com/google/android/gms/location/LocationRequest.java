// Stand-in for Google Play services' LocationRequest: no Play services program runs here;
// it keeps the interval and priority the app asks for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    /**
     * The default here is high accuracy; the real default is balanced power.
     */
    int priority = PRIORITY_HIGH_ACCURACY;

    /** Interval in milliseconds. */
    public LocationRequest a(long interval) {
        this.interval = interval;
        return this;
    }

    /** Priority. */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }
}
