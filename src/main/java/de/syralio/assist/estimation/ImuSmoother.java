/*
 * Merges timed position samples with attitude results from an AttitudeFilter into one state vector
 * that it hands to a PathTracker in time order. Position rows go into a small ring buffer; each
 * new attitude is placed among the buffered rows by its timestamp, and buffered rows older than it
 * are emitted first. outputState keeps the last emitted values, and several checks against
 * outputState[0], the last emitted time, skip rows older than what was already sent.
 */
package de.syralio.assist.estimation;

public class ImuSmoother {

    PathTracker output;
    /**
     * Each row holds time, x, y and sample[12..14], written at writeIndex and again at writeIndex
     * + bufferSize, so rows writeIndex to writeIndex + bufferSize - 1 read from oldest to newest
     * without wrapping. With bufferSize 2: A goes to rows 0 and 2, B to 1 and 3, C to 0 and 2,
     * leaving writeIndex 1 and rows 1..2 as B, C.
     */
    private float[][] samples;
    private int bufferSize = 2;
    private int writeIndex = 0;
    private int filled = 0;
    private double lastTime = 0;
    /**
     * After attitude.update the code reads index 0 as the attitude time, 1 and 2 as values copied
     * to outputState[3] and [4], and 3 as the flag that an attitude is ready to emit.
     */
    private float[] lastState = {0, 0, 0, 0};
    /**
     * Layout: 0 time, 1 and 2 position, 3 and 4 attitude values, 5 to 7 from sample[12..14];
     * fields an update does not touch keep their last values.
     */
    private float[] outputState = new float[8];
    private int outputIndex = 0;
    private int bracketFound = 0;
    private float previousPeak = 0;
    private double firstTimestamp = 0;
    private int initialized = 0;
    private float maxTime = 0;
    AttitudeFilter attitude = new AttitudeFilter();
    private int stationary = 0;
    private float lastX = 0, lastY = 0, lastZ = 0;

    public ImuSmoother(PathTracker path) {
        samples = new float[bufferSize * 2][6];
        output = path;
    }

