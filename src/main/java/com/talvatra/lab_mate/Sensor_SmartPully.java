/*
 * Turns pulley readings into velocity, travelled distance or acceleration. A smart-pulley device
 * reports a value that is scaled directly to speed. Other devices report a slot-crossing time
 * packed as a 2-bit scale and a 14-bit count, which is turned into speed from the wheel
 * circumference over 10 slots. Each new sample index passes its speed through a ring buffer sized
 * to 0.2 s of samples; the buffer bridges short zero gaps with the last non-zero speed and
 * supplies the speed change used for acceleration. Distance accumulates once per new index, and
 * repeating an index reuses the stored speed.
 */
package com.talvatra.lab_mate;

import android.util.Log;

class Sensor_SmartPully extends Sensor_ComplexFamily {
    /**
     * Accumulated distance counted in wheel turns.
     */
    private double m_TotalPassedDistanceInWheels = 0;
    /**
     * Starts at -1 so that sample index 0 is computed.
     */
    private int m_LastSampleIndex = -1;
    private double m_LastTrueValue = -1;
    private double mWheelRadius = (float)EnumSmartPulleyWheelRadius.eSmallWheel.getVal() / 1000;
    private final static double WHEEL_SLOTS_NUM = 10;
    private final static float PERIOD_TO_ZERO_RESULT = 0.2f;

    /* Results array */
    double[] mLastResults = null;
    /**
     * Starts at -1 so the first pre-increment lands on slot 0.
     */
    int mIndexOfLastResultInArray = -1;
    int mIndexOfLastNonZeroResultInArray= -1;
    double mCurrentSpeedChange=0;

    //labmte mode - 0 velocity , 1 distance, 2 acceleration
    public float calcVal_SmartPully(int deviceId, EnumSensors deviceType, float volVal, int sampleIndex, float timePerSample, int labmteMode) {

        // Logs every raw reading, including repeated sample indexes.
        Log.d("___SMART_PULLEY__", "sampledVal = " + volVal);
        float Speed = 0, finalOutputVal = 0;
        int microheaviencode;

        // initiate last result array
        if(mLastResults == null) {
            // Example: 0.01 s per sample gives 20 slots. Any interval above 0.2 s gives 0, which
            // becomes 1. The size is fixed on the first call and does not follow later changes of
            // timePerSample.
            int lastResultsSize = (int)(PERIOD_TO_ZERO_RESULT / timePerSample);
            if(lastResultsSize == 0)
                lastResultsSize = 1;
            mLastResults = new double[lastResultsSize];
        }

        boolean is_smart_pulley = deviceType == EnumSensors.DT_SMART_PULLEY;

        // If next sample index committed and it's still the same as previous sample, do not calculate again.
        if(sampleIndex == m_LastSampleIndex){

            Speed = (float)m_LastTrueValue;
        }
        else {

            double calculatedSpeed = 0;
            // The smart-pulley path does not refresh the wheel radius, so its distance uses
            // whatever radius is currently held.
            if(is_smart_pulley)
                calculatedSpeed = (float)(volVal * 0.0396);
            else {
                // decode micro heaviencide
                microheaviencode = (int) volVal;
                int LB = (microheaviencode & 0x3FFF);
                int HB = (microheaviencode & 0xC000);
                HB = HB >> 14;           // HB Filed is for multiplication factor
                double slotTime;

                // Example: scale bits 3 and count 50 give 0.05 s per slot.
                switch (HB) {
                    case 0:
                        slotTime = LB / (1000000.0);    // Micro
                        break;
                    case 1:
                        slotTime = LB / (100000.0);     // 10*Micro
                        break;
                    case 2:
                        slotTime = LB / (10000.0);      // 100*Micro
                        break;
                    case 3:
                        slotTime = LB / (1000.0);       // Milli
                        break;
                    default:
                        slotTime = 0;
                }

                CalibrationData userCalibrationData = LabmatesHandler.getInstance().getUserSensorCalibrationValues(deviceId, deviceType);
                if (userCalibrationData != null) {
                    this.mWheelRadius = (float) userCalibrationData.getUserCalibrationPointA() / 1000;
                } else
                    this.mWheelRadius = (float) EnumSmartPulleyWheelRadius.eSmallWheel.getVal() / 1000;

                // Speed is one tenth of the circumference divided by the slot time. Example:
                // radius 0.05 gives about 0.0314 / 0.05, roughly 0.628. A zero slot time leaves
                // the speed at 0.
                if (slotTime != 0)
                    calculatedSpeed = 2 * Math.PI * this.mWheelRadius / WHEEL_SLOTS_NUM / slotTime;
            }
            m_LastTrueValue = updateResultToLastNonZero(calculatedSpeed);
            // Converts this sample's travel into wheel turns by dividing by the circumference.
            m_TotalPassedDistanceInWheels += timePerSample * m_LastTrueValue / (2 * Math.PI * this.mWheelRadius);
            m_LastSampleIndex = sampleIndex;
            Speed = (float) m_LastTrueValue;
        }
        switch (labmteMode)
        {
            case 0 :
                finalOutputVal = (float)Speed;                                                          // Velocity
                Log.d("___SMART_PULLEY__", "Velocity = " + finalOutputVal);
                break;
            case 1:
                // Turns are multiplied back into length using the current radius.
                finalOutputVal = (float)(this.mWheelRadius * 2 * Math.PI * m_TotalPassedDistanceInWheels);   // Distance
                Log.d("___SMART_PULLEY__", "Distance = " + finalOutputVal);
                break;

            case 2 :
                // Modes other than 0, 1 and 2 return 0.
                finalOutputVal = (float)getAcceleration(timePerSample);
                Log.d("___SMART_PULLEY__", "Acceleration = " + finalOutputVal);
                break;
        }

        return finalOutputVal;
    }

    private double updateResultToLastNonZero(double calculatedSpeed) {
        // Advances the ring index before storing, wrapping at the buffer length.
        mIndexOfLastResultInArray = ++mIndexOfLastResultInArray % mLastResults.length;

        if(calculatedSpeed == 0) {
            // A zero reading is replaced by the stored non-zero speed until the ring wraps back to
            // that slot. Example: with 20 slots and a non-zero value at slot 4, zeros are bridged
            // for the next 19 samples, and after that 0 is kept.
            if(mIndexOfLastNonZeroResultInArray != -1 && mIndexOfLastResultInArray != mIndexOfLastNonZeroResultInArray)
                calculatedSpeed = mLastResults[mIndexOfLastNonZeroResultInArray];
        }
        else {
            mIndexOfLastNonZeroResultInArray = mIndexOfLastResultInArray;
        }

        // The slot still holds the speed from one buffer length ago (0 on the first pass), so the
        // change spans the whole buffer.
        mCurrentSpeedChange = calculatedSpeed - mLastResults[mIndexOfLastResultInArray];
        mLastResults[mIndexOfLastResultInArray] = calculatedSpeed;

        return calculatedSpeed;
    }

    private double getAcceleration(float timePerSample) {

        double result;

        // With one slot, the change spans one sample; otherwise it is taken over the buffer length
        // times the sample time. Example: with 20 slots at 0.01 s, a speed of 1.0 now and 0.6 then gives 2.0.
        if(mLastResults.length == 1)
            result= mCurrentSpeedChange / timePerSample;
        else
            result = mCurrentSpeedChange / (mLastResults.length * timePerSample);

        return result;
    }

    @Override
    public SensorValues getResults() {

        return null;
    }
}
