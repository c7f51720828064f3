package fourier.milab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.milab.graphutils.GraphUtils;
import fourier.milab.prediction.PredictionGraphView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * This component is responsible for drawing the experiments graphs and
 *  managing the zoom and several other display options.
*/
public class CGraphWindow extends View implements View.OnTouchListener {

    private static final String TAG = "fourier.milab.CGraphWindow";
    /**
     * Pairs a plot with its index in the plot list. An index of -1, as set by clear, means no
     * plot.
     */
    public static class PlotAndIndex {
        private CGraphPlot mPlot;
        private int mIndex;

        public CGraphPlot getPlot() {return mPlot;}
        public int getPlotIndex() {return mIndex;}
        public PlotAndIndex(CGraphPlot plot,int index)
        {
            setPlotAndIndex(plot, index);
        }

        public void clear()
        {
            mPlot = null;
            mIndex = -1;
        }

        public void setPlotAndIndex(CGraphPlot plot,int index)
        {
            mPlot = plot;
            mIndex = index;
        }

        public boolean isPlotExists()
        {
            // Presence is judged by the index alone; mPlot is not checked.
            return (mIndex > -1);
        }
    }

    enum enDragCursorType
    {
        kDragCursorNone(0),
        kDrag1stCursor(1),
        kDrag2ndCursor(2);

        private static final HashMap<Integer, enDragCursorType> map_cursorValToEnum = new HashMap<>();
        private final int mCursorVal;

        static {
            // The static block runs after all constants exist, so values() returns all three.
            for (enDragCursorType type : values())
                map_cursorValToEnum.put(type.getVal(), type);
        }

        enDragCursorType(int cursorVal)
        {
            mCursorVal = cursorVal;
        }

        public int getVal()
        {
            return mCursorVal;
        }

        // Unknown values map to kDragCursorNone
        public static enDragCursorType toEnum(int cursorVal)
        {
            enDragCursorType type = map_cursorValToEnum.get(cursorVal);
            return (type == null) ? kDragCursorNone : type;
        }
    }

    // Screen rectangle of a single bar in a bar graph together with the sample it shows
    private class BarRectsIndex
    {
        int mSampleIndex;
        float mSampleValue;
        RectF mBarRect;

        public BarRectsIndex(int sampleIndex, float sampleValue, float left, float top, float right, float bottom)
        {
            mSampleIndex = sampleIndex;
            mSampleValue = sampleValue;
            mBarRect = new RectF(left, top, right, bottom);
        }

        RectF getRect() {return mBarRect;}
        int getSampleIndex() {return mSampleIndex;}
        float getSampleValue() {return mSampleValue;}

        boolean isPointInRect(float x, float y)
        {
            return mBarRect.contains(x, y);
        }
    }

    private enum DisplayConversionFromToEnum
    {
        eNoConversion,
        eFromMillisToSeconds,
        eFromMillisToMinutes,
        eFromSecondsToMinutes,
        eFromSecondsToHours,
        eFromMinutes2Hours
    }

    protected enum enUpdateType
    {
        kUpdateFromScratch,
        kUpdateLines,
        kUpdateCursors,
        kUpdateZoomRect,
        kUpdateXScale,
        kUpdateYScale,
        kUpdateYRightScale,
        kUpdateCopyOffscreen,
        kUpdateMoveAnnotations,
        kUpdateAddPredictPlot,
        kUpdateCurveFit,
        kPanning,
        kPanningEnded,
        kXScalePanning,
        kxScalePanningEnded,
        kYScalePanning,
        kYScalePanningEnded,
        kXScaleZooming,
        kXScaleZoomingEnded,
        kYScaleZooming,
        kYScaleZoomingEnded,
        kZooming,
        kGraphZoomEnded,
        kFitAxesToScreen,
        kNothing
    }

    private enum enGraphType
    {
        eLineGraph,
        eBarGraph
    }

