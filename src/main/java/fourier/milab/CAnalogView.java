/*
 * Draws an analog meter: a scaled background bitmap, a half-ellipse scale with labelled major
 * ticks and two minor ticks inside each step, and a needle for the latest sample. onSizeChanged
 * must run before drawing, because it sets the ellipse semi-axes, the needle pivot and the bitmap
 * offset that DrawScale and drawMeter use. onDraw redraws the scale into the widget bitmap only
 * while m_updateScale is set. On every call it clears the current-level bitmap, draws the needle
 * on it and lays both bitmaps onto the view canvas. DrawScale also stores the rounded scale ends
 * that drawMeter uses to map a sample to an angle, so the needle depends on the scale having been
 * drawn at least once.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

public class CAnalogView extends CMeterView
{
	/**
	 * Scale ends truncated toward zero to a multiple of the tick step; written by DrawScale and
	 * read by drawMeter.
	 */
	private float m_vminRounded;
	private float m_vmaxRounded;

	//Room for Bitmaps
	private Bitmap m_AnalogBackgroundBitmap;

	private int m_offsetX;
	private double m_NeedleBaseXPos;
	private int m_NeedleBaseYPos;
	/**
	 * Values map onto 18..162 degrees and are then mirrored by 180 minus the angle. The minimum
	 * therefore sits at 162 degrees on the left and the maximum at 18 degrees on the right.
	 */
	private static final float ANGLE_START_POINT = 18;
	private int distToCenterOfBlackDot = 0;
	
	private static final float kAnalogSpan = 144;
	private static final float METER_TICK_LENGTH = 10;

	/**
	 * Semi-axes of the scale ellipse, whose centre is at m_NeedleBaseXPos on the bottom edge of
	 * the widget area.
	 */
	int m_semiAxisX, m_semiAxisY;
	final int mahogColor = Color.rgb(255,164,7);
	PointF needleEndPoint = new PointF();
	
	final int minMahogAngle = 0;
	final int maxMahogAngle = 180;
	
	final int maxTicksDefaultCase = 10;
	
	final int maxTicksIncaseOfOneDigitAfterDecimalPoint = 8;
	final int maxTicksIncaseOfTwoDigitsAfterDecimalPoint = 6;
	
	private static final float METER_SHORT_TICK_LENGTH = 5;
	
	public CAnalogView(Context context) {
		super(context);
	}
	
	public CAnalogView(Context context, short _mahogSensorBitmap)
	{
		super(context, _mahogSensorBitmap);
	}
	 public CAnalogView(Context context, AttributeSet attrs)
	{
		 super(context, attrs);
	}
	public CAnalogView(Context context, AttributeSet attrs, int defStyle)
	{
		 super(context, attrs, defStyle);
		 
	}
			
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);			
		
		/*Compute Height for Widget. Width is assumed to be window Width */
		int height = h - mHeaderHeight;
		
		m_NeedleBaseXPos = getWidth()/2;
		
		//Calculate Internal Height
		float hScale = ((float) height) / m_mainWindow.m_analogBitmap_center.getHeight();
		float wScale = ((float) w) / m_mainWindow.m_analogBitmap_center.getWidth();
		// The smaller factor keeps the aspect ratio while fitting both dimensions. For a 200x100
		// bitmap in a 400x150 area, hScale is 1.5 and wScale is 2, so the result is 300x150.
		float minScale = Math.min(hScale, wScale);
		int width = (int)(minScale * m_mainWindow.m_analogBitmap_center.getWidth());
		int scaledHeight = (int)(minScale * m_mainWindow.m_analogBitmap_center.getHeight());
		
		m_AnalogBackgroundBitmap = Bitmap.createScaledBitmap(
					m_mainWindow.m_analogBitmap_center, width, scaledHeight, false);
		
		// The vertical semi-axis uses the full bitmap height because the ellipse centre lies on
		// the bottom edge; both axes stay 2 px inside the bitmap.
		m_semiAxisY = m_AnalogBackgroundBitmap.getHeight() - 2;
		m_semiAxisX = m_AnalogBackgroundBitmap.getWidth() / 2 - 2;
		
		distToCenterOfBlackDot = (int)(27 * m_screenDensity * minScale);
		// Centres the bitmap horizontally; onDraw uses the same offset when it blits the
		// background.
		m_offsetX = (getWidth() - m_AnalogBackgroundBitmap.getWidth())/2;
		
		m_NeedleBaseYPos = height - distToCenterOfBlackDot;
		
		
	}
	 @Override
	 protected void onDraw(Canvas canvas) {
			
		super.onDraw(canvas);
		
		// Clearing to transparent removes the previous needle before the new one is drawn.
		m_CurrentLevelBitmap.eraseColor(0);
		
		if (m_updateScale)
		{
			
			m_MeterWidgetCanvas.drawColor(m_grayBackgroundColor);
			// Bottom-aligns the background with the widget area, so its base matches the ellipse
			// centre line used by DrawScale.
			m_MeterWidgetCanvas.drawBitmap(m_AnalogBackgroundBitmap, m_offsetX, getHeight() - mHeaderHeight - m_AnalogBackgroundBitmap.getHeight(), paint);
			
			DrawScale(m_MeterWidgetCanvas, m_SensorPlot, Color.BLACK);
	
			m_updateScale = false;
		}
		
		float sample = getLastSample(0);
		//Draw the needle for the current sample
		drawMeter(m_CurrentLevelCanvas, sample, m_plotColor);
		
		//UI - Draw Meter Wiget Bitmap
		canvas.drawBitmap(m_MeterWidgetBitmap, 0, 0, paint);
				
		//Finally Draw Current Level
		canvas.drawBitmap(m_CurrentLevelBitmap, 0 , 0, paint);
	 }
	 void DrawScale(Canvas paintCanvas, CGraphPlot plot, int color)
	 {
			float p, q;
			paint = CMiLabDef.WinSetForeColor(paint, color,2, Paint.Style.FILL);

			p = plot.getMinScale();
			q = plot.getMaxScale();
		
		float vmin = p;
		float vmax = q;
		
		float m_vmin, m_vmax;
		m_vmin = vmin;
		m_vmax = vmax;
		
		float val;
		float step;
		
		//Decide about the max No. of Ticks here in advance
		int maxTicks = maxTicksDefaultCase;
		
		//We would like to have a good step - not too many not too small
		float logOfRange = (float)Math.log10(m_vmax - m_vmin); 
		float floorOfLogRange = (float)Math.floor(logOfRange);
		float fractionalPartLogOfRange = logOfRange % 1f;
		
		// Rounds log10 of the range to the nearest integer, and the step is one power of ten below
		// that. A range of 0..50 gives log 1.699, then 2, so the step is 10. A range of 0..20
		// gives 1.301, then 1, so the step is 1.
		int newValue = (int)(floorOfLogRange + (fractionalPartLogOfRange > 0.5 ? 1 : 0));
		step = (float)Math.pow(10, newValue - 1);
		
		// Java % keeps the sign of the dividend, so both ends move toward zero: 25 becomes 20 and
		// -25 becomes -20 with step 10.
		m_vminRounded = m_vmin - (m_vmin % step);
		m_vmaxRounded = m_vmax - (m_vmax % step);
		boolean runLevel2 = true;
				
		// Each pass doubles the step until the tick count fits maxTicks. If a label then needs a
		// decimal digit, maxTicks drops from 10 to 8 to 6 and the pass repeats. At 6 neither
		// branch applies, so there are at most three passes. For 0..20 with step 1, 20 ticks
		// exceed 10, so the step becomes 2.
		while(runLevel2)
		{
			runLevel2 = false;
			
			//Determine what we can display on the screen best
			while ((m_vmaxRounded - m_vminRounded)/step > maxTicks)
			{
				step = step * 2;
			}
			
			if (maxTicks > 8)
			{
				//Fewer ticks if some label needs a digit after the decimal point
				for (val = m_vminRounded; val <= m_vmaxRounded; val += step)
				{
					if (HasAtleastXDigitsAfterTheDecimalPoint(val, 1))
					{
						runLevel2 = true;
						break;
					}
				}
				if (runLevel2 == true)
					maxTicks = maxTicksIncaseOfOneDigitAfterDecimalPoint;
				
			}
			else if (maxTicks > 6)
			{
				//Fewer ticks if some label needs two digits after the decimal point
				for (val = m_vminRounded; val <= m_vmaxRounded; val += step)
				{
					if (HasAtleastXDigitsAfterTheDecimalPoint(val, 2))
					{
						runLevel2 = true;
						break;
					}
				}
				if (runLevel2 == true)
					maxTicks = maxTicksIncaseOfTwoDigitsAfterDecimalPoint;
				
			}
		}
		final float m_fAngleSpan = kAnalogSpan;
		float normVal = 0;
		double angle = 0;
		double leg1 = 0, leg2 = 0, radialDist = 0;
		PointF p1a = new PointF();
		PointF p1b = new PointF();
		PointF labelPoint = new PointF();
		
		for (val = m_vminRounded; val <= m_vmaxRounded; val += step)
		{
			normVal = ( (val - m_vminRounded) / (m_vmaxRounded - m_vminRounded) );
			angle = ANGLE_START_POINT + normVal * m_fAngleSpan;
			// Mirrors the angle so the minimum is on the left, then converts it to radians.
			angle = (float)(maxMahogAngle - angle) * Math.PI / 180;
			
			//Radius of the scale ellipse at this angle
			leg1 = m_semiAxisX * m_semiAxisY;
			// The ellipse radius at a given angle is ab / sqrt((b cos)^2 + (a sin)^2). At 90
			// degrees this gives the vertical semi-axis, and at 0 degrees the horizontal one.
			leg2 = Math.sqrt( Math.pow(m_semiAxisY * Math.cos(angle), 2f) + Math.pow(m_semiAxisX * Math.sin(angle), 2f));
			radialDist = leg1 / leg2;
			
			p1a.x = (float) (m_NeedleBaseXPos + (radialDist *  Math.cos(angle)));
			// Screen y grows downward, so the upward offset from the widget bottom is subtracted.
			p1a.y = (float) ((getHeight() - mHeaderHeight) - (radialDist *  Math.sin(angle)));
			p1b.x = (float) (m_NeedleBaseXPos + ((radialDist - METER_TICK_LENGTH) * Math.cos(angle)));
			p1b.y = (float) ((getHeight() - mHeaderHeight) - ((radialDist - METER_TICK_LENGTH) * Math.sin(angle)));
			
			paintCanvas.drawLine(p1a.x, p1a.y, p1b.x, p1b.y, paint);
			
			//Draw the label
			labelPoint.x = (float)(m_NeedleBaseXPos + ( (radialDist - METER_TICK_LENGTH - (15 * getContext().getResources().getDisplayMetrics().density) ) *  Math.cos(angle)));
			labelPoint.y = (float)((getHeight() - mHeaderHeight) - ( (radialDist - METER_TICK_LENGTH - (15 * getContext().getResources().getDisplayMetrics().density) ) *  Math.sin(angle)));
			
			// The label sits 15 dp inside the tick end on the same ray, centred horizontally on
			// that point by subtracting half its width.
			String label = CMiLabDef.Double2String_simple(val, 2);
			int lableWidth = CMiLabDef.StringWidth(paint, label);
			
			paintCanvas.drawText(label, labelPoint.x - (lableWidth/2), labelPoint.y, paint);
			
			//draw 2 small Ticks
			
			for (int i = 1; i < 3; i++)
			{
				// Minor ticks sit at thirds of the step. With step 10 and val 20 they fall at
				// 23.33 and 26.67, and any tick past the rounded maximum is skipped.
				float checkInt = val + ((step / 3) * i);            				
				
				if (checkInt <= m_vmaxRounded)
				{
					normVal = ( (float)(checkInt - m_vminRounded) / (m_vmaxRounded - m_vminRounded) );
					angle = ANGLE_START_POINT + normVal * m_fAngleSpan;
					angle = (float)(maxMahogAngle - angle) * Math.PI / 180;
					
					//Radius of the scale ellipse at this angle
					leg1 = m_semiAxisX * m_semiAxisY;
					leg2 = Math.sqrt( Math.pow(m_semiAxisY * Math.cos(angle), 2f) + Math.pow(m_semiAxisX * Math.sin(angle), 2f));
					radialDist = leg1 / leg2;
					
					p1a.x = (float) (m_NeedleBaseXPos + (radialDist *  Math.cos(angle)));
					p1a.y = (float) ((getHeight() - mHeaderHeight) - (radialDist *  Math.sin(angle)));
					p1b.x = (float) (m_NeedleBaseXPos + ((radialDist - METER_SHORT_TICK_LENGTH) * Math.cos(angle)));
					p1b.y = (float) ((getHeight() - mHeaderHeight) - ((radialDist - METER_SHORT_TICK_LENGTH) * Math.sin(angle)));
					
					paintCanvas.drawLine(p1a.x, p1a.y, p1b.x, p1b.y, paint);					
				}			
			}//Draw the Smaller Ticks
		}
		
	}
	//Checks whether the value has at least the given number of digits after the decimal point
	boolean HasAtleastXDigitsAfterTheDecimalPoint(float value, int numberTobeChecked)
	{
		boolean result = true;
		// Tests value * 10^(X-1) for a fractional part. For 0.5, X=1 gives true, while X=2 tests 5
		// and gives false.
		if ((value * Math.pow(10, numberTobeChecked - 1)) % 1 != 0)
			result = true;
		else
			result = false;
		
		return result;
	}
	void drawMeter(Canvas paintCanvas, float sample, int color)
	{
		//Draw the Needle
		float normVal = (float) (sample - m_vminRounded) / (m_vmaxRounded - m_vminRounded);
		final float m_fAngleSpan = kAnalogSpan;

		double angle = ANGLE_START_POINT + normVal * m_fAngleSpan;
		
		// The clamp is 0..180, which is wider than the 18..162 scale. An out-of-range sample can
		// therefore push the needle up to 18 degrees past either end, flat along the base line at
		// most.
		angle = (float)(maxMahogAngle - angle);
		if(angle > maxMahogAngle) angle = maxMahogAngle;
		if(angle < minMahogAngle) angle = minMahogAngle;
		
		angle = angle * Math.PI / 180;
		double leg1 = m_semiAxisX * m_semiAxisY;
		double leg2 = Math.sqrt( Math.pow(m_semiAxisY * Math.cos(angle), 2f) + Math.pow(m_semiAxisX * Math.sin(angle), 2f));
		double radialDist = leg1 / leg2;
		
		needleEndPoint.x = (float) (m_NeedleBaseXPos + (radialDist *  Math.cos(angle)));
		needleEndPoint.y = (float) ((getHeight() - mHeaderHeight) - (radialDist *  Math.sin(angle)));
		
		paint = CMiLabDef.WinSetForeColor(paint, mahogColor,2, Paint.Style.FILL);
		
		// The needle starts at the pivot, which is distToCenterOfBlackDot above the bottom. The
		// end point lies on the ellipse centred on the bottom edge, so the needle length varies
		// slightly with angle.
		paintCanvas.drawLine((float)m_NeedleBaseXPos,(float)m_NeedleBaseYPos, needleEndPoint.x, needleEndPoint.y, paint);
	}
	
}
