package fourier.milab;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import fourier.milab.prediction.PredictionRecord;
import fourier.milab.prediction.SimplePredictionNamesAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class  CHomeWindow extends CMultiLabWindow
{
	/** indicates if refresh() was called */
    protected boolean mIsRefreshWasCalled=false;
	
	////////////////////////////////
	ImageView	m_playIcon,m_clockIcon;		
	private static final String TAG = "fourier.milab.CHomeWindow";
    public static final EnumExperimentRate DEFAULT_RATE = EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    public static final EnumExperimentRate MANUAL_DEFAULT_RATE=EnumExperimentRate.RATE_CODE_25_PER_SECOND;
    static final int MAX_NUM_TIMING_RUN_SAMPLES=10000;
    
    /**
     * These values follow the order of the first four enConfigurationMode constants.
     */
    static final int AUTO_SAMPLING_LOCATION=0;
	static final int TRIGGERED_SAMPLING_LOCATION=1;
	static final int MANUAL_SAMPLING_LOCATION=2;
	static final int EVENT_BASED_TIME_LOCATION=3;
	static final int LAYOUT_DRAWER_HEIGHT = 400;
	static final int LAYOUT_DRAWER_BODY_HEIGHT = 330;

	/**
	 * The sample counts are in ascending order.
	 */
	private static final int[] labmateNumSamplesArray = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 15000,
			20000, 30000, 40000, 50000, 100000};

	////////////////////////////////////
	private enConfigurationMode  m_lastConfigurationMode= enConfigurationMode.e_autoSampling ;
	
	enum enStopPlayState
	{
		e_play,
		e_predict,
		e_stop,
		e_disabled,
		s_stopPending
	};
	
	public enum enConfigurationMode 
	{
		e_autoSampling,
		e_triggering,
		e_manualSampling,
		e_event_based_time_measuring, 
		e_autoSamplingPrediction ,
	};
	
	public ArrayList<SensorNameAndStatus>  m_sensorsList;
	CSimpleSensorsNamesAdapter 	sensorsListAdapter;	
	ListView sensorsListView;
	/**
	 * Static fields, so the chosen x-axis and its plot index are shared by all home windows. The
	 * index is -1 until one is set.
	 */
	private static SensorSpinnerInfo  m_lastChosenXaxisMeasurement ;
	private String m_lastChosenTriggerStr=null;
	private static int m_lastChosenXaxisMeasurementPlotIndex=-1;
	CMainWindow m_mainWindow;
	float currentTextSize=getResources().getDimension(R.dimen.milab_default_text_size);
	ArrayList<SensorSpinnerInfo>  m_sensorsThatHaveTrigger=new ArrayList<SensorSpinnerInfo> ();
	ArrayList<SensorSpinnerInfo>  m_ExperimentParticipatingViews=new ArrayList<SensorSpinnerInfo> ();		
	ListView	m_sensorsListView;
	TextView 	m_sensorLabel;
	boolean 	archiveFilteringInProgress=false;
	ViewGroup lastRemovedSubMenu=null;		
	ListView  m_archiveList;
	private ArrayList<String> 			m_archiveFileNames 		= new ArrayList<String>();			
	private ArrayList<Boolean> 			m_archiveIsItemOnSD		= new ArrayList<Boolean>();
	int textlength=0;
	
	SearchView m_ArchiveSearchView;
	/**
	 * Serializable, so legend entries can be stored with the window state. m_branchKey stays -1
	 * unless a key is passed in.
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
	
	public ArrayList<CLegendRecord>    legendList=null;
	public ArrayList<PredictionRecord> predictionList;
	
    public ListView	mLegendListView;
    public ListView mPredictionListView;
    
    CSimpleLegendNamesAdapter  mLegendListAdapter;
    SimplePredictionNamesAdapter mPredictionListAdapter;
    
	private enStopPlayState	m_enStopPlayState	= enStopPlayState.e_disabled;	
	int m_runsNum=0;	
	ArrayList<SensorNameAndStatus>  deviceInternalSensorList= new ArrayList<SensorNameAndStatus> ();
	AnimationDrawable btnStopAnimation;
	private AlertDialog alertDialog_cancelPrediction;
	CLogic.ExperimentInterval currentExpInter;
	long lastPressedTime;
	public ManualSampleAddNew m_ManualSampleAddNewDialog;
	public ExpSetupDialog m_expSetupDialog;
	
	AttributeSet m_attrs = null;
	
  	boolean addViewOnce = false;
  	int lastPressedRadioButtonPostion = -1;
  	ArrayList<String> m_timeItems = new ArrayList<String>();
  	ArrayList<String> m_rateItems = new ArrayList<String>();
  	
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
		// Only event-based time measuring restricts sensors. Every other mode reports false.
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
        // Any enabled sensor that is not a photogate has already returned true. Here the setup is
        // valid only with exactly one or two enabled photogates, so zero or three or more report
        // true.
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
				// One enabled non-photogate sensor makes the count 0, so shouldEnableEventBasedTab
				// treats a mixed setup the same as having no photogates.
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
    	// An empty list gives a zero-length array.
    	String[] arr = new String[liststr.size()];
    	int i = 0;
    	for (String str : liststr){arr[i]= str;i++;}
      	return arr;
    }
	///////////////////////////////////////////////
	public static float RateInSamplesPerSecond(EnumExperimentRate rate)
	{
		// Converts a rate code to samples per second. Slow rates give fractions, for example once
		// per minute gives 1/60, about 0.0167. Codes not listed here give 1.0.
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
		 // The new entry starts enabled. legendList must already exist, and pos may be at most its
		 // size.
		 CLegendRecord legend=new CLegendRecord(branch.m_key,color,true);
		 legendList.add(pos, legend);
	     mLegendListAdapter.notifyDataSetChanged();
	 } 
	 ///////////////////////////////////////////////
	 public void addPredictionLineItem(String name, int color)
	 {
		 // The adapter is refreshed before notifying, so the new record is shown.
		 predictionList.add(new PredictionRecord(name, color));
		 refreshPredictionListAdapter();
		 mPredictionListAdapter.notifyDataSetChanged();
	 }
	 ///////////////////////////////////////////////
	 private void addMaxTimeRecord(EnumExperimentRate rate,int numOfSignals)
	 {
		 int res=getEnabledSensorsAmount();
		 // With no enabled sensors no entry is added, which also avoids dividing by zero.
		 if(res==0) return;
		 // Split one million samples per second between the enabled sensors. With 2 sensors this
		 // gives 500000, so 100000/s allows 5 seconds, 50000/s allows 10 and 10000/s allows 50.
		 // The int casts truncate toward zero.
		 double delayTime = 1000000.0/res;
		 int maxTime = 2;
		 switch (rate)
		 {
			 case RATE_CODE_100000_PER_SECOND:
			 {
				 int calculatedTime = (int) (delayTime / 100000.0);
				 // Over Bluetooth any result above 2 is dropped and maxTime keeps its initial 2,
				 // so the list shows "2 seconds" instead.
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
			 // Slower rates have no maximum entry and leave m_timeItems unchanged.
			 default:
				 return;
		 }
		 String time = Integer.toString(maxTime)+ " " +getResources().getString(R.string.seconds);
		 // Only the last entry is compared, so a repeated call with the same rate and sensor count
		 // does not append the same text twice. An equal entry further up the list is not
		 // detected.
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
		// The id is the button's zero-based position in the container, and click handlers use it
		// as the data folder index. The label is one-based, so the first button has id 0 and shows
		// "1".
		rb.setId(radioBtnsContainer.getChildCount());

		rb.setText(String.valueOf(radioBtnsContainer.getChildCount() + 1));

		rb.setGravity(Gravity.CENTER);
		rb.setSingleLine(true);
		rb.setPadding(0, 0, 0, 0);

		int layoutWidth = getResources().getDrawable(R.drawable.rb_pressed)
				.getIntrinsicWidth();

		// "55" stands in for a two-digit run label when sizing the text. currentTextSize is a
		// field, so once it shrinks, every later button starts from the smaller size.
		Paint p = new Paint();
		p.setTextSize(currentTextSize);
		float zoom = getContext().getResources().getDisplayMetrics().density;
		float strHeight = CMiLabDef.StringHeight(p, "55") * zoom;
		float strLength = CMiLabDef.StringWidth(p, "55") * zoom;
		// The label must fit within a third of the drawable's intrinsic width in both height and
		// width, after scaling by screen density.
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

		// The scroll is delayed 100 ms so it runs after the new button has been laid out, bringing
		// the newest run into view.
		postDelayed(new Runnable() { 
			public void run() { 
				HorizontalScrollView hscroll=(HorizontalScrollView)m_mainWindow.findViewById(R.id.hsv);
				hscroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT); 
			} },100);  
	}
		protected void archiveRadioButtonClick(int viewId,
				boolean ignorePressedTwiceCheck) {
			// Pressing the run that is already selected only shows a toast, unless the caller
			// passes ignorePressedTwiceCheck.
			if (lastPressedRadioButtonPostion != viewId || ignorePressedTwiceCheck == true) {
				CDataFolder currentDataFolder;
				setOnlyThisButtonAsPressed(viewId,
						R.drawable.rb_normal, R.drawable.rb_pressed);
				// The folder is looked up by button id and made current even when it is null. A
				// null folder skips the view updates but still changes the toolbar state.
				currentDataFolder = m_mainWindow.m_logic.m_dataManager
						.getDataFolder(viewId); // remember to get the right
												// datafolder by index
				m_mainWindow.m_logic.m_dataManager
						.setCurrentDataFolder(currentDataFolder);
				if (currentDataFolder != null) {
					ViewGroup currentOpenedArchiveView = getArchiveAdapter()
							.getcurrentOpendArchiveView();
					// Without an open archive item this returns before the graph, table, map,
					// video and toolbar updates.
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
					// Message 100 goes out only when m_GoogleMapsStatus is 0. It has no obj when
					// the folder has no GPS data, otherwise it carries the folder's location data.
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
						// Key -2 is the legend record looked up for the camera. A missing or
						// disabled record leads to the else branch.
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
							// The video icon is hidden only when the internal camera sensor is not
							// enabled. Any visible video view still switches to camera preview.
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

	void addNewRadioBtnToMainWindow() {
		LinearLayout runsImageView = (LinearLayout) m_mainWindow
				.findViewById(R.id.runsImageView);

		Button rb = createNewRadioBtn(runsImageView);

		rb.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same selection flow as archiveRadioButtonClick, but it always checks for a
				// repeated press, expands the legend, and needs no open archive item.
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

		// Each run is wrapped in one vertical item, so the container's child count still grows by
		// one per run. This keeps the next button's id equal to its folder index.
		LinearLayout rbItem = new LinearLayout(m_mainWindow);
		LinearLayout.LayoutParams x = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rbItem.setLayoutParams(x);
		rbItem.setOrientation(LinearLayout.VERTICAL);
		
		x.setMargins(0, 3, 0, 0);

		// A 38 by 4 strip drawn above the button.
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
		// A newly added run is marked as the pressed one straight away.
		setOnlyThisButtonAsPressed(rb.getId(),
				R.drawable.rb_normal, R.drawable.rb_pressed);

		postDelayed(new Runnable() { 				
			public void run() { 
				HorizontalScrollView hscroll=(HorizontalScrollView)m_mainWindow.findViewById(R.id.hsv);
				hscroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT); 
			} },100);  
	}

}
