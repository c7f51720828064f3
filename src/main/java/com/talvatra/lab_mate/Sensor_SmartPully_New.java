/*
 * Turns a pulley sample into velocity, distance or acceleration: the bits above the low 14 pick a
 * time scale and the low 14 bits count units of it, giving the time one of N wheel segments took
 * to pass. Running distance, last velocity and a run of zero samples persist between calls, so
 * samples must be fed in order to one instance.
 */
package com.talvatra.lab_mate;

import android.util.Log;

class Sensor_SmartPully_New extends Sensor_ComplexFamily {

    final int N = 10;
    double VMIN = 10.0;

    final double R = 1.0f * EnumSmartPulleyWheelRadius.eSmallWheel.getVal() / 1000.0f;
    double DeltaD;
    double CIR = 2 * R * Math.PI;
    double MAXZEROS = 0;

    double Velocity = 0;
    double Distance = 0;
    double Acceleration = 0;
    double lastV = 0;
    int factor = 0;
    int cdat = 0;
    int ZEROCOUNTER = 0;





    public double calcVal_SmartPully(int channel,int currentSampledRaw,int vector){

        Log.d("___SMART_PULLEY__", "sampledVal = " + currentSampledRaw);

        // Example: raw 0xC00A gives factor 3 and cdat 10, so dt is 0.01 s and velocity becomes
        // DeltaD / 0.01.
        factor = currentSampledRaw >> 14;
        cdat = currentSampledRaw & 0x3FFF;
        DeltaD = CIR / N;
        // Number of consecutive zero samples allowed before the wheel counts as stopped; it grows
        // with channel.
        MAXZEROS = channel * CIR / (VMIN * N);

        if (cdat != 0) {
            ZEROCOUNTER = 0;
            double dt = 0;
            switch (factor) {
                case 0: dt = 1.0E-6 * cdat; break;
                case 1: dt = 1.0E-5 * cdat; break;
                case 2: dt = 0.0001 * cdat; break;
                case 3: dt = 0.001 * cdat; break;
            }
            // Intervals of 0.005 s or less leave all three outputs and the distance unchanged.
            if (dt > 0.005) {
                Velocity = DeltaD / dt;
                Distance += DeltaD;
                Acceleration = (Velocity - lastV) / dt;
                lastV = Velocity;
            }
        } else {
            /* cdat == 0 */
            ZEROCOUNTER++;
            // Distance is kept when stopped; only velocity and acceleration are cleared.
            if (ZEROCOUNTER > MAXZEROS) {
                Velocity = 0;
                Acceleration = 0;
                lastV = 0;
            }
        }


        switch (vector) {
            case 0: return Velocity;
            case 1: return Distance;
            case 2: return Acceleration;
            default: return 0;
        }

    }


    @Override
    public SensorValues getResults() {
        return null;
    }
}
