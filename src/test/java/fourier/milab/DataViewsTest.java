/*
 * Drives the whole app through MilabHost, with a logger that offers two plugged sensors,
 * Temperature and Light, and checks what the graph, its drawer, the legend, the table, the meters
 * and the notes show of a recorded run. Most tests begin with startWithTwoSensorsChosen, which
 * ticks both sensors in the sensors list. startRun and stopRun then press the same play button and
 * wait on the sample counts of the current data folder. Touches are built as MotionEvents and
 * dispatched straight to the views. frame draws the decor view into an off-screen bitmap, because
 * the graph places cursors and pans only in onDraw. Static choices in CGraphWindow and CHomeWindow
 * outlive each test, so close resets them.
 */
package fourier.milab;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import fourier.milab.graphutils.GraphUtils;
import standin.labmate.LabMateStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A short run through the logger stand-in (Temperature and Light, 25/s), watched in
 * the graph, its drawer, the legend, the table, the meters and the notes, and the panels swapped
 * by drag and drop.
 */
@RunWith(RobolectricTestRunner.class)
public class DataViewsTest {

    /**
     * Set by startWithTwoSensorsChosen and shared by every helper; it stays null when a test fails
     * before the host starts.
     */
    private MilabHost host;

    @After
    public void close() {
        // A test that failed before startWithTwoSensorsChosen leaves host null, so there is
        // nothing to close.
        if (host != null) {
            host.close();
        }
        // The app's process-wide choices, fresh for the next test as for a new start.
        CGraphWindow.sMultiLogIsRunningFetching = false;
        // These are static fields, so without this the drawer test's choice of measurement 1 for
        // the X axis would carry into the next test's graph.
        CHomeWindow.setChosenXaxisMeasurementPlotIndex(-1);
    }

    /** The plots fill while the run goes; a tap places a cursor, a drag pans, a pinch zooms. */
    @Test
    public void theGraphShowsTheRunAndFollowsCursorPanAndZoom() {
        startWithTwoSensorsChosen();
        CGraphWindow graph = host.main.GetGraphWindow();
        startRun();
        assertEquals(2, graph.getGraphPlotsNum());
        // The sample counts are read before and after idling 700 ms, so the branch must be filling
        // while the run goes.
        int early = graph.getSensorPlot(0).dataBranch.getNumOfSamples();
        host.idle(700);
        int later = graph.getSensorPlot(0).dataBranch.getNumOfSamples();
        assertTrue("samples " + early + " then " + later, early > 0 && later > early);
        // The plot draws the very branch object that the data manager holds for measurement 0, not
        // a copy of it.
        assertSame(host.main.m_logic.m_dataManager.getCurrentDataFolder().getDataBranch_byIndex(0),
                graph.getSensorPlot(0).dataBranch);
        stopRun();

        // The plot area ends at the right margin and is one X scale wide, so its left edge is the
        // margin minus that width. The tap then lands at the middle of the plot area.
        float left = graph.getRightMargin() - graph.getXScaleWidth();
        float midX = left + graph.getXScaleWidth() / 2f;
        float midY = graph.getYScaleHeight() / 2f;
        tap(graph, midX, midY);
        assertTrue("cursor 1 placed", graph.m_Cursor1Data.m_CursorBranch != null);
        int cursorSample = graph.m_Cursor1Data.m_SampleIndex;
        assertTrue(cursorSample > 0);
        // cursor 2 on the last sample of cursor 1's plot: a tap level with it at the right edge
        CGraphPlot marked = graph.getSensorPlot(graph.m_Cursor1Data.m_PlotIndex);
        // Converts the value of the last sample of cursor 1's plot to a pixel row. It uses a
        // rectangle of the scale's size and that plot's current min and max, so a tap at this
        // height lies on the curve.
        int lastY = GraphUtils.RealYToPtY(marked.dataBranch.getYSample(marked.dataBranch.getNumOfSamples() - 1),
                new Rect(0, 0, graph.getXScaleWidth(), graph.getYScaleHeight()), marked.getMinScale(), marked.getMaxScale());
        // One pixel left of the right margin keeps the tap inside the plot area while aiming at
        // the last sample.
        tap(graph, graph.getRightMargin() - 1, lastY);
        assertTrue("cursor 2 placed right of cursor 1", graph.m_Cursor2Data.m_CursorXreal > graph.m_Cursor1Data.m_CursorXreal);
        String readout = cursorReadout(graph);
        // The readout is the last text drawn on the X title canvas. With cursor 2 to the right, dx
        // must be written without a minus sign.
        assertTrue("dx is cursor 2 - cursor 1: " + readout, readout.contains("dx = ") && !readout.contains("dx = -"));

        CGraphPlot plot = graph.getSensorPlot(0);
        float min = plot.getMinScale(), max = plot.getMaxScale();
        // A vertical drag of 200 pixels, 40 pixels in from the left edge, should shift the Y scale
        // of plot 0 without changing its span.
        drag(graph, left + 40, midY - 100, left + 40, midY + 100);
        host.idle(300);
        assertNotEquals("panned", min, plot.getMinScale(), 1e-6f);
        // The span may differ by at most 1% of its value before the pan.
        assertEquals("a pan keeps the span", max - min, plot.getMaxScale() - plot.getMinScale(), (max - min) * 0.01f);

        float span = plot.getMaxScale() - plot.getMinScale();
        // The two fingers spread from 60 to 250 pixels each way from the centre, which should
        // narrow the visible span to under 60% of its value.
        pinch(graph, midX, midY, 60, 250);
        host.idle(300);
        float zoomed = plot.getMaxScale() - plot.getMinScale();
        assertTrue("zoomed in: span " + span + " then " + zoomed, zoomed < span * 0.6f);
    }

