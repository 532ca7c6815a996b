/*
 * Picks the output settings for the chirper's audio. The settings are a sampling rate, a minimum
 * buffer size and a window size in samples. The constructor sets the rate first, then derives the
 * minimum buffer size from that rate, so the getters return fixed values once construction ends.
 * The rate starts at 44100 and is raised to 96000 in initSamplingRate, so every instance reports
 * 96000. The window size comes from the device's advertised frames per buffer, with a floor of
 * 960.
 */
package de.syralio.assist.chirper;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import de.syralio.assist.io.audio.AudioController;

class AndroidSampleController implements SyralioAudioData {

    private int samplingRate      = 44100;
    private int minSize           = 0;
    private int windowSize        = 0; // In samples
    public AndroidSampleController(Activity activity)
    {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        initSamplingRate();

        // Computed at the already raised rate of 96000, for a mono 16-bit track. The value is in
        // bytes.
        minSize = AudioTrack.getMinBufferSize(samplingRate,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // Check for an advertised frame size; a device that advertises none gets 960
        String framesPerBuffer = Build.VERSION.SDK_INT >= 17 ?
                audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) : null;
        // A property value that is not a decimal integer makes Integer.valueOf throw, and
        // construction then fails.
        windowSize = framesPerBuffer != null ? Integer.valueOf(framesPerBuffer) : 960;

        // Use at least 960 samples per bucket
        if(windowSize < 960)
            windowSize = 960;
    }

    /**
     * Set the sampling rate to at least 96000 Hz
     */
    private void initSamplingRate(){
        // Read only for the log line below. It does not affect the chosen rate.
        int nativeSampleRate = AudioTrack.getNativeOutputSampleRate(AudioController.STREAM);

        // testSampleRate only creates, logs and releases probe tracks. It never changes
        // samplingRate.
        testSampleRate();
        testSampleRate();

        // samplingRate is still 44100 at this point, so it always becomes 96000.
        if(96000 > samplingRate){
            samplingRate = 96000;
        }

        System.out.println("HZ111 SamplingRate = " + nativeSampleRate + " set to = " + 96000);
    }

    private void testSampleRate(){
        if (Build.VERSION.SDK_INT >= 21) {

            // The value read here is overwritten on the next line, so the log always reports
            // 96000.
            int rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);

            rate = 96000;

            Log.i("HZ111 UI", "Native stream rate: " + rate + " Hz");

            AudioAttributes attributes;
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
            attributes = attributesBuilder.build();

            AudioFormat format;
            AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
            formatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO);
            formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
            formatBuilder.setSampleRate(96000);
            format = formatBuilder.build();

            try {
                // This probe is a stereo 16-bit track at 96000 Hz with a 96000-byte buffer. On
                // success it is released at once.
                AudioTrack track = new AudioTrack(attributes, format, 96000, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                Log.i("HZ111 UI", "Track created successfully (direct)");
                track.release();
            }
            catch(Exception e) {
                // Fallback probe: the format is built at 48000 Hz and then asked to play at 96000
                // Hz.
                Log.w("HZ111 UI", "Failed to create AudioTrack at native rate!");

                formatBuilder = new AudioFormat.Builder();
                formatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO);
                formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
                formatBuilder.setSampleRate(48000);
                format = formatBuilder.build();

                try {
                    AudioTrack track = new AudioTrack(attributes, format, 96000, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                    track.setPlaybackRate(96000);
                    Log.i("HZ111 UI", "Track created successfully (indirect)");
                    track.release();
                }
                catch(Exception retryError) {
                    // A second failure is only logged. The sampling rate stays as initSamplingRate
                    // sets it.
                    Log.w("HZ111 UI", "Failed to create AudioTrack at 48 KHz");
                }
            }
        }
    }

    @Override
    public int getBucketSizeInSamples() {
        // At least 960. For example, a device advertising 240 gets 960, while one advertising 1920
        // keeps 1920.
        return windowSize;
    }

    @Override
    public int getMinBufferSize() {
        return minSize;
    }

    @Override
    public int getSamplingRate() {
        return samplingRate;
    }


}
