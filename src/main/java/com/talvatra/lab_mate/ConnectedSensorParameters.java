package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Hold all the parameters of the connected sensor.
 */
@SuppressWarnings("serial")
public class ConnectedSensorParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int m_channelNumber; 						// sensor channel number
	private final int m_subChannel; 						// sensor sub channel number
	private final int m_sensorType; 						// sensor type
	private final int m_GenericSensorLabmateId; 			// generic labmate sensor id
	private int m_UserSensorLabmateId; 						// sensor id set by the user
	private final float m_sensorCalibrationGain;
	private final int m_sensorCalibrationOffset; 
	private SensorParameters m_SensorInfo; 				// Additional information.
	private ArrayList<Short> m_selectedViews = new ArrayList<Short>();

	private CalibrationData mCalibrationData = null;
	private float mZeroOffsetVal = 0.0f;					// User zero offset value.

	public int getChannelNumber() {
		return m_channelNumber;
	}

	public int getSubChannelNumber() {
		return m_subChannel;
	}

	public EnumSensors getUserSensorId() {
		return EnumSensors.toEnum(m_UserSensorLabmateId);
	}

	public void setUserSensorId(EnumSensors i_sesnsorId) {
		m_UserSensorLabmateId = i_sesnsorId.getVal();
	}

	public EnumSensors getGenericSensorId() {
		return EnumSensors.toEnum(m_GenericSensorLabmateId);
	}

	public EnumSensorType getSensorType() {
		return EnumSensorType.toEnum(m_sensorType);
	}

	public float getCalibrationGain() {
		return m_sensorCalibrationGain;
	}

	public int getCalibrationOffset() {
		return m_sensorCalibrationOffset;
	}

	/**
	 * Both getters return a clone, and both throw NullPointerException when no sensor info is set,
	 * unlike the range and adapter queries below.
	 */
	public SensorParameters getSensorInfoClone() {
		return m_SensorInfo.createClone();
	}

	SensorParameters getSensorInfo() {
		return m_SensorInfo.createClone();
	}

	void setSensorInfo(SensorParameters i_sensorInfo) {
		m_SensorInfo = i_sensorInfo;
	}

	/**
	 * Returns null, not an empty list, when no sensor info is set.
	 */
	ArrayList<Integer> getSensorRangeIds() {
		ArrayList<Integer> rangeIds = null;
		if (m_SensorInfo != null) {
			rangeIds = m_SensorInfo.getRangeIds();
		}

		return rangeIds;
	}

	boolean isUsingISEAdapter() {
		return m_SensorInfo != null
				&& (m_SensorInfo.isUsingISEAdapter() || m_SensorInfo.isUsingDtISEAdapter());
	}

	boolean isUsingDtForceAdapter() {
		if (m_SensorInfo != null) {
			return m_SensorInfo.isUsingDtForceAdapter();
		}

		return false;
	}

	boolean isUsingDtMagneticAdapter() {
		if (m_SensorInfo != null) {
			return m_SensorInfo.isUsingDtMagneticAdapter();
		}

		return false;
	}

	boolean isInternalSensor() {
		return getSensorType() == EnumSensorType.internal;
	}

	/**
	 * Returns the position of i_RangeSensor in the range id list, or -1 when there is no sensor
	 * info or the id is absent.
	 */
	int getSensorRangeIndex(EnumSensors i_RangeSensor) {
		if (m_SensorInfo != null) {
			ArrayList<Integer> rangeIds = m_SensorInfo.getRangeIds();
			for (int index = 0; index < rangeIds.size(); index++) {
				if (rangeIds.get(index) == i_RangeSensor.getVal())
					return index;
			}
		}

		return -1;
	}

	public ArrayList<Short> getSelectedViews() {
		return m_selectedViews;
	}

	/**
	 * Stores the caller's list itself, and getSelectedViews returns that same list, so changes on
	 * either side are shared.
	 */
	public void setSelectedViews(ArrayList<Short> m_selectedViews) {
		this.m_selectedViews = m_selectedViews;
	}

	public void setZeroOffset(float i_offset) {
		mZeroOffsetVal = i_offset;
	}

	public float getZeroOffset() {
		return mZeroOffsetVal;
	}

	public CalibrationData getCalibrationData() {
		return mCalibrationData;
	}

	public void setCalibrationData(CalibrationData i_calibData) {
		mCalibrationData = i_calibData;
	}

	/**
	 * Construct the sensor parameter.
	 * 
	 * @param i_channelNumber    channel number
	 * @param i_subChannel       sub channel number
	 * @param i_UserSensorId     Sensor id
	 * @param i_sensorType       sensor type
	 * @param i_sensorGain       calibration gain
	 * @param i_sesnsorOffset    calibration offset
	 * @param i_CalibrationData  all calibration data to hold
	 * @param i_zeroOffset       the zero offset
	 */
	ConnectedSensorParameters(int i_channelNumber, int i_subChannel, int i_UserSensorId, int i_sensorType,
			float i_sensorGain, int i_sesnsorOffset, CalibrationData i_CalibrationData, float i_zeroOffset) {
		super();

		m_channelNumber = i_channelNumber;
		m_subChannel = i_subChannel;
		m_UserSensorLabmateId = i_UserSensorId;
		// The generic id starts equal to the user id. Only the user id can change later, through
		// setUserSensorId.
		m_GenericSensorLabmateId = i_UserSensorId; // always the user sensor
		m_sensorType = i_sensorType;
		m_sensorCalibrationGain = i_sensorGain;
		m_sensorCalibrationOffset = i_sesnsorOffset;
		mCalibrationData = i_CalibrationData;
		mZeroOffsetVal = i_zeroOffset;
	}

	/*
	 * Converts a negative offset to its unsigned form.
	 */
	static int getOffsetAsUnsigned(int i_offset) {
		// Negative values become their magnitude plus 128. For example, -1 gives 129, -5 gives
		// 133, and -128 gives 256. Values that are zero or positive are returned unchanged.
		return (i_offset >= 0 ? i_offset : 128 - i_offset);
	}
}
