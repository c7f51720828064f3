package com.talvatra.lab_mate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.talvatra.lab_mate.LoggerLink.await;
import static com.talvatra.lab_mate.LoggerLink.dataPacket;
import static com.talvatra.lab_mate.LoggerLink.makeLatestLoggerStatus;
import static com.talvatra.lab_mate.LoggerLink.plugged;
import static com.talvatra.lab_mate.LoggerLink.runAck;
import static com.talvatra.lab_mate.LoggerLink.sensorOn;
import static com.talvatra.lab_mate.LoggerLink.status;
import static com.talvatra.lab_mate.LoggerLink.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * User calibration as CalibrationDialog asks LabmatesHandler for it (real and measured reading
 * pairs, a zero, a drop volume), kept on the connected sensor, and applied by the protocol
 * handler to the samples of the next run. A ±25 V voltage sensor (raw * 0.012211 - 25) is on
 * channel 1, a drop counter on channel 2.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerCalibrationTest {

    private static final EnumSensors VOLTAGE = EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V;
    private static final EnumSensors DROPS = EnumSensors.EN_DT_DROP_COUNTER;
    /** Raw samples the voltage sensor reads as 0 V, 2 V, 5 V and 10 V. */
    private static final int RAW_0V = 2047, RAW_2V = 2211, RAW_5V = 2457, RAW_10V = 2866;
    private static final float VOLTS = 0.05f;

    private LoggerLink link;
    private CDeviceStatus status;

    @Before
    public void setUp() throws Exception {
        LabmatesHandler.createInstance(RuntimeEnvironment.getApplication());
        link = new LoggerLink();
        status = link.receiveStatus(status(90, plugged(1, VOLTAGE, 0x80, 0), plugged(2, DROPS, 0x80, 0)));
        makeLatestLoggerStatus(status);
    }

    @After
    public void tearDown() {
        link.close();
    }

    /** Runs the voltage sensor for one packet of the given raw samples and returns its values. */
    private float[] measure(int... rawSamples) throws Exception {
        link.startRun(status, 10, rawSamples.length, rawSamples.length, 1);
        link.receive(runAck());
        await(link.events.runStarted);
        link.receive(dataPacket(rawSamples.length, rawSamples));
        return take(link.events.packets)[0];
    }

    @Test
    public void twoPointCalibration_fitsTheLineFromMeasuredToReal_andLaterSamplesFollowIt() throws Exception {
        // the sensor showed 0 V where the real value was 2 V, and 10 V where it was 22 V
        CalibrationData calibration = LabmatesHandler.getInstance().setChannelCalibration(1, VOLTAGE,
                2f, 0f, 22f, 10f, 0, 1000L);

        // slope and offset work on raw samples: raw(22 V) - raw(2 V) over raw(10 V) - raw(0 V)
        assertEquals(2.0f, calibration.getUserCalibrationPointA(), 0.005f);
        assertEquals(RAW_2V - RAW_0V * calibration.getUserCalibrationPointA(), calibration.getUserCalibrationPointB(), 0.5f);
        assertEquals(0, calibration.getCalibratoinViewIndex());
        assertSame(calibration, sensorOn(status, 1).getCalibrationData());

        assertArrayEquals(new float[]{2f, 12f, 22f}, measure(RAW_0V, RAW_5V, RAW_10V), VOLTS);
    }

    @Test
    public void twoPointCalibration_withEqualMeasuredReadings_isRefused_andTheOldOneStays() throws Exception {
        CalibrationData before = LabmatesHandler.getInstance().setChannelCalibration(1, VOLTAGE,
                2f, 0f, 22f, 10f, 0, 1000L);

        assertNull(LabmatesHandler.getInstance().setChannelCalibration(1, VOLTAGE, 1f, 4f, 3f, 4f, 0, 2000L));
        assertSame(before, sensorOn(status, 1).getCalibrationData());
    }

    @Test
    public void zeroCalibration_makesTheZeroedReadingRead0() throws Exception {
        LabmatesHandler.getInstance().setZeroCalibration(1, VOLTAGE, 5f, 0);

        assertArrayEquals(new float[]{0f, 5f}, measure(RAW_5V, RAW_10V), VOLTS);
    }

    @Test
    public void dropCounterCalibration_keepsTheDropVolumeAsGiven() {
        CalibrationData calibration = LabmatesHandler.getInstance().setChannelCalibration(2, DROPS,
                0.05f, -1f, -1f, -1f, 0, 1000L);

        assertEquals(0.05f, calibration.getUserCalibrationPointA(), 0f);
        assertSame(calibration, sensorOn(status, 2).getCalibrationData());
    }

    @Test
    public void calibration_staysWithTheSensorOverNewStatuses_butNotWhenItMovesChannel() throws Exception {
        LabmatesHandler.getInstance().setChannelCalibration(1, VOLTAGE, 2f, 0f, 22f, 10f, 0, 1000L);
        LabmatesHandler.getInstance().setZeroCalibration(1, VOLTAGE, 5f, 0);
        CalibrationData calibration = sensorOn(status, 1).getCalibrationData();
        float zero = sensorOn(status, 1).getZeroOffset();

        // the battery changed, so the status is new; the voltage sensor is still on channel 1
        CDeviceStatus next = link.receiveStatus(status(80, plugged(1, VOLTAGE, 0x80, 0), plugged(2, DROPS, 0x80, 0)));
        assertSame(calibration, sensorOn(next, 1).getCalibrationData());
        assertEquals(zero, sensorOn(next, 1).getZeroOffset(), 0f);

        CDeviceStatus moved = link.receiveStatus(status(80, plugged(3, VOLTAGE, 0x80, 0), plugged(2, DROPS, 0x80, 0)));
        assertNull(sensorOn(moved, 3).getCalibrationData());
        assertEquals(0f, sensorOn(moved, 3).getZeroOffset(), 0f);
    }
}
