package fourier.milab;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;
import java.util.ArrayList;

/**
 * Home screen state: the archive list, the sampling mode and play icon, the rate picker default,
 * and the meter rows built from the sensor list.
 */
public class CHomeWindow extends CMultiLabWindow {
    /**
     * holds all archive files names.
     */
    private ArrayList<String> m_archiveFileNames = new ArrayList<>();
    /**
     * holds for each archive file whether it is on the SD card.
     */
    private ArrayList<Boolean> m_archiveIsItemOnSD = new ArrayList<>();
    private enConfigurationMode m_lastConfigurationMode = enConfigurationMode.e_autoSampling;
    ImageView m_playIcon;
    CMainWindow m_mainWindow;
    ArrayList<String> m_rateItems = new ArrayList<>();
    /**
     * Starts disabled until changeRunBtnImageAndStateAccordingToMilabState finds a reason to
     * enable play.
     */
    private enStopPlayState m_enStopPlayState = enStopPlayState.e_disabled;
    public ExpSetupDialog m_expSetupDialog;

    public enum enConfigurationMode {

        e_autoSampling,
        e_triggering,
        e_manualSampling,
        e_event_based_time_measuring,
        e_autoSamplingPrediction,
    }
    /**
     * Used by the last search step in changeRateNumberPickerDefaultValue; the per-sensor step
     * compares against CMiLabDef.DEFAULT_RATE instead.
     */
    public static final EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;

    enum enStopPlayState {

        e_play,
        e_predict,
        e_stop,
        e_disabled,
        s_stopPending,
    }

    public ArrayList<SensorNameAndStatus> m_sensorsList;
    ArrayList<SensorNameAndStatus> deviceInternalSensorList = new ArrayList<>();

