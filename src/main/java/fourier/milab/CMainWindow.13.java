package fourier.milab;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.LabmatesHandler;
import java.util.ArrayList;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {
    private ImageView homeIcon;
    private ImageView graphIcon;
    private ImageView tableIcon;
    private ImageView metersIcon;
    private ImageView gpsIcon;
    private ImageView notesIcon;
    private ViewGroup homeWindow;
    private RelativeLayout m_graphHolder = null;
    private RelativeLayout m_tableHolder = null;
    private RelativeLayout m_gpsHolder;
    private RelativeLayout m_videoSyncHolder;
    private RelativeLayout m_notesHolder = null;
    private RelativeLayout m_metersHolder;
    private CMeterView m_meterView1;
    private CMeterView m_meterView2;
    private CMeterView m_meterView3;
    private CMeterView m_meterView4;

    private VideoSync m_videoSync;

    RelativeLayout m_rightPanel;
    RelativeLayout mainView;
    ImageView m_videoIcon;
    View taskBar;
    public static msgHandler mHandler;


    private static Boolean isDebugBuild;
    private static EnumMathematicalAbilityState m_MathematicalAbilityState;
    public CHomeWindow homeWin;
    int eachBranchOverhead;
    public CLogic m_logic;
    protected ArrayList<float[]> m_LastSamplePacket = null;
    ProgressDialog m_FirmwareUpgradeProgressDialog;
    ProgressDialog m_PendingSavesProgressDialog;
    ProgressDialog m_AdjustingGraphProgressDialog;
    private AlertDialog alertDialog_experimentDownloadProgress;
    private AlertDialog alertDialog_offlineRun;

    public void draw4MeterViewsFromScratch() {
        m_meterView1.Update(true);
        m_meterView2.Update(true);
        m_meterView3.Update(true);
        m_meterView4.Update(true);
    }

    public boolean isEnoughMemoryRemaining() {
        // The threshold is 1,000,000 bytes of remaining heap as computed by
        // getAppTotalFreeBytesOld.
        return getAppTotalFreeBytesOld() >= 1000000;
    }

    long getAppTotalFreeBytesOld() {
        // Heap still usable is the part the runtime may yet claim plus the unused part of what it
        // already holds. For example, max 256 MB, total 100 MB and free 20 MB give 176 MB.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
    }

    long getCurrentExpSetupBytesTotal() {
        int samplesByServer = m_logic.getNumOfCellsToAllocate();
        // Each active measurement costs eight bytes per allocated cell plus a fixed overhead. For
        // example, 1000 cells, 500 overhead and 3 measurements give (8000 + 500) * 3 = 25500
        // bytes.
        return ((long) (samplesByServer * 4 * 2 + eachBranchOverhead)) * homeWin.getNumOfActiveMeasurmentsOnEnablesSensors();
    }

    public void createFirmwareUpgradeProgressDialog(){
        // The dialog is only created here and is not shown. It cannot be cancelled, so the user
        // cannot close it while the upgrade runs.
        m_FirmwareUpgradeProgressDialog = new ProgressDialog(this);
        m_FirmwareUpgradeProgressDialog.setIndeterminate(true);
        m_FirmwareUpgradeProgressDialog.setCancelable(false);
        m_FirmwareUpgradeProgressDialog.setTitle(getResources().getString( R.string.Firmware_in_progress ));
        m_FirmwareUpgradeProgressDialog.setMessage(getResources().getString(R.string.dialog_download_progress_Message));
    }

    public void createAdjustingGraphProgressDialog() {
        m_AdjustingGraphProgressDialog = new ProgressDialog(this);
        m_AdjustingGraphProgressDialog.setIndeterminate(true);
        m_AdjustingGraphProgressDialog.setCancelable(false);
        m_AdjustingGraphProgressDialog.setMessage(getResources().getString(R.string.dialog_download_progress_Message));
    }

    public void createPendingSavesProgressDialog(){
        m_PendingSavesProgressDialog = new ProgressDialog(this);
        m_PendingSavesProgressDialog.setIndeterminate(true);
        m_PendingSavesProgressDialog.setCancelable(false);
        m_PendingSavesProgressDialog.setTitle(getResources().getString( R.string.In_progress ));
        m_PendingSavesProgressDialog.setMessage(getResources().getString( R.string.saving_pending_messages));
    }

    public void detachAllMeters() {
        m_meterView1.clearMeterView();
        m_meterView2.clearMeterView();
        m_meterView3.clearMeterView();
        m_meterView4.clearMeterView();
    }

    void attachProperMeasurmentsrToAllMetersNew() {
        int numOfEnabledSensorsOnLegendExceptCamera = homeWin.getNumOfEnabledSensorsOnLegendExceptCamera();
        // One sensor goes on all four meters. Two sensors go first on meters 1 and 3 and second on
        // 2 and 4. Three sensors put the first on meters 1 and 4. With zero sensors no meter is
        // reattached, so earlier attachments stay.
        if (numOfEnabledSensorsOnLegendExceptCamera == 1) {
            attachFirstEnabledLegendToAllMeters();
        } else if (numOfEnabledSensorsOnLegendExceptCamera == 2) {
            attachAnalog1And2AndBar1And2ToAllMeters();
        } else if (numOfEnabledSensorsOnLegendExceptCamera == 3) {
            attachAnalog1And2And3AndBar1ToAllMeters();
        } else if (numOfEnabledSensorsOnLegendExceptCamera >= 4) {
            attachAnalog1And2And3And4ToAllMeters();
        }
    }


    public void attachFirstEnabledLegendToAllMeters() {
        short firstEnabledLegendIndex = homeWin.getFirstEnabledLegendIndex();
        // -1 means no enabled legend, and then all four meters keep what they had.
        if (firstEnabledLegendIndex != -1) {
            m_meterView1.setMeterView(firstEnabledLegendIndex);
            m_meterView2.setMeterView(firstEnabledLegendIndex);
            m_meterView3.setMeterView(firstEnabledLegendIndex);
            m_meterView4.setMeterView(firstEnabledLegendIndex);
        }
    }

    public void attachAnalog1And2AndBar1And2ToAllMeters() {
        short firstEnabledLegendIndex = homeWin.getFirstEnabledLegendIndex();
        if (firstEnabledLegendIndex >= 0) {
            m_meterView1.setMeterView(firstEnabledLegendIndex);
            m_meterView3.setMeterView(firstEnabledLegendIndex);
        }
        short secondEnabledLegend = homeWin.getSecondEnabledLegend();
        if (secondEnabledLegend >= 0) {
            m_meterView2.setMeterView(secondEnabledLegend);
            m_meterView4.setMeterView(secondEnabledLegend);
        }
    }

    public void attachAnalog1And2And3AndBar1ToAllMeters() {
        short firstEnabledLegendIndex = homeWin.getFirstEnabledLegendIndex();
        if (firstEnabledLegendIndex >= 0) {
            m_meterView1.setMeterView(firstEnabledLegendIndex);
            m_meterView4.setMeterView(firstEnabledLegendIndex);
        }
        short secondEnabledLegend = homeWin.getSecondEnabledLegend();
        if (secondEnabledLegend >= 0) {
            m_meterView2.setMeterView(secondEnabledLegend);
        }
        short thirdEnabledLegend = homeWin.getThirdEnabledLegend();
        if (thirdEnabledLegend >= 0) {
            m_meterView3.setMeterView(thirdEnabledLegend);
        }
    }

    public void attachAnalog1And2And3And4ToAllMeters() {
        short firstEnabledLegendIndex = homeWin.getFirstEnabledLegendIndex();
        if (firstEnabledLegendIndex >= 0) {
            m_meterView1.setMeterView(firstEnabledLegendIndex);
        }
        short secondEnabledLegend = homeWin.getSecondEnabledLegend();
        if (secondEnabledLegend >= 0) {
            m_meterView2.setMeterView(secondEnabledLegend);
        }
        short thirdEnabledLegend = homeWin.getThirdEnabledLegend();
        if (thirdEnabledLegend >= 0) {
            m_meterView3.setMeterView(thirdEnabledLegend);
        }
        short fourthEnabledLegend = homeWin.getFourthEnabledLegend();
        if (fourthEnabledLegend >= 0) {
            m_meterView4.setMeterView(fourthEnabledLegend);
        }
    }

    public void ShowWrongExternalFileToast() {
        Toast.makeText(this, getResources().getString(R.string.cannot_open_file_toast), Toast.LENGTH_SHORT).show();
    }

    public void showOfflineRunDialog(boolean showDialog) {
        if (showDialog) {
            // The dialog is built once and reused. Back can cancel it, but a touch outside cannot.
            if (alertDialog_offlineRun == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.dialog_run_offline_title));
                builder.setMessage(R.string.dialog_run_offline_Message);
                alertDialog_offlineRun = builder.create();
                alertDialog_offlineRun.setCanceledOnTouchOutside(false);
                alertDialog_offlineRun.setCancelable(true);
            }
            alertDialog_offlineRun.show();
        } else
            // hide the dialog if it is showing
            if (alertDialog_offlineRun != null && alertDialog_offlineRun.isShowing()) {
                // hide keeps the dialog instance so the next show reuses it.
                alertDialog_offlineRun.hide();
            }
    }

    void showDownloadProgressDialog() {
        // Built once. Neither back nor an outside touch closes it, so it stays until code hides
        // it.
        if (this.alertDialog_experimentDownloadProgress == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.dialog_download_progress_title));
            builder.setMessage(R.string.dialog_download_progress_Message);

            this.alertDialog_experimentDownloadProgress = builder.create();
            this.alertDialog_experimentDownloadProgress.setCanceledOnTouchOutside(false);
            this.alertDialog_experimentDownloadProgress.setCancelable(false);
        }
        this.alertDialog_experimentDownloadProgress.show();
    }


    static boolean isDebugBuild(final Context activity) {

        // The result is cached in a static for the life of the process. If the package lookup
        // fails, it counts as not debuggable, is cached, and is not retried.
        if (isDebugBuild == null) {
            final PackageManager pm = activity.getPackageManager();
            try {
                isDebugBuild = (pm.getPackageInfo(activity.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                isDebugBuild = false;
            }
        }
        return isDebugBuild;
    }


    public static void expand(final View v) {
        // In either disabled state, message 97 is sent and the view is neither measured nor shown.
        switch (m_MathematicalAbilityState) {
        case DisabledDataNotConsistentWithRepetitions:
        case DisabledNotEnoughData:
            // report that the mathematical ability is unavailable
            CMainWindow.mHandler.sendEmptyMessage(97);
            return;
        default:
            break;
        }
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        // The height is zeroed before the view becomes visible so it never shows at full height
        // before the first animation frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT instead of the measured
                // pixel value, so the view can still resize with its content afterwards.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(200);
        // A factor of 1 gives a t*t curve. Halfway through the 200 ms, the view is at 25% of its
        // height.
        a.setInterpolator(new AccelerateInterpolator(1));
        v.startAnimation(a);
    }

    public static void collapse(View v) {
        if (v == null) {
            return;
        }
        // A view that is already GONE has nothing to collapse, and its measured height would be
        // stale.
        if (v.getVisibility() == View.GONE) {
            return;
        }
        // Collapse starts from the height of the last layout pass and shrinks linearly in
        // interpolated time.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting height 0. The height left in
                // the layout params is overwritten by expand, which starts again from 0.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(200);
        a.setInterpolator(new AccelerateInterpolator(1));
        v.startAnimation(a);
    }

    public void refreshHomeWinSensorList() {
        // With no loggers the sensor list is left as it is.
        if (m_logic.m_loggers == null)
            return;
        if (m_logic.m_loggers.size() == 0)
            return;

        homeWin.refreshSensorsList();
        // copy enabled state from current logger
        if (m_logic.m_loggers.size() > 0) {
            CMiLabDef.LoggerInfo res = m_logic.m_loggers.get(0).GetLoggerInfo();
            res.getSensorsCopy();
            // The home list index is used as the logger's sensor index for external sensors only.
            for (int i = 0; i < homeWin.getExternalSensorsCountOnSensorList(); i++) {
                res.updateSensorEnabledState((homeWin.m_sensorsList.get(i).m_isEnabled), i);
            }
        }
    }

    void initNewExperiment() {
        // Drops the samples kept from the previous run.
        m_LastSamplePacket = null;
    }

    void refreshHomeWinSensorListOnCheckBoxChanged() {
        boolean ratesChanged = homeWin.updateAvailableRatesList(null);
        // update rate combo
        if (ratesChanged) {
            // update rate picker numbers
            homeWin.initRatePicker();
            {
                int currentRate = homeWin.getExperimentRate();
                homeWin.changeRateNumberPickerDefaultValue(currentRate);
            }
        }
        // update duration picker numbers
        // update labels
        if (homeWin.m_sensorsList.size() > 0) {
            // get the max
            int current_rate = homeWin.getExperimentRate();
            int maxSeconds = homeWin.getMaxSecondsForCurrentRate(current_rate);
            int expDurationInSeconds = homeWin.m_expSetupDialog.getExpDurationInSeconds();
            // The requested duration is clipped to what the current rate allows. For example, 600
            // s requested with a 300 s maximum gives 300.
            int subDuration = Math.min(expDurationInSeconds, maxSeconds);
            homeWin.prepareAndUpdate(subDuration);
        }

        if (m_logic.m_loggers.size() > 0) {
            CMiLabDef.LoggerInfo res = m_logic.m_loggers.get(0).GetLoggerInfo();
            ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> currentLoggerSensors = res.getSensorsCopy();
            // Only external sensors are walked, because internal ones are subtracted from the
            // count. Index i is assumed to be the same sensor in both lists, and only states that
            // differ are written back.
            for (int i = 0; i < homeWin.m_sensorsList.size() - homeWin.getInternalSensorsSize(); i++) {
                if ((i < currentLoggerSensors.size()) && (currentLoggerSensors.get(i).m_IsEnabled != homeWin.m_sensorsList.get(i).m_isEnabled))
                    m_logic.m_loggers.get(0).GetLoggerInfo().updateSensorEnabledState((homeWin.m_sensorsList.get(i).m_isEnabled), i);
            }
        }

    }

    public void  showHomeAndGraphView() {
        // if home not showing
        if (homeWindow.getVisibility() == View.GONE) {
            // show it (animation included)
            homeIconClicked();
        }
        // if graph not showing
        if (m_graphHolder.getVisibility() == View.GONE) {
            // show it (animation included)
            graphIconClicked();
        }
        // if table is showing
        if (m_tableHolder.getVisibility() == View.VISIBLE) {
            // hide it (with animation)
            tableIconClicked();
        }
        // if meters is showing
        if (m_metersHolder.getVisibility() == View.VISIBLE) {
            // hide it (with animation)
            metersIconClicked();
        }
        // if GPS is showing
        if (m_gpsHolder.getVisibility() == View.VISIBLE) {
            // hide it (with animation)
            gpsIconClicked();
        }

        // if Video sync is showing
        if (m_videoSyncHolder.getVisibility() == View.VISIBLE) {
            // hide it (with animation)
            videoSyncIconClicked();
        }
        // if Notes is showing
        if (m_notesHolder.getVisibility() == View.VISIBLE) {
            notesIconClicked();
        }
        // disable taskbar buttons
        setTaskbarClickableState(false);
        // refresh taskbar
        taskBar.invalidate();
    }

    void setTaskbarClickableState(boolean state) {
        homeIcon.setClickable(state);
        graphIcon.setClickable(state);
        tableIcon.setClickable(state);
        metersIcon.setClickable(state);
        gpsIcon.setClickable(state);
        m_videoIcon.setClickable(state);
        notesIcon.setClickable(state);
    }


    public void videoSyncIconClicked() {
        // A VideoSync instance is created only when the panel is about to open and a camera is
        // present. Otherwise m_videoSync keeps its previous value.
        if (m_videoSyncHolder.getVisibility() == View.GONE) {

            //need to verify the camera is plugged
            LabmatesHandler labmatesHandler =  LabmatesHandler.getInstance();
            if (labmatesHandler.isCameraDeviceExists()) {
                m_videoSync = VideoSync.createInstance(this);
            }
        }

        // The holder may sit in the right panel or in the main view, and it is toggled through
        // whichever one is its parent. If it is in neither, nothing happens.
        if (checkParenthood(m_videoSyncHolder, m_rightPanel)) {
            toggleWidgetOnRightPanel(m_videoSyncHolder, m_videoIcon, R.drawable.video_click, R.drawable.video);
        } else if (checkParenthood(m_videoSyncHolder, mainView)) {
            toggleViewInMainPanel(m_videoSyncHolder, m_videoIcon, R.drawable.video_click, R.drawable.video);
        }
    }

    private void clearWorkspace() {
        // The workspace is deleted before the archive list is rebuilt, so the list reflects the
        // cleared state.
        deleteWorkspace();
        homeWin.initArchiveListView();
    }

}
