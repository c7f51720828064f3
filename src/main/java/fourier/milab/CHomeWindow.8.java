package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.talvatra.lab_mate.EnumExperimentRate;
import fourier.milab.numberPicker.NumberPicker;
import java.util.ArrayList;

public class CHomeWindow extends CMultiLabWindow{
    /**
     * Used when the rate picker has no displayed values.
     */
    public static final EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    ArrayList<SensorSpinnerInfo> m_sensorsThatHaveTrigger = new ArrayList<SensorSpinnerInfo>();
    ArrayList<SensorSpinnerInfo> m_ExperimentParticipatingViews = new ArrayList<>();

    CMainWindow m_mainWindow;

    public enum enConfigurationMode {
        e_autoSampling,
        e_triggering,
        e_manualSampling,
        e_event_based_time_measuring,
        e_autoSamplingPrediction
    }

    private class SpinnerWithTitle{
        NoDefaultSpinner m_Spinner;
        TextView m_SpinnerTitle;
    }



    /**
     * Experiment setup dialog. It reacts to rate and duration picker changes and to first-step
     * spinner selections, and it gates the go button per configuration mode.
     */
    class ExpSetupDialog extends Dialog implements
            NumberPicker.OnValueChangeListener,
            AdapterView.OnItemSelectedListener{

        class MyAdapter extends ArrayAdapter<String> {
            MyAdapter (Context ctx, int txtViewResourceId,
                              String[] objects) {
                super(ctx, txtViewResourceId, objects);
            }
            @Override
            public View getView(int position, View cnvtView, ViewGroup prnt) {
                return super.getView(position, cnvtView, prnt);
            }

        }

        /**
         * The dialog opens in auto-sampling mode unless set otherwise.
         */
        enConfigurationMode m_configurationMode = enConfigurationMode.e_autoSampling;

        private NoDefaultSpinner m_eventStep1Spinner;

        private View m_autoSamplingView, m_triggerSamplingView, m_manualSamplingView;
        private boolean mIsPredictionSupported=true;
        private Switch mPredictSwitchView = null;


        private Switch m_ManualPlotSwitchView = null;
        private EditText m_ManualPlotNameEditText = null;
        private EditText m_ManualPlotUnitEditText = null;

        /**
         * Builds the photogate mode from the selected first step and that step's unit. Returns an
         * empty string before the spinner is set up or when the selection matches none of Time,
         * Velocity or Acceleration.
         */
        String getPhotogateMode(){
            if (m_eventStep1Spinner != null) {
                String firstStep = (String) m_eventStep1Spinner.getSelectedItem();
                if (firstStep.compareTo(getResources().getString(R.string.Time)) == 0)
                    return getResources().getString(R.string.PhotoGate) + " " + firstStep+ " " +  getResources().getString(R.string.s);
                else if (firstStep.compareTo(getResources().getString(R.string.Velocity)) == 0)
                    return getResources().getString(R.string.PhotoGate) + " " + firstStep + " " +  getResources().getString(R.string.unit_meter_sec);
                else if (firstStep.compareTo(getResources().getString(R.string.Acceleration)) == 0)
                    return getResources().getString(R.string.PhotoGate) + " " + firstStep + " " +  getResources().getString(R.string.unit_meter_sec_2);
            }
            return "";
        }


        Switch getPredictionSwitchView(){return mPredictSwitchView;}

        /**
         * The three manual-plot getters need their views assigned first, because each field starts
         * out null.
         */
        boolean getIsManualPlotSwitchChecked(){return m_ManualPlotSwitchView.isChecked();}
        String getManualPlotName(){return m_ManualPlotNameEditText.getText().toString();}
        String getManualPlotUnits(){return m_ManualPlotUnitEditText.getText().toString();}



        private void initEventTabContent(View fragV){
            m_eventStep1Spinner = (NoDefaultSpinner)fragV.findViewById(R.id.first_step_spinner);
            /*fill first step spinner*/
            ArrayList<String> firstStepSpinnerElements = new ArrayList<>();
            firstStepSpinnerElements.add(m_mainWindow.getResources().getString(R.string.Time));
            firstStepSpinnerElements.add(m_mainWindow.getResources().getString(R.string.Velocity));
            firstStepSpinnerElements.add(m_mainWindow.getResources().getString(R.string.Acceleration));
            ArrayAdapter<String> firstAdapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_for_event_based_item, firstStepSpinnerElements);
            firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_eventStep1Spinner.setAdapter(firstAdapter);
            // Time is selected from the start, so getPhotogateMode has a value before the user
            // chooses anything.
            m_eventStep1Spinner.setSelection(0);
            // Selection changes are handled by this dialog's onItemSelected.
            m_eventStep1Spinner.setOnItemSelectedListener(this);

            ArrayList<String> firstStepSpinnerElements2 = new ArrayList<>();
            firstStepSpinnerElements2.add(m_mainWindow.getResources().getString(R.string.At_one_gate));
            firstStepSpinnerElements2.add(m_mainWindow.getResources().getString(R.string.Between_gates));
            firstStepSpinnerElements2.add(m_mainWindow.getResources().getString(R.string.Pendulum));
            String sSpinnerItems[] = new String[firstStepSpinnerElements2.size()];
            firstStepSpinnerElements2.toArray(sSpinnerItems);
            MyAdapter adapter = new MyAdapter(getContext(), R.layout.my_simple_spinner_for_event_based_item, sSpinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        CRateDuration m_rateDuration;
        // used for calculation when configuration mode is triggering.
        CRateDuration m_triggerRateDuration;

        // Text edit components of the triggering mode.
        private EditText m_triggerBeforeAboveValue;

        // Spinner that holds the trigger names.
        Spinner m_triggerNamesSpinner;

        /**
         * @return true if the experiment of the given mode can be started with the current settings
         */
        boolean shouldEnableGoButton(enConfigurationMode mode){
            switch (mode){
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    // The cast truncates toward zero. A duration times rate below 1 gives 0, which
                    // keeps the go button disabled.
                    return (int) (m_rateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(m_rateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[m_rateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) > 0;
                case e_triggering:
                    if ((int) (m_triggerRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) > 0){
                        // a trigger sensor and a trigger value must be chosen
                        String triggerName = (String) m_triggerNamesSpinner.getSelectedItem();
                        // Triggering needs a non-empty trigger sensor name and a non-empty trigger
                        // value, on top of a non-zero sample count.
                        if (triggerName != null && triggerName.length() > 0 && m_triggerBeforeAboveValue.getText().length() > 0){
                            return true;
                        }
                    }
                    return false;
                case e_manualSampling:
                case e_event_based_time_measuring:
                    return true;
                default:
                    return false;
            }
        }

        void initDialogAppearance() {
            mIsPredictionSupported = isPredictionSupported();

            if (!mIsPredictionSupported){
                // The switch is unchecked before it is disabled, so prediction cannot stay on
                // where it is unsupported. The switch must already be assigned.
                mPredictSwitchView.setChecked(false);
                mPredictSwitchView.setEnabled(false);
            }
        }

        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            String expRate = Integer.toString(newVal);
            // Both auto-sampling modes share m_rateDuration. Triggering has its own holder, so its
            // pickers keep separate values.
            CRateDuration currentRateDuration = null;
            if (m_configurationMode == enConfigurationMode.e_autoSampling || m_configurationMode == enConfigurationMode.e_autoSamplingPrediction) {
                currentRateDuration = m_rateDuration;
            } else if (m_configurationMode == enConfigurationMode.e_triggering) {
                currentRateDuration = m_triggerRateDuration;
            }
            // The maximum duration is split into hours, minutes and seconds. For example, 3725 s
            // gives maxSeconds = 5, 3725 % 3600 = 125, so maxMinutes = (125 - 5) / 60 = 2 and
            // maxHours = (3725 - 120 - 5) / 3600 = 1, which is 1:02:05.
            int maxSeconds = currentRateDuration.getMaxSecondsForCurrExp()%60;
            int maxMinutes = currentRateDuration.getMaxSecondsForCurrExp()%3600;
            maxMinutes = (maxMinutes - maxSeconds)/60;
            int maxHours = (currentRateDuration.getMaxSecondsForCurrExp() - (maxMinutes*60) - maxSeconds)/3600 ;

            // The picker's parent is cast to FrameLayout, so each duration or rate picker must sit
            // directly in one. Its content description carries the new value as text for
            // accessibility.
            if ((picker == currentRateDuration.m_hoursPickerHolder.getNumberPicker())
                    || (picker == currentRateDuration.m_minutesPickerHolder.getNumberPicker())
                    || (picker == currentRateDuration.m_secondsPickerHolder.getNumberPicker())
                    || (picker == currentRateDuration.m_ratePickerHolder.getNumberPicker())){
                ((FrameLayout)picker.getParent()).setContentDescription(expRate);
            }

            View defaultButtonContainer = null;
            if (picker==currentRateDuration.m_secondsPickerHolder.getNumberPicker()){
                if (currentRateDuration.m_hoursPickerHolder.getNumberPicker().getValue() == maxHours) {
                    // At the top hour, seconds above maxSeconds would push the total past the
                    // limit, so the minutes cap drops by one. The maxMinutes check keeps the cap
                    // from becoming -1.
                    if ( (currentRateDuration.m_secondsPickerHolder.getNumberPicker().getValue() > maxSeconds) && (maxMinutes != 0)) {
                        currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(maxMinutes-1);
                    }
                    else{
                        currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(maxMinutes);
                    }
                }
                else{
                    currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(59);
                }

                // At the top minute, seconds above maxSeconds allow one hour less. The hour cap is
                // lowered only when maxHours is non-zero, so it never becomes -1.
                if (currentRateDuration.m_minutesPickerHolder.getNumberPicker().getValue() == maxMinutes ){
                    if(currentRateDuration.m_secondsPickerHolder.getNumberPicker().getValue() <= maxSeconds){
                        currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours);
                    }else{
                        if (maxHours != 0) {
                            currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours - 1);
                        }
                    }

                }
            }
            else if (picker==currentRateDuration.m_minutesPickerHolder.getNumberPicker()){
                // Hours may reach maxHours only while minutes and seconds together stay within the
                // remainder of the limit.
                if (currentRateDuration.m_minutesPickerHolder.getNumberPicker().getValue() > maxMinutes ||
                       (currentRateDuration.m_minutesPickerHolder.getNumberPicker().getValue() == maxMinutes && currentRateDuration.m_secondsPickerHolder.getNumberPicker().getValue() > maxSeconds && maxHours != 0)){
                    currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours-1);
                }else{
                    currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours);
                }
            }
            else if (picker==currentRateDuration.m_hoursPickerHolder.getNumberPicker()){
                // Below the top hour, minutes get their full 0-59 range again. At the top hour the
                // cap set elsewhere is left unchanged.
                if(currentRateDuration.m_hoursPickerHolder.getNumberPicker().getValue() < maxHours ){
                    currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(59);
                }

            }else if (picker==currentRateDuration.m_ratePickerHolder.getNumberPicker()){
                // A new rate changes the longest allowed duration, so the caps of all duration
                // pickers are recomputed from it.
                currentRateDuration.setMaxOfDurationPickers(getMaxSecondsForCurrentRate(getRateEnum(currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[currentRateDuration.m_ratePickerHolder.getNumberPicker().getValue()])),false);


            }