    /**
     * Adds one single-line row per sensor name under an archive group; long names are cut with an
     * ellipsis and shown whole in a toast on tap.
     */
    void addSensorNameToArchiveSubMenu(ViewGroup groupListView, String sensorName) {
        TextView subMenuSensorNameTv = new TextView(m_mainWindow);
        subMenuSensorNameTv.setText(sensorName);
        float height = getResources().getDimension(R.dimen.archive_row_item_height);
        subMenuSensorNameTv.setHeight((int) height);
        subMenuSensorNameTv.setTextColor(Color.WHITE);
        subMenuSensorNameTv.setGravity(Gravity.CENTER_VERTICAL);
        Drawable sensorNameBackgroundDrawable = getResources().getDrawable(R.drawable.archive_sensor_name_background);
        subMenuSensorNameTv.setBackground(sensorNameBackgroundDrawable);
        // Only the left padding changes, to indent the name under its group; setPadding takes
        // pixels, so the indent does not scale with screen density.
        subMenuSensorNameTv.setPadding(60, subMenuSensorNameTv.getPaddingTop(), subMenuSensorNameTv.getPaddingRight(), subMenuSensorNameTv.getPaddingBottom());
        subMenuSensorNameTv.setEllipsize(TextUtils.TruncateAt.END);
        subMenuSensorNameTv.setMaxLines(1);
        subMenuSensorNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView sensorNameTv = (TextView) v;
                // show the full name when it is cut off
                if (CSimpleSensorsNamesAdapter.isTextEndElipsized(sensorNameTv)) {
                    // getLocationOnScreen fills this as {x, y} of the view's top-left corner.
                    int arr[] = {0, 0};
                    sensorNameTv.getLocationOnScreen(arr);
                    Toast toast = Toast.makeText(m_mainWindow, sensorNameTv.getText(), Toast.LENGTH_SHORT);
                    // Places the toast just past the row's right edge and 5 pixels above its top,
                    // e.g. a 300-wide row at (40, 500) puts it at (340, 495).
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, arr[0] + sensorNameTv.getWidth(), arr[1] - 5);
                    toast.show();
                }
            }
        });
        groupListView.addView(subMenuSensorNameTv);
    }

    /**
     * Returns false and leaves both lists and the screen untouched when the name is already
     * present, so a name is never listed twice.
     */
    public boolean addToArchive(String fileName, boolean bIsItemOnSD, boolean bUpdateTheListNow) {
        boolean bFileAdded = false;

        if (!m_archiveFileNames.contains(fileName)) {
            // Newest files go to the front, so the archive shows the latest first.
            m_archiveFileNames.add(0, fileName);
            m_archiveIsItemOnSD.add(0, bIsItemOnSD);
            bFileAdded = true;

            if (bUpdateTheListNow) {
                // Callers adding many files can pass false and refresh once at the end.
                refreshArchiveList();
            }
        }

        return bFileAdded;
    }

    /**
     * Stops at the first active internal sensor; an empty internal list gives false.
     */
    public boolean atleastOneInternalSensorIsActive(){
        boolean ret = false;
        EnumSensors temp;
        for (int i = 0; i < deviceInternalSensorList.size(); i++){
            temp = deviceInternalSensorList.get(i).m_userSensorId;
            if (isInternalSensorIsActive(temp)){
               ret = true;
               break;
            }
        }

        return ret;
    }

    /**
     * Rebuilds the whole meter row list from scratch on every call and hands it to the main
     * window, so rows of sensors that are no longer enabled disappear.
     */
    public void attachRowsToMeterDialog() {
        // add new list as the meter_rows list
        ArrayList<CMeterSetting> allSensorMeters = new ArrayList<>();

        for(int sensorIndex = 0; sensorIndex < m_sensorsList.size(); sensorIndex ++) {
            if(m_sensorsList.get(sensorIndex).m_isEnabled){
                switch (m_sensorsList.get(sensorIndex).m_userSensorId) {

                    case DEVICE_INTERNAL_LOCATION:
                        addInternalGPS2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_ACCELEROMETER:
                        addInternalAccelerometer2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_MICROPHONE:
                        addInternalMicrophone2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_SOUND:
                        addInternalSound2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_HEART_RATE:
                        addInternalHeartRate2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_CPU_TEMPERATURE:
                        addInternalCPUTemp2MeterSettings(sensorIndex, allSensorMeters);

                        break;

                    // The camera never gets a meter row.
                    case DEVICE_INTERNAL_CAMERA:
                        break;

                    default:
                        addSensor2MeterSettings(sensorIndex, allSensorMeters);
                        break;
                }
            }
        }

        // The list must be set before the adapter is created so the adapter sees the new rows.
        m_mainWindow.setMeter_rows(allSensorMeters);
        m_mainWindow.setMetersAdapter();
    }

    /**
     * One row per selected view of an external sensor; every view of the sensor gets plot color
     * index 0.
     */
    private void addSensor2MeterSettings(int sensorIndex , ArrayList<CMeterSetting> allSensorMeters) {
        SensorNameAndStatus currentSensor = m_sensorsList.get(sensorIndex);
        CMeterSetting newMeterRowToAdd;

        for(int viewIndex = 0 ; viewIndex < currentSensor.m_selectedViews.size() ; viewIndex ++) {
            SensorParameters sensorParams = LabmatesHandler.getSensorInfo(currentSensor.m_userSensorId);
            SensorViewParameters view = sensorParams.getViewByIndex(currentSensor.m_selectedViews.get(viewIndex).shortValue());
            newMeterRowToAdd = new CMeterSetting(view.getName(),
                                                 view.getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * One row per GPS channel that is switched on, always in the order latitude, longitude,
     * altitude, speed, bearing, time.
     */
    private void addInternalGPS2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        int colorIndex = 0;
        CMeterSetting newMeterRowToAdd;
        SensorParameters gpsSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_LOCATION);

        if(m_mainWindow.b_internalGpsLatitudeGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(0).getName(),
                                                 gpsSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            // The color index only advances when a row is added, so colors are packed: with
            // latitude off and longitude and speed on, longitude gets color 0 and speed gets 1.
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsLongitudeGraphIsOn){
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(1).getName(),
                                                 gpsSensorParams.getViewByIndex(1).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsAltitudeGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(2).getName(),
                                                 gpsSensorParams.getViewByIndex(2).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsSpeedGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(3).getName(),
                                                 gpsSensorParams.getViewByIndex(3).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsBearingGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(4).getName(),
                                                 gpsSensorParams.getViewByIndex(4).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsTimeGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(5).getName(),
                                                 gpsSensorParams.getViewByIndex(5).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * One row per accelerometer axis that is on, X then Y then Z, with packed color indexes as in
     * the GPS rows.
     */
    private void addInternalAccelerometer2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters){
        int colorIndex = 0;
        CMeterSetting newMeterRowToAdd;

        SensorParameters accelerometerSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER);

        if(m_mainWindow.b_internalAccelerometerXisOn) {
            newMeterRowToAdd = new CMeterSetting(accelerometerSensorParams.getViewByIndex(0).getName(),
                                                 accelerometerSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off, R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalAccelerometerYisOn){
            newMeterRowToAdd = new CMeterSetting(accelerometerSensorParams.getViewByIndex(1).getName(),
                                                 accelerometerSensorParams.getViewByIndex(1).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalAccelerometerZisOn){
            newMeterRowToAdd = new CMeterSetting(accelerometerSensorParams.getViewByIndex(2).getName(),
                                                 accelerometerSensorParams.getViewByIndex(2).getMeasuredUnitsName(),
                                                 R.drawable.analog_off, R.drawable.bar_off, R.drawable.digital_off,
                                                 R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * A single amplitude row when the microphone amplitude flag is on, always with color index 0.
     */
    private void addInternalMicrophone2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {

        CMeterSetting newMeterRowToAdd;

        SensorParameters internalMicrophoneSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_MICROPHONE);
        if(m_mainWindow.b_internalMicroPhoneAmplitudeIsOn){
            newMeterRowToAdd = new CMeterSetting(internalMicrophoneSensorParams.getViewByIndex(0).getName(),
                                                 internalMicrophoneSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Rate row first, then voltage row; if only voltage is on it takes color index 0.
     */
    private void addInternalHeartRate2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        int colorIndex = 0;
        CMeterSetting newMeterRowToAdd;

        SensorParameters internalHeartRateSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_HEART_RATE);
        if(m_mainWindow.b_internalHeartRateMeasurmentIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalHeartRateSensorParams.getViewByIndex(0).getName(),
                                                 internalHeartRateSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalHeartRateVoltageMeasurmentIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalHeartRateSensorParams.getViewByIndex(1).getName(),
                                                 internalHeartRateSensorParams.getViewByIndex(1).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * A single CPU temperature row, always with color index 0.
     */
    private void addInternalCPUTemp2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        CMeterSetting newMeterRowToAdd;

        SensorParameters internalCPUTempSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE);
        if(m_mainWindow.b_internalCPUTempMeasurmentIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalCPUTempSensorParams.getViewByIndex(0).getName(),
                                                 internalCPUTempSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * A single row with color index 0, shown or hidden by the microphone amplitude flag.
     */
    private void addInternalSound2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        CMeterSetting newMeterRowToAdd;

        SensorParameters internalMicrophoneSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_SOUND);
        if(m_mainWindow.b_internalMicroPhoneAmplitudeIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalMicrophoneSensorParams.getViewByIndex(0).getName(),
                                                 internalMicrophoneSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Picks the initial rate picker position in four steps, each tried only if the earlier one did
     * not return: exact or near match, a rate that suits an enabled sensor, the default rate, and
     * finally the last item.
     */
    void changeRateNumberPickerDefaultValue(EnumExperimentRate desiredRate) {
        // if the current rate (or rate-1) index equals to desired rate, set a current index to the desired rate
        for(int rateItemIndex = 0; rateItemIndex < m_rateItems.size(); rateItemIndex ++) {
            EnumExperimentRate currentRate = getRateEnum(m_rateItems.get(rateItemIndex));
            // A list item one ordinal below the desired rate also counts, e.g. desired at ordinal
            // 5 accepts an item at ordinal 4 or 5; the first such item in list order wins.
            if (currentRate == desiredRate || ( currentRate.ordinal() + 1) == desiredRate.ordinal()) {
                setRateNumberPicker(rateItemIndex);
                return;
            }
        }

        // for each enabled sensor - choose a rate that fits the sensor type, if it exists
        for(int sensorIndex = 0; sensorIndex < m_sensorsList.size(); sensorIndex ++) {
            if (m_sensorsList.get(sensorIndex).m_isEnabled) {
                for(int rateItemIndex = 0; rateItemIndex < m_rateItems.size(); rateItemIndex ++) {
                    String currentListItem = m_rateItems.get(rateItemIndex);
                    switch (m_sensorsList.get(sensorIndex).m_userSensorId) {
                        case DEVICE_INTERNAL_LOCATION:
                        case DEVICE_INTERNAL_ACCELEROMETER:
                        case DEVICE_INTERNAL_MICROPHONE:
                        case DEVICE_INTERNAL_SOUND:
                            // For these internal sensors the one-second rate is set but the search
                            // goes on, so a later external sensor finding the default rate can
                            // still replace it.
                            if (getRateEnum(currentListItem) == EnumExperimentRate.RATE_CODE_EVERY_1_SECOND) {
                                setRateNumberPicker(rateItemIndex);
                            }
                            break;

                        case DEVICE_INTERNAL_CAMERA:
                            // The camera does not affect the rate choice.
                            break;

                        default:
                            if (getRateEnum(currentListItem) == CMiLabDef.DEFAULT_RATE){
                                setRateNumberPicker(rateItemIndex);
                                return;
                            }
                            break;
                    }
                }
            }
        }

        // set default rates as current rate
        for(int rateItemIndex = 0; rateItemIndex < m_rateItems.size(); rateItemIndex ++) {
            if (getRateEnum(m_rateItems.get(rateItemIndex)) == DEFAULT_RATE) {
                setRateNumberPicker(rateItemIndex);
                return;
            }
        }

        // With an empty rate list the picker is left as it was.
        if (m_rateItems.size() > 0) {
            setRateNumberPicker(m_rateItems.size() - 1);
        }

    }

    /**
     * Re-evaluates the play button only while no run is active; during play, predict or a pending
     * stop the button and state are kept.
     */
    public void changeRunBtnImageAndStateAccordingToMilabState(){
        if (m_enStopPlayState != enStopPlayState.e_play && m_enStopPlayState != enStopPlayState.s_stopPending && m_enStopPlayState != enStopPlayState.e_predict) {
            EnPlayDissableReasons enDissableReason = isPlayShouldBeEnabled();

            switch (enDissableReason) {
                case PlayShouldBeEnabled:
                    setImagePlayEnabled();
                    // e_stop here means stopped and ready to run, with play enabled.
                    m_enStopPlayState = enStopPlayState.e_stop;
                    break;

                case PlayDisabledReason_NoEnabledSensor:
                    // No message is set for this reason; the dialog keeps whatever message it had.
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    break;

                case PlayDisabledReason_InvalidDurationTime:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    // Each disabling reason sets the dialog text now, so tapping the disabled
                    // button later explains why.
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                             getString(R.string.dialog_runDisabledInfo_body_incaseInvalidDurationTime));
                    break;

                case PlayDisabledReason_PendingSaves:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                              getString(R.string.dialog_runDisabledInfo_body_incasePendingSaves));
                    break;

                case PlayDisabledReason_GpsSampleNotAvilableYet:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseNoGpsSampleAvilable));
                    break;

                case PlayDisabledReason_NotEnoughMemoryForExperiment:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                             getString(R.string.dialog_runDisabledInfo_body_incaseNotEnoughMemory));
                    break;
                case PlayDisabledReason_EmptySensorIsEnabled:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseEmptySensorIsEnabled));
                    break;

                case PlayDisabledReason_Rate_NumberOfActiveSensorsNotAllowed:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseNumberOfActiveSensorWithCurrentRateIsNotAllowed));
                    break;

                case PlayDisabledReason_Rate_InternalSensorNotAllowed:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseInternalSensorWithCurrentRateIsNotAllowed));
                    break;

                case PlayDisabledReason_Rate_NoIntersectionExists:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseNoRateIntersectionForSensors));
                    break;

                // Does not disable play or change the stop/play state; it falls back to auto
                // sampling by clicking the first setup tab and shows the plain play icon.
                case playDisabledReasonTriggerSensorNotEnabledInTriggeredRun:
                    m_lastConfigurationMode = enConfigurationMode.e_autoSampling;
                    m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(0).performClick();
                    m_playIcon.setImageResource(R.drawable.play_btn);
                    break;

                case playDisabledNotOnlyPhotoGatesEnabledInPhotogateRun:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.photogate_run_but_not_only_photogates_chosen));
                    break;

                case playDisabledMicrophoneAndCameraEnabled:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.microphone_and_camera_cannot_run_together));
                    break;
                case playDisabledInternalHeartRateAndCameraEnabled:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.heartRate_and_camera_cannot_run_together));
                    break;

                case playDisabledUnsupportedPredictionSensorInPredictionMode:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.prediction_with_unsupported_sensor));
            }
        }
    }

    public enConfigurationMode getLastConfigurationMode() {
        return m_lastConfigurationMode;
    }

    /**
     * Stores the mode and shows the matching play icon; manual sampling leaves the icon as it was.
     */
    void setLastConfigurationMode(enConfigurationMode lastConfigurationMode){

        m_lastConfigurationMode = lastConfigurationMode;

        switch (lastConfigurationMode) {

            case e_manualSampling:
                break;

            case e_autoSampling:
                m_playIcon.setImageResource(R.drawable.play_btn);
                break;

            case e_triggering:
                m_playIcon.setImageResource(R.drawable.trigger_play);
                break;

            case e_event_based_time_measuring:
                m_playIcon.setImageResource(R.drawable.event_play);
                break;

            case e_autoSamplingPrediction:
                m_playIcon.setImageResource(R.drawable.predict_btn_enabled);
                break;

        }
    }

    /**
     * Exact, case-sensitive match against the archive names held in memory.
     */
    public boolean checkIfFileAlreadyExist(String fileName) {
        return (m_archiveFileNames.indexOf(fileName)) != -1;
    }
}