    /** The drawer lists the measurements for the X axis and sets the plot style. */
    @Test
    public void theGraphDrawerChoosesTheXAxisAndThePlotStyle() {
        recordShortRun();
        CGraphWindow graph = host.main.GetGraphWindow();
        // The drawer's toggle reacts to ACTION_UP alone, so no DOWN event is sent.
        host.main.getGraphDrawerOpenCloseImageView().dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        host.idle(500);
        assertTrue(host.main.isGraphDrawerOpen());
        ListView rows = host.main.getListViewForDrawer();
        // Row 0 is time and rows 1 and 2 are the measurements, so row 2 (Light) becomes X axis
        // plot index 1.
        assertEquals("time and the two measurements", 3, rows.getCount());
        View lightRow = rows.getChildAt(2);
        assertNotNull(lightRow);
        lightRow.findViewById(R.id.container).performClick();
        host.idle(500);
        // The static choice in CHomeWindow and the graph's own X axis index must agree.
        assertEquals(1, CHomeWindow.getChosenXaxisMeasurementPlotIndex());
        assertEquals(1, graph.getXAxisPlotIndex());

        host.main.getGraphDrawer().findViewById(R.id.button_dots).performClick();
        host.idle(300);
        assertEquals(EnumPlotStyle.eDots, graph.getGraphPlotStyle());
        // The line style is asserted without idling, so it must be set by the click itself.
        host.main.getGraphDrawer().findViewById(R.id.button_line).performClick();
        assertEquals(EnumPlotStyle.eLine, graph.getGraphPlotStyle());
    }

