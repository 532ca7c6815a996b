package de.syralio.assist.io.audio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import de.syralio.assist.R;
import de.syralio.assist.io.utils.SoundListener;
import de.syralio.assist.io.utils.VolumeListener;

/**
 * Checks whether other audio is already playing and whether the stream level sits near a
 * per-device default. It can also watch system settings and show an alert whenever that level
 * moves.
 */
public class SoundChecker {
    private int startupVolume;
	private SoundListener soundListener;
	private VolumeListener volumeListener;
    private boolean silentCheck = true;

    private AlertDialog volumeAlertDialog;

    VolumeChangeReceiver volumeReceiver = null;
    VolumeObserver volumeObserver;

    /**
     * Initializes a soundCheckHandler with default values
     */
    public SoundChecker(){
        // A null listener is replaced by the default one in the setters, so both listener fields
        // are never null after construction.
        this(null, null);
    }

    /**
     * Initializes a soundCheckHandler with default values and a soundListener
     * @param soundListener the soundChecker to be used (can be initialized with initializeDefaultSoundListener)
     */
    public SoundChecker(SoundListener soundListener) {
        this(null, soundListener);
    }

    /**
     * Initializes a soundCheckHandler with default values and a volumeListener
     * @param volumeListener the volumeChecker to be used (can be initialized with initializeDefaultVolumeListener)
     */
    public SoundChecker(VolumeListener volumeListener) {
        this(volumeListener, null);
    }

    /**
     * Initializes a soundCheckHandler
     * @param volumeListener the volumeChecker to be used (can be initialized with initializeDefaultVolumeListener)
     * @param soundListener the soundChecker to be used (can be initialized with initializeDefaultSoundListener)
     */
    public SoundChecker(VolumeListener volumeListener, SoundListener soundListener){
        setVolumeListener(volumeListener);
        setSoundListener(soundListener);
    }

