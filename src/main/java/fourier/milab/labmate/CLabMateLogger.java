/*
 * Adapts the LabMate device library to the app's ILogger interface. SendCmd maps numeric command
 * codes to run, timing-run, preview, stop, download and set-range requests on the LabmatesHandler
 * singleton, with CBlackBoxHandler building the parameters. Device callbacks arrive on the inner
 * LoggerEvents object, which calls CLogic or the main window directly or posts numbered messages
 * to CMainWindow.mHandler. The running mode, trigger flag and preview flag are written by SendCmd
 * and read later by the callbacks, so onRunEnded and onDataPacketArrived act on whatever the last
 * command set. The constructor must run first, because it initializes the CBlackBoxHandler
 * singleton that GetLoggerInfo and GetDataSampleParams read.
 */
package fourier.milab.labmate;

import android.hardware.usb.UsbDevice;
import android.os.Message;
import android.util.Log;

import com.talvatra.lab_mate.CDeviceHandShake;
import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.CTimingInfo;
import com.talvatra.lab_mate.CommandParameters_run;
import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.EnumTriggerMode;
import com.talvatra.lab_mate.ExperimentDownloadHeader;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MinimalLabmateLoggerEvents;
import com.talvatra.lab_mate.ResultsFromBloodPressure;
import com.talvatra.lab_mate.SensorValues;

import fourier.milab.CGraphWindow;
import fourier.milab.CHomeWindow;
import fourier.milab.CLogic;
import fourier.milab.CMainWindow;
import fourier.milab.CMiLabDef;
import fourier.milab.ILogger;
import fourier.milab.R;

import java.util.ArrayList;

public class CLabMateLogger implements ILogger {

    private static final String TAG = "fourier.milab.labmate.CLabMateLogger";

    private CLogic m_logic;

    private LoggerEvents mLoggerEvents;

    /**
     * Starts as normal mode and is overwritten by the run, preview and download commands.
     * onRunEnded and onDataPacketArrived branch on it.
     */
    private EnumRunMode enRunningMode = EnumRunMode.en_runNormal;
    /**
     * Set when a triggered run starts the waiting animation. The first data packet that gets past
     * the pending-trigger check clears it and stops the animation.
     */
    private boolean b_triggerRunInit=false;

    /**
     * True only after the preview command (18). The run (1) and timing-run (15) commands reset it,
     * while stop and download leave it unchanged.
     */
    private boolean isSensorPreviewMode = false;

    private CDeviceHandShake m_lastDeviceHandshake;
    /**
     * Written by onDownloadHeaderArrived and consumed by onDownloadEnded, so the header must
     * arrive before the download ends to be paired with that data; otherwise it holds null or the
     * previous download's header.
     */
    private ExperimentDownloadHeader m_lastDownloadHeader;

    public CDeviceHandShake getLastKnownHandshake() {
        return m_lastDeviceHandshake;
    }

    public LoggerEvents getLoggerEvents() {
        return mLoggerEvents;
    }

    public boolean isPreviewRunning() {
        return isSensorPreviewMode;
    }

    /**
     * Asks CLogic to stop only when both the main window and its graph window exist; otherwise it
     * does nothing. onSensorDataReady calls it after a blood-pressure result.
     */
    public void stopExperiment() {

        if (m_logic.getMainWindow() != null) {

            CGraphWindow graphWindow = m_logic.getMainWindow().GetGraphWindow();

            if (graphWindow != null) {
                m_logic.StopExperiment();
            }
        }
    }

    /**
     * Uses the same window guard as stopExperiment, but acknowledges a stop that already happened
     * on the device instead of requesting one. onRunEnded uses it for live-streaming modes.
     */
    public void experimentEnded() {
        if (m_logic.getMainWindow() != null) {

            CGraphWindow graphWindow = m_logic.getMainWindow().GetGraphWindow();

            if (graphWindow != null) {
                m_logic.onExperimentStoppedAck();
            }
        }

    }


    /**
     * Asks LabmatesHandler whether the connected hardware version lacks internal sensors.
     * onStatusArrived passes the answer to parseDeviceStatus.
     */
    public static boolean isLoggerHasNoInternalSensors() {
        return  LabmatesHandler.isLoggerHasNoInternalSensors(LabmatesHandler.getInstance().getHardwareVersion_double());
    }

