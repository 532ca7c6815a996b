/*
 * Gives an app a front end for driving LocatingService: it starts and binds the service, sends
 * actions through a LocatingServiceConnection, and keeps a Configuration backed by the
 * SharedPreferences file "pref". Construction loads the saved address and cookie. It also
 * registers activity lifecycle callbacks, so the resume, pause or destroy of any activity in the
 * application resumes, pauses or shuts down the service. Configuration details that the service
 * reports are written back to the preferences through a static listener. Requests sent before
 * binding completes are queued by the connection. restartLocatingService falls back to a full
 * start when the connection is not marked started.
 */
package de.syralio.assist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;

import de.syralio.assist.io.ServiceListeners.ConfigurationDetailsListener;
import de.syralio.assist.io.audio.SoundChecker;
import de.syralio.assist.io.utils.AudioStreamMuter;

import hugo.weaving.DebugLog;

import org.jetbrains.annotations.NotNull;
import org.parceler.Parcels;

public class LocatingServiceControl {
    private static final String DEFAULT_COOKIE = "";
    private static final long DEFAULT_INTERVAL = 1000;
    private static final String LOG_TAG
            = "LocatingServiceControl";
    /**
     * Shared by all instances; created lazily in startLocatingService, and only while
     * autoSoundCheck is true.
     */
    private static SoundChecker soundChecker;
    private final Application application;
    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
    private AudioStreamMuter audioStreamMuter;
    private boolean autoSoundCheck = true;
    private final Context context;
    private Configuration configuration;
    private final LocatingServiceConnection connection;
    private Intent serviceIntent;
    private ServiceListener serviceListener;
    private SharedPreferences sharedPref;
    /**
     * Keys in "pref". All three are written by savePreferences, but initConfiguration reads back
     * only the address and cookie.
     */
    private String prefKeyCookie = "Cookie";
    private String prefKeyInterval = "PollInterval";
    private String prefKeyUri = "ServerAddress";

    @Deprecated
    public LocatingServiceControl(@NotNull Activity activity, @NotNull ServiceListener serviceListener) {
        this.application = activity.getApplication();
        // The application's base context is used for the service intent, the preferences and the
        // system services.
        this.context = this.application.getBaseContext();
        this.serviceIntent = new Intent(this.context, LocatingService.class);
        this.connection = new LocatingServiceConnection(this.context, serviceListener);
        this.serviceListener = serviceListener;
        initConfiguration();
        initLifeCycleListener(this.application);
    }

    public LocatingServiceControl(@NotNull Application application, @NotNull ServiceListener serviceListener) {
        this.application = application;
        this.context = this.application.getBaseContext();
        this.serviceIntent = new Intent(this.context, LocatingService.class);
        this.connection = new LocatingServiceConnection(this.context, serviceListener);
        this.serviceListener = serviceListener;
        initConfiguration();
        initLifeCycleListener(this.application);
    }

    /**
     * Only logs; the caller carries on even when the condition is false.
     */
    private void checkState(boolean condition) {
        if (!condition) {
            Log.e(LOG_TAG, "ERROR, condition not true");
        }
    }

    // Prefixes "http://" unless the host part already has a scheme or names a VPN host. An address
    // without a dot (such as a local host name) is its own host part.
    private String checkUrl(String url) {
        if (url != null) {
            if (url.isEmpty()) {
                return "http://";
            }
            int index = url.indexOf(".");
            if (index == -1) {
                index = url.length();
            }
            String prefix = url.substring(0, index);
            if (prefix.length() == 0) {
                return "http://";
            }
            if (prefix.isEmpty()) {
                return "http://";
            }
            if (!prefix.contains("http://")) {
                if (prefix.contains("https://")) {
                    return url;
                }
                if (prefix.contains("vpn")) {
                    return url;
                }
                url = "http://" + url;
            }
            return url;
        }
        return "http://";
    }

    private void enableVolumeCheck(boolean autoReset) {
        if (soundChecker != null) {
            // Does nothing until some startLocatingService with autoSoundCheck on has created the
            // shared SoundChecker.
            soundChecker.registerVolumeBlocker(this.context);
        }
    }

