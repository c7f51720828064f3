/*
 * Lets the user draw a prediction curve for the selected plot by dragging its head across the
 * graph, while the other plots are drawn beneath it and cannot be edited. Touch events turn finger
 * pixels into real x values through the shared x scale (m_scaleXMin/m_scaleXMax), then into sample
 * indexes, and add samples to or remove them from the selected plot. onDraw then updates either
 * incrementally or from scratch. Two static offscreen bitmaps hold the unselected plots and the
 * selected plot, and they are composited with the head drawn on top. Size, selection and scale
 * changes set mUpdateFromScratch so the next draw rebuilds both bitmaps, which exist only after
 * onSizeChanged has seen a positive size.
 */
package fourier.milab.prediction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.albeBex.ImageUtils;

import fourier.milab.CDataBranch;
import fourier.milab.CGraphPlot;
import fourier.milab.CLogic;
import fourier.milab.graphutils.GraphUtils;

import java.util.ArrayList;

public class PredictionGraphView extends View
{
	/**
	 * Radius in pixels of the circle drawn at the selected plot's last sample.
	 */
	public static final int HEAD_RADIUS = 25;
	/**
	 * Squared grab radius of 40 px, compared against a squared distance so no square root is
	 * needed.
	 */
	private static final int HEAD_TOUCH_RADIUS_SQUARE = 40*40;
	/**
	 * With fewer than two samples, a press counts as grabbing the head only if it lands within
	 * this many pixels of the left edge.
	 */
	private static final int STRIP_WIDTH_FOR_POINT_START = 50;
	/**
	 * Horizontal drag in pixels needed before a NONE drag becomes ADD or DELETE, so small jitter
	 * is ignored.
	 */
	private static final float MIN_X_MOVEMENT = HEAD_RADIUS;

	protected ArrayList<CGraphPlot> mGraphPlots = new ArrayList<CGraphPlot>();

	/**
	 * Static, so every instance shares these canvases and bitmaps; onSizeChanged and
	 * setGraphMargins reattach bitmaps sized to the view.
	 */
	private static Canvas mPlotsGraphCanvas = new Canvas();
	private static Bitmap mPlotsGraphCanvasBitmap;
	private static Canvas mSelectedPlotGraphCanvas = new Canvas();
	private static Bitmap mSelectedPlotGraphCanvasBitmap;

	/**
	 * True while a drag that began on the head is in progress; the head circle is then hidden.
	 */
	private boolean mIsToucingHead = false;
	/**
	 * Last sample index of the selected plot already drawn into its bitmap; onDraw compares it
	 * with the plot to draw only new segments or to erase removed ones.
	 */
	private int mLastDrawnSample = 0;

	/**
	 * When true, the next onDraw clears both bitmaps and redraws every plot.
	 */
	private boolean mUpdateFromScratch = true;
	private int mGraphWidth = 0;
	private int mGraphHeight = 0;
	private Rect mGraphRect = null;

	private PredictionGraphViewStateEnum mPredictionGraphViewMode = PredictionGraphViewStateEnum.INVISIBLE;
	private int mSelectedSensorIndex = -1;
	private PredictionGraphPlot mSelectedPlot = null;

	private float mTouchX = -1;
	private float mTouchY = -1;
	/**
	 * Pixel point of the last committed sample, or the left edge at finger height when the plot is
	 * empty; xMove is measured from here and the dashed preview starts here.
	 */
	private float mStartX = -1;
	private float mStartY = -1;
	private Paint drawPaint;
	private Paint canvasPaint;
	private static DashPathEffect mDashPathEffect;

	/**
	 * Seconds per sample, used to map a real x to a sample index; 0 means not yet known (see
	 * calculatePlotInterval).
	 */
	private float mPlotTimeInterval = 0;
	private PorterDuffXfermode mClearXferMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

	/**
	 * Visible real x range, equal to the visible sample-index range times the plot interval.
	 */
	private float m_scaleXMin = 0.0f;
	private float m_scaleXMax = 1.0f;

