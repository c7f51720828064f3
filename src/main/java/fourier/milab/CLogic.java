/*
 * Collects experiment data in one shared instance: samples from the logger, from the timing path
 * and from internal sensors become X/Y SensorData buffers, one pair per input channel. The graph,
 * table and up to four meters are redrawn only when the timeToUpdateData flag has been set since
 * the last redraw. Logger commands go as numbered CommandParameters to the first entry of
 * m_loggers. Background tasks export the table to CSV, compute function branches, write the
 * workspace as tagged binary records and read such files back, older object-stream formats
 * included, bringing back the previous workspace when a read fails. setMainWindow must be called
 * before most methods, since they use m_mainWindow without a null check, and
 * allocateExperimentDataInAdvance must size the channel buffers before any sample is stored.
 */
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
import android.os.Environment;
import com.albeBex.Utils;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.BufferedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimerTask;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import com.talvatra.lab_mate.EnumConnectionType;
import java.io.BufferedWriter;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.io.EOFException;
import android.os.Bundle;
import android.util.Log;
import fourier.milab.CMainWindow.enSerializeExpFrom;
import fourier.milab.CMainWindow.enSerializeExpResult;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import com.google.android.gms.maps.model.LatLng;
import fourier.milab.CMainWindow.en_toolBarStateChangeReason;
import fourier.milab.CMiLabDef.enDataOrigen;

/**
 * Reached through getInstance; the constructor is private, so the instance from getInstance is the
 * one whose fields (loggers, channel buffers, running tasks) the whole app sees until release()
 * drops it.
 */
public class CLogic
{
	private static final String TAG = "fourier.milab.CLogic";
	/**
	 * Error codes returned by AS_FunctionCalc.doInBackground and passed to
	 * reactUponAddFunctionStatus: 1 no folder, 2 folder without branches, 3 a needed branch is
	 * missing, 4 a range shorter than two samples, 5 an unknown function code or an equivalence
	 * point asked for a non-pH branch.
	 */
	private static final int ADD_FUNCTION_ERROR_NO_DATA_FOLDER = 1;
	private static final int ADD_FUNCTION_ERROR_EMPTY_DATA_FOLDER = 2;
	private static final int ADD_FUNCTION_ERROR_NO_CURSOR = 3;
	static final int ADD_FUNCTION_ERROR_NOT_ENOUGH_INDEXES_ON_BRANCH = 4;
	private static final int ADD_FUNCTION_ERROR_UNKNOWN_FUNCTION = 5;

	/**
	 * Success value that AS_FunctionCalc.onPostExecute compares its result with; any other value
	 * removes the new branch and reports the error.
	 */
	static final int ADD_FUNCTION_SUCCESSFUL = 0;

	/**
	 * Only version the tagged-record reader accepts: doInBackground sends a record file to
	 * DeserializeFileVersion_4 only when its version record holds this value, and
	 * writeExperiment2File writes the same number as a literal.
	 */
	private static final short CURRENT_FILE_VERSION = 4;
	/**
	 * Tag ids of the records in an experiment file. writeExperiment2File writes the same numbers
	 * as literals and DeserializeFileVersion_4 declares local copies, so changing one value here
	 * means changing it in both places to keep files readable.
	 */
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
	/**
	 * Language codes with the same values as the literals in isLangRussian, isLangFranch and
	 * isLangHebrew, which pick the CSV text encoding; "iw" and "he" both count as Hebrew.
	 */
	private static final String LOCALE_FRANCH = "fr";
	private static final String LOCALE_HEBREW1 = "iw";
	private static final String LOCALE_HEBREW2 = "he";
	private static final String LOCALE_RUSSIAN = "ru";

	/**
	 * Set by setMainWindow and cleared by setSplashWindow; the two window references are never
	 * held at once.
	 */
	private CMainWindow m_mainWindow = null;	//pointer to main window class
	private ASplashActivity m_splashActivity;
	/**
	 * Redraw gate: an outside caller sets it with setTimeToUpdateData(true), and each Update*
	 * method clears it before redrawing, so one set causes at most one redraw however many samples
	 * arrive in between.
	 */
	private boolean timeToUpdateData;
	/**
	 * Sampling rate taken from the home window at initNewExperiment; startInternalSensorsTimer
	 * derives the timer period from it.
	 */
	private float currentExp_samplesPerSecond;
	public String m_bootloaderVersion;
	public boolean m_ControlRelayOn = false;
	/**
	 * True from initNewExperiment until the first pass through an update method ends.
	 */
	private boolean b_experimentJustStarted;
	/**
	 * Decides in StopExperiment whether the internal sensor timer has to be stopped as well.
	 */
	boolean b_currentRunningExp_onlyInternalSensors;
	/**
	 * Set by StopExperiment so that a timer tick already queued does no more updates; reset to
	 * false when a timer is started.
	 */
	private boolean b_expStoppedByInternalSensorTimer;

	/**
	 * Branch that receives the result of the last function calculation; AS_FunctionCalc writes it
	 * from its background thread.
	 */
	private CDataBranch mFunctionBranch;
	/**
	 * Earlier function result branches; doInBackground gives each of them the same min/max scale
	 * as the newly computed one.
	 */
	private ArrayList<CDataBranch> mFunctionBranchesArray = new ArrayList<CDataBranch>();
	/**
	 * Timer that feeds internal sensor data; null when no such timer runs, which lets
	 * startInternalSensorsTimer create a new one.
	 */
	private Timer m_UpdateInternalSensorsTimer = null;
	private int currentSampleCountForInternalSensorTimer;
	private int maxSampleCountForInternalSensorTimer;
	/**
	 * Wall-clock time in ms of the first timed manual record, -1 before any; insertTimeDeltaRecord
	 * measures later records from it.
	 */
	private long m_FirstManualTimeStamp = -1;
	/**
	 * Samples per timer tick, computed in startInternalSensorsTimer and passed to UpdateNewData on
	 * every tick.
	 */
	private int mInternalSensorDataPacketSize;
	private int mInternalTimerRate;
	/**
	 * Capacity given to each new X and Y SensorData in allocateExperimentDataInAdvance; set
	 * through setNumOfCellsToAllocate.
	 */
	private int m_numOfCellsToAllocate = 0;

	private String mAutoSaveFilePath;
	/**
	 * Name of the last completed auto-save file, with its ".sav" extension; explicit saves rename
	 * it to the experiment's ".mib" name, and clearing the workspace deletes it and empties this
	 * field.
	 */
	private String mLastAutoSaveFileName;

	/**
	 * Number of view entries found by the last refreshNumberOfInputViewsEntries;
	 * startExperimentForInternalSensorsOnly resets it to 0.
	 */
	private short m_NumberOfViews = 0;
	CDataManager m_dataManager = null;
	/**
	 * Parallel to m_Index2SensorIndex: entry n holds the selected view of the sensor stored there.
	 * Both arrays hold at most 50 entries; getNumberOfInputViewsEntries writes one entry per
	 * selected view with no size check, so a 51st view throws ArrayIndexOutOfBoundsException.
	 */
	short m_Index2ViewIndex[] = new short[50];
	/**
	 * Entry n holds the sensor's position in homeWin.m_sensorsList for view entry n.
	 */
	short m_Index2SensorIndex[] = new short[50];
	/**
	 * Connected loggers; every command method sends to index 0 only and does nothing when the list
	 * is empty.
	 */
	ArrayList<ILogger> m_loggers = new ArrayList<ILogger>();
	
	/**
	 * Base file name, without ".mib", and the folder it is read from, handed to
	 * AS_DeserializeExperiment; the folder decides whether the file opens as an archive item or as
	 * a temporary experiment.
	 */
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

	/**
	 * X and Y buffers of one input channel; X holds the sample number or offset, Y the measured
	 * value.
	 */
	class ExperimentDataS
	{
		SensorData XData = null;
		SensorData YData = null;
	}
	
	/**
	 * One slot per input channel, up to 50; initExperimentData fills the first slots and sets the
	 * rest to null, and ConvertAndStore_1_64 skips channels whose slot is null.
	 */
	ExperimentDataS m_ExperimentData[] = new ExperimentDataS[50];
	
	/**
	 * Sampling interval of a rate; startInternalSensorsTimer reads TimeInterval as seconds per
	 * sample, for example 0.01 for 100 samples per second.
	 */
	public static class ExperimentInterval
	{
		public final float TimeInterval;
		final double TimeMultiplier;
		public final short DefaultUnit;
		
		ExperimentInterval(float timeInterval, double timeMultiplier,  short defaultUnit)
		{
			TimeInterval = timeInterval;
			TimeMultiplier = timeMultiplier;
			DefaultUnit = defaultUnit;
		}
	}

	private Location mLastReceivedLocation;

	/**
	 * Count of explicit saves still running; only the synchronized increasePendingSaves and
	 * decreasePendingSaves change it.
	 */
	int pendingSaves = 0;
	

	/**
	 * Result of the previous save, kept by AS_SerializeExperiment.onPostExecute; an override
	 * confirmed after a delete-workspace save uses it to delete the workspace as well.
	 */
	private CMainWindow.enSerializeExpResult lastSerializeSituation = CMainWindow.enSerializeExpResult.e_save_data_dialog_pos;

	/**
	 * Created by the first getInstance call; release() sets it back to null so the next call
	 * builds a new instance.
	 */
	private static CLogic m_instance = null;

	/**
	 * Each of these tasks is cancelled before a new one of the same kind starts, so at most one of
	 * each kind runs.
	 */
	private AS_createCSVfileFromTableContent as_createCSVfileFromTableContent;
	AS_DeserializeExperiment as_deserializeExperiment;
	private AS_FunctionCalc as_functionCalc;
	AS_SerializeExperiment as_serializeExperiment;


	/**
	 * Binds the data manager to this instance; the data manager is passed this CLogic when asked
	 * for.
	 */
	private CLogic()  	{
		m_dataManager = CDataManager.getInstance(this);
	}

	short getNumberOfViews()
	{
		return m_NumberOfViews;
	}

	/**
	 * Creates the instance on first use, with no locking.
	 */
	public static CLogic getInstance()	{
		if (m_instance == null)
			m_instance = new CLogic();
		
		return m_instance;
	}
	
	/**
	 * Drops the shared instance; a later getInstance call builds a fresh one with empty loggers
	 * and buffers.
	 */
	public static void release() {
		m_instance = null;
	}

	public CMainWindow getMainWindow() {
		return m_mainWindow;
	}

	
	/**
	 * Creates the logger only when the list is empty, so repeated calls return the first logger
	 * instead of adding more; the cast assumes index 0 holds a CLabMateLogger.
	 */
	CLabMateLogger createBlackBoxLogger()
	{
		if(m_loggers.size()==0)
		{
			CLabMateLogger logger=new CLabMateLogger(this);
			m_loggers.add(logger);
		}	
		return (CLabMateLogger )m_loggers.get(0);
	}
	
	/**
	 * Returns null for an index outside the logger list instead of throwing.
	 */
	public CDeviceHandShake getBlackBoxLoggerLastKnownHandshake(int deviceIndex)
	{
		if(deviceIndex<0||deviceIndex>=m_loggers.size())
			return null;
		
		return ((CLabMateLogger )m_loggers.get(deviceIndex)).getLastKnownHandshake();
	}

	public void initTimingParams() {
		CDataManager.getInstance(this).initTimingParams();
	}
	
	/**
	 * The data manager converts the timing event with the home window's trigger configuration;
	 * null means there is nothing to store. An accepted value goes to channel 0 with X set to the
	 * sample count before the add, so the third stored value gets X = 2, and then the photogate
	 * display update runs.
	 */
	public void ConvertAndStoreTiming(CTimingInfo infoObj) {
		
		ShouldAddAndVal addAndVal = CDataManager.getInstance(this).CalculateLabMateTimingValue(infoObj,m_mainWindow.homeWin.m_expSetupDialog.getTimingTriggerConfigartion());
		if (addAndVal == null) {
			return;
		}
		
		// Only channel 0 receives timing data, so allocateExperimentDataInAdvance must have
		// created at least one channel.
		if (addAndVal.m_shouldAdd) {
			m_ExperimentData[0].XData.add(m_ExperimentData[0].XData.getProcessedDataSize());
			m_ExperimentData[0].YData.add_updateMinMax((float) addAndVal.mConvertedVal);	
			
			UpdateNewDataPhotogate();
		}
	}
	

	/**
	 * Result of a timing conversion: the converted value and whether it becomes a sample.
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
	
	/**
	 * Stores a block of samples, buffer j going to channel j, with X = aOffset + i. Each channel
	 * stores min(its chunk length, aSampleCount) samples: aOffset 100, aSampleCount 5 and a chunk
	 * of 3 values give X values 100, 101 and 102. Returns false, storing nothing, while a trigger
	 * is set in LabmatesHandler; otherwise true.
	 */
	boolean ConvertAndStore_1_64(ArrayList<float[]> aDataBuffer, int aOffset, int aSampleCount) {
		
		// While a trigger is set this path does not store samples, and the caller learns that from
		// the false result.
		if (LabmatesHandler.isHasTrigger()) {
			return false;
		}

		int bufSize=aDataBuffer.size();
		for(int j=0;j<bufSize;j++) { 
			int offset=aOffset;
			int mSampleCount=aSampleCount;	
			int totalChunkSize=aDataBuffer.get(j).length;
			// The shorter of the chunk and the requested count bounds the loop, so a short chunk
			// is never read past its end.
			mSampleCount=Math.min(totalChunkSize, mSampleCount);
			
			for(int curSampleInDataArr=0;curSampleInDataArr<mSampleCount;curSampleInDataArr++)
			{
				// Buffers beyond the 50 channel slots or without an allocated slot are dropped
				// without error.
				if (j < m_ExperimentData.length && m_ExperimentData[j] != null) {
					m_ExperimentData[j].XData.add(offset+curSampleInDataArr);
					m_ExperimentData[j].YData.add_updateMinMax(aDataBuffer.get(j)[curSampleInDataArr]);
				}
			}
		}
		return true;
	}


	/**
	 * Appends a time record to channel sensorIdx: the first record (empty X buffer) stores 0 and
	 * starts the clock; later ones store the ms elapsed since then. A first record at 5000 ms and
	 * a second at 5750 ms give Y values 0 and 750.
	 */
	void insertTimeDeltaRecord(int sensorIdx)
	{
		long timeDelta;
		// An empty buffer for this sensor resets the shared start time, even when another sensor
		// already has records.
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
		// Plain add: the time value does not change the buffer's min and max, unlike
		// insertManualRecord.
		m_ExperimentData[sensorIdx].YData.add(timeDelta);
	}

	
	/**
	 * Appends a manual value with X = its sample number and reports whether it changed the
	 * channel's min, max or both.
	 */
	ValueChangedMinMaxEnum insertManualRecord(int sensorIdx, float value)
	{
		m_ExperimentData[sensorIdx].XData.add(m_ExperimentData[sensorIdx].XData.getProcessedDataSize());
		return m_ExperimentData[sensorIdx].YData.add_updateMinMax(value);
	}

	
	/**
	 * Prepares the UI for a new run: stores the rate, marks the start, redraws the four meters and
	 * posts message 75. Message 100 is posted only when Google Maps is not used on the device, and
	 * message 46 with the current folder's name only when the experiment name field is empty.
	 */
	private void initNewExperiment()
	{
		currentExp_samplesPerSecond = CHomeWindow.RateInSamplesPerSecond( m_mainWindow.homeWin.getExperimentRate() );
		
		m_mainWindow.mTableView.b_experimentJustStarted = true;
		b_experimentJustStarted = true;
		
		b_currentRunningExp_onlyInternalSensors = m_mainWindow.homeWin.isRunningOnlyWithInternalSensors();

		m_mainWindow.draw4MeterViewsFromScratch();
		
		CMainWindow.mHandler.sendEmptyMessage( 75 );

		// A status of 0 means the device does not use Google Maps, which is the case that needs
		// message 100.
		if(m_mainWindow.m_GoogleMapsStatus == 0 ) //No use of GoogleMaps in this machine
			CMainWindow.mHandler.sendEmptyMessage( 100 );

		// An empty name field gets the folder name of the new run through the main window's
		// handler.
		if (m_mainWindow.getExperimentNameEditTextStr().length() == 0)
		{
			Message msg = Message.obtain();
			msg.what= 46;
			msg.obj=getCurrentDataFolder().getFolderName();
			CMainWindow.mHandler.sendMessage(msg); //Send the folder name that just started as a format to display
		}
	}

	/**
	 * Views are reset before initNewExperiment because the internal sensor run does not fill the
	 * view mapping; the timer starts last, after the UI has been prepared.
	 */
	void startExperimentForInternalSensorsOnly(ExperimentInterval aInterval)
	{
		m_NumberOfViews = 0;
		initNewExperiment();
		
		startInternalSensorsTimer(aInterval);
	}
	
	/**
	 * For an internal-sensor run the timer is stopped and the stop message (2) is posted 100 ms
	 * later, since no acknowledgement comes back for that case; the stop is sent to
	 * LabmatesHandler for every run, internal or not.
	 */
	public void StopExperiment()
	{
		if (b_currentRunningExp_onlyInternalSensors)	{
			stopInternalSensorsTimer();
			b_expStoppedByInternalSensorTimer=true;
			CMainWindow.mHandler.sendEmptyMessageDelayed(2,100L);
		} 
		LabmatesHandler.getInstance().sendStop();
	}

	/**
	 * Called when the device confirms the stop; posts the same message 2 as the delayed path in
	 * StopExperiment.
	 */
	public void onExperimentStoppedAck() {
		CMainWindow.mHandler.sendEmptyMessage(2);
	}
	
	/**
	 * Builds the view mapping: disabled sensors and the internal camera are skipped, and each
	 * selected view of any other sensor adds one entry. Enabled sensor 0 with two views, disabled
	 * sensor 1 and sensor 2 with one view give entries (0, v0), (0, v1), (2, v2) and a count of 3.
	 */
	private short getNumberOfInputViewsEntries()
	{
		short numOfViews = 0;
		for(int i=0; i<m_mainWindow.homeWin.m_sensorsList.size();i++)
		{
			CHomeWindow.SensorNameAndStatus sensor=m_mainWindow.homeWin.m_sensorsList.get(i);
			if (!sensor.m_isEnabled)
				continue;

			EnumSensors sensorType = sensor.m_userSensorId;
			
			// The camera has no data views, so it adds no entries even when selected.
			if (sensorType == EnumSensors.DEVICE_INTERNAL_CAMERA)
				continue;
				
			for(int j=0; j< m_mainWindow.homeWin.m_sensorsList.get(i).m_selectedViews.size();j++)
			{
				m_Index2SensorIndex[numOfViews] = (short)i;
				m_Index2ViewIndex[numOfViews] = m_mainWindow.homeWin.m_sensorsList.get(i).m_selectedViews.get(j).shortValue();
				numOfViews++;
			}
		}
		return numOfViews;
	}

	/**
	 * Stores the count in m_NumberOfViews as well as returning it, so getNumberOfViews sees the
	 * new value.
	 */
	public short refreshNumberOfInputViewsEntries()
	{	
		m_NumberOfViews = getNumberOfInputViewsEntries();
		return m_NumberOfViews;
	}

