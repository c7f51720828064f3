/*
 * Battery level categories with fixed integer codes. A static map built once from values() turns a
 * code back into its constant, and toEnum returns eBatteryLevelNone for any code not in it, such
 * as 7.
 */
package com.talvatra.lab_mate;

import java.util.HashMap;

public enum EnumBatteryLevel 
{
	eBatteryLevelNone(0),
	eBatteryLevelHigh(1),
	eBatteryLevelMedium(2),
	eBatteryLevelLow(3);

	
	public int getVal() 
	{		
		return m_BatteryLevel;
	}
	
	private final int m_BatteryLevel;	
	private EnumBatteryLevel(int value)
	{ 
		m_BatteryLevel = value; 
	}
	

	private static final HashMap<Integer,EnumBatteryLevel> map_intToEnum = new HashMap<Integer,EnumBatteryLevel>();	
	static {
		for(EnumBatteryLevel type:EnumBatteryLevel.values())
		{
			EnumBatteryLevel.map_intToEnum.put(type.getVal(), type);
		}
	}
	
	public static EnumBatteryLevel toEnum(int val)
	{
		EnumBatteryLevel retEnum =EnumBatteryLevel.map_intToEnum.get(val);	  
		
		if(retEnum == null)
			return eBatteryLevelNone;
		
		return retEnum;
	}
}
