/*
 * Draws a meter as a single number. Each redraw clears the shared meter bitmap, formats the latest
 * sample, draws it centred on a gray panel and then copies the bitmap to the screen canvas.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public class CDigitalView extends CMeterView {

	private int m_fontHeight=36;
	
	public CDigitalView(Context context) {
		super(context);
	}

	public CDigitalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CDigitalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CDigitalView(Context context, AttributeSet attrs, int defStyle,
			String meterName, short meterNumber) {
		super(context, attrs, defStyle, meterName, meterNumber);
	}

	public CDigitalView(Context context, AttributeSet attrs,	String meterName, short meterNumber) {
		super(context, attrs, meterName, meterNumber);
	}

	public CDigitalView(Context context, short meterNumber) {
		super(context, meterNumber);
	}
	
	private float m_lastSample= 0;
	@Override
    protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);


            // The base font is 48 when the view is taller than a third of the screen, otherwise
            // 36. It is reset on every draw so the density scaling below does not compound.
            if (getHeight()>m_screenHeight/3)
            	m_fontHeight=48;
            else m_fontHeight=36;
            
            //Scale the font height for the screen density
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // Example: 36 at density 2.0 gives 72.5, which the cast truncates to 72.
            m_fontHeight=(int) (m_fontHeight*scale + 0.5f);

            
            m_MeterWidgetCanvas.drawColor(Color.WHITE);
            m_CurrentLevelBitmap.eraseColor(Color.TRANSPARENT);

	  		m_lastSample=getLastSample(0);
	  	
	  		drawMeter(m_MeterWidgetCanvas,m_lastSample);

	        canvas.drawBitmap(m_MeterWidgetBitmap, 0, 0, paint);
	        
             
	}
	
	  private void drawMeter(Canvas MeterWidgetCanvas,float meterVal)
	  {
		// Rounds to at most three decimals and drops trailing zeros: 3.14159 shows as 3.142 and
		// 2.0 as 2.
		String roundAndFormat=new DecimalFormat("#.###").format(meterVal);
	  // draw a rectangle in white
		paint= CMiLabDef.WinSetForeColor(paint,(Color.WHITE),2, Paint.Style.FILL);
	    MeterWidgetCanvas.drawRect(new Rect(0,0,getWidth(),getHeight()), paint);
	  // draw a rectangle in gray 
	    paint= CMiLabDef.WinSetForeColor(paint,m_grayBackgroundColor,2, Paint.Style.FILL);
	    MeterWidgetCanvas.drawRect(new Rect(0,0,getWidth(),getHeight()), paint);	    
	 
	  // output the value 
	    paint= CMiLabDef.WinSetForeColor(paint,m_orangeColor,2, Paint.Style.FILL);
	    // The paint's text size is saved here and restored after drawing, because the same paint
	    // field is used again in onDraw.
	    float textSize=paint.getTextSize();
	  	paint.setTextSize( m_fontHeight);
	    int stringWidth=CMiLabDef.StringWidth(paint, roundAndFormat);
	  	// Centred horizontally, and vertically within the area above the header, which is drawn
	  	// at the bottom.
	  	MeterWidgetCanvas.drawText(roundAndFormat, (getWidth()/2)-(stringWidth/2), ((getHeight()-mHeaderHeight)/2)+(CMiLabDef.getFontHeight(paint)/2), paint);
	  	paint.setTextSize(textSize);
	  }
	  
	  
}
