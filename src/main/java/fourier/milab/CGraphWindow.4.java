package fourier.milab;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;

import fourier.milab.CHomeWindow.enConfigurationMode;
import fourier.milab.CMiLabDef.enDataOrigen;
import fourier.milab.graphutils.GraphUtils;

import java.util.ArrayList;

/**
 * Initially mGraphPlotsInUse and mExperimentGraphPlots refer to the same list, so adding to one is
 * seen through the other until either is reassigned.
 */
public class CGraphWindow extends View implements View.OnTouchListener {
    private static int scaleDefaultColor = 0;
    private enum enGraphType {
        eLineGraph,
        eBarGraph}
    enGraphType graphType;
    private boolean mIsPredictionExperiment = false;
    private boolean mIsCameraEnabled = false;
    private boolean mIsInternalTemperatureEnabled = true;
    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
    boolean drawCursors = true;
    public static boolean sMultiLogIsRunningFetching = false;
    ArrayList<CGraphPlot> mExperimentGraphPlots;
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<>();

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);

    private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);

    CMainWindow m_mainWindow = null;
    private Paint paint = new Paint();

    private Rect mInternalRect = new Rect();
    volatile boolean YAxisScaleChanged = true;
    private int mInternalRectWidth;
    private Bitmap m_leftScaleBitmap, m_rightScaleBitmap;
    private Bitmap m_ScaleXTitleBitmap, m_ScaleXValuesBitmap;
    private int m_left;
    private ArrayList<BarRectsIndex> mBarRects = new ArrayList<>();
    private Canvas m_graphFirstScaleGroupCanvas = new Canvas();
    private Canvas m_ScaleXValuesCanvas = new Canvas();
    private Bitmap m_graphVerticalAxesBitmap = null;
    private Bitmap m_graphHorizontalAxesBitmap = null;
    private Bitmap m_graphFirstScaleGroupBitmap = null;
    private boolean m_ShouldDrawHorizontalLines = true;
    private int m_scaleXMinBar = 0;
    private ManualPlotData m_ManualPlotData;
    String[] portByChannelArr = new String[20];
    boolean m_isPlayBack;

    /**
     * Stores a drawn bar's rectangle with its sample index and value, so a touch can be mapped
     * back to the value it shows.
     */
    private class BarRectsIndex {
        float mSampleValue;
        RectF mBarRect;
        int mSampleIndex;

        public BarRectsIndex(int sampleIndex, float sampleValue,
                             float left, float top, float right, float bottom) {
            mSampleIndex = sampleIndex;
            mSampleValue = sampleValue;
            mBarRect = new RectF(left, top, right, bottom);
        }

        RectF getRect() {
            return mBarRect;
        }

        int getSampleIndex() {
            return mSampleIndex;
        }

        float getSampleValue() {
            return mSampleValue;
        }

        boolean isPointInRect(float xTouch, float yTouch) {
            return mBarRect.contains(xTouch, yTouch);
        }
    }

    void updateLastDataIndexOnAllBranches(int dataIndex) {
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            mGraphPlotsInUse.get(i).dataBranch.updateBranchLastDataIndex(dataIndex);
        }
    }

    private void setDataBranchLastIndexOnAllBranchesToLastIndex() {
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            mGraphPlotsInUse.get(i).dataBranch.updateDataBranchLastIndexToLastIndex();
        }
    }

    /**
     * Only plot 0 is checked, so at least one plot must be in use. An empty list throws here.
     */
    private boolean isLastDataIndexPointsToLastSpotInBranch() {
        return (mGraphPlotsInUse.get(0).dataBranch.XArray.getLastDataIndexOnArray() ==
                mGraphPlotsInUse.get(0).dataBranch.XArray.getSize() - 1);
    }

    /**
     * The first bar containing the point wins. NaN means the touch hit no bar, so callers must
     * test with Float.isNaN rather than ==.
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
     * Bars are laid out from m_left + 10, so bar n of the batch starts at m_left + 10 + 60 * n.
     * For example, the third bar with m_left 0 starts at x 130.
     */
    private void drawBars(int barCount, boolean drawAll) {
        float sampleValue;
        short y1;
        int x1;
        int sampleIndex;
        boolean ScaleChanged = false;

        x1 = m_left + 10;
        // A full redraw restarts at the first bar of the current page and drops the stored hit
        // rectangles. An incremental draw continues from the plot's on-draw index.
        if (drawAll) {
            sampleIndex = m_scaleXMinBar;
            mBarRects.clear();
            m_graphFirstScaleGroupBitmap.eraseColor(Color.TRANSPARENT);
        } else {
            sampleIndex = m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex();
        }
        // Each bar is 50 px wide, followed by a 10 px gap
        for (int i = sampleIndex; i < sampleIndex + barCount; i++) {
            sampleValue = getSensorBranch(0).getYSample(i);
            // The pixel Y is narrowed to short before building the bar's top edge.
            y1 = (short) GraphUtils.RealYToPtY(sampleValue, mInternalRect,
                    m_FirstDisplayedPlotAndIndex.getPlot().getMinScale(),
                    m_FirstDisplayedPlotAndIndex.getPlot().getMaxScale());
            CMiLabDef.WinSetForeColor(paint, getResources().getColor(R.color.orange), 1,
                    Paint.Style.FILL);

            BarRectsIndex rect = new BarRectsIndex(i, sampleValue, x1, y1, x1 + 50,
                    mInternalRect.bottom);
            mBarRects.add(rect);
            m_graphFirstScaleGroupCanvas.drawRect(rect.getRect(), paint);
            // Only while multi-log fetching, a bar whose top falls outside the internal rectangle
            // triggers one refit of side axis 0 after the loop.
            if (sMultiLogIsRunningFetching) {
                if (y1 < mInternalRect.top || y1 > mInternalRect.bottom) {
                    ScaleChanged = true;
                }
            }

            x1 += 60;
        }

        if (ScaleChanged) {
            // |= keeps a Y scale change that is already pending from being cleared by a refit that
            // reports no change.
            YAxisScaleChanged |= mScalesManager.fitToScreenSideAxis(0, true, false);
        }
    }

    private void DrawSensorLine(CGraphPlot plot, Canvas canvas) {
        paint = CMiLabDef.WinSetForeColor(paint, plot.plotData.PlotColor, 2,
                Paint.Style.FILL);
        // The plot whose legend entry was clicked is drawn with stroke 4 instead of 2.
        if (m_mainWindow.m_LegendClickedPlotKey == plot.dataBranch.m_key) {
            paint.setStrokeWidth(4);
        }
        drawSensorLine_Enhanced(plot, canvas);
    }

    /**
     * The axis layers are cleared to transparent, while the scale strips are filled white. In
     * playback the X scale bitmaps are kept as they are.
     */
    private void cleanGraphView() {
        if (m_graphHorizontalAxesBitmap != null) {
            m_graphHorizontalAxesBitmap.eraseColor(Color.TRANSPARENT);
            m_ShouldDrawHorizontalLines = true;
        }

        if (m_graphVerticalAxesBitmap != null) {
            m_graphVerticalAxesBitmap.eraseColor(Color.TRANSPARENT);
        }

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
     * Returns true only when the internal graph area had to be adjusted for a scale to fit.
     * Returns false when both scales fit at once. In either case horizontal lines are not redrawn
     * afterwards.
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

        if (firstOk && secondOk) {
            m_ShouldDrawHorizontalLines = false;
            return false;
        }

        // Shrink the internal graph area until both scales fit
        do {
            updateNewInternalGraphBoundaries(firstOk, secondOk);
            // After the first pass both scales are redrawn, even if only one of them was
            // requested.
            firstOk = drawYScale(true, m_FirstDisplayedPlotAndIndex.getPlotIndex());
            secondOk = drawYScale(false, m_SecondDisplayedPlotAndIndex.getPlotIndex());
        } while (!firstOk || !secondOk);

        m_ShouldDrawHorizontalLines = false;
        return true;
    }

    private void drawWholeGraph() {
        // The Y scales are drawn first because a failed fit changes the graph boundaries. The bars
        // and lines drawn next are placed against those boundaries.
        drawYScales(true, true);
        if (graphType == enGraphType.eBarGraph) {
            drawBarGraph(true);
        } else {
            if (!m_isPlayBack) {
                drawXScale();
            }
        }

        drawLines(false);
        if (drawCursors) {
            drawCursorsIfNeeded();
        }
    }

    /**
     * The plot used as the X axis keeps its draw index, and all other plots restart from sample 0.
     */
    void resetOnDrawPlotsIndexes() {
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            if (m_XaxisPlotAndIndex.getPlotIndex() != i) {
                mGraphPlotsInUse.get(i).setOnDrawIndex(0);
            }
        }
    }

    private void drawBarGraph(boolean drawAll) {
        int startIndex;
        int numOfSamples;
        int i;

        if (m_FirstDisplayedPlotAndIndex.isPlotExists()) {
            numOfSamples = m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getNumOfSamples();
            startIndex = m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex();
            if (numOfSamples > 0) {
                int x1;
                // When the next bar would start at or past the right edge, a new page begins at
                // startIndex. The bar layer is cleared, m_left returns to 0, the X values strip is
                // blanked, and the side axis is refit.
                if (m_left + 10 >= mInternalRectWidth) {
                    m_scaleXMinBar = startIndex;
                    m_graphFirstScaleGroupBitmap.eraseColor(Color.TRANSPARENT);
                    m_left = 0;
                    paint = CMiLabDef.WinSetForeColor(paint, scaleDefaultColor, 2, Paint.Style.FILL);
                    m_ScaleXValuesCanvas.drawRect(0, 0, mInternalRect.width(), CMiLabDef.getFontHeight(paint) + 1+9, paint);
                    mScalesManager.fitToScreenSideAxis(m_FirstDisplayedPlotAndIndex.getPlot().dataBranch.getBranchKey(), false, false);
                    // With drawAll, the first Y scale is drawn later anyway, so it is only redrawn
                    // here for incremental draws.
                    if (!drawAll) {
                        drawYScales(true, false);
                    }
                }

                int barCount = 0;
                x1 = m_left + 10;
                // Counts the bars that still start inside the width, limited by the samples
                // available. With width 400 and m_left 0, bars start at 10, 70 … 370, which gives
                // 7 bars.
                for (i = startIndex; x1 < mInternalRectWidth && i < numOfSamples; i++) {
                    x1 += 60;
                    barCount++;
                }

                if (drawAll) {
                    drawYScale(true, m_FirstDisplayedPlotAndIndex.getPlotIndex());
                }
                drawXScaleBar(barCount, false, drawAll);

                if (isBranchDisplayedOnScreen(getSensorBranch(0))) {
                    drawBars(barCount, false);
                    // Each bar advances m_left by 60 px. getLastBarDrawIndex relies on this to
                    // turn m_left back into a bar count.
                    m_left += barCount * 60;
                    i = startIndex + barCount;
                    m_FirstDisplayedPlotAndIndex.getPlot().setOnDrawIndex(i);
                    // Outside multi-log fetching, a full redraw leaves the page starting at the
                    // first bar just drawn, with m_left reset to 0.
                    if (!sMultiLogIsRunningFetching && drawAll) {
                        m_scaleXMinBar = i - barCount;
                        m_left = 0;
                    }
                }
                return;
            }
        }
        // This is reached with no first displayed plot or no samples. It draws the X bar scale
        // with a count of -1.
        drawXScaleBar(-1, false, drawAll);
    }

    /**
     * With m_left 420, this returns 7.
     */
    private int getLastBarDrawIndex() {
        return m_left / 60;
    }

    /**
     * An index outside 0..plots-1 gives null instead of throwing. getSensorBranch follows the same
     * rule.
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

    boolean isBranchDisplayedOnScreen(CDataBranch sensorBranch) {
        if (sensorBranch == null) {
            return false;
        }

        return sensorBranch.DisplayedOnGraph;
    }

    short getNumOfVisiblePlots() {
        short numberOfDisplayedPlots = 0;
        for (int i = 0; i < mGraphPlotsInUse.size(); i++) {
            if (isBranchDisplayedOnScreen(getSensorBranch(i))) {
                numberOfDisplayedPlots++;
            }
        }
        return numberOfDisplayedPlots;
    }

    boolean isVisibleGraphPlotExists() {
        // A plot index of -1 marks that no plot is displayed.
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

    public void addDownloadedExperiment(EnumExperimentRate experimentRate,
                                        ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> loggerSensorsList,
                                        ExperimentDownloadHeader experimentDownloadHeader) {
        m_mainWindow.homeWin.currentExpInter = CMiLabDef.getExperimentIntervalFromLabmateRate(
                experimentDownloadHeader.getSamplesCountPerTimeUnit(),
                experimentDownloadHeader.getSamplingRateUnit());
        CDataFolder dataFolder = new CDataFolder(m_mainWindow.m_logic.m_dataManager, false, mIsCameraEnabled);
        //
        // we update local archive
        //
        m_mainWindow.m_logic.m_dataManager.addDataFolder(dataFolder);

        assignPortStrings();
        CDataBranch dataBranch;

        for (int i = 0; i < m_mainWindow.m_logic.getNumberOfViews(); i++) {
            // lastKey is pre-incremented, so every view gets a key one past the last key used.
            dataBranch = new CDataBranch(++CDataManager.getInstance(m_mainWindow.m_logic).lastKey,
                    CLogic.getInstance().m_ExperimentData[i].XData,
                    CLogic.getInstance().m_ExperimentData[i].YData,
                    CLogic.getInstance().m_dataManager, dataFolder, CMiLabDef.enDataOrigen.EXTERNAL_SENSOR, true);

            // m_Index2SensorIndex maps view i to its logger sensor, and m_Index2ViewIndex maps it
            // to the view within that sensor.
            EnumSensors userSensorId = loggerSensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[i]).m_UserSensorId;
            int channelNum = loggerSensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[i]).m_channel;
            assignPortStrings();
            // channelNum indexes portByChannelArr, which has 20 entries. The port name is added as
            // " / port" only when it is not empty.
            String portName = portByChannelArr[channelNum];
            SensorParameters sensorParams = LabmatesHandler.getSensorInfo(userSensorId);
            SensorViewParameters viewParams = sensorParams.getViewByIndex(m_mainWindow.m_logic.m_Index2ViewIndex[i]);
            String finalSensorName = viewParams.getName();

            if (portName.length() > 0) {
                finalSensorName += " / " + portName;
            }
            dataBranch.setUnit(viewParams.getMeasuredUnitsName());
            dataBranch.setAutoScaleThreshold(sensorParams.getAutoScaleThreshold());
            dataBranch.setUserSensorId(sensorParams.getSensorID());
            dataBranch.setBranchName(finalSensorName, sensorParams.getGlobalLabId());
            short viewIndex = m_mainWindow.m_logic.m_Index2ViewIndex[i];
            // Downloaded branches always start in the base unit state, for both the default and
            // the current prefix.
            CMiLabDef.enUnitState enUnitState = CMiLabDef.enUnitState.BASE_UNIT_STATE;
            dataBranch.setDefaultUnitPrefix(enUnitState, CMiLabDef.getenUnitStateVal(enUnitState),
                    enUnitState, CMiLabDef.getenUnitStateVal(enUnitState));
            dataBranch.viewNumber = viewIndex;
            dataBranch.m_enRate = experimentRate;
        }

        AddArchiveExperiment(dataFolder);
        m_mainWindow.mTableView.AddArchiveExperiment(dataFolder);
        CMainWindow.mHandler.sendEmptyMessage(62);
    }


    public void prepareNewExperiment(boolean isPredictionExperiment) {

        mIsPredictionExperiment = isPredictionExperiment;
        // The camera and internal temperature flags are read before initNewExperiment and
        // addExperiment, which run afterwards.
        mIsCameraEnabled = m_mainWindow.homeWin.isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA);
        mIsInternalTemperatureEnabled = m_mainWindow.homeWin.isSensorEnabled(EnumSensors.MATE_INTERNAL_TEMPERATURE);

        m_mainWindow.initNewExperiment();

        addExperiment(mIsPredictionExperiment);

    }

    private enDataOrigen getSensorOrigin(enConfigurationMode configurationModeID, EnumSensors sensorId, short axisNumber) {
        switch (sensorId) {
            case DT_PHOTOGATE:
            case EN_PHOTOGATE:
                // Photogates count as PHOTOGATE data only in event-based time measuring mode. In
                // every other mode they are treated as external sensors.
                if (configurationModeID == enConfigurationMode.e_event_based_time_measuring) {
                    return enDataOrigen.PHOTOGATE;
                } else {
                    return enDataOrigen.EXTERNAL_SENSOR;
                }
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
            case DEVICE_INTERNAL_CAMERA:
                return enDataOrigen.UNKNOWN;
            default:
                return enDataOrigen.EXTERNAL_SENSOR;
        }
    }

    /**
     * Axis numbers 0, 1 and 2 map to X, Y and Z. Any other number gives UNKNOWN.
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
        return enDataOrigen.UNKNOWN;
    }

    private int addPlotForManualSamplingTime(CDataFolder dataFolder, int plotColor) {

        int branchKey = dataFolder.createManualSamplingTimeBranch(plotColor);

        addManualSamplingTimePlot(m_mainWindow.m_logic.m_dataManager.GetDataBranch(branchKey));

        return branchKey;
    }

    private void addPlotForManualSampling(CDataFolder dataFolder, int plotColor, String sensorLabName,
                                         String unit) {
        // Manual branches start with a 0..10 sensor range.
        CDataBranch dataBranch = dataFolder.createManualSamplingBranch(plotColor);
        dataBranch.setSensorMinVal(0f);
        dataBranch.setSensorMaxVal(10f);
        dataBranch.setUnit(unit);
        dataBranch.m_enRate = EnumExperimentRate.RATE_CODE_MANUAL;
        dataBranch.setBranchName(sensorLabName, 0);

        // The plot and legend color is chosen from the current number of experiment plots, not
        // taken from plotColor.
        int newPlotColor = CMiLabDef.getPlotColor(mExperimentGraphPlots.size(), 0);
        CGraphPlot manualSamplePlot = addGraphPlot(dataBranch, newPlotColor, EnumSensors.MANUAL_SAMPLING);
        // The manual plot is marked as past its data threshold as soon as it is created.
        manualSamplePlot.dataThresholdPassed();
        m_ManualPlotData.setPlotIndex(manualSamplePlot.getPlotIndex());
        // The new manual plot also becomes the chosen X axis measurement plot.
        CHomeWindow.setChosenXaxisMeasurementPlotIndex(manualSamplePlot.getPlotIndex());

        m_mainWindow.homeWin.legendList.add(new CHomeWindow.CLegendRecord(dataBranch.m_key, newPlotColor, true));
    }
}
