/*
 * Ties a motion sensor collector to the application's activity lifecycle. The constructor creates
 * the collector, puts the given listener in the collector's static listener slot and, on API 14 or
 * later, registers lifecycle callbacks. Of those callbacks only activity destruction has an
 * effect, which is to release the collector; pause and resume reach empty handlers. Sampling is
 * switched on and off through setActive, and destruction tears it down.
 */
package de.syralio.assist.estimation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class ActivityLifecycleTracker {
    /** Reference to the application Context. */
    private Context context;
    
    /** Sensor controller (released when an activity is destroyed) **/
    private de.syralio.assist.sensor.motion.SensorCollector hub;
    
    public ActivityLifecycleTracker(final Application application, final de.syralio.assist.sensor.motion.SensorCollector.SampleListener listener) {
        context = application.getApplicationContext();
        hub = new de.syralio.assist.sensor.motion.SensorCollector(context);
        // The listener is a static field of the collector class, so building another tracker
        // replaces it class-wide.
        de.syralio.assist.sensor.motion.SensorCollector.listener = listener;
        if(application != null && Build.VERSION.SDK_INT >= 14){
            registerCallbacks(application);
        }
    }
    
    private void onResume() {
        // Activity resumed
    }

    @TargetApi(14)
    private void registerCallbacks(Application application) {
        if (Build.VERSION.SDK_INT >= 14) {
            // Callbacks fire for every activity of the application, so destroying any one activity
            // releases the shared collector.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                @Override public void onActivityDestroyed(Activity activity) {
                    ActivityLifecycleTracker.this.onDestroy();
                }
                
                @Override public void onActivityPaused(Activity activity) {
                    ActivityLifecycleTracker.this.onPause();
                }
                
                @Override public void onActivityResumed(Activity activity) {
                    ActivityLifecycleTracker.this.onResume();
                }
            });
        }
    }

    private void onPause() {
        // Activity paused
    }

    private void onDestroy() {
        hub.release();
    }
    
    /** toggle sensor controller **/
    public void setActive(boolean active){
        // True registers the collector's sensors and false unregisters them; each call is passed
        // straight to the collector.
        if(active){
            hub.registerSensors();
        }else{
            hub.unregisterSensors();
        }
    }
}
