/*
 * A FrameLayout wrapping one platform NumberPicker, which every constructor creates through init.
 * Each value change sets the holder's content description to the new value as decimal text.
 * getNumberPicker hands out the inner picker for configuration.
 */
package net.simonvt.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerHolder extends FrameLayout {

    protected static final String TAG = "NumberPickerHolder";

    private NumberPicker mNumberPicker;

    public NumberPickerHolder(Context context) {
        super(context);
        init(context);
    }

    public NumberPickerHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberPickerHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mNumberPicker = new NumberPicker(context);
        mNumberPicker.setOnValueChangedListener(mOnValueChangedListener);

        // Called from the constructors, before any parent has set layout params, so the picker
        // usually fills the holder.
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
        }
        addView(mNumberPicker, lp);
    }

    /**
     * Field initializers run after super() but before init(), so this listener already exists when
     * init() registers it.
     */
    final NumberPicker.OnValueChangeListener mOnValueChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Moving the picker to 7 sets the description to "7".
                final String cd = Integer.toString(newVal);
                setContentDescription(cd);
        }
    };

    public NumberPicker getNumberPicker() {
        return mNumberPicker;
    }

}
