/*
 * Stores one sensor's samples as parallel x and y float arrays of fixed capacity, filled from
 * index 0 up to a count that is kept equal in both DataArrays. createDataArrays must run before
 * any add method, because the no-argument constructor leaves both arrays unset. Each add method
 * writes at the current count and then advances it. It also folds the new values into running
 * minimum, maximum and y-sum fields, which the getters and the average read.
 */
package com.albeBex;

public class SensorData
{
	private DataArray xArray;
	private DataArray yArray;
	
	private Float mHighestXValue;
	private Float mHighestYValue;
	private Float mLowestXValue;
	private Float mLowestYValue;
	/**
	 * Step between generated x values, used when samples arrive without x; defaults to 1.
	 */
	private double xInterval = 1;
	/**
	 * Running sum of every y value added, divided by the count in getAverageDataValue.
	 */
	private float mSumDataValue;
	
	public SensorData(){	
	}
	
	public void setXInterval(double xInterval/*in sec*/)
	{
		this.xInterval = xInterval;
	}

	public SensorData(float[] xData, float[] yData,int dataSize) 
	{
		
		// Mismatched lengths return before any allocation, leaving the object without arrays.
		if(yData.length != xData.length)
			return;//error
		if(yData.length > 0)//not empty
		{
			// dataSize sets both the capacity and the number of values copied from each input.
			createDataArrays(dataSize);
			
			addDataArray(xData,yData,dataSize);//add the data to the arrays
		}
		
	}
	
	public SensorData(float[] xData, float[] yData) 
	{
		this(xData,yData,yData.length);
		
		
	}
	
	//allocates the DataArrays of the SensorData to the future size 
	//and cleans the features of the object
	public void createDataArrays(int capacity)
	{
		// Null extremes let the first added value set both minimum and maximum unconditionally.
		mHighestYValue = null;
		mLowestYValue = null;
		mSumDataValue = 0;
		mLowestXValue = null;
		mHighestXValue = null;
		
		//create Arrays	
		xArray = new DataArray();
		xArray.dataArray = new float[capacity];
		xArray.setDataCount(0);
		
		yArray = new DataArray();
		yArray.dataArray = new float[capacity];
		yArray.setDataCount(0);
	}

	int getLastEnterdDataCount()
	{
		// Only yArray's count is read; setLastEnterdDataCount keeps both arrays' counts equal.
		if(yArray == null)//unprepared yet
			return 0;
		
		return yArray.getLastRealDataCount();
	}
	public Float getHighestDataValueY()
	{
		return (mHighestYValue == null)?null:mHighestYValue;
	}
	
	public Float getHighestDataValueX()
	{
		return (mHighestXValue == null)?null:mHighestXValue;
	}
	
	public Float getLowestDataValueY()
	{
		return (mLowestYValue == null)?null:mLowestYValue;
	}
	
	public Float getLowestDataValueX()
	{
		return (mLowestXValue == null)?null:mLowestXValue;
	}
	
	public Float getAverageDataValue()
	{
		if(getLastEnterdDataCount() == 0)
			return null;
		
		// For example, y values 2, 4 and 9 give 15 / 3 = 5.
		return mSumDataValue/(float)getLastEnterdDataCount();
	}
	
	public Float getLatestDataValue()
	{
		// With no data the count is 0, so index is -1 and null is returned.
		int index = yArray.getLastRealDataCount() - 1;
		if(index < 0 || index >= yArray.dataArray.length)
			return null;
		
		return yArray.dataArray[index];
	}
	void setLastEnterdDataCount(int value){
		xArray.setDataCount(value);
		yArray.setDataCount(value);
	}
	
	int getDataArraySize(){ 
		return yArray.dataArray.length;
	}
	
	public boolean addDataPoint(float xPoint, float yPoint)
	{
		int index = getLastEnterdDataCount();
		// A full array rejects the point without changing the count or the statistics.
		if(index  >= getDataArraySize())
			return false;
		
		xArray.dataArray[index]  = xPoint;
		yArray.dataArray[index] = yPoint;
		setLastEnterdDataCount(index+1);
		
		addValueToStatisticsY(yPoint);
		addValueToStatisticsX(xPoint);
		
		return true;
	}
	
	public boolean addDataValue(float value)
	{
		int index = getLastEnterdDataCount();
		if(index  >= getDataArraySize())
			return false;

		// x grows from the previous x, so with xInterval 0.5 successive values get x 0, 0.5, 1.0;
		// only y statistics are updated here.
		if(index==0)
			xArray.dataArray[index]  = (float)0;
		else
			xArray.dataArray[index] = (float)(xArray.dataArray[index - 1] + xInterval);
		yArray.dataArray[index] = value;
		setLastEnterdDataCount(index+1);

		addValueToStatisticsY(value);
		return true;
	}
	
	private void addValueToStatisticsY(float value)
	{
		// The null check comes first because comparing a Float unboxes it.
		if(mHighestYValue == null || mHighestYValue < value)
			mHighestYValue = value;
		if(mLowestYValue == null || mLowestYValue > value)
			mLowestYValue = value;
		
		mSumDataValue += value;
			
	}
	private void addValueToStatisticsX(float value)
	{
		if(mHighestXValue == null || mHighestXValue < value)
			mHighestXValue = value;
		if(mLowestXValue == null || mLowestXValue > value)
			mLowestXValue = value;
			
	}
	//if xData==null then x is assumed to start from 0 and to be equal to xInterval*index
	//the function will add dataCount values from the arrays to the data arrays
	public void addDataArray(float[] xData, float[] yData,int dataCount)
	{	
		int index = getLastEnterdDataCount();
		// Null xData makes x depend on the absolute index, so xInterval 0.5 with a count of 2
		// gives new x values 1.0 and 1.5. No capacity check happens here;
		// SensorDataManager.addNewSensorDataArray checks free space before calling, and an overrun
		// makes the copy throw.
		if(xData == null)//no xData
			//add xData
			for(int i=0;i<dataCount;i++)
				xArray.dataArray[index+i] = (float)(xInterval*(index+i));
		else
			System.arraycopy(xData,0, xArray.dataArray, index, dataCount);
		
		System.arraycopy(yData,0, yArray.dataArray,index, dataCount);
		setLastEnterdDataCount(index+dataCount);
		
		for(int i=0;  i<dataCount;i++)
			addValueToStatisticsY(yData[i]);	
		// X statistics read from xArray, so generated x values are included too.
		for(int i=0;  i<dataCount;i++)
			addValueToStatisticsX(xArray.dataArray[index+i]);	
		
	}
	
	public DataArray getXDataArray()
	{
		return xArray;
	}
	
	public DataArray getYDataArray()
	{
		return yArray;
	}
	
	
}
