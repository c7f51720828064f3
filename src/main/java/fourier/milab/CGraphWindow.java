/*
 * Renders a sensor experiment as a line or bar graph in an Android View and handles touch gestures
 * on it. Experiment loaders wrap CDataBranch data in CGraphPlot objects and attach each plot to a
 * ScaleGroup keyed by branch key. initializeDisplayedAxesOnGraph then picks the left-scale,
 * right-scale and X axis plots, where an X index of -1 means the dummy time plot. During a run a
 * Timer prompts a data fetch every 100 ms and UpdateNewData refits the groups. Update stores a
 * drawMode; onDraw redraws only the offscreen bitmaps that mode needs, then composites them.
 * Gesture end states turn accumulated pixel distances into new axis ranges.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.albeBex.ImageUtils;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;

import fourier.milab.CHomeWindow.enConfigurationMode;
import fourier.milab.CMiLabDef.enDataOrigen;
import fourier.milab.graphutils.GraphUtils;
import fourier.milab.prediction.PredictionGraphPlot;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import fourier.milab.prediction.PredictionRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/*       all pixels  relevant */
/*   |               |        | */
/*   |               |        | */
/*   |               |        | */
/*   +-------------- +--------+ */
/*   0         mLeftMargin  right margin  */

/*                        m_LeftMargin         m_LeftMargin + internalrectwidth   */

/*                       as you can see the most right pixel is:   mLeftMargin  + internalrectwidth   table size = mLeftMargin  + internalrectwidth  + 1 */

/**
 * This component is responsible for drawing the experiments graphs and
 *  managing the zoom and several other display options.
 *
 * Initially mGraphPlotsInUse and mExperimentGraphPlots refer to the same list, so adding to one is
 * seen through the other until either is reassigned.
 *
 * Graph view that owns the experiment's plots, their scale groups, the cursors and the X axis
 * plot, and rebuilds them when an archive is loaded or the graph is cleared.
 *
 * A complex View which represents the whole graph screen when a graph is shown
 */
public class CGraphWindow extends View implements View.OnTouchListener {

    private static final String TAG = "fourier.milab.CGraphWindow";
    /*
 * Pay attention to the PlotAndIndex class. It should be used whenever a plot is needed together with its
 * position in the mGraphPlotsInUse or in the mExperimentGraphPlots array lists.
 *
 * */
    /**
     * Pairs a plot with its index in the plot list. An index of -1, as set by clear, means no
     * plot.
     *
     * Pairs a plot with its index; an index of -1 means no plot, whatever mPlot holds.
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
            return (mIndex > -1);
        }
    }

    /**
     * Names which cursor, if any, a touch drag moves: 0 for none, 1 for the first cursor and 2 for
     * the second. These are the same numbers that checkIfTouchedNearCursor returns, and onTouch
     * maps them onto this enum by hand.
     */
    enum enDragCursorType
    {
        kDragCursorNone(0),
        kDrag1stCursor(1),
        kDrag2ndCursor(2);

        /**
         * Lookup from numeric value to constant. The static block fills it once, when the enum
         * class is initialised, so toEnum does not scan values() on every call.
         */
        private static final HashMap<Integer, enDragCursorType> map_cursorValToEnum = new HashMap<>();
        private final int mCursorVal;

        static {
            // Runs after all constants exist, so every constant is present in the map before
            // toEnum can be called.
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

        /**
         * RectF.contains counts the left and top edges as inside but the right and bottom edges as
         * outside. A tap exactly on a bar's right edge therefore misses that bar, and
         * getBarValueByPosition moves on to the next rectangle.
         */
        boolean isPointInRect(float x, float y)
        {
            return mBarRect.contains(x, y);
        }
    }

    /**
     * Chosen by buildXScaleLabelName and applied in drawXLongTicks, which divides the first tick
     * value and the tick step by 1000, 60000, 60, 3600 or 60, in the order listed. For example,
     * eFromSecondsToMinutes turns ticks at 0, 600 and 1200 into labels 0, 10 and 20.
     */
    private enum DisplayConversionFromToEnum
    {
        eNoConversion,
        eFromMillisToSeconds,
        eFromMillisToMinutes,
        eFromSecondsToMinutes,
        eFromSecondsToHours,
        eFromMinutes2Hours
    }

    /**
     * Kind of redraw being requested. Update stores it in drawMode and onDraw switches on it. The
     * gesture end states (the *Ended values) repaint the axes and lines once for the final range,
     * and the zoom ones then leave drawMode at kNothing so that later frames only composite the
     * bitmaps.
     */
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

    /**
     * Bar graphs show one bar per sample of the first plot and page through the samples
     * horizontally. Line graphs draw every displayed plot against the X axis plot.
     */
    private enum enGraphType
    {
        eLineGraph,
        eBarGraph
    }

    /**
     * Static, so one flag is shared by every CGraphWindow.
     *
     * This is shared by all instances. While it is true, pan, zoom and cursor dragging are
     * ignored.
     *
     * This flag is static, so it is shared by every graph window. While it is true, scrolling and
     * double-tap fitting are skipped.
     */
    public static boolean sMultiLogIsRunningFetching = false;
    /**
     * Fed by onTouch only while no run is fetching and at most two pointers are down;
     * ScaleListener turns its callbacks into the zoom draw modes.
     */
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector m_gestureDetector;
    /**
     * Cumulative pinch factor for the current gesture. onScale clamps it to 0.1..15, and the
     * zoom-ended frames reset it to 1. The canvas scaling drawn during the gesture uses this whole
     * factor.
     */
    private float mScaleFactor = 1.f;
    /**
     * Value of mScaleFactor before the latest onScale step. The range computations divide the two,
     * so each step rescales the axes only by that step's ratio; a pinch from 1.0 to 1.2 rescales
     * by 1.2, not by the product of all steps.
     */
    private float mLastScaleFactor = 1.f;
    private static boolean mScaleStretched = false;
    /**
     * Speed in density-independent pixels per millisecond. When a cursor drag is released faster
     * than this, onTouch calls flingCursor; for example, 200 dp in 100 ms is 2.0, above 0.5.
     */
    private float FLING_THRESHOLD_VELOCITY = 0.5f;
    ////////////
    //Timer used to update the screen in paint time
    ////////////
    //Autosave related functionality
    private int mAutoSaveIterations = 3000; //Auto save every 3000 timer ticks of 100 msec
    /**
     * When true, UpdateNewData requests a save on every data arrival and the timer skips its
     * countdown. addExperiment sets it when the chosen rate's ordinal is below that of
     * RATE_CODE_EVERY_1_MINUTE, and experimentEnded clears it.
     */
    private boolean mAutoSaveOnDataArrival = false;
    private boolean mIsPredictionExperiment = false;
    //flag to indicate if the camera is enabled for the experiment
    private boolean mIsCameraEnabled = false;
    private boolean mIsInternalTemperatureEnabled = true;
    /**
     * Style used when the lines are drawn. updateGraphDrawerVisibility can force eDots for manual
     * scatter data and later restore m_LastChosenGraphPlotStyle, so a forced change never
     * overwrites the user's remembered choice.
     */
    private EnumPlotStyle m_GraphPlotStyle = EnumPlotStyle.eLine;
    /**
     * Only setGraphPlotStyle with bRememberChoice true updates it, so a temporary switch to dots
     * can be undone.
     */
    private EnumPlotStyle m_LastChosenGraphPlotStyle = EnumPlotStyle.eLine;
    /**
     * Pattern of 6 px dash then 6 px gap. It is used only for the vertical line that drawMidPoint
     * draws through the mid point.
     */
    private DashPathEffect m_DashPathEffect = new DashPathEffect(new float[] {6, 6}, 0);
    /**
     * Set by a long press and cleared on the next ACTION_UP. While it is set, onTouch hands move
     * and up events to the main window for drag and drop and does no pan, zoom or cursor handling.
     */
    private boolean b_dndMode = false;
    enGraphType graphType;
    /**
     * Gesture currently in progress. ACTION_DOWN near a cursor sets gDraggingCursor, the first
     * onScroll sets gPanning, onScaleBegin picks one of the zoom kinds from the focus position,
     * and ACTION_UP always returns it to gNone.
     */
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
    /**
     * onScroll only starts panning from gNone, so a cursor drag that has begun is not turned into
     * a pan.
     */
    enGestureMode gestureMode = enGestureMode.gNone;
    /**
     * Cleared by every pan or zoom end state in onDraw.
     */
    boolean  b_notAllowOtherUpdatesUntillZoomOrPanningEnded;
    enTouchingArea m_TouchingArea = enTouchingArea.eNone;

    // Surface used for drawing
    private SurfaceHolder surfaceHolder;

    enum EnumScaleType {
        e_LeftScale,
        e_RightScale,
        e_BothScales    // both right and left scale should be zoomed on click and drag and pinch gesture
    }
    /**
     * Set from where the gesture starts: touches over the left margin give e_LeftScale, touches
     * right of the plot area give e_RightScale, and pinches inside it give e_BothScales.
     */
    private EnumScaleType m_eManipulatedScale; //indicates on which scale zooming or panning is operated

    /**
     * Created by startGraphUpdateTimer. stopUpdateTimer cancels it and sets it to null, so calling
     * stop twice is harmless.
     */
    private Timer m_Updatetimer;
    /**
     * Latch for a full redraw. setDrawMode sets it whenever kUpdateFromScratch is requested, and
     * onDraw consumes it first. A later request such as kUpdateLines, arriving before the frame
     * runs, therefore cannot replace a pending full redraw.
     */
    private boolean m_updateFromScratchRequested;

    private static final int GRAPH_REFRESH_DELAY = 100;
    private static final int MEMORY_TEST_DELAY = 1000;
    /**
     * 60 * 1000 * 5 = 300000 ms, five minutes. The timer's countdown of 3000 ticks at 100 ms
     * covers the same span.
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
    /*
	 * Data of the manually sampled plot.
	 * */
    private ManualPlotData m_ManualPlotData;
    /**
     * Holds a sensor measurements ScaleGroups.
     */
    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
    /**
     * Plots of the current experiment in display order. addGraphPlot can insert in the middle,
     * next to a father plot. The plot index each CGraphPlot stores is renumbered only by
     * updateGraphPlotIndexes.
     */
    ArrayList<CGraphPlot> mExperimentGraphPlots = new ArrayList<>();
    // THE MAIN GRAPH PLOTS ARRAY LIST:
    // initialize with mExperimentGraphPlots
    /**
     * Starts as the same list object as mExperimentGraphPlots. Switching reassigns the reference
     * and never copies the list.
     *
     * Both names are bound to the same list instance, so a plot added or removed through one is
     * seen through the other.
     *
     * Both names start on the same list; addExperiment repoints mGraphPlotsInUse to the prediction
     * view's plots, so every plot index in this class then refers to that list.
     */
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots;// Holds a pointer to either experiment Graph plots
    // or prediction Graph plots when needed

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1); // the plots that appear in the left and right sides. Can be null
    /**
     * Plot whose scale group is drawn on the right Y scale. When its index is -1, drawYScale
     * removes the right margin.
     */
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
    // the plot used for the X axis - the dummy plot when no sensor is selected for it
    private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
    //a dummy plot that holds the default time / sample number X axis
    private PlotAndIndex m_DummyPlotAndIndex = new PlotAndIndex(null, -1);//Used to retrieve plot parameters from experiment while not doing predict
    public  PlotAndIndex m_predictionSelectedPlotAndIndex = new PlotAndIndex(null, -1);//Used to mark a plot as being selected for prediction

    /**
     * Set by initFullPlayBack to the first branch of the current data folder.
     */
    private   CDataBranch m_MediaPlayerBranch = null;
    /**
     * Set by SelectCursorBranch when the first cursor lands on a FUNCTION-origin branch.
     * DisplayCursorPosition then appends that branch's name to the single-cursor text.
     */
    private CDataBranch m_functionBranchForCursorInfo;

    String graphTitle = new String();

    /**
     * Hosting window. init casts the construction Context to it, so this view has to be created
     * with a CMainWindow context.
     */
    CMainWindow m_mainWindow = null;
    /**
     * Shared by most drawing routines, each of which sets its own colour, width and style before
     * drawing. Its text size, set in onSizeChanged, drives every font-height based layout value in
     * this class.
     */
    private Paint paint = new Paint();
    /**
     * Used only by the mid-point routines, so that their dash effect, text size of 18 and colours
     * never leak into paint.
     */
    private Paint m_tempPaint = new Paint();

    /**
     * Cached size of mInternalRect, refreshed in updateNewInternalGraphBoundaries.
     */
    private int mInternalRectWidth, mInternalRectHeight;
    /**
     * Plot area in the coordinates of the graph bitmaps: it starts at 0,0 and spans the view minus
     * both Y scale margins and the bottom X scale strips. onDraw draws those bitmaps at x =
     * m_LeftMargin, so touch X values must have m_LeftMargin subtracted before they are tested
     * against this rect.
     */
    private Rect mInternalRect = new Rect();
    /**
     * Where and when the last ACTION_DOWN happened. ACTION_UP uses these to compute the speed of a
     * cursor drag.
     */
    float eventDownX,eventDownY;//Remember initial point of fling event
    long eventDownTime;
    /**
     * Screen coordinates of the last single tap in the plot area. ClickSelf uses them to place the
     * bar value toast near the finger.
     */
    private int m_rawX;
    private int m_rawY;

    /**
     * Written through setDrawMode, which is synchronized, from both the UI thread and the timer
     * path. Besides onDraw, ACTION_UP and onScaleEnd read it to choose which pan or zoom end state
     * to request.
     */
    private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;// Used by the draw function to set what to draw/erase.
    /**
     * Mode picked at the start of onDraw: the latched full redraw if one is pending, otherwise
     * drawMode.
     */
    private enUpdateType m_updateType_inDrawCycle;
    /**
     * Volatile, so a write on one thread is seen by reads on other threads.
     *
     * The flags are volatile so that writes from another thread are visible to onDraw.
     */
    volatile boolean XAxisScaleChanged = false;
    /**
     * Starts true, so drawLines plots nothing until the first full redraw in onDraw clears it.
     * While it is true, the drawLines loops stop early, because the full redraw that follows will
     * draw everything again.
     */
    volatile boolean  YAxisScaleChanged = true;
    /**
     * When false, drawWholeGraph and the kUpdateLines frame skip cursor drawing. Selecting or
     * dragging a cursor clears it, and GraphCursorPlaced sets it again.
     */
    boolean drawCursors = true;
    boolean m_sbHasContent = false;
    /**
     * The two cursors. Cursor 2 only exists on the same branch as cursor 1, and
     * DisplayCursorPosition shows the dx and dy between them.
     */
    CursorData m_Cursor1Data = new CursorData();
    CursorData m_Cursor2Data = new CursorData();
    /**
     * Scratch result of findNearestPoint. ClickSelf decides from it whether the tap moves cursor
     * 1, starts cursor 2 or does nothing.
     */
    CursorData m_CursorTempData = new CursorData();
    /**
     * Cursor that DoDragCursor moves. findNearestPoint also reads it: kDragCursorNone means search
     * every plot, and any other value means search only the cursor's own plot.
     */
    private enDragCursorType mDraggedCursor = enDragCursorType.kDragCursorNone;
    short LastAxis = 3;
    int xAxisColor = Color.BLACK;
    /**
     * Colour of the short, half-step grid lines. lighterBlue is used for the long ones.
     */
    int veryLightGray = Color.rgb(212, 212, 212);
    private Rect calcMinScaleWidthRect = new Rect();
    /**
     * Unit conversion applied to X tick labels; set by buildXScaleLabelName.
     */
    private DisplayConversionFromToEnum m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
    // allows to convert between large units
    private ArrayList<BarRectsIndex> mBarRects = new ArrayList<>();


    // Used to hold the graph grid
    /*
 * canvases for drawing the bitmaps
 */
    private Canvas m_graphVerticalAxesCanvas = new Canvas();
    /**
     * Each Canvas field is bound to the bitmap of the same role by ImageUtils.attachBitmapToCanvas
     * whenever the layout changes. onDraw stacks the bitmaps: grid lines, then plot layers, then
     * scales, X strips and cursors.
     */
    private Canvas m_graphHorizontalAxesCanvas = new Canvas();
    private Canvas m_graphFirstScaleGroupCanvas = new Canvas();
    private Canvas m_graphSecondScaleGroupCanvas = new Canvas();
    private Canvas m_graphRestOfPlotsCanvas = new Canvas();
    // for the cursors
    private Canvas m_cursorCanvas = new Canvas();
    /**
     * Scale canvases are drawn at the view's left edge and at getWidth() - m_RightMargin; the
     * plot-area canvases are drawn at m_LeftMargin.
     */
    private Canvas m_leftScaleCanvas = new Canvas();
    private Canvas m_rightScaleCanvas = new Canvas();
    private Canvas m_ScaleXValuesCanvas = new Canvas();
    private Canvas m_ScaleXTitleCanvas = new Canvas();
    /**
     * Null until onSizeChanged first attaches the bitmaps; drawing code from then on assumes they
     * exist.
     */
    private Bitmap m_graphVerticalAxesBitmap = null;
    private Bitmap m_graphHorizontalAxesBitmap = null;
    private Bitmap m_graphFirstScaleGroupBitmap = null;
    private Bitmap m_graphSecondScaleGroupBitmap = null;
    // remaining plots
    private Bitmap m_graphRestOfScaleGroupsBitmap = null;
    /**
     * Holds only cursor lines, arrows and boxes. Pan and zoom frames erase it once at the start of
     * a gesture, and the end states draw it again.
     */
    private Bitmap m_cursorBitmap = null;

    /**
     * True while the horizontal grid needs redrawing. drawYScale for the left scale sets it and
     * draws grid lines with its ticks, then clears it, so the right scale drawn afterwards adds
     * only ticks. drawYShortTicks also uses it to choose the left scale canvas (true) or the right
     * one (false).
     */
    private boolean m_ShouldDrawHorizontalLines = true;

    /**
     * The first frame of a pan or zoom erases the cursor layer, and these flags stop later frames
     * of the same gesture from erasing it again. The end states set them back to true.
     */
    boolean firstPanOnThisSession  = true;
    boolean firstZoomOnThisSession = true;

    boolean xBranch;
    /**
     * Set to -1 in init.
     */
    int yScaleIndex;
    // vertical left scale
    private Bitmap m_leftScaleBitmap;
    // vertical right scale
    private Bitmap m_rightScaleBitmap;
    // horizontal scale
    private Bitmap m_ScaleXValuesBitmap;//Used for storing values for x-Scale bar
    // X scale title
    private Bitmap m_ScaleXTitleBitmap;// Same as above but for x-Scale bar title

    /**
     * X axis min value
     */
    private int m_scaleXMinBar = 0; //This member is used to manage the bar graph x axis min time value - only needed when "time" is on the x-axis
    /*
	 * local screen implementation specific members
	 */
    private int m_left; //Draw offset
    /**
     * Unused colour names here keep the scale palette together; lighterBlue is the long grid line
     * colour used by both axes.
     */
    private static final int tickColor = Color.WHITE;
    private static final int lighterBlue = Color.rgb(205,228,235);
    /**
     * Static, so the value loaded from resources in init is shared by every instance. It is the
     * background of the Y scales and the X value strip when no plot colour applies.
     */
    private static int scaleDefaultColor = 0; // color for displaying the scales, loaded from the resources on init
    /**
     * Pixel width of m_xScaleHeaderStr, measured in drawXAxisTitle. DisplayCursorPosition uses it
     * to place the cursor text after the title.
     */
    private int m_xHeaderLen;// [pixels]
    /**
     * Set by buildXScaleLabelName: the frequency label for Fourier data, the sample-number or time
     * label with a unit, or the X plot's label.
     */
    private String m_xScaleHeaderStr;
    /**
     * Port label per sensor channel number, filled by assignPortStrings. Channels without a sensor
     * hold the empty string, and 20 slots cover the channel numbers used there.
     */
    String[] portByChannelArr = new String[20];

    /**
     * The bar code uses the matching literal values: the first bar starts 10 px in, bars are 50 px
     * wide, and each bar advances 60 px.
     */
    private static final int SPACE_BETWEEN_BARS = 10;// for graphs of bars plot
    private static final int numberOfSteps = 9;
    private static final int WIDTH_OF_SINGLE_BAR = 50;
    private static final int MAX_NUMBER_BRANCHES_FOR_PHOTOGATE = 2;
    /**
     * Template whose measured width plus TICK_LENGTH gives the narrowest allowed Y scale, so short
     * labels do not make the scale collapse.
     */
    private static final String strMinScaleTextWidth = "-0000.00";
    private static final int TICK_LENGTH = 6;
    private static final int VERTICAL_HEADER_MARGIN = 14;
    /**
     * Static, so every instance shares this one rect; widthOfLongestWord reuses it to avoid an
     * allocation per label.
     */
    private static final Rect strTextBoundsRect = new Rect();

    /**
     * True in manual sampling mode. In that mode the dummy X axis counts sample numbers and uses
     * the manual rate.
     */
    private boolean m_IsManualSampling = false;// True if we are currently selecting manual sampling mode
    float[] tempXaxisMinMaxValues = new float[2];
    private final int CLICK_RADIUS_FROM_CURSOR_IN_PIXELS = 30;

    Thread thread;

    /**
     * Scroll totals in pixels for the current pan; onScroll adds each step's distance. Pan frames
     * translate the canvas by the totals, the X pan logic uses the difference from the previous
     * total, and every end state resets all four to 0.
     */
    int scrollDistanceX_total = 0; // is the primary one. contains all change so far
    int scrollDistanceY_total = 0;
    int lastscrollDistanceX_total = 0; // contains last change 
    int lastscrollDistanceY_total = 0;

    /**
     * Width in pixels of the left Y scale bitmap. It is 0 until drawYScale first measures its
     * labels, and it is changed only there.
     */
    private short m_LeftMargin = 0;
    /**
     * Width of the right Y scale. drawYScale sets it to 0 when no second plot is displayed, and
     * moves the graph drawer by each change.
     */
    private short m_RightMargin = 0;

    /**
     * Pinch focus in view coordinates, captured in onScaleBegin. The zoom frames scale the canvas
     * around it, and the range maths keeps the value under it fixed.
     */
    float focusX = 0, focusY = 0;
    /**
     * Set by initFullPlayBack. In playback the grid bitmaps are not reattached, the X scale is not
     * redrawn in drawWholeGraph, and the timer follows the video position.
     */
    boolean m_isPlayBack = false;


    /**
     * init is skipped in the layout editor preview, where no CMainWindow exists.
     */
    public CGraphWindow(Context context, AttributeSet attrs){
        super(context, attrs);
        if (!isInEditMode())
            init(context);
    }

    /**
     * Only swaps the list reference. If the prediction view does not exist, a request for the
     * prediction list leaves mGraphPlotsInUse unchanged.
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

    /**
     * Returns 0 when the list reference is null. The size is narrowed to short, so callers loop
     * with short counters.
     */
    short getGraphPlotsNum(){
        short nSize = (mGraphPlotsInUse != null) ? (short) mGraphPlotsInUse.size() : 0;
        return nSize;
    }

    /**
     * Searches mExperimentGraphPlots rather than mGraphPlotsInUse, and returns the first plot
     * whose branch has the key, or -1. Scale groups store branch keys, and this turns them back
     * into indexes.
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
     * Counts displayed plots, optionally excluding the X axis plot and FUNCTION-origin plots. With
     * three displayed plots, one of them the X axis plot and one a function, (false, false) gives
     * 1 and (true, true) gives 3.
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
     * Depends on paint's text size, so it is only meaningful after onSizeChanged has set it.
     */
    private int calcMinScaleWidth()
    {
        // The measured width of "-0000.00" plus the 6 px tick is the floor that drawYScale applies
        // to both scale widths.
        paint.getTextBounds(strMinScaleTextWidth,0, strMinScaleTextWidth.length(),calcMinScaleWidthRect);
        return calcMinScaleWidthRect.width()+ TICK_LENGTH;
    }

    /**
     * Draws one labelled tick at pixel row tickY on the left or right scale canvas. On the left
     * the tick runs inward from the scale's right edge and the label ends where the tick starts;
     * on the right the tick runs from the left edge and the label follows it. Labels sit half a
     * font height below tickY so they look vertically centred on the tick.
     */
    private void drawYLongTick(short tickY, double scalePos, boolean drawLeftScale,
                               final short decimalPlacesNum, final Rect scaleRect) {
        short tickSize = TICK_LENGTH;
        paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 2, Paint.Style.FILL);
        // Values within 1e-6 of zero print as 0, so accumulated float error such as -0.0000001
        // does not show as a negative zero.
        if (Math.abs(scalePos) < 0.000001){
            scalePos = 0;
        }
        // Draw tick and text
        String tickStr = CMiLabDef.Double2String_simple(scalePos, decimalPlacesNum);

        // Only the left label is right-aligned by hand, by subtracting its measured width from the
        // tick's inner end.
        if (drawLeftScale){
            m_leftScaleCanvas.drawLine(scaleRect.right, tickY, scaleRect.right - tickSize, tickY, paint);
            // Left alignment is required because the x passed to drawText is already the label's
            // start.
            paint.setTextAlign(Paint.Align.LEFT);
            m_leftScaleCanvas.drawText(tickStr, scaleRect.right - tickSize - CMiLabDef.StringWidth(paint, tickStr), tickY + CMiLabDef.getFontHeight(paint) / 2, paint);
        }
        else
        {
            m_rightScaleCanvas.drawLine(scaleRect.left, tickY, scaleRect.left + tickSize, tickY, paint);
            m_rightScaleCanvas.drawText(tickStr, scaleRect.left + tickSize , tickY + CMiLabDef.getFontHeight(paint) / 2, paint);
        }
    }




    /**
     * Rate used to turn sample positions into time. In manual sampling with the time axis it is
     * the manual rate; otherwise it is the first plot's rate, or the dummy plot's rate when there
     * are no plots.
     */
    private EnumExperimentRate getRateOfBranchExcludeGps() {
        EnumExperimentRate experimentRate;
        // A sensor chosen as the X axis gives a non -1 index, so the rate then comes from the
        // first plot.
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
     * atType 1 formats value times the rate's TimeMultiplier with 2 decimals; for example,
     * multiplier 0.5 and value 20 print 10 with two decimals. atType 2 formats
     * (nextExperimentSample - experimentSample) times the multiplier, with decimals from
     * calcFractionDigitsNum. Any other atType returns an empty string.
     */
    String createDateFormatString(CLogic.ExperimentInterval experimentInterval, float value, short atType, float nextExperimentSample, float experimentSample){

        String dateStr = new String();
        // The cursor text passes its cursor count as atType: one cursor gives an absolute time,
        // and two give the difference.
        switch (atType) {
            case 1://tick value
                dateStr = CMiLabDef.Double2String_simple((experimentInterval.TimeMultiplier) * value, 2);
                break;
            case 2://label value
                // Decimals follow the X range and the sample interval; see calcFractionDigitsNum.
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
        // No branch, nothing drawn.
        if(branch == null)
            return;

        // Allows one tick per 5 pixels of height, so for usual decade counts the tick distance
        // below stays at one decade.
        int numTicks = CalcNumTicks(mInternalRect.top,mInternalRect.bottom,5);
        int plotColor = plot.plotData.PlotColor;

        float unitsMultiplier;
        float scaleYStart;
        float scaleYEnd;
        float logTickDistance = 1;
        // Multiplier between the base unit and the branch's default prefix, applied to the
        // exponent before 10 is raised to it for the label.
        unitsMultiplier = CMiLabDef.GetMultiplier(CMiLabDef.enUnitState.BASE_UNIT_STATE, branch.getDefaultUnitPrefix());
        float branchMinSample = branch.getBranchMinSample();
        float branchMaxSample = branch.getBranchMaxSample();
        // Decade bounds are built from the sample extremes. For samples 3..450, log10 gives
        // 0.48..2.65; adding 1 gives 1.48..3.65, and flooring gives 1..3. A negative log moves
        // away from zero instead: 0.05 gives -1.30, then -2.30, then -3.
        float logMinSample = (float)Math.log10(branchMinSample);
        float logMaxSample = (float)Math.log10(branchMaxSample);

        float logMinValue = (logMinSample < 0.0) ? logMinSample - 1 : logMinSample + 1;
        float logMaxValue = (logMaxSample < 0.0) ? logMaxSample - 1 : logMaxSample + 1;
        logMinValue = (float)Math.floor(logMinValue);
        logMaxValue = (float)Math.floor(logMaxValue);
        // When both bounds fall in the same decade, the tick walk is widened by 10% on each side.
        // tickY below is still computed against the unwidened bounds.
        if (logMinValue == logMaxValue)
        {
            // Widen the tick range only; the pixel mapping keeps the original bounds
            scaleYStart = logMinValue * 0.9f;
            // For example, equal bounds of 2 give a walk from 1.8 to 2.2.
            scaleYEnd = logMaxValue * 1.1f;
        }
        else
        {
            scaleYStart = logMinValue;
            scaleYEnd = logMaxValue;
        }
        // One tick per decade unless the decades outnumber the ticks that fit; then the distance
        // grows to spread them evenly.
        float logDelta = scaleYEnd-scaleYStart;
        float handyMultiplier = 1.f;
        if ((logDelta/handyMultiplier)>numTicks)
            logTickDistance = logDelta/numTicks;

        short tickY;
        float nextScaleYValue;
        // Walks the exponents upward. Ticks outside the plot rect are computed but not drawn.
        while(scaleYStart<=scaleYEnd)
        {
            // Maps the exponent to a pixel row using the decade bounds, so each decade gets an
            // equal share of the height.
            tickY = (short)GraphUtils.RealYToPtY(scaleYStart,mInternalRect, logMinValue, logMaxValue);
            nextScaleYValue = scaleYStart+logTickDistance;
            // Pixel distance to the next tick, at least 1. Half of it places the minor tick
            // between two decades.
            float halfTickHeight = Math.max(1,(tickY - (short)GraphUtils.RealYToPtY(nextScaleYValue,mInternalRect, logMinValue, logMaxValue)));

            // Only ticks inside the rect get a label and, for the left scale, a full-width grid
            // line.
            if( (tickY >= mInternalRect.top) && (tickY <= mInternalRect.bottom) )
            {
                paint = CMiLabDef.WinSetForeColor(paint, plotColor, 2, Paint.Style.FILL);
                // Labels show 10 raised to the exponent, so an exponent of 2 prints 100.
                drawYLongTick(tickY,(float)Math.pow(10,scaleYStart*unitsMultiplier),drawLeftScale,plot.plotData.DecimalPlaces,scaleRect);
                if(drawLeftScale)
                {
                    paint = CMiLabDef.WinSetForeColor(paint, lighterBlue , 2, Paint.Style.FILL);
                    canvas.drawLine(mInternalRect.left, tickY, mInternalRect.right,tickY,paint);
                }
            }

            // Pixel row halfway to the next tick, which gets a 2 px mark and a light grid line on
            // the left scale only.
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

	/**
	 * Draws one Y scale into its bitmap. It returns false when the width the labels need differs
	 * from the current margin; it then stores the new width and the caller must rebuild the layout
	 * and call again, which drawYScales does in a loop. With plotIndex < 0, the left scale draws a
	 * default 0..10 range and the right scale is removed.
	 */
	private boolean drawYScale( boolean isLeftScaleB, int plotIndex ) {
		CDataBranch branch;

        // the plotIndex can be -1 if there is no valid plot to draw according to the branch

        CGraphPlot plot;
		short decimal;
		float scaleMin;
        float scaleMax;
		int width = 0;

		Rect rect;
		int color = scaleDefaultColor;

        // plotIndex is an index into mGraphPlotsInUse, resolved through getSensorPlot.
        if (plotIndex >= 0) {            // there is a plot to draw on this scale
        	
            plot = getSensorPlot(plotIndex);
			branch = plot.dataBranch;
        	
        	int scaleGroupFatherKey;
        	// A branch with key -1 takes its scale group from its father sync branch, as
        	// drawSensorLine_Enhanced also does.
        	if(branch.getBranchKey()==-1)
        		scaleGroupFatherKey = branch.getFatherSyncBranchKey();
        	else
        		scaleGroupFatherKey = branch.getBranchKey();



        	// The range drawn is the group's displayed range, so every plot sharing the group
        	// lines up with this scale.
        	ScaleGroup    sig            = mScalesManager.getPlotScaleGroup(scaleGroupFatherKey);
        	decimal = plot.plotData.DecimalPlaces;
            scaleMin = sig.getDisplayedMinScale();
			scaleMax = sig.getDisplayedMaxScale();
			color = plot.plotData.PlotColor;
        }
        else {
        	// With no right-side plot, an existing right margin is removed. The drawer is moved
        	// back by its width, and false makes the caller lay out again with the wider plot
        	// area.
        	if (!isLeftScaleB) {
        		if (m_RightMargin!=0) {
        			m_mainWindow.moveGraphDrawerXDelta(m_RightMargin);
        			m_RightMargin     = 0;
        			return false;
        		}
        		return true;
        	}

			// With no left-side plot, the dummy time branch supplies the label and the X plot
			// supplies the decimals.
			branch = m_DummyPlotAndIndex.getPlot().dataBranch;

            plot = null;
            decimal = m_XaxisPlotAndIndex.getPlot().plotData.DecimalPlaces;


			// default range in case there is no plot.
			scaleMin = 0;
            // Default range shown when there is no plot.
            scaleMax = 10;
        }



        // The scale background takes the plot's colour, or scaleDefaultColor without a plot.
        paint = CMiLabDef.WinSetForeColor(paint, color, 2, Paint.Style.FILL);

		int fontHeight = CMiLabDef.getFontHeight(paint);

		// The header column holds the rotated axis label, and the X strips' total height is kept
		// clear at the bottom.
		int titleScaleHeaderHeight = getTitleScaleHeaderHeight();
        int scaleXTotalHeight      = getScaleXTotalHeight();

		// calculate how many long ticks


		int numTicks = CalcNumTicks(mInternalRect.top, mInternalRect.bottom, fontHeight);


		// The tick gap starts from the decade of the range, or of the maximum itself when the
		// range is empty.
		float logScaleRange;
        if (scaleMax == scaleMin)
            logScaleRange = (float) Math.log10(scaleMax);
        else
        logScaleRange = (float) Math.log10(scaleMax - scaleMin);

        // 1 when the fractional part of the log is above 0.5, that is, when the range is more than
        // about 3.16 times its decade. The start gap is then one decade larger.
        int xIs5or10 = (logScaleRange % 1.0F) > 0.5 ? 1 : 0;

        float tickGap = logScaleRange;
        // Start gap is 10^(floor(log) + xIs5or10 - 1) / 2, which the loop below doubles before its
        // first use. For range 10: log 1.0, start gap 0.5, first try 1. For range 70: log 1.845,
        // xIs5or10 = 1, start gap 5, first try 10.
        tickGap = (float) Math.pow(10.0, (int) ( Math.floor(tickGap) + xIs5or10 ) - 1 ) / 2;
        float firstTickScale;
        float lastTickScale;

        // Doubles the gap until the number of ticks between the first and last tick fits numTicks.
        // For 0..10 with 20 ticks allowed, gap 1 gives 10 ticks and is accepted.
        do {
            tickGap *= 2;

			// The first and last ticks are multiples of the gap truncated toward zero, so for min
			// -3.7 and gap 1 the first tick is -3.
			firstTickScale = scaleMin == 0 ? 0 : (int) (scaleMin / tickGap) * tickGap;
            lastTickScale = scaleMax == 0 ? 0 : (int) (scaleMax / tickGap) * tickGap;
        } while( ((lastTickScale - firstTickScale) / tickGap ) > numTicks );

        int decimalPlaces = decimal;
        // Adds decimal places while the gap is finer than the current precision, up to 6. Gap 0.05
        // with 1 decimal: 0.05 < 0.1 gives 2, and 0.05 < 0.01 is false, so it stays at 2.
        while (( tickGap < Math.pow(10, -decimalPlaces)) && (decimalPlaces <= 5))
        	decimalPlaces ++;
        
        // Width of the widest label plus the header column for the rotated axis title.
        width = widthOfLongestWord(firstTickScale, lastTickScale, tickGap, decimalPlaces, plot!=null? plot.plotData.Scientific : false)+ titleScaleHeaderHeight;
        
        // The left scale gets 6 px of padding and never goes below the minimum width.
        if (isLeftScaleB) {
        	width  += 6;
        	width   = Math.max(calcMinScaleWidth()+ titleScaleHeaderHeight, width);
            rect    = new Rect(0, 0, width, getHeight()-scaleXTotalHeight);
            

        	// A new width must reach mInternalRect and the bitmap sizes before anything is drawn,
        	// hence the early false.
        	if (m_LeftMargin != (short)width) {
        		m_LeftMargin = (short)width;
        		return false;
        	}

            // The left scale owns the horizontal grid, so the grid bitmap is cleared and redrawn
            // with the left ticks.
            m_ShouldDrawHorizontalLines = true;
            // Colour 0 is fully transparent, so the plot layers show through wherever no grid line
            // is drawn.
            m_graphHorizontalAxesBitmap.eraseColor(0);
            // -1 as an ARGB int is opaque white.
            m_leftScaleBitmap.eraseColor(-1);

            // The coloured band excludes the header column, which stays white behind the rotated
            // label.
            RectF between = new RectF(rect);
            between.left += titleScaleHeaderHeight;
			m_leftScaleCanvas.drawRect(between, paint);
        } else {
        	// The right scale gets 12 px of padding.
        	width += 12;
        	width  = Math.max(calcMinScaleWidth()+ titleScaleHeaderHeight, width);

            rect   = new Rect(0, 0, width, getHeight()-scaleXTotalHeight);
            if (m_RightMargin!=(short)width) {
            	// The drawer is moved by the old width minus the new one, so it follows the right
            	// scale's left edge.
            	int delta = m_RightMargin-width; 
                m_mainWindow.moveGraphDrawerXDelta(delta);
            	m_RightMargin = (short)width;
            	return false;
            }
            // Right scale background, white as for the left.
            m_rightScaleBitmap.eraseColor(-1);
            RectF between = new RectF(rect);
            between.right -= titleScaleHeaderHeight;
            m_rightScaleCanvas.drawRect(between, paint);
        }

        // Label text of the branch: its name and unit, with a port suffix in the bar graph form.
        String scaleLabel = branch.getBranchLabelText(m_mainWindow.getString(R.string.infinity), m_mainWindow.getResources().getString(R.string.port), graphType==enGraphType.eBarGraph);
        drawYAxisLabel(isLeftScaleB, scaleLabel, width ,  titleScaleHeaderHeight , rect);
        
       
        
        
        // fill scale area
        if (isLeftScaleB) {
        	// Fills the corner block under the scale with two triangles: one in the Y plot's
        	// colour and one in the X axis colour.
        	drawLeftScaleUpperTriangle   (color,width,  titleScaleHeaderHeight ,  scaleXTotalHeight );
        	drawLeftScaleLowerTriangle   (width,  titleScaleHeaderHeight ,  scaleXTotalHeight);

        }
        else {
        	drawRightScaleUpperTriangle(color,width,  titleScaleHeaderHeight ,  scaleXTotalHeight);
        	drawRightScaleLowerTriangle(width,  titleScaleHeaderHeight ,  scaleXTotalHeight);

        }
     

        
        // Long ticks and labels come first, then the short half-step ticks.
        drawYLongTicks(isLeftScaleB, scaleMin, scaleMax, firstTickScale, tickGap, plotIndex, plot, (short)decimalPlaces,rect);

        drawYShortTicks(scaleMin, scaleMax,firstTickScale,tickGap, rect);

        // Cleared so that a right scale drawn next adds no grid lines and its short ticks go to
        // the right canvas.
        m_ShouldDrawHorizontalLines = false;

		return true;
	}

	/**
	 * Draws the axis label rotated along a vertical path that runs from a low point up to y = 0,
	 * so the text reads bottom to top. A label that fits is roughly centred on the scale's height.
	 * One longer than the plot height starts at the bottom, or for the iw locale is placed so that
	 * its end meets a point 14 px above the bottom.
	 */
	private void drawYAxisLabel(boolean isLeftScaleB,String scaleLabel,int width, int  titleScaleHeaderHeight ,  Rect rect)
	{
		 // An empty label draws nothing.
		 if (scaleLabel.length()>0) {
			int startingY = 0;
			int labelX,scaleX;
			// -16777216 is 0xFF000000, opaque black.
			paint = CMiLabDef.WinSetForeColor(paint, -16777216, 2, Paint.Style.FILL);

			Rect bounds = new Rect();
			paint.getTextBounds(scaleLabel, 0, scaleLabel.length(), bounds);



			Path path = new Path();
			// drawTextOnPath puts the baseline on the path, so shifting by a quarter of the text
			// height centres the glyphs in the header column.
			labelX = (titleScaleHeaderHeight / 2) + bounds.height() / 4;
			if (isLeftScaleB) {
				// mInternalRectHeight is the room the rotated label has.
				if(CMiLabDef.StringWidth(paint, scaleLabel) > mInternalRectHeight)
				{
					if (Locale.getDefault().getLanguage().compareToIgnoreCase("iw") == 0)
						startingY = getHeight() - 14 - CMiLabDef.StringWidth(paint, scaleLabel);

				}
				else
				{
					// The path starts startingY above the bottom, so for a label shorter than the
					// plot its middle falls about half a scale height up, shifted by 14 px.
					startingY = (rect.height() / 2) - bounds.width() / 2 + 14;
				}
				scaleX = labelX;
				// The path runs upward to 0, and the text follows it from the start point.
				path.moveTo(scaleX, getHeight() - startingY);
				path.lineTo(scaleX, 0);
				m_leftScaleCanvas.drawTextOnPath(scaleLabel, path, 0, 0, paint);
			} else {

				if(CMiLabDef.StringWidth(paint, scaleLabel) > mInternalRectHeight)
				{
					if (Locale.getDefault().getLanguage().compareToIgnoreCase("iw") == 0)
						startingY = getHeight() - 14 - CMiLabDef.StringWidth(paint, scaleLabel);

				}
				else
				{
					startingY = (rect.height() / 2) - bounds.width() / 2 + 14;
				}
				// On the right scale the header column is at the outer edge, so the path sits past
				// the ticks and labels.
				scaleX = labelX + width - titleScaleHeaderHeight;
				path.moveTo(scaleX, getHeight() - startingY);
				path.lineTo(scaleX, 0);

				m_rightScaleCanvas.drawTextOnPath(scaleLabel, path, 0, 0, paint);
			}


		}

	}

	/**
	 * Walks from firstTickScale upward by tickGap until the pixel row passes the top of the rect.
	 * Rows below the bottom are skipped but still advance the walk. On a log-scale plot, labels
	 * print log10 of the tick value.
	 */
	private void drawYLongTicks(boolean isLeftScaleB,float minVal, float maxVal,float firstTickScale, float tickGap, int plotIndex, CGraphPlot plot, short decimalPlaces, Rect rect)
	{
		// The loop counter is a double, so repeated additions of tickGap keep more precision than
		// floats.
		double scaleYval = firstTickScale;
		short y = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
		while (y>=mInternalRect.top) {
			if (y<=mInternalRect.bottom) {
				// Without a plot, the X plot's LogScale flag decides how labels print.
				if (plotIndex>=0)
					drawYLongTick(y,plot.plotData.LogScale ? log_func(scaleYval) : scaleYval,isLeftScaleB,decimalPlaces,rect);
				else
					drawYLongTick(y,m_XaxisPlotAndIndex.getPlot().plotData.LogScale ? log_func(scaleYval) : scaleYval,isLeftScaleB,decimalPlaces,rect);
				// Grid lines are drawn only in the pass that owns the grid, which is the left
				// scale pass.
				if (m_ShouldDrawHorizontalLines) {
					paint.setColor(lighterBlue);
					paint.setStrokeWidth(1.0f);
                    m_graphHorizontalAxesCanvas.drawLine(0, y, mInternalRect.right, y, paint);
                    }
			}
            scaleYval += tickGap;
			y = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
        }
    }

	/**
	 * Draws minor ticks, using m_ShouldDrawHorizontalLines to decide between the left scale with
	 * grid lines and the right scale alone.
	 */
	private void drawYShortTicks(float minVal, float maxVal,float firstTickScale, float tickGap,  Rect rect)
	{
		double scaleYval = firstTickScale;
		short y = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
		// First minor tick halfway between the first long tick and the next one, at least 1 px
		// above the first.
		short yshort = (short) (y - Math.max(1,(short) (y - (short) GraphUtils.RealYToPtY(firstTickScale + tickGap, mInternalRect, minVal, maxVal))) / 2);

		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE ,1 , Paint.Style.FILL);
		// Pixel rows grow downward, so the walk ends when the row passes the top of the rect.
		while (yshort>=mInternalRect.top) {
			if (yshort<=mInternalRect.bottom) {
				if (m_ShouldDrawHorizontalLines)
				{
					m_leftScaleCanvas.drawLine(rect.right, yshort, rect.right - 2, yshort, paint);

					paint.setColor(veryLightGray);
					m_graphHorizontalAxesCanvas.drawLine(0, yshort, mInternalRect.right, yshort, paint);
				}
				else
					m_rightScaleCanvas.drawLine(rect.left, yshort, rect.left + 2, yshort, paint);
			}
			scaleYval += tickGap;
			yshort = (short) GraphUtils.RealYToPtY(scaleYval, mInternalRect, minVal, maxVal);
		}
    }

	/**
	 * The corner block at the bottom of the left scale is split along its diagonal. This upper
	 * triangle takes the Y plot's colour, and drawLeftScaleLowerTriangle fills the other half with
	 * the X axis colour.
	 */
	private void drawLeftScaleUpperTriangle(int color, int width, int titleScaleHeaderHeight, int scaleXTotalHeight) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		Path path = new Path();
		// The vertices are the header column's bottom-left, the scale's inner edge at the same
		// row, and the header column at the title strip's top.
		path.moveTo(titleScaleHeaderHeight, getHeight() - scaleXTotalHeight);
		path.lineTo(width, getHeight() - scaleXTotalHeight);
		path.lineTo(titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.close();
		m_leftScaleCanvas.drawPath(path, paint);
	}

	private void drawRightScaleUpperTriangle(int color,int width,  int titleScaleHeaderHeight ,  int scaleXTotalHeight)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		Path path = new Path();
		path.moveTo(0, getHeight() - scaleXTotalHeight);
		path.lineTo(width - titleScaleHeaderHeight, getHeight() - scaleXTotalHeight);
		path.lineTo(width - titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.close();
		m_rightScaleCanvas.drawPath(path, paint);


	}

	/**
	 * Lower half of the corner block, in the X axis colour.
	 */
	private void drawLeftScaleLowerTriangle(int width,  int titleScaleHeaderHeight ,  int scaleXTotalHeight)
	{
		paint.setStyle(Paint.Style.FILL);
		// The dummy time plot has index -1, so on the time axis the triangle uses
		// scaleDefaultColor.
		paint.setColor(m_XaxisPlotAndIndex.isPlotExists() ? m_XaxisPlotAndIndex.getPlot().plotData.PlotColor : scaleDefaultColor);
		Path path = new Path();
		path.moveTo(titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.lineTo(width, getHeight() - titleScaleHeaderHeight);
		path.lineTo(width, getHeight() - scaleXTotalHeight);
		path.close();
		m_leftScaleCanvas.drawPath(path, paint);


	}

	private void drawRightScaleLowerTriangle( int width,  int titleScaleHeaderHeight ,  int scaleXTotalHeight)
	{
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(m_XaxisPlotAndIndex.isPlotExists() ? m_XaxisPlotAndIndex.getPlot().plotData.PlotColor : scaleDefaultColor);
		Path path = new Path();
		path.moveTo(0, getHeight() - scaleXTotalHeight);
		path.lineTo(0, getHeight() - titleScaleHeaderHeight);
		path.lineTo(width - titleScaleHeaderHeight, getHeight() - titleScaleHeaderHeight);
		path.close();
		m_rightScaleCanvas.drawPath(path, paint);

	}

	/**
	 * Returns the pixel width of the widest tick label between firstTickScale and lastTickScale,
	 * plus 6. Only labels whose row lands inside the rect are measured, so drawYScale can size the
	 * scale before drawing it.
	 */
	private int widthOfLongestWord( float firstTickScale, float lastTickScale, float tickGap, int decimals, boolean scientific)
	{
		double i = firstTickScale;
		String txt;
		int    res = 0;
		int    ycoord;

		// Same stepping as the tick walk, so the measured labels are the ones that get drawn.
		while (i<=lastTickScale) {
			// Near-zero values are measured as 0, matching drawYLongTick.
			if (Math.abs(i)<0.000001f) i = 0;
			// The first and last ticks are used as the mapping bounds here, so every stepped value
			// lands inside the rect.
			ycoord = (short)GraphUtils.RealYToPtY(i, mInternalRect, firstTickScale, lastTickScale);
			if ((ycoord>=mInternalRect.top) && (ycoord<mInternalRect.bottom+1))
			{
				txt    = CMiLabDef.Double2String_simple(i,decimals);
				paint.getTextBounds(txt, 0, txt.length(), strTextBoundsRect);
				// 6 px of padding per label.
				res    = Math.max(res,strTextBoundsRect.width()+6);
			}
			i += tickGap;
		}
		return res;
	}

	double log_func(double a)
	{
		return Math.log10(a);
	}

    /**
     * Draws the bar graph's X strip: 1-based sample numbers under each bar position, with "<<" at
     * the left end and ">>" at the right. left true numbers from m_scaleXMinBar; otherwise
     * numbering starts at the first plot's draw index. Without a visible plot only the background
     * is painted.
     */
    public void drawXScaleBar(int numberOfBars,boolean left,boolean paintNumbers) {
        if (!isVisibleGraphPlotExists())
        {
            paint = CMiLabDef.WinSetForeColor(paint, scaleDefaultColor, 2, Paint.Style.FILL);
            m_ScaleXValuesCanvas.drawRect(0, 0, mInternalRect.width(), CMiLabDef.getFontHeight(paint) + 9 + 1, paint);
            return;
        }

        // The strip is cleared and repainted only for a full repaint or a page change; an
        // incremental call adds labels over the existing ones.
        if (paintNumbers || left)
        {
            m_ScaleXValuesBitmap.eraseColor(0);
            paint = CMiLabDef.WinSetForeColor(paint, scaleDefaultColor, 2, Paint.Style.FILL);
            m_ScaleXValuesCanvas.drawRect(0, 0, mInternalRect.width(), CMiLabDef.getFontHeight(paint) + 9 + 1, paint);
        }

        // First label centred under the first bar: 10 px inset plus half of the 50 px bar width.
        int x = m_left + 10 + 25;
        int baseLine = 0;
        String str;
        paint = CMiLabDef.WinSetForeColor(paint, -1, 2, Paint.Style.FILL);
        // "<<" is drawn at x 0, vertically centred in the strip.
        m_ScaleXValuesCanvas.drawText("<<", 0,(((int) (getScaleXValuesHeight() +CMiLabDef.getFontHeight(paint)) / 2)), paint);
        // left true restarts numbering at the current page's first bar.
        int firstBar = ( left ? m_scaleXMinBar :m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex());
        
        // numberOfBars of -1 or 0 draws no labels.
        for (int i = firstBar; i < (firstBar+numberOfBars); i++) {
            // Sample numbers shown to the user start at 1.
            str = String.valueOf(i + 1);
            int width = CMiLabDef.StringWidth(paint, str);
            m_ScaleXValuesCanvas.drawLine(x, baseLine + 2, x, baseLine + 8, paint);
            m_ScaleXValuesCanvas.drawText(str, x - (width / 2), baseLine + CMiLabDef.getFontHeight(paint) + 9, paint);
            // Next bar: 50 px wide plus a 10 px gap.
            x += 60;
        }
        // ">>" is right-aligned to the plot area's width.
        m_ScaleXValuesCanvas.drawText(">>", mInternalRectWidth - CMiLabDef.StringWidth(paint, ">>"),(((int) (getScaleXValuesHeight() +CMiLabDef.getFontHeight(paint)) / 2)), paint);
    }

	/**
	 * Redraws the X value strip and the vertical grid for the X axis plot's current range. A long
	 * tick gap is chosen so that the labels fit, then long and short ticks are drawn.
	 */
	private void drawXScale() {

        // The vertical grid is fully redrawn every time.
        m_graphVerticalAxesBitmap.eraseColor(0);
        // The strip takes the X plot's colour, or scaleDefaultColor on the time axis.
        m_ScaleXValuesBitmap.eraseColor(
                (m_XaxisPlotAndIndex.isPlotExists() ?  m_XaxisPlotAndIndex.getPlot().plotData.PlotColor : scaleDefaultColor));


		// The X range comes from the X axis plot, which is the dummy time plot when no sensor is
		// chosen.
		float firstTickScale = m_XaxisPlotAndIndex.getPlot().getMinScale();
        float scaleB = m_XaxisPlotAndIndex.getPlot().getMaxScale();
        float scaleE;

        // -Float.MAX_VALUE as the maximum means the range was never set, so 0..10 is shown.
        if (scaleB == -Float.MAX_VALUE) {
			firstTickScale = 0;
			scaleE         = 10;
        }
        else {
        	// An empty range is widened by 0.1, so the tick maths never takes the log of 0.
        	if (firstTickScale == scaleB)
        		scaleE = (float) (scaleB + 0.1);
			else scaleE = scaleB;
        }

		// The label name also sets m_xScaleDisplayUnitConvert, which the long ticks use below.
		buildXScaleLabelName(scaleE);
		// A sample label for the largest value is formatted and measured to estimate how wide a
		// tick label is.
		String format = createDateFormatString(CMiLabDef.GetExperimentInterval(getRateOfBranchExcludeGps()), scaleE,
                (short)1, (int)m_XaxisPlotAndIndex.getPlot().getMaxScale(),0);
        int fBarWidth = CMiLabDef.StringWidth(paint, format);



		// 25 px of spacing is added to the measured label.
		fBarWidth += 25;

        int sclHeadLen = fBarWidth;



        // The title is redrawn here so that a change of unit reaches the screen.
        drawXAxisTitle();

		// Range 100 gives tempScale 2, so the start gap is 10^1 / 2 = 5, doubled to 10 on the
		// first pass.
		int tempScale = Math.round((float) Math.log10(scaleE - firstTickScale));
		// For an 800 px plot and an 85 px label: 800 / 95 = 8, plus 1 gives 9 ticks.
		int numberOfTicks = ( mInternalRectWidth / (sclHeadLen + 10)) + 1;

		// Halved because the loop doubles it before its first use.
		double tickGap = Math.pow(10, tempScale - 1) / 2;

		double firstTickScaleX;
		double lastTickScaleX;

		// For range 100 with 9 ticks allowed, gap 10 gives 10 ticks, which is too many, so gap 20
		// gives 5 and stops.
		do {
			tickGap *= 2;

			// Tick values are truncated toward zero to multiples of the gap.
			firstTickScaleX = (float) (firstTickScale == 0 ? 0 : (int) (firstTickScale / tickGap) * tickGap);
			lastTickScaleX = (float) (scaleE == 0 ? 0 : (int) (scaleE / tickGap) * tickGap);


		} while( (( lastTickScaleX - firstTickScaleX ) / tickGap ) > numberOfTicks );

        // Pixel position of the first tick and the pixel spacing between ticks; the rest are
        // placed by adding this spacing.
        int  ileft        = GraphUtils.RealXToPtX(firstTickScaleX, mInternalRect, firstTickScale, scaleE);
        int  iright       = GraphUtils.RealXToPtX(firstTickScaleX+tickGap,mInternalRect,firstTickScale,scaleE);
        // One gap converted to pixels, used as a constant step so that ticks never drift apart
        // from rounding.
        int  delta        =  iright-ileft;

        // Long ticks carry labels.
        drawXLongTicks(firstTickScaleX, lastTickScaleX, ileft,delta,tickGap);

        // Short ticks start half a gap after the first long tick and keep the same spacing.
        drawXShortTicks(ileft+delta/2, iright-ileft);

    }

	/**
	 * Clears the title strip to white and draws the X title centred. m_xHeaderLen is measured here
	 * for DisplayCursorPosition.
	 */
	protected void drawXAxisTitle() {
		// -1 as an ARGB int is opaque white.
		m_ScaleXTitleBitmap.eraseColor(-1);
		// An empty title leaves only the white strip.
		if (m_xScaleHeaderStr.length() > 0) {
			// Sets the paint to opaque black and measures the title in one step; the same paint
			// then draws it.
			m_xHeaderLen = CMiLabDef.StringWidth(paint = CMiLabDef.WinSetForeColor(paint, -16777216, 2, Paint.Style.FILL), m_xScaleHeaderStr);
			m_ScaleXTitleCanvas.drawText(m_xScaleHeaderStr, (m_ScaleXTitleCanvas.getWidth() - m_xHeaderLen) / 2,
                    (((int) (getTitleScaleHeaderHeight() + CMiLabDef.getFontHeight(paint)) / 2) - 1), paint);
        }
    }

	/**
	 * Draws the labelled ticks in the value strip and full-height grid lines, starting at pixel
	 * iFirst and stepping dxWin pixels per dxData data units. Labels are converted to the display
	 * unit first.
	 */
	private void drawXLongTicks(double xMin, double xMax, int iFirst, int dxWin, double dxData) {
		// convert the first value and the step between ticks to the display units
		double xStart = xMin, div = 1.0;
		// Both the start value and the step are divided, so labels and spacing stay consistent;
		// for example, ticks every 600 s become every 10 min.
		switch (m_xScaleDisplayUnitConvert) {
			// from msec to seconds
			case eFromMillisToSeconds:
				div = 1000.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from msec to minutes
			case eFromMillisToMinutes:
				div = 60000.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from seconds to minutes
			case eFromSecondsToMinutes:
				div = 60;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from seconds to hours
			case eFromSecondsToHours:
				div = 3600.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from minutes to hours
			case eFromMinutes2Hours:
				div = 60.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// no scaling of the data
			case eNoConversion:
				break;
		}

		String text;

		// Tick marks and labels in the strip are white; grid lines switch to lighterBlue and back.
		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE,2, Style.FILL );
		int fontHeight =  CMiLabDef.getFontHeight(paint);

		text = "";
		// Baseline of the labels: one font height plus 9 px below the top of the strip.
		int textY = fontHeight+7+2 ;
		int iCurrent = iFirst;
		int decDigits = 2 ;
		// calculate the number of digits after the dot to print, based on the current difference between graph points

		double diffMultiplier = 1.0;
		// On the time axis with a visible plot, tick values are multiplied by the rate's
		// TimeMultiplier, so the labels show time.
		if ( m_XaxisPlotAndIndex.getPlotIndex() == -1 && isVisibleGraphPlotExists())
		{
			diffMultiplier = CMiLabDef.GetExperimentInterval(getRateOfBranchExcludeGps()).TimeMultiplier;
		}

		// in the next line we add 2 to the calculation, so that it would show 2 digits when it's required - when interval are low
		decDigits = this.m_IsManualSampling && m_XaxisPlotAndIndex.getPlotIndex() == -1 ? 0 : (int) Math.max(2,
				-Math.log10((double) (xMax*diffMultiplier - xMin*diffMultiplier)) + 2);
		// Decimals come from -log10(range) + 2, at least 2 and at most 5. Range 0.01 gives 4;
		// range 1000 gives -1 and so 2. Manual sampling on the time axis gives 0 decimals for
		// sample numbers.
		decDigits = Math.min(decDigits, 5);//avoid strange results for REALLY low ranges

		// Ticks left of the rect are stepped over without drawing, so the label values stay
		// aligned with their positions.
		while (iCurrent <= mInternalRect.right)
		{
			// Only positions at or right of the rect's left edge are drawn.
			if ( iCurrent >= mInternalRect.left ) {

				// draw a small tick - downwards from the top rect
				m_ScaleXValuesCanvas.drawLine(iCurrent, 2, iCurrent, 8, paint);

				// The label is centred on the tick by subtracting half its width.
				text = CMiLabDef.Double2String_simple((xStart * diffMultiplier), decDigits);
				m_ScaleXValuesCanvas.drawText(text, iCurrent - (CMiLabDef.StringWidth(paint, text) / 2), textY, paint);

				// draw a long readable tick over the entire graph
				paint = CMiLabDef.WinSetForeColor(paint, lighterBlue, 1, Style.FILL);
				// Grid line across the full height of the plot area.
				m_graphVerticalAxesCanvas.drawLine(iCurrent, mInternalRect.top, iCurrent, mInternalRect.bottom, paint);
				paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 2, Style.FILL);
			}
			// iCurrent is the screen position of the next tick
			iCurrent = iCurrent + dxWin;
			// The data value advances in step with the pixel position.
			xStart += dxData;
		}

	}

	/**
	 * Draws 2 px minor marks in the strip and light grid lines, every dxWin pixels starting at
	 * iFirst. The loop ends at the first position outside the rect.
	 */
	private void drawXShortTicks(int iFirst, int dxWin) {
		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 1, Style.FILL);
		int iCurrent = iFirst;
		// Both bounds are tested, so a start beyond the right edge draws nothing.
		while (iCurrent >= mInternalRect.left && iCurrent <= mInternalRect.right) {
			m_ScaleXValuesCanvas.drawLine(iCurrent, 2, iCurrent, 4, paint);
			//
			paint = CMiLabDef.WinSetForeColor(paint, veryLightGray,0, Style.FILL);
			// Grid stroke width 0 is a hairline.
			m_graphVerticalAxesCanvas.drawLine(iCurrent, mInternalRect.top, iCurrent, mInternalRect.bottom, paint);
			paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 1, Style.FILL);

			iCurrent += dxWin;
		}
	}

	/**
	 * Builds the X title and the tick unit conversion from the X axis choice and the largest X
	 * value. Fourier data gets a frequency title; the time axis gets a unit that grows with the
	 * experiment's length; a sensor X axis uses its branch label.
	 */
	private void buildXScaleLabelName(float maxDataXvalue) {
		int numberOfBranches;
		int theSmallDisplayUnit = 0;
		CDataBranch xBranch;

		// The dummy time plot's branch stands for time whenever no sensor is chosen.
		xBranch = m_XaxisPlotAndIndex.getPlot().dataBranch;

        /*
         * if 1 or more branches exist and the first branch is FFT - the X axis shows the frequency
         */
        numberOfBranches = mGraphPlotsInUse.size();
        // Only the first plot is checked; when it is a Fourier function the X axis is frequency in
        // Hz.
        if (numberOfBranches > 0 && mGraphPlotsInUse.get(0).dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER) {
            m_xScaleHeaderStr = m_mainWindow.getResources().getString(R.string.Frequency) + "(" + getResources().getString(R.string.Hz) + ")";
            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
            return;
        }
        //
        // choices are time based
        //
        // check: if what we have is the time branch

        if (xBranch == m_DummyPlotAndIndex.getPlot().dataBranch) {
            // Manual sampling and bar graphs count samples, so no unit is added.
            if (m_IsManualSampling || graphType == enGraphType.eBarGraph) {
                m_xScaleHeaderStr = xBranch.getBranchName();
                m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                return;
            } else {
                // Codes 2 to 5 map to ms, sec, min and hrs in getTimeUnitString; 3 is the default
                // here.
                theSmallDisplayUnit = 3;    // TIME IS IN SEC
                // Without a rate the title stays in seconds.
                if (mGraphPlotsInUse.size() > 0 && mGraphPlotsInUse.get(0).dataBranch.getRate() != null)
                {
                    EnumExperimentRate theRate = mGraphPlotsInUse.get(0).dataBranch.getRate();

                    // Converts the largest X value, in samples, to the rate's time unit.
                    double timeMultiplier = CMiLabDef.GetExperimentInterval(theRate).TimeMultiplier;

                    // Hourly data is already in hours.
                    if (theRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR) {
                        ///No conversion is required
                        m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                        // Unit code 5 is hours.
                        theSmallDisplayUnit = 5;
                    } else if (theRate.ordinal() <= EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal()) {
                        // if more than one day - convert to hours
                        if (maxDataXvalue * timeMultiplier > 60 * 24) {
                            // Minute-based rates: more than 1440 (60 * 24) minutes switches the
                            // axis to hours.
                            theSmallDisplayUnit = 5;
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eFromMinutes2Hours;
                        } else {
                            // Otherwise the values stay in minutes.
                            theSmallDisplayUnit = 4;
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                        }
                    } else if (theRate.ordinal() <= EnumExperimentRate.RATE_CODE_1000_PER_SECOND.ordinal()) {

                        // if more than one day - convert to hours
                        if (maxDataXvalue * timeMultiplier > 60 * 60 * 24) {
                            // Second-based rates: more than 86400 s shows hours, and more than
                            // 3600 s shows minutes. For example, 5000 samples at 1 s each gives
                            // 5000 > 3600, so minutes.
                            theSmallDisplayUnit = 5;// hours
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eFromSecondsToHours;
                        }
                        // one hour !!!
                        else if (maxDataXvalue * timeMultiplier > 60 * 60) {
                            // Unit code 4 is minutes.
                            theSmallDisplayUnit = 4;// mm
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eFromSecondsToMinutes;
                        } else {
                            // Up to an hour the labels stay in seconds, with unit code 3.
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                        }

                    } else if (theRate.ordinal() >= EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal()) {
                        // The fastest rates keep seconds with no conversion.
                        m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                    }
                }
                // The title is the branch name followed by the unit in parentheses.
                m_xScaleHeaderStr = xBranch.getBranchName() + " (" + getTimeUnitString((short) theSmallDisplayUnit) + ')';
            }
        }
// this is a standard caption - and not the Time one
        else
        {
            // The X plot's own label is used for a sensor X axis.
            m_xScaleHeaderStr = xBranch.getBranchLabelText(m_mainWindow.getString(R.string.infinity),
                    m_mainWindow.getResources().getString(R.string.port), graphType == enGraphType.eLineGraph);
        }
    }

	/**
	 * Codes 2 to 5 map to the ms, sec, min and hrs strings; any other code gives an empty string.
	 */
	private String getTimeUnitString(short unit) {
		String time = "";
		// The unit codes come from buildXScaleLabelName.
		switch (unit) {
			case 2://MILLISEC:
				time = getResources().getString(R.string.ms);
				break;
			case 3://SEC:
				time = getResources().getString(R.string.sec);
				break;
			case 4://MIN:
				time = getResources().getString(R.string.min);
				break;
			case 5://HOURS:
				time = getResources().getString(R.string.hrs);
				break;
		}
		return (time);
	}

    ////Default time X is 0-10
	private void resetDefaultXAxisPlot() {
		// Resets the dummy X plot to a 0..10 sample and sensor range.
		CGraphPlot xPlot = m_DummyPlotAndIndex.getPlot();
		xPlot.dataBranch.setBranchMinSample(0.0f);
		xPlot.dataBranch.setBranchMaxSample(10.0f);
		xPlot.dataBranch.setSensorMinVal(0.0f);
		xPlot.dataBranch.setSensorMaxVal(10.0f);
        // The line graph time axis uses a 1-per-second rate and the Time name. Manual sampling and
        // bar graphs use the manual rate and the sample number name.
        if (!m_IsManualSampling && graphType != enGraphType.eBarGraph) {
            xPlot.dataBranch.setBranchName(getResources().getString(R.string.Time), 0);
            xPlot.dataBranch.m_enRate = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;
        } else {
            xPlot.dataBranch.setBranchName(getResources().getString(R.string.SampleNumber), 0);
            xPlot.dataBranch.m_enRate = EnumExperimentRate.RATE_CODE_MANUAL;
        }
        // The scale also starts at 0..10, so the first draw shows this default.
        xPlot.setMinMaxScales(0.0f, 10.0f);
	}

	/**
	 * Sets up the dummy time plot and the gesture detectors. This has to run before any experiment
	 * is added, because the X axis logic relies on the dummy plot existing.
	 */
	public void init (Context context )
	{
		// Stored in a static, so the latest loaded value is shared by all instances.
		scaleDefaultColor = getResources().getColor(R.color.scale_defaut_color);
        // The view must be created from a CMainWindow context.
        m_mainWindow = (CMainWindow) context ;
        // onTouch receives every touch and feeds the gesture detectors itself.
        setOnTouchListener(this);
        ///xaxis plot has no values, only min and max
        CGraphPlot newPlot = new CGraphPlot(new CDataBranch(-1, m_mainWindow.m_logic.m_dataManager,
                null, CMiLabDef.enDataOrigen.TIME, false), Color.BLACK);
        // Index -1 makes the time axis report no real plot. Code that needs time checks for index
        // -1 and reads X values from each plot's own X array.
        m_DummyPlotAndIndex = new PlotAndIndex(newPlot, -1);
        // Gives the dummy branch its own Y array.
        newPlot.dataBranch.YArray = new CLogic.SensorData(-1);
        // The range and name are set before the plot becomes the X axis, so SetXAxisMinMax sees
        // 0..10.
        resetDefaultXAxisPlot();

        ///Set Dummy plot as the default X axis
        SetXAxisPlotData(m_DummyPlotAndIndex);
        // Builds the initial title from the dummy plot.
        buildXScaleLabelName(m_DummyPlotAndIndex.getPlot().getMaxScale());
        // Line graph by default; loading an experiment may change it.
        graphType = enGraphType.eLineGraph;

        // Set to -1 at start.
        yScaleIndex = -1;
        m_Cursor1Data.clear();
        m_Cursor2Data.clear();
        paint.setAntiAlias(true);

        // The listeners are inner classes that read this view's state directly.
        m_gestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Runs on layout; a zero size is ignored because the bitmaps cannot be created with it.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both sides must be positive for the bitmaps.
        if (w > 0 && h > 0) {
            // Text size is set first, because every strip height is derived from the font height.
            paint.setTextSize(m_mainWindow.m_defaultTextSize);
            // true, true keeps the Y scale bitmaps, whose sizes only drawYScale changes.
            updateNewInternalGraphBoundaries(true, true);
            setDrawMode(enUpdateType.kUpdateFromScratch);

        }
    }

    /**
     * Recomputes the plot area from the current margins and the font-based strip heights, passes
     * the margins to the main window and the prediction view, and reattaches the bitmaps. The
     * flags tell which Y scale bitmaps can keep their size.
     */
    private void updateNewInternalGraphBoundaries(boolean isLeftUnchanged, boolean isRightUnchanged) {
        // Value strip height is the font height plus 10 px, the same value as
        // getScaleXValuesHeight.
        int scaleXValuesHeight = CMiLabDef.getFontHeight(paint) + 7 + 2 + 1;
        int scaleXTitleHeight = getTitleScaleHeaderHeight() ;
        // With a 20 px font: 30 px of values plus a 40 px title gives 70 px.
        int totalBottomMarginNeeded = scaleXValuesHeight + scaleXTitleHeight;
        // The main window lays out around the graph using these margins.
        m_mainWindow.setGraphViewLeftBottomMargins(m_LeftMargin, totalBottomMarginNeeded);
        // The rect's origin is 0,0 in bitmap coordinates; the margins are applied only when
        // compositing.
        mInternalRect.set(0, 0, getWidth() - m_RightMargin - m_LeftMargin, getHeight() - totalBottomMarginNeeded);
        mInternalRectWidth = mInternalRect.width();
        mInternalRectHeight = mInternalRect.height();
        // Bitmaps are resized to the new rect.
        createAndAttachInternalRectBitmaps(isLeftUnchanged, isRightUnchanged);
        PredictionGraphView predictionWindow = m_mainWindow.getPredictionGraphWindow();
        // The prediction overlay is aligned with the same margins.
        if (null != predictionWindow) {
            predictionWindow.setGraphMargins(m_LeftMargin, totalBottomMarginNeeded, m_RightMargin);
        }
    }

    /**
     * Attaches each layer's bitmap to its canvas at the new size. Playback keeps the grid bitmaps;
     * Y scale bitmaps are resized only for a side whose width changed.
     */
    private void createAndAttachInternalRectBitmaps(boolean isLeftUnchanged, boolean isRightUnchanged) {
        // Playback skips the grid bitmaps.
        if (!m_isPlayBack) {
            m_graphVerticalAxesBitmap = ImageUtils.attachBitmapToCanvas(m_graphVerticalAxesBitmap,
                    m_graphVerticalAxesCanvas, mInternalRectWidth, mInternalRectHeight);
            m_graphHorizontalAxesBitmap = ImageUtils.attachBitmapToCanvas(m_graphHorizontalAxesBitmap,
                    m_graphHorizontalAxesCanvas, mInternalRectWidth, mInternalRectHeight);
            // A new horizontal grid bitmap is empty, so the next left scale pass must draw the
            // grid again.
            m_ShouldDrawHorizontalLines = true;
        }
        m_cursorBitmap = ImageUtils.attachBitmapToCanvas(m_cursorBitmap,
                m_cursorCanvas, mInternalRectWidth, mInternalRectHeight);
        m_graphFirstScaleGroupBitmap = ImageUtils.attachBitmapToCanvas(m_graphFirstScaleGroupBitmap,
                m_graphFirstScaleGroupCanvas, mInternalRectWidth, mInternalRectHeight);
        m_graphSecondScaleGroupBitmap = ImageUtils.attachBitmapToCanvas(m_graphSecondScaleGroupBitmap,
                m_graphSecondScaleGroupCanvas, mInternalRectWidth, mInternalRectHeight);
        m_graphRestOfScaleGroupsBitmap = ImageUtils.attachBitmapToCanvas(m_graphRestOfScaleGroupsBitmap,
                m_graphRestOfPlotsCanvas, mInternalRectWidth, mInternalRectHeight);
        // A zero margin would give a zero-width bitmap, so an empty side is left alone.
        if (m_LeftMargin > 0 && !isLeftUnchanged) {
            m_leftScaleBitmap = ImageUtils.attachBitmapToCanvas(m_leftScaleBitmap, m_leftScaleCanvas, m_LeftMargin, getHeight());
        }
        if (m_RightMargin > 0 && !isRightUnchanged) {
            m_rightScaleBitmap = ImageUtils.attachBitmapToCanvas(m_rightScaleBitmap, m_rightScaleCanvas, m_RightMargin, getHeight());
        }
        // The X strips span the plot area's width, between the two scales.
        m_ScaleXValuesBitmap = ImageUtils.attachBitmapToCanvas(m_ScaleXValuesBitmap,
                m_ScaleXValuesCanvas, getWidth() - m_RightMargin - m_LeftMargin, getScaleXValuesHeight());
        m_ScaleXTitleBitmap = ImageUtils.attachBitmapToCanvas(m_ScaleXTitleBitmap,
                m_ScaleXTitleCanvas, getWidth() - m_RightMargin - m_LeftMargin, getTitleScaleHeaderHeight());
    }

    /**
     * Copies the plot and index into the existing holder, applies the plot's range through
     * SetXAxisMinMax, and makes the plot the X scale group's member.
     */
    private void SetXAxisPlotData(PlotAndIndex xAxisPlotAndIndex) {

        // The holder object is kept and its contents replaced, so other references to
        // m_XaxisPlotAndIndex see the change.
        m_XaxisPlotAndIndex.setPlotAndIndex(xAxisPlotAndIndex.getPlot(), xAxisPlotAndIndex.getPlotIndex());
        // SetXAxisMinMax returns early when the range is unchanged.
        SetXAxisMinMax(m_XaxisPlotAndIndex.getPlot().getMinScale(),
                m_XaxisPlotAndIndex.getPlot().getMaxScale());
        // setXScalePlot ignores plots whose own index is -1, such as the dummy.
        mScalesManager.setXScalePlot(xAxisPlotAndIndex.getPlot());

    }

	/**
	 * The group index is looked up by branch key, so it is null when the plot has no scale group.
	 */
	public void setFirstDisplayedPlotData(CGraphPlot displayedPlot, int displayedPlotIndex) {
		m_FirstDisplayedPlotAndIndex.setPlotAndIndex(displayedPlot,displayedPlotIndex);
        // drawLines compares group indexes with this value to choose the first scale group's
        // canvas.
        mScalesManager.setFirstDisplayedGroupIndexByBranchKey(displayedPlot.dataBranch.getBranchKey());
	}

    /**
     * Also sets the group drawn on the second scale group canvas.
     */
    private void setSecondDisplayedPlotData(CGraphPlot displayedPlot, int displayedPlotIndex) {
        m_SecondDisplayedPlotAndIndex.setPlotAndIndex(displayedPlot, displayedPlotIndex);
        mScalesManager.setSecondDisplayedGroupIndexByBranchKey(displayedPlot.dataBranch.getBranchKey());
    }

/*
 * Draws the plots of every scale group: the first displayed group, the second displayed group,
 * and the rest of the groups, each on its own canvas.
 */
	void drawLines( boolean shouldDrawFromScratch )
	{
		/*
		 * a few modification flags
		 */

		boolean shouldRedrawRestOfGroups = false ;

        // A full draw clears all three plot layers and resets every plot's draw index to 0, so
        // each plot is drawn again from its first sample.
        if (shouldDrawFromScratch) {
			eraseScaleGroupsBitmaps();
		}
		// nothing is drawn here while the prediction graph is shown
        if (m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE)
            return;

		// An incremental draw still clears the shared layer of the other groups if any of their
		// plots was reset to index 0, because those plots must be redrawn whole.
		if ( !shouldDrawFromScratch && mScalesManager.shouldRedrawRestOfGroups())
		{
			m_graphRestOfPlotsCanvas.drawColor ( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );
			shouldRedrawRestOfGroups = true ;
		}
		int scaleGroupIndex ;
		// Stops as soon as a plot's drawing reports a Y scale change. The full redraw that follows
		// will draw the remaining groups with the new scale.
		for ( scaleGroupIndex = 0 ; scaleGroupIndex < mScalesManager.getGroupsArray().size() && !YAxisScaleChanged; scaleGroupIndex ++ )
		{

            // Each group goes to one of three layers, so a one-side Y pan or zoom can transform a
            // single layer.
            if (mScalesManager.firstDisplayedGroupIndexEquals(scaleGroupIndex)) {
                ScaleGroup group = (ScaleGroup) mScalesManager.getGroupsArray().get(scaleGroupIndex);

                Canvas activeGroup = m_graphFirstScaleGroupCanvas;

                boolean shouldDraw = false;
                // A plot reset to index 0 inside this group means its old pixels are stale, so the
                // layer is cleared and every plot in it starts again from 0.
                if (!shouldDrawFromScratch &&
                        group.shouldRedrawPlotsInGroup())

                {
                    shouldDraw = true;
                    activeGroup.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }

                // Plots are found through their branch keys.
                for (Object branchKey : group.getPlotBranchKeysInGroup()) {
                    // The lookup searches mExperimentGraphPlots.
                    int displayedPlotIndex = getPlotIndexByBranchKey((Integer) branchKey);
                    // The X axis plot is the horizontal coordinate, not a curve.
                    if (displayedPlotIndex == m_XaxisPlotAndIndex.getPlotIndex()) {
                        continue;
                    }
                    // check if a scale changed while we were drawing
                    if (YAxisScaleChanged)
                        break;

                    CGraphPlot curPlot = getSensorPlot(displayedPlotIndex);

                    // After the layer was cleared, each plot must start from its first sample.
                    if (shouldDraw)
                        curPlot.setOnDrawIndex(0);

                    // Hidden plots are skipped, as are plots with no processed samples beyond what
                    // is already drawn.
                    if (! curPlot.dataBranch.DisplayedOnGraph ||
                            curPlot.getProcessedDataSize() <= curPlot.getOnDrawIndex())
                        continue;

                    // Draws from the plot's draw index to its last processed sample.
                    DrawSensorLine(curPlot, activeGroup);
                }
            } else if ( mScalesManager.secondDisplayedGroupIndexEquals(scaleGroupIndex) ){

                // Second displayed group goes to its own layer.
                ScaleGroup group = (ScaleGroup) mScalesManager.getGroupsArray().get(scaleGroupIndex);

                Canvas activeGroup = m_graphSecondScaleGroupCanvas;

                boolean shouldDraw = false ;

                if ( !shouldDrawFromScratch &&
                        group.shouldRedrawPlotsInGroup())

                {
                    shouldDraw = true ;
                    activeGroup.drawColor ( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );
                }

                for (Object branchKey : group.getPlotBranchKeysInGroup())
                {
                    int displayedPlotIndex = getPlotIndexByBranchKey((Integer) branchKey);

                    if (displayedPlotIndex == m_XaxisPlotAndIndex.getPlotIndex()) {
                        continue;
                    }
                    // check if a scale changed while we were drawing
                    if ( YAxisScaleChanged )
                        break ;

                    CGraphPlot curPlot = getSensorPlot(displayedPlotIndex);

                    if (shouldDraw)
                        curPlot.setOnDrawIndex(0);

                    if (! curPlot.dataBranch.DisplayedOnGraph ||
                            curPlot.getProcessedDataSize() <= curPlot.getOnDrawIndex())
                        continue;

                    DrawSensorLine(curPlot, activeGroup);
                }
            }
			else
			{
                // All other groups share one layer.
                ScaleGroup group = (ScaleGroup) mScalesManager.getGroupsArray().get(scaleGroupIndex);

                // all the rest - just draw them
                boolean everythingDrawedonGraph = shouldRedrawRestOfGroups;

				for (Object branchKey : group.getPlotBranchKeysInGroup())
				{
					int displayedPlotIndex = getPlotIndexByBranchKey( (Integer) branchKey );
					if (displayedPlotIndex == m_XaxisPlotAndIndex.getPlotIndex())
					{
						continue;
					}
					// check if a scale changed while we were drawing
					if ( YAxisScaleChanged )
						break ;

					CGraphPlot curPlot = getSensorPlot(displayedPlotIndex);

					// The shared layer was cleared above, so these plots restart from their first
					// sample.
					if ( everythingDrawedonGraph )
						curPlot.setOnDrawIndex(0);

					if ( !curPlot.dataBranch.DisplayedOnGraph ||
							curPlot.getProcessedDataSize() <= curPlot.getOnDrawIndex())
						continue;

                    // Plots of undisplayed groups still appear, on the shared layer.
                    DrawSensorLine(curPlot, m_graphRestOfPlotsCanvas);
				}

			}
		}

		// Manual sampling asks for another line pass after a scale change.
		if ( m_IsManualSampling && YAxisScaleChanged )
		{
			Update( enUpdateType.kUpdateLines ) ;
		}
	}

    /**
     * Moves every branch's last data index to dataIndex. The playback timer uses this to follow
     * the video position.
     */
    void updateLastDataIndexOnAllBranches(int dataIndex) {
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            mGraphPlotsInUse.get(i).dataBranch.updateBranchLastDataIndex(dataIndex);
        }
    }

    /**
     * Moves every branch's last index to the end of its data, so playback shows the whole run.
     */
    private void setDataBranchLastIndexOnAllBranchesToLastIndex() {
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            mGraphPlotsInUse.get(i).dataBranch.updateDataBranchLastIndexToLastIndex();
        }
    }

    /**
     * Looks only at the first plot's X array: true when its last data index is its final slot.
     */
    private boolean isLastDataIndexPointsToLastSpotInBranch() {
        return (mGraphPlotsInUse.get(0).dataBranch.XArray.getLastDataIndexOnArray() ==
                mGraphPlotsInUse.get(0).dataBranch.XArray.getSize() - 1);
    }

    /**
     * Returns the value of the first bar whose rectangle holds the point, or NaN when none does;
     * ClickSelf tests for NaN.
     */
    float getBarValueByPosition(float x, float y) {
        for (int i = 0; i < mBarRects.size(); i++) {
            if (mBarRects.get(i).isPointInRect(x, y)) {
                return mBarRects.get(i).getSampleValue();
            }
        }
        return Float.NaN;
    }

    /**
     * Draws barCount bars for consecutive samples of plot 0 and records each rectangle for tap
     * lookup. drawAll restarts from the page's first bar and clears the layer and the rectangle
     * list; otherwise drawing continues from the first plot's draw index.
     */
    private void drawBars(int barCount, boolean drawAll) {
        float sampleValue;
        short y1;
        int x1;
        int sampleIndex;
        boolean ScaleChanged = false;

        // Bars start 10 px right of the current page offset.
        x1 = m_left + 10;
        // A full page redraw starts from the page's first sample.
        if (drawAll) {
            sampleIndex = m_scaleXMinBar;
            mBarRects.clear();
            m_graphFirstScaleGroupBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            // An incremental draw continues where the last one stopped.
            sampleIndex = m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex();
        }
        // Each bar is 50 px wide, followed by a 10 px gap
        for (int i = sampleIndex; i < sampleIndex + barCount; i++) {
            // Bar values always come from plot 0.
            sampleValue = getSensorBranch(0).getYSample(i);
            // Bar heights use the first displayed plot's Y range, which is the left scale.
            y1 = (short) GraphUtils.RealYToPtY(sampleValue, mInternalRect,
                    m_FirstDisplayedPlotAndIndex.getPlot().getMinScale(),
                    m_FirstDisplayedPlotAndIndex.getPlot().getMaxScale());
            CMiLabDef.WinSetForeColor(paint, getResources().getColor(R.color.orange), 1,
                    Paint.Style.FILL);

            // The bar spans from the value's row down to the bottom of the rect, 50 px wide.
            BarRectsIndex rect = new BarRectsIndex(i, sampleValue, x1, y1, x1 + 50,
                    mInternalRect.bottom);
            mBarRects.add(rect);
            m_graphFirstScaleGroupCanvas.drawRect(rect.getRect(), paint);
            // During a live run a bar outside the rect marks the scale as needing a refit.
            if (sMultiLogIsRunningFetching) {
                if (y1 < mInternalRect.top || y1 > mInternalRect.bottom) {
                    ScaleChanged = true;
                }
            }

            x1 += 60;
        }

        // Refits the scale group of branch key 0 and flags a Y change for the next frame.
        if (ScaleChanged) {
            YAxisScaleChanged |= mScalesManager.fitToScreenSideAxis(0, true, false);
        }
    }

    /**
     * Sets the plot's colour and stroke, then draws its new segment.
     */
    private void DrawSensorLine(CGraphPlot plot, Canvas canvas) {
        paint = CMiLabDef.WinSetForeColor(paint, plot.plotData.PlotColor, 2,
                Paint.Style.FILL);
        // The plot picked in the legend is drawn with a 4 px stroke.
        if (m_mainWindow.m_LegendClickedPlotKey == plot.dataBranch.m_key) {
            paint.setStrokeWidth(4);
        }
        drawSensorLine_Enhanced(plot, canvas);
    }

    /**
     * Clears the grid, value strip, title strip and both scale bitmaps before a whole-graph draw,
     * skipping any bitmap that does not exist yet.
     */
    private void cleanGraphView() {
        if (m_graphHorizontalAxesBitmap != null) {
            m_graphHorizontalAxesBitmap.eraseColor(Color.TRANSPARENT);
            m_ShouldDrawHorizontalLines = true;
        }

        if (m_graphVerticalAxesBitmap != null) {
            m_graphVerticalAxesBitmap.eraseColor(Color.TRANSPARENT);
        }

        // Playback keeps the X strips.
        if (!m_isPlayBack) {
            if (m_ScaleXValuesBitmap != null) {
                m_ScaleXValuesBitmap.eraseColor(Color.TRANSPARENT);
            }
            if (m_ScaleXTitleBitmap != null) {
                m_ScaleXTitleBitmap.eraseColor(Color.WHITE);
            }
        }
        if (m_leftScaleBitmap != null) {
            m_leftScaleBitmap.eraseColor(Color.WHITE);
        }
        if (m_rightScaleBitmap != null) {
            m_rightScaleBitmap.eraseColor(Color.WHITE);
        }
    }

    /**
     * Draws the requested Y scales. When either reports a width change, it recomputes the layout
     * and redraws both until both accept. Returns true when the layout changed.
     */
    private boolean drawYScales(boolean drawFirst, boolean drawScond) {
        boolean firstOk, secondOk;
        firstOk = true;
        secondOk = true;

        if (drawFirst) {
            firstOk = drawYScale(true, getFirstDisplayedPlotIndex());
        }

        if (drawScond) {
            secondOk = drawYScale(false, getSecondDisplayedPlotIndex());
        }

        // Both scales fit as they were.
        if (firstOk && secondOk) {
            m_ShouldDrawHorizontalLines = false;
            return false;
        }

        // Shrink the internal graph area until both scales fit
        do {
            // Only sides whose width changed get new scale bitmaps.
            updateNewInternalGraphBoundaries(firstOk, secondOk);
            // Both sides are redrawn in each pass, whatever the flags asked for.
            firstOk = drawYScale(true, m_FirstDisplayedPlotAndIndex.getPlotIndex());
            secondOk = drawYScale(false, m_SecondDisplayedPlotAndIndex.getPlotIndex());
        } while (!firstOk || !secondOk);

        m_ShouldDrawHorizontalLines = false;
        return true;
    }

    /**
     * Y scales go first because their widths set the plot area; X scale or bars, lines and cursors
     * follow.
     */
    private void drawWholeGraph() {
        // Fixes the margins before anything is drawn into the plot area.
        drawYScales(true, true);
        if (graphType == enGraphType.eBarGraph) {
            drawBarGraph(true);
        } else {
            if (!m_isPlayBack) {
                drawXScale();
            }
        }

        // The plot layers were cleared by the caller, so drawLines(false) draws everything from
        // index 0.
        drawLines(false);
        // Cursors are skipped while one is being placed.
        if (drawCursors) {
            drawCursorsIfNeeded();
        }
    }

    /**
     * The X axis plot keeps its index because it is never drawn.
     */
    void resetOnDrawPlotsIndexes() {
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            if (m_XaxisPlotAndIndex.getPlotIndex() != i) {
                mGraphPlotsInUse.get(i).setOnDrawIndex(0);
            }
        }
    }

    /**
     * Draws the bar graph one page at a time. When the previous page has filled the width, it
     * starts a new page at the next sample, clears the layer and refits the Y scale. It then draws
     * as many bars as fit, or as remain, and advances the page offset and the draw index.
     */
    private void drawBarGraph(boolean drawAll) {
        int startIndex;
        int numOfSamples;
        int i;

        // Nothing but the empty strip without a left-scale plot.
        if (m_FirstDisplayedPlotAndIndex.isPlotExists()) {
            numOfSamples = m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getNumOfSamples();
            startIndex = m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex();
            if (numOfSamples > 0) {
                int x1;
                // The last bar reached the right edge, so a new page begins.
                if (m_left + 10 >= mInternalRectWidth) {
                    // The new page's first bar is the first one not yet drawn.
                    m_scaleXMinBar = startIndex;
                    m_graphFirstScaleGroupBitmap.eraseColor(Color.TRANSPARENT);
                    m_left = 0;
                    paint = CMiLabDef.WinSetForeColor(paint, scaleDefaultColor, 2, Paint.Style.FILL);
                    m_ScaleXValuesCanvas.drawRect(0, 0, mInternalRect.width(), CMiLabDef.getFontHeight(paint) + 1+9, paint);
                    // The Y scale is fitted to the plot's data for the new page.
                    mScalesManager.fitToScreenSideAxis(m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey(), false, false);
                    // A full draw redraws the scale below, so only the incremental path does it
                    // here.
                    if (!drawAll) {
                        drawYScales(true, false);
                    }
                }

                // Counts the bars that fit from the current offset. Width 400 from offset 0: x
                // goes 10, 70, ..., 370, giving 7 bars.
                int barCount = 0;
                x1 = m_left + 10;
                // Counting also stops at the last sample.
                for (i = startIndex; x1 < mInternalRectWidth && i < numOfSamples; i++) {
                    x1 += 60;
                    barCount++;
                }

                // A full draw redraws the left scale.
                if (drawAll) {
                    drawYScale(true, m_FirstDisplayedPlotAndIndex.getPlotIndex());
                }
                // Numbers the bars about to be drawn.
                drawXScaleBar(barCount, false, drawAll);

                // Bars are drawn only when plot 0 is displayed.
                if (isBranchDisplayedOnScreen(getSensorBranch(0))) {
                    drawBars(barCount, false);
                    // The offset moves past the drawn bars, 60 px each.
                    m_left += barCount * 60;
                    i = startIndex + barCount;
                    m_FirstDisplayedPlotAndIndex.getPlot().setOnDrawIndex(i);
                    // After a full redraw outside a run, the page starts at this call's first bar
                    // with offset 0.
                    if (!sMultiLogIsRunningFetching && drawAll) {
                        m_scaleXMinBar = i - barCount;
                        m_left = 0;
                    }
                }
                return;
            }
        }
        // With no plot or no samples only the strip background is drawn.
        drawXScaleBar(-1, false, drawAll);
    }

    /**
     * Number of bars drawn on the current page.
     */
    private int getLastBarDrawIndex() {
        return m_left / 60;
    }

    /**
     * Returns null for indexes outside mGraphPlotsInUse, such as -1 for the time axis.
     */
    CGraphPlot getSensorPlot(int plotIndex) {
        if (plotIndex < 0 || plotIndex >= getGraphPlotsNum()) {
            return null;
        }
        return mGraphPlotsInUse.get(plotIndex);
    }

    CDataBranch getSensorBranch(int plotIndex) {
        if (plotIndex < 0 || plotIndex >= getGraphPlotsNum()) {
            return null;
        }

        return mGraphPlotsInUse.get(plotIndex).dataBranch;
    }

    /**
     * A null branch counts as hidden.
     */
    boolean isBranchDisplayedOnScreen(CDataBranch sensorBranch) {
        if (sensorBranch == null) {
            return false;
        }

        return sensorBranch.DisplayedOnGraph;
    }

    /**
     * Counts the plots whose branch is displayed, the X axis plot included.
     */
    short getNumOfVisiblePlots() {
        short numberOfDisplayedPlots = 0;
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            if (isBranchDisplayedOnScreen(getSensorBranch(i))) {
                numberOfDisplayedPlots++;
            }
        }
        return numberOfDisplayedPlots;
    }

    /**
     * Having a left-scale plot is the test used throughout for whether anything can be drawn or
     * tapped.
     */
    boolean isVisibleGraphPlotExists() {
        if (m_FirstDisplayedPlotAndIndex.getPlotIndex() == -1) {
            return false;
        }
        return true;
    }

    CGraphPlot getFirstDisplayedPlot() {
        return m_FirstDisplayedPlotAndIndex.getPlot();
    }

    private int getFirstDisplayedPlotIndex() {
        return m_FirstDisplayedPlotAndIndex.getPlotIndex();
    }

    /* May be null in case of no more visible plot */
    private CDataBranch GetSecondDisplayedBranch() {
        CDataBranch secondDisplayedBranch = null;

        CGraphPlot secondDisplayedPlot = getSecondDisplayedPlot();
        if (secondDisplayedPlot != null) {
            secondDisplayedBranch = secondDisplayedPlot.dataBranch;
        }

        return secondDisplayedBranch;
    }

    /* May be null in case of no more visible plot */
    private CGraphPlot getSecondDisplayedPlot() {
        return m_SecondDisplayedPlotAndIndex.getPlot();
    }

    private int getSecondDisplayedPlotIndex() {
        return m_SecondDisplayedPlotAndIndex.getPlotIndex();
    }

    /**
     * Loads an experiment downloaded from a logger. It creates a branch per view over the data the
     * logic holds, names each from the sensor and port, and loads the folder as an archive into
     * the graph and the table view.
     */
    public void addDownloadedExperiment(EnumExperimentRate experimentRate,
                                        ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> loggerSensorsList,
                                        ExperimentDownloadHeader experimentDownloadHeader) {
        // Sets the home window's interval from the header's samples per time unit.
        m_mainWindow.homeWin.currentExpInter = CMiLabDef.getExperimentIntervalFromLabmateRate(
                experimentDownloadHeader.getSamplesCountPerTimeUnit(),
                experimentDownloadHeader.getSamplingRateUnit());
        // The new folder replaces the current one.
        CDataFolder dataFolder = new CDataFolder(m_mainWindow.m_logic.m_dataManager, false, mIsCameraEnabled);
        //
        // we update local archive: the downloaded run takes the place of the folder added when
        // play was pressed, which holds the same samples
        //
        m_mainWindow.m_logic.m_dataManager.deleteDataFolder(m_mainWindow.m_logic.m_dataManager.getCurrentDataFolder());
        // The downloaded folder becomes the current folder.
        m_mainWindow.m_logic.m_dataManager.addDataFolder(dataFolder);

        // Port names depend on which channels hold sensors.
        assignPortStrings();
        CDataBranch dataBranch;

        // One branch per view, over the buffers that m_ExperimentData holds for that view.
        for (int i = 0; i < m_mainWindow.m_logic.getNumberOfViews(); i++) {
            // The pre-increment gives each branch a new key.
            dataBranch = new CDataBranch(++CDataManager.getInstance(m_mainWindow.m_logic).lastKey,
                    CLogic.getInstance().m_ExperimentData[i].XData,
                    CLogic.getInstance().m_ExperimentData[i].YData,
                    CLogic.getInstance().m_dataManager, dataFolder, CMiLabDef.enDataOrigen.EXTERNAL_SENSOR, true);

            // Maps the view's index to the logger's sensor entry.
            EnumSensors userSensorId = loggerSensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[i]).m_UserSensorId;
            int channelNum = loggerSensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[i]).m_channel;
            assignPortStrings();
            // An empty port name adds no suffix.
            String portName = portByChannelArr[channelNum];
            SensorParameters sensorParams = LabmatesHandler.getSensorInfo(userSensorId);
            SensorViewParameters viewParams = sensorParams.getViewByIndex(m_mainWindow.m_logic.m_Index2ViewIndex[i]);
            String finalSensorName = viewParams.getName();

            // The name becomes "sensor / port" when the port is known.
            if (portName.length() > 0) {
                finalSensorName += " / " + portName;
            }
            dataBranch.setUnit(viewParams.getMeasuredUnitsName());
            dataBranch.setAutoScaleThreshold(sensorParams.getAutoScaleThreshold());
            dataBranch.setUserSensorId(sensorParams.getSensorID());
            dataBranch.setBranchName(finalSensorName, sensorParams.getGlobalLabId());
            // The view index keeps branches of multi-view sensors apart.
            short viewIndex = m_mainWindow.m_logic.m_Index2ViewIndex[i];
            CMiLabDef.enUnitState enUnitState = CMiLabDef.enUnitState.BASE_UNIT_STATE;
            // The base unit is used for both the current and the default prefix.
            dataBranch.setDefaultUnitPrefix(enUnitState, CMiLabDef.getenUnitStateVal(enUnitState),
                    enUnitState, CMiLabDef.getenUnitStateVal(enUnitState));
            dataBranch.viewNumber = viewIndex;
            // All branches get the downloaded rate.
            dataBranch.m_enRate = experimentRate;
        }

        // The graph and the table both load the folder as they would an archive.
        AddArchiveExperiment(dataFolder);
        m_mainWindow.mTableView.AddArchiveExperiment(dataFolder);
        // Posts message 62 to the main handler once both views hold the folder.
        CMainWindow.mHandler.sendEmptyMessage(62);
    }

    /**
     * Starts a new experiment: it records whether it is a prediction run and which internal
     * sensors are on, resets the main window, and builds the plots.
     */
    public void prepareNewExperiment(boolean isPredictionExperiment) {

        // addExperiment receives this value as its parameter.
        mIsPredictionExperiment = isPredictionExperiment;
        mIsCameraEnabled = m_mainWindow.homeWin.isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA);
        mIsInternalTemperatureEnabled = m_mainWindow.homeWin.isSensorEnabled(EnumSensors.MATE_INTERNAL_TEMPERATURE);

        // The main window is reset before plots are built.
        m_mainWindow.initNewExperiment();

        // Builds the folder, branches and plots.
        addExperiment(mIsPredictionExperiment);

    }

    /**
     * Maps a sensor to the data origin its branch records. Photogates are PHOTOGATE only in
     * event-based time measuring; accelerometers depend on the axis; the camera gets UNKNOWN;
     * anything unlisted is an external sensor.
     */
    private enDataOrigen getSensorOrigin(enConfigurationMode configurationModeID, EnumSensors sensorId, short axisNumber) {
        switch (sensorId) {
            case DT_PHOTOGATE:
            case EN_PHOTOGATE:
                // In other modes photogates are sampled like ordinary sensors.
                if (configurationModeID == enConfigurationMode.e_event_based_time_measuring) {
                    return enDataOrigen.PHOTOGATE;
                } else {
                    return enDataOrigen.EXTERNAL_SENSOR;
                }
            // The accelerometer's view index picks the axis.
            case DEVICE_INTERNAL_ACCELEROMETER:
                return getAcceleromaterOrigin(axisNumber);
            case DEVICE_INTERNAL_SOUND:
                return enDataOrigen.INTERNAL_SOUND_dB;
            case DEVICE_INTERNAL_LOCATION:
                return enDataOrigen.INTERNAL_GPS;
            case DEVICE_INTERNAL_MICROPHONE:
                return enDataOrigen.INTERNAL_MICROPHONE_AMPLITUDE;
            case DEVICE_INTERNAL_HEART_RATE:
                return enDataOrigen.INTERNAL_CAMERA_HEART_RATE;
            case DEVICE_INTERNAL_CPU_TEMPERATURE:
                return enDataOrigen.INTERNAL_CPU_TEMP;
            // The camera has no plotted origin.
            case DEVICE_INTERNAL_CAMERA:
                return enDataOrigen.UNKNOWN;
            default:
                return enDataOrigen.EXTERNAL_SENSOR;
        }
    }

    /**
     * Axis 0, 1 and 2 map to X, Y and Z; any other value gives UNKNOWN.
     */
    private enDataOrigen getAcceleromaterOrigin(short axisNumber) {
        switch (axisNumber) {
            case 0:
                return enDataOrigen.INTERNAL_ACCELEROMETER_X;
            case 1:
                return enDataOrigen.INTERNAL_ACCELEROMETER_Y;
            case 2:
                return enDataOrigen.INTERNAL_ACCELEROMETER_Z;
        }
        // UNKNOWN for any axis beyond Z.
        return enDataOrigen.UNKNOWN;
    }

    /**
     * Creates the hidden time branch for manual sampling, adds its plot and returns the branch
     * key.
     */
    private int addPlotForManualSamplingTime(CDataFolder dataFolder, int plotColor) {

        // plotColor is passed to the folder.
        int branchKey = dataFolder.createManualSamplingTimeBranch(plotColor);

        addManualSamplingTimePlot(m_mainWindow.m_logic.m_dataManager.GetDataBranch(branchKey));

        return branchKey;
    }

    /**
     * Creates the branch of manually typed samples with a 0..10 range and the manual rate, adds
     * its plot, and records it as the manual plot. It also becomes the chosen X axis measurement
     * index, and it gets a legend entry.
     */
    private void addPlotForManualSampling(CDataFolder dataFolder, int plotColor, String sensorLabName,
                                         String unit) {
        // The folder builds the branch; this method configures it.
        CDataBranch dataBranch = dataFolder.createManualSamplingBranch(plotColor);
        dataBranch.setSensorMinVal(0f);
        dataBranch.setSensorMaxVal(10f);
        dataBranch.setUnit(unit);
        dataBranch.m_enRate = EnumExperimentRate.RATE_CODE_MANUAL;
        dataBranch.setBranchName(sensorLabName, 0);

        // The plot's colour follows the current number of plots.
        int newPlotColor = CMiLabDef.getPlotColor(mExperimentGraphPlots.size(), 0);
        // MANUAL_SAMPLING is the sensor id used for scale grouping.
        CGraphPlot manualSamplePlot = addGraphPlot(dataBranch, newPlotColor, EnumSensors.MANUAL_SAMPLING);
        // Marked as past the threshold, so scales fit to the samples as they come.
        manualSamplePlot.dataThresholdPassed();
        // addManualSample finds the manual plot through this index.
        m_ManualPlotData.setPlotIndex(manualSamplePlot.getPlotIndex());
        // The manual plot's index is recorded as the chosen X axis measurement.
        CHomeWindow.setChosenXaxisMeasurementPlotIndex(manualSamplePlot.getPlotIndex());

        m_mainWindow.homeWin.legendList.add(new CHomeWindow.CLegendRecord(dataBranch.m_key, newPlotColor, true));
    }

    /**
     * Chooses the X axis, left-scale and right-scale plots from the chosen X index, cursor 1 and
     * plot visibility. Returns false after showing a toast and posting message 114 when a chosen
     * plot has no scale group. Finally it refits all groups and the X range.
     */
    private boolean initializeDisplayedAxesOnGraph()
    {
        //make sure the x axis plot is still displayed
        int newlySelectedXaxisPlotIndex = CHomeWindow.getChosenXaxisMeasurementPlotIndex();
        // Compared at the end to detect an X axis change, which clears the cursors.
        int oldXaxisplotIndex = m_XaxisPlotAndIndex.getPlotIndex();
        boolean canDisplayXaxisPlot = true;

        // Both sides are picked again from scratch.
        m_SecondDisplayedPlotAndIndex.clear();
        m_FirstDisplayedPlotAndIndex.clear();
        // -1 selects the time axis.
        if(newlySelectedXaxisPlotIndex == -1) {
            //always initialize the x scale data
            SetXAxisPlotData(m_DummyPlotAndIndex);
        }
        else if(newlySelectedXaxisPlotIndex < mGraphPlotsInUse.size() &&
                isBranchDisplayedOnScreen(mGraphPlotsInUse.get(newlySelectedXaxisPlotIndex).dataBranch)) {
            // A visible chosen plot becomes the X axis.
            m_XaxisPlotAndIndex.setPlotAndIndex(mGraphPlotsInUse.get(newlySelectedXaxisPlotIndex),
                    newlySelectedXaxisPlotIndex);
            // always set the X scale group to the X plot
            mScalesManager.setXScalePlot(mGraphPlotsInUse.get(newlySelectedXaxisPlotIndex));
        }
        else {
            // A hidden or out-of-range choice falls back to time at the end.
            canDisplayXaxisPlot = false;
        }
        // If it is still possible to display cursor then display it
        Integer firstDisplayedGroupSensorType = null;
        // The left and right plots must come from different scale groups, compared by these group
        // indexes.
        Integer secondDisplayedGroupSensorType = null;
        // Cursor 1's plot keeps the left scale while it stays visible and is not the X axis plot.
        if (m_Cursor1Data.m_CursorBranch != null && isBranchDisplayedOnScreen(m_Cursor1Data.m_CursorBranch) && m_Cursor1Data.m_PlotIndex != newlySelectedXaxisPlotIndex)
        {
            // Cursor 1's stored plot index is used directly in mGraphPlotsInUse.
            setFirstDisplayedPlotData(mGraphPlotsInUse.get(m_Cursor1Data.m_PlotIndex), m_Cursor1Data.m_PlotIndex);
            firstDisplayedGroupSensorType = mScalesManager.getPlotsScaleGroupIndex(m_Cursor1Data.m_CursorBranch.getBranchKey());
            // The dummy time range grows to the plot's allocated size.
            m_DummyPlotAndIndex.getPlot().dataBranch.setSensorMaxVal(m_FirstDisplayedPlotAndIndex.getPlot().getAllocatedSize());

        }

        // Picks the left plot, if still missing, and then the first plot of a different group for
        // the right. When the X choice cannot be shown, the loop goes through every plot.
        for (int i = 0; i < mGraphPlotsInUse.size() && (secondDisplayedGroupSensorType == null || canDisplayXaxisPlot == false); i++) {
            // Skips the left plot itself, the chosen X plot and hidden plots.
            if (m_FirstDisplayedPlotAndIndex.mIndex != i && i != newlySelectedXaxisPlotIndex &&
                    isBranchDisplayedOnScreen(mGraphPlotsInUse.get(i).dataBranch)) {

                // The first eligible plot takes the left scale.
                if (firstDisplayedGroupSensorType == null) {
                    setFirstDisplayedPlotData(mGraphPlotsInUse.get(i), i);
                    // The group index read from the manager decides which layer the left plot
                    // uses.
                    firstDisplayedGroupSensorType = mScalesManager.getFirstDisplayedGroupIndex();
                    // No group for the plot means the loaded data is inconsistent, so the load is
                    // abandoned.
                    if(firstDisplayedGroupSensorType == null)
                    {
                        // Tells the user the file could not be read.
                        Toast.makeText(m_mainWindow,  getResources().getString(R.string.cannot_deserialize_file_corrupted_toast), Toast.LENGTH_LONG).show();
                        CMainWindow.mHandler.sendEmptyMessage(114);
                        return false;
                    }

                    m_DummyPlotAndIndex.getPlot().dataBranch.setSensorMaxVal(m_FirstDisplayedPlotAndIndex.getPlot().getAllocatedSize());

                } else if (secondDisplayedGroupSensorType == null && firstDisplayedGroupSensorType != (mScalesManager.getPlotsScaleGroupIndex(mGraphPlotsInUse.get(i).dataBranch.getBranchKey()) ) )
                {
                    // A plot of another group takes the right scale.
                    setSecondDisplayedPlotData(mGraphPlotsInUse.get(i), i);
                    // Also tells drawLines which layer is second.
                    secondDisplayedGroupSensorType = mScalesManager.getSecondsDisplayedGroupIndex();
                    if(secondDisplayedGroupSensorType == null)
                    {
                        Toast.makeText(m_mainWindow,  getResources().getString(R.string.cannot_deserialize_file_corrupted_toast), Toast.LENGTH_LONG).show();
                        CMainWindow.mHandler.sendEmptyMessage(114);
                        return false;
                    }
                }
            }
        }

        // Falls back to the time axis and forgets the choice.
        if(canDisplayXaxisPlot == false) {
            CHomeWindow.setChosenXaxisMeasurementAndIndex(null, -1);
            SetXAxisPlotData(m_DummyPlotAndIndex);
        }

        // The cursors are cleared when the X axis changed or cursor 1's plot is now hidden, since
        // their pixel positions would no longer be valid.
        if (oldXaxisplotIndex != m_XaxisPlotAndIndex.getPlotIndex() ||
                (m_Cursor1Data.m_PlotIndex != -1 && !isBranchDisplayedOnScreen(mGraphPlotsInUse.get(m_Cursor1Data.m_PlotIndex).dataBranch))) {
            //plot visibility has been changed ( x axis or  side axis)
            m_Cursor1Data.clear();
            m_Cursor2Data.clear();
        }
        // Toolbar buttons follow the visible plots.
        m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_plotVisibilityUpdated);
        // The title follows the new X axis.
        buildXScaleLabelName(m_XaxisPlotAndIndex.getPlot().getMaxScale());
        // Refits every group without requesting a redraw.
        mScalesManager.fitToScreenSideAxis(-1, false, true);
        // During a run the X range is limited with constToMax; otherwise it fits the data.
        updateXscaleWithMinMax(sMultiLogIsRunningFetching);
        return true;
    }

    /**
     * Builds a new experiment: clears the graph, creates a data folder and one branch and plot per
     * enabled sensor view, optional prediction copies, GPS location data and manual sampling
     * plots. It then either shows the prediction view or starts the update timer.
     */
    private void addExperiment(boolean isPredictionGraphRequired) {
        // The legend is rebuilt from the new plots.
        m_mainWindow.homeWin.legendList.clear();
        // Message 31 with arg1 1 goes to the main handler; experimentEnded sends the same code
        // with arg1 0.
        Message msg = Message.obtain();
        msg.what = 31;
        msg.arg1 = 1;
        CMainWindow.mHandler.sendMessage(msg);

        // Prediction plots from earlier runs are removed.
        PredictionGraphView graphView = m_mainWindow.getPredictionGraphWindow();
        graphView.removeAllPlots();

        // Bar graph paging restarts at the left.
        m_left = 0;

        // The configuration mode decides manual sampling, photogate origins and the graph type.
        CHomeWindow.enConfigurationMode configMode =m_mainWindow.homeWin.getLastConfigurationMode();
        m_IsManualSampling = (configMode == CHomeWindow.enConfigurationMode.e_manualSampling);
        // Manual plot data exists only in manual sampling mode.
        m_ManualPlotData = m_IsManualSampling ? m_mainWindow.homeWin.getManualPlotData() : null;

        // Clearing resets the graph type from the configuration mode, before the branches are
        // made.
        ClearGraph();
        // Rates whose ordinal is below the 1-minute rate save on each data arrival.
        mAutoSaveOnDataArrival = m_mainWindow.homeWin.getExperimentRate().ordinal() < EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal();
        if(isPredictionGraphRequired)
        {
            m_mainWindow.homeWin.predictionList.clear();
        }
        // The new folder becomes the home of every branch created below.
        CDataFolder dataFolder = new CDataFolder(m_mainWindow.m_logic.m_dataManager, false, mIsCameraEnabled);
        m_mainWindow.m_logic.m_dataManager.addDataFolder(dataFolder);

        // Entries for the views, plus one for manual sampling and one more when manual data
        // exists. For 3 views in manual sampling with manual data that is 5.
        short numInputEntries = (short) (m_mainWindow.m_logic.refreshNumberOfInputViewsEntries() +( (m_IsManualSampling) ? 1 : 0)+
                 ((m_ManualPlotData != null) ? 1 : 0));
        // Bar graphs use two entries.
        if (graphType == enGraphType.eBarGraph) {
            // Prediction reserves a second block of the same size after the first; the prediction
            // branches use it.
            m_mainWindow.m_logic.allocateExperimentDataInAdvance(2);
        } else {
            // prediction needs a second set of entries
            m_mainWindow.m_logic.allocateExperimentDataInAdvance(numInputEntries + (isPredictionGraphRequired?numInputEntries : 0));
        }

        // Port names must exist before the branches are named.
        assignPortStrings();
        // Number of input views, used both for the loop and as the offset of the prediction block.
        short nSensors = m_mainWindow.m_logic.getNumberOfViews();
        // Starts at -1, so the first enabled view makes it 0. It is passed on as the colour
        // argument of the manual plots.
        int numberOfExistingGraphs = -1;
        // The GPS views become the folder's location data, by view index as CInternalSensors
        // fills them: latitude, longitude, altitude, speed, bearing and time.
        int[] locationKeys = {-1, -1, -1, -1, -1, -1};
        // nSensor is the view index, so m_ExperimentData stays aligned with the views even when
        // some are disabled.
        for (int nSensor = 0; nSensor < nSensors; nSensor++) {

            // Disabled sensors get no branch or plot.
            if (!(m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_isEnabled)) {
                continue;
            }
            numberOfExistingGraphs ++;

            // Sensor parameters come from the sensor id of the view's sensor.
            SensorParameters p = LabmatesHandler.getSensorInfo(m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_userSensorId);
            SensorViewParameters curveParam = p.getViewByIndex(m_mainWindow.m_logic.m_Index2ViewIndex[nSensor]);
            // The origin depends on the sensor, the view and the configuration mode.
            CMiLabDef.enDataOrigen dataOrigin = getSensorOrigin(configMode,p.getSensorID(),curveParam.getViewIndex() );
            // The branch wraps the view's X and Y buffers and gets a new key.
            CDataBranch dataBranch = new CDataBranch(++CDataManager.getInstance(CLogic.getInstance()).lastKey,
                    CLogic.getInstance().m_ExperimentData[nSensor].XData,
                    CLogic.getInstance().m_ExperimentData[nSensor].YData,
                    CLogic.getInstance().m_dataManager, dataFolder, dataOrigin, true);

            String portStr = "";
            // A channel of -1 means no port suffix.
            if (m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_sensorChannel > -1) {
                portStr = portByChannelArr[m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_sensorChannel];
            }
            String sensorName;

            // Bar graphs are named after the photogate mode instead of the view.
            sensorName = (graphType == enGraphType.eLineGraph) ? curveParam
                    .getName() : m_mainWindow.homeWin.m_expSetupDialog.getPhotogateMode();
            if (portStr.length() > 0)
                sensorName += (" / " + portStr);

            // Starts in the base unit.
            CMiLabDef.enUnitState unitPrefix = CMiLabDef.enUnitState.BASE_UNIT_STATE;
            dataBranch.setDefaultUnitPrefix(unitPrefix, CMiLabDef.getenUnitStateVal(unitPrefix),
                     unitPrefix, CMiLabDef.getenUnitStateVal(unitPrefix));
            dataBranch.setUnit(curveParam.getMeasuredUnitsName());
            if (curveParam.getMinimum() != -Float.MAX_VALUE) // -Float.MAX_VALUE marks an unset minimum
                dataBranch.setSensorMinVal(curveParam.getMinimum());
            else
                dataBranch.setSensorMinVal(0.0f);
            // Max value is fixed in bar graph mode
            if ((curveParam.getMaximum() != Float.MAX_VALUE) && (graphType != enGraphType.eBarGraph)) // Float.MAX_VALUE marks an unset maximum
                dataBranch.setSensorMaxVal(curveParam.getMaximum());
            else
                dataBranch.setSensorMaxVal(10.0f);
            // The threshold decides when the scale first fits the data instead of the sensor
            // range.
            dataBranch.setAutoScaleThreshold(p.getAutoScaleThreshold());
            dataBranch.setUserSensorId(p.getSensorID());
            dataBranch.viewNumber = curveParam.getViewIndex();
            // The first logger's sample rate is used when available.
            if ((m_mainWindow.m_logic.m_loggers.size() > 0) && (m_mainWindow.m_logic.m_loggers.get(0).GetLoggerInfo() != null)) {
                dataBranch.m_enRate = m_mainWindow.m_logic.m_loggers.get(0).GetLoggerInfo().getSampleRateCode();
            }

            // Colour from the sensor and view, matching addPlotForActiveInternalSensors.
            int color = CMiLabDef.getPlotColor(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor], curveParam.getViewIndex());
            dataBranch.setBranchName(sensorName, p.getGlobalLabId());
            // Add the plot to the plotList in mGraph
            addGraphPlot(dataBranch, color, p.getSensorID());

            // Prediction copies the branch as PREDICTION over the second block of buffers, at
            // index nSensors + nSensor.
            if (isPredictionGraphRequired) {
                CMiLabDef.enDataOrigen dataOriginForPrediction = CMiLabDef.enDataOrigen.PREDICTION;

                // prediction data is stored after the data of all views
                CDataBranch predictionDataBranch = dataBranch.copyBranch(dataOriginForPrediction, ++CDataManager.getInstance(CLogic.getInstance()).lastKey,
                        CLogic.getInstance().m_dataManager, dataFolder, CLogic.getInstance().m_ExperimentData[nSensors+nSensor].XData,
                        CLogic.getInstance().m_ExperimentData[nSensors+nSensor].YData);
                m_mainWindow.homeWin.predictionList.add(new PredictionRecord(sensorName, color));
                String sensorIconUnicode = getSensorIconUnicode(p.getSensorID());
                // The prediction view gets the copy with the sensor's icon.
                CGraphPlot predictionPlot = graphView.addPlot(predictionDataBranch, color, Typeface.createFromAsset(getResources().getAssets(), "sensors.ttf"), sensorIconUnicode, -1, true);
                // Grouped by sensor id and unit, so the prediction plot shares the measured plot's
                // Y scale.
                mScalesManager.attachPlot2GroupBySensorId(predictionPlot, p.getSensorID(), predictionDataBranch.getUnit(), graphType == enGraphType.eBarGraph);
            }
            // Bar graphs show only the first view.
            if (graphType == enGraphType.eBarGraph) {
                if (nSensor > 0)  // display only the 1st plot
                    dataBranch.DisplayedOnGraph = false;
            }

            // Each view gets a legend entry, visible by default.
            m_mainWindow.homeWin.legendList.add(new CHomeWindow.CLegendRecord(dataBranch.m_key, color, true));
            // GPS branch keys are kept by view index for the location data.
            if (dataOrigin == CMiLabDef.enDataOrigen.INTERNAL_GPS)
                locationKeys[curveParam.getViewIndex()] = dataBranch.m_key;
        }
        // Location data is created only when latitude or longitude was recorded.
        if (locationKeys[0] != -1 || locationKeys[1] != -1)
            dataFolder.createLocationData(locationKeys[0], locationKeys[1], locationKeys[2],
                                          locationKeys[3], locationKeys[4], locationKeys[5]);
        // add manual plot on graph if exist
        if(m_IsManualSampling)
        {
            //add plot and set its time and name accordingly
            if(m_ManualPlotData.getIsEnabled()) {
                // The manual plot gets the next colour number.
                numberOfExistingGraphs++;
                addPlotForManualSampling(dataFolder, numberOfExistingGraphs, m_ManualPlotData.getTitle(), m_ManualPlotData.getUnits());
            }
            // The time branch of manual sampling is always added, even without manual data.
            addPlotForManualSamplingTime(dataFolder, numberOfExistingGraphs);
        }
        // Shows the dialog for adding manual samples.
        if(m_ManualPlotData!=null && m_ManualPlotData.getIsEnabled())
        {
            CHomeWindow.setAddManualSampleDialogDisplayMode(true, m_ManualPlotData.getTitle());
        }

        // Meters are attached to the new branches and redrawn.
        m_mainWindow.attachProperMeasurmentsrToAllMetersNew();
        m_mainWindow.draw4MeterViewsFromScratch();
        // Prediction runs switch the graph's plot list to the prediction view's plots and show
        // that view. From then on every plot index in this class refers to that list, and the
        // timer is not started here.
        if(isPredictionGraphRequired)
        {
            // Reassigns the reference only; the experiment list is left as it is.
            mGraphPlotsInUse = graphView.getPlots();
            graphView.setGraphViewPredictionMode(PredictionGraphViewStateEnum.VISIBLE);
            CMainWindow.mHandler.sendEmptyMessage(88);
        }
        else{
            // Ordinary runs post message 76 and start the timer at once.
            CMainWindow.mHandler.sendEmptyMessage(76);
            startExperimentGraphUpdateTimer(isPredictionGraphRequired);
        }

        // Message 80 is sent in both cases.
        CMainWindow.mHandler.sendEmptyMessage(80);
        // Full redraw with the new plots.
        Update(enUpdateType.kUpdateFromScratch);
    }

    /**
     * Ids above EMPTY use GraphUtils' lookup by id; others use the main window's generic lookup.
     */
    private String getSensorIconUnicode(EnumSensors sensorId) {
        return sensorId.getVal()>EnumSensors.EMPTY.getVal()? GraphUtils.getSensorIconUnicodeByLabmateID(sensorId) : m_mainWindow.getSensorIconUnicodeByGenericID(sensorId);
    }

     /**
      * Starts live drawing. The running flag is set before the axes are chosen, so the X range is
      * set in its constrained form.
      */
     void startExperimentGraphUpdateTimer(boolean isPredictionGraphRequired) {

        m_mainWindow.mTableView.updateTable();
        // Pan, zoom and cursor taps are disabled from here until experimentEnded.
        sMultiLogIsRunningFetching = true;

        // Picks the displayed plots for the new run.
        initializeDisplayedAxesOnGraph();

        // Schedules the 100 ms update task and the memory check.
        startGraphUpdateTimer();

        if(isPredictionGraphRequired)
        {
            Update(enUpdateType.kUpdateFromScratch);
        }

    }

    /**
     * Fills portByChannelArr with port names for channels that hold sensors. Channels firstSensor
     * + 0, 2, 4 and 6 are the first channels of ports 1 to 4, and +1, 3, 5 and 7 are the second. A
     * first channel gets a "_1" suffix only when its port's second channel is also in use: with
     * firstSensor 6, channel 6 alone is "port 1", but channels 6 and 7 are "port 1_1" and "port
     * 1_2".
     */
    void assignPortStrings() {

        int firstSensor = 0;

        // Clears names from an earlier configuration.
        Arrays.fill(portByChannelArr, "");
        // The first sensor channel depends on the device type and the connection.
        if ((LabmatesHandler.isEinsteinTablet()) && (LabmatesHandler.getTabletType() != EnumDeviceType.eEinstein1)) {
            firstSensor = (LabmatesHandler.getInstance().getConnectionType() ==
                    EnumConnectionType.eConnectedWithBlueTooth ? 6 : 0);
        }
        else if (LabmatesHandler.getInstance().isStandAloneConnected()) {
            firstSensor = 5;
        }
        else  {
        	firstSensor = 6;
        }


        // Second channels are named first, so the next pass can see whether a port has two
        // sensors.
        for (int i = firstSensor; i < m_mainWindow.homeWin.m_sensorsList.size(); i++) {
            int p = (int) m_mainWindow.homeWin.m_sensorsList.get(i).m_sensorChannel;
            if (p != -1) {
                // The pass starts at sensor list index firstSensor, and the channel test uses the
                // same offset.
                if (p == (firstSensor+1)) {
                    portByChannelArr[p] = getResources().getString(R.string.port) + " 1_2";
                } else if (p == (firstSensor+3)) {
                    portByChannelArr[p] = getResources().getString(R.string.port) +  " 2_2";
                } else if (p == (firstSensor+5)) {
                    portByChannelArr[p] = getResources().getString(R.string.port) +  " 3_2";
                } else if (p == (firstSensor+7)) {
                    portByChannelArr[p] = getResources().getString(R.string.port) +  " 4_2";
                }
            }

        }

        // First channels choose between the "_1" form and the plain port name.
        for (int i = firstSensor; i < m_mainWindow.homeWin.m_sensorsList.size(); i++) {
            int p = (int) m_mainWindow.homeWin.m_sensorsList.get(i).m_sensorChannel;
            if (p != -1) {
                // The slot at p + 1 tells whether the port's second channel is used.
                if (p == firstSensor) {
                    if (portByChannelArr[p + 1].compareTo("") != 0)
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 1_1";
                    else
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 1";
                } else if (p == firstSensor+2) {
                    if (portByChannelArr[p + 1].compareTo("") != 0)
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 2_1";
                    else
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 2";
                } else if (p == firstSensor + 4) {
                    if (portByChannelArr[p + 1].compareTo("") != 0)
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 3_1";
                    else
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 3";

                } else if (p == (firstSensor+6)) {
                    if (portByChannelArr[p + 1].compareTo("") != 0)
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 4_1";
                    else
                        portByChannelArr[p] = getResources().getString(R.string.port) +" 4";
                }

            }
        }
    }

    /**
     * Creates branches and plots for enabled internal sensors whose graph switches are on in the
     * main window: accelerometer axes, GPS values and CPU temperature. Returns
     * activeExternalSensors, which is incremented only for the GPS latitude plot.
     */
    private int addPlotForActiveInternalSensors(CDataFolder dataFolder,
            int activeExternalSensors) {
        // Every internal branch gets the experiment rate.
        EnumExperimentRate experimentRate = m_mainWindow.homeWin.getExperimentRate();
        for (int sensorInd = 0; sensorInd < m_mainWindow.homeWin
                .m_sensorsList.size(); ++sensorInd) {
            // Disabled sensors are skipped.
            if (m_mainWindow.homeWin.m_sensorsList.get(sensorInd).m_isEnabled == false)
                continue;
            
            SensorParameters sensor4MeasuringParms
                = LabmatesHandler
                    .getSensorInfo(m_mainWindow.homeWin.m_sensorsList.get(sensorInd).m_userSensorId);
            // Sensors without parameters are skipped.
            if (sensor4MeasuringParms == null)
                continue;
            
            EnumSensors enumSensorID = sensor4MeasuringParms.getSensorID();
            switch (enumSensorID) {
            case DEVICE_INTERNAL_ACCELEROMETER:
                // Each axis is added only when its switch is on, with the axis index as colour
                // index.
                if (m_mainWindow.b_internalAccelerometerXisOn) {
                    int accelerometerX_branchKey
                        = dataFolder
                            .createInternalSensorBranch(sensor4MeasuringParms, 0,
                                                        experimentRate,
                                                        CMiLabDef.enDataOrigen.INTERNAL_ACCELEROMETER_X,
                                                        700);
                    int accelerometerX_color
                        = CMiLabDef.getPlotColor(sensorInd, 0);
                    addGraphPlot(m_mainWindow.m_logic.m_dataManager
                                    .GetDataBranch(accelerometerX_branchKey),
                                 accelerometerX_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(accelerometerX_branchKey,
                                                       accelerometerX_color, true));
                }
                
                if (m_mainWindow.b_internalAccelerometerYisOn) {
                    int accelerometerY_branchKey
                        = dataFolder
                            .createInternalSensorBranch(sensor4MeasuringParms, 1,
                                                        experimentRate,
                                                        CMiLabDef.enDataOrigen.INTERNAL_ACCELEROMETER_Y,
                                                        701);
                    int accelerometerY_color
                        = CMiLabDef.getPlotColor(sensorInd, 1);
                    addGraphPlot(m_mainWindow.m_logic.m_dataManager
                                    .GetDataBranch(accelerometerY_branchKey),
                                 accelerometerY_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(accelerometerY_branchKey,
                                                       accelerometerY_color, true));
                }
                
                if (m_mainWindow.b_internalAccelerometerZisOn) {
                    int accelerometerZ_branchKey
                        = dataFolder
                            .createInternalSensorBranch(sensor4MeasuringParms, 2,
                                                        experimentRate,
                                                        CMiLabDef.enDataOrigen.INTERNAL_ACCELEROMETER_Z,
                                                        702);
                    int accelerometerZ_color
                        = CMiLabDef.getPlotColor(sensorInd, 2);
                    addGraphPlot(m_mainWindow.m_logic.m_dataManager
                                    .GetDataBranch(accelerometerZ_branchKey),
                                 accelerometerZ_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(accelerometerZ_branchKey,
                                                       accelerometerZ_color, true));
                }
                
                break;

            // GPS branches go into the current data folder, and are created only when it has no
            // GPS data yet.
            case DEVICE_INTERNAL_LOCATION:
                    CDataFolder currFolder = m_mainWindow.m_logic
                                                .m_dataManager.getCurrentDataFolder();
                    int gpsLatitude_branchKey = -1,
                        gpsLongitude_branchKey = -1, gpsAltitude_branchKey = -1,
                        gpsSpeed_branchKey = -1, gpsBearing_branchKey = -1,
                        gpsTimeMillis_branchKey = -1;
                // Keys stay -1 for values that are off or already exist.
                if (m_mainWindow.b_internalGpsLatitudeGraphIsOn) {
                    // Creation happens only on the first GPS pass into this folder.
                    if (currFolder.hasGpsSensorData() == false) {
                        gpsLatitude_branchKey
                            = currFolder
                                .createLocationBranch(sensor4MeasuringParms, 0,
                                                      experimentRate, 705);
                    }
                    CDataBranch gpsLatitudeBranch
                        = m_mainWindow.m_logic.m_dataManager
                            .GetDataBranch(gpsLatitude_branchKey);
                    int gpsLatitude_color
                        = CMiLabDef.getPlotColor(sensorInd, 0);
                    addGraphPlot(gpsLatitudeBranch,
                                 gpsLatitude_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(gpsLatitude_branchKey,
                                                   gpsLatitude_color, true));
                    // Only latitude adds to the count returned.
                    activeExternalSensors++;
                }
                
                if (m_mainWindow.b_internalGpsLongitudeGraphIsOn) {
                    if (currFolder.hasGpsSensorData() == false) {
                        gpsLongitude_branchKey
                            = currFolder
                                .createLocationBranch(sensor4MeasuringParms, 1,
                                                      experimentRate, 706);
                    }
                    CDataBranch gpsLongitudeBranch
                        = m_mainWindow.m_logic.m_dataManager
                            .GetDataBranch(gpsLongitude_branchKey);
                    int gpsLongitude_color
                        = CMiLabDef.getPlotColor(sensorInd, 1);
                    addGraphPlot(gpsLongitudeBranch,
                                 gpsLongitude_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(gpsLongitude_branchKey,
                                                   gpsLongitude_color, true));
                }

                if (m_mainWindow.b_internalGpsAltitudeGraphIsOn) {
                    if (currFolder.hasGpsSensorData() == false) {
                        gpsAltitude_branchKey
                            = currFolder
                                .createLocationBranch(sensor4MeasuringParms, 2,
                                                      experimentRate, 707);
                    }
                    CDataBranch gpsAltitudeBranch
                        = m_mainWindow.m_logic.m_dataManager
                            .GetDataBranch(gpsAltitude_branchKey);
                    int gpsAltitude_color
                        = CMiLabDef.getPlotColor(sensorInd, 2);
                    addGraphPlot(gpsAltitudeBranch,
                                 gpsAltitude_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(gpsAltitude_branchKey,
                                                   gpsAltitude_color, true));
                }
                
                if (m_mainWindow.b_internalGpsSpeedGraphIsOn) {
                    if (currFolder.hasGpsSensorData() == false) {
                        gpsSpeed_branchKey
                            = currFolder
                                .createLocationBranch(sensor4MeasuringParms, 3,
                                                      experimentRate, 708);
                    }
                    CDataBranch gpsSpeedBranch
                        = m_mainWindow.m_logic.m_dataManager
                            .GetDataBranch(gpsSpeed_branchKey);
                    int gpsSpeed_color
                        = CMiLabDef.getPlotColor(sensorInd, 3);
                    addGraphPlot(gpsSpeedBranch,
                                 gpsSpeed_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(gpsSpeed_branchKey,
                                                   gpsSpeed_color, true));
                }

                if (m_mainWindow.b_internalGpsBearingGraphIsOn) {
                    if (currFolder.hasGpsSensorData() == false) {
                        gpsBearing_branchKey
                            = currFolder
                                .createLocationBranch(sensor4MeasuringParms, 4,
                                                      experimentRate, 709);
                    }
                    CDataBranch gpsBearingBranch
                        = m_mainWindow.m_logic.m_dataManager
                            .GetDataBranch(gpsBearing_branchKey);
                    int gpsBearing_color
                        = CMiLabDef.getPlotColor(sensorInd, 4);
                    addGraphPlot(gpsBearingBranch,
                                 gpsBearing_color, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(gpsBearing_branchKey,
                                                   gpsBearing_color, true));
                }

                // GPS time gets a branch and a legend record, but no graph plot
                if (m_mainWindow.b_internalGpsTimeGraphIsOn) {
                    if (currFolder.hasGpsSensorData() == false) {
                        gpsTimeMillis_branchKey
                            = currFolder
                                .createLocationBranch(sensor4MeasuringParms, 5,
                                                      experimentRate, 710);
                    }
                    int gpsTimeMillis_color
                        = CMiLabDef.getPlotColor(sensorInd, 5);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(gpsTimeMillis_branchKey,
                                                gpsTimeMillis_color, true));
                }
                
                // Records the keys, with -1 for values not created here.
                currFolder.createLocationData(gpsLatitude_branchKey,
                                              gpsLongitude_branchKey,
                                              gpsAltitude_branchKey,
                                              gpsSpeed_branchKey,
                                              gpsBearing_branchKey,
                                              gpsTimeMillis_branchKey);

                break;

            // CPU temperature uses axis 0.
            case DEVICE_INTERNAL_CPU_TEMPERATURE:
                if (m_mainWindow.b_internalCPUTempMeasurmentIsOn) {
                    int cpuTempBranchKey
                        = dataFolder
                            .createInternalSensorBranch(sensor4MeasuringParms, 0,
                                                        experimentRate,
                                                        CMiLabDef.enDataOrigen.INTERNAL_CPU_TEMP,
                                                        712);
                    int cpuTempBranchColor
                        = CMiLabDef.getPlotColor(sensorInd, 0);
                    addGraphPlot(m_mainWindow.m_logic.m_dataManager
                                    .GetDataBranch(cpuTempBranchKey),
                                 cpuTempBranchColor, enumSensorID);
                    m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(cpuTempBranchKey,
                                               cpuTempBranchColor, true));
                }
            default:
                break;
            }
        }
        // The count passed in, plus one when latitude was added.
        return activeExternalSensors;
    }

    /**
     * The save itself runs in the main handler when it receives message 110, not on this thread.
     */
    private void autoSaveExperiment() {
    	CMainWindow.mHandler.sendEmptyMessage(110);
    }

	/**
	 * Loads a saved data folder. It clears the graph, infers line or bar mode and manual sampling
	 * from the branch origins, adds a plot per branch (prediction branches go to the prediction
	 * view), rebuilds the legend and meters, then picks the axes and redraws. A null folder shows
	 * a toast and resets to the time axis.
	 */
	void AddArchiveExperiment(CDataFolder folder) {
		ClearGraph();

		// Any live prediction state is dropped first.
		m_mainWindow.cancelPredictionState();
		m_IsManualSampling = false;
        // A missing folder still leaves a valid time axis.
        if (folder == null) {
            Toast.makeText(m_mainWindow,
                    getResources().getString(R.string.folder_is_null),
                    Toast.LENGTH_SHORT).show();
            CHomeWindow.setChosenXaxisMeasurementAndIndex(null, -1);
            SetXAxisPlotData(m_DummyPlotAndIndex);
            m_DummyPlotAndIndex.getPlot().dataBranch.setBranchName(
                    getResources().getString(R.string.Time), 0);
            buildXScaleLabelName(m_DummyPlotAndIndex.getPlot().getMaxScale());
            return;
        }

        // Branches are added in the folder's order.
        ArrayList<CDataBranch> archiveFolderBranches = folder.getDataBranches();
        m_mainWindow.homeWin.legendList.clear();
        // Starts as bar graph. Any branch other than a photogate or manual time branch switches it
        // to line graph.
        graphType = enGraphType.eBarGraph;

        //calculate all plotColors in advance, for matching prediction plotColor
        int[] plotsColors = new int[archiveFolderBranches.size()];
        int predictionPlotCount = 0;
        // The first pass only decides the graph type and colours, so that a prediction branch can
        // copy the colour of the branch before it.
        for (int i = 0; i < archiveFolderBranches.size(); i++) {
            CDataBranch branch = archiveFolderBranches.get(i);
            // Each branch takes the next secondary colour; the iterator is reset further down.
            plotsColors[i] = CMiLabDef.getNextSecondaryPlotColor();
            switch (branch.getDataOrigen()) {
                case PHOTOGATE:
                    break;
                case MANUAL_SAMPLE_TIME:
                    m_IsManualSampling = true;
                    break;
                case FUNCTION:
                    if (branch.getMidPointsArray().size() > 0)
                        branch.findMaxMidPointSampleIndex();
                    graphType = enGraphType.eLineGraph;
                    break;
                case PREDICTION:
                    predictionPlotCount++;
                    graphType = enGraphType.eLineGraph;
                    // a prediction plot takes the color of the plot before it
                    if (i >= 1)
                    plotsColors[i] = plotsColors[i-1];
                    break;
                default:
                    graphType = enGraphType.eLineGraph;
                    break;
            }
        }
        // Saved predictions are shown read-only.
        if (predictionPlotCount > 0) {
            m_mainWindow.getPredictionGraphWindow().setGraphViewPredictionMode(PredictionGraphViewStateEnum.VISIBLE_READ_ONLY);
        }

        EnumSensors enumSensorID;
        int plotColorInd = 0;
        // Second pass creates the plots.
        for (CDataBranch branch : archiveFolderBranches) {
            if (branch == null)
                continue;
            SensorParameters sensor;
            sensor = LabmatesHandler.getSensorInfo(branch.getUserSensorId());
            if (sensor != null) {
                branch.setAutoScaleThreshold(sensor.getAutoScaleThreshold());
                enumSensorID = sensor.getSensorID();
            }
            else
                enumSensorID = EnumSensors.EMPTY;
        	
            // Colour by position in the folder, matching the first pass.
            int plotColor = plotsColors[plotColorInd++];
            // Manual time branches get a hidden plot; predictions go to the prediction view; all
            // others become normal plots.
            switch (branch.getDataOrigen()) {
                case MANUAL_SAMPLE_TIME:
                    addManualSamplingTimePlot(branch);
                    m_IsManualSampling = true;
                    break;
                case PREDICTION:
                    // The prediction plot's scale spans its own samples.
                    CGraphPlot plot = addPredictionGraphPlot(branch, plotColor);
                    plot.setMinMaxScales(plot.dataBranch.getBranchMinSample(),
                                         plot.dataBranch.getBranchMaxSample());
                    break;
                default:
                    // Saved data is checked against the auto-scale threshold at once, since no
                    // more samples will arrive.
                    plot = addGraphPlot(branch, plotColor, enumSensorID);
                    // Past the threshold, the scale fits the samples rather than the sensor range.
                    if (minimumRequiredThresholdPassed(plot.dataBranch.getAutoScaleThreshold(),
                                             plot.dataBranch.getBranchMinSample(),
                                             plot.dataBranch.getBranchMaxSample(),
                                             plot.dataBranch.getSensorMinVal(),
                                             plot.dataBranch.getSensorMaxVal()))
                        plot.dataThresholdPassed();
                    break;
            }
        } // end for loop
        // addGraphPlot may have inserted plots in the middle, so stored indexes are renumbered.
        updateGraphPlotIndexes();
        // The legend lists the displayed plots with their colours.
        updateGraphLegendList();

		// When the maps status field is 0, message 100 goes to the main handler, with the folder's
		// location data when it has any.
		if (m_mainWindow.m_GoogleMapsStatus == 0) {
			if (folder.hasGpsLocationData() == false)
				CMainWindow.mHandler.sendEmptyMessage(100);
			else {
				Message message = Message.obtain();
				message.what = 100;
				message.obj = folder.getLocationData();
				CMainWindow.mHandler.sendMessage(message);
			}
		}
		// Meters show the archive's branches.
		m_mainWindow.attachOpenArchiveBranchToAllMeters();

        m_mainWindow.draw4MeterViewsFromScratch();
        
		//color iterator
		CMiLabDef.m_lastSecondaryColorInd = 0;
		
		// video
		if (folder.m_hasVideo)
			m_mainWindow.homeWin.legendList.add(new CHomeWindow.CLegendRecord(-2, Color.BLACK, true));

		{
			Message message = Message.obtain();
			message.what = 82;
			message.obj = folder;
			CMainWindow.mHandler.sendMessage(message);
		}

		// ----- X axis choice management -----
		m_DummyPlotAndIndex.getPlot().dataBranch.setBranchName(
		        (m_IsManualSampling) ? getResources().getString(R.string.SampleNumber)
		                             : getResources().getString(R.string.Time),
		        0);

		// The folder remembers which plot was its X axis.
		CHomeWindow.setChosenXaxisMeasurementPlotIndex(folder.getSelectedXAxisPlotIndex());
		// Stops here if the folder's groups are inconsistent; that method has already told the
		// user.
		if (initializeDisplayedAxesOnGraph() == false)
		    return;

		// Fits all groups to the loaded data.
		mScalesManager.fitToScreenSideAxis(-1, false, true);
		Update(enUpdateType.kUpdateFromScratch);
	}

    /**
     * Renumbers each plot's stored index to its position in mExperimentGraphPlots.
     */
    void updateGraphPlotIndexes() {
        for (int i = 0; i < mExperimentGraphPlots.size(); ++i) {
            mExperimentGraphPlots.get(i).setPlotIndex(i);
        }
    }

    /**
     * Rebuilds the legend from the displayed plots, keeping each branch's legend enabled flag.
     */
    void updateGraphLegendList() {
        m_mainWindow.homeWin.legendList.clear();
        for (CGraphPlot aGraphPlot : mExperimentGraphPlots) {
            if (aGraphPlot.dataBranch.DisplayedOnGraph == true) {
                m_mainWindow.homeWin
                        .legendList.add(new CHomeWindow.CLegendRecord(
                                           aGraphPlot.dataBranch.getBranchKey(),
                                             aGraphPlot.plotData.getColor(),
                                    aGraphPlot.dataBranch.m_isLegendRecordEnabled));
            }
        }
    }

    /**
     * Inserts a new branch to the graph as a plot.
     * 
     * @param dataBranch A new branch to insert to the graph.
     * @param plotColor  The color of the new plot.
     * @param enSensorID The sensor the branch was measured by.
     */
    CGraphPlot addGraphPlot(CDataBranch dataBranch, int plotColor, EnumSensors enSensorID) {
        // A newly added plot is always visible.
        dataBranch.DisplayedOnGraph = true;
        CGraphPlot aGraphPlot = new CGraphPlot(dataBranch, plotColor);
        // Function plots fit their data at once; sensor plots start at the sensor range.
        if (dataBranch.getDataOrigen() == CMiLabDef.enDataOrigen.FUNCTION) {
            aGraphPlot.dataThresholdPassed();
        } else {
            aGraphPlot.setMinMaxScales(dataBranch.getSensorMinVal(),
                                       dataBranch.getSensorMaxVal());
        }
        // Function plots go after their father plot; others are appended.
        int plotIndex = findPlotIndex(aGraphPlot);
        aGraphPlot.setPlotIndex(plotIndex);
        // Inserting can shift the plots after it, whose stored indexes stay as they were until
        // updateGraphPlotIndexes runs.
        mExperimentGraphPlots.add(plotIndex, aGraphPlot);
        // Function plots other than Fourier share their father's scale group; everything else is
        // grouped by sensor id and unit, with bar graph limits when in bar mode.
        if (dataBranch.getDataOrigen() == CMiLabDef.enDataOrigen.FUNCTION &&
                dataBranch.getUserSensorId() != EnumSensors.FUNCTION_FOURIER) {
            mScalesManager.attachPlot2GroupByBranchKey(aGraphPlot,
                                                       dataBranch.getFatherSyncBranchKey());
        } else {
            mScalesManager.attachPlot2GroupBySensorId(aGraphPlot, enSensorID,
                             dataBranch.getUnit(), (graphType == enGraphType.eBarGraph) ? true : false);
        }

        return aGraphPlot;
    }

    /** Places a plot right after the plots that share its father sync branch. */
    private int findPlotIndex(CGraphPlot newPlot) {
        // Returns the index after the father plot and any plots that already follow it with the
        // same father. For plots [A key 5, B father 5, C] and a new plot with father 5, the search
        // starts at 0, steps over B at 1, stops at C and returns 2.
        int fatherSensorKey, plotKey;
        // No father, so the plot is appended.
        if (newPlot.dataBranch.getFatherSyncBranchKey() == -1) {
            return mExperimentGraphPlots.size();
        }
            
        fatherSensorKey = newPlot.dataBranch.getFatherSyncBranchKey();
        // A father not in the list also appends.
        plotKey = getPlotIndexByBranchKey(fatherSensorKey);
        if (plotKey == -1) {
            return mExperimentGraphPlots.size();
        }
        
        // Steps past the father and its existing children.
        do {
            ++plotKey;
        } while (plotKey < mExperimentGraphPlots.size() &&
                    mExperimentGraphPlots.get(plotKey)
                                     .dataBranch.getFatherSyncBranchKey() == fatherSensorKey);
        return plotKey;
    }

	/**
	 * Manual time plots are hidden, black, appended and not put in any scale group.
	 */
	CGraphPlot addManualSamplingTimePlot(CDataBranch dataBranch) {
		// Kept hidden; the manual samples are drawn against the sample number axis.
		dataBranch.DisplayedOnGraph = false;
		CGraphPlot aGraphPlot = new CGraphPlot(dataBranch, Color.BLACK);
		aGraphPlot.setPlotIndex(mExperimentGraphPlots.size());
		mExperimentGraphPlots.add(aGraphPlot);
		return aGraphPlot;
		}

	/**
	 * Adds a saved prediction branch to the prediction view, not to this graph's list, and makes
	 * the view visible. Returns null when there is no prediction view.
	 */
	CGraphPlot addPredictionGraphPlot(CDataBranch dataBranch, int plotColor) {
		dataBranch.DisplayedOnGraph = true;

		// Without the view there is nowhere to draw the prediction.
		PredictionGraphView predictionGraphWindow = m_mainWindow.getPredictionGraphWindow();
		if (predictionGraphWindow == null)
			return null;
		String iconUnicode = getSensorIconUnicode(dataBranch.getUserSensorId());
		Typeface iconFont = Typeface.createFromAsset(getResources().getAssets(), "sensors.ttf");
		// -1 and false are passed as they are for saved data; addExperiment passes true for live
		// runs.
		PredictionGraphPlot aGraphPlot = predictionGraphWindow.addPlot(dataBranch, plotColor, iconFont, iconUnicode, -1, false);
	    predictionGraphWindow.setVisibility(View.VISIBLE);
		return aGraphPlot;
	}

	/**
	 * This function erases all plots and resets the graph state,
	 * its scale groups, displayed plots and X axis plot.
	 */
    void ClearGraph() {
    	// Layers are erased, and draw indexes reset, while the old plots still exist.
    	eraseScaleGroupsBitmaps();
		// remove all plots inside mGraphPlotsInUse
		RemoveAllPlots();

		// Also clears the cursors and sets the dummy X axis.
		clearGraphWithoutRemovingPlots();
		// Groups are emptied after the plots are gone.
		mScalesManager.clear();
		m_FirstDisplayedPlotAndIndex.clear();
		m_SecondDisplayedPlotAndIndex.clear();

		// The dummy X axis goes back to its default 0..10 range before it is set as the X axis.
		resetDefaultXAxisPlot();
		SetXAxisPlotData(m_DummyPlotAndIndex);
		m_scaleXMinBar = 0;
	}

    /**
     * Resets the title, graph type, draw mode, cursors and X axis but keeps the plots.
     * Configuration modes not listed keep the current graph type.
     */
    void clearGraphWithoutRemovingPlots() {
    	graphTitle = "";
		// Event-based time measuring draws bars; the sampling and triggering modes draw lines.
		switch (m_mainWindow.homeWin.getLastConfigurationMode()) {
		case e_event_based_time_measuring:
			graphType = enGraphType.eBarGraph;
			break;
		case e_manualSampling:
		case e_autoSampling:
		case e_autoSamplingPrediction:
		case e_triggering:
			graphType = enGraphType.eLineGraph;
			break;
		}

		setDrawMode(enUpdateType.kUpdateFromScratch);
		
		m_Cursor1Data.clear();
		m_Cursor2Data.clear();
		
		// The time axis becomes the X axis again.
		SetXAxisPlotData(m_DummyPlotAndIndex);
    }

    /**
     * Removes every plot from mGraphPlotsInUse and hides its branch. When that list is the
     * prediction view's, the prediction plots are the ones removed.
     */
    void RemoveAllPlots() {
    	// Counts down, so each removal leaves the indexes still to visit unchanged.
    	for (int i = (int)getGraphPlotsNum() - 1; i >= 0; --i) {
    		CGraphPlot aGraphPlot = mGraphPlotsInUse.get(i);
    		if (aGraphPlot.dataBranch != null)
    			aGraphPlot.dataBranch.DisplayedOnGraph = false;
    		mGraphPlotsInUse.remove(i);
    	}
    }

	/**
	 * Cancels both scheduled tasks.
	 */
	public void stopUpdateTimer() {
		if (m_Updatetimer != null) {
			m_Updatetimer.cancel();
			m_Updatetimer = null;
		}
	}

	/**
	 * Ends a live run, doing nothing unless a run is fetching. It hides the manual sample dialog,
	 * stores the run length, notifies the main window, stops the timer, saves, fixes the bar page
	 * or X range, refits the groups and redraws. Returns whether the camera was on.
	 */
	public boolean experimentEnded()
	{
		// Only a live run has anything to end.
		if(sMultiLogIsRunningFetching)
		{
			CHomeWindow.setAddManualSampleDialogDisplayMode(false,null);
			
			// Run length in milliseconds.
			m_mainWindow.m_ExperimentPeriodInMillis=calculateExpPeriod(); 
			
			Message msg = Message.obtain();
			msg.what = 31;
			msg.arg1 = 0;
			CMainWindow.mHandler.sendMessage(msg);

			CMainWindow.mHandler.sendEmptyMessage(80);
			// Cleared before the final fits, so they use the unconstrained, non-live rules.
			sMultiLogIsRunningFetching = false;

			// One last data fetch is requested.
			m_mainWindow.m_logic.setTimeToUpdateData(true);
			// No more periodic fetches or memory checks.
			stopUpdateTimer();

			// Autosave on arrival stops; the final save is requested right after.
			mAutoSaveOnDataArrival = false;
			autoSaveExperiment();
			
			// Bar graphs step back to the start of the current page.
			if(graphType == enGraphType.eBarGraph){
				
				if (m_left != 0){
					// For draw index 25 with offset 300: 300 / 60 = 5 bars on the page, so the
					// first bar is 20.
					m_scaleXMinBar = m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex()-m_left /60;
				}
				m_left = 0;
			}
			else{
				// The running flag is already false, so the X range fits all the data.
				updateXscaleWithMinMax(sMultiLogIsRunningFetching);
			}
			// Fits every group and requests a redraw.
			mScalesManager.fitToScreenSideAxis(-1, true, true);
				
			//TODO: update all bars o bar graph for current sample
			if(graphType == enGraphType.eLineGraph)
			{
				Update(enUpdateType.kUpdateFromScratch);
			}
			// When the maps status field is 0, message 111 goes to the main handler.
			if(m_mainWindow.m_GoogleMapsStatus == 0){
				CMainWindow.mHandler.sendEmptyMessage(111);
			}
		}
		
		return mIsCameraEnabled;
	}

	/*
	 * Private function for calculating the experiment period. 
	 * Returns 0 if a problem occured. Possible problems:
	 * 1. There is no current data folder
	 * 2. There are no branches in the data folder
	 * */
	private int calculateExpPeriod(){	
	
		// No current folder gives 0.
		if(CLogic.getInstance().m_dataManager.getCurrentDataFolder() != null)
		{
			try{
				ArrayList<CDataBranch> tempvec = CLogic.getInstance().m_dataManager.getCurrentDataFolder().getDataBranches();
				if(tempvec.size() > 0)
				{
					// The last data index over samples per second, times 1000, gives milliseconds:
					// index 500 at 10 per second is 50000 ms.
					return (int)(tempvec.get(0).XArray.getLastDataIndexOnArray() / CHomeWindow.RateInSamplesPerSecond(m_mainWindow.homeWin.getExperimentRate()) * 1000.0F); 
				}
			}
			catch(IndexOutOfBoundsException ex){
				//The array is empty - the period is 0
			}
		}
		
		return 0;
	}

	/**
	 * Returns the branch of the first displayed plot, or null if there is no displayed plot. 
	 * */
	CDataBranch GetFirstDisplayedBranch(){
		CDataBranch dataBr = null;
		CGraphPlot p = getFirstDisplayedPlot();
		if(p != null){
			dataBr = p.dataBranch;
		}
		return dataBr;
	}

	/**
	 * Sets the x-axis's minimum and maximum. The real value that's set is the
	 * real value shown on the graph. This will change the plot's pixel-to-real ratio.
	 * @return true if the scale was changed
	 */
	public boolean SetXAxisMinMax(float min_real, float max_real){

		// Swaps reversed bounds without a temporary. For min 5 and max 2: sum 7, max = 7 - 2 = 5,
		// min = 7 - 5 = 2.
		if(min_real>max_real){ //Make sure the minimum is not bigger than the maximum
			float sum = min_real + max_real;
			max_real = sum - max_real;
			min_real = sum - max_real;
		}

		// The current range of the X axis plot.
		float curr_min_real = m_XaxisPlotAndIndex.getPlot().getMinScale();
		float curr_max_real = m_XaxisPlotAndIndex.getPlot().getMaxScale();

		// An unchanged range returns false without touching the prediction view.
		if (curr_min_real != min_real || curr_max_real != max_real)
		{

			m_XaxisPlotAndIndex.getPlot().setMinMaxScales(min_real, max_real);
			
			// The prediction view is kept on the same X range.
			if(m_mainWindow.getPredictionGraphWindow() != null){
				m_mainWindow.getPredictionGraphWindow().setXRealMinMaxValues(
						m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
			}

			return true;
		}
		else
			return false;

	}

	/**
	 * Starts the graph update timer with interval of 0.1s. The timer recurring job is 
	 * to announce that it's now time to update data (thus the graph). 
	 *
	 */
	void startGraphUpdateTimer(){

		// Each call creates a new Timer.
		this.m_Updatetimer = new Timer();
		class task extends TimerTask {

			@Override
			public void run() {
				
				//Set the thread name (to help debug):
				Thread.currentThread().setName("graph update timer");
				
				// The countdown runs only when saving is not tied to data arrival; 3000 ticks at
				// 100 ms is five minutes.
				if(!mAutoSaveOnDataArrival){
					//Auto save section - save periodically by the timer
					if(--mAutoSaveIterations <= 0){
						autoSaveExperiment();
						mAutoSaveIterations = 3000;
					}
				}
				
				try{
					
					// During video playback the data index follows the video position, and the
					// logic redraws playback data.
					if(m_isPlayBack && VideoSync.getInstance().isPlaying()){
						//set lastDataIndex according to the position of the video
						int sensorLastIndex = m_mainWindow.m_logic.calculateMatchingIndexOfMediaPlayerPos();
						if (sensorLastIndex != -1){
							updateLastDataIndexOnAllBranches(sensorLastIndex);
							m_mainWindow.m_logic.UpdateNewDataPlayBack();
						}
					}
					
				}
				catch(Exception ex){ex.printStackTrace();}
				// Outside the try, so the data update is requested every tick even if the playback
				// step throws. Catching the exception also keeps the Timer alive, since a
				// TimerTask that throws stops its Timer.
				m_mainWindow.m_logic.setTimeToUpdateData(true);
			}

		}

		// The update task starts at once and repeats every 100 ms.
		m_Updatetimer.schedule(new task(), 0, 100); 
		
		// Playback skips the memory check.
		if(!m_isPlayBack){//In playback mode the memory is not checked
		m_Updatetimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// When memory runs low, message 47 goes to the main handler every second.
				if(!m_mainWindow.isEnoughMemoryRemaining()){
					//We don't have any more memory - inform user
					CMainWindow.mHandler.sendEmptyMessage(47);
				}

			}


		}, 0, 1000); 
		}

	}

	/**
	 * Sets the draw mode and requests a redraw of the view.
	 */
	void Update(enUpdateType type){
		// postInvalidate can be called from the timer thread as well as the UI thread, and the
		// mode is stored before it.
		setDrawMode(type);
		postInvalidate();
	}

	/**
	 * Inserts a manual sample and widens the sensor's minimum and/or maximum if the value influenced them.
	 */
	void addManualSample(float value){
		// The main window stores the value and reports which bounds it moved. The new bound is 10%
		// beyond the value, away from zero: min -5 becomes -5.5, min 4 becomes 3.6, max 4 becomes
		// 4.4, and max -4 becomes -3.6.
		switch(m_mainWindow.insertManualSampleValue(value)){
			case ValueInfluencedMin:
				// Sets the manual branch's sensor minimum.
				getSensorBranch(m_ManualPlotData.getPlotIndex()).setSensorMinVal((float)(value < 0 ? value * 1.1 : 0.9 * value));
				break;
			case ValueInfluencedMax:
				getSensorBranch(m_ManualPlotData.getPlotIndex()).setSensorMaxVal((float)(value > 0 ? value * 1.1 : 0.9 * value));
				break;
			case ValueInfluencedMinMax:
				getSensorBranch(m_ManualPlotData.getPlotIndex()).setSensorMinVal((float)(value < 0 ? value * 1.1 : 0.9 * value));
				getSensorBranch(m_ManualPlotData.getPlotIndex()).setSensorMaxVal((float)(value > 0 ? value * 1.1 : 0.9 * value));
				break;
			default:
				break;
		}
	}

	public EnumMathematicalAbilityState getMathematicalManipulationAbilityState(){
		// Checked in order: a live run, bar graph, no plots, several plots with no cursor;
		// otherwise the X axis plot decides.
		if (sMultiLogIsRunningFetching)
			return EnumMathematicalAbilityState.DisabledInRunningMode;
		// Bar graphs never allow mathematical functions.
		if(graphType == enGraphType.eBarGraph) //Do not support bar-graph as of now
			return EnumMathematicalAbilityState.DisabledGraphNotSuppored;

		
		// Function plots count, and the X axis plot does not.
		int numOfGraphData = getDisplayedGraphPlotsNum(true, false);
		if(numOfGraphData == 0)
			return EnumMathematicalAbilityState.DisabledNoPlots;

		// With more than one plot a cursor has to pick which one the function uses.
		if(numOfGraphData > 1)
		{
			if (m_Cursor1Data.m_CursorBranch == null && m_Cursor2Data.m_CursorBranch == null)
				return EnumMathematicalAbilityState.DisabledNoCursors;
		}

		// The X axis plot decides, for example whether the data suits the functions.
		return m_XaxisPlotAndIndex.getPlot().getMathematicalFunctionsAbilityState(false);
	}

	/**
	 * 
	 * @return Returns the contents of the plot label that was configured to be shown in the X axis.
	 */
	String getXAxisPlotLabel(){
		
		return m_xScaleHeaderStr;
	}

	/**
	 * Returns the x-axis plot index (can either be the time-plot's index or the x-axis-plot index).
	 */
	int getXAxisPlotIndex(){
		
		return m_XaxisPlotAndIndex.getPlotIndex();
	}

	public boolean isManualSampling()
	{
		return m_IsManualSampling;
	}

	synchronized void setDrawMode(enUpdateType mode){
		// Only a full redraw is latched, because it outranks every other mode.
		if(mode == enUpdateType.kUpdateFromScratch)
		{
			Log.getStackTraceString(new Exception("printing stack trace in setDrawMode"));
			// onDraw consumes this before reading drawMode.
			m_updateFromScratchRequested = true;
		}
		this.drawMode = mode;
	}

	public boolean UpdateNewData(){
		
		// Saving on each arrival is used for slow rates.
		if(mAutoSaveOnDataArrival){
			autoSaveExperiment();
		}

		//Tracks all graph plots in use and marks those whose data passed the auto scale threshold
		for(short i=0; i < mGraphPlotsInUse.size(); ++i){
			
			// Plots are checked in the order of mGraphPlotsInUse.
			CGraphPlot plot = mGraphPlotsInUse.get(i);

			// Once a plot has passed the threshold it stays passed.
			if(!plot.isDataThresholdPassed()){ 
				
				//We also check if the sensor's minimum or maximum value has influenced the max or min during 
				//the last iteration.
				if(graphType == enGraphType.eBarGraph
						|| minimumRequiredThresholdPassed(plot.dataBranch.getAutoScaleThreshold(), plot.dataBranch.getBranchMinSample(), plot.dataBranch.getBranchMaxSample(), plot.dataBranch.getSensorMinVal(), plot.dataBranch.getSensorMaxVal())){
					
					plot.dataThresholdPassed(); 
					
				}

			}
			//No else for the 'if' above -> we need to update y scale when
			//data threshold has already passed

		}

		// Calculate the scales of all branches
		boolean bScaleChanged = YAxisScaleChanged;
		// The previous flag is OR-ed in, so a change found while drawing is not lost before onDraw
		// handles it.
		YAxisScaleChanged = mScalesManager.fitToScreenSideAxis(-1, false, true) | bScaleChanged;

		// Asks for a full redraw when any scale changed, and for new line segments otherwise.
		Update(YAxisScaleChanged? enUpdateType.kUpdateFromScratch:enUpdateType.kUpdateLines);
		
		return YAxisScaleChanged;
	}

	/**
	 * Updates the y scale of the plot at plotIndex. If value of plotIndex is -1 nothing is updated.
	 * @param plotIndex
	 * @param forceStretch - When this is true the scale is stretched around the current extremes even if they
	 * are within the current scale.
	 * @return
	 */
	boolean autoScaleYAxis(int plotIndex, boolean forceStretch)
	{										
			
			CGraphPlot plot; 
			
			// Time axis or no plot: nothing to scale.
			if(plotIndex == -1){
				return true; //we don't perform scale manipulations at the moment
			}
			else{
				plot = mGraphPlotsInUse.get(plotIndex);
			}
			// Starts from the branch's sample extremes.
			float smallestOnScreen = plot.dataBranch.getBranchMinSample();
			float biggestOnScreen = plot.dataBranch.getBranchMaxSample();
			
			//If there is a prediction graph - make sure to verify and take into account the largest possible 
			//value for the scale (y-axis)
			PredictionGraphView pGraphWindow = m_mainWindow.getPredictionGraphWindow();
			// A visible prediction plot at the same index widens the range with its extremes; ph
			// and pl hold its min and max.
			if(pGraphWindow != null && pGraphWindow.getGraphViewPredictionMode() != PredictionGraphViewStateEnum.INVISIBLE 
					&& plotIndex < pGraphWindow.getPlots().size()){
				float ph = pGraphWindow.getPlots().get(plotIndex).dataBranch.getBranchMinSample();
				float pl = pGraphWindow.getPlots().get(plotIndex).dataBranch.getBranchMaxSample();
				
				if(ph < smallestOnScreen)
					smallestOnScreen = ph;
				if(pl > biggestOnScreen)
					biggestOnScreen = pl;
			}
			boolean barGraph = graphType == enGraphType.eBarGraph;
			
			// Before the threshold is passed, passing it stretches the scale around the data;
			// otherwise the scale is restretched around its current bounds whenever the data
			// extremes differ from them.
			if(!plot.isDataThresholdPassed()){ //If the threshold has not passed it means we fit scale by new extremes (this allows for 0 threshold)
				if(minimumRequiredThresholdPassed(plot.dataBranch.getAutoScaleThreshold(), smallestOnScreen, biggestOnScreen, plot.dataBranch.getSensorMinVal(), plot.dataBranch.getSensorMaxVal())){
					plot.dataThresholdPassed();
					return stretchSensorMinMax(plot, smallestOnScreen, biggestOnScreen, barGraph);
				}
				else if(smallestOnScreen != plot.getMinScale() 
						|| biggestOnScreen != plot.getMaxScale() ){ //If there is any change in the biggest or smallest - update scale 
					return stretchSensorMinMax(plot, plot.getMinScale(),plot.getMaxScale(), barGraph);
				}
			}
			else if(forceStretch || smallestOnScreen < plot.getMinScale() || biggestOnScreen > plot.getMaxScale()) //here we fit the scale around what is on screen
			{
					// After the threshold, the scale grows only when data leaves it, unless
					// forceStretch asks for a fit anyway.
					return stretchSensorMinMax(plot, smallestOnScreen,biggestOnScreen, barGraph);
			}
			return false;
	}

	private boolean minimumRequiredThresholdPassed(float threshold, float minSample, float maxSample, float sensorMin, float sensorMax){

		// Float.MAX_VALUE as the minimum means no samples. Otherwise the data spread must exceed
		// the threshold's share of the sensor range: threshold 0.1 on a 0..100 sensor needs a
		// spread above 10, so samples 20..35 pass.
		return minSample != Float.MAX_VALUE && Math.abs(maxSample - minSample) > threshold * Math.abs(sensorMax - sensorMin);
	}

	/**
	 * Stretches the scale group of the plot around the given smallest and biggest values.
	 * @param plot
	 * @param smallest
	 * @param biggest
	 * @param isBarGraph
	 * @return
	 */
	boolean stretchSensorMinMax(CGraphPlot plot, float smallest, float biggest, boolean isBarGraph){
		
		
		//If biggest==smallest = scale is 0 - springs out of stretch mechanism causing infinity/zero divison later on. 
		//We therefore create some differentiation:
		biggest = smallest == biggest? (float) (biggest+0.1):biggest;
		
		//This is the step size used for stretch mechanism
		float step_size = (float) (Math.abs(biggest - smallest)*0.05f);
		
		float newMax;
		float newMin;
		//We must take into account the sign in 0 and in negative values
		if(sMultiLogIsRunningFetching)
		{
			// During a run the margins are multiplicative, 30% away from zero. Data 10..50 gives
			// 7..65. A zero maximum grows by 5% of the range, and a zero minimum becomes -10% of
			// the maximum.
			newMax  = biggest == 0? (float) (biggest + step_size):
				(biggest < 0? (biggest * 0.7f) : (biggest * 1.3f));
			newMin  = smallest == 0? (float) (-0.10f * biggest):
				(smallest < 0? (smallest * 1.3f) : (smallest * 0.7f));
		}
		else{
			// Outside a run the margin is 5% of the range on each side: 10..50 gives 8..52.
			newMax = biggest + step_size;
			newMin = smallest - step_size;
		}
		
		// Stores the true extremes as the group's plot range and applies the padded range to every
		// plot in the group.
		boolean stretched = mScalesManager.stretchGroupMinMaxScales(plot.dataBranch.getBranchKey(), smallest, biggest, newMin, newMax);
			return stretched;
	}

	private boolean updateXscaleWithMinMax(boolean constToMax) {
		
		PredictionGraphView pGraphWindow =  m_mainWindow.getPredictionGraphWindow();
			
			// Time axis: the range runs from 0 to the longest displayed plot. With a sensor X
			// axis, the X plot's scale group or sample range is used.
			if (m_XaxisPlotAndIndex.getPlotIndex() == -1){ // If time is the x axis ...
				
				// Time always starts at 0.
				m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMinSample(0);
				
				// maxTime starts at 1, so only plots with more than one sample extend it.
				boolean maxTimeFound = false;
				int maxTime = 1;
				int graphsNum = mGraphPlotsInUse.size();
				
				// There are prediction graphs, so take the maximum of all plots, otherwise, take the graphs that are visible
				boolean IsPrediction = (null!= pGraphWindow) 
						&& pGraphWindow.getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY  
						&& (graphsNum == pGraphWindow.getPlots().size());
				
				
				//Loop through all plots that are displayed on the screen and get their maximum length in samples.
				for (int i=0; i<graphsNum; i++){
					// Hidden plots do not stretch the time axis.
					if(isBranchDisplayedOnScreen(mGraphPlotsInUse.get(i).dataBranch)){
						// The maximum includes the branch's start offset: 100 samples from index
						// 20 give 120.
						if(mGraphPlotsInUse.get(i).dataBranch.getNumOfSamples() > maxTime){
							// With read-only predictions shown and one prediction plot per plot,
							// the prediction at the same index can stretch the axis as well.
							maxTime = mGraphPlotsInUse.get(i).dataBranch.getNumOfSamples() + mGraphPlotsInUse.get(i).dataBranch.getStartSampleIndex();
							maxTimeFound = true;
						}
						
						if  (IsPrediction && pGraphWindow.getPlots().get(i).dataBranch.getNumOfSamples() > maxTime){
							maxTime = pGraphWindow.getPlots().get(i).dataBranch.getNumOfSamples() + pGraphWindow.getPlots().get(i).dataBranch.getStartSampleIndex();
							maxTimeFound = true;
						}
					}
				}
				
				// Without branches the rate defaults to 25 per second.
				EnumExperimentRate enRate = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
				if (m_mainWindow.m_logic.getCurrentDataFolder() != null && m_mainWindow.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0) != null){
					enRate = m_mainWindow.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0).m_enRate;
				}
				
				// For the fastest rates, the sensor maximum is used during a live run or before
				// data exists, and otherwise the longest plot.
				if (enRate.ordinal() >= EnumExperimentRate.RATE_CODE_50000_PER_SECOND.ordinal()){
					float max = m_XaxisPlotAndIndex.getPlot().dataBranch.getSensorMaxVal();
					// constToMax or no data keeps the sensor maximum.
					max = !maxTimeFound || constToMax ? max: maxTime ;
					m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMaxSample(max);
					return SetXAxisMinMax(0, max);
				}
				else{
					// Without data the axis shows 0..11.
					if(!maxTimeFound){
						m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMaxSample(11);
						return SetXAxisMinMax(0, 11);
					}
					else {
						// When constrained, up to seven times the current length is shown, capped
						// at the sensor maximum. With 100 samples and a sensor maximum of 1000
						// that is 0..700, so new data fits for a while without rescaling.
						float maxval = maxTime;
						m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMaxSample(maxval);
						//When constrained to the maximum, show up to 7 times the current length, limited by the sensor's maximum
						return SetXAxisMinMax(0, constToMax? Math.min(maxTime*7, m_XaxisPlotAndIndex.getPlot().dataBranch.getSensorMaxVal()): maxval);
					}
				}
				
				
			}
			else //It means that the x-axis is the sensor and all the others are also sensors
			{
				// During a run the X plot's group is refitted, which uses the group's margins;
				// otherwise the X range is set to the plot's sample extremes.
				if(constToMax)
					return mScalesManager.fitToScreenSideAxis(m_XaxisPlotAndIndex.getPlot().dataBranch.getBranchKey(), false, false);
				else 
					return SetXAxisMinMax(m_XaxisPlotAndIndex.getPlot().dataBranch.getBranchMinSample(), m_XaxisPlotAndIndex.getPlot().dataBranch.getBranchMaxSample());
			}
	}

	/**
	 * Draws cursor 1 on the given canvas with the given Y range: dashed cross lines, a small arrow
	 * above the point, and a box whose rect is stored for hit tests. It then writes the cursor
	 * text into the title strip. Nothing is drawn when the point is outside the plot area.
	 */
	void drawCursor(Canvas canvas, float minScale, float maxScale) {

		// No cursor branch, no cursor.
		if(m_Cursor1Data.m_CursorBranch != null){
			
			// Get the position in pixels
			Point point = new Point();
			// X uses the X axis plot's range; Y uses the range the caller passes.
			point.x = GraphUtils.RealXToPtX(m_Cursor1Data.m_CursorXreal, 
								 mInternalRect, 
								 m_XaxisPlotAndIndex.getPlot().getMinScale(), 
								 m_XaxisPlotAndIndex.getPlot().getMaxScale());
			point.y = GraphUtils.RealYToPtY(m_Cursor1Data.m_CursorYreal,
								 mInternalRect,
								 minScale,
								 maxScale);
			
			// Rect.contains leaves out the right and bottom edges, so a point on them is not
			// drawn.
			if (mInternalRect.contains(point.x, point.y))
			{
				
				paint = CMiLabDef.WinSetForeColor(paint, m_Cursor1Data.m_CursorColor, 1, Paint.Style.STROKE);
				// Draw the horizontal line
				paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
				canvas.drawLine(mInternalRect.left, point.y, mInternalRect.right, point.y, paint);

				// Draw the vertical line
				canvas.drawLine(point.x, mInternalRect.top, point.x, mInternalRect.bottom, paint);

				// Draw an arrow
				paint.setPathEffect(null);
				paint.setStyle(Paint.Style.FILL);
				// Arrow: a 20 px stem up from the point and two 7 px by 10 px head strokes meeting
				// at the point.
				canvas.drawLine(point.x, point.y, point.x, point.y - 20, paint);
				canvas.drawLine(point.x, point.y, point.x + 7, point.y -10, paint);
				canvas.drawLine(point.x, point.y, point.x - 7, point.y -10, paint);

				// The box around the arrow becomes the cursor's tap target.
				m_Cursor1Data.setCursorSign(point.x - 7, point.y -20, point.x + 7, point.y);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(m_Cursor1Data.m_CursorRect, paint);

				DisplayCursorPosition();
			}
		}
		
	}

	/**
	 * Draws cursor 2 on the cursor canvas in the given Y range. Its point is clamped into the plot
	 * area for drawing, and the edges of the area count as inside. There is no text here, because
	 * DisplayCursorPosition covers both cursors.
	 */
	void drawCursor2(float minScale, float maxScale) {

		// A cursor on a hidden branch is not drawn.
		if(isBranchDisplayedOnScreen(m_Cursor2Data.m_CursorBranch))
		{
						
			// On a log-scale plot, the branch's extremes are converted to decade bounds.
			if (GetSensorPlot(m_Cursor2Data.m_CursorBranch).plotData.LogScale){
				
				float minVal = m_Cursor2Data.m_CursorBranch.getBranchMinSample();
				float maxVal = m_Cursor2Data.m_CursorBranch.getBranchMaxSample();
				
				minVal = (float)Math.log10(minVal);
				maxVal = (float)Math.log10(maxVal);
				minVal = (float)(minVal < 0.0 ? Math.floor(minVal - 1) : Math.floor(minVal + 1));
				maxVal = (float)(maxVal < 0.0 ? Math.floor(maxVal - 1) : Math.floor(maxVal + 1));
			}

			// Get the position in pixels
			Point point = new Point();
			// Same mapping as cursor 1.
			point.x = GraphUtils.RealXToPtX(m_Cursor2Data.m_CursorXreal, 
								 mInternalRect, 
								 m_XaxisPlotAndIndex.getPlot().getMinScale(), 
								 m_XaxisPlotAndIndex.getPlot().getMaxScale());
			point.y = GraphUtils.RealYToPtY(m_Cursor2Data.m_CursorYreal,
								 mInternalRect,
								 minScale,
								 maxScale);


			Point ndPoint = new Point(point.x,
									 point.y);
			
			// The drawn position is clamped into the rect; the visibility test below uses the
			// unclamped point.
			ndPoint.x = Math.max(ndPoint.x, mInternalRect.left);
			ndPoint.x = Math.min(ndPoint.x, mInternalRect.right);
			
			ndPoint.y = Math.max(ndPoint.y, mInternalRect.top);
			ndPoint.y = Math.min(ndPoint.y, mInternalRect.bottom);
			
			/*
			 * The Rect.contains() method does not include the right and bottom of the rectangle, 
			 * therefore creating fake rect in order to include these points as well.
			 */
			Rect fakeRect = new Rect(mInternalRect);
			// One extra pixel on the right and bottom makes the edges count as inside.
			fakeRect.bottom++;
			fakeRect.right++;
			// Points outside, even by the clamp, are not drawn.
			if (fakeRect.contains(point.x, point.y))
			{
				paint = CMiLabDef.WinSetForeColor(paint, m_Cursor2Data.m_CursorColor, 1, Paint.Style.STROKE);
				// Draw the horizontal line
				paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
				// Dashed 2 px on, 2 px off, like cursor 1.
				m_cursorCanvas.drawLine(mInternalRect.left, ndPoint.y, mInternalRect.right, ndPoint.y, paint);

				// Draw the vertical line
				m_cursorCanvas.drawLine(ndPoint.x, mInternalRect.top, ndPoint.x, mInternalRect.bottom, paint);

				// Draw an arrow
				paint.setPathEffect(null);
				paint.setStyle(Paint.Style.FILL);
				m_cursorCanvas.drawLine(ndPoint.x, ndPoint.y, ndPoint.x, ndPoint.y -20, paint);
				m_cursorCanvas.drawLine(ndPoint.x, ndPoint.y, ndPoint.x + 7, ndPoint.y -10, paint);
				m_cursorCanvas.drawLine(ndPoint.x, ndPoint.y, ndPoint.x - 7, ndPoint.y -10, paint);

				paint.setStyle(Paint.Style.STROKE);
				m_Cursor2Data.setCursorSign(ndPoint.x - 7, ndPoint.y -20, ndPoint.x + 7, ndPoint.y);
				m_cursorCanvas.drawRect(m_Cursor2Data.m_CursorRect, paint);
			}
		}
		
	}

	/**
	 * Codes 1 to 6 give micro, ms, s, mm:ss, hh:mm:ss and date, wrapped in parentheses. Any other
	 * code gives "()".
	 */
	String SetTimeUnits(short timeUnit)
	{
		String retStr = "";
	
		switch (timeUnit)
		{
		case 1:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.micro_unit_prefix);
			break;
		
		case 2:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.ms);
			break;
			
		case 3:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.s);
			break;
			
		case 4:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.mm) + ":" + CMainWindow.getAppContext().getResources().getString(R.string.ss);
			break;
			
		case 5:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.hh) + ":" + CMainWindow.getAppContext().getResources().getString(R.string.mm) + ":" + CMainWindow.getAppContext().getResources().getString(R.string.ss);
			break;
			
		case 6:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.Date);
			break;
		}
		// Always wrapped in parentheses.
		retStr = String.format("(%s)", retStr);
		return retStr;
	}

	/**
	 * Writes the X title and the cursor readout into the title strip. One cursor shows x and y
	 * with units; two show dx, dy and 1/dx in Hz. Fourier data shows frequency in Hz and no
	 * two-cursor text. Nothing is drawn while the view is invisible or without cursor 1.
	 */
	private void DisplayCursorPosition() 
	{
		// Skipped while the view is invisible.
		if (getVisibility()!= View.INVISIBLE)
		{
			String 	СursorStr = "";
			String yUnitsStr = "";
			int cursorCount = 0;
			String xUnit = "";
			float cursor1XReal = 0, cursor1YReal = 0;
		
			
			// Without cursor 1 the title strip keeps its plain title.
			if (m_Cursor1Data.m_CursorBranch == null)
				return;
			
			// Cursor 2 exists only together with cursor 1.
			cursorCount = m_Cursor2Data.m_CursorBranch == null ? 1 : 2;
			
			cursor1XReal = m_Cursor1Data.m_CursorXreal;
			cursor1YReal = m_Cursor1Data.m_CursorYreal;
				
			CGraphPlot graphPlot = GetSensorPlot(m_Cursor1Data.m_CursorBranch);
			// The Y unit includes the plot's unit prefix.
			yUnitsStr = "(" + CMiLabDef.GetUnitPrefix(graphPlot.plotData.PlotUnitPrefix) + m_Cursor1Data.m_CursorBranch.getUnit() + ")\0";
			switch (cursorCount)
			{
			case 1:
				// On the time axis the X value is formatted as time using the branch's rate.
				if (m_XaxisPlotAndIndex.getPlotIndex() == -1)
				{
					CLogic.ExperimentInterval interval = CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate);
					calcFractionDigitsNum((float) interval.TimeInterval , (float)0.0, 10.0f);

					// X is the sample position times the rate's TimeMultiplier, with 2 decimals.
					СursorStr = createDateFormatString(interval, (float)cursor1XReal, (short)cursorCount, (int)cursor1XReal, 0.0f) + '\0';
					xUnit = SetTimeUnits((short) CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate).DefaultUnit) + '\0';
				}
				else
				{
					// A sensor X axis prints the X plot's value and unit.
					СursorStr = CMiLabDef.Double2String_simple((float) (cursor1XReal), m_XaxisPlotAndIndex.getPlot().plotData.DecimalPlaces);
					xUnit = "(" + m_XaxisPlotAndIndex.getPlot().dataBranch.getUnit() + ")";

				}
				String xValueStr = СursorStr;
				String yValueStr = CMiLabDef.Double2String_simple((float) cursor1YReal, graphPlot.plotData.DecimalPlaces);
				СursorStr = String.format("x = %s %s  y = %s %s", xValueStr, xUnit, yValueStr, yUnitsStr);
				// A cursor on a function adds the function's name.
				if (m_functionBranchForCursorInfo != null)
					СursorStr += " " + m_functionBranchForCursorInfo.getBranchName();
				
				// Fourier data shows frequency and drops the Y unit.
				if (mGraphPlotsInUse.size() > 0)
				{
					CGraphPlot firstPlot = mGraphPlotsInUse.get(0);
					if (firstPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
						СursorStr = String.format("x = %s (%s)  y = %s", xValueStr, getResources().getString(R.string.Hz), yValueStr);
				}
				
				break;
			case 2:
				float cursor2XReal = 0, cursor2YReal = 0;
				
				cursor2XReal = m_Cursor2Data.m_CursorXreal;
				cursor2YReal = m_Cursor2Data.m_CursorYreal;
				
				// On the time axis dx is the difference of the truncated sample positions times
				// the multiplier, and the rate's unit is added.
				if (m_XaxisPlotAndIndex.getPlotIndex() == -1)
				{
					CLogic.ExperimentInterval interval = CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate);
					СursorStr = String.format("dx = %s %s dy = %s %s", createDateFormatString(interval, (float)cursor2XReal, (short)cursorCount, (int)cursor2XReal, (int)cursor1XReal),
							SetTimeUnits((short) CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate).DefaultUnit)+'\0',
							CMiLabDef.Double2String_simple((float) (cursor2YReal - cursor1YReal), graphPlot.plotData.DecimalPlaces),
							yUnitsStr);
					// 1/dt needs two distinct X values.
					if (cursor1XReal != cursor2XReal)
					{
					    // Cursors at samples 100 and 150 with a 0.01 s interval: 50 * 0.01 = 0.5
					    // s, so 1/dt = 2.00 Hz.
					    float invDT = 1 / (getAbsoluteDiff(cursor1XReal, cursor2XReal) * (float)interval.TimeInterval);
					    String invDtStr = CMiLabDef.Double2String_simple(invDT, 2);
					    String Hz = getResources().getString(R.string.Hz);
					    СursorStr = String.format("%s  1/dt = %s %s", СursorStr, invDtStr, Hz);
					}
				}
				else
				{

					СursorStr = String.format("dx = %s %s dy = %s %s", CMiLabDef.Double2String_simple((float) (cursor2XReal - cursor1XReal), 
															m_XaxisPlotAndIndex.getPlot().plotData.DecimalPlaces),
															"(" + m_XaxisPlotAndIndex.getPlot().dataBranch.getUnit() + ")", 
															CMiLabDef.Double2String_simple((float) (cursor2YReal - cursor1YReal), graphPlot.plotData.DecimalPlaces),
															yUnitsStr);
					
					// A sensor X axis shows 1/dx in Hz per unit of that sensor.
					if (cursor1XReal != cursor2XReal)
					{
						// The reciprocal of the X distance, printed with 2 decimals.
						String invDtStr = CMiLabDef.Double2String_simple((float) (1 / getAbsoluteDiff(cursor1XReal, cursor2XReal)), 2);
						String Hz = getResources().getString(R.string.Hz);
						СursorStr = String.format("%s  1/d%s = %s %s", СursorStr, m_XaxisPlotAndIndex.getPlot().dataBranch.getUnit(), invDtStr, Hz);
					}
				}
				
				
				// no delta text is shown for a Fourier function graph
				if (mGraphPlotsInUse.size() > 0)
				{
					CGraphPlot firstPlot = mGraphPlotsInUse.get(0);
					if (firstPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
						СursorStr = "";
				}
				
				break;
			}
			
			// Two leading spaces keep the readout apart from the title.
			СursorStr = "  " + СursorStr;
			// Measured to centre title plus readout together.
			int rectWidth = CMiLabDef.StringWidth(paint, СursorStr);
	
			paint = CMiLabDef.WinSetForeColor(paint, Color.BLACK, 1, Paint.Style.FILL);
			 
			//draw X title scale to bitmap 
			m_ScaleXTitleBitmap.eraseColor(Color.WHITE); 
			
			// The title starts half the readout's width left of its usual centred position.
			m_ScaleXTitleCanvas.drawText(m_xScaleHeaderStr, mInternalRect.width() / 2 - m_xHeaderLen / 2 - rectWidth / 2,  (getTitleScaleHeaderHeight() - CMiLabDef.getFontHeight(paint)) / 2 + CMiLabDef.getFontHeight(paint) - 1, paint);
			
			// The readout follows right after the title.
			m_ScaleXTitleCanvas.drawText(СursorStr, mInternalRect.width() / 2 - m_xHeaderLen / 2 - rectWidth / 2 + m_xHeaderLen,  (getTitleScaleHeaderHeight() - CMiLabDef.getFontHeight(paint)) / 2 + CMiLabDef.getFontHeight(paint) - 1, paint);	
		}
	}

	/**
	 * Finds the sample nearest to pixel x, y and stores it in constantCursor. With no cursor being
	 * dragged, every displayed plot except the X axis plot is searched, and the branch, plot and
	 * sample are replaced. While dragging, only the cursor's own plot is searched and its branch
	 * is kept. X values come from the plot's X array on the time axis or for Fourier data;
	 * otherwise from the X plot's Y array at the same sample index.
	 */
	void findNearestPoint(float x, float y, CursorData constantCursor) 
	{
		double	curCursorPtDist;
	
		// find the closest data point in screen pixels
		float pixelX ,pixelY; 
		double minimumDist = java.lang.Double.MAX_VALUE;
	
		CLogic.SensorData xSensorData = null;
		// A fresh search starts from an empty cursor.
		if (mDraggedCursor == enDragCursorType.kDragCursorNone) // no cursor is dragged: search all displayed plots
		{
			
			// If nothing is found, the cursor stays empty.
			constantCursor.clear();
			
			if (!isVisibleGraphPlotExists())
				return;
			short numOfPlots = getGraphPlotsNum();
			for (int i = 0; i < numOfPlots; i++)
			{
				CGraphPlot currentPlot = mGraphPlotsInUse.get(i);
				if (currentPlot == null)
					continue;
				if (!currentPlot.dataBranch.DisplayedOnGraph )
					continue;
				if (i == m_XaxisPlotAndIndex.getPlotIndex())
					continue; // don't iterate on the x axis plot.
				

				CLogic.SensorData plotXSensorData;
				// On the time axis each plot has its own X array; with a sensor X axis the X
				// plot's values pair with the samples by index.
				if (m_XaxisPlotAndIndex.getPlotIndex() == -1 || currentPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
					plotXSensorData = currentPlot.dataBranch.getXArray();
				else
					plotXSensorData = m_XaxisPlotAndIndex.getPlot().dataBranch.YArray;

				// Every sample of every plot is visited, so a search costs the total sample count.
				for (int j = 0; j < currentPlot.dataBranch.getNumOfSamples(); j++)
				{
					pixelX = GraphUtils.RealXToPtX((float) plotXSensorData.get(j), mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
					
					pixelY = GraphUtils.RealYToPtY((float) currentPlot.dataBranch.getYSample(j), mInternalRect , currentPlot.getMinScale(), currentPlot.getMaxScale());
					// Distance is measured in screen pixels, so the nearest point depends on the
					// current zoom.
					curCursorPtDist =  Math.sqrt((x - pixelX) * (x - pixelX ) + (y - pixelY) * (y - pixelY));
					if (curCursorPtDist < minimumDist)
					{
						constantCursor.m_CursorBranch = currentPlot.dataBranch;
						constantCursor.m_SampleIndex = j;
						constantCursor.m_PlotIndex = i;
						minimumDist = curCursorPtDist;
						xSensorData = plotXSensorData;
					}
		        }
			}
		}
		else
		{
			CGraphPlot currentPlot;

			// Dragging keeps the cursor on its plot.
			currentPlot = mGraphPlotsInUse.get(constantCursor.m_PlotIndex);
			if (m_XaxisPlotAndIndex.getPlotIndex() == -1 || currentPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
				xSensorData = currentPlot.dataBranch.getXArray();
			else
				xSensorData = m_XaxisPlotAndIndex.getPlot().dataBranch.YArray;

			for (int i = 0 ; i < currentPlot.dataBranch.getNumOfSamples(); i++)
			{
				pixelX = (float)GraphUtils.RealXToPtX((float) xSensorData.get(i), mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
				
				pixelY = (float)GraphUtils.RealYToPtY(currentPlot.dataBranch.getYSample(i), mInternalRect , currentPlot.getMinScale(), currentPlot.getMaxScale());
				curCursorPtDist =  Math.sqrt((x - pixelX) * (x - pixelX ) + (y - pixelY) * (y - pixelY));
				if (curCursorPtDist < minimumDist)
				{
					constantCursor.m_SampleIndex = i;
					minimumDist = curCursorPtDist;
				}	
	        }			
		}
		
		// Values are filled in only when a sample was found.
		if (constantCursor.m_CursorBranch != null)
		{
			constantCursor.m_CursorYreal = (float)mGraphPlotsInUse.get(constantCursor.m_PlotIndex).dataBranch.getYSample(constantCursor.m_SampleIndex);
			constantCursor.m_CursorXreal = (float)xSensorData.get(constantCursor.m_SampleIndex);
		}
	}

	/**
	 * Makes cursor the first cursor and records a function branch for the readout. Returns true
	 * when the cursor moved to a branch that is neither the left-scale branch nor cursor 1's
	 * previous one, and the caller then moves the right scale to it. With the camera on, it ends
	 * playback at the last sample before syncing the video to the cursor.
	 */
	boolean SelectCursorBranch(CursorData cursor)
	{ 
		boolean res = false;
		
		// Function names are appended to the readout.
		if (cursor.m_CursorBranch.getDataOrigen() == CMiLabDef.enDataOrigen.FUNCTION)
			m_functionBranchForCursorInfo = cursor.m_CursorBranch;
		else
			m_functionBranchForCursorInfo = null;
		// Compared before the copy, while cursor 1 still holds its old branch.
		if (m_FirstDisplayedPlotAndIndex.getPlot().dataBranch != cursor.m_CursorBranch && m_Cursor1Data.m_CursorBranch != cursor.m_CursorBranch)
			res = true;
		m_Cursor1Data.copy(cursor);
		
		// The video jumps to the cursor's X position.
		if (mIsCameraEnabled)
		{
			// If playback has not reached the end, all data is shown first so the cursor can sit
			// anywhere.
			if (!isLastDataIndexPointsToLastSpotInBranch())
			{
				setDataBranchLastIndexOnAllBranchesToLastIndex();
				VideoSync.getInstance().onFinishPlayback();
				drawAll(true);
			}
			// The video follows the cursor.
			m_mainWindow.updateMediaPlayerWhenCursorPlaced(m_Cursor1Data.m_CursorXreal);
		}
		return res;
	}

	 // returns a plot and index, null if can't found
	PlotAndIndex GetSensorPlotWithIndex(CDataBranch db)
	{
		// Matches by identity. Returns a new holder, or null when no plot uses this branch.
		for (int i = 0 ; i < getGraphPlotsNum(); i++)	
		{
			CGraphPlot plot = mGraphPlotsInUse.get(i);
			if (plot.dataBranch == db)
				return new PlotAndIndex(plot, i);
		}
		return null;
	}

	CGraphPlot GetSensorPlot(CDataBranch db)
	{
		for (int i = 0 ; i < getGraphPlotsNum(); i++)	
		{
			CGraphPlot plot = mGraphPlotsInUse.get(i);
			if (plot.dataBranch == db)
				return plot;
		}
		return null;
	}

	/**
	 * Handles a tap at plot-area coordinates. Bar graphs show the tapped bar's value. Line graphs,
	 * outside a live run: the first tap places cursor 1; a tap on cursor 1's box starts dragging
	 * it; a tap on another branch moves cursor 1 there and clears cursor 2; a tap on the same
	 * branch places cursor 2.
	 */
	void ClickSelf(float x, float y) 
	{
		if (!isVisibleGraphPlotExists())
			return;
		
		// Taps on the scales are handled elsewhere.
		if (!mInternalRect.contains((int) x, (int) y)) // mouse down must be inside pdct rect
			return;
		
		// Bars only show their value.
		if (graphType == enGraphType.eBarGraph)
		{
			float barVal = getBarValueByPosition(x, y); 
			if (!Float.isNaN(barVal))
			{
				final Toast toast = Toast.makeText(m_mainWindow, "" + barVal, Toast.LENGTH_SHORT);
				// The toast appears 100 px above and 50 px left of the finger.
				int top_value = m_rawY - 100;
				int left_value = m_rawX - 50;
				toast.setGravity(Gravity.TOP|Gravity.LEFT, left_value, top_value);
				toast.show();
				
			}
			
			return;
		}
		
		// Cursors cannot be set while data is arriving.
		if (sMultiLogIsRunningFetching)
			return;

		// Cleared, so findNearestPoint searches all plots.
		mDraggedCursor = enDragCursorType.kDragCursorNone;
		// No cursor yet, so the nearest point becomes cursor 1.
		if (m_Cursor1Data.m_CursorBranch == null)
		{
			
			findNearestPoint(x, y, m_CursorTempData);
			if (m_CursorTempData.m_CursorBranch == null)
				return;
			
			setCursor1StateAndInvalidate(SelectCursorBranch(m_CursorTempData));	
			return;
		}
		else if (!m_Cursor1Data.m_CursorRect.isEmpty() && m_Cursor1Data.m_CursorRect.contains((int) x, (int) y))
		{
			// Tap on cursor 1's box: the following moves drag it.
			mDraggedCursor = enDragCursorType.kDrag1stCursor;
		}
		else
		{
			//update returned cursor data;
			findNearestPoint(x, y, m_CursorTempData);
			
			if (m_CursorTempData.m_CursorBranch == null )
				return;
			
			// A different branch moves cursor 1 there and drops cursor 2, which would otherwise
			// compare points on two branches.
			if (m_CursorTempData.m_CursorBranch != m_Cursor1Data.m_CursorBranch )
			{
				m_Cursor1Data.copy(m_CursorTempData);
				m_Cursor2Data.clear();
				setCursor1StateAndInvalidate(SelectCursorBranch(m_Cursor1Data));
				return;
			}
			else
			{
				// Same branch and no cursor 2 yet: the point becomes cursor 2 and is dragged by
				// later moves. A third tap on the same branch changes nothing.
				if (m_Cursor2Data.m_CursorBranch == null )
				{
					m_Cursor2Data.copy(m_CursorTempData);
					if (m_Cursor2Data.m_CursorBranch != null)
						mDraggedCursor = enDragCursorType.kDrag2ndCursor;
					else 
						return;
					
					drawCursors = false;		
					Update(enUpdateType.kUpdateCursors); // cn be called without draw
						
				}
			}
		}
	}

	/**
	 * Swaps the right scale when asked, marks cursor 1 as dragged, and redraws: fully during a
	 * run, or just the cursor layer otherwise, followed by a toolbar update.
	 */
	private void setCursor1StateAndInvalidate(boolean bChangeScale)
	{
		if (bChangeScale)
		{
			switchRightYscaleWith1stCursor();
		}
		mDraggedCursor = enDragCursorType.kDrag1stCursor;
		drawCursors = false ;
		// During a run the cursor layer is redrawn only in a full frame.
		if (sMultiLogIsRunningFetching)
		{
			Update(enUpdateType.kUpdateFromScratch);
		}
		else
		{
			Update(enUpdateType.kUpdateCursors);
			
			m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_plotClicked);
			}

	}

	/**
	 * Drags the active cursor to a view-coordinate move point. Ignored during a run, while
	 * invisible, while the prediction view is shown, without a plot, outside the plot area, or
	 * when no cursor is being dragged.
	 */
	void OnMyPenMove(float x, float y) 
	{
		 // Same blocking conditions as taps, plus the prediction view.
		 if (sMultiLogIsRunningFetching || getVisibility() == INVISIBLE || m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE || !isVisibleGraphPlotExists())
		        return;
		// To plot-area coordinates, never below 0.
		x = Math.max(0.0f, x - m_LeftMargin);
		
		if (!mInternalRect.contains((int) x, (int) y)) // mouse pos is not in pdct rect
		{
			return;
		}
		
		if (mDraggedCursor == enDragCursorType.kDragCursorNone)
		{
			return;
		}
		if (m_Cursor1Data.m_CursorBranch == null)
		{
			return;
		}
		DoDragCursor(x,y);
	}

	/**
	 * Font height plus 10 px: 30 px for a 20 px font.
	 */
	private int getScaleXValuesHeight() 
	{
		return 9 + (CMiLabDef.getFontHeight(paint) + 1);
	}

	private int getScaleXTotalHeight() 
	{
		return getScaleXValuesHeight() + getTitleScaleHeaderHeight();
	}

	/**
	 * Two font heights: 40 px for a 20 px font. The total bottom area is then 70 px.
	 */
	private int getTitleScaleHeaderHeight()
	{
		return 2 * CMiLabDef.getFontHeight(paint);
	}

	/**
	 * Moves the dragged cursor to the sample nearest x, y. Redraws the cursor layer unless a run
	 * is live, in which case the next full frame will.
	 */
	void DoDragCursor(float x, float y)
	{
		
		switch (mDraggedCursor)
			{
			case kDrag1stCursor:
				findNearestPoint(x, y, m_Cursor1Data);
				break;
			case kDrag2ndCursor:
				findNearestPoint(x, y, m_Cursor2Data);
				break;
			}
			
		// A live run redraws cursors only in full frames.
		if (!sMultiLogIsRunningFetching)
			Update(enUpdateType.kUpdateCursors);
	}

	/**
	 * Moves a cursor to a sample index, for example one chosen from a map marker, and redraws
	 * cursors outside a live run. Cursors without a branch are left as they are.
	 */
	void mapMarkerDragCursor(enDragCursorType cursorType, int sampleIndex)
	{
		CursorData cursor;
		
		switch (cursorType)
		{
		case kDrag1stCursor:
			cursor = m_Cursor1Data;
			break;
		case kDrag2ndCursor:
			cursor = m_Cursor2Data;
			break;
		default:
			return ;
		}
		
		// Needs a placed cursor.
		if (cursor.m_CursorBranch != null)
		{
			CLogic.SensorData xsensorData;
			CGraphPlot currentPlot = mGraphPlotsInUse.get(cursor.m_PlotIndex);
			cursor.m_SampleIndex = sampleIndex;
			
			cursor.m_CursorYreal = (float)mGraphPlotsInUse.get(cursor.m_PlotIndex).dataBranch.getYSample(cursor.m_SampleIndex);

			// Same X source rule as findNearestPoint, without the Fourier case.
			xsensorData = m_XaxisPlotAndIndex.getPlotIndex() == -1 ? currentPlot.dataBranch.XArray : m_XaxisPlotAndIndex.getPlot().dataBranch.YArray;
			cursor.m_CursorXreal = (float)xsensorData.get(cursor.m_SampleIndex);

			
			if (!sMultiLogIsRunningFetching)
				Update(enUpdateType.kUpdateCursors);
	
		}
	}

	// BUGBUG  we don't check that axis-group the plot belongs to is the one selected to display. 
	
	private CGraphPlot getPlotForBranch(CDataBranch branch)
	{
		for (int i = 0; i < mGraphPlotsInUse.size(); i++)
		{
			if (mGraphPlotsInUse.get(i).dataBranch == branch)
				return mGraphPlotsInUse.get(i);
		}
		return null;
	}

	public CDataBranch getM_dummyBranch() {
		return this.m_DummyPlotAndIndex.getPlot().dataBranch;
	}

    /**
     * Holds the min and max that getYMinMaxSamplesBetweenPlots returns.
     */
    private class MinMaxSamplesVals
    {
        private float mMinScaleVal;
        private float mMaxScaleVal;

        MinMaxSamplesVals(float minSampleVal, float maxSampleVal)
        {
            mMinScaleVal = minSampleVal;
            mMaxScaleVal = maxSampleVal;
        }

        public float getMinSampleVal()
        {
            return mMinScaleVal;
        }

        public void setMinScaleVal(float minSampleVal)
        {
            this.mMinScaleVal = minSampleVal;
        }

        public float getMaxSampleVal()
        {
            return mMaxScaleVal;
        }

        public void setMaxScaleVal(float maxScaleVal)
        {
            this.mMaxScaleVal = maxScaleVal;
        }
    }

	/**
	 * onScroll distances are previous minus current position, so translating by the negative
	 * totals moves the content with the finger.
	 */
	void PanCanvas( Canvas canvas )
	{
		// Y is translated too, even when only X is panned.
		canvas.translate( -scrollDistanceX_total, -scrollDistanceY_total );
	}

	/**
	 * Scales about the pinch focus, so the point under the fingers stays in place.
	 */
	void zoomCanvas(Canvas canvas) 
	{
		canvas.scale(mScaleFactor, mScaleFactor, focusX, focusY);
	}

	void xZoomCanvas(Canvas canvas) 
	{
		canvas.scale(mScaleFactor, 1, focusX, focusY);

	}

	void yZoomCanvas(Canvas canvas) 
	{
		canvas.scale(1, mScaleFactor, focusX, focusY);

	}

	/**
	 * Finds the index of the plot using this branch in mGraphPlotsInUse by identity, or -1.
	 */
	int getCursorBranchIndex( CDataBranch _sensor )
	{
		if( _sensor == null )
			return -1;
		short graphPlotsNum = getGraphPlotsNum();
		for (int index = 0; index < graphPlotsNum; index++) 
		{
			if (_sensor == getSensorBranch(index))
				return index; 
		} 
		return -1;
	}

	/**
	 * Redraws the cursor layer, unless the prediction view is visible. With cursor 1 on a
	 * displayed plot, both cursors are drawn in that plot's Y range; otherwise only the plain
	 * title is redrawn. Function usability is refreshed in every case.
	 */
	void drawCursorsIfNeeded()
	{
		// The prediction overlay has its own cursors.
		if ( m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() != PredictionGraphViewStateEnum.VISIBLE){

		// cleaning up the cursors bitmap
			m_cursorBitmap.eraseColor(0);
		
		int iCursor1Index;
		// The branch is found again in mGraphPlotsInUse, because indexes can shift.
		iCursor1Index = getCursorBranchIndex(m_Cursor1Data.m_CursorBranch);
		
		// Cursor 2 is drawn with cursor 1's range, since both are on the same branch.
		if (iCursor1Index >= 0 && isBranchDisplayedOnScreen(m_Cursor1Data.m_CursorBranch)) // if something has cursor set over it and it is alive then draw.
		{
			// draw the first cursor :
			drawCursor(m_cursorCanvas, getSensorPlot(iCursor1Index).getMinScale(), getSensorPlot(iCursor1Index).getMaxScale());
				
			// draw the second cursor : 
			drawCursor2(getSensorPlot(iCursor1Index).getMinScale(), getSensorPlot(iCursor1Index).getMaxScale());
		}
		else 
		{
		// Without a cursor the title strip is reset to the plain title.
		drawXAxisTitle();
		}
	}
		
		// Function availability depends on the cursors.
		m_mainWindow.mFunctionsAdapter.updateAllOnePointFunctionsUsability();
		
	}

	/**
	 * Applies the pinch to the groups of the side being zoomed, or to all, and redraws those
	 * scales. Returns true when the layout had to change.
	 */
	private boolean repaintYScalesWhenYZooming()
	{
		boolean doDrawYScale = false;
		
		
		switch(m_eManipulatedScale)
		{
		case e_LeftScale:
			mScalesManager.applyYZoomingOnGroups(m_eManipulatedScale); 
			doDrawYScale = drawYScales(true, false);
			break;
		case e_RightScale:
			mScalesManager.applyYZoomingOnGroups(m_eManipulatedScale);
			doDrawYScale = drawYScales(false, true);
			break;
		case e_BothScales:
			mScalesManager.applyYZoomingOnGroups(EnumScaleType.e_BothScales); // calculate y steps again for each 
			doDrawYScale = drawYScales(true, true);
			break;
		}
		return doDrawYScale;
	}

	/**
	 * Final pinch over the plot area: sets the new X range, rescales every group, and redraws the
	 * X scale, lines and cursors.
	 */
	void repaintCanvasWhenZoomingEnded()
	{
		// Uses the ratio of the last pinch step.
		setXaxisMinMaxValuesAccordingToZoom();

		// Every group is rescaled around focusY.
		mScalesManager.applyYZoomingOnGroups(EnumScaleType.e_BothScales); // ZOOM on the Y-scales (all)
		
		drawXScale();
		
		drawLines(true); // for the new zoom.
		drawCursorsIfNeeded();
	}

	/**
	 * Final Y pinch: applies it to the side's groups and redraws the X scale, lines and cursors.
	 */
	void repaintCanvasWhenYZoomingEnded()
	{
		repaintYScalesWhenYZooming();
		drawXScale();
		
		drawLines(true);
		drawCursorsIfNeeded();
	}

	/**
	 * Final X pinch: new X range, then Y scales, X scale, lines and cursors.
	 */
	void repaintCanvasWhenXZoomingEnded()
	{
		setXaxisMinMaxValuesAccordingToZoom();
		drawYScales(true, true);
		
		drawXScale();

		drawLines(true);
		drawCursorsIfNeeded();
	}

	/**
	 * Shifts every group by the last Y scroll step as a fraction of the plot height, then redraws
	 * both scales. A finger moving down 40 px on a 400 px plot gives 0.1, so both bounds rise by a
	 * tenth of the range and the curves move down with the finger.
	 */
	private boolean repaintYScalesWhenPanned()
	{
		// Uses the change since the previous step only.
		mScalesManager.applyYPanningOnGroups(EnumScaleType.e_BothScales, 
				( (float)(lastscrollDistanceY_total - scrollDistanceY_total) ) 
					/ (float)(mInternalRect.bottom)); // move by Y dragged. got this from entire difference.. delta. 
		
		return drawYScales(true, true); // let it draw here.
	}

	/**
	 * Same shift as repaintYScalesWhenPanned, applied only to the side being panned. Returns true
	 * when the layout changed.
	 */
	private boolean repaintYScalesWhenYPanned()
	{
		boolean doDrawYScale = false;
		
		switch(m_eManipulatedScale)
		{
		case e_LeftScale:
			mScalesManager.applyYPanningOnGroups(m_eManipulatedScale, 
				( (float)(lastscrollDistanceY_total - scrollDistanceY_total) ) 
					/ (float)(mInternalRect.bottom));
			doDrawYScale = drawYScales(true, false);
			break;
		case e_RightScale:
			mScalesManager.applyYPanningOnGroups(m_eManipulatedScale, 
					( (float)(lastscrollDistanceY_total - scrollDistanceY_total) ) 
						/ (float)(mInternalRect.bottom));
			doDrawYScale = drawYScales(false, true);
			break;
		}
		return doDrawYScale;
	}

	/**
	 * X panning leaves the Y ranges alone; this only redraws the scales.
	 */
	private boolean repaintYScalesWhenXPanned()
	{
		return drawYScales(true, true);
	}

	/**
	 * Bar panning only redraws the scales.
	 */
	void repaintYScalesWhenBarPanned()
	{
		drawYScales(true, true);
	}

	/**
	 * X-strip pan end: moves the X range by the whole pan distance, redraws the scales and X axis,
	 * and redraws the lines from scratch.
	 */
	void repaintCanvasWhenXPanningEnded()
	{
		// The whole distance, because the X pan frames did not change the range.
		setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total);
		repaintYScalesWhenPanned();

		drawXScale();

		drawLines(true);
	}

	/**
	 * Pan end. Bar graphs redraw the page at the new first bar. Line graphs apply the last scroll
	 * step, because earlier steps were applied by the kPanning frames, then redraw the scales and
	 * lines.
	 */
	void repaintCanvasWhenPanningEnded()
	{
		
		// Counts the 60 px bars that fit, stopping at the last sample.
		if(graphType == enGraphType.eBarGraph)
		{
			int i = 0;
			
			// count the 60px wide bars that fit on screen, up to the last sample
			while( ( (m_left ) + 10 + (60 * i)) < mInternalRectWidth && 
					(m_scaleXMinBar ) + i  <= (getSensorBranch(0).getNumOfSamples() -1) ) i++;

			// Numbers from m_scaleXMinBar and repaints the strip.
			drawXScaleBar( i , true, false);
			repaintYScalesWhenBarPanned();
			
			if( getSensorBranch(0) != null && getSensorBranch(0).DisplayedOnGraph ) 
				drawBars(i,true);
		}
		else // lines
		{
			// Only the step since the last frame remains.
			setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total - lastscrollDistanceX_total);
			repaintYScalesWhenPanned();
			drawXScale(); // paint the x-axis for the new panned values. 
			
			drawLines(true);
		}
	}

	/**
	 * Y pan end. Bar graphs redraw the scales and page. Line graphs apply the last X step, apply
	 * the Y step to the panned side, and redraw the lines; the X scale is redrawn only when the
	 * layout changed.
	 */
	void repaintCanvasWhenYPanningEnded()
	{
		
		if(graphType == enGraphType.eBarGraph) 
		{
			// Bars get the new scale before they are redrawn.
			repaintYScalesWhenBarPanned();
			int i = 0;

			// count the 60px wide bars that fit on screen, up to the last sample
			while( ( (m_left ) + 10 + (60 * i)) < mInternalRectWidth && 
					(m_scaleXMinBar ) + i  <= (getSensorBranch(0).getNumOfSamples() -1) ) i++;

			drawXScaleBar( i , true, false);
			
			if( m_FirstDisplayedPlotAndIndex.isPlotExists() ) drawBars(i,true);
		}
		else // lines
		{
			// Set when the layout changed; then the lines are redrawn from scratch as well.
			boolean doDrawYScale = false;
			// if the y scales have changed, redraw the x scale and the lines too
			setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total - lastscrollDistanceX_total);
			// The active side's groups move by the last step.
			doDrawYScale = repaintYScalesWhenYPanned();
			
			// A layout change alters the plot width, so the X scale needs redrawing.
			if(doDrawYScale) drawXScale();
			
			// Without a layout change the lines continue incrementally.
			drawLines(doDrawYScale);
			
		}
	}

	/**
	 * Clears the three plot layers that exist and resets draw indexes, so the next drawLines
	 * starts every plot from its first sample.
	 */
	private void eraseScaleGroupsBitmaps()
	{
		if(m_graphFirstScaleGroupBitmap != null) m_graphFirstScaleGroupBitmap.eraseColor(0);
		
		if(m_graphSecondScaleGroupBitmap != null) m_graphSecondScaleGroupBitmap.eraseColor(0);

		if(m_graphRestOfScaleGroupsBitmap != null) m_graphRestOfScaleGroupsBitmap.eraseColor(0);
		
		// Matches the cleared layers.
		resetOnDrawPlotsIndexes();
	}

	/**
	 * Resets each plot's Y range to its current scale, merged with a read-only prediction. An
	 * unset scale becomes the sensor range, and an empty one is widened by 0.1. Prediction plots
	 * are updated to match and refreshed once at the end.
	 */
	void setInitialYscaleMinMax( ) 
	{   
		
		int iIndex;
		PredictionGraphView predictionGraphWindow = m_mainWindow.getPredictionGraphWindow();
		
		boolean isUpdateOfCurrentPredictionGraphsNeeded = false;
		
		
		// Every plot in mGraphPlotsInUse, in order.
		for(iIndex = 0; iIndex < mGraphPlotsInUse.size(); iIndex++)
		{
			CGraphPlot graphPlot = getSensorPlot(iIndex);
			CGraphPlot predictionGraphPlot;
			float graphMinScale = graphPlot.getMinScale();
			float graphMaxScale = graphPlot.getMaxScale();
			// A prediction plot with the same index pairs with this plot.
			boolean isGraphInPredictionMode = (predictionGraphWindow != null && iIndex < predictionGraphWindow.getPlots().size());
			
			// Read-only predictions widen the range.
			if ( isGraphInPredictionMode && predictionGraphWindow.getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY ){
				predictionGraphPlot = (CGraphPlot) predictionGraphWindow.getPlots().get(iIndex);
				graphMinScale = Math.min(graphMinScale, predictionGraphPlot.getMinScale());
				graphMaxScale = Math.max(graphMaxScale, predictionGraphPlot.getMaxScale());
			}
			// Float.MAX_VALUE means the scale was never set.
			if (graphMinScale == Float.MAX_VALUE) {
				graphMinScale = graphPlot.dataBranch.getSensorMinVal();
				graphMaxScale = graphPlot.dataBranch.getSensorMaxVal();
			}

			// Keeps the range non-empty for pixel mapping.
			if (graphMinScale == graphMaxScale) {
				graphMaxScale += 0.1;
			}
			graphPlot.setMinMaxScales(graphMinScale, graphMaxScale);
			// Any visible prediction view follows the new range.
			if ( isGraphInPredictionMode && predictionGraphWindow.getGraphViewPredictionMode() != PredictionGraphViewStateEnum.INVISIBLE ){
				predictionGraphWindow.updatePlotYMinMaxScale(iIndex, graphPlot.getMinScale(), graphPlot.getMaxScale(), false);
				isUpdateOfCurrentPredictionGraphsNeeded = true;
			}
		}
		
		// Refreshed once after all plots.
		if (isUpdateOfCurrentPredictionGraphsNeeded){
			predictionGraphWindow.refreshScreen();
		}
	}

	/**
	 * Returns the range covering the samples of both plots, or the prediction branch's sensor
	 * range when neither has samples yet.
	 */
	private MinMaxSamplesVals getYMinMaxSamplesBetweenPlots(CGraphPlot _predictGraphPlot, CGraphPlot _baseLineGraphPlot )
	{
		float currMinScale;
		float currMaxScale;
		
		currMinScale = _predictGraphPlot.dataBranch.getBranchMinSample();
		currMaxScale = _predictGraphPlot.dataBranch.getBranchMaxSample(); 

		if (_baseLineGraphPlot.dataBranch.getBranchMinSample() < currMinScale)
			currMinScale = _baseLineGraphPlot.dataBranch.getBranchMinSample();
		if (_baseLineGraphPlot.dataBranch.getBranchMaxSample() > currMaxScale)
			currMaxScale = _baseLineGraphPlot.dataBranch.getBranchMaxSample();

		// The Float.MAX_VALUE minimum is left from empty branches.
		if(currMinScale == Float.MAX_VALUE) // no samples yet - use the sensor range
		{
			currMinScale = _predictGraphPlot.dataBranch.getSensorMinVal();
			currMaxScale = _predictGraphPlot.dataBranch.getSensorMaxVal(); 
		}
		
		return new MinMaxSamplesVals(currMinScale, currMaxScale);
	}

	/**
	 * Shifts the X range so that the value at pixel deltaIn_Pixels becomes the new minimum,
	 * keeping the width. For X 0..100 over 500 px, a delta of 50 px gives 10..110. Nothing changes
	 * while the prediction start message is shown.
	 */
	void setXaxisMinMaxValuesAccordingToPan(int deltaIn_Pixels)
	{
		// The range is held while the prediction start message is shown.
		if( ! m_mainWindow.isPredictionStartMsgDialogDisaplyed() )
		{
			float tempXaxisMin;
			float tempXaxisMax;
			// Pixel to value on the current range.
			tempXaxisMin = GraphUtils.XPtToRealX(deltaIn_Pixels, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(),
					m_XaxisPlotAndIndex.getPlot().getMaxScale());
			// New maximum = old width + new minimum.
			tempXaxisMax = m_XaxisPlotAndIndex.getPlot().getMaxScale() - m_XaxisPlotAndIndex.getPlot().getMinScale() + tempXaxisMin;
			SetXAxisMinMax(tempXaxisMin, tempXaxisMax);
		}
	}

	/**
	 * Rescales the X range by the last pinch step so that the value under focusX keeps its place.
	 * For 0..100, focus ratio 0.25 and step 2: focus 25, new width 50, shift 12.5, giving
	 * 12.5..62.5, where 25 is still a quarter of the way in. While the prediction start message is
	 * shown, the new width starts at 0.
	 */
	void setXaxisMinMaxValuesAccordingToZoom()
	{
		float focusRatio;
		float tempXaxisMax;
		float tempXaxisMin;
		float rangeX, zoomedRangeX, ratioToMid, focusInUserUnits;
		int leftmargFirst = m_LeftMargin;
		
		// Current X width.
		rangeX = m_XaxisPlotAndIndex.getPlot().getMaxScale() - m_XaxisPlotAndIndex.getPlot().getMinScale();
		// The focus position as a fraction from the left margin to the view's right edge.
		focusRatio = (focusX - leftmargFirst) / (getWidth() - leftmargFirst);

		// X value under the fingers.
		focusInUserUnits =  m_XaxisPlotAndIndex.getPlot().getMinScale() + 
				focusRatio // do a ratio of where the point on the graph.
					* rangeX; // convert the ratio to an actual number placement in user units
		
		// Only the change since the previous step applies.
		zoomedRangeX = rangeX / (mScaleFactor / mLastScaleFactor);
		// shift the zoomed range so that the focus point keeps its place on screen
		ratioToMid = (0.5f - focusRatio) * zoomedRangeX;
		
		// Centred on the focus, then shifted so the focus keeps its ratio.
		tempXaxisMin = focusInUserUnits - (zoomedRangeX / 2) + ratioToMid;
		tempXaxisMax = focusInUserUnits + (zoomedRangeX / 2) + ratioToMid;
		
		// The new range applies directly.
		if( ! m_mainWindow.isPredictionStartMsgDialogDisaplyed() )
		{
			SetXAxisMinMax(tempXaxisMin, tempXaxisMax);
		}
		else
		{
			// While the prediction message is shown, the zoom keeps the X axis starting at 0.
			SetXAxisMinMax(0, tempXaxisMax - tempXaxisMin);
		}
		
	}

	/**
	 * Moves the X range to start at 0 with the same width, then redraws.
	 */
	public void moveXAxisToStartPredictionPosition()
	{
		SetXAxisMinMax(0, m_XaxisPlotAndIndex.getPlot().getMaxScale() - m_XaxisPlotAndIndex.getPlot().getMinScale());
		postInvalidate();
	}

	int getYScaleHeight()
	{
		return Math.abs( (int) (mInternalRect.top - mInternalRect.bottom));
	}

	int getXScaleWidth()
	{
		return Math.abs( (int) (mInternalRect.left - mInternalRect.right));
	}

	/**
	 * View-coordinate X of the plot area's right edge.
	 */
	int getRightMargin()
	{
		return mInternalRectWidth + m_LeftMargin;
	}

	/**
	 * Receives every touch. The tap, long press and scroll detector always gets the event. In drag
	 * and drop mode, moves and the final up go to the main window. Otherwise, outside a live run,
	 * the scale detector gets events with at most two pointers, a down near a cursor starts a
	 * cursor drag, and an up ends the pan or drag. Returning true keeps the rest of the gesture
	 * coming to this view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Fed before anything else, so taps, long presses and scrolls are seen in every mode.
		m_gestureDetector.onTouchEvent(event);
		// check that dragging is performed ONLY if dnd flag is enabled
		if (b_dndMode == true)
		{
			// Moves follow the finger while dragging.
			if (event.getAction() == MotionEvent.ACTION_MOVE) 
			{
            	m_mainWindow.actionMove(v, event);
			}

			// stop dnd mode
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The drag ends on release.
				stopDragNDropMode();
				m_mainWindow.actionUp((View) v.getParent());
			}
		}
		else if (sMultiLogIsRunningFetching == false){

			// pan and zoom only with one or two pointers
			if (event.getPointerCount() <= 2) {
				// Exceptions from the scale detector are printed and the event handling continues.
				try {
					mScaleDetector.onTouchEvent(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			switch(event.getAction())
			{
			// The down position and time are recorded for fling detection.
			case MotionEvent.ACTION_DOWN:
				eventDownX = event.getX();
				eventDownY = event.getY();
				eventDownTime = System.currentTimeMillis();
				// Hit test in plot-area coordinates.
				int nCursor = checkIfTouchedNearCursor(event.getX()-m_LeftMargin, event.getY());
				if(nCursor == 1){
					gestureMode = enGestureMode.gDraggingCursor;
					mDraggedCursor = enDragCursorType.kDrag1stCursor;
					m_Cursor1Data.m_CursorColor = Color.BLACK;
					break;
				}
				
				if(nCursor == 2){
					gestureMode = enGestureMode.gDraggingCursor;
					mDraggedCursor = enDragCursorType.kDrag2ndCursor;
					m_Cursor2Data.m_CursorColor = Color.BLACK;
				}
				break;
			// Release ends whatever gesture mode was active.
			case MotionEvent.ACTION_UP:
			
				// A pure tap leaves gNone, and the tap listener handles it.
				if(gestureMode != enGestureMode.gNone)
				{
					// A pan ends with the end state that matches the frame mode in use: Y scale,
					// whole graph or X strip.
					if(gestureMode == enGestureMode.gPanning)
					{
						if(isVisibleGraphPlotExists())
						{
							// Bars have a single pan end state.
							if(graphType == enGraphType.eBarGraph)
								Update(enUpdateType.kPanningEnded);
							else
							{
								// This now applies only for lines and not bars!
								if(drawMode == enUpdateType.kYScalePanning) Update(enUpdateType.kYScalePanningEnded); 
								else 
								{
									if( drawMode == enUpdateType.kPanning ) Update(enUpdateType.kPanningEnded);
									else if(drawMode == enUpdateType.kXScalePanning) 
									{
										Update(enUpdateType.kxScalePanningEnded);
									}
								}
							}
						}
						gestureMode = enGestureMode.gNone;
					}
					else if(gestureMode == enGestureMode.gDraggingCursor)
					{
						// check event speed to see if it's a snap
						int timeWhole = (int)(System.currentTimeMillis() - eventDownTime);

				    	// Distances are converted to density-independent pixels, so the fling test
				    	// is the same on every screen density.
				    	DisplayMetrics metrics = getResources().getDisplayMetrics();
				    	
				    	// distance in density-independent pixels
				    	float distX = (event.getX() - eventDownX) * (160.0f / metrics.densityDpi);
				    	float distY = (event.getY() - eventDownY) * (160.0f / metrics.densityDpi);

				    	// a fast enough movement flings the cursor away
				    	if(Math.sqrt(distX * distX + distY * distY) / timeWhole > FLING_THRESHOLD_VELOCITY)
				    	{
				    		// 200 dp in 100 ms is 2 dp/ms, above the 0.5 threshold.
				    		flingCursor();
				    	}
				    	
						// The drag is over whether or not it was a fling.
						mDraggedCursor = enDragCursorType.kDragCursorNone;
						if (VideoSync.getInstance() != null) {
							VideoSync.getInstance().clearAndAdd();
						}
					}
				}
				// Cursor colours go back to black on any release.
				m_Cursor1Data.m_CursorColor = Color.BLACK;
				m_Cursor2Data.m_CursorColor = Color.BLACK;
				gestureMode = enGestureMode.gNone;
				break;
			}

		}
		// The touch is always consumed.
		return true;
	}

	/**
	 * Returns 1 or 2 when the point is within 30 dp, horizontally and vertically, of cursor 1 or
	 * cursor 2; cursor 1 wins when both are near. Returns 0 otherwise or without cursor 1. Cursor
	 * 2 is located in cursor 1's plot range, since both share a branch.
	 */
	int checkIfTouchedNearCursor(float eventX, float eventY)
	{

		if(m_Cursor1Data.m_CursorBranch != null)
		{
			// 30 dp, scaled by density below, so the target is the same size in dp on every
			// screen.
			int nTouchedRadius = 30;
			CGraphPlot selectedSensorPlot = getSensorPlot(m_Cursor1Data.m_PlotIndex);
			// density is 1.0 at 160 dpi.
			float screenRatio = getResources().getDisplayMetrics().density;
			float nCursor_x_Pt = GraphUtils.RealXToPtX(m_Cursor1Data.m_CursorXreal, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
			float nCursor_y_Pt = GraphUtils.RealYToPtY(m_Cursor1Data.m_CursorYreal, mInternalRect, 
								selectedSensorPlot.getMinScale(), selectedSensorPlot.getMaxScale());

			// A square test on both axes, cheaper than a distance.
			if(Math.abs(eventX - nCursor_x_Pt) < nTouchedRadius * screenRatio && 
					Math.abs(eventY - nCursor_y_Pt) < nTouchedRadius * screenRatio)
			{ 
				return 1;
			}
			// for the cursor2: 
			if(m_Cursor2Data.m_CursorBranch != null)
			{
				// Cursor 2 uses the same X mapping.
				nCursor_x_Pt = GraphUtils.RealXToPtX(m_Cursor2Data.m_CursorXreal, mInternalRect, 
								m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
				nCursor_y_Pt = GraphUtils.RealYToPtY(m_Cursor2Data.m_CursorYreal, mInternalRect,
								selectedSensorPlot.getMinScale(), selectedSensorPlot.getMaxScale());
				if(Math.abs(eventX - nCursor_x_Pt) < nTouchedRadius * screenRatio && 
						Math.abs(eventY - nCursor_y_Pt) < nTouchedRadius * screenRatio)
				{ 
					return 2;
				}
			}
		}
		return 0;
	}

    /**
     * Lets the main window know the cursors moved: arg1 and arg2 carry the absolute sample indexes
     * (sample plus branch start index), with -1 for a missing cursor, and obj is true when cursor
     * 1 is being dragged. Cursor drawing is switched back on.
     */
    void GraphCursorPlaced()
    {
        drawCursors = true;

        Message msg = Message.obtain();

        // Absolute indexes let other views find the same sample.
        if (m_Cursor1Data.m_CursorBranch != null)
        {
            msg.arg1 = m_Cursor1Data.m_SampleIndex + m_Cursor1Data.m_CursorBranch.getStartSampleIndex();
            if (m_Cursor2Data.m_CursorBranch != null)
                msg.arg2 = m_Cursor2Data.m_SampleIndex + m_Cursor2Data.m_CursorBranch.getStartSampleIndex();
            else
                msg.arg2 = -1;
        }
        else
        {
            // -1 for both when there is no cursor.
            msg.arg1 = msg.arg2 = -1;
        }

        msg.what = 28;
        // Message 28 goes to the main handler.
        msg.obj = (mDraggedCursor == enDragCursorType.kDrag1stCursor ? true : false);
        CMainWindow.mHandler.sendMessage(msg);
    }

    /**
     * Set by a long press; onTouch then forwards events for drag and drop.
     */
    private void enterDragNDropMode()
    {
        b_dndMode = true;
    }

    private void stopDragNDropMode()
    {
        b_dndMode = false;
    }

    /**
     * Removes the flung cursor. When cursor 1 is flung, cursor 2 takes its place; then cursor 2 is
     * cleared. The toolbar is updated when no cursor remains.
     */
    private void flingCursor()
    {
        // A flung cursor 1 is replaced by cursor 2, so a single remaining cursor is always cursor
        // 1.
        if (mDraggedCursor == enDragCursorType.kDrag1stCursor)
        {
            m_Cursor1Data.copy(m_Cursor2Data);
        }

        m_Cursor2Data.clear();

        Update(enUpdateType.kUpdateCursors);

        // Toolbar changes only after the last cursor is gone.
        if (m_Cursor1Data.m_CursorBranch == null && m_Cursor2Data.m_CursorBranch == null)
            m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_allCursorRemoved);
    }

    /**
     * Draws a plot's new samples, from its draw index to its last processed sample, onto the given
     * layer through the group's value-to-pixel matrix, and saves the end as the new draw index.
     * During a live run, samples outside the axes trigger X or Y refits instead of drawing. Manual
     * scatter data may be drawn sorted by X instead.
     */
    void drawSensorLine_Enhanced(CGraphPlot graphPlot, Canvas pDC)
    {
        // Getting the update range
        CLogic.SensorData onDrawSensorDataX = null;
        float minXScale;
        float maxXScale;
        float minYScale;
        float maxYScale;
        int startIndex;
        int endIndex;

        // The branch whose samples are drawn.
        CDataBranch dataBranch = graphPlot.dataBranch;
        // The time axis applies only without a sensor X axis and never to Fourier data, which has
        // its own frequency X array.
        boolean isXaxisTime = m_XaxisPlotAndIndex.getPlotIndex() == -1 && (dataBranch.getUserSensorId() != EnumSensors.FUNCTION_FOURIER);
        CGraphPlot graphPlotXAxis;
        if (isXaxisTime ||
                dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
        {
            onDrawSensorDataX = dataBranch.getXArray();
        }
        else
        {
            graphPlotXAxis = m_XaxisPlotAndIndex.getPlot();
            onDrawSensorDataX = graphPlotXAxis.dataBranch.YArray;
        }
        graphPlotXAxis = m_XaxisPlotAndIndex.getPlot();
        minXScale = graphPlotXAxis.getMinScale();
        maxXScale = graphPlotXAxis.getMaxScale();

        // Outside a run the time axis limits the range to samples inside the visible X window. X
        // values count as absolute sample numbers, so the branch's start index converts between
        // them and array positions.
        if (!sMultiLogIsRunningFetching && isXaxisTime)
        {
            // For start index 0, draw index 0, X range 200..300 and 1000 samples, this gives
            // 200..300.
            startIndex = (int) Math.max(graphPlot.getOnDrawIndex() + dataBranch.getStartSampleIndex(), Math.floor(minXScale)) - dataBranch.getStartSampleIndex();
            endIndex = (int) Math.min(graphPlot.getProcessedDataSize() + dataBranch.getStartSampleIndex() - 1, Math.ceil(maxXScale)) - dataBranch.getStartSampleIndex();

            // Nothing visible remains to draw.
            if (startIndex >= endIndex) return;
        }
        else
        {
            startIndex = graphPlot.getOnDrawIndex();
            endIndex = graphPlot.getProcessedDataSize() - 1;
        }

        // A key of -1 means the branch uses its father's group.
        int branchSyncGroupKey = dataBranch.getBranchKey() == -1 ? dataBranch.getFatherSyncBranchKey() : dataBranch.getBranchKey();
        ScaleGroup scaleGroup = mScalesManager.getPlotScaleGroup(branchSyncGroupKey);
        minYScale = scaleGroup.getDisplayedMinScale();
        maxYScale = scaleGroup.getDisplayedMaxScale();
        // Sets the group matrix for the current X range and the group's Y range.
        scaleGroup.prepareMatrixValuePx(mInternalRect, true, minXScale, maxXScale);

        // A single sample draws a dot unless the style is line, where a single point draws
        // nothing.
        if (startIndex == endIndex)
        {
            if (m_GraphPlotStyle != EnumPlotStyle.eLine)
            {
                float xSampleValue = onDrawSensorDataX.get(startIndex);
                float ySampleValue = dataBranch.getYSample(startIndex);

                // -9.999999E06 and Float.MAX_VALUE count as invalid samples and are not drawn.
                if (xSampleValue != -9.999999E06 && xSampleValue != Float.MAX_VALUE &&
                        ySampleValue != -9.999999E06 && ySampleValue != Float.MAX_VALUE)
                {
                    float[] pixels = scaleGroup.pointValuesToPixel(xSampleValue, ySampleValue);
                    pDC.drawCircle((short) pixels[0], (short) pixels[1], 4,
                            paint);
                }
            }

            return;
        }

        // Find the last valid sample at or before the start index
        float xVal = Float.MAX_VALUE;
        // The start is moved back to the last valid sample, so new segments connect to the
        // previous drawing.
        float yVal = Float.MAX_VALUE;
        boolean rangeInvalid = true;
        int i = startIndex;
        // The search goes backwards from the start.
        while ((i >= 0) && rangeInvalid)
        {
            xVal = onDrawSensorDataX.get(i);
            yVal = dataBranch.getYSample(i);

            if ((xVal != -9.999999E06 && xVal != Float.MAX_VALUE) &&
                    (yVal != -9.999999E06 && yVal != Float.MAX_VALUE))
            {
                rangeInvalid = false;
                // If the start itself is valid, it is the segment's starting point, so drawing
                // begins at the next sample.
                if (i == startIndex)
                    ++startIndex;
            }

            // Earlier valid samples serve as the line's starting point.
            --i;
        }

        // Otherwise look for the first valid sample after it
        i = startIndex;
        // When no earlier sample is valid, the first valid one ahead is used.
        if (rangeInvalid)
        {
            while ((i < endIndex) && rangeInvalid)
            {
                xVal = onDrawSensorDataX.get(i);
                yVal = dataBranch.getYSample(i);

                if ((xVal != -9.999999E06 && xVal != Float.MAX_VALUE) &&
                        (yVal != -9.999999E06 && yVal != Float.MAX_VALUE))
                {
                    rangeInvalid = false;
                }

                ++i;
            }
        }

        // No valid sample at all.
        if (rangeInvalid) return;

        boolean needToUpdateYScale = false;
        // During a run the starting point itself can trigger a refit.
        if (sMultiLogIsRunningFetching)
        {
            if (xVal < minXScale || xVal > maxXScale)
            {
                XAxisScaleChanged |= updateXscaleWithMinMax(sMultiLogIsRunningFetching);
            }
            if (yVal < minYScale || yVal > maxYScale)
            {
                needToUpdateYScale = true;
            }
        }

        ManualPlotData manualPlotData;
        // Manual scatter mode: manual sampling with enabled manual data.
        boolean isManualScatterPlot = m_IsManualSampling && (manualPlotData = m_ManualPlotData) != null && manualPlotData.getIsEnabled();
        boolean shouldContinueDrawing;
        // Lines are allowed only after the run, and only when the X data is consistent; otherwise
        // dots are forced.
        if (isManualScatterPlot)
        {
            // Data whose repetitions are inconsistent can only be shown as dots.
            shouldContinueDrawing = !LabmatesHandler.isExperimentRunning() && m_XaxisPlotAndIndex.getPlot().getMathematicalFunctionsAbilityState(true) != EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions;
            // X values without repetitions are drawn as a line sorted by X.
            if (shouldContinueDrawing && m_XaxisPlotAndIndex.getPlot().getMathematicalFunctionsAbilityState(true) ==
                    EnumMathematicalAbilityState.DisabledDataNotConsistentWithoutRepetitions)
            {
                drawSortedLineForManual(graphPlot, pDC);
                return;
            }
        }
        else
        {
            shouldContinueDrawing = true;
        }
        // Forces dots and hides the line buttons when lines are not allowed.
        updateGraphDrawerVisibility(shouldContinueDrawing);


        // A scale change makes the whole graph redraw, so nothing is drawn now.
        if (!XAxisScaleChanged && !needToUpdateYScale)
        {
            float[] pixels = scaleGroup.pointValuesToPixel(xVal, yVal);
            short short1X = (short) pixels[0];
            short short1Y = (short) pixels[1];
            // The first dot of a dot style is drawn once.
            boolean isFirstDot = true;
            // Includes endIndex, the last processed sample.
            while (i <= endIndex) {
                float xSampleValue = onDrawSensorDataX.get(i);
                float ySampleValue = dataBranch.getYSample(i);

                // Invalid X or Y samples are skipped, and the line continues from the last valid
                // point.
                if ((xSampleValue != -9.999999E06) && (ySampleValue != -9.999999E06)) {
                    if (graphType != enGraphType.eBarGraph) {
                        // During a run a sample outside the axes stops drawing so that the scale
                        // can be refitted first.
                        if (sMultiLogIsRunningFetching) {
                            if (xSampleValue < minXScale || xSampleValue > maxXScale) {
                                XAxisScaleChanged |= updateXscaleWithMinMax(sMultiLogIsRunningFetching);
                                if (XAxisScaleChanged)
                                    break;
                            }
                            if (ySampleValue < minYScale || ySampleValue > maxYScale) {
                                needToUpdateYScale = true;
                                break;
                            }
                        }
                        // A Float.MAX_VALUE Y is drawn at the sensor minimum.
                        if (ySampleValue == Float.MAX_VALUE) {
                            ySampleValue = dataBranch.getSensorMinVal();
                        }
                        pixels = scaleGroup.pointValuesToPixel(xSampleValue, ySampleValue);
                        short short2X = (short) pixels[0];
                        short short2Y = (short) pixels[1];
                        // Only moves to a different pixel are drawn, so dense data produces far
                        // fewer draw calls. The dot style still draws a repeated X value.
                        if (short1X != short2X || short1Y != short2Y || (m_GraphPlotStyle == EnumPlotStyle.eDots && xVal == xSampleValue)) {
                            switch (m_GraphPlotStyle) {
                                case eLine:
                                    pDC.drawLine(short1X, short1Y, short2X, short2Y, paint);
                                    break;

                                case eDots:
                                    // The first dot goes at the starting point, once it differs
                                    // from the next.
                                    if (isFirstDot && (short1X != short2X || short1Y != short2Y)) {
                                        pDC.drawCircle(short1X, short1Y, 4, paint);
                                        isFirstDot = false;
                                    }
                                    pDC.drawCircle(short2X, short2Y, 4, paint);
                                    break;

                                case eDottedLine:
                                    pDC.drawLine(short1X, short1Y, short2X, short2Y, paint);

                                    if (isFirstDot) {
                                        pDC.drawCircle(short1X, short1Y, 4, paint);
                                        isFirstDot = false;
                                    }

                                    pDC.drawCircle(short2X, short2Y, 4, paint);
                                    break;
                            }

                            short1X = short2X;
                            short1Y = short2Y;
                        }
                    }
                }
                ++i;
            }
        }


        // A Y refit leaves the draw index, so the next pass redraws these samples.
        if (needToUpdateYScale)
        {
            YAxisScaleChanged |= mScalesManager.fitToScreenSideAxis(branchSyncGroupKey, true, false);
        }
        else
        {
            // Save the last counted sample.
            graphPlot.setOnDrawIndex(endIndex);

            // The draw index is saved only after a pass that completed, and the mid-point marker
            // is drawn over the plot.
            drawMidPoint(dataBranch, graphPlot.plotData.PlotColor, pDC);
        }
    }

    /**
     * Draws manual samples sorted by X so that the line is monotone. It copies the X plot's values
     * and this plot's Y values, bubble sorts them together, and returns false without drawing when
     * two neighbours have equal X. Then each pair is drawn in the current style.
     */
    private boolean drawSortedLineForManual(CGraphPlot graphPlot, Canvas pDC)
    {
        float[] sensorDataXValues;
        float[] sensorDataYValues;
        float start;
        float end;
        CDataBranch dataBranch = graphPlot.dataBranch;

        // Sizes come from this branch's processed X count.
        sensorDataXValues = new float[dataBranch.XArray.getProcessedDataSize()];
        sensorDataYValues = new float[dataBranch.XArray.getProcessedDataSize()];
        System.arraycopy(m_XaxisPlotAndIndex.getPlot().dataBranch.YArray.m_dataArray, 0, sensorDataXValues, 0, sensorDataXValues.length);
        System.arraycopy(dataBranch.YArray.m_dataArray, 0, sensorDataYValues, 0, sensorDataYValues.length);

        // Sort the points by their X values; equal X values abort the drawing
        for (int j = 0; j < sensorDataXValues.length; j++)
        {
            // Each pass settles the largest remaining X at the end.
            for (int i = 0; i < sensorDataXValues.length - 1 - j; i++)
            {
                // Equal neighbours mean repeated X values, which cannot form a function line.
                if (sensorDataXValues[i] == sensorDataXValues[i + 1])
                    return false;
                if (sensorDataXValues[i] > sensorDataXValues[i + 1])
                {
                    start = sensorDataXValues[i];
                    sensorDataXValues[i] = sensorDataXValues[i + 1];
                    sensorDataXValues[i + 1] = start;

                    end = sensorDataYValues[i];
                    sensorDataYValues[i] = sensorDataYValues[i + 1];
                    sensorDataYValues[i + 1] = end;
                }
            }
        }
        // Sorted data allows lines again.
        updateGraphDrawerVisibility(true);
        for (int i = 0; i < sensorDataXValues.length - 1; i++)
        {
            start = sensorDataXValues[i];
            end = sensorDataYValues[i];
            float realStart1 = sensorDataXValues[i + 1];
            float realEnd1 = sensorDataYValues[i + 1];
            short start1 = (short) GraphUtils.RealXToPtX(start, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
            short end1 = (short) GraphUtils.RealYToPtY(end, mInternalRect, graphPlot.getMinScale(), graphPlot.getMaxScale());
            short realStart2 = (short) GraphUtils.RealXToPtX(realStart1, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
            short realEnd2 = (short) GraphUtils.RealYToPtY(realEnd1, mInternalRect, graphPlot.getMinScale(), graphPlot.getMaxScale());

            // Only moves to a new pixel are drawn.
            if (start1 != realStart2 || end1 != realEnd2)
            {
                switch (m_GraphPlotStyle)
                {
                    case eLine:
                        pDC.drawLine(start1, end1, realStart2, realEnd2, paint);
                        break;
                    case eDots:
                        if (i == 0)
                            pDC.drawCircle(start1, end1, 4, paint);
                        pDC.drawCircle(realStart2, realEnd2, 4, paint);
                        break;
                    case eDottedLine:
                        pDC.drawLine(start1, end1, realStart2, realEnd2, paint);

                        if (i == 0)
                            pDC.drawCircle(start1, end1, 4, paint);

                        pDC.drawCircle(realStart2, realEnd2, 4, paint);
                        break;
                }
            }
        }
        return true;
    }

    /**
     * Marks the mid point of a plot, if it has one, with a dashed vertical line and a cross, and
     * draws a title with its values. The point is the maximum mid point of a linked mid-point
     * branch, or otherwise the branch's equivalence point. Hidden branches show nothing.
     */
    private void drawMidPoint(CDataBranch dataBranch, int defaultColor, Canvas pDC)
    {
        // Find out if we have a midCycle at this branch.
        CDataBranch midCycleBranch = null;
        // -1 means no mid-point branch.
        int midCycleIndex = dataBranch.getMaxMidPointValueIndex();
        // The mid-point branch is found by its key.
        if (midCycleIndex != -1)
        {
            midCycleBranch = m_mainWindow.m_logic.m_dataManager.GetDataBranch(dataBranch.getMidPointKey());
        }
        else
        {
            // Otherwise the equivalence point on this branch.
            midCycleIndex = dataBranch.getEquivalencePointSampleIndex();
            if (midCycleIndex != -1)
            {
                midCycleBranch = dataBranch;
            }
        }

        // Nothing to mark, or hidden.
        if (midCycleBranch == null || !midCycleBranch.DisplayedOnGraph) return;

        // The Y range comes from the plot showing the mid point.
        CGraphPlot plot = getPlotForBranch(midCycleBranch);
        if (plot == null) return;

        // Get the x index
        float midPointIndexVal;
        CDataBranch midtPointBranch = dataBranch;
        // On the time axis X comes from this branch; otherwise from the X plot's value at the same
        // index.
        boolean isXaxisTime = m_XaxisPlotAndIndex.getPlotIndex() == -1;
        if (isXaxisTime)
        {
            midPointIndexVal = midtPointBranch.getXSample(midCycleIndex);
        }
        else
        {
            midPointIndexVal = m_XaxisPlotAndIndex.getPlot().dataBranch.getYSample(midCycleIndex);
        }

        float midPointXValue = (short) GraphUtils.RealXToPtX(midPointIndexVal, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());

        // get the Y
        float midPointYVal = midCycleBranch.getYSample(midCycleIndex);
        float midPointYValue = (short) GraphUtils.RealYToPtY(midPointYVal, mInternalRect,
                plot.getMinScale(), plot.getMaxScale());
        // The line and cross are drawn only strictly inside the plot area; the title is drawn
        // regardless.
        if (midPointXValue > 0 && midPointXValue < mInternalRect.width() &&
                midPointYValue > 0 && midPointYValue < mInternalRect.height())
        {
            m_tempPaint.setColor(Color.BLACK);
            m_tempPaint.setStyle(Paint.Style.FILL);
            // Dashed, using the shared 6 px pattern.
            m_tempPaint.setPathEffect(m_DashPathEffect);

            // Full-height line through the point.
            pDC.drawLine(midPointXValue, 0, midPointXValue, mInternalRect.height(), m_tempPaint);

            float cursorRectWidth = 5.0f;
            float cursorRectHeight = 5.0f;

            drawMidPointCursor(midPointXValue, midPointYValue, defaultColor, cursorRectWidth, cursorRectHeight, pDC);
        }

        // Always drawn while there is a mid point.
        drawMidPointTitle(midPointIndexVal, midPointYVal, defaultColor, 5.0f,
                5.0f, pDC);
    }

    /**
     * Draws a 220 by 40 px box centred at the top of the plot, holding a cross and "x = ..., y =
     * ..." with 3 decimals. On the time axis, outside manual sampling, x is converted to time.
     */
    private void drawMidPointTitle(float midPointIndexVal, float midPointYVal, int defaultColor, float cursorRectWidth, float cursorRectHeight, Canvas pDC)
    {

        // Box height; the text is centred within it.
        final float height = 40.0f;
        m_tempPaint.setColor(Color.WHITE);
        m_tempPaint.setStrokeWidth(2);
        m_tempPaint.setStyle(Paint.Style.FILL);
        m_tempPaint.setPathEffect(null);

        //middle of the graph
        float xStart = (mInternalRect.width() - 220.0f) / 2;

        // For width 620: xStart 200, so the box spans 200..420.
        pDC.drawRect(xStart, 0, mInternalRect.width() - xStart, height, m_tempPaint);

        // Same box outlined in the plot colour.
        m_tempPaint.setStyle(Paint.Style.STROKE);
        m_tempPaint.setColor(defaultColor);
        pDC.drawRect(xStart, 0, mInternalRect.width() - xStart, height, m_tempPaint);

        drawMidPointCursor(xStart + 20,20, defaultColor, 5.0f, 5.0f, pDC);

        double xValuePoint = midPointIndexVal;
        // Time is shown in the rate's unit.
        if (m_XaxisPlotAndIndex.getPlotIndex() == -1 && !m_IsManualSampling)
        {
            xValuePoint *= CMiLabDef.GetExperimentInterval(getRateOfBranchExcludeGps()).TimeMultiplier;
        }

        String midPointString = String.format("x = %.3f, y = %.3f", xValuePoint, midPointYVal);

        m_tempPaint.setColor(Color.BLACK);
        // Fixed size, independent of paint.
        m_tempPaint.setTextSize(18);

        pDC.drawText(midPointString, xStart + 20 + 20, (height + CMiLabDef.getFontHeight(m_tempPaint)) / 2, m_tempPaint);
    }

    /**
     * Draws a cross with 10 px arms (width plus height), clipped to the plot area, and a ring of
     * radius 5 white and 3 in the plot colour.
     */
    private void drawMidPointCursor(float midPointXValue, float midPointYValue, int defaultColor, float cursorRectWidth, float cursorRectHeight, Canvas pDC)
    {
        // Each arm's length.
        float cursorSize = cursorRectWidth + cursorRectHeight;

        m_tempPaint.setColor(defaultColor);
        m_tempPaint.setStrokeWidth(3);
        m_tempPaint.setStyle(Paint.Style.FILL);
        m_tempPaint.setPathEffect(null);

        // Arms are clipped to the plot area.
        int xValueLeft = (int) Math.max(0, midPointXValue - cursorSize);
        int xValueRight = (int) Math.min(mInternalRect.width(), midPointXValue + cursorSize);
        if (xValueLeft < xValueRight)
            pDC.drawLine(xValueLeft, midPointYValue, xValueRight, midPointYValue, m_tempPaint);

        int yValueUp = (int) Math.max(0, midPointYValue - cursorSize);
        int yValueDown = (int) Math.min(mInternalRect.height(), cursorSize + midPointYValue);
        if (yValueUp < yValueDown)
            pDC.drawLine(midPointXValue, yValueUp, midPointXValue, yValueDown, m_tempPaint);

        // White then coloured circles form a ring.
        m_tempPaint.setColor(Color.WHITE);
        pDC.drawCircle(midPointXValue, midPointYValue, 5,
                m_tempPaint);

        m_tempPaint.setColor(defaultColor);
        pDC.drawCircle(midPointXValue, midPointYValue, 3,
                m_tempPaint);
    }

    /**
     * Puts the selected prediction plot on the left scale. The previous left plot moves to the
     * right scale when it is a different plot. Scales and the X axis are then redrawn.
     */
    public void switchYScaleToNewSelectedPredictionPlot(int selectedPlotIndex)
    {
        // A different old left plot keeps a place on the right.
        if (m_FirstDisplayedPlotAndIndex.isPlotExists() && m_FirstDisplayedPlotAndIndex.getPlotIndex() != selectedPlotIndex)
        {
            setSecondDisplayedPlotData(m_FirstDisplayedPlotAndIndex.getPlot(), m_FirstDisplayedPlotAndIndex.getPlotIndex());
        }
        setFirstDisplayedPlotData(mGraphPlotsInUse.get(selectedPlotIndex), selectedPlotIndex);

        // The right scale is drawn only when there is a right plot.
        drawYScales(true, m_SecondDisplayedPlotAndIndex.isPlotExists());
        drawXScale();
    }

    /**
     * Moves cursor 1's plot to the right scale when it is not there already, redraws that scale
     * (laying out again once if its width changed), and redraws the X scale and lines.
     */
    private void switchRightYscaleWith1stCursor()
    {
        // Already on the right, so nothing to do.
        if (m_Cursor1Data.m_PlotIndex != m_SecondDisplayedPlotAndIndex.getPlotIndex())
        {
            setSecondDisplayedPlotData(mGraphPlotsInUse.get(m_Cursor1Data.m_PlotIndex), m_Cursor1Data.m_PlotIndex);

            // A new right scale needs the grid redrawn.
            m_ShouldDrawHorizontalLines = true;
            // A width change reallocates the right scale bitmap and redraws once.
            if (!drawYScale(false, m_SecondDisplayedPlotAndIndex.getPlotIndex()))
            {
                updateNewInternalGraphBoundaries(true, false);
                drawYScale(false, m_SecondDisplayedPlotAndIndex.getPlotIndex());
            }
            drawXScale();
            drawLines(true);
        }
    }

    // Length of the number's string form minus one
    int getAmountOfDigitsOnNumber(double value)
    {
        // 12.5 prints as "12.5", giving 3; 100.0 gives 4.
        return String.valueOf(value).length() - 1;
    }

    /**
     * Names of all plots in use, hidden ones included, in list order.
     */
    List<String> getAllPlotNames()
    {
        List<String> plotNames = new ArrayList<String>();
        for (CGraphPlot plot : mGraphPlotsInUse)
        {
            CDataBranch dataBranch = plot.dataBranch;
            plotNames.add(dataBranch.getBranchName());
        }

        return plotNames;
    }

    /**
     * Displayed, non-function plots with their indexes in mGraphPlotsInUse.
     */
    ArrayList<PlotNameAndIndex> getDisplayedPlotNamesAndIndexes()
    {
        ArrayList<PlotNameAndIndex> PlotNamesAndIndexes =
                new ArrayList<PlotNameAndIndex>();
        for (int i=0; i<mGraphPlotsInUse.size(); i++)
        {
            CGraphPlot currentPlot = mGraphPlotsInUse.get(i);
            // Function plots are left out.
            if (currentPlot.dataBranch.DisplayedOnGraph &&
                (currentPlot.dataBranch.getDataOrigen() != CMiLabDef.enDataOrigen.FUNCTION))
            {
                PlotNamesAndIndexes.add(new PlotNameAndIndex(currentPlot.dataBranch.getBranchName(),i));
            }
        }
        return PlotNamesAndIndexes;
    }

    /**
     * A full redraw; DrawSensorLine thickens the plot whose key the legend selected.
     */
    public void highlightPlot()
    {
        drawFromScratchSpecialPlotThicker();
    }

    /**
     * A full redraw without the highlight once the legend selection is cleared.
     */
    public void unHighlightPlot()
    {
        setDrawMode(enUpdateType.kUpdateFromScratch);
        invalidate();
    }

    /**
     * Requests a full redraw on the UI thread.
     */
    private void drawFromScratchSpecialPlotThicker()
    {
        setDrawMode(enUpdateType.kUpdateFromScratch);
        invalidate();
    }

    /**
     * Clears the pending Y change and marks every experiment plot past its threshold, so scales
     * stop auto-fitting to new extremes.
     */
    public void doNotScale()
    {
        this.YAxisScaleChanged = false;
        // Only mExperimentGraphPlots is affected.
        for (CGraphPlot graphPlot: this.mExperimentGraphPlots)
        {
            graphPlot.dataThresholdPassed();
        }
    }

    /**
     * Full redraw of the graph. Bar graphs clear the bar layer and, when the page is not full,
     * restart it at its first bar; line graphs clear all plot layers. A large dataset shows a
     * progress dialog first. The Y ranges are optionally reset, then the bitmaps are cleaned and
     * everything is drawn.
     */
    void drawAll(boolean i_bReinitializeYAxis)
    {
        // Bars are redrawn from the page start.
        if ((graphType == enGraphType.eBarGraph) && (m_FirstDisplayedPlotAndIndex.getPlot() != null))
        {
            if (m_graphFirstScaleGroupBitmap != null) {
                m_graphFirstScaleGroupBitmap.eraseColor(0);
            }
            // A full page is kept as it is.
            if (m_left + 10 < mInternalRectWidth) {
                m_FirstDisplayedPlotAndIndex.getPlot().setOnDrawIndex(m_scaleXMinBar);
                m_left = 0;
            }
        }
        else
        {
            eraseScaleGroupsBitmaps();
        }


        // Shown when samples of the first plot times the plot count exceed 600000, for example 4
        // plots of 150001 samples.
        if ((m_mainWindow.m_AdjustingGraphProgressDialog!= null) &&
                !m_mainWindow.m_AdjustingGraphProgressDialog.isShowing())
        {
            CDataBranch dataBranch = GetFirstDisplayedBranch();
            // The first displayed branch stands for the data size.
            if ((dataBranch!= null) && (dataBranch.getNumOfSamples() * mGraphPlotsInUse.size() > 600000))
            {
                m_mainWindow.ShowAdjustGraphProgressDialog();
            }
        }
        // Optional, so kFitAxesToScreen keeps the fitted ranges.
        if (i_bReinitializeYAxis)
        {
            setInitialYscaleMinMax();
        }
        // Scales and strips are cleared before drawing.
        cleanGraphView();

        // Scales, X axis or bars, lines and cursors.
        drawWholeGraph();

        // Bar graphs have no cursors.
        if (graphType != enGraphType.eBarGraph)
        {
            drawCursorsIfNeeded();

        }
    }

    /**
     * Which transform onDraw applies to the moving layers during a gesture frame.
     */
    enum e_gestureState
    {
        e_nothing,
        e_panning,
        e_xPanning,
        e_yPanning,
        e_zooming,
        e_xZooming,
        e_yZooming
    }

    /**
     * Two phases: first the offscreen bitmaps the mode needs are updated, then they are
     * composited. Layers moving with a gesture are drawn under a canvas translate or scale; the
     * rest are drawn after restore. The zoom end states set drawMode to kNothing, so later frames
     * only composite.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        e_gestureState gestureState = e_gestureState.e_nothing;
        // A pending full redraw wins over the current mode.
        if (m_updateFromScratchRequested)
        {
            m_updateType_inDrawCycle = enUpdateType.kUpdateFromScratch;
            m_updateFromScratchRequested = false;
        }
        else
        {
            m_updateType_inDrawCycle = drawMode;
        }

        switch (m_updateType_inDrawCycle)
        {
            // Flags are cleared before drawAll so drawLines runs; it stops while YAxisScaleChanged
            // is true.
            case kUpdateFromScratch:
                // drawLines checks these while drawing.
                XAxisScaleChanged = false;
                YAxisScaleChanged = false;
                drawAll(true);
                break;
            // Like a full redraw but keeps the fitted Y ranges.
            case kFitAxesToScreen:
                XAxisScaleChanged = false;
                YAxisScaleChanged = false;
                drawAll(false);
                break;
            // New samples only.
            case kUpdateLines:
                if (graphType == enGraphType.eBarGraph)
                {
                    drawBarGraph(false);
                }
                else
                {
                    drawLines(false);
                    if (drawCursors)
                    {
                        drawCursorsIfNeeded();
                    }
                }
                // Drawing found data outside the scales, so a full redraw follows.
                if (XAxisScaleChanged || YAxisScaleChanged)
                {
                    XAxisScaleChanged = false;
                    YAxisScaleChanged = false;
                    Update(enUpdateType.kUpdateFromScratch);
                }
                break;
            // Cursor moves redraw only the cursor layer and notify the main window.
            case kUpdateCursors:
                drawCursorsIfNeeded();
                GraphCursorPlaced();
                // With more than two visible plots the scales are reassigned so cursor 1's plot is
                // on one of them.
                if ((m_Cursor1Data.m_CursorBranch != null) && (getNumOfVisiblePlots() > 2))
                {
                    initializeDisplayedAxesOnGraph();
                    Update(enUpdateType.kUpdateFromScratch);
                }
                break;
            // During an X strip pan the strip and plot layers move under the translate; the Y
            // scales stay still.
            case kXScalePanning:
                // The cursor layer is cleared once per gesture, because cursors would not move
                // with the content.
                if (firstPanOnThisSession)
                {
                    firstPanOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                repaintYScalesWhenXPanned();
                gestureState = e_gestureState.e_xPanning;
                break;
            case kYScalePanning:
                if (firstPanOnThisSession)
                {
                    firstPanOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                repaintYScalesWhenYPanned();
                gestureState = e_gestureState.e_yPanning;
                break;
            // Line graphs change the X range by the step, shift the Y groups and redraw both axes;
            // bars only redraw the scales.
            case kPanning:
                if (firstPanOnThisSession)
                {
                    firstPanOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                // Bar panning is resolved when it ends.
                if (graphType != enGraphType.eBarGraph)
                {
                    setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total - lastscrollDistanceX_total);
                    repaintYScalesWhenPanned();
                    drawXScale();
                }
                else
                {
                    repaintYScalesWhenBarPanned();
                }
                gestureState = e_gestureState.e_panning;
                break;
            // Each end state resets the gesture flags and scroll totals to 0.
            case kYScalePanningEnded:
                firstPanOnThisSession = true;
                repaintCanvasWhenYPanningEnded();
                m_cursorBitmap.eraseColor(0);
                drawCursorsIfNeeded();
                // Totals are zeroed after the end repaint, which used them.
                lastscrollDistanceY_total = 0;
                lastscrollDistanceX_total = 0;
                scrollDistanceY_total = 0;
                scrollDistanceX_total = 0;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                break;
            case kxScalePanningEnded:
                firstPanOnThisSession = true;
                repaintCanvasWhenXPanningEnded();
                m_cursorBitmap.eraseColor(0);
                drawCursorsIfNeeded();
                lastscrollDistanceY_total = 0;
                lastscrollDistanceX_total = 0;
                scrollDistanceY_total = 0;
                scrollDistanceX_total = 0;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                break;
            // Bar pan end converts pixels to bars. A scroll of 130 px gives 2 bars and an offset
            // change of -(130 % 60) = -10. The page never goes before the first sample.
            case kPanningEnded:
                firstPanOnThisSession = true;
                if (graphType == enGraphType.eBarGraph)
                {
                    // each bar occupies 60 pixels of horizontal scroll
                    int left = (int) Math.floor(scrollDistanceX_total / 60);
                    // A page start before 0 resets to the first bar.
                    if (m_scaleXMinBar + left >= 0)
                    {
                        m_scaleXMinBar += left;
                        // The remainder that does not make a whole bar is kept in the offset.
                        m_left += -scrollDistanceX_total % 60;

                        // An offset of more than a bar is folded into the bar index.
                        while ((m_left > 60) && (m_scaleXMinBar > 0))
                        {
                            m_left -= 60;
                            m_scaleXMinBar--;
                        }
                        repaintCanvasWhenPanningEnded();
                    }
                    else
                    {
                        // Clamped to the first bar.
                        m_scaleXMinBar = 0;
                        m_left = 0;
                        repaintCanvasWhenPanningEnded();
                    }
                }
                else
                {
                    // Lines redraw and the cursors come back.
                    repaintCanvasWhenPanningEnded();
                    m_cursorBitmap.eraseColor(0);
                    drawCursorsIfNeeded();
                }
                lastscrollDistanceY_total = 0;
                lastscrollDistanceX_total = 0;
                scrollDistanceY_total = 0;
                scrollDistanceX_total = 0;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                break;
            // Y pinch on one side.
            case kYScaleZooming:
                if (firstZoomOnThisSession)
                {
                    firstZoomOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                if (repaintYScalesWhenYZooming())
                {
                    drawXScale();
                }
                gestureState = e_gestureState.e_yZooming;
                break;
            // Pinch over the plot: both axes move.
            case kZooming:
                if (firstZoomOnThisSession)
                {
                    firstZoomOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                // X range first, since Y scales can change the width.
                setXaxisMinMaxValuesAccordingToZoom();
                repaintYScalesWhenYZooming();
                drawXScale();
                gestureState = e_gestureState.e_zooming;
                break;
            // X pinch: only the X range and strip change.
            case kXScaleZooming:
                if (firstZoomOnThisSession)
                {
                    firstZoomOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                setXaxisMinMaxValuesAccordingToZoom();
                drawXScale();
                gestureState = e_gestureState.e_xZooming;
                break;
            // Zoom end states redraw at the final range and reset the factor.
            case kXScaleZoomingEnded:
                firstZoomOnThisSession = true;
                repaintCanvasWhenXZoomingEnded();
                // Scaling by 1, 1 leaves the canvas unchanged.
                canvas.scale(1f, 1f);
                mScaleFactor = 1.f;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                // Later frames only composite.
                drawMode = enUpdateType.kNothing;
                break;
            case kYScaleZoomingEnded:
                firstZoomOnThisSession = true;
                repaintCanvasWhenYZoomingEnded();
                canvas.scale(1f, 1f);
                mScaleFactor = 1.f;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                drawMode = enUpdateType.kNothing;
                break;
            case kGraphZoomEnded:
                firstZoomOnThisSession = true;
                repaintCanvasWhenZoomingEnded();
                canvas.scale(1f, 1f);
                mScaleFactor = 1.f;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                drawMode = enUpdateType.kNothing;
                break;
            // kNothing and unlisted modes only composite.
            default:
                break;
        }

        // the transformed part: moved or scaled while a gesture is in progress
        canvas.save();
        // Moving layers follow the gesture until it ends.
        switch (gestureState)
        {
            case e_panning:
            case e_xPanning:
            case e_yPanning:
                PanCanvas(canvas);
                break;
            case e_zooming:
                zoomCanvas(canvas);
                break;
            case e_xZooming:
                xZoomCanvas(canvas);
                break;
            case e_yZooming:
                yZoomCanvas(canvas);
                break;
            default:
                break;
        }
        // The grid is drawn first, under the plots.
        canvas.drawBitmap(m_graphVerticalAxesBitmap, m_LeftMargin, 0f, paint);
        canvas.drawBitmap(m_graphHorizontalAxesBitmap, m_LeftMargin, 0f, paint);
        // A one-side Y pan or zoom moves only that side's layer; the other layers are drawn
        // untransformed after restore.
        if (drawMode == enUpdateType.kYScalePanning)
        {
            if (m_eManipulatedScale == EnumScaleType.e_LeftScale)
            {
                canvas.drawBitmap(m_graphFirstScaleGroupBitmap, m_LeftMargin, 0f, paint);
            }
            else if (m_eManipulatedScale == EnumScaleType.e_RightScale)
            {
                canvas.drawBitmap(m_graphSecondScaleGroupBitmap, m_LeftMargin, 0f, paint);
            }
        }
        else if (drawMode == enUpdateType.kYScaleZooming)
        {
            if (m_eManipulatedScale == EnumScaleType.e_LeftScale)
            {
                canvas.drawBitmap(m_graphFirstScaleGroupBitmap, m_LeftMargin, 0f, paint);
            }
            else if (m_eManipulatedScale == EnumScaleType.e_RightScale)
            {
                canvas.drawBitmap(m_graphSecondScaleGroupBitmap, m_LeftMargin, 0f, paint);
            }
        }
        else
        {
            canvas.drawBitmap(m_graphFirstScaleGroupBitmap, m_LeftMargin, 0f, paint);
            canvas.drawBitmap(m_graphSecondScaleGroupBitmap, m_LeftMargin, 0f, paint);
            canvas.drawBitmap(m_graphRestOfScaleGroupsBitmap, m_LeftMargin, 0f, paint);
        }
        // The value strip moves with X gestures and is static otherwise; bar graphs always draw it
        // here.
        if ((graphType == enGraphType.eBarGraph) || (gestureState == e_gestureState.e_xZooming)
                || (gestureState == e_gestureState.e_xPanning))
        {
            // The strip starts after the left scale, above the title strip.
            canvas.drawBitmap(m_ScaleXValuesBitmap, m_leftScaleBitmap.getWidth(), getHeight() - getScaleXTotalHeight(), paint);
        }
        // Later layers are drawn untransformed.
        canvas.restore();

        // the untransformed part: scale groups not being manipulated, scales, titles and cursor
        if (drawMode == enUpdateType.kYScalePanning)
        {
            if (m_eManipulatedScale == EnumScaleType.e_LeftScale)
            {
                canvas.drawBitmap(m_graphSecondScaleGroupBitmap, m_LeftMargin, 0f, paint);
                canvas.drawBitmap(m_graphRestOfScaleGroupsBitmap, m_LeftMargin, 0f, paint);
            }
            else if (m_eManipulatedScale == EnumScaleType.e_RightScale)
            {
                canvas.drawBitmap(m_graphFirstScaleGroupBitmap, m_LeftMargin, 0f, paint);
                canvas.drawBitmap(m_graphRestOfScaleGroupsBitmap, m_LeftMargin, 0f, paint);
            }
        }
        else if (drawMode == enUpdateType.kYScaleZooming)
        {
            if (m_eManipulatedScale == EnumScaleType.e_LeftScale)
            {
                canvas.drawBitmap(m_graphSecondScaleGroupBitmap, m_LeftMargin, 0f, paint);
                canvas.drawBitmap(m_graphRestOfScaleGroupsBitmap, m_LeftMargin, 0f, paint);
            }
            else if (m_eManipulatedScale == EnumScaleType.e_RightScale)
            {
                canvas.drawBitmap(m_graphFirstScaleGroupBitmap, m_LeftMargin, 0f, paint);
                canvas.drawBitmap(m_graphRestOfScaleGroupsBitmap, m_LeftMargin, 0f, paint);
            }
        }
        // Scales always sit on top and never move.
        canvas.drawBitmap(m_leftScaleBitmap, 0f, 0f, paint);
        // No right scale without a right plot.
        if (m_RightMargin > 0)
        {
            canvas.drawBitmap(m_rightScaleBitmap, getWidth() - m_RightMargin, 0f, paint);
        }
        // Line graphs draw the value strip here when no X gesture moves it.
        if ((graphType != enGraphType.eBarGraph) && ((gestureState == e_gestureState.e_yPanning)
                || (gestureState == e_gestureState.e_panning) || (gestureState == e_gestureState.e_yZooming)
                || (gestureState == e_gestureState.e_zooming) || (gestureState == e_gestureState.e_nothing)))
        {
            canvas.drawBitmap(m_ScaleXValuesBitmap, m_leftScaleBitmap.getWidth(), getHeight() - getScaleXTotalHeight(), paint);
        }
        // The title strip, with any cursor readout, at the bottom.
        canvas.drawBitmap(m_ScaleXTitleBitmap, m_leftScaleBitmap.getWidth(), getHeight() - getTitleScaleHeaderHeight(), paint);
        // Cursors on top of everything.
        canvas.drawBitmap(m_cursorBitmap, m_LeftMargin, 0f, paint);

        // A progress dialog shown by drawAll is dismissed once the frame is done.
        if ((m_mainWindow.m_AdjustingGraphProgressDialog != null) &&
                m_mainWindow.m_AdjustingGraphProgressDialog.isShowing())
        {
            m_mainWindow.dismissAdjustGraphProgressDialog();
        }
    }

    /**
     * Starts full playback of the current folder. The graph is reset but the plots are kept, the
     * playback timer starts, and the X range is fitted to the data. The first branch drives the
     * video.
     */
    public void initFullPlayBack() {
        this.XAxisScaleChanged = false;
        this.YAxisScaleChanged = false;
        // Cursors, title and X axis are reset; the plots stay.
        clearGraphWithoutRemovingPlots();
        // Set before the timer, which checks it each tick.
        m_isPlayBack = true;
        startGraphUpdateTimer();
        // Playback counts as a running fetch, which blocks gestures.
        sMultiLogIsRunningFetching = true;
        // constToMax false fits the whole data.
        updateXscaleWithMinMax(false);
        m_mainWindow.calculateDelayTimeAgain();
        CDataFolder dataFolder = CLogic.getInstance().getCurrentDataFolder();
        // The first branch drives the video sync.
        m_MediaPlayerBranch = dataFolder.getDataBranch_byIndex(0);
    }

    /**
     * Places cursor 1 on the first displayed plot at the sample matching a seek time. The time
     * divided by the first branch's sample interval gives the X position: 2.5 s at 0.01 s is 250.
     * It is capped at the last X. Line graphs search for the closest Y near that position; bar
     * graphs use the matching sample.
     */
    void putCursorBecauseOfMediaPlayerSeekBarChanged(float timeInSecondsToPlace) {
        CDataFolder dataFolder = m_mainWindow.m_logic.getCurrentDataFolder();
        CLogic.ExperimentInterval experimentInterval =
                CMiLabDef.GetExperimentInterval(dataFolder.getDataBranch_byIndex(0).m_enRate);
        // The seek position in sample units.
        float xPos = timeInSecondsToPlace / experimentInterval.TimeInterval;
        CDataBranch branch = getFirstDisplayedPlot().dataBranch;

        // The cursor is placed on the left-scale plot.
        m_Cursor1Data.m_PlotIndex = getFirstDisplayedPlotIndex();
        int numOfSamples = (int)branch.getXSample(branch.getNumOfSamples() - 1);
        // Past the end it is capped to the last sample's X.
        if (xPos > numOfSamples) {
            xPos = numOfSamples;
        }
        CDataBranch.Auxiliary auxiliary;
        if (graphType == enGraphType.eLineGraph) {
            // The search starts 2 samples before the position.
            int hint = (int) Math.max(0, xPos - 2);
            auxiliary = branch.findClosestY(xPos, hint);
        } else {
            // Bar graphs match samples exactly.
            auxiliary = branch.FindMatchingY(xPos);
        }
        m_Cursor1Data.m_SampleIndex = auxiliary.index;
        m_Cursor1Data.m_CursorXreal = branch.getXSample(m_Cursor1Data.m_SampleIndex);
        m_Cursor1Data.m_CursorYreal = auxiliary.yVal;
        m_Cursor1Data.m_CursorBranch = branch;
        setCursor1StateAndInvalidate(false);
    }

    /**
     * Returns the index of the sample nearest timeMSec on the first displayed plot, using the
     * first branch's interval; bar graphs return -1.
     */
    public int findMatchingXIndexToMediaPlayerPos(float timeMSec) {
        CDataFolder dataFolder = m_mainWindow.m_logic.getCurrentDataFolder();
        CLogic.ExperimentInterval experimentInterval =
                CMiLabDef.GetExperimentInterval(dataFolder.getDataBranch_byIndex(0).m_enRate);
        // Time over interval gives the sample position.
        float xPos = timeMSec / experimentInterval.TimeInterval;
        CDataBranch branch = getFirstDisplayedPlot().dataBranch;

        int numOfSamples = (int)branch.getXSample(branch.XArray.getSize() -1);
        if (xPos > numOfSamples) {
            xPos = numOfSamples;
        }
        int indexToReturn = -1;
        if (graphType == enGraphType.eLineGraph) {
            // The search starts one interval before the position.
            int hint = (int) Math.max(0, xPos - experimentInterval.TimeInterval);
            indexToReturn = branch.findClosestX(xPos, hint);
        }
        return indexToReturn;
    }

    /**
     * Reassigns the scales after a plot was shown or hidden and redraws.
     */
    void branchVisibilityUpdated()
    {
        initializeDisplayedAxesOnGraph();
        Update(enUpdateType.kUpdateFromScratch);
    }

    /**
     * Changes the line style and redraws all lines. bRememberChoice false makes the change
     * temporary, so updateGraphDrawerVisibility can later restore the remembered style.
     */
    void setGraphPlotStyle(EnumPlotStyle plotStyle, boolean bRememberChoice)
    {
        if (this.m_GraphPlotStyle != plotStyle)
        {
            this.m_GraphPlotStyle = plotStyle;
            if (bRememberChoice)
            {
                m_LastChosenGraphPlotStyle = plotStyle;
            }
            // Lines are redrawn from scratch in the new style before the invalidate.
            drawLines(true);
            postInvalidate();
        }
    }

    EnumPlotStyle getGraphPlotStyle()
    {
        return m_GraphPlotStyle;
    }

    /**
     * true restores the remembered style and shows the line buttons. false forces dots, hides the
     * line and dotted-line buttons and checks the dots button. Called for every drawn segment, so
     * the drawer matches the data.
     */
    protected void updateGraphDrawerVisibility(boolean bMakeVisible)
    {
        if (bMakeVisible)
        {
            // The user's remembered style comes back.
            m_GraphPlotStyle = m_LastChosenGraphPlotStyle;
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_line).setVisibility(View.VISIBLE);
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_dotted_line).setVisibility(View.VISIBLE);
        } else
        {
            // A temporary switch, leaving the remembered style.
            setGraphPlotStyle(EnumPlotStyle.eDots, false);
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_line).setVisibility(View.GONE);
            m_mainWindow.getGraphDrawer().findViewById(R.id.button_dotted_line).setVisibility(View.GONE);
            ((RadioButton) m_mainWindow.getGraphDrawer().findViewById(R.id.button_dots)).setChecked(true);
        }
    }

    /**
     * Turns taps, double taps, long presses and scrolls into cursor placement, axis fitting, drag
     * and drop and panning.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
            implements GestureDetector.OnGestureListener
    {
        /**
         * Set by a double tap, so the tap confirmed afterwards is ignored once.
         */
        boolean justDoubleTapped = false;

        /**
         * onTouch feeds the detector whatever this returns.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        /**
         * A long press starts drag and drop of the graph.
         */
        @Override
        public void onLongPress(MotionEvent e)
        {
            enterDragNDropMode();
            m_mainWindow.onGraphLongClicked();
        }

        /**
         * Picks the pan kind from where the finger is: over the left scale pans its groups; right
         * of the plot pans the right scale if there is one; inside the plot pans both axes; below
         * the plot pans only X. Bar graphs always pan X. Ignored during a run, without a plot, or
         * with more than one pointer.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {

            // Multi-pointer moves belong to the scale detector.
            if (sMultiLogIsRunningFetching || !isVisibleGraphPlotExists() || e1.getPointerCount() != 1 || e2.getPointerCount() != 1)
            {
                return false;
            }

            // The first scroll of a gesture starts panning unless a cursor drag has already begun.
            if (gestureMode == enGestureMode.gNone)
                gestureMode = enGestureMode.gPanning;

            // Cursor drags move the cursor instead of panning.
            if (gestureMode == enGestureMode.gDraggingCursor)
            {
                OnMyPenMove(e2.getX(), e2.getY());
            } else
            {
                if (gestureMode == enGestureMode.gPanning)
                {
                    // Bars scroll horizontally only.
                    if (graphType == enGraphType.eBarGraph)
                    {
                        lastscrollDistanceX_total = scrollDistanceX_total;
                        scrollDistanceX_total += distanceX; // applies to bar graph X scale!
                        Update(enUpdateType.kPanning);
                    } else
                    {
                        // Left margin: the left scale's groups pan vertically.
                        if (e2.getX() < m_LeftMargin)
                        {
                            lastscrollDistanceY_total = scrollDistanceY_total;
                            scrollDistanceY_total += distanceY; // applies to extremes line graph Y scale!
                            m_eManipulatedScale = EnumScaleType.e_LeftScale;
                            Update(enUpdateType.kYScalePanning);
                        } else if (e2.getX() > (m_LeftMargin + mInternalRectWidth))
                        {
                            // Right of the plot: only when a right scale exists.
                            if (m_SecondDisplayedPlotAndIndex.isPlotExists())
                            {
                                lastscrollDistanceY_total = scrollDistanceY_total;
                                scrollDistanceY_total += distanceY; // applies to extremes line graph Y scale!
                                m_eManipulatedScale = EnumScaleType.e_RightScale;
                                Update(enUpdateType.kYScalePanning);
                            } else
                            {
                                return false;
                            }
                        } else if (e2.getY() < mInternalRectHeight)
                        {
                            // Inside the plot: both directions.
                            lastscrollDistanceX_total = scrollDistanceX_total;
                            scrollDistanceX_total += distanceX; // applies to extremes line graph X scale !!!
                            lastscrollDistanceY_total = scrollDistanceY_total;
                            scrollDistanceY_total += distanceY; // applies to extremes line graph Y scale !!!
                            Update(enUpdateType.kPanning);
                        } else
                        {
                            // Below the plot: the X strip pans.
                            lastscrollDistanceX_total = scrollDistanceX_total;
                            scrollDistanceX_total += distanceX; // applies to extremes line graph X scale !!!
                            Update(enUpdateType.kXScalePanning);
                        }
                    }
                }
            }

            return true;
        }


        /**
         * Handles a tap that was not part of a double tap. It closes the floating drawer unless
         * the tap is in its area, shows a full axis label when the rotated one would be truncated,
         * and otherwise places cursors through ClickSelf in plot-area coordinates.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event)
        {
            float fMotionX = event.getX();
            float fMotionY = event.getY();

            // The confirmed tap passes the down event, so the action is ACTION_DOWN.
            int iAction = event.getAction();

            boolean bCansel = false;
            // don't close the floating drawer if the touch falls inside its area near the right margin
            if (iAction == MotionEvent.ACTION_DOWN)
            {
                // The drawer sits in the 185 px left of the plot's right edge, above its height
                // minus 46 px.
                if (fMotionX > (getRightMargin() - 185) && fMotionX < getRightMargin())
                {
                    if (fMotionY < (m_mainWindow.getGraphDrawer().getLayoutParams().height - 46))
                    {
                        bCansel = true;
                    }
                }
            }
            // Other taps close the drawer.
            if (iAction == MotionEvent.ACTION_DOWN && bCansel == false)
            {
                m_mainWindow.setGraphDrawerState(false, true);
            }

            // The tap left over from a double tap is dropped.
            if (! justDoubleTapped) {
                // The prediction view handles its own taps.
                if (m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE) {
                    // if graph view is visible, ignore touch
                } else if (event.getX() < m_LeftMargin) {
                    // A scale tap shows the full branch name when it is longer than the plot
                    // height, since the rotated label cannot show all of it.
                    int textWidth = 0;
                    CDataBranch tempBranch = GetFirstDisplayedBranch();
                    if (tempBranch != null) {
                        if (tempBranch.getBranchName() != null)
                            textWidth = CMiLabDef.StringWidth(paint, tempBranch.getBranchName());
                    }
                    // Only labels longer than the plot height get a toast.
                    if (textWidth > mInternalRectHeight) {

                        Toast toast = Toast.makeText(m_mainWindow, tempBranch.getBranchName(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)event.getRawX(),(int)event.getRawY());
                        toast.show();
                    }
                } else if (event.getX() > (getWidth() - m_RightMargin)) {
                    int textWidth = 0;
                    CDataBranch tempBranch = GetSecondDisplayedBranch();
                    if (tempBranch != null) {
                        if (tempBranch.getBranchName() != null)
                            textWidth = CMiLabDef.StringWidth(paint, tempBranch.getBranchName());
                    }

                    if (textWidth > mInternalRectHeight) {
                        Toast toast = Toast.makeText(m_mainWindow, tempBranch.getBranchName(), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP|Gravity.LEFT, (int)event.getRawX(),(int)event.getRawY());
                        toast.show();
                    }
                } else {
                    // Kept for placing the bar value toast.
                    m_rawX = (int) event.getRawX();
                    m_rawY = (int)event.getRawY();
                    ClickSelf(event.getX() - m_LeftMargin, event.getY());
                }
            } else {
                // Drops the tap left from the double tap and clears the flag.
                justDoubleTapped = false;
            }


            return super.onSingleTapConfirmed(event);
        }

        /**
         * Fits axes to the data: below the plot fits X; on a scale fits that side's group; inside
         * the plot fits every group and X. Ignored during a run and for bar graphs.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event)
        {
            // The single tap that follows is then ignored.
            justDoubleTapped = true;

            // No fitting while data arrives.
            if (sMultiLogIsRunningFetching)
                return super.onDoubleTap(event);

            // Bars have fixed scales.
            if (graphType != enGraphType.eBarGraph)
            {
                // Fits X and redraws when it changed.
                if (event.getY() > mInternalRectHeight)
                    fitToScreenXAxis(true);
                else if (event.getX() < m_LeftMargin)
                {
                    CGraphPlot graphPlot = getFirstDisplayedPlot();

                    if (graphPlot == null)
                        return super.onDoubleTap(event);

                    CDataBranch dataBranch = graphPlot.dataBranch;

                    if (dataBranch == null)
                        return super.onDoubleTap(event);

                    // Fits the left group and requests a redraw itself.
                    mScalesManager.fitToScreenSideAxis(dataBranch.getBranchKey(), true, false);
                } else if (event.getX() > (m_LeftMargin + mInternalRectWidth))
                {

                    CGraphPlot graphPlot = getSecondDisplayedPlot();

                    if (graphPlot == null)
                        return super.onDoubleTap(event);

                    CDataBranch dataBranch = graphPlot.dataBranch;

                    if (dataBranch == null)
                        return super.onDoubleTap(event);

                    mScalesManager.fitToScreenSideAxis(dataBranch.getBranchKey(), true, false);
                } else
                {
                    // Fits all groups, without a redraw each, then X, then one redraw.
                    mScalesManager.fitToScreenSideAxis(-1, false, true);
                    fitToScreenXAxis(false);
                    Update(enUpdateType.kFitAxesToScreen);
                }
            }
            return super.onDoubleTap(event);
        }

        /**
         * Fits the X range to the data; bCheckLsc true also requests a redraw when the range
         * changed.
         */
        void fitToScreenXAxis(boolean bCheckLsc)
        {
            // Outside a run constToMax is false, so the range fits the whole data.
            if (updateXscaleWithMinMax(sMultiLogIsRunningFetching))
                if (bCheckLsc)
                    Update(enUpdateType.kFitAxesToScreen);
        }
    }

    /**
     * Ticks that fit with iPixWidth pixels each: 0..400 with 20 px gives 20.
     */
    int CalcNumTicks(float fMajor, float fMax, int iPixWidth)
    {
        return (int) ((fMax - fMajor) / iPixWidth);
    }

    /**
     * Distance between two values.
     */
    float getAbsoluteDiff(float fFirstNum, float fSecNum)
    {
        if (fFirstNum < fSecNum)
            return (fSecNum - fFirstNum);
        else
            return (fFirstNum - fSecNum);
    }

    /**
     * Turns pinches into zoom modes from where they start. Over the left or right scale the Y
     * range of that side zooms; over the plot both axes zoom; below the plot X alone zooms.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            // The focus is kept for the whole gesture and the range maths.
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            // Bar graphs ignore the scale steps in onScale.
            if (graphType == enGraphType.eBarGraph)
            {
                gestureMode = enGestureMode.gZooming;
            } else
            {
                if (focusX < m_LeftMargin)
                {
                    gestureMode = enGestureMode.gYZooming;
                    m_eManipulatedScale = EnumScaleType.e_LeftScale;
                } else if (focusX > (m_LeftMargin + mInternalRectWidth))
                {
                    gestureMode = enGestureMode.gYZooming;
                    m_eManipulatedScale = EnumScaleType.e_RightScale;
                } else if (focusY < mInternalRectHeight)
                {
                    gestureMode = enGestureMode.gZooming;
                    m_eManipulatedScale = EnumScaleType.e_BothScales;
                } else
                {
                    gestureMode = enGestureMode.gXZooming;
                }
            }

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            // The end state matches the mode used during the pinch.
            if (drawMode == enUpdateType.kXScaleZooming)
                Update(enUpdateType.kXScaleZoomingEnded);
            else if (drawMode == enUpdateType.kYScaleZooming)
                Update(enUpdateType.kYScaleZoomingEnded);
            else if (graphType != enGraphType.eBarGraph)
                Update(enUpdateType.kGraphZoomEnded);
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Bars and empty graphs are not zoomed.
            if (graphType == enGraphType.eBarGraph || !isVisibleGraphPlotExists())
                return true;

            // Keeps the previous factor so the range maths uses only this step's ratio.
            mLastScaleFactor = mScaleFactor;
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 15.0f));

            // Each step asks for a frame of the chosen zoom kind.
            if (gestureMode == enGestureMode.gZooming)
                Update(enUpdateType.kZooming);
            else if (gestureMode == enGestureMode.gXZooming)
                Update(enUpdateType.kXScaleZooming);
            else if (gestureMode == enGestureMode.gYZooming)
                Update(enUpdateType.kYScaleZooming);

            return true;
        }

    }

    /**
     * Decimals for a time label: 4 for very fine steps down to 1 for coarse. fAvg is (fPixWidth -
     * fDeltaVal) * fDeltaScale; delta 0.05 with 0 and 10 gives avg 0.5, so 2 decimals.
     */
    private int calcFractionDigitsNum(float fDeltaScale, float fDeltaVal, float fPixWidth)
    {
        // The range covered in time units.
        float fAvg = (fPixWidth - fDeltaVal) * fDeltaScale;

        // Fine steps or small averages need more decimals.
        if (fDeltaScale < 0.001 || fAvg < 0.01)
            return 4;
        else if (fDeltaScale < 0.01 || fAvg < 0.1)
            return 3;
        else if (fDeltaScale < 0.1 || fAvg < 1.)
            return 2;
        else
            return 1;
    }

	/**
	 * A group of plots sharing one Y axis: plots of compatible sensors with the same unit, or
	 * function plots joined to their father. It tracks the data extremes, the sensor range and the
	 * displayed range. fitToScreenSideAxis chooses the range and pushes it to every member plot
	 * and its prediction twin. The X group holds the X axis plot.
	 */
	private class ScaleGroup
	{
		/**
		 * The X group also scales the X axis plot.
		 */
		private boolean mIsXScaleGroup;
		/**
		 * Extremes of the group's samples.
		 */
		private float mPlotsMin;
		private float mPlotsMax;
		/**
		 * Widest sensor range of the member branches, used before data arrives.
		 */
		private float mSensorsMin;
		private float mSensorsMax;
		/**
		 * Range drawn on the Y scale and used by the matrix.
		 */
		private float mDisplayedMinScale;
		private float mDisplayedMaxScale;
		/**
		 * X range stored by prepareMatrixValuePx.
		 */
		private float mDisplayedXMinScale;
		private float mDisplayedXMaxScale;
		/**
		 * Set once the first live fit added its wide margins; later live fits only grow the range.
		 */
		private boolean mIsStretched;
		/**
		 * Set by the first updateGroupDisplayedMinMaxScales; later prediction-driven updates with
		 * unchanged values then return false.
		 */
		private boolean mStretchedFirstTime;
		/**
		 * Sensor ids that may share this group.
		 */
		private ArrayList<Integer> mGroupsWithSensorsIds = new ArrayList<Integer>();
		/**
		 * Member plots are held by branch key, so their indexes can change.
		 */
		private ArrayList<Integer> mPlotBranchKeysInGroup = new ArrayList<Integer>();
		private String mUnitName;
		private boolean mIsBarGraph;
		private EnumSensors mSensorId;



		/**
		 * Used for the X scale group.
		 */
		public ScaleGroup(boolean isXScaleGroup)
		{
			init(isXScaleGroup);
		}

		/**
		 * Group for a sensor and unit. The member list comes from the sensor's groups when
		 * defined, otherwise just this sensor.
		 */
		public ScaleGroup(EnumSensors sensorId,String unitName,boolean isBarGraph)
		{
			init(false);
			SensorParameters sensorParams = LabmatesHandler.getSensorInfo(sensorId);
			// Sensors listing group partners share scales with them.
			if((sensorParams!=null)&&(sensorParams.getGroupsWithSensors()!=null))
			{
				mGroupsWithSensorsIds = new ArrayList<>(sensorParams.getGroupsWithSensors());
			}
			else
			{
				mGroupsWithSensorsIds = new ArrayList<>();
				mGroupsWithSensorsIds.add(sensorId.getVal());
			}
			mUnitName = unitName;
			mIsBarGraph = isBarGraph;
			mSensorId = sensorId;
		}

		/**
		 * Maps values to pixels, rebuilt by prepareMatrixValuePx.
		 */
		private Matrix mGroupMatrix = new Matrix();
		/**
		 * Reused by pointValuesToPixel for each conversion.
		 */
		float[] mConvertPts = new float[2];


		/**
		 * Builds the value-to-pixel matrix: translate by -minX and -maxY, then scale by width over
		 * X range and minus height over Y range, so the maximum maps to row 0. For X 0..100, Y
		 * 0..10 and a 500 by 200 rect, the point (50, 5) maps to (250, 100).
		 */
		private void prepareMatrixValuePx(Rect screenRect, boolean xAxisChanged, float minX, float maxX) {

			// Callers pass true to refresh the X range.
			if (xAxisChanged) {
				mDisplayedXMinScale = minX;
				mDisplayedXMaxScale = maxX;
			}

			// A zero range gives infinity, which is replaced by 0 below.
			float scaleX = screenRect.width() / Math.abs(mDisplayedXMaxScale - mDisplayedXMinScale);
			float scaleY = screenRect.height() / Math.abs(mDisplayedMaxScale - mDisplayedMinScale);
			// Infinite scale would put every point at infinity, so 0 collapses them instead.
			if (Float.isInfinite(scaleX))
				scaleX = 0;
			if (Float.isInfinite(scaleY))
				scaleY = 0;

			// Translate first, then scale.
			mGroupMatrix.reset();
			// Y is measured down from the maximum.
			mGroupMatrix.postTranslate(-mDisplayedXMinScale, -mDisplayedMaxScale);
			mGroupMatrix.postScale(scaleX, -scaleY);

		}

		/**
		 * Returns the same shared array each time, so the caller must read both values before the
		 * next call.
		 */
		private float[] pointValuesToPixel(float x, float y) {
			mConvertPts[0] = x;
			mConvertPts[1] = y;
			// Applies the current matrix.
			mGroupMatrix.mapPoints(mConvertPts);
			return mConvertPts;
		}

		/**
		 * Resets to the empty state, with the displayed and data ranges at sentinel values and no
		 * members.
		 */
		private void init(boolean isXScaleGroup)
		{
			mIsXScaleGroup = isXScaleGroup;
			mGroupsWithSensorsIds.clear();
			mPlotBranchKeysInGroup.clear();
			mUnitName="";
			// Sentinels: the getters fall back to the sensor range.
			mDisplayedMinScale = Float.MAX_VALUE;
			mDisplayedMaxScale = -Float.MAX_VALUE;
			mPlotsMin = Float.MAX_VALUE;
			mPlotsMax = -Float.MAX_VALUE;
			mSensorsMin = Float.MAX_VALUE;
			mSensorsMax = -Float.MAX_VALUE;
			mStretchedFirstTime=false;
			mIsStretched = false;
			mGroupIndex = -1;
		}

		/**
		 * Recomputes the data extremes over the displayed members and any visible read-only
		 * prediction plots. Bar groups keep 0 as a floor for the minimum. Hidden members also hide
		 * their prediction twins. Returns true when any member has passed its threshold.
		 */
		private boolean updateMinMaxGroupValues()
		{
			PredictionGraphView predictionGraphView = m_mainWindow.getPredictionGraphWindow();
			float minPlotsVal = Float.MAX_VALUE;
			float maxPlotsVal = -Float.MAX_VALUE;
			// Bars always start at 0.
			if(mIsBarGraph)
				minPlotsVal = 0.0f;
			boolean updateXAxisScale=false;
			// Read-only predictions are included in the extremes.
			boolean predictionYPlotsVisible = ((predictionGraphView!=null)&&(predictionGraphView.getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY));
			// Members are visited by branch key.
			for(int br_key: mPlotBranchKeysInGroup)
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				// The X axis plot counts only in the X group.
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
				{
					if(!mIsXScaleGroup)
						continue;
				}

				CGraphPlot plot = getSensorPlot(plotIndex);
				// A member past its threshold means the group fits the data, not the sensor range.
				updateXAxisScale|=plot.isDataThresholdPassed();
				// Hidden members are skipped, except in the X group.
				if (!plot.dataBranch.DisplayedOnGraph && !mIsXScaleGroup)
				{
					// A hidden member's prediction twin is hidden too.
					if ((!plot.dataBranch.DisplayedOnGraph) && predictionYPlotsVisible)
					{
						if(plotIndex<predictionGraphView.getPlots().size())
							predictionGraphView.getPlots().get(plotIndex).dataBranch.DisplayedOnGraph = false;
					}
					continue;
				}
				if (plot.dataBranch.getBranchMinSample() < minPlotsVal)
					minPlotsVal = plot.dataBranch.getBranchMinSample();
				if (plot.dataBranch.getBranchMaxSample() > maxPlotsVal)
					maxPlotsVal = plot.dataBranch.getBranchMaxSample();
				// The twin is shown, and its extremes merge with the member's.
				if (predictionYPlotsVisible)
				{
					if(plotIndex<predictionGraphView.getPlots().size())
					{
						predictionGraphView.getPlots().get(plotIndex).dataBranch.DisplayedOnGraph = true;
						MinMaxSamplesVals minMaxVals = getYMinMaxSamplesBetweenPlots(predictionGraphView.getPlots().get(plotIndex), plot);
						if (minMaxVals.getMinSampleVal() < minPlotsVal)
							minPlotsVal = minMaxVals.getMinSampleVal();
						if (minMaxVals.getMaxSampleVal() > maxPlotsVal)
							maxPlotsVal = minMaxVals.getMaxSampleVal();
					}
				}

			}

			// Stored for fitToScreenSideAxis.
			mPlotsMin = minPlotsVal;
			mPlotsMax = maxPlotsVal;
			return updateXAxisScale;
		}

		/**
		 * Picks and applies the group's displayed range. With a member past its threshold the data
		 * extremes are used with margins; otherwise the sensor range. Unset bounds fall back to 0
		 * and 10. The range is pushed to every member and prediction twin, and updateDisplayed
		 * requests a redraw. Returns whether the range changed.
		 */
		public boolean fitToScreenSideAxis(boolean updateDisplayed)
		{
			// MATE_UVI groups are never refitted.
			if(mSensorId == EnumSensors.MATE_UVI)
				return false;
			// true means fit to data.
			boolean timeAxis = updateMinMaxGroupValues();

			boolean changed=false;
			float max, min;
			boolean fitted = true;
			// Data fit uses the sample extremes.
			if(timeAxis)
			{
				min = mPlotsMin;
				max = mPlotsMax;
			}
			else
			{
				min = mSensorsMin;
				max = mSensorsMax;
			}


			// Sentinel bounds fall back to 0..10 and count as not fitted.
			if (min == Float.MAX_VALUE || min == -Float.MAX_VALUE)
			{
				min = 0f;
				fitted = false;

			}
			if (max == Float.MAX_VALUE || max == -Float.MAX_VALUE)
			{
				max = 10f;
				fitted = false;

			}

			// Margins apply only to data fits.
			if(timeAxis)
			{
				if(min == max)
					max+=0.1;
				float margenPercent=0.05f;
				float margenSize = Math.abs(max-min) * margenPercent;
				// Live runs leave extra room so the scale changes less often.
				if(sMultiLogIsRunningFetching)
				{
					// The first live fit adds 25% (5 times 5%) each side: data 0..100 becomes
					// -25..125. It counts as stretched only with real bounds.
					if(!mIsStretched)
					{
						min-=margenSize*5f;
						max+=margenSize*5f;
						if(fitted == true)
							mIsStretched = true;

					}
					else
					{
						// Later live fits grow a side only when data comes within 5% of it. With
						// -25..125 and data 0..130, the margin is 6.5; the top becomes 162.5 and
						// the bottom stays -25.
						if (mDisplayedMinScale + margenSize > min)
							min -= margenSize*5f;
						else
						{
							min = mDisplayedMinScale;
						}
						if (mDisplayedMaxScale - margenSize < max)
							max += margenSize*5f;
						else
						{
							max = mDisplayedMaxScale;
						}
					}
				}
				else
				{
					// After the run the margin is 5% each side: 0..100 becomes -5..105.
					min -= margenSize;
					max += margenSize;
				}

			}
			// Bars never start below the sensor minimum.
			if(mIsBarGraph)
			{
				if(min < mSensorsMin) {
					min = mSensorsMin;
				}
			}

			// Only a real change updates the group.
			if ((mDisplayedMinScale != min) || (mDisplayedMaxScale != max)) {
				changed = true;
				mDisplayedMinScale = min;
				mDisplayedMaxScale = max;
			}
			// Unchanged, so nothing else to do.
			if (changed == false) {
				return changed;
			}
			// Changing the X group forces the X axis to redraw.
			if(mIsXScaleGroup)
			{
				XAxisScaleChanged = true;
			}

			PredictionGraphView predictionGraphView = m_mainWindow.getPredictionGraphWindow();
			boolean refreshPredictionWindow=false;

			// Every member gets the group range, except the X axis plot in a Y group.
			for(int br_key: mPlotBranchKeysInGroup)
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
				{
					if(!mIsXScaleGroup)
						continue;
				}

				getSensorPlot(plotIndex).setMinMaxScales(mDisplayedMinScale, mDisplayedMaxScale);

				// Visible prediction twins follow the range.
				if ((predictionGraphView != null) && (plotIndex < predictionGraphView.getPlots().size()
						&& predictionGraphView.getGraphViewPredictionMode() != PredictionGraphViewStateEnum.INVISIBLE )) {
					predictionGraphView.updatePlotYMinMaxScale(plotIndex, mDisplayedMinScale, mDisplayedMaxScale, false);
					refreshPredictionWindow = true;
				}
			}
			if(refreshPredictionWindow)
			{
				predictionGraphView.refreshScreen();
			}
			// Only some callers ask for a redraw here.
			if (updateDisplayed)
			{
				Update(enUpdateType.kFitAxesToScreen);
			}

			return changed;
		}
		
		private ArrayList<Integer> getPlotBranchKeysInGroup()
		{
			return mPlotBranchKeysInGroup;
		}
		
		private float getPlotsMinScale()
		{
			return mPlotsMin;
		}
		
		private float getPlotsMaxScale()
		{
			return mPlotsMax;
		}
		
		/**
		 * Falls back to the sensor minimum while unset.
		 */
		private float getDisplayedMinScale()
		{
			if(mDisplayedMinScale == Float.MAX_VALUE)
			{
				return mSensorsMin;
			}
			return mDisplayedMinScale;
		}
		/**
		 * Falls back to the sensor maximum while unset.
		 */
		private float getDisplayedMaxScale()
		{
			if(mDisplayedMaxScale == -Float.MAX_VALUE)
			{
				return mSensorsMax;
			}
			return mDisplayedMaxScale;
		}
		
		/**
		 * Applies the last pinch step to the Y range around the value at focusY. For 0..100, a 400
		 * px plot, focus at 100 px and step 2: the focus value is 75, the new height 50, and the
		 * range becomes 37.5..87.5, where 75 is still a quarter down from the top.
		 */
		private void updateYZoomingDisplayedMinMaxScales()
		{
			float scaleDifference = mDisplayedMaxScale - mDisplayedMinScale;
			float mGraphHeight = getHeight() - getScaleXTotalHeight();
			// Focus ratio measured from the top of the plot.
			float yAxisPriceFocusRatio = (focusY / mGraphHeight);
			float scaleDifferenceAtFocus = (scaleDifference * yAxisPriceFocusRatio);

			// The Y value under the fingers.
			float yAxisPriceFocus = mDisplayedMaxScale - scaleDifferenceAtFocus;

			// Only this step's ratio.
			float newVisibleScale = scaleDifference / (mScaleFactor/mLastScaleFactor);
			float newVisibleScaleRatio = (newVisibleScale / 2);
			float bothSidesOfFocusRatio = (0.5f - yAxisPriceFocusRatio);
			// Shift that keeps the focus at its ratio.
			float moveAxis = (newVisibleScale * bothSidesOfFocusRatio);

			// Centred on the focus, then shifted.
			float newMinScale = (yAxisPriceFocus - newVisibleScaleRatio) - moveAxis;
			float newMaxScale = (yAxisPriceFocus + newVisibleScaleRatio) - moveAxis;
			// Keeps the range non-empty.
			if (newMinScale == newMaxScale)
				newMaxScale+=0.1;
			updateGroupDisplayedMinMaxScales(false,newMinScale, newMaxScale);

		}

		/**
		 * Shifts the range by yChange times its height: 0.1 moves 0..100 to 10..110.
		 */
		private void updateYPanningDisplayedMinMaxScales(float yChange)
		{
			// The fraction of the height converted to value units.
			float deltaYChange = (mDisplayedMaxScale - mDisplayedMinScale) * yChange;

			// No movement, so no update.
			if(deltaYChange != 0.0f)
			{
				mDisplayedMinScale+=deltaYChange;
				mDisplayedMaxScale += deltaYChange;
				if (mDisplayedMinScale == mDisplayedMaxScale)
					mDisplayedMaxScale += 0.1;
				updateGroupDisplayedMinMaxScales(false,mDisplayedMinScale, mDisplayedMaxScale);
			}
		}
		
		/**
		 * True when a displayed member's draw index is 0, meaning it was reset and the group's
		 * layer must be redrawn whole.
		 */
		private boolean shouldRedrawPlotsInGroup()
		{
			for(int br_key: getPlotBranchKeysInGroup())
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
					continue;
				CGraphPlot plot = getSensorPlot(plotIndex);
				if(plot.dataBranch.DisplayedOnGraph==false)
				{
					continue;
				}
				
				// Index 0 marks a reset plot.
				if(plot.getOnDrawIndex()==0)
					return true;
			}			
			
			return false;
		}

		/**
		 * A plot joins when its sensor is in the group's list and its unit matches exactly.
		 */
		private boolean plotShouldBeInGroup(EnumSensors sensorsType,String unitName)
		{
			// Units are compared as text.
			if((mGroupsWithSensorsIds!=null)&&mGroupsWithSensorsIds.contains(sensorsType.getVal())&&mUnitName.contentEquals(unitName))
				return true;
			return false;
		}
		
		/**
		 * Adds the plot once and widens the group limits by it. The plot then takes the group's
		 * displayed range and restarts drawing from its first sample. Returns whether the limits
		 * changed.
		 */
		private boolean addPlot2Group(CGraphPlot plot)
		{
			boolean updated=false;
			// Adding twice does not duplicate the member.
			if(mPlotBranchKeysInGroup.contains(plot.dataBranch.getBranchKey())==false)
			{
				mPlotBranchKeysInGroup.add(plot.dataBranch.getBranchKey());
                updated = updateGroupLimitsByPlot(plot);
			}
			// Every member shows the same range.
			plot.setMinMaxScales(mDisplayedMinScale,mDisplayedMaxScale);
			plot.setOnDrawIndex(0);
			return updated;
		}
		
		/**
		 * Widens the displayed range, data extremes and sensor range to include this plot. A bar
		 * group sets the data minimum to 0 when the plot is below it. Returns true when the
		 * displayed range or data extremes changed.
		 */
		private boolean updateGroupLimitsByPlot(CGraphPlot plot)
		{
			boolean updated = false;
						
			if(plot.getMinScale() < mDisplayedMinScale)
			{
				mDisplayedMinScale = plot.getMinScale();
				updated = true;
			}
			if(plot.getMaxScale() > mDisplayedMaxScale)
			{
				mDisplayedMaxScale = plot.getMaxScale();
				updated = true;
			}
			// Bars keep 0 as the minimum.
			if(plot.dataBranch.getBranchMinSample() < mPlotsMin)
			{
				if(mIsBarGraph)
					mPlotsMin = 0.0f;
				else
					mPlotsMin = plot.dataBranch.getBranchMinSample();
				updated = true;
			}
			if(plot.dataBranch.getBranchMaxSample() > mPlotsMax)
			{
				mPlotsMax = plot.dataBranch.getBranchMaxSample();
				updated = true;
			}
			// The sensor range only grows and is not reported as a change.
			if(plot.dataBranch.getSensorMinVal() < mSensorsMin)
			{
				mSensorsMin = plot.dataBranch.getSensorMinVal();
			}
			if(plot.dataBranch.getSensorMaxVal() > mSensorsMax)
			{
				mSensorsMax = plot.dataBranch.getSensorMaxVal();
			}
			
			return updated;
		}
		
		/**
		 * When either bound lies outside the stored extremes, both are replaced by the new ones.
		 */
		private boolean updateGroupPlotsMinMaxScales(float minScale,float maxScale)
		{
			boolean updated=false;
			// Either side outside triggers the replacement.
			if((minScale<mPlotsMin)||(maxScale>mPlotsMax))
			{
				mPlotsMin = minScale;
				mPlotsMax = maxScale;
				updated = true;
			}
			return updated;
		}
		
		/**
		 * Sets the displayed range on the group and every member, restarting their drawing, and
		 * updates visible prediction twins. With updatePredictionGraph true after the first
		 * update, an unchanged range returns false without touching anything.
		 */
		private boolean updateGroupDisplayedMinMaxScales(boolean updatePredictionGraph,float minScale,float maxScale)
		{
			// Repeated identical stretches are ignored.
			if(updatePredictionGraph && (mStretchedFirstTime==true))
			{
				if((minScale==mDisplayedMinScale)&&(maxScale==mDisplayedMaxScale))
					return false;
			}
			// Later calls may skip identical values.
			mStretchedFirstTime = true;
			mDisplayedMinScale = minScale;
			mDisplayedMaxScale = maxScale;
			PredictionGraphView predictionGraphWindow = m_mainWindow.getPredictionGraphWindow();
			boolean refreshPredictionYPlots=false;
			// Members restart from their first sample, so the layers redraw with the new range.
			for(int br_key: getPlotBranchKeysInGroup())
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
					continue;
				CGraphPlot plot = getSensorPlot(plotIndex);
				plot.setMinMaxScales(mDisplayedMinScale,mDisplayedMaxScale);
				plot.setOnDrawIndex(0);
				if((predictionGraphWindow!=null)&&(predictionGraphWindow.getGraphViewPredictionMode()!=PredictionGraphViewStateEnum.INVISIBLE)
						&&(plotIndex < predictionGraphWindow.getPlots().size()))
				{
					m_mainWindow.getPredictionGraphWindow().updatePlotYMinMaxScale(plotIndex,minScale, maxScale, false);
					refreshPredictionYPlots = true;
				}
			}
			if(refreshPredictionYPlots)
			{
				m_mainWindow.getPredictionGraphWindow().refreshScreen();
			}
			return true;
		}


		/**
		 * Position in the manager's list, stored by attachPlot2GroupBySensorId.
		 */
		public int getGroupIndex() {
			return mGroupIndex;
		}

		public void setGroupIndex(int index) {
			this.mGroupIndex = index;
		}

		/**
		 * Position of the group in ScaleGroupsManager's list, set when the group is created.
		 */
		private int mGroupIndex;
	}

    /**
     * Position and target of one cursor: plot index, sample index, values, branch, colour, and the
     * screen box last drawn.
     */
    protected class CursorData {
        int m_PlotIndex;
        int m_SampleIndex;
        /**
         * Values of the sample under the cursor.
         */
        float m_CursorXreal, m_CursorYreal; // for this cursor
        /**
         * Empty until the cursor is drawn; tap tests use it.
         */
        Rect m_CursorRect; // real points... for display only!
        int m_CursorColor;

        /**
         * null means the cursor is not placed.
         */
        public CDataBranch m_CursorBranch;

        CursorData() {
            m_CursorColor = Color.BLACK;
            m_CursorRect = new Rect();
            clear();
        }

        /**
         * Sets index and values to -1 and empties the box.
         */
        void clear() {
            m_CursorXreal = -1;
            m_CursorYreal = -1;
            m_PlotIndex = -1;
            m_SampleIndex = -1;
            m_CursorRect.setEmpty();
            m_CursorBranch = null;
        }

        /**
         * Copies every field except the colour; the rect is copied by value, so the two cursors
         * never share it.
         */
        void copy(CursorData src) {
            m_CursorXreal = src.m_CursorXreal;
            m_CursorYreal = src.m_CursorYreal;
            m_PlotIndex = src.m_PlotIndex;
            m_SampleIndex = src.m_SampleIndex;
            m_CursorBranch = src.m_CursorBranch;

            // Rect.set copies the coordinates.
            m_CursorRect.set(src.m_CursorRect);
        }

        /**
         * Stores the arrow's box, used for tap hits.
         */
        void setCursorSign(int _Left, int _Top, int _Right, int _Bottom) {
            m_CursorRect.left = _Left;
            m_CursorRect.top = _Top;
            m_CursorRect.right = _Right;
            m_CursorRect.bottom = _Bottom;

        }
    }

    /**
     * Holds the scale groups, the separate X group, the map from branch key to group index, and
     * which groups are shown on the left and right scales. The drawing code reaches groups through
     * branch keys.
     */
    private class ScaleGroupsManager
    {
        /**
         * Branch key to index in mScaleGroups.
         */
        private final HashMap<Integer, Integer> mMapBranchKeyToGroupIndex = new HashMap<>();

        /**
         * Indexes into this list are stored in the map and in each group.
         */
        private ArrayList<ScaleGroup> mScaleGroups = new ArrayList<>();

        /**
         * The X group is outside the list.
         */
        private ScaleGroup mXScaleGroup = new ScaleGroup(true);
        private int mXScaleBranchKey = -1;

        /**
         * null when no plot is on that side.
         */
        private Integer mFirstDisplayedGroupIndex = null;
        private Integer mSecondDisplayedGroupIndex = null;

        /**
         * Empties the groups and the map, and resets the X group. The displayed indexes are left
         * as they are.
         */
        private void clear()
        {
            mScaleGroups.clear();
            mXScaleGroup.init(true);
            mXScaleBranchKey = -1;
            mMapBranchKeyToGroupIndex.clear();
        }

        /**
         * Makes the plot the only member of the X group. A null plot or one with index -1, the
         * time axis, leaves the group empty.
         */
        private void setXScalePlot(CGraphPlot plot)
        {
            mXScaleGroup.init(true);
            // The dummy time plot has index -1, so it never joins.
            if (plot != null && plot.getPlotIndex() != -1)
            {
                mXScaleGroup.addPlot2Group(plot);
                mXScaleBranchKey = plot.dataBranch.getBranchKey();
            }
            else
            {
                mXScaleBranchKey = -1;
            }
        }

        private ArrayList<ScaleGroup> getGroupsArray()
        {
            return mScaleGroups;
        }

        /**
         * null when the key is not mapped.
         */
        private void setFirstDisplayedGroupIndexByBranchKey(int branchKey) {
            mFirstDisplayedGroupIndex = mMapBranchKeyToGroupIndex.get(branchKey);
        }

        private void setSecondDisplayedGroupIndexByBranchKey(int branchKey) {
            mSecondDisplayedGroupIndex = mMapBranchKeyToGroupIndex.get(branchKey);
        }

        private Integer getFirstDisplayedGroupIndex() {
            return mFirstDisplayedGroupIndex;
        }

        /**
         * null never matches.
         */
        private boolean firstDisplayedGroupIndexEquals(int groupIndex)
        {
            return mFirstDisplayedGroupIndex != null && mFirstDisplayedGroupIndex == groupIndex;
        }

        private Integer getSecondsDisplayedGroupIndex() {
            return mSecondDisplayedGroupIndex;
        }

        private boolean secondDisplayedGroupIndexEquals(int groupIndex)
        {
            return mSecondDisplayedGroupIndex != null && mSecondDisplayedGroupIndex == groupIndex;
        }

        /**
         * Only consulted when both sides have groups. True when another group has a member reset
         * to index 0.
         */
        private boolean shouldRedrawRestOfGroups()
        {
            for (int i = 0; i < mScaleGroups.size(); i++)
            {
                // Groups shown on either scale have their own layers.
                if (mFirstDisplayedGroupIndex != null && i != mFirstDisplayedGroupIndex
                        && mSecondDisplayedGroupIndex != null && i != mSecondDisplayedGroupIndex)
                {
                    if (mScaleGroups.get(i).shouldRedrawPlotsInGroup())
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns null when the key has no group.
         */
        private ScaleGroup getPlotScaleGroup(int branchKey)
        {
            if (mMapBranchKeyToGroupIndex.containsKey(branchKey))
            {
                return mScaleGroups.get(mMapBranchKeyToGroupIndex.get(branchKey));
            }
            else
            {
                return null;
            }
        }

        /**
         * null when unmapped.
         */
        private Integer getPlotsScaleGroupIndex(int branchKey)
        {
            return mMapBranchKeyToGroupIndex.get(branchKey);
        }

        /**
         * Records the true extremes and applies the display range to the key's group. Returns
         * whether the displayed range changed, or false without a group.
         */
        private boolean stretchGroupMinMaxScales(int branchKey, float realMinScale, float realMaxScale,
                                                 float displayMinScale, float displayMaxScale)
        {
            ScaleGroup grp = getPlotScaleGroup(branchKey);
            if (grp != null)
            {
                // The plot range is replaced only if the new values exceed it.
                grp.updateGroupPlotsMinMaxScales(realMinScale, realMaxScale);
                return grp.updateGroupDisplayedMinMaxScales(true, displayMinScale, displayMaxScale);
            }
            return false;
        }

        /**
         * Applies a zoom step to the left group, the right group or every group.
         */
        private void applyYZoomingOnGroups(EnumScaleType scaleType)
        {
            switch(scaleType)
            {
                case e_LeftScale:
                    ScaleGroup grpLeft = getPlotScaleGroup(m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpLeft != null)
                    {
                        grpLeft.updateYZoomingDisplayedMinMaxScales();
                    }
                    break;

                case e_RightScale:
                    ScaleGroup grpRight = getPlotScaleGroup(m_SecondDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpRight != null)
                    {
                        grpRight.updateYZoomingDisplayedMinMaxScales();
                    }
                    break;

                case e_BothScales:
                // Every group zooms about the same focus.
                for (int i = 0; i < mScaleGroups.size(); i++)
                {
                        mScaleGroups.get(i).updateYZoomingDisplayedMinMaxScales();
                }
                break;
            }
        }

        /**
         * Applies a pan shift to the left group, the right group or every group.
         */
        private void applyYPanningOnGroups(EnumScaleType scaleType, float yDelta)
        {
            switch(scaleType)
            {
                case e_LeftScale:
                    ScaleGroup grpLeft = getPlotScaleGroup(m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpLeft != null)
                    {
                        grpLeft.updateYPanningDisplayedMinMaxScales(yDelta);
                    }
                    break;

                case e_RightScale:
                    ScaleGroup grpRight = getPlotScaleGroup(m_SecondDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey());
                    if (grpRight != null)
                    {
                        grpRight.updateYPanningDisplayedMinMaxScales(yDelta);
                    }
                    break;

                case e_BothScales:
                    for (int i = 0; i < mScaleGroups.size(); i++)
                    {
                        mScaleGroups.get(i).updateYPanningDisplayedMinMaxScales(yDelta);
                    }
                    break;
            }
        }

        /**
         * Puts the plot in the first group that accepts its sensor and unit, or in a new group at
         * the end. Plots already mapped are left alone. autoScale becomes the group's bar graph
         * flag.
         */
        private void attachPlot2GroupBySensorId(CGraphPlot plot, EnumSensors sensorsToScale, String scaleType, boolean autoScale)
        {
            // Each branch key belongs to one group only.
            if (mMapBranchKeyToGroupIndex.containsKey(plot.dataBranch.getBranchKey()))
            {
                return;
            }

            // The first matching group wins.
            for (int i = 0; i < mScaleGroups.size(); i++)
            {
                if (mScaleGroups.get(i).plotShouldBeInGroup(sensorsToScale, scaleType))
                {
                    mScaleGroups.get(i).addPlot2Group(plot);
                    mMapBranchKeyToGroupIndex.put(plot.dataBranch.getBranchKey(), i);
                    return;
                }
            }

            // A new group's index is its position in the list.
            ScaleGroup newGrp = new ScaleGroup(sensorsToScale, scaleType, autoScale);
            newGrp.setGroupIndex(mScaleGroups.size());
            newGrp.addPlot2Group(plot);
            mMapBranchKeyToGroupIndex.put(plot.dataBranch.getBranchKey(), mScaleGroups.size());
            mScaleGroups.add(newGrp);

        }

        /**
         * Adds the plot to the group of another branch, so function plots share their father's
         * scale. Returns false when that branch has no group.
         */
        private boolean attachPlot2GroupByBranchKey(CGraphPlot plot, int existingBranchKey)
        {
            ScaleGroup grp = getPlotScaleGroup(existingBranchKey);
            if (grp != null)
            {
                grp.addPlot2Group(plot);
                mMapBranchKeyToGroupIndex.put(plot.dataBranch.getBranchKey(), grp.getGroupIndex());
                return true;
            }
            return false;
        }

        /**
         * Fits one group, or all groups, and returns whether any Y group changed. In one-group
         * mode the X group is chosen when the key is the X axis plot's. In all-groups mode the X
         * group is fitted too, but only its own XAxisScaleChanged flag reports that.
         */
        public boolean fitToScreenSideAxis(int branchKey, boolean onLeftSideAxis, boolean allGroups)
        {
            ScaleGroup grp;
            boolean redraw = false;
            if (!allGroups)
            {
                // The X axis plot's key selects the X group.
                if (mXScaleBranchKey == branchKey)
                {
                    grp = mXScaleGroup;
                }
                else
                {
                    grp = getPlotScaleGroup(branchKey);
                }
                if (grp != null)
                {
                    redraw = grp.fitToScreenSideAxis(onLeftSideAxis);
                }
            }
            // fit all
            else
            {
                // The X group is fitted only when a sensor is the X axis.
                if (mXScaleBranchKey != -1)
                {
                    mXScaleGroup.fitToScreenSideAxis(onLeftSideAxis);
                }
                for (ScaleGroup grpItr : this.mScaleGroups)
                {
                    if (grpItr != null)
                    {
                        redraw |= grpItr.fitToScreenSideAxis(onLeftSideAxis);
                    }
                }
            }
            return redraw;
        }
    }
}
