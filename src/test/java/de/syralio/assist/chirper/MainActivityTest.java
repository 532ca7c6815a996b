/*
 * Drives MainActivity end to end under Robolectric: each test types into its fields, clicks the
 * play button, drawer and menu items, and then checks the audio signal, toasts, dialogs,
 * notifications and stored settings. setUp resets the app's static fields, sets music and alarm
 * volume to 12, grants storage and wake-lock permissions and only then builds the activity, so
 * every test begins as in a fresh process. restart() pauses and stops the activity, clears the
 * same static fields and builds a new one, so whatever a test finds again afterwards was kept
 * outside those fields. Background work is awaited by sleeping, polling or idling the main looper
 * before asserting.
 */
package de.syralio.assist.chirper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.aboutlibraries.ui.LibsActivity;

import de.syralio.assist.HostAudioShadows;
import de.syralio.assist.chirper.menu.DialogFactory;
import de.syralio.assist.chirper.menu.UISettings;
import de.syralio.assist.chirper.ui.ButtonController;
import de.syralio.assist.chirper.ui.ParameterController;
import de.syralio.assist.io.audio.AudioController;
import de.syralio.standin.StorePage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs the activity on the JVM with shadows in place of the Android framework, and the
 * shadowOf calls below read those shadows back.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The Robolectric application context, used here for system services, permissions, broadcasts
     * and shared preferences.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Kept so restart() and the notification test can drive the running activity's lifecycle
     * (pause, stop, resume, destroy).
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Static fields outlive each test in the same JVM, so they are cleared before the first
        // start.
        loseProcess();
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // A known starting level for both streams: lowVolumeIsWarned lowers music to 4 to get the
        // warning, and volumeKeysChangeTheChosenStream steps up and down from 12.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 12, 0);
        // Writing the WAV file and holding the wake lock need these two permissions.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WAKE_LOCK);
        start();
    }

    /** What a new process starts with: the app's static state as the class loader gives it. */
    private static void loseProcess() {
        // Field names are looked up at run time, so a renamed field fails here with a reflection
        // error and not at compile time.
        ReflectionHelpers.setStaticField(UISettings.class, "instance", null);
        ReflectionHelpers.setStaticField(ParameterController.class, "savedParams", new HashMap<>());
        ReflectionHelpers.setStaticField(ButtonController.class, "savedParams", new HashMap<>());
        ReflectionHelpers.setStaticField(WakeLockController.class, "wakeLock", null);
        ReflectionHelpers.setStaticField(WakeLockController.class, "powerManager", null);
        // Public statics are set directly; STREAM goes back to music, which the stream and speaker
        // tests change.
        AudioController.STREAM = AudioManager.STREAM_MUSIC;
        DialogFactory.directory = "";
    }

    private void start() {
        // setup() takes the activity through create, start, resume and making it visible, so its
        // views and menus exist afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The app goes to the background, its process is lost, and it is started again. */
    private void restart() {
        // Pause and stop run before the statics are cleared, as in a real move to the background,
        // so anything the activity keeps on these callbacks is written first.
        controller.pause().stop();
        loseProcess();
        start();
    }

    /**
     * Sets the text directly, without key events; the activity only sees the new value when it
     * next reads the field, as on play.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads any TextView, EditText included, as a plain string; numeric fields come back
     * formatted, e.g. "19000.0".
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs a drawer item's action through the menu held by MenuItemController, without opening the
     * drawer.
     */
    private void drawer(int id) {
        MenuItemController.getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Checked state of the same drawer item, which several settings mirror.
     */
    private boolean drawerChecked(int id) {
        return MenuItemController.getMenu().findItem(id).isChecked();
    }

    private void idle() {
        // Runs everything posted to the main looper so far; posted UI updates only reach the views
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownIcon() {
        // Resource id the play button's background was created from: R.drawable.pause while
        // playing, R.drawable.play when stopped.
        return shadowOf(activity.findViewById(R.id.imageButton).getBackground()).getCreatedFromResId();
    }

    private void play() {
        // One click toggles: it starts the signal when stopped and stops it when playing.
        activity.findViewById(R.id.imageButton).performClick();
    }

    @Test
    public void playBuildsTheSignalAndStopEndsIt() throws Exception {
        // 0.01 s at the 96 kHz the app uses gives the 960-sample chirp checked below (0.01 × 96000
        // = 960).
        type(R.id.length, "0.01");
        type(R.id.freq_start, "18000");
        type(R.id.freq_end, "20000");
        type(R.id.interval, "0.2");
        ((Switch) activity.findViewById(R.id.signal_switch)).setChecked(true);
        // Only buffers written after this clear count, so index 0 is the first buffer of this
        // play.
        HostAudioShadows.WRITTEN.clear();
        play();
        assertTrue(activity.audioSignal.isPlaying());
        assertEquals(R.drawable.pause, shownIcon());
        short[] chirp = activity.audioSignal.getSampleController().getBuffer();
        assertEquals(960, chirp.length);
        // Gives the playback thread time to write its first buffer to the track before WRITTEN is
        // read.
        Thread.sleep(300);
        short[] first = HostAudioShadows.WRITTEN.get(0);
        // One sample of the written buffer matched against the generated chirp shows the track
        // received the built signal.
        assertEquals(chirp[100], first[100]);
        play();
        assertFalse(activity.audioSignal.isPlaying());
        assertEquals(R.drawable.play, shownIcon());
    }

    @Test
    public void oneShotSignalResetsTheButtonAfterItsInterval() throws Exception {
        // Interval 0.2 s with the signal switch off: the button has to return to play by itself
        // after one interval.
        type(R.id.interval, "0.2");
        play();
        assertEquals(R.drawable.pause, shownIcon());
        // 800 ms is four intervals, enough for the reset to be posted; idle then applies it to the
        // button.
        Thread.sleep(800);
        idle();
        assertEquals(R.drawable.play, shownIcon());
        // stopped and started again with a longer interval: the first timer no longer stops it
        play();
        // Stopped 100 ms in, before the first 0.2 s timer would fire.
        Thread.sleep(100);
        play();
        // With a 3 s interval the earlier timer falls inside the next 800 ms, and the button must
        // still show pause.
        type(R.id.interval, "3");
        play();
        Thread.sleep(800);
        idle();
        assertEquals(R.drawable.pause, shownIcon());
        // Stops the 3 s signal so no playback outlives the test.
        play();
    }

    @Test
    public void playRefusesWhatTheSignalCannotBe() {
        // A 0.5 s chirp cannot fit a 0.3 s interval; each field is fixed after its toast so the
        // next play reaches the next rule.
        type(R.id.length, "0.5");
        type(R.id.interval, "0.3");
        play();
        assertEquals("Interval has to be greater \nthan the duration", ShadowToast.getTextOfLatestToast());
        type(R.id.length, "0.05");
        activity.setGoldCodeSwitch(true);
        // 33 lies above the 2 to 32 range the toast names.
        type(R.id.bitindex, "33");
        play();
        assertEquals("Only goldcodes between 2 and 32 are allowed", ShadowToast.getTextOfLatestToast());
        type(R.id.bitindex, "5");
        // An offset of 100000 is bigger than the 0.3 s interval.
        type(R.id.offset, "100000");
        play();
        assertEquals("Gold Code offset shall not \nbe bigger than the interval", ShadowToast.getTextOfLatestToast());
        activity.setGoldCodeSwitch(false);
        type(R.id.length, "100000");
        type(R.id.interval, "100000");
        play();
        assertEquals("The length or interval \nof the signal is too big", ShadowToast.getTextOfLatestToast());
        // None of the four refused plays started playback.
        assertFalse(activity.audioSignal.isPlaying());
    }

    @Test
    public void lowVolumeIsWarned() {
        ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Music at 4, against the 12 set in setUp, draws the warning on play.
        play();
        assertEquals("Attention: Volume is set quite low", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchesStopPlaybackAndAddTheGoldCode() {
        ((Switch) activity.findViewById(R.id.signal_switch)).setChecked(true);
        play();
        ((Switch) activity.findViewById(R.id.signal_switch)).setChecked(false);
        // Turning the signal switch off while playing stops playback and resets the icon.
        assertFalse(activity.audioSignal.isPlaying());
        assertEquals(R.drawable.play, shownIcon());

        // Length of the chirp-only buffer, to compare once the gold code is added.
        int chirpOnly = activity.audioSignal.getSampleController().getBuffer().length;
        ((Switch) activity.findViewById(R.id.goldcode_switch)).setChecked(true);
        // The gold code switch shows the gold code panel and checks the matching drawer item.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goldcode_ui).getVisibility());
        assertTrue(drawerChecked(R.id.gc_enabled));
        play();
        // The gold code samples make the rebuilt buffer longer than the chirp alone.
        assertTrue(activity.audioSignal.getSampleController().getBuffer().length > chirpOnly);
        // Stops playback again before the drawer checks.
        play();

        // the drawer item moves the switch, the panel and itself the same way
        drawer(R.id.gc_enabled);
        assertFalse(((Switch) activity.findViewById(R.id.goldcode_switch)).isChecked());
        assertFalse(drawerChecked(R.id.gc_enabled));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.goldcode_ui).getVisibility());
        // The activity's parameter object follows the same toggle.
        assertFalse(activity.parameter.isGoldCodeParamsActivated());
        // A second press sets all of them back on.
        drawer(R.id.gc_enabled);
        assertTrue(((Switch) activity.findViewById(R.id.goldcode_switch)).isChecked());
        assertTrue(drawerChecked(R.id.gc_enabled));
        assertTrue(activity.parameter.isGoldCodeParamsActivated());
    }

    @Test
    public void editedFieldRebuildsTheSignalOnTheNextPlay() {
        // The first play and stop builds the signal from the default fields.
        play();
        play();
        type(R.id.length, "0.02");
        play();
        // 0.02 s × 96000 = 1920 samples, twice the 960 of a 0.01 s chirp, so the edited length was
        // read on this play.
        assertEquals(1920, activity.audioSignal.getSampleController().getBuffer().length);
    }

    @Test
    public void volumeKeysChangeTheChosenStream() {
        AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        // Key events go straight to onKeyDown; volume up raises STREAM_MUSIC, the stream chosen by
        // default, from 12 to 13.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The label is refreshed from the volume-changed broadcast, sent here by hand; idle
        // delivers it.
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        idle();
        // 13 of the 15 music steps is 86.7%, shown rounded as 87%.
        assertEquals("87%", text(R.id.volume_current));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two steps down from 13 leave 11.
        assertEquals(11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void secondBackWithinTwoSecondsCloses() {
        // The first press only warns.
        activity.onBackPressed();
        assertEquals("Press again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Moves the looper clock 2.1 s on, past the two-second window, so the next press counts as
        // a first one again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Pressed within the window of the press before, the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedStreamIsShownUsedAndKept() {
        // Clicking the stream label opens the list dialog of streams.
        activity.findViewById(R.id.stream_selected).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView streams = dialog.findViewById(R.id.dropdownView);
        // Position 0 of the list is the alarm stream, as the label shows after idle.
        streams.performItemClick(null, 0, 0);
        idle();
        assertEquals("Alarm", text(R.id.stream_selected));
        // The track's audio attributes carry the picked stream, so it is used for output and not
        // only shown.
        AndroidAudioSignal signal = (AndroidAudioSignal) activity.audioSignal.audio;
        assertEquals(AudioManager.STREAM_ALARM, signal.track.getAudioAttributes().getVolumeControlStream());
        // After a lost process both the label and AudioController.STREAM come back as alarm, so
        // the choice is kept outside the static fields.
        restart();
        assertEquals("Alarm", text(R.id.stream_selected));
        assertEquals(AudioManager.STREAM_ALARM, AudioController.STREAM);

        // The toolbar action opens the same list; position 4 is voice call.
        shadowOf(activity).clickMenuItem(R.id.action_streams);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dropdownView)).performItemClick(null, 4, 4);
        idle();
        assertEquals("Voice Call", text(R.id.stream_selected));
    }

    @Test
    public void saveWavWritesTheSignal() throws Exception {
        // A 0.01 s chirp in a 0.1 s interval.
        type(R.id.length, "0.01");
        type(R.id.interval, "0.1");
        // Play and stop build the signal that the save then writes.
        play();
        play();
        // The file is written in the background, so the folder is polled below.
        drawer(R.id.save_signal);
        File folder = new File(Environment.getExternalStorageDirectory(), "Syralio/wav");
        File[] files = null;
        // Up to 50 tries of 100 ms, until a file exists and has bytes.
        for (int i = 0; i < 50 && (files == null || files.length == 0 || files[0].length() == 0); i++) {
            Thread.sleep(100);
            files = folder.listFiles();
        }
        // Runs the posted toast that reports where the file went.
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wav file created in\nSyralio/wav/"));
        try (RandomAccessFile wav = new RandomAccessFile(files[0], "r")) {
            byte[] riff = new byte[4];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff));
            // Offset 24 of the WAV header holds the sample rate in little-endian order, hence
            // reverseBytes.
            wav.seek(24);
            assertEquals(96000, Integer.reverseBytes(wav.readInt()));
            // Offset 40 holds the size of the data chunk in bytes.
            wav.seek(40);
            // the signal and the silence after it: 0.1 s at 96 kHz, 16-bit mono
            assertEquals(9600 * 2, Integer.reverseBytes(wav.readInt()));
            // The 44-byte header plus the 19200 data bytes make up the whole file.
            assertEquals(44 + 9600 * 2, wav.length());
        }
        // The folder written to is kept in DialogFactory.directory, which the open-directory item
        // reads.
        assertEquals(folder.getAbsolutePath(), DialogFactory.directory);
        // openHere scans this process's open descriptors; the writer must have closed the file.
        assertFalse("the file is closed", de.syralio.assist.io.audio.AudioSignalTest.openHere(files[0]));
    }

    @Test
    public void namedParameterSetIsSavedLoadedAndDeleted() {
        // 17000 is the value stored under the name "low".
        type(R.id.freq_start, "17000");
        drawer(R.id.save_parameter);
        MaterialDialog save = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) save.findViewById(R.id.config)).setText("low");
        // The positive button saves the set.
        save.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Parameter saved", ShadowToast.getTextOfLatestToast());
        // Typed after the save: after the restart the field shows this 19000, not the saved set.
        type(R.id.freq_start, "19000");
        restart();
        assertEquals("19000.0", text(R.id.freq_start));

        drawer(R.id.load_parameter);
        MaterialDialog load = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The load dialog lists the saved names, "low" first.
        assertEquals("low", load.getItems().get(0).toString());
        load.setSelectedIndex(0);
        // Loading puts 17000 back into the field once the looper is idled.
        load.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("17000.0", text(R.id.freq_start));

        drawer(R.id.load_parameter);
        load = (MaterialDialog) ShadowDialog.getLatestDialog();
        load.setSelectedIndex(0);
        // The neutral action deletes the selected set, so after another restart the list is empty.
        load.getActionButton(DialogAction.NEUTRAL).performClick();
        restart();
        drawer(R.id.load_parameter);
        assertEquals(0, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().size());
    }

    @Test
    public void quickSlotsStoreLoadAndClear() {
        // The slot row stays hidden until the drawer item enables it.
        assertEquals(View.GONE, activity.findViewById(R.id.storage_buttons).getVisibility());
        drawer(R.id.menu_quickload_enabled);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storage_buttons).getVisibility());
        ImageButton slot = activity.findViewById(R.id.storage2);
        type(R.id.interval, "0.7");
        // A long click on an empty slot stores the current fields.
        slot.performLongClick();
        assertEquals("Current params stored", ShadowToast.getTextOfLatestToast());
        type(R.id.interval, "0.9");
        // After the restart the row is still shown, and the click below loads the stored 0.7, not
        // the typed 0.9.
        restart();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storage_buttons).getVisibility());
        slot = activity.findViewById(R.id.storage2);
        slot.performClick();
        assertEquals("Params loaded", ShadowToast.getTextOfLatestToast());
        assertEquals("0.7", text(R.id.interval));
        // A long click on the empty third slot stores the loaded fields, interval 0.7.
        activity.findViewById(R.id.storage3).performLongClick();
        // A long click on a filled slot clears it.
        slot.performLongClick();
        assertEquals("Storage deleted", ShadowToast.getTextOfLatestToast());
        // the cleared slot stays empty after a restart, the other one is kept
        restart();
        activity.findViewById(R.id.storage2).performClick();
        assertEquals("No params stored", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.storage3).performClick();
        assertEquals("Params loaded", ShadowToast.getTextOfLatestToast());
        // storage without a name list loads the slots under the default names
        android.content.SharedPreferences slots = application.getSharedPreferences("slots", 0);
        // The activity's ButtonController, read by field name.
        ButtonController buttons = ReflectionHelpers.getField(activity, "buttonController");
        // Writes the slots to the "slots" preferences, then empties the static map so only those
        // preferences can bring slot 3 back.
        buttons.saveToStorage(slots);
        ReflectionHelpers.setStaticField(ButtonController.class, "savedParams", new HashMap<>());
        buttons.loadAllFromStorage(slots, null);
        activity.findViewById(R.id.storage3).performClick();
        assertEquals("Params loaded", ShadowToast.getTextOfLatestToast());
    }

    private float[] channels() {
        AndroidAudioSignal signal = (AndroidAudioSignal) activity.audioSignal.audio;
        // Private gain fields of the current AudioTrack, read by name: index 0 is left, index 1
        // right.
        return new float[]{ReflectionHelpers.getField(signal.track, "mLeftVolume"),
                ReflectionHelpers.getField(signal.track, "mRightVolume")};
    }

    @Test
    public void speakersSwitchTheirOwnChannelNeverBoth() {
        // Unchecking the right speaker leaves gain 1 on the left channel and 0 on the right.
        drawer(R.id.right_speaker);
        assertFalse(drawerChecked(R.id.right_speaker));
        assertEquals(1f, channels()[0], 0);
        assertEquals(0f, channels()[1], 0);
        // a new stream's track keeps the setting
        shadowOf(activity).clickMenuItem(R.id.action_streams);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dropdownView)).performItemClick(null, 0, 0);
        // Picking stream 0 gives a new track; the gains read from it are unchanged.
        idle();
        assertEquals(1f, channels()[0], 0);
        assertEquals(0f, channels()[1], 0);
        // switching the left one off too turns the right one back on
        drawer(R.id.left_speaker);
        assertFalse(drawerChecked(R.id.left_speaker));
        assertTrue(drawerChecked(R.id.right_speaker));
        assertEquals(0f, channels()[0], 0);
        assertEquals(1f, channels()[1], 0);
        // The left-off, right-on choice comes back after a restart.
        restart();
        assertFalse(drawerChecked(R.id.left_speaker));
        assertEquals(0f, channels()[0], 0);
    }

    @Test
    public void wakeLockFollowsItsSwitch() {
        // The first press turns the wake lock on and holds it.
        drawer(R.id.wakelock_enabled);
        assertEquals("Enables app running in background", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        drawer(R.id.wakelock_enabled);
        assertEquals("Disables app running in background", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // A third press turns it on again, so the restart can show it is restored and held.
        drawer(R.id.wakelock_enabled);
        restart();
        assertTrue(drawerChecked(R.id.wakelock_enabled));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void drawerAndHeaderOpenTheirScreens() {
        drawer(R.id.nav_open_directory);
        // Nothing in Robolectric's package manager answers the folder view intent, hence this
        // toast.
        assertEquals("No file explorer app installed", ShadowToast.getTextOfLatestToast());
        drawer(R.id.open_soundAnalyzer);
        // The sound analyzer item starts no activity here.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The header's email text starts a chooser wrapping a mail intent with one recipient.
        activity.findViewById(R.id.email_text).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The licenses menu item opens the library list screen.
        shadowOf(activity).clickMenuItem(R.id.licenses);
        Intent licenses = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), licenses.getComponent().getClassName());
        // Building that screen from the started intent shows it comes up with its card list.
        LibsActivity screen = Robolectric.buildActivity(LibsActivity.class, licenses).setup().get();
        assertNotNull(screen.findViewById(com.mikepenz.aboutlibraries.R.id.cardListView));
    }

    @Test
    public void openDirectoryOpensTheWavFolder() throws Exception {
        // The directory as a save leaves it.
        DialogFactory.directory = "/storage/Syralio/wav";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse(DialogFactory.directory), "resource/folder");
        android.content.pm.ResolveInfo files = new android.content.pm.ResolveInfo();
        files.activityInfo = new android.content.pm.ActivityInfo();
        files.activityInfo.packageName = "org.example.files";
        files.activityInfo.name = "org.example.files.Browse";
        // Registering a handler for exactly this view intent lets the drawer item find an app to
        // open the folder.
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(view, files);
        drawer(R.id.nav_open_directory);
        // The started intent carries the directory as its data.
        assertEquals("/storage/Syralio/wav", shadowOf(activity).getNextStartedActivity().getData().toString());
    }

    @Test
    public void optionsMenuShowsTheVersions() {
        // Idles first so posted menu work is done before the titles are read.
        idle();
        Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The two titles show the app's version and the library's.
        assertEquals("Version: 1.0-beta", menu.findItem(R.id.version).getTitle().toString());
        assertEquals("Library: 0.5.2-SNAPSHOT", menu.findItem(R.id.libraryversion).getTitle().toString());
    }

    @Test
    public void pauseWhilePlayingShowsTheNotification() {
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        ((Switch) activity.findViewById(R.id.signal_switch)).setChecked(true);
        // Plays with the signal switch on.
        play();
        // Pausing while playing posts a notification whose tap reopens MainActivity.
        controller.pause();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Audiosignal is emitting", shadowOf(shown).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        controller.resume();
        // Resuming removes it again.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        controller.pause();
        // The close action broadcast reaches the paused activity and finishes it.
        application.sendBroadcast(new Intent("action_close_app"));
        idle();
        assertTrue(activity.isFinishing());
        controller.stop().destroy();
        // After stop and destroy the signal is no longer playing.
        assertFalse(activity.audioSignal.isPlaying());
    }

    @Test
    public void fieldsAndSwitchesAreRestoredAfterPause() {
        type(R.id.freq_end, "21000");
        type(R.id.bitindex, "7");
        ((Switch) activity.findViewById(R.id.signal_switch)).setChecked(true);
        ((Switch) activity.findViewById(R.id.goldcode_switch)).setChecked(true);
        // Text, switches and panel visibility all come back after a lost process; 21000 returns
        // formatted as "21000.0", the bit index as a whole number.
        restart();
        assertEquals("21000.0", text(R.id.freq_end));
        assertEquals("7", text(R.id.bitindex));
        assertTrue(((Switch) activity.findViewById(R.id.signal_switch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.goldcode_switch)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.goldcode_ui).getVisibility());
    }

    /**
     * Builds a new activity against a StorePage that reports storeVersion and returns the alert
     * dialog it raises, or null when none appears within about 5 s.
     */
    private AlertDialog updateDialogFor(String storeVersion) throws Exception {
        StorePage store = new StorePage(storeVersion);
        // The previous property value is set back in finally, so later tests see the same store
        // URL as before.
        String before = System.getProperty("syralio.store.url");
        System.setProperty("syralio.store.url", store.url());
        try {
            // Drops dialogs of earlier starts, so only one raised by this start counts.
            ShadowAlertDialog.reset();
            start();
            // Up to 50 rounds of 100 ms sleep and looper idle, until a dialog is shown.
            for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                Thread.sleep(100);
                idle();
            }
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            System.setProperty("syralio.store.url", before);
            // The store is stopped even when the wait throws.
            store.stop();
        }
    }

    @Test
    public void newerStoreVersionShowsTheUpdateDialog() throws Exception {
        // A store version newer than the app's raises the warning dialog.
        AlertDialog dialog = updateDialogFor("2.0");
        assertEquals("Warning", shadowOf(dialog).getTitle().toString());
        assertEquals("There is a new version available. Please update to the new version.", shadowOf(dialog).getMessage().toString());
        // A version equal to the app's own raises none.
        assertNull(updateDialogFor("1.0-beta"));
    }
}
