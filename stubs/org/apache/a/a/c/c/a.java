/*
 * Stand-in for Apache Commons Math 3's simple regression under a renamed class (org.apache.a.a.c.c.a),
 * which no registry serves under that name; it hands the work on to org.apache.commons.math3.
 */
package org.apache.a.a.c.c;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class a {
    private final SimpleRegression regression;

    public a(boolean includeIntercept) {
        regression = new SimpleRegression(includeIntercept);
    }

    /** Adds a point. */
    public void a(double x, double y) {
        regression.addData(x, y);
    }

    /** Removes all points. */
    public void a() {
        regression.clear();
    }

    /** The slope. */
    public double c() {
        return regression.getSlope();
    }

    /** The intercept. */
    public double b() {
        return regression.getIntercept();
    }
}
