/*
 * Converts raw sensor samples into physical values for each sensor view, and also drives the mate
 * LEDs and the data trigger. All samples live in one shared 3-D float array held by a single
 * instance that getInstance creates. convertSampledValuesToViews takes the raw or filtered value
 * from a channel/sub channel row, subtracts the zero offset and applies a formula chosen by sensor
 * id. It writes the results into the view slots of the same row and then clamps the chosen view.
 * After every entry is converted, the static DataTrigger state is tested against the converted
 * trigger value, which may restart a slow run and later restore a saved snapshot.
 * activateGeneralMeasuringLedSequence has to run first, because it sets the LED state that decides
 * whether the per-sensor LED updates send anything.
 */
package com.talvatra.lab_mate;

import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

class CBlackBoxDataConverter {
    private final static String TAG = "com.talvatra.lab_mate.CBlackBoxDataConverter";
    // Positions of the raw (pure) and the filtered sample inside each sub channel's view array
    final static int PURE_SAMPLE_POSITION = 9;
    final static int FILTERED_SAMPLE_POSITION = 10;
    /**
     * Size of the first array dimension, so any channelNumber taken from a result entry must be 0
     * to 19 or the row lookup throws ArrayIndexOutOfBoundsException.
     */
    final static int SENSORS_NUMBER = 20;
    /**
     * Size of the second array dimension; sub channel numbers must be 0 to 3, and sub channel 1
     * doubles as the companion temperature input for the compensated conductivity, oxygen,
     * salinity, heat index, dew point and ethanol sensors.
     */
    final static int SUB_CHANNELS_NUM = 4;
    private static final double temperatureVref = 1.5;
    private static final double VIN = 3.3;
    private static final double Oxygen_e = 2.71828;
    private static final double OxygenGAIN_OXG = 64.4;
    private static final double OxygenDO_SAT_25 = 8.26;
    private static final double OxygenMAX_READ = 0.03;
    private static final double OxygenC1 = 8.621949E11;
    private static final double OxygenC2 = 1.2438E10;
    private static final double OxygenC3 = 6.642308E07;
    private static final double OxygenC4 = 157570.1;
    private static final double OxygenC5 = 139.344;
    private static final double temperatureA = 0.00112914815977492;
    private static final double temperatureB = 0.000234124574152889;
    /**
     * Third Steinhart–Hart coefficient, 8.767e-8; the three thermistor methods multiply it by the
     * cubed log of the resistance, while the first two coefficients (equal to temperatureA and
     * temperatureB) appear there as literals.
     */
    private static final double temperatureC = Math.pow(10.0, -8.0) * 8.76741378796317;
    private static final double ConductivityR11 = 1000.0;
    private static final double ConductivityVPULSE = 3549.0;
    private static final double temperatureMx = 4095.0;
    private static final double temperatureRp = 10000.0;
    /**
     * Same value as the exponent factor written as a literal in CalcVal_LabmateCO2.
     */
    private static final float g = 0.002067f;
    /**
     * Same value as the 274.0 multiplier in CalcSerialEthanolWithTemperatureCompensation.
     */
    private static final double R34 = 274.0;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process, so every
     * caller shares the same view array, LED state and heart rate map.
     */
    private static CBlackBoxDataConverter m_instance;

    /**
     * Reset to -1 by init_dataConvertionBeforeRun before each run.
     */
    long currentRunConversionCounter;
    /**
     * One row of 11 floats per channel and sub channel: slot 9 holds the raw sample, slot 10 the
     * filtered one, and the lower slots hold the converted values of the views. Conversions
     * overwrite view slots in place, so a view keeps its previous value whenever a case writes
     * nothing (for example, when a sensor complex is null).
     */
    float[][][] m_SensorSubChannelsConvertedDataViews = new float[SENSORS_NUMBER][SUB_CHANNELS_NUM][11];

    /**
     * Starts as LED_STATE_NOT_SUPPORTED, so every update...LedSequence method does nothing until
     * activateGeneralMeasuringLedSequence has set NONE or a measuring state.
     */
    private EnumLedStates mLedState = EnumLedStates.LED_STATE_NOT_SUPPORTED;

    /**
     * Compensated Celsius temperature last written by a MATE_INTERNAL_TEMPERATURE entry; read by
     * the built-in dew point and heat index cases, and 0 until the first such entry.
     */
    float Heta_Point_Due_Index_Temp = 0;
    /**
     * Relative humidity in percent last computed for a MATE_HUMIDITY entry, taken from the same
     * expression that fills that entry's view slot.
     */
    float Heta_Point_Due_Index_Humiduty = 0;
    /**
     * Pattern "#.#" keeps at most one decimal digit; calcUvi formats through it and parses the
     * text back to get a rounded float.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    /**
     * Heart rate working state keyed by channel number; getHeartRateMember fills it on demand and
     * init_dataConvertionBeforeRun empties it.
     */
    private final SparseArray<HeartRateMembers> map_heartRateMembers = new SparseArray<>();

    /**
     * Private so the only instance is the one built by getInstance.
     */
    private CBlackBoxDataConverter() {
    }

    /**
     * Synchronized on the class, so two threads calling it at the same time still get one shared
     * instance.
     */
    static synchronized CBlackBoxDataConverter getInstance() {
        if (m_instance == null) {
            m_instance = new CBlackBoxDataConverter();
        }

        return m_instance;
    }

