/*
 * Drives the navigation bar fragment on a 1280 by 800 dp screen at mdpi, with this test acting as
 * its event listener. Each INavigationBarEvents callback appends a word to events, so the
 * assertions check both which callbacks ran and in what order. The one test builds three slides
 * and adds the bar through NavigationBarHandler into a frame set as the activity's content. It
 * then opens the drawer, taps the current slide, clicks home and closes the drawer.
 */
package com.talvatra.LibAndroidFragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.talvatra.LibAndroidFragments.navigationBar.CSlidesGallery;
import com.talvatra.LibAndroidFragments.navigationBar.Fragment_UI_NavigationBar;
import com.talvatra.LibAndroidFragments.navigationBar.Fragment_UI_NavigationBar.ActivityNavigationData;
import com.talvatra.LibAndroidFragments.navigationBar.Fragment_UI_NavigationBar.SlideNavigationData;
import com.talvatra.LibAndroidFragments.navigationBar.INavigationBarEvents;
import com.talvatra.LibAndroidFragments.navigationBar.NavigationBarHandler;
import com.talvatra.LibAndroidFragments.navigationBar.NavigationBarStateEnum;
import com.talvatra.libuifragments.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The navigation bar: its drawer opens, shows the activity's slides and reports the one the user picks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-mdpi")
public class NavigationBarTest implements INavigationBarEvents {

    private final FragmentHost host = new FragmentHost();
    /**
     * Callback log in call order; a picked slide is stored with its zero-based index, as in slide
     * 1.
     */
    private final List<String> events = new ArrayList<>();

    @After
    public void close() {
        host.close();
    }

    @Override public void NavigationBarEvents_OnNavBarOpened() { events.add("opened"); }
    @Override public void NavigationBarEvents_OnNavBarClosed() { events.add("closed"); }
    @Override public void NavigationBarEvents_OnHomeClicked() { events.add("home"); }
    @Override public void NavigationBarEvents_OnTopicClicked() { events.add("topic"); }
    @Override public void NavigationBarEvents_OnLogoutClicked() { events.add("logout"); }
    @Override public void NavigationBarEvents_OnMetersClicked() { events.add("meters"); }
    @Override public void NavigationBarEvents_OnSlideClicked(int slideIndex) { events.add("slide " + slideIndex); }

    @Test
    public void opensAndReportsTheSlideThatIsPicked() {
        ArrayList<SlideNavigationData> slides = new ArrayList<>();
        for (String title : new String[] {"1", "2", "3"}) {
            // Each slide gets an image path and a title; the titles are what the strip's item
            // views show.
            slides.add(new SlideNavigationData("/sdcard/lesson/slides/" + title + ".png", title));
        }
        // Topic Electricity and activity Ohm's law fill the two header texts; the 1 is the current
        // slide's index, which is the second slide, titled 2.
        ActivityNavigationData data = new ActivityNavigationData("", "Electricity", "", "Ohm's law", 1, slides);
        // The bar needs a container with an id in the activity's layout, so a FrameLayout with a
        // generated id becomes the content view.
        FrameLayout box = new FrameLayout(host.activity());
        box.setId(View.generateViewId());
        host.activity().setContentView(box);
        Fragment_UI_NavigationBar bar = NavigationBarHandler.addLocalNavBarFragment(host.activity(), box.getId(), this, data,
                NavigationBarStateEnum.NavigationBarState_activityPressed);
        // Runs what the add posted to the main looper before the view is read.
        ShadowLooper.idleMainLooper();

        View view = bar.getView();
        assertEquals("Electricity", ((TextView) view.findViewById(R.id.textViewTopicNavigation)).getText().toString());
        assertEquals("Ohm's law", ((TextView) view.findViewById(R.id.textViewActivityNavigation)).getText().toString());
        CSlidesGallery gallery = view.findViewById(R.id.gallerySlidesView);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // The adapter has one item per slide passed in, three here.
        assertEquals(3, gallery.getAdapter().getCount());

        SlidingDrawer drawer = view.findViewById(R.id.navigationDrawer);
        // The drawer starts closed, and no callback has run yet.
        assertTrue(!drawer.isOpened());
        // Opening reports opened to the listener once the looper has run.
        bar.openNavigationDrawer();
        ShadowLooper.idleMainLooper();
        assertTrue(drawer.isOpened());
        assertEquals(List.of("opened"), events);

        // the strip centres the activity's current slide (the second) and marks it
        View current = gallery.getSelectedView();
        assertEquals("2", ((TextView) current.findViewById(R.id.slideTitle)).getText().toString());
        // Marking means the slide image's background is the selected_slide_bg_color resource
        // colour.
        assertEquals(host.activity().getResources().getColor(R.color.selected_slide_bg_color),
                ((ColorDrawable) current.findViewById(R.id.slideImage).getBackground()).getColor());
        // a tap on it (a tap on another slide would scroll the strip first, an animation that never
        // ends on Robolectric's paused clock)
        tap(gallery, current.getLeft() + current.getWidth() / 2f, current.getTop() + current.getHeight() / 2f);
        assertEquals(List.of("opened", "slide 1"), events);

        view.findViewById(R.id.imageViewHomeNavigation).performClick();
        // The home click reports at once, without idling the looper.
        assertEquals(List.of("opened", "slide 1", "home"), events);
        bar.closeNavigationDrawer();
        // Closing reports closed right after home, without idling.
        assertEquals(List.of("opened", "slide 1", "home", "closed"), events);

        // the marked slide's view, reused for another slide, is no longer marked
        View reused = gallery.getAdapter().getView(0, current, gallery);
        // Unmarked means a transparent background on the slide image.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) reused.findViewById(R.id.slideImage).getBackground()).getColor());
    }

    private static void tap(View view, float x, float y) {
        // Sends a down and then an up at the same point, 20 ms apart, which the gallery takes as a
        // tap; both events share now as their down time.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }
}
