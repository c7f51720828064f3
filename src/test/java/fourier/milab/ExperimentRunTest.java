package fourier.milab;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import fourier.milab.prediction.PredictionGraphView;
import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting up an experiment in the home panel and the setup dialog,
 * and running it with the logger stand-in's sensors or the phone's own.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentRunTest {

    /**
     * Assigned by each test through MilabHost.start; JUnit builds a fresh instance per test, so it
     * is null until then.
     */
    private MilabHost host;

    @After
    public void close() {
        // A test that fails before MilabHost.start leaves host null, so there is nothing to close.
        if (host != null) {
            host.close();
        }
    }

    /** No sensor chosen disables the run and tells why; checking a sensor enables it. */
    @Test
    public void choosingASensorEnablesTheRunButton() {
        // Two plugged sensors give two rows, so the test can show that ticking row 0 leaves row 1
        // off.
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE),
                new LabMateStandIn.PluggedSensor(2, MilabHost.LIGHT));
        assertEquals("play_btn_disabled", playIcon());

        // With no sensor ticked, play does not start a run; it opens the dialog that explains why.
        host.touchPlay();
        Dialog why = ShadowDialog.getLatestDialog();
        assertTrue("the run-disabled dialog", why == host.main.alertDialog_runDisabledInfo && why.isShowing());
        assertEquals(host.main.getString(R.string.dialog_runDisabledInfo_title),
                shadowOf(host.main.alertDialog_runDisabledInfo).getTitle().toString());
        why.dismiss();

        // checkSensorRow toggles the row, so the second call below unticks it and disables play
        // again.
        host.checkSensorRow(0);
        assertTrue(host.main.homeWin.m_sensorsList.get(0).m_isEnabled);
        assertFalse(host.main.homeWin.m_sensorsList.get(1).m_isEnabled);
        assertEquals("play_btn", playIcon());

        host.checkSensorRow(0);
        assertFalse(host.main.homeWin.m_sensorsList.get(0).m_isEnabled);
        assertEquals("play_btn_disabled", playIcon());
    }

    /** Rate and duration chosen in the setup dialog are shown and command the run. */
    @Test
    public void rateAndDurationOfTheSetupDialogRuleTheRun() {
        // A single temperature sensor makes branch 0 of the recorded folder its data.
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        host.checkSensorRow(0);
        Dialog setup = host.openSetup();
        // Tab 0 holds the rate and duration controls; the other tests use tab 1 for the trigger
        // and tab 2 for manual sampling.
        host.clickTab(setup, 0);
        host.setRateAndDuration(setup, "10/sec", 0, 2);
        MilabHost.shown(setup.getWindow().getDecorView(), R.id.goButton).performClick();
        // Idling lets the dialog's click handlers close it and update the home panel before the
        // checks.
        host.idle(200);

        assertFalse(setup.isShowing());
        assertEquals(EnumExperimentRate.RATE_CODE_10_PER_SECOND, host.main.homeWin.getExperimentRate());
        assertEquals("10/sec", text(R.id.setup_rate_value));
        assertEquals("2 " + host.main.getString(R.string.sec), text(R.id.setup_duration_value));
        // 21 samples is 10 per second over 2 s plus the sample at time 0.
        assertEquals("21", text(R.id.setup_samples_value));

        host.touchPlay();
        // waitFor polls the predicate until it holds or 8000 ms pass, and returns false on
        // timeout.
        assertTrue("the run ends by itself", host.waitFor(this::runEnded, 8000));
        CDataBranch branch = host.main.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0);
        assertEquals(EnumExperimentRate.RATE_CODE_10_PER_SECOND, branch.m_enRate);
        // The run is timed by the real clock, so one or two samples fewer than the 21 shown are
        // accepted.
        assertTrue("about 21 samples: " + branch.getNumOfSamples(),
                branch.getNumOfSamples() >= 19 && branch.getNumOfSamples() <= 21);
        assertEquals("10/sec", text(R.id.legend_rate_value));
    }

    /**
     * A triggered run shows "waiting for trigger" and records nothing until the trigger
     * sensor goes above the level; then it records from the triggering sample on.
     */
    @Test
    public void aTriggeredRunWaitsForItsTriggerThenRecords() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        host.checkSensorRow(0);
        Dialog setup = host.openSetup();
        host.clickTab(setup, 1);
        View triggerTab = setup.getWindow().getDecorView();
        Spinner triggerSensor = (Spinner) MilabHost.shown(triggerTab, R.id.dialog_Spinner_trigger_SensorName);
        // The trigger spinner starts on the one ticked sensor, so no sensor has to be chosen.
        assertEquals(host.main.homeWin.m_sensorsList.get(0).m_sensorName, triggerSensor.getSelectedItem());
        Spinner aboveBelow = (Spinner) MilabHost.shown(triggerTab, R.id.spinner_trigger_above_below);
        // Position 1 of the above/below spinner is "Above", as the next assertion confirms.
        aboveBelow.setSelection(1);
        assertEquals(host.main.getString(R.string.Above), aboveBelow.getSelectedItem());
        ((EditText) MilabHost.shown(triggerTab, R.id.triggerValueEditText)).setText("40");
        // One second at 10/sec gives about 10 samples after the trigger; the later wait asks for
        // 9.
        host.setRateAndDuration(setup, "10/sec", 0, 1);
        MilabHost.shown(triggerTab, R.id.goButton).performClick();
        host.idle(200);
        assertFalse(setup.isShowing());
        assertEquals(CHomeWindow.enConfigurationMode.e_triggering, host.main.homeWin.getLastConfigurationMode());

        // the stand-in's temperature starts near 12 degrees and passes 40 after about 0.9 s
        long start = System.currentTimeMillis();
        host.touchPlay();
        // Touching play in triggering mode shows the waiting dialog instead of recording at once.
        android.app.AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.main.getString(R.string.dialog_trigger_title), shadowOf(waiting).getTitle().toString());
        assertTrue("waiting for the trigger", waiting.isShowing());

        // The waiting dialog closes when the trigger fires.
        assertTrue("the trigger fires", host.waitFor(() -> !waiting.isShowing(), 6000));
        long waited = System.currentTimeMillis() - start;
        assertTrue("the logger runs", host.standIn.receivedOpcodes().contains("1"));
        CDataBranch branch = host.main.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0);
        // The branch is read before recording starts and polled as it fills.
        assertTrue("it records", host.waitFor(() -> branch.getNumOfSamples() >= 9, 4000));
        // The second touch of play stops the run rather than waiting for the duration.
        host.touchPlay();
        assertTrue("the run stops", host.waitFor(this::runEnded, 8000));
        // The 500 ms bound sits below the roughly 0.9 s rise noted above, which leaves slack for
        // timing.
        assertTrue("the run waited for its trigger: " + waited + " ms", waited >= 500);
        // A first sample above 40 shows that samples from before the trigger were not kept.
        assertTrue("the first sample is the triggering one: " + branch.getYSample(0), branch.getYSample(0) > 40);
    }

    /** Each press of play adds one point; with a manual plot, each press takes a typed value. */
    @Test
    public void manualSamplingAddsOnePointPerPressAndTakesTypedValues() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        host.checkSensorRow(0);
        Dialog setup = host.openSetup();
        host.clickTab(setup, 2);
        View manualTab = setup.getWindow().getDecorView();
        ((Switch) MilabHost.shown(manualTab, R.id.switchManualValues)).setChecked(true);
        ((EditText) MilabHost.shown(manualTab, R.id.ManualXaxisTitle)).setText("Mass");
        MilabHost.shown(manualTab, R.id.goButton).performClick();
        // The long idle lets the logger start streaming before any press, as the next assertions
        // check.
        host.idle(1500);
        assertEquals(CHomeWindow.enConfigurationMode.e_manualSampling, host.main.homeWin.getLastConfigurationMode());
        assertTrue("the logger streams", host.standIn.receivedOpcodes().contains("1"));

        // Each press opens the value-entry dialog. The next-sample button stores the typed value
        // as one manual point, paired with one sensor point.
        for (float value : new float[]{3.5f, 7.25f}) {
            host.touchPlay();
            CHomeWindow.ManualSampleAddNew entry = host.main.homeWin.m_ManualSampleAddNewDialog;
            assertTrue("the value-entry dialog", entry.isShowing());
            ((EditText) entry.findViewById(R.id.editTextManualSampleValue)).setText(Float.toString(value));
            entry.findViewById(R.id.imageButtonNextSample).performClick();
            host.idle(300);
        }
        // This press adds no point, since no value is confirmed; both branches still hold 2
        // samples below.
        host.touchPlay();
        host.idle(300);

        CDataFolder folder = host.main.m_logic.getCurrentDataFolder();
        StringBuilder all = new StringBuilder();
        CDataBranch sensor = null;
        CDataBranch manual = null;
        // Manual points live in a branch of MANUAL_SAMPLE origin. The sensor branch is the first
        // one with the row's sensor id, and the null check keeps later matches from replacing it.
        // The all text lists every branch for the failure messages.
        for (CDataBranch b : folder.getDataBranches()) {
            all.append(b.getDataOrigen()).append(':').append(b.getNumOfSamples()).append(' ');
            if (b.getDataOrigen() == CMiLabDef.enDataOrigen.MANUAL_SAMPLE) {
                manual = b;
            } else if (b.getUserSensorId() == host.main.homeWin.m_sensorsList.get(0).m_userSensorId && sensor == null) {
                sensor = b;
            }
        }
        assertNotNull(all.toString(), sensor);
        assertNotNull(all.toString(), manual);
        assertEquals(all.toString(), 2, sensor.getNumOfSamples());
        assertEquals(all.toString(), 2, manual.getNumOfSamples());
        assertEquals(3.5f, manual.getYSample(0), 1e-4);
        assertEquals(7.25f, manual.getYSample(1), 1e-4);

        // holding play ends the manual run
        View play = host.main.findViewById(R.id.play);
        // A press is held by sending DOWN alone; the run stops while it is held, and UP is sent
        // only once the fetching flag clears.
        long now = SystemClock.uptimeMillis();
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue("the run stops", host.waitFor(() -> !CGraphWindow.sMultiLogIsRunningFetching, 5000));
        play.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // Ending the run by holding play records no extra sensor sample.
        assertEquals(2, sensor.getNumOfSamples());
    }

    /** A run of the phone's accelerometer, microphone and GPS records what they report. */
    @Test
    public void aRunWithThePhonesSensorsRecordsTheirData() {
        // The shadow sensor, features and GPS provider are registered before MilabHost.start, so
        // the app lists these sensors in its rows.
        SensorManager sensors = (SensorManager) MilabHost.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        PackageManager pm = MilabHost.app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager locations = (LocationManager) MilabHost.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Every read fills the requested span with 16000 and reports it all as read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = 16000;
                }
                return sizeInShorts;
            }
        });
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        // sensorRow gives the row index of each phone sensor, because their positions depend on
        // the rows before them.
        int accelerometerRow = host.sensorRow(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER);
        int microphoneRow = host.sensorRow(EnumSensors.DEVICE_INTERNAL_MICROPHONE);
        int gpsRow = host.sensorRow(EnumSensors.DEVICE_INTERNAL_LOCATION);
        host.checkSensorRow(accelerometerRow);
        host.checkSensorRow(microphoneRow);
        host.checkSensorRow(gpsRow);
        Dialog setup = host.openSetup();
        host.clickTab(setup, 0);
        // "Every 1 sec" for 6 s gives a run that ends by itself within the 15 s wait.
        host.setRateAndDuration(setup, "Every 1 sec", 0, 6);
        MilabHost.shown(setup.getWindow().getDecorView(), R.id.goButton).performClick();
        host.idle(200);
        // the run waits for the map's first fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.0853);
        fix.setLongitude(34.7818);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        host.idle(100);
        // Play becomes enabled only after the first GPS fix arrives.
        assertEquals("play_btn", playIcon());

        host.touchPlay();
        host.idle(200);
        // X is 4.9035 m/s², half of 9.807; the later assertion expects the recorded X to be 0.5.
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{4.9035f, 0f, 9.807f})
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // A second fix during the run gives the latitude branch a sample.
        shadowOf(locations).simulateLocation(fix);
        assertTrue("the run ends by itself", host.waitFor(this::runEnded, 15000));

        CDataFolder folder = host.main.m_logic.getCurrentDataFolder();
        StringBuilder all = new StringBuilder();
        // Lists each branch's sensor, sample count and last value, or NaN when empty, for the
        // failure messages.
        for (CDataBranch b : folder.getDataBranches()) {
            all.append(b.getUserSensorId()).append(':').append(b.getNumOfSamples()).append('=')
                    .append(b.getNumOfSamples() > 0 ? b.getLastYSample() : Float.NaN).append(' ');
        }
        CDataBranch accelerationX = branchOf(folder, EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, 0);
        assertNotNull(all.toString(), accelerationX);
        assertTrue(all.toString(), accelerationX.getNumOfSamples() > 0);
        assertEquals(all.toString(), 0.5f, accelerationX.getLastYSample(), 1e-3);
        CDataBranch latitude = branchOf(folder, EnumSensors.DEVICE_INTERNAL_LOCATION, 0);
        assertNotNull(all.toString(), latitude);
        assertEquals(all.toString(), 32.0853f, latitude.getLastYSample(), 1e-3);
        CDataBranch microphone = branchOf(folder, EnumSensors.DEVICE_INTERNAL_MICROPHONE, 0);
        assertNotNull(all.toString(), microphone);
        // 16000 × 1.5 / 32767 ≈ 0.7324 is the value expected from the constant audio buffer.
        assertEquals(all.toString(), 16000 * 1.5f / Short.MAX_VALUE, microphone.getLastYSample(), 1e-3);
    }

    /** A drawn prediction, then a run, leaves both the prediction and the data to see. */
    @Test
    public void aDrawnPredictionIsShownWithTheRunsData() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        host.checkSensorRow(0);
        Dialog setup = host.openSetup();
        host.clickTab(setup, 0);
        host.setRateAndDuration(setup, "10/sec", 0, 2);
        ((Switch) MilabHost.shown(setup.getWindow().getDecorView(), R.id.switchPredict)).performClick();
        MilabHost.shown(setup.getWindow().getDecorView(), R.id.goButton).performClick();
        host.idle(200);
        assertEquals(CHomeWindow.enConfigurationMode.e_autoSamplingPrediction, host.main.homeWin.getLastConfigurationMode());

        // The first play after a prediction setup opens the drawing canvas with one empty plot,
        // not a run.
        host.touchPlay();
        host.idle(300);
        PredictionGraphView canvas = host.main.getPredictionGraphWindow();
        assertEquals(View.VISIBLE, canvas.getVisibility());
        assertEquals(1, canvas.getPlots().size());
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Drags from near the left edge at 70 % of the height to 90 % of the width at 30 %, which
        // draws a rising curve.
        drag(canvas, 2, h * 0.7f, w * 0.9f, h * 0.3f);
        int drawn = canvas.getPlots().get(0).dataBranch.getNumOfSamples();
        assertTrue("the curve is drawn: " + drawn, drawn > 5);

        host.idle(1000);    // play ignores a press within a second of the last one
        // This touch starts the real run once the prediction is drawn.
        host.touchPlay();
        assertTrue("the run ends by itself", host.waitFor(this::runEnded, 8000));
        CDataFolder folder = host.main.m_logic.getCurrentDataFolder();
        StringBuilder all = new StringBuilder();
        CDataBranch prediction = null;
        CDataBranch data = null;
        // Branches of PREDICTION origin hold the drawn curve; the sensor's own id marks the
        // recorded data.
        for (CDataBranch b : folder.getDataBranches()) {
            all.append(b.getDataOrigen()).append(':').append(b.getNumOfSamples()).append(' ');
            if (b.getDataOrigen() == CMiLabDef.enDataOrigen.PREDICTION) {
                prediction = b;
            } else if (b.getUserSensorId() == host.main.homeWin.m_sensorsList.get(0).m_userSensorId) {
                data = b;
            }
        }
        assertNotNull(all.toString(), prediction);
        assertNotNull(all.toString(), data);
        // The prediction keeps exactly the points drawn before the run.
        assertEquals(drawn, prediction.getNumOfSamples());
        // At least 19 samples stands for the roughly 21 that 10/sec over 2 s gives.
        assertTrue(all.toString(), data.getNumOfSamples() >= 19);
        assertEquals(View.VISIBLE, canvas.getVisibility());
        assertTrue("the prediction is still drawn", prediction.DisplayedOnGraph);
        assertTrue("the data are on the graph", data.DisplayedOnGraph);
    }

    // ---- helpers: the user's touches, and what the views show

    private String playIcon() {
        android.widget.ImageView play = (android.widget.ImageView) host.main.findViewById(R.id.play);
        // The shadow drawable knows the resource it was loaded from; its entry name tells the
        // enabled icon from the disabled one.
        return host.main.getResources().getResourceEntryName(shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    private String text(int id) {
        return ((TextView) host.main.findViewById(id)).getText().toString();
    }

    /**
     * The flag is also false before fetching starts, so a sample in branch 0 is required too;
     * otherwise the wait could pass before the run begins.
     */
    private boolean runEnded() {
        return !CGraphWindow.sMultiLogIsRunningFetching && host.main.m_logic.getCurrentDataFolder() != null
                && host.main.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0) != null
                && host.main.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0).getNumOfSamples() > 0;
    }

    /**
     * Sends DOWN, 20 MOVE events 10 ms apart along a straight line, then UP 10 ms after the last
     * move. Step 10 lands at the midpoint.
     */
    private void drag(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            float x = x0 + (x1 - x0) * i / steps;
            float y = y0 + (y1 - y0) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * steps + 10, MotionEvent.ACTION_UP, x1, y1, 0));
        // Runs the handlers that the touch events posted, so the drawn points are stored before
        // the caller counts them.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the branch at position nth among those with this sensor id, or null when there are
     * fewer. Because && short-circuits, seen counts only matching branches, so nth 0 gives the
     * first match.
     */
    private static CDataBranch branchOf(CDataFolder folder, EnumSensors sensor, int nth) {
        int seen = 0;
        for (CDataBranch b : folder.getDataBranches()) {
            if (b.getUserSensorId() == sensor && seen++ == nth) {
                return b;
            }
        }
        return null;
    }
}