    private void initConfiguration() {
        this.sharedPref = this.context.getSharedPreferences("pref", 0);
        String tempUri = this.sharedPref.getString(this.prefKeyUri, null);
        String tempCookie = this.sharedPref.getString(this.prefKeyCookie, "");
        if (tempUri != null) {
            // The two-argument constructor sets a poll interval of 300 and a new audio signal, so
            // the saved interval is not applied here.
            this.configuration = new Configuration(tempUri, tempCookie);
        } else {
            this.configuration = new Configuration();
        }
        // A static hook, so only the last instance to run initConfiguration saves the
        // configurations the service reports.
        LocatingService.configurationCallback = new ConfigurationDetailsListener() {
            @Override
            @DebugLog
            public void onConfigurationDetails(Configuration config) {
                LocatingServiceControl.this.savePreferences(config);
            }
        };
    }

    @TargetApi(14)
    private void initLifeCycleListener(Application context) {
        // Lifecycle callbacks need API 14; below that none are registered, and the app must call
        // pause, resume and destroy itself.
        if (Build.VERSION.SDK_INT >= 14) {
            this.activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    LocatingServiceControl.this.destroy();
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    LocatingServiceControl.this.pause();
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    LocatingServiceControl.this.resume();
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }
            };
            context.registerActivityLifecycleCallbacks(this.activityLifecycleCallbacks);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // "activity" is Context.ACTIVITY_SERVICE; a service matches when its class name equals the
        // given class's name.
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) this.context.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void savePreferences() {
        savePreferences(this.configuration);
    }

    private void savePreferences(Configuration update) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putString(this.prefKeyCookie, update.getCookie());
        editor.putString(this.prefKeyUri, update.getServerAddress());
        editor.putLong(this.prefKeyInterval, update.getPollInterval());
        // apply writes in the background and does not report failure.
        editor.apply();
    }

    public void composeEmail(String[] addresses, String subject,Context context , String text) {

    }

    @DebugLog
    public void destroy() {
        // Order matters: save, queue SHUTDOWN and PAUSE requests, stop the service, then unbind
        // while still bound.
        checkState(this.connection != null);
        savePreferences();
        this.connection.sendMessage(LocatingService.Action.SHUTDOWN_LOCATING);
        pauseLocatingService();
        this.context.stopService(this.serviceIntent);
        if (this.connection.isBound()) {
            this.context.unbindService(this.connection);
            this.connection.isBound(false);
            // unbindService does not deliver onServiceDisconnected for a deliberate unbind, so it
            // is called here to clear the messenger, the flags and the queue and to notify the
            // callback.
            this.connection.onServiceDisconnected(null);
        }
        savePreferences();
        if (soundChecker != null) {
            soundChecker.unregisterVolumeBlocker(this.context);
            soundChecker.silentResetVolume(this.context);
        }
        if (this.serviceListener != null) {
            this.serviceListener.enableFusion(false);
            this.serviceListener.destroy();
        }
        // Removes the lifecycle hooks, so later activity events no longer reach this instance.
        this.application.unregisterActivityLifecycleCallbacks(this.activityLifecycleCallbacks);
    }

    public void enableVolumeCheck() {
        enableVolumeCheck(true);
    }

    @DebugLog
    public void getConfiguration() {
        checkState(this.connection != null);
        this.connection.sendMessage(LocatingService.Action.GET_CONFIGURATION);
    }

    @DebugLog
    public void getReceiverLocations() {
        checkState(this.connection != null);
        this.connection.sendMessage(LocatingService.Action.GET_RECEIVER_DETAILS);
    }

    @DebugLog
    public String getServerAddress() {
        checkState(this.configuration != null);
        return this.configuration.getServerAddress();
    }

    @DebugLog
    public void getSlotID() {
        checkState(this.connection != null);
        this.connection.sendMessage(LocatingService.Action.GET_SLOT_ID);
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // 24 and 25 are KeyEvent.KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN; they step the
            // music stream and show the volume UI, and all other keys are ignored.
            case 24:
                ((AudioManager) this.context.getSystemService("audio")).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return;
            case 25:
                ((AudioManager) this.context.getSystemService("audio")).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return;
            default:
        }
    }

    @DebugLog
    public void pause() {
        checkState(this.context != null);
        checkState(this.connection != null);
        Log.i(LOG_TAG, "Pausing LocatingService");
        try {
            this.connection.sendMessage(LocatingService.Action.PAUSE_LOCATING);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    @DebugLog
    public void pauseLocatingService() {
        pause();
    }

    public void refresh() {
        this.connection.sendMessage(LocatingService.Action.REFRESH);
    }

    @DebugLog
    public void restartLocatingService() {
        checkState(this.context != null);
        checkState(this.connection != null);
        Log.i(LOG_TAG, "Restarting LocatingService");
        // If started and bound, the current configuration is sent as CHANGE_CONFIG. If started but
        // unbound, it binds again and sends START_LOCATING, which waits in the queue until the
        // connection arrives.
        if (this.connection.isStarted()) {
            LocatingService.Action action;
            // Parcels.wrap produces the Parcelable wrapper, and the key "Config" equals
            // Configuration.MESSAGE_KEY.
            Parcelable message = Parcels.wrap(this.configuration);
            if (this.connection.isBound()) {
                action = LocatingService.Action.CHANGE_CONFIG;
            } else {
                this.context.bindService(this.serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
                action = LocatingService.Action.START_LOCATING;
            }
            this.connection.sendRequest(action, "Config", message);
            return;
        }
        // reconfigure is false, so the in-memory configuration, for example a new server address,
        // is sent without reloading the preferences.
        startLocatingService(false);
    }

    @DebugLog
    public void resume() {
        checkState(this.context != null);
        checkState(this.connection != null);
        Log.i(LOG_TAG, "Resuming LocatingService");
        // Three requests go out in this order: resume, then configuration, then receiver details.
        this.connection.sendMessage(LocatingService.Action.RESUME_LOCATING);
        getConfiguration();
        getReceiverLocations();
    }

    @DebugLog
    public void resumeLocatingService() {
        resume();
    }

    public void saveSignal() {
        this.connection.sendMessage(LocatingService.Action.SAVE_SIGNAL);
    }
    public void sendMessage(LocatingService.Action action) {
        this.connection.sendMessage(action);
    }

    public LocatingServiceControl setAutoSoundCheck(boolean autoSoundCheck) {
        this.autoSoundCheck = autoSoundCheck;
        return this;
    }

    @DebugLog
    public void setServerAddress(String address) {
        checkState(this.configuration != null);
        this.configuration.setServerAddress(checkUrl(address));
        // Saved, so the next start, which reloads the preferences, keeps it.
        savePreferences();
    }

    @DebugLog
    public void setServerAddressAndRestart(String address) {
        // setServerAddress saves first, so the restart sends the new address; receiver locations
        // are requested after it.
        setServerAddress(address);
        restartLocatingService();
        getReceiverLocations();
    }

    @Deprecated
    @DebugLog
    public void shutDownLocatingService() {
        destroy();
    }

    @DebugLog
    public void startLocatingService() {
        startLocatingService(true);
    }

    @DebugLog
    public void startLocatingService(boolean reconfigure) {
        Log.v(LOG_TAG, "Starting LocatingService");
        // startService keeps the service running apart from the binding. bindService connects
        // asynchronously, so START_LOCATING below is queued if the connection has not arrived.
        this.context.startService(this.serviceIntent);
        this.context.bindService(this.serviceIntent, this.connection, Context.BIND_AUTO_CREATE);
        // Marked started at once, before the bind completes, which makes restartLocatingService
        // take its started path.
        this.connection.isStarted(true);
        if (reconfigure) {
            // Reloading from preferences replaces the in-memory configuration; any change that was
            // not saved is lost.
            initConfiguration();
        }
        Parcelable message = Parcels.wrap(this.configuration);
        this.connection.sendRequest(LocatingService.Action.START_LOCATING, "Config", message);
        if (this.application != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
        }
        if (this.autoSoundCheck) {
            if (soundChecker == null) {
                soundChecker = new SoundChecker();
            }
            soundChecker.checkVolumeSettings(this.context, true);
        }
        if (this.serviceListener != null) {
            this.serviceListener.enableFusion();
        }
        // A new muter is made on each start and is given the connection.
        this.audioStreamMuter = new AudioStreamMuter(this.application, this.connection);
    }

    @DebugLog
    public void stopLocatingService() {
        // Same as destroy, including removing the lifecycle callbacks.
        destroy();
    }
}
