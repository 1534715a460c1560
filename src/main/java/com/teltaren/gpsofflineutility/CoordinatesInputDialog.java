/*
 * Shows a dialog where the user types a latitude and longitude in one of three notations: decimal
 * degrees, degrees with decimal minutes, or degrees, minutes and seconds with decimal seconds. The
 * entry becomes a Location that is handed to the LocationCallback. The constructor picks the
 * starting notation from the stored display mode and then calls onCheckedChanged. That method
 * shows the matching input layout and points the field references at that layout's EditTexts, so
 * submit reads whichever fields belong to the checked radio button. A failed check shows a toast
 * and leaves the dialog open, while a valid entry reaches the callback with accuracy 0 and then
 * closes the dialog.
 */
package com.teltaren.gpsofflineutility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;

import com.teltaren.gpsofflineutility.callbacks.LocationCallback;

public class CoordinatesInputDialog implements OnCheckedChangeListener {
	/**
	 * These point only at the EditTexts of the visible layout, and onCheckedChanged rebinds them
	 * on each mode change; fields the current mode lacks are set to null.
	 */
	EditText latDegreeField;
	EditText latMinuteField;
	EditText latSecondField;
	EditText latDecimalField;
	EditText longDegreeField;
	EditText longMinuteField;
	EditText longSecondField;
	EditText longDecimalField;
	Activity activity;
	private LocationCallback listener;
	LinearLayout coordsView;

	AlertDialog dialog;
	LinearLayout degreesLayout, minutesLayout, secondsLayout;
	RadioGroup modeGroup;
	SharedPreferences preferences;
	
	public CoordinatesInputDialog(Activity activity, LocationCallback listener) {
		this.activity = activity;
		this.coordsView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.coords_input, null);
		this.listener = listener;
		
		dialog = new AlertDialog.Builder(this.activity).setView(this.coordsView)
		.create();
		// Touches outside the dialog don't close it, so only its buttons, or a cancel such as the
		// Back key, end it.
		dialog.setCanceledOnTouchOutside(false);
		
		modeGroup = (RadioGroup) coordsView.findViewById(R.id.rgMode);
		preferences = this.activity.getSharedPreferences(this.activity.getString(R.string.displayPref), Context.MODE_PRIVATE);
		// The default 0 is Location.FORMAT_DEGREES, so with nothing stored the degrees notation is
		// chosen; a value matching none of the three cases leaves the group as the layout inflated
		// it.
		switch (preferences.getInt(activity.getString(R.string.displayMode), 0)) {
			case Location.FORMAT_DEGREES: 
				modeGroup.check(R.id.rbDegrees);
				break;
			case Location.FORMAT_MINUTES:
				modeGroup.check(R.id.rbMinutes);
				break;
			case Location.FORMAT_SECONDS:
				modeGroup.check(R.id.rbSeconds);
				break;
		}		
		// The listener is attached only after the initial check(), so that call can't reach
		// onCheckedChanged while the three layout fields are still null.
		modeGroup.setOnCheckedChangeListener(this);
		
		degreesLayout = (LinearLayout) coordsView.findViewById(R.id.llDegrees);
		minutesLayout = (LinearLayout) coordsView.findViewById(R.id.llMinutes);
		secondsLayout = (LinearLayout) coordsView.findViewById(R.id.llSeconds);
		
		// This is called by hand because no change event fires for the initial selection, and it
		// must come after the layout lookups above, which it uses.
		this.onCheckedChanged(modeGroup, modeGroup.getCheckedRadioButtonId());
		
		Button bOk = (Button) coordsView.findViewById(R.id.bOk);
		bOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		Button bCancel = (Button) coordsView.findViewById(R.id.bCancel);
		bCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	public void show() {
		dialog.show();
	}
	
