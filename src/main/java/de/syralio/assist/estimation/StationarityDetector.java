/*
 * Watches a ten-sample window of x, y pairs and latches a stationary state once the two standard
 * deviations sum to below 100 but not zero, copying the pair in window slot 9 into the shared
 * static result. Once latched, addSample changes nothing, since the window is full and the check
 * needs stationary to be 0.
 */
package de.syralio.assist.estimation;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class StationarityDetector {

    /**
     * Static, so all instances share one result.
     */
    static float[][] result = new float[2][1];
    int count = 0;
    double[][] window = new double[10][2];
    int index = 0;
    SummaryStatistics xStats = new SummaryStatistics(), yStats = new SummaryStatistics();
    int stationary = 0;

    public StationarityDetector() {
    }

    public static float getResultX() { return result[0][0]; }

    public static float getResultY() {
        return result[1][0];
    }

    public void addSample(double x, double y) {
        // The sample that completes the window is stored once, by the first block.
        boolean filling = count < 10;
        if (filling) {
            window[index][0] = x;
            window[index][1] = y;
            ++count;
            index = ++index % 10;
        }
        if (count == 10 && stationary == 0) {
            // A later sample replaces the oldest before the check, so the window holds it.
            if (!filling) {
                window[index][0] = x;
                window[index][1] = y;
                index = ++index % 10;
            }
            // The statistics describe the current window alone.
            xStats = new SummaryStatistics();
            yStats = new SummaryStatistics();
            for (int ii = 0; ii < 10; ++ii) {
                xStats.addValue(window[ii][0]);
                yStats.addValue(window[ii][1]);
            }

            // Example: deviations 30 and 50 sum to 80 and latch; a window of identical pairs sums
            // to 0 and does not.
            if (xStats.getStandardDeviation() + yStats.getStandardDeviation() < 100 && xStats.getStandardDeviation() + yStats.getStandardDeviation() != 0) {
                stationary = 1;
                // Slot 9 is fixed: it holds the tenth sample and is rewritten by the twentieth,
                // thirtieth and so on.
                result[0][0] = (float) window[9][0];
                result[1][0] = (float) window[9][1];
            }
        }
    }

    public int isStationary() {
        return stationary;
    }
}
