package fourier.milab;

import com.talvatra.lab_mate.EnumExperimentRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules of CMathFunctions that the function jobs rest on: the curve fits, the
 * derivative, the integral, the Fourier transform and the statistics, with their edge cases. The
 * expected values are worked out by hand in each comment.
 */
@RunWith(RobolectricTestRunner.class)
public class CMathFunctionsTest {

    private static final float EPS = 1e-4f;
    private static final String SQ = "²";

    // ------------------------------------------------------------------ fits

    @Test
    public void linearFitTakesTheSectionAndCanDrawOverTheWholeSeries() {
        // X 0, 2, 4 scaled by 0.5 → x 0, 1, 2; y 1, 3, 5: slope (3·13 − 3·9)/(3·5 − 9) = 2,
        // intercept (9 − 2·3)/3 = 1. The fourth point (3, 100) is outside the section.
        CLogic.SensorData x = data(0, 2, 4, 6);
        CLogic.SensorData y = data(1, 3, 5, 100);
        SectionIndexes section = new SectionIndexes(0, 2);
        CLogic.SensorData newX = new CLogic.SensorData(0);
        CLogic.SensorData newY = new CLogic.SensorData(0);
        String label = CMathFunctions.curveFitLinearRegression(null, y, x, 0.5f, section, newY, newX, SQ, false);
        assertEquals("f(x) = 2*X + 1   R² = 1", label);
        assertEquals(2, section.getSlope(), EPS);
        assertEquals(1, section.getYIntercept(), EPS);
        assertValues(newX, 0, 2, 4);
        assertValues(newY, 1, 3, 5);

        // Drawn over the whole series, the line reaches 2·3 + 1 = 7 at the fourth point. A negative
        // intercept is written with its own sign: y = −x − 1.5 gives "- 1.5".
        CMathFunctions.curveFitLinearRegression(null, y, x, 0.5f, new SectionIndexes(0, 2), newY, newX, SQ, true);
        assertValues(newY, 1, 3, 5, 7);
        String negative = CMathFunctions.curveFitLinearRegression(null, data(-1.5f, -2.5f), data(0, 1), 1,
                new SectionIndexes(0, 1), new CLogic.SensorData(0), new CLogic.SensorData(0), SQ, false);
        assertTrue(negative, negative.startsWith("f(x) = -1*X - 1.5"));
    }

    @Test
    public void linearFitOfOneRepeatedXDividesByZeroWithoutThrowing() {
        // All x = 1: both the numerator (3·6 − 3·6) and the denominator (3·3 − 9) are 0 → NaN.
        SectionIndexes section = new SectionIndexes(0, 2);
        CLogic.SensorData newY = new CLogic.SensorData(0);
        CMathFunctions.curveFitLinearRegression(null, data(1, 2, 3), data(1, 1, 1), 1, section, newY, new CLogic.SensorData(0), SQ, false);
        assertTrue(Float.isNaN(section.getSlope()));
        assertTrue(Float.isNaN(newY.get(0)));
    }

    @Test
    public void polynomialFitIsExactOnAParabolaAndNeedsTwoPoints() {
        // y = 1 − 2x + 0.5x² at x = 0..4: 1, −0.5, −1, −0.5, 1; three coefficients.
        CLogic.SensorData newX = new CLogic.SensorData(0);
        CLogic.SensorData newY = new CLogic.SensorData(0);
        String label = CMathFunctions.CurveFitPolynomialRegression(null, data(1, -0.5f, -1, -0.5f, 1), data(0, 1, 2, 3, 4), 1,
                0, 4, newY, newX, 3, SQ);
        assertEquals("f(x) = 0.5X^2 -2X +1   R² = 1", label);
        assertValues(newY, 1, -0.5f, -1, -0.5f, 1);

        // One recorded point is too few: an empty label and emptied outputs.
        assertEquals("", CMathFunctions.CurveFitPolynomialRegression(null, data(4), data(0), 1, 0, 0, newY, newX, 3, SQ));
        assertEquals(0, newY.getProcessedDataSize());
    }

