/*
 * Numeric routines that turn sampled sensor series into derived series and fitted formulas:
 * summary statistics, least-squares fits (linear, polynomial, exponential, power), element-wise
 * transforms of one or two series, a running trapezoid integral, a difference-quotient derivative,
 * a line through one sample, and a magnitude spectrum. Most routines read Y and X values by index
 * over an inclusive start..end range. They write results into output SensorData or CDataBranch
 * arrays by calling resize and then add or add_updateMinMax in order, and report progress through
 * signalProgress to an optional AS_FunctionCalc. The four fits scale X by a delta-time factor
 * before fitting and return a text formula with a goodness-of-fit value from getR2, which expects
 * the fitted output indexed from zero at the range start. The polynomial fit solves weighted
 * normal equations through lfit, gaussj and covsrt, all of which use 1-based arrays that MyVector,
 * iMyVector and matrix allocate one slot larger.
 */
package fourier.milab;

import android.util.Log;

import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.milab.CLogic.AS_FunctionCalc;
import fourier.milab.CLogic.SensorData;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Holds only static routines, constants and the nested Statistics class, so no mutable static
 * state is shared between calls.
 */
class CMathFunctions {

    /**
     * Operation codes, consecutive from 4 to 20, each distinct.
     */
    final static int FUNCTION_INTEGRAL = 4;
    final static int FUNCTION_DERIVATIVE = 5;
    final static int FUNCTION_ABSOLUTE = 6;
    final static int FUNCTION_ADD = 7;
    final static int FUNCTION_SUBTRACT = 8;
    final static int FUNCTION_MULTIPLY = 9;
    final static int FUNCTION_DIVIDE = 10;
    final static int FUNCTION_EXP = 11;
    final static int FUNCTION_LINEAR = 12;
    final static int FUNCTION_LN = 13;
    final static int FUNCTION_LOG10 = 14;
    final static int FUNCTION_SQUARE = 15;
    final static int FUNCTION_SQUARE_ROOT = 16;
    final static int FUNCTION_INVERSE = 17;
    final static int FUNCTION_TANGENT = 18;
    final static int FUNCTION_FOURIER_TRANSFORM = 19;
    final static int FUNCTION_PH_EQUIVALENCE_POINT = 20;

    /**
     * Curve-fit type codes 0 to 3, given in the same order as their names.
     */
    final static int CURVE_FIT_LINEAR = 0;
    final static int CURVE_FIT_POLYNOMIAL = 1;
    final static int CURVE_FIT_POWER = 2;
    final static int CURVE_FIT_EXPONENTIAL = 3;

    /////////////////////////
    //-------- TANGENT Function
    /////////////////////////////////////
    //   PARALLEL TO THE SCREEN Function
    /////////////////////////////////////
    private static final float PART_OF_SCREEN_FOR_TANGENT = 2;

    ////////////////////////////
    //-------- Spread Function
    ///////////////////////////
    private static final float SPREAD = 1f;

    //####################################################
    public static class Statistics {

        /**
         * Three digits, the same precision as the "#.###" pattern used by roundFloat and
         * roundDouble.
         */
        final static int NUMBER_OF_DECIMAL_DIGITS = 3;

        /**
         * All results stay at zero, and mRate stays null, when the constructor returns early on
         * empty Y or a reversed range.
         */
        float mAverage = 0;
        float mMedian = 0;
        double mStandardDeviation = 0;
        float mMin = 0;
        float mMax = 0;
        float mSum = 0;
        double mArea = 0;
        int mSamples = 0;
        EnumExperimentRate mRate;

        /**
         * Fills every statistic from Y[startIndex..endIndex] inclusive, using one pass for sum,
         * min, max and absolute sum, plus a sorted copy for the median. Both indices must lie
         * inside Y, because Y[startIndex] and Y[endIndex] are read directly.
         */
        public Statistics(float[] X, float[] Y, int startIndex, int endIndex, EnumExperimentRate Rate) {
            double sampleTime = 0;
            double sumOfAbsValues = 0;
            float tempFloat = 0;

            // A range with startIndex equal to endIndex still passes and yields one sample.
            if (Y.length == 0 || startIndex > endIndex) {
                return;
            }

            // The range is inclusive, so indices 10..19 give 10 samples.
            mSamples = endIndex - startIndex + 1;

            mRate = Rate;
            mSum = 0;
            // Seeding min and max with the first sample, rather than zero, keeps an all-negative
            // or all-positive range correct.
            mMin = Y[startIndex];
            mMax = Y[startIndex];


            //calculate total and mMinimum mMaximum
            for (int i = startIndex; i <= endIndex; i++) {
                tempFloat = Y[i];
                if (tempFloat < mMin) {
                    mMin = tempFloat;
                }
                if (tempFloat > mMax) {
                    mMax = tempFloat;
                }
                mSum += tempFloat;
                // The absolute values feed the area below, so parts under zero add to the area
                // instead of cancelling it.
                sumOfAbsValues += Math.abs(tempFloat);
            }

            // Calculate Average
            mAverage = (float) (mSum / (float) mSamples);

            //Calculate Median
            float[] temp = Arrays.copyOfRange(Y, startIndex, endIndex + 1);
            // Sorting the copy leaves the caller's Y array in its original order.
            Arrays.sort(temp);
            // For an even count this takes the lower of the two middle values: with 4 samples, (4
            // - 1) / 2 = 1 picks the second smallest.
            mMedian = temp[(mSamples - 1) / 2];

            //Calculate Standard deviation
            mStandardDeviation = Math.sqrt(Var(Y, startIndex, endIndex, mAverage));


            // Calculate area
            sampleTime = 1.0f / CHomeWindow.RateInSamplesPerSecond(mRate);
            // This is the trapezoid rule on |y|: the end samples count half. With |y| = 1, 2, 3
            // and a sample time of 0.5, (6 - (1 + 3) / 2) * 0.5 = 2, which equals 0.75 + 1.25 from
            // the two trapezoids.
            mArea = (sumOfAbsValues - (Math.abs(Y[startIndex]) + Math.abs(Y[endIndex])) / 2) * sampleTime;

            return;
        }
    }

    /**
     * Formats with at most three decimals and no trailing zeros, using DecimalFormat's default
     * half-even rounding and the default locale's separator: 1.23456 gives "1.235" and 2.5 gives
     * "2.5".
     */
    private static String roundFloat(float N) {
        DecimalFormat df = new DecimalFormat("#.###");

        return df.format(N);
    }

    /**
     * Same formatting as roundFloat for double values, used for the fit quality figure.
     */
    private static String roundDouble(double N) {
        DecimalFormat df = new DecimalFormat("#.###");
        return df.format(N);
    }

