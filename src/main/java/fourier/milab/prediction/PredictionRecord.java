/*
 * Pairs a sensor name with the plot color used to draw it.
 */
package fourier.milab.prediction;

public class PredictionRecord
{
	String mSensorName;
	int m_plotColor;

	public PredictionRecord(String sensorName, int plotColor)
	{
		mSensorName = sensorName;
		m_plotColor = plotColor;
	}
}
