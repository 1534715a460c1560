/*
 * Smooths a three-axis reading with a Kalman filter whose state does not change between steps.
 * Each call adds process noise to the error covariance, compares the reading with the previous
 * estimate and moves the estimate toward it by the gain. Process and measurement noise both scale
 * with the step. The covariance starts as a multiple of the identity and only diagonal terms are
 * added, so every matrix stays a scalar times the identity and the three axes share one gain.
 */
package com.teltaren.gpsofflineutility.filter;

import org.ejml.data.DenseMatrix64F;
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
    DenseMatrix64F state;
    long lastTimestamp;
    DenseMatrix64F identity;
    DenseMatrix64F inputVector;
    DenseMatrix64F sensorVector;
    DenseMatrix64F covariance;
    DenseMatrix64F crossTerm;
    DenseMatrix64F transition;
    DenseMatrix64F inverse;
    DenseMatrix64F correction;
    DenseMatrix64F processNoise;
    DenseMatrix64F rateNoise;
    DenseMatrix64F gainMatrix;
    DenseMatrix64F scratch;

    public FastImuPoseFilter() {
        unitScale = 1.0;
        biasStep = 0.004;
        maxTimeStep = 100;
        timeStep = 0.05000000074505806;
        state = null;
        lastTimestamp = 0;
        identity = CommonOps.identity(3);
        inputVector = new DenseMatrix64F(3, 1);
        sensorVector = new DenseMatrix64F(3, 1);
        covariance = new DenseMatrix64F(3, 3);
        crossTerm = new DenseMatrix64F(3, 1);
        transition = new DenseMatrix64F(3, 3);
        inverse = new DenseMatrix64F(3, 3);
        correction = new DenseMatrix64F(3, 3);
        processNoise = CommonOps.identity(3);
        // With the covariance at 100 and a 0.05 s step, the first gain is 100.0002 / 100.0502 ≈
        // 0.9995, so the first reading almost replaces the zero start.
        CommonOps.scale(100.0,processNoise);
        // The error covariance starts at this diagonal, not at zero.
        covariance.set(processNoise);
        rateNoise = CommonOps.identity(3);
        gainMatrix = CommonOps.identity(3);
        scratch = CommonOps.identity(3);
    }

    private void setDiagonal(DenseMatrix64F matrix, double value) {
        matrix.set(0, 0, value);
        matrix.set(1, 1, value);
        matrix.set(2, 2, value);
    }

    public synchronized double[] update(float[] reading, long timestamp) {
        if (state == null) {
            state = new DenseMatrix64F(3, 1);
        }
        if (lastTimestamp != 0) {
            // Milliseconds to seconds; the first call, or a call after a zero timestamp, keeps the
            // previous step.
            timeStep = (timestamp - lastTimestamp) * 0.001f;
        }
        lastTimestamp = timestamp;
        // Process noise per step: 0.004 × 0.05 s gives 0.0002.
        setDiagonal(rateNoise,
                     biasStep * timeStep);
        for (int i = 0; i < 3; i++) {
            inputVector.set(i, 0, reading[i]);
        }
        // Copy of the prior estimate, needed because state is overwritten by the gain product
        // before the prior is added back.
        sensorVector.set(state);
        CommonOps.addEquals(covariance, rateNoise);
        CommonOps.subtract(inputVector, sensorVector, crossTerm);
        // Innovation covariance S = step·I + P, so the measurement noise equals the step in
        // seconds.
        CommonOps.scale(unitScale * timeStep, identity, transition);
        CommonOps.addEquals(transition, covariance);
        CommonOps.invert(transition, inverse);
        CommonOps.mult(covariance, inverse, gainMatrix);
        CommonOps.mult(gainMatrix, crossTerm, state);
        CommonOps.addEquals(state, sensorVector);
        // inverse is reused as I − K; the covariance becomes (I − K)·P, about 0.05 after the first
        // call above.
        CommonOps.subtract(identity, gainMatrix, inverse);
        CommonOps.mult(inverse, covariance, correction);
        covariance.set(correction);
        // getData gives the state matrix's own array, which the next update overwrites.
        return state.getData();
    }
}
