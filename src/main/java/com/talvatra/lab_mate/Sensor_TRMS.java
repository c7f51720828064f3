package com.talvatra.lab_mate;

class Sensor_TRMS extends Sensor_ComplexFamily {

    /**
     * Instance Variables
     */
    int lastDataIndex = 0;  // last index of where 'data' is filled
    int dc_offset = 0;      // dc offset value
    boolean gotFirstFrame = false;
    float[] data = new float[12500];
    int indexInData;                // true index of data where next value will be entered
    float vrms = 0;                 // initial vrms value



    public float calcVal_VoltageTRMS(float rawData,int channel, float Hz) {
        /* ######### MOVING TRMS ALGORITHM #########
				
				1) Create an array that holds 0.3 seconds worth of voltage values
				2) Populate the array with values until full
				3) Find the dc offset
				4) Find the initial vrms value and constantly adjust for each incoming reading
				 */

        // calculate dc offset - as the average of the first recorded .3sec
        int chunkSize = (int)(0.3f/(1.0f/Hz));
        // This is 0.3 s of samples; for example, 1000 Hz gives 300. It is clamped so the window is
        // never empty.
        if (chunkSize < 1) chunkSize = 1;

        // if first frame, reset first data index
        if (channel == 0) {
            // Channel 0 restarts the fill and the window.
            lastDataIndex = 0;
            gotFirstFrame=false;
        }

        // while array isn't full fill it with the data
        if (lastDataIndex < chunkSize) {
            data[lastDataIndex] = rawData;
            lastDataIndex++;
            return 0;
        }

        // a flag that indicates when we first get here
        if (lastDataIndex == chunkSize && !gotFirstFrame) {
            dc_offset = 0;

            for (int i = 0; i < lastDataIndex; i++) {
                dc_offset += data[i];
            }
            dc_offset /= lastDataIndex;

            vrms = 0;
            for (int i = 0; i < lastDataIndex; i++) {
                vrms += data[i] * data[i];
            }
            indexInData = 0;
            gotFirstFrame=true;
            return 0;
        }

        // now that we have a full array of data + value calculations
        float lastValue = data[indexInData];           // save last value of that index
        data[indexInData] = rawData;    // get data value
        // update index and check if passed end of array
        indexInData++;
        if (indexInData >= chunkSize) {
            indexInData = 0;
        }
        vrms += rawData * rawData;
        vrms -= lastValue * lastValue;
        // Float rounding from repeated add and subtract can leave the sum slightly negative, so it
        // is clamped before sqrt.
        if (vrms < 0) vrms=0;
        return (float)Math.sqrt(vrms/lastDataIndex);
    }




    @Override
    public SensorValues getResults() {
        return null;
    }
}
