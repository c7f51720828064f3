package fourier.milab;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs in a list of its own and finds the tab widget only
 * in an activity's content, not in a dialog such as the setup dialog. This one shadows nothing,
 * so TabHost (and its TabSpec) works as on a device. Registered in robolectric.properties.
 */
@Implements(TabHost.class)
public class ShadowTabHostAsOnDevice extends ShadowViewGroup {

    /** Its tabs' specs, likewise as on a device. */
    @Implements(TabHost.TabSpec.class)
    public static class TabSpecAsOnDevice {
    }
}
