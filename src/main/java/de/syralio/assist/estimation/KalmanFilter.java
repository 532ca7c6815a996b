package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;
import org.apache.a.a.b.c;
import org.apache.a.a.b.e;
import org.apache.a.a.b.g;

/**
 * Holds the latest state and covariance; update overwrites both on every call and never reads
 * them.
 */
public class KalmanFilter {
    MathUtils2 mathUtils = new MathUtils2();
    private c state = new c(2,  1);
    private c covariance = new c(2,  2);
    /**
     * Built from Constants.IDENTITY2 and used only in the covariance step; the process noise
     * itself arrives as processNoiseMatrix.
     */
    private c processNoise = new c(mathUtils.toDouble(Constants.IDENTITY2));
    
    public c getState() {
        return state;
    }
    
    /**
     * Nothing stored is read here, so values carried between steps must come in through deltaState
     * and deltaCovariance. The new-estimate step recomputes the gain expression instead of reading
     * K, so a change to the gain must be made in both places.
     */
    public void update(c deltaState, c deltaCovariance, c currentMeasurement, c currentMeasurementNoise, c processMatrix, c processNoiseMatrix, c measurementNoiseMatrix) {
        
        // projected estimated covariance
        c temp = (processMatrix.c(deltaCovariance).c((c)processMatrix.c())).a(processNoiseMatrix);
        
        // compute innovation covariance
        e tempSolver = new g(((currentMeasurementNoise.c(temp)).c((c)currentMeasurementNoise.c())).a(measurementNoiseMatrix)).a();
        
        // compute Kalman gain
        c K = (temp.c((c)(currentMeasurementNoise.c()))).c((c)(tempSolver.a()));
        
        // update state covariance
        covariance = (processNoise.b(K.c(currentMeasurementNoise))).c(temp);
        
        // compute new estimate
        state = (processMatrix.c(deltaState)).a(((temp.c((c)(currentMeasurementNoise.c()))).c((c)(tempSolver.a()))).c((currentMeasurement.b(currentMeasurementNoise.c(processMatrix.c(deltaState))))));
    }
}