    /**
     * loggerIndex is ignored, so every logger gets the same default rate.
     */
    @Override
    public EnumExperimentRate getDefaultRate(int loggerIndex) {
        return CHomeWindow.DEFAULT_RATE;
    }

    /**
     * Creates the only LoggerEvents instance, which it can do because that class's constructor is
     * private. It also initializes the CBlackBoxHandler singleton with this logic object before
     * any command is sent.
     */
    public CLabMateLogger(CLogic logic) {
        m_logic = logic;
        mLoggerEvents = new LoggerEvents();

        CBlackBoxHandler.getInstance().init(m_logic);

    }

    @Override
    public CMiLabDef.LoggerInfo GetLoggerInfo() {
        return CBlackBoxHandler.getInstance().m_LoggerInfo;
    }

    @Override
    public CMiLabDef.DataSampleParams GetDataSampleParams() {
        return CBlackBoxHandler.getInstance().m_DataParams;
    }

    void setRunningMode(EnumRunMode runningMode)
    {
        enRunningMode = runningMode;
    }

    /**
     * Unknown command codes fall to default and are ignored. Each run-like branch resets
     * CBlackBoxHandler's per-run variables just before sending, so counters from an earlier run do
     * not leak into the new one.
     */
    @Override
    public void SendCmd(CMiLabDef.CommandParameters  cmdParams) {

        switch (cmdParams.CommandCode)
        {
            // run
            case 1: {
                isSensorPreviewMode = false;
                // Builds run parameters from the app's settings. If the result is null, the
                // command is abandoned with nothing sent, although the preview flag has already
                // been cleared.
                CommandParameters_run.CommandParameters_run_builder  runParams=
                        CBlackBoxHandler.getInstance().buildRunParamsAccordingToMilab(true);

                if(runParams==null)
                    return;

                // The mode comes from the connection type plus the sampling unit and rate. It must
                // be set before initExperimentParams, which receives enRunningMode, and before any
                // run callback reads it.
                setRunningMode(LabmatesHandler.getInstance().calculateRunningMode(
                        LabmatesHandler.getInstance().getConnectionType(),
                        runParams.getSamplingRateUnitType(),
                        runParams.getSamplesPerTimeUnit()
                        ));

                // With any trigger mode, the waiting animation starts now and is stopped from
                // onDataPacketArrived.
                if (runParams.getTriggerMode() != EnumTriggerMode.noTrigger)
                {
                    // start the trigger-waiting animation
                    CMainWindow.mHandler.sendEmptyMessage(7);
                    b_triggerRunInit = true;
                }
                // The order is: prepare the window for this mode, reset per-run state, then send
                // the command. This way callbacks for the new run find fresh state.
                m_logic.getMainWindow().initExperimentParams(enRunningMode,false);
                CBlackBoxHandler.getInstance().preRunResetVaribles();
                LabmatesHandler.getInstance().sendRunCmd(runParams, false);
                break;
            }

            // timing run
            case 15:

                // The timing run leaves enRunningMode and the window's experiment params
                // untouched. Its results come back through onTimingRunAcked and
                // onTimingPacketArrived, which hand them to CLogic.
                isSensorPreviewMode = false;
                CBlackBoxHandler.getInstance().preRunResetVaribles();
                LabmatesHandler.getInstance().sendTimingTriggerRun(
                        CBlackBoxHandler.getInstance().buildTimingTriggerRunParamsAccordingToMilab());
                break;

            // sensor preview
            case 18:
                isSensorPreviewMode = true;
                // Previews the sensor currently selected in the home window's sensor list, using
                // the main window's selected list index.
                CHomeWindow.SensorNameAndStatus sensor =
                        m_logic.getMainWindow().homeWin.m_sensorsList.get(
                                CLogic.getInstance().getMainWindow().m_sensorTypeAndIndex.m_sensorsListIndex
                        );

                CommandParameters_run.CommandParameters_run_builder previewRunParams=
                        CBlackBoxHandler.getInstance().buildRunParamsForSensorPreview(sensor.m_sensorChannel, sensor.m_userSensorId);

                // A preview always runs in normal mode, so its end goes through experimentEnded in
                // onRunEnded.
                setRunningMode(EnumRunMode.en_runNormal);
                m_logic.getMainWindow().initExperimentParams(enRunningMode, false);
                CBlackBoxHandler.getInstance().preRunResetVaribles();
                LabmatesHandler.getInstance().sendRunCmd(previewRunParams, false);
                break;

            // stop
            case 5:
                LabmatesHandler.getInstance().sendStop();
                break;

            // download
            case 25:
                setRunningMode(EnumRunMode.en_runNormal);
                // The download path passes true as the second argument, unlike the run and preview
                // paths. Its mode is set to normal before the request goes out.
                m_logic.getMainWindow().initExperimentParams(enRunningMode, true);
                LabmatesHandler.getInstance().sendDownloadExperiment();
                break;

            // set sensor range
            case 26: {

                CHomeWindow.SensorNameAndStatus mySucAndUsr =
                        m_logic.getMainWindow().homeWin.m_sensorsList.get(
                                m_logic.getMainWindow().m_sensorTypeAndIndex.m_sensorsListIndex
                        );

                // The selected range index is mapped through the sensor's info to the EnumSensors
                // variant for that range. The device's reply arrives in onSetSensorRangeArrived.
                EnumSensors sensorId = LabmatesHandler.getSensorInfo(mySucAndUsr.m_userSensorId).getSensorIdAtRangeIndex(m_logic.getMainWindow().lastSensorRangeSelectedIndex);

                LabmatesHandler.getInstance().sendSetRange(mySucAndUsr.m_sensorChannel,mySucAndUsr.m_userSensorId, sensorId);
                break;
            }

            default:
                break;
        }
    }   // end of SendCmd



