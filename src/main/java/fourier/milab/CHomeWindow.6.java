package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.LabmatesHandler;

import fourier.milab.labmate.CBlackBoxHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/*
Provides the UI of the home screen and controlling of it.
 */
public class CHomeWindow extends CMultiLabWindow {

    private class SaveExperimentDialog extends Dialog {
        SaveExperimentDialog(Context context, final String exp_name, final String name_contains) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_save_autosaved_exp);

            // set dialog's properties
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Dimming and centring are applied only when the window returns attributes.
            if (layoutParams != null) {
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                layoutParams.dimAmount = 0.7f;
                window.setAttributes((android.view.WindowManager.LayoutParams) layoutParams);
            }

            String message = String.format(getContext().getResources().
                    getString(R.string.dialog_save_experiment_message), exp_name);
            TextView txtMessage = ((TextView) this.findViewById(R.id.textViewSaveExperimentQuestion));
            txtMessage.setText(message);

            View btnYes = this.findViewById(R.id.save_experiment_btn_yes);
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Yes keeps the experiment under the .mib extension. It is archived only when
                    // no filter is given or the name contains the filter.
                    String filename = CLogic.removeExtension(exp_name) + ".mib";
                    CLogic.renameFile(exp_name, filename);
                    if (name_contains == null || exp_name.contains(name_contains)) {
                        addToArchive(filename, true, true);
                    }
                    dismiss();
                }
            });

            View btnNo = this.findViewById(R.id.save_experiment_btn_no);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No deletes the auto-saved file.
                    CLogic.deleteFile(exp_name);
                    dismiss();
                }
            });
        }
    }

    enum enStopPlayState {
        e_play,
        e_predict,
        e_stop,
        e_disabled,
        s_stopPending,
    }

    /**
     * Starts disabled until a state is set.
     */
    private enStopPlayState m_enStopPlayState = enStopPlayState.e_disabled;


    CMainWindow m_mainWindow;
    ImageView m_playIcon;

    public ExpSetupDialog m_expSetupDialog;


    public static final EnumExperimentRate MANUAL_DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;

    public ArrayList<SensorNameAndStatus> m_sensorsList;
        int lastPressedRadioButtonPostion=-1;

        // contents of the experiment rate number picker
    ArrayList<String> m_rateItems = new ArrayList<>();

    private enConfigurationMode m_lastConfigurationMode = enConfigurationMode.e_autoSampling;

    private void onclick(){
        if(!m_mainWindow.isGraphDrawerOpen()) {
            ArrayList<PlotNameAndIndex> plotNames = m_mainWindow.GetGraphWindow().getDisplayedPlotNamesAndIndexes();

            // With one plot or none, the plot entries are dropped so the list holds only the
            // x-axis entry added below.
            if (plotNames.size() <= 1) {
                plotNames.clear();
            }



            // Index 0 is always the x axis: sample number in manual sampling, otherwise time.
            // Index -1 marks it as not a plot.
            if(m_mainWindow.GetGraphWindow().isManualSampling())
                plotNames.add(0, new PlotNameAndIndex(getResources().getString(R.string.SampleNumber), -1));
            else plotNames.add(0, new PlotNameAndIndex(getResources().getString(R.string.Time), -1));

            AdapterGraphList adapter = new AdapterGraphList(getContext(), plotNames);
            m_mainWindow.getListViewForDrawer().setAdapter(adapter);

            updateSelectedGraphPlotStyle();

            // reduce the size of the drawer
            int sizeOfList = plotNames.size();
            float scale = getContext().getResources().getDisplayMetrics().density;

            if(sizeOfList <= 6){
                ViewGroup.LayoutParams drawerLayoutParams = m_mainWindow.getGraphDrawer().getLayoutParams();
                // Drawer height is 400 dp less 32 dp per row short of 6, and the body 330 dp less
                // the same amount. With 3 rows at density 2.0 that gives (400 - 96) * 2 = 608 px
                // for the drawer and (330 - 96) * 2 = 468 px for the body.
                drawerLayoutParams.height = (int) (((400) - ((6 - sizeOfList)*32))*scale);
                m_mainWindow.getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height = (int) (((330) - ((6 - sizeOfList)*32))*scale);
            }

            else {
                m_mainWindow.getGraphDrawer().getLayoutParams().height = (int) ((400) * scale);
                m_mainWindow.getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height = (int) ((330) * scale);
            }

            invalidate();
        }

        // Toggles the drawer. The list above is rebuilt only when the drawer was closed and is
        // about to open.
        m_mainWindow.setGraphDrawerState(!m_mainWindow.isGraphDrawerOpen(), true);
    }

    private void updateSelectedGraphPlotStyle() {
        switch (m_mainWindow.GetGraphWindow().getGraphPlotStyle()){
            case eDots:
                ((RadioButton)m_mainWindow.getGraphDrawer().findViewById(R.id.button_dots)).setChecked(true);
                break;
            case eDottedLine:
                ((RadioButton)m_mainWindow.getGraphDrawer().findViewById(R.id.button_dotted_line)).setChecked(true);
                break;
            default:
                ((RadioButton)m_mainWindow.getGraphDrawer().findViewById(R.id.button_line)).setChecked(true);
                break;
        }

    }

    void startManualSamplingStopPendingPhase(){
        m_enStopPlayState = enStopPlayState.s_stopPending;
        ImageView playImageView = (ImageView)m_mainWindow.findViewById(R.id.play);

        playImageView.setImageResource(R.drawable.btn_manual_stop_animation);
        Drawable playImage = playImageView.getDrawable();
        ((AnimationDrawable)playImage).start();
        // Message 95 is posted 1080 + 180 = 1260 ms later. The state stays s_stopPending until
        // something else changes it.
        CMainWindow.mHandler.sendEmptyMessageDelayed(95, 1080+180);
    }



    // Sends the edit text focus message to the main handler after a short delay.

    void  setFocusableDelayed(){
        (new Timer()).schedule(new TimerTask() {
            public void run() {
            Thread.currentThread().setName("focus edit text timer");
                // Runs on the timer's thread, so it only posts to the main handler and touches no
                // views.
                CMainWindow.mHandler.sendEmptyMessage(37);
            }
        }, 100);
    }

    public void setImagePlayDisabled() {

        // Every mode has a case, so a new mode added to enConfigurationMode leaves the icon
        // unchanged until one is added here.
        switch (m_lastConfigurationMode){
            case e_autoSampling:
                m_playIcon.setImageResource(R.drawable.play_btn_disabled);
                break;
            case e_autoSamplingPrediction:
                m_playIcon.setImageResource(R.drawable.predict_btn_disabled);
                break;
            case e_triggering:
                m_playIcon.setImageResource(R.drawable.trigger_disable);
                break;
            case e_manualSampling:
                m_playIcon.setImageResource(R.drawable.manual_btn_disabled);
                break;
            case e_event_based_time_measuring:
                m_playIcon.setImageResource(R.drawable.event_disable);
                break;
        }
    }

    public void setImagePlayEnabled() {

        switch (m_lastConfigurationMode){
            case e_autoSampling:
                m_playIcon.setImageResource(R.drawable.play_btn);
                break;
            case e_autoSamplingPrediction:
                // Prediction mode drops back to auto sampling when no active external measurement
                // is listed. Unchecking the switch keeps the setup dialog in step with the icon.
                if(!hasActiveExternalMeasurmentInSensorsList()){
                    m_lastConfigurationMode = enConfigurationMode.e_autoSampling;
                    m_expSetupDialog.getPredictionSwitchView().setChecked(false);
                    m_playIcon.setImageResource(R.drawable.play_btn);
                }
                else
                    m_playIcon.setImageResource(R.drawable.predict_btn_enabled);
                break;
            case e_triggering:
                m_playIcon.setImageResource(R.drawable.trigger_play);
                break;
            case e_manualSampling:
                m_playIcon.setImageResource(R.drawable.manual_btn_enabled);
                break;
            case e_event_based_time_measuring:
                m_playIcon.setImageResource(R.drawable.event_play);
                break;

        }
    }

    /**
     * The run button is child 1 of each LinearLayout in runsImageView, while archive rows hold the
     * buttons directly. The index is stored even when it is out of range and the method returns
     * early.
     */
    void setOnlyThisButtonAsPressed(int buttonIndex, int normalBckgrndRsrcID, int pressedBckgrndRsrcID){

        lastPressedRadioButtonPostion = buttonIndex;
        LinearLayout rl           = (LinearLayout) m_mainWindow.findViewById(R.id.runsImageView);
        LinearLayout surroundingLinearLayout = (LinearLayout)rl.getChildAt(buttonIndex);

        if(surroundingLinearLayout == null){
            return;
        }

        Button buttonPressed = (Button)surroundingLinearLayout.getChildAt(1);
        for (int i = 0; i<rl.getChildCount(); ++i){
            surroundingLinearLayout = (LinearLayout)rl.getChildAt(i);

            Button rb   = (Button)surroundingLinearLayout.getChildAt(1);

            // Buttons are matched by reference, so exactly one gets the pressed style.
            if(rb == buttonPressed){
                buttonPressed.setBackgroundResource(pressedBckgrndRsrcID);
                buttonPressed.setTextColor(getResources().getColor(R.color.rb_pressed_text_color));
            }
            else {
                rb.setBackgroundResource(normalBckgrndRsrcID);
                rb.setTextColor(getResources().getColor(R.color.rb_normal_text_color));
            }
        }
        ViewGroup currentArchiveView = getArchiveAdapter().getcurrentOpendArchiveView();
        if(currentArchiveView != null) {
            rl           = (LinearLayout) currentArchiveView.findViewById(R.id.archive_runsImageView);

            buttonPressed = (Button)rl.getChildAt(buttonIndex);
            for (int i = 0; i<rl.getChildCount(); ++i){

                Button rb   = (Button) rl.getChildAt(i);

                if(rb == buttonPressed){
                    buttonPressed.setBackgroundResource(pressedBckgrndRsrcID);
                    buttonPressed.setTextColor(getResources().getColor(R.color.rb_pressed_text_color));
                }
                else {
                    rb.setBackgroundResource(normalBckgrndRsrcID);
                    rb.setTextColor(getResources().getColor(R.color.rb_normal_text_color));
                }
            }
        }
    }




    /**
     * The same index goes to both the plain and the triggering pickers, so both setups show one
     * rate. Sample counts are refreshed after it.
     */
    private void setRateNumberPicker(int currentIndexInRateNumberPicker){
        m_expSetupDialog.m_rateDuration.setPickerRateIndex(currentIndexInRateNumberPicker);
        m_expSetupDialog.m_triggerRateDuration.setPickerRateIndex(currentIndexInRateNumberPicker);
        m_expSetupDialog.updateSamplesNumInRateDuration();
        m_mainWindow.setRateDurationSamplesOfSetup();

    }

    public void setSensorsListAtStartUp(){
        // Last black box status is cleared only when loggers exist, and before the list is
        // refreshed.
        if(m_mainWindow.m_logic.m_loggers.size() > 0){
            CBlackBoxHandler.getInstance().clearLastStatus();
        }

        refreshSensorsList();
    }

    void SetupTextToArchiveSubMenu(TextView txtViewItem, String txtItem, TextView txtViewValue, String txtValue) {
        txtViewItem.setText(txtItem);
        // The label takes width / 2.5, which is 40%, and the value takes the rest: 1000 px gives
        // 400 and 600.
        int leftRectWidth = (int)(m_mainWindow.getHomeWinWidth() / 2.5);
        txtViewItem.setWidth(leftRectWidth);
        txtViewItem.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        txtViewValue.setText(txtValue);
        txtViewValue.setWidth(m_mainWindow.getHomeWinWidth() - leftRectWidth);
        txtViewValue.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

/*
Update the duration if it's greater than the maximum acceptable for the current rate value.

returns true if the maximum duration were changed
 */
    private boolean updateDuration(){

        // If the set duration exceeds what the current rate allows, both the triggering and the
        // plain duration pickers are clamped to that maximum and recalculated.
        int curr_maxDurationAvailable = getMaxSecondsForCurrentRate(getExperimentRate());

        if((m_expSetupDialog.getExpDurationInSeconds() > curr_maxDurationAvailable)
                ){
            m_expSetupDialog.m_triggerRateDuration.setMaxOfDurationPickers(curr_maxDurationAvailable, true);
            m_expSetupDialog.m_triggerRateDuration.calcExperimentDurationInSeconds(true);
            m_expSetupDialog.m_rateDuration.setMaxOfDurationPickers(curr_maxDurationAvailable, true);
            m_expSetupDialog.m_rateDuration.calcExperimentDurationInSeconds(true);

            return true;
        }

        return false;
    }

    public boolean updateAvailableRatesList(List<SensorNameAndStatus> sensorsList){
        // maxRate starts at the slowest rate and is raised to the highest sensor minimum. minRate
        // starts at the allowed ceiling and is lowered to the lowest sensor maximum.
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR,
                minRate = getAllowedMaxRate();
        ArrayList<String> newRateItems = new ArrayList<>();

        // A null list means the current m_sensorsList. The ceiling from getAllowedMaxRate is
        // always counted from m_sensorsList.
        if(sensorsList == null)
            sensorsList = m_sensorsList;


        //  go over enabled sensors and get min and max allowed rates
        //  get the minimum and maximum rates of all active sensors
        for (SensorNameAndStatus sensor : sensorsList){
            if(sensor.m_isEnabled && sensor.m_SensorParameters != null){
                // updates the minimum
                if(sensor.m_SensorParameters.getMinRate().ordinal() > maxRate.ordinal())
                    maxRate = sensor.m_SensorParameters.getMinRate();
                // updates the maximum
                if(sensor.m_SensorParameters.getMaxRate().ordinal() < minRate.ordinal())
                    minRate = sensor.m_SensorParameters.getMaxRate();
            }
        }

        // Rates are listed from minRate's ordinal down to maxRate's. If the sensors' ranges do not
        // overlap, the list is empty.
        for(int i = minRate.ordinal(); i >= maxRate.ordinal(); i--){
            newRateItems.add(getRateStr(i));
        }


        // The picker is rebuilt only when the list changed. The method returns true only in that
        // case and only if the new list is not empty.
        if(!Arrays.deepEquals(newRateItems.toArray(), m_rateItems.toArray())){
            m_rateItems = newRateItems;

            initRatePicker();
            // refresh your rate picker - always change the default value
            changeRateNumberPickerDefaultValue(getExperimentRate());

            // The current duration is reapplied after the rate list changes.
            prepareAndUpdate(m_expSetupDialog.getExpDurationInSeconds());
            return m_rateItems.size() == 0 ? false : true;
        }
        else if(m_sensorsList.size() > 0) {
            prepareAndUpdate(m_expSetupDialog.getExpDurationInSeconds());
        }
        else
            changeRateNumberPickerDefaultValue(getExperimentRate());

        return false;
    }

    /**
     * Ceiling by active sensor count. Up to 2 sensors get a rate set by the connection: 50000/s by
     * default, 100000/s over Bluetooth or USB, RATE_CODE_MAX_RATE over BLE. From 3 to 10 sensors
     * get 10000/s, and more than 10 get 1000/s.
     */
    private EnumExperimentRate getAllowedMaxRate(){
        int numberOfActiveSensors = 0;

        for(SensorNameAndStatus sensor : m_sensorsList)
            if(sensor.m_isEnabled && sensor.m_SensorParameters != null)
                numberOfActiveSensors++;

        EnumExperimentRate allowedRate = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;

        if(LabmatesHandler.getInstance() != null){
            switch (LabmatesHandler.getInstance().getConnectionType()){
                case eConnectedWithBlueTooth:
                case eConnectedWithUsb:
                    allowedRate = EnumExperimentRate.RATE_CODE_100000_PER_SECOND;
                    break;
                case eConnectedWithBle:
                    allowedRate = getBleMaxRate();
                    break;
            }
        }

        if(numberOfActiveSensors <= 2)
            return allowedRate;
        if(numberOfActiveSensors <= 10)
            return EnumExperimentRate.RATE_CODE_10000_PER_SECOND;

        return EnumExperimentRate.RATE_CODE_1000_PER_SECOND;
    }

    private EnumExperimentRate getBleMaxRate(){
        return EnumExperimentRate.RATE_CODE_MAX_RATE;
    }

    /**
     * The 25/s default is clamped into the range of the active sensors and the connection. With no
     * LabmatesHandler the default is returned unclamped. The lower bound is tested first, so it
     * wins when the bounds conflict.
     */
    public EnumExperimentRate getManualSamplingRate(){
        EnumExperimentRate maxRateOfSensors = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR,
                minRateForMilabConnectionType = EnumExperimentRate.RATE_CODE_50000_PER_SECOND;


        if(LabmatesHandler.getInstance() == null)
            return CHomeWindow.MANUAL_DEFAULT_RATE;

        EnumConnectionType com_type = LabmatesHandler.getInstance().getConnectionType();

        if(com_type == EnumConnectionType.eConnectedWithBlueTooth
                || com_type == EnumConnectionType.eConnectedWithUsb){
            minRateForMilabConnectionType = EnumExperimentRate.RATE_CODE_100000_PER_SECOND;
        }

        // get the minimum and maximum rates of all active sensors
        for (SensorNameAndStatus sensor : m_sensorsList){
            if(sensor.m_isEnabled && sensor.m_SensorParameters != null){
                // updates the minimum
                if(sensor.m_SensorParameters.getMinRate().ordinal() > maxRateOfSensors.ordinal())
                    maxRateOfSensors = sensor.m_SensorParameters.getMinRate();
                // updates the maximum
                if(sensor.m_SensorParameters.getMaxRate().ordinal() < minRateForMilabConnectionType.ordinal())
                    minRateForMilabConnectionType = sensor.m_SensorParameters.getMaxRate();
            }
        }

        // returns the default value if it is in the correct range, else choose the limit

        if(CHomeWindow.MANUAL_DEFAULT_RATE.ordinal() < maxRateOfSensors.ordinal())
            return maxRateOfSensors;
        else if(CHomeWindow.MANUAL_DEFAULT_RATE.ordinal() > minRateForMilabConnectionType.ordinal())
            return minRateForMilabConnectionType;
        else
            return MANUAL_DEFAULT_RATE;
    }


    public enum enConfigurationMode{
        e_autoSampling,
        e_triggering,
        e_manualSampling,
        e_event_based_time_measuring,
        e_autoSamplingPrediction,
    }

    void showArchiveItemSubMenu(View view, boolean isOpening){

        ViewGroup subViewGC = (ViewGroup) view.findViewById(R.id.llv_archiveList_itemSubMenu);
        // Rows times the row-height dimension. getDimension returns pixels.
        int heightDp = (int)(getAmountOfRowsInSubMenu(subViewGC) *
                getResources().getDimension(R.dimen.archive_row_item_height));


        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator(2.0f));
        animationSet.addAnimation(new CResizeAnimation(
                subViewGC,
                2.1474836E09F, subViewGC.getHeight(),
                2.1474836E09F, heightDp,
                null, null, 100));

        view.startAnimation(animationSet);
        // Message 35 is delayed 100 ms, the same as the resize duration, so it is handled after
        // the resize ends.
        if(isOpening)
            CMainWindow.mHandler.sendEmptyMessageDelayed(35, 100);
    }

    void startExperimentAnimationBtn(){
        ImageView playImage = (ImageView) m_mainWindow.findViewById(R.id.play);

        switch(m_lastConfigurationMode) {
            case e_autoSampling:
            case e_autoSamplingPrediction:
                playImage.setImageResource(R.drawable.btn_stop_animation);
                break;
            case e_triggering:
                playImage.setImageResource(R.drawable.btn_triggering_animation);
                break;
            case e_manualSampling:
                playImage.setImageResource(R.drawable.btn_manual_run_animation);
                break;
            case e_event_based_time_measuring:
                playImage.setImageResource(R.drawable.btn_timing_triggering_animation);
                break;
        }


        Drawable playFrameAnimation = playImage.getDrawable();

        // The null check covers only a missing drawable. Any other drawable type makes the cast
        // throw.
        btnStopAnimation = (AnimationDrawable) playFrameAnimation;
        if (btnStopAnimation != null)
            btnStopAnimation.start();
    }

    /**
     * Keeps the last started animation so stopExperimentAnimationBtn can stop it. It is not
     * cleared after stopping.
     */
    AnimationDrawable btnStopAnimation;

    public void stopExperimentAnimationBtn() {
        if (btnStopAnimation != null)
            btnStopAnimation.stop();
    }

    void toggleBetween2SubMenus(View showView, View hideView){
        View subViewShow = (ViewGroup)((ViewGroup) showView.findViewById(R.id.llv_archiveList_itemSubMenu));
        View subViewHide = (ViewGroup)((ViewGroup) hideView.findViewById(R.id.llv_archiveList_itemSubMenu));

        int heightWithAllItems = getMaxHeightOfArchiveSubMenu(subViewShow);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new AccelerateInterpolator(2.0f));
        animationSet.addAnimation(new CResizeAnimation(
                subViewShow,
                2.1474836E09F, subViewShow.getHeight(),
                2.1474836E09F, heightWithAllItems,
                null, null, 100));


        animationSet.addAnimation(new CResizeAnimation(
                subViewHide,
                2.1474836E09F, subViewHide.getHeight(),
                2.1474836E09F, 0.0f,
                null, null, 100));

        // Both resizes are in one set started on hideView, so they run together for 100 ms.
        hideView.startAnimation(animationSet);

        CMainWindow.mHandler.sendEmptyMessageDelayed(35, 100);
    }

    private AlertDialog alertDialog_cancelPrediction;

    private void createCancelPredictionDialog() {

        class cancelOnClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel puts the prediction switch back on and re-enables its label, so
                // prediction stays active.
                m_expSetupDialog.getPredictionSwitchView().setChecked(true);
                m_expSetupDialog.m_autoSamplingView.findViewById(R.id.textViewPredict).setEnabled(true);
            }
        }

        class saveOnClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                // OK leaves prediction. It deletes the workspace, reloads the archive list and
                // restores the normal views.
                m_expSetupDialog.m_autoSamplingView.findViewById(R.id.textViewPredict).setEnabled(false);
                m_expSetupDialog.m_rateDuration.setEnabled(true);
                m_mainWindow.cancelPredictionState();
                m_mainWindow.deleteWorkspace();
                initArchiveListView();

                m_mainWindow.hidePredictionStartAtMsg();
                m_mainWindow.mSensorsContainerView.setVisibility(View.VISIBLE);
                m_mainWindow.mArchiveDataView.setVisibility(View.VISIBLE);
                m_mainWindow.mPredictionContainerView.setVisibility(View.GONE);
                m_mainWindow.setTaskbarClickableState(true);

                m_expSetupDialog.mIsPredictionChecked = false;

                // The state is set to e_stop before the run button is refreshed, so the button
                // reflects the stopped state.
                setM_enStopPlayState(enStopPlayState.e_stop);
                changeRunBtnImageAndStateAccordingToMilabState();
            }
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_delete_workspace_title))
                .setMessage(getResources().getString(R.string.dialog_cancel_prediction_text))
                .setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), new cancelOnClickListener())
                .setPositiveButton(getResources().getString(R.string.dialog_Ok_btn), new saveOnClickListener());
        alertDialog_cancelPrediction = alertDialogBuilder.create();
    }

    ManualPlotData getManualPlotData(){
        ManualPlotData res = new ManualPlotData(
                m_expSetupDialog.getIsManualPlotSwitchChecked(),
                m_expSetupDialog.getManualPlotName(),
                m_expSetupDialog.getManualPlotUnits());

        return res;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {


    }

}