    /**
     * Least-squares straight line through the selected section, with x scaled by
     * xFromData_deltaTimeFactor. The slope and intercept are stored back into
     * SelectedLinearSectionIndxes and read from there to draw the line into xNewData and pNewData.
     * The result is the formula text with the fit quality from getR2.
     */
    static String curveFitLinearRegression(AS_FunctionCalc pCallParent, SensorData pFromData, SensorData xFromData, float xFromData_deltaTimeFactor, SectionIndexes SelectedLinearSectionIndxes, SensorData pNewData, SensorData xNewData, String subs, boolean changedScopeToRegularXY) {

        //Get Values Range
        float sum_Xi = 0;
        float sum_Yi = 0;
        float sum_XSquare = 0;
        float sum_XYi = 0;
        float mean = 0;

        int startIndex = SelectedLinearSectionIndxes.getStartIndex();
        int endIndex = SelectedLinearSectionIndxes.getEndIndex();
        float slope;
        float yIntercept;
        float Y_value_Ya;
        float X_value_Ya;
        int iter = 0;
        double rank;

        int newValArraySize = endIndex - startIndex + 1;

        for (iter = startIndex; iter <= endIndex; iter++) {
            // The names are crossed here: Y_value_Ya holds the scaled x value and X_value_Ya holds
            // the y value, and the sums use them that way.
            Y_value_Ya = xFromData.get(iter) * xFromData_deltaTimeFactor; // xCord
            X_value_Ya = pFromData.get(iter); // yCord
            sum_Xi += Y_value_Ya;
            sum_Yi += X_value_Ya;

            sum_XSquare += Y_value_Ya * Y_value_Ya;
            sum_XYi += Y_value_Ya * X_value_Ya;

        }

        // The mean of the raw y values over the section, needed by getR2 for the total sum of
        // squares.
        mean = 0;
        for (iter = startIndex; iter <= endIndex; iter++)
            mean += pFromData.get(iter);

        if (newValArraySize > 0) {
            mean = mean / newValArraySize;

        }

        // Standard least-squares slope (n*Sxy - Sx*Sy) / (n*Sxx - Sx^2). For points (0,1), (1,3),
        // (2,5): (3*13 - 3*9) / (3*5 - 9) = 12 / 6 = 2. If all x are equal the float denominator
        // is zero and the result is infinite or NaN rather than an exception.
        slope = (float) (((float) newValArraySize * sum_XYi - sum_Xi * sum_Yi) / ((float) newValArraySize * sum_XSquare - sum_Xi * sum_Xi));
        // With the example above, (9 - 2*3) / 3 = 1, so the line is y = 2x + 1.
        yIntercept = (float) ((sum_Yi - slope * sum_Xi) / (float) newValArraySize);
        // The drawing loop below reads the slope and intercept back through the getters, so they
        // must be set before it runs.
        SelectedLinearSectionIndxes.setStraightLineParams(slope, yIntercept);

        // The fitted line is then drawn across the whole series, from index 0 to the last sample,
        // instead of only over the section used for fitting.
        if (changedScopeToRegularXY) {
            startIndex = 0;
            endIndex = pFromData.getSize() - 1;
            newValArraySize = endIndex - startIndex + 1;
        }

        xNewData.resize(newValArraySize);
        pNewData.resize(newValArraySize);

        // Output positions start at zero for startIndex, which is the alignment getR2 expects.
        for (iter = startIndex; iter <= endIndex; iter++) {
            X_value_Ya = xFromData.get(iter);
            // The line is evaluated at the scaled x, but the unscaled x is stored, so the output
            // shares the source's x axis.
            Y_value_Ya = (SelectedLinearSectionIndxes.getSlope()) * X_value_Ya * xFromData_deltaTimeFactor + SelectedLinearSectionIndxes.getYIntercept();

            xNewData.add(X_value_Ya);
            pNewData.add_updateMinMax(Y_value_Ya);

            if (pCallParent != null) {
                // Breaking on cancel leaves the outputs shorter than the size they were resized
                // to.
                if (pCallParent.isCanceled())
                    break; //thread was canceled
                // Progress is reported only on indices divisible by 200, to limit calls to the
                // caller.
                if (iter % 200 == 0) {
                    pCallParent.doProgress(iter);
                }
            }
        }

        // When the scope was widened, the quality is measured over the whole series against a mean
        // taken only from the fitted section.
        rank = getR2(pFromData, pNewData, startIndex, endIndex, mean);

        // The sign is taken from the local yIntercept and printed on its own, with the magnitude
        // printed through Math.abs.
        String str1 = "";
        if (yIntercept >= 0)
            str1 = "+";
        else
            str1 = "-";

        // For the example, this yields "f(x) = 2*X + 1   R" followed by subs and the quality
        // value.
        String price = "f(x) = " + roundFloat(SelectedLinearSectionIndxes.getSlope()) + "*X " + str1 + " " + roundFloat(Math.abs(SelectedLinearSectionIndxes.getYIntercept())) + "   R" + subs + " = " + roundDouble(rank);

        return price;
    }

    //--------------------------
    //-- C U R V E    F I T      Regression    Polynomial
    //--------------------------
    static String CurveFitPolynomialRegression(AS_FunctionCalc pCallParent, SensorData pFromData, SensorData xFromData, float xFromData_deltaTimeFactor, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, int parameter, String subs) {
        //Get Values Range
        int newValArraySize;
        int iter;
        int curr_1;
        float Y_value_Ya;
        float X_value_Ya;
        int[] ia;
        float[] a;
        float[] x;
        float[] y;
        float[] sig;
        float[][] covarNcolpMax;
        String strPlus;
        String strFunction = "f(x) = ";
        int ma;
        double rank;
        float mean = 0.0f;
        String str;

        // Fits a polynomial with `parameter` coefficients (degree parameter - 1) to the range,
        // with x scaled by xFromData_deltaTimeFactor. It then writes the evaluated curve into
        // xNewData and pNewData and returns the formula text with its fit quality.
        newValArraySize = endIndex - startIndex + 1;
        xNewData.resize(newValArraySize);
        pNewData.resize(newValArraySize);

        // The outputs are already resized when this empty-string return happens.
        if (pFromData.getProcessedDataSize() < 2)
            return "";

        // creating the arrays for the lfit function
        ma = parameter;
        // All work arrays are 1-based: ia[j], a[j] and x[i] use indices 1..ma or 1..n, and slot 0
        // is left unused.
        ia = iMyVector(ma);
        a = MyVector(ma);
        x = MyVector(newValArraySize);
        y = MyVector(newValArraySize);
        sig = MyVector(newValArraySize);
        // Scratch covariance matrix for lfit. Its contents after the fit are not read here.
        covarNcolpMax = matrix(ma, ma);

        mean = 0;
        // Data are copied into 1-based arrays: iteration iter maps to source index startIndex +
        // iter - 1.
        for (iter = 1; iter <= newValArraySize; iter++) {
            curr_1 = startIndex + iter - 1;
            x[iter] = xFromData.get(curr_1) * xFromData_deltaTimeFactor;
            funcs(x[iter], a, ma);
            y[iter] = pFromData.get(curr_1);
            mean += y[iter];
            // Every point gets the same spread, so each carries equal weight 1 / SPREAD^2 in the
            // fit.
            sig[iter] = SPREAD;
        }

        if (newValArraySize > 0)
            mean = mean / newValArraySize;

        // A flag of 1 marks a coefficient as free to fit, and 0 holds it at its current value in
        // a.
        for (iter = 1; iter <= ma; iter++)
            ia[iter] = 1;

        // The first pass fits all coefficients together by ordinary least squares.
        lfit(x, y, sig, newValArraySize, a, ia, ma, covarNcolpMax);

        // This holds a[2], a[4], and so on (the coefficients of X^1, X^3, ...) at their first-pass
        // values.
        for (iter = 2; iter <= ma; iter += 2)
            ia[iter] = 0;

        // The second pass refits only the constant and even-power coefficients, after subtracting
        // the held odd-power terms from each y.
        lfit(x, y, sig, newValArraySize, a, ia, ma, covarNcolpMax);

        for (curr_1 = startIndex; curr_1 <= endIndex; curr_1++) {
            X_value_Ya = xFromData.get(curr_1);
            xNewData.add(X_value_Ya);


            // Evaluates the sum of a[e+1] * (x * scale)^e from the highest power down; the stored
            // x stays unscaled.
            Y_value_Ya = 0;
            for (Integer e = ma - 1; e >= 0; e--)
                Y_value_Ya += a[(e + 1)] * Math.pow((X_value_Ya * xFromData_deltaTimeFactor), (double) e);

            pNewData.add_updateMinMax(Y_value_Ya);

        }

        // Builds terms from the highest power down. For a = {_, 1, -2, 3} this gives "f(x) = 3X^2
        // -2X +1 ".
        for (Integer e = ma - 1; e >= 0; e--) {
            if (a[e + 1] >= 0)
                strPlus = "+";
            else
                strPlus = "";

            // The leading term gets no "+". Negative coefficients need none, because roundFloat
            // supplies their minus sign.
            if (e != ma - 1)
                strFunction = strFunction + strPlus;

            if (e == 0)
                strFunction = strFunction + roundFloat(a[e + 1]);
            else if (e == 1)
                strFunction = strFunction + roundFloat(a[e + 1]) + "X";
            else
                strFunction = strFunction + roundFloat(a[e + 1]) + "X^" + e;

            strFunction = strFunction + " ";
        }


        // The mean covers the same inclusive range, and pNewData holds that range starting at
        // index 0.
        rank = getR2(pFromData, pNewData, startIndex, endIndex, mean);
        str = strFunction + "  R" + subs + " = " + roundDouble(rank);

        return str;
    }

