/*
 * Covers the activity's start and its toolbar menu. That includes the first-start prompts and the
 * runtime permission requests for location and storage. It also includes the display-format
 * preference, export and import of saved places, credits, the remove-ads purchase, and places
 * surviving a restart. Menu items are clicked through the shadow activity, and yes() confirms the
 * latest AlertDialog.
 */
package com.teltaren.gpsofflineutility;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.io.File;

public class MenuTest extends AppTestBase {

    @Before
    public void billingRunsInline() {
        // Every AsyncTask runs at once on the calling thread, so any result it produces is in
        // place before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void startShowsUiPromptsAndStartsTrackingOnceGranted() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is disabled before launch and no sensors are registered, so both the GPS-disabled
        // prompt and the no-magnetic-directions prompt appear.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(5, menu().size());
        TabLayout tabs = find(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home Target Map", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        assertEquals(3, ((ViewPager) find(R.id.pager)).getAdapter().getCount());
        assertEquals(View.VISIBLE, find(R.id.adView).getVisibility());
        String shown = "";
        for (Dialog d : ShadowDialog.getShownDialogs())
            shown += shadowOf((AlertDialog) d).getTitle() + "|" + shadowOf((AlertDialog) d).getMessage() + "\n";
        assertTrue(shown, shown.contains(str(R.string.gpsDisabledMessage)));
        assertTrue(shown, shown.contains(str(R.string.noMagneticDirections)));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The location request uses code 101, and the result is fed back under the same code.
        assertEquals(101, request.requestCode);
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        fix(10, 20, 5);
        // Before the grant, a simulated reading is not recorded and getLocation stays null.
        assertNull(MainActivity.locationTracker.getLocation());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The shadow permission is granted first; then the result callback is invoked by hand,
        // since nothing in this test delivers it.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        fix(11, 21, 5);
        assertEquals(11, MainActivity.locationTracker.getLocation().getLatitude(), 0);
        // second start, now with sensors: no welcome again, sensors registered
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        int dialogs = ShadowDialog.getShownDialogs().size();
        restart();
        // The second start shows no new dialogs, now that GPS is enabled and both sensors exist.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // With an accelerometer and a magnetometer present, the tracker itself is registered as
        // the sensor listener.
        assertTrue(shadowOf(sm).hasListener(MainActivity.locationTracker));
    }

    @Test
    public void preferencesFormatIsKeptAndUsed() {
        launchWithLocation();
        menuClick(R.id.mPreferences);
        click(inDialog(R.id.minutes));
        click(inDialog(R.id.bOk));
        // The minutes choice stores 1, which is Location.FORMAT_MINUTES, and the next reading is
        // shown in that format.
        assertEquals(1, app.getSharedPreferences(str(R.string.displayPref), 0).getInt(str(R.string.displayMode), -1));
        fix(48.5, 9.25, 3);
        assertEquals(Location.convert(48.5, Location.FORMAT_MINUTES), ((TextView) find(R.id.egoLatitude)).getText().toString());
        menuClick(R.id.mPreferences);
        // Reopening the dialog shows the saved choice checked.
        assertEquals(R.id.minutes, ((android.widget.RadioGroup) inDialog(R.id.rgMode)).getCheckedRadioButtonId());
    }

    @Test
    public void exportThenImportMergesAndKeepsAccuracy() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        LocationStore s = LocationStore.getInstance(activity);
        s.addGroup(activity, "G");
        s.addLocation(activity, new GroupedLocation(1, 2, 7.5, "A", "d", "G"));
        menuClick(R.id.mSaveToSDCard);
        yes();
        assertEquals(str(R.string.dataSuccessfullyExported), ShadowToast.getTextOfLatestToast());
        // The export writes "GPS offline data" under the external storage directory.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "GPS offline data").exists());
        // Between export and import, group G and place A are removed and B is added and selected.
        // The import then merges the data: both places are present, G is back and B stays the
        // target.
        s.removeGroup(activity, 0, true);
        s.addLocation(activity, new GroupedLocation(3, 4, 0, "B", "", str(R.string.ungrouped)));
        s.setSelected(0);
        menuClick(R.id.mLoadFromSDCard);
        yes();
        assertEquals(str(R.string.dataSuccessfullyImported), ShadowToast.getTextOfLatestToast());
        assertEquals(2, s.locationCount());
        assertTrue(s.hasGroup("G"));
        assertEquals("B", s.getSelected().name);
        GroupedLocation a = (GroupedLocation) s.getLocation(0);
        // Index 0 is A, since the store is sorted by name. Its accuracy of 7.5 survives the round
        // trip.
        assertEquals("A G d 1.0 2.0 7.5", a.name + " " + a.group + " " + a.description + " " + a.latitude + " " + a.longitude + " " + a.accuracy);
    }

