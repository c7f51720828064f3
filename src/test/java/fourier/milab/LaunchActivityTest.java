/*
 * Tests the launch flow under Robolectric, using the app's "milab" shared preferences flag
 * "displayTermsOfConditions" as the switch between its two paths. On a first launch the terms of
 * use open, and agreeing stores false, starts the splash screen and finishes the terms screen.
 * Once the flag is false, a launch goes straight to the splash screen.
 */
package fourier.milab;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The terms of use on first launch, then the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call takes the next intent off the application's queue of started activities, so
     * successive calls see successive starts.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstLaunchShowsTheTermsAndAgreeingMovesOnToTheSplash() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent terms = nextStarted();
        assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());

        // Built from the captured intent, so the terms screen starts as the launch screen asked.
        TermsOfUseActivity activity = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();
        ListView list = activity.findViewById(R.id.listViewTermsOfUse);
        String[] entries = app.getResources().getStringArray(R.array.terms_of_use_content);
        assertEquals(entries.length, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        // Each entry's title is its text before the first "#", so an entry "A#B" is titled "A".
        assertEquals(entries[0].split("#")[0], title.getText().toString());

        StartMilab.Screens.touch(activity.findViewById(R.id.textView_Agree));
        // Passing true as the default means an absent key fails too, so only a stored false
        // passes.
        assertFalse(app.getSharedPreferences("milab", Context.MODE_PRIVATE).getBoolean("displayTermsOfConditions", true));
        assertEquals(ASplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToTheSplash() {
        // The flag is written synchronously with commit, so the launch below already reads false.
        app.getSharedPreferences("milab", Context.MODE_PRIVATE).edit().putBoolean("displayTermsOfConditions", false).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(ASplashActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
