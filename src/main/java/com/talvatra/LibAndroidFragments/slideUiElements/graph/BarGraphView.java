package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This class is responsible for the background visualization of the plotting graph
 * It also draws the graph's horizontal lines.
 */
@SuppressLint("Instantiatable")
public class BarGraphView extends View {

	private float graphWidth;
	private float graphHeight;

	private Paint horizontalLinesPaint;
	
	// Vairables regarding the horizontal lines that are draw in the background of the graph.
	// The first line is placed at horizontalLinesTopDelta, the other consecutive horizontal
	// lines are drawn every consecutiveHorizontalLinesSpace pixels.
	private float onDrawlineHeight;
	/**
	 * The first line's y in pixels. At 0 it is not drawn, but the following lines still are,
	 * starting one space below 0.
	 */
	private int horizontalLinesTopDelta;
	private double consecutiveHorizontalLinesSpace;
	

	/**
	 * {@inheritDoc}
	 */
	public BarGraphView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public BarGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * {@inheritDoc}
	 */
	public BarGraphView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Sets measures of the y axis graph line.
	 * @param hlineHeight the height of the first line.
	 * @param hlineDelta the increase between 2 consecutive lines
	 */
	public void setyAxisGraphLines(int hlineHeight, double hlineDelta){
		// Does not invalidate; the new lines appear on the next draw.
		horizontalLinesTopDelta = hlineHeight;
		consecutiveHorizontalLinesSpace = hlineDelta;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initWithLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the first horizontal line, then the consecutive lines below it
		
		onDrawlineHeight = horizontalLinesTopDelta;
		// A first line at 0 or below the bottom of the view is skipped.
		if (onDrawlineHeight != 0 && onDrawlineHeight < graphHeight)
			canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, horizontalLinesPaint);
				
		// With zero or negative spacing the loop would never end, so only the first line is drawn.
		// E.g. top 20, spacing 50, height 200 give lines at 20, 70, 120 and 170.
		if (consecutiveHorizontalLinesSpace > 0){
			onDrawlineHeight += consecutiveHorizontalLinesSpace;
			while (onDrawlineHeight < graphHeight) {
				canvas.drawLine(0, onDrawlineHeight, graphWidth, onDrawlineHeight, horizontalLinesPaint);
				onDrawlineHeight += consecutiveHorizontalLinesSpace;
			}
		}
		
		super.onDraw(canvas);
	}

	/**
	 * Initialize some paint objects used in drawings.
	 */
	private void init(Context context) {

		setWillNotDraw(false);

		// Paint used for the horizontal lines.
		horizontalLinesPaint = new Paint();
		horizontalLinesPaint.setColor(Color.GRAY);
		horizontalLinesPaint.setStyle(Paint.Style.STROKE);
		// Width 0 draws a hairline, one pixel wide whatever the canvas scale.
		horizontalLinesPaint.setStrokeWidth(0);

		// white background
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * Initialize the graph drawing object. At this point our parent will already
	 * be set in the layout. 
	 */
	private void initWithLayout() {
		updateViewMeasures();
	}

	/**
	 * Updates view measures.
	 */
	private void updateViewMeasures() {
		graphWidth = getWidth();
		graphHeight = getHeight();
	}
}