	/**
	 * Command 15 to the first logger; nothing is sent when no logger is connected.
	 */
	void rumTimingTriggeringCmd()
	{
		if (m_loggers.size() > 0)
		{
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters((short) 15));
		}
		
	}
	/**
	 * Starts a logged run: initNewExperiment runs even without a logger, while the start command
	 * (1) and the wake lock need one. An eEinstein1 tablet at the 100000-per-second rate first
	 * shows the offline-run dialog.
	 */
	void runCMd(final CHomeWindow.enConfigurationMode aMode)
	{
		initNewExperiment();

		if(m_loggers.size()>0) {
			// Only this device type at this rate gets the offline dialog; the start command is
			// sent in every case.
			if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1 && getMainWindow().homeWin.getExperimentRate() == EnumExperimentRate.RATE_CODE_100000_PER_SECOND) {
				getMainWindow().showOfflineRunDialog(true);
			}
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters((short) 1));
			
			// A partial wake lock keeps the CPU running during the run; it is kept in the static
			// CMainWindow.wakeLock, and this method does not release it.
			PowerManager pm = (PowerManager) m_mainWindow.getSystemService(Context.POWER_SERVICE);
			CMainWindow.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MiLAB:DoNotDimScreen");
			CMainWindow.wakeLock.acquire();

		}
	}
	/**
	 * Command 5 to the first logger, only when one is connected.
	 */
	void stopCMd()
	{
		if(m_loggers.size()>0)
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters( (short)5 ) );
	}
	/**
	 * Returns false without a logger, or when the sensor index chosen in the main window is past
	 * the end of the sensor list, in which case message 87 is posted; otherwise sends command 18
	 * and returns true.
	 */
	boolean snapShotCMd()
	{
		if(m_loggers.size()>0) {
			int sensorPos=getInstance().getMainWindow().m_sensorTypeAndIndex.m_sensorsListIndex;
			// An index equal to the list size is already out of range, hence <= rather than <.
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

	/**
	 * Command 25, then the download progress dialog; neither happens without a logger.
	 */
	void downloadLoggerDataCMd()
	{
		if(m_loggers.size()>0)
		{
			m_loggers.get(0).SendCmd(new CMiLabDef.CommandParameters( (short)25 ) );
			getMainWindow().showDownloadProgressDialog();
		}
	}
	
	/**
	 * Command 19 carries the auto-detect choice in its AutoDetectMode field.
	 */
	void autoManualCMd(boolean autoManual)
	{
		if(m_loggers.size()>0)
		{
			CMiLabDef.CommandParameters aCommandParameters = new CMiLabDef.CommandParameters( (short)19 );
			aCommandParameters.AutoDetectMode=autoManual;
			m_loggers.get(0).SendCmd(aCommandParameters);
		}
	}
	/**
	 * Clears the main window reference so that only the splash screen is held while it is shown.
	 */
	void setSplashWindow(ASplashActivity mainWindow)
	{
		m_mainWindow=null;
		m_splashActivity=mainWindow;
	}

	public ASplashActivity getSplashWindow()	{
		return m_splashActivity;
	}

	/**
	 * Clears the splash reference for the same reason: only one window is held at a time.
	 */
	void setMainWindow(CMainWindow mainWindow)
	{
		m_splashActivity = null;
		m_mainWindow = mainWindow;
	}
	
	/**
	 * Display update for timing (photogate) samples; runs only while multi-log fetching is on and
	 * the graph window exists. GPS points are recorded on every call, but the graph, table and
	 * meters are redrawn only when the update flag is set.
	 */
	private void UpdateNewDataPhotogate()
	{
		if (m_mainWindow.GetGraphWindow() == null)
			return;

		// Outside a fetching run nothing is recorded and b_experimentJustStarted keeps its value.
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

			// The flag is cleared before drawing so that a set arriving during the redraw is kept
			// for the next call rather than lost.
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

			// The first pass through this method ends the just-started state whether or not a
			// redraw happened.
			b_experimentJustStarted = false;
		}
		
	}
	
	/**
	 * Main update path for logged and timer data: runs while fetching or when justCallRender is
	 * true. Internal sensor data is inserted first, except in manual sampling, where values come
	 * from insertManualRecord; then the same gated redraw as the photogate path runs. sensorNumber
	 * is passed on as the packet size.
	 */
	public void UpdateNewData(boolean justCallRender, int sensorNumber)
	{
		if (m_mainWindow.GetGraphWindow() == null)
			return;

		if (CGraphWindow.sMultiLogIsRunningFetching || justCallRender)
		{
			// In manual sampling mode no timed data may be inserted, so the insert step is
			// skipped.
			if (m_mainWindow.homeWin.getLastConfigurationMode() != CHomeWindow.enConfigurationMode.e_manualSampling)
				insertInternalSensorsData(sensorNumber, false);

			// A meter with width 0 has not been laid out and is skipped; the graph's return value
			// tells the meters whether the axis range changed.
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
	
	/**
	 * Playback redraw: no fetching check, since recorded data is replayed, but the same update
	 * flag gates it.
	 */
	void UpdateNewDataPlayBack()
	{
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
	
	/**
	 * m_LegendClickedPlotKey is -1 when no legend entry is selected, so any key from 0 up
	 * highlights that plot.
	 */
	void highlightGraph()
	{
		if(m_mainWindow.m_LegendClickedPlotKey >= 0) //-1 means nothing is highlighted
			m_mainWindow.GetGraphWindow().highlightPlot();
		
	}
	
	/**
	 * Removes the highlight only once the legend key has gone back to -1.
	 */
	void unHighlightGraph()
	{
		if(m_mainWindow.m_LegendClickedPlotKey == -1)
			m_mainWindow.GetGraphWindow().unHighlightPlot();
	}
	
	private boolean isTimeToUpdateData() {
		return timeToUpdateData;
	}


	/**
	 * Synchronized so that sets from other threads are seen; the update methods read the flag and
	 * clear it right away.
	 */
	synchronized void setTimeToUpdateData(boolean timeToUpdateData) {
		this.timeToUpdateData = timeToUpdateData;
	}
	
	
	/**
	 * Returns false when external storage is not mounted or not writable, or when the folder
	 * cannot be created; an existing folder counts as success. mkdir creates only the last path
	 * element, so the parent must already exist.
	 */
	boolean createMilabSdCardFolder() {
		boolean res = true;
		
		if (!checkThatSdCardOk(true, true))
			return false;
		
		File filesDir = new File(CDataManager.filesExternallFolderPath);
		if (!filesDir.exists()) {
			// mkdir fails when a parent directory is missing; the result is reported through res,
			// not thrown.
			if (!filesDir.mkdir()) {
				res =false;
			}
		}
		return res;
	}
	
	/**
	 * Same checks as createMilabSdCardFolder, applied to the attachments folder that receives
	 * files handed over by other apps.
	 */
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
	
	/**
	 * Called once per explicit save started by SerializeExperiment.
	 */
	private synchronized void increasePendingSaves() {
		pendingSaves++;
	}
	
	
	/**
	 * Each finished or cancelled save lowers the count; it never goes below 0, and reaching 0
	 * dismisses the pending-saves dialog. With two saves running the first completion leaves 1 and
	 * the second dismisses the dialog.
	 */
	private synchronized void decreasePendingSaves() {
		pendingSaves--;
		if (pendingSaves<0) {
			pendingSaves=0;//this should never happen
		}
		if (pendingSaves==0) {
			m_mainWindow.dismissPendingSavesProgressDialogAndChangePlayState();
		}
	}

	String getLastAutoSaveFileName()
	{
		return mLastAutoSaveFileName;
	}

	/**
	 * deleteFile ignores a null or empty name, so this is also harmless when no auto-save exists.
	 */
	private void deleteAutoSavedFile()
	{
		deleteFile(mLastAutoSaveFileName);
		mLastAutoSaveFileName = "";
	}

	/**
	 * Starts a save task. The toolbar change, the cancellation of a running task and the
	 * pending-save count apply only to non-auto saves, so an auto-save does not stop a user save
	 * in progress. The task is given the graph's current X-axis plot index, which
	 * writeExperiment2File stores with each folder.
	 */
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
		// Every call replaces the task reference, so cancelSerializeExperiment always acts on the
		// newest save.
		as_serializeExperiment = new AS_SerializeExperiment(m_mainWindow.GetGraphWindow().getXAxisPlotIndex());
		as_serializeExperiment.execute(from);
	}

	/**
	 * Cancelling a task makes AsyncTask call onCancelled instead of onPostExecute, so the pending
	 * count is lowered here; when cancel returns false the save has already completed,
	 * onPostExecute has done or will do the decrease, and the user is told it was too late. The
	 * toolbar goes to the failed state in both cases.
	 */
	void cancelSerializeExperiment()
	{
		if (!as_serializeExperiment.cancel(true))
			Toast.makeText(CMainWindow.getAppContext(), R.string.dialog_save_file_cancellation_late_toast, Toast.LENGTH_SHORT).show();
		else
			decreasePendingSaves();
		m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expSerialized_failed);
	}

	/**
	 * Opens an experiment from the app's own files folder; a read still running is cancelled
	 * first.
	 */
	void DeserializeExperiment(String fileName)
	{
		if (as_deserializeExperiment != null)
			as_deserializeExperiment.cancel(true);
		as_deserializeExperiment = new AS_DeserializeExperiment(new FileAndFolderName(fileName, CDataManager.filesExternallFolderPath));
		as_deserializeExperiment.execute();
	}


        /**
         * Orders files by last-modified time, oldest first; equal times compare as 0.
         */
        @SuppressWarnings("rawtypes")
        private static class FileTimeStamp implements Comparable {

            @Override
            public int compareTo(Object another) {
                long timeToComp = ((FileTimeStamp)another).mLastModified;
                return mLastModified < timeToComp ? -1 : (mLastModified == timeToComp ? 0:1);     //ASCENDING order
            }

            long mLastModified;
            String mFileName;

            FileTimeStamp(File f) {
                mFileName = f.getName();
                mLastModified = f.lastModified();
            }
        }

    /**
     * Opens a file from the attachments folder, used for files handed over by other apps;
     * doInBackground marks such a read as a temporary experiment.
     */
    void deserializeExternalExperiment(String fileName){
        if(as_deserializeExperiment != null)
            as_deserializeExperiment.cancel(true);
        as_deserializeExperiment = new AS_DeserializeExperiment(new FileAndFolderName(fileName,CDataManager.filesAttachmentsFolderPath));
        as_deserializeExperiment.execute();
    }
    /**
     * When cancel fails the read has already completed and the archive item is left as it is; only
     * a successful cancel marks the item as cancelled.
     */
    void cancelDeserializeExperiment(){
        if(!as_deserializeExperiment.cancel(true)) {
            Toast.makeText(CMainWindow.getAppContext(),R.string.dialog_open_archive_cancellation_late_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        m_mainWindow.homeWin.getArchiveAdapter().openArchiveItemCanceled();
    }
    /**
     * Copies a stream into "<fileName>.mib": into the attachments folder when external storage is
     * writable, else into the app's private storage. "Lab1" becomes "Lab1.mib". The copy uses
     * 1024-byte chunks; a read error ends the copy early but the output is still closed. The input
     * stream is not closed here.
     */
    void saveInputStreamToFile(InputStream stream,String fileName){
        fileName += ".mib";
        FileOutputStream fos = null;
        // createFileOnAttachmentsFolder returns null when the attachments folder does not exist,
        // and then nothing is written.
        if(checkThatSdCardOk(true, true))
            fos = createFileOnAttachmentsFolder(fileName);
        else // save the file in internal memory - no SD card available
            try{
                fos = m_mainWindow.openFileOutput(fileName, Context.MODE_PRIVATE);
            }
            catch(FileNotFoundException e){
                ;
            }

        if(fos != null) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] data = new byte[1024];
            int count;
            try {
                // read returns -1 at the end of the stream; each chunk writes only the count
                // actually read, so the last partial chunk adds no stray bytes.
                while ((count = stream.read(data)) != -1)
                    bos.write(data, 0, count);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes a file by name: from the external files folder when external storage is writable,
     * else from app storage. The path is the folder path followed directly by the name, with no
     * separator added. A null or empty name does nothing.
     */
    static void deleteFile(String fileToDelete){
        boolean sdCardExist = checkThatSdCardOk(true, true);
        if(fileToDelete != null && fileToDelete.length() > 0){
            if(sdCardExist)
                deleteExternalFile(CDataManager.filesExternallFolderPath + fileToDelete);
            else
                deleteInternalFile(fileToDelete);
        }
    }

    private int getNextSecondaryPlotColor(){ return CMiLabDef.getNextSecondaryPlotColor(); }
	/**
	 * Minimum of the first size values; returns 0 when size is larger than the array. {3, 1, 2}
	 * with size 2 gives 1.
	 */
	static float getMinFromFloatArray(float[] floatArray, int size) {
		float min = 0;
		
		// A size larger than the array returns the starting 0 instead of reading past its end.
		if (floatArray.length < size)
			return min;
		min = floatArray[0];
		for (int i = 0; i < size; i++) {
			if (floatArray[i] < min) {
				min = floatArray[i];
			}
		}
		return min;
	}

	/**
	 * Maximum of the first size values; returns 0 when size is larger than the array. {3, 1, 2}
	 * with size 2 gives 3.
	 */
	static float getMaxFromFloatArray(float[] floatArray, int size) {
		float max = 0;
		
		if (floatArray.length < size)
			return max;
		max = floatArray[0];
		for (int i = 0; i < size; i++) {
			if (floatArray[i] > max) {
				max = floatArray[i];
			}
		}
		return max;
	}

	/**
	 * Gives a new function branch the source's rate, experiment time, units, graph visibility,
	 * data manager and sensor range, and makes the source its father sync branch by key.
	 */
	private void copySimilarValsToFuctionBranch(CDataBranch branch, CDataBranch functionBranch) {
		functionBranch.m_experimentTime = branch.m_experimentTime;
		functionBranch.m_enRate = branch.m_enRate;
		
		functionBranch.setDefaultUnitPrefix(branch.getBaseUnitPrefix(), branch.getBaseUnitPrefixVal(),
											branch.getDefaultUnitPrefix(), branch.getDefaultUnitPrefixVal());
		functionBranch.DisplayedOnGraph = branch.DisplayedOnGraph;
		functionBranch.setUnit(branch.getUnit());
		functionBranch.m_dataManager = branch.m_dataManager;
		// The father link is stored as a key, not an index, so it still holds after branches are
		// reordered or removed.
		functionBranch.setFatherSyncBranchKey(branch.getBranchKey());
		functionBranch.setSensorMinVal(branch.getSensorMinVal());
		functionBranch.setSensorMaxVal(branch.getSensorMaxVal());
		
	}

	/**
	 * Returns null when no folder exists, so callers must handle an empty workspace.
	 */
	CDataFolder getCurrentDataFolder(){
		if(m_dataManager.getNumDataFolders()>0)
			return m_dataManager.getCurrentDataFolder();
		return null;
	}
	/**
	 * Needs at least two folders; with fewer it returns null and a Fourier calculation fails with
	 * error 1.
	 */
	private CDataFolder getPreviousDataFolder(){
		if(m_dataManager.getNumDataFolders()>1)
			return m_dataManager.getPreviousDataFolder();
		return null;
	}

	/**
	 * Replaces each character of charsToReplace in turn. Each character is passed to
	 * String.replaceAll as a regular expression, so a metacharacter such as '.' matches any
	 * character, and '$' or '\' in replacementChar are read as replacement syntax.
	 */
	public static String replaceAllOccurencesOfChars(String baseValue, String charsToReplace, String replacementChar){
		String replacedVal = baseValue;
		for(int i = 0 ; i<charsToReplace.length(); i++ )
			replacedVal = replacedVal.replaceAll(Character.toString(charsToReplace.charAt(i)), replacementChar);
		return replacedVal;
	}

	/**
	 * Literal variant: String.replace matches each character as plain text. The byte array is
	 * decoded with the platform default charset.
	 */
	private static String replaceAllOccurencesOfChars(String baseValue, byte[] charsToReplace, String replacementChar){
		String replacedVal = baseValue;
		String charsToReplaceStr = new String(charsToReplace);
		for(int i = 0 ; i<charsToReplaceStr.length(); i++ )
			replacedVal = replacedVal.replace(Character.toString(charsToReplaceStr.charAt(i)), replacementChar);
		return replacedVal;
	}

	/**
	 * External storage must be mounted; then the write check wins when asked for, and the read
	 * check is used only when write is not asked for. With both false a mounted card is enough.
	 * Every caller here passes (true, true), so in effect this checks for mounted and writable
	 * storage.
	 */
	private static boolean checkThatSdCardOk(boolean checkWriteAbility, boolean checkReadAbility){
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(!sdCardExist) // simple case when SD card does not exist - we can return
			return false;
		else { // media is available, we are just checking if it can be used for read/write operation
			File sdCardLocation = Environment.getExternalStorageDirectory(); // check the general security settings for read/write availability
			if(checkWriteAbility) return sdCardLocation.canWrite();
			else
			if(checkReadAbility) return sdCardLocation.canRead();
			else return true;
		}
	}

	/**
	 * Renames inside the external files folder; succeeds only when the rename works, the new file
	 * exists and the old name is gone afterwards. Returns false when the folder is missing or the
	 * old file does not exist.
	 */
	static boolean renameFile(String oldFileName, String newFileName){
		File oldFile = getExperimentFileObject(oldFileName);
		File newFile = getExperimentFileObject(newFileName);
		if(oldFile == null || newFile == null)
			return false;
		File sdCardFolder = oldFile.getParentFile();
		// The old file's parent is the files folder itself, checked again here before renaming.
		if(sdCardFolder != null && sdCardFolder.exists() && oldFile.exists())
		{   if( oldFile.renameTo( newFile ) )
				if(newFile.exists())
				{oldFile.delete();
				if(!oldFile.exists())
					return true;}
		}
		return false;
	}

	/**
	 * Builds the File without creating it; returns null when the external files folder does not
	 * exist.
	 */
	private static File getExperimentFileObject(String fileName){
		File sdCardFolder;
		try{
			sdCardFolder = new File(CDataManager.filesExternallFolderPath);
			if(sdCardFolder.exists()){
				File newFile = new File(sdCardFolder + File.separator, fileName);
				return newFile;
			}
		}
		catch(Exception ex){
		}
		return null;
	}
	/**
	 * Opens the file for writing in the external files folder, truncating existing content;
	 * returns null when the folder is missing or the open fails.
	 */
	private FileOutputStream createFileOnSdCard(String fileName){
		File newFile = getExperimentFileObject(fileName);
		if(newFile == null)
			return null;
		FileOutputStream fos;
	    try {
		     // false means the file is truncated, not appended to, so an older file of the same
		     // name is fully replaced.
		     fos = new FileOutputStream(newFile, false /*appending? no*/);
		     return fos;
	    } catch(Exception ex){
	    	;
	    }
	    return null;
	}
	/**
	 * Like createFileOnSdCard but in the attachments folder; returns null when that folder is
	 * missing.
	 */
	private FileOutputStream createFileOnAttachmentsFolder(String fileName){
		File attachmentsFolder;
		try{
			attachmentsFolder = new File(CDataManager.filesAttachmentsFolderPath);
			if(attachmentsFolder.exists()){
				File newFile = new File(attachmentsFolder + File.separator, fileName);
				FileOutputStream fos = new FileOutputStream(newFile, false);
				return fos;
			}
		}
		catch(Exception ex){
		}
		return null;
	}
	/**
	 * Checks only the external files folder; an exception is printed and counted as not existing.
	 */
	private boolean isFileAlreadyExist(String fileName){
		try {
            File newFile = new File(CDataManager.filesExternallFolderPath, fileName);
            return newFile.exists();

	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	return false;
		}
	}
	/**
	 * Builds the File without checking that it exists.
	 */
	File getFileFromSdCard(String fileName){
		try {
            File newFile = new File(CDataManager.filesExternallFolderPath, fileName);
            return newFile;

	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	return null;
		}
	}
    public File getFileFromBluetoothFolder(String fileName){
        return new File(CDataManager.filesAttachmentsFolderPath, fileName);
    }
	/**
	 * Returns null on any failure, such as a missing file, so callers test for null instead of
	 * catching.
	 */
	private FileInputStream getFileInputStream(String filesFolderPath, String fileName){
	    try {
			File datafolderFile = new File(filesFolderPath, fileName);
		    FileInputStream fin = new FileInputStream(datafolderFile);
		    return fin;
		} catch(Exception ex){
		}
		return null;
	}


	/**
	 * Names of the files in the external files folder, oldest first; null when the folder is
	 * missing or empty.
	 */
	static String[] getMilab_dataFileNamesFromSd(){
	  String[] milab_dataFileNamesFromSd = null;
	  File dataFolderFileList = new File(CDataManager.filesExternallFolderPath);
	  File[] filesList = dataFolderFileList.listFiles();
	  if(filesList != null && filesList.length > 0)
	  {
		  milab_dataFileNamesFromSd = new String[filesList.length];
          FileTimeStamp[] fileNamesWithTimestamps = new FileTimeStamp[filesList.length];
		  for(int i = 0;i< filesList.length;i++)
			 fileNamesWithTimestamps[i] = new FileTimeStamp(filesList[i]);
		  // FileTimeStamp.compareTo gives ascending last-modified order.
		  Arrays.sort(fileNamesWithTimestamps);		//ASCENDING order
          for(int i =0;i<filesList.length;i++)
              milab_dataFileNamesFromSd[i] = fileNamesWithTimestamps[i].mFileName;
	  }
	  return milab_dataFileNamesFromSd;
	}

	/**
	 * Lists files in the app's private storage, used when no external storage is usable.
	 */
	String[] getMilabFilesFromInternalMemory(){
		return  this.m_mainWindow.getApplicationContext().fileList();
	}

	/**
	 * Removes the text from the last dot on; a dot at index 0 is not taken as an extension.
	 * "run.2.mib" gives "run.2", ".mib" stays ".mib" and "run" stays "run".
	 */
	static String removeExtension(String filePathOrFileName){
		int i=0;
		for( i = filePathOrFileName.length()-1; (i>0) && (filePathOrFileName.charAt(i) != '.') ; i--){}
		 if(i > 0)
			return (filePathOrFileName.substring(0, i)); 
		 return filePathOrFileName;
	}
	/**
	 * Returns the extension with its dot, from the last dot on: "a.mib" gives ".mib". A name with
	 * no dot after index 0 gives null.
	 */
	static String getExtension(String filePathOrFileName){
		int i=0;
		for( i = filePathOrFileName.length()-1; i>0  ; i--)
			if(filePathOrFileName.charAt(i) == '.')
				break;
		 if(i > 0)
            return (filePathOrFileName.substring(i, filePathOrFileName.length())); //last dot is part of the extension requested!!
		 return null;
	}

	/**
	 * Reads the old object-stream files, which may come from another app: only the listed classes
	 * are resolved, and no proxy class.
	 */
	private static class RestrictedObjectInputStream extends ObjectInputStream {
		/**
		 * Class names that resolveClass accepts; names are compared as Class.getName returns them,
		 * so float[] appears as "[F".
		 */
		private final List<String> mAllowedClasses;

		RestrictedObjectInputStream(InputStream in, List<String> allowedClasses) throws IOException {
			super(in);
			mAllowedClasses = allowedClasses;
		}

		/**
		 * Every class descriptor in the stream, superclass descriptors included, passes here
		 * before its class is loaded, so a name not in the list stops the read with
		 * InvalidClassException.
		 */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!mAllowedClasses.contains(desc.getName()))
				throw new InvalidClassException(desc.getName(), "class not expected in this file");
			return super.resolveClass(desc);
		}

		/**
		 * Dynamic proxies are never part of these files, so any proxy descriptor is rejected
		 * outright.
		 */
		@Override
		protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
			throw new InvalidClassException("proxy class not expected in this file");
		}
	}

	/** What the old experiment formats hold: float arrays, lists of floats and the data origin. */
	private static final List<String> OLD_FORMAT_CLASSES = Arrays.asList("[F", ArrayList.class.getName(),
			Float.class.getName(), Number.class.getName(), Enum.class.getName(),
			CMiLabDef.enDataOrigen.class.getName());

	/**
	 * Reads a display name from a stream. A first short of 0 marks a model experiments file, which
	 * needs an experiment-type short and then the display-name marker 1 before the string. Any
	 * other start, including -1 left by a failed stream open, is read as tagged records: six
	 * header bytes are skipped, then records are scanned until tag 1 is found. Returns null when
	 * nothing matches.
	 */
	static String getDisplayNameFromMilabFile(InputStream stream){
        ObjectInputStream objInputStream = null;
        DataInputStream dis = null;
        short modelExpFpecifier = -1; //if it stays -1 the stream is not read as a model experiments file
        //Display name retrieval of mib files is supported in milab model files and in older data files
        try {
            // the display name is stored as a String, which is read without resolving any class
            objInputStream = new RestrictedObjectInputStream(stream, Collections.<String>emptyList());
            // The short is read from the object stream's block data; a failure here leaves the
            // specifier at -1 and sends the stream to the record reader.
            modelExpFpecifier = objInputStream.readShort(); //model experiments!!
        } catch(IOException ex){
            ex.printStackTrace();
        }
        // Only 0 selects the model-file reader; every other value goes to the record reader.
        if(modelExpFpecifier == 0) //meaning: model experiments file. Supported display name retrieval for those model files
        {
            try {
                objInputStream.readShort(); //experiment type
                // The third short must be the display-name marker 1; any other marker returns null
                // without reading further.
                if(objInputStream.readShort() != 0x0001 /*DISPLAY_NAME*/)
                    return null;
                return (String) objInputStream.readObject();
            } catch(Exception ex){
                ex.printStackTrace();
            }
            finally {
                try {
                    objInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Record tag that holds the display name in the record format.
            int param = 1; //DISPLAY_NAME

            try {
                dis = new DataInputStream(stream);
                byte[] blockbuf;

                // Skips an int and a short ahead of the first record.
                Utils.reverseInt(dis.readInt());// CIRCLE_TITLE_LENGTH
                dis.readShort();
                while(dis.available() > 0)
                {
                    // Each record is a tag short and a size int, both byte-reversed.
                    int field_param = Utils.reverseShort(dis.readShort());
                    int size = Utils.reverseInt(dis.readInt());
                    // A display-name record holds a length int and that many UTF-8 bytes. "Lab" is
                    // stored as tag 1, size 7, length 3, then the three bytes.
                    if(field_param == param)
                    {
                        int field_length = Utils.reverseInt(dis.readInt());
                        blockbuf = new byte[field_length];
                        dis.readFully(blockbuf, 0, field_length);
                        return new String(blockbuf,"UTF-8");
                    }
                    else if (size > 0) // skip any field that is not the display name
                        dis.skip(size);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
            finally {
                if(dis != null)
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return null;
    }

	/**
	 * Reads the display name from a record file by path, starting at the first byte. A file from
	 * writeExperiment2File starts with the version record (tag 0, size 2), which is skipped by its
	 * size, and the next record, tag 1, holds the name. Scanning stops at the first display name,
	 * at the end of the data, or at a record whose size is larger than what remains.
	 */
	static String getDisplayNameFromMilabFile(String zeroVersionMilabFileName){
		DataInputStream dis = null;
		FileInputStream fis = null;
        try{
            fis = new FileInputStream(zeroVersionMilabFileName);
        } catch(FileNotFoundException fnf){
            fnf.printStackTrace();
            return null;
        }
        int field_param;
        int size;
        String displayName = null;
        byte[] blockbuf;
        try {
            try{
                dis = new DataInputStream(fis);
            } catch(OutOfMemoryError out){
                out.printStackTrace();
                return null;
            }
            try{
                // Stops as soon as a name is found, so later records are never read.
                while(displayName == null && dis.available() > 0)
                {
                    field_param = Utils.reverseShort(dis.readShort());
                    size = Utils.reverseInt(dis.readInt());
                    // A size larger than the bytes left means a truncated or foreign file; the
                    // scan stops with whatever was found.
                    if(dis.available() < size)
                        break;
                    if( field_param == 1 ) // 1 is the display_name
                    {
                        int field_length = Utils.reverseInt(dis.readInt());
                        blockbuf = new byte[field_length];
                        dis.readFully(blockbuf, 0, field_length);
                        displayName = new String(blockbuf,"UTF-8");
                    }
                    else
                        dis.skipBytes(size);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return displayName;
        }
        finally{
            if(dis != null)
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
	}

	/**
	 * An index with no logger counts as already disconnected and returns true.
	 */
	boolean disconnectFromLogger(int displayedLoggerIndex){
		if(m_loggers.size()<=displayedLoggerIndex)
			return true;
		return (m_loggers.get(displayedLoggerIndex).disconnect());
	}

	/**
	 * True when branchKey is one of the folder's six location branch keys; false for a null folder
	 * or a folder without location data.
	 */
	static boolean isLocationKey(CDataFolder folder, int branchKey){
        return folder != null && (folder.getLocationData() != null) &&
                ( (folder.getLocationData().Key_locationAltitude == branchKey)
                        ||(folder.getLocationData().Key_locationBearing == branchKey)
                        ||(folder.getLocationData().Key_locationLatitude == branchKey)
                        ||(folder.getLocationData().Key_locationLongitued == branchKey)
                        ||(folder.getLocationData().Key_locationSpeed == branchKey)
                        ||(folder.getLocationData().Key_locationTime == branchKey)
          );
	}

    /**
     * Context.deleteFile takes a bare file name in app storage, not a path.
     */
    static boolean deleteInternalFile(String fileName){
        Context context = CMainWindow.getAppContext();
        return context.deleteFile(fileName);
    }

    /**
     * Returns false for a missing file; true only when the file is gone after delete. Any
     * exception counts as failure.
     */
    private static boolean deleteExternalFile(String fileName){
        try {
            File fi = new File(fileName);
            if (!fi.exists())
                return false;
            fi.delete();
            return !fi.exists(); // file should not exist at this point - return TRUE
        } catch(Exception ex){return false; }
    }

    /**
     * Deletes every app-storage file whose name contains the substring; the result is that of the
     * last matching delete, and false when nothing matched.
     */
    static boolean deleteInternalExperimentFiles(String fileNameSubstr){
        boolean fileDeleted = false;
        Context context = CMainWindow.getAppContext();
        File folder = context.getFilesDir();
        File [] filesInDirectoryList = folder.listFiles();
        // The substring may match several files; all are deleted.
        for (File fileInDir:filesInDirectoryList){
            if(fileInDir.getName().contains(fileNameSubstr))
                fileDeleted = deleteInternalFile(fileInDir.getName()); // Context.deleteFile expects a bare file name
        }
        return fileDeleted;
    }

    /**
     * Same as deleteInternalExperimentFiles for a folder path; the path is joined to each name
     * with no separator, so it must end with one.
     */
    static boolean deleteExternalExperimentFiles(String filesPath,String fileNameSubstr){
        boolean fileDeleted = false;
        File folder = new File(filesPath);
        File [] filesInDirectoryList = folder.listFiles();
        // The result reflects only the last matching file.
        for (File fileInDir:filesInDirectoryList){
            if(fileInDir.getName().contains(fileNameSubstr))
                fileDeleted = deleteExternalFile(filesPath+fileInDir.getName());
        }
        return fileDeleted;
    }

    /**
     * True as soon as one ".mib" file name contains the substring.
     */
    static boolean checkIfThereIsMiLabFile(String filesPath,String fileNameSubstr){
        File folder = new File(filesPath);
        File [] filesInDirectoryList = folder.listFiles();
        for (File fileInDir:filesInDirectoryList){
            if(fileInDir.getName().contains(fileNameSubstr)  && fileInDir.getName().endsWith(".mib"))
                return true; // found one !
        }
        return false;
    }


    /**
     * Timer period in ms is max(10, 1000 / samples per second): 50 per second gives 20 ms, 1000
     * per second gives 10 ms. Samples per tick is the period divided by the interval in ms,
     * truncated: 0.02 s at 20 ms gives 1, 0.001 s at 10 ms gives 10. A timer that is already
     * running is kept, though the counters are reset.
     */
    private void startInternalSensorsTimer(ExperimentInterval expIntProp)
    {
        /*Timer to bring data to logger from internal sensors.*/

        mInternalTimerRate = (int)Math.max(10.0f, 1000.0f / currentExp_samplesPerSecond);

        //Get the milab measuring speed - and according to that calculate the sensor's data packet size
        mInternalSensorDataPacketSize = (int)(1.0f/(expIntProp.TimeInterval*1000.0f)*mInternalTimerRate);

        // Cleared before scheduling so that the first tick is not skipped by a flag left from the
        // previous stop.
        b_expStoppedByInternalSensorTimer = false;
        currentSampleCountForInternalSensorTimer = 0;
        maxSampleCountForInternalSensorTimer = m_mainWindow.numOfSamplesOfCurrentSetup();

        // A new Timer is created only when none exists; stopInternalSensorsTimer sets the field
        // back to null after cancelling.
        if(m_UpdateInternalSensorsTimer == null) {
            m_UpdateInternalSensorsTimer = new Timer();
            if (CLogic.getInstance().getMainWindow().m_startOfExp == 0)
                CLogic.getInstance().getMainWindow().m_startOfExp = System.currentTimeMillis();
            // Runs at once and then every mInternalTimerRate ms on the Timer's own thread, not the
            // UI thread.
            m_UpdateInternalSensorsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // StopExperiment sets this flag, so a tick that was already queued does not
                    // insert more data.
                    if (!b_expStoppedByInternalSensorTimer)
                        /* We are reading data from NON time Sensor (like accelerometer seneosors) */
                        UpdateNewData(false, mInternalSensorDataPacketSize);
                }
            }, 0, mInternalTimerRate);
        }
    }
    /**
     * A cancelled Timer cannot be scheduled again, so the field is set to null to make the next
     * start create a new one.
     */
    void stopInternalSensorsTimer(){
        if(m_UpdateInternalSensorsTimer != null) {
            m_UpdateInternalSensorsTimer.cancel();
            m_UpdateInternalSensorsTimer = null;
        }
    }

    /**
     * Clears the workspace. The auto-saved file is deleted first; with makeBackup the data manager
     * keeps a copy for revertToBackupData, otherwise any old copy is cleared; then all folders and
     * branches are removed.
     */
    void deleteAllBranchesAndFolders(boolean makeBackup){
        deleteAutoSavedFile();
        CDataManager dataManager = CDataManager.getInstance(this);
        if(makeBackup)
            dataManager.makeBackupOfData();
        else
            dataManager.clearBackupData();
        dataManager.deleteAllData();
    }

    /**
     * Cuts every branch of the current folder to the sample matching the video position, so
     * playback shows only data up to that moment; X and Y get the same last index so their lengths
     * match.
     */
    void resetLastDataIndexOnArrayOnAllBranchesToMatchTimePassedOnMediaPlayer(float mediaPlayerPos){
        for(CDataBranch branch : getCurrentDataFolder().getDataBranches()){
            // The index depends only on the position, so every branch gets the same value.
            int matchingIndex = m_mainWindow.GetGraphWindow().findMatchingXIndexToMediaPlayerPos(mediaPlayerPos);
            branch.XArray.setLastDataIndexOnArray(matchingIndex);
            branch.YArray.setLastDataIndexOnArray(matchingIndex);
        }
    }

    /**
     * Same as the video variant with a given index; a larger index than the data holds is not
     * checked here.
     */
    void resetLastDataIndexOnArrayOnAllBranchesToGivenIndex(int index){
        for(CDataBranch branch : getCurrentDataFolder().getDataBranches()){
            branch.XArray.setLastDataIndexOnArray(index);
            branch.YArray.setLastDataIndexOnArray(index);
        }
    }

    /**
     * Fills a function setup from the graph state. Returns false when there is no folder, no
     * displayed plot, or no source branch. With one plot that plot's branch is used; with more,
     * the branch under cursor 1. Both G indexes get the index of that branch in the current
     * folder.
     */
    boolean setPropertiesBasedOnCursors(CFunctionsSetupDialog.FunctionSetup functionSetup, int FunctionIndex, double a, double b, double c) {
        CDataFolder currentDataFolder = getCurrentDataFolder();
        if (currentDataFolder == null) {
            return false;
        }

        final boolean bAssembleToArea = true;
        final boolean bGetOnlyPlotBranches = false;

        final int num = CLogic.getInstance().getMainWindow().GetGraphWindow().getDisplayedGraphPlotsNum(bAssembleToArea,
                bGetOnlyPlotBranches);

        if (num < 1) {
            return false;
        }

        CDataBranch branch = null;

        // With a single plot no cursor is needed to choose the branch.
        if (num == 1) {
            branch = CLogic.getInstance().getMainWindow().GetGraphWindow().GetFirstDisplayedBranch();
        } else {
            branch = m_mainWindow.GetGraphWindow().m_Cursor1Data.m_CursorBranch;
        }

        if (branch == null) {
            return false;
        }

        functionSetup.xAxisIndex = CFunctionsSetupDialog.folderIndexOfPlot(m_mainWindow.GetGraphWindow(), m_mainWindow.GetGraphWindow().getXAxisPlotIndex());

        CFunctionsSetupDialog.DefaultFunctionProps functionProps = null;

        // The default name and unit describe two branches; when cursor 2 has no branch the source
        // branch is used for both.
        if (m_mainWindow.GetGraphWindow().m_Cursor2Data.m_CursorBranch != null) {
            CDataBranch branch2 = m_mainWindow.GetGraphWindow().m_Cursor2Data.m_CursorBranch;
            functionProps = CFunctionsSetupDialog.getInstance(m_mainWindow).getDefaultFunctionProperties(FunctionIndex,
                    branch.getBranchName(), branch.getUnit(), branch2.getBranchName(), branch2.getUnit(), a, b, c);
        } else {
            functionProps = CFunctionsSetupDialog.getInstance(m_mainWindow).getDefaultFunctionProperties(FunctionIndex,
                    branch.getBranchName(), branch.getUnit(), branch.getBranchName(), branch.getUnit(), a, b, c);
        }

        functionSetup.functionName = functionProps.name;
        functionSetup.functionUnit = functionProps.unit;

        functionSetup.argument_A = a;
        functionSetup.argument_B = b;
        functionSetup.argument_C = c;

        // Both operands point to the same branch; two-branch functions need G2Index changed by the
        // caller.
        functionSetup.G1Index = functionSetup.G2Index = currentDataFolder.getDataBranchIndex_byKey(branch.m_key);

        // The range comes from the cursors only when both are placed; otherwise it covers the
        // whole branch.
        if (m_mainWindow.GetGraphWindow().m_Cursor1Data.m_CursorBranch != null && m_mainWindow.GetGraphWindow().m_Cursor2Data.m_CursorBranch != null) {
            functionSetup.startIndex = m_mainWindow.GetGraphWindow().m_Cursor1Data.m_SampleIndex;
            functionSetup.endIndex = m_mainWindow.GetGraphWindow().m_Cursor2Data.m_SampleIndex;

            // Cursors placed right to left are swapped: samples 40 and 10 give the range 10..40.
            if (functionSetup.startIndex > functionSetup.endIndex) {
                int temp = functionSetup.startIndex;

                functionSetup.startIndex = functionSetup.endIndex;
                functionSetup.endIndex = temp;
            } else if (functionSetup.startIndex == functionSetup.endIndex) {
                // Cursors on the same sample select from there to the end: both on 25 in a
                // 100-sample branch give 25..99.
                functionSetup.endIndex = branch.XArray.getProcessedDataSize() - 1;
            }

        } else {
            // Without two cursors the range is the whole branch, 0 to the last sample.
            functionSetup.startIndex = 0;
            functionSetup.endIndex = branch.XArray.getProcessedDataSize() - 1;
        }

        return true;
    }

    /* Asynchronic CSV creation Task */
    void async_createCSVfileFromTableContent(String i_fileName) {
        // A running export is cancelled with interrupt before a new one starts, so only the newest
        // writes the file.
        if (as_createCSVfileFromTableContent != null) { // cancel the previous one if exists
            as_createCSVfileFromTableContent.cancel(true);
        }

        as_createCSVfileFromTableContent = new AS_createCSVfileFromTableContent();
        as_createCSVfileFromTableContent.execute(i_fileName);
    }

    /**
     * cancel(false) does not interrupt; the flag makes the row loop stop after its current row.
     * The rows built so far are still written, and onCancelled runs instead of onPostExecute, so
     * no dialog opens.
     */
    void cancelCSVAsyncTask() {
        as_createCSVfileFromTableContent.cancel(false);
        as_createCSVfileFromTableContent.cancelBackgroundProcess();
    }

    /**
     * Exports the table as CSV. onPreExecute copies the table's size and mode on the UI thread;
     * doInBackground reads cells through the table adapter and writes them in an encoding chosen
     * by the device language; onPostExecute offers to open the file.
     */
    private class AS_createCSVfileFromTableContent extends AsyncTask<String, Integer, Boolean> {

        /**
         * Set by cancelBackgroundProcess and read after each row.
         */
        private boolean b_canceled = false;

        private CTableView mTableView;
        private int mTitleAmount;
        private int mColumnsAmount;
        private int mRowsAmount;
        private CHomeWindow.enConfigurationMode mLastConfigurationMode;

        void cancelBackgroundProcess() {
            b_canceled = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Snapshotting the sizes on the UI thread keeps the row and column counts fixed while
            // the file is written, even if the table grows.
            mTableView = m_mainWindow.getTableView();
            mLastConfigurationMode = m_mainWindow.homeWin.getLastConfigurationMode();
            mTitleAmount = m_mainWindow.getTableView().getTitleAmount();
            mColumnsAmount = m_mainWindow.getTableView().getColumnsAmount();
            mRowsAmount = m_mainWindow.getTableView().getLastDataIndexOnTable() + 1; // last index + 1 gives the number of rows
        }

        @Override
        protected Boolean doInBackground(String... i_params) {

            FileOutputStream fos = null;
            BufferedWriter writer = null;
            try {

                // Without writable external storage the export fails and onPostExecute shows the
                // failure toast.
                if (checkThatSdCardOk(true, true) == false) {
                    return false;
                }

                // The file is created under the given name, but onPostExecute opens "tempCsv.csv",
                // so callers pass that name for the open dialog to show this file.
                fos = createFileOnSdCard(i_params[0]);
                if (fos == null) {
                    return false;
                }


                boolean b_saveWithBOM;

                // Russian, French and Hebrew use their Windows code pages without a BOM; every
                // other language uses UTF-8.
                if (isLangRussian() == true) {
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "WINDOWS-1251"));
                    b_saveWithBOM = false;
                } else if (isLangFranch() == true) {// french
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "WINDOWS-1252"));
                    b_saveWithBOM = false;
                } else if (isLangHebrew() == true) {// hebrew
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "WINDOWS-1255"));
                    b_saveWithBOM = false;
                } else {
                    // Only the UTF-8 file starts with the byte order mark U+FEFF, which marks the
                    // text as UTF-8 for programs that read it.
                    b_saveWithBOM = true;
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
                }

                DecimalFormat formatter = new DecimalFormat();
                char decimalSeparator = formatter.getDecimalFormatSymbols().getDecimalSeparator();
                // Comma-separated; values with a comma decimal separator get it turned into '.'
                // below, so the number is not split into two cells.
                char delimiter = ',';
                String valueString = "";


                String cellValue = "";

                // An empty cell is just the delimiter.
                String nultStringValue = valueString + delimiter;
                String fixedCellValue = valueString;

                String delimiterString = "" + delimiter;

                // Each line ends with CRLF and the next starts with an empty cell, so every row
                // has a leading empty column and a trailing comma. Two columns give "\r\n,Time
                // [s],Temp [C],\r\n,0,21.5,".
                String nextRowString = "\r\n" + String.valueOf(delimiter);

                StringBuilder final_stringBuilder = new StringBuilder();
                // The BOM is appended first so that it is the first character of the file.
                if (b_saveWithBOM)
                {
                    final_stringBuilder.append("\uFEFF");  //write the BOM string to the file
                }
                final_stringBuilder.append(nextRowString);

                // NOTE: column 1 is skipped in manual sampling mode
                // creates the first line - the 'titles' line
                for (int colIndex = 0; colIndex < mTitleAmount; ++colIndex) {
                    if (mLastConfigurationMode == CHomeWindow.enConfigurationMode.e_manualSampling && colIndex == 1) {
                        continue;
                    }

                    // Titles past the end of the title list, or a missing table, become empty
                    // cells so that the columns stay aligned with the data rows.
                    if ((mTableView.tableData == null) || (colIndex < 0) || (colIndex >= mTableView.tableData.mList_titles.size())) {
                        final_stringBuilder.append(nultStringValue);
                    } else {
                        cellValue = mTableView.tableData.mList_titles.get(colIndex).titleName;
                        if (cellValue.equals("") == true) {
                            final_stringBuilder.append(nultStringValue);
                        } else {
                            String cellUnitString = "";

                            // Column 1 takes its unit from the table's time unit; other columns
                            // ask the adapter, and a non-empty unit is added as " [unit]".
                            if (colIndex == 1) {
                                cellUnitString = mTableView.tableData.TimeunitName;
                            } else {
                                cellUnitString = mTableView.tableAdapter_data.getCellUnit(colIndex);
                            }

                            if (cellUnitString.equalsIgnoreCase("") == false) {
                                cellValue = cellValue + " [" + cellUnitString + "]";
                            }

                            final_stringBuilder.append(cellValue).append(delimiterString);
                        }
                    }
                }

                final_stringBuilder.append(nextRowString);


                // One line per table row, up to the last data index seen in onPreExecute.
                for (int rowIndex = 0; rowIndex < mRowsAmount; rowIndex++) {
                    //Write the rest of the rows
                    for (int colIndex = 0; colIndex < mColumnsAmount; ++colIndex) {
                        if (mLastConfigurationMode == CHomeWindow.enConfigurationMode.e_manualSampling && colIndex == 1) {
                            continue;
                        }
                        // A null cell becomes an empty cell; any other value has commas replaced
                        // by dots.
                        cellValue = mTableView.tableAdapter_data.getCellData(colIndex, rowIndex);

                        if (cellValue == null) {
                            final_stringBuilder.append(nultStringValue);
                        } else {
                            fixedCellValue = cellValue.replace(',', '.');
                            final_stringBuilder.append(fixedCellValue).append(delimiterString);
                        }
                    }

                    final_stringBuilder.append(nextRowString);

                    /* Memory management */
                    if (final_stringBuilder.length() > 60000) {
                        //Write to file the compiled string from table:

                        writer.write(final_stringBuilder.toString());
                        // Text is written out in parts once the builder passes 60000 characters,
                        // so a large table is not held in memory as one string.
                        final_stringBuilder.delete(0, final_stringBuilder.length());
                    }
                    // Progress goes to the dialog every 200 rows: rows 0, 200, 400 and so on.
                    if (rowIndex % 200 == 0) {
                        publishProgress(rowIndex);
                    }
                    // Checked after the row is complete, so the file never ends in the middle of a
                    // row.
                    if (b_canceled == true) {
                        break;
                    }
                }

                //Write to file the compiled string from table:
                writer.write(final_stringBuilder.toString());


            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {

                // Closing the writer also closes fos; the later flush and close of fos then throw,
                // and those exceptions are caught and printed.
                if (writer != null) {
                    try {
                        writer.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            m_mainWindow.updateProgressOnCsvDialog(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean booleanValue) {
            // The progress dialog is dismissed first whatever the result.
            super.onPostExecute(booleanValue);

            if (m_mainWindow.exportToCsvDialog != null) {
                m_mainWindow.exportToCsvDialog.dismiss();//dismiss progressBar
            }

            // On success the export dialog is shown; its neutral button is enabled only when an
            // installed activity can open the CSV intent.
            if (booleanValue) {

                Intent intent = null;

                // Opens the fixed name "tempCsv.csv", not the name given to execute.
                intent = m_mainWindow.getIntentToOpenCsvFile(getFileFromSdCard("tempCsv.csv")); //Getting the generated file

                if (intent != null) {
                    PackageManager packageManager = m_mainWindow.getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // queryIntentActivities returns an empty list when no app can open the file.
                    final boolean isIntentSafe = activities.size() < 1 ? false : true;

                    m_mainWindow.alertDialog_ExportFile.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL)
                                    .setEnabled(isIntentSafe);
                        }
                    });

                    m_mainWindow.alertDialog_ExportFile.show();
                } else {
                    Toast.makeText(m_mainWindow, m_mainWindow.getResources().getString(R.string.failed_to_create_the_csv_file), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(m_mainWindow, m_mainWindow.getResources().getString(R.string.failed_to_create_the_csv_file), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* Function Calc Async */

    void async_functionCalc(CFunctionsSetupDialog.FunctionSetup i_functionSetup) {

        // A running calculation is cancelled with interrupt, so its onCancelled removes its
        // partial branch before the new one starts.
        if (as_functionCalc != null) {
            as_functionCalc.cancel(true);
        }

        as_functionCalc = new AS_FunctionCalc(i_functionSetup);
        as_functionCalc.execute();
    }

    /**
     * cancel(false) does not interrupt; the flag is what isCanceled returns to the math functions
     * this task passes itself to.
     */
    void cancelFunctionCalcAsyncTask() {
        as_functionCalc.cancel(false);
        as_functionCalc.cancelBackgroundProcess();
    }

	/**
	 * Async task that calculates a function branch from the selected data branches
	 */
	class AS_FunctionCalc extends AsyncTask<Void, Integer, Integer> {

        /**
         * Folder and branches chosen in onPreExecute on the UI thread; doInBackground only reads
         * them.
         */
        CDataFolder mDataFolder;
        CDataBranch mCurrentBranch1, mCurrentBranch2;
        private boolean b_canceled = false;

        /**
         * Branch indexes within the folder, as filled by setPropertiesBasedOnCursors; an X-axis
         * index of -1 means the branch's own X values.
         */
        private int m_Branch1PlotIndex, m_Branch2PlotIndex, m_BranchXAxisPlotIndex;
        private int startIndex, endIndex, mFunctionCode;

        private final int LIMIT_CROSSED_IN_ROW = 4;

        CFunctionsSetupDialog.FunctionSetup m_functionSetup;
        // the branch made by this task for its result, null until createFunctionBranch runs
        private CDataBranch mNewFunctionBranch;

        /**
         * Copies the setup and orders the range so that startIndex <= endIndex; equal indexes stay
         * equal, and onPreExecute widens them. A null setup leaves all fields at 0 or null.
         */
        AS_FunctionCalc(CFunctionsSetupDialog.FunctionSetup i_functionSetup) {
            if (i_functionSetup != null) {
                m_Branch1PlotIndex = i_functionSetup.G1Index;
                m_Branch2PlotIndex = i_functionSetup.G2Index;
                m_BranchXAxisPlotIndex = i_functionSetup.xAxisIndex;

                // Reversed input such as 80..30 is stored as 30..80.
                if (i_functionSetup.startIndex < i_functionSetup.endIndex) {
                    startIndex = i_functionSetup.startIndex;
                    this.endIndex = i_functionSetup.endIndex;
                } else {
                    startIndex = i_functionSetup.endIndex;
                    this.endIndex = i_functionSetup.startIndex;
                }


                // The dialog's function index is turned into the code the switch in doInBackground
                // uses.
                mFunctionCode = CMainWindow.functionIndexToFunctionCode(i_functionSetup.functionIndex);
                m_functionSetup = i_functionSetup;
            }
        }

        boolean isCanceled() {
            return b_canceled;
        }

        void cancelBackgroundProcess() {
            b_canceled = true;
        }

        void doProgress(int progress) {
            publishProgress(progress);
        }

        /**
         * Picks the data folder: code 19 reads from the previous folder, every other code from the
         * current one. Equal start and end are widened to the branch's last sample, and the
         * progress bar maximum is set to the range length when it is positive.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // With fewer than two folders getPreviousDataFolder returns null, and doInBackground
            // then reports error 1.
            if (mFunctionCode == 19) {
                mDataFolder = getPreviousDataFolder(); // function code 19 works on the previous data folder
            } else {
                mDataFolder = getCurrentDataFolder();
            }

            if (mDataFolder != null) {
                // Init branches from the chosen DataFolder:
                mCurrentBranch1 = mDataFolder.getDataBranch_byIndex(m_Branch1PlotIndex);

                // Widening needs the branch; a missing branch is reported as error 3 in
                // doInBackground.
                if (mCurrentBranch1 != null) {
                    if (startIndex == endIndex) {
                        endIndex = mCurrentBranch1.getNumOfSamples() - 1;
                    }
                }

                // A range of 30..80 gives a progress maximum of 50; a range of 0 keeps the
                // previous maximum.
                int diff = endIndex - startIndex;
                if (diff > 0) {
                    m_mainWindow.currentFunctionCalcProgressMax = diff;
                    m_mainWindow.FunctionCalcDialog_ProgressBar.setMax(m_mainWindow.currentFunctionCalcProgressMax);
                }

                mCurrentBranch2 = mDataFolder.getDataBranch_byIndex(m_Branch2PlotIndex);
            }
        }

		/**
		 * Checks the inputs in order, creates the result branch for every code but 20, runs the
		 * chosen function, then scales the result to the source plot. Returns 0 or one of the
		 * error codes 1 to 5, which onPostExecute reports; the checks come before any branch is
		 * created, so an early failure adds nothing to the folder.
		 */
		@Override
		protected Integer doInBackground(Void... similar) {
			// for graphic scaling
			CGraphPlot plot;
			// Scale Y (left) axis
			boolean ToScale = true;
			int LogOffset = 0;
			int errorCode = 0;
			
			// The checks follow the ADD_FUNCTION_ERROR codes: 1 no folder, 2 empty folder, 3 no
			// source branch, 4 range under two samples.
			if (mDataFolder == null) {
				errorCode = 1;
				return errorCode;
			}

			if (mDataFolder.GetNumberOfBranches() < 1) {
				errorCode = 2;
				return errorCode;
			}

			if (null == mCurrentBranch1) {
				errorCode = 3;
				return errorCode;
			}

			// A range needs at least two samples; 30..30 returns 4 when onPreExecute could not
			// widen it.
			if (endIndex - startIndex < 1) {
				errorCode = 4;
				return errorCode;
			}
			
			//create new branch for function (not for the equivalence point)
			if (mFunctionCode != 20) {
				// Fourier reads its source from the previous folder, but its result branch is
				// created in the current folder, and onPostExecute draws that folder.
				if (mFunctionCode == 19) {
					//Fourier function adds its result to the current data folder
					mDataFolder = getCurrentDataFolder();
				}
				// Kept in the outer field mFunctionBranch, which the function cases fill.
				mFunctionBranch = createFunctionBranch(mCurrentBranch1, mDataFolder);		

			}
			// With a chosen X-axis branch the X values already carry their own scale, so the
			// interval is 1; otherwise it is the source rate's seconds per sample.
			float timeInterval;
			if (m_BranchXAxisPlotIndex != -1)
				timeInterval = 1;
			else {
				timeInterval = CMiLabDef.GetExperimentInterval(mCurrentBranch1.m_enRate).TimeInterval; 
			}
			// Localized "square" text passed to the regression functions for their fit labels.
			String sSquare = m_mainWindow.getResources().getString(R.string.square);
			// Each function case takes X values from the chosen X-axis branch's Y array, or from
			// the source branch's X array when no X-axis branch is set.
			switch (mFunctionCode) {
			case 0: // linear regression
			{
				//put result to the mFunctionBranch
				String label = CMathFunctions.curveFitLinearRegression(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								timeInterval,
								new SectionIndexes(startIndex, endIndex), mFunctionBranch.YArray, mFunctionBranch.XArray, sSquare, false);
				mFunctionBranch.setBranchName(label, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 1: // polynomial regression
			{
				String nameLabel = CMathFunctions.CurveFitPolynomialRegression(this, mCurrentBranch1.YArray,
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
						timeInterval,
						startIndex, endIndex, mFunctionBranch.YArray, mFunctionBranch.XArray, m_functionSetup.order, sSquare);
				// An empty fit label falls back to the name set up in the dialog.
				if (nameLabel.equalsIgnoreCase( "") ) {
					mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				}
				else {
					mFunctionBranch.setBranchName(nameLabel, -1);
				}
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 2: // power regression
			{
				String nameLabel = CMathFunctions.CurveFitPowerRegression(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval,
								startIndex, endIndex, mFunctionBranch, sSquare
						);
				// The power fit may return null as well as empty; both fall back to the setup
				// name.
				if (nameLabel == null || nameLabel.equalsIgnoreCase( "")) {
					mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				}
				else {
					mFunctionBranch.setBranchName(nameLabel, -1);
				}
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 3: // exponential regression
			{
				String label = CMathFunctions.CurveFitExponentRegression(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval,
								startIndex, endIndex, mFunctionBranch.YArray, mFunctionBranch.XArray, sSquare);

				if (label.equalsIgnoreCase( "")) {
					mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				}
				else {
					mFunctionBranch.setBranchName(label, -1);
				}
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			// The Fourier result is marked FUNCTION_FOURIER and is not rescaled to the source
			// plot.
			case 19: // Fourier
			{
				//put result to the mFunctionBranch
				CMathFunctions.functionFourier(this, mCurrentBranch1, timeInterval, 
						startIndex, endIndex, mFunctionBranch);		

				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				mFunctionBranch.setUserSensorId(EnumSensors.FUNCTION_FOURIER);
				// ToScale false keeps the function's own range instead of copying the source
				// plot's scale.
				ToScale = false;
			}
			break;
			case 11: // exponent
			{
				CMathFunctions.functionExponent(this, mCurrentBranch1.YArray,
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, mFunctionBranch.YArray, mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B,
								(float)m_functionSetup.argument_C);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 12: // linear
			{
				CMathFunctions.functionLinear(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			case 13: // ln
			{
				CMathFunctions.functionLn(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
				// LogOffset -1 (ln, log10, square root) later sets the lower scale bound to 0 when
				// the plot's maximum is positive.
				LogOffset = -1;
			}
			break;
			case 14: // log10
			{
				CMathFunctions.functionLog10(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
				LogOffset = -1;
			}
			break;
			case 15: // square
			{
				CMathFunctions.functionSquare(this,	mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 16: // square root
			{
				CMathFunctions.functionSquareRoot(this,	mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray,
								mFunctionBranch.XArray,
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B,
								(float)m_functionSetup.argument_C);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
				LogOffset = -1;
			}
			break;
			case 17: // inverse
			{
				CMathFunctions.functionInverse(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 4: // integral
			{
				CMathFunctions.functionIntegral(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray,
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 5: // derivative
			{
				CMathFunctions.functionDerivative(this, mCurrentBranch1,
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								timeInterval, 
								startIndex, 
								endIndex, 
								mFunctionBranch);		
				// The derivative branch records its source key as its mid-point key, which
				// writeExperiment2File saves when mid-points exist.
				mFunctionBranch.setMidPointKey(mCurrentBranch1.m_key);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			// Only the three pH sensor ids qualify; any other branch returns 5 before anything is
			// computed. No result branch was made for this code, so nothing needs removing.
			case 20: // equivalence point, only for pH sensors
			{
				if (! (mCurrentBranch1.getUserSensorId() == EnumSensors.DT_PH_14_PH || 
						mCurrentBranch1.getUserSensorId() == EnumSensors.EN_PH_14_PH ||
						mCurrentBranch1.getUserSensorId() == EnumSensors.EN_DT_PH_14_PH))
				{
					errorCode = 5;
					return errorCode;
				}
				createEquivalencePoint(mCurrentBranch1, mDataFolder, timeInterval);

			}	
			break;
			case 18: // tangent at cursor 1
			{
				// The tangent is taken at the sample under cursor 1, inside the selected range.
				int index = m_mainWindow.GetGraphWindow().m_Cursor1Data.m_SampleIndex;
				createTangentBranch(mCurrentBranch1,
						mDataFolder,
						timeInterval, 
						index,
						mFunctionBranch);		
			}
			break;
			case 7: // add
			{
				// Add, subtract, multiply and divide need a second branch and return 3 without it.
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				CMathFunctions.functionAdd(this, mCurrentBranch1.YArray,  
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray,
								mCurrentBranch2.YArray, 
								mCurrentBranch2.XArray, 
								startIndex,
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 8: // subtract
			{
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				CMathFunctions.functionSubtract(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								mCurrentBranch2.YArray, 
								mCurrentBranch2.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		

				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;	
			}
			break;
			case 9: // multiply
			{
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				CMathFunctions.functionMultiply(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								mCurrentBranch2.YArray,
								mCurrentBranch2.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;	
			}
			break;
			case 10: // divide
			{
				if (mCurrentBranch2 == null) {
					errorCode = 3;
					return errorCode;
				}
				// Divide uses the chosen X-axis branch for both operands when one is set, and each
				// branch's own X array otherwise.
				CMathFunctions.functionDivide(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								mCurrentBranch2.YArray,
								m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch2.XArray,
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
				ToScale = false;
			}
			break;
			case 6: // absolute
			{
				CMathFunctions.functionAbsolute(this, mCurrentBranch1.YArray, 
						m_BranchXAxisPlotIndex != -1 ? mDataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : mCurrentBranch1.XArray, 
								startIndex, 
								endIndex, 
								mFunctionBranch.YArray, 
								mFunctionBranch.XArray, 
								(float)m_functionSetup.argument_A, 
								(float)m_functionSetup.argument_B
								);		
				mFunctionBranch.setBranchName(m_functionSetup.functionName, -1);
				mFunctionBranch.setUnit(m_functionSetup.functionUnit);
			}
			break;
			// Unknown codes return 5; the branch created above is removed in onPostExecute.
			default:
				errorCode = 5;
				return errorCode;
			}

			// Only a source branch drawn on the graph has a plot; without one the result keeps the
			// range its function gave it.
			plot = mCurrentBranch1.mCorrespondingPlot;
			if (plot != null) {
				// scale branch to fit corresponding plot
				if (ToScale) {
					// Earlier function branches get the same scale as the new one.
					Iterator<CDataBranch> iterator = mFunctionBranchesArray.iterator();
					while (iterator.hasNext()) {
						CDataBranch dataBranch = iterator.next();
						dataBranch.YArray.setMinMaxValues(plot.getMinScale(), plot.getMaxScale());
					}
					if (mFunctionBranch != null)
						mFunctionBranch.YArray.setMinMaxValues(plot.getMinScale(), plot.getMaxScale());
				}
				// When the plot's maximum is above 0 the lower bound becomes 0 for the results and
				// for the plot itself: a scale of -5..20 becomes 0..20. With a maximum at or below
				// 0 nothing changes.
				if (LogOffset != 0) {
					if (plot.getMaxScale() > 0) {
						Iterator<CDataBranch> iterator = mFunctionBranchesArray.iterator();
						while (iterator.hasNext()) {
							CDataBranch dataBranch = iterator.next();
							dataBranch.YArray.setMinMaxValues(0, plot.getMaxScale());
						}
						if (mFunctionBranch != null)
							mFunctionBranch.YArray.setMinMaxValues(0, plot.getMaxScale());
						plot.setMinMaxScales(0, plot.getMaxScale());
					}
				}
			}
			return errorCode;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Called on the UI thread for each doProgress call made from the math functions.
			super.onProgressUpdate(values);
			m_mainWindow.updateProgressOnFunctionCalcDialog(values[0]);
		}

		/**
		 * Closes the progress dialog. On success the folder is drawn again with the new function
		 * plot (for an equivalence point only the graph is redrawn, with the point marked on the
		 * source plot); on failure the error is reported.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (m_mainWindow.FunctionCalcDialog != null) {
				m_mainWindow.FunctionCalcDialog.dismiss();
			}

			// The partial branch is removed before the error is reported, so a failed function
			// leaves no plot behind.
			if (result != ADD_FUNCTION_SUCCESSFUL) {
				removeNewFunctionBranch();
				m_mainWindow.reactUponAddFunctionStatus(result);
				CMainWindow.mHandler.sendEmptyMessage(CMainWindow.TOAST_FOR_FUNCTION_FAILURE);
				return;
			}

			// The equivalence point adds no branch; a full graph redraw is enough to show the
			// marked sample.
			if (mFunctionCode == 20) {
				m_mainWindow.GetGraphWindow().Update(CGraphWindow.enUpdateType.kUpdateFromScratch);
				return;
			}

			// The function branch stands in mDataFolder (for Fourier, the folder made for its
			// result), so drawing that folder shows it with the other plots and in the table.
			m_mainWindow.GetGraphWindow().AddArchiveExperiment(mDataFolder);
			// The table gets the folder as well, so the new column appears next to the graph plot.
			m_mainWindow.getTableView().AddArchiveExperiment(mDataFolder);
			// The Fourier folder is a run of its own, so it gets its run button, pressed, as a new
			// run's folder does; the button's id is the folder's index.
			if (mFunctionCode == 19) {
				m_mainWindow.homeWin.addNewRadioBtnToMainWindow();
			}
			m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_addedFunctionPlotToGragh);
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after a cancel, so the new branch is
			// removed here; the progress dialog is not dismissed on this path.
			super.onCancelled();
			removeNewFunctionBranch();
		}

		/**
		 * Takes the branch this task made out of its folder when the function did not complete, so
		 * no empty or partial plot is drawn or saved with the folder.
		 */
		private void removeNewFunctionBranch() {
			// The branch is looked up by key because indexes shift as branches are added or
			// removed; -1 means it is no longer in the folder.
			if (mNewFunctionBranch != null) {
				int index = mDataFolder.getDataBranchIndex_byKey(mNewFunctionBranch.m_key);
				if (index != -1) {
					mDataFolder.RemoveBranchKey(index);
				}
			}
		}

		/**
		 * Makes the branch that receives the function's result: it takes the next key, stands in
		 * dataFolder, and copies rate, units, time and range from its source branch, which becomes
		 * its father sync branch. It starts at the source's sample startIndex, as the tangent's
		 * branch does; a Fourier spectrum's bins start at 0. The arrays are empty; the function
		 * sizes them.
		 */
		private CDataBranch createFunctionBranch(CDataBranch branch, CDataFolder dataFolder) {
			// The shared last key is increased before use, so the new key has not been given to
			// any other branch; a removed branch's key is not given back.
			CDataBranch functionBranch = new CDataBranch(++CDataManager.getInstance(CLogic.this).lastKey,
					new SensorData(0), new SensorData(0),
					m_dataManager, dataFolder, CMiLabDef.enDataOrigen.FUNCTION, true);

			copySimilarValsToFuctionBranch(branch, functionBranch);
			// A non-Fourier result starts where the range starts in the source: source start 10
			// and range 30..80 give a start of 40. A Fourier result keeps start 0 because its
			// samples are frequency bins.
			if (mFunctionCode != 19)
				functionBranch.setStartSampleIndex(branch.getStartSampleIndex() + startIndex);
			// Marked as a standard function; the Fourier and tangent paths set their own ids
			// afterwards.
			functionBranch.setUserSensorId(EnumSensors.FUNCTION_STANDARD);
			mNewFunctionBranch = functionBranch;

			return functionBranch;
		}

		/**
		 * Marks the equivalence point of a pH titration on the branch: the sample of the steepest
		 * pH change (largest absolute first derivative) between startIndex and endIndex. The X
		 * values come from the X-axis branch of dataFolder when one is chosen.
		 */
		private void createEquivalencePoint(CDataBranch branch, CDataFolder dataFolder, float timeInterval) {
			// the derivative goes to a branch of its own that stands in no folder
			CDataBranch derivativeBranch = new CDataBranch(-1, new SensorData(0), new SensorData(0),
					m_dataManager, null, CMiLabDef.enDataOrigen.FUNCTION, false);

			// The derivative runs over the same range and X source as the other functions, into a
			// branch that is never added to a folder.
			CMathFunctions.functionDerivative(this, branch,
					m_BranchXAxisPlotIndex != -1 ? dataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : branch.XArray,
					timeInterval, startIndex, endIndex, derivativeBranch);

			// The slope starts at -1, below any absolute value, so the first sample always becomes
			// the candidate; on a tie the earlier sample is kept. Absolute slopes 0.1, 2.5, 2.5,
			// 0.3 give index 1.
			int steepestIndex = -1;
			float steepestSlope = -1;
			for (int i = 0; i < derivativeBranch.YArray.getProcessedDataSize(); i++) {
				float slope = Math.abs(derivativeBranch.YArray.get(i));
				if (slope > steepestSlope) {
					steepestSlope = slope;
					steepestIndex = i;
				}
			}

			// Derivative sample i belongs to branch sample startIndex + i, counted from the
			// branch's first sample as functionDerivative counts.
			if (steepestIndex != -1) {
				// Range start 30, branch start 10 and steepest index 12 give sample 32 of the
				// branch.
				branch.setEquivalencePointSampleIndex(startIndex - branch.getStartSampleIndex() + steepestIndex);
			}
		}

		/**
		 * Fills tangentBranch with the tangent to branch at sample middleIndex, drawn over a window
		 * of the selected range, and names it after its equation.
		 */
		private void createTangentBranch(CDataBranch branch, CDataFolder dataFolder, float timeInterval, int middleIndex, CDataBranch tangentBranch) {
			// The equation label returned by the tangent function becomes the branch name.
			String label = CMathFunctions.functionTangent(this, branch,
					m_BranchXAxisPlotIndex != -1 ? dataFolder.getDataBranch_byIndex(m_BranchXAxisPlotIndex).YArray : branch.XArray,
					timeInterval, startIndex, endIndex, middleIndex, tangentBranch);

			tangentBranch.setUserSensorId(EnumSensors.FUNCTION_SYNCED);
			tangentBranch.setBranchName(label, -1);
			tangentBranch.setUnit(m_functionSetup.functionUnit);
		}
    }

    /**
     * Clears the rate choices and the first logger's sensor list, then posts message 6; a logger
     * without info is skipped.
     */
    void clearLoggerSensorsList() {
        m_mainWindow.homeWin.clearRateItems();

        if (m_loggers.size() > 0) {
            if (m_loggers.get(0).GetLoggerInfo() != null) {
                m_loggers.get(0).GetLoggerInfo().clearSensorsArray();
            }
        }

        CMainWindow.mHandler.sendEmptyMessage(6);
    }

    /**
     * Creates length channel slots, each with X and Y buffers of m_numOfCellsToAllocate floats.
     * length may not exceed 50, the slot array's size, and setNumOfCellsToAllocate must come
     * first, since a size of 0 or less leaves the buffers without an array.
     */
    void allocateExperimentDataInAdvance(int length) {

        initExperimentData(length);

        for (int ii = 0; ii < length; ii++) {
            m_ExperimentData[ii].XData = new SensorData(m_numOfCellsToAllocate);
            m_ExperimentData[ii].YData = new SensorData(m_numOfCellsToAllocate);
        }
    }

    /**
     * Slots past length become null, so data for them is dropped by ConvertAndStore_1_64 instead
     * of going into buffers from an earlier run.
     */
    private void initExperimentData(int length) {
        for (int ii = 0; ii < m_ExperimentData.length; ii++) {
            if (ii < length) {
                m_ExperimentData[ii] = new ExperimentDataS();
            } else {
                m_ExperimentData[ii] = null;
            }
        }
    }

    int getNumOfCellsToAllocate() {
        return m_numOfCellsToAllocate;
    }

    void setNumOfCellsToAllocate(int numOfCellsToAllocate) {
        this.m_numOfCellsToAllocate = numOfCellsToAllocate;
    }

    /**
     * Copies the list in iteration order into a new array of the same length; an empty list gives
     * an empty array.
     */
    private static float[] convertListFloatToArray(List<Float> list) {
        int len = list.size();
        Iterator<Float> iterator = list.iterator();
        float[] floatArray = new float[len];

        for (int i = 0; i < len; i++) {
            floatArray[i] = iterator.next().floatValue();
        }

        return floatArray;
    }

    /**
     * Counts Bluetooth and USB connections only.
     */
    boolean isConnectedWithLabMate() {
        EnumConnectionType connctionType = LabmatesHandler.getInstance().getConnectionType();

        return (connctionType == EnumConnectionType.eConnectedWithBlueTooth
                || connctionType == EnumConnectionType.eConnectedWithUsb);
    }

    /**
     * Compares the language code of the default locale without regard to case.
     */
    private boolean isLangRussian() {
        return (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") == true);

    }

    private boolean isLangFranch() {
        return (Locale.getDefault().getLanguage().equalsIgnoreCase("fr") == true);

    }

    private boolean isLangHebrew() {
        return ((Locale.getDefault().getLanguage().equalsIgnoreCase("iw") == true) || (Locale.getDefault().getLanguage().equalsIgnoreCase("he") == true));
    }


    /**
     * Writes the sensor list with Java serialization into the private file "savedSensorList",
     * replacing the previous content.
     */
    void saveSensorList(Context context) {
        FileOutputStream sensorListFileOutputStream = null;
        try {
            sensorListFileOutputStream = context.openFileOutput(
                    "savedSensorList", Context.MODE_PRIVATE);
            ObjectOutputStream sensorListObjectOutputStream = new ObjectOutputStream(
                    sensorListFileOutputStream);
            // Only the list object is written; its elements must be Serializable for the write to
            // succeed.
            sensorListObjectOutputStream.writeObject(getMainWindow().homeWin.m_sensorsList);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sensorListFileOutputStream != null) {
                try {
                    sensorListFileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads back the list written by saveSensorList; any failure, including a missing file,
     * returns null.
     */
    @SuppressWarnings("unchecked")
    ArrayList<CHomeWindow.SensorNameAndStatus> getLastSavedList(Context context) {
        ArrayList<CHomeWindow.SensorNameAndStatus> list = null;
        // The stream is closed only on success; the exception path returns null without closing
        // it.
        try {
            FileInputStream sensorListInputStream = context
                    .openFileInput("savedSensorList");
            ObjectInputStream sensorListObjectInputStream = new ObjectInputStream(
                    sensorListInputStream);
            list = (ArrayList<CHomeWindow.SensorNameAndStatus>) sensorListObjectInputStream
                    .readObject();
            sensorListObjectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * The media player position is in ms, therefore it is converted to seconds.
     *
     * @return If the media player position is valid (not -1), the index of the nearest x point in the graph
     * to the current media player position. Otherwise -1.
     */
    int calculateMatchingIndexOfMediaPlayerPos() {

        // A position of 2500 ms becomes 2.5 s before the graph lookup.
        int mediaPlayerPos = VideoSync.getInstance().getTotalTimeElapsed();

        // VideoSync returns -1 when there is no valid position; the same -1 is passed to the
        // caller.
        if (mediaPlayerPos != -1) {
            float convertedMsToSec = mediaPlayerPos / (float) 1000;
            return m_mainWindow.GetGraphWindow().findMatchingXIndexToMediaPlayerPos(convertedMsToSec);
        } else  {
            return -1;
        }
    }
    /**
     * Checks ASCII '0' to '9' only; other Unicode digits return false.
     */
    private static boolean charIsDigit(char c) {
        if (c < '0' || c > '9') {
            return false;
        } else {
            return true;
        }
    }

    void insertInternalSensorsData(int value, boolean flag) {
    }
	
	/**
	 * Opens an experiment file. onPreExecute saves and clears the workspace on the UI thread,
	 * doInBackground reads the file into new folders and branches, and onPostExecute shows the
	 * result or puts the saved workspace back.
	 */
	class AS_DeserializeExperiment extends AsyncTask<Void, Void, enDeserializeResult> 
	{
	    /**
	     * Set by whichever reader finds a notes record and shown in the notes view after a
	     * successful read.
	     */
	    private String notesText = "";
	    /**
	     * Folder that new branches go into; null until the file's first folder record.
	     */
	    private CDataFolder currFolder;
	    private FileAndFolderName m_fileAndFolderName;
	    /**
	     * The current folder and the last branch key of the workspace the read replaces, put back
	     * with it when the read fails or is cancelled.
	     */
	    private CDataFolder mFolderBeforeRead;
	    private int mLastKeyBeforeRead;

	    /**
	     * The file is m_fileName + ".mib" in m_folderName: the files folder for experiments saved
	     * here, the attachments folder for a file handed over by another app.
	     */
	    AS_DeserializeExperiment(FileAndFolderName fileAndFolderName)
	    {
	    	// The file name is stored without ".mib"; doInBackground adds it.
	    	m_fileAndFolderName = fileAndFolderName;
	    }

	    /**
	     * Order matters: the current folder and last key are saved before
	     * deleteAllBranchesAndFolders clears them.
	     */
	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();

	    	// The opened experiment replaces the workspace. The backup taken here lets a failed or
	    	// cancelled read bring the workspace back.
	    	mFolderBeforeRead = m_dataManager.getCurrentDataFolder();
	    	mLastKeyBeforeRead = m_dataManager.lastKey;
	    	// true asks the data manager to keep a copy of the data, which restoreWorkspace brings
	    	// back with revertToBackupData.
	    	deleteAllBranchesAndFolders(true);

	    	// Tells the main window that reading has started, on the UI thread before
	    	// doInBackground runs.
	    	CMainWindow.mHandler.sendEmptyMessage(CMainWindow.DESERIALIZING_EXPERIMENT_STARTED);
	    }

	    /**
	     * Reads the version header and hands the rest of the file to the matching reader. Version 4
	     * files (writeExperiment2File) start with the byte-reversed record IDF_FILE_VERSION, size 2,
	     * version; older files are Java object streams whose first short is either IDF_FILE_VERSION,
	     * followed by the version as a short, or already the first marker of a file without header.
	     */
	    @Override
	    protected enDeserializeResult doInBackground(Void... params)
	    {
	    	enDeserializeResult result = enDeserializeResult.deserialize_failed;
	    	// "Lab1" is read from "Lab1.mib".
	    	String fileName = m_fileAndFolderName.m_fileName + ".mib";
	    	// The full path is passed to each reader.
	    	String strExperimentFullPath = new File(m_fileAndFolderName.m_folderName, fileName).getPath();
	    	// Same choice of storage as the save and the copy of an external file: without a usable
	    	// SD card the file is in app storage.
	    	boolean isSdCard = checkThatSdCardOk(true, true);
	    	InputStream fileInputStream = null;

	    	if (isSdCard)
	    		fileInputStream = getFileInputStream(m_fileAndFolderName.m_folderName, fileName);
	    	else
	    	{
	    		try {
	    			fileInputStream = m_mainWindow.openFileInput(fileName);
	    		} catch (FileNotFoundException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	// A missing or unopenable file returns failed before any reading; onPostExecute then
	    	// restores the workspace.
	    	if (fileInputStream == null)
	    		return enDeserializeResult.deserialize_failed;

	    	// Buffered so that mark and reset can look at the first two bytes.
	    	BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
	    	try
	    	{
	    		DataInputStream dataInputStream = new DataInputStream(bufferedInputStream);

	    		// The two bytes are read and then reset, so both the object reader and the record
	    		// reader start at byte 0; ObjectInputStream needs to read its own stream header.
	    		bufferedInputStream.mark(2);
	    		short streamHeader = dataInputStream.readShort();
	    		bufferedInputStream.reset();

	    		// A Java serialization stream begins with STREAM_MAGIC; a version 4 record file
	    		// begins with its version tag instead.
	    		if (streamHeader == ObjectStreamConstants.STREAM_MAGIC)
	    		{
	    			// the file may come from another app
	    			ObjectInputStream objectInputStream = new RestrictedObjectInputStream(bufferedInputStream, OLD_FORMAT_CLASSES);

	    			// This first short is the version tag 0 in versioned files; in files without a
	    			// version header it is already the first marker.
	    			short tag = objectInputStream.readShort();
	    			// Versions 1, 2 and 3 have their own readers; any other version number leaves
	    			// the result as failed.
	    			if (tag == IDF_FILE_VERSION)
	    			{
	    				switch (objectInputStream.readShort())
	    				{
	    				case 1:
	    					result = DeserializeFileVersion_1(strExperimentFullPath, objectInputStream, false);
	    					break;
	    				case 2:
	    					result = DeserializeFileVersion_2(strExperimentFullPath, objectInputStream, false);
	    					break;
	    				case 3:
	    					result = DeserializeFileVersion_3(strExperimentFullPath, objectInputStream, false);
	    					break;
	    				default:
	    					break;
	    				}
	    			}
	    			else
	    				result = DeserializeFileVersion_NoVersionHeader(strExperimentFullPath, tag, objectInputStream, false);
	    		}
	    		else
	    		{
	    			// A record file starts with the version record: tag, size 2, version.
	    			short tag = Utils.reverseShort(dataInputStream.readShort());
	    			// The size of the version record is not used; the version short follows
	    			// directly.
	    			dataInputStream.readInt(); // size of the version record
	    			short version = Utils.reverseShort(dataInputStream.readShort());

	    			// Only the current version is read; a record file with any other tag or
	    			// version fails.
	    			if (tag == IDF_FILE_VERSION && version == CURRENT_FILE_VERSION)
	    				result = DeserializeFileVersion_4(strExperimentFullPath, dataInputStream, isSdCard);
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		result = enDeserializeResult.deserialize_failed;
	    	}
	    	finally
	    	{
	    		try {
	    			bufferedInputStream.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}

	    	// A file handed over by another app opens as a temporary experiment: its runs go to the
	    	// main window, not to an archive item.
	    	if (result == enDeserializeResult.deserialize_succseeded
	    			&& CDataManager.filesAttachmentsFolderPath.equals(m_fileAndFolderName.m_folderName))
	    		result = enDeserializeResult.deserialize_succseeded_temp_experiment;

	    	return result;
	    }

	    /**
	     * Runs on the UI thread and posts one message to the main window for every outcome.
	     */
	    @Override
	    protected void onPostExecute(enDeserializeResult result)
	    {
	    	super.onPostExecute(result);

	    	// arg1 = 1 marks success in both success messages.
	    	Message msg = Message.obtain();
	    	switch (result)
	    	{
	    	case deserialize_succseeded:
	    		// Notes are shown only after a successful read; a failed read keeps the restored
	    		// workspace's notes view as it was.
	    		m_mainWindow.mNotesView.et_notes.setText(notesText);
	    		// the opened item's sub-menu expands; its end (message 35) lets the next item open
	    		m_mainWindow.homeWin.openArchiveSubMenu(m_dataManager.getCurrentDataFolder());
	    		msg.what = CMainWindow.DESERIALIZING_EXPERIMENT_ENDED;
	    		msg.arg1 = 1;
	    		msg.obj = m_fileAndFolderName.m_fileName;
	    		break;
	    	case deserialize_succseeded_temp_experiment:
	    		m_mainWindow.mNotesView.et_notes.setText(notesText);
	    		// the last run read is current, and its run button is added as the pressed one: it
	    		// is shown as a run button click shows it
	    		m_mainWindow.GetGraphWindow().AddArchiveExperiment(m_dataManager.getCurrentDataFolder());
	    		m_mainWindow.getTableView().AddArchiveExperiment(m_dataManager.getCurrentDataFolder());
	    		msg.what = CMainWindow.DESERIALIZING_EXPERIMENT_ENDED_TEMP_EXP;
	    		msg.arg1 = 1;
	    		// the copied file's name may still carry its own extension
	    		msg.obj = removeExtension(m_fileAndFolderName.m_fileName);
	    		break;
	    	// Failure and cancel both restore the saved workspace.
	    	default:
	    		restoreWorkspace();
	    		// an archive item that failed to open can be clicked again
	    		if (!CDataManager.filesAttachmentsFolderPath.equals(m_fileAndFolderName.m_folderName))
	    			m_mainWindow.homeWin.getArchiveAdapter().openArchiveItemCanceled();
	    		msg.what = CMainWindow.DESERIALIZING_EXPERIMENT_FAILED;
	    		break;
	    	}
	    	CMainWindow.mHandler.sendMessage(msg);
	    }

	    @Override
	    protected void onCancelled()
	    {
	    	super.onCancelled();
	    	// a task cancelled because a newer read started leaves the workspace to that read
	    	if (as_deserializeExperiment == this)
	    		restoreWorkspace();
	    }

	    /**
	     * The backup is restored first, then the key counter is put back so new branches do not
	     * reuse restored keys, and the current folder is selected last.
	     */
	    private void restoreWorkspace()
	    {
	    	m_dataManager.revertToBackupData();
	    	m_dataManager.lastKey = mLastKeyBeforeRead;
	    	m_dataManager.setCurrentDataFolder(mFolderBeforeRead);
	    }
	
	    /**
	     * Reads a file whose object stream has no version header. A first marker of 1, already
	     * read by the caller, is replayed as the loop's first marker. Unknown markers are ignored
	     * rather than failing the read, and a cancel found between records deletes everything read
	     * so far and returns deserialize_canceled.
	     */
	    enDeserializeResult DeserializeFileVersion_NoVersionHeader(String strExperimentFullPath,  short tag, ObjectInputStream inputStream, boolean bAutoExperiment) {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
	    	
	    	float tmpFloatValue=.0f;
	    	Object tmpObject = null;
	    	String tmpString = "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
	    	boolean bPreInitMarker = false;
	    	List<Float> tmpFloatList = null;
	    	
	    	// Marker 1 has a String after it, so replaying it makes the loop read that string
	    	// instead of taking it for the next marker.
	    	if(tag == 1)
	    		bPreInitMarker = true;
	    	
		
	        try
	        {
	        	// The replay flag keeps the loop running once even when available() already
	        	// reports 0.
	        	while(inputStream.available() > 0 || bPreInitMarker)
			{
				// Checked before each record, so a cancel takes effect at the next record.
				if(isCancelled()) 
				{
					m_dataManager.deleteAllData();
					return enDeserializeResult.deserialize_canceled;
				}
				
				// The flag is cleared after one use, so the next pass reads from the stream.
				if(!bPreInitMarker)
					readMarker = inputStream.readShort();
				else
					readMarker = tag;	//use the marker already read by the caller
				bPreInitMarker = false;
				
				switch(readMarker)
				{
					// Two ints follow this marker and are discarded.
					case 0:		//measured data, skipped
						tmpIntValue = inputStream.readInt();
						tmpIntValue = inputStream.readInt();

			        	break;
			        	
			        case 1:		//String Version

			        	inputStream.readObject();
			        	
			    		break;
			        	
			        // A branch gets the next key and joins the current folder; a branch record
			        // before any folder record has no folder.
			        case 8:		//new branch created
			        	
			        	//create new branch with the next key of the data manager
			        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
			        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
			        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
			        	
			        	break;
			        	
			        // Folders in this format have no stored name, so they get the default name.
			        case 10: //new folder created
			        	
			        	//create new folder
		        		currFolder = new CDataFolder(m_dataManager, m_mainWindow.getResources().getString(R.string.default_folder_name), true);
						m_dataManager.addDataFolder(currFolder);
						
			        	break;
			        	
			        case 800: //branch name
			        	
			        	tmpString = (String)inputStream.readObject();
			        	tmpDataBranch.setBranchName(tmpString, -1);
			        	
			        	break;
			        	
			        case 801: //exprement's rate
			        	
			        	tmpString = (String)inputStream.readObject();
			        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
			        	
			        	break;
			        	
			        case 804: //unit prefix data
			        	
			        	tmpIntValue = inputStream.readInt();
			            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
			            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
			            break;
			            
			        // This format stores each array as a List of Float; the last index is set to
			        // the list length minus 1, so every value counts as a sample.
			        case 806: //X array data
			        	
			        	tmpDataBranch.XArray = new SensorData(-1);
			        	tmpFloatList = (List<Float>) inputStream.readObject();
			        	tmpFloatArray = convertListFloatToArray(tmpFloatList);
			        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
			        	tmpDataBranch.XArray.setLastDataIndexOnArray(tmpFloatArray.length - 1);
			        	
			        	break;
			        	
			        case 807: //Y array data
			        	
			        	tmpDataBranch.YArray = new SensorData(-1);
			        	tmpFloatList = (List<Float>) inputStream.readObject();
			        	tmpFloatArray = convertListFloatToArray(tmpFloatList);
			        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
			        	tmpDataBranch.YArray.setLastDataIndexOnArray(tmpFloatArray.length - 1);
			        	
			        	break;
			        	
			        // Here 808 and 809 set the branch's min and max sample, while the versioned
			        // readers set the sensor's min and max.
			        case 808: //Branch min value
			        	
			        	tmpFloatValue = inputStream.readFloat();
			        	tmpDataBranch.setBranchMinSample(tmpFloatValue);
			        	
			        	break;
			        	
			        case 809: //Branch max value
			        	
			        	tmpFloatValue = inputStream.readFloat();
			        	tmpDataBranch.setBranchMaxSample(tmpFloatValue);
			        	
			        	break;
			        	
			        case 810: //Branch unit
			        	
			        	tmpString = (String)inputStream.readObject();
			        	tmpDataBranch.setUnit(tmpString);
			        	
			        	break;
			        	
			        case 811:
			        	
			        	tmpIntValue = inputStream.readInt();
			        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
			        	
			        	break;
			        	
			        // Location markers record which branch holds each field; reading latitude or
			        // longitude marks the folder as having location data.
			        case 1002: //latitude first chunk
			        	
			        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
			        	bLocationExistFlag = true;
			        	
			        	break;
			        case 1003: //latitude second chunk
			        	
			        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
			        	bLocationExistFlag = true;
			        	
			        	break;
			        case 1004: //latitude third chunk
			        	
			        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
			        	
			        	break;
			        case 1005: //longtiude first chunk
			        	
			        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
			        	
			        	break;
			        case 1006: //longtiude second chunk
			        	
			        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
			        	
			        	break;
			        case 1007: //longtiude third chunk
			        	
			        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
			        	
			        	break;
			        	
			        case  1008://data notes
			        	
			        	notesText = (String)inputStream.readObject();

			        	break;
			        case 1009:
						tmpObject = inputStream.readObject();
						tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

						break;
			        // Ignored; versions 1 to 3 fail on an unknown marker instead.
			        default:
			        	
			        	break;
				}
			}
	        
	        //create the location data once location chunks were read
			if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
			{
				// Location data is built after all records, and only when Google Maps is not used
				// (status 0); fields without a marker keep key -1.
				currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
						latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
						latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
			}
			
			
	        }catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	        
			return enDeserializeResult.deserialize_succseeded;
	    }
	    
	    /**
	     * Reads a version 2 object stream: folder records carry a name, arrays are float[]
	     * followed by their last index, and any unknown marker fails the read.
	     */
	    private enDeserializeResult DeserializeFileVersion_2(String strExperimentFullPath, ObjectInputStream inputStream, boolean bAutoExperiment) {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
	    	
	    	float tmpFloatValue=.0f;
	    	Object tmpObject =null;
	    	String tmpString= "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
			boolean bTmpBooleanValue=false;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
		
	        try
	        {
	        		// Each record is a marker short followed by that marker's values.
	        		while(inputStream.available() > 0)
	        		{
	        			readMarker = inputStream.readShort();
	        			
	        			switch(readMarker)
	        			{
	        				
				        case 1:		//String Version

				        	inputStream.readObject();
				        	
				    		break;
				        	
				        case 8:		//new branch created
				        	
				        	//create new branch with the next key of the data manager
				        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
				        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
				        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
				        	
				        	break;
				        	
				        // Version 2 folders carry their name as a String.
				        case 10: //new folder created
				        	
				        	//create new folder
				        	tmpString = (String)inputStream.readObject();
			        		currFolder = new CDataFolder(m_dataManager, tmpString, true);
							m_dataManager.addDataFolder(currFolder);
							
				        	break;
				        	
				        case 800: //branch name
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setBranchName(tmpString, -1);
				        	
				        	break;
				        	
				        case 801: //exprement's rate
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
				        	
				        	break;
				        	
				        case 804: //unit prefix data
				        	
				        	tmpIntValue = inputStream.readInt();
				            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
				            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
				            break;
				            
				        // The last index read after the array may be lower than the array length,
				        // so unused tail slots are not counted as samples.
				        case 806: //X array data
				        	
				        	tmpDataBranch.XArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.XArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 807: //Y array data
				        	
				        	tmpDataBranch.YArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.YArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        // Sets the sensor's range rather than the branch's observed min and max.
				        case 808: //Branch min value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMinVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 809: //Branch max value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMaxVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 810: //Branch unit
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setUnit(tmpString);
				        	
				        	break;
				        	
				        case 811:
				        	
				        	tmpIntValue = inputStream.readInt();
				        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
				        	
				        	break;
				        	
				        case 1002: //latitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1003: //latitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1004: //latitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1005: //longitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1006: //longitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1007: //longitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
				        	
				        	break;
				        	
				        case  1008://data notes
				        	
				        	notesText = (String)inputStream.readObject();

				        	break;
				        case 1009:
							tmpObject = inputStream.readObject();
							tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

							break;
				        case 812:
				        	
				        	bTmpBooleanValue = inputStream.readBoolean();
				        	tmpDataBranch.m_isLegendRecordEnabled = bTmpBooleanValue;
				        	
				        	break;
				        // An unknown marker fails the read, since its length is unknown and the
				        // next marker cannot be found.
				        default:
				        	
			        			return enDeserializeResult.deserialize_failed;
					}
	        		}
	        		
	        	//create the location data once location chunks were read
				if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
				{
					currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
							latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
							latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
				}
	        }
	    catch (NullPointerException e)
	    {
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (EOFException e) {
	    	
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	return enDeserializeResult.deserialize_failed;
		}  catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			return enDeserializeResult.deserialize_failed;
			
		} catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	        
	        
	        return enDeserializeResult.deserialize_succseeded;
	    }
	    
	    
	    /**
	     * Reads a version 1 object stream: the same markers as version 2, but folders have no
	     * stored name and get the default one.
	     */
	    enDeserializeResult DeserializeFileVersion_1(String strExperimentFullPath, ObjectInputStream inputStream, boolean bAutoExperiment)
	    {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
		
	    	float tmpFloatValue=.0f;
	    	Object tmpObject =null;
	    	String tmpString= "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
			boolean bTmpBooleanValue=false;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
	    	
	        try
	        {
	                while(inputStream.available() > 0)
	                {
	                		readMarker = inputStream.readShort();
	                        
	                        switch(readMarker)
	                        {
				        case 1:		//String Version

				        	inputStream.readObject();
				        	
				    		break;
				        	
				        case 8:		//new branch created
				        	
				        	//create new branch with the next key of the data manager
				        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
				        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
				        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
				        	
				        	break;
				        	
				        // No name follows the marker in version 1, so the default folder name is
				        // used.
				        case 10: //new folder created
				        	
				        	//create new folder
        		        currFolder = new CDataFolder(m_dataManager, m_mainWindow.getResources().getString(R.string.default_folder_name), true);
						m_dataManager.addDataFolder(currFolder);
						
				        	break;
				        	
				        case 800: //branch name
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setBranchName(tmpString, -1);
				        	
				        	break;
				        	
				        case 801: //exprement's rate
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
				        	
				        	break;
				        	
				        case 804: //unit prefix data
				        	
				        	tmpIntValue = inputStream.readInt();
				            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
				            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
				            break;
				            
				        case 806: //X array data
				        	
				        	tmpDataBranch.XArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.XArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 807: //Y array data
				        	
				        	tmpDataBranch.YArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.YArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 808: //Branch min value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMinVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 809: //Branch max value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMaxVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 810: //Branch unit
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setUnit(tmpString);
				        	
				        	break;
				        	
				        case 811:
				        	
				        	tmpIntValue = inputStream.readInt();
				        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
				        	
				        	break;
				        	
				        case 1002: //latitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1003: //latitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1004: //latitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1005: //longitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1006: //longitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1007: //longitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
				        	
				        	break;
				        	
				        case  1008://data notes
				        	
				        	notesText = (String)inputStream.readObject();

				        	break;
				        case 1009:
							tmpObject = inputStream.readObject();
							tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

							break;
				        case 812:
				        	
				        	bTmpBooleanValue = inputStream.readBoolean();
				        	tmpDataBranch.m_isLegendRecordEnabled = bTmpBooleanValue;
				        	
				        	break;
				        	
				        // As in version 2, an unknown marker cannot be skipped and fails the read.
				        default:
				        	
				        	return enDeserializeResult.deserialize_failed;
					}
	                }
	                
                //create the location data once location chunks were read
				if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
				{
					currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
							latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
							latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
				}
	                
	        }
	        catch (NullPointerException e)
	        {
	        	return enDeserializeResult.deserialize_failed;
	        	
	        } catch (EOFException e) {
	        	
	        	return enDeserializeResult.deserialize_failed;
	        	
	        } catch (IOException e) {
	        	
	        	e.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
			} catch (ClassNotFoundException e) {
				
				e.printStackTrace();
				return enDeserializeResult.deserialize_failed;
				
			} catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	                
	        return enDeserializeResult.deserialize_succseeded;
	    }
	    
	    
	    /**
	     * Reads a version 3 object stream: like version 2, with a video flag stored after each
	     * folder name.
	     */
	    private enDeserializeResult DeserializeFileVersion_3(String strExperimentFullPath, ObjectInputStream inputStream, boolean bAutoExperiment) {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
	    	
	    	float tmpFloatValue=.0f;
	    	Object tmpObject =null;
	    	String tmpString= "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
			boolean bTmpBooleanValue=false;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
		
	        try
	        {
	        		while(inputStream.available() > 0)
	        		{
	        			readMarker = inputStream.readShort();
	        			
	        			switch(readMarker)
	        			{
	        				
				        case 1:		//String Version

				        	inputStream.readObject();
				        	
				    		break;
				        	
				        case 8:		//new branch created
				        	
				        	//create new branch with the next key of the data manager
				        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
				        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
				        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
				        	
				        	break;
				        	
				        // The name comes first, then the flag, in that order in the stream.
				        case 10: //new folder created
				        	
				        	//create new folder
							tmpString = (String)inputStream.readObject();
			        		currFolder = new CDataFolder(m_dataManager, tmpString, true);
			        		// The flag is read before the folder is added, so the folder is added
			        		// with its video state already set.
			        		currFolder.m_hasVideo = inputStream.readBoolean();
							m_dataManager.addDataFolder(currFolder);
							
				        	break;
				        	
				        case 800: //branch name
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setBranchName(tmpString, -1);
				        	
				        	break;
				        	
				        case 801: //exprement's rate
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
				        	
				        	break;
				        	
				        case 804: //unit prefix data
				        	
				        	tmpIntValue = inputStream.readInt();
				            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
				            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
				            break;
				            
				        case 806: //X array data
				        	
				        	tmpDataBranch.XArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.XArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 807: //Y array data
				        	
				        	tmpDataBranch.YArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.YArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 808: //Branch min value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMinVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 809: //Branch max value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMaxVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 810: //Branch unit
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setUnit(tmpString);
				        	
				        	break;
				        	
				        case 811:
				        	
				        	tmpIntValue = inputStream.readInt();
				        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
				        	
				        	break;
				        	
				        case 1002: //latitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1003: //latitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1004: //latitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1005: //longitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1006: //longitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1007: //longitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
				        	
				        	break;
				        	
				        case  1008://data notes
				        	
				        	notesText = (String)inputStream.readObject();

				        	break;
				        case 1009:
							tmpObject = inputStream.readObject();
							tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

							break;
				        case 812:
				        	
				        	bTmpBooleanValue = inputStream.readBoolean();
				        	tmpDataBranch.m_isLegendRecordEnabled = bTmpBooleanValue;
				        	
				        	break;
				        	
				        default:
				        	
			        			return enDeserializeResult.deserialize_failed;
					}
	        		}
	        		
	        	//create the location data once location chunks were read
				if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
				{
					currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
							latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
							latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
				}
	        }
	    catch (NullPointerException e)
	    {
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (EOFException e) {
	    	
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	return enDeserializeResult.deserialize_failed;
		}  catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			return enDeserializeResult.deserialize_failed;
			
		} catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	        
	        
	        return enDeserializeResult.deserialize_succseeded;
	    }

        /**
         * Reads the tagged record format that writeExperiment2File produces. Records of unknown
         * tags are skipped by their size, so later tags do not break older readers. X, Y,
         * mid-point and sync arrays come as a selector tag, a length record 1000, then a data
         * record 1001. Location keys collected for one folder are turned into location data when
         * the next folder begins or at the end.
         */
        private enDeserializeResult DeserializeFileVersion_4(String filename, DataInputStream dataInputStream, boolean isSdCard){
            
            // Stays failed unless the loop ends without an exception.
            enDeserializeResult deserializeResult = enDeserializeResult.deserialize_failed;

            int curTagId_IDF;
            int curTagSize;
            byte[] buffer;
            final int IDF_FILE_DISPLAY_NAME = 1;
            final int IDF_DATASET_DATAARRAY_Y = 807;
            final int IDF_DATASET_FATHER_SYNC = 815;

            // Set by a latitude or longitude location record; cleared once the location data is
            // built for its folder.
            boolean isLocationFlagOn = false;
            double dVal = 0;
            // Branch keys for latitude, longitude, elevation, speed, direction and time, in that
            // order; -1 for fields not present.
            int[] locationKeys = {-1, -1, -1, -1, -1, -1};
            // Which array the next 1000 and 1001 records fill; None until a selector tag is read.
            ArrayTypesEnum currAryTypeEnm = ArrayTypesEnum.None;

            try{
                CDataBranch newDataBranch = null;
                final int IDF_DATASET_DATAARRAY_X = 806;
                final int IDF_DATASET_NAME = 800;
                final int IDF_DATASET_SENSOR_TYPE = 802;
                final int IDF_DATASET_UNIT_NAME = 810;
                final int IDF_DATASET_MIN_VAL = 808;
                final int IDF_DATASET_MAX_VAL = 809;
                final int IDF_DATASET_GLOBAL_LAB_ID = 811;
                final int IDF_DATASET = 8;
                final int IDF_DATAARRAY_DATA = 1001;
                final int IDF_DATAFOLDER = 10;
                final int IDF_DATAFOLDER_MILAB = 11;
                final int IDF_DATAFOLDER_MILAB_HAS_VIDEO = 12;
                final int IDF_DATASET_DATAARRAY_LENGTH = 1000;
                final int IDF_MILAB_DATASET_RATE_CODE = 813;
                final int IDF_DATASET_Legend_RECORD_ENABLED = 812;
                final int IDF_DATASET_DATAARRAY_MIDPOINT = 823;
                final int IDF_DATASET_DATAARRAY_MIDPOINT_KEY = 824;
                final int IDF_DATASET_DATAARRAY_SYNCED_DATA = 816;
                final int IDF_X_AXIS_PLOT_INDEX = 826;

                final int IDF_DATASET_START_INDEX = 825;
                final int IDF_DATASET_UNIT = 804;
                final int IDF_NOTES_TEXT = 1008;
                final  int IDF_DATA_ORIGEN = 1009;
                final  int IDF_LOCATION_DATA = 1010;

                // Each double in the file takes 8 bytes and is decoded with LITTLE_ENDIAN byte
                // order.
                byte[] floatBuf = new byte[8];

                // each record is a byte-reversed tag id (short) followed by its byte-reversed size (int)
                while(dataInputStream.available() > 0){
                    // The tag and the size are byte-reversed, the same way writeExperiment2File
                    // writes them.
                    curTagId_IDF = Utils.reverseShort(dataInputStream.readShort());
                    curTagSize = Utils.reverseInt(dataInputStream.readInt());

                    // A size larger than the bytes left marks a truncated file, and the read
                    // fails.
                    if(dataInputStream.available() < curTagSize){
                        return enDeserializeResult.deserialize_failed;
                    }
                    switch(curTagId_IDF){
                        // The marker record creates a default folder only when none exists yet; a
                        // named folder record handles everything after that.
                        case IDF_DATAFOLDER:
                            if(currFolder == null) {
                                currFolder = new CDataFolder(m_dataManager, m_mainWindow.getResources().getString(R.string.default_folder_name), true);
                                m_dataManager.addDataFolder(currFolder);
                            }

                            break;

                        // A folder's name record ends the previous folder: its location data is
                        // built before the new folder replaces currFolder. The new folder is
                        // created here but joins the data manager only at its video-flag record.
                        case IDF_DATAFOLDER_MILAB:
                            Log.d("___MIB___", "IDF_DATAFOLDER_MILAB");
                            if(currFolder != null){
                                if(isLocationFlagOn) {
                                    currFolder.createLocationData(locationKeys[0], locationKeys[1], locationKeys[2], locationKeys[3], locationKeys[4], locationKeys[5]);
                                    Arrays.fill(locationKeys, -1);
                                    isLocationFlagOn = false;
                                }
                            }
                            // The name is a length int followed by that many UTF-8 bytes; a
                            // negative length or one longer than the remaining data fails the
                            // read.
                            dVal = dataInputStream.readInt();
                            dVal = Utils.reverseInt((int) dVal);
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            currFolder = new CDataFolder(m_dataManager, new String(buffer, "UTF-8"), true);

                            break;

                        // This record follows the name record in every file written here; the
                        // folder is added to the data manager only at this point.
                        case IDF_DATAFOLDER_MILAB_HAS_VIDEO:
                            Log.d("___MIB___", "IDF_DATAFOLDER_MILAB_HAS_VIDEO");
                            currFolder.m_hasVideo = dataInputStream.readBoolean();

                            m_dataManager.addDataFolder(currFolder);

                            break;

                        // The branch is created with the next key and joins the current folder.
                        case IDF_DATASET:
                            Log.d("___MIB___", "IDF_DATASET");
                            newDataBranch = new CDataBranch(++CDataManager.getInstance(CLogic.this.m_mainWindow.m_logic).lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);

                            break;

                        // A length record: X and Y get a new buffer with exactly that capacity;
                        // mid-point and sync lists are cleared. dVal keeps this count for the data
                        // record that follows.
                        case IDF_DATASET_DATAARRAY_LENGTH:
                            Log.d("___MIB___", "IDF_DATAARRAY_LENGTH");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            // With no selector read yet (None), the length is noted but no array
                            // is allocated.
                            switch (currAryTypeEnm){
                                case X:
                                    newDataBranch.XArray = new SensorData((int)dVal);
                                    break;
                                case Y:
                                    newDataBranch.YArray = new SensorData((int)dVal);
                                    break;
                                case MidPoints:
                                    newDataBranch.getMidPointsArray().clear();
                                    break;
                                case SyncedData:
                                    newDataBranch.getSyncBranhcKeysArray().clear();
                                    break;
                            }
                            break;

                        case IDF_DATASET_NAME:
                            Log.d("___MIB___", "IDF_DATASET_NAME");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            newDataBranch.setBranchName(new String(buffer, "UTF-8"), -1);

                            break;

                        case IDF_DATASET_SENSOR_TYPE:
                            Log.d("___MIB___", "IDF_DATASET_SENSOR_TYPE");
                            newDataBranch.setUserSensorId(EnumSensors.toEnum(Utils.reverseInt(dataInputStream.readInt())));

                            break;

                        case IDF_DATASET_GLOBAL_LAB_ID:
                            Log.d("___MIB___", "IDF_DATASET_GLOBAL_LAB_ID");
                            newDataBranch.setSensorGlobalLabId(Utils.reverseInt(dataInputStream.readInt()));
                            break;

                        // The file's display name is read and dropped, since the file name is used
                        // instead.
                        case IDF_FILE_DISPLAY_NAME:
                            Log.d("___MIB___", "IDF_FILE_DISPLAY_NAME");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);

                            break;

                        // Selector only: the array itself comes in the following 1000 and 1001
                        // records.
                        case IDF_DATASET_DATAARRAY_X:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_X");
                            currAryTypeEnm = ArrayTypesEnum.X;

                            break;

                        case IDF_DATASET_DATAARRAY_Y:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_Y");
                            currAryTypeEnm = ArrayTypesEnum.Y;

                            break;

                        // Reads the array chosen by the last selector. X and Y read one double per
                        // slot of the buffer that the length record created, stored as float with
                        // min and max updated; mid-point and sync lists read dVal ints, the count
                        // left by the length record.
                        case IDF_DATAARRAY_DATA:
                            Log.d("___MIB___", "IDF_DATAARRAY_DATA");
                            switch (currAryTypeEnm){
                                case X:
                                    // The buffer capacity is the sample count, so exactly that
                                    // many 8-byte values are read: 3 samples take 24 bytes.
                                    dVal = newDataBranch.XArray.getSize();

                                    for(int i = 0 ; i < dVal ; ++i){
                                        dataInputStream.readFully(floatBuf, 0, 8);
                                        newDataBranch.XArray.add_updateMinMax((float)(ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble() / 1.0));
                                    }
                                    break;
                                case Y:
                                    dVal = newDataBranch.YArray.getSize();
                                    for(int i = 0 ; i < dVal ; ++i){
                                        dataInputStream.readFully(floatBuf, 0, 8);
                                        newDataBranch.YArray.add_updateMinMax((float)ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble());
                                    }
                                    break;

                                case MidPoints:
                                    // Relies on the 1000 record coming right before 1001, as
                                    // writeExperiment2File writes it, so dVal still holds the
                                    // element count.
                                    for(int i = 0 ; i < dVal ; ++i) {
                                        newDataBranch.addMidPointValue(Utils.reverseInt(dataInputStream.readInt()));
                                    }
                                    break;

                                case SyncedData:
                                    for(int i = 0 ; i < dVal ; ++i) {
                                        newDataBranch.addSyncBranhcKeyValue(Utils.reverseInt(dataInputStream.readInt()));
                                    }
                                    break;
                            }
                            break;

                        case IDF_DATASET_DATAARRAY_MIDPOINT:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_MIDPOINT");
                            currAryTypeEnm = ArrayTypesEnum.MidPoints;

                            break;

                        case IDF_DATASET_DATAARRAY_MIDPOINT_KEY:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_MIDPOINT_KEY");
                            newDataBranch.setMidPointKey(Utils.reverseInt(dataInputStream.readInt()));

                            break;

                        case IDF_DATASET_Legend_RECORD_ENABLED:
                            Log.d("___MIB___", "IDF_DATASET_Legend_RECORD_ENABLED");
                            newDataBranch.m_isLegendRecordEnabled = dataInputStream.readBoolean();

                            break;

                        case IDF_DATASET_DATAARRAY_SYNCED_DATA:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_SYNCED_DATA");
                            currAryTypeEnm = ArrayTypesEnum.SyncedData;

                            break;

                        case IDF_DATASET_FATHER_SYNC:
                            Log.d("___MIB___", "IDF_DATASET_FATHER_SYNC");
                            newDataBranch.setFatherSyncBranchKey(Utils.reverseInt(dataInputStream.readInt()));

                            break;

                        case IDF_DATASET_MIN_VAL:
                            Log.d("___MIB___", "IDF_DATASET_MIN_VAL");
                            dataInputStream.readFully(floatBuf, 0, 8);
                            newDataBranch.setSensorMinVal((float) ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble());

                            break;

                        case IDF_DATASET_MAX_VAL:
                            Log.d("___MIB___", "IDF_DATASET_MAX_VAL");
                            dataInputStream.readFully(floatBuf, 0, 8);
                            newDataBranch.setSensorMaxVal((float) ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble());

                            break;

                        case IDF_DATASET_UNIT_NAME:
                            Log.d("___MIB___", "IDF_DATASET_UNIT_NAME");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            newDataBranch.setUnit(new String(buffer, "UTF-8"));

                            break;

                        // The rate is stored as the enum's ordinal; a value outside the enum
                        // throws, and the read fails.
                        case IDF_MILAB_DATASET_RATE_CODE:
                            Log.d("___MIB___", "IDF_MILAB_DATASET_RATE_CODE");
                           newDataBranch.m_enRate = EnumExperimentRate.values()[Utils.reverseInt(dataInputStream.readInt())];

                            break;

                        case IDF_NOTES_TEXT:
                            Log.d("___MIB___", "IDF_NOTES_TEXT");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            notesText = new String(buffer, "UTF-8");

                            break;

                        // The origin is an ordinal index into enDataOrigen, read the same way as
                        // the rate.
                        case IDF_DATA_ORIGEN:
                            Log.d("___MIB___", "IDF_DATA_ORIGEN");
                            CMiLabDef.enDataOrigen dataOrigen = CMiLabDef.enDataOrigen.values()[Utils.reverseInt(dataInputStream.readInt())];

                            newDataBranch.setDataOrigen(dataOrigen);
                            dataOrigen.ordinal();
                            break;

                        // A location record holds one field id; it ties the current branch's key
                        // to that field.
                        case IDF_LOCATION_DATA:
                            Log.d("___MIB___", "IDF_LOCATION_DATA");
                            int dataLocField = dataInputStream.readShort();
                            dataLocField = Utils.reverseShort((short)dataLocField);
                            switch (dataLocField){
                                case 1002:
                                    locationKeys[0] = newDataBranch.m_key;
                                    isLocationFlagOn = true;
                                    break;
                                case 1003:
                                    locationKeys[1] = newDataBranch.m_key;
                                    isLocationFlagOn = true;
                                    break;
                                case 1004:
                                    locationKeys[2] = newDataBranch.m_key;
                                    break;
                                case 1005:
                                    locationKeys[3] = newDataBranch.m_key;
                                    break;
                                case 1006:
                                    locationKeys[4] = newDataBranch.m_key;
                                    break;
                                case 1007:
                                    locationKeys[5] = newDataBranch.m_key;
                                    break;
                                default:
                                    break;

                            }
                            break;

                        // Applies to the folder being read; the writer stores the same X-axis
                        // index for every folder.
                        case IDF_X_AXIS_PLOT_INDEX:
                            Log.d("___MIB___", "IDF_X_AXIS_PLOT_INDEX");
                            currFolder.setSelectedXAxisPlotIndex((int)Utils.reverseInt(dataInputStream.readInt()));
                            break;

                        case IDF_DATASET_START_INDEX:
                            Log.d("___MIB___", "IDF_DATASET_START_INDEX");
                            newDataBranch.setStartSampleIndex(Utils.reverseInt(dataInputStream.readInt()));
                            break;

                        case IDF_DATASET_UNIT:
                            Log.d("___MIB___", "IDF_DATASET_UNIT");
                            int defUnit = Utils.reverseInt(dataInputStream.readInt());
                            newDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[defUnit],
                                    CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[defUnit]),
                                    CMiLabDef.enUnitState.values()[defUnit],
                                    CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[defUnit]));
                            break;

                        // Tags without a case, such as the version record's payload handling, are
                        // skipped by their declared size.
                        default:
                            dataInputStream.skipBytes(curTagSize) ;

                            break;
                    }

                }

                // Builds the last folder's location data, which no following folder record would
                // have triggered.
                if(currFolder != null){
                    if(isLocationFlagOn) {
                        currFolder.createLocationData(locationKeys[0], locationKeys[1], locationKeys[2], locationKeys[3], locationKeys[4], locationKeys[5]);
                        isLocationFlagOn = false;
                    }
                }

                deserializeResult = enDeserializeResult.deserialize_succseeded;
            }
            catch (Exception e) {
                e.printStackTrace();
                deserializeResult = enDeserializeResult.deserialize_failed;
            }

            return deserializeResult;
        }
	}

	/**
	 * Result of deserializing an experiment file.
	 */
	enum enDeserializeResult {
		/**
		 * Outcome of a read: succeeded for an archive file, succeeded_temp_experiment for a file
		 * from the attachments folder, failed when the file cannot be read (the workspace is
		 * restored), and canceled when the reader stopped at a cancel.
		 */
		deserialize_succseeded,
		deserialize_succseeded_temp_experiment,
		deserialize_failed,
		deserialize_canceled
	};

    /**
     * Which array the following length and data records fill in a version 4 file.
     */
    private enum ArrayTypesEnum {
        None,
        X,
        Y,
        MidPoints,
        SyncedData
    }
			
	
	/**
	 * Saves the workspace. Only an auto-save writes data, to "<name>.tmp" renamed to "<name>.sav"
	 * on success; explicit saves rename that auto-save file (or the last opened archive file) to
	 * "<name>.mib". onPostExecute lowers the pending count and updates the UI for each result.
	 */
	class AS_SerializeExperiment extends AsyncTask<enSerializeExpFrom, Void, enSerializeExpResult>{
        /**
         * X-axis plot index from the graph at the moment the save started, written into every
         * folder.
         */
        int m_xAxisPlotIndex = -1;
        /**
         * Name of the archive item clicked last, read on the UI thread in onPreExecute; a save
         * under that same name is not treated as a conflict.
         */
        String mLastClickedExpName;
        /**
         * True after a save found another file with the chosen name; that defers deleting the
         * workspace until the overwrite is confirmed.
         */
        boolean b_isOverwritingNext = false;

        AS_SerializeExperiment(int xAxisPlotIndex){
            m_xAxisPlotIndex = xAxisPlotIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mLastClickedExpName = m_mainWindow.homeWin.getArchiveAdapter().getLastClickedExpName();
        }

        /**
         * Asks the main window, through message 14, to list the new file, with whether it is on
         * external storage.
         */
        private void addNewExperimentFileName2ArchiveList(String expName, boolean isInSd){
            Message msg = Message.obtain();
            Bundle msgData = new Bundle();

            msgData.putString("file_name", expName);
            msgData.putBoolean("isOnSd", isInSd);

            msg.what = 14;
            msg.setData(msgData);
            CMainWindow.mHandler.sendMessage(msg);
        }

        /**
         * Chooses the action by save source; an empty experiment name becomes the "file name
         * excluded" string.
         */
        @Override
        protected enSerializeExpResult doInBackground(enSerializeExpFrom ... params) {

            enSerializeExpResult ret = enSerializeExpResult.e_unExpected_result;
            enSerializeExpFrom serializeExpFrom = params[0];
            boolean hasSdCard = checkThatSdCardOk(true, true);
            String expName = m_mainWindow.getExperimentNameEditTextStr();

            if(null == expName || expName.length() == 0){
                expName = m_mainWindow.getResources().getString(R.string.file_name_excluded);
            }

            switch (serializeExpFrom) {
                // The user confirmed overwriting: the last auto-save takes the chosen ".mib" name,
                // and message 41 is posted on success.
                case e_file_override_dialog:
                {
                    if(renameFile(mLastAutoSaveFileName, expName + ".mib") == true){
                        CMainWindow.mHandler.sendEmptyMessage(41);

                        ret = enSerializeExpResult.e_file_override_dialog_pos;
                    }
                    else{
                        ret = enSerializeExpResult.e_file_override_dialog_neg;
                    }
                }
                    break;
                // Writes the workspace to "<name>.tmp", then on success renames it to "<name>.sav"
                // and remembers that name: "Lab1" gives "Lab1.tmp", then "Lab1.sav". Writing to a
                // temporary name first keeps the previous ".sav" intact until a complete file
                // exists.
                case e_auto_save:
                {
                    String autoSaveExpName = m_mainWindow.getExperimentNameEditTextStr();

                    if(autoSaveExpName == null || autoSaveExpName.length() == 0){
                        autoSaveExpName = m_mainWindow.getResources().getString(R.string.file_name_excluded);
                    }

                    // Both names come from the name field, read again here rather than taken from
                    // expName.
                    String autoSaveFileName_tmp = autoSaveExpName + ".tmp";
                    String autoSaveFileName = autoSaveExpName + ".sav";
                    FileOutputStream tempFile;
                    DataOutputStream dataOutputStream;

                    b_isOverwritingNext = false;

                    // Without writable external storage the file goes to app storage.
                    if(hasSdCard){
                        tempFile = createFileOnSdCard(autoSaveFileName_tmp);
                    }
                    else{
                        try {
                            tempFile = m_mainWindow.openFileOutput(autoSaveFileName_tmp, 0);
                        } catch (Exception e) {
                            CMainWindow.mHandler.sendEmptyMessage(54);
                            return enSerializeExpResult.e_auto_save_failed;
                        }
                    }

                    if(tempFile == null){
                        return enSerializeExpResult.e_auto_save_failed;
                    }

                    try{
                        dataOutputStream = new DataOutputStream(tempFile);
                    } catch (OutOfMemoryError e){
                        CMainWindow.mHandler.sendEmptyMessage(54);
                        return finalize(null, autoSaveFileName_tmp, serializeExpFrom);
                    }

                    // writeExperiment2File closes the stream on success and on failure.
                    ret = writeExperiment2File(dataOutputStream, autoSaveFileName_tmp, expName, serializeExpFrom);
                    if(isSerializeSucceeded(ret) == true){
                        renameFile(autoSaveFileName_tmp, autoSaveFileName);
                        deleteFile(autoSaveFileName_tmp);
                        mLastAutoSaveFileName = autoSaveFileName;
                    }
                }
                    break;
                // These four sources write no data: they rename the last auto-save, so a save
                // succeeds only when an auto-save or a previously opened file exists.
                case e_save_data_dialog:
                case e_close_milab_dialog:
                case e_delete_workspace_dialog:
                case e_save_icon_click:
                {
                    // A different name that already exists as a ".mib" file asks the user to
                    // confirm with message 56 and returns a positive result without renaming; the
                    // confirmed overwrite arrives later as e_file_override_dialog.
                    if(!mLastClickedExpName.equals(expName) && isFileAlreadyExist(expName + ".mib") == true){
                        {
                            b_isOverwritingNext = true;
                            CMainWindow.mHandler.sendEmptyMessage(56);

                            if(serializeExpFrom == enSerializeExpFrom.e_save_data_dialog){
                                ret = enSerializeExpResult.e_save_data_dialog_pos;
                            }
                            else if(serializeExpFrom == enSerializeExpFrom.e_close_milab_dialog){
                                ret = enSerializeExpResult.e_close_milab_dialog_pos;
                            }
                            else if(serializeExpFrom == enSerializeExpFrom.e_delete_workspace_dialog){
                                ret = enSerializeExpResult.e_delete_workspace_dialog_pos;
                            }
                            else if(serializeExpFrom == enSerializeExpFrom.e_save_icon_click){
                                ret = enSerializeExpResult.e_save_icon_click_pos;
                            }
                            
                            // Leaves the switch; the conflict path does no renaming.
                            break;
                        }
                    }
                    else{   // we have no conflict with exist experiment file name whene save these experiment

                        // The last auto-save is renamed first; only when that fails is the archive
                        // item opened last renamed, and the archive list is refilled.
                        if(renameFile(mLastAutoSaveFileName, expName + ".mib") == true) {
                            addNewExperimentFileName2ArchiveList(expName, hasSdCard);

                        }
                        else if(renameFile(mLastClickedExpName + ".mib", expName + ".mib")){
                            // true refills the whole list, since an existing entry's name changed.
                            m_mainWindow.homeWin.fillArchiveList(true, null);
                        }

                        if(serializeExpFrom == enSerializeExpFrom.e_save_data_dialog){
                            ret = enSerializeExpResult.e_save_data_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_close_milab_dialog){
                            ret = enSerializeExpResult.e_close_milab_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_delete_workspace_dialog){
                            ret = enSerializeExpResult.e_delete_workspace_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_file_override_dialog){
                            ret = enSerializeExpResult.e_file_override_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_save_icon_click){
                            ret = enSerializeExpResult.e_save_icon_click_pos;
                        }
                    }

                }

                // The save cases reach default by falling through from the block above; default
                // only ends the switch.
                default:

                    break;
            }

            return ret;
        }
		
		/**
		 * Writes the workspace as byte-reversed records: the version record (tag 0, size 2, value
		 * 4) and the display name, then per folder its name, a marker, the video flag and the
		 * X-axis index, then per branch its properties and arrays, and the notes last. Marker
		 * records have size 0 and their contents follow as records of their own. Returns
		 * e_auto_save_completed on success whatever the caller.
		 */
		private enSerializeExpResult writeExperiment2File(DataOutputStream dataOuputStream, String fileName, String expName, enSerializeExpFrom from )
		{

			try {
				// file header, followed by the experiment name
				dataOuputStream.writeShort(Utils.reverseShort((short) 0));	
				// The version value 4 follows this size of 2, matching CURRENT_FILE_VERSION.
				dataOuputStream.writeInt(Utils.reverseInt(2));
				dataOuputStream.writeShort(Utils.reverseShort((short) 4));
				dataOuputStream.writeShort(Utils.reverseShort((short) 1));
				
				// A string record's size counts its 4-byte length too: "Lab" (3 bytes) gives size
				// 7 and length 3.
				byte utf8Bytes[] = expName.getBytes("UTF-8");
				dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length	
				dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
				dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);
				
				// Folders are written in data manager order, and each branch after its own
				// folder's records, which the reader relies on to attach branches.
				for (int iFolderIndex = 0; iFolderIndex < m_dataManager.getNumDataFolders(); iFolderIndex++)
				{
					CDataFolder currFolder = m_dataManager.getDataFolder(iFolderIndex);		
					String folderName = currFolder.getFolderName();
					// An empty or null folder name is written as the default folder name, so the
					// reader never gets a zero-length name.
					if (folderName==null || folderName.length()==0){
						
						folderName = m_mainWindow.getResources().getString(R.string.default_folder_name);
					}
					
					// Name record first; the reader finishes the previous folder when it reaches
					// it.
					dataOuputStream.writeShort(Utils.reverseShort((short) 11));
					utf8Bytes = folderName.getBytes("UTF-8");				
					dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length	
					dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
					dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);
					
					// Folder marker with size 0; the reader creates a folder here only when none
					// exists yet.
					dataOuputStream.writeShort(Utils.reverseShort((short) 10));
					dataOuputStream.writeInt(0);
					
					// The video flag adds the folder on reading, so it must come after the name.
					dataOuputStream.writeShort(Utils.reverseShort((short) 12));
					dataOuputStream.writeInt(Utils.reverseInt(1)); 
					dataOuputStream.writeBoolean(currFolder.m_hasVideo);
					
					// The same X-axis index is written into every folder.
					dataOuputStream.writeShort(Utils.reverseShort((short) 826));
					dataOuputStream.writeInt(Utils.reverseInt(4)); 
					dataOuputStream.writeInt(Utils.reverseInt(m_xAxisPlotIndex));
					
					
					List<CDataBranch> datasources = currFolder.getDataBranches();
					
					// Cancellation is checked once per branch; the file written so far is left for
					// the caller to handle.
					for(int iBranchIndex = 0 ; iBranchIndex < datasources.size() ; iBranchIndex++){
						
						// A cancelled save returns serialize_canceled, which isSerializeSucceeded
						// counts as a failure.
						if (isCancelled())
						{
							return enSerializeExpResult.serialize_canceled;
						}

						// Branch marker, size 0; the reader creates the branch here and fills it
						// from the records that follow.
						dataOuputStream.writeShort(Utils.reverseShort((short) 8));
						dataOuputStream.writeInt(0);
						
						CDataBranch dataBranch = datasources.get(iBranchIndex);
						int iNumOfSamples = dataBranch.getNumOfSamples();
						
						// Origin as an ordinal; the reader maps it back with
						// enDataOrigen.values().
						dataOuputStream.writeShort(Utils.reverseShort((short) 1009));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getDataOrigen().ordinal()));
						enDataOrigen dataTypeRef = dataBranch.getDataOrigen();
						enDataOrigen dataTypeCur = enDataOrigen.INTERNAL_GPS;
						LocationData location = currFolder.getLocationData();
						// Only a GPS branch of a folder with location data can carry location
						// records; one record is written for each location field whose key is this
						// branch's key.
						if (dataTypeRef == dataTypeCur && location != null) {
							// A location channel is marked with its field, which the reader turns back into the folder's location data
							int[] locationKeys = {location.Key_locationLatitude, location.Key_locationLongitued, location.Key_locationAltitude,
									location.Key_locationSpeed, location.Key_locationBearing, location.Key_locationTime};
							short[] locationFields = {IDF_LOCATION_DATA_LATITUDE, IDF_LOCATION_DATA_LONGITUDE, IDF_LOCATION_DATA_ELEVETION,
									IDF_LOCATION_DATA_VELOCITY, IDF_LOCATION_DATA_DIRECTION, IDF_LOCATION_DATA_TIME};
							for (int k = 0; k < locationKeys.length; k++) {
								if (locationKeys[k] == dataBranch.m_key) {
									dataOuputStream.writeShort(Utils.reverseShort(IDF_LOCATION_DATA));
									dataOuputStream.writeInt(Utils.reverseInt(2));
									dataOuputStream.writeShort(Utils.reverseShort(locationFields[k]));
								}
							}
						}
						
						
						// The default unit prefix as an ordinal, restored with
						// enUnitState.values().
						dataOuputStream.writeShort(Utils.reverseShort((short) 804));
						dataOuputStream.writeInt(Utils.reverseInt(4));
						dataOuputStream.writeInt(Utils.reverseInt((int)dataBranch.getDefaultUnitPrefix().ordinal()));

						
						dataOuputStream.writeShort(Utils.reverseShort((short) 800));

						utf8Bytes = dataBranch.getBranchName().getBytes("UTF-8");	
						
						dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length	
						dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
						dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);

						
						// A branch with no sensor id is written as -1.
						dataOuputStream.writeShort(Utils.reverseShort((short) 802));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getUserSensorId()!=null ? dataBranch.getUserSensorId().getVal() : -1));
											
						dataOuputStream.writeShort(Utils.reverseShort((short) 811));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 
						
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSensorGlobalLabId()));
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 810));

						utf8Bytes = dataBranch.getUnit().getBytes("UTF-8");	
						
						dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string lenght	
						dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
						dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 812));
						dataOuputStream.writeInt(Utils.reverseInt(1)); 
						dataOuputStream.writeBoolean(dataBranch.m_isLegendRecordEnabled);
						
						// The rate as an ordinal, restored with EnumExperimentRate.values().
						dataOuputStream.writeShort(Utils.reverseShort((short) 813));
						dataOuputStream.writeInt(Utils.reverseInt(4));
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.m_enRate.ordinal()));
						
						// Selector for the X array; the length and data records follow.
						dataOuputStream.writeShort(Utils.reverseShort((short) 806));

						dataOuputStream.writeInt(0);

						// Stops before writing a large array when memory is low: message 54, and
						// finalize deletes the partial file.
						if (!m_mainWindow.isEnoughMemoryRemaining())
						{
							CMainWindow.mHandler.sendEmptyMessage(54);
							
							return finalize(dataOuputStream, fileName, from);
						}						
						
						// X data array
						dataOuputStream.writeShort(Utils.reverseShort((short) 1000));
						// The sample count goes into the length record; the reader sizes the X
						// buffer from it.
						dataOuputStream.writeInt(Utils.reverseInt(4)); 		
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples)); 				
					
						dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
						// Data size is 8 bytes per sample: 100 samples give 800.
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples*8));	// reserve size required for the items	
						
						for (int j = 0; j< iNumOfSamples; j++ ){
						
							// X values are written as doubles, so float values survive the round
							// trip unchanged.
							dataOuputStream.writeDouble(Utils.reverseDouble(dataBranch.XArray.get(j) * 1.0));
						} 

						
						// The Y array follows the same pattern as X, with its own memory check.
						dataOuputStream.writeShort(Utils.reverseShort((short) 807));
						dataOuputStream.writeInt(0);
												
						if (!m_mainWindow.isEnoughMemoryRemaining())
						{
							CMainWindow.mHandler.sendEmptyMessage(54);
							return finalize(dataOuputStream, fileName, from);
						}
						
						// Y data array
						dataOuputStream.writeShort(Utils.reverseShort((short) 1000));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 		
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples)); 				
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples*8));	// reserve size required for the items	
																										
						// Both arrays are written with the same count from getNumOfSamples, so X
						// and Y keep equal lengths.
						for (int j = 0; j< iNumOfSamples; j++ ){
						
							double dataVal = 	dataBranch.YArray.get(j);
							
							dataOuputStream.writeDouble(Utils.reverseDouble(dataVal));
						}		
						
						int startSampleIndex = 0;
						
						// The start sample index, which a function branch uses to line its samples
						// up with its source.
						dataOuputStream.writeShort(Utils.reverseShort((short) 825));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 								
						startSampleIndex = dataBranch.getStartSampleIndex();
						dataOuputStream.writeInt(Utils.reverseInt(startSampleIndex));
						
						
						
						// Mid-points are written only when present: key, selector, count, then
						// 4-byte ints.
						if (dataBranch.getMidPointsArray().size() > 0){

							dataOuputStream.writeShort(Utils.reverseShort((short) 824));
							dataOuputStream.writeInt(Utils.reverseInt(4));
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointKey()));
							
							dataOuputStream.writeShort(Utils.reverseShort((short) 823));
							dataOuputStream.writeInt(0);
							dataOuputStream.writeShort(Utils.reverseShort((short) 1000)); 
							dataOuputStream.writeInt(Utils.reverseInt(4)); 		
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointsArray().size())); 				
						
							dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointsArray().size() * 4));
							
							for(int lMidPointsIndex = 0 ; lMidPointsIndex < dataBranch.getMidPointsArray().size() ; lMidPointsIndex++){
								dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointsArray().get(lMidPointsIndex)));							
							}							
						}		
	
						// Sync keys follow the same pattern and appear only when present.
						if (dataBranch.getSyncBranhcKeysArray().size() > 0){
							
							dataOuputStream.writeShort(Utils.reverseShort((short) 816));

							dataOuputStream.writeInt(0);
							dataOuputStream.writeShort(Utils.reverseShort((short) 1000)); 
							dataOuputStream.writeInt(Utils.reverseInt(4)); 		
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSyncBranhcKeysArray().size())); 				
						
							dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSyncBranhcKeysArray().size() * 4));
							
							for(int lSyncBranchesIndex = 0 ; lSyncBranchesIndex < dataBranch.getSyncBranhcKeysArray().size() ; lSyncBranchesIndex++){
								dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSyncBranhcKeysArray().get(lSyncBranchesIndex)));							
							}							
						}
						
						// -1 means no father branch, so the record is left out.
						if (dataBranch.getFatherSyncBranchKey()!=-1){
							
							dataOuputStream.writeShort(Utils.reverseShort((short) 815));
							dataOuputStream.writeInt(Utils.reverseInt(4)); 		
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getFatherSyncBranchKey()));		
						}												
						
						// Sensor range as doubles, written last in each branch.
						dataOuputStream.writeShort(Utils.reverseShort((short) 808));
						dataOuputStream.writeInt(Utils.reverseInt(8));
						dataOuputStream.writeDouble(Utils.reverseDouble(dataBranch.getSensorMinVal()));
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 809));
						dataOuputStream.writeInt(Utils.reverseInt(8));
						dataOuputStream.writeDouble(Utils.reverseDouble(dataBranch.getSensorMaxVal()));
					}						
				}							
			} 
			catch (OutOfMemoryError e) {
				// no memory for additional saving 
				CMainWindow.mHandler.sendEmptyMessage(54);
				return finalize(dataOuputStream, fileName, from);
			}
			catch (Exception e) {

				e.printStackTrace();
				return finalize(dataOuputStream, fileName, from);
			}

			// Notes come after all folders, read from the notes view, then the stream is flushed
			// and closed.
			try {
				dataOuputStream.writeShort(Utils.reverseShort((short) 1008));

				byte utf8Bytes[] = m_mainWindow.mNotesView.et_notes.getText().toString().getBytes("UTF-8");
				dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length
				dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
				dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);

				dataOuputStream.flush();
				dataOuputStream.close();
			} 
			catch (OutOfMemoryError e) {
				CMainWindow.mHandler.sendEmptyMessage(54);
				return finalize(dataOuputStream, fileName, from);
			}
			catch (IOException e) {
				return finalize(dataOuputStream, fileName, from);
			}
						
			// The value stands for success for every source; isSerializeSucceeded counts it as
			// success.
			return enSerializeExpResult.e_auto_save_completed;
		}

		
		
		/**
		 * Failure path: closes the stream if there is one, deletes the partial file, and returns
		 * the negative result that matches the save source.
		 */
		private enSerializeExpResult finalize(DataOutputStream dataOuputStream,String fileName, enSerializeExpFrom from)
		{
			if (dataOuputStream!=null)
			{
				try {
					dataOuputStream.close();
				} catch (IOException e) {
					
				}
			}
			// Deletion uses the same storage choice as deleteFile, so a partial file is not left
			// to be renamed later.
			deleteFile(fileName);
			switch(from)
			{
			case e_auto_save:
				return enSerializeExpResult.e_auto_save_failed;
			case e_close_milab_dialog:
				return enSerializeExpResult.e_close_milab_dialog_neg;
			case e_delete_workspace_dialog:
				return enSerializeExpResult.e_delete_workspace_dialog_neg;
			case e_file_override_dialog:
				return enSerializeExpResult.e_file_override_dialog_neg;
			case e_save_data_dialog:
				return enSerializeExpResult.e_save_data_dialog_neg;
			case e_save_icon_click:
				return enSerializeExpResult.e_save_icon_click_neg;
			default:
				return enSerializeExpResult.e_unExpected_result;			
			}
		}

		/**
		 * Only the listed failure results return false; every other value, positive results and
		 * e_auto_save_completed included, counts as success.
		 */
		private boolean isSerializeSucceeded(enSerializeExpResult aSerializeExpResult)
		{
			boolean isSucceeded = true;
			
			switch(aSerializeExpResult)
			{
			case e_save_data_dialog_neg:
			case e_close_milab_dialog_neg:
			case e_delete_workspace_dialog_neg:
			case e_file_override_dialog_neg:
			case e_auto_save_failed:
			case e_save_icon_click_neg:
			case e_unExpected_result:
			case serialize_canceled:
				isSucceeded = false;				
				break;
			}
			
			return isSucceeded;
		}

		/**
		 * Runs on the UI thread for every result; message 68 follows a successful save and 69 a
		 * failed one, and the result is stored for the next save.
		 */
		@Override
		protected void onPostExecute(enSerializeExpResult aSerializeExpResult)
		{
			super.onPostExecute(aSerializeExpResult);
			// Called for every result, auto-saves included, which never raised the count; the
			// clamp at 0 in decreasePendingSaves keeps the count from going negative.
			decreasePendingSaves();
			switch(aSerializeExpResult)			
			{
			case e_close_milab_dialog_pos:				
				m_dataManager.takeSnapShotOfWorkSpace();
				Toast.makeText(CMainWindow.getAppContext(),  m_mainWindow.getResources().getString(R.string.file_saved_successfully), Toast.LENGTH_SHORT).show(); 
				CMainWindow.mHandler.sendEmptyMessage(109);
				break;
			case e_close_milab_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.File_save_failed), Toast.LENGTH_SHORT).show(); 
				CMainWindow.mHandler.sendEmptyMessage(69);				
				break;
			// Deletes the workspace and the auto-save only when no overwrite is pending; otherwise
			// the override path decides later.
			case e_delete_workspace_dialog_pos:
				if (!b_isOverwritingNext)
				{
					m_mainWindow.deleteWorkspace();
					m_mainWindow.clearChosenItemOnArchiveList();
					deleteFile(mLastAutoSaveFileName);
					mLastAutoSaveFileName = "";
					CMainWindow.mHandler.sendEmptyMessage(68);
				}
				break;
			case e_delete_workspace_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.File_save_failed) + m_mainWindow.getResources().getString( R.string.dialog_delete_workspace_positive_button), Toast.LENGTH_LONG).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;			
			case e_file_override_dialog_pos:				
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.file_saved_successfully), Toast.LENGTH_SHORT).show();
				// A confirmed overwrite that follows a delete-workspace save deletes the
				// workspace, finishing what that save deferred.
				if (lastSerializeSituation == enSerializeExpResult.e_delete_workspace_dialog_pos)
				{
					m_mainWindow.deleteWorkspace();
					m_mainWindow.clearChosenItemOnArchiveList();
				}
				m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_finished);
				CMainWindow.mHandler.sendEmptyMessage(68);
				break;
			case e_file_override_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.File_save_failed), Toast.LENGTH_SHORT).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;	
			case e_save_data_dialog_pos:
				m_mainWindow.homeWin.initArchiveListView();
				m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_finished);
				CDataManager.getInstance(CLogic.this).takeSnapShotOfWorkSpace();
				CMainWindow.mHandler.sendEmptyMessage(68);
				break;
			case e_save_data_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), CMainWindow.getAppContext().getResources().getString( R.string.dialog_save_data_toast), Toast.LENGTH_LONG).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;
			case e_save_icon_click_neg:
				Toast.makeText(CMainWindow.getAppContext(), R.string.File_save_failed, Toast.LENGTH_SHORT).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;
			case e_save_icon_click_pos:
			    CDataManager.getInstance(CLogic.this).takeSnapShotOfWorkSpace();					
				m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_finished);
				CMainWindow.mHandler.sendEmptyMessage(68);
				break;
			default:
				break;
			}	
			
			// Kept for the override case above.
			lastSerializeSituation = aSerializeExpResult;
		}

		/**
		 * AsyncTask calls this instead of onPostExecute, so the pending count is not lowered here;
		 * cancelSerializeExperiment lowers it.
		 */
		@Override
		protected void onCancelled()	// Asynctask was canceled.
		{
			super.onCancelled();			
		}
    } // end - class AS_SerializeExperiment
	
    /**
     * Keys of the six branches that hold a folder's GPS data, -1 for a field with no branch.
     */
    class LocationData
	{
    	int Key_locationLatitude = -1;
    	int Key_locationLongitued = -1;
    	int Key_locationAltitude = -1;
    	int Key_locationSpeed = -1;
    	int Key_locationBearing = -1;
    	int Key_locationTime = -1;
    	
    	LocationData(int aKey_locationLatitude, int aKey_locationLongitued, int aKey_locationAltitude,
    			int aKey_locationSpeed, int aKey_locationBearing, int aKey_locationTime)
    	{
    		Key_locationLatitude = aKey_locationLatitude;
    		Key_locationLongitued = aKey_locationLongitued;
    		Key_locationAltitude = aKey_locationAltitude;
    		Key_locationSpeed = aKey_locationSpeed;
    		Key_locationBearing = aKey_locationBearing;
    		Key_locationTime = aKey_locationTime;
    	}
    	
    	/**
    	 * Returns the latitude and longitude at one sample, or null when either branch is missing
    	 * or has fewer than aIndx samples.
    	 */
    	LatLng getLatLngAtSampleIndex(int aIndx)
		{
    		
			CDataBranch aLatitudeBranch = m_dataManager.GetDataBranch(Key_locationLatitude);
			CDataBranch aLongitudeBranch = m_dataManager.GetDataBranch(Key_locationLongitued);
			if(aLatitudeBranch== null|| aLongitudeBranch== null){
				return null;
			}
			// An index equal to the sample count passes this check; SensorData.get then returns
			// the array slot, or 0 past the array's end.
			if(aLatitudeBranch.getNumOfSamples()<aIndx || aLongitudeBranch.getNumOfSamples()<aIndx){
				return null;
			}
			
			return new LatLng(aLatitudeBranch.YArray.get(aIndx), aLongitudeBranch.YArray.get(aIndx));
		
		}
    	/**
    	 * Returns the whole backing array, which may be longer than the samples stored;
    	 * getGpsLocationSamplesAmount gives the valid count.
    	 */
    	float[] getLatitudeValList(){
    		CDataBranch aLatitudeBranch = m_dataManager.GetDataBranch(Key_locationLatitude);
    		if(aLatitudeBranch== null){
    			return null;
    		}
    		return aLatitudeBranch.YArray.m_dataArray;
    	}
    	
    	/**
    	 * The shorter of the two branches sets the number of usable points, so the pairs always
    	 * match: 120 latitudes and 118 longitudes give 118.
    	 */
    	int getGpsLocationSamplesAmount(){
    		CDataBranch aLatitudeBranch = m_dataManager.GetDataBranch(Key_locationLatitude);
    		if(aLatitudeBranch== null){
    			return 0;
    		}
    		int aLatitudeSamplesAmount= aLatitudeBranch.YArray.getProcessedDataSize();
    		CDataBranch aLongitudeBranch = m_dataManager.GetDataBranch(Key_locationLongitued);
    		if(aLongitudeBranch== null){
    			return 0;
    		}
    		return Math.min(aLatitudeSamplesAmount, aLongitudeBranch.YArray.getProcessedDataSize());
    	}
    	float[] getLongitudeValList(){
    		CDataBranch aLongitudeBranch = m_dataManager.GetDataBranch(Key_locationLongitued);
    		if(aLongitudeBranch== null){
    			return null;
    		}
    		return aLongitudeBranch.YArray.m_dataArray;
    	}
    	
    	/**
    	 * True when any of the six keys is set.
    	 */
    	boolean atListOneLocationKeySet()
    	{
    		return (Key_locationLatitude != -1 ||  Key_locationLongitued != -1 ||
        		    Key_locationAltitude  != -1 || Key_locationSpeed  != -1 ||
        		    Key_locationBearing != -1 || Key_locationTime  != -1);
    	}
	}

	/**
	 * Fixed-capacity float buffer of one data series. lastDataIndexOnArray marks the last valid
	 * sample (-1 when empty), so the processed size is that index plus 1; min and max are tracked
	 * as values arrive, and MAX_VALUE in a slot marks a deleted sample.
	 */
	public static class SensorData {
		static final float MAX_VALUE = Float.MAX_VALUE;
		static final float MIN_VALUE = -Float.MAX_VALUE;

		/**
		 * Start values that any real sample replaces: the first value added becomes both min and
		 * max.
		 */
		private float m_minSample = MAX_VALUE;
		private float m_maxSample = MIN_VALUE;

		/**
		 * Package-visible so that the file readers can put a whole array in place.
		 */
		float m_dataArray[] = null;
		private int m_minSampleIndex = -1;
		private int m_maxSampleIndex = -1;
		/**
		 * volatile because timer and background threads write samples while the UI thread reads
		 * the count.
		 */
		private volatile int lastDataIndexOnArray = -1;

		// constructors
		SensorData(int size) {
			// A size of 0 or less leaves the array null; readers pass -1 and then assign the array
			// themselves.
			lastDataIndexOnArray = -1;
			if (size > 0) {
				m_dataArray = new float[size];
			}
		}

		/**
		 * as setLastDataIndexOnArray but marks all samples above the index as
		 * deleted (MAX_VALUE)
		 * */
		public void setSamplesIndex(int get_data_array_index) {
			// Trims samples from the end: slots above the index become MAX_VALUE and the last
			// index moves down. Last index 9 and index 5 mark slots 9 down to 6 and leave 5.
			// Nothing happens when the index is not below the last one or the buffer is empty; min
			// and max are not recomputed.
			if (get_data_array_index >= lastDataIndexOnArray
					|| lastDataIndexOnArray <= -1) {
				return;
			}
			// Delete all samples above coordinated data set index !
			int i;
			for (i = lastDataIndexOnArray; i > get_data_array_index
					&& i > -1; --i) {
				m_dataArray[i] = MAX_VALUE;
			}

			lastDataIndexOnArray = i;
		}

		/**
		 * Replaces the array with an empty one of the new size, so existing samples are lost;
		 * returns false when memory runs out and keeps the old array.
		 */
		boolean resize(int newSize) {
			try {
				m_dataArray = new float[newSize];
				lastDataIndexOnArray = -1;
			} catch (OutOfMemoryError e) {
				return false;
			}
			return true;
		}

		/**
		 * An index outside the array returns 0 instead of throwing.
		 */
		public float get(int index) {
			if (m_dataArray != null) {
				if (index < 0 || index >= m_dataArray.length)
					return 0;
			}
			return m_dataArray[index];
		}

		/**
		 * Adds a value and reports its effect on min and max. Only a stored value counts;
		 * MAX_VALUE, infinities and NaN never become min or max. With min 2 and max 5, adding 7
		 * returns ValueInfluencedMax; the first value of an empty buffer returns
		 * ValueInfluencedMinMax.
		 */
		ValueChangedMinMaxEnum add_updateMinMax(float value) {

			ValueChangedMinMaxEnum addRetVal = ValueChangedMinMaxEnum.ValueDidntInfluence;

			if (add(value)) {
				// Deleted-sample markers and non-finite values are stored but kept out of the
				// range.
				if (value != MAX_VALUE && !Float.isInfinite(value)
						&& !Float.isNaN(value)) {
					if (value < m_minSample) {
						m_minSample = value;
						m_minSampleIndex = lastDataIndexOnArray;
						addRetVal = ValueChangedMinMaxEnum.ValueInfluencedMin;
					}
					if (value > m_maxSample) {
						m_maxSample = value;
						m_maxSampleIndex = lastDataIndexOnArray;
						if (addRetVal == ValueChangedMinMaxEnum.ValueInfluencedMin) {
							addRetVal = ValueChangedMinMaxEnum.ValueInfluencedMinMax;
						} else {
							addRetVal = ValueChangedMinMaxEnum.ValueInfluencedMax;
						}
					}
				}

			}

			return addRetVal;
		}

		/**
		 * Returns false and drops the value when the buffer is full; callers that ignore the
		 * result lose samples past capacity.
		 */
		boolean add(float newData) {
			if (lastDataIndexOnArray + 1 < m_dataArray.length) {
				m_dataArray[++lastDataIndexOnArray] = newData;
				return true;
			}
			
			return false;
		}

		/**
		 * Writes at an index, clamping indexes past the end to the last slot, and widens min and
		 * max; the last data index does not move. An index of -1 only updates min and max.
		 */
		void setAt_updateMinMax(int index, float data) {
			if (data != MAX_VALUE) {
				if (data < m_minSample) {
					m_minSample = data;
				}
				if (data > m_maxSample) {
					m_maxSample = data;
				}
			}
			// Clamping writes any index past the end into the final slot.
			if (index > -1) {
				m_dataArray[(index >= m_dataArray.length) ? m_dataArray.length - 1
						: index] = data;

			}
		}

		/**
		 * Overrides the tracked minimum without changing its index.
		 */
		void setMinSampleVal(float minSample) {
			m_minSample = minSample;
		}

		float getMinSampleVal() {
			return m_minSample;
		}

		int getMinSampleIndex() {
			return m_minSampleIndex;
		}

		void setMaxSampleVal(float maxSample) {
			m_maxSample = maxSample;
		}

		float getMaxSampleVal() {
			return m_maxSample;
		}

		int getMaxSampleIndex() {
			return m_maxSampleIndex;
		}

		/**
		 * Writes a value and makes its slot the last one, even when that shortens the series: last
		 * index 9 and setAt(3, v) leave 4 samples.
		 */
		public void setAt(int index, float data) {
			if (index > -1) {
				// clamp to the last array slot
				if (index >= m_dataArray.length) {
					index = m_dataArray.length - 1;
				}
				m_dataArray[index] = data;
				this.lastDataIndexOnArray = index;
			}
		}

		/**
		 * sets both the min and max sample values
		 * */
		public void setMinMaxValues(float minSampleValue, float maxSampleValue) {
			// Sets the range directly, as used to scale function results to a plot; the min and
			// max indexes are not changed.
			m_minSample = minSampleValue;
			m_maxSample = maxSampleValue;
		}

		/**
		 * Writes without a bounds check and without touching the last index or the range.
		 */
		public void SetAtInit(int index, float data) {
			m_dataArray[index] = data;
		}

		/**
		 * Capacity of the array, not the number of samples stored; that is getProcessedDataSize.
		 */
		public int getSize() {
			return (m_dataArray != null) ? m_dataArray.length : 0;
		}
		/**
		 * return the proper process data size based on last set data index
		 * */
		int getProcessedDataSize() {
			// An empty buffer has index -1 and so a size of 0.
			return lastDataIndexOnArray + 1;
		}

		/**
		 * Shrinks the array to its first dataSize slots when 1 < dataSize < capacity; returns
		 * false when no shrink happens or memory runs out. The last data index is not changed.
		 */
		boolean freeUnusedData(int dataSize) {
			if (dataSize > 1 && dataSize < m_dataArray.length) {

				try {
					float newDataArray[] = new float[dataSize];
					System.arraycopy(m_dataArray, 0, newDataArray, 0, dataSize);
					m_dataArray = newDataArray;
					return true;
				} catch (OutOfMemoryError e) {
					return false;
				}
			}
		
			return false;
		}

		/**
		 * Drops the array; any later access to the array needs a new one first.
		 */
		void delete() {
			// dealloc
			m_dataArray = null;

		}

		public int getLastDataIndexOnArray() {
			return lastDataIndexOnArray;
		}

		/**
		 * Sets the last valid index without a bounds check; the readers use it to mark how much of
		 * a loaded array holds samples.
		 */
		void setLastDataIndexOnArray(int indexyForSyncedArray) {
			lastDataIndexOnArray = indexyForSyncedArray;
		}

	}// end of sensor data class
}
