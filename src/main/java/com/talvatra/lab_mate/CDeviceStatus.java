package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable status snapshot; only the battery object and the CRC are fixed at construction,
 * while sensors are appended afterwards through addConnectedSensor.
 */
public class CDeviceStatus implements Serializable{
	private static final long serialVersionUID = 1L;

	private final int m_StatusCrc;
	private final DeviceBattery m_BatteryStatus;

	private ArrayList<ConnectedSensorParameters> mConnectedSensorsList;
	
	/**
	 * Holds the device status: battery state, status CRC and the list of connected sensors.
	 * @param status_crc
	 * @param battery_status_byte1
	 * @param battery_status_byte2
	 * @param genericSensorIdInt
	 * @param userSensorIdInt
	 */
	CDeviceStatus(int status_crc, byte battery_status_byte1, byte battery_status_byte2, int genericSensorIdInt, int userSensorIdInt) {
		m_BatteryStatus = new DeviceBattery(battery_status_byte1);
		mConnectedSensorsList = new ArrayList<ConnectedSensorParameters>();
		
		m_StatusCrc=status_crc;
	}
	
	void addConnectedSensor(CDeviceStatus device,
							int channelNumber, int genericSensorIdInt, int userSensorIdInt,
							float samplingFrequency,int expectedDataSize, int subChannelNumber) {
		
		// Keep calibration and zero offset of the same sensor from the previous status
		CalibrationData calibrationData = null;
		// Without a previous status, or when no matching sensor is found there, the new entry
		// starts with null calibration and a zero offset.
		float zeroOffset = 0.0f;
		if (device!= null) {
			// The match is made against the previous status by generic id, channel and sub
			// channel, so a sensor moved to another channel does not keep its calibration.
			ConnectedSensorParameters connectedSensor = LabmatesHandler.getConnectedSensorParameters(device.getConnectedSensorList(), EnumSensors.toEnum(genericSensorIdInt), channelNumber, subChannelNumber);	
			if (connectedSensor!= null) {
				calibrationData = connectedSensor.getCalibrationData();
				zeroOffset = connectedSensor.getZeroOffset();
			}
		}

		ConnectedSensorParameters sensor = 
				new ConnectedSensorParameters(channelNumber,subChannelNumber, genericSensorIdInt, userSensorIdInt, samplingFrequency,expectedDataSize, calibrationData, zeroOffset);	
		
		sensor.setSensorInfo(CSensorsInfo.getSensorInfo(genericSensorIdInt));
		mConnectedSensorsList.add(sensor);
	}

	int getStatusCrc() {
		return m_StatusCrc;
	}

	/**
	 * Finds the connected sensor by sensor id, or by channel when a channel number is given.
	 * @param connectedSensorList
	 * @param channelNumber -1 to search by sensor id only
	 * @param sensorID
	 * @return the matching sensor, or null
	 */
	static ConnectedSensorParameters getConnectedSensorInfoBySensorId(ArrayList<ConnectedSensorParameters> connectedSensorList, int channelNumber, EnumSensors sensorID) {
        for (ConnectedSensorParameters connectedSensorParameters : connectedSensorList) {
            // A channel of -1 matches on sensor id alone, and the first entry in list order wins.
            if (channelNumber == -1) {
				if (sensorID == connectedSensorParameters.getGenericSensorId() ||
						(CSensorsInfo.isUsingAdapter(sensorID) && CSensorsInfo.isGenericAdapterId(connectedSensorParameters.getGenericSensorId())) ||
					LabmatesHandler.areSensorsInRange(sensorID, connectedSensorParameters.getGenericSensorId())) {
					
					return connectedSensorParameters;
				} 
			} else if (connectedSensorParameters.getChannelNumber() == channelNumber) {
				// Any adapter match on the channel is accepted and also overwrites the entry's
				// user sensor id. Because the returned list is a shallow copy, this change reaches
				// the object held by the status.
				if (CSensorsInfo.isUsingAdapter(sensorID) || CSensorsInfo.isGenericAdapterId(connectedSensorParameters.getGenericSensorId() ) || CSensorsInfo.isIseAdapterId(sensorID)) {
					// Adapters take the sensor id requested by the user
					connectedSensorParameters.setUserSensorId(sensorID);
					return connectedSensorParameters;
				}
				else if (connectedSensorParameters.getUserSensorId() == sensorID || LabmatesHandler.areSensorsInRange(sensorID,connectedSensorParameters.getUserSensorId())) {
					return connectedSensorParameters;
				}
			}
		}
		return null;	
	}

    /**
	 * Finds an internal sensor by its id, or any sensor by channel and sub channel.
	 * @param connectedSensorList
	 * @param sensorId
	 * @param channelNumber
	 * @param subChannelNumber
	 * @return the matching sensor, or null
	 */
	static ConnectedSensorParameters getConnectedSensorInfoBySubChannel(ArrayList<ConnectedSensorParameters> connectedSensorList, EnumSensors sensorId, int channelNumber, int subChannelNumber) {
		for (ConnectedSensorParameters connectedSensorParameters : connectedSensorList) {
			// An internal sensor is matched by id regardless of channel; the first entry that
			// meets either test is returned.
			if (connectedSensorParameters.isInternalSensor() && connectedSensorParameters.getSensorInfo().getSensorID() == sensorId) {
	        		return connectedSensorParameters;
			} else if (connectedSensorParameters.getChannelNumber() == channelNumber) {
				if (connectedSensorParameters.getSubChannelNumber() == subChannelNumber) {
					return connectedSensorParameters;
				}
			}
		}
		return null;
	}

	public ArrayList<ConnectedSensorParameters> getConnectedSensorList() {		
		// ArrayList.clone is shallow, so callers may change the list freely, but the sensor
		// objects are shared with this status.
		return mConnectedSensorsList == null ? null:(ArrayList<ConnectedSensorParameters>)mConnectedSensorsList.clone();
	}

	boolean isBatteryCharging() {
		return m_BatteryStatus.isCharging();
	}

	EnumBatteryLevel getBatteryLevel() {
		return m_BatteryStatus.getBatteryLevel();
	}

}
