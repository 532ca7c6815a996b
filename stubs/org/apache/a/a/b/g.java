/*
 * Stand-in for Apache Commons Math 3's LU decomposition under a renamed class (see c); it hands
 * the work on to org.apache.commons.math3.
 */
package org.apache.a.a.b;

import org.apache.commons.math3.linear.LUDecomposition;

public class g {
    private final LUDecomposition decomposition;

    public g(c matrix) {
        decomposition = new LUDecomposition(matrix.matrix);
    }

    /** The decomposition's solver. */
    public e a() {
        return new e(decomposition.getSolver());
    }
}
