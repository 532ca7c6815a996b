package de.syralio.telocatesyncmodule.objects;

import de.syralio.telocatesyncmodule.utils.MathUtils;

import java.util.ArrayList;

/**
 * A circular buffer that stores the last {@link LinearRegulationVector#REGULATOR_BUFFER_SIZE} clock
 * offset approximations.
 * The coefficients of a linear equation obtained from a linear regression over the stored elements
 * can be obtained using the {@link LinearRegulationVector#linearRegression} method.
 */
public class LinearRegulationVector {
    private static final int REGULATOR_BUFFER_SIZE = 10;

    /**
     * Once the buffer has wrapped, list order is no longer time order. The regression sums are the
     * same in any order.
     */
    ArrayList<TimePair> pairs = new ArrayList<TimePair>();

    /**
     * Stays 0 while the buffer fills, so the first overwrite replaces index 0, which holds the
     * oldest pair.
     */
    int writeIndex = 0;

    /**
     * Compute a linear regression over the stored elements
     *
     * @return the {@link LinearRegressionResult} returned by
     * {@link MathUtils#linearRegression}
     */
    public LinearRegressionResult linearRegression() {
        return MathUtils.linearRegression(pairs);
    }

    /**
     * Store a new {@link TimePair}. If the buffer is full the oldest element will be erased.
     *
     * @param pair the newly obtained {@link TimePair}
     */
    public void put(TimePair pair) {
        if (pairs.size() < REGULATOR_BUFFER_SIZE) { // not full
            pairs.add(pair);
        } else {
            pairs.set(writeIndex++, pair);
        }
        // Wraps the index back into 0..9. After slot 9 is written, 10 becomes 0.
        writeIndex %= REGULATOR_BUFFER_SIZE;
    }
}
