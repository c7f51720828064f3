/*
 * Plays one audio file as a slide element. onCreateView inflates the layout, creates a
 * MediaPlayer, loads the file named in the argument properties and attaches a
 * Fragment_mediaController child that drives the player. Loading resets the player and prepares it
 * synchronously; the prepared callback then passes the duration to the controller and enables its
 * pause button. The player exists from onCreateView until onDestroyView releases it, so
 * setFragmentProperties only works between those two calls. UI_Element_AudioView_Properties
 * carries the file path through a Parcel.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.libuifragments.R;

import java.io.File;
import java.io.IOException;

public class Fragment_UI_Audio extends Fragment_UI_Element_Ancestor implements MediaPlayer.OnPreparedListener {

	private MediaPlayer mediaPlayer;

	private UI_Element_AudioView_Properties mAudioViewProps;

	Fragment_mediaController fragmentMediaController;

	View containerView;

	public Fragment_UI_Audio() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.view_audio_view_layout, container, false);

		mediaPlayer = new MediaPlayer();
		// Registered before any load so that the prepared callback reaches this fragment for the
		// first file too.
		mediaPlayer.setOnPreparedListener(this);

		mAudioViewProps = getArguments().getParcelable(
				Fragment_UI_Element_Ancestor.bundleKey_elementProperties);

		if (mAudioViewProps != null)
			setFragmentAccordingToProps();

		// After a restore, the child manager already holds a controller in the container. It is
		// reused and given the new player, so no second controller is added.
		Fragment restoredController = getChildFragmentManager().findFragmentById(containerView.getId());
		if (restoredController instanceof Fragment_mediaController) {
			fragmentMediaController = (Fragment_mediaController) restoredController;
			fragmentMediaController.setMediaPlayer(mediaPlayer);
			return containerView;
		}

		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

		fragmentMediaController = new Fragment_mediaController();

		Bundle args = new Bundle();
		args.putInt("dto", 0);
		fragmentMediaController.setArguments(args);
		fragmentMediaController.setMediaPlayer(mediaPlayer);

		fragmentTransaction.add(containerView.getId(), fragmentMediaController, null);
		fragmentTransaction.commit();

		return containerView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public UI_Element_AudioView_Properties getGraphProps() {
		return mAudioViewProps;
	}

	@Override
	public void setFragmentProperties(UI_Element_Properties audioFragmentProps) {
		if (!(audioFragmentProps instanceof UI_Element_AudioView_Properties))
			throw new ClassCastException(
					"properties must be of type UI_Element_AudioView_Properties");

		mAudioViewProps = (UI_Element_AudioView_Properties) audioFragmentProps;

		setFragmentAccordingToProps();
	}

	private void setFragmentAccordingToProps() {
		// get the audio file path
		String audioFile = mAudioViewProps.getFilePath();
		audioMainLoad(audioFile);
	}

	private void audioMainLoad(String audioUrl) {
		String localFilePath = audioUrl;
		File movieFile = new File(localFilePath);
		try {
			// reset returns the player to the idle state, so setDataSource is allowed again when
			// new properties replace a file that is already loaded.
			mediaPlayer.reset();
			if (movieFile.exists())
				mediaPlayer.setDataSource(localFilePath);
			else
				mediaPlayer.setDataSource(audioUrl);

			// prepare blocks until the source is ready. On an IOException the failure is only
			// logged, so the controller is never told a duration.
			mediaPlayer.prepare();
		} catch (IOException e) {
			Log.e("Fragment_UI_Audio", "Could not open file " + audioUrl + " for playback.", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Relies on fragmentMediaController, which onCreateView assigns on both of its paths.
		fragmentMediaController.setDuration(mp.getDuration());
		fragmentMediaController.setPauseBtnEnabled(true);

	}

	/**
	 * Only filePath is written and read, so after unparcelling the bounding rects, rotation and
	 * other base fields keep their constructor defaults.
	 */
	public static class UI_Element_AudioView_Properties extends
			Fragment_UI_Element_Ancestor.UI_Element_Properties implements Parcelable {

		private String filePath;

		public UI_Element_AudioView_Properties() {
			super();
		}

		private UI_Element_AudioView_Properties(Parcel in) {
			super();
			readFromParcel(in);
		}

		public static final Parcelable.Creator<UI_Element_AudioView_Properties> CREATOR = new Parcelable.Creator<UI_Element_AudioView_Properties>() {
			public UI_Element_AudioView_Properties createFromParcel(Parcel in) {
				Log.v("ParcelableTest", "Creating from parcel");
				return new UI_Element_AudioView_Properties(in);
			}

			public UI_Element_AudioView_Properties[] newArray(int size) {
				return new UI_Element_AudioView_Properties[size];
			}
		};

		/**
		 * Reads fields in the same order that writeToParcel writes them.
		 */
		public void readFromParcel(Parcel in) {

			filePath = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(filePath);
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String filePath) {
			this.filePath = filePath;
		}

	}

}
