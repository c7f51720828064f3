/*
 * Coordinates the device camera and a MediaPlayer in a single video panel. When an experiment
 * starts, a background task configures the camera, records to a file and notes how far into the
 * experiment the recording began. After the experiment, the recorded mp4 plays back while the seek
 * bar, time label, still-frame view and graph cursor follow the player position. That position is
 * shifted by m_recordingDelayInMillis whenever video time is mapped to experiment time. UI state
 * moves through en_videoState, and setVideoState runs transition side effects only when asked.
 * Progress ticks and loader results reach the views through one Handler, and createInstance builds
 * the single shared instance returned by getInstance.
 */
package fourier.milab;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.talvatra.lab_mate.EnumSensors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class VideoSync implements
		MetaDataLoaderServiceBound.IMetaDataLoader,
		TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener {
	/**
	 * Set by record() to the milliseconds between m_mainWin.m_startOfExp and the recorder start.
	 * Playback positions add it to get experiment time, and onFinishPlayback resets it to 0.
	 */
	long m_recordingDelayInMillis = 0;

	/**
	 * Starts with no permits; onExperimentStartedStopped drains it before each prepare task and
	 * setCamera releases one permit once the camera is set up, whether or not the texture attach
	 * worked.
	 */
	Semaphore m_recordLock = new Semaphore(0);
	boolean isWaitingForRecordLock = false;
	private MediaPrepareTask m_prepareTask;
	public static final long FRAMES_FOR_SECOND = 10;

	private boolean b_finishPlaying;
	static String m_folderName;
	/**
	 * Appends the last pressed radio button position plus one to m_folderName, so a folder name
	 * "Exp" with position 0 gives "Exp_1".
	 */
	static String getCurrentFolderName()
	{
		int toSkipFromPressedRadioButton = 1;
		int currRadioBtnPressed = CLogic.getInstance().getMainWindow().homeWin.lastPressedRadioButtonPostion;
		int currFolderCounter = currRadioBtnPressed+toSkipFromPressedRadioButton;
		return m_folderName+"_"+currFolderCounter;
	}
	/**
	 * Runs when the player is prepared: marks it ready, queues a loader request at position 0
	 * asking for "duration", and starts playback at once if the play button already set e_playing
	 * before preparation finished.
	 */
	private MediaPlayer.OnPreparedListener mpPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			m_isPrepared = true;
			MetaDataLoaderServiceBound.MetaDataLoadRequest request = new MetaDataLoaderServiceBound.MetaDataLoadRequest(
					0);
			ArrayList<String> dataToRetrive = new ArrayList<String>();

			dataToRetrive.add("duration");
			request.setRequestMetaData(dataToRetrive);
			metaDataLoader.addRequst(request);
			if (getVideoState() == en_videoState.e_playing) {
				start();
			}

		}
	};


	/**
	 * Minimum milliseconds between cursor moves sent from the progress loop in handleMessage.
	 */
	private final static long CURSOR_REFRESH_TIME = 50;
	private static final int MSG_SHOW_PROGRESS = 2;
	private static final int MSG_METADATA_DURATION_ARRIVED = 0;
	/**
	 * Lower bound on the delay before the next progress tick, so ticks never come faster than
	 * every 200 ms.
	 */
	private static final int SHOW_PROGRESS_MINIMAL_INTERVAL_MILLIS = 200;
	private static final int MSG_METADATA_FRAME_ARRAIVED = 1;
	private static final int ELAPSED_TIME_AND_TOTAL_TIME_TEXTVIEW_TEXT_SIZE = 13; //in SP

	private CheckBox playPauseBtn;
	private TextView tvVideoCurrentAndTotalTime;
	private SeekBar mVideoProgressBar;
	private SurfaceView mPlayerSurface;
	MediaPlayer mMediaPlayer;
	/**
	 * Last known playback position in ms, written by setProgress and seekTo; it is the position
	 * used for frame requests and by notDuringPlay.
	 */
	private int currentVideoPosition;
	/**
	 * True while the user drags the seek bar; setProgress ignores updates and the progress loop
	 * stops rescheduling until it is cleared.
	 */
	private boolean bDraggingVideoProgressBar;
	private MetaDataLoaderServiceBound metaDataLoader;
	private boolean m_isPrepared;
	private CMainWindow m_mainWin;
	private long m_lastUpdateCursorTime = 0;
	private ImageView videoFrameView;
	/**
	 * Shared static handler, recreated by each init call; all progress and loader messages pass
	 * through it.
	 */
	private static msgHandler mVideoSyncHandler;
	private static VideoSync m_instance;

	private cameraPreviewAndRecorder videoSurfaceCallbacks;
	private View m_recordingToolBar;
	private ViewSwitcher m_recordingSwitcher;
	private boolean isRecording = false;
	private MediaRecorder mMediaRecorder;
	private boolean cameraConfiguredForPreview;
	private boolean inPreview;
	/**
	 * Static camera handle, null whenever released; preview, recording and size queries all go
	 * through it.
	 */
	private static Camera mCamera;
	private MyTextureView mCameraView;

	/**
	 * m_mainWin must be assigned before init, because init reads resources and the home window
	 * through it.
	 */
	private VideoSync(CMainWindow mainWin) {
		m_isPrepared = false;
		bDraggingVideoProgressBar = false;
		mMediaPlayer = null;
		m_CurrentTime = "00:00";
		m_totalTime = "";
		m_mainWin = mainWin;
		View videoPlayer = m_mainWin.findViewById(R.id.video_player);
		init(videoPlayer);
	}

	/**
	 * Only the first call constructs; later calls return the existing instance and ignore their
	 * mainWin argument.
	 */
	static VideoSync createInstance(CMainWindow mainWin) {
		if (m_instance == null) {
			m_instance = new VideoSync(mainWin);
		}
		return m_instance;
	}

	public static VideoSync getInstance() {
		return m_instance;
	}

	/**
	 * inPreview is set only here, so stopPreview is a no-op unless a preview really started.
	 */
	private void startPreview() {
		if (cameraConfiguredForPreview && mCamera != null) {
			mCamera.startPreview();
			inPreview = true;
		}
	}

	/**
	 * Opens the camera if needed, disabling the video view when opening throws. It applies focus
	 * mode and preview size once, guarded by cameraConfiguredForPreview. If no supported size fits
	 * the bounds, the flag stays false and startPreview will not run.
	 */
	private void initPreview(int width, int height) {
		if (mCamera == null) {
			try {
				mCamera = Camera.open();
			} catch (Exception e) {
				m_mainWin.homeWin.disableVideoView();
			}
		}
		if (mCamera != null) {
			if (mPlayerSurface.getHolder().getSurface() != null) {
				try {
					mCamera.setPreviewDisplay(mPlayerSurface.getHolder());
				} catch (Throwable ignored) {

				}
				if (!cameraConfiguredForPreview) {
					Camera.Parameters params = mCamera.getParameters();
					params.set("cam_mode", 1);

					List<String> supportedFocusModes = params
							.getSupportedFocusModes();
					if (supportedFocusModes
							.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else if (supportedFocusModes
							.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
						// This fallback is applied only when the supported modes list contains it.
						params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					}
					Camera.Size bestSize = getBestPreviewSize(width, height,
							params);
					if (bestSize != null) {
						params.setPreviewSize(bestSize.width, bestSize.height);
						mCamera.setParameters(params);
						cameraConfiguredForPreview = true;
					}
				}
			}
		}
	}

	// largest supported preview size that fits into the given bounds
	private Camera.Size getBestPreviewSize(int width, int height,
			Camera.Parameters parameters) {
		// Keeps the largest-area size that fits both bounds; for 800x600 with sizes 640x480,
		// 1280x720 and 320x240 it returns 640x480. Equal areas keep the earlier size, and it
		// returns null when nothing fits.
		Camera.Size result = null;

		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;

					if (newArea > resultArea) {
						result = size;
					}
				}
			}
		}

		return (result);
	}

	private en_videoState m_videoState = en_videoState.e_cameraPreview;

	/**
	 * Runs only through setVideoState(..., true). Entering the shown-but-not-playing state kills
	 * the loader service, loads the current folder's video and disables the radio buttons until
	 * onServiceRegistered enables them again. Entering camera preview resets the preview.
	 */
	private void onVideoStateChanged()
	{
		if (m_videoState == en_videoState.e_mediaPlayerIsShownButNotPlaying)
		{
			try {
				if (metaDataLoader != null) {
					metaDataLoader.killService(m_mainWin);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			showAndPrepareMediaPlayer(m_mainWin.getCurrFolderName());
			m_mainWin.enableRadioButtons(false);
		}
		else if (m_videoState == en_videoState.e_cameraPreview)
		{
			showPreviewAgain();
		}
	}

	/**
	 * First moves the UI to the recording view. On start, it stops any running recording, picks
	 * the folder name and launches the prepare task. On stop, it waits for that task before
	 * stopping the recorder, then loads the new video.
	 */
	void onExperimentStartedStopped(boolean isExperimentStarted) {
		if (getVideoState() == en_videoState.e_cameraPreview) {
			moveToCameraView();
		} else if (getVideoState() == en_videoState.e_mediaPlayerIsShownButNotPlaying) {
			moveToCameraView();
			m_recordingSwitcher.showPrevious();
		}
		if (isExperimentStarted) {
			if (isRecording) {
				stopRecording();
			}
			m_folderName = CLogic.getInstance().getCurrentDataFolder()
					.getFolderName();
			// Falls back to a freshly generated folder name when the current data folder has none.
			if (m_folderName == null || m_folderName.length() == 0) {
				m_folderName = CDataFolder.getNewFolderName();
			}
			isWaitingForRecordLock = true;
			// Clears any permit left from an earlier run, so the count reflects only the new
			// setCamera call.
			m_recordLock.drainPermits();
			m_prepareTask = new MediaPrepareTask();
			m_prepareTask.execute(null, null, null);
		} else
		{
			if (m_prepareTask != null) {
				try {
					// get() blocks until doInBackground returns, so the recorder is either started
					// or released before stopRecording touches it.
					m_prepareTask.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			stopRecording();
			isRecording = false;
			m_isPrepared = false;
			// Passing null keeps the m_folderName chosen at experiment start.
			showAndPrepareMediaPlayer(null);
		}
	}

	/**
	 * MediaRecorder.stop throws when no valid data was recorded; the catch still releases the
	 * recorder so the camera is not left held.
	 */
	private void stopRecording() {
		if (mMediaRecorder != null) {

			try {
				// stop recording and release camera
				mMediaRecorder.stop(); // stop the recording
				releaseMediaRecorder(); // release the MediaRecorder object
				mCamera.lock(); // take camera access back from MediaRecorder

			} catch (Exception e) {
				e.printStackTrace();
				releaseMediaRecorder();
			}
		}
	}

	/**
	 * Releases the camera and switches the panel to player mode with the bar at 0. It then builds
	 * the path as external folder plus getCurrentFolderName() plus ".mp4", and prepares the player
	 * synchronously.
	 */
	private void showAndPrepareMediaPlayer(String folder_name) {
		releaseCamera();
		setVideoState(en_videoState.e_mediaPlayerIsShownButNotPlaying, false);
		mCameraView.setVisibility(View.INVISIBLE);
		videoFrameView.setVisibility(View.VISIBLE);
		mVideoProgressBar.setProgress(0);
		m_recordingSwitcher.setDisplayedChild(1);
		mVideoProgressBar.setEnabled(true);
		playPauseBtn.setEnabled(true);
		if (folder_name != null) {
			m_folderName = folder_name;
		}

		initMediaPlayer(CDataManager.filesExternallFolderPath + getCurrentFolderName() + ".mp4");

		mPlayerSurface.setVisibility(View.VISIBLE);
		prepare();
	}

	/**
	 * Sets e_recording and releases the camera, so setCamera in the prepare task opens it fresh.
	 * It shows the texture view that receives the recording preview, and clears m_isPrepared
	 * because the player no longer matches.
	 */
	private void moveToCameraView() {
		m_recordingSwitcher.setDisplayedChild(0);
		TextView video_txt = (TextView) m_recordingToolBar
				.findViewById(R.id.recordingTextView);

		video_txt.setText(m_mainWin.getResources().getString(
				R.string.Recording));
		video_txt.setTextColor(Color.RED);
		setVideoState(en_videoState.e_recording, false);
		stopPreview();
		if (mCamera != null) {
			mCamera.release(); 
			mCamera = null;
		}

		mCameraView.setVisibility(View.VISIBLE);
		mPlayerSurface.setVisibility(View.GONE);
		videoFrameView.setVisibility(View.GONE);
		m_isPrepared = false;
	}

	private void stopPreview() {
		if (inPreview) {
			if (mCamera != null) {
				mCamera.stopPreview();
			}
			inPreview = false;
		}
	}

	/**
	 * reset then release returns the recorder to a clean state before freeing it; the camera is
	 * relocked so preview and later recordings can use it again.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	public void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * Only stops the preview; the camera stays open.
	 */
	void onPauseActivity() {
		stopPreview();
	}

	/**
	 * Restarts the preview only in camera preview state, so a shown or playing video is left as
	 * is.
	 */
	void onResumeActivity() {
		if (getVideoState() == en_videoState.e_cameraPreview) {
			showPreviewAgain();
		}
	}

	/**
	 * Returns false when either the camera profile or the recorder preparation fails; the caller
	 * then releases the recorder.
	 */
	private boolean prepareVideoRecorder() {

		CamcorderProfile profile = setCamera();

		if (profile != null) {
			if (!setMediaRecorder(profile))
				return false;
		} else
			return false;

		return true;
	}

	/**
	 * Reopens the camera and picks the preview size that suits the texture view. The recording
	 * profile uses that exact frame size and the camera renders into the view's texture. Returns
	 * null when the texture cannot be attached.
	 */
	private CamcorderProfile setCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
		mCamera = CameraHelper.getDefaultCameraInstance();

		Camera.Parameters params = mCamera.getParameters();
		Camera.Size bestSize = getOptimalPreviewSize(mCameraView.getWidth(),
				mCameraView.getHeight());

		CamcorderProfile profile = CamcorderProfile
				.get(CamcorderProfile.QUALITY_HIGH);
		// the recorded frame size has to match the preview size
		profile.videoFrameWidth = bestSize.width;
		profile.videoFrameHeight = bestSize.height;
		params.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);

		mCamera.setParameters(params);
		CamcorderProfile result = null;
		try {
			mCamera.setPreviewTexture(mCameraView.getSurfaceTexture());
			result = profile;
		} catch (IOException e) {
			Log.e("video",
					"Surface texture is unavailable or unsuitable"
							+ e.getMessage());
		}
		m_recordLock.release();
		return result;
	}

	/**
	 * The order follows the MediaRecorder state machine: unlock the camera before handing it over,
	 * set sources before the profile, and set the output file before prepare. Any prepare failure
	 * releases the recorder and relocks the camera.
	 */
	private boolean setMediaRecorder(CamcorderProfile profile) {
		mMediaRecorder = new MediaRecorder();

		mCamera.unlock();

		mMediaRecorder.setCamera(mCamera);

		// Set sources
		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Set profile and output file
		mMediaRecorder.setProfile(profile);
		mMediaRecorder.setOutputFile(CameraHelper.getOutputMediaFile(
				2).toString());
		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	/**
	 * Cancels and joins any previous loader thread before creating a new one, so results for an
	 * old file cannot arrive after the switch; join blocks the caller until that thread ends.
	 */
	private void initMetaDataLoader(String dataSource) {
		if (metaDataLoader != null) {
			metaDataLoader._cancel();
			try {
				metaDataLoader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		metaDataLoader = new MetaDataLoaderServiceBound();
		metaDataLoader.startService(m_mainWin.getApplicationContext());
		metaDataLoader.registerMetaDataListener(this);
		metaDataLoader.setDataSource(dataSource);
		metaDataLoader.start();
	}

	/**
	 * The seek and index reset run only at position 0, so resuming after a pause keeps the graph
	 * where it was. A delay of 2500 ms becomes 2.5 s for the data index reset.
	 */
	public void start() {
		b_finishPlaying = false;
		/*
		 * make sure we are do seek only at the beginning of initialization and not after pause!
		 */ 
		if (mMediaPlayer.getCurrentPosition() == 0)
		{
			CLogic.getInstance().getMainWindow().GetGraphWindow().initFullPlayBack();
			CLogic.getInstance().resetLastDataIndexOnArrayOnAllBranchesToMatchTimePassedOnMediaPlayer(m_recordingDelayInMillis/1000.0f);
		}
		m_mainWin.m_logic.UpdateNewDataPlayBack();

		// Removing pending ticks first keeps a single progress loop running.
		mVideoSyncHandler.removeMessages(MSG_SHOW_PROGRESS);
		mVideoSyncHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

		if (mMediaPlayer != null) mMediaPlayer.start();
		// Hides the still frame shown while paused so the live video surface is visible.
		videoFrameView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Rounds duration down to whole seconds, so 12345 becomes 12000 and a position of 12100 counts
	 * as finished. True at the start or end, which makes play restart from 0.
	 */
	private boolean notDuringPlay() {
		int currentPosition = currentVideoPosition;
		int duration = mMediaPlayer.getDuration();
		// round to video play time.
		duration = duration - duration % 1000;
		return (currentPosition == 0 || currentPosition >= duration);
	}

	boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * Stops the progress loop and asks the loader for a still frame at the current position.
	 * Unchecking the button runs its listener, which sets e_mediaPlayerIsShownButNotPlaying.
	 */
	private void pause() {
		mVideoSyncHandler
				.removeMessages(MSG_SHOW_PROGRESS);
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		if (metaDataLoader != null)
			clearAndAdd();
		playPauseBtn.setChecked(false);
		videoFrameView.setVisibility(View.VISIBLE);
	}

	/**
	 * Data-source errors are swallowed, and the player is returned anyway; prepare() then fails
	 * and only logs.
	 */
	private MediaPlayer getMediaPlayer(String data) {

		MediaPlayer mp = new MediaPlayer();
		try
		{
			mp.setDataSource(data);
		} catch ( IllegalStateException | IllegalArgumentException | SecurityException | IOException e) {
		}
		return mp;
	}

	/**
	 * Releases any previous player first. The display is attached now only if the surface already
	 * exists, otherwise surfaceCreated attaches it. A new loader is also started for the same
	 * file.
	 */
	private void initMediaPlayer(String data) {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mMediaPlayer = getMediaPlayer(data);

		mMediaPlayer.setOnPreparedListener(mpPreparedListener);
		mMediaPlayer.setOnCompletionListener(this);
		if (videoSurfaceCallbacks.bSurfaceIsCreated)
			mMediaPlayer.setDisplay(mPlayerSurface.getHolder());

		setProgress(0);
		initMetaDataLoader(data);
	}

	/**
	 * Synchronous; on failure the exception is only printed and m_isPrepared stays false, so the
	 * next play press tries prepare again.
	 */
	private void prepare() {
		try {
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public View init(View layout) {
		mVideoSyncHandler = new msgHandler(this);
		if (!layout.isInEditMode()) {
			mPlayerSurface = (SurfaceView) layout
					.findViewById(R.id.playerSurface);
			mVideoProgressBar = (SeekBar) layout.findViewById(R.id.progressBar);
			tvVideoCurrentAndTotalTime = (TextView) layout.findViewById(R.id.elapsedTimeAndTotalTime);
			// Divides out the font scale: with scaledDensity 3.3 and density 3.0, 13 / 1.1 + 0.5 =
			// 12.32 sp, which setTextSize multiplies by 3.3 to about 40.7 px, close to 13 *
			// density, so user font scaling is cancelled.
			float actualTextSize = (ELAPSED_TIME_AND_TOTAL_TIME_TEXTVIEW_TEXT_SIZE / (m_mainWin.getResources().getDisplayMetrics().scaledDensity / m_mainWin.getResources().getDisplayMetrics().density)) + 0.5f;
			tvVideoCurrentAndTotalTime.setTextSize(actualTextSize);
			playPauseBtn = (CheckBox) layout.findViewById(R.id.btn_play_pause);
			videoFrameView = (ImageView) layout
					.findViewById(R.id.video_frame_view);
			mCameraView = (MyTextureView)layout.findViewById(R.id.camera_view);
			videoSurfaceCallbacks = new cameraPreviewAndRecorder();
			mPlayerSurface.getHolder().addCallback(videoSurfaceCallbacks);
			m_recordingSwitcher = (ViewSwitcher) layout
					.findViewById(R.id.recordingSwitcher);
			m_recordingToolBar = layout.findViewById(R.id.recordingToolBar);
			TextView video_txt = (TextView) m_recordingToolBar
					.findViewById(R.id.recordingTextView);
			mCameraView.setSurfaceTextureListener(this);
			if (m_mainWin.homeWin.isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA)) 
			{
				video_txt.setText(m_mainWin.getResources().getString(
						R.string.video_sync_startup_message));
			} 
			else 
			{
				video_txt
						.setText(m_mainWin
								.getResources()
								.getString(
										R.string.please_enable_the_camera_sensor_to_record));
			}

			mVideoProgressBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							bDraggingVideoProgressBar = false;
							setProgress(getCurrentPosition());
							clearAndAdd();

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							// Starting a drag pauses playback, so the player does not fight the
							// user's thumb position.
							bDraggingVideoProgressBar = true;
							pause();
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							if (!fromUser) {
								// We're not interested in programmatically
								// generated changes to
								// the progress bar's position.
								return;
							}

							// Only user drags reach here. The experiment time is video seconds
							// plus the delay, so progress 4200 with a 1500 ms delay gives 5.7 s
							// for the cursor.
							seekTo(progress);

							if (tvVideoCurrentAndTotalTime != null) {
								m_CurrentTime = milliSecToTimeFormat(progress);
								tvVideoCurrentAndTotalTime
										.setText(m_CurrentTime
												+ "/"
												+ m_totalTime);
								float currentTimeFromStart = (float) progress
										/ (float) 1000
										+ (float) (m_recordingDelayInMillis / (float) 1000);

								// in playback mode the cursor is not moved from here
								if (!m_mainWin.GetGraphWindow().m_isPlayBack) {
									m_mainWin.GetGraphWindow()
											.putCursorBecauseOfMediaPlayerSeekBarChanged(
													currentTimeFromStart);
								}
							}

						}

					});
			playPauseBtn
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The state is recorded without transition side effects. If the player
							// is not prepared, this prepares instead, and onPrepared starts
							// playback when the state is e_playing.
							setVideoState(
									isChecked ? en_videoState.e_playing
											: en_videoState.e_mediaPlayerIsShownButNotPlaying,
									false);
							if (!m_isPrepared) {
								prepare();
							} else if (mMediaPlayer != null) {
								if (isChecked) {

									if (notDuringPlay()) {
										mMediaPlayer.seekTo(0);//this is needed at the start of the video, at the end of the video it is handle in the pause section.
										start();
									} else {
										start();
									}
								} 
								else 
								{
									// After playback completed in graph playback mode, data
									// indexes are realigned to the player position before leaving
									// playback mode; -1 from the matching lookup skips the
									// realignment.
									if (b_finishPlaying && m_mainWin.GetGraphWindow().m_isPlayBack) {
										CLogic.getInstance().getMainWindow().GetGraphWindow().resetOnDrawPlotsIndexes();
										int matchingIndex = m_mainWin.m_logic
												.calculateMatchingIndexOfMediaPlayerPos();
										if (matchingIndex != -1) {
											CLogic.getInstance().resetLastDataIndexOnArrayOnAllBranchesToGivenIndex(matchingIndex);
											m_mainWin.m_logic
													.UpdateNewDataPlayBack();
										}
										onFinishPlayback();
									}
									if (mMediaPlayer.isPlaying()) {
										pause();
									}
								}
							}
						}
					});
		}
		return layout;
	}

	/**
	 * Stops the graph update timer, clears both playback flags and zeroes the recording delay.
	 */
	void onFinishPlayback() {
		CLogic.getInstance().getMainWindow().GetGraphWindow().stopUpdateTimer();
		CGraphWindow.sMultiLogIsRunningFetching = false;
		CLogic.getInstance().getMainWindow().GetGraphWindow().m_isPlayBack = false;
		this.m_recordingDelayInMillis = 0;
	}

	private void seekTo(int position) {
		// Stores the position before seeking so clearAndAdd and notDuringPlay see it even while
		// dragging, when setProgress is skipped.
		setCurrentPosition(position);
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(position);
		}
	}

	@Override
	public void onDataSourceLoaded(boolean success) {
		if (!success)
			Toast.makeText(m_mainWin, "Failed to load video", Toast.LENGTH_LONG)
					.show();
	}

	@Override
	public void onMetaDataLoaded(
			MetaDataLoaderServiceBound.MetaData metaData) {
		// Sends results to the handler as messages so views change in handleMessage. The duration
		// is padded to the next whole second of delay: a delay of 2300 adds 700 ms, a delay of
		// 3000 adds 0. A non-numeric duration makes parseInt throw.
		HashMap<String, String> res = metaData.getKeyToDataMap();
		if (res != null) {
			String strDur = res
					.get("duration");

			if (strDur != null) {
				Message msg = Message.obtain();
				msg.what = MSG_METADATA_DURATION_ARRIVED;
				long lostFramesDuration = (m_recordingDelayInMillis % 1000) != 0 ? (1000 - m_recordingDelayInMillis % 1000) : 0;
				msg.arg1 = (int) lostFramesDuration + Integer.parseInt(strDur);
				mVideoSyncHandler.sendMessage(msg);
			}
		}
		if (metaData.getFrameBitmap() != null) {
			Message msg = Message.obtain();
			msg.what = MSG_METADATA_FRAME_ARRAIVED;
			msg.obj = metaData.getFrameBitmap();
			mVideoSyncHandler.sendMessage(msg);
		}

	}

	/**
	 * Static nested class holding an explicit parent reference; every message is forwarded to the
	 * parent's handleMessage.
	 */
	private static class msgHandler extends Handler {
		private VideoSync parent;

		msgHandler(VideoSync parent) {
			this.parent = parent;
		}

		@Override
		public void handleMessage(Message msg) {
			parent.handleMessage(msg);
		}
	}

	private void setCurrentPosition(int ms) {
		currentVideoPosition = ms;
	}

	/**
	 * Shows minutes and seconds each modulo 60, dropping hours: 3725000 ms gives 62 minutes, shown
	 * as "02", and 5 seconds, so "02:05".
	 */
	private static String milliSecToTimeFormat(long millis) {
		return String.format(
				Locale.getDefault(),
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis)
						- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
								.toHours(millis)),
				TimeUnit.MILLISECONDS.toSeconds(millis)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
								.toMinutes(millis)));
	}

	/**
	 * The bar's max is in milliseconds, matching the units used by setProgress and seekTo.
	 */
	public void setDuration(int duration) {
		mVideoProgressBar.setMax(duration);
		m_totalTime = milliSecToTimeFormat((long) duration);
		tvVideoCurrentAndTotalTime.setText(m_CurrentTime + "/"
				+ m_totalTime);
	}

	private String m_CurrentTime = "00:00";
	private String m_totalTime = "";

	/**
	 * Returns msec when the update was applied and 0 when skipped because there is no player or a
	 * drag is in progress.
	 */
	int setProgress(int msec) {

		if (mMediaPlayer != null && !bDraggingVideoProgressBar) {
			setCurrentPosition(msec);
			if (mVideoProgressBar != null) {
				mVideoProgressBar.setProgress(msec);
			}
			if (tvVideoCurrentAndTotalTime != null) {
				m_CurrentTime = milliSecToTimeFormat((long) msec);
				tvVideoCurrentAndTotalTime.setText(m_CurrentTime
						+ "/" + m_totalTime);
			}
			return msec;
		}
		return 0;

	}

	private int getCurrentPosition() {
		return currentVideoPosition;
	}


	private void handleMessage(Message msg) {
		switch (msg.what) {
		// A self-rescheduling tick aligned to whole seconds: the delay is max(200, 1000 - pos %
		// 1000), so pos 3400 waits 600 ms and pos 3900 waits 200 ms. The loop stops while
		// dragging, or when getCurrentPosition throws, until start() sends a new tick.
		case MSG_SHOW_PROGRESS: {
			int pos;
			try {
				pos = setProgress(mMediaPlayer.getCurrentPosition());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return;
			}
			if (!bDraggingVideoProgressBar) {
				Message msg2 = mVideoSyncHandler
						.obtainMessage(MSG_SHOW_PROGRESS);

				// remainder update progress bar on a second basis
				long remainder = SHOW_PROGRESS_MINIMAL_INTERVAL_MILLIS;
				long msToShowProgress = (1000 - pos % 1000);
				remainder = Math.max(remainder, msToShowProgress);
				mVideoSyncHandler.sendMessageDelayed(msg2, remainder);
			}

			// send cursor update
			if (m_mainWin.GetGraphWindow().m_Cursor1Data.m_CursorBranch != null) {
				// Cursor moves are throttled to one per 50 ms, and happen only when the cursor has
				// a branch.
				if (System.currentTimeMillis() - m_lastUpdateCursorTime > CURSOR_REFRESH_TIME) {
					m_lastUpdateCursorTime = System.currentTimeMillis();
					long currSystemTime = mMediaPlayer.getCurrentPosition();
					float currFmTimeFromStart = (float)currSystemTime / (float)1000;
					m_mainWin.GetGraphWindow().putCursorBecauseOfMediaPlayerSeekBarChanged(currFmTimeFromStart + m_recordingDelayInMillis / (float) 1000);

				}

			}

			break;
		}
		case MSG_METADATA_DURATION_ARRIVED:
			setDuration(msg.arg1);
			break;
		case MSG_METADATA_FRAME_ARRAIVED:
			if (msg.obj == null) {
				videoFrameView.setImageBitmap(null);
			} else {
				Bitmap bitmap = (Bitmap) msg.obj;
				videoFrameView.setImageBitmap(bitmap);
			}
		default:
			break;
		}
	}


	/**
	 * Callbacks for the player surface, which the camera preview also uses. bSurfaceIsCreated
	 * tells initMediaPlayer whether it can attach the display immediately.
	 */
	private class cameraPreviewAndRecorder implements SurfaceHolder.Callback {
		boolean bSurfaceIsCreated = false;


		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// In camera preview state the surface belongs to the camera, so the player is not
			// attached.
			if (getVideoState() != en_videoState.e_cameraPreview) {
				mMediaPlayer.setDisplay(holder);
				bSurfaceIsCreated = true;
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// showPreview acts only in camera preview state and is skipped once a preview is
			// running.
			if (!inPreview) {
				showPreview(width, height);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			bSurfaceIsCreated = false;
		}
	}

	/**
	 * Asynchronous task for preparing the {@link MediaRecorder} since it's a
	 * long blocking operation.
	 */
	private class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... voids) {
			if (prepareVideoRecorder()) {
				record();
				return true;
			} else {
				releaseMediaRecorder();
				return false;
			}
		}

		// If the MediaRecorder could not be prepared, go back to the camera
		// preview and toggle the video icon.
		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the UI thread; a failed preparation returns to camera preview and toggles
			// the video icon through the main window.
			if (result == false) {
				setVideoState(en_videoState.e_cameraPreview, false);
				m_mainWin.videoIconPerformClick();
			}
		}
	}

	private void showPreview(int width, int height) {
		if (getVideoState() == en_videoState.e_cameraPreview) {
			initPreview(width, height);
			startPreview();
		}
	}

	/**
	 * Clearing cameraConfiguredForPreview makes initPreview apply the parameters again on the next
	 * surfaceChanged.
	 */
	void showPreviewAgain() {
		stopPreview();
		cameraConfiguredForPreview = false;
		setVideoState(en_videoState.e_cameraPreview, false);
		m_recordingSwitcher.setDisplayedChild(0);
		TextView video_txt = (TextView) m_recordingToolBar
				.findViewById(R.id.recordingTextView);
		video_txt.setText(m_mainWin.getResources().getString(
				R.string.video_sync_startup_message));
		mPlayerSurface.setVisibility(View.GONE);
		mPlayerSurface.setVisibility(View.VISIBLE);
		videoFrameView.setVisibility(View.GONE);
	}

	/**
	 * After completion it reports the full duration rather than the current position, then adds
	 * the delay: position 4000 with a 1500 ms delay gives 5500. Returns -1 with no player.
	 */
	int getTotalTimeElapsed() {
		if (mMediaPlayer != null) {
			int playedTime;
			if (b_finishPlaying) {
				playedTime = mMediaPlayer.getDuration();
			} else {
				playedTime = mMediaPlayer.getCurrentPosition();
			}
			return playedTime + (int) m_recordingDelayInMillis;
		}
		return -1;
	}

	private boolean record() {

		try {
			mMediaRecorder.start();
		} catch (IllegalStateException e) {
			releaseMediaRecorder();
			return false;
		}
		
		// Measured right after start(), so it is the offset into the experiment at which the
		// video's first frame falls.
		m_recordingDelayInMillis = System.currentTimeMillis()
				- m_mainWin.m_startOfExp;
		isRecording = true;
		return true;
		
	}


	/**
	 * Requests a frame at currentVideoPosition from the loader, when one exists.
	 */
	void clearAndAdd() {
		if (metaDataLoader != null) {
			metaDataLoader
					.clearAndAdd(new MetaDataLoaderServiceBound.MetaDataLoadRequest(
							currentVideoPosition));
		}
	}

	@Override
	public void onServiceRegistered() {
		// Re-enables the radio buttons disabled in onVideoStateChanged once the new loader is
		// registered.
		m_mainWin.enableRadioButtons(true);
	}

	void onCompletion() {
		// The flag is set before pause(), because pause unchecks the button. Its listener then
		// sees b_finishPlaying and ends graph playback mode. Afterwards the bar is pinned to its
		// max.
		b_finishPlaying = true;
		pause();
		setProgress(mVideoProgressBar.getMax());
	}

	public boolean isRecording() {
		return this.isRecording;
	}

	/**
	 * When no camera is open, a temporary one is opened just to read its supported sizes and then
	 * released.
	 */
	synchronized Camera.Size getOptimalPreviewSize(int w, int h) {
		Camera.Parameters parameters;
		if (mCamera == null) {
			// temporary camera only for reading the parameters
			Camera camera = CameraHelper.getDefaultCameraInstance();
			parameters = camera.getParameters();
			camera.release();
		} else {
			parameters = mCamera.getParameters();
		}
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

		return CameraHelper.getOptimalPreviewSize(sizes, w, h);
	}


	enum en_videoState {
		e_cameraPreview,//no media player.
		e_recording,
		e_mediaPlayerIsShownButNotPlaying,
		e_playing
	}

	public void enableProgressBar(boolean enable)
	{
		mVideoProgressBar.setEnabled(enable);
	}

	en_videoState getVideoState() {
		return m_videoState;
	}

	/**
	 * With changeMediaPlayerStateIsNeeded false, only the field changes; callers inside this class
	 * use that form and perform the UI changes themselves.
	 */
	public void setVideoState(en_videoState videoState,
			boolean changeMediaPlayerStateIsNeeded) {
		m_videoState = videoState;
		if (changeMediaPlayerStateIsNeeded)
			onVideoStateChanged();
	}


	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false means the view does not release the SurfaceTexture itself when it is
		// destroyed.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Bridges the MediaPlayer completion callback to the no-argument onCompletion.
		onCompletion();
	}

	public void resume() {
	}
	

}
