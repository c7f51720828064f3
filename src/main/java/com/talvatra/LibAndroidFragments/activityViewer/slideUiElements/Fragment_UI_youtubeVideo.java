package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvatra.libuifragments.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shows a youtube thumbnail and, on click or auto-play, moves the single app-wide player under
 * this fragment and plays its video.
 */
public class Fragment_UI_youtubeVideo
extends Fragment_UI_abstractVideo
implements YouTubePlayer.OnInitializedListener, YouTubeThumbnailView.OnInitializedListener, Fragment_UI_abstractVideo.IinternalVideosManagement {

	
	private final static String DEVELOPER_KEY = "YOUR_YOUTUBE_DEVELOPER_KEY";
	
	//list containing all youtube video player that are displaying on screen
	private static List<Fragment_UI_youtubeVideo> list_youtubeVideoFrags = Collections.synchronizedList(new ArrayList<Fragment_UI_youtubeVideo>());
    
    
    private VideoListener videoListener = new VideoListener();
    
    private YouTubeThumbnailView mThumbnailView;
    View containerView;
    View youtubePlayerContainer;
    private ProgressBar progressSpinner;
    private UI_Element_VideoView_Properties mVideoViewProps;
    private boolean needWaitUntilVideoIsLoaded = false;
    HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader> 
    	map_ThumbnailLoader = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();

    
    /**
     * A controller class for a single video holder that will hold the currently played video.
     * In that way only one youtube player is created in the whole application - so less resources are used. 
     *
     */
	static private class SingleVideoHolder {
		/**
		 * These fields are static and shared by every video fragment. Only one player and one
		 * owning fragment exist at a time.
		 */
		static SingleVideoHolder m_instance;
		static YouTubePlayerSupportFragment youTubePlayerFragment;
		static YouTubePlayer youTubeplayer;
		
		/*A reference to the youtube host of the most recent video that is loaded.
		 * On any instance when the youtube plugin needs to be reloaded the correct fragment (activity) 
		 * will be passed to the youtubePlayerFragment, according to this holder.*/
		static Fragment_UI_youtubeVideo currentHolder;
		
		static public SingleVideoHolder getInstance() {
			if (m_instance == null) {
				m_instance = new SingleVideoHolder();
			}
			return m_instance;
		}
		
		public void init(Fragment_UI_youtubeVideo holder) {
			
			//if there is already an associated fragment	
			if (currentHolder != null) {
				//remove previous fragment 
				currentHolder.getChildFragmentManager().beginTransaction().remove(youTubePlayerFragment).commit();
				// Run the removal now, so the one player fragment has left the old host's child
				// fragment manager before a new one is added under this holder.
				currentHolder.getChildFragmentManager().executePendingTransactions();
				youTubeplayer = null;
			}
			currentHolder = holder;
			
			//creates a youtube supported fragment that we need only one of,
			//and adds it to the screen
			youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
			// The new holder is the init listener, so onInitializationSuccess runs on it and loads
			// that fragment's own youtube id.
			youTubePlayerFragment.initialize(DEVELOPER_KEY, currentHolder);
			currentHolder.getChildFragmentManager().beginTransaction()
				.add(R.id.youtubeFragmentContainer, youTubePlayerFragment)
				.commit();
			
		}
		static public void release() {
			m_instance = null;
			if(youTubeplayer != null) {
				youTubeplayer.release();
				youTubeplayer = null;
			}
			currentHolder = null;
			youTubePlayerFragment = null;
		}
		
		static public void setYouTubePlayer(YouTubePlayer player) {
			youTubeplayer = player;
		}
		
		static public YouTubePlayer getYouTubePlayer() {
			return youTubeplayer;
		}
		
		static public boolean hasYouTubePlayer() {
			return (youTubeplayer != null);
		}
		
		static public Fragment_UI_youtubeVideo getCurrentHolder() {
			return currentHolder;
		}
		
	}

	public static void clean() {
		if(list_youtubeVideoFrags != null) {
			list_youtubeVideoFrags.clear();
		}
		
		// The thumbnail must be shown before release, because release nulls currentHolder.
		if(SingleVideoHolder.getCurrentHolder() != null) {
			SingleVideoHolder.getCurrentHolder().showThumbnail(true);
			if(SingleVideoHolder.youTubePlayerFragment != null) {
				SingleVideoHolder.getCurrentHolder().getChildFragmentManager().beginTransaction()
					.remove(SingleVideoHolder.youTubePlayerFragment).commitAllowingStateLoss();
			}
		}
		// Nulls the static instance, player and holder. The next getInstance or init starts from
		// scratch.
		SingleVideoHolder.release();
	}
	
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) 
    {
    	//add this fragment to the static array of video fragments (for managing purposes)
    	list_youtubeVideoFrags.add(this);
    	
    	containerView = inflater.inflate(R.layout.view_youtubevideo_view_layout, container,false);

    	
    	//the spinner displayed while video is loading
    	progressSpinner = (ProgressBar) containerView.findViewById(R.id.progressBar_gettingVideo);
    	progressSpinner.setVisibility(View.GONE);
    	
    	
		mThumbnailView = (YouTubeThumbnailView) containerView.findViewById(R.id.youtubeThumbnailContainer);
		
		mThumbnailView.initialize(DEVELOPER_KEY, this);
		
		mThumbnailView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores further clicks until afterVideoIsReady or onInitializationFailure clears
				// the flag.
				if(!needWaitUntilVideoIsLoaded) {
					//place the view at the front
					getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(
							mVideoViewProps.getElementId());

					//if pressed thumbnail and video should be loaded - prepare for video show
					needWaitUntilVideoIsLoaded = true;
					// Set before prepareYoutubeFragToPlay so the onLoaded that follows knows to
					// reveal and play the video.
					videoListener.setUserInitiatedVideoLoad(true);
					
					prepareYoutubeFragToPlay();

				}
				return;
			}
		});
    	

    	//get reference to the view that contains the youtube video player -
    	//its visibility will change according to the reaction from the youtube player
    	youtubePlayerContainer = containerView.findViewById(R.id.youtubeFragmentContainer);
    	// Kept invisible until afterVideoIsReady. The thumbnail stays on top until then.
    	youtubePlayerContainer.setVisibility(View.INVISIBLE);

    	//the holder will be used for maintaining one video to play in the application
    	if(SingleVideoHolder.getCurrentHolder() == null) {
    		// Only the first fragment created claims the holder here. Others take it over when
    		// their thumbnail is clicked or they auto-play.
    		SingleVideoHolder.getInstance().init(this);
    	}
    	
		/*
		 * set all the properties passed through the bundle
		 */
		Bundle bundle = this.getArguments();
		if(bundle != null) {
			
			//set properties
			UI_Element_VideoView_Properties mFragProps = 
					(UI_Element_VideoView_Properties) bundle.getParcelable("properties");

			if(mFragProps != null) {
				setFragmentProperties(mFragProps);
			}
			
			/*check if bundle has auto play option.
			 * In this class - the purpose of the item is to 
			 * know if the video should be launched immediately
			 * after load.*/ 
			boolean autoPlay = bundle.getBoolean("bundleKey_autoPlay");
			// mVideoViewProps is read here, so auto-play needs the "properties" parcel in the same
			// bundle.
			if (autoPlay) {
				//place the view at the front
				getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(
						mVideoViewProps.getElementId());

				needWaitUntilVideoIsLoaded = true;
				videoListener.setUserInitiatedVideoLoad(true);
				
				prepareYoutubeFragToPlay();
			}
		}
		
		
    	return containerView;
    }
 
    @Override
    public void onDestroyView() {
    	list_youtubeVideoFrags.remove(this);
    	
    	YouTubeThumbnailLoader loader = map_ThumbnailLoader.get(mThumbnailView);
    	if(loader != null) {
    		loader.release();
    	}
    	
    	// Only the owning fragment may release the shared player. Releasing from any other
    	// fragment would tear down a player that is showing elsewhere.
    	if(SingleVideoHolder.getCurrentHolder() == this) {
    		SingleVideoHolder.release();
    	}
    	
    	super.onDestroyView();
    }
    
    
	public static int getVideosCount() {
		return (list_youtubeVideoFrags == null) ?
				0 : list_youtubeVideoFrags.size(); 
	}
	
	private void prepareYoutubeFragToPlay() {
		
		if(hasVideosManagementListener()) {
			getVideosManagementListener().onVideoInitiated(this);
		}
		
		//set spinner to indicate video load
		progressSpinner.setVisibility(View.VISIBLE);

		/*
		 * Sends a message to all video fragments on screen to stop playing (if they do).
		 */
		for(Fragment_UI_youtubeVideo frag : list_youtubeVideoFrags) {
			// Skips this fragment so its own thumbnail is not re-shown while it starts playing.
			if(frag != Fragment_UI_youtubeVideo.this) {
				frag.otherVideoStartedPlaying();
			}
		}
			
		// When another fragment owns the player, a new player fragment is created under this one.
		// Its onInitializationSuccess loads the video, and onLoaded then shows it because the
		// user-initiated flag is already set.
		if(SingleVideoHolder.getCurrentHolder() != this) {
			SingleVideoHolder.getInstance().init(this);
		}
		else {
			
			/*
			 * if the single video holder already belongs to this fragment and its
			 * player is ready, the video is loaded directly into it.
			 */
			if (SingleVideoHolder.hasYouTubePlayer()) {
				// The player is already built for this fragment, so the video is loaded straight
				// into it. onLoaded reveals it because the flag was set before this call.
				SingleVideoHolder.getYouTubePlayer().loadVideo(mVideoViewProps.getYoutubeId());
			}
		}
		

	}
	
	/**
	 * Called once the video is loaded (from onLoaded), or on a player error.
	 * Hides the thumbnail view and the spinner, and shows the youtube player.
	 * 
	 * A user event from the thumbnail view click will do:
	 * 1) place the view at front.
	 * 2) prepareYoutubeFragToPlay
	 * 2.1) the spinner appears
	 * 2.2) either:
	 * 2.2.1) video is loaded (if SingleVideoHolder's youtubePlayer != null) 
	 * 2.2.2) the youtubePlayer holder switches youtubeplayer for the current fragment
	 * and does nothing else, until the callback is received on state ready.
	 * 2.3) the state ready is received - than the thumbnail view is hidden and
	 * the youtube player is displayed (visibly)
	 */
	private void afterVideoIsReady() {
		showThumbnail(false);
		progressSpinner.setVisibility(View.GONE);
		youtubePlayerContainer.setVisibility(View.VISIBLE);
		
		needWaitUntilVideoIsLoaded = false;
	
	}
	

	private void showThumbnail(boolean bShow) {
		if(bShow) { 
    		mThumbnailView.setVisibility(View.VISIBLE);
		}
		else {
    		mThumbnailView.setVisibility(View.GONE);
		}
	}
	
    
	@Override
	public void setFragmentProperties(UI_Element_Properties videoFragmentProps) {
		// Any other properties type throws ClassCastException.
		if(videoFragmentProps instanceof UI_Element_VideoView_Properties) {
			this.mVideoViewProps = (UI_Element_VideoView_Properties)videoFragmentProps;
			setFragmentAccordingToProps();
		}
		else {
			throw new ClassCastException("properties must be of type UI_Element_VideoView_Properties");
		}
    	
	}
	
	private void setFragmentAccordingToProps() {
		/*
		 * if the element is not a local video view, then it has a url as the video's path.
		 */
    	String videoUrl = mVideoViewProps.getFilePath();
    	videoMainLoad(videoUrl);

	}
	
	/**
	 * 
	 * @param movieUrl
	 *            URL of the selected video.
	 * */
	private void videoMainLoad(final String movieUrl) {
		//TBD - consider what to do with this method.
	}
	
	

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider arg0,
			YouTubeInitializationResult error) 
	{
		Log.w("SingleVideoHolder","onInitializationFailure "+error);
		needWaitUntilVideoIsLoaded = false;
		videoListener.setUserInitiatedVideoLoad(false);
		progressSpinner.setVisibility(View.GONE);
		// The failed player is dropped, so the next click or auto-play builds a new one.
		if (SingleVideoHolder.getCurrentHolder() == this) {
			if (SingleVideoHolder.youTubePlayerFragment != null && isAdded()) {
				getChildFragmentManager().beginTransaction()
					.remove(SingleVideoHolder.youTubePlayerFragment).commitAllowingStateLoss();
			}
			SingleVideoHolder.release();
		}
				
		// SERVICE_MISSING gets a localized message. Every other result shows its enum name.
		switch (error) {
		case SERVICE_MISSING:
			Toast.makeText(this.getActivity(), 
					getString(R.string.youtubeErrorMsg_missingService),
					Toast.LENGTH_LONG).show();
			break;
		default:
			Toast.makeText(this.getActivity(), 
					error.toString(),Toast.LENGTH_LONG).show();
			break;
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider arg0, YouTubePlayer player,
			boolean wasRestored) 
	{
		SingleVideoHolder.setYouTubePlayer(player);
		
		if (!wasRestored) {
			player.setPlayerStateChangeListener(videoListener);
			
			
			//this loadVideo is set so the videoView will be initialized early on
			//when bringing the view to front it should move faster
			player.loadVideo(mVideoViewProps.getYoutubeId());
		}
		
	}

	@Override
	public void onInitializationFailure(YouTubeThumbnailView thumbnailView,
			YouTubeInitializationResult errorReason) 
	{	
		
	}
	
	@Override
	public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, 
			YouTubeThumbnailLoader loader) 
	{
		loader.setVideo(mVideoViewProps.getYoutubeId());
		// Kept per thumbnail view so onDestroyView can release the loader.
		map_ThumbnailLoader.put(thumbnailView, loader);
	}
	
	private final class VideoListener implements YouTubePlayer.PlayerStateChangeListener {
		
		private boolean bUserInitiatedVideoLoad = false;

		@Override
		public void onAdStarted() {
			
		}

		@Override
		public void onError(YouTubePlayer.ErrorReason errorReason) {
			Log.e("youtube player", "error: "+errorReason);

			switch(errorReason) {
			case UNAUTHORIZED_OVERLAY:
		    	//place the view at the front
				getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(
						mVideoViewProps.getElementId());
				
				// This error concerns a view covering the player, so the element is moved to the
				// front before playback resumes.
				SingleVideoHolder.getYouTubePlayer().play(); //play again - if this
				//a warning has been received - and the video surly can be loaded.
				//tbd - this is were there is a risk for infinite loop
				break;
			// No view state changes here, so the spinner and thumbnail stay as they are.
			case PLAYER_VIEW_TOO_SMALL:
				/*
				 * no error is shown to the user for a too small player view.
				 */
				break;
			default:
				/*
				 * on any other error we assume that the video
				 * has been preloaded properly, and can continue with the operation
				 */
		    	//place the view at the front
				getUiFragmentEventsListener().IUiFragmentEvents_moveToFront(
						mVideoViewProps.getElementId());
				
				// Any other error still swaps the thumbnail for the player and clears the waiting
				// flag, so the fragment accepts clicks again.
				afterVideoIsReady();	
			}

		}

		@Override
		public void onLoaded(String arg0) {
			Log.d("","onLoaded");
			
			/*
			 * the right time to show the player is when the loaded event returns.
			 * */
			
			if(isUserInitiated()) {
				afterVideoIsReady();
				
				// Cleared so later loads, such as a preload on re-initialization, do not reveal or
				// start the player.
				setUserInitiatedVideoLoad(false);
				
				SingleVideoHolder.getYouTubePlayer().play();

			}
		}

		@Override
		public void onLoading() {
			
		}

		@Override
		public void onVideoEnded() {
			if (hasVideosManagementListener()) {
				getVideosManagementListener().onVideoEnded(Fragment_UI_youtubeVideo.this);
			}
		}

		@Override
		public void onVideoStarted() {
			
		}
		
		
		private boolean isUserInitiated() {
			return bUserInitiatedVideoLoad;
		}
		
		public void setUserInitiatedVideoLoad(boolean bUserInitiated) {
			this.bUserInitiatedVideoLoad = bUserInitiated; 
		}
	}

	@Override
	public void otherVideoStartedPlaying() {
		showThumbnail(true);
	}
	
	public static void stopAllInstances() {

		if(list_youtubeVideoFrags != null) {
			for(Fragment_UI_youtubeVideo frag : list_youtubeVideoFrags) {
				frag.otherVideoStartedPlaying();
			}
		}
		
		if(SingleVideoHolder.hasYouTubePlayer()) {
			// Only one player exists, so pausing it stops whatever video is playing.
			SingleVideoHolder.getYouTubePlayer().pause();
		}
		
	}
	
	@Override
	public int getElementId(){
		return mVideoViewProps.getElementId();
	}
}
