package fourier.milab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import fourier.milab.prediction.PredictionGraphPlot;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CHomeWindow extends CMultiLabWindow
{
	public ListView 				mLegendListView;			
    CMainWindow m_mainWindow;
	public ExpSetupDialog 	             m_expSetupDialog ;
	public ArrayList<SensorNameAndStatus>  m_sensorsList;
	ImageView       m_playIcon;

	CLogic.ExperimentInterval	currentExpInter;

	long lastPressedTime=0;

	public enum enConfigurationMode
	{
		e_autoSampling, e_triggering, e_manualSampling,
		e_event_based_time_measuring ,
		e_autoSamplingPrediction

	};

	ArrayList<SensorSpinnerInfo>	m_sensorsThatHaveTrigger			= new ArrayList<SensorSpinnerInfo>();
	ArrayList<SensorSpinnerInfo>	m_ExperimentParticipatingViews		= new ArrayList<SensorSpinnerInfo>();
	
	enum enStopPlayState
	{
		e_play, e_predict, e_stop, e_disabled,s_stopPending
	};

	/**
	 * Pressing run only shows the disabled alert until the state leaves e_disabled.
	 */
	private enStopPlayState m_enStopPlayState = enStopPlayState.e_disabled;
	int m_runsNum = 0;
	private enConfigurationMode m_lastConfigurationMode = enConfigurationMode.e_autoSampling;

	public void onSensorsSettingsClicked(boolean enableAutoSamplingOnly)
	{
		// Auto-only mode skips the sensor scan, locks rate and duration, and turns prediction on.
		if (enableAutoSamplingOnly == true)
		{
			m_expSetupDialog.m_autoSamplingIndicatorView.setEnabled(true);
			m_expSetupDialog.m_eventBasedIndicatorView.setEnabled(false);
			m_expSetupDialog.m_triggeringIndicatorView.setEnabled(false);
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
			// Rewriting the switch with its own state keeps the user's choice; with no usable
			// sensor it is forced off.
			if (numOfSensors>0)
				m_expSetupDialog.getPredictionSwitchView().setChecked( m_expSetupDialog.getPredictionSwitchView().isChecked()  );
			else m_expSetupDialog.getPredictionSwitchView().setChecked( false   );

			if (!shouldEnableEventBasedTab())
				m_expSetupDialog.m_eventBasedIndicatorView.setEnabled(false);
			else
				m_expSetupDialog.m_eventBasedIndicatorView.setEnabled(true);

			m_expSetupDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.sensor_settings_upper_rounded_dialog));
			m_expSetupDialog.m_triggeringIndicatorView.setEnabled(m_sensorsThatHaveTrigger.size() > 0);

			// Tabs are 0 auto, 1 triggering, 2 manual. Triggering falls back to tab 0 when no
			// sensor can trigger, because that tab is disabled just above. Event-based clicks no
			// tab and only narrows step 2 choices.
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

			// The label is taken as displayed values indexed by the picker value, which matches
			// only when the picker minimum is 0. The maximum depends on the enabled sensor count,
			// so it is recomputed on every open.
			m_expSetupDialog.m_rateDuration.setMaxOfDurationPickers(getMaxSecondsForCurrentRate(getRateEnum(m_expSetupDialog.m_rateDuration.m_ratePickerHolder

			.getNumberPicker().getDisplayedValues()[m_expSetupDialog.m_rateDuration.m_ratePickerHolder.getNumberPicker().getValue()])), false);

			m_expSetupDialog.m_triggerRateDuration.setMaxOfDurationPickers(getMaxSecondsForCurrentRate(getRateEnum(m_expSetupDialog.m_triggerRateDuration

			.m_ratePickerHolder.getNumberPicker().getDisplayedValues()[m_expSetupDialog.m_triggerRateDuration.m_ratePickerHolder.getNumberPicker()

			.getValue()])), false);
			updateGoButtons();
			m_expSetupDialog.m_configurationMode = m_lastConfigurationMode;
			
			initEventSpinner1();
			// The step 2 adapter is built once, so its choices keep the photogate count seen the
			// first time. Step 1 is rebuilt and reset to the first item on every open.
			if(m_expSetupDialog.m_eventStep2Spinner.getAdapter()==null)
			{
				initEventSpinner2();
			}
		}
		
		m_expSetupDialog.initDialogAppearance();
		m_expSetupDialog.show();
	}

	
	/**
	 * Returns false and adds nothing if this sensor already has a listed view whose number is
	 * below its selected view count. Otherwise it adds views 0 to min(selected count, sensor view
	 * count) - 1. The result is not used by the caller.
	 */
	private boolean  updateXaxis(ArrayList<SensorSpinnerInfo> m_ExperimentParticipatingViews, SensorNameAndStatus s, int sensorIndexInSensorsList, SensorParameters curSensor)
	{
		// if name + index already was added get out
		for (Iterator iterator = m_ExperimentParticipatingViews.iterator(); iterator.hasNext();)
		{
			SensorSpinnerInfo sensorInfo = (SensorSpinnerInfo) iterator.next();
			
			if(sensorInfo.m_SensorId.equals(s.m_userSensorId) )
					for (int j = 0; j < s.m_selectedViews.size(); j++)
						// j= view number
						if  (sensorInfo.m_SensorViewNumber==j)
							return false;
		}

		// only add views that the sensor actually has
		for (int j = 0; j < s.m_selectedViews.size(); j++){
			if (j < curSensor.getViewsCount())
			{
				SensorSpinnerInfo newInfo = new SensorSpinnerInfo(s.m_sensorName, s.m_sensorChannel, s.m_userSensorId, sensorIndexInSensorsList, curSensor.getViewByIndex(j).getName(), j);
				m_ExperimentParticipatingViews.add(newInfo);
			}
		}
		
		return true;
	}

	private void updateGoButtons()
	{
		m_expSetupDialog.m_autoSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_autoSampling));
		m_expSetupDialog.m_triggerSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_triggering));
		m_expSetupDialog.m_manualSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_manualSampling));
		m_expSetupDialog.m_eventBasedSamplingView.findViewById(R.id.goButton).setEnabled(m_expSetupDialog.shouldEnableGoButton(enConfigurationMode.e_event_based_time_measuring));
		 
	}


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


	private void initEventSpinner2()
	{
		ArrayList<String> sensorNames = new ArrayList<String>();
		 
		sensorNames.add(m_mainWindow.getResources().getString(R.string.At_one_gate));  
		// "Between gates" is listed only with exactly two photogates, so Pendulum's position moves
		// from 1 to 2.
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

	
	void onStopPlayClicked()
	{
		if (m_mainWindow.m_CalibrationDialog != null && m_mainWindow.m_CalibrationDialog.isShowing())
			return;
		// Presses within 1000 ms of the last accepted one are ignored. The time is stored only for
		// accepted presses, and not when the calibration dialog blocks the press.
		if(System.currentTimeMillis() - lastPressedTime < 1000) return;
		lastPressedTime = System.currentTimeMillis();

		m_mainWindow.setGraphDrawerState(false, true);
		// Prediction takes two presses: from e_stop the first enters prediction mode (e_predict),
		// the second starts the run. s_stopPending matches no case, so the press does nothing.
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

	public void onStop()
	{
 
			// Logic stops before the internal sensor listener is removed, and the button image
			// follows the stopped state.
			m_mainWindow.m_logic.StopExperiment(); 
			m_mainWindow.unregisterInternalSensorsListener();
			stopExperimentAnimationBtn(); 
			changeRunBtnImageAndStateAccordingToMilabState(); 
			m_mainWindow.drawToolBar();
			
	}

	private void onPlayClicked(boolean withPrediction )
	{
		boolean enabled = isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA);
		// A visible video view without the camera sensor is closed and returned to camera preview
		// before the run.
		if (!enabled && m_mainWindow.videoViewVisible())
		{
			m_mainWindow.showVideoIcon(false);
			m_mainWindow.videoIconPerformClick();
			VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
		}
		
		// Ends video playback left over from a replayed run.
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
		// The state becomes e_play before the run command, so the next press stops it.
		m_enStopPlayState = enStopPlayState.e_play;
		currentExpInter = CMiLabDef.GetExperimentInterval(getExperimentRate());
		startExperimentAnimationBtn();
		m_mainWindow.getTableView().lastTimeScrollMsg = System.currentTimeMillis();
		if (withPrediction)
        {
           m_mainWindow.hidePredictionStartAtMsg();
			 			     
			     // Y ranges of the prediction plots are computed before the prediction view
			     // becomes read-only.
			     for (int i = 0; i<m_mainWindow.getPredictionGraphWindow().getPlots().size(); i++)
			     {
			         ((PredictionGraphPlot)m_mainWindow.getPredictionGraphWindow().getPlots().get(i)).calcMinMaxYValues();
			     }
			
			m_mainWindow.getPredictionGraphWindow().setGraphViewPredictionMode(PredictionGraphViewStateEnum.VISIBLE_READ_ONLY);
			m_mainWindow.GetGraphWindow().startExperimentGraphUpdateTimer(true);
        }
 
		// With no internal sensor and no logger, the timeout alert replaces the GUI preparation.
		// The sensor list is still saved and a run command still sent, with the state already
		// e_play.
		if (!hasInternalSensorOnList() && m_mainWindow.m_logic.m_loggers.size() <= 0)
			m_mainWindow.alertDialog_readTimeout.show();
		else
		{
			prepareGUIBeforeRun();
		}
		m_mainWindow.m_logic.saveSensorList(getContext());
		// Event-based runs use the timing-trigger command; every other mode passes its own mode.
		if(m_lastConfigurationMode == enConfigurationMode.e_event_based_time_measuring )
			m_mainWindow.m_logic.rumTimingTriggeringCmd();
		else   
			m_mainWindow.m_logic.runCMd(m_lastConfigurationMode);
		
	}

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
		// The x axis spans the set duration in sampling intervals of branch 0, e.g. 10 s at an
		// interval of 0.1 gives 100.
		m_mainWindow.GetGraphWindow().SetXAxisMinMax(0, m_expSetupDialog.getExpDurationInSeconds()/ interval.TimeInterval) ;
 	}	

	
	  /**
	   * Rates slower than one per second give fractions, e.g. every 10 minutes is 1/600. Rates not
	   * listed return 0.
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
	
	public int getMaxSecondsForCurrentRate(EnumExperimentRate rate)
	{
		int cnt=this.getEnabledSensorsAmount();
		//Samples per seconds
		float numSamplesInSecond=getNumSamplesInSecondForCurrentRate(rate);
		// Sample budget of 1,000,000 (250,000 at 100000 per second), split over the enabled
		// sensors and divided by samples per second; 100 per second with 2 sensors gives 1000000 /
		// 100 / 2 = 5000 s, and 100000 per second with 1 sensor gives 2.5, cut to 2 s. A zero
		// sensor count or a rate returning 0 gives a float infinity, which the cast turns into
		// Integer.MAX_VALUE.
		int recordingTimeMaxInSeconds =   (int) ( ((rate == EnumExperimentRate.RATE_CODE_100000_PER_SECOND) ? 250000.0f : 1000000.0f) / numSamplesInSecond / cnt );//Even though the time will be displayed in hours, minutes and seconds,
		//the time limits must stand in seconds.
		return recordingTimeMaxInSeconds;
	}
	

	public void openArchiveExp()
	{
		m_mainWindow.attachOpenArchiveBranchToAllMeters();
		m_mainWindow.draw4MeterViewsFromScratch(); 
		m_mainWindow.openExpFromArchive();
	}
	
	
	void openArchiveSubMenu(CDataFolder df)
	{
		ViewGroup  currentOpendView = getArchiveAdapter().getcurrentOpendArchiveView();
		if (currentOpendView  != null )
		{
			ViewGroup prevOpendView  = getArchiveAdapter().getLastOpendArchiveView();
			getArchiveAdapter().turnTextViewToEditTextOnArchiveItem(currentOpendView);
	 
 
			List<String> usedSensors; 
			// A null folder shows no sensor names.
			if (df != null )
				usedSensors = df.getUsedSensorNames(); 
			else 		
				usedSensors = new ArrayList<String>();
			
			
			ViewGroup sensorsLayout= (ViewGroup) currentOpendView.findViewById(R.id.archiveItem_sensorsLayout);
			// Names are cleared first, so reopening an item lists each sensor once.
			sensorsLayout.removeAllViews();
			for (int i = 0;  i < usedSensors.size(); i++)
				addSensorNameToArchiveSubMenu(sensorsLayout , usedSensors.get(i));
  
        		getArchiveAdapter().writeExpValuesOnSubMenu  (df, (TextView) currentOpendView.findViewById(R.id.archiveItem_rate_value), (TextView) currentOpendView.findViewById(R.id.archiveItem_samples_value),  (TextView) currentOpendView.findViewById(R.id.archiveItem_duration_value) );
			// When another item was open, it reverts to plain text and the two submenus swap;
			// otherwise this one is shown.
			if (prevOpendView !=null && prevOpendView != currentOpendView){
				getArchiveAdapter().turnEditTextToTextViewOnArchiveItem(prevOpendView);
				toggleBetween2SubMenus(currentOpendView, prevOpendView);
				
				LinearLayout archive_runsImageView  = (LinearLayout) currentOpendView.findViewById(R.id.archive_runsImageView);
				clearRadioButtonsInArchiveSubMenu(archive_runsImageView);
				
		}
			else showArchiveItemSubMenu(currentOpendView,true);
		}
	}
	
	
	
	void prepareAndUpdate(int numOfIntervals)
	{
		EnumExperimentRate r = getExperimentRate();
		int numOfCells = m_mainWindow.numOfSamplesPerExp( r , numOfIntervals);
		m_mainWindow.m_logic.setNumOfCellsToAllocate(numOfCells);
		// Setup texts are refreshed only when updateDuration reports true.
		if(updateDuration() )
			m_mainWindow.setRateDurationSamplesOfSetup();
	}


	private void prepareGUIBeforeRun()
	{
		 
		  // -1 clears any legend highlight before a run.
		  if(mLegendListView.getAdapter()!=null)
			  ((CSimpleLegendNamesAdapter)mLegendListView.getAdapter()).setHighlightedItem(-1);
		m_mainWindow.clearChosenItemOnArchiveList();
       	m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_expStarted);
		m_mainWindow.DisableHomeAndArchiveView();
		getArchiveAdapter().closeCurrentArchiveItem();
		
		// The run count and its radio button grow only when the GUI is prepared, not on the
		// timeout path.
		m_runsNum++;
		addNewRadioBtnToMainWindow();
		
		boolean enabled = isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA);
		if (enabled )
		{
			// The camera preview is switched off here; the video view is shown if hidden, then
			// told the experiment started.
			VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, false);
			if (!m_mainWindow.videoViewVisible())
			{
				m_mainWindow.showVideoIcon(true);
				m_mainWindow.videoIconPerformClick();
			}
			VideoSync.getInstance().onExperimentStartedStopped(true);
		}
	}
}
