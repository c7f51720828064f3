package fourier.milab;
import android.content.Context;
import android.location.Location;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.labmate.CLabMateLogger;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

public class CLogic
{
	private static final String TAG = "fourier.milab.CLogic";
	private static final int ADD_FUNCTION_ERROR_NO_DATA_FOLDER = 1;
	private static final int ADD_FUNCTION_ERROR_EMPTY_DATA_FOLDER = 2;
	private static final int ADD_FUNCTION_ERROR_NO_CURSOR = 3;
	static final int ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH = 4;
	private static final int ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION = 5;

	static final int ADD_FUNCTION_SUCCESSFUL = 0;

	private static final short CURRENT_FILE_VERSION = 4;
	private static final short IDF_DATAARRAY_DATA = 1001;
	private static final short IDF_DATAARRAY_LENGTH = 1000;
	private static final short IDF_DATAFOLDER = 10;
	private static final short IDF_DATAFOLDER_MILAB = 11;
	private static final short IDF_DATAFOLDER_MILAB_HAS_VIDEO = 12;
	private static final short IDF_DATASET = 8;
	private static final short IDF_DATASET_DATAARRAY_MIDPOINT = 823;
	private static final short IDF_DATASET_DATAARRAY_MIDPOINT_KEY = 824;
	private static final short IDF_DATASET_DATAARRAY_SYNCED_DATA = 816;
	private static final short IDF_DATASET_DATAARRAY_X = 806;
	private static final short IDF_DATASET_DATAARRAY_Y = 807;
	private static final short IDF_DATASET_FATHER_SYNC = 815;
	private static final short IDF_DATASET_GLOBAL_LAB_ID = 811;
	private static final short IDF_DATASET_Legend_RECORD_ENABLED = 812;
	private static final short IDF_DATASET_MAX_VAL = 809;
	private static final short IDF_DATASET_MIN_VAL = 808;
	private static final short IDF_DATASET_NAME = 800;
	private static final short IDF_DATASET_RATE = 801;
	private static final short IDF_DATASET_SENSOR_TYPE = 802;
	private static final short IDF_DATASET_START_INDEX = 825;
	private static final short IDF_DATASET_UNIT = 804;
	private static final short IDF_DATASET_UNIT_NAME = 810;
	private static final short IDF_DATA_ORIGEN = 1009;
	private static final short IDF_FILE_DISPLAY_NAME = 1;
	private static final short IDF_FILE_VERSION = 0;
	private static final short IDF_LOCATION_DATA = 1010;
	private static final short IDF_LOCATION_DATA_DIRECTION = 1006;
	private static final short IDF_LOCATION_DATA_ELEVETION = 1004;
	private static final short IDF_LOCATION_DATA_LATITUDE = 1002;
	private static final short IDF_LOCATION_DATA_LONGITUDE = 1003;
	private static final short IDF_LOCATION_DATA_TIME = 1007;
	private static final short IDF_LOCATION_DATA_VELOCITY = 1005;
	private static final short IDF_MILAB_DATASET_RATE_CODE = 813;
	private static final short IDF_NOTES_TEXT = 1008;
	private static final short IDF_X_AXIS_PLOT_INDEX = 826;
	private static final String LOCALE_FRANCH = "fr";
	private static final String LOCALE_HEBREW1 = "iw";
	private static final String LOCALE_HEBREW2 = "he";
	private static final String LOCALE_RUSSIAN = "ru";

	private CMainWindow m_mainWindow;
	private ASplashActivity m_splashActivity;
	private boolean timeToUpdateData;
	private float currentExp_samplesPerSecond;
	public String m_bootloaderVersion;
	public boolean m_ControlRelayOn = false;
	private boolean b_experimentJustStarted;
	boolean b_currentRunningExp_onlyInternalSensors;
	private boolean b_expStoppedByInternalSensorTimer;

	private CDataBranch mFunctionBranch;
	private ArrayList<CDataBranch> mFunctionBranchesArray = new ArrayList<CDataBranch>();
	private Timer m_UpdateInternalSensorsTimer;
	private int currentSampleCountForInternalSensorTimer;
	private int maxSampleCountForInternalSensorTimer;
	/**
	 * Stays -1 until the first time delta record of a run sets it.
	 */
	private long m_FirstManualTimeStamp = -1;
	private int mInternalSensorDataPacketSize;
	private int mInternalTimerRate;
	private int m_numOfCellsToAllocate = 0;

