/*
 * Reports seconds since a shared start mark that each construction resets; construct it before
 * reading elapsed time.
 */
package de.syralio.telocatesyncmodule.utils;

public class TimeUtils {
    private static long mStartTime;

    public TimeUtils(){
        setProgramStartTime();
    }

    public static double getElapsedTimeInSec() {
        return (System.nanoTime() - mStartTime) / 1e9;
    }

    private void setProgramStartTime() {
        mStartTime = System.nanoTime();
    }

}
