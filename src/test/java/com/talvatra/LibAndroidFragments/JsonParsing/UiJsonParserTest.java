/*
 * Checks how UiJsonParser turns an activity.json into slide properties. Before each test a
 * two-slide file is written into a temporary folder, the parser is pointed at that folder and
 * release is called. Each test then takes the parser from getInstance and reads SlideProperties by
 * slide index. The first slide holds one widget of each basic type, with zIndex values out of
 * order; the second holds a line graph and a bar graph. The last test overwrites the file to show
 * that one bad widget, or a missing colour, makes a slide come back as null.
 */
package com.talvatra.LibAndroidFragments.JsonParsing;

import android.graphics.Color;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Audio.UI_Element_AudioView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.EN_elementType;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.UI_Element_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Image.UI_Element_ImageView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape.UI_Element_Shape_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_TextView.UI_Element_TextView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_abstractVideo.UI_Element_VideoView_Properties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** UiJsonParser reads a slide of an activity.json: its colour, its screen and its elements, lowest zIndex first. */
@RunWith(RobolectricTestRunner.class)
public class UiJsonParserTest {

    /**
     * JUnit creates a fresh folder for every test and deletes it afterwards, so each test starts
     * from the file the setup writes.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Path of the temporary folder; the expected media paths are built from it, because relative
     * fileUrl values come back joined to this root with File.separator.
     */
    private String root;

    @Before
    public void activityFolder() throws Exception {
        root = folder.getRoot().getPath();
        // The first slide's widgets are listed in zIndex order 5, 1, 2, 3, 4, 6, 7 so the test can
        // see them come back sorted, and its two video entries differ only in whether a youtube_id
        // is given. On the second slide the line graph's first plot is an empty object and the bar
        // graph's y_axis_bg_color has no leading '#'.
        write("{ \"screenWidth\": 1024, \"screenHeight\": 600, \"slides\": [\n"
                + " { \"bgColor\": \"#FFEEDD\", \"widgets\": [\n"
                + "  { \"type\": \"text\", \"left\": 10, \"top\": 20, \"width\": 300, \"height\": 50, \"zIndex\": 5, \"text\": \"<b>Heat</b>\" },\n"
                + "  { \"type\": \"ellipse\", \"left\": 400, \"top\": 20, \"width\": 100, \"height\": 80, \"zIndex\": 1,"
                + "    \"fill_color\": \"#00FF00\", \"rotation_degrees\": 30 },\n"
                + "  { \"type\": \"arrow\", \"left\": 400, \"top\": 200, \"width\": 100, \"height\": 40, \"zIndex\": 2, \"arrow_head_angle\": 30 },\n"
                + "  { \"type\": \"image\", \"left\": 0, \"top\": 100, \"width\": 200, \"height\": 150, \"zIndex\": 3, \"fileUrl\": \"img/flame.png\" },\n"
                + "  { \"type\": \"audio\", \"left\": 0, \"top\": 300, \"width\": 200, \"height\": 40, \"zIndex\": 4, \"fileUrl\": \"au/crackle.mp3\" },\n"
                + "  { \"type\": \"video\", \"left\": 600, \"top\": 300, \"width\": 320, \"height\": 180, \"zIndex\": 6,"
                + "    \"youtube_id\": \"abc123\", \"fileUrl\": \"https://youtu.be/abc123\" },\n"
                + "  { \"type\": \"video\", \"left\": 600, \"top\": 0, \"width\": 320, \"height\": 180, \"zIndex\": 7, \"fileUrl\": \"vid/boil.mp4\" }\n"
                + " ] },\n"
                + " { \"bgColor\": \"#000000\", \"widgets\": [\n"
                + "  { \"type\": \"line_graph\", \"left\": 0, \"top\": 0, \"width\": 500, \"height\": 300, \"title\": \"Heating\","
                + "    \"x_axis_title\": \"t (s)\", \"x_scale_max\": 60, \"logger_values\": { \"sample_rate\": 10, \"number_of_samples\": 600 },"
                + "    \"plots\": [ {}, { \"y_axis_title\": \"T (C)\", \"sensor_id\": 7, \"y_scale_max\": 100, \"plot_color\": \"#FF0000\" },"
                + "                { \"y_axis_title\": \"RH (%)\", \"sensor_id\": 9 } ] },\n"
                + "  { \"type\": \"bar_graph\", \"left\": 500, \"top\": 0, \"width\": 400, \"height\": 300, \"title\": \"Peaks\","
                + "    \"y_axis_bg_color\": \"336699\", \"logger_values\": {},"
                + "    \"bars\": [ { \"title\": \"Water\", \"bar_color\": \"#0000FF\", \"has_predict\": true, \"calculation_mode\": 1 } ] }\n"
                + " ] }\n"
                + "] }");
        // The folder is set before release; release drops any parser kept from an earlier test.
        // The last test rewrites activity.json after this setup, and its assertions only hold if
        // getInstance reads the file that is present when it is called.
        UiJsonParser.setPathToJson(root);
        UiJsonParser.release();
    }

