package fourier.milab;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.view.View;
import android.widget.Toast;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import fourier.milab.prediction.PredictionGraphPlot;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Graph view that owns the experiment's plots, their scale groups, the cursors and the X axis
 * plot, and rebuilds them when an archive is loaded or the graph is cleared.
 */
public class CGraphWindow extends View implements View.OnTouchListener {
    private Timer m_Updatetimer;
    /**
     * Plots added here are removed through mGraphPlotsInUse in RemoveAllPlots; since both names
     * refer to one list, that empties this one too.
     */
    ArrayList<CGraphPlot> mExperimentGraphPlots;
    /** Shares one list with mExperimentGraphPlots */
    ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<>();

    protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
    private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
    /**
     * Stays at index -1 with a null plot until SetXAxisPlotData runs; getPlot() is dereferenced
     * right after that call, so the call must leave a plot here.
     */
    private PlotAndIndex m_DummyPlotAndIndex = new PlotAndIndex(null, -1);

    enGraphType graphType;
	String graphTitle = new String();
	CMainWindow m_mainWindow = null;
	CursorData m_Cursor1Data = new CursorData(), m_Cursor2Data = new CursorData();

	/** X axis min value */
	private int m_scaleXMinBar = 0;
	
	private boolean m_IsManualSampling = false;

    /**
     * Holds a sensor measurements ScaleGroups.
     */
	private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
	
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
		
	private enum enGraphType {
        eLineGraph,
        eBarGraph
	}

