package com.talvatra.lab_mate;

/**
 * Base for sensors whose values are derived from a stream of samples. The listener may be null,
 * and subclasses check it before notifying.
 */
abstract class Sensor_ComplexFamily
{

    I_SensorSignals sensorSignalsListener;
    public void setSensorSignalsListener(I_SensorSignals sensorSignalsListener)
    {
        this.sensorSignalsListener = sensorSignalsListener;
    }


    public abstract SensorValues getResults();

    public interface I_SensorSignals
    {
        /**
         *
         * @param sensorFamily - the sensor whose calculated data is ready
         * @param sensorChannel is the channel of the sensor
         * @param resultValOK - whether the calculation finished successfully
         */
        public void onComplexSensorDataReady(EnumSensors sensorFamily, int sensorChannel, boolean resultValOK);
    }
}
