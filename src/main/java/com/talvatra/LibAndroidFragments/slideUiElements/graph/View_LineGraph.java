package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.View_Element_Ancestor;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties;
import com.talvatra.LibAndroidFragments.slideUiElements.graph.Fragment_UI_LineGraph.UI_Element_LineGraph_Properties.Plot;
import com.albeBex.Utils;

/**
 * Keeps the whole graph in an off-screen bitmap and copies it to the view on each draw. New
 * samples are then added as extra segments instead of redrawing every point.
 */
@SuppressLint("Instantiatable")
public class View_LineGraph extends View_Element_Ancestor
{	

	/**
	 * Pixel coordinates are clamped to plus or minus 32767. This keeps far off-range samples from
	 * producing huge values before the int casts, and keeps them within the short cast in
	 * widthOfLongestWord.
	 */
	static private final long MAXINT = 32767;
	static private final long MININT = -32767;
	private UI_Element_LineGraph_Properties currentGraphProps;
	enum enUpdateType
	{
		kUpdateFromScratch,
		kUpdateLines
	}
	
	/**
	 * Written by Update, which may run off the UI thread, and read in onDraw. For that reason it
	 * is only touched through the synchronized accessors.
	 */
	private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;
	
	public static final int SHORT_TICK_LENGHT = 2;
	
	private double consecutiveLeftHorizontalLinesSpace = 0;
	private double consecutiveRightHorizontalLinesSpace = 0;
	private int leftHorizontalLinesTopDelta;
	private int rightHorizontalLinesTopDelta;
	private double consecutiveVerticalLinesSpace = 0;
	private int verticalLinesLeftDelta;
	private boolean b_clearGraph = false;

	private boolean enableGraphDraw = false;
    private Paint  paint_general = new Paint();
    private Paint  paint_titleText = new Paint();
	private Paint paint_scaleText = new Paint();
	private Paint paint_scaleTickLines;
	private static final int TICK_LENGTH = 6;
	private Paint  paint_plot = new Paint();
	private int linesStartIndex = 0;
	/**
	 * Defaults to 0.04 seconds between samples.
	 */
	private double samplesInterval_inSec  = (1.0/25.0);	
	private Canvas m_graphCanvas = null;
	private Bitmap m_graphBitmap = null;
	private PointF lastDataPoint = new PointF();
	private PointF currentDataPoint = new PointF();
	private boolean lastTimeWasSameX = false;
	private int lastDrawnMinY;
	private int lastDrawnMaxY;
	
	public View_LineGraph(Context context) 
    { 
		super(context); 
		init();
    }	
	
	public View_LineGraph(Context context, AttributeSet attrs)
    {  
		super(context, attrs); 
		init();
    }
    
    public View_LineGraph(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
		init();
    }
    
	
    void init()
    {
    	
		paint_titleText.setColor(Color.WHITE);
		paint_titleText.setStyle(Paint.Style.FILL);
		paint_titleText.setStrokeWidth(1);
		paint_titleText.setTextAlign(Align.CENTER);
		paint_titleText.setFlags(Paint.ANTI_ALIAS_FLAG);
		
    	paint_scaleText.setColor(Color.WHITE);
       	paint_scaleText.setStyle(Paint.Style.FILL);
       	paint_scaleText.setStrokeWidth(1);
       	paint_scaleText.setTextAlign(Align.LEFT);
       	paint_scaleText.setFlags(Paint.ANTI_ALIAS_FLAG);
    	
    	paint_scaleTickLines = new Paint();
    	paint_scaleTickLines.setColor(Color.GRAY);
    	paint_scaleTickLines.setStyle(Paint.Style.STROKE);
    	paint_scaleTickLines.setStrokeWidth(0);

    	
    	
       	setBackgroundColor(Color.WHITE);
    	
    	paint_general.setColor(Color.GRAY);
    	paint_general.setStyle(Paint.Style.FILL);
    	paint_general.setStrokeWidth(0);
    	paint_general.setFlags(Paint.ANTI_ALIAS_FLAG);
    	
    	
    	paint_plot.setStyle(Paint.Style.FILL);
		paint_plot.setStrokeWidth(1.5f);
		paint_plot.setFlags(Paint.ANTI_ALIAS_FLAG);
		
	
		
	}
    
	
    
    
    /**
     * Until this is called, onDraw only fills the view with blue and never calls DrawLines, which
     * needs currentGraphProps.
     */
    void setGraphProps(UI_Element_LineGraph_Properties graphProps)
	{
		super.setElementProps(graphProps);
		currentGraphProps = graphProps;
		enableGraphDraw = true;
	}
	
	
    
