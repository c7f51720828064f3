/*
 * A base for slide element views: a transparent ViewGroup with its drawing cache on, an empty
 * onLayout and helpers subclasses use. They can reset the drawing cache, draw text along a
 * straight line and record the element's center through setElementProps.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

public abstract class View_Element_Ancestor extends ViewGroup {

	public View_Element_Ancestor(Context context) {
		super(context);
		init_ancestor();
	}

	public View_Element_Ancestor (Context context, AttributeSet attrs){
		super(context, attrs);
		init_ancestor();
	}
	
	public View_Element_Ancestor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_ancestor();
	}

	void init_ancestor(){
		this.setBackgroundColor(Color.TRANSPARENT);
		// Keeping the cache on lets subclasses read rendered pixels, as View_Shape does for hit
		// testing.
		this.setDrawingCacheEnabled(true);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	/**
	 * Recycling and toggling the cache makes the next getDrawingCache render a fresh bitmap.
	 */
	protected void clearDrawingCache(){
		Bitmap cachedBmp = getDrawingCache();
		if(cachedBmp != null){
			cachedBmp.recycle();
			setDrawingCacheEnabled(false);
			setDrawingCacheEnabled(true);
		}
	}
	
	/**
	 * One path is shared by every instance and reset on each call.
	 */
	private static Path textPath = new  Path();
	protected static void drawTextOnPath(Canvas canvas, Paint paint, String text, int startX, int startY, int endX, int endY){
		textPath.reset();
		textPath.moveTo(startX, startY);
		textPath.lineTo(endX, endY);
		// Shifts the text a quarter of the font height off the line, e.g. ascent -15 and descent 5
		// give height 20 and offset 5.
		canvas.drawTextOnPath(text, textPath, 0, (float)getFontHeight(paint)/4, paint);
	}

	private static float getFontHeight(Paint paint)
	{
		return paint.descent() - paint.ascent();
	}
	
	/**Center point of the element's bounding rect.
	 * */
	protected PointF viewCenter = new PointF();
	
	protected void setElementProps(Fragment_UI_Element_Ancestor.UI_Element_Properties elementProps) {
		if(elementProps == null){
			return;
		}

		RectF drawingBoundingRect = elementProps.getBoundingRect_ContainerRelative();

		// The center comes from the container-relative rect, e.g. left 10 and width 40 give x 30.
		viewCenter.x = drawingBoundingRect.left + drawingBoundingRect.width()/2;
		viewCenter.y = drawingBoundingRect.top + drawingBoundingRect.height()/2;
	}

}
