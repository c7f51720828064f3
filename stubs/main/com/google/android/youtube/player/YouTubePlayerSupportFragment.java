// Stand-in for the YouTube Android Player API (not served), no network: an androidx Fragment whose player
// reports initialization and player state (loading, loaded, started) to its listeners on the main looper.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Hands the listener a player once the fragment is created, whichever of initialize and onCreate
 * comes first, and the player posts its state callbacks to the main looper; the developer key is
 * ignored and initialization never fails.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.OnInitializedListener mInitListener;
    private boolean mCreated;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /** Reports success once the fragment is created (at once when it already is). */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        mInitListener = listener;
        if (mCreated) {
            reportInitialized();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCreated = true;
        if (mInitListener != null) {
            reportInitialized();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    private void reportInitialized() {
        final YouTubePlayer.OnInitializedListener listener = mInitListener;
        mInitListener = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(mHandler), false);
            }
        });
    }

    /** Loading a video reports loading and loaded; play reports the video started. */
    private static final class Player implements YouTubePlayer {
        private final Handler mHandler;
        private PlayerStateChangeListener mListener;

        Player(Handler handler) {
            mHandler = handler;
        }

        /**
         * Reports loading and loaded but not video started, whereas the YouTube player's loadVideo
         * also starts playback; here only play reports it.
         */
        @Override
        public void loadVideo(final String videoId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onLoading();
                    }
                    if (mListener != null) {
                        mListener.onLoaded(videoId);
                    }
                }
            });
        }

        @Override
        public void play() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onVideoStarted();
                    }
                }
            });
        }

        @Override
        public void pause() {
        }

        @Override
        public void release() {
            mListener = null;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mListener = listener;
        }
    }
}