    // Linear least squares fit of the parameters marked in ia; returns chi-square
    private static float lfit(float x[], float y[], float sig[], int ndat, float a[], int ia[],
                              int ma, float covar[][]) {
        // Builds the weighted normal equations for the free coefficients only, solves them with
        // gaussj, and writes the solutions back into a at their real indices. It then sums the
        // weighted squared residuals over all ndat points and expands covar to full ma by ma size
        // with covsrt.
        int i;
        int j;
        int k;
        int l;
        int m;
        int mfit = 0;
        float ym;
        float wt;
        float sum;
        float sig2i;
        float sqrSigma;
        float chisq;
        // b is an mfit by 1 right-hand side; column 1 receives the solution after gaussj.
        float b[][] = matrix(ma, 1);
        float afunc[] = MyVector(ma);


        // mfit counts the free coefficients and is the size of the compact system solved below.
        for (j = 1; j <= ma; j++)
            if (ia[j] != 0) mfit++;
        // This only logs; with nothing free the work below runs on an empty system.
        if (mfit == 0) Log.e("lfit", "lfit: no parameters to be fitted");
        // Only the compact mfit block is cleared, because only that block is accumulated and
        // solved.
        for (j = 1; j <= mfit; j++) {
            for (k = 1; k <= mfit; k++) covar[j][k] = 0.0f;
            b[j][1] = 0.0f;
        }
        for (i = 1; i <= ndat; i++) {

            //Get the basis result of x datapoint in afunc vector
            funcs(x[i], afunc, ma);
            ym = y[i];
            // Held coefficients are moved to the data side: their contribution a[j]*afunc[j] is
            // subtracted from y, so the free ones fit what remains.
            if (mfit < ma) {
                for (j = 1; j <= ma; j++)
                    if (ia[j] == 0) ym -= a[j] * afunc[j];
            }
            // The weight is the inverse variance, 1 / sig^2. With SPREAD = 1 every weight is 1.
            sig2i = (float) (1.0 / SQR(sig[i]));

            // j is the compact row for the free coefficient l, so free coefficients pack into rows
            // 1..mfit in ascending order.
            for (j = 0, l = 1; l <= ma; l++) {
                if (ia[l] != 0) {
                    wt = afunc[l] * sig2i;
                    // Only the lower triangle (m <= l) is accumulated here; k is the matching
                    // compact column.
                    for (j++, k = 0, m = 1; m <= l; m++)
                        if (ia[m] != 0) covar[j][++k] += wt * afunc[m];
                    b[j][1] += wt * ym;
                }
            }
        }

        // This mirrors the lower triangle into the upper one, because gaussj needs the full
        // symmetric matrix.
        for (j = 2; j <= mfit; j++)
            for (k = 1; k < j; k++)
                covar[k][j] = covar[j][k];
        // On return covar holds the inverse of the normal matrix and b holds the solved free
        // coefficients.
        gaussj(covar, mfit, b, 1);

        // Compact solution j goes back to the j-th free index l, so the held values in a stay
        // untouched.
        for (j = 0, l = 1; l <= ma; l++) {
            if (ia[l] != 0) {
                a[l] = b[++j][1];
            }
        }
        // The residual uses every coefficient, both held and fitted, evaluated at each data point.
        for (chisq = 0.0f, i = 1; i <= ndat; i++) {
            //Returns the basis result of x
            funcs(x[i], afunc, ma);
            for (sum = 0.0f, j = 1; j <= ma; j++) {
                sum = sum + a[j] * afunc[j];
            }
            sqrSigma = SQR((y[i] - sum) / sig[i]);
            chisq += sqrSigma;
        }
        // This moves the compact covariance entries out to the real coefficient positions.
        covsrt(covar, ma, ia, mfit);

        return chisq;
    }


    /**
     * Spreads an mfit by mfit covariance block over ma by ma positions: rows and columns of held
     * coefficients become zero, and compact row and column k swaps into real index j for each free
     * j, scanning down from ma. With ia = {_, 1, 0, 1}, compact 2 moves to 3 and compact 1 stays
     * at 1.
     */
    private static void covsrt(float covar[][], int ma, int ia[], int mfit) {

        int i, j, k;
        // This clears the rows and columns beyond mfit, which gaussj never wrote.
        for (i = mfit + 1; i <= ma; i++)
            for (j = 1; j <= i; j++) covar[i][j] = covar[j][i] = 0.0f;
        k = mfit;
        // Scanning from the top index down ensures that a swap never overwrites a compact entry
        // that still has to be moved.
        for (j = ma; j >= 1; j--) {
            if (ia[j] != 0) {
                for (i = 1; i <= ma; i++) SWAP(covar, i, k, i, j);
                for (i = 1; i <= ma; i++) SWAP(covar, k, i, j, i);
                k--;
            }
        }

    }

    /**
     * Gauss-Jordan elimination with full pivoting on 1-based arrays: it replaces a (n by n) with
     * its inverse and b (n by m) with the solutions. On a singular matrix it logs and returns
     * early, leaving a and b partly reduced.
     */
    private static void gaussj(float a[][], int n, float b[][], int m) {
        int indxc[] = iMyVector(n);
        int indxr[] = iMyVector(n);
        int ipiv[] = iMyVector(n);


        int i;
        int icol = 0;
        int irow = 0;
        int j;
        int k;
        int l;
        int ll;
        float big;
        float dum;
        float pivinv;
        // ipiv[k] counts how often column k has served as the pivot column: 0 means not yet, and 1
        // means done.
        for (j = 1; j <= n; j++) ipiv[j] = 0;
        for (i = 1; i <= n; i++) {
            big = 0.0f;
            for (j = 1; j <= n; j++)
                if (ipiv[j] != 1)
                    for (k = 1; k <= n; k++) {
                        // Only columns not yet pivoted are searched, so each column is chosen at
                        // most once.
                        if (ipiv[k] == 0) {
                            // Because of >=, a later entry of equal size replaces an earlier one.
                            // With all entries zero, the last zero is chosen and the check below
                            // then catches it.
                            if (Math.abs(a[j][k]) >= big) {
                                big = Math.abs(a[j][k]);
                                irow = j;
                                icol = k;
                            }
                        } else if (ipiv[k] > 1) {
                            // A count above 1 means a column was pivoted twice, which can happen
                            // only for a singular matrix.
                            Log.e("gaussj", "gaussj: Singular Matrix-1");
                            return;
                        }
                    }
            // Marking the column here keeps it out of the later pivot searches.
            ++(ipiv[icol]);


            // The pivot row is swapped onto the diagonal in both a and b, so the pivot sits at
            // [icol][icol].
            if (irow != icol) {
                for (l = 1; l <= n; l++)
                    SWAP(a, irow, l, icol, l);
                for (l = 1; l <= m; l++)
                    SWAP(b, irow, l, icol, l);
            }
            // The swaps are recorded so that the final loop can undo their effect on the inverse's
            // columns.
            indxr[i] = irow;
            indxc[i] = icol;

            // A zero pivot after choosing the largest available entry means the matrix is
            // singular.
            if (a[icol][icol] == 0.0) {
                Log.e("gaussj", "gaussj: Singular Matrix-2");
                return;
            }
            // Setting the pivot to 1 before scaling the row leaves pivinv in that slot, which
            // builds the inverse in place without a second matrix.
            pivinv = (float) (1.0 / a[icol][icol]);
            a[icol][icol] = 1.0f;
            for (l = 1; l <= n; l++) a[icol][l] *= pivinv;
            for (l = 1; l <= m; l++) b[icol][l] *= pivinv;
            // Every other row is cleared in the pivot column. The same in-place trick sets
            // a[ll][icol] to 0 so that it becomes -dum*pivinv.
            for (ll = 1; ll <= n; ll++)
                if (ll != icol) {
                    dum = a[ll][icol];
                    a[ll][icol] = 0.0f;
                    for (l = 1; l <= n; l++) a[ll][l] -= a[icol][l] * dum;
                    for (l = 1; l <= m; l++) b[ll][l] -= b[icol][l] * dum;
                }
        }
        // Row swaps during elimination permute the inverse's columns; undoing them in reverse
        // order restores the right order.
        for (l = n; l >= 1; l--) {
            if (indxr[l] != indxc[l])
                for (k = 1; k <= n; k++)
                    SWAP(a, k, indxr[l], k, indxc[l]);
        }

    }

