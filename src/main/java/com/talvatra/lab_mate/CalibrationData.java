package com.talvatra.lab_mate;

import java.io.Serializable;

/*
 * Hold the calibration data for one calibration point or two calibration points
 */
@SuppressWarnings("serial")
public class CalibrationData implements Serializable {
	private final float m_calibrationFirstPoint;// user calibration point 1
	private final float m_calibrationSecondPoint;// user calibration point 2
	private final float m_measurmentFirstPoint;// synch measurementValue - point 1
	private final float m_measurementSecondPoint;// synch measurementValue - point 2
	private final float m_realValue1;// system Labmate value for first point
	private final float m_realValue2;// system Labmate value for second point
	private final long m_calibrationTime;
	private final int mViewIndex;

	public float getUserCalibrationPointA() {
		return m_calibrationFirstPoint;
	}

	public float getUserCalibrationPointB() {
		return m_calibrationSecondPoint;
	}

	public float getMeasurmentPointA() {
		return m_measurmentFirstPoint;
	}

	public float getMeasurementPointB() {
		return m_measurementSecondPoint;
	}

	public float getRealValue1() {
		return m_realValue1;
	}

	public float getRealValue2() {
		return m_realValue2;
	}

	public long getCalibratoinTime() {

		return m_calibrationTime;
	}

	public int getCalibratoinViewIndex() {

		return mViewIndex;
	}

	/**
	 * Constructor for the calibration data holder.
	 * 
	 * @param i_calibrationFirstPoint  User calibration point 1
	 * @param i_calibrationSecondPoint User calibration point 2
	 * @param i_measurmentFirstPoint   Synchronized measurement value - point 1
	 * @param i_measurementSecondPoint Synchronized measurement value - point 2
	 * @param i_realValue1             System LabMate value for the first point
	 * @param i_realValue2             System LabMate value for the second point
	 * @param i_viewIndex              Index of the view containing the sensor
	 * @param i_calibrationTime        The time when the calibration event has occured
	 */
	CalibrationData(float i_calibrationFirstPoint, float i_calibrationSecondPoint, float i_measurmentFirstPoint,
			float i_measurementSecondPoint, float i_realValue1, float i_realValue2, int i_viewIndex,
			long i_calibrationTime) {
		// Argument order matters: the view index comes before the calibration time, and both
		// points are given even for single-point calibration.
		m_calibrationFirstPoint = i_calibrationFirstPoint;
		m_calibrationSecondPoint = i_calibrationSecondPoint;
		m_measurmentFirstPoint = i_measurmentFirstPoint;
		m_measurementSecondPoint = i_measurementSecondPoint;
		m_realValue1 = i_realValue1;
		m_realValue2 = i_realValue2;
		mViewIndex = i_viewIndex;
		m_calibrationTime = i_calibrationTime;
	}
}
