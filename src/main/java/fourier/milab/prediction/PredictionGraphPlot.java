/*
 * Holds a prediction graph's samples in the data branch's X and Y arrays. X slots are pre-filled
 * with evenly spaced times, and Float.MAX_VALUE in a Y slot marks a sample with no data. Callers
 * write values by index, then ask for the last and next indices, for floor and ceiling indices
 * that skip empty slots, and for the min/max range over filled slots. Every index query rests on
 * the Y array's last data index, so it reflects the writes made through it.
 */
package fourier.milab.prediction;

import android.graphics.Paint;
import android.graphics.Typeface;

import fourier.milab.CDataBranch;
import fourier.milab.CGraphPlot;
import fourier.milab.CLogic;
import fourier.milab.CMiLabDef;

public class PredictionGraphPlot extends CGraphPlot {

	/************************************************************************************************************
	 * GRAPH CANVAS CLASS VARIABLES */

	/*** X AND Y INDEX OF THE LAST POINTS TO DRAW TO */
	public float mLastXpos = -1f;
	public float mLastYpos = -1f;

	private Paint mImagePaint;
	private Paint mLineAndImageBgPaint;
	private String mImageBuffer;
	private int mLineGraphColor;
	/**
	 * Spacing between consecutive X values, looked up from the experiment interval for the
	 * branch's rate.
	 */
	private float mTimeInterval = 0f;
	private PredictionGraphPlotStateEnum mPlotState = PredictionGraphPlotStateEnum.NONE;

	/************************************************************************************************************
	 * INIT METHODS */

	public PredictionGraphPlot(CDataBranch refDataBranch, int dataBranchIndex,
			Typeface graphTypeFace, String imageBuffer, int textColor) {

		super(refDataBranch, dataBranchIndex);

		mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLineAndImageBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		mLineAndImageBgPaint.setColor(plotData.getColor());
		mLineGraphColor = plotData.getColor();

		mTimeInterval = CMiLabDef.GetExperimentInterval(refDataBranch.getRate()).TimeInterval;

		setExtraParams(graphTypeFace, imageBuffer, textColor);

	}

	/**
	 * This method is used to Initiate array with sensor data default values
	 */
	protected void initSensorDataValues() {

		// X slot i gets i times the interval, so with 0.5 the times run 0, 0.5, 1.0. Each Y slot
		// starts as Float.MAX_VALUE, the empty marker the other methods skip.
		for (int i = 0; i < getAllocatedSize(); i++) {

			dataBranch.getXArray().SetAtInit(i, i * mTimeInterval);
			dataBranch.getYArray().SetAtInit(i, Float.MAX_VALUE);
		}

	}

	private void setExtraParams(Typeface graphTypeFace, String imageBuffer,
			int textColor) {

		// IMAGE PAINT
		mImagePaint.setTextSize(50);
		mImagePaint.setTypeface(graphTypeFace);
		mImagePaint.setColor(textColor);
		mLineAndImageBgPaint.setColor(plotData.getColor());
		mLineGraphColor = plotData.getColor();
		mImageBuffer = imageBuffer;

	}

	/************************************************************************************************************
	 * GET METHODS */
	public Paint getImagePaint() {
		return mImagePaint;
	}

	public Paint getLineAndImageBgPaint() {
		return mLineAndImageBgPaint;
	}

	public String getImageBuffer() {
		return mImageBuffer;
	}

	public int getLineGraphColor() {
		return mLineGraphColor;
	}

	public float getTimeInterval() {
		return mTimeInterval;
	}

	public boolean moreSamplesToLog() {

		// True while a slot remains after the last filled one.
		return getNextSampleIndex() < getAllocatedDataPoints();
	}

	public int getNextSampleIndex() {
		return getLastSampleIndex() + 1;
	}

	public int getLastSampleIndex() {
		return dataBranch.getYArray().getLastDataIndexOnArray();
	}

	public float getLastSampleXVal() {
		return dataBranch.getXArray().get(getLastSampleIndex());
	}