	@Override
	protected void onDraw(Canvas canvas) 
    {
		if (canvas == null)
		{
			Log.w("", "cannot draw graph frame - the graph main canvas is null!");
			return ;
		}
		

		if (enableGraphDraw)
		{
			// the secondary canvas (m_graphCanvas) is where the entire scene is drawn
			
			if (b_clearGraph)
			{
				// A requested clear rebuilds the bitmap and redraws everything from index 0,
				// whatever the pending draw mode is.
				drawEmptyGraphToSecondaryCanvases(); 
				b_clearGraph = false;
			}
			else
			{				
		      	// drawMode is accessed from parent thread
		      	// to prevent it from "changing under our feet" we keep it to the temp updateMode var for the duration of this method
		      	enUpdateType updateMode = getDrawMode();
		      	// Incremental drawing needs an existing bitmap to add onto, so the first draw is
		      	// always forced to a full redraw.
		      	if (m_graphBitmap == null)
		      	{
		      		updateMode = enUpdateType.kUpdateFromScratch;
		      	}
				
	
				switch(updateMode)
				{
				case kUpdateFromScratch:
		
					    drawEmptyGraphToSecondaryCanvases();				  
						// draw lines
				    	DrawLines(0);
				    	
						break;
				case kUpdateLines:
					// draw lines					
					DrawLines(linesStartIndex);
					break;
				}
			}
			
			// draw the secondary canvas to the main canvas (given as input parameter),
			//	this is to avoid flickering on the display.
			drawAllToMainCanvas(canvas);			
		}
		else
		{
			canvas.drawColor(Color.BLUE);
		}
		
		
		
		super.onDraw(canvas);
    }

	
	
