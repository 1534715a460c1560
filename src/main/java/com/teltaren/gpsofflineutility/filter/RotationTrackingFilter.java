/*
 * Tracks a three-component vector with a Kalman filter that rotates it by the rotation rates and
 * corrects it toward measured accelerations. Unlike AttitudeTrackingFilter, its measurement noise
 * adapts. The noise level in gain decays exponentially with elapsed time and jumps to 100 whenever
 * the normalized innovation exceeds 5, so a measurement far from the prediction gets little weight
 * and later ones regain weight as the level decays. Estimate, covariance, gain and last timestamp
 * persist across calls, working matrices are reused in place, and update is synchronized.
 */
package com.teltaren.gpsofflineutility.filter;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * Kalman filter that rotates its state by the given rotation rates and corrects it
 * with a measured vector; the measurement noise decays over time and is raised
 * again when the innovation gets large.
 */
public class RotationTrackingFilter {
    final double angleNoise;
    final double biasNoise;
    final double maxBias;
    double gain;
    final double rateLimit;
    final double jerkLimit;
    final double biasThreshold;
    double timeStep;
  DenseMatrix64F state;
    long lastTimestamp;
   DenseMatrix64F identity;
   DenseMatrix64F skewMatrix;
   DenseMatrix64F accelVector;
   DenseMatrix64F rotation;
   DenseMatrix64F gravityVector;
   DenseMatrix64F rotationCovariance;
   DenseMatrix64F predictedVector;
   DenseMatrix64F gainMatrix;
   DenseMatrix64F rowVector;
   DenseMatrix64F rowProduct;
   DenseMatrix64F scratchMatrix;
   DenseMatrix64F innovationCovariance;
   DenseMatrix64F innovation;
   DenseMatrix64F errorCovariance;
   DenseMatrix64F processNoise;
   DenseMatrix64F kalmanGain;

    public RotationTrackingFilter() {
        angleNoise = 0.1;
        biasNoise = 0.1;
        maxBias = 10;
        // Starting noise level of 10; it decays once before the first correction.
        gain = maxBias;
        rateLimit = 100;
        jerkLimit = 5;
        biasThreshold = 0.5;
        timeStep = 0.05000000074505806;
        state = null;
        lastTimestamp = 0;
        identity = CommonOps.identity(3);
        skewMatrix = new DenseMatrix64F(3, 3);
        accelVector = new DenseMatrix64F(3, 1);
        rotation = new DenseMatrix64F(3, 3);
        gravityVector = new DenseMatrix64F(3, 1);
        rotationCovariance = new DenseMatrix64F(3, 3);
        predictedVector = new DenseMatrix64F(3, 1);
        gainMatrix = new DenseMatrix64F(3, 3);
        rowVector = new DenseMatrix64F(1, 3);
        rowProduct = new DenseMatrix64F(1, 3);
        scratchMatrix = new DenseMatrix64F(3, 3);
        innovationCovariance = new DenseMatrix64F(3, 3);
        innovation = new DenseMatrix64F(1, 1);
        errorCovariance = CommonOps.identity(3);
        // Error covariance starts at 10 on each diagonal entry.
        CommonOps.scale(10.0,errorCovariance);
        processNoise = CommonOps.identity(3);
        kalmanGain = CommonOps.identity(3);
    }

    private void setDiagonal(DenseMatrix64F matrix, double value) {
        matrix.set(0, 0, value);
        matrix.set(1, 1, value);
        matrix.set(2, 2, value);
    }

    private float magnitude(float[] vector) {
        return (float) Math.sqrt(((vector[0] * vector[0]) + (vector[1] * vector[1])) + (vector[2] * vector[2]));
    }

    private void setSkew(float[] vector, double norm, DenseMatrix64F matrix) {
        // A zero rate has no axis: the zero matrix leaves the rotation at identity.
        if (norm == 0)
            norm = 1;
        matrix.set(0, 0, 0.0);
        // With this layout K·v equals v × axis, the negative of the usual cross-product matrix of
        // the axis.
        matrix.set(0, 1, vector[2] / norm);
        matrix.set(0, 2, -vector[1] / norm);
        matrix.set(1, 0, -vector[2] / norm);
        matrix.set(1, 1, 0.0);
        matrix.set(1, 2, vector[0] / norm);
        matrix.set(2, 0, vector[1] / norm);
        matrix.set(2, 1, -vector[0] / norm);
        matrix.set(2, 2, 0.0);
    }

