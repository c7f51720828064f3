package fourier.milab;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumDeviceType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.ResultsFromBloodPressure;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.Sensor_BloodPressure;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import fourier.milab.labmate.CLabMateLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {


    /**
     * Holds a view and the size of its container. The two margin arguments are accepted but not
     * stored.
     */
    private class viewAndContainerParams {
        final int containerWidth;        // contains width of container rectangle
        final int containerHeight;        // contains height of container rectangle
        final View v;

        viewAndContainerParams(View v, int containerWidth, int containerHeight, int lVerticalMargin, int rVerticalMargin) {
            this.containerWidth = containerWidth;
            this.containerHeight = containerHeight;
            this.v = v;
        }
    }

    enum enSerializeExpFrom {
        e_save_data_dialog,
        e_close_milab_dialog,
        e_delete_workspace_dialog,
        e_file_override_dialog,
        e_save_icon_click,
        e_auto_save
    }


    protected int m_LegendClickedPlotKey;
    private ImageView gpsIcon;

    private RelativeLayout m_gpsHolder;

    private ViewGroup homeWindow;
    public CTableView mTableView;
    Dialog dialog_help;
    public ListView mMeasurementsList;

    private CGpsView mGpsView;


    int RECONNECT_COUNT;
    int MAX_RECONNECT_COUNT;

    public CHomeWindow homeWin;


    public static msgHandler mHandler;

    private boolean mShouldAutoReconnect = false;
    /**
     * One flag per row of the measurement dialog; case 27 clears all of them before opening a new
     * dialog.
     */
    boolean[] m_measurmentDialogSelectedIndexes = new boolean[8];
    boolean m_ApplicationInClosingPhase = false;
    /**
     * Set to 0 once the map is ready (case 99) or to the Play services status from case 104. Case
     * 45 acts only when it is 0.
     */
    int m_GoogleMapsStatus = 16;


    enum en_toolBarStateChangeReason {
        e_toolBarOnStartUp,
        e_expStarted,
        e_expStopped,
        e_expSerialized,
        e_expSerialized_started,
        e_expSerialized_finished,
        e_expSerialized_failed,
        e_expDeserialized,
        e_expNameChanged,
        e_workspaceOverwriten,
        e_worspaceDeleted,
        e_openExpFromArchive,
        e_addedFunctionPlotToGragh,
        e_plotClicked,
        e_allCursorRemoved,
        e_runButtonPressed,
        e_notesTextChanged,
        e_plotVisibilityUpdated
    }

    private ImageView clearWorkspaceIcon;
    private TextView m_tv_device_name;
    private AlertDialog alertDialog_savingFile, alertDialog_overwriteFile, alertDialog_archiveOpening;
    private AlertDialog alertDialog_trigger;
    private AlertDialog alertDialog_mapOptions;
    private AlertDialog alertDialog_experimentDownloadProgress;
    private AlertDialog alertDialog_expDidNotFinish;
    private VideoSync m_videoSync;
    private boolean m_wasInMiddleOfExperimentRun;
    private AlertDialog dialog_reconnecting;
    ProgressDialog m_FirmwareUpgradeProgressDialog;
    int readTimeOutVal;

    public CLogic m_logic;
    public SensorListAndInfoIndex m_sensorTypeAndIndex;
    public CalibrationDialog m_CalibrationDialog;
    AlertDialog measurmentDialog;

    boolean isReadingFinished;
    boolean isAlreadySendReadCheck;
    Handler handler;
    private final Runnable sendSnapshot;
    boolean b_retractingHomeView;
    int clockUpdateInterval;


    /**
     * Pairs a sensor's position in the home sensor list with its Lab-mate sensor id.
     */
    public class SensorListAndInfoIndex {
        public final int m_sensorsListIndex;
        final EnumSensors m_sensorsLabmateId;

        SensorListAndInfoIndex(int sensorsListIndex, EnumSensors sensorsLabmateId) {
            m_sensorsListIndex = sensorsListIndex;
            m_sensorsLabmateId = sensorsLabmateId;
        }
    }

    private boolean b_experimentFailedToComplete;

    /**
     * Dispatches UI requests by msg.what. Several cases repost to mHandler, and others depend on
     * ordering with messages queued behind them.
     */
    void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                mTableView.refreshTableData();
                mTableView.tableAdapter_data.canSendNewRefreshTable = true;
                mTableView.tableAdapter_titles.canSendNewRefreshTable = true;
                break;

            case 2: {
                // Normal end of a run. experimentEnded() reports whether the stop came during
                // play-all-runs, and only then is video sync told that playback stopped.
                boolean wasClickedDuringPlayAllRuns = GetGraphWindow().experimentEnded();

                //if in calibration mode, set range.
                if (m_CalibrationDialog != null && m_CalibrationDialog.isShowing() && m_CalibrationDialog.isSetRangeRequired()) {
                    setRange(m_CalibrationDialog.getRangeIndex());
                }
                homeWin.stopExperimentAnimationBtn();
                enableHomeAndArchiveView();
                homeWin.setM_enStopPlayState(CHomeWindow.enStopPlayState.e_stop);
                homeWin.changeRunBtnImageAndStateAccordingToMilabState();

                if (wasClickedDuringPlayAllRuns) {
                    m_videoSync.onExperimentStartedStopped(false);
                }
                m_logic.stopInternalSensorsTimer();

                //Update table and send refresh message
                getTableView().updateTable();
                getTableView().tableAdapter_data.notifyDataSetChanged();
                sendMessageToScrollTable(getTableView().getCurrentDataIndex(), getTableView().getAmountOfVisibleChildren() - 1);

                changeToolBarState(en_toolBarStateChangeReason.e_expStopped);
                CDataManager.getInstance(CLogic.getInstance()).freeUnusedSpaceFromAllBranches();
                break;
            }

            // Also reached through cases 47 and 54.
            case 3:
                // Stop path when the experiment is ended from this side. It does the same UI reset
                // as case 2 but without range setting or video sync.
                stopCMd();

                enableHomeAndArchiveView();
                homeWin.stopExperimentAnimationBtn();
                homeWin.setM_enStopPlayState(CHomeWindow.enStopPlayState.e_stop);
                homeWin.changeRunBtnImageAndStateAccordingToMilabState();
                homeWindow.invalidate();

                //Update table and send refresh message
                getTableView().updateTable();
                getTableView().tableAdapter_data.notifyDataSetChanged();
                sendMessageToScrollTable(getTableView().getCurrentDataIndex(), getTableView().getAmountOfVisibleChildren() - 1);

                changeToolBarState(en_toolBarStateChangeReason.e_expStopped);
                CDataManager.getInstance(CLogic.getInstance()).freeUnusedSpaceFromAllBranches();
                break;

            case 4:
                mTableView.setTableTitleBackgroundsAndNames();
                break;

            case 5: {
                int new_num_samples = msg.arg1;
                mTableView.setSampleAmount(new_num_samples);
                // width of the third column, or the default width when the table has fewer columns
                int titleColWidth = mTableView.tableAdapter_data.tableParams.columnWidths.size() > 2
                        ? mTableView.tableAdapter_data.tableParams.columnWidths.get(2)
                        : (int) getResources().getDimension(R.dimen.table_default_column_width);
                mTableView.refreshBothAdapters(titleColWidth, true);

                // Points at the last sample row. With no samples the index becomes -1.
                mTableView.tableAdapter_data.current_DataIndex = mTableView.maxBranchIndex(mTableView.tableData.m_branchesKeys) - 1;
                break;
            }

            case 6:
                refreshHomeWindowSensorsList();
                break;

            case 7:
                alertDialog_trigger.show();
                break;

            case 8:
                alertDialog_trigger.hide();
                break;

            case 9:
                if (!CGraphWindow.sMultiLogIsRunningFetching)
                    homeWin.changeRunBtnImageAndStateAccordingToMilabState();
                // Self-rescheduling 1 s tick. One send keeps it running until removeMessages(9).
                // Each extra send adds another parallel loop.
                mHandler.sendEmptyMessageDelayed(9, 1000);
                break;

            case 10:
                moveTableToLastIndex(msg.arg1);
                break;

            case 12:
                alertDialog_archiveOpening.show();
                break;

            case 13:
                // arg1 == 1 means the archive was read. On failure only the snapshot and the
                // dialog hide below run.
                if (msg.arg1 == 1) {
                    SetExperimentNameEditTextStr((String) msg.obj);

                    //for every run we have in the deserielized tree - add to gui
                    for (int run_index = 0; run_index < (m_logic.m_dataManager.getNumDataFolders()); run_index++) {
                        // Run buttons are added only while an archive view is open, one per data
                        // folder.
                        if (homeWin.getArchiveAdapter().getcurrentOpendArchiveView() != null)
                            homeWin.addNewRadioBtnToArchiveSubMenu((LinearLayout) homeWin.getArchiveAdapter().getcurrentOpendArchiveView().findViewById(R.id.archive_runsImageView));
                    }
                    // Auto-selects the first run, and only when at least one folder exists.
                    if (m_logic.m_dataManager.getNumDataFolders() > 0) {
                        homeWin.lastPressedRadioButtonPostion = 0;
                        homeWin.archiveRadioButtonClick(0, true);
                    }
                    changeToolBarState(en_toolBarStateChangeReason.e_expDeserialized);
                }
                // The workspace snapshot is taken whether or not the read succeeded.
                CDataManager.getInstance(m_logic).takeSnapShotOfWorkSpace();
                alertDialog_archiveOpening.hide();
                break;

            case 14: {
                Bundle b = msg.getData();
                String folderName = b.getString("file_name");
                boolean isArchiveOnSdCard = b.getBoolean("isOnSd");
                homeWin.addToArchive(folderName, isArchiveOnSdCard, true);
                break;
            }

            case 18:
                clearWorkspaceIcon.performClick();
                break;

            case 19: {
                isReadingFinished = false;

                // The read check runs once per session. It is skipped when no Lab-mate sensors are
                // running, and isReadingFinished is reset either way.
                if (!homeWin.isRunningWithLabmateSensors() || isAlreadySendReadCheck)
                    break;

                isAlreadySendReadCheck = true;

                CLogic.ExperimentInterval curExperimentInterval = null;
                try {
                    // Any failure here, for example an empty branch list, leaves the interval
                    // null, and the timeout then falls back to the plain 4000 ms.
                    curExperimentInterval = CMiLabDef.GetExperimentInterval(m_logic.getCurrentDataFolder().getDataBranches().get(0).m_enRate);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Read timeout in multi-log: the sampling interval plus 4 seconds
                if (CGraphWindow.sMultiLogIsRunningFetching) {
                    // Timeout in ms is the sampling interval in seconds times 1000 plus 4000: a 10
                    // s interval gives 14000 ms. The value only changes while multi-log fetching
                    // is running.
                    readTimeOutVal = (curExperimentInterval == null) ? 4000 : (int) curExperimentInterval.TimeInterval * 1000 + 4000;
                }

                break;
            }

            case 22:

                Log.d("__WAKEUP__", "case READING_FROM_LOGGER_FAILED");
                // Cleared on every failure and set again only for a data timeout. Case 23 reads it
                // to decide whether to show the "did not finish" dialog.
                b_experimentFailedToComplete = false;
                if (CGraphWindow.sMultiLogIsRunningFetching) {
                    Log.d("__WAKEUP__", "case StopExperiment");
                    homeWin.onStop();
                }


                // One-shot flag. It is cleared before reconnecting, so a second failure goes
                // through the normal reason handling.
                if (mShouldAutoReconnect) {
                    Log.d("__WAKEUP__", "reconnect !!!");
                    mShouldAutoReconnect = false;
                    reconnect();

                } else {
                    if (dialog_reconnecting != null) {
                        dialog_reconnecting.dismiss();
                        dialog_reconnecting = null;
                    }
                    // When auto-reconnect is off, obj must be a non-null EnumCommFailedReason;
                    // switching on a null enum throws NullPointerException.
                    EnumCommFailedReason reason = (EnumCommFailedReason) msg.obj;
                    switch (reason) {
                        case COMM_FAILED_DATA_TIMEOUT:
                            b_experimentFailedToComplete = true;
                            break;
                        case COMM_FAILED_CONNECTION_LOSS:
                            if (CGraphWindow.sMultiLogIsRunningFetching) {
                                homeWin.onStop();
                            }
                            Log.d("__WAKEUP__", "COMM_FAILED_CONNECTION_LOSS !!!");
                            // No reconnect or disconnect is done while firmware still needs
                            // flashing.
                            if (!LabmatesHandler.NEED_TO_FLASH_FW) {
                                // Because of <=, there are MAX_RECONNECT_COUNT + 1 attempts: with
                                // a maximum of 3, counts 0 to 3 retry and the fifth loss
                                // disconnects. Each retry waits 1 s and bumps the counter only
                                // after reconnect() is called.
                                if (RECONNECT_COUNT <= MAX_RECONNECT_COUNT) { //here we want to reconnect
                                    Log.d("__WAKEUP__", "RECONNECTING !!!");
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            reconnect();
                                            RECONNECT_COUNT++;
                                        }
                                    }, 1000);
                                } else  //too many reconnect attempts - disconnect
                                {
                                    Log.d("__WAKEUP__", "DISCONNECT !!!");
                                    m_logic.disconnectFromLogger(0);
                                    LabmatesHandler.getInstance().disconnectLabMate();
                                    refreshHomeWinSensorList();
                                    // The counter is reset only here, after giving up, so a later
                                    // connection loss starts counting from zero again.
                                    RECONNECT_COUNT = 0;
                                }
                            }
                            break;
                        case COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT:
                            reconnect();
                            break;

                        case COMM_FAILED_CONNECTION_BUSY:
                        case COMM_FAILED_USB_OPEN_DEVICE:
                        case COMM_FAILED_USB_CONNECTION_NULL:
                            Log.d("__WAKEUP__", "COMM_FAILED_USB_CONNECTION_NULL | COMM_FAILED_CONNECTION_BUSY | COMM_FAILED_USB_OPEN_DEVICE !!!");
                            if (CGraphWindow.sMultiLogIsRunningFetching) {
                                homeWin.onStop();
                            }
                            m_logic.disconnectFromLogger(0);
                            LabmatesHandler.getInstance().disconnectLabMate();
                            refreshHomeWinSensorList(); //need to toggle disconnect/connect states
                            commErrorOpenUsbPort();
                            break;

                        case COMM_FORCE_EXIT:
                            cleanMilabAndThenFinish(false);
                            break;

                        default:
                            comTimeOut();
                            break;
                    }
                }

                break;

            case 23:
                //handle progress closing. Use (m_FirmwareUpgradeProgressDialog != null) as flag
                if ((m_FirmwareUpgradeProgressDialog != null)) {
                    m_FirmwareUpgradeProgressDialog.dismiss();
                }

                // A completed connection ends any pending auto-reconnect request from case 22.
                mShouldAutoReconnect = false;

                // Battery level is read only when obj carries a device status and a handler
                // instance exists.
                if (((CDeviceStatus) msg.obj) != null) {
                    if (LabmatesHandler.getInstance() != null)
                        updateBattaryLevelImage(LabmatesHandler.getInstance().getEinsteinLabmateLoggerBatteryLevel());
                }

                // A run cut short by a data timeout. Message 6 refreshes the sensor list later,
                // after this message has been handled, and the flag is consumed so the dialog
                // appears once.
                if (b_experimentFailedToComplete) {
                    mHandler.sendEmptyMessage(6);
                    alertDialog_expDidNotFinish.show();
                    b_experimentFailedToComplete = false;
                } else {
                    refreshHomeWindowSensorsList(); // Refresh sensor list only on the normal flow
                }
                break;

            case 24:
                refreshHomeWindowSensorsList();
                break;

            case 25:
                m_logic.autoManualCMd(true);
                break;

            case 26:
                refreshHomeWindowSensorsList();
                break;

            case 27: {

                // Opens the calibration dialog for the sensor at list position arg1. Previous
                // measurement selections are cleared first.
                CHomeWindow.SensorNameAndStatus sensorInfo = homeWin.m_sensorsList.get(msg.arg1);
                Arrays.fill(m_measurmentDialogSelectedIndexes, false);
                m_sensorTypeAndIndex = new SensorListAndInfoIndex(msg.arg1, sensorInfo.m_userSensorId);
                SensorParameters selectedLabmateSensor = LabmatesHandler.getSensorInfo(m_sensorTypeAndIndex.m_sensorsLabmateId);

                int selectedSensorID_CMiLab = setSensorSelectedViews(selectedLabmateSensor, sensorInfo);
                String sensorIconStr = setSensorIconUnicode(sensorInfo);
                m_CalibrationDialog = new CalibrationDialog(this);
                // On dismiss the logger is told to stop and pending snapshot callbacks are
                // removed, so no readings reach a closed dialog.
                m_CalibrationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        m_CalibrationDialog.onDismiss();
                        LabmatesHandler.getInstance().sendStop();

                        handler.removeCallbacks(sendSnapshot);
                    }
                });
                mMeasurementsList = (ListView) m_CalibrationDialog.findViewById(R.id.measurmentsList);

                TextView textView1 = (TextView) m_CalibrationDialog.findViewById(R.id.SensorIcon);
                Typeface focolor_type = Typeface.createFromAsset(getAssets(), "sensors.ttf");

                textView1.setTypeface(focolor_type);  //set font

                textView1.setTextSize(50);
                textView1.setText(sensorIconStr);
                // 48 px circle in the sensor's first plot colour, with an opaque white border.
                final Bitmap bitmapIconBackground = createColoredCircleWithBorderBitmap(48, CMiLabDef.getPlotColor(m_sensorTypeAndIndex.m_sensorsListIndex, 0), 0xffffffff);

                BitmapDrawable d = new BitmapDrawable(this.getResources(), bitmapIconBackground);
                textView1.setBackground(d);

                // Channels below this count get no port suffix: 5 with a stand-alone unit, 6
                // otherwise, and 0 on other Einstein tablets, so every channel may show one.
                int sensorsAmountPerSensorsBar = (!LabmatesHandler.isEinsteinTablet() || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1) ? (LabmatesHandler.getInstance().isStandAloneConnected() ? 5 : 6) : 0;
                // The suffix is added only when the port name for the channel is non-empty, giving
                // "name / port".
                String portNum = (sensorInfo.m_sensorChannel >= sensorsAmountPerSensorsBar && GetGraphWindow().portByChannelArr[sensorInfo.m_sensorChannel].length() > 0) ? (" / " + GetGraphWindow().portByChannelArr[sensorInfo.m_sensorChannel]) : "";

                ((TextView) m_CalibrationDialog.findViewById(R.id.SensorLabel)).setText(sensorInfo.m_sensorName + portNum);
                m_CalibrationDialog.setDialogListAdapter(new CalibrationDialog.CMeasurmentRecordAdapter(this, R.layout.sensor_settings_record, selectedSensorID_CMiLab, selectedLabmateSensor));

                mMeasurementsList.setAdapter(m_CalibrationDialog.getDialogListAdapter());
                m_CalibrationDialog.show();

                break;
            }

            case 28: {
                getTableView().clearAllRowsBackground();
                CSimpleLegendNamesAdapter adapter = (CSimpleLegendNamesAdapter) homeWin.mLegendListView.getAdapter();
                if (GetGraphWindow().m_Cursor1Data.m_CursorBranch != null && GetGraphWindow().m_Cursor1Data.m_PlotIndex != -1) {
                    highlightLegendRecord();
                } else
                    adapter.setHighlightedItem(-1); //refresh
                adapter.notifyDataSetChanged();

                // arg1 and arg2 are cursor sample indices, with -1 meaning no cursor. With arg1 ==
                // -1 and a second cursor set, case -1 has no break and falls through into default.
                switch (msg.arg1) {
                    case -1:
                        if (msg.arg2 == -1) { //no cursors
                            getTableView().mGridViewData.clearFocus();
                            CDataFolder currFolder = m_logic.m_dataManager.getCurrentDataFolder();
                            if (currFolder.hasGpsLocationData() && (getGpsWindow() != null)) {
                                getGpsWindow().setCursorsOnMap(null, null);
                            }
                            break;
                        }

                    default:
                        // Two distinct cursors. The range is always passed lower index first, and
                        // obj must be a Boolean that picks which cursor row to scroll to.
                        if (msg.arg2 != -1 && msg.arg1 != msg.arg2) {
                            if (msg.arg2 > msg.arg1) {
                                getTableView().setRowsHighLightBackgroundIndexes(msg.arg1, msg.arg2, -1);
                            } else {
                                getTableView().setRowsHighLightBackgroundIndexes(msg.arg2, msg.arg1, -1);
                            }
                            if ((boolean) msg.obj) {
                                getTableView().moveToRow(msg.arg1);
                            } else {
                                getTableView().moveToRow(msg.arg2);
                            }
                            getTableView().mGridViewData.invalidateViews();
                            CDataFolder currFolder = m_logic.m_dataManager.getCurrentDataFolder();
                            if (currFolder.hasGpsLocationData() && (getGpsWindow() != null)) {
                                int cursor1_index = msg.arg1;
                                int cursor2_index = msg.arg2;
                                getGpsWindow().setCursorsOnMap(m_logic.m_dataManager.getCurrentDataFolder().getLatLngAtSampleIndex(cursor1_index), m_logic.m_dataManager.getCurrentDataFolder().getLatLngAtSampleIndex(cursor2_index));
                            }
                            break;

                        } else {
                            getTableView().setRowBackground(msg.arg1, -1);
                            getTableView().setRowsHighLightBackgroundIndexes(msg.arg1, msg.arg1, -1);

                            getTableView().moveToRow(msg.arg1);
                            getTableView().mGridViewData.invalidateViews();
                            CDataFolder currFolder = m_logic.m_dataManager.getCurrentDataFolder();
                            if (currFolder.hasGpsLocationData() && (getGpsWindow() != null)) {
                                int cursor1_index = msg.arg1;
                                getGpsWindow().setCursorsOnMap(m_logic.m_dataManager.getCurrentDataFolder().getLatLngAtSampleIndex(cursor1_index), null);
                            }
                            break;
                        }
                }

                break;
            }

            case 29: {
                int pixelsNeededToShift = msg.arg1;
                View layoutToShift = (View) msg.obj;
                int destViewHeight = msg.arg1;
                // Animated resize. arg1 is the target height (pixelsNeededToShift and
                // destViewHeight are both arg1), arg2 is the current step in pixels and obj is the
                // view. When the height already equals the target, it takes the shrink branch and
                // clamps back on the first step.
                if ((pixelsNeededToShift > layoutToShift.getLayoutParams().height)) { // need to grow
                    layoutToShift.getLayoutParams().height += msg.arg2;
                    // Overshoot is clamped to the target, and this is the only exit from the grow
                    // loop.
                    if (destViewHeight < layoutToShift.getLayoutParams().height) {
                        layoutToShift.getLayoutParams().height = destViewHeight;
                        layoutToShift.requestLayout();
                    } else {
                        Message msgToSend = Message.obtain();
                        msgToSend.what = 29;
                        msgToSend.arg1 = destViewHeight;
                        msgToSend.arg2 = msg.arg2 + msg.arg2;
                        msgToSend.obj = layoutToShift;
                        layoutToShift.requestLayout();
                        mHandler.sendMessageDelayed(msgToSend, 0);
                    }
                } else { // need to shrink
                    layoutToShift.getLayoutParams().height -= msg.arg2;
                    // Undershoot is clamped to the target, and this is the only exit from the
                    // shrink loop.
                    if (destViewHeight > layoutToShift.getLayoutParams().height) {
                        layoutToShift.getLayoutParams().height = destViewHeight;
                        layoutToShift.requestLayout();
                    } else {
                        Message msgToSend = Message.obtain();
                        msgToSend.what = 29;
                        msgToSend.arg1 = destViewHeight;
                        msgToSend.arg2 = msg.arg2 + msg.arg2;
                        msgToSend.obj = layoutToShift;
                        layoutToShift.requestLayout();
                        mHandler.sendMessageDelayed(msgToSend, 0);
                    }
                }

                break;
            }

            case 30:
                if (msg.obj instanceof List<?>) {
                    for (View view : (List<View>) msg.obj) {
                        view.requestLayout();
                    }
                }
                break;

            case 31: {
                int newFlag = msg.arg1;

                // 1 turns keep-screen-on on, 0 turns it off, and any other value is ignored.
                if (newFlag == 1) {
                    keepTheScreenAlwaysOn(true);
                } else if (newFlag == 0) {
                    keepTheScreenAlwaysOn(false);
                }
                break;
            }

            case 33:
                updateTimeOnClockLabel();
                // Self-rescheduling clock tick every clockUpdateInterval ms. Sending 33 again
                // while it runs adds a second loop.
                mHandler.sendEmptyMessageDelayed(33, clockUpdateInterval);
                break;

            case 34:
                b_retractingHomeView = false;
                break;

            case 35:
                CArchiveAdapter.isOpeningArchiveFile = false;
                homeWin.m_archiveList.invalidateViews();
                break;

            case 36:
                // The selected sensor is cleared before the list is rebuilt and colours are
                // re-initialised.
                m_sensorTypeAndIndex = null;
                homeWin.refillSensorsListView();
                CMiLabDef.initSensorsColors(this);
                homeWin.attachRowsToMeterDialog();
                break;

            case 37:
                homeWin.m_ArchiveSearchView.setFocusable(true);
                homeWin.m_ArchiveSearchView.setFocusableInTouchMode(true);
                break;

            case 38:
                homeWin.attachRowsToMeterDialog();
                break;

            case 39:
                createBloodPressureResultsDialog((String) msg.obj);
                break;

            case 41:
                homeWin.refreshArchiveList();
                break;

            case 42:
                homeWin.getArchiveAdapter().archiveItemClicked(msg.arg1, (View) msg.obj);
                break;

            case 45:
                if (m_GoogleMapsStatus == 0 && getGpsWindow() != null) {
                    getGpsWindow().setMapZoom(getGpsWindow().getaLastZoomLevel());
                }
                break;

            case 46:
                SetExperimentNameEditTextStr((String) msg.obj);
                break;

            case 47:
                // Message 3 is queued and runs after this handler returns, so the out-of-memory
                // dialog is shown first and the experiment is stopped right after.
                mHandler.sendEmptyMessage(3);
                createOutOfMemoryDialog(getResources().getString(R.string.dialog_outOfMemory_title)).show();
                break;

            case 48: {
                // The first visible row is saved before the width change and restored after it, so
                // resizing does not move the view.
                int firstVisiblePosition = getTableView().mGridViewData.getFirstVisiblePosition();
                getTableView().setTableWidth(msg.arg1);
                getTableView().changeTableDataColumnWidthToAtleastFillParent(msg.arg1);
                moveTableToLastIndex(firstVisiblePosition);
                break;
            }

            case 50:
                // Drops any queued 50s so that a burst of refresh requests produces a single
                // notifyDataSetChanged.
                mHandler.removeMessages(50);
                getTableView().tableAdapter_data.notifyDataSetChanged();
                break;

            case 51:
                showRightPanel();
                break;

            case 52:
                Toast.makeText(this, getResources().getString(R.string.file_renamed_successfully), Toast.LENGTH_LONG).show();
                break;

            case 53:
                Toast.makeText(this, getResources().getString(R.string.file_rename_failed_saving_as_a_new_file), Toast.LENGTH_LONG).show();
                break;

            case 54:
                // Same order as case 47: the stop is queued and the save-failed dialog is shown
                // first.
                mHandler.sendEmptyMessage(3);
                createOutOfMemoryDialog(getResources().getString(R.string.File_save_failed)).show();
                break;

            case 55:
                if (msg.arg1 == 1) {
                    SetExperimentNameEditTextStr((String) msg.obj);
                    for (int run_index = 0; run_index < m_logic.m_dataManager.getNumDataFolders(); run_index++) {
                        homeWin.addNewRadioBtnToMainWindow();
                    }
                    changeToolBarState(en_toolBarStateChangeReason.e_expStopped);
                }
                alertDialog_archiveOpening.hide();
                break;

            case 56:
                alertDialog_overwriteFile.show();
                break;

            case 62:
                if (alertDialog_experimentDownloadProgress != null && alertDialog_experimentDownloadProgress.isShowing())
                    alertDialog_experimentDownloadProgress.hide();
                showOfflineRunDialog(false);
                m_wasInMiddleOfExperimentRun = false;
                // Only a multi-log download also stops the experiment on the first logger.
                if (CGraphWindow.sMultiLogIsRunningFetching) { //here we are in multilog download command
                    ((CLabMateLogger) m_logic.m_loggers.get(0)).stopExperiment();
                }
                break;

            case 63:
                dialog_help.dismiss();
                break;

            case 65:
                finish();
                break;

            case 66:
                alertDialog_archiveOpening.hide();
                Toast.makeText(this, getResources().getString(R.string.cannot_deserialize_file_corrupted_toast), Toast.LENGTH_LONG).show();
                break;

            case 67:
                alertDialog_savingFile.show();
                break;

            case 68:
                alertDialog_savingFile.hide();
                break;

            case 69:
                //serialization of experiments from logger failed
                alertDialog_savingFile.hide();
                changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_failed);
                break;

            case 70: {
                int firstCursorIndex = GetGraphWindow().getFirstCursorIndex();
                int secondCursorIndex = GetGraphWindow().getSecondCursorIndex();
                CFunctionsSetupDialog.getInstance(this).showFunctionsSetupDialog(msg.arg1, GetGraphWindow().getAllPlotNames(), firstCursorIndex, secondCursorIndex);
                break;
            }

            case 71: {
                CFunctionsSetupDialog.FunctionSetup functionSetup = (CFunctionsSetupDialog.FunctionSetup) msg.obj;
                // An invalid setup only shows a toast. A valid one is calculated only if its G1
                // branch exists in the current folder.
                if (!functionSetup.isOk) {
                    Toast.makeText(this, getResources().getString(R.string.function_setup_incorrect), Toast.LENGTH_LONG).show();
                    break;
                }
                CDataFolder currentDataFolder = CLogic.getInstance().getCurrentDataFolder();
                if (currentDataFolder != null && currentDataFolder.getDataBranch_byIndex(functionSetup.G1Index) != null) {
                    showFunctionCalcProgressDialog(0);
                    m_logic.async_functionCalc(functionSetup);
                }
                break;
            }

            case 72: {
                int functionIndex = msg.arg1;
                CFunctionsSetupDialog.FunctionSetup setup = CFunctionsSetupDialog.getInstance(this).new FunctionSetup();
                setup.functionIndex = functionIndex;
                // Nothing happens when properties cannot be taken from the cursors.
                if (CLogic.getInstance().setPropertiesBasedOnCursors(setup, setup.functionIndex, 1.0, 1.0, 1.0)) {
                    // statistics
                    if (setup.functionIndex == 22) {
                        showStatisticsDialog(setup);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                collapse(findViewById(R.id.llv_functionsHolder));
                            }
                        });
                        break;
                    }
                    // blood pressure results
                    if (setup.functionIndex == 24) {
                        CDataFolder currentDataFolder = CLogic.getInstance().getCurrentDataFolder();
                        if (currentDataFolder != null) {
                            CDataBranch dataBranch = currentDataFolder.getDataBranch_byIndex(setup.G1Index);
                            if (dataBranch != null && (dataBranch.getUserSensorId() == EnumSensors.EN_BLOOD_PRESSURE
                                    || dataBranch.getUserSensorId() == EnumSensors.DT_BLOOD_PRESSURE_250_MMHG)) {
                                ResultsFromBloodPressure bloodPressureInfo = new Sensor_BloodPressure(dataBranch.getNumOfSamples(),
                                        (int) CHomeWindow.getNumSamplesInSecondForCurrentRate(dataBranch.getRate()),
                                        dataBranch.getUserSensorId(), -1)
                                        .getBloodPressureInfo(dataBranch.getYArray().m_dataArray, dataBranch.getYSize());
                                createBloodPressureResultsDialog(bloodPressureInfo == null
                                        ? getAppContext().getResources().getString(R.string.improper_blood_pressure_measurment)
                                        : String.format("%s  %d[%s]\n%s  %d[%s]\n%s  %d[%s]\n%s  %d[%s]",
                                        getAppContext().getResources().getString(R.string.Systolic_Pressure),
                                        (int) bloodPressureInfo.getSystolic(),
                                        getAppContext().getResources().getString(R.string.unit_mmHg),
                                        getAppContext().getResources().getString(R.string.Diastolic_Pressure),
                                        (int) bloodPressureInfo.getDiastolic(),
                                        getAppContext().getResources().getString(R.string.unit_mmHg),
                                        getAppContext().getResources().getString(R.string.Mean_Arterial_Pressure),
                                        (int) bloodPressureInfo.getMAP(),
                                        getAppContext().getResources().getString(R.string.unit_mmHg),
                                        getAppContext().getResources().getString(R.string.Pulse) + ":",
                                        (int) bloodPressureInfo.getBPM(),
                                        getAppContext().getResources().getString(R.string.unit_bpm)));
                            }
                        }
                        break;
                    }
                    // Fourier transform results go into a new data folder
                    if (setup.functionIndex == 21) {
                        CDataFolder folder = new CDataFolder(m_logic.m_dataManager,
                                getResources().getString(R.string.functionsList_FourierTransform), true);
                        m_logic.m_dataManager.addDataFolder(folder);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                collapse(findViewById(R.id.llv_functionsHolder));
                            }
                        });
                    }
                    showFunctionCalcProgressDialog(0);
                    m_logic.async_functionCalc(setup);
                }
                break;
            }

            case 75:
                setRateDurationSamplesOfLegendAccordingToSetup();
                break;

            case 76:
                attachProperMeasurmentsrToAllMetersNew();
                expandLegendView();
                homeWin.disableLegandListScrolling();
                break;

            case 78:
                m_LegendClickedPlotKey = -1;
                mTableView.tableAdapter_data.m_highlightedColum = -1;
                m_logic.unHighlightGraph();
                homeWin.mLegendListAdapter.m_highlightedItem = -1;
                mTableView.tableAdapter_data.notifyDataSetChanged();
                homeWin.mLegendListAdapter.notifyDataSetChanged();
                break;

            case 79:
                m_logic.highlightGraph();
                mTableView.tableAdapter_data.notifyDataSetChanged();
                homeWin.mLegendListAdapter.notifyDataSetChanged();
                break;

            case 80: {
                // The device name turns green even when there is no graph window. While multi-log
                // fetching runs, the animation replaces the static image.
                m_tv_device_name.setTextColor(0xff00ff00);
                if (GetGraphWindow() == null) {
                    break;
                }
                if (CGraphWindow.sMultiLogIsRunningFetching) {
                    StartAnimationBluetoothConnected();
                    break;
                }
                stopAnimationBluetooth();
                ImageView connectionStateImage = (ImageView) findViewById(R.id.bluetoothConnectionStateImageView);
                connectionStateImage.setImageResource(R.drawable.green1);
                connectionStateImage.invalidate();
                break;
            }

            case 82:
                homeWin.refreshLegendListAdapter();
                setRateDurationSamplesOfLegend((CDataFolder) msg.obj);
                break;

            case 86:
                if (m_CalibrationDialog != null && m_CalibrationDialog.isShowing() && msg.obj instanceof ArrayList) {
                    m_CalibrationDialog.onReceivedCurrentReadings((ArrayList) msg.obj);
                }
                break;

            case 87:
                if (m_CalibrationDialog != null && m_CalibrationDialog.isShowing()) {
                    m_CalibrationDialog.dismiss();
                }
                break;

            case 88:
                showPredictionView();
                break;

            case 89: {
                viewAndContainerParams params = (viewAndContainerParams) msg.obj;
                // Blocks this thread until the video record lock is free before sizing the
                // preview. The waiting flag is cleared even if the wait is interrupted.
                if (m_videoSync.isWaitingForRecordLock) {
                    try {
                        m_videoSync.m_recordLock.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    m_videoSync.isWaitingForRecordLock = false;
                }
                Camera.Size previewSize = VideoSync.createInstance(this).getOptimalPreviewSize(params.containerWidth, params.containerHeight);
                viewFitCenterInContainer(params.v, params.containerWidth, params.containerHeight, previewSize.width, previewSize.height);
                break;
            }

            case 91:
                showOfflineRunDialog(false);
                m_logic.UpdateNewData(true, 0);
                m_logic.StopExperiment();
                break;

            case 92:
                showOfflineRunDialog(false);
                CLogic.getInstance().downloadLoggerDataCMd();
                break;

            case 94:
                // The x-axis plot index in obj is applied only if the drawer state actually
                // changed.
                if (setGraphDrawerState(false, true)) {
                    CHomeWindow.setChosenXaxisMeasurementPlotIndex((Integer) msg.obj);
                    GetGraphWindow().branchVisibilityUpdated();
                }
                break;

            case 95:
                homeWin.m_ManualSampleAddNewDialog.showDialog(false, null);
                m_logic.StopExperiment();
                break;

            case 96:
                homeWin.startManualSamplingStopPendingPhase();
                break;

            case 97:
                initiateFunctionFailureToastMessage();
                break;

            case 98:
                homeWin.m_ManualSampleAddNewDialog.showDialog(msg.arg1 != 0, msg.obj != null ? (String) msg.obj : null);
                break;

            case 99:
                // Marks the map as available, and the GPS icon is enabled only when it is visible.
                m_GoogleMapsStatus = 0;
                mGpsView = new CGpsView(this, (GoogleMap) msg.obj, getResources().getDrawable(R.drawable.gps_location_dot));
                gpsIcon.setVisibility(mGpsView.isGpsOnDevice() ? View.VISIBLE : View.GONE);
                gpsIcon.setEnabled(gpsIcon.isShown());

                createMapOptionsDialog();

                // A sensor refresh requested before the map existed is redone now.
                if (this.homeWin.mIsRefreshWasCalled) {
                    homeWin.refreshSensorsList();
                }

                break;


            case 100:
                // A non-null obj opens the GPS panel once with whole-route zoom. A null obj resets
                // the map and restores the icon according to device GPS.
                if (msg.obj != null) {
                    if (m_gpsHolder.getVisibility() != View.VISIBLE) {
                        CGpsView.sMapZoomType = CGpsView.EnumMapZoomType.eCenterViewOnRoute; //set that the map will show all the route
                        gpsIconClicked();
                    }

                    gpsIcon.setVisibility(View.VISIBLE);
                    if (getGpsWindow() != null)
                        getGpsWindow().showDataOnMap((CLogic.LocationData) msg.obj);
                } else { // while resetting the map
                    if (getGpsWindow() != null)
                        getGpsWindow().showDataOnMap(null);
                    gpsIcon.setVisibility(mGpsView.isGpsOnDevice() ? View.VISIBLE : View.GONE);
                }
                break;

            case 101:

                if (msg.obj != null) {
                    if (getGpsWindow() != null)
                        getGpsWindow().addLocationToMap((Location) msg.obj);
                }
                break;

            case 102:
                alertDialog_mapOptions.show();
                break;

            case 103:
                homeWin.changeRunBtnImageAndStateAccordingToMilabState();
                break;

            case 104:
                gpsIcon.setVisibility(View.GONE);
                // obj is a Play services status code. Recoverable codes get the Play services
                // dialog, and others get a toast.
                m_GoogleMapsStatus = (Integer) msg.obj;
                if (GooglePlayServicesUtil.isUserRecoverableError(m_GoogleMapsStatus)) {
                    GooglePlayServicesUtil.getErrorDialog(m_GoogleMapsStatus, this, -1).show();
                } else {
                    Toast.makeText(this, GooglePlayServicesUtil.getErrorString(m_GoogleMapsStatus), Toast.LENGTH_LONG).show();
                }
                break;

            case 105:
                // Returns rather than breaks; nothing follows the switch, so the effect is the
                // same.
                if (LabmatesHandler.getInstance() == null) {
                    return;
                }
                // No sensor refresh while the application is closing.
                if (!m_ApplicationInClosingPhase) {
                    refreshHomeWinSensorList();
                }
                break;

            case 106:
                homeWin.onPlayButtonStateChanged(0);
                break;
            case 107:
                homeWin.onPlayButtonStateChanged(1);
                break;
            case 108:
                homeWin.changeRunBtnImageAndStateAccordingToMilabState();
                if (measurmentDialog != null && measurmentDialog.isShowing())
                    measurmentDialog.dismiss();
                break;

            case 109:
                alertDialog_savingFile.hide();
                cleanMilabAndThenFinish(true);
                break;

            case 110:
                m_logic.SerializeExperiment(enSerializeExpFrom.e_auto_save);
                break;

            case 111:
                if (getGpsWindow() != null) {
                    getGpsWindow().showDataOnMap(m_logic.getCurrentDataFolder().getLocationData());
                    getGpsWindow().addClosingFlagToMap();
                }
                break;

            case 112:
                if (getGpsWindow() != null)
                    getGpsWindow().setCamera2FitBounds(null);
                break;

            case 113: {
                CGraphWindow.enDragCursorType dragCursorType = CGraphWindow.enDragCursorType.toEnum(msg.arg1);
                GetGraphWindow().mapMarkerDragCursor(dragCursorType, msg.arg2);
                break;
            }

            case 114:
                clearWorkspace();
                break;

            case 120:
                if (dialog_reconnecting != null) {
                    dialog_reconnecting.dismiss();
                    // Nulled so that case 22 and later checks see no open reconnect dialog.
                    dialog_reconnecting = null;
                }
                break;

            default:
                break;
        }
    }
}
