/*
 * Keeps one shared handler that mirrors the sensors reported by the Labmate device into a
 * LoggerInfo record, and turns the home window's sensor choices into run, preview and
 * timing-trigger command builders. init must be called first: it creates m_LoggerInfo and stores
 * the CLogic that getCurrentEnabledChannelsAndSetViews reads. Until then internalSensorsArrived
 * and parseDeviceStatus return early. parseDeviceStatus rebuilds the sensor list only when
 * LabmatesHandler reports a changed status, and it carries adapter settings over by channel. The
 * build methods read the connected sensor list and the home window's enabled flags as they stand
 * at call time.
 */
package fourier.milab.labmate;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.CommandParameters_timingTrigger;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSamplingRateUnit;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensorType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumTriggerMode;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorPairsParameters;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milab.CHomeWindow;
import fourier.milab.CLogic;
import fourier.milab.CMiLabDef;
import fourier.milab.CTriggerInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CBlackBoxHandler {

	private static String TAG = fourier.milab.labmate.CBlackBoxHandler.class.getName();

	/**
	 * Sampling bookkeeping shared with callers; preRunResetVaribles sets its currentSampleIndex
	 * back to 0 before a run.
	 */
	public CMiLabDef.DataSampleParams m_DataParams = new CMiLabDef.DataSampleParams();
	/**
	 * Lazily created singleton. After release, the next getInstance builds a fresh handler with no
	 * LoggerInfo until init runs again.
	 */
	private static CBlackBoxHandler m_blackBoxHandler = null;

	private CLogic m_logic;

	/**
	 * Last status accepted by parseDeviceStatus, used as the baseline for the next change check;
	 * clearLastStatus drops it.
	 */
	private CDeviceStatus mDeviceStatus = null;
	public CMiLabDef.LoggerInfo m_LoggerInfo;

	public static CBlackBoxHandler getInstance()
	{
		if(m_blackBoxHandler == null)
		{
			m_blackBoxHandler = new CBlackBoxHandler();
		}

		return m_blackBoxHandler;
	}

	public static void release()
	{
		m_blackBoxHandler = null;
	}

	public CDeviceStatus getLatestStatus() {
		return mDeviceStatus;
	}

	public void clearLastStatus(){
		mDeviceStatus = null;
	}

	/**
	 * LoggerInfo is created and reset before the CLogic is stored, so sensor parsing can start
	 * only once this has run.
	 */
	void init(CLogic aLogic)
	{
		m_LoggerInfo = new CMiLabDef.LoggerInfo();
		initLoggerInfo();


		m_logic = aLogic;
	}

	/**
	 * Replaces the whole logger sensor list with the device's internal sensors, so any external
	 * sensors listed before are dropped. Entries with a null parameter or a null generic id are
	 * skipped.
	 */
	public void internalSensorsArrived(ArrayList<ConnectedSensorParameters> internalSensors){
		if(m_LoggerInfo == null){
			return;
		}

		ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> sensors = new ArrayList<CMiLabDef.LoggerInfo.LoggerSensor>();
		for(ConnectedSensorParameters internl : internalSensors){
			if(internl == null || internl.getGenericSensorId() == null) continue;
			final boolean isDisplayed = false;
			// Internal sensors get channel and sub-channel -1, gain 1 and offset 0, start hidden,
			// and use the Labmate id as the user id.
			CMiLabDef.LoggerInfo.LoggerSensor lmtSensor = new CMiLabDef.LoggerInfo.LoggerSensor(-1, -1, (float)1.0, (float)0.0, isDisplayed);
			lmtSensor.m_LabmateSensorId = internl.getGenericSensorId();
			lmtSensor.m_GenericType = EnumSensorAdapterType.e_noAdapter;
			lmtSensor.m_UserSensorId = lmtSensor.m_LabmateSensorId;
			sensors.add(lmtSensor);
		}

		// The new list is built first and then swapped in, so the array is emptied only after all
		// entries are ready.
		m_LoggerInfo.clearSensorsArray();

		for(int i = 0; i < sensors.size(); ++i)
			m_LoggerInfo.addSensor(sensors.get(i));


	}

	/**
	 * Returns true only when the status differs from the stored one and the sensor list was
	 * rebuilt. It returns false when init has not run or nothing changed.
	 */
	public boolean parseDeviceStatus(CDeviceStatus aDeviceStatus, boolean isSensorChange) {

		if (m_LoggerInfo == null) return false;
		// check if we have a different status
		if(LabmatesHandler.isDeviceStatusUpdated(aDeviceStatus, mDeviceStatus))
		{
			mDeviceStatus = aDeviceStatus;

			ArrayList<ConnectedSensorParameters> connectedSensors =
					LabmatesHandler.getInstance().getConnectedSensorList();
			// Adapter-type sensors are collected before the array is cleared so their user
			// settings can be copied onto the rebuilt entries by channel.
			ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> currrentlyExisting = new ArrayList<>();
			for (CMiLabDef.LoggerInfo.LoggerSensor curr : m_LoggerInfo.getSensorsCopy()){
				if(curr.m_GenericType != EnumSensorAdapterType.e_noAdapter){
					currrentlyExisting.add(curr);
				}
			}

			ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> sensors = new ArrayList<CMiLabDef.LoggerInfo.LoggerSensor>();
			for(int i = 0; i < connectedSensors.size(); ++i)
			{
				ConnectedSensorParameters connectedSensor = connectedSensors.get(i);
				if(connectedSensor == null) continue;
				int channel = connectedSensor.getChannelNumber();
				int subChannelId = connectedSensor.getSubChannelNumber();
				boolean isDisplayed = false;
				// The display flag is read from the home window entry at the same index i as the
				// connected sensor, so the two lists are paired by position. Any exception, such
				// as a shorter window list, leaves the sensor hidden.
				try {
					isDisplayed = CLogic.getInstance().getMainWindow().homeWin.m_sensorsList.get
							(i).m_isEnabled;
				} catch (Exception e){
					// display state unavailable, keep the sensor hidden
				}

				// A sensor with no generic id is not added to the logger, but the channel check
				// below still runs for it.
				if(connectedSensor.getGenericSensorId() != null) {
				CMiLabDef.LoggerInfo.LoggerSensor lmtSensor = new CMiLabDef.LoggerInfo.LoggerSensor(channel,
						subChannelId,
						connectedSensors.get(i).getCalibrationGain(),
						connectedSensors.get(i).getCalibrationOffset(),
						isDisplayed);
					lmtSensor.m_LabmateSensorId = connectedSensor.getGenericSensorId();
					lmtSensor.m_GenericType = updateSensorGenericType(connectedSensor.getGenericSensorId());
					// Adapter sensors inherit properties from the earlier adapter sensor on the
					// same channel. Plain sensors take their Labmate id as user id and their
					// reported sub-channel.
					if(lmtSensor.m_GenericType != EnumSensorAdapterType.e_noAdapter) {
						updateGenericSensorProperties(lmtSensor, currrentlyExisting);
					} else{
						lmtSensor.m_UserSensorId = lmtSensor.m_LabmateSensorId;
						lmtSensor.m_subChannel = (byte) connectedSensor.getSubChannelNumber();
					}
					sensors.add(lmtSensor);
				}

				// For channels below 20, the first sensor returned by getSensorsCopy with a null
				// user id gets EnumSensors.EMPTY.
				if(channel < 20){
					CMiLabDef.LoggerInfo.LoggerSensor negSensor = getNegativeSensorId();
					if(negSensor != null) {
						negSensor.m_UserSensorId = EnumSensors.EMPTY;
					}
				}
			}
			// The logger sensor array is replaced wholesale, so its order follows the connected
			// sensor list.
			m_LoggerInfo.clearSensorsArray();

			for(int i = 0; i < sensors.size(); ++i)
				m_LoggerInfo.addSensor(sensors.get(i));

			return true;
		}
		return false;
	}

	/**
	 * Uses the first earlier sensor whose channel matches. For example, a new adapter on channel 2
	 * takes every property of the old channel-2 adapter. With no match, its user id falls back to
	 * the Labmate id.
	 */
	private void updateGenericSensorProperties(CMiLabDef.LoggerInfo.LoggerSensor copyFrom, ArrayList<CMiLabDef.LoggerInfo
			.LoggerSensor> fromCurrent) {
		for(CMiLabDef.LoggerInfo.LoggerSensor curr : fromCurrent){
			if(curr.m_channel == copyFrom.m_channel){
				copyFrom.copyLoggerSensorProperties(curr);
				return;
			}
		}

		copyFrom.m_UserSensorId = copyFrom.m_LabmateSensorId;
	}

	/**
	 * Maps a Labmate sensor id to its adapter family. Any id not listed gives e_noAdapter, which
	 * parseDeviceStatus treats as a plain sensor.
	 */
	private EnumSensorAdapterType updateSensorGenericType(EnumSensors labmateid) {

		switch (labmateid)
		{
			case EN_GENERIC_ADAPTER: return EnumSensorAdapterType.e_generic;
			case EN_ISE_MULTI_RANGE_1:
			case EN_ISE_MULTI_RANGE_2:
			case EN_ISE_AMMONIUM:
			case EN_ISE_POTASSIUM:
			case EN_ISE_CHLORIDE:
			case EN_ISE_NITRATE:
			case EN_ISE_BROMIDE:
			case EN_ISE_SODIUM:
			case EN_ISE_FLUORIDE:
			case EN_ISE_LEAD:
			case EN_ISE_CALCIUM: return EnumSensorAdapterType.e_ise_sensor;
			case EN_DT_FORCE_ADAPTER: return EnumSensorAdapterType.e_dt_force_sensor;
			case EN_DT_MAGNETIC_ADAPTER: return EnumSensorAdapterType.e_dt_magnetic_sensor;
			case EN_GENERIC_ADAPTER_8V: return EnumSensorAdapterType.e_generic8v;
			case EN_DT_ISE_5V_ADAPTER:
			case DT_ISE_AMMONIUM:
			case DT_ISE_POTASSIUM:
			case DT_ISE_CHLORIDE:
			case DT_ISE_NITRATE:
			case DT_ISE_BROMIDE:
			case DT_ISE_SODIUM:
			case DT_ISE_FLUORIDE:
			case DT_ISE_LEAD:
			case DT_ISE_CALCIUM: return EnumSensorAdapterType.e_dt_ise_sensor;
			default: return EnumSensorAdapterType.e_noAdapter;
		}

	}

	/**
	 * Adds one channel entry for each enabled, matched sensor, passing the sensor type,
	 * sub-channel and the fixed value 2048.
	 */
	CommandParameters_timingTrigger buildTimingTriggerRunParamsAccordingToMilab()
	{
		ArrayList<ConnectedSensorParameters> currentChannels = getCurrentEnabledChannelsAndSetViews();
		CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder
				cmdParamsTimeTrigger = new CommandParameters_timingTrigger.CommandParameters_timingTrigger_builder();

		for (ConnectedSensorParameters currentChannel : currentChannels) {
			cmdParamsTimeTrigger.addChannel((short) currentChannel.getChannelNumber(),
					currentChannel.getSensorType(),2048, currentChannel.getSubChannelNumber());
		}

		return  cmdParamsTimeTrigger.createCmd();
	}

	/*
		Builds run commands according to MiLab
	 */

	CommandParameters_run.CommandParameters_run_builder buildRunParamsAccordingToMilab(boolean isMobile)
	{
		// Returns null when no enabled sensor could be matched, so callers must check before using
		// the builder.
		ArrayList<ConnectedSensorParameters> currentChannels = getCurrentEnabledChannelsAndSetViews();
		if(currentChannels == null || currentChannels.size() == 0) return null;

		// hold the run params data
		CommandParameters_run.CommandParameters_run_builder sampleParams = new CommandParameters_run.CommandParameters_run_builder(isMobile, false);

		// The logger's rate code gives a time interval in seconds, which becomes a count and a
		// unit. For example, 0.04 s gives 25 samples per second, and 10 s gives 6 samples per
		// minute.
		CLogic.ExperimentInterval expInterval = CMiLabDef.GetExperimentInterval(m_LoggerInfo.getSampleRateCode());
		int SamplesPerTimeUnit = getSamplesPerTimeUnitByTimeInterval(expInterval.TimeInterval);

		// A stored sample count of 0 means the count comes from the main window's current setup
		// instead.
		sampleParams.setSamplingTimeParams(
				getSamplingRateUnitByTimeInterval(expInterval.TimeInterval) // timeUnit
				, SamplesPerTimeUnit // samplingRate
				,  m_LoggerInfo.getNumberOfSamples() == 0 ? CLogic.getInstance().getMainWindow().numOfSamplesOfCurrentSetup() : m_LoggerInfo.getNumberOfSamples());

		// In triggering mode, trigger type 0 means rising and any other value means falling. The
		// trigger channel comes from the home window entry at the trigger sensor's index, and the
		// level from the home window.
		if (CLogic.getInstance().getMainWindow().homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_triggering)
		{
			EnumTriggerMode triggerMode = (CTriggerInfo.getInstace().getChosenTriggerType() == 0) ?
					EnumTriggerMode.triggerRising : EnumTriggerMode.triggerFalling;
			byte triggerChannel = (byte) CLogic.getInstance().getMainWindow().homeWin.m_sensorsList
					.get(CTriggerInfo.getInstace().getSensorTriggerInfo().getSensorIndex()).m_sensorChannel;

			sampleParams.setTriggerParams(triggerMode, CTriggerInfo.getInstace().getSensorTriggerInfo().getSensorId(),
					triggerChannel, (short) 0, (float) CLogic.getInstance().getMainWindow().homeWin
							.getCurrentTriggerLevel());
		}

		/////////////// Inserting Code to request all ranges of the chosen sensor in milab

		ArrayList<ConnectedSensorParameters> connectedSensors = LabmatesHandler.getInstance().getConnectedSensorList();
		// Channels 0 to 19 start unused, and every connected sensor id starts mapped to -1 until a
		// chosen sensor claims a channel.
		HashMap<Integer, Boolean> channelUsedMap = new HashMap<>();
		HashMap<EnumSensors, Integer> sensorToChannelMap = new HashMap<>();

		// get all the channels strictly from the sensors and not by the display information
		for (int i = 0; i < 20; ++i)
			channelUsedMap.put(i, false);
		for(int i = 0; i < connectedSensors.size(); ++i)
		{
			ConnectedSensorParameters selectedSensor = connectedSensors.get(i);
			sensorToChannelMap.put(selectedSensor.getUserSensorId(), -1); // set an invalid value for channel if not found
		}

		// add regular user chosen sensors
		for(int i = 0; i < currentChannels.size(); ++i)
		{
			// Each user-chosen sensor is added with its selected views, and its channel is marked
			// used so sub-sensors on that channel are not added again.
			ConnectedSensorParameters tempUserSensor = currentChannels.get(i);
			sampleParams.addSensor(tempUserSensor.getUserSensorId(), tempUserSensor.getChannelNumber(), EnumSensorType.unknown, tempUserSensor.getSelectedViews());
			channelUsedMap.put(tempUserSensor.getChannelNumber(), true);
			sensorToChannelMap.put(tempUserSensor.getUserSensorId(), tempUserSensor.getChannelNumber()); // save for later
		}

		// add all the sub sensors of the user chosen
		for(int i = 0; i < currentChannels.size(); ++i)
		{
			SensorParameters sensorParam = LabmatesHandler.getSensorInfo(currentChannels.get(i).getUserSensorId());
			ArrayList<Short> viewIndexes = new ArrayList<>();
			int channel = -1;
			// Only pairs that are not shown as sensors of their own are considered here; displayed
			// ones are already in the list as chosen sensors.
			for(SensorPairsParameters pairs : sensorParam.getPairs())
			{
				if(!pairs.getIsSensorDisplayed()) // only if it's part of a genuine sensor and not in the actual display (because the plain sensor was chosen)
				{	// otherwise it will be duplicated !!!
					// the sub sensor might already exist, find its channel
					channel = -1;
					// The sub-sensor's channel is that of the first connected sensor with the same
					// id, or -1 if none matches.
					for(int j = 0; j < connectedSensors.size(); ++j)
					{
						ConnectedSensorParameters connectedSensor = connectedSensors.get(j);
						if(connectedSensor.getUserSensorId().getVal() == pairs.getSensorId())
						{
							channel = connectedSensor.getChannelNumber();
							break;
						}
					}

					// Adding needs the channel to be present in the map and still false. Channel
					// -1 is never in the initial map, so an unmatched sub-sensor is never added.
					if(channelUsedMap.get(channel) == Boolean.FALSE && sensorToChannelMap.get(
							EnumSensors.toEnum(pairs.getSensorId())) != Integer.valueOf(channel)) {
						viewIndexes = new ArrayList<Short>();
						viewIndexes.add((short) pairs.getSensorViewIndex());
						sampleParams.addSensor(EnumSensors.toEnum(pairs.getSensorId()), channel, EnumSensorType
								.unknown, viewIndexes);
					}

					// Marking the channel after every pair means a second pair that resolves to
					// the same channel finds TRUE and is skipped.
					channelUsedMap.put(channel,true);
					sensorToChannelMap.put(EnumSensors.toEnum(pairs.getSensorId()), channel);
				}
			}
		}
		return sampleParams;

	}
	/*
	 * Name buildRunParamsForSensorPreview:
	 * Builds the run parameters for a sensor preview
	 */
	CommandParameters_run.CommandParameters_run_builder buildRunParamsForSensorPreview(int channelToSampleFrom,
	EnumSensors sensorId)
	{
		// Create new params for sensor pre run operations
		CommandParameters_run.CommandParameters_run_builder sampleParams = new CommandParameters_run.CommandParameters_run_builder(true, true);
		// With no sensor info the builder is returned without sampling time or sensors.
		SensorParameters currentSensor = LabmatesHandler.getSensorInfo(sensorId);

		if(currentSensor == null){
			return sampleParams;
		}

		// The preview asks for 25 per second for the NDIR CO2 sensor and once per second
		// otherwise.
		CLogic.ExperimentInterval expInterval = sensorId == EnumSensors.EN_CO2_NDIR ? // restrict in the case of ndir
				CMiLabDef.GetExperimentInterval(EnumExperimentRate.RATE_CODE_25_PER_SECOND) :
		CMiLabDef.GetExperimentInterval(EnumExperimentRate.RATE_CODE_EVERY_1_SECOND);

		CLogic.ExperimentInterval currentSensorInterval = CMiLabDef.GetExperimentInterval(currentSensor
				.getMinRate());



		EnumSamplingRateUnit unit;
		int SamplesPerTimeUnit;
		// The shorter of the two intervals wins. For example, a 1 s preview against a sensor
		// interval of 10 s uses 1 s. The unit comes from the interval's DefaultUnit rather than
		// from the interval itself.
		if(expInterval.TimeInterval < currentSensorInterval.TimeInterval)
		{
			unit = getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(expInterval.DefaultUnit);
			SamplesPerTimeUnit = getSamplesPerTimeUnitByTimeInterval(expInterval.TimeInterval);

		}
		else
		{
			unit = getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(currentSensorInterval.DefaultUnit);
			SamplesPerTimeUnit = getSamplesPerTimeUnitByTimeInterval(currentSensorInterval.TimeInterval);

		}

		// The third sampling argument is 0 for internal sensors and 1 for all others.
		if (LabmatesHandler.isInternalSensor(sensorId)){
			sampleParams.setSamplingTimeParams(unit ,SamplesPerTimeUnit, 0);
		} else{
			sampleParams.setSamplingTimeParams(unit ,SamplesPerTimeUnit, 1);
		}

		// Every view index from 0 to viewsCount - 1 is requested for the previewed sensor.
		int viewsCount = currentSensor.getViewsCount();
		ArrayList<Short> viewIndexes = new ArrayList<Short>(viewsCount);
		for (short viewIndex = 0; viewIndex < viewsCount; ++viewIndex)
			viewIndexes.add(viewIndex);
		sampleParams.addSensor(sensorId, channelToSampleFrom, EnumSensorType.unknown, viewIndexes);

		ArrayList<ConnectedSensorParameters> connectedSensors = LabmatesHandler.getInstance()
				.getConnectedSensorList();

		// add all the subSensors if specified in the SensorParameters
		int channel = -1;
		// Sub-sensors are added only when a connected sensor carries their id. Unlike the run
		// builder, no used-channel check applies.
		for(SensorPairsParameters pairs : LabmatesHandler.getSensorInfo(currentSensor.getSensorID()).getPairs())
		{
			if(!pairs.getIsSensorDisplayed()) // only if it's part of a genuine sensor and not in the
			// actual display (because the plain sensor was chosen), otherwise it will be duplicated !!!
			{
				channel = -1;
				for(ConnectedSensorParameters connectedSensor : connectedSensors)
				{
					if(connectedSensor.getUserSensorId().getVal() == pairs.getSensorId())
					{
						channel = connectedSensor.getChannelNumber();
						break;
					}
				}

				if(channel != -1)
				{
					viewIndexes = new ArrayList<Short>();
					viewIndexes.add((short) pairs.getSensorViewIndex());
					sampleParams.addSensor(EnumSensors.toEnum(pairs.getSensorId()), channel, EnumSensorType.unknown, viewIndexes);
				}
			}
		}

		// return the command with the parameters
		return sampleParams;
	}

	/**
	 * Called before a run so sample counting restarts at index 0.
	 */
	void preRunResetVaribles()
	{
		m_DataParams.currentSampleIndex = 0;
	}

	/**
	 * Resets the logger record to its defaults: no sensors, no samples, packet number -1,
	 * auto-detect on and economy off.
	 */
	private void initLoggerInfo()
	{
		// start with clean array
		m_LoggerInfo.clearSensorsArray();

		// time, distance
		m_LoggerInfo.DateTime = Calendar.getInstance();
		m_LoggerInfo.Distance2M = false; // 1 m

		m_LoggerInfo.ExperimentNumber = 0;
		m_LoggerInfo.setNumberOfSamples(0);
		m_LoggerInfo.NumberOfSensors = 0;
		m_LoggerInfo.PacketNumber = -1;
		m_LoggerInfo.TriggerInput = (byte) 0;
		m_LoggerInfo.TriggerLevel = 0;
		m_LoggerInfo.TriggerType = 0;
		m_LoggerInfo.LastPacketNumber = 0;

		m_LoggerInfo.EconomyMode = false;
		m_LoggerInfo.AutoDetectSensors = true;
		m_LoggerInfo.LoggerType = 0x3d;

	}

	// //////////// //
	// Auxiliaries //
	// //////////// //

	/*
	 * Name getCurrentEnabledChannelsAndSetViews:
	 * gets current enabled channels
	 */
	private ArrayList<ConnectedSensorParameters> getCurrentEnabledChannelsAndSetViews()
	{
		ArrayList<ConnectedSensorParameters> currentChannels = new ArrayList<ConnectedSensorParameters>();

		ArrayList<ConnectedSensorParameters> connectedSensors = LabmatesHandler.getInstance()
				.getConnectedSensorList();

		if (connectedSensors == null) return null;
		else {
			for(CHomeWindow.SensorNameAndStatus currentSensInfo : m_logic.getMainWindow().homeWin.m_sensorsList){
				if(currentSensInfo.m_isEnabled && !(currentSensInfo.m_userSensorId ==
						EnumSensors.DEVICE_INTERNAL_CAMERA)){ // the internal camera is not sampled
					ConnectedSensorParameters tmpSensor = LabmatesHandler
							.getConnectedSensorParameters(connectedSensors,
									currentSensInfo.m_userSensorId,currentSensInfo.m_sensorChannel);
					if(tmpSensor != null){
						// The matched parameters object takes the window's user id and selected
						// views, which the run builders then pass on.
						tmpSensor.setUserSensorId(currentSensInfo.m_userSensorId);
						tmpSensor.setSelectedViews(currentSensInfo.m_selectedViews);
						currentChannels.add(tmpSensor);
					}
				}
			}
			return currentChannels;
		}
	}

	/*
	 * Name getSamplesPerTimeUnitByTimeInterval:
	 * returns samples per time unit by time interval
	 */
	private int getSamplesPerTimeUnitByTimeInterval(float timeInterval)
	{
		return (timeInterval <= 1) ? ((int) (1 / timeInterval)) : // every sec or less
				(timeInterval <= 60) ? ((int) (60 / timeInterval))// min or less then sec
						: (timeInterval < 3600) ? ((int) (60 / (timeInterval / 60))) // hour or less
						// then min
						: ((int) (timeInterval / 3600)); // days
	}

	/*
	 * Name getSamplingRateUnitByTimeInterval:
	 * returns sampling rate unit by time interval
	 */
	private EnumSamplingRateUnit getSamplingRateUnitByTimeInterval(float timeInterval)
	{
		return (timeInterval <= 1) ? EnumSamplingRateUnit.samplesPerSecond : // every sec or less
				(timeInterval <= 60) ? EnumSamplingRateUnit.samplesPerMinute : // min or less then sec
						EnumSamplingRateUnit.samplesPerHour;       // hour or less then min
	}

	/*
	 * Name getBlackBoxSamplingRateUnitByMilabSamplingRateUnit:
	 * returns sampling rate unit by MiLab sampling rate unit
	 */
	private EnumSamplingRateUnit getBlackBoxSamplingRateUnitByMilabSamplingRateUnit(int
			 milabSamplingRateUnit)
	{
		// Unit code 5 maps to per hour and 4 to per minute. Code 3 and every other value map to
		// per second.
		switch (milabSamplingRateUnit)
		{
			case 5: return EnumSamplingRateUnit.samplesPerHour;
			case 4: return EnumSamplingRateUnit.samplesPerMinute;
			case 3:
			default: return EnumSamplingRateUnit.samplesPerSecond;
		}
	}

	/**
	 * Returns the first logger sensor whose user id is null, or null when there is none.
	 */
	private CMiLabDef.LoggerInfo.LoggerSensor getNegativeSensorId()
	{
		ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> loggerSensors = m_LoggerInfo.getSensorsCopy();
		for (CMiLabDef.LoggerInfo.LoggerSensor loggerSensor : loggerSensors)
		{
			if (loggerSensor.m_UserSensorId == null)
			{
				return loggerSensor;
			}
		}

		return null;
	}

}
