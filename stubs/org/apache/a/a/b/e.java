/*
 * Stand-in for Apache Commons Math 3's decomposition solver under a renamed class (see c); it
 * hands the work on to org.apache.commons.math3.
 */
package org.apache.a.a.b;

import org.apache.commons.math3.linear.DecompositionSolver;

public class e {
    private final DecompositionSolver solver;

    e(DecompositionSolver solver) {
        this.solver = solver;
    }

    /** The inverse of the decomposed matrix. */
    public c a() {
        return new c(solver.getInverse());
    }
}
