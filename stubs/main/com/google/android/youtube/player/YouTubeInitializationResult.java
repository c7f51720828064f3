// Stand-in for the YouTube Android Player API (not served): the stand-in never fails to initialize,
// so only the result the app names is here.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING
}
