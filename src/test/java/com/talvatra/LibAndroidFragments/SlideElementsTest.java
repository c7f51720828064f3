/*
 * Builds each kind of slide element fragment from a properties object passed in its arguments,
 * adds it to a FragmentHost at a given size and checks the view it shows. The cases are HTML text
 * with rotation, an image padded inside its wrapper, a drawn shape, audio in a child controller,
 * two local videos and a YouTube video. The test itself is the element and video listener and logs
 * each callback into events, so their order can be asserted. The static YouTube state is cleaned
 * before and after each test, and the host is closed after each.
 */
package com.talvatra.LibAndroidFragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Audio;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Image;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Shape;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_TextView;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Video;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_abstractVideo;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_abstractVideo.UI_Element_VideoView_Properties;
import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_youtubeVideo;
import com.talvatra.libuifragments.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The slide elements come up from the properties in their arguments. */
@RunWith(RobolectricTestRunner.class)
public class SlideElementsTest implements Fragment_UI_Element_Ancestor.IUiFragmentEvents, Fragment_UI_abstractVideo.IVideosManagement {

    /**
     * Gives the image test a fresh folder for its PNG; JUnit deletes the folder after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final FragmentHost host = new FragmentHost();
    private final List<String> events = new ArrayList<>();

    @Before
    public void noPlayerYet() {
        // Clears the static YouTube state so this test starts with no player left by an earlier
        // one.
        Fragment_UI_youtubeVideo.clean();
    }

    @After
    public void close() {
        host.close();
        // Cleared again after the host closes, so the next test starts without this test's player.
        Fragment_UI_youtubeVideo.clean();
    }

    /**
     * Logs the element id, so tests can check which element asked to move.
     */
    @Override
    public void IUiFragmentEvents_moveToOldPosition(int ElementId) {
        events.add("old position " + ElementId);
    }

    @Override
    public void IUiFragmentEvents_moveToFront(int ElementId) {
        events.add("to front " + ElementId);
    }

    /**
     * Logs the id of the video that started, in call order.
     */
    @Override
    public void onVideoInitiated(Fragment_UI_abstractVideo video) {
        events.add("initiated " + video.getElementId());
    }

    @Override
    public void onVideoEnded(Fragment_UI_abstractVideo video) {
        events.add("ended " + video.getElementId());
    }

    /**
     * Wraps the properties in arguments with FragmentHost.properties, which takes them as a
     * Parcelable, then adds the fragment at the given size and returns it with its view in place.
     */
    private <F extends Fragment_UI_Element_Ancestor> F element(F fragment, Fragment_UI_Element_Ancestor.UI_Element_Properties props,
            int width, int height) {
        Bundle args = FragmentHost.properties((Parcelable) props);
        fragment.setArguments(args);
        return host.add(fragment, width, height);
    }

