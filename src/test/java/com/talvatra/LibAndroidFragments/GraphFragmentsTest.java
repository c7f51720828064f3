package com.talvatra.LibAndroidFragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albeBex.SensorData;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_BarGraph;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.talvatra.libuifragments.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The line graph (drawing its data, run and stop) and the bar graph (experiment sections, prediction by touch). */
@RunWith(RobolectricTestRunner.class)
public class GraphFragmentsTest implements Fragment_UI_LineGraph.LineGraphEvents, Fragment_UI_BarGraph.BarGraphEvents {

    private final FragmentHost host = new FragmentHost();
    private final List<String> events = new ArrayList<>();

    @After
    public void close() {
        host.close();
    }

    @Override
    public void LineGraphEvents_OnRunClicked(Fragment_UI_LineGraph lineGraphFragment) {
        events.add("line run");
    }

    @Override
    public void LineGraphEvents_OnStopClicked(Fragment_UI_LineGraph lineGraphFragment) {
        events.add("line stop");
    }

    @Override
    public void BarGraphEvents_OnRunClicked(Fragment_UI_BarGraph fragment) {
        events.add("bar run " + fragment.getActiveBarIndex());
    }

    @Override
    public void BarGraphEvents_OnStopClicked(Fragment_UI_BarGraph fragment) {
        events.add("bar stop");
    }

    private Fragment_UI_LineGraph lineGraph(SensorData data) {
        UI_Element_LineGraph_Properties props = new UI_Element_LineGraph_Properties();
        props.setGraphTitleText("Speed");
        props.setxScaleMin(0);
        props.setxScaleMax(4);
        UI_Element_LineGraph_Properties.Plot plot = new UI_Element_LineGraph_Properties.Plot(data);
        plot.setPlotColor(Color.RED);
        plot.setyScaleMin(0);
        plot.setyScaleMax(4);
        props.addPlot(plot);
        Fragment_UI_LineGraph graph = new Fragment_UI_LineGraph();
        graph.setArguments(FragmentHost.properties(props));
        graph.setLineGraphEventsListener(this);
        return host.add(graph, 400, 300);
    }

