package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import com.talvatra.lab_mate.EnumExperimentRate;
import fourier.milab.numberPicker.NumberPicker;
import java.util.ArrayList;

public class CHomeWindow extends CMultiLabWindow {

    /**
     * Experiment setup dialog with auto sampling, trigger and manual sampling tabs. Each tab
     * enables its own Go button from its own inputs.
     */
    class ExpSetupDialog extends Dialog
            implements NumberPicker.OnValueChangeListener, AdapterView.OnItemSelectedListener {

        private View m_manualSamplingView;
        private View m_triggerSamplingView;


        SpinnerWithTitle m_AutoSamplingXaxisMesurementSpinner = new SpinnerWithTitle();
        private SpinnerWithTitle m_ManualSamplingXaxisMesurementSpinner = new SpinnerWithTitle();

        enConfigurationMode m_configurationMode = enConfigurationMode.e_autoSampling;

        CRateDuration m_rateDuration;
        CRateDuration m_triggerRateDuration;

        private EditText m_triggerBeforeAboveValue;
        private Spinner m_above_below_spinner;
        Spinner m_triggerNamesSpinner;

        private Switch mPredictSwitchView = null;
        private Switch m_ManualPlotSwitchView = null;
        private EditText m_ManualPlotNameEditText = null;
        private EditText m_ManualPlotUnitEditText = null;
        private boolean m_isManualPlotNameEmpty = true;
        private boolean m_isManualPlotUnitEmpty = true;

        private View m_ManualSamplingGoButtonView = null;

        private boolean isPredictionSupported() {
            return m_mainWindow.homeWin.isPredictionSupported();
        }

        /**
         * Selects the entry matching the chosen x-axis measurement. Index 0 is the leading entry
         * added by fillXaxisMeasurementsSpinner, used when nothing is chosen or the choice is not
         * among the participating sensors.
         */
        private void updateSelectedXaxis(SpinnerWithTitle spinner) {
            SensorSpinnerInfo ssi = CHomeWindow.getChosenXaxisMeasurement();
            boolean noSelection = true;
            if (ssi != null) {
                for (int spinnerItemIndex = 0; spinnerItemIndex < m_ExperimentParticipatingViews.size(); ++spinnerItemIndex) {
                    if (m_ExperimentParticipatingViews.get(spinnerItemIndex).equals(CHomeWindow.getChosenXaxisMeasurement())) {
                        spinner.m_Spinner.setSelection(spinnerItemIndex + 1);// +1 due to the first item which is added in fillXaxisMeasurementsSpinner()
                        noSelection = false;
                        break;
                    }
                }
            }
            if (noSelection)
                spinner.m_Spinner.setSelection(0);
        }

        /**
         * Duration follows this dialog's m_configurationMode. Rate and rate text follow the outer
         * m_lastConfigurationMode. Manual and event-based modes fall to the trigger picker here.
         */
        int getExpDurationInSeconds() {
            switch (m_configurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    return m_rateDuration.getExpDurationVal();

                default:
                    return m_triggerRateDuration.getExpDurationVal();
            }
        }

        AlertDialog createPleaseChooseSensorDialog(String message) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_mainWindow);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setNeutralButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // create alert dialog
            return alertDialogBuilder.create();
        }

        /**
         * Manual sampling has no rate picker, so its rate comes from getManualSamplingRate(). The
         * event-based mode falls through to the trigger picker.
         */
        private EnumExperimentRate getExperimentRate() {
            switch (CHomeWindow.this.m_lastConfigurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    return m_rateDuration.mPickerRate;

                case e_manualSampling:
                    return getManualSamplingRate();

                case e_triggering:
                default:
                    return m_triggerRateDuration.mPickerRate;
            }
        }

        /**
         * Manual sampling shows the localized "Manual" label instead of a rate.
         */
        String getRateString() {
            switch (CHomeWindow.this.m_lastConfigurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    return m_rateDuration.getRateString();

                case e_manualSampling:
                    return getResources().getString(R.string.Manual);

                case e_triggering:
                default:
                    return m_triggerRateDuration.getRateString();
            }
        }

        float m_triggerChosenValue = -1; // -1: not yet chosen

        private void initTriggerTabContent(View rootView) {
            {
                m_triggerBeforeAboveValue = (EditText) rootView.findViewById(R.id.triggerValueEditText);
                m_triggerBeforeAboveValue.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        m_triggerSamplingView.findViewById(R.id.goButton)
                                .setEnabled(shouldEnableGoButton(enConfigurationMode.e_triggering));
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // The value is parsed only once, at init. A comma is accepted as the decimal
                // separator, so "2,5" gives 2.5. Empty text leaves -1. The watcher above only
                // re-evaluates the Go button and does not reparse.
                String triggerValueStr = m_triggerBeforeAboveValue.getText().toString();
                if (triggerValueStr.length() > 0) {
                    try {
                        m_triggerChosenValue = Float.parseFloat(triggerValueStr.replace(',', '.'));
                    } catch (NumberFormatException e) {
                        // The watcher is already attached, so this reset also re-evaluates the
                        // trigger Go button.
                        m_triggerBeforeAboveValue.setText("0");
                        m_triggerChosenValue = 0;
                    }
                }

                m_above_below_spinner = (Spinner) rootView.findViewById(R.id.spinner_trigger_above_below);
                // The order is fixed: index 0 is Below and index 1 is Above.
                final String[] spinnerItems = {getResources().getString(R.string.Below), getResources().getString(R.string.Above)};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_item, spinnerItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_above_below_spinner.setAdapter(adapter);
            }

            m_triggerNamesSpinner = (Spinner) rootView.findViewById(R.id.dialog_Spinner_trigger_SensorName);
            m_triggerNamesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The prompt is cleared once a sensor is picked, and the Go button is
                    // recomputed for the trigger tab.
                    m_triggerNamesSpinner.setPrompt("");
                    m_triggerSamplingView.findViewById(R.id.goButton)
                            .setEnabled(shouldEnableGoButton(enConfigurationMode.e_triggering));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // With no sensor chosen, the prompt is restored and Go stays disabled,
                    // regardless of the trigger value.
                    m_triggerNamesSpinner.setPrompt(getResources().getString(R.string.choose_sensor));
                    m_triggerSamplingView.findViewById(R.id.goButton).setEnabled(false);
                }
            });
            fillTriggerNamesSpinner();
            // Default trigger type
            CTriggerInfo.getInstace().setChosenTriggerType(1);
            // Index 0 selects Below.
            m_above_below_spinner.setSelection(0);
        }


        private void initAutoSamplingTabContent(View rootView) {
            m_rateDuration = new CRateDuration(rootView.findViewById(R.id.rateDurationObj));

            mPredictSwitchView = (Switch) rootView.findViewById(R.id.switchPredict);

            m_AutoSamplingXaxisMesurementSpinner.m_Spinner = (NoDefaultSpinner) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinner_view);
            m_AutoSamplingXaxisMesurementSpinner.m_SpinnerTitle = (TextView) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinnerTitleTextView);
            m_AutoSamplingXaxisMesurementSpinner.m_SpinnerTitle.setText(R.string.SelectXaxisTitle);
            // The first entry is Time, which is why updateSelectedXaxis offsets sensor indices by
            // one.
            m_expSetupDialog.fillXaxisMeasurementsSpinner(m_AutoSamplingXaxisMesurementSpinner, R.string.Time);

            // Must run after filling, because the selection index depends on the adapter contents.
            updateSelectedXaxis(m_AutoSamplingXaxisMesurementSpinner);
            m_AutoSamplingXaxisMesurementSpinner.m_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    m_AutoSamplingXaxisMesurementSpinner.m_Spinner.setPrompt("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    m_AutoSamplingXaxisMesurementSpinner.m_Spinner.setPrompt(getResources().getString(R.string.choose_sensor));
                }
            });
        }

        /**
         * No-op: each spinner in this dialog has its own listener.
         */
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }

        private void initManualSamplingTabContent(View rootView) {
            m_ManualSamplingXaxisMesurementSpinner.m_Spinner = (NoDefaultSpinner) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinner_view);
            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle = (TextView) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinnerTitleTextView);
            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle.setText(R.string.SelectXaxisTitle);
            // Here the first entry is SampleNumber instead of Time.
            m_expSetupDialog.fillXaxisMeasurementsSpinner(m_ManualSamplingXaxisMesurementSpinner, R.string.SampleNumber);

            updateSelectedXaxis(m_ManualSamplingXaxisMesurementSpinner);
            m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setPrompt("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setPrompt(getResources().getString(R.string.choose_sensor));
                }
            });
            {
                m_ManualPlotSwitchView = (Switch) rootView.findViewById(R.id.switchManualValues);
                m_ManualPlotNameEditText = (EditText) rootView.findViewById(R.id.ManualXaxisTitle);
                m_ManualPlotUnitEditText = (EditText) rootView.findViewById(R.id.ManualXaxisUnits);
                // The Go button is taken from the dialog's manual sampling view, not from
                // rootView.
                m_ManualSamplingGoButtonView = m_expSetupDialog.m_manualSamplingView.findViewById(R.id.goButton);

                // The color list matches states in order. The second entry uses a negated
                // attribute, meaning "not enabled", so the name and unit text greys out when the
                // switch disables the fields.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                };
                int[] colors = new int[]{
                        getResources().getColor(R.color.spinner_obj_text_color_enabled),
                        getResources().getColor(R.color.spinner_obj_text_color_disabled),
                };
                ColorStateList myColorList = new ColorStateList(states, colors);
                m_ManualPlotNameEditText.setTextColor(myColorList);
                m_ManualPlotUnitEditText.setTextColor(myColorList);

                // Off: the x-axis spinner is shown and Go is always enabled. On: the spinner is
                // hidden but keeps its layout space, and Go needs both a non-blank name and a
                // non-blank unit.
                m_ManualPlotSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        m_ManualPlotNameEditText.setEnabled(isChecked);
                        m_ManualPlotUnitEditText.setEnabled(isChecked);
                        if (isChecked == false) {
                            m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setVisibility(View.VISIBLE);
                            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle.setVisibility(View.VISIBLE);
                            m_ManualSamplingGoButtonView.setEnabled(true);
                        } else {
                            m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setVisibility(View.INVISIBLE);
                            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle.setVisibility(View.INVISIBLE);
                            // Both flags start true, so turning the switch on before typing
                            // anything leaves Go disabled.
                            boolean enableGoButton = (!m_isManualPlotUnitEmpty) && (!m_isManualPlotNameEmpty);
                            m_ManualSamplingGoButtonView.setEnabled(enableGoButton);
                        }
                    }
                });
                m_ManualPlotNameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Trimming makes whitespace-only text count as empty.
                        m_isManualPlotNameEmpty = (s.toString().trim().length() == 0);
                        m_ManualSamplingGoButtonView.setEnabled((!m_isManualPlotUnitEmpty) && (!m_isManualPlotNameEmpty));
                    }
                });
                m_ManualPlotUnitEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        m_isManualPlotUnitEmpty = (s.toString().trim().length() == 0);
                        m_ManualSamplingGoButtonView.setEnabled((!m_isManualPlotUnitEmpty) && (!m_isManualPlotNameEmpty));
                    }
                });
                // A switch only notifies its listener when the checked state actually changes. If
                // the switch is already unchecked, this call does not run the listener, and the
                // fields keep their layout state.
                m_ManualPlotSwitchView.setChecked(false);
            }
        }

        void setDisplayedValuesForRatePickers() {
            // With an empty rate list, both pickers are left untouched. Otherwise each picker
            // index 0..size-1 maps to one rate string, the same for both pickers.
            if (m_rateItems.size() > 0) {
                final String[] rateStrings = new String[m_rateItems.size()];
                m_rateItems.toArray(rateStrings);
                {
                    m_rateDuration.m_ratePickerHolder.getNumberPicker().setMinValue(0);
                    m_rateDuration.m_ratePickerHolder.getNumberPicker().setMaxValue(m_rateItems.size() - 1);
                    m_rateDuration.m_ratePickerHolder.getNumberPicker().setDisplayedValues(rateStrings);
                }
                {
                    m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().setMinValue(0);
                    m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().setMaxValue(m_rateItems.size() - 1);
                    m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().setDisplayedValues(rateStrings);
                }
            }
        }

        void setRateDurationPickers() {
            setDisplayedValuesForRatePickers();

            // The cast truncates toward zero, so an interval of 0.5 s gives 2, and any interval
            // above 1 s gives 0.
            int defaultValIndex = (int) (1 / CMiLabDef.GetExperimentInterval(DEFAULT_RATE).TimeInterval);
            {
                // The default duration grows by 50 seconds per unit of that value. For example, 2
                // gives 1 + 2*50 = 101 seconds, and 0 gives 1 second.
                int defDurationInSec = 1 + (defaultValIndex * 50);
                {
                    // The auto and trigger pickers get the same limits and the same initial
                    // parameters, so both tabs start from the same rate and duration.
                    m_expSetupDialog.m_rateDuration.setDurationPickersMaxValues(59, 59, 999);
                    m_expSetupDialog.m_rateDuration.setParamsAtInit(DEFAULT_RATE, 50, 0, 0, defDurationInSec);
                }
                {
                    m_expSetupDialog.m_triggerRateDuration.setDurationPickersMaxValues(59, 59, 999);
                    m_expSetupDialog.m_triggerRateDuration.setParamsAtInit(DEFAULT_RATE, 50, 0, 0, defDurationInSec);
                }
            }
        }
    }


    //############### CHomeWindow class data members###########
    public final static EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND; // 25 Hz
    public ExpSetupDialog m_expSetupDialog;
    /**
     * Sensors in spinner order. Sensor i appears at spinner position i + 1.
     */
    ArrayList<SensorSpinnerInfo> m_ExperimentParticipatingViews = new ArrayList<>();

    private class SpinnerWithTitle {
        NoDefaultSpinner m_Spinner;
        TextView m_SpinnerTitle;
    }

    /**
     * Drives which picker supplies the rate and rate text in ExpSetupDialog.
     */
    private enConfigurationMode m_lastConfigurationMode = enConfigurationMode.e_autoSampling;

    public enum enConfigurationMode {
        e_autoSampling,
        e_triggering,
        e_manualSampling,
        e_event_based_time_measuring,
        e_autoSamplingPrediction,
    }

    CMainWindow m_mainWindow;
    /**
     * Shared rate labels for both rate pickers. The picker value is the list position.
     */
    ArrayList<String> m_rateItems = new ArrayList<String>();

}
