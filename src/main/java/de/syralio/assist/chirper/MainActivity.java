/*
 * Runs the signal-player screen. onCreate loads stored settings, then init builds the Parameter
 * model, the parameter and quick-slot controllers, a volume receiver and a SyralioAudioSignal
 * assembled from an AndroidSampleController and an AndroidAudioSignal. The play button goes
 * through startPlaying and toggleButton: startPlaying may push the current parameters into the
 * sample controller through updateSignal, then starts playback, and for a one-shot signal it also
 * starts a timer thread that later resets the button. isPaused, parameter and audioSignal are
 * shared by these paths, and the static AudioController.STREAM selects the stream used for volume,
 * key handling and the stream label.
 */
package de.syralio.assist.chirper;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import de.syralio.assist.chirper.menu.DialogFactory;
import de.syralio.assist.chirper.menu.UISettings;
import de.syralio.assist.chirper.ui.ButtonController;
import de.syralio.assist.chirper.menu.PersistantDataController;
import de.syralio.assist.chirper.ui.Parameter;
import de.syralio.assist.chirper.ui.ParameterController;
import de.syralio.assist.chirper.ui.Params;
import de.syralio.assist.io.audio.AudioController;
import de.syralio.assist.io.audio.SoundChecker;
import de.syralio.assist.io.utils.SyralioAppVersion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Preference key for the selected stream. loadPreference reads it and savePreference writes
	 * it.
	 */
	private static final String prefKeyStream = "syralio_stream_key";
	private AudioManager audio;
	private ImageButton imageButton;
	SyralioAudioSignal audioSignal;
	public Parameter parameter;
	private PersistantDataController persistantDataController;
	private ParameterController parameterController;
	private ButtonController buttonController;
	private SharedPreferences sharedPref;
	private VolumeReceiver volumeReceiver;
	/**
	 * True while the button shows the play icon. It starts true, so the first click starts
	 * playback.
	 */
	private boolean isPaused = true;
	private NotificationController notificationController = null;
	/**
	 * Set by the first back press and cleared 2000 ms later. A second press inside that window
	 * quits the activity.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * Holds the latest one-shot reset thread, so that a new start can interrupt it.
	 */
	private Thread buttonResetTimer;

	/**
	 * Shows the selected stream's volume as a percentage of its maximum. The constructor fills the
	 * label at once, so it reads audio and must run after init has assigned it.
	 */
	public class VolumeReceiver extends BroadcastReceiver {
		public VolumeReceiver() {
			setProgressBar();
		}
		private void setProgressBar() {
			// The cast to float avoids integer division. For example, level 5 of a maximum of 15
			// gives 0.333, which is shown as 33%.
			float volume = (float) audio.getStreamVolume(AudioController.STREAM) / getMaxDeviceVolume();
			((TextView)findViewById(R.id.volume_current)).setText(Math.round(volume * 100) + "%");
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
				setProgressBar();
			}
		}
	}

	/**
	 * Shows the quick slot buttons only while quick load is enabled in the drawer.
	 */
	public void setQuickload(boolean enabled) {
		findViewById(R.id.storage_buttons).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setGoldCodeSwitch(boolean checked) {
		getParameter().setGoldCodeSwitch(this, checked);
	}


	/**
	 * Playing is blocked when the interval is shorter than the pulse duration.
	 */
	private boolean durationNotInRange() {
		return parameter.getInterval() < parameter.getPulseDuration();
	}
	private boolean bitsequenceNotInRange() {
		// Only matters while gold code params are active; checkParameters reports a "-1"
		// bitsequence as an out-of-range gold code index.
		return parameter.isGoldCodeParamsActivated() && parameter.getBitsequence().equals("-1");
	}
	private boolean canPlay() {
		return !durationNotInRange() && !bitsequenceNotInRange();
	}

	/**
	 * Shows at most one toast, and the duration problem takes precedence.
	 */
	private void checkParameters() {
		if(durationNotInRange()) {
			String text = "Interval has to be greater \nthan the duration";
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		} else if(bitsequenceNotInRange()) {
			// The upper bound shown is maxGoldCodeIndex-1, so maxGoldCodeIndex itself is excluded.
			String text = "Only goldcodes between " + parameter.minGoldCodeIndex + " and " + (parameter.maxGoldCodeIndex-1) + " are allowed";
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}

	public void setLoopButton(boolean repeatSignal) {
		setLoopButton(repeatSignal, false);
	}

	/**
	 * Any loop change stops playback through toggleButton(false). When changeSwitch is set,
	 * setChecked fires the switch listener if the state actually changes, which calls this method
	 * again.
	 */
	public void setLoopButton(boolean repeatSignal, boolean changeSwitch) {
		parameter.repeatSignal = repeatSignal;
		toggleButton(false);
		if(changeSwitch) {
			Switch enableLoop = findViewById(R.id.signal_switch);
			enableLoop.setChecked(repeatSignal);
		}
	}

	public void setGcButton(boolean goldCodeSelected, boolean repaint) {
		parameter.setGoldCodeSwitch(this, goldCodeSelected);
	}

	public Parameter getParameter() {
		return parameter;
	}

	@Override
	public void onBackPressed() {
		Log.i(this.getClass().getSimpleName(), "onBackPressed--");
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
			finish();
			return;
		}

		doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Press again to quit", Toast.LENGTH_SHORT).show();

		// The Handler is created on the main thread, so the flag is reset there after 2000 ms.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// MenuItemController.init runs before init, because loadPreference and initGoldCodeSwitch
		// inside init call into MenuItemController.
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		persistantDataController = new PersistantDataController();
		persistantDataController.setup(preferences);
		persistantDataController.loadSettings();
		MenuItemController.init(this);
		System.out.println("HZ1111 HZ2222 \n" + new SoundChecker().getDeviceName() + " \nAndroid Version: "
				+ Build.VERSION.SDK_INT + " ");
		init();
		new VersionChecker(this).execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key. The volume keys adjust the selected
		// AudioController.STREAM rather than the system's default stream.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				onBackPressed();
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioController.STREAM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioController.STREAM, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				return true;
			default:
				return false;
		}
	}

	/**
	 * The order matters. loadPreference sets AudioController.STREAM before anything reads it,
	 * audio is assigned before the VolumeReceiver constructor uses it, parameter exists before
	 * ButtonController and setListeners, and audioSignal is built before updateSignal and
	 * updateStreamName use it.
	 */
	private void init() {
		loadPreference();
		imageButton = (ImageButton) findViewById(R.id.imageButton);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		parameter = new Parameter(this);
		parameterController = new ParameterController();
		parameterController.loadFromStorage(this.getPreferences(Context.MODE_PRIVATE));
		buttonController = new ButtonController(this, parameter);
		buttonController.loadFromStorage(this.getPreferences(Context.MODE_PRIVATE));
		setQuickload(UISettings.getInstance().ENABLE_QUICKLOAD);
		MenuItemController.initGoldCodeSwitch(this);
		setListeners();

		volumeReceiver = new VolumeReceiver();
		registerReceiver(volumeReceiver,
				new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
		AndroidSampleController sampleController = new AndroidSampleController(this);
		AndroidAudioSignal audioSignal = new AndroidAudioSignal();
		this.audioSignal = new SyralioAudioSignal(sampleController, audioSignal);
		updateSignal();
		// also applies the speakers' setting
		updateStreamName();
	}

	/**
	 * Keeps at least one speaker on. If both switches are off, the switch other than id is toggled
	 * back on. For example, id left with right already off turns right on and gives the gains (0,
	 * 1).
	 */
	private void checkSpeakerBalance(int id) {
		boolean right = MenuItemController.onSwitchChecked(R.id.right_speaker);
		boolean left = MenuItemController.onSwitchChecked(R.id.left_speaker);
		if (!right && !left) {
			int inactiveId = (id == R.id.left_speaker
					? R.id.right_speaker : R.id.left_speaker);
			MenuItem item = MenuItemController.getMenu().findItem(inactiveId);
			MenuItemController.togglesSwitch(item);
		}
		right = MenuItemController.onSwitchChecked(R.id.right_speaker);
		left = MenuItemController.onSwitchChecked(R.id.left_speaker);
		// Each channel's gain is either 1 or 0, taken from its switch.
		audioSignal.setVolume(left ? 1 : 0, right ? 1 : 0);
	}
	private boolean initSignal() {
		checkParameters();
		return updateSignal();
	}

	public static float convertPixelsToDp(float px, Context context){
		// Divides by densityDpi/160. For example, at 480 dpi the factor is 3, so 30 px becomes 10
		// dp.
		return px / ((float)  context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}
	public static float convertDpToPixel(float dp, Context context){
		return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}


	private void loadPreference() {
		sharedPref = getPreferences(Context.MODE_PRIVATE);
		WakeLockSwitchController.load(MenuItemController.getMenu(), sharedPref, this);
		SwitchController.load(MenuItemController.getMenu(), sharedPref, this, R.id.left_speaker);
		SwitchController.load(MenuItemController.getMenu(), sharedPref, this, R.id.right_speaker);

		// When no stream has been stored yet, STREAM_MUSIC is used.
		int streamValue = sharedPref.getInt(prefKeyStream, AudioManager.STREAM_MUSIC);
		AudioController.STREAM = streamValue;
	}


	/**
	 * Writes the wake lock switch, both speaker switches and the stream through one editor, then
	 * lets the parameter and button controllers store their own data.
	 */
	private void savePreference() {
		SharedPreferences.Editor editor = sharedPref.edit();
		WakeLockSwitchController.save(MenuItemController.getMenu(), editor);
		SwitchController.save(MenuItemController.getMenu(), editor, R.id.left_speaker);
		SwitchController.save(MenuItemController.getMenu(), editor, R.id.right_speaker);
		editor.putInt(prefKeyStream, AudioController.STREAM);
		editor.apply();

		if(parameterController != null) {
			parameterController.saveToStorage(sharedPref);
		}
		buttonController.saveToStorage(sharedPref);
	}

	/**
	 * Called from onPause. It saves the parameter model, the persistent settings and then the
	 * switches, stream and controllers.
	 */
	private void savePreferences() {
		parameter.savePreferences(this);
		persistantDataController.saveSettings();
		savePreference();
	}

	private void setListeners() {
		imageButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isPaused decides whether a click starts playback or stops it.
				if (isPaused) {
					startPlaying();
				} else {
					toggleButton(false);
				}
			}
		});
		ImageButton saveButton = findViewById(R.id.save);
		if(saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Toast.makeText(MainActivity.this, "Saving to disk", Toast.LENGTH_SHORT).show();
				}
			});
		}

		Switch enableLoop = findViewById(R.id.signal_switch);
		// The initial loop mode is read from the switch before the listener is attached, so
		// setLoopButton is not called at startup.
		parameter.repeatSignal = enableLoop.isChecked();
		enableLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setLoopButton(isChecked);
				parameter.enableInputState();
			}
		});
	}

	/**
	 * With invalid parameters this only shows the matching toast. When the parameter input state
	 * is set, the signal is rebuilt first, and playback is aborted if that fails; updateSignal has
	 * already shown the reason.
	 */
	private void startPlaying() {
		if(canPlay()) {
			if (parameter.getInputState()) {
				if (!initSignal()) {
					return;
				}
			}
			// isPaused is true on this path, so this shows the pause icon and clears isPaused.
			toggleButton(isPaused);
			// The looping flag is applied before start so the sample controller plays in the
			// chosen mode.
			audioSignal.getSampleController().setLooping(parameter.repeatSignal);
			audioSignal.start();
			if (!this.parameter.repeatSignal) {
				toggleButtonWithDelay();
			}
			if(audio != null) {
				float volume = (float) audio.getStreamVolume(AudioController.STREAM) / audio.getStreamMaxVolume(AudioController.STREAM);
				// Warns below 30% of the maximum. For example, level 4 of 15 is 0.27, which
				// triggers the warning.
				if(volume < 0.3) {
					Toast.makeText(getApplicationContext(), "Attention: Volume is set quite low", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			checkParameters();
		}
	}

	private void toggleButtonWithDelay() {
		// The timer of an earlier one-shot signal ends, so it can't stop this one.
		if (buttonResetTimer != null) {
			buttonResetTimer.interrupt();
		}
		buttonResetTimer = new Thread(new Runnable() {
			public void run() {
				try {
					// Waits the interval plus 300 ms; an interval of 2.0 gives 2300 ms. An
					// interrupt during the sleep throws, so the toggleButton call is then skipped.
					Thread.sleep((long)(1000.0 * (parameter.getInterval())) + 300);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toggleButton(false);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		buttonResetTimer.start();
	}

	/**
	 * Returns false until audioSignal exists. Otherwise it hands every parameter to the sample
	 * controller and reports success.
	 */
	private boolean updateSignal() {
		if(this.audioSignal == null) {
			return false;
		}

		try {
		this.audioSignal.getSampleController().update(
				this.parameter.getFrequencyBegin(),
				this.parameter.getFrequencyEnd(),
				this.parameter.getPulseDuration(),
				this.parameter.getInterval(),
				this.parameter.getFrequencyGoldcode(),
				this.parameter.getPhasePerBit(),
				this.parameter.getPhaseIntermediate(),
				this.parameter.getOffset(),
				this.parameter.getBitsequence(),
				this.parameter.isGoldCodeParamsActivated());
			return true;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			Toast.makeText(this, "Gold Code offset shall not \nbe bigger than the interval", Toast.LENGTH_SHORT).show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(this, "The length or interval \nof the signal is too big", Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * start=true only swaps the icon. false also stops the signal and resets the audio mode to
	 * MODE_NORMAL. setBackground is used only from API 16 up, so older devices keep their icon.
	 */
	public void toggleButton(boolean start) {
		if (start) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				imageButton.setBackground(ContextCompat.getDrawable(this, R.drawable.pause));
			}
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				imageButton.setBackground(ContextCompat.getDrawable(this, R.drawable.play));
			}
			this.audioSignal.stop();
			audio.setMode(AudioManager.MODE_NORMAL);
		}
		// isPaused is always the opposite of the last requested state.
		isPaused = !start;
	}

	/**
	 * Calls AudioSystem.setForceUse through reflection with the fixed first argument 1, passing 1
	 * or 0 for enable. Any reflection failure is only printed.
	 */
	public void enableForce(boolean enable) {
		try {
			Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
			Method method = audioSystemClass.getMethod(
					"setForceUse", int.class, int.class);
			method.invoke(null, 1, enable ? 1 : 0);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}


	private AudioTrack.OnPlaybackPositionUpdateListener createPlaybackPositionListener() {
		return new AudioTrack.OnPlaybackPositionUpdateListener() {
			@Override
			public void onMarkerReached(AudioTrack track) {
				Log.v("Track", "marker");
				// Reaching the marker ends a one-shot signal. A looping signal keeps playing.
				if(!parameter.repeatSignal) {
					toggleButton(false);
				}
			}

			@Override
			public void onPeriodicNotification(AudioTrack track) {
				Log.v("Track", "period");
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// Fills the version and library version menu entries.
		SyralioAppVersion appVersion = new SyralioAppVersion(this);
		MenuItem item = menu.findItem(R.id.version);
		item.setTitle("Version: " + appVersion.getAppVersion());
		item = menu.findItem(R.id.libraryversion);
		item.setTitle("Library: " + appVersion.getLibraryVersion());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Falls back to the default handling only when MenuItemController does not take the item.
		if (MenuItemController.onItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void logClicked(MenuItem item) {
		this.onNavigationItemSelected(item);
	}


	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		MenuItemController.onItemSelected(item);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in init, stops playback that is still running, and
		// saves the settings and parameters before super.onDestroy.
		unregisterReceiver(volumeReceiver);
		if(notificationController != null) {
			notificationController.destroy();
		}
		if(this.audioSignal != null && this.audioSignal.isPlaying()) {
			toggleButton(false);
		}
		if(persistantDataController != null) {
			persistantDataController.saveSettings();
		}
		if(parameterController != null) {
			parameterController.saveToStorage(this.getPreferences(Context.MODE_PRIVATE));
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If playback continues while the activity is paused, a running notification is shown. One
		// NotificationController is created lazily and reused on later pauses, and swiping it
		// finishes the activity.
		if (audioSignal.isPlaying()) {
			if(notificationController == null) {
				notificationController = new NotificationController(this, false, R.drawable.notification)
						.setTitle("Audiosignal is emitting")
						.setMessage("Tap to open, Swipe to close")
						.setCloseAppEventListener(new NotificationController.CloseAppEventListener() {
							@Override
							public void onAppExit() {
								MainActivity.this.finish();
							}
						});
			}
			notificationController.enableServiceRunningNotification();
		}
		// Preferences are saved on every pause, whether or not audio is playing.
		savePreferences();
	}

	@Override
	protected void onResume() {
		Log.v("Resume","Activity Resume");
		if(notificationController != null) {
			// Returning to the screen removes the running notification. The controller object is
			// kept for the next pause.
			notificationController.destroy();
		}
		super.onResume();
	}

	/**
	 * Rebuilds the signal, requests storage permission and, once it is granted, writes the buffer
	 * followed by silence through AudioLogger. If the rebuild fails or anything throws, a failure
	 * toast is shown. The method returns true in every case.
	 */
	public boolean onSignalSaveClicked(MenuItem item) {
		try {
		if(updateSignal()) {
			Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
				@Override public void onGranted() {
					// Java zero-fills the new array, so the tail is silence. For example, 44100
					// samples plus 22050 silence frames give 66150 shorts, the last 22050 of them
					// zero.
					short[] buffer = new short[audioSignal.getSampleController().getBuffer().length +
							audioSignal.getSampleController().getSilenceFrames()];
					for (int i = 0; i < audioSignal.getSampleController().getBuffer().length; i++) {
						buffer[i] = audioSignal.getSampleController().getBuffer()[i];
					}
					AudioLogger audioLogger = new AudioLogger(
							audioSignal.getSampleController().getSamplingRate(),
							buffer).setListener(new AudioLogger.AudioLoggerListener() {
						@Override
						public void onEvent(boolean success, final String data) {
							if(success) {
								// The toast is posted through runOnUiThread so it shows on the UI
								// thread.
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String text = "Wav file created in\nSyralio/wav/" + data;
										Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					});
					// Gives DialogFactory the logger's output path.
					DialogFactory.directory = audioLogger.getPath();
					audioLogger.start();
				}});
			return true;
		}
		} catch(Exception e) {
			e.printStackTrace();
		}
		MainActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MainActivity.this, "Failed to create wav file", Toast.LENGTH_SHORT).show();
			}
		});
		return true;
	}

	public boolean onWakelockItemSelected(MenuItem item) {
		// The switch is toggled first, so the new checked state is what reaches
		// WakeLockSwitchController.
		MenuItemController.togglesSwitch(item);
		WakeLockSwitchController.toggleUi(item.isChecked(), this);
		return true;
	}

	public boolean onSpeakerSelected(MenuItem item) {
		MenuItemController.togglesSwitch(item);
		checkSpeakerBalance(item.getItemId());
		return true;
	}

	public boolean onParameterLoadClicked(MenuItem item) {
		ParameterController.showLoadingDialog(this);
		return true;
	}

	public boolean onParameterSaveClicked(MenuItem item) {
		ParameterController.showDialog(this, parameter.getCurrentParams());
		return true;
	}

	/**
	 * Applies the loaded params, then syncs the loop switch (which stops playback) and the gold
	 * code switch.
	 */
	public void onParamsChanged(Params params) {
		if(parameter != null) {
			parameter.onParamsChanged(params);
			setLoopButton(params.isLoopEnabled, true);
			setGcButton(params.isGcEnabled, true);
		}
	}

	public void onUILostFocus() {
	}

	public void onUITouched() {
	}

	public void onViewClicked(View view) {
		MenuItemController.onViewSelected(view);
	}

	public static String getStreamName() {
		// Any stream not listed falls back to "Music", which matches the default stored stream.
		switch(AudioController.STREAM) {
			case AudioManager.STREAM_ALARM:
				return "Alarm";
			case AudioManager.STREAM_MUSIC:
				return "Music";
			case AudioManager.STREAM_NOTIFICATION:
				return "Notification";
			case AudioManager.STREAM_VOICE_CALL:
				return "Voice Call";
			case AudioManager.STREAM_RING:
				return "Ring";
		}
		return "Music";
	}

	private int getMaxDeviceVolume() {
		return audio.getStreamMaxVolume(AudioController.STREAM);
	}

	public void updateStreamName() {
		TextView textView = findViewById(R.id.stream_selected);
		textView.setText(MainActivity.getStreamName());
		// Rebuilds the audio signal from its sample controller and gives a new track the speakers'
		// setting; needs audioSignal to be set, so call only after init().
		MainActivity.this.audioSignal.build(audioSignal.getSampleController());
		// Passing the left id means that if both speakers are off, the right speaker is switched
		// on.
		checkSpeakerBalance(R.id.left_speaker);
	}
}
