/*
 * Builds the parameters of a run or snapshot command. The builder fills one mutable RunParams with
 * sampling, trigger, sensor and channel settings. createCmd passes it to the command constructor,
 * which picks the snapshot or run command code from isSnapshot and stores a deep copy. Later
 * builder changes therefore never reach a command that was already created.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * Parameters of the run (or snapshot) command.
 */
public class CommandParameters_run extends CLabMateManager.CommandParameters {

	static final int UNKNOWN_CHANNEL = -1;

	/**
	 * The hold all our LabMate global parameters for the run expirement command.
	 */
	static class RunParams {
		int m_numberOfSamples = 0;
		EnumSamplingRateUnit m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
		/**
		 * Together with the default unit, this matches the default interval: 1 / 10 = 0.1 seconds.
		 */
		int m_SamplesNumPerTimeUnit = 10; // how many samples to take at every time unit
		float m_TimeInterval = (float) 0.1; // the time interval between samples ( back to back )
		ArrayList<SensorRunParams> m_list_sensorToSample = new ArrayList<SensorRunParams>();
		EnumTriggerMode m_triggerMode = EnumTriggerMode.noTrigger;
		int m_triggerLevel = 0;
		int m_triggerChannel = UNKNOWN_CHANNEL;
		int m_triggerSubChannel = 0;
		short m_numberOfSamplesPerPacket = 1;
		EnumRunMode m_runningMode = EnumRunMode.en_runNormal;
		ArrayList<CLabMateManager.SensorToSample> m_list_channelsToSample = new ArrayList<CLabMateManager.SensorToSample>();
		boolean m_CheckResultBoundaries;
		boolean m_isTriggeringSerialSensor;
		EnumSensors m_userSetTriggerSensorId;
		float m_userSetTriggerLevel;
		/**
		 * These user trigger fields are separate from m_triggerLevel and m_triggerSubChannel,
		 * which the builder never sets.
		 */
		int m_userSetTriggerViewNumber = 0; // User trigger view.
		// Tells if these are parameters for snapshot or for run.
		boolean isSnapshot;

		public RunParams() {
		}

		/**
		 * Constructs new run-parameters object by copy.
		 * 
		 * @param i_param original object
		 */
		protected RunParams(RunParams i_param) {
			m_samplingRateUnitType = i_param.m_samplingRateUnitType;
			m_SamplesNumPerTimeUnit = i_param.m_SamplesNumPerTimeUnit;
			m_numberOfSamples = i_param.m_numberOfSamples;
			m_triggerMode = i_param.m_triggerMode;
			m_triggerLevel = i_param.m_triggerLevel;
			m_triggerChannel = i_param.m_triggerChannel;
			m_triggerSubChannel = i_param.m_triggerSubChannel;
			m_isTriggeringSerialSensor = i_param.m_isTriggeringSerialSensor;
			m_numberOfSamplesPerPacket = i_param.m_numberOfSamplesPerPacket;
			m_runningMode = i_param.m_runningMode;
			m_CheckResultBoundaries = i_param.m_CheckResultBoundaries;

			for (SensorRunParams sensorParam : i_param.m_list_sensorToSample)
				m_list_sensorToSample.add(new SensorRunParams(sensorParam));

			for (CLabMateManager.SensorToSample parent : i_param.m_list_channelsToSample)
				m_list_channelsToSample.add(new CLabMateManager.SensorToSample(parent));

			m_TimeInterval = i_param.m_TimeInterval;
			m_userSetTriggerSensorId = i_param.m_userSetTriggerSensorId;
			m_userSetTriggerLevel = i_param.m_userSetTriggerLevel;
			m_userSetTriggerViewNumber = i_param.m_userSetTriggerViewNumber;
			isSnapshot = i_param.isSnapshot;
		}
	}

	private RunParams m_runParams;

	RunParams getRunParams() {
		return m_runParams;
	}

