/*
 * Converts linearly between pixel positions inside an Android Rect and the real data values a
 * graph shows, in both directions, and maps each sensor enum value to a one-character string. The
 * pixel-to-value pair returns floats without clamping. The value-to-pixel pair computes in long
 * and clamps to ±32767 before narrowing to int. All methods are static and share no state apart
 * from the two clamp bounds.
 */
package fourier.milab.graphutils;

import android.graphics.Rect;

import com.talvatra.lab_mate.EnumSensors;

// This class contains some basic utilities for the graphs in the app.
public class GraphUtils {

    /**
     * Clamp bounds for the value-to-pixel methods, equal in magnitude, so a result always stays
     * well inside the int range; e.g. a computed long of 40000 becomes 32767.
     */
    public static final long MAXINT = 32767;
    public static final long MININT = -32767;

    // Function to calculate the real X value from the graph X point.
    public static float XPtToRealX(float xPt, Rect drawingRect, float leftSideRealXValue, float rightSideRealXValue)
    {
        // Takes the fraction of the way xPt lies across the rect from its left edge and scales it
        // onto the real span; e.g. left 100, width 200, range 0..10, xPt 150 gives 0 + (50/200)*10
        // = 2.5. Points outside the rect extrapolate beyond the range rather than being clamped,
        // and the width must be nonzero for a finite result.
        return (leftSideRealXValue + ((xPt - (float)(drawingRect.left))/(float)drawingRect.width())*(rightSideRealXValue - leftSideRealXValue));
    }

    // Function to calculate the real Y value from the graph Y point.
    public static float YPtToRealY(float yPt, Rect drawingRect, float bottomSideRealYValue, float topSideRealYValue)
    {
        // Measured up from the rect bottom because screen y grows downward, so the bottom edge
        // maps to bottomSideRealYValue; e.g. bottom 300, height 200, range 0..100, yPt 250 gives 0
        // + (50/200)*100 = 25.
        return (bottomSideRealYValue + (((float)(drawingRect.bottom) - yPt)/(float)(drawingRect.height()))*(topSideRealYValue - bottomSideRealYValue));
    }

    // Function to calculate the graph Y point from the real Y value.
    public static int RealYToPtY(double realY, Rect drawingRect, double bottomSideRealYValue, double topSideRealYValue)
    {
        // Inverse of YPtToRealY: the fraction of the value range is scaled by the height and
        // subtracted from the bottom edge; e.g. bottom 300, height 200, range 0..100, realY 25
        // gives 300 - 50 = 250. The cast to long truncates toward zero instead of rounding, so
        // realY 25.3 gives 300 - (long)50.6 = 250.
        long ptYResult = (long)drawingRect.bottom - (long)(((realY-bottomSideRealYValue)/(topSideRealYValue-bottomSideRealYValue))*drawingRect.height());


        // Avoid int overflow.
        if (ptYResult < MININT)
            ptYResult = MININT;
        else if (ptYResult > MAXINT)
            ptYResult = MAXINT;

        // The value lies within ±32767 here, so narrowing to int keeps it unchanged.
        return (int)ptYResult;
    }

    // Function to calculate the graph X point from the real X value.
    public static int RealXToPtX(double realX, Rect drawingRect, double leftSideRealXValue, double rightSideRealXValue)
    {
        // Here the scaled fraction is added to the left edge because x grows rightward, and
        // Math.round picks the nearest pixel where the y version truncates; e.g. left 100, width
        // 200, range 0..10, realX 2.51 gives 100 + 50.2 = 150.2, rounded to 150.
        long ptXResult = (long)Math.round (drawingRect.left + ((realX-leftSideRealXValue)/(rightSideRealXValue-leftSideRealXValue))*drawingRect.width());

        // Avoid int overflow.
        if (ptXResult < MININT)
            ptXResult = MININT;
        else if (ptXResult > MAXINT)
            ptXResult = MAXINT;

        return (int)ptXResult;
    }