    /**
     * Adds a branch, a plot and a legend record for each switched-on channel of every enabled
     * internal sensor. Disabled sensors and ids with no sensor info are skipped. Returns
     * activeExternalSensors, raised only by the GPS latitude channel.
     */
    private int addPlotForActiveInternalSensors(CDataFolder dataFolder,
            int activeExternalSensors) {
        // Read once, so every branch created in this pass shares one rate.
        EnumExperimentRate experimentRate = m_mainWindow.homeWin.getExperimentRate();
        for (int sensorInd = 0; sensorInd < m_mainWindow.homeWin
                .m_sensorsList.size(); ++sensorInd) {
            if (m_mainWindow.homeWin.m_sensorsList.get(sensorInd).m_isEnabled == false)
                continue;
            
            SensorParameters sensor4MeasuringParms
                = LabmatesHandler
                    .getSensorInfo(m_mainWindow.homeWin.m_sensorsList.get(sensorInd).m_userSensorId);
            if (sensor4MeasuringParms == null)
                continue;
            
            EnumSensors enumSensorID = sensor4MeasuringParms.getSensorID();
            switch (enumSensorID) {
            case DEVICE_INTERNAL_ACCELEROMETER:
                if (m_mainWindow.b_internalAccelerometerXisOn) {
                    // The channel index (0, 1, 2) is also passed to getPlotColor, so the three
                    // axes of one sensor get distinct colors.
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

            case DEVICE_INTERNAL_LOCATION:
                    // GPS branches go into the data manager's current folder, not into the
                    // dataFolder argument.
                    CDataFolder currFolder = m_mainWindow.m_logic
                                                .m_dataManager.getCurrentDataFolder();
                    // A key stays -1 when its channel is off, or when currFolder already has GPS
                    // data; createLocationData receives the keys as they are.
                    int gpsLatitude_branchKey = -1,
                        gpsLongitude_branchKey = -1, gpsAltitude_branchKey = -1,
                        gpsSpeed_branchKey = -1, gpsBearing_branchKey = -1,
                        gpsTimeMillis_branchKey = -1;
                if (m_mainWindow.b_internalGpsLatitudeGraphIsOn) {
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
                    // Only the latitude channel changes the returned count.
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
                
                // Called even when every GPS channel is off, in which case all six keys are -1.
                currFolder.createLocationData(gpsLatitude_branchKey,
                                              gpsLongitude_branchKey,
                                              gpsAltitude_branchKey,
                                              gpsSpeed_branchKey,
                                              gpsBearing_branchKey,
                                              gpsTimeMillis_branchKey);

                break;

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
        return activeExternalSensors;
    }
    
    private void autoSaveExperiment() {
    	CMainWindow.mHandler.sendEmptyMessage(110);
    }
	
	/**
	 * Replaces the graph with the branches of an archived folder. A null folder leaves an empty
	 * graph whose X axis is the dummy plot named Time.
	 */
	void AddArchiveExperiment(CDataFolder folder) {
		ClearGraph();

		m_mainWindow.cancelPredictionState();
		m_IsManualSampling = false;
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

        ArrayList<CDataBranch> archiveFolderBranches = folder.getDataBranches();
        m_mainWindow.homeWin.legendList.clear();
        // Starts as a bar graph; the first pass switches to a line graph on any branch that is not
        // PHOTOGATE or MANUAL_SAMPLE_TIME. Both passes are needed because addGraphPlot reads
        // graphType when choosing a scale group.
        graphType = enGraphType.eBarGraph;

        //calculate all plotColors in advance, for matching prediction plotColor
        int[] plotsColors = new int[archiveFolderBranches.size()];
        int predictionPlotCount = 0;
        for (int i = 0; i < archiveFolderBranches.size(); i++) {
            CDataBranch branch = archiveFolderBranches.get(i);
            plotsColors[i] = CMiLabDef.getNextSecondaryPlotColor();
            switch (branch.getDataOrigen()) {
                case PHOTOGATE:
                    break;
                case MANUAL_SAMPLE_TIME:
                    m_IsManualSampling = true;
                    break;
                case FUNCTION:
                    // Skipped for a FUNCTION branch with no mid points.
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
        // One prediction branch is enough to show the prediction view read-only.
        if (predictionPlotCount > 0) {
            m_mainWindow.getPredictionGraphWindow().setGraphViewPredictionMode(PredictionGraphViewStateEnum.VISIBLE_READ_ONLY);
        }

        EnumSensors enumSensorID;
        int plotColorInd = 0;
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
        	
            // Advances in step with the branch order, matching the colors computed above.
            int plotColor = plotsColors[plotColorInd++];
            switch (branch.getDataOrigen()) {
                case MANUAL_SAMPLE_TIME:
                    addManualSamplingTimePlot(branch);
                    m_IsManualSampling = true;
                    break;
                case PREDICTION:
                    // Prediction plots go to the prediction graph view, not to
                    // mExperimentGraphPlots, so they get no plot index or legend record here.
                    CGraphPlot plot = addPredictionGraphPlot(branch, plotColor);
                    plot.setMinMaxScales(plot.dataBranch.getBranchMinSample(),
                                         plot.dataBranch.getBranchMaxSample());
                    break;
                default:
                    plot = addGraphPlot(branch, plotColor, enumSensorID);
                    // The plot is marked as past its threshold only when the branch's samples pass
                    // the auto-scale threshold.
                    if (minimumRequiredThresholdPassed(plot.dataBranch.getAutoScaleThreshold(),
                                             plot.dataBranch.getBranchMinSample(),
                                             plot.dataBranch.getBranchMaxSample(),
                                             plot.dataBranch.getSensorMinVal(),
                                             plot.dataBranch.getSensorMaxVal()))
                        plot.dataThresholdPassed();
                    break;
            }
        } // end for loop
        // findPlotIndex can insert a plot in the middle of the list, which leaves later plots with
        // stale indexes; this renumbers them to match their positions.
        updateGraphPlotIndexes();
        // Rebuilds the legend from the plot list, so manual sampling time plots, which are not
        // displayed, get no record.
        updateGraphLegendList();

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

		CHomeWindow.setChosenXaxisMeasurementPlotIndex(folder.getSelectedXAxisPlotIndex());
		// On failure the method returns before the side axis fit and the full redraw.
		if (initializeDisplayedAxesOnGraph() == false)
		    return;

		mScalesManager.fitToScreenSideAxis(-1, false, true);
		Update(enUpdateType.kUpdateFromScratch);
	}

    /**
     * Keeps each plot's index equal to its position in the list.
     */
    void updateGraphPlotIndexes() {
        for (int i = 0; i < mExperimentGraphPlots.size(); ++i) {
            mExperimentGraphPlots.get(i).setPlotIndex(i);
        }
    }
    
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
        dataBranch.DisplayedOnGraph = true;
        CGraphPlot aGraphPlot = new CGraphPlot(dataBranch, plotColor);
        // FUNCTION branches count as past the threshold immediately and keep default scales; other
        // branches start from the sensor's min and max values.
        if (dataBranch.getDataOrigen() == CMiLabDef.enDataOrigen.FUNCTION) {
            aGraphPlot.dataThresholdPassed();
        } else {
            aGraphPlot.setMinMaxScales(dataBranch.getSensorMinVal(),
                                       dataBranch.getSensorMaxVal());
        }
        int plotIndex = findPlotIndex(aGraphPlot);
        aGraphPlot.setPlotIndex(plotIndex);
        mExperimentGraphPlots.add(plotIndex, aGraphPlot);
        // Derived functions, other than FUNCTION_FOURIER, share the scale group of their father
        // sync branch. Everything else is grouped by sensor id and unit, using the current
        // graphType as the bar graph flag.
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
        int fatherSensorKey, plotKey;
        if (newPlot.dataBranch.getFatherSyncBranchKey() == -1) {
            return mExperimentGraphPlots.size();
        }
            
        fatherSensorKey = newPlot.dataBranch.getFatherSyncBranchKey();
        plotKey = getPlotIndexByBranchKey(fatherSensorKey);
        if (plotKey == -1) {
            return mExperimentGraphPlots.size();
        }
        
        do {
            ++plotKey;
        } while (plotKey < mExperimentGraphPlots.size() &&
                    mExperimentGraphPlots.get(plotKey)
                                     .dataBranch.getFatherSyncBranchKey() == fatherSensorKey);
        return plotKey;
    }

	/**
	 * Kept in the plot list, black, but not displayed and not attached to any scale group, so it
	 * gets no legend record.
	 */
	CGraphPlot addManualSamplingTimePlot(CDataBranch dataBranch) {
		dataBranch.DisplayedOnGraph = false;
		CGraphPlot aGraphPlot = new CGraphPlot(dataBranch, Color.BLACK);
		aGraphPlot.setPlotIndex(mExperimentGraphPlots.size());
		mExperimentGraphPlots.add(aGraphPlot);
		return aGraphPlot;
		}

	/**
	 * Returns null when there is no prediction graph view. The icon font is loaded from assets on
	 * every call.
	 */
	CGraphPlot addPredictionGraphPlot(CDataBranch dataBranch, int plotColor) {
		dataBranch.DisplayedOnGraph = true;

		PredictionGraphView predictionGraphWindow = m_mainWindow.getPredictionGraphWindow();
		if (predictionGraphWindow == null)
			return null;
		String iconUnicode = getSensorIconUnicode(dataBranch.getUserSensorId());
		Typeface iconFont = Typeface.createFromAsset(getResources().getAssets(), "sensors.ttf");
		PredictionGraphPlot aGraphPlot = predictionGraphWindow.addPlot(dataBranch, plotColor, iconFont, iconUnicode, -1, false);
	    predictionGraphWindow.setVisibility(View.VISIBLE);
		return aGraphPlot;
	}

	/**
	 * This function erases all plots and resets the graph state,
	 * its scale groups, displayed plots and X axis plot.
	 */
    void ClearGraph() {
    	eraseScaleGroupsBitmaps();
		// remove all plots inside mGraphPlotsInUse
		RemoveAllPlots();

		clearGraphWithoutRemovingPlots();
		mScalesManager.clear();
		m_FirstDisplayedPlotAndIndex.clear();
		m_SecondDisplayedPlotAndIndex.clear();

		// The dummy plot is reset before it is set again as the X axis, so the axis refers to the
		// reset plot.
		resetDefaultXAxisPlot();
		SetXAxisPlotData(m_DummyPlotAndIndex);
		m_scaleXMinBar = 0;
	}
    
    void clearGraphWithoutRemovingPlots() {
    	graphTitle = "";
		// Configuration modes not listed keep the previous graphType.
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
		
		SetXAxisPlotData(m_DummyPlotAndIndex);
    }

    void RemoveAllPlots() {
    	// Iterates backward so removing by index never shifts an unvisited element. Plots with a
    	// null branch are still removed.
    	for (int i = (int)getGraphPlotsNum() - 1; i >= 0; --i) {
    		CGraphPlot aGraphPlot = mGraphPlotsInUse.get(i);
    		if (aGraphPlot.dataBranch != null)
    			aGraphPlot.dataBranch.DisplayedOnGraph = false;
    		mGraphPlotsInUse.remove(i);
    	}
    }
    
	public void stopUpdateTimer() {
		// Set to null after cancel because a cancelled java.util.Timer cannot schedule again;
		// repeated calls do nothing.
		if (m_Updatetimer != null) {
			m_Updatetimer.cancel();
			m_Updatetimer = null;
		}
	}

}
