/*
 * Checks sensor data conversion against stored test pairs. For each sensor it builds a default
 * connected-sensor description, writes each raw test value into the shared converter's view array,
 * and runs CBlackBoxDataConverter.convertSampledValuesToViews. The converted view is then compared
 * with the expected value, within 1e-6. getInvalidSensorIdAndDiff collects every mismatch across
 * all sensors in CSensorsInfo.m_SensorInfoMap, while isSensorOK answers for one sensor. Both write
 * into the converter singleton's arrays and read the static sampling-rate fields, so their results
 * depend on that shared state.
 */
package com.talvatra.lab_mate;

import android.util.SparseArray;

import com.talvatra.lab_mate.LabmatesHandler.ExperimentResultSingleData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class is used for unit test of all sensors.
 */
class UnitTestForSensor {
    /**
     * Lazily created with no locking; release drops it, and the next getInstance call builds a new
     * one.
     */
    private static UnitTestForSensor m_instance = null;
    double realValue;
    /**
     * Overwritten with each raw test value as the test methods run.
     */
    float sampledValue;
    float sampledValueUpeerLimit;
    float sampledValueDownLimit;
    /**
     * Passed to getAmountOfSamplesPerSecond together with m_CurrentRunRateUnit, which defaults to
     * 0 unless it is assigned.
     */
    static int m_CurrentRunSamplesPerUnit = 50;
    static short m_CurrentRunRateUnit;
    static boolean isFirstPacket;

    /**
     * Used for testting whether the HW of all sensors are OK.
     */
    private UnitTestForSensor() {
    }

    public static UnitTestForSensor getInstance() {
        if (m_instance == null) {
            m_instance = new UnitTestForSensor();
        }
        return m_instance;
    }

    /**
     * Releases the singleton instance.
     */
    public static void release() {
        m_instance = null;
    }

