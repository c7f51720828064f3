/*
 * Draws a vertical bar meter. It has an outline with rounded top corners, a tick scale with
 * numeric labels along the container's right edge, and a filled bar whose top follows the
 * inherited 0-to-1 meter value. onSizeChanged derives the geometry fields from the view size and
 * discards the cached bitmap and bar rectangle. onDraw rebuilds the outline and labels into an
 * offscreen bitmap only while that cache is empty, then paints the bar and tick lines on every
 * frame. drawFromScratch empties the cache, and setIndicatorColor recolors only the bar.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.talvatra.libuifragments.R;

import java.text.DecimalFormat;

@SuppressLint("Instantiatable")
public class BarMeterView extends MeterView {

    /**
     * Horizontal gap in pixels between the container's right edge and each label.
     */
    private static final int TEXT_PADDING = 5;

    protected float BAR_CONTAINER_WIDTH_FACTOR = .30f;
    protected static int BAR_CONTAINER_CORNER_RADIUS = 20;
    protected int BAR_CONTAINER_HEIGHT;
    protected int BAR_CONTAINER_PADDING_BOTTOM = 0;
    protected int BAR_CONTAINER_PADDING_TOP = 0;
    protected int SMALL_TICK_LENGTH = 7;
    protected int LARGE_TICK_LENGTH = 10;
    /**
     * Count of ticks; the usable height is split into this many blocks, and the lowest block stays
     * below the first tick.
     */
    protected int TICK_AMOUNT = 13;

    //these paddings are naturally a bad idea
    // if you change any of your assumptions about meter size and start using em in calculations
    // and they must be taken into account while calculating bar container
    // x coords - center, y coords - bottom
    protected int BAR_PADDING_LEFT = 5;
    protected int BAR_PADDING_RIGHT = 5;

    /**
     * The y of the lowest tick and of the bar at value 0; BAR_END_Y is the highest tick and the
     * bar at value 1.
     */
    protected float BAR_START_Y;
    private float BAR_END_Y;

    protected int BAR_CONTAINER_WITDTH;
    private float TICK_BLOCK_HEIGHT;

    /**
     * Full-scale bar area, inset from the container sides by the bar paddings, from BAR_END_Y down
     * to the container bottom.
     */
    Rect maxBarRect = new Rect();
    Bitmap m_canvasBitmap;
    RectF liveBarRect;
    Paint paint_bar;
    Paint paint_scale = new Paint();

    protected int SCALE_TEXT_HEIGHT;
    /**
     * Draws into m_canvasBitmap, so the outline and labels are painted once per cache rebuild
     * rather than every frame.
     */
    Canvas rarelyUsedCanvas = new Canvas();

    public BarMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint_scale.setStyle(Paint.Style.STROKE);
        paint_scale.setColor(Color.WHITE);
        paint_scale.setStrokeWidth(2);
        paint_scale.setAntiAlias(true);

        paint_bar = new Paint();
        paint_bar.setStyle(Paint.Style.FILL);
        paint_bar.setColor(context.getResources().getColor(R.color.bar_meter_default));
        paint_bar.setAntiAlias(true);

        paint_scale_text.setTextAlign(Paint.Align.LEFT);

        Rect strBoundsRect = new Rect();
        // Measuring every digit gives one height, which is used to center labels vertically on
        // their tick lines.
        paint_scale_text.getTextBounds("0123456789", 0, "0123456789".length(), strBoundsRect);

        SCALE_TEXT_HEIGHT = strBoundsRect.height();

        df = (DecimalFormat) DecimalFormat.getInstance();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // bar container
        BAR_CONTAINER_WITDTH = (int) (w * BAR_CONTAINER_WIDTH_FACTOR);
        BAR_CONTAINER_HEIGHT = h - BAR_CONTAINER_PADDING_BOTTOM - BAR_CONTAINER_PADDING_TOP;

        // scale calcs
        TICK_BLOCK_HEIGHT = (BAR_CONTAINER_HEIGHT - BAR_CONTAINER_CORNER_RADIUS) / TICK_AMOUNT;
        // The block height is computed in integer arithmetic before it is stored. For example,
        // h=400 with no padding gives (400-20)/13 = 29, BAR_START_Y = 371 and BAR_END_Y =
        // 371-29*12 = 23.
        BAR_START_Y = h - TICK_BLOCK_HEIGHT - BAR_CONTAINER_PADDING_BOTTOM;         //one block space up
        BAR_END_Y = BAR_START_Y - TICK_BLOCK_HEIGHT * (TICK_AMOUNT - 1);        //there will always be one tick less than blocks

        // For example, w=200 gives a container width of 60 and a bar from x=75 to x=125.
        int left = (w / 2) - (BAR_CONTAINER_WITDTH / 2) + BAR_PADDING_LEFT;
        int right = (w / 2) + (BAR_CONTAINER_WITDTH / 2) - BAR_PADDING_RIGHT;

        maxBarRect.set(left, (int) BAR_END_Y, right, h - BAR_CONTAINER_PADDING_BOTTOM);

        // Nulling both makes onDraw rebuild the bitmap at the new size and makes drawBar recreate
        // its rect from the new maxBarRect.
        m_canvasBitmap = null;
        liveBarRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_canvasBitmap == null) {
            m_canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            rarelyUsedCanvas.setBitmap(m_canvasBitmap);
            drawBarScale(this, rarelyUsedCanvas, paint_scale);
            drawTicks(this, rarelyUsedCanvas, false, true);
        }
        // The cached layer goes down first, so the bar and tick lines paint over it.
        canvas.drawBitmap(m_canvasBitmap, 0, 0, paint_scale_text);

        drawBar(this, canvas, paint_bar, currentMeterVal_0to1, 0);

        // Tick lines come after the bar so they stay visible on the fill; the labels already sit
        // in the bitmap.
        drawTicks(this, canvas, true, false);
    }

    protected void drawTicks(View surface, Canvas canvas, boolean drawTicks, boolean drawText) {
        // Ticks start at the container's right edge and extend left into it: even indices use the
        // long length, odd ones the short length.
        float startX = surface.getWidth() / 2 + BAR_CONTAINER_WITDTH / 2;
        double startY = BAR_START_Y;

        float stopX_small = startX - SMALL_TICK_LENGTH;
        float stopX_large = startX - LARGE_TICK_LENGTH;

        // For example, MeterMin 0 and MeterMax 120 with 13 ticks give step 10, with labels 0, 20,
        // ..., 120 on the even ticks.
        float step = ((MeterMax - MeterMin) / (TICK_AMOUNT - 1));
        for (int i = 0; i < TICK_AMOUNT; i++) {
            if (drawTicks) {
                if (i % 2 == 0)
                    canvas.drawLine(startX, (float) startY, stopX_large, (float) startY, paint_scale);
                else
                    canvas.drawLine(startX, (float) startY, stopX_small, (float) startY, paint_scale);
            }

            if (drawText) {
                //draw text
                if (i % 2 == 0) {
                    float currentTickVal = MeterMin + i * step;
                    String strVal = String.valueOf(currentTickVal);
                    strVal = df.format(currentTickVal);

                    // Adding half the digit height to the baseline centers the label on its tick
                    // line.
                    canvas.drawText(strVal, startX + TEXT_PADDING, (float) startY + (SCALE_TEXT_HEIGHT / 2), paint_scale_text);
                }
            }
            // Each pass moves one block up, so the last tick lands on BAR_END_Y.
            startY -= TICK_BLOCK_HEIGHT;
        }
    }

    /**
     * @param bottomPadding - a good way to prevent overlapping round corners
     */
    protected void drawBar(View surface, Canvas canvas, Paint paint, float height, float bottomPadding) {
        // Created once per size, so bottomPadding applies only here; the first call's value holds
        // until the next size change.
        if (liveBarRect == null) {
            float left = maxBarRect.left;
            float right = maxBarRect.right;
            float bottom = maxBarRect.bottom - bottomPadding;
            liveBarRect = new RectF(left, 0, right, bottom);
        }

        if (height < 0) {
            height = 0;
        } else if (height > 1) {
            height = 1;
        }
        // Linear between the ends. For example, 0.5 with start 371 and end 23 gives top 197. The
        // bottom is fixed, so at 0 the block under the lowest tick stays filled.
        liveBarRect.top = BAR_START_Y - (BAR_START_Y - BAR_END_Y) * height;
        canvas.drawRect(liveBarRect, paint);
    }

    private void drawBarScale(View surface, Canvas canvas, Paint paint) {
        // The outline uses the full container width and height, ignoring the bar paddings.
        int left = (surface.getWidth() / 2) - (BAR_CONTAINER_WITDTH / 2);
        int top = surface.getHeight() - BAR_CONTAINER_HEIGHT - BAR_CONTAINER_PADDING_BOTTOM;
        int right = (surface.getWidth() / 2) + (BAR_CONTAINER_WITDTH / 2);
        int bottom = surface.getHeight() - BAR_CONTAINER_PADDING_BOTTOM;

        drawHalfRoundRect(canvas, paint, left, top, right, bottom, BAR_CONTAINER_CORNER_RADIUS);
    }

    /**
     * Strokes the left side, top-left arc, top edge, top-right arc and right side, leaving the
     * bottom open.
     */
    private void drawHalfRoundRect(Canvas canvas, Paint paint, int left, int top, int right, int bottom, int r) {
        //offset between the rect and connected line
        int halfRadius = r / 2;
        canvas.drawLine(left, bottom, left, top + halfRadius, paint);
        RectF topLeftCorner = new RectF(left, top, left + r, top + r);
        // Sweeping -90 from 270 (top) runs counterclockwise to 180 (left).
        canvas.drawArc(topLeftCorner, 270, -90, false, paint);
        canvas.drawLine(left + halfRadius, top, right - halfRadius, top, paint);
        RectF topRigtCorner = new RectF(right - r, top, right, top + r);
        canvas.drawArc(topRigtCorner, 270, 90, false, paint);
        canvas.drawLine(right, bottom, right, top + halfRadius, paint);
    }

    @Override
    void drawFromScratch() {
        // Only the static layer is discarded; the next onDraw rebuilds it.
        m_canvasBitmap = null;
    }

    @Override
    void setIndicatorColor(int color) {
        // The bar paint is not part of the cached bitmap, so no rebuild is needed.
        paint_bar.setColor(color);
    }

}
