/*
 * Tracks heading from the device sensors and position from fused location updates, and reports
 * both to a LocationSink. Sensor callbacks run on a dedicated HandlerThread. A fusion runs only
 * once every needed sensor has a reading newer than the last fusion. Each reading then passes
 * through either the gyroscope-based filter pair or the non-gyroscope pair, chosen once in the
 * constructor by whether a gyroscope exists. The filtered accelerometer and magnetic vectors give
 * an azimuth, which is posted to the main thread. start registers the listeners and stop
 * unregisters them; getAzimuth returns either the GPS bearing or the sensor azimuth, depending on
 * a stored preference.
 */
package com.teltaren.gpsofflineutility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.content.ContextCompat;

import com.teltaren.gpsofflineutility.filter.AttitudeTrackingFilter;
import com.teltaren.gpsofflineutility.filter.FastImuPoseFilter;
import com.teltaren.gpsofflineutility.filter.ImuPoseFilter;
import com.teltaren.gpsofflineutility.filter.RotationTrackingFilter;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

/**
 * Utility class to interleave magnetic field and accelerometer data to track
 * device's current orientation. Reports back to a listener via
 * callback.
 */
public class OrientationTracker implements SensorEventListener, LocationListener {

	private static final String LOG_TAG = OrientationTracker.class.getName();

	private RotationTrackingFilter fusionFilter;
	private ImuPoseFilter simpleFilter;
	private AttitudeTrackingFilter fusionFilterMag;
	private FastImuPoseFilter simpleFilterMag;

	LocationRequest locationRequest;

	LocationSink headingListener;

	private Handler sensorHandler;
	private Handler mainHandler;
	private HandlerThread sensorThread;
	/**
	 * Reused on every fusion, so no arrays are allocated per event.
	 */
	private final float[] rotationMatrix = new float[9];
	private final float[] orientation = new float[3];
	/**
	 * Sensor event timestamps in nanoseconds for each sensor's latest reading; each starts at 0.
	 */
	long gyroTimestamp, accelTimestamp, magTimestamp;
	/**
	 * The latest timestamp used in the last fusion; the next fusion waits until every needed
	 * sensor is newer than this.
	 */
	long lastFusedTime;
	/**
	 * -360 lies outside any real bearing and marks that no GPS bearing has arrived yet.
	 */
	float bearing = -360;
	Location lastLocation = null;

	
	float[] accelValues = new float[3];
	float[] magValues = new float[3];
	float[] gyroValues = new float[3];

	float[] filteredAccel = new float[3];
	float[] filteredMag = new float[3];

	/**
	 * -360 lies outside the -180 to 180 range that getOrientation gives, so it marks that no
	 * azimuth has been computed yet.
	 */
	float azimuth = -360;

	SharedPreferences prefs;
	Context appContext;
	SensorManager sensorManager;
	Sensor accelSensor;
	Sensor magSensor;
	Sensor gyroSensor;

	private GoogleApiClient apiClient;

	private boolean useGpsBearing;

	public OrientationTracker(GoogleApiClient apiClient,
			Activity activity) {
		this.apiClient = apiClient;
		// Started here because start later needs this thread's looper to build sensorHandler.
		sensorThread = new HandlerThread("Sensor thread");
		sensorThread.start();

		appContext = activity.getApplicationContext();
		prefs = activity.getSharedPreferences(
				activity.getString(R.string.displayPref), Context.MODE_PRIVATE);
		useGpsBearing = prefs.getBoolean(
				activity.getString(R.string.useGpsBearing), false);

		sensorManager = (SensorManager) activity
				.getSystemService(Context.SENSOR_SERVICE);

		accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		locationRequest = new LocationRequest();
		locationRequest.a(0L);
		locationRequest
				.a(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// The filter pair is fixed at construction. onSensorChanged branches on the same check, so
		// it only uses the pair that was created.
		if (hasGyroscope()) {
			fusionFilter = new RotationTrackingFilter();
			fusionFilterMag = new AttitudeTrackingFilter();
		} else {
			simpleFilter = new ImuPoseFilter();
			simpleFilterMag = new FastImuPoseFilter();
		}

		// Bound to the looper of the thread that runs the constructor; azimuth updates are posted
		// through it.
		mainHandler = new Handler();
	}

	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		// The bearing changes only when a fix carries one; otherwise the last bearing is kept.
		if (lastLocation.hasBearing())
		bearing = lastLocation.getBearing();
		if (headingListener != null)
			headingListener.onLocationPicked(location);
	}
	
	public void setHeadingListener(LocationSink listener) {
		this.headingListener = listener;
	}

	public void setUseGpsBearing(boolean useGpsBearing) {
		this.useGpsBearing = useGpsBearing;
		// Stored so the next constructor starts with the same mode.
		prefs.edit()
				.putBoolean(appContext.getString(R.string.useGpsBearing),
						useGpsBearing).apply();
	}

