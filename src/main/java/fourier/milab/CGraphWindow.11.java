package fourier.milab;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

/**
 * A complex View which represents the whole graph screen when a graph is shown
 *
 */
public class CGraphWindow extends View implements View.OnTouchListener {

    /**
     * Says which Y scale a pan or zoom gesture acts on.
     */
    enum EnumScaleType {
        e_LeftScale,
        e_RightScale,
        e_BothScales
    }

    private EnumScaleType m_eManipulatedScale;
    private Bitmap m_leftScaleBitmap, m_rightScaleBitmap;
    private int m_scaleXMinBar = 0;
    private int mInternalRectWidth;
    private int m_left;

    ArrayList<CGraphPlot> mExperimentGraphPlots = new ArrayList<>();
    /**
     * This starts as the same list object as mExperimentGraphPlots, not as a copy.
     */
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots;

    ArrayList<PlotNameAndIndex> getDisplayedPlotNamesAndIndexes()
    {
        ArrayList<PlotNameAndIndex> PlotNamesAndIndexes =
                new ArrayList<PlotNameAndIndex>();
        for (int i=0; i<mGraphPlotsInUse.size(); i++)
        {
            CGraphPlot currentPlot = mGraphPlotsInUse.get(i);
            // Function-origin branches and hidden branches are left out. The index stored is the
            // position in mGraphPlotsInUse, not in the returned list.
            if (currentPlot.dataBranch.DisplayedOnGraph &&
                (currentPlot.dataBranch.getDataOrigen() != CMiLabDef.enDataOrigen.FUNCTION))
            {
                PlotNamesAndIndexes.add(new PlotNameAndIndex(currentPlot.dataBranch.getBranchName(),i));
            }
        }
        return PlotNamesAndIndexes;
    }

    public void highlightPlot()
    {
        drawFromScratchSpecialPlotThicker();
    }

    public void unHighlightPlot()
    {
        setDrawMode(enUpdateType.kUpdateFromScratch);
        invalidate();
    }

    private void drawFromScratchSpecialPlotThicker()
    {
        setDrawMode(enUpdateType.kUpdateFromScratch);
        invalidate();
    }

    /**
     * Clears only the Y flag and notifies every experiment plot, whether or not it is in use.
     */
    public void doNotScale()
    {
        this.YAxisScaleChanged = false;
        // Every experiment plot is notified, whether or not it is displayed.
        for (CGraphPlot graphPlot: this.mExperimentGraphPlots)
        {
            graphPlot.dataThresholdPassed();
        }
    }

    void drawAll(boolean i_bReinitializeYAxis)
    {
        if ((graphType == enGraphType.eBarGraph) && (m_FirstDisplayedPlotAndIndex.getPlot() != null))
        {
            if (m_graphFirstScaleGroupBitmap != null) {
                m_graphFirstScaleGroupBitmap.eraseColor(0);
            }
            // In a bar graph, when the pixel offset plus 10 fits within the inner width, drawing
            // restarts at the first shown bar with no offset.
            if (m_left + 10 < mInternalRectWidth) {
                m_FirstDisplayedPlotAndIndex.getPlot().setOnDrawIndex(m_scaleXMinBar);
                m_left = 0;
            }
        }
        else
        {
            // In every case other than a bar graph with a first displayed plot, all scale-group
            // bitmaps are cleared.
            eraseScaleGroupsBitmaps();
        }


        if ((m_mainWindow.m_AdjustingGraphProgressDialog!= null) &&
                !m_mainWindow.m_AdjustingGraphProgressDialog.isShowing())
        {
            CDataBranch dataBranch = GetFirstDisplayedBranch();
            // The dialog is shown only for large redraws. For example, 10000 samples times 61
            // plots gives 610000, which is over the 600000 limit.
            if ((dataBranch!= null) && (dataBranch.getNumOfSamples() * mGraphPlotsInUse.size() > 600000))
            {
                m_mainWindow.ShowAdjustGraphProgressDialog();
            }
        }
        if (i_bReinitializeYAxis)
        {
            setInitialYscaleMinMax();
        }
        cleanGraphView();

        drawWholeGraph();

        if (graphType != enGraphType.eBarGraph)
        {
            drawCursorsIfNeeded();

        }
    }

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

    protected enum enUpdateType {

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
     * The first frame always draws everything.
     */
    private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;

    private boolean m_updateFromScratchRequested;



