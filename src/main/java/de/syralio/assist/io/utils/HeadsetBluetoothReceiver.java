package de.syralio.assist.io.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/** Used to monitor headset and bluetooth related actions like connecting and disconnecting
 * headsets or bluetooth devices.
 *
 */
public class HeadsetBluetoothReceiver extends BroadcastReceiver{
    private static final String logTag = "a";
    /**
     * These filters are static, so they are shared by all instances. register passes each of them
     * to registerReceiver.
     */
    private static final IntentFilter headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
    private static final IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    private static final IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

    private Context context;
    // The listeners are arrays but will at the moment always just have one element.
    private HeadsetListener[] headsetListeners;
    private BluetoothListener[] bluetoothListeners;

    public HeadsetBluetoothReceiver(Application application) {
        // The application context is used so the receiver and the toasts do not hold an activity.
        this.context = application.getApplicationContext();
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            // The receiver unregisters itself whenever any activity of the application is
            // destroyed.
            registerLifecycleCallbacks(application);
        }
        initListeners();
    }

    @TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void registerLifecycleCallbacks(Application application) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // This can run once per destroyed activity. unregister tolerates the repeated
                    // calls.
                    unregister();
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // registerReceiver returns null when no sticky headset broadcast exists yet, so the
        // initial handling can pass null here.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case AudioManager.ACTION_HEADSET_PLUG:
                // A state of 1 means plugged and 0 means unplugged. The default 3 matches neither,
                // so an intent without the extra notifies no one.
                int state = intent.getIntExtra("state", 3);
                if (state == 1) {
                    // Listeners run on the thread that delivers the broadcast, which is the main
                    // thread, because no handler is given at registration.
                    for (HeadsetListener listener : headsetListeners) {
                        listener.onHeadsetPlugged();
                    }
                } else if (state == 0) {
                    for (HeadsetListener listener : headsetListeners) {
                        listener.onHeadsetUnplugged();
                    }
                }
                break;
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                for (BluetoothListener listener : bluetoothListeners) {
                    listener.onConnected();
                }
                break;
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                for (BluetoothListener listener : bluetoothListeners) {
                    listener.onDisconnected();
                }
                break;
            default:
                break;
        }
    }

    /**
     * This is called from the constructor, so both arrays hold exactly one element before any
     * broadcast arrives.
     */
    private void initListeners() {
        // init headset listener showing toasts
        headsetListeners =  new HeadsetListener[1];
        headsetListeners[0] = new HeadsetListener() {
            @Override
            public void onHeadsetPlugged() {
                Toast.makeText(context,"HeadSet Plugged!",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onHeadsetUnplugged() {
                Toast.makeText(context,"HeadSet Unplugged!",Toast.LENGTH_SHORT).show();
            }
        };

        // init standard bluetooth listener
        bluetoothListeners =  new BluetoothListener[1];
        bluetoothListeners[0] = new BluetoothListener() {
            @Override
            public void onConnected() {
                Toast.makeText(context,"BT Connected!",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDisconnected() {
                Toast.makeText(context,"BT Disconnected",Toast.LENGTH_SHORT).show();
            }
        };

    }

    private void unregister() {
        try {
            // This throws IllegalArgumentException when the receiver is not registered, for
            // example after an earlier activity destroy already unregistered it.
            context.unregisterReceiver(this);
            Log.v(logTag, "Unregister self");
        } catch (IllegalArgumentException e){
            // receiver was not registered
        }

    }

    /** Registers the receiver and handles the current headset state.
     *
     * @return instance of the receiver for chaining method calls
     */
    public HeadsetBluetoothReceiver start() {
        return register(true);
    }

    /** Used to set the HeadsetListener
     *
     * @param listener listener that is notified about headset changes
     * @return instance of the receiver for chaining method calls
     */
    public HeadsetBluetoothReceiver setHeadsetListener(HeadsetListener listener) {
        // This replaces the only slot. The default toast listener is discarded.
        headsetListeners[0] = listener;
        return this;
    }

    /** Register the receiver for headset plug events.
     *
     * @param handleInitial whether the sticky intent returned on registration is handled immediately
     * @return instance of the receiver for chaining method calls
     */
    public HeadsetBluetoothReceiver register(boolean handleInitial) {
        // ACTION_HEADSET_PLUG is sticky, so registration returns the last broadcast. Handling it
        // reports the current plug state immediately.
        Intent initialIntent = context.registerReceiver(this, headsetFilter);
        context.registerReceiver(this, aclConnectedFilter);
        context.registerReceiver(this, aclDisconnectedFilter);
        if (handleInitial) {
            handleIntent(initialIntent);
        }
        return this;
    }

    /** Headset listener
     *
     */
    public interface HeadsetListener {
        /** Triggered when user plugs in any kind of headset
         *
         */
        void onHeadsetPlugged();

        /** Triggered when user unplugs any kind of headset
         *
         */
        void onHeadsetUnplugged();
    }

    /** Listener for bluetooth connections
     *
     */
    public interface BluetoothListener {

        void onConnected();
        void onDisconnected();
    }
}
