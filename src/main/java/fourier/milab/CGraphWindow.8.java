package fourier.milab;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;
import com.talvatra.lab_mate.EnumSensors;

import fourier.milab.graphutils.GraphUtils;
import fourier.milab.prediction.PredictionGraphViewStateEnum;

import java.util.ArrayList;
import java.util.HashMap;

public class CGraphWindow extends View implements View.OnTouchListener{
	public static boolean	sMultiLogIsRunningFetching = false;

	private static enum enGraphType
	{
		eLineGraph,
		eBarGraph
	};

	protected enum enUpdateType
	{
		kUpdateFromScratch,
		kUpdateLines,
		kUpdateCursors,
		kUpdateZoomRect,
		kUpdateXScale,
		kUpdateYScale,
		kUpdateYRightScale,
		kUpdateCopyOffscreen,
		kUpdateMoveAnnotations,
		kUpdateAddPredictPlot,
		kUpdateCurveFit,
		kPanning,
		kPanningEnded,
		kXScalePanning,
		kxScalePanningEnded,
		kYScalePanning,
		kYScalePanningEnded,
		kXScaleZooming,
		kXScaleZoomingEnded,
		kYScaleZooming,
		kYScaleZoomingEnded,
		kZooming,
		kGraphZoomEnded,
		kFitAxesToScreen,
		kNothing
	};
	
/*
 * Pay attention to the PlotAndIndex class. It should be used whenever a plot is needed together with its
 * position in the mGraphPlotsInUse or in the mExperimentGraphPlots array lists.
 *
 * */
	public static class PlotAndIndex
	{
		private CGraphPlot 	mPlot;
		private int			mIndex;
		public CGraphPlot getPlot(){return mPlot;}
		public int getPlotIndex(){return mIndex;}
		public PlotAndIndex(CGraphPlot plotObj, int index)
		{
			setPlotAndIndex(plotObj, index);
		}
		
		public void clear()
		{
			mPlot = null;
			mIndex = -1;
		}
		
		public void setPlotAndIndex(CGraphPlot plotObj, int index)
		{
			mPlot = plotObj;
			mIndex = index;
		}
		
		/**
		 * Only the index is checked; -1 means no plot.
		 */
		public boolean isPlotExists()
		{
			return mIndex > -1;
		}
	}
	
	enGraphType graphType;
	
	private boolean mIsCameraEnabled = false;
	