            // One sample is counted at each end of the duration. For example, 10 s at 25 samples
            // per second gives 10 * 25 + 1 = 251 samples.
            int samplesNum = (int) (currentRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[currentRateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) + 1;
            //Do accessibility changes
            currentRateDuration.updateSamplesValueTextView(samplesNum);

            // After every picker change, the enabled state of the current mode's go button is
            // recomputed. In event-based mode no button is looked up, so nothing changes.
            switch (m_configurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    defaultButtonContainer = m_autoSamplingView.findViewById(R.id.goButton);
                    break;
                case e_triggering:
                    defaultButtonContainer = m_triggerSamplingView.findViewById(R.id.goButton);
                    break;
                case e_manualSampling:
                    defaultButtonContainer = m_manualSamplingView.findViewById(R.id.goButton);
                    break;
                default:
                    break;
            }
            if (defaultButtonContainer != null) {
                defaultButtonContainer.setEnabled(shouldEnableGoButton(m_configurationMode));
            }
            setContentDescription(expRate);

        }

        /**
         * Update number of samples and return updated number of samples.
         * @return The new calculated samples num.
         */
        private int updateSamplesNumInRateDuration() {
            CRateDuration currentRateDuration = null;
            if (m_configurationMode == enConfigurationMode.e_autoSampling || m_configurationMode == enConfigurationMode.e_autoSamplingPrediction) {
                currentRateDuration = m_rateDuration;
            } else if (m_configurationMode == enConfigurationMode.e_triggering) {
                currentRateDuration = m_triggerRateDuration;
            }

            // Stays 0 when the mode has no rate/duration holder, and then nothing is updated.
            int sampleRate = 0;
            if (currentRateDuration != null){
                // Without displayed rate values there is nothing to index, so DEFAULT_RATE is used
                // instead. Otherwise the picker's current value indexes its displayed values to
                // get the rate name.
                if (currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues() == null){
                    sampleRate = (int) (currentRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(DEFAULT_RATE)) + 1;
                } else {
                    sampleRate = (int) (currentRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[currentRateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) + 1;
                }
                currentRateDuration.setSamplesNum(sampleRate);
                currentRateDuration.updateSamplesValueTextView(sampleRate);
            }

            return sampleRate;
        }

        private void fillTriggerNamesSpinner(){

            ArrayAdapter<String> firstAdapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_item, getTriggerSensorNames());
            firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_triggerNamesSpinner.setAdapter(firstAdapter);
            // if there are possible triggers

            if (m_triggerNamesSpinner.getAdapter() != null && m_triggerNamesSpinner.getAdapter().getCount()  > 0){
                // default selected item is the first one.
                m_triggerNamesSpinner.setSelection(0);
            }
            else{
                m_triggerNamesSpinner.setPrompt(getResources().getString(R.string.choose_sensor));
            }


        }

