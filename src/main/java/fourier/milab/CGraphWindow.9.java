package fourier.milab;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import fourier.milab.graphutils.GraphUtils;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;

import java.util.ArrayList;
import java.util.HashMap;

public class CGraphWindow extends View implements View.OnTouchListener
{
	/**
	 * This is shared by all instances. While it is true, pan, zoom and cursor dragging are
	 * ignored.
	 */
	static public boolean sMultiLogIsRunningFetching = false;
	
	private float mScaleFactor 		= 1.0f;
	private float mLastScaleFactor 	= 1.0f;
	
	/**
	 * Compared against dp per millisecond.
	 */
	private float FLING_THRESHOLD_VELOCITY = 0.5f;
	
	private ScaleGestureDetector 	mScaleDetector;
	private GestureDetector			m_gestureDetector;
	
	private boolean b_dndMode = false;
	
	enum EnumScaleType 				{ e_LeftScale,e_RightScale,e_BothScales	};
	enGestureMode gestureMode 		= enGestureMode.gNone;
	private EnumScaleType m_eManipulatedScale;
	
	int scrollDistanceX_total, scrollDistanceY_total; // is the primary one. contains all change so far
	int lastscrollDistanceX_total, lastscrollDistanceY_total; // contains last change 
	
	private class MinMaxSamplesVals{
		private float mMinScaleVal, mMaxScaleVal;
		
		MinMaxSamplesVals(float min, float max){
			mMinScaleVal = min;
			mMaxScaleVal = max;
		}
		
		public float getMinSampleVal() {
			return mMinScaleVal;
		}
		public void setMinScaleVal(float mMinScaleVal) {
			this.mMinScaleVal = mMinScaleVal;
		}
		public float getMaxSampleVal() {
			return mMaxScaleVal;
		}
		public void setMaxScaleVal(float mMaxScaleVal) {
			this.mMaxScaleVal = mMaxScaleVal;
		}
	}
	
	private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();

	// THE MAIN GRAPH PLOTS ARRAY LIST:
	ArrayList<CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<CGraphPlot>();
	private  Bitmap 			m_graphFirstScaleGroupBitmap = null, m_graphSecondScaleGroupBitmap = null, 
																m_graphRestOfScaleGroupsBitmap = null, 
												m_cursorBitmap = null;
	private Canvas 				m_cursorCanvas = new Canvas();
	private Rect 				mInternalRect = new Rect();
	
	private enum enGestureMode			{ gNone, gPanning, gZooming, gXZooming, gYZooming, gDraggingCursor }
	
	private  int mInternalRectWidth;
	private int 		m_scaleXMinBar = 0;
	private int m_left;
	
	protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);

	private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
	
	CMainWindow m_mainWindow = null;


	private short m_LeftMargin;

	private enDragCursorType mDraggedCursor = enDragCursorType.kDragCursorNone;
	
	enum enDragCursorType
	{
		kDragCursorNone(0), kDrag1stCursor(1), kDrag2ndCursor(2);
		
		/**
		 * Filled once in the static block so toEnum can look values up by number.
		 */
		private static final HashMap<Integer, enDragCursorType> map_cursorValToEnum = new HashMap<Integer, enDragCursorType>();
		private final int mCursorVal;
		
		static
		{
			for (enDragCursorType type : values())
				map_cursorValToEnum.put(type.getVal(), type);
		}
		
		enDragCursorType(int cursorVal)
		{
			mCursorVal = cursorVal;
		}
		
		public int getVal()
		{
			return mCursorVal;
		}
		
		// unknown values fall back to no dragged cursor
		public static enDragCursorType toEnum(int cursorVal)
		{
			enDragCursorType type = map_cursorValToEnum.get(cursorVal);
			return type == null ? kDragCursorNone : type;
		}
	}
	
	enGraphType graphType;
	protected enum enUpdateType {kUpdateFromScratch, kUpdateLines, kUpdateCursors, kUpdateZoomRect, kUpdateXScale,
		kUpdateYScale, kUpdateYRightScale, kUpdateCopyOffscreen, kUpdateMoveAnnotations, kUpdateAddPredictPlot, kUpdateCurveFit, 
		kPanning, kPanningEnded, kXScalePanning, kxScalePanningEnded, kYScalePanning, kYScalePanningEnded,  
		kXScaleZooming, kXScaleZoomingEnded, kYScaleZooming, kYScaleZoomingEnded, kZooming, kGraphZoomEnded, kFitAxesToScreen, kNothing};
	private enum enGraphType { eLineGraph, eBarGraph };
	private enUpdateType drawMode = enUpdateType.kUpdateFromScratch;
	
	CursorData m_Cursor1Data = new CursorData(), m_Cursor2Data=new CursorData();

	void PanCanvas( Canvas canvas )
	{
		// The translation is negated so content moves opposite to the accumulated scroll.
		canvas.translate( -scrollDistanceX_total, -scrollDistanceY_total );
	}
	
	float focusX, focusY;
	
	void zoomCanvas(Canvas canvas) 
	{
		// Scaling is about the gesture focus so that point stays fixed on screen.
		canvas.scale(mScaleFactor, mScaleFactor, focusX, focusY);
	}
	
	void xZoomCanvas(Canvas canvas) 
	{
		canvas.scale(mScaleFactor, 1, focusX, focusY);

	}

	void yZoomCanvas(Canvas canvas) 
	{
		canvas.scale(1, mScaleFactor, focusX, focusY);

	}	

	/**
	 * Returns -1 for null or for a branch not matched by identity among the plots.
	 */
	int getCursorBranchIndex( CDataBranch _sensor )
	{
		if( _sensor == null )
			return -1;
		short graphPlotsNum = getGraphPlotsNum();
		for (int index = 0; index < graphPlotsNum; index++) 
		{
			if (_sensor == getSensorBranch(index))
				return index; 
		} 
		return -1;
	}
	
	void drawCursorsIfNeeded()
	{
		// Cursors are not drawn while the prediction view is visible, but function usability below
		// is still updated.
		if ( m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() != PredictionGraphViewStateEnum.VISIBLE){

		// cleaning up the cursors bitmap
			m_cursorBitmap.eraseColor(0);
		
		int iCursor1Index;
		iCursor1Index = getCursorBranchIndex(m_Cursor1Data.m_CursorBranch);
		
		// Both cursors are drawn against cursor 1's plot range. Without a live cursor 1 only the X
		// axis title is drawn.
		if (iCursor1Index >= 0 && isBranchDisplayedOnScreen(m_Cursor1Data.m_CursorBranch)) // if something has cursor set over it and it is alive then draw.
		{
			// draw the first cursor :
			drawCursor(m_cursorCanvas, getSensorPlot(iCursor1Index).getMinScale(), getSensorPlot(iCursor1Index).getMaxScale());
				
			// draw the second cursor : 
			drawCursor2(getSensorPlot(iCursor1Index).getMinScale(), getSensorPlot(iCursor1Index).getMaxScale());
		}
		else 
		{
		drawXAxisTitle();
		}
	}
		
		m_mainWindow.mFunctionsAdapter.updateAllOnePointFunctionsUsability();
		
	}
	
	private boolean repaintYScalesWhenYZooming()
	{
		boolean doDrawYScale = false;
		
		
		switch(m_eManipulatedScale)
		{
		case e_LeftScale:
			// Group ranges must be updated before the scales are drawn, or the old range is
			// painted.
			mScalesManager.applyYZoomingOnGroups(m_eManipulatedScale); 
			doDrawYScale = drawYScales(true, false);
			break;
		case e_RightScale:
			mScalesManager.applyYZoomingOnGroups(m_eManipulatedScale);
			doDrawYScale = drawYScales(false, true);
			break;
		case e_BothScales:
			mScalesManager.applyYZoomingOnGroups(EnumScaleType.e_BothScales); // calculate y steps again for each 
			doDrawYScale = drawYScales(true, true);
			break;
		}
		return doDrawYScale;
	}
	
	 
	void repaintCanvasWhenZoomingEnded()
	{
		// The X range is set before the X scale and lines are drawn, so they use the zoomed
		// values.
		setXaxisMinMaxValuesAccordingToZoom();

		mScalesManager.applyYZoomingOnGroups(EnumScaleType.e_BothScales); // ZOOM on the Y-scales (all)
		
		drawXScale();
		
		drawLines(true); // for the new zoom.
		drawCursorsIfNeeded();
	}
	
	void repaintCanvasWhenYZoomingEnded()
	{
		repaintYScalesWhenYZooming();
		drawXScale();
		
		drawLines(true);
		drawCursorsIfNeeded();
	}
	

	void repaintCanvasWhenXZoomingEnded()
	{
		setXaxisMinMaxValuesAccordingToZoom();
		drawYScales(true, true);
		
		drawXScale();

		drawLines(true);
		drawCursorsIfNeeded();
	}
	

	private boolean repaintYScalesWhenPanned()
	{
		// The fraction moved is the pixel delta over the plot height. For example, last 100, now
		// 40 and bottom 600 give 0.1.
		mScalesManager.applyYPanningOnGroups(EnumScaleType.e_BothScales, 
				( (float)(lastscrollDistanceY_total - scrollDistanceY_total) ) 
					/ (float)(mInternalRect.bottom)); // move by Y dragged. got this from entire difference.. delta. 
		
		return drawYScales(true, true); // let it draw here.
	}

	/**
	 * Only left or right panning is handled here. Any other scale type returns false and draws
	 * nothing.
	 */
	private boolean repaintYScalesWhenYPanned()
	{
		boolean doDrawYScale = false;
		
		switch(m_eManipulatedScale)
		{
		case e_LeftScale:
			mScalesManager.applyYPanningOnGroups(m_eManipulatedScale, 
				( (float)(lastscrollDistanceY_total - scrollDistanceY_total) ) 
					/ (float)(mInternalRect.bottom));
			doDrawYScale = drawYScales(true, false);
			break;
		case e_RightScale:
			mScalesManager.applyYPanningOnGroups(m_eManipulatedScale, 
					( (float)(lastscrollDistanceY_total - scrollDistanceY_total) ) 
						/ (float)(mInternalRect.bottom));
			doDrawYScale = drawYScales(false, true);
			break;
		}
		return doDrawYScale;
	}
	

	private boolean repaintYScalesWhenXPanned()
	{
		return drawYScales(true, true);
	}
	
	void repaintYScalesWhenBarPanned()
	{
		drawYScales(true, true);
	}
	
	void repaintCanvasWhenXPanningEnded()
	{
		// This passes the accumulated scroll, while panning end passes only the delta since the
		// last update.
		setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total);
		repaintYScalesWhenPanned();

		drawXScale();

		drawLines(true);
	}

	void repaintCanvasWhenPanningEnded()
	{
		
		if(graphType == enGraphType.eBarGraph)
		{
			int i = 0;
			
			// count the 60px wide bars that fit on screen, up to the last sample
			while( ( (m_left ) + 10 + (60 * i)) < mInternalRectWidth && 
					(m_scaleXMinBar ) + i  <= (getSensorBranch(0).getNumOfSamples() -1) ) i++;

			drawXScaleBar( i , true, false);
			repaintYScalesWhenBarPanned();
			
			if( getSensorBranch(0) != null && getSensorBranch(0).DisplayedOnGraph ) 
				drawBars(i,true);
		}
		else // lines
		{
			setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total - lastscrollDistanceX_total);
			repaintYScalesWhenPanned();
			drawXScale(); // paint the x-axis for the new panned values. 
			
			drawLines(true);
		}
	}
	
	void repaintCanvasWhenYPanningEnded()
	{
		
		if(graphType == enGraphType.eBarGraph) 
		{
			repaintYScalesWhenBarPanned();
			int i = 0;

			// count the 60px wide bars that fit on screen, up to the last sample
			while( ( (m_left ) + 10 + (60 * i)) < mInternalRectWidth && 
					(m_scaleXMinBar ) + i  <= (getSensorBranch(0).getNumOfSamples() -1) ) i++;

			drawXScaleBar( i , true, false);
			
			if( m_FirstDisplayedPlotAndIndex.isPlotExists() ) drawBars(i,true);
		}
		else // lines
		{
			boolean doDrawYScale = false;
			// if the y scales have changed, redraw the x scale and the lines too
			setXaxisMinMaxValuesAccordingToPan(scrollDistanceX_total - lastscrollDistanceX_total);
			doDrawYScale = repaintYScalesWhenYPanned();
			
			// The X scale is redrawn and lines fully repainted only when a Y scale actually
			// changed.
			if(doDrawYScale) drawXScale();
			
			drawLines(doDrawYScale);
			
		}
	}
	
	private void eraseScaleGroupsBitmaps()
	{
		if(m_graphFirstScaleGroupBitmap != null) m_graphFirstScaleGroupBitmap.eraseColor(0);
		
		if(m_graphSecondScaleGroupBitmap != null) m_graphSecondScaleGroupBitmap.eraseColor(0);

		if(m_graphRestOfScaleGroupsBitmap != null) m_graphRestOfScaleGroupsBitmap.eraseColor(0);
		
		// Erasing the bitmaps also restarts the per-plot draw indexes, so the next draw starts
		// from the first sample.
		resetOnDrawPlotsIndexes();
	}

	void setInitialYscaleMinMax( ) 
	{   
		
		int iIndex;
		PredictionGraphView predictionGraphWindow = m_mainWindow.getPredictionGraphWindow();
		
		boolean isUpdateOfCurrentPredictionGraphsNeeded = false;
		
		
		for(iIndex = 0; iIndex < mGraphPlotsInUse.size(); iIndex++)
		{
			CGraphPlot graphPlot = getSensorPlot(iIndex);
			CGraphPlot predictionGraphPlot;
			float graphMinScale = graphPlot.getMinScale();
			float graphMaxScale = graphPlot.getMaxScale();
			boolean isGraphInPredictionMode = (predictionGraphWindow != null && iIndex < predictionGraphWindow.getPlots().size());
			
			// A prediction plot's range is merged in only when a prediction plot exists at this
			// index and the window is read-only visible.
			if ( isGraphInPredictionMode && predictionGraphWindow.getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY ){
				predictionGraphPlot = (CGraphPlot) predictionGraphWindow.getPlots().get(iIndex);
				graphMinScale = Math.min(graphMinScale, predictionGraphPlot.getMinScale());
				graphMaxScale = Math.max(graphMaxScale, predictionGraphPlot.getMaxScale());
			}
			// Float.MAX_VALUE as the min means there are no samples yet, so the sensor's own range
			// is used.
			if (graphMinScale == Float.MAX_VALUE) {
				graphMinScale = graphPlot.dataBranch.getSensorMinVal();
				graphMaxScale = graphPlot.dataBranch.getSensorMaxVal();
			}

			// A flat signal would give a zero-height scale, so 0.1 is added to the max.
			if (graphMinScale == graphMaxScale) {
				graphMaxScale += 0.1;
			}
			graphPlot.setMinMaxScales(graphMinScale, graphMaxScale);
			// The final range goes to the prediction window unless it is invisible. The refresh
			// happens once after the loop, not per plot.
			if ( isGraphInPredictionMode && predictionGraphWindow.getGraphViewPredictionMode() != PredictionGraphViewStateEnum.INVISIBLE ){
				predictionGraphWindow.updatePlotYMinMaxScale(iIndex, graphPlot.getMinScale(), graphPlot.getMaxScale(), false);
				isUpdateOfCurrentPredictionGraphsNeeded = true;
			}
		}
		
		if (isUpdateOfCurrentPredictionGraphsNeeded){
			predictionGraphWindow.refreshScreen();
		}
	}
	
	private MinMaxSamplesVals getYMinMaxSamplesBetweenPlots(CGraphPlot _predictGraphPlot, CGraphPlot _baseLineGraphPlot )
	{
		float currMinScale;
		float currMaxScale;
		
		currMinScale = _predictGraphPlot.dataBranch.getBranchMinSample();
		currMaxScale = _predictGraphPlot.dataBranch.getBranchMaxSample(); 

		if (_baseLineGraphPlot.dataBranch.getBranchMinSample() < currMinScale)
			currMinScale = _baseLineGraphPlot.dataBranch.getBranchMinSample();
		if (_baseLineGraphPlot.dataBranch.getBranchMaxSample() > currMaxScale)
			currMaxScale = _baseLineGraphPlot.dataBranch.getBranchMaxSample();

		// This only holds if neither plot has samples, since any real sample is below
		// Float.MAX_VALUE.
		if(currMinScale == Float.MAX_VALUE) // no samples yet - use the sensor range
		{
			currMinScale = _predictGraphPlot.dataBranch.getSensorMinVal();
			currMaxScale = _predictGraphPlot.dataBranch.getSensorMaxVal(); 
		}
		
		return new MinMaxSamplesVals(currMinScale, currMaxScale);
	}
	
	void setXaxisMinMaxValuesAccordingToPan(int deltaIn_Pixels)
	{
		// Panning does not move the axis while the prediction start dialog is shown.
		if( ! m_mainWindow.isPredictionStartMsgDialogDisaplyed() )
		{
			float tempXaxisMin;
			float tempXaxisMax;
			tempXaxisMin = GraphUtils.XPtToRealX(deltaIn_Pixels, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(),
					m_XaxisPlotAndIndex.getPlot().getMaxScale());
			// The max is the new min plus the old range, so panning never changes the visible
			// width.
			tempXaxisMax = m_XaxisPlotAndIndex.getPlot().getMaxScale() - m_XaxisPlotAndIndex.getPlot().getMinScale() + tempXaxisMin;
			SetXAxisMinMax(tempXaxisMin, tempXaxisMax);
		}
	}
	
	void setXaxisMinMaxValuesAccordingToZoom()
	{
		float focusRatio;
		float tempXaxisMax;
		float tempXaxisMin;
		float rangeX, zoomedRangeX, ratioToMid, focusInUserUnits;
		int leftmargFirst = m_LeftMargin;
		
		rangeX = m_XaxisPlotAndIndex.getPlot().getMaxScale() - m_XaxisPlotAndIndex.getPlot().getMinScale();
		// The ratio is 0 at the left margin and 1 at the view's right edge.
		focusRatio = (focusX - leftmargFirst) / (getWidth() - leftmargFirst);

		focusInUserUnits =  m_XaxisPlotAndIndex.getPlot().getMinScale() + 
				focusRatio // do a ratio of where the point on the graph.
					* rangeX; // convert the ratio to an actual number placement in user units
		
		// The new range shrinks by the zoom step since the last frame, not by the total zoom. For
		// example, a 10-unit range with the scale going from 1.0 to 2.0 becomes 5 units.
		zoomedRangeX = rangeX / (mScaleFactor / mLastScaleFactor);
		// shift the zoomed range so that the focus point keeps its place on screen
		ratioToMid = (0.5f - focusRatio) * zoomedRangeX;
		
		// With min 0, range 10 and focusRatio 0.25, the focus is 2.5, the zoomed range is 5 and
		// the shift is 1.25. That gives 1.25..6.25, where 2.5 still sits a quarter of the way
		// across.
		tempXaxisMin = focusInUserUnits - (zoomedRangeX / 2) + ratioToMid;
		tempXaxisMax = focusInUserUnits + (zoomedRangeX / 2) + ratioToMid;
		
		if( ! m_mainWindow.isPredictionStartMsgDialogDisaplyed() )
		{
			SetXAxisMinMax(tempXaxisMin, tempXaxisMax);
		}
		else
		{
			// While the prediction start dialog is shown, the zoomed width is kept but anchored at
			// 0.
			SetXAxisMinMax(0, tempXaxisMax - tempXaxisMin);
		}
		
	}
	
	public void moveXAxisToStartPredictionPosition()
	{
		// postInvalidate allows this to be called off the UI thread.
		SetXAxisMinMax(0, m_XaxisPlotAndIndex.getPlot().getMaxScale() - m_XaxisPlotAndIndex.getPlot().getMinScale());
		postInvalidate();
	}
	
	 
	int getYScaleHeight()
	{
		return Math.abs( (int) (mInternalRect.top - mInternalRect.bottom));
	}
	
	int getXScaleWidth()
	{
		return Math.abs( (int) (mInternalRect.left - mInternalRect.right));
	}
	
	
	int getRightMargin()
	{
		// The right edge of the plot in view pixels.
		return mInternalRectWidth + m_LeftMargin;
	}
	
	long eventDownTime;
	float eventDownX;
	float eventDownY;
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The gesture detector sees every event, even in drag-and-drop mode or while fetching.
		m_gestureDetector.onTouchEvent(event);
		// check that dragging is performed ONLY if dnd flag is enabled
		if (b_dndMode == true)
		{
			if (event.getAction() == MotionEvent.ACTION_MOVE) 
			{
            	m_mainWindow.actionMove(v, event);
			}

			// stop dnd mode
			if (event.getAction() == MotionEvent.ACTION_UP) {
				stopDragNDropMode();
				m_mainWindow.actionUp((View) v.getParent());
			}
		}
		else if (sMultiLogIsRunningFetching == false){

			// pan and zoom only with one or two pointers
			if (event.getPointerCount() <= 2) {
				// A failure in the scale detector is only printed, so the action switch below
				// still runs.
				try {
					mScaleDetector.onTouchEvent(event);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				eventDownX = event.getX();
				eventDownY = event.getY();
				eventDownTime = System.currentTimeMillis();
				// The X is shifted by the left margin into plot coordinates before hit testing.
				int nCursor = checkIfTouchedNearCursor(event.getX()-m_LeftMargin, event.getY());
				// Cursor 1 wins when both are within reach, and the break skips the cursor 2 test.
				if(nCursor == 1){
					gestureMode = enGestureMode.gDraggingCursor;
					mDraggedCursor = enDragCursorType.kDrag1stCursor;
					m_Cursor1Data.m_CursorColor = Color.BLACK;
					break;
				}
				
				if(nCursor == 2){
					gestureMode = enGestureMode.gDraggingCursor;
					mDraggedCursor = enDragCursorType.kDrag2ndCursor;
					m_Cursor2Data.m_CursorColor = Color.BLACK;
				}
				break;
			case MotionEvent.ACTION_UP:
			
				if(gestureMode != enGestureMode.gNone)
				{
					if(gestureMode == enGestureMode.gPanning)
					{
						if(isVisibleGraphPlotExists())
						{
							if(graphType == enGraphType.eBarGraph)
								Update(enUpdateType.kPanningEnded);
							else
							{
								// This now applies only for lines and not bars!
								if(drawMode == enUpdateType.kYScalePanning) Update(enUpdateType.kYScalePanningEnded); 
								else 
								{
									if( drawMode == enUpdateType.kPanning ) Update(enUpdateType.kPanningEnded);
									else if(drawMode == enUpdateType.kXScalePanning) 
									{
										Update(enUpdateType.kxScalePanningEnded);
									}
								}
							}
						}
						gestureMode = enGestureMode.gNone;
					}
					else if(gestureMode == enGestureMode.gDraggingCursor)
					{
						// check event speed to see if it's a snap
						int timeWhole = (int)(System.currentTimeMillis() - eventDownTime);

				    	DisplayMetrics metrics = getResources().getDisplayMetrics();
				    	
				    	// distance in density-independent pixels
				    	float distX = (event.getX() - eventDownX) * (160.0f / metrics.densityDpi);
				    	float distY = (event.getY() - eventDownY) * (160.0f / metrics.densityDpi);

				    	// a fast enough movement flings the cursor away
				    	if(Math.sqrt(distX * distX + distY * distY) / timeWhole > FLING_THRESHOLD_VELOCITY)
				    	{
				    		flingCursor();
				    	}
				    	
						mDraggedCursor = enDragCursorType.kDragCursorNone;
						if (VideoSync.getInstance() != null) {
							VideoSync.getInstance().clearAndAdd();
						}
					}
				}
				// Both cursors are reset to black on every up, whatever the gesture was.
				m_Cursor1Data.m_CursorColor = Color.BLACK;
				m_Cursor2Data.m_CursorColor = Color.BLACK;
				gestureMode = enGestureMode.gNone;
				break;
			}

		}
		// Every event is consumed.
		return true;
	}
	
	
	int checkIfTouchedNearCursor(float eventX, float eventY)
	{

		if(m_Cursor1Data.m_CursorBranch != null)
		{
			// This is a square hit box of 30 dp each way, so it is 60px at density 2.
			int nTouchedRadius = 30;
			CGraphPlot selectedSensorPlot = getSensorPlot(m_Cursor1Data.m_PlotIndex);
			float screenRatio = getResources().getDisplayMetrics().density;
			float nCursor_x_Pt = GraphUtils.RealXToPtX(m_Cursor1Data.m_CursorXreal, mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
			float nCursor_y_Pt = GraphUtils.RealYToPtY(m_Cursor1Data.m_CursorYreal, mInternalRect, 
								selectedSensorPlot.getMinScale(), selectedSensorPlot.getMaxScale());

			if(Math.abs(eventX - nCursor_x_Pt) < nTouchedRadius * screenRatio && 
					Math.abs(eventY - nCursor_y_Pt) < nTouchedRadius * screenRatio)
			{ 
				return 1;
			}
			// for the cursor2: 
			if(m_Cursor2Data.m_CursorBranch != null)
			{
				nCursor_x_Pt = GraphUtils.RealXToPtX(m_Cursor2Data.m_CursorXreal, mInternalRect, 
								m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
				// Cursor 2's Y is mapped with cursor 1's plot range. It is tested only when cursor
				// 1 is set and was missed.
				nCursor_y_Pt = GraphUtils.RealYToPtY(m_Cursor2Data.m_CursorYreal, mInternalRect,
								selectedSensorPlot.getMinScale(), selectedSensorPlot.getMaxScale());
				if(Math.abs(eventX - nCursor_x_Pt) < nTouchedRadius * screenRatio && 
						Math.abs(eventY - nCursor_y_Pt) < nTouchedRadius * screenRatio)
				{ 
					return 2;
				}
			}
		}
		return 0;
	}

}
