/*
 * Pairs each sensor kind with an integer code from -1 to 5 and converts codes back; both getVal
 * and toEnum are package-private.
 */
package com.talvatra.lab_mate;

public enum EnumSensorType {
    unknown(-1),
    analog(0),
    frequency(1),
    counter(2),
    distance(3),
    serial(4),
    internal(5);

    private final int m_sensorType;

    EnumSensorType(int sensorTypeVal)
    {
        m_sensorType = sensorTypeVal;
    }

    int getVal() { return m_sensorType; }

    /**
     * Acts as the inverse of getVal for codes -1 to 5; any other code, such as 9, returns unknown,
     * the same constant that code -1 gives, so a caller cannot tell -1 apart from an out-of-range
     * code.
     */
    static EnumSensorType toEnum(int sensorTypeVal)
    {
        EnumSensorType en;
        switch (sensorTypeVal)
        {
            case -1:
                en = unknown;
                break;

            case 0:
                en = analog;
                break;

            case 1:
                en = frequency;
                break;

            case 2:
                en = counter;
                break;

            case 3:
                en = distance;
                break;

            case 4:
                en = serial;
                break;

            case 5:
                en = internal;
                break;

            default:
                en = EnumSensorType.unknown;
                break;
        }
        return en;
    }
}
