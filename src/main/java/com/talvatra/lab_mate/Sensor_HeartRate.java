/*
 * Turns analog sensor samples into a heart rate in beats per minute, one call per sample. The
 * constructor sets up a first-order low-pass filter from the sample interval. Each call advances a
 * sample clock, filters the value, and runs a two-state detector that alternates between finding a
 * peak and finding a minimum. Accepted peak times go into a 100-slot cyclic buffer, and the rate
 * is the number of intervals divided by the time they span. Time comes from a call counter, not
 * from the data, so samples must arrive in order and evenly spaced.
 */
package com.talvatra.lab_mate;

class Sensor_HeartRate extends Sensor_ComplexFamily{

    protected static final int AVGPERIOD = 100;
    protected enum EnumHeartRateState { en_lookingForPeak, en_lookingForMin }
    /**
     * Cyclic buffer of peak times in seconds. m_CyclicBufferIndex is the next slot to write, so
     * the slot before it holds the newest stored peak.
     */
    protected double[] m_lastPeakTime = new double[AVGPERIOD];
    protected double m_DecayFactor, m_InputFactor, m_CurrentSampleTime, m_LatestHR, m_TimeBetweenSamples;
    protected int m_CyclicBufferIndex, m_CurrentSampleIndex;
    protected int m_LastPeakIndex;
    protected int m_MinPulses, m_NumOfPeaks, m_DeadTime;
    protected double m_THR, m_CurrentFilterdValue, m_MaxPeak, m_MinVal, m_SamplingRate, m_Tau, m_DefaultValue;
    protected static final double THRESHOLD = 5.0;   // threshold for peaks detection
    /**
     * Evaluates to 0.5 s. A peak is stored only if more than this has passed since the previous
     * stored peak, so every stored interval is longer than half a second.
     */
    protected static final float WINDOW = (float) 0.25 *2;   // min time between peaks
    protected EnumHeartRateState m_hrState;

    Sensor_HeartRate(float timeBetweenSamples){
        resetHeartRateVariables(timeBetweenSamples);
    }

    /**
     * Clears the detector and rebuilds the filter factors. Every peak slot is set to the current
     * sample time, which is 0 when called from the constructor.
     */
    private void resetHeartRateVariables(float timeBetweenSamples){
        m_hrState = EnumHeartRateState.en_lookingForPeak;
        m_CyclicBufferIndex = 0;
        m_CurrentSampleTime = 0;
        m_NumOfPeaks = 0;
        m_LastPeakIndex = 0;
        m_CurrentFilterdValue = 0;
        m_CurrentSampleIndex = 0;
        m_MinVal = 0;
        m_MinPulses = 2;
        m_THR = THRESHOLD;
        m_Tau = (0.05);  //filter time-constant;// seconds
        m_DeadTime = 2; // in sec
        m_DefaultValue = 0;
        // Filling every slot with "now" means the first peak must come more than WINDOW after the
        // reset to be stored.
        for (int i = 0; i < AVGPERIOD; i++)
            m_lastPeakTime[i] = m_CurrentSampleTime;
        m_LatestHR = m_DefaultValue;

        m_DecayFactor = 0;
        m_InputFactor =  0;
        m_MaxPeak = 0;

        m_LatestHR = m_DefaultValue;
        m_TimeBetweenSamples = timeBetweenSamples;
        m_SamplingRate = 1 / timeBetweenSamples;
        // Example: a 0.01 s interval gives a rate of 100, so Tau times rate is 5 and the decay
        // factor is exp(-0.2), about 0.819, with an input factor of about 0.181. The two factors
        // sum to 1, so a steady input converges to its own value.
        m_DecayFactor = Math.exp(-1 / (m_Tau * m_SamplingRate));
        m_InputFactor = (1 - m_DecayFactor);

    }

