/*
 * Plays SampleController's buffer through a SyralioAudio device on a dedicated thread. start()
 * sets a shared running flag and launches the thread. On each pass, about every millisecond, the
 * thread writes one bucket of samples from a BufferController. stop() clears the flag, interrupts
 * and joins the thread, then resets the device. When the sample buffer is rebuilt, the
 * BufferUpdate callback resets the device's head and written count through initWithParams.
 */
package de.syralio.assist.chirper;

import android.util.Log;

public class SyralioAudioSignal {
    SampleController sampleController;
    private boolean isPlaying = false;
    private Thread runningThread = null;
    private boolean isThreadRunning = false;
    BufferController bufferController;

    SyralioAudio    audio;

    public SyralioAudioSignal(SyralioAudioData data, SyralioAudio audioDevice) {
        sampleController = new SampleController(data.getMinBufferSize(), data.getSamplingRate(), data.getBucketSizeInSamples(), new SampleController.BufferUpdate() {
            @Override
            public void onBufferUpdate() {
                initWithParams();
            }
        });

        audio = audioDevice;
        build(this.sampleController);
    }

    /**
     * Synchronized together with setThreadRunning, so the playback thread sees the flag that start
     * and stop write.
     */
    private synchronized boolean getThreadRunning() {
        return isThreadRunning;
    }

    private void initRunningThread() {
        // A thread that has ended can't start again, so it is replaced like a dropped one.
        if (runningThread == null || runningThread.getState() == Thread.State.TERMINATED) {
            runningThread = new Thread(new Runnable() {
                public void run() {
                    audio.play();

                    // The BufferController is rebuilt on each run, so a buffer changed by update
                    // is picked up at the next start.
                    bufferController = new BufferController(getSampleController().getBucketSize());
                    bufferController.setAmountOfSilenceSamples(getSampleController().getSilenceFrames());
                    bufferController.addSamples(getSampleController().getBuffer());

                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    // An interrupt during the sleep is swallowed and clears the interrupt flag.
                    // The loop still ends, because stop clears the running flag before
                    // interrupting.
                    while (!Thread.interrupted()) {
                        if (!getThreadRunning())
                            break;

                        writeSamples();

                        // if not looped & all samples written
                        if (getSampleController().getLoopingState() == false
                                && audio.getWrittenSamples() > bufferController.getTotalSignalSamples()) {
                            break;
                        }

                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                        }
                    }
                    audio.pause();
                    audio.stop();
                    audio.flush();

                    audio.setWrittenSamples(-audio.getWrittenSamples());
                }
            });
        }
    }

    private synchronized void setThreadRunning(boolean val) {
        isThreadRunning = val;
    }

    private void startRunningThread() {
        initRunningThread();

        // The flag is set before the thread starts; otherwise its first check would end the loop
        // at once.
        setThreadRunning(true);
        // A thread that is still playing keeps playing.
        if (runningThread.getState() == Thread.State.NEW) runningThread.start();
    }

    private void stopRunningThread() {
        setThreadRunning(false);

        if (runningThread != null) {
            runningThread.interrupt();
            // The old thread pauses and flushes the device as it ends, so it ends before a new
            // one can start.
            try {
                runningThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        runningThread = null;
    }

    /////////// PUBLIC METHODS

    public void build(SampleController sampleController) {
        audio.build(sampleController);
    }

    public SampleController getSampleController() {
        return sampleController;
    }

    public void initWithParams() {
        // Called after a buffer rebuild: drops queued audio and zeroes the head and the count, so
        // the next write is indexed from a count of zero.
        audio.flush();
        audio.resetHead(0);
        audio.setWrittenSamples(0);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setVolume(float left, float right) {
        audio.setStereoVolume(left, right);
    }

    public void start() {
        isPlaying = true;

        startRunningThread();
    }

    public void stop() {
        // Ending the thread first means no write from the old thread can follow the reset below.
        stopRunningThread();

        audio.resetHead(0);
        audio.setWrittenSamples(0);
        audio.flush();
        isPlaying = false;
    }

    public void writeSamples() {
        int head = audio.getHeadPosition();

        int idx = bufferController.computeIndex(audio.getWrittenSamples());
        // Writes one bucket, starting at the index BufferController maps from the written count. A
        // negative result from the device is not stored.
        int written = audio.write(bufferController.getSamples(), idx, getSampleController().getBucketSize());

        if (written >= 0)
            audio.setWrittenSamples(written);

        String message = head + " " + audio.getWrittenSamples() + " " + idx;
        Log.v("HZ1", message);
        System.out.println("HZ1 " + message);
    }
}
