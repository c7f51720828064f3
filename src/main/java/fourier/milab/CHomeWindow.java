/*
 * Runs the home panel that sets up and starts sensor experiments. It rebuilds the sensor list from
 * the first logger and the device's own sensors, and from the enabled sensors it derives the
 * offered sample rates, the longest allowed duration and whether play may run. It also keeps the
 * archive list of saved experiment files. The nested ExpSetupDialog has four tabs sharing one Go
 * listener, which stores the mode, rate, duration, trigger and X-axis choice that the play button
 * later reads. Play presses go through m_enStopPlayState, and
 * changeRunBtnImageAndStateAccordingToMilabState recomputes it after each change. Legend, run
 * buttons and archive sub-menus stay in step with the main window through its fields and numbered
 * messages posted to CMainWindow.mHandler.
 */
package fourier.milab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensorAdapterType;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;
import fourier.milab.labmate.CBlackBoxHandler;
import fourier.milab.numberPicker.NumberPickerHolder;
import fourier.milab.prediction.PredictionGraphPlot;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import fourier.milab.prediction.PredictionRecord;
import fourier.milab.prediction.SimplePredictionNamesAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Home screen state: the archive list, the sampling mode and play icon, the rate picker default,
 * and the meter rows built from the sensor list. Provides the UI of the home screen and the
 * control of it, and owns the experiment setup dialog and the trigger and X-axis selections the
 * dialog records.
 */
public class  CHomeWindow extends CMultiLabWindow
{
	/** indicates if refresh() was called */
    protected boolean mIsRefreshWasCalled=false;
	
	////////////////////////////////
	ImageView	m_playIcon,m_clockIcon;		
	private static final String TAG = "fourier.milab.CHomeWindow";
    /**
     * 25 Hz. Used by the last search step in changeRateNumberPickerDefaultValue; the per-sensor
     * step compares against CMiLabDef.DEFAULT_RATE instead. Also used when the rate picker has no
     * displayed values, and by CRateDuration until a rate is stored from the list.
     */
    public static final EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    /**
     * Starting point of getManualSamplingRate, which clamps it into the rate window of the enabled
     * sensors and the connection. It is also that method's answer when no LabmatesHandler instance
     * exists.
     */
    public static final EnumExperimentRate MANUAL_DEFAULT_RATE=EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    static final int MAX_NUM_TIMING_RUN_SAMPLES=10000;
    
    /**
     * Tab positions in the setup dialog. buildSetupDialog adds the auto, triggered, manual and
     * event tabs in this order, and the tab click handlers use the same indices 0 to 3.
     */
    static final int AUTO_SAMPLING_LOCATION=0;
	static final int TRIGGERED_SAMPLING_LOCATION=1;
	static final int MANUAL_SAMPLING_LOCATION=2;
	static final int EVENT_BASED_TIME_LOCATION=3;
	/**
	 * Full graph drawer height and drawer body height in dp. onclick writes the same 400 and 330
	 * as literals and subtracts 32 for each list row below six.
	 */
	static final int LAYOUT_DRAWER_HEIGHT = 400;
	static final int LAYOUT_DRAWER_BODY_HEIGHT = 330;

