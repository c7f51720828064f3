/*
 * Once setEventHandler has been called, every size change posts one message carrying the new width
 * in arg1, the new height in arg2 and the view itself in obj, so the handler can place other views
 * against it.
 */
package com.talvatra.LibAndroidFragments.customViews;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.TextView;

import com.albeBex.StaticHandlerFactory;

/**
 * A TextView that reports its size changes to a handler, as View_VerticalText does, so that the
 * views laid out against it can follow its edges.
 */
public class CTextView extends TextView {

    private StaticHandlerFactory.StaticHandler mHandler;

    /**
     * The message code, which stays 0 until setEventHandler sets it.
     */
    private int MSG_VIEW_SIZE_CHANGED;

    public CTextView(Context context) {
        super(context);
    }

    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calling again replaces the handler and the message code.
     */
    public void setEventHandler(StaticHandlerFactory.StaticHandler handler, int MSG_VIEW_SIZE_CHANGED) {
        mHandler = handler;
        this.MSG_VIEW_SIZE_CHANGED = MSG_VIEW_SIZE_CHANGED;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Size changes that happen before a handler is set are dropped, not queued.
        if (mHandler != null) {
            Message msg = Message.obtain();
            msg.what = this.MSG_VIEW_SIZE_CHANGED;
            msg.arg1 = w;
            msg.arg2 = h;
            // The view reference lets one handler tell apart several views that share the same
            // message code.
            msg.obj = this;
            mHandler.sendMessage(msg);
        }
    }
}
