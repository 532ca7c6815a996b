/*
 * Holds the sample buffer that SyralioAudioSignal plays: a frequency chirp, optionally followed by
 * gold code samples, plus the number of silent frames between repeats. update() rebuilds both from
 * new parameters and then calls the BufferUpdate callback. The buffer getter and setter are
 * synchronized because the playback thread reads the buffer while update may replace it.
 */
package de.syralio.assist.chirper;

import de.syralio.assist.chirper.telolib.ChirpBufferGenerator;
import de.syralio.assist.chirper.telolib.GoldCodeBufferGenerator;

public class SampleController {
    public interface BufferUpdate {
        void onBufferUpdate();
    }

    int bufferSize;
    private BufferUpdate bufferUpdate;
    private int silenceFrames;
    short[] buffer;
    private boolean bufferChanged = false;

    private int bucketSize;
    private double start, end, duration;
    private double interval;
    private double gcFreq;
    private int phasePerBit;
    private int phaseIntermediate;
    private double offset;
    private String gcSequence;

    /**
     * Runs through this() before the public constructor assigns its fields, so it sees
     * samplingRate 48000 and bufferSize 0. The silence therefore becomes 48000 * 0.25 = 12000
     * frames. If the chirp can't be allocated, the buffer is left empty.
     */
    private SampleController() {
        try {
            buffer = ChirpBufferGenerator.generateChirpSamples(18000, 22000, 0.05, 0.05, getSamplingRate(), bufferSize);
            silenceFrames = (int) (getSamplingRate() * 0.25); // minimal 250ms silence length
        } catch (OutOfMemoryError oom) {
            buffer = new short[0];
        }
    }
    public SampleController(int bufferSize, int samplingRate, int bucketSize, BufferUpdate bufferUpdate) {
        this();

        this.bufferUpdate = bufferUpdate;
        this.samplingRate = samplingRate;
        this.bucketSize = bucketSize;
        this.bufferSize = bufferSize;
    }

    public int getBucketSize() {
        return bucketSize;
    }

    public synchronized short[] getBuffer() {
        return buffer;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public boolean getLoopingState() {
        return isLooping;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    /**
     * When not looping, the silence is at least one device buffer long. For example, 12000 silence
     * frames against a 16384 buffer gives 16384.
     */
    public int getSilenceFrames() {
        if (isLooping)
            return silenceFrames;
        else
            return Math.max(silenceFrames, bufferSize);
    }

    public boolean hasBufferChanged() {
        return bufferChanged;
    }

    public synchronized void setBuffer(short[] buffer) {
        this.buffer = buffer;
    }

    public void setLooping(boolean looping) {
        isLooping = looping;
    }


    GoldCodeBufferGenerator goldCodeBufferGenerator = new GoldCodeBufferGenerator();
    protected int samplingRate = 48000;
    private boolean isLooping = false;

    public void update(double start, double end, double duration, double interval, double gcFreq, int phasePerBit, int phaseIntermediate, double offset, String gcSequence, boolean addGC) {
        this.start = start;
        this.end = end;
        this.duration = duration;
        this.interval = interval;
        this.gcFreq = gcFreq;
        this.phasePerBit = phasePerBit;
        this.phaseIntermediate = phaseIntermediate;
        this.offset = offset;
        this.gcSequence = gcSequence;

        // create buffer with chirp
        short[] chirpBuffer = ChirpBufferGenerator.generateChirpSamples(start, end, duration, duration, getSamplingRate(), 0);

        if (addGC) {
            short[] goldCodeBuffer = goldCodeBufferGenerator.generateGoldCodeSamples(getSamplingRate(), gcFreq, phasePerBit, phaseIntermediate, offset, gcSequence);
            int chirpLengthFrames = (int)(getSamplingRate() * duration);
            int gcLengthOffset = (int) (goldCodeBufferGenerator.getOffset() * getSamplingRate());
            // The gold code starts after the chirp plus the generator's offset, and at least one
            // frame after it. For example, 0.05 s at 48000 Hz is 2400 frames, and an offset of
            // 0.01 s adds 480, giving 2880.
            setBuffer(goldCodeBufferGenerator.concat(chirpBuffer, goldCodeBuffer, chirpLengthFrames+Math.max(1,gcLengthOffset)));
        } else
            setBuffer(chirpBuffer);

        // Silence fills the rest of each interval: 0.5 s at 48000 Hz is 24000 frames, minus the
        // buffer length. A buffer longer than the interval makes this value negative.
        silenceFrames = (int) ((getSamplingRate() * interval - getBuffer().length));

        if (bufferUpdate != null)
            bufferUpdate.onBufferUpdate();
    }
}
