/*
 * Supplies the buffer size, sampling rate and bucket size for SampleController.
 */
package de.syralio.assist.chirper;

interface SyralioAudioData {
    int getBucketSizeInSamples();
    int getMinBufferSize();
    int getSamplingRate();
}
