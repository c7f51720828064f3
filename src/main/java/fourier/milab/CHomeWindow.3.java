package fourier.milab;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import fourier.milab.prediction.PredictionRecord;
import java.util.ArrayList;
import java.util.List;

public class CHomeWindow extends CMultiLabWindow
{	
	boolean archiveFilteringInProgress = false;
	SearchView m_ArchiveSearchView;  
	private ArrayList <String> m_archiveFileNames = new ArrayList<>();
	private ArrayList <Boolean> m_archiveIsItemOnSD = new ArrayList<>();
	public ArrayList <PredictionRecord> predictionList;
	CMainWindow m_mainWindow;
	public ExpSetupDialog m_expSetupDialog;
	public ManualSampleAddNew m_ManualSampleAddNewDialog;
	public ArrayList <SensorNameAndStatus> m_sensorsList;
	ListView sensorsListView;
	ListView m_archiveList;
	
	public ArrayList <CLegendRecord> legendList = null;
	ArrayList <SensorNameAndStatus> deviceInternalSensorList = new ArrayList<>();//phone sensors data
	ArrayList <String> m_rateItems = new ArrayList<>();
	private enConfigurationMode m_lastConfigurationMode = enConfigurationMode.e_autoSampling;
	
	/**
	 * A rate with no case here is shown as an empty string.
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
	
	String getRateStr(int rateOrdinal)
	{
		Resources res = getResources();
		
		// Ordinals follow the declaration order of EnumExperimentRate, so this only matches
		// ordinals taken from that same enum. An ordinal that matches no rate gives an empty
		// string.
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
	
    // The sub menu is resized from its current height to one row height per sub menu row. For
    // example, a row height of 40.5 with 3 rows gives 121.5, which the int cast truncates to 121.
    animation = new CResizeAnimation(llv_subMenu,Integer.MAX_VALUE,llv_subMenu.getHeight(),Integer.MAX_VALUE,finalHeight,null,null,100);
	
	set.addAnimation(animation);
	view.startAnimation(set);
}

public int indexOfFileOnList(String expName)
{
	return m_archiveFileNames.indexOf(expName);
}
	
/**
 * The context must be a CMainWindow; any other context makes this cast throw ClassCastException.
 */
private void init(Context context) 
{		
		m_mainWindow = (CMainWindow) context;		
		
		
		ViewTreeObserver viewTreeObserver = getViewTreeObserver();
	    
	    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
	    {
	        @SuppressWarnings("deprecation")
	        @Override
	        public void onGlobalLayout()//when layout is set
	        {
	                ViewTreeObserver obs = getViewTreeObserver();
	                // The listener removes itself first, so setDataMembers runs once, on the first
	                // layout pass, and not again on every later layout change.
	                obs.removeGlobalOnLayoutListener(this);
	                setDataMembers();
	        }
	    });
	    
	    
		// These lists are created here, before the first layout pass calls setDataMembers, so they
		// already exist when it runs.
		m_sensorsList = new ArrayList<>();
		legendList = new ArrayList<>();
			predictionList= new ArrayList<>();
			m_expSetupDialog = new ExpSetupDialog(getContext());
		m_expSetupDialog.buildSetupDialog();//inflate the dialog with its R.id layout and views
		
		
		m_ManualSampleAddNewDialog = new ManualSampleAddNew(getContext());
		
		
		View btnGo = null;
		
		// The Go button enabled is the one in the setup view for the last configuration mode.
		// Prediction auto sampling shares the auto sampling view.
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
    
