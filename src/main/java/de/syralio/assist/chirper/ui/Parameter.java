/*
 * Reads and writes the chirp signal settings held in nine EditText fields of MainActivity's
 * layout. Each getter parses its field and falls back to a fixed default when parsing fails, so
 * snapshots and saved preferences always hold numbers. The inputUpdate flag is set by any text
 * change, by onParamsChanged, setGoldCodeSwitch and enableInputState, and is cleared by
 * getInputState, so a poller sees each batch of changes once. Field values persist in the
 * activity's preferences under "Audio" plus the view id and are restored at construction. The
 * views must be looked up before the focus listeners are attached.
 */
package de.syralio.assist.chirper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import de.syralio.assist.chirper.MainActivity;
import de.syralio.assist.chirper.R;
import de.syralio.assist.chirper.menu.UISettings;

public class Parameter
{
	// defaults
	private static final double PULSE_DURATION = 0.05;  // duration of one pulse
	/**
	 * Fallback for the gold-code frequency field.
	 */
	private static final double FREQUENCY = 19000.0;
	/**
	 * These int defaults are widened to double by getFrequencyBegin and getFrequencyEnd.
	 */
	private static final int START_FREQUENCY = 18000;
	private static final int END_FREQUENCY = 22000;
	private static final int PHASE_PER_BIT = 16;
	private static final int PHASE_INTERMEDIATE = 8;
	private static final double OFFSET = 0.01;
	private static final double INTERVAL = .3;
	/**
	 * Fallback bit index; it is usable by getBitsequence only while minGoldCodeIndex <= 3 <
	 * maxGoldCodeIndex.
	 */
	private static final int DEFAULT_INDEX = 3;

	private EditText length;
	private EditText interval;
	private EditText phasePerBit;
	private EditText offset;
	private EditText bitsequence;
	private EditText freq_start;
	private EditText freq_end;
	private EditText frequencyGoldcode;
	private EditText intermediate;

	/**
	 * Dirty flag, read and cleared together by getInputState.
	 */
	private boolean inputUpdate = false;

	/**
	 * Loop state, taken from preferences or from a loaded slot. savePreferences reads the switch
	 * rather than this field.
	 */
	public boolean repeatSignal = false;


	/**
	 * Indices below this are rejected by getBitsequence.
	 */
	public int minGoldCodeIndex = 2;
	/**
	 * Exclusive upper bound, equal to the number of gold-code options.
	 */
	public int maxGoldCodeIndex;

	private InputMethodManager inputMethodManager;
	String[] goldCodeOptions;

	/*This value represents a flag whether the checkbox for the goldcode is checked*/
	private boolean goldCodeActivated = false;

	public Parameter(MainActivity activity)
	{
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		initUIElements(activity);

		setFocusListener(activity);

		final EditText[] textFieldsToWatch = {length, freq_start, freq_end, interval, frequencyGoldcode, phasePerBit, intermediate, offset, bitsequence};
		goldCodeOptions = activity.getResources().getStringArray(R.array.goldcode_array);
		maxGoldCodeIndex = goldCodeOptions.length;
		setupInputUpdateWatcher(textFieldsToWatch);
		// Runs after the watchers are attached, so its setText calls leave inputUpdate set.
		loadPreferences(activity);
	}

	/**
	 * Parses without any range check; unparseable text, including empty text, yields 3.
	 */
	private int getBitIndex()
	{
		int bitIndex = DEFAULT_INDEX;
		String temp = bitsequence.getText().toString();
		try
		{
			bitIndex = Integer.parseInt(temp);
		} catch (NumberFormatException x)
		{

		}
		return bitIndex;
	}

