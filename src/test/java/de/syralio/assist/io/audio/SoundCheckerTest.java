/*
 * Checks SoundChecker against Robolectric's AudioManager. checkVolumeSettings moves the music
 * stream volume into its accepted share and silentResetVolume puts it back. A registered volume
 * blocker shows an alert when the volume setting changes to another level. checkSoundPlaying
 * reports to its SoundListener whether music is active. Each test builds its own checker from the
 * per-test application and AudioManager fields.
 */
package de.syralio.assist.io.audio;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import de.syralio.assist.io.utils.SoundListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundCheckerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void volumeOutsideTheDefaultShareIsSet() {
        SoundChecker checker = new SoundChecker();
        // 3 lies below the accepted share and is raised, 10 lies inside it and is kept, and 13
        // lies above it and is lowered. In both moved cases the result is 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        checker.checkVolumeSettings(application, true);
        // 12 of 15 on a device without its own entry
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        checker.checkVolumeSettings(application, true);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 13, 0);
        checker.checkVolumeSettings(application, true);
        assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // silentResetVolume restores 13, the level the last check changed, not the 3 seen earlier.
        checker.silentResetVolume(application);
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Sets the level and tells observers of the volume_music setting that it changed. It then
     * idles the main looper so an observer the checker registered runs before the caller asserts.
     */
    private void volumeSettingChanges(int level) {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        application.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void volumeBlockerAlertsOnChangeUntilUnregistered() {
        SoundChecker checker = new SoundChecker();
        // 9 is the level in place at registration, so a change notice that leaves it at 9 shows no
        // dialog.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        checker.registerVolumeBlocker(application);
        volumeSettingChanges(9);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Moving to 5 raises the alert with the given title.
        volumeSettingChanges(5);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Volume changed", shadowOf(alert).getTitle().toString());
        alert.dismiss();
        // After unregistering, a further change reopens nothing, so the dismissed alert stays
        // closed.
        checker.unregisterVolumeBlocker(application);
        volumeSettingChanges(7);
        assertEquals(false, alert.isShowing());
    }

    @Test
    public void soundPlayingIsReported() {
        final List<Boolean> reports = new ArrayList<>();
        SoundChecker checker = new SoundChecker(new SoundListener() {
            @Override
            public void onSoundChecked(boolean isActive, Context context) {
                reports.add(isActive);
            }
        });
        // Robolectric reports music as inactive by default, so the first check reports false. The
        // second check, after setIsMusicActive(true), reports true, and each check reports exactly
        // once.
        checker.checkSoundPlaying(application);
        shadowOf(audio).setIsMusicActive(true);
        checker.checkSoundPlaying(application);
        assertEquals(java.util.Arrays.asList(false, true), reports);
    }
}
