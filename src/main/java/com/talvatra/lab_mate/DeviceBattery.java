/*
 * Turns one battery status byte into a charging flag and a coarse level, using thresholds that
 * depend on the current LabmatesHandler connection type.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;

public class DeviceBattery implements Serializable 
{	
	private static final long serialVersionUID = 1L;
	
	public boolean isCharging() {
		return m_IsCharging;
	}

	public EnumBatteryLevel getBatteryLevel() {
		return m_Batterylevel;
	}
	
	/**
	 * bit 7: is connected to power supply
	 */
	private final boolean m_IsCharging;
	/**
	 * bits 0-6: Battery level
	 */
	private final EnumBatteryLevel m_Batterylevel;
	
	DeviceBattery(byte _battery)
	{
		 // For example, byte 0xDA gives charging true and percent 0x5A = 90. Masking with 0x7F
		 // after the byte is promoted to int drops the sign-extended bits.
		 m_IsCharging = (_battery & 0x80) != 0;   
		 int batteryPercent = 0x7F & _battery;
		 
		// BLE counts above 80 as high and 20 or less as low. Classic Bluetooth uses tighter bands,
		// so 90 falls in 88 to 96 and is medium. Any other connection type yields high.
		switch (LabmatesHandler.getInstance().getConnectionType()) {
		case eConnectedWithBle:
				if(batteryPercent > 80)
				{
					m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
				}
				else if(batteryPercent <= 20)
				{
					m_Batterylevel = EnumBatteryLevel.eBatteryLevelLow;
				}
				else
				{
					m_Batterylevel = EnumBatteryLevel.eBatteryLevelMedium;
				}
			break;
		case eConnectedWithBlueTooth:
			if(batteryPercent >= 97)
			{
				m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
			}
			else if(batteryPercent < 88)
			{
				m_Batterylevel = EnumBatteryLevel.eBatteryLevelLow;
			}
			else
			{
				m_Batterylevel = EnumBatteryLevel.eBatteryLevelMedium;
			}
			break;
		default:
			m_Batterylevel = EnumBatteryLevel.eBatteryLevelHigh;
			break;
		}

	}
	
}
