/*
 * Base view for the meter widgets. On every draw it looks up the graph plot for its attached
 * measurement index and paints a header strip with the branch name and unit in the plot's color.
 * When there is no plot, or the plot is hidden from the graph, it uses a dummy plot scaled 0 to 10
 * instead. Two offscreen bitmaps, sized to the view minus the header, are rebuilt on each size
 * change. A touch released within 350 ms opens the meter settings, and longer presses are passed
 * to the main window to drag the meter.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class CMeterView extends View  implements View.OnTouchListener
{
	
	
	/**
	 * Static, so all meters share the pixel sizes last computed by any init.
	 */
	protected static int mHeaderHeight;
	protected static final int HEADER_HEIGHT=15;
	protected static final int TEXT_SIZE=15;
	protected static int mTextSize;
	protected CMainWindow m_mainWindow;
	
	protected Bitmap  m_CurrentLevelBitmap;
	protected Bitmap m_MeterWidgetBitmap = null;
	protected Canvas m_CurrentLevelCanvas;
	protected Canvas m_MeterWidgetCanvas = null;
	protected int m_screenHeight;
	protected float m_screenDensity = 1.0f;
	public short m_attachedEnabledMeasurmentIndex;
	protected boolean m_updateScale = true;
	CGraphPlot m_SensorPlot;
	int m_plotColor;
	CGraphPlot m_DummyPlot;
	int m_orangeColor = Color.rgb(255, 144, 4);
	int m_grayBackgroundColor = Color.rgb(68, 68, 68);
	int m_ScaleDefaultColor = getResources().getColor(R.color.scale_defaut_color);
	

	public short getAttachedEnabledMeasurmentIndex()
	{
		return m_attachedEnabledMeasurmentIndex;
	}
	void clearMeterView()
	{//should be called after the meterView is removed from layout!
		m_attachedEnabledMeasurmentIndex = -1;
	}
	void setMeterView(short attachedEnabledMeasurmentIndex)
	{//should be called before the meterView is added to layout!
		m_attachedEnabledMeasurmentIndex = attachedEnabledMeasurmentIndex;
	}
	
	protected Paint paint = new Paint();
	/**
	 * In manual sampling mode onDraw caches the last Y sample here, and getLastSample returns it.
	 */
	float mLastSample = 0;

	

	public void init(Context c,short attachedEnabledMeasurmentIndex){ 
		paint.setAntiAlias(true);
		
		m_attachedEnabledMeasurmentIndex = attachedEnabledMeasurmentIndex;
		m_mainWindow = (CMainWindow)c;
		// The dummy branch has key -1, which CGraphPlot always treats as valid data.
		m_DummyPlot = new CGraphPlot(new CDataBranch(-1, m_mainWindow.m_logic.m_dataManager, null, CMiLabDef.enDataOrigen.TIME, false), Color.BLACK); 
		setOnTouchListener(this);
		m_screenDensity = m_mainWindow.getResources().getDisplayMetrics().density;
		// Converts 15 dp to pixels with rounding, e.g. density 2.0 gives 15 * 2.0 + 0.5 = 30.5,
		// truncated to 30.
		mHeaderHeight = (int) (HEADER_HEIGHT * m_screenDensity + 0.5f);
		mTextSize = (int) (TEXT_SIZE * m_screenDensity + 0.5f);
		paint.setTextSize(mTextSize);

	} 
	public CMeterView(Context c,short attachedEnabledMeasurmentIndex){ 
	    super(c); 
	    if(!this.isInEditMode())
	    	init(c,attachedEnabledMeasurmentIndex); 
	  } 
	public CMeterView(Context context, AttributeSet attrs,String emptyString,short attachedEnabledMeasurmentIndex) {
		super(context, attrs);
		if(!this.isInEditMode())
			init(context,attachedEnabledMeasurmentIndex); 
	}
	public CMeterView(Context context, AttributeSet attrs, int defStyle,String emptyString,short attachedEnabledMeasurmentIndex) {
		super(context, attrs, defStyle);
		if(!this.isInEditMode())
			init(context,attachedEnabledMeasurmentIndex); 
	}
	/**
	 * These constructors attach to index -1, so a tap selects no settings row.
	 */
	public CMeterView(Context context) {
		super(context);
		if(!this.isInEditMode())
			init(context,(short) -1);
	}
	public CMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!this.isInEditMode())
			init(context,(short) -1);	
	}
	public CMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(!this.isInEditMode())
			init(context,(short) -1);
	}
		
	/**
	 * Once m_updateScale is true, a false argument cannot clear it. postInvalidate schedules
	 * onDraw and may be called from any thread.
	 */
	public void Update(boolean updateScale){
		if (!m_updateScale)
			m_updateScale = updateScale;
		
		this.postInvalidate();
	}

	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh) { 
		// The view must have a positive width and be taller than the header, since
		// Bitmap.createBitmap rejects sizes that are not positive.
		m_MeterWidgetBitmap = Bitmap.createBitmap(this.getWidth(), (this.getHeight() - mHeaderHeight), Bitmap.Config.ARGB_8888 );
		m_MeterWidgetCanvas = new Canvas();
		m_MeterWidgetCanvas.setBitmap(m_MeterWidgetBitmap);
		m_CurrentLevelBitmap = Bitmap.createBitmap(this.getWidth(), (this.getHeight() - mHeaderHeight), Bitmap.Config.ARGB_8888 );
		m_CurrentLevelCanvas = new Canvas();
		m_CurrentLevelCanvas.setBitmap(m_CurrentLevelBitmap);
		m_screenHeight = m_mainWindow.getWindowManager().getDefaultDisplay().getHeight();
		m_updateScale = true;
	}
	

	@Override 
	protected void onDraw(Canvas c) { 
		super.onDraw(c);
		// The plot is looked up again on every draw, so a removed or hidden plot switches the
		// meter to the dummy at once.
		CGraphPlot sensorPlot = m_mainWindow.GetGraphWindow().getSensorPlot(m_attachedEnabledMeasurmentIndex);
		if (sensorPlot == null || ! sensorPlot.dataBranch.DisplayedOnGraph )
		{
			m_updateScale = true;
			mLastSample = 0;
			m_plotColor = m_ScaleDefaultColor;
			m_DummyPlot.setMinMaxScales(0.0f, 10.0f);
			m_SensorPlot = m_DummyPlot;
		}
		else
		{
			if(m_mainWindow.homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_manualSampling)
				mLastSample = sensorPlot.dataBranch.getLastYSample();
			// Only a change of plot forces a scale update and picks up the new color.
			if(m_SensorPlot != sensorPlot)
			{
				m_updateScale = true;
				m_SensorPlot = sensorPlot;
				m_plotColor = sensorPlot.plotData.PlotColor; 
			}
		}
		drawHeader(c);
	}
	/**
	 * Needs m_SensorPlot and m_plotColor set by onDraw first. The label is centred at width / 2 -
	 * text width / 2, with its baseline 2 px above the bottom.
	 */
	private void drawHeader(Canvas c) {
		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 2 , Paint.Style.FILL);		
		c.drawRect(0, getHeight()-mHeaderHeight , getWidth(), getHeight(), paint);
		paint = CMiLabDef.WinSetForeColor(paint, m_plotColor, 2 , Paint.Style.FILL);		
		c.drawRect(0, getHeight()-mHeaderHeight , getWidth(), getHeight(), paint);
		paint = CMiLabDef.WinSetForeColor(paint, Color.BLACK, 0 , Paint.Style.FILL);	
		String xAxisPrintBuf = m_SensorPlot.dataBranch.getUnit()!=null && m_SensorPlot.dataBranch.getUnit().length()>0 
			?  m_SensorPlot.dataBranch.getBranchName() + " (" + m_SensorPlot.dataBranch.getUnit() + ")" : m_SensorPlot.dataBranch.getBranchName(); 
		
		c.drawText(xAxisPrintBuf , getWidth()/2 - CMiLabDef.StringWidth(paint,xAxisPrintBuf)/2, getHeight()-2 , paint);
	}
	
	private long start;
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		  switch (event.getAction()) {
		  case MotionEvent.ACTION_DOWN:
			  // This timestamp lets the 350 ms check separate a tap from a press-and-drag.
			  start = System.currentTimeMillis();
		        break;

		  case MotionEvent.ACTION_UP:
			  //so we won't get delay when moving the view, only on short long click
			  if (System.currentTimeMillis() - start < 350) //small timeOut for releasing the meterView
			  {
				   // An attached meter selects its own settings row and has the main window
				   // disable icons in every other row.
				   if(getAttachedEnabledMeasurmentIndex() >= 0)
				   {
					    m_mainWindow.setRowSelectedItem(m_attachedEnabledMeasurmentIndex, getTypeOfMeter());
						m_mainWindow.disableAllIconsInAllRowsExceptGivenRowIndex(m_attachedEnabledMeasurmentIndex);
				   }
					if (m_mainWindow.m_meter_settingsrows.size() > 0)
					{
						// Create meter settings menu
						int fontSize = CMiLabDef.getFontHeight(paint);
						// A branch name at least as wide as the view is shown in a toast when the
						// tap falls within 3.5 font heights of the bottom, e.g. the bottom 70 px
						// for 20 px text.
						if (CMiLabDef.StringWidth(paint,m_SensorPlot.dataBranch.getBranchName()) >= this.getWidth())
						{
							if(event.getY() > this.getHeight() - (fontSize * 3.5))
							{
								Toast.makeText(m_mainWindow, m_SensorPlot.dataBranch.getBranchName(),Toast.LENGTH_SHORT).show();
							}
							else
							{
								m_mainWindow.showMeterSettingsDialog(this); 
							}
						}
						else
						{
							m_mainWindow.showMeterSettingsDialog(this);
						}
					}
					return true;
			  }
			  else 
			  {
				  
				  m_mainWindow.actionUp(m_mainWindow.getM_metersHolder());	
				  return false;
			  }
		  case MotionEvent.ACTION_MOVE:
			  // Early moves are swallowed so a tap does not shift the meter; later moves report a
			  // long click and then drag the meters holder.
			  if (System.currentTimeMillis() - start < 350)
				  return true; //prevent from the meter to actually move while click
			  else
			  {
				  m_mainWindow.onViewLongClicked(m_mainWindow.getM_metersHolder());
				  m_mainWindow.actionMove(m_mainWindow.getM_metersHolder(),event);
				  return false;
			  }
		  }
		  return true;
	}
	
	
	public CMiLabDef.enMeterType getTypeOfMeter()
	{
		if(this instanceof CAnalogView)
			return CMiLabDef.enMeterType.e_analog;
		else if(this instanceof CBarView)
			return CMiLabDef.enMeterType.e_bar;
		else if(this instanceof CDigitalView)
			return CMiLabDef.enMeterType.e_digital;
		else if(this instanceof CSquareView)
			return CMiLabDef.enMeterType.e_square;
		else  //some error
		{
			System.exit(0);
			return null;
		}
			
	}
	
			
	/**
	 * Returns the caller's fallback unless a newer value exists. In manual sampling that is the
	 * value cached by onDraw; otherwise it is the branch's last Y sample, if there are samples and
	 * it is not ±Float.MAX_VALUE. E.g. getLastSample(5) with no samples returns 5.
	 */
	protected float getLastSample(float lastSample)
	{
		if(m_mainWindow.homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_manualSampling)
		{
			lastSample = mLastSample;
		}
		else
		{
			if(m_SensorPlot.dataBranch.getNumOfSamples() > 0 )
			{
				float newVal = m_SensorPlot.dataBranch.getLastYSample(); 
				if( newVal != Float.MAX_VALUE && newVal != -Float.MAX_VALUE)
					lastSample = newVal;
			}
		}
		return lastSample;
	}

}
