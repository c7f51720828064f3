package fourier.milab;

import android.graphics.drawable.GradientDrawable;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.talvatra.lab_mate.EnumExperimentRate.*;
import static com.talvatra.lab_mate.EnumSamplingRateUnit.samplesPerHour;
import static com.talvatra.lab_mate.EnumSamplingRateUnit.samplesPerMinute;
import static com.talvatra.lab_mate.EnumSamplingRateUnit.samplesPerSecond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of CMiLabDef the jobs rest on: the interval of a rate, the unit prefixes, the number
 * format of the axes and tables, and the plot colours. Expected values are worked out by hand from
 * EnumExperimentRate and EnumSamplingRateUnit. Robolectric is needed for the settings icons, which
 * are read from the app's resources.
 */
@RunWith(RobolectricTestRunner.class)
public class CMiLabDefTest {

    // Time unit codes as the graph (getTimeUnitString), the table (setTimeUnitNameAndMultiplayer)
    // and CBlackBoxHandler read CLogic.ExperimentInterval.DefaultUnit.
    private static final short SEC = 3, MIN = 4, HOURS = 5;

    private static double secondsPerUnit(short unit) {
        switch (unit) {
            case SEC: return 1;
            case MIN: return 60;
            case HOURS: return 3600;
            default: throw new AssertionError("unknown time unit " + unit);
        }
    }

    /** Interval in seconds, then the unit the graph labels the time axis in. */
    private static void expect(Map<EnumExperimentRate, double[]> table, EnumExperimentRate rate, double seconds, short unit) {
        table.put(rate, new double[] {seconds, unit});
    }

    private static void assertInterval(String what, double seconds, short unit, CLogic.ExperimentInterval interval) {
        assertEquals(what + ": seconds", seconds, interval.TimeInterval, seconds * 1e-6);
        assertEquals(what + ": unit", unit, interval.DefaultUnit);
        // sample index * TimeMultiplier is the time the graph and the cursor show, in that unit
        assertEquals(what + ": multiplier", seconds / secondsPerUnit(unit), interval.TimeMultiplier, seconds * 1e-6);
    }

    @Test
    public void everyRateGivesItsIntervalInSecondsAndTheUnitTheGraphShows() {
        Map<EnumExperimentRate, double[]> table = new EnumMap<>(EnumExperimentRate.class);
        // manual sampling has no clock: the X axis counts samples
        expect(table, RATE_CODE_MANUAL, 1, SEC);
        // the graph shows the hour rate in hours and rates up to every minute in minutes
        expect(table, RATE_CODE_EVERY_1_HOUR, 3600, HOURS);
        expect(table, RATE_CODE_EVERY_30_MINUTES, 1800, MIN);
        expect(table, RATE_CODE_EVERY_10_MINUTES, 600, MIN);
        expect(table, RATE_CODE_EVERY_1_MINUTE, 60, MIN);
        expect(table, RATE_CODE_EVERY_10_SECONDS, 10, SEC);
        expect(table, RATE_CODE_EVERY_1_SECOND, 1, SEC);
        expect(table, RATE_CODE_10_PER_SECOND, 0.1, SEC);
        expect(table, RATE_CODE_25_PER_SECOND, 0.04, SEC);
        expect(table, RATE_CODE_50_PER_SECOND, 0.02, SEC);
        expect(table, RATE_CODE_100_PER_SECOND, 0.01, SEC);
        expect(table, RATE_CODE_500_PER_SECOND, 0.002, SEC);
        expect(table, RATE_CODE_1000_PER_SECOND, 0.001, SEC);
        expect(table, RATE_CODE_10000_PER_SECOND, 0.0001, SEC);
        expect(table, RATE_CODE_50000_PER_SECOND, 0.00002, SEC);
        expect(table, RATE_CODE_100000_PER_SECOND, 0.00001, SEC);
        // a ceiling only: the fastest interval
        expect(table, RATE_CODE_MAX_RATE, 0.00001, SEC);
        // listed after MAX_RATE, so the graph labels both in seconds
        expect(table, RATE_CODE_EVERY_6_MINUTES, 360, SEC);
        expect(table, RATE_CODE_EVERY_6_SECONDS, 6, SEC);

        for (EnumExperimentRate rate : EnumExperimentRate.values()) {
            double[] expected = table.get(rate);
            assertNotNull("no expected interval for " + rate.name(), expected);
            assertInterval(rate.name(), expected[0], (short) expected[1], CMiLabDef.GetExperimentInterval(rate));
        }
    }