	private String mAutoSaveFilePath;
	private String mLastAutoSaveFileName;

	private short m_NumberOfViews = 0;
	CDataManager m_dataManager = null;
	/**
	 * Parallel arrays of 50 entries filled by getNumberOfInputViewsEntries: entry n gives the
	 * sensor list position and view index of view entry n.
	 */
	short m_Index2ViewIndex[] = new short[50];
	short m_Index2SensorIndex[] = new short[50];
	ArrayList<ILogger> m_loggers = new ArrayList<ILogger>();
	
	class FileAndFolderName
	{
		String m_fileName;
		String m_folderName;

		FileAndFolderName(String fileName, String folderName)
		{
			m_fileName = fileName;
			m_folderName = folderName;
		}
	}

	class ExperimentDataS
	{
		SensorData XData = null;
		SensorData YData = null;
	}
	
	/**
	 * One X/Y data pair per slot, at most 50 slots.
	 */
	ExperimentDataS m_ExperimentData[] = new ExperimentDataS[50];
	
	public static class ExperimentInterval
	{
		ExperimentInterval(float timeInterval,double timeMultiplier, short defaultUnit)
		{
			this.TimeInterval=timeInterval;
			this.TimeMultiplier=timeMultiplier;
			this.DefaultUnit=defaultUnit;
		}
		public final float TimeInterval;
		final double TimeMultiplier;
		
		public final short DefaultUnit;
	}

	private Location mLastReceivedLocation;

	int pendingSaves = 0;
	

	private CMainWindow.enSerializeExpResult lastSerializeSituation = CMainWindow.enSerializeExpResult.e_save_data_dialog_pos;

	private static CLogic m_instance = null;

	private AS_createCSVfileFromTableContent as_createCSVfileFromTableContent;
	AS_DeserializeExperiment as_deserializeExperiment;
	private AS_FunctionCalc as_functionCalc;
	AS_SerializeExperiment as_serializeExperiment;


	private CLogic()  	{
		m_dataManager = CDataManager.getInstance(this);
	}

	short getNumberOfViews()
	{
		return m_NumberOfViews;
	}

	public static CLogic getInstance()	{
		// Creation is not synchronized; after release() the next call builds a new instance.
		if (m_instance == null)
			m_instance = new CLogic();
		
		return m_instance;
	}
	
	public static void release() {
		m_instance = null;
	}

	public CMainWindow getMainWindow() {
		return m_mainWindow;
	}

	
	CLabMateLogger createBlackBoxLogger()
	{
		// Only one logger is created here; later calls return the first entry.
		if(m_loggers.size()==0)
		{
			CLabMateLogger logger=new CLabMateLogger(this);
			m_loggers.add(logger);
		}	
		return (CLabMateLogger )m_loggers.get(0);
	}
	
	public CDeviceHandShake getBlackBoxLoggerLastKnownHandshake(int deviceIndex)
	{
		// An index outside the logger list gives null instead of throwing.
		if(deviceIndex<0||deviceIndex>=m_loggers.size())
			return null;
		
		return ((CLabMateLogger )m_loggers.get(deviceIndex)).getLastKnownHandshake();
	}

	public void initTimingParams() {
		CDataManager.getInstance(this).initTimingParams();
	}
	
	public void ConvertAndStoreTiming(CTimingInfo infoObj) {
		
		ShouldAddAndVal addAndVal = CDataManager.getInstance(this).CalculateLabMateTimingValue(infoObj,m_mainWindow.homeWin.m_expSetupDialog.getTimingTriggerConfigartion());
		// A null result means this timing sample is not stored.
		if (addAndVal == null) {
			return;
		}
		
		if (addAndVal.m_shouldAdd) {
			// Timing data always goes to slot 0, with X as the running sample index.
			m_ExperimentData[0].XData.add(m_ExperimentData[0].XData.getProcessedDataSize());
			m_ExperimentData[0].YData.add_updateMinMax((float) addAndVal.mConvertedVal);	
			
			UpdateNewDataPhotogate();
		}
	}
	

	/**
	 * Pairs a converted timing value with whether it should be stored.
	 */
	static class ShouldAddAndVal{
		
