/*
 * Exercises the first tab. It covers the shown position and accuracy, the compass rose and target
 * arrow turned by the tracker's azimuth, and the selected target's panel. It also covers saving
 * the current position, with warnings for inaccurate or old readings. Turns are read back from
 * each ImageView's image matrix through angle. The readings come from at, always at 48.5, 9.25,
 * with a chosen accuracy and age.
 */
package com.teltaren.gpsofflineutility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class HomeTabTest extends AppTestBase {

    @Test
    public void fixShowsPositionAndAccuracy() {
        launchWithLocation();
        fix(48.5, 9.25, 12f);
        assertEquals(Location.convert(48.5, Location.FORMAT_SECONDS), ((TextView) find(R.id.egoLatitude)).getText().toString());
        assertEquals(Location.convert(9.25, Location.FORMAT_SECONDS), ((TextView) find(R.id.egoLongitude)).getText().toString());
        // The float accuracy is shown with Java's default formatting plus " m", so 12f becomes
        // "12.0 m".
        assertEquals("12.0 m", ((TextView) find(R.id.accuracy)).getText().toString());
    }

    @Test
    public void compassTurnsRoseAndGpsBearingSwitchIsKept() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(acc);
        shadowOf(sm).addSensor(mag);
        launchWithLocation();
        ImageView rose = find(R.id.northDirection);
        // The tab is the tracker's heading listener. The wrapper counts azimuth calls and still
        // passes every call on, so the rose keeps turning.
        final LocationSink tab = MainActivity.locationTracker.getHeadingListener();
        final int[] headings = {0};
        MainActivity.locationTracker.setHeadingListener(new LocationSink() {
            public void onAzimuthChanged(float azimuth) {
                headings[0]++;
                tab.onAzimuthChanged(azimuth);
            }

            public void onLocationPicked(Location location) {
                tab.onLocationPicked(location);
            }
        });
        // Flat, face up, top towards east: magnetic north lies along -x
        for (int i = 1; i <= 100; i++) {
            // Readings are 50 ms apart, and each magnetometer reading comes 1 ns after its
            // accelerometer reading, so every pair arrives in the same order.
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues(new float[] {0, 0, 9.81f}).setTimestamp(i * 50000000L).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                    .setValues(new float[] {-22, 0, -40}).setTimestamp(i * 50000000L + 1).build());
        }
        idle();
        // one heading a pair of readings: the filters run once all sensors have a new value
        assertEquals(100, headings[0]);
        // The field lies along -x, so north is to the device's left and its top faces east: 90
        // degrees, within 1.
        assertEquals(90f, MainActivity.locationTracker.getAzimuth(), 1f);
        // The rose is turned by minus the azimuth, so its north mark keeps pointing north.
        assertEquals(-MainActivity.locationTracker.getAzimuth(), angle(rose), 0.01f);

        CheckBox cb = find(R.id.cbBearing);
        // With cbBearing checked, the reading's own bearing replaces the compass heading exactly,
        // tolerance 0, and the rose follows to -45.
        click(cb);
        Location f = at(10f, 0);
        f.setBearing(45f);
        give(f);
        assertEquals(45f, MainActivity.locationTracker.getAzimuth(), 0f);
        assertEquals(-45f, angle(rose), 0.01f);

        // The activity is destroyed and relaunched without resetStatics. The checkbox and the
        // tracker's flag both come back on.
        controller.pause().stop().destroy();
        launch();
        assertTrue(((CheckBox) find(R.id.cbBearing)).isChecked());
        assertTrue(MainActivity.locationTracker.isUseGpsBearing());
    }

    @Test
    public void targetPanelShowsSelectedPlaceOrNorth() {
        app.getSharedPreferences("displayPref", Context.MODE_PRIVATE).edit()
                .putInt("displayMode", Location.FORMAT_MINUTES).commit();
        launchWithLocation();
        // With no selected place the panel is named north, the coordinates are empty and the
        // titles are INVISIBLE rather than GONE.
        assertEquals(activity.getString(R.string.north), text(R.id.targetName));
        assertEquals("", text(R.id.targetLatitude));
        assertEquals(View.INVISIBLE, find(R.id.tvTargetLatTitle).getVisibility());
        assertEquals(View.INVISIBLE, find(R.id.tvTargetDistanceTitle).getVisibility());

        LocationStore store = LocationStore.getInstance(activity);
        store.addLocation(activity, new SavedLocation(48.5, 9.251, 0, "Hut", ""));
        store.setSelected(0);
        // The test leaves tab 0 and comes back so that the home tab shows the newly selected
        // place.
        selectTab(1);
        selectTab(0);
        // No sensors here: the heading is the fix's bearing; the target lies due east
        Location f = at(5f, 0);
        f.setBearing(30f);
        give(f);
        // The heading is the bearing, 30, and the target lies due east at 90, so the arrow turns
        // 90 - 30 = 60.
        assertEquals(60f, angle(find(R.id.targetDirection)), 0.01f);
        assertEquals("Hut", text(R.id.targetName));
        assertEquals(Location.convert(48.5, Location.FORMAT_MINUTES), text(R.id.targetLatitude));
        assertEquals(Location.convert(9.251, Location.FORMAT_MINUTES), text(R.id.targetLongitude));
        // 0.001 degree of longitude at latitude 48.5 is about 111320 m × cos 48.5° × 0.001 ≈ 73.8
        // m, shown rounded as "74 m".
        assertEquals("74 m", text(R.id.tvDistance));
        assertEquals(View.VISIBLE, find(R.id.tvTargetLatTitle).getVisibility());
    }

    @Test
    public void saveCurrentLocationNeedsFixAndStoresIt() {
        launchWithLocation();
        click(find(R.id.bSaveCurrentLocation));
        // With no reading yet, the button only shows a toast and opens no dialog.
        assertEquals(activity.getString(R.string.noLocationAvailable), ShadowToast.getTextOfLatestToast());

        // A reading 12 m accurate and 1 s old draws no warning, and the save dialog opens at once.
        // Its accuracy is stored unchanged, as 12.0.
        give(at(12f, 1000));
        click(find(R.id.bSaveCurrentLocation));
        ((EditText) inDialog(R.id.etLocationName)).setText("Camp");
        ((EditText) inDialog(R.id.etLocationDescription)).setText("Tent");
        click(inDialog(R.id.bStore));
        assertEquals(activity.getString(R.string.locationSaved), ShadowToast.getTextOfLatestToast());
        LocationStore store = LocationStore.getInstance(activity);
        assertEquals(1, store.locationCount());
        SavedLocation s = store.getLocation(0);
        assertEquals("Camp", s.name);
        assertEquals("Tent", s.description);
        assertEquals(48.5, s.latitude, 0);
        assertEquals(9.25, s.longitude, 0);
        assertEquals(12.0, s.accuracy, 0);
    }

    @Test
    public void inaccurateOrOldFixWarnsFirst() {
        launchWithLocation();
        int[] titles = {R.string.inaccurateLocation, R.string.oldLocation, R.string.inaccurateAndOld};
        // Three cases: 80 m and fresh, 10 m and a minute old, and 80 m and a minute old, each with
        // its own warning title. The limits therefore lie between 12 and 80 m and between 1 s and
        // 60 s.
        float[] accuracy = {80f, 10f, 80f};
        for (int i = 0; i < 3; i++) {
            give(at(accuracy[i], i == 0 ? 0 : 60000));
            click(find(R.id.bSaveCurrentLocation));
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(titles[i]), shadowOf(warning).getTitle().toString());
            // Declining closes the warning and opens no save dialog.
            warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertFalse(warning.isShowing());
            assertNull(inDialog(R.id.etLocationName));
        }
        // The last reading, 80 m and a minute old, is still current, so the warning comes again.
        // Accepting it opens the save dialog, but nothing is stored until bStore.
        click(find(R.id.bSaveCurrentLocation));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(inDialog(R.id.etLocationName));
        assertEquals(0, LocationStore.getInstance(activity).locationCount());
    }

    /** A fix at 48.5, 9.25 taken ageMs old. */
    private Location at(float accuracy, long ageMs) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.5);
        l.setLongitude(9.25);
        l.setAccuracy(accuracy);
        // The age is taken from the clock at the time of the call.
        l.setTime(System.currentTimeMillis() - ageMs);
        return l;
    }

    private String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private static float angle(ImageView view) {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        // For a pure rotation by θ the matrix holds cos θ at MSCALE_X and sin θ at MSKEW_Y. atan2
        // recovers θ in the range -180..180 degrees, and any uniform scale cancels out in the
        // ratio.
        return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
    }
}