    void initAndBind()
    {		
			setDataMembers();
			initArchiveListView();
			fillArchiveList(true,null);
			
				
			// The adapter is built on m_archiveFileNames itself, so it shows whatever
			// fillArchiveList has just put in that list.
			CArchiveAdapter adapter = new CArchiveAdapter(m_mainWindow, R.layout.archive_row, R.id.btn_ArchiveItem_header, m_archiveFileNames);						
			
			
			m_archiveList.setAdapter(adapter);
	
			m_ArchiveSearchView.setOnQueryTextListener
			(
						    new SearchView.OnQueryTextListener() 
						    {
						        public boolean onQueryTextChange(String newText) 
						        {
						        	if (newText.isEmpty())
						        	{
						        		restoreArchiveStateAfterFilterFinished();
						        	}
						        	else if (!archiveFilteringInProgress)
						        	{
						        		// The flag is set before filtering starts. While it stays
						        		// set, further non-empty queries are not filtered. An
						        		// empty query always restores the archive state, whatever
						        		// the flag holds.
						        		archiveFilteringInProgress = true;
						        		filterArchiveList(newText);
						        	}
						            // Returning false leaves the SearchView to do its default
						            // handling of the query.
						            return false;
						        }

						        public boolean onQueryTextSubmit(String query) 
						        {
						            
						            return false;
						        }
						    }
			);
			
		// The soft keyboard is hidden once binding is done.
		InputMethodManager imm = (InputMethodManager) m_mainWindow.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_ArchiveSearchView.getWindowToken(), 0);
	}
	
	public void initArchiveListView()
	{
		if ((m_archiveList == null)||(m_archiveFileNames.size() < 0))
		{
			return;
		}
		
		CArchiveAdapter adapter = new CArchiveAdapter(m_mainWindow, R.layout.archive_row, R.id.btn_ArchiveItem_header, m_archiveFileNames);
		m_archiveList.setAdapter(adapter);
		m_archiveList.invalidate();
		
		// These reset the adapter's state so that no archive item is marked as last clicked or
		// open; -1 means no position.
		getArchiveAdapter().setLastClickedExpName(null);
		getArchiveAdapter().setCurrentOpenedArchivePosition(-1);
		getArchiveAdapter().setLastOpenedArchivePosition(-1);
	}
	
	

	public void initRatePicker()
    {
		m_expSetupDialog.setDisplayedValuesForRatePickers();
    }
	
	void initTimeSpinner(EnumExperimentRate code)
    {
		fillExpDurationSpinnerItems(code);
    }
	
	void invalidateArchiveList()
	{
		m_archiveList.invalidate();
	}
	
	/**
	 * A sensor counts as active if any one of its measurements is on, for example any single
	 * accelerometer axis. Microphone and sound share one flag.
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
	
	public boolean IsItemOnSd(int index)
	{
		// An index out of range gives false instead of throwing.
		if ((index < 0) || (m_archiveIsItemOnSD.size() <= index))
		{
			return false;
		}
		
		 return m_archiveIsItemOnSD.get(index);
	}

	/**
	 * Checks run in a fixed order and the first failing one is the reason returned, so moving a
	 * check changes which reason the user sees when several apply at once. Not enough memory is
	 * reported before anything else.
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
		
		// The camera cannot run together with the internal microphone, sound or heart rate
		// sensors.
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
	 * With forTarget false this is always false. With no enabled sensors it returns true, because
	 * nothing enabled is found to contradict it.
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
	 * Only the accelerometer, CPU temperature, camera and location count as internal here, so an
	 * enabled microphone, sound or heart rate sensor gives false. An empty list, or one with
	 * nothing enabled, gives true.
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
	 * Any enabled internal sensor from this list rules out prediction. Internal heart rate is not
	 * listed, so it does not. With nothing enabled this returns true.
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
	 * The camera never counts, even with views selected. Any other enabled sensor counts only if
	 * at least one view is selected for it.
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
	 * Sensors are compared position by position on id and channel, so lists holding the same
	 * sensors in a different order are not the same.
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
	public void notifySensorsListChange()
	{
		((BaseAdapter)sensorsListView.getAdapter()).notifyDataSetChanged();
	}
	
	
	
	/**
	 * This is true only when at least one sensor is enabled and every enabled sensor is GPS. An
	 * empty list, or one with none enabled, gives false. In that case
	 * isRunningOnlyWithInternalLocationSensor(true) gives true.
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
	 * This returns the list index of the second enabled legend, or -1 if fewer than two are
	 * enabled. For example, enabled flags [false, true, false, true] give 3.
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
	 * This works the same way for the third enabled legend. For example, flags [true, true, false,
	 * true] give 3.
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
	 * The index must be within m_sensorsList, or List.get throws IndexOutOfBoundsException.
	 */
	public EnumSensors getSensorIdByIndex(int index)
	{
		return m_sensorsList.get(index).m_userSensorId;
	}
	
	/**
	 * The first sensor with this id wins, and -1 means it is not on the list.
	 */
	public int getSensorPosBySensorIdInSetup(EnumSensors sensorE)
	{
		
		for(int i=0; i<m_sensorsList.size(); i++)
		{
			if(m_sensorsList.get(i).m_userSensorId==sensorE) return i;
		}
		
		return -1;
	}
	
	public boolean hasInternalSensorOnList()
	{
		// This only reports whether the phone sensor list has any entries; their state is not
		// checked.
		return (deviceInternalSensorList.size()==0)? false : true;
	}
	/**
	 * Names are compared exactly, and the first match is returned as a byte index.
	 */
	public byte getSensorIndBySensorName(String sensorName)
	{
		for (byte i=0; i<m_sensorsList.size();i++)
		{
			if (m_sensorsList.get(i).m_sensorName.equals(sensorName)) return i;
		}
		return -1;//if not found
	}
	
	
}
