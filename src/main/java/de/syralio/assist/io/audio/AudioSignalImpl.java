/*
 * Builds and plays an audio signal through a static Android AudioTrack: a frequency sweep from
 * ChirpGenerator, optionally overlaid with a gold-code burst from GoldCodeEncoder. Settings arrive
 * through the constructor, setParams, updateParams or init(ChirpParams). Each path that changes
 * them goes through init into create, which picks the rate and buffer size, renders samples and
 * calls buildAudioTrack to replace the track. play and stop drive that track and notify an
 * optional AudioListener. play remembers its loop count, so hasNewParams and updateParams can
 * stop, rebuild and resume.
 */
package de.syralio.assist.io.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import de.syralio.assist.data.ChirpParams;
import de.syralio.assist.data.ModulationParams;

import hugo.weaving.DebugLog;

import org.parceler.Parcel;
import org.parceler.ParcelConstructor;
import org.parceler.Transient;

@Parcel
public class AudioSignalImpl implements AudioSignal {

	/**
	 * These are the gold-code defaults used by the four-argument constructor, the four-value
	 * setParams and updateParams, and enableLooping(false). DEFAULT_SAMPLING_RATE acts as a cap,
	 * not a fixed rate.
	 */
	private final static String DEFAULT_BITSEQUENCE = "0100011111101000000001101111011";
	private final static double DEFAULT_FINAL_FREQUENCY = 22000.0;
	private final static double DEFAULT_FREQUENCY_GOLDCODE = 19000.0;
	private final static double DEFAULT_INITIAL_FREQUENCY = 18000.0;
	private final static double DEFAULT_INTERVAL = 0.3;
	private final static double DEFAULT_OFFSET_GOLDCODE = 0.01;
	private final static int DEFAULT_PHASE_INTERMEDIATE = 8;
	private final static int DEFAULT_PHASE_PER_BIT = 16;
	private final static double DEFAULT_PULSE_DURATION = 0.05;
	private final static int DEFAULT_SAMPLING_RATE = 48000;
	/**
	 * Table of 33 bit strings read by getGoldCodeByIndex; valid indices are 0 to 32.
	 */
	private static String[] goldCodes = {
			"1111100110100100001010111011000",
			"1111100100110000101101010001110",
			"0000000010010100100111101010110",
			"1000010100111100011100010011111",
			"0100011111101000000001101111011",
			"0010011010000010001111010001001",
			"0001011000110111001000001110000",
			"1000111001101101101011100001100",
			"1100001001000000111010010110010",
			"1110010001010110010010101101101",
			"0111011101011101000110110000010",
			"1011111011011000101100111110101",
			"0101101000011010011001111001110",
			"1010100001111011000011011010011",
			"0101000101001011101110001011101",
			"0010110111010011111000100011010",
			"1001001110011111110011110111001",
			"0100110010111001110110011101000",
			"1010001100101010110100101000000",
			"1101010011100011010101110010100",
			"1110111100000111100101011111110",
			"1111001011110101111101001001011",
			"0111110000001100110001000010001",
			"0011101101110000010111000111100",
			"1001100011001110000100000101010",
			"1100100100010001001101100100001",
			"0110000111111110101001010100100",
			"1011010110001001011011001100110",
			"1101111110110010100010000000111",
			"0110101010101111011110100110111",
			"0011000000100001100000110101111",
			"0001110101100110111111111100011",
			"0000101111000101010000011000101"
	};
	@Transient
	protected AudioTrack audioTrack;
	@Transient
	private AudioListener audioListener;
	double frequencyGoldcode;
	int phasePerBit;
	int phaseIntermediate;
	double offsetGoldcode;

	protected String bitsequence;

	/**
	 * Minimum AudioTrack buffer size in bytes for the current rate, mono and 16-bit.
	 */
	int bufferSize;
	/**
	 * Loop count and delay of the latest play call, reused when hasNewParams or updateParams
	 * restart playback.
	 */
	private int lastLoops;
	private int lastLoopsDelay;
	/**
	 * The rendered signal, one short per mono frame; buildAudioTrack and updateInterval may
	 * replace it with a longer array.
	 */
	@Transient
	protected short[] samples;

	@Transient
	protected ChirpGenerator chirpGenerator;

	@Transient
	protected short[] goldCodeSamples;

	@Transient
	protected GoldCodeEncoder goldCodeGenerator;
	@Transient
	private int pulseSampleCount;
	@Transient
	private int samplingRate;
	/**
	 * Frame count that play uses as the loop end.
	 */
	@Transient
	private int trackLength;

