/*
 * Pairs each rate unit with an integer code from 0 to 2, and converts those codes back to
 * constants.
 */
package com.talvatra.lab_mate;

public enum EnumSamplingRateUnit {
    samplesPerSecond(0),
    samplesPerMinute(1),
    samplesPerHour(2);

    private final int m_loggerRateVal;

    EnumSamplingRateUnit(int loggerRateVal)
    {
        m_loggerRateVal = loggerRateVal;
    }

    int getVal() { return m_loggerRateVal; }

    /**
     * Reverses getVal, so 0, 1 and 2 map to their units; any other code, such as 7 or -1, falls
     * back to samplesPerSecond instead of failing.
     */
    public static EnumSamplingRateUnit toEnum(int sensorTypeVal)
    {
        EnumSamplingRateUnit en;
        switch (sensorTypeVal)
        {
            case 0:
                en = samplesPerSecond;
                break;

            case 1:
                en = samplesPerMinute;
                break;
            case 2:
                en = samplesPerHour;
                break;

            default:
                en = samplesPerSecond;
                break;
        }
        return en;
    }
}
