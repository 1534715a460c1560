// Stand-in for Google Mobile Ads' InterstitialAd: no ad network is reached here;
// loading succeeds at once and showing shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        // This is called synchronously inside loadAd; a real ad calls back later.
        if (listener != null)
            listener.a();
    }

    /** Is loaded. */
    public boolean a() {
        return loaded;
    }

    /** Show: there is nothing to show. */
    public void b() {
    }
}
