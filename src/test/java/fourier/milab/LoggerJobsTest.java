package fourier.milab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvatra.lab_mate.CalibrationData;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs done with a logger, each through the LabMate logger stand-in:
 * what the app shows is computed by its own code from what the stand-in sent.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerJobsTest {

    /** The generic adapter: the user names the sensor behind it on the row's spinner. */
    private static final int GENERIC_ADAPTER = 74;
    /** Voltage (±25 V): two-point calibration and set-as-zero. */
    private static final int VOLTAGE = 9;
    private static final int PHOTOGATE = 76;

    private MilabHost host;

    @After
    public void close() {
        if (host != null) {
            host.close();
        }
    }

    /** Plugging and unplugging on the logger updates the sensor list; the battery icon follows. */
    @Test
    public void statusFollowsPluggedSensorsAndBattery() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        CHomeWindow home = host.main.homeWin;
        assertEquals(1, home.getExternalSensorsCountOnSensorList());
        assertEquals(R.drawable.battery2, batteryIcon());     // 90 % over Bluetooth is medium

        host.standIn.plug(2, MilabHost.LIGHT);
        host.standIn.setBattery(99, false);
        assertTrue("the plugged sensor is listed", host.waitFor(() -> home.getExternalSensorsCountOnSensorList() == 2
                && batteryIcon() == R.drawable.battery3, 8000));
        assertEquals(EnumSensors.toEnum(MilabHost.LIGHT), home.m_sensorsList.get(1).m_userSensorId);

        host.standIn.unplug(1);
        host.standIn.setBattery(50, false);
        assertTrue("the unplugged sensor leaves the list", host.waitFor(() -> home.getExternalSensorsCountOnSensorList() == 1
                && batteryIcon() == R.drawable.battery1, 8000));
        assertEquals(EnumSensors.toEnum(MilabHost.LIGHT), home.m_sensorsList.get(0).m_userSensorId);
    }

    /**
     * On a generic adapter's row the user names the sensor behind it; the row takes that
     * sensor and is enabled.
     */
    @Test
    public void choosingTheSensorOnAnAdapterPort() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, GENERIC_ADAPTER));
        CHomeWindow home = host.main.homeWin;
        // the adapter's row waits for the user to name its sensor
        assertEquals(EnumSensors.EMPTY, home.m_sensorsList.get(0).m_userSensorId);
        assertTrue("an unnamed adapter is not enabled", !home.m_sensorsList.get(0).m_isEnabled);
        home.sensorsListView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        home.sensorsListView.layout(0, 0, 600, 800);
        View row = home.sensorsListView.getChildAt(0);
        Spinner names = row.findViewById(R.id.list_item_sensor_name);
        assertTrue("the adapter offers the sensors it takes", names.getCount() > 1);

        EnumSensors chosen = ((CSimpleSensorsNamesAdapter.SpinnerNameAndId) names.getItemAtPosition(1)).m_sensorId;
        names.setSelection(1, false);
        assertTrue("the row takes the chosen sensor", host.waitFor(() -> home.m_sensorsList.get(0).m_userSensorId == chosen, 4000));
        assertEquals(chosen, host.main.m_logic.m_loggers.get(0).GetLoggerInfo().getSensorsCopy().get(0).m_UserSensorId);
        assertTrue("the chosen sensor is enabled", home.m_sensorsList.get(0).m_isEnabled);
        host.idle(2500);    // the next status keeps the choice
        assertEquals(chosen, home.m_sensorsList.get(0).m_userSensorId);
    }

    /** A run with two logger sensors fills graph, table and meters live; stop ends it. */
    @Test
    public void runWithLoggerSensorsShowsLiveDataUntilStopped() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE),
                new LabMateStandIn.PluggedSensor(2, MilabHost.LIGHT));
        CMainWindow main = host.main;
        enableSensor(0);
        enableSensor(1);
        touchPlay();
        assertTrue("data arrives", host.waitFor(() -> samples(0) >= 20 && samples(1) >= 20, 10000));
        assertEquals(CHomeWindow.enStopPlayState.e_play, stopPlayState(main.homeWin));
        assertTrue(host.standIn.receivedOpcodes().contains("1"));

        CDataBranch temperature = branch(0);
        CDataBranch light = branch(1);
        assertEquals("°C", temperature.getUnit());
        assertEquals("lx", light.getUnit());
        // the stand-in's sine, converted by the app: inside each sensor's range, and moving
        float t0 = temperature.getYArray().get(0), t5 = temperature.getYArray().get(5);
        assertTrue(t0 > -40 && t0 < 140 && t5 > -40 && t5 < 140 && t0 != t5);
        float l0 = light.getYArray().get(0);
        assertTrue(l0 > 0 && l0 < 600);

        // graph: one plot per measurement, each on its branch
        assertEquals(2, main.GetGraphWindow().mGraphPlotsInUse.size());
        assertEquals(temperature, main.GetGraphWindow().mGraphPlotsInUse.get(0).dataBranch);
        // table: row 5 shows the samples
        View row = main.getTableView().tableAdapter_data.getView(5, null, main.getTableView().mGridViewData);
        String[] cells = cellTexts(row).split("\\|");
        assertEquals("6", cells[0]);
        assertEquals(t5, Float.parseFloat(cells[2]), 0.001f);
        assertEquals(light.getYArray().get(5), Float.parseFloat(cells[3]), 0.001f);
        // meters: the first meter shows the temperature's latest sample
        CMeterView meter = main.getMeterView1();
        meter.layout(0, 0, 200, 200);      // as when the meters' panel is shown
        meter.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        assertEquals(temperature, meter.m_SensorPlot.dataBranch);
        assertEquals(temperature.getLastYSample(), meter.getLastSample(Float.NaN), 0f);

        host.idle(1000);   // past the play button's 1 s guard
        touchPlay();
        assertTrue("the run stops", host.waitFor(() -> stopPlayState(main.homeWin) == CHomeWindow.enStopPlayState.e_stop, 5000));
        assertTrue(host.standIn.receivedOpcodes().contains("2"));
        int stoppedAt = samples(0);
        host.idle(600);
        assertEquals(stoppedAt, samples(0));
    }

    /** The logger's own button starts and stops a run, and in manual sampling takes one sample a press. */
    @Test
    public void loggerButtonStartsStopsAndSamples() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        CHomeWindow home = host.main.homeWin;
        enableSensor(0);
        host.standIn.pressButton();
        assertTrue("the button starts a run", host.waitFor(() -> stopPlayState(home) == CHomeWindow.enStopPlayState.e_play
                && samples(0) >= 5, 8000));
        host.idle(1000);   // past the play button's 1 s guard
        host.standIn.pressButton();
        assertTrue("the button stops it", host.waitFor(() -> stopPlayState(home) == CHomeWindow.enStopPlayState.e_stop, 5000));
        assertTrue(host.standIn.receivedOpcodes().contains("2"));

        home.setLastConfigurationMode(CHomeWindow.enConfigurationMode.e_manualSampling);
        host.standIn.pressButton();
        assertTrue("a manual run starts", host.waitFor(() -> stopPlayState(home) == CHomeWindow.enStopPlayState.e_play
                && host.standIn.receivedOpcodes().lastIndexOf("1") > host.standIn.receivedOpcodes().indexOf("2"), 8000));
        host.idle(1000);
        assertEquals(0, samples(0));
        host.standIn.pressButton();
        assertTrue("one sample a press", host.waitFor(() -> samples(0) == 1, 3000));
        host.idle(1000);   // past the button's 1 s guard
        host.standIn.pressButton();
        assertTrue("one sample a press", host.waitFor(() -> samples(0) == 2, 3000));
        host.idle(500);
        assertEquals(2, samples(0));
    }

    /**
     * The sensor's settings dialog shows the live reading from the logger's snapshots; two
     * points locked against known values calibrate the sensor; set-as-zero stores the reading as
     * its zero; closing the dialog stops the snapshots.
     */
    @Test
    public void sensorSettingsLiveReadingCalibrationZeroAndLock() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, VOLTAGE));
        CMainWindow main = host.main;
        CalibrationDialog dialog = host.openSensorSettings(0);
        View record = dialog.getDialogListAdapter().getView(0, null, main.mMeasurementsList);
        TextView reading = record.findViewById(R.id.measurementCurrentReading);
        assertTrue("the live reading arrives", inAppTime(() -> {
            dialog.getDialogListAdapter().getView(0, record, main.mMeasurementsList);
            return !reading.getText().toString().equals("-");
        }, 6000));
        float live = Float.parseFloat(reading.getText().toString());
        assertTrue("a voltage in the sensor's range", live > -25 && live < 25);
        assertTrue("the logger is asked for snapshots", host.waitFor(() -> host.standIn.receivedOpcodes().contains("7"), 2000));

        // two-point calibration: each point is locked on the reading of its moment
        dialog.findViewById(R.id.ManualCalibrationTextView).performClick();
        TextView measured1 = dialog.findViewById(R.id.measuredReading1TextView);
        TextView measured2 = dialog.findViewById(R.id.measuredReading2TextView);
        assertTrue("the segment follows the reading", inAppTime(() -> measured1.getText().length() > 0
                && !measured1.getText().toString().equals("-"), 8000));
        ((EditText) dialog.findViewById(R.id.realReading1EditText)).setText("1");
        dialog.findViewById(R.id.point1lock).performClick();
        String locked1 = measured1.getText().toString();
        assertTrue("the second point moves on", inAppTime(() -> !measured2.getText().toString().equals(locked1), 8000));
        ((EditText) dialog.findViewById(R.id.realReading2EditText)).setText("2");
        dialog.findViewById(R.id.point2lock).performClick();
        String locked2 = measured2.getText().toString();

        assertEquals("the lock holds the first point", locked1, measured1.getText().toString());
        dialog.findViewById(R.id.CalibrateTextView).performClick();
        CalibrationData calibration = LabmatesHandler.getInstance().getUserSensorCalibrationValues(1, EnumSensors.toEnum(VOLTAGE));
        assertNotNull("the calibration is stored", calibration);
        float m1 = Float.parseFloat(locked1), m2 = Float.parseFloat(locked2);
        assertEquals(1f, calibration.getRealValue1(), 0f);
        assertEquals(2f, calibration.getRealValue2(), 0f);
        assertEquals(m1, calibration.getMeasurmentPointA(), 0.01f);
        assertEquals(m2, calibration.getMeasurementPointB(), 0.01f);
        // the line through (m1, 1) and (m2, 2): its slope, in the logger's raw steps (to 1 %) as in volts
        assertEquals(1f / (m2 - m1), calibration.getUserCalibrationPointA(), 0.01f / Math.abs(m2 - m1));

        // set as zero: the reading of the moment becomes the sensor's zero
        CompoundButton zero = record.findViewById(R.id.setAsZeroSwitch);
        assertEquals(View.VISIBLE, record.findViewById(R.id.setAsZeroLayout).getVisibility());
        zero.setChecked(true);
        assertNotEquals(0f, LabmatesHandler.getInstance().getZeroCalibration(1, EnumSensors.toEnum(VOLTAGE)), 0f);
        assertTrue("the row shows the stored zero", ((CompoundButton) dialog.getDialogListAdapter()
                .getView(0, null, main.mMeasurementsList).findViewById(R.id.setAsZeroSwitch)).isChecked());
        zero.setChecked(false);
        assertEquals(0f, LabmatesHandler.getInstance().getZeroCalibration(1, EnumSensors.toEnum(VOLTAGE)), 0f);
        // unchecking the calibrated measurement drops its calibration
        ((CompoundButton) record.findViewById(R.id.isMeasurmentOnSwitch)).setChecked(false);
        assertNull(LabmatesHandler.getInstance().getUserSensorCalibrationValues(1, EnumSensors.toEnum(VOLTAGE)));

        int stops = count(host.standIn.receivedOpcodes(), "2");
        dialog.dismiss();
        // a snapshot asked for just before closing goes out ahead of the stop
        assertTrue("the logger is told to stop", host.waitFor(() -> count(host.standIn.receivedOpcodes(), "2") > stops, 5000));
        int snapshots = count(host.standIn.receivedOpcodes(), "7");
        host.idle(2500);
        assertEquals("no snapshots after closing", snapshots, count(host.standIn.receivedOpcodes(), "7"));
    }

    /**
     * The light sensor's settings offer its three ranges, at the one the logger
     * reports; turning the picker stops the snapshots, sets the range on the logger, and the
     * sensor list follows the logger to the sensor of that range.
     */
    @Test
    public void theRangePickerSetsTheSensorsRangeOnTheLogger() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.LIGHT, 65, 64, 63));
        CMainWindow main = host.main;
        CHomeWindow home = main.homeWin;
        android.widget.NumberPicker ranges = MilabHost.picker(host.openSensorSettings(0).getWindow().getDecorView(), R.id.RangePicker);
        assertEquals("[0.0 - 600.0 lx, 0.0 - 6000.0 lx, 0.0 - 150.0 klx]", java.util.Arrays.toString(ranges.getDisplayedValues()));
        assertEquals(0, ranges.getValue());
        assertTrue("the logger is asked for snapshots", host.waitFor(() -> host.standIn.receivedOpcodes().contains("7"), 2000));

        MilabHost.turn(ranges, 1);
        assertTrue("the range goes to the logger", host.waitFor(() -> host.standIn.receivedOpcodes().contains("6"), 3000));
        assertTrue("the list shows the sensor of that range", host.waitFor(() ->
                home.m_sensorsList.get(0).m_userSensorId == EnumSensors.EN_LIGHT_6000_LUX, 5000));
    }

    private static int count(java.util.List<String> opcodes, String opcode) {
        int n = 0;
        for (String o : opcodes) {
            if (o.equals(opcode)) {
                n++;
            }
        }
        return n;
    }

    /**
     * As host.waitFor, but the app's clock keeps pace with the real one, as on a device: the
     * once-a-second snapshots then come as often as the dialog takes readings (a real-time
     * second), and each snapshot's packet is handled before the next snapshot is asked for.
     */
    private boolean inAppTime(java.util.function.BooleanSupplier condition, long millis) {
        long start = System.currentTimeMillis(), ran = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now >= start + millis) {
                return false;
            }
            ShadowLooper.idleMainLooper(now - ran, TimeUnit.MILLISECONDS);
            ran = now;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return true;
    }

    /**
     * With two photogates (the stand-in's card passes them every 200 ms), event timing gives
     * the time a gate stays blocked, the velocity between the gates and the acceleration.
     */
    @Test
    public void photogateTimingGivesTimesVelocitiesAndAccelerations() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, PHOTOGATE), new LabMateStandIn.PluggedSensor(2, PHOTOGATE));
        enableSensor(0);
        enableSensor(1);

        // the card blocks the first gate for 20 ms
        assertAll(0.020f, timingRun(R.string.Time, R.string.At_one_gate, ""), 1e-5f);
        // gates 10 cm apart, reached 50 ms apart: 2 m/s
        assertAll(2.0f, timingRun(R.string.Velocity, R.string.Between_gates, "10"), 1e-3f);
        // a 2 cm card: 1 m/s at the first gate (20 ms), 1.25 m/s at the second (16 ms), their
        // middles 48 ms apart: 0.25 / 0.048 m/s²
        assertAll(0.25f / 0.048f, timingRun(R.string.Acceleration, R.string.Between_gates, "2"), 1e-3f);
        // slots 2 cm apart passing the first gate every 200 ms: no acceleration
        assertAll(0f, timingRun(R.string.Acceleration, R.string.At_one_gate, "2"), 1e-3f);
    }

    private static void assertAll(float expected, float[] values, float delta) {
        assertTrue("values of several passes", values.length >= 3);
        for (float value : values) {
            assertEquals(expected, value, delta);
        }
    }

    /** Sets event timing in the setup dialog, runs it for a few passes and stops; the values of the run. */
    private float[] timingRun(int step1, int step2, String distance) {
        CMainWindow main = host.main;
        CHomeWindow home = main.homeWin;
        host.idle(1000);   // past the play button's 1 s guard
        android.app.Dialog setup = host.openSetup();
        ((android.widget.TabWidget) setup.findViewById(android.R.id.tabs)).getChildTabViewAt(3).performClick();
        host.idle(200);
        select(setup.findViewById(R.id.first_step_spinner), main.getString(step1));
        host.idle(200);
        select(setup.findViewById(R.id.second_step_spinner), main.getString(step2));
        host.idle(200);
        ((EditText) setup.findViewById(R.id.EVENT_TIME_MEASURING_VIEW_ID).findViewById(R.id.photogate_distance_width)).setText(distance);
        setup.findViewById(R.id.EVENT_TIME_MEASURING_VIEW_ID).findViewById(R.id.goButton).performClick();
        host.idle(200);
        assertEquals(CHomeWindow.enConfigurationMode.e_event_based_time_measuring, home.getLastConfigurationMode());
        touchPlay();
        host.waitFor(() -> samples(0) >= 3, 6000);
        host.idle(1000);   // past the play button's 1 s guard
        touchPlay();
        boolean stopped = host.waitFor(() -> stopPlayState(home) == CHomeWindow.enStopPlayState.e_stop, 5000);
        assertTrue("the run stops", stopped);
        CDataBranch branch = branch(0);
        float[] values = new float[branch.getNumOfSamples()];
        for (int i = 0; i < values.length; i++) {
            values[i] = branch.getYArray().get(i);
        }
        return values;
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /**
     * At 100000 samples a second over Bluetooth the logger records offline; when its run
     * ends the app downloads the samples, with its progress dialog, into the plots.
     */
    @Test
    public void fastOfflineRunIsDownloadedIntoThePlots() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, VOLTAGE));
        CMainWindow main = host.main;
        CHomeWindow home = main.homeWin;
        enableSensor(0);
        android.app.Dialog setup = host.openSetup();
        View auto = setup.findViewById(R.id.AUTO_SAMPLING_RATE_DURATION_VIEW_ID);
        pick(setup, ((fourier.milab.numberPicker.NumberPickerHolder) auto.findViewById(R.id.samplesPerSecondPicker)).getNumberPicker(),
                main.getString(R.string.rate_100kPerSec));
        host.idle(200);
        auto.findViewById(R.id.goButton).performClick();
        host.idle(200);
        int requested = main.numOfSamplesOfCurrentSetup();
        assertTrue(requested > 100000);
        int runs = main.m_logic.m_dataManager.getNumDataFolders();
        touchPlay();
        // offline: nothing streams while the logger records
        assertTrue("the run ends and its download starts", host.waitFor(() -> host.standIn.receivedOpcodes().contains("18"), 15000));
        assertEquals(0, samples(0));
        assertTrue("the download ends", host.waitFor(() -> samples(0) == requested
                && stopPlayState(home) == CHomeWindow.enStopPlayState.e_stop, 30000));
        host.idle(300);
        android.app.AlertDialog progress = shownDialog(main.getString(R.string.dialog_download_progress_title));
        assertNotNull("the download progress was shown", progress);
        assertTrue("and is gone", !progress.isShowing());
        assertEquals("the run is stored once", runs + 1, main.m_logic.m_dataManager.getNumDataFolders());
        assertEquals(requested, samples(0));
        CDataBranch volts = branch(0);
        float first = volts.getYArray().get(0), later = volts.getYArray().get(requested / 4);
        assertTrue(first > -25 && first < 25 && later > -25 && later < 25 && first != later);
    }

    /** The alert dialog with this title that the app has shown, or null. */
    private static android.app.AlertDialog shownDialog(String title) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof android.app.AlertDialog
                    && title.contentEquals(shadowOf((android.app.AlertDialog) dialog).getTitle())) {
                return (android.app.AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Turns a number picker to the item shown as text, as a user's scroll does. */
    private static void pick(Object listener, android.widget.NumberPicker picker, String item) {
        String[] shown = picker.getDisplayedValues();
        for (int i = 0; i < shown.length; i++) {
            if (shown[i].equals(item)) {
                int old = picker.getValue();
                picker.setValue(picker.getMinValue() + i);
                ((android.widget.NumberPicker.OnValueChangeListener) listener).onValueChange(picker, old, picker.getValue());
                return;
            }
        }
        throw new AssertionError(item + " is not offered: " + java.util.Arrays.toString(shown));
    }

    /**
     * A logger that stops answering brings the reconnect dialog and empties the sensor list
     * until it answers again; a logger that is gone brings the "does not answer" dialog and the
     * list stays empty.
     */
    @Test
    public void connectionLossReconnectsThenResetsTheSensorList() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        CMainWindow main = host.main;
        CHomeWindow home = main.homeWin;
        TextView deviceName = main.findViewById(R.id.tv_device_name);
        assertEquals(LabMateStandIn.NAME, deviceName.getText().toString());

        host.standIn.setHung(true);
        String reconnecting = main.getString(R.string.dialog_reconnecting_str);
        assertTrue("the reconnect dialog", host.waitFor(() -> shownDialog(reconnecting) != null && shownDialog(reconnecting).isShowing(), 10000));
        assertEquals(0, home.getExternalSensorsCountOnSensorList());
        assertEquals(main.getString(R.string.connect_a_device), deviceName.getText().toString());

        host.standIn.setHung(false);
        assertTrue("reconnected", host.waitFor(() -> home.getExternalSensorsCountOnSensorList() == 1
                && !shownDialog(reconnecting).isShowing(), 10000));
        assertEquals(LabMateStandIn.NAME, deviceName.getText().toString());

        host.standIn.detach();
        String noAnswer = main.getString(R.string.dialog_readTimeout_title);
        assertTrue("the logger does not answer", host.waitFor(() -> shownDialog(noAnswer) != null && shownDialog(noAnswer).isShowing(), 8000));
        assertEquals(0, home.getExternalSensorsCountOnSensorList());
        assertEquals(main.getString(R.string.connect_a_device), deviceName.getText().toString());
    }

    /**
     * The devices dialog lists the paired Bluetooth logger and a BLE logger found by the
     * scan; the Bluetooth logger disconnects and connects again from its row; connecting the BLE
     * logger starts its GATT connection (Robolectric's GATT goes no further; USB loggers are the
     * Einstein tablets' own, which Robolectric's USB shadow cannot serve).
     */
    @Test
    public void devicesDialogConnectsAndDisconnects() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        CMainWindow main = host.main;
        CHomeWindow home = main.homeWin;
        TextView deviceName = main.findViewById(R.id.tv_device_name);

        deviceName.performClick();
        host.idle(300);
        android.widget.ListView devices = devicesList();
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals(LabMateStandIn.NAME, ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(main.getString(R.string.disconnect), ((TextView) row.findViewById(R.id.tv_connect)).getText().toString());

        row.findViewById(R.id.tv_connect).performClick();
        assertTrue("disconnected", host.waitFor(() -> !host.standIn.isConnected()
                && home.getExternalSensorsCountOnSensorList() == 0, 5000));
        assertEquals(main.getString(R.string.connect_a_device), deviceName.getText().toString());

        deviceName.performClick();
        host.idle(300);
        // a BLE logger advertises while the app scans
        android.bluetooth.BluetoothDevice ble = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(ble).setName("LMII StandIn");
        assertTrue("the app scans for BLE loggers", host.waitFor(() ->
                !shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 3000));
        for (android.bluetooth.BluetoothAdapter.LeScanCallback scan
                : shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(ble, -50, new byte[0]);
        }
        assertTrue("the BLE logger is listed", host.waitFor(() -> devicesList().getAdapter().getCount() == 2, 8000));
        row = devicesList().getAdapter().getView(0, null, devicesList());
        assertEquals(LabMateStandIn.NAME, ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(main.getString(R.string.connect_to_device), ((TextView) row.findViewById(R.id.tv_connect)).getText().toString());
        row.findViewById(R.id.tv_connect).performClick();
        assertTrue("connected again", host.waitFor(() -> host.standIn.isConnected()
                && home.getExternalSensorsCountOnSensorList() == 1, 8000));
        assertEquals(LabMateStandIn.NAME, deviceName.getText().toString());

        deviceName.performClick();
        host.idle(300);
        View bleRow = devicesList().getAdapter().getView(1, null, devicesList());
        assertEquals("LMII StandIn", ((TextView) bleRow.findViewById(R.id.tv_text)).getText().toString());
        bleRow.findViewById(R.id.tv_connect).performClick();
        assertTrue("the app opens a GATT connection to it", host.waitFor(() -> !shadowOf(ble).getBluetoothGatts().isEmpty(), 5000));
        assertEquals(main.getString(R.string.connecting), deviceName.getText().toString());
        assertTrue("the Bluetooth logger is let go", !host.standIn.isConnected());
    }

    private android.widget.ListView devicesList() {
        return (android.widget.ListView) host.main.mLoggerDevicesDialog.findViewById(R.id.loggerDevicesList);
    }

    private void touchPlay() {
        View play = host.main.findViewById(R.id.play);
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private CDataBranch branch(int index) {
        return host.main.m_logic.getCurrentDataFolder().getDataBranches().get(index);
    }

    private int samples(int index) {
        CDataFolder folder = host.main.m_logic.getCurrentDataFolder();
        return folder == null || folder.getDataBranches().size() <= index ? 0 : branch(index).getNumOfSamples();
    }

    private static String cellTexts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(cellTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static CHomeWindow.enStopPlayState stopPlayState(CHomeWindow home) {
        try {
            java.lang.reflect.Field f = CHomeWindow.class.getDeclaredField("m_enStopPlayState");
            f.setAccessible(true);
            return (CHomeWindow.enStopPlayState) f.get(home);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Ticks the sensor row's checkbox, as the user does. */
    private void enableSensor(int row) {
        CHomeWindow home = host.main.homeWin;
        View view = home.sensorsListAdapter.getView(row, null, home.sensorsListView);
        CheckBox box = view.findViewById(R.id.list_item_cb);
        if (!box.isChecked()) {
            box.performClick();
        }
    }

    private int batteryIcon() {
        ImageView battery = host.main.findViewById(R.id.image_nova_air_battary);
        return battery.getDrawable() == null ? 0 : shadowOf(battery.getDrawable()).getCreatedFromResId();
    }
}