    /**
     * Returns true on every path; the graph-window check does not change the result.
     */
    @Override
    public boolean disconnect() {
        CMainWindow mw = CLogic.getInstance().getMainWindow();

        if (mw != null) {
            CGraphWindow gw = mw.GetGraphWindow();
            if (gw != null) {
                if (CGraphWindow.sMultiLogIsRunningFetching)
                    return true;
            }
        }

        return true;
    }

    /**
     * Always reports zero, because no command queue is kept here.
     */
    @Override
    public int getPendingCmdAmount() {
        return 0;
    }

    /**
     * Callback sink for the device library. Most events are posted as numbered messages to
     * CMainWindow.mHandler so the UI work runs on that handler's thread. Where a method checks for
     * a null handler, the event is simply dropped.
     */
    public class LoggerEvents extends MinimalLabmateLoggerEvents {

        private LoggerEvents() {}

        /// >>>> callback functions, called from the Java interface of the logger >>>>

        @Override
        public void onStatusArrived(CDeviceStatus deviceStatus) {

            // With no handler, the status is not parsed at all, so CBlackBoxHandler keeps its old
            // state.
            if(CMainWindow.mHandler != null) {

                // When parseDeviceStatus returns true, the full status object is posted as message
                // 23. Otherwise the main window is told directly that nothing changed, without
                // going through the handler.
                boolean isFirstTime = CBlackBoxHandler.getInstance().parseDeviceStatus(deviceStatus, CLabMateLogger.isLoggerHasNoInternalSensors());

                if( isFirstTime ) {
                    Message msg = Message.obtain(CMainWindow.mHandler);
                    msg.what = 23;
                    msg.obj = deviceStatus;
                    CMainWindow.mHandler.sendMessage(msg);
                }
                else
                {
                    m_logic.getMainWindow().onStatusArrivedNoChanges();
                }
            }
        }

        @Override
        public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> internalSensorParameters) {

            Log.d("_SNAPSHOT_", "onInternalSensorsInitialized() arrived");

            // The sensors are stored in CBlackBoxHandler before message 24 is posted, so the
            // handler already sees them.
            CBlackBoxHandler.getInstance().internalSensorsArrived(internalSensorParameters);


            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(24);

        }


        @Override
        public void onExperimentTransferEnded() {

        }

        @Override
        public void onRunStarted() {
            if (isSensorPreviewMode) {

            }
        }

