package com.teltaren.gpsofflineutility.filter;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * Kalman filter that smooths a three-axis sensor reading.
 */
public class ImuPoseFilter {
   double timeStep;
    final double unitScale;
    final double minTimeStep;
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

    public ImuPoseFilter() {
        unitScale = 1.0;
        minTimeStep = 0.001;
        maxTimeStep = 10;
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
        // With a 0.05 s step the first gain is 10.00005 / 10.05005 ≈ 0.995.
        CommonOps.scale(10.0,processNoise);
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
        // Process noise per step: 0.05 s gives 0.00005.
        setDiagonal(rateNoise,
                     0.001 * timeStep);
        for (int i = 0; i < 3; i++) {
            inputVector.set(i, 0, reading[i]);
        }
        // Copy of the prior estimate, kept because state is overwritten before the prior is added
        // back.
        sensorVector.set(state);
        CommonOps.addEquals(covariance, rateNoise);
        CommonOps.subtract(inputVector, sensorVector, crossTerm);
        CommonOps.scale(unitScale * timeStep, identity, transition);
        CommonOps.addEquals(transition, covariance);
        CommonOps.invert(transition, inverse);
        CommonOps.mult(covariance, inverse, gainMatrix);
        CommonOps.mult(gainMatrix, crossTerm, state);
        CommonOps.addEquals(state, sensorVector);
        // Covariance becomes (I − K)·P, about 0.0497 after the first call above, so the next 0.05
        // s step has a gain near 0.5.
        CommonOps.subtract(identity, gainMatrix, inverse);
        CommonOps.mult(inverse, covariance, correction);
        covariance.set(correction);
        // getData gives the state matrix's own array, which the next update overwrites.
        return state.getData();
    }
}
