/*
 * Stand-in for Apache Commons Math 3's summary statistics under a renamed class (org.apache.a.a.c.a.c_2),
 * which no registry serves under that name; it hands the work on to org.apache.commons.math3.
 */
package org.apache.a.a.c.a;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class c_2 {
    private final SummaryStatistics statistics = new SummaryStatistics();

    /** Adds a value. */
    public void a(double value) {
        statistics.addValue(value);
    }

    /** The mean. */
    public double a() {
        return statistics.getMean();
    }

    /** The standard deviation. */
    public double c() {
        return statistics.getStandardDeviation();
    }
}
