/*
 * Tracks a three-component vector with a Kalman filter: the estimate is carried along by the
 * rotation rates and pulled toward measured accelerations. Each update takes its step from the
 * timestamp gap. It rotates the previous estimate and its error covariance over that step, then
 * blends in the measurement with a fixed measurement noise of 0.1 per axis. The estimate, its
 * covariance and the last timestamp persist between calls. Every working matrix is allocated once
 * and overwritten in place, and update is synchronized so calls from several threads do not
 * interleave.
 */
package com.teltaren.gpsofflineutility.filter;

import org.ejml.data.DenseMatrix64F;
import org.ejml.ops.CommonOps;

/**
 * Kalman filter that rotates its state by the given rotation rates and corrects it
 * with a measured vector.
 */
public class AttitudeTrackingFilter {
    final double angleNoise;
    final double biasNoise;
    final double maxBias;
    double timeStep;
    DenseMatrix64F state;
    long lastTimestamp;
    DenseMatrix64F identity;
    DenseMatrix64F skewMatrix;
    DenseMatrix64F accelVector;
    DenseMatrix64F rotation;
    DenseMatrix64F gravityVector;
    DenseMatrix64F rotationMatrix;
    DenseMatrix64F predictedVector;
    DenseMatrix64F gainMatrix;
    DenseMatrix64F scratch;
    DenseMatrix64F innovationCovariance;
    DenseMatrix64F innovation;
    DenseMatrix64F errorCovariance;
    DenseMatrix64F processNoise;
    DenseMatrix64F kalmanGain;

    public AttitudeTrackingFilter() {
        angleNoise = 0.1;
        biasNoise = 0.1;
        maxBias = 10;
        // Step in seconds used until two timestamps are known; it is the float 0.05 widened to
        // double, hence the trailing digits.
        timeStep = 0.05000000074505806;
        state = null;
        lastTimestamp = 0;
        identity = CommonOps.identity(3);
        skewMatrix = new DenseMatrix64F(3, 3);
        accelVector = new DenseMatrix64F(3, 1);
        rotation = new DenseMatrix64F(3, 3);
        gravityVector = new DenseMatrix64F(3, 1);
        rotationMatrix = new DenseMatrix64F(3, 3);
        predictedVector = new DenseMatrix64F(3, 1);
        gainMatrix = new DenseMatrix64F(3, 3);
        scratch = new DenseMatrix64F(3, 3);
        innovationCovariance = new DenseMatrix64F(3, 3);
        innovation = new DenseMatrix64F(1, 1);
        // The error covariance starts at 10 on each diagonal entry, so early measurements weigh
        // heavily against the zero starting estimate.
        errorCovariance = CommonOps.identity(3);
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
        // With this layout K·v equals v × axis, the negative of the usual cross-product matrix of
        // the axis.
        matrix.set(0, 0, 0.0);
        matrix.set(0, 1, vector[2] / norm);
        matrix.set(0, 2, -vector[1] / norm);
        matrix.set(1, 0, -vector[2] / norm);
        matrix.set(1, 1, 0.0);
        matrix.set(1, 2, vector[0] / norm);
        matrix.set(2, 0, vector[1] / norm);
        matrix.set(2, 1, -vector[0] / norm);
        matrix.set(2, 2, 0.0);
    }

    /**
     * Rates are multiplied by the step in seconds and fed to sin and cos, so they are read as
     * radians per second; the timestamp is read as milliseconds.
     */
    public synchronized double[] update(float[] acceleration, float[] rotationRates, long timestamp) {
        if (state == null) {
            state = new DenseMatrix64F(3, 1);
        }
        // The first call, or a call after a zero timestamp, keeps the previous step; stamps 1000
        // and 1020 give 20 × 0.001 = 0.02 s.
        if (lastTimestamp != 0) {
            timeStep = (timestamp - lastTimestamp) * 0.001f;
        }
        lastTimestamp = timestamp;
        // Process noise grows with the step: 0.02 s gives 0.002 on each diagonal entry.
        setDiagonal(processNoise,
                     timeStep * angleNoise);
        float rateMagnitude = magnitude(rotationRates);
        // A rate magnitude of 2 over 0.05 s gives 0.1 rad, so sin is about 0.0998 and 1 − cos
        // about 0.005.
        double rotationAngle = timeStep * rateMagnitude;
        for (int i = 0; i < 3; i++) {
            accelVector.set(i, 0, acceleration[i]);
        }
        // Rotation matrix I + sin(angle) K + (1 - cos(angle)) K^2 around the rate axis
        setSkew(rotationRates, rateMagnitude, skewMatrix);
        CommonOps.scale(Math.sin(rotationAngle), skewMatrix, rotation);
        CommonOps.addEquals(rotation, identity);
        CommonOps.mult(skewMatrix,skewMatrix,scratch);
        CommonOps.scale(1 - Math.cos(rotationAngle), scratch);
        CommonOps.addEquals(rotation, scratch);
        // Predicted estimate, then predicted covariance R·P·Rᵀ + Q; from here on rotationMatrix
        // holds that covariance, not a rotation.
        CommonOps.mult(rotation,state,gravityVector);
        CommonOps.mult(rotation,errorCovariance,scratch);
        CommonOps.multTransB(scratch,rotation,rotationMatrix);
        CommonOps.addEquals(rotationMatrix, processNoise);
        // Innovation: measured acceleration minus the rotated estimate.
        CommonOps.subtract(accelVector, gravityVector, predictedVector);
        // gainMatrix becomes the innovation covariance S = 0.1·I + predicted covariance, and
        // scratch then holds its inverse.
        CommonOps.scale(0.1, identity, gainMatrix);
        CommonOps.addEquals(gainMatrix, rotationMatrix);
        CommonOps.invert(gainMatrix, scratch);
        // Gain P·S⁻¹; the new estimate is the prediction plus gain times innovation, written over
        // state in place.
        CommonOps.mult(rotationMatrix,scratch,kalmanGain);
        CommonOps.mult(kalmanGain, predictedVector, state);
        CommonOps.addEquals(state, gravityVector);
        // Covariance update as P − K·S·Kᵀ, which needs gainMatrix to still hold S.
        CommonOps.mult(kalmanGain,gainMatrix,scratch);
        CommonOps.multTransB(scratch,kalmanGain,innovationCovariance);
        CommonOps.subtract(rotationMatrix, innovationCovariance, errorCovariance);
        // getData gives the state matrix's own array, so the next update overwrites the values the
        // caller holds.
        return state.getData();
    }
}