	boolean 					drawCursors = true;
	ArrayList<CGraphPlot>  mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<CGraphPlot >(); // initialize with mExperimentGraphPlots
	protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null,-1);
	private PlotAndIndex			m_XaxisPlotAndIndex = new PlotAndIndex(null,-1);
	private PlotAndIndex 			m_DummyPlotAndIndex = new PlotAndIndex(null,-1);
	CMainWindow 				m_mainWindow = null;
		
	private Bitmap      	m_ScaleXTitleBitmap;	
	
	private Paint paint = new Paint();

	private Rect 				mInternalRect = new Rect();
	
	CursorData m_Cursor1Data = new CursorData();
	CursorData m_Cursor2Data = new CursorData();
	CursorData m_CursorTempData = new CursorData();
	private enDragCursorType	mDraggedCursor = enDragCursorType.kDragCursorNone;
	enum enDragCursorType {
		kDragCursorNone(0),
		kDrag1stCursor(1),
		kDrag2ndCursor(2);
	    
		private final int mCursorVal;

		enDragCursorType(int dragType) {
	       this.mCursorVal = dragType;
	    }

		public int getVal(){return mCursorVal;}
		
		/**
		 * Values with no matching constant map to kDragCursorNone.
		 */
		public static enDragCursorType toEnum(int cursorVal){
	    	enDragCursorType type = map_cursorValToEnum.get(cursorVal);
	       return type == null ? kDragCursorNone : type;
	    }

	    private static final HashMap<Integer, enDragCursorType> map_cursorValToEnum = new HashMap<Integer, enDragCursorType>();

	    static {
	        for (enDragCursorType action : enDragCursorType.values()) {
	        	map_cursorValToEnum.put(action.getVal(), action);
	        }
	    }
	}
	
	
	private CDataBranch m_functionBranchForCursorInfo;
	private Canvas m_ScaleXTitleCanvas = new Canvas();

	private short m_LeftMargin;
	private int m_xHeaderLen;
	private int m_rawX;
	private int m_rawY;
	
	private String m_xScaleHeaderStr;

	/**
	 * A unit code outside 1 to 6 yields "()". Every result is wrapped in parentheses.
	 */
	String SetTimeUnits(short timeUnit)
	{
		String retStr = "";
	
		switch (timeUnit)
		{
		case 1:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.micro_unit_prefix);
			break;
		
		case 2:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.ms);
			break;
			
		case 3:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.s);
			break;
			
		case 4:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.mm) + ":" + CMainWindow.getAppContext().getResources().getString(R.string.ss);
			break;
			
		case 5:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.hh) + ":" + CMainWindow.getAppContext().getResources().getString(R.string.mm) + ":" + CMainWindow.getAppContext().getResources().getString(R.string.ss);
			break;
			
		case 6:
			retStr = CMainWindow.getAppContext().getResources().getString(R.string.Date);
			break;
		}
		retStr = String.format("(%s)", retStr);
		return retStr;
	}

	
	private void DisplayCursorPosition() 
	{
		if (getVisibility()!= View.INVISIBLE)
		{
			String 	СursorStr = "";
			String yUnitsStr = "";
			int cursorCount = 0;
			String xUnit = "";
			float cursor1XReal = 0, cursor1YReal = 0;
		
			
			if (m_Cursor1Data.m_CursorBranch == null)
				return;
			
			// The second cursor counts only when it has a branch, so the count is 1 or 2.
			cursorCount = m_Cursor2Data.m_CursorBranch == null ? 1 : 2;
			
			cursor1XReal = m_Cursor1Data.m_CursorXreal;
			cursor1YReal = m_Cursor1Data.m_CursorYreal;
				
			CGraphPlot graphPlot = GetSensorPlot(m_Cursor1Data.m_CursorBranch);
			yUnitsStr = "(" + CMiLabDef.GetUnitPrefix(graphPlot.plotData.PlotUnitPrefix) + m_Cursor1Data.m_CursorBranch.getUnit() + ")\0";
			switch (cursorCount)
			{
			case 1:
				if (m_XaxisPlotAndIndex.getPlotIndex() == -1)
				{
					CLogic.ExperimentInterval interval = CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate);
					calcFractionDigitsNum((float) interval.TimeInterval , (float)0.0, 10.0f);

					СursorStr = createDateFormatString(interval, (float)cursor1XReal, (short)cursorCount, (int)cursor1XReal, 0.0f) + '\0';
					xUnit = SetTimeUnits((short) CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate).DefaultUnit) + '\0';
				}
				else
				{
					СursorStr = CMiLabDef.Double2String_simple((float) (cursor1XReal), m_XaxisPlotAndIndex.getPlot().plotData.DecimalPlaces);
					xUnit = "(" + m_XaxisPlotAndIndex.getPlot().dataBranch.getUnit() + ")";

				}
				String xValueStr = СursorStr;
				String yValueStr = CMiLabDef.Double2String_simple((float) cursor1YReal, graphPlot.plotData.DecimalPlaces);
				СursorStr = String.format("x = %s %s  y = %s %s", xValueStr, xUnit, yValueStr, yUnitsStr);
				if (m_functionBranchForCursorInfo != null)
					СursorStr += " " + m_functionBranchForCursorInfo.getBranchName();
				
				if (mGraphPlotsInUse.size() > 0)
				{
					CGraphPlot firstPlot = mGraphPlotsInUse.get(0);
					// A Fourier first plot replaces the X unit with Hz and drops the Y unit and
					// the function name.
					if (firstPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
						СursorStr = String.format("x = %s (%s)  y = %s", xValueStr, getResources().getString(R.string.Hz), yValueStr);
				}
				
				break;
			case 2:
				float cursor2XReal = 0, cursor2YReal = 0;
				
				cursor2XReal = m_Cursor2Data.m_CursorXreal;
				cursor2YReal = m_Cursor2Data.m_CursorYreal;
				
				if (m_XaxisPlotAndIndex.getPlotIndex() == -1)
				{
					CLogic.ExperimentInterval interval = CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate);
					СursorStr = String.format("dx = %s %s dy = %s %s", createDateFormatString(interval, (float)cursor2XReal, (short)cursorCount, (int)cursor1XReal, (int)cursor2XReal),
							SetTimeUnits((short) CMiLabDef.GetExperimentInterval(m_Cursor1Data.m_CursorBranch.m_enRate).DefaultUnit)+'\0',
							CMiLabDef.Double2String_simple((float) (cursor2YReal - cursor1YReal), graphPlot.plotData.DecimalPlaces),
							yUnitsStr);
					// Skipped when both cursors share an X value, so the reciprocal below never
					// divides by zero.
					if (cursor1XReal != cursor2XReal)
					{
					    // The cursor X difference is multiplied by the interval's TimeInterval
					    // before inverting. For example, a difference of 50 with a TimeInterval of
					    // 0.01 gives 1 / 0.5 = 2.
					    float invDT = 1 / (getAbsoluteDiff(cursor1XReal, cursor2XReal) * (float)interval.TimeInterval);
					    String invDtStr = CMiLabDef.Double2String_simple(invDT, 2);
					    String Hz = getResources().getString(R.string.Hz);
					    СursorStr = String.format("%s  1/dt = %s %s", СursorStr, invDtStr, Hz);
					}
				}
				else
				{

					СursorStr = String.format("dx = %s %s dy = %s %s", CMiLabDef.Double2String_simple((float) (cursor2XReal - cursor1XReal), 
															m_XaxisPlotAndIndex.getPlot().plotData.DecimalPlaces),
															"(" + m_XaxisPlotAndIndex.getPlot().dataBranch.getUnit() + ")", 
															CMiLabDef.Double2String_simple((float) (cursor2YReal - cursor1YReal), graphPlot.plotData.DecimalPlaces),
															yUnitsStr);
					
					if (cursor1XReal != cursor2XReal)
					{
						// With a sensor X axis, the X difference is inverted unscaled. For
						// example, 0.25 gives 4.
						String invDtStr = CMiLabDef.Double2String_simple((float) (1 / getAbsoluteDiff(cursor1XReal, cursor2XReal)), 2);
						String Hz = getResources().getString(R.string.Hz);
						СursorStr = String.format("%s  1/d%s = %s %s", СursorStr, m_XaxisPlotAndIndex.getPlot().dataBranch.getUnit(), invDtStr, Hz);
					}
				}
				
				
				// no delta text is shown for a Fourier function graph
				if (mGraphPlotsInUse.size() > 0)
				{
					CGraphPlot firstPlot = mGraphPlotsInUse.get(0);
					if (firstPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
						СursorStr = "";
				}
				
				break;
			}
			
			// The two leading spaces separate the cursor text from the X header drawn just before
			// it.
			СursorStr = "  " + СursorStr;
			int rectWidth = CMiLabDef.StringWidth(paint, СursorStr);
	
			paint = CMiLabDef.WinSetForeColor(paint, Color.BLACK, 1, Paint.Style.FILL);
			 
			//draw X title scale to bitmap 
			m_ScaleXTitleBitmap.eraseColor(Color.WHITE); 
			
			// Header and cursor text are centred as one run, with the cursor text placed right
			// after the header. For width 800, header 100 and cursor 300, the header starts at 200
			// and the cursor text at 300. The baseline is 1.5 font heights minus 1, so a font of
			// 20 gives 29.
			m_ScaleXTitleCanvas.drawText(m_xScaleHeaderStr, mInternalRect.width() / 2 - m_xHeaderLen / 2 - rectWidth / 2,  (getTitleScaleHeaderHeight() - CMiLabDef.getFontHeight(paint)) / 2 + CMiLabDef.getFontHeight(paint) - 1, paint);
			
			m_ScaleXTitleCanvas.drawText(СursorStr, mInternalRect.width() / 2 - m_xHeaderLen / 2 - rectWidth / 2 + m_xHeaderLen,  (getTitleScaleHeaderHeight() - CMiLabDef.getFontHeight(paint)) / 2 + CMiLabDef.getFontHeight(paint) - 1, paint);	
		}
	}
	
	/**
	 * With no cursor dragged, this clears the cursor and searches every displayed plot except the
	 * X-axis plot. While a cursor is dragged, it keeps that cursor's plot and branch and only
	 * moves the sample index.
	 */
	void findNearestPoint(float x, float y, CursorData constantCursor) 
	{
		double	curCursorPtDist;
	
		// find the closest data point in screen pixels
		float pixelX ,pixelY; 
		// Starting at MAX_VALUE means the first sample examined always becomes the initial
		// candidate.
		double minimumDist = java.lang.Double.MAX_VALUE;
	
		CLogic.SensorData xSensorData = null;
		if (mDraggedCursor == enDragCursorType.kDragCursorNone) // no cursor is dragged: search all displayed plots
		{
			
			constantCursor.clear();
			
			if (!isVisibleGraphPlotExists())
				return;
			short numOfPlots = getGraphPlotsNum();
			for (int i = 0; i < numOfPlots; i++)
			{
				CGraphPlot currentPlot = mGraphPlotsInUse.get(i);
				if (currentPlot == null)
					continue;
				if (!currentPlot.dataBranch.DisplayedOnGraph )
					continue;
				if (i == m_XaxisPlotAndIndex.getPlotIndex())
					continue; // don't iterate on the x axis plot.
				

				CLogic.SensorData plotXSensorData;
				// A time axis or a Fourier plot uses the plot's own X array. Otherwise X comes
				// from the Y values of the X-axis plot.
				if (m_XaxisPlotAndIndex.getPlotIndex() == -1 || currentPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
					plotXSensorData = currentPlot.dataBranch.getXArray();
				else
					plotXSensorData = m_XaxisPlotAndIndex.getPlot().dataBranch.YArray;

				for (int j = 0; j < currentPlot.dataBranch.getNumOfSamples(); j++)
				{
					pixelX = GraphUtils.RealXToPtX((float) plotXSensorData.get(j), mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
					
					pixelY = GraphUtils.RealYToPtY((float) currentPlot.dataBranch.getYSample(j), mInternalRect , currentPlot.getMinScale(), currentPlot.getMaxScale());
					curCursorPtDist =  Math.sqrt((x - pixelX) * (x - pixelX ) + (y - pixelY) * (y - pixelY));
					// A strict comparison keeps the earliest plot and sample on equal distances.
					if (curCursorPtDist < minimumDist)
					{
						constantCursor.m_CursorBranch = currentPlot.dataBranch;
						constantCursor.m_SampleIndex = j;
						constantCursor.m_PlotIndex = i;
						minimumDist = curCursorPtDist;
						xSensorData = plotXSensorData;
					}
		        }
			}
		}
		else
		{
			CGraphPlot currentPlot;

			currentPlot = mGraphPlotsInUse.get(constantCursor.m_PlotIndex);
			if (m_XaxisPlotAndIndex.getPlotIndex() == -1 || currentPlot.dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
				xSensorData = currentPlot.dataBranch.getXArray();
			else
				xSensorData = m_XaxisPlotAndIndex.getPlot().dataBranch.YArray;

			for (int i = 0 ; i < currentPlot.dataBranch.getNumOfSamples(); i++)
			{
				pixelX = (float)GraphUtils.RealXToPtX((float) xSensorData.get(i), mInternalRect, m_XaxisPlotAndIndex.getPlot().getMinScale(), m_XaxisPlotAndIndex.getPlot().getMaxScale());
				
				pixelY = (float)GraphUtils.RealYToPtY(currentPlot.dataBranch.getYSample(i), mInternalRect , currentPlot.getMinScale(), currentPlot.getMaxScale());
				curCursorPtDist =  Math.sqrt((x - pixelX) * (x - pixelX ) + (y - pixelY) * (y - pixelY));
				if (curCursorPtDist < minimumDist)
				{
					constantCursor.m_SampleIndex = i;
					minimumDist = curCursorPtDist;
				}	
	        }			
		}
		
		// If the search found no branch, the real X and Y values stay as they were.
		if (constantCursor.m_CursorBranch != null)
		{
			constantCursor.m_CursorYreal = (float)mGraphPlotsInUse.get(constantCursor.m_PlotIndex).dataBranch.getYSample(constantCursor.m_SampleIndex);
			constantCursor.m_CursorXreal = (float)xSensorData.get(constantCursor.m_SampleIndex);
		}
	}

	boolean SelectCursorBranch(CursorData cursor)
	{ 
		boolean res = false;
		
		// A function branch is remembered so its name is appended to the cursor text.
		if (cursor.m_CursorBranch.getDataOrigen() == CMiLabDef.enDataOrigen.FUNCTION)
			m_functionBranchForCursorInfo = cursor.m_CursorBranch;
		else
			m_functionBranchForCursorInfo = null;
		// Evaluated before the copy below, because the copy overwrites
		// m_Cursor1Data.m_CursorBranch. True only when the chosen branch belongs to neither the
		// first displayed plot nor the current first cursor.
		if (m_FirstDisplayedPlotAndIndex.getPlot().dataBranch != cursor.m_CursorBranch && m_Cursor1Data.m_CursorBranch != cursor.m_CursorBranch)
			res = true;
		m_Cursor1Data.copy(cursor);
		
		// When the camera is on, all branches are first brought back to their last index and
		// playback stops. Only then is the media player synced to the first cursor's X.
		if (mIsCameraEnabled)
		{
			if (!isLastDataIndexPointsToLastSpotInBranch())
			{
				setDataBranchLastIndexOnAllBranchesToLastIndex();
				VideoSync.getInstance().onFinishPlayback();
				drawAll(true);
			}
			m_mainWindow.updateMediaPlayerWhenCursorPlaced(m_Cursor1Data.m_CursorXreal);
		}
		return res;
	}

	 // returns a plot and index, null if can't found
	PlotAndIndex GetSensorPlotWithIndex(CDataBranch db)
	{
		for (int i = 0 ; i < getGraphPlotsNum(); i++)	
		{
			CGraphPlot plot = mGraphPlotsInUse.get(i);
			if (plot.dataBranch == db)
				return new PlotAndIndex(plot, i);
		}
		return null;
	}

	/**
	 * Compares branches by reference and returns the first match.
	 */
	CGraphPlot GetSensorPlot(CDataBranch db)
	{
		for (int i = 0 ; i < getGraphPlotsNum(); i++)	
		{
			CGraphPlot plot = mGraphPlotsInUse.get(i);
			if (plot.dataBranch == db)
				return plot;
		}
		return null;
	}

	void ClickSelf(float x, float y) 
	{
		if (!isVisibleGraphPlotExists())
			return;
		
		if (!mInternalRect.contains((int) x, (int) y)) // mouse down must be inside pdct rect
			return;
		
		if (graphType == enGraphType.eBarGraph)
		{
			float barVal = getBarValueByPosition(x, y); 
			if (barVal != Float.NaN)
			{
				final Toast toast = Toast.makeText(m_mainWindow, "" + barVal, Toast.LENGTH_SHORT);
				// The toast appears 100 px above and 50 px left of the raw touch point.
				int top_value = m_rawY - 100;
				int left_value = m_rawX - 50;
				toast.setGravity(Gravity.TOP|Gravity.LEFT, left_value, top_value);
				toast.show();
				
			}
			
			return;
		}
		
		// While multi-log fetching runs, a line-graph click places no cursor.
		if (sMultiLogIsRunningFetching)
			return;

		// Reset here, so a click on the first cursor's branch with both cursors already placed
		// leaves no cursor dragged.
		mDraggedCursor = enDragCursorType.kDragCursorNone;
		if (m_Cursor1Data.m_CursorBranch == null)
		{
			
			findNearestPoint(x, y, m_CursorTempData);
			if (m_CursorTempData.m_CursorBranch == null)
				return;
			
			setCursor1StateAndInvalidate(SelectCursorBranch(m_CursorTempData));	
			return;
		}
		else if (!m_Cursor1Data.m_CursorRect.isEmpty() && m_Cursor1Data.m_CursorRect.contains((int) x, (int) y))
		{
			mDraggedCursor = enDragCursorType.kDrag1stCursor;
		}
		else
		{
			//update returned cursor data;
			findNearestPoint(x, y, m_CursorTempData);
			
			if (m_CursorTempData.m_CursorBranch == null )
				return;
			
			// A click nearest another branch moves the first cursor to that branch and drops the
			// second cursor.
			if (m_CursorTempData.m_CursorBranch != m_Cursor1Data.m_CursorBranch )
			{
				m_Cursor1Data.copy(m_CursorTempData);
				m_Cursor2Data.clear();
				setCursor1StateAndInvalidate(SelectCursorBranch(m_Cursor1Data));
				return;
			}
			else
			{
				if (m_Cursor2Data.m_CursorBranch == null )
				{
					m_Cursor2Data.copy(m_CursorTempData);
					if (m_Cursor2Data.m_CursorBranch != null)
						mDraggedCursor = enDragCursorType.kDrag2ndCursor;
					else 
						return;
					
					drawCursors = false;		
					Update(enUpdateType.kUpdateCursors); // cn be called without draw
						
				}
			}
		}
	}

	

	private void setCursor1StateAndInvalidate(boolean bChangeScale)
	{
		if (bChangeScale)
		{
			switchRightYscaleWith1stCursor();
		}
		mDraggedCursor = enDragCursorType.kDrag1stCursor;
		drawCursors = false ;
		// During multi-log fetching, a full redraw is done and the toolbar is left unchanged.
		if (sMultiLogIsRunningFetching)
		{
			Update(enUpdateType.kUpdateFromScratch);
		}
		else
		{
			Update(enUpdateType.kUpdateCursors);
			
			m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_plotClicked);
			}

	};

	
	void OnMyPenMove(float x, float y) 
	{
		 if (sMultiLogIsRunningFetching || getVisibility() == INVISIBLE || m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE || !isVisibleGraphPlotExists())
		        return;
		// Removes the left margin so x is relative to the plot area, clamped at 0.
		x = Math.max(0.0f, x - m_LeftMargin);
		
		if (!mInternalRect.contains((int) x, (int) y)) // mouse pos is not in pdct rect
		{
			return;
		}
		
		if (mDraggedCursor == enDragCursorType.kDragCursorNone)
		{
			return;
		}
		if (m_Cursor1Data.m_CursorBranch == null)
		{
			return;
		}
		DoDragCursor(x,y);
	}
	
	/**
	 * For a font height of 20, this gives 9 + 21 = 30. The title header adds 40, for a total of
	 * 70.
	 */
	private int getScaleXValuesHeight() 
	{
		return 9 + (CMiLabDef.getFontHeight(paint) + 1);
	}
	private int getScaleXTotalHeight() 
	{
		return getScaleXValuesHeight() + getTitleScaleHeaderHeight();
	}
	
	private int getTitleScaleHeaderHeight()
	{
		return 2 * CMiLabDef.getFontHeight(paint);
	}
	
	void DoDragCursor(float x, float y)
	{
		
		switch (mDraggedCursor)
			{
			case kDrag1stCursor:
				findNearestPoint(x, y, m_Cursor1Data);
				break;
			case kDrag2ndCursor:
				findNearestPoint(x, y, m_Cursor2Data);
				break;
			}
			
		// No cursor redraw happens while multi-log fetching runs.
		if (!sMultiLogIsRunningFetching)
			Update(enUpdateType.kUpdateCursors);
	}
	
	/**
	 * sampleIndex must be a valid sample of the cursor's branch. Any cursor type other than 1st or
	 * 2nd is ignored.
	 */
	void mapMarkerDragCursor(enDragCursorType cursorType, int sampleIndex)
	{
		CursorData cursor;
		
		switch (cursorType)
		{
		case kDrag1stCursor:
			cursor = m_Cursor1Data;
			break;
		case kDrag2ndCursor:
			cursor = m_Cursor2Data;
			break;
		default:
			return ;
		}
		
		if (cursor.m_CursorBranch != null)
		{
			CLogic.SensorData xsensorData;
			CGraphPlot currentPlot = mGraphPlotsInUse.get(cursor.m_PlotIndex);
			cursor.m_SampleIndex = sampleIndex;
			
			cursor.m_CursorYreal = (float)mGraphPlotsInUse.get(cursor.m_PlotIndex).dataBranch.getYSample(cursor.m_SampleIndex);

			xsensorData = m_XaxisPlotAndIndex.getPlotIndex() == -1 ? currentPlot.dataBranch.XArray : m_XaxisPlotAndIndex.getPlot().dataBranch.YArray;
			cursor.m_CursorXreal = (float)xsensorData.get(cursor.m_SampleIndex);

			
			if (!sMultiLogIsRunningFetching)
				Update(enUpdateType.kUpdateCursors);
	
		}
	}
	
	
	// BUGBUG  we don't check that axis-group the plot belongs to is the one selected to display. 
	
	private CGraphPlot getPlotForBranch(CDataBranch branch)
	{
		for (int i = 0; i < mGraphPlotsInUse.size(); i++)
		{
			if (mGraphPlotsInUse.get(i).dataBranch == branch)
				return mGraphPlotsInUse.get(i);
		}
		return null;
	}
	


	/**
	 * Requires m_DummyPlotAndIndex to hold a plot, because it starts with none.
	 */
	public CDataBranch getM_dummyBranch() {
		return this.m_DummyPlotAndIndex.getPlot().dataBranch;
	}
}
