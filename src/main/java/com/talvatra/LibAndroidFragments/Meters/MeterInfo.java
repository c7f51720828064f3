/*
 * Holds the display description of one meter (sensor id, channel, name, unit, value range and icon
 * resources) and links it to the MeterFragment that draws it. The static factory builds a
 * description from a logger sensor id: the name comes from LabmatesHandler, and a switch fills in
 * the unit, icons and range, falling back to field defaults for ids it does not list.
 * mimicMeterInfo copies another meter's sensor fields into this one and passes them on to the
 * attached fragment, if there is one. getMeterType prefers the fragment's live meter type over the
 * stored initial one. Meters sort by name, ignoring case.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.libuifragments.R;

import java.util.ArrayList;
import java.util.Collections;

public class MeterInfo implements Parcelable, Comparable<MeterInfo> {

    public static final int DUMMY_METER_ID = -1;

    /**
     * Set to true only by the logger-sensor factory; mimicMeterInfo carries it over from the
     * copied meter.
     */
    boolean isLoggerSensor = false;
    /**
     * A null value marks a dummy meter (see isDummyMeter); the factory always sets it from its
     * argument.
     */
    EnumSensors sensorId = null;
    /**
     * Stays -1 until the factory or mimicMeterInfo assigns a real channel.
     */
    int sensorChannel = -1;
    /**
     * The defaults 0 and 10 remain for any sensor id the factory's switch has no case for.
     */
    private float MinPossibleVal = 0;
    private float MaxPossibleVal = 10;
    float currentVal = 0;
    /**
     * The empty default keeps compareTo from dereferencing null; the factory discards a meter
     * whose name is still empty after lookup.
     */
    String sensorName = "";
    String sensorUnit = "";
    /**
     * A value of 0 means no icon was assigned, since Android never issues 0 as a resource id.
     */
    int iconResId_small = 0;
    int iconResId_large = 0;
    boolean isLarge = false;
    /**
     * May be null; when it is set, mimicMeterInfo pushes new parameters to it and getMeterType
     * reads its current type.
     */
    MeterFragment fragment;
    /**
     * Used as the meter type only while no fragment is attached; it defaults to analog.
     */
    MeterFragment.E_meterType initialMeterType = MeterFragment.E_meterType.analog;


    /**
     * Returns null for a dummy meter.
     */
    public EnumSensors getId() {
        return sensorId;
    }
    /**
     * Only the sensor enum decides this; the channel and name are not checked.
     */
    public boolean isDummyMeter() {
        return sensorId == null;
    }
    public int getSensorChannel() { return sensorChannel; }
    public String getSensorName() { return sensorName; }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int compareTo(MeterInfo another) {
        // Case-insensitive: "Light" and "light" compare as 0. A null argument throws
        // NullPointerException.
        return this.sensorName.compareToIgnoreCase(another.sensorName);
    }


    /**
     * Sorts in place by compareTo. For example, "pH", "Light", "current" becomes "current",
     * "Light", "pH". Collections.sort is stable, so names equal apart from case keep their
     * original order.
     */
    public static void sortArray(ArrayList<MeterInfo> list) {
        Collections.sort(list);
    }



    /**
     * Copies every sensor-describing field but leaves fragment and isLarge unchanged; meterType
     * replaces initialMeterType. The copy runs before setFragmentParams so that the fragment reads
     * the new values.
     */
    public void mimicMeterInfo(MeterInfo mInfoToMimic, MeterFragment.E_meterType meterType) {
        isLoggerSensor = mInfoToMimic.isLoggerSensor;
        sensorId = mInfoToMimic.sensorId;
        sensorChannel = mInfoToMimic.sensorChannel;
        MinPossibleVal = mInfoToMimic.MinPossibleVal;
        MaxPossibleVal = mInfoToMimic.MaxPossibleVal;
        currentVal = mInfoToMimic.currentVal;
        sensorName = mInfoToMimic.sensorName;
        sensorUnit = mInfoToMimic.sensorUnit;
        iconResId_small = mInfoToMimic.iconResId_small;
        iconResId_large = mInfoToMimic.iconResId_large;
        initialMeterType = meterType;
        // With no fragment attached, the new type is only stored and is returned later by
        // getMeterType.
        if (fragment != null)
            fragment.setFragmentParams(this, meterType);
    }
    MeterFragment.E_meterType getMeterType() {
        MeterFragment.E_meterType meterType = initialMeterType;
        // Once a fragment exists, its current type wins, so initialMeterType is only a fallback.
        if (fragment != null)
            meterType = fragment.getCurrentMeterType();
        return meterType;
    }


    /**
     * sensorId must be non-null, because switching on a null enum throws NullPointerException. The
     * result is null when the looked-up sensor name is empty.
     */
    public static MeterInfo getMeterInfoFromLoggerSensorId(EnumSensors sensorId, int sensorChannel, Context context) {
        MeterInfo meterInfo = new MeterInfo();

        meterInfo.sensorId = sensorId;
        meterInfo.isLoggerSensor = true;
        meterInfo.sensorChannel = sensorChannel;
        Resources res = context.getResources();
        // The name is set before the switch, so it comes from LabmatesHandler for every id,
        // including ids the switch does not list.
        meterInfo.sensorName = LabmatesHandler.getSensorInfo(meterInfo.sensorId).getSensorName();

        // Each case sets the unit, both icons and the range. An unlisted id keeps the range 0 to
        // 10, an empty unit and icon ids of 0.
        switch (sensorId)
        {
            case EN_CURRENT_PLUS_MINUS_2POINT5_A:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_A);
                meterInfo.iconResId_small = R.drawable.small_sensor_current;
                meterInfo.iconResId_large = R.drawable.sensor_current;
                // The bipolar current range is centred on zero: -2.5 to 2.5 in amps.
                meterInfo.MinPossibleVal = -2.5f;
                meterInfo.MaxPossibleVal = 2.5f;
            }
            break;
            case EN_CURRENT_PLUS_MINUS_250_MA:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_mA);
                meterInfo.iconResId_small = R.drawable.small_sensor_current;
                meterInfo.iconResId_large = R.drawable.sensor_current;
                // The range is stated in milliamps to match the unit string, so full scale is 250,
                // not 0.25.
                meterInfo.MinPossibleVal = -250f;
                meterInfo.MaxPossibleVal = 250f;
            }
            break;
            case EN_MICROPHONE_SENSITIVE:
            {
                // Uses the voltage unit and the same -2.5 to 2.5 span as the 2.5 V voltage sensor.
                meterInfo.sensorUnit = res.getString(R.string.unit_voltage);
                meterInfo.iconResId_small = R.drawable.small_sensor_microphone;
                meterInfo.iconResId_large = R.drawable.sensor_microphone;
                meterInfo.MinPossibleVal = -2.5f;
                meterInfo.MaxPossibleVal = 2.5f;
            }
            break;
            case EN_VOLTAGE_PLUS_MINUS_25V:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_voltage);
                meterInfo.iconResId_small = R.drawable.small_sensor_voltage;
                meterInfo.iconResId_large = R.drawable.sensor_voltage;
                meterInfo.MinPossibleVal = -25;
                meterInfo.MaxPossibleVal = 25;
            }
            break;
            case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_voltage);
                meterInfo.iconResId_small = R.drawable.small_sensor_voltage;
                meterInfo.iconResId_large = R.drawable.sensor_voltage;
                meterInfo.MinPossibleVal = -2.5f;
                meterInfo.MaxPossibleVal = 2.5f;
            }
            break;
            case EN_PH_14_PH:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_pH);
                meterInfo.iconResId_small = R.drawable.small_sensor_ph;
                meterInfo.iconResId_large = R.drawable.sensor_ph;
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 14f;
            }
            break;
            // temperature
            case EN_TEMP_MINUS_40_PLUS_140_C:
            // Both temperature ids share this block through the empty case label above.
            case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                meterInfo.MinPossibleVal = -40;
                meterInfo.MaxPossibleVal = 140;
            }
            break;
            case EN_THERMOCOUPLE_K_1200_C:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                // Unlike the other temperature cases, this range starts at 0 and reaches 1200.
                meterInfo.MinPossibleVal = 0f;
                meterInfo.MaxPossibleVal = 1200;
            }
            break;
            case EN_HUMIDITY_5_PERCENT:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_percentage);
                meterInfo.iconResId_small = R.drawable.small_sensor_humidity;
                meterInfo.iconResId_large = R.drawable.sensor_humidity;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 100;
            }
            break;
            case EN_PRESSURE_20_400_KPA:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_kPa);
                meterInfo.iconResId_small = R.drawable.small_sensor_pressure;
                meterInfo.iconResId_large = R.drawable.sensor_pressure;
                // This range starts at 20, while the internal pressure case further down starts at
                // 0.
                meterInfo.MinPossibleVal = 20;
                meterInfo.MaxPossibleVal = 400;
            }
            break;
            case EN_HEAR_TRATE_200_BPM:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_bpm);
                meterInfo.iconResId_small = R.drawable.small_sensor_heart_rate;
                meterInfo.iconResId_large = R.drawable.sensor_heart_rate;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 200;
            }
            break;
            case EN_LIGHT_150_KLUX:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 150;
            }
            break;
            case EN_LIGHT_6000_LUX:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 6000;
            }
            break;
            case EN_LIGHT_600_LUX:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 600;
            }
            break;
            case EN_SOUND_45_80_DB:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_dB);
                meterInfo.iconResId_small = R.drawable.small_sensor_sound_level;
                meterInfo.iconResId_large = R.drawable.sensor_sound_level;
                // The two sound ranges overlap between 65 and 80 dB.
                meterInfo.MinPossibleVal = 45;
                meterInfo.MaxPossibleVal = 80;
            }
            break;
            case EN_SOUND_65_110_DB:
            {
                meterInfo.sensorUnit = res.getString(R.string.unit_dB);
                meterInfo.iconResId_small = R.drawable.small_sensor_sound_level;
                meterInfo.iconResId_large = R.drawable.sensor_sound_level;
                meterInfo.MinPossibleVal = 65;
                meterInfo.MaxPossibleVal = 110;
            }
            break;
            // The internal cases reuse the icons and units of the matching external sensors, but
            // some ranges differ: internal temperature spans -30 to 50.
            case EN_INTERNAL_HEART_RATE_200_BPM: {
                meterInfo.sensorUnit = res.getString(R.string.unit_bpm);
                meterInfo.iconResId_small = R.drawable.small_sensor_heart_rate;
                meterInfo.iconResId_large = R.drawable.sensor_heart_rate;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 200;
            }
            break;
            case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C: {
                meterInfo.sensorUnit = res.getString(R.string.unit_celsius);
                meterInfo.iconResId_small = R.drawable.small_sensor_temperature;
                meterInfo.iconResId_large = R.drawable.sensor_temperature;
                meterInfo.MinPossibleVal = -30;
                meterInfo.MaxPossibleVal = 50;
            }
            break;
            case EN_INTERNAL_PRESSURE_400_KPA: {
                meterInfo.sensorUnit = res.getString(R.string.unit_kPa);
                meterInfo.iconResId_small = R.drawable.small_sensor_pressure;
                meterInfo.iconResId_large = R.drawable.sensor_pressure;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 400;
            }
            break;
            case EN_INTERNAL_HUMIDITY: {
                meterInfo.sensorUnit = res.getString(R.string.unit_percentage);
                meterInfo.iconResId_small = R.drawable.small_sensor_humidity;
                meterInfo.iconResId_large = R.drawable.sensor_humidity;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 100;
            }
            break;
            case EN_INTERNAL_LIGHT_150_KLUX: {
                meterInfo.sensorUnit = res.getString(R.string.unit_kLux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 150;
            }
            break;
            case EN_INTERNAL_LIGHT_6000_LUX: {
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 6000;
            }
            break;
            case EN_INTERNAL_LIGHT_600_LUX: {
                meterInfo.sensorUnit = res.getString(R.string.unit_Lux);
                meterInfo.iconResId_small = R.drawable.small_sensor_light;
                meterInfo.iconResId_large = R.drawable.sensor_light;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 600;
            }
            break;
            case EN_INTERNAL_UV_10_WPM2: {
                // Both UV ranges share the W/m² unit and differ only in maximum, 10 versus 200.
                meterInfo.sensorUnit = res.getString(R.string.unit_W_m_2);
                meterInfo.iconResId_small = R.drawable.small_sensor_uv;
                meterInfo.iconResId_large = R.drawable.sensor_uv;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 10;
            }
            break;
            case EN_INTERNAL_UV_200_WPM2: {
                meterInfo.sensorUnit = res.getString(R.string.unit_W_m_2);
                meterInfo.iconResId_small = R.drawable.small_sensor_uv;
                meterInfo.iconResId_large = R.drawable.sensor_uv;
                meterInfo.MinPossibleVal = 0;
                meterInfo.MaxPossibleVal = 200;
            }
            break;
        }


        // a sensor without a name is not usable as a meter
        if (meterInfo.sensorName.isEmpty()) {
            // The check runs after the switch, so an unnamed sensor is dropped even if the switch
            // configured it; callers must handle a null result.
            meterInfo = null;
        }
        return meterInfo;

    }

    /**
     * In every factory case, and in the defaults, the minimum is below the maximum.
     */
    public float getMinPossibleVal() {
        return MinPossibleVal;
    }

    /**
     * Together with the minimum, this gives the full scale. For example, the pressure sensor spans
     * 400 - 20 = 380 kPa.
     */
    public float getMaxPossibleVal() {
        return MaxPossibleVal;
    }
}