	/**
	 * Only onTextChanged acts, so every edit sets the flag, including programmatic setText. One
	 * watcher instance serves all fields.
	 */
	private TextWatcher initTextWatcher()
	{
		TextWatcher watch = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				inputUpdate = true;
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		};
		return watch;
	}

	private void initUIElements(Activity activity)
	{
		length = (EditText) activity.findViewById(R.id.length);
		freq_start = (EditText) activity.findViewById(R.id.freq_start);
		freq_end = (EditText) activity.findViewById(R.id.freq_end);
		interval = (EditText) activity.findViewById(R.id.interval);
		frequencyGoldcode = (EditText) activity.findViewById(R.id.frequency);
		phasePerBit = (EditText) activity.findViewById(R.id.phasePerBit);
		intermediate = (EditText) activity.findViewById(R.id.intermediate);
		offset = (EditText) activity.findViewById(R.id.offset);
		bitsequence = (EditText) activity.findViewById(R.id.bitindex);


		setGoldCodeSwitch(activity, UISettings.getInstance().ENABLE_GC);
	}

	private void setFocusListener(final MainActivity activity)
	{
		// Every focus change reports a touch. Losing focus also hides the keyboard and then
		// notifies the activity.
		View.OnFocusChangeListener listener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{

				activity.onUITouched();

				if (!hasFocus)
				{
					hideKeyboard(v);
					activity.onUILostFocus();
				}
			}
		};

		length.setOnFocusChangeListener(listener);
		freq_start.setOnFocusChangeListener(listener);
		freq_end.setOnFocusChangeListener(listener);
		interval.setOnFocusChangeListener(listener);
		frequencyGoldcode.setOnFocusChangeListener(listener);
		phasePerBit.setOnFocusChangeListener(listener);
		intermediate.setOnFocusChangeListener(listener);
		offset.setOnFocusChangeListener(listener);
		bitsequence.setOnFocusChangeListener(listener);
	}

	private void setupInputUpdateWatcher(EditText[] textFields)
	{
		TextWatcher watcher = initTextWatcher();
		for (EditText edit : textFields)
		{
			if (edit != null)
			{
				edit.addTextChangedListener(watcher);
			}
		}
	}

	public void enableInputState()
	{
		inputUpdate = true;

	}

	/**
	 * Example with 8 options: "5" gives goldCodeOptions[5]; "1" or "8" gives "-1"; "x" falls back
	 * to index 3.
	 */
	public String getBitsequence()
	{
		int bitIndex = getBitIndex();
		String result = "-1";

		if (bitIndex >= minGoldCodeIndex && bitIndex < maxGoldCodeIndex)
		{
			result = goldCodeOptions[bitIndex];
		}
		return result;
	}

	/**
	 * Fields are re-formatted from their parsed values: a field holding "19000" is stored as
	 * "19000.0", and unparseable text is stored as the default.
	 */
	public Params getCurrentParams()
	{
		Params params = new Params();
		params.isLoopEnabled = repeatSignal;
		params.isGcEnabled = goldCodeActivated;
		params.length = Double.toString(getPulseDuration());
		params.freqBegin = Double.toString(getFrequencyBegin());
		params.freqEnd = Double.toString(getFrequencyEnd());
		params.interval = Double.toString(getInterval());
		params.gcFreq = Double.toString(getFrequencyGoldcode());
		params.phasePerBit = Integer.toString(getPhasePerBit());
		params.phaseIntermediate = Integer.toString(getPhaseIntermediate());
		params.offset = Double.toString(getOffset());
		params.gcIndex = Integer.toString(getBitIndex());
		return params;
	}

	/**
	 * Empty or non-numeric text throws NumberFormatException, so the default is kept. Text such as
	 * "1e3" parses to 1000.0.
	 */
	public double getFrequencyBegin()
	{
		double frequency = START_FREQUENCY;
		String temp = freq_start.getText().toString();
		try
		{
			frequency = Double.parseDouble(temp);
		} catch (NumberFormatException x)
		{

		}
		return frequency;
	}

	public double getFrequencyEnd()
	{
		double frequency = END_FREQUENCY;
		String temp = freq_end.getText().toString();
		try
		{
			frequency = Double.parseDouble(temp);
		} catch (NumberFormatException x)
		{

		}
		return frequency;
	}

	public double getFrequencyGoldcode()
	{
		double frequency = FREQUENCY;
		String temp = frequencyGoldcode.getText().toString();
		try
		{
			frequency = Double.parseDouble(temp);
		} catch (NumberFormatException x)
		{

		}
		return frequency;
	}

	/**
	 * Read-and-clear: after one change, two calls return true and then false.
	 */
	public boolean getInputState()
	{
		if (inputUpdate)
		{
			inputUpdate = false;
			return true;
		} else
		{
			return false;
		}
	}

	public double getInterval()
	{
		double value = INTERVAL;
		String temp = interval.getText().toString();
		try
		{
			value = Double.parseDouble(temp);
		} catch (NumberFormatException x)
		{

		}
		return value;
	}

	public double getOffset()
	{
		double value = OFFSET;
		String temp = offset.getText().toString();
		try
		{
			value = Double.parseDouble(temp);
		} catch (NumberFormatException x)
		{

		}
		return value;
	}

	/**
	 * Integer parsing rejects text such as "8.0", which then yields the default.
	 */
	public int getPhaseIntermediate()
	{
		int value = PHASE_INTERMEDIATE;
		String temp = intermediate.getText().toString();
		try
		{
			value = Integer.parseInt(temp);
		} catch (NumberFormatException x)
		{

		}
		return value;
	}

	public int getPhasePerBit()
	{
		int value = PHASE_PER_BIT;
		String temp = phasePerBit.getText().toString();
		try
		{
			value = Integer.parseInt(temp);
		} catch (NumberFormatException x)
		{

		}
		return value;
	}

	public double getPulseDuration()
	{
		double value = PULSE_DURATION;
		String temp = length.getText().toString();
		try
		{
			value = Double.parseDouble(temp);
		} catch (NumberFormatException x)
		{

		}
		return value;
	}

	public void hideKeyboard(View view)
	{
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public boolean isGoldCodeParamsActivated()
	{
		return this.goldCodeActivated;
	}

	/**
	 * Each fallback is the field's current parsed value, so a missing key keeps the field's value
	 * in normalized form. Example: an empty length field with no stored key becomes "0.05". The
	 * loop switch is set only where Switch exists, API 14 and above.
	 */
	public void loadPreferences(Activity activity)
	{
		SharedPreferences pref = activity.getPreferences(activity.MODE_PRIVATE);

		String temp = pref.getString("Audio" + R.id.length, "" + getPulseDuration());
		length.setText(temp);
		temp = pref.getString("Audio" + R.id.freq_start, "" + getFrequencyBegin());
		freq_start.setText(temp);
		temp = pref.getString("Audio" + R.id.freq_end, "" + getFrequencyEnd());
		freq_end.setText(temp);
		temp = pref.getString("Audio" + R.id.interval, "" + getInterval());
		interval.setText(temp);
		temp = pref.getString("Audio" + R.id.frequency, "" + getFrequencyGoldcode());
		frequencyGoldcode.setText(temp);
		temp = pref.getString("Audio" + R.id.phasePerBit, "" + getPhasePerBit());
		phasePerBit.setText(temp);
		temp = pref.getString("Audio" + R.id.intermediate, "" + getPhaseIntermediate());
		intermediate.setText(temp);
		temp = pref.getString("Audio" + R.id.offset, "" + getOffset());
		offset.setText(temp);
		temp = pref.getString("Audio" + R.id.bitindex, "" + getBitIndex());
		bitsequence.setText(temp);
		repeatSignal = pref.getBoolean("AudioLoop", false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Switch prefSwitchLoop = (Switch) activity.findViewById(R.id.signal_switch);
			prefSwitchLoop.setChecked(repeatSignal);
		}


	}

	/**
	 * Strings are set unparsed; invalid text makes the getters return defaults later. The switches
	 * are not touched here; onLoad updates the activity's buttons afterwards.
	 */
	public void onParamsChanged(Params params)
	{


		inputUpdate = true;

		repeatSignal = params.isLoopEnabled;
		goldCodeActivated = params.isGcEnabled;
		length.setText(params.length);
		freq_start.setText(params.freqBegin);
		freq_end.setText(params.freqEnd);
		interval.setText(params.interval);
		frequencyGoldcode.setText(params.gcFreq);
		phasePerBit.setText(params.phasePerBit);
		intermediate.setText(params.phaseIntermediate);
		offset.setText(params.offset);
		bitsequence.setText(params.gcIndex);

	}

	/**
	 * Stores parsed values rather than raw text, and takes the loop and gold-code states from the
	 * switches. apply writes them asynchronously.
	 */
	public void savePreferences(Activity activity)
	{
		SharedPreferences pref = activity.getPreferences(activity.MODE_PRIVATE);

		SharedPreferences.Editor e = pref.edit();

		String temp = "" + getPulseDuration();
		e.putString("Audio" + R.id.length, temp);

		temp = "" + getFrequencyBegin();
		e.putString("Audio" + R.id.freq_start, temp);

		temp = "" + getFrequencyEnd();
		e.putString("Audio" + R.id.freq_end, temp);

		temp = "" + getInterval();
		e.putString("Audio" + R.id.interval, temp);

		temp = "" + getFrequencyGoldcode();
		e.putString("Audio" + R.id.frequency, temp);

		temp = "" + getPhasePerBit();
		e.putString("Audio" + R.id.phasePerBit, temp);

		temp = "" + getPhaseIntermediate();
		e.putString("Audio" + R.id.intermediate, temp);

		temp = "" + getOffset();
		e.putString("Audio" + R.id.offset, temp);

		temp = "" + getBitIndex();
		e.putString("Audio" + R.id.bitindex, temp);

		Switch sw = (Switch) activity.findViewById(R.id.signal_switch);

		e.putBoolean("AudioLoop", sw.isChecked());
		e.putBoolean("GoldCodeParams", ((Switch) activity.findViewById(R.id.goldcode_switch)).isChecked());

		e.apply();

	}

	/**
	 * Keeps four things in step: the switch, the gold-code panel visibility, the UISettings
	 * singleton flag and the local flag. It also marks the input as changed. INVISIBLE hides the
	 * panel but keeps its layout space.
	 */
	public void setGoldCodeSwitch(final Activity activity, boolean enableGoldCode)
	{

		Switch goldCodeSwitch = (Switch) activity.findViewById(R.id.goldcode_switch);
		goldCodeSwitch.setChecked(enableGoldCode);


		ConstraintLayout goldCodeUI = (ConstraintLayout) activity.findViewById(R.id.goldcode_ui);
		ConstraintLayout main = (ConstraintLayout) activity.findViewById(R.id.main);
		goldCodeActivated = enableGoldCode;
		UISettings.getInstance().ENABLE_GC = enableGoldCode;
		inputUpdate = true;

		ImageButton b = (ImageButton) activity.findViewById(R.id.imageButton);

		if (enableGoldCode)
		{
			goldCodeUI.setVisibility(View.VISIBLE);
		} else
		{
			goldCodeUI.setVisibility(View.INVISIBLE);
		}

	}

}