        /**
         * Offline and semi-offline runs post their own messages, 92 and 91. Live modes acknowledge
         * the stop through experimentEnded, and any other mode is ignored.
         */
        @Override
        public void onRunEnded() {
            switch (enRunningMode) {
                case en_runSemiOffline:
                    CMainWindow.mHandler.sendEmptyMessage(91);
                    break;
                case en_runOffline:
                    CMainWindow.mHandler.sendEmptyMessage(92);
                    break;
                case en_runOnlyInternal:
                case en_runNormal:
                case en_download:
                    experimentEnded();
                    break;
                default:
                    break;
            }
        }

        /**
         * Acknowledges the stop, then appends the downloaded experiment using the logger's rate
         * code, a copy of its sensors and the stored header. Scaling is then disabled before the
         * new data triggers a refresh.
         */
        @Override
        public void onDownloadEnded() {

            m_logic.onExperimentStoppedAck();
            CLogic.getInstance().getMainWindow().GetGraphWindow().addDownloadedExperiment(
                    CBlackBoxHandler.getInstance().m_LoggerInfo.getSampleRateCode(),
                    CBlackBoxHandler.getInstance().m_LoggerInfo.getSensorsCopy(),
                    m_lastDownloadHeader
            );


            m_logic.getMainWindow().GetGraphWindow().doNotScale();

            m_logic.UpdateNewData(true, 0);
        }

        @Override
        public void onDownloadHeaderArrived(ExperimentDownloadHeader experimentDownloadHeader) {

            // Kept for onDownloadEnded; the input-view entry count is refreshed right away.
            m_lastDownloadHeader = experimentDownloadHeader;
            m_logic.refreshNumberOfInputViewsEntries();

        }

        @Override
        public void onStopAck() {
            m_logic.onExperimentStoppedAck();

        }

        @Override
        public void onDataPacketArrived(ArrayList<float[]> values,int sensorsCount) {

            // While LabmatesHandler reports a pending trigger, packets are dropped entirely. The
            // animation is therefore stopped by the first packet after the trigger fires.
            if(LabmatesHandler.isHasTrigger())
                return;

            if(b_triggerRunInit)
            {
                // stop the trigger-waiting animation
                CMainWindow.mHandler.sendEmptyMessage(8);
                b_triggerRunInit = false;
            }

            // The trigger animation is stopped before this check, so offline runs stop it too even
            // though their data is not displayed live.
            if(enRunningMode == EnumRunMode.en_runOffline) {
                return;
            }

            CMainWindow mainWindow = CLogic.getInstance().getMainWindow();
            if (mainWindow != null) {
                mainWindow.HandleExperimentData(values, sensorsCount);
            }

        }

        @Override
        public void onComFailed(EnumCommFailedReason errorCode) {

            Log.d("__WAKEUP__", "---- onComFailed() - errorCode:" + errorCode);

            if (CMainWindow.mHandler != null) {
                // This message has no target, but Handler.sendMessage sets the target to mHandler
                // before queuing.
                Message msg = Message.obtain();
                msg.what = 22;
                msg.obj = errorCode;
                CMainWindow.mHandler.sendMessage(msg);
            } else {
                Log.d("__WAKEUP__", "onComFailed() - errorCode:" + errorCode);
            }
        }

        @Override
        public void onSetSensorRangeArrived() {
            CMainWindow.mHandler.sendEmptyMessage(108);

        }

        @Override
        public void onTimingPacketArrived(final CTimingInfo info) {
            m_logic.ConvertAndStoreTiming(info);
        }

        @Override
        public void onTimingRunAcked() {
            m_logic.initTimingParams();
        }