    /**
     * Picks the LED mode for a run from the connection and the first result entry. Only a BLE
     * connection with automatic mate LEDs enabled allows any LED output; otherwise the state
     * becomes NOT_SUPPORTED and nothing is sent. A general measurement, or a first sensor outside
     * the mate list, sends one fixed sequence and locks the state to MEASURING_GENERAL, which
     * blocks the per-sensor updates. For the listed mate sensors the state stays NONE, which
     * matches no measuring state, so their first LED update always sends a sequence.
     */
    void activateGeneralMeasuringLedSequence(boolean isGeneralMeasuring, final ArrayList<LabmatesHandler.ExperimentResultSingleData> resultDataTosample) {
        // Recomputed on every call, so any measuring state left from an earlier run is dropped
        // here.
        mLedState = LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle && LabmatesHandler.getInstance().getActivateAutomaticMateLeds() ?
            EnumLedStates.LED_STATE_NONE : EnumLedStates.LED_STATE_NOT_SUPPORTED;

        if (mLedState == EnumLedStates.LED_STATE_NONE) {
            LedSequence mateMainLedSequence;
            if (isGeneralMeasuring) {
                mLedState = EnumLedStates.LED_STATE_MEASURING_GENERAL;
                // The sequence goes in the first of the three sequence arguments, with the other
                // two left null; the default branch below sends the identical request.
                mateMainLedSequence = new LedSequence((byte)0xFF, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0);
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2, null, mateMainLedSequence, null);
            } else if(resultDataTosample.size() > 0) {
                // Only entry 0 decides the LED mode; the sensors of the later entries have no
                // effect on it.
                EnumSensors mainSensorInfo = resultDataTosample.get(0).getSensorId();
                // The default label comes first, but Java still matches the listed case labels
                // before falling back to default, so the mate sensors reach their own empty
                // branch.
                switch (mainSensorInfo){
                    default:
                        mLedState = EnumLedStates.LED_STATE_MEASURING_GENERAL;
                        mateMainLedSequence = new LedSequence((byte)0xFF, (byte)0, (byte)0, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0);
                        LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2, null, mateMainLedSequence, null);
                        break;
                    case  MATE_HUMIDITY:
                    case  MATE_INTERNAL_TEMPERATURE:
                    case  MATE_REMOTE_TEMPERATURE:
                    case  MATE_UVI:
                    case  MATE_LIGHT_128_KLUX:
                    case  MATE_LIGHT_8_KLUX:
                    case  MATE_LIGHT_1_KLUX:
                    case  MATE_LIGHT_FULL_RANGE:
                    case  MATE_TEMPERATURE:
                    case  MATE_HEART_RATE:
                        // these sensors drive the mate LEDs according to their own measurements
                        break;
                }
            }
        }
    }

    /**
     * Converts every non-internal entry of the list into its view slot, in list order, then
     * evaluates the trigger. sTriggerTimeIntervalInSecond and sTriggerSampleIndex are passed to
     * the stateful sensor helpers (rotary motion, counters, heart rate, distance, pulley, TRMS),
     * so these helpers expect sample indices in increasing order within a run. applyBoundaries
     * turns on clamping of the converted view to the entry's minimum and maximum. The built-in dew
     * point and heat index depend on list order, because they read a temperature saved by an
     * earlier MATE_INTERNAL_TEMPERATURE entry.
     */
    void convertSampledValuesToViews(final ArrayList<LabmatesHandler.ExperimentResultSingleData> list, float sTriggerTimeIntervalInSecond, int sTriggerSampleIndex, boolean applyBoundaries){
        // An interval of 0 becomes 10 so that 1 / interval in the rotary motion call stays finite.
        // Some helpers get the interval truncated to int, so 0.5 s reaches the smart pulley and
        // exercise heart rate code as 0.
        float triggerTimeInterval = sTriggerTimeIntervalInSecond == 0 ? 10 : sTriggerTimeIntervalInSecond;
        LabmatesHandler.ExperimentResultSingleData experimentResultSingleData;

        for (int originalIndex = 0; originalIndex < list.size(); originalIndex++) {
            experimentResultSingleData = list.get(originalIndex);

            // Internal sensors are neither converted nor clamped here, but they still take part in
            // the trigger lookup and the snapshot below.
            if (experimentResultSingleData.isInternalSensor()) {
                continue;
            }
            int viewNumber = experimentResultSingleData.getViewNumber();
            EnumSensors sensorId = experimentResultSingleData.getSensorId();
            int channelNumber = experimentResultSingleData.getChannelNumber();
            int subChannelNumber = experimentResultSingleData.getSubChannelNumber();
            // The row is shared by every entry with the same channel and sub channel, so several
            // views of one sensor write to different slots of one array.
            float[] convertedViews = m_SensorSubChannelsConvertedDataViews[channelNumber][subChannelNumber];
            float sensorSampledVal = experimentResultSingleData.shouldUseFilter() ?
                    convertedViews[FILTERED_SAMPLE_POSITION] :
                    convertedViews[PURE_SAMPLE_POSITION];
            // The zero offset is removed before any formula; for example, raw 2048 with offset 48
            // is converted as 2000.
            float sampledVal = sensorSampledVal - experimentResultSingleData.getZeroOffset();

            switch (sensorId) {
                case MATE_HUMIDITY: {
                    // 16-bit scale to percent: 32768 gives 0.5 × 125 − 6 = 56.5, and the same
                    // value is also saved in the humidity field.
                    Heta_Point_Due_Index_Humiduty = convertedViews[viewNumber] = sampledVal / 65536.0f * 125.0F - 6.0F;
                    break;
                }

                case MATE_INTERNAL_TEMPERATURE: {
                    // 16-bit scale to Celsius before compensation: 32768 gives 87.86 − 46.85 =
                    // 41.01 °C.
                    float compensatedTemperature = calculateInternalTemperatureWithCompensation(sampledVal / 65536.0f * 175.72f - 46.85f);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(compensatedTemperature, viewNumber);
                    // This keeps the compensated temperature in Celsius, whatever the unit of
                    // viewNumber, for EN_DEW_POINT_BUILT_IN and EN_HEAT_INDEX_BUILT_IN. Those
                    // cases see this sample's temperature only when this entry comes before them
                    // in the list. Otherwise they use the value left by the previous call.
                    Heta_Point_Due_Index_Temp = compensatedTemperature;
                    break;
                }

                case MATE_REMOTE_TEMPERATURE: {
                    // Always writes slot 0, whatever viewNumber is, so only view 0 receives the
                    // doubled value.
                    convertedViews[0] = sampledVal * 2.0f;
                    break;
                }

                case MATE_UVI: {
                    // Only the tablet type decides the scaling: T_3 doubles the sample, Einstein_2
                    // and T_2 multiply it by 20, and any other type uses it unchanged.
                    if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3) {
                        sampledVal = sampledVal * 2.0f;
                    }
                    if(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2){
                        sampledVal = sampledVal * 20.f;
                    }
                    // A viewNumber other than 0 or 1 leaves the row unchanged, although the clamp
                    // below still runs on that slot.
                    switch(viewNumber){
                        case 0:
                            convertedViews[0] = calcUvi(sampledVal, 0, convertedViews[0]);
                            break;
                        case 1:
                            convertedViews[1] = calcUvi(sampledVal, 1, convertedViews[1]);
                            break;
                    }
                    break;
                }

                case MATE_LIGHT_128_KLUX:
                case MATE_LIGHT_8_KLUX:
                case MATE_LIGHT_1_KLUX:
                case MATE_LIGHT_FULL_RANGE: {
                    // Every light range uses the same doubling and writes only slot 0.
                    convertedViews[0] = sampledVal * 2.0f;
                    break;
                }

                case MATE_TEMPERATURE: {
                    // The LED band is picked from the Celsius value before the unit change,
                    // because the thresholds in calculateMateTemperatureLedState are in Celsius.
                    float temperature = CalcVal_mateExternalTemperature(sampledVal);
                    updateMateTemperatureLedSequence(temperature);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case MATE_HEART_RATE: {
                    // With no sensor complex on the channel, the slot keeps its old value; only
                    // view 0 feeds the heart rate LED bands.
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        convertedViews[viewNumber] = ((Sensor_HeartRate)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).CalcLabMateHeartRateAnalog(sampledVal, viewNumber);
                        if (viewNumber == 0) {
                            updateHeartRateLedSequence(convertedViews[viewNumber]);
                        }
                    }
                    break;
                }

                case DT_ACCELERATION_PLUS_MINUS_5G:
                case EN_DT_ACCELERATION_PLUS_MINUS_5G: {
                    // Slot 0 is always refreshed, even when view 1 is requested, so view 1 is
                    // scaled from the current value; raw 3000 gives 11.571 − 7.9 = 3.671 in slot 0
                    // and 36.01 in slot 1.
                    convertedViews[0] = (float) (sampledVal * 0.003857 - 7.9);
                    if (viewNumber == 1) {
                        convertedViews[viewNumber] = (float) (convertedViews[0] * 9.81);
                    }
                    break;
                }

                case DT_ISE_5V:
                case EN_DT_ISE_5V_ADAPTER: {
                    // Falling line: a larger raw value gives a smaller result; raw 10 gives 75.7 −
                    // 50 = 25.7.
                    convertedViews[0] = (float) (75.7 - sampledVal * 5.0f);
                    break;
                }

                case DT_WIND_DIRECTION_360_DEGREES:
                case EN_DT_WIND_DIRECTION_360_DEGREES: {
                    // Adding 360 before the remainder keeps results for inputs down to −360
                    // degrees in 0 to 360, since Java % keeps the sign of the dividend; raw −100
                    // gives −8.791 + 360 = 351.209.
                    convertedViews[0] = ((float) (sampledVal * 0.08791) + 360.0f) % 360.0f;
                    break;
                }

                case DT_COLORIMETER_20_90_PERCENT: {
                    convertedViews[0] = (float) (sampledVal * 0.03);
                    break;
                }

                case DT_CONDUCTIVITY_20_MS: {
                    convertedViews[0] = (float) (sampledVal * 0.0054 - 0.83);
                    break;
                }

                case DT_CURRENT_PLUS_MINUS_2POINT5_A: {
                    // Slot 0 is in the base unit and slot 1 is 1000 times it; raw 2048 gives
                    // 2.49856 − 2.5 = −0.00144 in slot 0 and −1.44 in slot 1.
                    float current = sampledVal * 0.00122f - 2.5f;
                    convertedViews[0] = current;
                    convertedViews[1] = current * 1000.0f;
                    break;
                }

                case DT_CURRENT_PLUS_MINUS_250_MA: {
                    // Here slot 1 is slot 0 divided by 1000, the opposite of the 2.5 A range; raw
                    // 4095 gives 249.59 − 250 = −0.41 and −0.00041.
                    float current = sampledVal * 0.122f - 250.0f;
                    convertedViews[0] = current;
                    convertedViews[1] = current / 1000.0f;
                    break;
                }

                case DT_TEMP_MINUS_25_PLUS_125_C: {
                    // Raw 1000 gives 40 − 24.96 = 15.04 °C, which view 1 reports as 59.07 °F and
                    // view 2 as 288.19 K.
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement((float) (sampledVal * 0.04 - 24.96), viewNumber);
                    break;
                }

                case DT_EKG_5V: {
                    convertedViews[0] = (float) (sampledVal * 0.0012206);
                    break;
                }

                case DT_CHARGE_PLUS_MINUS_0POINT25_MICROCOULOMBS: {
                    convertedViews[0] = (float) (Math.pow(10.0, -4.0) * 1.22 * sampledVal - 0.25);
                    break;
                }

                case DT_FORCE_PLUS_MINUS_50N: {
                    // convertPushForceToOtherMeasurements maps view 1 to the negated force and
                    // views 2 and 3 to scaled absolute values.
                    convertedViews[viewNumber] = convertPushForceToOtherMeasurements((float) (sampledVal * 0.0295 - 60.58), viewNumber);
                    break;
                }

                case EN_DT_FORCE_ADAPTER:
                case DT_FORCE_PLUS_MINUS_10N: {
                    float force = (float) (sampledVal * 0.00595 - 12.19);
                    convertedViews[viewNumber] = convertPushForceToOtherMeasurements(force, viewNumber);
                    break;
                }

                case DT_HUMIDITY_5_PERCENT: {
                    convertedViews[0] = (float) (sampledVal * 0.0392);
                    break;
                }

                case DT_LIGHT_600_LUX: {
                    convertedViews[0] = (float) (sampledVal * 0.14651163);
                    break;
                }

                case DT_LIGHT_6000_LUX: {
                    convertedViews[0] = (float) (sampledVal * 1.4652);
                    break;
                }

                case DT_LIGHT_150_KLUX: {
                    float light = sampledVal * 0.0366f;
                    convertedViews[0] = light;
                    convertedViews[1] = light * 1000.0f;
                    break;
                }

                case EN_DT_MAGNETIC_ADAPTER:
                case DT_MAGNETIC_FIELD_PLUS_MINUS_0POINT2_MT: {
                    // The leading minus flips the sign: raw 0 gives +0.2 and raw 4095 gives about
                    // −0.2, and slot 1 is ten times slot 0.
                    float magneticField = (float) -(Math.pow(10.0, -5.0) * 9.7656 * sampledVal - 0.2);
                    convertedViews[0] = magneticField;
                    convertedViews[1] = magneticField * 10.0f;
                    break;
                }

                case DT_MAGNETIC_FIELD_PLUS_MINUS_10_MT: {
                    // Inverted like the 0.2 mT range: raw 0 gives +10 and raw 4081.6 gives about
                    // 0.
                    float magneticField = (float) -(sampledVal * 0.0049 - 10.0);
                    convertedViews[0] = magneticField;
                    convertedViews[1] = magneticField * 10.0f;
                    break;
                }

                case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT: {
                    // Unlike the single-axis ranges, the dual-axis ranges are not inverted; raw
                    // 2048 gives 0.2002 − 0.2002 ≈ 0.
                    float magneticField = (float) (Math.pow(10.0, -5.0) * 9.774436 * sampledVal - 0.20018044928);
                    convertedViews[0] = magneticField;
                    convertedViews[1] = magneticField * 10.0f;
                    break;
                }

                case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT: {
                    float magneticField = (float) (sampledVal * 0.019545455 - 40.02909184);
                    convertedViews[0] = magneticField;
                    convertedViews[1] = magneticField * 10.0f;
                    break;
                }

                case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT: {
                    float magneticField = (float) (sampledVal * 0.048823528 - 99.990585344);
                    convertedViews[0] = magneticField;
                    convertedViews[1] = magneticField * 10.0f;
                    break;
                }

                case DT_MICROPHONE_PLUS_MINUS_2POINT5V: {
                    convertedViews[0] = (float) (sampledVal * 0.0012205882 - 2.4997646336);
                    break;
                }

                case DT_OXYGEN_DO2_12POINT5_MG_PER_LITER: {
                    // The two views use separate factors taken straight from the raw sample; any
                    // other view leaves the row unchanged.
                    switch (viewNumber) {
                        case 0:
                            convertedViews[viewNumber] = (float) (sampledVal * 0.003125);
                            break;
                        case 1:
                            convertedViews[viewNumber] = (float) (sampledVal * 0.007907);
                            break;
                    }
                    break;
                }

                case DT_PH_14_PH:
                case EN_DT_PH_14_PH: {
                    convertedViews[0] = (float) (sampledVal * 0.005125 - 3.496);
                    break;
                }

                case DT_PRESSURE_700_KPA:
                case EN_DT_PRESSURE_700_KPA: {
                    // View 1 is ten times view 0 and view 2 is view 0 divided by 101.325; raw 1000
                    // gives 178.57 − 37.14 = 141.43, then 1414.3 and 1.396.
                    float pressure = (float) (sampledVal * 0.17857 - 37.14);
                    switch (viewNumber) {
                        case 0:
                            convertedViews[viewNumber] = pressure;
                            break;
                        case 1:
                            convertedViews[viewNumber] = pressure * 10.0f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = pressure / 101.325f;
                            break;
                    }
                    break;
                }

                case DT_PRESSURE_150_1150_MBAR: {
                    // Raw 4095 gives 111.28 + 10.55 = 121.83 in view 0, which views 1 and 2 scale
                    // the same way as the 700 kPa range.
                    float pressure = sampledVal * 0.027174f + 10.55f;
                    switch (viewNumber) {
                        case 0:
                            convertedViews[0] = pressure;
                            break;
                        case 1:
                            convertedViews[viewNumber] = pressure * 10.0f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = pressure / 101.325f;
                            break;
                    }
                    break;
                }

                case DT_ROTARY_MOTION:
                case EN_DT_ROTARY_MOTION: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        // The sample rate passed on is 1 / interval; an interval of 0.01 s is
                        // passed as 100.
                        Sensor_RotartyMotion sensorComplex = (Sensor_RotartyMotion) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex();
                        convertedViews[viewNumber] = sensorComplex.calcRotaryMotion(channelNumber, sensorId, sampledVal, sTriggerSampleIndex, 1.0f / triggerTimeInterval, viewNumber);
                    }
                    break;
                }

                case DT_SOIL_MOISTURE_200_CB: {
                    convertedViews[0] = (float) (sampledVal * 0.09863 - 203.5);
                    break;
                }

                case DT_SOUND_45_110_DB: {
                    convertedViews[0] = (float) (sampledVal * 0.1221);
                    break;
                }

                case DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN:
                case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE: {
                    convertedViews[viewNumber] = (float) calcSpirometerPlusMinus315SensorValue(sampledVal, viewNumber);
                    break;
                }

                case DT_TEMP_MINUS_200_PLUS_400_C: {
                    float temperature = (float) CalcTempM200P400_legacy(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case DT_TEMP_MINUS_40_PLUS_140_C:
                case EN_DT_TEMP_MINUS_40_PLUS_140_C: {
                    float temperature = (float) CalcTempM40P140_legacy(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case DT_TEMP_1200_C: {
                    float temperature = (float) CalcTemp1200_legacy(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case DT_TURBIDITY_200_NTU:
                case EN_TURBIDITY: {
                    convertedViews[0] = (float) (sampledVal * 0.061 - 12.21);
                    break;
                }

                case DT_VOLTAGE_5V: {
                    // updateSampledValForDtVoltage snaps raw values within 49 counts of full scale
                    // to 4095 and values up to 9 to 0, so this range reads exactly 0 or about
                    // 5.0004.
                    convertedViews[0] = (float) (updateSampledValForDtVoltage(sampledVal) * 0.0012211);
                    break;
                }

                case DT_VOLTAGE_PLUS_MINUS_1V: {
                    convertedViews[0] = (float) (updateSampledValForDtVoltage(sampledVal) * 0.00048841 - 1.0);
                    break;
                }

                case DT_VOLTAGE_PLUS_MINUS_10V: {
                    convertedViews[0] = (float) (updateSampledValForDtVoltage(sampledVal) * 0.0048841 - 10.0);
                    break;
                }

                case DT_VOLTAGE_PLUS_MINUS_2POINT5V: {
                    convertedViews[0] = (float) (updateSampledValForDtVoltage(sampledVal) * 0.0012211 - 2.5);
                    break;
                }

                case DT_VOLTAGE_PLUS_MINUS_25V: {
                    convertedViews[0] = (float) (updateSampledValForDtVoltage(sampledVal) * 0.012211 - 25.0);
                    break;
                }

                case DT_CO2_5000_PPM:
                case EN_DT_CO2_5000_PPM: {
                    // Raw 1000 gives 2441.18.
                    convertedViews[0] = (float) (sampledVal * 2.4411764);
                    break;
                }

                case DT_GEIGER_MULLER_COUNTER:
                case EN_GEIGER_MULLER_COUNTER: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        // Conversion is handed to the channel's Geiger–Müller sensor complex; with
                        // none present, the slot keeps its old value.
                        convertedViews[viewNumber] = ((Sensor_GeigerMullerCounter)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcGeigerMullerCounter(sampledVal, sTriggerSampleIndex, viewNumber);
                    }
                    break;
                }

                case EN_TEMPERATURE_STM0000102: {
                    float temperature = CalcVal_Temperature_STM0000102(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case DT_FLOW_4_MPS: {
                    // Linear 12-bit scale to 0..5: raw 4095 gives 5.0.
                    convertedViews[0] = sampledVal * 5.0f / 4095.0f;
                    break;
                }

                case DT_SMART_PULLEY:
                case EN_SMARTPULLY:
                case EN_DT_SMART_PULLEY: {
                    if (ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        Sensor_SmartPully_New sensorComplex = (Sensor_SmartPully_New) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex();
                        // Both the interval and the sample are truncated to int before the call,
                        // so raw 100.7 is passed as 100.
                        convertedViews[viewNumber] = (float) sensorComplex.calcVal_SmartPully((int) triggerTimeInterval, (int) sampledVal, viewNumber);
                    }
                    break;
                }

                case DT_BLOOD_PRESSURE_250_MMHG: {
                    // Slot 0 gets the pressure value; the sensor complex receives it together with
                    // the sample index so it can update its own blood pressure state, and nothing
                    // else is written to the row here.
                    convertedViews[0] = sampledVal / 1000.0f * 82.0f;
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        ((Sensor_BloodPressure) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).CalculateBloodPressureInfo(convertedViews[0], sTriggerSampleIndex);
                    }
                    break;
                }

                case EN_DT_VOLTAGE_25: {
                    convertedViews[viewNumber] = sampledVal * 0.01221f - 25.0f;
                    break;
                }

                case DT_DROP_COUNTER:
                case DT_RAIN_COLLECTOR:
                case EN_DT_RAIN_COLLECTOR:
                case EN_DT_DROP_COUNTER: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        // These counter sensors are left out of clamping by sensorWithBoundries,
                        // so their counts are not held to the view limits.
                        convertedViews[viewNumber] = ((Sensor_DropCounter) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcDropCounter(channelNumber, sensorId, sampledVal, sTriggerSampleIndex, viewNumber);
                    }
                    break;
                }

                case DT_CHARGE_PLUS_MINUS_0POINT025_MICROCOULOMBS: {
                    convertedViews[0] = (float) (Math.pow(10.0, -5.0) * 1.2207 * sampledVal - 0.025);
                    break;
                }

                case DT_PHOTOGATE:
                case EN_DT_PHOTOGATE: {
                    // Binary output: 2048 and above reads 5, anything lower reads 0.
                    convertedViews[0] = (sampledVal >= 2048) ? 5.f : 0.f;
                    break;
                }

                case EN_INTERNAL_PRESSURE_400_KPA:
                case EN_PRESSURE_20_400_KPA: {
                    // Raw 1000 gives 1034.48 / 9.91 = 104.39, with the same view 1 and view 2
                    // scaling as the DT pressure ranges.
                    float pressure = (sampledVal + 34.48f) / 9.91f;
                    switch (viewNumber) {
                        case 0:
                            convertedViews[viewNumber] = pressure;
                            break;
                        case 1:
                            convertedViews[viewNumber] = pressure * 10.0f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = pressure / 101.325f;
                            break;
                    }
                    break;
                }

                case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
                case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C: {
                    // The helper subtracts 3 °C on a USB connection and 1 °C otherwise.
                    float temperature = BlackBoxInternalSensorConversion_tempratureSensor(sampledVal,
                            LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithUsb);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case EN_INTERNAL_HUMIDITY: {
                    convertedViews[0] = BlackBoxInternalSensorConversion_HumiditySensor(sampledVal);
                    break;
                }

                case EN_INTERNAL_LIGHT_150_KLUX: {
                    // Raw 4095 gives 150 in slot 0 and 150000 in slot 1.
                    float UnitValue = sampledVal * 150.0f / 4095.0f;
                    convertedViews[0] = UnitValue;
                    convertedViews[1] = UnitValue * 1000.0f;
                    break;
                }

                case EN_INTERNAL_LIGHT_6000_LUX: {
                    convertedViews[viewNumber] = sampledVal * 6000.0f / 4095.0f;
                    break;
                }

                case EN_INTERNAL_LIGHT_600_LUX: {
                    convertedViews[viewNumber] = sampledVal * 600.0f / 4095.0f;
                    break;
                }

                case EN_INTERNAL_UV_10_WPM2: {
                    convertedViews[0] = sampledVal * 10.0f / 4095.0f;
                    break;
                }

                case EN_INTERNAL_UV_200_WPM2: {
                    convertedViews[0] = sampledVal * 200.0f / 4095.0f;
                    break;
                }

                case EN_VOLTAGE_PLUS_MINUS_25V: {
                    convertedViews[0] = CalcVal_Voltage25(sampledVal);
                    break;
                }

                case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
                case EN_DT_VOLTAGE_PLUS_MINUS_2POINT5V: {
                    convertedViews[0] = CalcVal_Voltage2_5(sampledVal);
                    break;
                }

                case EN_MICROPHONE_SENSITIVE: {
                    convertedViews[0] = CalcVal_Microphone(sampledVal);
                    break;
                }

                case EN_CURRENT_PLUS_MINUS_250_MA: {
                    // Same shape as the DT 250 mA range with a slightly different slope: raw 2048
                    // gives 0.0 − 0.0 ≈ −0.0006.
                    float current = sampledVal * 0.12207f - 250f;
                    convertedViews[0] = current;
                    convertedViews[1] = current / 1000.f;
                    break;
                }

                case EN_CURRENT_PLUS_MINUS_2POINT5_A: {
                    float current = sampledVal * 0.001221f - 2.5f;
                    convertedViews[0] = current;
                    convertedViews[1] = current * 1000.f;
                    break;
                }

                case EN_HEART_RATE_EXERCISE_250_BPM: {
                    if (ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        // This call gets the float interval and the sample index but no
                        // viewNumber, so its result lands in whichever slot the entry names.
                        convertedViews[viewNumber] = (float) ((Sensor_HeartRate_0_200) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).CalcLabMateHeartRateFrequency(sampledVal, triggerTimeInterval, sTriggerSampleIndex);
                    }
                    break;
                }

                case EN_PH_14_PH: {
                    convertedViews[0] = CalcVal_Ph0To14(sampledVal);
                    break;
                }

                case EN_TEMP_MINUS_40_PLUS_140_C: {
                    float temperature = CalcVal_tempratureMinus40_140(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case EN_UVB_1_WPM2: {
                    convertedViews[0] = sampledVal / 4095.0f;
                    break;
                }

                case EN_TEMP_PT100_MINUS_200_PLUS_400_C: {
                    float temperature = CalcVal_temperatureMinus200_400(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case EN_UVB_10_WPM2: {
                    convertedViews[0] = sampledVal / 4095.0f * 10.0f;
                    break;
                }

                case EN_THERMOCOUPLE_K_1200_C: {
                    float temperature = CalcVal_ThermoCouple0To1200(sampledVal);
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement(temperature, viewNumber);
                    break;
                }

                case EN_PRESSURE_150_1150_MBAR: {
                    // Here the base value is divided by 10 for view 1 and by 1013.25 for view 2,
                    // whereas DT_PRESSURE_150_1150_MBAR multiplies by 10 and divides by 101.325;
                    // raw 3686 gives about 1105.7.
                    float pressure = sampledVal / 3.6855f + 105.55f;
                    switch (viewNumber) {
                        case 0:
                            convertedViews[viewNumber] = pressure;
                            break;
                        case 1:
                            convertedViews[viewNumber] = pressure / 10.0f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = pressure / 1013.25f;
                            break;
                    }
                    break;
                }

                case EN_DT_DISTANCE_0POINT2_10_M: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        // The sample is divided by 1000 before the distance helper gets it, while
                        // EN_DISTANCE_0POINT2_10_M divides by 400.
                        convertedViews[viewNumber] = ((Sensor_Distance)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcDistanceViews(sampledVal / 1000.0f, sTriggerSampleIndex, triggerTimeInterval, viewNumber);
                    }
                    break;
                }

                case EN_HUMIDITY_5_PERCENT: {
                    convertedViews[0] = CalcVal_Humidity5p(sampledVal);
                    break;
                }

                case EN_EKG_3V: {
                    convertedViews[viewNumber] = sampledVal * 3.0f / 4095.0f;
                    break;
                }

                case EN_OXYGEN_DO2_25_PERCENT: {
                    // When the user has calibrated this channel, A × sample + B replaces the raw
                    // sample before the fixed scale is applied.
                    CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(channelNumber, EnumSensors.EN_OXYGEN_DO2_25_PERCENT);
                    switch (viewNumber) {
                        case 0: {
                            if (calibrationData != null) {
                                convertedViews[viewNumber] = (sampledVal * calibrationData.getUserCalibrationPointA() + calibrationData.getUserCalibrationPointB()) * 0.003137f;
                            } else {
                                convertedViews[viewNumber] = sampledVal * 0.003137f;
                            }
                            break;
                        }
                        case 1: {
                            if (calibrationData != null) {
                                convertedViews[viewNumber] = (float) ((sampledVal * calibrationData.getUserCalibrationPointA() + calibrationData.getUserCalibrationPointB()) * 0.007925);
                            } else {
                                convertedViews[viewNumber] = (float) (sampledVal * 0.007925);
                            }
                            break;
                        }
                    }
                    break;
                }

                case EN_OXYGEN_DO2_25_PERCENT_NEW: {
                    // Same as EN_OXYGEN_DO2_25_PERCENT except for the view 1 factor, 0.006229
                    // instead of 0.007925.
                    CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(channelNumber, EnumSensors.EN_OXYGEN_DO2_25_PERCENT_NEW);
                    switch (viewNumber) {
                        case 0: {
                            if (calibrationData != null) {
                                convertedViews[viewNumber] = (sampledVal * calibrationData.getUserCalibrationPointA() + calibrationData.getUserCalibrationPointB()) * 0.003137f;
                            } else {
                                convertedViews[viewNumber] = sampledVal * 0.003137f;
                            }
                            break;
                        }
                        case 1: {
                            if (calibrationData != null) {
                                convertedViews[viewNumber] = (float) ((sampledVal * calibrationData.getUserCalibrationPointA() + calibrationData.getUserCalibrationPointB()) * 0.006229);
                            } else {
                                convertedViews[viewNumber] = (float) (sampledVal * 0.006229);
                            }
                            break;
                        }
                    }
                    break;
                }

                case DT_HEART_RATE_EXERCISE_200_BPM: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        // The interval is truncated to int here, so intervals under 1 s arrive as
                        // 0.
                        convertedViews[viewNumber] = ((Sensor_HeartRate_0_200)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcHeartRate(sampledVal, sTriggerSampleIndex, (int) triggerTimeInterval, viewNumber);
                    }
                    break;
                }

                case DT_HEART_RATE_200_BPM:
                case EN_HEAR_TRATE_200_BPM:
                case EN_DT_HEART_RATE_EXERCISE_250_BPM:
                case EN_INTERNAL_HEART_RATE_200_BPM: {
                    // Logs every heart rate sample under the tag "HEART__".
                    Log.d("HEART__", " viewNumber = " + viewNumber + " sampledVal = " + sampledVal);
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        convertedViews[viewNumber] = ((Sensor_HeartRate)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).CalcLabMateHeartRateAnalog(sampledVal, viewNumber);
                    }
                    break;
                }

                case DT_WIND_SPEED_89_MPS:
                case EN_DT_WIND_SPEED_89_MPS: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        convertedViews[viewNumber] = ((Sensor_WindSpeed)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcWindSpeed(sampledVal, sTriggerSampleIndex, viewNumber);
                    }
                    break;
                }

                case EN_MICROPHONE_NORMAL: {
                    // Same formula as CalcVal_Microphone: raw 2048 gives 0, raw 0 gives −1.5, and
                    // raw 4095 gives about 1.4993.
                    convertedViews[0] = (float) (sampledVal / 2048.0f * 1.5 - 1.5);
                    break;
                }

                case EN_PHOTOGATE: {
                    // Same threshold as the DT photogate, but the high level here is 3 instead of
                    // 5.
                    convertedViews[0] = (sampledVal >= 2048) ? 3.f : 0.f;
                    break;
                }

                case EN_FORCE_PLUS_MINUS_10N: {
                    // Raw 2048 gives 10.23291 − 10.23273 ≈ 0; the connected sensor's calibration
                    // gain then scales the whole force before the view mapping.
                    float force = (sampledVal / 200.14215f - 10.232728f) * experimentResultSingleData.getConnectedSensorInfo().getCalibrationGain();
                    convertedViews[viewNumber] = convertPushForceToOtherMeasurements(force, viewNumber);
                    break;
                }

                case EN_DT_MAGNETIC_PLUS_MINUS_10_MT: {
                    float magneticField = (float) (sampledVal * 0.0049 - 10.0);
                    convertedViews[0] = magneticField;
                    convertedViews[1] = magneticField * 10.0f;
                    break;
                }

                case EN_FORCE_PLUS_MINUS_50N: {
                    float force = (sampledVal / 40.02843f - 51.163635f) * experimentResultSingleData.getConnectedSensorInfo().getCalibrationGain();
                    convertedViews[viewNumber] = convertPushForceToOtherMeasurements(force, viewNumber);
                    break;
                }

                case EN_VOLTAGE_PLUS_MINUS_30V: {
                    // The calibration offset is added to the raw value before centering on 2047,
                    // and the gain multiplies the result: raw 3047 with offset 0 and gain 1 gives
                    // 1000 × 0.00073260075 / 0.04704 = 15.574 V.
                    convertedViews[0] = experimentResultSingleData.getConnectedSensorInfo().getCalibrationGain() *
                            ((sampledVal + experimentResultSingleData.getConnectedSensorInfo().getCalibrationOffset() - 2047.0f) / 0.04704f * 0.00073260075f);

                    // View 1 is computed by the TRMS complex from slot 0, which the line above has
                    // just refreshed.
                    if (viewNumber == 1 && ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        convertedViews[viewNumber] = ((Sensor_TRMS) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcVal_VoltageTRMS(convertedViews[0], sTriggerSampleIndex, triggerTimeInterval);
                    }
                    break;
                }

                case EN_SOUND_45_80_DB:
                case EN_SOUND_65_110_DB: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        convertedViews[0] = ((Sensor_Sound) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).CalcSoundSensor_dBSPL(sampledVal);
                    }
                    break;
                }

                case EN_CO2: {
                    // The conversion uses the connected sensor's calibration offset and its view 0
                    // limits, not the zero offset alone.
                    convertedViews[0] = CalcVal_LabmateCO2(sampledVal, experimentResultSingleData.getConnectedSensorInfo());
                    break;
                }

                case EN_CO2_NDIR: {
                    // Quadratic in the sample: raw 1000 gives 602 − 87 = 515.
                    float co2 = sampledVal * sampledVal * 0.000602f - 87.f;
                    Log.d("___EN_CO2_NDIR___", " " + co2);
                    convertedViews[0] = co2;
                    break;
                }

                case EN_LIGHT_150_KLUX: {
                    float light = sampledVal * 150.0f / 4095.0f;
                    convertedViews[0] = light;
                    convertedViews[1] = light * 1000.0f;
                    break;
                }

                case EN_LIGHT_6000_LUX: {
                    convertedViews[0] = CalcVal_Light0To6000(sampledVal);
                    break;
                }

                case EN_LIGHT_600_LUX: {
                    convertedViews[0] = CalcVal_Light0To600(sampledVal);
                    break;
                }

                case EN_BLOOD_PRESSURE: {
                    // Raw 4095 gives (3 − 0.132) × 126.26 = 362.11, which is then handed to the
                    // sensor complex as for the DT blood pressure sensor.
                    convertedViews[0] = (sampledVal / 4095.0f * 3f - 0.132f) * 126.26f;
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        ((Sensor_BloodPressure) ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).CalculateBloodPressureInfo(convertedViews[0], sTriggerSampleIndex);
                    }
                    break;
                }

                case EN_DT_UVA: {
                    switch (viewNumber) {
                        case 0:
                            // View 1 is ten times view 0 and view 2 is 200 times view 0; raw 4095
                            // gives 0.023, 0.23 and 4.6.
                            convertedViews[viewNumber] = sampledVal / 4095.0f * 0.023f;
                            break;
                        case 1:
                            convertedViews[viewNumber] = sampledVal / 4095.0f * 0.023f * 10.0f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = sampledVal / 4095.0f * 0.023f * 200.0f;
                            break;
                    }
                    break;
                }

                case EN_DT_UVB: {
                    switch (viewNumber) {
                        case 0:
                            // Views 0, 1 and 2 are in ratio 0.1 : 1 : 10; raw 4095 gives 0.153,
                            // 1.53 and 15.3.
                            convertedViews[viewNumber] = sampledVal / 4095.0f * 0.1f * 1.53f;
                            break;
                        case 1:
                            convertedViews[viewNumber] = sampledVal / 4095.0f * 1.53f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = sampledVal / 4095.0f * 10.0f * 1.53f;
                            break;
                    }
                    break;
                }

                case EN_UVA_200_WPM2: {
                    convertedViews[0] = sampledVal / 4095.0f * 200.0f;
                    break;
                }

                case EN_UVA_1_WPM2: {
                    convertedViews[0] = sampledVal / 4095.0f;
                    break;
                }

                case EN_UVA_10_WPM2: {
                    convertedViews[0] = sampledVal / 4095.0f * 10.0f;
                    break;
                }

                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V:
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V_2: {
                    // Raw 2047.5 gives about 0, the middle of the ±25 V span.
                    convertedViews[0] = sampledVal * 0.012210012f - 25.0f;
                    break;
                }

                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V:
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V_2: {
                    convertedViews[0] = sampledVal * 0.004884005f - 10.0f;
                    break;
                }

                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V:
                case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V_2: {
                    convertedViews[0] = sampledVal * 0.0004884005f - 1.0f;
                    break;
                }

                case EN_DISTANCE_0POINT2_10_M: {
                    if(ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex() != null) {
                        convertedViews[viewNumber] = ((Sensor_Distance)ChannelsPreferences.getInstance().getAllChannelData(channelNumber, sensorId).getSensorComplex()).calcDistanceViews(sampledVal / 400.0f, sTriggerSampleIndex, triggerTimeInterval, viewNumber);
                    }
                    break;
                }

                case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_BASE_ID_0POINT05_80_MS: {
                    // the temperature is sampled on sub channel 1 of the same channel
                    double temperature = experimentResultSingleData.shouldUseFilter() ?
                            calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelNumber][1][FILTERED_SAMPLE_POSITION]) :
                            calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelNumber][1][PURE_SAMPLE_POSITION]);
                    float conductivity = (float) CalcSerialConductivity(sampledVal);
                    // CalcSerialConductivity gives the uncompensated value, which is then divided
                    // by 1 + 0.02 × (T − 25); at 25 °C it is unchanged.
                    convertedViews[0] = (float) CalcSerialConductivityWithTemperatureCompensation(conductivity, temperature);
                    break;
                }

                case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C: {
                    // The companion sub channel reports its temperature with the same formula the
                    // conductivity entry uses to compensate.
                    convertedViews[viewNumber] = (float) calcTemperatureForTempSensorConductivity(sampledVal);
                    break;
                }

                case EN_OXYGEN_WITH_TEMP_COMPENSATION_BASE_ID_14_MG_PER_LITER: {
                    // the temperature is sampled on sub channel 1 of the same channel
                    double temperature = experimentResultSingleData.shouldUseFilter() ?
                            calcThermistor10kStdTemperature(m_SensorSubChannelsConvertedDataViews[channelNumber][1][FILTERED_SAMPLE_POSITION]) :
                            calcThermistor10kStdTemperature(m_SensorSubChannelsConvertedDataViews[channelNumber][1][PURE_SAMPLE_POSITION]);
                    float oxygen = (float) CalcSerialOxygen(sampledVal);
                    // The raw oxygen value is scaled by the saturation factor for the companion
                    // temperature.
                    convertedViews[viewNumber] = (float) CalcSerialOxygenWithTemperatureCompensation(oxygen, temperature);
                    break;
                }

                case EN_OXYGEN_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C: {
                    convertedViews[viewNumber] = (float) calcThermistor10kStdTemperature(sampledVal);
                    break;
                }

                case EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G:
                case EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G: {
                    // X and Y are inverted and Z is not: raw 2048 gives about −0.0015 on X or Y
                    // and +0.0015 on Z.
                    convertedViews[viewNumber] = sampledVal * -0.002930403f + 6.0f;
                    break;
                }

                case EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G: {
                    convertedViews[viewNumber] = sampledVal * 0.002930403f - 6.0f;
                    break;
                }

                case EN_CHARGE_PLUS_MINUS_250_NC: {
                    convertedViews[0] = (float) (sampledVal * 0.1222 - 250.0);
                    break;
                }

                case EN_CHARGE_PLUS_MINUS_25_NC: {
                    // Raw 2048 gives 26.755 − 26.756 ≈ −0.001.
                    convertedViews[0] = (float) (sampledVal * 0.013064 - 26.756);
                    break;
                }

                case EN_SALINITY_WITH_TEMP_COMPENSATION_BASE_ID: {
                    double temperatureCalculated = experimentResultSingleData.shouldUseFilter() ?
                                calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelNumber][1][FILTERED_SAMPLE_POSITION]) :
                                calcTemperatureForTempSensorConductivity(m_SensorSubChannelsConvertedDataViews[channelNumber][1][PURE_SAMPLE_POSITION]);
                    // The compensated conductivity is multiplied by 1000 before the salinity
                    // polynomial, whose ranges go up to 17360 and beyond.
                    double microSiemens = CalcSerialConductivityWithTemperatureCompensation((float)CalcSerialConductivity(sampledVal), temperatureCalculated) * 1000.0;
                    convertedViews[0] = (float)CalcSerialSalinityWithCompensatedConductivity((float) microSiemens);
                    break;
                }

                case EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID: {
                    // 12-bit scaling of the same humidity formula used elsewhere for 16-bit
                    // values: raw 2048 gives 62.5 − 6 = 56.5.
                    convertedViews[viewNumber] = sampledVal * 125.0F / 4096.0F - 6.0F;
                    break;
                }

                case EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C: {
                    convertedViews[viewNumber] = convertCelsiusToOtherMeasurement((float) (sampledVal * 175.72 / 4096.0) - 46.85f, viewNumber);
                    break;
                }

                case EN_HEAT_INDEX: {
                    // The temperature comes from the raw slot of sub channel 1 on the 12-bit scale
                    // and the humidity from this entry's own sample. The slot written is the view
                    // number that CSensorsInfo lists for viewNumber, while the unit conversion and
                    // the clamp use viewNumber itself.
                    double temperatureCalculated = m_SensorSubChannelsConvertedDataViews[channelNumber][1][experimentResultSingleData.shouldUseFilter() ? FILTERED_SAMPLE_POSITION : PURE_SAMPLE_POSITION] * 175.72 / 4096.0 - 46.85f;
                    convertedViews[CSensorsInfo.getSensorInfo(sensorId).getViewByIndex(viewNumber).getViewNumber()] = convertCelsiusToOtherMeasurement(calcHeatIndex(temperatureCalculated, sampledVal * 125.0F / 4096.0F - 6.0F), viewNumber);
                    break;
                }

                case EN_DEW_POINT: {
                    // Same inputs as the heat index case, but they go through calcDewPoint.
                    double temperatureCalculated = m_SensorSubChannelsConvertedDataViews[channelNumber][1][experimentResultSingleData.shouldUseFilter() ? FILTERED_SAMPLE_POSITION : PURE_SAMPLE_POSITION] * 175.72 / 4096.0 - 46.85f;
                    convertedViews[CSensorsInfo.getSensorInfo(sensorId).getViewByIndex(viewNumber).getViewNumber()] = convertCelsiusToOtherMeasurement(calcDewPoint(temperatureCalculated, sampledVal * 125.0F / 4096.0F - 6.0F), viewNumber);
                    break;
                }

                case EN_DEW_POINT_BUILT_IN: {
                    // The temperature is the Celsius value saved by the most recent
                    // MATE_INTERNAL_TEMPERATURE entry, and the humidity uses the 16-bit scale of
                    // MATE_HUMIDITY.
                    convertedViews[CSensorsInfo.getSensorInfo(sensorId).getViewByIndex(viewNumber).getViewNumber()] = convertCelsiusToOtherMeasurement(calcDewPoint_Virtual(Heta_Point_Due_Index_Temp, sampledVal / 65536.0f * 125.0F - 6.0F), viewNumber);
                    break;
                }

                case EN_HEAT_INDEX_BUILT_IN: {
                    convertedViews[CSensorsInfo.getSensorInfo(sensorId).getViewByIndex(viewNumber).getViewNumber()] = convertCelsiusToOtherMeasurement(calcHeatIndex_Virtual(Heta_Point_Due_Index_Temp, sampledVal / 65536.0f * 125.0F - 6.0F), viewNumber);
                    break;
                }

                case DT_ISE_AMMONIUM:
                case EN_ISE_AMMONIUM: {
                    // calcISE returns a base-10 logarithm, so the concentration is 10 raised to
                    // it; each ion passes its own slope and intercept.
                    convertedViews[0] = (float) Math.pow(10, calcISE(56, 0, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_POTASSIUM:
                case EN_ISE_POTASSIUM: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(56, -6, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_CHLORIDE:
                case EN_ISE_CHLORIDE: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(-56, 286, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_NITRATE:
                case EN_ISE_NITRATE: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(-56, 168, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_BROMIDE:
                case EN_ISE_BROMIDE: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(-56, 169.7153, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_SODIUM:
                case EN_ISE_SODIUM: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(56, -12, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_FLUORIDE:
                case EN_ISE_FLUORIDE: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(-56, 120, 0.147923372, -302.873, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_LEAD:
                case EN_ISE_LEAD: {
                    // Lead and calcium pass slope 28 with their own gain and offset, instead of
                    // the ±56 slope and the shared values of the other ions.
                    convertedViews[0] = (float) Math.pow(10, calcISE(28, -136.428, 0.09165521, -187.664, sampledVal, channelNumber, sensorId));
                    break;
                }
                case DT_ISE_CALCIUM:
                case EN_ISE_CALCIUM: {
                    convertedViews[0] = (float) Math.pow(10, calcISE(28, 2, 0.09165521, -187.664, sampledVal, channelNumber, sensorId));
                    break;
                }

                case EN_ETHANOL_WITH_TEMP_COMPENSATION_ETHANOL_0_4: {
                    // The companion temperature is cast to float and back to double, so it keeps
                    // only float precision.
                    double temperature = (float) (experimentResultSingleData.shouldUseFilter() ?
                            calcTemperatureForTempSensorEthanol(m_SensorSubChannelsConvertedDataViews[channelNumber][1][FILTERED_SAMPLE_POSITION]) :
                            calcTemperatureForTempSensorEthanol(m_SensorSubChannelsConvertedDataViews[channelNumber][1][PURE_SAMPLE_POSITION]));
                    // The ethanol formula uses the connected sensor's calibration gain and offset
                    // on top of the temperature.
                    convertedViews[0] = (float) CalcSerialEthanolWithTemperatureCompensation(sampledVal, temperature, experimentResultSingleData);
                    break;
                }

                case EN_ETHANOL_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_125_C: {
                    convertedViews[viewNumber] = (float) calcTemperatureForTempSensorEthanol(sampledVal);
                    break;
                }

                case MATE_AMBIENT_PRESSURE:
                    switch(viewNumber){
                        case 0:
                            // Only views 0, 1 and 2 are written, each a different division of the
                            // same sample.
                            convertedViews[viewNumber] = sampledVal / 32.f;
                            break;
                        case 1:
                            convertedViews[viewNumber] = sampledVal / 320.0f;
                            break;
                        case 2:
                            convertedViews[viewNumber] = sampledVal / 32424.0f;
                            break;
                    }
                    break;

                case MATE_ACCELERATION_X_AXIS:
                case MATE_ACCELERATION_Y_AXIS:
                case MATE_ACCELERATION_Z_AXIS:
                    // 16-bit scale to ±8: 32768 gives 0 and 0 gives −8.
                    convertedViews[0] = (sampledVal / 65536.0f) * 16.0f - 8.0f;
                    break;

                case MATE_MAGNETIC_X_AXIS:
                case MATE_MAGNETIC_Y_AXIS:
                case MATE_MAGNETIC_Z_AXIS:
                    // sampledVal is replaced by its ±16 scaled value; view 0 is one tenth of it
                    // and view 1 is the value itself.
                    sampledVal = (sampledVal / 65536.0f) * 32.0f - 16.0f;
                    switch(viewNumber){
                        case 0:
                            convertedViews[0] = sampledVal / 10.0f;
                            break;
                        case 1:
                            convertedViews[1] = sampledVal;
                            break;
                    }
                    break;

                case TRIPLE_AXIS_MAGNETIC_X_AXIS:
                case TRIPLE_AXIS_MAGNETIC_Y_AXIS:
                case TRIPLE_AXIS_MAGNETIC_Z_AXIS: {
                    // (raw − 2048) × 0.000227: raw 4095 gives 0.4647 in slot 0 and 4.647 in slot
                    // 1.
                    sampledVal = CalcVal_tripleAxisMagneticSensor(sampledVal);
                    convertedViews[0] = sampledVal;
                    convertedViews[1] = sampledVal * 10.0f;
                    break;
                }

                case DUAL_AXIS_MAGNETIC_X_AXIS:
                case DUAL_AXIS_MAGNETIC_Y_AXIS: {
                    // The connected sensor's calibration gain and offset are passed in; see
                    // CalcVal_dualAxisMagneticSensor for the sign inversion.
                    sampledVal = CalcVal_dualAxisMagneticSensor(sampledVal, experimentResultSingleData.getConnectedSensorInfo().getCalibrationGain(), experimentResultSingleData.getConnectedSensorInfo().getCalibrationOffset());
                    convertedViews[0] = sampledVal;
                    convertedViews[1] = sampledVal * 10.0f;
                    break;
                }

                // An unlisted sensor leaves the row unchanged, though the clamp below can still
                // alter its view slot.
                default:
                    break;
            }

            // Only the slot at viewNumber is clamped; extra slots written by a case, such as slot
            // 0 when view 1 is requested, are not.
            if (applyBoundaries && sensorWithBoundries(sensorId)) {
                // clamp the converted value into the allowed range of the view
                if (convertedViews[viewNumber] < experimentResultSingleData.getMinValue(viewNumber)) {
                    convertedViews[viewNumber] = experimentResultSingleData.getMinValue(viewNumber);
                } else if (convertedViews[viewNumber] > experimentResultSingleData.getMaxValue(viewNumber)) {
                    convertedViews[viewNumber] = experimentResultSingleData.getMaxValue(viewNumber);
                }
            }
        }

        // Set when the trigger fires in this call, so the slow-run restore below cannot run in the
        // same call that took the snapshot.
        boolean triggeredNow = false;
        if (DataTrigger.sTriggerResultOrderIndex != -1) { // if we have triggers, start look for trigger point
            // sTriggerResultOrderIndex is a position in this list and must be below list.size(),
            // or get throws IndexOutOfBoundsException.
            experimentResultSingleData = list.get(DataTrigger.sTriggerResultOrderIndex);
            if (DataTrigger.sHasTrigger) {
                // The comparison uses the converted value already stored in the trigger entry's
                // row at the trigger view slot.
                float valueToCompare = m_SensorSubChannelsConvertedDataViews[experimentResultSingleData.getChannelNumber()][experimentResultSingleData.getSubChannelNumber()][DataTrigger.sTriggerViewNumber];
                // noTrigger fires at once. Falling fires when the value is below the level and
                // rising when it is above. Only the current sample is checked, so a value already
                // past the level fires on the first sample.
                if((DataTrigger.sTriggerMode == EnumTriggerMode.noTrigger) || ((DataTrigger.sTriggerMode == EnumTriggerMode.triggerFalling) && (valueToCompare < DataTrigger.mTriggerSampledValue)) ||
                        ((DataTrigger.sTriggerMode == EnumTriggerMode.triggerRising) && (valueToCompare > DataTrigger.mTriggerSampledValue))){
                    // Clearing sHasTrigger makes the trigger fire once; the sample index at that
                    // moment is recorded.
                    DataTrigger.sTriggerSampleIndex = sTriggerSampleIndex;
                    DataTrigger.sHasTrigger = false;
                    // Runs with a time interval above 1 s count as slow and are restarted; faster
                    // runs just carry on from the triggering sample.
                    if (LabmatesHandler.getInstance().mRunParamsForTriggerRun != null && LabmatesHandler.getInstance().mRunParamsForTriggerRun.m_TimeInterval > DataTrigger.MINIMUM_TRIGGER_TIME_INTERVAL) {
                        // slow run: restart the run and keep the triggering sample until the new run starts
                        DataTrigger.sIsSlowRun = true;
                        // Stop is sent before the new run command; the restore block below then
                        // waits for a later call whose sample index is 0.
                        LabmatesHandler.getInstance().sendStop();
                        CommandParameters_run.RunParams runParams = new CommandParameters_run.RunParams(LabmatesHandler.getInstance().mRunParamsForTriggerRun);
                        CommandParameters_run.CommandParameters_run_builder runBuilder = new CommandParameters_run.CommandParameters_run_builder(runParams.m_CheckResultBoundaries, false);
                        runBuilder.setRunParams(runParams);
                        LabmatesHandler.getInstance().sendRunCmd(runBuilder, false);
                        // Every list entry's row is copied element by element, raw slots included,
                        // so later conversions that rewrite the live rows leave the snapshot as it
                        // was.
                        DataTrigger.sFirstTriggeringSample = new float[list.size()][];
                        for (int sampleIndex = 0; sampleIndex < list.size(); sampleIndex++) {
                            experimentResultSingleData = list.get(sampleIndex);
                            float[] currentSample = m_SensorSubChannelsConvertedDataViews[experimentResultSingleData.getChannelNumber()][experimentResultSingleData.getSubChannelNumber()];
                            DataTrigger.sFirstTriggeringSample[sampleIndex] = new float[currentSample.length];
                            for (int sampleElementIndex = 0; sampleElementIndex < currentSample.length; sampleElementIndex++) {
                                DataTrigger.sFirstTriggeringSample[sampleIndex][sampleElementIndex] = currentSample[sampleElementIndex];
                            }
                        }
                    }
                    triggeredNow = true;
                }
            }
        }

        // Runs on the first call after a slow-run trigger in which the sample index is back at 0.
        // It clears the flag, cancels the trigger and overwrites the freshly converted rows with
        // the snapshot, so that sample shows the triggering values.
        if (DataTrigger.sIsSlowRun && sTriggerSampleIndex == 0 && !triggeredNow) {
            DataTrigger.sIsSlowRun = false;
            // cancelTrigger resets sTriggerResultOrderIndex to −1, so later calls skip trigger
            // detection, but it leaves sFirstTriggeringSample in place for the copy below.
            DataTrigger.cancelTrigger();
            if (DataTrigger.sFirstTriggeringSample != null) {
                for (int sampleIndex = 0; sampleIndex < list.size(); sampleIndex++) {
                    experimentResultSingleData = list.get(sampleIndex);
                    // The snapshot is read by list position, so the list must have the same length
                    // and order as when it was taken.
                    for (int sampleElementIndex = 0; sampleElementIndex < m_SensorSubChannelsConvertedDataViews[experimentResultSingleData.getChannelNumber()][experimentResultSingleData.getSubChannelNumber()].length; sampleElementIndex++) {
                        m_SensorSubChannelsConvertedDataViews[experimentResultSingleData.getChannelNumber()][experimentResultSingleData.getSubChannelNumber()][sampleElementIndex] = DataTrigger.sFirstTriggeringSample[sampleIndex][sampleElementIndex];
                    }
                }
            }
        }
    }

    /**
     * View 0 is a quadratic in the sample rounded to one decimal; view 1 is the sample divided by
     * 176.06. For example, 10000 gives 2.643 + 0.7679 = 3.4109, which rounds to 3.4.
     */
    private float calcUvi(float sampledVal, int viewNumber, float previousValue) {
        // Some locales format with a decimal comma, which Float.valueOf would reject, so the comma
        // is swapped for a dot before parsing.
        return viewNumber == 0
                ? Float.valueOf(decimalFormat.format(2.643e-08F * sampledVal * sampledVal + sampledVal * 7.679e-05F).replace(",", ".")).floatValue()
                : (float) (sampledVal / 176.06);
    }

    // compensates the heating of the internal temperature sensor by the device CPU
    private float calculateInternalTemperatureWithCompensation(float temperature) {
        // A CPU reading of exactly 0 counts as no reading, and the temperature is returned
        // unchanged.
        if (LabmatesHandler.getInternalCpuTemperature() == 0.0F) {
            return temperature;
        }
        float internalCpuTemperature = LabmatesHandler.getInternalCpuTemperature();
        float compensation;
        // From API 24 the offset depends only on CPU temperature: 1 below 36 °C, 0.15 × cpu − 4.4
        // up to 46 °C (1.6 at 40 °C), and 0.27 × cpu − 9.9 above (3.6 at 50 °C).
        if (Build.VERSION.SDK_INT >= 24) {
            if (internalCpuTemperature < 36.0F) {
                compensation = 1.0F;
            } else if (internalCpuTemperature < 46.0F) {
                compensation = LabmatesHandler.getInternalCpuTemperature() * 0.15F - 4.4F;
            } else {
                compensation = LabmatesHandler.getInternalCpuTemperature() * 0.27F - 9.9F;
            }
        } else {
            // Older APIs scale the gap between CPU and sensor: CPU 45 °C with sensor 30 °C gives
            // 15 × 0.353 − 4.57 = 0.725.
            compensation = (float) ((LabmatesHandler.getInternalCpuTemperature() - temperature) * 0.353 - 4.57);
        }
        // Only a positive offset is subtracted; CPU 35 °C with sensor 30 °C on an older API gives
        // 1.765 − 4.57 < 0, so the temperature stays as it is.
        return compensation > 0.0F ? temperature - compensation : temperature;
    }

    /**
     * Acts only in NONE or a per-band measuring state, and sends a sequence only when the band
     * changes, so a steady heart rate does not resend the same LED request on every sample.
     */
    private void updateHeartRateLedSequence(float heartRate) {
        if (mLedState != EnumLedStates.LED_STATE_NOT_SUPPORTED && mLedState != EnumLedStates.LED_STATE_MEASURING_GENERAL) {
            EnumLedStates newLedState = calculateHeartRateLedState(heartRate);
            if (newLedState != mLedState) {
                activateHeartRateLedSequence(newLedState);
            }
        }
    }

    /**
     * Upper bounds are inclusive: 70 is still band 1, 120 falls in band 3, and anything above 170
     * is band 6.
     */
    private EnumLedStates calculateHeartRateLedState(float heartRate) {
        if (heartRate <= 70.0F) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        }
        if (heartRate <= 110.0F) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        }
        if (heartRate <= 130.0F) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        }
        if (heartRate <= 150.0F) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        }
        if (heartRate <= 170.0F) {
            return EnumLedStates.LED_STATE_MEASURING_5th;
        }
        return EnumLedStates.LED_STATE_MEASURING_6th;
    }

    /**
     * The parameter shadows the field. The field is updated only after a sequence has been sent,
     * and an unlisted state returns early without changing it. Each band puts one sequence in the
     * first argument and leaves the other two null.
     */
    private void activateHeartRateLedSequence(EnumLedStates mLedState) {
        switch (mLedState) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -8, (byte) 30, (byte) 0, (byte) 8, (byte) 30, (byte) 0, (byte) 0), null, null);
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -10, (byte) 25, (byte) 0, (byte) 10, (byte) 25, (byte) 0, (byte) 0), null, null);
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -12, (byte) 20, (byte) 0, (byte) 12, (byte) 20, (byte) 0, (byte) 0), null, null);
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -17, (byte) 15, (byte) 0, (byte) 17, (byte) 15, (byte) 0, (byte) 0), null, null);
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -25, (byte) 10, (byte) 0, (byte) 25, (byte) 10, (byte) 0, (byte) 0), null, null);
                break;
            case LED_STATE_MEASURING_6th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -51, (byte) 5, (byte) 0, (byte) 51, (byte) 5, (byte) 0, (byte) 0), null, null);
                break;
            default:
                return;
        }
        this.mLedState = mLedState;
    }

    /**
     * Same gate and change test as the heart rate update, but with the humidity bands and their
     * three-sequence requests.
     */
    private void updateHumidityLedSequence(float humidity) {
        if (mLedState != EnumLedStates.LED_STATE_NOT_SUPPORTED && mLedState != EnumLedStates.LED_STATE_MEASURING_GENERAL) {
            EnumLedStates newLedState = calculateHumidityLedState(humidity);
            if (newLedState != mLedState) {
                activateHumidityLedSequence(newLedState);
            }
        }
    }

    /**
     * The thresholds run from 0.2 to 0.8, so the value is compared on a 0 to 1 scale; 0.55 gives
     * band 3 and anything above 0.8 gives band 5.
     */
    private EnumLedStates calculateHumidityLedState(float humidity) {
        double humidityValue = humidity;
        if (humidityValue <= 0.2) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        }
        if (humidityValue <= 0.5) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        }
        if (humidityValue <= 0.6) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        }
        if (humidityValue <= 0.8) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        }
        return EnumLedStates.LED_STATE_MEASURING_5th;
    }

    /**
     * Unlike the heart rate bands, each humidity band sends all three sequence arguments. The
     * state is stored only after a send.
     */
    private void activateHumidityLedSequence(EnumLedStates mLedState) {
        switch (mLedState) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 30, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -81, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            default:
                return;
        }
        this.mLedState = mLedState;
    }

    /**
     * Same gate and change test as the other LED updates, using the ambient temperature bands.
     */
    private void updateAmbientTemperatureLedSequence(float temperature) {
        if (mLedState != EnumLedStates.LED_STATE_NOT_SUPPORTED && mLedState != EnumLedStates.LED_STATE_MEASURING_GENERAL) {
            EnumLedStates newLedState = calculateAmbientTemperatureLedState(temperature);
            if (newLedState != mLedState) {
                activateAmbientTemperatureLedSequence(newLedState);
            }
        }
    }

    /**
     * Inclusive upper bounds at 16, 20, 25.5 and 34 °C; 22 °C gives band 3 and anything above 34
     * gives band 5.
     */
    private EnumLedStates calculateAmbientTemperatureLedState(float temperature) {
        if (temperature <= 16.0F) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        }
        if (temperature <= 20.0F) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        }
        if (temperature <= 25.5) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        }
        if (temperature <= 34.0F) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        }
        return EnumLedStates.LED_STATE_MEASURING_5th;
    }

    /**
     * Five bands, each sending three sequences; as with the other activators, the state changes
     * only after a send.
     */
    private void activateAmbientTemperatureLedSequence(EnumLedStates mLedState) {
        switch (mLedState) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            default:
                return;
        }
        this.mLedState = mLedState;
    }

    /**
     * Called from the MATE_TEMPERATURE conversion with the Celsius value, before the view unit is
     * applied.
     */
    private void updateMateTemperatureLedSequence(float temperature) {
        if (mLedState != EnumLedStates.LED_STATE_NOT_SUPPORTED && mLedState != EnumLedStates.LED_STATE_MEASURING_GENERAL) {
            EnumLedStates newLedState = calculateMateTemperatureLedState(temperature);
            if (newLedState != mLedState) {
                activateMateTemperatureLedSequence(newLedState);
            }
        }
    }

    /**
     * Seven bands with inclusive upper bounds at 10, 25, 35, 45, 55 and 70 °C; 30 °C gives band 3
     * and anything above 70 gives band 7.
     */
    private EnumLedStates calculateMateTemperatureLedState(float temperature) {
        if (temperature <= 10.0F) {
            return EnumLedStates.LED_STATE_MEASURING_1st;
        }
        if (temperature <= 25.0F) {
            return EnumLedStates.LED_STATE_MEASURING_2nd;
        }
        if (temperature <= 35.0F) {
            return EnumLedStates.LED_STATE_MEASURING_3rd;
        }
        if (temperature <= 45.0F) {
            return EnumLedStates.LED_STATE_MEASURING_4th;
        }
        if (temperature <= 55.0F) {
            return EnumLedStates.LED_STATE_MEASURING_5th;
        }
        if (temperature <= 70.0F) {
            return EnumLedStates.LED_STATE_MEASURING_6th;
        }
        return EnumLedStates.LED_STATE_MEASURING_7th;
    }

    /**
     * Band 7 is the only mate temperature band whose first sequence has nonzero values after the
     * first byte; like the others, it stores the state only after a send.
     */
    private void activateMateTemperatureLedSequence(EnumLedStates mLedState) {
        switch (mLedState) {
            case LED_STATE_MEASURING_1st:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_2nd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -106, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_3rd:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_4th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) 100, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_5th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -81, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_6th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            case LED_STATE_MEASURING_7th:
                LabmatesHandler.getInstance().sendLedSequenceFeedbackRequestToMate((byte) 2,
                        new LedSequence((byte) -1, (byte) -17, (byte) 15, (byte) 15, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0),
                        new LedSequence((byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0));
                break;
            default:
                return;
        }
        this.mLedState = mLedState;
    }

    /**
     * True for every sensor except the two drop counters and the two rain collectors, whose
     * accumulated values skip the view clamp.
     */
    private boolean sensorWithBoundries(EnumSensors sensorId) {
        return sensorId != EnumSensors.DT_DROP_COUNTER && sensorId != EnumSensors.DT_RAIN_COLLECTOR
                && sensorId != EnumSensors.EN_DT_DROP_COUNTER && sensorId != EnumSensors.EN_DT_RAIN_COLLECTOR;
    }

    // returns the log10 of the ion concentration, using the user calibration when there is one
    private float calcISE(double slope, double intercept, double gain, double offset, float sampledVal, int channelNumber, EnumSensors sensorId) {
        // Without calibration, ammonium at raw 2048 gives (0.147923372 × 2048 − 302.873 − 0) / 56
        // = 0.0013, so the caller's 10^x is about 1.003. With calibration, the user points B and A
        // replace the intercept and the slope.
        CalibrationData calibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(channelNumber, sensorId);
        return calibrationData != null
                ? (float) (gain * sampledVal + offset - calibrationData.getUserCalibrationPointB()) / calibrationData.getUserCalibrationPointA()
                : (float) ((gain * sampledVal + offset - intercept) / slope);
    }

    /**
     * Works out the sensor resistance and solves for temperature: raw 2000 gives 124.36 Ω, which
     * the square-root branch turns into about 62.9 °C.
     */
    private float CalcVal_temperatureMinus200_400(float sampledVal) {
        double resistance = sampledVal * 3.0F / 4096.0F * 1300.0F / 15.3125F;
        double relativeResistance = resistance / 100.0;
        // 1.3849981 is 1 + 100 × 3.908e-3 + 10000 × (−5.8019e-7), the same term
        // CalcTempM200P400_legacy builds from its coefficients.
        double constantTerm = 1.3849981 - relativeResistance;
        double temperature;
        if (resistance < 100.0) {
            // Newton iterations of the Callendar-Van Dusen equation below 0 degrees
            double estimate = -200.0;
            double next = 0.0;
            while (true) {
                double previous = estimate;
                estimate = next;
                if (!(Math.abs(estimate - previous) > 0.01)) {
                    break;
                }
                next = -(-4.2735e-12 * estimate * estimate * estimate + -5.8019e-07 * estimate * estimate + constantTerm) / 0.003791962;
            }
            temperature = estimate + 100.0;
        } else {
            // The constants are 3.908e-3 squared, four times −5.8019e-7 and twice −5.8019e-7, so
            // at exactly 100 Ω the result is 0 °C.
            temperature = (-0.003908 + Math.sqrt(1.5272464e-05 + -2.32076e-06 * (relativeResistance - 1.0))) / -1.16038e-06;
        }
        return (float) temperature;
    }

    private float CalcVal_Temperature_STM0000102(float sampledVal) {
        double value = sampledVal;
        // Beta equation with beta 3977: 13.3389 is 3977 / 298.15, so the result is 25 °C when the
        // resistance ratio is 1, which happens at raw ≈ 879.8.
        return (float) (3977.0 / (Math.log(41200.0 * value * 3.0 / (13513.5 - value * 3.0) / 10000.0) + 13.338923360724468)
                - 273.15);
    }

    private float CalcVal_mateExternalTemperature(float sampledVal) {
        double value = sampledVal;
        // Same formula as CalcVal_Temperature_STM0000102.
        return (float) (3977.0 / (Math.log(41200.0 * value * 3.0 / (13513.5 - value * 3.0) / 10000.0) + 13.338923360724468)
                - 273.15);
    }

    private static float BlackBoxInternalSensorConversion_tempratureSensor(float sampledVal, boolean isUsbConnection) {
        // Beta 3380, where 11.3366 is 3380 / 298.15; the ratio is 1, and the uncorrected result 25
        // °C, at raw 2252.25.
        float temperature = 3380.0F / ((float) Math.log(sampledVal * 10000.0F * 3.0F / (13513.5F - sampledVal * 3.0F) / 10000.0F) + 11.3365755F)
                - 273.15F;
        return isUsbConnection ? temperature - 3.0F : temperature - 1.0F;
    }

    /**
     * Has to be called before each run so every channel's heart rate state starts fresh on its
     * next getHeartRateMember call.
     */
    void init_dataConvertionBeforeRun() {
        map_heartRateMembers.clear();
        currentRunConversionCounter = -1L;
    }

    /**
     * On a channel's first request, creates and initialises its state and stores it; later calls
     * return the same object until the map is cleared.
     */
    HeartRateMembers getHeartRateMember(int channelNumber) {
        HeartRateMembers members = map_heartRateMembers.get(channelNumber);
        if (members == null) {
            members = new HeartRateMembers();
            members.initHeartRateMembers();
            map_heartRateMembers.append(channelNumber, members);
        }
        return members;
    }

    private float CalcVal_tempratureMinus40_140(float sampledVal) {
        // Beta 3977 in float arithmetic; raw 2252.25 makes the ratio 1, giving 25 °C.
        return 3977.0F / ((float) Math.log(sampledVal * 10000.0F * 3.0F / (13513.5F - sampledVal * 3.0F) / 10000.0F) + 13.338923F)
                - 273.15F;
    }

    private float CalcVal_ThermoCouple0To1200(float sampledVal) {
        // Scales the sample to millivolts: raw 1000 gives (124825 − 17038.677) / 10000 = 10.78,
        // and raw ≈ 136.5 gives about 0.
        double millivolts = (sampledVal * 124.825 - 17038.677) / 10000.0;
        double lowCoefficient7 = Math.pow(10.0, -5.0) * -4.41303;
        double lowCoefficient8 = Math.pow(10.0, -6.0) * 1.05773;
        double lowCoefficient9 = Math.pow(10.0, -8.0) * -1.05276;
        double result = 0.0;
        double lowRangeTemperature = 25.08355 * millivolts + 0.0 + Math.pow(millivolts, 2.0) * 0.07860106 + Math.pow(millivolts, 3.0) * -0.2503131
                + Math.pow(millivolts, 4.0) * 0.0831527 + Math.pow(millivolts, 5.0) * -0.01228034 + Math.pow(millivolts, 6.0) * 0.000980404
                + lowCoefficient7 * Math.pow(millivolts, 7.0) + lowCoefficient8 * Math.pow(millivolts, 8.0) + lowCoefficient9 * Math.pow(millivolts, 9.0);
        // The low-range polynomial is used when its result lies in 0..500; outside that, the
        // high-range polynomial is tried.
        if (lowRangeTemperature >= 0.0 && lowRangeTemperature <= 500.0) {
            return (float) lowRangeTemperature;
        }
        double highCoefficient5 = Math.pow(10.0, -6.0) * 8.80219;
        double highCoefficient6 = Math.pow(10.0, -8.0) * -3.11081;
        double highRangeTemperature = 48.30222 * millivolts + -131.8058 + Math.pow(millivolts, 2.0) * -1.646031 + Math.pow(millivolts, 3.0) * 0.05464731
                + Math.pow(millivolts, 4.0) * -0.000965072 + highCoefficient5 * Math.pow(millivolts, 5.0) + highCoefficient6 * Math.pow(millivolts, 6.0)
                + Math.pow(millivolts, 7.0) * 0.0 + Math.pow(millivolts, 8.0) * 0.0 + Math.pow(millivolts, 9.0) * 0.0;
        // A negative high-range result leaves the result at 0, so readings below 0 °C come out as
        // 0.
        if (!(highRangeTemperature < 0.0)) {
            result = highRangeTemperature;
        }
        // Results above 1200 are capped at 1200.
        return (float) (!(result > 1200.0) ? result : 1200.0);
    }

    private float CalcVal_LabmateCO2(float sampledVal, ConnectedSensorParameters parameters) {
        // 400 × 10^((offset × 16 + 8 − raw) × 0.002067), so a higher raw value means less CO2.
        // With offset 100 the reference raw is 1608, which gives 400; raw 1400 gives 10^0.43 × 400
        // ≈ 1076.
        float co2 = (float) (Math.pow(10.0,
                (ConnectedSensorParameters.getOffsetAsUnsigned(parameters.getCalibrationOffset()) * 16 + 8 - sampledVal)
                * 0.002067F) * 400.0);
        // A value above the view 0 maximum is replaced by the view 0 minimum, not by the maximum.
        return co2 > parameters.getSensorInfo().getViewByIndex(0).getMaximum()
                ? parameters.getSensorInfo().getViewByIndex(0).getMinimum() : co2;
    }

    /**
     * Multiplies the oxygen value by e raised to a fourth-order polynomial in 1 / kelvin, divided
     * by 8.26. The constants match the Oxygen fields; near 25 °C the exponential is close to 8.26,
     * so the factor is close to 1.
     */
    double CalcSerialOxygenWithTemperatureCompensation(float oxygen, double temperature) {
        double inverseTemperature = 1.0 / (temperature + 273.15);
        return Math.pow(2.71828,
                Math.pow(inverseTemperature, 4.0) * -8.621949E11 + Math.pow(inverseTemperature, 3.0) * 1.2438E10 - Math.pow(inverseTemperature, 2.0) * 6.642308E07
                + inverseTemperature * 157570.1 - 139.344) / 8.26 * oxygen;
    }

    private static double CalcSerialEthanolWithTemperatureCompensation(float sampledVal, double temperature,
            LabmatesHandler.ExperimentResultSingleData experimentResultSingleData) {
        double value = sampledVal;
        // Cubic temperature factor; at 25 °C it is 0.625 − 1.4375 + 0.4125 + 1.51 = 1.11.
        double temperatureFactor = Math.pow(temperature, 3.0) * 4e-05 - Math.pow(temperature, 2.0) * 0.0023 + temperature * 0.0165 + 1.51;
        double offsetScale = 255.0 / Math.log10(25.421620431527963);
        // The connected sensor's calibration offset sets the reference resistance and its
        // calibration gain sets the exponent, so two sensors with the same raw reading can report
        // different concentrations.
        double referenceResistance = Math.pow(10.0,
                (experimentResultSingleData.getConnectedSensorInfo().getCalibrationOffset() + 127) / offsetScale + Math.log10(9084.0));
        double exponent = experimentResultSingleData.getConnectedSensorInfo().getCalibrationGain() / 7.01508 + 0.38685;
        // The sensor resistance is (4504.5 − raw) / raw × 274; its log ratio to the reference
        // resistance, divided by the exponent, gives the concentration before the temperature
        // factor and the division by 10000.
        return Math.pow(10.0, Math.log10(referenceResistance / ((4504.5 - value) / value * 274.0)) / exponent) * temperatureFactor / 10000.0;
    }

    float calcHeatIndex(double temperatureCelsius, double humidity) {
        // The calculation runs in Fahrenheit and the result goes back to Celsius on return.
        double temperatureFahrenheit = CelsiusToFAHRENHEIT((float) temperatureCelsius);
        double heatIndex = 2.04901523 * temperatureFahrenheit + -42.379 + 10.14333127 * humidity - 0.22475541 * temperatureFahrenheit * humidity - 0.00683783 * temperatureFahrenheit * temperatureFahrenheit
                - 0.05481717 * humidity * humidity + 0.00122874 * temperatureFahrenheit * temperatureFahrenheit * humidity + 0.00085282 * temperatureFahrenheit * humidity * humidity
                - 1.99e-06 * temperatureFahrenheit * temperatureFahrenheit * humidity * humidity;
        // Humidity below 13 % subtracts a correction between 80 and 112 °F; above 85 %, a
        // correction is added between 80 and 87 °F.
        if (humidity < 13.0) {
            if (temperatureFahrenheit >= 80.0 && temperatureFahrenheit <= 112.0) {
                heatIndex -= (13.0 - humidity) / 4.0 * Math.sqrt((17.0 - Math.abs(temperatureFahrenheit - 95.0)) / 17.0);
            }
        } else if (humidity > 85.0 && temperatureFahrenheit >= 80.0 && temperatureFahrenheit <= 87.0) {
            heatIndex += (humidity - 85.0) / 10.0 * ((87.0 - temperatureFahrenheit) / 5.0);
        }
        // A regression result below 80 °F is replaced by the simple average formula; at 20 °C and
        // 50 %, that gives 0.5 × (61 + 68 + 0 + 4.7) = 66.85 °F, or 19.36 °C.
        return (float) (((heatIndex < 80.0 ? 0.5 * (61.0 + temperatureFahrenheit + (temperatureFahrenheit - 68.0) * 1.2 + 0.094 * humidity) : heatIndex) - 32.0) * 5.0 / 9.0);
    }

    /**
     * Magnus form with b = 18.678 and c = 257.14. At 20 °C and 50 %, gamma = −0.6931 + 1.3479 =
     * 0.6548, which gives a dew point of 9.34 °C. A humidity of 0 or below gives NaN.
     */
    float calcDewPoint(double temperature, double humidity) {
        double gamma = Math.log(humidity / 100.0) + temperature * 18.678 / (temperature + 257.14);
        return (float) (257.14 * gamma / (18.678 - gamma));
    }

    /**
     * Same formula as calcDewPoint; the built-in dew point case calls this one.
     */
    float calcDewPoint_Virtual(double temperature, double humidity) {
        double gamma = Math.log(humidity / 100.0) + temperature * 18.678 / (temperature + 257.14);
        return (float) (257.14 * gamma / (18.678 - gamma));
    }

    /**
     * The simple formula is tried first, and the full regression with its corrections is used only
     * when that result exceeds 80 °F. calcHeatIndex decides on the regression result instead, so
     * the two can differ near the 80 °F boundary.
     */
    float calcHeatIndex_Virtual(double temperatureCelsius, double humidity) {
        double temperatureFahrenheit = CelsiusToFAHRENHEIT((float) temperatureCelsius);
        double heatIndex = (61.0 + temperatureFahrenheit + (temperatureFahrenheit - 68.0) * 1.2 + 0.094 * humidity) * 0.5;
        if (heatIndex > 80.0) {
            heatIndex = 2.04901523 * temperatureFahrenheit + -42.379 + 10.14333127 * humidity - 0.22475541 * temperatureFahrenheit * humidity - 0.00683783 * temperatureFahrenheit * temperatureFahrenheit
                    - 0.05481717 * humidity * humidity + 0.00122874 * temperatureFahrenheit * temperatureFahrenheit * humidity + 0.00085282 * temperatureFahrenheit * humidity * humidity
                    - 1.99e-06 * temperatureFahrenheit * temperatureFahrenheit * humidity * humidity;
            if (humidity < 13.0) {
                if (temperatureFahrenheit >= 80.0 && temperatureFahrenheit <= 112.0) {
                    heatIndex -= (13.0 - humidity) / 4.0 * Math.sqrt((17.0 - Math.abs(temperatureFahrenheit - 95.0)) / 17.0);
                }
            } else if (humidity > 85.0 && temperatureFahrenheit >= 80.0 && temperatureFahrenheit <= 87.0) {
                heatIndex += (humidity - 85.0) / 10.0 * ((87.0 - temperatureFahrenheit) / 5.0);
            }
        }
        return (float) ((heatIndex - 32.0) * 5.0 / 9.0);
    }

    /**
     * Piecewise polynomial in the compensated conductivity, which the salinity case passes scaled
     * by 1000. Negative input counts as 0, and 100 gives 0.4 + 46.92 − 0.1119 = 47.21.
     */
    double CalcSerialSalinityWithCompensatedConductivity(float conductivity) {
        if (conductivity < 0.0F) {
            conductivity = 0.0F;
        }
        if (conductivity >= 0.0F && conductivity <= 350.0F) {
            double value = conductivity;
            return Math.pow(value, 2.0) * 4e-05 + value * 0.4692 - 0.1119;
        }
        double polynomial;
        double offset;
        if (conductivity > 350.0F && conductivity <= 15000.0F) {
            double value = conductivity;
            polynomial = Math.pow(value, 5.0) * -6e-19 + Math.pow(value, 4.0) * 4e-14 - Math.pow(value, 3.0) * 8e-10
                    + Math.pow(value, 2.0) * 1e-05 + value * 0.4888;
            offset = 5.2133;
        } else if (conductivity > 15000.0F && conductivity <= 17360.0F) {
            double value = conductivity;
            polynomial = Math.pow(value, 5.0) * 6e-22 - Math.pow(value, 4.0) * 2e-16 + Math.pow(value, 3.0) * 3e-11
                    - Math.pow(value, 2.0) * 1e-06 + value * 0.6496;
            offset = 1279.7;
        } else {
            double value = conductivity;
            return Math.pow(value, 4.0) * -3e-17 + Math.pow(value, 3.0) * 9e-12 - Math.pow(value, 2.0) * 1e-07 + value * 0.6232
                    - 1015.4;
        }
        return polynomial - offset;
    }

    double calcThermistor10kStdTemperature(double sampledVal) {
        // Divider resistance 10000 × 3v / (13513.5 − 3v), which is 10 kΩ at raw 2252.25.
        double resistance = 30000.0 * sampledVal / (13513.5 - sampledVal * 3.0);
        // Steinhart–Hart: at 10 kΩ, ln R = 9.2103 and the sum is 0.00335402, giving 298.15 K,
        // which is 25 °C.
        return 1.0 / (Math.log(resistance) * 0.000234124574152889 + 0.00112914815977492
                + temperatureC * Math.pow(Math.log(resistance), 3.0)) - 273.15;
    }

    double calcTemperatureForTempSensorConductivity(double sampledVal) {
        // Here the resistance falls as the raw value rises and is 10 kΩ at raw 2047.5, which gives
        // 25 °C. Raw 0 makes it infinite, which gives −273.15.
        double resistance = (12285.0 / (sampledVal * 3.0) - 1.0) * 10000.0;
        return 1.0 / (Math.log(resistance) * 0.000234124574152889 + 0.00112914815977492
                + temperatureC * Math.pow(Math.log(resistance), 3.0)) - 273.15;
    }

    double calcTemperatureForTempSensorEthanol(double sampledVal) {
        // Divider with a 10237.5 supply term, so 10 kΩ and 25 °C occur at raw 1706.25.
        double resistance = 30000.0 * sampledVal / (10237.5 - sampledVal * 3.0);
        return 1.0 / (Math.log(resistance) * 0.000234124574152889 + 0.00112914815977492
                + temperatureC * Math.pow(Math.log(resistance), 3.0)) - 273.15;
    }

    double CalcTempM40P140_legacy(double sampledVal) {
        // T_2 tablets rescale the sample by 5 / 5.12 before the beta formula.
        if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2) {
            sampledVal = sampledVal * 5.0 / 5.12;
        }
        // Ratio 4700 × raw / (4095 − raw) / 10000, which is 1 at raw ≈ 2785.7, giving 25 °C.
        return 3977.0 / (Math.log(4700.0 * sampledVal / (4095.0 - sampledVal) / 10000.0) + 13.338923360724468) - 273.15;
    }

    double CalcTempM200P400_legacy(double sampledVal) {
        double coefficientA = Math.pow(10.0, -3.0) * 3.908;
        double coefficientB = Math.pow(10.0, -7.0) * -5.8019;
        double coefficientC = Math.pow(10.0, -12.0) * -4.2735;
        double derivative = 200.0 * coefficientB + coefficientA;
        // Raw ≈ 1185.2 gives 100 Ω, the point where the method switches between the iteration and
        // the square-root formula.
        double resistance = (sampledVal - -181.02) / 13.6619646;
        double relativeResistance = resistance / 100.0;
        double constantTerm = coefficientA * 100.0 + 1.0 + 10000.0 * coefficientB - relativeResistance;
        if (resistance < 100.0) {
            // Newton iterations of the Callendar-Van Dusen equation below 0 degrees
            double estimate = -200.0;
            double next = 0.0;
            while (true) {
                double previous = estimate;
                estimate = next;
                if (!(Math.abs(estimate - previous) > 0.1)) {
                    return estimate + 100.0;
                }
                next = -(Math.pow(estimate, 3.0) * coefficientC + Math.pow(estimate, 2.0) * coefficientB + constantTerm) / derivative;
            }
        }
        return (-coefficientA + Math.sqrt(coefficientA * coefficientA + 4.0 * coefficientB * (relativeResistance - 1.0))) / (coefficientB * 2.0);
    }

    private double CalcTemp1200_legacy(double sampledVal) {
        // Cubic in the raw sample: raw 0 gives −2.4742 and raw 1000 gives 6 − 20 + 389.8 − 2.4742
        // = 373.33.
        return Math.pow(10.0, -9.0) * 6.0 * Math.pow(sampledVal, 3.0) - Math.pow(10.0, -5.0) * 2.0 * Math.pow(sampledVal, 2.0)
                + sampledVal * 0.3898 - 2.4742;
    }

    /**
     * View 1 is Fahrenheit, view 2 is Kelvin, and any other view, 0 included, stays Celsius; 25
     * gives 77 or 298.15.
     */
    private static float convertCelsiusToOtherMeasurement(float celsius, int viewNumber) {
        if (viewNumber == 1) {
            return CelsiusToFAHRENHEIT(celsius);
        }
        if (viewNumber == 2) {
            return CelsiusToKELVIN(celsius);
        }
        return celsius;
    }

    /**
     * View 1 negates the force; views 2 and 3 give absolute scaled values, so 10 N gives 1.0197
     * and 1019.7, and so does −10 N.
     */
    private static float convertPushForceToOtherMeasurements(float force, int viewNumber) {
        switch (viewNumber) {
            case 1:
                return -force;
            case 2:
                return Math.abs(force * 0.10197F);
            case 3:
                return Math.abs(force * 101.97F);
            default:
                return force;
        }
    }

    private static float BlackBoxInternalSensorConversion_HumiditySensor(float sampledVal) {
        // The sample is turned into 0..3 V, then 0.5 is removed and the rest divided by 0.021,
        // plus 12: raw 1365 gives 1 V, which gives 35.81.
        return (float) ((sampledVal / 4095.0F * 3.0F - 0.5) / 0.021 + 12.0);
    }

    private static double CalcSerialConductivity(float sampledVal) {
        double value = sampledVal;
        // Reduces to (3549 − raw) / raw, the value of ConductivityVPULSE: raw 1774.5 gives 1, and
        // raw 0 gives Infinity.
        return (3549.0 - value) * 1000.0 / (value * 1000.0);
    }

    private static double CalcSerialOxygen(float sampledVal) {
        // Full scale raw 4095 gives 8.26 × 3 / 1.932 = 12.83.
        return sampledVal * 8.26 / 1.9320000000000002 * 3.0 / 4095.0;
    }

    private float CalcVal_Humidity5p(float sampledVal) {
        // The internal humidity formula without the +12: raw 1365 gives 23.81.
        return (float) ((sampledVal / 4095.0F * 3.0F - 0.5) / 0.021);
    }

    private float CalcVal_Light0To600(float sampledVal) {
        return sampledVal / 4095.0F * 600.0F;
    }

    private float CalcVal_Light0To6000(float sampledVal) {
        return sampledVal / 4095.0F * 6000.0F;
    }

    private float CalcVal_Microphone(float sampledVal) {
        // Centered on 2048: raw 2048 gives 0 and raw 0 gives −1.5.
        return (float) (sampledVal / 2048.0 * 1.5 - 1.5);
    }

    private float CalcVal_Ph0To14(float sampledVal) {
        // Falls as the raw value rises: raw 3923 gives pH 0 and raw 2047 gives 1876 / 268 = 7.0.
        return (float) (-(sampledVal - 3923.0) / 268.0);
    }

    private float CalcVal_Voltage25(float sampledVal) {
        // Raw 2047.4 gives about 0 V, and 4095 gives about 25.004.
        return (float) (sampledVal * 0.012211 - 25.0);
    }

    private float CalcVal_Voltage2_5(float sampledVal) {
        return (float) (sampledVal * 0.0012211 - 2.5);
    }

    private float CalcVal_dualAxisMagneticSensor(float sampledVal, float calibrationGain, int calibrationOffset) {
        // The calibration offset shifts the sample before centering on 2048, and the leading minus
        // flips the sign; raw 2048 with offset 0 gives 0.
        return -((sampledVal + calibrationOffset - 2048.0F) * 3.3F / 3094.7737F * 20.0F * calibrationGain);
    }

    private float CalcVal_tripleAxisMagneticSensor(float sampledVal) {
        // Centered on 2048 with no calibration: raw 4095 gives 0.4647.
        return (sampledVal - 2048.0F) * 0.000227F;
    }

    private static float CelsiusToFAHRENHEIT(float celsius) {
        return celsius * 1.8F + 32.0F;
    }

    private static float CelsiusToKELVIN(float celsius) {
        return celsius + 273.15F;
    }

    /**
     * Three linear segments meeting near raw 1392 and 2705: raw 1392 gives −200.87, raw 2048 gives
     * −0.456, and raw 2705 gives 200.81; view 1 divides the flow by 60.
     */
    private double calcSpirometerPlusMinus315SensorValue(float sampledVal, int viewNumber) {
        double scaled;
        double offset;
        if (sampledVal <= 1392.0F) {
            scaled = sampledVal * 0.102;
            offset = 342.85;
        } else if (sampledVal < 2705.0F) {
            scaled = sampledVal * 0.303;
            offset = 621.0;
        } else {
            scaled = sampledVal * 0.102;
            offset = 75.102;
        }
        float flowRate = (float) (scaled - offset);
        if (viewNumber == 1) {
            return flowRate / 60.0F;
        }
        return flowRate;
    }

    private float calcVal_Pressure0To400(float sampledVal) {
        // Same formula as the EN_INTERNAL_PRESSURE_400_KPA case: raw 1000 gives 104.39.
        return (float) ((sampledVal + 34.48) / 9.91);
    }

    private float calculateInternalHumidityWithCompensation(float sampledVal) {
        // Same 16-bit formula as the MATE_HUMIDITY case: 32768 gives 56.5.
        return sampledVal / 65536.0F * 125.0F - 6.0F;
    }

    /**
     * Offset removed first, then the gain applied: value 110, offset 10 and gain 0.5 give 50.
     */
    static float getLinearSensorValue(float value, float offset, float gain) {
        return (value - offset) * gain;
    }

    /**
     * Divides by 1 + 0.02 per degree above 25 °C: at 30 °C the divisor is 1.1, and at −25 °C it is
     * 0, which gives Infinity for nonzero conductivity.
     */
    double CalcSerialConductivityWithTemperatureCompensation(float conductivity, double temperature) {
        return conductivity / ((temperature - 25.0) * 0.02 + 1.0);
    }

    /**
     * Snaps readings within 49 counts of full scale to 4095 and readings at or below 9 to 0;
     * everything between passes through unchanged.
     */
    public float updateSampledValForDtVoltage(float sampledVal) {
        if (sampledVal >= 4046.0F) {
            sampledVal = 4095.0F;
        } else if (sampledVal <= 9.0F) {
            sampledVal = 0.0F;
        }
        return sampledVal;
    }

    /**
     * initHeartRateMembers starts every channel in en_lookingForPeak.
     */
    enum heartRateState {
        en_lookingForPeak,
        en_lookingForMin
    }

    /**
     * Per-channel heart rate state, an inner class so each instance belongs to the converter.
     * initHeartRateMembers clears the filter values, the sample index, the peak counter and the
     * peak time list. The tuning fields, decayFactor, inputFactor and sumBeatsPerMinute keep
     * whatever values they hold.
     */
    class HeartRateMembers {
        static final double minimalPulseHeight = 0.03;
        double decayFactor;
        int heartRateSampleIndex;
        heartRateState hrState;
        double inputFactor;
        double last_HeartRateFilteredMinVal;
        double last_HeartRateFilteredPeakVal;
        double last_HeartRateFilteredVal;
        int sumBeatsPerMinute;
        float ignorePeaksWindow = 0.3F;
        int minPulses = 9;
        int maxPulses = 60;
        int ignoreFirstPeaksAmount = 2;
        int ignoredFirstSeconds = 3;
        int firstPeaksCounter = 0;
        /**
         * Cleared on init, so peak times never carry over from one run to the next.
         */
        List<Double> list_HeartRatePeakTimes = new ArrayList<>();
        double maximlTimeBetweenLegitPeaks = 2.5;

        /**
         * Called once, when getHeartRateMember creates the object; after that the object is not
         * reset again until the map is cleared and a new one is made.
         */
        void initHeartRateMembers() {
            last_HeartRateFilteredVal = 0.0;
            last_HeartRateFilteredPeakVal = 0.0;
            last_HeartRateFilteredMinVal = 0.0;
            heartRateSampleIndex = 0;
            firstPeaksCounter = 0;
            hrState = heartRateState.en_lookingForPeak;
            list_HeartRatePeakTimes.clear();
        }
    }

    /**
     * Global trigger state shared by all conversions, one trigger at a time. setTrigger arms it,
     * convertSampledValuesToViews fires it, and cancelTrigger clears it. setTrigger does not set
     * sTriggerResultOrderIndex, so detection stays off until that index is given a list position
     * separately.
     */
    protected static class DataTrigger {
        /**
         * Runs with an interval above this many seconds are stopped and restarted when the trigger
         * fires.
         */
        protected static final float MINIMUM_TRIGGER_TIME_INTERVAL = 1.0F;
        private static float mTriggerSampledValue;
        protected static boolean sHasTrigger;
        /**
         * −1 means no trigger entry, and the conversion skips detection altogether.
         */
        protected static int sTriggerResultOrderIndex = -1;
        protected static int sTriggerSampleIndex;
        protected static EnumSensors sTriggerSensorId;
        private static int sTriggerViewNumber;
        private static EnumTriggerMode sTriggerMode = EnumTriggerMode.noTrigger;
        protected static boolean sIsSlowRun = false;
        /**
         * Row copies taken when a slow run triggers, indexed by list position and then by slot.
         */
        protected static float[][] sFirstTriggeringSample = null;

        /**
         * Arms the trigger and clears any slow-run flag and snapshot left from a previous trigger.
         */
        static void setTrigger(EnumSensors sTriggerSensorId, int sTriggerViewNumber, float mTriggerSampledValue,
                EnumTriggerMode sTriggerMode) {
            sHasTrigger = true;
            DataTrigger.sTriggerSensorId = sTriggerSensorId;
            DataTrigger.sTriggerViewNumber = sTriggerViewNumber;
            DataTrigger.mTriggerSampledValue = mTriggerSampledValue;
            DataTrigger.sTriggerMode = sTriggerMode;
            sIsSlowRun = false;
            sFirstTriggeringSample = null;
        }

        /**
         * Resets the level, view, mode, entry index and sample index, but leaves sIsSlowRun and
         * sFirstTriggeringSample unchanged.
         */
        static void cancelTrigger() {
            sHasTrigger = false;
            mTriggerSampledValue = 0.0F;
            sTriggerSensorId = null;
            sTriggerViewNumber = 0;
            sTriggerResultOrderIndex = -1;
            sTriggerSampleIndex = 0;
            sTriggerMode = EnumTriggerMode.noTrigger;
        }
    }

    /**
     * NOT_SUPPORTED and MEASURING_GENERAL block every per-sensor LED update. NONE lets the first
     * update send, and the numbered states record the band last sent.
     */
    private enum EnumLedStates {
        LED_STATE_NONE,
        LED_STATE_NOT_SUPPORTED,
        LED_STATE_MEASURING_GENERAL,
        LED_STATE_MEASURING_1st,
        LED_STATE_MEASURING_2nd,
        LED_STATE_MEASURING_3rd,
        LED_STATE_MEASURING_4th,
        LED_STATE_MEASURING_5th,
        LED_STATE_MEASURING_6th,
        LED_STATE_MEASURING_7th
    }
}