        /**
         * The resource id passed as spinnerTitle becomes the first spinner item.
         */
        private void fillXaxisMeasurementsSpinner(SpinnerWithTitle spinerWithTitle, int spinnerTitle){

            ArrayAdapter<String> firstAdapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_item, getExperimetParticipatingViews(spinnerTitle));
            firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinerWithTitle.m_Spinner.setAdapter(firstAdapter);

        }
        /**
         * return sensor names that have trigger
         * @return
         */
        private ArrayList<String> getTriggerSensorNames(){
            // go through all chosen sensors and check which has trigger.
            ArrayList<String> triggersArrayList = new ArrayList<String>();
            // One name per entry in m_sensorsThatHaveTrigger, in the same order, so a spinner
            // position matches a list index.
            for (int position = 0;position < m_sensorsThatHaveTrigger.size();position++){
                triggersArrayList.add(m_sensorsThatHaveTrigger.get(position).getSensorName());
            }
            return triggersArrayList;
        }

        /**
         * return the spinner title followed by the participating sensor views
         * @return
         */
        private ArrayList<String> getExperimetParticipatingViews(int spinnerTitle){
            ArrayList<String> viewsArrayList = new ArrayList<String>();
            // The title occupies position 0, so sensor entries start at position 1.
            viewsArrayList.add(getResources().getString(spinnerTitle));
            // Sensor entries are listed only when more than one view participates. With zero or
            // one, the list holds just the title at index 0.
            if (m_ExperimentParticipatingViews.size() > 1) {
                for (int position = 0; position < m_ExperimentParticipatingViews.size(); position++) {
                    viewsArrayList.add(m_ExperimentParticipatingViews.get(position).getSensorName() + ", " + m_ExperimentParticipatingViews.get(position).getSensorViewName());
                }
            }
            return viewsArrayList;
        }

        void showDistanceNotEnteredDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(getResources().getString(R.string.you_must_enter_a_distance));
            builder.show();
        }

        void showWidthNotEnteredDialog() {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

            builder.setMessage(getResources().getString(R.string.you_must_enter_a_width));
            builder.show();
        }
    }


}
