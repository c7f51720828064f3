/*
 * Converts a rotary encoder's 12-bit position readings (0 to 4095) into angle, distance, angular
 * velocity or acceleration, one call per sample. Index 0 takes the starting reading as zero. Later
 * calls unwrap crossings of the 0/4095 boundary into a loop count, push the angle into a 10-slot
 * history, and push angular velocity into a 40-slot history, straightening either history when a
 * jump is detected. Outputs read the oldest history entries, so they lag the input, and the
 * velocity-based modes wait for 40 samples. The wheel radius is refreshed from user calibration on
 * every call.
 */
package com.talvatra.lab_mate;

import java.util.Arrays;

class Sensor_RotartyMotion extends Sensor_ComplexFamily {

    private static final int ROTARY_HISTORY_VELOCITY_SIZE = 40;
    private static final int ROTARY_HISTORY_ANGLE_SIZE = 10;
    private static final float MIN_VALUE = -9999999;
    /**
     * A reading within 300 counts of either end of the 0 to 4095 range counts as near a wrap.
     */
    private static final int FULL_CYCLE_TOLLERANCE = 300, MAX_VALUE = 4095;

    private double[] m_RotaryVelocityHistory = new double[ROTARY_HISTORY_VELOCITY_SIZE];
    private double[] m_RotaryAngleHistory = new double[ROTARY_HISTORY_ANGLE_SIZE];
    private int m_LastSampleIndex;
    private double m_LastRotaryValue, m_secondLastRotaryValue, m_lastRotaryAngle;
    private double m_RotaryLoops, m_RotaryZero;
    /**
     * The radius value is divided by 1000 before use in distance and speed.
     */
    private float mWheelRadius = (float)EnumRotaryMotionWheelRadius.eSmallWheel.getVal() / 1000;


    public Sensor_RotartyMotion() {}

