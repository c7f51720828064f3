/*
 * Holds the logger self test reply as plain fields that code in this package fills one setter at a
 * time. Only the two 12-byte arrays have accessors, and they return the arrays themselves.
 */
package com.talvatra.lab_mate;

/**
 * Result of the logger self test (test logger II command): versions, serial number, the check of
 * every port and the readings of the logger's own sensors.
 */
public class TestLoggerIIResult {

    /**
     * Java defaults apply until a setter runs: false for the flags and 0 for the numbers, so a
     * flag never set cannot be told apart from one set to false.
     */
    private boolean m_isInBootloader;
    /**
     * Version parts are signed bytes: a part above 127 is stored negative, e.g. 200 becomes -56,
     * so read it with & 0xFF to get 200 back.
     */
    private byte m_appFwMajorVersion;
    private byte m_appFwMinorVersion;
    private byte m_bootFwMajorVersion;
    private byte m_bootFwMinorVersion;
    private byte m_hwMajorVersion;
    private byte m_hwMinorVersion;
    private int m_serialNumber;
    private boolean m_isComPort_1_Ok;
    private boolean m_isComPort_2_Ok;
    private boolean m_isComPort_3_Ok;
    private boolean m_isComPort_4_Ok;
    private boolean m_isDigital_1_Ok;
    private boolean m_isDigital_2_Ok;
    private boolean m_isDigital_3_Ok;
    private boolean m_isDigital_4_Ok;
    /**
     * Eight raw ADC readings, two per port for ports 1 to 4, each with its own setter.
     */
    private int m_port_1_Analog_1_ADC;
    private int m_port_1_Analog_2_ADC;
    private int m_port_2_Analog_1_ADC;
    private int m_port_2_Analog_2_ADC;
    private int m_port_3_Analog_1_ADC;
    private int m_port_3_Analog_2_ADC;
    private int m_port_4_Analog_1_ADC;
    private int m_port_4_Analog_2_ADC;
    private int m_temperature;
    private int m_humidity;
    private int m_light;
    private int m_pressure;
    private int m_result;
    /**
     * The references are final, so callers write into these arrays rather than replace them; the
     * length stays 12, and an index past 11 throws ArrayIndexOutOfBoundsException.
     */
    private final byte[] m_UID = new byte[12];
    private final byte[] m_spare = new byte[12];

    void setIsInBootloader(boolean value) {
        m_isInBootloader = value;
    }

    /**
     * Both parts are set in one call, so a version is never left with only one part updated.
     */
    void setAppFwVersion(byte majorVersion, byte minorVersion) {
        m_appFwMajorVersion = majorVersion;
        m_appFwMinorVersion = minorVersion;
    }

    void setBootFwVersion(byte majorVersion, byte minorVersion) {
        m_bootFwMajorVersion = majorVersion;
        m_bootFwMinorVersion = minorVersion;
    }

    void setHwVersion(byte majorVersion, byte minorVersion) {
        m_hwMajorVersion = majorVersion;
        m_hwMinorVersion = minorVersion;
    }

    /**
     * The serial number is a full int, stored with no range check.
     */
    void setSerialNumber(int value) {
        m_serialNumber = value;
    }

    void setIsComPort_1_Ok(boolean value) {
        m_isComPort_1_Ok = value;
    }

    void setIsComPort_2_Ok(boolean value) {
        m_isComPort_2_Ok = value;
    }

    void setIsComPort_3_Ok(boolean value) {
        m_isComPort_3_Ok = value;
    }

    void setIsComPort_4_Ok(boolean value) {
        m_isComPort_4_Ok = value;
    }

    void setIsDigital_1_Ok(boolean value) {
        m_isDigital_1_Ok = value;
    }

    void setIsDigital_2_Ok(boolean value) {
        m_isDigital_2_Ok = value;
    }

    void setIsDigital_3_Ok(boolean value) {
        m_isDigital_3_Ok = value;
    }

    void setIsDigital_4_Ok(boolean value) {
        m_isDigital_4_Ok = value;
    }

    void setPort_1_Analog_1_ADC(int value) {
        m_port_1_Analog_1_ADC = value;
    }

    void setPort_1_Analog_2_ADC(int value) {
        m_port_1_Analog_2_ADC = value;
    }

    void setPort_2_Analog_1_ADC(int value) {
        m_port_2_Analog_1_ADC = value;
    }

    void setPort_2_Analog_2_ADC(int value) {
        m_port_2_Analog_2_ADC = value;
    }

    void setPort_3_Analog_1_ADC(int value) {
        m_port_3_Analog_1_ADC = value;
    }

    void setPort_3_Analog_2_ADC(int value) {
        m_port_3_Analog_2_ADC = value;
    }

    void setPort_4_Analog_1_ADC(int value) {
        m_port_4_Analog_1_ADC = value;
    }

    void setPort_4_Analog_2_ADC(int value) {
        m_port_4_Analog_2_ADC = value;
    }

    void setTemperature(int value) {
        m_temperature = value;
    }

    void setHumidity(int value) {
        m_humidity = value;
    }

    void setLight(int value) {
        m_light = value;
    }

    void setPressure(int value) {
        m_pressure = value;
    }

    void setResult(int value) {
        m_result = value;
    }

    /**
     * The 12 bytes of the logger's unique id, filled in place.
     */
    byte[] getUID() {
        // The array itself, not a copy: changes made through it change this result.
        return m_UID;
    }

    /**
     * The 12 spare bytes of the reply, filled in place.
     */
    byte[] getSpare() {
        return m_spare;
    }
}