	/**
	 * Visible range in sample indexes; it defaults to 10 samples across the screen.
	 */
	private float mMinSampleIndex = 0, mMaxSampleIndex = 10;// 10samples screen
	/**
	 * Sample range that is drawn, one wider than the visible range on each side and snapped to
	 * existing samples.
	 */
	private int mStartWindowSampleIndex, mEndWindowSampleIndex;

	public PredictionGraphView(Context context)
	{
		super(context);
		if (!this.isInEditMode())
		{
			init();
		}
	}

	public PredictionGraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!this.isInEditMode())
		{
			init();
		}
	}

	public PredictionGraphView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (!this.isInEditMode())
		{
			init();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero sizes are ignored, which keeps the previous rect and bitmaps.
		if ((w > 0) && (h > 0))
		{
			mGraphWidth = w;
			mGraphHeight = h;
			mGraphRect = new Rect(0, 0, mGraphWidth, mGraphHeight);

			// The returned bitmap is the one now backing the canvas, so it is stored for
			// drawBitmapsToCanvas.
			mPlotsGraphCanvasBitmap = ImageUtils.attachBitmapToCanvas(mPlotsGraphCanvasBitmap, mPlotsGraphCanvas, mGraphWidth, mGraphHeight);
			mSelectedPlotGraphCanvasBitmap = ImageUtils.attachBitmapToCanvas(mSelectedPlotGraphCanvasBitmap, mSelectedPlotGraphCanvas, mGraphWidth, mGraphHeight);

			mUpdateFromScratch = true;
			postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are handled only in editable mode with a selected plot; otherwise the head flag
		// is reset and the event goes to the base View.
		if((mPredictionGraphViewMode != PredictionGraphViewStateEnum.VISIBLE) || (mSelectedPlot == null))
		{
			mIsToucingHead = false;
			return super.onTouchEvent(event);
		}

		float xMove;
		mTouchX = event.getX();
		mTouchY = event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// A press away from the head is passed to the base View and does not start a drag.
				if(!isPointInHeadRadius())
				{
					return super.onTouchEvent(event);
				}

				mIsToucingHead = true;
				// Empty plot: the drag starts at the left edge at the finger's height and goes
				// straight into ADD.
				if (mSelectedPlot.getLastSampleIndex() == -1)
				{
					mStartX = 0;
					mStartY = mTouchY;
					mSelectedPlot.setPlotState(PredictionGraphPlotStateEnum.ADD);
					// If the finger is already past sample 1, the starting height becomes sample 0
					// and samples are filled up to the finger.
					if(mTouchX > realXToGraphX(mSelectedPlot.getXForSample(1)))
					{
						float newYVal = GraphUtils.YPtToRealY(mStartY, mGraphRect, mSelectedPlot.getMinScale(),mSelectedPlot.getMaxScale());
						mSelectedPlot.addFirstSampleVal(newYVal);
						addSamplesToPos(mTouchX, mTouchY);
					}
				}
				else
				{
					// Otherwise the drag continues from the last sample's pixel position, and the
					// first clear move decides between adding and deleting.
					mStartX = realXToGraphX(mSelectedPlot.getLastSampleXVal());
					mStartY = GraphUtils.RealYToPtY(mSelectedPlot.getLastSampleYVal(), mGraphRect,mSelectedPlot.getMinScale(),mSelectedPlot.getMaxScale());

					mSelectedPlot.mLastXpos = mStartX;
					mSelectedPlot.mLastYpos = mStartY;
					mSelectedPlot.setPlotState(PredictionGraphPlotStateEnum.NONE);
				}
				break;
			}

			case MotionEvent.ACTION_MOVE:
			{
				// Example: mStartX 100 and touch 130 give xMove 30 > 25, so ADD; touch 70 gives
				// -30, so DELETE.
				xMove = (mTouchX - mStartX);

				if (mSelectedPlot.getPlotState() == PredictionGraphPlotStateEnum.NONE)
				{
					if (xMove > MIN_X_MOVEMENT)
					{
						mSelectedPlot.setPlotState(PredictionGraphPlotStateEnum.ADD);
					}
					else if (xMove < -MIN_X_MOVEMENT)
					{
						mSelectedPlot.setPlotState(PredictionGraphPlotStateEnum.DELETE);
					}
				}

				// Still within ±MIN_X_MOVEMENT: no samples change, but the break still reaches
				// invalidate.
				if (mSelectedPlot.getPlotState() == PredictionGraphPlotStateEnum.NONE)
				{
					break;
				}

				// The plot's last position follows the finger so the dashed preview line ends
				// under it.
				mSelectedPlot.mLastXpos = mTouchX;
				mSelectedPlot.mLastYpos = mTouchY;
				// The mode stays fixed for the drag: ADD acts only right of mStartX and DELETE
				// only left of it, and addSamplesToPos moves mStartX forward after each added
				// sample.
				if ((mSelectedPlot.getPlotState() == PredictionGraphPlotStateEnum.ADD) && (xMove > 0))
				{
					if (mSelectedPlot.getLastSampleIndex() == -1)
					{
						// check if finger passed first sample
						if(mTouchX > realXToGraphX(mSelectedPlot.getXForSample(1)))
						{
							float newYVal = GraphUtils.YPtToRealY(mStartY, mGraphRect, mSelectedPlot.getMinScale(),mSelectedPlot.getMaxScale());
							mSelectedPlot.addFirstSampleVal(newYVal);
							addSamplesToPos(mTouchX, mTouchY);
						}
					}
					else
					{
						addSamplesToPos(mTouchX, mTouchY);
					}
				}
				else if ((mSelectedPlot.getPlotState() == PredictionGraphPlotStateEnum.DELETE) && (xMove < 0))
				{
					// Once every sample is removed, the start point returns to the left edge at
					// the finger's height, as for a fresh plot.
					removeSamplesTillTouch(mTouchX);
					if (mSelectedPlot.getLastSampleIndex() == -1)
					{
						mStartX = 0;
						mStartY = mTouchY;
					}
				}

				break;
			}
			
			case MotionEvent.ACTION_UP:
			{
				mIsToucingHead = false;

				// On release with still no samples, the main window shows its start prompt again.
				if(mSelectedPlot.getLastSampleIndex() == -1)
				{
					CLogic.getInstance().getMainWindow().showPredictionStartAtMsg(mSelectedPlot.getImagePaint().getTypeface(),mSelectedPlot.getImageBuffer(), mSelectedPlot.getLineGraphColor(), Color.BLACK);
				}
				
				// move mLastX/Y to be Invalid
				mSelectedPlot.mLastXpos = -1;
				mSelectedPlot.mLastYpos = -1;

				break;
			}
			default:
			{
				mIsToucingHead = false;
				return super.onTouchEvent(event);
			}
		}

		// Every handled event redraws; onDraw chooses between an incremental and a full redraw.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{

		if (mGraphPlots.size() > 0)
		{
			// Incremental path: only the selected plot's bitmap changes, depending on how its last
			// index compares with mLastDrawnSample.
			if(mUpdateFromScratch == false)
			{
				if (mSelectedPlot != null)
				{
					// No need to do entire update if we have less than two points
					if(mSelectedPlot.getLastSampleIndex() > 0)
					{
						// if we have 2 samples and more we might have a line -> update line accordingly
						if(mLastDrawnSample != mSelectedPlot.getLastSampleIndex())
						{
							// Example: drawn up to 3 and the plot now ends at 6, so segments 3-4,
							// 4-5 and 5-6 are added.
							if (mLastDrawnSample < mSelectedPlot.getLastSampleIndex())
							{
								drawLineBetweenSamples(mSelectedPlot, mLastDrawnSample, true);
							}
							else if (mLastDrawnSample > 0)
							{
								// Samples were removed, so the bitmap is erased right of the new
								// last sample and earlier segments stay.
								deleteLineBetweenSamples(mSelectedPlot);
							}
							
							mLastDrawnSample = mSelectedPlot.getLastSampleIndex();
						}
					}
					else
					{
						// With 0 or 1 samples there is no line, so a previously drawn line is
						// wiped completely.
						if(mLastDrawnSample > 0)
						{
							// We deleted out last sample -> Delete the only line
							deleteGraphCanvas(mSelectedPlotGraphCanvas);
							mLastDrawnSample = 0;
						}
					}
				}
			}
			else
			{
				// Full rebuild: both bitmaps are cleared and mLastDrawnSample is reset so that
				// every plot is drawn from its first visible sample.
				clearGraphCanvas();
				mLastDrawnSample = 0;

				// Draw all sensor plots except selected one in first canvas
				for (int i = 0; i < mGraphPlots.size(); i++)
				{
					// The selected plot goes to its own bitmap so that it can be extended or
					// erased without touching the others.
					if(i != mSelectedSensorIndex)
					{
						drawLineBetweenSamples((PredictionGraphPlot) mGraphPlots.get(i), mLastDrawnSample, false);
					}
				}

				if(mSelectedSensorIndex != -1)
				{
					drawLineBetweenSamples(mSelectedPlot, mLastDrawnSample, true);

					if(mIsToucingHead && (mSelectedPlot.getPlotState() == PredictionGraphPlotStateEnum.ADD))
					{
						drawTempLineToFingerPoint();
					}
					
					if (mSelectedPlot.getNextSampleIndex() > 0)
					{
						mLastDrawnSample = mSelectedPlot.getLastSampleIndex();
					}
				}
				
				mUpdateFromScratch = false;
			}

			// Reached only when plots exist; with no plots the view draws nothing of its own.
			drawBitmapsToCanvas(canvas);
		}

		super.onDraw(canvas);
	}

	public ArrayList<CGraphPlot> getPlots()
	{
		return mGraphPlots;
	}

	/**
	 * The branch is marked as displayed because drawLineBetweenSamples skips branches that are
	 * not. The plot takes the sensor's min/max as its y scale, and its list index is what
	 * setSelectedSensor expects.
	 */
	public PredictionGraphPlot addPlot(CDataBranch dataBranch, int labelHeight, Typeface labelFont, String imageText, int plotColor, boolean headStatic)
	{
		dataBranch.DisplayedOnGraph = true;
		PredictionGraphPlot graphPlot = new PredictionGraphPlot(dataBranch, labelHeight, labelFont, imageText, plotColor);
		
		if(headStatic)
		{
			graphPlot.initSensorDataValues();
		}

		// Set default min/max values
		graphPlot.setMinMaxScales(dataBranch.getSensorMinVal(), dataBranch.getSensorMaxVal());

		mGraphPlots.add(graphPlot);

		return graphPlot;
	}

	/**
	 * Appends an existing plot without changing its branch flag or scales.
	 */
	public void addPlot(PredictionGraphPlot graphPlot)
	{
		mGraphPlots.add(graphPlot);
	}

	public void setSelectedSensor(int selectedIndex)
	{
		// An out-of-range index, including -1, only clears the selection and requests no redraw.
		if((selectedIndex > -1) && (selectedIndex < mGraphPlots.size()))
		{
			mSelectedSensorIndex = selectedIndex;
			mSelectedPlot = (PredictionGraphPlot) mGraphPlots.get(mSelectedSensorIndex);
			CLogic.getInstance().getMainWindow().GetGraphWindow().setFirstDisplayedPlotData(mSelectedPlot, mSelectedSensorIndex);

			// The selected plot's interval drives every pixel-to-sample conversion during touch
			// handling.
			mPlotTimeInterval = mSelectedPlot.getTimeInterval();
			calcScaleXMinMaxVals();
			if(mSelectedPlot.getLastSampleIndex() == -1)
			{
				CLogic.getInstance().getMainWindow().showPredictionStartAtMsg(mSelectedPlot.getImagePaint().getTypeface(),mSelectedPlot.getImageBuffer(), mSelectedPlot.getLineGraphColor(), Color.BLACK);
			}
			else
			{
				CLogic.getInstance().getMainWindow().hidePredictionStartAtMsg();				
			}
			mUpdateFromScratch = true;
			invalidate();
			
		}
		else
		{
			mSelectedSensorIndex = -1;
			mSelectedPlot = null;
		}
	}
	
	public int getSelectedSensorIndex()
	{
		return mSelectedSensorIndex;
	}

	public void setGraphViewPredictionMode(PredictionGraphViewStateEnum graphViewMode)
	{
		mPredictionGraphViewMode = graphViewMode;
		if(mPredictionGraphViewMode == PredictionGraphViewStateEnum.INVISIBLE)
		{
			setVisibility(View.INVISIBLE);
		}
		else
		{
			setVisibility(View.VISIBLE);
			if(mPredictionGraphViewMode == PredictionGraphViewStateEnum.VISIBLE_READ_ONLY)
			{
				// Read-only mode deselects and disables; editable mode selects plot 0, which
				// selects nothing if no plots exist yet.
				setSelectedSensor(-1);
				setEnabled(false);
			}
			else
			{
				setEnabled(true);
				setSelectedSensor(0); 
			}
		}
	}

	public PredictionGraphViewStateEnum getGraphViewPredictionMode()
	{
		return mPredictionGraphViewMode;
	}
	
	public void setXRealMinMaxValues(float xMinSample, float xMaxSample)
	{
		// Equal bounds would give an empty x range, so the call is ignored.
		if(xMinSample == xMaxSample)
		{
			return;
		}
		
		mMinSampleIndex = xMinSample;
		mMaxSampleIndex = xMaxSample;

		calcScaleXMinMaxVals();
	}

	private void calcScaleXMinMaxVals()
	{
		float plotInterval = calculatePlotInterval();
		float tempXMinSample, tempXMaxSample;

		// Example: indexes 0..10 with a 0.1 s interval give real x 0.0..1.0, and the drawn window
		// becomes -1..11.
		tempXMinSample = mMinSampleIndex * plotInterval;
		tempXMaxSample = mMaxSampleIndex * plotInterval;

		m_scaleXMin = tempXMinSample;
		m_scaleXMax = tempXMaxSample;
		updateStartEndVisibleScreenPoints((int) mMinSampleIndex - 1, (int) mMaxSampleIndex + 1);
		mUpdateFromScratch = true;

		postInvalidate();
	}

	private float calculatePlotInterval()
	{
		// Uses the cached interval, or else the first plot's interval, which is cached. With no
		// plots it falls back to 0.1, which is not cached.
		float plotInterval = mPlotTimeInterval;

		if (plotInterval == 0)
		{
			int graphsNum = mGraphPlots.size();
			if (graphsNum > 0)
			{
				PredictionGraphPlot gPlotData = (PredictionGraphPlot) mGraphPlots.get(0);
				plotInterval = gPlotData.getTimeInterval();
				mPlotTimeInterval = plotInterval;
			}
			else
			{
				plotInterval = 0.1f;
			}
		}

		return plotInterval;
	}

	public void updatePlotYMinMaxScale(int index, float minY, float maxY, boolean updateFullScreen)
	{
		// index must be valid for mGraphPlots; only that plot's y scale changes, and a redraw
		// happens only if requested.
		CGraphPlot currGraphPlot = mGraphPlots.get(index);
		currGraphPlot.setMinMaxScales(minY, maxY);

		if (updateFullScreen == true)
		{
			refreshScreen();
		}
	}

	public void refreshScreen()
	{
		mUpdateFromScratch = true;
		postInvalidate();
	}

	public void setGraphMargins(int left, int bottom, int right)
	{
		// Does nothing before the first size change. The rect and bitmaps are rebuilt at the
		// current rect's size, and the layout params must be MarginLayoutParams.
		if (mGraphRect != null)
		{
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.getLayoutParams();
			p.setMargins(left, 0, right, bottom);

			mGraphWidth = mGraphRect.width();
			mGraphHeight = mGraphRect.height();
			mGraphRect = new Rect(0, 0, mGraphWidth, mGraphHeight);

			mPlotsGraphCanvasBitmap = ImageUtils.attachBitmapToCanvas(mPlotsGraphCanvasBitmap, mPlotsGraphCanvas, mGraphWidth, mGraphHeight);
			mSelectedPlotGraphCanvasBitmap = ImageUtils.attachBitmapToCanvas(mSelectedPlotGraphCanvasBitmap, mSelectedPlotGraphCanvas, mGraphWidth, mGraphHeight);

			mUpdateFromScratch = true;
			postInvalidate();
		}
	}

	public void removeAllPlots()
	{
		// onDraw draws nothing once the list is empty.
		mGraphPlots.clear();
		postInvalidate();
	}
	
	// ///////////////////////////////////////////////////////
	// private methods
	// ///////////////////////////////////////////////////////
	
	private void init()
	{
		// get drawing area setup for interaction
		drawPaint = new Paint();
		// Stroke settings shared by all line drawing; color and path effect are set per call.
		drawPaint.setAntiAlias(true);
		drawPaint.setStrokeWidth(4);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);

		// Dash pattern of 6 px on and 6 px off, used for every plot line and for the finger
		// preview.
		mDashPathEffect = new DashPathEffect(new float[]
		{ 6, 6 }, 0);

		// Used only to composite the offscreen bitmaps onto the view.
		canvasPaint = new Paint(Paint.DITHER_FLAG);
	}

	private void removeSamplesTillTouch(float xPos)
	{
		float realXVal = xPos;
		realXVal = graphXToRealX(realXVal); // convert to real X axis value
		// Example: the touch maps to real x 0.47 with a 0.1 interval, so index 4, and the plot is
		// cut back to that index.
		int sampleIndex = (int) (realXVal / mPlotTimeInterval);
		mSelectedPlot.removeSamplesTillIndex(sampleIndex);
	}

	private void clearGraphCanvas()
	{
		deleteGraphCanvas(mSelectedPlotGraphCanvas);
		deleteGraphCanvas(mPlotsGraphCanvas);
	}

	private void updateStartEndVisibleScreenPoints(int sampleIndexStart, int sampleIndexEnd)
	{
		if (mSelectedPlot != null)
		{
			// With a selection, the window is snapped to the selected plot's existing samples;
			// otherwise the raw indexes are used.
			mStartWindowSampleIndex = mSelectedPlot.getExistingFloorIndex(sampleIndexStart);
			mEndWindowSampleIndex = mSelectedPlot.getExistingCeilIndex(sampleIndexEnd);
		}
		else	
		{	
			mStartWindowSampleIndex = sampleIndexStart;
			mEndWindowSampleIndex = sampleIndexEnd;
		}
	}

	private void drawBitmapsToCanvas(Canvas canvas)
	{
		// other plots first, then the selected plot and its head on top
		canvas.drawBitmap(mPlotsGraphCanvasBitmap, 0, 0, canvasPaint);
		canvas.drawBitmap(mSelectedPlotGraphCanvasBitmap, 0, 0, canvasPaint);
		// The head is drawn on the view canvas, not in a bitmap, and is hidden while it is being
		// dragged.
		if ((mSelectedSensorIndex > -1) && (!mIsToucingHead))
		{
			drawLineHead(canvas, mSelectedPlot);
		}
	}

	private void drawTempLineToFingerPoint()
	{
		drawPaint.setPathEffect(mDashPathEffect);
		// Drawn into the selected bitmap with the current paint color; a full rebuild clears it.
		mSelectedPlotGraphCanvas.drawLine(mStartX, mStartY, mSelectedPlot.mLastXpos, mSelectedPlot.mLastYpos, drawPaint);
	}
	
	private void drawLineHead(Canvas canvas, PredictionGraphPlot graphPlot)
	{
		// No head is drawn with fewer than two samples.
		if (graphPlot.getLastSampleIndex() > 0)
		{
			int radius = HEAD_RADIUS;
			float xVal = graphPlot.getLastSampleXVal();
			float yVal = graphPlot.getLastSampleYVal();

			xVal = realXToGraphX(xVal);
			yVal = GraphUtils.RealYToPtY(yVal, mGraphRect, graphPlot.getMinScale(), graphPlot.getMaxScale());

			Paint paint = graphPlot.getLineAndImageBgPaint();
			canvas.drawCircle(xVal, yVal, radius, paint);

			// The label starts at the circle's left edge with its baseline near the bottom of the
			// circle.
			canvas.drawText(graphPlot.getImageBuffer(), xVal - radius, yVal + radius - 2, graphPlot.getImagePaint());
		}
	}
	
	private void deleteLineBetweenSamples(PredictionGraphPlot graphPlot)
	{
		Paint.Style tempPaintStyle = drawPaint.getStyle();
		Xfermode tempXfermode = drawPaint.getXfermode();
		// CLEAR with a FILL style erases pixels to transparent. Style and xfermode are restored
		// afterwards, but the path effect stays null until the next line draw sets it.
		drawPaint.setXfermode(mClearXferMode);
		drawPaint.setStyle(Paint.Style.FILL);
		drawPaint.setPathEffect(null);
		
		// Clear everything right of the last remaining sample
		float startX = graphPlot.getXForSample(graphPlot.getLastSampleIndex());
		startX = realXToGraphX(startX);
		
		Canvas canvas = mSelectedPlotGraphCanvas;
		// Erases from the last remaining sample's x to the right edge at full height, in the
		// selected bitmap only.
		canvas.drawRect(startX, 0, mGraphWidth, mGraphHeight, drawPaint);

		drawPaint.setXfermode(tempXfermode);
		drawPaint.setStyle(tempPaintStyle);
	}

	private void deleteGraphCanvas(Canvas canvas)
	{
		Paint.Style tempPaintStyle = drawPaint.getStyle();
		Xfermode tempXfermode = drawPaint.getXfermode();
		// Same erase as deleteLineBetweenSamples, applied to the whole bitmap.
		drawPaint.setXfermode(mClearXferMode);
		drawPaint.setStyle(Paint.Style.FILL);
		drawPaint.setPathEffect(null);
		canvas.drawRect(0, 0, mGraphWidth, mGraphHeight, drawPaint);

		drawPaint.setXfermode(tempXfermode);
		drawPaint.setStyle(tempPaintStyle);
	}

	private void drawLineBetweenSamples(PredictionGraphPlot graphPlot, int startSampleIndex, boolean selectedPlot)
	{
		// Plots whose branch is not displayed are skipped.
		if(graphPlot.dataBranch.DisplayedOnGraph == false)
		{
			return;
		}
			
		Canvas canvas = null;
		if (selectedPlot == true)
		{
			canvas = mSelectedPlotGraphCanvas;
		}
		else
		{
			canvas = mPlotsGraphCanvas;
		}

		// Limits drawing to the window computed by updateStartEndVisibleScreenPoints, mapped to
		// this plot's samples.
		int startIndex = graphPlot.getExistingFloorIndex(mStartWindowSampleIndex);
		int endIndex = graphPlot.getExistingCeilIndex(mEndWindowSampleIndex);

		drawPaint.setColor(graphPlot.getLineGraphColor());
		drawPaint.setPathEffect(mDashPathEffect);

		// A start before the window is raised to the window's first index, so off-screen segments
		// are not drawn.
		if (startSampleIndex < startIndex)
		{
			startSampleIndex = startIndex;
		}
		
		// At least one sample must follow the start; the do-while then draws one segment per step
		// until it passes the window end or the plot's last sample.
		if (startSampleIndex < graphPlot.getLastSampleIndex())
		{	
			// Add to Canvas if visible (between first and last screen sample)
			float x1 = graphPlot.getXForSample(startSampleIndex);
			float y1 = graphPlot.getYForSample(startSampleIndex);

			x1 = realXToGraphX(x1);
			y1 = GraphUtils.RealYToPtY(y1, mGraphRect, graphPlot.getMinScale(), graphPlot.getMaxScale());

			// getExistingCeilIndex chooses each next index to connect to, both here and on each
			// loop step.
			int nextSampleIndex = graphPlot.getExistingCeilIndex(startSampleIndex + 1);
			float y2, x2;
			do
			{
				y2 = graphPlot.getYForSample(nextSampleIndex);
				x2 = graphPlot.getXForSample(nextSampleIndex);

				x2 = realXToGraphX(x2);
				y2 = GraphUtils.RealYToPtY(y2, mGraphRect, graphPlot.getMinScale(), graphPlot.getMaxScale());

				canvas.drawLine(x1, y1, x2, y2, drawPaint);

				x1 = x2;
				y1 = y2;

				nextSampleIndex++;
				nextSampleIndex = graphPlot.getExistingCeilIndex(nextSampleIndex);
			}
			while (nextSampleIndex <= endIndex && (nextSampleIndex <= graphPlot.getLastSampleIndex()));
		}
	}

	private void addSamplesToPos(float newXpos, float newYpos)
	{
		float newXval = newXpos;
		newXval = graphXToRealX(newXval); // convert to real X axis value

		float newYval = newYpos;
		newYval = GraphUtils.YPtToRealY(newYval, mGraphRect, mSelectedPlot.getMinScale(),mSelectedPlot.getMaxScale());
		// Example: real x 0.53 with a 0.1 interval gives index 5. Only an index past the last
		// sample is added, so moving within the same slot adds nothing.
		int newSampleIndex = (int) (newXval / mPlotTimeInterval);
		PredictionGraphPlot plotData = mSelectedPlot;
		if(newSampleIndex > plotData.getLastSampleIndex())
		{
			if(plotData.addSampleValToIndex(newSampleIndex, newYval) == true)
			{
				// On success the drag start moves to the new last sample, so the next xMove is
				// measured from it.
				mStartX = realXToGraphX(mSelectedPlot.getLastSampleXVal());
				mStartY = GraphUtils.RealYToPtY(mSelectedPlot.getLastSampleYVal(), mGraphRect,mSelectedPlot.getMinScale(),mSelectedPlot.getMaxScale());
			}
		}
	}

	private float realXToGraphX(float realXVal)
	{
		// Maps a real x to pixels with the current scale; the inverse is below.
		return GraphUtils.RealXToPtX(realXVal, mGraphRect, m_scaleXMin, m_scaleXMax);
	}

	private float graphXToRealX(float xPos)
	{
		return GraphUtils.XPtToRealX(xPos, mGraphRect, m_scaleXMin, m_scaleXMax);
	}
	
	private boolean isPointInHeadRadius()
	{
		// Example: head at (200,150) and touch at (225,170) give 625+400=1025 < 1600, a hit.
		if (mSelectedPlot.getLastSampleIndex() > 0)
		{
			float xVal = mSelectedPlot.getLastSampleXVal();
			xVal = realXToGraphX(xVal);
			float yVal = mSelectedPlot.getLastSampleYVal();
			yVal = GraphUtils.RealYToPtY(yVal, mGraphRect, mSelectedPlot.getMinScale(), mSelectedPlot.getMaxScale());

			float distanceSqaured = ((mTouchX - xVal) * (mTouchX - xVal) + (mTouchY - yVal) * (mTouchY - yVal));
			if (distanceSqaured < HEAD_TOUCH_RADIUS_SQUARE)
				return true;
		}
		else if (mTouchX <= STRIP_WIDTH_FOR_POINT_START)
		{
			return true;
		}

		return false;
	}
}
