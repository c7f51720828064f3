/*
 * Hosts a line graph with left and right y scales, a bottom x scale, axis titles and play/stop
 * buttons, all driven by the nested properties object and its ordered list of plots. Properties
 * come in through the "properties" argument when the view is created, or later through
 * setFragmentProperties or setGraphProps. From there setElementsAccordingToProps copies titles,
 * colors and ranges into the views, and calls updatePlots when any plot has arrays. The scale and
 * title views share one handler and report tick spacing and size changes as messages, which
 * handleMessage turns into grid-line positions on the graph view or paddings on the scales.
 * Play/stop clicks go to a LineGraphEvents listener, while the IExperimentStates callbacks swap or
 * enable the buttons; the view fields exist only after onCreateView, so setters that touch views
 * must run after it.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.LibAndroidFragments.customViews.CTextView;
import com.talvatra.libuifragments.R;
import com.albeBex.DataArray;
import com.albeBex.SensorData;
import com.albeBex.StaticHandlerFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class Fragment_UI_LineGraph extends Fragment_UI_Element_Ancestor
        implements IExperimentStates, StaticHandlerFactory.IStaticHandler{

    /**
     * toString on a Class prefixes "class ", so log tags read "class com.talvatra...".
     */
    private static String TAG = Fragment_UI_LineGraph.class.toString();
    /**
     * Message codes; onCreateView registers each scale or title view with exactly one of them, and
     * handleMessage switches on msg.what to pick the matching case.
     */
    private static final int MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED = 0;
    private static final int MSG_LEFT_VIEW_SIZE_CHANGED = 1;
    private static final int MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED = 2;
    private static final int MSG_RIGHT_VIEW_SIZE_CHANGED = 3;
    private static final int MSG_X_SCALE_TICK_PARAMS_CHANGED = 4;
    private static final int MSG_BOTTOM_VIEW_SIZE_CHANGED = 5;

    /**
     * Created with this fragment as its IStaticHandler and passed to all six scale and title
     * views, so their notifications end up in handleMessage below.
     */
    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);

    UI_Element_LineGraph_Properties lineGraphProps;

    View_yScale view_leftYScale;
    View_VerticalText tv_leftYAxisTitle;
    View_yScale view_rightYScale;
    View_VerticalText tv_rightYAxisTitle;
    View_xScale view_xScale;
    CTextView tv_xAxisTitle;

    TextView tv_graphTitle;

    View_LineGraph lineGraphView;

    Button btn_play;
    Button btn_stop;

    /**
     * These gate the click listeners independently of the buttons' enabled state;
     * changeBtnPlayToStop and changeBtnStopToPlay each leave exactly one of them true.
     */
    boolean playClickAllowed = true;
    boolean stopClickAllowed = true;

    /**
     * Stays null until setLineGraphEventsListener is called; until then clicks still update the
     * buttons and graph but notify no one.
     */
    LineGraphEvents mListener;

    public Fragment_UI_LineGraph() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = inflater.inflate(R.layout.view_line_graph_layout, container, false);
        lineGraphView = (View_LineGraph) containerView.findViewById(R.id.viewGraph1);

        // The argument bundle is optional; without it the field keeps its current value, which is
        // null on a fresh instance, and setElementsAccordingToProps then leaves the layout
        // defaults in place.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
          lineGraphProps = bundle.getParcelable("properties");
        }

        tv_graphTitle = containerView.findViewById(R.id.graphTitle);

        tv_xAxisTitle = containerView.findViewById(R.id.textView_x_Axis_Title);
        tv_xAxisTitle.setEventHandler(mHandler, MSG_BOTTOM_VIEW_SIZE_CHANGED);
        tv_leftYAxisTitle = containerView.findViewById(R.id.textView_left_y_Axis_Title);
        tv_leftYAxisTitle.setEventHandler(mHandler, MSG_LEFT_VIEW_SIZE_CHANGED);
        tv_rightYAxisTitle = containerView.findViewById(R.id.textView_right_y_Axis_Title);
        tv_rightYAxisTitle.setEventHandler(mHandler, MSG_RIGHT_VIEW_SIZE_CHANGED);
        view_leftYScale = containerView.findViewById(R.id.view_left_y_scale);
        view_leftYScale.setEventHandler(mHandler, MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED);
        view_rightYScale = containerView.findViewById(R.id.view_right_y_scale);
        view_rightYScale.setEventHandler(mHandler, MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED);
        view_xScale = containerView.findViewById(R.id.view_x_scale);
        view_xScale.setEventHandler(mHandler, MSG_X_SCALE_TICK_PARAMS_CHANGED);

        // Must run after every title and scale view above has been looked up, because it writes
        // into all of them when properties are present; the buttons are not used there, so they
        // can be found afterwards.
        setElementsAccordingToProps(lineGraphProps);

        btn_play = containerView.findViewById(R.id.btn_start_graph);
        btn_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play does not swap the buttons itself; the switch to the stop button comes later
                // through experimentStarted_withMe.
                if(playClickAllowed)
                    playBtnClicked(lineGraphProps);
            }
        });

        btn_stop = containerView.findViewById(R.id.btn_stop_graph);
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop swaps back to play before the listener is told, so stopClickAllowed is
                // already false and a repeated stop click is ignored.
                if(stopClickAllowed) {
                    changeBtnStopToPlay();
                    stopBtnClicked(lineGraphProps);
                }
            }
        });

        return containerView;
    }

    /**
     * Applies the same visibility to both buttons, overriding whichever one the play/stop swap
     * last showed; passing View.VISIBLE makes both appear at once.
     */
    public void setPlayStopButtonVisibility(int visibility)
    {
        btn_play.setVisibility(visibility);
        btn_stop.setVisibility(visibility);
    }

    public void changeBtnPlayToStop()
    {
        playClickAllowed = false;
        stopClickAllowed = true;
        btn_play.setVisibility(View.GONE);
        btn_stop.setVisibility(View.VISIBLE);
    }

    public void changeBtnStopToPlay()
    {
        stopClickAllowed = false;
        playClickAllowed = true;
        btn_stop.setVisibility(View.GONE);
        btn_play.setVisibility(View.VISIBLE);
    }

    private void playBtnClicked(UI_Element_LineGraph_Properties lineGraphProps) {
        // The old traces are marked for clearing before the listener is told to start a new run.
        lineGraphView.clearGraphOnNextDraw();
        if (mListener != null)
            mListener.LineGraphEvents_OnRunClicked(this);
    }

    private void stopBtnClicked(UI_Element_LineGraph_Properties lineGraphProps) {
        if (mListener != null)
            mListener.LineGraphEvents_OnStopClicked(this);
    }

    public void setLineGraphEventsListener(Object ContainerFragment) {
        // Any object may be passed; one that does not implement LineGraphEvents throws
        // ClassCastException here, while null simply clears the listener.
        mListener = (LineGraphEvents) ContainerFragment;
    }

    public UI_Element_LineGraph_Properties getGraphProps() {
        return lineGraphProps;
    }

    @Override
    public void setFragmentProperties(UI_Element_Properties lineGraphFragmentProps)
    {
        // A null argument also fails the instanceof test, so it throws ClassCastException rather
        // than clearing the properties.
        if(!(lineGraphFragmentProps instanceof Fragment_UI_LineGraph.UI_Element_LineGraph_Properties))
            throw new ClassCastException("properties must be of type UI_Element_LineGraph_Properties");
        lineGraphProps = (UI_Element_LineGraph_Properties)lineGraphFragmentProps;
        // Views are filled first and only then is the graph cleared and redrawn; lineGraphView
        // must already exist, so this needs onCreateView to have run.
        setElementsAccordingToProps(lineGraphProps);
        lineGraphView.clearGraphOnNextDraw();
        lineGraphView.invalidate();
    }

    public void setGraphProps(UI_Element_LineGraph_Properties graphProps)
    {
        // Unlike setFragmentProperties, null is accepted here: the field becomes null, the views
        // keep their last content, and the graph is still cleared and invalidated.
        lineGraphProps = graphProps;
        setElementsAccordingToProps(lineGraphProps);
        lineGraphView.clearGraphOnNextDraw();
        lineGraphView.invalidate();
    }

    private void setElementsAccordingToProps(UI_Element_LineGraph_Properties graphProps)
    {
        // With null properties no view is touched at all.
        if(graphProps != null) {
            lineGraphProps = graphProps;

            tv_graphTitle.setText(lineGraphProps.getGraphTitleText());

            tv_xAxisTitle.setText(lineGraphProps.getBottomScale_headerText());
            tv_xAxisTitle.setBackgroundColor(lineGraphProps.getBottomScale_bgColor());

            view_xScale.setScaleMinVal(lineGraphProps.getxScaleMin());
            view_xScale.setScaleMaxVal(lineGraphProps.getxScaleMax());


            // Only the first plot marked as left gets this scale and title; see getLeftScalePlot
            // for the selection rule.
            UI_Element_LineGraph_Properties.Plot leftPlot = lineGraphProps.getLeftScalePlot();
            if(leftPlot != null) {
                tv_leftYAxisTitle.setText(leftPlot.getPlotHeaderText());
                tv_leftYAxisTitle.setBackgroundColor(leftPlot.getPlotColor());
                view_leftYScale.setScaleMinVal(leftPlot.getyScaleMin());
                view_leftYScale.setScaleMaxVal(leftPlot.getyScaleMax());
                view_leftYScale.setScaleDirection(View_yScale.EN_ScaleDirection.left);
                tv_leftYAxisTitle.setVisibility(View.VISIBLE);
                view_leftYScale.setVisibility(View.VISIBLE);
            }
            else
            {
                // A missing plot only hides this side here. It is made visible again once a left
                // plot exists.
                tv_leftYAxisTitle.setVisibility(View.INVISIBLE);
                view_leftYScale.setVisibility(View.INVISIBLE);
            }

            // The right side follows the same rules as the left, using the first plot marked as
            // right.
            UI_Element_LineGraph_Properties.Plot rightPlot = lineGraphProps.getRightScalePlot();
            if(rightPlot != null) {
                tv_rightYAxisTitle.setText(rightPlot.getPlotHeaderText());
                tv_rightYAxisTitle.setBackgroundColor(rightPlot.getPlotColor());
                view_rightYScale.setScaleMinVal(rightPlot.getyScaleMin());
                view_rightYScale.setScaleMaxVal(rightPlot.getyScaleMax());
                view_rightYScale.setScaleDirection(View_yScale.EN_ScaleDirection.right);
                tv_rightYAxisTitle.setVisibility(View.VISIBLE);
                view_rightYScale.setVisibility(View.VISIBLE);
            }
            else
            {
                tv_rightYAxisTitle.setVisibility(View.INVISIBLE);
                view_rightYScale.setVisibility(View.INVISIBLE);
            }

            lineGraphView.setGraphProps(lineGraphProps);

            // When no plot has an x or y array, end indices are left as they are and drawNewData
            // is not requested.
            if(isAnyPlotsHaveData())
                updatePlots();
        }
    }

    /**
     * Stops at the first plot with either array and returns true; returns false for null
     * properties or an empty plot list.
     */
    private boolean isAnyPlotsHaveData()
    {
        boolean isHaveData = false;
        if(lineGraphProps != null)
        {
            Iterator plotsIterator = lineGraphProps.plotArray.iterator();
            while (plotsIterator.hasNext())
            {
                // A plot has data if either of its arrays is set
                UI_Element_LineGraph_Properties.Plot currPlot = (UI_Element_LineGraph_Properties.Plot) plotsIterator.next();
                if(currPlot.getxArray() != null || currPlot.getyArray() != null)
                {
                    isHaveData = true;
                    break;
                }
            }
        }
        return isHaveData;
    }

    /**
     * Unlike setElementsAccordingToProps, this sets no title colors or scale directions and
     * schedules redraws with postInvalidate; the graph view draws last, after the indices and
     * scales are set.
     */
    public void updatePlots()
    {
        //Set the maximum legal data index

        if(lineGraphProps != null)
        {
            int plotCount = lineGraphProps.getPlotCount();
            int currentPlotIndex = 0;
            UI_Element_LineGraph_Properties.Plot currentPlot = null;
            // Example: a y array with 50 real samples sets dataEndIndex to 49, so with
            // dataStartIndex 0 getDataCount gives 50; an empty y array gives -1 and a count of 0.
            // Plots without a y array keep their previous end index.
            for (currentPlotIndex = 0; currentPlotIndex < plotCount; currentPlotIndex++) {
                currentPlot = lineGraphProps.getPlot(currentPlotIndex);
                if(currentPlot.getyArray() != null)
                    currentPlot.setDataEndIndex(currentPlot.getyArray().getLastRealDataCount() - 1);
            }

            UI_Element_LineGraph_Properties.Plot leftPlot = lineGraphProps.getLeftScalePlot();
            if(leftPlot != null) {
                view_leftYScale.setVisibility(View.VISIBLE);
                view_leftYScale.setScaleMinVal(leftPlot.getyScaleMin());
                view_leftYScale.setScaleMaxVal(leftPlot.getyScaleMax());
                view_leftYScale.postInvalidate();
                tv_leftYAxisTitle.setText(leftPlot.getPlotHeaderText());
                tv_leftYAxisTitle.setVisibility(View.VISIBLE);
                tv_leftYAxisTitle.postInvalidate();
            }
            else
            {
                tv_leftYAxisTitle.setVisibility(View.INVISIBLE);
                view_leftYScale.setVisibility(View.INVISIBLE);
            }

            UI_Element_LineGraph_Properties.Plot rightPlot = lineGraphProps.getRightScalePlot();
            if(rightPlot != null) {
                view_rightYScale.setVisibility(View.VISIBLE);
                view_rightYScale.setScaleMinVal(rightPlot.getyScaleMin());
                view_rightYScale.setScaleMaxVal(rightPlot.getyScaleMax());
                view_rightYScale.postInvalidate();
                tv_rightYAxisTitle.setText(rightPlot.getPlotHeaderText());
                tv_rightYAxisTitle.setVisibility(View.VISIBLE);
                tv_rightYAxisTitle.postInvalidate();
            }
            else
            {
                tv_rightYAxisTitle.setVisibility(View.INVISIBLE);
                view_rightYScale.setVisibility(View.INVISIBLE);
            }

            // Called last so the graph draws with the end indices and scale ranges set above.
            lineGraphView.drawNewData();
        }
        else
            Log.d("Fragment_UI_Graph", "updatePlots - cannot update. graphProps == null");
    }

    /**
     * Holds the graph title, the bottom scale's text, color and range, the ordered plot list and
     * an optional cloned ExperimentProperties; the fragment reads it, and the graph view receives
     * the same object.
     */
    public static class UI_Element_LineGraph_Properties  extends UI_Element_Properties implements Parcelable
    {
        //-----------------------------------------------------------------------------------------
        // Bottom X Scale attributes
        //-----------------------------------------------------------------------------------------
        private String bottomScale_headerText = "";
        private String graphTitleText = "";
        private int bottomScale_bgColor = Color.GRAY;
        private double xScaleMin = 0;
        private double xScaleMax = 10;
        /**
         * Assigned only in the constructor, so it is never null; the indices used by getPlot,
         * setPlot_XY_arrays and the sensor-array getters follow this list's order.
         */
        private ArrayList<Plot> plotArray;

        private ExperimentProperties expProps;

        /**
         * One data series: its x and y arrays, the sensor id and channel it belongs to, axis
         * ranges, color, which y scale it uses, and an inclusive index window read by
         * getDataCount.
         */
        static public class Plot
        {
            /**
             * New plots default to the left position, so a plot added without setyScalePos
             * competes for the left scale; NONE matches neither getLeftScalePlot nor
             * getRightScalePlot.
             */
            public static final int YSCALE_POSITION_NONE = -1;
            public static final int YSCALE_POSITION_LEFT = 0;
            public static final int YSCALE_POSITION_RIGHT = 1;

            private SensorData sensorData;
            private int sensorChannel;
            private int sensorId;
            private DataArray xArray;
            private DataArray yArray;
            private String plotHeaderText = "";
            private double yScaleMin;
            private double xScaleMin;
            private double yScaleMax;
            private double xScaleMax;
            private int plotColor = Color.BLACK;
            /**
             * Both bounds start at 0, which getDataCount reads as one point as soon as an x array
             * is set, even before updatePlots adjusts the end index.
             */
            private int dataEndIndex = 0;
            private int dataStartIndex = 0;
            private int yScalePos = YSCALE_POSITION_LEFT;

            public Plot()
            {

            }

            /**
             * Takes both data arrays and the sensor's lowest and highest x and y values as initial
             * scale bounds; a null sensor leaves the same state as the no-argument constructor.
             */
            public Plot (SensorData sensorData)
            {
                if (sensorData != null)
                {
                    this.sensorData = sensorData;
                    xArray = sensorData.getXDataArray();
                    yArray = sensorData.getYDataArray();
                    yScaleMin = sensorData.getLowestDataValueY().floatValue();
                    yScaleMax = sensorData.getHighestDataValueY().floatValue();
                    xScaleMin = sensorData.getLowestDataValueX().floatValue();
                    xScaleMax = sensorData.getHighestDataValueX().floatValue();
                }
            }

            public String getPlotHeaderText() {
                return plotHeaderText;
            }

            public void setPlotHeaderText(String plotHeaderText) {
                this.plotHeaderText = plotHeaderText;
            }

            public double getyScaleMin() {
                return yScaleMin;
            }

            public double getxScaleMin() { return xScaleMin;}

            public void setyScaleMin(double yScaleMin) {
                this.yScaleMin = yScaleMin;
            }

            public void setxScaleMin(double xScaleMin) { this.xScaleMin = xScaleMin;}

            public double getyScaleMax() {
                return yScaleMax;
            }

            public double getxScaleMax() {
                return xScaleMax;
            }

            public void setyScaleMax(double yScaleMax) {
                this.yScaleMax = yScaleMax;
            }

            public void setxScaleMax(double xScaleMax) {
                this.xScaleMax = xScaleMax;
            }

            public int getPlotColor() {
                return plotColor;
            }

            public void setPlotColor(int plotColor) {
                this.plotColor = plotColor;
            }

            public int getSensorChannel() {
                return sensorChannel;
            }

            public void setSensorChannel(int sensorChannel) {
                this.sensorChannel = sensorChannel;
            }

            public int getSensorId() {
                return sensorId;
            }

            public void setSensorId(int sensorId) {
                this.sensorId = sensorId;
            }

            public DataArray getxArray() {
                return xArray;
            }

            public void setxArray(DataArray xArray) {
                this.xArray = xArray;
            }

            public DataArray getyArray() {
                return yArray;
            }

            public void setyArray(DataArray yArray) {
                this.yArray = yArray;
            }

            /**
             * Counts the inclusive window but checks only xArray; for example, start 10 and end 29
             * give 20, and a missing x array gives 0 whatever the indices are.
             */
            public int getDataCount() {
                return (xArray == null ? 0 : (dataEndIndex - dataStartIndex) + 1);
            }

            /**
             * Fills the caller's PointF and returns true only when the index is below both arrays'
             * real data counts, a bound separate from the dataStart/End window; on any failure it
             * logs a warning, returns false and leaves the PointF as it was.
             */
            public boolean getDataPoint(PointF dataPoint, int dataIndex)
            {
                boolean isPointSet = false;
                if (dataPoint != null && xArray != null && yArray != null) {
                    if (dataIndex >= 0 && (dataIndex < xArray.getLastRealDataCount()) && (dataIndex < yArray.getLastRealDataCount()))
                    {
                        dataPoint.set(xArray.dataArray[dataIndex], yArray.dataArray[dataIndex]);
                        isPointSet = true;
                    } else {
                        Log.w("", "return false - not enough data");
                    }
                } else {
                    Log.w("", "return false array or data points are null");
                }
                return isPointSet;
            }

            /**
             * The bound is the y array's full length rather than its real data count, so slots
             * past the real data can be written; out-of-range indices and a missing y array are
             * ignored without notice.
             */
            public void setDataYValue(int index, float value)
            {
                if (yArray != null) {
                    if ((index >= 0) && (index < yArray.getDataArrayLength()))
                        yArray.dataArray[index] = value;
                }
            }

            public int getDataEndIndex() {
                return dataEndIndex;
            }

            public void setDataEndIndex(int dataEndIndex) {
                this.dataEndIndex = dataEndIndex;
            }

            public int getDataStartIndex() {
                return dataStartIndex;
            }

            public void setDataStartIndex(int dataStartIndex) { this.dataStartIndex = dataStartIndex; }

            public int getyScalePos() {
                return yScalePos;
            }

            public void setyScalePos(int yScalePos) {
                this.yScalePos = yScalePos;
            }
        }

        /**
         * Counts every plot, whatever its y scale position.
         */
        public int getPlotCount()
        {
            return plotArray.size();
        }

        /**
         * Out-of-range indices return null instead of throwing.
         */
        public Plot getPlot(int plotIndex)
        {
            Plot rPlot = null;
            if(plotIndex >= 0 && plotIndex < getPlotCount())
                rPlot = plotArray.get(plotIndex);
            return rPlot;
        }

        /**
         * Replaces both arrays of one plot, and either may be null; a bad index returns false and
         * changes nothing.
         */
        public boolean setPlot_XY_arrays(int plotInd, DataArray xArray, DataArray yArray)
        {
            boolean isSet;
            if(plotInd >= 0 && plotInd < plotArray.size()) {
                plotArray.get(plotInd).setxArray(xArray);
                plotArray.get(plotInd).setyArray(yArray);
                isSet = true;
            }
            else
                isSet = false;
            return isSet;
        }

        /**
         * The first match in list order wins, so any later plot marked left is never returned;
         * null when no plot is marked left.
         */
        public Plot getLeftScalePlot()
        {
            Plot rPlot = null;
            for (Plot mPlot : plotArray) {
                if (mPlot.getyScalePos() == Plot.YSCALE_POSITION_LEFT) {
                    rPlot = mPlot;
                    break;
                }
            }
            return rPlot;
        }

        public Plot getRightScalePlot()
        {
            Plot rPlot = null;
            for (Plot mPlot : plotArray) {
                if (mPlot.getyScalePos() == Plot.YSCALE_POSITION_RIGHT) {
                    rPlot = mPlot;
                    break;
                }
            }
            return rPlot;
        }

        /**
         * Entry i comes from plot i; with no plots the result is an empty array, not null.
         */
        public int[] getGraphSensorChannels()
        {
            int plotCount = getPlotCount();
            int[] sensorChannels=new int[plotCount];
            for(int i=0; i<plotCount; i++)
            {
                sensorChannels[i] = getPlot(i).getSensorChannel();
            }
            return sensorChannels;
        }

        /**
         * Same order as getGraphSensorChannels, but it holds sensor ids.
         */
        public int[] getGraphSensorIds()
        {
            int plotCount = getPlotCount();
            int[] sensorChannels=new int[plotCount];
            for(int i=0; i<plotCount; i++)
            {
                sensorChannels[i] = getPlot(i).getSensorId();
            }
            return sensorChannels;
        }

        /**
         * Each pair is (sensor id, channel) for the plot at the same index.
         */
        public ArrayList<Pair<Integer,Integer>> getGraphSensorIdAndChannels()
        {
            ArrayList<Pair<Integer, Integer>> list_idAndChannels = new ArrayList<>();
            Pair<Integer, Integer> idAndChannlePair;
            int plotCount = getPlotCount();

            for(int i = 0; i < plotCount; i++)
            {
                idAndChannlePair = new Pair<>(getPlot(i).getSensorId(), getPlot(i).getSensorChannel());
                list_idAndChannels.add(idAndChannlePair);
            }

            return list_idAndChannels;
        }

        public int getBottomScale_bgColor() {
            return bottomScale_bgColor;
        }

        public void setBottomScale_bgColor(int bottomScale_bgColor) {
            this.bottomScale_bgColor = bottomScale_bgColor;
        }

        public double getxScaleMin() {
            return xScaleMin;
        }

        public void setxScaleMin(double xScaleMin) {
            this.xScaleMin = xScaleMin;
        }

        public double getxScaleMax() {
            return xScaleMax;
        }

        public void setxScaleMax(double xScaleMax) {
            this.xScaleMax = xScaleMax;
        }

        public String getBottomScale_headerText() {
            return bottomScale_headerText;
        }

        public void setBottomScale_headerText(String bottomScale_headerText) {
            this.bottomScale_headerText = bottomScale_headerText;
        }

        /**
         * Appends at the end, so the new plot gets index getPlotCount()-1 and only becomes the
         * left or right scale plot if no earlier plot already holds that position.
         */
        public void addPlot(Plot plot)
        {
            plotArray.add(plot);
        }

        /**
         * Empties the plot list only; title, bottom scale settings and experiment properties stay.
         */
        public void removeAllPlots()
        {
            plotArray.clear();
        }

        public UI_Element_LineGraph_Properties()
        {
            plotArray = new ArrayList<>();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        public String getGraphTitleText() { return this.graphTitleText; }

        public void setGraphTitleText(String graph_headerText) { this.graphTitleText = graph_headerText; }

        /**
         * Returns a new clone on each call, or null when nothing is stored or clone throws
         * CloneNotSupportedException.
         */
        public ExperimentProperties getExpProps() {
            ExperimentProperties rProps = null;
            try {
                if (expProps != null)
                    rProps = (ExperimentProperties) expProps.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return rProps;
        }

        /**
         * Stores a clone of the argument; if clone throws CloneNotSupportedException, the
         * previously stored value stays in place.
         */
        public void setExpProps(ExperimentProperties expProps) {
            try {
                this.expProps = (ExperimentProperties)expProps.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the object given to setLineGraphEventsListener; each callback receives the
     * fragment whose button was clicked.
     */
    public interface LineGraphEvents {
        void LineGraphEvents_OnRunClicked(Fragment_UI_LineGraph lineGraphFragment);
        void LineGraphEvents_OnStopClicked(Fragment_UI_LineGraph lineGraphFragment);
    }

    /**
     * Changes only the enabled state of play; playClickAllowed and the stop button are not
     * touched.
     */
    private void enablePlayButton(boolean enable) {
        btn_play.setEnabled(enable);
    }

    /**
     * Shows stop, hides play and allows only stop clicks.
     */
    @Override
    public void experimentStarted_withMe() {
        changeBtnPlayToStop();
    }

    /**
     * Play is disabled without any swap; experimentEnded_withoutMe enables it again.
     */
    @Override
    public void experimentStarted_withoutMe() {
        enablePlayButton(false);
    }

    @Override
    public void experimentEnded_withMe() {
        changeBtnStopToPlay();
    }

    @Override
    public void experimentEnded_withoutMe() {
        enablePlayButton(true);
    }

    /**
     * This uses the same enabled flag as the withoutMe callbacks, so an enable from either pair
     * turns play back on, even if the other pair's state is still in effect.
     */
    @Override
    public void experimentSettingSensorRangeStarted() {
        enablePlayButton(false);
    }

    @Override
    public void experimentSettingSensorRangeEnded() {
        enablePlayButton(true);
    }

    /**
     * arg1 and arg2 are read for every message, but only the three tick cases use the derived
     * position.
     */
    @Override
    public void handleMessage(Message msg) {
        int first_point_on_the_screen = msg.arg1;
        int margin_from_screen_edge = msg.arg2;
        // Example: a first point at 40 px with a 12 px margin gives 28.
        int nonPaddedFirstTickPos = first_point_on_the_screen - margin_from_screen_edge;
        switch (msg.what)
        {
            case MSG_LEFT_Y_SCALE_TICK_PARAMS_CHANGED:

                if (msg.obj != null)
                {
                    // A non-null obj must be a Double holding the tick spacing; any other type
                    // throws ClassCastException.
                    double deltaBetweenTicks = (Double)msg.obj;
                    setLeftYAxisGraphLines(nonPaddedFirstTickPos, deltaBetweenTicks);
                }
                else
                     Log.d(TAG,"delta between lines are null!");
                break;

            case MSG_LEFT_VIEW_SIZE_CHANGED:
                // Pads the scale to the title's vertical span: for example, title top 20 and
                // bottom 300 with a scale bottom of 320 give top and bottom paddings of 20 each.
                int top_margin = tv_leftYAxisTitle.getTop();
                int bottom_margin = view_leftYScale.getBottom() - tv_leftYAxisTitle.getBottom();
                view_leftYScale.setScaleTopPadding(top_margin);
                view_leftYScale.setScaleBottomPadding(bottom_margin);
                view_leftYScale.invalidate();
                break;

            case MSG_RIGHT_Y_SCALE_TICK_PARAMS_CHANGED:

                if (msg.obj != null) {
                    double deltaBetweenTicks = (Double)msg.obj;
                    setRightYAxisGraphLines(nonPaddedFirstTickPos, deltaBetweenTicks);
                }
                else
                    Log.d(TAG,"delta between lines are null!");
                break;

            case MSG_RIGHT_VIEW_SIZE_CHANGED:
                int top_right_margin = tv_rightYAxisTitle.getTop();
                // Mirrors the left case, using the right title and scale.
                int bottom_right_margin = view_rightYScale.getBottom() - tv_rightYAxisTitle.getBottom();
                view_rightYScale.setScaleTopPadding(top_right_margin);
                view_rightYScale.setScaleBottomPadding(bottom_right_margin);
                view_rightYScale.invalidate();
                break;

            case MSG_X_SCALE_TICK_PARAMS_CHANGED:

                if (msg.obj != null) {
                    double deltaBetweenTicks = (Double)msg.obj;
                    setXAxisGraphLines(nonPaddedFirstTickPos, deltaBetweenTicks);
                }
                else
                    Log.d(TAG,"delta between lines are null!");
                break;

            case MSG_BOTTOM_VIEW_SIZE_CHANGED:
                // Same idea horizontally: title left 30, title right 500 and scale right 520 give
                // left padding 30 and right padding 20.
                int left_margin = tv_xAxisTitle.getLeft();
                int right_margin = view_xScale.getRight() - tv_xAxisTitle.getRight();
                view_xScale.setScaleLeftPadding(left_margin);
                view_xScale.setScaleRightPadding(right_margin);
                view_xScale.invalidate();
                break;
        }
    }

    /**
     * Receives the margin-adjusted position from handleMessage; the graph is marked for clearing
     * before postInvalidate so the next draw starts fresh, and nothing happens before the view
     * exists.
     */
    public void setLeftYAxisGraphLines(int first_point_on_the_screen, double deltaBetweenLines) {
        if (lineGraphView != null) {
            lineGraphView.setLeftYAxisGraphLines(first_point_on_the_screen, deltaBetweenLines);
            lineGraphView.clearGraphOnNextDraw();
            lineGraphView.postInvalidate();
        }

    }

    /**
     * Same sequence as the left axis, applied to the right y axis lines.
     */
    public void setRightYAxisGraphLines(int first_point_on_the_screen, double deltaBetweenLines) {
        if (lineGraphView != null) {
            lineGraphView.setRightYAxisGraphLines(first_point_on_the_screen, deltaBetweenLines);
            lineGraphView.clearGraphOnNextDraw();
            lineGraphView.postInvalidate();
        }
    }

    /**
     * Same sequence for the vertical lines along the x axis.
     */
    public void setXAxisGraphLines(int first_point_on_the_screen, double deltaBetweenLines) {
        if (lineGraphView != null) {
            lineGraphView.setXAxisGraphLines(first_point_on_the_screen, deltaBetweenLines);
            lineGraphView.clearGraphOnNextDraw();
            lineGraphView.postInvalidate();
        }
    }
}
