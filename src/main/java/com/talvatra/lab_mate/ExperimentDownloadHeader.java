/*
 * Holds the header of a downloaded experiment: sampling rate, planned and actual per-channel
 * sample counts, and the list of connected sensors. The count fields and mSamplingRate are
 * package-private and are set directly by code in the same package, while the public getters only
 * read them.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

public class ExperimentDownloadHeader {

    SamplingRate mSamplingRate = new SamplingRate();
    int mTheoreticalTotalNumOfSamplesPerChannel;
    int mActualTotalNumOfSamplesPerChannel;
    private ArrayList<ConnectedSensorParameters> mConnectedSensorsList = new ArrayList<ConnectedSensorParameters>();

    ExperimentDownloadHeader()
    {

    }

    /**
     * Non-static inner class. Until it is set, the rate is samplesPerSecond with 0 samples per
     * unit.
     */
    class SamplingRate
    {
        EnumSamplingRateUnit unit = EnumSamplingRateUnit.samplesPerSecond;
        int AmountOfSamplesPerUnit = 0;
    }

    void removeAllConnectedSensorsFromList()
    {
        mConnectedSensorsList.clear();
    }

    void addConnectedSensor(int channelID,int channelPort,int sensorType,float sensorScale,int sensorUnit)
    {
        // The second constructor argument is fixed at 0 and the last two at null and 0.0f; only
        // the five given values vary.
        ConnectedSensorParameters sensor = new ConnectedSensorParameters(channelID, 0, channelPort, sensorType, sensorScale, sensorUnit, null, 0.0f);
        mConnectedSensorsList.add(sensor);

    }
    /**
     * Returns the live list rather than a copy, so removeAllConnectedSensorsFromList also empties
     * any list a caller already holds.
     */
    public ArrayList<ConnectedSensorParameters> getConnectedSensorList() { return mConnectedSensorsList;}

    public int getActualAmountOfSamplesPerChannel()
    {
        return mActualTotalNumOfSamplesPerChannel;
    }

    public EnumSamplingRateUnit getSamplingRateUnit() { return mSamplingRate.unit;}
    public int getSamplesCountPerTimeUnit() { return mSamplingRate.AmountOfSamplesPerUnit;}
    public int getPlannedTotalSamplesCountPerSensor()
    {
        return mTheoreticalTotalNumOfSamplesPerChannel;
    }
}