    private enum enGraphType
    {
        eLineGraph,
        eBarGraph
    }

    enGraphType  graphType;

    CursorData m_Cursor1Data = new CursorData();
    private EnumPlotStyle m_GraphPlotStyle = EnumPlotStyle.eLine, m_LastChosenGraphPlotStyle = EnumPlotStyle.eLine;
    boolean drawCursors = true;

    /**
     * The flags are volatile so that writes from another thread are visible to onDraw.
     */
    volatile boolean XAxisScaleChanged = false;
    volatile boolean YAxisScaleChanged = true;
    private enUpdateType m_updateType_inDrawCycle;

    private Bitmap m_graphVerticalAxesBitmap = null;
    private Bitmap m_graphHorizontalAxesBitmap = null;
    private Bitmap m_graphFirstScaleGroupBitmap = null;
    private Bitmap m_graphSecondScaleGroupBitmap = null;
    private Bitmap m_graphRestOfScaleGroupsBitmap = null;
    private Bitmap m_cursorBitmap = null;
    private Bitmap m_ScaleXValuesBitmap, m_ScaleXTitleBitmap;

    boolean b_notAllowOtherUpdatesUntillZoomOrPanningEnded;
    boolean firstPanOnThisSession = true;
    boolean firstZoomOnThisSession = true;

    int scrollDistanceX_total, scrollDistanceY_total;
    int lastscrollDistanceX_total, lastscrollDistanceY_total;

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);

    private short m_LeftMargin;

    private short m_RightMargin;

    private CDataBranch m_MediaPlayerBranch = null;

    CMainWindow m_mainWindow = null;

    private float mScaleFactor = 1.f;

    public static boolean sMultiLogIsRunningFetching = false;
    private Paint paint = new Paint();
    boolean m_isPlayBack;

