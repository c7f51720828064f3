/*
 * Drives the app version checker without the network. The checker's choices are kept as one
 * "package#version#flag" string per app, together with a "market_apps" set naming the apps.
 * MarketVersionManager reads these from the preferences file named after the package, runs its
 * check as an AsyncTask (forced to run inline here), and shows one dialog per marked app when its
 * handler gets the message built below. Dialog buttons change an app's flag, and the choices are
 * written back after the last app.
 */
package fourier.libversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The version checker as far as it runs without the store page (no network here): the choices it
 * keeps in the app's preferences, and the dialog it shows for an app marked to upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketVersionManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** the app calls the checker from an activity, which the dialogs and the store page need */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * This is the file the checker reads and writes, as the assertions after each button click
     * show.
     */
    private SharedPreferences prefs;

    @Before
    public void freshChecker() throws Exception {
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Clearing the singleton makes shareInstance build a new manager in each test, so no app
        // data loaded by an earlier test carries over.
        Field instance = MarketVersionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the version check runs at once when it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void resetExecutor() {
        // Removes the inline executor so it does not stay in place for other test classes.
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void storedChoicesAreReadAndWrittenBack() {
        // The "versions" file used here is separate from the checker's own file, so this test does
        // not disturb it.
        MarketAppsData data = new MarketAppsData();
        data.loadPreferences(app, "versions");
        SharedPreferences stored = app.getSharedPreferences("versions", Context.MODE_PRIVATE);
        // the first time, the three known apps are written with their defaults
        assertEquals(Set.of(MarketAppsData.MILAB_PACKAGE_NAME, MarketAppsData.MILABX_PACKAGE_NAME,
                MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME), stored.getStringSet("market_apps", null));
        // The stored form is package, version and flag joined by '#'. MiLAB X starts at 2.0.1 with
        // its flag true.
        assertEquals("fourier.logger.milabx#2.0.1#true", stored.getString(MarketAppsData.MILABX_PACKAGE_NAME, null));
        assertTrue(data.marketApps.get(MarketAppsData.MILABX_PACKAGE_NAME).ignoreUpdate);
        assertFalse(data.marketApps.get(MarketAppsData.MILAB_PACKAGE_NAME).ignoreUpdate);

        // a changed choice is saved, and read back by the next load
        data.marketApps.get(MarketAppsData.MILABX_PACKAGE_NAME).ignoreUpdate = false;
        // Changes made on the loaded objects reach the file only when savePreferences is called.
        data.marketApps.get(MarketAppsData.MILABX_PACKAGE_NAME).appVersion = "2.3.0";
        data.savePreferences(app, "versions");
        assertEquals("fourier.logger.milabx#2.3.0#false", stored.getString(MarketAppsData.MILABX_PACKAGE_NAME, null));
        MarketAppsData again = new MarketAppsData();
        again.loadPreferences(app, "versions");
        assertFalse(again.marketApps.get(MarketAppsData.MILABX_PACKAGE_NAME).ignoreUpdate);
        assertEquals("2.3.0", again.marketApps.get(MarketAppsData.MILABX_PACKAGE_NAME).appVersion);
    }

    /**
     * Runs the checker with every app's store check off (so nothing is fetched), then marks MiLAB X,
     * which is not installed here, as having version 2.1.0 in the store, and starts the dialogs.
     */
    private MarketAppsData.AppData checkedWithMiLabXNewer(MarketVersionManager manager) throws Exception {
        for (String pkg : new String[] {MarketAppsData.MILAB_PACKAGE_NAME, MarketAppsData.MILABX_PACKAGE_NAME,
                MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME}) {
            // Each app is stored with version 1.0 and flag false, which is the setting the javadoc
            // above calls the store check off.
            prefs.edit().putString(pkg, pkg + "#1.0#false").commit();
        }
        prefs.edit().putStringSet("market_apps", Set.of(MarketAppsData.MILAB_PACKAGE_NAME,
                MarketAppsData.MILABX_PACKAGE_NAME, MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME)).commit();
        // The check runs inline. Idling the main looper then delivers anything it posted before
        // the dialog is looked for.
        manager.checkForUpdates(activity);
        ShadowLooper.idleMainLooper();
        // no app was marked: no dialog
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !shown.isShowing());

        Field field = MarketVersionManager.class.getDeclaredField("marketAppsData");
        field.setAccessible(true);
        MarketAppsData.AppData milabX = ((MarketAppsData) field.get(manager)).marketApps.get(MarketAppsData.MILABX_PACKAGE_NAME);
        assertEquals("MiLAB X", milabX.appName);
        // The stored version was 1.0, but the loaded data reads 1.0.0 after the check.
        assertEquals("1.0.0", milabX.appVersion);
        // The app is marked only after the check, so no store fetch runs for it. The flag is set
        // to true so that the effect of each button on it can be seen.
        milabX.versionFromMarket = "2.1.0";
        milabX.shouldUpgrade = true;
        milabX.ignoreUpdate = true;
        // A message with what = 1 starts the dialog pass over the marked apps.
        manager.handleMessage(Message.obtain(null, 1));
        ShadowLooper.idleMainLooper();
        return milabX;
    }

    /**
     * Fails unless the newest dialog is open and has this exact title.
     */
    private static AlertDialog dialogFor(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void updateOpensTheStorePageOfTheApp() throws Exception {
        MarketVersionManager manager = MarketVersionManager.shareInstance();
        checkedWithMiLabXNewer(manager);
        AlertDialog dialog = dialogFor("MiLAB X");
        assertEquals("Version 2.1.0 of MiLAB X is available. Update now?", shadowOf(dialog).getMessage().toString());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Other", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Update starts a view intent for the app's store page and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=fourier.logger.milabx", store.getDataString());
        assertFalse(dialog.isShowing());
        // after the last app the choices are saved
        assertEquals("fourier.logger.milabx#1.0.0#true", prefs.getString(MarketAppsData.MILABX_PACKAGE_NAME, null));
    }

    @Test
    public void otherTurnsTheAppsCheckOffAndCancelKeepsIt() throws Exception {
        MarketVersionManager manager = MarketVersionManager.shareInstance();
        checkedWithMiLabXNewer(manager);
        dialogFor("MiLAB X").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Other starts no activity, but writes false as the flag, as the stored string shows.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("fourier.logger.milabx#1.0.0#false", prefs.getString(MarketAppsData.MILABX_PACKAGE_NAME, null));

        // Running the helper again rewrites the stored strings and sets the flag back to true, so
        // the Cancel click is tested from a known state.
        MarketAppsData.AppData milabX = checkedWithMiLabXNewer(manager);
        dialogFor("MiLAB X").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Cancel leaves the flag as it was, and that value is what gets saved.
        assertTrue(milabX.ignoreUpdate);
        assertEquals("fourier.logger.milabx#1.0.0#true", prefs.getString(MarketAppsData.MILABX_PACKAGE_NAME, null));
    }
}
