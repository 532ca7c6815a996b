package de.syralio.telocatesyncmodule.utils;

import de.syralio.telocatesyncmodule.objects.LinearRegressionResult;
import de.syralio.telocatesyncmodule.objects.TimePair;

import java.util.ArrayList;

public class MathUtils {

    /**
     * Calculates a linear regression over the given time pairs and returns the linear equation as
     * a {@link LinearRegressionResult}.
     * The value of {@link LinearRegressionResult#successful} is false if (and only if) no
     * elements are given; the equation coefficients are then set to 0.
     * If 1 element is given, the offset is set to the clock offset approximation of this
     * element and the drift is set to 0.
     *
     * @param pairs the list of {@link TimePair pairs} from which the linear regression should
     *              be calculated.
     * @return the linear equation coefficients encapsulated in a {@link LinearRegressionResult}
     */
    public static LinearRegressionResult linearRegression(
            ArrayList<TimePair> pairs) {

        int n = pairs.size();

        // Covers an empty list. The caller can tell this case apart only by isSuccessful().
        if (n < 1) {
            return new LinearRegressionResult(0.0, 0.0, false);
        } else if (n == 1) {
            double regA = pairs.get(0).getClockOffsetApproximation();
            return new LinearRegressionResult(regA, 0.0, true);
        }

        double sumX = 0.0;
        double sumY = 0.0;
        double sumX2 = 0.0;
        double sumY2 = 0.0;
        double sumXY = 0.0;

        for (int i = 0; i < n; i++) {
            double x = pairs.get(i).getClientTime();
            double y = pairs.get(i).getClockOffsetApproximation();

            sumX += x;
            sumX2 += x * x;
            sumY2 += y * y;
            sumXY += x * y;
            sumY += y;
        }

        double regA;
        double regDrift;

        // The denominator n*Σx² − (Σx)² is zero when every client time is equal. For example,
        // pairs (0,1) and (1,3) give n=2, Σx=1, Σy=4, Σx²=1, Σxy=3. The drift is (6−4)/(2−1)=2 and
        // the offset is (4−2·1)/2=1.
        if (Math.abs(sumX2 * n - sumX * sumX) > 0.0) {
            regDrift =
                    (sumXY * n - sumY * sumX) / (sumX2 * n - sumX * sumX);
            regA = (sumY - regDrift * sumX) / n;
        } else {
            // degenerate data: all client times are equal
            regA = 0.0;
            // This case still reports success, with both coefficients 0.
            regDrift = 0.0;
        }
        return new LinearRegressionResult(regA, regDrift, true);
    }
}
