package fourier.milab;

import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvatra.lab_mate.LabmatesHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main window's own jobs, with the LabMate logger stand-in connected: its panels and
 * lifecycle, exit, the home panel, the info dialog, the help overlay; and losing
 * the logger (the reconnect path, with the logger's battery shown again once it is back).
 */
@RunWith(RobolectricTestRunner.class)
public class MainWindowJobsTest {

    private MilabHost host;
    private boolean closedByTheApp;

    @After
    public void close() {
        if (host == null) {
            return;
        }
        if (closedByTheApp) {
            // the app released its classes itself on the way out
            host.standIn.detach();
        } else {
            host.close();
        }
    }

    private MilabHost startWithTemperature() {
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        return host;
    }

    /** The panels, the logger's name and battery, the clock; pause, stop, restart. */
    @Test
    public void theMainWindowOpensWithItsPanelsAndKeepsThemOverPauseAndRestart() {
        CMainWindow main = startWithTemperature().main;

        assertEquals(View.VISIBLE, main.findViewById(R.id.homeWindow).getVisibility());
        ListView sensors = main.findViewById(R.id.sensorsList);
        assertEquals(1, sensors.getAdapter().getCount());
        StringBuilder rows = new StringBuilder();
        StartMilab.Screens.texts(sensors, rows);
        assertTrue(rows.toString(), rows.toString().contains("Temperature"));
        View graph = main.findViewById(R.id.graphWindow);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_graphHolder).getVisibility());
        assertTrue("the graph is laid out", graph.getWidth() > 0 && graph.getHeight() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolBar).getVisibility());
        assertEquals(LabMateStandIn.NAME, text(main, R.id.tv_device_name));
        assertEquals("90 % over Bluetooth is medium", R.drawable.battery2, batteryIcon(main));
        assertTrue(text(main, R.id.tv_clock), isNowOnTheClock(text(main, R.id.tv_clock)));

        host.controller.pause().stop();
        host.idle(300);
        host.controller.restart().start().resume();
        host.idle(1500);

        assertFalse(main.isFinishing());
        assertTrue("still connected, no reconnect", host.standIn.isConnected());
        assertEquals(LabMateStandIn.NAME, text(main, R.id.tv_device_name));
        assertEquals(1, sensors.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.homeWindow).getVisibility());
        assertTrue("the clock keeps ticking", CMainWindow.mHandler.hasMessages(33));
    }

    /** Back asks; with nothing new in the workspace only Close and Cancel; Close ends the app. */
    @Test
    public void backShowsTheCloseDialogAndCloseEndsTheApp() {
        CMainWindow main = startWithTemperature().main;

        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dialog_closeMilab_title), shadowOf(dialog).getTitle().toString());
        assertEquals("no save offered for an unchanged workspace", View.GONE,
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(main.getString(R.string.dialog_closeMilab_btn_close),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        BluetoothSocket link = bluetoothSocket();
        assertTrue(link.isConnected());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        closedByTheApp = true;
        host.idle(300);

        assertTrue(main.isFinishing());
        assertNull("the logger's handler is released", LabmatesHandler.getInstance());
        assertFalse("the Bluetooth link to the logger is closed", link.isConnected());
    }

    /**
     * After a run the workspace has news; Save and close keeps the run as a file, then ends the
     * app. With the name field emptied the file takes the default name.
     */
    @Test
    public void saveAndCloseKeepsTheRunAndEndsTheApp() {
        // a phone whose storage is mounted: the experiments folder lives there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CMainWindow main = startWithTemperature().main;
        CheckBox enable = main.homeWin.sensorsListView.getChildAt(0).findViewById(R.id.list_item_cb);
        enable.performClick();
        host.idle(200);
        View play = main.findViewById(R.id.play);
        press(play);
        host.idle(2500);
        press(play);
        assertTrue("the run ends", host.waitFor(() -> !CGraphWindow.sMultiLogIsRunningFetching, 5000));
        host.idle(500);

        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View saveAndClose = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, saveAndClose.getVisibility());
        assertEquals(main.getString(R.string.dialog_closeMilab_btn_saveAndclose),
                ((TextView) saveAndClose).getText().toString());
        main.SetExperimentNameEditTextStr("");

        saveAndClose.performClick();
        closedByTheApp = true;
        assertTrue("the app ends once saved", host.waitFor(main::isFinishing, 5000));
        assertEquals(main.getString(R.string.file_saved_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue("the run is in the experiments folder as Experiment.mib",
                new File(CDataManager.filesExternallFolderPath, "Experiment.mib").isFile());
    }

    /** The home icon hides the home panel, giving its room to the graph, and shows it again. */
    @Test
    public void theHomeIconHidesAndShowsTheHomePanel() {
        CMainWindow main = startWithTemperature().main;
        View home = main.findViewById(R.id.homeWindow);
        View graph = main.findViewById(R.id.rl_graphHolder);
        int graphWidth = graph.getWidth();

        main.findViewById(R.id.launcherIcon).performClick();
        host.idle(100);
        assertEquals(View.GONE, home.getVisibility());
        assertTrue("the graph takes the room", graph.getWidth() > graphWidth);

        main.findViewById(R.id.launcherIcon).performClick();
        host.idle(100);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(graphWidth, graph.getWidth());
        assertEquals(1, main.homeWin.getExternalSensorsCountOnSensorList());
    }

    /** The info dialog shows the app's version and the connected logger's versions. */
    @Test
    public void theInfoDialogShowsTheAppsAndTheLoggersVersions() throws Exception {
        CMainWindow main = startWithTemperature().main;

        main.findViewById(R.id.infoIcon).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());

        String versionName = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertTrue(text(info, R.id.dialog_milabInfo_tv_versionTextAndValue).endsWith(" " + versionName));
        // what the stand-in announced in its handshake
        assertEquals("3.80", text(info, R.id.dialog_milabInfo_tv_novaAirFirmwareValue));
        assertEquals("1.37", text(info, R.id.dialog_milabInfo_tv_novaAirBootloaderValue));
        assertEquals("2.0", text(info, R.id.dialog_milabInfo_tv_novaAirhardwareValue));
        assertEquals(View.VISIBLE, info.findViewById(R.id.dialog_milabInfo_llv_firmware).getVisibility());
    }

    /**
     * The help icon opens the overlay; a tap on a section keeps it; a tap elsewhere closes it.
     * No section text is a numbered placeholder.
     */
    @Test
    public void theHelpOverlayOpensAndATapOutsideItsSectionsClosesIt() throws IllegalAccessException {
        CMainWindow main = startWithTemperature().main;

        main.findViewById(R.id.helpIcon).performClick();
        host.idle(100);
        assertTrue(main.dialog_help.isShowing());
        View overlay = main.dialog_help.findViewById(R.id.dialog_help_background);

        tap(overlay, 100, 100);     // the sensor control panel's section, at the left
        assertTrue("a section only toggles", main.dialog_help.isShowing());

        tap(overlay, 1100, 400);    // over the graph, outside every section
        assertFalse(main.dialog_help.isShowing());

        for (java.lang.reflect.Field text : R.string.class.getFields()) {
            String shown = text.getName().contains("_open_text") ? main.getString(text.getInt(null)) : "";
            assertFalse("a placeholder: " + shown, shown.matches(".*\\([\\d.]+\\)"));
        }
    }

    /**
     * The logger drops its link; the app says it does not answer and offers Reconnect,
     * which connects again and shows the logger, with its battery as it is now.
     */
    @Test
    public void losingTheLoggerOffersReconnectWhichBringsItBack() {
        CMainWindow main = startWithTemperature().main;

        host.standIn.disconnect();
        assertTrue("the app notices", host.waitFor(() -> main.alertDialog_readTimeout.isShowing(), 8000));
        AlertDialog lost = main.alertDialog_readTimeout;
        assertEquals(main.getString(R.string.dialog_readTimeout_title), shadowOf(lost).getTitle().toString());
        assertEquals(main.getString(R.string.connect_a_device), text(main, R.id.tv_device_name));

        host.standIn.setBattery(98, false);
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the logger is back", host.waitFor(() -> host.standIn.isConnected()
                && LabMateStandIn.NAME.equals(text(main, R.id.tv_device_name)), 10000));
        assertFalse(lost.isShowing());
        assertTrue("its battery, 98 %, is high", host.waitFor(() -> batteryIcon(main) == R.drawable.battery3, 5000));
        assertEquals(1, main.homeWin.getExternalSensorsCountOnSensorList());
    }

    /** The socket the app opened last to the logger (Robolectric keeps the one it handed out). */
    private static BluetoothSocket bluetoothSocket() {
        return ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    }

    private static String text(CMainWindow main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int batteryIcon(CMainWindow main) {
        ImageView battery = main.findViewById(R.id.image_nova_air_battary);
        return battery.getDrawable() == null ? 0 : shadowOf(battery.getDrawable()).getCreatedFromResId();
    }

    /** The clock shows H:mm, now or a minute ago. */
    private static boolean isNowOnTheClock(String shown) {
        Calendar now = Calendar.getInstance();
        for (int back = 0; back < 2; back++) {
            String time = now.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", now.get(Calendar.MINUTE));
            if (time.equals(shown)) {
                return true;
            }
            now.add(Calendar.MINUTE, -1);
        }
        return false;
    }

    private void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        host.idle(100);
    }

    private void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        host.idle(100);
    }
}
