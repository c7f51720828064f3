/*
 * Draws a bar meter variant with a closed rounded container, a filled base below the lowest tick,
 * full-width tick lines and a translucent stripe. It repaints everything each frame instead of
 * using the parent's cached bitmap. The constructor overrides the parent's layout fields before
 * any size is known, so the parent's onSizeChanged derives geometry from them. This class's
 * onSizeChanged then widens the ticks and places the stripe from the resulting maxBarRect.
 * drawBarContainer must run first in onDraw, because the base fill reads the containerRect it
 * stores.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class BarMeterView2 extends BarMeterView {

    private static final int TRANSPARENT_OVERLAY_WIDTH = 22;
    private static final float BAR_CONTAINER_LINE_WIDTH = 5;

    private RectF containerRect = new RectF();
    private RectF drawRect = new RectF();
    private RectF rect_semiTransparentOverlay = new RectF();
    private Paint paint_container = new Paint();
    private Paint paint_semiTransparentOverlay;

    public BarMeterView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint_container.setStyle(Paint.Style.STROKE);
        paint_container.setColor(Color.WHITE);
        paint_container.setStrokeWidth(BAR_CONTAINER_LINE_WIDTH);
        paint_container.setAntiAlias(true);

        paint_semiTransparentOverlay = new Paint();
        paint_semiTransparentOverlay.setStyle(Paint.Style.FILL);
        paint_semiTransparentOverlay.setColor(Color.WHITE);
        // 255/5 gives an alpha of 51.
        paint_semiTransparentOverlay.setAlpha((int) ((float) 255 / 5));     // 20%
        paint_semiTransparentOverlay.setAntiAlias(true);

        paint_scale_text.setTextSize(18.5f);
        paint_scale_text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        Rect strBoundsRect = new Rect();
        paint_scale_text.getTextBounds("0123456789", 0, "0123456789".length(), strBoundsRect);

        // The text size changed, so the digit height is measured again for label centering.
        SCALE_TEXT_HEIGHT = strBoundsRect.height();

        BAR_PADDING_LEFT = 2;
        BAR_PADDING_RIGHT = 2;

        // bar container
        BAR_CONTAINER_PADDING_TOP = 64;
        BAR_CONTAINER_PADDING_BOTTOM = 71;
        BAR_CONTAINER_WIDTH_FACTOR = .60f;

        paint_scale.setAlpha((int) ((float) 255 / 2));

        df.setMaximumFractionDigits(0);

        // Read in onSizeChanged, so 17 ticks give 16 steps between MeterMin and MeterMax.
        TICK_AMOUNT = 17;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // fixes ticks on X axis
        SMALL_TICK_LENGTH = 0;
        // Ticks run leftwards from the container's right edge, so long ticks span the whole width
        // and odd ticks have zero length.
        LARGE_TICK_LENGTH = BAR_CONTAINER_WITDTH;

        // The stripe is 22 px wide, starts 15% across the bar and covers 10% to 85% of its height.
        // For example, a 100 by 400 bar at (50,20) gives x 65 to 87 and y 60 to 360.
        float left = (maxBarRect.left + maxBarRect.width() * 0.15f);
        float right = left + TRANSPARENT_OVERLAY_WIDTH;
        float top = (maxBarRect.top + maxBarRect.height() * 0.10f);
        float bottom = top + maxBarRect.height() * 0.75f;
        rect_semiTransparentOverlay = new RectF(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so nothing is cached and everything is redrawn each frame.
        drawBarContainer(this, canvas, paint_container);

        drawRect.set(containerRect);
        // Insetting by half the stroke keeps the base fill inside the outline; its rounded corners
        // shape the meter's bottom.
        drawRect.bottom -= BAR_CONTAINER_LINE_WIDTH / 2;
        drawRect.top = BAR_START_Y;
        drawRect.left += BAR_CONTAINER_LINE_WIDTH / 2;
        drawRect.right -= BAR_CONTAINER_LINE_WIDTH / 2;
        canvas.drawRoundRect(drawRect, BAR_CONTAINER_CORNER_RADIUS, BAR_CONTAINER_CORNER_RADIUS, paint_bar);

        // A bottomPadding of 15 with radius 20 stops the square-cornered bar above the rounded
        // bottom corners, which the base fill covers.
        drawBar(this, canvas, paint_bar, currentMeterVal_0to1, (3 * BAR_CONTAINER_CORNER_RADIUS) / 4);

        drawTicks(this, canvas, true, true);

        // Drawn last so the stripe lies over the bar and ticks.
        canvas.drawRoundRect(rect_semiTransparentOverlay, 11, 11, paint_semiTransparentOverlay);
    }

    private void drawBarContainer(View surface, Canvas canvas, Paint paint) {
        int left = (surface.getWidth() / 2) - (BAR_CONTAINER_WITDTH / 2);
        int top = surface.getHeight() - BAR_CONTAINER_HEIGHT - BAR_CONTAINER_PADDING_BOTTOM;
        int right = (surface.getWidth() / 2) + (BAR_CONTAINER_WITDTH / 2);
        int bottom = surface.getHeight() - BAR_CONTAINER_PADDING_BOTTOM;

        // Stored for onDraw, which builds the base fill from it.
        containerRect.set(left, top, right, bottom);
        canvas.drawRoundRect(containerRect, BAR_CONTAINER_CORNER_RADIUS, BAR_CONTAINER_CORNER_RADIUS, paint);
    }
}
