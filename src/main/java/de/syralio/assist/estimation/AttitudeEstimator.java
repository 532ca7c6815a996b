package de.syralio.assist.estimation;

import de.syralio.assist.sensor.motion.math.Constants;
import org.apache.a.a.b.c;
import org.apache.a.a.b.e;
import org.apache.a.a.b.g;

public class AttitudeEstimator {
    private c rotationMatrix = new c(4, 4);
    private c quaternion;
    private c neutralRotation;
    private c angles = new c(3, 1);
    MathUtils2 mathUtils = new MathUtils2();
    private float[][] rotation = new float[3][3];
    
    
    public AttitudeEstimator(){
        quaternion = new c(4,  1);
        neutralRotation = new c(mathUtils.toDouble(Constants.IDENTITY4_X2));
    }

    public c getAngles() {
        return angles;
    }
    
    public void update(c input, float delta, c correction){
        // The matrix built from rates times delta is skew-symmetric: zero diagonal, each entry
        // mirrored with the opposite sign. Keep that pairing when editing; input rows 0..2 are x,
        // y, z. A delta of 0 gives an all-zero matrix.
        rotationMatrix.b(0,  0,  0);
        rotationMatrix.b(0,  1,  -input.b(0,0) * delta);
        rotationMatrix.b(0,  2,  -input.b(1,0) * delta);
        rotationMatrix.b(0,  3,  -input.b(2,0) * delta);
        rotationMatrix.b(1,  0,  input.b(0,0) * delta);
        rotationMatrix.b(1,  1,  0);
        rotationMatrix.b(1,  2,  input.b(2,0) * delta);
        rotationMatrix.b(1,  3,  -input.b(1,0) * delta);
        rotationMatrix.b(2,  0,  input.b(1,0) * delta);
        rotationMatrix.b(2,  1,  -input.b(2,0) * delta);
        rotationMatrix.b(2,  2,  0);
        rotationMatrix.b(2,  3,  input.b(0,0) * delta);
        rotationMatrix.b(3,  0,  input.b(2,0) * delta);
        rotationMatrix.b(3,  1,  input.b(1,0) * delta);
        rotationMatrix.b(3,  2,  -input.b(0,0) * delta);
        rotationMatrix.b(3,  3,  0);
        
        e tempSolver = new g(neutralRotation.b(rotationMatrix)).a();
        quaternion = ((neutralRotation.a(rotationMatrix)).c((c)(tempSolver.a()))).c(correction);
        // quaternionToMatrix reads rows 0..3 as w, x, y, z.
        mathUtils.quaternionToMatrix(mathUtils.toFloat(quaternion.a()), rotation);
        
        angles.b(0,  0,  Math.atan2(rotation[2][1], rotation[2][2]));
        // asin returns NaN if rotation[2][0] drifts outside [-1, 1].
        angles.b(1,  0,  -Math.asin(rotation[2][0]));
        angles.b(2,  0,  Math.atan2(rotation[1][0], rotation[0][0]));
        
        angles.b(0, 0, ((angles.b(0,0) * Constants.RAD_TO_DEG)%360.0f)*Constants.DEG_TO_RAD);
        angles.b(1, 0, ((angles.b(1,0) * Constants.RAD_TO_DEG)%360.0f)*Constants.DEG_TO_RAD);
        angles.b(2, 0, ((angles.b(2,0) * Constants.RAD_TO_DEG)%360.0f)*Constants.DEG_TO_RAD);
        
        // One turn of shifting is enough here because atan2 and asin already return values within
        // [-π, π].
        angles.b(0, 0, (double)mathUtils.wrapAngle((float)angles.b(0,0)));
        angles.b(1, 0, (double)mathUtils.wrapAngle((float)angles.b(1,0)));
        angles.b(2, 0, (double)mathUtils.wrapAngle((float)angles.b(2,0)));
        
        if(angles.b(1, 0) < -Constants.PI/2.0f) angles.b(1, 0,(-angles.b(1, 0)-Constants.PI));
        if(angles.b(1, 0) > Constants.PI/2.0f) angles.b(1, 0, (-angles.b(1, 0)+Constants.PI));
    }
    
    public c getQuaternion() {
        return quaternion;
    }
}
