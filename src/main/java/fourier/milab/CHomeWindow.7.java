package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import fourier.milab.numberPicker.NumberPicker;

import java.io.Serializable;
import java.util.ArrayList;

public class CHomeWindow extends CMultiLabWindow {

    /**
     * e_autoSamplingPrediction is a separate mode from e_autoSampling, used when prediction is on.
     */
    public enum enConfigurationMode {

        e_autoSampling, e_triggering, e_manualSampling, e_event_based_time_measuring, e_autoSamplingPrediction

    }

    /**
     * Keeps a spinner together with its title label, so both can be shown, hidden or renamed
     * together.
     */
    private class SpinnerWithTitle {

        NoDefaultSpinner m_Spinner;
        TextView m_SpinnerTitle;
    }

    /**
     * Serializable so the list of sensors and their chosen views can be passed or saved as one
     * object. serialVersionUID must change if the fields change incompatibly.
     */
    public static class SensorNameAndStatus implements Serializable {

        private static final long serialVersionUID = 1L;
        final String m_sensorName;
        public final int m_sensorChannel;
        public final EnumSensors m_userSensorId;
        public boolean m_isEnabled;
        /**
         * Defaults to no adapter until a generic sensor type is assigned.
         */
        EnumSensorAdapterType m_genericType = EnumSensorAdapterType.e_noAdapter;
        EnumSensors m_genericSensorId = null;
        /**
         * Starts empty rather than null, so callers can add views without a null check.
         */
        public ArrayList<Short> m_selectedViews = new ArrayList<>();

        SensorParameters m_SensorParameters = null;

        final short m_sensorType;

        SensorNameAndStatus(String name, int channel, EnumSensors genericSensorId, EnumSensors userSensorId) {
            m_sensorName = name;
            m_sensorChannel = channel;
            m_userSensorId = userSensorId;
            m_genericSensorId = genericSensorId;

            // A null lookup leaves m_SensorParameters null and marks m_sensorType as -1, so
            // callers must not assume parameters exist.
            m_SensorParameters = LabmatesHandler.getSensorInfo(userSensorId);
            if (m_SensorParameters != null) {
                m_sensorType = m_SensorParameters.getSensorType();
            }
            else {
                m_sensorType = -1;
            }

        }

    }
    CMainWindow m_mainWindow;
    public ExpSetupDialog m_expSetupDialog;

    /**
     * PlayShouldBeEnabled is the value for no blocking reason; every other value names why Play
     * stays disabled.
     */
    private enum EnPlayDissableReasons {
        PlayShouldBeEnabled, PlayDisabledReason_NoEnabledSensor, PlayDisabledReason_GpsSampleNotAvilableYet,
        PlayDisabledReason_NotEnoughMemoryForExperiment, PlayDisabledReason_EmptySensorIsEnabled,
        PlayDisabledReason_PendingSaves, PlayDisabledReason_Rate_NumberOfActiveSensorsNotAllowed,
        PlayDisabledReason_Rate_InternalSensorNotAllowed,
        PlayDisabledReason_Rate_NoIntersectionExists,
        playDisabledReasonTriggerSensorNotEnabledInTriggeredRun,
        playDisabledNotOnlyPhotoGatesEnabledInPhotogateRun,
        PlayDisabledReason_InvalidDurationTime, playDisabledMicrophoneAndCameraEnabled,
        playDisabledInternalHeartRateAndCameraEnabled,
        playDisabledUnsupportedPredictionSensorInPredictionMode
    }

