/*
 * Loads the bundled "sensorsinfo.json" asset into a static table of sensor parameters keyed by
 * sensor id, and answers lookups about sensors and the adapters they use. LoadSensorInfo opens the
 * asset and hands it to loadSensorsArray, which reads a top-level JSON array one object at a time
 * through readOneSensor. readOneSensor passes nested arrays to the views, sub-channel, pair, test
 * and range readers, and resolves display text through getStringByResourceName. All data is held
 * in static fields filled during loading, so the map-based lookups find nothing until
 * LoadSensorInfo has run. The asset is read only while the map is empty, but the infinity string
 * is refreshed on every call.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.Log;
import android.util.SparseArray;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class CSensorsInfo {

    /**
     * Sensor type codes produced by getSensorType from the JSON "SensorType" string; -1 marks "no
     * sensor", and analog (0) is both the default and the fallback for unrecognised text.
     */
    static final int SENSOR_TYPE_UNKNOWN = -1;
    static final int SENSOR_TYPE_ANALOG = 0;
    static final int SENSOR_TYPE_FREQUENCY = 1;
    static final int SENSOR_TYPE_COUNTER = 2;
    static final int SENSOR_TYPE_DISTANCE = 3;
    static final int SENSOR_TYPE_SERIAL = 4;
    static final int SENSOR_TYPE_INTERNAL = 5;

    /**
     * Set by LoadSensorInfo from the string resource named "infinity"; null before the first load
     * and an empty string if no such resource exists.
     */
    protected static String sInfinitySign;

    /**
     * Lazily created by getInstance and cleared by release; the sensor table and adapter lists are
     * static, so they do not depend on this instance and survive release.
     */
    static private CSensorsInfo m_instance = null;

    /**
     * Keyed by EnumSensors.getVal() of each parsed sensor; a later JSON object with the same id
     * replaces the earlier entry.
     */
    static final SparseArray<SensorParameters> m_SensorInfoMap = new SparseArray<SensorParameters>();

    /**
     * Adapter membership lists, appended to while sensors are parsed and not cleared by the
     * loader; a sensor flagged for the old-to-new 5V adapter is added to both the 5V and the 8V
     * list.
     */
    static final ArrayList<EnumSensors> sensorListGeneric5v = new ArrayList<EnumSensors>();
    static final ArrayList<EnumSensors> sensorListGeneric8v = new ArrayList<EnumSensors>();

    static final ArrayList<EnumSensors> sensorListIseAdapter = new ArrayList<EnumSensors>();
    static final ArrayList<EnumSensors> sensorListDtForceAdapter = new ArrayList<EnumSensors>();
    static final ArrayList<EnumSensors> sensorListDtIseAdapter = new ArrayList<EnumSensors>();
    static final ArrayList<EnumSensors> sensorListDtMagneticAdapter = new ArrayList<EnumSensors>();

    private CSensorsInfo() {
    }

    private static final String TAG = CSensorsInfo.class.getName();

    private static final boolean CREATE_UNFILTERED_VIEW = false;

    private static final String TAG_SENSOR_NAME = "SensorName";
    private static final String TAG_SENSOR_ID = "LabMateSensorID";
    private static final String TAG_SENSOR_GLOBAL_LAB_ID = "GlobalLabId";
    private static final String TAG_SENSOR_CAN_SET_ZERO = "SensorCanSetZero";
    private static final String TAG_SENSOR_USE_LOGGER_CALIBRATION = "UseLoggerCalibration";
    private static final String TAG_SENSOR_MIN_RATE = "MinRate";
    private static final String TAG_SENSOR_MAX_RATE = "MaxRate";
    private static final String TAG_SENSOR_TYPE = "SensorType";
    private static final String TAG_SENSOR_CAN_TRIGGER = "canTrigger";
    private static final String TAG_SENSOR_REVERSE_TRIGGER = "reverseTrigger";
    private static final String TAG_SENSOR_VIEWS = "Views";
    private static final String TAG_VIEW_NAME = "Name";
    private static final String TAG_VIEW_UNITS = "Units";
    private static final String TAG_VIEW_MINIMUM = "Minimum";
    private static final String TAG_VIEW_MAXIMUM = "Maximum";
    private static final String TAG_VIEW_NUMBER = "ViewNumber";
    private static final String TAG_SENSOR_SUB_CHANNELS = "SubChannels";
    private static final String TAG_SUB_CHANNEL_NUMBER = "Number";
    private static final String TAG_SUB_CHANNEL_SENSOR_VIEW = "SensorView";
    private static final String TAG_SUB_CHANNEL_SENSOR_ID = "SensorId";
    private static final String TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED = "SensorIsDisplayed";
    private static final String TAG_SENSOR_PAIRS = "Pairs";
    private static final String TAG_SENSOR_TEST_UNIT = "TestUnit";
    private static final String TAG_TEST_VIEW_ID = "viewId";
    private static final String TAG_TEST_LOGGER_SAMPLE = "loggerSample";
    private static final String TAG_SENSOR_CALIBRATION_TYPE = "calibrationType";
    private static final String TAG_SENSOR_USE_OLD_TO_NEW_5V_ADAPTER = "usesOld2New5vAdapter";
    private static final String TAG_SENSOR_USE_OLD_TO_NEW_8V_ADAPTER = "usesOld2New8vAdapter";
    private static final String TAG_SENSOR_ISE = "usesIseAdapter";
    private static final String TAG_SENSOR_DT_ISE_ADAPTER = "usesDtIseAdapter";
    private static final String TAG_SENSOR_DT_FORCE_ADAPTER = "usesDtForceAdapter";
    private static final String TAG_SENSOR_DT_MAGNETIC_ADAPTER = "usesDtMagneticAdapter";
    private static final String TAG_RANGE_ID = "rangeId";
    private static final String TAG_RANGE_NAME = "rangeName";
    private static final String TAG_GROUPS_WITH_SENSORS = "groupsWithSensors";
    private static final String TAG_SENSOR_BW_FILTER_FREQ = "ButterWorthFilterFreq";
    private static final String TAG_SENSOR_AUTO_SCALE_PERCENT_THRESHOLD = "AutoScalePercentThreshold";

    private static final String TAG_SUBSTITUTES_SENSORS = "SubstitutesSensors";

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    static synchronized CSensorsInfo getInstance() {
        if (null == m_instance)
            m_instance = new CSensorsInfo();
        return m_instance;
    }

    /**
     * Not synchronized and only drops the instance reference; the loaded sensor table stays in
     * place.
     */
    static void release() {
        m_instance = null;
    }

    /**
     * Yields null for an id absent from the table, for example before LoadSensorInfo has run, and
     * logs a debug line in that case.
     */
    static SensorParameters getSensorInfo(final int sensorId) {
        SensorParameters res = m_SensorInfoMap.get(sensorId);
        if (null == res) {
            Log.d("__UPGRADE__", "__MILAB__  --- " + "getSensorInfo == null");
        }
        return res;
    }

    /**
     * Unlike the int overload, a null id is answered with null and no log line.
     */
    static SensorParameters getSensorInfo(final EnumSensors id) {
        if (null == id) {
            return null;
        }
        return m_SensorInfoMap.get(id.getVal());
    }

    /**
     * Any exception, including the NullPointerException raised when the id has no entry, is turned
     * into a null result.
     */
    static ArrayList<Integer> getRangeIds(int sensorId) {
        try {
            return m_SensorInfoMap.get(sensorId).getRangeIds();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Works on the shared map directly, so the parse fills the static table in place; an empty map
     * is the only signal that loading is still needed.
     */
    static void LoadSensorInfo(final Context context) throws Exception {
        SparseArray<SensorParameters> sensorInfoArr = m_SensorInfoMap;
        if (0 == sensorInfoArr.size()) {
            // The asset is decoded as UTF-8 and the reader is closed in the finally block even
            // when parsing throws; the exception itself still propagates to the caller.
            JsonReader reader = new JsonReader(new InputStreamReader(context.getAssets().open("sensorsinfo.json"), "UTF-8"));

            try {
                loadSensorsArray(sensorInfoArr, reader,context);
            } finally {
                reader.close();
            }
        }
        // Outside the emptiness check, so this resource lookup runs on every call even when the
        // asset is not re-read.
        sInfinitySign = getStringByResourceName("infinity", context.getResources(), context.getPackageName());

    }

    /**
     * The two generic adapter ids count as adapters without any table lookup; any other id needs a
     * loaded entry with at least one of the six adapter flags set, and an unknown id gives false.
     */
    static boolean isUsingAdapter(final EnumSensors sensorId) {
        if (isGenericAdapterId(sensorId)) {
            return true;
        }

        SensorParameters sensor = m_SensorInfoMap.get(sensorId.getVal());

        return sensor != null && (sensor.isUsingOld2New5VAdapter() || sensor.isUsingOld2New8VAdapter() || sensor.isUsingISEAdapter() || sensor.isUsingDtISEAdapter() || sensor.isUsingDtForceAdapter() || sensor.isUsingDtMagneticAdapter());
    }

    static boolean isGenericAdapterId(final EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_GENERIC_ADAPTER || sensorId == EnumSensors.EN_GENERIC_ADAPTER_8V;
    }

    /**
     * Three ids are treated as ISE adapters, including the DT 5V ISE adapter.
     */
    static boolean isIseAdapterId(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_ISE_MULTI_RANGE_1 || sensorId == EnumSensors.EN_ISE_MULTI_RANGE_2 || sensorId == EnumSensors.EN_DT_ISE_5V_ADAPTER;
    }

    static boolean isDtMagneticAdapterId(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_DT_MAGNETIC_ADAPTER;
    }

    static boolean isDtForceAdapterId(EnumSensors sensorId) {
        return sensorId == EnumSensors.EN_DT_FORCE_ADAPTER;
    }

    /**
     * Unlike getSensorInfo(EnumSensors), a null id is not checked here before getVal() is called.
     */
    static boolean isSensorExists(final EnumSensors id) {
        return m_SensorInfoMap.get(id.getVal()) != null;
    }

    /**
     * Clears the target before reading, and expects the JSON root to be an array of sensor
     * objects.
     */
    private static void loadSensorsArray(SparseArray<SensorParameters> sersorsMap, JsonReader reader, final Context context) throws Exception {
        sersorsMap.clear();

        reader.beginArray();
        while (reader.hasNext()) {
            SensorParameters p = readOneSensor(reader, context);
            if (p != null) {
                // An object without a "LabMateSensorID" key keeps id EMPTY and is stored under
                // that id's value, so several such objects overwrite one another.
                sersorsMap.put(p.getSensorID().getVal(), p);
            }
        }
        reader.endArray();
    }

    /**
     * Reads one sensor object key by key; every key is optional, and a value missing from the JSON
     * keeps the default set up before the loop.
     */
    private static SensorParameters readOneSensor(JsonReader reader, final Context context) throws Exception {
        final ArrayList<SensorViewParameters> views = new ArrayList<SensorViewParameters>();
        final ArrayList<SensorSubChannelParameters> subChannels = new ArrayList<SensorSubChannelParameters>();
        final ArrayList<SensorPairsParameters> pairs = new ArrayList<SensorPairsParameters>();
        // Default rate span when the JSON names neither bound: slowest is one sample per hour,
        // fastest is the maximum rate.
        EnumExperimentRate minRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR;
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_MAX_RATE;

        HashMap<Integer, ArrayList<Double>> testUnits = new HashMap<>();

        final ArrayList<Integer> rangeIds = new ArrayList<Integer>();
        final ArrayList<String> rangeNames = new ArrayList<String>();

        EnumSensors id = EnumSensors.EMPTY;
        EnumCalibrationType calibrationType = EnumCalibrationType.e_none;

        String sensorName = null;
        short sensorGlobalLabId = 0;
        short sensorType = SENSOR_TYPE_ANALOG;
        boolean useLoggerCalibration = false;
        boolean canTrigger = false;
        boolean reverseTrigger = false;
        boolean canSetZero = false;

        // These two stay null when their keys are absent, whereas the view, sub-channel, pair,
        // range and test collections are passed on empty.
        ArrayList<Integer> groupIds = null;
        ArrayList<Integer> substitutesIds = null;

        final String packageName = context.getPackageName();
        final Resources resources = context.getResources();

        boolean usesOld2New8v = false;
        boolean usesOld2New5v = false;
        boolean usesIseAdapter = false;
        boolean usesDtIseAdapter = false;
        boolean usesDtForceAdapter = false;
        boolean usesDtMagneticAdapter = false;

        // -1 is passed on when the JSON has no filter frequency.
        float butterWorthFilterFreq = -1;

        // Held as a whole percentage and divided by 100 when the parameters are built: the default
        // 2 becomes 0.02, and a JSON value of 5 becomes 0.05.
        int autoScalePrecentThreshold = 2;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // The JSON value is first tried as a string resource name; when a resource with that
            // name exists its localized text replaces the raw value, otherwise the raw value is
            // kept.
            if (name.equals(TAG_SENSOR_NAME)) {
                sensorName = reader.nextString();
                String sensorResourceName = getStringByResourceName(sensorName, resources, packageName);
                if (!sensorResourceName.isEmpty()) {
                    sensorName = sensorResourceName;
                }
            } else if (name.equals(TAG_SENSOR_GLOBAL_LAB_ID)) {
                sensorGlobalLabId = (short)reader.nextInt();
            } else if (name.equals(TAG_SENSOR_CAN_SET_ZERO)) {
                canSetZero = reader.nextBoolean();
            } else if (name.equals(TAG_SENSOR_MAX_RATE)) {
                // valueOf throws IllegalArgumentException for a name that is not an enum constant,
                // which aborts the whole load; the same holds for the min rate and calibration
                // type.
                maxRate = EnumExperimentRate.valueOf(reader.nextString());
            } else if (name.equals(TAG_SENSOR_MIN_RATE)) {
                minRate = EnumExperimentRate.valueOf(reader.nextString());
            } else if (name.equals(TAG_SENSOR_TYPE)) {
                String strType = reader.nextString();
                // getSensorType never fails: unknown text maps to analog.
                sensorType = (short)getSensorType(strType);
            } else if (name.equals(TAG_SENSOR_USE_LOGGER_CALIBRATION)) {
                useLoggerCalibration = reader.nextBoolean();
            } else if (name.equals(TAG_SENSOR_CALIBRATION_TYPE)) {
                calibrationType = EnumCalibrationType.valueOf(reader.nextString());
            } else if (name.equals(TAG_SENSOR_ID)) {
                id = EnumSensors.toEnum(reader.nextInt());
            } else if (name.equals(TAG_GROUPS_WITH_SENSORS)) {
                reader.beginArray();
                groupIds = new ArrayList<Integer>();
                while (reader.hasNext()) {
                    groupIds.add(reader.nextInt());
                }
                reader.endArray();
            } else if (name.equals(TAG_SUBSTITUTES_SENSORS)) {
                reader.beginArray();
                substitutesIds = new ArrayList<Integer>();
                while (reader.hasNext()) {
                    substitutesIds.add(reader.nextInt());
                }
                reader.endArray();
            } else if (name.equals(TAG_SENSOR_CAN_TRIGGER)) {
                canTrigger = reader.nextBoolean();
            } else if (name.equals(TAG_SENSOR_REVERSE_TRIGGER)) {
                reverseTrigger = reader.nextBoolean();
            } else if (name.equals(TAG_SENSOR_USE_OLD_TO_NEW_8V_ADAPTER)) {
                // An id is added to an adapter list only if "LabMateSensorID" came earlier in the
                // same object; with {"usesIseAdapter":true,"LabMateSensorID":N} the flag is set
                // but N is not listed. The same key-order rule applies to every adapter flag
                // below.
                usesOld2New8v = reader.nextBoolean();
                if (id != EnumSensors.EMPTY && usesOld2New8v)
                    sensorListGeneric8v.add(id);
            } else if (name.equals(TAG_SENSOR_USE_OLD_TO_NEW_5V_ADAPTER)) {
                // A 5V-adapter sensor is also valid on the 8V adapter list, so it goes into both.
                usesOld2New5v = reader.nextBoolean();
                if (id != EnumSensors.EMPTY && usesOld2New5v) {
                    sensorListGeneric5v.add(id);
                    sensorListGeneric8v.add(id);
                }
            } else if (name.equals(TAG_SENSOR_ISE)) {
                usesIseAdapter = reader.nextBoolean();
                if (id != EnumSensors.EMPTY && usesIseAdapter)
                    sensorListIseAdapter.add(id);
            } else if (name.equals(TAG_SENSOR_DT_FORCE_ADAPTER)) {
                usesDtForceAdapter = reader.nextBoolean();
                if (id != EnumSensors.EMPTY && usesDtForceAdapter)
                    sensorListDtForceAdapter.add(id);
            } else if (name.equals(TAG_SENSOR_DT_ISE_ADAPTER)) {
                usesDtIseAdapter = reader.nextBoolean();
                if (id != EnumSensors.EMPTY && usesDtIseAdapter)
                    sensorListDtIseAdapter.add(id);
            } else if (name.equals(TAG_SENSOR_DT_MAGNETIC_ADAPTER)) {
                usesDtMagneticAdapter = reader.nextBoolean();
                if (id != EnumSensors.EMPTY && usesDtMagneticAdapter)
                    sensorListDtMagneticAdapter.add(id);
            } else if (name.equals("Ranges")) {
                readSensorRangesArrays(rangeIds, rangeNames, reader, resources, packageName);
            } else if (name.equals("Views")) {
                // The calibration type passed in is whatever has been read so far; if
                // "calibrationType" follows "Views" in the object, the views use the earlier
                // value, e_none by default.
                readSensorViews(views, reader, resources, calibrationType, packageName);
            } else if (name.equals("SubChannels")) {
                readSensorSubChannels(subChannels, reader);
            } else if (name.equals("Pairs")) {
                readSensorPairs(pairs, reader);
            } else if (name.equals("TestUnit")) {
                readSensorTests(testUnits, reader);
            } else if (name.equals(TAG_SENSOR_BW_FILTER_FREQ)) {
                butterWorthFilterFreq = (float)reader.nextDouble();
            } else if (name.equals(TAG_SENSOR_AUTO_SCALE_PERCENT_THRESHOLD)) {
                autoScalePrecentThreshold = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }

        reader.endObject();

        // The collections built here are handed over as they are; groupIds and substitutesIds may
        // be null, and the threshold is converted from percent to a fraction.
        return new SensorParameters(sensorName, views, subChannels, pairs, sensorGlobalLabId, sensorType, canSetZero, useLoggerCalibration, canTrigger, reverseTrigger, minRate, maxRate, testUnits, rangeIds, rangeNames, id, groupIds, substitutesIds, usesOld2New8v, usesOld2New5v, usesIseAdapter, usesDtIseAdapter, usesDtForceAdapter, usesDtMagneticAdapter,
                butterWorthFilterFreq, autoScalePrecentThreshold / 100.0f);
    }

    /**
     * Pairs use the same four keys as sub-channels; a key absent from an entry leaves that setter
     * uncalled, so the object keeps its constructor defaults.
     */
    private static void readSensorPairs(ArrayList<SensorPairsParameters> pairs, JsonReader reader) throws Exception {
        pairs.clear();
        reader.beginArray();
        while (reader.hasNext()) {
            SensorPairsParameters p = new SensorPairsParameters();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals(TAG_SUB_CHANNEL_NUMBER)) {
                    p.setSubChannelNumber(reader.nextInt());
                } else if (name.equals(TAG_SUB_CHANNEL_SENSOR_ID)) {
                    p.setSensorId(reader.nextInt());
                } else if (name.equals(TAG_SUB_CHANNEL_SENSOR_VIEW)) {
                    p.setSensorViewIndex(reader.nextInt());
                } else if (name.equals(TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED)) {
                    p.setIsSensorDisplayed(reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            }
            // Each entry is added whatever keys it contained, so the list holds one element per
            // JSON object, in file order.
            pairs.add(p);
            reader.endObject();
        }
        reader.endArray();
    }

    /**
     * Clears the list, then builds one sub-channel per JSON object; unknown keys are skipped to
     * keep the reader aligned.
     */
    private static void readSensorSubChannels(ArrayList<SensorSubChannelParameters> subChannels, JsonReader reader) throws Exception {
        subChannels.clear();
        reader.beginArray();
        while (reader.hasNext()) {
            SensorSubChannelParameters p = new SensorSubChannelParameters();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals(TAG_SUB_CHANNEL_NUMBER)) {
                    p.setSubChannelNumber(reader.nextInt());
                } else if (name.equals(TAG_SUB_CHANNEL_SENSOR_ID)) {
                    p.setSensorId(reader.nextInt());
                } else if (name.equals(TAG_SUB_CHANNEL_SENSOR_VIEW)) {
                    p.setSensorViewIndex(reader.nextInt());
                } else if (name.equals(TAG_SUB_CHANNEL_SENSOR_IS_DISPLAYED)) {
                    p.setIsSensorDisplayed(reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            }
            subChannels.add(p);
            reader.endObject();
        }
        reader.endArray();
    }


    /**
     * Builds a map from view id to the logger sample values for that view; an entry is stored only
     * once both a view id and a sample array are known.
     */
    private static void readSensorTests(HashMap<Integer, ArrayList<Double>> sensorTestMap, JsonReader reader) throws Exception {
        sensorTestMap.clear();
        reader.beginArray();
        ArrayList<Double> loggerSample = null;
        // These are reset only after a successful put, so a partial object carries over: an object
        // with only viewId 3 followed by one with only loggerSample stores that sample under 3.
        int viewId = -1;
        while (reader.hasNext()) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals(TAG_TEST_VIEW_ID)) {
                    viewId = reader.nextInt();
                } else if (name.equals(TAG_TEST_LOGGER_SAMPLE)) {

                    reader.beginArray();
                    loggerSample = new ArrayList<Double>();

                    while (reader.hasNext()) {
                        loggerSample.add(reader.nextDouble());
                    }

                    reader.endArray();

                } else {
                    reader.skipValue();
                }
            }

            if (viewId != -1 && loggerSample != null) {
                // A repeated view id replaces the sample stored earlier for it.
                sensorTestMap.put(viewId,loggerSample);
                loggerSample = null;
                viewId = -1;
            }

            reader.endObject();
        }

        reader.endArray();
    }

    /**
     * Builds one view per JSON object; the default calibration type comes from the sensor object
     * as read so far.
     */
    private static void readSensorViews(ArrayList<SensorViewParameters> views, JsonReader reader, final Resources res, final EnumCalibrationType defaultCalibrationType, final String packageName) throws Exception {

        views.clear();
        reader.beginArray();
        // Declared outside the per-view loop, so a calibrationType set in one view also applies to
        // every later view that does not set its own: with views A (calibrationType X) then B
        // (none), B gets X rather than the sensor default.
        EnumCalibrationType _calibrationType = defaultCalibrationType;
        while (reader.hasNext()) {
            reader.beginObject();
            int num = -1;
            // With no Minimum or Maximum key the view spans the whole float range.
            float min = -Float.MAX_VALUE;
            float max = Float.MAX_VALUE;
            String name = "";
            String units = null;
            while (reader.hasNext()) {
                String tag = reader.nextName();
                if (tag.equals(TAG_SENSOR_CALIBRATION_TYPE)) {
                    _calibrationType = EnumCalibrationType.valueOf(reader.nextString());
                } else if (tag.equals(TAG_VIEW_MINIMUM)) {
                    min = (float)reader.nextDouble();
                } else if (tag.equals(TAG_VIEW_MAXIMUM)) {
                    max = (float)reader.nextDouble();
                } else if (tag.equals(TAG_VIEW_NUMBER)) {
                    num = reader.nextInt();
                } else if (tag.equals(TAG_VIEW_NAME)) {
                    String str = reader.nextString();
                    // The raw string is kept when no resource matches; continue then moves to the
                    // next key, and a match replaces it with the localized text.
                    name = str;
                    String resId = getStringByResourceName(str, res, packageName);
                    if (resId.isEmpty())
                        continue;
                    name = resId;
                } else if (tag.equals(TAG_VIEW_UNITS)) {
                    String str = reader.nextString();
                    units = str;
                    String resId = getStringByResourceName(str, res, packageName);
                    if (resId.isEmpty())
                        continue;
                    units = resId;
                } else {
                    reader.skipValue();
                }

            }
            // The index argument is the view's position in the list, taken before adding, so the
            // first view gets 0; num stays -1 when "ViewNumber" is absent.
            views.add(new SensorViewParameters(name, (short) views.size(), units, _calibrationType, min, max, num, true));
            reader.endObject();
        }
        reader.endArray();
    }


    /**
     * Collects range ids and display names from an array of objects; only the id list is cleared
     * first.
     */
    private static void readSensorRangesArrays(ArrayList<Integer> rangeIds, ArrayList<String> rangeNames, JsonReader reader, final Resources res, final String packageName) throws Exception {
        rangeIds.clear();
        reader.beginArray();

        while (reader.hasNext()) {
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals(TAG_RANGE_ID)) {
                    rangeIds.add(reader.nextInt());
                } else if (name.equals(TAG_RANGE_NAME)) {
                    String str = reader.nextString();
                    // Unlike view names, an unresolved range name is stored as the empty string
                    // returned by the lookup, not as the raw JSON text.
                    rangeNames.add(getStringByResourceName(str, res, packageName));
                } else {
                    reader.skipValue();
                }

            }

            reader.endObject();

            // After each range, names are discarded if they no longer pair one-to-one with ids:
            // ids [1,2] with names ["a"] clears the names, and later ranges keep clearing them
            // unless the counts happen to match again.
            if (rangeNames.size() > 0 && rangeNames.size() != rangeIds.size()) {
                rangeNames.clear();
            }
        }

        reader.endArray();
    }


    /**
     * Matching ignores case, so "sensor_type_counter" gives the counter code; text that matches
     * nothing maps to analog.
     */
    private static int getSensorType(final String strType) {
        if (strType.equalsIgnoreCase("SENSOR_TYPE_NO_SENSOR")) {
            return SENSOR_TYPE_UNKNOWN;
        } else if (strType.equalsIgnoreCase("SENSOR_TYPE_ANALOG")) {
            return SENSOR_TYPE_ANALOG;
        } else if (strType.equalsIgnoreCase("SENSOR_TYPE_FREQUENCY")) {
            return SENSOR_TYPE_FREQUENCY;
        } else if (strType.equalsIgnoreCase("SENSOR_TYPE_COUNTER")) {
            return SENSOR_TYPE_COUNTER;
        } else if (strType.equalsIgnoreCase("SENSOR_TYPE_DISTANCE")) {
            return SENSOR_TYPE_DISTANCE;
        } else if (strType.equalsIgnoreCase("SENSOR_TYPE_SERIAL")) {
            return SENSOR_TYPE_SERIAL;
        } else if (strType.equalsIgnoreCase("SENSOR_TYPE_INTERNAL")) {
            return SENSOR_TYPE_INTERNAL;
        } else {
            return SENSOR_TYPE_ANALOG;
        }
    }


    // Returns an empty string when no string resource has the given name
    private static String getStringByResourceName(final String strName, final Resources res, final String packageName) {
        // getIdentifier returns 0 when no string resource has this name, and getString(0) then
        // throws NotFoundException, which yields the empty result.
        int resId = res.getIdentifier(strName, "string", packageName);
        try {
            return res.getString(resId);
        } catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