    @Test
    public void sdErrorsAndRefusedPermission() {
        launch();
        menuClick(R.id.mSaveToSDCard);
        yes();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The storage request uses code 102. The denial passed back has two result entries, and
        // the toast text is compared literally.
        assertEquals(102, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("Permission required for SD card save", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        menuClick(R.id.mSaveToSDCard);
        yes();
        // Storage is not set to mounted at this point, so the export reports couldNotAccessSd.
        assertEquals(str(R.string.couldNotAccessSd), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        menuClick(R.id.mLoadFromSDCard);
        yes();
        // Storage is mounted, but nothing was exported in this test, so the import finds no file.
        assertEquals(str(R.string.noLocationsFileFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void creditsClosesOnImageTap() {
        launch();
        menuClick(R.id.mCredits);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Credits.class.getName(), intent.getComponent().getClassName());
        // Credits is started from the captured intent, and a tap on its image finishes it.
        Credits credits = Robolectric.buildActivity(Credits.class, intent).setup().get();
        credits.findViewById(R.id.ivCredits).performClick();
        assertTrue(credits.isFinishing());
    }

    @Test
    public void removeAdsUnpaidThenOwned() {
        launch();
        menuClick(R.id.mBuyAddFree);
        // The purchase cannot start here; its message is found as text anywhere in the window, and
        // the ad stays visible.
        assertTrue(hasText(activity.getWindow().getDecorView(), str(R.string.unableToInitiatePurchase)));
        assertEquals(View.VISIBLE, find(R.id.adView).getVisibility());
        // Once the SKU counts as owned, a restart hides the ad and records true under the SKU's
        // key in sharedPref. A further restart drops the buy item from the menu while credits
        // remains.
        com.a.a.a.a.a_2.ownedSkus.add(str(R.string.no_ads_sku));
        restart();
        assertEquals(View.GONE, find(R.id.adView).getVisibility());
        assertTrue(app.getSharedPreferences(str(R.string.sharedPref), 0).getBoolean(str(R.string.no_ads_sku), false));
        restart();
        assertNull(menu().findItem(R.id.mBuyAddFree));
        assertNotNull(menu().findItem(R.id.mCredits));
    }

    @Test
    public void placesGroupsAndTargetSurviveRestart() throws Exception {
        launch();
        LocationStore s = LocationStore.getInstance(activity);
        s.addGroup(activity, "G");
        s.addLocation(activity, new GroupedLocation(1, 2, 3, "B", "d", "G"));
        s.addLocation(activity, new GroupedLocation(5, 6, 0, "A", "", str(R.string.ungrouped)));
        // Sorted by name the list is A, B, so index 1 selects B.
        s.setSelected(1);
        controller.pause().stop().destroy();
        // resetStatics is called by hand so that the next launch rebuilds the store from what was
        // persisted rather than from memory.
        resetStatics();
        launch();
        s = LocationStore.getInstance(activity);
        assertEquals(2, s.locationCount());
        assertTrue(s.hasGroup("G"));
        assertEquals("G", ((GroupedLocation) s.getSelected()).group);
        assertEquals("B", ((TextView) find(R.id.targetName)).getText().toString());
    }

    private String str(int id) {
        return app.getString(id);
    }

    private Menu menu() {
        return ((Toolbar) find(R.id.toolbar)).getMenu();
    }

    private void menuClick(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void restart() {
        controller.pause().stop().destroy();
        launch();
    }

    private boolean hasText(View v, String text) {
        // Searches depth first and needs an exact match of the whole text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text))
                    return true;
        return false;
    }
}
