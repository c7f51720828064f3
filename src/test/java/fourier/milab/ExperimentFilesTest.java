/*
 * Robolectric tests that save, list, search, open, delete, export and share experiment files,
 * driving the main window through MilabHost after short runs recorded from a temperature and a
 * light sensor. Each test calls start() first, records through the play button, then checks the
 * files in CDataManager.filesExternallFolderPath against what the data manager, graph, table and
 * meter hold. The helper workspaceValues() flattens every run into per-branch X-then-Y arrays, so
 * values saved before and read back after a file round trip compare exactly. Play presses are
 * spaced over a second apart by touchPlay(), and every run is ended with stopRun(), which waits
 * for the stop state.
 */
package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talvatra.lab_mate.EnumExperimentRate;

import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving, opening, deleting, exporting and sharing experiments, after short runs of
 * the logger stand-in with a temperature and a light sensor at the default 25 samples/s.
 */
@RunWith(RobolectricTestRunner.class)
public class ExperimentFilesTest {

    private MilabHost host;
    /**
     * Wall-clock time of the last play or stop press; it starts at 0, so the first press never
     * waits.
     */
    private long lastPlayTouch;

    /** The phone's shared storage is mounted, as on a device; files of earlier tests are gone. */
    @Before
    public void mountStorage() {
        // With the storage state set to mounted, the app can read and write its data folders in
        // these tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both folders are emptied before each test, so the names the archive lists come only from
        // that test's own saves.
        emptyFolder(new File(CDataManager.filesExternallFolderPath));
        emptyFolder(new File(CDataManager.filesAttachmentsFolderPath));
    }

    /**
     * Runs even when a test fails partway through.
     */
    @After
    public void close() {
        if (host != null) {
            // A run left playing by a failed assertion is stopped first, using the same
            // press-and-wait path that the tests use.
            if ("e_play".equals(playState())) {
                stopRun();
            }
            host.close();
        }
    }

    /**
     * One file, saved three times: a new file, then an overwrite, then a refused overwrite
     * followed by a save under a new name.
     */
    @Test
    public void savingWritesTheFileIntoTheArchiveAndAnExistingNameAsksToOverwriteOrRename() throws IOException {
        start();
        recordShortRun();
        host.save("first");
        File first = dataFile("first.mib");
        assertTrue("the experiment file is written", first.isFile() && first.length() > 0);
        assertEquals(Arrays.asList("first"), host.main.homeWin.getExperimentFilesOnDevice());
        assertEquals("the archive list shows it", 1, host.main.homeWin.getArchiveAdapter().getCount());
        assertEquals("first", host.main.homeWin.getArchiveAdapter().getItem(0));
        assertFalse("saved: no unsaved changes", dataManager().isWorkspaceDataChangedSinceLastSnapshot());

        // a second run, saved under the same name: the app asks before overwriting
        recordShortRun();
        // The file still holds one run here. The workspace keeps the first run and adds the
        // second, so a successful overwrite must make the file longer.
        long oneRunLength = first.length();
        clickSave();
        // The name field still reads "first", so pressing save asks before overwriting.
        assertTrue("overwrite prompt", host.waitFor(() -> isShowing(R.string.dialog_FileOverride_title), 3000));
        AlertDialog overwrite = latestAlert();
        overwrite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The write may finish after the click returns, so the test waits until the length grows.
        host.waitFor(() -> first.length() > oneRunLength, 3000);
        assertTrue("the file now holds both runs", first.length() > oneRunLength);
        assertEquals(Arrays.asList("first"), host.main.homeWin.getExperimentFilesOnDevice());

        // a third run under the same name: cancel, rename, save
        recordShortRun();
        clickSave();
        assertTrue("overwrite prompt again", host.waitFor(() -> isShowing(R.string.dialog_FileOverride_title), 3000));
        // Taken after the overwrite, so it is the length of a file holding two runs; "second" then
        // holds three runs and must be longer.
        long twoRunsLength = first.length();
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.save("second");
        assertTrue(dataFile("second.mib").length() > twoRunsLength);
        // The cancel button leaves "first" untouched; only the later save under the new name
        // writes.
        assertEquals("the overwritten file is kept as it was", twoRunsLength, first.length());
        // The expected order puts the most recently written file first.
        assertEquals(Arrays.asList("second", "first"), host.main.homeWin.getExperimentFilesOnDevice());
        assertEquals(2, host.main.homeWin.getArchiveAdapter().getCount());
    }