    private void write(String json) throws Exception {
        // Overwrites activity.json in the folder root as UTF-8, the file name the parser looks for
        // under the path given to setPathToJson.
        Files.write(new File(root, "activity.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsASlidesElementsInZOrder() {
        UiJsonParser parser = UiJsonParser.getInstance();
        // Two entries in slides give a count of 2.
        assertEquals(2, parser.getSlidesCount());

        SlideProperties slide = parser.getSlideProperties(0);
        assertEquals(Color.parseColor("#FFEEDD"), slide.getSlideBackgroundColor());
        // Width and height come from the top-level screenWidth and screenHeight, since the slide
        // itself carries no size.
        assertEquals(1024, slide.getSlideOrigianlWidth());
        assertEquals(600, slide.getSlideOrigianlHeight());
        List<UI_Element_Properties> elements = slide.getList_uiElements();
        // All seven widgets of the first slide parse, none is dropped.
        assertEquals(7, elements.size());

        // Index 0 is the ellipse because it has the lowest zIndex, 1; the type ellipse maps to the
        // oval shape, and fill_color #00FF00 equals Color.GREEN.
        UI_Element_Shape_Properties oval = (UI_Element_Shape_Properties) elements.get(0);
        assertEquals(Fragment_UI_Shape.EN_SimpleShapeType.oval, oval.getShapeType());
        assertEquals(Color.GREEN, oval.getShapeColor());
        // Giving rotation_degrees makes the shape rotatable with that angle, 30.
        assertTrue(oval.isRotatable());
        assertEquals(30f, oval.getRotationAngle(), 0f);
        assertEquals(400f, oval.getBoundingRect_ScreenRelative().left, 0f);
        // The bottom is top plus height: 20 + 80 = 100, in the units of the JSON.
        assertEquals(100f, oval.getBoundingRect_ScreenRelative().bottom, 0f);

        UI_Element_Shape_Properties arrow = (UI_Element_Shape_Properties) elements.get(1);
        assertEquals(Fragment_UI_Shape.EN_SimpleShapeType.arrow, arrow.getShapeType());
        assertEquals(30f, arrow.getArrowHeadAngle(), 0f);
        // With no fill_color the arrow falls back to black, and with no rotation_degrees it is not
        // rotatable.
        assertEquals(Color.BLACK, arrow.getShapeColor());
        assertFalse(arrow.isRotatable());

        UI_Element_ImageView_Properties image = (UI_Element_ImageView_Properties) elements.get(2);
        assertEquals(EN_elementType.image, image.getElementType());
        // The relative fileUrl is joined to the folder root with the platform separator.
        assertEquals(root + File.separator + "img/flame.png", image.getImagePath());

        UI_Element_AudioView_Properties audio = (UI_Element_AudioView_Properties) elements.get(3);
        assertEquals(root + File.separator + "au/crackle.mp3", audio.getFilePath());

        UI_Element_TextView_Properties text = (UI_Element_TextView_Properties) elements.get(4);
        assertEquals("<b>Heat</b>", text.getText());
        // The text widget had zIndex 5, so it comes fifth (index 4) after the four lower ones, and
        // keeps 5 as its initial zIndex.
        assertEquals(5, text.getInitial_Z_Index());

        // A video with a youtube_id is a YouTube video and keeps its fileUrl as given, not joined
        // to the root; the one without is a local file whose path is joined to the root.
        UI_Element_VideoView_Properties youtube = (UI_Element_VideoView_Properties) elements.get(5);
        assertTrue(youtube.isYoutubeVideo());
        assertEquals("abc123", youtube.getYoutubeId());
        assertEquals("https://youtu.be/abc123", youtube.getFilePath());
        UI_Element_VideoView_Properties local = (UI_Element_VideoView_Properties) elements.get(6);
        assertFalse(local.isYoutubeVideo());
        assertEquals(root + File.separator + "vid/boil.mp4", local.getFilePath());
    }

    @Test
    public void readsTheGraphsOfASlide() {
        // Neither graph has a zIndex, and they come back in the order they appear in the file.
        List<UI_Element_Properties> elements = UiJsonParser.getInstance().getSlideProperties(1).getList_uiElements();

        UI_Element_LineGraph_Properties line = (UI_Element_LineGraph_Properties) elements.get(0);
        assertEquals("Heating", line.getGraphTitleText());
        assertEquals("t (s)", line.getBottomScale_headerText());
        // x_scale_max 60 is read back as a double.
        assertEquals(60.0, line.getxScaleMax(), 0);
        // the empty plot is skipped; with no side given, the first plot takes the left scale and the second the right
        assertEquals(2, line.getPlotCount());
        // plot_color #FF0000 reads as Color.RED and y_scale_max 100 as a double.
        assertEquals("T (C)", line.getLeftScalePlot().getPlotHeaderText());
        assertEquals(Color.RED, line.getLeftScalePlot().getPlotColor());
        assertEquals(100.0, line.getLeftScalePlot().getyScaleMax(), 0);
        assertEquals("RH (%)", line.getRightScalePlot().getPlotHeaderText());
        // Sensor ids are gathered from the kept plots in order, 7 then 9; the empty plot adds
        // none.
        assertArrayEquals(new int[] {7, 9}, line.getExpProps().getSensorIds());
        // number_of_samples is read from logger_values; sample_rate is given too but not checked
        // here.
        assertEquals(600, line.getExpProps().getNumOfSamples());

        UI_Element_BarGraph_Properties bars = (UI_Element_BarGraph_Properties) elements.get(1);
        assertEquals("Peaks", bars.getGraphTitleText());
        // The colour string 336699 has no '#', yet it reads as #336699.
        assertEquals(Color.parseColor("#336699"), bars.getyAxisBgColor());
        assertEquals(1, bars.getBarCount());
        UI_Element_BarGraph_Properties.Bar water = bars.getBarAtIndex(0);
        assertEquals("Water", water.getBarTitleText());
        assertEquals(Color.BLUE, water.getBarColor());
        assertTrue(water.isHasPrediction());
        // calculation_mode 1 maps to HighestSample.
        assertEquals(UI_Element_BarGraph_Properties.enCalculationMode.HighestSample, water.getCalcMode());
    }

    @Test
    public void aWidgetThatCannotBeReadDropsItsSlide() throws Exception {
        // the rect has no width, and the second slide has no colour
        write("{ \"screenWidth\": 800, \"screenHeight\": 600, \"slides\": [ { \"bgColor\": \"#FFFFFF\", \"widgets\": [\n"
                + "  { \"type\": \"text\", \"left\": 0, \"top\": 0, \"width\": 10, \"height\": 10 },\n"
                + "  { \"type\": \"rect\", \"left\": 0, \"top\": 0, \"height\": 10 } ] },\n"
                + " { \"widgets\": [ { \"type\": \"text\", \"left\": 0, \"top\": 0, \"width\": 10, \"height\": 10 } ] } ] }");
        // The valid text widget does not save the first slide: one unreadable widget makes the
        // whole slide null.
        assertNull(UiJsonParser.getInstance().getSlideProperties(0));
        // A slide without bgColor is null even though its only widget is valid.
        assertNull(UiJsonParser.getInstance().getSlideProperties(1));
        // Index 3 is past the two slides and yields null rather than an exception.
        assertNull(UiJsonParser.getInstance().getSlideProperties(3));
    }
}
