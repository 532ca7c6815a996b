/*
 * Keeps a three-sample median filter over a masked integer signal, plus a three-slot history of
 * eleven sensor channels, and exposes both aligned on the middle sample. The first three push
 * calls fill the buffers. From the third on, result is the median of the last three masked values,
 * and getOutput holds the channels from the push before the latest, the center of that window.
 * smooth pads with zeros and computeMedians selects the median of each window.
 */
package de.syralio.assist.estimation;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

public class SmoothingFilter {

    private int count = 0;
    private int[] samples = new int[3]; 
    private int[] medians = new int[2];
    private int[] window = new int[3];
    private int[] smoothed = new int[3];
    private int ready = 0;
    /**
     * Rows 0–2 hold input, 3–5 gyro, 6–8 the first column of mag, 9 vertical displacement and 10
     * distance; each row is a ring of three time slots.
     */
    private float[][] history = new float[11][3];
    /**
     * All eleven write positions advance once per push, so they always point at the same slot.
     */
    private int[] writeIndex = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private RealMatrix outputMatrix = new Array2DRowRealMatrix(11, 1);
    
    private int bufferPos = 0;
    private int medianPos = 0;
    private int result = 0;
    
    public int getResult() {
        return result;
    }
    public void push(int newValue,
                     int invalid,
                     RealMatrix input,
                     RealMatrix gyro,
                     float[][] mag,
                     float verticalDisplacement,
                     float distanceTraveled) {
        
        if(count <= 3 && ready == 0){
            
            count++;
            // Bitwise AND of the two arguments; with 0/1 values it acts as a logical AND, so 1 & 0
            // stores 0.
            samples[count - 1] = (newValue & invalid);
            
            for(int i = 0; i < 3; i++){
                history[i][count - 1] = (float)(input.getEntry(i, 0));
                history[i+3][count - 1] = (float)(gyro.getEntry(i, 0));
                history[i+6][count - 1] = mag[i][0];
            }
            
            history[9][count - 1] = verticalDisplacement;
            history[10][count - 1] = distanceTraveled;
            
            if(count == 3){
                for(int i = 0; i < 11; i++){
                    // writeIndex is still 0 here, so (0 + 1) % 3 picks slot 1, the second of the
                    // three warm-up samples.
                    outputMatrix.setEntry(i, 0, history[i][(writeIndex[i] + 2 - 1) % 3]);
                }
                for(int i = 0; i < 3; i++) window[i] = samples[i];
                // Zero-padded smoothing of the first three values gives the medians of (0,a,b),
                // (a,b,c) and (b,c,0); the first two are kept, and result then reads slot 1, the
                // full-window median.
                smooth(window, smoothed, 3, 3);
                for(int i = 0; i < 2; i++) medians[i] = smoothed[i];
                ready = 1;
            }
        }else{
            
            samples[bufferPos] = (newValue & invalid);
            bufferPos = (bufferPos + 1) % 3;
            for(int i = 0; i < 3; i++) window[i] = samples[(bufferPos + i) % 3];
            smooth(window, smoothed, 3, 3);
            // Only the middle output comes from a full window, so it alone is stored; the two-slot
            // ring lets result read the newest entry.
            medians[medianPos] = smoothed[1];
            medianPos = (medianPos + 1) % 2;
            
            // write the vector inputs
            for(int i = 0; i < 3; i++){
                history[i][writeIndex[i]] = (float)(input.getEntry(i, 0));
                history[i+3][writeIndex[i]] = (float)(gyro.getEntry(i, 0));
                history[i+6][writeIndex[i]] = mag[i][0];
                writeIndex[i] = (writeIndex[i] + 1) % 3;
                writeIndex[i+3] = (writeIndex[i+3] + 1) % 3;
                writeIndex[i+6] = (writeIndex[i+6] + 1) % 3;
                // After the advance, (writeIndex + 1) % 3 is the slot written one push earlier:
                // writing slot 0 moves the index to 1, and slot 2 is read.
                outputMatrix.setEntry(i,  0, history[i][(writeIndex[i] + 2 - 1) % 3]);
                outputMatrix.setEntry(i+3,  0, history[i+3][(writeIndex[i+3] + 2 - 1) % 3]);
                outputMatrix.setEntry(i+6,  0, history[i+6][(writeIndex[i+6] + 2 - 1) % 3]);
            }
            
            // write vertical displacement & distance
            history[9][writeIndex[9]] = verticalDisplacement;
            history[10][writeIndex[10]] = distanceTraveled;
            writeIndex[9] = (writeIndex[9] + 1) % 3;
            writeIndex[10] = (writeIndex[10] + 1) % 3;
            outputMatrix.setEntry(9, 0, history[9][(writeIndex[9] + 2 - 1) % 3]);
            outputMatrix.setEntry(10, 0, history[10][(writeIndex[10] + 2 - 1) % 3]);
        }
        // With two slots, (medianPos + 1) % 2 is the slot just written; before the third push both
        // slots are 0, so result is 0.
        result = medians[(medianPos + 2 - 1) % 2];
    }
    
    public void computeMedians(final int[] input, int[] output, int windowSize, int nValues)
    {
        // special treat discontinuities at borders of array like padding
        int offsets = (nValues - 1) / 2;
        
        // step through all input values and create median of nValues 'adjacent' points.
        for (int index = offsets; index < windowSize-offsets; index++)
        {
            // Only centers with a full neighbourhood get a median, and output is shifted left by
            // offsets, so windowSize − 2·offsets values are written.
            int values[] = new int[nValues];
            for (int k = 0; k < nValues; k++)
            {
                values[k] = input[index-offsets+k];
            }
            
            // partial selection sort (for odd nValues-sized windows)
            for(int i =0; i < (nValues + 1)/2;i++)
            {
                int min=i; // initially assume first element is smallest
                for(int j=i+1;j<nValues;j++) // assume an unsorted array
                    if(values[j] < values[min]) 
                        min = j; // maintain location of smallest
                int swap;
                swap = values[i];
                values[i] = values[min]; // exchange element values
                values[min] = swap;
            }
            
            // After the partial sort, values[offsets] is the median: for (1,0,1) the first two
            // places become 0 and 1, and 1 is returned.
            output[index-offsets] = values[offsets];
        }
    }
    
    public RealMatrix getOutput() {
        return outputMatrix;
    }
    
    public void smooth(final int[] input, int[] output, int windowSize, int nValues)
    {
        if (input == null)
            return;
        
        if (windowSize < 1)
            return;
        
        // windowSize == 1 eliminates any smoothing. Just recopy data back to caller
        if (windowSize == 1)
        {
            if (output != null) 
                output[0] = input[0];
            return;
        }
        
        // create buffer with nValues - 1 extra slots for padding
        int size = windowSize + nValues - 1;
        // The input is copied between offsets zeros on each side, so 3 values with nValues 3 give
        // (0,a,b,c,0).
        int[] buffer = new int[size];
        if (buffer == null)
            return;
        
        // special treat discontinuities at borders of array like padding
        int offsets = (nValues - 1) / 2;
        
        // copy input data  to middle of buffer. 
        for (int ix = offsets; ix < offsets+windowSize; ix++)
            buffer[ix] = input[ix-offsets];
        
        // clear start and end of buffer
        for (int ix = 0; ix < offsets; ix++)
            buffer[ix] = buffer[offsets+windowSize+ix] = 0;
        
        computeMedians(buffer, output, size, nValues);
    }
    public int isReady(){
        return ready;
    }
}
