/*
 * Scales a raw value to wind speed in m/s, averages it over the last second of samples when
 * sampleRate exceeds 1, and converts it to the requested unit. The caller's sample index picks the
 * ring slot, so only a rising index stores a new value; until the ring first wraps the result is
 * 0.
 */
package com.talvatra.lab_mate;

class Sensor_WindSpeed extends Sensor_ComplexFamily {

// wind speed factor:
    private static final float COEFFICIENT = 1.0058f;
    private final float m_km_h_Ratio =    3.6f;
    private final float m_miles_h_Ratio = 2.2369363f;
    private final float m_knots_h_Ratio = 1.9438445f;
    private int m_HeadIndex=-1;
    private int m_LastSampleIndex=-1;
    private int m_AmountOfSamplesEachSecond=0;
    private boolean m_FullCycleCompleted=false;
    /**
     * Stays null for a sampleRate of 1 or less, in which case no averaging is done and each value
     * is returned at once.
     */
    private float[] m_AccumulatedData=null;
    private float m_TotalSpeedMetersPerSecond=0;


    Sensor_WindSpeed(float sampleRate)
    {
        m_AmountOfSamplesEachSecond=(int)sampleRate;
        if(m_AmountOfSamplesEachSecond>1)
            m_AccumulatedData=new float[m_AmountOfSamplesEachSecond];
    }
    float calcWindSpeed(float val, int sampledVal, int windSpeedUnit)
    {
        float windSpeedMetersPerSecond =  COEFFICIENT * val;

        // The value is multiplied by the per-second sample count.
        windSpeedMetersPerSecond*=m_AmountOfSamplesEachSecond;
        // moving average over the last second of samples
        if(m_AccumulatedData!=null)
        {
            int recentSampleIndex=sampledVal;
            if (recentSampleIndex > this.m_LastSampleIndex)
            {
                this.m_LastSampleIndex = recentSampleIndex;
                // Example: at 10 samples per second, index 23 uses slot 3; the first wrap is
                // marked when index 10 lands on slot 0.
                this.m_HeadIndex = recentSampleIndex % m_AmountOfSamplesEachSecond;
                if (!this.m_FullCycleCompleted && recentSampleIndex > 0 && this.m_HeadIndex == 0) {
                    this.m_FullCycleCompleted = true;
                }

                if(this.m_FullCycleCompleted)
                {
                    // Before the first wrap each slot is being written for the first time, so
                    // nothing is removed from the total.
                    this.m_TotalSpeedMetersPerSecond -= this.m_AccumulatedData[this.m_HeadIndex];
                }
                this.m_AccumulatedData[this.m_HeadIndex] = windSpeedMetersPerSecond;
                this.m_TotalSpeedMetersPerSecond += windSpeedMetersPerSecond;
                if(this.m_FullCycleCompleted)
                {
                    windSpeedMetersPerSecond = this.m_TotalSpeedMetersPerSecond/m_AmountOfSamplesEachSecond;
                }
            }
            else
            {
                // A repeated or older index stores nothing and returns the current average.
                windSpeedMetersPerSecond = this.m_TotalSpeedMetersPerSecond/m_AmountOfSamplesEachSecond;
            }
        }
        if(!m_FullCycleCompleted && m_AccumulatedData!=null)
        {
            return 0.0f;
        }

        // Units 0 to 3 are m/s, km/h, mph and knots; any other code returns 0. For example, 2 m/s
        // in unit 1 gives 7.2.
        switch(windSpeedUnit)
        {
            case 0:
                return windSpeedMetersPerSecond;
            case 1:
                return windSpeedMetersPerSecond*m_km_h_Ratio;
            case 2:
                return windSpeedMetersPerSecond*m_miles_h_Ratio;
            case 3:
                return windSpeedMetersPerSecond*m_knots_h_Ratio;
        }
        return 0.0f;
    }

    @Override
    public SensorValues getResults() {return null;}
}
