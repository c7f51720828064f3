package com.talvatra.lab_mate;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Heart rate from the camera: a fingertip on the lens with the torch lit. Each preview frame gives
 * the mean red level, which is the voltage view and feeds InternalHeartRate's peak detection for
 * the bpm view. The preview is shown on the surface set by setSurfaceView, or on an off-screen
 * texture when there is none.
 */
public class InternalHeartRateV2
{
    private static SurfaceView sPreviewSurfaceView = null;

    private final InternalHeartRate mHeartRateCalculator;
    private Camera mCamera = null;
    private Camera.Size mPreviewSize = null;
    private float mLastVoltageValue = 0.0f;

    InternalHeartRateV2(float timeInterval)
    {
        mHeartRateCalculator = new InternalHeartRate(timeInterval);
    }

    /**
     * The surface the camera preview is shown on while measuring.
     */
    public static void setSurfaceView(SurfaceView surfaceView)
    {
        sPreviewSurfaceView = surfaceView;
    }

    float getLastBpmValue()
    {
        return mHeartRateCalculator.getLastBpmValue();
    }

    float getLastVoltageValue()
    {
        return mLastVoltageValue;
    }

    /**
     * Opens the back camera with the torch on and starts the preview.
     * @return false if the camera cannot be opened or given a preview surface
     */
    boolean startInternalHeartRateExperiment()
    {
        if (mCamera == null)
        {
            try
            {
                mCamera = Camera.open(0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            if (mCamera == null)
                return false;
        }

        Camera.Parameters params = mCamera.getParameters();
        mPreviewSize = getSmallestPreviewSize(params);
        if (mPreviewSize != null)
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        List<int[]> fpsList = params.getSupportedPreviewFpsRange();
        // The last range is the highest one in the list's order.
        if (fpsList != null && fpsList.size() > 0)
            params.setPreviewFpsRange(fpsList.get(fpsList.size() - 1)[0], fpsList.get(fpsList.size() - 1)[1]);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        // NV21 is the interleaved YUV 4:2:0 layout the red decoder reads.
        params.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(params);
        mPreviewSize = mCamera.getParameters().getPreviewSize();

        try
        {
            SurfaceView surfaceView = sPreviewSurfaceView;
            SurfaceHolder holder = (surfaceView != null) ? surfaceView.getHolder() : null;
            if (holder != null && holder.getSurface() != null && holder.getSurface().isValid())
            {
                mCamera.setPreviewDisplay(holder);
            }
            else
            {
                mCamera.setPreviewTexture(new SurfaceTexture(10));
            }
        }
        catch (IOException e)
        {
            stopInternalHeartRateExperiment();
            return false;
        }

        mCamera.setPreviewCallback(new Camera.PreviewCallback()
        {
            public void onPreviewFrame(byte[] pixels, Camera camera)
            {
                if (pixels == null || mPreviewSize == null)
                    return;
                int cameraReading = InternalHeartRate.decodeYUV420SPtoRedAvg(pixels, mPreviewSize.width, mPreviewSize.height);
                // Readings of 200 or less (no finger on the lens) report 0 V.
                mLastVoltageValue = (cameraReading > 200) ? ((float) cameraReading * 3.0F / 4096.0F) : 0.0f;
                mHeartRateCalculator.CalcLabMateHeartRateAnalog(cameraReading, 0);
            }
        });
        mCamera.startPreview();
        return true;
    }

    void stopInternalHeartRateExperiment()
    {
        if (mCamera != null)
        {
            mCamera.stopPreview();
            // Clear the callback before release so no frame reaches a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private static Camera.Size getSmallestPreviewSize(Camera.Parameters parameters)
    {
        Camera.Size result = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null)
            return null;
        for (Camera.Size size : sizes)
        {
            if (result == null || size.width * size.height < (result.width * result.height))
                result = size;
        }
        return result;
    }
}