    /**
     * Static, so one flag is shared by every CGraphWindow.
     */
    public static boolean sMultiLogIsRunningFetching = false;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector m_gestureDetector;
    private float mScaleFactor = 1.f;
    private float mLastScaleFactor = 1.f;
    private static boolean mScaleStretched = false;
    private float FLING_THRESHOLD_VELOCITY = 0.5f;
    private int mAutoSaveIterations = 3000;
    private boolean mAutoSaveOnDataArrival = false;
    private boolean mIsPredictionExperiment = false;
    private boolean mIsCameraEnabled = false;
    private boolean mIsInternalTemperatureEnabled = true;
    private EnumPlotStyle m_GraphPlotStyle = EnumPlotStyle.eLine;
    private EnumPlotStyle m_LastChosenGraphPlotStyle = EnumPlotStyle.eLine;
    /**
     * Dashes of 6 units on and 6 off, starting at phase 0.
     */
    private DashPathEffect m_DashPathEffect = new DashPathEffect(new float[] {6, 6}, 0);
    private boolean b_dndMode = false;
    enGraphType graphType;
    private enum enGestureMode
    {
        gNone,
        gPanning,
        gZooming,
        gXZooming,
        gYZooming,
        gDraggingCursor;
    }

    private enum enTouchingArea
    {
        eNone,
        eLeftScale,
        eRightScale,
        eBottomScale,
        eCenterGraph;
    }
    enGestureMode gestureMode = enGestureMode.gNone;
    boolean  b_notAllowOtherUpdatesUntillZoomOrPanningEnded;
    enTouchingArea m_TouchingArea = enTouchingArea.eNone;

    // Surface used for drawing
    private SurfaceHolder surfaceHolder;

    enum EnumScaleType {
        e_LeftScale,
        e_RightScale,
        e_BothScales
    }
    private EnumScaleType m_eManipulatedScale;

    private Timer m_Updatetimer;
    private boolean m_updateFromScratchRequested;

    private static final int GRAPH_REFRESH_DELAY = 100;
    private static final int MEMORY_TEST_DELAY = 1000;
    /**
     * Five minutes in milliseconds: 60 * 1000 * 5 = 300000.
     */
    private static final int EXPERIMENT_AUTO_SAVE_TIME = (60 * 1000 * 5);
    private static final float GRAPH_MID_POINT_DOT_RADIUS = 5.0f;
    private static final float GRAPH_MID_POINT_PLUS_LINE_LENGTH = 5f;
    private static final float GRAPH_MID_POINT_PLUS_LINE_WIDTH = 3f;
    private static final float GRAPH_MID_POINT_TITLE_FRAME_WIDTH = 220;
    private static final float GRAPH_MID_POINT_TITLE_FRAME_HEIGHT = 40;
    private static final float GRAPH_MID_POINT_TITLE_FRAME_LINE_WIDTH = 2;
    private static final float GRAPH_MID_POINT_TITLE_TEXT_MARGING_LEFT = 20;
    private static final float GRAPH_MID_POINT_TITLE_CURSOR_MARGING_LEFT = 20;
    private static final float GRAPH_DOT_RADIUS = 4.0f;
    private static final float DEFAULT_GRAPH_MIN_VALUE = 0.0f;
    private static final float DEFAULT_GRAPH_MAX_VALUE = 10.0f;
    private static final int CURSOR_ARROW_SIZE = 20;
    private static final int CURSOR_ARROW_HEAD_XSIZE = 7;
    private static final int CURSOR_ARROW_HEAD_SIZE = 10;
    private static final int approximateHeightOfHumanFinger = 100;
    public static final int kFirstPlotScaleIndex = 0;
    private static final int kScaleTickHeight = 5;
    private ManualPlotData m_ManualPlotData;
    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
    ArrayList<CGraphPlot> mExperimentGraphPlots = new ArrayList<>();
    /**
     * Starts as the same list object as mExperimentGraphPlots. Switching reassigns the reference
     * and never copies the list.
     */
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots;// Holds a pointer to either experiment Graph plots
    // or prediction Graph plots when needed

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
    private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
    private PlotAndIndex m_DummyPlotAndIndex = new PlotAndIndex(null, -1);//Used to retrieve plot parameters from experiment while not doing predict
    public  PlotAndIndex m_predictionSelectedPlotAndIndex = new PlotAndIndex(null, -1);//Used to mark a plot as being selected for prediction