    @Test
    public void exponentialFitNeedsOneBlockOfPositiveValues() {
        // y = 2eˣ at x = 1, 2: ln y = ln 2 + x → b = 1, A = 2.
        CLogic.SensorData newY = new CLogic.SensorData(0);
        float e = (float) Math.E;
        String label = CMathFunctions.CurveFitExponentRegression(null, data(2 * e, 2 * e * e), data(1, 2), 1, 0, 1, newY,
                new CLogic.SensorData(0), SQ);
        assertEquals("f(x)=2*e^(1X)   R² = 1", label);
        assertValues(newY, 2 * e, 2 * e * e);
        // a non-positive value before the block is left out, and X at or below 0 takes part
        label = CMathFunctions.CurveFitExponentRegression(null, data(-1, 2 / e, 2, 2 * e), data(-2, -1, 0, 1), 1, 0, 3,
                new CLogic.SensorData(0), new CLogic.SensorData(0), SQ);
        assertTrue(label, label.startsWith("f(x)=2*e^(1X)"));

        // No positive value, positive values again after a non-positive one, or a single point.
        assertEquals("", exponentialFit(data(-1, -2, 0)));
        assertEquals("", exponentialFit(data(1, -1, 1)));
        assertEquals("", exponentialFit(data(5)));
    }

    @Test
    public void powerFitNeedsPositiveValuesAndTwoPoints() {
        // y = 3x² at x = 1, 2, 3: ln y = ln 3 + 2 ln x → b = 2, A = 3.
        CDataBranch fit = branch();
        String label = CMathFunctions.CurveFitPowerRegression(null, data(3, 12, 27), data(1, 2, 3), 1, 0, 2, fit, SQ);
        assertTrue(label, label.startsWith("f(x) = 3 * X ^ 2"));
        assertValues(fit.YArray, 3, 12, 27);

        assertNull(CMathFunctions.CurveFitPowerRegression(null, data(3, 12), data(-1, 2), 1, 0, 1, branch(), SQ));
        assertNull(CMathFunctions.CurveFitPowerRegression(null, data(0, 12), data(1, 2), 1, 0, 1, branch(), SQ));
        assertEquals("", CMathFunctions.CurveFitPowerRegression(null, data(3), data(1), 1, 0, 0, branch(), SQ));
    }

    // ------------------------------------------------------------------ derivative, integral, arithmetic

    @Test
    public void derivativeIsAForwardThenBackwardDifference() {
        // X 0..3 at 0.5 s a sample, y 1, 2, 4, 7: (2−1)/.5 forward at the first sample, then
        // (2−1)/.5, (4−2)/.5, (7−4)/.5 backward, one point a sample of the range.
        CDataBranch from = branch(data(0, 1, 2, 3), data(1, 2, 4, 7));
        CDataBranch derivative = branch();
        CMathFunctions.functionDerivative(null, from, from.XArray, 0.5f, 0, 3, derivative);
        assertValues(derivative.YArray, 2, 2, 4, 6);
        assertValues(derivative.XArray, 0, 1, 2, 3);
    }

    @Test
    public void derivativeOverARepeatedXDoesNotDivideByZero() {
        // x 0, 1, 1, 1, 2 and y 0, 1, 1, 5, 6: no change over no time gives 1, a change over no time
        // Float.MAX_VALUE.
        CDataBranch from = branch(data(0, 1, 1, 1, 2), data(0, 1, 1, 5, 6));
        CDataBranch derivative = branch();
        CMathFunctions.functionDerivative(null, from, from.XArray, 1, 0, 4, derivative);
        assertEquals(1, derivative.YArray.get(1), EPS);
        assertEquals(1, derivative.YArray.get(2), EPS);
        assertEquals(Float.MAX_VALUE, derivative.YArray.get(3), 0);
    }

    @Test
    public void integralAddsTrapezoidsToTheStartingPoint() {
        // y 1, 2, 4, 7 at 0.5 s: trapezoids .75, 1.5, 2.75 → running 0.75, 2.25, 5; times 2 plus
        // the starting point 10.
        CLogic.SensorData newX = new CLogic.SensorData(0);
        CLogic.SensorData newY = new CLogic.SensorData(0);
        CMathFunctions.functionIntegral(null, data(1, 2, 4, 7), data(0, 1, 2, 3), 0.5f, 0, 3, newY, newX, 10, 2);
        assertValues(newY, 10, 11.5f, 14.5f, 20);
        assertValues(newX, 0, 1, 2, 3);

        // A single sample gives the starting point alone.
        CMathFunctions.functionIntegral(null, data(1, 2), data(0, 1), 0.5f, 1, 1, newY, newX, 10, 2);
        assertValues(newY, 10);
    }

