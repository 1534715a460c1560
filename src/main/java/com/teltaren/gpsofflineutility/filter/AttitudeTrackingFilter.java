package com.teltaren.gpsofflineutility.filter;

import org.ejml.b.b;
import org.ejml.b.c;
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
    c state;
    long lastTimestamp;
    c identity;
    c skewMatrix;
    c accelVector;
    c rotation;
    c gravityVector;
    c rotationMatrix;
    c predictedVector;
    c gainMatrix;
    c scratch;
    c innovationCovariance;
    c innovation;
    c errorCovariance;
    c processNoise;
    c kalmanGain;

    /**
     * The default time constants match RotationTrackingFilter, except that no adaptive weight is
     * kept here.
     */
    public AttitudeTrackingFilter() {
        angleNoise = 0.1;
        biasNoise = 0.1;
        maxBias = 10;
        timeStep = 0.05000000074505806;
        state = null;
        lastTimestamp = 0;
        identity = CommonOps.a(3);
        skewMatrix = new c(3, 3);
        accelVector = new c(3, 1);
        rotation = new c(3, 3);
        gravityVector = new c(3, 1);
        rotationMatrix = new c(3, 3);
        predictedVector = new c(3, 1);
        gainMatrix = new c(3, 3);
        scratch = new c(3, 3);
        innovationCovariance = new c(3, 3);
        innovation = new c(1, 1);
        errorCovariance = CommonOps.a(3);
        CommonOps.a(10.0,errorCovariance);
        processNoise = CommonOps.a(3);
        kalmanGain = CommonOps.a(3);
    }

    private void setDiagonal(c matrix, double value) {
        matrix.a(0, 0, value);
        matrix.a(1, 1, value);
        matrix.a(2, 2, value);
    }

    private float magnitude(float[] vector) {
        return (float) Math.sqrt(((vector[0] * vector[0]) + (vector[1] * vector[1])) + (vector[2] * vector[2]));
    }

    private void setSkew(float[] vector, double norm, c matrix) {
        matrix.a(0, 0, 0.0);
        matrix.a(0, 1, (double) (vector[2] / norm));
        matrix.a(0, 2, (double) (-vector[1] / norm));
        matrix.a(1, 0, (double) (-vector[2] / norm));
        matrix.a(1, 1, 0.0);
        matrix.a(1, 2, (double) (vector[0] / norm));
        matrix.a(2, 0, (double) (vector[1] / norm));
        matrix.a(2, 1, (double) (-vector[0] / norm));
        matrix.a(2, 2, 0.0);
    }

    /**
     * acceleration and rotationRates need at least three elements each. Synchronized because all
     * work matrices are instance fields reused across calls.
     */
    public synchronized double[] update(float[] acceleration, float[] rotationRates, long timestamp) {
        c matrix;
        if (state == null) {
            state = new c(3, 1);
        }
        if (lastTimestamp != 0) {
            // Converts the millisecond gap to seconds; for example, 50 ms gives 0.05. The first
            // call keeps the 0.05 default.
            timeStep = (double) ((timestamp - lastTimestamp) * 0.001f);
        }
        lastTimestamp = timestamp;
        // Process noise is proportional to elapsed time: 0.05 × 0.1 = 0.005.
        setDiagonal(processNoise,
                     timeStep * angleNoise);
        float rateMagnitude = magnitude(rotationRates);
        // For example, a rate magnitude of 2 over 0.05 s gives a rotation angle of 0.1.
        double rotationAngle = timeStep * rateMagnitude;
        for (int i = 0; i < 3; i++) {
            accelVector.a(i, 0, (double) acceleration[i]);
        }
        // Rotation matrix I + sin(angle) K + (1 - cos(angle)) K^2 around the rate axis
        setSkew(rotationRates, (double) rateMagnitude, skewMatrix);
        CommonOps.a(Math.sin(rotationAngle), skewMatrix, rotation);
        CommonOps.a((b) rotation, (b) identity);
        CommonOps.a(skewMatrix,skewMatrix,scratch);
        CommonOps.a(1 - Math.cos(rotationAngle), scratch);
        CommonOps.a((b) rotation, (b) scratch);
        CommonOps.a(rotation,state,gravityVector);
        CommonOps.a(rotation,errorCovariance,scratch);
        CommonOps.b(scratch,rotation,rotationMatrix);
        CommonOps.a((b) rotationMatrix, (b) processNoise);
        CommonOps.a((b) accelVector, (b) gravityVector, (b) predictedVector);
        // The measurement weight is fixed at 0.1 every call, unlike the decaying weight in
        // RotationTrackingFilter.
        CommonOps.a(0.1, identity, gainMatrix);
        CommonOps.a((b) gainMatrix, (b) rotationMatrix);
        matrix = scratch;
        CommonOps.b(gainMatrix, matrix);
        CommonOps.a(rotationMatrix,scratch,kalmanGain);
        CommonOps.a(kalmanGain, predictedVector, state);
        CommonOps.a((b) state, (b) gravityVector);
        CommonOps.a(kalmanGain,gainMatrix,scratch);
        CommonOps.b(scratch,kalmanGain,innovationCovariance);
        CommonOps.a((b) rotationMatrix, (b) innovationCovariance, (b) errorCovariance);
        return state.a();
    }
}
