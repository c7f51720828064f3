package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** 
 * View used as the graph column.
 * based on {@link View}
 */
public class BarGraphColumnView extends View {

	/**
	 * bar width (view width).
	 */
	private int barWidth;

	/**
	 * bar height (view height)
	 */
	private int barHeight;

	/**
	 * Column fill paint.
	 */
	private Paint barFillPaint;

	/**
	 * bar fill color.
	 */
	private int barFillColor;

	/**
	 * Column drawing rect.
	 */
	private RectF drawingRect;

	/**
	 * Column padding
	 */
	private int barPadding;

	/**
	 * Value of the bar zero level - bottom of the view.
	 */
	private int barZeroLevel;


	/**
	 * Bar max level which is also the normalized max for y - top of the view. In pixels.
	 */
	private float yGraphScaleMax;

	/**
	 * Bar min level which is also the normalized min for y - bar zero level; In pixels
	 */
	private float yGraphScaleMin;

	/**
	 * Bar max level relative to the bar zero level.
	 */
	private float yScaleMax;

	/**
	 * Bar min level relative to the bar zero level; In pixels
	 */
	private float yScaleMin;

	/**
	 * the selected bar level (top of the bar). normalized from the zero level of the bar.
	 */
	private float selectedLevel;

	/**
	 * the selectd level of the bar. In pixels.
	 */
	private float yGraphSelectedLevel;

	/**
	 * if touch is enabled
	 */
	private boolean isTouchEnabled;

	/**
	 * indicates if the view is created. 
	 */
	private boolean isViewCreated = false; 


	public BarGraphColumnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BarGraphColumnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BarGraphColumnView(Context context) {
		super(context);
		init();
	}

	/**
	 * Set ability  to touch the column view.
	 * @param isEnabled
	 */
	public void setTouchEnabled(boolean isEnabled) {
		this.isTouchEnabled = isEnabled;
	}

	/**
	 * Set the bar level, the level will be adjusted to the column limits
	 * @param yBarLevel bar level y
	 */
	public void setBarLevel(float yBarLevel) {
		selectedLevel = setYPos2Boundaries(yBarLevel);
		// Screen y grows downward, so the bar top is the zero level minus the level; e.g. zero
		// level 400 and level 150 put the top at y 250.
		yGraphSelectedLevel = barZeroLevel - selectedLevel;
		postInvalidate();
	}
	/**
	 * Gets the bar level relative to the zero level, in pixels.
	 * @return float value of the bar level in pixels. 
	 */
	public float getBarLevel() {
		// Inverse of the conversion in setBarLevel, so it also reflects levels set by touch.
		return barZeroLevel - yGraphSelectedLevel;
	}

	/**
	 * Sets the padding size for th bar column-view. padding is the interior margin around
	 * the bar
	 * @param newBarPadding the width of the padding around the bar column.
	 */
	public void setBarPadding(int newBarPadding) {
		barPadding = newBarPadding;
	}