    public float calcRotaryMotion(int deviceId, EnumSensors deviceType, float volVal, int sampleIndex,
                                  float timePerSample, int labMateMode)
    {
        int full_cycle_tollerance_inADC_Count = FULL_CYCLE_TOLLERANCE;
        int MaxVal = MAX_VALUE;
        double CompInDeg = 0;

        if (sampleIndex == 0) {
            m_LastRotaryValue = volVal;
            m_secondLastRotaryValue = volVal;
            m_RotaryLoops = 0;
            // Chosen so the starting angle is 0: 0.0625*v - 128 minus this offset cancels out for
            // the first reading.
            m_RotaryZero = (0.0625f * volVal) - 128;
            m_LastSampleIndex = 0;
            m_lastRotaryAngle = 0;
            Arrays.fill(m_RotaryAngleHistory, 0);

        } else {
            // A repeated sample index skips all history updates but still returns the output for
            // the current state.
            if (sampleIndex != m_LastSampleIndex) {

                m_LastSampleIndex = sampleIndex;
                // A high-to-low jump counts one more loop. Example: the second-last value is 4000
                // and the new one is 100. Both stored values take the new reading so the angle
                // reflects the wrap at once.
                if ( (m_secondLastRotaryValue > MaxVal-full_cycle_tollerance_inADC_Count) && (volVal < full_cycle_tollerance_inADC_Count) ) // set position + 360 degree
                {
                    m_RotaryLoops++;
                    m_secondLastRotaryValue = volVal;
                    m_LastRotaryValue = volVal;
                } else if ( (m_secondLastRotaryValue < full_cycle_tollerance_inADC_Count) && (volVal > MaxVal-full_cycle_tollerance_inADC_Count) ) // set position -360 degree
                {
                    m_RotaryLoops--;
                    m_secondLastRotaryValue = volVal;
                    m_LastRotaryValue = volVal;
                } else {
                    // Without a wrap, the angle uses the previous reading, one sample behind.
                    m_secondLastRotaryValue = m_LastRotaryValue;  // Move value in memory;
                    m_LastRotaryValue = volVal; // save new Value in last
                }
                // One loop adds 256, matching 4096 counts times 0.0625. Example: 1 loop,
                // second-last reading 2048 and a start reading of 0 (offset -128) give 256 + 128 -
                // 128 + 128 = 384.
                CompInDeg = 256 * m_RotaryLoops;
                CompInDeg += (0.0625 * m_secondLastRotaryValue );
                CompInDeg -= 128;
                CompInDeg -= m_RotaryZero;
                // Make sure the value has no jumps
                for (int i = 0; i < ROTARY_HISTORY_ANGLE_SIZE - 1; i++)
                    m_RotaryAngleHistory[i] = m_RotaryAngleHistory[i+1];
                // Oldest angle sits at slot 0 and newest at the last slot.
                m_RotaryAngleHistory[ROTARY_HISTORY_ANGLE_SIZE - 1] = CompInDeg;

                double vel[] = new double[ROTARY_HISTORY_ANGLE_SIZE];   // Velocity array
                for (int p = 0; p < ROTARY_HISTORY_ANGLE_SIZE - 1; p++) {
                    vel[p] = (m_RotaryAngleHistory[p+1] - m_RotaryAngleHistory[p]) / timePerSample;
                }
                double av = 0, bv = 0;
                // Compares the middle angle steps (3 to 5) with the mean of the oldest three and
                // the newest three. A step more than 50 away from both marks a jump.
                av = ( vel[0] + vel[1] + vel[2] ) / 3;
                bv = ( vel[8] + vel[7] + vel[6] ) / 3;
                boolean Change = false;
                for (int p = 3; p < 6; p++)
                {
                    if ( (Math.abs(vel[p] - av) > 50) && (Math.abs(vel[p] - bv) > 50) )
                    {
                        Change = true;
                        break;
                    }
                }
                if (Change == true)
                {
                    // Replaces the history with a straight line from the first to the last entry.
                    // Both endpoints are kept, since 9 slope steps reach the last value.
                    double Slope = (m_RotaryAngleHistory[ROTARY_HISTORY_ANGLE_SIZE - 1] - m_RotaryAngleHistory[0]) / (ROTARY_HISTORY_ANGLE_SIZE - 1);
                    for (int p = 0; p < ROTARY_HISTORY_ANGLE_SIZE - 1; p++)
                    {
                        m_RotaryAngleHistory[p+1] = m_RotaryAngleHistory[p] + Slope;
                    }
                }
                // Velocity uses the oldest angle against the previous call's oldest angle, so it
                // lags the input by 9 samples. It is converted from degrees to radians per second.
                double Velocity = m_RotaryAngleHistory[0] - m_lastRotaryAngle;  //  new velocity
                Velocity /= timePerSample;                                                  // each second
                Velocity = (Velocity * Math.PI / 180);                              // in Rad/Sec

                for (int i = 0; i < ROTARY_HISTORY_VELOCITY_SIZE - 1; i++)         // Move values
                    m_RotaryVelocityHistory[i] = m_RotaryVelocityHistory[i+1];

                m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] = Velocity;

                // For acceleration

                double AccelMemory[] = new double[ROTARY_HISTORY_VELOCITY_SIZE];
                // The same jump check is applied to velocity steps, with a limit of 15, checking
                // entries 3 to 36 against the oldest and newest three.
                for (int p = 0; p < ROTARY_HISTORY_VELOCITY_SIZE - 1; p++) {
                    AccelMemory[p] = (m_RotaryVelocityHistory[p+1] - m_RotaryVelocityHistory[p]) / timePerSample;
                }
                av = 0; bv = 0;
                av = ( AccelMemory[0] + AccelMemory[1] + AccelMemory[2] ) / 3;
                bv = ( AccelMemory[ROTARY_HISTORY_VELOCITY_SIZE-2] + AccelMemory[ROTARY_HISTORY_VELOCITY_SIZE-3] + AccelMemory[ROTARY_HISTORY_VELOCITY_SIZE-4] ) / 3;
                boolean Changed = false;

                for (int p = 3; p < ROTARY_HISTORY_VELOCITY_SIZE - 3; p++)
                {
                    if ((Math.abs(AccelMemory[p] - av) > 15) && (Math.abs(AccelMemory[p] - bv) > 15))
                    {
                        Changed = true;
                        break;  // if we have a jump break the search
                    }
                }
                if (Changed == true)
                {
                    // Straightens the velocity history the same way as the angles, keeping both
                    // ends.
                    double Slope = (m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE - 1] - m_RotaryVelocityHistory[0]) /
                            (ROTARY_HISTORY_VELOCITY_SIZE - 1);
                    for (int p = 0; p < ROTARY_HISTORY_VELOCITY_SIZE - 1; p++)
                    {
                        m_RotaryVelocityHistory[p+1] = m_RotaryVelocityHistory[p] + Slope;
                    }
                }


                // Remembers the oldest angle so the next new sample can form its velocity.
                m_lastRotaryAngle = m_RotaryAngleHistory[0];   // Current Angle
            }
        }

        // Calibration is looked up on every call, including index 0 and repeated indexes.
        CalibrationData userCalibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(deviceId, deviceType);
        if (userCalibrationData != null){
            this.mWheelRadius = (float)userCalibrationData.getUserCalibrationPointA() / 1000;
        }
        else
            this.mWheelRadius = (float)EnumRotaryMotionWheelRadius.eSmallWheel.getVal() / 1000;

        switch (labMateMode)
        {
            case 0 :
                // Java % keeps the sign, so -30 becomes 30 after abs. Example: 384 gives 24.
                return (float)Math.abs(m_RotaryAngleHistory[0] % 360);
            case 1:
                return (float)Math.abs((m_RotaryAngleHistory[0] % 360) * Math.PI / 180);

            case 2:
                // Arc length is the radius times the absolute angle in radians.
                double Distance = this.mWheelRadius*2*Math.PI*Math.abs(m_RotaryAngleHistory[0])/360;
                return (float)Distance;

            case 3 :
                // Before 40 samples the velocity history is not yet filled, so 0 is returned.
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) return 0;
                else return (float)m_RotaryVelocityHistory[0];

            case 4 :
                // Angular acceleration is the change from the oldest to the newest velocity over
                // 39 intervals. MIN_VALUE is returned until the history fills.
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) return MIN_VALUE;
                else return (float)((m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE-1] - m_RotaryVelocityHistory[0])/((float)(ROTARY_HISTORY_VELOCITY_SIZE-1)*timePerSample));

            case 5 :
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) return MIN_VALUE;
                else return (float)(m_RotaryVelocityHistory[0]*this.mWheelRadius);

            case 6 :
                if (sampleIndex < ROTARY_HISTORY_VELOCITY_SIZE) return MIN_VALUE;
                else return (float)((m_RotaryVelocityHistory[ROTARY_HISTORY_VELOCITY_SIZE-1] - m_RotaryVelocityHistory[0])/((float)(ROTARY_HISTORY_VELOCITY_SIZE-1)*timePerSample)*this.mWheelRadius);

            case 7 :
                // A raw reading of 4096 gives 3.0. Modes outside 0 to 7 fall through and return 0.
                return (float)( volVal/4096.0f*3.0);
        }
        return 0;
    }
    @Override
    public SensorValues getResults() {
        return null;
    }
}
