/*
 * Checks two things: that all four pose filters converge on a constant input, and that the
 * tracker's azimuth follows the horizontal magnetic field on a device with a gyroscope. The second
 * test registers shadow sensors before launch so that MainActivity's tracker finds them. It then
 * feeds a hundred flat, still readings per heading on one shared, advancing nanosecond clock.
 */
package com.teltaren.gpsofflineutility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.teltaren.gpsofflineutility.filter.AttitudeTrackingFilter;
import com.teltaren.gpsofflineutility.filter.FastImuPoseFilter;
import com.teltaren.gpsofflineutility.filter.ImuPoseFilter;
import com.teltaren.gpsofflineutility.filter.RotationTrackingFilter;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The filters, and the azimuth on a device with a gyroscope (HomeTabTest has one without). */
public class CompassMathTest extends AppTestBase {
    /** A still device's gyroscope. */
    private static final float[] STILL = {0, 0, 0};
    private SensorManager sensors;
    private Sensor accel, mag, gyro;
    private long ns;

    @Test
    public void filtersSettleOnSteadyReading() {
        float[] v = {3f, -4f, 9.81f};
        ImuPoseFilter imu = new ImuPoseFilter();
        FastImuPoseFilter fast = new FastImuPoseFilter();
        RotationTrackingFilter rotation = new RotationTrackingFilter();
        AttitudeTrackingFilter attitude = new AttitudeTrackingFilter();
        double[][] out = new double[4][];
        // the first reading is followed at once, not weighed against a zero start
        assertEquals(v[2], imu.update(v, 1000)[2], 0.1);
        // 50 ms steps from 1050 to 21000 give 400 updates, about 20 s, for each filter to reach
        // the input within 0.01. imu already took a reading at 1000; the other three filters start
        // at 1050.
        for (long ms = 1050; ms <= 21000; ms += 50) {
            out[0] = imu.update(v, ms);
            out[1] = fast.update(v, ms);
            out[2] = rotation.update(v, STILL, ms);
            out[3] = attitude.update(v, STILL, ms);
        }
        for (double[] o : out)
            for (int i = 0; i < 3; i++) assertEquals(v[i], o[i], 0.01);
    }

    private Sensor add(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(s);
        return s;
    }

    private void deviceWithGyroscope() {
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accel = add(Sensor.TYPE_ACCELEROMETER);
        mag = add(Sensor.TYPE_MAGNETIC_FIELD);
        gyro = add(Sensor.TYPE_GYROSCOPE);
        launchWithLocation();
    }

    private void send(Sensor s, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(s).setValues(values).setTimestamp(ns).build());
    }

    /** Device flat and still; the horizontal field (x, y) points to magnetic north. */
    private float azimuth(float x, float y) {
        // Each round advances ns by 50 ms, so all three sensors in a round carry the same
        // timestamp. ns is never reset, so each later heading continues the same clock instead of
        // going back in time.
        for (int i = 0; i < 100; i++) {
            ns += 50_000_000L;
            send(accel, 0, 0, 9.81f);
            send(mag, x, y, -40);
            send(gyro, STILL);
        }
        idle();
        return MainActivity.locationTracker.getAzimuth();
    }

    @Test
    public void azimuthWithGyroscope() {
        deviceWithGyroscope();
        // With the device flat, a field along +x puts north to the device's right, so its top
        // faces west and reads -90. A field along -x means the top faces east, +90. (0, 30) means
        // the top faces north, 0. Each is allowed 3 degrees.
        assertEquals(-90, azimuth(30, 0), 3);
        assertEquals(90, azimuth(-30, 0), 3);
        assertEquals(0, azimuth(0, 30), 3);
    }
}