    class ExpSetupDialog extends Dialog implements NumberPicker.OnValueChangeListener,
            AdapterView.OnItemSelectedListener {

        private View m_autoSamplingView;
        private View m_eventBasedSamplingView;
        private View m_manualSamplingView;
        private View m_triggerSamplingView;
        private TabHost m_tabsContainer;
        private NoDefaultSpinner m_eventStep2Spinner;

        private ImageView m_cartImage;
        private TextView m_cartRequirement1;
        private String m_step1ChosenStr;
        String m_photoGateDistance_width;
        CRateDuration m_rateDuration;


        Spinner m_triggerNamesSpinner;

        private EditText m_triggerBeforeAboveValue;
        private Spinner m_above_below_spinner;
        float m_triggerChosenValue = -1;
        private AlertDialog m_triggerNotBetweenDialog;

        CRateDuration m_triggerRateDuration;
        private ImageView m_autoSamplingImageView;
        private ImageView m_triggerImageView;
        private ImageView m_manualSamplingImageView;
        private ImageView m_eventImageView;
        private View m_autoSamplingIndicatorView;
        private View m_triggeringIndicatorView;
        private View m_manualSamplingIndicatorView;
        private View m_eventBasedIndicatorView;

        /**
         * mIsPredictionSupported starts true and mIsPredictionChecked false, so prediction is
         * allowed but off when the dialog opens.
         */
        private boolean mIsPredictionChecked = false;
        private boolean mIsPredictionSupported = true;

        /**
         * @return the mIsPredictionChecked
         */
        public boolean getIsPredictionChecked() {
            return mIsPredictionChecked;
        }

        /**
         * Auto sampling until another tab or mode is chosen.
         */
        enConfigurationMode m_configurationMode = enConfigurationMode.e_autoSampling;

        private NoDefaultSpinner m_eventStep1Spinner;
        SpinnerWithTitle m_AutoSamplingXaxisMesurementSpinner = new SpinnerWithTitle();
        private Switch mPredictSwitchView = null;
        private SpinnerWithTitle m_ManualSamplingXaxisMesurementSpinner = new SpinnerWithTitle();


        private Switch m_ManualPlotSwitchView = null;
        private EditText m_ManualPlotNameEditText = null;
        private EditText m_ManualPlotUnitEditText = null;
        private boolean m_isManualPlotNameEmpty = true;
        private boolean m_isManualPlotUnitEmpty = true;
        private View m_ManualSamplingGoButtonView = null;


        ExpSetupDialog(Context context) {
            super(context);

            // Window features must be requested before setContentView; Android throws if content
            // is already set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.exp_setting_dialog);
        }

        /**
         * Maps the two spinner texts to a timing type by comparing against localized resource
         * strings, so it follows the displayed language rather than fixed keys. Pendulum is
         * recognized only under Time, Collision only under Velocity, and Acceleration accepts only
         * the two gate options.
         */
        CMiLabDef.eTimingTriggerType getTimingTriggerConfigartion() {
            if (((String) m_eventStep1Spinner.getSelectedItem()).compareTo(
                    getResources().getString(R.string.Time)) == 0) {
                if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.At_one_gate)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Between_gates)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Pendulum)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM;
                }
            } else if (((String) m_eventStep1Spinner.getSelectedItem())
                    .compareTo(getResources().getString(R.string.Velocity)) == 0) {

                if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.At_one_gate)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Between_gates)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Collision)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION;
                }

            } else if (((String) m_eventStep1Spinner.getSelectedItem())
                    .compareTo(getResources().getString(R.string.Acceleration)) == 0) {
                if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Between_gates)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.At_one_gate)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATES;
                }
            }
            // Fallback for any combination not matched above, including Pendulum or Collision
            // under the wrong step 1.
            return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE;
        }

        /**
         * Rebuilds the step-2 list for the step-1 item now shown, without waiting for a selection
         * event. It keeps the earlier step-2 choice if it is still offered, otherwise it falls
         * back to the first item.
         */
        void narrowStep2SpinnerChoices() {
            String firstStepSelected = ((String) m_eventStep1Spinner.getSelectedItem());
            String requestedSecondStepSpinnerSelection = ((String) m_eventStep2Spinner
                    .getSelectedItem());
            // Unlike the Velocity and Acceleration branches, this branch leaves m_step1ChosenStr
            // as it was.
            if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Time)) == 0) {
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                // Between_gates is offered only with exactly two photogates. With one, or with
                // three or more, the list holds just At_one_gate plus Pendulum under Time. For
                // example, with two gates under Time the list is At_one_gate, Between_gates,
                // Pendulum.
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.Pendulum));
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);
                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }
                // Time runs need no distance or width, so the field is disabled and its hint and
                // cm label are blanked.
                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(false);
                EditText et = (EditText) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                et.setHint("");
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText("");

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources()
                    .getString(R.string.Velocity)) == 0) {
                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                // Collision is not offered here, although getTimingTriggerConfigartion maps it
                // under Velocity.
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }

                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);
                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Acceleration)) == 0) {
                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }

                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);
                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }


            }
            // Enabled unconditionally once step 2 has a list; it does not check any entered
            // distance or width.
            m_expSetupDialog.m_eventBasedSamplingView.findViewById(R.id.goButton)
                    .setEnabled(true);
        }

        /**
         * One listener handles two spinners. A step-1 value (Time, Velocity, Acceleration)
         * rebuilds the step-2 list. Any other value is treated as a step-2 choice and is read
         * against m_step1ChosenStr. The step-1 names must stay distinct from the step-2 names, or
         * the first three branches would swallow step-2 picks.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            String firstStepSelected = (String) parent.getItemAtPosition(position);
            // Read before setAdapter replaces the list, so the user's earlier step-2 choice can be
            // carried over into the new list.
            String requestedSecondStepSpinnerSelection = ((String) m_eventStep2Spinner
                    .getSelectedItem());
            if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Time)) == 0) {

                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                // Step-2 options for Time: At_one_gate, Between_gates with two photogates, then
                // Pendulum.
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.Pendulum));
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);

                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                // setSelection also reports the step-2 choice through this listener, so the step-2
                // branches below then update the picture and hints.
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }
                // The same blanking as in narrowStep2SpinnerChoices. Velocity and Acceleration
                // re-enable the field below.
                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(false);
                EditText et = (EditText) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                et.setHint("");
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText("");
            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Velocity)) == 0) {
                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);

                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }

                // Velocity needs a length. It is the gap between gates for Between_gates,
                // otherwise the object's width.
                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(true);
                // The hint follows the step-2 item selected before the rebuild, not the one chosen
                // by setSelection just above. If that item was dropped, the hint can differ from
                // what the spinner now shows.
                if (requestedSecondStepSpinnerSelection.compareTo(m_mainWindow.getResources()
                        .getString(R.string.Between_gates)) == 0) {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.distance));

                } else {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.width));
                }
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText(getResources().getString(R.string.unit_cm));

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Acceleration)) == 0) {

                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);

                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }


                // Acceleration always asks for width, whichever gate option is chosen.
                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(true);
                EditText et = (EditText) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                et.setHint(getResources().getString(R.string.width));
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText(getResources().getString(R.string.unit_cm));

            } else if ((m_step1ChosenStr.compareTo(m_mainWindow.getResources().getString(
                    R.string.Time)) == 0)
                    && (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.At_one_gate)) == 0)) {
                // At_one_gate shares one picture for Time, Velocity and Acceleration, each handled
                // in its own branch because the Velocity branch above would otherwise catch it.
                m_cartImage
                        .setImageResource(R.drawable.at_one_gate_time_velocity);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.one_photogate));
            } else if (m_step1ChosenStr.compareTo(m_mainWindow.getResources()
                    .getString(R.string.Velocity)) == 0) {

                // Because this branch takes every step-2 item once Velocity was chosen, the
                // Between_gates and Collision branches below are never reached with Velocity as
                // step 1. Only At_one_gate changes the cart picture here.
                if (firstStepSelected.compareTo(m_mainWindow.getResources()
                        .getString(R.string.Between_gates)) == 0) {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.distance));
                } else {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.width));
                }

                if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                        R.string.At_one_gate)) == 0) {
                    m_cartImage
                            .setImageResource(R.drawable.at_one_gate_time_velocity);
                    m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                            R.string.one_photogate));
                }

            } else if ((m_step1ChosenStr.compareTo(m_mainWindow.getResources().getString(
                    R.string.Acceleration)) == 0)
                    && (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.At_one_gate)) == 0)) {
                m_cartImage
                        .setImageResource(R.drawable.at_one_gate_time_velocity);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.one_photogate));

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Between_gates)) == 0) {
                m_cartImage.setImageResource(R.drawable.between_gates);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.two_photogates));
            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Pendulum)) == 0) {
                m_cartImage.setImageResource(R.drawable.pendulum);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.one_photogate));
            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Collision)) == 0) {
                m_cartImage.setImageResource(R.drawable.collision);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.two_photogates));
            }

        }
    }
}
