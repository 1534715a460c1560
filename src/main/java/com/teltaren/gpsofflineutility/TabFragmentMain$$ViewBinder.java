/*
 * Connects the views of a TabFragmentMain layout to that fragment's fifteen view fields, and
 * clears those fields again. bind looks up each view by its resource id in the source and casts it
 * to the field's declared type. unbind nulls the same fields in the same order. A field only holds
 * a usable view between a bind call and the matching unbind call.
 */
package com.teltaren.gpsofflineutility;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

public class TabFragmentMain$$ViewBinder<T extends com.teltaren.gpsofflineutility.TabFragmentMain> implements ButterKnife.ViewBinder<T> {
  /**
   * Each pair of calls first finds the view and then assigns it. A layout that lacks any one of
   * these ids stops binding at that id, so the fields listed after it stay unassigned.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the target field. The finder uses it in the error it reports when it
    // cannot find the required view.
    view = finder.findRequiredView(source, R.id.egoLongitude, "field 'tvEgoLongitude'");
    // castView converts the found View to the field's type, such as TextView, ImageView, Button or
    // CheckBox. The same field description identifies a mismatched type.
    target.tvEgoLongitude = finder.castView(view, R.id.egoLongitude, "field 'tvEgoLongitude'");
    view = finder.findRequiredView(source, R.id.egoLatitude, "field 'tvEgoLatitude'");
    target.tvEgoLatitude = finder.castView(view, R.id.egoLatitude, "field 'tvEgoLatitude'");
    view = finder.findRequiredView(source, R.id.accuracy, "field 'tvAccuracy'");
    target.tvAccuracy = finder.castView(view, R.id.accuracy, "field 'tvAccuracy'");
    view = finder.findRequiredView(source, R.id.targetLongitude, "field 'tvTargetLongitude'");
    target.tvTargetLongitude = finder.castView(view, R.id.targetLongitude, "field 'tvTargetLongitude'");
    view = finder.findRequiredView(source, R.id.targetLatitude, "field 'tvTargetLatitude'");
    target.tvTargetLatitude = finder.castView(view, R.id.targetLatitude, "field 'tvTargetLatitude'");
    view = finder.findRequiredView(source, R.id.targetName, "field 'tvTargetName'");
    target.tvTargetName = finder.castView(view, R.id.targetName, "field 'tvTargetName'");
    view = finder.findRequiredView(source, R.id.tvDistance, "field 'tvDistance'");
    target.tvDistance = finder.castView(view, R.id.tvDistance, "field 'tvDistance'");
    view = finder.findRequiredView(source, R.id.tvTargetLatTitle, "field 'tvTargetLatTitle'");
    target.tvTargetLatTitle = finder.castView(view, R.id.tvTargetLatTitle, "field 'tvTargetLatTitle'");
    view = finder.findRequiredView(source, R.id.tvTargetLongTitle, "field 'tvTargetLongTitle'");
    target.tvTargetLongTitle = finder.castView(view, R.id.tvTargetLongTitle, "field 'tvTargetLongTitle'");
    view = finder.findRequiredView(source, R.id.tvTargetDistanceTitle, "field 'tvTargetDistanceTitle'");
    target.tvTargetDistanceTitle = finder.castView(view, R.id.tvTargetDistanceTitle, "field 'tvTargetDistanceTitle'");
    view = finder.findRequiredView(source, R.id.targetDirection, "field 'ivTargetDirection'");
    target.ivTargetDirection = finder.castView(view, R.id.targetDirection, "field 'ivTargetDirection'");
    view = finder.findRequiredView(source, R.id.northDirection, "field 'ivNorthDirection'");
    target.ivNorthDirection = finder.castView(view, R.id.northDirection, "field 'ivNorthDirection'");
    view = finder.findRequiredView(source, R.id.bSaveCurrentLocation, "field 'bSaveCurrentLocation'");
    target.bSaveCurrentLocation = finder.castView(view, R.id.bSaveCurrentLocation, "field 'bSaveCurrentLocation'");
    view = finder.findRequiredView(source, R.id.bSaveFromCoordinates, "field 'bSaveFromCoordinates'");
    target.bSaveFromCoordinates = finder.castView(view, R.id.bSaveFromCoordinates, "field 'bSaveFromCoordinates'");
    view = finder.findRequiredView(source, R.id.cbBearing, "field 'cbBearing'");
    target.cbBearing = finder.castView(view, R.id.cbBearing, "field 'cbBearing'");
  }

  /**
   * Nulling the fields drops the fragment's references to views of a layout it no longer shows.
   * Any code that touches these fields after unbind hits null.
   */
  @Override public void unbind(T target) {
    target.tvEgoLongitude = null;
    target.tvEgoLatitude = null;
    target.tvAccuracy = null;
    target.tvTargetLongitude = null;
    target.tvTargetLatitude = null;
    target.tvTargetName = null;
    target.tvDistance = null;
    target.tvTargetLatTitle = null;
    target.tvTargetLongTitle = null;
    target.tvTargetDistanceTitle = null;
    target.ivTargetDirection = null;
    target.ivNorthDirection = null;
    target.bSaveCurrentLocation = null;
    target.bSaveFromCoordinates = null;
    target.cbBearing = null;
  }
}