    private   CDataBranch m_MediaPlayerBranch = null;
    private CDataBranch m_functionBranchForCursorInfo;

    String graphTitle = new String();

    CMainWindow m_mainWindow = null;
    private Paint paint = new Paint();
    private Paint m_tempPaint = new Paint();

    private int mInternalRectWidth, mInternalRectHeight;
    private Rect mInternalRect = new Rect();
    float eventDownX,eventDownY;//Remember initial point of fling event
    long eventDownTime;
    private int m_rawX;
    private int m_rawY;

    private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;// Used by the draw function to set what to draw/erase.
    private enUpdateType m_updateType_inDrawCycle;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     */
    volatile boolean XAxisScaleChanged = false;
    volatile boolean  YAxisScaleChanged = true;
    boolean drawCursors = true;
    boolean m_sbHasContent = false;
    CursorData m_Cursor1Data = new CursorData();
    CursorData m_Cursor2Data = new CursorData();
    CursorData m_CursorTempData = new CursorData();
    private enDragCursorType mDraggedCursor = enDragCursorType.kDragCursorNone;
    short LastAxis = 3;
    int xAxisColor = Color.BLACK;
    int veryLightGray = Color.rgb(212, 212, 212);
    private Rect calcMinScaleWidthRect = new Rect();
    private DisplayConversionFromToEnum m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
    // allows to convert between large units
    private ArrayList<BarRectsIndex> mBarRects = new ArrayList<>();


    // Used to hold the graph grid
    private Canvas m_graphVerticalAxesCanvas = new Canvas();
    private Canvas m_graphHorizontalAxesCanvas = new Canvas();
    private Canvas m_graphFirstScaleGroupCanvas = new Canvas();
    private Canvas m_graphSecondScaleGroupCanvas = new Canvas();
    private Canvas m_graphRestOfPlotsCanvas = new Canvas();
    private Canvas m_cursorCanvas = new Canvas();
    private Canvas m_leftScaleCanvas = new Canvas();
    private Canvas m_rightScaleCanvas = new Canvas();
    private Canvas m_ScaleXValuesCanvas = new Canvas();
    private Canvas m_ScaleXTitleCanvas = new Canvas();
    private Bitmap m_graphVerticalAxesBitmap = null;
    private Bitmap m_graphHorizontalAxesBitmap = null;
    private Bitmap m_graphFirstScaleGroupBitmap = null;
    private Bitmap m_graphSecondScaleGroupBitmap = null;
    private Bitmap m_graphRestOfScaleGroupsBitmap = null;
    private Bitmap m_cursorBitmap = null;

    private boolean m_ShouldDrawHorizontalLines = true;

    boolean firstPanOnThisSession  = true;
    boolean firstZoomOnThisSession = true;

    boolean xBranch;
    int yScaleIndex;
    private Bitmap m_leftScaleBitmap;
    private Bitmap m_rightScaleBitmap;
    private Bitmap m_ScaleXValuesBitmap;//Used for storing values for x-Scale bar
    private Bitmap m_ScaleXTitleBitmap;// Same as above but for x-Scale bar title

    private int m_scaleXMinBar = 0;
    private int m_left;
    private static final int tickColor = Color.WHITE;
    private static final int lighterBlue = Color.rgb(205,228,235);
    private static int scaleDefaultColor = 0;
    private int m_xHeaderLen;// [pixels]
    private String m_xScaleHeaderStr;
    String[] portByChannelArr = new String[20];

    private static final int SPACE_BETWEEN_BARS = 10;// for graphs of bars plot
    private static final int numberOfSteps = 9;
    private static final int WIDTH_OF_SINGLE_BAR = 50;
    private static final int MAX_NUMBER_BRANCHES_FOR_PHOTOGATE = 2;
    private static final String strMinScaleTextWidth = "-0000.00";
    private static final int TICK_LENGTH = 6;
    private static final int VERTICAL_HEADER_MARGIN = 14;
    private static final Rect strTextBoundsRect = new Rect();

