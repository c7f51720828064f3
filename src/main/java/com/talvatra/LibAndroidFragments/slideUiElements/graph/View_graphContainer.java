/*
 * A transparent RelativeLayout that skips the usual relative placement and lays out its children
 * as equal-width columns, each filling the full height. On request it can also clip away a strip
 * at the top of its own drawing. The height of that strip is reduced by the container's distance
 * from the top of its parent, so a container placed lower loses less of its drawing or none at
 * all.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class View_graphContainer extends RelativeLayout {

    private boolean b_hideTopPartOfGraph = false;

    public View_graphContainer (Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.TRANSPARENT);
        this.setDrawingCacheEnabled(true);
    }

    /**
     * Unlike setB_hideTopPartOfGraph, this also calls invalidate, so the new clip applies at the
     * next draw.
     */
    public void setHideTopPartOfGraph(boolean b_hide)    {
        b_hideTopPartOfGraph = b_hide;
        invalidate();
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() == 0) {
            return;
        }
        // children share the width equally, side by side
        int nChildWidth = (r - l) / getChildCount();
        for(int ii = 0; ii < getChildCount(); ii++) {
            View v = getChildAt(ii);
            // Coordinates are relative to this container, so every child starts at y 0 and is b -
            // t pixels tall.
            v.layout(nChildWidth * ii, 0, nChildWidth * (ii + 1), b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)    {
        if (b_hideTopPartOfGraph)   {
            int navigationBarHeight = 167;

            // With a top of 100, the first 67 px are clipped; with a top of 167 or more, max keeps
            // the clip at 0 and nothing is hidden.
            int clipFromTop = Math.max(0, navigationBarHeight - getSpaceFromTop());
            canvas.clipRect(0, clipFromTop, canvas.getWidth(), canvas.getHeight());
        }

        super.onDraw(canvas);
    }
    public boolean isB_hideTopPartOfGraph() {
        return b_hideTopPartOfGraph;
    }

    public void setB_hideTopPartOfGraph(boolean b_hideTopPartOfGraph) {
        this.b_hideTopPartOfGraph = b_hideTopPartOfGraph;
    }

    int getSpaceFromTop()    {
        return getTop();
    }
}
