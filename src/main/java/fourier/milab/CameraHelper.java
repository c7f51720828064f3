package fourier.milab;

import android.hardware.Camera;

import java.io.File;
import java.util.List;

/**
 * Camera helpers of the video view (VideoSync): opening the camera, choosing its preview size and
 * naming the recorded file.
 */
class CameraHelper
{
	static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * A preview size counts as the same shape as the view when the width/height ratios differ by
	 * no more than this.
	 */
	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * The first back-facing camera, or null when the device has none.
	 */
	static Camera getDefaultCameraInstance()
	{
		return Camera.open();
	}

	/**
	 * The size of the view's shape whose height is closest to the view's height; when no size has
	 * the view's shape, the size whose height is closest, whatever its shape.
	 */
	static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h)
	{
		if (sizes == null)
			return null;
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * For MEDIA_TYPE_VIDEO the file the video view plays back after a run: the external data
	 * folder, the current folder name with its suffix, ".mp4". Null for any other type.
	 */
	static File getOutputMediaFile(int type)
	{
		if (type != MEDIA_TYPE_VIDEO)
			return null;
		File mediaStorageDir = new File(CDataManager.filesExternallFolderPath);
		if (!mediaStorageDir.exists())
			mediaStorageDir.mkdirs();
		return new File(CDataManager.filesExternallFolderPath + VideoSync.getCurrentFolderName() + ".mp4");
	}
}