		ShouldAddAndVal(double aConvertedVal,boolean aShouldAdd)
		{
			mConvertedVal = aConvertedVal;
			m_shouldAdd = aShouldAdd;
		}
		double mConvertedVal = 0d;
		boolean m_shouldAdd = false;
	}
	
	boolean ConvertAndStore_1_64(ArrayList<float[]> aDataBuffer, int aOffset, int aSampleCount) {
		
		// With a trigger active nothing is stored, and false lets the caller tell that apart from
		// a stored buffer.
		if (LabmatesHandler.isHasTrigger()) {
			return false;
		}

		int bufSize=aDataBuffer.size();
		for(int j=0;j<bufSize;j++) { 
			int offset=aOffset;
			int mSampleCount=aSampleCount;	
			int totalChunkSize=aDataBuffer.get(j).length;
			// A chunk shorter than aSampleCount limits how many samples are taken from it; e.g.
			// offset 100, count 5 and chunk length 3 store X values 100, 101 and 102.
			mSampleCount=Math.min(totalChunkSize, mSampleCount);
			
			for(int curSampleInDataArr=0;curSampleInDataArr<mSampleCount;curSampleInDataArr++)
			{
				// Buffer j feeds experiment slot j; buffers beyond the 50 slots, or whose slot is
				// null, are dropped.
				if (j < m_ExperimentData.length && m_ExperimentData[j] != null) {
					m_ExperimentData[j].XData.add(offset+curSampleInDataArr);
					m_ExperimentData[j].YData.add_updateMinMax(aDataBuffer.get(j)[curSampleInDataArr]);
				}
			}
		}
		return true;
	}


	void insertTimeDeltaRecord(int sensorIdx)
	{
		long timeDelta;
		// The first record of a sensor resets the shared reference time, so each later record
		// holds milliseconds since it; e.g. first at 10000 ms, next at 12500 ms stores 2500.
		if(m_ExperimentData[sensorIdx].XData.getProcessedDataSize()==0)
		{
			m_FirstManualTimeStamp= System.currentTimeMillis();
			timeDelta=0;
		}
		else
		{
			timeDelta=System.currentTimeMillis()-m_FirstManualTimeStamp;
		}
		
		m_ExperimentData[sensorIdx].XData.add(m_ExperimentData[sensorIdx].XData.getProcessedDataSize());
		m_ExperimentData[sensorIdx].YData.add(timeDelta);
	}

	
	ValueChangedMinMaxEnum insertManualRecord(int sensorIdx, float value)
	{
		// X is the running index, so manual records are numbered 0, 1, 2 and so on.
		m_ExperimentData[sensorIdx].XData.add(m_ExperimentData[sensorIdx].XData.getProcessedDataSize());
		return m_ExperimentData[sensorIdx].YData.add_updateMinMax(value);
	}

	
	private void initNewExperiment()
	{
		currentExp_samplesPerSecond = CHomeWindow.RateInSamplesPerSecond( m_mainWindow.homeWin.getExperimentRate() );
		
		m_mainWindow.mTableView.b_experimentJustStarted = true;
		b_experimentJustStarted = true;
		
		b_currentRunningExp_onlyInternalSensors = m_mainWindow.homeWin.isRunningOnlyWithInternalSensors();

		m_mainWindow.draw4MeterViewsFromScratch();
		
		CMainWindow.mHandler.sendEmptyMessage( 75 );

		if(m_mainWindow.m_GoogleMapsStatus == 0 ) //No use of GoogleMaps in this machine
			CMainWindow.mHandler.sendEmptyMessage( 100 );

		if (m_mainWindow.getExperimentNameEditTextStr().length() == 0)
		{
			Message msg = Message.obtain();
			msg.what= 46;
			msg.obj=getCurrentDataFolder().getFolderName();
			CMainWindow.mHandler.sendMessage(msg); //Send the folder name that just started as a format to display
		}
	}

	void startExperimentForInternalSensorsOnly(ExperimentInterval aInterval)
	{
		m_NumberOfViews = 0;
		initNewExperiment();
		
		startInternalSensorsTimer(aInterval);
	}
	
	public void StopExperiment()
	{
		if (b_currentRunningExp_onlyInternalSensors)	{
			stopInternalSensorsTimer();
			b_expStoppedByInternalSensorTimer=true;
			// Message 2 is the same one onExperimentStoppedAck posts; for a run driven by the
			// internal timer it is posted locally after 100 ms.
			CMainWindow.mHandler.sendEmptyMessageDelayed(2,100L);
		} 
		// The stop command goes to the devices in every case, internal-only runs included.
		LabmatesHandler.getInstance().sendStop();
	}