    // Return the correct unicode character for the sensor type.
    public static String getSensorIconUnicodeByLabmateID(EnumSensors sensorID)
    {
        // Sensor constants are grouped so that each group of the same measured quantity shares one
        // string; a null sensorID throws NullPointerException, since a Java switch on an enum
        // reads its ordinal.
        switch (sensorID)
        {
            case DT_GEIGER_MULLER_COUNTER:
            case EN_GEIGER_MULLER_COUNTER:
            {
                return "\ue60e";
            }

            case DT_DROP_COUNTER:
            case EN_DT_DROP_COUNTER:
            {
                return "\ue625";
            }

            case DT_RAIN_COLLECTOR:
            case EN_DT_RAIN_COLLECTOR:
            {
                return "\ue624";
            }

            case DT_COLORIMETER_20_90_PERCENT:
            {
                return "\ue618";
            }

            case EN_PHOTOGATE:
            case DT_PHOTOGATE:
            case EN_DT_PHOTOGATE:
            {
                return "\ue617";
            }

            case EN_SOUND_45_80_DB:
            case EN_SOUND_65_110_DB:
            // Built-in device sensors are listed together with the external sensors of the same
            // quantity, so they get the same string.
            case DEVICE_INTERNAL_SOUND:
            {
                return "\ue604";
            }

            case DEVICE_INTERNAL_CAMERA:
            {
                return "\ue606";
            }
            case EN_MICROPHONE_SENSITIVE:
            case DEVICE_INTERNAL_MICROPHONE:
            {
                return "\ue620";
            }

            case EN_DT_DISTANCE_0POINT2_10_M:
            case EN_DISTANCE_0POINT2_10_M:
            case DT_DISTANCE_0POINT2_10_M:
            {
                return "\ue60d";
            }

            case EN_INTERNAL_HEART_RATE_200_BPM:
            case MATE_HEART_RATE:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case EN_HEART_RATE_EXERCISE_250_BPM:
            case DEVICE_INTERNAL_HEART_RATE:
            {
                return "\ue619";
            }
            case DT_ACCELERATION_PLUS_MINUS_5G:
            case EN_DT_ACCELERATION_PLUS_MINUS_5G:
            case EN_ACCELEROMETER_X_AXIS_PLUS_MINUS_6G:
            case EN_ACCELEROMETER_Y_AXIS_PLUS_MINUS_6G:
            case EN_ACCELEROMETER_Z_AXIS_PLUS_MINUS_6G:
            case MATE_ACCELERATION_X_AXIS:
            case MATE_ACCELERATION_Y_AXIS:
            case MATE_ACCELERATION_Z_AXIS:
            case DEVICE_INTERNAL_ACCELEROMETER:
            {
                return "\ue611";
            }
            case DT_CONDUCTIVITY_20_MS:
            case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_BASE_ID_0POINT05_80_MS:
            case EN_SALINITY_WITH_TEMP_COMPENSATION_BASE_ID:
            {
                return "\ue610";
            }

            case EN_INTERNAL_UV_10_WPM2:
            case EN_INTERNAL_UV_200_WPM2:
            case EN_UVA_1_WPM2:
            case EN_UVA_10_WPM2:
            case EN_UVA_200_WPM2:
            case EN_UVB_1_WPM2:
            case EN_UVB_10_WPM2:
            case MATE_UVI:
            case EN_DT_UVA:
            case EN_DT_UVB:
            {
                return "\ue61a";
            }
            // Voltage sensors (diff, single ended etc.):
            case EN_VOLTAGE_PLUS_MINUS_30V:
            case EN_VOLTAGE_PLUS_MINUS_25V:
            case EN_VOLTAGE_PLUS_MINUS_2POINT5V:
            case EN_VOLTAGE_MULTI_RANGE_BASE_ID:
            case DT_VOLTAGE_5V:
            case DT_VOLTAGE_PLUS_MINUS_10V:
            case DT_VOLTAGE_PLUS_MINUS_1V:
            case DT_VOLTAGE_PLUS_MINUS_2POINT5V:
            case DT_VOLTAGE_PLUS_MINUS_25V:
            case EN_DT_VOLTAGE_PLUS_MINUS_2POINT5V:
            case EN_DT_VOLTAGE_25:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V:
            case EN_VOLTAGE_MULTI_RANGE_BASE_ID_2:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_25V_2:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_10V_2:
            case EN_VOLTAGE_MULTI_RANGE_PLUS_MINUS_1V_2:
            {
                return "\ue626";
            }
            case EN_HUMIDITY_AND_TEMP_HUMIDITY_BASE_ID:
            case EN_HUMIDITY_5_PERCENT:
            case EN_INTERNAL_HUMIDITY:
            case EN_DEW_POINT:
            case EN_DEW_POINT_BUILT_IN:
            case MATE_HUMIDITY:
            {
                return "\ue61f";
            }
            case DT_FORCE_PLUS_MINUS_10N:
            case DT_FORCE_PLUS_MINUS_50N:
            case EN_FORCE_PLUS_MINUS_50N:
            case EN_FORCE_PLUS_MINUS_10N:
            {
                return "\ue61e";
            }
            case EN_SMARTPULLY:
            case EN_DT_SMART_PULLEY:
            {
                return "\ue615";
            }
            case EN_PH_14_PH:
            case EN_DT_PH_14_PH:
            {
                return "\ue607";
            }
            case DT_CO2_5000_PPM:
            case EN_CO2:
            case EN_CO2_NDIR:
            case EN_DT_CO2_5000_PPM:
            {
                return "\ue613";
            }
            // DT: same symbol for different ranges:
            case DT_TEMP_MINUS_200_PLUS_400_C:
            case DT_TEMP_MINUS_40_PLUS_140_C:
            case EN_TEMP_PT100_MINUS_200_PLUS_400_C:
            case DT_TEMP_MINUS_25_PLUS_125_C:
            case EN_THERMOCOUPLE_K_1200_C:
            case EN_INTERNAL_TEMP_MINUS_30_PLUS_50_C:
            case EN_TEMP_MINUS_40_PLUS_140_C:
            case EN_OXYGEN_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C:
            case EN_SURFACE_TEMP_MINUS_40_PLUS_140_C:
            case DT_TEMP_1200_C:
            case EN_CONDUCTIVITY_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_140_C:
            case EN_TEMPERATURE_STM0000102:
            case MATE_TEMPERATURE:
            case MATE_REMOTE_TEMPERATURE:
            case MATE_INTERNAL_TEMPERATURE:
            case EN_HUMIDITY_AND_TEMP_TEMP_MINUS_40_PLUS_125_C:
            case DEVICE_INTERNAL_CPU_TEMPERATURE:
            case EN_DT_TEMP_MINUS_40_PLUS_140_C:
            {
                return "\ue622";
            }

            case DT_CURRENT_PLUS_MINUS_2POINT5_A:
            case DT_CURRENT_PLUS_MINUS_250_MA:
            case EN_CURRENT_PLUS_MINUS_2POINT5_A:
            case EN_CURRENT_PLUS_MINUS_250_MA:
            {
                return "\ue60f";
            }

            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT:
            case EN_DUAL_AXIS_MAGNETIC_0POINT2_MT:
            case EN_DUAL_AXIS_MAGNETIC_40_MT:
            case EN_DUAL_AXIS_MAGNETIC_100_MT:
            case MATE_MAGNETIC_X_AXIS:
            case MATE_MAGNETIC_Y_AXIS:
            case MATE_MAGNETIC_Z_AXIS:
            case EN_DT_MAGNETIC_ADAPTER:
            case EN_DT_MAGNETIC_PLUS_MINUS_10_MT:
            case DUAL_AXIS_MAGNETIC_X_AXIS:
            case DUAL_AXIS_MAGNETIC_Y_AXIS:
            case TRIPLE_AXIS_MAGNETIC_X_AXIS:
            case TRIPLE_AXIS_MAGNETIC_Y_AXIS:
            case TRIPLE_AXIS_MAGNETIC_Z_AXIS:
            {
                return "\ue60c";
            }

            case EN_DT_WIND_DIRECTION_360_DEGREES:
            case EN_DT_WIND_SPEED_89_MPS:
            {
                return "\ue603";
            }

            case EN_DT_SPIROMETER_315_LITERS_PER_MINUTE:
            {
                return "\ue602";
            }

            case EN_DT_ROTARY_MOTION:
            case DT_ROTARY_MOTION:
            {
                return "\ue614";
            }

            case DT_PRESSURE_150_1150_MBAR:
            case EN_PRESSURE_150_1150_MBAR:
            case EN_PRESSURE_20_400_KPA:
            case EN_DT_PRESSURE_700_KPA:
            case DT_PRESSURE_700_KPA:
            case EN_INTERNAL_PRESSURE_400_KPA:
            case MATE_AMBIENT_PRESSURE:
            {
                return "\ue621";
            }

            case DT_CHARGE_PLUS_MINUS_0POINT025_MICROCOULOMBS:
            case EN_CHARGE_PLUS_MINUS_25_NC:
            case EN_CHARGE_PLUS_MINUS_250_NC:
            case DT_CHARGE_PLUS_MINUS_0POINT25_MICROCOULOMBS:
            {
                return "\ue600";
            }

            case EN_ETHANOL_WITH_TEMP_COMPENSATION_TEMP_MINUS_40_PLUS_125_C:
            case EN_ETHANOL_WITH_TEMP_COMPENSATION_ETHANOL_0_4:
            {
                return "\ue601";
            }

            case DT_LIGHT_150_KLUX:
            case DT_LIGHT_600_LUX:
            case DT_LIGHT_6000_LUX:
            case MATE_LIGHT_1_KLUX:
            case MATE_LIGHT_8_KLUX:
            case MATE_LIGHT_128_KLUX:
            case MATE_LIGHT_FULL_RANGE:
            case EN_LIGHT_150_KLUX:
            case EN_LIGHT_600_LUX:
            case EN_LIGHT_6000_LUX:
            case EN_INTERNAL_LIGHT_600_LUX:
            case EN_INTERNAL_LIGHT_6000_LUX:
            case EN_INTERNAL_LIGHT_150_KLUX:
            {
                return "\ue623";
            }

            case EN_EKG_3V:
            {
                return "\ue60b";
            }

            case EN_BLOOD_PRESSURE:
            case DT_BLOOD_PRESSURE_250_MMHG:
            {
                return "\ue612";
            }

            case EN_OXYGEN_DO2_25_PERCENT_NEW:
            case EN_OXYGEN_DO2_25_PERCENT:
            case EN_OXYGEN_WITH_TEMP_COMPENSATION_BASE_ID_14_MG_PER_LITER:
            {
                return "\ue616";
            }

            case EN_HEAT_INDEX:
            case EN_HEAT_INDEX_BUILT_IN:
            {
                // The heat index cases return the same string as the UV group above, so the result
                // alone does not tell these two groups apart.
                return "\ue61a";
            }

            case DEVICE_INTERNAL_LOCATION:
            {
                return "\ue61b";
            }

            default:
                return "\uffff";
        }
    }

}
