/*
 * Estimates heart rate from the camera: with the torch on, the average red level of each preview
 * frame is fed as one sample into a peak-detecting state machine whose counters live in inherited
 * fields. startInternalHeartRateExperiment opens and configures camera 0 and installs a preview
 * callback that computes the red reading, stores a voltage and calls CalcLabMateHeartRateAnalog.
 * getLastBpmValue and getLastVoltageValue read the values that the callback leaves in shared
 * fields. stopInternalHeartRateExperiment stops the frames and releases the camera and the
 * texture.
 */
package com.talvatra.lab_mate;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import java.io.IOException;
import java.util.List;

class InternalHeartRate extends Sensor_HeartRate
{
    private Camera mCamera = null;
    private Camera.PreviewCallback mPreviewCallback = null;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Set on each preview frame, and set to zero whenever the reading is 200 or less.
     */
    private float mLastVoltageValue = (float) 0.0;
    private Camera.Size mPreviewMinSize = null;
    private static final String TAG = InternalHeartRate.class.getCanonicalName();

    InternalHeartRate(float interval)
    {
        super(interval);
    }

    /**
     * With arrayIndex 1, time is a raw reading scaled by 3/4096, so 2048 gives 1.5. Otherwise time
     * is a signal sample, and the current heart rate is returned.
     */
    public float CalcLabMateHeartRateAnalog(double time, int arrayIndex)
    {
        if (arrayIndex == 1) // convert the raw reading to voltage
        {
            return (time == 0) ? 0: (((float) time) * 3.0F / 4096.0F);
        }
        else // process the heart rate
        {
            double PreviousSampleTime = m_CurrentSampleTime;
            m_CurrentSampleTime = System.currentTimeMillis();
            ++m_CurrentSampleIndex;
            // Drops all peaks and restores the default rate when the newest stored peak is older
            // than m_DeadTime seconds, so a lost signal does not keep reporting the old rate.
            if ((m_NumOfPeaks > 0) && (m_CurrentSampleTime - m_lastPeakTime[(m_CyclicBufferIndex + AVGPERIOD - 1) % AVGPERIOD] > m_DeadTime * 1000))
            {
                m_NumOfPeaks = 0;                       // Reset peak counter
                m_CyclicBufferIndex = 0;
                for (int index = 0; index < 100; ++index)
                    m_lastPeakTime[index] = m_CurrentSampleTime;
                m_MinVal = 0;
                m_LatestHR = m_DefaultValue;            // Reset heartrate
            }
            double PreviousFilteredValue = m_CurrentFilterdValue;

            // Exponential smoothing blends each sample into the previous filtered value using the
            // decay and input factors.
            m_CurrentFilterdValue = m_DecayFactor * PreviousFilteredValue + m_InputFactor * time;

            switch(m_hrState)
            {
                case en_lookingForPeak:

                    // The signal started to fall, so the previous sample was a peak
                    if (m_CurrentFilterdValue <= PreviousFilteredValue)
                    {
                        m_LastPeakIndex = m_CyclicBufferIndex - 1;
                        if (m_LastPeakIndex < 0) // Takes care of the roll-over to the last position
                            m_LastPeakIndex = 99;
                        // A peak counts only if it comes more than 500 ms after the previous
                        // stored peak and rises more than m_THR above the last minimum, which
                        // rejects noise and double counts.
                        if ((PreviousSampleTime - m_lastPeakTime[m_LastPeakIndex] > 500) && (PreviousFilteredValue - m_MinVal) >  m_THR)
                        {
                            ++m_NumOfPeaks;
                            m_lastPeakTime[m_CyclicBufferIndex] = PreviousSampleTime;
                            ++m_CyclicBufferIndex;
                            if (m_CyclicBufferIndex >= 100)
                                m_CyclicBufferIndex = 0;
                            if(m_NumOfPeaks - m_MinPulses >= 100)
                            {
                                m_LatestHR =  6000 * 990 / (PreviousSampleTime - m_lastPeakTime[m_CyclicBufferIndex]);
                            }
                            else if(m_NumOfPeaks > m_MinPulses)
                            {
                                // The rate is the number of peaks counted past m_MinPulses per
                                // elapsed minute; for example, 4 such peaks over 3000 ms give
                                // 4*60000/3000 = 80 bpm.
                                m_LatestHR =  (m_NumOfPeaks - m_MinPulses) * 60000 /
                                        (PreviousSampleTime - m_lastPeakTime[m_MinPulses - 1]);
                            }
                        }

                        m_hrState = EnumHeartRateState.en_lookingForMin;
                    }
                    break;

                case en_lookingForMin:

                    if(m_CurrentFilterdValue > PreviousFilteredValue)
                    {
                        m_hrState = EnumHeartRateState.en_lookingForPeak;
                        m_MinVal = PreviousFilteredValue;

                        // The threshold follows one fifth of the swing; for example, m_MaxPeak 100
                        // and minimum 60 give 8, which is under 10 and so becomes 5.
                        if(m_MaxPeak > m_MinVal)
                            m_THR = (m_MaxPeak - m_MinVal)/ 5;
                        if(m_THR < 10)
                            m_THR = 5;
                    }
                    break;
            }
            // Truncates toward zero, so 79.9 is stored and returned as 79.
            m_LatestHR = (int) m_LatestHR;      // no floats
            return (float) m_LatestHR;
        }
    }