	/**
	 * Set only at the end of init, so the no-argument constructor and the four-argument early
	 * return leave it false.
	 */
	boolean initialized = false;

	protected boolean goldCodeEnabled = true;
	double initialFrequency;
	double finalFrequency;
	double interval;
	double pulseDuration;

	public AudioSignalImpl() {
		initialized = false;
	}

	/**
	 * If interval is smaller than pulseDuration, it logs and returns, so all four values stay 0,
	 * no track exists and isInitialized is false.
	 */
	@ParcelConstructor
	public AudioSignalImpl(double initialFrequency, double finalFrequency, double pulseDuration, double interval) {
		if (interval < pulseDuration) {
			Log.e(getClass().getSimpleName(), "interval shall not be smaller than length 1");
			return;
		}

		this.initialFrequency = initialFrequency;
		this.finalFrequency = finalFrequency;
		this.interval = interval;
		this.pulseDuration = pulseDuration;

		init(initialFrequency, finalFrequency, pulseDuration, interval, DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE, DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
	}

	// TODO make simplier and public
	private short[] concat(short a[], short b[], int pos) {
		// The result is a with b written over it from index pos on. Throws if b would run past
		// the end of a.
		if (b.length + pos > a.length) {
			throw new IndexOutOfBoundsException();
		}

		short[] result = new short[a.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, pos, b.length);
		return result;
	}

	/**
	 * Returns b followed by a, the reverse of the argument order, so in updateInterval the added
	 * silence lands before the signal.
	 */
	private short[] concatBuffers(short[] a, short[] b) {
		short[] result = new short[a.length + b.length];
		System.arraycopy(b, 0, result, 0, b.length);
		System.arraycopy(a, 0, result, b.length, a.length);
		return result;
	}

	/**
	 * A non-numeric id is logged and treated as -1. For example, "7" returns entry 7 and "x" falls
	 * back to entry 2.
	 */
	public static String getGoldCodeByID(String id) {
		int index = -1;
		try {
			index = Integer.parseInt(id);
		} catch (NumberFormatException nfe){
			Log.e(AudioSignalImpl.class.getSimpleName(), nfe.getLocalizedMessage());
		}
		return getGoldCodeByIndex(index);
	}

	/**
	 * Any index outside 0 to 32, negatives included, returns entry 2 instead of throwing.
	 */
	public static String getGoldCodeByIndex(int index) {
		if (index > -1 && index < goldCodes.length) {
			return goldCodes[index];
		} else {
			return goldCodes[2];
		}
	}

	/**
	 * Replaces both generators with fresh ones configured from the gold-code settings, then
	 * renders through create. initialized turns true only after create has built the track.
	 */
	private void init(double initialFrequency, double finalFrequency, double pulseDuration,
					 double interval, double frequencyGoldcode,
					 int phasePerBit, int phaseIntermediate, double offsetGoldcode,
					 String bitsequence) {
		chirpGenerator = new ChirpGenerator();
		goldCodeGenerator = new GoldCodeEncoder();
		goldCodeGenerator.setCode(bitsequence);
		goldCodeGenerator.configure(frequencyGoldcode, phasePerBit, phaseIntermediate);
		goldCodeGenerator.setVolume(offsetGoldcode);
		create(initialFrequency, finalFrequency, pulseDuration, interval, frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, bitsequence);
		initialized = true;
	}

	private void initBufferSize() {
		bufferSize = AudioTrack.getMinBufferSize(samplingRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}

	private void initSamplingRate() {
		int sample = AudioTrack.getNativeOutputSampleRate(AudioController.STREAM);

		samplingRate = sample >= DEFAULT_SAMPLING_RATE ?
				DEFAULT_SAMPLING_RATE : sample;
	}

	/**
	 * Logs the calling stack, pads the samples up to the minimum buffer size and creates the
	 * track. The new AudioTrack replaces the old one, so listeners set through
	 * setPlaybackPositionUpdateListener or setTrackListener must be set again afterwards.
	 */
	public void buildAudioTrack() {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String tag = "AudioSignal FC103";
		for (StackTraceElement st : stack) {
			Log.i(tag, st.toString());
		}
		Log.i(tag, "###########################\n");

		Log.v("AudioSignal FC102", "BuildAudioTrack "+" Signal Length " + samples.length + " MinBufferSize " + bufferSize);

		if (bufferSize > samples.length) {
			Log.e("AudioSignalImpl", "ERROR, minbuffersize bigger than signal buffer. Concatenating");

			// Appends round(bufferSize / length) copies to the original. For example, a 30000
			// minimum and 14400 samples gives 30000/14400 = 2.08, which rounds to 2, so samples
			// becomes 3 copies (43200 values); trackLength stays unchanged.
			int times = Math.round((float)bufferSize/(float)samples.length);
			short[] newBuffer = samples;
			for (int i=0; i<times; i++) {
				newBuffer = concatBuffers(newBuffer, samples);
			}

			samples = newBuffer;
		}

		// The size is in bytes, so it is twice the sample count for 16-bit PCM. Static mode needs
		// all data written before play. A track built before is released, so it stops sounding.
		if (audioTrack != null) audioTrack.release();
		audioTrack = new AudioTrack(AudioController.STREAM, samplingRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				samples.length * 2, AudioTrack.MODE_STATIC);

		audioTrack.write(samples, 0, samples.length);
		// Plays at full volume on the left channel and silence on the right.
		audioTrack.setStereoVolume(1.0f, 0.0f);

		// The marker sits at the end of the chirp pulse, for example 0.05 s at 48000 Hz is frame
		// 2400, where attached listeners get onMarkerReached.
		audioTrack.setNotificationMarkerPosition((int) (pulseDuration * samplingRate));
	}

	@DebugLog
	public void create(double initialFrequency, double finalFrequency,
					   double pulseDuration, double interval, double frequencyGoldcode,
					   int phasePerBit, int phaseIntermediate,
					   double offsetGoldcode, String bitsequence) {
		// Unlike the constructor, this only logs a too-short interval and still renders.
		if (interval < pulseDuration) {
			Log.e(getClass().getSimpleName(), "interval shall not be smaller than length 5");
		}

		// The rate must be known before the buffer size, which is queried for that rate, and both
		// before rendering.
		initSamplingRate();
		initBufferSize();

		this.initialFrequency = initialFrequency;
		this.finalFrequency = finalFrequency;
		this.pulseDuration = pulseDuration;
		this.interval = interval;

		// Goldcode specific vars
		this.frequencyGoldcode = frequencyGoldcode;
		this.phasePerBit = phasePerBit;
		this.phaseIntermediate = phaseIntermediate;
		this.offsetGoldcode = offsetGoldcode;
		this.bitsequence = bitsequence;

		// a (near) zero interval falls back to the minimum buffer size
		int intervalG = 0;
		if (interval <= 0.001)
		{
			intervalG = bufferSize;
		}

		samples = chirpGenerator.generateChirp(initialFrequency,
				finalFrequency, pulseDuration, interval, samplingRate, intervalG);

		if (goldCodeEnabled) {
			goldCodeSamples = goldCodeGenerator.encode(samplingRate, frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, this.bitsequence);

			// The burst is written over the chirp after the pulse plus a gap taken from the
			// encoder's volume. With 48000 Hz, a 0.05 s pulse and a volume of 0.01, it starts at
			// 2400 + 480 = 2880, so the chirp buffer must hold that start plus the burst length.
			int pulseSampleCount = (int) (samplingRate * pulseDuration);
			int gapSample = (int) (goldCodeGenerator.getVolume() * samplingRate);

			// Keeps at least one sample of gap even when the volume gives zero samples.
			gapSample = Math.max(1, gapSample);

			samples = concat(samples, goldCodeSamples, pulseSampleCount + gapSample);
		}

		// trackLength is taken before buildAudioTrack may repeat samples, so play loops over one
		// rendered signal only.
		trackLength = samples.length;

		buildAudioTrack();
	}

	/**
	 * periodLength = bufferSize / (interval * rate). For example, 30000 / (0.3 * 48000) = 2, which
	 * gives a buffer of 3 copies of the samples and a marker scaled by 3.
	 */
	public void enableLooping(boolean looping) {
		if (looping) {
			bufferSize = AudioTrack.getMinBufferSize(samplingRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// periodLength is truncated: when the minimum buffer is smaller than one interval it
			// is 0, and the buffer holds a single copy.
			int periodLength = (int)(bufferSize/(interval*samplingRate));
			int len = samples.length;
			short[] newsamples = new short[len*(periodLength+1)];

			for (int i=0; i<=periodLength; i++) {
				System.arraycopy(samples, 0, newsamples, i * len, samples.length);
			}

			if (audioTrack != null) audioTrack.release();
			audioTrack = new AudioTrack(AudioController.STREAM, samplingRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					newsamples.length * 2, AudioTrack.MODE_STATIC);

			audioTrack.write(newsamples, 0, newsamples.length);
			audioTrack.setStereoVolume(1.0f, 0.0f);

			// The marker is the pulse end times the copy count, for example 2400 * 3 = 7200;
			// samples and trackLength are left unchanged.
			audioTrack.setNotificationMarkerPosition((int) (pulseDuration * samplingRate) * (periodLength+1));
		} else {
			// Turning looping off rebuilds from the stored chirp values with the default gold-code
			// settings, replacing any custom ones.
			create(initialFrequency, finalFrequency, pulseDuration,
					interval, DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE,
					DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
		}
	}

	@Override
	public AudioTrack getAudioTrack() {
		return audioTrack;
	}

	public String getBitsequence() {
		return bitsequence;
	}

	public double getFrequencyGoldcode() {
		return frequencyGoldcode;
	}

	public double getInterval() {
		return interval;
	}

	public double getOffsetGoldcode() {
		return offsetGoldcode;
	}

	public double getPhaseIntermediate() {
		return phaseIntermediate;
	}

	public int getPhasePerBit() {
		return phasePerBit;
	}

    public double getPulseDuration() {
        return pulseDuration;
    }

    public int getSamplingRate() {
		return samplingRate;
	}

    @Override
    public int getTrackLength() {
        return trackLength;
    }

    public double getfinalFrequency() {
		return finalFrequency;
	}

	public double getinitialFrequency() {
		return initialFrequency;
	}

	/**
	 * Uses exact != on doubles, so values that differ only by rounding count as new.
	 */
	@DebugLog
	public boolean hasNewParams(double initialFrequency,
			double finalFrequency, double pulseDuration, double interval) {
		return this.finalFrequency != finalFrequency
				|| this.initialFrequency != initialFrequency
				|| this.pulseDuration != pulseDuration
				|| this.interval != interval;
	}

	/**
	 * Also compares the gold-code settings; the stored bitsequence must be non-null, as it is once
	 * init has run.
	 */
	@DebugLog
	public boolean hasNewParams(double initialFrequency,
			double finalFrequency, double pulseDuration, double interval,
			double frequencyGoldcode, int phasePerBit,
			int phaseIntermediate, double offsetGoldcode, String bitsequence){
		return this.finalFrequency != finalFrequency
				|| this.initialFrequency != initialFrequency
				|| this.pulseDuration != pulseDuration
				|| this.interval != interval
				|| this.frequencyGoldcode != frequencyGoldcode
				|| this.phasePerBit != phasePerBit
				|| this.phaseIntermediate != phaseIntermediate
				|| this.offsetGoldcode != offsetGoldcode
				|| !this.bitsequence.equals(bitsequence);
	}

	/**
	 * This changes state: it stops a playing track, reinitialises when the chirp values or the
	 * gold-code switch differ, and restarts from frame 0 with the last loop count even if nothing
	 * changed. A null params returns false without touching playback.
	 */
	@Override
	public boolean hasNewParams(ChirpParams params) {
		if (params == null) {
			return false;
		}

		// Applies the same rule as init(ChirpParams), so toggling modulation counts as new even
		// when the chirp values are equal.
		boolean newParams = hasNewParams(params.getFrequencyBegin(), params.getFrequencyEnd(), params.getLength(), params.getInterval())
				|| goldCodeEnabled != (params.getModulation() == 1 && params.getModulationParams() != null);

		boolean wasPlaying = isPlaying();
		if (wasPlaying) {
			stop();
		}

		Log.v("Signal FC102", "Signal has "+(newParams?"":"no ")+"new params and is "+(wasPlaying?"":"not ")+"playing");
		if (newParams) {
			init(params);
		}

		if (wasPlaying) {
			play(lastLoops, lastLoopsDelay);
		}

		return newParams;
	}

	@Override
	public void init(ChirpParams params) {
		// Only modulation type 1 with modulation params enables the gold code. Otherwise create()
		// skips encoding and the zeroed settings below are stored.
		goldCodeEnabled = params.getModulation() == 1 && params.getModulationParams() != null;

		double initialFrequency, finalFrequency, pulseDuration, interval,
				frequencyGoldCode, offsetGoldcode1;
		int phasePerBit1, phaseIntermediate1;
		String bitSequence1;

		// Both branches take the same four chirp values and differ only in the gold-code settings;
		// params must not be null.
		if (params.getModulationParams() != null && goldCodeEnabled) {
			initialFrequency = params.getFrequencyBegin();
			finalFrequency = params.getFrequencyEnd();
			pulseDuration = params.getLength();
			interval = params.getInterval();

			frequencyGoldCode = params.getModulationParams().getFrequency();

			phasePerBit1 = params.getModulationParams().getPhasesPerBit();
			phaseIntermediate1 = params.getModulationParams().getPhasesIntermediate();
			offsetGoldcode1 = params.getModulationParams().getOffset();
			bitSequence1 = params.getModulationParams().getBitSequence();
		} else {
			initialFrequency = params.getFrequencyBegin();
			finalFrequency = params.getFrequencyEnd();
			pulseDuration = params.getLength();
			interval = params.getInterval();

			frequencyGoldCode = 0.0;
			phasePerBit1 = 0;
			phaseIntermediate1 = 0;
			offsetGoldcode1 = 0.0;
			bitSequence1 = "";
		}

		init(initialFrequency, finalFrequency, pulseDuration, interval, frequencyGoldCode, phasePerBit1, phaseIntermediate1, offsetGoldcode1, bitSequence1);
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Paused and stopped both count as not playing.
	 */
	@Override
	public boolean isPlaying() {
		if (audioTrack == null) {
			return false;
		} else {
			return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
		}
	}

	@DebugLog
	@Override
    public void play(int loops, int delay_in_s) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String tag = "AudioPlayer";
		for (StackTraceElement st : stack) {
			Log.i(tag, st.toString());
		}
		Log.i(getClass().getSimpleName(), "audiotrack play");

        if (audioTrack == null) {
            Log.e(getClass().getSimpleName(), "audiotrack shall not be null");
            return;
        }
		audioTrack.setPlaybackHeadPosition(0);
		this.lastLoops = loops;
		this.lastLoopsDelay = delay_in_s;

		audioTrack.setLoopPoints(0, trackLength - 1, loops);
		audioTrack.play();

		if (audioListener != null) {
			audioListener.onPlaybackStarted();
		}
	}

	/**
	 * Needs a built track, since audioTrack is dereferenced without a check.
	 */
	public void resetPlaybackHeadPosition() {
		audioTrack.setPlaybackHeadPosition(0);
	}

	@Override
	public void saveSignal() {
		new GoldCodeWriter(samplingRate, samples);
	}

	@Override
	public AudioSignal setAudioListener(AudioListener listener) {
		audioListener = listener;
		return this;
	}

	/**
	 * Replaces the reference without releasing the previous track.
	 */
	public void setAudioTrack(AudioTrack audioTrack) {
		this.audioTrack = audioTrack;
	}

	/**
	 * Takes effect at the next create; the current samples stay as they are.
	 */
	public void setGoldCodeState(boolean goldCodeState) {
		goldCodeEnabled = goldCodeState;
	}

	public void setModulation(ModulationParams params) {

	}

	/**
	 * Compares only the four chirp values. When one differs, it stops playback and rebuilds with
	 * the default gold-code settings, and does not restart.
	 */
	public void setParams(double initialFrequency,
                          double finalFrequency,
                          double pulseDuration,
                          double interval) {
        if (interval < pulseDuration) {
            Log.e(getClass().getSimpleName(), "interval shall not be smaller than length 6");
        }

        if (hasNewParams(initialFrequency, finalFrequency, pulseDuration, interval)) {
            stop();
            init(initialFrequency, finalFrequency, pulseDuration,
                    interval, DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE,
                    DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
        }
	}

	/**
	 * replace params with new ones
	 * @param initialFrequency new Initial Frequency
	 * @param finalFrequency new Final Frequency
	 * @param pulseDuration new Pulse Duration
	 * @param interval new Interval
	 * @param frequencyGoldcode new Frequency of Goldcode
	 * @param phasePerBit new Phase per bit
	 * @param phaseIntermediate new Phase intermediate
	 * @param offsetGoldcode new Offset of Goldcode
	 * @param bitsequence new bit sequence
	 */
	@DebugLog
	public void setParams(double initialFrequency,
                          double finalFrequency,
                          double pulseDuration,
                          double interval,
                          double frequencyGoldcode,
                          int phasePerBit,
                          int phaseIntermediate,
                          double offsetGoldcode,
                          String bitsequence) {
        // Unlike the four-value overload, it does not call stop first, so onPlaybackStopped is not
        // sent while buildAudioTrack releases the old track.
        if (interval < pulseDuration) {
            Log.e(getClass().getSimpleName(), "interval shall not be smaller than length 7");
        }

        if (hasNewParams(initialFrequency, finalFrequency, pulseDuration, interval,
				frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, bitsequence)) {
            init(initialFrequency, finalFrequency, pulseDuration,
					interval, frequencyGoldcode, phasePerBit, phaseIntermediate,
					offsetGoldcode, bitsequence);
        }
	}

	/**
	 * These setters dereference audioTrack directly and act on the current track only.
	 */
	public void setPlaybackPositionUpdateListener(
			AudioTrack.OnPlaybackPositionUpdateListener listener) {
		audioTrack.setPlaybackPositionUpdateListener(listener);
	}

    public void setPositionNotificationPeriod(int periodInFrames) {
        audioTrack.setPositionNotificationPeriod(periodInFrames);
    }

    public void setTrackListener(AudioTrack.OnPlaybackPositionUpdateListener onPlaybackPositionUpdateListener) {
        audioTrack.setPlaybackPositionUpdateListener(onPlaybackPositionUpdateListener);
    }

    @Override
	@DebugLog
	public void stop() {
		Log.i(getClass().getSimpleName(), "audiotrack stop");
		if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				audioTrack.stop();
				audioTrack.pause();
				audioTrack.flush();
			} else {
				audioTrack.stop();
			}

			if (audioListener != null) {
				audioListener.onPlaybackStopped();
			}
		}
	}

	/**
	 * Below Lollipop the paused track is then rebuilt by buildAudioTrack, which releases it and
	 * leaves a new track that is not playing.
	 */
	public void pause() {
		if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
			audioTrack.pause();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				return;
			} else {
				buildAudioTrack();
			}
		}
	}

	@Override
	public String toString() {
		//TODO: create toString
		return "";
	}

	//TODO: replae with update params method
	@Override
	public void updateInterval(double interval) {
		// Growing the interval adds its extra samples to the signal and rebuilds the track. For
		// example, 0.3 s to 0.5 s at 48000 Hz is 24000 - 14400 = 9600. Shrinking only stores the
		// new value.
		if (interval > this.interval) {
			// The added count comes from the two interval lengths, not from samples.length.
			int missingSamples = (int) (this.interval * samplingRate);
			int newTotalSampleCount = (int) (interval * samplingRate);
			missingSamples = newTotalSampleCount - missingSamples;
			short[] emptySamples = new short[missingSamples];
			short[] newSamples = concatBuffers(samples, emptySamples);
			samples = newSamples;
			trackLength = newSamples.length;
			buildAudioTrack();
		}

		this.interval = interval;
	}

	/**
	 * Stops, applies the values with the default gold-code settings, and restarts only if the last
	 * play used a nonzero loop count.
	 */
	public void updateParams(double initialFrequency,
			double finalFrequency, double pulseDuration, double interval) {
		stop();
		setParams(initialFrequency, finalFrequency, pulseDuration, interval, DEFAULT_FREQUENCY_GOLDCODE, DEFAULT_PHASE_PER_BIT, DEFAULT_PHASE_INTERMEDIATE, DEFAULT_OFFSET_GOLDCODE, DEFAULT_BITSEQUENCE);
		if (lastLoops != 0) {
			play(lastLoops, lastLoopsDelay);
		}
	}

	/**
	 * update Params and continue playing
	 * @param initialFrequency new Initial Frequency
	 * @param finalFrequency new Final Frequency
	 * @param pulseDuration new Pulse Duration
	 * @param interval new Interval
	 * @param frequencyGoldcode new Frequency of Goldcode
	 * @param phasePerBit new Phase per bit
	 * @param phaseIntermediate new Phase intermediate
	 * @param offsetGoldcode new Offset of Goldcode
	 * @param bitsequence new bit sequence
	 */
	public void updateParams(double initialFrequency,
			double finalFrequency, double pulseDuration, double interval,
			double frequencyGoldcode, int phasePerBit, int phaseIntermediate, double offsetGoldcode, String bitsequence){
		// Same flow as the four-value overload, but keeps the given gold-code settings.
		stop();
		setParams(initialFrequency, finalFrequency, pulseDuration, interval, frequencyGoldcode, phasePerBit, phaseIntermediate, offsetGoldcode, bitsequence);
		if (lastLoops != 0) {
			play(lastLoops, lastLoopsDelay);
		}
	}
}