	public void onExperimentStoppedAck() {
		CMainWindow.mHandler.sendEmptyMessage(2);
	}
	
	private short getNumberOfInputViewsEntries()
	{
		short numOfViews = 0;
		// Flattens every selected view of each enabled, non-camera sensor into the two parallel
		// arrays. E.g. sensor 0 with views 2 and 5, sensor 1 disabled, and sensor 2 with view 1
		// give sensor indexes {0,0,2}, view indexes {2,5,1} and a count of 3. More than 50 views
		// overruns the arrays.
		for(int i=0; i<m_mainWindow.homeWin.m_sensorsList.size();i++)
		{
			CHomeWindow.SensorNameAndStatus sensor=m_mainWindow.homeWin.m_sensorsList.get(i);
			if (!sensor.m_isEnabled)
				continue;

			EnumSensors sensorType = sensor.m_userSensorId;
			
			if (sensorType == EnumSensors.DEVICE_INTERNAL_CAMERA)
				continue;
				
			for(int j=0; j< m_mainWindow.homeWin.m_sensorsList.get(i).m_selectedViews.size();j++)
			{
				// The sensor index is the position in m_sensorsList, disabled entries included, so
				// it can index that list directly.
				m_Index2SensorIndex[numOfViews] = (short)i;
				m_Index2ViewIndex[numOfViews] = m_mainWindow.homeWin.m_sensorsList.get(i).m_selectedViews.get(j).shortValue();
				numOfViews++;
			}
		}
		return numOfViews;
	}

	public short refreshNumberOfInputViewsEntries()
	{	
		m_NumberOfViews = getNumberOfInputViewsEntries();
		return m_NumberOfViews;
	}

