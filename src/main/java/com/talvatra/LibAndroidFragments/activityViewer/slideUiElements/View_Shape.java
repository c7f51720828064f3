/*
 * Draws one simple shape inside a bounding rect, rotated about the element center: an oval, a
 * rectangle, an isosceles triangle or an outlined arrow. It accepts a touch only where its cached
 * rendering has a non-transparent pixel. setShapeProps copies color, rect, rotation, id, type and
 * arrow head angle from the properties object, and the base class records the center. The triangle
 * and arrow are built as point lists in the shared vertecesList, which drawShapeByVertaces turns
 * into a path.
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
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;

public class View_Shape extends View_Element_Ancestor {


	/**
	 * Held as this view's own RectF; setDrawingBoundingRect copies values into it, so the caller's
	 * rect is not kept.
	 */
	private RectF drawingBoundingRect = new RectF();
	private Paint paint_shape =  new Paint();
	private float rotationAngle = 0;
	private Fragment_UI_Shape.EN_SimpleShapeType shapeType;
	
	public View_Shape(Context context) {
		super(context);
	    paint_shape.setFlags(Paint.ANTI_ALIAS_FLAG);
	    // Even-odd filling applies to the path-drawn shapes.
	    drawingPath.setFillType(Path.FillType.EVEN_ODD);
	    paint_shape.setStyle(Paint.Style.FILL);		
	}
	
	Path drawingPath = new Path();
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is rotated before any shape is drawn, pivoting on viewCenter set by
		// setElementProps.
		canvas.rotate(rotationAngle, viewCenter.x, viewCenter.y);
		switch(shapeType)
		{
		case oval: 
			canvas.drawOval(drawingBoundingRect, paint_shape);
			break;
		case rect:
			canvas.drawRect(drawingBoundingRect, paint_shape);
			break;
		case isosceles_triangle:
			this.draw_IsoscelesTriangle(canvas);
			break;
		case arrow:
			this.draw_arrow(canvas);
			break;
		default:
			
		}
		
		super.onDraw(canvas);
	}
    
	void setShapeProps(Fragment_UI_Shape.UI_Element_Shape_Properties shapeProps) {
		super.setElementProps(shapeProps);
		
		if(shapeProps != null){
		   setShapeColor(shapeProps.getShapeColor());
		   RectF drawingBoundingRect = shapeProps.getBoundingRect_ContainerRelative();
		   setDrawingBoundingRect(drawingBoundingRect);
		   setRotationAngle(shapeProps.getRotationAngle());
		   setId(shapeProps.getElementId());
		   setShapeType(shapeProps.getShapeType());
		   // Degrees between the arrow shaft and each barb, used by draw_arrow.
		   arrowHeadAngle = shapeProps.getArrowHeadAngle();
		}
	}
	
	public Paint getPaintShape() {
		return paint_shape;
	}

	public void setPaintShape(Paint paint_shape) {
		this.paint_shape = paint_shape;
	}
	
	public void setDrawingBoundingRect(RectF drawingBoundingRect) {
		this.drawingBoundingRect.set(drawingBoundingRect);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	void setShapeColor(int color) {
		paint_shape.setColor(color);	
	}

	void setRotationAngle(float rotationAngle) {
		// Clearing the cache makes the next hit test read the newly rotated rendering.
		this.clearDrawingCache();
		this.rotationAngle = rotationAngle;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event){
	    switch(event.getAction()){
	    case MotionEvent.ACTION_DOWN:
	    	   // Returning true on ACTION_DOWN claims the gesture; false on a transparent pixel
	    	   // lets the touch reach views underneath, and this view then gets no more events for
	    	   // that gesture.
	    	   int pressedPixelAlpha =	getPressedPixelAlpha((int)event.getX(), (int)event.getY());
	    	   
	    	   if(pressedPixelAlpha != 0){
	    		   return true;
	    	   }else{
	    		   return false;
	    	   }
	    case MotionEvent.ACTION_UP:
	    	pressedPixelAlpha =	getPressedPixelAlpha((int)event.getX(), (int)event.getY());
	 	    Log.d("","id: "+this.getId()+" alpha: "+pressedPixelAlpha);
	 	    if(pressedPixelAlpha != 0){
	    		   return true;
	    	   }
	    }
	    return false;
	}
	
	private int getPressedPixelAlpha(int eventX, int eventY){
		Bitmap layoutBmp = this.getDrawingCache();
		int pressedPixelAlpha = 0;
		
		// With no cache or a point outside the bitmap, the alpha stays 0 and the touch is
		// declined.
		if(layoutBmp != null && eventX >= 0 && eventX < layoutBmp.getWidth() && eventY >= 0 && eventY < layoutBmp.getHeight()){
			int pressedPixelColor = layoutBmp.getPixel(eventX, eventY);
		    pressedPixelAlpha = Color.alpha(pressedPixelColor);
		}
		return pressedPixelAlpha;
	}

	public void setShapeType(Fragment_UI_Shape.EN_SimpleShapeType shapeType) {
		this.shapeType = shapeType;
	}

	void draw_IsoscelesTriangle(Canvas canvas){
		PointF point1_draw = new PointF();
		PointF point2_draw = new PointF();;
		PointF point3_draw = new PointF();;

		// Base on the bottom edge, apex at top center: rect (0,0,100,80) gives (0,80), (50,0),
		// (100,80).
		point1_draw.x = drawingBoundingRect.left;
		point1_draw.y = drawingBoundingRect.bottom;
		point2_draw.x = drawingBoundingRect.left + drawingBoundingRect.width()/2;
		point2_draw.y = drawingBoundingRect.top;
		point3_draw.x = drawingBoundingRect.right;
		point3_draw.y = drawingBoundingRect.bottom;
		vertecesList.clear();
		vertecesList.add(point1_draw);
		vertecesList.add(point2_draw);
		vertecesList.add(point3_draw);
		drawShapeByVertaces(canvas, vertecesList, true);
	}
    
	float arrowHeadAngle = 45;
	ArrayList<PointF> vertecesList = new ArrayList<PointF>();
	
	void draw_arrow(Canvas canvas){
		PointF point_arrowStart = new PointF();
		PointF point_arrowEnd = new PointF();
		PointF point_arrowHeadStartTop = new PointF();
		PointF point_arrowHeadStartBottom = new PointF();
		
		
		point_arrowStart.x = drawingBoundingRect.left;
		point_arrowStart.y = drawingBoundingRect.top + drawingBoundingRect.height()/2;
		point_arrowEnd.x = drawingBoundingRect.right;
		point_arrowEnd.y = point_arrowStart.y;
		
		
		float angleInRadians = (float)((arrowHeadAngle*Math.PI)/180);
		// Head length is half the height divided by tan(angle): height 40 at 45 degrees gives 20;
		// at 30 degrees about 34.6.
		float arrowHeadLength = (float)((drawingBoundingRect.height()/2)/Math.tan(angleInRadians));
		
		// Capping at the width keeps the barbs from starting left of the rect.
		if(arrowHeadLength > drawingBoundingRect.width()){
			arrowHeadLength = drawingBoundingRect.width();
		}
		
		point_arrowHeadStartTop.x = drawingBoundingRect.right - arrowHeadLength;
		point_arrowHeadStartTop.y = drawingBoundingRect.top;
		
		point_arrowHeadStartBottom.x = point_arrowHeadStartTop.x;
		point_arrowHeadStartBottom.y = drawingBoundingRect.bottom;
		
		vertecesList.clear();
		// Traced as shaft to tip, back to the top barb, again to the tip, then to the bottom barb,
		// drawn as one open polyline.
		vertecesList.add(point_arrowStart);
		vertecesList.add(point_arrowEnd);
		vertecesList.add(point_arrowHeadStartTop);
		vertecesList.add(point_arrowEnd);
		vertecesList.add(point_arrowHeadStartBottom);
		
		// A stroke is used only for the arrow; restoring the style keeps the other shapes filled.
		Paint.Style oldStyle = paint_shape.getStyle();
		paint_shape.setStyle(Paint.Style.STROKE);		
		drawShapeByVertaces(canvas, vertecesList, false);
		paint_shape.setStyle(oldStyle);
	}
	
	/**
	 * A null or empty list draws nothing; close adds the segment back to the first point.
	 */
	void drawShapeByVertaces(Canvas canvas, ArrayList<PointF> vertecesList, boolean close){
		this.drawingPath.reset();
		if(vertecesList != null && !vertecesList.isEmpty()){
			PointF firstPoint = vertecesList.get(0); 
			drawingPath.moveTo(firstPoint.x, firstPoint.y);

			for(int i = 1; i < vertecesList.size(); i++){
				PointF vertex = vertecesList.get(i); 
				drawingPath.lineTo(vertex.x, vertex.y);
			}
			if(close){
			    drawingPath.close();
			}
			canvas.drawPath(drawingPath, paint_shape);
		}
	}
}
