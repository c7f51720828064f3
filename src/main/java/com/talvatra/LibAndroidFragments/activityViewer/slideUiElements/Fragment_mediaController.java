/*
 * A fragment that shows a play/pause button, a seek bar and elapsed and total time labels, and
 * drives either an attached MediaPlayer or a MediaPlayerControl. When both are attached, the
 * MediaPlayer wins in every forwarding method except seekTo, which reaches both. A Handler holding
 * a weak reference to the fragment runs two messages. One refreshes progress and reschedules
 * itself while the controller is showing and not being dragged. The other hides the view once the
 * timeout given to show has passed. setDuration and setPauseBtnEnabled touch views built in
 * onCreateView, so they must not be called before it.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvatra.libuifragments.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class Fragment_mediaController extends Fragment implements MediaController.MediaPlayerControl {
	private View containerView; 
	/**
	 * Argument key; its int value replaces the default fade timeout, in milliseconds, when
	 * onCreateView runs.
	 */
	public static final String bundleKey_defaultTimeOut = "dto";

	private MediaPlayer mPlayer;
	private MediaController.MediaPlayerControl mVideoControl;
	/**
	 * Milliseconds the controller stays visible after show; 0 means it never fades on its own and
	 * is not hidden when first created.
	 */
	private int sDefaultTimeout = 3000;
	private boolean mShowing;
	private boolean mDragging;
	/**
	 * Lower bound in milliseconds for the delay between two progress refreshes.
	 */
	private static final int SHOW_PROGRESS_MINIMAL_INTERVAL = 200;
	private ImageButton mPauseButton;
	private SeekBar mProgress;
	private TextView mEndTime, mCurrentTime;
	/**
	 * stringForTime clears this builder before each format, so one builder and formatter serve
	 * every call.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;
	private static final int MSG_FADE_OUT = 1;
	private static final int MSG_SHOW_PROGRESS = 2;

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read before inflation so the initial hide decision below already uses the
		// supplied timeout.
		Bundle bundle = getArguments();

		if(bundle != null){
			sDefaultTimeout = bundle.getInt(bundleKey_defaultTimeOut, sDefaultTimeout);
		}

		containerView = inflater.inflate(R.layout.view_media_controller, container, false);
        mPauseButton = (ImageButton) containerView.findViewById(R.id.btn_playPause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The player is checked first, matching the precedence of the forwarding methods.
            	if(mPlayer != null){
        			if (mPlayer.isPlaying()) {
        				pause();
        			} else {
        				start();
        			}
        			updatePausePlay();
            	}else{
            		if(mVideoControl != null){
            			if (mVideoControl.isPlaying()) {
            				pause();
            			} else {
            				start();
            			}
            			updatePausePlay();                		
            		}
            	}
				// Every click shows the controller again and restarts its fade timer.
				show(sDefaultTimeout);                
            }
        });
        // The button stays disabled until the owner calls setPauseBtnEnabled(true).
        setPauseBtnEnabled(false);
        
        mProgress = (SeekBar) containerView.findViewById(R.id.seekBar_mediaprogress);
        mProgress.setOnSeekBarChangeListener(mSeekListener);

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mEndTime = (TextView) containerView.findViewById(R.id.textView_mediaEnd);
        mCurrentTime = (TextView) containerView.findViewById(R.id.textView_mediaProgress);
        mCurrentTime.setText(stringForTime(0));
        // A max of 0 tells setProgress to adopt the real duration the first time one is known.
        setDuration(0);

        // With a nonzero timeout the controller starts hidden; with 0 it stays visible, though
        // mShowing remains false until show is called.
        if(sDefaultTimeout != 0){
        	hide();
        }
		return containerView;
	}

	@Override
	public void onDestroyView() {
		// Dropping pending messages keeps fades and refreshes from touching the view after it is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		mShowing = false;
		super.onDestroyView();
	}

	/**
	 * Chooses the icon from the current playing state; with no source attached the icon is left
	 * unchanged.
	 */
	private void updatePausePlay() {
		if(mPlayer != null){
			if (mPlayer.isPlaying()) {
				mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
			}
			else {
				mPauseButton.setImageResource(R.drawable.icon_media_controller_play);
			}
		}else if(mVideoControl != null){
			if (mVideoControl.isPlaying()) {
				mPauseButton.setImageResource(R.drawable.icon_media_controller_pause);
			}
			else {
				mPauseButton.setImageResource(R.drawable.icon_media_controller_play);
			}
		}
	}

	public void setMediaPlayer(MediaPlayer player) {
		mPlayer = player;
	}

	public void setVideoContorl (MediaController.MediaPlayerControl playerControl) {
		mVideoControl = playerControl;
	}

	public void setDefaultFadeTimeOut(int fadeOutMs) {
		this.sDefaultTimeout = fadeOutMs;
	}
	
	/**
	 * The value is used both as the seek bar maximum and as the end label.
	 */
	public void setDuration (int endDurationMs) {
        mProgress.setMax(endDurationMs);
		mEndTime.setText(stringForTime(endDurationMs));		
	}

	public void setPauseBtnEnabled(boolean isEnabled) {
		mPauseButton.setEnabled(isEnabled);
	}
	
	/**
	 * Example: 3725000 ms gives 3725 s, so 1:02:05; 65000 ms gives 01:05.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
				: mFormatter.format("%02d:%02d", minutes, seconds).toString();
	}
	
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour timeout keeps the controller up while dragging, and stopping the refresh
			// loop keeps polling from moving the thumb under the finger.
			show(3600000);
			mDragging = true;
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
		}
		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			setProgress();
			updatePausePlay();
			show(sDefaultTimeout);
			// Restarts the refresh loop that was stopped when the drag began.
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);
		}
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
			// Only user moves seek, so the seek bar updates made by setProgress do not feed back
			// into the player.
			if(fromuser){
				seekTo(progress);
				if(mCurrentTime != null){
					mCurrentTime.setText(stringForTime(progress));
				}
			}
		}
	};
	
	/**
	 * Built with the fragment; the no-argument Handler constructor binds it to the Looper of the
	 * constructing thread.
	 */
	MediaControllerHandler mHandler = new MediaControllerHandler(this);
	  
	static class MediaControllerHandler extends Handler {
	    /**
	     * A weak reference keeps queued messages from holding the fragment in memory.
	     */
	    private final WeakReference<Fragment_mediaController> mFragment; 
	 
	    MediaControllerHandler(Fragment_mediaController fragment) { 
	        mFragment = new WeakReference<Fragment_mediaController>(fragment); 
	    } 
	 
	    @Override 
	    public void handleMessage(Message msg) { 
	    	Fragment_mediaController fragment = mFragment.get(); 
	        if (fragment != null) { 
	        	fragment.handleMessage(msg); 
	        } 
	    } 
	}
	
	void handleMessage(Message msg){
		int pos;
        switch (msg.what) {
            case MSG_FADE_OUT:
                hide();
                break;
            case MSG_SHOW_PROGRESS:
                pos = setProgress();
                // The loop ends when the controller is hidden or a drag is in progress; show and
                // onStopTrackingTouch start it again.
                if (!mDragging && mShowing) {
                    Message message = mHandler.obtainMessage(MSG_SHOW_PROGRESS);
                    // Aims just past the next whole second: pos 2300 gives 700 ms; pos 2950 gives
                    // 50, raised to 200.
                    int msgDelay = Math.max(SHOW_PROGRESS_MINIMAL_INTERVAL, 1000 - ( pos % 1000)); 
                    mHandler.sendMessageDelayed(message, msgDelay);
                    Log.d("Fragment_mediaController","MSG_SHOW_PROGRESS");
                    updatePausePlay();
                }
                break;
        }
	}
	
	/**
	 * Returns 0 when no source is attached or while dragging, which makes the next refresh delay
	 * 1000 ms.
	 */
	private int setProgress() {
		int position = 0;
		
		if(mVideoControl == null && mPlayer == null){
			return 0;
		}
		
		if (mDragging) {
			return 0;
		}

		position = getCurrentPosition();
		int duration = getDuration();

		if (mProgress != null) {
			if (duration > 0) {
				// The duration is adopted only while the max is still 0, so a nonzero value set
				// through setDuration is kept.
				if(mProgress.getMax() == 0){
					setDuration(duration);
				}
				mProgress.setProgress(position);
			}
			int percent = getBufferPercentage();
			mProgress.setSecondaryProgress(percent * 10);
		}

		if (mEndTime != null){
			mEndTime.setText(stringForTime(duration));
		}
		if (mCurrentTime != null) {
			mCurrentTime.setText(stringForTime(position));
		}
		return position;
	}
	
	public void show() {
		setProgress();
		show(sDefaultTimeout);
	}
	
	public void show(int timeout) {
		setProgress();

		// Before the view exists, only the progress refresh happens.
		if(containerView != null) {
			containerView.setVisibility(View.VISIBLE);
			mShowing = true;
			mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS); //for update pause/play button and seek bar.
			// Any queued fade is cancelled. A zero timeout posts no new fade.
			mHandler.removeMessages(MSG_FADE_OUT);
			if(timeout != 0){
				Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
				mHandler.sendMessageDelayed(msg, timeout);
			}
		}
	}

	public boolean isShowing() {
		return mShowing;
	}
	
	public void hide() {
		if(containerView != null){
			containerView.setVisibility(View.INVISIBLE);
		}
		// INVISIBLE keeps the layout space; any queued fade stays queued, and a later hide is
		// harmless.
		if(mShowing){
			mHandler.removeMessages(MSG_SHOW_PROGRESS);
			mShowing = false;
		}
	}
	
	/**
	 * Pauses and rewinds; seekTo(0) reaches both sources when both are attached.
	 */
	public void reset(){
		if(mPlayer != null || mVideoControl != null){
			pause();
			seekTo(0);
		}
	}

	@Override
	public void start() {
		if (mPlayer != null) {
			mPlayer.start();
		} else if (mVideoControl != null) {
			mVideoControl.start();
		}
	}

	@Override
	public void pause() {
		if (mPlayer != null) {
			mPlayer.pause();
		} else if (mVideoControl != null) {
			mVideoControl.pause();
		}
	}

	@Override
	public int getDuration() {
		if (mPlayer != null) {
			return mPlayer.getDuration();
		} else if (mVideoControl != null) {
			return mVideoControl.getDuration();
		}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (mPlayer != null) {
			return mPlayer.getCurrentPosition();
		} else if (mVideoControl != null) {
			return mVideoControl.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mPlayer != null) {
			mPlayer.seekTo(pos);
		}
		if (mVideoControl != null) {
			mVideoControl.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		if (mPlayer != null) {
			return mPlayer.isPlaying();
		} else if (mVideoControl != null) {
			return mVideoControl.isPlaying();
		} else return false;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	/**
	 * These capabilities are reported as available whatever source is attached.
	 */
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}


}
