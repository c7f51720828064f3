/*
 * Runs the example activity under Robolectric and prints a plain-text report of what its meter,
 * line graph and JSON-built slide elements show. show() turns the JSON resource into a file path,
 * passes it in the intent, sets up the activity and drains the main looper before any view is
 * read. Each helper reads widgets by resource id from a fragment's view and appends lines to one
 * shared StringBuilder, which is printed once at the end. lineSummary and shapeSummary draw views
 * onto fresh canvases and read back Robolectric's record of the draw calls instead of pixels.
 */
package com.talvatra.LibAndroidFragments.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.talvatra.LibAndroidFragments.Meters.MeterFragment;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_TextView;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.View_Shape;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.View_VerticalText;
import com.talvatra.libuifragments.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The UI fragment library under Robolectric: `mvn -q test -Dtest=UiFragmentsExample`.
 * Starts UiFragmentsExampleActivity, which hosts a meter, a line graph and a slide built by
 * UiJsonParser from src/test/resources/ui_fragments_example/activity.json, and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h900dp")
public class UiFragmentsExample {

    @Test
    public void show() throws Exception {
        // The resource URL becomes a File through its URI, and File(URI) throws
        // IllegalArgumentException unless the resource is a plain file on disk.
        File json = new File(UiFragmentsExample.class.getResource("/ui_fragments_example/activity.json").toURI());
        Intent intent = new Intent().putExtra(UiFragmentsExampleActivity.EXTRA_SLIDE_JSON, json.getPath());
        // setup() runs the activity through create, start and resume, so the commitNow at the end
        // of onCreate has attached every fragment before get() returns.
        UiFragmentsExampleActivity activity = Robolectric.buildActivity(UiFragmentsExampleActivity.class, intent).setup().get();
        // Runs messages still queued on the main looper after setup, so work the fragments posted
        // is done before their views are measured or read.
        ShadowLooper.idleMainLooper();

        StringBuilder out = new StringBuilder("== UiFragmentsExampleActivity\n");
        meter(activity.meter(), out);
        lineGraph(activity.lineGraph(), out);
        out.append("slide (").append(json.getName()).append("):\n");
        // Elements come in the order the activity added them, which is the widget order of the
        // JSON with unsupported types already left out.
        for (Fragment_UI_Element_Ancestor element : activity.slideElements()) {
            slideElement(element, out);
        }
        System.out.print(out);
    }

    /**
     * Any analog visibility other than VISIBLE, INVISIBLE as well as GONE, is reported as the bar
     * view.
     */
    private static void meter(MeterFragment meter, StringBuilder out) {
        View view = meter.getView();
        View analog = view.findViewById(R.id.meter_analog_View);
        out.append("meter: ").append(text(view, R.id.tv_meterName))
                .append(" = ").append(text(view, R.id.tv_meterValue))
                .append(", ").append(meter.getCurrentMeterType()).append(" meter")
                .append(analog.getVisibility() == View.VISIBLE ? " (analog view shown)" : " (bar view shown)")
                .append('\n');
    }

    private static void lineGraph(Fragment_UI_LineGraph graph, StringBuilder out) {
        View view = graph.getView();
        UI_Element_LineGraph_Properties props = graph.getGraphProps();
        UI_Element_LineGraph_Properties.Plot plot = props.getPlot(0);
        // The y-axis title is a View_VerticalText rather than a TextView, so it is read through
        // its own getText instead of the text() helper.
        out.append("line graph: \"").append(text(view, R.id.graphTitle)).append("\", x: ")
                .append(text(view, R.id.textView_x_Axis_Title)).append(", y: ")
                .append(((View_VerticalText) view.findViewById(R.id.textView_left_y_Axis_Title)).getText())
                .append('\n');
        out.append("  points:");
        // The bound is the y array's real-data count rather than its length, so unused capacity in
        // dataArray is skipped; x values are read at the same indices and must exist there too.
        for (int i = 0; i < plot.getyArray().getLastRealDataCount(); i++) {
            out.append(String.format(Locale.ROOT, " (%s, %s)", num(plot.getxArray().dataArray[i]), num(plot.getyArray().dataArray[i])));
        }
        out.append('\n');
        View graphView = view.findViewById(R.id.viewGraph1);
        String drawn = lineSummary(view, graphView, plot.getPlotColor());
        out.append("  drawn in a ").append(graphView.getWidth()).append('x').append(graphView.getHeight())
                .append(" graph: ").append(drawn).append('\n');
    }

