package fourier.milab;
import android.graphics.Typeface;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;

import fourier.milab.graphutils.GraphUtils;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import fourier.milab.prediction.PredictionRecord;

import java.util.ArrayList;
import java.util.Arrays;

public class CGraphWindow extends View implements View.OnTouchListener {

    private int m_left;
    private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
    private boolean m_IsManualSampling = false;
    /**
     * Both names start on the same list; addExperiment repoints mGraphPlotsInUse to the prediction
     * view's plots, so every plot index in this class then refers to that list.
     */
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<>();

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null,-1);
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null,-1);
    private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null,-1);
    private PlotAndIndex m_DummyPlotAndIndex = new PlotAndIndex(null,-1);

    CMainWindow m_mainWindow = null;
    enGraphType graphType;
    private boolean mAutoSaveOnDataArrival;
    CursorData m_Cursor1Data = new CursorData();
    CursorData m_Cursor2Data = new CursorData();




    private enum enGraphType {
        eLineGraph,
        eBarGraph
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

    public static boolean sMultiLogIsRunningFetching = false;
    private ManualPlotData m_ManualPlotData;
    private boolean mIsCameraEnabled = false;

    String[] portByChannelArr = new String[20];
    /**
     * This picks the X axis plot and up to two side-axis plots from different scale groups. It
     * returns false and posts message 114 when a scale group cannot be resolved.
     */
    private boolean initializeDisplayedAxesOnGraph()
    {
        //make sure the x axis plot is still displayed
        int newlySelectedXaxisPlotIndex = CHomeWindow.getChosenXaxisMeasurementPlotIndex();
        int oldXaxisplotIndex = m_XaxisPlotAndIndex.getPlotIndex();
        boolean canDisplayXaxisPlot = true;

        // Both side-axis slots are cleared first, so the choice below starts fresh and can never
        // keep a plot that is now hidden.
        m_SecondDisplayedPlotAndIndex.clear();
        m_FirstDisplayedPlotAndIndex.clear();
        if(newlySelectedXaxisPlotIndex == -1) {
            //always initialize the x scale data
            SetXAxisPlotData(m_DummyPlotAndIndex);
        }
        else if(newlySelectedXaxisPlotIndex < mGraphPlotsInUse.size() &&
                isBranchDisplayedOnScreen(mGraphPlotsInUse.get(newlySelectedXaxisPlotIndex).dataBranch)) {
            m_XaxisPlotAndIndex.setPlotAndIndex(mGraphPlotsInUse.get(newlySelectedXaxisPlotIndex),
                    newlySelectedXaxisPlotIndex);
            // always set the X scale group to the X plot
            mScalesManager.setXScalePlot(mGraphPlotsInUse.get(newlySelectedXaxisPlotIndex));
        }
        else {
            // The chosen X index is out of range or its branch is hidden, so the dummy plot is
            // used instead after the loop.
            canDisplayXaxisPlot = false;
        }
        // If it is still possible to display cursor then display it
        Integer firstDisplayedGroupSensorType = null;
        Integer secondDisplayedGroupSensorType = null;
        // Cursor 1's plot keeps the first side axis while it is shown and is not the X axis plot.
        // m_PlotIndex must then be a valid index into mGraphPlotsInUse.
        if (m_Cursor1Data.m_CursorBranch != null && isBranchDisplayedOnScreen(m_Cursor1Data.m_CursorBranch) && m_Cursor1Data.m_PlotIndex != newlySelectedXaxisPlotIndex)
        {
            setFirstDisplayedPlotData(mGraphPlotsInUse.get(m_Cursor1Data.m_PlotIndex), m_Cursor1Data.m_PlotIndex);
            firstDisplayedGroupSensorType = mScalesManager.getPlotsScaleGroupIndex(m_Cursor1Data.m_CursorBranch.getBranchKey());
            // The dummy X axis is given a maximum equal to the first plot's allocated size.
            m_DummyPlotAndIndex.getPlot().dataBranch.setSensorMaxVal(m_FirstDisplayedPlotAndIndex.getPlot().getAllocatedSize());

        }

        // When the X axis plot cannot be shown, every plot is scanned instead of stopping at the
        // second side axis.
        for (int i = 0; i < mGraphPlotsInUse.size() && (secondDisplayedGroupSensorType == null || canDisplayXaxisPlot == false); i++) {
            if (m_FirstDisplayedPlotAndIndex.mIndex != i && i != newlySelectedXaxisPlotIndex &&
                    isBranchDisplayedOnScreen(mGraphPlotsInUse.get(i).dataBranch)) {

                if (firstDisplayedGroupSensorType == null) {
                    setFirstDisplayedPlotData(mGraphPlotsInUse.get(i), i);
                    firstDisplayedGroupSensorType = mScalesManager.getFirstDisplayedGroupIndex();
                    if(firstDisplayedGroupSensorType == null)
                    {
                        Toast.makeText(m_mainWindow,  getResources().getString(R.string.cannot_deserialize_file_corrupted_toast), Toast.LENGTH_LONG).show();
                        CMainWindow.mHandler.sendEmptyMessage(114);
                        return false;
                    }

                    // This is the same dummy X maximum as for the cursor case, taken from the
                    // newly chosen first plot.
                    m_DummyPlotAndIndex.getPlot().dataBranch.setSensorMaxVal(m_FirstDisplayedPlotAndIndex.getPlot().getAllocatedSize());

                } else if (secondDisplayedGroupSensorType == null && firstDisplayedGroupSensorType != (mScalesManager.getPlotsScaleGroupIndex(mGraphPlotsInUse.get(i).dataBranch.getBranchKey()) ) )
                {
                    setSecondDisplayedPlotData(mGraphPlotsInUse.get(i), i);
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

        if(canDisplayXaxisPlot == false) {
            CHomeWindow.setChosenXaxisMeasurementAndIndex(null, -1);
            SetXAxisPlotData(m_DummyPlotAndIndex);
        }

        // Cursors are cleared when the X axis plot changed or cursor 1's plot is no longer shown,
        // because their plot indexes would no longer match the axes.
        if (oldXaxisplotIndex != m_XaxisPlotAndIndex.getPlotIndex() ||
                (m_Cursor1Data.m_PlotIndex != -1 && !isBranchDisplayedOnScreen(mGraphPlotsInUse.get(m_Cursor1Data.m_PlotIndex).dataBranch))) {
            //plot visibility has been changed ( x axis or  side axis)
            m_Cursor1Data.clear();
            m_Cursor2Data.clear();
        }
        m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_plotVisibilityUpdated);
        buildXScaleLabelName(m_XaxisPlotAndIndex.getPlot().getMaxScale());
        mScalesManager.fitToScreenSideAxis(-1, false, true);
        updateXscaleWithMinMax(sMultiLogIsRunningFetching);
        return true;
    }

    private void addExperiment(boolean isPredictionGraphRequired) {
        m_mainWindow.homeWin.legendList.clear();
        Message msg = Message.obtain();
        msg.what = 31;
        msg.arg1 = 1;
        CMainWindow.mHandler.sendMessage(msg);

        PredictionGraphView graphView = m_mainWindow.getPredictionGraphWindow();
        graphView.removeAllPlots();

        m_left = 0;

        CHomeWindow.enConfigurationMode configMode =m_mainWindow.homeWin.getLastConfigurationMode();
        m_IsManualSampling = (configMode == CHomeWindow.enConfigurationMode.e_manualSampling);
        m_ManualPlotData = m_IsManualSampling ? m_mainWindow.homeWin.getManualPlotData() : null;

        ClearGraph();
        // This relies on the declaration order of EnumExperimentRate: only rates declared before
        // RATE_CODE_EVERY_1_MINUTE save on data arrival.
        mAutoSaveOnDataArrival = m_mainWindow.homeWin.getExperimentRate().ordinal() < EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal();
        if(isPredictionGraphRequired)
        {
            m_mainWindow.homeWin.predictionList.clear();
        }
        CDataFolder dataFolder = new CDataFolder(m_mainWindow.m_logic.m_dataManager, false, mIsCameraEnabled);
        m_mainWindow.m_logic.m_dataManager.addDataFolder(dataFolder);

        // The total is the view count, plus one in manual sampling, plus one more when manual plot
        // data exists. For example, 3 views in manual sampling with plot data give 5 entries, or
        // 10 with prediction.
        short numInputEntries = (short) (m_mainWindow.m_logic.refreshNumberOfInputViewsEntries() +( (m_IsManualSampling) ? 1 : 0)+
                 ((m_ManualPlotData != null) ? 1 : 0));
        if (graphType == enGraphType.eBarGraph) {
            m_mainWindow.m_logic.allocateExperimentDataInAdvance(2);
        } else {
            // prediction needs a second set of entries
            m_mainWindow.m_logic.allocateExperimentDataInAdvance(numInputEntries + (isPredictionGraphRequired?numInputEntries : 0));
        }

        assignPortStrings();
        short nSensors = m_mainWindow.m_logic.getNumberOfViews();
        // Starting at -1 makes this the index of the last plot added: the first enabled view gets
        // 0, and the manual plot takes the next index.
        int numberOfExistingGraphs = -1;
        for (int nSensor = 0; nSensor < nSensors; nSensor++) {

            // A disabled view is skipped but still owns its m_ExperimentData slot, because slots
            // are indexed by nSensor rather than by the count of added plots.
            if (!(m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_isEnabled)) {
                continue;
            }
            numberOfExistingGraphs ++;

            SensorParameters p = LabmatesHandler.getSensorInfo(m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_userSensorId);
            SensorViewParameters curveParam = p.getViewByIndex(m_mainWindow.m_logic.m_Index2ViewIndex[nSensor]);
            CMiLabDef.enDataOrigen dataOrigin = getSensorOrigin(configMode,p.getSensorID(),curveParam.getViewIndex() );
            // Keys come from a pre-incremented lastKey, so each branch, including its prediction
            // copy, gets a new key.
            CDataBranch dataBranch = new CDataBranch(++CDataManager.getInstance(CLogic.getInstance()).lastKey,
                    CLogic.getInstance().m_ExperimentData[nSensor].XData,
                    CLogic.getInstance().m_ExperimentData[nSensor].YData,
                    CLogic.getInstance().m_dataManager, dataFolder, dataOrigin, true);

            String portStr = "";
            // A channel of -1 means no port, so the name gets no port suffix.
            if (m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_sensorChannel > -1) {
                portStr = portByChannelArr[m_mainWindow.homeWin.m_sensorsList.get(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor]).m_sensorChannel];
            }
            String sensorName;

            // In bar graph mode, the photogate mode is used as the name instead of the view name.
            sensorName = (graphType == enGraphType.eLineGraph) ? curveParam
                    .getName() : m_mainWindow.homeWin.m_expSetupDialog.getPhotogateMode();
            if (portStr.length() > 0)
                sensorName += (" / " + portStr);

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
            dataBranch.setAutoScaleThreshold(p.getAutoScaleThreshold());
            dataBranch.setUserSensorId(p.getSensorID());
            dataBranch.viewNumber = curveParam.getViewIndex();
            // The sample rate is copied only when a first logger exists and reports its info.
            if ((m_mainWindow.m_logic.m_loggers.size() > 0) && (m_mainWindow.m_logic.m_loggers.get(0).GetLoggerInfo() != null)) {
                dataBranch.m_enRate = m_mainWindow.m_logic.m_loggers.get(0).GetLoggerInfo().getSampleRateCode();
            }

            int color = CMiLabDef.getPlotColor(m_mainWindow.m_logic.m_Index2SensorIndex[nSensor], curveParam.getViewIndex());
            dataBranch.setBranchName(sensorName, p.getGlobalLabId());
            // Add the plot to the plotList in mGraph
            addGraphPlot(dataBranch, color, p.getSensorID());

            if (isPredictionGraphRequired) {
                CMiLabDef.enDataOrigen dataOriginForPrediction = CMiLabDef.enDataOrigen.PREDICTION;

                // prediction data is stored after the data of all views
                CDataBranch predictionDataBranch = dataBranch.copyBranch(dataOriginForPrediction, ++CDataManager.getInstance(CLogic.getInstance()).lastKey,
                        CLogic.getInstance().m_dataManager, dataFolder, CLogic.getInstance().m_ExperimentData[nSensors+nSensor].XData,
                        CLogic.getInstance().m_ExperimentData[nSensors+nSensor].YData);
                m_mainWindow.homeWin.predictionList.add(new PredictionRecord(sensorName, color));
                String sensorIconUnicode = getSensorIconUnicode(p.getSensorID());
                CGraphPlot predictionPlot = graphView.addPlot(predictionDataBranch, color, Typeface.createFromAsset(getResources().getAssets(), "sensors.ttf"), sensorIconUnicode, -1, true);
                mScalesManager.attachPlot2GroupBySensorId(predictionPlot, p.getSensorID(), predictionDataBranch.getUnit(), graphType == enGraphType.eBarGraph);
            }
            if (graphType == enGraphType.eBarGraph) {
                // In bar graph mode, only the view at index 0 stays displayed; later views are
                // hidden even when enabled.
                if (nSensor > 0)  // display only the 1st plot
                    dataBranch.DisplayedOnGraph = false;
            }

            m_mainWindow.homeWin.legendList.add(new CHomeWindow.CLegendRecord(dataBranch.m_key, color, true));
        }
        // add manual plot on graph if exist
        if(m_IsManualSampling)
        {
            //add plot and set its time and name accordingly
            if(m_ManualPlotData.getIsEnabled()) {
                numberOfExistingGraphs++;
                addPlotForManualSampling(dataFolder, numberOfExistingGraphs, m_ManualPlotData.getTitle(), m_ManualPlotData.getUnits());
            }
            // The manual time plot is added even when the manual plot is disabled, and it is given
            // the count without incrementing it.
            addPlotForManualSamplingTime(dataFolder, numberOfExistingGraphs);
        }
        if(m_ManualPlotData!=null && m_ManualPlotData.getIsEnabled())
        {
            CHomeWindow.setAddManualSampleDialogDisplayMode(true, m_ManualPlotData.getTitle());
        }

        m_mainWindow.attachProperMeasurmentsrToAllMetersNew();
        m_mainWindow.draw4MeterViewsFromScratch();
        // With prediction, the plots in use become the prediction view's plots and the update
        // timer is not started here. Otherwise the timer starts straight away.
        if(isPredictionGraphRequired)
        {
            mGraphPlotsInUse = graphView.getPlots();
            graphView.setGraphViewPredictionMode(PredictionGraphViewStateEnum.VISIBLE);
            CMainWindow.mHandler.sendEmptyMessage(88);
        }
        else{
            CMainWindow.mHandler.sendEmptyMessage(76);
            startExperimentGraphUpdateTimer(isPredictionGraphRequired);
        }

        CMainWindow.mHandler.sendEmptyMessage(80);
        Update(enUpdateType.kUpdateFromScratch);
    }

    /**
     * IDs above EMPTY are looked up in the lab-mate icon table; all others use the generic lookup.
     */
    private String getSensorIconUnicode(EnumSensors sensorId) {
        return sensorId.getVal()>EnumSensors.EMPTY.getVal()? GraphUtils.getSensorIconUnicodeByLabmateID(sensorId) : m_mainWindow.getSensorIconUnicodeByGenericID(sensorId);
    }

     void startExperimentGraphUpdateTimer(boolean isPredictionGraphRequired) {

        m_mainWindow.mTableView.updateTable();
        // This flag is set before the axes are initialised because initializeDisplayedAxesOnGraph
        // passes it to updateXscaleWithMinMax. The boolean result of that call is ignored, so the
        // timer starts even after a failure.
        sMultiLogIsRunningFetching = true;

        initializeDisplayedAxesOnGraph();

        startGraphUpdateTimer();

        if(isPredictionGraphRequired)
        {
            Update(enUpdateType.kUpdateFromScratch);
        }

    }


    void assignPortStrings() {

        int firstSensor = 0;

        // Every slot is reset to "" so labels from an earlier setup do not survive, and so the
        // compareTo checks below never meet null.
        Arrays.fill(portByChannelArr, "");
        // firstSensor is both the first list index scanned and the channel number that maps to
        // port 1. It is 0 or 6 on these tablets (6 over Bluetooth), 5 when stand-alone, and 6
        // otherwise.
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


        // The first pass labels the odd offsets from firstSensor (1, 3, 5, 7) as the second
        // channel of ports 1 to 4. Any channel that is not -1 indexes portByChannelArr, so it must
        // be below 20.
        for (int i = firstSensor; i < m_mainWindow.homeWin.m_sensorsList.size(); i++) {
            int p = (int) m_mainWindow.homeWin.m_sensorsList.get(i).m_sensorChannel;
            if (p != -1) {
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

        // This pass must run after the first one. A port's first channel gets the "_1" suffix only
        // when the first pass already labeled its neighbour p + 1; otherwise it gets the bare port
        // number. With firstSensor 6, channels 6 and 7 become "1_1" and "1_2", while channel 6
        // alone becomes "1".
        for (int i = firstSensor; i < m_mainWindow.homeWin.m_sensorsList.size(); i++) {
            int p = (int) m_mainWindow.homeWin.m_sensorsList.get(i).m_sensorChannel;
            if (p != -1) {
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
}
