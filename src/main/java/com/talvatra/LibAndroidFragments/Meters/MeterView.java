/*
 * Base class for a custom View that draws a value against a min–max scale; subclasses supply the
 * drawing and the indicator color. It keeps the raw value clamped to the range, along with its
 * position as a 0..1 fraction. A redraw is requested only when that fraction changes. A range
 * change calls drawFromScratch first, then optionally re-clamps and rescales the current value.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public abstract class MeterView extends View
{

    protected float MeterMin = 0;
    protected float MeterMax = 20;
    protected float currentMeterVal = MeterMax;
    /**
     * Starting state is the range 0..20 with the value at the top, so the fraction starts at 1.
     */
    protected float currentMeterVal_0to1 = (currentMeterVal - MeterMin) / (MeterMax - MeterMin);

    protected float m_screenDensity = 1;

    protected Paint paint_scale_text;
    /**
     * Replaced through setDecimalFormat; MeterFragment passes in a formatter it shares between
     * views.
     */
    protected DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance();

    public MeterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    
        m_screenDensity = context.getResources().getDisplayMetrics().density;
        paint_scale_text = new Paint();
        paint_scale_text.setColor(Color.WHITE);
        paint_scale_text.setTextSize(8.5f);
        paint_scale_text.setStyle(Paint.Style.STROKE);
        paint_scale_text.setAntiAlias(true);
    }
    
    abstract void drawFromScratch();

    public void setScaleTextSize(float textSize)
    {
        paint_scale_text.setTextSize(textSize);
    }

    public void setDecimalFormat(DecimalFormat df)
    {
        this.df = df;
    }
    
    abstract void setIndicatorColor(int color);

    /**
     * Returns the pixel width of the text's tight bounds at the paint's current text size.
     */
    public static int StringWidth(Paint paint, String str)
    {
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        return bounds.width();
    }

    public void setMeterValue(float newVal)
    {
        currentMeterVal = newVal;
        // clamp to meter range
        if (currentMeterVal < MeterMin)
        {
            currentMeterVal = MeterMin;
        } else if (currentMeterVal > MeterMax)
        {
            currentMeterVal = MeterMax;
        }
        float lastMeterVal_0to1 = currentMeterVal_0to1;
        // For example, with a range of 0..20 a value of 25 clamps to 20, giving a fraction of 1.0,
        // and a value of 5 gives 0.25.
        currentMeterVal_0to1 = (currentMeterVal - MeterMin) / (MeterMax - MeterMin);
        if (currentMeterVal_0to1 != lastMeterVal_0to1)
        {
            // postInvalidate may be called from any thread and schedules onDraw on the UI thread.
            postInvalidate();
        }
    }

    public void setMeterRanges(float min, float max, boolean repaint)
    {
        MeterMin = min;
        MeterMax = max;
        // The subclass rebuilds its range-dependent drawing before the value is rescaled. Without
        // repaint, the stored fraction still reflects the old range until the next setMeterValue
        // call.
        drawFromScratch();
        if (repaint)
            setMeterValue(currentMeterVal);
    }

    public float getMeterMax()
    {
        return MeterMax;
    }

    public float getMeterMin()
    {
        return MeterMin;
    }

}