    /**
     * @return A flat list of triples, one per test sample whose converted value misses the expected one:
     * 			sensorID, viewNum, absolute difference.
     */
    public ArrayList<Float> getInvalidSensorIdAndDiff(){
        SparseArray<SensorParameters> m_SensorInfoMap = CSensorsInfo.m_SensorInfoMap;
        ArrayList<Float> ret = new ArrayList<Float>();

        ArrayList<ExperimentResultSingleData> packetRawData = new ArrayList<ExperimentResultSingleData>(1);
        ConnectedSensorParameters thisSensorInfo;
        CBlackBoxDataConverter converter = CBlackBoxDataConverter.getInstance();

        // Walks the sparse array by index, and keyAt turns each index into the sensor ID.
        for( int key = 0; key < m_SensorInfoMap.size(); key++ ){
            int sensorID = m_SensorInfoMap.keyAt(key);
            thisSensorInfo = convertToConnectedSensorInfo(m_SensorInfoMap.get(sensorID));

            // Maps a view number to a flat list of raw and expected pairs. For example, [512.0,
            // 2.5, 1024.0, 5.0] holds sample 0 (512 expecting 2.5) and sample 1 (1024 expecting
            // 5). The list must have even length, or i+1 runs past its end.
            HashMap<Integer, ArrayList<Double>> testParams = m_SensorInfoMap.get(sensorID).getTestParameters();
            ArrayList<Double> singleField;
            Iterator<Integer> iter = testParams.keySet().iterator();

            while(iter.hasNext()){
                int viewNum = iter.next();
                ExperimentResultSingleData singleData = new ExperimentResultSingleData(thisSensorInfo, viewNum, false);
                packetRawData.add(singleData);

                singleField = testParams.get(viewNum);

                for( int i = 0; i < singleField.size(); i+=2 ){
                    sampledValue = singleField.get(i).floatValue();
                    double realValue = singleField.get(i+1).doubleValue();

                    // The raw value goes into index 9 of this channel's and sub-channel's view
                    // array. The result is read later from the view's own index.
                    converter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData
                            .getSubChannelNumber()][9] = sampledValue;

                    int amountOfSamplesPerSecond = LabmatesHandler.getAmountOfSamplesPerSecond(EnumSamplingRateUnit
                            .toEnum(m_CurrentRunRateUnit), m_CurrentRunSamplesPerUnit);

                    // i/2 turns the pair position into a sample index, so list positions 0 and 2
                    // become samples 0 and 1.
                    converter.convertSampledValuesToViews(packetRawData, amountOfSamplesPerSecond, i/2, true);

                    double diff = converter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData
                            .getSubChannelNumber()][singleData.getViewNumber()] - realValue;

                    // Written as a negated less-than, so a NaN difference also counts as a
                    // mismatch.
                    if( !(Math.abs(diff) < Math.pow(10, -6))){
                        // The IDs are stored as floats, which stay exact up to 2^24. Example:
                        // sensor 12, view 1, diff 3e-3 adds [12.0, 1.0, 3e-3].
                        ret.add((float)sensorID);
                        ret.add((float)viewNum);
                        ret.add((float)Math.abs(diff));
                    }
                }
            }
        }

        // Empty when every sample matches; otherwise its length is a multiple of three.
        return ret;
    }

    /**
     *
     * @param sensorID sensor to check for
     * @return true for good sensor, false for bad sensor.
     */
    public boolean isSensorOK(int sensorID){
        // sensorID must be present in the map, since its parameters are used without a null check.
        SparseArray<SensorParameters> m_SensorInfoMap = CSensorsInfo.m_SensorInfoMap;
        // Gets one entry per mismatching sample, and only its size decides the result.
        ArrayList<Integer> ret = new ArrayList<Integer>();

        ArrayList<ExperimentResultSingleData> packetRawData = new ArrayList<ExperimentResultSingleData>(1);
        // The converter gets a list whose only entry is set to each view's singleData in turn.
        packetRawData.add(null);
        ConnectedSensorParameters thisSensorInfo;
        CBlackBoxDataConverter converter = CBlackBoxDataConverter.getInstance();

        thisSensorInfo = convertToConnectedSensorInfo(m_SensorInfoMap.get(sensorID));

        HashMap<Integer, ArrayList<Double>> testParams = m_SensorInfoMap.get(sensorID).getTestParameters();
        ArrayList<Double> singleField;
        Iterator<Integer> iter = testParams.keySet().iterator();

        while(iter.hasNext()){
            int viewNum = iter.next();
            ExperimentResultSingleData singleData = new ExperimentResultSingleData(thisSensorInfo, viewNum, false);
            // The single slot is replaced for each view, so every conversion sees only the current
            // view.
            packetRawData.set(0, singleData);

            singleField = testParams.get(viewNum);

            for( int i = 0; i < singleField.size(); i+=2 ){
                sampledValue = singleField.get(i).floatValue();
                double realValue = singleField.get(i+1).doubleValue();

                converter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData
                        .getSubChannelNumber()][9] = sampledValue;

                int amountOfSamplesPerSecond = LabmatesHandler.getAmountOfSamplesPerSecond(EnumSamplingRateUnit
                        .toEnum(m_CurrentRunRateUnit), m_CurrentRunSamplesPerUnit);

                converter.convertSampledValuesToViews(packetRawData, amountOfSamplesPerSecond, i/2, true);

                double diff = converter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData
                        .getSubChannelNumber()][singleData.getViewNumber()] - realValue;

                if( !(Math.abs(diff) < Math.pow(10, -6))){
                    ret.add((int)sensorID);
                }
            }
        }

        // Returns true only when every sample in every view came within 1e-6 of its expected value.
        return ret.size() == 0;
    }

    /**
     * Builds connected-sensor parameters for the sensor under test.
     */
    public ConnectedSensorParameters convertToConnectedSensorInfo( SensorParameters pckg ){
        // Every test sensor is placed on channel 1, sub-channel 0, with sensitivity 1, no binned
        // conversion data, zero calibration days and zero resistance. Only the type and ID come
        // from pckg, so all tests share one slot in the converter's arrays.
        int subChannelNumber = 0;
        int channelNumber = 1;
        int sensorType = pckg.getSensorType();
        int sensorID = pckg.getSensorID().getVal();
        float sensorSensitivity = 1;
        byte[] binnedConversionData = null;
        int numOfDaysFromLastCalibrationWhenBinnedConversionDataUpdated = 0;
        float resistance475 = 0;

        return new ConnectedSensorParameters(channelNumber, subChannelNumber, sensorID, sensorType, sensorSensitivity,
                numOfDaysFromLastCalibrationWhenBinnedConversionDataUpdated, binnedConversionData, resistance475);
    }

}
