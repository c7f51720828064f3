package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorViewParameters;
import fourier.milab.numberPicker.NumberPicker;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import java.util.ArrayList;

/**
 * Home window that owns the experiment setup dialog and the trigger and X-axis selections the
 * dialog records.
 */
public class CHomeWindow extends CMultiLabWindow {
    private AlertDialog alertDialog_cancelPrediction;

    /**
     * Stays null until Go is pressed on the trigger tab. The trigger tab uses it to reselect the
     * previous choice when it is reopened.
     */
    private String m_lastChosenTriggerStr = null;

    CMainWindow m_mainWindow;
    public ExpSetupDialog m_expSetupDialog;

    public enum enConfigurationMode {
        e_autoSampling, e_triggering, e_manualSampling, e_event_based_time_measuring, e_autoSamplingPrediction
    }

    /**
     * Indexed by the trigger names spinner position, so its order must match the spinner's items.
     */
    ArrayList<SensorSpinnerInfo> m_sensorsThatHaveTrigger = new ArrayList<SensorSpinnerInfo>();
    /**
     * Indexed by X-axis spinner position minus one, because the spinner's first entry is the
     * default axis and has no entry here.
     */
    ArrayList<SensorSpinnerInfo> m_ExperimentParticipatingViews = new ArrayList<SensorSpinnerInfo>();

    /**
     * Setup dialog with four tabs sharing one Go listener. Clicking a tab sets
     * m_configurationMode, and Go reads it to pick the rate/duration, the validation and the
     * X-axis spinner.
     */
    class ExpSetupDialog extends Dialog implements NumberPicker.OnValueChangeListener, AdapterView.OnItemSelectedListener {

        CRateDuration m_triggerRateDuration;
        CRateDuration m_rateDuration;

        private View m_triggerSamplingView;
        private View m_autoSamplingView;
        private View m_manualSamplingView;
        private View m_eventBasedSamplingView;
        private TabHost m_tabsContainer;
        private View m_triggeringIndicatorView;

        private ImageView m_triggerImageView;
        private ImageView m_autoSamplingImageView;

        private ImageView m_manualSamplingImageView;

        private ImageView m_eventImageView;
        private ImageView m_cartImage;
        private TextView m_cartRequirement1;
        /**
         * The default matches tab 0, which is shown first, and the initial header colors and icons
         * set while building.
         */
        enConfigurationMode m_configurationMode = enConfigurationMode.e_autoSampling;
        private View m_autoSamplingIndicatorView;

        private View m_manualSamplingIndicatorView;
        private View m_eventBasedIndicatorView;

        private Spinner m_above_below_spinner;
        private EditText m_triggerBeforeAboveValue;

    /*The value that the user expects the trigger to be started with.*/
    float m_triggerChosenValue = -1;
        Spinner m_triggerNamesSpinner;
        /*The X axis measurement chosen for auto sampling.*/
        SpinnerWithTitle m_AutoSamplingXaxisMesurementSpinner = new SpinnerWithTitle();
        /*Prediction switch of the auto sampling tab.*/
        private Switch mPredictSwitchView = null;

        private SpinnerWithTitle m_ManualSamplingXaxisMesurementSpinner = new SpinnerWithTitle();

        private AlertDialog m_triggerNotBetweenDialog;

        private
        NoDefaultSpinner m_eventStep1Spinner;

        private
        NoDefaultSpinner m_eventStep2Spinner;

        String m_photoGateDistance_width;

        //setupDialog related methods
        private void buildSetupDialog() {


        /*
        Create the different tabs premises...*/
            m_autoSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.rate_duration_layout, null, false);
            initAutoSamplingTabContent(m_autoSamplingView);


            m_triggerSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.trigger_sampling_tab_content, null, false);
            // Only this rate/duration object is created here, but Go also uses it for the manual
            // and event-based modes.
            m_triggerRateDuration = new CRateDuration(m_triggerSamplingView.findViewById(R.id.trigger_sampling_rate_duration));

