/*
 * Immutable value holding a sensor channel, sensor id and range index, constructed only within
 * this package and read back through getters.
 */
package fourier.milab.labmate;

public class SetRangeCommandStructure 
{
	private final int m_SensorChannel;
	private final int m_SensorId;
	private final int m_SensorRangeIndex;
	
	SetRangeCommandStructure(int newSensorChannel, int newSensorId, int newSensorRangeIndex)
	{
		m_SensorChannel = newSensorChannel;
		m_SensorId = newSensorId;
		m_SensorRangeIndex = newSensorRangeIndex;
	}
	
	public int getSensorChannel() 
	{
		return m_SensorChannel;
	}

	public int getSensorId() 
	{
		return m_SensorId;
	}
	
	public int getSensorRangeIndex() 
	{
		return m_SensorRangeIndex;
	}
}
