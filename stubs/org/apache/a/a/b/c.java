/*
 * Stand-in for Apache Commons Math 3's real matrix under the renamed class the code uses
 * (org.apache.a.a.b.c), which no registry serves under that name: each member hands the work on
 * to org.apache.commons.math3.
 */
package org.apache.a.a.b;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

public class c {
    final RealMatrix matrix;

    public c(int rows, int columns) {
        this(new Array2DRowRealMatrix(rows, columns));
    }

    public c(double[][] data) {
        this(new Array2DRowRealMatrix(data));
    }

    c(RealMatrix matrix) {
        this.matrix = matrix;
    }

    /** Sets an entry. */
    public void b(int row, int column, double value) {
        matrix.setEntry(row, column, value);
    }

    /** Gets an entry. */
    public double b(int row, int column) {
        return matrix.getEntry(row, column);
    }

    /** Adds to an entry. */
    public void a(int row, int column, double increment) {
        matrix.addToEntry(row, column, increment);
    }

    /** The Frobenius norm. */
    public double b() {
        return matrix.getFrobeniusNorm();
    }

    /** This times m. */
    public c c(c m) {
        return new c(matrix.multiply(m.matrix));
    }

    /** The transpose. */
    public c c() {
        return new c(matrix.transpose());
    }

    /** This plus m. */
    public c a(c m) {
        return new c(matrix.add(m.matrix));
    }

    /** This minus m. */
    public c b(c m) {
        return new c(matrix.subtract(m.matrix));
    }

    /** The entries, row by row. */
    public double[][] a() {
        return matrix.getData();
    }

    /** This times a scalar. */
    public c a(double factor) {
        return new c(matrix.scalarMultiply(factor));
    }
}