    /** What the view draws, as Robolectric's legacy canvas records it. */
    private static ShadowCanvas drawn(View view) {
        // The bitmap matches the view's size so the whole view is drawn; the ShadowCanvas then
        // lists the draw calls made on it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void textShowsItsHtmlRotated() {
        Fragment_UI_TextView.UI_Element_TextView_Properties props = new Fragment_UI_TextView.UI_Element_TextView_Properties();
        props.setText("<b>Force</b> is mass times acceleration");
        props.setRotationAngle(30);
        Fragment_UI_TextView text = element(new Fragment_UI_TextView(), props, 300, 100);

        TextView view = text.getView().findViewById(R.id.textView1);
        // The HTML tags are parsed, not shown: the visible text has no <b>.
        assertEquals("Force is mass times acceleration", view.getText().toString());
        // The first five characters, Force, carry one bold StyleSpan.
        StyleSpan[] bold = ((Spanned) view.getText()).getSpans(0, 5, StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The rotation angle from the properties is applied to the TextView itself.
        assertEquals(30f, view.getRotation(), 0f);
    }

    /** Legacy graphics: the decoded bitmaps record where they came from. */
    @Test
    public void imageShowsItsFileInsideItsWrapper() throws Exception {
        File png = folder.newFile("magnet.png");
        // A real 40 by 20 PNG is written so the decoded bitmap's size can be checked.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Fragment_UI_Image.UI_Element_ImageView_Properties props = new Fragment_UI_Image.UI_Element_ImageView_Properties();
        props.setImagePath(png.getPath());
        // The image's rect inside its 60 by 40 wrapper, given as left, top, right and bottom,
        // turns into padding: left 10, top 5, right 60 - 50 = 10, bottom 40 - 25 = 15.
        props.setBoundingRect_ContainerRelative(10, 5, 50, 25);
        props.setBoundingRectWrapper_ScreenRelative(new RectF(0, 0, 60, 40));
        Fragment_UI_Image image = element(new Fragment_UI_Image(), props, 60, 40);

        ImageView view = image.getView().findViewById(R.id.imageView1);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The bitmap was decoded from the path set in the properties.
        assertEquals(png.getPath(), shadowOf(shown).getCreatedFromPath());
        assertEquals(40, shown.getWidth());
        assertEquals(20, shown.getHeight());
        assertEquals(10, view.getPaddingLeft());
        assertEquals(5, view.getPaddingTop());
        assertEquals(10, view.getPaddingRight());
        assertEquals(15, view.getPaddingBottom());

        // the properties as they come back from a parcel, after the app was recreated
        Parcel parcel = Parcel.obtain();
        props.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at what was written.
        parcel.setDataPosition(0);
        Fragment_UI_Image restored = element(new Fragment_UI_Image(),
                Fragment_UI_Image.UI_Element_ImageView_Properties.CREATOR.createFromParcel(parcel), 60, 40);
        // The parcel goes back to the pool once the properties are read out of it.
        parcel.recycle();
        ImageView restoredView = restored.getView().findViewById(R.id.imageView1);
        assertEquals(10, restoredView.getPaddingLeft());
        // The padding survives the parcel round trip, so both rects are written and read back.
        assertEquals(15, restoredView.getPaddingBottom());

        // a file that is not there: the default image
        props.setImagePath(new File(folder.getRoot(), "missing.png").getPath());
        Fragment_UI_Image missing = element(new Fragment_UI_Image(), props, 60, 40);
        ImageView missingView = missing.getView().findViewById(R.id.imageView1);
        // The fallback bitmap is decoded from the ic_launcher resource.
        assertEquals(R.drawable.ic_launcher,
                shadowOf(((BitmapDrawable) missingView.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void shapeDrawsItsColourInItsRect() {
        Fragment_UI_Shape.UI_Element_Shape_Properties props = new Fragment_UI_Shape.UI_Element_Shape_Properties();
        props.setShapeType(Fragment_UI_Shape.EN_SimpleShapeType.oval);
        props.setShapeColor(Color.RED);
        props.setElementId(7);
        props.setBoundingRect_ContainerRelative(0, 0, 100, 60);
        Fragment_UI_Shape shape = element(new Fragment_UI_Shape(), props, 100, 60);

        View view = shape.getView();
        // The element id becomes the view id.
        assertEquals(7, view.getId());
        ShadowCanvas drawn = drawn(view);
        // one red oval filling the rect, and no other shape
        assertEquals(1, drawn.getOvalPaintHistoryCount());
        assertEquals(new RectF(0, 0, 100, 60), drawn.getDrawnOval(0).oval);
        assertEquals(Color.RED, drawn.getDrawnOval(0).paint.getColor());
        assertEquals(0, drawn.getRectPaintHistoryCount());
        assertEquals(0, drawn.getPathPaintHistoryCount());
    }

    @Test
    public void audioIsLoadedIntoItsMediaController() {
        String track = "/sdcard/lessons/heartbeat.mp3";
        // Registers the track with the shadow player as 65000 ms long with no preparation delay,
        // so it prepares and its length is known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Fragment_UI_Audio.UI_Element_AudioView_Properties props = new Fragment_UI_Audio.UI_Element_AudioView_Properties();
        props.setFilePath(track);
        Fragment_UI_Audio audio = element(new Fragment_UI_Audio(), props, 300, 60);

        // The controller is the first child fragment of the audio element and also acts as its
        // MediaPlayerControl.
        Fragment controller = audio.getChildFragmentManager().getFragments().get(0);
        View controls = controller.getView();
        // 65000 ms shows as minutes and seconds: 01:05.
        assertEquals("01:05", ((TextView) controls.findViewById(R.id.textView_mediaEnd)).getText().toString());
        View playPause = controls.findViewById(R.id.btn_playPause);
        assertTrue(playPause.isEnabled());

        // Play-pause toggles: the first click plays, the second pauses.
        playPause.performClick();
        assertTrue(((MediaController.MediaPlayerControl) controller).isPlaying());
        playPause.performClick();
        assertFalse(((MediaController.MediaPlayerControl) controller).isPlaying());
    }

    /**
     * Builds a local video with its own path and element id and with this test as its videos
     * listener, so callbacks name the video.
     */
    private Fragment_UI_Video video(int id) {
        UI_Element_VideoView_Properties props = new UI_Element_VideoView_Properties();
        props.setFilePath("/sdcard/lessons/pendulum" + id + ".mp4");
        props.setElementId(id);
        Fragment_UI_Video video = new Fragment_UI_Video();
        video.setVideosManagementEventsListener(this);
        return element(video, props, 300, 200);
    }

    @Test
    public void videoPlaysFromItsThumbnailAndPausesTheOtherVideos() {
        Fragment_UI_Video first = video(1);
        Fragment_UI_Video second = video(2);
        View firstThumb = first.getView().findViewById(R.id.videoThumbnailContainer);
        View firstVideo = first.getView().findViewById(R.id.videoView1);

        // Clicking the thumbnail hides it, shows the VideoView, starts playing and reports
        // initiated 1.
        firstThumb.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("initiated 1"), events);
        assertEquals(View.GONE, firstThumb.getVisibility());
        assertEquals(View.VISIBLE, firstVideo.getVisibility());
        assertTrue(((VideoView) firstVideo).isPlaying());

        // Starting the second video puts the first back to its thumbnail: its VideoView becomes
        // invisible and is no longer playing.
        second.getView().findViewById(R.id.videoThumbnailContainer).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("initiated 1", "initiated 2"), events);
        assertEquals(View.VISIBLE, firstThumb.getVisibility());
        assertEquals(View.INVISIBLE, firstVideo.getVisibility());
        assertFalse(((VideoView) firstVideo).isPlaying());
    }

    @Test
    public void youtubeVideoShowsThePlayerOnceTheThumbnailIsClicked() {
        UI_Element_VideoView_Properties props = new UI_Element_VideoView_Properties();
        props.setYoutubeId("dQw4w9WgXcQ");
        props.setFilePath("https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        props.setElementId(3);
        Fragment_UI_youtubeVideo video = new Fragment_UI_youtubeVideo();
        // This video has this test as both element and videos listener, so it reports the move to
        // front as well as the start.
        video.setUiFragmentEventsListener(this);
        video.setVideosManagementEventsListener(this);
        element(video, props, 320, 180);

        View thumbnail = video.getView().findViewById(R.id.youtubeThumbnailContainer);
        View player = video.getView().findViewById(R.id.youtubeFragmentContainer);
        // Before a click the thumbnail shows and the player container is invisible rather than
        // gone.
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals(View.INVISIBLE, player.getVisibility());
        // the one player of the app sits under this video
        assertTrue(video.getChildFragmentManager().getFragments().get(0) instanceof YouTubePlayerSupportFragment);

        thumbnail.performClick();
        ShadowLooper.idleMainLooper();
        // A click first brings the element to the front, then reports the video as initiated.
        assertEquals(List.of("to front 3", "initiated 3"), events);
        assertEquals(View.GONE, thumbnail.getVisibility());
        assertEquals(View.VISIBLE, player.getVisibility());
        // The loading progress bar is gone once the player shows.
        assertEquals(View.GONE, video.getView().findViewById(R.id.progressBar_gettingVideo).getVisibility());
    }
}
