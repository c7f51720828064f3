package fourier.milab;
import android.content.ClipData;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import fourier.milab.prediction.PredictionRecord;
import fourier.milab.prediction.SimplePredictionNamesAdapter;
import java.util.ArrayList;
import java.util.List;

public class CHomeWindow extends CMultiLabWindow
{
    SearchView m_ArchiveSearchView;
	boolean archiveFilteringInProgress = false;

	TextView m_sensorLabel;
	ListView sensorsListView;
	public ListView mPredictionListView;
	public ListView mLegendListView;
	ImageView m_playIcon;

    /**
     * Posts message 98 to the main handler, so the dialog change runs after the current touch
     * handling returns. arg1 carries checkbox visibility as 1 or 0, and obj carries the checkbox
     * text, which may be null.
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
	 * Called on ACTION_UP in manual sampling mode. It always returns true, and in states other
	 * than e_play and s_stopPending it does nothing.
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
				// The cast only holds while btn_manual_run_animation is an animation drawable; any
				// other drawable throws ClassCastException here.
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
	 * Called on ACTION_DOWN in manual sampling mode. Returning false leaves the touch unconsumed,
	 * so this listener gets no ACTION_UP for that gesture. That happens in e_disabled, e_predict
	 * and s_stopPending.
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
					// With the manual plot switch on, a sample is inserted only after the dialog
					// holds a new value. The dialog is reset first, so one value is never inserted
					// twice.
					if (m_ManualSampleAddNewDialog.isUpdatedWithNewValue())
					{
						m_ManualSampleAddNewDialog.initAfterOpeningNewDialog();
						m_mainWindow.insertLastReceivedSample(m_expSetupDialog.getIsManualPlotSwitchChecked());
					}
				}
				else
				{
					// With the switch off, every press inserts the last received sample.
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
	 * Only ACTION_DOWN and ACTION_UP are handled; every other action returns false.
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
	 * In modes other than manual sampling, the button toggles once per touch, on ACTION_DOWN. It
	 * returns true so the rest of the gesture is consumed.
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


	public enum enConfigurationMode {
		e_autoSampling,
		e_triggering,
		e_manualSampling,
		e_event_based_time_measuring,
		e_autoSamplingPrediction
	}

	public ArrayList<PredictionRecord> predictionList;
	public ArrayList<CLegendRecord> legendList = null;

	CSimpleLegendNamesAdapter mLegendListAdapter;
	SimplePredictionNamesAdapter mPredictionListAdapter;

	public ManualSampleAddNew m_ManualSampleAddNewDialog;
	public ExpSetupDialog m_expSetupDialog;

	CSimpleSensorsNamesAdapter sensorsListAdapter;
	ListView m_sensorsListView;
    public ArrayList<SensorNameAndStatus> m_sensorsList;

	ListView m_archiveList;
    private ArrayList<String> m_archiveFileNames = new ArrayList<String>();
    private ArrayList<Boolean> m_archiveIsItemOnSD = new ArrayList<Boolean>();

	CMainWindow m_mainWindow;

	/**
	 * Joins the bytes with commas, for example {3,7,12} gives "3,7,12". An empty array gives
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
	 * Reuses the list's existing adapter and only clears it; an adapter is created only the first
	 * time. If the view is missing, sensorsListAdapter keeps its old value.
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

	protected void disableVideoView() {
		// Needs sensorsListAdapter, which only refillSensorsListView sets.
		sensorsListAdapter.disableVideoView();
	}

	void refreshArchiveList()
	{
        // Only redraws; the adapter must already be an ArrayAdapter<String> over the archive
        // names.
        ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) m_archiveList.getAdapter();
        arrayAdapter.notifyDataSetChanged();
	}
	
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
    
    protected boolean mIsRefreshWasCalled = false;

    /**
     * External sensors match on user id plus channel, and internal sensors match on name, which
     * must then be non-null. Returns -1 for a null list or no match.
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
	 * Rebuilt on every refresh from the enabled internal sensors of the previous list, plus the
	 * CPU temperature sensor.
	 */
	ArrayList<SensorNameAndStatus> deviceInternalSensorList = new ArrayList<SensorNameAndStatus>();
    
