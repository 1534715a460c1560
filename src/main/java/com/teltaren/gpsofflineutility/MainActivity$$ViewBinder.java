/*
 * Finds the main layout and the banner ad view in the given source and assigns them to the
 * activity's rlRoot and adView fields. unbind sets both fields back to null, so the activity keeps
 * no references to views from a finished layout.
 */
package com.teltaren.gpsofflineutility;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdView;

/**
 * Binds the annotated views of {@link MainActivity}.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements ButterKnife.ViewBinder<T> {

  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    target.rlRoot = finder.castView((View) finder.findRequiredView(source, R.id.main_layout,
        "field 'rlRoot'"), R.id.main_layout, "field 'rlRoot'");

    target.adView = finder.castView((View) finder.findRequiredView(source, R.id.adView,
        "field 'adView'"), R.id.adView, "field 'adView'");
  };

  public void unbind(final T target) {
    target.rlRoot = null;
    target.adView = null;
  }
}
