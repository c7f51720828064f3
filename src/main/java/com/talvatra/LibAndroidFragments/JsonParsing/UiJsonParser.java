/*
 * Reads an activity description from activity.json in a folder set through setPathToJson and turns
 * it into property objects from which slides and their UI elements are built. Each query (slide
 * count, one slide's properties) reloads and reparses the file, then walks the top-level "slides"
 * array. For a slide, every entry of its "widgets" array is dispatched by its "type" string to a
 * per-kind builder, which first fills the shared geometry and z-index and then the kind-specific
 * fields; graph builders also read a "logger_values" object into experiment settings plus child
 * bars or plots. The folder path is static state shared by all path helpers, so setPathToJson must
 * run before any parsing or path call. A separate method lists image files in the "slides"
 * subfolder to feed the navigation bar.
 */
package com.talvatra.LibAndroidFragments.JsonParsing;

import android.graphics.Color;
import android.util.Log;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Audio.UI_Element_AudioView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.EN_elementType;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor.UI_Element_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Image.UI_Element_ImageView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape.UI_Element_Shape_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_TextView.UI_Element_TextView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_abstractVideo.UI_Element_VideoView_Properties;
import com.talvatra.LibAndroidFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.ExperimentProperties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_BarGraph.UI_Element_BarGraph_Properties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.albeBex.StringUtils;
import com.albeBex.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the json data used in order to build the UI.
 */
public class UiJsonParser extends JsonParserKeysHolder{


    /**
     * Lazily created single instance. release() only drops this reference, so the static folder
     * path set by setPathToJson survives, and a later getInstance() builds a fresh parser that
     * still uses that path.
     */
    private static UiJsonParser m_instance = null;
    public static UiJsonParser getInstance() {
        if (m_instance == null) {
            m_instance = new UiJsonParser();
        }
        return m_instance;
    }
    public static void release (){
        m_instance = null;
    }
    private UiJsonParser(){}

    /**
     * Sentinel passed as the optDouble default for "rotation_degrees". Reading it back means the
     * key was absent or could not be read as a number, and the element builders then mark the
     * element as not rotatable. A JSON value that converts to exactly this float is read the same
     * way.
     */
    private static final float noRotatioVal = 0- 0.00001f;
    private static final String activityJsonFileName = "activity.json";
    private static final String activitySlidesFolderName = "slides";
    /**
     * Folder holding activity.json, the slides subfolder and the media files. It is static, so
     * every instance shares it, and it stays null until setPathToJson is called; until then each
     * path helper below throws NullPointerException on endsWith.
     */
    private static  String mPathToJson;


