/*
 * Buffers incoming pressure samples and, once a trace has risen above 160 mmHg and later fallen
 * below 40 mmHg, analyses it to derive systolic, diastolic and mean pressure and a pulse rate.
 * CalculateBloodPressureInfo is the per-sample entry point: it stores each sample in bloodBranch,
 * runs FunctionBloodPressure when a trace completes and posts the outcome to the listener on the
 * main thread, while getBloodPressureInfo feeds a whole array through it. FunctionBloodPressure
 * calls SmoothGraphWithMovingAverage repeatedly to separate the slow pressure from the pulse
 * oscillations and writes every outcome into the shared mResultsFromBloodPressure, which
 * getResults returns. SensorData is the fixed-capacity float buffer passed between these steps.
 */
package com.talvatra.lab_mate;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Sensor_BloodPressure extends Sensor_ComplexFamily
{
    private final EnumSensors m_SensorId;
    private final int m_SensorChannel;
    private final static int SEC_PER_MINUTE = 60;
    /**
     * A sample above this arms the measurement; FunctionBloodPressure also rejects a trace whose
     * peak stays below it.
     */
    private final static double START_BLOOD_PRESSURE_VALUE = 160; //mmHg
    /**
     * Once armed, the first sample below this ends the trace and starts the analysis.
     */
    private final static double StopValue = 40; //mmHg

    /**
     * The systolic point is where the smoothed pulse amplitude, walking left from its maximum,
     * first drops to half the maximum or less.
     */
    private final static double SYSTOLIC_MAX_AMP_RATIO = 0.50;
    /**
     * The diastolic point is where the amplitude, walking right from the maximum, first drops to
     * 60% of it or less.
     */
    private final static double DIASTOLIC_MAX_AMP_RATIO = 0.60;

    /**
     * True between crossing the start value and crossing the stop value.
     */
    private boolean m_StartCalculateBloodPressure;
    private int mAmountOfSamplesEachSecond;
    private Handler handler;

    private SensorData bloodBranch;
    private ResultsFromBloodPressure mResultsFromBloodPressure = new ResultsFromBloodPressure();


    public Sensor_BloodPressure(int SamplesArraySize, int AmountOfSamplesEachSecond, EnumSensors SensorId, int SensorChannel)
    {
        // A non-positive size leaves no buffer, and CalculateBloodPressureInfo then ignores every
        // sample and returns false.
        if (SamplesArraySize>0)
        {
            bloodBranch = new SensorData(SamplesArraySize);
         }
        mAmountOfSamplesEachSecond = AmountOfSamplesEachSecond;
        m_SensorId = SensorId;
        m_SensorChannel = SensorChannel;

    }

    /**
     * Returns true only on the sample that completes a trace, after the analysis ran; the
     * listener, if set, learns the outcome asynchronously.
     */
    boolean CalculateBloodPressureInfo(float CurrSampleVal, int SampleIndex)
    {
        if (bloodBranch != null)
        {
            // setAt also moves the fill mark to SampleIndex, so the processed size becomes
            // SampleIndex + 1; indexes past capacity overwrite the last slot.
            bloodBranch.setAt(SampleIndex, CurrSampleVal);

            // Arming and finishing cannot happen on the same sample, so a trace needs one sample
            // above 160 and a later one below 40.
            if (CurrSampleVal > START_BLOOD_PRESSURE_VALUE
                    && m_StartCalculateBloodPressure==false)
            {
                m_StartCalculateBloodPressure = true;
            }
            else if (CurrSampleVal < StopValue
                    && m_StartCalculateBloodPressure == true
                    && bloodBranch.getProcessedDataSize()>0)
                {
                    m_StartCalculateBloodPressure = false;

                    {
                        // The analysis sees the buffer from index 0, including samples taken
                        // before the pressure first exceeded 160.
                        FunctionBloodPressure(bloodBranch.m_dataArray, bloodBranch.getProcessedDataSize(), mAmountOfSamplesEachSecond);
                        if (sensorSignalsListener != null)
                        {
                            Runnable runnableCode = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sensorSignalsListener.onComplexSensorDataReady(m_SensorId, m_SensorChannel,
                                            mResultsFromBloodPressure.getResult() == EnumSensorResult.ok);
                                }
                            };
                            // Posting to the main looper runs the listener on the main thread; the
                            // result flag is read when the runnable runs, not when it is posted.
                            new Handler(Looper.getMainLooper()).post(runnableCode);
                        }
                    }
                    return true;
                }
        }
        return false;
    }

    /**
     * Feeds samples with their array position as index until one completes a trace; later samples
     * are ignored, and if none completes, the returned object keeps whatever it held before.
     */
    public ResultsFromBloodPressure getBloodPressureInfo(float [] samplesArr, int size)
    {
        int index = 0;
        while (index < size && !CalculateBloodPressureInfo(samplesArr[index], index))
        {
            index++;
        }
        return mResultsFromBloodPressure;

    }

    private boolean FunctionBloodPressure(float mdata[], int dataSize, int samplesPerSec)
    {
        if (mdata != null && dataSize > 0 && mdata.length >= dataSize)
        {
            // Window lengths in samples: 3 s for the baseline, 0.1 s and 0.3 s for the pulse
            // curves; at 100 samples per second these are 300, 10 and 30.
            int SmoothSamplesCount = samplesPerSec * 3;
            int PeakSamplesCount = (int) (samplesPerSec * 0.1);
            int DervSamplesCount = (int) (samplesPerSec * 0.3);

            // Starting Max at 0 leaves MaxIndex at -1 only when no sample is positive, and that
            // case fails the 160 check below.
            double Max = 0;
            int MaxIndex = -1;
            // find the max value
            for (int i = 0; i < dataSize; i++)
            {
                if (mdata[i] > Max)
                {
                    Max = mdata[i];
                    MaxIndex = i;
                }
            }
            if (Max < START_BLOOD_PRESSURE_VALUE)
            {
                mResultsFromBloodPressure.setResult(EnumSensorResult.valueIsNotReachedTheMinRequirment);
                return false;
            }

            // start one second after the found max value
            int index = MaxIndex + samplesPerSec;

            // The copy runs to the processed size, not to the end of the buffer array.
            int BranchSize = dataSize;

            // Both copies start one second past the peak: the first holds pressures, the second
            // the matching absolute sample indexes, used later as times.
            SensorData gtVals_PRESSURE_abs = new SensorData(BranchSize - index);
            SensorData gtValsT_PRESSURE = new SensorData(BranchSize - index);
            SensorData gtVals_PEAK = new SensorData(-1);
            List<Float> peaksList = new ArrayList<>();
            List<Float> timesList = new ArrayList<>();
            List<Float> valleyList = new ArrayList<>();
            SensorData gtVals_AMP = new SensorData(-1);
            SensorData gtVals_AVG_DIFF = new SensorData(-1);
            SensorData gtVals_TIMES = new SensorData(-1);

            // copy the pressure values and their sample indexes
            while (index < BranchSize)
            {
                gtVals_PRESSURE_abs.add_updateMinMax(mdata[index]);
                gtValsT_PRESSURE.add_updateMinMax(index);
                index++;
            }

            // The tail must exceed three baseline windows; at 100 samples per second that is more
            // than 900 samples.
            if (SmoothSamplesCount * 3 >= gtVals_PRESSURE_abs.getProcessedDataSize())
            {
                mResultsFromBloodPressure.setResult(EnumSensorResult.notEnoughSamples);
                return false;
            }

            // subtract the moving average from the source data
            SensorData smoothGraphArr = SmoothGraphWithMovingAverage(gtVals_PRESSURE_abs, SmoothSamplesCount);

            int smoothArraySize = smoothGraphArr.getProcessedDataSize();
            gtVals_AVG_DIFF.resize(smoothArraySize);

            for (int i = 0; i < smoothArraySize; i++)
            {
                // Subtracting the 3-second moving average removes the slowly falling pressure and
                // leaves the pulse oscillations.
                gtVals_AVG_DIFF.add_updateMinMax(gtVals_PRESSURE_abs.get(i) - smoothGraphArr.get(i));
            }

            int halfSmoothSamplesCount = SmoothSamplesCount / 2;
            // Oscillations and times are shifted left by half a baseline window; e.g. 1000 samples
            // at 100 per second keep 1000 - 150 = 850.
            int newSize = gtVals_PRESSURE_abs.getProcessedDataSize() - halfSmoothSamplesCount;
            gtVals_PEAK.resize(newSize);
            gtVals_TIMES.resize(newSize);

            for (int i = 0; i < newSize; i++)
            {
                // gtVals_TIMES[i] is the absolute sample index of gtVals_PEAK[i], so peaks found
                // later map back to the pressure arrays.
                final int i_correct = i + halfSmoothSamplesCount;
                if (i_correct < gtVals_AVG_DIFF.getSize())
                {
                    gtVals_PEAK.add_updateMinMax(gtVals_AVG_DIFF.get(i_correct));
                }
                if (i_correct < gtValsT_PRESSURE.getSize())
                {
                    gtVals_TIMES.add_updateMinMax(gtValsT_PRESSURE.get(i_correct));
                }
            }

            if (PeakSamplesCount * 3 >= gtVals_PEAK.getProcessedDataSize())
            {
                mResultsFromBloodPressure.setResult(EnumSensorResult.checkSize);
                return false;
            }

            // The 0.1 s smoothing removes noise from the oscillations; smoothing that again over
            // 0.3 s gives a broader curve whose turning points mark each beat.
            SensorData peaksSmoothArray = SmoothGraphWithMovingAverage(gtVals_PEAK, PeakSamplesCount);
            SensorData deriveSmoothArray = SmoothGraphWithMovingAverage(peaksSmoothArray, DervSamplesCount);

            // collect peaks and valleys: skip first point - it has no previous one
            index = 1;
            // Alternately walks the broad curve to the end of a rise, recording the fine curve's
            // value and time there as a peak, then to the end of a fall, recording a valley, so
            // peaksList[i] always precedes valleyList[i].
            while (index < peaksSmoothArray.getProcessedDataSize())
            {
                // search for the end of the current rise
                while (index < peaksSmoothArray.getProcessedDataSize() && deriveSmoothArray.get(index) > deriveSmoothArray.get(index - 1))
                {
                    index++;
                }
                if (index >= peaksSmoothArray.getProcessedDataSize())
                {
                    break;
                }
                peaksList.add(peaksSmoothArray.get(index));
                timesList.add(gtVals_TIMES.get(index));

                // search for the end of the current fall
                while (index < peaksSmoothArray.getProcessedDataSize() && deriveSmoothArray.get(index) <= deriveSmoothArray.get(index - 1))
                {
                    index++;
                }
                if (index >= peaksSmoothArray.getProcessedDataSize())
                {
                    break;
                }
                valleyList.add(peaksSmoothArray.get(index));
            }

            //fill ampArray
            int ampSize = valleyList.size();
            // A final peak without a following valley is dropped, so each amplitude pairs a peak
            // with the valley after it; e.g. peak 3.0 and valley -1.5 give 4.5.
            if (peaksList.size() < ampSize)
            {
                ampSize = peaksList.size();
            }
            gtVals_AMP.resize(ampSize);
            for (int i = 0; i < ampSize; i++)
            {
                gtVals_AMP.add_updateMinMax(peaksList.get(i) - valleyList.get(i));
            }

            int smooth_AMP_GraphSize = 10;
            // More than 20 amplitudes, one per beat, are needed before smoothing them over 10.
            if (smooth_AMP_GraphSize * 2 >= gtVals_AMP.getProcessedDataSize())
            {
                mResultsFromBloodPressure.setResult(EnumSensorResult.notEnoughPeaks);
                return false;
            }

            SensorData smoothAMPGraphArr = SmoothGraphWithMovingAverage(gtVals_AMP, smooth_AMP_GraphSize);

            index = 0;
            int MaxAmpIndex = 0;
            double MaxAmpValue = 0;
            // find MaxAmp
            while (index < smoothAMPGraphArr.getProcessedDataSize())
            {
                if (smoothAMPGraphArr.get(index) > MaxAmpValue)
                {
                    MaxAmpValue = smoothAMPGraphArr.get(index);
                    MaxAmpIndex = index;
                }
                index++;
            }

            // search left of the max for the systolic point
            int LeftAmpStart = MaxAmpIndex;
            // Stops at the first amplitude at or below half the maximum, or at index 0; e.g. max
            // 6.0 stops at the first value at or below 3.0.
            while (smoothAMPGraphArr.get(LeftAmpStart) > (MaxAmpValue * SYSTOLIC_MAX_AMP_RATIO))
            {
                LeftAmpStart--;
                if (LeftAmpStart < 0)
                {
                    LeftAmpStart++;
                    break;
                }
            }

            // Amplitude indexes equal peak indexes, so timesList gives the absolute sample index
            // of the systolic point.
            double t1 = timesList.get(LeftAmpStart);

            // search right of the max for the diastolic point
            int RightAmpEnd = MaxAmpIndex;

            // Mirrors the systolic search to the right with a 60% threshold, clamped to the last
            // amplitude.
            while (RightAmpEnd < smoothAMPGraphArr.getProcessedDataSize() && smoothAMPGraphArr.get(RightAmpEnd) > (MaxAmpValue * DIASTOLIC_MAX_AMP_RATIO))
            {
                RightAmpEnd++;
                //if RightAmpEnd now equals graph size we return the end to one before the end
                if (RightAmpEnd >= smoothAMPGraphArr.getProcessedDataSize())
                {
                    RightAmpEnd--;
                    break;
                }
            }

            double t2 = timesList.get(RightAmpEnd);

            // systolic is the smoothed pressure at time t1
            int CurrentSourcePosX = 0;
            // Finds the first copied sample at or after the systolic time; the pressure read there
            // comes from the 3-second moving average, not the raw trace.
            while (gtValsT_PRESSURE.get(CurrentSourcePosX) < t1)
            {
                CurrentSourcePosX++;
            }
            mResultsFromBloodPressure.setSystolic(smoothGraphArr.get(CurrentSourcePosX));

            // diastolic is the smoothed pressure at time t2
            CurrentSourcePosX = 0;
            while (gtValsT_PRESSURE.get(CurrentSourcePosX) < t2)
            {
                CurrentSourcePosX++;
            }
            mResultsFromBloodPressure.setDiastolic(smoothGraphArr.get(CurrentSourcePosX));

            // Mean pressure weights diastolic twice: systolic 120 and diastolic 80 give (120 +
            // 160) / 3 ≈ 93.3.
            mResultsFromBloodPressure.setMAP((mResultsFromBloodPressure.getSystolic()
                    + mResultsFromBloodPressure.getDiastolic() * 2.0) / 3.0);

            // beats per minute from the time span of the ten beats around the max amplitude
            int firstBeatIndex = Math.max(0, Math.min(MaxAmpIndex - 5, timesList.size() - 11));
            // Uses ten beat intervals starting five beats before the maximum amplitude, shifted so
            // eleven beat times fit in timesList.
            float firstBeatTime = timesList.get(firstBeatIndex);
            float samplesPerSecF = samplesPerSec;
            double lastBeatSec = timesList.get(firstBeatIndex + 10) / samplesPerSecF;
            // Times are sample indexes, so dividing by samples per second gives seconds; ten beats
            // times 60 gives 600, e.g. ten beats over 8 s give 75 BPM.
            mResultsFromBloodPressure.setBPM(600.0 / (lastBeatSec - firstBeatTime / samplesPerSecF));
        }
        mResultsFromBloodPressure.setResult(EnumSensorResult.ok);
        return true;
    }

    /**
     * Returns a new array of the source's processed length holding a centered moving average over
     * SmoothFactor rounded down to even, plus one, samples; e.g. 10 gives 11, 3 gives 3.
     */
    private static SensorData SmoothGraphWithMovingAverage(SensorData SourceArr, int SmoothFactor)
    {
        int SignalSamplesHalfNum = SourceArr.getProcessedDataSize();
        SensorData resultArray = new SensorData(SignalSamplesHalfNum);

        for (int i = 0; i < SignalSamplesHalfNum; i++)  // copy the source data
        {
            resultArray.add_updateMinMax(SourceArr.get(i));
        }

        // set the smooth half in graph
        int smoothHalfNum = ( SmoothFactor / 2 ) + 1;
        int smoothFullNum = ( smoothHalfNum * 2) -1;

        // The first full window, source indexes 1 through smoothFullNum, is summed into the cell
        // at its center.
        resultArray.setAt_updateMinMax(smoothHalfNum,0F);

        for (int localIndex = 1; localIndex <= smoothFullNum; localIndex++)
        {
            resultArray.setAt_updateMinMax(smoothHalfNum, resultArray.get(smoothHalfNum) + SourceArr.get(localIndex));
        }


        // smooth the array - from center to actual edge of the graph -
        //Y[i+1] = Y[i] - Shift[prev] + Shift n cuttrent
        for (int j = smoothHalfNum+1; (SourceArr.getProcessedDataSize() - smoothHalfNum)> j; j++)
        {
            // Running sum: each step drops the sample leaving the window and adds the one
            // entering; e.g. at j = 7 with window 11 it drops source[1] and adds source[12].
            resultArray.setAt_updateMinMax( j, (resultArray.get(j-1) - SourceArr.get(j-smoothHalfNum) + SourceArr.get(j+smoothHalfNum-1)) );
        }


        // Divide all cells  by actual smooth Number
        for (int y = 0; y < resultArray.getProcessedDataSize(); y++)
        {
            resultArray.setAt_updateMinMax(y,resultArray.get(y) / (smoothFullNum));
        }

        // set the edges to the value closed to it

        for (int k = 0; k < smoothHalfNum; k++)
        {
            // Both edges, smoothHalfNum cells each, copy the nearest fully averaged value,
            // overwriting the unaveraged cells there.
            resultArray.setAt_updateMinMax( k, resultArray.get(smoothHalfNum));
            if (resultArray.getProcessedDataSize() -1 - smoothHalfNum >= 0)
            resultArray.setAt_updateMinMax((resultArray.getProcessedDataSize() - k -1),resultArray.get(resultArray.getProcessedDataSize() -1 - smoothHalfNum));
        }
        resultArray.setAt_updateMinMax((resultArray.getProcessedDataSize() -1) , (resultArray.get(resultArray.getProcessedDataSize() -2)));

        return resultArray;
    }

    @Override
    public SensorValues getResults()
    {
        return mResultsFromBloodPressure;
    }

    /**
     * Fixed-capacity float buffer in which lastDataIndexOnArray marks the last filled slot, so
     * getProcessedDataSize may be less than getSize, the capacity.
     */
    public static class SensorData
    {
        private float[] m_dataArray;
        /**
         * Min and max start at the opposite extremes so the first tracked value replaces both.
         */
        float m_minSample = MAX_VALUE;
        float m_maxSample = MIN_VALUE;
        private volatile int lastDataIndexOnArray = -1;

        static final  float MAX_VALUE = 9999999F;
        static final  float MIN_VALUE = -9999999F;
        SensorData (int size)
        {
            lastDataIndexOnArray = -1;
            if (size > 0)
            {
                setDataArray(new float[size]);
            }
        }

        private  void setDataArray(float[] mdata)
        {
            m_dataArray = mdata;
        }

        /**
         * Truncates the filled part to end at resizeIndex, writing Float.MAX_VALUE into the
         * dropped slots; a resizeIndex at or past the mark changes nothing.
         */
        public void setSamplesIndex(int resizeIndex)
        {
            if (resizeIndex < lastDataIndexOnArray && lastDataIndexOnArray > -1)
            {
                int index = lastDataIndexOnArray;
                while (index > resizeIndex && index > - 1)
                {
                    m_dataArray[index]=Float.MAX_VALUE;
                    index--;
                }
                lastDataIndexOnArray = index;
            }
        }

        /**
         * Replaces the storage with an empty array of the new capacity, discarding all values but
         * keeping tracked min and max; returns false when allocation fails.
         */
        boolean resize(int size)
        {
            try
            {
                setDataArray(new float[size]);
                lastDataIndexOnArray = -1;
            }
            catch (OutOfMemoryError e)
            {
                return false;
            }
            return true;
        }

        public float get(int index)
        {
            return m_dataArray[index];
        }

        void add_updateMinMax(float val)
        {
            if (add(val))
            {
                if (val < m_minSample)  m_minSample=val;
                if (val > m_maxSample)  m_maxSample=val;
            }
        }


        /**
         * Appends after the fill mark; when full, the value is discarded and false tells
         * add_updateMinMax to skip tracking.
         */
        boolean add(float val)
        {
            if ((lastDataIndexOnArray + 1) < m_dataArray.length)
            {
                m_dataArray[++lastDataIndexOnArray] = val;
                return true;
            }
            return false;
        }

        /**
         * Overwrites a slot without moving the fill mark; an index past capacity writes the last
         * slot, a negative one writes nothing, though min and max still update.
         */
        void setAt_updateMinMax(int index, float val)
        {
            if (val < m_minSample)  m_minSample=val;
            if (val > m_maxSample)  m_maxSample=val;
            if (index>-1)
            {
                m_dataArray[(index < m_dataArray.length) ? index : m_dataArray.length - 1] = val;
            }
        }

        float getMinSampleVal()
        {
            return m_minSample;
        }

        float getMaxSampleVal()
        {
            return m_maxSample;
        }

        /**
         * Unlike setAt_updateMinMax, moves the fill mark to the written slot, so it can grow or
         * shrink the processed size.
         */
        void setAt(int index, float val)
        {
            if (index>-1)
            {
                m_dataArray[(index < m_dataArray.length) ? index : m_dataArray.length - 1] = val;
                lastDataIndexOnArray = (index < m_dataArray.length) ? index : m_dataArray.length - 1;
            }
        }

        public void setMinMaxValues(float minSample, float maxSample)
        {
            m_minSample=minSample;
            m_maxSample=maxSample;
        }


        public void SetAtInit(int index,float val)
        {
            m_dataArray[index] = val;
        }
        public int getSize()
        {
            return m_dataArray.length;
        }

        int getProcessedDataSize()
        {
            return lastDataIndexOnArray + 1;
        }
        /**
         * Shrinks capacity to fixedSampleLen, keeping the first values, only when it is above 1
         * and below the current capacity; the fill mark is left unchanged.
         */
        boolean freeUnusedData(int fixedSampleLen)
        {
            if (fixedSampleLen > 1 && fixedSampleLen < m_dataArray.length)
            {
                float[] new_m_dataArray;
                try
                {
                    new_m_dataArray = new float[fixedSampleLen];
                    System.arraycopy(m_dataArray,0,new_m_dataArray,0, fixedSampleLen);
                    setDataArray(new_m_dataArray);
                }
                catch (OutOfMemoryError e)
                {
                    return false;
                }
                return true;
            }
            return false;
        }

        void delete() { setDataArray(null); }

        public int getLastDataIndexOnArray()
        {
            return lastDataIndexOnArray;
        }

        public void setLastDataIndexOnArray(int lastDataIndexOnArray)
        {
            this.lastDataIndexOnArray = lastDataIndexOnArray;
        }
    }




}
