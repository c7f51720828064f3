package com.talvatra.lab_mate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import static com.talvatra.lab_mate.LoggerLink.await;
import static com.talvatra.lab_mate.LoggerLink.dataPacket;
import static com.talvatra.lab_mate.LoggerLink.frame;
import static com.talvatra.lab_mate.LoggerLink.plugged;
import static com.talvatra.lab_mate.LoggerLink.runAck;
import static com.talvatra.lab_mate.LoggerLink.sensorOn;
import static com.talvatra.lab_mate.LoggerLink.status;
import static com.talvatra.lab_mate.LoggerLink.take;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The receive side of the logger protocol: CBlackBoxProtocolHandler's state machine reading
 * frames from its cyclic buffer (status, hello, data header + samples) into the callbacks the app
 * gets. The sensor catalogue comes from assets/sensorsinfo.json.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerProtocolTest {

    private static final float VOLTS = 0.005f;
    private static final float DEGREES = 0.05f;

    private LoggerLink link;

    @Before
    public void setUp() {
        LabmatesHandler.createInstance(RuntimeEnvironment.getApplication());
        link = new LoggerLink();
    }

    @After
    public void tearDown() {
        link.close();
    }

    @Test
    public void statusPacket_listsEachPluggedSensorWithItsChannelIdAndFactoryCalibration() throws Exception {
        // Noise before the frame, including a lone first sync byte, is skipped by the preamble search.
        byte[] noise = {0x11, CBlackBoxProtocolDef.EINSTEIN_TO_APP_SYNC_BYTE_1, 0x42};
        link.receive(noise);
        link.receive(status(0x80 | 50,
                plugged(1, EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, 0x85, 0x83),
                plugged(2, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 0x05, 0x05)));

        CDeviceStatus status = take(link.events.statuses);
        assertEquals(2, status.getConnectedSensorList().size());
        assertTrue("bit 7 of the battery byte is the charger", status.isBatteryCharging());

        ConnectedSensorParameters voltage = sensorOn(status, 1);
        assertEquals(EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, voltage.getUserSensorId());
        assertEquals(EnumSensorType.analog, voltage.getSensorType());
        // gain: top bit adds 1, low 7 bits hundredths; offset: top bit is the sign
        assertEquals(1.05f, voltage.getCalibrationGain(), 1e-6f);
        assertEquals(-3, voltage.getCalibrationOffset());

        ConnectedSensorParameters temperature = sensorOn(status, 2);
        assertEquals(EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, temperature.getUserSensorId());
        assertEquals(0.05f, temperature.getCalibrationGain(), 1e-6f);
        assertEquals(5, temperature.getCalibrationOffset());

        assertEquals("the status answer releases the waiting command", 1, link.ack.availablePermits());
    }

    @Test
    public void helloPacket_givesModeVersionsSerialErrorsAndLock() throws Exception {
        link.receive(frame(CBlackBoxProtocolDef.BLACKBOX_OPCODE_HELLO,
                (byte) 0,                                   // not in the bootloader
                (byte) 3, (byte) 80,                        // firmware 3.80
                (byte) 1, (byte) 37,                        // boot 1.37
                (byte) 2, (byte) 5,                         // hardware 2.05
                (byte) 0x80, (byte) 0x00, (byte) 0x30, (byte) 0x39,   // serial, big-endian
                (byte) 0xFA, (byte) 0xBC, (byte) 0x01, (byte) 0x02,   // 12-bit I2C and ADC errors
                (byte) 0xC9));                              // locked

        CDeviceHandShake hello = take(link.events.handShakes);
        assertFalse(hello.isInBootLoaderMode());
        assertEquals("3.80", hello.getFirmWareVersion());
        assertEquals("1.37", hello.getBootVersion());
        assertEquals(2.05, hello.getHardWareVersion_double(), 1e-9);
        assertEquals(0x80003039, hello.getSerialNumber());
        assertEquals(0xABC, hello.getErrorHigh());
        assertEquals(0x102, hello.getErrorLow());
        assertTrue(hello.isLocked());
        assertEquals(1, link.ack.availablePermits());
    }

    @Test
    public void dataPacket_givesEachSensorsValuesInResultOrder_fromTwelveBitSamples() throws Exception {
        CDeviceStatus status = link.receiveStatus(status(90,
                plugged(1, EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, 0x80, 0),
                plugged(2, EnumSensors.EN_TEMP_MINUS_40_PLUS_140_C, 0x80, 0)));
        byte[] run = link.startRun(status, 10, 4, 2, 1, 2);
        // the run asks the logger for whole packets: 4 samples at 2 a packet is 4, not 6
        assertEquals(4, ((run[9] & 0xFF) << 16) | ((run[10] & 0xFF) << 8) | (run[11] & 0xFF));
        link.receive(runAck());
        await(link.events.runStarted);

        // two records of (channel 1, channel 2); the top nibble of an analog sample is not data
        link.receive(dataPacket(2, 2457, 2048, 0xF000 | 2048, 1000));

        float[][] packet = take(link.events.packets);
        assertEquals(2, packet.length);
        assertArrayEquals("voltage: raw * 0.012211 - 25", new float[]{5.002f, 0.008f}, packet[0], VOLTS);
        assertArrayEquals("thermistor curve", new float[]{29.12f, 55.94f}, packet[1], DEGREES);
    }

    @Test
    public void dataPacket_inPieces_isDeliveredWhenWhole_andTheRunEndsWithTheLastExpectedPacket() throws Exception {
        CDeviceStatus status = link.receiveStatus(status(90,
                plugged(1, EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V, 0x80, 0)));
        // 3 samples at 2 a packet: the run expects ceil(3 / 2) = 2 packets
        link.startRun(status, 10, 3, 2, 1);
        link.receive(runAck());
        await(link.events.runStarted);
        link.receive(dataPacket(2, 2047, 2047));
        take(link.events.packets);

        byte[] last = dataPacket(2, 2457, 2866);
        link.receive(java.util.Arrays.copyOfRange(last, 0, 7));             // part of the header
        link.receive(java.util.Arrays.copyOfRange(last, 7, 11));            // header done, half a sample
        assertNull(link.events.packets.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(1, link.events.runEnded.getCount());

        link.receive(java.util.Arrays.copyOfRange(last, 11, last.length));
        assertArrayEquals(new float[]{5.002f, 10.0f}, take(link.events.packets)[0], VOLTS);
        await(link.events.runEnded);
    }
}