    /**
     * Swaps a[p][q] with a[r][s]; the two positions may lie in different rows and columns.
     */
    private static void SWAP(float a[][], int p, int q, int r, int s) {
        float temp;
        temp = a[p][q];
        a[p][q] = a[r][s];
        a[r][s] = temp;
    }

    /**
     * Allocates n + 1 elements so that 1-based indices 1..n are valid.
     */
    private static int[] iMyVector(int n) {
        int x[];
        int SIZE = n;
        x = new int[SIZE + 1];
        return x;
    }

    /**
     * Allocates n + 1 floats for 1-based indexing; all start at 0.
     */
    private static float[] MyVector(int n) {

        float x[];
        int SIZE = n;
        x = new float[SIZE + 1];
        return x;
    }

    /**
     * Allocates (n + 1) by (m + 1) for 1-based row and column indices.
     */
    private static float[][] matrix(int n, int m) {
        float[][] x;
        int rowSIZE = n;
        int colSIZE = m;
        x = new float[rowSIZE + 1][colSIZE + 1];
        return x;
    }


    /**
     * Fills p[1..ma] with the powers of x, so a[1] is the constant term and a[j] multiplies
     * x^(j-1).
     */
    private static void funcs(float x, float p[], int ma) {

        //Returns the basis result of x: p[j] = x^(j-1)
        for (int j = 1; j <= ma; j++) {
            // For example, x = 2 with ma = 3 gives p = {_, 1, 2, 4}.
            p[j] = (float) Math.pow((double) x, j - 1);
        }
    }


    // ##################
    // #    EXPONENT    #
    // ##################
    static String CurveFitExponentRegression(AS_FunctionCalc pCallParent, SensorData pFromData, SensorData xFromData, float xFromData_deltaTimeFactor, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, String subs) {

        // Fits y = A * e^(b x) by linear least squares on ln y against scaled x, using only the
        // positive y values. Positive values must form one unbroken run: non-positive values
        // before or after it are skipped, and a positive value after such a gap makes the method
        // return "".
        int newValArraySize = endIndex - startIndex + 1;
        xNewData.resize(newValArraySize);
        pNewData.resize(newValArraySize);

        /////////////////////////////////////////////////
        if (pFromData.getProcessedDataSize() < 2)
            return "";

        float mean = 0;
        double rank = 0;
        double sum_Xi = 0;
        double sum_LnYi = 0;
        double sum_XSquare = 0;
        double sum_XYi = 0;
        // sign becomes 1 at the first positive y. flagSign becomes 1 at the first non-positive y
        // after that and marks the positive run as closed.
        long sign = -1, flagSign = -1;
        int countXY = 0;

        double b = 0, c = 0;
        double coeffA = 0, coeffC = 0;
        double Y_ln_value_Ya;
        double Y_value_Ya;
        double X_value_Xi;
        String strFunction;
        String str;

        ////////////////////////////////////////////////////////////

        int iter;
        // mean sums every y in the range, non-positive ones included, and getR2 later measures
        // against all of them.
        for (iter = startIndex; iter <= endIndex; iter++) {
            Y_value_Ya = pFromData.get(iter);
            X_value_Xi = xFromData.get(iter) * xFromData_deltaTimeFactor;

            mean += Y_value_Ya;


            // Only positive values are fitted, because ln y is undefined for y <= 0.
            if (Y_value_Ya > 0) {
                // For example, with y = 2, 0, 3 the scan closes the run at 0 and returns here at
                // 3.
                if (flagSign != -1)      // positive values again after a non-positive section
                    return "";
                sign = 1;

                // Every positive Y enters the sums and the count used below, whatever its X: only
                // ln Y is taken.
                sum_Xi += X_value_Xi;
                sum_XSquare += (X_value_Xi * X_value_Xi);
                sum_XYi += (X_value_Xi * (double) Math.log(Y_value_Ya));
                sum_LnYi += Math.log(Y_value_Ya);
                countXY++;
            } else if (flagSign == -1 && sign > -1) {
                // Leading non-positive values, seen while sign is still -1, fall through this
                // branch and are skipped.
                flagSign = sign;        // this means we had positive values before
            } else if (flagSign != sign) {
                return "";
            }
        }


        // The mean divides by the full range size, not by countXY.
        if (newValArraySize > 0)
            mean = mean / newValArraySize;

        // sign is still negative only when no y value was positive.
        if (sign < 0)
            return "";

        // This is the least-squares slope of ln y on x. When all fitted x are equal the
        // denominator is 0, and b falls back to 0.
        if ((countXY * sum_XSquare - (sum_Xi * sum_Xi)) != 0)
            b = (countXY * sum_XYi - (sum_Xi * sum_LnYi)) / (countXY * sum_XSquare - (sum_Xi * sum_Xi));
        else
            b = 0;

        // The intercept of ln y is (S lnY - b Sx) / count, so the fitted line passes through the
        // mean point.
        double c1 = sum_LnYi - (b * sum_Xi);
        c = c1 / countXY;
        // A = e^c. For points (0, 1) and (1, e), ln y is 0 and 1, which gives b = 1, c = 0 and A =
        // 1.
        coeffA = (double) Math.pow(Math.E, c);

        // The curve is drawn at every index of the range, including the skipped non-positive
        // points, so the output always has the full range size.
        for (iter = startIndex; iter <= endIndex; iter++) {
            X_value_Xi = xFromData.get(iter);
            Y_ln_value_Ya = (double) Math.pow(Math.E, xFromData_deltaTimeFactor * (b * X_value_Xi));
            coeffC = Y_ln_value_Ya * coeffA;

            xNewData.add((float) X_value_Xi);
            pNewData.add_updateMinMax((float) coeffC);

        }

        // The output starts at index 0 for startIndex, matching getR2's alignment.
        rank = getR2(pFromData, pNewData, startIndex, endIndex, mean);

        // Both coefficients are printed with at most three decimals, and the exponent shows b per
        // unit of scaled x.
        strFunction = "f(x)=" + roundFloat((float) coeffA) + "*e^(" + roundFloat((float) b) + "X)";
        str = strFunction + "   R" + subs + " = " + roundDouble(rank);

        return str;
    }


