// Stand-in for the YouTube Android Player API (not served): the thumbnail loader interface with the
// members the app calls; YouTubeThumbnailView hands out the implementation.
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

    void setVideo(String videoId);

    void release();
}