    @Override
    protected void onDraw(Canvas canvas)
    {
        e_gestureState gestureState = e_gestureState.e_nothing;
        // A pending from-scratch request overrides drawMode for exactly one frame and is consumed
        // here, so a later onDraw falls back to whatever drawMode holds.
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
            case kUpdateFromScratch:
                // The flags are cleared before drawAll, so any scale change raised during the
                // redraw is still seen by the next kUpdateLines frame.
                XAxisScaleChanged = false;
                YAxisScaleChanged = false;
                drawAll(true);
                break;
            case kFitAxesToScreen:
                XAxisScaleChanged = false;
                YAxisScaleChanged = false;
                drawAll(false);
                break;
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
                // Drawing lines can change an axis range. The flags are cleared before asking for
                // a full redraw so that redraw does not trigger another one.
                if (XAxisScaleChanged || YAxisScaleChanged)
                {
                    XAxisScaleChanged = false;
                    YAxisScaleChanged = false;
                    Update(enUpdateType.kUpdateFromScratch);
                }
                break;
            case kUpdateCursors:
                drawCursorsIfNeeded();
                GraphCursorPlaced();
                // Placing a cursor while more than two plots are visible rebuilds the displayed
                // axes and forces a full redraw.
                if ((m_Cursor1Data.m_CursorBranch != null) && (getNumOfVisiblePlots() > 2))
                {
                    initializeDisplayedAxesOnGraph();
                    Update(enUpdateType.kUpdateFromScratch);
                }
                break;
            case kXScalePanning:
                // The cursor bitmap is erased only on the first frame of a gesture. The matching
                // ended case sets the flag back to true.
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
            case kPanning:
                if (firstPanOnThisSession)
                {
                    firstPanOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                if (graphType != enGraphType.eBarGraph)
                {
                    // Only the scroll distance not yet recorded in lastscrollDistanceX_total moves
                    // the X range.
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
            case kYScalePanningEnded:
                firstPanOnThisSession = true;
                repaintCanvasWhenYPanningEnded();
                m_cursorBitmap.eraseColor(0);
                drawCursorsIfNeeded();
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
            case kPanningEnded:
                firstPanOnThisSession = true;
                if (graphType == enGraphType.eBarGraph)
                {
                    // each bar occupies 60 pixels of horizontal scroll
                    int left = (int) Math.floor(scrollDistanceX_total / 60);
                    if (m_scaleXMinBar + left >= 0)
                    {
                        m_scaleXMinBar += left;
                        m_left += -scrollDistanceX_total % 60;

                        // Whole bars of leftover pixel offset are folded back into the first bar
                        // index, which never drops below 0.
                        while ((m_left > 60) && (m_scaleXMinBar > 0))
                        {
                            m_left -= 60;
                            m_scaleXMinBar--;
                        }
                        repaintCanvasWhenPanningEnded();
                    }
                    else
                    {
                        // Scrolling before the first bar clamps to bar 0 with no pixel offset.
                        m_scaleXMinBar = 0;
                        m_left = 0;
                        repaintCanvasWhenPanningEnded();
                    }
                }
                else
                {
                    repaintCanvasWhenPanningEnded();
                    m_cursorBitmap.eraseColor(0);
                    drawCursorsIfNeeded();
                }
                // Every gesture-ended case zeroes the scroll accumulators and lifts the update
                // lock, so the next gesture starts from zero.
                lastscrollDistanceY_total = 0;
                lastscrollDistanceX_total = 0;
                scrollDistanceY_total = 0;
                scrollDistanceX_total = 0;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                break;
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
            case kZooming:
                if (firstZoomOnThisSession)
                {
                    firstZoomOnThisSession = false;
                    m_cursorBitmap.eraseColor(0);
                }
                setXaxisMinMaxValuesAccordingToZoom();
                repaintYScalesWhenYZooming();
                drawXScale();
                gestureState = e_gestureState.e_zooming;
                break;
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
            case kXScaleZoomingEnded:
                firstZoomOnThisSession = true;
                repaintCanvasWhenXZoomingEnded();
                canvas.scale(1f, 1f);
                // Resetting the factor makes the next zoom gesture start at 1.
                mScaleFactor = 1.f;
                b_notAllowOtherUpdatesUntillZoomOrPanningEnded = false;
                // After a zoom ends, later frames skip the first switch until a new mode is set.
                // The stored bitmaps are still composited.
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
            default:
                break;
        }

        // the transformed part: moved or scaled while a gesture is in progress
        canvas.save();
        // Gesture transforms apply only to the bitmaps drawn between save and restore. Scales,
        // titles and the cursor are drawn afterwards, untransformed.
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
        canvas.drawBitmap(m_graphVerticalAxesBitmap, m_LeftMargin, 0f, paint);
        canvas.drawBitmap(m_graphHorizontalAxesBitmap, m_LeftMargin, 0f, paint);
        // During a Y-scale pan or zoom, only the scale group being manipulated is transformed. The
        // other groups are drawn in the untransformed part further down.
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
        // In a line graph, the X values bitmap is drawn here only for X gestures, and after
        // restore for every other gesture state, so it is drawn exactly once per frame. In a bar
        // graph it is always drawn here.
        if ((graphType == enGraphType.eBarGraph) || (gestureState == e_gestureState.e_xZooming)
                || (gestureState == e_gestureState.e_xPanning))
        {
            canvas.drawBitmap(m_ScaleXValuesBitmap, m_leftScaleBitmap.getWidth(), getHeight() - getScaleXTotalHeight(), paint);
        }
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
        canvas.drawBitmap(m_leftScaleBitmap, 0f, 0f, paint);
        if (m_RightMargin > 0)
        {
            canvas.drawBitmap(m_rightScaleBitmap, getWidth() - m_RightMargin, 0f, paint);
        }
        if ((graphType != enGraphType.eBarGraph) && ((gestureState == e_gestureState.e_yPanning)
                || (gestureState == e_gestureState.e_panning) || (gestureState == e_gestureState.e_yZooming)
                || (gestureState == e_gestureState.e_zooming) || (gestureState == e_gestureState.e_nothing)))
        {
            canvas.drawBitmap(m_ScaleXValuesBitmap, m_leftScaleBitmap.getWidth(), getHeight() - getScaleXTotalHeight(), paint);
        }
        canvas.drawBitmap(m_ScaleXTitleBitmap, m_leftScaleBitmap.getWidth(), getHeight() - getTitleScaleHeaderHeight(), paint);
        canvas.drawBitmap(m_cursorBitmap, m_LeftMargin, 0f, paint);

        // The dialog that drawAll may have shown is dismissed once a frame has been fully drawn.
        if ((m_mainWindow.m_AdjustingGraphProgressDialog != null) &&
                m_mainWindow.m_AdjustingGraphProgressDialog.isShowing())
        {
            m_mainWindow.dismissAdjustGraphProgressDialog();
        }
    }

    /**
     * Playback clears the graph but keeps the plots, then starts the timer before marking fetching
     * as running.
     */
    public void initFullPlayBack() {
        this.XAxisScaleChanged = false;
        this.YAxisScaleChanged = false;
        clearGraphWithoutRemovingPlots();
        m_isPlayBack = true;
        startGraphUpdateTimer();
        sMultiLogIsRunningFetching = true;
        updateXscaleWithMinMax(false);
        m_mainWindow.calculateDelayTimeAgain();
        CDataFolder dataFolder = CLogic.getInstance().getCurrentDataFolder();
        // The media player follows the first branch of the current data folder.
        m_MediaPlayerBranch = dataFolder.getDataBranch_byIndex(0);
    }


    void putCursorBecauseOfMediaPlayerSeekBarChanged(float timeInSecondsToPlace) {
        CDataFolder dataFolder = m_mainWindow.m_logic.getCurrentDataFolder();
        CLogic.ExperimentInterval experimentInterval =
                CMiLabDef.GetExperimentInterval(dataFolder.getDataBranch_byIndex(0).m_enRate);
        // The time is converted to X units by dividing by the first branch's interval. For
        // example, 2 divided by 0.5 gives 4. It is then capped at the last X sample of the first
        // displayed plot.
        float xPos = timeInSecondsToPlace / experimentInterval.TimeInterval;
        CDataBranch branch = getFirstDisplayedPlot().dataBranch;

        m_Cursor1Data.m_PlotIndex = getFirstDisplayedPlotIndex();
        int numOfSamples = (int)branch.getXSample(branch.getNumOfSamples() - 1);
        if (xPos > numOfSamples) {
            xPos = numOfSamples;
        }
        CDataBranch.Auxiliary auxiliary;
        if (graphType == enGraphType.eLineGraph) {
            // The search hint starts two units before xPos and never goes below 0.
            int hint = (int) Math.max(0, xPos - 2);
            auxiliary = branch.findClosestY(xPos, hint);
        } else {
            auxiliary = branch.FindMatchingY(xPos);
        }
        // The cursor snaps to the found sample's own X value, not to the requested position.
        m_Cursor1Data.m_SampleIndex = auxiliary.index;
        m_Cursor1Data.m_CursorXreal = branch.getXSample(m_Cursor1Data.m_SampleIndex);
        m_Cursor1Data.m_CursorYreal = auxiliary.yVal;
        m_Cursor1Data.m_CursorBranch = branch;
        setCursor1StateAndInvalidate(false);
    }

    public int findMatchingXIndexToMediaPlayerPos(float timeMSec) {
        CDataFolder dataFolder = m_mainWindow.m_logic.getCurrentDataFolder();
        CLogic.ExperimentInterval experimentInterval =
                CMiLabDef.GetExperimentInterval(dataFolder.getDataBranch_byIndex(0).m_enRate);
        float xPos = timeMSec / experimentInterval.TimeInterval;
        CDataBranch branch = getFirstDisplayedPlot().dataBranch;

        int numOfSamples = (int)branch.getXSample(branch.XArray.getSize() -1);
        if (xPos > numOfSamples) {
            xPos = numOfSamples;
        }
        // Bar graphs always return -1.
        int indexToReturn = -1;
        if (graphType == enGraphType.eLineGraph) {
            int hint = (int) Math.min(0, xPos - experimentInterval.TimeInterval);
            indexToReturn = branch.findClosestX(xPos, hint);
        }
        return indexToReturn;
    }

    void branchVisibilityUpdated()
    {
        initializeDisplayedAxesOnGraph();
        // A visibility change can alter which axes are shown, so the axes are rebuilt before the
        // full redraw.
        Update(enUpdateType.kUpdateFromScratch);
    }

    void setGraphPlotStyle(EnumPlotStyle plotStyle, boolean bRememberChoice)
    {
        // Setting the same style is a no-op. bRememberChoice decides whether this style is also
        // kept as the last chosen one.
        if (this.m_GraphPlotStyle != plotStyle)
        {
            this.m_GraphPlotStyle = plotStyle;
            if (bRememberChoice)
            {
                m_LastChosenGraphPlotStyle = plotStyle;
            }
            drawLines(true);
            // postInvalidate is used because it may be called off the UI thread.
            postInvalidate();
        }
    }

    EnumPlotStyle getGraphPlotStyle()
    {
        return m_GraphPlotStyle;
    }

}