            m_manualSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.manual_sampling, null, false);
            initManualSamplingTabContent(m_manualSamplingView);

            m_eventBasedSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.event_based, null, false);
            m_cartImage = (ImageView) m_eventBasedSamplingView.findViewById(R.id.cartImage);
            m_cartRequirement1 = (TextView) m_eventBasedSamplingView.findViewById(R.id.photoGateLabel_1);

            m_eventStep2Spinner = ((NoDefaultSpinner) m_eventBasedSamplingView.findViewById(R.id.second_step_spinner));
            m_eventStep2Spinner.setOnItemSelectedListener(this);

            // The distance/width field gets the holo edit-text background for every proximate
            // density except 213, which keeps the layout's own background.
            if (CMiLabDef.getProximateDensity(m_mainWindow.getDeviceDensity()) != 213) {
                m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width).setBackground(m_mainWindow.getResources()
                        .getDrawable(R.drawable.my_edit_text_holo_light));
            }

            ((EditText) m_triggerSamplingView.findViewById(R.id.triggerValueEditText)).setIncludeFontPadding(false);
            initTriggerTabContent(m_triggerSamplingView);

            initEventTabContent(m_eventBasedSamplingView);

            // The tab views must be children of the TabHost's tabcontent frame, because
            // setContent(int) looks up the view by id inside that frame.
            FrameLayout tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);

            tabContent.addView(m_autoSamplingView);

            tabContent.addView(m_triggerSamplingView);

            tabContent.addView(m_eventBasedSamplingView);
            tabContent.addView(m_manualSamplingView);

            m_tabsContainer = (TabHost) findViewById(R.id.TabsContainer);
            // setup() must run before any addTab call, since this TabHost is not hosted by a
            // TabActivity.
            m_tabsContainer.setup();
            // The ids must be assigned before the setContent calls below, which find each view by
            // its id.
            m_autoSamplingView.setId(R.id.AUTO_SAMPLING_RATE_DURATION_VIEW_ID);
            m_triggerSamplingView.setId(R.id.TRIGGER_SAMPLING_RATE_DURATION_ID);
            m_manualSamplingView.setId(R.id.MANUAL_SAMPLING_VIEW_ID);
            m_eventBasedSamplingView.setId(R.id.EVENT_TIME_MEASURING_VIEW_ID);

            m_autoSamplingIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);
            ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setText(m_mainWindow.getResources().getString(R.string.Auto_Sampling));
            m_autoSamplingImageView = (ImageView) m_autoSamplingIndicatorView.findViewById(R.id.tabImageView);
            m_autoSamplingImageView.setImageResource(R.drawable.play_btn);

            m_triggeringIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);
            ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setText(m_mainWindow.getResources().getString(R.string.Triggered_Sampling));
            m_triggerImageView = (ImageView) m_triggeringIndicatorView.findViewById(R.id.tabImageView);
            m_triggerImageView.setImageResource(R.drawable.trigger_play);

            m_manualSamplingIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);
            ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setText(m_mainWindow.getResources().getString(R.string.Manual_Sampling));
            m_manualSamplingImageView = (ImageView) m_manualSamplingIndicatorView.findViewById(R.id.tabImageView);
            m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_enabled);

            m_eventBasedIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);


            ((ImageView) m_eventBasedIndicatorView.findViewById(R.id.tabImageView)).setImageResource(R.drawable.event_disable);
            // This header gets no label text here; only its image and color are set.
            m_eventImageView = (ImageView) m_eventBasedIndicatorView.findViewById(R.id.tabImageView);


            ((LinearLayout) findViewById(android.R.id.tabs)).setDividerDrawable(null);

            ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
            ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
            ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
            ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));


            // The order of addTab calls fixes the TabWidget child indices used by the click
            // listeners: 0 auto, 1 trigger, 2 manual, 3 event. The "tab3"/"tab4" tags and the spec
            // variable names do not follow that order.
            TabHost.TabSpec firstTabSpec = m_tabsContainer.newTabSpec("tab1");
            firstTabSpec.setIndicator(m_autoSamplingIndicatorView);
            firstTabSpec.setContent(m_autoSamplingView.getId());
            m_tabsContainer.addTab(firstTabSpec);

            TabHost.TabSpec secondTabSpec = m_tabsContainer.newTabSpec("tab2");
            secondTabSpec.setIndicator(m_triggeringIndicatorView);
            secondTabSpec.setContent(m_triggerSamplingView.getId());
            m_tabsContainer.addTab(secondTabSpec);

            TabHost.TabSpec fourthTabSpec = m_tabsContainer.newTabSpec("tab3");
            fourthTabSpec.setIndicator(m_manualSamplingIndicatorView);
            fourthTabSpec.setContent(m_manualSamplingView.getId());
            m_tabsContainer.addTab(fourthTabSpec);

            TabHost.TabSpec thirdTabSpec = m_tabsContainer.newTabSpec("tab4");
            thirdTabSpec.setIndicator(m_eventBasedIndicatorView);
            thirdTabSpec.setContent(m_eventBasedSamplingView.getId());
            m_tabsContainer.addTab(thirdTabSpec);

            final TextView samplesTV = (TextView) findViewById(R.id.samplesValueTextView);
            ViewTreeObserver vto = samplesTV.getViewTreeObserver();
            // Before the first layout pass the number picker's height is 0. The listener waits for
            // layout, then removes itself so the height is copied only once.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    samplesTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // Makes the samples text as tall as the seconds picker. m_rateDuration must be
                    // assigned by the time layout runs.
                    samplesTV.getLayoutParams().height = m_rateDuration.m_secondsPickerHolder.getNumberPicker().getHeight();
                }
            });
            // Initial icons match the auto sampling tab being selected.
            m_autoSamplingImageView.setImageResource(R.drawable.play_btn);
            m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
            m_triggerImageView.setImageResource(R.drawable.trigger_disable);

            // The switch has already toggled when onClick runs. Only unchecking while the
            // prediction graph is visible asks for confirmation. Checking it does nothing until
            // Go.
            final View.OnClickListener predictSwitch = new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Switch predictSwitch = (Switch) v;
                    boolean bChecked = predictSwitch.isChecked();
                    if (!bChecked)
                        if (m_mainWindow.getPredictionGraphMode() == PredictionGraphViewStateEnum.VISIBLE) {
                            //The user is attempting to cancel prediction.
                            alertDialog_cancelPrediction.show();
                        }
                }
            };

            // Shared by all four Go buttons. Every validation failure shows a dialog and returns
            // before setLastConfigurationMode, so the dialog stays open and the last mode is
            // unchanged.
            final View.OnClickListener goButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CRateDuration rateDurationToUpdate = null;
                    switch (m_configurationMode) {
                        case e_autoSampling:
                        case e_autoSamplingPrediction:// Since there are two different states that auto sampling corresponds to

                            // Prediction vs plain auto sampling is decided here from the switch,
                            // because clicking tab 0 always resets the mode to e_autoSampling.
                            if (mPredictSwitchView.isChecked()) {
                                //Prepare the prediction graph view for the coming experiment.
                                m_mainWindow.getPredictionGraphWindow().removeAllPlots();
                                m_configurationMode = enConfigurationMode.e_autoSamplingPrediction;

                            } else {//When no prediction is required the preparation on the prediction graph is not required.
                                m_mainWindow.cancelPredictionState();
                                m_configurationMode = enConfigurationMode.e_autoSampling;

                            }

                            rateDurationToUpdate = m_rateDuration;


                            break;
                        case e_triggering:
                        case e_event_based_time_measuring:
                        case e_manualSampling:


                            // Trigger, event-based and manual modes all take their duration from
                            // the trigger tab's rate/duration.
                            rateDurationToUpdate = m_triggerRateDuration;


                            break;


                    }


                    // The graph drawer is hidden only in manual mode with the manual plot switch
                    // on. In every other case it is shown.
                    boolean bOpenPlotSwitchChecked = m_configurationMode == enConfigurationMode.e_manualSampling && getIsManualPlotSwitchChecked();

                    m_mainWindow.GetGraphWindow().updateGraphDrawerVisibility(!bOpenPlotSwitchChecked);

                    // Recomputed before validation, so it runs even when a check below rejects the
                    // input.
                    rateDurationToUpdate.calcExperimentDurationInSeconds(true);

                    if (m_configurationMode == enConfigurationMode.e_triggering) {
                        //Some semi validation for the inputs given in the trigger tab..

                        if (m_triggerNamesSpinner.getPrompt() != null && m_triggerNamesSpinner.getPrompt().length() > 0) {
                            String checkSensorStr = "";
                            if (m_sensorsThatHaveTrigger.size() == 0) {
                                checkSensorStr = CHomeWindow.this.getResources().getString(R.string.no_checked_sensors_support_triggering);
                            } else {
                                checkSensorStr = CHomeWindow.this.getResources().getString(R.string.please_choose_sensor);
                            }
                            createPleaseChooseSensorDialog(checkSensorStr).show();
                            return;
                        }

                        // "Below" maps to trigger type 1. Any other selection maps to 0.
                        if (((String) m_above_below_spinner.getSelectedItem()).compareTo(getResources().getString(R.string.Below)) == 0) {
                            CTriggerInfo.getInstace().setChosenTriggerType(1);
                        } else {
                            CTriggerInfo.getInstace().setChosenTriggerType(0);
                        }


                        // Relies on the spinner items being in the same order as
                        // m_sensorsThatHaveTrigger.
                        int triggerIndex = m_expSetupDialog.m_triggerNamesSpinner.getSelectedItemPosition();
                        SensorSpinnerInfo chosenTriggerV = m_sensorsThatHaveTrigger.get(triggerIndex);


                        CTriggerInfo.getInstace().setSensorTriggerInfo(chosenTriggerV);

                        String triggerStr = m_triggerBeforeAboveValue.getText().toString();

                        // An empty field keeps the previous m_triggerChosenValue, initially -1,
                        // and that value is still range-checked below.
                        if (triggerStr.length() > 0) {
                            try {
                                // Float.parseFloat accepts only '.', so a decimal comma is
                                // converted first: "2,5" becomes 2.5.
                                triggerStr = triggerStr.replace(',', '.');
                                m_triggerChosenValue = Float.parseFloat(triggerStr);
                            } catch (NumberFormatException e) {
                                m_triggerNotBetweenDialog.setMessage(getResources().getString(R.string.Trigger_value_is_not_valid));
                                m_triggerNotBetweenDialog.show();
                                return;

                            }
                        }
                        if (chosenTriggerV != null) {


                            SensorViewParameters sensorViewParameters = null;
                            // The bounds come from the sensor's first view (index 0).
                            sensorViewParameters = LabmatesHandler.getSensorInfo(chosenTriggerV.getSensorId()).getViewByIndex(0);

                            //Now check that the inputed value has correct boundaries.
                            float minimumBoundary = sensorViewParameters.getMinimum();
                            float maximumBoundary = sensorViewParameters.getMaximum();
                            // Both bounds are inclusive: a value equal to the minimum or maximum
                            // is accepted.
                            if (m_triggerChosenValue < minimumBoundary || m_triggerChosenValue > maximumBoundary) {
                                // A maximum of Float.MAX_VALUE means no upper limit, shown as the
                                // infinity text. For example, with a minimum of 0, a value of -1
                                // reads "between 0.0 and infinity".
                                if (maximumBoundary == Float.MAX_VALUE) {
                                    m_triggerNotBetweenDialog.setMessage(getResources().getString(R.string.Trigger_value_should_be_between) + "\n" +
                                            minimumBoundary + " " + getResources().getString(R.string.and) + " " +
                                            getContext().getString(R.string.infinity));
                                } else {

                                    m_triggerNotBetweenDialog.setMessage(getResources().getString(R.string.Trigger_value_should_be_between) + "\n" +
                                            minimumBoundary + " " + getResources().getString(R.string.and) + " " +
                                            maximumBoundary);
                                }
                                m_triggerNotBetweenDialog.show();


                                return;
                            }
                        }
                    } else if (m_configurationMode == enConfigurationMode.e_event_based_time_measuring) {


                        //When Velocity or Acceleration is chosen a distance or width must be entered
                        if (((String) m_eventStep1Spinner.getSelectedItem()).compareTo(
                                getResources().getString(R.string.Velocity)) == 0 &&
                                ((EditText) m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width))
                                        .getText().toString().length() == 0) {
                            showDistanceNotEnteredDialog();
                            return;
                        }
                        if (((String) m_eventStep1Spinner.getSelectedItem()).compareTo(
                                getResources().getString(R.string.Acceleration)) == 0 &&
                                ((EditText) m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width))
                                        .getText().toString().length() == 0) {
                            showWidthNotEnteredDialog();
                            return;
                        }
                    }


                    // Reached only after all checks pass, so the mode is recorded before the
                    // experiment is prepared.
                    setLastConfigurationMode(m_configurationMode);

                    // Uses the duration of whichever rate/duration was chosen in the first switch.
                    prepareAndUpdate(rateDurationToUpdate.getExpDurationVal());

                    changeRunBtnImageAndStateAccordingToMilabState();

                    //Set the below chosen Xaxis measurement (if exists) to be the default X axis measurement in the graph window.
                    switch (m_configurationMode) {
                        case e_autoSampling:
                            // Position 0 is the default axis (Time), which gives -1 and clears the
                            // choice. Position 3 selects list index 2.
                            int choice = m_AutoSamplingXaxisMesurementSpinner.m_Spinner.getSelectedItemPosition() - 1;
                            if (choice >= 0) {
                                SensorSpinnerInfo chosenXaxisVInfo = m_ExperimentParticipatingViews.get(choice);
                                setChosenXaxisMeasurementAndIndex(chosenXaxisVInfo, choice);
                            } else {
                                setChosenXaxisMeasurementAndIndex(null, -1);
                            }
                            break;
                        // Position 0 here is the SampleNumber default, which likewise maps to -1.
                        case e_manualSampling:
                            choice = m_ManualSamplingXaxisMesurementSpinner.m_Spinner.getSelectedItemPosition() - 1;
                            if (choice >= 0) {
                                SensorSpinnerInfo chosenXaxisVInfo = m_ExperimentParticipatingViews.get(choice);
                                setChosenXaxisMeasurementAndIndex(chosenXaxisVInfo, choice);
                            } else {
                                setChosenXaxisMeasurementAndIndex(null, -1);
                            }
                            // Manual mode finishes here and returns, so the common
                            // setRateDurationSamplesOfSetup and dismiss after the switch do not
                            // run a second time.
                            m_mainWindow.setRateDurationSamplesOfSetup();
                            // Manual and event-based modes both allocate 10000 cells.
                            CLogic.getInstance().setNumOfCellsToAllocate(10000);
                            onStopPlayClicked();
                            dismiss();
                            return;
                        case e_triggering:
                            m_lastChosenTriggerStr = (String) m_triggerNamesSpinner.getSelectedItem();
                            break;
                        case e_event_based_time_measuring:
                            // Stored exactly as typed. Only its non-emptiness was checked.
                            m_photoGateDistance_width = ((EditText) m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width)).getText().toString();
                            CLogic.getInstance().setNumOfCellsToAllocate(10000);
                            break;

                    }
                    m_mainWindow.setRateDurationSamplesOfSetup();

                    dismiss();

                }
            };


            mPredictSwitchView.setOnClickListener(predictSwitch);
            // The predict label's enabled state is copied from the switch once, at build time.
            m_autoSamplingView.findViewById(R.id.textViewPredict).setEnabled(mPredictSwitchView.isChecked());

            m_autoSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            m_triggerSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            m_manualSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            m_eventBasedSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            // Replacing a tab header's click listener bypasses the TabWidget's own tab selection.
            // Each listener must therefore call setCurrentTab itself. A tab change made any other
            // way does not update m_configurationMode.
            m_tabsContainer.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_tabsContainer.setCurrentTab(0);
                    // Always plain auto sampling. Go switches to prediction if the switch is
                    // checked.
                    m_configurationMode = enConfigurationMode.e_autoSampling;

                    m_expSetupDialog.updateSamplesNumInRateDuration();
                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn);
                    m_triggerImageView.setImageResource(R.drawable.trigger_disable);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
                    m_eventImageView.setImageResource(R.drawable.event_disable);
                    // Refills the X-axis choices with Time as the default entry, then reapplies
                    // the selection.
                    m_expSetupDialog.fillXaxisMeasurementsSpinner(m_expSetupDialog.m_AutoSamplingXaxisMesurementSpinner,
                            R.string.Time);
                    updateSelectedXaxis(CHomeWindow.this.m_expSetupDialog.m_AutoSamplingXaxisMesurementSpinner);


                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));


                }
            });

            m_tabsContainer.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_tabsContainer.setCurrentTab(1);
                    m_configurationMode = enConfigurationMode.e_triggering;

                    m_expSetupDialog.updateSamplesNumInRateDuration();
                    m_expSetupDialog.m_triggeringIndicatorView.setEnabled(true);
                    // The trigger list is refilled on every visit, before the last choice is
                    // looked up.
                    m_expSetupDialog.fillTriggerNamesSpinner();
                    int lastChosenTriggerIndex = m_sensorsThatHaveTrigger.indexOf(m_lastChosenTriggerStr);
                    if (lastChosenTriggerIndex != -1) {
                        m_expSetupDialog.m_triggerNamesSpinner.setSelection(lastChosenTriggerIndex);
                    }
                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn_disabled);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
                    m_triggerImageView.setImageResource(R.drawable.trigger_play);
                    m_eventImageView.setImageResource(R.drawable.event_disable);

                    //If the spinner is still with no selection -> The Go button will be disabled.
                    if (m_triggerNamesSpinner.getSelectedItem() == null) {
                        m_triggerSamplingView.findViewById(R.id.goButton).setEnabled(false);
                    }

                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));

                }
            });
            // Child 3 is the event-based tab, the fourth one added.
            m_tabsContainer.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    m_tabsContainer.setCurrentTab(3);
                    m_configurationMode = enConfigurationMode.e_event_based_time_measuring;


                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn_disabled);
                    m_triggerImageView.setImageResource(R.drawable.trigger_disable);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
                    m_eventImageView.setImageResource(R.drawable.event_play);

                    // Unlike the auto and trigger tabs, this tab does not refresh the samples
                    // number.
                    narrowStep2SpinnerChoices();

                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));


                }

            });

            // Child 2 is the manual sampling tab, the third one added.
            m_tabsContainer.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_tabsContainer.setCurrentTab(2);
                    m_configurationMode = enConfigurationMode.e_manualSampling;

                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn_disabled);
                    m_triggerImageView.setImageResource(R.drawable.trigger_disable);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_enabled);
                    m_eventImageView.setImageResource(R.drawable.event_disable);


                    // Manual sampling uses SampleNumber as the default X-axis entry instead of
                    // Time.
                    m_expSetupDialog.fillXaxisMeasurementsSpinner(m_expSetupDialog.m_ManualSamplingXaxisMesurementSpinner,
                            R.string.SampleNumber);
                    updateSelectedXaxis(CHomeWindow.this.m_expSetupDialog.m_ManualSamplingXaxisMesurementSpinner);

                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));

                }
            });

            // One OK-only dialog shared by all trigger value errors. Its message is set before
            // each show, and the null listener just dismisses it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setPositiveButton("OK", null);
            m_triggerNotBetweenDialog = builder.create();
            // Runs last, after every tab and its rate/duration views exist.
            setRateDurationPickers();
        }
    }
}