    // ##################
    // #    POWER       #
    // ##################
    static String CurveFitPowerRegression(AS_FunctionCalc pCallParent, SensorData pFromData, SensorData xFromData, float xFromData_deltaTimeFactor, int startIndex, int endIndex, CDataBranch Branch, String subs) {

        // Fits y = A * x^b by least squares on ln y against ln x, with x scaled by
        // xFromData_deltaTimeFactor. It writes the curve into Branch and returns the formula text
        // with its fit quality. It returns null, unlike the empty string of the size check, when
        // any point has a negative scaled x or a y <= 0.
        int newValArraySize = endIndex - startIndex + 1;


        /////////////////////////////////////////////////
        if (pFromData.getProcessedDataSize() < 2)
            return "";

        float X = 0;
        float mean = 0;
        double rank = 0;
        int countX = 0;
        double sum_LnX = 0;
        double sum_LnY = 0;
        double sum_LnXSquare = 0;
        double sum_LnXYi = 0;

        double b = 0;
        double coeffA = 0;
        double LnX_value;
        double Y_value;
        double Y_LnYVal;

        ////////////////////////////////////////////////////////////

        int iter;
        for (iter = startIndex; iter <= endIndex; iter++) {
            X = xFromData.get(iter) * xFromData_deltaTimeFactor; // xCord
            Y_value = pFromData.get(iter); // yCord

            // a power fit needs X >= 0 and Y > 0
            if (X < 0 || Y_value <= 0)
                return null;

            // Points with x = 0 still count toward the mean, even though they are left out of the
            // fit.
            mean += Y_value;

            // This skips x = 0 because ln 0 is not finite. countX then counts only the points used
            // in the fit.
            if (X == 0)
                continue;
            countX++;

            LnX_value = Math.log(X);
            Y_LnYVal = Math.log(Y_value);
            sum_LnX += LnX_value;
            sum_LnY += Y_LnYVal;
            sum_LnXSquare += LnX_value * LnX_value;
            sum_LnXYi += LnX_value * Y_LnYVal;

            // The first loop reports iter / 2 and the second reports from / 2 + iter / 2, so the
            // two passes share one progress scale.
            signalProgress(pCallParent, iter / 2);
        }

        if (newValArraySize > 0)
            mean = mean / newValArraySize;


        // A single usable point fixes b = 1 and A = y / x: for x = 2 and y = 6, exp(ln 6 - ln 2) =
        // 3.
        if (countX == 1) {

            b = 1;
            coeffA = sum_LnY - sum_LnX;
            coeffA = Math.exp(coeffA);
        } else {

            // Least-squares slope in log-log space, (n Sxy - Sx Sy) / (n Sxx - Sx^2).
            b = (countX * sum_LnXYi - (sum_LnX * sum_LnY)) / (countX * sum_LnXSquare - (sum_LnX * sum_LnX));
            coeffA = sum_LnY - (b * sum_LnX);
            // Dividing by countX before exp gives A as e to the mean of (ln y - b ln x).
            coeffA = Math.exp(coeffA / countX);
        }


        // The outputs are sized to the whole x series, not to the fitted range.
        int from = xFromData.getProcessedDataSize();
        int to = from;

        Branch.XArray.resize(from);
        Branch.YArray.resize(to);

        // newStart moves forward only when the first point is skipped, which keeps getR2's
        // zero-based alignment with Branch.YArray.
        int newStart = startIndex;
        for (iter = startIndex; iter <= endIndex; iter++) {
            X = xFromData.get(iter); // xCord
            // Only the first point of the range can move the branch's start sample index; a later
            // zero x is just left out of the output.
            if (X == 0 && b < 0) {
                // X = 0 is undefined for a negative power; skip it and move the start if it is the first point
                if (iter == startIndex) {
                    newStart = startIndex + 1;
                    Branch.setStartSampleIndex(newStart);
                }
            } else {
                // Evaluates A * (scale * x)^b, while the stored x stays unscaled.
                Y_value = (double) Math.pow(xFromData_deltaTimeFactor * (double) X, b) * coeffA;

                Branch.XArray.add((float) X);
                Branch.YArray.add_updateMinMax((float) Y_value);
                signalProgress(pCallParent, from / 2 + iter / 2);
            }
        }

        // Quality is measured from newStart, because Branch.YArray position 0 corresponds to
        // newStart.
        rank = getR2(pFromData, Branch.YArray, newStart, endIndex, mean);

        // The coefficients are formatted through CMiLabDef to three digits; the quality uses
        // roundDouble.
        String str11 = CMiLabDef.Double2String_simple(coeffA, 3, false);
        String str11A = CMiLabDef.Double2String_simple(b, 3, false);
        String str2 = "f(x) = " + str11 + " * X ^ " + str11A + "   R" + subs + " = " + roundDouble(rank);

        return str2;
    }


    /**
     * Returns 1 - SS_res / SS_tot, clamped to 0..1. pNewData must hold the fit for startIndex at
     * its index 0. For SS_tot = 10 and SS_res = 2 the result is 0.8.
     */
    private static double getR2(SensorData pFromData, SensorData pNewData, int startIndex, int endIndex, float mean) {   //rank


        double SS_reg = getSSres(pFromData.m_dataArray, pNewData.m_dataArray, startIndex, endIndex);
        double SS_tot = getSStot(pFromData.m_dataArray, mean, startIndex, endIndex);

        // For constant data, an exact fit counts as 1 and any error counts as 0, which avoids
        // dividing by zero.
        if (SS_tot == 0) {
            if (SS_reg == 0) {
                return 1.0;
            } else {
                return 0.0;
            }
        }

        // A fit worse than the mean line gives 0 instead of a negative value.
        if (SS_reg > SS_tot) {
            return 0.0;
        }
        return 1.0 - SS_reg / SS_tot;

    }


    /**
     * The sum of squared deviations of the data from its mean over the inclusive range; both
     * arrays use the same source indices.
     */
    private static double getSStot(float[] pFromData, float mean, int startIndex, int endIndex) {

        double SS_tot = 0.0;

        for (int i = startIndex; i <= endIndex; i++) {
            SS_tot += Math.pow(pFromData[i] - mean, 2);
        }


        return SS_tot;

    }


    /**
     * The fitted array is read from index 0 while the source is read from startIndex, so the
     * fitted value for source index i sits at i - startIndex.
     */
    private static double getSSres(float[] pFromData, float[] pNewData, int startIndex, int endIndex) {

        double SS_regression = 0.0;

        for (int i = startIndex; i <= endIndex; i++) {
            float oresidual = pFromData[i] - pNewData[i - startIndex];
            SS_regression += oresidual * oresidual;
        }

        return SS_regression;

    }

    /**
     * Squares in float, used for the sigma weights and residuals.
     */
    private static float SQR(float val) {
        // Returns the square number of a given value
        return val * val;
    }


    /**
     * Does nothing without a caller or after cancellation, and otherwise reports only indices
     * divisible by 200. Returning on cancel only skips the report; it does not stop the caller's
     * loop.
     */
    private static void signalProgress(AS_FunctionCalc pCallParent, int idx) {
        if (pCallParent == null)
            return;

        if (pCallParent.isCanceled())
            return; //thread was canceled

        if (idx % 200 == 0) {
            pCallParent.doProgress(idx);
        }

    }




    /**
     * Writes |y * amplitudeSqFactor| * xFromData_deltaTimeFactor for each sample in the range,
     * keeping the source x values.
     */
    static void functionAbsolute( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData,float xFromData_deltaTimeFactor ,float amplitudeSqFactor ) {

        int newValArraySize = endIndex - startIndex + 1;

        // The count is capped at the source size, but reading still starts at startIndex.
        int sourceSize=_8_FromV_Data.getProcessedDataSize();
        if (newValArraySize>sourceSize)
            newValArraySize=sourceSize;

        pNewData.resize(newValArraySize);
        xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            // startIndex advances together with i, so each output i comes from source index
            // startIndex + i.
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            // The absolute value is taken before the delta-time factor is applied, so a negative
            // factor would flip every result.
            fY = Math.abs(fY*amplitudeSqFactor)*xFromData_deltaTimeFactor;
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }


