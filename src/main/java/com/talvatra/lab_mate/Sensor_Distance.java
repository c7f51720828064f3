package com.talvatra.lab_mate;

/** Class responsible to get processed values per distance sensor
 */
class Sensor_Distance extends Sensor_ComplexFamily
{

    private float m_currDist, m_prevDist, m_currVelocity, m_prevVelocity;
    /**
     * -1 so the first call, with index 0, is recorded as a new sample.
     */
    private float m_lastIndex = -1;

    /** Purpose to calculate the distance sensor for various values: distance, velocity, acceleration
     *
     * @param sample - the sample of the sensor
     * @param sampleIndex - the index of the sample
     * @param deltaT - the factor applied to the difference between consecutive values
     * @param operation - 0 distance, 1 distance multiplied by 100, 2 velocity, 3 acceleration
     *
     * @return the calculated sample for the sensor
     */
    public float calcDistanceViews(float sample, int sampleIndex, float deltaT, int operation)
    {
        // Several views may ask for the same sample index. Only a new index shifts current to
        // previous, so all views see the same pair.
        if (m_lastIndex != sampleIndex)
        {
            m_prevDist = m_currDist;
            m_currDist = sample;
            m_lastIndex = sampleIndex;
            if (sampleIndex == 0)
            {
                m_currVelocity = 0;
                m_prevVelocity = 0;
            }
        }

        switch (operation)
        {
            case 0:  // distance
            {
                return m_currDist;
            }
            case 1:  // distance multiplied by 100
            {
                return m_currDist * 100;
            }
            case 2:  // velocity
            {
                if (sampleIndex == 0)
                {
                    return 0;
                }
                // For example, a change of 0.5 with deltaT 10 gives 5.
                return ((m_currDist - m_prevDist) * deltaT);
            }

            case 3:  // acceleration
            {
                if (sampleIndex == 0)
                {
                    return 0;
                }

                // Shifts the velocity history on every call, even for a repeated index, so call it
                // once per sample. The result is not scaled by deltaT.
                m_prevVelocity = m_currVelocity;
                m_currVelocity = (m_currDist - m_prevDist) * deltaT;
                return ((m_currVelocity - m_prevVelocity));

            }
        }
        return 0;
    }

    @Override
    public SensorValues getResults() {
        return null;
    }
}
