// Stand-in for Google Mobile Ads' AdView: no ad network is reached here;
// it is a plain 50dp grey box reading "Ad", usable in an XML layout.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFDDDDDD);
        setHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
    }

    /** There is no ad to fetch; the box stays as it is. */
    public void loadAd(AdRequest request) {
    }
}
