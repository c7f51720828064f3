package fourier.milab;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.LabmatesHandler;
import java.util.ArrayList;
import java.util.List;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener
{
	Dialog alertDialog_UsbPortError;
	private AlertDialog alertDialog_overwriteFile;
	AlertDialog alertDialog_readTimeout;

	/***debug section***/
	private static Boolean isDebugBuild = null;
	public static int BUILD_VERSION = 1;

	public int lastSensorRangeSelectedIndex;

	private List<View> list_rightPanelVisibileViews = new ArrayList<View>();

	/*text fields*/
	private EditText experimentNameEditText;

	private static EnumMathematicalAbilityState m_MathematicalAbilityState;  /*Represents the state/readiness of performing a function on the graph*/

    /**
	 * Representing the reason of toolbar state change
	 */
	enum en_toolBarStateChangeReason {
		e_toolBarOnStartUp, /**Deactivate all icons if no experiment is loaded*/
		e_expStarted,
		e_expStopped,
		e_expSerialized,
		e_expSerialized_started, /*deactivate after saving experiment until saving process finishes (can't delete workspace yet)*/
		e_expSerialized_finished, /*activate after saving experiment then the user can delete workspace*/
		e_expSerialized_failed,
		e_expDeserialized, /*Change delete icon and deactivate save icon when opening an experiment from archive */
		e_expNameChanged, /*take care of enabling and disabling save icon according to text written in experiment name */
		e_workspaceOverwriten,
		e_worspaceDeleted,
		e_openExpFromArchive,
		e_addedFunctionPlotToGragh,
		e_plotClicked, /*This is when user select/highlight any function*/
		e_allCursorRemoved, /*When user remove all cursors*/
		e_runButtonPressed,
		e_notesTextChanged, /*When editing text of notes field*/
	    e_plotVisibilityUpdated
	}

	/*Where the serialization was requested from*/
	enum enSerializeExpFrom {
		e_save_data_dialog,
		e_close_milab_dialog,
		e_delete_workspace_dialog,
		e_file_override_dialog,
		e_save_icon_click,
		e_auto_save
	}
	
	private int m_homeWinWidth;
	
	public CHomeWindow homeWin;
	public CLogic m_logic;

	public static msgHandler mHandler;

    private View mHomeAndArchiveView = null;

	private TextView m_tv_device_name;

	AlertDialog mLoggerDevicesDialog;
	AlertDialog mMateDisconnectedDialog;

	/**
	 * Shows the list of paired devices, with the connected device first.
	 */
	private void showLoggerDevicesDialog()
	{
		ArrayList<String> pairedDevicesNames = LabmatesHandler.getInstance().getPairedDevicesNames();
		// A null list from the handler is treated as no paired devices, so the dialog shows its
		// not-found panel instead of failing.
		if (pairedDevicesNames == null)
			pairedDevicesNames = new ArrayList<String>();

		String connectedDeviceName = null;
		String internalLoggerName;
		// The internal logger is renamed to the tablet's display name and appended to the end.
		// Unknown tablet types keep the raw identifier.
		if (pairedDevicesNames.contains(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER))
		{
			// The internal logger is listed under the tablet's display name
			pairedDevicesNames.remove(LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER);
			switch (LabmatesHandler.getTabletType())
			{
				case eEinstein1:
					internalLoggerName = getResources().getString(R.string.einstein_tablet);
					break;
				case eEinstein_2:
				case eEinstein_T_2:
					internalLoggerName = getResources().getString(R.string.einstein_tablet_2);
					break;
				case eEinstein_T_3:
					internalLoggerName = getResources().getString(R.string.einstein_tablet_3);
					break;
				default:
					internalLoggerName = LabmatesHandler.INTERNAL_LOGGER_IDENTIFIER;
					break;
			}
			pairedDevicesNames.add(internalLoggerName);
		}
		else
		{
			// Without an internal logger, a USB connection has no name to show, and the status
			// text falls back to "connect a device".
			internalLoggerName = null;
		}

		switch (LabmatesHandler.getInstance().getConnectionType())
		{
			case eConnectedWithUsb:
				// Over USB the connected device is the internal logger, so its display name from
				// above is the one moved to the front.
				connectedDeviceName = internalLoggerName;
				break;
			case eConnectedWithBlueTooth:
			case eConnectedWithBle:
				connectedDeviceName = LabmatesHandler.getInstance().getConnectedDeviceName();
				break;
			default:
				break;
		}

		// The connected device is moved to the front only if it is in the list. remove() drops
		// only the first match, so a duplicate name would still appear later in the list.
		if (connectedDeviceName != null && pairedDevicesNames.contains(connectedDeviceName))
		{
			pairedDevicesNames.remove(connectedDeviceName);
			pairedDevicesNames.add(0, connectedDeviceName);
		}

		final String finalConnectedDeviceName = connectedDeviceName;
		// This is the same list object, not a copy. It is final only so the Runnable can capture
		// it.
		final ArrayList<String> pairedBluetoothAndBleDevicesNamesCopy = pairedDevicesNames;
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (finalConnectedDeviceName == null)
					m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
				else
					m_tv_device_name.setText(finalConnectedDeviceName);

				View dialoglayout;
				// The dialog is built once and reused. Later calls find the layout inside the
				// existing dialog instead of inflating a new one.
				if (mLoggerDevicesDialog == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(CMainWindow.this);
					dialoglayout = getLayoutInflater().inflate(R.layout.dialog_logger_devices, null);
					builder.setView(dialoglayout);
					mLoggerDevicesDialog = builder.create();
					mLoggerDevicesDialog.setView(dialoglayout, 0, 0, 0, 0);
				}
				else
				{
					dialoglayout = mLoggerDevicesDialog.findViewById(R.id.rl_logger_devices_main);
				}

				// Both listeners are set again on every call, replacing the earlier ones.
				// Cancelling or dismissing always stops the BLE scan.
				mLoggerDevicesDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						LabmatesHandler.getInstance().stopBleDevicesScan();
					}
				});
				mLoggerDevicesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						LabmatesHandler.getInstance().stopBleDevicesScan();
					}
				});

				final LinearLayout ll_devices = (LinearLayout) dialoglayout.findViewById(R.id.ll_devices);
				final LinearLayout ll_devices_not_found = (LinearLayout) dialoglayout.findViewById(R.id.ll_devices_not_found);
				ListView devicesList = (ListView) dialoglayout.findViewById(R.id.loggerDevicesList);

				// With an empty list, only the not-found panel is shown.
				if (pairedBluetoothAndBleDevicesNamesCopy.size() == 0)
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ll_devices.setVisibility(View.GONE);
							ll_devices_not_found.setVisibility(View.VISIBLE);
						}
					});
				}
				else
				{
					ll_devices.setVisibility(View.VISIBLE);
					ll_devices_not_found.setVisibility(View.GONE);
					// Without the list view, this returns before the dialog is shown.
					if (devicesList == null)
						return;
					devicesList.setAdapter(new LoggerNamesAdapter(devicesList.getContext(), R.layout.mate_device_item,
							pairedBluetoothAndBleDevicesNamesCopy, finalConnectedDeviceName));
				}

				// The dialog is shown before its window attributes are changed. Showing it again
				// while it is open would reset the position.
				if (mLoggerDevicesDialog != null && !mLoggerDevicesDialog.isShowing())
				{
					mLoggerDevicesDialog.show();
					WindowManager.LayoutParams attributes = mLoggerDevicesDialog.getWindow().getAttributes();
					attributes.gravity = Gravity.BOTTOM | Gravity.LEFT;
					// The window is anchored bottom-left, and x is offset by the full screen width
					// in pixels.
					attributes.x = getScreenWidth();
					attributes.y = getMateDialogHeightAboveBottom();
					attributes.width = (int) getResources().getDimension(R.dimen.ble_device_list_width);
					mLoggerDevicesDialog.getWindow().setAttributes(attributes);
				}
			}
		});
	}

	/**
	 * Shows a dialog offering to reconnect to the device that was disconnected.
	 */
	private void showMateDisconnectedDialog(final String deviceToReconnect)
	{
		// The dialog is kept after it is first created. It is nulled only after a reconnect, so
		// the next call inflates a fresh layout.
		View dialoglayout;
		if (mMateDisconnectedDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialoglayout = getLayoutInflater().inflate(R.layout.dialog_logger_disconnected, null);
			builder.setView(dialoglayout);
			mMateDisconnectedDialog = builder.create();
			mMateDisconnectedDialog.setView(dialoglayout, 0, 0, 0, 0);
		}
		else
		{
			dialoglayout = mMateDisconnectedDialog.findViewById(R.id.rl_logger_disconnected_main);
		}

		((Button) dialoglayout.findViewById(R.id.btn_reconnect)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectToBleDevice(deviceToReconnect);
				if (mMateDisconnectedDialog != null)
				{
					mMateDisconnectedDialog.dismiss();
					mMateDisconnectedDialog = null;
				}
			}
		});

		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mMateDisconnectedDialog != null && !mMateDisconnectedDialog.isShowing())
				{
					mMateDisconnectedDialog.show();
					WindowManager.LayoutParams attributes = mMateDisconnectedDialog.getWindow().getAttributes();
					attributes.gravity = Gravity.BOTTOM | Gravity.LEFT;
					attributes.x = getScreenWidth();
					attributes.y = getMateDialogHeightAboveBottom();
					attributes.width = (int) getResources().getDimension(R.dimen.ble_reconnect_width);
					mMateDisconnectedDialog.getWindow().setAttributes(attributes);
				}
			}
		});
	}

	private int getMateDialogHeightAboveBottom()
	{
		float density = getResources().getDisplayMetrics().density;
		// The dimension is read in pixels and divided by density. For example, a 96 px taskbar
		// height on a density 2.0 screen gives 48.
		return (int) (getResources().getDimension(R.dimen.bottom_taskbar_height) / density);
	}

	private int getScreenWidth()
	{
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// The size is in pixels, taken from the default display.
		display.getSize(size);
		return size.x;
	}
	
	/**
	 * Creates the MiLAB info dialog
	 */
	private AlertDialog createMilabInfoDialog()
	{
		AlertDialog createMilabInfoDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.dialog_milab_info, null);
		
		builder.setView(dialoglayout);

		
		/******************************************************/		

		String sm_versionInfoText;

		// Debug builds show BUILD_VERSION. Release builds show the package versionName, or "0" if
		// the lookup fails.
		if (isDebugBuild(this)) {
			sm_versionInfoText = getString(R.string.dialog_milabInfo_tv_versionTextAndValue_debug) + " " + BUILD_VERSION;
		} else {
			String versionName = "0";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			sm_versionInfoText = getString(R.string.dialog_milabInfo_tv_versionTextAndValue_release) + " " + versionName;
		}
		((TextView) dialoglayout.findViewById(R.id.dialog_milabInfo_tv_versionTextAndValue)).setText(sm_versionInfoText);


		/**********************************************************/


		String firmwareVersion = null;
		String bootloaderVersion = null;
		String hardwareVersion = null;
		// Firmware, bootloader and hardware versions are read only while connected and with at
		// least one logger in m_logic.
		switch (LabmatesHandler.getInstance().getConnectionType()) {
			case eConnectedWithUsb:
			case eConnectedWithBlueTooth:
			case eConnectedWithBle:
				if (m_logic.m_loggers.size() > 0) {
					firmwareVersion = LabmatesHandler.getInstance().getFirmWareVersion();
					bootloaderVersion = LabmatesHandler.getInstance().getBootVersion();
					hardwareVersion = LabmatesHandler.getInstance().getHardwareVersion_string();
				} else {
					dialoglayout.findViewById(R.id.dialog_milabInfo_llv_firmware).setVisibility(View.GONE);
					dialoglayout.findViewById(R.id.dialog_milabInfo_llv_bootloader).setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
		
		
		
		// A null firmware version hides the firmware and bootloader rows. The hardware row is only
		// ever made visible here.
		if (firmwareVersion != null)
		{
			dialoglayout.findViewById(R.id.dialog_milabInfo_llv_firmware).setVisibility(View.VISIBLE);
			((TextView) dialoglayout.findViewById(R.id.dialog_milabInfo_tv_novaAirFirmwareValue)).setText(firmwareVersion);

			dialoglayout.findViewById(R.id.dialog_milabInfo_llv_bootloader).setVisibility(View.VISIBLE);
			((TextView) dialoglayout.findViewById(R.id.dialog_milabInfo_tv_novaAirBootloaderValue)).setText(bootloaderVersion);
			
			dialoglayout.findViewById(R.id.dialog_milabInfo_llv_hardware).setVisibility(View.VISIBLE);
			((TextView) dialoglayout.findViewById(R.id.dialog_milabInfo_tv_novaAirhardwareValue)).setText(hardwareVersion);
		} else {
			dialoglayout.findViewById(R.id.dialog_milabInfo_llv_firmware).setVisibility(View.GONE);
			dialoglayout.findViewById(R.id.dialog_milabInfo_llv_bootloader).setVisibility(View.GONE);
		}
		

		// The null listener means the button just closes the dialog.
		builder.setNeutralButton(R.string.dialog_cancel_btn, null);
		
		createMilabInfoDialog = builder.create();
		// Zero spacing stops AlertDialog from adding padding around the custom layout.
		createMilabInfoDialog.setView(dialoglayout, 0, 0, 0, 0);

		return createMilabInfoDialog;
	}
	
	public void createRunDisabledInfoDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		
		builder.setTitle(getResources().getString(R.string.dialog_runDisabledInfo_title));
		
		builder.setPositiveButton(getResources().getString(R.string.dialog_Ok_btn),null);
		
		alertDialog_runDisabledInfo = builder.create();
	}
	
	AlertDialog alertDialog_runDisabledInfo;
	
	public void createFileOverrideDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.dialog_FileOverride_title))
		.setMessage(getResources().getString(R.string.dialog_FileOverride_body))
		.setNegativeButton(R.string.dialog_cancel_btn ,null)
		.setPositiveButton(getResources().getString(R.string.dialog_FileOverride_btn_override ), new DialogInterface.OnClickListener() { // Override File


		public void onClick(DialogInterface dialog, int which){
			// Overwriting saves through the normal serialize path, tagged as coming from this
			// dialog.
			m_logic.SerializeExperiment(enSerializeExpFrom.e_file_override_dialog);
		}});
					
		alertDialog_overwriteFile = builder.create();
	}
	
	/**
	 * Stores the selected range, sends command 26 to the first logger and posts message 64 to the handler.
	 */
	public void setRange(int item)
	{
		lastSensorRangeSelectedIndex = item;
		CMiLabDef.CommandParameters comnd = new CMiLabDef.CommandParameters((short) 26);
		CLogic.getInstance().m_loggers.get(0/*loggerIndex*/).SendCmd(comnd);
		mHandler.sendEmptyMessage(64);
	}
		
	int getHomeWinWidth()
	{
		return m_homeWinWidth;
	}
	
	
	void toggleViewInMainPanel(View v, ImageView shadowOfViewPort, int bottomIndicator, int imgIndx)
	{   

		
		// This does nothing unless at least two views are visible. The view is toggled only after
		// it has been swapped with the last visible view.
		if (list_rightPanelVisibileViews.size() >1)
			if (switchViewPlaces(v, list_rightPanelVisibileViews.get(list_rightPanelVisibileViews.size() -1))==false) 
				return;
			else 
				toggleWidgetOnRightPanel(v, shadowOfViewPort, bottomIndicator, imgIndx);
	}
	
	
	/**
	 * Applies the enabled state recursively to the group and all its descendants.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {

	    int childCount = viewGroup.getChildCount();
	    viewGroup.setEnabled(enabled);
	    for (int i = 0; i < childCount; i++) {
	        View view = viewGroup.getChildAt(i);
	        view.setEnabled(enabled);
	        if (view instanceof ViewGroup) {
	            enableDisableViewGroup((ViewGroup) view, enabled);
	        }
	    }
	}
	
	public void DisableHomeAndArchiveView()
	{
		// mHomeAndArchiveView must already be set to a ViewGroup.
		enableDisableViewGroup((ViewGroup) this.mHomeAndArchiveView, false);
	}
	
	
	/**
	 * Posts message 5 to the handler.
	 * @param refreshType passed as arg1 of the message
	 */
	public static void sendMsg_REFRESH_TABLE_ADAPTERS(int refreshType)
	{
		// Static, so mHandler must already be assigned before any caller uses this.
		Message msg = Message.obtain();
		msg.what = 5;
		msg.arg1 = refreshType;
		mHandler.sendMessage(msg);
	}
	
	
	/**
	 * True as soon as any non-null branch in any data folder has samples. Zero folders or only
	 * empty branches give false.
	 */
	boolean experimentHasData()
	{
		int datafoldersCount = m_logic.m_dataManager.getNumDataFolders();
		for(int i = 0; i < datafoldersCount; i ++)
		{
			List<CDataBranch> listBranches = m_logic.m_dataManager.getDataFolder(i).getDataBranches();
			for(int i_branch = 0; i_branch < listBranches.size(); i_branch++ ) {
				CDataBranch branch = listBranches.get(i_branch);
				if(branch != null && branch.getNumOfSamples() > 0) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Changes the state of toolbar according to what happened.
	 */
	void changeToolBarState(en_toolBarStateChangeReason reason)
	{
		switch(reason)
		{
		case e_toolBarOnStartUp:
			deactivateSaveIcon();
			deactivateClearWorkSpaceIcon();
			deactivateDeleteExpIcon();
			deactivateExportIcon();
			deactivateShareIcon();
			deactivateFunctionIcons();
			break;
		case e_expStarted:
			deactivateClearWorkSpaceIcon();
			deactivateDeleteExpIcon();
			deactivateExportIcon();
			deactivateShareIcon();
			deactivateSaveIcon();
			deactivateFunctionIcons();
			break;
		case e_expSerialized_started:
			deactivateClearWorkSpaceIcon();
			deactivateDeleteExpIcon();
			deactivateExportIcon();
			deactivateShareIcon();
			deactivateSaveIcon();
			deactivateFunctionIcons();
			break;
		// After saving, the save icon is left unchanged. Nothing is activated if the experiment
		// has no samples.
		case e_expSerialized_finished:
			if(experimentHasData()){
				activateClearWorkspaceIcon();
				activateExportIcon();
				activateShareIcon();
				activateDeleteExpIcon();
				this.updateFunctionsIcon();
			}
			break;
		case e_expSerialized_failed:
			if(experimentHasData()){
				activateSaveIcon();
				activateClearWorkspaceIcon();
				activateExportIcon();
				activateShareIcon();
				// After a failed save, save stays available but delete stays off, since no saved
				// file is known to exist.
				deactivateDeleteExpIcon();
				this.updateFunctionsIcon();
			}
			break;
		case e_expStopped:
			if(experimentHasData()){
				activateSaveIcon();
				activateExportIcon();
				this.updateFunctionsIcon();
			}
			// Clearing the workspace is allowed after a stop even when no samples were recorded.
			activateClearWorkspaceIcon();
			break;
		case e_expDeserialized:
			deactivateSaveIcon();
			activateClearWorkspaceIcon();
			activateDeleteExpIcon();
			activateExportIcon();
			activateShareIcon();
			this.updateFunctionsIcon();

			break;
		case e_expNameChanged:
			// An empty experiment name disables saving. Any text, even spaces, enables it.
			if(experimentNameEditText.getText().toString().length() == 0) {
				deactivateSaveIcon();
			}
			else {
				activateSaveIcon();
			}
			break;
		case e_workspaceOverwriten:
			deactivateSaveIcon();
			activateClearWorkspaceIcon();
			activateDeleteExpIcon();
			activateExportIcon();
			activateShareIcon();
			break;
		case e_worspaceDeleted:
			deactivateSaveIcon();
			deactivateDeleteExpIcon();
			deactivateExportIcon();
			deactivateShareIcon();
			deactivateClearWorkSpaceIcon();
			deactivateFunctionIcons();
			break;
		case e_openExpFromArchive:
			deactivateSaveIcon();
			break;
		case e_addedFunctionPlotToGragh:
			activateSaveIcon();
			updateFunctionsIcon();
			break;
		case e_plotClicked:
		case e_allCursorRemoved:
		case e_runButtonPressed:
		case e_plotVisibilityUpdated:
			updateFunctionsIcon();
			break;
		case e_notesTextChanged:
			// Notes edits change nothing while a multi-log run is fetching, so saving stays
			// blocked until it ends.
			if(!CGraphWindow.sMultiLogIsRunningFetching) {
				activateClearWorkspaceIcon();
				activateSaveIcon();
			}
			break;
		// Reasons without a case, such as e_expSerialized, leave the toolbar unchanged.
		default:
			break;
		}
	}
	
	private void updateFunctionsIcon(){
		// The state is stored in a static field, so it is shared by every instance of this window.
		m_MathematicalAbilityState = GetGraphWindow().getMathematicalManipulationAbilityState();
		switch(m_MathematicalAbilityState)
		{
			// The three disabled states still activate the function icons. Only the remaining
			// states deactivate them.
			case DataOK:
			case DisabledDataNotConsistentWithoutRepetitions:
			case DisabledNotEnoughData:
			case DisabledDataNotConsistentWithRepetitions:
				activateFunctionIcons();
				break;
			default:
				deactivateFunctionIcons();
				break;
		}
	}
	
	void hideStatusBar() {
		((ImageView) this.findViewById(R.id.image_nova_air_battary)).setImageResource(0);
		m_tv_device_name.setText("");
		CMainWindow.this.stopAnimationBluetooth();
		ImageView temp = (ImageView) this.findViewById(R.id.bluetoothConnectionStateImageView);
		temp.setImageResource(R.drawable.red0);
		temp.invalidate();
	}
	
	public void createUsbPortErrorDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so only the reconnect button closes it.
		builder.setCancelable(false);
		builder.setTitle(R.string.app_conflict_with_other_fourier_apps)
		.setPositiveButton(R.string.reconnect,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reconnecting goes through the home window's stop/play handler.
				CMainWindow.this.homeWin.onStopPlayClicked();

				dialog.dismiss();
			}
		});
		
		this.alertDialog_UsbPortError = builder.create();
	}
	
	private void commErrorOpenUsbPort()
	{
		// The handler may already be released
		if (LabmatesHandler.getInstance() == null)
			return;
		// Only USB and Bluetooth connections are handled. BLE and disconnected states are ignored.
		switch (LabmatesHandler.getInstance().getConnectionType()) {
			case eConnectedWithUsb:
			case eConnectedWithBlueTooth:
			Log.d("__WAKEUP__", "commErrorOpenUsbPort");
			hideStatusBar();
			m_tv_device_name.setText(this.getResources().getString(R.string.connect_a_device));
			// The sensor list is cleared before logger 0 is disconnected. alertDialog_UsbPortError
			// must already be created.
			this.m_logic.clearLoggerSensorsList();
			m_logic.disconnectFromLogger(0);
				alertDialog_UsbPortError.show();				
			break;
			default:
			break;
		}
	}	
	
	private void comTimeOut() {
		// The handler may already be released
		if (LabmatesHandler.getInstance() == null)
			return;
		// Same handling as commErrorOpenUsbPort, but shows alertDialog_readTimeout, which must
		// already exist.
		switch (LabmatesHandler.getInstance().getConnectionType()) {
			case eConnectedWithUsb:
			case eConnectedWithBlueTooth:
			Log.d("__WAKEUP__", "comTimeOut");
			hideStatusBar();
			m_tv_device_name.setText(this.getResources().getString(R.string.connect_a_device));
			this.m_logic.clearLoggerSensorsList();
			m_logic.disconnectFromLogger(0);
				alertDialog_readTimeout.show();				
			break;
			default:
			break;
		}
	}
}
