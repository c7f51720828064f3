package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fourier.milab.graphutils.GraphUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Functions on a plot (quick icons, the functions list and its setup dialog), statistics
 * between the cursors and blood-pressure analysis, on recorded runs with known samples. A run
 * is put in the data manager as the recording path builds it (X = sample index, Y through
 * add_updateMinMax, a branch per sensor in a new folder) and shown as an opened run is.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {

    private static final float EPS = 1e-4f;

    private MilabHost host;
    private CDataFolder folder;

    @Before
    public void startWithoutLogger() {
        host = MilabHost.start();
        CLogic logic = CLogic.getInstance();
        folder = new CDataFolder(logic.m_dataManager, false, false);
        logic.m_dataManager.addDataFolder(folder);
    }

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    // ---------------------------------------------------------------- functions on a plot

    /** Fit: the linear-fit icon, then a polynomial of the order chosen in the setup dialog. */
    @Test
    public void fitsAddTheFittedCurveAsANewPlot() throws Exception {
        // y = 1, 3, 5, 6 at t = 0..3 s: slope (4·31 − 6·15)/(4·14 − 36) = 1.7,
        // intercept (15 − 1.7·6)/4 = 1.2; R² = 1 − 0.3/14.75 = 0.98.
        CDataBranch run = record("Volt", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, 1, 3, 5, 6);
        showRun();

        host.main.findViewById(R.id.func1).performClick();
        CDataBranch line = awaitNewBranch(folder, 1);
        String sq = host.main.getString(R.string.square);
        assertEquals("f(x) = 1.7*X + 1.2   R" + sq + " = 0.98", line.getBranchName());
        assertSamples(line, new float[]{0, 1, 2, 3}, new float[]{1.2f, 2.9f, 4.6f, 6.3f});
        assertEquals(CMiLabDef.enDataOrigen.FUNCTION, line.getDataOrigen());
        assertTrue(host.main.GetGraphWindow().getAllPlotNames().contains(line.getBranchName()));

        // Polynomial (row 3), order "2" in the dialog: least squares on 1, x, x² gives
        // 0.95 + 2.45x − 0.25x², residuals .05 −.15 .15 −.05, R² = 1 − 0.05/14.75 = 0.997.
        row(CFunctionsSetupDialog.CURVE_FIT_POLYNOMIAL_INDEX).findViewById(R.id.btn_open_dialog).performClick();
        host.idle(200);
        Dialog setup = setupDialog();
        assertTrue(setup.isShowing());
        ((Spinner) setup.findViewById(R.id.dialog_math_functions_spinner_plots1)).setSelection(0);
        ((Spinner) setup.findViewById(R.id.dialog_math_functions_spinner_choose_order)).setSelection(1);
        setup.findViewById(R.id.dialog_math_functions_btn_ok).performClick();
        CDataBranch poly = awaitNewBranch(folder, 2);
        assertEquals("f(x) = -0.25X^2 +2.45X +0.95   R" + sq + " = 0.997", poly.getBranchName());
        assertSamples(poly, new float[]{0, 1, 2, 3}, new float[]{0.95f, 3.15f, 4.85f, 6.05f});
        assertTrue(host.main.GetGraphWindow().getAllPlotNames().contains(poly.getBranchName()));

        // A linear fit between the cursors at samples 1 and 3 starts at sample 1.
        tapSample(run, 1);
        tapSample(run, 3);
        host.main.findViewById(R.id.func1).performClick();
        CDataBranch ranged = awaitNewBranch(folder, 3);
        assertEquals(3, ranged.getNumOfSamples());
        assertEquals(1, ranged.getStartSampleIndex());
    }

    /** Derivative and integral quick icons, at 10 samples/s so the sample time counts. */
    @Test
    public void derivativeAndIntegralIconsAddTheirPlots() throws Exception {
        // y = 1, 2, 4, 7, 11 at t = 0, .1, .2, .3, .4 s.
        CDataBranch run = record("Volt", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_10_PER_SECOND, 1, 2, 4, 7, 11);
        showRun();

        // First point a forward difference, the others backward: 1/.1, 1/.1, 2/.1, 3/.1, 4/.1.
        host.main.findViewById(R.id.func2).performClick();
        CDataBranch derivative = awaitNewBranch(folder, 1);
        assertSamples(derivative, new float[]{0, 1, 2, 3, 4}, new float[]{10, 10, 20, 30, 40});

        // With two plots shown the icons work on the one under the first cursor. The icon's
        // integral starts at A = 1 with factor B = 1: trapezoids of .1 s add .15, .3, .55, .9 →
        // 1, 1.15, 1.45, 2, 2.9.
        tapSample(run, 4);
        assertEquals(run, host.main.GetGraphWindow().m_Cursor1Data.m_CursorBranch);
        host.main.findViewById(R.id.func3).performClick();
        CDataBranch integral = awaitNewBranch(folder, 2);
        assertSamples(integral, new float[]{0, 1, 2, 3, 4}, new float[]{1, 1.15f, 1.45f, 2, 2.9f});
        assertTrue(host.main.GetGraphWindow().getAllPlotNames().contains(integral.getBranchName()));
    }

    /** Arithmetic on two plots: subtract, with the plots and coefficients chosen in the dialog. */
    @Test
    public void subtractOfTwoPlotsUsesTheDialogsPlotsAndCoefficients() {
        record("A", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, 1, 2, 3, 4);
        record("B", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, 4, 3, 2, 1);
        showRun();

        row(CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX).findViewById(R.id.btn_open_dialog).performClick();
        host.idle(200);
        Dialog setup = setupDialog();
        assertTrue(setup.isShowing());
        ((Spinner) setup.findViewById(R.id.dialog_math_functions_spinner_plots1)).setSelection(0);
        ((Spinner) setup.findViewById(R.id.dialog_math_functions_spinner_plots2)).setSelection(1);
        ((EditText) setup.findViewById(R.id.dialog_math_functions_et_argument1)).setText("2");
        ((EditText) setup.findViewById(R.id.dialog_math_functions_et_argument2)).setText("1");
        String name = ((EditText) setup.findViewById(R.id.dialog_math_functions_et_name)).getText().toString();
        setup.findViewById(R.id.dialog_math_functions_btn_ok).performClick();

        // 2·A − 1·B = 2−4, 4−3, 6−2, 8−1.
        CDataBranch difference = awaitNewBranch(folder, 2);
        assertEquals(name, difference.getBranchName());
        assertSamples(difference, new float[]{0, 1, 2, 3}, new float[]{-2, 1, 4, 7});
        assertTrue(host.main.GetGraphWindow().getAllPlotNames().contains(name));
    }

    /** The dialog's plots are the ones picked when a function plot is drawn after its source. */
    @Test
    public void subtractUsesThePickedPlotsWhenAFunctionPlotStandsBetweenThem() throws Exception {
        CDataBranch derivative = showTwoWithADerivativeOfTheFirst(new float[]{1, 2, 3, 4}, new float[]{4, 3, 2, 1});
        assertEquals(Arrays.asList("A", derivative.getBranchName(), "B"), host.main.GetGraphWindow().getAllPlotNames());

        row(CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_SUBTRACT_INDEX).findViewById(R.id.btn_open_dialog).performClick();
        host.idle(200);
        Dialog setup = setupDialog();
        ((Spinner) setup.findViewById(R.id.dialog_math_functions_spinner_plots1)).setSelection(0);
        ((Spinner) setup.findViewById(R.id.dialog_math_functions_spinner_plots2)).setSelection(2);
        ((EditText) setup.findViewById(R.id.dialog_math_functions_et_argument1)).setText("2");
        ((EditText) setup.findViewById(R.id.dialog_math_functions_et_argument2)).setText("1");
        setup.findViewById(R.id.dialog_math_functions_btn_ok).performClick();

        // 2·A − 1·B, not 2·A − 1·A'.
        assertSamples(awaitNewBranch(folder, 3), new float[]{0, 1, 2, 3}, new float[]{-2, 1, 4, 7});
    }

    /** With another plot as the X axis, a fit is made against that plot, also after a function plot. */
    @Test
    public void aFitAgainstAnotherPlotAsTheXAxisUsesThatPlotWhenAFunctionPlotStandsBeforeIt() throws Exception {
        showTwoWithADerivativeOfTheFirst(new float[]{1, 3, 5, 6}, new float[]{3, 2, 1, 0});
        CDataBranch a = folder.getDataBranch_byIndex(0);

        // The graph drawer lists time, A and B (not the derivative); B's row makes plot 2 the X axis.
        host.main.getGraphDrawerOpenCloseImageView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        host.idle(500);
        host.main.getListViewForDrawer().getChildAt(2).findViewById(R.id.container).performClick();
        host.idle(500);
        assertEquals(2, host.main.GetGraphWindow().getXAxisPlotIndex());

        // A over B (3 − t): the fit over time, 1.2 + 1.7t, becomes 6.3 − 1.7x.
        tapSample(a, 0);
        tapSample(a, 3);
        host.main.findViewById(R.id.func1).performClick();
        assertEquals("f(x) = -1.7*X + 6.3   R" + host.main.getString(R.string.square) + " = 0.98", awaitNewBranch(folder, 3).getBranchName());
    }

    /** Tangent at the first cursor (list row 20, usable only once a cursor is placed). */
    @Test
    public void tangentAtTheCursorIsAddedAsALine() throws Exception {
        CDataBranch run = record("Volt", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, 1, 2, 4, 7, 11, 16);
        showRun();
        tapSample(run, 3);
        assertEquals(3, host.main.GetGraphWindow().m_Cursor1Data.m_SampleIndex);

        TextView tangentRow = row(CFunctionsSetupDialog.EXPONENTIAL_FUNCTIONS_TANGENT_INDEX).findViewById(R.id.tv_header);
        assertTrue(tangentRow.isEnabled());
        tangentRow.performClick();

        // Backward slope at sample 3: (7 − 4)/1 = 3; through (3, 7): b = 7 − 9 = −2. The line is
        // drawn over the whole run (window ±6 samples, clipped to 0..5).
        CDataBranch tangent = awaitNewBranch(folder, 1);
        assertEquals("f(x) = 3*X + -2", tangent.getBranchName());
        assertSamples(tangent, new float[]{0, 1, 2, 3, 4, 5}, new float[]{-2, 1, 4, 7, 10, 13});
        assertTrue(host.main.GetGraphWindow().getAllPlotNames().contains(tangent.getBranchName()));
    }

    /**
     * Fourier transform (list row 21): the spectrum goes to a new run of its own, with its run
     * button pressed; the buttons switch between the runs.
     */
    @Test
    public void fourierTransformGoesToANewRun() {
        // y = 5 + 2·cos(πn/2), 8 samples at 1 s: all of the signal is in bin 2 with |X| = 2·8/2 = 8;
        // bins are 1/(1 s · 8) = 0.125 Hz apart; bin 0 is written as 0.
        record("Volt", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, 7, 5, 3, 5, 7, 5, 3, 5);
        showRun();
        host.main.homeWin.addNewRadioBtnToMainWindow();

        row(CFunctionsSetupDialog.FOURIER_TRANSFORM_INDEX).findViewById(R.id.tv_header).performClick();
        assertTrue(host.waitFor(() -> CLogic.getInstance().getCurrentDataFolder() != folder
                && CLogic.getInstance().getCurrentDataFolder().GetNumberOfBranches() == 1
                && !host.main.FunctionCalcDialog.isShowing(), 5000));
        CDataFolder spectrumRun = CLogic.getInstance().getCurrentDataFolder();
        assertEquals(host.main.getString(R.string.functionsList_FourierTransform), spectrumRun.getFolderName());
        CDataBranch spectrum = spectrumRun.getDataBranch_byIndex(0);
        assertEquals(EnumSensors.FUNCTION_FOURIER, spectrum.getUserSensorId());
        assertSamples(spectrum, new float[]{0, 0.125f, 0.25f, 0.375f}, new float[]{0, 0, 8, 0});
        assertEquals(1, folder.GetNumberOfBranches());
        assertTrue(host.main.GetGraphWindow().getAllPlotNames().contains(spectrum.getBranchName()));

        ViewGroup runButtons = host.main.findViewById(R.id.runsImageView);
        assertEquals(2, runButtons.getChildCount());
        assertEquals(1, host.main.homeWin.lastPressedRadioButtonPostion);
        ShadowToast.reset();
        runButtons.findViewById(0).performClick();
        host.idle(300);
        assertEquals(folder, CLogic.getInstance().getCurrentDataFolder());
        assertNull(ShadowToast.getLatestToast());
        runButtons.findViewById(1).performClick();
        host.idle(300);
        assertEquals(spectrumRun, CLogic.getInstance().getCurrentDataFolder());
    }

    /** Equivalence point of a pH titration (list row 23): marked on the pH plot, no new plot. */
    @Test
    public void equivalencePointIsTheSteepestPhChange() {
        // Changes per second: .2 .2 .3 .5 5 1.5 .3: the steepest is at sample 4 (4 → 9).
        CDataBranch ph = record("pH", EnumSensors.DT_PH_14_PH, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND,
                3, 3.2f, 3.5f, 4, 9, 10.5f, 10.8f);
        showRun();

        row(CFunctionsSetupDialog.PH_EQUIVALENCE_POINT_INDEX).findViewById(R.id.tv_header).performClick();
        assertTrue(host.waitFor(() -> ph.getEquivalencePointSampleIndex() != -1 && !host.main.FunctionCalcDialog.isShowing(), 5000));
        assertEquals(4, ph.getEquivalencePointSampleIndex());
        assertEquals(1, folder.GetNumberOfBranches());
    }

    /** A function that cannot run (one sample only) closes the progress and shows the app's toast. */
    @Test
    public void aFunctionOnTooFewSamplesGivesTheToast() {
        record("Volt", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, 5);
        showRun();

        host.main.findViewById(R.id.func1).performClick();
        assertTrue(host.waitFor(() -> host.main.FunctionCalcDialog != null && !host.main.FunctionCalcDialog.isShowing(), 5000));
        host.idle(200);
        assertEquals(host.main.getString(R.string.function_error_not_enough_indexes_on_branch), ShadowToast.getTextOfLatestToast());
        assertEquals(1, folder.GetNumberOfBranches());
        assertEquals(1, host.main.GetGraphWindow().getAllPlotNames().size());
    }

    // ---------------------------------------------------------------- statistics

    @Test
    public void statisticsBetweenTheCursors() throws Exception {
        CDataBranch run = record("Volt", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_10_PER_SECOND, 2, 4, 1, 9, 6, 8);
        showRun();
        tapSample(run, 1);
        tapSample(run, 4);
        assertEquals(4, host.main.GetGraphWindow().m_Cursor2Data.m_SampleIndex);

        row(CFunctionsSetupDialog.STATISTICS_INDEX).findViewById(R.id.tv_header).performClick();
        host.idle(200);
        AlertDialog statistics = host.main.mStatisticsDialog;
        assertNotNull(statistics);
        assertTrue(statistics.isShowing());
        // Samples 1..4: 4, 1, 9, 6. Sum 20, mean 5, median (lower middle of 1 4 6 9) 4,
        // σ = √((1 + 16 + 16 + 1)/4) = 2.915, area (20 − (4 + 6)/2)·0.1 s = 1.5.
        assertEquals("1", text(statistics, R.id.minimum_value));
        assertEquals("9", text(statistics, R.id.maximum_value));
        assertEquals("5", text(statistics, R.id.average_value));
        assertEquals("4", text(statistics, R.id.median_value));
        assertEquals("2.915", text(statistics, R.id.standard_deviation_value));
        assertEquals("20", text(statistics, R.id.sum_value));
        assertEquals("1.5", text(statistics, R.id.area_value));
        assertEquals("4", text(statistics, R.id.samples_value));
        assertEquals(EnumExperimentRate.RATE_CODE_10_PER_SECOND.toString(), text(statistics, R.id.rate_value));
    }

    // ---------------------------------------------------------------- blood pressure

    @Test
    public void bloodPressureAnalysisOfARecordedCuffSignal() {
        // The pulse's amplitude is 0.5 mmHg, rising by 0.125 mmHg a beat to 3 mmHg at 25 s
        // (105 mmHg) and back to 0.5 at 45 s. The app averages the beat amplitudes over 11 beats,
        // which takes the top down to 3 − 0.125·30/11 = 2.66. Half of that (1.33) is at
        // 5 + 0.83/2.5·20 = 11.6 s (145.2 mmHg: systolic); 60 % (1.6) after the top at
        // 25 + 1.4/2.5·20 = 36.2 s (71.3 mmHg: diastolic); mean (145.2 + 2·71.3)/3 = 95.9. Beats
        // come one a second (3 mmHg apart), so ±3 mmHg.
        String message = bloodPressureOfACuff(t -> t <= 5 ? 0.5 : t <= 25 ? 0.5 + 2.5 * (t - 5) / 20 : t <= 45 ? 3 - 2.5 * (t - 25) / 20 : 0.5);
        assertEquals(145, valueAfter(message, R.string.Systolic_Pressure), 3);
        assertEquals(71, valueAfter(message, R.string.Diastolic_Pressure), 3);
        assertEquals(96, valueAfter(message, R.string.Mean_Arterial_Pressure), 3);
        assertEquals(60, valueAfter(message, R.string.Pulse), 1);
    }

    @Test
    public void bloodPressureAnalysisOfACuffWhosePulseIsStrongestAtTheStart() {
        // the pulse starts at its top, 3 mmHg, and falls to 0.5 mmHg at 45 s; it is taken over
        // the first beats, which stand at the record's start
        String message = bloodPressureOfACuff(t -> t <= 45 ? 3 - 2.5 * t / 45 : 0.5);
        assertEquals(60, valueAfter(message, R.string.Pulse), 3);
    }

    /**
     * Records a cuff at 100 samples/s, falling linearly from 180 mmHg by 3 mmHg/s until it is
     * below 40, with a 1 Hz pulse (60/min) of the given amplitude (mmHg at t s); shows it and
     * runs the blood-pressure analysis. The message of its results.
     */
    private String bloodPressureOfACuff(DoubleUnaryOperator amplitude) {
        int n = 0;
        while (180 - 0.03 * n >= 40) {
            n++;
        }
        float[] cuff = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = i / 100.0;
            cuff[i] = (float) (180 - 3 * t + amplitude.applyAsDouble(t) * Math.sin(2 * Math.PI * t));
        }
        record("Blood pressure", EnumSensors.EN_BLOOD_PRESSURE, EnumExperimentRate.RATE_CODE_100_PER_SECOND, cuff);
        showRun();

        row(CFunctionsSetupDialog.BLOOD_PRESSURE_INDEX).findViewById(R.id.tv_header).performClick();
        host.idle(200);
        AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(results);
        assertTrue(results.isShowing());
        assertEquals(host.main.getString(R.string.id_0x45_BloodPressure), shadowOf(results).getTitle().toString());
        return shadowOf(results).getMessage().toString();
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Records A and B, shows them and adds A's derivative by its icon, which the graph draws
     * right after A (plots A, A', B; folder A, B, A'). Returns the derivative.
     */
    private CDataBranch showTwoWithADerivativeOfTheFirst(float[] a, float[] b) throws Exception {
        CDataBranch first = record("A", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, a);
        record("B", EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, EnumExperimentRate.RATE_CODE_EVERY_1_SECOND, b);
        showRun();
        tapSample(first, 0);
        host.main.findViewById(R.id.func2).performClick();
        return awaitNewBranch(folder, 2);
    }

    /** A recorded branch in the run's folder, as the recording path stores one. */
    private CDataBranch record(String name, EnumSensors sensor, EnumExperimentRate rate, float... samples) {
        CLogic logic = CLogic.getInstance();
        CLogic.SensorData x = new CLogic.SensorData(samples.length);
        CLogic.SensorData y = new CLogic.SensorData(samples.length);
        for (int i = 0; i < samples.length; i++) {
            x.add(i);
            y.add_updateMinMax(samples[i]);
        }
        CDataBranch branch = new CDataBranch(++CDataManager.getInstance(logic).lastKey, x, y, logic.m_dataManager, folder,
                CMiLabDef.enDataOrigen.EXTERNAL_SENSOR, true);
        branch.setUnit("V");
        branch.setUserSensorId(sensor);
        branch.setBranchName(name, -1);
        branch.m_enRate = rate;
        return branch;
    }

    /** Shows the run in the graph and table as opening it does. */
    private void showRun() {
        host.main.GetGraphWindow().AddArchiveExperiment(folder);
        host.main.getTableView().AddArchiveExperiment(folder);
        host.main.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expDeserialized);
        host.idle(300);
    }

    /** The functions list row at this position, as the list builds it. */
    private View row(int position) {
        ListView list = host.main.findViewById(R.id.functionsList);
        return host.main.mFunctionsAdapter.getView(position, null, list);
    }

    private Dialog setupDialog() {
        return CFunctionsSetupDialog.getInstance(host.main).getDialog();
    }

    /** Waits for the function's plot (branch index in the folder) and the progress dialog to close. */
    private CDataBranch awaitNewBranch(CDataFolder in, int index) {
        assertTrue("the function's plot is made and the progress closes",
                host.waitFor(() -> in.GetNumberOfBranches() > index && host.main.FunctionCalcDialog != null
                        && !host.main.FunctionCalcDialog.isShowing(), 5000));
        return in.getDataBranch_byIndex(index);
    }

    private static void assertSamples(CDataBranch branch, float[] xs, float[] ys) {
        assertEquals(ys.length, branch.getNumOfSamples());
        for (int i = 0; i < ys.length; i++) {
            assertEquals("x" + i, xs[i], branch.XArray.get(i), EPS);
            assertEquals("y" + i, ys[i], branch.YArray.get(i), EPS);
        }
    }

    /** A user's tap on the graph at this sample of the branch. */
    private void tapSample(CDataBranch branch, int sample) throws Exception {
        CGraphWindow graph = host.main.GetGraphWindow();
        Rect area = (Rect) graphField("mInternalRect");
        CGraphWindow.PlotAndIndex xAxis = (CGraphWindow.PlotAndIndex) graphField("m_XaxisPlotAndIndex");
        CGraphPlot plot = graph.GetSensorPlot(branch);
        float xReal = xAxis.getPlotIndex() == -1 ? branch.XArray.get(sample) : xAxis.getPlot().dataBranch.YArray.get(sample);
        float x = GraphUtils.RealXToPtX(xReal, area, xAxis.getPlot().getMinScale(), xAxis.getPlot().getMaxScale())
                + (Short) graphField("m_LeftMargin");
        float y = GraphUtils.RealYToPtY(branch.YArray.get(sample), area, plot.getMinScale(), plot.getMaxScale());
        long now = SystemClock.uptimeMillis();
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private Object graphField(String name) throws Exception {
        Field field = CGraphWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host.main.GetGraphWindow());
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int valueAfter(String message, int labelId) {
        Matcher m = Pattern.compile(Pattern.quote(host.main.getString(labelId)) + ":?\\s+(-?\\d+)").matcher(message);
        assertTrue(message, m.find());
        return Integer.parseInt(m.group(1));
    }
}
