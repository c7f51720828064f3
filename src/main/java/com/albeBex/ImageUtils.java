package com.albeBex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Binds a new width x height bitmap to the canvas, so the canvas draws into a blank bitmap of
     * the new size. Returns that bitmap; the caller keeps it in place of the old one, which is left
     * to the garbage collector.
     */
    public static Bitmap attachBitmapToCanvas(Bitmap bitmap, Canvas canvas, int width, int height){
    	bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	canvas.setBitmap(bitmap);
    	return bitmap;
    }

    /**
     * Decodes the image file scaled down to about the requested size. Null when the file can't be
     * read as an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight){
    	// First decode with inJustDecodeBounds=true to check dimensions
    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(path, options);

    	if(options.outWidth == 0)
    		return null;

    	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    	// Decode bitmap with inSampleSize set
    	options.inJustDecodeBounds = false;
    	return BitmapFactory.decodeFile(path, options);
    }

    /**
     * As decodeSampledBitmapFromFile, from a stream. The stream is read twice (bounds, then the
     * image), so a stream without mark/reset is wrapped in a BufferedInputStream.
     */
    public static Bitmap decodeSampledBitmapFromInputStream(InputStream inputStream, int reqWidth, int reqHeight){
    	InputStream is = inputStream.markSupported() ? inputStream : new BufferedInputStream(inputStream);
    	is.mark(Integer.MAX_VALUE);

    	final BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeStream(is, null, options);

    	if(options.outWidth == 0)
    		return null;

    	try {
    		is.reset();
    	} catch (IOException e) {
    		e.printStackTrace();
    		return null;
    	}

    	options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

    	options.inJustDecodeBounds = false;
    	return BitmapFactory.decodeStream(is, null, options);
    }

    /**
     * 1 when the image already fits; otherwise the ratio of the image's shorter side to the
     * requested one, rounded.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
    	final int height = options.outHeight;
    	final int width = options.outWidth;
    	int inSampleSize = 1;

    	if (height > reqHeight || width > reqWidth) {
    		if(width > height) {
    			inSampleSize = Math.round((float) height / (float) reqHeight);
    		} else {
    			inSampleSize = Math.round((float) width / (float) reqWidth);
    		}
    	}
    	return inSampleSize;
    }
}
