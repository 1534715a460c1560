/*
 * Shows the device's current coordinates and accuracy, the selected saved target with its
 * distance, and a compass made of a north dial and a target arrow. It also offers two ways to save
 * a location. onCreateView builds the view only once and caches it in rootView, then binds the
 * views, loads the display preferences, sizes and scales the arrow bitmap, and registers the
 * fragment as heading listener on the shared MainActivity.locationTracker. Azimuth and location
 * updates arrive through the LocationSink methods, which redraw the compass, distance and position
 * text. setUserVisibleHint registers the fragment again when its tab becomes visible, and drops
 * the registration when the tab is hidden.
 */
package com.teltaren.gpsofflineutility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltaren.gpsofflineutility.callbacks.LocationCallback;
import com.teltaren.gpsofflineutility.callbacks.SaveCallback;

import butterknife.Bind;
import butterknife.ButterKnife;

public class TabFragmentMain extends Fragment implements LocationSink {

    /**
     * targetHeight, targetWidth and northSize are pixel sizes converted from 60, 46 and 150 dp in
     * onCreateView. Rotation pivots and centring offsets in updateCompass rely on them, so they
     * must be set before the first updateCompass call.
     */
    int targetHeight;
    int targetWidth;
    int northSize;
    /**
     * A non-null rootView marks setup as done. Later onCreateView calls return the same view and
     * skip binding, listener setup and welcome dialogs.
     */
    LinearLayout rootView;
    SharedPreferences preferences;
    LocationStore locationStore;
    /**
     * The host activity, cast to MainActivity. It stays null until the first onCreateView, which
     * setUserVisibleHint checks before using it.
     */
    MainActivity activity;
    /**
     * Records whether the arrow bitmap and compass background are currently shown. Images are
     * swapped only when the compass changes mode, not on every update.
     */
    private boolean targetImageSet;

    @Bind(R.id.egoLongitude)
    TextView tvEgoLongitude;

    @Bind(R.id.egoLatitude)
    TextView tvEgoLatitude;

    @Bind(R.id.accuracy)
    TextView tvAccuracy;

    @Bind(R.id.targetLongitude)
    TextView tvTargetLongitude;

    @Bind(R.id.targetLatitude)
    TextView tvTargetLatitude;

    @Bind(R.id.targetName)
    TextView tvTargetName;

    @Bind(R.id.tvDistance)
    TextView tvDistance;

    @Bind(R.id.tvTargetLatTitle)
    TextView tvTargetLatTitle;

    @Bind(R.id.tvTargetLongTitle)
    TextView tvTargetLongTitle;

    @Bind(R.id.tvTargetDistanceTitle)
    TextView tvTargetDistanceTitle;

    @Bind(R.id.targetDirection)
    ImageView ivTargetDirection;

    @Bind(R.id.northDirection)
    ImageView ivNorthDirection;

    @Bind(R.id.bSaveCurrentLocation)
    Button bSaveCurrentLocation;

    @Bind(R.id.bSaveFromCoordinates)
    Button bSaveFromCoordinates;

    @Bind(R.id.cbBearing)
    CheckBox cbBearing;

    /**
     * The arrow is pre-scaled to exactly targetWidth by targetHeight, so the pivot at half those
     * sizes is its centre.
     */
    Bitmap arrowBitmap;

    boolean initialized = false;

    private static final String TAG = TabFragmentMain.class.getName();
    SaveLocationDialog saveDialog = null;


    /**
     * A location picked in the coordinate dialog takes the same save path as the current fix.
     */
    private void saveFromCoordinates() {
        new CoordinatesInputDialog(getActivity(), new LocationCallback() {
            @Override
            public void onLocationPicked(Location location) {
                saveLocation(location);
            }
        }).show();
    }

