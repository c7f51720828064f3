/*
 * Checks MeterFragment inside a FragmentHost: the name, value and unit it shows, the range taken
 * from its arguments, and how its two switch buttons swap the analog and bar drawings.
 * BarMeterFragment is also checked on its own. Every fragment goes into the one host, which is
 * closed after each test.
 */
package com.talvatra.LibAndroidFragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvatra.LibAndroidFragments.Meters.BarMeterFragment;
import com.talvatra.LibAndroidFragments.Meters.MeterFragment;
import com.talvatra.LibAndroidFragments.Meters.MeterView;
import com.talvatra.libuifragments.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** MeterFragment: the value with its unit, the name, and the switch between the analog and the bar meter. */
@RunWith(RobolectricTestRunner.class)
public class MeterFragmentTest {

    /**
     * One host holds every fragment a test adds; close after each test releases it.
     */
    private final FragmentHost host = new FragmentHost();

    @After
    public void close() {
        host.close();
    }

    /**
     * Builds a meter from arguments and adds it to the host at 300 by 300, so its view exists when
     * the test reads it. Type 0 starts as the analog meter and 1 as the bar meter, both with a
     * range of 0 to 14.
     */
    private MeterFragment meter(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putFloat("meter_min_val", 0);
        args.putFloat("meter_max_val", 14);
        MeterFragment meter = new MeterFragment();
        meter.setArguments(args);
        return host.add(meter, 300, 300);
    }

    /**
     * Reads the text of the TextView with that id under the given root view.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheValueWithItsUnitAndTheName() {
        MeterFragment meter = meter(0);
        meter.setMeterName("Acidity");
        meter.setMeterUnit("pH");
        meter.setMeterValue(7.5f);
        // Idles the main looper so that any view update the setters posted has run before the text
        // is read.
        ShadowLooper.idleMainLooper();

        View view = meter.getView();
        assertEquals("Acidity", text(view, R.id.tv_meterName));
        // The value is shown with two decimals and the unit in brackets: 7.5 and pH give 7.50(pH).
        assertEquals("7.50(pH)", text(view, R.id.tv_meterValue));
        // both meter drawings take the range from the arguments
        assertEquals(14f, ((MeterView) view.findViewById(R.id.meter_analog_View)).getMeterMax(), 0f);
        assertEquals(14f, ((MeterView) view.findViewById(R.id.meter_bar_View)).getMeterMax(), 0f);

        // A second value replaces the first in the same view, here 3.25 with the unit kept.
        meter.setMeterValue(3.25f);
        ShadowLooper.idleMainLooper();
        assertEquals("3.25(pH)", text(view, R.id.tv_meterValue));
    }

    @Test
    public void switchesBetweenTheAnalogAndTheBarMeter() {
        MeterFragment meter = meter(0);
        View view = meter.getView();
        View analog = view.findViewById(R.id.meter_analog_View);
        View bar = view.findViewById(R.id.meter_bar_View);
        View toBar = view.findViewById(R.id.imgBtn_switchToBarMeter);
        View toAnalog = view.findViewById(R.id.imgBtn_switchToAnalogMeter);
        // A type-0 meter starts with the analog drawing and the switch-to-bar button shown, and
        // the bar drawing and the way back hidden.
        assertEquals(View.VISIBLE, analog.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, toAnalog.getVisibility());

        // Each click hides the current drawing and its switch button and shows the other pair, and
        // getCurrentMeterType follows.
        toBar.performClick();
        assertEquals(MeterFragment.E_meterType.bar, meter.getCurrentMeterType());
        assertEquals(View.GONE, analog.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, toBar.getVisibility());
        assertEquals(View.VISIBLE, toAnalog.getVisibility());

        toAnalog.performClick();
        assertEquals(MeterFragment.E_meterType.analog, meter.getCurrentMeterType());
        assertEquals(View.VISIBLE, analog.getVisibility());
        assertEquals(View.GONE, bar.getVisibility());

        // the type can also come from the arguments
        MeterFragment barMeter = meter(1);
        assertEquals(View.VISIBLE, barMeter.getView().findViewById(R.id.meter_bar_View).getVisibility());
        assertEquals(View.GONE, barMeter.getView().findViewById(R.id.meter_analog_View).getVisibility());
    }

    /** The bar meter alone: a colour set before its view exists is ignored, as a range is. */
    @Test
    public void barMeterFragmentCanBeColouredBeforeItsViewExists() {
        BarMeterFragment bar = new BarMeterFragment();
        bar.setBarMeterColor(Color.RED);
        host.add(bar, 100, 300);
        // The range is set once the view exists, and its max of 8 is read back from the bar
        // drawing; the colour calls before and after the view exists must not throw.
        bar.setMeterRanges(0, 8, true);
        bar.setBarMeterColor(Color.GREEN);
        assertEquals(8f, ((MeterView) bar.getView().findViewById(R.id.meter_bar_View)).getMeterMax(), 0f);
    }
}