	public float getNextSampleXVal() {

		if (getNextSampleIndex() < getAllocatedDataPoints()) {

			return dataBranch.getXArray().get(getNextSampleIndex());
		}

		// -1 means the next index is past the allocated points.
		return -1;
	}

	public float getLastSampleYVal() {
		return dataBranch.getYArray().get(getLastSampleIndex());
	}

	/************************************************************************************************************
	 * SET METHODS */
	public void addFirstSampleVal(float val) {

		CLogic.getInstance().getMainWindow().hidePredictionStartAtMsg();

		dataBranch.getYArray().setAt(0, val);

	}

	public boolean addSampleValToIndex(int index, float val) {

		// Writes only for a non-negative index, and only while the slot after the last sample
		// still lies inside the Y array; otherwise it returns false.
		if (index > -1 && getNextSampleIndex() < dataBranch.getYArray().getSize()) {

			dataBranch.getYArray().setAt(index, val);

			return true;
		}

		return false;
	}

	public void calcMinMaxYValues() {

		if (dataBranch.getNumOfSamples() > 0) {

			// Starts from slot 0 even if that slot is empty, and the first real value then
			// replaces a Float.MAX_VALUE start. For example, Y = [MAX, 3, 1, 5] gives min 1 and
			// max 5.
			float min = dataBranch.getYArray().get(0);
			float max = min;

			for (int i = 1; i < dataBranch.getNumOfSamples(); i++) {

				float val = dataBranch.getYArray().get(i);

				if (val != Float.MAX_VALUE) {// SKIP SAMPLES WITHOUT DATA

					if (min == Float.MAX_VALUE) {

						min = val;
						max = val;

					} else if (val < min) {

						min = val;

					} else if (val > max) {

						max = val;
					}
				}

			}

			dataBranch.getYArray().setMinMaxValues(min, max);
		}
	}

	public void removeSamplesTillIndex(int boolIndex) {

		int removeIndexLimit = -1;

		// An index below 1 gives a limit of -1; otherwise the limit is the nearest filled index at
		// or below it.
		if (boolIndex < 1) {

			removeIndexLimit = -1;

		} else {// CALCULATE THE FLOOR INDEX

			removeIndexLimit = getExistingFloorIndex(boolIndex);
		}

		dataBranch.getYArray().setSamplesIndex(removeIndexLimit);

	}

	public int getExistingFloorIndex(int index) {

		// With no filled samples, the index comes back unchanged.
		if (getLastSampleIndex() > -1) {

			if (index > getLastSampleIndex()) {

				return getLastSampleIndex();
			}

			int current = index;

			// Walks down over empty slots. For example, Y = [1, MAX, MAX, 4] and index 2 give 0,
			// and the result is -1 if nothing at or below the index is filled.
			while (current > -1
					&& getYForSample(current) == Float.MAX_VALUE) {// NO DATA

				current--;
			}

			return current;
		}

		return index;
	}

	public int getExistingCeilIndex(int index) {

		if (index > -1) {

			int current = index;

			int lastIndex = getLastSampleIndex();

			// Walks up over empty slots but stops at the last sample index. With Y = [1, MAX, MAX,
			// 4], index 1 gives 3.
			while (current < lastIndex
					&& getYForSample(current) == Float.MAX_VALUE) {// NO DATA

				current++;
			}

			return current;
		}

		return index;
	}

	public float getYForSample(int index) {

		// Any index past the last sample reads as -1.
		if (index > getLastSampleIndex()) {

			return -1;
		}

		return dataBranch.getYArray().get(index);
	}

	public float getXForSample(int index) {

		if (index < getAllocatedDataPoints()) {

			return dataBranch.getXArray().get(index);
		}

		return -1;
	}

	public void setPlotState(PredictionGraphPlotStateEnum plotState) {
		mPlotState = plotState;
	}

	public PredictionGraphPlotStateEnum getPlotState() {
		return mPlotState;
	}
}
