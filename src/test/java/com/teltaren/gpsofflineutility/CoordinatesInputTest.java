/*
 * Drives the dialog opened by bSaveFromCoordinates in each of its three entry forms. Every refused
 * entry must leave a toast with the expected message and keep the dialog open. An accepted entry
 * closes the dialog and opens the save dialog, and the place stored at index 0 must carry the
 * converted decimal degrees and an accuracy of 0. The id arrays list the EditTexts in the order
 * their values are passed: latitude parts first, then longitude parts.
 */
package com.teltaren.gpsofflineutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Save from typed coordinates, each form with its checks, then the save dialog. */
public class CoordinatesInputTest extends AppTestBase {
    private static final int[] DEG = {R.id.etDegDegreesLat, R.id.etDecDegreesLat,
            R.id.etDegDegreesLong, R.id.etDecDegreesLong};
    private static final int[] MIN = {R.id.etDegMinutesLat, R.id.etMinMinutesLat, R.id.etDecMinutesLat,
            R.id.etDegMinutesLong, R.id.etMinMinutesLong, R.id.etDecMinutesLong};
    private static final int[] SEC = {R.id.etDegSecondsLat, R.id.etMinSecondsLat, R.id.etSecSecondsLat,
            R.id.etDecSecondsLat, R.id.etDegSecondsLong, R.id.etMinSecondsLong, R.id.etSecSecondsLong,
            R.id.etDecSecondsLong};

    private void open() {
        launch();
        click(find(R.id.bSaveFromCoordinates));
    }

    private void enter(int[] ids, String... values) {
        // values needs at least as many entries as ids; any extra values are ignored.
        for (int i = 0; i < ids.length; i++) ((EditText) inDialog(ids[i])).setText(values[i]);
        click(inDialog(R.id.bOk));
    }

    private void refused(int message, int[] ids, String... values) {
        enter(ids, values);
        // Only the latest toast is compared, so each refused entry has to raise its own toast with
        // the matching text.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(latestDialog().isShowing());
        // Finding bOk shows that the coordinates dialog is still the latest one and has not been
        // replaced by the save dialog.
        assertTrue(inDialog(R.id.bOk) != null);
    }

    private void stored(double latitude, double longitude, int[] ids, String... values) {
        Dialog coords = latestDialog();
        enter(ids, values);
        assertFalse(coords.isShowing());
        click(inDialog(R.id.bStore));
        // Index 0 works because the reset store holds no other place. Stored coordinates are
        // checked to within 1e-5 degrees.
        SavedLocation saved = LocationStore.getInstance(activity).getLocation(0);
        assertEquals(latitude, saved.latitude, 1e-5);
        assertEquals(longitude, saved.longitude, 1e-5);
        assertEquals(0, saved.accuracy, 0);
    }

    private boolean shows(int radio, int layout) {
        return ((RadioButton) inDialog(radio)).isChecked() && inDialog(layout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void degreesForm() {
        open();
        assertTrue(shows(R.id.rbDegrees, R.id.llDegrees));
        // A lone "-" as degrees counts as unfilled. Latitude 90 and longitude -180 are refused,
        // and "5" is refused because the decimal part needs five digits. So "-10" with "50000"
        // gives -10.5, and "20" with "00250" gives 20.0025.
        refused(R.string.pleaseFillAllFields, DEG, "10", "", "20", "00000");
        refused(R.string.pleaseFillAllFields, DEG, "-", "50000", "20", "00000");
        refused(R.string.pleaseEnterCorrectLatitude, DEG, "90", "00000", "20", "00000");
        refused(R.string.pleaseEnterLongitudeBetween, DEG, "10", "00000", "-180", "00000");
        refused(R.string.pleaseEnter5Decimals, DEG, "10", "5", "20", "00000");
        stored(-10.5, 20.0025, DEG, "-10", "50000", "20", "00250");
    }

    @Test
    public void minutesForm() {
        // 2 is Location.FORMAT_SECONDS, so the dialog opens on the seconds form; clicking
        // rbMinutes then swaps the visible layout.
        app.getSharedPreferences(app.getString(R.string.displayPref), 0).edit()
                .putInt(app.getString(R.string.displayMode), 2).commit();
        open();
        assertTrue(shows(R.id.rbSeconds, R.id.llSeconds));
        click(inDialog(R.id.rbMinutes));
        assertTrue(shows(R.id.rbMinutes, R.id.llMinutes));
        refused(R.string.pleaseFillAllFields, MIN, "10", "30", "5000", "-", "15", "0000");
        refused(R.string.pleaseEnterMinutesUnder, MIN, "10", "60", "0000", "20", "00", "0000");
        refused(R.string.pleaseEnter4Dec, MIN, "10", "30", "500", "20", "00", "0000");
        // Minutes take four decimals, so "30" and "5000" make 30.5', giving 10 + 30.5/60 ≈
        // 10.508333. "-0" with 15' gives -0.25, so the sign is taken from the degrees text even
        // when its value is zero.
        stored(10 + 30 / 60.0 + 5000 / 600000.0, -0.25, MIN, "10", "30", "5000", "-0", "15", "0000");
    }

    @Test
    public void secondsForm() {
        open();
        click(inDialog(R.id.rbSeconds));
        assertTrue(shows(R.id.rbSeconds, R.id.llSeconds));
        // A lone "-" as degrees again counts as an unfilled field.
        refused(R.string.pleaseFillAllFields, SEC, "-", "0", "30", "50", "20", "15", "10", "25");
        refused(R.string.pleaseEnterSecondsUnder, SEC, "10", "0", "60", "00", "20", "0", "0", "00");
        refused(R.string.pleaseEnter2Decimals, SEC, "10", "0", "30", "5", "20", "0", "0", "00");
        // Seconds take two decimals, so "30" and "50" make 30.50", giving 10 + 30.5/3600. The
        // longitude is 20° 15' 10.25".
        stored(10 + 30 / 3600.0 + 50 / 360000.0, 20 + 15 / 60.0 + 10 / 3600.0 + 25 / 360000.0,
                SEC, "10", "0", "30", "50", "20", "15", "10", "25");
    }
}
