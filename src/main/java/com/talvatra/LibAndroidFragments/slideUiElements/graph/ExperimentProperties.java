package com.talvatra.LibAndroidFragments.slideUiElements.graph;

/**
 * clone() is a shallow copy, so a clone shares the same sensorIds array with the original.
 */
public class ExperimentProperties implements Cloneable {


	/**
	 * The sampling rate type, millisecond, second etc.
	 */
	private int samplingRateType;

	/**
	 * sampling per rate unit.
	 */
	private int samplingPerRate;

	/**
	 * the number of samples to be taken
	 */
	private int numOfSamples;

	/**
	 * the trigger mode.
	 */
	private int triggerMode;

	/**
	 * The trigger channel, means index in the adapter.
	 */
	private int triggerChannel;

	/**
	 * trigger level
	 */
	private int triggerLevel;


	private int[] sensorIds;


	public ExperimentProperties()
	{
		// Each starts at 10; the trigger fields start at 0 and sensorIds starts as null.
		samplingRateType = 10;
		samplingPerRate = 10;
		numOfSamples = 10;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected Object clone()
			throws CloneNotSupportedException 
	{
		return super.clone();
	}


	/**
	 * Get the current sampling rate per rate unit.
	 * @return int
	 */
	public int getSamplingPerRate() 
	{
		return samplingPerRate;
	}

	/**
	 * Sets current sampling rate per rate unit.
	 * @param samplingPerRateUnit
	 */
	public void setSamplingPerRate(int samplingPerRateUnit) 
	{
		this.samplingPerRate = samplingPerRateUnit;
	}


	/**
	 * Get the number of samples.
	 * @return an int
	 */
	public int getNumOfSamples() 
	{
		return numOfSamples;
	}

	/**
	 * Sets the number of samples
	 * @param numOfSamples
	 */
	public void setNumOfSamples(int numOfSamples) 
	{
		this.numOfSamples = numOfSamples;
	}


	/**
	 * Gets sampling rate id.
	 * @return int
	 */
	public int getSamplingRateType() 
	{
		return samplingRateType;
	}

	/**
	 * Sets sampling rate type.
	 * @param samplingRateTypeId
	 */
	public void setSamplingRateType(int samplingRateTypeId) 
	{

		this.samplingRateType = samplingRateTypeId;
	}


	/**
	 * Gets the trigger id.
	 * @return int
	 */
	public int getTriggerMode() 
	{
		return triggerMode;
	}

	/**
	 * Sets the trigger mode id.
	 * @param triggerModeId int
	 */
	public void setTriggerMode(int triggerModeId) 
	{
		this.triggerMode = triggerModeId;
	}

	/**
	 * Gets trigger channel index in the adapter.
	 * @return int
	 */
	public int getTriggerChannel() 
	{
		return triggerChannel;
	}

	/**
	 * Sets trigger channel index in the adapter.
	 * @param channelIndexInAdapter int
	 */
	public void setTriggerChannel(int channelIndexInAdapter) 
	{
		this.triggerChannel = channelIndexInAdapter;
	}


	/**
	 * Gets trigger level.
	 * @return int
	 */
	public int getTriggerLevel() 
	{
		return triggerLevel;
	}

	/**
	 * Sets trigger level
	 * @param triggerLevel int
	 */
	public void setTriggerLevel(int triggerLevel) 
	{
		this.triggerLevel = triggerLevel;

	}


	public int[] getSensorIds() 
	{
		// Returns a copy, so callers cannot change the stored array; null stays null.
		return sensorIds == null ? null : sensorIds.clone();
	}

	public void setSensorIds(int[] sensorIds) 
	{
		// Stores a copy, so later changes to the caller's array do not affect this object; null
		// clears the ids.
		if (sensorIds == null) 
		{
			this.sensorIds = null;
		}
		else 
		{
			this.sensorIds = sensorIds.clone();
		}
	}		
}
