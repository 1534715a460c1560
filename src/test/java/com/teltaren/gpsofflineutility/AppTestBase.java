/*
 * Base for the Robolectric app tests. Before each test it clears the singletons and static fields
 * that Robolectric would otherwise carry from one test into the next. Subclasses then start
 * MainActivity through launch or launchWithLocation and drive it with the helpers. Simulated GPS
 * locations go through the shadow LocationManager, so they reach the app by the same path a
 * device's would. Every helper that acts on the UI idles the main looper afterwards, so posted
 * work has run before the test asserts. The dialog helpers look only at the most recently shown
 * dialog.
 */
package com.teltaren.gpsofflineutility;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Starts the app as a device would and plays the device's part: permission grants and GPS fixes.
 * Resets the app's static state, which Robolectric keeps between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // LocationStore keeps its singleton in a private static field named instance. It is nulled
        // by reflection so that the next getInstance call builds a new store instead of returning
        // one filled by an earlier test.
        Field instance = LocationStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MainActivity.locationTracker = null;
        MainActivity.fragmentManager = null;
        // The owned-SKU set is static as well, so it is emptied here; otherwise a SKU added by an
        // earlier test would still count as owned in this one.
        com.a.a.a.a.a_2.ownedSkus.clear();
    }

    /** Starts MainActivity and lets the main looper run. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Grants location and starts: the tracker is running once this returns. */
    protected MainActivity launchWithLocation() {
        // The grant has to come before setup. MenuTest shows that a launch without it records no
        // location until onRequestPermissionsResult is called.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return launch();
    }

    protected void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** A fresh GPS fix, given to the device's LocationManager. */
    protected Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // The time is set to now so the reading counts as fresh; HomeTabTest shows that a reading
        // a minute old draws a warning.
        location.setTime(System.currentTimeMillis());
        give(location);
        return location;
    }

    protected void give(Location location) {
        // simulateLocation hands the location to the listeners registered with the shadow
        // LocationManager. The idle that follows runs whatever UI work they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T find(int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T inDialog(int id) {
        // Only the latest dialog is searched. Once another dialog opens, ids from an earlier one
        // are no longer found here, and findViewById returns null for them.
        return (T) ShadowDialog.getLatestDialog().findViewById(id);
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected void selectTab(int index) {
        ((android.support.v4.view.ViewPager) find(R.id.pager)).setCurrentItem(index);
        idle();
    }
}
