package com.albeBex;

import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

//manage the data in the system 
//creates Map<sensorID,sensorData>
//add & remove new data from the maps
//Notifies the pages of new data received based on predefine logic

public class SensorDataManager implements StaticHandlerFactory.IStaticHandler
{
	
	private static SensorDataManager m_instance = null;
	/**
	 * Static and never reset by clearAllData, so keys keep increasing across experiments and an
	 * old key never maps to a new sensor.
	 */
	private static int sensorKey = 0;
	public enum EN_SamplingRateUnit
	{
		sec,
		minute,
		hour,
	}
	public interface DataManagerEvents
	{	public void dataManagerEvents_newDataAdded();
	}
	private static final int MSG_EMIT_DATA_ADDED = 0;
	private static Object syncListRegisteredObjects = new Object();
	/**
	 * Integer division gives 66 ms.
	 */
	private final int dataNotifierMinInterval_ms = 1000/15;//max 15 FPS
	
	
	private Set<DataManagerEvents> list_registeredObjects;
	private SparseArray<SensorData> map_sensorData = new SparseArray<SensorData>();
	private ArrayList<Integer> list_currentExpKeys = new ArrayList<Integer>();//the current selected experiment keys
	
	
	private final StaticHandlerFactory.StaticHandler mHandler;
	public static synchronized SensorDataManager getInstance() {
		if(m_instance == null)
			m_instance = new SensorDataManager();
	    return m_instance;
	}
	
	public static void release()
	{
		m_instance = null;
	}
	public SensorDataManager() 
	{
		// The Handler binds to the constructing thread's Looper, so notifications run on that
		// thread. Construction fails on a thread without a Looper.
		mHandler = StaticHandlerFactory.create(this);
		list_registeredObjects = new HashSet<DataManagerEvents>();
	}
	
	public void registerDataManagerEventsListener (Object obj){
		synchronized (syncListRegisteredObjects)
		{
			// Throws ClassCastException if obj is not a DataManagerEvents.
			list_registeredObjects.add((DataManagerEvents)obj);
		}	
	}
	
	public void unRegisterDataManagerEventsListener (Object obj){
		synchronized (syncListRegisteredObjects)
		{
			list_registeredObjects.remove(obj);
		}	
	}

	public void dataPacketEnded()
	{//after all data is ready go ahead and notify the data collector screen
		Message msg = Message.obtain();
		msg.what = MSG_EMIT_DATA_ADDED;
		// Only one message is pending at a time, so all calls within 66 ms of the first produce a
		// single notification.
		if (!mHandler.hasMessages(MSG_EMIT_DATA_ADDED)){
			mHandler.sendEmptyMessageDelayed(MSG_EMIT_DATA_ADDED, dataNotifierMinInterval_ms); //delay is to limit the registeredObj invocation rate.
		}
	}
		
	private void emit_DataAdded()
	{
		// Listeners run while the set is iterated. Registering or unregistering from inside the
		// callback changes the HashSet mid-iteration and throws ConcurrentModificationException.
		synchronized(syncListRegisteredObjects)
		{
			for (DataManagerEvents obj  :  list_registeredObjects)
				obj.dataManagerEvents_newDataAdded();
		}
	}
	
	
	

	//samplingRateIntervalSpecifiedInUnitsSpecified - number of samples per the specified unit
	//returns list of new keys
	public ArrayList<Integer> prepareForNewExperiment(int numberOfSensorsToBeAdded,int sizeOfEachSensor, int samplingRateIntervalSpecifiedInUnitsSpecified,EN_SamplingRateUnit samplingRateUnit)
	{
		clearAllData();
		double samplingRateIntervalInSec = 1.0;
		
		switch (samplingRateUnit){
		
		case sec:
			samplingRateIntervalInSec = 1.0 / samplingRateIntervalSpecifiedInUnitsSpecified;
			break;
		case hour:
			// Floating-point division. For example, 60/7 gives 8.57, and a rate of 0 gives
			// Infinity, as in the sec case.
			samplingRateIntervalInSec = 60.0*60 / samplingRateIntervalSpecifiedInUnitsSpecified;
			break;
		case minute:
			samplingRateIntervalInSec = 60.0 / samplingRateIntervalSpecifiedInUnitsSpecified;
			break;
		}
		
		
		for (int i=0; i < numberOfSensorsToBeAdded; i++)
		{
			int sensorKey = addNewSensor(sizeOfEachSensor, (double)samplingRateIntervalInSec);
			list_currentExpKeys.add(sensorKey);
		}
		
		//return list of new keys;
		ArrayList<Integer> ret_Arr = new ArrayList<Integer>(list_currentExpKeys);
		return ret_Arr;
			
		
	}
	
	
	//return sensorKey
	private int addNewSensor(int dataSize,double xInterval_sec)
	{
		sensorKey++;
		SensorData sensor = new SensorData();
		sensor.createDataArrays(dataSize); //same size
		sensor.setXInterval(xInterval_sec); 
		
		map_sensorData.append(sensorKey, sensor);
		return sensorKey;
	}
	
	public SensorData getData(int key)
	{
		return map_sensorData.get(key) ;
	}	
	
	//a wrapper function for SensorData.addDataPoint(...)
	public boolean addNewSensorDataPoint(int key,float xVal,float yVal)
	{
		SensorData data = map_sensorData.get(key);
		if(data == null)
			return false;
		
		if(data.addDataPoint(xVal, yVal) == false)//could not add
			return false;
		
		return true;
	}
	public boolean addNewSensorDataValue(int key, float yVal)
	{
		SensorData data = map_sensorData.get(key);
		if(data == null)
			return false;
		
		if(data.addDataValue(yVal) == false)//could not add
			return false;
		
		return true;
	}
	//a wrapper function for SensorData.addDataArray(...)
	public boolean addNewSensorDataArray(int key, float[] yValsInExp)
	{
		
		SensorData data = map_sensorData.get(key);
		if(data == null)
			return false;
		
		// This room check is required because addDataArray copies without checking capacity.
		if((data.getDataArraySize() - data.getLastEnterdDataCount()) < yValsInExp.length )//no place
			return false;
		
		data.addDataArray(null, yValsInExp, yValsInExp.length);//add new data
	
		return true;
		
	}
	
	//removes all old sensors
	public void clearAllData()
	{
		map_sensorData.clear();
		list_currentExpKeys.clear();
	
	}

	public ArrayList<Integer> getCurrentExpKeys() {
		return list_currentExpKeys;
	}

	public void setCurrentExpKeys(ArrayList<Integer> list_currentExpKeys) {
		this.list_currentExpKeys = list_currentExpKeys;
	}

	@Override
	public void handleMessage(Message msg) 
	{
		if (msg.what == MSG_EMIT_DATA_ADDED )
			emit_DataAdded();				
	}

	public void init() {
	}
	

}