        @Override
        public void onSensorDataReady(EnumSensors detectedSensor,int sensorIndex, boolean bProperInput) {

            // The result is fetched for every sensor type, but only blood-pressure sensors use it
            // below.
            SensorValues sensorResult =
                    LabmatesHandler.getInstance().getResultFromSensor(sensorIndex, detectedSensor);

            String finalResultText;

            switch (detectedSensor) {

                case DT_BLOOD_PRESSURE_250_MMHG:
                case EN_BLOOD_PRESSURE: {

                    // Improper input replaces the readings with a localized error text.
                    if (!bProperInput) {
                        finalResultText = CMainWindow.getAppContext().getResources().getString(R.string.improper_blood_pressure_measurment);
                    } else {

                        // Produces four lines of label, value and unit. Each value is cast to int,
                        // which truncates, so a systolic reading of 120.7 shows as 120. For these
                        // two sensor types the result is assumed to be a ResultsFromBloodPressure;
                        // any other type would make the casts throw.
                        finalResultText =
                                String.format("%s  %d[%s]\n%s  %d[%s]\n%s  %d[%s]\n%s  %d[%s]",
                                        CMainWindow.getAppContext().getResources().getString(R.string.Systolic_Pressure),
                                        (int) ((ResultsFromBloodPressure) sensorResult).getSystolic(),
                                        CMainWindow.getAppContext().getResources().getString(R.string.unit_mmHg),
                                        CMainWindow.getAppContext().getResources().getString(R.string.Diastolic_Pressure),
                                        (int) ((ResultsFromBloodPressure) sensorResult).getDiastolic(),
                                        CMainWindow.getAppContext().getResources().getString(R.string.unit_mmHg),
                                        CMainWindow.getAppContext().getResources().getString(R.string.Mean_Arterial_Pressure),
                                        (int) (((ResultsFromBloodPressure) sensorResult).getMAP()),
                                        CMainWindow.getAppContext().getResources().getString(R.string.unit_mmHg),
                                        CMainWindow.getAppContext().getResources().getString(R.string.Pulse) + ":",
                                        (int) ((ResultsFromBloodPressure) sensorResult).getBPM(),
                                        CMainWindow.getAppContext().getResources().getString(R.string.unit_bpm));
                    }

                    // show the result in a modal dialog
                    Message msg = Message.obtain(CMainWindow.mHandler,39,finalResultText);
                    CMainWindow.mHandler.sendMessage(msg);

                    // If blood pressure is the only enabled sensor, the experiment stops after
                    // showing the result. With other sensors enabled, the run continues.
                    if(CLogic.getInstance().getMainWindow().homeWin.getEnabledSensorsAmount()==1)
                    {
                        stopExperiment();
                    }



                }
                break;
                default:
                    break;
            }
        }

        /**
         * Press and release are forwarded as separate messages, 106 and 107, so the handler can
         * track the button state.
         */
        @Override
        public void onMateButtonPressed() {

            if (CMainWindow.mHandler != null) {
                CMainWindow.mHandler.sendEmptyMessage(106);
            }

        }

        @Override
        public void onMateButtonReleased() {

            if (CMainWindow.mHandler != null) {
                CMainWindow.mHandler.sendEmptyMessage(107);
            }

        }

        @Override
        public void onExternalAccessoryUsbConnected() {
            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(116);

        }

        /**
         * The UsbDevice argument is not forwarded; the handler receives only message 117.
         */
        @Override
        public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice device) {
            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(117);
        }

        @Override
        public void onExternalAccessoryCommError() {
            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(118);
        }

        /**
         * Like the other accessory events, this passes none of its int argument to the handler,
         * only the message code.
         */
        @Override
        public void onExternalAccessoryDfuProgramStarted(int size) {
            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(120);
        }

        @Override
        public void onExternalAccessoryDfuProgramEnded(int progress) {
            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(122);
        }

        @Override
        public void onExternalAccessoryDfuProgramProgress(int progress) {
            if (CMainWindow.mHandler != null)
                CMainWindow.mHandler.sendEmptyMessage(121);
        }


        /**
         * Only the text is forwarded, as obj of message 119; the duration is not passed on.
         */
        @Override
        public void onExternalAccessoryMessage(String message, int duration) {
            if (CMainWindow.mHandler != null) {
                Message msg = Message.obtain();
                msg.what = 119;
                msg.obj = message;
                CMainWindow.mHandler.sendMessage(msg);
            }

        }

        @Override
        public void onExternalAccessoryNeedUpdate() {
            // Unlike the other accessory events, this one posts without checking whether the
            // handler is null.
            CMainWindow.mHandler.sendEmptyMessage(115);
        }

    }

}
