/*
 * Builds a three-part vertical screen and fills it in one fragment transaction: a meter, a line
 * graph with a fixed five-point plot, and a slide read from a JSON file whose path arrives in the
 * intent. Every slide element and the graph get their properties as a Parcelable in their
 * arguments under the ancestor's properties key. onCreate only queues the fragments; the commitNow
 * at its end attaches them before onCreate returns, and the accessors hand those same instances to
 * the test.
 */
package com.talvatra.LibAndroidFragments.example;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.albeBex.SensorData;
import com.talvatra.LibAndroidFragments.JsonParsing.UiJsonParser;
import com.talvatra.LibAndroidFragments.Meters.MeterFragment;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.UI_Element_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Image;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_TextView;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.talvatra.libuifragments.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The example's screen: a meter showing a value, a line graph with a few points, and a slide whose
 * elements UiJsonParser builds from the JSON file named by the EXTRA_SLIDE_JSON extra.
 */
public class UiFragmentsExampleActivity extends FragmentActivity {

    /**
     * The extra carries a filesystem path to the JSON file, not the JSON text itself.
     */
    public static final String EXTRA_SLIDE_JSON = "slide_json";

    private final MeterFragment meter = new MeterFragment();
    private final Fragment_UI_LineGraph lineGraph = new Fragment_UI_LineGraph();
    /**
     * Filled in onCreate in widget order, with an entry only for widgets that elementFor maps to a
     * fragment.
     */
    private final List<Fragment_UI_Element_Ancestor> slideElements = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        // Weights 1, 2 and 2 give the meter a fifth of the height and the graph and slide two
        // fifths each.
        FrameLayout meterBox = box(screen, 1);
        FrameLayout graphBox = box(screen, 2);
        FrameLayout slideBox = box(screen, 2);
        setContentView(screen);

        // One transaction collects every fragment; nothing is attached until the commit at the
        // end.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // a meter on a 0..50 scale showing 23.5 °C
        Bundle meterArgs = new Bundle();
        meterArgs.putFloat("meter_min_val", 0);
        meterArgs.putFloat("meter_max_val", 50);
        meter.setArguments(meterArgs);
        meter.setMeterName("Temperature");
        meter.setMeterUnit("°C");
        meter.setMeterValue(23.5f);
        meter.setMeterImg(R.drawable.small_sensor_temperature, false);
        transaction.add(meterBox.getId(), meter);

        // a line graph of five points
        lineGraph.setArguments(properties(linePlot()));
        transaction.add(graphBox.getId(), lineGraph);

        // a slide from the JSON file
        try {
            // A missing extra makes new File(null) throw NullPointerException, which the catch
            // below rethrows as IllegalStateException like any other read or parse failure.
            String json = new String(Files.readAllBytes(new File(getIntent().getStringExtra(EXTRA_SLIDE_JSON)).toPath()),
                    StandardCharsets.UTF_8);
            // Only the first slide of the array is used.
            JSONObject slide = new JSONObject(json).getJSONArray("slides").getJSONObject(0);
            slideBox.setBackgroundColor(Color.parseColor(slide.getString("bgColor")));
            JSONArray widgets = slide.getJSONArray("widgets");
            for (int i = 0; i < widgets.length(); i++) {
                UI_Element_Properties props = UiJsonParser.getInstance().getUiElementProperties(widgets.getJSONObject(i));
                Fragment_UI_Element_Ancestor element = elementFor(props);
                // Unsupported widget types are skipped before any box is made for them.
                if (element == null) {
                    continue;
                }
                // each element draws in its own box, placed where the slide puts it
                float width = props.getBoundingRect_ScreenRelative().width();
                float height = props.getBoundingRect_ScreenRelative().height();
                // The element draws from the top-left of its own box, so its container rect
                // becomes (0, 0, width, height), e.g. a screen rect (100, 50)-(300, 150) gives a
                // 200x100 box at margins 100, 50.
                props.setBoundingRect_ContainerRelative(0, 0, width, height);
                FrameLayout elementBox = new FrameLayout(this);
                elementBox.setId(View.generateViewId());
                // The int casts truncate fractions, so a width of 199.7 becomes 199.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) width, (int) height);
                lp.leftMargin = (int) props.getBoundingRect_ScreenRelative().left;
                lp.topMargin = (int) props.getBoundingRect_ScreenRelative().top;
                slideBox.addView(elementBox, lp);
                // Set after the rect change so the parceled properties carry the
                // container-relative rect.
                element.setArguments(properties(props));
                transaction.add(elementBox.getId(), element);
                slideElements.add(element);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the slide", e);
        }

        // Runs the transaction synchronously, so the fragments and their views exist once onCreate
        // returns.
        transaction.commitNow();
    }

    public MeterFragment meter() {
        return meter;
    }

    public Fragment_UI_LineGraph lineGraph() {
        return lineGraph;
    }

    public List<Fragment_UI_Element_Ancestor> slideElements() {
        return slideElements;
    }

    /**
     * Zero height with a weight lets LinearLayout share its height by weight; the generated id is
     * what fragment transactions add to.
     */
    private FrameLayout box(LinearLayout parent, int weight) {
        FrameLayout box = new FrameLayout(this);
        box.setId(View.generateViewId());
        parent.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, weight));
        return box;
    }

    private static Bundle properties(Object props) {
        Bundle args = new Bundle();
        // The cast throws ClassCastException if props is not Parcelable.
        args.putParcelable(Fragment_UI_Element_Ancestor.bundleKey_elementProperties, (Parcelable) props);
        return args;
    }

    /**
     * The x scale 0..4 and y scale 0..100 cover all five points.
     */
    private static UI_Element_LineGraph_Properties linePlot() {
        UI_Element_LineGraph_Properties props = new UI_Element_LineGraph_Properties();
        props.setGraphTitleText("Cooling water");
        props.setBottomScale_headerText("Time (min)");
        props.setxScaleMin(0);
        props.setxScaleMax(4);
        UI_Element_LineGraph_Properties.Plot plot = new UI_Element_LineGraph_Properties.Plot(
                new SensorData(new float[] {0, 1, 2, 3, 4}, new float[] {80, 62, 51, 44, 40}));
        plot.setPlotHeaderText("Temperature (°C)");
        plot.setPlotColor(Color.RED);
        plot.setyScaleMin(0);
        plot.setyScaleMax(100);
        props.addPlot(plot);
        return props;
    }

    /**
     * Any element type other than text, shape or image yields null, which onCreate skips.
     */
    private static Fragment_UI_Element_Ancestor elementFor(UI_Element_Properties props) {
        switch (props.getElementType()) {
            case text:
                return new Fragment_UI_TextView();
            case shape:
                return new Fragment_UI_Shape();
            case image:
                return new Fragment_UI_Image();
            default:
                return null;
        }
    }
}
