/*
 * Draws a half-circle analog meter: a five-segment colored arc with numeric labels and a needle
 * from the bottom center of the view. onSizeChanged derives the radii and arc bounds from the view
 * size and drops the cached bitmap. onDraw then renders the scale and labels once into an
 * off-screen bitmap, reuses it on later draws, and paints the needle on top. setMeterValue
 * converts the value into a needle end point from the radius and center that onSizeChanged set;
 * drawFromScratch forces the scale to be rebuilt.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.talvatra.libuifragments.R;

@SuppressLint("Instantiatable")
public class AnalogMeterView extends MeterView {
	

	// FIELDS SAVED FROM ONTO-SIZE_CHANGE:
	float Radius_scale, Radius_needle;
	
	// working variables
	Bitmap m_canvasBitmap;
	final int minNeedleAngle=0;
	final int maxNeedleAngle=180;
	
	/**
	 * The needle sweeps 170 degrees starting 5 degrees in from each horizontal, so it never lies
	 * flat on the bottom edge.
	 */
	private static final float ANGLE_START_POINT = 5;
	private static final float kAnalogSpan = 170;
	private double m_circleCenterX;
	private int SCALE_PADDING_TOP=42, SCALE_PADDING_SIDE=30, SCALE_WIDTH=9, SPACE_BETWEEN_SCALE_AND_NEEDLE = 3;
	Canvas rarelyUsedCanvas = new Canvas();
	/**
	 * Color resource ids; their count of 5 sets the number of arc segments and, doubled plus one,
	 * the 11 labels.
	 */
	int scale_colors[] = { R.color.analog_meter_scale_0, R.color.analog_meter_scale_1,
			R.color.analog_meter_scale_2, R.color.analog_meter_scale_3,R.color.analog_meter_scale_4 };
	
	private float SCALE_SPAN = 170;
	private int SCALE_PAD = 2;
	/**
	 * Computed once from the fields above using integer SCALE_PAD/2 = 1: start 5+180+1 = 186,
	 * label start 185, step 170/5 - 1 = 33 degrees.
	 */
	private float SCALE_START_ANGLE = (180 - SCALE_SPAN)/2 + 180 + SCALE_PAD/2,
			SCALE_TEXT_START_ANGLE = (180 - SCALE_SPAN)/2 + 180,
			SCALE_ARC_STEP = ((float) SCALE_SPAN / (float) scale_colors.length)
			- (float) SCALE_PAD/2;
	final RectF scaleRect = new RectF();
	PointF NeedleEndPoint = new PointF(), tickvPoint = new PointF();

	Paint paint_needle;
	Paint paint_scale;
	
	// PUBLIC METHODS:
	public AnalogMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint_needle = new Paint();
        paint_needle.setColor(context.getResources().getColor(R.color.analog_meter_needle_default));
		paint_needle.setStyle(Paint.Style.FILL);
		paint_needle.setStrokeWidth(3.5f);

		paint_needle.setAntiAlias(false);
        paint_scale = new Paint();
		paint_scale.setStrokeWidth(SCALE_WIDTH);
		paint_scale.setAntiAlias(true);
		paint_scale.setStrokeCap(Paint.Cap.BUTT);
		paint_scale.setStyle(Paint.Style.STROKE);
		
		paint_scale_text.setTextAlign(Paint.Align.CENTER);
	}

    public void setScaleWidth(int scaleWidth) {
        this.SCALE_WIDTH = scaleWidth;
        paint_scale.setStrokeWidth(SCALE_WIDTH);
    }
	
	// PRIVATE METHODS:
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // internal calculations to draw the scale in the future:
    	m_circleCenterX = w / 2;
        NeedleEndPoint.y = h;
        
        // Example w=400, h=200: min(200-9-30, 200-9-42) = min(161, 149) = 149, so the needle
        // radius is 149 - 4 - 3 = 142.
        Radius_scale = Math.min(w / 2 - SCALE_WIDTH - SCALE_PADDING_SIDE, h - SCALE_WIDTH - SCALE_PADDING_TOP);
        Radius_needle = Radius_scale - (SCALE_WIDTH/2) - SPACE_BETWEEN_SCALE_AND_NEEDLE;
        // The needle end point depends on the radius and height just set, so it is recomputed for
        // the current value.
        setMeterValue(currentMeterVal);
        
        // The arc's circle is centered on the bottom edge, so only its upper half falls inside the
        // view.
        scaleRect.set(w/2-Radius_scale, h-Radius_scale, w/2+Radius_scale, h+Radius_scale);
        // Forces onDraw to rebuild the cached scale at the new size.
        m_canvasBitmap=null;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// draw the background (scale)
        if(m_canvasBitmap==null){
        	// initialize the canvasBitmap and waste no CPU time drawing the scale again and again 
			m_canvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			rarelyUsedCanvas.setBitmap(m_canvasBitmap);
        	drawScale(rarelyUsedCanvas);
			drawScale_text(rarelyUsedCanvas);
        }
		// The cached scale and labels are copied first so the needle drawn next sits on top.
		canvas.drawBitmap(m_canvasBitmap,0,0,paint_scale_text);

    	drawNeedle(canvas, currentMeterVal);
    }
    
    void drawNeedle(Canvas canvas, float tickVal) { 
    	canvas.drawLine((float) m_circleCenterX, getHeight(), NeedleEndPoint.x, NeedleEndPoint.y, paint_needle);
    }
    
    void drawScale(Canvas canvas) {
        for (int i = 0; i < scale_colors.length; i++) {
        	paint_scale.setColor(getResources().getColor(scale_colors[i]));

        	if(i==0){
        		paint_scale.setStrokeCap(Paint.Cap.ROUND);
            	canvas.drawArc(scaleRect, SCALE_START_ANGLE, 1,
                        false, paint_scale);
            	paint_scale.setStrokeCap(Paint.Cap.BUTT);
        	}
        	else if(i==scale_colors.length-1){
        		paint_scale.setStrokeCap(Paint.Cap.ROUND);
            	// Last segment's rounded 1-degree cap: 186 + 5*34 - 2 - 1 = 353, so the cap covers
            	// 353 to 354, the far end of the arc.
            	canvas.drawArc(scaleRect, SCALE_START_ANGLE + ((float) (i+1)
                        * (float) (SCALE_ARC_STEP + (float) SCALE_PAD/2)-SCALE_PAD-1), 1,
                        false, paint_scale);
            	paint_scale.setStrokeCap(Paint.Cap.BUTT);
        	}
			// Segment i starts at 186 + 34i and sweeps 32 degrees, leaving 2-degree gaps: segment
			// 0 covers 186 to 218, segment 4 covers 322 to 354.
			canvas.drawArc(scaleRect, SCALE_START_ANGLE + ((float) i
                    * (float) (SCALE_ARC_STEP + (float) SCALE_PAD/2)), SCALE_ARC_STEP - (float) SCALE_PAD/2,
                    false, paint_scale);
        }
    }	

	void drawScale_text (Canvas canvas) {
		double angle, radAngle;	
		String text2Draw;

    	float textRadius = Radius_scale + (SCALE_WIDTH);
    	
        int tickIndex = 0;
        // Inclusive loop giving 11 labels at value steps of one tenth of the range, from MeterMin
        // to MeterMax.
        for (tickIndex = 0; tickIndex <= scale_colors.length * 2; tickIndex++) {
			text2Draw = df.format(MeterMin + 
					tickIndex* (MeterMax-MeterMin) /scale_colors.length / 2.0f);
			
			// Example: 185 + tick*(33+1)/2 = 185 + 17*tick, so labels fall at 185, 202 and so on
			// up to 355, at every segment edge and midpoint.
			angle = (SCALE_TEXT_START_ANGLE + 
					(tickIndex * (SCALE_ARC_STEP + SCALE_PAD / 2) / 2.0f ));

			radAngle = angle * Math.PI / 180;
			
			tickvPoint.x = (float) (getWidth() / 2 + textRadius * Math.cos(radAngle));
			// shift the label horizontally by half its width, scaled by the angle
			 if (angle <= 90) {
			     tickvPoint.x += (StringWidth(paint_scale_text, text2Draw) * Math
					.sin(radAngle)) / 2;
			} else {
			     // For angles 185 to 355, labels near the left end move left by about half their
			     // width, the top label at 270 stays centered, and labels near the right end move
			     // right.
			     tickvPoint.x -= (StringWidth(paint_scale_text, text2Draw) * Math
						.sin(radAngle-Math.PI/2)) / 2;
			}
			// Sines of these angles are negative, so labels sit above the bottom edge.
			tickvPoint.y = (float) (getHeight() + textRadius * Math.sin(radAngle));
			canvas.drawText(text2Draw, tickvPoint.x, tickvPoint.y, paint_scale_text);
        }        
    }	
	
	@Override
	void setIndicatorColor(int color) {
		// Changes only the needle paint; this method doesn't itself request a redraw.
		paint_needle.setColor(color);
	}

	@Override
	public void setMeterValue(float val) {
		super.setMeterValue(val);
		
		// Example: halfway through the range gives 180 - (5 + 85) = 90, straight up; the minimum
		// gives 175 (left) and the maximum gives 5 (right); values outside the range clamp to 0 to
		// 180.
		double angle = 180 - (ANGLE_START_POINT + (currentMeterVal - MeterMin) / (MeterMax - MeterMin) * kAnalogSpan);
		if (angle > 180)
			angle = 180;
		if (angle < 0)
			angle = 0;

		final double radAngle = angle * Math.PI / 180;
		NeedleEndPoint.x = (float) (m_circleCenterX + Radius_needle * Math.cos(radAngle));
		// Screen y grows downward, so subtracting the sine lifts the end point above the bottom
		// edge.
		NeedleEndPoint.y = (float) (getHeight() - Radius_needle * Math.sin(radAngle));
	}
	
	@Override
	void drawFromScratch() {
		// Dropping the bitmap makes the next onDraw rebuild the scale; this method doesn't itself
		// request a redraw.
		m_canvasBitmap=null;
	}

}
