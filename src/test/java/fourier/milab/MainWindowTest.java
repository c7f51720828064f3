package fourier.milab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;

/** Connecting to the logger at start-up opens the main window with its sensors. */
@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {

    private MilabHost host;

    @After
    public void close() {
        // Host stays null when MilabHost.start throws, leaving nothing to close.
        if (host != null) {
            host.close();
        }
    }

    @Test
    public void theLoggersSensorsAreListedInTheHomePanel() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE),
                new LabMateStandIn.PluggedSensor(2, MilabHost.LIGHT));
        assertEquals(2, host.main.homeWin.getExternalSensorsCountOnSensorList());
    }
}
