package fourier.milab;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.view.View;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.graphutils.GraphUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CGraphWindow extends View implements View.OnTouchListener
{
    boolean drawCursors = true;
    private ManualPlotData m_ManualPlotData;
    /**
     * Both fields start out as the same list object, so changes through one are seen through the
     * other until either is reassigned.
     */
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<>();

    enGraphType graphType;
    private EnumPlotStyle m_GraphPlotStyle;
    private DashPathEffect m_DashPathEffect = new DashPathEffect(new float[]{6f, 6f}, 0);
    private boolean b_dndMode = false;
    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null,-1);
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null,-1);
    private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null,-1);

    private enum enGraphType
    {
        eLineGraph, eBarGraph
    }

    CMainWindow m_mainWindow = null;
    private Paint paint = new Paint();
    private Paint m_tempPaint = new Paint();
    private Rect mInternalRect = new Rect();

    CursorData m_Cursor1Data = new CursorData();
    CursorData m_Cursor2Data = new CursorData();

    enum enDragCursorType
    {
        kDragCursorNone(0), kDrag1stCursor(1), kDrag2ndCursor(2);

        private final int mCursorVal;

        enDragCursorType(int cursorVal)
        {
            mCursorVal = cursorVal;
        }

        public int getVal()
        {
            return mCursorVal;
        }

        private static final HashMap<Integer, enDragCursorType> map_cursorValToEnum = new HashMap<>();

        static
        {
            for (enDragCursorType cursorType : values())
            {
                map_cursorValToEnum.put(cursorType.getVal(), cursorType);
            }
        }

        public static enDragCursorType toEnum(int value)
        {
            enDragCursorType result = map_cursorValToEnum.get(value);
            // Unknown values map to kDragCursorNone, never null.
            return result != null ? result: kDragCursorNone;
        }
    }

    private enDragCursorType mDraggedCursor = enDragCursorType.kDragCursorNone;

    protected enum enUpdateType
    {
        kUpdateFromScratch, kUpdateLines, kUpdateCursors, kUpdateZoomRect, kUpdateXScale, kUpdateYScale,
        kUpdateYRightScale, kUpdateCopyOffscreen, kUpdateMoveAnnotations, kUpdateAddPredictPlot,
        kUpdateCurveFit, kPanning, kPanningEnded, kXScalePanning, kxScalePanningEnded, kYScalePanning,
        kYScalePanningEnded, kXScaleZooming, kXScaleZoomingEnded, kYScaleZooming, kYScaleZoomingEnded, kZooming,
        kGraphZoomEnded, kFitAxesToScreen, kNothing
    }

    volatile boolean XAxisScaleChanged = false;
    volatile boolean YAxisScaleChanged = true;
    private boolean m_ShouldDrawHorizontalLines = true;
    private boolean m_IsManualSampling = false;
    public static boolean sMultiLogIsRunningFetching = false;

    void GraphCursorPlaced()
    {
        drawCursors = true;

        Message msg = Message.obtain();

        if (m_Cursor1Data.m_CursorBranch != null)
        {
            // Cursor positions are sent as absolute sample indices (branch start plus index). -1
            // means no cursor, and arg2 is -1 whenever cursor 1 is absent.
            msg.arg1 = m_Cursor1Data.m_SampleIndex + m_Cursor1Data.m_CursorBranch.getStartSampleIndex();
            if (m_Cursor2Data.m_CursorBranch != null)
                msg.arg2 = m_Cursor2Data.m_SampleIndex + m_Cursor2Data.m_CursorBranch.getStartSampleIndex();
            else
                msg.arg2 = -1;
        }
        else
        {
            msg.arg1 = msg.arg2 = -1;
        }

        msg.what = 28;
        // Boxed to Boolean: true only while the first cursor is being dragged.
        msg.obj = (mDraggedCursor == enDragCursorType.kDrag1stCursor ? true : false);
        CMainWindow.mHandler.sendMessage(msg);
    }

    private void enterDragNDropMode()
    {
        b_dndMode = true;
    }

    private void stopDragNDropMode()
    {
        b_dndMode = false;
    }

    private void flingCursor()
    {
        if (mDraggedCursor == enDragCursorType.kDrag1stCursor)
        {
            // The second cursor is cleared right after, whichever cursor was flung.
            m_Cursor1Data.copy(m_Cursor2Data);
        }

        m_Cursor2Data.clear();

        Update(enUpdateType.kUpdateCursors);

        // The toolbar hears about removal only when both cursors have no branch.
        if (m_Cursor1Data.m_CursorBranch == null && m_Cursor2Data.m_CursorBranch == null)
            m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_allCursorRemoved);
    }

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

        CDataBranch dataBranch = graphPlot.dataBranch;
        // Fourier branches always use their own X array. Otherwise time is the X axis only when no
        // X-axis plot index is set (-1).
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
        // The X scale always comes from m_XaxisPlotAndIndex.getPlot(), so that plot must be
        // non-null even when the X axis is time.
        graphPlotXAxis = m_XaxisPlotAndIndex.getPlot();
        minXScale = graphPlotXAxis.getMinScale();
        maxXScale = graphPlotXAxis.getMaxScale();

        // While multi-log fetching, or with a sensor on the X axis, the range is not clipped to
        // the visible scale.
        if (!sMultiLogIsRunningFetching && isXaxisTime)
        {
            // With a time X axis the scale is read as absolute sample indices, so the range is
            // clipped there and then turned back into branch-relative indices. Example: start
            // sample 100, on-draw index 5, minXScale 120.3 gives max(105, 120) - 100 = 20; 50
            // processed samples and maxXScale 139.2 give min(149, 140) - 100 = 40.
            startIndex = (int) Math.max(graphPlot.getOnDrawIndex() + dataBranch.getStartSampleIndex(), Math.floor(minXScale)) - dataBranch.getStartSampleIndex();
            endIndex = (int) Math.min(graphPlot.getProcessedDataSize() + dataBranch.getStartSampleIndex() - 1, Math.ceil(maxXScale)) - dataBranch.getStartSampleIndex();

            // An empty range returns before any scale work.
            if (startIndex >= endIndex) return;
        }
        else
        {
            startIndex = graphPlot.getOnDrawIndex();
            endIndex = graphPlot.getProcessedDataSize() - 1;
        }

        // A branch key of -1 falls back to the father sync branch key to pick the scale group.
        int branchSyncGroupKey = dataBranch.getBranchKey() == -1 ? dataBranch.getFatherSyncBranchKey() : dataBranch.getBranchKey();
        ScaleGroup scaleGroup = mScalesManager.getPlotScaleGroup(branchSyncGroupKey);
        minYScale = scaleGroup.getDisplayedMinScale();
        maxYScale = scaleGroup.getDisplayedMaxScale();
        // The matrix is prepared once per call with the current X range, ahead of every
        // pointValuesToPixel call below.
        scaleGroup.prepareMatrixValuePx(mInternalRect, true, minXScale, maxXScale);

        // A single sample cannot form a line, so it is drawn as a dot unless the style is eLine.
        if (startIndex == endIndex)
        {
            if (m_GraphPlotStyle != EnumPlotStyle.eLine)
            {
                float xSampleValue = onDrawSensorDataX.get(startIndex);
                float ySampleValue = dataBranch.getYSample(startIndex);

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
        float yVal = Float.MAX_VALUE;
        boolean rangeInvalid = true;
        int i = startIndex;
        // Walk back from startIndex to find a valid sample to draw from. If startIndex itself is
        // valid, it becomes the starting point and drawing begins one sample later.
        while ((i >= 0) && rangeInvalid)
        {
            xVal = onDrawSensorDataX.get(i);
            yVal = dataBranch.getYSample(i);

            if ((xVal != -9.999999E06 && xVal != Float.MAX_VALUE) &&
                    (yVal != -9.999999E06 && yVal != Float.MAX_VALUE))
            {
                rangeInvalid = false;
                if (i == startIndex)
                    ++startIndex;
            }

            --i;
        }

        // Otherwise look for the first valid sample after it
        i = startIndex;
        if (rangeInvalid)
        {
            // Only if nothing valid lies at or before startIndex, search forward, never trying
            // endIndex itself. i ends one past the sample found, so the loop below starts after
            // it.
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

        if (rangeInvalid) return;

        boolean needToUpdateYScale = false;
        // While fetching, the starting point alone can trigger an X rescale or a Y refit.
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
        // manualPlotData is assigned inside the condition only so the null check and getIsEnabled
        // read the same reference.
        boolean isManualScatterPlot = m_IsManualSampling && (manualPlotData = m_ManualPlotData) != null && manualPlotData.getIsEnabled();
        boolean shouldContinueDrawing;
        if (isManualScatterPlot)
        {
            // The flag only feeds updateGraphDrawerVisibility; the drawing loop below still runs
            // when it is false.
            shouldContinueDrawing = !LabmatesHandler.isExperimentRunning() && m_XaxisPlotAndIndex.getPlot().getMathematicalFunctionsAbilityState(true) != EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions;
            if (shouldContinueDrawing && m_XaxisPlotAndIndex.getPlot().getMathematicalFunctionsAbilityState(true) ==
                    EnumMathematicalAbilityState.DisabledDataNotConsistentWithoutRepetitions)
            {
                // This path returns without updating the on-draw index or drawing the mid point.
                drawSortedLineForManual(graphPlot, pDC);
                return;
            }
        }
        else
        {
            shouldContinueDrawing = true;
        }
        updateGraphDrawerVisibility(shouldContinueDrawing);


        // XAxisScaleChanged is a field, so once any plot sets it, later plots skip this loop too
        // until it is reset.
        if (!XAxisScaleChanged && !needToUpdateYScale)
        {
            float[] pixels = scaleGroup.pointValuesToPixel(xVal, yVal);
            short short1X = (short) pixels[0];
            short short1Y = (short) pixels[1];
            boolean isFirstDot = true;
            while (i <= endIndex) {
                float xSampleValue = onDrawSensorDataX.get(i);
                float ySampleValue = dataBranch.getYSample(i);

                // Here only -9.999999E06 is skipped; a Y of Float.MAX_VALUE is drawn at the
                // sensor's minimum value instead.
                if ((xSampleValue != -9.999999E06) && (ySampleValue != -9.999999E06)) {
                    if (graphType != enGraphType.eBarGraph) {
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
                        if (ySampleValue == Float.MAX_VALUE) {
                            ySampleValue = dataBranch.getSensorMinVal();
                        }
                        pixels = scaleGroup.pointValuesToPixel(xSampleValue, ySampleValue);
                        short short2X = (short) pixels[0];
                        short short2Y = (short) pixels[1];
                        // A segment is drawn only when the pixel moves, so samples landing on the
                        // same pixel are merged. Pixel values are cast to short and must stay
                        // within -32768..32767.
                        if (short1X != short2X || short1Y != short2Y || (m_GraphPlotStyle == EnumPlotStyle.eDots && xVal == xSampleValue)) {
                            switch (m_GraphPlotStyle) {
                                case eLine:
                                    pDC.drawLine(short1X, short1Y, short2X, short2Y, paint);
                                    break;

                                case eDots:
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

                            // The previous point moves only when something was drawn, so skipped
                            // samples connect from the last drawn pixel.
                            short1X = short2X;
                            short1Y = short2Y;
                        }
                    }
                }
                ++i;
            }
        }


        // The on-draw index is left alone here, so the same range is drawn again after the Y scale
        // is refitted.
        if (needToUpdateYScale)
        {
            YAxisScaleChanged |= mScalesManager.fitToScreenSideAxis(branchSyncGroupKey, true, false);
        }
        else
        {
            // Save the last counted sample.
            graphPlot.setOnDrawIndex(endIndex);

            drawMidPoint(dataBranch, graphPlot.plotData.PlotColor, pDC);
        }
    }

    private boolean drawSortedLineForManual(CGraphPlot graphPlot, Canvas pDC)
    {
        float[] sensorDataXValues;
        float[] sensorDataYValues;
        float start;
        float end;
        CDataBranch dataBranch = graphPlot.dataBranch;

        // Both arrays are sized from this branch's processed count, so the X-axis plot's data
        // array must hold at least that many values.
        sensorDataXValues = new float[dataBranch.XArray.getProcessedDataSize()];
        sensorDataYValues = new float[dataBranch.XArray.getProcessedDataSize()];
        System.arraycopy(m_XaxisPlotAndIndex.getPlot().dataBranch.YArray.m_dataArray, 0, sensorDataXValues, 0, sensorDataXValues.length);
        System.arraycopy(dataBranch.YArray.m_dataArray, 0, sensorDataYValues, 0, sensorDataYValues.length);

        // Sort the points by their X values; equal X values abort the drawing
        for (int j = 0; j < sensorDataXValues.length; j++)
        {
            for (int i = 0; i < sensorDataXValues.length - 1 - j; i++)
            {
                // Two equal X values being compared returns false before anything is drawn.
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
        updateGraphDrawerVisibility(true);
        // Fewer than two points draw nothing. Y is mapped with this plot's own min and max scale,
        // not its scale group.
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

    private void drawMidPoint(CDataBranch dataBranch, int defaultColor, Canvas pDC)
    {
        // Find out if we have a midCycle at this branch.
        CDataBranch midCycleBranch = null;
        // A mid point index from the mid point branch wins; otherwise the branch's own equivalence
        // point is used. -1 means none.
        int midCycleIndex = dataBranch.getMaxMidPointValueIndex();
        if (midCycleIndex != -1)
        {
            midCycleBranch = m_mainWindow.m_logic.m_dataManager.GetDataBranch(dataBranch.getMidPointKey());
        }
        else
        {
            midCycleIndex = dataBranch.getEquivalencePointSampleIndex();
            if (midCycleIndex != -1)
            {
                midCycleBranch = dataBranch;
            }
        }

        if (midCycleBranch == null || !midCycleBranch.DisplayedOnGraph) return;

        CGraphPlot plot = getPlotForBranch(midCycleBranch);
        if (plot == null) return;

        // Get the x index
        float midPointIndexVal;
        // The X value is read from dataBranch and the Y value from midCycleBranch, at the same
        // index.
        CDataBranch midtPointBranch = dataBranch;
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
        // The dashed line and cursor are drawn only strictly inside the rect; the title is drawn
        // either way.
        if (midPointXValue > 0 && midPointXValue < mInternalRect.width() &&
                midPointYValue > 0 && midPointYValue < mInternalRect.height())
        {
            // m_tempPaint is shared by the mid point helpers, so each one sets color, style and
            // path effect again before drawing.
            m_tempPaint.setColor(Color.BLACK);
            m_tempPaint.setStyle(Paint.Style.FILL);
            m_tempPaint.setPathEffect(m_DashPathEffect);

            pDC.drawLine(midPointXValue, 0, midPointXValue, mInternalRect.height(), m_tempPaint);

            float cursorRectWidth = 5.0f;
            float cursorRectHeight = 5.0f;

            drawMidPointCursor(midPointXValue, midPointYValue, defaultColor, cursorRectWidth, cursorRectHeight, pDC);
        }

        drawMidPointTitle(midPointIndexVal, midPointYVal, defaultColor, 5.0f,
                5.0f, pDC);
    }

    private void drawMidPointTitle(float midPointIndexVal, float midPointYVal, int defaultColor, float cursorRectWidth, float cursorRectHeight, Canvas pDC)
    {

        final float height = 40.0f;
        m_tempPaint.setColor(Color.WHITE);
        m_tempPaint.setStrokeWidth(2);
        m_tempPaint.setStyle(Paint.Style.FILL);
        m_tempPaint.setPathEffect(null);

        //middle of the graph
        float xStart = (mInternalRect.width() - 220.0f) / 2;

        pDC.drawRect(xStart, 0, mInternalRect.width() - xStart, height, m_tempPaint);

        m_tempPaint.setStyle(Paint.Style.STROKE);
        m_tempPaint.setColor(defaultColor);
        pDC.drawRect(xStart, 0, mInternalRect.width() - xStart, height, m_tempPaint);

        drawMidPointCursor(xStart + 20,20, defaultColor, 5.0f, 5.0f, pDC);

        double xValuePoint = midPointIndexVal;
        // Time values are scaled by the interval's multiplier only on a time axis outside manual
        // sampling.
        if (m_XaxisPlotAndIndex.getPlotIndex() == -1 && !m_IsManualSampling)
        {
            xValuePoint *= CMiLabDef.GetExperimentInterval(getRateOfBranchExcludeGps()).TimeMultiplier;
        }

        // String.format uses the default locale, so the decimal separator can differ.
        String midPointString = String.format("x = %.3f, y = %.3f", xValuePoint, midPointYVal);

        m_tempPaint.setColor(Color.BLACK);
        m_tempPaint.setTextSize(18);

        pDC.drawText(midPointString, xStart + 20 + 20, (height + CMiLabDef.getFontHeight(m_tempPaint)) / 2, m_tempPaint);
    }

    private void drawMidPointCursor(float midPointXValue, float midPointYValue, int defaultColor, float cursorRectWidth, float cursorRectHeight, Canvas pDC)
    {
        // Each arm of the cross reaches width + height (10 px with 5 and 5) from the centre,
        // clipped to the rect; an arm clipped to nothing is not drawn.
        float cursorSize = cursorRectWidth + cursorRectHeight;

        m_tempPaint.setColor(defaultColor);
        m_tempPaint.setStrokeWidth(3);
        m_tempPaint.setStyle(Paint.Style.FILL);
        m_tempPaint.setPathEffect(null);

        int xValueLeft = (int) Math.max(0, midPointXValue - cursorSize);
        int xValueRight = (int) Math.min(mInternalRect.width(), midPointXValue + cursorSize);
        if (xValueLeft < xValueRight)
            pDC.drawLine(xValueLeft, midPointYValue, xValueRight, midPointYValue, m_tempPaint);

        int yValueUp = (int) Math.max(0, midPointYValue - cursorSize);
        int yValueDown = (int) Math.min(mInternalRect.height(), cursorSize + midPointYValue);
        if (yValueUp < yValueDown)
            pDC.drawLine(midPointXValue, yValueUp, midPointXValue, yValueDown, m_tempPaint);

        // A filled white circle of radius 5 under a colored one of radius 3 leaves a 2 px white
        // ring.
        m_tempPaint.setColor(Color.WHITE);
        pDC.drawCircle(midPointXValue, midPointYValue, 5,
                m_tempPaint);

        m_tempPaint.setColor(defaultColor);
        pDC.drawCircle(midPointXValue, midPointYValue, 3,
                m_tempPaint);
    }


    public void switchYScaleToNewSelectedPredictionPlot(int selectedPlotIndex)
    {
        // The old first plot moves to the second slot only when it is a different plot.
        // selectedPlotIndex must be a valid index into mGraphPlotsInUse.
        if (m_FirstDisplayedPlotAndIndex.isPlotExists() && m_FirstDisplayedPlotAndIndex.getPlotIndex() != selectedPlotIndex)
        {
            setSecondDisplayedPlotData(m_FirstDisplayedPlotAndIndex.getPlot(), m_FirstDisplayedPlotAndIndex.getPlotIndex());
        }
        setFirstDisplayedPlotData(mGraphPlotsInUse.get(selectedPlotIndex), selectedPlotIndex);

        drawYScales(true, m_SecondDisplayedPlotAndIndex.isPlotExists());
        drawXScale();
    }

    private void switchRightYscaleWith1stCursor()
    {
        // Acts only when cursor 1's plot is not already on the right axis; its plot index must be
        // valid.
        if (m_Cursor1Data.m_PlotIndex != m_SecondDisplayedPlotAndIndex.getPlotIndex())
        {
            setSecondDisplayedPlotData(mGraphPlotsInUse.get(m_Cursor1Data.m_PlotIndex), m_Cursor1Data.m_PlotIndex);

            m_ShouldDrawHorizontalLines = true;
            // If the scale does not fit, the boundaries are recomputed and the scale is drawn once
            // more.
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
        // Example: 12.5 gives "12.5", so 3; 100.0 gives "100.0", so 4; 1.0E10 gives 5.
        return String.valueOf(value).length() - 1;
    }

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

}