    /**
     * Writes leftY * amplitudeFactor_L + rightY * amplitudeFactor_R at each shared index, taking x
     * from the left series. Both series are read at the same indices.
     */
    static void functionAdd( AS_FunctionCalc pCallParent, SensorData mFirstBranch_fromData, SensorData xFromData, SensorData mSecondBranch_fromData,SensorData xFromData_R , int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float amplitudeFactor_L ,float amplitudeFactor_R) {

        int newValArraySize = endIndex - startIndex + 1;
        float fy = 0;


        int sourceSize_L=mFirstBranch_fromData.getProcessedDataSize();
        int sourceSize_R=mSecondBranch_fromData.getProcessedDataSize();
        // The count drops to the smaller source size only when the range exceeds either one: a
        // range of 100 with sizes 80 and 60 gives 60.
        if (newValArraySize>sourceSize_L || newValArraySize>sourceSize_R)
            if (sourceSize_R>sourceSize_L)
                newValArraySize=sourceSize_L;
            else
               newValArraySize=sourceSize_R;

        pNewData.resize(newValArraySize);
        xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {

            float leftVal = mFirstBranch_fromData.get(startIndex); // yCord
            float RightVal = mSecondBranch_fromData.get(startIndex); // yCord

            // Left and right samples are paired by index, not by matching x values.
            fy = leftVal * amplitudeFactor_L + RightVal * amplitudeFactor_R;

            pNewData.add_updateMinMax(fy);
            float fX = xFromData.get(startIndex); // xCord
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }


     /**
      * Writes leftY * amplitudeFactor_L - rightY * amplitudeFactor_R at each shared index, with x
      * from the left series.
      */
     static void functionSubtract( AS_FunctionCalc pCallParent, SensorData mFirstBranch_fromData, SensorData xFromData, SensorData mSecondBranch_fromData,SensorData xFromData_R , int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float amplitudeFactor_L ,float amplitudeFactor_R) {

        int newValArraySize = endIndex - startIndex + 1;
        float fy = 0;

         int sourceSize_L=mFirstBranch_fromData.getProcessedDataSize();
         int sourceSize_R=mSecondBranch_fromData.getProcessedDataSize();
         if (newValArraySize>sourceSize_L || newValArraySize>sourceSize_R)
             if (sourceSize_R>sourceSize_L)
                 newValArraySize=sourceSize_L;
             else
                 newValArraySize=sourceSize_R;

         pNewData.resize(newValArraySize);
         xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float leftVal = mFirstBranch_fromData.get(startIndex); // yCord
            float RightVal = mSecondBranch_fromData.get(startIndex); // yCord

            // The order matters: the right series is subtracted from the left one.
            fy = leftVal * amplitudeFactor_L - RightVal * amplitudeFactor_R;

            pNewData.add_updateMinMax(fy);
            float fX = xFromData.get(startIndex); // xCord
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

     /**
      * Writes the product of the scaled left and right samples at each shared index, with x from
      * the left series.
      */
     static void functionMultiply( AS_FunctionCalc pCallParent, SensorData mFirstBranch_fromData, SensorData xFromData, SensorData mSecondBranch_fromData,SensorData xFromData_R , int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float amplitudeFactor_L ,float amplitudeFactor_R) {

        int newValArraySize = endIndex - startIndex + 1;
        float fy = 0;

         int sourceSize_L=mFirstBranch_fromData.getProcessedDataSize();
         int sourceSize_R=mSecondBranch_fromData.getProcessedDataSize();
         if (newValArraySize>sourceSize_L || newValArraySize>sourceSize_R)
             if (sourceSize_R>sourceSize_L)
                 newValArraySize=sourceSize_L;
             else
                 newValArraySize=sourceSize_R;

         pNewData.resize(newValArraySize);
         xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float leftVal = mFirstBranch_fromData.get(startIndex); // yCord
            float RightVal = mSecondBranch_fromData.get(startIndex); // yCord

            fy = leftVal * amplitudeFactor_L * (RightVal * amplitudeFactor_R);

            pNewData.add_updateMinMax(fy);
            float fX = xFromData.get(startIndex); // xCord
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

    /**
     * Writes the scaled left sample divided by the scaled right sample at each shared index, with
     * x from the left series.
     */
    static void functionDivide( AS_FunctionCalc pCallParent, SensorData mFirstBranch_fromData, SensorData xFromData, SensorData mSecondBranch_fromData,SensorData xFromData_R , int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float amplitudeFactor_L,float amplitudeFactor_R ) {
        int newValArraySize = endIndex - startIndex + 1;


        float fy = 0;

         int sourceSize_L=mFirstBranch_fromData.getProcessedDataSize();
         int sourceSize_R=mSecondBranch_fromData.getProcessedDataSize();
         if (newValArraySize>sourceSize_L || newValArraySize>sourceSize_R)
             if (sourceSize_R>sourceSize_L)
                 newValArraySize=sourceSize_L;
             else
                 newValArraySize=sourceSize_R;

         pNewData.resize(newValArraySize);
         xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float leftVal = mFirstBranch_fromData.get(startIndex); // yCord
            float RightVal = mSecondBranch_fromData.get(startIndex); // yCord

            // Float division by a zero right value gives an infinite or NaN result instead of
            // throwing.
            fy = (leftVal * amplitudeFactor_L) / (RightVal*amplitudeFactor_R);

            pNewData.add_updateMinMax(fy);
            float fX = xFromData.get(startIndex); // xCord
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

     /**
      * Writes _FACTOR * e^(y * xFromData_deltaTimeFactor) + Offset for each sample in the range,
      * keeping the source x values.
      */
     static void functionExponent( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float _FACTOR, float xFromData_deltaTimeFactor, float Offset ) {

        int newValArraySize = endIndex - startIndex + 1;
         int sourceSize=_8_FromV_Data.getProcessedDataSize();
         if (newValArraySize>sourceSize)
             newValArraySize=sourceSize;

         pNewData.resize(newValArraySize);
         xNewData.resize(newValArraySize);

         // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            // For example, y = 1 with factor 1, scale 1 and offset 0 gives e, about 2.718.
            fY = (float)(_FACTOR * Math.exp(fY*xFromData_deltaTimeFactor) + Offset);
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }


 /**
  * Writes y * _Factor + Offset for each sample in the range, keeping the source x values.
  */
 static void functionLinear( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float _Factor, float Offset) {

        int newValArraySize = endIndex - startIndex + 1;
     int sourceSize=_8_FromV_Data.getProcessedDataSize();
     if (newValArraySize>sourceSize)
         newValArraySize=sourceSize;

     pNewData.resize(newValArraySize);
     xNewData.resize(newValArraySize);

     // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {

            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord
            fY = fY * _Factor + Offset;
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }


 /**
  * Writes _FACTOR * ln(y * xFromData_deltaTimeFactor) for each sample in the range, keeping the
  * source x values.
  */
 static void functionLn( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float _FACTOR, float xFromData_deltaTimeFactor) {


     int newValArraySize = endIndex - startIndex + 1;
     int sourceSize=_8_FromV_Data.getProcessedDataSize();
     if (newValArraySize>sourceSize)
         newValArraySize=sourceSize;

     pNewData.resize(newValArraySize);
     xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            // A product of zero gives negative infinity and a negative product gives NaN, as
            // Math.log defines.
            fY = (float)(_FACTOR * Math.log(fY*xFromData_deltaTimeFactor));
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

    /**
     * Writes _FACTOR * log10(y * xFromData_deltaTimeFactor) for each sample in the range, with the
     * same zero and negative cases as functionLn.
     */
    static void functionLog10( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float _FACTOR, float xFromData_deltaTimeFactor) {

        int newValArraySize = endIndex - startIndex + 1;
        int sourceSize=_8_FromV_Data.getProcessedDataSize();
        if (newValArraySize>sourceSize)
            newValArraySize=sourceSize;

        pNewData.resize(newValArraySize);
        xNewData.resize(newValArraySize);
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            fY = (float)(_FACTOR * Math.log10(fY*xFromData_deltaTimeFactor));
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }


    /**
     * Writes _FACTOR / (y + Offset) for each sample in the range, keeping the source x values.
     */
    static void functionInverse( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float _FACTOR, float Offset) {

        int newValArraySize = endIndex - startIndex + 1;
        int sourceSize=_8_FromV_Data.getProcessedDataSize();
        if (newValArraySize>sourceSize)
            newValArraySize=sourceSize;

        pNewData.resize(newValArraySize);
        xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            // When y + Offset is zero the float result is infinite or NaN.
            fY = _FACTOR / (fY + Offset);
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

    /**
     * Writes y^2 * powFactor^2 * xFromData_deltaTimeFactor for each sample: y = 3, powFactor 2 and
     * scale 1 give 36.
     */
    static void functionSquare( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float xFromData_deltaTimeFactor, float powFactor) {

        int newValArraySize = endIndex - startIndex + 1;
        int sourceSize=_8_FromV_Data.getProcessedDataSize();
        if (newValArraySize>sourceSize)
            newValArraySize=sourceSize;

        pNewData.resize(newValArraySize);
        xNewData.resize(newValArraySize);

        // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            fY = fY * xFromData_deltaTimeFactor * powFactor * fY * powFactor;
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }


 /**
  * Writes _FACTOR * sqrt(y * xFromData_deltaTimeFactor + Offset) for each sample in the range,
  * keeping the source x values.
  */
 static void functionSquareRoot( AS_FunctionCalc pCallParent, SensorData _8_FromV_Data, SensorData xFromData, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float _FACTOR, float xFromData_deltaTimeFactor ,float Offset) {

        int newValArraySize = endIndex - startIndex + 1;
     int sourceSize=_8_FromV_Data.getProcessedDataSize();
     if (newValArraySize>sourceSize)
         newValArraySize=sourceSize;

     pNewData.resize(newValArraySize);
     xNewData.resize(newValArraySize);


     // (1) Calculate
        for (int i = 0; i < newValArraySize; i++, startIndex++) {
            float fY = _8_FromV_Data.get(startIndex); // yCord
            float fX = xFromData.get(startIndex); // xCord

            // A negative argument gives NaN, as Math.sqrt defines.
            fY = (float)(_FACTOR * Math.sqrt( (fY*xFromData_deltaTimeFactor) + Offset));
            pNewData.add_updateMinMax(fY);
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

    /**
     * Running trapezoid integral over the range: the output starts at StartingPoint on the first
     * x, and each later point adds one trapezoid, scaled by xFromData_deltaTimeFactor_pow_2, to
     * that start.
     */
    static void functionIntegral(  AS_FunctionCalc pCallParent,SensorData _8_FromV_Data, SensorData xFromData, float xFromData_deltaTimeFactor, int startIndex, int endIndex, SensorData pNewData, SensorData xNewData, float StartingPoint, float xFromData_deltaTimeFactor_pow_2) {

        int newValArraySize = endIndex - startIndex + 1;
        int sourceSize=_8_FromV_Data.getProcessedDataSize();
        if (newValArraySize>sourceSize)
            newValArraySize=sourceSize;

        pNewData.resize(newValArraySize);
        // The first output point is always the starting value, so the loop below begins at i = 1.
        pNewData.add_updateMinMax(StartingPoint); // Set first Y Point
        xNewData.resize(newValArraySize); //resize the Time
        xNewData.add(xFromData.get(startIndex));
        startIndex++;

        float fCumulativeTotal = 0f;

        // Each step reads the previous source sample at startIndex - 1, which is why startIndex
        // was advanced once before the loop.
        for (int i = 1; i < newValArraySize; i++, startIndex++) {

            // trapezoid area between the previous and the current sample
            float fY = (_8_FromV_Data.get(startIndex - 1) + _8_FromV_Data.get(startIndex)) * 0.5f * xFromData_deltaTimeFactor;

            // With y = 2, 4, 6, both factors 1 and start 0, the total goes 3 and then 8, giving
            // outputs 0, 3, 8.
            fCumulativeTotal = fCumulativeTotal + fY;
            // The running total is kept unscaled, and the second factor and the start are applied
            // only when each point is written.
            fY = (fCumulativeTotal * xFromData_deltaTimeFactor_pow_2) + StartingPoint;

            pNewData.add_updateMinMax(fY);
            float fX = xFromData.get(startIndex); // xCord
            xNewData.add(fX);
            signalProgress(pCallParent, i);
        }
    }

    /**
     * Difference-quotient slope at each point of the range. It writes into Branch.YArray, with x
     * taken from xFromData_, and then calls calculateMidPointsIndexes on the result branch.
     */
    static void functionDerivative(AS_FunctionCalc pCallParent,  CDataBranch pBranch_from, SensorData xFromData_, float xFromData_deltaTimeFactor, int startIndex, int endIndex, CDataBranch Branch) {

        SensorData Y = pBranch_from.YArray;
        int rangeStartIndex = startIndex;
        // The range arrives in absolute sample indices and is made relative to the source branch's
        // arrays. xFromData_ is read with the same relative indices.
        startIndex = startIndex - pBranch_from.getStartSampleIndex();
        endIndex = endIndex - pBranch_from.getStartSampleIndex();


        SensorData dataY_derivative = Branch.YArray;
        int newValArraySize = endIndex - startIndex + 1;
        Branch.YArray.resize(newValArraySize);
        Branch.XArray.resize(newValArraySize);

        for (int i = startIndex; i <= endIndex; i++) {

            float dy, dx;
            float X0 = xFromData_.get(i);

            // The first point uses the forward difference to the next sample, and every other
            // point uses the backward difference, so the range needs at least two samples.
            if (i == startIndex) {
                dy = Y.get(i + 1) - Y.get(i);
                dx = (xFromData_.get(i + 1) - xFromData_.get(i)) * xFromData_deltaTimeFactor;
            } else {
                dy = Y.get(i) - Y.get(i - 1);
                dx = (xFromData_.get(i) - xFromData_.get(i - 1)) * xFromData_deltaTimeFactor;
            }
            float m = 0;
            // A zero x step gives 1 when y is also unchanged, and otherwise Float.MAX_VALUE,
            // whatever the sign of dy.
            if (dx == 0)
                if (dy == 0)
                    m = 1;
                else
                    m = Float.MAX_VALUE;
            else
                m = dy / dx; // calculate the slope.
            Branch.XArray.add(X0);
            dataY_derivative.add_updateMinMax(m); //save the slope.
            signalProgress(pCallParent, i - rangeStartIndex);
        }
        // Called once, after all points have been added.
        Branch.calculateMidPointsIndexes();

    }


    /**
     * Mean product of deviations. X is indexed from start1 while Y is indexed from 0, so Y[0]
     * pairs with X[start1].
     */
    public static double Cov(float[] X, float[] Y, int start1, int end1, double mean1, double mean2) {
        double value = 0;
        for (int i = start1; i <= end1; i++)
            value += (X[i] - mean1) * (Y[i - start1] - mean2);
        return value / (end1 - start1 + 1);
    }


    /**
     * Population variance: it divides by the count of the inclusive range, not by count - 1.
     */
    private static double Var(float[] values, int start1, int end1, double mean1) {
        double value = 0;
        int nPoint = end1 - start1 + 1;

        if (nPoint <= 0)
            return 0;

        for (int i = start1; i <= end1; i++) {
            // Indices past the array end are skipped, but the count still includes them.
            if (values.length > i)
                value = value + Math.pow((values[i] - mean1), 2);
        }
        return value / nPoint;
    }


    /////////////////////////
    //-------- TANGENT Function
    /////////////////////////////////////
    static String functionTangent(AS_FunctionCalc pCallParent, CDataBranch FromA, SensorData xFromData, float xDeltaTimeFactor, int range_startIndex, int range_endIndex, int middleIndex, CDataBranch FromB) {

        // Builds a straight line through the sample at middleIndex, with the slope taken from one
        // neighbouring sample. It writes the line into FromB over a window of the range, links the
        // two branches by key, and returns the formula text.
        SensorData Y = FromA.YArray;
        float slope;

        // At the range start, the slope uses the next sample; everywhere else it uses the previous
        // one.
        if (middleIndex == range_startIndex)
            slope = (Y.get(middleIndex + 1) - Y.get(middleIndex)) / ((xFromData.get(middleIndex + 1) - xFromData.get(middleIndex)) * xDeltaTimeFactor);

        else
            slope = (Y.get(middleIndex) - Y.get(middleIndex - 1)) / ((xFromData.get(middleIndex) - xFromData.get(middleIndex - 1)) * xDeltaTimeFactor);


        float pointA = xFromData.get(middleIndex);
        float pointY = Y.get(middleIndex);
        // The intercept is chosen so that the line passes through (scaled x, y) at middleIndex.
        float y_model = pointY - slope * pointA * xDeltaTimeFactor; //y =b


        // take a window of samples around the middle index, limited to the range
        float samples = ((range_endIndex - range_startIndex + 1) * PART_OF_SCREEN_FOR_TANGENT) / 2;
        // The half-width equals the range size. For the range 0..9 with middle 4: samples = 10,
        // max(-6, 0) = 0 and min(14, 9) = 9.
        int pointA_idx = (int) Math.max(middleIndex - samples, range_startIndex);
        int pointB_idx = (int) Math.min(middleIndex + samples, range_endIndex);


        // A window of four or fewer samples keeps the original range instead.
        if (pointB_idx - pointA_idx > 3) {
            range_startIndex = pointA_idx;
            range_endIndex = pointB_idx;
        }

        //Fill Nex line
        int newValArraySize = range_endIndex - range_startIndex + 1;
        FromB.XArray.resize(newValArraySize);
        FromB.YArray.resize(newValArraySize);
        // The start index is stored in absolute terms, as FromA's own start plus the offset into
        // FromA's arrays.
        FromB.setStartSampleIndex(FromA.getStartSampleIndex() + range_startIndex);
        // The branches are linked both ways: FromB records FromA as its father, and FromA adds
        // FromB's key.
        FromB.setFatherSyncBranchKey(FromA.m_key);
        FromA.addSyncBranhcKeyValue(FromB.m_key);
        for (int i = range_startIndex; i <= range_endIndex; i++) {
            FromB.XArray.add(xFromData.get(i));
            // Uses the same scaled x as the intercept, so the line meets FromA's sample at
            // middleIndex.
            FromB.YArray.add(xFromData.get(i) * slope * xDeltaTimeFactor + y_model);
            signalProgress(pCallParent, i);
        }


        String str = "";
        // The intercept is printed after a fixed "+", with roundFloat supplying the minus sign of
        // a negative value.
        str = "f(x) = " + roundFloat(slope) + "*X + " + roundFloat(y_model);

        return str;
    }


    /**
     * Computes the same slope, intercept, window, branch links and text as functionTangent: a line
     * through the sample at middleIndex, written into FromB.
     */
    static public String functionParallelLine( AS_FunctionCalc pCallParent, CDataBranch FromA, SensorData xFromData, float xDeltaTimeFactor, int range_startIndex, int range_endIndex, int middleIndex, CDataBranch FromB) {

        SensorData Y = FromA.YArray;
        float slope;

        if (middleIndex == range_startIndex)
            slope = (Y.get(middleIndex + 1) - Y.get(middleIndex)) / ((xFromData.get(middleIndex + 1) - xFromData.get(middleIndex)) * xDeltaTimeFactor);

        else
            slope = (Y.get(middleIndex) - Y.get(middleIndex - 1)) / ((xFromData.get(middleIndex) - xFromData.get(middleIndex - 1)) * xDeltaTimeFactor);


        float pointA = xFromData.get(middleIndex);
        float pointY = Y.get(middleIndex);
        float y_model = pointY - slope * pointA * xDeltaTimeFactor; //y =b


        // take a window of samples around the middle index, limited to the range
        float samples = ((range_endIndex - range_startIndex + 1) * PART_OF_SCREEN_FOR_TANGENT) / 2;
        int pointA_idx = (int) Math.max(middleIndex - samples, range_startIndex);
        int pointB_idx = (int) Math.min(middleIndex + samples, range_endIndex);


        if (pointB_idx - pointA_idx > 3) {
            range_startIndex = pointA_idx;
            range_endIndex = pointB_idx;
        }

        //Fill Nex line
        int newValArraySize = range_endIndex - range_startIndex + 1;
        FromB.XArray.resize(newValArraySize);
        FromB.YArray.resize(newValArraySize);
        FromB.setStartSampleIndex(FromA.getStartSampleIndex() + range_startIndex);
        FromB.setFatherSyncBranchKey(FromA.m_key);
        FromA.addSyncBranhcKeyValue(FromB.m_key);
        for (int i = range_startIndex; i <= range_endIndex; i++) {
            FromB.XArray.add(xFromData.get(i));
            FromB.YArray.add(xFromData.get(i) * slope * xDeltaTimeFactor + y_model);
            signalProgress(pCallParent, i);
        }


        String str = "";
        str = "f(x) = " + roundFloat(slope) + "*X + " + roundFloat(y_model);

        return str;
    }


    /**
     * Magnitude spectrum of FromA's Y values over the range: it zero-pads them to a power-of-two
     * length, transforms them, and writes frequency and magnitude into FromB for the first half of
     * the bins.
     */
    static void functionFourier( AS_FunctionCalc pCallParent, CDataBranch FromA, float samplePeriod, int range_startIndex, int range_endIndex, CDataBranch FromB) {

        SensorData Y = FromA.YArray;

        int m_succ1;

        int dataLength = (range_endIndex - range_startIndex) + 1;
        int FFTLength;

        // round the length up to a power of two
        if (dataLength > 1) {
            // For n samples, this takes floor(log2(n - 1)) + 1 as the exponent: n = 5 gives 8, and
            // n = 4 gives 4.
            m_succ1 = (int) (Math.log((double) (dataLength - 1)) / Math.log((double) 2));
            FFTLength = (int) Math.pow((double) 2, (double) (m_succ1 + 1));
        } else
            FFTLength = dataLength;

        float aiRealData[] = new float[FFTLength];
        float aiImgData[] = new float[FFTLength];

        // Slots past dataLength keep Java's default 0, which pads the input with zeros, and the
        // imaginary part starts all zero.
        for (int idx = 0; idx < dataLength; idx++)
            aiRealData[idx] = Y.get(range_startIndex + idx);


        FFT objFFT = new FFT(FFTLength);
        // The results are read back from the same two arrays after this call.
        objFFT.fft(aiRealData, aiImgData);


        SensorData dataX = FromB.XArray;
        SensorData dataY = FromB.YArray;
        // Only the first half of the bins is kept, because for real input the upper half mirrors
        // the lower half.
        int samples_ = FFTLength / 2;
        dataX.resize(samples_);
        dataY.resize(samples_);
        // FromB's rate is set to a fixed value, separate from the source branch's rate.
        FromB.m_enRate = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;


        // Bin 0 is written as frequency 0 with magnitude 0, not with its transformed value.
        dataX.add_updateMinMax(0);
        dataY.add_updateMinMax(0);

        // Bin spacing is 1 / (samplePeriod * FFTLength): a period of 0.01 with length 8 gives 12.5
        // per bin.
        float localStep = 1.0f / samplePeriod / FFTLength;
        float localX = 0;

        // Bins 1 through FFTLength / 2 - 1 are written, each at frequency i times the step.
        for (int i = 1; i < samples_; i++) {
            localX = i * localStep;
            dataX.add_updateMinMax(localX);

            // magnitude of the i-th frequency bin
            float y = (float) Math.sqrt(aiRealData[i] * aiRealData[i] + aiImgData[i] * aiImgData[i]);
            dataY.add_updateMinMax(y);
            signalProgress(pCallParent, i);
        }
    }

}
