package de.syralio.assist.io.utils;

import android.content.Context;

/**
 * Told by SoundChecker whether other sound is already playing.
 */
public interface SoundListener {
    void onSoundChecked(boolean isActive, Context context);
}