    @Test
    public void divideByAZeroPlotGivesInfinityOrNaN() {
        // 1/0 = ∞, 0/0 = NaN, 2·2/(1·1) = 4 with the left factor 2.
        CLogic.SensorData newY = new CLogic.SensorData(0);
        CLogic.SensorData x = data(0, 1, 2);
        CMathFunctions.functionDivide(null, data(1, 0, 2), x, data(0, 0, 1), x, 0, 2, newY, new CLogic.SensorData(0), 2, 1);
        assertEquals(Float.POSITIVE_INFINITY, newY.get(0), 0);
        assertTrue(Float.isNaN(newY.get(1)));
        assertEquals(4, newY.get(2), EPS);
    }

    // ------------------------------------------------------------------ Fourier transform

    @Test
    public void fourierTransformPadsToAPowerOfTwo() {
        // Five ones padded with zeros to 8: |X[k]| = |sin(5πk/8) / sin(πk/8)| → 1+√2, 1, √2−1 for
        // k = 1..3; bin 0 is written as 0. At 0.5 s a sample the bins are 1/(0.5·8) = 0.25 Hz apart.
        CDataBranch from = branch(data(0, 1, 2, 3, 4), data(1, 1, 1, 1, 1));
        CDataBranch spectrum = branch();
        CMathFunctions.functionFourier(null, from, 0.5f, 0, 4, spectrum);
        assertValues(spectrum.XArray, 0, 0.25f, 0.5f, 0.75f);
        assertValues(spectrum.YArray, 0, (float) (1 + Math.sqrt(2)), 1, (float) (Math.sqrt(2) - 1));
        assertEquals(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, spectrum.getRate());

        // A single sample has no spectrum.
        CDataBranch single = branch();
        CMathFunctions.functionFourier(null, from, 0.5f, 2, 2, single);
        assertEquals(0, single.YArray.getProcessedDataSize());
    }

    // ------------------------------------------------------------------ statistics

    @Test
    public void statisticsOfARangeAndOfAnEmptyOne() {
        // y 1, 2, 3 at 10 samples/s: mean 2, median 2, σ = √(2/3), area (6 − (1 + 3)/2)·0.1 = 0.4.
        float[] x = {0, 1, 2};
        float[] y = {1, 2, 3};
        CMathFunctions.Statistics s = new CMathFunctions.Statistics(x, y, 0, 2, EnumExperimentRate.RATE_CODE_10_PER_SECOND);
        assertEquals(1, s.mMin, EPS);
        assertEquals(3, s.mMax, EPS);
        assertEquals(6, s.mSum, EPS);
        assertEquals(2, s.mAverage, EPS);
        assertEquals(2, s.mMedian, EPS);
        assertEquals(Math.sqrt(2.0 / 3), s.mStandardDeviation, EPS);
        assertEquals(0.4, s.mArea, EPS);
        assertEquals(3, s.mSamples);

        // One sample has no area; a reversed range leaves everything 0 and no rate.
        assertEquals(0, new CMathFunctions.Statistics(x, y, 1, 1, EnumExperimentRate.RATE_CODE_10_PER_SECOND).mArea, EPS);
        CMathFunctions.Statistics none = new CMathFunctions.Statistics(x, y, 2, 1, EnumExperimentRate.RATE_CODE_10_PER_SECOND);
        assertEquals(0, none.mSamples);
        assertEquals(0, none.mSum, 0);
        assertNull(none.mRate);
    }

    // ------------------------------------------------------------------ helpers

    private static String exponentialFit(CLogic.SensorData y) {
        float[] xs = new float[y.getProcessedDataSize()];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = i + 1;
        }
        return CMathFunctions.CurveFitExponentRegression(null, y, data(xs), 1, 0, xs.length - 1, new CLogic.SensorData(0),
                new CLogic.SensorData(0), SQ);
    }

    private static CLogic.SensorData data(float... values) {
        CLogic.SensorData data = new CLogic.SensorData(values.length);
        for (float v : values) {
            data.add_updateMinMax(v);
        }
        return data;
    }

    private static CDataBranch branch() {
        return branch(new CLogic.SensorData(0), new CLogic.SensorData(0));
    }

    private static CDataBranch branch(CLogic.SensorData x, CLogic.SensorData y) {
        return new CDataBranch(-1, x, y, null, null, CMiLabDef.enDataOrigen.FUNCTION, false);
    }

    private static void assertValues(CLogic.SensorData data, float... expected) {
        assertEquals(expected.length, data.getProcessedDataSize());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("value " + i, expected[i], data.get(i), 1e-3f);
        }
    }
}