    public synchronized double[] update(float[] acceleration, float[] rotationRates, long timestamp) {
        if (state == null) {
            state = new DenseMatrix64F(3, 1);
        }
        if (lastTimestamp != 0) {
            // Milliseconds to seconds; the first call, or a call after a zero timestamp, keeps the
            // previous step.
            timeStep = (timestamp - lastTimestamp) * 0.001f;
        }
        lastTimestamp = timestamp;
        // Process noise grows with the step: 0.05 s gives 0.005 per diagonal entry.
        setDiagonal(processNoise,
                     angleNoise * timeStep);
        float rateMagnitude = magnitude(rotationRates);
        // A rate magnitude of 2 over 0.05 s gives 0.1 rad.
        double rotationAngle = rateMagnitude * timeStep;
        for (int i = 0; i < 3; i++) {
            accelVector.set(i, 0, acceleration[i]);
        }
        // Rotation matrix I + sin(angle) K + (1 - cos(angle)) K^2 around the rate axis
        setSkew(rotationRates, rateMagnitude, skewMatrix);
        CommonOps.scale(Math.sin(rotationAngle), skewMatrix, rotation);
        CommonOps.addEquals(rotation, identity);
        CommonOps.mult(skewMatrix,skewMatrix,scratchMatrix);
        CommonOps.scale(1 - Math.cos(rotationAngle), scratchMatrix);
        CommonOps.addEquals(rotation, scratchMatrix);
        // Predicted estimate, then predicted covariance R·P·Rᵀ + Q in rotationCovariance.
        CommonOps.mult(rotation,state,gravityVector);
        CommonOps.mult(rotation,errorCovariance,scratchMatrix);
        CommonOps.multTransB(scratchMatrix,rotation,rotationCovariance);
        CommonOps.addEquals(rotationCovariance, processNoise);
        // Decay with a 0.5 s time constant: a 0.05 s step multiplies by e^−0.1 ≈ 0.905, so 10
        // falls to about 1.35 after 1 s of steps; the float cast rounds the stored value each
        // time.
        gain = (float) (gain * Math.exp(-timeStep / 0.5));
        CommonOps.subtract(accelVector, gravityVector, predictedVector);
        // S = (gain + 0.1)·I + predicted covariance; the 0.1 keeps a floor once gain has decayed.
        CommonOps.scale(gain + 0.1, identity, gainMatrix);
        CommonOps.addEquals(gainMatrix, rotationCovariance);
        // Normalized innovation yᵀ·S⁻¹·y as a 1×1 matrix: with S = 2·I, y = (3, 0, 0) gives 4.5
        // and no jump, while (4, 0, 0) gives 8.
        CommonOps.transpose(predictedVector,rowVector);
        CommonOps.invert(gainMatrix,scratchMatrix);
        CommonOps.mult(rowVector,scratchMatrix,rowProduct);
        CommonOps.mult(rowProduct,predictedVector,innovation);
        // Large innovation: raise the measurement noise and recompute its inverse
        if (innovation.get(0) > 5.0) {
            // After a jump the decay restarts from 100, about 100·e^(−2t) after t seconds.
            gain = 100;
            CommonOps.scale(gain + 0.1, identity, gainMatrix);
            CommonOps.addEquals(gainMatrix, rotationCovariance);
            CommonOps.invert(gainMatrix, scratchMatrix);
        }
        // scratchMatrix holds S⁻¹ from the first inversion or the recomputed one, so the gain
        // P·S⁻¹ uses the noise in force after the check.
        CommonOps.mult(rotationCovariance,scratchMatrix,kalmanGain);
        CommonOps.mult(kalmanGain, predictedVector, state);
        CommonOps.addEquals(state, gravityVector);
        // Covariance update P − K·S·Kᵀ, using the same S in gainMatrix that produced the gain.
        CommonOps.mult(kalmanGain,gainMatrix,scratchMatrix);
        CommonOps.multTransB(scratchMatrix,kalmanGain,innovationCovariance);
        CommonOps.subtract(rotationCovariance, innovationCovariance, errorCovariance);
        // getData gives the state matrix's own array, which the next update overwrites.
        return state.getData();
    }
}
