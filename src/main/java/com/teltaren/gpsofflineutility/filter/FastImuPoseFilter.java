package com.teltaren.gpsofflineutility.filter;

import org.ejml.b.b;
import org.ejml.b.c;
import org.ejml.ops.CommonOps;

/**
 * Kalman filter that smooths a three-axis sensor reading, with more process noise
 * than {@link ImuPoseFilter}.
 */
public class FastImuPoseFilter {
    double timeStep;
    final double unitScale;
    final double biasStep;
    final double maxTimeStep;
    c state;
    long lastTimestamp;
    c identity;
    c inputVector;
    c sensorVector;
    c covariance;
    c crossTerm;
    c transition;
    c inverse;
    c correction;
    c processNoise;
    c rateNoise;
    c gainMatrix;
    c scratch;

    public FastImuPoseFilter() {
        unitScale = 1.0;
        biasStep = 0.004;
        maxTimeStep = 100;
        // Default step of 0.05 s, used until a second timestamp arrives.
        timeStep = 0.05000000074505806;
        state = null;
        lastTimestamp = 0;
        identity = CommonOps.a(3);
        inputVector = new c(3, 1);
        sensorVector = new c(3, 1);
        covariance = new c(3, 3);
        crossTerm = new c(3, 1);
        transition = new c(3, 3);
        inverse = new c(3, 3);
        correction = new c(3, 3);
        processNoise = CommonOps.a(3);
        // The starting diagonal of 100 is ten times ImuPoseFilter's 10, so early readings are
        // followed more closely.
        CommonOps.a(100.0,processNoise);
        rateNoise = CommonOps.a(3);
        gainMatrix = CommonOps.a(3);
        scratch = CommonOps.a(3);
    }

    private void setDiagonal(c matrix, double value) {
        matrix.a(0, 0, value);
        matrix.a(1, 1, value);
        matrix.a(2, 2, value);
    }

    /**
     * reading needs at least three elements. Synchronized because the work matrices are shared
     * between calls.
     */
    public synchronized double[] update(float[] reading, long timestamp) {
        if (state == null) {
            state = new c(3, 1);
        }
        if (lastTimestamp != 0) {
            // Millisecond timestamps: a 20 ms gap gives 0.02 s. A stored 0 means no earlier
            // sample.
            timeStep = (double) ((timestamp - lastTimestamp) * 0.001f);
        }
        lastTimestamp = timestamp;
        // The noise rate of 0.004 per second is four times ImuPoseFilter's 0.001. For a 0.05 s
        // step this gives 0.0002.
        setDiagonal(rateNoise,
                     biasStep * timeStep);
        for (int i = 0; i < 3; i++) {
            inputVector.a(i, 0, (double) reading[i]);
        }
        // The previous state is saved here before the update overwrites it.
        sensorVector.a(state);
        CommonOps.a((b) covariance, (b) rateNoise);
        CommonOps.a((b) inputVector, (b) sensorVector, (b) crossTerm);
        CommonOps.a(1 * timeStep, identity, transition);
        CommonOps.a((b) transition, (b) covariance);
        CommonOps.b(transition, inverse);
        CommonOps.a(covariance, inverse, gainMatrix);
        CommonOps.a(gainMatrix, crossTerm, state);
        CommonOps.a((b) state, (b) sensorVector);
        CommonOps.a((b) identity, (b) gainMatrix, (b) inverse);
        CommonOps.a(inverse, covariance, correction);
        covariance.a(correction);
        return state.a();
    }
}
