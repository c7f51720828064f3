/*
 * Plays one local or streamed video inside a slide, with a thumbnail shown before playback and a
 * child media-controller fragment for the controls. onCreateView inflates the views, wires the
 * player callbacks, attaches or reuses the controller, then loads the file path from the
 * "properties" argument and may start playback. All live instances share a static synchronized
 * list, so starting one pauses every other one through otherVideoStartedPlaying. startPlaying,
 * setFragmentProperties and stopAllInstances use the views and controller, so they need
 * onCreateView to have run first.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.talvatra.libuifragments.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fragment_UI_Video extends Fragment_UI_abstractVideo implements Fragment_UI_abstractVideo.IinternalVideosManagement {

    /**
     * Fragments are added here in onCreateView and removed in onDestroyView. Starting one video walks
     * this list to pause every other fragment.
     */
    private static List<Fragment_UI_Video> list_VideoFrags = Collections.synchronizedList(new ArrayList<Fragment_UI_Video>());

    /**
     * Passed to a newly created controller under the "dto" argument key.
     */
    private static final int DEFAULT_CONTROLLER_TIME_OUT = 3000;


    View containerView;
    private Fragment_mediaController fragmentMediaController;
    private VideoView mVideoView;
    private ImageView mThumbnailView;
    private UI_Element_VideoView_Properties mVideoViewProps;
    /**
     * Only read inside onCreateView, and only when the fragment has an arguments bundle, so
     * setAutoPlay must be called before the view is created.
     */
    private boolean isAutoPlay;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Register on list of active video fragments
        list_VideoFrags.add(this);

        this.containerView = inflater.inflate(R.layout.view_video_view_layout, container, false);

        mThumbnailView = containerView.findViewById(R.id.videoThumbnailContainer);
        // Tapping the thumbnail is the manual way to start playback.
        mThumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlaying();
            }
        });
        mVideoView = containerView.findViewById(R.id.videoView1);
        // Once the media is prepared, the controller gets the real duration and its pause button
        // is enabled.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                fragmentMediaController.setDuration(mp.getDuration());
                fragmentMediaController.setPauseBtnEnabled(true);
            }
        });
        // At the end of playback the controller goes back to its initial state.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                fragmentMediaController.reset();
            }
        });
        // Returning true consumes every touch event, so only this listener reacts, and only on
        // finger release: a playing video gets the controller's default show(), a paused one gets
        // show(0).
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mVideoView.isPlaying())
                        fragmentMediaController.show();
                    else
                        fragmentMediaController.show(0);
                }
                return true;
            }
        });

        FragmentManager fm = getChildFragmentManager();
        // A controller that the child manager restored is reused, with this view's VideoView.
        Fragment restoredController = fm.findFragmentById(R.id.layout_video_controls_container);
        if (restoredController instanceof Fragment_mediaController) {
            fragmentMediaController = (Fragment_mediaController) restoredController;
            fragmentMediaController.setVideoContorl(mVideoView);
        } else {
            // A fresh controller is given the timeout and this VideoView before being added to the
            // container.
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentMediaController = new Fragment_mediaController();
            Bundle args = new Bundle();
            args.putInt("dto", DEFAULT_CONTROLLER_TIME_OUT);
            fragmentMediaController.setArguments(args);
            fragmentMediaController.setVideoContorl(mVideoView);
            fragmentTransaction.add(R.id.layout_video_controls_container, fragmentMediaController, null);
            fragmentTransaction.commit();
            // Very important line!!
            fm.executePendingTransactions();
        }

         // With no arguments, neither the properties nor either autoplay source is read. Autoplay
         // starts if either the bundle flag or the setter flag is true.
         final Bundle bundle = getArguments();
        if (bundle != null) {
            mVideoViewProps = bundle.getParcelable("properties");
            if (mVideoViewProps != null) {
                setFragmentAccordingToProps();
            }

            // Auto Play fragment? get param!
            if (bundle.getBoolean(bundleKey_autoPlay) || isAutoPlay)
                startPlaying();
        }

        return containerView;
    }

    /**
     * The thumbnail is hidden and the other videos are paused before start(), so only one instance
     * plays at a time.
     */
    private void startPlaying()
    {
        showThumbnail(false);
        prepareVideoFragToPlay(true);
        mVideoView.start();
    }
    public void setAutoPlay(boolean isAutoPlay)
    {
        this.isAutoPlay = isAutoPlay;
    }

    @Override public void onDestroyView () {
        // Removal also runs in onDestroy; the second remove finds nothing and leaves the list
        // unchanged.
        list_VideoFrags.remove(this);
        super.onDestroyView();
    }

    @Override public void onDestroy () {
        list_VideoFrags.remove(this);
        super.onDestroy();
    }

    /**
     * Counts instances registered in onCreateView and not yet removed.
     */
    public static int getVideosCount()
    {
        return list_VideoFrags==null? 0 : list_VideoFrags.size();
    }

    public UI_Element_VideoView_Properties getGraphProps() {
        return mVideoViewProps;
    }

    @Override
    public int getElementId()
    {
        return mVideoViewProps.getElementId();
    }


    /**
     * Any other properties type is rejected before the field is changed, so a failed call leaves
     * the previous properties in place.
     */
    @Override
    public void setFragmentProperties(final UI_Element_Properties videoFragmentProps) {
        if (!(videoFragmentProps instanceof UI_Element_VideoView_Properties))
            throw new ClassCastException("properties must be of type UI_Element_VideoView_Properties");

        mVideoViewProps = (UI_Element_VideoView_Properties) videoFragmentProps;
        setFragmentAccordingToProps();
    }

    // Actually set fragment elements according to what is received as arguments
    private void setFragmentAccordingToProps()
    {
        String videoUrl = mVideoViewProps.getFilePath();
        videoMainLoad(videoUrl);
    }
    private void setVideoThumbnail(String localFile)
    {
        // ThumbnailUtils returns null when it cannot read a frame, which leaves the ImageView
        // without an image.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(localFile, MediaStore.Images.Thumbnails.MINI_KIND);
        mThumbnailView.setImageBitmap(thumb);
    }

    /**
     * Both branches set the same URI. Only a path that exists on disk, such as a file in app
     * storage, also gets a thumbnail; an http URL fails File.exists() and gets none.
     */
    private void videoMainLoad(String movieUrl){
        File movieFile = new File(movieUrl);
        if (movieFile.exists()) {
            mVideoView.setVideoURI(Uri.parse(movieUrl));
            setVideoThumbnail(movieUrl);
        } else {
            mVideoView.setVideoURI(Uri.parse(movieUrl));
        }
    }


    /**
     * Pauses rather than stops, so the position is kept; the video view is hidden and the
     * thumbnail shown until prepareVideoFragToPlay makes it visible again.
     */
    @Override
    public void otherVideoStartedPlaying()
    {
        showThumbnail(true);
        mVideoView.pause();
        fragmentMediaController.hide();
        mVideoView.setVisibility(View.INVISIBLE);
    }

    private void showThumbnail(boolean show)
    {
        if (show)
            mThumbnailView.setVisibility(View.VISIBLE);
        else
            mThumbnailView.setVisibility(View.GONE);
    }

    /**
     * The external listener hears about the start before the other fragments are paused. true
     * gives the controller its default show(), false gives show(0); startPlaying always passes
     * true.
     */
    private void prepareVideoFragToPlay(boolean isStartingPlay) {
        if (hasVideosManagementListener()) {
            getVideosManagementListener().onVideoInitiated(this);
        }

        //pause all other videos!
        for (Fragment_UI_Video frag : list_VideoFrags) {
            // The starting fragment is skipped so it is not paused by its own start.
            if (frag != this) {
                frag.otherVideoStartedPlaying();
            }
        }
        mVideoView.setVisibility(View.VISIBLE);
        if (isStartingPlay) {
            fragmentMediaController.show();
        }
        else  {
            fragmentMediaController.show(0);
        }

    }

    /**
     * No instance is skipped, so every registered video ends up paused with its thumbnail showing.
     */
    public static void stopAllInstances() {
        if (list_VideoFrags != null) {
            for (Fragment_UI_Video frag : list_VideoFrags) {
                frag.otherVideoStartedPlaying();
            }
        }
    }

}