    private boolean m_IsManualSampling = false;// True if we are currently selecting manual sampling mode
    float[] tempXaxisMinMaxValues = new float[2];
    private final int CLICK_RADIUS_FROM_CURSOR_IN_PIXELS = 30;

    Thread thread;

    int scrollDistanceX_total = 0;
    int scrollDistanceY_total = 0;
    int lastscrollDistanceX_total = 0;
    int lastscrollDistanceY_total = 0;

    private short m_LeftMargin = 0;
    private short m_RightMargin = 0;

    float focusX = 0, focusY = 0;
    boolean m_isPlayBack = false;


    public CGraphWindow(Context context, AttributeSet attrs){
        super(context, attrs);
        // isInEditMode is true in the layout editor, where init is skipped.
        if (!isInEditMode())
            init(context);
    }

    /**
     * When the prediction window is null, the in-use list is left unchanged. m_mainWindow must be
     * set before switching to the prediction plots.
     */
    public void setGraphPlotsInUse(boolean isPredictionGraph)
    {
        if (isPredictionGraph)
        {
            PredictionGraphView  predictGraphWindow = m_mainWindow.getPredictionGraphWindow();
            if (predictGraphWindow != null)
                mGraphPlotsInUse = predictGraphWindow.getPlots();
        }
        else{
            mGraphPlotsInUse = mExperimentGraphPlots;
        }
    }

    short getGraphPlotsNum(){
        // A null list counts as 0. The size is cast to short, so more than 32767 plots would wrap.
        short nSize = (mGraphPlotsInUse != null) ? (short) mGraphPlotsInUse.size() : 0;
        return nSize;
    }

    /**
     * Searches only the experiment plots, whichever list is in use, and returns the first match or
     * -1.
     */
    private int getPlotIndexByBranchKey(int branchKey)
    {
        int plotIndex= -1;
        for(int i=0;i<mExperimentGraphPlots.size();i++){
            if (mExperimentGraphPlots.get(i).dataBranch.getBranchKey() == branchKey)
            {
                plotIndex = i;
                break;
            }
        }
        return plotIndex;
    }
    /**
     * Counts plots shown on the graph, leaving out the X-axis plot and function-origin plots
     * unless the matching flag asks for them.
     */
    int getDisplayedGraphPlotsNum(boolean insertFunctionToResults,boolean insertXLinearBranchToResults) {
        int counter = 0;
        if (mGraphPlotsInUse != null && mGraphPlotsInUse.size() > 0){
        for (int index = 0; index < mGraphPlotsInUse.size(); index++)
        {
            if (mGraphPlotsInUse.get(index).dataBranch.DisplayedOnGraph == true &&
                    (insertXLinearBranchToResults || m_XaxisPlotAndIndex.getPlotIndex() != index) &&
                    (insertFunctionToResults || mGraphPlotsInUse.get(index).dataBranch.getDataOrigen() != CMiLabDef.enDataOrigen.FUNCTION))
                counter++;
        }
        }
        return counter;
    }

    int getFirstCursorIndex(){
        return m_Cursor1Data.m_PlotIndex;
    }
    int getSecondCursorIndex(){
        return m_Cursor2Data.m_PlotIndex;
    }
    /**
     * Width of the widest expected label "-0000.00" at the current paint's text size, plus the
     * tick length. Changing the text size first changes the result.
     */
    private int calcMinScaleWidth()
    {
        paint.getTextBounds(strMinScaleTextWidth,0, strMinScaleTextWidth.length(),calcMinScaleWidthRect);
        return calcMinScaleWidthRect.width()+ TICK_LENGTH;
    }

    private void drawYLongTick(short tickY, double scalePos, boolean drawLeftScale,
                               final short decimalPlacesNum, final Rect scaleRect) {
        short tickSize = TICK_LENGTH;
        paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 2, Paint.Style.FILL);
        // Values within 1e-6 of zero are snapped to exactly 0, so residue from accumulated tick
        // steps prints as zero.
        if (Math.abs(scalePos) < 0.000001){
            scalePos = 0;
        }
        // Draw tick and text
        String tickStr = CMiLabDef.Double2String_simple(scalePos, decimalPlacesNum);