	/**
	 * Class that hold all our LabMate run expirement param for one spesific sensor,
	 */
	static class SensorRunParams {
		private int m_SensorChannel;
		private EnumSensors m_SensorId;
		/**
		 * Holds EnumSensorType.getVal(); getSensorType converts it back with toEnum.
		 */
		private int m_SensorType; // internal/external
		private final ArrayList<Short> m_SensorSelectedViews = new ArrayList<Short>();

		SensorRunParams(EnumSensors i_SensorId, int i_ChannelNum, EnumSensorType i_SensorType,
				ArrayList<Short> i_SelectedViewsList) {

			m_SensorChannel = i_ChannelNum;
			m_SensorId = i_SensorId;

			m_SensorType = i_SensorType.getVal();

			// The views are copied into this object's own list, so later changes to the caller's
			// list do not affect it.
			for (Short view : i_SelectedViewsList)
				m_SensorSelectedViews.add(new Short(view));
		}

		/**
		 * Constructs sensor run-parameters object by copy.
		 * 
		 * @param i_param original object
		 */
		SensorRunParams(SensorRunParams i_param) {
			// Goes through the main constructor, so the view list is copied again rather than
			// shared.
			this(i_param.m_SensorId, i_param.m_SensorChannel, EnumSensorType.toEnum(i_param.m_SensorType),
					i_param.m_SensorSelectedViews);
		}

		int getSensorChannel() {
			return m_SensorChannel;
		}

		void setSensorChannel(int i_SensorChannel) {
			this.m_SensorChannel = i_SensorChannel;
		}

		EnumSensors getSensorId() {
			return m_SensorId;
		}

		void setSensorId(EnumSensors i_SensorId) {
			this.m_SensorId = i_SensorId;
		}

		EnumSensorType getSensorType() {
			return EnumSensorType.toEnum(m_SensorType);
		}

		void setSensorType(EnumSensorType i_SensorType) {
			this.m_SensorType = i_SensorType.getVal();
		}

		ArrayList<Short> getSensorSelectedViews() {
			return m_SensorSelectedViews;
		}
	}

	protected CommandParameters_run(RunParams i_runParams) {
		// The command code must reach the superclass constructor, so it is chosen from the
		// snapshot flag before the copy is made.
		super(i_runParams.isSnapshot ? EnumCommandCodes.COMMAND_CODE_SNAPSHOT : EnumCommandCodes.COMMAND_CODE_RUN);

		m_runParams = new RunParams(i_runParams);
	}

	public static class CommandParameters_run_builder {
		private RunParams m_runParams_builder;
		
		/**
		 * Constructor of the run command builder.
		 * 
		 * @param i_recordToSession Whether to check the result boundaries.
		 * @param i_isSnapshot Is snapshot-run or a regular expieriment.
		 */
		public CommandParameters_run_builder(boolean i_recordToSession, boolean i_isSnapshot) {
			m_runParams_builder = new RunParams();
			m_runParams_builder.m_CheckResultBoundaries = i_recordToSession;
			m_runParams_builder.isSnapshot = i_isSnapshot;
		}

		/**
		 * Sets the time interval between two sampling sessions ( sampling X samples each time).
		 * 
		 * @param i_samplingRateUnitType
		 * @param i_samplesNumPerTimeUnit
		 * @param i_numberOfSamples
		 * @return success/failure
		 */
		public boolean setSamplingTimeParams(EnumSamplingRateUnit i_samplingRateUnitType, int i_samplesNumPerTimeUnit,
				int i_numberOfSamples) {
			// A rate below 1 is rejected with no fields changed, which also keeps the divisions
			// below from dividing by zero.
			if (i_samplesNumPerTimeUnit < 1)
				return false;

			m_runParams_builder.m_samplingRateUnitType = i_samplingRateUnitType;
			m_runParams_builder.m_SamplesNumPerTimeUnit = i_samplesNumPerTimeUnit;
			m_runParams_builder.m_numberOfSamples = i_numberOfSamples;

			// The interval in seconds is the unit length divided by the rate. For example, 20
			// samples per minute gives 60 / 20 = 3.0. An unlisted unit keeps the previous
			// interval.
			switch (i_samplingRateUnitType) {
			case samplesPerSecond:
				m_runParams_builder.m_TimeInterval = ((float) 1 / i_samplesNumPerTimeUnit);
				break;

			case samplesPerMinute:
				m_runParams_builder.m_TimeInterval = ((float) 60 / i_samplesNumPerTimeUnit);
				break;

			case samplesPerHour:
				m_runParams_builder.m_TimeInterval = ((float) 3600 / i_samplesNumPerTimeUnit);
				break;

			default:
				break;
			}

			return true;
		}

