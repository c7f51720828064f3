package fourier.milab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner of the experiment setup dialog (x-axis measurement and event-based steps). The
 * dialog fills it, selects an item and swaps its prompt itself, so it adds nothing to Spinner.
 */
public class NoDefaultSpinner extends Spinner
{

	public NoDefaultSpinner(Context context){
		super(context);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
}