	public boolean isUseGpsBearing() {
		return useGpsBearing;
	}

	public boolean start(Activity activity) {
		boolean started = false;
			// Without fine location permission nothing is registered and start returns false.
			if (ContextCompat.checkSelfPermission(activity,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				com.google.android.gms.location.h.b.a(apiClient, locationRequest,
						this);
				Location loc = com.google.android.gms.location.h.b.a(apiClient);
				if (loc != null) {
					// The last known fix is used only if it is under 300000 ms (5 minutes) old.
					// For example, a 4-minute-old fix is passed on as if it had just arrived.
					if (System.currentTimeMillis() - loc.getTime() < 300000) {
					onLocationChanged(loc);
			}
				}

			// A new Handler on the same sensor thread is made on each start; sensor events are
			// delivered through it.
			sensorHandler = new Handler(sensorThread.getLooper());
			sensorHandler.post(new Runnable() {
				@Override
				public void run() {
					Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
				}
			});

				if (hasMagneticSensors()) {
					// A sampling period of 50000 microseconds asks for about 20 readings a second.
					// The gyroscope is registered only when the accelerometer and magnetometer are
					// both present.
					sensorManager.registerListener(this, accelSensor,
							50000, sensorHandler);
					sensorManager.registerListener(this, magSensor,
							50000, sensorHandler);

					if (hasGyroscope())
						sensorManager.registerListener(this, gyroSensor,
								50000, sensorHandler);
				}
				started = true;
			}
			
		return started;
	}

	public Location getLocation() {
		return lastLocation;
			}

	public boolean hasMagneticSensors() {
		return (accelSensor != null && magSensor != null);
			}

	public boolean hasGyroscope() {
		return gyroSensor != null;
		}
		
	public void stop() {
		// Sensor listeners are unregistered only if start could have registered them; location
		// updates are always removed.
		if (hasMagneticSensors())
			sensorManager.unregisterListener(this);
		com.google.android.gms.location.h.b.a(apiClient, this);
	}

	public float getAzimuth() {
		if (useGpsBearing)
			return bearing;
		else
			return azimuth;
	}

	public float[] getFilteredAccel() {
		return filteredAccel;
	}

	public LocationSink getHeadingListener() {
		return headingListener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not used
	}	


	@Override
	public void onSensorChanged(SensorEvent event) {
		// save incoming accel, gyro and magnetic field values
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelValues[0] = event.values[0];
			accelValues[1] = event.values[1];
			accelValues[2] = event.values[2];
			accelTimestamp = event.timestamp;
		} 
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magValues[0] = event.values[0];
				magValues[1] = event.values[1];
				magValues[2] = event.values[2];
				magTimestamp = event.timestamp;
			}
		else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
				gyroValues[0] = event.values[0];
				gyroValues[1] = event.values[1];
				gyroValues[2] = event.values[2];
				gyroTimestamp = event.timestamp;
			}

		// instruct filter to integrate the pose if we have 'expired' values for other sensors

		long latestTime = Math
				.max(Math.max(accelTimestamp, magTimestamp), gyroTimestamp);
		long earliestTime = Math.min(accelTimestamp, magTimestamp);
		if (hasGyroscope()) {
			earliestTime = Math.min(earliestTime, gyroTimestamp);
		}

		// if we have new values from all three sensors, fuse the data and apply filter
		if (earliestTime > lastFusedTime) {
			double[] filtered;
			double[] filteredMagAxis;
			lastFusedTime = latestTime;
			if (hasGyroscope()) {
				// update the filter and get estimated pose for accel/gyro sensors
				filtered = fusionFilter.update(accelValues, gyroValues, lastFusedTime / 1000000L);
				filteredMagAxis = fusionFilterMag.update(magValues, gyroValues, lastFusedTime / 1000000L);
			} 
			else {
				// update the filter and get estimated pose for accel/magnetic sensors
				filtered = simpleFilter.update(accelValues, lastFusedTime / 1000000L);
				filteredMagAxis = simpleFilterMag.update(magValues, lastFusedTime / 1000000L);
			}
			// copy the filtered values
			for (int axis = 0; axis < 3; axis++) {
				filteredAccel[axis] = (float) filtered[axis];
				filteredMag[axis] = (float) filteredMagAxis[axis];
			}

			// get the rotation matrix and azimuth
				SensorManager.getRotationMatrix(rotationMatrix, null, filteredAccel, filteredMag);
				SensorManager.getOrientation(rotationMatrix, orientation);
			azimuth = (float) Math.toDegrees(orientation[0]);

			// update listener on UI thread
				if (!useGpsBearing
						|| (lastLocation == null || !lastLocation.hasBearing()))
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (headingListener != null) {
							headingListener.onAzimuthChanged(azimuth);
						}
					};
				});
		}
	}
}
