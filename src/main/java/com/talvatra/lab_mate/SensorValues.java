package com.talvatra.lab_mate;

/**
 * Base of the results a complex sensor calculates (see Sensor_ComplexFamily.getResults()),
 * e.g. ResultsFromBloodPressure.
 */
public class SensorValues {
}
