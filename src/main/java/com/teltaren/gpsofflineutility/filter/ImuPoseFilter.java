package com.teltaren.gpsofflineutility.filter;

import org.ejml.b.b;
import org.ejml.b.c;
import org.ejml.ops.CommonOps;

/**
 * Kalman filter that smooths a three-axis sensor reading.
 */
public class ImuPoseFilter {
   /**
    * Seconds between the last two updates. It starts at 0.05 (0.05f widened to double) and is used
    * as given on the first call, before any interval is known.
    */
   double timeStep;
    final double unitScale;
    final double minTimeStep;
    final double maxTimeStep;
   c state;
    /**
     * A value of 0 means no earlier update. A real timestamp of 0 is therefore also treated as
     * having no predecessor.
     */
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

    public ImuPoseFilter() {
        unitScale = 1.0;
        minTimeStep = 0.001;
        maxTimeStep = 10;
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
        CommonOps.a(10.0,processNoise);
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
     * reading must hold at least three elements; only indices 0 to 2 are read. Synchronized
     * because every call rewrites the shared work matrices.
     */
    public synchronized double[] update(float[] reading, long timestamp) {
        // The state vector is created lazily on the first call and kept for later calls.
        if (state == null) {
            state = new c(3, 1);
        }
        if (lastTimestamp != 0) {
            // Timestamps are taken as milliseconds. For example, 1020 after 1000 gives 0.02 s. The
            // float product loses precision for very large gaps, and a timestamp that goes
            // backwards gives a negative step.
            timeStep = (double) ((timestamp - lastTimestamp) * 0.001f);
        }
        lastTimestamp = timestamp;
        // Process noise grows in proportion to the elapsed time: 0.001 × 0.05 = 0.00005 per axis
        // for the default step.
        setDiagonal(rateNoise,
                     0.001 * timeStep);
        for (int i = 0; i < 3; i++) {
            inputVector.a(i, 0, (double) reading[i]);
        }
        // The previous state is copied here before it is overwritten, so it can be used alongside
        // the new estimate.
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
