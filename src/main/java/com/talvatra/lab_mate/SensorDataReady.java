package com.talvatra.lab_mate;

/**
 * a wrapper class representing the event of internal sensor initialization completed.
 * this class is used for passing through the data outside of the firmware facade layer towards the applications listeners
 * contains the sensorId that has completed
 */

class SensorDataReady
{
    private final EnumSensors m_SensorId; // the sensor id that has completed initialization
    private final int m_SensorChannel; // the logger channel used for this sensor
    private final boolean m_IsOk; // indicator for success/failure of sensor init

    int getSensorChannel() { return m_SensorChannel; }
    EnumSensors getSensorId() { return m_SensorId; }
    boolean isOkay() { return m_IsOk; }

    /**
     * All fields are final, so an instance cannot change after construction and can be passed to
     * listeners as is.
     */
    SensorDataReady(EnumSensors sensorId, int sensorChannel, boolean isOkay)
    {
        m_SensorId = sensorId;
        m_SensorChannel = sensorChannel;
        m_IsOk = isOkay;
    }

}