	protected void submit() {
		Location l = null;
		
		// Each branch runs the same steps in order: reject empty fields, parse, range-check
		// degrees (and minutes and seconds where present), check the decimal digit count, then
		// build the Location.
		if (modeGroup.getCheckedRadioButtonId() == R.id.rbDegrees) {
			String stringLatDegField = latDegreeField.getText().toString();
			String stringLatDecField = latDecimalField.getText().toString();
			String stringLongDegField = longDegreeField.getText().toString();
			String stringLongDecField = longDecimalField.getText().toString();
			// Empty fields, and a degree field holding only its minus sign, are caught here because
			// Integer.parseInt would throw.
			if (stringLatDegField.matches("-?") || stringLatDecField.equals("") 
					|| stringLongDegField.matches("-?") || stringLongDecField.equals("")) {
				Toast.makeText(activity, R.string.pleaseFillAllFields, Toast.LENGTH_SHORT).show();
				return;
			}
			int latDeg = Integer.parseInt(stringLatDegField);
			int latDec = Integer.parseInt(stringLatDecField);
			int longDeg = Integer.parseInt(stringLongDegField);
			int longDec = Integer.parseInt(stringLongDecField);
			
			// The bounds are exclusive, so -90 and 90 are rejected, as are -180 and 180 for
			// longitude; only the whole degrees are tested, so 89 with decimals 99999 passes as
			// 89.99999.
			if (-90 >= latDeg || latDeg >= 90) {
				Toast.makeText(activity, R.string.pleaseEnterCorrectLatitude, Toast.LENGTH_SHORT).show();
				return;
			}
			if (-180 >= longDeg || longDeg >= 180) {
				Toast.makeText(activity, R.string.pleaseEnterLongitudeBetween, Toast.LENGTH_SHORT).show();
				return;
			}
			// The digit count is fixed because leading zeros carry place value: "00005" means
			// 0.00005 degree, while "5" alone is rejected.
			if (	stringLatDecField.length() != 5 || 
					stringLongDecField.length() != 5 ) {
				Toast.makeText(activity, R.string.pleaseEnter5Decimals, Toast.LENGTH_SHORT).show();
				return;
			}
			// Example: degrees "48" and decimals "12345" give 48 + 12345 × 0.00001 = 48.12345.
			l = new Location("Manual");
			// the five decimal digits are hundred-thousandths of a degree
			l.setLatitude(latDeg + sign(stringLatDegField) * latDec * 0.00001);
			l.setLongitude(longDeg + sign(stringLongDegField) * longDec * 0.00001);
			// LocationDetailsDialog shows a stored accuracy of 0 as set by the user rather than as
			// a number.
			l.setAccuracy(0);
		} else if (modeGroup.getCheckedRadioButtonId() == R.id.rbMinutes) {
			String latDegString = latDegreeField.getText().toString();
			String latMinString = latMinuteField.getText().toString();
			String latDecString = latDecimalField.getText().toString();
			String longDegString = longDegreeField.getText().toString();
			String longMinString = longMinuteField.getText().toString();
			String longDecString = longDecimalField.getText().toString();
			if (latDegString.matches("-?") || latMinString.equals("") || latDecString.equals("")
					|| longDegString.matches("-?") || longMinString.equals("") || longDecString.equals("")){
				Toast.makeText(activity, R.string.pleaseFillAllFields, Toast.LENGTH_SHORT).show();
				return;
			}
			int latDeg = Integer.parseInt(latDegString);
			int latMin = Integer.parseInt(latMinString);
			int latDec = Integer.parseInt(latDecString);
			int longDeg = Integer.parseInt(longDegString);
			int longMin = Integer.parseInt(longMinString);
			int longDec = Integer.parseInt(longDecString);
			if (-90 >= latDeg || latDeg >= 90) {
				Toast.makeText(activity, activity.getString(R.string.pleaseEnterCorrectLatitude), Toast.LENGTH_SHORT).show();
				return;
			}
			if (-180 >= longDeg || longDeg >= 180) {
				Toast.makeText(activity, activity.getString(R.string.pleaseEnterLongitudeBetween), Toast.LENGTH_SHORT).show();
				return;
			}
			// Minutes must be under 60, because 60 minutes would already be a whole degree.
			if (latMin >= 60 || longMin >= 60) {
				Toast.makeText(activity, R.string.pleaseEnterMinutesUnder, Toast.LENGTH_SHORT).show();
				return;
			}
			// Exactly four digits are required, so "0500" is 0.05 minute.
			if (	latDecString.length() != 4 ||
					longDecString.length() != 4) {
				Toast.makeText(activity, R.string.pleaseEnter4Dec, Toast.LENGTH_SHORT).show();
				return;
			}
			// Example: "12", "30" and "5000" give 12 + 30/60 + 5000/600000 = 12 + 0.5 + 0.008333 ≈
			// 12.508333, that is 12° 30.5′. The float literals keep 30/60 from truncating to 0
			// under integer division.
			l = new Location("Manual");
			// the four decimal digits are ten-thousandths of a minute
			l.setLatitude(latDeg + sign(latDegString) * (latMin / 60f + latDec / 600000f));
			l.setLongitude(longDeg + sign(longDegString) * (longMin / 60f + longDec / 600000f));
			l.setAccuracy(0);
		} else if (modeGroup.getCheckedRadioButtonId() == R.id.rbSeconds) {
			String latDegString = latDegreeField.getText().toString();
			String latMinString = latMinuteField.getText().toString();
			String latSecString = latSecondField.getText().toString();
			String latDecString = latDecimalField.getText().toString();
			String longDegString = longDegreeField.getText().toString();
			String longMinString = longMinuteField.getText().toString();
			String longSecString = longSecondField.getText().toString();
			String longDecString = longDecimalField.getText().toString();
			
			if (latDegString.matches("-?") || latMinString.equals("") || latSecString.equals("") 
					|| latDecString.equals("")
					|| longDegString.matches("-?") || longMinString.equals("") || longSecString.equals("") 
					|| longDecString.equals("")){
				Toast.makeText(activity, activity.getString(R.string.pleaseFillAllFields), Toast.LENGTH_SHORT).show();
				return;
			}
			int latDeg = Integer.parseInt(latDegString);
			int latMin = Integer.parseInt(latMinString);
			int latSec = Integer.parseInt(latSecString);
			int latDec = Integer.parseInt(latDecString);
			int longDeg = Integer.parseInt(longDegString);
			int longMin = Integer.parseInt(longMinString);
			int longSec = Integer.parseInt(longSecString);
			int longDec = Integer.parseInt(longDecString);
			
			if (-90 >= latDeg || latDeg >= 90) {
				Toast.makeText(activity, activity.getString(R.string.pleaseEnterCorrectLatitude), Toast.LENGTH_SHORT).show();
				return;
			}
			if (-180 >= longDeg || longDeg >= 180) {
				Toast.makeText(activity, activity.getString(R.string.pleaseEnterLongitudeBetween), Toast.LENGTH_SHORT).show();
				return;
			}
			if (latMin >= 60 || longMin >= 60) {
				Toast.makeText(activity, activity.getString(R.string.pleaseEnterMinutesUnder), Toast.LENGTH_SHORT).show();
				return;
			}
			// Seconds share the same rule as minutes: 60 is rejected because it equals a whole
			// minute.
			if (latSec >= 60 || longSec >= 60) {
				Toast.makeText(activity, R.string.pleaseEnterSecondsUnder, Toast.LENGTH_SHORT).show();
				return;
			}
			// Exactly two digits are required, so "05" is 0.05 second.
			if (	latDecString.length() != 2 ||
					longDecString.length() != 2){
				Toast.makeText(activity, R.string.pleaseEnter2Decimals, Toast.LENGTH_SHORT).show();
				return;
			}
				
			// Example: 1°, 2′, 3″ with decimals "50" gives 1 + 2/60 + 3/3600 + 50/360000 ≈ 1 +
			// 0.033333 + 0.000833 + 0.000139 = 1.034306.
			l = new Location("Manual");
			// the two decimal digits are hundredths of a second
			float latitude = latDeg + sign(latDegString) * (latMin / 60f + latSec / 3600f + latDec / 360000f);
			float longitude = longDeg + sign(longDegString) * (longMin / 60f + longSec / 3600f + longDec / 360000f);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setAccuracy(0);
		}
		// l stays null only when no mode button is checked; in that case nothing is reported and
		// the dialog stays open. Otherwise the callback runs before the dismiss.
		if (l != null) {
			listener.onLocationPicked(l);
			dialog.dismiss();
		}
	}

