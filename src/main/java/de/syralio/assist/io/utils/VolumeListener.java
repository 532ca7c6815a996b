package de.syralio.assist.io.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Told by SoundChecker the stream's volume share, to keep it near the device's default.
 */
public interface VolumeListener {
    void onVolumeChecked(float streamPercentage, AudioManager audioManager, int systemMaxVolume, Context context, boolean silent);
}
