package com.talvatra.lab_mate;

/**
 * Geiger-Muller counter: each sample is the number of counts the logger counted during one
 * sample interval. View 0 is the count rate in counts per second, view 1 the counts accumulated
 * since the run started.
 */
class Sensor_GeigerMullerCounter extends Sensor_ComplexFamily
{
    private final float m_TimeInterval;
    private long m_LastSampleIndex = -1;
    private float m_CountsAccumulator = 0;

    /**
     * @param timeInterval the sample interval in seconds
     */
    Sensor_GeigerMullerCounter(float timeInterval)
    {
        m_TimeInterval = timeInterval;
    }

    float calcGeigerMullerCounter(float sample, int sampleIndex, int viewNumber)
    {
        // Index 0 starts a new run from zero.
        if (sampleIndex == 0)
        {
            m_CountsAccumulator = 0;
            m_LastSampleIndex = -1;
        }

        // Repeated calls for the same index, one per view, add the sample only once.
        if (sampleIndex != m_LastSampleIndex)
        {
            m_CountsAccumulator += sample;
            m_LastSampleIndex = sampleIndex;
        }

        switch (viewNumber)
        {
            case 0:  // counts per second
            {
                // For example, 12 counts in a 0.5 s interval give 24 counts per second.
                return (m_TimeInterval > 0) ? sample / m_TimeInterval : sample;
            }

            case 1:  // total counts
            {
                return m_CountsAccumulator;
            }
        }
        return sample;
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