	/**
	 * Logger sample counts that fillExpDurationSpinnerItems turns into whole-second durations for
	 * a rate. For example, 500 samples at 25 per second gives 20 seconds.
	 */
	private static final int[] labmateNumSamplesArray = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 15000,
			20000, 30000, 40000, 50000, 100000};

	////////////////////////////////////
	private enConfigurationMode  m_lastConfigurationMode= enConfigurationMode.e_autoSampling ;
	
	/**
	 * Play button state read by onStopPlayClicked and the manual-sampling touch handlers. e_stop
	 * is ready to run, e_play is recording, e_predict shows the prediction graph before the run,
	 * and e_disabled only shows the reason dialog. s_stopPending is the manual phase entered by
	 * startManualSamplingStopPendingPhase; a release before message 95 turns it back into e_play.
	 */
	enum enStopPlayState
	{
		e_play,
		e_predict,
		e_stop,
		e_disabled,
		s_stopPending
	};
	
	/**
	 * The mode last confirmed with Go. It picks the play icon, the rate source in
	 * getExperimentRate and the run command in onPlayClicked. e_autoSamplingPrediction is auto
	 * sampling that first shows the prediction graph.
	 */
	public enum enConfigurationMode 
	{
		e_autoSampling,
		e_triggering,
		e_manualSampling,
		e_event_based_time_measuring, 
		e_autoSamplingPrediction ,
	};
	
	/**
	 * One row per sensor on the home screen: logger sensors first in logger order, then the CPU
	 * temperature row when the device has one. refreshSensorsList clears and refills this same
	 * list object, so other holders of it see the change.
	 */
	public ArrayList<SensorNameAndStatus>  m_sensorsList;
	/**
	 * Set by refillSensorsListView. disableVideoView goes through it, so refillSensorsListView
	 * must run first.
	 */
	CSimpleSensorsNamesAdapter 	sensorsListAdapter;	
	/**
	 * Also set by refillSensorsListView; notifySensorsListChange reads its adapter.
	 */
	ListView sensorsListView;
	/**
	 * Static, so the X-axis choice outlives this window. refreshSensorsList rewrites its sensor
	 * index when the list is rebuilt, or clears it when its sensor is gone.
	 */
	private static SensorSpinnerInfo  m_lastChosenXaxisMeasurement ;
	/**
	 * Trigger sensor name chosen at the last triggered Go. The trigger tab reselects it by name
	 * when the tab is opened again, but only if that name is still offered.
	 */
	private String m_lastChosenTriggerStr=null;
	/**
	 * Position of the chosen X axis in m_ExperimentParticipatingViews, or -1 for the spinner's
	 * default axis (Time in auto mode, Sample number in manual mode).
	 */
	private static int m_lastChosenXaxisMeasurementPlotIndex=-1;
	/**
	 * The hosting activity. init casts the constructor's context to it, so this view can only be
	 * created inside a CMainWindow.
	 */
	CMainWindow m_mainWindow;
	/**
	 * Shared text size for run buttons. createNewRadioBtn only ever lowers it, so once one button
	 * needed smaller text, every later button starts from that smaller size.
	 */
	float currentTextSize=getResources().getDimension(R.dimen.milab_default_text_size);
	/**
	 * Enabled sensors whose parameters allow triggering, in sensor list order, rebuilt by
	 * onSensorsSettingsClicked. Its positions match the trigger name spinner, and Go relies on
	 * that to map the selected position back to a sensor.
	 */
	ArrayList<SensorSpinnerInfo>  m_sensorsThatHaveTrigger=new ArrayList<SensorSpinnerInfo> ();
	/**
	 * Indexed by X-axis spinner position minus one, because the spinner's first entry is the
	 * default axis and has no entry here: sensor i appears at spinner position i + 1.
	 */
	ArrayList<SensorSpinnerInfo>  m_ExperimentParticipatingViews=new ArrayList<SensorSpinnerInfo> ();		
	ListView	m_sensorsListView;
	TextView 	m_sensorLabel;
	/**
	 * Set when a search starts filtering. It is cleared only when the search text becomes empty
	 * again (see initAndBind).
	 */
	boolean 	archiveFilteringInProgress=false;
	ViewGroup lastRemovedSubMenu=null;		
	/**
	 * The archive ListView. getArchiveAdapter casts its adapter, so it must hold a CArchiveAdapter
	 * before any archive method runs.
	 */
	ListView  m_archiveList;
	/**
	 * holds all archive files names.
	 */
	private ArrayList<String> 			m_archiveFileNames 		= new ArrayList<String>();			
	/**
	 * holds for each archive file whether it is on the SD card.
	 */
	private ArrayList<Boolean> 			m_archiveIsItemOnSD		= new ArrayList<Boolean>();
	int textlength=0;
	
	SearchView m_ArchiveSearchView;
	/**
	 * One legend entry per data branch, matched by branch key. Key -2 marks the camera record,
	 * which several legend counts skip.
	 */
	static class CLegendRecord implements Serializable
	{
		int m_branchKey=-1;
		boolean m_isEnabled;
		int m_plotColor;
		
		CLegendRecord(int key , int color , boolean isEnabled )
		{
			m_branchKey=key;
			m_isEnabled=isEnabled;
			m_plotColor=color;
		}
	};
	
	/**
	 * Created in init. Its order is the legend display order, so helpers such as
	 * getSecondEnabledLegend count enabled records in this order.
	 */
	public ArrayList<CLegendRecord>    legendList=null;
	/**
	 * Prediction lines added by addPredictionLineItem, in insertion order.
	 */
	public ArrayList<PredictionRecord> predictionList;
	
    public ListView	mLegendListView;
    public ListView mPredictionListView;
    
    /**
     * Recreated each time setDataMembers runs, which also sets the new adapter on mLegendListView;
     * a reference to an older adapter no longer drives the list.
     */
    CSimpleLegendNamesAdapter  mLegendListAdapter;
    SimplePredictionNamesAdapter mPredictionListAdapter;
    
	/**
	 * Starts disabled until changeRunBtnImageAndStateAccordingToMilabState finds a reason to
	 * enable play. Pressing run only shows the disabled alert until the state leaves e_disabled.
	 */
	private enStopPlayState	m_enStopPlayState	= enStopPlayState.e_disabled;	
	/**
	 * Counts runs started from this window. prepareGUIBeforeRun increments it before adding the
	 * run's button, and clearRadioButtonsInMainWindow resets it to 0.
	 */
	int m_runsNum=0;	
	ArrayList<SensorNameAndStatus>  deviceInternalSensorList= new ArrayList<SensorNameAndStatus> (); //phone sensors data
	/**
	 * The frame animation started by startExperimentAnimationBtn, kept so
	 * stopExperimentAnimationBtn stops the same drawable.
	 */
	AnimationDrawable btnStopAnimation;
	/**
	 * Built once by createCancelPredictionDialog. It is shown when the prediction switch is turned
	 * off while the prediction graph is visible.
	 */
	private AlertDialog alertDialog_cancelPrediction;
	/**
	 * Interval of the rate in use, taken by onPlayClicked when a run starts.
	 */
	CLogic.ExperimentInterval currentExpInter;
	/**
	 * Time in ms of the last accepted play press. onStopPlayClicked ignores any press less than
	 * 1000 ms after it.
	 */
	long lastPressedTime=0;
	/**
	 * Dialog for typing one manual sample value. Its entered flag gates manual sample insertion in
	 * handleManualSamplingPlayButtonPressed.
	 */
	public ManualSampleAddNew m_ManualSampleAddNewDialog;
	/**
	 * Created and built in init before anything else reads its views. Most setup state (rate,
	 * duration, trigger, X axis) is read back from it.
	 */
	public ExpSetupDialog m_expSetupDialog;
	
	AttributeSet m_attrs = null;
	/**
	 * The size of the home window, taken in setDataMembers.
	 */
	int m_width, m_height;
	
  	boolean addViewOnce = false;
  	/**
  	 * Id of the run button shown as pressed, or -1 until one is pressed. Buttons take their id
  	 * from their position, so this is also the run's index.
  	 */
  	int lastPressedRadioButtonPostion = -1;
  	/**
  	 * Duration choices built by fillExpDurationSpinnerItems, shortest first, each as the whole
  	 * seconds followed by the seconds text.
  	 */
  	ArrayList<String> m_timeItems = new ArrayList<String>();
  	/**
  	 * Contents of the experiment rate number picker: shared rate labels for both rate pickers.
  	 * The picker value is the list position.
  	 */
  	ArrayList<String> m_rateItems = new ArrayList<String>();
  	
    /**
     * All three constructors end in init, which needs the context to be the CMainWindow.
     */
    public CHomeWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_attrs = attrs;
        init(context);
    }
  	
    public CHomeWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_attrs = attrs;
        init(context);
    }
    public CHomeWindow(Context context) 
    {
        super(context);
        init(context);
    }
	
    
	
	/**
	 * Stores both halves of the X-axis choice together. Go passes the participating view and its
	 * position, or null and -1 for the default axis.
	 */
	public static void setChosenXaxisMeasurementAndIndex(SensorSpinnerInfo timeOrSensor , int chosenIndex)
	{
		m_lastChosenXaxisMeasurement=timeOrSensor;
		m_lastChosenXaxisMeasurementPlotIndex=chosenIndex;
	}
	///////////////////////////////////////////////
	public static SensorSpinnerInfo getChosenXaxisMeasurement()
	{
		return(m_lastChosenXaxisMeasurement);
	}
	///////////////////////////////////////////////
	public static int getChosenXaxisMeasurementPlotIndex()
	{
		return(m_lastChosenXaxisMeasurementPlotIndex);
	}
	///////////////////////////////////////////////
	public static void setChosenXaxisMeasurementPlotIndex(int index)
	{
		m_lastChosenXaxisMeasurementPlotIndex=index;
	}
	///////////////////////////////////////////////
	public boolean timingTriggerEnabledButWrongParticipatingSensor()
	{
		if (m_lastConfigurationMode!=enConfigurationMode.e_event_based_time_measuring)
			return(false);
		
		short sensorsWithPhotoGates=0;
		for (int i=0; i< m_sensorsList.size(); i++)
		{
			SensorNameAndStatus sensor=m_sensorsList.get(i);
			if (sensor.m_isEnabled==true)
			{
				if (isPhotogateSensor(sensor.m_userSensorId)==false)
				{
					return(true);
				}
				else
					sensorsWithPhotoGates++;
			}
		}
        // Zero enabled sensors also reaches here and gives true.
        if (sensorsWithPhotoGates==1 || sensorsWithPhotoGates==2)
        	return(false);
        else
        	return(true);
	}
	///////////////////////////////////////////////
	static boolean isPhotogateSensor(EnumSensors sensor)
	{
        if (sensor== EnumSensors.DT_PHOTOGATE || sensor== EnumSensors.EN_DT_PHOTOGATE || sensor== EnumSensors.EN_PHOTOGATE)
        	return(true);
        else
        	return(false);
	}
	///////////////////////////////////////////////
	public boolean shouldEnableEventBasedTab()
	{
    	short numOfPhotoGates=getNumOfPhotogates();
        boolean enableTab=((numOfPhotoGates==1) || (numOfPhotoGates==2));
        return(enableTab);
	}
	///////////////////////////////////////////////
	public short getNumOfPhotogates()
	{
		short sensorsWithPhotoGates=0;
		for (int i=0; i< m_sensorsList.size(); i++)
		{
			if (m_sensorsList.get(i).m_isEnabled==true)
			{
				if (isPhotogateSensor(m_sensorsList.get(i).m_userSensorId)==false)
				{
					return(0);
				}
				else
					sensorsWithPhotoGates++;
			}
		}
		return(sensorsWithPhotoGates);
	}
	///////////////////////////////////////////////
    public static String[] convertListStringToArray(List<String> liststr) {
    	String[] arr = new String[liststr.size()];
    	int i = 0;
    	for (String str : liststr){arr[i]= str;i++;}
      	return arr;
    }
	///////////////////////////////////////////////
	public static float RateInSamplesPerSecond(EnumExperimentRate rate)
	{
		switch (rate)
		{
		case RATE_CODE_10000_PER_SECOND:
			return(10000.0f);
		case RATE_CODE_100000_PER_SECOND:
			return(100000.0f);
		case RATE_CODE_50000_PER_SECOND:
			return(50000.0f);
		case RATE_CODE_1000_PER_SECOND:
			return(1000.0f);
		case RATE_CODE_100_PER_SECOND:
            return(100.0f);
		case RATE_CODE_50_PER_SECOND:
			return(50.0f);
		case RATE_CODE_25_PER_SECOND:
            return(25.0f);
		case RATE_CODE_10_PER_SECOND:
	        return(10.0f);
		case RATE_CODE_500_PER_SECOND:
			return(500.0f);
		case RATE_CODE_EVERY_10_SECONDS:
			return(0.1f);
		case RATE_CODE_EVERY_1_MINUTE:
			return((float)(1.0/60.0));
		case RATE_CODE_EVERY_10_MINUTES:
			return((float)(1.0/600.0));		
		case RATE_CODE_EVERY_1_HOUR:
			return((float)(1.0/3600.0));
		case RATE_CODE_EVERY_30_MINUTES:
			return((float)(1.0/1800.0));
		default:
			return(1.0f);
		}
	}
	///////////////////////////////////////////////
	 public boolean isSensorEnabled (EnumSensors sensor)
	 {
	      for (short i=0; i<m_sensorsList.size(); i++)
	      {
	    	  if (m_sensorsList.get(i).m_isEnabled== true)
	    	  {
	    		  if (m_sensorsList.get(i).m_userSensorId== sensor)
	    			  return(true);
	    	  }
	      }
	      return(false);
	 }
	 ///////////////////////////////////////////////
	 public void addLegendItem(int pos, CDataBranch branch, int color)
	 {
		 CLegendRecord legend=new CLegendRecord(branch.m_key,color,true);
		 legendList.add(pos, legend);
	     mLegendListAdapter.notifyDataSetChanged();
	 } 
	 ///////////////////////////////////////////////
	 public void addPredictionLineItem(String name, int color)
	 {
		 predictionList.add(new PredictionRecord(name, color));
		 refreshPredictionListAdapter();
		 mPredictionListAdapter.notifyDataSetChanged();
	 }
	 ///////////////////////////////////////////////
	 private void addMaxTimeRecord(EnumExperimentRate rate,int numOfSignals)
	 {
		 int res=getEnabledSensorsAmount();
		 // With no enabled sensor there is nothing to split the budget among, so no entry is
		 // added.
		 if(res==0) return;
		 double delayTime = 1000000.0/res;
		 int maxTime = 2;
		 switch (rate)
		 {
			 case RATE_CODE_100000_PER_SECOND:
			 {
				 int calculatedTime = (int) (delayTime / 100000.0);
				 // Example: one sensor at 100000 per second gives 10 seconds. Over Bluetooth that
				 // exceeds 2, so maxTime keeps its initial 2; over other connections the 10 is
				 // used.
				 if (LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBlueTooth && calculatedTime > 2)
					 break; // Bluetooth connection is limited to 2 seconds
				 maxTime = calculatedTime;
				 break;
			 }
			 case RATE_CODE_50000_PER_SECOND:
				 maxTime = (int) (delayTime / 50000.0);
				 break;
			 case RATE_CODE_10000_PER_SECOND:
				 maxTime = (int) (delayTime / 10000.0);
				 break;
			 default:
				 return;
		 }
		 String time = Integer.toString(maxTime)+ " " +getResources().getString(R.string.seconds);
		 // The entry is skipped when it equals the last choice already listed, e.g. when
		 // fillExpDurationSpinnerItems already produced the same number of seconds as its longest
		 // entry.
		 if(m_timeItems.size()>0)
		 {
			 if(m_timeItems.get(m_timeItems.size()-1).compareTo(time)!=0)
				 m_timeItems.add(time);	// add the maximum time to list
		 }
		 else m_timeItems.add(time);	// add the maximum time to list
	 }
	 ///////////////////////////////////////////////
	private Button createNewRadioBtn(LinearLayout radioBtnsContainer ) {
		Button rb = new Button(m_mainWindow);
		rb.setId(radioBtnsContainer.getChildCount());

		rb.setText(String.valueOf(radioBtnsContainer.getChildCount() + 1));

		rb.setGravity(Gravity.CENTER);
		rb.setSingleLine(true);
		rb.setPadding(0, 0, 0, 0);

		int layoutWidth = getResources().getDrawable(R.drawable.rb_pressed)
				.getIntrinsicWidth();

		Paint p = new Paint();
		p.setTextSize(currentTextSize);
		float zoom = getContext().getResources().getDisplayMetrics().density;
		float strHeight = CMiLabDef.StringHeight(p, "55") * zoom;
		float strLength = CMiLabDef.StringWidth(p, "55") * zoom;
		// The limit is a third of the drawable's width, applied to both the height and the width
		// of the sample label.
		int allowdLength = (int) (layoutWidth * .33);
		// shrink the text until the label fits into a third of the button width
		while (strHeight > allowdLength || strLength > allowdLength) {
			currentTextSize -= 0.5;
			p.setTextSize(currentTextSize);
			strHeight = CMiLabDef.StringHeight(p, "55") * zoom;
			strLength = CMiLabDef.StringWidth(p, "55") * zoom;
		}
		rb.setTextSize(currentTextSize);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				layoutWidth,
				getResources().getDrawable(R.drawable.rb_pressed)
						.getIntrinsicHeight());
		rb.setLayoutParams(params);

		return rb;
	}
	///////////////
	void addNewRadioBtnToArchiveSubMenu(LinearLayout runsImageView) {

		Button bt = createNewRadioBtn(runsImageView);
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				archiveRadioButtonClick(v.getId(),false);
			}
		});

		runsImageView.addView(bt);

		// After a 100 ms delay, scrolls the run strip to its right end so the button just added,
		// which is last, comes into view.
		postDelayed(new Runnable() { 
			public void run() { 
				HorizontalScrollView hscroll=(HorizontalScrollView)m_mainWindow.findViewById(R.id.hsv);
				hscroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT); 
			} },100);  
	}
		/**
		 * Makes run viewId the current data folder and shows it. This highlights its button,
		 * refreshes the open archive item's sensor names and values, adds the run to the graph and
		 * table, posts the GPS message and syncs the video view. Pressing the run that is already
		 * selected only shows a toast, unless ignorePressedTwiceCheck is true.
		 */
		protected void archiveRadioButtonClick(int viewId,
				boolean ignorePressedTwiceCheck) {
			if (lastPressedRadioButtonPostion != viewId || ignorePressedTwiceCheck == true) {
				CDataFolder currentDataFolder;
				setOnlyThisButtonAsPressed(viewId,
						R.drawable.rb_normal, R.drawable.rb_pressed);
				// Run buttons are numbered from 0 in run order, so the button id is the data
				// folder index.
				currentDataFolder = m_mainWindow.m_logic.m_dataManager
						.getDataFolder(viewId); // remember to get the right
												// datafolder by index
				m_mainWindow.m_logic.m_dataManager
						.setCurrentDataFolder(currentDataFolder);
				if (currentDataFolder != null) {
					ViewGroup currentOpenedArchiveView = getArchiveAdapter()
							.getcurrentOpendArchiveView();
					// With no archive item open, this returns before the graph, table, map and
					// video updates and before the toolbar change.
					if (currentOpenedArchiveView == null)
						return;
					getArchiveAdapter().rewriteSensorNamesOnArchiveSubMenu(
							currentDataFolder,
							(ViewGroup) currentOpenedArchiveView
									.findViewById(R.id.archiveItem_sensorsLayout));
					getArchiveAdapter().writeExpValuesOnSubMenu(
							currentDataFolder,
							(TextView) currentOpenedArchiveView
									.findViewById(R.id.archiveItem_rate_value),
							(TextView) currentOpenedArchiveView
									.findViewById(R.id.archiveItem_samples_value),
							(TextView) currentOpenedArchiveView
									.findViewById(R.id.archiveItem_duration_value));
					m_mainWindow.GetGraphWindow().AddArchiveExperiment(
							currentDataFolder);
					m_mainWindow.getTableView().AddArchiveExperiment(
							currentDataFolder);
					// Message 100 goes to the main handler only when the maps status is 0. It
					// carries the folder's location data in obj when the folder has GPS data, and
					// no obj otherwise.
					if (m_mainWindow.m_GoogleMapsStatus == 0) {
						if (!currentDataFolder.hasGpsLocationData()) {
							CMainWindow.mHandler
									.sendEmptyMessage(100);
						} else {
							Message msg = Message.obtain();
							msg.what = 100;
							msg.obj = currentDataFolder.getLocationData();
							CMainWindow.mHandler.sendMessage(msg);
						}
					}
					if (LabmatesHandler.getInstance().isCameraDeviceExists()) {
						// -2 is the camera's legend key. With the camera record enabled, the video
						// view is shown and set to the shown-but-not-playing media state.
						// Otherwise a visible video view falls back to camera preview, and its
						// icon is hidden unless the camera sensor is enabled.
						CHomeWindow.CLegendRecord  cameraLegendRecord=m_mainWindow.homeWin.getLegendRecord(-2);
						VideoSync vsync=VideoSync.getInstance();
						if (cameraLegendRecord!=null && cameraLegendRecord.m_isEnabled)
						{
							if(!m_mainWindow.videoViewVisible())
							{
								 m_mainWindow.showVideoIcon(true);
								 m_mainWindow.videoIconPerformClick();
							}
							vsync.setVideoState(VideoSync.en_videoState.e_mediaPlayerIsShownButNotPlaying,true);
						}	
						else
						{
							if(m_mainWindow.videoViewVisible()==true)
							{
								if (m_mainWindow.homeWin.isSensorEnabled (EnumSensors.DEVICE_INTERNAL_CAMERA)==false)
								{
								  m_mainWindow.showVideoIcon(false);	//hide camera icon
								  m_mainWindow.videoIconPerformClick();
								}
								vsync.setVideoState(VideoSync.en_videoState.e_cameraPreview,true);
							}
						}
					}
				}
				m_mainWindow
						.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_runButtonPressed);
	
			} 
			else
			{
				Toast.makeText(m_mainWindow,
						R.string.toast_cannotPressFolderRunButtonAgain,
						Toast.LENGTH_SHORT).show();
			}

		}

	/**
	 * Adds the button for a new run to the main window's run strip and selects it. Each entry is a
	 * vertical wrapper: a 38 x 4 marker view at child 0 and the button at child 1.
	 * setOnlyThisButtonAsPressed reads the button at child 1, so the order of the two addView
	 * calls matters.
	 */
	void addNewRadioBtnToMainWindow() {
		LinearLayout runsImageView = (LinearLayout) m_mainWindow
				.findViewById(R.id.runsImageView);

		// The id is the wrapper count before this one is added, which becomes the wrapper's index
		// in runsImageView and the data folder index used on click.
		Button rb = createNewRadioBtn(runsImageView);

		rb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same selection flow as archiveRadioButtonClick, but without the archive sub-menu
				// refresh and with the legend view expanded.
				if (lastPressedRadioButtonPostion != v.getId()) {
					CDataFolder currentDataFolder;
					setOnlyThisButtonAsPressed(v.getId(),
							R.drawable.rb_normal, R.drawable.rb_pressed);
					currentDataFolder = m_mainWindow.m_logic.m_dataManager
							.getDataFolder(v.getId()); // remember to get the
														// right datafolder by
														// index
					m_mainWindow.m_logic.m_dataManager
							.setCurrentDataFolder(currentDataFolder);
					if (currentDataFolder != null) {
						m_mainWindow.GetGraphWindow().AddArchiveExperiment(
								currentDataFolder);
						m_mainWindow.getTableView().AddArchiveExperiment(
								currentDataFolder);
						if (m_mainWindow.m_GoogleMapsStatus == 0) {
							if (!currentDataFolder.hasGpsLocationData()) {
								CMainWindow.mHandler
										.sendEmptyMessage(100);
							} else {
								Message msg = Message.obtain();
								msg.what = 100;
								msg.obj = currentDataFolder.getLocationData();
								CMainWindow.mHandler.sendMessage(msg);
							}
						}
						m_mainWindow.expandLegendView();

						if (LabmatesHandler.getInstance()
								.isCameraDeviceExists()) {
							CLegendRecord cameraLegendRecord = m_mainWindow.homeWin
									.getLegendRecord(-2);
							if (cameraLegendRecord != null &&cameraLegendRecord.m_isEnabled)
							{
								if (!m_mainWindow.videoViewVisible()) {
									m_mainWindow.showVideoIcon(true);
									m_mainWindow.videoIconPerformClick();
								}
								VideoSync.getInstance().setVideoState(
										VideoSync.en_videoState.e_mediaPlayerIsShownButNotPlaying,
										true);
							}
							else
							{
							 	if(m_mainWindow.videoViewVisible()==true)
								{
							 		if (m_mainWindow.homeWin.isSensorEnabled (EnumSensors.DEVICE_INTERNAL_CAMERA)==false)
									{
									  m_mainWindow.showVideoIcon(false);	//hide camera icon
									  m_mainWindow.videoIconPerformClick();
									}
							 		VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
								}
							 }
						}
					}
					m_mainWindow
							.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_runButtonPressed);
				} else {
					Toast.makeText(m_mainWindow,
							R.string.toast_cannotPressFolderRunButtonAgain,
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		LinearLayout rbItem = new LinearLayout(m_mainWindow);
		LinearLayout.LayoutParams x = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rbItem.setLayoutParams(x);
		rbItem.setOrientation(LinearLayout.VERTICAL);
		
		x.setMargins(0, 3, 0, 0);

		View v = new View(m_mainWindow);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(38, 4);
		v.setLayoutParams(params);
		v.setBackground(this.getResources().getDrawable(
				R.drawable.radio_button_hazaza));
		rbItem.addView(v);

		rbItem.addView(rb);
		rbItem.setGravity(Gravity.CENTER);
		runsImageView.addView(rbItem);
		runsImageView.setGravity(Gravity.CENTER);
		// Marks the new run as selected. This also sets lastPressedRadioButtonPostion, so pressing
		// the same button again only shows the toast.
		setOnlyThisButtonAsPressed(rb.getId(),
				R.drawable.rb_normal, R.drawable.rb_pressed);

		postDelayed(new Runnable() { 				
			public void run() { 
				HorizontalScrollView hscroll=(HorizontalScrollView)m_mainWindow.findViewById(R.id.hsv);
				hscroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT); 
			} },100);  
	}

    /**
     * Adds one single-line sensor name row, one archive row height tall, to the sub-menu. Tapping
     * a name cut off with an ellipsis shows it in a toast.
     */
    void addSensorNameToArchiveSubMenu(ViewGroup groupListView, String sensorName) {
        TextView subMenuSensorNameTv = new TextView(m_mainWindow);
        subMenuSensorNameTv.setText(sensorName);
        float height = getResources().getDimension(R.dimen.archive_row_item_height);
        subMenuSensorNameTv.setHeight((int) height);
        subMenuSensorNameTv.setTextColor(Color.WHITE);
        subMenuSensorNameTv.setGravity(Gravity.CENTER_VERTICAL);
        Drawable sensorNameBackgroundDrawable = getResources().getDrawable(R.drawable.archive_sensor_name_background);
        subMenuSensorNameTv.setBackground(sensorNameBackgroundDrawable);
        subMenuSensorNameTv.setPadding(60, subMenuSensorNameTv.getPaddingTop(), subMenuSensorNameTv.getPaddingRight(), subMenuSensorNameTv.getPaddingBottom());
        subMenuSensorNameTv.setEllipsize(TextUtils.TruncateAt.END);
        subMenuSensorNameTv.setMaxLines(1);
        subMenuSensorNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView sensorNameTv = (TextView) v;
                // show the full name when it is cut off
                if (CSimpleSensorsNamesAdapter.isTextEndElipsized(sensorNameTv)) {
                    int arr[] = {0, 0};
                    sensorNameTv.getLocationOnScreen(arr);
                    Toast toast = Toast.makeText(m_mainWindow, sensorNameTv.getText(), Toast.LENGTH_SHORT);
                    // The toast is placed at the row's right edge, 5 px above its top, in screen
                    // coordinates.
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, arr[0] + sensorNameTv.getWidth(), arr[1] - 5);
                    toast.show();
                }
            }
        });
        groupListView.addView(subMenuSensorNameTv);
    }

    /**
     * A new name goes to the top of the list, with its SD flag at the same index so the two lists
     * stay aligned. A name already listed is ignored, and false is returned.
     */
    public boolean addToArchive(String fileName, boolean bIsItemOnSD, boolean bUpdateTheListNow) {
        boolean bFileAdded = false;

        if (!m_archiveFileNames.contains(fileName)) {
            m_archiveFileNames.add(0, fileName);
            m_archiveIsItemOnSD.add(0, bIsItemOnSD);
            bFileAdded = true;

            if (bUpdateTheListNow) {
                refreshArchiveList();
            }
        }

        return bFileAdded;
    }

    /**
     * True if any device sensor collected by refreshSensorsList has at least one of its
     * measurements switched on in the main window.
     */
    public boolean atleastOneInternalSensorIsActive(){
        boolean ret = false;
        EnumSensors temp;
        for (int i = 0; i < deviceInternalSensorList.size(); i++){
            temp = deviceInternalSensorList.get(i).m_userSensorId;
            if (isInternalSensorIsActive(temp)){
               ret = true;
               break;
            }
        }

        return ret;
    }

    /**
     * Rebuilds the meter rows from scratch for each enabled sensor, in sensor list order, and
     * hands them to the main window. Device sensors add only their switched-on measurements, the
     * camera adds none, and any other sensor adds one row per selected view.
     */
    public void attachRowsToMeterDialog() {
        // add new list as the meter_rows list
        ArrayList<CMeterSetting> allSensorMeters = new ArrayList<>();

        for(int sensorIndex = 0; sensorIndex < m_sensorsList.size(); sensorIndex ++) {
            if(m_sensorsList.get(sensorIndex).m_isEnabled){
                switch (m_sensorsList.get(sensorIndex).m_userSensorId) {

                    case DEVICE_INTERNAL_LOCATION:
                        addInternalGPS2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_ACCELEROMETER:
                        addInternalAccelerometer2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_MICROPHONE:
                        addInternalMicrophone2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_SOUND:
                        addInternalSound2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_HEART_RATE:
                        addInternalHeartRate2MeterSettings(sensorIndex, allSensorMeters);
                        break;

                    case DEVICE_INTERNAL_CPU_TEMPERATURE:
                        addInternalCPUTemp2MeterSettings(sensorIndex, allSensorMeters);

                        break;

                    case DEVICE_INTERNAL_CAMERA:
                        break;

                    default:
                        addSensor2MeterSettings(sensorIndex, allSensorMeters);
                        break;
                }
            }
        }

        m_mainWindow.setMeter_rows(allSensorMeters);
        m_mainWindow.setMetersAdapter();
    }

    /**
     * One row per selected view, named from that view's parameters. Every row of the sensor uses
     * color index 0 of sensorIndex, whereas the device-sensor helpers below advance the color
     * index per row.
     */
    private void addSensor2MeterSettings(int sensorIndex , ArrayList<CMeterSetting> allSensorMeters) {
        SensorNameAndStatus currentSensor = m_sensorsList.get(sensorIndex);
        CMeterSetting newMeterRowToAdd;

        for(int viewIndex = 0 ; viewIndex < currentSensor.m_selectedViews.size() ; viewIndex ++) {
            SensorParameters sensorParams = LabmatesHandler.getSensorInfo(currentSensor.m_userSensorId);
            SensorViewParameters view = sensorParams.getViewByIndex(currentSensor.m_selectedViews.get(viewIndex).shortValue());
            newMeterRowToAdd = new CMeterSetting(view.getName(),
                                                 view.getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Rows for the switched-on GPS measurements; each flag reads a fixed view index, 0 to 5 in
     * flag order. Only added rows take a color index, so colors stay packed: with latitude off and
     * longitude on, longitude gets color index 0.
     */
    private void addInternalGPS2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        int colorIndex = 0;
        CMeterSetting newMeterRowToAdd;
        SensorParameters gpsSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_LOCATION);

        if(m_mainWindow.b_internalGpsLatitudeGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(0).getName(),
                                                 gpsSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsLongitudeGraphIsOn){
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(1).getName(),
                                                 gpsSensorParams.getViewByIndex(1).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsAltitudeGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(2).getName(),
                                                 gpsSensorParams.getViewByIndex(2).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsSpeedGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(3).getName(),
                                                 gpsSensorParams.getViewByIndex(3).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsBearingGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(4).getName(),
                                                 gpsSensorParams.getViewByIndex(4).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalGpsTimeGraphIsOn) {
            newMeterRowToAdd = new CMeterSetting(gpsSensorParams.getViewByIndex(5).getName(),
                                                 gpsSensorParams.getViewByIndex(5).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Same scheme as the GPS rows, for the X, Y and Z flags and views 0 to 2.
     */
    private void addInternalAccelerometer2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters){
        int colorIndex = 0;
        CMeterSetting newMeterRowToAdd;

        SensorParameters accelerometerSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER);

        if(m_mainWindow.b_internalAccelerometerXisOn) {
            newMeterRowToAdd = new CMeterSetting(accelerometerSensorParams.getViewByIndex(0).getName(),
                                                 accelerometerSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off, R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalAccelerometerYisOn){
            newMeterRowToAdd = new CMeterSetting(accelerometerSensorParams.getViewByIndex(1).getName(),
                                                 accelerometerSensorParams.getViewByIndex(1).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalAccelerometerZisOn){
            newMeterRowToAdd = new CMeterSetting(accelerometerSensorParams.getViewByIndex(2).getName(),
                                                 accelerometerSensorParams.getViewByIndex(2).getMeasuredUnitsName(),
                                                 R.drawable.analog_off, R.drawable.bar_off, R.drawable.digital_off,
                                                 R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * A single row for view 0 when the amplitude flag is on.
     */
    private void addInternalMicrophone2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {

        CMeterSetting newMeterRowToAdd;

        SensorParameters internalMicrophoneSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_MICROPHONE);
        if(m_mainWindow.b_internalMicroPhoneAmplitudeIsOn){
            newMeterRowToAdd = new CMeterSetting(internalMicrophoneSensorParams.getViewByIndex(0).getName(),
                                                 internalMicrophoneSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Views 0 and 1, each behind its own flag, with colors packed as in the GPS rows.
     */
    private void addInternalHeartRate2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        int colorIndex = 0;
        CMeterSetting newMeterRowToAdd;

        SensorParameters internalHeartRateSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_HEART_RATE);
        if(m_mainWindow.b_internalHeartRateMeasurmentIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalHeartRateSensorParams.getViewByIndex(0).getName(),
                                                 internalHeartRateSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            colorIndex ++;
            allSensorMeters.add(newMeterRowToAdd);
        }
        if(m_mainWindow.b_internalHeartRateVoltageMeasurmentIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalHeartRateSensorParams.getViewByIndex(1).getName(),
                                                 internalHeartRateSensorParams.getViewByIndex(1).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, colorIndex));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * A single row for view 0 when the CPU temperature flag is on.
     */
    private void addInternalCPUTemp2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        CMeterSetting newMeterRowToAdd;

        SensorParameters internalCPUTempSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE);
        if(m_mainWindow.b_internalCPUTempMeasurmentIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalCPUTempSensorParams.getViewByIndex(0).getName(),
                                                 internalCPUTempSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Uses the same amplitude flag as the microphone row, with the sound sensor's view 0.
     */
    private void addInternalSound2MeterSettings(int sensorIndex, ArrayList<CMeterSetting> allSensorMeters) {
        CMeterSetting newMeterRowToAdd;

        SensorParameters internalMicrophoneSensorParams = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_SOUND);
        if(m_mainWindow.b_internalMicroPhoneAmplitudeIsOn) {
            newMeterRowToAdd = new CMeterSetting(internalMicrophoneSensorParams.getViewByIndex(0).getName(),
                                                 internalMicrophoneSensorParams.getViewByIndex(0).getMeasuredUnitsName(),
                                                 R.drawable.analog_off,
                                                 R.drawable.bar_off,
                                                 R.drawable.digital_off, R.drawable.square_off,
                                                 CMiLabDef.getPlotColor(sensorIndex, 0));
            allSensorMeters.add(newMeterRowToAdd);
        }
    }

    /**
     * Chooses the rate picker position for desiredRate in passes. The first pass takes desiredRate
     * or the rate one ordinal below it. The second, per enabled sensor, takes
     * CMiLabDef.DEFAULT_RATE for ordinary sensors. The third takes DEFAULT_RATE, and the last
     * takes the last item. Each choice moves both rate pickers through setRateNumberPicker.
     */
    void changeRateNumberPickerDefaultValue(EnumExperimentRate desiredRate) {
        // if the current rate (or rate-1) index equals to desired rate, set a current index to the desired rate
        for(int rateItemIndex = 0; rateItemIndex < m_rateItems.size(); rateItemIndex ++) {
            EnumExperimentRate currentRate = getRateEnum(m_rateItems.get(rateItemIndex));
            // m_rateItems descends by ordinal, so a listed desiredRate is reached before the rate
            // one ordinal below it. If desiredRate is not listed but that lower rate is, the lower
            // rate is chosen.
            if (currentRate == desiredRate || ( currentRate.ordinal() + 1) == desiredRate.ordinal()) {
                setRateNumberPicker(rateItemIndex);
                return;
            }
        }

        // for each enabled sensor - choose a rate that fits the sensor type, if it exists
        for(int sensorIndex = 0; sensorIndex < m_sensorsList.size(); sensorIndex ++) {
            if (m_sensorsList.get(sensorIndex).m_isEnabled) {
                for(int rateItemIndex = 0; rateItemIndex < m_rateItems.size(); rateItemIndex ++) {
                    String currentListItem = m_rateItems.get(rateItemIndex);
                    switch (m_sensorsList.get(sensorIndex).m_userSensorId) {
                        case DEVICE_INTERNAL_LOCATION:
                        case DEVICE_INTERNAL_ACCELEROMETER:
                        case DEVICE_INTERNAL_MICROPHONE:
                        case DEVICE_INTERNAL_SOUND:
                            // Selects every-1-second for these device sensors without returning,
                            // so later sensors and the passes below can still replace the choice.
                            if (getRateEnum(currentListItem) == EnumExperimentRate.RATE_CODE_EVERY_1_SECOND) {
                                setRateNumberPicker(rateItemIndex);
                            }
                            break;

                        case DEVICE_INTERNAL_CAMERA:
                            break;

                        default:
                            if (getRateEnum(currentListItem) == CMiLabDef.DEFAULT_RATE){
                                setRateNumberPicker(rateItemIndex);
                                return;
                            }
                            break;
                    }
                }
            }
        }

        // set default rates as current rate
        for(int rateItemIndex = 0; rateItemIndex < m_rateItems.size(); rateItemIndex ++) {
            if (getRateEnum(m_rateItems.get(rateItemIndex)) == DEFAULT_RATE) {
                setRateNumberPicker(rateItemIndex);
                return;
            }
        }

        // When nothing matched, the last item is used, which is the lowest ordinal listed. An
        // empty list leaves the pickers as they are.
        if (m_rateItems.size() > 0) {
            setRateNumberPicker(m_rateItems.size() - 1);
        }

    }

    /**
     * Recomputes the play icon and state from isPlayShouldBeEnabled, but only while no run,
     * pending stop or prediction is in progress; those states are left alone. Most disabling
     * reasons set e_disabled and put their explanation into the run-disabled dialog that a play
     * press then shows.
     */
    public void changeRunBtnImageAndStateAccordingToMilabState(){
        if (m_enStopPlayState != enStopPlayState.e_play && m_enStopPlayState != enStopPlayState.s_stopPending && m_enStopPlayState != enStopPlayState.e_predict) {
            EnPlayDissableReasons enDissableReason = isPlayShouldBeEnabled();

            switch (enDissableReason) {
                case PlayShouldBeEnabled:
                    setImagePlayEnabled();
                    m_enStopPlayState = enStopPlayState.e_stop;
                    break;

                case PlayDisabledReason_NoEnabledSensor:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    break;

                case PlayDisabledReason_InvalidDurationTime:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                             getString(R.string.dialog_runDisabledInfo_body_incaseInvalidDurationTime));
                    break;

                case PlayDisabledReason_PendingSaves:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                              getString(R.string.dialog_runDisabledInfo_body_incasePendingSaves));
                    break;

                case PlayDisabledReason_GpsSampleNotAvilableYet:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseNoGpsSampleAvilable));
                    break;

                case PlayDisabledReason_NotEnoughMemoryForExperiment:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                             getString(R.string.dialog_runDisabledInfo_body_incaseNotEnoughMemory));
                    break;
                case PlayDisabledReason_EmptySensorIsEnabled:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseEmptySensorIsEnabled));
                    break;

                case PlayDisabledReason_Rate_NumberOfActiveSensorsNotAllowed:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseNumberOfActiveSensorWithCurrentRateIsNotAllowed));
                    break;

                case PlayDisabledReason_Rate_InternalSensorNotAllowed:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseInternalSensorWithCurrentRateIsNotAllowed));
                    break;

                case PlayDisabledReason_Rate_NoIntersectionExists:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.dialog_runDisabledInfo_body_incaseNoRateIntersectionForSensors));
                    break;

                // A triggered run whose trigger sensor is no longer enabled falls back to auto
                // sampling by clicking tab 0 of the setup dialog. The play state is not changed in
                // this case.
                case playDisabledReasonTriggerSensorNotEnabledInTriggeredRun:
                    m_lastConfigurationMode = enConfigurationMode.e_autoSampling;
                    m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(0).performClick();
                    m_playIcon.setImageResource(R.drawable.play_btn);
                    break;

                case playDisabledNotOnlyPhotoGatesEnabledInPhotogateRun:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.photogate_run_but_not_only_photogates_chosen));
                    break;

                case playDisabledMicrophoneAndCameraEnabled:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.microphone_and_camera_cannot_run_together));
                    break;
                case playDisabledInternalHeartRateAndCameraEnabled:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.heartRate_and_camera_cannot_run_together));
                    break;

                case playDisabledUnsupportedPredictionSensorInPredictionMode:
                    setImagePlayDisabled();
                    m_enStopPlayState = enStopPlayState.e_disabled;
                    m_mainWindow.alertDialog_runDisabledInfo.setMessage(getResources().
                            getString(R.string.prediction_with_unsupported_sensor));
            }
        }
    }

    public enConfigurationMode getLastConfigurationMode() {
        return m_lastConfigurationMode;
    }

    /**
     * Stores the mode and shows its enabled play icon; manual sampling keeps whatever icon is
     * already shown.
     */
    void setLastConfigurationMode(enConfigurationMode lastConfigurationMode){

        m_lastConfigurationMode = lastConfigurationMode;

        switch (lastConfigurationMode) {

            case e_manualSampling:
                break;

            case e_autoSampling:
                m_playIcon.setImageResource(R.drawable.play_btn);
                break;

            case e_triggering:
                m_playIcon.setImageResource(R.drawable.trigger_play);
                break;

            case e_event_based_time_measuring:
                m_playIcon.setImageResource(R.drawable.event_play);
                break;

            case e_autoSamplingPrediction:
                m_playIcon.setImageResource(R.drawable.predict_btn_enabled);
                break;

        }
    }

    /**
     * Looks only in m_archiveFileNames, which holds just the matching names while a search filter
     * is active.
     */
    public boolean checkIfFileAlreadyExist(String fileName) {
        return (m_archiveFileNames.indexOf(fileName)) != -1;
    }
	
	/**
	 * Display text of a rate, from string resources. The same text is what m_rateItems holds and
	 * what getRateEnum maps back, so these texts must stay distinct. Rates without a case return
	 * an empty string.
	 */
	String getRateStr(EnumExperimentRate rate)
	{
		Resources res = getResources();
		
		switch (rate)
		{
			case RATE_CODE_100000_PER_SECOND:
				return res.getString(R.string.rate_100kPerSec);
			case RATE_CODE_50000_PER_SECOND:
				return res.getString(R.string.rate_50kPerSec);
			case RATE_CODE_10000_PER_SECOND:
				return res.getString(R.string.rate_10kPerSec);
			case RATE_CODE_1000_PER_SECOND:
				return res.getString(R.string.rate_1kPerSec);
			case RATE_CODE_500_PER_SECOND:
				return res.getString(R.string.rate_500PerSec);
			case RATE_CODE_100_PER_SECOND:
				return res.getString(R.string.rate_100PerSec);
			case RATE_CODE_50_PER_SECOND:
				return res.getString(R.string.rate_50PerSec);
			case RATE_CODE_25_PER_SECOND:
				return res.getString(R.string.rate_25PerSec);
			case RATE_CODE_10_PER_SECOND:
				return res.getString(R.string.rate_10PerSec);
			case RATE_CODE_EVERY_1_SECOND:
				return res.getString(R.string.rate_every1Sec);
			case RATE_CODE_EVERY_10_SECONDS:
				return res.getString(R.string.rate_every10Sec);
			case RATE_CODE_EVERY_1_MINUTE:
				return res.getString(R.string.rate_every1Min);
			case RATE_CODE_EVERY_10_MINUTES:
				return res.getString(R.string.rate_every10Min);
			case RATE_CODE_EVERY_30_MINUTES:
				return res.getString(R.string.rate_every30Min);
			case RATE_CODE_EVERY_1_HOUR:
				return res.getString(R.string.rate_every1Hour);
			case RATE_CODE_MANUAL:
				return res.getString(R.string.Manual);
			default:
				return "";
		}
	}
	
	/**
	 * Same texts as getRateStr(EnumExperimentRate), looked up by ordinal. updateAvailableRatesList
	 * walks ordinals with it.
	 */
	String getRateStr(int rateOrdinal)
	{
		Resources res = getResources();
		
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_MANUAL.ordinal()) return res.getString(R.string.Manual);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_EVERY_1_HOUR.ordinal()) return res.getString(R.string.rate_every1Hour);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_EVERY_30_MINUTES.ordinal()) return res.getString(R.string.rate_every30Min);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_EVERY_10_MINUTES.ordinal()) return res.getString(R.string.rate_every10Min);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_EVERY_1_MINUTE.ordinal()) return res.getString(R.string.rate_every1Min);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_EVERY_10_SECONDS.ordinal()) return res.getString(R.string.rate_every10Sec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_EVERY_1_SECOND.ordinal()) return res.getString(R.string.rate_every1Sec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_10_PER_SECOND.ordinal()) return res.getString(R.string.rate_10PerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_25_PER_SECOND.ordinal()) return res.getString(R.string.rate_25PerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_50_PER_SECOND.ordinal()) return res.getString(R.string.rate_50PerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_100_PER_SECOND.ordinal()) return res.getString(R.string.rate_100PerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_500_PER_SECOND.ordinal()) return res.getString(R.string.rate_500PerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_1000_PER_SECOND.ordinal()) return res.getString(R.string.rate_1kPerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_10000_PER_SECOND.ordinal()) return res.getString(R.string.rate_10kPerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_50000_PER_SECOND.ordinal()) return res.getString(R.string.rate_50kPerSec);
		if (rateOrdinal == EnumExperimentRate.RATE_CODE_100000_PER_SECOND.ordinal()) return res.getString(R.string.rate_100kPerSec);
		
		return "";
	}

/**
 * Animates the item's sub-menu from its current height to the height of its visible rows, one
 * archive row height per row as counted by getAmountOfRowsInSubMenu.
 */
void hideArchiveItemSubMenu(View view)
{
	View llv_subMenu = view.findViewById(R.id.llv_archiveList_itemSubMenu);
	int amountOfRows = getAmountOfRowsInSubMenu(llv_subMenu);
	float itemHeight = getResources().getDimension(R.dimen.archive_row_item_height);
	int finalHeight = (int)(itemHeight*amountOfRows);
	AnimationSet set = new AnimationSet(true);
	Interpolator interpolator = new AccelerateInterpolator(2.0f);
	Animation animation = null;
	
	
	set.setInterpolator(interpolator);
	
    animation = new CResizeAnimation(llv_subMenu,Integer.MAX_VALUE,llv_subMenu.getHeight(),Integer.MAX_VALUE,finalHeight,null,null,100);
	
	set.addAnimation(animation);
	view.startAnimation(set);
}

public int indexOfFileOnList(String expName)
{
	return m_archiveFileNames.indexOf(expName);
}
	
/**
 * Wires the window to its activity and builds the dialogs, and the order matters. m_mainWindow
 * comes first because everything else reads it. m_sensorsList comes before the setup dialog
 * because building the dialog fills the rate list from the sensors. m_expSetupDialog is assigned
 * before buildSetupDialog because its tab setup calls back through that field.
 */
