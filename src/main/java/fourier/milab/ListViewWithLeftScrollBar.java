/*
 * A ListView that moves its vertical scrollbar to the left in every constructor. Both invalidate
 * overloads funnel into the four-int form. When patchInvalidate is set and the area is a narrow
 * full-height strip on the right edge, that form redraws a strip of the same width on the left
 * edge instead.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListViewWithLeftScrollBar
extends ListView
{

	private static final boolean DEBUG = true;

	private boolean patchInvalidate;

	public ListViewWithLeftScrollBar(Context context){
		super(context);
		moveVerticalScrollbarToTheLeft();
	}

	public ListViewWithLeftScrollBar(Context context, AttributeSet attrs){
		super(context, attrs);
		moveVerticalScrollbarToTheLeft();
	}

	public ListViewWithLeftScrollBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		moveVerticalScrollbarToTheLeft();
	}

	@Override
	public void invalidate(Rect rect){
		invalidate(rect.left, rect.top, rect.right, rect.bottom);
	}

	@Override
	public void invalidate(int left, int top, int right, int bottom){
		int scrollbarWidth = right - left;
		log("invalidate original w:" + this.getWidth() + " h:" + this.getHeight() + "  rect:" + left + ", " + top + ", " + right + ", " + bottom);
		// Example: in a view 400 wide and 800 high, (390,0,400,800) is 10 wide, under 30, so it
		// becomes (0,0,10,800); any other rectangle passes through unchanged.
		if ((patchInvalidate) && (right == this.getWidth()) && (top == 0) && (bottom == this.getHeight()) && (scrollbarWidth < 30))
		{
			left = 0;
			right = (0 + scrollbarWidth);
			log("invalidate patched  w:" + this.getWidth() + " h:" + this.getHeight() + "  rect:" + 0 + ", " + top + ", " + right + ", " + bottom);
		}
		super.invalidate(left, top, right, bottom);
	}

	private void moveVerticalScrollbarToTheLeft()
	{
		setVerticalScrollbarPosition(SCROLLBAR_POSITION_LEFT);
	}

	private static void log(String message)
	{
	}

}
