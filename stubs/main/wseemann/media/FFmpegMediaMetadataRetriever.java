// Stand-in for wseemann's FFmpegMediaMetadataRetriever (its FFmpeg native code can't load on the JVM):
// the members the app calls, handed on to android.media.MediaMetadataRetriever.
package wseemann.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public class FFmpegMediaMetadataRetriever {

    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    public FFmpegMediaMetadataRetriever() {
    }

    /** @throws IllegalArgumentException if the path is invalid */
    public void setDataSource(String path) throws IllegalArgumentException {
        mRetriever.setDataSource(path);
    }

    /** FFmpeg's string keys; "duration" (ms) is MediaMetadataRetriever's METADATA_KEY_DURATION. Null for any other key. */
    public String extractMetadata(String key) {
        if ("duration".equals(key)) {
            return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
        return null;
    }

    /** option: the same OPTION_* numbers as MediaMetadataRetriever (3 = OPTION_CLOSEST). */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        return mRetriever.getFrameAtTime(timeUs, option);
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }
}