    public void update(double[] sample, int accelerometerUpdated, int magnetometerUpdated, float[][] H, float[][] Q, float[][] R) {

        if (initialized == 0) {
            firstTimestamp = sample[0];
            initialized = 1;
        }
        // Times become relative to the first call, and the change is written back into the
        // caller's array.
        sample[0] = sample[0] - firstTimestamp;

        if (accelerometerUpdated == 1) {
            attitude.update((float) sample[3], (float) sample[4], (float) sample[5], (float) sample[6],
                    (float) sample[7], (float) sample[8], (float) sample[9], (float) sample[10],
                    (float) sample[11], sample[0], lastTime, (float) sample[0],
                    lastState);

            lastTime = sample[0];
            stationary = 0;
            if (lastState[3] == 1) {
                stationary = 1;
            }
        } else {
            // Without a new attitude there is none for the attitude branch below to emit.
            lastState[3] = 0;
        }

        // A magnetometer update whose x and y both equal the last stored row is not buffered,
        // though it can still trigger the emission below.
        if (magnetometerUpdated == 1 && !(lastX == (float) sample[1] && lastY == (float) sample[2])) {

            samples[writeIndex][0] = (float) sample[0];
            samples[writeIndex][1] = (float) sample[1];
            samples[writeIndex][2] = (float) sample[2];
            samples[writeIndex][3] = (float) sample[12];
            samples[writeIndex][4] = (float) sample[13];
            samples[writeIndex][5] = (float) sample[14];

            samples[writeIndex + bufferSize][0] = (float) sample[0];
            samples[writeIndex + bufferSize][1] = (float) sample[1];
            samples[writeIndex + bufferSize][2] = (float) sample[2];
            samples[writeIndex + bufferSize][3] = (float) sample[12];
            samples[writeIndex + bufferSize][4] = (float) sample[13];
            samples[writeIndex + bufferSize][5] = (float) sample[14];

            lastX = samples[writeIndex][1];
            lastY = samples[writeIndex][2];
            lastZ = samples[writeIndex][5];

            writeIndex = (writeIndex + 1) % bufferSize;

            if (writeIndex == 0 && filled == 0) {
                filled = 1;
            }

        }

        if (filled == 1 && (magnetometerUpdated == 1 || lastState[3] == 1)) {

            if (lastState[3] == 1) {
                // maxTime becomes the newest buffered time, while the loop looks for consecutive
                // rows with times t1 < attitude time <= t2.
                maxTime = samples[writeIndex][0];

                for (int ii = writeIndex; ii < writeIndex + bufferSize; ++ii) {

                    if (samples[ii][0] > maxTime) {
                        maxTime = samples[ii][0];
                    }

                    if (lastState[0] > samples[ii][0] && lastState[0] <= samples[ii+1][0]) {
                        outputIndex = ii;
                        bracketFound = 1;
                        break;
                    }
                }

                // Example: buffer times 1.0 and 2.0, last emitted 0.5, attitude time 1.5; row 1.0
                // is emitted, then since 2.0 > 1.5 the attitude goes out at 1.5 with row 1.0's
                // position fields.
                if (bracketFound == 1) {

                    for (int ii = writeIndex; ii <= outputIndex; ++ii) {
                        previousPeak = outputState[0];
                        if(samples[ii][0] > previousPeak) {
                            outputState[0] = samples[ii][0];
                            outputState[1] = samples[ii][1];
                            outputState[2] = samples[ii][2];
                            outputState[5] = samples[ii][3];
                            outputState[6] = samples[ii][4];
                            outputState[7] = samples[ii][5];
                            output.update(outputState, H, Q, R);
                        }
                    }

                    // Exactly one of this and the next case applies, because the bracket makes the
                    // attitude time at most the upper row's time.
                    if (samples[outputIndex+1][0] == lastState[0]) {
                        previousPeak = outputState[0];
                        outputState[0] = lastState[0];
                        outputState[1] = samples[outputIndex+1][1];
                        outputState[2] = samples[outputIndex+1][2];
                        outputState[3] = lastState[1];
                        outputState[4] = lastState[2];
                        outputState[5] = samples[outputIndex+1][3];
                        outputState[6] = samples[outputIndex+1][4];
                        outputState[7] = samples[outputIndex+1][5];
                        output.update(outputState, H, Q, R);
                    }

                    if (samples[outputIndex+1][0] > lastState[0]) {
                        previousPeak = outputState[0];
                        outputState[0] = lastState[0];
                        outputState[3] = lastState[1];
                        outputState[4] = lastState[2];
                        output.update(outputState, H, Q, R);
                    }

                    bracketFound = 0;
                    // Returning skips the shared emission at the end, which would send the same
                    // state again.
                    return;
                }

                // Without a bracket, an attitude newer than the whole buffer first lets every row
                // newer than the last output go out, so the attitude follows them.
                if (lastState[0] > maxTime){
                    for (int ii = writeIndex; ii < writeIndex + bufferSize; ++ii) {
                        previousPeak = outputState[0];
                        if (samples[ii][0] > previousPeak) {
                            outputState[0] = samples[ii][0];
                            outputState[1] = samples[ii][1];
                            outputState[2] = samples[ii][2];
                            outputState[5] = samples[ii][3];
                            outputState[6] = samples[ii][4];
                            outputState[7] = samples[ii][5];
                            output.update(outputState, H, Q, R);
                        }
                    }
                }
                previousPeak = outputState[0];
                if ( lastState[0] >= previousPeak ) {
                    outputState[0] = lastState[0];
                    outputState[3] = lastState[1];
                    outputState[4] = lastState[2];
                }
                else {
                    return;
                }
            }

            else {
                //Set state update position
                previousPeak = outputState[0];
                // Without a ready attitude the oldest buffered row is emitted, only if newer than
                // the last output; with bufferSize 2 this trails the newest stored row by one.
                if ( samples[writeIndex][0] > previousPeak ) {
                    outputState[0] = samples[writeIndex][0];
                    outputState[1] = samples[writeIndex][1];
                    outputState[2] = samples[writeIndex][2];
                    outputState[5] = samples[writeIndex][3];
                    outputState[6] = samples[writeIndex][4];
                    outputState[7] = samples[writeIndex][5];
                }
                else {
                    return;
                }
            }

            output.update(outputState, H, Q, R);
        }
    }
}
