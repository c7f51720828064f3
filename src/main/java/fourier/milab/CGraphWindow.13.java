package fourier.milab;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.View;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;

import java.util.ArrayList;

public class CGraphWindow extends View implements View.OnTouchListener{

    public static boolean sMultiLogIsRunningFetching = false;

	private class MinMaxSamplesVals
	{
		private float mMinScaleVal;
		private float mMaxScaleVal;
		
		MinMaxSamplesVals(float minSampleVal,float maxSampleVal)
		{
			mMinScaleVal = minSampleVal;
			mMaxScaleVal = maxSampleVal;
		}
		public float getMinSampleVal() { return mMinScaleVal;}
		public void setMinScaleVal(float mMinScaleVal) { this.mMinScaleVal = mMinScaleVal; }
		public float getMaxSampleVal() { return mMaxScaleVal; }
		public void setMaxScaleVal(float mMaxScaleVal) { this.mMaxScaleVal = mMaxScaleVal; }
		
	}

	private float mScaleFactor = 1.f;
	private float mLastScaleFactor = 1.f;

	private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
	
	CMainWindow m_mainWindow = null;
	
	volatile boolean XAxisScaleChanged = false;

	float focusY;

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
		kNothing,

	};

	private class ScaleGroup
	{
		private boolean mIsXScaleGroup;
		private float mPlotsMin;
		private float mPlotsMax;
		private float mSensorsMin;
		private float mSensorsMax;
		private float mDisplayedMinScale;
		private float mDisplayedMaxScale;
		private float mDisplayedXMinScale;
		private float mDisplayedXMaxScale;
		private boolean mIsStretched;
		private boolean mStretchedFirstTime;
		private ArrayList<Integer> mGroupsWithSensorsIds = new ArrayList<Integer>();
		private ArrayList<Integer> mPlotBranchKeysInGroup = new ArrayList<Integer>();
		private String mUnitName;
		private boolean mIsBarGraph;
		private EnumSensors mSensorId;



		public ScaleGroup(boolean isXScaleGroup)
		{
			init(isXScaleGroup);
		}

		public ScaleGroup(EnumSensors sensorId,String unitName,boolean isBarGraph)
		{
			init(false);
			SensorParameters sensorParams = LabmatesHandler.getSensorInfo(sensorId);
			if((sensorParams!=null)&&(sensorParams.getGroupsWithSensors()!=null))
			{
				mGroupsWithSensorsIds = new ArrayList<>(sensorParams.getGroupsWithSensors());
			}
			else
			{
				mGroupsWithSensorsIds = new ArrayList<>();
				mGroupsWithSensorsIds.add(sensorId.getVal());
			}
			mUnitName = unitName;
			mIsBarGraph = isBarGraph;
			mSensorId = sensorId;
		}

		private Matrix mGroupMatrix = new Matrix();
		float[] mConvertPts = new float[2];


		private void prepareMatrixValuePx(Rect screenRect, boolean xAxisChanged, float minX, float maxX) {

			if (xAxisChanged) {
				mDisplayedXMinScale = minX;
				mDisplayedXMaxScale = maxX;
			}

			// Pixels per value unit, e.g. a 400 px wide rect over X 0..20 gives 20 px per unit. A
			// zero range divides to infinity and is reset to 0, which collapses that axis to one
			// pixel line.
			float scaleX = screenRect.width() / Math.abs(mDisplayedXMaxScale - mDisplayedXMinScale);
			float scaleY = screenRect.height() / Math.abs(mDisplayedMaxScale - mDisplayedMinScale);
			if (Float.isInfinite(scaleX))
				scaleX = 0;
			if (Float.isInfinite(scaleY))
				scaleY = 0;

			mGroupMatrix.reset();
			// Moves (min X, max Y) to the pixel origin. The negative Y scale then puts larger
			// values higher, e.g. Y 0..10 over 200 px maps 10 to 0 px and 0 to 200 px.
			mGroupMatrix.postTranslate(-mDisplayedXMinScale, -mDisplayedMaxScale);
			mGroupMatrix.postScale(scaleX, -scaleY);

		}

		/**
		 * Returns the shared mConvertPts array, so the next call overwrites it. Copy the values if
		 * both points are needed at once.
		 */
		private float[] pointValuesToPixel(float x, float y) {
			mConvertPts[0] = x;
			mConvertPts[1] = y;
			mGroupMatrix.mapPoints(mConvertPts);
			return mConvertPts;
		}

		private void init(boolean isXScaleGroup)
		{
			mIsXScaleGroup = isXScaleGroup;
			mGroupsWithSensorsIds.clear();
			mPlotBranchKeysInGroup.clear();
			mUnitName="";
			// MAX_VALUE and -MAX_VALUE mean "no value yet". Getters and fitToScreenSideAxis check
			// for these exact sentinels.
			mDisplayedMinScale = Float.MAX_VALUE;
			mDisplayedMaxScale = -Float.MAX_VALUE;
			mPlotsMin = Float.MAX_VALUE;
			mPlotsMax = -Float.MAX_VALUE;
			mSensorsMin = Float.MAX_VALUE;
			mSensorsMax = -Float.MAX_VALUE;
			mStretchedFirstTime=false;
			mIsStretched = false;
			mGroupIndex = -1;
		}

		/**
		 * Recomputes mPlotsMin and mPlotsMax from the group's plots. Returns true if any plot
		 * passed its data threshold, which makes the caller fit to recorded data instead of the
		 * sensor range.
		 */
		private boolean updateMinMaxGroupValues()
		{
			PredictionGraphView predictionGraphView = m_mainWindow.getPredictionGraphWindow();
			float minPlotsVal = Float.MAX_VALUE;
			float maxPlotsVal = -Float.MAX_VALUE;
			if(mIsBarGraph)
				minPlotsVal = 0.0f;
			boolean updateXAxisScale=false;
			boolean predictionYPlotsVisible = ((predictionGraphView!=null)&&(predictionGraphView.getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY));
			for(int br_key: mPlotBranchKeysInGroup)
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				// The X-axis plot only counts toward the X scale group.
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
				{
					if(!mIsXScaleGroup)
						continue;
				}

				CGraphPlot plot = getSensorPlot(plotIndex);
				updateXAxisScale|=plot.isDataThresholdPassed();
				if (!plot.dataBranch.DisplayedOnGraph && !mIsXScaleGroup)
				{
					// A hidden plot's prediction counterpart is hidden too and takes no part in
					// the range.
					if ((!plot.dataBranch.DisplayedOnGraph) && predictionYPlotsVisible)
					{
						if(plotIndex<predictionGraphView.getPlots().size())
							predictionGraphView.getPlots().get(plotIndex).dataBranch.DisplayedOnGraph = false;
					}
					continue;
				}
				if (plot.dataBranch.getBranchMinSample() < minPlotsVal)
					minPlotsVal = plot.dataBranch.getBranchMinSample();
				if (plot.dataBranch.getBranchMaxSample() > maxPlotsVal)
					maxPlotsVal = plot.dataBranch.getBranchMaxSample();
				if (predictionYPlotsVisible)
				{
					if(plotIndex<predictionGraphView.getPlots().size())
					{
						predictionGraphView.getPlots().get(plotIndex).dataBranch.DisplayedOnGraph = true;
						MinMaxSamplesVals minMaxVals = getYMinMaxSamplesBetweenPlots(predictionGraphView.getPlots().get(plotIndex), plot);
						if (minMaxVals.getMinSampleVal() < minPlotsVal)
							minPlotsVal = minMaxVals.getMinSampleVal();
						if (minMaxVals.getMaxSampleVal() > maxPlotsVal)
							maxPlotsVal = minMaxVals.getMaxSampleVal();
					}
				}

			}

			mPlotsMin = minPlotsVal;
			mPlotsMax = maxPlotsVal;
			return updateXAxisScale;
		}

		public boolean fitToScreenSideAxis(boolean updateDisplayed)
		{
			// UVI groups are never refitted here.
			if(mSensorId == EnumSensors.MATE_UVI)
				return false;
			boolean timeAxis = updateMinMaxGroupValues();

			boolean changed=false;
			float max, min;
			boolean fitted = true;
			if(timeAxis)
			{
				min = mPlotsMin;
				max = mPlotsMax;
			}
			else
			{
				min = mSensorsMin;
				max = mSensorsMax;
			}


			// No data means a default 0..10 range. That result is not "fitted", so it does not
			// lock in the stretched state.
			if (min == Float.MAX_VALUE || min == -Float.MAX_VALUE)
			{
				min = 0f;
				fitted = false;

			}
			if (max == Float.MAX_VALUE || max == -Float.MAX_VALUE)
			{
				max = 10f;
				fitted = false;

			}

			if(timeAxis)
			{
				// Keeps the range non-zero so the scale factor stays finite.
				if(min == max)
					max+=0.1;
				float margenPercent=0.05f;
				// For example, 0..100 gives a margin of 5, so a normal fit shows -5..105.
				float margenSize = Math.abs(max-min) * margenPercent;
				// While multi-log fetching runs, the first fit adds five margins per side. After
				// that, an edge only grows when data comes within one margin of it, so the axis
				// does not rescale on every sample.
				if(sMultiLogIsRunningFetching)
				{
					if(!mIsStretched)
					{
						min-=margenSize*5f;
						max+=margenSize*5f;
						if(fitted == true)
							mIsStretched = true;

					}
					else
					{
						if (mDisplayedMinScale + margenSize > min)
							min -= margenSize*5f;
						else
						{
							min = mDisplayedMinScale;
						}
						if (mDisplayedMaxScale - margenSize < max)
							max += margenSize*5f;
						else
						{
							max = mDisplayedMaxScale;
						}
					}
				}
				else
				{
					min -= margenSize;
					max += margenSize;
				}

			}
			if(mIsBarGraph)
			{
				// Bar graph minimum never goes below the sensor minimum.
				if(min < mSensorsMin) {
					min = mSensorsMin;
				}
			}

			if ((mDisplayedMinScale != min) || (mDisplayedMaxScale != max)) {
				changed = true;
				mDisplayedMinScale = min;
				mDisplayedMaxScale = max;
			}
			// When nothing changed, plots and the prediction view are left alone and no redraw is
			// requested.
			if (changed == false) {
				return changed;
			}
			if(mIsXScaleGroup)
			{
				XAxisScaleChanged = true;
			}

			PredictionGraphView predictionGraphView = m_mainWindow.getPredictionGraphWindow();
			boolean refreshPredictionWindow=false;

			for(int br_key: mPlotBranchKeysInGroup)
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
				{
					if(!mIsXScaleGroup)
						continue;
				}

				getSensorPlot(plotIndex).setMinMaxScales(mDisplayedMinScale, mDisplayedMaxScale);

				if ((predictionGraphView != null) && (plotIndex < predictionGraphView.getPlots().size()
						&& predictionGraphView.getGraphViewPredictionMode() != PredictionGraphViewStateEnum.INVISIBLE )) {
					predictionGraphView.updatePlotYMinMaxScale(plotIndex, mDisplayedMinScale, mDisplayedMaxScale, false);
					refreshPredictionWindow = true;
				}
			}
			if(refreshPredictionWindow)
			{
				predictionGraphView.refreshScreen();
			}
			if (updateDisplayed)
			{
				Update(enUpdateType.kFitAxesToScreen);
			}

			return changed;
		}
		
		private ArrayList<Integer> getPlotBranchKeysInGroup()
		{
			return mPlotBranchKeysInGroup;
		}
		
		private float getPlotsMinScale()
		{
			return mPlotsMin;
		}
		
		private float getPlotsMaxScale()
		{
			return mPlotsMax;
		}
		
		/**
		 * Before any range has been set, the sensor's own limits are returned.
		 */
		private float getDisplayedMinScale()
		{
			if(mDisplayedMinScale == Float.MAX_VALUE)
			{
				return mSensorsMin;
			}
			return mDisplayedMinScale;
		}
		private float getDisplayedMaxScale()
		{
			if(mDisplayedMaxScale == -Float.MAX_VALUE)
			{
				return mSensorsMax;
			}
			return mDisplayedMaxScale;
		}
		
		/**
		 * Zooms about focusY and keeps the value under the finger at the same height. Example:
		 * range 0..100, height 200, focusY 50 gives ratio 0.25 and focus value 75. A factor ratio
		 * of 2 gives 37.5..87.5, and 75 is still 25% from the top.
		 */
		private void updateYZoomingDisplayedMinMaxScales()
		{
			float scaleDifference = mDisplayedMaxScale - mDisplayedMinScale;
			float mGraphHeight = getHeight() - getScaleXTotalHeight();
			float yAxisPriceFocusRatio = (focusY / mGraphHeight);
			float scaleDifferenceAtFocus = (scaleDifference * yAxisPriceFocusRatio);

			float yAxisPriceFocus = mDisplayedMaxScale - scaleDifferenceAtFocus;

			float newVisibleScale = scaleDifference / (mScaleFactor/mLastScaleFactor);
			float newVisibleScaleRatio = (newVisibleScale / 2);
			float bothSidesOfFocusRatio = (0.5f - yAxisPriceFocusRatio);
			float moveAxis = (newVisibleScale * bothSidesOfFocusRatio);

			float newMinScale = (yAxisPriceFocus - newVisibleScaleRatio) - moveAxis;
			float newMaxScale = (yAxisPriceFocus + newVisibleScaleRatio) - moveAxis;
			if (newMinScale == newMaxScale)
				newMaxScale+=0.1;
			updateGroupDisplayedMinMaxScales(false,newMinScale, newMaxScale);

		}

		private void updateYPanningDisplayedMinMaxScales(float yChange)
		{
			// yChange is a fraction of the visible range, e.g. 0.1 on 0..10 shifts both ends by 1.
			float deltaYChange = (mDisplayedMaxScale - mDisplayedMinScale) * yChange;

			if(deltaYChange != 0.0f)
			{
				mDisplayedMinScale+=deltaYChange;
				mDisplayedMaxScale += deltaYChange;
				if (mDisplayedMinScale == mDisplayedMaxScale)
					mDisplayedMaxScale += 0.1;
				updateGroupDisplayedMinMaxScales(false,mDisplayedMinScale, mDisplayedMaxScale);
			}
		}
		
		/**
		 * True when any visible, non-X plot has draw index 0, meaning it must be redrawn from its
		 * first sample.
		 */
		private boolean shouldRedrawPlotsInGroup()
		{
			for(int br_key: getPlotBranchKeysInGroup())
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
					continue;
				CGraphPlot plot = getSensorPlot(plotIndex);
				if(plot.dataBranch.DisplayedOnGraph==false)
				{
					continue;
				}
				
				if(plot.getOnDrawIndex()==0)
					return true;
			}			
			
			return false;
		}

		private boolean plotShouldBeInGroup(EnumSensors sensorsType,String unitName)
		{
			// Unit names must match exactly, not just sensor ids.
			if((mGroupsWithSensorsIds!=null)&&mGroupsWithSensorsIds.contains(sensorsType.getVal())&&mUnitName.contentEquals(unitName))
				return true;
			return false;
		}
		
		private boolean addPlot2Group(CGraphPlot plot)
		{
			boolean updated=false;
			// A plot already in the group is not added twice. Its scales and draw index are still
			// reset.
			if(mPlotBranchKeysInGroup.contains(plot.dataBranch.getBranchKey())==false)
			{
				mPlotBranchKeysInGroup.add(plot.dataBranch.getBranchKey());
                updated = updateGroupLimitsByPlot(plot);
			}
			plot.setMinMaxScales(mDisplayedMinScale,mDisplayedMaxScale);
			plot.setOnDrawIndex(0);
			return updated;
		}
		
		private boolean updateGroupLimitsByPlot(CGraphPlot plot)
		{
			boolean updated = false;
						
			// Displayed limits only ever widen here. Sensor limits widen too but do not count as
			// an update.
			if(plot.getMinScale() < mDisplayedMinScale)
			{
				mDisplayedMinScale = plot.getMinScale();
				updated = true;
			}
			if(plot.getMaxScale() > mDisplayedMaxScale)
			{
				mDisplayedMaxScale = plot.getMaxScale();
				updated = true;
			}
			if(plot.dataBranch.getBranchMinSample() < mPlotsMin)
			{
				if(mIsBarGraph)
					mPlotsMin = 0.0f;
				else
					mPlotsMin = plot.dataBranch.getBranchMinSample();
				updated = true;
			}
			if(plot.dataBranch.getBranchMaxSample() > mPlotsMax)
			{
				mPlotsMax = plot.dataBranch.getBranchMaxSample();
				updated = true;
			}
			if(plot.dataBranch.getSensorMinVal() < mSensorsMin)
			{
				mSensorsMin = plot.dataBranch.getSensorMinVal();
			}
			if(plot.dataBranch.getSensorMaxVal() > mSensorsMax)
			{
				mSensorsMax = plot.dataBranch.getSensorMaxVal();
			}
			
			return updated;
		}
		
		private boolean updateGroupPlotsMinMaxScales(float minScale,float maxScale)
		{
			boolean updated=false;
			// If either bound is exceeded, both bounds are replaced, so the other bound may
			// shrink.
			if((minScale<mPlotsMin)||(maxScale>mPlotsMax))
			{
				mPlotsMin = minScale;
				mPlotsMax = maxScale;
				updated = true;
			}
			return updated;
		}
		
		private boolean updateGroupDisplayedMinMaxScales(boolean updatePredictionGraph,float minScale,float maxScale)
		{
			// Identical ranges are skipped only for prediction-driven calls after the first one.
			// The first call always applies.
			if(updatePredictionGraph && (mStretchedFirstTime==true))
			{
				if((minScale==mDisplayedMinScale)&&(maxScale==mDisplayedMaxScale))
					return false;
			}
			mStretchedFirstTime = true;
			mDisplayedMinScale = minScale;
			mDisplayedMaxScale = maxScale;
			PredictionGraphView predictionGraphWindow = m_mainWindow.getPredictionGraphWindow();
			boolean refreshPredictionYPlots=false;
			for(int br_key: getPlotBranchKeysInGroup())
			{
				int plotIndex = getPlotIndexByBranchKey(br_key);
				if(plotIndex==m_XaxisPlotAndIndex.getPlotIndex())
					continue;
				CGraphPlot plot = getSensorPlot(plotIndex);
				plot.setMinMaxScales(mDisplayedMinScale,mDisplayedMaxScale);
				plot.setOnDrawIndex(0);
				if((predictionGraphWindow!=null)&&(predictionGraphWindow.getGraphViewPredictionMode()!=PredictionGraphViewStateEnum.INVISIBLE)
						&&(plotIndex < predictionGraphWindow.getPlots().size()))
				{
					m_mainWindow.getPredictionGraphWindow().updatePlotYMinMaxScale(plotIndex,minScale, maxScale, false);
					refreshPredictionYPlots = true;
				}
			}
			if(refreshPredictionYPlots)
			{
				m_mainWindow.getPredictionGraphWindow().refreshScreen();
			}
			return true;
		}


		public int getGroupIndex() {
			return mGroupIndex;
		}

		public void setGroupIndex(int index) {
			this.mGroupIndex = index;
		}

		private int mGroupIndex;
	}


}
