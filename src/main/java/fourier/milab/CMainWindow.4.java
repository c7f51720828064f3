package fourier.milab;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumBatteryLevel;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.LabmatesHandler;
import fourier.milab.labmate.CBlackBoxHandler;
import java.util.ArrayList;
import java.util.List;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {
	
	private enum viewResizeToFitXY {
		STRETCH_ACCORDING_TO_WIDTH,
		STRETCH_ACCORDING_TO_HEIGHT,
		SHRINK_ACCORDING_TO_WIDTH,
		SHRINK_ACCORDING_TO_HEIGHT
	};
	
	private CMeterView m_meterView1, m_meterView2, m_meterView3, m_meterView4;
	private RelativeLayout m_metersHolder;
	private LinearLayout m_llMeters;
	RelativeLayout m_rightPanel;
	RelativeLayout mainView;

	private CMeterSettingsAdapter m_adapter;
	private AlertDialog m_meterPropertiesDialog;  
	ArrayList<CMeterSetting> m_meter_settingsrows = new ArrayList<CMeterSetting>();	

	CMeterView m_whichMeter;
	int m_GoogleMapsStatus = 16;
	private ConnectionEvents mConnectionEvents;
	public 	CLogic m_logic;
	private CGpsView		mGpsView;
	private TextView m_tv_device_name;

	AlertDialog alertDialog_ExportFile;
	private AlertDialog alertDialog_reconnect;
	AlertDialog alertDialog_readTimeout;
	private AlertDialog alertDialog_expDidNotFinish;
	private AlertDialog dialog_reconnecting;
	private boolean m_wasInMiddleOfExperimentRun = false;

	public CHomeWindow homeWin;
	public static msgHandler mHandler;

	private void printDeviceWidthAndHeight(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}
	
	/**
	 * Returns the screen density in dots per inch, as DisplayMetrics.densityDpi.
	 */
	public int getDeviceDensity(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}
	
	public void printDeviceDensity(){
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	/* ******************************************************************************************
	 * Logger connection
	 * ******************************************************************************************/
	
	private void initAfterLoggerConnection(EnumConnectionType type, boolean toReconnect){
		// The event listeners are registered before the UI is updated, so logger events from this
		// connection are not missed.
		LabmatesHandler.getInstance().registerEventsListener(mConnectionEvents,  CLogic.getInstance().createBlackBoxLogger().getLoggerEvents());
		m_tv_device_name.setTextColor(Color.GREEN);

		switch (type) {
			case eConnectedWithUsb:
				hideStatusBar();
				String deviceName = LabmatesHandler.getInstance().getConnectedDeviceName();
				if(deviceName != null){
					m_tv_device_name.setText(deviceName);
				}else{
					m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
				}
				this.refreshHomeWinSensorList();
				break;
			case eConnectedWithNone:
				m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
				mHandler.sendEmptyMessage(80);
				updateBattaryLevelImage(EnumBatteryLevel.eBatteryLevelNone);
				LabmatesHandler.getInstance().getConnectedDeviceName();
				break;
			case eConnectedWithBlueTooth:
			case eConnectedWithBle:
				deviceName = LabmatesHandler.getInstance().getConnectedDeviceName();
				if(deviceName != null){
					m_tv_device_name.setText(deviceName);
					updateBattaryLevelImage(LabmatesHandler.getInstance().getEinsteinLabmateLoggerBatteryLevel());
				}else{
					m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
					updateBattaryLevelImage(EnumBatteryLevel.eBatteryLevelNone);
				}
				mHandler.sendEmptyMessage(80);
				// If a multi-log fetch was running, BLE stops the home window at once. Classic
				// Bluetooth only records the fact in m_wasInMiddleOfExperimentRun.
				if(CGraphWindow.sMultiLogIsRunningFetching){
					if(type != EnumConnectionType.eConnectedWithBle){
						m_wasInMiddleOfExperimentRun = true;	
					}else{
						homeWin.onStop();
					}
				}
				this.refreshHomeWinSensorList();
				break;
			// Any other connection type only resets the sensor list and leaves the device label as
			// it was.
			default: 
				homeWin.setSensorsListAtStartUp();
				break;
		}
	}

	/* ******************************************************************************************
	 * Meters
	 * ******************************************************************************************/
	
	public void setMetersAdapter(){  
		m_adapter = new CMeterSettingsAdapter(this,R.layout.listview_item_row,  m_meter_settingsrows);
	}
	
	/**
	 * Replaces the list reference itself, while an adapter built earlier was given the previous
	 * list object.
	 */
	public void setMeter_rows(ArrayList<CMeterSetting> m_meter_settingsrows) {
		this.m_meter_settingsrows = m_meter_settingsrows;
	}

	/**
	 * A meter is rebuilt only when its type or attached measurement changed; otherwise it is just
	 * redrawn. m_whichMeter must be set before this is called. If it matches none of the four
	 * views, nothing changes, but the dialog is still dismissed.
	 */
	public void replaceMeterView(String measurmentName, short AttachedEnabledMeasurmentIndex, CMiLabDef.enMeterType meterType)
	{ 
		CMiLabDef.enMeterType oldMeterTypeToCompareTo = m_whichMeter.getTypeOfMeter();
		short oldAtachedEnabledMeasurmentIndex = m_whichMeter.getAttachedEnabledMeasurmentIndex();

		if(m_whichMeter == m_meterView1)
		{ 
			if(oldMeterTypeToCompareTo != meterType || oldAtachedEnabledMeasurmentIndex != AttachedEnabledMeasurmentIndex)
				m_meterView1 = replaceView(AttachedEnabledMeasurmentIndex,m_meterView1,0,meterType);
			if(m_meterView1 != null)
				m_meterView1.postInvalidate();
		}
		else
		{     
			if(m_whichMeter == m_meterView2)
			{ 
				CMiLabDef.enMeterType oldType = m_meterView2.getTypeOfMeter();
				short oldIndex = m_meterView2.getAttachedEnabledMeasurmentIndex();
    	 
				if(oldType != meterType || oldIndex != AttachedEnabledMeasurmentIndex)
					m_meterView2 = replaceView(AttachedEnabledMeasurmentIndex , m_meterView2,1,meterType);
				if(m_meterView2 != null)
					m_meterView2.postInvalidate();     	 
			}
			else
			{     
				if(m_whichMeter == m_meterView3)
				{   
					CMiLabDef.enMeterType oldType = m_meterView3.getTypeOfMeter();
					short oldIndex = m_meterView3.getAttachedEnabledMeasurmentIndex();
    	  
					if(oldType != meterType || oldIndex != AttachedEnabledMeasurmentIndex)
						m_meterView3 = replaceView(AttachedEnabledMeasurmentIndex , m_meterView3,2,meterType);
					if(m_meterView3 != null)
						m_meterView3.postInvalidate();    	  
				}
				else
				{     
					if(m_whichMeter == m_meterView4)
					{   
						CMiLabDef.enMeterType oldType = m_meterView4.getTypeOfMeter();
						short oldIndex = m_meterView4.getAttachedEnabledMeasurmentIndex();
	    	  
						if(oldType != meterType || oldIndex != AttachedEnabledMeasurmentIndex)
							m_meterView4 = replaceView(AttachedEnabledMeasurmentIndex , m_meterView4,3,meterType);
						if(m_meterView4 != null)
							m_meterView4.postInvalidate();	    	  
					}     
				}    	 
			}   	
		} 
		this.m_meterPropertiesDialog.dismiss();     
	}
    
	/**
	 * The same meter views live in two layouts. Inside the right panel, m_llMeters holds all four
	 * meters directly at position whichWindow. Inside mainView, it holds two rows: windows 0-1 are
	 * in row 0 and windows 2-3 are in row 1. If the holder is in neither, nothing is replaced and
	 * null is returned, which is why callers null-check.
	 */
	private CMeterView replaceView(short AttachedEnabledMeasurmentIndex, CMeterView whichView,int whichWindow, CMiLabDef.enMeterType meterType) throws IllegalArgumentException {
		CMeterView mMeter = null;
		int oldViewVisibility = whichView.getVisibility();
		int mID = 0;
		if(checkParenthood(m_metersHolder, m_rightPanel))
		{
			LinearLayout tmpLinearLayRemove = m_llMeters;	 
			 
			// The replacement keeps the old view's id and visibility, so id lookups and hidden
			// meters stay as they were.
			mID = whichView.getId();     
			tmpLinearLayRemove.removeView(whichView);
			mMeter = instantiateMeter(AttachedEnabledMeasurmentIndex, meterType, true, mID);
			mMeter.setVisibility(oldViewVisibility);
			tmpLinearLayRemove.addView(mMeter, whichWindow);
		}
		else
		{
			if(checkParenthood(m_metersHolder,mainView))
			{ 
				LinearLayout tmpLinearLayRemove = null; 
				if(whichWindow<=1)
					tmpLinearLayRemove  = (LinearLayout)m_llMeters.getChildAt(0);
				else
					if(whichWindow >1 && whichWindow <= 3)
						tmpLinearLayRemove  = (LinearLayout)m_llMeters.getChildAt(1);
					else
						throw new IllegalArgumentException("indexInMainWindow wrong!!"); 
					
				mID = whichView.getId();     
				tmpLinearLayRemove.removeView(whichView);
				mMeter = instantiateMeter(AttachedEnabledMeasurmentIndex, meterType, false, mID);
	    	 
				// even indexes go first in their row, odd ones second
				int indexAdd = (whichWindow%2==0)?0:1;
				mMeter.setVisibility(oldViewVisibility);
				tmpLinearLayRemove.addView(mMeter, indexAdd);
			}  
		} 
		return mMeter;
	}

	private void disableMeterSettingRow(CMeterSetting row){
		row.analogIcon = R.drawable.analog_off;
		row.barIcon = R.drawable.bar_off;
		row.digitalIcon = R.drawable.digital_off;
		row.squareIcon = R.drawable.square_off;
	}
	
	/**
	 * Passing an index outside the list turns off every row.
	 */
	public void disableAllIconsInAllRowsExceptGivenRowIndex(int givenRowIndex){
		for(int index=0; index<m_meter_settingsrows.size(); index++){
			if (index != givenRowIndex){
				disableMeterSettingRow(m_meter_settingsrows.get(index));    	  
			}
		}
	}
	
	/**
	 * meterType must be one of the four cases handled below; otherwise mCMeter stays null and
	 * setId throws. isExperimentMeterView only affects the analog background.
	 */
	private CMeterView instantiateMeter(short AttachedEnabledMeasurmentIndex,
									CMiLabDef.enMeterType meterType,
									boolean isExperimentMeterView,
									int id)
	{ 
		CMeterView mCMeter = null;
		switch(meterType) 
		{
		case e_digital:
			mCMeter = new CDigitalView(this, AttachedEnabledMeasurmentIndex );
			mCMeter.setBackgroundColor(getResources().getColor(R.color.gray));
			break;
		case e_analog:
			mCMeter = new CAnalogView(this, AttachedEnabledMeasurmentIndex );
			if(isExperimentMeterView)
				mCMeter.setBackgroundResource(R.drawable.analog_side_dummy);
			else
				mCMeter.setBackgroundResource(R.drawable.analog_center_dummy);
			break;
		case e_square:
			mCMeter = new CSquareView(this, AttachedEnabledMeasurmentIndex );
			mCMeter.setBackgroundResource(R.drawable.square);
			break;     
		case e_bar:    	 
			mCMeter = new CBarView(this, AttachedEnabledMeasurmentIndex );
			mCMeter.setBackgroundColor(getResources().getColor(R.color.skyBlue));
			break;
		}
		mCMeter.setId(id);
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Weight 1 with MATCH_PARENT makes meters in the same row share its space equally.
		mParams.weight = 1;
		mParams.gravity = Gravity.CENTER; 
		mCMeter.setLayoutParams(mParams);
	
		return mCMeter;
	}
	
	public RelativeLayout getM_metersHolder() {
		return m_metersHolder;
	}
	
	public void setM_metersHolder(RelativeLayout m_metersHolder) {
		this.m_metersHolder = m_metersHolder;
	}
	
	/**
	 * A rowIndex past the end is ignored, but a negative one throws from get. Exactly one icon in
	 * the row ends up "on".
	 */
	public void setRowSelectedItem(int rowIndex,CMiLabDef.enMeterType meterType){
		if(m_meter_settingsrows.size()> rowIndex){																					
			switch(meterType){
			case e_analog:
				m_meter_settingsrows.get(rowIndex).analogIcon = R.drawable.analog_on;
				m_meter_settingsrows.get(rowIndex).barIcon = R.drawable.bar_off;
				m_meter_settingsrows.get(rowIndex).digitalIcon = R.drawable.digital_off;
				m_meter_settingsrows.get(rowIndex).squareIcon = R.drawable.square_off;
				break;
			case e_bar:
				m_meter_settingsrows.get(rowIndex).barIcon = R.drawable.bar_on;
				m_meter_settingsrows.get(rowIndex).analogIcon = R.drawable.analog_off;
				m_meter_settingsrows.get(rowIndex).digitalIcon = R.drawable.digital_off;
				m_meter_settingsrows.get(rowIndex).squareIcon = R.drawable.square_off;
				break;
			case e_digital:
				m_meter_settingsrows.get(rowIndex).digitalIcon = R.drawable.digital_on;
				m_meter_settingsrows.get(rowIndex).analogIcon = R.drawable.analog_off;
				m_meter_settingsrows.get(rowIndex).barIcon = R.drawable.bar_off;
				m_meter_settingsrows.get(rowIndex).squareIcon = R.drawable.square_off;
				break;
			case e_square:
				m_meter_settingsrows.get(rowIndex).squareIcon = R.drawable.square_on;
				m_meter_settingsrows.get(rowIndex).analogIcon = R.drawable.analog_off;
				m_meter_settingsrows.get(rowIndex).barIcon = R.drawable.bar_off;
				m_meter_settingsrows.get(rowIndex).digitalIcon = R.drawable.digital_off;
				break;
			}
		}
	}		
	/* ******************************************************************************************
	 * Folders
	 * ******************************************************************************************/
	
	public void InitMilabWithExternalFile(String fullPath)
	{ 
		// The workspace is cleared before the external experiment is loaded, so old data is not
		// mixed into it.
		deleteWorkspace();
		expandLegendView();
		m_logic.deserializeExternalExperiment(fullPath);	
	} 

	/******************************************************************************
	 *	Routes
	 ******************************************************************************/
	
	public Boolean centerOnMapRoute(boolean updateUserOfFailureOptions)
	{
		// Returns true only when the current folder has GPS data and m_GoogleMapsStatus is 0. With
		// no current folder it returns false without touching the map or showing a toast.
		CDataFolder currDataFolder = m_logic.getCurrentDataFolder();
		if(null != currDataFolder)
		{
			if(currDataFolder.hasGpsLocationData() && m_GoogleMapsStatus == 0)
			{
				CGpsView.sMapZoomType = CGpsView.EnumMapZoomType.eCenterViewOnRoute; 
				mGpsView.centerMapViewOnRoute(currDataFolder.getLocationData());
				return true;
			}
			else
			{
				// Whether or not the user is told, the map still falls back to the last known
				// location.
				if(updateUserOfFailureOptions){
					Toast.makeText(getBaseContext(), getResources().getString(R.string.no_route_location_data_available),
							   Toast.LENGTH_LONG).show();
				}
				
				mGpsView.centerOnLastLocation();
			}
		}	 
		return false; 
	}
	
	/**
	 * Not cancelable, so only the button closes it. The empty handler still closes the dialog
	 * because AlertDialog buttons dismiss it by default.
	 */
	public void createReconnectingDialog() {

	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.dialog_reconnecting_str)
	            .setCancelable(false)
	            .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });
	    alertDialog_reconnect = builder.create();
	}	

	/**
	 * Both buttons stop playback first; only the positive button then tries to reconnect.
	 */
	public void createReadTimOutDialog()
	{
		String dialogCancelBtn = getResources().getString(R.string.dialog_cancel_btn);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder
	           .setCancelable(false);
	    builder.setTitle(R.string.dialog_readTimeout_title)
	           .setNegativeButton(dialogCancelBtn, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   homeWin.onStopPlayClicked();
	            	   dialog.dismiss();
	               }
	           })
	           .setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   homeWin.onStopPlayClicked();
	            	   reconnect();
	            	   dialog.dismiss();
	               }
	           });
	    alertDialog_readTimeout = builder.create();
	}
	
	public void expDidNotFinishDialog()
	{	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setCancelable(false);
	    builder.setTitle(R.string.exp_did_not_finish_title)
	           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.dismiss();
	               }
	           });
	    alertDialog_expDidNotFinish = builder.create();
	}
	
	/**
	 * In the classic Bluetooth case, the device label and battery image are reset when the dialog
	 * is built, not when it is shown. The OK button starts another connection attempt.
	 */
	public AlertDialog createReconnectDialog() {
		
		boolean isBT;
		EnumConnectionType  connectionType = LabmatesHandler.getInstance().getConnectionType();
		if(connectionType == EnumConnectionType.eConnectedWithBlueTooth){
			isBT = true;
		}else{
			isBT= false;	
		}
		
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.dialog_reconnecting_str)
       		   .setCancelable(false)
	     	   .setPositiveButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
	     		   	public void onClick(DialogInterface dialog, int which) {
	     		   		LabmatesHandler.getInstance().connect(mConnectionEvents, CLogic.getInstance().createBlackBoxLogger().getLoggerEvents(), true);
		    			refreshHomeWinSensorList();
	    	   			dialog.dismiss();
	     		   	}
	     		   	 });
	    if(isBT){
	    	builder.setMessage(getResources().getString(R.string.dialog_comFailed_text_whenBTNotAvilable));
	    	StartAnimationBluetoothDisconnected();
		    m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
			updateBattaryLevelImage(EnumBatteryLevel.eBatteryLevelNone);
	    }
	    else{
		   builder.setMessage(getResources().getString(R.string.dialog_reconnecting_msg));
	    }
	   
	    return builder.create();
	}
	
	/**
	 * The dialog is built once and reused, so its message and the Bluetooth-specific UI reset
	 * reflect the connection type at first creation. The stored status is cleared before the old
	 * connection is dropped and a new one is started.
	 */
	public void reconnect()
	{
		if(dialog_reconnecting == null){
			dialog_reconnecting = createReconnectDialog();
		}
		dialog_reconnecting.show();
		
		CBlackBoxHandler.getInstance().clearLastStatus();
		
		m_logic.disconnectFromLogger(0);	  //Disrupt any current connection that is still in progress
		LabmatesHandler.getInstance().connect(mConnectionEvents, CLogic.getInstance().createBlackBoxLogger().getLoggerEvents(), true);
	}
	
	public void createExportFileDialog()
	{ 
		String dialogCancelBtn = getResources().getString(R.string.dialog_cancel_btn);
		String dialogTitle = getResources().getString(R.string.dialog_exportFile_title);
		String dialogTxt = getResources().getString(R.string.dialog_exportFile_txt);
		String dialogBtnShare = getResources().getString(R.string.dialog_exportFile_btn_share);
		String dialogBtnLocal = getResources().getString(R.string.dialog_exportFile_btn_local);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(dialogTitle)
	           .setMessage(dialogTxt)
		       .setNegativeButton(dialogCancelBtn, null)
	           .setPositiveButton(dialogBtnShare, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Share and open both work on the same fixed file, "tempCsv.csv". A null
	            	   // intent means nothing is started.
	            	   Intent intent = getIntentToShareFile(m_logic.getFileFromSdCard("tempCsv.csv"));
	            	   if(null != intent)
	            		   startActivity(intent); 
	               }
	           }).setNeutralButton(dialogBtnLocal, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) 
               {
					//*********** OPEN CSV VIA A SUITABLE APP**********   		   
            	   Intent  intent = getIntentToOpenCsvFile(m_logic.getFileFromSdCard("tempCsv.csv"));
            	   if(null != intent)
            		   startActivity(intent);  
               }
           });
	   alertDialog_ExportFile = builder.create();
	}
	
	/* ******************************************************************************************
	 * Rate  
	 * ******************************************************************************************/
	
	void setInitaialRateDurationSamplesOfSetup()
	{ 
		TextView rate = (TextView)findViewById(R.id.setup_rate_value);
		TextView duration = (TextView)findViewById(R.id.setup_duration_value);
		TextView samples = (TextView)findViewById(R.id.setup_samples_value);
		
		EnumExperimentRate currRate = homeWin.getExperimentRate();
		rate.setText(homeWin.getRateStr(currRate));
		
		// Manual rate has no fixed duration or sample count, so both are shown as "-".
		if(currRate == EnumExperimentRate.RATE_CODE_MANUAL)
		{
			duration.setText("-");
			samples.setText("-");
		}
		else
		{		
			duration.setText((homeWin.getCurrentExpPeriod() + " " + getResources().getString(R.string.sec)));
			samples.setText((Integer.toString(homeWin.getCurrentExpNumOfSamples())));
		}
	}
	
	/**
	 * Returns true if any running task's base activity belongs to one of the three listed
	 * packages, compared without regard to case. Integer.MAX_VALUE asks for every task the system
	 * will report.
	 */
	public static boolean isAppRunning(final Context context) 
	{
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> procInfos = activityManager.getRunningTasks(Integer.MAX_VALUE);
		String packageName;
	
		for (final ActivityManager.RunningTaskInfo procInfo : procInfos) 
		{
		   	packageName = procInfo.baseActivity.getPackageName();
		   	if (packageName.equalsIgnoreCase("fourier.milabx")|| packageName.equalsIgnoreCase("com.talvatra.einsteindesktop" ) || packageName.equalsIgnoreCase("com.talvatra.einsteinjunior" )) 
		   	{
		   		return true;
		   	}
			    	    
		}
		return false;
	}

	/**
	 * Picks the scale that fits the whole view in the container, then centres it by padding both
	 * sides of the other axis equally. For example, a 400x300 container with a 200x100 image gives
	 * widthScale 2 and heightScale 3. Both sides are smaller, so the view is stretched by width,
	 * and the vertical padding is (300 - 100*2)/2 = 50 on top and bottom.
	 */
	private void viewFitCenterInContainer(View view,int containerWidth,int containerHeight,int imageWidth,int imageHeight){
		int xTranslationToAdd,yTranslationToAdd;
		xTranslationToAdd=yTranslationToAdd=0;
		viewResizeToFitXY resizeType;
		// Float division, so a zero image size gives an infinite or NaN scale rather than an
		// exception.
		float widthScale = (float)containerWidth/imageWidth;
		float heightScale = (float)containerHeight/imageHeight;
		if(imageWidth < containerWidth && imageHeight < containerHeight)
		{
			if(widthScale < heightScale){
				resizeType =  viewResizeToFitXY.STRETCH_ACCORDING_TO_WIDTH;
			}
			else{ 
				resizeType =  viewResizeToFitXY.STRETCH_ACCORDING_TO_HEIGHT;
			}
		}
		else{ 
			if(imageWidth > containerWidth && imageHeight < containerHeight)
			{
				resizeType =  viewResizeToFitXY.SHRINK_ACCORDING_TO_WIDTH;
			}
			else{
				if(imageWidth < containerWidth && imageHeight > containerHeight)
				{
					resizeType =  viewResizeToFitXY.SHRINK_ACCORDING_TO_HEIGHT;
				}
				else{
					// Reached when both sides are larger, or when either side equals the
					// container. The smaller scale wins, so the view always fits inside.
					if(widthScale < heightScale){
						resizeType =  viewResizeToFitXY.SHRINK_ACCORDING_TO_WIDTH;
					}
					else{
						resizeType =  viewResizeToFitXY.SHRINK_ACCORDING_TO_HEIGHT;
					}
				}
			}
		}

		switch (resizeType){
		case STRETCH_ACCORDING_TO_WIDTH:
		case SHRINK_ACCORDING_TO_WIDTH:
			// scaled by width: center vertically
			yTranslationToAdd = (int)((containerHeight - imageHeight * widthScale)/2.0f);
			break;
		case STRETCH_ACCORDING_TO_HEIGHT:
		case SHRINK_ACCORDING_TO_HEIGHT:
			// scaled by height: center horizontally
			xTranslationToAdd = (int)((containerWidth - imageWidth * heightScale)/2.0f);
			break;
		}
		view.setPadding(xTranslationToAdd, yTranslationToAdd, xTranslationToAdd, yTranslationToAdd);
	}
}