	void drawHorizontalLines(Canvas canvas, Paint linesPaint, int horizontalLinesTopDelta, double consecutiveHorizontalLinesSpace)
	{
		int graphHeight = canvas.getHeight();
		int graphWidth = canvas.getWidth();
		
		float onDrawlineHeight = horizontalLinesTopDelta;
		
		// draw line in top delta (if delta is relevant)
		if ((onDrawlineHeight != 0) && (onDrawlineHeight < graphHeight))
		{
			canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, linesPaint);
			
		}
		// draw all consecutive lines (if delta is relevant)
		if (consecutiveHorizontalLinesSpace > 0)
		{
			onDrawlineHeight += consecutiveHorizontalLinesSpace;
			
			while (onDrawlineHeight < graphHeight)
			{
				canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, linesPaint);
				onDrawlineHeight += consecutiveHorizontalLinesSpace;
			}
		}
	}
	
	
	void drawVerticalLines(Canvas canvas, Paint linesPaint)
	{
		int canvasHeight = canvas.getHeight();
		int canvasWidth = canvas.getWidth();
		
		if (consecutiveVerticalLinesSpace <= 0)
		{
			return;
		}
		
		float drawlineX;
		
		if (verticalLinesLeftDelta <= 0)
		{
			drawlineX = (float) (verticalLinesLeftDelta + consecutiveVerticalLinesSpace);
		}
		else
		{
			drawlineX = verticalLinesLeftDelta;
		}
		
		while ((int) drawlineX < canvasWidth)
		{
			
			canvas.drawLine(drawlineX, 0, drawlineX, canvasHeight, linesPaint);
			
			drawlineX += consecutiveVerticalLinesSpace;
		}
	}

	
	/**
	 * m_graphBitmap must be non-null here. onDraw ensures this by doing a full redraw whenever it
	 * is missing.
	 */
	void drawAllToMainCanvas(Canvas mainCanvas)
	{
		// draw whole graph
		mainCanvas.drawBitmap(m_graphBitmap, 0, 0, paint_general);
		
	}
	
	// this method is responsible to clear the graph and to draw sub structure to it
	private void drawEmptyGraphToSecondaryCanvases()
	{
		// drawWholeGraph calls DrawLines(linesStartIndex), so resetting it to 0 makes the redraw
		// cover every sample.
		setLinesStartIndex(0); // always DRAW THE WHOLE GRAPH if this method is called
		
		// draw whole graph
		drawWholeGraph();		
	
	}	
	
	private void clearGraphDrawings()
	{
		// clear the whole Canvas first
		m_graphCanvas.drawColor(Color.WHITE);
	}
	
	
	Plot getLeftScalePlot()
	{
		return (currentGraphProps == null) ? null : currentGraphProps.getLeftScalePlot();
	}
	
	Plot getRightScalePlot()
	{
		return (currentGraphProps == null) ? null : currentGraphProps.getRightScalePlot(); 
	}

	 @Override
	 protected void onSizeChanged(int w, int h, int oldw, int oldh)
	 {
		 super.onSizeChanged(w, h, oldw, oldh);
		 // The new canvas has no bitmap. createAndAttachGraphBitmap attaches one before anything
		 // is drawn into it.
		 m_graphCanvas = new Canvas();		 // note that the canvas does not have a bitmap attached to it
		 m_graphBitmap = null;		 // forces the next draw to be a full redraw onto a new bitmap
	 }


	 
	 

	/////////////////////////////////////////
	// this is the heart of the view's logic
	// VERY IMPORTANT
	/////////////////////////////////////////
	 void drawWholeGraph()
	 {
		// Order matters here. The bitmap must be attached before clearing, the clear must wipe old
		// plot lines, and the grid must come before the plot lines so they are painted on top.
		createAndAttachGraphBitmap();
		clearGraphDrawings(); 
	  // first draw SCALE LINES in m_graphCanvas - which is some sort of a background
		drawVerticalLines(m_graphCanvas, paint_scaleTickLines);
		int drawHorizontalLinesTopDelta = 0;
		double drawHorizontalLinesSpace = 0;
		// Only one set of horizontal grid lines is drawn. The left axis spacing wins, and the
		// right one is used only when there is no left scale plot.
		if (getLeftScalePlot() != null)
		{
			drawHorizontalLinesTopDelta = leftHorizontalLinesTopDelta;
			drawHorizontalLinesSpace = consecutiveLeftHorizontalLinesSpace;

		}
		else if (getRightScalePlot() != null)
		{
			
			drawHorizontalLinesTopDelta = rightHorizontalLinesTopDelta;
			drawHorizontalLinesSpace = consecutiveRightHorizontalLinesSpace;
		}
		
		drawHorizontalLines(m_graphCanvas, paint_scaleTickLines, drawHorizontalLinesTopDelta, drawHorizontalLinesSpace);

		// then draw ALL THE LINES
		
		DrawLines(linesStartIndex);
	 }

	 
	 private void createAndAttachGraphBitmap()
	 {
		 boolean createNewBitmap = true;
		 int expectedWidth = getGraphWidth();
		 int expectedHeight = getGraphHeight();
		 
		 if (m_graphBitmap != null)
		 {
			int actualWidth = m_graphBitmap.getWidth();
			int actualHeight = m_graphBitmap.getHeight();
			
			if ((actualWidth == expectedWidth) && (actualHeight == expectedHeight))
			{
				createNewBitmap = false;
			}
		 }
		 
		 if (createNewBitmap)
		 {
			 // Needs a non-zero view size, since Bitmap.createBitmap rejects a zero width or
			 // height.
			 m_graphBitmap = Bitmap.createBitmap(expectedWidth, expectedHeight, Bitmap.Config.ARGB_8888); // ==> set as MUTABLE	
			 
		 }
		 
		 // this is done no matter what
		 m_graphCanvas.setBitmap(m_graphBitmap);
	 }	 
	 
	 

	void OffsetBottom(Rect r, float delta)
	{
		// The sum is truncated toward zero. For example, bottom 100 with delta 2.7 gives 102.
		r.bottom  = (int) (r.bottom + delta);
		
	}
	
	public double getSamplesInterval_inSec()
	{
		return samplesInterval_inSec;
	}

	public void setSamplesInterval_inSec(double samplesInterval_inSec)
	{
		this.samplesInterval_inSec = samplesInterval_inSec;
	}

	
	
	static float XPtToRealX(int ptLeft, int ptWidth, float ptX, float minX, float maxX)
	  {
	    // Maps a pixel back to a value. With left 0, width 200, ptX 50 and range 0..10, the result
	    // is 2.5.
	    float realXdif = maxX-minX;
	    float scaleWidth = ptWidth;
	    float ptXdif = ptX-ptLeft;
	    
	    float realX = minX +
	    			(ptXdif / scaleWidth)*realXdif;
	    
	    
	    return realX;
	  }
	  
	static double RealYToPtY(double realY, double realYscaleMin, double realYscaleMax, int ptTop, int ptBottom)
	{
	   // Y is inverted, so the minimum value maps to ptBottom. With realY 5, range 0..10, top 0
	   // and bottom 200, the result is 100. Infinite results clamp, but NaN (when min equals max
	   // equals realY) is returned unchanged.
	   double scaleHeight = ptBottom-ptTop;

	   double ptY = (double) ptBottom - (realY-realYscaleMin) / (realYscaleMax-realYscaleMin) * (double) scaleHeight;
	   if (ptY < MININT)
	   {
		   ptY = MININT; 
	   }
	   if (ptY > MAXINT)
	   {
		   ptY = MAXINT;
	   }	  
	   return ptY;
	}
	  
	static double RealXToPtX(double realX, double realXscaleMin, double realXscaleMax, int ptLeft, int ptRight)
	{
	   // Rounded to the nearest pixel, then clamped. With realX 2.5, range 0..10 and pixels
	   // 0..200, the result is 50.
	   double ptWidthD = (double) ptRight - (double) ptLeft;

	   double pd = (double) ptLeft + ((realX-realXscaleMin) / (realXscaleMax-realXscaleMin)) * ptWidthD;
	   long ptX = Math.round(pd);
	   if (ptX < MININT)
	   {
		   ptX = MININT;
	   }
	   if (ptX > MAXINT)
	   {
		   ptX = MAXINT;
	   }	   
	   return ptX;	   
	}
	  
   
	    


	
	  /** Returns the number of decimal places to use for the given time interval and scale range
	   * 
	   * @param timeInt is en entry in seconds
	   * @return 4 if timeInt<0.001 or the scaled range is <0.01, 3 if timeInt<0.01 or the range is <0.1, 2 if timeInt<0.1 or the range is <1, otherwise 1
	   */
	   
	   
	  static int CalcDecimalPlaces(float timeInt, float realYScaleMin, float realYScaleMax)
	  {
	    int res = 0;
	    // dm is the range times timeInt. For timeInt 0.04 and range 0..100, dm is 4, and since
	    // timeInt is below 0.1 the result is 2.
	    float dm = realYScaleMax*timeInt - realYScaleMin*timeInt;
	    if(timeInt<0.001 || dm<0.01)
	    {
	      res= 4;
	    }
	    else
	      if(timeInt<0.01 || dm<0.1)
	      {
	        res= 3;
	      }
	    else
	      if(timeInt<0.1 || dm<1)
	      {
	        res=2;
	      }
	      else
	      {
	        res=1;
	      }
	    return res;
	  }
	  
    	static int CalcNumTicks(float scaleMin, float scaleMax, float aFontHeight)
	  {
	    float difv = scaleMax-scaleMin;
	    // Truncates toward zero. A span of 200 with a font height of 16 gives 12 ticks.
	    return (int)(difv/aFontHeight);
	  }
	  
	  static int widthOfLongestWord(Paint paint, int ptTop, int ptBottom, float scaleMax, float scaleMin, float spacingV, int decPlaces, boolean scientific, float multiplier)
	  {
		  
	    int res = 0;
	    // spacingV must be positive, otherwise this loop never ends when scaleMin is at or below
	    // scaleMax. The bound allows half a step of slack, as the scale's own label loop does.
	    for (double aPos = scaleMin; aPos <= scaleMax + spacingV / 2; aPos += spacingV)
	    {
	      double aReal = aPos * multiplier;
	      // Near-zero values from float accumulation are snapped to exactly 0 before formatting.
	      // For example, -1e-7 becomes 0.
	      if (Math.abs(aReal) < 0.000001f)
	      {
	        aReal = 0;
	      }
	      short aPt = (short)(int)RealYToPtY(aPos, scaleMin, scaleMax, ptTop, ptBottom); // high is at max (top and low is 0 bottom)
	      if(aPt>=ptTop && aPt<ptBottom+1)
	      {
	        String aStr = Utils.Double2String(aReal, decPlaces, true, scientific);
	        Rect nameBounds = new Rect();
	        paint.getTextBounds(aStr, 0, aStr.length(), nameBounds);
	        // The tick length is included so the result is the full label column width.
	        int aWidth = nameBounds.width() + TICK_LENGTH;
	        res = Math.max(res, aWidth);
	      }
	    }

	    return res;
	  }
	  
	
	
	private synchronized void setDrawMode(enUpdateType mode)
	{
		drawMode = mode;
	}
	
	private synchronized enUpdateType getDrawMode()
	{
		return drawMode;
	}
	
    public void clearGraphOnNextDraw()
    {
    	// Does not invalidate the view. The clear happens on the next onDraw, whatever triggers
    	// it.
    	b_clearGraph = true;
    }
	
	  
	  // updating lines on existing graph
	  
      public void drawNewData()
      {
    	  // Uses postInvalidate, so this may be called from a non-UI thread.
    	  Log.d("View_Graph", "drawNewData");
    	  Update(enUpdateType.kUpdateLines);
      }
      
      private void Update(enUpdateType uiUpdateType)
      {
    	  setDrawMode(uiUpdateType);
    	  postInvalidate();
      }
      
    
      /**
       * Each segment joins sample pInd-1 to pInd. Starting at fromPoint also redraws the segment
       * that ends at fromPoint. With fromPoint 0, the first lookup is at index -1; if that reports
       * no point, the segment is skipped and the loop moves on.
       */
      void DrawLines(int fromPoint)
	  {
		int minDrawnInd = fromPoint; 
		int plotCount = currentGraphProps.getPlotCount(); 
		
		double plotXscaleMin = currentGraphProps.getxScaleMin();
		double plotXscaleMax = currentGraphProps.getxScaleMax();
		
		for (int i = 0; i < plotCount; i++)
		{
			Plot currentPlot = currentGraphProps.getPlot(i);
			
			double plotYscaleMin = currentPlot.getyScaleMin();
			double plotYscaleMax = currentPlot.getyScaleMax();

			setPaintAccordingToPlot(paint_plot, currentPlot);
			
			
			int pInd = fromPoint;
			int plotDataArrSize = currentPlot.getDataCount();
			
			// draw ALL THE POINTS in the scan range
			
			for (; pInd < plotDataArrSize; pInd++)
			{
				// get the acute data point
				boolean hasLastSamp =  currentPlot.getDataPoint(lastDataPoint, pInd-1);
				if (hasLastSamp)
				{
					boolean isCurrSamp = currentPlot.getDataPoint(currentDataPoint, pInd);
					if (!isCurrSamp)
					{
						Log.w("", "no more data available on this plot");
						break;
					}
					

					// Plots use the full view area with no padding, matching the bitmap size.
					int viewStartToUseX = 0;
					int viewEndToUseX =  getGraphWidth();

					int viewStartToUseY = 0;
					int viewEndToUseY = getGraphHeight();
					
					
					int startX = (int) RealXToPtX(lastDataPoint.x, plotXscaleMin, plotXscaleMax, viewStartToUseX, viewEndToUseX);
					int startY = (int) RealYToPtY(lastDataPoint.y, plotYscaleMin, plotYscaleMax, viewStartToUseY, viewEndToUseY); 
					int endX = (int) RealXToPtX(currentDataPoint.x, plotXscaleMin, plotXscaleMax, viewStartToUseX, viewEndToUseX);					
					int endY = (int) RealYToPtY(currentDataPoint.y, plotYscaleMin, plotYscaleMax, viewStartToUseY, viewEndToUseY);
					
					boolean shouldDraw = shouldDrawLine_optimizationAlgorithm(startX, startY, endX, endY);
					if (shouldDraw)
					{
						m_graphCanvas.drawLine(startX, startY, endX, endY, paint_plot);
					}
				}
				else
				{
					Log.w("", "last data is not avialable. index:" + (pInd-1));
				}
			}
			
			
			
			
			// The first plot sets it. Afterwards the lowest stopping index is kept, so the next
			// incremental pass resumes where the slowest plot left off.
			if (i == 0)
			{
				minDrawnInd = pInd;
			}
			else
			{
				if (minDrawnInd > pInd)
				{
					minDrawnInd = pInd;
				}
			}
		}
		
		// With no plots, the start index stays at fromPoint.
		setLinesStartIndex(minDrawnInd);
	}	  
      
      void setLinesStartIndex(int newLineStartIndex)
      {
    	  Log.d("setLinesStartIndex", "newLineStartIndex " + newLineStartIndex);
    	  
    	  linesStartIndex = newLineStartIndex;
    	  
    	  

      }
      
      
      // skips a vertical line inside the vertical range already drawn at the same x
      boolean shouldDrawLine_optimizationAlgorithm(int startX, int startY, int endX, int endY)
      {
    	  // Only consecutive segments in the same pixel column are compared. The first such
    	  // segment records its Y span, and later ones lying strictly inside that span are
    	  // skipped. For example, with a recorded span of 10..50, a 20..30 segment is skipped but
    	  // a 5..30 segment is drawn. The span is never widened, and the state carries across
    	  // plots and calls.
    	  boolean shouldDraw = true;
    	  
    	  if (startX != endX)
    	  {
    		  lastTimeWasSameX = false;
    	  }
    	  else 
    	  {
    		  int newMinY = Math.min(startY, endY);
    		  int newMaxY = Math.max(startY, endY);
    		  
    		  if (!lastTimeWasSameX)
    		  {
    			  lastTimeWasSameX = true;
    			  
        		  lastDrawnMinY = newMinY;
        		  lastDrawnMaxY = newMaxY;
    		  }
    		  else
    		  {
    			  if ((newMinY > lastDrawnMinY) && (newMaxY < lastDrawnMaxY))
    			  {
    				  shouldDraw = false;
    			  }
    		  }
    	  }
    	  
    	  return shouldDraw;
      }
      

      void setPaintAccordingToPlot(Paint paint, Plot plot)
      {
    	  paint.setColor(plot.getPlotColor());
      }          
    

	int getGraphWidth() 
	{
		return getWidth();
	}

	int getGraphHeight()
	{
		return getHeight();
	}
	
	/**
	 * Values are in pixels and only take effect on the next full redraw.
	 */
	public void setLeftYAxisGraphLines(int topDelta, double deltaBetweenLines)
	{
		leftHorizontalLinesTopDelta = topDelta;
		consecutiveLeftHorizontalLinesSpace = deltaBetweenLines;
	}
	
	public void setRightYAxisGraphLines(int topDelta, double deltaBetweenLines)
	{
		rightHorizontalLinesTopDelta = topDelta;
		consecutiveRightHorizontalLinesSpace = deltaBetweenLines;
	}
	
	/**
	 * A leftDelta of zero or less starts at leftDelta plus the spacing. For example, -5 with
	 * spacing 20 draws at 15, 35, 55 and so on.
	 */
	public void setXAxisGraphLines(int leftDelta, double deltaBetweenLines)
	{
		verticalLinesLeftDelta = leftDelta;
		consecutiveVerticalLinesSpace = deltaBetweenLines;
	}
	
	
}