    int getLastBpmValue()
    {
        return (int) m_LatestHR;
    }

    float getLastVoltageValue()
    {
        return mLastVoltageValue;
    }

    /**
     * Returns false if camera 0 cannot be opened or the preview texture cannot be attached; a
     * camera that is already open is reused.
     */
    boolean startInternalHeartRateExperiment()
    {
        if (mCamera == null)
        {
            try
            {
                mCamera = Camera.open(0);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return false;
            }
            if (mCamera == null)
                return false;
        }

        Camera.Parameters params = mCamera.getParameters();
        // The smallest frame size leaves the fewest pixels to sum per frame; the last listed fps
        // range is applied after it.
        mPreviewMinSize = getSmallestPreviewSize(params);
        params.setPreviewSize(mPreviewMinSize.width , mPreviewMinSize.height);
        List<int[]> fpsList = params.getSupportedPreviewFpsRange();
        if (fpsList.size() > 0)
            params.setPreviewFpsRange(fpsList.get(fpsList.size() -1)[0], fpsList.get(fpsList.size() -1)[1]);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        // NV21 holds the Y plane first and then interleaved V/U pairs, which is the layout
        // decodeYUV420SPtoRedSum reads.
        params.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(params);
        // An offscreen texture lets the preview run without any visible view.
        SurfaceTexture st = new SurfaceTexture(10);
        mSurfaceTexture = st;
        try
        {
            mCamera.setPreviewTexture(st);
        }
        catch (IOException e)
        {
            return false;
        }

        mPreviewCallback = new Camera.PreviewCallback()
        {
            public void onPreviewFrame(byte[] pixels, Camera camera)
            {
                if (pixels == null)
                    return;
                int CameraReading = decodeYUV420SPtoRedAvg(pixels, mPreviewMinSize.width, mPreviewMinSize.height);
                // For example, a reading of 4080 stores about 2.99.
                mLastVoltageValue = ((CameraReading > 200) ? ((float) CameraReading * 3.0F /
                        4096.0F) : (float)0);
                // Index 0 selects the heart-rate branch.
                CalcLabMateHeartRateAnalog(CameraReading,0);
                Log.i("HEART", String.valueOf(CameraReading));
            }
        };

        mCamera.setPreviewCallback(mPreviewCallback);
        mCamera.startPreview();
        return true;
    }

    private void releaseCameraAndPreview()
    {
        if (mCamera != null)
        {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Releases any camera already held before opening id, and returns true only when open returned
     * a camera.
     */
    private boolean safeCameraOpen(int id)
    {
        boolean qOpened = false;
        try
        {
            releaseCameraAndPreview();
            mCamera = Camera.open(id);
            qOpened = (mCamera != null);
        }
        catch (Exception e)
        {
            Log.e(TAG, "failed to open Camera");
            e.printStackTrace();
        }
        return qOpened;
    }

    void stopInternalHeartRateExperiment()
    {
        if (mCamera != null)
        {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;

        }
        mPreviewCallback = null;
        if (mSurfaceTexture != null)
        {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Picks the size with the smallest width*height; on a tie the earlier entry is kept, and null
     * is returned if no size is listed.
     */
    private Camera.Size getSmallestPreviewSize(Camera.Parameters parameters)
    {
        Camera.Size result = null;
        for (Camera.Size size: parameters.getSupportedPreviewSizes())
        {
            if ((size.width <= Integer.MAX_VALUE) && (size.height <= Integer.MAX_VALUE))
            {
                if (result == null || size.width * size.height < (result.width * result.height))
                    result = size;
            }
        }
        return result;
    }

    static int decodeYUV420SPtoRedAvg(byte[] pFrame, int width, int height)
    {
        if (pFrame == null)
            return 0;
        // Divides by a sixteenth of the pixel count, so the result is 16 times the mean red value;
        // a frame that is all 255 gives 4080.
        return (decodeYUV420SPtoRedSum(pFrame, width, height)/(width*height/16));
    }

    private static int decodeYUV420SPtoRedSum(byte[] pFrame, int width, int height)
    {
        if (pFrame == null)
            return 0;

        final int frameSize = width * height;
        int sum = 0;

        for (int j = 0, yp = 0; j < height; j++)
        {
            // Each pair of rows shares one chroma row placed after the Y plane, and the V byte
            // comes first in each pair.
            int uvp = frameSize + (j >> 1) * width, v = 0;
            for (int i = 0; i < width; i++, yp++)
            {
                int y = (0xff & ((int) pFrame[yp])) - 16;
                if (y < 0)
                    y = 0;
                if ((i & 1) == 0)
                {
                    v = (0xff & pFrame[uvp]) - 128;
                    uvp += 2;
                }

                // Fixed-point YUV-to-red conversion with coefficients scaled by 1024, clamped to
                // 18 bits. The shift and mask below keep its top 8 bits, that is r >> 10, giving a
                // red value from 0 to 255.
                int r = (1192 * y + 1634 * v);
                if (r < 0) r = 0; else if (r > 262143)
                    r = 262143;
                sum += (((r << 6) & 0xff0000) >> 16) & 0xff;
            }
        }
        return sum;
    }

}
