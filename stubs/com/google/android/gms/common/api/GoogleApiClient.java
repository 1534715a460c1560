// Stand-in for Google Play services' GoogleApiClient: no Play services program runs here;
// connecting always succeeds, answering onConnected(null) later on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        // Every API is "available" here; nothing needs to be set up for one.
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        // The stand-in connection never fails, so the listener is never called.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient b() {
            return new GoogleApiClient(context, new ArrayList<>(callbacks));
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** The Context the client was built with (the fused location stand-in reaches LocationManager through it). */
    public Context getContext() {
        return context;
    }

    /** Connect: connecting now, connected when the posted answer runs on the main thread. */
    public void b() {
        if (connected || connecting)
            return;
        connecting = true;
        mainHandler.post(() -> {
            if (!connecting)
                return; // disconnected before the answer came
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callback : callbacks)
                callback.onConnected(null);
        });
    }

    /** Disconnect. */
    public void c() {
        connected = false;
        connecting = false;
    }

    /** Is connected. */
    public boolean d() {
        return connected;
    }

    /** Is connecting. */
    public boolean e() {
        return connecting;
    }
}