    /**
     * Two experiments, "alpha" with one run and "beta" with two, go through the archive panel:
     * listing, filtering, opening, picking a run, and reordering.
     */
    @Test
    public void theArchiveListsSearchesAndOpensExperimentsWithTheirValuesAndRuns() {
        start();
        recordShortRun();
        host.save("alpha");
        // Right after the save, the workspace holds exactly what alpha.mib holds.
        List<float[][]> alphaRuns = workspaceValues();
        recordShortRun();
        host.save("beta");
        List<float[][]> betaRuns = workspaceValues();
        // The workspace kept alpha's run, so beta holds two runs: alpha's run and the new one.
        assertEquals(2, betaRuns.size());

        // clearing the saved workspace asks nothing
        host.main.findViewById(R.id.clearWorkspaceIcon).performClick();
        // Lets the work posted by the click run before the folder count is read.
        host.idle(300);
        assertEquals(0, dataManager().getNumDataFolders());

        host.main.findViewById(R.id.archiveIcon).performClick();
        host.idle(500);
        assertEquals(View.VISIBLE, host.main.homeWin.m_archiveList.getVisibility());
        // Newest first: beta was saved after alpha.
        assertEquals(Arrays.asList("beta", "alpha"), host.archiveNames());

        SearchView search = host.main.findViewById(R.id.archive_search_view);
        // Setting a query without submitting it filters by the typed text; an empty query brings
        // the full list back.
        search.setQuery("alp", false);
        host.idle(300);
        assertEquals(Arrays.asList("alpha"), host.archiveNames());
        search.setQuery("", false);
        host.idle(300);
        assertEquals(Arrays.asList("beta", "alpha"), host.archiveNames());

        // Opening reloads both runs of beta.mib from disk into the emptied workspace.
        host.openArchiveItem("beta");
        assertEquals("both runs come back", 2, dataManager().getNumDataFolders());
        assertValuesEqual(betaRuns, workspaceValues());
        // run 1 is shown: graph, table and meters hold its values
        assertEquals(dataManager().getDataFolder(0), dataManager().getCurrentDataFolder());
        assertGraphShows(0, betaRuns.get(0));
        assertTableShows(betaRuns.get(0));
        assertMetersShowLastValues(betaRuns.get(0));

        // its runs can be picked: run 2 goes to the graph
        ViewGroup runs = host.openArchiveRow().findViewById(R.id.archive_runsImageView);
        assertEquals("one button per run", 2, runs.getChildCount());
        runs.getChildAt(1).performClick();
        host.idle(300);
        assertEquals(dataManager().getDataFolder(1), dataManager().getCurrentDataFolder());
        assertGraphShows(1, betaRuns.get(1));

        // tapping the opened row's header again keeps it open, and a second experiment opens after it
        host.openArchiveItem("beta");
        host.openArchiveItem("alpha");
        // Opening alpha replaces beta's two runs with alpha's single run instead of adding to
        // them.
        assertEquals(1, dataManager().getNumDataFolders());
        assertValuesEqual(alphaRuns, workspaceValues());
        assertGraphShows(0, alphaRuns.get(0));

        // alpha, written again, comes first when clearing a search rebuilds the list: its row
        // stays the opened one
        assertTrue(dataFile("alpha.mib").setLastModified(System.currentTimeMillis() + 2000));
        search.setQuery("alp", false);
        search.setQuery("", false);
        host.idle(300);
        assertEquals(Arrays.asList("alpha", "beta"), host.archiveNames());
        // Position 0 now belongs to alpha, so the opened-row marker moved along with the
        // reordering.
        assertEquals(0, host.main.homeWin.getArchiveAdapter().getCurrentOpenedArchivePosition());

        // after a run, clearing a search does not offer the run's own auto-save
        recordShortRun();
        // With alpha open, recording a run writes alpha.sav beside alpha.mib.
        assertTrue(dataFile("alpha.sav").isFile());
        // The number of dialogs shown so far; any recovery offer would raise it.
        int dialogs = ShadowDialog.getShownDialogs().size();
        search.setQuery("alp", false);
        search.setQuery("", false);
        host.idle(300);
        assertEquals("no recovery offer", dialogs, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A file arriving as a view intent from another app is loaded: first a current-format file,
     * then one in the older format, then a text file that cannot be read.
     */
    @Test
    public void anExperimentFileSentByAnotherAppOpensInTheWorkspace() throws IOException {
        start();
        recordShortRun();
        host.save("sent");
        List<float[][]> sentRuns = workspaceValues();
        // The raw bytes of the saved file are handed back unchanged through a content URI.
        byte[] fileBytes = Files.readAllBytes(dataFile("sent.mib").toPath());
        host.main.findViewById(R.id.clearWorkspaceIcon).performClick();
        host.idle(300);
        assertEquals(0, dataManager().getNumDataFolders());

        viewIntentFromAnotherApp("content://mail.attachments/42/sent.mib", fileBytes);
        // The experiment name is expected to come from the URI's last segment without ".mib"; the
        // wait ends once both the data and the name are in place.
        host.waitFor(() -> dataManager().getNumDataFolders() > 0
                && "sent".equals(host.main.getExperimentNameEditTextStr()), 5000);
        host.idle(300);
        assertValuesEqual(sentRuns, workspaceValues());
        ViewGroup runButtons = host.main.findViewById(R.id.runsImageView);
        assertEquals("a run button in the main window", 1, runButtons.getChildCount());
        assertGraphShows(0, sentRuns.get(0));
        assertTableShows(sentRuns.get(0));
        assertEquals("sent", host.main.getExperimentNameEditTextStr());
        // The activity receiving the intent passes control on by starting CMainWindow.
        Intent toMainWindow = shadowOf(MilabHost.app()).getNextStartedActivity();
        assertEquals(CMainWindow.class.getName(), toMainWindow.getComponent().getClassName());

        // a file of the older object-stream format, version 3: one folder with one run
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(old)) {
            out.writeShort(0);
            out.writeShort(3);
            out.writeShort(10);
            out.writeObject("Run 1");
            out.writeBoolean(false);
            out.writeShort(8);
            out.writeShort(800);
            out.writeObject("Temperature");
            out.writeShort(801);
            out.writeObject(EnumExperimentRate.RATE_CODE_25_PER_SECOND.toString());
            out.writeShort(806);
            out.writeObject(new float[] {0f, 0.04f, 0.08f});
            out.writeInt(2);
            out.writeShort(807);
            out.writeObject(new float[] {21f, 21.5f, 22f});
            out.writeInt(2);
            out.writeShort(1009);
            out.writeObject(CMiLabDef.enDataOrigen.EXTERNAL_SENSOR);
        }
        viewIntentFromAnotherApp("content://mail.attachments/44/old.mib", old.toByteArray());
        host.waitFor(() -> "old".equals(host.main.getExperimentNameEditTextStr()), 5000);
        host.idle(300);
        List<float[][]> oldRun = workspaceValues();
        assertEquals(1, oldRun.size());
        // The read branch keeps the stored X array followed by the stored Y array, as branchValues
        // lays them out: {0, 0.04, 0.08} then {21, 21.5, 22}. The 0.04 s step matches 25 samples
        // per second.
        assertTrue(Arrays.equals(new float[] {0f, 0.04f, 0.08f, 21f, 21.5f, 22f}, oldRun.get(0)[0]));

        // Clears earlier toasts, so the wait below ends only on a toast raised by this file.
        ShadowToast.reset();
        viewIntentFromAnotherApp("content://mail.attachments/43/notes.txt",
                "just some notes\n".getBytes(StandardCharsets.UTF_8));
        host.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        assertEquals(host.main.getString(R.string.cannot_deserialize_file_corrupted_toast),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * The old-format read is started by hand so that a cancel can be placed before the data is
     * read, and the test checks that the recorded workspace survives it.
     */
    @Test
    public void cancellingTheReadOfAnOldFileBringsTheWorkspaceBack() throws Exception {
        start();
        recordShortRun();
        List<float[][]> before = workspaceValues();
        CLogic logic = host.main.m_logic;
        // An inner-class instance tied to this CLogic. It is stored as the logic's current read,
        // so the logic treats it as the running deserialization.
        CLogic.AS_DeserializeExperiment read = logic.new AS_DeserializeExperiment(
                logic.new FileAndFolderName("old", CDataManager.filesAttachmentsFolderPath));
        logic.as_deserializeExperiment = read;
        // Called directly rather than through execute(), so each step runs on the test thread in a
        // fixed order.
        read.onPreExecute();
        // the user cancels while a file without version header is being read
        read.cancel(false);
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(old)) {
            out.writeShort(1);
            out.writeObject("1.0");
        }
        // The leading short is read here and passed in as an argument, as the method expects the
        // stream to be positioned just after it.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(old.toByteArray()));
        assertEquals(CLogic.enDeserializeResult.deserialize_canceled,
                read.DeserializeFileVersion_NoVersionHeader("old.mib", in.readShort(), in, false));
        host.idle(300);
        // After the cancel, the workspace must hold exactly the run recorded before the read
        // started.
        assertValuesEqual(before, workspaceValues());
    }

    /**
     * Auto-save: a .sav file appears while a slow-rate run is still playing, and after a restart
     * the app offers to keep it as an experiment.
     */
    @Test
    public void autoSaveWritesItsFileDuringTheRunAndALeftOverOneIsOfferedForRecovery() {
        start();
        // a slow rate, whose runs are saved as each sample arrives (the first comes at once)
        Dialog setup = host.openSetup();
        host.clickTab(setup, 0);
        // The remaining arguments go to the setup dialog's duration fields, passed as the setup
        // helper takes them.
        host.setRateAndDuration(setup, host.main.homeWin.getRateStr(EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES), 30, 0);
        MilabHost.shown(setup.getWindow().getDecorView(), R.id.goButton).performClick();
        host.idle(200);
        touchPlay();
        // The wait of up to five seconds is far shorter than one sampling interval, so the file
        // must come from the first sample.
        assertTrue("auto-saved during the run", host.waitFor(() -> filesEndingWith(".sav").size() == 1, 5000));
        assertEquals("still running", "e_play", playState());
        String autoSaved = filesEndingWith(".sav").get(0);
        assertTrue(dataFile(autoSaved).length() > 0);
        // No .tmp file may be left behind, so the auto-save is written first as a temporary file
        // and then renamed.
        assertEquals("its temporary file is renamed", 0, filesEndingWith(".tmp").size());
        stopRun();
        assertTrue(dataFile(autoSaved).isFile());

        // the app ends without a save; the next start (no logger in reach) offers the left-over
        // experiment
        host.close();
        // Started with no sensors, so the recovery offer is the latest dialog once start returns.
        host = MilabHost.start();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull("recovery offered", offer);
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.save_experiment_btn_yes).performClick();
        host.idle(300);
        // Strips the suffix, e.g. "run.sav" becomes "run"; after accepting, the offer is expected
        // to become "run.mib".
        String name = autoSaved.substring(0, autoSaved.length() - ".sav".length());
        assertFalse(dataFile(autoSaved).exists());
        assertTrue("kept as an experiment", dataFile(name + ".mib").isFile());
        assertEquals(Arrays.asList(name), host.archiveNames());
    }

    /**
     * Deleting the opened archive item, with a confirmation that names the file.
     */
    @Test
    public void deletingAnExperimentAsksAndRemovesItsFileFromStorageAndArchive() {
        start();
        recordShortRun();
        host.save("gone");
        host.main.findViewById(R.id.archiveIcon).performClick();
        host.idle(500);
        host.openArchiveItem("gone");

        host.main.findViewById(R.id.deleteExpIcon).performClick();
        assertTrue("confirmation", isShowing(R.string.dialog_delete_file_title));
        AlertDialog confirm = latestAlert();
        // The confirmation text carries the experiment's name.
        assertTrue(shadowOf(confirm).getMessage().toString().contains("gone"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(300);
        assertFalse("file deleted", dataFile("gone.mib").exists());
        assertFalse(host.archiveNames().contains("gone"));
        assertEquals(0, host.main.homeWin.getArchiveAdapter().getCount());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(host.main.getString(R.string.toast_delete_file_confirmation), toast.getText().toString());
        // The toast uses a custom TextView, which is how its text and colour can be read here.
        assertEquals("green", 0xFF00FF00, toast.getCurrentTextColor());
        assertEquals("workspace cleared", 0, dataManager().getNumDataFolders());
    }

    /**
     * Clearing a workspace with unsaved changes offers a save; accepting writes the file and then
     * clears the workspace.
     */
    @Test
    public void clearingAChangedWorkspaceOffersToSaveItFirst() {
        start();
        recordShortRun();
        host.main.SetExperimentNameEditTextStr("kept");
        // Both the new run and the renamed experiment count as changes since the last snapshot.
        assertTrue(dataManager().isWorkspaceDataChangedSinceLastSnapshot());

        host.main.findViewById(R.id.clearWorkspaceIcon).performClick();
        assertTrue("save prompt", isShowing(R.string.dialog_delete_workspace_title));
        AlertDialog prompt = latestAlert();
        // Nothing is cleared while the prompt is showing.
        assertEquals(1, dataManager().getNumDataFolders());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("saved", host.waitFor(() -> dataFile("kept.mib").isFile(), 3000));
        host.waitFor(() -> dataManager().getNumDataFolders() == 0, 3000);
        assertEquals("then cleared", 0, dataManager().getNumDataFolders());
        assertEquals(0, host.main.GetGraphWindow().getGraphPlotsNum());
        // Column 2 is the first sensor column (see assertTableShows); its first cell is empty once
        // the workspace is cleared.
        assertEquals("", host.main.getTableView().tableAdapter_data.getCellData(2, 0));
    }

    /**
     * CSV export: the column titles and values match the recorded run, and the open and share
     * buttons of the export dialog start the matching intents.
     */
    @Test
    public void exportToCsvWritesOneColumnPerMeasurementAndOffersOpenAndShare() throws IOException {
        start();
        recordShortRun();
        float[][] run = workspaceValues().get(0);
        // The same intent the app builds for opening the CSV file, used as the key for a fake
        // viewer activity.
        Intent openCsv = host.main.getIntentToOpenCsvFile(new File(CDataManager.filesExternallFolderPath, "tempCsv.csv"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.sheets";
        viewer.activityInfo.name = "org.example.sheets.Open";
        // Registers an activity for that intent, so the package manager finds a handler and the
        // open button can be enabled.
        shadowOf(MilabHost.app().getPackageManager()).addResolveInfoForIntent(openCsv, viewer);

        host.main.findViewById(R.id.exportExpIcon).performClick();
        // The export dialog the window keeps in a field; it shows only once the CSV file has been
        // written.
        AlertDialog choice = host.main.alertDialog_ExportFile;
        assertTrue("open/share choice", host.waitFor(choice::isShowing, 5000));

        List<String> lines = Files.readAllLines(dataFile("tempCsv.csv").toPath(), StandardCharsets.UTF_8);
        String[] titles = lines.get(1).split(",", -1);
        assertTrue(titles[3], titles[3].startsWith("Temperature"));
        assertTrue(titles[4], titles[4].startsWith("Light"));
        // Half of the X-then-Y array; for 26 samples the array length is 52.
        int samples = run[0].length / 2;
        // One line before the titles, the title line, one line per sample and a closing line: with
        // 26 samples, 29 lines.
        assertEquals("titles, a row per sample and the closing delimiter", samples + 3, lines.size());
        for (int i = 0; i < samples; i++) {
            String[] cells = lines.get(2 + i).split(",", -1);
            // Y values start at index samples; cells 3 and 4 hold temperature and light, so branch
            // 0 is temperature and branch 1 is light.
            assertEquals("temperature " + i, run[0][samples + i], Float.parseFloat(cells[3]), 0.01);
            assertEquals("light " + i, run[1][samples + i], Float.parseFloat(cells[4]), 0.01);
        }

        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        Intent share = shadowOf(MilabHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(dataFile("tempCsv.csv").getAbsolutePath(),
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Clicking a button dismisses an AlertDialog, so it is shown again before its second
        // button is tried.
        choice.show();
        host.idle(100);
        assertTrue(choice.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        choice.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        host.idle(100);
        Intent open = shadowOf(MilabHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(dataFile("tempCsv.csv").getAbsolutePath(), open.getData().getPath());
        // The type comes from the platform's MIME map for "csv", the same lookup a viewer app
        // would make.
        assertEquals(android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv"), open.getType());
    }

    /**
     * Sharing the opened archive item sends its .mib file through a chooser.
     */
    @Test
    public void sharingSendsTheExperimentFile() {
        start();
        recordShortRun();
        host.save("shared");
        host.main.findViewById(R.id.archiveIcon).performClick();
        host.idle(500);
        host.openArchiveItem("shared");

        host.main.findViewById(R.id.shareIcon).performClick();
        Intent chooser = shadowOf(MilabHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the file as its stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(dataFile("shared.mib").getAbsolutePath(), stream.getPath());
        assertTrue(new File(stream.getPath()).isFile());
    }

    // ---------------------------------------------------------------------------------------

    private static LabMateStandIn.PluggedSensor[] sensors() {
        // Temperature first and light second; the assertions take branch 0 as temperature and
        // branch 1 as light.
        return new LabMateStandIn.PluggedSensor[]{
                new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE),
                new LabMateStandIn.PluggedSensor(2, MilabHost.LIGHT)};
    }

    /** The main window with both sensors ticked in the home panel's list. */
    private void start() {
        // Both sensors are plugged in from the start, so the home panel lists them once detection
        // finishes.
        host = MilabHost.start(sensors());
        ListView sensorsList = host.main.findViewById(R.id.sensorsList);
        // Detection can take several seconds; the assertion after the wait reports a timeout as a
        // wrong row count.
        host.waitFor(() -> sensorsList.getChildCount() == 2, 10000);
        assertEquals(2, sensorsList.getChildCount());
        // Ticking each row selects both sensors for the runs that follow.
        for (int i = 0; i < 2; i++) {
            ((CheckBox) sensorsList.getChildAt(i).findViewById(R.id.list_item_cb)).performClick();
        }
        host.idle(200);
        assertEquals("e_stop", playState());
    }

    private static AlertDialog latestAlert() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether the latest alert is showing and carries this title. */
    private boolean isShowing(int titleId) {
        AlertDialog dialog = latestAlert();
        // The shadow returns the title as a CharSequence, so contentEquals compares it with the
        // resource string.
        return dialog != null && dialog.isShowing()
                && host.main.getString(titleId).contentEquals(shadowOf(dialog).getTitle());
    }

    /**
     * Names of the entries in the data folder ending with the given suffix, in listing order;
     * returns an empty list if the folder cannot be listed.
     */
    private static List<String> filesEndingWith(String extension) {
        List<String> names = new ArrayList<>();
        String[] all = new File(CDataManager.filesExternallFolderPath).list();
        for (String name : all == null ? new String[0] : all) {
            if (name.endsWith(extension)) {
                names.add(name);
            }
        }
        return names;
    }

    /** Presses play (or stop); the button takes presses at least a second apart. */
    private void touchPlay() {
        // Waits out the remainder of 1100 ms since the last press, 100 ms more than the second the
        // button needs between presses.
        long sinceLast = System.currentTimeMillis() - lastPlayTouch;
        if (sinceLast < 1100) {
            host.idle(1100 - sinceLast);
        }
        // Recorded before the touch is sent, so the next call measures its gap from this press.
        lastPlayTouch = System.currentTimeMillis();
        View play = host.main.findViewById(R.id.play);
        long t = SystemClock.uptimeMillis();
        // A down and an up event at the same time and point reach the view's touch handling as a
        // tap; performClick alone would skip that handling.
        play.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** About a second of data from both sensors, then stop. */
    private void recordShortRun() {
        // The folder count before the press; a higher count later shows that the new run has
        // started.
        int folders = dataManager().getNumDataFolders();
        touchPlay();
        // At least 25 samples in the first branch is about one second at 25 samples per second.
        assertTrue("the run records", host.waitFor(() -> dataManager().getNumDataFolders() > folders
                && dataManager().getCurrentDataFolder().getDataBranch_byIndex(0).getNumOfSamples() >= 25, 10000));
        stopRun();
    }

    private void stopRun() {
        touchPlay();
        // the graph's fetching ends when the logger's end of run has come
        assertTrue("the run stops", host.waitFor(() -> "e_stop".equals(playState())
                && !CGraphWindow.sMultiLogIsRunningFetching, 8000));
        // Gives the app time to finish any work it posts after stopping.
        host.idle(500);
    }

    /**
     * Returns the home window's private state as its name, "e_play" or "e_stop" in these tests, or
     * "null" when the field is unset.
     */
    private String playState() {
        try {
            // The state is read from a private field via reflection; a renamed field turns every
            // use into an AssertionError.
            java.lang.reflect.Field state = CHomeWindow.class.getDeclaredField("m_enStopPlayState");
            state.setAccessible(true);
            return String.valueOf(state.get(host.main.homeWin));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void clickSave() {
        host.main.findViewById(R.id.saveIcon).performClick();
    }

    private static File dataFile(String name) {
        return new File(CDataManager.filesExternallFolderPath, name);
    }

    private CDataManager dataManager() {
        return host.main.m_logic.m_dataManager;
    }

    /** Per run, per sensor branch: its X samples, then its Y samples. */
    private List<float[][]> workspaceValues() {
        // One entry per data folder, in folder order; an empty workspace gives an empty list.
        List<float[][]> runs = new ArrayList<>();
        for (int f = 0; f < dataManager().getNumDataFolders(); f++) {
            CDataFolder folder = dataManager().getDataFolder(f);
            // One row per branch of the folder, each row in the layout built by branchValues.
            float[][] branches = new float[folder.GetNumberOfBranches()][];
            for (int b = 0; b < branches.length; b++) {
                branches[b] = branchValues(folder.getDataBranch_byIndex(b));
            }
            runs.add(branches);
        }
        return runs;
    }

    /**
     * All X samples, then all Y samples: 3 samples give [x0, x1, x2, y0, y1, y2].
     */
    private static float[] branchValues(CDataBranch branch) {
        int n = branch.getNumOfSamples();
        float[] values = new float[2 * n];
        for (int i = 0; i < n; i++) {
            values[i] = branch.getXSample(i);
            values[n + i] = branch.getYSample(i);
        }
        return values;
    }

    /**
     * Exact float equality, which holds only when a file stores and restores values bit for bit.
     */
    private static void assertValuesEqual(List<float[][]> expected, List<float[][]> actual) {
        assertEquals("runs", expected.size(), actual.size());
        for (int r = 0; r < expected.size(); r++) {
            // Every run must have exactly the two measurements started by start().
            assertEquals("measurements of run " + r, 2, actual.get(r).length);
            for (int b = 0; b < 2; b++) {
                assertTrue("values of run " + r + " measurement " + b,
                        Arrays.equals(expected.get(r)[b], actual.get(r)[b]));
            }
        }
    }

    /** The graph plots the run's two measurements: the branches of that run, with these values. */
    private void assertGraphShows(int runIndex, float[][] run) {
        CGraphWindow graph = host.main.GetGraphWindow();
        List<CDataBranch> runBranches = dataManager().getDataFolder(runIndex).getDataBranches();
        for (int b = 0; b < 2; b++) {
            boolean found = false;
            // Any plot may match; the result is true only when a plotted branch belongs to this
            // run and carries exactly these values.
            for (int i = 0; i < graph.getGraphPlotsNum(); i++) {
                CDataBranch plotted = graph.getSensorBranch(i);
                // The ownership check keeps a plot of another run with equal values from passing.
                found |= runBranches.contains(plotted) && Arrays.equals(run[b], branchValues(plotted));
            }
            assertTrue("the graph plots measurement " + b + " of run " + runIndex, found);
        }
    }

    /** The table's two sensor columns hold the run's values, as shown (two decimals at least). */
    private void assertTableShows(float[][] run) {
        CTableAdapter table = host.main.getTableView().tableAdapter_data;
        int samples = run[0].length / 2;
        for (int b = 0; b < 2; b++) {
            for (int i = 0; i < samples; i++) {
                // The first sensor column is 2. A decimal comma is turned into a point for
                // parsing, and 0.01 allows for the rounding used when cells are shown.
                assertEquals("table row " + i + " column " + b, run[b][samples + i],
                        Float.parseFloat(table.getCellData(2 + b, i).replace(',', '.')), 0.01);
            }
            // The row just past the last sample must be empty, so the table holds no extra rows
            // from an earlier run.
            assertEquals("no row past the run", "", table.getCellData(2 + b, samples));
        }
    }

    private void assertMetersShowLastValues(float[][] run) {
        CMeterView meter = host.main.getMeterView1();
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The meter is laid out and drawn into a 200 by 200 bitmap before being read, so the test
        // reads a value that was actually drawn.
        meter.layout(0, 0, 200, 200);
        meter.draw(new Canvas(bitmap));
        // The last element of branch 0 is its last Y sample, since the Y samples fill the back
        // half of the array.
        float shown = meter.getLastSample(Float.NaN);
        float[] first = run[0];
        assertEquals("the meter shows the last value", first[first.length - 1], shown, 0f);
    }

    private void viewIntentFromAnotherApp(String uri, byte[] content) {
        Uri data = Uri.parse(uri);
        ContentResolver resolver = MilabHost.app().getContentResolver();
        // Opening this URI through the content resolver gives the bytes; the supplier returns a
        // new stream on each open.
        shadowOf(resolver).registerInputStreamSupplier(data, () -> new ByteArrayInputStream(content));
        Intent view = new Intent(Intent.ACTION_VIEW, data);
        // setup() takes the activity through create, start and resume, so it handles the view
        // intent before returning.
        Robolectric.buildActivity(MilabExternalFileOpenActivity.class, view).setup();
    }

    /**
     * Deletes the entries directly inside the folder; a folder that cannot be listed, such as one
     * that does not exist, is left alone.
     */
    private static void emptyFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
