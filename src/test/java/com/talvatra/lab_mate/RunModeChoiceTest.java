/*
 * Checks how an experiment's run mode is chosen, through two routes. calculateRunningMode is asked
 * directly with a connection type, a rate unit and a rate, after setTablet fakes the device model.
 * For commands, modeAfter builds the command buffer on a shared protocol handler and reads back
 * the private m_runMode by reflection, since the mode is only set as a side effect. The handler
 * keeps its mode between commands, which the download test relies on.
 */
package com.talvatra.lab_mate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The run mode of an experiment: LabmatesHandler.calculateRunningMode picks offline /
 * semi-offline / normal from the link and the rate, and the protocol handler's getCommandBuffer
 * settles the mode the logger's answers are parsed by: snapshot, then internal sensors only,
 * then the requested mode.
 */
@RunWith(RobolectricTestRunner.class)
public class RunModeChoiceTest {

    /**
     * Per the first test, classic Bluetooth at this many samples a second goes offline, while one
     * sample fewer, or the same number a minute, stays normal.
     */
    private static final int FAST = 100000;

    /**
     * One link for the whole test, so every modeAfter call in a test goes through the same handler
     * and sees the mode the last command left.
     */
    private final LoggerLink link = new LoggerLink();

    @Before
    public void setUp() {
        // calculateRunningMode is reached through getInstance, so the singleton must exist before
        // any test.
        LabmatesHandler.createInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        link.close();
        // Only the cached tablet type is cleared here; Build.MODEL keeps whatever the test set.
        setTablet(null);
    }

    /**
     * With a null model only the cache is reset. Putting sTabletType back to eNotSet makes
     * LabmatesHandler read Build.MODEL again on its next call.
     */
    private static void setTablet(String model) throws Exception {
        if (model != null) {
            ShadowBuild.setModel(model);
        }
        // LabmatesHandler decides the tablet type once from Build.MODEL and keeps it
        Field tablet = LabmatesHandler.class.getDeclaredField("sTabletType");
        tablet.setAccessible(true);
        tablet.set(null, EnumDeviceType.eNotSet);
    }

    /**
     * getCommandBuffer's return value is dropped; only the mode it settles on the handler is of
     * interest.
     */
    private EnumRunMode modeAfter(CLabMateManager.CommandParameters command) throws Exception {
        link.handler.getCommandBuffer(command);
        Field mode = CBlackBoxProtocolHandler.class.getDeclaredField("m_runMode");
        mode.setAccessible(true);
        return (EnumRunMode) mode.get(link.handler);
    }

    /**
     * Every request runs at 10 samples a second. Each sensor is added with an empty list, and the
     * requested mode is written straight into the builder's run parameters. With snapshot true,
     * createCmd gives a snapshot command code.
     */
    private static CommandParameters_run.CommandParameters_run_builder request(boolean snapshot, EnumRunMode requested,
                                                                              EnumSensors... sensors) {
        CommandParameters_run.CommandParameters_run_builder builder =
                new CommandParameters_run.CommandParameters_run_builder(false, snapshot);
        builder.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, 10, 10);
        for (EnumSensors sensor : sensors) {
            builder.addSensor(sensor, new ArrayList<Short>());
        }
        builder.getBuilderRunParams().m_runningMode = requested;
        return builder;
    }

    @Test
    public void fastRate_runsOfflineOverClassicBluetooth_semiOfflineOnTheEinsteinTablet_elseNormal() throws Exception {
        LabmatesHandler handler = LabmatesHandler.getInstance();
        // Any model other than LabmatesHandler.EINSTEIN counts as an ordinary device here.
        setTablet("Some phone");
        assertEquals(EnumRunMode.en_runOffline, handler.calculateRunningMode(
                EnumConnectionType.eConnectedWithBlueTooth, EnumSamplingRateUnit.samplesPerSecond, FAST));
        assertEquals(EnumRunMode.en_runNormal, handler.calculateRunningMode(
                EnumConnectionType.eConnectedWithBle, EnumSamplingRateUnit.samplesPerSecond, FAST));
        assertEquals(EnumRunMode.en_runNormal, handler.calculateRunningMode(
                EnumConnectionType.eConnectedWithBlueTooth, EnumSamplingRateUnit.samplesPerSecond, FAST - 1));
        assertEquals(EnumRunMode.en_runNormal, handler.calculateRunningMode(
                EnumConnectionType.eConnectedWithBlueTooth, EnumSamplingRateUnit.samplesPerMinute, FAST));

        // Over USB on this model, the fast rate gives semi-offline instead of normal.
        setTablet(LabmatesHandler.EINSTEIN);
        assertEquals(EnumRunMode.en_runSemiOffline, handler.calculateRunningMode(
                EnumConnectionType.eConnectedWithUsb, EnumSamplingRateUnit.samplesPerSecond, FAST));
        assertEquals("classic Bluetooth goes offline on the tablet too", EnumRunMode.en_runOffline,
                handler.calculateRunningMode(EnumConnectionType.eConnectedWithBlueTooth, EnumSamplingRateUnit.samplesPerSecond, FAST));
    }

    @Test
    public void snapshot_winsOverInternalOnlyAndTheRequestedMode() throws Exception {
        CLabMateManager.CommandParameters snapshot = request(true, EnumRunMode.en_runOffline,
                EnumSensors.DEVICE_INTERNAL_ACCELEROMETER).createCmd();

        assertEquals(EnumCommandCodes.COMMAND_CODE_SNAPSHOT, snapshot.commandCode);
        assertEquals(EnumRunMode.en_snapshot, modeAfter(snapshot));
    }

    @Test
    public void runOfInternalSensorsOnly_winsOverTheRequestedMode() throws Exception {
        assertEquals(EnumRunMode.en_runOnlyInternal, modeAfter(request(false, EnumRunMode.en_runOffline,
                EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, EnumSensors.DEVICE_INTERNAL_MICROPHONE).createCmd()));
    }

    @Test
    public void runWithALoggerSensor_keepsTheRequestedMode_andTellsTheLoggerWhenOffline() throws Exception {
        CLabMateManager.CommandParameters run = request(false, EnumRunMode.en_runOffline,
                EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V).createCmd();

        // The accelerometer alone would force internal-only, so the logger sensor is what keeps
        // the requested mode.
        assertEquals(EnumRunMode.en_runOffline, modeAfter(run));
        // run command: header (4), rate unit (1), rate (3), then the offline flag
        assertEquals(1, link.handler.getCommandBuffer(run)[8]);
    }

    @Test
    public void download_switchesToDownloadMode() throws Exception {
        // This run first leaves the handler in normal mode, so the next assertion shows download
        // replacing an earlier mode.
        modeAfter(request(false, EnumRunMode.en_runNormal, EnumSensors.EN_VOLTAGE_PLUS_MINUS_25V).createCmd());

        assertEquals(EnumRunMode.en_download,
                modeAfter(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_DOWNLOAD)));
    }
}
