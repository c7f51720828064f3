package com.talvatra.lab_mate;

import android.util.SparseArray;

import java.util.ArrayList;

/*
 * Holds, for each channel, the user definitions (sensor instance, calibration) of its sensors.
 */
class ChannelsPreferences {

	private String TAG = this.getClass().getSimpleName();

	private static ChannelsPreferences m_instance = null;

	private int m_ExpirementSamplesNum;

	void setExpirementSamplesNum(int i_numOfSamples) {
		m_ExpirementSamplesNum = i_numOfSamples;
	}

	int getExpirementSamplesNum() {
		return m_ExpirementSamplesNum;
	}

	/**
	 * Static and shared by every instance. Keys are used as channel numbers when adding and as
	 * view numbers when looking up, so both must use the same numbering.
	 */
	private final static SparseArray<AllUserDefinitionForChannel> map_channelsPreferences = new SparseArray<ChannelsPreferences.AllUserDefinitionForChannel>();
	private ArrayList<ConnectedSensorParameters> m_connectedList;

	/**
	 * An entry is created only for a channel with no entry yet, and an existing channel is left
	 * unchanged. Creating it also registers an empty entry for i_sensor, because the lookup
	 * inserts one when it is absent.
	 */
	synchronized void addChannelPreference(int i_channelNum, EnumSensors i_sensor) {
		AllUserDefinitionForChannel userDef = map_channelsPreferences.get(i_channelNum);

		AllUserDefinitionForSensor defSensor;

		if (userDef == null) {
			userDef = new AllUserDefinitionForChannel();
			defSensor = userDef.getAllUserDefinitionForSensor(i_sensor);
			if (defSensor == null) {
				defSensor = new AllUserDefinitionForSensor();
			}
			map_channelsPreferences.put(i_channelNum, userDef);
		}
	}

	/**
	 * Never returns null. A view with no entry falls back to defaultSensorSparseArray, so every
	 * such view shares one default entry per sensor id.
	 */
	synchronized AllUserDefinitionForSensor getAllChannelData(int i_viewNum, EnumSensors i_sensorId) {
		AllUserDefinitionForSensor sensor = null;

		AllUserDefinitionForChannel preferences = map_channelsPreferences.get(i_viewNum);

		if (preferences == null) {
			preferences = defaultSensorSparseArray;
		}

		sensor = preferences.getAllUserDefinitionForSensor(i_sensorId);

		if (sensor == null) {
			sensor = new AllUserDefinitionForSensor();
		}

		return sensor;

	}

	/**
	 * Remove the calibration data for the given sensor in the given view.
	 * 
	 * @param i_viewNum   - view number
	 * @param i_sensorId  - sensor id
	 * @return True on success and false on failure
	 */
	synchronized boolean removeCalibrationDataForSensor(int i_viewNum, EnumSensors i_sensorId) {
		// Synchronized, like the other accessors. Returns false only when the view has no
		// entry, because the sensor lookup creates an empty entry when one is missing.
		AllUserDefinitionForChannel preferences = map_channelsPreferences.get(i_viewNum);

		if (preferences == null) {
			return false;
		}

		AllUserDefinitionForSensor sensor = preferences.getAllUserDefinitionForSensor(i_sensorId);
		if (sensor == null) {
			return false;
		}

		sensor.removeCalibrationData();
		return true;
	}

	/**
	 * Get all channel data.
	 * 
	 * @param i_viewNum          - view number
	 * @param i_sensorId         - sensor id
	 * @return Per sensor preferences and calibtations ( if exist )
	 */
	AllUserDefinitionForSensor changePreferenceToOneView(int i_viewNum, EnumSensors i_sensorId) {
		AllUserDefinitionForSensor sensor;

		sensor = getAllChannelData(i_viewNum, i_sensorId);

		return sensor;
	}

	private AllUserDefinitionForChannel defaultSensorSparseArray = new AllUserDefinitionForChannel();

	static class AllUserDefinitionForSensor {
		private EnumSensors sensorId;
		private Sensor_ComplexFamily sensorForChannel;
		private CalibrationData mCalibrationData;

		private AllUserDefinitionForSensor() {
		}

		private void removeCalibrationData() {
			mCalibrationData = null;
		}

		void setSensorInstance(Sensor_ComplexFamily i_sensor) {
			sensorForChannel = i_sensor;
		}

		Sensor_ComplexFamily getSensorComplex() {
			return sensorForChannel;
		}

		EnumSensors getSensorId() {
			return sensorId;
		}
	}

	static class AllUserDefinitionForChannel {
		private int Channel;
		private SparseArray<AllUserDefinitionForSensor> defaultSensorSparseArray;

		private AllUserDefinitionForChannel() {
			defaultSensorSparseArray = new SparseArray<AllUserDefinitionForSensor>();
		}

		private boolean putAllUserDefinitionForSensor(int i_sensorId, AllUserDefinitionForSensor i_sensorData) {
			defaultSensorSparseArray.put(i_sensorId, i_sensorData);
			return true;
		}

		/**
		 * Never returns null. A missing entry is created with only its sensor id set and stored
		 * under i_sensorId.getVal().
		 */
		private AllUserDefinitionForSensor getAllUserDefinitionForSensor(EnumSensors i_sensorId) {
			AllUserDefinitionForSensor defaultData = defaultSensorSparseArray.get(i_sensorId.getVal());

			if (defaultData == null) {
				defaultData = new AllUserDefinitionForSensor();
				defaultData.sensorId = i_sensorId;
				defaultSensorSparseArray.put(i_sensorId.getVal(), defaultData);
			}

			return defaultData;
		}

		int getChannel() {
			return Channel;
		}
	}

	private ChannelsPreferences() {
		/* Nothing */
	}

	static synchronized ChannelsPreferences getInstance() {
		if (m_instance == null) {
			m_instance = new ChannelsPreferences();
		}

		return m_instance;
	}

	void setConnectedSensorsList(ArrayList<ConnectedSensorParameters> i_list) {
		m_connectedList = i_list;
	}
}
