package fourier.milab;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.View;
import com.talvatra.lab_mate.EnumExperimentRate;

import fourier.milab.graphutils.GraphUtils;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CGraphWindow extends View implements View.OnTouchListener {

	/**
	 * Static, so this running state is shared by every graph window.
	 */
	public static boolean sMultiLogIsRunningFetching = false;

	enGraphType graphType;

	/*
	 * Data of the manually sampled plot.
	 * */
	private ManualPlotData m_ManualPlotData;

	////////////
	//Timer used to update the screen in paint time
	////////////
	//Autosave related functionality
	private int mAutoSaveIterations = 3000; //Auto save every 3000 timer ticks of 100 msec
	private boolean mAutoSaveOnDataArrival;


	private Timer m_Updatetimer;	
	//flag to indicate if the camera is enabled for the experiment
	private boolean mIsCameraEnabled = false;

	private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();
	/**
	 * Both fields start as the same list object.
	 */
	ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<>();
	protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
	private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
	CMainWindow m_mainWindow = null;
	private Paint paint = new Paint();
	private Rect mInternalRect = new Rect();

	public boolean experimentEnded()
	{
		// Only acts while fetching. The flag is cleared below, so a repeated call does nothing
		// except return the camera flag.
		if(sMultiLogIsRunningFetching)
		{
			CHomeWindow.setAddManualSampleDialogDisplayMode(false,null);
			
			m_mainWindow.m_ExperimentPeriodInMillis=calculateExpPeriod(); 
			
			Message msg = Message.obtain();
			msg.what = 31;
			msg.arg1 = 0;
			CMainWindow.mHandler.sendMessage(msg);

			CMainWindow.mHandler.sendEmptyMessage(80);
			sMultiLogIsRunningFetching = false;

			m_mainWindow.m_logic.setTimeToUpdateData(true);
			stopUpdateTimer();

			// Data-arrival autosave is turned off and the timer has already stopped, so this one
			// save is the final one for the run.
			mAutoSaveOnDataArrival = false;
			autoSaveExperiment();
			
			if(graphType == enGraphType.eBarGraph){
				
				if (m_left != 0){
					// Java precedence divides m_left by 60 (integer division) before the
					// subtraction. For example, draw index 500 with m_left 130 gives 500 - 2 =
					// 498. The offset is then cleared.
					m_scaleXMinBar = m_FirstDisplayedPlotAndIndex.getPlot().getOnDrawIndex()-m_left /60;
				}
				m_left = 0;
			}
			else{
				// sMultiLogIsRunningFetching was cleared above, so this always passes false and
				// the x axis fits the collected data instead of the widened running range. Moving
				// this call before the flag is cleared would change the result.
				updateXscaleWithMinMax(sMultiLogIsRunningFetching);
			}
			mScalesManager.fitToScreenSideAxis(-1, true, true);
				
			//TODO: update all bars o bar graph for current sample
			if(graphType == enGraphType.eLineGraph)
			{
				Update(enUpdateType.kUpdateFromScratch);
			}
			if(m_mainWindow.m_GoogleMapsStatus == 0){
				CMainWindow.mHandler.sendEmptyMessage(111);
			}
		}
		
		// Returned whether or not the experiment was running.
		return mIsCameraEnabled;
	}
	
	/*
	 * Private function for calculating the experiment period. 
	 * Returns 0 if a problem occured. Possible problems:
	 * 1. There is no current data folder
	 * 2. There are no branches in the data folder
	 * */
	private int calculateExpPeriod(){	
	
		if(CLogic.getInstance().m_dataManager.getCurrentDataFolder() != null)
		{
			try{
				ArrayList<CDataBranch> tempvec = CLogic.getInstance().m_dataManager.getCurrentDataFolder().getDataBranches();
				if(tempvec.size() > 0)
				{
					// The last data index divided by samples per second gives seconds, and times
					// 1000 gives milliseconds. For example, index 250 at 25 per second gives
					// 10000.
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

		if(min_real>max_real){ //Make sure the minimum is not bigger than the maximum
			// Swaps the two values without a temporary. For example, min 5 and max 2 give sum 7,
			// then max = 7 - 2 = 5 and min = 7 - 5 = 2.
			float sum = min_real + max_real;
			max_real = sum - max_real;
			min_real = sum - max_real;
		}

		float curr_min_real = m_XaxisPlotAndIndex.getPlot().getMinScale();
		float curr_max_real = m_XaxisPlotAndIndex.getPlot().getMaxScale();

		// Only an actual change is applied and propagated, so the caller can use the return value
		// to decide on a redraw.
		if (curr_min_real != min_real || curr_max_real != max_real)
		{

			m_XaxisPlotAndIndex.getPlot().setMinMaxScales(min_real, max_real);
			
			// Keeps the prediction window's x range equal to this graph's.
			if(m_mainWindow.getPredictionGraphWindow() != null){
				m_mainWindow.getPredictionGraphWindow().setXRealMinMaxValues(
						m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
			}

			return true;
		}
		else
			return false;

	}

	/*
	 * local screen implementation specific members
	 */
	private int m_left; //Draw offset
	private String m_xScaleHeaderStr;
	
	private boolean m_updateFromScratchRequested;

	/**
	 * Starts the graph update timer with interval of 0.1s. The timer recurring job is 
	 * to announce that it's now time to update data (thus the graph). 
	 *
	 */
	void startGraphUpdateTimer(){

		this.m_Updatetimer = new Timer();
		class task extends TimerTask {

			@Override
			public void run() {
				
				//Set the thread name (to help debug):
				Thread.currentThread().setName("graph update timer");
				
				// Periodic autosave applies only when saving on data arrival is off. 3000 ticks of
				// 100 ms means a save every 300 s. The counter is touched only on the timer
				// thread.
				if(!mAutoSaveOnDataArrival){
					//Auto save section - save periodically by the timer
					if(--mAutoSaveIterations <= 0){
						autoSaveExperiment();
						mAutoSaveIterations = 3000;
					}
				}
				
				try{
					
					if(m_isPlayBack && VideoSync.getInstance().isPlaying()){
						//set lastDataIndex according to the position of the video
						int sensorLastIndex = m_mainWindow.m_logic.calculateMatchingIndexOfMediaPlayerPos();
						// -1 means no sensor index matches the video position, so the branches are
						// left unchanged.
						if (sensorLastIndex != -1){
							updateLastDataIndexOnAllBranches(sensorLastIndex);
							m_mainWindow.m_logic.UpdateNewDataPlayBack();
						}
					}
					
				}
				catch(Exception ex){ex.printStackTrace();}
				// Set on every tick, even when the playback update above threw.
				m_mainWindow.m_logic.setTimeToUpdateData(true);
			}

		}

		// Starts immediately and repeats every 100 ms on the Timer's single background thread, so
		// the tasks never run concurrently with each other.
		m_Updatetimer.schedule(new task(), 0, 100); 
		
		// The memory check runs once per second and only outside playback. It shares the update
		// timer, so stopping that timer stops this check too.
		if(!m_isPlayBack){//In playback mode the memory is not checked
		m_Updatetimer.schedule(new TimerTask() {

			@Override
			public void run() {

				if(!m_mainWindow.isEnoughMemoryRemaining()){
					//We don't have any more memory - inform user
					CMainWindow.mHandler.sendEmptyMessage(47);
				}

			}


		}, 0, 1000); 
		}

	}

	protected enum enUpdateType{

		kUpdateFromScratch, kUpdateLines, kUpdateCursors, kUpdateZoomRect, kUpdateXScale,
		kUpdateYScale, kUpdateYRightScale, kUpdateCopyOffscreen,

		kUpdateMoveAnnotations,
		kUpdateAddPredictPlot, kUpdateCurveFit,
		kPanning, kPanningEnded,

		kXScalePanning,
		kxScalePanningEnded,
		kYScalePanning,
		kYScalePanningEnded,

		kXScaleZooming,
		kXScaleZoomingEnded,
		kYScaleZooming,
		kYScaleZoomingEnded,



		kZooming, kGraphZoomEnded,
		kFitAxesToScreen,


		kNothing
	}

	private enum enGraphType{
		eLineGraph,
		eBarGraph
	}


	private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;
	CursorData m_Cursor1Data = new CursorData();
	CursorData m_Cursor2Data = new CursorData();

	volatile boolean YAxisScaleChanged = true;
	private Canvas m_cursorCanvas = new Canvas();
	private int m_scaleXMinBar = 0; //This member is used to manage the bar graph x axis min time value - only needed when "time" is on the x-axis
	private boolean m_IsManualSampling = false;
	boolean m_isPlayBack; 


	/**
	 * Sets the draw mode and requests a redraw of the view.
	 */
	void Update(enUpdateType type){
		setDrawMode(type);
		postInvalidate();
	}

	/**
	 * Inserts a manual sample and widens the sensor's minimum and/or maximum if the value influenced them.
	 */
	void addManualSample(float value){
		switch(m_mainWindow.insertManualSampleValue(value)){
			case ValueInfluencedMin:
				// The 1.1 and 0.9 factors always move the bound away from the value, so the new
				// sample stays inside the range. A min of -10 becomes -11 and a min of 10 becomes
				// 9. A max of 10 becomes 11 and a max of -10 becomes -9.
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
		if (sMultiLogIsRunningFetching)
			return EnumMathematicalAbilityState.DisabledInRunningMode;
		if(graphType == enGraphType.eBarGraph) //Do not support bar-graph as of now
			return EnumMathematicalAbilityState.DisabledGraphNotSuppored;

		
		int numOfGraphData = getDisplayedGraphPlotsNum(true, false);
		if(numOfGraphData == 0)
			return EnumMathematicalAbilityState.DisabledNoPlots;

		// With several plots, at least one cursor must be placed before math functions are
		// allowed. A single plot skips this check.
		if(numOfGraphData > 1)
		{
			if (m_Cursor1Data.m_CursorBranch == null && m_Cursor2Data.m_CursorBranch == null)
				return EnumMathematicalAbilityState.DisabledNoCursors;
		}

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

	/**
	 * Synchronized because the timer thread and the UI thread both set the draw mode. A later mode
	 * does not reset the from-scratch request flag here.
	 */
	synchronized void setDrawMode(enUpdateType mode){
		if(mode == enUpdateType.kUpdateFromScratch)
		{
			Log.getStackTraceString(new Exception("printing stack trace in setDrawMode"));
			m_updateFromScratchRequested = true;
		}
		this.drawMode = mode;
	}


	public boolean UpdateNewData(){
		
		if(mAutoSaveOnDataArrival){
			autoSaveExperiment();
		}

		//Tracks all graph plots in use and marks those whose data passed the auto scale threshold
		for(short i=0; i < mGraphPlotsInUse.size(); ++i){
			
			CGraphPlot plot = mGraphPlotsInUse.get(i);

			// A bar graph marks every plot as passed on its first update, whatever its spread.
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
		// The bitwise | is deliberate: fitToScreenSideAxis must run on every call, even when an
		// earlier change is still pending, so this must not become a short-circuit ||.
		YAxisScaleChanged = mScalesManager.fitToScreenSideAxis(-1, false, true) | bScaleChanged;

		// A scale change forces a full redraw; otherwise only the lines are redrawn.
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
			
			// An index of -1 reports a change without touching any scale.
			if(plotIndex == -1){
				return true; //we don't perform scale manipulations at the moment
			}
			else{
				plot = mGraphPlotsInUse.get(plotIndex);
			}
			float smallestOnScreen = plot.dataBranch.getBranchMinSample();
			float biggestOnScreen = plot.dataBranch.getBranchMaxSample();
			
			//If there is a prediction graph - make sure to verify and take into account the largest possible 
			//value for the scale (y-axis)
			PredictionGraphView pGraphWindow = m_mainWindow.getPredictionGraphWindow();
			// The prediction plot at the same index widens the extremes, so predicted values stay
			// on screen.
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
			
			if(!plot.isDataThresholdPassed()){ //If the threshold has not passed it means we fit scale by new extremes (this allows for 0 threshold)
				if(minimumRequiredThresholdPassed(plot.dataBranch.getAutoScaleThreshold(), smallestOnScreen, biggestOnScreen, plot.dataBranch.getSensorMinVal(), plot.dataBranch.getSensorMaxVal())){
					plot.dataThresholdPassed();
					return stretchSensorMinMax(plot, smallestOnScreen, biggestOnScreen, barGraph);
				}
				else if(smallestOnScreen != plot.getMinScale() 
						|| biggestOnScreen != plot.getMaxScale() ){ //If there is any change in the biggest or smallest - update scale 
					// Before the threshold passes, the group is re-stretched around the plot's
					// current scales, not around the new extremes.
					return stretchSensorMinMax(plot, plot.getMinScale(),plot.getMaxScale(), barGraph);
				}
			}
			else if(forceStretch || smallestOnScreen < plot.getMinScale() || biggestOnScreen > plot.getMaxScale()) //here we fit the scale around what is on screen
			{
					return stretchSensorMinMax(plot, smallestOnScreen,biggestOnScreen, barGraph);
			}
			return false;
	}
	private boolean minimumRequiredThresholdPassed(float threshold, float minSample, float maxSample, float sensorMin, float sensorMax){

		// minSample still equal to Float.MAX_VALUE means no sample has arrived yet, so the
		// threshold never passes then. For example, with threshold 0.1 and a sensor range of
		// 0..100, the samples must spread by more than 10.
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
			// While running, the range is pushed out by 30% of each extreme's own value, and the
			// sign decides the direction. For example, 10..20 gives 7..26, and a max of -5 becomes
			// -3.5 (upward). A zero min becomes -10% of the max, so 0..20 gives -2..20. A zero max
			// adds 5% of the span.
			newMax  = biggest == 0? (float) (biggest + step_size):
				(biggest < 0? (biggest * 0.7f) : (biggest * 1.3f));
			newMin  = smallest == 0? (float) (-0.10f * biggest):
				(smallest < 0? (smallest * 1.3f) : (smallest * 0.7f));
		}
		else{
			// When not running, the range is padded by 5% of the span on each side. For example,
			// 10..20 gives 9.5..20.5.
			newMax = biggest + step_size;
			newMin = smallest - step_size;
		}
		
		boolean stretched = mScalesManager.stretchGroupMinMaxScales(plot.dataBranch.getBranchKey(), smallest, biggest, newMin, newMax);
			return stretched;
	}

	


	private boolean updateXscaleWithMinMax(boolean constToMax) {
		
		PredictionGraphView pGraphWindow =  m_mainWindow.getPredictionGraphWindow();
			
			// A plot index of -1 means time is on the x axis.
			if (m_XaxisPlotAndIndex.getPlotIndex() == -1){ // If time is the x axis ...
				
				m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMinSample(0);
				
				boolean maxTimeFound = false;
				// maxTime starts at 1, so a branch counts as found only when it has more than one
				// sample. Its recorded extent includes the branch's start sample index.
				int maxTime = 1;
				int graphsNum = mGraphPlotsInUse.size();
				
				// There are prediction graphs, so take the maximum of all plots, otherwise, take the graphs that are visible
				boolean IsPrediction = (null!= pGraphWindow) 
						&& pGraphWindow.getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY  
						&& (graphsNum == pGraphWindow.getPlots().size());
				
				
				//Loop through all plots that are displayed on the screen and get their maximum length in samples.
				for (int i=0; i<graphsNum; i++){
					if(isBranchDisplayedOnScreen(mGraphPlotsInUse.get(i).dataBranch)){
						if(mGraphPlotsInUse.get(i).dataBranch.getNumOfSamples() > maxTime){
							maxTime = mGraphPlotsInUse.get(i).dataBranch.getNumOfSamples() + mGraphPlotsInUse.get(i).dataBranch.getStartSampleIndex();
							maxTimeFound = true;
						}
						
						if  (IsPrediction && pGraphWindow.getPlots().get(i).dataBranch.getNumOfSamples() > maxTime){
							maxTime = pGraphWindow.getPlots().get(i).dataBranch.getNumOfSamples() + pGraphWindow.getPlots().get(i).dataBranch.getStartSampleIndex();
							maxTimeFound = true;
						}
					}
				}
				
				EnumExperimentRate enRate = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
				if (m_mainWindow.m_logic.getCurrentDataFolder() != null && m_mainWindow.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0) != null){
					enRate = m_mainWindow.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0).m_enRate;
				}
				
				// This compares by enum declaration order, so every rate declared at or after
				// RATE_CODE_50000_PER_SECOND takes this path. Reordering EnumExperimentRate
				// changes which rates land here.
				if (enRate.ordinal() >= EnumExperimentRate.RATE_CODE_50000_PER_SECOND.ordinal()){
					float max = m_XaxisPlotAndIndex.getPlot().dataBranch.getSensorMaxVal();
					max = !maxTimeFound || constToMax ? max: maxTime ;
					m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMaxSample(max);
					return SetXAxisMinMax(0, max);
				}
				else{
					if(!maxTimeFound){
						// With no displayed data, the time axis falls back to a fixed range of
						// 0..11.
						m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMaxSample(11);
						return SetXAxisMinMax(0, 11);
					}
					else {
						float maxval = maxTime;
						m_XaxisPlotAndIndex.getPlot().dataBranch.setBranchMaxSample(maxval);
						//When constrained to the maximum, show up to 7 times the current length, limited by the sensor's maximum
						return SetXAxisMinMax(0, constToMax? Math.min(maxTime*7, m_XaxisPlotAndIndex.getPlot().dataBranch.getSensorMaxVal()): maxval);
					}
				}
				
				
			}
			else //It means that the x-axis is the sensor and all the others are also sensors
			{
				if(constToMax)
					return mScalesManager.fitToScreenSideAxis(m_XaxisPlotAndIndex.getPlot().dataBranch.getBranchKey(), false, false);
				else 
					return SetXAxisMinMax(m_XaxisPlotAndIndex.getPlot().dataBranch.getBranchMinSample(), m_XaxisPlotAndIndex.getPlot().dataBranch.getBranchMaxSample());
			}
	}


	void drawCursor(Canvas canvas, float minScale, float maxScale) {

		if(m_Cursor1Data.m_CursorBranch != null){
			
			// Get the position in pixels
			Point point = new Point();
			point.x = GraphUtils.RealXToPtX(m_Cursor1Data.m_CursorXreal, 
								 mInternalRect, 
								 m_XaxisPlotAndIndex.getPlot().getMinScale(), 
								 m_XaxisPlotAndIndex.getPlot().getMaxScale());
			point.y = GraphUtils.RealYToPtY(m_Cursor1Data.m_CursorYreal,
								 mInternalRect,
								 minScale,
								 maxScale);
			
			// Rect.contains excludes the right and bottom edges, so a cursor exactly on those
			// edges is not drawn here.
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
				canvas.drawLine(point.x, point.y, point.x, point.y - 20, paint);
				canvas.drawLine(point.x, point.y, point.x + 7, point.y -10, paint);
				canvas.drawLine(point.x, point.y, point.x - 7, point.y -10, paint);

				// The sign rectangle is 14 px wide and 20 px tall, with its bottom at the cursor
				// point, matching the arrow drawn above.
				m_Cursor1Data.setCursorSign(point.x - 7, point.y -20, point.x + 7, point.y);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(m_Cursor1Data.m_CursorRect, paint);

				DisplayCursorPosition();
			}
		}
		
	}

	void drawCursor2(float minScale, float maxScale) {

		if(isBranchDisplayedOnScreen(m_Cursor2Data.m_CursorBranch))
		{
						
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
			
			ndPoint.x = Math.max(ndPoint.x, mInternalRect.left);
			ndPoint.x = Math.min(ndPoint.x, mInternalRect.right);
			
			ndPoint.y = Math.max(ndPoint.y, mInternalRect.top);
			ndPoint.y = Math.min(ndPoint.y, mInternalRect.bottom);
			
			/*
			 * The Rect.contains() method does not include the right and bottom of the rectangle, 
			 * therefore creating fake rect in order to include these points as well.
			 */
			Rect fakeRect = new Rect(mInternalRect);
			fakeRect.bottom++;
			fakeRect.right++;
			if (fakeRect.contains(point.x, point.y))
			{
				paint = CMiLabDef.WinSetForeColor(paint, m_Cursor2Data.m_CursorColor, 1, Paint.Style.STROKE);
				// Draw the horizontal line
				paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
				// Cursor 2 draws into m_cursorCanvas rather than a passed-in canvas, so it only
				// appears wherever that canvas's bitmap is shown.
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

}
