package fourier.milab;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import com.google.android.gms.common.ConnectionResult;
import fourier.milab.labmate.CBlackBoxHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener {
	private static final String TAG;
	public static msgHandler mHandler;
	protected static PowerManager.WakeLock wakeLock=null;

	private AlertDialog alertDialog_deleteFile;
	private AlertDialog alertDialog_deleteWorkspace;
	private AlertDialog alertDialog_mapOptions;
	AlertDialog alertDialog_overwriteWorkspace;
	AlertDialog alertDialog_readTimeout;
	private AlertDialog alertDialog_trigger;

	private RelativeLayout expNameEditTextContainer;
	private EditText experimentNameEditText;
	private ViewGroup homeWindow;
	private CGpsView mGpsView;
	ProgressDialog m_PendingSavesProgressDialog;

	public CLogic m_logic;
	RelativeLayout m_rightPanel;
	private VideoSync m_videoSync;
	private float mainWinWidth_HomeNotVisible;	//width of main window when home window is hidden
	private float mainWinWidth_HomeVisible;		//width of main window when home window is displayed
	public int rightPanelWidth; 
	RelativeLayout rightPanel_dummyAnchorView;

	private boolean mShouldAutoReconnect = false;
	boolean m_ApplicationInClosingPhase = false;
	private List<View> list_rightPanelVisibileViews = new ArrayList<>();
	int dragDropStartObjectId = -1;

	private RelativeLayout m_graphHolder = null;
	private RelativeLayout m_notesHolder = null;

	int me_ExpNameContainerWidth = -1;
	/**
	 * Stays non-SUCCESS until set, so every map call is skipped by default.
	 */
	int m_GoogleMapsStatus = 16;
	Timer mCleanMiLabTimer = new Timer();
	boolean mIsClosingApp = false;
	int RECONNECT_COUNT;
	private RelativeLayout wholeWindow;
	public CHomeWindow homeWin;

	/**
	 * Reasons passed to changeToolBarState.
	 */
	enum en_toolBarStateChangeReason
	{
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

	/**
	 * Identifies which dialog or action started a serialization.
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

	void createSaveDataDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_overwrite_workspace_title))
		.setMessage(getResources().getString(R.string.save_dialog_main_text))
		.setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int id) 
			{ 
				// Cancel keeps the current experiment selected in the archive list.
				homeWin.getArchiveAdapter().setLastOpenedArchivePosition(homeWin.getArchiveAdapter().getCurrentOpenedArchivePosition());
			} 
		})
		.setNeutralButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int id) 
			{ 
				// "No" opens the archived experiment without saving the workspace.
				homeWin.openArchiveExp();
				changeToolBarState(en_toolBarStateChangeReason.e_workspaceOverwriten);
			} 
		})
		.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() 
		{ 
			public void onClick(DialogInterface dialog, int id) 
			{ 
				m_logic.SerializeExperiment(enSerializeExpFrom.e_save_data_dialog);
			} 
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{ 
			public void onCancel(DialogInterface dialog) 
			{
				homeWin.getArchiveAdapter().openArchiveItemCanceled();
                // we canceled open experirment therefore current experiment should be selected again
                homeWin.getArchiveAdapter().setLastOpenedArchivePosition(homeWin.getArchiveAdapter().getCurrentOpenedArchivePosition());
			} 
		});

		alertDialog_overwriteWorkspace = builder.create();
	}

	AlertDialog createCloseMilabDialog(boolean showSaveAndClose)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_closeMilab_title))
		.setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), null)
		.setNeutralButton(getResources().getString(R.string.dialog_closeMilab_btn_close), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				m_ApplicationInClosingPhase = true;
				// Finishing waits while saves are pending. The progress dialog is shown instead
				// and m_ApplicationInClosingPhase marks the close as requested.
				if (m_logic.pendingSaves > 0)
				{
					createPendingSavesProgressDialog();
					m_PendingSavesProgressDialog.show();
					homeWin.changeRunBtnImageAndStateAccordingToMilabState();
				}
				else
				{
					cleanMilabAndThenFinish(true);
				}
			}
		});
		// The save option appears only when the caller asks for it.
		if (showSaveAndClose)
		{
			builder.setPositiveButton(getResources().getString(R.string.dialog_closeMilab_btn_saveAndclose), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// A new save starts only when no save is pending. Otherwise the same progress
					// dialog is used to wait.
					if (m_logic.pendingSaves == 0)
					{
						m_logic.SerializeExperiment(enSerializeExpFrom.e_close_milab_dialog);
					}
					else
					{
						createPendingSavesProgressDialog();
						m_PendingSavesProgressDialog.show();
						homeWin.changeRunBtnImageAndStateAccordingToMilabState();
					}
				}
			});
		}
		return builder.create();
	}

	void createDeleteWorkspaceDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_delete_workspace_title))
		.setMessage(getResources().getString(R.string.dialog_delete_workspace_text))
		.setNegativeButton(getResources().getString(R.string.dialog_cancel_btn), null)
		.setNeutralButton(getResources().getString(R.string.dialog_delete_workspace_clean_btn), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				deleteWorkspace();
				homeWin.initArchiveListView();
				deleteLastVideos();
			}
		})
		.setPositiveButton(getResources().getString(R.string.dialog_delete_workspace_save_btn), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				m_logic.SerializeExperiment(enSerializeExpFrom.e_delete_workspace_dialog);
			}
		});
		alertDialog_deleteWorkspace = builder.create();
	}

	void createDeleteFileDialog()
	{
		String cancelText = getResources().getString(R.string.dialog_cancel_btn);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_delete_file_title);
		builder.setNegativeButton(cancelText, null);
		builder.setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				int indexOfFileOnList = homeWin.indexOfFileOnList(homeWin.getLastClickedExperimentName());
				boolean isOnSd = homeWin.IsItemOnSd(indexOfFileOnList);
				Toast toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
				TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
				boolean deleted;
				if (isOnSd)
				{
					// Files on SD are deleted from the external folder. Internal experiments also
					// have their .mib file removed, and that result is ignored.
					deleted = CLogic.deleteExternalExperimentFiles(CDataManager.filesExternallFolderPath, homeWin.getLastClickedExperimentName());
				}
				else
				{
					CLogic.deleteInternalFile(homeWin.getLastClickedExperimentName() + ".mib");
					deleted = CLogic.deleteInternalExperimentFiles(homeWin.getLastClickedExperimentName());
				}
				// Only the experiment-files result decides the toast and whether the workspace is
				// cleared.
				if (deleted)
				{
					homeWin.fillArchiveList(true, null);
					toastText.setText(R.string.toast_delete_file_confirmation);
					// -16711936 is ARGB 0xFF00FF00.
					toastText.setTextColor(-16711936);	// green
					toast.show();
					deleteWorkspace();
				}
				else
				{
					toastText.setText(R.string.toast_delete_file_failed);
					// -65536 is ARGB 0xFFFF0000.
					toastText.setTextColor(-65536);	// red
					toast.show();
				}
			}
		});
		// Not cancelable, so the dialog closes only through its buttons.
		builder.setCancelable(false);
		alertDialog_deleteFile = builder.create();
	}

	void createTriggerDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService("layout_inflater");
		builder.setTitle(R.string.dialog_trigger_title)
		.setMessage(getResources().getString(R.string.dialog_trigger_body))
		.setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.dialog_Ok_btn), null);
		// Dismissing with back or outside touch stops the experiment. The OK button does not.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				m_logic.StopExperiment();
			}
		});
		alertDialog_trigger = builder.create();
	}

	public void createMapOptionsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNeutralButton(R.string.dialog_cancel_btn, null);
		alertDialog_mapOptions = builder.create();
		View view = ((LayoutInflater) getApplicationContext().getSystemService("layout_inflater")).inflate(R.layout.dialog_map_options, null);
		alertDialog_mapOptions.setView(view, 0, 0, 0, 0);
		((TextView) view.findViewById(R.id.tv_optionHeader)).setText(R.string.dialog_mapOptions_title);

		Button btnRegular = (Button) view.findViewById(R.id.btn_mapOption_regular);
		btnRegular.setText(R.string.dialog_mapOptions_optionRegular);
		btnRegular.setOnClickListener(this);
		CheckBox cbRegular = (CheckBox) view.findViewById(R.id.cb_mapOption_regular);
		// Regular starts checked and the other map types unchecked. Clicks are handled by this
		// activity's onClick.
		cbRegular.setChecked(true);
		cbRegular.setOnClickListener(this);

		Button btnSatellite = (Button) view.findViewById(R.id.btn_mapOption_satellite);
		btnSatellite.setText(R.string.dialog_mapOptions_optionSatellite);
		btnSatellite.setOnClickListener(this);
		CheckBox cbSatellite = (CheckBox) view.findViewById(R.id.cb_mapOption_satellite);
		cbSatellite.setChecked(false);
		cbSatellite.setOnClickListener(this);

		Button btnHybrid = (Button) view.findViewById(R.id.btn_mapOption_hybrid);
		btnHybrid.setText(R.string.dialog_mapOptions_optionHybrid);
		btnHybrid.setOnClickListener(this);
		CheckBox cbHybrid = (CheckBox) view.findViewById(R.id.cb_mapOption_hybrid);
		cbHybrid.setChecked(false);
		cbHybrid.setOnClickListener(this);

		Button btnTerrain = (Button) view.findViewById(R.id.btn_mapOption_terrain);
		btnTerrain.setText(R.string.dialog_mapOptions_optionTerrain);
		btnTerrain.setOnClickListener(this);
		CheckBox cbTerrain = (CheckBox) view.findViewById(R.id.cb_mapOption_terrain);
		cbTerrain.setChecked(false);
		cbTerrain.setOnClickListener(this);

		Button btnCenterOnRoute = (Button) view.findViewById(R.id.btn_centerOnRoute);
		btnCenterOnRoute.setText(R.string.dialog_mapOptions_optionCenterOnRoute);
		btnCenterOnRoute.setOnClickListener(this);
	}

	/**
	 * Restores the full main width for the current home-window state. Every child is hidden except
	 * the dummy anchor, which is kept at size 0.
	 */
	private void hideRightPanel()
	{
		ViewGroup mainView = (ViewGroup) findViewById(R.id.rl_mainView);
		m_rightPanel.setVisibility(View.GONE);
		for (int i = 0; i < m_rightPanel.getChildCount(); i++)
		{
			View child = m_rightPanel.getChildAt(i);
			if (child != rightPanel_dummyAnchorView)
			{
				child.setVisibility(View.GONE);
			}
			else
			{
				setSizeOnView(child, 0, 0);
			}
		}
		if (homeWindow.getVisibility() == View.VISIBLE)
		{
			setSizeOnView(mainView, (int) mainWinWidth_HomeVisible, -1);
			setSizeOnView(mainView.getChildAt(0), (int) mainWinWidth_HomeVisible, -1);
		}
		else
		{
			setSizeOnView(mainView, (int) mainWinWidth_HomeNotVisible, -1);
			setSizeOnView(mainView.getChildAt(0), (int) mainWinWidth_HomeNotVisible, -1);
		}
		// After hiding, the anchor is the only entry in the visible-views list.
		list_rightPanelVisibileViews.clear();
		list_rightPanelVisibileViews.add(rightPanel_dummyAnchorView);
	}

	/**
	 * Only resizes the main view and shows the container. The children's visibility is left to the
	 * caller.
	 */
	private int showRightPanel()
	{
		ViewGroup mainView = (ViewGroup) findViewById(R.id.rl_mainView);
		if (homeWindow.getVisibility() == View.VISIBLE)
		{
			// The main view shrinks by the panel width. Example: 1200 with home visible and a 300
			// panel gives 900.
			setSizeOnView(mainView, (int) (mainWinWidth_HomeVisible - rightPanelWidth), -1);
			setSizeOnView(mainView.getChildAt(0), (int) (mainWinWidth_HomeVisible - rightPanelWidth), -1);
		}
		else
		{
			setSizeOnView(mainView, (int) (mainWinWidth_HomeNotVisible - rightPanelWidth), -1);
			setSizeOnView(mainView.getChildAt(0), (int) (mainWinWidth_HomeNotVisible - rightPanelWidth), -1);
		}
		m_rightPanel.setVisibility(View.VISIBLE);
		return rightPanelWidth;
	}

	void onViewLongClicked(View view)
	{
		dragDropStartObjectId = view.getId();
		// The 2-pixel padding marks the view being dragged. Only this variant attaches the touch
		// listener that drives the drop.
		view.setPadding(2, 2, 2, 2);
		view.invalidate();
		view.setOnTouchListener(this);
	}

	public void onTableLongClicked()
	{
		// These variants record the drag source and mark it, but attach no touch listener.
		dragDropStartObjectId = R.id.rl_tableHolder;
		View view = findViewById(R.id.rl_tableHolder);
		view.setPadding(2, 2, 2, 2);
		view.invalidate();
	}

	public void onGpsLongClicked()
	{
		dragDropStartObjectId = R.id.rl_gpsHolder;
		View view = findViewById(R.id.rl_gpsHolder);
		view.setPadding(2, 2, 2, 2);
		view.invalidate();
	}

	public void onGraphLongClicked()
	{
		dragDropStartObjectId = R.id.rl_graphHolder;
		m_graphHolder.setPadding(2, 2, 2, 2);
		m_graphHolder.invalidate();
	}

	public void onNotesLongClicked()
	{
		dragDropStartObjectId = R.id.rl_notesHolder;
		m_notesHolder.setPadding(2, 2, 2, 2);
		m_notesHolder.invalidate();
	}

	@Override
	public void onBackPressed()
	{
		// Save-and-close is offered only if the workspace changed since the last snapshot.
		createCloseMilabDialog(CDataManager.getInstance(m_logic).isWorkspaceDataChangedSinceLastSnapshot()).show();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.d("__WAKEUP__", TAG + " --- onNewIntent .........");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("__WAKEUP__", TAG + " --- onResume .........");
		// The wake lock is held only while resumed and is released in onPause.
		if (wakeLock != null)
		{
			Log.d("__WAKEUP__", TAG + " --- acquire .........");
			wakeLock.acquire();
		}
		if (m_videoSync != null)
		{
			m_videoSync.onResumeActivity();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// alertDialog_readTimeout must already be created before the activity restarts.
		if (alertDialog_readTimeout.isShowing())
		{
			alertDialog_readTimeout.hide();
		}
		// Reconnects only when a handler exists, nothing is connected, and permissions are
		// granted. Auto-reconnect is cleared first.
		if (LabmatesHandler.getInstance() != null
				&& LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithNone
				&& LabmatesHandler.getInstance().hasPermissions())
		{
			mShouldAutoReconnect = false;
			reconnect();
		}
		if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
		{
			mGpsView.enableMapActivity(true);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_videoSync != null)
		{
			m_videoSync.onPauseActivity();
		}
		Log.d("__WAKEUP__", TAG + " --- onPause .........");
		// release() is called only if held, since releasing an unheld lock throws.
		if (wakeLock != null && wakeLock.isHeld())
		{
			Log.d("__WAKEUP__", TAG + " --- wakeLock .........");
			wakeLock.release();
		}
		// The reconnect counter starts over after each pause.
		RECONNECT_COUNT = 0;
	}

	public void setWidthOfPlayLayout()
	{
		RelativeLayout wholeWindowLayout = (RelativeLayout) findViewById(R.id.wholeWindow);
		final LinearLayout llv_play = (LinearLayout) findViewById(R.id.llv_play);
		final LinearLayout homeWindowAndArchiveIconAndlegendIcon = (LinearLayout) findViewById(R.id.homeWindowAndArchiveIconAndlegendIcon);
		// measure after layout, so the widths are known
		wholeWindowLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				int measuredWidth = homeWindowAndArchiveIconAndlegendIcon.getMeasuredWidth();
				// -1 means the width has not been computed yet.
				if (me_ExpNameContainerWidth == -1)
				{
					// Computed only on the first run and cached; later calls reuse it even if the
					// layouts change size. Example: a measured width of 800 and a play bar of 300
					// give 800 - 300 + 40 = 540, and a current container width of 500 makes the
					// result 540.
					me_ExpNameContainerWidth = Math.max(measuredWidth - llv_play.getMeasuredWidth() + 40, expNameEditTextContainer.getMeasuredWidth());
				}
				ViewGroup.LayoutParams layoutParams = expNameEditTextContainer.getLayoutParams();
				layoutParams.width = me_ExpNameContainerWidth;
				expNameEditTextContainer.setLayoutParams(layoutParams);
			}
		});
	}

	private boolean deleteLastVideos()
	{
		// Returns false when no video folder was recorded.
		return VideoSync.m_folderName != null
				&& CLogic.deleteExternalExperimentFiles(CDataManager.filesExternallFolderPath, VideoSync.m_folderName);
	}

	void cleanMilabAndThenFinish(boolean exitDfu)
	{
		// Without the graph window nothing is stopped or released and the activity stays open.
		if (GetGraphWindow()==null)
			return;
		m_logic.stopInternalSensorsTimer();
		GetGraphWindow().stopUpdateTimer();
		// Queued handler messages with this code are dropped so none is handled while the app is
		// shutting down.
		mHandler.removeMessages(33);
		m_logic.saveSensorList(CMainWindow.this);

		if (m_GoogleMapsStatus == ConnectionResult.SUCCESS && getGpsWindow()!=null)
		{
			getGpsWindow().enableMapActivity(false);
		}

		// Over BLE the connection close is given 5000 ms to finish before teardown. mIsClosingApp
		// stays true for that whole window.
		if (LabmatesHandler.getInstance().getConnectionType()==EnumConnectionType.eConnectedWithBle)
		{
			mIsClosingApp = true;
			LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false, false);
			mCleanMiLabTimer.cancel();
			// A cancelled java.util.Timer cannot schedule new tasks, so a fresh one replaces it.
			mCleanMiLabTimer = new Timer();
			Timer t1 = new Timer();
			t1.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					mIsClosingApp = false;
					releaseClasses();
					finishAffinity();
					// Killing the process also clears every static instance, so nothing survives a
					// relaunch.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 5000);
		}
		else
		{
			LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false, false);
			releaseClasses();
			// DFU exit is only requested on the non-BLE path. The BLE path ignores exitDfu.
			if (exitDfu)
			{
				LabmatesHandler.getInstance().exitDfuMode();
			}
			finishAndRemoveTask();
		}
	}
	//this method will clean static classes. this will clean instances from memory even if MainWindow is being re-created. otherwise
	//those instances will still occupy memory and those milab instances will still be running in the background and will do
	//unnecessary work.
	protected void releaseClasses()
	{
		// Videos are deleted before the views and singletons are released.
		deleteLastVideos();
		releaseViews();
		CLogic.release();
		CDataManager.release();
		CBlackBoxHandler.release();
		CTriggerInfo.release();
        LabmatesHandler.release();
	}

	@Override
	protected void onDestroy()
	{
		// Map activity is disabled only when Play services reported SUCCESS and the view exists.
		if (m_GoogleMapsStatus == ConnectionResult.SUCCESS)
		{
			if (mGpsView!=null)
			{
				mGpsView.enableMapActivity(false);
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		// Exceptions from the framework save are printed and swallowed, so state may go unsaved
		// without a crash.
		try
		{
		super.onSaveInstanceState(outState);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns null when the field or its text is missing, never an empty default.
	 */
	public String getExperimentNameEditTextStr()
	{
		String expNameeditText = null;
		if (experimentNameEditText!=null)
		{
			Editable expName = experimentNameEditText.getText();
			if (expName!=null)
			{	
				expNameeditText = expName.toString();
			}
		}		
		return expNameeditText;
	}
}