    /** The legend hides and shows a plot, highlights it while touched, and sums up the run. */
    @Test
    public void theLegendHidesHighlightsAndSumsUp() {
        startWithTwoSensorsChosen();
        startRun();
        host.idle(1000);
        TextView rate = (TextView) host.main.findViewById(R.id.legend_rate_value);
        TextView samples = (TextView) host.main.findViewById(R.id.legend_samples_value);
        TextView duration = (TextView) host.main.findViewById(R.id.legend_duration_value);
        // The legend repeats the rate string of the setup dialog, and the duration field starts
        // with the current period followed by a space.
        assertEquals(host.main.homeWin.m_expSetupDialog.getRateString(), rate.getText().toString());
        assertTrue(duration.getText().toString().startsWith(host.main.homeWin.getCurrentExpPeriod() + " "));
        assertEquals(Integer.toString(host.main.numOfSamplesOfCurrentSetup()), samples.getText().toString());
        stopRun();

        ListView legend = host.main.homeWin.mLegendListView;
        assertEquals(2, legend.getCount());
        CGraphWindow graph = host.main.GetGraphWindow();
        CDataBranch light = host.main.m_logic.m_dataManager.getCurrentDataFolder().getDataBranch_byIndex(1);
        View lightRow = legend.getChildAt(1);
        // Unticking Light's checkbox hides its plot and also drops its titled column from the
        // table.
        lightRow.findViewById(R.id.legend_item_cb).performClick();
        host.idle(300);
        assertFalse(light.DisplayedOnGraph);
        assertEquals(1, graph.getDisplayedGraphPlotsNum(false, false));
        assertEquals("the table drops its column", 1, measurementColumns(host.main.getTableView()));
        legend.getChildAt(1).findViewById(R.id.legend_item_cb).performClick();
        host.idle(300);
        assertTrue(light.DisplayedOnGraph);
        assertEquals(2, graph.getDisplayedGraphPlotsNum(false, false));

        View name = legend.getChildAt(1).findViewById(R.id.legend_item_sensor_name);
        // While the finger is down on a legend name, the plot's key, the legend row and the table
        // column stay highlighted.
        name.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        host.idle(200);
        assertEquals(light.getBranchKey(), host.main.m_LegendClickedPlotKey);
        assertEquals(1, host.main.homeWin.mLegendListAdapter.m_highlightedItem);
        // Table columns are #, time, Temperature and Light, so Light's column is index 3.
        assertEquals("the table column of Light", 3, host.main.mTableView.tableAdapter_data.m_highlightedColum);
        assertEquals("the row lights up", Color.rgb(35, 240, 255), background(legend.getChildAt(1)));
        // Lifting the finger resets the key and both highlight indexes to -1 and clears the row
        // background to transparent.
        name.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
        host.idle(200);
        assertEquals(-1, host.main.m_LegendClickedPlotKey);
        assertEquals(-1, host.main.homeWin.mLegendListAdapter.m_highlightedItem);
        assertEquals(-1, host.main.mTableView.tableAdapter_data.m_highlightedColum);
        assertEquals(Color.TRANSPARENT, background(legend.getChildAt(1)));
    }

    /** The table has a column per measurement and its highlighted rows follow the cursors. */
    @Test
    public void theTableHasAColumnPerMeasurementAndFollowsTheCursors() {
        CDataFolder folder = recordShortRun();
        // The table icon shows the table holder. frame then draws the table so its titles and rows
        // exist.
        host.main.findViewById(R.id.tableIcon).performClick();
        host.idle(500);
        frame();
        CTableView table = host.main.getTableView();
        assertEquals(View.VISIBLE, host.main.findViewById(R.id.rl_tableHolder).getVisibility());
        assertEquals("#", table.getTitleAtIndex(0));
        assertEquals("one column per measurement", folder.GetNumberOfBranches(), measurementColumns(table));
        // The last index on the table is the sample count minus one, so the table holds every
        // sample of the branch.
        assertEquals(folder.getDataBranch_byIndex(0).getNumOfSamples() - 1, table.getLastDataIndexOnTable());

        CGraphWindow graph = host.main.GetGraphWindow();
        float left = graph.getRightMargin() - graph.getXScaleWidth();
        // A single cursor at one third of the plot width highlights just its own row: the start
        // and end indexes are equal.
        tap(graph, left + graph.getXScaleWidth() / 3f, graph.getYScaleHeight() / 2f);
        int first = graph.m_Cursor1Data.m_SampleIndex;
        assertTrue("a cursor is placed", graph.m_Cursor1Data.m_CursorBranch != null && first >= 0);
        assertEquals(first, table.tableAdapter_data.tableParams.startHighlightIndex);
        assertEquals(first, table.tableAdapter_data.tableParams.endHighlightIndex);

        tap(graph, left + graph.getXScaleWidth() * 2f / 3f, graph.getYScaleHeight() / 2f);
        int c1 = graph.m_Cursor1Data.m_SampleIndex;
        // The second tap may place cursor 2 or move cursor 1, so c2 falls back to c1 when there is
        // no cursor 2. The highlight runs from the smaller index to the larger.
        int c2 = graph.m_Cursor2Data.m_CursorBranch != null ? graph.m_Cursor2Data.m_SampleIndex : c1;
        assertNotEquals("the cursors moved", first, Math.max(c1, c2));
        assertEquals(Math.min(c1, c2), table.tableAdapter_data.tableParams.startHighlightIndex);
        assertEquals(Math.max(c1, c2), table.tableAdapter_data.tableParams.endHighlightIndex);
    }

