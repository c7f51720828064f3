package fourier.milab;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's legacy graphics measure no font: ascent and descent come out 0, and views that
 * size their scales by the font height get no room at all. This gives them the proportions of a
 * common sans font at the paint's text size, as a device does. Registered in
 * robolectric.properties.
 */
@Implements(Paint.class)
public class ShadowPaintFontMetrics extends ShadowPaint {

    @RealObject
    private Paint paint;

    @Implementation
    protected float ascent() {
        return -0.93f * paint.getTextSize();
    }

    @Implementation
    protected float descent() {
        return 0.24f * paint.getTextSize();
    }
}
