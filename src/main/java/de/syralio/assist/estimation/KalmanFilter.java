/*
 * Runs one predict-and-correct step of a linear Kalman filter on a two-element state. The caller
 * passes the prior state and covariance with the transition, measurement and noise matrices. The
 * step projects the covariance, forms the innovation covariance and the gain, and stores the
 * corrected state for getState. The matrix passed as currentMeasurementNoise sits in the
 * measurement-matrix position in every formula.
 */
package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

public class KalmanFilter {
    MathUtils mathUtils = new MathUtils();
    private RealMatrix state = new Array2DRowRealMatrix(2,  1);
    private RealMatrix covariance = new Array2DRowRealMatrix(2,  2);
    private RealMatrix processNoise = new Array2DRowRealMatrix(mathUtils.toDouble(Constants.IDENTITY2));
    
    public RealMatrix getState() {
        return state;
    }
    
    /**
     * Shapes must agree: deltaState is 2x1 and deltaCovariance and processMatrix are 2x2, and the
     * innovation matrix must be invertible or the LU solver throws.
     */
    public void update(RealMatrix deltaState, RealMatrix deltaCovariance, RealMatrix currentMeasurement, RealMatrix currentMeasurementNoise, RealMatrix processMatrix, RealMatrix processNoiseMatrix, RealMatrix measurementNoiseMatrix) {
        
        // projected estimated covariance
        RealMatrix temp = (processMatrix.multiply(deltaCovariance).multiply(processMatrix.transpose())).add(processNoiseMatrix);
        
        // compute innovation covariance
        DecompositionSolver tempSolver = new LUDecomposition(((currentMeasurementNoise.multiply(temp)).multiply(currentMeasurementNoise.transpose())).add(measurementNoiseMatrix)).getSolver();
        
        // compute Kalman gain
        RealMatrix K = (temp.multiply(currentMeasurementNoise.transpose())).multiply(tempSolver.getInverse());
        
        // update state covariance
        covariance = (processNoise.subtract(K.multiply(currentMeasurementNoise))).multiply(temp);
        
        // compute new estimate
        state = (processMatrix.multiply(deltaState)).add(((temp.multiply(currentMeasurementNoise.transpose())).multiply(tempSolver.getInverse())).multiply((currentMeasurement.subtract(currentMeasurementNoise.multiply(processMatrix.multiply(deltaState))))));
    }
}