    /** Four meters show the two measurements; each switches between the four kinds. */
    @Test
    public void theMetersShowTheMeasurementsInEachOfTheFourKinds() {
        recordShortRun();
        host.main.findViewById(R.id.madIcon).performClick();
        host.idle(500);
        frame();
        assertEquals(View.VISIBLE, host.main.getM_metersHolder().getVisibility());
        CMeterView[] meters = {host.main.getMeterView1(), host.main.getMeterView2(),
                host.main.getMeterView3(), host.main.getMeterView4()};
        // Meters 1 to 4 are expected to be attached to measurements 0, 1, 0, 1, which
        // Arrays.toString writes as "[0, 1, 0, 1]".
        short[] attached = new short[4];
        for (int i = 0; i < 4; i++) {
            attached[i] = meters[i].getAttachedEnabledMeasurmentIndex();
        }
        assertEquals("meters 1 and 3 on the first measurement, 2 and 4 on the second",
                "[0, 1, 0, 1]", java.util.Arrays.toString(attached));

        // The icons and the kinds are paired by index: the digital icon gives a CDigitalView, and
        // so on.
        int[] icons = {R.id.digitalIcon, R.id.squareIcon, R.id.barIcon, R.id.analogIcon};
        Class<?>[] kinds = {CDigitalView.class, CSquareView.class, CBarView.class, CAnalogView.class};
        for (int k = 0; k < icons.length; k++) {
            // Meter 1 is read again on each pass, because choosing a kind gives it another class,
            // as the class check below shows.
            CMeterView meter = host.main.getMeterView1();
            meter.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
            meter.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10, 10));
            host.idle(300);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("the meter settings dialog", dialog != null && dialog.isShowing());
            ListView rows = dialog.getListView();
            // The settings dialog lists one row per measurement. An icon clicked in row 0 sets the
            // kind and keeps measurement 0.
            assertEquals(2, rows.getCount());
            rows.getChildAt(0).findViewById(icons[k]).performClick();
            host.idle(300);
            frame();
            assertFalse(dialog.isShowing());
            assertSame(kinds[k], host.main.getMeterView1().getClass());
            assertEquals(0, host.main.getMeterView1().getAttachedEnabledMeasurmentIndex());
        }
    }

    /** Notes typed while the run goes are kept, saved with it and read back when it opens. */
    @Test
    public void theNotesAreKeptAndSavedWithTheRun() {
        // The save writes to external storage, so it is reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startWithTwoSensorsChosen();
        View notesIcon = host.main.findViewById(R.id.notesIcon);
        notesIcon.performClick();
        host.idle(300);
        View notesHolder = host.main.findViewById(R.id.rl_notesHolder);
        assertEquals(View.VISIBLE, notesHolder.getVisibility());
        startRun();
        host.idle(300);
        String notes = "Lamp switched on at 1 s";
        // The notes are typed while the run records, not before or after it.
        host.main.mNotesView.et_notes.setText(notes);
        host.idle(1000);
        stopRun();

        // Hiding and showing the notes panel again must keep the typed text.
        notesIcon.performClick();
        host.idle(300);
        notesIcon.performClick();
        host.idle(300);
        assertEquals(notes, host.main.mNotesView.et_notes.getText().toString());

        assertTrue("save is offered", host.main.findViewById(R.id.saveIcon).isEnabled());
        // The experiment is saved under the name the app proposes, and that name is used below to
        // find its archive row.
        String name = host.main.getExperimentNameEditTextStr();
        host.save(name);

        // Clearing the workspace starts a new experiment, which must begin with empty notes.
        host.main.findViewById(R.id.clearWorkspaceIcon).performClick();
        host.idle(500);
        assertEquals("a new experiment starts without notes", "", host.main.mNotesView.et_notes.getText().toString());
        host.main.findViewById(R.id.archiveIcon).performClick();
        host.idle(300);
        frame();
        openArchiveItem(name);
        // Opening the archived experiment reads its notes back later than the click, so the check
        // polls for up to 5000 ms.
        assertTrue("the notes are read back", host.waitFor(
                () -> notes.equals(host.main.mNotesView.et_notes.getText().toString()), 5000));
    }

    /** The notes and the table, shown at once, share the right panel's odd height and take its width. */
    @Test
    @Config(qualifiers = "w1280dp-h801dp-land-mdpi")
    public void viewsShownOnTheRightPanelTakeItsWidth() {
        startWithTwoSensorsChosen();
        host.main.findViewById(R.id.notesIcon).performClick();
        host.main.findViewById(R.id.tableIcon).performClick();
        host.idle(300);
        View notesHolder = host.main.findViewById(R.id.rl_notesHolder);
        View tableHolder = host.main.findViewById(R.id.rl_tableHolder);
        // Both holders must be children of the right panel and take its full width.
        assertSame(host.main.m_rightPanel, notesHolder.getParent());
        assertSame(host.main.m_rightPanel, tableHolder.getParent());
        assertEquals(host.main.rightPanelWidth, notesHolder.getWidth());
        assertEquals(host.main.rightPanelWidth, tableHolder.getWidth());
        assertTrue(Math.abs(notesHolder.getHeight() - tableHolder.getHeight()) <= 1);
    }

    /** A long press on the graph and a drop on the table swap the two panels. */
    @Test
    public void aLongPressDragSwapsTheGraphWithTheTable() {
        recordShortRun();
        host.main.findViewById(R.id.tableIcon).performClick();
        host.idle(500);
        View graphHolder = host.main.findViewById(R.id.rl_graphHolder);
        View tableHolder = host.main.findViewById(R.id.rl_tableHolder);
        ViewGroup mainView = (ViewGroup) host.main.findViewById(R.id.rl_mainView);
        assertSame(mainView, graphHolder.getParent());
        assertSame(host.main.m_rightPanel, tableHolder.getParent());

        CGraphWindow graph = host.main.GetGraphWindow();
        // The drop point is the centre of the table holder in screen coordinates.
        int[] at = new int[2];
        tableHolder.getLocationOnScreen(at);
        float dropX = at[0] + tableHolder.getWidth() / 2f;
        float dropY = at[1] + tableHolder.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The press at (300, 300) is held for 1000 ms, long enough to count as a long press. The
        // graph holder then gets a left padding of 2 as its mark.
        graph.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
        host.idle(1000);
        assertEquals("long press marks the graph", 2, graphHolder.getPaddingLeft());
        long t = SystemClock.uptimeMillis();
        // The move and the release keep the press's down time, so they belong to the same gesture
        // that ends over the table.
        graph.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, dropX, dropY, 0));
        graph.dispatchTouchEvent(MotionEvent.obtain(down, t + 20, MotionEvent.ACTION_UP, dropX, dropY, 0));
        host.idle(300);
        assertSame(host.main.m_rightPanel, graphHolder.getParent());
        assertSame(mainView, tableHolder.getParent());
    }

    // --- helpers ---

    private void startWithTwoSensorsChosen() {
        // Temperature and Light are given to the host as two PluggedSensors, with the numbers 1
        // and 2.
        host = MilabHost.start(new LabMateStandIn.PluggedSensor(1, MilabHost.TEMPERATURE),
                new LabMateStandIn.PluggedSensor(2, MilabHost.LIGHT));
        ListView sensors = (ListView) host.main.findViewById(R.id.sensorsList);
        // The sensor rows appear only once the logger has reported them, so the test waits up to
        // 5000 ms for both.
        assertTrue("the logger's sensors are listed", host.waitFor(() -> sensors.getChildCount() == 2, 5000));
        for (int i = 0; i < sensors.getChildCount(); i++) {
            // Ticking each row's checkbox chooses the sensor for the run.
            sensors.getChildAt(i).findViewById(R.id.list_item_cb).performClick();
        }
        host.idle(300);
    }

    /** Chooses both sensors and records about 1.5 s at the default 25/s. */
    private CDataFolder recordShortRun() {
        // At 25 per second, 1.5 s gives about 37 samples. The check below asks only for more than
        // 10, to leave a margin.
        startWithTwoSensorsChosen();
        startRun();
        host.idle(1500);
        stopRun();
        CDataFolder folder = host.main.m_logic.m_dataManager.getCurrentDataFolder();
        assertTrue(folder.getDataBranch_byIndex(0).getNumOfSamples() > 10);
        return folder;
    }

    private void pressPlay() {
        // The run button takes one press a second.
        host.idle(Math.max(0, lastPlayPress + 1100 - System.currentTimeMillis()));
        lastPlayPress = System.currentTimeMillis();
        View play = host.main.findViewById(R.id.play);
        // A DOWN followed by an UP, the pair the run button reacts to.
        play.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 5, 5));
        play.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 5, 5));
    }

    /**
     * Wall-clock time of the last press, kept so the next one waits its second; 0 until the first
     * press.
     */
    private long lastPlayPress;

    /** Presses play and waits for the first samples of the run. */
    private void startRun() {
        pressPlay();
        // The run counts as started once the current folder has two branches and the first one
        // holds a sample.
        assertTrue("the run records", host.waitFor(() -> {
            CDataFolder folder = host.main.m_logic.m_dataManager.getCurrentDataFolder();
            return folder != null && folder.GetNumberOfBranches() == 2
                    && folder.getDataBranch_byIndex(0).getNumOfSamples() > 0;
        }, 5000));
    }

    /** Presses stop, then lets the last packets and the end of the run arrive. */
    private void stopRun() {
        // The same button stops the run.
        pressPlay();
        CDataBranch branch = host.main.m_logic.m_dataManager.getCurrentDataFolder().getDataBranch_byIndex(0);
        // A one-element array holds the previous count, so the lambda can update it.
        int[] last = {-1};
        assertTrue("the run ends", host.waitFor(() -> {
            int n = branch.getNumOfSamples();
            // The run counts as ended when two checks in a row see the same sample count and
            // fetching has stopped. The first check always fails, since last starts at -1.
            boolean still = n == last[0];
            last[0] = n;
            return still && !CGraphWindow.sMultiLogIsRunningFetching;
        }, 5000));
        host.idle(300);
        frame();
    }

    /**
     * Draws the window once, as the device's next frame would: the host lays the views out but
     * never draws them, and the graph does its cursor and pan work in onDraw.
     */
    private void frame() {
        View decor = host.main.getWindow().getDecorView();
        // The bitmap is made once at the decor's size and reused for every frame of a test.
        if (frameBitmap == null) {
            frameBitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frameBitmap));
        // The short idle lets work posted during the draw run before the next step.
        host.idle(60);
    }

    private Bitmap frameBitmap;

    /** The last cursor text drawn on the graph's X title. */
    private static String cursorReadout(CGraphWindow graph) {
        // The X title canvas is private, so it is read by reflection. Its shadow records every
        // text drawn on it, and the last entry is the current readout.
        ShadowCanvas title = shadowOf((Canvas) ReflectionHelpers.getField(graph, "m_ScaleXTitleCanvas"));
        return title.getDrawnTextEvent(title.getTextHistoryCount() - 1).text;
    }

    private static MotionEvent event(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, as for the first event of a gesture.
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    /** A tap, confirmed as a single tap once the double-tap time has passed, then drawn. */
    private void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN. Idling 400 ms lets the double-tap time pass, so the
        // tap is confirmed as a single tap before frame draws the cursor.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.idle(400);
        frame();
    }

    private void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves, each a tenth of the way and 10 ms apart, with a frame after each so the graph
        // pans in onDraw. A 200-pixel drag moves 20 pixels per step.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            frame();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        frame();
    }

    /** Two fingers about (cx, cy), spreading from fromHalfSpan to toHalfSpan pixels each way. */
    private void pinch(View view, float cx, float cy, float fromHalfSpan, float toHalfSpan) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 match the pointer indexes used in the POINTER_DOWN and
            // POINTER_UP actions.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.dispatchTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, 1, props, cx, cy, fromHalfSpan));
        // The second finger goes down as pointer index 1, encoded into the action with
        // ACTION_POINTER_INDEX_SHIFT.
        view.dispatchTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, fromHalfSpan));
        for (int i = 1; i <= 10; i++) {
            // The half span grows in ten even steps. From 60 to 250 that is 19 pixels per step.
            float half = fromHalfSpan + (toHalfSpan - fromHalfSpan) * i / 10;
            view.dispatchTouchEvent(pointers(t, t + 10 + 15 * i, MotionEvent.ACTION_MOVE, 2, props, cx, cy, half));
            frame();
        }
        // Pointer 1 is lifted first, then pointer 0 with an ACTION_UP that carries one pointer.
        view.dispatchTouchEvent(pointers(t, t + 180, MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, cx, cy, toHalfSpan));
        view.dispatchTouchEvent(pointers(t, t + 190, MotionEvent.ACTION_UP, 1, props, cx, cy, toHalfSpan));
        frame();
    }

    private static MotionEvent pointers(long down, long time, int action, int count,
            MotionEvent.PointerProperties[] props, float cx, float cy, float half) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 is placed at (cx - half, cy - half/2) and pointer 1 at (cx + half, cy +
            // half/2). With half 60 the fingers are 120 pixels apart in x and 60 apart in y.
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy + (i == 0 ? -half : half) / 2;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The zeros and ones after the coordinates are meta state 0, button state 0, precisions of
        // 1 in x and y, and device id, edge flags, source and flags all 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static int background(View view) {
        // The view's background must be a ColorDrawable; any other drawable makes the cast throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The table's titled columns after the # and time columns. */
    private static int measurementColumns(CTableView table) {
        int titled = 0;
        // Columns 0 and 1 are # and time. Blank titles are skipped, so a hidden measurement's
        // column is not counted: with Light hidden the count is 1.
        for (int i = 2; i < table.getTitleAmount(); i++) {
            if (!table.getTitleAtIndex(i).isEmpty()) {
                titled++;
            }
        }
        return titled;
    }

    /** Clicks the archive row's header, which opens the experiment. */
    private void openArchiveItem(String name) {
        ListView list = host.main.homeWin.m_archiveList;
        android.widget.Button header = null;
        // Only the rows the list has laid out are searched. If two rows match, the later one is
        // clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.Button b = list.getChildAt(i).findViewById(R.id.btn_ArchiveItem_header);
            if (b != null && name.contentEquals(b.getText())) {
                header = b;
            }
        }
        // No row with this header text fails the test before any click.
        assertNotNull("archive row " + name, header);
        header.performClick();
        host.idle(300);
    }
}