    /**
     * Draws in one of two modes. With no fix and either a selected target or an azimuth below
     * -350, it removes the arrow and rotates only the north dial. Otherwise it shows the arrow and
     * rotates both images. In the second mode, a selected target always comes with a non-null fix,
     * because a null fix with a target takes the first branch.
     */
    private void updateCompass() {
        SavedLocation saved = LocationStore.getInstance(activity).getSelected();
        float rotation = MainActivity.locationTracker.getAzimuth();
        float[] accel = MainActivity.locationTracker.getFilteredAccel();
        if (MainActivity.locationTracker.getLocation() == null &&
                (LocationStore.getInstance(activity).getSelected() != null || rotation < -350)) {
            if (targetImageSet) {
                ivTargetDirection.setImageBitmap(null);
                targetImageSet = false;
            }
            Matrix netM = new Matrix();
            // The sign of the third filtered acceleration component reverses the direction of
            // rotation. postRotate pivots on the bitmap's own centre, and postTranslate then
            // centres the bitmap in the view. Example: a 400 px wide view with a 300 px dial
            // shifts the dial 50 px right.
            if (accel[2] < 0) {
                netM.postRotate(rotation, northSize / 2, northSize / 2);
            } else {
                netM.postRotate(-rotation, northSize / 2, northSize / 2);
            }
            netM.postTranslate((ivNorthDirection.getWidth() - northSize) / 2, (ivNorthDirection.getHeight() - northSize) / 2);
            ivNorthDirection.setImageMatrix(netM);
        } else {
            // The arrow bitmap and dial background are set only once, on entry into this mode.
            if (!targetImageSet) {
                ivTargetDirection.setImageBitmap(arrowBitmap);
                ivNorthDirection.setImageResource(R.drawable.compass_bg300);
                targetImageSet = true;
            }
            float northRotation;
            if (saved == null) {
                northRotation = rotation;
            } else {
                // atan2 gives the angle counterclockwise from east in radians, and 360/(2π)
                // converts it to degrees. Adding the azimuth and subtracting 90 gives the arrow's
                // rotation. Example: a target due north gives atan2 = π/2, which is 90°, so
                // northRotation equals rotation and the arrow turns with the north dial.
                Location location = MainActivity.locationTracker.getLocation();
                // Bearing to the target on an equirectangular approximation, in degrees
                northRotation = (float) (360 * Math.atan2(saved.latitude - location.getLatitude(),
                        (saved.longitude - location.getLongitude()) *
                                Math.cos(location.getLatitude() * Math.PI / 180)) / (2 * Math.PI) + rotation - 90);
            }
            // The arrow pivots on half of targetWidth and targetHeight, using integer division.
            // Example: 92 by 120 px pivots at (46, 60).
            Matrix targetM = new Matrix();
            if (accel[2] < 0) {
                targetM.postRotate(northRotation, targetWidth / 2, targetHeight / 2);
            } else {
                targetM.postRotate(-northRotation, targetWidth / 2, targetHeight / 2);
            }
            targetM.postTranslate((ivTargetDirection.getWidth() - targetWidth) / 2, (ivTargetDirection.getHeight() - targetHeight) / 2);
            ivTargetDirection.setImageMatrix(targetM);
            Matrix netM = new Matrix();
            if (accel[2] < 0) {
                netM.postRotate(rotation, northSize / 2, northSize / 2);
            } else {
                netM.postRotate(-rotation, northSize / 2, northSize / 2);
            }
            netM.postTranslate((ivNorthDirection.getWidth() - northSize) / 2, (ivNorthDirection.getHeight() - northSize) / 2);
            ivNorthDirection.setImageMatrix(netM);
        }
    }

    /**
     * With no selection, the titles are hidden, the values cleared and the name shows the "north"
     * string, since the arrow then follows north. Otherwise the target's coordinates are formatted
     * with the stored displayMode, defaulting to FORMAT_SECONDS, and the distance is refreshed.
     */
    private void updateTargetInfo() {
        SavedLocation saved = LocationStore.getInstance(activity).getSelected();
        if (saved == null) {
            tvTargetDistanceTitle.setVisibility(View.INVISIBLE);
            tvTargetLatTitle.setVisibility(View.INVISIBLE);
            tvTargetLongTitle.setVisibility(View.INVISIBLE);
            tvTargetLatitude.setText("");
            tvTargetLongitude.setText("");
            tvDistance.setText("");
            tvTargetName.setText(activity.getString(R.string.north));
        } else {
            tvTargetDistanceTitle.setVisibility(View.VISIBLE);
            tvTargetLatTitle.setVisibility(View.VISIBLE);
            tvTargetLongTitle.setVisibility(View.VISIBLE);
            tvTargetName.setText(saved.name);
            tvTargetLatitude.setText(Location.convert(saved.latitude, preferences.getInt(activity.getString(R.string
                    .displayMode), Location.FORMAT_SECONDS)));
            tvTargetLongitude.setText(Location.convert(saved.longitude, preferences.getInt(activity.getString(R.string
                    .displayMode), Location.FORMAT_SECONDS)));
            updateDistance(MainActivity.locationTracker.getLocation());
        }
    }

