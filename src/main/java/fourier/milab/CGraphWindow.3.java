package fourier.milab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.albeBex.ImageUtils;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;

import java.util.ArrayList;

public class CGraphWindow extends View implements
        View.OnTouchListener

{
    private static final int lighterBlue = Color.rgb(205, 228, 235);
    /**
     * Static, so it is shared by all instances and reloaded by each init.
     */
    private static int scaleDefaultColor=0; // color for displaying the scales, loaded from the resources on init

private ScaleGroupsManager mScalesManager = new ScaleGroupsManager();

	/**
	 * Pairs a plot with its index; an index of -1 means no plot, whatever mPlot holds.
	 */
	public static class PlotAndIndex
	{
		private CGraphPlot mPlot;
		private int mIndex;

		public CGraphPlot getPlot()
		{
			return mPlot;
		}
		public int getPlotIndex()
		{
			return mIndex;
		}
		public PlotAndIndex(CGraphPlot plot, int plotIndex)
		{
			setPlotAndIndex(plot, plotIndex);
		}
		public void clear()
		{
			mPlot = null;
			mIndex = -1;
		}
		public void setPlotAndIndex(CGraphPlot plot, int index)
		{
			mPlot = plot;
			mIndex = index;
		}
		public boolean isPlotExists()
		{
			return (mIndex > -1);
		}
	}

     /**
      * Both names are bound to the same list instance, so a plot added or removed through one is
      * seen through the other.
      */
     ArrayList <CGraphPlot> mGraphPlotsInUse = mExperimentGraphPlots = new ArrayList<>();

	protected PlotAndIndex m_FirstDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
	private PlotAndIndex m_SecondDisplayedPlotAndIndex = new PlotAndIndex(null, -1);
	// the plot used for the X axis - the dummy plot when no sensor is selected for it
	private PlotAndIndex m_XaxisPlotAndIndex = new PlotAndIndex(null, -1);
	//a dummy plot that holds the default time / sample number X axis
	private PlotAndIndex m_DummyPlotAndIndex = new PlotAndIndex(null, -1);

	CMainWindow m_mainWindow = null ;

	private Paint paint = new Paint() ;

	private ScaleGestureDetector mScaleDetector;

	private  int mInternalRectHeight, mInternalRectWidth;
	private Rect mInternalRect = new Rect() ;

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
		//
		kPanning,
		kPanningEnded,
		kXScalePanning,
		kxScalePanningEnded,
		kYScalePanning,
		kYScalePanningEnded,
		kXScaleZooming ,
		kXScaleZoomingEnded ,
		kYScaleZooming ,
		kYScaleZoomingEnded ,
		kZooming ,
		kGraphZoomEnded ,
        kFitAxesToScreen,
		kNothing
	}

	private enum DisplayConversionFromToEnum {
		eNoConversion,
		eFromMillisToSeconds,
		eFromMillisToMinutes,
		eFromSecondsToMinutes,
		eFromSecondsToHours,
		eFromMinutes2Hours
	}

    private enum enGraphType {eLineGraph,  eBarGraph };

    enGraphType graphType;

    private Bitmap

            m_graphVerticalAxesBitmap ,
            m_graphHorizontalAxesBitmap,
            m_graphFirstScaleGroupBitmap,
            m_graphSecondScaleGroupBitmap,
            // remaining plots
            m_graphRestOfScaleGroupsBitmap,
            m_cursorBitmap,

            // vertical right scale
            m_rightScaleBitmap,
            // vertical left scale
            m_leftScaleBitmap,
            // horizontal scale
            m_ScaleXValuesBitmap,
            // X scale title
            m_ScaleXTitleBitmap ;
