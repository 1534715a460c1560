// Stand-in for Google Mobile Ads' AdListener: no ad network is reached here;
// a() is called when an InterstitialAd has "loaded".
package com.google.android.gms.ads;

public abstract class AdListener {
    /** Ad loaded. */
    public void a() {
    }
}
