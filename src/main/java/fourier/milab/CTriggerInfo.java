/*
 * Keeps one shared trigger setup: the sensor spinner info the trigger watches and whether it fires
 * above or below a value. getInstace creates the object lazily on first use and returns the same
 * one afterwards. release drops it, so the next getInstace starts over with defaults: sensor info
 * null and trigger type TRIGGER_ABOVE_VALUE.
 */
package fourier.milab;

import java.text.DecimalFormat;

public class CTriggerInfo {
	
	public static final int TRIGGER_ABOVE_VALUE = 0;
	public static final int TRIGGER_BELOW_VALUE = 1;

	private CHomeWindow.SensorSpinnerInfo m_SensorTriggerInfo;
	double userSetValue;
	static CTriggerInfo instance;
	DecimalFormat df = new DecimalFormat("#.###");
	
	private int chosenTriggerType = TRIGGER_ABOVE_VALUE;
	
	final int INVALID_VALUE = Integer.MIN_VALUE;
	
	private CTriggerInfo(){
		
	}
	
	/**
	 * Returns the one held object, building it only when none exists, for example on first use or
	 * after release.
	 */
	public static CTriggerInfo getInstace(){
		if(instance == null){
			instance = new CTriggerInfo();
		}
		return instance;

	}
	
	public static void release(){
		instance = null;
	}
	
	public void setSensorTriggerInfo(CHomeWindow.SensorSpinnerInfo sensorTriggerInfo){
		m_SensorTriggerInfo = sensorTriggerInfo;
	}
	
	public CHomeWindow.SensorSpinnerInfo getSensorTriggerInfo(){
		return m_SensorTriggerInfo;
	}

	public int getChosenTriggerType() {
		return chosenTriggerType;
	}

	/**
	 * Any int is stored as given; it is not checked against the two trigger constants.
	 */
	public void setChosenTriggerType(int chosenTriggerType) {
		this.chosenTriggerType = chosenTriggerType;
	}
}