    /**
     * The toast appears only when SaveLocationDialog reports a save through its callback.
     */
    private void saveLocation(Location location) {
        SaveLocationDialog dialog = new SaveLocationDialog(getActivity(), location, new SaveCallback() {
            @Override
            public void onSaved() {
                Toast.makeText(getActivity(), R.string.locationSaved, Toast.LENGTH_LONG).show();
            }
        });
        dialog.show();
    }

    /**
     * Flat-earth distance: the longitude difference is scaled by the cosine of the current
     * latitude, combined with the latitude difference by Pythagoras, then converted to metres.
     * Example: at latitude 60, a longitude difference of 0.002 becomes 0.001 degrees, which gives
     * 111 m. With no fix or no selection, the text is cleared.
     */
    private void updateDistance(android.location.Location currentLocation) {
        SavedLocation saved = LocationStore.getInstance(activity).getSelected();
        if (currentLocation == null || saved == null) {
            tvDistance.setText("");
        } else {
            double deltaX = saved.longitude - currentLocation.getLongitude();
            double deltaY = saved.latitude - currentLocation.getLatitude();
            deltaX = deltaX * Math.cos(currentLocation.getLatitude() * Math.PI / 180);
            double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            // Approximate meters per degree
            int meters = (int) Math.round(distance * 111305);
            tvDistance.setText(Integer.toString(meters) + activity.getString(R.string.metersAbbreviation));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order of steps matters. Views are bound before any are used, activity and
        // preferences are set before updateTargetInfo reads them, and the pixel sizes and arrow
        // bitmap are ready before updateCompass.
        if (rootView == null) {
            rootView = (LinearLayout) inflater
                    .inflate(R.layout.tab_fragment_main, container, false);
            ButterKnife.bind(this, rootView);
            activity = (MainActivity) getActivity();
            locationStore = LocationStore.getInstance(getActivity());
            // setImageMatrix only takes effect with the MATRIX scale type, which the compass
            // rotation depends on.
            ivTargetDirection.setScaleType(ImageView.ScaleType.MATRIX);
            ivNorthDirection.setScaleType(ImageView.ScaleType.MATRIX);
            preferences = getActivity()
                    .getSharedPreferences(activity.getString(R.string.displayPref), Context.MODE_PRIVATE);
            updateTargetInfo();
            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            // dp are converted to px with the screen density. Example: density 2.0 gives a 92 by
            // 120 px arrow and a 300 px dial.
            targetHeight = (int) (60 * metrics.density);
            targetWidth = (int) (46 * metrics.density);
            northSize = (int) (150 * metrics.density);
            Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.arrow);
            arrowBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            MainActivity.locationTracker.setHeadingListener(this);
            // With magnetic sensors, the checkbox mirrors the tracker's GPS-bearing flag, and the
            // welcome dialog appears once, guarded by the WelcomeDialogShown preference. Without
            // them, the checkbox is always hidden. Only the first run also switches the tracker to
            // GPS bearing and shows the no-sensor message.
            if (MainActivity.locationTracker.hasMagneticSensors()) {
                cbBearing.setChecked(MainActivity.locationTracker.isUseGpsBearing());
                if (!preferences.getBoolean(activity.getString(R.string.WelcomeDialogShown), false)) {
                    activity.showMessageDialog(activity.getString(R.string.welcome), activity.getString(R.string.hasSensorsWelcomeMessage));
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean(activity.getString(R.string.WelcomeDialogShown), true);
                    edit.apply();
                }
            } else {
                if (!preferences.getBoolean(activity.getString(R.string
                        .WelcomeDialogShown), false)) {
                    activity.showMessageDialog(activity.getString(R.string.noMagneticDirections),
                            activity
                                    .getString(R.string.noMagneticDirectionsMessage));
                    SharedPreferences.Editor edit = preferences.edit();
                    MainActivity.locationTracker.setUseGpsBearing(true);
                    edit.putBoolean(activity.getString(R.string.WelcomeDialogShown), true);
                    edit.apply();
                    cbBearing.setVisibility(View.INVISIBLE);
                } else {
                    cbBearing.setVisibility(View.INVISIBLE);
                }
            }
            // A checkbox click applies the choice to the tracker, stores it under useGpsBearing,
            // and redraws the compass at once instead of waiting for the next update.
            cbBearing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.locationTracker.setUseGpsBearing(cbBearing.isChecked());
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putBoolean(
                            activity.getString(R.string.useGpsBearing), cbBearing.isChecked());
                    edit.apply();
                    updateCompass();
                }
            });
            // A fix saves directly only when its accuracy is at most 50 m and it is at most 30 s
            // old. Otherwise the user confirms through a dialog. With no fix at all, only a toast
            // is shown.
            bSaveCurrentLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Location location = MainActivity.locationTracker
                            .getLocation();
                    if (location == null) {
                        Toast.makeText(getActivity(), R.string.noLocationAvailable, Toast.LENGTH_SHORT).show();
                    } else {
                        long ageInMilliseconds = System.currentTimeMillis() -
                                location.getTime();
                        if (!(location.getAccuracy() > 50) &&
                                !(ageInMilliseconds > 30000)) {
                            saveLocation(MainActivity.locationTracker
                                    .getLocation());
                        } else {
                            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                            dialog.setIcon(R.drawable.ic_launcher);
                            String message;
                            // The title and message depend on which limit failed. Example:
                            // accuracy 80 m at 10 s old selects the inaccurate-location text, and
                            // accuracy 80 m at 40 s old selects the combined text.
                            if (location.getAccuracy() > 50 && ageInMilliseconds > 30000) {
                                dialog.setTitle(activity.getString(R.string.inaccurateAndOld));
                                message = activity.getString(R.string.inaccurateAndOldMessage1) + "\n" +
                                        activity.getString(R.string.inaccurateAndOldMessage2);
                            } else if (location.getAccuracy() > 50) {
                                dialog.setTitle(activity.getString(R.string.inaccurateLocation));
                                message = activity.getString(R.string.inaccurateLocationMessage1) + "\n" +
                                        activity.getString(R.string.inaccurateLocationMessage2);
                            } else {
                                dialog.setTitle(activity.getString(R.string.oldLocation));
                                message = activity.getString(R.string.oldLocationMessage1) + "\n" +
                                        activity.getString(R.string.oldLocationMessage2);
                            }
                            dialog.setMessage(message);
                            dialog.setButton(
                                    activity.getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int which) {
                                            dialog.dismiss();
                                            // Saves whatever fix the tracker holds when Yes is
                                            // pressed.
                                            saveLocation(MainActivity.locationTracker
                                                    .getLocation());
                                        }
                                    });
                            dialog.setButton2(
                                    activity.getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    }
                }
            });
            updateCompass();
            bSaveFromCoordinates.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveFromCoordinates();
                }
            });
        }
        return rootView;
    }

    /**
     * Each azimuth change redraws both compass images.
     */
    @Override
    public void onAzimuthChanged(float azimuth) {
        updateCompass();
    }

    /**
     * Fills in the device's own coordinates using the same display format as the target, and shows
     * the accuracy or a no-accuracy string. The compass and distance are redrawn here only when a
     * target is selected or GPS bearing is in use. Otherwise onAzimuthChanged keeps the compass
     * current.
     */
    @Override
    public void onLocationPicked(Location location) {
        tvEgoLatitude.setText(Location.convert(
                location.getLatitude(), preferences.getInt(activity.getString(R.string.displayMode),
                        Location.FORMAT_SECONDS)));
        tvEgoLongitude.setText(Location.convert(
                location.getLongitude(), preferences.getInt(activity.getString(R.string.displayMode),
                        Location.FORMAT_SECONDS)));
        if (!location.hasAccuracy()) {
            tvAccuracy.setText(R.string.noAccuracyInfo);
        } else {
            tvAccuracy.setText(Float.toString(location.getAccuracy()) + activity.getString(R.string.metersAbbreviation));
        }

        if (LocationStore.getInstance(activity).getSelected() != null
                || MainActivity.locationTracker.isUseGpsBearing()) {
            updateCompass();
            updateDistance(location);
        }
    }

    /**
     * activity is null before the first onCreateView, so nothing registers then. On hiding, the
     * listener is cleared only if it is still this fragment, which leaves another registrant in
     * place.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && activity != null) {
            MainActivity.locationTracker.setHeadingListener(this);
            updateTargetInfo();
        } else if (MainActivity.locationTracker.getHeadingListener() == this) {
            MainActivity.locationTracker.setHeadingListener(null);
        }
    }
}