	void rumTimingTriggeringCmd()
	{
		if (m_loggers.size() > 0)
		{
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters((short) 15));
		}
		
	}
	void runCMd(final CHomeWindow.enConfigurationMode aMode)
	{
		initNewExperiment();

		// With no logger only the local experiment state is initialized.
		if(m_loggers.size()>0) {
			// Einstein1 at 100000 samples per second shows the offline run dialog before the start
			// command is sent.
			if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1 && getMainWindow().homeWin.getExperimentRate() == EnumExperimentRate.RATE_CODE_100000_PER_SECOND) {
				getMainWindow().showOfflineRunDialog(true);
			}
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters((short) 1));
			
			// A partial wake lock keeps the CPU running while recording; it is acquired only after
			// a logger got the start command.
			PowerManager pm = (PowerManager) m_mainWindow.getSystemService(Context.POWER_SERVICE);
			CMainWindow.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiLAB:DoNotDimScreen");
			CMainWindow.wakeLock.acquire();

		}
	}
	void stopCMd()
	{
		if(m_loggers.size()>0)
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters( (short)5 ) );
	}
	boolean snapShotCMd()
	{
		if(m_loggers.size()>0) {
			int sensorPos=getInstance().getMainWindow().m_sensorTypeAndIndex.m_sensorsListIndex;
			// A selected sensor index past the end of the list posts message 87 and fails without
			// sending the snapshot command.
			if(getMainWindow().homeWin.m_sensorsList.size()<=sensorPos){
				CMainWindow.mHandler.sendEmptyMessage(87);
				return false;
			}
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters((short) 18));
		}
		else
			return false;
		return true;
	}

	void downloadLoggerDataCMd()
	{
		if(m_loggers.size()>0)
		{
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters( (short)25 ) );
			getMainWindow().showDownloadProgressDialog();
		}
	}
	
	void autoManualCMd(boolean autoManual)
	{
		if(m_loggers.size()>0)
		{
			CMiLabDef.CommandParameters aCommandParameters = new CMiLabDef.CommandParameters( (short)19 );
			aCommandParameters.AutoDetectMode=autoManual;
			m_loggers.get(0).SendCmd(aCommandParameters);
		}
	}
	void setSplashWindow(ASplashActivity mainWindow)
	{
		// Only one of the splash and main window references is held at a time.
		m_mainWindow=null;
		m_splashActivity=mainWindow;
	}

	public ASplashActivity getSplashWindow()	{
		return m_splashActivity;
	}

	void setMainWindow(CMainWindow mainWindow)
	{
		m_splashActivity = null;
		m_mainWindow = mainWindow;
	}
	
	private void UpdateNewDataPhotogate()
	{
		if (m_mainWindow.GetGraphWindow() == null)
			return;

		if (CGraphWindow.sMultiLogIsRunningFetching )
		{
			CDataFolder df = getCurrentDataFolder();
			
			// We want to update location info even when the 'time' for graph update has not come yet,
			// since we want the GPS points to be recorded as often as possible
			if(df!=null&&df.hasGpsSensorData())
			{
				if ( m_mainWindow.getGpsWindow() != null )
				{
					Location loc = m_mainWindow.getGpsWindow().getLastLocation();
					df.addLocationDataToFolder(loc);

					Message msg = Message.obtain();
			        msg.obj = loc;
			        msg.what = 101;
			        CMainWindow.mHandler.sendMessage(msg);
				}
			}

			// The flag is cleared before redrawing, so a request set during the redraw is kept for
			// the next pass.
			if( isTimeToUpdateData() ) { 
				setTimeToUpdateData(false);
				
				boolean UpdateAxisRange = m_mainWindow.GetGraphWindow().UpdateNewData();
				
				m_mainWindow.mTableView.updateTable();
				
				//for each sensor update its meter
				if( m_mainWindow.getMeterView1().getWidth() > 0 )
					m_mainWindow.getMeterView1().Update(UpdateAxisRange);
				if( m_mainWindow.getMeterView2().getWidth() > 0 )	
					m_mainWindow.getMeterView2().Update(UpdateAxisRange);
				if( m_mainWindow.getMeterView3().getWidth() > 0 )
					m_mainWindow.getMeterView3().Update(UpdateAxisRange);
				if( m_mainWindow.getMeterView4().getWidth() > 0 )
					m_mainWindow.getMeterView4().Update(UpdateAxisRange);
			}

			// Cleared after the first pass of a running fetch, so the just-started state lasts for
			// one update.
			b_experimentJustStarted = false;
		}
		
	}
	
	public void UpdateNewData(boolean justCallRender, int sensorNumber)
	{
		if (m_mainWindow.GetGraphWindow() == null)
			return;

		// justCallRender forces a pass even when no fetch is running.
		if (CGraphWindow.sMultiLogIsRunningFetching || justCallRender)
		{
			// In manual sampling mode internal sensor data is not inserted here.
			if (m_mainWindow.homeWin.getLastConfigurationMode() != CHomeWindow.enConfigurationMode.e_manualSampling)
				insertInternalSensorsData(sensorNumber, false);

			if( isTimeToUpdateData() ) { 
				setTimeToUpdateData(false);
				
				boolean UpdateAxisRange = m_mainWindow.GetGraphWindow().UpdateNewData();
				
				m_mainWindow.mTableView.updateTable();

				//for each sensor update its meter
				if( m_mainWindow.getMeterView1().getWidth() > 0 )
					m_mainWindow.getMeterView1().Update(UpdateAxisRange);
				if( m_mainWindow.getMeterView2().getWidth() > 0 )	
					m_mainWindow.getMeterView2().Update(UpdateAxisRange);
				if( m_mainWindow.getMeterView3().getWidth() > 0 )
					m_mainWindow.getMeterView3().Update(UpdateAxisRange);
				if( m_mainWindow.getMeterView4().getWidth() > 0 )
					m_mainWindow.getMeterView4().Update(UpdateAxisRange);
			}

			b_experimentJustStarted = false;
		}
	}
	
	void UpdateNewDataPlayBack()
	{
		// Playback redraws without checking whether a fetch is running.
		if (m_mainWindow.GetGraphWindow() == null)
			return;

		if( isTimeToUpdateData() ) 
		{ 
			setTimeToUpdateData(false);
			
			boolean UpdateAxisRange = m_mainWindow.GetGraphWindow().UpdateNewData();
			
			m_mainWindow.mTableView.updateTable();

			//for each sensor update its meter
			if( m_mainWindow.getMeterView1().getWidth() > 0 )
				m_mainWindow.getMeterView1().Update(UpdateAxisRange);
			if( m_mainWindow.getMeterView2().getWidth() > 0 )	
				m_mainWindow.getMeterView2().Update(UpdateAxisRange);
			if( m_mainWindow.getMeterView3().getWidth() > 0 )
				m_mainWindow.getMeterView3().Update(UpdateAxisRange);
			if( m_mainWindow.getMeterView4().getWidth() > 0 )
				m_mainWindow.getMeterView4().Update(UpdateAxisRange);
		}

		b_experimentJustStarted = false;
	}
	
	void highlightGraph()
	{
		if(m_mainWindow.m_LegendClickedPlotKey >= 0) //-1 means nothing is highlighted
			m_mainWindow.GetGraphWindow().highlightPlot();
		
	}
	
	void unHighlightGraph()
	{
		if(m_mainWindow.m_LegendClickedPlotKey == -1)
			m_mainWindow.GetGraphWindow().unHighlightPlot();
	}
	
	private boolean isTimeToUpdateData() {
		return timeToUpdateData;
	}


	synchronized void setTimeToUpdateData(boolean timeToUpdateData) {
		this.timeToUpdateData = timeToUpdateData;
	}
	
	
	boolean createMilabSdCardFolder() {
		boolean res = true;
		
		if (!checkThatSdCardOk(true, true))
			return false;
		
		File filesDir = new File(CDataManager.filesExternallFolderPath);
		// mkdir creates only the last directory level, so a missing parent makes this fail; an
		// existing folder counts as success.
		if (!filesDir.exists()) {
			if (!filesDir.mkdir()) {
				res =false;
			}
		}
		return res;
	}
	
	boolean createMilabAttachmentsFolder() {
		boolean res = true;
		
		if (!checkThatSdCardOk(true, true))
			return false;
		
		File filesDir = new File(CDataManager.filesAttachmentsFolderPath);
		if (!filesDir.exists()) {
			if (!filesDir.mkdir()) {
				res =false;
			}
		}
		return res;
	}
	
	private synchronized void increasePendingSaves() {
		pendingSaves++;
	}
	
	
	private synchronized void decreasePendingSaves() {
		pendingSaves--;
		// Clamping keeps an extra decrease from leaving the count negative, which would stop a
		// later save from ever bringing it back to zero.
		if (pendingSaves<0) {
			pendingSaves=0;//this should never happen
		}
		// The progress dialog is dismissed only when the last outstanding save is released.
		if (pendingSaves==0) {
			m_mainWindow.dismissPendingSavesProgressDialogAndChangePlayState();
		}
	}

	private void deleteAutoSavedFile()
	{
		// The name is cleared after deletion so the same file is not deleted twice.
		deleteFile(mLastAutoSaveFileName);
		mLastAutoSaveFileName = "";
	}

	void SerializeExperiment(CMainWindow.enSerializeExpFrom from)
	{
		// Auto save runs silently: no toolbar change, no pending save counted
		if (from != CMainWindow.enSerializeExpFrom.e_auto_save)
		{
			m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expSerialized_started);
			if (as_serializeExperiment != null)
				as_serializeExperiment.cancel(true);
			increasePendingSaves();
			m_mainWindow.homeWin.changeRunBtnImageAndStateAccordingToMilabState();
		}
		// The x-axis plot index is captured when the task is built, on the calling thread.
		as_serializeExperiment = new AS_SerializeExperiment(m_mainWindow.GetGraphWindow().getXAxisPlotIndex());
		as_serializeExperiment.execute(from);
	}

	void cancelSerializeExperiment()
	{
		// cancel returns false when the task already finished or cannot be cancelled, so only a
		// successful cancel releases its pending save here. SerializeExperiment must have created
		// the task first.
		if (!as_serializeExperiment.cancel(true))
			Toast.makeText(CMainWindow.getAppContext(), R.string.dialog_save_file_cancellation_late_toast, Toast.LENGTH_SHORT).show();
		else
			decreasePendingSaves();
		// The toolbar goes to the failed state whether or not the cancel came in time.
		m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expSerialized_failed);
	}

	void DeserializeExperiment(String fileName)
	{
		if (as_deserializeExperiment != null)
			as_deserializeExperiment.cancel(true);
		// Files are always looked up in the external files folder.
		as_deserializeExperiment = new AS_DeserializeExperiment(new FileAndFolderName(fileName, CDataManager.filesExternallFolderPath));
		as_deserializeExperiment.execute();
	}
}
