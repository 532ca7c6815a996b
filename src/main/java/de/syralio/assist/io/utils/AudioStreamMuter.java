package de.syralio.assist.io.utils;

import android.app.Application;

import de.syralio.assist.LocatingService;
import de.syralio.assist.LocatingServiceConnection;

/**
 * Mutes the device's chirp while a headset is plugged in, by telling the locating service through
 * its connection.
 */
public class AudioStreamMuter {
    public AudioStreamMuter(Application application, final LocatingServiceConnection connection) {
        new HeadsetBluetoothReceiver(application).setHeadsetListener(new HeadsetBluetoothReceiver.HeadsetListener() {
            @Override
            public void onHeadsetPlugged() {
                connection.sendMessage(LocatingService.Action.HEADSET_PLUGGED);
            }

            @Override
            public void onHeadsetUnplugged() {
                connection.sendMessage(LocatingService.Action.HEADSET_UNPLUGGED);
            }
        }).start();
    }
}