    // mode 1 returns the sensor voltage, any other mode the heart rate in beats per minute
    public float CalcLabMateHeartRateAnalog(double dataFromSensor, int mode) {

                if (mode == 1)
                {
                    // A raw count of 4095 maps to 3.0.
                    return (float) dataFromSensor * 3 / 4095;
                } else {
                    // The previous sample's time is kept because a turning point is only
                    // recognised one sample late.
                    double lastSampleTime = m_CurrentSampleTime;
                    // The sample time is the call count times the interval: 0, dt, 2dt and so on.
                    // It keeps growing across dead-time resets.
                    m_CurrentSampleTime = m_CurrentSampleIndex * m_TimeBetweenSamples;
                    m_CurrentSampleIndex++;
                    // More than m_DeadTime without a stored peak clears the history. The check
                    // only runs once a peak has been stored.
                    if (m_NumOfPeaks > 0)
                        if ((m_CurrentSampleTime - m_lastPeakTime[(m_CyclicBufferIndex + AVGPERIOD - 1) % AVGPERIOD]) > m_DeadTime) {
                            m_NumOfPeaks = 0;
                            m_CyclicBufferIndex = 0;
                            for (int i = 0; i < AVGPERIOD; i++)
                                m_lastPeakTime[i] = m_CurrentSampleTime;
                            m_LatestHR = m_DefaultValue;
                            m_MinVal = 0;
                        }
                    double lastVal = m_CurrentFilterdValue;
                    // Exponential smoothing: the new filtered value is mostly the old filtered
                    // value plus a small share of the raw reading.
                    m_CurrentFilterdValue = (m_DecayFactor * m_CurrentFilterdValue) + dataFromSensor * m_InputFactor;
                    // a turning point belongs to the previous sample, so its value and time are used
                    switch (m_hrState) {
                        case en_lookingForPeak:
                            // While the filtered signal keeps rising, no peak has been reached
                            // yet.
                            if (m_CurrentFilterdValue > lastVal)
                                break;
                            // Wraps from slot 0 back to slot 99 to find the newest stored peak.
                            m_LastPeakIndex = m_CyclicBufferIndex - 1;
                            if (m_LastPeakIndex < 0) m_LastPeakIndex = AVGPERIOD - 1;
                            if ((lastSampleTime - m_lastPeakTime[m_LastPeakIndex]) > WINDOW) {
                                // The peak's height above the last minimum must exceed the
                                // adaptive threshold.
                                if ((lastVal - m_MinVal) > m_THR)        // found a peak!!
                                {
                                    m_NumOfPeaks++;
                                    m_lastPeakTime[m_CyclicBufferIndex] = lastSampleTime;
                                    m_CyclicBufferIndex++;
                                    if (m_CyclicBufferIndex >= AVGPERIOD) m_CyclicBufferIndex = 0;
                                    // Once the peak count exceeds 100 plus m_MinPulses, the buffer
                                    // is full and the incremented index points at the oldest slot,
                                    // giving 99 intervals. Example: oldest peak at 10.0 s and
                                    // newest at 89.2 s gives 5940 / 79.2 = 75 bpm.
                                    if (m_NumOfPeaks - m_MinPulses >= AVGPERIOD)
                                        m_LatestHR = (60 * (AVGPERIOD - 1)) / (lastSampleTime - m_lastPeakTime[m_CyclicBufferIndex]);
                                    else if (m_NumOfPeaks > m_MinPulses)
                                        m_LatestHR = (60 * (m_NumOfPeaks - m_MinPulses)) / (lastSampleTime - m_lastPeakTime[m_MinPulses - 1]);
                                }
                            }
                            // The detector switches to looking for a minimum after any fall,
                            // whether or not a peak was stored.
                            m_hrState = EnumHeartRateState.en_lookingForMin;
                            break;
                        case en_lookingForMin:
                            if (m_CurrentFilterdValue <= lastVal)
                                break;
                            m_hrState = EnumHeartRateState.en_lookingForPeak;
                            // This minimum becomes the baseline for the next peak's height test.
                            m_MinVal = lastVal;
                            if (m_MaxPeak > lastVal) {
                                // The threshold becomes one fifth of the gap between m_MaxPeak and
                                // this minimum. Any result under 10 falls back to THRESHOLD (5).
                                m_THR = (m_MaxPeak - lastVal) / 5;
                            }
                            if (m_THR < 10) m_THR = THRESHOLD;
                            break;
                    }
                }
                // Truncates to whole beats and stores the truncated value back into m_LatestHR.
                m_LatestHR = (int)m_LatestHR;
                return (float) m_LatestHR;

    }


    @Override
    public SensorValues getResults() {
        return null;
    }
}
