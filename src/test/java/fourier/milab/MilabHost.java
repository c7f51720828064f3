package fourier.milab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Brings the app to its main window as a user's start does (terms already accepted, the splash
 * connecting to the logger stand-in), for the job tests; and lets the app's own threads run.
 */
final class MilabHost {

    /** Temperature (-40 to 140 °C) and Light (0 to 600 lx) in the sensor catalogue. */
    static final int TEMPERATURE = 24;
    static final int LIGHT = 65;

    final LabMateStandIn standIn;
    final ActivityController<CMainWindow> controller;
    final CMainWindow main;

    private MilabHost(LabMateStandIn standIn, ActivityController<CMainWindow> controller) {
        this.standIn = standIn;
        this.controller = controller;
        this.main = controller.get();
    }

    /**
     * The main window after the start, with the logger stand-in attached and these sensors plugged
     * (none: no logger in reach, and the start goes on past the failure dialog as the user's OK
     * does).
     */
    static MilabHost start(LabMateStandIn.PluggedSensor... plugged) {
        StartMilab.Screens.phone();
        app().getSharedPreferences("milab", Context.MODE_PRIVATE).edit()
                .putBoolean("displayTermsOfConditions", false).commit();
        LabMateStandIn standIn = plugged.length == 0 ? null : LabMateStandIn.attach(plugged);
        Intent splash = new Intent(app(), ASplashActivity.class);
        Activity splashActivity = StartMilab.Screens.start(splash);
        ShadowApplication shadowApp = shadowOf(app());
        if (shadowApp.peekNextStartedActivity() == null && standIn == null) {
            android.app.AlertDialog failure = ((ASplashActivity) splashActivity).mLoggerConnectionFailureDialog;
            assertNotNull("the connection failure dialog", failure);
            failure.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent next = shadowApp.getNextStartedActivity();
        assertNotNull("the splash moves on to the main window", next);
        ActivityController<CMainWindow> controller = Robolectric.buildActivity(CMainWindow.class, next).setup();
        MilabHost host = new MilabHost(standIn, controller);
        host.waitFor(() -> standIn == null || standIn.isConnected(), 5000);
        host.idle(1500);
        return host;
    }

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets real time pass for the app's threads while the main looper runs what they post. */
    void idle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Runs the main looper, in real time, until the condition holds or the time is up. */
    boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Ends the session as closing the app does, so the next test starts afresh. */
    void close() {
        // a run left going would reach the next test through the app's static handler
        if (CGraphWindow.sMultiLogIsRunningFetching) {
            main.homeWin.onStop();
            waitFor(() -> !CGraphWindow.sMultiLogIsRunningFetching, 5000);
        }
        // the window goes as on a device, so its timers stop posting to the app's static handler
        controller.pause().stop().destroy();
        main.releaseClasses();
        if (standIn != null) {
            standIn.detach();
        }
    }
}