        if (drawLeftScale){
            // On the left scale the tick runs inward from the right edge. The label ends where the
            // tick starts because its width is subtracted under LEFT alignment.
            m_leftScaleCanvas.drawLine(scaleRect.right, tickY, scaleRect.right - tickSize, tickY, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // Adding half the font height centers the text vertically on the tick.
            m_leftScaleCanvas.drawText(tickStr, scaleRect.right - tickSize - CMiLabDef.StringWidth(paint, tickStr), tickY + CMiLabDef.getFontHeight(paint) / 2, paint);
        }
        else
        {
            // The right scale mirrors this: the tick runs from the left edge and the label starts
            // just after it.
            m_rightScaleCanvas.drawLine(scaleRect.left, tickY, scaleRect.left + tickSize, tickY, paint);
            m_rightScaleCanvas.drawText(tickStr, scaleRect.left + tickSize , tickY + CMiLabDef.getFontHeight(paint) / 2, paint);
        }
    }




    /**
     * The manual rate applies only when no X-axis plot is chosen; otherwise the first plot's rate
     * is used. With no plots it reads m_DummyPlotAndIndex, which must then hold a plot.
     */
    private EnumExperimentRate getRateOfBranchExcludeGps() {
        EnumExperimentRate experimentRate;
        if (m_IsManualSampling && m_XaxisPlotAndIndex.getPlotIndex() == -1)//no xTitle selected otherwise it will get rate from first plot
            experimentRate = EnumExperimentRate.RATE_CODE_MANUAL;
        else
        if (mGraphPlotsInUse.size() > 0)
            experimentRate = mGraphPlotsInUse.get(0).dataBranch.m_enRate;
        else{
            experimentRate = m_DummyPlotAndIndex.getPlot().dataBranch.getRate();
        }
        return experimentRate;
    }

