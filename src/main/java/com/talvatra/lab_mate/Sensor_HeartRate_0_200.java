/*
 * Estimates heart rate from raw samples by tracking alternating local maxima and minima and timing
 * the gaps between accepted minima, counted in samples. A call with index 0 resets the state, and
 * later calls must pass increasing indexes. State lives in the InputVarArray slots, the previous
 * two samples (Last1, Last2), and a short history of minimum-to-minimum intervals that is averaged
 * into a rate. A separate frequency path decodes a 16-bit word (a 2-bit scale and a 14-bit period)
 * and converts the period to beats per minute.
 */
package com.talvatra.lab_mate;

class Sensor_HeartRate_0_200 extends Sensor_ComplexFamily{

    private float InputVarArray[] = new float[4];
    /**
     * Indexes into InputVarArray: sample index of the last maximum, sample index of the last
     * minimum, value of the last maximum, value of the last minimum.
     */
    private final static char LAST_MAXIMUM_SAMPLE_INDEX=0, LAST_MINIMUM_SAMPLE_INDEX = 1, LAST_MAXIMUM_VALUE = 2, LAST_MINIMUM_VALUE = 3;
    private float mTimeInterval = 0;
    private boolean mCanAnalyze = false;
    private int mMinimumSamples = 0;
    /**
     * Slot 0 holds the newest candidate interval in samples and slot 1 the previous accepted one.
     * The first HeartRateArrayIndex entries are averaged.
     */
    private float HeartRateArray[] = new float[16];
    private float Last1, Last2, HeartRateArraySum;
    private int HeartRateArrayIndex;

    public float calcHeartRate(float value, int index, int SampleRate, int mode)
    {
        float LocalAvr;
        float HeartRate = 0;

        if (mode == 1)
        {
            // A raw 4095 gives 5.0.
            return (value/819);
        }
        else
        {
            if (index == 0)
            {
                InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] = 0;
                InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] = 0;
                // With the last maximum starting at 1000, the first minimum is accepted once it is
                // more than 100 below that value.
                InputVarArray[LAST_MAXIMUM_VALUE] = 1000;
                InputVarArray[LAST_MINIMUM_VALUE] = 0;
                HeartRate = 0;
                mCanAnalyze = false;
                mTimeInterval = (float)1/SampleRate;
                // Number of samples in 5 s. Example: a SampleRate of 100 gives 500, and no rate is
                // produced until the index passes it.
                mMinimumSamples = (int)(5.0 / mTimeInterval);
                Last1 = 0;
                Last2 = 0;
                HeartRateArrayIndex = 1;

                for (int i = 0; i < HeartRateArray.length; i++)
                    HeartRateArray[i] = 0;

            } else {
                if (!mCanAnalyze)
                    mCanAnalyze = (index > mMinimumSamples);
            }


