package fourier.milab;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import fourier.milab.numberPicker.NumberPicker;
import fourier.milab.numberPicker.NumberPickerHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class CHomeWindow extends CMultiLabWindow {

    public enum enConfigurationMode {
        e_autoSampling,
        e_triggering,
        e_manualSampling,
        e_event_based_time_measuring,
        e_autoSamplingPrediction
    }

    /**
     * Serializable, so records can be written with Java serialization.
     */
    static class CLegendRecord implements Serializable {

        int m_branchKey;
        int m_plotColor;
        boolean m_isEnabled;

        CLegendRecord(int aBranchKey, int aColor, boolean aIsEnabled) {
            this.m_branchKey = -1;
            this.m_branchKey = aBranchKey;
            this.m_isEnabled = aIsEnabled;
            this.m_plotColor = aColor;
        }
    }

    private class SpinnerWithTitle {

        NoDefaultSpinner m_Spinner;
        TextView        m_SpinnerTitle;

        SpinnerWithTitle() {
        }
    }

    /**
     * Rate used by CRateDuration until a rate is stored from the list.
     */
    public static final EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;

    ArrayList<String> m_rateItems = new ArrayList<String>();


    CMainWindow m_mainWindow;

    class ExpSetupDialog extends Dialog implements NumberPicker.OnValueChangeListener, AdapterView.OnItemSelectedListener {

        ExpSetupDialog(Context context) {
            super(context);
        }

        class MyAdapter extends ArrayAdapter<String> {

            MyAdapter(Context context, int textViewResourceId, String[] objects) {
                super(context, textViewResourceId, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result=super.getView(position, convertView, parent);

                return(result);
            }
        }

        /************* CRateDuration **********************
         *     This class holds all values of exp duration parameters
         ****************************************/
        class CRateDuration {
            private int mSamplesNum;
            /**
             * -1 means no rate index has been stored yet. mPickerRate keeps DEFAULT_RATE until
             * then.
             */
            private int mPickerRateIndex = -1;
            private EnumExperimentRate mPickerRate = DEFAULT_RATE;
            private int mPickerSeconds, mPickerMinutes, mPickerHours;
            /**
             * Stays 0 until setMaxOfDurationPickers is called.
             */
            private int mMaxSecondsForCurrExp = 0;

            private int mExpDurationInSeconds = 0;

            private TextView mSamplesValueTextView = null;

            private final static int SEC_IN_HOUR = 3600, SEC_IN_MIN = 60;
            //the three picker holders must have different ids - since there are used by three
            //different NumberPickers
            private NumberPickerHolder m_minutesPickerHolder, m_secondsPickerHolder, m_hoursPickerHolder;
            private NumberPickerHolder m_ratePickerHolder;

            private TextView m_RateValueTextView;

            private TextView m_TimeTextsHours;
            private TextView m_TimeTextsMinutes;
            private TextView m_TimeTextsSeconds;

            /**
             * Switches between editable pickers and read-only text. When disabled, the texts show
             * the stored fields, which can differ from the pickers until
             * calcExperimentDurationInSeconds(true) runs.
             */
            public void setEnabled(boolean aIsEnabled) {

                m_hoursPickerHolder.getNumberPicker().setEnabled(aIsEnabled);
                m_minutesPickerHolder.getNumberPicker().setEnabled(aIsEnabled);
                m_secondsPickerHolder.getNumberPicker().setEnabled(aIsEnabled);

                m_ratePickerHolder.getNumberPicker().setEnabled(aIsEnabled);

                if (!aIsEnabled) {
                    m_TimeTextsHours.setText(String.format(Locale.getDefault(), "%d", mPickerHours));
                    m_TimeTextsMinutes.setText(String.format(Locale.getDefault(), "%d", mPickerMinutes));
                    m_TimeTextsSeconds.setText(String.format(Locale.getDefault(), "%d", mPickerSeconds));

                    updateSamplesValueTextView(getSamplesNum());
                    m_RateValueTextView.setText(getRateString());

                }

                // The text views are hidden while the pickers are enabled and shown while they are
                // disabled.
                int aVis = aIsEnabled ? View.INVISIBLE : View.VISIBLE;
                m_TimeTextsHours.setVisibility(aVis);
                m_TimeTextsMinutes.setVisibility(aVis);
                m_TimeTextsSeconds.setVisibility(aVis);

                m_RateValueTextView.setVisibility(aVis);

            }

            /**
             * All four pickers report their changes to the enclosing ExpSetupDialog.
             */
            CRateDuration(View anOuterView) {

                m_RateValueTextView = (TextView) anOuterView.findViewById(R.id.rateValueTextView);

                m_TimeTextsHours = (TextView) anOuterView.findViewById(R.id.hoursValueTextView);
                m_TimeTextsMinutes = (TextView) anOuterView.findViewById(R.id.minutesValueTextView);
                m_TimeTextsSeconds = (TextView) anOuterView.findViewById(R.id.secondsValueTextView);

                mSamplesValueTextView = (TextView) anOuterView.findViewById(R.id.samplesValueTextView);

                m_minutesPickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.minutesPicker);
                m_minutesPickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

                m_secondsPickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.secondsPicker);
                m_secondsPickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

                m_hoursPickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.hoursPicker);
                m_hoursPickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

                m_ratePickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.samplesPerSecondPicker);
                m_ratePickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

            }//CRateDuration(View anOuterView) {

            int getMaxSecondsForCurrExp() {
                return this.mMaxSecondsForCurrExp;
            }

            /**
             * Sets the maximum values of the duration pickers (seconds, minutes, hours) from the maximal
             * experiment duration and, if requested, sets the pickers' values accordingly.
             *
             * @param aMaxSeconds Maximal experiment duration in seconds
             */
            void setMaxOfDurationPickers(int aMaxSeconds, boolean shouldUpdateValues) {
                // Store the full limit before aMaxSeconds is reused below, first as whole minutes
                // and then as whole hours.
                this.mMaxSecondsForCurrExp = aMaxSeconds;

                int hours =0, minutes=0, seconds=0;

                if (shouldUpdateValues) {
                    // Split the limit into picker values, with hours capped at 999. For example,
                    // 3725 s gives 1 h, 2 min, 5 s.
                    hours = Math.min(999, aMaxSeconds / 3600);
                    minutes = (aMaxSeconds - (hours * 3600)) / 60;
                    seconds = aMaxSeconds - (hours * 3600) - (minutes * 60);
                }

                // Each picker's maximum is set before its value, so the value is not checked
                // against an older, smaller maximum. Above 59 the seconds picker spans a full
                // minute. Otherwise the limit itself is the maximum, and also the value, since
                // hours and minutes are then 0.
                if (aMaxSeconds > 59) {
                    m_secondsPickerHolder.getNumberPicker().setMaxValue(59);
                    if (shouldUpdateValues) {
                        m_secondsPickerHolder.getNumberPicker().setValue(seconds);
                    }
                }
                else  {
                    m_secondsPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);

                    if (shouldUpdateValues) {
                        m_secondsPickerHolder.getNumberPicker().setValue(aMaxSeconds);
                    }
                }

                // aMaxSeconds now holds whole minutes: 3725 becomes 62, so the minutes picker is
                // capped at 59 and shows 2.
                aMaxSeconds /= SEC_IN_MIN;
                if (aMaxSeconds > 59) {
                        m_minutesPickerHolder.getNumberPicker().setMaxValue(59);
                    if (shouldUpdateValues) {
                            m_minutesPickerHolder.getNumberPicker().setValue(minutes);
                    }
                }
                else  {
                        m_minutesPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);
                    if (shouldUpdateValues) {
                            m_minutesPickerHolder.getNumberPicker().setValue(aMaxSeconds);
                    }
                }

                // aMaxSeconds now holds whole hours: 62 becomes 1, so the hours picker is capped
                // at 1 and shows 1. At or below 999 hours, this count equals the computed hours
                // value.
                aMaxSeconds /= SEC_IN_MIN;
                if (aMaxSeconds > 999) {
                    m_hoursPickerHolder.getNumberPicker().setMaxValue(999);
                    if (shouldUpdateValues) {
                        m_hoursPickerHolder.getNumberPicker().setValue(hours);
                    }
                }
                else  {
                    m_hoursPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);
                    if (shouldUpdateValues) {
                        m_hoursPickerHolder.getNumberPicker().setValue(aMaxSeconds);
                    }
                }
            }//void setMaxOfDurationPickers(int aMaxSeconds, boolean shouldUpdateValues) {

            void updateSamplesValueTextView(int aSamplesNumber) {
                final String samplesNum = String.format(Locale.getDefault(), "%d", aSamplesNumber);
                mSamplesValueTextView.setText(samplesNum);

            }

            /**
             * Sets the maximum values of the duration pickers (seconds, minutes, hours)
             *
             * @param aMaxSeconds Maximum value of the seconds picker
             * @param aMaxMinutes Maximum value of the minutes picker
             * @param aMaxHours   Maximum value of the hours picker
             */
            void setDurationPickersMaxValues(int aMaxSeconds, int aMaxMinutes, int aMaxHours) {
                m_secondsPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);

                m_minutesPickerHolder.getNumberPicker().setMaxValue(aMaxMinutes);

                m_hoursPickerHolder.getNumberPicker().setMaxValue(aMaxHours);
            }

            void setPickerRateIndex(int aPickerRateIndex) {
                this.mPickerRateIndex = aPickerRateIndex;
                // aPickerRateIndex must be a valid index into m_rateItems. The stored rate is read
                // from the list entry, not from the picker.
                mPickerRate = getRateEnum(m_rateItems.get(mPickerRateIndex));
                m_ratePickerHolder.getNumberPicker().setValue(aPickerRateIndex);
            }

            void setRateEnumNumberPickerVal(EnumExperimentRate aPickerRate)
            {
                // The first entry whose rate matches wins. If none matches, the stored index, the
                // rate and the picker all stay unchanged.
                for(int ii=0; ii<m_rateItems.size(); ++ii) {
                    if (getRateEnum(m_rateItems.get(ii)) == aPickerRate) {
                        this.mPickerRateIndex = ii;
                        this.mPickerRate = aPickerRate;
                        m_ratePickerHolder.getNumberPicker().setValue(mPickerRateIndex);
                        break;
                    }
                }
            }

            /**
             * Sets installation parameter exp rate, duration in seconds, minutes and hours
             *
             * @param aPickerRateEnum  RATE_CODE value
             * @param aPickerSeconds  Duration in sec
             * @param aPickerMinutes  Duration in min
             * @param aPickerHours    Duration in hours
             */
            void setParamsAtInit(EnumExperimentRate aPickerRateEnum,
                                 int aPickerSeconds,
                                 int aPickerMinutes,
                                 int aPickerHours,
                                 int aSamplesNum) {

                // updateAvailableRatesList runs first, ahead of the search of m_rateItems in
                // setRateEnumNumberPickerVal.
                updateAvailableRatesList(null);
                setRateEnumNumberPickerVal(aPickerRateEnum);
                m_secondsPickerHolder.getNumberPicker().setValue(aPickerSeconds);
                m_minutesPickerHolder.getNumberPicker().setValue(aPickerMinutes);
                m_hoursPickerHolder.getNumberPicker().setValue(aPickerHours);

                // The samples count is stored and shown exactly as given, not derived from the
                // rate or duration here.
                setSamplesNum(aSamplesNum);
                updateSamplesValueTextView(aSamplesNum);

                // Copies the picker values just set into the stored fields, so the getters and
                // setEnabled(false) show them.
                this.calcExperimentDurationInSeconds(true);
            }

            public int getPickerSecondsVal() {
                return mPickerSeconds;
            }

            public int getPickerMinutesVal() {
                return mPickerMinutes;
            }

            public int getPickerHoursVal() {
                return mPickerHours;
            }

            int getExpDurationVal() {
                return mExpDurationInSeconds;
            }

            int getSamplesNum() {
                return mSamplesNum;
            }

            void setSamplesNum(int aSamplesNum) {
                this.mSamplesNum = aSamplesNum;
            }

            /**
             * Restores the pickers from the stored fields. The rate picker is left alone while no
             * rate index has been stored (-1).
             */
            void updateNumberPickers() {
                m_hoursPickerHolder.getNumberPicker().setValue(mPickerHours);
                m_minutesPickerHolder.getNumberPicker().setValue(mPickerMinutes);
                m_secondsPickerHolder.getNumberPicker().setValue(mPickerSeconds);

                if (mPickerRateIndex != -1) {
                    m_ratePickerHolder.getNumberPicker().setValue(mPickerRateIndex);
                }

                updateSamplesValueTextView(mSamplesNum);
            }

            /**
             * Converts the current picker rate to string
             *
             * @return String representing the rate
             */
            String getRateString() {
                return getRateStr(mPickerRate);
            }

            /**
             * Calculates the duration in seconds from the duration pickers(hours, minute,seconds)
             * and, if requested, stores the pickers' values and the selected rate
             * @param shouldUpdateFields
             * @return duration in seconds
             */
            int calcExperimentDurationInSeconds(boolean shouldUpdateFields) {
                int hours = m_hoursPickerHolder.getNumberPicker().getValue();
                int minutes = m_minutesPickerHolder.getNumberPicker().getValue();
                int seconds = m_secondsPickerHolder.getNumberPicker().getValue();
                // For example, 1 h, 2 min and 5 s gives 3600 + 120 + 5 = 3725 seconds.
                int seconds_in_duration = hours * 3600 + minutes * 60 + seconds;

                // With false, this only reads the pickers and leaves every stored field unchanged.
                if (shouldUpdateFields == true) {
                    mPickerHours = hours;
                    mPickerMinutes = minutes;
                    mPickerSeconds = seconds;

                    // The rate picker's value is used as an index into m_rateItems, so it must lie
                    // within that list or get() throws.
                    mPickerRateIndex = m_ratePickerHolder.getNumberPicker().getValue();
                    mPickerRate = getRateEnum(m_rateItems.get(mPickerRateIndex));
                    mExpDurationInSeconds = seconds_in_duration;
                }
                return seconds_in_duration;
            }

        } //class CRateDuration

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }//onNothingSelected(AdapterView<?> parent)


        /**
         * Picker changes are not handled here. The stored values change only through
         * calcExperimentDurationInSeconds(true) or the CRateDuration setters.
         */
        @Override
        public void onValueChange(NumberPicker dspPickerRate, int oldVal, int newVal) {

        }//onValueChange(NumberPicker dspPickerRate, int oldVal, int newVal) {

        final CHomeWindow getOuterWindow() {
            return CHomeWindow.this;
        }

    }//class ExpSetupDialog extends Dialog implements NumberPicker.OnValueChangeListener, AdapterView.OnItemSelectedListener {
    /*********************************************/

    enum enStopPlayState {
        e_play,
        e_predict,
        e_stop,
        e_disabled,
        s_stopPending
    }

    class ManualSampleAddNew extends Dialog {
        private float m_NewSampleValue = 0;
        private TextView m_textViewEnterNextValue;
        private EditText m_editTextManualSampleValue;
        private ImageButton m_imageButtonNextSample;

        private boolean m_IsInDisplayedMode = false;
        private boolean m_numberEntered = false;

        private int m_imageViewBgColorEnabled, m_imageViewBgColorDisabled;

        ManualSampleAddNew(Context context) {
            super(context);

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.manual_sampling_new_sample_layout);

            Window dialogWindow = this.getWindow();
            // Without a window, the constructor stops here, before the layout attributes, colours,
            // views and listeners are set up.
            if (dialogWindow == null)
                return;

            WindowManager.LayoutParams mBuilder = dialogWindow.getAttributes();
            // Places the dialog at the bottom centre and dims the content behind it to 0.7.
            mBuilder.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mBuilder.flags |= WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            mBuilder.dimAmount = 0.7f;
            dialogWindow.setAttributes(mBuilder);

            m_imageViewBgColorEnabled = getContext().getResources().getColor(R.color.enter_manual_sample_button_enabled_bg_color);
            m_imageViewBgColorDisabled = getContext().getResources().getColor(R.color.enter_manual_sample_button_disabled_bg_color);

            m_textViewEnterNextValue = (TextView) findViewById(R.id.textViewEnterNextValue);
            m_editTextManualSampleValue = (EditText) findViewById(R.id.editTextManualSampleValue);

            m_imageButtonNextSample = (ImageButton) findViewById(R.id.imageButtonNextSample);

            /* set listener for editText change */
            m_editTextManualSampleValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    boolean aIsEnabled = true;
                    // Surrounding whitespace is ignored. Empty or unparsable text disables the
                    // button.
                    String sampleNewVal = s.toString().trim();
                    if (sampleNewVal.length() != 0) {
                        try {
                            // m_NewSampleValue changes only on a successful parse. After an
                            // invalid entry it keeps the last valid value, but the button is
                            // disabled.
                            m_NewSampleValue = Float.valueOf(sampleNewVal);
                        } catch (java.lang.NumberFormatException nfe) {
                            aIsEnabled = false;
                        }

                    } else {
                        aIsEnabled = false;
                    }

                    // The button is enabled only while the text holds a parsable number, so a
                    // click always adds a freshly parsed value.
                    m_imageButtonNextSample.setEnabled(aIsEnabled);
                    m_imageButtonNextSample.setBackgroundColor(aIsEnabled ? m_imageViewBgColorEnabled : m_imageViewBgColorDisabled);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            m_imageButtonNextSample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_mainWindow.GetGraphWindow().addManualSample(m_NewSampleValue);
                    // Clearing the text runs afterTextChanged with an empty string, which disables
                    // the button again for the next sample.
                    m_editTextManualSampleValue.setText("");
                    // Cleared here because dismiss() closes the dialog. isDialogShown reports this
                    // flag, not the window state.
                    m_IsInDisplayedMode = false;
                    // This stays true until initAfterOpeningNewDialog resets it, so callers can
                    // tell whether a value was entered since then.
                    m_numberEntered = true;

                    dismiss();
                }
            });
        }

        /**
         * The title is built from a string resource with plotName filled in. Passing false hides
         * the dialog rather than dismissing it.
         */
        void showDialog(boolean aIsInDisplayedMode, String plotName) {
            m_IsInDisplayedMode = aIsInDisplayedMode;
            if (m_IsInDisplayedMode) {
                String titleStr = String.format(getContext().getResources().getString(R.string.EnterNextTitleValue), plotName);
                m_textViewEnterNextValue.setText(titleStr);
                show();
                m_editTextManualSampleValue.requestFocus();
            } else
                hide();
        }

        boolean isDialogShown() {
            return m_IsInDisplayedMode;
        }

        boolean isUpdatedWithNewValue() {
            return m_numberEntered;
        }

        void initAfterOpeningNewDialog() {
            m_numberEntered = false;
        }
    }


    public static class SensorSpinnerInfo {

        private final String m_SensorName;
        private final int m_SensorChannel;
        private final EnumSensors m_SensorId;

        private int m_SensorIndex;
        private final String m_SensorViewName;
        private final int m_SensorViewNumber;

        /**
         * Two records are equal when channel, sensor id and view number match. Name, index and
         * view name are ignored. A null or non-SensorSpinnerInfo argument is never equal.
         */
        @Override
        public boolean equals(Object aObj) {
            SensorSpinnerInfo anInfo;
            if (aObj instanceof SensorSpinnerInfo) {
                anInfo = (SensorSpinnerInfo) aObj;
            } else {
                anInfo = null;
            }

            return anInfo != null && anInfo.m_SensorChannel == m_SensorChannel
                    && anInfo.m_SensorId == m_SensorId && anInfo.m_SensorViewNumber == m_SensorViewNumber;
        }

        SensorSpinnerInfo(String aSensorName, int aSensorChannel, EnumSensors aSensorId, int aSensorIndex,
                          String aSensorViewName, int aViewNumber) {
            this.m_SensorName = aSensorName;
            this.m_SensorChannel = aSensorChannel;
            this.m_SensorId = aSensorId;

            this.m_SensorIndex = aSensorIndex;
            this.m_SensorViewName = aSensorViewName;
            this.m_SensorViewNumber = aViewNumber;
        }

        String getSensorName() {
            return m_SensorName;
        }

        public EnumSensors getSensorId() {
            return m_SensorId;
        }

        public int getSensorIndex() {
            return m_SensorIndex;
        }

        String getSensorViewName() {
            return this.m_SensorViewName;
        }


    }//class SensorSpinnerInfo {
}//public class CHomeWindow extends CMultiLabWindow {
