package com.talvatra.lab_mate;

import java.io.Serializable;

/**
 * Serializable record with the same four fields as SensorPairsParameters (view index, sensor id,
 * displayed flag and sub-channel number), but every accessor is package-private, so only code in
 * this package reads or changes it.
 */
public class SensorSubChannelParameters implements Serializable
{
	private int m_SensorViewIndex;
	private int m_SensorId;
	private boolean m_IsSensorDisplayed;
	private int m_SubChannelNumber;
	
	int getSubChannelNumber(){return m_SubChannelNumber;}
	
	void setSubChannelNumber(int subChannelNumber){m_SubChannelNumber = subChannelNumber;}
	
	void setSensorId(int SensorId) {m_SensorId = SensorId; }
	
	int getSensorId() {return m_SensorId;}
	
	void setSensorViewIndex(int SensorViewIndex){m_SensorViewIndex = SensorViewIndex;}
	int getSensorViewIndex(){return m_SensorViewIndex;}
	
	void setIsSensorDisplayed(boolean SisSensorDisplayed) { m_IsSensorDisplayed = SisSensorDisplayed; }
	boolean getIsSensorDisplayed() {return m_IsSensorDisplayed;  }

}
