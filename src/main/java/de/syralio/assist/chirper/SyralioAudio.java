/*
 * Operations a playback device offers: setup from a SampleController, start and stop, head and
 * written-sample counters, volume, and writing samples.
 */
package de.syralio.assist.chirper;

/**
 * Output device driven by SyralioAudioSignal from its playback thread.
 */
interface SyralioAudio {
    void build(SampleController controller);
    int getHeadPosition();
    public int getWrittenSamples();

    public void flush();
    public void pause();
    public void play();
    public void resetHead(int head);
    public void setLoopEnabled(boolean looping);
    public void setStereoVolume(float left, float right);
    public void setWrittenSamples(int writtenSamples);
    public void stop();

    int write(short[] buffer, int loc, int count);
}
