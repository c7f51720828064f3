/*
 * Base class for video slide elements. It defines the parcelable properties (a file path and an
 * optional YouTube id), the bundle key for autoplay, the internal callback used to pause one video
 * when another starts, and an optional external listener that subclasses check with
 * hasVideosManagementListener before calling.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public abstract class Fragment_UI_abstractVideo extends Fragment_UI_Element_Ancestor {

    /**
     * Only filePath and youtubeId are written, in that order, and readFromParcel reads them back
     * in the same order, so the two methods must change together.
     */
    public static class UI_Element_VideoView_Properties extends Fragment_UI_Element_Ancestor.UI_Element_Properties implements Parcelable {

        private String filePath;
        private String youtubeId;

        public UI_Element_VideoView_Properties(){

        }

        public static final Parcelable.Creator<UI_Element_VideoView_Properties> CREATOR
                = new Parcelable.Creator<UI_Element_VideoView_Properties>() {
            // Used when a Bundle or Parcel rebuilds the properties, as in
            // getParcelable("properties"); it logs each creation at verbose level.
            public UI_Element_VideoView_Properties createFromParcel(Parcel in) {
                Log.v("ParcelableTest", "Creating from parcel");
                return new UI_Element_VideoView_Properties(in);
            }

            public UI_Element_VideoView_Properties[] newArray(int size) {
                return new UI_Element_VideoView_Properties[size];
            }
        };
        private UI_Element_VideoView_Properties(Parcel in) {
            readFromParcel(in);
        }

        public void readFromParcel(Parcel in) {
           filePath = in.readString();
            youtubeId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(filePath);
            dest.writeString(youtubeId);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public boolean isYoutubeVideo(){
            // A null or empty id both mean the video is not a YouTube video.
            return youtubeId != null && ! youtubeId.isEmpty();
        }

        public String getYoutubeId(){
            return youtubeId;
        }

        public void setYoutubeId(String youtubeId){
            this.youtubeId = youtubeId;
        }
    }

    /**
     * Read with Bundle.getBoolean, so a missing key means no autoplay.
     */
    public static final String bundleKey_autoPlay = "bundleKey_autoPlay";

    public abstract int getElementId();

    /**
     * Videos
     */
    protected interface IinternalVideosManagement {
        /**
         * Called on every other registered fragment when one video starts playing.
         */
        void otherVideoStartedPlaying();
    }

    public interface IVideosManagement {
        /**
         * Fragment_UI_Video calls onVideoInitiated with itself before pausing the other videos.
         */
        void onVideoInitiated(Fragment_UI_abstractVideo video);
        void onVideoEnded(Fragment_UI_abstractVideo video);
    }

    /**
     * Stays null until a listener is set, and setting null removes it.
     */
    private IVideosManagement mListener;
    public void setVideosManagementEventsListener(IVideosManagement VideosEventsManager)
    {
        this.mListener = VideosEventsManager;
    }

    protected boolean hasVideosManagementListener()
    {
        return mListener!= null;
    }

    protected IVideosManagement getVideosManagementListener()
    {
        return mListener;
    }



}