    /**
     * atType 1 formats a tick value scaled by TimeMultiplier with 2 decimals. atType 2 formats the
     * scaled gap between two samples, with decimals sized from the X-axis plot's scale range, so
     * that plot must be set. Any other atType returns an empty string.
     */
    String createDateFormatString(CLogic.ExperimentInterval experimentInterval, float value, short atType, float nextExperimentSample, float experimentSample){

        String dateStr = new String();
        switch (atType) {
            case 1://tick value
                dateStr = CMiLabDef.Double2String_simple((experimentInterval.TimeMultiplier) * value, 2);
                break;
            case 2://label value
                int decimalPlaces = calcFractionDigitsNum(experimentInterval.TimeInterval, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
                dateStr = CMiLabDef.Double2String_simple(experimentInterval.TimeMultiplier * (nextExperimentSample - experimentSample), decimalPlaces);
                break;

            default:
                break;
        }
        return dateStr;
    }

    /*
   Draws the ticks and grid lines of a logarithmic Y scale.
    */
    void DrawLogYScale(final Canvas canvas,final Rect scaleRect,boolean drawLeftScale, CDataBranch branch, CGraphPlot plot)
    {
        // A null branch draws nothing.
        if(branch == null)
            return;

        int numTicks = CalcNumTicks(mInternalRect.top,mInternalRect.bottom,5);
        int plotColor = plot.plotData.PlotColor;

        float unitsMultiplier;
        float scaleYStart;
        float scaleYEnd;
        float logTickDistance = 1;
        unitsMultiplier = CMiLabDef.GetMultiplier(CMiLabDef.enUnitState.BASE_UNIT_STATE, branch.getDefaultUnitPrefix());
        float branchMinSample = branch.getBranchMinSample();
        float branchMaxSample = branch.getBranchMaxSample();
        // Both samples must be positive: log10 of 0 is -Infinity and of a negative number is NaN,
        // and either value then flows into every tick position.
        float logMinSample = (float)Math.log10(branchMinSample);
        float logMaxSample = (float)Math.log10(branchMaxSample);

        // Pads each bound by one decade away from zero in log space and then floors it. Samples
        // 0.05..500 give log10 -1.30..2.70, padded to -2.30..3.70, floored to decades -3..3.
        float logMinValue = (logMinSample < 0.0) ? logMinSample - 1 : logMinSample + 1;
        float logMaxValue = (logMaxSample < 0.0) ? logMaxSample - 1 : logMaxSample + 1;
        logMinValue = (float)Math.floor(logMinValue);
        logMaxValue = (float)Math.floor(logMaxValue);
        // Equal decades would give a zero span. Bounds 2 and 2 widen to 1.8 and 2.2, and with a
        // one-decade step only the 1.8 tick is produced.
        if (logMinValue == logMaxValue)
        {
            // Widen the tick range only; the pixel mapping keeps the original bounds
            scaleYStart = logMinValue * 0.9f;
            scaleYEnd = logMaxValue * 1.1f;
        }
        else
        {
            scaleYStart = logMinValue;
            scaleYEnd = logMaxValue;
        }
        float logDelta = scaleYEnd-scaleYStart;
        float handyMultiplier = 1.f;
        // Ticks step one decade unless the span holds more decades than numTicks. A span of 12
        // decades with 5 ticks steps 2.4 decades. Dividing by a handyMultiplier of 1 leaves
        // logDelta unchanged.
        if ((logDelta/handyMultiplier)>numTicks)
            logTickDistance = logDelta/numTicks;

        short tickY;
        float nextScaleYValue;
        while(scaleYStart<=scaleYEnd)
        {
            tickY = (short)GraphUtils.RealYToPtY(scaleYStart,mInternalRect, logMinValue, logMaxValue);
            nextScaleYValue = scaleYStart+logTickDistance;
            // Screen Y grows downward, so the higher decade has the smaller Y. The gap is clamped
            // to at least 1 pixel.
            float halfTickHeight = Math.max(1,(tickY - (short)GraphUtils.RealYToPtY(nextScaleYValue,mInternalRect, logMinValue, logMaxValue)));

            // Ticks that map outside mInternalRect are not drawn, but they still advance the loop.
            if( (tickY >= mInternalRect.top) && (tickY <= mInternalRect.bottom) )
            {
                paint = CMiLabDef.WinSetForeColor(paint, plotColor, 2, Paint.Style.FILL);
                // The label is 10 raised to the decade times unitsMultiplier, so decade 2 with
                // multiplier 1 prints 100. drawYLongTick resets the paint to white before it
                // draws.
                drawYLongTick(tickY,(float)Math.pow(10,scaleYStart*unitsMultiplier),drawLeftScale,plot.plotData.DecimalPlaces,scaleRect);
                // Grid lines are drawn only while drawing the left scale, so a pass for the right
                // scale does not draw them again.
                if(drawLeftScale)
                {
                    paint = CMiLabDef.WinSetForeColor(paint, lighterBlue , 2, Paint.Style.FILL);
                    canvas.drawLine(mInternalRect.left, tickY, mInternalRect.right,tickY,paint);
                }
            }

            // The minor tick sits half the gap below the major tick. With tickY 300 and the next
            // decade at 250, the gap is 50 and the minor line goes at 325.
            float halfTick = tickY + (halfTickHeight / 2.0f);
            if ((halfTick >= mInternalRect.top) && (halfTick<=mInternalRect.bottom) && drawLeftScale) {
                paint = CMiLabDef.WinSetForeColor(paint, plotColor, 2, Paint.Style.FILL);
                canvas.drawLine(scaleRect.right - 1, halfTick, scaleRect.right - 2 - 1, halfTick, paint);
                paint = CMiLabDef.WinSetForeColor(paint, veryLightGray , 2, Paint.Style.FILL);
                canvas.drawLine(mInternalRect.left, halfTick, mInternalRect.right, halfTick, paint);
            }
            scaleYStart = nextScaleYValue;
        }
    }
}
