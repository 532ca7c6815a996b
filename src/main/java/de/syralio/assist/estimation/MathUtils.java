/*
 * Small float helpers for the estimators: angle wrapping, a normal density, Euler and quaternion
 * conversion, and copies between float and double arrays. Vectors are passed as single-column 2D
 * arrays, and quaternions are laid out as (w, x, y, z) by row.
 */
package de.syralio.assist.estimation;

public class MathUtils {
    public float wrapAngle(float angle)
    {
        // Only one 2π shift is applied, so only inputs within (−3π, 3π) end in [−π, π]; for
        // example, 7.0 becomes 0.717.
        float pi = (float) (4f*Math.atan(1.0));
        if(angle < -pi) angle += (2f*pi);
        if(angle > pi) angle -= (2f*pi);
        return angle;
    }
    
    public float gaussian(float x, float m, float s){
        float pi = (float) (4f*Math.atan(1.0));
        // Normal density at x with mean m and deviation s; an s of zero divides by zero.
        return (float) ((1f/ (Math.sqrt(2f * pi) * s)) * Math.exp(-Math.pow(x - m, 2)/(2*Math.pow(s, 2))));
    }
    
    public void eulerToQuaternion(float[][]euler, float[][]quaternion){
        float cz = (float)Math.cos(euler[2][0]/2);
        float sz = (float)Math.sin(euler[2][0]/2);
        float cy = (float)Math.cos(euler[1][0]/2);
        float sy = (float)Math.sin(euler[1][0]/2);
        float cx = (float)Math.cos(euler[0][0]/2);
        float sx = (float)Math.sin(euler[0][0]/2);
        
        // euler rows hold the x, y and z angles, and the half-angle products give the (w, x, y, z)
        // quaternion of a Z-Y-X rotation.
        quaternion[0][0] = cz*cy*cx + sz*sy*sx;
        quaternion[1][0] = cz*cy*sx - sz*sy*cx;
        quaternion[2][0] = cz*sy*cx + sz*cy*sx;
        quaternion[3][0] = -cz*sy*sx + sz*cy*cx;
    }

    public double[][] toDouble(float[][] input) {
        // The column count comes from row 0, so rows must all be the same length, and an empty
        // outer array throws.
        double[][] output = new double[input.length][input[0].length];
        for(int i = 0, length = output.length; i < length; i++){
            for(int j = 0, lengthj = output[0].length; j < lengthj; j++){
                output[i][j] = input[i][j];
            }
        }
        return output;
    }
    
    public float[][] toFloat(double[][] input) {
        float[][] output = new float[input.length][input[0].length];
        for(int i= 0, length = output.length; i < length; i++){
            for(int j = 0, lengthj = output[0].length; j < lengthj; j++){
                output[i][j] = (float)(input[i][j]);
            }
        }
        
        return output;
    }
    
    public void quaternionToMatrix(float[][]q, float[][]m){
        
        final float w = q[0][0];
        final float x = q[1][0];
        final float y = q[2][0];
        final float z = q[3][0];
        
        // Standard rotation matrix of the quaternion; it is a pure rotation only for unit length,
        // and (1, 0, 0, 0) gives the identity.
        m[0][0] = (w*w + x*x - y*y - z*z);
        m[1][0] = 2*(x*y + w*z );
        m[2][0] = 2*(x*z - w*y);
        
        m[0][1] = 2*(x*y - w*z);
        m[1][1] = (w*w + y*y - x*x - z*z);
        m[2][1] = 2*(y*z + w*x);
        
        m[0][2] = 2*(x*z + w*y);
        m[1][2] = 2*(y*z - w*x);
        m[2][2] = (w*w + z*z - x*x - y*y);
    }
}
