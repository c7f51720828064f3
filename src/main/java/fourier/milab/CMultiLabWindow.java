package fourier.milab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the main window's panels that are built in code: the home panel (CHomeWindow), the notes
 * view (CNotesView) and the map view (CGpsView). None of them lays out children of its own, so a
 * plain FrameLayout serves as their View group.
 */
public class CMultiLabWindow extends FrameLayout
{
	public CMultiLabWindow(Context context)
	{
		super(context);
	}

	public CMultiLabWindow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CMultiLabWindow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
