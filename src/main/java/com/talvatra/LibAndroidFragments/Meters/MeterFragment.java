/*
 * Hosts one meter that can show either as an analog dial or as a bar, together with optional
 * colored frame strips, an icon, a name label, a value readout and a control strip of type-switch
 * and resize buttons. onCreateView reads display options from the arguments Bundle, inflates the
 * layout, wires the buttons, and then applies the size and type. Name, unit, value and icon are
 * kept in fields, so setters called before the view exists are remembered and applied during
 * onCreateView. Setters called later also push to both MeterView children, which share one scale
 * DecimalFormat. The resize buttons only forward the request to an OnMeterRequestListener.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.libuifragments.R;

import java.text.DecimalFormat;

public class MeterFragment extends Fragment
{

        /**
         * The ordinal of these values is what KEY_METER_SIZE carries in the arguments. small is
         * ordinal 0 and is also the default when the key is absent.
         */
        public enum E_meterSizes
        {
                small, large
        }

        /**
         * The ordinal is what KEY_METER_TYPE carries. onCreateView indexes values() with that int,
         * so a stored value outside 0..1 throws ArrayIndexOutOfBoundsException.
         */
        public enum E_meterType
        {
                analog, bar
        }

        // indication for layout inflator to show which frames around meters
        static final String KEY_HIDE_CONTAINER = "HIDE_CONTAINER";
        static final String KEY_SHOW_LEFT_FRAME = "SHOW_LEFT_FRAME";
        static final String KEY_SHOW_RIGHT_FRAME = "SHOW_RIGHT_FRAME";
        static final String KEY_SHOW_TOP_FRAME = "SHOW_TOP_FRAME";
        static final String KEY_SHOW_BOTTOM_FRAME = "SHOW_BOTTOM_FRAME";
        /**
         * In onCreateView, a true value under this key hides the control strip. Likewise, a true
         * KEY_SHOW_METER_ICON hides the icon.
         */
        static final String KEY_SHOW_METER_CONTROLLER = "SHOW_METER_CONTROLLER";
        static final String KEY_SHOW_METER_ICON = "SHOW_METER_ICON";
        
        /**
         * The type is stored as an E_meterType ordinal int, and min and max as floats. When the
         * keys are absent, min and max both default to -1, and equal values leave the views' own
         * range untouched.
         */
        static final String KEY_METER_TYPE = "type";
        static final String KEY_METER_MIN_VAL = "meter_min_val";
        static final String KEY_METER_MAX_VAL = "meter_max_val";

        // indication for layout inflator to show what size meter
        static final String KEY_METER_SIZE = "METER_SIZE";

        // interface which the containing fragment should implement to handle meter resize requests
        public interface OnMeterRequestListener
        {
                /**
                 * The zoom and shrink buttons both call this with the requesting fragment. The
                 * zoom button does so only while b_meterResizeAvailable is true.
                 */
                public void OnMeterResizeRequest(MeterFragment meter);
        }

        /**
         * This is the fraction of the icon's height placed above the line. setSpaceForIcon
         * reserves the remaining share as a bottom margin. The layout listener pads the icon by
         * the container height minus this share: for a 300 px container and a 100 px icon, the top
         * padding is 300 - 62 = 238 px.
         */
        private static final float percentOfIconAboveLine = 0.62f;

        /**
         * Root view, inflated in onCreateView. setVisibility does nothing while it is still null.
         */
        View containerView;

        /**
         * Only the zoom button's listener checks this flag; the shrink button forwards whenever a
         * listener is set.
         */
        boolean b_meterResizeAvailable = true; // if true and fragment gets resize request from meter, call
                                                                                // activity's method.
                                                                                // if false - don't call activity's method even if fragment gets resize
                                                                                // request.
        OnMeterRequestListener mListener;

        /**
         * Assigned only by copyMembers. The meters actually shown are meterAnalogView and
         * meterBarView.
         */
        MeterView meterView;
        String TAG = "MeterFragment";
        /**
         * df_scale is given to both meter views for their scale labels. df_digitalView formats the
         * text readout. Both use the default locale's number format.
         */
        private DecimalFormat df_scale;
        private DecimalFormat df_digitalView;

        /**
         * Zero until onCreateView reads the display density, so pxToDp returns 0 if called before
         * then.
         */
        float ScreenDensity;

        ImageButton btn_MeterSwitchAnalogTobar;
        ImageButton btn_MeterSwitchbarToAnalog;
        ImageButton btn_meterShrink;
        ImageButton btn_meterZoom;

        /**
         * Looked up from the layout in onCreateView. changeMeterAccordingToSize casts this view to
         * AnalogMeterView, so the layout's analog meter must be of that type.
         */
        MeterView meterAnalogView;

        MeterView meterBarView;

        TextView tv_meterValue;

        TextView tv_meterName;
        LinearLayout ll_meterControlHolder;
        ImageView iv_meterImg;
        /**
         * Name, unit, value and range are kept here so the setters work before the views exist.
         * meterUnit already includes the parentheses added by setMeterUnit.
         */
        String meterName = "";
        String meterUnit = "";
        int iconResourceId;
        float meterVal = 0;
        float meterMinVal = 0;
        float meterMaxVal = 0;
        private E_meterType currentMeterType = E_meterType.analog;

        /**
         * default constructor
         */
        public MeterFragment()
        {
                // Two separate instances, so the 0–2 digit scale setting and the fixed 2-digit
                // readout setting do not overwrite each other. The cast relies on getInstance
                // returning a DecimalFormat.
                df_scale = (DecimalFormat) DecimalFormat.getInstance();
                df_digitalView = (DecimalFormat) DecimalFormat.getInstance();
        }

        /**
         * Takes over another meter's data, formatters and listener by reference, so both fragments
         * then share the same DecimalFormat objects and listener. If this fragment's meter views
         * already exist, the copied range is applied to them with a repaint. The name and value
         * text views are not updated here.
         */
        void copyMembers(MeterFragment fragToCopyFrom)
        {
                meterView = fragToCopyFrom.meterView;
                df_scale = fragToCopyFrom.df_scale;
                df_digitalView = fragToCopyFrom.df_digitalView;
                meterName = fragToCopyFrom.meterName;
                meterUnit = fragToCopyFrom.meterUnit;
                iconResourceId = fragToCopyFrom.iconResourceId;
                meterVal = fragToCopyFrom.meterVal;
                meterMinVal = fragToCopyFrom.meterMinVal;
                meterMaxVal = fragToCopyFrom.meterMaxVal;
                if(meterBarView != null)
                        meterBarView.setMeterRanges(fragToCopyFrom.meterMinVal, fragToCopyFrom.meterMaxVal, true);
                if(meterAnalogView != null)
                        meterAnalogView.setMeterRanges(fragToCopyFrom.meterMinVal, fragToCopyFrom.meterMaxVal, true);
                mListener = fragToCopyFrom.mListener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
                // Must be read before changeMeterAccordingToSize runs below, because that method
                // sizes its padding with pxToDp.
                ScreenDensity = getResources().getDisplayMetrics().density;
                boolean showFrameLeft = false;
                boolean showFrameTop = false;
                boolean showFrameRight = false;
                boolean showFrameBottom = false;
                boolean isHideController = false;
                boolean isHideIcon = false;
                int meterType = 0;
                boolean isHideAll = false;
                // Defaults apply when there are no arguments: no frames, small size, analog type,
                // and everything shown.
                E_meterSizes[] en_meterSizes = E_meterSizes.values();
                E_meterSizes meterSize = en_meterSizes[0];

                // init options from incoming bundle
                Bundle bundle = getArguments();
                if(bundle != null)
                {
                        showFrameLeft = bundle.getBoolean(KEY_SHOW_LEFT_FRAME, false);
                        showFrameTop = bundle.getBoolean(KEY_SHOW_TOP_FRAME, false);
                        showFrameRight = bundle.getBoolean(KEY_SHOW_RIGHT_FRAME, false);
                        showFrameBottom = bundle.getBoolean(KEY_SHOW_BOTTOM_FRAME, false);
                        // An int stored under this key that is outside the enum's range throws
                        // here.
                        meterSize = en_meterSizes[bundle.getInt(KEY_METER_SIZE, E_meterSizes.small.ordinal())];
                        isHideAll = bundle.getBoolean(KEY_HIDE_CONTAINER, false);
                        isHideController = bundle.getBoolean(KEY_SHOW_METER_CONTROLLER, false);
                        isHideIcon = bundle.getBoolean(KEY_SHOW_METER_ICON, false);
                        meterType = bundle.getInt(KEY_METER_TYPE, 0);
                        // These overwrite any min or max held from before. With both keys absent
                        // both become -1, and the range step further down is skipped.
                        meterMinVal = bundle.getFloat(KEY_METER_MIN_VAL, -1);
                        meterMaxVal =  bundle.getFloat(KEY_METER_MAX_VAL, -1);
                }

                // attachToRoot is false because the fragment manager attaches the returned view to
                // the container itself.
                containerView = inflater.inflate(R.layout.single_meter, container, false);

                if(showFrameLeft)
                        containerView.findViewById(R.id.frame_color_left).setVisibility(View.VISIBLE);
                else
                        containerView.findViewById(R.id.frame_color_left).setVisibility(View.GONE);
                if(showFrameTop)
                        containerView.findViewById(R.id.frame_color_top).setVisibility(View.VISIBLE);
                else
                        containerView.findViewById(R.id.frame_color_top).setVisibility(View.GONE);
                if(showFrameRight)
                        containerView.findViewById(R.id.frame_color_right).setVisibility(View.VISIBLE);
                else
                        containerView.findViewById(R.id.frame_color_right).setVisibility(View.GONE);
                if(showFrameBottom)
                        containerView.findViewById(R.id.frame_color_bottom).setVisibility(View.VISIBLE);
                else
                        containerView.findViewById(R.id.frame_color_bottom).setVisibility(View.GONE);

                iv_meterImg = (ImageView) containerView.findViewById(R.id.iv_sensor_icon);
                // Applies any icon set through setMeterImg before the view existed. It runs
                // synchronously because the view is still being built.
                setMeterImg(iconResourceId, false);
                if(isHideIcon)
                        iv_meterImg.setVisibility(View.GONE);

                tv_meterValue = (TextView) containerView.findViewById(R.id.tv_meterValue);
                // A stored value of exactly 0 is not pushed, so the readout keeps its layout text
                // until the next setMeterValue call.
                if(meterVal != 0)
                        setMeterValue(meterVal);

                tv_meterName = (TextView) containerView.findViewById(R.id.tv_meterName);
                if(!meterName.isEmpty())
                        setMeterName(meterName);

                final View meterViewContainer = containerView.findViewById(R.id.rl_meterViewContainer);
                // Registered on each onCreateView and never removed, so it runs after every layout
                // pass of the tree.
                meterViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {

                        @Override
                        public void onGlobalLayout()
                        {
                                int container_height = containerView.findViewById(R.id.rl_meterViewContainer).getHeight();
                                Drawable drw = iv_meterImg.getDrawable();
                                int iconImgHeight = 0;
                                if(drw != null)
                                        iconImgHeight = drw.getIntrinsicHeight();
                                // While the container has not been measured its height is 0 and
                                // the padding is left alone. Once it has a height, the icon is
                                // pushed down so that only 62% of its intrinsic height stays above
                                // the container's bottom.
                                if(container_height != 0)
                                        iv_meterImg.setPadding(0, container_height - (int) (iconImgHeight * percentOfIconAboveLine), 0, 0);
                        }
                });

                btn_MeterSwitchbarToAnalog = (ImageButton) containerView.findViewById(R.id.imgBtn_switchToAnalogMeter);
                btn_MeterSwitchbarToAnalog.setOnClickListener(new View.OnClickListener()
                {

                        @Override
                        public void onClick(View v)
                        {
                                switchMeterType(E_meterType.analog);
                        }
                });

                btn_MeterSwitchAnalogTobar = (ImageButton) containerView.findViewById(R.id.imgBtn_switchToBarMeter);
                btn_MeterSwitchAnalogTobar.setOnClickListener(new View.OnClickListener()
                {

                        @Override
                        public void onClick(View v)
                        {
                                switchMeterType(E_meterType.bar);
                        }
                });

                btn_meterZoom = (ImageButton) containerView.findViewById(R.id.imgBtn_zoom);
                btn_meterZoom.setOnClickListener(new View.OnClickListener()
                {

                        @Override
                        public void onClick(View v)
                        {
                                if(b_meterResizeAvailable && mListener != null)
                                        mListener.OnMeterResizeRequest(MeterFragment.this);
                        }
                });

                btn_meterShrink = (ImageButton) containerView.findViewById(R.id.imgBtn_shrink);
                btn_meterShrink.setOnClickListener(new View.OnClickListener()
                {

                        @Override
                        public void onClick(View v)
                        {
                                if(mListener != null)
                                        mListener.OnMeterResizeRequest(MeterFragment.this);
                        }
                });

                // setup digital format
                df_scale.setMinimumFractionDigits(0);
                // Scale labels drop trailing zeros and keep up to 2 digits (5 shows as "5", 2.5 as
                // "2.5"). The readout always shows 2 digits (5 shows as "5.00"). These settings
                // are made before the scale formatter is handed to the views.
                df_scale.setMaximumFractionDigits(2);
                df_digitalView.setMinimumFractionDigits(2);
                df_digitalView.setMaximumFractionDigits(2);

                // setup bar meter view
                meterBarView = (MeterView) containerView.findViewById(R.id.meter_bar_View);
                // Both meter views receive the same df_scale object, so any later change to it
                // affects both.
                meterBarView.setDecimalFormat(df_scale);

                // setup analog(cicular) meter view
                meterAnalogView = (MeterView) containerView.findViewById(R.id.meter_analog_View);
                meterAnalogView.setDecimalFormat(df_scale);

                // in case that user init the fragment with non-default min/max - set them now
                if(meterMinVal != meterMaxVal)
                {
                        // Unequal bounds are applied to both views with a repaint. Equal bounds,
                        // including the -1/-1 default, leave each view's own default range in
                        // place.
                        meterBarView.setMeterRanges(meterMinVal, meterMaxVal, true);
                        meterAnalogView.setMeterRanges(meterMinVal, meterMaxVal, true);
                }

                ll_meterControlHolder = (LinearLayout) containerView.findViewById(R.id.meter_control_holder);
                if(isHideController)
                        ll_meterControlHolder.setVisibility(View.GONE);
                // This must come after the buttons, text views, meter views and control holder
                // have been found, because changeMeterAccordingToSize touches all of them.
                switch (meterSize)
                {
                case large:
                        changeMeterAccordingToSize(E_meterSizes.large);
                        break;
                case small:
                default:
                        changeMeterAccordingToSize(E_meterSizes.small);
                        break;
                }

                // Sets the starting meter type with the same method the switch buttons call, so
                // button and view visibility match the chosen type.
                switchMeterType(E_meterType.values()[meterType]);

                // A true KEY_HIDE_CONTAINER returns the view already set to GONE.
                setVisibility(!isHideAll);
                return containerView;
        }

        /**
         * Only valid after onCreateView, because ll_meterControlHolder is null before then.
         */
        public void showControlPanel(boolean show)
        {
                if(show)
                        ll_meterControlHolder.setVisibility(View.VISIBLE);
                else
                        ll_meterControlHolder.setVisibility(View.GONE);
        }

        public void showMeterIcon(boolean show)
        {
                if(show)
                        iv_meterImg.setVisibility(View.VISIBLE);
                else
                        iv_meterImg.setVisibility(View.GONE);
                        
        }
        
        /**
         * Colors only the bar meter; the analog view's indicator is left as it is. Needs
         * onCreateView to have run.
         */
        public void setBarMeterColor(int color)
        {
                meterBarView.setIndicatorColor(color);
        }
        /**
         * Hides the clicked button and shows the other resize button, telling the two apart by
         * comparing view ids.
         */
        void changeMeterSize(View clickedBtn)
        {
                clickedBtn.setVisibility(View.GONE);
                if(clickedBtn.getId() == btn_meterZoom.getId())
                {
                        btn_meterShrink.setVisibility(View.VISIBLE);
                }
                else
                {
                        btn_meterZoom.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Applies the layout for a size. Large shows the shrink button and the large switch icons,
         * with 15 dp padding, 25 sp text, analog scale width 18 and scale text size 12. Small
         * shows the zoom button and the small icons, with 7 dp padding, 16 sp text, width 9 and
         * scale text size 8.5.
         */
        private void changeMeterAccordingToSize(E_meterSizes size)
        {
                switch (size)
                {
                case large:
                        btn_meterShrink.setVisibility(View.VISIBLE);
                        btn_meterZoom.setVisibility(View.GONE);
                        btn_MeterSwitchbarToAnalog.setImageResource(R.drawable.selector_btn_meter_analog);
                        btn_MeterSwitchAnalogTobar.setImageResource(R.drawable.selector_btn_meter_bar);
                        // Multiplies by the display density, so at density 2.0 the value 15
                        // becomes 30 px.
                        int pxPadding = pxToDp(15);
                        ll_meterControlHolder.setPadding(pxPadding, 0, pxPadding, pxPadding);
                        ((LinearLayout.LayoutParams) tv_meterValue.getLayoutParams()).setMargins(pxPadding, 0, pxPadding, 0);
                        tv_meterValue.setTextSize(25f);
                        tv_meterName.setTextSize(25f);
                        ((AnalogMeterView)meterAnalogView).setScaleWidth(18);
                        meterAnalogView.setScaleTextSize(12f);
                        meterBarView.setScaleTextSize(12f);
                        break;
                case small:
                default:

                        btn_meterShrink.setVisibility(View.GONE);
                        btn_meterZoom.setVisibility(View.VISIBLE);
                        btn_MeterSwitchbarToAnalog.setImageResource(R.drawable.selector_btn_small_meter_analog);
                        btn_MeterSwitchAnalogTobar.setImageResource(R.drawable.selector_btn_small_meter_bar);
                        // Reuses the pxPadding declared in the large case, because all cases of a
                        // switch share one scope.
                        pxPadding = pxToDp(7);
                        ll_meterControlHolder.setPadding(pxPadding, 0, pxPadding, pxPadding);
                        ((LinearLayout.LayoutParams) tv_meterValue.getLayoutParams()).setMargins(pxPadding, 0, pxPadding, 0);
                        tv_meterValue.setTextSize(16f);
                        tv_meterName.setTextSize(16f);
                        ((AnalogMeterView)meterAnalogView).setScaleWidth(9);
                        meterAnalogView.setScaleTextSize(8.5f);
                        meterBarView.setScaleTextSize(8.5f);
                        break;
                }
        }

        public E_meterType getCurrentMeterType()
        {
                return currentMeterType;
        }

        /**
         * Records the type for getCurrentMeterType. Shows only the matching meter view, plus the
         * button that switches to the other type.
         */
        private void switchMeterType(E_meterType switchToMeterType)
        {
                currentMeterType = switchToMeterType;
                switch (switchToMeterType)
                {
                case bar:

                        btn_MeterSwitchAnalogTobar.setVisibility(View.GONE);
                        btn_MeterSwitchbarToAnalog.setVisibility(View.VISIBLE);
                        meterBarView.setVisibility(View.VISIBLE);
                        meterAnalogView.setVisibility(View.GONE);
                        break;
                case analog:
                default:
                        btn_MeterSwitchAnalogTobar.setVisibility(View.VISIBLE);
                        btn_MeterSwitchbarToAnalog.setVisibility(View.GONE);
                        meterBarView.setVisibility(View.GONE);
                        meterAnalogView.setVisibility(View.VISIBLE);
                        break;
                }

        }

        /**
         * Stores the value even before the view exists, so onCreateView can apply it. The readout
         * update is posted to the view's queue, which View.post allows from any thread. The posted
         * Runnable reads meterVal when it runs, so rapid calls show the latest value. Each meter
         * view clamps the value and redraws itself.
         */
        public void setMeterValue(final float newVal)
        {
                meterVal = newVal;
                if(tv_meterValue != null)
                {
                        tv_meterValue.post(new Runnable()
                        {

                                @Override
                                public void run()
                                {
                                        // For example, a value of 12.3 with the unit set to "V"
                                        // shows as "12.30(V)".
                                        tv_meterValue.setText(new StringBuilder(String.valueOf(df_digitalView.format(meterVal))).append(meterUnit).toString());
                                }
                        });
                }
                if(meterAnalogView != null)
                        meterAnalogView.setMeterValue(newVal);
                if(meterBarView != null)
                        meterBarView.setMeterValue(newVal);
        }

        /**
         * The posted Runnable reads the field when it runs, so the most recent name wins.
         */
        public void setMeterName(String meterName)
        {
                this.meterName = meterName;
                if(tv_meterName != null)
                {
                        tv_meterName.post(new Runnable()
                        {
                                public void run()
                                {
                                        tv_meterName.setText(MeterFragment.this.meterName);
                                }
                        });
                }
        }

        public void setVisibility(boolean isSetVisible)
        {
                if(containerView != null)
                {
                        if(isSetVisible)
                                containerView.setVisibility(View.VISIBLE);
                        else
                                containerView.setVisibility(View.GONE);
                }
        }

        public void setMeterUnit(String meterUnit)
        {
                // Wrapped in parentheses straight away. The readout shows it at the next
                // setMeterValue call. A null argument is stored as "(null)".
                this.meterUnit = "(" + meterUnit + ")";
        }

        /**
         * With post true, the work goes onto the icon view's queue and uses whatever
         * iconResourceId holds when it runs. With post false, the margin and image are changed
         * directly on the calling thread. Before onCreateView only the id is stored.
         */
        public void setMeterImg(int IconResourceId, boolean post)
        {
                iconResourceId = IconResourceId;
                if(iv_meterImg != null)
                {
                        if(post)
                        {
                                iv_meterImg.post(new Runnable()
                                {

                                        @Override
                                        public void run()
                                        {
                                                setSpaceForIcon(iconResourceId);
                                                iv_meterImg.setImageResource(iconResourceId);
                                        }
                                });
                        }

                        else
                        {
                                setSpaceForIcon(IconResourceId);
                                iv_meterImg.setImageResource(IconResourceId);
                        }
                }
        }

        /**
         * Decodes only the bitmap's bounds to get its height, without allocating pixels. It then
         * sets a bottom margin of about 38% of that height on the icon's margin holder. For a 100
         * px tall icon this is about 38 px, since the int cast truncates.
         */
        private void setSpaceForIcon(int iconResId)
        {

                // get height only, without decoding the bitmap
                BitmapFactory.Options dimensions = new BitmapFactory.Options();
                dimensions.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(getResources(), iconResId, dimensions);
                int imgHeight = dimensions.outHeight;

                // set margins
                LinearLayout ll = ((LinearLayout) containerView.findViewById(R.id.ll_margin_for_icon));
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll.getLayoutParams();
                params.setMargins(0, 0, 0, (int) (imgHeight * (1 - percentOfIconAboveLine)));
                ll.setLayoutParams(params);

        }

        /**
         * Forwards the range to whichever meter views exist. Before onCreateView both are null,
         * and the range is not stored anywhere in this fragment.
         */
        public void setMeterRanges(float min, float max, boolean repaint)
        {
                if(meterAnalogView != null)
                {
                        meterAnalogView.setMeterRanges(min, max, repaint);
                }
                if(meterBarView != null)
                {
                        meterBarView.setMeterRanges(min, max, repaint);
                }
        }

        /**
         * establish communication with the containing fragment
         * 
         * @param ContainerFragment
         *                the fragment containing this meter fragment
         */
        void setMeterRequestListener(Fragment ContainerFragment)
        {
                // Throws ClassCastException if the given fragment does not implement
                // OnMeterRequestListener.
                mListener = (OnMeterRequestListener) ContainerFragment;
        }

        public int pxToDp(int px)
        {
                // Scales by the display density and rounds to the nearest int: at density 1.5, 7
                // becomes (int)(10.5 + 0.5) = 11.
                return (int) (px * ScreenDensity + 0.5f);
        }

        /**
         * Applies a MeterInfo in one call: name, unit, value, the range without a repaint, the
         * icon that matches isLarge (posted), the size layout and the given type, then shows the
         * meter. A null or dummy MeterInfo hides the meter instead. The size and type calls touch
         * views directly, so onCreateView must already have run.
         */
        public void setFragmentParams(MeterInfo meterInfo, E_meterType meterType)
        {
                if(meterInfo != null && !meterInfo.isDummyMeter())
                {
                        setMeterName(meterInfo.sensorName);
                        setMeterUnit(meterInfo.sensorUnit);
                        setMeterValue(meterInfo.currentVal);
                        setMeterRanges(meterInfo.getMinPossibleVal(), meterInfo.getMaxPossibleVal(), false);
                        if(meterInfo.isLarge)
                                setMeterImg(meterInfo.iconResId_large, true);
                        else
                                setMeterImg(meterInfo.iconResId_small, true);
                        if(meterInfo.isLarge)
                                changeMeterAccordingToSize(E_meterSizes.large);
                        else
                                changeMeterAccordingToSize(E_meterSizes.small);
                        MeterFragment.this.switchMeterType(meterType);
                        setVisibility(true);
                }
                else
                {
                        setVisibility(false);
                }
        }

}
