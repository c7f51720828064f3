/*
 * Draws a vertical bar meter for one sensor. onSizeChanged derives the bar's margins, width,
 * bottom-left point and height from the view size, and drawing uses them. Each onDraw redraws the
 * scale and ticks onto the widget bitmap only when m_updateScale is set, clears the level bitmap,
 * and draws the fill for the latest sample onto it. Both bitmaps are then drawn onto the canvas,
 * level on top.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

public class CBarView extends CMeterView 
{
    private float m_barHeight;
    private int m_barwidth;
    private PointF m_leftDownPoint;
    private float m_marginTop;
    private float m_marginBottom;
    private float m_lastSample = -1;

    private static final float METER_TICK_LENGTH = 10;

    private GradientDrawable m_barDrawable;
    private GradientDrawable m_scaleLineDrawable;
    private GradientDrawable m_contentsDrawable;
    
    /**
     * With height 400, width 100 and header 40: top margin 50, bottom margin 20, bar width 20,
     * left x 40, bottom y 340 and bar height 290.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
        super.onSizeChanged(w, h, oldw, oldh);

        m_marginTop = (float)(getHeight()*0.125);
        m_marginBottom = (float)(getHeight() * 0.05);

        m_barwidth =  (int)(getWidth() * 0.2);
        m_leftDownPoint = new PointF((float)(getWidth()*0.4), (float)(getHeight()- mHeaderHeight - m_marginBottom ));
        m_barHeight = ((float)(getHeight())- mHeaderHeight - m_marginBottom ) - m_marginTop;

     
    }
    
    /**
     * Creates the three gradient rectangles reused by every draw: bar background, scale lines and
     * level fill.
     */
    private void init() {
    	
    	m_barDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
    			new int[] { 0xFF353535, 0xFF6A6A6A });
    	m_barDrawable.setShape(GradientDrawable.RECTANGLE);
    	m_barDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

    	
    	m_scaleLineDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
    			new int[] { 0xFF4D4D4D, 0xFF7B7B7B });
    	m_scaleLineDrawable.setShape(GradientDrawable.RECTANGLE);
    	m_scaleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

    	
    	m_contentsDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
    			new int[] { 0xFFFFA101, 0xFFFFD701 });
    	m_contentsDrawable.setShape(GradientDrawable.RECTANGLE);
    	m_contentsDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
    }

    public CBarView(Context context, short sensorId)
    {
        super(context, sensorId);
        init();
    }

    public CBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CBarView(Context context) {
        super(context);
        init();
    }

    public CBarView(Context context, AttributeSet attrs, String sensorName,
    		int defStyle, short sensorId) {
		super(context, attrs, defStyle, sensorName, sensorId);
        init();
	}

    public CBarView(Context context, AttributeSet attrs, String sensorName,
    		short sensorId) {
		super(context, attrs, sensorName, sensorId);
        init();
	}

	@Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Clearing first keeps the previous level from showing under a lower one.
        m_CurrentLevelBitmap.eraseColor(Color.TRANSPARENT);

        // The scale is costly, so it is redrawn only when flagged and the flag is cleared after.
        if (m_updateScale)
        {
            m_MeterWidgetCanvas.drawColor(m_grayBackgroundColor);
            DrawScale(m_MeterWidgetCanvas, Color.BLACK);

            m_updateScale = false;
        }

        // A result of -1 makes drawMeter draw nothing, so the bar stays empty.
        m_lastSample = getLastSample(-1);
        drawMeter(m_CurrentLevelCanvas);

        canvas.drawBitmap(m_MeterWidgetBitmap, 0, 0, paint);
        canvas.drawBitmap(m_CurrentLevelBitmap, 0, 0, paint);

    }

    int yellowColor = Color.rgb(255, 185, 0x01);

    /**
     * The tick step is 10 to the power of log10(range) rounded, minus one, then doubled until at
     * most numTicks steps fit. Range 0..10 gives step 1, or 2 on a view no taller than a third of
     * the screen. Range 0..350 gives step 100, with ticks at 100, 200 and 300.
     */
    private void DrawScale(Canvas c, int backColor)
    {
        float minValue2 = m_SensorPlot.getMinScale();
        float maxValue2 = m_SensorPlot.getMaxScale();

        // These extreme values mean no scale was set yet, so a 0..10 scale is used instead.
        if ((maxValue2 == -1*Float.MAX_VALUE) || (minValue2 == Float.MAX_VALUE))
        {
            minValue2 = 0;
            maxValue2 = 10;
        }
        double reminder = (Math.log10(maxValue2-minValue2));
        int roundedReminder = (int)Math.floor(reminder)+(reminder-(int)reminder > 0.5 ?  1 : 0);
        double spanTicks = Math.pow(10, roundedReminder-1);

        int numTicks = getHeight() > m_screenHeight / 3 ? 10 : 8;

        // Equal ends would make every tick position divide by zero; 5..5 becomes 4.5..5.5.
        if(minValue2 == maxValue2)
        {
            minValue2 *= 0.9f;
            maxValue2 *= 1.1f;
        }

        while((maxValue2-minValue2)/spanTicks>numTicks)
            spanTicks*=2;


		m_barDrawable.setBounds((int)m_leftDownPoint.x,(int) m_marginTop, (int)(m_leftDownPoint.x + m_barwidth), 
				(int)((m_marginTop + m_barHeight)));
        m_barDrawable.draw(c);
               
        float lineY;
        // The first tick is one step above the minimum, so no label is drawn at the bar's bottom.
        for (float i = (float)(minValue2+spanTicks); i<=maxValue2; i = (float)(i+spanTicks))
        {
            //draw line:
            lineY = m_leftDownPoint.y - (i-minValue2)/(maxValue2 - minValue2) * m_barHeight;

            // Each scale line is one pixel high and as wide as the bar.
            m_scaleLineDrawable.setBounds((int)m_leftDownPoint.x, (int)lineY, 
            		(int)m_leftDownPoint.x + m_barwidth, (int)lineY+1);
            m_scaleLineDrawable.draw(c);
                    
            //draw left line mark:
            CMiLabDef.WinSetForeColor(paint, Color.rgb(0x5B, 0x5B, 0x5B), 2, Paint.Style.FILL);
            c.drawRect((int)m_leftDownPoint.x, (int)lineY, 
            			(int)(m_leftDownPoint.x - METER_TICK_LENGTH), (int)(lineY+1), paint);

            //draw right line mark:
            c.drawRect((int)(m_leftDownPoint.x + m_barwidth), (int)lineY, 
            		(int)(m_leftDownPoint.x + m_barwidth +  METER_TICK_LENGTH), (int)lineY+1, paint);
           
            //Draw tick value:
            String valTxt = CMiLabDef.Double2String_simple(i,2);
            // The label is right-aligned to the left tick mark and centred on the line by half the
            // font height.
            CMiLabDef.WinSetForeColor(paint, Color.rgb(0xDA, 0x89, 0x13), 2, Paint.Style.FILL);
            int valNum = CMiLabDef.StringWidth(paint, valTxt);
            c.drawText(valTxt, m_leftDownPoint.x-  METER_TICK_LENGTH - valNum, lineY + CMiLabDef.getFontHeight(paint)/2, paint);            
        }

    }

    /**
     * Fill height is the sample's fraction of the scale times the bar height: min 0, max 10 and
     * sample 2.5 on a 290-pixel bar give 72.5. The fill is inset one eighth of the bar width on
     * each side, and samplePos is not limited to 0..1.
     */
    private void drawMeter(Canvas c)
    {
        if (m_lastSample == -1)
            return;
        float sampDiff = m_lastSample - m_SensorPlot.getMinScale();
        float range = (m_SensorPlot.getMaxScale() - m_SensorPlot.getMinScale());
        
        float samplePos = sampDiff/range;
        
        float barTop = (m_barHeight * samplePos);
     
        m_contentsDrawable.setBounds((int)(m_leftDownPoint.x + (m_barwidth * 0.125)), (int)((float)(getHeight()- mHeaderHeight - m_marginBottom )- barTop), 
        		(int)(m_leftDownPoint.x + (m_barwidth * 0.875)), (int)((float)(getHeight()- mHeaderHeight - m_marginBottom )));
		m_contentsDrawable.draw(c);
        
    }
}