/*
 * canvases for drawing the bitmaps
 */

    private Canvas
            m_graphVerticalAxesCanvas = new Canvas(),
            m_graphHorizontalAxesCanvas = new Canvas(),
            m_graphFirstScaleGroupCanvas = new Canvas(),
            m_graphSecondScaleGroupCanvas = new Canvas(),
            m_graphRestOfPlotsCanvas = new Canvas(),
            //
            // for the cursors
            m_cursorCanvas = new Canvas(),
            //
            m_leftScaleCanvas = new Canvas(),
            m_rightScaleCanvas = new Canvas(),
            m_ScaleXValuesCanvas = new Canvas(),
            m_ScaleXTitleCanvas = new Canvas();

    int veryLightGray=Color.rgb( 212, 212,212  ) ;

        private short m_LeftMargin;
    private short m_RightMargin;

    private boolean m_ShouldDrawHorizontalLines = true;
    private boolean m_IsManualSampling = false;
    boolean m_isPlayBack;
    volatile boolean YAxisScaleChanged = true;
    int yScaleIndex;

CursorData m_Cursor1Data = new CursorData(), m_Cursor2Data = new CursorData();

	private String m_xScaleHeaderStr;
	private DisplayConversionFromToEnum m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
	private GestureDetector m_gestureDetector;
	private void drawXLongTicks(double xMin, double xMax, int iFirst, int dxWin, double dxData) {
		// convert the first value and the step between ticks to the display units
		double xStart = xMin, div = 1.0;
		// Only the first value and the step are converted. For eFromMillisToSeconds, xMin = 2500
		// and dxData = 500 give labels starting at 2.5 with a step of 0.5.
		switch (m_xScaleDisplayUnitConvert) {
			// from msec to seconds
			case eFromMillisToSeconds:
				div = 1000.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from msec to minutes
			case eFromMillisToMinutes:
				div = 60000.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from seconds to minutes
			case eFromSecondsToMinutes:
				div = 60;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from seconds to hours
			case eFromSecondsToHours:
				div = 3600.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// from minutes to hours
			case eFromMinutes2Hours:
				div = 60.0;
				xStart = xMin / div;
				dxData = dxData / div;
				break;
			// no scaling of the data
			case eNoConversion:
				break;
		}

		String text;

		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE,2, Style.FILL );
		int fontHeight =  CMiLabDef.getFontHeight(paint);

		text = "";
		int textY = fontHeight+7+2 ;
		int iCurrent = iFirst;
		int decDigits = 2 ;
		// calculate the number of digits after the dot to print, based on the current difference between graph points

		double diffMultiplier = 1.0;
		// The time multiplier is applied only on the default axis (index -1) with a visible plot;
		// labels are then xStart times that multiplier.
		if ( m_XaxisPlotAndIndex.getPlotIndex() == -1 && isVisibleGraphPlotExists())
		{
			diffMultiplier = CMiLabDef.GetExperimentInterval(getRateOfBranchExcludeGps()).TimeMultiplier;
		}

		// in the next line we add 2 to the calculation, so that it would show 2 digits when it's required - when interval are low
		decDigits = this.m_IsManualSampling && m_XaxisPlotAndIndex.getPlotIndex() == -1 ? 0 : (int) Math.max(2,
				-Math.log10((double) (xMax*diffMultiplier - xMin*diffMultiplier)) + 2);
		// A range of 1e-6 would give 8 digits; the cap keeps it at 5.
		decDigits = Math.min(decDigits, 5);//avoid strange results for REALLY low ranges

		// dxWin must be positive or this loop never ends. Ticks left of the rect are not drawn,
		// but xStart still advances, so each label stays matched to its position.
		while (iCurrent <= mInternalRect.right)
		{
			if ( iCurrent >= mInternalRect.left ) {

				// draw a small tick - downwards from the top rect
				m_ScaleXValuesCanvas.drawLine(iCurrent, 2, iCurrent, 8, paint);

				text = CMiLabDef.Double2String_simple((xStart * diffMultiplier), decDigits);
				m_ScaleXValuesCanvas.drawText(text, iCurrent - (CMiLabDef.StringWidth(paint, text) / 2), textY, paint);

				// draw a long readable tick over the entire graph
				paint = CMiLabDef.WinSetForeColor(paint, lighterBlue, 1, Style.FILL);
				m_graphVerticalAxesCanvas.drawLine(iCurrent, mInternalRect.top, iCurrent, mInternalRect.bottom, paint);
				paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 2, Style.FILL);
			}
			// iCurrent is the screen position of the next tick
			iCurrent = iCurrent + dxWin;
			xStart += dxData;
		}

	}

	private void drawXShortTicks(int iFirst, int dxWin) {
		paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 1, Style.FILL);
		int iCurrent = iFirst;
		// Unlike the long ticks, this stops at the first position outside the rect, so iFirst must
		// already lie inside it or nothing is drawn.
		while (iCurrent >= mInternalRect.left && iCurrent <= mInternalRect.right) {
			m_ScaleXValuesCanvas.drawLine(iCurrent, 2, iCurrent, 4, paint);
			//
			paint = CMiLabDef.WinSetForeColor(paint, veryLightGray,0, Style.FILL);
			m_graphVerticalAxesCanvas.drawLine(iCurrent, mInternalRect.top, iCurrent, mInternalRect.bottom, paint);
			paint = CMiLabDef.WinSetForeColor(paint, Color.WHITE, 1, Style.FILL);

			iCurrent += dxWin;
		}
	}

	/**
	 * Requires m_XaxisPlotAndIndex to hold a plot. Sets both the header text and the unit
	 * conversion that drawXLongTicks applies.
	 */
	private void buildXScaleLabelName(float maxDataXvalue) {
		int numberOfBranches;
		int theSmallDisplayUnit = 0;
		CDataBranch xBranch;

		xBranch = m_XaxisPlotAndIndex.getPlot().dataBranch;

        /*
         * if 1 or more branches exist and the first branch is FFT - the X axis shows the frequency
         */
        numberOfBranches = mGraphPlotsInUse.size();
        // An FFT first plot makes the X axis a frequency axis, whichever X plot is selected.
        if (numberOfBranches > 0 && mGraphPlotsInUse.get(0).dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER) {
            m_xScaleHeaderStr = m_mainWindow.getResources().getString(R.string.Frequency) + "(" + getResources().getString(R.string.Hz) + ")";
            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
            return;
        }
        //
        // choices are time based
        //
        // check: if what we have is the time branch

        if (xBranch == m_DummyPlotAndIndex.getPlot().dataBranch) {
            if (m_IsManualSampling || graphType == enGraphType.eBarGraph) {
                m_xScaleHeaderStr = xBranch.getBranchName();
                m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                return;
            } else {
                // Unit codes follow getTimeUnitString: 2 ms, 3 s, 4 min, 5 h.
                theSmallDisplayUnit = 3;    // TIME IS IN SEC
                // With no plots or no rate, the label shows seconds and m_xScaleDisplayUnitConvert
                // keeps its previous value.
                if (mGraphPlotsInUse.size() > 0 && mGraphPlotsInUse.get(0).dataBranch.getRate() != null)
                {
                    EnumExperimentRate theRate = mGraphPlotsInUse.get(0).dataBranch.getRate();

                    double timeMultiplier = CMiLabDef.GetExperimentInterval(theRate).TimeMultiplier;

                    if (theRate == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR) {
                        ///No conversion is required
                        m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                        theSmallDisplayUnit = 5;
                    } else if (theRate.ordinal() <= EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal()) {
                        // if more than one day - convert to hours
                        if (maxDataXvalue * timeMultiplier > 60 * 24) {
                            theSmallDisplayUnit = 5;
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eFromMinutes2Hours;
                        } else {
                            theSmallDisplayUnit = 4;
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                        }
                    } else if (theRate.ordinal() <= EnumExperimentRate.RATE_CODE_1000_PER_SECOND.ordinal()) {

                        // if more than one day - convert to hours
                        if (maxDataXvalue * timeMultiplier > 60 * 60 * 24) {
                            theSmallDisplayUnit = 5;// hours
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eFromSecondsToHours;
                        }
                        // one hour !!!
                        else if (maxDataXvalue * timeMultiplier > 60 * 60) {
                            theSmallDisplayUnit = 4;// mm
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eFromSecondsToMinutes;
                        } else {
                            m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                        }

                    } else if (theRate.ordinal() >= EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal()) {
                        m_xScaleDisplayUnitConvert = DisplayConversionFromToEnum.eNoConversion;
                    }
                }
                m_xScaleHeaderStr = xBranch.getBranchName() + " (" + getTimeUnitString((short) theSmallDisplayUnit) + ')';
            }
        }
// this is a standard caption - and not the Time one
        else
        {
            m_xScaleHeaderStr = xBranch.getBranchLabelText(m_mainWindow.getString(R.string.infinity),
                    m_mainWindow.getResources().getString(R.string.port), graphType == enGraphType.eLineGraph);
        }
    }

	/**
	 * Any code other than 2 to 5 gives an empty string.
	 */
	private String getTimeUnitString(short unit) {
		String time = "";
		switch (unit) {
			case 2://MILLISEC:
				time = getResources().getString(R.string.ms);
				break;
			case 3://SEC:
				time = getResources().getString(R.string.sec);
				break;
			case 4://MIN:
				time = getResources().getString(R.string.min);
				break;
			case 5://HOURS:
				time = getResources().getString(R.string.hrs);
				break;
		}
		return (time);
	}

    ////Default time X is 0-10
	private void resetDefaultXAxisPlot() {
		CGraphPlot xPlot = m_DummyPlotAndIndex.getPlot();
		xPlot.dataBranch.setBranchMinSample(0.0f);
		xPlot.dataBranch.setBranchMaxSample(10.0f);
		xPlot.dataBranch.setSensorMinVal(0.0f);
		xPlot.dataBranch.setSensorMaxVal(10.0f);
        if (!m_IsManualSampling && graphType != enGraphType.eBarGraph) {
            xPlot.dataBranch.setBranchName(getResources().getString(R.string.Time), 0);
            xPlot.dataBranch.m_enRate = EnumExperimentRate.RATE_CODE_EVERY_1_SECOND;
        } else {
            xPlot.dataBranch.setBranchName(getResources().getString(R.string.SampleNumber), 0);
            xPlot.dataBranch.m_enRate = EnumExperimentRate.RATE_CODE_MANUAL;
        }
        xPlot.setMinMaxScales(0.0f, 10.0f);
	}

	public void init (Context context )
	{
		scaleDefaultColor = getResources().getColor(R.color.scale_defaut_color);
        // The context must be a CMainWindow, or this cast throws.
        m_mainWindow = (CMainWindow) context ;
        setOnTouchListener(this);
        ///xaxis plot has no values, only min and max
        CGraphPlot newPlot = new CGraphPlot(new CDataBranch(-1, m_mainWindow.m_logic.m_dataManager,
                null, CMiLabDef.enDataOrigen.TIME, false), Color.BLACK);
        // Index -1 marks the dummy plot; other code treats an X axis index of -1 as the default
        // time or sample axis.
        m_DummyPlotAndIndex = new PlotAndIndex(newPlot, -1);
        newPlot.dataBranch.YArray = new CLogic.SensorData(-1);
        // graphType is still null at this point, so the bar-graph checks here and in
        // buildXScaleLabelName fail and the time label is chosen unless manual sampling is on.
        resetDefaultXAxisPlot();

        ///Set Dummy plot as the default X axis
        SetXAxisPlotData(m_DummyPlotAndIndex);
        buildXScaleLabelName(m_DummyPlotAndIndex.getPlot().getMaxScale());
        graphType = enGraphType.eLineGraph;

        yScaleIndex = -1;
        m_Cursor1Data.clear();
        m_Cursor2Data.clear();
        paint.setAntiAlias(true);

        m_gestureDetector = new GestureDetector(context, new GestureListener());
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero width or height leaves no area to lay out, so layout and redraw are skipped.
        if (w > 0 && h > 0) {
            // The text size is set first because the bottom margin is computed from the font
            // height.
            paint.setTextSize(m_mainWindow.m_defaultTextSize);
            updateNewInternalGraphBoundaries(true, true);
            setDrawMode(enUpdateType.kUpdateFromScratch);

        }
    }


    private void updateNewInternalGraphBoundaries(boolean isLeftUnchanged, boolean isRightUnchanged) {
        // With a font height of 20 the values strip is 20 + 7 + 2 + 1 = 30 pixels.
        int scaleXValuesHeight = CMiLabDef.getFontHeight(paint) + 7 + 2 + 1;
        int scaleXTitleHeight = getTitleScaleHeaderHeight() ;
        int totalBottomMarginNeeded = scaleXValuesHeight + scaleXTitleHeight;
        m_mainWindow.setGraphViewLeftBottomMargins(m_LeftMargin, totalBottomMarginNeeded);
        // The rect starts at 0,0 because it is in bitmap coordinates. A 1000 pixel view with
        // margins of 80 and 60 gives a width of 860.
        mInternalRect.set(0, 0, getWidth() - m_RightMargin - m_LeftMargin, getHeight() - totalBottomMarginNeeded);
        mInternalRectWidth = mInternalRect.width();
        mInternalRectHeight = mInternalRect.height();
        createAndAttachInternalRectBitmaps(isLeftUnchanged, isRightUnchanged);
        PredictionGraphView predictionWindow = m_mainWindow.getPredictionGraphWindow();
        if (null != predictionWindow) {
            predictionWindow.setGraphMargins(m_LeftMargin, totalBottomMarginNeeded, m_RightMargin);
        }
    }

    private void createAndAttachInternalRectBitmaps(boolean isLeftUnchanged, boolean isRightUnchanged) {
        // During playback the axis bitmaps keep their earlier size.
        if (!m_isPlayBack) {
            m_graphVerticalAxesBitmap = ImageUtils.attachBitmapToCanvas(m_graphVerticalAxesBitmap,
                    m_graphVerticalAxesCanvas, mInternalRectWidth, mInternalRectHeight);
            m_graphHorizontalAxesBitmap = ImageUtils.attachBitmapToCanvas(m_graphHorizontalAxesBitmap,
                    m_graphHorizontalAxesCanvas, mInternalRectWidth, mInternalRectHeight);
            // New axis bitmaps are blank, so the horizontal lines must be drawn again.
            m_ShouldDrawHorizontalLines = true;
        }
        m_cursorBitmap = ImageUtils.attachBitmapToCanvas(m_cursorBitmap,
                m_cursorCanvas, mInternalRectWidth, mInternalRectHeight);
        m_graphFirstScaleGroupBitmap = ImageUtils.attachBitmapToCanvas(m_graphFirstScaleGroupBitmap,
                m_graphFirstScaleGroupCanvas, mInternalRectWidth, mInternalRectHeight);
        m_graphSecondScaleGroupBitmap = ImageUtils.attachBitmapToCanvas(m_graphSecondScaleGroupBitmap,
                m_graphSecondScaleGroupCanvas, mInternalRectWidth, mInternalRectHeight);
        m_graphRestOfScaleGroupsBitmap = ImageUtils.attachBitmapToCanvas(m_graphRestOfScaleGroupsBitmap,
                m_graphRestOfPlotsCanvas, mInternalRectWidth, mInternalRectHeight);
        // Side scale bitmaps are rebuilt only when that margin is positive and the caller says it
        // changed; onSizeChanged passes true for both, so it never rebuilds them.
        if (m_LeftMargin > 0 && !isLeftUnchanged) {
            m_leftScaleBitmap = ImageUtils.attachBitmapToCanvas(m_leftScaleBitmap, m_leftScaleCanvas, m_LeftMargin, getHeight());
        }
        if (m_RightMargin > 0 && !isRightUnchanged) {
            m_rightScaleBitmap = ImageUtils.attachBitmapToCanvas(m_rightScaleBitmap, m_rightScaleCanvas, m_RightMargin, getHeight());
        }
        m_ScaleXValuesBitmap = ImageUtils.attachBitmapToCanvas(m_ScaleXValuesBitmap,
                m_ScaleXValuesCanvas, getWidth() - m_RightMargin - m_LeftMargin, getScaleXValuesHeight());
        m_ScaleXTitleBitmap = ImageUtils.attachBitmapToCanvas(m_ScaleXTitleBitmap,
                m_ScaleXTitleCanvas, getWidth() - m_RightMargin - m_LeftMargin, getTitleScaleHeaderHeight());
    }


    private void SetXAxisPlotData(PlotAndIndex xAxisPlotAndIndex) {

        // The plot and index are copied into the existing holder rather than sharing the caller's
        // object, so a later change to the caller's holder does not move the X axis.
        m_XaxisPlotAndIndex.setPlotAndIndex(xAxisPlotAndIndex.getPlot(), xAxisPlotAndIndex.getPlotIndex());
        SetXAxisMinMax(m_XaxisPlotAndIndex.getPlot().getMinScale(),
                m_XaxisPlotAndIndex.getPlot().getMaxScale());
        mScalesManager.setXScalePlot(xAxisPlotAndIndex.getPlot());

    }

	public void setFirstDisplayedPlotData(CGraphPlot displayedPlot, int displayedPlotIndex) {
		m_FirstDisplayedPlotAndIndex.setPlotAndIndex(displayedPlot,displayedPlotIndex);
        // displayedPlot must not be null; its branch key selects the scale group.
        mScalesManager.setFirstDisplayedGroupIndexByBranchKey(displayedPlot.dataBranch.getBranchKey());
	}

    private void setSecondDisplayedPlotData(CGraphPlot displayedPlot, int displayedPlotIndex) {
        m_SecondDisplayedPlotAndIndex.setPlotAndIndex(displayedPlot, displayedPlotIndex);
        mScalesManager.setSecondDisplayedGroupIndexByBranchKey(displayedPlot.dataBranch.getBranchKey());
    }

