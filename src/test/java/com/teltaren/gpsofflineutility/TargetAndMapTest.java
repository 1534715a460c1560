/*
 * Robolectric tests that drive the Target and Map tabs through their real views and dialogs and
 * then check the LocationStore, SharedPreferences, toasts and the stub GoogleMap's markers. Each
 * test seeds places and groups in the store before launchWithLocation, so the activity starts with
 * them. The private helpers find views by id or by displayed text, click them, and call idle so
 * posted work runs before the next assertion. Map taps are played by calling the listeners the app
 * set on the stub GoogleMap.
 */
package com.teltaren.gpsofflineutility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Target list, a place's details, groups, and the Map tab. */
public class TargetAndMapTest extends AppTestBase {

    private LocationStore store() {
        return LocationStore.getInstance(app);
    }

    /**
     * The first coordinate is fixed at 0, so with a fix at 0,0 a place's distance depends on lon
     * alone. The description is the name plus " text", which detailsShowEditAndDeleteAPlace
     * checks.
     */
    private void place(double lon, double accuracy, String name, String group) {
        store().addLocation(app, new GroupedLocation(0, lon, accuracy, name, name + " text", group));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.sharedPref), 0);
    }

    /** The texts of a view group's children, or of the given views of a dialog, joined. */
    private String texts(View parent, int... ids) {
        // With ids, each id is looked up under parent; without, every child of parent, which must
        // then be a ViewGroup. Every text is followed by ';', so children "Alpha" and "Zed" give
        // "Alpha;Zed;". A missing id or a view that is not a TextView fails the test with an
        // exception.
        StringBuilder s = new StringBuilder();
        int n = ids.length > 0 ? ids.length : ((ViewGroup) parent).getChildCount();
        for (int i = 0; i < n; i++) {
            View v = ids.length > 0 ? parent.findViewById(ids[i]) : ((ViewGroup) parent).getChildAt(i);
            s.append(((TextView) v).getText()).append(';');
        }
        return s.toString();
    }

    private View view(Dialog d) {
        return d.getWindow().getDecorView();
    }

    private void press(Dialog d, int id) {
        click(d.findViewById(id));
    }

    private void type(Dialog d, int id, String text) {
        ((TextView) d.findViewById(id)).setText(text);
    }

    private void pickGroup(Dialog groups, String name) {
        // Groups are matched by exact displayed text, and the first match is clicked; a name not
        // listed fails the test.
        ViewGroup list = (ViewGroup) groups.findViewById(R.id.rgGroups);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                click(list.getChildAt(i));
                return;
            }
        fail("no group " + name);
    }

    private void confirm(int button) {
        // idle runs what the button click posted, so the store is changed before the caller
        // asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private MapTabFragment mapTab() {
        return ((TabPagerAdapter) ((ViewPager) find(R.id.pager)).getAdapter()).mapTab;
    }

    private void tapMarker(GoogleMap map, int i) {
        // Indexes follow the order in which the app added markers to the stub map.
        map.markerClickListener.onMarkerClick(map.markers.get(i));
        idle();
    }

    @Test
    public void targetListShowsDistancesSortsAndKeepsTheChoice() {
        place(0.01, 5, "Alpha", "Work");
        place(0.001, 5, "Zed", "Home");
        launchWithLocation();
        selectTab(1);
        View names = find(R.id.rgNames);
        assertEquals("Alpha;Zed;", texts(names));
        fix(0, 0, 5);
        // At the equator 0.01 degrees of longitude is about 1113 m and 0.001 degrees about 111 m,
        // so the rows are in name order, Alpha then Zed.
        assertEquals("1113 m;111 m;", texts(find(R.id.llDistances)));
        click(find(R.id.bNames));
        click(find(R.id.bDistances));
        // In distance order the nearer Zed, 111 m, comes first.
        assertEquals("Zed;Alpha;", texts(names));
        click(find(R.id.bNames));
        assertEquals("Alpha;Zed;", texts(names));
        click(((ViewGroup) names).getChildAt(1));
        assertEquals("Zed", store().getSelected().name);
        // The chosen target's index is read from the file "MemManagerPrefs", not from prefs().
        assertEquals(1, app.getSharedPreferences("MemManagerPrefs", 0).getInt(app.getString(R.string.targetKey), -1));
    }

    /** Alpha in Work and Zed in Home, on the Target tab, with its group dialog open. */
    private Dialog groupsOfTwoPlaces() {
        // Groups are added before the places that name them, Home and then Work.
        store().addGroup(app, "Home");
        store().addGroup(app, "Work");
        place(0.01, 5, "Alpha", "Work");
        place(0.001, 5, "Zed", "Home");
        launchWithLocation();
        selectTab(1);
        click(find(R.id.bSelectGroupToView));
        Dialog groups = latestDialog();
        return groups;
    }

    @Test
    public void groupFilterShowsOneGroupThenAll() {
        Dialog groups = groupsOfTwoPlaces();
        pickGroup(groups, "Work");
        press(groups, R.id.bSelectGroup);
        assertEquals("Alpha;", texts(find(R.id.rgNames)));
        // Only the tvViewedGroup view is read, so the text holds a single entry.
        assertEquals("Shown group: Work;", texts(activity.getWindow().getDecorView(), R.id.tvViewedGroup));
        click(find(R.id.bSelectGroupToView));
        groups = latestDialog();
        pickGroup(groups, app.getString(R.string.viewAllLocations));
        press(groups, R.id.bSelectGroup);
        assertEquals("Alpha;Zed;", texts(find(R.id.rgNames)));
        assertEquals(app.getString(R.string.viewingAllLocations) + ";", texts(activity.getWindow().getDecorView(), R.id.tvViewedGroup));
    }

    @Test
    public void detailsShowEditAndDeleteAPlace() {
        store().addGroup(app, "Work");
        place(2.5, 7, "Alpha", "Home");
        place(0, 0, "Zed", "Home");
        launchWithLocation();
        selectTab(1);
        click(((ViewGroup) find(R.id.llButtons)).getChildAt(0));
        Dialog details = latestDialog();
        // Accuracy 7 is shown as "7.0", and longitude in Location.convert's degree format.
        assertEquals("Alpha;Alpha text;Home;" + Location.convert(2.5, 0) + ";7.0;",
                texts(view(details), R.id.popupName, R.id.popupDescription, R.id.popupGroup, R.id.popupLongitude, R.id.popupAccuracy));
        press(details, R.id.bEdit);
        Dialog edit = latestDialog();
        type(edit, R.id.etLocationName, "Beta");
        type(edit, R.id.etLocationDescription, "new");
        press(edit, R.id.bGroup);
        Dialog groups = latestDialog();
        pickGroup(groups, "Work");
        press(groups, R.id.bSelectGroup);
        press(edit, R.id.bEditLocation);
        // The edited place is still read at index 0, with its accuracy unchanged by the edit.
        GroupedLocation beta = (GroupedLocation) store().getLocation(0);
        assertEquals("Beta new Work 7.0", beta.name + " " + beta.description + " " + beta.group + " " + beta.accuracy);
        assertEquals("Beta;Zed;", texts(find(R.id.rgNames)));

        click(((ViewGroup) find(R.id.llButtons)).getChildAt(1));
        details = latestDialog();
        // Zed was stored with accuracy 0, and its details show the user-set text in place of a
        // number.
        assertEquals(app.getString(R.string.locationSetByUser) + ";", texts(view(details), R.id.popupAccuracy));
        press(details, R.id.bDelete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, store().locationCount());
        assertEquals("Beta;", texts(find(R.id.rgNames)));
    }

    @Test
    public void newGroupNeedsAFreshName() {
        store().addGroup(app, "Work");
        launchWithLocation();
        selectTab(1);
        click(find(R.id.bSelectGroupToView));
        Dialog groups = latestDialog();
        press(groups, R.id.bNewGroup);
        Dialog add = latestDialog();
        press(add, R.id.bAddGroup);
        // The add dialog stays open after each refused name, so the same dialog is typed into
        // again.
        assertEquals(app.getString(R.string.pleaseEnterName), toast());
        type(add, R.id.etGroupName, "Work");
        press(add, R.id.bAddGroup);
        assertEquals(app.getString(R.string.groupAlreadyExists), toast());
        // The duplicate "Work" was not added, so only the first group exists.
        assertEquals(1, store().groupCount());
        type(add, R.id.etGroupName, "Home");
        press(add, R.id.bAddGroup);
        assertFalse(add.isShowing());
        // Home is listed before Work though it was added after it, and "All locations" comes
        // first.
        assertEquals("All locations;Home;Work;", texts(groups.findViewById(R.id.rgGroups)));
    }

    @Test
    public void deletingAGroupUngroupsOrDeletesItsPlaces() {
        Dialog groups = groupsOfTwoPlaces();
        press(groups, R.id.bDeleteGroup);
        // Deleting with nothing picked only shows a toast.
        assertEquals(app.getString(R.string.noGroupSelected), toast());
        pickGroup(groups, "Work");
        press(groups, R.id.bDeleteGroup);
        // The neutral answer keeps Work's places and moves Alpha into the ungrouped group.
        confirm(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.ungrouped), ((GroupedLocation) store().getLocation(0)).group);
        pickGroup(groups, "Home");
        press(groups, R.id.bDeleteGroup);
        // The positive answer deletes Home's place Zed along with the group, so Alpha is left at
        // index 0.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, store().locationCount());
        assertEquals("Alpha", store().getLocation(0).name);
        assertEquals("All locations;", texts(groups.findViewById(R.id.rgGroups)));
    }

    @Test
    public void mapShowsMarkersAndAddsAGroupedPlaceByTap() {
        store().addGroup(app, "Work");
        place(0.01, 5, "Alpha", "Work");
        place(0.001, 5, "Zed", "Work");
        // Index 1 is Zed, whose marker must use the target icon while Alpha's uses the location
        // icon.
        store().setSelected(1);
        launchWithLocation();
        // a pager may mark the tab visible before it is attached; the notice waits for the visit
        TabPagerAdapter pager = new TabPagerAdapter(activity.getSupportFragmentManager(), 3);
        pager.setPrimaryItem((ViewGroup) find(R.id.pager), 2, pager.getItem(2));
        selectTab(2);
        // The first Map visit shows the new-ad notice and records in prefs that it was shown.
        assertEquals(app.getString(R.string.newAd), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(prefs().getBoolean(app.getString(R.string.hasShownAdInfo), false));
        MapTabFragment tab = mapTab();
        assertEquals(R.drawable.location_marker, tab.map.markers.get(0).icon.resourceId);
        assertEquals(R.drawable.target_marker, tab.map.markers.get(1).icon.resourceId);

        click(tab.addButton);
        // The listener is called directly, as a tap at 3,4 on the map would.
        tab.map.mapClickListener.onMapClick(new LatLng(3, 4));
        idle();
        Dialog save = latestDialog();
        type(save, R.id.etLocationName, "Mid");
        press(save, R.id.bGroup);
        Dialog groups = latestDialog();
        pickGroup(groups, "Work");
        press(groups, R.id.bSelectGroup);
        // The save dialog shows the group picked in the nested group dialog before the place is
        // stored.
        assertEquals("Work;", texts(view(save), R.id.tvLocationGroup));
        press(save, R.id.bStore);
        GroupedLocation mid = (GroupedLocation) store().getLocation(1);
        assertEquals("Mid Work 3.0 4.0", mid.name + " " + mid.group + " " + mid.latitude + " " + mid.longitude);
        // Storing the place adds one marker to the two already on the map.
        assertEquals(3, tab.map.markers.size());
        assertEquals(R.drawable.target_marker, tab.map.markers.get(2).icon.resourceId);
    }

    @Test
    public void markerTapShowsDetailsOrDeletesInDeleteMode() {
        place(0.01, 0, "Alpha", "Work");
        place(0.001, 5, "Zed", "Work");
        launchWithLocation();
        selectTab(2);
        GoogleMap map = mapTab().map;
        // Alpha has accuracy 0, so its details show the user-set text.
        tapMarker(map, 0);
        assertEquals("Alpha;" + app.getString(R.string.locationSetByUser) + ";",
                texts(view(latestDialog()), R.id.popupName, R.id.popupAccuracy));
        click(mapTab().deleteButton);
        // After deleteButton, a marker tap asks for confirmation instead of showing details.
        tapMarker(map, 0);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, store().locationCount());
        // Both the place and its marker are gone, leaving Zed alone.
        assertEquals(1, map.markers.size());
        assertEquals("Zed", store().getLocation(0).name);
    }

    @Test
    public void laterMapVisitsShowTheInterstitialAtMostOnceADay() {
        // Marking the notice as shown lets the first visit go straight to the interstitial check.
        prefs().edit().putBoolean(app.getString(R.string.hasShownAdInfo), true).apply();
        String key = app.getString(R.string.interstitalLastShownTime);
        long start = System.currentTimeMillis();
        launchWithLocation();
        selectTab(2);
        long shown = prefs().getLong(key, 0);
        // The stored show time comes from the clock after start, so it is at least start.
        assertTrue(shown >= start);
        // Moving the time back by 3600000 ms, one hour, keeps it within a day of now.
        prefs().edit().putLong(key, shown - 3600000).apply();
        selectTab(1);
        selectTab(2);
        // A visit less than a day after the last show leaves the stored time untouched, so no new
        // interstitial was recorded.
        assertEquals(shown - 3600000, prefs().getLong(key, 0));
    }

    @Test
    public void noAdsPurchaseShowsNoInterstitial() throws InterruptedException {
        com.a.a.a.a.a_2.ownedSkus.add(app.getString(R.string.no_ads_sku));
        prefs().edit().putBoolean(app.getString(R.string.hasShownAdInfo), true).apply();
        launchWithLocation();
        // The purchase flag is written some time after launch, so the test waits up to 200 rounds
        // of 10 ms, about two seconds, running posted work each round.
        for (int i = 0; i < 200 && !prefs().getBoolean(app.getString(R.string.no_ads_sku), false); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(prefs().getBoolean(app.getString(R.string.no_ads_sku), false));
        selectTab(2);
        // With the no-ads flag set, the Map visit writes no interstitial show time.
        assertFalse(prefs().contains(app.getString(R.string.interstitalLastShownTime)));
    }
}
