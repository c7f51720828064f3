/*
 * Keeps a running drop total over a stream of samples and converts it to a volume using a per-drop
 * volume from the user's calibration point A for this sensor, or a default when no calibration
 * exists. calcDropCounter expects sample indexes in order starting at 0, which clears the total.
 */
package com.talvatra.lab_mate;

class Sensor_DropCounter extends Sensor_ComplexFamily
{
    private long m_LastSampleIndex = -1;
    private float m_DropsAccumulator = 0;
    private final boolean m_isRainCollector;
	private final float m_DropVolume;


	public Sensor_DropCounter(EnumSensors sensor, int sensorUserIndex)
	{
        m_isRainCollector=sensor == EnumSensors.DT_RAIN_COLLECTOR || sensor == EnumSensors.EN_DT_RAIN_COLLECTOR;

        CalibrationData calibrationValues = LabmatesHandler.getInstance().getUserSensorCalibrationValues(sensorUserIndex, sensor);
        if (calibrationValues != null)
        {
            m_DropVolume = calibrationValues.getUserCalibrationPointA();
        }
        else
        {
            // Default per-drop volume: 0.2 for a rain collector, 0.04 for other drop counters.
            m_DropVolume = m_isRainCollector ? 0.2F : 0.04F;
        }

	}


	float calcDropCounter(int typeOfInstance, EnumSensors currSensorId, float sample, int sampleIndex, int operation)
    {
        if (sampleIndex == 0)   // clear
        {
            m_DropsAccumulator = 0;
			m_LastSampleIndex = -1;
		}


        // Adding only on a new index lets several views read the same sample without counting it
        // twice; e.g. samples 1, 0, 2 give totals 1, 1, 3.
        if (sampleIndex != m_LastSampleIndex)
        {
            m_DropsAccumulator += sample;
            m_LastSampleIndex = sampleIndex;
		}

        switch (operation)
        {
            // Rain collectors report volume here too; e.g. 5 drops at 0.2 give 1.0.
            case 0:  // drops, or volume for a rain collector
            {
                if (m_isRainCollector)
                {
                    return m_DropsAccumulator * m_DropVolume;
				}
                return m_DropsAccumulator;
			}

            case 1:  // volume
            {
                return m_DropsAccumulator * m_DropVolume;
			}

        }
        return m_DropsAccumulator;

	}

    @Override
    public SensorValues getResults() {
        return null;
    }
}