    @Test
    public void aLoggerRateOfAnAppRateGivesThatRatesInterval() {
        // A logger rate as CBlackBoxHandler sends it: per second up to 1 s, per minute up to
        // 1 min, per hour above.
        Object[][] cases = {
            {1, samplesPerHour, RATE_CODE_EVERY_1_HOUR},
            {2, samplesPerHour, RATE_CODE_EVERY_30_MINUTES},
            {6, samplesPerHour, RATE_CODE_EVERY_10_MINUTES},
            {10, samplesPerHour, RATE_CODE_EVERY_6_MINUTES},
            {1, samplesPerMinute, RATE_CODE_EVERY_1_MINUTE},
            {6, samplesPerMinute, RATE_CODE_EVERY_10_SECONDS},
            {10, samplesPerMinute, RATE_CODE_EVERY_6_SECONDS},
            {1, samplesPerSecond, RATE_CODE_EVERY_1_SECOND},
            {10, samplesPerSecond, RATE_CODE_10_PER_SECOND},
            {25, samplesPerSecond, RATE_CODE_25_PER_SECOND},
            {50, samplesPerSecond, RATE_CODE_50_PER_SECOND},
            {100, samplesPerSecond, RATE_CODE_100_PER_SECOND},
            {500, samplesPerSecond, RATE_CODE_500_PER_SECOND},
            {1000, samplesPerSecond, RATE_CODE_1000_PER_SECOND},
            {10000, samplesPerSecond, RATE_CODE_10000_PER_SECOND},
            {50000, samplesPerSecond, RATE_CODE_50000_PER_SECOND},
            {100000, samplesPerSecond, RATE_CODE_100000_PER_SECOND},
        };
        for (Object[] c : cases) {
            String what = c[0] + " " + c[1];
            CLogic.ExperimentInterval expected = CMiLabDef.GetExperimentInterval((EnumExperimentRate) c[2]);
            CLogic.ExperimentInterval actual = CMiLabDef.getExperimentIntervalFromLabmateRate((Integer) c[0], (EnumSamplingRateUnit) c[1]);
            assertInterval(what, expected.TimeInterval, expected.DefaultUnit, actual);
        }
    }

    @Test
    public void anyOtherLoggerRateIsInSecondsBelowAMinuteAndInMinutesBelowAnHour() {
        assertInterval("2 per second", 0.5, SEC, CMiLabDef.getExperimentIntervalFromLabmateRate(2, samplesPerSecond));
        assertInterval("3 per minute", 20, SEC, CMiLabDef.getExperimentIntervalFromLabmateRate(3, samplesPerMinute));
        assertInterval("4 per hour", 900, MIN, CMiLabDef.getExperimentIntervalFromLabmateRate(4, samplesPerHour));
    }

    @Test
    public void eachUnitPrefixKeepsItsStoredCodeFactorAndSymbol() {
        // Experiment files store the prefix by ordinal and read it back with values()[code].
        Object[][] prefixes = {
            {0, CMiLabDef.enUnitState.NANO_UNIT_STATE, 1e-9, "n"},
            {1, CMiLabDef.enUnitState.MICRO_UNIT_STATE, 1e-6, "\u00B5"},
            {2, CMiLabDef.enUnitState.MILLI_UNIT_STATE, 1e-3, "m"},
            {3, CMiLabDef.enUnitState.BASE_UNIT_STATE, 1.0, ""},
            {4, CMiLabDef.enUnitState.KILO_UNIT_STATE, 1e3, "k"},
            {5, CMiLabDef.enUnitState.MEGA_UNIT_STATE, 1e6, "M"},
        };
        for (Object[] p : prefixes) {
            CMiLabDef.enUnitState state = (CMiLabDef.enUnitState) p[1];
            double factor = (Double) p[2];
            assertSame("stored code " + p[0], state, CMiLabDef.enUnitState.values()[(Integer) p[0]]);
            assertEquals(state + " factor", factor, CMiLabDef.getenUnitStateVal(state), factor * 1e-6);
            assertEquals(state + " symbol", p[3], CMiLabDef.GetUnitPrefix(state));
        }
    }

    @Test
    public void aValueInOnePrefixIsMultipliedIntoTheOther() {
        // GetMultiplier(from, to): a value in "from" times it is the value in "to"; CDataBranch
        // passes the prefix values, the graph the prefix states.
        Object[][] cases = {
            {CMiLabDef.enUnitState.BASE_UNIT_STATE, CMiLabDef.enUnitState.MILLI_UNIT_STATE, 1000.0},  // 2 V = 2000 mV
            {CMiLabDef.enUnitState.MILLI_UNIT_STATE, CMiLabDef.enUnitState.BASE_UNIT_STATE, 0.001},
            {CMiLabDef.enUnitState.BASE_UNIT_STATE, CMiLabDef.enUnitState.KILO_UNIT_STATE, 0.001},
            {CMiLabDef.enUnitState.MEGA_UNIT_STATE, CMiLabDef.enUnitState.KILO_UNIT_STATE, 1000.0},
            {CMiLabDef.enUnitState.NANO_UNIT_STATE, CMiLabDef.enUnitState.MICRO_UNIT_STATE, 0.001},
            {CMiLabDef.enUnitState.MICRO_UNIT_STATE, CMiLabDef.enUnitState.MICRO_UNIT_STATE, 1.0},
        };
        for (Object[] c : cases) {
            CMiLabDef.enUnitState from = (CMiLabDef.enUnitState) c[0], to = (CMiLabDef.enUnitState) c[1];
            double expected = (Double) c[2];
            String what = from + " -> " + to;
            assertEquals(what, expected, CMiLabDef.GetMultiplier(from, to), expected * 1e-6);
            assertEquals(what + " (prefix values)", expected,
                    CMiLabDef.GetMultiplier(CMiLabDef.getenUnitStateVal(from), CMiLabDef.getenUnitStateVal(to)), expected * 1e-6);
        }
    }

