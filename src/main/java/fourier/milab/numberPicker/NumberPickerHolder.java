/*
 * A FrameLayout that wraps a single NumberPicker, built in init by whichever constructor runs and
 * sized to fill the holder. Each value change on the picker sets the holder's content description
 * to the new number in decimal, so the holder reports what is selected.
 */
package fourier.milab.numberPicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerHolder extends FrameLayout {

	//DEBUG TAGS
	protected static final String TAG = "NumberPickerHolder";

	/************************************************************************************************************
	 * LIST OF VARIABLES */

	//NUMBER PICKER
	private NumberPicker mNumberPicker;

	public NumberPickerHolder(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		init(context);
	}

	public NumberPickerHolder(Context context, AttributeSet attrs) {

		super(context, attrs);

		init(context);

	}

	public NumberPickerHolder(Context context) {

		super(context);

		init(context);

	}

	//Listener
	final NumberPicker.OnValueChangeListener mOnValueChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// For example, picking 7 gives the string "7".
			String text = Integer.toString(newVal);
			// Expose the newly selected number as the content description
			
			setContentDescription(text);

		}
	};
	
	private void init(Context context) {

		mNumberPicker = new NumberPicker(context);
		// Field initializers run before the constructor body calls init, so the listener already
		// exists when it is attached here.
		mNumberPicker.setOnValueChangedListener(mOnValueChangedListener);
		
		// A view being constructed has not been added to a parent yet, so this is normally null
		// and the MATCH_PARENT fallback applies.
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {

			params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		addView(mNumberPicker, params);
	}

	public NumberPicker getNumberPicker() {
		return mNumberPicker;
	}

}
