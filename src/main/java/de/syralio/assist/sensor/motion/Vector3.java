/*
 * Mutable holder for three floats, filled from sensor value arrays.
 */
package de.syralio.assist.sensor.motion;

public class Vector3 {

    public float x;
    public float y;
    public float z;

    public Vector3(){
        this.set(0,0,0);
    }

    public String format(String separator){
        return separator + x + separator + y + separator + z;
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setFromArray(float[] array){
        // A shorter array leaves the previous values unchanged.
        if(array.length < 3){
            return;
        }
        this.x = array[0];
        this.y = array[1];
        this.z = array[2];
    }

    @Override
    public String toString(){
        return format("");
    }
}