    @Test
    public void numbersAreRoundedToThePrecisionWithoutTrailingZeros() {
        assertEquals("1.23", CMiLabDef.Double2String_simple(1.23456, 2));
        assertEquals("123.5", CMiLabDef.Double2String_simple(123.456, 1));
        assertEquals("1.5", CMiLabDef.Double2String_simple(1.5, 4));
        assertEquals("2", CMiLabDef.Double2String_simple(2.0, 2));
        assertEquals("0", CMiLabDef.Double2String_simple(0, 3));
        assertEquals("-1.25", CMiLabDef.Double2String_simple(-1.25, 3));
        assertEquals("2.3", CMiLabDef.Double2String_simple(2.3, 2));
        // the graph's X tick of sample 75 at 25 per second
        assertEquals("3", CMiLabDef.Double2String_simple(CMiLabDef.GetExperimentInterval(RATE_CODE_25_PER_SECOND).TimeMultiplier * 75, 2));
        // the third argument forces the sign
        assertEquals("1.5", CMiLabDef.Double2String_simple(1.5, 4, false));
        assertEquals("+1.5", CMiLabDef.Double2String_simple(1.5, 4, true));
        assertEquals("-1.25", CMiLabDef.Double2String_simple(-1.25, 3, true));
        // a value too small for the precision is written with an exponent, and a long one keeps its decimals
        assertEquals("5.00E-04", CMiLabDef.Double2String_simple(0.0005, 2));
        assertEquals("1000000000.25", CMiLabDef.Double2String_simple(1000000000.25, 2));
    }

    @Test
    public void eachMeasurementInTheHomeListGetsItsOwnColourWithAnIconOfThatColour() {
        // What initSensorsColors does for an empty home list (it needs the whole main window):
        // other tests in this JVM may have handed out colours.
        for (int[] sensorColors : ReflectionHelpers.<int[][]>getStaticField(CMiLabDef.class, "m_plotColors"))
            Arrays.fill(sensorColors, 0);
        ReflectionHelpers.setStaticField(CMiLabDef.class, "m_lastPrimaryColorInd", 0);

        // As the measurements dialog colours them: an accelerometer (3 measurements), an empty
        // port, a GPS (6 measurements) and a sensor with 2: 12 measurements, as many as colours.
        int[][] measurements = {{0, 0}, {0, 1}, {0, 2}, {1, 0}, {2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 4}, {2, 5}, {3, 0}, {3, 1}};
        for (int[] m : measurements) {
            if (m[0] == 1)
                CMiLabDef.setPlotColorsForExternalSensor(1, null);
            else
                CMiLabDef.setPlotColorsForInternalSensor(m[0], m[1]);
        }
        // confirming the dialog again changes no colour
        CMiLabDef.setPlotColorsForInternalSensor(0, 0);
        CMiLabDef.setPlotColorsForExternalSensor(1, null);

        Set<Integer> colours = new HashSet<>();
        Set<Integer> icons = new HashSet<>();
        for (int[] m : measurements) {
            String what = "sensor " + m[0] + " measurement " + m[1];
            int colour = CMiLabDef.getPlotColor(m[0], m[1]);
            assertTrue(what + " shares its colour", colours.add(colour));
            int icon = CMiLabDef.getDrawableForPrimaryPlotColor(colour);
            assertTrue(what + " shares its icon", icons.add(icon));
            GradientDrawable drawable = (GradientDrawable) RuntimeEnvironment.getApplication().getDrawable(icon);
            assertEquals(what + " icon colour", colour, drawable.getColor().getDefaultColor());
        }
    }

    @Test
    public void theDataSetsOfAnOpenedExperimentTakeTheSecondaryColoursInTurn() {
        // CGraphWindow resets the index after opening an experiment
        CMiLabDef.m_lastSecondaryColorInd = 0;
        int first = CMiLabDef.getNextSecondaryPlotColor();
        Set<Integer> colours = new HashSet<>(Arrays.asList(first));
        for (int i = 1; i < 12; i++)
            assertTrue("data set " + i + " shares its colour", colours.add(CMiLabDef.getNextSecondaryPlotColor()));
        assertEquals("the 13th starts over", first, CMiLabDef.getNextSecondaryPlotColor());
    }
}