    /**
     * The plot-coloured segments the graph has drawn so far, once each, as {x0, y0, x1, y1}. The graph
     * draws into its own off-screen canvas and copies that to the view; Robolectric's legacy canvas
     * records the lines drawn on it.
     */
    private static List<float[]> redSegments(View graphView) {
        graphView.draw(new Canvas(Bitmap.createBitmap(graphView.getWidth(), graphView.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowCanvas graphCanvas = shadowOf((Canvas) ReflectionHelpers.getField(graphView, "m_graphCanvas"));
        List<float[]> segments = new ArrayList<>();
        for (int i = 0; i < graphCanvas.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = graphCanvas.getDrawnLine(i);
            float[] segment = {line.startX, line.startY, line.stopX, line.stopY};
            if (line.paint.getColor() == Color.RED && segments.stream().noneMatch(s -> Arrays.equals(s, segment))) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /** The segment ends at the pixel of the data point (x, y) on the graph's 0..4 scales. */
    private static void assertEndsAt(View graphView, float x, float y, float[] segment) {
        assertEquals(x / 4 * graphView.getWidth(), segment[2], 1f);
        assertEquals((1 - y / 4) * graphView.getHeight(), segment[3], 1f);
    }

    @Test
    public void lineGraphDrawsTheDataAddedToItsPlot() {
        SensorData data = new SensorData();
        data.createDataArrays(10);
        data.addDataPoint(0, 0);
        data.addDataPoint(1, 1);
        data.addDataPoint(1.8f, 1.8f);
        Fragment_UI_LineGraph graph = lineGraph(data);
        View graphView = graph.getView().findViewById(R.id.viewGraph1);
        assertTrue(graphView.getWidth() > 100);
        assertEquals("Speed", ((TextView) graph.getView().findViewById(R.id.graphTitle)).getText().toString());

        // the first points: two segments from the bottom left corner, all in the left half
        List<float[]> before = redSegments(graphView);
        assertEquals(2, before.size());
        assertEquals(0f, before.get(0)[0], 1f);
        assertEquals(graphView.getHeight(), before.get(0)[1], 1f);
        assertEndsAt(graphView, 1.8f, 1.8f, before.get(1));
        assertTrue(before.get(1)[2] < graphView.getWidth() / 2f);

        // the added points are drawn on: up to the top right corner
        data.addDataPoint(3, 3);
        data.addDataPoint(4, 4);
        graph.updatePlots();
        ShadowLooper.idleMainLooper();
        List<float[]> after = redSegments(graphView);
        assertEquals(4, after.size());
        assertEndsAt(graphView, 3, 3, after.get(2));
        assertEndsAt(graphView, 4, 4, after.get(3));
    }

    @Test
    public void lineGraphReportsRunAndStop() {
        SensorData data = new SensorData();
        data.createDataArrays(2);
        data.addDataPoint(0, 1);
        Fragment_UI_LineGraph graph = lineGraph(data);
        View run = graph.getView().findViewById(R.id.btn_start_graph);
        View stop = graph.getView().findViewById(R.id.btn_stop_graph);
        assertEquals(View.VISIBLE, run.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());

        run.performClick();
        assertEquals(List.of("line run"), events);
        // the container starts the experiment with this graph: run turns into stop
        graph.experimentStarted_withMe();
        assertEquals(View.GONE, run.getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());

        stop.performClick();
        assertEquals(List.of("line run", "line stop"), events);
        assertEquals(View.VISIBLE, run.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());

        // an experiment run by another element disables run
        graph.experimentStarted_withoutMe();
        assertEquals(false, run.isEnabled());
        graph.experimentEnded_withoutMe();
        assertEquals(true, run.isEnabled());
    }

    @Test
    public void barGraphAddsAnExperimentAndSetsThePredictionBarByTouch() {
        UI_Element_BarGraph_Properties props = new UI_Element_BarGraph_Properties();
        props.setGraphTitleText("Bounce height");
        for (String title : new String[] {"Rubber", "Tennis"}) {
            UI_Element_BarGraph_Properties.Bar bar = new UI_Element_BarGraph_Properties.Bar();
            bar.setBarTitleText(title);
            bar.setBarColor(Color.BLUE);
            bar.setHasPrediction(true);
            props.addBar(bar);
        }
        Fragment_UI_BarGraph graph = new Fragment_UI_BarGraph();
        graph.setArguments(FragmentHost.properties(props));
        graph.setBarGraphEventsListener(this);
        host.add(graph, 400, 400);
        View view = graph.getView();

        // once laid out, the graph builds one experiment section per bar: a prediction and a result column
        ViewGroup sections = view.findViewById(R.id.linearLayoutExperimentsSection);
        ViewGroup columns = view.findViewById(R.id.linearLayoutGraphColumns);
        assertEquals("Bounce height", ((TextView) view.findViewById(R.id.textViewGraphTitle)).getText().toString());
        assertEquals(2, sections.getChildCount());
        assertEquals("Tennis", ((TextView) sections.getChildAt(1).findViewById(R.id.textViewMeasureTitle)).getText().toString());
        assertEquals(4, columns.getChildCount());

        // the second section's run button (ids go in threes per section: prediction 4, run 5, stop 6)
        sections.getChildAt(1).findViewById(5).performClick();
        assertEquals(List.of("bar run 1"), events);
        graph.experimentStarted_withMe();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, sections.getChildAt(1).findViewById(6).getVisibility());
        assertEquals(View.INVISIBLE, sections.getChildAt(1).findViewById(5).getVisibility());
        assertEquals(false, sections.getChildAt(0).findViewById(2).isEnabled());

        // a touch a quarter of the way down the prediction column raises its bar to three quarters
        View prediction = columns.findViewById(4);
        int height = prediction.getHeight();
        assertTrue(height > 100);
        touch(prediction, height / 4f);
        assertEquals(height - height / 4f, graph.getPredictionValue(1), 1f);
        // above the column the bar stops at the top
        touch(prediction, -50);
        assertEquals(height, graph.getPredictionValue(1), 1f);
        // the first experiment's prediction is untouched, at its starting level
        assertEquals(10f, graph.getPredictionValue(0), 1f);

        // new properties rebuild the graph: its title and a section for each of their bars
        UI_Element_BarGraph_Properties next = new UI_Element_BarGraph_Properties();
        next.setGraphTitleText("Drop height");
        for (String title : new String[] {"Rubber", "Tennis", "Golf"}) {
            UI_Element_BarGraph_Properties.Bar bar = new UI_Element_BarGraph_Properties.Bar();
            bar.setBarTitleText(title);
            next.addBar(bar);
        }
        graph.setFragmentProperties(next);
        assertEquals("Drop height", ((TextView) view.findViewById(R.id.textViewGraphTitle)).getText().toString());
        assertEquals(3, sections.getChildCount());
        assertEquals("Golf", ((TextView) sections.getChildAt(2).findViewById(R.id.textViewMeasureTitle)).getText().toString());
    }

    private static void touch(View view, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0);
        assertTrue(view.dispatchTouchEvent(down));
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(up);
    }
}