private void init(Context context) 
{		
		m_mainWindow = (CMainWindow) context;		
		
		
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
	    
	    // Binds the views once, after the first layout, when the activity's views exist. The
	    // listener removes itself so later layouts do not rebind.
	    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	    {
	        @SuppressWarnings("deprecation")
	        @Override
	        public void onGlobalLayout()//when layout is set
	        {
	                ViewTreeObserver obs = getViewTreeObserver();
	                obs.removeGlobalOnLayoutListener(this);
	                setDataMembers();
	        }
	    });
	    
	    
		m_sensorsList = new ArrayList<>();
		legendList = new ArrayList<>();
			predictionList= new ArrayList<>();
			m_expSetupDialog = new ExpSetupDialog(getContext());
		m_expSetupDialog.buildSetupDialog();//inflate the dialog with its R.id layout and views
		
		
		m_ManualSampleAddNewDialog = new ManualSampleAddNew(getContext());
		
		
		View btnGo = null;
		
		// m_lastConfigurationMode still has its initial auto-sampling value here, so this enables
		// the auto tab's Go button.
		switch (m_lastConfigurationMode)
		{
		case e_autoSampling:
		case e_autoSamplingPrediction:
			btnGo =	m_expSetupDialog.m_autoSamplingView.findViewById(R.id.goButton);
		break;
		case e_triggering:
			btnGo =	m_expSetupDialog.m_triggerSamplingView.findViewById(R.id.goButton);
		break;
		case e_manualSampling:
			btnGo =	m_expSetupDialog.m_manualSamplingView.findViewById(R.id.goButton);
		break;
		case e_event_based_time_measuring:
			btnGo =	m_expSetupDialog.m_eventBasedSamplingView.findViewById(R.id.goButton);
			break;
		default:
		}
		
		btnGo.setEnabled(true);
		createCancelPredictionDialog();
		
	}
    
    /**
     * Binds the views and resets the archive list. It then fills the list from the files on the
     * device, offering auto-saved experiments to keep, and attaches the archive search.
     */
    void initAndBind()
    {		
			setDataMembers();
			initArchiveListView();
			fillArchiveList(true,null);
			
				
			CArchiveAdapter adapter = new CArchiveAdapter(m_mainWindow, R.layout.archive_row, R.id.btn_ArchiveItem_header, m_archiveFileNames);						
			
			
			m_archiveList.setAdapter(adapter);
	
			m_ArchiveSearchView.setOnQueryTextListener
			(
						    new SearchView.OnQueryTextListener() 
						    {
						        public boolean onQueryTextChange(String newText) 
						        {
						        	// An empty query restores the full list. A non-empty query
						        	// filters only when no filtering is in progress, so after the
						        	// first filtered text, further typing does not refilter until
						        	// the field is cleared.
						        	if (newText.isEmpty())
						        	{
						        		restoreArchiveStateAfterFilterFinished();
						        	}
						        	else if (!archiveFilteringInProgress)
						        	{
						        		archiveFilteringInProgress = true;
						        		filterArchiveList(newText);
						        	}
						            return false;
						        }

						        public boolean onQueryTextSubmit(String query) 
						        {
						            
						            return false;
						        }
						    }
			);
			
		// Hides the keyboard the search view may have raised.
		InputMethodManager imm = (InputMethodManager) m_mainWindow.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_ArchiveSearchView.getWindowToken(), 0);
	}
	
	/**
	 * Puts a new adapter on the archive list and clears its clicked name and open positions. Does
	 * nothing before setDataMembers has found the list.
	 */
	public void initArchiveListView()
	{
		if ((m_archiveList == null)||(m_archiveFileNames.size() < 0))
		{
			return;
		}
		
		CArchiveAdapter adapter = new CArchiveAdapter(m_mainWindow, R.layout.archive_row, R.id.btn_ArchiveItem_header, m_archiveFileNames);
		m_archiveList.setAdapter(adapter);
		m_archiveList.invalidate();
		
		getArchiveAdapter().setLastClickedExpName(null);
		getArchiveAdapter().setCurrentOpenedArchivePosition(-1);
		getArchiveAdapter().setLastOpenedArchivePosition(-1);
	}
	
	

	/**
	 * Refills both rate pickers from m_rateItems.
	 */
	public void initRatePicker()
    {
		m_expSetupDialog.setDisplayedValuesForRatePickers();
    }
	
	/**
	 * Rebuilds m_timeItems for the given rate.
	 */
	void initTimeSpinner(EnumExperimentRate code)
    {
		fillExpDurationSpinnerItems(code);
    }
	
	void invalidateArchiveList()
	{
		m_archiveList.invalidate();
	}
	
	/**
	 * Whether any of a device sensor's measurements is switched on in the main window. GPS also
	 * counts its table flags, and microphone and sound share one flag. Any other id gives false.
	 */
	private boolean isInternalSensorIsActive(EnumSensors id)
	{
		
	       switch (id)
	       {
	       
	           case DEVICE_INTERNAL_ACCELEROMETER:
	           {
	        	return (m_mainWindow.b_internalAccelerometerXisOn || 
	        		  	  m_mainWindow.b_internalAccelerometerYisOn || 
	        		  	  m_mainWindow.b_internalAccelerometerZisOn);
	        	  
	           }
	           
	           case DEVICE_INTERNAL_CPU_TEMPERATURE:
	           {
	               return m_mainWindow.b_internalCPUTempMeasurmentIsOn;                
	           }
	               
	           case DEVICE_INTERNAL_LOCATION://GPS
	           {
	               return m_mainWindow.b_internalGpsLatitudeGraphIsOn || m_mainWindow.b_internalGpsLatitudeTableIsOn ||
	            		   m_mainWindow.b_internalGpsLongitudeGraphIsOn || m_mainWindow.b_internalGpsLongitudeTableIsOn ||
	            		   m_mainWindow.b_internalGpsAltitudeGraphIsOn || m_mainWindow.b_internalGpsAltitudeTableIsOn ||
	            		   m_mainWindow.b_internalGpsSpeedGraphIsOn || m_mainWindow.b_internalGpsSpeedTableIsOn ||
	            		   m_mainWindow.b_internalGpsBearingGraphIsOn || m_mainWindow.b_internalGpsBearingTableIsOn ||
	            		   m_mainWindow.b_internalGpsTimeGraphIsOn || m_mainWindow.b_internalGpsTimeTableIsOn;                
	           }
	               
	           case DEVICE_INTERNAL_HEART_RATE:
	               return m_mainWindow.b_internalHeartRateMeasurmentIsOn || m_mainWindow.b_internalHeartRateVoltageMeasurmentIsOn;                
	                       
	           case DEVICE_INTERNAL_MICROPHONE:
	           case DEVICE_INTERNAL_SOUND:
	                   return m_mainWindow.b_internalMicroPhoneAmplitudeIsOn;	           
	           case DEVICE_INTERNAL_CAMERA:
	                   return m_mainWindow.b_internalCameraFirstMeasurmentIsOn;
	                   
	                   
	           default:
	               return false;
	       }
	}
	
	/**
	 * An index outside the list gives false instead of throwing.
	 */
	public boolean IsItemOnSd(int index)
	{
		if ((index < 0) || (m_archiveIsItemOnSD.size() <= index))
		{
			return false;
		}
		
		 return m_archiveIsItemOnSD.get(index);
	}

	/**
	 * Checks in a fixed order and returns the first reason found, so one run-disabled message is
	 * shown at a time; e.g. with no memory and no sensor enabled, the memory reason wins. First
	 * come memory, a measurement, a positive duration, a GPS fix, no empty rows and no pending
	 * saves. Then come the rate list, the rate limit, the trigger sensor, photogate-only timing,
	 * camera conflicts and prediction support.
	 */
	private EnPlayDissableReasons isPlayShouldBeEnabled()
	{
		//check if there is not enough memory for the experiment setup:
		if (m_mainWindow.getAppTotalFreeBytesOld() < m_mainWindow.getCurrentExpSetupBytesTotal())
		{
			return EnPlayDissableReasons.PlayDisabledReason_NotEnoughMemoryForExperiment;
		}
						
		if (!isSensorListHasEnabledMeasurment())//at least one sensor is with measurment on
		{
			return EnPlayDissableReasons.PlayDisabledReason_NoEnabledSensor;
		}
		
		if (getCurrentExpPeriod() <= 0)
		{
			return EnPlayDissableReasons.PlayDisabledReason_InvalidDurationTime;
		}
		
		//maps service available (status 0), GPS sensor enabled, but no location sample yet
		if (m_mainWindow.m_GoogleMapsStatus == 0 && isSensorEnabled(EnumSensors.DEVICE_INTERNAL_LOCATION)
				&& (m_mainWindow.getGpsWindow() != null) && (m_mainWindow.getGpsWindow().getLastLocation() == null))
		{
			return EnPlayDissableReasons.PlayDisabledReason_GpsSampleNotAvilableYet;
		}
		if (checkIfThereIsAnEmptyensorEnabledOnSensorList())
		{
			return EnPlayDissableReasons.PlayDisabledReason_EmptySensorIsEnabled;
		}
		
		if (m_mainWindow.m_logic.pendingSaves > 0)
		{
			return EnPlayDissableReasons.PlayDisabledReason_PendingSaves;
		}
		
		if (m_rateItems.size() == 0)// no rate can be chosen for the current enabled sensors
		{
			return EnPlayDissableReasons.PlayDisabledReason_Rate_NoIntersectionExists;
		}
		
		if (!CheckRateAndNumOfSensorsConditions())
		{
			return EnPlayDissableReasons.PlayDisabledReason_Rate_NumberOfActiveSensorsNotAllowed;
		}
		
		if (isTriggerSensorNotEnabledInTriggeredRun())
		{
			return EnPlayDissableReasons.playDisabledReasonTriggerSensorNotEnabledInTriggeredRun;
		}
		
		if (timingTriggerEnabledButWrongParticipatingSensor())
		{
			return EnPlayDissableReasons.playDisabledNotOnlyPhotoGatesEnabledInPhotogateRun;
		}
		
		if (isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA)) //camera sensor is on
		{			
			if (isSensorEnabled(EnumSensors.DEVICE_INTERNAL_MICROPHONE) || isSensorEnabled(EnumSensors.DEVICE_INTERNAL_SOUND))//microphone sensor is on
			{
				//cannot run experiment with internal camera graph and internal microphone graph
				return EnPlayDissableReasons.playDisabledMicrophoneAndCameraEnabled;
			}
			else if (isSensorEnabled(EnumSensors.DEVICE_INTERNAL_HEART_RATE))//if camera is on, HR not allowed
			{
				return EnPlayDissableReasons.playDisabledInternalHeartRateAndCameraEnabled;
			}
		}
		
		if (isPredictionModeWithUnsupportedPredictionSensor())
		{
			return EnPlayDissableReasons.playDisabledUnsupportedPredictionSensorInPredictionMode;
		}

		return EnPlayDissableReasons.PlayShouldBeEnabled;	
	}
	
	/**
	 * False when forTarget is false. Otherwise true when no enabled sensor is other than GPS,
	 * which includes having no enabled sensor at all.
	 */
	boolean isRunningOnlyWithInternalLocationSensor(boolean forTarget)
	{
		if (!forTarget)
		{
			return false;
		}
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && (sensor.m_userSensorId != EnumSensors.DEVICE_INTERNAL_LOCATION))
			{
				return false;
			}
		}
		
		
		return true;
	}
	
	boolean isRunningWithInternalLocationSensor()
	{
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && (sensor.m_userSensorId == EnumSensors.DEVICE_INTERNAL_LOCATION))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True if every enabled sensor is the accelerometer, CPU temperature, camera or GPS, and also
	 * true with none enabled. Microphone, sound and heart rate make it false.
	 */
	boolean isRunningOnlyWithInternalSensors()
	{
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled)
			{
				switch (sensor.m_userSensorId)
				{
				
					case DEVICE_INTERNAL_ACCELEROMETER:
					case DEVICE_INTERNAL_CPU_TEMPERATURE:
					case DEVICE_INTERNAL_CAMERA:
					case DEVICE_INTERNAL_LOCATION:
					break;
					
					default:
						return false;
				}				
			}
		}
		
		
		return true;
	}
	
	/**
	 * False if any enabled sensor is one of the listed device sensors. Logger sensors and the
	 * device heart rate allow prediction, and an empty selection gives true.
	 */
	boolean isPredictionSupported()
	{
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled)
			{
				switch (sensor.m_userSensorId)
				{
					case DEVICE_INTERNAL_CPU_TEMPERATURE:
					case DEVICE_INTERNAL_LOCATION:
					case DEVICE_INTERNAL_MICROPHONE:
					case DEVICE_INTERNAL_SOUND:
					case DEVICE_INTERNAL_CAMERA:
					case DEVICE_INTERNAL_ACCELEROMETER:
					return false;
					
					default:
				}				
			}
		}
		return true;
	}
	
	/**
	 * EnumSensors decides which ids are logger sensors.
	 */
	boolean isRunningWithLabmateSensors()
	{
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && EnumSensors.isLabmateSensor(sensor.m_userSensorId))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * A sensor counts only when it is enabled with at least one selected measurement. The camera
	 * never counts, since it records no plot.
	 */
	boolean isSensorListHasEnabledMeasurment()
    {
		if (m_sensorsList == null)
		{
			return false;
		}
		
    	for (int i=0;i<m_sensorsList.size();i++)
    	{
    		SensorNameAndStatus sensor = m_sensorsList.get(i);
    		
    		if (sensor.m_isEnabled)
    		{
    			if ((sensor.m_userSensorId != EnumSensors.DEVICE_INTERNAL_CAMERA && sensor.m_selectedViews.size() > 0))
    			{
    			
    			return true;
    			}
    		}
    	}
    	return false;
    }
	
	boolean isSensorListHasEnabledSensor()//just if the sensor is enabled on the sensorsList
    {
    	for (int i=0;i<m_sensorsList.size();i++)
    	{
    		if (m_sensorsList.get(i).m_isEnabled)
    		{
    			return true;
    		}
    	}
    	return false;
    }
	
	/**
	 * Order-sensitive: the lists are equal only with the same sensor id and channel at each index.
	 * Enabled flags and selected views are not compared.
	 */
	private boolean listsHaveSameSensors(List<SensorNameAndStatus> list1, List<SensorNameAndStatus> list2)
	{
		if (list1.size()!=list2.size()) return false;
	
		for (int i=0;i<list1.size();i++)
		{	
			if (list1.get(i).m_userSensorId!=list2.get(i).m_userSensorId) return false;
			if (list1.get(i).m_sensorChannel!=list2.get(i).m_sensorChannel) return false;	
		}
		return true;
	}
	/**
	 * Requires refillSensorsListView to have set sensorsListView.
	 */
	public void notifySensorsListChange()
	{
		((BaseAdapter)sensorsListView.getAdapter()).notifyDataSetChanged();
	}
	
	
	
	/**
	 * True only when at least one sensor is enabled and every enabled sensor is GPS. The first
	 * enabled non-GPS sensor sets false and ends the loop.
	 */
	private boolean onlyGPSIsEnabled()
	{
		boolean top=false;
		for( short i=0;i<m_sensorsList.size();i++)
		{
			if ( m_sensorsList.get(i).m_isEnabled )
			{
				if (m_sensorsList.get(i).m_userSensorId != EnumSensors.DEVICE_INTERNAL_LOCATION)
				{
					top = false;//at least one sensor is enable that is not GPS
					break;
				}
				else
				{
					top = true;
				}
			}
		}	
	
		return top;
	}
	
	
	/**
	 * Index in legendList of the second enabled record, or -1 when fewer than two are enabled.
	 * Example: enabled flags [true, false, true] give 2.
	 */
	public short getSecondEnabledLegend()
	{
		int enabledLegendsAmount = 0;
		
		for (short i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_isEnabled) enabledLegendsAmount++;
			
			if (enabledLegendsAmount==2) return (i);
		}
		
		return -1;
	}
	/**
	 * Same as getSecondEnabledLegend, for the third enabled record.
	 */
	public short getThirdEnabledLegend()
	{
		int enabledLegendsAmount = 0;
		
		for (short i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_isEnabled) enabledLegendsAmount++;
			
			if (enabledLegendsAmount==3) return (i);
		}
		
		return -1;
	}
	
	/**
	 * Throws for an index outside the list.
	 */
	public EnumSensors getSensorIdByIndex(int index)
	{
		return m_sensorsList.get(index).m_userSensorId;
	}
	
	/**
	 * Index of the first row with this sensor id, whatever its channel or enabled flag, or -1 if
	 * none.
	 */
	public int getSensorPosBySensorIdInSetup(EnumSensors sensorE)
	{
		
		for(int i=0; i<m_sensorsList.size(); i++)
		{
			if(m_sensorsList.get(i).m_userSensorId==sensorE) return i;
		}
		
		return -1;
	}
	
	/**
	 * Based on the enabled device sensors collected by refreshSensorsList, plus the CPU
	 * temperature row.
	 */
	public boolean hasInternalSensorOnList()
	{
		return (deviceInternalSensorList.size()==0)? false : true;
	}
	/**
	 * Index of the first row whose name equals sensorName exactly, or -1.
	 */
	public byte getSensorIndBySensorName(String sensorName)
	{
		for (byte i=0; i<m_sensorsList.size();i++)
		{
			if (m_sensorsList.get(i).m_sensorName.equals(sensorName)) return i;
		}
		return -1;//if not found
	}

	/**
	 * Prepares and shows the setup dialog. With enableAutoSamplingOnly (the prediction setup
	 * icon), only the auto tab stays enabled, its pickers become read-only text and prediction is
	 * switched on. Otherwise the trigger and X-axis sources are rebuilt from the enabled sensors
	 * and the tabs are enabled by what those sensors allow. The last mode's tab is then clicked so
	 * its setup runs, and the duration limits and Go buttons are recomputed.
	 */
	public void onSensorsSettingsClicked(boolean enableAutoSamplingOnly)
	{
		if (enableAutoSamplingOnly == true)
		{
			m_expSetupDialog.m_autoSamplingIndicatorView.setEnabled(true);
			m_expSetupDialog.m_eventBasedIndicatorView.setEnabled(false);
			m_expSetupDialog.m_triggeringIndicatorView.setEnabled(false);
			// Writes the stored values back into the pickers before setEnabled(false) copies them
			// into the read-only text views.
			m_expSetupDialog.m_rateDuration.updateNumberPickers();
			m_expSetupDialog.m_rateDuration.setEnabled(false);
			
			m_expSetupDialog.m_autoSamplingView.findViewById(R.id.goButton).setEnabled(true);
			m_expSetupDialog.getPredictionSwitchView().setEnabled(true);
			m_expSetupDialog.getPredictionSwitchView().setChecked(true);
		}
		else
		// not only auto
		{
			m_expSetupDialog.m_rateDuration.setEnabled(true);
			m_sensorsThatHaveTrigger.clear();
			m_ExperimentParticipatingViews.clear();

			int numOfSensors = 0;

			for (int i = 0; i < m_sensorsList.size(); i++)
			{
				if (m_sensorsList.get(i).m_isEnabled == true)
				{
					SensorNameAndStatus s = m_sensorsList.get(i);
					SensorParameters curSensor = LabmatesHandler.getSensorInfo(s.m_userSensorId);
					// Sensors with no known parameters are left out of the trigger list, the
					// X-axis list and the count that enables the prediction switch.
					if (curSensor != null)
					{
						numOfSensors++;
						if (curSensor.canTrigger() == true)
							m_sensorsThatHaveTrigger.add(new SensorSpinnerInfo(s.m_sensorName, s.m_sensorChannel, s.m_userSensorId, i, curSensor.getViewByIndex(0)
									.getName(), 0));

						updateXaxis(m_ExperimentParticipatingViews, s, i, curSensor);
					}
				}
			}
			m_expSetupDialog.getPredictionSwitchView().setEnabled(numOfSensors > 0);
			if (numOfSensors>0)
				m_expSetupDialog.getPredictionSwitchView().setChecked( m_expSetupDialog.getPredictionSwitchView().isChecked()  );
			else m_expSetupDialog.getPredictionSwitchView().setChecked( false   );

			if (!shouldEnableEventBasedTab())
				m_expSetupDialog.m_eventBasedIndicatorView.setEnabled(false);
			else
				m_expSetupDialog.m_eventBasedIndicatorView.setEnabled(true);

			m_expSetupDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.sensor_settings_upper_rounded_dialog));
			m_expSetupDialog.m_triggeringIndicatorView.setEnabled(m_sensorsThatHaveTrigger.size() > 0);

			// Clicking the last mode's tab runs that tab's setup: the trigger tab refills trigger
			// names, and the auto and manual tabs refill the X-axis spinner. Triggered mode with
			// no trigger-capable sensor opens the auto tab instead, and event mode only narrows
			// its second spinner.
			switch (m_lastConfigurationMode)
			{
			case e_triggering:
				if (m_sensorsThatHaveTrigger.size() == 0)
					m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(0).performClick();
				else
					m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(1).performClick();
				break;
			case e_manualSampling:
				m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(2).performClick();
				break;
			case e_autoSampling	:
				m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(0).performClick();
				break;
			case e_autoSamplingPrediction:
				m_expSetupDialog.m_tabsContainer.getTabWidget().getChildAt(0).performClick();
				break;
			case e_event_based_time_measuring:
				m_expSetupDialog.narrowStep2SpinnerChoices();
				break;
			 
			default:
				break;
			}
			m_expSetupDialog.m_rateDuration.updateNumberPickers();
			m_expSetupDialog.m_triggerRateDuration.updateNumberPickers();

			// Both tabs' duration pickers are capped at the longest duration for the rate each
			// rate picker shows, without changing their values.
			m_expSetupDialog.m_rateDuration.setMaxOfDurationPickers(getMaxSecondsForCurrentRate(getRateEnum(m_expSetupDialog.m_rateDuration.m_ratePickerHolder

			.getNumberPicker().getDisplayedValues()[m_expSetupDialog.m_rateDuration.m_ratePickerHolder.getNumberPicker().getValue()])), false);

			m_expSetupDialog.m_triggerRateDuration.setMaxOfDurationPickers(getMaxSecondsForCurrentRate(getRateEnum(m_expSetupDialog.m_triggerRateDuration

			.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[m_expSetupDialog.m_triggerRateDuration.m_ratePickerHolder.getNumberPicker()

			.getValue()])), false);
			updateGoButtons();
			// The dialog starts from the confirmed mode; a tab click above may already have set
			// it.
			m_expSetupDialog.m_configurationMode = m_lastConfigurationMode;
			
			// The first event spinner is reset to Time on every opening. The second is built only
			// once, and later changes to it come from narrowStep2SpinnerChoices and
			// onItemSelected.
			initEventSpinner1();
			if(m_expSetupDialog.m_eventStep2Spinner.getAdapter()==null)
			{
				initEventSpinner2();
			}
		}
		
		m_expSetupDialog.initDialogAppearance();
		m_expSetupDialog.show();
	}

	
	/**
	 * Adds X-axis entries for sensor s, one per selected-view position j from 0, skipping
	 * positions beyond the sensor's view count. Returns false without adding when an entry with
	 * the same sensor id and channel has a view number below the selected count.
	 * onSensorsSettingsClicked clears the list first, so that case only arises for two rows with
	 * the same id and channel.
	 */
	private boolean  updateXaxis(ArrayList<SensorSpinnerInfo> m_ExperimentParticipatingViews, SensorNameAndStatus s, int sensorIndexInSensorsList, SensorParameters curSensor)
	{
		// if name + index already was added get out
		for (Iterator iterator = m_ExperimentParticipatingViews.iterator(); iterator.hasNext();)
		{
			SensorSpinnerInfo sensorInfo = (SensorSpinnerInfo) iterator.next();
			
			if(sensorInfo.m_SensorId.equals(s.m_userSensorId) && sensorInfo.m_SensorChannel == s.m_sensorChannel)
					for (int j = 0; j < s.m_selectedViews.size(); j++)
						// j= view number
						if  (sensorInfo.m_SensorViewNumber==j)
							return false;
		}

		// only add views that the sensor actually has
		for (int j = 0; j < s.m_selectedViews.size(); j++){
			if (j < curSensor.getViewsCount())
			{
				// Entries carry the sensor's list index, which refreshSensorsList renumbers for a
				// stored X-axis choice.
				SensorSpinnerInfo newInfo = new SensorSpinnerInfo(s.m_sensorName, s.m_sensorChannel, s.m_userSensorId, sensorIndexInSensorsList, curSensor.getViewByIndex(j).getName(), j);
				m_ExperimentParticipatingViews.add(newInfo);
			}
		}
		
		return true;
	}

	/**
	 * Each tab's Go button follows shouldEnableGoButton for that tab's own mode.
	 */
	private void updateGoButtons()
	{
		m_expSetupDialog.m_autoSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_autoSampling));
		m_expSetupDialog.m_triggerSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_triggering));
		m_expSetupDialog.m_manualSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_manualSampling));
		m_expSetupDialog.m_eventBasedSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_event_based_time_measuring));
		 
	}


	/**
	 * Time, Velocity and Acceleration, with Time selected. These texts are compared later to
	 * choose the timing type, so they must be the same resource strings used there.
	 */
	private void initEventSpinner1()
	{
 
		ArrayList<String> examples = new ArrayList<String>();
		examples.add(m_mainWindow.getResources().getString(R.string.Time)); 
		examples.add(m_mainWindow.getResources().getString(R.string.Velocity));
		examples.add(m_mainWindow.getResources().getString(R.string.Acceleration));
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_for_event_based_item, examples);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 m_expSetupDialog.m_eventStep1Spinner.setAdapter(adapter1);
		m_expSetupDialog.m_eventStep1Spinner.setSelection(0);
	}


	/**
	 * At one gate and Pendulum are always offered; Between gates only with exactly two enabled
	 * photogates.
	 */
	private void initEventSpinner2()
	{
		ArrayList<String> sensorNames = new ArrayList<String>();
		 
		sensorNames.add(m_mainWindow.getResources().getString(R.string.At_one_gate));  
		if(getNumOfPhotogates()==2)
			sensorNames.add(m_mainWindow.getResources().getString(R.string.Between_gates)); 
		sensorNames.add(m_mainWindow.getResources().getString(R.string.Pendulum));    
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_for_event_based_item, sensorNames);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_expSetupDialog.m_eventStep2Spinner.setAdapter(adapter2);
		m_expSetupDialog.m_eventStep2Spinner.setSelection(0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}

	
	/**
	 * Handles a play press outside manual sampling. Presses are ignored while calibration is shown
	 * or within 1000 ms of the last one, and the graph drawer is closed. Disabled shows the
	 * reason, running stops, prediction starts the run with prediction, and stopped starts a run
	 * or, in prediction mode, first shows the prediction graph. s_stopPending does nothing here.
	 */
	void onStopPlayClicked()
	{
		if (m_mainWindow.m_CalibrationDialog != null && m_mainWindow.m_CalibrationDialog.isShowing())
			return;
		if(System.currentTimeMillis() - lastPressedTime < 1000) return;
		lastPressedTime = System.currentTimeMillis();

		m_mainWindow.setGraphDrawerState(false, true);
		switch (m_enStopPlayState)
		{
		case e_disabled:
			m_mainWindow.alertDialog_runDisabledInfo.show();
			break;
		case e_play:
			onStop();
			break;
		case e_predict:
			onPlayClicked(true);
			break;
		case e_stop:
			if (m_lastConfigurationMode== enConfigurationMode.e_autoSamplingPrediction )
				enterPredictionGraphMode();
			else 
			{
				m_mainWindow.GetGraphWindow().prepareNewExperiment(false);
				onPlayClicked(false);
			}
			break;
		}
	}

	/**
	 * Stops the logic's run, the internal sensor listeners and the button animation, then
	 * recomputes the play state. changeRunBtnImageAndStateAccordingToMilabState acts only outside
	 * e_play, s_stopPending and e_predict, and this method does not change the state itself.
	 */
	public void onStop()
	{
 
			m_mainWindow.m_logic.StopExperiment(); 
			m_mainWindow.unregisterInternalSensorsListener();
			stopExperimentAnimationBtn(); 
			changeRunBtnImageAndStateAccordingToMilabState(); 
			m_mainWindow.drawToolBar();
			
	}

	/**
	 * Starts a run. It hides a video view the run does not use, starts listeners for the
	 * accelerometer, restores the home panels, sets e_play and starts the button animation. With
	 * prediction, the prediction graph becomes read-only and the graph timer starts. The run
	 * command is sent even when no sensor source is present; in that case the read-timeout alert
	 * is shown instead of preparing the GUI.
	 */
	private void onPlayClicked(boolean withPrediction )
	{
		boolean enabled = isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA);
		if (!enabled && m_mainWindow.videoViewVisible())
		{
			m_mainWindow.showVideoIcon(false);
			m_mainWindow.videoIconPerformClick();
			VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
		}
		
		if ( m_mainWindow.GetGraphWindow().m_isPlayBack)
			VideoSync.getInstance().onCompletion();
 
		
 
		if(isSensorEnabled(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER))
		{
			m_mainWindow.registerInternalSensorsListeners();
		}
		m_mainWindow.mSensorsContainerView.setVisibility(View.VISIBLE);
		m_mainWindow.mArchiveDataView.setVisibility(View.VISIBLE);
		m_mainWindow.mPredictionContainerView.setVisibility(View.GONE);
		m_mainWindow.setTaskbarClickableState(true);
		m_mainWindow.GetGraphWindow().m_predictionSelectedPlotAndIndex = null;
		m_mainWindow.GetGraphWindow().setGraphPlotsInUse(false);
		// Set before the animation and the run command, so play presses during the run reach
		// onStop.
		m_enStopPlayState = enStopPlayState.e_play;
		currentExpInter = CMiLabDef.GetExperimentInterval(getExperimentRate());
		startExperimentAnimationBtn();
		m_mainWindow.getTableView().lastTimeScrollMsg = System.currentTimeMillis();
		if (withPrediction)
        {
           m_mainWindow.hidePredictionStartAtMsg();
			 			     
			     for (int i = 0; i<m_mainWindow.getPredictionGraphWindow().getPlots().size(); i++)
			     {
			         ((PredictionGraphPlot)m_mainWindow.getPredictionGraphWindow().getPlots().get(i)).calcMinMaxYValues();
			     }
			
			m_mainWindow.getPredictionGraphWindow().setGraphViewPredictionMode(PredictionGraphViewStateEnum.VISIBLE_READ_ONLY);
			m_mainWindow.GetGraphWindow().startExperimentGraphUpdateTimer(true);
        }
 
		if (!hasInternalSensorOnList() && m_mainWindow.m_logic.m_loggers.size() <= 0)
			m_mainWindow.alertDialog_readTimeout.show();
		else
		{
			prepareGUIBeforeRun();
		}
		// Saved before the run command; refreshSensorsList later reads the last saved list through
		// getLastSavedList.
		m_mainWindow.m_logic.saveSensorList(getContext());
		// Event-based timing sends its own command; every other mode passes the mode to runCMd.
		if(m_lastConfigurationMode == enConfigurationMode.e_event_based_time_measuring )
			m_mainWindow.m_logic.rumTimingTriggeringCmd();
		else   
			m_mainWindow.m_logic.runCMd(m_lastConfigurationMode);
		
	}

	/**
	 * First press in prediction mode: instead of recording, shows the prediction graph over the
	 * planned duration and sets e_predict, so the next press starts the actual run with
	 * prediction.
	 */
	private void enterPredictionGraphMode()
	{
	    m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expStarted);
		m_mainWindow.enableRadioButtons(false);
		m_mainWindow.mSensorsContainerView.setVisibility(View.GONE);
		m_mainWindow.mArchiveDataView.setVisibility(View.GONE);
		m_mainWindow.mPredictionContainerView.setVisibility(View.VISIBLE);
 
		m_enStopPlayState = enStopPlayState.e_predict;
		m_playIcon.setImageResource(R.drawable.play_btn);
		
		m_mainWindow.showHomeAndGraphView(); 
		m_mainWindow.GetGraphWindow().prepareNewExperiment(true);
		CLogic.ExperimentInterval interval = CMiLabDef.GetExperimentInterval(m_mainWindow.m_logic.getCurrentDataFolder().getDataBranch_byIndex(0).m_enRate);
		// The X axis runs from 0 to the dialog's duration divided by the TimeInterval of the first
		// branch's rate in the current data folder.
		m_mainWindow.GetGraphWindow().SetXAxisMinMax(0, m_expSetupDialog.getExpDurationInSeconds()/ interval.TimeInterval) ;
 	}	

	
	  /**
	   * Samples per second for the rate. Codes with no case, including manual, give 0, so a
	   * duration times this gives 0 samples.
	   */
	  static float getNumSamplesInSecondForCurrentRate(EnumExperimentRate rate)
	    {
	        float numSamplesInSecond=0;

	        switch(rate)
	        {
	            case RATE_CODE_10_PER_SECOND:
	                numSamplesInSecond=10;
	                break;
	            case RATE_CODE_25_PER_SECOND:
	                numSamplesInSecond=25;
	                break;
	            case RATE_CODE_50_PER_SECOND:
	                numSamplesInSecond=50;
	                break;
	            case RATE_CODE_100_PER_SECOND:
	                numSamplesInSecond=100;
	                break;
	            case RATE_CODE_500_PER_SECOND:
	                numSamplesInSecond=500;
	                break;
	            case RATE_CODE_1000_PER_SECOND:
	                numSamplesInSecond=1000;
	                break;
	            case RATE_CODE_10000_PER_SECOND:
	                numSamplesInSecond=10000;
	                break;
	            case RATE_CODE_50000_PER_SECOND:
	                numSamplesInSecond=50000;
	                break;
	            case RATE_CODE_100000_PER_SECOND:
	                numSamplesInSecond=100000;
	                break;
	            case  RATE_CODE_EVERY_1_SECOND:
	                numSamplesInSecond = 1;
	                break;
	            case  RATE_CODE_EVERY_10_SECONDS:
	                numSamplesInSecond = (0.1f);
	                break;
	            case  RATE_CODE_EVERY_1_MINUTE:
	                numSamplesInSecond = (1.0f / 60.0f);
	                break;
	            case  RATE_CODE_EVERY_10_MINUTES:
	                numSamplesInSecond = (1.0f / 600.0f);
	                break;
	            case  RATE_CODE_EVERY_30_MINUTES:
	                numSamplesInSecond = (1.0f / 1800.0f);
	                break;
	            case  RATE_CODE_EVERY_1_HOUR:
	                numSamplesInSecond = (1.0f / 3600.0f);
	                break;
	        }

	        return numSamplesInSecond;
	    }
	
	/**
	 * Longest duration, in whole seconds, that fits a budget of 1,000,000 samples (250,000 at
	 * 100000 per second) split among the enabled sensors. Example: 1000 per second with two
	 * sensors gives 500 seconds; 100000 per second with one sensor gives 2. With no enabled
	 * sensor, or a rate giving 0 samples per second, the float division gives infinity and the
	 * cast yields Integer.MAX_VALUE.
	 */
	public int getMaxSecondsForCurrentRate(EnumExperimentRate rate)
	{
		int cnt=this.getEnabledSensorsAmount();
		//Samples per seconds
		float numSamplesInSecond=getNumSamplesInSecondForCurrentRate(rate);
		int recordingTimeMaxInSeconds =   (int) ( ((rate == EnumExperimentRate.RATE_CODE_100000_PER_SECOND) ? 250000.0f : 1000000.0f) / numSamplesInSecond / cnt );//Even though the time will be displayed in hours, minutes and seconds,
		//the time limits must stand in seconds.
		return recordingTimeMaxInSeconds;
	}
	

	/**
	 * Meters are attached to the opened archive branch and redrawn before the experiment itself is
	 * opened.
	 */
	public void openArchiveExp()
	{
		m_mainWindow.attachOpenArchiveBranchToAllMeters();
		m_mainWindow.draw4MeterViewsFromScratch(); 
		m_mainWindow.openExpFromArchive();
	}
	
	
	/**
	 * Fills the open archive item's sub-menu (editable title, sensor names, rate, samples,
	 * duration) and animates it open. If another item was open, that one returns to a plain title,
	 * the two swap heights, and the new item's run buttons are cleared. A null folder lists no
	 * sensor names.
	 */
	void openArchiveSubMenu(CDataFolder df)
	{
		ViewGroup  currentOpendView = getArchiveAdapter().getcurrentOpendArchiveView();
		if (currentOpendView  != null )
		{
			ViewGroup prevOpendView  = getArchiveAdapter().getLastOpendArchiveView();
			getArchiveAdapter().turnTextViewToEditTextOnArchiveItem(currentOpendView);
	 
 
			List<String> usedSensors; 
			if (df != null )
				usedSensors = df.getUsedSensorNames(); 
			else 		
				usedSensors = new ArrayList<String>();
			
			
			ViewGroup sensorsLayout= (ViewGroup) currentOpendView.findViewById(R.id.archiveItem_sensorsLayout);
			sensorsLayout.removeAllViews();
			for (int i = 0;  i < usedSensors.size(); i++)
				addSensorNameToArchiveSubMenu(sensorsLayout , usedSensors.get(i));
  
        		getArchiveAdapter().writeExpValuesOnSubMenu  (df, (TextView) currentOpendView.findViewById(R.id.archiveItem_rate_value), (TextView) currentOpendView.findViewById(R.id.archiveItem_samples_value),  (TextView) currentOpendView.findViewById(R.id.archiveItem_duration_value) );
			if (prevOpendView !=null && prevOpendView != currentOpendView){
				getArchiveAdapter().turnEditTextToTextViewOnArchiveItem(prevOpendView);
				toggleBetween2SubMenus(currentOpendView, prevOpendView);
				
				LinearLayout archive_runsImageView  = (LinearLayout) currentOpendView.findViewById(R.id.archive_runsImageView);
				clearRadioButtonsInArchiveSubMenu(archive_runsImageView);
				
		}
			else showArchiveItemSubMenu(currentOpendView,true);
		}
	}
	
	
	
	/**
	 * Callers here pass the experiment duration in seconds. Sets how many cells the logic
	 * allocates for the run, then caps the duration to the rate's limit, refreshing the setup
	 * summary only when the cap changed it.
	 */
	void prepareAndUpdate(int numOfIntervals)
	{
		EnumExperimentRate r = getExperimentRate();
		int numOfCells = m_mainWindow.numOfSamplesPerExp( r , numOfIntervals);
		m_mainWindow.m_logic.setNumOfCellsToAllocate(numOfCells);
		if(updateDuration() )
			m_mainWindow.setRateDurationSamplesOfSetup();
	}


	/**
	 * Readies the home window for a run. It clears the legend and archive selections, switches the
	 * toolbar, closes the open archive item, and adds and selects the run's button. With the
	 * camera enabled it also shows the video view and tells VideoSync the experiment started.
	 */
	private void prepareGUIBeforeRun()
	{
		 
		  if(mLegendListView.getAdapter()!=null)
			  ((CSimpleLegendNamesAdapter)mLegendListView.getAdapter()).setHighlightedItem(-1);
		m_mainWindow.clearChosenItemOnArchiveList();
       	m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expStarted);
		m_mainWindow.DisableHomeAndArchiveView();
		getArchiveAdapter().closeCurrentArchiveItem();
		
		m_runsNum++;
		addNewRadioBtnToMainWindow();
		
		boolean enabled = isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA);
		if (enabled )
		{
			VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, false);
			if (!m_mainWindow.videoViewVisible())
			{
				m_mainWindow.showVideoIcon(true);
				m_mainWindow.videoIconPerformClick();
			}
			VideoSync.getInstance().onExperimentStartedStopped(true);
		}
	}

    /**
     * Static, so it reaches the window only through the main handler: message 98 carries 1 or 0 in
     * arg1 for the checkbox visibility and the text in obj.
     */
    static void setAddManualSampleDialogDisplayMode(boolean cbVisible, String szChbText)
    {
        Message msg = Message.obtain();
        msg.what = 98;
        msg.arg1 = cbVisible ? 1 : 0;
        msg.obj = szChbText;
        CMainWindow.mHandler.sendMessage(msg);
    }

	/**
	 * Button release in manual sampling. While recording, it cancels the message 96 that the press
	 * scheduled and asks for the sample dialog when the manual plot is on. In the stop-pending
	 * phase, it cancels message 95 from startManualSamplingStopPendingPhase, returns to e_play,
	 * restarts the recording animation and sets the sample dialog's display mode.
	 */
	private boolean handleManualSamplingPlayButtonReleased()
	{
		switch (m_enStopPlayState)
		{
			case e_play:
				//the user just released the play button after pressing it
				//it is a normal release, no "long touch".
				CMainWindow.mHandler.removeMessages(96);
				if (m_expSetupDialog.getIsManualPlotSwitchChecked())
				{
					setAddManualSampleDialogDisplayMode(true, m_expSetupDialog.getManualPlotName());
				}
				break;

			case s_stopPending:
				//normal release but before "long touch" event was fired.
				//must cancel the delayed message of "long touch"
				CMainWindow.mHandler.removeMessages(95);

				//start flickering buton that indicates 'recording'
				m_enStopPlayState = enStopPlayState.e_play;
				ImageView btn = (ImageView) m_mainWindow.findViewById(R.id.play);
				btn.setImageResource(R.drawable.btn_manual_run_animation);
				AnimationDrawable frameAnimation = (AnimationDrawable) btn.getDrawable();
				frameAnimation.start();
				if (m_expSetupDialog.getIsManualPlotSwitchChecked())
				{
					setAddManualSampleDialogDisplayMode(true, m_expSetupDialog.getManualPlotName());
				}
				else
				{
					setAddManualSampleDialogDisplayMode(false, null);
				}
				break;
		}

		return true;
	}

	/**
	 * Button press in manual sampling. Disabled shows the reason, recording inserts the last
	 * received sample and schedules message 96 after 150 ms, and stopped starts a new run. Any
	 * other state is not handled and returns false.
	 */
	private boolean handleManualSamplingPlayButtonPressed()
	{
		switch (m_enStopPlayState)
		{
			case e_disabled:
				//running is disabled - show the info dialog
				m_mainWindow.alertDialog_runDisabledInfo.show();
				return false;

			case e_play:
				//user touches the 'play' button when experiment is already recording
				//a delayed message is sent after 150ms
				if (m_expSetupDialog.getIsManualPlotSwitchChecked())
				{
					// With a manual plot, a sample is inserted only after a value was entered in
					// the dialog, and the flag is reset so the next press needs a new value.
					if (m_ManualSampleAddNewDialog.isUpdatedWithNewValue())
					{
						m_ManualSampleAddNewDialog.initAfterOpeningNewDialog();
						m_mainWindow.insertLastReceivedSample(m_expSetupDialog.getIsManualPlotSwitchChecked());
					}
				}
				else
				{
					m_mainWindow.insertLastReceivedSample(m_expSetupDialog.getIsManualPlotSwitchChecked());
				}
				CMainWindow.mHandler.sendEmptyMessageDelayed(96, 150);
				return true;

			case e_stop:
				//start recording now
				m_mainWindow.GetGraphWindow().prepareNewExperiment(false);
				onPlayClicked(false);
				return true;
		}

		return false;
	}

	/**
	 * Down and up go to the manual handlers; any other action returns false.
	 */
	private boolean handleManualSamplingPlayButtonTouchedEvent(int action)
	{
		switch (action) //MotionEvent.getAction()
		{
			case MotionEvent.ACTION_DOWN:
				return handleManualSamplingPlayButtonPressed();

			case MotionEvent.ACTION_UP:
				return handleManualSamplingPlayButtonReleased();
		}

		return false;
	}

	/**
	 * Manual sampling acts on both press and release; other modes act on the press only, and every
	 * touch is consumed.
	 */
	boolean onPlayButtonStateChanged(int action)
	{
		if (getLastConfigurationMode() == enConfigurationMode.e_manualSampling)
		{
			return handleManualSamplingPlayButtonTouchedEvent(action);
		}
		else if (action == MotionEvent.ACTION_DOWN)
		{
			onStopPlayClicked();
		}

		return true;
	}

	/**
	 * Joins the bytes in decimal with commas, e.g. {1, 2, 3} gives "1,2,3". An empty array gives
	 * "empty".
	 */
	String printSensors(byte[] arr)
	{
		if (arr.length > 0)
		{
			String str = "";
			for (int i = 0; i < arr.length - 1; ++i)
				str += arr[i] + ",";
			str += arr[arr.length - 1];
			return str;
		}
		else {
			return "empty";
		}
	}


	/**
	 * Finds the sensor ListView and leaves it with an empty CSimpleSensorsNamesAdapter: one is
	 * created the first time, and the existing one is cleared after that.
	 */
	public void refillSensorsListView() {

		sensorsListView = (ListView) m_mainWindow.findViewById(R.id.sensorsList);
		if (sensorsListView == null)
			return;
		sensorsListAdapter = (CSimpleSensorsNamesAdapter) sensorsListView.getAdapter();
		if (sensorsListAdapter == null) {
			sensorsListAdapter = new CSimpleSensorsNamesAdapter(sensorsListView.getContext(),
					R.layout.sensors_list_item_external_sensor);
			sensorsListView.setAdapter(sensorsListAdapter);
		} else {
			sensorsListAdapter.clear();
		}
	}

	/**
	 * Needs refillSensorsListView to have set the adapter.
	 */
	protected void disableVideoView() {
		sensorsListAdapter.disableVideoView();
	}

	/**
	 * The archive adapter is an ArrayAdapter over m_archiveFileNames, so notifying is enough after
	 * that list changes in place.
	 */
	void refreshArchiveList()
	{
        ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) m_archiveList.getAdapter();
        arrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Empties the legend adapter's own items; legendList itself is not cleared here.
	 */
	public void refreshLegendListAdapter()
	{
		mLegendListAdapter.clear();
		mLegendListAdapter.notifyDataSetChanged();
	}

	public void refreshPredictionListAdapter()
	{
		mPredictionListAdapter.clear();
		mPredictionListAdapter.notifyDataSetChanged();
	}

    /**
     * Finds a sensor in another list: logger sensors by id and channel, device sensors by name.
     * Returns -1 for a null list or when nothing matches.
     */
    private int getSensorListIndex(List<SensorNameAndStatus> sensorsList, String sensorName, EnumSensors userId, int sensorChannel)
    {
    	if (sensorsList!=null)
    	{
	    	if (!EnumSensors.isDeviceInternalSensor(userId))
	    	{
		    	for(int i = 0; i < sensorsList.size(); ++i)
		    	{
		    		if((sensorsList.get(i).m_userSensorId == userId)&&
		    		   (sensorsList.get(i).m_sensorChannel == sensorChannel))
		    			return i;
		    	}
	    	}
	    	else
	    	{
		    	for(int i = 0; i < sensorsList.size(); ++i)
		    	{
		    		if(sensorName.equals(sensorsList.get(i).m_sensorName))
		    			return i;
		    	}
	    	}
    	}
    	return -1;
    }
    
    /**
     * Rebuilds the sensor list from the first logger's sensors plus the CPU temperature row,
     * keeping each known sensor's enabled flag and selected views. Rows are replaced only when the
     * sensor ids or channels differ from the current list. The rate list and play state are
     * recomputed either way.
     */
    public void refreshSensorsList()
    {
		if (LabmatesHandler.getInstance() == null)
			return;

		// Set before the list may change.
		mIsRefreshWasCalled = true;

    	List<SensorNameAndStatus> freshSensorList = new ArrayList<SensorNameAndStatus>();
    	
    	LabmatesHandler.getInstance().getConnectedSensorList();

		ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> loggerSensors  = null;
		// Only the first logger is read, and sensors with no known parameters are left out.
		if (CLogic.getInstance().m_loggers.size() > 0)
		{
			loggerSensors = CLogic.getInstance().m_loggers.get(0).GetLoggerInfo().getSensorsCopy();

			for (int i = 0; i < loggerSensors.size(); i++)
			{
				CMiLabDef.LoggerInfo.LoggerSensor sensor = loggerSensors.get(i);

				SensorParameters info =  LabmatesHandler.getSensorInfo(sensor.m_UserSensorId);

				if (info != null)
				{
				    SensorNameAndStatus s = new SensorNameAndStatus(info.getSensorName(), sensor.m_channel, sensor.m_LabmateSensorId, sensor.m_UserSensorId);
					s.m_genericType = sensor.m_GenericType;

					freshSensorList.add(s);
				}
			}

		}

		// Collected from the current list before it is replaced, so this holds the enabled device
		// sensors of the previous refresh, plus the CPU temperature row added below.
		deviceInternalSensorList.clear();
        for (SensorNameAndStatus sns : m_sensorsList)
        {
        	if (sns.m_isEnabled == true)
        	{
                LabmatesHandler.getInstance();
                if (LabmatesHandler.isInternalSensor(sns.m_genericSensorId))
        		{
        			deviceInternalSensorList.add(sns);
        		}
        	}
        }
        
        if (m_mainWindow.b_hasInternalCPUTemperatureSensor)
    	{
        	SensorParameters par = LabmatesHandler.getSensorInfo(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE);

        	if (par != null)
        	{
        		SensorNameAndStatus s = new SensorNameAndStatus(
						par.getSensorName(), -1, 
						par.getSensorID(), par.getSensorID());
	        	// The CPU temperature row takes its measurement list from the main window.
	        	addCPUTempMeasurments(s.m_selectedViews);
	    		deviceInternalSensorList.add(s);

				freshSensorList.add(s);
        	}
    	}
        
        //fresh connected list now holds all logger sensors and internal sensors
        if (!listsHaveSameSensors(freshSensorList, m_sensorsList))
        {
	    	//save last spinner selection and its index into freshSensorList
	        SensorSpinnerInfo lastChosenXaxisMeasurement = getChosenXaxisMeasurement();
            ArrayList<SensorNameAndStatus> lastSavedSensorInfoList = m_mainWindow.m_logic.getLastSavedList(m_mainWindow);


	        for (int indexInNewList = 0; indexInNewList < freshSensorList.size(); ++indexInNewList)
	        {
	        	SensorNameAndStatus sensor = freshSensorList.get(indexInNewList);
	        	
	        	// Gives the stored X-axis choice its sensor's index in the new list, matched by
	        	// channel and sensor id. It is then set to null so the check after the loop knows
	        	// it was found.
	        	if ((lastChosenXaxisMeasurement != null) &&
	        		(lastChosenXaxisMeasurement.m_SensorChannel == sensor.m_sensorChannel) &&
	        		(lastChosenXaxisMeasurement.m_SensorId == sensor.m_userSensorId))
	        	{
	        		lastChosenXaxisMeasurement.m_SensorIndex = indexInNewList;
	        		lastChosenXaxisMeasurement = null; // stop searching after setting an index
	        	}
	        	
	 			int indexInOldList= getSensorListIndex(m_sensorsList, sensor.m_sensorName, sensor.m_userSensorId, sensor.m_sensorChannel);
	 			if (indexInOldList != -1)
	 			{
	 				// A sensor already on the list keeps its enabled flag and shares the old row's
	 				// view list object, not a copy.
	 				sensor.m_isEnabled = m_sensorsList.get(indexInOldList).m_isEnabled;

					if (m_sensorsList.get(indexInOldList).m_selectedViews != null)
					{
						sensor.m_selectedViews = m_sensorsList.get(indexInOldList).m_selectedViews;
					}

					if (loggerSensors != null) {
						if (EnumSensors.isDeviceInternalSensor(sensor.m_userSensorId)) {

						}
					}
	 			}
	        	else
	        	{
	        		//not in old list. Check last saved state.
	        		int indexInLastSavedSettingsList = 
	        				getSensorListIndex(lastSavedSensorInfoList, sensor.m_sensorName, sensor.m_userSensorId, sensor.m_sensorChannel);
	        		// A sensor new to the list takes its state from the last saved list. The
	        		// camera always starts disabled there, and an empty saved view list gets view
	        		// 0. A sensor found in neither list starts with view 0 selected.
	        		if (indexInLastSavedSettingsList != -1)
	        		{
						if (sensor.m_userSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA)
						{
							sensor.m_isEnabled = false;
						}
						else {
							sensor.m_isEnabled = lastSavedSensorInfoList.get(indexInLastSavedSettingsList).m_isEnabled;
							if (lastSavedSensorInfoList.get(indexInLastSavedSettingsList).m_selectedViews != null) {

								sensor.m_selectedViews = lastSavedSensorInfoList.get(indexInLastSavedSettingsList).m_selectedViews;
								int x = sensor.m_selectedViews.size();
								if (x == 0) {
									sensor.m_selectedViews.add((short) 0);
								}
							}
						}
	        		} 
	        		else 
	        		{
						sensor.m_selectedViews.add((short) 0);
	        		}
	        	}
			
				if ((sensor.m_userSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA) && (sensor.m_isEnabled))
				{
					if (!m_mainWindow.videoIconVisible())
					{
						m_mainWindow.showVideoIcon(true);
					}
				}

				// A sensor with a single view always ends up with exactly view 0 selected,
				// whatever was stored.
				if (sensor.m_SensorParameters.getViewsCount() == 1) {
					sensor.m_selectedViews.clear();
					sensor.m_selectedViews.add((short)0);
				}
			}
	        
	        //if the active sensor has changed its id or index - reset the active sensor to none.
	        if (lastChosenXaxisMeasurement != null)
	        {
	        	// Still set after the loop means the chosen X-axis sensor is not on the new list,
	        	// so the choice is cleared.
	        	setChosenXaxisMeasurementAndIndex(null, -1);
	        }
	        
	        // Cleared and refilled rather than replaced, so the list object itself stays the same.
	        m_sensorsList.clear();
	        	
			for ( SensorNameAndStatus n : freshSensorList)
	        {
                // Adapter ids and EMPTY rows are never enabled, whatever was saved.
                if ( ( EnumSensors.isAdapterId(n.m_userSensorId) ) ||
                     (n.m_userSensorId == EnumSensors.EMPTY))
				{
					n.m_isEnabled = false;
				}
	        }
	        
	        m_sensorsList.addAll(freshSensorList);
	        
	        // Message 36 is posted only when the list was actually replaced.
	        CMainWindow.mHandler.sendEmptyMessage(36);

        }
		//update available rates list (if there is anything new)
		updateAvailableRatesList(m_sensorsList);

		//change the play icon according to the new sensors that are configured.
		changeRunBtnImageAndStateAccordingToMilabState();
    }

	private void addAccelerometerMeasurments(ArrayList<Short> viewsList) {
		m_mainWindow.addAccelerometerMeasurments(viewsList);
	}

	private void addCPUTempMeasurments(ArrayList<Short> viewsList)
	{
		m_mainWindow.addCPUTempMeasurments(viewsList);
	}

	private void addGPSMeasurments(ArrayList<Short> viewsList)
	{
		m_mainWindow.addGPSMeasurments(viewsList);
	}

        /**
         * Removes the name and its SD flag at the same index; false when the name is not listed.
         */
        public boolean removeFromArchive(String szArchivedName)
        {
            int nIndex = m_archiveFileNames.indexOf(szArchivedName);
            if (nIndex == -1)
                return false;
            m_archiveFileNames.remove(nIndex);
            m_archiveIsItemOnSD.remove(nIndex);
            return true;
        }

        /**
         * Renames in place, keeping the position and SD flag. If the renamed item is the open one,
         * the adapter's clicked name follows the new name.
         */
        public boolean renameArchiveFileOnList(String szOldName, String szNewName)
        {
            int nIndex = m_archiveFileNames.indexOf(szOldName);
            if (nIndex == -1)
                return false;
            m_archiveFileNames.set(nIndex, szNewName);
            if (getArchiveAdapter().getOpendArchivePostion() == nIndex)
                getArchiveAdapter().setLastClickedExpName(szNewName);
            return true;
        }

    /**
     * Clears the filtering flag and refills with an empty filter, which every name contains,
     * offering auto-saved experiments again.
     */
    void restoreArchiveStateAfterFilterFinished()
    {
		archiveFilteringInProgress = false;
        fillArchiveList(true, "");
        if (getArchiveAdapter().getcurrentOpendArchiveView() != null)
            getArchiveAdapter().notifyDataSetChanged();
    }

    /**
     * Answers from the first row with this id only; a later enabled row with the same id is not
     * seen.
     */
    public boolean sensorIsEnabledOnSensorList(EnumSensors sensorId)
    {
        for (int i = 0; i < m_sensorsList.size(); i++)
        {
            if (m_sensorsList.get(i).m_userSensorId == sensorId)
                return m_sensorsList.get(i).m_isEnabled;
        }
        return false;
    }

    /**
     * False as soon as the list is longer than the collected device sensors or holds a logger
     * sensor; an empty list gives true.
     */
    public boolean sensorListHoldsOnlyInternalSensors()
    {
        if (m_sensorsList.size() > deviceInternalSensorList.size())
            return false;

        for (int i = 0; i < m_sensorsList.size(); i++)
        {
            if (!EnumSensors.isDeviceInternalSensor(m_sensorsList.get(i).m_userSensorId))
                return false;
        }
        return true;
    }

    /**
     * Consumes move events so the legend list cannot scroll, while taps still reach it.
     */
    void disableLegandListScrolling()
    {
        mLegendListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;

                return false;
            }
        });
    }

    /**
     * Replaces the blocking listener with one that passes every event on.
     */
    void enableLegandListScrolling()
    {
        mLegendListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
    }

	void setM_enStopPlayState(enStopPlayState newState) {
		this.m_enStopPlayState = newState;
	}

    /**
     * Finds the activity's views and binds the home screen's listeners; runs after the first
     * layout and again from initAndBind. Each run creates new legend and prediction adapters, pads
     * the section titles by the v drawable's width plus 20 px, and records this view's current
     * size.
     */
    private void setDataMembers()
    {
        m_playIcon = (ImageView) m_mainWindow.findViewById(R.id.play);

        LinearLayout sensorsContainer = (LinearLayout) m_mainWindow.findViewById(R.id.sensorsContainer);
        LinearLayout sensorsHeader = (LinearLayout) sensorsContainer.findViewById(R.id.sensorsHeader);
        m_sensorLabel = (TextView) sensorsHeader.findViewById(R.id.sensorsLabel);

        m_sensorsListView = (ListView) sensorsContainer.findViewById(R.id.sensorsList);

        mLegendListView = (ListView) m_mainWindow.findViewById(R.id.legendList);
        mLegendListAdapter = new CSimpleLegendNamesAdapter(mLegendListView.getContext(),
                R.layout.legend_list_item);
        mLegendListView.setAdapter(mLegendListAdapter);

        mPredictionListView = (ListView) m_mainWindow.findViewById(R.id.predictionList);
        mPredictionListAdapter = new SimplePredictionNamesAdapter(mPredictionListView.getContext(),
                R.layout.legend_list_item);
        mPredictionListView.setAdapter(mPredictionListAdapter);

        Drawable d = getResources().getDrawable(R.drawable.v);
        int addPadding = d.getIntrinsicWidth() + 20;

        m_mainWindow.findViewById(R.id.sensorsLabel).
                setPadding(addPadding, 0, 0, 0);

        m_mainWindow.mPredictionContainerView.findViewById(R.id.setupLabel).
                setPadding(addPadding, 0, 0, 0);

        m_mainWindow.findViewById(R.id.tv_archiveTitle).
                setPadding(addPadding, 0, 0, 0);

        m_mainWindow.findViewById(R.id.tv_legendTitle).
                setPadding(addPadding, 0, 0, 0);

        m_mainWindow.findViewById(R.id.tv_predictionTitle).
                setPadding(addPadding, 0, 0, 0);

        m_mainWindow.findViewById(R.id.tv_archiveTitleWhenMaxed).
                setPadding(addPadding, 0, 0, 0);


        m_mainWindow.findViewById(R.id.tv_archiveHeader).
                setPadding(addPadding, 0, 0, 0);

        m_archiveList = (ListView) m_mainWindow.findViewById(R.id.archiveList);

        m_width = getWidth();
        m_height = getHeight();


        m_ArchiveSearchView = (SearchView) m_mainWindow.findViewById(R.id.archive_search_view);

        // The play icon reacts to raw touches, so manual sampling can tell a press from a release.
        m_playIcon.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onPlayButtonStateChanged(event.getAction());
            }
        });

        m_mainWindow.findViewById(R.id.list_item_setup_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSensorsSettingsClicked(false);
            }
        });

        // Each of the three plot style buttons applies its style to the graph and closes the
        // drawer.
        m_mainWindow.getGraphDrawer().findViewById(R.id.button_line).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_mainWindow.GetGraphWindow().setGraphPlotStyle(EnumPlotStyle.eLine, true);
                m_mainWindow.setGraphDrawerState(false, true);
            }
        });

        m_mainWindow.getGraphDrawer().findViewById(R.id.button_dotted_line).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_mainWindow.GetGraphWindow().setGraphPlotStyle(EnumPlotStyle.eDottedLine, true);
                m_mainWindow.setGraphDrawerState(false, true);
            }
        });

        m_mainWindow.getGraphDrawer().findViewById(R.id.button_dots).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_mainWindow.GetGraphWindow().setGraphPlotStyle(EnumPlotStyle.eDots, true);
                m_mainWindow.setGraphDrawerState(false, true);
            }
        });

        // Drag events over the drawer handle toggle the drawer for every action other than start,
        // enter, exit, drop and end. The touch listener starts such a drag on a scroll action and
        // toggles the drawer on release.
        m_mainWindow.getGraphDrawerOpenCloseImageView().setOnDragListener(new View.OnDragListener()
        {

            @Override
            public boolean onDrag(View v, DragEvent e)
            {
                switch (e.getAction())
                {
                    case DragEvent.ACTION_DRAG_ENTERED:
                    case DragEvent.ACTION_DRAG_EXITED:
                    case DragEvent.ACTION_DROP:
                    case DragEvent.ACTION_DRAG_ENDED:
                    case DragEvent.ACTION_DRAG_STARTED:
                    {
                        break;
                    }
                    default:
                        onclick();
                }

                return true;
            }
        });

        m_mainWindow.getGraphDrawerOpenCloseImageView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_SCROLL)
                {
                    v.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(
                                    m_mainWindow.getGraphDrawerOpenCloseImageView()),
                            null, 0);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    onclick();
                }
                return true;
            }
        });

        m_mainWindow.findViewById(R.id.list_item_setup_icon2).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSensorsSettingsClicked(false);
            }
        });

        m_mainWindow.mPredictionContainerView.findViewById(R.id.predictionSetupIcon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSensorsSettingsClicked(true);
            }
        });

    }


    /**
     * Offers to keep one auto-saved experiment file. Yes renames it to the same name with .mib and
     * lists it if it matches the active filter, or any name when name_contains is null. No deletes
     * the file.
     */
    private class SaveExperimentDialog extends Dialog {
        SaveExperimentDialog(Context context, final String exp_name, final String name_contains) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_save_autosaved_exp);

            // set dialog's properties
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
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
                    String filename = CLogic.removeExtension(exp_name) + ".mib";
                    CLogic.renameFile(exp_name, filename);
                    if (name_contains == null || exp_name.contains(name_contains)) {
                        addToArchive(CLogic.removeExtension(filename), true, true);
                    }
                    dismiss();
                }
            });

            View btnNo = this.findViewById(R.id.save_experiment_btn_no);
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CLogic.deleteFile(exp_name);
                    dismiss();
                }
            });
        }
    }

    /**
     * Toggles the graph drawer. Before it opens, the drawer list is filled with the axis row
     * (Sample number in manual sampling, Time otherwise) followed by the displayed plots, and the
     * drawer shrinks by 32 dp per row below six. Example: three rows give a drawer of (400 - 3 *
     * 32) * density and a body of (330 - 3 * 32) * density.
     */
    private void onclick(){
        if(!m_mainWindow.isGraphDrawerOpen()) {
            ArrayList<PlotNameAndIndex> plotNames = m_mainWindow.GetGraphWindow().getDisplayedPlotNamesAndIndexes();

            // With one plot or none, only the axis row is listed.
            if (plotNames.size() <= 1) {
                plotNames.clear();
            }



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
                drawerLayoutParams.height = (int) (((400) - ((6 - sizeOfList)*32))*scale);
                m_mainWindow.getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height = (int) (((330) - ((6 - sizeOfList)*32))*scale);
            }

            else {
                m_mainWindow.getGraphDrawer().getLayoutParams().height = (int) ((400) * scale);
                m_mainWindow.getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height = (int) ((330) * scale);
            }

            invalidate();
        }

        m_mainWindow.setGraphDrawerState(!m_mainWindow.isGraphDrawerOpen(), true);
    }

    /**
     * Checks the radio button of the graph's current style; any style other than dots and dotted
     * line checks line.
     */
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

    /**
     * Enters the manual stop-pending phase: shows the stop animation and schedules message 95
     * after 1080 + 180 = 1260 ms. A release before then cancels it in
     * handleManualSamplingPlayButtonReleased.
     */
    void startManualSamplingStopPendingPhase(){
        m_enStopPlayState = enStopPlayState.s_stopPending;
        ImageView playImageView = (ImageView)m_mainWindow.findViewById(R.id.play);

        playImageView.setImageResource(R.drawable.btn_manual_stop_animation);
        Drawable playImage = playImageView.getDrawable();
        ((AnimationDrawable)playImage).start();
        CMainWindow.mHandler.sendEmptyMessageDelayed(95, 1080+180);
    }



    // Sends the edit text focus message to the main handler after a short delay.

    void  setFocusableDelayed(){
        (new Timer()).schedule(new TimerTask() {
            // Each call makes a new Timer whose thread sends the single message.
            public void run() {
            Thread.currentThread().setName("focus edit text timer");
                CMainWindow.mHandler.sendEmptyMessage(37);
            }
        }, 100);
    }

    /**
     * Shows the disabled icon of the current mode; the caller sets the state field.
     */
    public void setImagePlayDisabled() {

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

    /**
     * Shows the enabled icon of the current mode. Prediction mode with no logger sensor measuring
     * falls back to auto sampling and switches prediction off.
     */
    public void setImagePlayEnabled() {

        switch (m_lastConfigurationMode){
            case e_autoSampling:
                m_playIcon.setImageResource(R.drawable.play_btn);
                break;
            case e_autoSamplingPrediction:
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
     * Highlights one run button and resets the others, in the main window and, when an archive
     * item is open, in its sub-menu. Main window buttons sit at child 1 of their wrappers, while
     * sub-menu buttons are direct children. With no main window entry at buttonIndex, nothing is
     * restyled, though the index is still stored.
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
     * Both tabs' rate pickers move to the same index because they show the same m_rateItems; then
     * the samples count and the setup summary are refreshed.
     */
    private void setRateNumberPicker(int currentIndexInRateNumberPicker){
        m_expSetupDialog.m_rateDuration.setPickerRateIndex(currentIndexInRateNumberPicker);
        m_expSetupDialog.m_triggerRateDuration.setPickerRateIndex(currentIndexInRateNumberPicker);
        m_expSetupDialog.updateSamplesNumInRateDuration();
        m_mainWindow.setRateDurationSamplesOfSetup();

    }

    /**
     * With a logger connected, clears the black box handler's last status before the first sensor
     * refresh.
     */
    public void setSensorsListAtStartUp(){
        if(m_mainWindow.m_logic.m_loggers.size() > 0){
            CBlackBoxHandler.getInstance().clearLastStatus();
        }

        refreshSensorsList();
    }

    /**
     * Splits the home window width into a right-aligned label of width / 2.5 and a left-aligned
     * value taking the rest; e.g. 1000 px gives 400 and 600.
     */
    void SetupTextToArchiveSubMenu(TextView txtViewItem, String txtItem, TextView txtViewValue, String txtValue) {
        txtViewItem.setText(txtItem);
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

        // Compared with the duration of the current mode's tab. When it is too long, both tabs'
        // pickers are set to the limit and their stored durations recomputed.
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

    /**
     * Recomputes the rates offered by both rate pickers. maxRate ends as the highest ordinal among
     * the sensors' minimum rates, starting from every hour. minRate ends as the lowest among their
     * maximum rates, starting from getAllowedMaxRate. The list runs from minRate's ordinal down to
     * maxRate's and is empty when the bounds cross. A null list means m_sensorsList.
     */
    public boolean updateAvailableRatesList(List<SensorNameAndStatus> sensorsList){
        EnumExperimentRate maxRate = EnumExperimentRate.RATE_CODE_EVERY_1_HOUR,
                minRate = getAllowedMaxRate();
        ArrayList<String> newRateItems = new ArrayList<>();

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

        for(int i = minRate.ordinal(); i >= maxRate.ordinal(); i--){
            newRateItems.add(getRateStr(i));
        }


        // On a change, the pickers are refilled and a default rate is chosen again, and the result
        // is true only when the new list is non-empty. Without a change, the duration is still
        // capped, or with no sensors at all the default rate is applied again.
        if(!Arrays.deepEquals(newRateItems.toArray(), m_rateItems.toArray())){
            m_rateItems = newRateItems;

            initRatePicker();
            // refresh your rate picker - always change the default value
            changeRateNumberPickerDefaultValue(getExperimentRate());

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
     * Fastest rate allowed by the connection and the number of enabled sensors with parameters. Up
     * to two sensors get the connection's limit: 100000 per second for Bluetooth or USB,
     * RATE_CODE_MAX_RATE for BLE, 50000 otherwise. Three to ten sensors get 10000 per second, and
     * more than ten get 1000.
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
     * The rate for manual sampling: MANUAL_DEFAULT_RATE clamped by ordinal into the window of the
     * enabled sensors and the connection. If a sensor's minimum rate has a higher ordinal than the
     * default, that minimum is used; if the window's fastest rate has a lower ordinal, the fastest
     * is used.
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

    /**
     * Animates the item's sub-menu to the height of its visible rows and, when opening, posts
     * message 35 after 100 ms.
     */
    void showArchiveItemSubMenu(View view, boolean isOpening){

        ViewGroup subViewGC = (ViewGroup) view.findViewById(R.id.llv_archiveList_itemSubMenu);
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
        if(isOpening)
            CMainWindow.mHandler.sendEmptyMessageDelayed(35, 100);
    }

    /**
     * Shows the running animation for the mode on the play icon and starts it; the cast requires
     * each of these resources to be an AnimationDrawable.
     */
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

        btnStopAnimation = (AnimationDrawable) playFrameAnimation;
        if (btnStopAnimation != null)
            btnStopAnimation.start();
    }

    /**
     * Stops the animation last started by startExperimentAnimationBtn.
     */
    public void stopExperimentAnimationBtn() {
        if (btnStopAnimation != null)
            btnStopAnimation.stop();
    }

    /**
     * In one animation set started on hideView, grows showView's sub-menu to its full height and
     * shrinks hideView's to 0, then posts message 35 after 100 ms.
     */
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

        hideView.startAnimation(animationSet);

        CMainWindow.mHandler.sendEmptyMessageDelayed(35, 100);
    }

    /**
     * Builds the dialog that confirms cancelling prediction. Cancel turns the prediction switch
     * back on. OK leaves prediction: it deletes the workspace, resets the archive list, restores
     * the home panels, sets e_stop and recomputes the play state.
     */
    private void createCancelPredictionDialog() {

        class cancelOnClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                m_expSetupDialog.getPredictionSwitchView().setChecked(true);
                m_expSetupDialog.m_autoSamplingView.findViewById(R.id.textViewPredict).setEnabled(true);
            }
        }

        class saveOnClickListener implements DialogInterface.OnClickListener{
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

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

                // e_stop must be set first, since changeRunBtnImageAndStateAccordingToMilabState
                // leaves e_predict alone.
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

    /**
     * Snapshot of the manual tab's plot switch, name and units.
     */
    ManualPlotData getManualPlotData(){
        ManualPlotData res = new ManualPlotData(
                m_expSetupDialog.getIsManualPlotSwitchChecked(),
                m_expSetupDialog.getManualPlotName(),
                m_expSetupDialog.getManualPlotUnits());

        return res;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {


    }

    /**
     * Pairs an X-axis spinner with its title; both are found in the tab layouts and set right
     * after construction.
     */
    private class SpinnerWithTitle {

        NoDefaultSpinner m_Spinner;
        TextView m_SpinnerTitle;

        SpinnerWithTitle() {
        }
    }

    /**
     * One sensor row. Id and channel identify the sensor across refreshes, while the enabled flag
     * and selected view indexes are the user's choice, carried over from the previous list or the
     * last saved one.
     */
    public static class SensorNameAndStatus implements Serializable {

        private static final long serialVersionUID = 1L;
        final String m_sensorName;
        public final int m_sensorChannel;
        public final EnumSensors m_userSensorId;
        public boolean m_isEnabled;
        EnumSensorAdapterType m_genericType = EnumSensorAdapterType.e_noAdapter;
        EnumSensors m_genericSensorId = null;
        public ArrayList<Short> m_selectedViews = new ArrayList<>();

        SensorParameters m_SensorParameters = null;

        final short m_sensorType;

        /**
         * Looks up the sensor's parameters by the user sensor id. Without parameters, the type is
         * -1 and the rate helpers skip the row.
         */
        SensorNameAndStatus(String name, int channel, EnumSensors genericSensorId, EnumSensors userSensorId) {
            m_sensorName = name;
            m_sensorChannel = channel;
            m_userSensorId = userSensorId;
            m_genericSensorId = genericSensorId;

            m_SensorParameters = LabmatesHandler.getSensorInfo(userSensorId);
            if (m_SensorParameters != null) {
                m_sensorType = m_SensorParameters.getSensorType();
            }
            else {
                m_sensorType = -1;
            }

        }

    }

    /**
     * Reasons isPlayShouldBeEnabled can return; changeRunBtnImageAndStateAccordingToMilabState
     * maps each one to an icon, a state and usually a message.
     */
    private enum EnPlayDissableReasons {
        PlayShouldBeEnabled, PlayDisabledReason_NoEnabledSensor, PlayDisabledReason_GpsSampleNotAvilableYet,
        PlayDisabledReason_NotEnoughMemoryForExperiment, PlayDisabledReason_EmptySensorIsEnabled,
        PlayDisabledReason_PendingSaves, PlayDisabledReason_Rate_NumberOfActiveSensorsNotAllowed,
        PlayDisabledReason_Rate_InternalSensorNotAllowed,
        PlayDisabledReason_Rate_NoIntersectionExists,
        playDisabledReasonTriggerSensorNotEnabledInTriggeredRun,
        playDisabledNotOnlyPhotoGatesEnabledInPhotogateRun,
        PlayDisabledReason_InvalidDurationTime, playDisabledMicrophoneAndCameraEnabled,
        playDisabledInternalHeartRateAndCameraEnabled,
        playDisabledUnsupportedPredictionSensorInPredictionMode
    }

    /**
     * Setup dialog with four tabs sharing one Go listener. Clicking a tab sets
     * m_configurationMode, and Go reads it to pick the rate/duration, the validation and the
     * X-axis spinner. It reacts to rate and duration picker changes and to first-step spinner
     * selections, and it gates the go button per configuration mode; each tab enables its own Go
     * button from its own inputs.
     */
    class ExpSetupDialog extends Dialog implements NumberPicker.OnValueChangeListener,
            AdapterView.OnItemSelectedListener {

        /**
         * The four tab bodies, inflated in buildSetupDialog.
         */
        private View m_autoSamplingView;
        private View m_eventBasedSamplingView;
        private View m_manualSamplingView;
        private View m_triggerSamplingView;
        private TabHost m_tabsContainer;
        private NoDefaultSpinner m_eventStep2Spinner;

        private ImageView m_cartImage;
        private TextView m_cartRequirement1;
        /**
         * The first-step text last picked; onItemSelected uses it to interpret a second-step
         * choice.
         */
        private String m_step1ChosenStr;
        /**
         * Photogate distance or width text, stored by Go in event mode.
         */
        String m_photoGateDistance_width;
        /**
         * Rate and duration pickers of the auto tab; the triggered, manual and event modes use
         * m_triggerRateDuration.
         */
        CRateDuration m_rateDuration;


        // Spinner that holds the trigger names.
        Spinner m_triggerNamesSpinner;

        // Text edit components of the triggering mode.
        private EditText m_triggerBeforeAboveValue;
        /**
         * Below is at position 0 and Above at 1; Go maps Below to trigger type 1 and Above to 0.
         */
        private Spinner m_above_below_spinner;
        /*The value that the user expects the trigger to be started with.*/
        float m_triggerChosenValue = -1; // -1: not yet chosen
        /**
         * Reused for every invalid trigger value message; the message is set before each show.
         */
        private AlertDialog m_triggerNotBetweenDialog;

        // used for calculation when configuration mode is triggering.
        CRateDuration m_triggerRateDuration;
        private ImageView m_autoSamplingImageView;
        private ImageView m_triggerImageView;
        private ImageView m_manualSamplingImageView;
        private ImageView m_eventImageView;
        private View m_autoSamplingIndicatorView;
        private View m_triggeringIndicatorView;
        private View m_manualSamplingIndicatorView;
        private View m_eventBasedIndicatorView;

        /**
         * Cleared when prediction is cancelled from the cancel dialog.
         */
        private boolean mIsPredictionChecked = false;
        /**
         * Set by initDialogAppearance from the enabled sensors each time the dialog is shown.
         */
        private boolean mIsPredictionSupported = true;

        /**
         * @return the mIsPredictionChecked
         */
        public boolean getIsPredictionChecked() {
            return mIsPredictionChecked;
        }

        /**
         * Auto sampling until another tab or mode is chosen. The default matches tab 0, which is
         * shown first, and the initial header colors and icons set while building.
         */
        enConfigurationMode m_configurationMode = enConfigurationMode.e_autoSampling;

        private NoDefaultSpinner m_eventStep1Spinner;
        /*The X axis measurement chosen for auto sampling.*/
        SpinnerWithTitle m_AutoSamplingXaxisMesurementSpinner = new SpinnerWithTitle();
        /*Prediction switch of the auto sampling tab.*/
        private Switch mPredictSwitchView = null;
        private SpinnerWithTitle m_ManualSamplingXaxisMesurementSpinner = new SpinnerWithTitle();


        private Switch m_ManualPlotSwitchView = null;
        private EditText m_ManualPlotNameEditText = null;
        private EditText m_ManualPlotUnitEditText = null;
        private boolean m_isManualPlotNameEmpty = true;
        private boolean m_isManualPlotUnitEmpty = true;
        private View m_ManualSamplingGoButtonView = null;


        /**
         * Only sets the layout. buildSetupDialog, called right after construction in init, creates
         * the tabs.
         */
        ExpSetupDialog(Context context) {
            super(context);

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.exp_setting_dialog);
        }

        /**
         * Maps the texts of the two event spinners to a timing type; e.g. Velocity with Between
         * gates gives TIMING_TYPE_VELOCITY_TWO_GATES. Pairs with no mapping, such as Acceleration
         * with Pendulum, give TIMING_TYPE_TIME_ONE_GATE.
         */
        CMiLabDef.eTimingTriggerType getTimingTriggerConfigartion() {
            if (((String) m_eventStep1Spinner.getSelectedItem()).compareTo(
                    getResources().getString(R.string.Time)) == 0) {
                if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.At_one_gate)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Between_gates)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_TWO_GATES;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Pendulum)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_PENDULUM;
                }
            } else if (((String) m_eventStep1Spinner.getSelectedItem())
                    .compareTo(getResources().getString(R.string.Velocity)) == 0) {

                if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.At_one_gate)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_VELOCITY_ONE_GATE;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Between_gates)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_VELOCITY_TWO_GATES;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Collision)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_VELOCITY_COLLISION;
                }

            } else if (((String) m_eventStep1Spinner.getSelectedItem())
                    .compareTo(getResources().getString(R.string.Acceleration)) == 0) {
                if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.Between_gates)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_ACCELERATION_TWO_GATES;
                } else if (((String) m_eventStep2Spinner.getSelectedItem())
                        .compareTo(getResources().getString(R.string.At_one_gate)) == 0) {
                    return CMiLabDef.eTimingTriggerType.TIMING_TYPE_ACCELERATION_ONE_GATES;
                }
            }
            return CMiLabDef.eTimingTriggerType.TIMING_TYPE_TIME_ONE_GATE;
        }

        /**
         * Rebuilds the second event spinner for the selected first step, keeping its selection
         * when still offered and otherwise selecting the first item; Between gates needs exactly
         * two photogates. Time also offers Pendulum and disables and blanks the distance field.
         * The event Go button is enabled at the end.
         */
        void narrowStep2SpinnerChoices() {
            String firstStepSelected = ((String) m_eventStep1Spinner.getSelectedItem());
            String requestedSecondStepSpinnerSelection = ((String) m_eventStep2Spinner
                    .getSelectedItem());
            if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Time)) == 0) {
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.Pendulum));
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);
                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }
                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(false);
                EditText et = (EditText) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                et.setHint("");
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText("");

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources()
                    .getString(R.string.Velocity)) == 0) {
                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }

                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);
                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Acceleration)) == 0) {
                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }

                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);
                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }


            }
            m_expSetupDialog.m_eventBasedSamplingView.findViewById(R.id.goButton)
                    .setEnabled(true);
        }

        /**
         * Listener of both event spinners, told apart by the picked text. A first-step text
         * rebuilds the second spinner and sets the distance field's hint and unit. A second-step
         * text updates the picture and the photogate requirement, read together with
         * m_step1ChosenStr.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            String firstStepSelected = (String) parent.getItemAtPosition(position);
            String requestedSecondStepSpinnerSelection = ((String) m_eventStep2Spinner
                    .getSelectedItem());
            if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Time)) == 0) {

                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.Pendulum));
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);

                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }
                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(false);
                EditText et = (EditText) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                et.setHint("");
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText("");
            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Velocity)) == 0) {
                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);

                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }

                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(true);
                // Distance for two gates, width for one gate.
                if (requestedSecondStepSpinnerSelection.compareTo(m_mainWindow.getResources()
                        .getString(R.string.Between_gates)) == 0) {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.distance));

                } else {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.width));
                }
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText(getResources().getString(R.string.unit_cm));

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Acceleration)) == 0) {

                m_step1ChosenStr = firstStepSelected;
                ArrayList<String> itemsArrayList = new ArrayList<String>();
                itemsArrayList.add(m_mainWindow.getResources()
                        .getString(R.string.At_one_gate));
                if (getNumOfPhotogates() == 2) {
                    itemsArrayList.add(m_mainWindow.getResources().getString(R.string.Between_gates));
                }
                ArrayAdapter<String> AddreessesAdapter = new ArrayAdapter<String>(
                        getContext(), R.layout.my_simple_spinner_for_event_based_item,
                        itemsArrayList);

                AddreessesAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_eventStep2Spinner.setAdapter(AddreessesAdapter);
                // checking if the requestedSecondStepSpinnerSelection selected element exists in
                // the new list of step2.
                int indexOfRequestedSecondStepSpinnerSelection =
                        itemsArrayList.indexOf(requestedSecondStepSpinnerSelection);
                if (indexOfRequestedSecondStepSpinnerSelection != -1) {
                    // so we set it to be the selected item.
                    m_eventStep2Spinner.setSelection(indexOfRequestedSecondStepSpinnerSelection);
                } else {
                    // else, we select the first item.
                    m_eventStep2Spinner.setSelection(0);
                }


                View v = m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                v.setEnabled(true);
                EditText et = (EditText) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_distance_width);
                et.setHint(getResources().getString(R.string.width));
                TextView txv = (TextView) m_eventBasedSamplingView
                        .findViewById(R.id.photogate_cm);
                txv.setText(getResources().getString(R.string.unit_cm));

            } else if ((m_step1ChosenStr.compareTo(m_mainWindow.getResources().getString(
                    R.string.Time)) == 0)
                    && (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.At_one_gate)) == 0)) {
                m_cartImage
                        .setImageResource(R.drawable.at_one_gate_time_velocity);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.one_photogate));
            } else if (m_step1ChosenStr.compareTo(m_mainWindow.getResources()
                    .getString(R.string.Velocity)) == 0) {

                if (firstStepSelected.compareTo(m_mainWindow.getResources()
                        .getString(R.string.Between_gates)) == 0) {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.distance));
                } else {
                    EditText et = (EditText) m_eventBasedSamplingView
                            .findViewById(R.id.photogate_distance_width);
                    et.setHint(getResources().getString(R.string.width));
                }

                if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                        R.string.At_one_gate)) == 0) {
                    m_cartImage
                            .setImageResource(R.drawable.at_one_gate_time_velocity);
                    m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                            R.string.one_photogate));
                }

            } else if ((m_step1ChosenStr.compareTo(m_mainWindow.getResources().getString(
                    R.string.Acceleration)) == 0)
                    && (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.At_one_gate)) == 0)) {
                m_cartImage
                        .setImageResource(R.drawable.at_one_gate_time_velocity);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.one_photogate));

            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Between_gates)) == 0) {
                m_cartImage.setImageResource(R.drawable.between_gates);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.two_photogates));
            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Pendulum)) == 0) {
                m_cartImage.setImageResource(R.drawable.pendulum);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.one_photogate));
            } else if (firstStepSelected.compareTo(m_mainWindow.getResources().getString(
                    R.string.Collision)) == 0) {
                m_cartImage.setImageResource(R.drawable.collision);
                m_cartRequirement1.setText(m_mainWindow.getResources().getString(
                        R.string.two_photogates));
            }

        }


        /**
         * ArrayAdapter whose getView adds nothing to the parent's.
         */
        class MyAdapter extends ArrayAdapter<String> {

            MyAdapter(Context context, int textViewResourceId, String[] objects) {
                super(context, textViewResourceId, objects);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View result=super.getView(position, convertView, parent);

                return(result);
            }

        }

        /**
         * Plot label for a timing run, e.g. the PhotoGate text, Velocity and the m/s unit text.
         * Empty before the event tab is built.
         */
        String getPhotogateMode(){
            if (m_eventStep1Spinner != null) {
                String firstStep = (String) m_eventStep1Spinner.getSelectedItem();
                if (firstStep.compareTo(getResources().getString(R.string.Time)) == 0)
                    return getResources().getString(R.string.PhotoGate) + " " + firstStep+ " " +  getResources().getString(R.string.s);
                else if (firstStep.compareTo(getResources().getString(R.string.Velocity)) == 0)
                    return getResources().getString(R.string.PhotoGate) + " " + firstStep + " " +  getResources().getString(R.string.unit_meter_sec);
                else if (firstStep.compareTo(getResources().getString(R.string.Acceleration)) == 0)
                    return getResources().getString(R.string.PhotoGate) + " " + firstStep + " " +  getResources().getString(R.string.unit_meter_sec_2);
            }
            return "";
        }


        Switch getPredictionSwitchView(){return mPredictSwitchView;}

        boolean getIsManualPlotSwitchChecked(){return m_ManualPlotSwitchView.isChecked();}
        String getManualPlotName(){return m_ManualPlotNameEditText.getText().toString();}
        String getManualPlotUnits(){return m_ManualPlotUnitEditText.getText().toString();}



        /**
         * First event spinner: Time, Velocity and Acceleration, with Time selected and this dialog
         * as listener.
         */
        private void initEventTabContent(View fragV){
            m_eventStep1Spinner = (NoDefaultSpinner)fragV.findViewById(R.id.first_step_spinner);
            /*fill first step spinner*/
            ArrayList<String> firstStepSpinnerElements = new ArrayList<>();
            firstStepSpinnerElements.add(m_mainWindow.getResources().getString(R.string.Time));
            firstStepSpinnerElements.add(m_mainWindow.getResources().getString(R.string.Velocity));
            firstStepSpinnerElements.add(m_mainWindow.getResources().getString(R.string.Acceleration));
            ArrayAdapter<String> firstAdapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_for_event_based_item, firstStepSpinnerElements);
            firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_eventStep1Spinner.setAdapter(firstAdapter);
            m_eventStep1Spinner.setSelection(0);
            m_eventStep1Spinner.setOnItemSelectedListener(this);

            ArrayList<String> firstStepSpinnerElements2 = new ArrayList<>();
            firstStepSpinnerElements2.add(m_mainWindow.getResources().getString(R.string.At_one_gate));
            firstStepSpinnerElements2.add(m_mainWindow.getResources().getString(R.string.Between_gates));
            firstStepSpinnerElements2.add(m_mainWindow.getResources().getString(R.string.Pendulum));
            String sSpinnerItems[] = new String[firstStepSpinnerElements2.size()];
            firstStepSpinnerElements2.toArray(sSpinnerItems);
            MyAdapter adapter = new MyAdapter(getContext(), R.layout.my_simple_spinner_for_event_based_item, sSpinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * @return true if the experiment of the given mode can be started with the current settings
         */
        boolean shouldEnableGoButton(enConfigurationMode mode){
            switch (mode){
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    // A mode can start when the duration times samples per second truncates to at
                    // least one sample. Example: 5 seconds at every 10 seconds gives 0.5, which
                    // truncates to 0, so Go stays off.
                    return (int) (m_rateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(m_rateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[m_rateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) > 0;
                case e_triggering:
                    // Triggering also needs a trigger sensor selected and a trigger value typed.
                    if ((int) (m_triggerRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) > 0){
                        // a trigger sensor and a trigger value must be chosen
                        String triggerName = (String) m_triggerNamesSpinner.getSelectedItem();
                        if (triggerName != null && triggerName.length() > 0 && m_triggerBeforeAboveValue.getText().length() > 0){
                            return true;
                        }
                    }
                    return false;
                case e_manualSampling:
                // Manual and event modes always pass here; their own listeners and Go's checks
                // gate them.
                case e_event_based_time_measuring:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Prediction is switched off and locked while an enabled sensor does not support it;
         * nothing here re-enables it.
         */
        void initDialogAppearance() {
            mIsPredictionSupported = isPredictionSupported();

            if (!mIsPredictionSupported){
                mPredictSwitchView.setChecked(false);
                mPredictSwitchView.setEnabled(false);
            }
        }

        /**
         * Keeps the duration pickers within the mode's longest duration and refreshes the samples
         * count and the Go button. The limit is split into hours, minutes and seconds. At the top
         * hour or minute, the next unit's maximum drops by one when the lower unit exceeds its
         * part of the limit. A rate change recomputes the limit itself.
         */
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            String expRate = Integer.toString(newVal);
            CRateDuration currentRateDuration = null;
            if (m_configurationMode == enConfigurationMode.e_autoSampling || m_configurationMode == enConfigurationMode.e_autoSamplingPrediction) {
                currentRateDuration = m_rateDuration;
            } else if (m_configurationMode == enConfigurationMode.e_triggering) {
                currentRateDuration = m_triggerRateDuration;
            }
            // Example with a limit of 3725: 3725 % 60 = 5 seconds; 3725 % 3600 = 125 and (125 - 5)
            // / 60 = 2 minutes; (3725 - 120 - 5) / 3600 = 1 hour.
            int maxSeconds = currentRateDuration.getMaxSecondsForCurrExp()%60;
            int maxMinutes = currentRateDuration.getMaxSecondsForCurrExp()%3600;
            maxMinutes = (maxMinutes - maxSeconds)/60;
            int maxHours = (currentRateDuration.getMaxSecondsForCurrExp() - (maxMinutes*60) - maxSeconds)/3600 ;

            // The new value's digits become the picker frame's content description.
            if ((picker == currentRateDuration.m_hoursPickerHolder.getNumberPicker())
                    || (picker == currentRateDuration.m_minutesPickerHolder.getNumberPicker())
                    || (picker == currentRateDuration.m_secondsPickerHolder.getNumberPicker())
                    || (picker == currentRateDuration.m_ratePickerHolder.getNumberPicker())){
                ((FrameLayout)picker.getParent()).setContentDescription(expRate);
            }

            View defaultButtonContainer = null;
            if (picker==currentRateDuration.m_secondsPickerHolder.getNumberPicker()){
                if (currentRateDuration.m_hoursPickerHolder.getNumberPicker().getValue() == maxHours) {
                    if ( (currentRateDuration.m_secondsPickerHolder.getNumberPicker().getValue() > maxSeconds) && (maxMinutes != 0)) {
                        currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(maxMinutes-1);
                    }
                    else{
                        currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(maxMinutes);
                    }
                }
                else{
                    currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(59);
                }

                if (currentRateDuration.m_minutesPickerHolder.getNumberPicker().getValue() == maxMinutes ){
                    if(currentRateDuration.m_secondsPickerHolder.getNumberPicker().getValue() <= maxSeconds){
                        currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours);
                    }else{
                        if (maxHours != 0) {
                            currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours - 1);
                        }
                    }

                }
            }
            else if (picker==currentRateDuration.m_minutesPickerHolder.getNumberPicker()){
                if (currentRateDuration.m_minutesPickerHolder.getNumberPicker().getValue() > maxMinutes ||
                       (currentRateDuration.m_minutesPickerHolder.getNumberPicker().getValue() == maxMinutes && currentRateDuration.m_secondsPickerHolder.getNumberPicker().getValue() > maxSeconds && maxHours != 0)){
                    currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours-1);
                }else{
                    currentRateDuration.m_hoursPickerHolder.getNumberPicker().setMaxValue(maxHours);
                }
            }
            else if (picker==currentRateDuration.m_hoursPickerHolder.getNumberPicker()){
                if(currentRateDuration.m_hoursPickerHolder.getNumberPicker().getValue() < maxHours ){
                    currentRateDuration.m_minutesPickerHolder.getNumberPicker().setMaxValue(59);
                }

            }else if (picker==currentRateDuration.m_ratePickerHolder.getNumberPicker()){
                currentRateDuration.setMaxOfDurationPickers(getMaxSecondsForCurrentRate(getRateEnum(currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[currentRateDuration.m_ratePickerHolder.getNumberPicker().getValue()])),false);


            }

            // Samples are the whole samples in the duration plus one; e.g. 10 seconds at 25 per
            // second gives 251.
            int samplesNum = (int) (currentRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[currentRateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) + 1;
            //Do accessibility changes
            currentRateDuration.updateSamplesValueTextView(samplesNum);

            switch (m_configurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    defaultButtonContainer = m_autoSamplingView.findViewById(R.id.goButton);
                    break;
                case e_triggering:
                    defaultButtonContainer = m_triggerSamplingView.findViewById(R.id.goButton);
                    break;
                case e_manualSampling:
                    defaultButtonContainer = m_manualSamplingView.findViewById(R.id.goButton);
                    break;
                default:
                    break;
            }
            if (defaultButtonContainer != null) {
                defaultButtonContainer.setEnabled(shouldEnableGoButton(m_configurationMode));
            }
            setContentDescription(expRate);

        }

        /**
         * Update number of samples and return updated number of samples.
         * @return The new calculated samples num.
         */
        private int updateSamplesNumInRateDuration() {
            // Only the auto and triggered modes select a picker set here; other modes leave the
            // count at 0. Without displayed rate values, DEFAULT_RATE is used.
            CRateDuration currentRateDuration = null;
            if (m_configurationMode == enConfigurationMode.e_autoSampling || m_configurationMode == enConfigurationMode.e_autoSamplingPrediction) {
                currentRateDuration = m_rateDuration;
            } else if (m_configurationMode == enConfigurationMode.e_triggering) {
                currentRateDuration = m_triggerRateDuration;
            }

            int sampleRate = 0;
            if (currentRateDuration != null){
                if (currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues() == null){
                    sampleRate = (int) (currentRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(DEFAULT_RATE)) + 1;
                } else {
                    sampleRate = (int) (currentRateDuration.calcExperimentDurationInSeconds(false) *  getNumSamplesInSecondForCurrentRate(getRateEnum(currentRateDuration.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[currentRateDuration.m_ratePickerHolder.getNumberPicker().getValue()]))) + 1;
                }
                currentRateDuration.setSamplesNum(sampleRate);
                currentRateDuration.updateSamplesValueTextView(sampleRate);
            }

            return sampleRate;
        }

        /**
         * Trigger names in m_sensorsThatHaveTrigger order. With none, the spinner's prompt asks
         * for a sensor, which Go reads as no trigger chosen.
         */
        private void fillTriggerNamesSpinner(){

            ArrayAdapter<String> firstAdapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_item, getTriggerSensorNames());
            firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_triggerNamesSpinner.setAdapter(firstAdapter);
            // if there are possible triggers

            if (m_triggerNamesSpinner.getAdapter() != null && m_triggerNamesSpinner.getAdapter().getCount()  > 0){
                // default selected item is the first one.
                m_triggerNamesSpinner.setSelection(0);
            }
            else{
                m_triggerNamesSpinner.setPrompt(getResources().getString(R.string.choose_sensor));
            }


        }

        /**
         * Fills the X-axis spinner with the title entry followed by the participating views.
         */
        private void fillXaxisMeasurementsSpinner(SpinnerWithTitle spinerWithTitle, int spinnerTitle){

            ArrayAdapter<String> firstAdapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_item, getExperimetParticipatingViews(spinnerTitle));
            firstAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinerWithTitle.m_Spinner.setAdapter(firstAdapter);

        }
        /**
         * return sensor names that have trigger
         * @return
         */
        private ArrayList<String> getTriggerSensorNames(){
            // go through all chosen sensors and check which has trigger.
            ArrayList<String> triggersArrayList = new ArrayList<String>();
            // Positions match m_sensorsThatHaveTrigger, so a spinner position indexes that list.
            for (int position = 0;position < m_sensorsThatHaveTrigger.size();position++){
                triggersArrayList.add(m_sensorsThatHaveTrigger.get(position).getSensorName());
            }
            return triggersArrayList;
        }

        /**
         * return the spinner title followed by the participating sensor views
         * @return
         */
        private ArrayList<String> getExperimetParticipatingViews(int spinnerTitle){
            ArrayList<String> viewsArrayList = new ArrayList<String>();
            viewsArrayList.add(getResources().getString(spinnerTitle));
            // Sensor views are listed only when there are at least two; with one, the spinner
            // offers just the default axis.
            if (m_ExperimentParticipatingViews.size() > 1) {
                for (int position = 0; position < m_ExperimentParticipatingViews.size(); position++) {
                    viewsArrayList.add(m_ExperimentParticipatingViews.get(position).getSensorName() + ", " + m_ExperimentParticipatingViews.get(position).getSensorViewName());
                }
            }
            return viewsArrayList;
        }

        void showDistanceNotEnteredDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            builder.setMessage(getResources().getString(R.string.you_must_enter_a_distance));
            builder.show();
        }

        void showWidthNotEnteredDialog() {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());

            builder.setMessage(getResources().getString(R.string.you_must_enter_a_width));
            builder.show();
        }

        //setupDialog related methods
        private void buildSetupDialog() {


        /*
        Create the different tabs premises...*/
            m_autoSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.rate_duration_layout, null, false);
            // The auto tab's setup calls through m_expSetupDialog, which init assigns before this
            // runs.
            initAutoSamplingTabContent(m_autoSamplingView);


            m_triggerSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.trigger_sampling_tab_content, null, false);
            m_triggerRateDuration = new CRateDuration(m_triggerSamplingView.findViewById(R.id.trigger_sampling_rate_duration));

            m_manualSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.manual_sampling, null, false);
            initManualSamplingTabContent(m_manualSamplingView);

            m_eventBasedSamplingView = LayoutInflater
                    .from(m_mainWindow).inflate(R.layout.event_based, null, false);
            m_cartImage = (ImageView) m_eventBasedSamplingView.findViewById(R.id.cartImage);
            m_cartRequirement1 = (TextView) m_eventBasedSamplingView.findViewById(R.id.photoGateLabel_1);

            m_eventStep2Spinner = ((NoDefaultSpinner) m_eventBasedSamplingView.findViewById(R.id.second_step_spinner));
            m_eventStep2Spinner.setOnItemSelectedListener(this);

            if (CMiLabDef.getProximateDensity(m_mainWindow.getDeviceDensity()) != 213) {
                m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width).setBackground(m_mainWindow.getResources()
                        .getDrawable(R.drawable.my_edit_text_holo_light));
            }

            ((EditText) m_triggerSamplingView.findViewById(R.id.triggerValueEditText)).setIncludeFontPadding(false);
            initTriggerTabContent(m_triggerSamplingView);

            initEventTabContent(m_eventBasedSamplingView);

            // Each body goes into the TabHost's tabcontent frame and gets its id before
            // setContent(id) looks it up. The order of these addView calls does not set the tab
            // order; the addTab calls below do.
            FrameLayout tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);

            tabContent.addView(m_autoSamplingView);

            tabContent.addView(m_triggerSamplingView);

            tabContent.addView(m_eventBasedSamplingView);
            tabContent.addView(m_manualSamplingView);

            m_tabsContainer = (TabHost) findViewById(R.id.TabsContainer);
            m_tabsContainer.setup();
            m_autoSamplingView.setId(R.id.AUTO_SAMPLING_RATE_DURATION_VIEW_ID);
            m_triggerSamplingView.setId(R.id.TRIGGER_SAMPLING_RATE_DURATION_ID);
            m_manualSamplingView.setId(R.id.MANUAL_SAMPLING_VIEW_ID);
            m_eventBasedSamplingView.setId(R.id.EVENT_TIME_MEASURING_VIEW_ID);

            m_autoSamplingIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);
            ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setText(m_mainWindow.getResources().getString(R.string.Auto_Sampling));
            m_autoSamplingImageView = (ImageView) m_autoSamplingIndicatorView.findViewById(R.id.tabImageView);
            m_autoSamplingImageView.setImageResource(R.drawable.play_btn);

            m_triggeringIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);
            ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setText(m_mainWindow.getResources().getString(R.string.Triggered_Sampling));
            m_triggerImageView = (ImageView) m_triggeringIndicatorView.findViewById(R.id.tabImageView);
            m_triggerImageView.setImageResource(R.drawable.trigger_play);

            m_manualSamplingIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);
            ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setText(m_mainWindow.getResources().getString(R.string.Manual_Sampling));
            m_manualSamplingImageView = (ImageView) m_manualSamplingIndicatorView.findViewById(R.id.tabImageView);
            m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_enabled);

            m_eventBasedIndicatorView = LayoutInflater.from(m_mainWindow).inflate(R.layout.tab_header, null, false);


            ((ImageView) m_eventBasedIndicatorView.findViewById(R.id.tabImageView)).setImageResource(R.drawable.event_disable);
            m_eventImageView = (ImageView) m_eventBasedIndicatorView.findViewById(R.id.tabImageView);


            ((LinearLayout) findViewById(android.R.id.tabs)).setDividerDrawable(null);

            ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
            ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
            ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
            ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));


            // Tabs 0 to 3 are auto, triggered, manual and event, matching the *_SAMPLING_LOCATION
            // constants.
            TabHost.TabSpec firstTabSpec = m_tabsContainer.newTabSpec("tab1");
            firstTabSpec.setIndicator(m_autoSamplingIndicatorView);
            firstTabSpec.setContent(m_autoSamplingView.getId());
            m_tabsContainer.addTab(firstTabSpec);

            TabHost.TabSpec secondTabSpec = m_tabsContainer.newTabSpec("tab2");
            secondTabSpec.setIndicator(m_triggeringIndicatorView);
            secondTabSpec.setContent(m_triggerSamplingView.getId());
            m_tabsContainer.addTab(secondTabSpec);

            TabHost.TabSpec fourthTabSpec = m_tabsContainer.newTabSpec("tab3");
            fourthTabSpec.setIndicator(m_manualSamplingIndicatorView);
            fourthTabSpec.setContent(m_manualSamplingView.getId());
            m_tabsContainer.addTab(fourthTabSpec);

            TabHost.TabSpec thirdTabSpec = m_tabsContainer.newTabSpec("tab4");
            thirdTabSpec.setIndicator(m_eventBasedIndicatorView);
            thirdTabSpec.setContent(m_eventBasedSamplingView.getId());
            m_tabsContainer.addTab(thirdTabSpec);

            // After the first layout, the first samples text view found in the dialog takes the
            // seconds picker's height.
            final TextView samplesTV = (TextView) findViewById(R.id.samplesValueTextView);
            ViewTreeObserver vto = samplesTV.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    samplesTV.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    samplesTV.getLayoutParams().height = m_rateDuration.m_secondsPickerHolder.getNumberPicker().getHeight();
                }
            });
            m_autoSamplingImageView.setImageResource(R.drawable.play_btn);
            m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
            m_triggerImageView.setImageResource(R.drawable.trigger_disable);

            // Turning the switch off while the prediction graph is visible asks for confirmation
            // first.
            final View.OnClickListener predictSwitch = new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    Switch predictSwitch = (Switch) v;
                    boolean bChecked = predictSwitch.isChecked();
                    if (!bChecked)
                        if (m_mainWindow.getPredictionGraphMode() == PredictionGraphViewStateEnum.VISIBLE) {
                            //The user is attempting to cancel prediction.
                            alertDialog_cancelPrediction.show();
                        }
                }
            };

            // Shared Go listener. It reads m_configurationMode and validates the tab's inputs,
            // then stores the mode, sizes the run and recomputes the play state. Finally it
            // records the X axis or trigger and closes. A failed check shows a dialog and keeps
            // the setup open.
            final View.OnClickListener goButtonListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CRateDuration rateDurationToUpdate = null;
                    switch (m_configurationMode) {
                        case e_autoSampling:
                        case e_autoSamplingPrediction:// Since there are two different states that auto sampling corresponds to

                            // In auto mode the switch decides between prediction and plain auto
                            // sampling.
                            if (mPredictSwitchView.isChecked()) {
                                //Prepare the prediction graph view for the coming experiment.
                                m_mainWindow.getPredictionGraphWindow().removeAllPlots();
                                m_configurationMode = enConfigurationMode.e_autoSamplingPrediction;

                            } else {//When no prediction is required the preparation on the prediction graph is not required.
                                m_mainWindow.cancelPredictionState();
                                m_configurationMode = enConfigurationMode.e_autoSampling;

                            }

                            rateDurationToUpdate = m_rateDuration;


                            break;
                        case e_triggering:
                        case e_event_based_time_measuring:
                        case e_manualSampling:


                            // Triggered, event and manual modes share the trigger tab's pickers
                            // for rate and duration.
                            rateDurationToUpdate = m_triggerRateDuration;


                            break;


                    }


                    // The graph drawer is hidden when typed manual values replace the X axis.
                    boolean bOpenPlotSwitchChecked = m_configurationMode == enConfigurationMode.e_manualSampling && getIsManualPlotSwitchChecked();

                    m_mainWindow.GetGraphWindow().updateGraphDrawerVisibility(!bOpenPlotSwitchChecked);

                    // Stores the picker values so getExpDurationVal below and later reads see
                    // them.
                    rateDurationToUpdate.calcExperimentDurationInSeconds(true);

                    if (m_configurationMode == enConfigurationMode.e_triggering) {
                        //Some semi validation for the inputs given in the trigger tab..

                        if (m_triggerNamesSpinner.getPrompt() != null && m_triggerNamesSpinner.getPrompt().length() > 0) {
                            String checkSensorStr = "";
                            if (m_sensorsThatHaveTrigger.size() == 0) {
                                checkSensorStr = CHomeWindow.this.getResources().getString(R.string.no_checked_sensors_support_triggering);
                            } else {
                                checkSensorStr = CHomeWindow.this.getResources().getString(R.string.please_choose_sensor);
                            }
                            createPleaseChooseSensorDialog(checkSensorStr).show();
                            return;
                        }

                        if (((String) m_above_below_spinner.getSelectedItem()).compareTo(getResources().getString(R.string.Below)) == 0) {
                            CTriggerInfo.getInstace().setChosenTriggerType(1);
                        } else {
                            CTriggerInfo.getInstace().setChosenTriggerType(0);
                        }


                        // The spinner position indexes m_sensorsThatHaveTrigger, whose order
                        // getTriggerSensorNames keeps.
                        int triggerIndex = m_expSetupDialog.m_triggerNamesSpinner.getSelectedItemPosition();
                        SensorSpinnerInfo chosenTriggerV = m_sensorsThatHaveTrigger.get(triggerIndex);


                        CTriggerInfo.getInstace().setSensorTriggerInfo(chosenTriggerV);

                        String triggerStr = m_triggerBeforeAboveValue.getText().toString();

                        if (triggerStr.length() > 0) {
                            try {
                                // A comma decimal separator is turned into a dot, so "2,5" parses
                                // as 2.5.
                                triggerStr = triggerStr.replace(',', '.');
                                m_triggerChosenValue = Float.parseFloat(triggerStr);
                            } catch (NumberFormatException e) {
                                m_triggerNotBetweenDialog.setMessage(getResources().getString(R.string.Trigger_value_is_not_valid));
                                m_triggerNotBetweenDialog.show();
                                return;

                            }
                        }
                        if (chosenTriggerV != null) {


                            SensorViewParameters sensorViewParameters = null;
                            sensorViewParameters = LabmatesHandler.getSensorInfo(chosenTriggerV.getSensorId()).getViewByIndex(0);

                            //Now check that the inputed value has correct boundaries.
                            float minimumBoundary = sensorViewParameters.getMinimum();
                            float maximumBoundary = sensorViewParameters.getMaximum();
                            // The value must lie within view 0's minimum and maximum; a maximum of
                            // Float.MAX_VALUE is shown as infinity.
                            if (m_triggerChosenValue < minimumBoundary || m_triggerChosenValue > maximumBoundary) {
                                if (maximumBoundary == Float.MAX_VALUE) {
                                    m_triggerNotBetweenDialog.setMessage(getResources().getString(R.string.Trigger_value_should_be_between) + "\n" +
                                            minimumBoundary + " " + getResources().getString(R.string.and) + " " +
                                            getContext().getString(R.string.infinity));
                                } else {

                                    m_triggerNotBetweenDialog.setMessage(getResources().getString(R.string.Trigger_value_should_be_between) + "\n" +
                                            minimumBoundary + " " + getResources().getString(R.string.and) + " " +
                                            maximumBoundary);
                                }
                                m_triggerNotBetweenDialog.show();


                                return;
                            }
                        }
                    } else if (m_configurationMode == enConfigurationMode.e_event_based_time_measuring) {


                        //When Velocity or Acceleration is chosen a distance or width must be entered
                        if (((String) m_eventStep1Spinner.getSelectedItem()).compareTo(
                                getResources().getString(R.string.Velocity)) == 0 &&
                                ((EditText) m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width))
                                        .getText().toString().length() == 0) {
                            showDistanceNotEnteredDialog();
                            return;
                        }
                        if (((String) m_eventStep1Spinner.getSelectedItem()).compareTo(
                                getResources().getString(R.string.Acceleration)) == 0 &&
                                ((EditText) m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width))
                                        .getText().toString().length() == 0) {
                            showWidthNotEnteredDialog();
                            return;
                        }
                    }


                    // All checks passed: the dialog's mode becomes the window's confirmed mode and
                    // sets the play icon.
                    setLastConfigurationMode(m_configurationMode);

                    // prepareAndUpdate needs that mode set, since getExperimentRate follows the
                    // confirmed mode.
                    prepareAndUpdate(rateDurationToUpdate.getExpDurationVal());

                    changeRunBtnImageAndStateAccordingToMilabState();

                    //Set the below chosen Xaxis measurement (if exists) to be the default X axis measurement in the graph window.
                    switch (m_configurationMode) {
                        // Prediction mode has no case here and keeps the previous X-axis choice.
                        case e_autoSampling:
                            // Spinner position 0 is the default axis, so position minus one
                            // indexes m_ExperimentParticipatingViews; e.g. position 2 gives view
                            // 1.
                            int choice = m_AutoSamplingXaxisMesurementSpinner.m_Spinner.getSelectedItemPosition() - 1;
                            if (choice >= 0) {
                                SensorSpinnerInfo chosenXaxisVInfo = m_ExperimentParticipatingViews.get(choice);
                                setChosenXaxisMeasurementAndIndex(chosenXaxisVInfo, choice);
                            } else {
                                setChosenXaxisMeasurementAndIndex(null, -1);
                            }
                            break;
                        case e_manualSampling:
                            choice = m_ManualSamplingXaxisMesurementSpinner.m_Spinner.getSelectedItemPosition() - 1;
                            if (choice >= 0) {
                                SensorSpinnerInfo chosenXaxisVInfo = m_ExperimentParticipatingViews.get(choice);
                                setChosenXaxisMeasurementAndIndex(chosenXaxisVInfo, choice);
                            } else {
                                setChosenXaxisMeasurementAndIndex(null, -1);
                            }
                            m_mainWindow.setRateDurationSamplesOfSetup();
                            // Manual mode allocates 10000 cells, then presses play at once and
                            // closes the dialog, returning before the common summary update below.
                            CLogic.getInstance().setNumOfCellsToAllocate(10000);
                            onStopPlayClicked();
                            dismiss();
                            return;
                        case e_triggering:
                            m_lastChosenTriggerStr = (String) m_triggerNamesSpinner.getSelectedItem();
                            break;
                        case e_event_based_time_measuring:
                            m_photoGateDistance_width = ((EditText) m_eventBasedSamplingView.findViewById(R.id.photogate_distance_width)).getText().toString();
                            CLogic.getInstance().setNumOfCellsToAllocate(10000);
                            break;

                    }
                    m_mainWindow.setRateDurationSamplesOfSetup();

                    dismiss();

                }
            };


            mPredictSwitchView.setOnClickListener(predictSwitch);
            m_autoSamplingView.findViewById(R.id.textViewPredict).setEnabled(mPredictSwitchView.isChecked());

            m_autoSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            m_triggerSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            m_manualSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            m_eventBasedSamplingView.findViewById(R.id.goButton).setOnClickListener(goButtonListener);

            // Tab clicks replace the TabHost's own handling, so each handler sets the current tab
            // itself, then the mode, icons and label colors.
            m_tabsContainer.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_tabsContainer.setCurrentTab(0);
                    m_configurationMode = enConfigurationMode.e_autoSampling;

                    // Recomputed for the pickers of the mode just set.
                    m_expSetupDialog.updateSamplesNumInRateDuration();
                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn);
                    m_triggerImageView.setImageResource(R.drawable.trigger_disable);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
                    m_eventImageView.setImageResource(R.drawable.event_disable);
                    m_expSetupDialog.fillXaxisMeasurementsSpinner(m_expSetupDialog.m_AutoSamplingXaxisMesurementSpinner,
                            R.string.Time);
                    updateSelectedXaxis(CHomeWindow.this.m_expSetupDialog.m_AutoSamplingXaxisMesurementSpinner);


                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));


                }
            });

            m_tabsContainer.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_tabsContainer.setCurrentTab(1);
                    m_configurationMode = enConfigurationMode.e_triggering;

                    m_expSetupDialog.updateSamplesNumInRateDuration();
                    m_expSetupDialog.m_triggeringIndicatorView.setEnabled(true);
                    m_expSetupDialog.fillTriggerNamesSpinner();
                    // Reselects the trigger from the last Go by name when it is still offered.
                    int lastChosenTriggerIndex = getTriggerSensorNames().indexOf(m_lastChosenTriggerStr);
                    if (lastChosenTriggerIndex != -1) {
                        m_expSetupDialog.m_triggerNamesSpinner.setSelection(lastChosenTriggerIndex);
                    }
                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn_disabled);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
                    m_triggerImageView.setImageResource(R.drawable.trigger_play);
                    m_eventImageView.setImageResource(R.drawable.event_disable);

                    //If the spinner is still with no selection -> The Go button will be disabled.
                    if (m_triggerNamesSpinner.getSelectedItem() == null) {
                        m_triggerSamplingView.findViewById(R.id.goButton).setEnabled(false);
                    }

                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));

                }
            });
            m_tabsContainer.getTabWidget().getChildAt(3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    m_tabsContainer.setCurrentTab(3);
                    m_configurationMode = enConfigurationMode.e_event_based_time_measuring;


                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn_disabled);
                    m_triggerImageView.setImageResource(R.drawable.trigger_disable);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_disabled);
                    m_eventImageView.setImageResource(R.drawable.event_play);

                    // The event tab only rebuilds its second spinner; its Go button is enabled
                    // there.
                    narrowStep2SpinnerChoices();

                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));


                }

            });

            m_tabsContainer.getTabWidget().getChildAt(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_tabsContainer.setCurrentTab(2);
                    m_configurationMode = enConfigurationMode.e_manualSampling;

                    m_autoSamplingImageView.setImageResource(R.drawable.play_btn_disabled);
                    m_triggerImageView.setImageResource(R.drawable.trigger_disable);
                    m_manualSamplingImageView.setImageResource(R.drawable.manual_btn_enabled);
                    m_eventImageView.setImageResource(R.drawable.event_disable);


                    m_expSetupDialog.fillXaxisMeasurementsSpinner(m_expSetupDialog.m_ManualSamplingXaxisMesurementSpinner,
                            R.string.SampleNumber);
                    updateSelectedXaxis(CHomeWindow.this.m_expSetupDialog.m_ManualSamplingXaxisMesurementSpinner);

                    ((TextView) m_autoSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_triggeringIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));
                    ((TextView) m_manualSamplingIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular));
                    ((TextView) m_eventBasedIndicatorView.findViewById(R.id.tabLabel)).setTextColor(getResources().getColor(R.color.text_regular_disabled));

                }
            });

            // Plain OK dialog; Go sets its message before each show.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            builder.setPositiveButton("OK", null);
            m_triggerNotBetweenDialog = builder.create();
            // Runs last because it needs both CRateDuration objects.
            setRateDurationPickers();
        }

        private boolean isPredictionSupported() {
            return m_mainWindow.homeWin.isPredictionSupported();
        }

        /**
         * Selects the stored X-axis view by equality (sensor id, channel and view number), or the
         * default entry when it is not offered.
         */
        private void updateSelectedXaxis(SpinnerWithTitle spinner) {
            SensorSpinnerInfo ssi = CHomeWindow.getChosenXaxisMeasurement();
            boolean noSelection = true;
            if (ssi != null) {
                for (int spinnerItemIndex = 0; spinnerItemIndex < m_ExperimentParticipatingViews.size(); ++spinnerItemIndex) {
                    if (m_ExperimentParticipatingViews.get(spinnerItemIndex).equals(CHomeWindow.getChosenXaxisMeasurement())) {
                        spinner.m_Spinner.setSelection(spinnerItemIndex + 1);// +1 due to the first item which is added in fillXaxisMeasurementsSpinner()
                        noSelection = false;
                        break;
                    }
                }
            }
            if (noSelection)
                spinner.m_Spinner.setSelection(0);
        }

        /**
         * Auto and prediction modes read the auto tab; every other mode reads the trigger tab's
         * pickers.
         */
        int getExpDurationInSeconds() {
            switch (m_configurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    return m_rateDuration.getExpDurationVal();

                default:
                    return m_triggerRateDuration.getExpDurationVal();
            }
        }

        AlertDialog createPleaseChooseSensorDialog(String message) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_mainWindow);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setNeutralButton(R.string.dialog_Ok_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            // create alert dialog
            return alertDialogBuilder.create();
        }

        /**
         * Follows the window's confirmed mode, not the tab being shown; event mode uses the
         * trigger tab's rate.
         */
        private EnumExperimentRate getExperimentRate() {
            switch (CHomeWindow.this.m_lastConfigurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    return m_rateDuration.mPickerRate;

                case e_manualSampling:
                    return getManualSamplingRate();

                case e_triggering:
                default:
                    return m_triggerRateDuration.mPickerRate;
            }
        }

        String getRateString() {
            switch (CHomeWindow.this.m_lastConfigurationMode) {
                case e_autoSampling:
                case e_autoSamplingPrediction:
                    return m_rateDuration.getRateString();

                case e_manualSampling:
                    return getResources().getString(R.string.Manual);

                case e_triggering:
                default:
                    return m_triggerRateDuration.getRateString();
            }
        }

        /**
         * Sets up the trigger value, the Below/Above choice and the trigger sensor spinner. A
         * preset value that does not parse becomes 0.
         */
        private void initTriggerTabContent(View rootView) {
            {
                m_triggerBeforeAboveValue = (EditText) rootView.findViewById(R.id.triggerValueEditText);
                m_triggerBeforeAboveValue.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        m_triggerSamplingView.findViewById(R.id.goButton)
                                .setEnabled(shouldEnableGoButton(enConfigurationMode.e_triggering));
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                String triggerValueStr = m_triggerBeforeAboveValue.getText().toString();
                if (triggerValueStr.length() > 0) {
                    try {
                        m_triggerChosenValue = Float.parseFloat(triggerValueStr.replace(',', '.'));
                    } catch (NumberFormatException e) {
                        m_triggerBeforeAboveValue.setText("0");
                        m_triggerChosenValue = 0;
                    }
                }

                m_above_below_spinner = (Spinner) rootView.findViewById(R.id.spinner_trigger_above_below);
                final String[] spinnerItems = {getResources().getString(R.string.Below), getResources().getString(R.string.Above)};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.my_simple_spinner_item, spinnerItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                m_above_below_spinner.setAdapter(adapter);
            }

            m_triggerNamesSpinner = (Spinner) rootView.findViewById(R.id.dialog_Spinner_trigger_SensorName);
            // Selecting a sensor clears the prompt that Go treats as no selection; when nothing is
            // selected, the prompt returns and Go is disabled.
            m_triggerNamesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    m_triggerNamesSpinner.setPrompt("");
                    m_triggerSamplingView.findViewById(R.id.goButton)
                            .setEnabled(shouldEnableGoButton(enConfigurationMode.e_triggering));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    m_triggerNamesSpinner.setPrompt(getResources().getString(R.string.choose_sensor));
                    m_triggerSamplingView.findViewById(R.id.goButton).setEnabled(false);
                }
            });
            fillTriggerNamesSpinner();
            // Default trigger type
            CTriggerInfo.getInstace().setChosenTriggerType(1);
            m_above_below_spinner.setSelection(0);
        }


        /**
         * Creates the auto tab's rate and duration pickers, prediction switch and X-axis spinner,
         * with Time as the default axis.
         */
        private void initAutoSamplingTabContent(View rootView) {
            m_rateDuration = new CRateDuration(rootView.findViewById(R.id.rateDurationObj));

            mPredictSwitchView = (Switch) rootView.findViewById(R.id.switchPredict);

            m_AutoSamplingXaxisMesurementSpinner.m_Spinner = (NoDefaultSpinner) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinner_view);
            m_AutoSamplingXaxisMesurementSpinner.m_SpinnerTitle = (TextView) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinnerTitleTextView);
            m_AutoSamplingXaxisMesurementSpinner.m_SpinnerTitle.setText(R.string.SelectXaxisTitle);
            m_expSetupDialog.fillXaxisMeasurementsSpinner(m_AutoSamplingXaxisMesurementSpinner, R.string.Time);

            updateSelectedXaxis(m_AutoSamplingXaxisMesurementSpinner);
            m_AutoSamplingXaxisMesurementSpinner.m_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    m_AutoSamplingXaxisMesurementSpinner.m_Spinner.setPrompt("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    m_AutoSamplingXaxisMesurementSpinner.m_Spinner.setPrompt(getResources().getString(R.string.choose_sensor));
                }
            });
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            return;
        }

        /**
         * Manual tab: X-axis spinner with Sample number as the default, plus a switch for typed
         * sample values. With the switch on, the spinner is hidden and Go needs both name and
         * units non-blank.
         */
        private void initManualSamplingTabContent(View rootView) {
            m_ManualSamplingXaxisMesurementSpinner.m_Spinner = (NoDefaultSpinner) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinner_view);
            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle = (TextView) rootView.findViewById(R.id.spinnerXaxisObj).findViewById(R.id.spinnerTitleTextView);
            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle.setText(R.string.SelectXaxisTitle);
            m_expSetupDialog.fillXaxisMeasurementsSpinner(m_ManualSamplingXaxisMesurementSpinner, R.string.SampleNumber);

            updateSelectedXaxis(m_ManualSamplingXaxisMesurementSpinner);
            m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setPrompt("");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setPrompt(getResources().getString(R.string.choose_sensor));
                }
            });
            {
                m_ManualPlotSwitchView = (Switch) rootView.findViewById(R.id.switchManualValues);
                m_ManualPlotNameEditText = (EditText) rootView.findViewById(R.id.ManualXaxisTitle);
                m_ManualPlotUnitEditText = (EditText) rootView.findViewById(R.id.ManualXaxisUnits);
                m_ManualSamplingGoButtonView = m_expSetupDialog.m_manualSamplingView.findViewById(R.id.goButton);

                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}, // enabled
                        new int[]{-android.R.attr.state_enabled}, // disabled
                };
                int[] colors = new int[]{
                        getResources().getColor(R.color.spinner_obj_text_color_enabled),
                        getResources().getColor(R.color.spinner_obj_text_color_disabled),
                };
                ColorStateList myColorList = new ColorStateList(states, colors);
                m_ManualPlotNameEditText.setTextColor(myColorList);
                m_ManualPlotUnitEditText.setTextColor(myColorList);

                m_ManualPlotSwitchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        m_ManualPlotNameEditText.setEnabled(isChecked);
                        m_ManualPlotUnitEditText.setEnabled(isChecked);
                        if (isChecked == false) {
                            m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setVisibility(View.VISIBLE);
                            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle.setVisibility(View.VISIBLE);
                            m_ManualSamplingGoButtonView.setEnabled(true);
                        } else {
                            m_ManualSamplingXaxisMesurementSpinner.m_Spinner.setVisibility(View.INVISIBLE);
                            m_ManualSamplingXaxisMesurementSpinner.m_SpinnerTitle.setVisibility(View.INVISIBLE);
                            boolean enableGoButton = (!m_isManualPlotUnitEmpty) && (!m_isManualPlotNameEmpty);
                            m_ManualSamplingGoButtonView.setEnabled(enableGoButton);
                        }
                    }
                });
                m_ManualPlotNameEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        m_isManualPlotNameEmpty = (s.toString().trim().length() == 0);
                        m_ManualSamplingGoButtonView.setEnabled((!m_isManualPlotUnitEmpty) && (!m_isManualPlotNameEmpty));
                    }
                });
                m_ManualPlotUnitEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        m_isManualPlotUnitEmpty = (s.toString().trim().length() == 0);
                        m_ManualSamplingGoButtonView.setEnabled((!m_isManualPlotUnitEmpty) && (!m_isManualPlotNameEmpty));
                    }
                });
                m_ManualPlotSwitchView.setChecked(false);
            }
        }

        /**
         * Both rate pickers take values 0 to size - 1 with the rate texts as labels, so a picker
         * value is an index into m_rateItems. An empty list leaves the pickers unchanged.
         */
        void setDisplayedValuesForRatePickers() {
            if (m_rateItems.size() > 0) {
                final String[] rateStrings = new String[m_rateItems.size()];
                m_rateItems.toArray(rateStrings);
                {
                    m_rateDuration.m_ratePickerHolder.getNumberPicker().setMinValue(0);
                    m_rateDuration.m_ratePickerHolder.getNumberPicker().setMaxValue(m_rateItems.size() - 1);
                    m_rateDuration.m_ratePickerHolder.getNumberPicker().setDisplayedValues(rateStrings);
                }
                {
                    m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().setMinValue(0);
                    m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().setMaxValue(m_rateItems.size() - 1);
                    m_triggerRateDuration.m_ratePickerHolder.getNumberPicker().setDisplayedValues(rateStrings);
                }
            }
        }

        /**
         * Starts both picker sets at DEFAULT_RATE and 50 seconds, with limits of 59 seconds, 59
         * minutes and 999 hours. The samples count passed is 1 + 50 × (1 / TimeInterval of
         * DEFAULT_RATE).
         */
        void setRateDurationPickers() {
            setDisplayedValuesForRatePickers();

            int defaultValIndex = (int) (1 / CMiLabDef.GetExperimentInterval(DEFAULT_RATE).TimeInterval);
            {
                int defDurationInSec = 1 + (defaultValIndex * 50);
                {
                    m_expSetupDialog.m_rateDuration.setDurationPickersMaxValues(59, 59, 999);
                    m_expSetupDialog.m_rateDuration.setParamsAtInit(DEFAULT_RATE, 50, 0, 0, defDurationInSec);
                }
                {
                    m_expSetupDialog.m_triggerRateDuration.setDurationPickersMaxValues(59, 59, 999);
                    m_expSetupDialog.m_triggerRateDuration.setParamsAtInit(DEFAULT_RATE, 50, 0, 0, defDurationInSec);
                }
            }
        }

        /************* CRateDuration **********************
         *     This class holds all values of exp duration parameters
         ****************************************/
        class CRateDuration {
            private int mSamplesNum;
            /**
             * -1 until a rate is stored; until then updateNumberPickers leaves the rate picker
             * alone.
             */
            private int mPickerRateIndex = -1;
            private EnumExperimentRate mPickerRate = DEFAULT_RATE;
            /**
             * Hours, minutes and seconds as last stored by calcExperimentDurationInSeconds(true);
             * the pickers may show other values until then.
             */
            private int mPickerSeconds, mPickerMinutes, mPickerHours;
            /**
             * The limit last given to setMaxOfDurationPickers, which onValueChange uses to tighten
             * the pickers.
             */
            private int mMaxSecondsForCurrExp = 0;

            /**
             * Duration stored along with the picker values; Go, getExpDurationInSeconds and the
             * run checks read it.
             */
            private int mExpDurationInSeconds = 0;

            private TextView mSamplesValueTextView = null;

            private final static int SEC_IN_HOUR = 3600, SEC_IN_MIN = 60;
            //the three picker holders must have different ids - since there are used by three
            //different NumberPickers
            private NumberPickerHolder m_minutesPickerHolder, m_secondsPickerHolder, m_hoursPickerHolder;
            private NumberPickerHolder m_ratePickerHolder;

            private TextView m_RateValueTextView;

            private TextView m_TimeTextsHours;
            private TextView m_TimeTextsMinutes;
            private TextView m_TimeTextsSeconds;

            /**
             * Enabling shows the pickers. Disabling hides them behind text views that show the
             * stored values, the samples count and the rate text.
             */
            public void setEnabled(boolean aIsEnabled) {

                m_hoursPickerHolder.getNumberPicker().setEnabled(aIsEnabled);
                m_minutesPickerHolder.getNumberPicker().setEnabled(aIsEnabled);
                m_secondsPickerHolder.getNumberPicker().setEnabled(aIsEnabled);

                m_ratePickerHolder.getNumberPicker().setEnabled(aIsEnabled);

                if (!aIsEnabled) {
                    m_TimeTextsHours.setText(String.format(Locale.getDefault(), "%d", mPickerHours));
                    m_TimeTextsMinutes.setText(String.format(Locale.getDefault(), "%d", mPickerMinutes));
                    m_TimeTextsSeconds.setText(String.format(Locale.getDefault(), "%d", mPickerSeconds));

                    updateSamplesValueTextView(getSamplesNum());
                    m_RateValueTextView.setText(getRateString());

                }

                int aVis = aIsEnabled ? View.INVISIBLE : View.VISIBLE;
                m_TimeTextsHours.setVisibility(aVis);
                m_TimeTextsMinutes.setVisibility(aVis);
                m_TimeTextsSeconds.setVisibility(aVis);

                m_RateValueTextView.setVisibility(aVis);

            }

            /**
             * Finds the pickers and text views in the given layout and makes the dialog listen to
             * all four pickers.
             */
            CRateDuration(View anOuterView) {

                m_RateValueTextView = (TextView) anOuterView.findViewById(R.id.rateValueTextView);

                m_TimeTextsHours = (TextView) anOuterView.findViewById(R.id.hoursValueTextView);
                m_TimeTextsMinutes = (TextView) anOuterView.findViewById(R.id.minutesValueTextView);
                m_TimeTextsSeconds = (TextView) anOuterView.findViewById(R.id.secondsValueTextView);

                mSamplesValueTextView = (TextView) anOuterView.findViewById(R.id.samplesValueTextView);

                m_minutesPickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.minutesPicker);
                m_minutesPickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

                m_secondsPickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.secondsPicker);
                m_secondsPickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

                m_hoursPickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.hoursPicker);
                m_hoursPickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

                m_ratePickerHolder = (NumberPickerHolder) anOuterView.findViewById(R.id.samplesPerSecondPicker);
                m_ratePickerHolder.getNumberPicker().setOnValueChangedListener(ExpSetupDialog.this);

            }//CRateDuration(View anOuterView) {

            int getMaxSecondsForCurrExp() {
                return this.mMaxSecondsForCurrExp;
            }

            /**
             * Sets the maximum values of the duration pickers (seconds, minutes, hours) from the maximal
             * experiment duration and, if requested, sets the pickers' values accordingly.
             *
             * @param aMaxSeconds Maximal experiment duration in seconds
             */
            void setMaxOfDurationPickers(int aMaxSeconds, boolean shouldUpdateValues) {
                this.mMaxSecondsForCurrExp = aMaxSeconds;

                // Each picker's maximum follows its own part of the limit. Example with update, 90
                // seconds: seconds max 59 set to 30, minutes max 1 set to 1, hours max 0 set to 0.
                // With 3725: seconds set to 5, minutes max 59 set to 2, hours max 1 set to 1.
                int hours =0, minutes=0, seconds=0;

                if (shouldUpdateValues) {
                    // Hours are capped at 999, the top of the hours picker.
                    hours = Math.min(999, aMaxSeconds / 3600);
                    minutes = (aMaxSeconds - (hours * 3600)) / 60;
                    seconds = aMaxSeconds - (hours * 3600) - (minutes * 60);
                }

                if (aMaxSeconds > 59) {
                    m_secondsPickerHolder.getNumberPicker().setMaxValue(59);
                    if (shouldUpdateValues) {
                        m_secondsPickerHolder.getNumberPicker().setValue(seconds);
                    }
                }
                else  {
                    m_secondsPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);

                    if (shouldUpdateValues) {
                        m_secondsPickerHolder.getNumberPicker().setValue(aMaxSeconds);
                    }
                }

                aMaxSeconds /= SEC_IN_MIN;
                if (aMaxSeconds > 59) {
                        m_minutesPickerHolder.getNumberPicker().setMaxValue(59);
                    if (shouldUpdateValues) {
                            m_minutesPickerHolder.getNumberPicker().setValue(minutes);
                    }
                }
                else  {
                        m_minutesPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);
                    if (shouldUpdateValues) {
                            m_minutesPickerHolder.getNumberPicker().setValue(aMaxSeconds);
                    }
                }

                aMaxSeconds /= SEC_IN_MIN;
                if (aMaxSeconds > 999) {
                    m_hoursPickerHolder.getNumberPicker().setMaxValue(999);
                    if (shouldUpdateValues) {
                        m_hoursPickerHolder.getNumberPicker().setValue(hours);
                    }
                }
                else  {
                    m_hoursPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);
                    if (shouldUpdateValues) {
                        m_hoursPickerHolder.getNumberPicker().setValue(aMaxSeconds);
                    }
                }
            }//void setMaxOfDurationPickers(int aMaxSeconds, boolean shouldUpdateValues) {

            void updateSamplesValueTextView(int aSamplesNumber) {
                final String samplesNum = String.format(Locale.getDefault(), "%d", aSamplesNumber);
                mSamplesValueTextView.setText(samplesNum);

            }

            /**
             * Sets the maximum values of the duration pickers (seconds, minutes, hours)
             *
             * @param aMaxSeconds Maximum value of the seconds picker
             * @param aMaxMinutes Maximum value of the minutes picker
             * @param aMaxHours   Maximum value of the hours picker
             */
            void setDurationPickersMaxValues(int aMaxSeconds, int aMaxMinutes, int aMaxHours) {
                m_secondsPickerHolder.getNumberPicker().setMaxValue(aMaxSeconds);

                m_minutesPickerHolder.getNumberPicker().setMaxValue(aMaxMinutes);

                m_hoursPickerHolder.getNumberPicker().setMaxValue(aMaxHours);
            }

            /**
             * The index must be valid in m_rateItems, or ArrayList throws.
             */
            void setPickerRateIndex(int aPickerRateIndex) {
                this.mPickerRateIndex = aPickerRateIndex;
                mPickerRate = getRateEnum(m_rateItems.get(mPickerRateIndex));
                m_ratePickerHolder.getNumberPicker().setValue(aPickerRateIndex);
            }

            /**
             * When no rate text matches, the index and rate are left unchanged.
             */
            void setRateEnumNumberPickerVal(EnumExperimentRate aPickerRate)
            {
                for(int ii=0; ii<m_rateItems.size(); ++ii) {
                    if (getRateEnum(m_rateItems.get(ii)) == aPickerRate) {
                        this.mPickerRateIndex = ii;
                        this.mPickerRate = aPickerRate;
                        m_ratePickerHolder.getNumberPicker().setValue(mPickerRateIndex);
                        break;
                    }
                }
            }

            /**
             * Sets installation parameter exp rate, duration in seconds, minutes and hours
             *
             * @param aPickerRateEnum  RATE_CODE value
             * @param aPickerSeconds  Duration in sec
             * @param aPickerMinutes  Duration in min
             * @param aPickerHours    Duration in hours
             */
            void setParamsAtInit(EnumExperimentRate aPickerRateEnum,
                                 int aPickerSeconds,
                                 int aPickerMinutes,
                                 int aPickerHours,
                                 int aSamplesNum) {

                // Refreshes m_rateItems from the sensors first, so the rate lookup below finds the
                // current texts.
                updateAvailableRatesList(null);
                setRateEnumNumberPickerVal(aPickerRateEnum);
                m_secondsPickerHolder.getNumberPicker().setValue(aPickerSeconds);
                m_minutesPickerHolder.getNumberPicker().setValue(aPickerMinutes);
                m_hoursPickerHolder.getNumberPicker().setValue(aPickerHours);

                setSamplesNum(aSamplesNum);
                updateSamplesValueTextView(aSamplesNum);

                // Stores the new picker values as the current duration.
                this.calcExperimentDurationInSeconds(true);
            }

            public int getPickerSecondsVal() {
                return mPickerSeconds;
            }

            public int getPickerMinutesVal() {
                return mPickerMinutes;
            }

            public int getPickerHoursVal() {
                return mPickerHours;
            }

            int getExpDurationVal() {
                return mExpDurationInSeconds;
            }

            int getSamplesNum() {
                return mSamplesNum;
            }

            void setSamplesNum(int aSamplesNum) {
                this.mSamplesNum = aSamplesNum;
            }

            /**
             * Puts the stored values back into the pickers, undoing unconfirmed edits; the rate is
             * restored only once one has been stored.
             */
            void updateNumberPickers() {
                m_hoursPickerHolder.getNumberPicker().setValue(mPickerHours);
                m_minutesPickerHolder.getNumberPicker().setValue(mPickerMinutes);
                m_secondsPickerHolder.getNumberPicker().setValue(mPickerSeconds);

                if (mPickerRateIndex != -1) {
                    m_ratePickerHolder.getNumberPicker().setValue(mPickerRateIndex);
                }

                updateSamplesValueTextView(mSamplesNum);
            }

            /**
             * Converts the current picker rate to string
             *
             * @return String representing the rate
             */
            String getRateString() {
                return getRateStr(mPickerRate);
            }

            /**
             * Calculates the duration in seconds from the duration pickers(hours, minute,seconds)
             * and, if requested, stores the pickers' values and the selected rate
             * @param shouldUpdateFields
             * @return duration in seconds
             */
            int calcExperimentDurationInSeconds(boolean shouldUpdateFields) {
                // Example: 1 h, 2 min, 5 s give 3600 + 120 + 5 = 3725 seconds.
                int hours = m_hoursPickerHolder.getNumberPicker().getValue();
                int minutes = m_minutesPickerHolder.getNumberPicker().getValue();
                int seconds = m_secondsPickerHolder.getNumberPicker().getValue();
                int seconds_in_duration = hours * 3600 + minutes * 60 + seconds;

                // Only storing copies the picker values and rate into the fields that Go and the
                // run read; a false call just measures.
                if (shouldUpdateFields == true) {
                    mPickerHours = hours;
                    mPickerMinutes = minutes;
                    mPickerSeconds = seconds;

                    mPickerRateIndex = m_ratePickerHolder.getNumberPicker().getValue();
                    mPickerRate = getRateEnum(m_rateItems.get(mPickerRateIndex));
                    mExpDurationInSeconds = seconds_in_duration;
                }
                return seconds_in_duration;
            }

        } //class CRateDuration

        final CHomeWindow getOuterWindow() {
            return CHomeWindow.this;
        }
    }

    /**
     * Bottom dialog for typing one manual sample. Next is enabled only for a parsable number;
     * pressing it adds the value to the graph, clears the field and marks a value as entered.
     */
    class ManualSampleAddNew extends Dialog {
        private float m_NewSampleValue = 0;
        private TextView m_textViewEnterNextValue;
        private EditText m_editTextManualSampleValue;
        private ImageButton m_imageButtonNextSample;

        private boolean m_IsInDisplayedMode = false;
        private boolean m_numberEntered = false;

        private int m_imageViewBgColorEnabled, m_imageViewBgColorDisabled;

        ManualSampleAddNew(Context context) {
            super(context);

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.manual_sampling_new_sample_layout);

            Window dialogWindow = this.getWindow();
            if (dialogWindow == null)
                return;

            WindowManager.LayoutParams mBuilder = dialogWindow.getAttributes();
            mBuilder.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mBuilder.flags |= WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            mBuilder.dimAmount = 0.7f;
            dialogWindow.setAttributes(mBuilder);

            m_imageViewBgColorEnabled = getContext().getResources().getColor(R.color.enter_manual_sample_button_enabled_bg_color);
            m_imageViewBgColorDisabled = getContext().getResources().getColor(R.color.enter_manual_sample_button_disabled_bg_color);

            m_textViewEnterNextValue = (TextView) findViewById(R.id.textViewEnterNextValue);
            m_editTextManualSampleValue = (EditText) findViewById(R.id.editTextManualSampleValue);

            m_imageButtonNextSample = (ImageButton) findViewById(R.id.imageButtonNextSample);

            /* set listener for editText change */
            m_editTextManualSampleValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    boolean aIsEnabled = true;
                    String sampleNewVal = s.toString().trim();
                    if (sampleNewVal.length() != 0) {
                        try {
                            // A failed parse disables Next but keeps the last value that parsed.
                            m_NewSampleValue = Float.valueOf(sampleNewVal);
                        } catch (java.lang.NumberFormatException nfe) {
                            aIsEnabled = false;
                        }

                    } else {
                        aIsEnabled = false;
                    }

                    m_imageButtonNextSample.setEnabled(aIsEnabled);
                    m_imageButtonNextSample.setBackgroundColor(aIsEnabled ? m_imageViewBgColorEnabled : m_imageViewBgColorDisabled);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            m_imageButtonNextSample.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_mainWindow.GetGraphWindow().addManualSample(m_NewSampleValue);
                    m_editTextManualSampleValue.setText("");
                    m_IsInDisplayedMode = false;
                    m_numberEntered = true;

                    dismiss();
                }
            });
        }

        /**
         * Shows the dialog with the plot name in the title and focuses the field, or hides it
         * without dismissing.
         */
        void showDialog(boolean aIsInDisplayedMode, String plotName) {
            m_IsInDisplayedMode = aIsInDisplayedMode;
            if (m_IsInDisplayedMode) {
                String titleStr = String.format(getContext().getResources().getString(R.string.EnterNextTitleValue), plotName);
                m_textViewEnterNextValue.setText(titleStr);
                show();
                m_editTextManualSampleValue.requestFocus();
            } else
                hide();
        }

        boolean isDialogShown() {
            return m_IsInDisplayedMode;
        }

        /**
         * Set by Next and cleared by initAfterOpeningNewDialog; in manual plot mode a press
         * inserts a sample only while it is set.
         */
        boolean isUpdatedWithNewValue() {
            return m_numberEntered;
        }

        void initAfterOpeningNewDialog() {
            m_numberEntered = false;
        }
    }


    /**
     * One selectable sensor view. Equality uses channel, sensor id and view number only, so the
     * name and list index may differ.
     */
    public static class SensorSpinnerInfo {

        private final String m_SensorName;
        private final int m_SensorChannel;
        private final EnumSensors m_SensorId;

        /**
         * Not final: refreshSensorsList rewrites it for the stored X-axis choice when the sensor
         * list is rebuilt.
         */
        private int m_SensorIndex;
        private final String m_SensorViewName;
        private final int m_SensorViewNumber;

        @Override
        public boolean equals(Object aObj) {
            SensorSpinnerInfo anInfo;
            if (aObj instanceof SensorSpinnerInfo) {
                anInfo = (SensorSpinnerInfo) aObj;
            } else {
                anInfo = null;
            }

            return anInfo != null && anInfo.m_SensorChannel == m_SensorChannel
                    && anInfo.m_SensorId == m_SensorId && anInfo.m_SensorViewNumber == m_SensorViewNumber;
        }

        SensorSpinnerInfo(String aSensorName, int aSensorChannel, EnumSensors aSensorId, int aSensorIndex,
                          String aSensorViewName, int aViewNumber) {
            this.m_SensorName = aSensorName;
            this.m_SensorChannel = aSensorChannel;
            this.m_SensorId = aSensorId;

            this.m_SensorIndex = aSensorIndex;
            this.m_SensorViewName = aSensorViewName;
            this.m_SensorViewNumber = aViewNumber;
        }

        String getSensorName() {
            return m_SensorName;
        }

        public EnumSensors getSensorId() {
            return m_SensorId;
        }

        public int getSensorIndex() {
            return m_SensorIndex;
        }

        String getSensorViewName() {
            return this.m_SensorViewName;
        }


    }//class SensorSpinnerInfo {


	///////////////////////////////////////////////
	// Archive list
	///////////////////////////////////////////////
	/**
	 * initArchiveListView and initAndBind set a CArchiveAdapter on the archive list.
	 */
	CArchiveAdapter getArchiveAdapter()
	{
		return (CArchiveAdapter) m_archiveList.getAdapter();
	}
	///////////////////////////////////////////////
	/**
	 * The adapter reads a cleared name as "", which means that no experiment is selected: null is
	 * returned then.
	 */
	String getLastClickedExperimentName()
	{
		String lastClickedExpName = getArchiveAdapter().getLastClickedExpName();
		if (lastClickedExpName.length() == 0)
			return null;
		return lastClickedExpName;
	}
	///////////////////////////////////////////////
	/**
	 * Names of the experiment (.mib) files on the device, without the extension, in the order of
	 * the unfiltered archive list: those in the SD card folder newest first, then those in the
	 * app's internal memory, where experiments are saved when there is no SD card. A name found
	 * in both places is listed once.
	 */
	List<String> getExperimentFilesOnDevice()
	{
		List<String> expNames = new ArrayList<String>();
		
		String[] sdFileNames = CLogic.getMilab_dataFileNamesFromSd();
		if (sdFileNames != null)
		{
			// The SD names come oldest first, so each one goes in front of the earlier ones.
			for (String fileName : sdFileNames)
			{
				if (fileName.endsWith(CDataManager.milabFileExtension))
					expNames.add(0, CLogic.removeExtension(fileName));
			}
		}
		
		String[] internalFileNames = m_mainWindow.m_logic.getMilabFilesFromInternalMemory();
		if (internalFileNames != null)
		{
			for (String fileName : internalFileNames)
			{
				if (fileName.endsWith(CDataManager.milabFileExtension))
				{
					String expName = CLogic.removeExtension(fileName);
					if (!expNames.contains(expName))
						expNames.add(expName);
				}
			}
		}
		return expNames;
	}
	///////////////////////////////////////////////
	/**
	 * Rebuilds the archive list from the experiment files on the device. A null or empty
	 * nameContains lists every experiment; otherwise only names containing it (case-sensitive).
	 * With bOfferAutoSavedExperiments, every auto-saved experiment (.sav) left in the SD card
	 * folder, other than the current workspace's own, is offered to be kept, through
	 * SaveExperimentDialog. The opened position follows the opened experiment's name in the
	 * rebuilt list (-1 when it is not listed).
	 */
	void fillArchiveList(final boolean bOfferAutoSavedExperiments, final String nameContains)
	{
		// The save task calls this from its background thread, while the list, its view and the
		// dialogs belong to the UI thread; on the UI thread the Runnable runs at once.
		m_mainWindow.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Both lists are cleared and refilled together, so each name's SD flag stays at
				// its index.
				m_archiveFileNames.clear();
				m_archiveIsItemOnSD.clear();
				
				List<String> expNames = getExperimentFilesOnDevice();
				for (String expName : expNames)
				{
					if (nameContains == null || expName.contains(nameContains))
					{
						m_archiveFileNames.add(expName);
						// The SD flag comes from whether the .mib file exists on the SD card, not
						// from where the name was found.
						m_archiveIsItemOnSD.add(m_mainWindow.m_logic.getFileFromSdCard(expName + CDataManager.milabFileExtension).exists());
					}
				}
				// Runs after the refill, since the position is looked up in the new list.
				getArchiveAdapter().setCurrentOpenedArchivePosition(m_archiveFileNames.indexOf(getArchiveAdapter().getLastClickedExpName()));
				
				if (bOfferAutoSavedExperiments)
				{
					String[] sdFileNames = CLogic.getMilab_dataFileNamesFromSd();
					if (sdFileNames != null)
					{
						for (String fileName : sdFileNames)
						{
							if (fileName.endsWith(CDataManager.milabAutoSaveFileExtension) && !fileName.equals(m_mainWindow.m_logic.getLastAutoSaveFileName()))
								new SaveExperimentDialog(getContext(), fileName, nameContains).show();
						}
					}
				}
				
				// The adapter shares m_archiveFileNames, so notifying shows the new contents.
				refreshArchiveList();
			}
		});
	}
	///////////////////////////////////////////////
	/**
	 * Shows only the experiments whose name contains the text. Auto-saved experiments are not
	 * offered while typing; restoreArchiveStateAfterFilterFinished rebuilds the whole list.
	 */
	void filterArchiveList(String nameContains)
	{
		fillArchiveList(false, nameContains);
	}
	///////////////////////////////////////////////
	/**
	 * Each direct child of the sub-menu is one row, except the sensor names layout
	 * (archiveItem_sensorsLayout), which holds one row per sensor name. Children that are GONE
	 * are not counted.
	 */
	int getAmountOfRowsInSubMenu(View subMenu)
	{
		ViewGroup subMenuGroup = (ViewGroup) subMenu;
		int amountOfRows = 0;
		
		for (int i = 0; i < subMenuGroup.getChildCount(); i++)
		{
			View row = subMenuGroup.getChildAt(i);
			if (row.getVisibility() == View.GONE)
				continue;
			
			if (row.getId() == R.id.archiveItem_sensorsLayout)
				amountOfRows += ((ViewGroup) row).getChildCount();
			else
				amountOfRows++;
		}
		return amountOfRows;
	}
	///////////////////////////////////////////////
	/**
	 * The height of the sub-menu with all its rows shown, one archive_row_item_height per row.
	 */
	int getMaxHeightOfArchiveSubMenu(View subMenu)
	{
		return (int)(getAmountOfRowsInSubMenu(subMenu) * getResources().getDimension(R.dimen.archive_row_item_height));
	}
	///////////////////////////////////////////////
	void clearRadioButtonsInArchiveSubMenu(LinearLayout runsImageView)
	{
		runsImageView.removeAllViews();
	}
	///////////////////////////////////////////////
	/**
	 * Removes the run buttons of the main window. The next run button gets id 0 again, and the
	 * run count starts again from 0.
	 */
	void clearRadioButtonsInMainWindow()
	{
		LinearLayout runsImageView = (LinearLayout) m_mainWindow.findViewById(R.id.runsImageView);
		runsImageView.removeAllViews();
		m_runsNum = 0;
	}
	///////////////////////////////////////////////
	// Legend
	///////////////////////////////////////////////
	/**
	 * This returns the list index of the first enabled legend, or -1 if none is enabled.
	 */
	public short getFirstEnabledLegendIndex()
	{
		for (short i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_isEnabled) return (i);
		}
		
		return -1;
	}
	///////////////////////////////////////////////
	/**
	 * This works the same way as getSecondEnabledLegend for the fourth enabled legend.
	 */
	public short getFourthEnabledLegend()
	{
		int enabledLegendsAmount = 0;
		
		for (short i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_isEnabled) enabledLegendsAmount++;
			
			if (enabledLegendsAmount==4) return (i);
		}
		
		return -1;
	}
	///////////////////////////////////////////////
	/**
	 * The camera record has branch key -2.
	 */
	public int getNumOfEnabledSensorsOnLegendExceptCamera()
	{
		int enabledLegendsAmount = 0;
		
		for (int i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_isEnabled && legendList.get(i).m_branchKey != -2) enabledLegendsAmount++;
		}
		
		return enabledLegendsAmount;
	}
	///////////////////////////////////////////////
	/**
	 * The list index of the only enabled legend record apart from the camera record, or -1 when
	 * none or more than one is enabled.
	 */
	public int getIndexOfOnlyEnabledLegndRecordApartFromCamera()
	{
		int indexOfEnabled = -1;
		
		for (int i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_isEnabled && legendList.get(i).m_branchKey != -2)
			{
				// A second match ends the search with -1.
				if (indexOfEnabled != -1) return -1;
				
				indexOfEnabled = i;
			}
		}
		
		return indexOfEnabled;
	}
	///////////////////////////////////////////////
	/**
	 * The first legend record of this branch key (-2 is the camera record), or null if none.
	 */
	public CLegendRecord getLegendRecord(int branchKey)
	{
		for (int i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_branchKey == branchKey) return legendList.get(i);
		}
		
		return null;
	}
	///////////////////////////////////////////////
	/**
	 * The list index of the branch's legend record, or -1 if the branch is not in the legend.
	 */
	public int getBranchIndexInLegendList(CDataBranch branch)
	{
		for (int i=0; i<legendList.size();i++)
		{
			if (legendList.get(i).m_branchKey == branch.m_key) return i;
		}
		
		return -1;
	}
	///////////////////////////////////////////////
	// Rate, duration and run checks
	///////////////////////////////////////////////
	/**
	 * The rate of the current configuration mode, as chosen in the setup dialog.
	 */
	public EnumExperimentRate getExperimentRate()
	{
		return m_expSetupDialog.getExperimentRate();
	}
	///////////////////////////////////////////////
	/**
	 * The inverse of getRateStr(EnumExperimentRate): the first rate, in declaration order, whose
	 * text is rateStr. A text that no rate has gives DEFAULT_RATE.
	 */
	EnumExperimentRate getRateEnum(String rateStr)
	{
		for (EnumExperimentRate rate : EnumExperimentRate.values())
		{
			// Compares rendered texts, so two rates sharing a text would both map to the first.
			if (getRateStr(rate).equals(rateStr))
				return rate;
		}
		return DEFAULT_RATE;
	}
	///////////////////////////////////////////////
	/**
	 * The experiment duration in seconds, as set in the setup dialog.
	 */
	public int getCurrentExpPeriod()
	{
		return m_expSetupDialog.getExpDurationInSeconds();
	}
	///////////////////////////////////////////////
	public int getCurrentExpNumOfSamples()
	{
		// Sample count for the current rate and duration, as computed by the main window.
		return m_mainWindow.numOfSamplesPerExp(getExperimentRate(), getCurrentExpPeriod());
	}
	///////////////////////////////////////////////
	/**
	 * The trigger value entered on the trigger tab; -1 until one is chosen.
	 */
	public float getCurrentTriggerLevel()
	{
		return m_expSetupDialog.m_triggerChosenValue;
	}
	///////////////////////////////////////////////
	/**
	 * Fills m_timeItems with the whole-second durations of the logger's sample counts
	 * (labmateNumSamplesArray) at this rate, shortest first, then adds the maximum time entry of
	 * addMaxTimeRecord. Durations under one second are left out.
	 */
	void fillExpDurationSpinnerItems(EnumExperimentRate code)
	{
		m_timeItems.clear();
		
		float samplesPerSecond = RateInSamplesPerSecond(code);
		for (int i = 0; i < labmateNumSamplesArray.length; i++)
		{
			// Example at 25 per second: 10 and 20 samples give 0 seconds and are skipped, 50 gives
			// 2, 100 gives 4, and 100000 gives 4000.
			int seconds = (int) (labmateNumSamplesArray[i] / samplesPerSecond);
			if (seconds < 1)
				continue;
			
			String time = Integer.toString(seconds) + " " + getResources().getString(R.string.seconds);
			// When two counts truncate to the same number of seconds, that duration is listed
			// once.
			if (!m_timeItems.contains(time))
				m_timeItems.add(time);
		}
		addMaxTimeRecord(code, getEnabledSensorsAmount());
	}
	///////////////////////////////////////////////
	void clearRateItems()
	{
		m_rateItems.clear();
	}
	///////////////////////////////////////////////
	public int getEnabledSensorsAmount()
	{
		int enabledSensorsAmount = 0;
		
		for (int i=0; i<m_sensorsList.size(); i++)
		{
			if (m_sensorsList.get(i).m_isEnabled) enabledSensorsAmount++;
		}
		return enabledSensorsAmount;
	}
	///////////////////////////////////////////////
	/**
	 * Sensors of the logger, that is every sensor on the list that is not the device's own. They
	 * come first on the list, in the logger's order.
	 */
	public int getExternalSensorsCountOnSensorList()
	{
		int externalSensorsCount = 0;
		
		for (int i=0; i<m_sensorsList.size(); i++)
		{
			// Counts by sensor id, whether enabled or not.
			if (!EnumSensors.isDeviceInternalSensor(m_sensorsList.get(i).m_userSensorId)) externalSensorsCount++;
		}
		return externalSensorsCount;
	}
	///////////////////////////////////////////////
	/**
	 * The device's own sensors on the sensor list.
	 */
	public int getInternalSensorsSize()
	{
		// Every row is either a logger sensor or a device sensor, so the difference counts the
		// device rows.
		return m_sensorsList.size() - getExternalSensorsCountOnSensorList();
	}
	///////////////////////////////////////////////
	/**
	 * The selected measurements (views) of all enabled sensors, which are the plots a run
	 * records. The camera records no plot and is not counted.
	 */
	public int getNumOfActiveMeasurmentsOnEnablesSensors()
	{
		int activeMeasurments = 0;
		
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && sensor.m_userSensorId != EnumSensors.DEVICE_INTERNAL_CAMERA)
				activeMeasurments += sensor.m_selectedViews.size();
		}
		return activeMeasurments;
	}
	///////////////////////////////////////////////
	/**
	 * True if a sensor of the logger is enabled with at least one measurement selected.
	 */
	boolean hasActiveExternalMeasurmentInSensorsList()
	{
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && !EnumSensors.isDeviceInternalSensor(sensor.m_userSensorId) && sensor.m_selectedViews.size() > 0)
				return true;
		}
		return false;
	}
	///////////////////////////////////////////////
	/**
	 * True if an enabled row holds no sensor that can be measured: an adapter id or EMPTY.
	 */
	boolean checkIfThereIsAnEmptyensorEnabledOnSensorList()
	{
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && (EnumSensors.isAdapterId(sensor.m_userSensorId) || sensor.m_userSensorId == EnumSensors.EMPTY))
				return true;
		}
		return false;
	}
	///////////////////////////////////////////////
	/**
	 * The chosen rate must not be faster than getAllowedMaxRate allows for the number of active
	 * sensors and the connection.
	 */
	boolean CheckRateAndNumOfSensorsConditions()
	{
		// Compares ordinals: a chosen rate with a higher ordinal than the allowed maximum fails.
		return getExperimentRate().ordinal() <= getAllowedMaxRate().ordinal();
	}
	///////////////////////////////////////////////
	/**
	 * In a triggered run the trigger sensor chosen in the setup dialog must be enabled. It is
	 * looked up by sensor id and channel, since its list index can change on a refresh.
	 */
	boolean isTriggerSensorNotEnabledInTriggeredRun()
	{
		if (m_lastConfigurationMode != enConfigurationMode.e_triggering)
			return false;
		
		// No stored trigger sensor counts as not enabled.
		SensorSpinnerInfo triggerSensor = CTriggerInfo.getInstace().getSensorTriggerInfo();
		if (triggerSensor == null)
			return true;
		
		for (SensorNameAndStatus sensor : m_sensorsList)
		{
			if (sensor.m_isEnabled && sensor.m_userSensorId == triggerSensor.getSensorId()
					&& sensor.m_sensorChannel == triggerSensor.m_SensorChannel)
				return false;
		}
		return true;
	}
	///////////////////////////////////////////////
	boolean isPredictionModeWithUnsupportedPredictionSensor()
	{
		// Only prediction mode is checked; every other mode passes.
		return (m_lastConfigurationMode == enConfigurationMode.e_autoSamplingPrediction) && !isPredictionSupported();
	}
}
