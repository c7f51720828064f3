package fourier.milab;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.InternalHeartRateV2;
import com.talvatra.lab_mate.LabmatesHandler;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity of the app. It is the click and touch listener for the toolbar and panel icons,
 * and it builds its dialogs, views and logger listeners once in onCreate.
 */
public class CMainWindow
extends FragmentActivity
implements View.OnTouchListener, android.view.View.OnClickListener
{	
	/**
	 * Holds the application context, not the activity, so this static field keeps no activity
	 * alive.
	 */
	private static Context m_context = null;
	
	public  CLogic m_logic;
	public CHomeWindow homeWin;
	
	
	RelativeLayout mainView;
	
	/** Represents the whole views tree */
	private RelativeLayout wholeWindow;
	/* Represents the save, zip, etc' icons */
	private RelativeLayout toolBar;
	View taskBar;
	
	RelativeLayout m_rightPanel;
	/*  When a view is added to the right panel, it should be added here */
	private List<View> list_rightPanelVisibileViews = new ArrayList<View>();
	/* An anchor view that is used as a reference when new views are added to the the main window */
	RelativeLayout rightPanel_dummyAnchorView;
	private ViewGroup homeWindow;
	
	private LinearLayout m_llMeters;
	private CMeterView m_meterView1;
	private CMeterView m_meterView2;
	private CMeterView m_meterView3;
	private CMeterView m_meterView4;
	
	public Bitmap m_analogBitmap_center, m_analogBitmap_side;
	public int rightPanelWidth;

	private RelativeLayout m_videoSyncHolder;
	
	private RelativeLayout m_metersHolder, m_gpsHolder, m_tableHolder = null;
	private RelativeLayout m_graphHolder = null;
	private View mHomeAndArchiveView = null;
	public View mSensorsContainerView = null;
	public View mLegendContainerView = null, mPredictionContainerView =null, mArchiveDataView=null;
	private RelativeLayout m_notesHolder = null;
	private View m_predictionStartMsg = null;	// when the prediciton graph is visible and there are no data points, display a message describing what to do.
	
	/* A graph view for prediction */
	private PredictionGraphView m_predictionGraphView = null;
	private CGraphWindow m_graphView = null;
	
	public CTableView mTableView;
	public CNotesView mNotesView;

	public View m_GraphDrawer;
	public  View m_spinner;
	private ListView mListViewForDrawer;
	private View m_GraphDrawerBody;
	ImageView m_videoIcon;
	private ImageView m_GraphDrawerOpenCloseImage;
	protected AdapterFunctionsList mFunctionsAdapter = null;

	/* Toolbar icons */
	private ImageView saveIcon;
	private ImageView shareIcon;
	private ImageView clearWorkspaceIcon;
	

	private ImageView ExportExpIcon;
	private ImageView deleteExpIcon;
	private ImageView tableIcon;
	private ImageView metersIcon;
	private ImageView gpsIcon;
	private ImageView notesIcon;
	HorizontalScrollView hsv;
	private ImageView homeIcon;
	private ImageView graphIcon;
	private ImageView legendIcon;
	private ImageView btn_more_functions;
	private ImageView linearFitIcon;
	private ImageView derivativeIcon;
	private ImageView integralIcon;

	
	
	private TextView savePlusHolder;
	
	private AlertDialog alertDialog_savingFile;
	private AlertDialog alertDialog_comFailed;
	private AlertDialog alertDialog_archiveOpening;
	private AlertDialog alertDialog_reconnect;
	
	private TextView m_tv_device_name;
	
	int m_defaultTextSize;
	/**
	 * Static and replaced on every onCreate, so messages go to the most recently created activity.
	 */
	public static msgHandler mHandler;
	/**
	 * Set true only when the side analog bitmap was doubled in onCreate.
	 */
	boolean m_analogImageNeededRescaling;
	private RelativeLayout expNameEditTextContainer;
	private TextView experimentNameLabel;
	private EditText experimentNameEditText;
	/**
	 * Set to 8 in onCreate if adding the map fragment throws.
	 */
	int m_GoogleMapsStatus = 16;
	private LinearLayout m_expNameLabelAndHsvContainer;
		
	private ConnectionEvents mConnectionEvents;
	
	private int defaultMainPanelHeight; // the height of the main panel when initialized.
	
	/**
	 * Payload of the layout-change message: the view and its new width and height in pixels.
	 */
	private class viewAndContainerParams{
		final int containerWidth; final View v;
		final int containerHeight;
		 
		viewAndContainerParams(View _v, int cw, int ch, int cl, int ct){
			this.containerWidth = cw;
			this.containerHeight = ch;
			this.v = _v;
		}
	}
	
	/**
	 * Reasons passed to changeToolBarState; each selects how the toolbar icons are updated.
	 */
	enum en_toolBarStateChangeReason{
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
		e_plotVisibilityUpdated,
	}	
	
	
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy()).build());
		
		// Instance of this activity is also used as the listener object for handler messages.
		// All messages will be routed to handleMessage.
		mHandler = new msgHandler(this);
		
		m_context = getApplicationContext();
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_defaultTextSize = (int)getResources().getDimension(R.dimen.milab_default_homeview_text_size);
		// Must run before setContentView further down, because Android throws once content has
		// been added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		printDeviceWidthAndHeight();
		
		// The dialogs are not cancelable, so only their buttons close them.
		AlertDialog.Builder alertDialogBuilder1 = new AlertDialog.Builder(CMainWindow.this);
		alertDialogBuilder1.setTitle(R.string.dialog_open_archive_title);
        alertDialogBuilder1.setMessage(R.string.dialog_open_archive_message);
        
        String cancel = getResources().getString(R.string.dialog_cancel_btn);
        
        alertDialogBuilder1.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// m_logic is read when the button is clicked, not when the listener is built, so
				// the assignment further down is in place by then. Cancelling only reaches CLogic
				// while a deserialize task exists.
				if(m_logic.as_deserializeExperiment != null)
					m_logic.cancelDeserializeExperiment();
				dialog.cancel();
				Toast.makeText(getBaseContext(), R.string.dialog_open_archive_toast,
						Toast.LENGTH_SHORT).show();
			}
        });

		alertDialogBuilder1.setCancelable(false);
		alertDialog_archiveOpening = alertDialogBuilder1.create();
		
		AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(CMainWindow.this);
		alertDialogBuilder2.setTitle(R.string.dialog_save_file_title);
		alertDialogBuilder2.setMessage(R.string.dialog_save_file_message);

		alertDialogBuilder2.setNegativeButton(cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				// As with the archive dialog, the save is cancelled only while a serialize task
				// exists; the dialog closes and the toast shows either way.
				if(m_logic.as_serializeExperiment != null)
					m_logic.cancelSerializeExperiment();
				dialog.cancel();
				Toast.makeText(getBaseContext(), R.string.dialog_save_file_toast, Toast.LENGTH_SHORT).show();
			}
        });
		alertDialogBuilder2.setCancelable(false);
		alertDialog_savingFile = alertDialogBuilder2.create();

		AlertDialog.Builder comFailedBuilder = new AlertDialog.Builder(this);
		String failedMsg = getResources().getString(R.string.dialog_comFailed_title);
		comFailedBuilder.setTitle(failedMsg);
		
		comFailedBuilder
		.setCancelable(false)
		.setPositiveButton(R.string.dialog_open_archive_positive_button, 
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id) {
		         reconnect();				
			}
			
		})
		
		.setNegativeButton(cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog,int id) {
				refreshHomeWinSensorList();
				// alertDialog_reconnect is created later by createReconnectingDialog, hence the
				// null check.
				if(alertDialog_reconnect != null && alertDialog_reconnect.isShowing())
					alertDialog_reconnect.hide();
			}
		});
		alertDialog_comFailed = comFailedBuilder.create();
		
		// setMainWindow has to come before the folder calls and any
		// CDataManager.getInstance(m_logic) use below, which go through this CLogic instance.
		m_logic = CLogic.getInstance();
		m_logic.setMainWindow(this);
		
		
		int density = CMiLabDef.getProximateDensity(getDeviceDensity());
		
		mainViewFramelayout = new FrameLayout(getApplicationContext());
		setContentView(mainViewFramelayout);
		int layoutId;
		if(density == DisplayMetrics.DENSITY_HIGH ||
			density == DisplayMetrics.DENSITY_MEDIUM ||
			density == DisplayMetrics.DENSITY_TV ||
			density == DisplayMetrics.DENSITY_LOW ||
			density == DisplayMetrics.DENSITY_XHIGH){
			layoutId = R.layout.main_view;
		}else{
			layoutId = R.layout.main_view;
		}
		// Inflating with attachToRoot false and then adding the view gives it FrameLayout params
		// without attaching it twice.
		View view = getLayoutInflater().inflate(layoutId, mainViewFramelayout, false);
		mainViewFramelayout.addView(view);
				
		experimentNameLabel = (TextView)findViewById(R.id.experimentNameLabel);
		hsv = (HorizontalScrollView)findViewById(R.id.hsv);
		wholeWindow = (RelativeLayout)findViewById(R.id.wholeWindow);
		toolBar = (RelativeLayout)findViewById(R.id.toolBar);
		m_expNameLabelAndHsvContainer = (LinearLayout)findViewById(R.id.expNameLabelAndHsvContainer);
		mHomeAndArchiveView = findViewById(R.id.llv_homeAndArchive);
		mSensorsContainerView = findViewById(R.id.llv_sensors);
		mPredictionContainerView = findViewById(R.id.predictionContainer);
		mLegendContainerView = findViewById(R.id.legendContainer);
		mArchiveDataView  = findViewById(R.id.archiveView);
		m_graphHolder = (RelativeLayout)findViewById(R.id.rl_graphHolder);
		// The graph, prediction and start-message views are looked up inside rl_graphHolder, so
		// they must stay children of it in the layout.
		m_graphView = (CGraphWindow) m_graphHolder.findViewById(R.id.graphWindow);
		mListViewForDrawer = (ListView)findViewById(R.id.setupDrawerList);
		m_predictionGraphView = (PredictionGraphView)m_graphHolder.findViewById(R.id.predictionGraphView);
		
		m_predictionStartMsg = m_graphHolder.findViewById(R.id.rl_predictionStartMsg);
		m_metersHolder = (RelativeLayout)findViewById(R.id.rl_metersHolder);
		m_gpsHolder = (RelativeLayout)findViewById(R.id.rl_gpsHolder);
		m_videoSyncHolder = (RelativeLayout)findViewById(R.id.rl_videoHolder);
		
		m_notesHolder = (RelativeLayout)findViewById(R.id.rl_notesHolder);
		m_tableHolder = (RelativeLayout)findViewById(R.id.rl_tableHolder);
		
		
		
		// find the handles to the four views that display the value.
		m_llMeters = (LinearLayout) m_metersHolder.findViewById(R.id.ll_meters);
		// The four meters must stay children of ll_meters for these lookups to work.
		m_meterView1= (CMeterView) m_llMeters.findViewById(R.id.meterAnalogView);
		m_meterView2 = (CMeterView) m_llMeters.findViewById(R.id.meterBarView);
		m_meterView3 = (CMeterView) m_llMeters.findViewById(R.id.meterDigitalView);
		m_meterView4 = (CMeterView) m_llMeters.findViewById(R.id.meterSquareView);
		
		
		m_rightPanel = (RelativeLayout)findViewById(R.id.rightPanel);
		mainView = (RelativeLayout)findViewById(R.id.rl_mainView);
		rightPanel_dummyAnchorView = (RelativeLayout)findViewById(R.id.rl_bottom);
		homeWindow = (ViewGroup)findViewById(R.id.homeWindow);
		
		m_logic.createMilabSdCardFolder(); // make sure that the milab upper folder exists.
		m_logic.createMilabAttachmentsFolder();

		
		saveIcon = (ImageView)findViewById(R.id.saveIcon);
		shareIcon = (ImageView)findViewById(R.id.shareIcon);
		homeIcon = (ImageView)findViewById(R.id.launcherIcon);
		legendIcon = (ImageView)findViewById(R.id.legendIcon);
		graphIcon = (ImageView)findViewById(R.id.graphIcon);
		clearWorkspaceIcon = (ImageView)findViewById(R.id.clearWorkspaceIcon);
		savePlusHolder = (TextView)toolBar.findViewById(R.id.savePlusHolder);
		tableIcon = (ImageView)findViewById(R.id.tableIcon);
		metersIcon = (ImageView)findViewById(R.id.madIcon);
		taskBar = findViewById(R.id.taskBar);	
		gpsIcon = (ImageView)findViewById(R.id.gpsIcon);
		notesIcon = (ImageView)findViewById(R.id.notesIcon);
		btn_more_functions = (ImageView) findViewById(R.id.btn_more_functions);
		linearFitIcon = (ImageView) findViewById(R.id.func1);
		derivativeIcon = (ImageView) findViewById(R.id.func2);
		integralIcon = (ImageView) findViewById(R.id.func3);
		

		
		deleteExpIcon = (ImageView) findViewById(R.id.deleteExpIcon);
		ExportExpIcon = (ImageView) findViewById(R.id.exportExpIcon);
		
		expNameEditTextContainer = (RelativeLayout)findViewById(R.id.expNameContainer);
		experimentNameEditText = (EditText) findViewById(R.id.et_expName);
		m_GraphDrawer = findViewById(R.id.graphDrawerLayout);
		m_GraphDrawerBody = findViewById(R.id.graphDrawerBody);
		m_GraphDrawerOpenCloseImage = (ImageView) m_GraphDrawer.findViewById(R.id.graphDrawerArrow);
		m_tv_device_name = (TextView)findViewById(R.id.tv_device_name);
		
    	// By default, have the drawer up.
    	moveGraphDrawerXDelta(0);
    	// This reads the layout param, not the measured height, so graphDrawerBody needs a fixed
    	// layout_height; MATCH_PARENT (-1) or WRAP_CONTENT (-2) would shift the drawer by only 1
    	// or 2 px. A body height of 240 px shifts the drawer by -240.
    	int height = getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height;
    	moveGraphDrawerYDelta(-height);
		
		

		findViewById(R.id.archiveIcon).setOnClickListener(this);
		findViewById(R.id.openHomeIcon).setOnClickListener(this);
		findViewById(R.id.infoIcon).setOnClickListener(this);
		findViewById(R.id.helpIcon).setOnClickListener(this);
		findViewById(R.id.bluetoothConnectionStateImageView).setOnClickListener(this);
		findViewById(R.id.tv_device_name).setOnClickListener(this);
		findViewById(R.id.image_nova_air_battary).setOnClickListener(this);
		
		m_videoIcon = (ImageView)findViewById(R.id.videoSyncIcon);

		/* Set the buttons on the tool bar will be able to click */
		saveIcon.setOnClickListener(this);
		shareIcon.setOnClickListener(this);
		homeIcon.setOnClickListener(this);
		legendIcon.setOnClickListener(this);
		clearWorkspaceIcon.setOnClickListener(this);
		graphIcon.setOnClickListener(this);
		tableIcon.setOnClickListener(this);
		metersIcon.setOnClickListener(this);
		gpsIcon.setOnClickListener(this);
		m_videoIcon.setOnClickListener(this);
		notesIcon.setOnClickListener(this);
		
		btn_more_functions.setOnClickListener(this);
		linearFitIcon.setOnClickListener(this);
		derivativeIcon.setOnClickListener(this);
		integralIcon.setOnClickListener(this);
		
		deleteExpIcon.setOnClickListener(this);
		ExportExpIcon.setOnClickListener(this);
		
		/* Map fragment handling */
		if(isGoogleMapsInstalled())
		{
			try{
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				MapViewFragment mapViewFragment = new MapViewFragment();
				fragmentTransaction.add(m_gpsHolder.getId(), mapViewFragment, MapViewFragment.class.getName());
				// commitAllowingStateLoss means the commit does not throw if state is already
				// saved. Any exception while adding the map sets status 8 and hides the GPS icon.
				fragmentTransaction.commitAllowingStateLoss();
			} 
			catch (Exception e)
			{
				m_GoogleMapsStatus = 8;
				gpsIcon.setVisibility(View.GONE);
			}
		} else {
			// This prompt cannot be dismissed. Its only button opens the store page and finishes
			// this activity.
			AlertDialog.Builder mapAlertBuilder = new AlertDialog.Builder(this);
			String mapsNotInstalledMsg = "Install Google Maps";
			mapAlertBuilder.setMessage(mapsNotInstalledMsg);
			mapAlertBuilder.setCancelable(false);

			String installText = "Install";
			mapAlertBuilder.setPositiveButton(installText, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(
							"market://details?id=com.google.android.apps.maps"));
					startActivity(intent);
					finish();
				}
			});
			AlertDialog alertDialog = mapAlertBuilder.create();
			alertDialog.show();
		}
		
		experimentNameEditText.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				boolean isPredictionVisible = false;
				if(getPredictionGraphWindow().getGraphViewPredictionMode() == PredictionGraphViewStateEnum.VISIBLE)
					isPredictionVisible = true;
					
				// The toolbar flags a name change only when no multi-log fetch is running, the
				// prediction graph is hidden, the name differs from the last save and there is at
				// least one data folder.
				if(!CGraphWindow.sMultiLogIsRunningFetching && 
						!isPredictionVisible &&
						CDataManager.getInstance(m_logic).isWorkSpaceNameChangedSinceLastSave() && 
						CDataManager.getInstance(m_logic).getNumDataFolders()>0
						)
				{
					changeToolBarState(en_toolBarStateChangeReason.e_expNameChanged);	
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			} 

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) 
			{
			}			
		});
		
		setLayoutsToFillScreen();
							
		//	Images for Meters
		m_analogBitmap_center = ((BitmapDrawable)getResources().getDrawable(R.drawable.analog_center_dummy)).getBitmap();
		
		BitmapDrawable analogSideDrawable = (BitmapDrawable)getResources().getDrawable(R.drawable.analog_side_dummy);
		// defaultMainPanelHeight / 4 is integer division before the 0.5 factor: a height of 803
		// gives 200, then 100.0, so a side image shorter than 100 px gets doubled. If the height
		// is still 0 here the test is never true and the bitmap is used unscaled.
		if (analogSideDrawable.getIntrinsicHeight() < ((defaultMainPanelHeight/4) * 0.5)) {
			Bitmap analogSideBitmap = analogSideDrawable.getBitmap();
			// The last argument false picks nearest-neighbour scaling, so the doubled pixels stay
			// hard-edged.
			m_analogBitmap_side = Bitmap.createScaledBitmap(analogSideBitmap, analogSideDrawable.getIntrinsicWidth() * 2, analogSideDrawable.getIntrinsicHeight() * 2, false);
			m_analogImageNeededRescaling = true;
		} else {
			m_analogBitmap_side = ((BitmapDrawable)getResources().getDrawable(R.drawable.analog_side_dummy)).getBitmap();
		}
		
		showHomeWindow();

		// Set anchor view. First view
		list_rightPanelVisibileViews.add(rightPanel_dummyAnchorView);
			
		CFunctionsSetupDialog.getInstance(this).Init();
		
		ListView functionsList = (ListView) findViewById(R.id.functionsList);
		
		Resources res= getResources();															   
		
		String [] functionList_strings = new String[] {
					 res.getString(R.string.functionsList_CurveFit)  /*   0   */
					,res.getString(R.string.functionsList_Exponential) /*   1   */
					,res.getString(R.string.functionsList_Linear) /*   2   */
					,res.getString(R.string.functionsList_Polynomial) /*   3   */
					,res.getString(R.string.functionsList_Power) /*   4   */
					,res.getString(R.string.functionsList_MathematicalFunctions) /*   5   */
					,res.getString(R.string.functionsList_Absolute) /*   6   */
					,res.getString(R.string.functionsList_Add) /*   7   */
					,res.getString(R.string.functionsList_Derivative) /*   8   */
					,res.getString(R.string.functionsList_Divide) /*   9   */
					,res.getString(R.string.functionsList_Exp) /*   10   */
					,res.getString(R.string.functionsList_Integral) /*   11   */
					,res.getString(R.string.functionsList_Linear) /*   12   */
					,res.getString(R.string.functionsList_Ln) /*   13   */
					,res.getString(R.string.functionsList_Log_10) /*   14   */
					,res.getString(R.string.functionsList_Multiply) /*   15   */
					,res.getString(R.string.functionsList_Subtract) /*   16   */
					,res.getString(R.string.functionsList_Square) /*   17   */
					,res.getString(R.string.functionsList_Square_root) /*   18   */
					,res.getString(R.string.functionsList_Reciprocal) /*   19   */
					,res.getString(R.string.functionsList_TangentLine) /*   20   */
					,res.getString(R.string.functionsList_FourierTransform) /*   21   */
					,res.getString(R.string.functionsList_Statistics) /*   22   */
					,res.getString(R.string.functionsList_EquivalencePoint) /*   23   */
					,res.getString(R.string.functionsList_BloodPressure) /*   24   */
	    	  };
		
		// The position numbers passed below must match the indexes of functionList_strings;
		// inserting or removing a string shifts every later position.
		mFunctionsAdapter = new AdapterFunctionsList(this, R.layout.function_list_item, R.layout.function_list_item2,
				R.layout.function_list_item_header, functionList_strings);
		mFunctionsAdapter.addHeaderPosition(0); // Curve fit
		mFunctionsAdapter.addBtnLessPosition(1); // Exponential
		mFunctionsAdapter.addBtnLessPosition(2); // Linear
		mFunctionsAdapter.addBtnLessPosition(4); // Power
		mFunctionsAdapter.addHeaderPosition(5); // Mathematical functions
		mFunctionsAdapter.addOnePointPosition(20); // Tangent line
		mFunctionsAdapter.addBtnLessPosition(21); // Fourier transform
		mFunctionsAdapter.addBtnLessPosition(22); // Statistics
		mFunctionsAdapter.addBtnLessPosition(23); // Equivalence point
		mFunctionsAdapter.addBtnLessPosition(24); // Blood pressure
		functionsList.setAdapter(mFunctionsAdapter);
		
		/*
		 * hide the func icons on startup
		 */
		linearFitIcon.setVisibility(View.GONE);
		derivativeIcon.setVisibility(View.GONE);
		integralIcon.setVisibility(View.GONE);	
		

	    ArrayList<CTableView.ColumnTitle> listOfColumnDataModels = new ArrayList<CTableView.ColumnTitle>();
	    ArrayList<List<String>> rowData = new ArrayList<List<String>>();

	    GridView gv1 = (GridView) findViewById(R.id.gridViewList);
	    GridView gv2 = (GridView) findViewById(R.id.gridViewTitles);
		
		mTableView = new CTableView(this, gv1 ,gv2, listOfColumnDataModels, rowData);
		// Values in the table are shown with 3 decimals.
		mTableView.setAccuracy(3);
		// rightPanelWidth is read here, so it must be set before this line or the width is 0.
		mTableView.setTableWidth(rightPanelWidth);
		
		EditText et = (EditText) findViewById(R.id.et_notes);
		mNotesView = new CNotesView(this,et);
		
		VideoSync.createInstance(this);
		
		createSaveDataDialog();
		
		createDeleteWorkspaceDialog();
		
		createDeleteFileDialog();
		
		// Delete starts disabled and export enabled before the startup toolbar state is applied.
		deleteExpIcon.setEnabled(false);
		ExportExpIcon.setEnabled(true);
		changeToolBarState(en_toolBarStateChangeReason.e_toolBarOnStartUp);
		
		createRunDisabledInfoDialog();
		
		createReadTimOutDialog();
		
		expDidNotFinishDialog();
		
		createReconnectingDialog();
		
		createExportFileDialog();
		
		createFileOverrideDialog();
		
		createTriggerDialog();
		
		createUsbPortErrorDialog();
		
		m_spinner = findViewById(R.id.rlv_homeSpinnerContainer);
		
		findViewById(R.id.et_notes).setFocusable(true);
		findViewById(R.id.et_notes).setFocusableInTouchMode(true);

		// The handler was created on the main thread, so message 33 is queued and handled only
		// after onCreate returns and the views above exist.
		mHandler.sendEmptyMessage(33);
		
		
		createAdjustingGraphProgressDialog();
			
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);

		setInitaialRateDurationSamplesOfSetup();

		
		
		findViewById(R.id.sufraceViewAndImageView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The message is posted only when the bounds really changed. Repeated layout
				// passes with the same bounds post nothing.
				boolean layoutChanged = !(left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom);
				if(layoutChanged){
					Log.e("video","myOnLayoutChange");
					Message msg = Message.obtain();
					msg.what = 89;
					// The container size is taken from the new bounds: left 100 and right 740 give
					// a width of 640.
					msg.obj = new viewAndContainerParams(v, right - left, bottom - top, 0, 0);
					mHandler.sendMessage(msg);
				}					
			}
			
		});
		
		mConnectionEvents = new ConnectionEvents();
		// createInstance must come before any getInstance call. Listeners are always updated, but
		// registered as event listeners only when nothing is connected yet.
		LabmatesHandler.createInstance(getApplicationContext());
		LabmatesHandler.getInstance().updateLabmateConnectionListeners(
			mConnectionEvents, CLogic.getInstance().createBlackBoxLogger().getLoggerEvents());
		
		if(LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithNone)
			LabmatesHandler.getInstance().registerEventsListener(
				mConnectionEvents, CLogic.getInstance().createBlackBoxLogger().getLoggerEvents());
		
		/*
		 * This is to open a file from an external application
		 */	
		Bundle constBundle = this.getIntent().getExtras();
		// An external app can pass an experiment name in the "exp_name" extra; without extras or
		// that key, startup proceeds normally.
		if(constBundle != null)
		{
			String name = constBundle.getString("exp_name");
			if(name != null)
			{
				   InitMilabWithExternalFile(name);
			}
				
		}
		
		/*
		 * Show preview
		 */
		SurfaceView preview = (SurfaceView)this.findViewById(R.id.preview);
		// The camera preview surface is handed to InternalHeartRateV2 after being made visible.
		preview.setVisibility(View.VISIBLE);
		InternalHeartRateV2.setSurfaceView(preview);
	
		
		homeWin.refreshSensorsList();
		
		initAfterLoggerConnection(LabmatesHandler.getInstance().getConnectionType(), false);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			try {
			    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
			    m.invoke(null);
			} catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	
	
	FrameLayout mainViewFramelayout;
	
	
	/**
	 * Static nested handler holding an explicit parent, so it carries no implicit outer reference.
	 * Every message is forwarded to the parent's handleMessage on the thread that created the
	 * handler.
	 */
	public static class msgHandler extends Handler{
		private CMainWindow parent;
		msgHandler(CMainWindow parent){this.parent = parent;}
	    @Override
	    public void handleMessage(Message msg){
	    	parent.handleMessage(msg);
	    }
	}


}
