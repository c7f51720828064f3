package fourier.milab;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;

import fourier.milab.graphutils.GraphUtils;
import fourier.milab.labmate.CLabMateLogger;
import java.util.ArrayList;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {

    public CHomeWindow homeWin;
    private CMeterView m_meterView1;
    private CMeterView m_meterView2;
    private CMeterView m_meterView3;
    private CMeterView m_meterView4;
    public CTableView mTableView; // This is the table window (mainView area)

    protected ArrayList<float[]> m_LastSamplePacket = null;//this array  used for snapshots
    ProgressDialog m_AdjustingGraphProgressDialog;
    ProgressDialog m_PendingSavesProgressDialog;
    public CLogic m_logic;
    private static EnumMathematicalAbilityState m_MathematicalAbilityState;
    public static msgHandler mHandler;
    RelativeLayout m_rightPanel;
    float currentX;
    float currentY;
    private boolean mShouldAutoReconnect  =  false;

    private boolean m_wasInMiddleOfExperimentRun;
    public SensorListAndInfoIndex m_sensorTypeAndIndex;
    /**
     * One slot per measurement view; view indexes must be 0..7.
     */
    boolean[] m_measurmentDialogSelectedIndexes = new boolean[8];

    /**
     * -1 means no drag-and-drop target.
     */
    int dragDropCurrentObjectId = -1;
    int dragDropLastObjectId = -1;

    //in the future I should consider not defining them but making the simple way smarter
    public boolean b_internalMicroPhoneAmplitudeIsOn = true;
    public boolean b_internalCameraFirstMeasurmentIsOn = true;
    public boolean b_internalHeartRateMeasurmentIsOn  = true;
    public boolean b_internalHeartRateVoltageMeasurmentIsOn  = false;
    public boolean b_internalCPUTempMeasurmentIsOn  = true;

    boolean b_internalAccelerometerXisOn = true;
    boolean b_internalAccelerometerYisOn  = false;
    boolean b_internalAccelerometerZisOn  = false;
    boolean b_internalGpsAltitudeGraphIsOn = false;

    boolean b_internalGpsLatitudeGraphIsOn = true;
    boolean b_internalGpsLatitudeTableIsOn = true;

    boolean b_internalGpsLongitudeGraphIsOn  = true;
    boolean b_internalGpsLongitudeTableIsOn  = true;
    boolean b_internalGpsAltitudeTableIsOn = false;
    boolean b_internalGpsSpeedGraphIsOn = false;
    boolean b_internalGpsSpeedTableIsOn = false;
    boolean b_internalGpsBearingGraphIsOn = false;
    boolean b_internalGpsBearingTableIsOn = false;
    boolean b_internalGpsTimeGraphIsOn = false;
    boolean b_internalGpsTimeTableIsOn = false;


    private void createBloodPressureResultsDialog(String msg) {
        //create a dialog to tell the user about the results.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.id_0x45_BloodPressure));
        builder.setMessage(msg);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void refreshHomeWindowSensorsList() {

        // Auto-reconnect is cleared on every refresh.
        mShouldAutoReconnect = false;
        // The home list is not refreshed while a multi-log fetch is running.
        if (GetGraphWindow() != null && ! CGraphWindow.sMultiLogIsRunningFetching) {
            refreshHomeWinSensorList();
        }
        if (m_wasInMiddleOfExperimentRun){
            // Sent only when a run was in progress.
            mHandler.sendEmptyMessage(92);
        }
        // An open calibration dialog is told that a status arrived.
        if ( m_CalibrationDialog != null && m_CalibrationDialog.isShowing()){
            m_CalibrationDialog.onStatusArrived();
        }

    }


    /*
     * creating title unicode to be written on the list.
     * if m_sensorsLabelid is generic it should be take from the mayAdapterIDWithNoListener
     */
    private String setSensorIconUnicode(CHomeWindow.SensorNameAndStatus mSensorNameAndStatus){

        String unicodeResult = "";
        // Reads the id from m_sensorTypeAndIndex, so that must be non-null. The parameter is used
        // only for its adapter type. A generic sensor with no adapter gets an empty string.
        if (! EnumSensors.isGenericSensor(m_sensorTypeAndIndex.m_sensorsLabmateId))
        {
            unicodeResult = GraphUtils.getSensorIconUnicodeByLabmateID(m_sensorTypeAndIndex.m_sensorsLabmateId );
        }
        else
        {
            if (mSensorNameAndStatus.m_genericType != EnumSensorAdapterType.e_noAdapter)
            {
                unicodeResult = getSensorIconUnicodeByGenericID(m_sensorTypeAndIndex.m_sensorsLabmateId);
            }
        }

        return unicodeResult;
    }


    /*
     * Update the views selected (by list row).
     * Return the number of views of the sensor.
     */
    private int setSensorSelectedViews(SensorParameters mSensorParam, CHomeWindow.SensorNameAndStatus mSensorNameAndStatus) {
        //this switch sets the selected list view options for the sensor


        if (mSensorParam != null)
        {
            switch (mSensorParam.getSensorID()) {
            case DEVICE_INTERNAL_ACCELEROMETER:
                // Slot order must match onMeasurmentsDialogPositiveClick: accelerometer uses 0..2
                // for X, Y, Z, and location uses 0..5 for latitude, longitude, altitude, speed,
                // bearing, time.
                m_measurmentDialogSelectedIndexes[0] = b_internalAccelerometerXisOn;
                m_measurmentDialogSelectedIndexes[1] = b_internalAccelerometerYisOn;
                m_measurmentDialogSelectedIndexes[2] = b_internalAccelerometerZisOn;
                break;

            case DEVICE_INTERNAL_CAMERA:
                m_measurmentDialogSelectedIndexes[0] = true;
                break;

            case DEVICE_INTERNAL_HEART_RATE:
                m_measurmentDialogSelectedIndexes[0] = b_internalHeartRateMeasurmentIsOn;
                m_measurmentDialogSelectedIndexes[1] = b_internalHeartRateVoltageMeasurmentIsOn;
                break;

            case DEVICE_INTERNAL_CPU_TEMPERATURE:
                m_measurmentDialogSelectedIndexes[0] = b_internalCPUTempMeasurmentIsOn;
                break;

            case DEVICE_INTERNAL_LOCATION:
                m_measurmentDialogSelectedIndexes[0] = b_internalGpsLatitudeGraphIsOn;
                m_measurmentDialogSelectedIndexes[1] = b_internalGpsLongitudeGraphIsOn;
                m_measurmentDialogSelectedIndexes[2] = b_internalGpsAltitudeGraphIsOn;
                m_measurmentDialogSelectedIndexes[3] = b_internalGpsSpeedGraphIsOn;
                m_measurmentDialogSelectedIndexes[4] = b_internalGpsBearingGraphIsOn;
                m_measurmentDialogSelectedIndexes[5] = b_internalGpsTimeGraphIsOn;

                break;



            case DEVICE_INTERNAL_SOUND:
            case DEVICE_INTERNAL_MICROPHONE:
                m_measurmentDialogSelectedIndexes[0] = b_internalMicroPhoneAmplitudeIsOn;
                break;
            default:
                break;
            }

            // Internal sensors take the snapshot directly; others are posted through handler.
            if (LabmatesHandler.isInternalSensor(mSensorNameAndStatus.m_userSensorId)) {
                m_logic.snapShotCMd();
            }
            else
            {
                scheduleSnapshot();
            }

            // Entries are only set to true here, never cleared. A view listed in m_selectedViews
            // stays selected even when the matching flag above is false. Each index must be below
            // 8, the array length.
            for (short i : mSensorNameAndStatus.m_selectedViews) // for each view that is used by this sensor
            {
                m_measurmentDialogSelectedIndexes[i] = true;
            }
            // Returns 0 when mSensorParam is null, and then no selection is touched.
            return mSensorParam.getViewsCount();
        }


        return 0;
    }
    public CalibrationDialog m_CalibrationDialog;

    void scheduleSnapshot(){
        // The snapshot runs later on handler's thread, not inside this call.
        handler.post(sendSnapshot);
    }

    private final Runnable sendSnapshot;

    Handler handler;


    private void initiateFunctionFailureToastMessage( ){
        // m_MathematicalAbilityState is static and must be non-null, since a switch on a null enum
        // throws NullPointerException. Other states show no toast.
        switch (m_MathematicalAbilityState) {
            case DisabledDataNotConsistentWithRepetitions:
                Toast.makeText(getBaseContext(), getResources().getString(R.string.function_error_data_inconsistent_on_X_axis_branch), Toast.LENGTH_LONG).show();
                break;

            case DisabledNotEnoughData:				
                Toast.makeText(getBaseContext(), getResources().getString(R.string.function_error_not_enough_indexes_on_branch), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

    }



    public void HandleExperimentData(ArrayList<float[]> sampleData, int contractorId){
        // If analizer is running - do some necessary operation

        CLabMateLogger logger = (CLabMateLogger) m_logic.m_loggers.get(0);

        if (logger != null && logger.isPreviewRunning()){
            // Message 87 is sent and the data dropped when no sensor is selected.
            if (m_sensorTypeAndIndex == null) { // user "forgot" which sensor it  selected so stop getting graph data and return to original table.
                mHandler.sendEmptyMessage(87);
                return;
            }

            // An index at or past the list size means the selected sensor is gone, so the
            // selection is cleared as well.
            if (homeWin.m_sensorsList.size() <= m_sensorTypeAndIndex.m_sensorsListIndex ) { // user has erased the sensor list or moved the application listening to the sensor.
                m_sensorTypeAndIndex = null;
                mHandler.sendEmptyMessage(87);
                return;
            }
            // make message to go to handle message - include ArrayList
            Message msg1 = Message.obtain();
            // The sample list goes to the handler as msg.obj rather than being processed here.
            msg1.what = 86;
            msg1.obj = sampleData;
            mHandler.sendMessage(msg1);
        }
        else {
            // Outside manual sampling every packet is stored at once. In manual sampling the
            // packet is held for insertLastReceivedSample.
            if (homeWin.getLastConfigurationMode() != CHomeWindow.enConfigurationMode.e_manualSampling){
                convertAndStoreRecord(sampleData,  contractorId);
            }
            else{
                if (m_LastSamplePacket == null) {
                    // Only the first packet is kept: while m_LastSamplePacket is non-null, this
                    // method never replaces it. The copy is a new list, but it holds the same
                    // float[] arrays as sampleData.
                    m_LastSamplePacket = new ArrayList<float[]>(sampleData);
                }
                if (homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_manualSampling) {
                    m_meterView1.postInvalidate();
                    m_meterView2.postInvalidate();
                    m_meterView3.postInvalidate();
                    m_meterView4.postInvalidate();
                }
            }

        }

    }

    /*
     * This function is used by the data loggers to insert last received sample
     * to the log.
     */

    synchronized void insertLastReceivedSample(boolean mIsMarkerInserted){
        // Synchronized on the activity. It runs when only internal sensors are in use, even with
        // no stored packet.
        if (m_logic.b_currentRunningExp_onlyInternalSensors || m_LastSamplePacket != null){
            int contractorId;
            if (m_LastSamplePacket != null) {
                // The packet is always stored with contractor id 1, whatever id it arrived with.
                convertAndStoreRecord(m_LastSamplePacket, 1);
                contractorId = m_LastSamplePacket.size();
            }
            else {
                contractorId = 0;
            }

            //count plus the marker row;
            contractorId+=(mIsMarkerInserted?1:0);

            m_logic.insertTimeDeltaRecord(contractorId);
        }
    }

    ValueChangedMinMaxEnum insertManualSampleValue(float manSampledValue){
        // Passes 0 as the row count when no packet has been kept.
        return m_logic.insertManualRecord(m_LastSamplePacket !=null?m_LastSamplePacket.size():0, manSampledValue);
    }



    Bitmap createColoredCircleWithBorderBitmap(int circleSize, int color_bg, int color_border) {
        Drawable mColor = new ColorDrawable(color_bg);

        Bitmap dot = CMiLabDef.ImageHelper.drawableToBitmap(mColor, circleSize, circleSize);
        // dot is used only for its width and height; its pixels are not drawn into result.
        Bitmap result = Bitmap.createBitmap(dot.getWidth(), dot.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setShader(null);
        mPaint.setStrokeWidth(1.0f);

        // Integer truncation of half the size. For example, circleSize 21 gives 10, so the border
        // ring has radius 9 and the fill radius 8, which keeps the fill inside the 1px stroke.
        int outerRadius = (int)((float)circleSize / 2.0f);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color_border);
        resultCanvas.drawCircle((float)(circleSize/2),(float)(circleSize/2), outerRadius-1, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color_bg);
        resultCanvas.drawCircle(dot.getWidth()/2, dot.getHeight()/2, outerRadius-2, mPaint);

        return result;
    }

    private void highlightLegendRecord() {
        // GetGraphWindow() must be non-null here.
        CDataBranch cursorBranch = GetGraphWindow().m_Cursor1Data.m_CursorBranch;
        int position = -1;
        if (cursorBranch != null){
            position = homeWin.getBranchIndexInLegendList(cursorBranch);
        }
        // -1 means the branch is not in the legend, so the highlight is left unchanged.
        if (position != -1){
            ((CSimpleLegendNamesAdapter)homeWin.mLegendListView.getAdapter()).setHighlightedItem(position);
        }
    }

    public void dismissAdjustGraphProgressDialog(){
        // Posted to mHandler so the dialog is touched on that handler's thread, whichever thread
        // calls this.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (m_AdjustingGraphProgressDialog != null && m_AdjustingGraphProgressDialog.isShowing()) {
                    m_AdjustingGraphProgressDialog.dismiss();
                }

            }
        });
    }

    public void dismissPendingSavesProgressDialogAndChangePlayState(){
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // cleanMilabAndThenFinish runs only if the pending-saves dialog was showing. The
                // run button is updated in either case.
                if (m_PendingSavesProgressDialog != null && m_PendingSavesProgressDialog.isShowing()) {
                    m_PendingSavesProgressDialog.dismiss();
                    cleanMilabAndThenFinish(true);
                }

                homeWin.changeRunBtnImageAndStateAccordingToMilabState();
            }
        });
    }
    public void ShowAdjustGraphProgressDialog(){
        // Does nothing if the dialog was never created.
        if (m_AdjustingGraphProgressDialog != null) {
            m_AdjustingGraphProgressDialog.show();
        }
    }

    void moveTableToLastIndex(int displayStartAt){
        mTableView.mGridViewData.setSelection(displayStartAt);
    }


    public void onMeasurmentsDialogPositiveClick(){
        // With no sensor selected, the dialog result is discarded.
        if (m_sensorTypeAndIndex == null) {
            return;
        }
        switch (m_sensorTypeAndIndex.m_sensorsLabmateId){
        case DEVICE_INTERNAL_ACCELEROMETER:
            b_internalAccelerometerXisOn = m_measurmentDialogSelectedIndexes[0];
            b_internalAccelerometerYisOn = m_measurmentDialogSelectedIndexes[1];
            b_internalAccelerometerZisOn = m_measurmentDialogSelectedIndexes[2];

            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 0);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 1);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 2);

            break;
        case DEVICE_INTERNAL_CAMERA:
            b_internalCameraFirstMeasurmentIsOn = m_measurmentDialogSelectedIndexes[0];
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 0);
            break;

        case DEVICE_INTERNAL_HEART_RATE:
            b_internalHeartRateMeasurmentIsOn = m_measurmentDialogSelectedIndexes[0];
            b_internalHeartRateVoltageMeasurmentIsOn = m_measurmentDialogSelectedIndexes[1];
            break;

        case DEVICE_INTERNAL_CPU_TEMPERATURE:
            b_internalCPUTempMeasurmentIsOn = m_measurmentDialogSelectedIndexes[0];
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 0);
            break;

        case DEVICE_INTERNAL_LOCATION:
            // Chained assignment gives the graph flag and the table flag the same value.
            b_internalGpsLatitudeGraphIsOn  = b_internalGpsLatitudeTableIsOn = m_measurmentDialogSelectedIndexes[0];
            b_internalGpsLongitudeGraphIsOn = b_internalGpsLongitudeTableIsOn = m_measurmentDialogSelectedIndexes[1];
            b_internalGpsAltitudeGraphIsOn  = b_internalGpsAltitudeTableIsOn = m_measurmentDialogSelectedIndexes[2];

            b_internalGpsSpeedGraphIsOn     = b_internalGpsSpeedTableIsOn = m_measurmentDialogSelectedIndexes[3];
            b_internalGpsBearingGraphIsOn   = b_internalGpsBearingTableIsOn = m_measurmentDialogSelectedIndexes[4];
            b_internalGpsTimeGraphIsOn      = b_internalGpsTimeTableIsOn = m_measurmentDialogSelectedIndexes[5];


            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 0);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 1);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 2);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 3);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 4);
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 5);


            break;
        case DEVICE_INTERNAL_SOUND:
        case DEVICE_INTERNAL_MICROPHONE:
            b_internalMicroPhoneAmplitudeIsOn = m_measurmentDialogSelectedIndexes[0];
            CMiLabDef.setPlotColorsForInternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, 0);
            break;
        default:
            break;
        }
        // If the list shrank, the sensor flags above are still updated, but its selected views,
        // colors and meter rows are left alone.
        if (homeWin.m_sensorsList.size() > m_sensorTypeAndIndex.m_sensorsListIndex ) // the sensor list may have been erased meanwhile.
        {
            homeWin.m_sensorsList.get(m_sensorTypeAndIndex.m_sensorsListIndex).m_selectedViews.clear();
            // Rebuilds the selected views from scratch as ascending indexes of all 8 slots.
            for (int i = 0; i < m_measurmentDialogSelectedIndexes.length; i ++)
            {
                if (m_measurmentDialogSelectedIndexes[i])
                {
                    homeWin.m_sensorsList.get(m_sensorTypeAndIndex.m_sensorsListIndex).m_selectedViews.add((short)i);
                }
            }

            // External colors are applied after any internal per-view colors set above.
            CMiLabDef.setPlotColorsForExternalSensor(m_sensorTypeAndIndex.m_sensorsListIndex, m_sensorTypeAndIndex.m_sensorsLabmateId);
            attachProperMeasurmentsrToAllMetersNew();
            homeWin.attachRowsToMeterDialog();
        }
    }


    void sendMessageToScrollTable(int selected_row_index,  int oldSelectedRow){
        //Scroll the data table to the the location of the selected row.
        Message msg = Message.obtain();

        msg.what = 10;
        // arg1 carries the row delta, not an absolute row. For example, moving from row 3 to row 7
        // sends 4, and moving back sends -4.
        msg.arg1 = selected_row_index - oldSelectedRow;
        mHandler.sendMessage(msg);
    }

    public void updateBattaryLevelImage(EnumBatteryLevel e_batery_level){
        ImageView mBatteryImage;
        mBatteryImage = (ImageView) findViewById(R.id.image_nova_air_battary);

        
        // Layouts without a battery image skip the update.
        if (mBatteryImage == null)
        {
        	//present face does not support battery picture.
        	return ;
        }
        
        // With no loggers the image is cleared.
        if (m_logic.m_loggers.size() > 0) {
            // Only a LabMate connection that is not stand-alone shows the battery level.
            boolean isLabMateNovaAirConnected = (CLogic.getInstance().isConnectedWithLabMate() &&
                    !LabmatesHandler.getInstance().isStandAloneConnected() ?
                    true : false);
            if (isLabMateNovaAirConnected) {
                switch (e_batery_level) {
                    case eBatteryLevelHigh:
                        mBatteryImage.setImageResource(R.drawable.battery3);
                        break;
                    case eBatteryLevelMedium:
                        mBatteryImage.setImageResource(R.drawable.battery2);
                        break;
                    case eBatteryLevelLow:
                        mBatteryImage.setImageResource(R.drawable.battery1);
                        break;
                    case eBatteryLevelNone:
                        // Resource 0 clears the image.
                        mBatteryImage.setImageResource(0);
                        break;
                }
            } else {
                mBatteryImage.setImageResource(0);
            }
        }
        else
        {
            mBatteryImage.setImageResource(0);
        }
    }

    public void actionMove (View v, MotionEvent event) {
        // Raw coordinates are screen-relative, not relative to v.
        currentX = event.getRawX();
        currentY = event.getRawY();


        // right panel list
        ViewGroup rightPanel = m_rightPanel;
        // The right panel is searched first, so it takes precedence over the main view.
        View containingGroupView = findContainingGroup (rightPanel, (int)currentX, (int)currentY);
        if (containingGroupView != null) {
            // The previous target is saved before the current one is replaced.
            dragDropLastObjectId = dragDropCurrentObjectId;
            dragDropCurrentObjectId = containingGroupView.getId();
            setColorFrameOnDnDTarget();
        }
        else
        {
            ViewGroup mainLeftPanel = (ViewGroup)findViewById(R.id.rl_mainView);
            containingGroupView = findContainingGroup (mainLeftPanel, (int)currentX, (int)currentY);
            if (containingGroupView != null){
                dragDropLastObjectId = dragDropCurrentObjectId;
                dragDropCurrentObjectId = containingGroupView.getId();
                setColorFrameOnDnDTarget();
            }
            else{
                // -1 marks that the pointer is over no drop target.
                dragDropLastObjectId = dragDropCurrentObjectId;
                dragDropCurrentObjectId = -1;
                setColorFrameOnDnDTarget();
            }           
        }
    }
}
