package com.talvatra.lab_mate;

/**
 * class meant to wrap several blood pressure calculated values together with error message of the blood pressure calculation module
 * all values are private, can be read using getters and set using package-private setters
 * basically incorporated to hold several double values as a single value
 */
public class ResultsFromBloodPressure extends SensorValues{

	/**
	 * This stays null until setResult is called. The doubles default to 0, so a zero reading can
	 * mean the value was never set.
	 */
	private EnumSensorResult m_EnMassage;
    private double m_SystolicValue;
    private double m_DiastolicValue;
    private double m_BPMValue;
    private double m_MAPValue;
    
    /*public interface is read only*/
    public double getSystolic() {return this.m_SystolicValue; }
    public double getDiastolic() {return this.m_DiastolicValue;}
    public double getBPM() {return this.m_BPMValue; }
    public double getMAP() { return this.m_MAPValue; }
    public EnumSensorResult getResult() { return this.m_EnMassage; }
    
    /*package private setters*/
    void setDiastolic(double Diastolic) { this.m_DiastolicValue = Diastolic; }
    void setSystolic(double Systolic) { this.m_SystolicValue = Systolic; }
    void setBPM(double Bpm) { this.m_BPMValue = Bpm; }
    void setMAP(double Map) { this.m_MAPValue = Map; }
    void setResult(EnumSensorResult message) { this.m_EnMassage = message; }
}