	/**
	 * The typed degrees carry the sign of the whole coordinate, so "-10" and "50000" is -10.5 and
	 * "-0" keeps its minus.
	 */
	private static int sign(String degrees) {
		return degrees.startsWith("-") ? -1 : 1;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Besides toggling visibility, each branch rebinds the field references to the shown
		// layout's EditTexts, so submit reads the inputs the user sees; the lookups repeat on
		// every change.
		if (checkedId == R.id.rbSeconds) {
			secondsLayout.setVisibility(View.VISIBLE);
			minutesLayout.setVisibility(View.GONE);
			degreesLayout.setVisibility(View.GONE);
			latDegreeField = (EditText) coordsView.findViewById(R.id.etDegSecondsLat);
			latMinuteField = (EditText) coordsView.findViewById(R.id.etMinSecondsLat);
			latSecondField = (EditText) coordsView.findViewById(R.id.etSecSecondsLat);
			latDecimalField = (EditText) coordsView.findViewById(R.id.etDecSecondsLat);
			longDegreeField = (EditText) coordsView.findViewById(R.id.etDegSecondsLong);
			longDecimalField = (EditText) coordsView.findViewById(R.id.etDecSecondsLong);
			longMinuteField = (EditText) coordsView.findViewById(R.id.etMinSecondsLong);
			longSecondField = (EditText) coordsView.findViewById(R.id.etSecSecondsLong);
		} else if (checkedId == R.id.rbMinutes) {
			secondsLayout.setVisibility(View.GONE);
			minutesLayout.setVisibility(View.VISIBLE);
			degreesLayout.setVisibility(View.GONE);
			latDegreeField = (EditText) coordsView.findViewById(R.id.etDegMinutesLat);
			latMinuteField = (EditText) coordsView.findViewById(R.id.etMinMinutesLat);
			latSecondField = null;
			latDecimalField = (EditText) coordsView.findViewById(R.id.etDecMinutesLat);
			longDegreeField = (EditText) coordsView.findViewById(R.id.etDegMinutesLong);
			longMinuteField = (EditText) coordsView.findViewById(R.id.etMinMinutesLong);
			longSecondField = null;
			longDecimalField = (EditText) coordsView.findViewById(R.id.etDecMinutesLong);
		} else {
			secondsLayout.setVisibility(View.GONE);
			minutesLayout.setVisibility(View.GONE);
			degreesLayout.setVisibility(View.VISIBLE);
			latDegreeField = (EditText) coordsView.findViewById(R.id.etDegDegreesLat);
			latDecimalField = (EditText) coordsView.findViewById(R.id.etDecDegreesLat);
			latMinuteField = null;
			latSecondField = null;
			longDegreeField = (EditText) coordsView.findViewById(R.id.etDegDegreesLong);
			longDecimalField = (EditText) coordsView.findViewById(R.id.etDecDegreesLong);
			longMinuteField = null;
			longSecondField = null;
		}
	}

}