    /**
     * Counts the entries of the top-level "slides" array by reloading the whole file. A missing or
     * unparsable file, or a missing "slides" key, yields 0 rather than an exception.
     */
    int getSlidesCount(){
        int numOfSlides = 0;

        JSONObject jsonObj_activityProps = loadJSONFromFile(getJsonFileFullpath());
        if (null == jsonObj_activityProps){
            Log.d("getSlideProperties","failed to init json:"  + getJsonFileFullpath() );
        }else {
            JSONArray slideArr;
            try {
                slideArr = jsonObj_activityProps.getJSONArray("slides");
                numOfSlides = slideArr.length();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return numOfSlides;
    }

    /**
     * Get the slide properties that are used in order to create all the ui element in it.
     * @param slideIndex - from 0 to the number of slides.
     * @return a slide properties object including array of ui elements properties.
     */
    SlideProperties getSlideProperties(int slideIndex){
        // Stays null on every failure path: file not loaded, JSON error, bad colour, out-of-range
        // index, or any widget that cannot be built.
        SlideProperties slideProps = null;

        String fullpathToJsonFile = getJsonFileFullpath();
        // The file is reread and reparsed on every call, so each slide request costs a full parse
        // of activity.json.
        JSONObject jsonObj_activityProps = loadJSONFromFile(fullpathToJsonFile);
        if (null == jsonObj_activityProps){
            Log.d("getSlideProperties","failed to init json:" + fullpathToJsonFile );
        }else {
            try {
                slideProps = new SlideProperties();
                // getJSONObject throws JSONException when slideIndex is outside the array, and the
                // catch below turns that into a null result.
                JSONObject slideJson = jsonObj_activityProps
                        .getJSONArray("slides")
                        .getJSONObject(slideIndex);
                Log.d("getSlideProperties","slide array OK");
                // get origianl activity screen size
                int originScreenWidth = jsonObj_activityProps.getInt("screenWidth");
                slideProps.setSlideOrigianlWidth(originScreenWidth );
                Log.d("getSlideProperties","origen screen width OK");
                int originScreenHeight = jsonObj_activityProps.getInt("screenHeight");
                slideProps.setSlideOrigianlHeight(originScreenHeight);
                Log.d("getSlideProperties","origen screen height OK");
                // get slide background color
                String slideBgColor = slideJson.optString("bgColor");
                // optString returns an empty string when "bgColor" is absent. Color.parseColor
                // throws IllegalArgumentException for that and for any unrecognised form, and the
                // catch below then makes the whole slide null. Accepted forms include "#RRGGBB",
                // "#AARRGGBB" and colour names such as "red".
                int i_slideBgColor = Color.parseColor(slideBgColor);
                slideProps.setSlideBackgroundColor(i_slideBgColor);

                JSONArray widgetsArray = slideJson.getJSONArray("widgets");
                for (int i = 0 ; i < widgetsArray.length() ; i++){
                    JSONObject uiElemetnProps = widgetsArray.getJSONObject(i);
                    UI_Element_Properties elemetProps = getUiElementProperties(uiElemetnProps);
                    // One bad widget abandons the whole slide: the partly filled slideProps is
                    // dropped and null is returned, instead of a slide with that element left out.
                    if (null == elemetProps){
                        Log.d("getSlideProperties","failed to get Ui element Properties");
                        return null;
                    }else{
                        slideProps.addUiElementProperties(elemetProps);
                    }
                }
                // Called once, after every widget has been added, rather than on each insertion.
                slideProps.sortUiElementsList();

            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                // IllegalArgumentException also covers fill, bar, plot and line-graph axis colours
                // rejected inside the element builders, because getUiElementProperties catches
                // only JSONException.
                e.printStackTrace();
                Log.d("getSlideProperties","failed to get slide " + slideIndex + " properties");
                slideProps = null;
            }
        }
        return slideProps;
    }

    /**
     * Create a UI_Element_Properties object including all the parameter need for build a specific element.
     * @param elementJson - the json item that includes all the needed information for the element.
     * @return a properties object or null in case of failure.
     */
    synchronized public UI_Element_Properties getUiElementProperties(JSONObject elementJson) {
        // Stays null for an unknown type, a missing "type" key, or when the chosen builder returns
        // null.
        UI_Element_Properties elemetProps = null;

        try {
            // element Type is mandatory for creating the correct element.
            String s_widgetType = elementJson.getString("type");
            // getString throws JSONException when "type" is absent. It is caught below, so the
            // method returns null rather than throwing.
            EN_widgetType elementType = getWidgetType(s_widgetType);
            if (null != elementType) {
                switch (elementType) {
                    // The four shape kinds share one builder and differ only in the shape type set
                    // afterwards. A null from the builder skips the cast and is returned as is.
                    case oval: {
                        elemetProps = getUiElementProperties_shape(elementJson);
                        if (elemetProps != null) {
                            ((UI_Element_Shape_Properties) elemetProps).setShapeType(Fragment_UI_Shape.EN_SimpleShapeType.oval);
                        }
                        break;
                    }

                    case rect: {
                        elemetProps = getUiElementProperties_shape(elementJson);
                        if (elemetProps != null) {
                            ((UI_Element_Shape_Properties) elemetProps).setShapeType(Fragment_UI_Shape.EN_SimpleShapeType.rect);
                        }
                        break;
                    }

                    // The JSON kind "triangle" becomes an isosceles triangle shape.
                    case triangle: {
                        elemetProps = getUiElementProperties_shape(elementJson);
                        if (elemetProps != null) {
                            ((UI_Element_Shape_Properties) elemetProps).setShapeType(Fragment_UI_Shape.EN_SimpleShapeType.isosceles_triangle);
                        }
                        break;
                    }

                    case arrow: {
                        elemetProps = getUiElementProperties_shape(elementJson);
                        if (elemetProps != null) {
                            ((UI_Element_Shape_Properties) elemetProps).setShapeType(Fragment_UI_Shape.EN_SimpleShapeType.arrow);
                        }
                        break;
                    }

                    // The graph, text, image, audio and video builders set their own element type,
                    // so nothing is added after them here.
                    case lineGraph: {
                        elemetProps = getUiElementProperties_lineGraph(elementJson);
                        break;
                    }

                    case barGraph: {
                        elemetProps = getUiElementProperties_barGraph(elementJson);
                        break;
                    }

                    case text: {
                        elemetProps = getUiElementProperties_textView(elementJson);
                        break;
                    }

                    case image: {
                        elemetProps = getUiElementProperties_ImageView(elementJson);
                        break;
                    }

                    case audio: {
                        elemetProps = getUiElementProperties_AudioView(elementJson);
                        break;
                    }

                    case video: {
                        elemetProps = getUiElementProperties_VideoView(elementJson);
                        break;
                    }
                }
            }else{
                Log.d("getSlideProperties", "unknown widget type " + s_widgetType);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elemetProps;
    }

    private EN_widgetType getWidgetType(String widgetType){
        // Maps the JSON "type" string to the enum by exact, case-sensitive comparison. The JSON
        // name "ellipse" becomes oval, and any other string, such as "Rect" or "circle", yields
        // null, which the caller logs as unknown.
        return widgetType.equals("ellipse")?EN_widgetType.oval:
                widgetType.equals("rect")?EN_widgetType.rect:
                   widgetType.equals("triangle")?EN_widgetType.triangle:
                       widgetType.equals("arrow")?EN_widgetType.arrow:
                           widgetType.equals("line_graph")?EN_widgetType.lineGraph:
                               widgetType.equals("bar_graph")?EN_widgetType.barGraph:
                                   widgetType.equals("text")?EN_widgetType.text:
                                       widgetType.equals("image")?EN_widgetType.image:
                                           widgetType.equals("audio")?EN_widgetType.audio:
                                               widgetType.equals("video")?EN_widgetType.video:
                                                   null;
    }

    /**
     * fill the common parameters of all ui elements, only number are used as parameters, colors and special features are added at the next fill.
     * @param propsToFill
     * @param elementJson
     * @return true in case of success.
     */
    private boolean fillAncestorElementProps(UI_Element_Properties propsToFill , JSONObject elementJson){
        // Only left, top, width and height are mandatory. If any of them is missing or not
        // numeric, getInt throws, the method returns false, and each caller discards its
        // properties object and returns null.
        boolean isSuccessful = false;
        try{
            int left = elementJson.getInt("left");
            int top = elementJson.getInt("top");
            int width = elementJson.getInt("width");
            int height = elementJson.getInt("height");
            // Width and height are converted to right and bottom edges. For example, left 10, top
            // 20, width 100 and height 50 give the rectangle (10, 20, 110, 70).
            int right = left + width;
            int bottom = top + height;
            propsToFill.setBoundingRect_ScreenRelative(left,top ,right ,bottom );
            // zIndex is optional and defaults to 0 when absent.
            propsToFill.setInitial_Z_Index(elementJson.optInt("zIndex", 0));
            isSuccessful = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isSuccessful;
    }

    private UI_Element_Shape_Properties getUiElementProperties_shape(JSONObject elementJson){
        // The shape kind is left unset here; getUiElementProperties sets it after this method
        // returns.
        UI_Element_Shape_Properties shapeProperties = new UI_Element_Shape_Properties();
        boolean isSuccessful = fillAncestorElementProps(shapeProperties,elementJson);
        if (!isSuccessful){
            shapeProperties = null;
        }else{
            shapeProperties.setElementType(EN_elementType.shape);
            // get rotation degrees if any
            float rotationAngle = (float)elementJson.optDouble("rotation_degrees", UiJsonParser.noRotatioVal);
            if (rotationAngle == UiJsonParser.noRotatioVal ){
                shapeProperties.setRotatable(false);
            }else{
                shapeProperties.setRotatable(true);
                shapeProperties.setRotationAngle(rotationAngle);
            }
            //get arrow head angle - relevant only for arrow shape.
            float arrowHeadAngle = (float)elementJson.optDouble("arrow_head_angle", 45);
            shapeProperties.setArrowHeadAngle(arrowHeadAngle);

            // get shape color
            String shapeBgColor = elementJson.optString("fill_color", "#000000");

            // The fill colour defaults to black when "fill_color" is absent. A present value that
            // is not a valid colour makes parseColor throw IllegalArgumentException, which passes
            // through this method and getUiElementProperties and is caught in getSlideProperties.
            int i_shapeBgColor = Color.parseColor(shapeBgColor);
            shapeProperties.setShapeColor(i_shapeBgColor);
            Log.d("getUiElementProperties_circle" ,"successfully created a circle element");
        }
        return  shapeProperties;
    }

    private UI_Element_TextView_Properties getUiElementProperties_textView(JSONObject elementJson){
        UI_Element_TextView_Properties textProperties = new UI_Element_TextView_Properties();
        boolean isSuccessful = fillAncestorElementProps(textProperties,elementJson);
        if (!isSuccessful){
            textProperties = null;
        }else{
            textProperties.setElementType(EN_elementType.text);
            // get rotation degrees if any
            float rotationAngle = (float)elementJson.optDouble("rotation_degrees", UiJsonParser.noRotatioVal);
            if (rotationAngle == UiJsonParser.noRotatioVal ){
                textProperties.setRotatable(false);
            }else{
                textProperties.setRotatable(true);
                textProperties.setRotationAngle(rotationAngle);
            }
            // A missing "text" key becomes an empty string.
            textProperties.setText(elementJson.optString("text", ""));
        }
        return  textProperties;
    }

    private UI_Element_ImageView_Properties getUiElementProperties_ImageView(JSONObject elementJson){
        UI_Element_ImageView_Properties imageProperties = new UI_Element_ImageView_Properties();
        boolean isSuccessful = fillAncestorElementProps(imageProperties,elementJson);
        if (!isSuccessful){
            imageProperties = null;
        }else{
            imageProperties.setElementType(EN_elementType.image);
            // get rotation degrees if any
            float rotationAngle = (float)elementJson.optDouble("rotation_degrees", UiJsonParser.noRotatioVal);
            if (rotationAngle == UiJsonParser.noRotatioVal ){
                imageProperties.setRotatable(false);
            }else{
                imageProperties.setRotatable(true);
                imageProperties.setRotationAngle(rotationAngle);
            }
            // The path is the resource folder plus "fileUrl", so fileUrl is treated as relative.
            // For example, folder "/data/act" and fileUrl "img/a.png" give "/data/act/img/a.png",
            // and a missing fileUrl leaves only the folder path.
            imageProperties.setImagePath(getResourceMountRoot() + elementJson.optString("fileUrl", ""));
        }
        return  imageProperties;
    }

    private UI_Element_AudioView_Properties getUiElementProperties_AudioView(JSONObject elementJson){
        UI_Element_AudioView_Properties audioProperties = new UI_Element_AudioView_Properties();
        boolean isSuccessful = fillAncestorElementProps(audioProperties,elementJson);
        if (!isSuccessful){
            audioProperties = null;
        }else{
            audioProperties.setElementType(EN_elementType.audio);
            // Audio and video are always marked not rotatable; any "rotation_degrees" in their
            // JSON is ignored.
            audioProperties.setRotatable(false);
            audioProperties.setFilePath(getResourceMountRoot() +
                                        elementJson.optString("fileUrl", ""));
        }
        return  audioProperties;
    }

    private UI_Element_VideoView_Properties getUiElementProperties_VideoView(JSONObject elementJson){
        UI_Element_VideoView_Properties videoProperties = new UI_Element_VideoView_Properties();
        boolean isSuccessful = fillAncestorElementProps(videoProperties,elementJson);
        if (!isSuccessful){
            videoProperties = null;
        }else{
            videoProperties.setElementType(EN_elementType.video);
            videoProperties.setRotatable(false);
            String youtubeId = elementJson.optString("youtube_id");
            // A non-empty youtube_id means fileUrl is kept exactly as given. Otherwise fileUrl is
            // resolved against the resource folder, as for image and audio paths. optString yields
            // an empty string when youtube_id is absent.
            if (StringUtils.isEmpty(youtubeId)) {
                videoProperties.setFilePath(getResourceMountRoot() +
                        elementJson.optString("fileUrl", ""));
            }else{  // youtube url
                videoProperties.setFilePath(elementJson.optString("fileUrl", ""));
            }
            videoProperties.setYoutubeId(youtubeId);
        }
        return  videoProperties;
    }

    private UI_Element_BarGraph_Properties getUiElementProperties_barGraph(JSONObject elementJson){
        UI_Element_BarGraph_Properties graphProperties = new UI_Element_BarGraph_Properties();
        boolean isSuccessful = fillAncestorElementProps(graphProperties,elementJson);
        if (!isSuccessful){
            graphProperties = null;
        }else{
            graphProperties.setElementType(EN_elementType.barGraph);
            String graphTitle = elementJson.optString("title", "");
            graphProperties.setGraphTitleText(graphTitle);
            // The y-axis colour may be written with or without a leading '#': "ff0000" becomes
            // "#ff0000". An empty value leaves the colour of the properties object untouched.
            String bottomScaleBgColor = elementJson.optString("y_axis_bg_color");
            if (!bottomScaleBgColor.isEmpty() && bottomScaleBgColor.indexOf('#') != 0){
                bottomScaleBgColor = "#" + bottomScaleBgColor;
            }
            if ( !bottomScaleBgColor.isEmpty() ){
                int i_bottomScaleBgColor = Color.BLACK;
                try{
                    // Unlike the other colours in this parser, a bad value here does not fail the
                    // element; the colour falls back to Color.BLACK.
                    i_bottomScaleBgColor = Color.parseColor(bottomScaleBgColor);
                }catch (Exception e){
                    e.printStackTrace();
                }
                graphProperties.setyAxisBgColor(i_bottomScaleBgColor);
            }

            String yAxisTitleText = elementJson.optString("y_axis_title", "");
            graphProperties.setyAxisTitleText(yAxisTitleText);

            JSONObject logger_values = elementJson.optJSONObject("logger_values");
            // logger_values is mandatory for bar graphs. Without it the element is rejected, and
            // through getSlideProperties the whole slide is rejected too.
            if (null == logger_values){
                Log.w("UI_Element_LineGraph_Properties", "cannot init line graph props - missing logger values");
                graphProperties = null;
            }else{

                // Experiment settings are attached before the bars are read and are not changed
                // afterwards in this method.
                ExperimentProperties expProps = getExpPropsAccordingToJson(logger_values);
                graphProperties.setExpProps(expProps);
                //get bars
                try {
                    // A missing "bars" array makes the whole graph null. Bars are added in JSON
                    // order.
                    JSONArray JsonBarArray = elementJson.getJSONArray("bars");
                    for (int i = 0 ; i < JsonBarArray.length() ; i ++){
                        JSONObject barJson = (JSONObject) JsonBarArray.get(i);
                        UI_Element_BarGraph_Properties.Bar bar = initBar(barJson);
                        graphProperties.addBar(bar);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    graphProperties = null;
                }

            }
        }
        return  graphProperties;
    }

    /**
     * initialize bar properties.
     * @param barJson
     * @return a bar properties object.
     */
    private UI_Element_BarGraph_Properties.Bar initBar(JSONObject barJson){
        // Every bar key is optional: missing title text becomes an empty string, the scale
        // defaults to 0 to 10, and missing colours leave the Bar's own values in place.
        UI_Element_BarGraph_Properties.Bar bar = new UI_Element_BarGraph_Properties.Bar();
        String barHeaderText = barJson.optString("title");
        bar.setBarTitleText(barHeaderText);
        double yScaleMin = barJson.optDouble("y_scale_min", 0.0);
        bar.setyScaleMin(yScaleMin);
        double yScaleMax = barJson.optDouble("y_scale_max", 10.0);
        bar.setyScaleMax(yScaleMax);
        String barColor = barJson.optString("bar_color");
        if ( ! barColor.isEmpty() ) {
            // A present but malformed colour throws IllegalArgumentException out of this method.
            int i_barBgColor = Color.parseColor(barColor);
            bar.setBarColor(i_barBgColor);
        }

        String barPredictionColor = barJson.optString("bar_predict_color");
        if ( ! barPredictionColor.isEmpty() ) {
            int i_barBgColor = Color.parseColor(barPredictionColor);
            bar.setPredictionColor(i_barBgColor);
        }

        // A missing calculation_mode reads as 0, the last sample. Codes 0 to 3 map to last,
        // highest, lowest and average, and any other value leaves the Bar's calculation mode
        // unchanged.
        int calculationMode = barJson.optInt("calculation_mode");
        switch (calculationMode){
            case 0: bar.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.lastSample);
                break;
            case 1: bar.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.HighestSample);
                break;
            case 2: bar.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.LowestSample);
                break;
            case 3: bar.setCalcMode(UI_Element_BarGraph_Properties.enCalculationMode.Average);
                break;
        }

        boolean hasPrediction = barJson.optBoolean("has_predict");
        bar.setHasPrediction(hasPrediction);

        // A missing channel reads as -1 and a missing sensor id as 0, the same defaults initPlot
        // uses.
        int sensorChannel = barJson.optInt("sensor_channel", -1);
        bar.setSensorChannel(sensorChannel);

        int sensorId = barJson.optInt("sensor_id", 0);
        bar.setSensorId(sensorId);

        return bar;
    }

    private UI_Element_LineGraph_Properties getUiElementProperties_lineGraph(JSONObject elementJson){
        UI_Element_LineGraph_Properties graphProperties = new UI_Element_LineGraph_Properties();
        boolean isSuccessful = fillAncestorElementProps(graphProperties,elementJson);
        if (!isSuccessful){
            graphProperties = null;
        }else{
            graphProperties.setElementType(EN_elementType.lineGraph);
            String graphTitle = elementJson.optString("title", "");
            graphProperties.setGraphTitleText(graphTitle);

            // Unlike the bar graph's axis colour, this one must include its own '#' and has no
            // fallback. An invalid value throws IllegalArgumentException up to getSlideProperties.
            String bottomScaleBgColor = elementJson.optString("x_axis_bg_color");
            if ( ! bottomScaleBgColor.isEmpty() ){
                int i_bottomScaleBgColor = Color.parseColor(bottomScaleBgColor);
                graphProperties.setBottomScale_bgColor(i_bottomScaleBgColor);
            }
            String bottomScaleHeaderText = elementJson.optString("x_axis_title");
            graphProperties.setBottomScale_headerText(bottomScaleHeaderText);

            // Each bound of the x range defaults on its own, to 0 for the minimum and 10 for the
            // maximum.
            double xScaleMin = elementJson.optDouble("x_scale_min", 0.0);
            graphProperties.setxScaleMin(xScaleMin);

            double xScaleMax = elementJson.optDouble("x_scale_max", 10.0);
            graphProperties.setxScaleMax(xScaleMax);

            JSONObject logger_values = elementJson.optJSONObject("logger_values");
            if (null == logger_values){
                Log.w("UI_Element_LineGraph_Properties", "cannot init line graph props - missing logger values");
                graphProperties = null;
            }else{
                
                // Unlike the bar graph, these settings are attached only after the plots are read,
                // because their sensor ids are filled from the plots first.
                ExperimentProperties expProps = getExpPropsAccordingToJson(logger_values);
                //get plots
                try {
                    JSONArray JsonPlotArray = elementJson.getJSONArray("plots");
                    ArrayList<Integer> sensorIdsArr = new ArrayList<>();
                    int plotCount = JsonPlotArray.length();
                    for (int i = 0 ; i < plotCount ; i ++){
                        JSONObject plotJson = (JSONObject) JsonPlotArray.get(i);
                        // Empty plot objects ({}) are skipped and add neither a plot nor a sensor
                        // id, so the plot indexes used below count only non-empty entries.
                        if (plotJson.length() != 0) {
                            UI_Element_LineGraph_Properties.Plot plot = initPlot(plotJson);
                            graphProperties.addPlot(plot);
                            sensorIdsArr.add(plot.getSensorId());
                        }
                    }
                    // no scale position given: the first plot goes left, the second right
                    if (graphProperties.getLeftScalePlot() == (null)
                        && graphProperties.getRightScalePlot() == (null) ){
                        UI_Element_LineGraph_Properties.Plot leftPlot = graphProperties.getPlot(0);
                        if (leftPlot != null) {
                            leftPlot.setyScalePos(0);
                        }
                        UI_Element_LineGraph_Properties.Plot rightPlot = graphProperties.getPlot(1);
                            if (rightPlot != null) {
                                rightPlot.setyScalePos(1);
                            }
                    }
                    // The list holds one sensor id per non-empty plot in JSON order, duplicates
                    // included. It is converted by Utils.convertIntegers before being stored.
                    expProps.setSensorIds(Utils.convertIntegers(sensorIdsArr));
                    graphProperties.setExpProps(expProps);
                } catch (JSONException e) {
                    e.printStackTrace();
                    graphProperties = null;
                }

            }
        }
        return  graphProperties;
    }

    /**
     * initialize plot properties.
     * @param plotJson
     * @return a plot properties object.
     */
    private UI_Element_LineGraph_Properties.Plot initPlot(JSONObject plotJson){
        UI_Element_LineGraph_Properties.Plot plot = new UI_Element_LineGraph_Properties.Plot();
        String plotHeaderText = plotJson.optString("y_axis_title");
        plot.setPlotHeaderText(plotHeaderText);
        double yScaleMin = plotJson.optDouble("y_scale_min", 0.0);
        plot.setyScaleMin(yScaleMin);
        double yScaleMax = plotJson.optDouble("y_scale_max", 10.0);
        plot.setyScaleMax(yScaleMax);
        // plot_color must be a full colour string accepted by Color.parseColor, including its '#'.
        // An empty value keeps the Plot's own colour.
        String plotBgColor = plotJson.optString("plot_color");
        if ( ! plotBgColor.isEmpty() ){
            int i_plotBgColor = Color.parseColor(plotBgColor);
            plot.setPlotColor(i_plotBgColor);
        }
        int sensorChannel = plotJson.optInt("sensor_channel", -1);
        plot.setSensorChannel(sensorChannel);

        int sensorId = plotJson.optInt("sensor_id", 0);
        plot.setSensorId(sensorId);

        // A missing "y_scale_position" is stored as -1. getUiElementProperties_lineGraph may later
        // overwrite it with 0 or 1.
        int plotScalePosition = plotJson.optInt("y_scale_position", -1);
        plot.setyScalePos(plotScalePosition);

        return plot;
    }

    /**
     * get experimental properties that are used to execute the computer experiment.
     * @return experiment properties.
     * @param loggerValuesJson the logger values json.
     */
    private ExperimentProperties getExpPropsAccordingToJson(JSONObject loggerValuesJson) {
        ExperimentProperties expProps = new ExperimentProperties();

        // Every logger key is optional. Missing values default to 0, except trigger_channel, which
        // defaults to -1. Values are copied through unchanged.
        int samplesRateType = loggerValuesJson.optInt("sample_time_unit", 0);
        expProps.setSamplingRateType(samplesRateType);

        int samplesPerRate = loggerValuesJson.optInt("sample_rate", 0);
        expProps.setSamplingPerRate(samplesPerRate);

        int samplesAmount = loggerValuesJson.optInt("number_of_samples", 0);
        expProps.setNumOfSamples(samplesAmount);

        int triggerMode = loggerValuesJson.optInt("trigger_mode", 0);
        expProps.setTriggerMode(triggerMode);

        int triggerChannel = loggerValuesJson.optInt("trigger_channel", -1);
        expProps.setTriggerChannel(triggerChannel);

        int triggerLevel = loggerValuesJson.optInt("trigger_level", 0);
        expProps.setTriggerLevel(triggerLevel);

        return expProps;
    }

    // reads the file and parses it as a json object
    private JSONObject loadJSONFromFile(String PathToFile) {
        String json = null;
        try {
            // The buffer is sized from available() and filled with a single read call, then
            // decoded as UTF-8.
            FileInputStream fis  = new FileInputStream(PathToFile);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            json = new String(buffer, "UTF-8");
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            // A missing or unreadable file returns null here.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Text that does not parse as a JSON object also gives null, through the catch below, so
        // callers see a single null case for every load failure.
        JSONObject object = null;
        try {
            object = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Set the path to the folder in which the the json file and the img,au,vid files are located.
     * @param pathToJson
     */
    public static void setPathToJson(String pathToJson) {
        // Because the field is static, this takes effect for all later calls, including calls on
        // an instance created earlier. The trailing separator is optional.
        mPathToJson = pathToJson;
    }

    private static String getJsonFileFullpath(){
        // Joins folder and file name with exactly one separator: "/data/act" and "/data/act/" both
        // give "/data/act/activity.json".
        return (mPathToJson.endsWith(File.separator) ?
                mPathToJson + activityJsonFileName :
                mPathToJson + File.separator + activityJsonFileName);
    }

    private static String getSlidesImagesDirectorypath(){
        // Same joining rule; for example, "/data/act" gives "/data/act/slides".
        return (mPathToJson.endsWith(File.separator) ?
                mPathToJson + activitySlidesFolderName :
                mPathToJson + File.separator + activitySlidesFolderName);
    }

    private static String getResourceMountRoot(){
        // Returns the folder with a trailing separator, so relative fileUrl values can be appended
        // directly.
        return (mPathToJson.endsWith(File.separator) ?
                mPathToJson :
                mPathToJson + File.separator);
    }

    ArrayList<Fragment_UI_NavigationBar.SlideNavigationData> getSlidesNavigationData(int activityId){

        ArrayList<Fragment_UI_NavigationBar.SlideNavigationData> slideNavDataArr = new ArrayList<>();
        // Navigation entries come from the files in the slides subfolder, not from the JSON, so
        // their count and titles depend only on that folder's contents.
        File slideImagesFolder = new File(getSlidesImagesDirectorypath());

        File[] slideFiles = slideImagesFolder.listFiles();
        // listFiles returns null when the folder does not exist or is not a directory, which gives
        // an empty list here.
        if (null == slideFiles) {
            return slideNavDataArr;
        }
        for (File fileEntry : slideFiles) {
            // Subdirectories are skipped; every other entry, whatever its type, becomes a
            // navigation entry.
            if (!fileEntry.isDirectory()) {

                String fileName = fileEntry.getName();
                String slideImagePath = fileEntry.getPath();

                // The title is the file name passed through Utils.removeExtension, while the
                // stored path is the full file path.
                String slideTitle = Utils.removeExtension(fileName);
                Fragment_UI_NavigationBar.SlideNavigationData slideNavDate =
                    new Fragment_UI_NavigationBar.SlideNavigationData(slideImagePath ,slideTitle);
                slideNavDataArr.add(slideNavDate);
            }
        }
        // listFiles does not guarantee an order, so the list is sorted by the natural ordering
        // that SlideNavigationData defines.
        Collections.sort(slideNavDataArr);
        return slideNavDataArr;
    }
}
