/*
 * Abstract base for a scale view that holds a value range, tick spacing, a title and three paints,
 * and derives an inner drawing rectangle from the view size minus four paddings. Each constructor
 * calls init to set up the paints. A caller can register a Handler and a message code with
 * setEventHandler. After that, sendMsg_ParamsChanged posts messages to it; before registration it
 * does nothing. The paddings are static, so a setter called on one scale view changes them for
 * every instance.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.View_Element_Ancestor;
import com.albeBex.Utils;

public  abstract class View_Scale extends View_Element_Ancestor
{	

	
	protected static final int TICK_PADDING = 2;
	protected static final int TEXT_TO_TICK_PADDING = 1;
	protected static final int TICK_LENGTH = 6;
	protected static final int SHORT_TICK_LENGHT = 2;

  	/**
  	 * Static and shared by all instances; the instance setters below write to these shared values.
  	 */
  	protected static int  PADDING_BOTTOM = 0;
	protected static int  PADDING_TOP = 0;
	protected static int  PADDING_LEFT = 0;
	protected static int  PADDING_RIGHT = 0;
	
	// entry parameters to calculation scales
	protected double scaleMinVal = 0;
	protected double scaleMaxVal = 10;
	/**
	 * Default to 0.0; no code in this class assigns these two fields, it only exposes them through
	 * getters.
	 */
	protected double firstTickOffset;
	protected double spaceBetweenTicks;	
	protected String scaleTitleText = "";

	
	protected Paint  paint_ScaleText = new Paint();
	protected Paint  paint_TitleText = new Paint();
	protected Paint  paint_backgound = new Paint();
	

	// whether ticks lines should be drawn
	protected boolean isDrawTicksLine = false;


	protected Handler mHandler;
	/**
	 * Stored by setEventHandler, but sendMsg_ParamsChanged takes its message code as an argument
	 * rather than reading this field.
	 */
	protected int MSG_SCALE_TICK_PARAMS_CHANGED;
	
	public View_Scale(Context context) 
    { 
		super(context); 
		init();
	}	
	
	public View_Scale(Context context, AttributeSet attrs)
    {  
		super(context, attrs); 
		init();
    }
	
	
	public void setEventHandler(Handler eventHandler, int eventType)
	{
		mHandler = eventHandler;
		MSG_SCALE_TICK_PARAMS_CHANGED = eventType;
	}
	
	
	void sendMsg_ParamsChanged(int eventType, int xPos, int scaleLevel, Object obj)
	{
		if (mHandler != null)
		{
			// Message.obtain takes a message from the framework pool; what carries the event code,
			// arg1 the x position and arg2 the scale level.
			Message msg = Message.obtain();
			msg.what = eventType;
			msg.arg1 = xPos;
			msg.arg2 = scaleLevel;
			msg.obj = obj;
			mHandler.sendMessage(msg);
		}
	}

	
    void init()
    {
    	paint_ScaleText.setColor(Color.WHITE);
		paint_ScaleText.setStrokeWidth(1);
		paint_ScaleText.setFlags(Paint.ANTI_ALIAS_FLAG);
		
    	paint_TitleText.setColor(Color.WHITE);
    	paint_TitleText.setStyle(Paint.Style.FILL);
    	paint_TitleText.setStrokeWidth(1);
    	paint_TitleText.setTextSize(16);
    	paint_TitleText.setTextAlign(Align.CENTER);
    	paint_TitleText.setFlags(Paint.ANTI_ALIAS_FLAG);
    	
    	// Transparent by default, so drawScaleBgColor paints nothing visible until setScaleBgColor
    	// is called.
    	paint_backgound.setColor(Color.TRANSPARENT);
	}
    
 	
 	void setTicksLineVisible(boolean isVisible)
 	{
 		isDrawTicksLine = isVisible;
 	}

	
	int getScaleWidth() 
	{
		return getWidth();
	}
	
	
	int getScaleHeight()
	{
		return getHeight();
	}	
	
	int getScaleBottomPadding()
	{
		return PADDING_BOTTOM;
	}

	void setScaleBottomPadding(int padding)
	{
		PADDING_BOTTOM = padding;
	}
	
	int getScaleTopPadding()
	{
		return PADDING_TOP;
	}
	
	void setScaleTopPadding(int padding)
	{
		PADDING_TOP = padding;
	}
	
	int getScaleLeftPadding()
	{
		return PADDING_LEFT;
	}
	
	void setScaleLeftPadding(int padding)
	{
		PADDING_LEFT = padding;
	}
	
	int getScaleRightPadding()
	{
		return PADDING_RIGHT;
	}
	
	void setScaleRightPadding(int padding)
	{
		PADDING_RIGHT = padding;
	}	 
	
	// return the height of the text + OVERLAPPING (of the text)
	float getTitleHeight()
	{
		// Adds a fixed 2 px to the font height, so a font height of 19 gives 21.
		final int OVERLAPPING = 2;

		return Utils.getFontHeight(paint_TitleText) + OVERLAPPING;
	}
	
	
	int getInternalRectLeft()
	{
		return getScaleLeftPadding() ;
	}
	
	int getInternalRectTop()
	{
		return getScaleTopPadding();		
	}
	

	int getInternalRectRight()
	{
		// Example: a view 100 px wide with right padding 5 has its inner right edge at 95; with
		// left padding 10 the inner width is 85.
		return getScaleWidth() - getScaleRightPadding();
	}
	
	int getInternalRectBottom()
	{
		return getScaleHeight() - getScaleBottomPadding();		
	}
	
	int getInternalRectWidth()
	{
		return getScaleWidth() - getScaleLeftPadding() - getScaleRightPadding();		
	}	
	
	void drawScaleBgColor(Canvas canvas, int bgColor)
	{
		// Fills the same inner rectangle that the getInternalRect methods describe, using the
		// color held by paint_backgound.
		canvas.drawRect(getScaleLeftPadding(), getScaleTopPadding(), getScaleWidth() - getScaleRightPadding(), getScaleHeight() - getScaleBottomPadding(), paint_backgound);				
	}
	
	double getScaleMinVal()
	{
		return scaleMinVal;
	}
	
	void setScaleMinVal(double minVal)
	{
		scaleMinVal = minVal;
	}
	
	double getScaleMaxVal()
	{
		return scaleMaxVal;
	}
	
	void setScaleMaxVal(double maxVal)
	{
		scaleMaxVal = maxVal;
	}

	public String getScaleTitleText()
	{
		return scaleTitleText;
	}
	
	public void setScaleTitleText(String scaleTitleText)
	{
		this.scaleTitleText = scaleTitleText;
	}

	public int getScaleBgColor()
	{
		return paint_backgound.getColor();
	}

	// default is Color.TRANSPARENT
	public void setScaleBgColor(int scaleBgColor)
	{
		paint_backgound.setColor(scaleBgColor);
	}

	
	public double getFirstTickOffset()
	{
		return firstTickOffset;
	}
	
	
	public double getSpaceBetweenTicks()
	{
		return spaceBetweenTicks;
	}
	
	
	
	
}