            // Save the peak
            if ((value < Last1) && (Last1 >= Last2)) {
                // last 1 is peak
                if ((InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] >= InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX])
                        && ((Last1 - InputVarArray[LAST_MINIMUM_VALUE]) > 100)
                        && ((index - InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX]) > (0.5 * HeartRateArray[1]))
                        )
                {
                    // The peak was the previous sample, so its index is index-1. It is accepted
                    // only after a minimum, more than 100 above that minimum, and more than half
                    // the previous interval after the last maximum.
                    InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] = index - 1;
                    InputVarArray[LAST_MAXIMUM_VALUE] = Last1;
                }
            }

            // The third condition runs only when the first two hold. When it runs, it writes the
            // interval since the last minimum into slot 0, and the value stays written even if the
            // half-interval check fails.
            if ((value > Last1) && (Last1 <= Last2)) {
                // last 1 is minimum
                if ((InputVarArray[LAST_MAXIMUM_SAMPLE_INDEX] >= InputVarArray[LAST_MINIMUM_SAMPLE_INDEX])
                        && ((InputVarArray[LAST_MAXIMUM_VALUE] - Last1) > 100)
                        && ((HeartRateArray[0] = index - InputVarArray[LAST_MINIMUM_SAMPLE_INDEX]) > (0.5 * HeartRateArray[1]))
                        )
                {
                    InputVarArray[LAST_MINIMUM_SAMPLE_INDEX] = index - 1;
                    InputVarArray[LAST_MINIMUM_VALUE] = Last1;
                    if (mCanAnalyze) {

                        // An interval more than 1.5 times the previous one is clamped to it.
                        // Example: previous 80, new 130 (over 120) becomes 80.
                        if ((HeartRateArray[1] > 0) && (HeartRateArray[0] > 1.5 * HeartRateArray[1]))
                            HeartRateArray[0] = HeartRateArray[1];

                            // Average process
                            HeartRateArraySum = 0;
                            // Averages the newest interval together with the older ones kept below
                            // the index.
                            for (int idx = 0; idx < HeartRateArrayIndex; idx++)
                                HeartRateArraySum += HeartRateArray[idx];
                            LocalAvr = HeartRateArraySum / (float)HeartRateArrayIndex;
                            // Example: 0.01 s per sample and an average of 75 samples gives 60 /
                            // 0.01 / 75 = 80 bpm.
                            HeartRate = 60 / mTimeInterval / LocalAvr;

                            // The history grows to at most 15 entries. The shift then copies slot
                            // 0 into slot 1, so the next call compares against this interval.
                            if (HeartRateArrayIndex < 15) HeartRateArrayIndex++;
                            for (int i = HeartRateArrayIndex-1; i > 0; i--)
                                HeartRateArray[i] = HeartRateArray[i-1];
                            return HeartRate;
                    }
                    // Both returns on the accepted-minimum path skip the Last1/Last2 shift below.
                    // Before mCanAnalyze is set, this path returns 0.
                    return HeartRate;
                }
            }

            // Check if missed beat
            if (mCanAnalyze && HeartRateArrayIndex > 4)
            {
                // If no minimum has arrived for more than 1.25 times the previous interval, the
                // elapsed gap is reported as the rate. Example: previous 80 samples and 101
                // elapsed at 0.01 s gives about 59.4 bpm.
                float IDX = index;
                if  ( (IDX - InputVarArray[LAST_MINIMUM_SAMPLE_INDEX]) > (1.25 * HeartRateArray[1]) )
                {

                    HeartRateArray[0] =  IDX - InputVarArray[LAST_MINIMUM_SAMPLE_INDEX];
                    HeartRate = 60 / mTimeInterval / HeartRateArray[0];
                }
            }

            // The previous two samples move along so the next call can test whether the current
            // value was a turning point.
            Last2 = Last1;
            Last1 = value;

            return HeartRate;
        }
    }

    /**
     * The top two bits choose a scale from 1e-6 to 1e-3 and the low 14 bits give the period.
     * Example: scale bits 3 and count 800 give 0.8 s, or 75 bpm.
     */
    public double CalcLabMateHeartRateFrequency(float volVal, float timePerSample, int labMateMode)
    {
        int inputVarArray = (int)(volVal);
        int multiplier = (inputVarArray & 0xC000) >> 14;           // HB Filed is for multiplication factor
        double mulFactor = 0.000001;

        // Mode 0 clears the remembered period before decoding.
        if (labMateMode == 0)
            m_lastHeartFrequency = 0;

        if ((inputVarArray & 0x3FFF) == 0)
        {
            m_ZerosCounter ++;
            // Consecutive zero counts reuse the last period until the counter reaches
            // 3*timePerSample. From then on, each call returns 0 and clears the period.
            if (m_ZerosCounter >= 3 * timePerSample)
            {
                m_lastHeartFrequency = 0;
                frequency = 0;
                return 0;
            }
            frequency = m_lastHeartFrequency;
        } else {
            // The first non-zero reading after such a zero run returns 0 and only clears the
            // counter.
            if (m_ZerosCounter >= 3 * timePerSample)
            {
                m_ZerosCounter = 0;
                return 0;
            }
            m_ZerosCounter = 0;
            switch (multiplier)
            {
                case 0: mulFactor = 1 / 1000000.0; break;
                case 1: mulFactor = 1 / 100000.0; break;
                case 2: mulFactor = 1 / 10000.0; break;
                case 3: mulFactor = 1 / 1000.0; break;
            }

            m_lastHeartFrequency = (inputVarArray & 0x3FFF) * mulFactor;
            frequency = m_lastHeartFrequency;

        }
        if (frequency > 0) return 1/frequency * 60; // beats per min
        else return 0;
    }

    /**
     * State shared across calls of the frequency path: the last decoded period, the period in use,
     * and the run length of zero readings.
     */
    double m_lastHeartFrequency, frequency = 0, m_ZerosCounter=0;

    @Override
    public SensorValues getResults() {
        return null;
    }
}