		public int getSamplesPerTimeUnit() {
			return m_runParams_builder.m_SamplesNumPerTimeUnit;
		}

		public EnumSamplingRateUnit getSamplingRateUnitType() {
			return m_runParams_builder.m_samplingRateUnitType;
		}

		public EnumTriggerMode getTriggerMode() {
			return m_runParams_builder.m_triggerMode;
		}

		public void setTriggerParams(EnumTriggerMode i_TriggerMode, EnumSensors i_triggerSensorId,
				int i_triggerChannelNumber, int i_userSetTriggerViewNumber, float i_triggerLevel) {
			// Only the user-level trigger fields and the trigger channel are set; m_triggerLevel
			// and m_triggerSubChannel keep their values.
			m_runParams_builder.m_triggerMode = i_TriggerMode;
			m_runParams_builder.m_userSetTriggerSensorId = i_triggerSensorId;
			m_runParams_builder.m_triggerChannel = i_triggerChannelNumber;

			// Set user trigger view to the intended param
			m_runParams_builder.m_userSetTriggerViewNumber = i_userSetTriggerViewNumber;
			m_runParams_builder.m_userSetTriggerLevel = i_triggerLevel;
		}

		public CommandParameters_run_builder addSensor(EnumSensors i_sensorId, ArrayList<Short> i_selectedViews) {
			// Channel and type are unknown here; the list always ends up holding at least view 0.
			addSensor(i_sensorId, UNKNOWN_CHANNEL, EnumSensorType.unknown, i_selectedViews);
			return this;
		}

		public CommandParameters_run_builder addSensor(EnumSensors i_sensorId, int i_sensorChannel,
				EnumSensorType i_sensorType, ArrayList<Short> i_selectedViews) {
			ArrayList<Short> localSelectedViews;
			if (i_selectedViews == null) {
				localSelectedViews = new ArrayList<Short>();
			} else {
				localSelectedViews = i_selectedViews;
			}

			// A sensor with no views is sampled for view 0. An empty list from the caller gets 0
			// added to it in place.
			if (localSelectedViews.size() == 0) {
				localSelectedViews.add((short) 0);
			}

			m_runParams_builder.m_list_sensorToSample
					.add(new SensorRunParams(i_sensorId, i_sensorChannel, i_sensorType, localSelectedViews));

			return this;
		}

		RunParams getBuilderRunParams() {
			// Returns the live builder state, not a copy, so callers can modify it directly.
			return m_runParams_builder;
		}

		void addChannel(short i_channelNumber, int i_sensorGain, byte i_range) {
			m_runParams_builder.m_list_channelsToSample
					.add(new CLabMateManager.SensorToSample(i_channelNumber, i_sensorGain, i_range));
		}

		CommandParameters_run createCmd() {
			// Each call creates an independent command from the current builder state, so the
			// builder can be reused.
			return new CommandParameters_run(m_runParams_builder);
		}

		/**
		 * Sets run-parameters to command.
		 * 
		 * @param i_param Original run-parameters object to copy from.
		 */
		protected void setRunParams(RunParams i_param) {
			// Copies the given parameters, so the builder never aliases the caller's object.
			m_runParams_builder = new RunParams(i_param);
		}
	}
}