    /**
     * Helper method for capitalize device-name
     * @param s the device-name
     * @return the String with first letter as upper case
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character is changed and the rest is kept as is, e.g. "samsung"
            // becomes "Samsung".
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Shows an alert dialog after the audio volume level was changed
     */
    private void createVolumeAlertDialog(final Context context) {
        try {
            // The dialog is built once and then reused. Later calls only show it again if it is
            // hidden, so repeated volume changes never stack dialogs. Any exception from building
            // or showing it is logged, not thrown.
            if (volumeAlertDialog == null) {
                volumeAlertDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.Syralio_Volume_Alert_Dialog_Title)
                        .setMessage(R.string.Syralio_Volume_Alert_Dialog_Message)
                        .setNegativeButton(R.string.Syralio_Ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                if (!volumeAlertDialog.isShowing())
                    volumeAlertDialog.show();
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),e.getLocalizedMessage());
        }
    }

    /**
     * returns the automatically identified default volume for the used device
     * @return the default volume for the given device, in fifteenths of the maximum
     */
    private int getDefaultVolumeForDevice() {
        // Matches the exact string from getDeviceName, so capitalisation and spacing must agree.
        // Any other device gets 12. The result is in fifteenths of the maximum, not a percentage.
        final String deviceName = getDeviceName();
        int defaultPercentage;
        switch (deviceName) {
            case "Samsung SM-T800":
                defaultPercentage = 12;
                break;
            case "Sony E2303":
                defaultPercentage = 7;
                break;
            case "Samsung SM-GT800F":
                defaultPercentage = 13;
                break;
            case "HUAWEI ALE-L21":
                defaultPercentage = 10;
                break;
            default:
                defaultPercentage = 12;
        }
        return defaultPercentage;
    }

    /**
     * returns the automatically identified default volume for the used device scaled to the device's volume range
     * @param systemMaxVolume the maximum Volume-level of the device
     * @return the default volume level for the given device
     */
    private int getDefaultVolumeForDevice(int systemMaxVolume) {
        final int defaultPercentage = getDefaultVolumeForDevice();
        // scale the fifteenths to the device's maximum volume level
        int defaultValue = (int) Math.floor((systemMaxVolume*defaultPercentage/15.));
        return defaultValue;
    }

    /**
     * Check if the value (which is within 0-1) lies between the expected share and 0.2 below it
     * @param value value to check
     * @param expectedValue the expected volume level
     * @param systemMaxValue the maximum volume level
     * @return true: in range, false: not in range
     */
    private boolean volumeInRange (float value, float expectedValue, float systemMaxValue) {
        // The range is the closed interval [expected share - 0.2, expected share]. E.g. default 12
        // of max 15 gives share 0.8, so 0.6 to 0.8 passes. A level above the default counts as out
        // of range.
        float expectedPercPos = expectedValue/systemMaxValue;
        return !(value > expectedPercPos || value < (expectedPercPos - 0.2F));
    }

    /**
     * checks audio to be playing in the system
     * @param context the Context of the method call
     */
    public final void checkSoundPlaying(Context context){
        try {
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            final boolean isSound = audioManager.isMusicActive();
            // Any exception, including one from a missing audio service, is only logged, and then
            // the listener is not called.
            soundListener.onSoundChecked(isSound,context);
        } catch (Exception e) {
            Log.e("Activity",e.getLocalizedMessage());
        }
    }

    /**
     * checks system settings concerning volume (not silent mode)
     * @param context the Context of the method call
     */
	public final void checkVolumeSettings(Context context){
        checkVolumeSettings(context,false);
	}

    /**
     * checks system settings concerning volume (not silent mode)
     * @param context the Context of the method call
     * @param silent boolean to choose to notify user or tune volume on its own
     */
    public final void checkVolumeSettings(Context context, boolean silent){
        try {
            AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            int systemMaxVolume = audioManager.getStreamMaxVolume(AudioController.STREAM);
            int streamSystemVolume = audioManager.getStreamVolume(AudioController.STREAM);
            // Overwritten on every check. silentResetVolume restores the level seen at the last
            // check, not the first one.
            startupVolume = streamSystemVolume;
            // The float cast is needed because integer division would give 0 for any level below
            // the maximum. A maximum of 0 yields NaN or Infinity instead of an exception.
            float streamPercentage = (float) streamSystemVolume / systemMaxVolume;
            volumeListener.onVolumeChecked(streamPercentage, audioManager, systemMaxVolume, context, silent);
        } catch (Exception e) {
            Log.e("Activity",e.getLocalizedMessage());
        }
	}

    /**
     * get the device name of the used phone.
     * @return String with device name
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer when the model already starts with it. The test is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public SoundListener initializeDefaultSoundListener() {
        return new SoundListener() {
            @Override
            public void onSoundChecked(boolean isActive, final Context context) {
                // The dialog appears only while music is active. Cancel only dismisses it.
                if (isActive)
                    new AlertDialog.Builder(context)
                            .setTitle("Sound emission detected")
                            .setMessage("Some emitting sound was detected. Please check other running apps.")
                            .setNegativeButton("cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // nothing
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
            }
        };
    }

    public VolumeListener initializeDefaultVolumeListener() {
        return new VolumeListener() {
            @Override
            public void onVolumeChecked(float streamPercentage, final AudioManager audioManager, final int systemMaxVolume, final Context context, boolean silent) {
                // If the level is out of range, silent mode sets the default level without UI.
                // Otherwise the user is asked, and "auto" applies the same level.
                final int defaultVolume = getDefaultVolumeForDevice(systemMaxVolume);
                if (!volumeInRange(streamPercentage, defaultVolume, systemMaxVolume)) {
                    if (silent) {
                        silentSetVolume(audioManager, defaultVolume);
                    } else {
                        new AlertDialog.Builder(context)
                                .setTitle("Adjust Volume")
                                .setMessage("Please adjust the speakers volume.")
                                .setPositiveButton("auto",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                audioManager.setStreamVolume(AudioController.STREAM, defaultVolume, 0);
                                                // Direction 0 leaves the level unchanged. The call
                                                // only makes the system volume panel show the new
                                                // level.
                                                audioManager.adjustStreamVolume(AudioController.STREAM, 0, AudioManager.FLAG_SHOW_UI);
                                            }
                                        })
                                .setNegativeButton("cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // nothing
                                            }
                                        })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                }
            }
        };
    }

    public void registerVolumeBlocker(Context context) {
        // volumeReceiver serves as the "registered" marker, so repeated calls register only one
        // observer. The observer covers all of Settings.System and its descendants, and it filters
        // for stream level changes itself.
        if (volumeReceiver == null) {
            volumeReceiver = new VolumeChangeReceiver();
            volumeObserver = new VolumeObserver(context,new Handler());
            context.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
        }
    }

    /**
     * Changes the associated soundchecker inside the manager
     * If none soundchecker is provided, default one is used
     * @param soundListener the new soundChecker
     */
    public void setSoundListener(SoundListener soundListener) {
        if(soundListener == null) {
            // This recurses exactly once, because the default listener is never null.
            this.setSoundListener(initializeDefaultSoundListener());
        } else {
            this.soundListener = soundListener;
        }
    }

    /**
     * Changes the associated volumeChecker inside the manager
     * If none volumechecker is provided, default is used
     * @param volumeListener the new volumeChecker
     */
    public void setVolumeListener(VolumeListener volumeListener) {
        if (volumeListener == null) {
            this.setVolumeListener(initializeDefaultVolumeListener());
        } else {
            this.volumeListener = volumeListener;
        }
    }

    public void silentResetVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        // Restores the level captured by the last checkVolumeSettings. It is 0 if no check ran.
        // Flag 0 shows no UI.
        audioManager.setStreamVolume(AudioController.STREAM, startupVolume , 0);
    }

    public void silentSetVolume(AudioManager audioManager, int expectedValue){
        audioManager.setStreamVolume(AudioController.STREAM, expectedValue, 0);
    }

    public void unregisterVolumeBlocker(Context context) {
        if (volumeReceiver != null) {
            // Uses the application context, as registration does, and clears the marker so the
            // observer can be registered again.
            context.getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);
            volumeReceiver = null;
        }
    }

    class VolumeChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                createVolumeAlertDialog(context);
            }
        }
    }

    class VolumeObserver extends ContentObserver{

        Context context;
        int lastVolume ;

        public VolumeObserver(Context c, Handler h) {
            super(h);
            context = c;
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Baseline level, so that only a real change of this stream triggers the alert.
            lastVolume = audio.getStreamVolume(AudioController.STREAM);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioController.STREAM);

            // Any change in Settings.System calls this method. Comparing with lastVolume ignores
            // unrelated settings. A rise or a fall both alert and move the baseline, and an equal
            // level does nothing.
            int delta = lastVolume - currentVolume;

            if (delta > 0) {
                lastVolume = currentVolume;
                createVolumeAlertDialog(context);
            } else if (delta < 0) {
                lastVolume = currentVolume;
                createVolumeAlertDialog(context);
            }

        }
    }

}
