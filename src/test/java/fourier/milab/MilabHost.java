package fourier.milab;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TabWidget;

import com.talvatra.lab_mate.EnumSensors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        // connected, and the sensor list holds the logger's sensors (a cold start is slow)
        host.waitFor(() -> standIn == null || standIn.isConnected()
                && host.main.homeWin.getExternalSensorsCountOnSensorList() > 0, 10000);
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

    /** A short press of play: down and up, before the 150 ms that make it a hold. */
    void touchPlay() {
        View play = main.findViewById(R.id.play);
        long now = SystemClock.uptimeMillis();
        play.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The home panel's sensor list row of this sensor. */
    int sensorRow(EnumSensors id) {
        for (int i = 0; i < main.homeWin.m_sensorsList.size(); i++) {
            if (main.homeWin.m_sensorsList.get(i).m_userSensorId == id) {
                return i;
            }
        }
        throw new AssertionError("no row for " + id);
    }

    /** Clicks the checkbox of a row of the home panel's sensor list, as a user's tap does. */
    void checkSensorRow(int position) {
        ListView list = main.homeWin.m_sensorsListView;
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is shown", row);
        ((CheckBox) row.findViewById(R.id.list_item_cb)).performClick();
        idle(100);
    }

    /** Opens the settings dialog of a row of the sensor list from the row's settings icon. */
    CalibrationDialog openSensorSettings(int position) {
        main.homeWin.sensorsListAdapter.getView(position, null, main.homeWin.sensorsListView)
                .findViewById(R.id.list_item_setup_icon).performClick();
        assertTrue("the sensor's settings open", waitFor(() -> main.m_CalibrationDialog != null
                && main.m_CalibrationDialog.isShowing(), 3000));
        return main.m_CalibrationDialog;
    }

    /** Opens the experiment setup dialog from the home panel's setup icon. */
    Dialog openSetup() {
        main.findViewById(R.id.list_item_setup_icon).performClick();
        idle(100);
        Dialog setup = main.homeWin.m_expSetupDialog;
        assertTrue("the setup dialog", setup.isShowing());
        return setup;
    }

    void clickTab(Dialog setup, int index) {
        TabWidget tabs = (TabWidget) setup.findViewById(android.R.id.tabs);
        tabs.getChildAt(index).performClick();
        idle(100);
    }

    /** Turns the shown tab's rate and duration pickers as a user's swipe does, hours to 0. */
    void setRateAndDuration(Dialog setup, String rate, int minutes, int seconds) {
        View root = setup.getWindow().getDecorView();
        NumberPicker ratePicker = picker(root, R.id.samplesPerSecondPicker);
        int index = Arrays.asList(ratePicker.getDisplayedValues()).indexOf(rate);
        assertTrue(rate + " offered in " + Arrays.toString(ratePicker.getDisplayedValues()), index >= 0);
        turn(ratePicker, index);
        turn(picker(root, R.id.hoursPicker), 0);
        turn(picker(root, R.id.minutesPicker), minutes);
        turn(picker(root, R.id.secondsPicker), seconds);
    }

    static NumberPicker picker(View root, int holderId) {
        return ((fourier.milab.numberPicker.NumberPickerHolder) shown(root, holderId)).getNumberPicker();
    }

    /** Turns a number picker to a value as a user's swipe does: its listener hears of it. */
    static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(picker).getOnValueChangeListener();
        if (listener != null && old != value) {
            listener.onValueChange(picker, old, value);
        }
    }

    /** The first shown view with this id under root. */
    static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types the name and saves through the save icon; waits for the archive to list it. */
    void save(String name) {
        main.SetExperimentNameEditTextStr(name);
        main.findViewById(R.id.saveIcon).performClick();
        assertTrue("saved as " + name, waitFor(() -> new File(CDataManager.filesExternallFolderPath, name + ".mib").isFile()
                && main.m_logic.pendingSaves == 0 && archiveNames().contains(name), 3000));
    }

    List<String> archiveNames() {
        CArchiveAdapter adapter = main.homeWin.getArchiveAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i));
        }
        return names;
    }

    /** Clicks the row's header and waits until the experiment is read. */
    void openArchiveItem(String name) {
        ListView list = main.homeWin.m_archiveList;
        idle(200);
        Button header = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Button b = list.getChildAt(i).findViewById(R.id.btn_ArchiveItem_header);
            if (b != null && name.contentEquals(b.getText())) {
                header = b;
            }
        }
        assertNotNull("archive row " + name, header);
        header.performClick();
        CDataManager data = main.m_logic.m_dataManager;
        assertTrue("opened " + name, waitFor(() -> name.equals(main.getExperimentNameEditTextStr())
                && data.getNumDataFolders() > 0 && data.getDataFolder(0).isFromArchive()
                && main.homeWin.getArchiveAdapter().getcurrentOpendArchiveView() != null
                && ((ViewGroup) openArchiveRow().findViewById(R.id.archive_runsImageView)).getChildCount()
                        == data.getNumDataFolders(), 5000));
        idle(300);
    }

    ViewGroup openArchiveRow() {
        ViewGroup row = main.homeWin.getArchiveAdapter().getcurrentOpendArchiveView();
        assertNotNull("the opened archive row", row);
        return row;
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