    public void refreshSensorsList()
    {
		if (LabmatesHandler.getInstance() == null)
			return;

		mIsRefreshWasCalled = true;

    	List<SensorNameAndStatus> freshSensorList = new ArrayList<SensorNameAndStatus>();
    	
    	LabmatesHandler.getInstance().getConnectedSensorList();

		ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> loggerSensors  = null;
		// Only the first logger's sensors are listed. Sensors without SensorParameters are
		// skipped.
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

		deviceInternalSensorList.clear();
        // Reads m_sensorsList before it is replaced below, so this holds the internal sensors
        // enabled in the previous list.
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
        		// Channel -1 marks the CPU temperature sensor. It goes into both the internal list
        		// and the fresh list.
        		SensorNameAndStatus s = new SensorNameAndStatus(
						par.getSensorName(), -1, 
						par.getSensorID(), par.getSensorID());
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
	        	
	        	if ((lastChosenXaxisMeasurement != null) &&
	        		(lastChosenXaxisMeasurement.m_SensorChannel == sensor.m_sensorChannel) &&
	        		(lastChosenXaxisMeasurement.m_SensorId == sensor.m_userSensorId))
	        	{
	        		// The x-axis choice is matched by channel and id, then re-pointed at its index
	        		// in the new list.
	        		lastChosenXaxisMeasurement.m_SensorIndex = indexInNewList;
	        		lastChosenXaxisMeasurement = null; // stop searching after setting an index
	        	}
	        	
	 			int indexInOldList= getSensorListIndex(m_sensorsList, sensor.m_sensorName, sensor.m_userSensorId, sensor.m_sensorChannel);
	 			if (indexInOldList != -1)
	 			{
	 				// A sensor already listed keeps its enabled state and views. The views list is
	 				// shared with the old entry, not copied.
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
	        		if (indexInLastSavedSettingsList != -1)
	        		{
						// A camera restored from saved settings always starts disabled.
						if (sensor.m_userSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA)
						{
							sensor.m_isEnabled = false;
						}
						else {
							sensor.m_isEnabled = lastSavedSensorInfoList.get(indexInLastSavedSettingsList).m_isEnabled;
							if (lastSavedSensorInfoList.get(indexInLastSavedSettingsList).m_selectedViews != null) {

								// This shares the saved entry's views list, so adding view 0 below
								// also changes the saved list.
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
						// A sensor seen for the first time starts with view 0 selected.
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

				// A sensor with a single view always has exactly view 0 selected, whatever was
				// restored.
				if (sensor.m_SensorParameters.getViewsCount() == 1) {
					sensor.m_selectedViews.clear();
					sensor.m_selectedViews.add((short)0);
				}
			}
	        
	        //if the active sensor has changed its id or index - reset the active sensor to none.
	        if (lastChosenXaxisMeasurement != null)
	        {
	        	setChosenXaxisMeasurementAndIndex(null, -1);
	        }
	        
	        // Cleared and refilled rather than replaced, so holders of this list object see the
	        // new contents.
	        m_sensorsList.clear();
	        	
			for ( SensorNameAndStatus n : freshSensorList)
	        {
                // Adapters and EMPTY entries are listed but never enabled.
                if ( ( EnumSensors.isAdapterId(n.m_userSensorId) ) ||
                     (n.m_userSensorId == EnumSensors.EMPTY))
				{
					n.m_isEnabled = false;
				}
	        }
	        
	        m_sensorsList.addAll(freshSensorList);
	        
	        // Posted only after m_sensorsList holds the new contents.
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

        public boolean removeFromArchive(String szArchivedName)
        {
            // m_archiveFileNames and m_archiveIsItemOnSD are parallel lists, so both lose the same
            // index. Only the first matching name is removed.
            int nIndex = m_archiveFileNames.indexOf(szArchivedName);
            if (nIndex == -1)
                return false;
            m_archiveFileNames.remove(nIndex);
            m_archiveIsItemOnSD.remove(nIndex);
            return true;
        }

        public boolean renameArchiveFileOnList(String szOldName, String szNewName)
        {
            int nIndex = m_archiveFileNames.indexOf(szOldName);
            if (nIndex == -1)
                return false;
            m_archiveFileNames.set(nIndex, szNewName);
            // Keeps the adapter's opened-item name in step when the open archive is the one being
            // renamed.
            if (getArchiveAdapter().getOpendArchivePostion() == nIndex)
                getArchiveAdapter().setLastClickedExpName(szNewName);
            return true;
        }

    void restoreArchiveStateAfterFilterFinished()
    {
		// Cleared before the refill so the list is rebuilt unfiltered, with an empty filter
		// string.
		archiveFilteringInProgress = false;
        fillArchiveList(true, "");
        if (getArchiveAdapter().getcurrentOpendArchiveView() != null)
            getArchiveAdapter().notifyDataSetChanged();
    }

    public boolean sensorIsEnabledOnSensorList(EnumSensors sensorId)
    {
        // The first entry with this user id decides the result; returns false when none matches.
        for (int i = 0; i < m_sensorsList.size(); i++)
        {
            if (m_sensorsList.get(i).m_userSensorId == sensorId)
                return m_sensorsList.get(i).m_isEnabled;
        }
        return false;
    }

    public boolean sensorListHoldsOnlyInternalSensors()
    {
        // A list longer than the internal list cannot be all internal. An empty list returns true.
        if (m_sensorsList.size() > deviceInternalSensorList.size())
            return false;

        for (int i = 0; i < m_sensorsList.size(); i++)
        {
            if (!EnumSensors.isDeviceInternalSensor(m_sensorsList.get(i).m_userSensorId))
                return false;
        }
        return true;
    }

    void disableLegandListScrolling()
    {
        mLegendListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming only ACTION_MOVE stops scrolling while taps still reach the list.
                if (event.getAction() == MotionEvent.ACTION_MOVE)
                    return true;

                return false;
            }
        });
    }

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


    enum enStopPlayState
    {
        e_play,
        e_predict,
        e_stop,
        e_disabled,
        s_stopPending
    }

    /**
     * Starts disabled until the run state is set from outside.
     */
    private enStopPlayState m_enStopPlayState = enStopPlayState.e_disabled;

	void setM_enStopPlayState(enStopPlayState newState) {
		this.m_enStopPlayState = newState;
	}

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
        // Title labels are indented by the width of drawable v plus 20 px. A 24 px wide drawable
        // gives 44 px.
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

        m_mainWindow.getGraphDrawerOpenCloseImageView().setOnDragListener(new View.OnDragListener()
        {

            @Override
            public boolean onDrag(View v, DragEvent e)
            {
                // Toggles the drawer on every drag action not listed, such as
                // ACTION_DRAG_LOCATION. The listed actions are ignored.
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
                // A scroll starts a drag with empty clip data, and ACTION_UP toggles the drawer.
                // Returning true for every action keeps the gesture, so ACTION_UP arrives.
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
                // The prediction setup icon opens the same settings as the sensor setup icons,
                // with true in place of false.
                onSensorsSettingsClicked(true);
            }
        });

    }
}
