/*
 * Collects, as protected constants, the JSON key names, widget type strings and bar calculation
 * mode codes for slide data, so subclasses and code in this package use one shared name instead of
 * repeating the literal. Several literals are shared across widget kinds, so one JSON field name
 * is read for different widgets depending on which object it sits in.
 */
package com.talvatra.LibAndroidFragments.JsonParsing;

/**
 * create this object in order to use the names all json keys.
 */
public class JsonParserKeysHolder {

// Bar Graph
    protected static final String jsonKey_Bar_Graph_bar_title = "title";
    /**
     * The same literal is also the line graph's per-plot header key, so both graph kinds name
     * their y axis title with one field.
     */
    protected static final String jsonKey_Bar_Graph_yScale_title = "y_axis_title";
    protected static final String jsonKey_Bar_Graph_yScale_bgColor = "y_axis_bg_color";
    /**
     * The sensor id and channel literals match the line graph's plot keys, so both graph kinds
     * identify a sensor with the same two fields.
     */
    protected static final String jsonKey_Bar_Graph_bar_sensorId = "sensor_id";
    protected static final String jsonKey_Bar_Graph_bar_sensorChannel = "sensor_channel";
    /**
     * These two literals equal the line graph plot scale keys, so bar and line graphs share the y
     * range field names.
     */
    protected static final String jsonKey_Bar_Graph_bar_yScaleMin = "y_scale_min";
    protected static final String jsonKey_Bar_Graph_bar_yScaleMax = "y_scale_max";
    protected static final String jsonKey_Bar_Graph_bar_color = "bar_color";
    protected static final String jsonKey_Bar_Graph_bar_has_predict = "has_predict";
    protected static final String jsonKey_Bar_Graph_bar_predict_color = "bar_predict_color";
    protected static final String jsonKey_Bar_Graph_bar_calculation_mode = "calculation_mode";
    protected static final String jsonKey_Bar_Graph_barArray = "bars";

 /**
  * Codes 0 through 3 are consecutive and distinct, one per calculation mode; changing a value
  * changes which mode a stored number maps to.
  */
 protected static final int BAR_CALCULATION_MODE_LAST=0;
 protected static final int BAR_CALCULATION_MODE_HIGHEST=1;
 protected static final int BAR_CALCULATION_MODE_LOWEST=2;
 protected static final int BAR_CALCULATION_MODE_AVERAGE=3;

    /**
     * Unlike the keys, these type strings are instance fields, so reading them needs an object of
     * this class; the oval type's string is "ellipse", not the field's name.
     */
    protected final String widgetType_oval = "ellipse";
    protected final String widgetType_rect = "rect";
    protected final String widgetType_triangle = "triangle";
    protected final String widgetType_arrow = "arrow";
    protected final String widgetType_lineGraph = "line_graph";
    protected final String widgetType_barGraph = "bar_graph";
    protected final String widgetType_text = "text";
    protected final String widgetType_image = "image";
    protected final String widgetType_audio = "audio";
    protected final String widgetType_video = "video";

    protected static final String jsonKey_activityProperties = "activity_1";

    protected static final String jsonKey_slidesArray = "slides";

    /**
     * Sizes of the layout the slide was authored for, kept apart from any per-widget width and
     * height.
     */
    protected static final String jsonKey_screenWidth = "screenWidth";
    protected static final String jsonKey_screenHeight = "screenHeight";



    protected static final String jsonKey_slideBgColor = "bgColor";

    protected static final String jsonKey_widgetsArray = "widgets";

    /**
     * Package-private enum whose ten constants follow the same order as the ten widget type
     * strings above.
     */
    enum EN_widgetType {
        oval,
        rect,
        triangle,
        arrow,
        lineGraph,
        barGraph,
        text,
        image,
        audio,
        video
    }

    protected static final String jsonKey_widgetType = "type";
    protected static final String jsonKey_shapeBgColor = "fill_color";


    protected static final String jsonKey_zIndex = "zIndex";

    // all widgets
    protected static final String jsonKey_widgetWidth = "width";
    protected static final String jsonKey_widgetHeight = "height";
    protected static final String jsonKey_widgetLeft = "left";
    protected static final String jsonKey_widgetTop = "top";

    // all Rotadable widgets
    protected static final String jsonKey_widgetRotationAngle = "rotation_degrees";

    /**
     * Shared by all widgets that accept a rotation; the arrow adds a head angle of its own.
     */
    protected static final String jsonKey_widgetArrowHeadAngle = "arrow_head_angle";

    //     widgets line_graph
    protected static final String jsonKey_Line_Graph_bottomScale_bgColor = "x_axis_bg_color";
    protected static final String jsonKey_Line_Graph_bottomScale_text = "x_axis_title";


    protected static final String jsonKey_Line_Graph_plot_yScaleMin = "y_scale_min";
    protected static final String jsonKey_Line_Graph_plot_yScaleMax = "y_scale_max";
    protected static final String jsonKey_Line_Graph_xScaleMin = "x_scale_min";
    protected static final String jsonKey_Line_Graph_xScaleMax = "x_scale_max";


    protected static final String jsonKey_Line_Graph_plotArray = "plots";


    protected static final String jsonKey_Line_Graph_plot_sensorId = "sensor_id";
    protected static final String jsonKey_Line_Graph_plot_sensorChannel = "sensor_channel";

    /**
     * Same literal as the bar graph's y axis title key.
     */
    protected static final String jsonKey_Line_Graph_plot_headerText = "y_axis_title";
    protected static final String jsonKey_Line_Graph_plot_color = "plot_color";
    protected static final String jsonKey_Line_Graph_plot_yScale_position = "y_scale_position";

    /**
     * "title" is also the bar graph's bar title key.
     */
    protected static final String jsonKey_Graph_title = "title";
    protected static final String jsonKey_Graph_samplesPerRate = "sample_rate";
    protected static final String jsonKey_Graph_rateType = "sample_time_unit";
    protected static final String jsonKey_Graph_numOfSamples = "number_of_samples";
    protected static final String jsonKey_Graph_triggerChannel = "trigger_channel";
    protected static final String jsonKey_Graph_triggerLevel = "trigger_level";
    protected static final String jsonKey_Graph_triggerMode = "trigger_mode";

    protected static final String jsonKey_Graph_logger_values = "logger_values";

    //widget text
    protected static final String jsonKey_textView_text = "text";

    //     widgets image
    protected static final String jsonKey_imageView_fileUrl = "fileUrl";

    //     widgets audio
    protected static final String jsonKey_audioView_fileUrl = "fileUrl";

    // widgets video
    protected static final String jsonKey_videoView_fileUrl = "fileUrl";
    /**
     * Image, audio and video all reuse the single fileUrl literal; a video may also carry this
     * separate id key.
     */
    protected static final String jsonKey_videoView_youtubeId = "youtube_id";

}
