package fourier.milab;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMap;

import java.io.File;

/**
 * The main activity: one click handler dispatches taskbar, home window, function and map option
 * clicks by view id.
 */
public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {

    private AlertDialog alertDialog_mapOptions;
    private AlertDialog alertDialog_deleteWorkspace;
    private AlertDialog alertDialog_deleteFile;

    public static msgHandler mHandler;

    private ImageView metersIcon, graphIcon, gpsIcon, tableIcon, notesIcon, homeIcon;

    /*package*/ RelativeLayout mainView;

    private RelativeLayout m_metersHolder;
    private RelativeLayout m_graphHolder = null;
    private RelativeLayout m_tableHolder = null;
    private RelativeLayout m_notesHolder = null;
    private RelativeLayout m_gpsHolder;
    /*package*/ RelativeLayout m_rightPanel;

    ImageView m_videoIcon;
    public View m_spinner;

    private View m_predictionStartMsg = null;

    private VideoSync m_videoSync;

    private CGpsView mGpsView;

    /**
     * Map actions run only while this equals ConnectionResult.SUCCESS. It starts at another value,
     * so the GPS icon and the map options do nothing but close the dialog until it is set to
     * SUCCESS.
     */
    int         m_GoogleMapsStatus = 16;

    public CLogic           m_logic;
    public CHomeWindow      homeWin;
    private ViewGroup         homeWindow;
    /*package*/ boolean         b_retractingHomeView;

    /*package*/ View            taskBar;

    @Override
    public void onClick(View v)
    {
        // Message.obtain() takes messages from the shared pool, so each case gets a new one before
        // sending.
        Message         msg;

        boolean         bAction;

        switch (v.getId())
        {
            case R.id.btn_more_functions:

                View llv_functionsHolder = findViewById(R.id.llv_functionsHolder);
                if (llv_functionsHolder.getVisibility() == View.GONE)
                {
                    expand(llv_functionsHolder);
                }
                else
                {
                    collapse(llv_functionsHolder);
                }
                break;
            case R.id.exportExpIcon:
                m_logic.async_createCSVfileFromTableContent("tempCsv.csv");
                // Starts the CSV export asynchronously, then sizes the progress dialog by row
                // count. For example, a last table index of 99 gives 100.
                showExportToCsvProgressDialog(getTableView().getLastDataIndexOnTable() + 1);
                break;
            case R.id.videoSyncIcon:
                videoSyncIconClicked();
                break;
            case R.id.madIcon:
                metersIconClicked();
                break;
            case R.id.graphIcon:
                graphIconClicked();
                break;
            case R.id.tableIcon:
                tableIconClicked();
                // The handler gets message 0 after every table click, whether the table was shown
                // or hidden.
                mHandler.sendEmptyMessage(0);
                break;
            case R.id.notesIcon:
                notesIconClicked();
                break;
            case R.id.gpsIcon:
                // Set before the availability check in gpsIconClicked, so the zoom mode changes
                // even when maps are unavailable.
                CGpsView.sMapZoomType = CGpsView.EnumMapZoomType.eCenterOnLastLocation;
                gpsIconClicked();
                break;
            case R.id.launcherIcon:
                homeIconClicked();
                break;
            case R.id.clearWorkspaceIcon:
                // A confirmation is asked only when the workspace changed since the last snapshot;
                // otherwise it is cleared at once.
                if (CDataManager.getInstance(m_logic).isWorkspaceDataChangedSinceLastSnapshot())
                {
                    alertDialog_deleteWorkspace.show();
                }
                else
                {
                    clearWorkspace();
                }
                break;
            case R.id.infoIcon:
                final AlertDialog alertDialog_info = createMilabInfoDialog();
                alertDialog_info.show();
                break;
            case R.id.helpIcon:
                showMilabHelpDialog();
                break;
            case R.id.legendIcon:
                // getHeight() is 0 until layout has run, so a click before the first layout takes
                // the retract path.
                if (m_spinner.getHeight() < 1)
                {
                    retractLegendView();
                }
                else
                {
                    expandLegendView();
                }

                break;
            case R.id.saveIcon:
                m_logic.SerializeExperiment(enSerializeExpFrom.e_save_icon_click);
                break;
            case R.id.deleteExpIcon:
                showDeleteExperimentDialog();
                break;
            case R.id.openHomeIcon:
                // Does nothing unless the archive list is showing.
                if (homeWin.m_archiveList.getVisibility() == View.VISIBLE)
                {
                    homeWin.m_archiveList.setVisibility(View.GONE);
                    if (homeWindow.getVisibility() == View.VISIBLE)
                    {
                        expandHomeView();
                    }
                }
                break;
            case R.id.archiveIcon:
                homeWin.m_archiveList.setVisibility(View.VISIBLE);
                if (homeWindow.getVisibility() == View.VISIBLE)
                {
                    // While this flag is true, another retraction cannot start. It is set here and
                    // not cleared in this method.
                    if (!b_retractingHomeView)
                    {
                        b_retractingHomeView = true;
                        retractHomeView();
                    }
                }
                break;
            case R.id.shareIcon:
                shareIconClicked();
                break;

            case R.id.bluetoothConnectionStateImageView:
            case R.id.tv_device_name:
            case R.id.image_nova_air_battary:
                // A new scan starts on every click of any of these three views, before the device
                // list dialog opens.
                LabmatesHandler.getInstance().startBleDevicesScan();
                showLoggerDevicesDialog();
                break;

            // The three function buttons post the same message code and differ only in arg1.
            case R.id.func1:
                msg = Message.obtain();
                msg.what = 72;
                msg.arg1 = 2;
                mHandler.sendMessage(msg);
                break;

            case R.id.func2:
                msg = Message.obtain();
                msg.what = 72;
                msg.arg1 = 8;
                mHandler.sendMessage(msg);
                break;

            case R.id.func3:
                msg = Message.obtain();
                msg.what = 72;
                msg.arg1 = 11;
                mHandler.sendMessage(msg);
                break;

            // Map options group
            case 100001:
                alertDialog_mapOptions.show();
                break;

            // With maps available, each option button sets the map type and checks only its own
            // checkbox, so the four stay mutually exclusive. The dialog closes either way.
            case R.id.btn_mapOption_regular:
                if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                {
                    mGpsView.setMapMode(GoogleMap.MAP_TYPE_NORMAL);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(true);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(false);
                }
                // hide() keeps the dialog and its checkbox state so it can be shown again.
                // dismiss() would discard it.
                alertDialog_mapOptions.hide();
                break;
            case R.id.btn_mapOption_satellite:
                if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                {
                    mGpsView.setMapMode(GoogleMap.MAP_TYPE_SATELLITE);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(true);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(false);
                }
                alertDialog_mapOptions.hide();
                break;
            case R.id.btn_mapOption_hybrid:
                if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                {
                    mGpsView.setMapMode(GoogleMap.MAP_TYPE_HYBRID);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(true);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(false);
                }
                alertDialog_mapOptions.hide();
                break;
            case R.id.btn_mapOption_terrain:
                if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                {
                    mGpsView.setMapMode(GoogleMap.MAP_TYPE_TERRAIN);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(false);
                    ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(true);
                }
                alertDialog_mapOptions.hide();
                break;
            // Unlike the map type options, this is not gated on map availability.
            case R.id.btn_centerOnRoute:
                CGpsView.sMapZoomType = CGpsView.EnumMapZoomType.eCenterViewOnRoute;
                centerOnMapRoute(true);
                alertDialog_mapOptions.hide();
                break;

            // Clicking a box that is already checked would uncheck it. The else branch re-checks
            // it, so one option always stays selected and the dialog stays open.
            case R.id.cb_mapOption_regular:

                bAction = ((CheckBox) v).isChecked();
                if (bAction == true)
                {
                    if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                    {
                        mGpsView.setMapMode(GoogleMap.MAP_TYPE_NORMAL);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(false);
                    }
                    alertDialog_mapOptions.hide();
                }
                else
                {
                    ((CheckBox) v).setChecked(true);
                }
                break;

            case R.id.cb_mapOption_satellite:

                bAction = ((CheckBox) v).isChecked();
                if (bAction == true)
                {
                    if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                    {
                        mGpsView.setMapMode(GoogleMap.MAP_TYPE_SATELLITE);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(false);
                    }
                    alertDialog_mapOptions.hide();
                }
                else
                {
                    ((CheckBox) v).setChecked(true);
                }
                break;

            case R.id.cb_mapOption_hybrid:

                bAction = ((CheckBox) v).isChecked();
                if (bAction == true)
                {
                    if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                    {
                        mGpsView.setMapMode(GoogleMap.MAP_TYPE_HYBRID);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_terrain)).setChecked(false);
                    }
                    alertDialog_mapOptions.hide();
                }
                else
                {
                    ((CheckBox) v).setChecked(true);
                }
                break;

            case R.id.cb_mapOption_terrain:

                bAction = ((CheckBox) v).isChecked();
                if (bAction == true)
                {
                    if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
                    {
                        mGpsView.setMapMode(GoogleMap.MAP_TYPE_TERRAIN);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_regular)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_satellite)).setChecked(false);
                        ((CheckBox) alertDialog_mapOptions.findViewById(R.id.cb_mapOption_hybrid)).setChecked(false);
                    }
                    alertDialog_mapOptions.hide();
                }
                else
                {
                    ((CheckBox) v).setChecked(true);
                }
                break;
        }
    }


    /**
     * Does nothing when no experiment is selected. The external copy is shared by absolute path
     * when it exists; otherwise the bare file name is passed on unchanged.
     */
    private void shareIconClicked() {
        if (homeWin.getLastClickedExperimentName()!=null) {
            String expFileName = homeWin.getLastClickedExperimentName() + ".mib";
            File file = new File(CDataManager.filesExternallFolderPath + expFileName);
            if (file.exists())// prefer the external copy when it exists
                expFileName = file.getAbsolutePath();

            startActivity(Intent.createChooser(getIntentToShareFile(new File(expFileName)),getResources().getString(R.string.share_file_with)+":"));
        }
    }

    /**
     * A holder can sit in the right panel or the main view, and each parent toggles it
     * differently. If it is under neither, the click has no effect.
     */
    private void graphIconClicked()
    {
        if (checkParenthood(m_graphHolder, m_rightPanel))
        {
            toggleWidgetOnRightPanel(m_graphHolder, graphIcon, R.drawable.graph_click, R.drawable.graph);
        }
        else if (checkParenthood(m_graphHolder, mainView))
        {
            toggleViewInMainPanel(m_graphHolder, graphIcon, R.drawable.graph_click, R.drawable.graph);
        }
    }

    private void notesIconClicked()
    {
        if (checkParenthood(m_notesHolder, m_rightPanel))
        {
            toggleWidgetOnRightPanel(m_notesHolder, notesIcon, R.drawable.notes_click, R.drawable.notes);
        }
        else if (checkParenthood(m_notesHolder, mainView))
        {
            toggleViewInMainPanel(m_notesHolder, notesIcon, R.drawable.notes_click, R.drawable.notes);
        }
    }

    /**
     * The whole toggle requires maps to be available. Only the right-panel path switches map
     * activity and checks GPS status.
     */
    private void gpsIconClicked()
    {
        if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
        {
            if (checkParenthood(m_gpsHolder, m_rightPanel))
            {
                boolean mapActive;

                mapActive = toggleWidgetOnRightPanel(m_gpsHolder, gpsIcon, R.drawable.location_click, R.drawable.location);
                // Map activity follows the new visibility returned by the toggle.
                mGpsView.enableMapActivity(mapActive);
                if (mapActive)
                {
                    // Once the map is in view, check whether GPS needs to be enabled
                    int gpsStatus = mGpsView.getGpsStatus();
                    // Only GPS statuses 2 and 3 prompt for enabling GPS.
                    if ((gpsStatus == 2) || (gpsStatus == 3))
                    {
                        CheckEnableGPS();
                    }
                }
            }
            else if (checkParenthood(m_gpsHolder, mainView))
            {
                toggleViewInMainPanel(m_gpsHolder, gpsIcon, R.drawable.location_click, R.drawable.location);
            }
        }
    }

    /**
     * The home icon image follows the window state. The task bar is invalidated so the new icon is
     * redrawn.
     */
    private void homeIconClicked()
    {
        if (homeWindow.getVisibility() == View.VISIBLE)
        {
            hideHomeWindow();
            homeIcon.setImageResource(R.drawable.launcher);
            taskBar.invalidate();
        }
        else
        {
            showHomeWindow();
            homeIcon.setImageResource(R.drawable.launcher_click);
            taskBar.invalidate();
        }
    }

    private void metersIconClicked()
    {
        if (checkParenthood(m_metersHolder, m_rightPanel))
        {
            toggleWidgetOnRightPanel(m_metersHolder, metersIcon, R.drawable.meters_click, R.drawable.meters);
        }
        else if (checkParenthood(m_metersHolder, mainView))
        {
            toggleViewInMainPanel(m_metersHolder, metersIcon, R.drawable.meters_click, R.drawable.meters);
        }
    }

    private void tableIconClicked()
    {
        if (checkParenthood(m_tableHolder, m_rightPanel))
        {
            toggleWidgetOnRightPanel(m_tableHolder, tableIcon, R.drawable.table_click, R.drawable.table);
        }
        else if (checkParenthood(m_tableHolder, mainView))
        {
            toggleViewInMainPanel(m_tableHolder, tableIcon, R.drawable.table_click, R.drawable.table);
        }
    }

    /**
     * The message is rebuilt on each call so it names the currently selected experiment. Nothing
     * is shown when none is selected.
     */
    public void showDeleteExperimentDialog()
    {
        if (homeWin.getLastClickedExperimentName()!=null) {
            alertDialog_deleteFile.setMessage( this.getResources().getString(R.string.are_you_sure_you_want_to_delete_experiment) +"\n"+ homeWin.getLastClickedExperimentName());
            alertDialog_deleteFile.show();
        }
    }

    /**
     * Returns one glyph per sensor family. Ranges and variants of the same sensor share a glyph,
     * as all the temperature cases do. These are private-use code points, so they show only in a
     * font that defines them.
     */
    String getSensorIconUnicodeByGenericID(EnumSensors sensorID)
    {
        switch (sensorID)
        {
            case DT_TEMP_MINUS_40_PLUS_140_C:
            case  EN_DT_TEMP_MINUS_40_PLUS_140_C:
                return 		"\ue622";

            case DT_SOIL_MOISTURE_200_CB:
                return 		"\ue61c";

            case DT_HUMIDITY_5_PERCENT:
                return 		"\ue61f";

            case DT_LIGHT_600_LUX:
            case DT_LIGHT_6000_LUX:
            case DT_LIGHT_150_KLUX:
                return 		"\ue623";

            case  EN_DT_ISE_5V_ADAPTER:
            case  EN_ISE_BROMIDE:
            case  EN_ISE_CALCIUM:
            case  EN_ISE_CHLORIDE:
            case  EN_ISE_FLUORIDE:
            case  EN_ISE_LEAD:
            case EN_ISE_POTASSIUM:
            case EN_ISE_SODIUM:
            case EN_ISE_AMMONIUM:
            case EN_ISE_NITRATE:
            case DT_ISE_5V:
            case DT_ISE_NITRATE:
            case DT_ISE_BROMIDE:
            case DT_ISE_CHLORIDE:
            case DT_ISE_FLUORIDE:
            case DT_ISE_AMMONIUM:
            case DT_ISE_POTASSIUM:
            case DT_ISE_SODIUM:
            case DT_ISE_LEAD:
            case DT_ISE_CALCIUM:
                return 		"\ue601";

            case EN_DT_PRESSURE_700_KPA:
            case DT_PRESSURE_150_1150_MBAR:
            case DT_PRESSURE_700_KPA:
                return "\ue621";
            case DT_DROP_COUNTER:
                return "\ue625";
            case DT_DISTANCE_0POINT2_10_M:
                return "\ue60d";
            case DT_COLORIMETER_20_90_PERCENT:
                return "\ue618";
            case DT_CURRENT_PLUS_MINUS_250_MA:
            case DT_CURRENT_PLUS_MINUS_2POINT5_A:
                return "\ue60f";
            case DT_PH_14_PH:
                return "\ue607";
            case DT_CO2_5000_PPM:
            case  EN_DT_CO2_5000_PPM:
                return "\ue613";
            case DT_TURBIDITY_200_NTU:
            case  EN_TURBIDITY:
                return "\ue61d";
            case DT_CONDUCTIVITY_20_MS:
                return "\ue610";
            case DT_ROTARY_MOTION:
                return "\ue614";
            case DT_SPIROMETER_PLUS_MINUS_315_LITERS_PER_MIN:
                return "\ue602";
            case DT_SMART_PULLEY:
                return "\ue615";
            case  EN_HEAR_TRATE_200_BPM:
                return "\ue619";
            case DT_EKG_5V:
                return "\ue60b";
            case DT_FORCE_PLUS_MINUS_10N:
            case DT_FORCE_PLUS_MINUS_50N:
                return "\ue61e";
            case  EN_DT_ACCELERATION_PLUS_MINUS_5G:
            case DT_ACCELERATION_PLUS_MINUS_5G:
                return "\ue611";
            case DT_SOUND_45_110_DB:
                return "\ue604";
            case DT_MICROPHONE_PLUS_MINUS_2POINT5V:
                return "\ue620";
            case DT_WIND_SPEED_89_MPS:
            case DT_WIND_DIRECTION_360_DEGREES:
                return "\ue603";
            case DT_OXYGEN_DO2_12POINT5_MG_PER_LITER:
                return "\ue616";
            case DT_VOLTAGE_PLUS_MINUS_2POINT5V:
                case DT_VOLTAGE_PLUS_MINUS_25V:
                case DT_VOLTAGE_5V:
            case DT_VOLTAGE_PLUS_MINUS_1V:
            case DT_VOLTAGE_PLUS_MINUS_10V:
                return "\ue626";
            case DT_TEMP_MINUS_200_PLUS_400_C:
            case DT_TEMP_MINUS_25_PLUS_125_C:
            case DT_TEMP_1200_C:
                return 		"\ue622";
            case  EN_GEIGER_MULLER_COUNTER:
            case DT_GEIGER_MULLER_COUNTER:
                return "\ue60e";

            case DT_MAGNETIC_FIELD_PLUS_MINUS_10_MT:
            case DT_MAGNETIC_FIELD_PLUS_MINUS_0POINT2_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_0POINT2_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_40_MT:
            case DT_DUAL_AXIS_MAGNETIC_PLUS_MINUS_100_MT:
                return "\ue60c";
            case DT_FLOW_4_MPS:
                return "\ue61d";
            case DT_BLOOD_PRESSURE_250_MMHG:
                return "\ue612";
            case DT_CHARGE_PLUS_MINUS_0POINT025_MICROCOULOMBS:
            case DT_CHARGE_PLUS_MINUS_0POINT25_MICROCOULOMBS:
                return "\ue600";
        }
        // Any sensor not listed gets U+FFFF, a Unicode noncharacter, so callers need to handle it.
        // A null sensorID throws in the enum switch before reaching this line.
        return "\uffff";
    }

    public boolean videoViewVisible() {
        View rl  = findViewById(R.id.rl_videoHolder);
        return rl.getVisibility()== View.VISIBLE;
    }

    /**
     * GONE, not INVISIBLE, so the icon also gives up its layout space.
     */
    public void showVideoIcon(boolean show){
        if(show)
                m_videoIcon.setVisibility(View.VISIBLE);
        else
            m_videoIcon.setVisibility(View.GONE);
    }

    public boolean videoIconVisible() {
        return m_videoIcon.getVisibility()== View.VISIBLE;
    }

    public void videoIconPerformClick(){
            m_videoIcon.performClick();
    }



    /**
     * Moves the video to match the graph cursor. The cursor is 1-based, so position 1 maps to time
     * 0. Example: cursor 11 with a 0.1 s interval gives 1.0 s, which is 1000 ms; a 250 ms
     * recording delay then gives progress 750. A cursor time below the delay gives a negative
     * progress value.
     */
    public void updateMediaPlayerWhenCursorPlaced(float cursorValue) {
        if(m_videoSync!=null) {
            // convert the cursor position to acquisition time, then to video progress in milliseconds
            float videoTimeInAcquistionTimeInSec = (cursorValue-1) * CMiLabDef.GetExperimentInterval(
                    m_logic.getCurrentDataFolder().getDataBranch_byIndex(0).m_enRate).TimeInterval;
            // The int cast truncates the milliseconds before the delay is subtracted.
            m_videoSync.setProgress(( (int) ((videoTimeInAcquistionTimeInSec) * 1000)) - (int)m_videoSync.m_recordingDelayInMillis);
        }
    }

    public boolean isPredictionStartMsgDialogDisaplyed() {
        return m_predictionStartMsg.getVisibility()==View.VISIBLE;
    }


    /**
     * Tells SerializeExperiment which path triggered the save.
     */
    enum enSerializeExpFrom
    {
        e_save_data_dialog,
        e_close_milab_dialog,
        e_delete_workspace_dialog,
        e_file_override_dialog,
        e_save_icon_click,
        e_auto_save
    }




}
