package com.talvatra.lab_mate;

import java.io.Serializable;

/**
 * Serializable record linking a sensor id and a sub-channel number to a view index and a displayed
 * flag. The view and display fields are public to read and write; the sub-channel accessors and
 * the id setter are package-private.
 */
public class SensorPairsParameters implements Serializable
{
	private int m_SensorViewIndex;
	private int m_SensorId;
	private boolean m_IsSensorDisplayed;
	private int m_SubChannelNumber;
	
	int getSubChannelNumber(){return m_SubChannelNumber;}
	
	void setSubChannelNumber(int subChannelNumber){m_SubChannelNumber = subChannelNumber;}
	
	void setSensorId(int SensorId) {m_SensorId = SensorId;}
	
	public int getSensorId() {return m_SensorId;}
	
	public void setSensorViewIndex(int SensorViewIndex) {m_SensorViewIndex = SensorViewIndex;}
	
	public int getSensorViewIndex(){ return m_SensorViewIndex;}
	
	public void setIsSensorDisplayed(boolean SisSensorDisplayed) { m_IsSensorDisplayed = SisSensorDisplayed; }
	
	public boolean getIsSensorDisplayed() {return m_IsSensorDisplayed;  }

}
