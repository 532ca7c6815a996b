/*
 * Integrates an angular-rate vector into an orientation quaternion and derives roll, pitch and yaw
 * from it. Each update builds the 4x4 skew matrix Ω of the rates times the time step. It applies
 * (N + Ω)(N − Ω)⁻¹ to the supplied correction quaternion, with N the fixed neutralRotation, then
 * turns the result into a rotation matrix and reads Euler angles from it. The angles matrix is
 * overwritten in place on every update, while the quaternion is a new matrix each time.
 */
package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

public class AttitudeEstimator {
    private RealMatrix rotationMatrix = new Array2DRowRealMatrix(4, 4);
    private RealMatrix quaternion;
    private RealMatrix neutralRotation;
    private RealMatrix angles = new Array2DRowRealMatrix(3, 1);
    MathUtils mathUtils = new MathUtils();
    private float[][] rotation = new float[3][3];
    
    
    public AttitudeEstimator(){
        quaternion = new Array2DRowRealMatrix(4,  1);
        neutralRotation = new Array2DRowRealMatrix(mathUtils.toDouble(Constants.IDENTITY4_X2));
    }

    public RealMatrix getAngles() {
        return angles;
    }
    
    /**
     * input is read as a 3x1 rate column (x, y, z) and correction as a 4x1 quaternion; delta must
     * be in the time unit the rates are given per.
     */
    public void update(RealMatrix input, float delta, RealMatrix correction){
        rotationMatrix.setEntry(0,  0,  0);
        rotationMatrix.setEntry(0,  1,  -input.getEntry(0,0) * delta);
        rotationMatrix.setEntry(0,  2,  -input.getEntry(1,0) * delta);
        rotationMatrix.setEntry(0,  3,  -input.getEntry(2,0) * delta);
        rotationMatrix.setEntry(1,  0,  input.getEntry(0,0) * delta);
        rotationMatrix.setEntry(1,  1,  0);
        rotationMatrix.setEntry(1,  2,  input.getEntry(2,0) * delta);
        rotationMatrix.setEntry(1,  3,  -input.getEntry(1,0) * delta);
        rotationMatrix.setEntry(2,  0,  input.getEntry(1,0) * delta);
        rotationMatrix.setEntry(2,  1,  -input.getEntry(2,0) * delta);
        rotationMatrix.setEntry(2,  2,  0);
        rotationMatrix.setEntry(2,  3,  input.getEntry(0,0) * delta);
        rotationMatrix.setEntry(3,  0,  input.getEntry(2,0) * delta);
        rotationMatrix.setEntry(3,  1,  input.getEntry(1,0) * delta);
        rotationMatrix.setEntry(3,  2,  -input.getEntry(0,0) * delta);
        rotationMatrix.setEntry(3,  3,  0);
        
        // LU inversion throws if N − Ω is singular; with a zero delta, Ω is zero and the product
        // reduces to N·N⁻¹·correction, the correction itself.
        DecompositionSolver tempSolver = new LUDecomposition(neutralRotation.subtract(rotationMatrix)).getSolver();
        quaternion = ((neutralRotation.add(rotationMatrix)).multiply(tempSolver.getInverse())).multiply(correction);
        mathUtils.quaternionToMatrix(mathUtils.toFloat(quaternion.getData()), rotation);
        
        // Roll, pitch and yaw in radians, read from the rotation matrix in Z-Y-X order.
        angles.setEntry(0,  0,  Math.atan2(rotation[2][1], rotation[2][2]));
        angles.setEntry(1,  0,  -Math.asin(rotation[2][0]));
        angles.setEntry(2,  0,  Math.atan2(rotation[1][0], rotation[0][0]));
        
        // The angle is taken to degrees, reduced mod 360 and turned back into radians: 7 rad is
        // 401.07°, which reduces to 41.07°, or 0.717 rad; Java's % keeps the sign, so negative
        // angles stay negative.
        angles.setEntry(0, 0, ((angles.getEntry(0,0) * Constants.RAD_TO_DEG)%360.0f)*Constants.DEG_TO_RAD);
        angles.setEntry(1, 0, ((angles.getEntry(1,0) * Constants.RAD_TO_DEG)%360.0f)*Constants.DEG_TO_RAD);
        angles.setEntry(2, 0, ((angles.getEntry(2,0) * Constants.RAD_TO_DEG)%360.0f)*Constants.DEG_TO_RAD);
        
        angles.setEntry(0, 0, (double)mathUtils.wrapAngle((float)angles.getEntry(0,0)));
        angles.setEntry(1, 0, (double)mathUtils.wrapAngle((float)angles.getEntry(1,0)));
        angles.setEntry(2, 0, (double)mathUtils.wrapAngle((float)angles.getEntry(2,0)));
        
        // Folds pitch into [−π/2, π/2] by reflecting it about ±π/2: a pitch of 2.0 becomes π − 2.0
        // ≈ 1.14.
        if(angles.getEntry(1, 0) < -Constants.PI/2.0f) angles.setEntry(1, 0,(-angles.getEntry(1, 0)-Constants.PI));
        if(angles.getEntry(1, 0) > Constants.PI/2.0f) angles.setEntry(1, 0, (-angles.getEntry(1, 0)+Constants.PI));
    }
    
    public RealMatrix getQuaternion() {
        return quaternion;
    }
}