    /**
     * Writes one indented line per element: its content, then its size and the position of the box
     * holding it.
     */
    private static void slideElement(Fragment_UI_Element_Ancestor element, StringBuilder out) {
        View view = element.getView();
        out.append("  ");
        if (element instanceof Fragment_UI_TextView) {
            out.append("text: \"").append(text(view, R.id.textView1).replace('\n', '/')).append('"');
        } else if (element instanceof Fragment_UI_Shape) {
            // The properties come back from the fragment's arguments under the key the activity
            // used, so the rect printed is the container-relative one the activity reset to the
            // box size.
            Fragment_UI_Shape.UI_Element_Shape_Properties props =
                    element.getArguments().getParcelable(Fragment_UI_Element_Ancestor.bundleKey_elementProperties);
            // The fragment's root view is cast to View_Shape; the mask drops the alpha byte, so
            // 0xFF3366CC prints as #3366CC.
            int color = ((View_Shape) view).getPaintShape().getColor();
            out.append(props.getShapeType()).append(String.format(" #%06X", color & 0xFFFFFF))
                    .append(" in ").append(rect(props.getBoundingRect_ContainerRelative()))
                    .append(", rotated ").append(num(props.getRotationAngle())).append("°, canvas record: ")
                    .append(shapeSummary(view));
        } else {
            out.append(element.getClass().getSimpleName());
        }
        // The parent is the FrameLayout the activity made for this element, so its left and top
        // come from the margins set there.
        out.append(", ").append(view.getWidth()).append('x').append(view.getHeight())
                .append(" at (").append(((View) view.getParent()).getLeft()).append(", ")
                .append(((View) view.getParent()).getTop()).append(")\n");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Whole values print without a fraction: 80f gives "80", 23.5f gives "23.5"; NaN and values
     * beyond int range fail the comparison and go through Float.toString.
     */
    private static String num(float value) {
        return value == (int) value ? Integer.toString((int) value) : Float.toString(value);
    }

    /**
     * Draws the view and lists, from Robolectric's legacy canvas record, the shapes it drew. That
     * record keeps ovals, paths and drawRect(float...) but not drawRect(RectF), which the rect uses.
     */
    static String shapeSummary(View view) {
        // A canvas with no bitmap is enough here, since only the shadow's record of draw calls is
        // read.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> shapes = new ArrayList<>();
        // Ovals, then rects, then paths are listed, so the result is grouped by kind rather than
        // in drawing order.
        for (int i = 0; i < drawn.getOvalPaintHistoryCount(); i++) {
            shapes.add("oval " + rect(drawn.getDrawnOval(i).oval) + colour(drawn.getDrawnOval(i).paint));
        }
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            shapes.add("rect " + rect(drawn.getDrawnRect(i).rect) + colour(drawn.getDrawnRect(i).paint));
        }
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            RectF bounds = new RectF();
            // With exact set to true the bounds are the tight bounds of the path's geometry.
            drawn.getDrawnPath(i).computeBounds(bounds, true);
            shapes.add("path over " + rect(bounds) + colour(drawn.getDrawnPathPaint(i)));
        }
        return shapes.isEmpty() ? "none recorded" : String.join(", ", shapes);
    }

    /**
     * Draws the line graph fragment and sums up, from Robolectric's legacy canvas record of the graph's
     * off-screen canvas, the segments drawn in the plot colour and the grid lines under them. The scales
     * send the grid spacing when they draw, so the fragment is drawn, the messages run, and it is drawn again.
     */
    static String lineSummary(View fragmentView, View graphView, int plotColor) {
        // The first draw goes to a throwaway canvas only to make the scales post their grid
        // spacing.
        fragmentView.draw(new Canvas());
        ShadowLooper.idleMainLooper();
        // createBitmap throws for a zero width or height, so the graph view must already have been
        // laid out.
        graphView.draw(new Canvas(Bitmap.createBitmap(graphView.getWidth(), graphView.getHeight(), Bitmap.Config.ARGB_8888)));
        // Reads the graph view's private off-screen canvas by field name, so renaming that field
        // breaks this lookup.
        ShadowCanvas drawn = shadowOf((Canvas) ReflectionHelpers.getField(graphView, "m_graphCanvas"));
        // Linked sets drop repeated segments while keeping first-seen order.
        Set<String> segments = new LinkedHashSet<>();
        Set<String> grid = new LinkedHashSet<>();
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = drawn.getDrawnLine(i);
            // A line counts as a plot segment only if its paint colour, alpha included, equals the
            // plot colour exactly; every other line is counted as grid.
            String points = point(line.startX, line.startY) + "-" + point(line.stopX, line.stopY);
            (line.paint.getColor() == plotColor ? segments : grid).add(points);
        }
        return segments.size() + " plot-coloured segments " + String.join(" ", segments) + ", over " + grid.size() + " grid lines";
    }

    private static String point(float x, float y) {
        return "(" + num(x) + ", " + num(y) + ")";
    }

    private static String rect(RectF r) {
        return point(r.left, r.top) + "-" + point(r.right, r.bottom);
    }

    /**
     * The leading space is part of the result so callers can append it straight after a rect.
     */
    private static String colour(Paint paint) {
        return String.format(" #%06X", paint.getColor() & 0xFFFFFF);
    }
}