	/**
	 * Set the min/max bounds of the Bar column. Once the view is created, the max is limited
	 * to the column height and the min to zero; the bounds are ignored if min is not below max.
	 * @param _yScaleMin min level
	 * @param _yScaleMax max level
	 */
	public void setBarMinMaxBounds(float _yScaleMin, float _yScaleMax) {
		if (!isViewCreated) {
			setYScaleMin(_yScaleMin);
			setYScaleMax(_yScaleMax);
		}
		else {
			// A max of zero or less, or one taller than the view, becomes the full view height.
			if ((_yScaleMax <= 0) || (_yScaleMax > barHeight)) {
				_yScaleMax = barHeight;
			}

			if (_yScaleMin < 0) {
				_yScaleMin = 0;
			}

			// If min is not below max, the previous bounds stay and nothing is recalculated.
			if (_yScaleMin < _yScaleMax) {
				setYScaleMin(_yScaleMin);
				setYScaleMax(_yScaleMax);
				calcNormalizedMinMaxYScales();
				selectedLevel = setYPos2Boundaries(selectedLevel);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero-size pass is ignored; until a real size arrives, bounds are stored without
		// clamping.
		if ((w != 0) && (h != 0)) {
			isViewCreated = true;
			initWithLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (isTouchEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// Touch y is in pixels and is clamped to the pixel bounds, so the bar top follows
				// the finger only between max and min.
				yGraphSelectedLevel = setNormalizedYPos2Boundaries(event.getY());
				selectedLevel = barZeroLevel - yGraphSelectedLevel;
				invalidate();
				return true;
			default:
				// Other actions, such as ACTION_UP, are not consumed.
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		drawingRect.left = (0 + barPadding);
		drawingRect.top = yGraphSelectedLevel;
		drawingRect.right = (barWidth - barPadding);
		// bottom level is extended by 20 pixels below the zero level.
		drawingRect.bottom = barZeroLevel + 20;
		canvas.drawRoundRect(drawingRect, 5, 5, barFillPaint);

		super.onDraw(canvas);
	}

	/**
	 * Sets the fill color of the bar.
	 * @param newFillColor
	 */
	public void setFillColor(int newFillColor) {
		barFillColor = newFillColor;
		barFillPaint.setColor(this.barFillColor);
	}

	/**
	 * Gets the horizontal size of the bar. 
	 * @return size as int
	 * */
	public int getBarWidth() {
		return barWidth;
	}

	/**
	 * Initilaize some paint objects
	 */
	private void init() {

		// Makes sure onDraw is called for this view.
		setWillNotDraw(false);

		// init the drawing paint
		drawingRect = new RectF();
		barFillPaint = new Paint();
		barFillPaint.setStyle(Paint.Style.FILL);
		// A max of zero means no bounds: setYPos2Boundaries passes values through until a max is
		// set.
		yScaleMin = 0;
		yScaleMax = 0;
	}

	/**
	 * Initialize the column drawing object in view. at this point our view will already
	 * be set in the layout.
	 */
	private void initWithLayout() {
		updateViewMeasures();
	}

	/**
	 * Updates view measures.
	 */
	private void updateViewMeasures() {

		barWidth = getWidth();
		barHeight = getHeight();

		// we need replace the min and max with valid values
		setBarMinMaxBounds(yScaleMin, yScaleMax);

		if (barPadding != 0) {
			// Padding on both sides must leave at least one pixel; e.g. width 10 and padding 6
			// give (10 - 1) / 2 = 4, leaving 2 px. At width 2 or less the padding is dropped.
			if (barPadding * 2 >= barWidth) {
				if (barWidth > 2) {
					barPadding = (barWidth - 1) / 2;	
				}
				else {
					barPadding = 0;
				}
			}
		}
		// The zero level is the view's bottom edge as given by getHeight(), in the view's own
		// coordinates.
		barZeroLevel = getHeight();
		selectedLevel = setYPos2Boundaries(selectedLevel);
		yGraphSelectedLevel = barZeroLevel - selectedLevel;

		invalidate();
		// Runs again after barZeroLevel is set; the call inside setBarMinMaxBounds above used the
		// previous zero level, which is 0 on the first layout, so it did nothing.
		calcNormalizedMinMaxYScales();
	}

	/**
	 * Sets the bar min y scale.
	 * @param _yScaleMin min y
	 */
	private void setYScaleMin(float _yScaleMin) {
		yScaleMin = _yScaleMin;
	}

	/**
	 * Sets the bar max y scale.
	 * @param _yScaleMax max y 
	 */
	private void setYScaleMax(float _yScaleMax) {
		yScaleMax = _yScaleMax;
	}


	/**
	 * Sets the y axis of the bar to a allowed position
	 * @param deviceY  device y position
	 * @return the y position, valid within min y max limits.
	 */
	private float setYPos2Boundaries(float deviceY) {
		// A max of zero disables clamping.
		if (yScaleMax!=0) {
			if (deviceY < yScaleMin) {
				deviceY = yScaleMin;
			}
			else if (deviceY > yScaleMax) {
				deviceY = yScaleMax;
			}	
		}
		return deviceY;	
	}

	/**
	 * Sets the y axis of the bar to a allowed position relative to bar zero level.
	 * @param deviceY  device y position
	 * @return the y position, valid within min y max limits.
	 */
	private float setNormalizedYPos2Boundaries(float deviceY) {
		//take into account that we work in an inverted Y axis.
		if (deviceY > yGraphScaleMin) {
			// A larger y is lower on screen, so the min bound is the larger pixel value; e.g. zero
			// 400, min 0, max 300 give a range of 100..400, and a touch at y 50 becomes 100.
			deviceY = yGraphScaleMin;
		}
		else if (deviceY < yGraphScaleMax) {
			deviceY = yGraphScaleMax;
		}

		return deviceY;	
	}




	/**
	 * Calculates the normalized values of the min and max y scales.
	 */
	private void calcNormalizedMinMaxYScales() {


		// Skipped until a zero level is known, so the pixel bounds keep their last values.
		if (barZeroLevel != 0) {
			float temp = yScaleMin;

			yGraphScaleMin = barZeroLevel - temp;

			temp = yScaleMax;
			yGraphScaleMax = barZeroLevel - temp;
		}
	}
}
