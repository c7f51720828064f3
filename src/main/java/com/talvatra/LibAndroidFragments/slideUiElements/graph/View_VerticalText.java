/*
 * Draws one line of text along a vertical path from bottom to top on a black background, and
 * resizes its own width to the font height each time it draws. Once a Handler is registered
 * through setEventHandler, each size change posts a message to it carrying the new width, the new
 * height and the view itself. Before registration, size changes are not reported. The text and
 * colour setters change only stored state and do not request a redraw.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.View_Element_Ancestor;
import com.albeBex.Utils;

@SuppressLint("Instantiatable")
public class View_VerticalText extends View_Element_Ancestor {

    private String text = "sample text";
 
    private Paint paint_TitleText = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Handler mHandler;

    private int MSG_VIEW_SIZE_CHANGED;

    public View_VerticalText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint_TitleText.setColor(Color.WHITE);
        paint_TitleText.setStyle(Paint.Style.FILL);
        paint_TitleText.setStrokeWidth(1);
        // Paint text size is in raw pixels; the font height that results also sets the view's
        // width in onDraw.
        paint_TitleText.setTextSize(16);
        paint_TitleText.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.BLACK);
    }

    /**
     * The Handler and message code are kept and reused for every later size-change message.
     */
    public void setEventHandler(Handler handler, int MSG_VIEW_SIZE_CHANGED) {
        mHandler = handler;
        this.MSG_VIEW_SIZE_CHANGED = MSG_VIEW_SIZE_CHANGED;
    }

    /**
     * Message.obtain takes a message from the shared pool; arg1 and arg2 carry the width and
     * height, and obj lets one Handler tell apart several views that use the same code.
     */
    void sendMsg_SizeChangedChanged(int w, int h) {
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = this.MSG_VIEW_SIZE_CHANGED;
            msg.arg1 = w;
            msg.arg2 = h;
            msg.obj = this;
            mHandler.sendMessage(msg);
        }
    }
    
    private void setViewWidth(int width)
    {
        ViewGroup.LayoutParams params = getLayoutParams();

        // A view not yet attached to a parent has no layout params, and the resize is then
        // skipped.
        if (params != null) {
            params.width = width;
            setLayoutParams(params);
        }
    }  
    @Override
    protected void onDraw(Canvas canvas) {
        // Setting the width to the font height fits the rotated text; because setLayoutParams
        // requests a new layout, the corrected width shows only on a later frame.
        int textHeight = (int)Utils.getFontHeight(paint_TitleText);
        if (getWidth() != textHeight)  {
            setViewWidth(textHeight);
        }
        
        super.onDraw(canvas);

        // The path runs up the horizontal centre, from (x, height) to (x, 0), so the text reads
        // from bottom to top.
        int startX = getWidth() / 2;
        
        drawTextOnPath(canvas, paint_TitleText, getText(), startX, getHeight(), startX, 0);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mHandler != null)   {
            sendMsg_SizeChangedChanged(w, h);
        }
    }
    //region SET/GET FUNCTIONS
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextColor(int color)
    {
    	paint_TitleText.setColor(color);
    }
    //endregion SET/GET FUNCTIONS    
}