/*
 * Draws the plots of every scale group: the first displayed group, the second displayed group,
 * and the rest of the groups, each on its own canvas.
 */
	void drawLines( boolean shouldDrawFromScratch )
	{
		/*
		 * a few modification flags
		 */

		boolean shouldRedrawRestOfGroups = false ;

        // Erasing happens before the prediction check, so the group bitmaps are cleared even when
        // nothing is drawn afterwards.
        if (shouldDrawFromScratch) {
			eraseScaleGroupsBitmaps();
		}
		// nothing is drawn here while the prediction graph is shown
        if (m_mainWindow.getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE)
            return;

		// All remaining groups share one canvas, so it is cleared once here, before the loop;
		// clearing it per group would erase groups already drawn.
		if ( !shouldDrawFromScratch && mScalesManager.shouldRedrawRestOfGroups())
		{
			m_graphRestOfPlotsCanvas.drawColor ( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );
			shouldRedrawRestOfGroups = true ;
		}
		int scaleGroupIndex ;
		// The loop stops as soon as YAxisScaleChanged is set; it is volatile, so a change made on
		// another thread ends the drawing partway through, and the inner loops check it again per
		// plot.
		for ( scaleGroupIndex = 0 ; scaleGroupIndex < mScalesManager.getGroupsArray().size() && !YAxisScaleChanged; scaleGroupIndex ++ )
		{

            if (mScalesManager.firstDisplayedGroupIndexEquals(scaleGroupIndex)) {
                ScaleGroup group = (ScaleGroup) mScalesManager.getGroupsArray().get(scaleGroupIndex);

                Canvas activeGroup = m_graphFirstScaleGroupCanvas;

                boolean shouldDraw = false;
                // A group needing a redraw gets its canvas cleared, and each plot's draw index is
                // reset to 0 so its whole line is drawn again; otherwise only points from the
                // stored draw index on are added.
                if (!shouldDrawFromScratch &&
                        group.shouldRedrawPlotsInGroup())

                {
                    shouldDraw = true;
                    activeGroup.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                }

                for (Object branchKey : group.getPlotBranchKeysInGroup()) {
                    int displayedPlotIndex = getPlotIndexByBranchKey((Integer) branchKey);
                    // The plot used as the X axis is not drawn as a line.
                    if (displayedPlotIndex == m_XaxisPlotAndIndex.getPlotIndex()) {
                        continue;
                    }
                    // check if a scale changed while we were drawing
                    if (YAxisScaleChanged)
                        break;

                    CGraphPlot curPlot = getSensorPlot(displayedPlotIndex);

                    if (shouldDraw)
                        curPlot.setOnDrawIndex(0);

                    // Hidden plots and plots with no points past their draw index are skipped.
                    if (! curPlot.dataBranch.DisplayedOnGraph ||
                            curPlot.getProcessedDataSize() <= curPlot.getOnDrawIndex())
                        continue;

                    DrawSensorLine(curPlot, activeGroup);
                }
            } else if ( mScalesManager.secondDisplayedGroupIndexEquals(scaleGroupIndex) ){

                ScaleGroup group = (ScaleGroup) mScalesManager.getGroupsArray().get(scaleGroupIndex);

                Canvas activeGroup = m_graphSecondScaleGroupCanvas;

                boolean shouldDraw = false ;

                if ( !shouldDrawFromScratch &&
                        group.shouldRedrawPlotsInGroup())

                {
                    shouldDraw = true ;
                    activeGroup.drawColor ( Color.TRANSPARENT , PorterDuff.Mode.CLEAR );
                }

                for (Object branchKey : group.getPlotBranchKeysInGroup())
                {
                    int displayedPlotIndex = getPlotIndexByBranchKey((Integer) branchKey);

                    if (displayedPlotIndex == m_XaxisPlotAndIndex.getPlotIndex()) {
                        continue;
                    }
                    // check if a scale changed while we were drawing
                    if ( YAxisScaleChanged )
                        break ;

                    CGraphPlot curPlot = getSensorPlot(displayedPlotIndex);

                    if (shouldDraw)
                        curPlot.setOnDrawIndex(0);

                    if (! curPlot.dataBranch.DisplayedOnGraph ||
                            curPlot.getProcessedDataSize() <= curPlot.getOnDrawIndex())
                        continue;

                    DrawSensorLine(curPlot, activeGroup);
                }
            }
			else
			{
                ScaleGroup group = (ScaleGroup) mScalesManager.getGroupsArray().get(scaleGroupIndex);

                // all the rest - just draw them
                boolean everythingDrawedonGraph = shouldRedrawRestOfGroups;

				for (Object branchKey : group.getPlotBranchKeysInGroup())
				{
					int displayedPlotIndex = getPlotIndexByBranchKey( (Integer) branchKey );
					if (displayedPlotIndex == m_XaxisPlotAndIndex.getPlotIndex())
					{
						continue;
					}
					// check if a scale changed while we were drawing
					if ( YAxisScaleChanged )
						break ;

					CGraphPlot curPlot = getSensorPlot(displayedPlotIndex);

					// Draw indexes are reset only when the shared canvas was cleared above, so
					// points already on it are not drawn twice.
					if ( everythingDrawedonGraph )
						curPlot.setOnDrawIndex(0);

					if ( !curPlot.dataBranch.DisplayedOnGraph ||
							curPlot.getProcessedDataSize() <= curPlot.getOnDrawIndex())
						continue;

                    DrawSensorLine(curPlot, m_graphRestOfPlotsCanvas);
				}

			}
		}

		// Manual sampling with a scale change queues another line update.
		if ( m_IsManualSampling && YAxisScaleChanged )
		{
			Update( enUpdateType.kUpdateLines ) ;
		}
	}  

}
