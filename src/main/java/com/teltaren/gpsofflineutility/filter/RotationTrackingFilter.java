package com.teltaren.gpsofflineutility.filter;

import org.ejml.b.b;
import org.ejml.b.c;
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
  c state;
    long lastTimestamp;
   c identity;
   c skewMatrix;
   c accelVector;
   c rotation;
   c gravityVector;
   c rotationCovariance;
   c predictedVector;
   c gainMatrix;
   c rowVector;
   c rowProduct;
   c scratchMatrix;
   c innovationCovariance;
   c innovation;
   c errorCovariance;
   c processNoise;
   c kalmanGain;

    public RotationTrackingFilter() {
        angleNoise = 0.1;
        biasNoise = 0.1;
        maxBias = 10;
        // The measurement weight starts at maxBias (10). It decays each update and jumps to 100 on
        // a large innovation.
        gain = maxBias;
        rateLimit = 100;
        jerkLimit = 5;
        biasThreshold = 0.5;
        timeStep = 0.05000000074505806;
        state = null;
        lastTimestamp = 0;
        identity = CommonOps.a(3);
        skewMatrix = new c(3, 3);
        accelVector = new c(3, 1);
        rotation = new c(3, 3);
        gravityVector = new c(3, 1);
        rotationCovariance = new c(3, 3);
        predictedVector = new c(3, 1);
        gainMatrix = new c(3, 3);
        rowVector = new c(1, 3);
        rowProduct = new c(1, 3);
        scratchMatrix = new c(3, 3);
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
     * acceleration and rotationRates must each hold at least three elements. Synchronized because
     * all work matrices are shared fields.
     */
    public synchronized double[] update(float[] acceleration, float[] rotationRates, long timestamp) {
        c matrix;
        if (state == null) {
            state = new c(3, 1);
        }
        if (lastTimestamp != 0) {
            // Millisecond timestamps become seconds. For example, a 50 ms gap gives 0.05. A
            // previous timestamp of 0 counts as "no previous sample", so the default step stays in
            // use.
            timeStep = (double) ((timestamp - lastTimestamp) * 0.001f);
        }
        lastTimestamp = timestamp;
        // Angle process noise scales with the step: 0.1 × 0.05 = 0.005 on each diagonal entry.
        setDiagonal(processNoise,
                     angleNoise * timeStep);
        float rateMagnitude = magnitude(rotationRates);
        // Rotation angle over the step is rate magnitude × seconds. For example, a magnitude of 2
        // over 0.05 s gives 0.1.
        double rotationAngle = rateMagnitude * timeStep;
        for (int i = 0; i < 3; i++) {
            accelVector.a(i, 0, (double) acceleration[i]);
        }
        // Rotation matrix I + sin(angle) K + (1 - cos(angle)) K^2 around the rate axis
        setSkew(rotationRates, (double) rateMagnitude, skewMatrix);
        CommonOps.a(Math.sin(rotationAngle), skewMatrix, rotation);
        CommonOps.a((b) rotation, (b) identity);
        CommonOps.a(skewMatrix,skewMatrix,scratchMatrix);
        CommonOps.a(1 - Math.cos(rotationAngle), scratchMatrix);
        CommonOps.a((b) rotation, (b) scratchMatrix);
        CommonOps.a(rotation,state,gravityVector);
        CommonOps.a(rotation,errorCovariance,scratchMatrix);
        CommonOps.b(scratchMatrix,rotation,rotationCovariance);
        CommonOps.a((b) rotationCovariance, (b) processNoise);
        // Exponential decay with a 0.5 s time constant. With a 0.05 s step the factor is exp(-0.1)
        // ≈ 0.905, so 10 becomes about 9.05. The float cast rounds the stored value each step.
        gain = (double) ((float) (gain * Math.exp(-timeStep / 0.5)));
        CommonOps.a((b) accelVector, (b) gravityVector, (b) predictedVector);
        // The 0.1 floor keeps a minimum measurement weight even after gain has decayed toward
        // zero.
        CommonOps.a(gain + 0.1, identity, gainMatrix);
        CommonOps.a((b) gainMatrix, (b) rotationCovariance);
        CommonOps.a(predictedVector,rowVector);
        CommonOps.b(gainMatrix,scratchMatrix);
        CommonOps.a(rowVector,scratchMatrix,rowProduct);
        CommonOps.a(rowProduct,predictedVector,innovation);
        // Large innovation: raise the measurement noise and recompute its inverse
        if (innovation.a(0) > 5.0) {
            matrix = scratchMatrix;
            gain = 100;
            CommonOps.a(gain + 0.1, identity, gainMatrix);
            CommonOps.a((b) gainMatrix, (b) rotationCovariance);
            CommonOps.b(gainMatrix, matrix);
        }
        CommonOps.a(rotationCovariance,scratchMatrix,kalmanGain);
        CommonOps.a(kalmanGain, predictedVector, state);
        CommonOps.a((b) state, (b) gravityVector);
        CommonOps.a(kalmanGain,gainMatrix,scratchMatrix);
        CommonOps.b(scratchMatrix,kalmanGain,innovationCovariance);
        CommonOps.a((b) rotationCovariance, (b) innovationCovariance, (b) errorCovariance);
        return state.a();
    }
}
