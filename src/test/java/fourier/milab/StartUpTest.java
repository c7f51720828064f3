package fourier.milab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The permissions the splash asks for at start-up (granted: the sequence goes on to the
 * logger and the main window; refused: a blocking dialog whose OK closes the app). With no
 * logger in reach: the failure dialog, whose OK opens the main window unconnected (on a phone
 * without Google Maps, under the prompt to install it).
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    /**
     * The platform's action and extras for a permission request: permissionPrompt spots a prompt
     * by the action, and answer reads the asked names and writes the results under the extras.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Holds the queue of activities the app started; peeking leaves an intent queued, getting
     * removes it, and the tests rely on that difference.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private LabMateStandIn standIn;
    private CMainWindow main;

    /**
     * Runs after each test, failed ones too; the null checks cover tests that never attached a
     * logger or opened the main window.
     */
    @After
    public void close() {
        if (main != null) {
            main.releaseClasses();
        }
        if (standIn != null) {
            standIn.detach();
        }
        // what the splash connected, when no main window took it over
        com.talvatra.lab_mate.LabmatesHandler.release();
    }

    @Test
    public void eachGrantedPermissionLeadsToTheNextAndThenToTheMainWindow() throws Exception {
        // Only BLE is set up, with no permission granted, so every permission the splash needs
        // comes as a prompt.
        bluetoothLePhone();
        standIn = LabMateStandIn.attach(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE));
        // a paired device that gives no name comes before the logger
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(ShadowBluetoothDevice.newInstance("00:11:22:33:44:02"));
        bonded.addAll(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        ASplashActivity splash = startSplash();

        List<String> asked = new ArrayList<>();
        Intent prompt;
        // Stops once the next started activity is no prompt; the cap of 20 keeps a splash that
        // keeps asking from looping forever.
        while ((prompt = permissionPrompt()) != null && asked.size() < 20) {
            // answer returns the first name of each prompt, so the list below checks one
            // permission per prompt and their order.
            asked.add(answer(splash, prompt, true));
        }

        assertEquals(Arrays.asList("android.permission.WAKE_LOCK", "com.milab.permission.MAPS_RECEIVE",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "android.permission.INTERNET",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
                "android.permission.RECORD_AUDIO", "android.permission.ACCESS_NETWORK_STATE",
                "android.permission.CAMERA"), asked);
        // MAPS_RECEIVE is the app's own permission: declared by it at signature level, so it holds it
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo("com.milab.permission.MAPS_RECEIVE", 0).protectionLevel);
        assertTrue("after the last permission the splash connects and opens the main window",
                waitFor(() -> app.peekNextStartedActivity() != null, 8000));
        // Taking the intent here also empties it from the queue.
        assertEquals(CMainWindow.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(standIn.isConnected());
    }

    @Test
    public void aRefusedPermissionShowsTheBlockingDialogWhoseOkClosesTheApp() {
        bluetoothLePhone();
        ASplashActivity splash = startSplash();
        Intent prompt = permissionPrompt();
        assertNotNull("the first permission is asked for", prompt);

        // A refusal grants nothing, so the splash sees the permission still missing.
        String permission = answer(splash, prompt, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.dialog_permission_missing_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(permission));
        // Not cancelable, so back or a touch outside cannot dismiss it.
        assertFalse("only OK closes it", shadowOf(dialog).isCancelable());
        assertFalse(splash.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue("OK closes the app", splash.isFinishing());
        // Peeking checks that the refusal left no prompt or screen queued.
        assertNull("the sequence stops at the refusal: no further prompt, no further screen",
                app.peekNextStartedActivity());
    }

    @Test
    public void withNoLoggerTheFailureDialogsOkOpensTheMainWindowUnconnected() {
        StartMilab.Screens.phone();
        // Without Google Maps the main window shows the install prompt checked at the end.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(StartMilab.Screens.GOOGLE_MAPS);
        ASplashActivity splash = startSplash();
        assertTrue("the connection failure dialog", waitFor(() -> splash.mLoggerConnectionFailureDialog != null
                && splash.mLoggerConnectionFailureDialog.isShowing(), 10000));
        AlertDialog failure = splash.mLoggerConnectionFailureDialog;
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.dialog_comFailed_title), shadowOf(failure).getTitle().toString());
        assertEquals(context.getString(R.string.dialog_comFailed_text_whenBTAvilable), shadowOf(failure).getMessage().toString());
        assertNull("the splash waits for the user", app.peekNextStartedActivity());

        // The negative button is the one this dialog uses to go on to the main window.
        failure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        Intent next = app.getNextStartedActivity();
        assertEquals(CMainWindow.class.getName(), next.getComponent().getClassName());
        // The default of true makes the check fail when the extra is missing, not only when it is
        // true.
        assertFalse(next.getBooleanExtra(ASplashActivity.EXTRA_IN_CONNECTING_PHASE, true));

        // Kept in the field so close releases the main window's classes.
        ActivityController<CMainWindow> controller = Robolectric.buildActivity(CMainWindow.class, next).setup();
        main = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.connect_a_device),
                ((TextView) main.findViewById(R.id.tv_device_name)).getText().toString());
        // No logger connected, so the sensor list has no external sensors.
        assertEquals(0, main.homeWin.getExternalSensorsCountOnSensorList());
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(install.isShowing());
        assertEquals("Install Google Maps", shadowOf(install).getMessage().toString());
    }

    /** The logger's firmware update blocks the splash until it ends, also when the user left meanwhile. */
    @Test
    public void theFirmwareUpdateBlockerGoesWhenTheUpdateEndsAfterTheUserCameBack() {
        // Built directly, without the terms preference or a phone setup, since only the blocker
        // dialog is under test.
        ActivityController<ASplashActivity> controller = Robolectric.buildActivity(ASplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ASplashActivity.class)).setup();
        ASplashActivity splash = controller.get();
        splash.showUpdateFirmwareBlockerDialog("Update", "(1/1)", 10);
        ShadowLooper.idleMainLooper();
        Dialog blocker = ShadowDialog.getLatestDialog();
        assertTrue(blocker.isShowing());

        // The full leave and return runs before the hide, and the same dialog instance is checked
        // afterwards.
        controller.pause().stop().restart().start().resume();
        splash.hideUpdateFirmwareBlockerDialog();
        ShadowLooper.idleMainLooper();
        assertFalse(blocker.isShowing());
    }

    /** The splash as the terms screen starts it; its permission sequence runs on the main looper. */
    private ASplashActivity startSplash() {
        // commit writes at once, so the preference is stored before the splash is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("milab", Context.MODE_PRIVATE).edit()
                .putBoolean("displayTermsOfConditions", false).commit();
        ASplashActivity splash = Robolectric.buildActivity(ASplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ASplashActivity.class)).setup().get();
        // Idling lets the permission sequence post its first prompt before the test looks for it.
        ShadowLooper.idleMainLooper();
        return splash;
    }

    /** The phone: Bluetooth and BLE, and no permission granted yet. */
    private static void bluetoothLePhone() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The system's permission prompt the app opened, if it is the next started activity. */
    private Intent permissionPrompt() {
        Intent next = app.peekNextStartedActivity();
        // Peeking first leaves a non-prompt activity queued for the tests' later checks.
        return next != null && REQUEST_PERMISSIONS.equals(next.getAction()) ? app.getNextStartedActivity() : null;
    }

    /** The user's answer on the prompt, handed back to the app as the system does. */
    private String answer(ASplashActivity splash, Intent prompt, boolean allow) {
        String[] names = prompt.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
        if (allow) {
            // Granted before the result is delivered, so the app's checks in its callback find the
            // permission held.
            app.grantPermissions(names);
        }
        Intent result = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(REQUEST_PERMISSIONS_RESULTS, new int[]{allow ? PackageManager.PERMISSION_GRANTED
                        : PackageManager.PERMISSION_DENIED});
        // Robolectric matches the prompt intent to the request the splash started, so the splash
        // gets the result as its answer to that request.
        shadowOf(splash).receiveResult(prompt, Activity.RESULT_OK, result);
        // Idling runs what the splash posts after the answer, such as the next prompt or the
        // blocking dialog.
        ShadowLooper.idleMainLooper();
        return names[0];
    }

    /** Runs the main looper in real time, so the app's connecting threads can work. */
    private static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time; each round idles the looper's clock by 50 ms and sleeps
        // 20 ms of real time, so with 8000 ms about 8 s pass whatever the looper's clock shows.
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns true
        // even with a limit of zero.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait counts as the condition not met.
                return false;
            }
        }
        return true;
    }
}
