/*
 * Backs the home window's sensor list, one row per entry of mMainWin.homeWin.m_sensorsList, with
 * an enable checkbox and a settings icon on each row. A row shows either a fixed name or a spinner
 * for picking which sensor sits on a manually identified port. getView picks the layout through
 * getItemViewType, builds or reuses a SensorViewHolder kept in the row's tag, and writes the row
 * position into the tags of the checkbox, icon and spinner so the shared listeners can find their
 * row after recycling. Checkbox changes go through onCheckedChanged, which updates the shared
 * m_isEnabled flag, enforces camera, heart-rate and audio exclusions, and drives the video
 * preview. Spinner choices are written to the first logger's info and sent as a range change while
 * a connection is open.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.SensorParameters;
import com.talvatra.lab_mate.SensorViewParameters;

import java.util.ArrayList;
import java.util.Collections;

/**
 * getCount reads the home window's list, so rows come from that shared list and not from the items
 * ArrayAdapter stores itself.
 */
public class CSimpleSensorsNamesAdapter extends ArrayAdapter<CHomeWindow.SensorNameAndStatus>
{
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Set by casting the constructor's context, so the adapter must be built with a CMainWindow or
	 * construction throws ClassCastException.
	 */
	private CMainWindow mMainWin;
	/**
	 * These six sensor lists are fetched once in the constructor and are the sources for the
	 * spinner option builders further down.
	 */
	private ArrayList<EnumSensors> m_SensorListGeneric5v;
	private ArrayList<EnumSensors> m_SensorListGeneric8v;
	private ArrayList<EnumSensors> m_ISESensorsList;
	private ArrayList<EnumSensors> m_DtForceSensorsList;
	private ArrayList<EnumSensors> m_DtISESensorsList;
	private ArrayList<EnumSensors> m_DtMagneticSensorsList;
	
	/**
	 * Holds the last ISE sensor that was newly chosen in a spinner, recorded at the moment its
	 * calibration is cleared.
	 */
	private EnumSensors m_LastSelectedISESensor = null;	
	/**
	 * Remembered so disableVideoView can uncheck these boxes later. The camera box is stored on
	 * both check and uncheck; the heart-rate box only when it is checked.
	 */
	private CompoundButton mCameraCheckBox = null;
	private CompoundButton mHeartRateCheckBox = null;
	
	private static final int TYPE_EXTERNAL_MANUAL_SENSOR_LAYOUT	= 0;
	private static final int TYPE_INTERNAL_OR_EXTERNAL_AUTO_LAYOUT	= 1;
	/**
	 * getViewTypeCount returns this count of 2, so ListView keeps separate recycle pools and a
	 * spinner row is never handed back for a text row.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_INTERNAL_OR_EXTERNAL_AUTO_LAYOUT + 1; // Change this value when add new type of sensor
	
	@Override
	public int getViewTypeCount() 
	{
		return TYPE_MAX_COUNT;  
	}

	/**
	 * Generic, 8 V, ISE and the three DT port types get the spinner layout (0). Every other type,
	 * and any position outside the list, gets the text layout (1). For example, position 5 in a
	 * 5-entry list returns 1.
	 */
	@Override
	public int getItemViewType(int pos)
	{
		int type;
		if(pos >= 0 && pos < mMainWin.homeWin.m_sensorsList.size())
			switch (mMainWin.homeWin.m_sensorsList.get(pos).m_genericType)
			{
				case e_generic:
				case e_generic8v:
				case e_ise_sensor:
				case e_dt_force_sensor:
				case e_dt_magnetic_sensor:
				case e_dt_ise_sensor:
					type = TYPE_EXTERNAL_MANUAL_SENSOR_LAYOUT;
					break;
				default:	
					type = TYPE_INTERNAL_OR_EXTERNAL_AUTO_LAYOUT;
			} 
		else 
			type = TYPE_INTERNAL_OR_EXTERNAL_AUTO_LAYOUT;
		return type;
	}   	
	
	/**
	 * Spinner item that wraps a sensor id. ArrayAdapter displays its toString, and compareTo sorts
	 * by that same text, so the order follows the localized names and ranges.
	 */
	class SpinnerNameAndId implements Comparable<SpinnerNameAndId>
	{
		EnumSensors m_sensorId;
		public SpinnerNameAndId(EnumSensors sensorId)
		{
			m_sensorId = sensorId;
		}

		@Override
		public int compareTo(SpinnerNameAndId object) 
		{
			return this.toString().compareTo(object.toString());			 
		}

		@Override
		public String toString() 
		{
			// Looks up the parameters on every call and uses the range of the first view. For a
			// minimum of 0.0, a maximum of 10.0 and units N, the text is the name followed by
			// "0.0", the To string, "10.0 (N)". A maximum of Float.MAX_VALUE prints the infinity
			// string instead, and equal bounds print the bare name.
			SensorParameters curSensorParams = LabmatesHandler.getSensorInfo(m_sensorId);
			// An unknown sensor or EMPTY shows a fixed dash placeholder rather than a name.
			if(curSensorParams == null || m_sensorId == EnumSensors.EMPTY)
				return "  --  --"; 
			SensorViewParameters sensorViewParams = curSensorParams.getViewByIndex(0);
			float minimum = sensorViewParams.getMinimum();
			float maximum = sensorViewParams.getMaximum();
			if(minimum != maximum)
				if(maximum == Float.MAX_VALUE)
					return curSensorParams.getSensorName()+ " " + sensorViewParams.getMinimum() + " " + CSimpleSensorsNamesAdapter.this.getContext().getString(R.string.To) + " "+ CSimpleSensorsNamesAdapter.this.getContext().getString(R.string.infinity)+ " (" + sensorViewParams.getMeasuredUnitsName() + ")";
				else
					return curSensorParams.getSensorName()+ " " + sensorViewParams.getMinimum() + " " + CSimpleSensorsNamesAdapter.this.getContext().getString(R.string.To) + " "+ sensorViewParams.getMaximum()+ " (" + sensorViewParams.getMeasuredUnitsName() + ")"; 
			else
				return curSensorParams.getSensorName();
		}

		/**
		 * Bare name without range, or "" when the sensor is unknown. The spinner listener compares
		 * it to the row's stored name to decide whether a range command is needed.
		 */
		public String getSensorName() 
		{
			SensorParameters curSensorParams = LabmatesHandler.getSensorInfo(m_sensorId);
			if (curSensorParams != null)
				return curSensorParams.getSensorName();
			return "";
		}
	};	

    /**
     * A single listener is shared by every settings icon. The icon's tag must hold the row
     * position as an Integer; it goes into arg1 of message 27 for the main window handler.
     */
    View.OnClickListener setupCurrSensorListener = new View.OnClickListener()
	{            
		@Override
		public void onClick(View v) 
		{
			Message openConfigMessage = Message.obtain();
			openConfigMessage.what = 27;
			openConfigMessage.arg1 = (Integer)v.getTag();               
			CMainWindow.mHandler.sendMessage(openConfigMessage);				
		}
	};
	
	public CSimpleSensorsNamesAdapter(Context context, int itemViewResourceId)
	{
		super(context, itemViewResourceId);
		mMainWin = ((CMainWindow)context);
		
		// Set generic sensor lists
		m_SensorListGeneric5v = LabmatesHandler.get5VSensorsListForAdapter();
		m_SensorListGeneric8v = LabmatesHandler.get8VSensorsListForAdapter();			
    	m_ISESensorsList = LabmatesHandler.getISESensorsListForAdapter();				
    	m_DtForceSensorsList = LabmatesHandler.getDtForceSensorsListForAdapter();    	
    	m_DtISESensorsList = LabmatesHandler.getDtIseSensorsListForAdapter();
    	m_DtMagneticSensorsList = LabmatesHandler.getDtMagneticSensorsListForAdapter();    	
	}
	
	@Override
	public int getCount() 
	{
		return mMainWin.homeWin.m_sensorsList.size();
	}	

	/**
	 * Reads the name and user sensor id with a range guard, so an out-of-range position falls back
	 * to the empty_sensor text and EMPTY.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		int type = getItemViewType(position);
		String sensorName = null;
		if(position >= 0 && position < mMainWin.homeWin.m_sensorsList.size())
			sensorName = mMainWin.homeWin.m_sensorsList.get(position).m_sensorName;  
		EnumSensors userSensorId = EnumSensors.EMPTY;
		if(position >= 0 && position < mMainWin.homeWin.m_sensorsList.size())
			userSensorId = mMainWin.homeWin.m_sensorsList.get(position).m_userSensorId;
		SensorViewHolder currentViewHolder;				
		if (sensorName == null)
			sensorName = mMainWin.getResources().getString(R.string.empty_sensor);
		// A new holder is built when there is no recycled view, or when the recycled view carries
		// no holder in its tag.
		if (convertView == null || (SensorViewHolder)convertView.getTag() == null)
		{
			currentViewHolder = new SensorViewHolder();
			switch (type)
			{
				case TYPE_EXTERNAL_MANUAL_SENSOR_LAYOUT:
					convertView = mMainWin.getLayoutInflater().inflate(R.layout.sensors_list_item_external_sensor, null);
					currentViewHolder.tv_sensorName = null;
					currentViewHolder.cb_sensor = (CheckBox)convertView.findViewById(R.id.list_item_cb);
					currentViewHolder.iv_settingsBtn = (ImageView)convertView.findViewById(R.id.list_item_setup_icon);
					currentViewHolder.spinner_sensorsNames = (Spinner)convertView.findViewById(R.id.list_item_sensor_name); 																			
					initSpinner_sensorManualDetection(currentViewHolder.spinner_sensorsNames, position);
					// The preselected spinner entry comes from a copy of the first logger's
					// sensors at the same index, not from m_sensorsList, so both lists are
					// expected to line up by position.
					ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> loggerSensors = CLogic.getInstance().m_loggers.get(0).GetLoggerInfo().getSensorsCopy();
					int sensorId = searchSensorIdInAdapter(currentViewHolder.spinner_sensorsNames, loggerSensors.get(position).m_UserSensorId);			
					currentViewHolder.spinner_sensorsNames.setSelection(sensorId);
					// For an adapter id or EMPTY this disables and unchecks the row and clears its
					// enabled flag in the model.
					updateVisibilityByType(currentViewHolder, loggerSensors, position);
					break;												
				case TYPE_INTERNAL_OR_EXTERNAL_AUTO_LAYOUT:
					convertView = mMainWin.getLayoutInflater().inflate(R.layout.sensors_list_item_internal_sensor, null);
					currentViewHolder.tv_sensorName = (TextView)convertView.findViewById(R.id.list_item_sensor_name);						
					currentViewHolder.cb_sensor = (CheckBox)convertView.findViewById(R.id.list_item_cb);
					currentViewHolder.iv_settingsBtn = (ImageView)convertView.findViewById(R.id.list_item_setup_icon);
					currentViewHolder.spinner_sensorsNames = null;
					currentViewHolder.tv_sensorName.setText(sensorName);								
					break;
			}
			// The position goes in the tag because the listener is created only once per view. The
			// reuse branch rewrites the tag, so the listener always acts on the row currently
			// shown.
			currentViewHolder.cb_sensor.setTag(position);
			currentViewHolder.cb_sensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					CSimpleSensorsNamesAdapter.this.onCheckedChanged(buttonView, (Integer) buttonView.getTag(), isChecked);
				}
			});
			// Only text rows get this. Tapping a name cut off with an ellipsis shows the full name
			// in a toast placed at the text's right edge, 5 px above its top.
			if (currentViewHolder.tv_sensorName != null)
			{
				currentViewHolder.tv_sensorName.setSoundEffectsEnabled(false);
				currentViewHolder.tv_sensorName.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TextView current = (TextView)v;
						if(isTextEndElipsized(current))
						{
							int[] pos = new int[]{0,0};
							current.getLocationOnScreen(pos);
							Toast toast = Toast.makeText(mMainWin, current.getText(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.TOP | Gravity.LEFT, (int)(pos[0] + current.getWidth()), (int)(pos[1] - 5));
							toast.show();
						}
					}
				});
			}
			currentViewHolder.iv_settingsBtn.setTag(position);				
			setSensorSettingsDrawable(position, currentViewHolder);          
			currentViewHolder.iv_settingsBtn.setOnClickListener(setupCurrSensorListener);
			if (currentViewHolder.spinner_sensorsNames != null)
			{
				// setSelection in getView can also fire this listener, not just a user pick, so
				// every step below must tolerate being applied again for the same row.
				currentViewHolder.spinner_sensorsNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
				{
					@Override
					public void onItemSelected(AdapterView<?> adaptiveView, View selectedView, int pos, long id)
					{
						// With no selected view, the whole selection handling is skipped, but the
						// run button state is still refreshed below.
						if(selectedView != null) 
						{
							// The row comes from the spinner's tag, which getView sets last on
							// every bind, so it follows recycling.
							CHomeWindow.SensorNameAndStatus sensorNameAndStatus = mMainWin.homeWin.m_sensorsList.get((Integer)adaptiveView.getTag());
							EnumSensors oldSensorId = sensorNameAndStatus.m_userSensorId;							
							
							String seletedSensorName = ((SpinnerNameAndId)adaptiveView.getAdapter().getItem(pos)).getSensorName();
							EnumSensors selectedSensorId = ((SpinnerNameAndId)adaptiveView.getAdapter().getItem(pos)).m_sensorId; 
							// A null id returns at once and also skips the run button refresh at
							// the end.
							if (selectedSensorId == null)
								return;
								
							// The choice reaches the logger, and a range command is sent, only
							// over a Bluetooth, BLE or USB connection. Otherwise only the row
							// visibility and the ISE calibration handling below apply.
							switch (LabmatesHandler.getInstance().getConnectionType())
							{
								case eConnectedWithBlueTooth:
								case eConnectedWithBle:
								case eConnectedWithUsb:
									mMainWin.m_logic.m_loggers.get(0).GetLoggerInfo().updateSensorId((Integer)adaptiveView.getTag(), selectedSensorId);
									// A range command is sent only when the chosen name differs
									// from the row's stored name, so rebinding the same sensor
									// sends nothing.
									if (!seletedSensorName.equals(mMainWin.homeWin.m_sensorsList.get((Integer)adaptiveView.getTag()).m_sensorName))
										handleNewSensorSelection(sensorNameAndStatus.m_sensorChannel, sensorNameAndStatus.m_genericSensorId, oldSensorId, selectedSensorId);
									// Enable measurement if it is disabled and the new selected sensor is a regular sensor
									if(!mMainWin.homeWin.m_sensorsList.get((Integer)adaptiveView.getTag()).m_isEnabled && !EnumSensors.isAdapterId(selectedSensorId) && selectedSensorId != EnumSensors.EMPTY) 										
									{
										// The holder is reached two parents up from the selected
										// item view, which relies on the spinner being a direct
										// child of the row root that holds the holder tag.
										// Checking the box goes through onCheckedChanged via the
										// box's listener.
										SensorViewHolder holder = (SensorViewHolder)((View)selectedView.getParent().getParent()).getTag();
										holder.cb_sensor.setChecked(true); 																
									}
									CMainWindow.mHandler.sendEmptyMessage(6);
									break;
				                default:
				                    break;
							}
							// Runs on every connection state. An adapter id or EMPTY unchecks and
							// disables the row here.
							updateVisibilityByType((SensorViewHolder)((View)selectedView.getParent().getParent()).getTag(), selectedSensorId, (Integer)adaptiveView.getTag());
							// Delete Calibration for ISE only if we choose new Sensor
							if(m_ISESensorsList.contains(selectedSensorId) && !selectedSensorId.equals(oldSensorId))
							{
								LabmatesHandler.getInstance().removeCalibrationDataForSensor(sensorNameAndStatus.m_sensorChannel, selectedSensorId);				
								m_LastSelectedISESensor = selectedSensorId;
							} 	
						}
						mMainWin.homeWin.changeRunBtnImageAndStateAccordingToMilabState();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
			}				
			// The camera row has no settings, so its icon is hidden but still takes up its space.
			currentViewHolder.iv_settingsBtn.setVisibility(userSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA ? View.INVISIBLE : View.VISIBLE);
			convertView.setTag(currentViewHolder);
		} 
		else 
		{
			// Reuse branch: the holder's views are rebound to the new position, and the checkbox
			// tag is updated first so later setChecked calls act on the right row.
			currentViewHolder = (SensorViewHolder)convertView.getTag();
			currentViewHolder.cb_sensor.setTag(position);	
			switch (type)
			{
				case TYPE_EXTERNAL_MANUAL_SENSOR_LAYOUT:
					currentViewHolder.iv_settingsBtn.setTag(position);
					setSensorSettingsDrawable(position, currentViewHolder);
					// The spinner adapter is rebuilt on each rebind, because a recycled spinner
					// row may belong to a port type with a different option list.
					initSpinner_sensorManualDetection(currentViewHolder.spinner_sensorsNames, position);
					ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> sensors = CLogic.getInstance().m_loggers.get(0).GetLoggerInfo().getSensorsCopy();
					int sensorId = searchSensorIdInAdapter(currentViewHolder.spinner_sensorsNames, sensors.get(position).m_UserSensorId);					
					currentViewHolder.spinner_sensorsNames.setSelection(sensorId);				
					updateVisibilityByType(currentViewHolder, sensors, position);										
					break;								
				case TYPE_INTERNAL_OR_EXTERNAL_AUTO_LAYOUT:
					// If the holder has no name view, a fresh text layout is inflated and its name
					// view is placed in the holder.
					if (currentViewHolder.tv_sensorName != null)
						currentViewHolder.tv_sensorName.setText(sensorName);
					else
					{
						convertView = mMainWin.getLayoutInflater().inflate(R.layout.sensors_list_item_internal_sensor,null);
						currentViewHolder.spinner_sensorsNames = null;
						currentViewHolder.tv_sensorName = (TextView)convertView.findViewById(R.id.list_item_sensor_name);
						currentViewHolder.tv_sensorName.setText(sensorName);
					}
					currentViewHolder.tv_sensorName.setVisibility(View.VISIBLE);
					currentViewHolder.iv_settingsBtn.setTag(position);								
					setSensorSettingsDrawable(position, currentViewHolder);
					break;										
			}  			
			currentViewHolder.iv_settingsBtn.setVisibility(userSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA ? View.INVISIBLE : View.VISIBLE);			
		}
		// Syncs the box to the model flag. setChecked fires the listener, but the tag was already
		// updated, so onCheckedChanged finds the flag equal and only refreshes.
		if(position < mMainWin.homeWin.m_sensorsList.size() && currentViewHolder.cb_sensor.isChecked() != mMainWin.homeWin.m_sensorsList.get(position).m_isEnabled)
			currentViewHolder.cb_sensor.setChecked(mMainWin.homeWin.m_sensorsList.get(position).m_isEnabled);
		if(currentViewHolder.spinner_sensorsNames != null)
		{
			// Set after all binding steps above so the spinner listener always resolves the row
			// bound last.
			currentViewHolder.spinner_sensorsNames.setTag(position);
		}
		return convertView;
	}
	
	/**
	 * Acts only when the model flag differs from the box state. The final refresh runs even when
	 * nothing changed, but the early return after a failed compatibility check skips it.
	 */
	private void onCheckedChanged(CompoundButton buttonView, int posIndex, boolean isChecked)
	{
		if(mMainWin.homeWin.m_sensorsList.get(posIndex).m_isEnabled != isChecked)
		{
			mMainWin.homeWin.m_sensorsList.get(posIndex).m_isEnabled = isChecked;
			// Any enable change resets the chosen X-axis measurement to none (null, -1).
			CHomeWindow.setChosenXaxisMeasurementAndIndex(null, -1);
	        EnumSensors userSensorId = mMainWin.homeWin.m_sensorsList.get(posIndex).m_userSensorId;        
        	if(isChecked)
        	{
            	// The flag is already true here, so the scan includes this row. Example: checking
            	// the camera while heart rate is on finds both, reverts the flag and unchecks the
            	// box. The nested listener call then sees flag false equal to unchecked and only
            	// refreshes.
            	if (!checkCompatibility(buttonView, posIndex))
            		return;
        	}
            // Check heartRate app - checkbox
			if(userSensorId == EnumSensors.DEVICE_INTERNAL_HEART_RATE)
				if(isChecked)
					mHeartRateCheckBox = buttonView;
    		
            // Check camera
			if(userSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA)
			{
				mCameraCheckBox = buttonView;
				if(isChecked)
				{
					// Checking the camera opens the video view through its icon only if the view
					// is not already visible, then sets the preview state.
					if (!mMainWin.videoViewVisible())
					{
						mMainWin.showVideoIcon(isChecked);
						mMainWin.videoIconPerformClick();
					}
                    VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
				} 
				else
				{
					if(!isChecked && mMainWin.videoViewVisible())
					{
						
						// Unchecking the camera while video is shown: with no data folder, the
						// icon is hidden and the preview state set. Otherwise the legend record
						// fetched with key -2 decides what happens.
						if (mMainWin.m_logic.getCurrentDataFolder() == null) 
	                    {
                            mMainWin.showVideoIcon(isChecked);
                            mMainWin.videoIconPerformClick();
                            VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
                    	}
						else
						{
							// A missing record hides the icon and releases the camera. A disabled
							// one hides the icon. An enabled one keeps the media player shown
							// without playing.
							CHomeWindow.CLegendRecord legendRecord = mMainWin.homeWin.getLegendRecord(-2);
		                    if (legendRecord != null)
		                    {
		                        if (!legendRecord.m_isEnabled)
		                        {   
		                            mMainWin.showVideoIcon(isChecked);
		                            mMainWin.videoIconPerformClick();
	                                VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_cameraPreview, true);
		                        }
		                        else
                                {
                                    // The legend record is enabled: keep the media player shown without playing
                                    VideoSync.getInstance().setVideoState(VideoSync.en_videoState.e_mediaPlayerIsShownButNotPlaying, true);
                                }
		                    }
		                    else
		                    {
                                mMainWin.showVideoIcon(isChecked);
		                        mMainWin.videoIconPerformClick();
		                        VideoSync.getInstance().releaseCamera();
		                        
		                    }
						}
					}
				}
			}
			// Message 38, the sensor list refresh and the run button update follow every real
			// change of the flag.
			CMainWindow.mHandler.sendEmptyMessage(38);
			mMainWin.refreshHomeWinSensorListOnCheckBoxChanged();
			mMainWin.homeWin.changeRunBtnImageAndStateAccordingToMilabState();
		}
		mMainWin.refreshHomeWinSensorList();					
	}
	
	/**
	 * Scans every enabled row, not just posIndex. Camera together with heart rate, or camera with
	 * microphone or sound, is rejected, and both toasts can show at once. On rejection the row at
	 * posIndex is reset and its box unchecked.
	 */
	private boolean checkCompatibility(CompoundButton buttonView, int posIndex)
	{
		// Enable the new checked item only if it compatible with all the enabled items
    	boolean returnVal = true;
    	ArrayList<CHomeWindow.SensorNameAndStatus> curSensorsList = mMainWin.homeWin.m_sensorsList;
    	boolean camera = false;
    	boolean heartRate = false;       
        boolean microphone = false;        	
        boolean sound = false;        	
        EnumSensors currentId;
        for(int i=0;i < curSensorsList.size();i++)
        	if(curSensorsList.get(i).m_isEnabled)
        	{
        		currentId = curSensorsList.get(i).m_userSensorId;
        		switch (currentId)
        		{
	        		case DEVICE_INTERNAL_CAMERA:
	        			camera = true;
	        			break;
	                case DEVICE_INTERNAL_HEART_RATE:
	        			heartRate = true;
	                	break;
	                case DEVICE_INTERNAL_MICROPHONE:
	        			microphone = true;
	                	break;
	                case DEVICE_INTERNAL_SOUND:
	        			sound = true;
	                	break;
					default:
						break;
        		}
        	}
        if (camera)
        {
            if(heartRate)
			{
            	// The toasts are posted to the UI thread, so this check may be called from any
            	// thread.
            	mMainWin.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(mMainWin, mMainWin.getResources().getString(R.string.heartRate_and_camera_cannot_run_together), Toast.LENGTH_LONG).show();
					}
				});
			    returnVal = false;
			}           
			if(microphone || sound)
			{
            	mMainWin.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(mMainWin, mMainWin.getResources().getString(R.string.microphone_and_camera_cannot_run_together), Toast.LENGTH_LONG).show();
					}
				});
				returnVal = false;
			}
        }
        if (!returnVal)
        {
        	mMainWin.homeWin.m_sensorsList.get(posIndex).m_isEnabled = false;
			buttonView.setChecked(false);						
		}
		return returnVal;
	}
	
	/**
	 * Shows a toast, clears the enabled flag of every camera and heart-rate row, and unchecks the
	 * remembered boxes, whose listeners then find the flags already false. An open video view is
	 * toggled through its icon.
	 */
	protected void disableVideoView()
	{
		mMainWin.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(mMainWin, mMainWin.getResources().getString(R.string.camera_is_not_available), Toast.LENGTH_LONG).show();
			}
		});
		ArrayList<CHomeWindow.SensorNameAndStatus> curSensorsList = mMainWin.homeWin.m_sensorsList;
        EnumSensors currentId;
        for(int i=0;i < curSensorsList.size();i++)
        {
    		currentId = curSensorsList.get(i).m_userSensorId;
    		if (currentId == EnumSensors.DEVICE_INTERNAL_CAMERA || currentId == EnumSensors.DEVICE_INTERNAL_HEART_RATE)
    			curSensorsList.get(i).m_isEnabled = false;
        }
        if(mCameraCheckBox != null)				
        	mCameraCheckBox.setChecked(false);
        if(mHeartRateCheckBox != null)				
        	mHeartRateCheckBox.setChecked(false);
        if(mMainWin.videoViewVisible())
        	mMainWin.videoIconPerformClick();
	}
	
	/**
	 * Adapter ids and EMPTY are not real sensors, so their row cannot be enabled or configured.
	 * The camera stays selectable but has no settings icon.
	 */
	private void updateVisibilityByType(SensorViewHolder holder, EnumSensors seletedSensorId, int posIndex)
	{
		if(EnumSensors.isAdapterId(seletedSensorId) || seletedSensorId == EnumSensors.EMPTY)
		{
			holder.cb_sensor.setEnabled(false);
			holder.cb_sensor.setChecked(false);
			// Called directly as well as through setChecked, because a box that is already
			// unchecked fires no listener while the model flag may still be true.
			onCheckedChanged(holder.cb_sensor, posIndex, false);						
			holder.iv_settingsBtn.setVisibility(View.INVISIBLE);
		} 
		else
		{
			if(seletedSensorId == EnumSensors.DEVICE_INTERNAL_CAMERA)
			{
				holder.cb_sensor.setEnabled(true);				
				holder.iv_settingsBtn.setVisibility(View.INVISIBLE);
			} 
			else
			{
				holder.cb_sensor.setEnabled(true);
				holder.iv_settingsBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Looks up the id from the logger's sensor list at the same index and applies the same rules.
	 */
	private void updateVisibilityByType(SensorViewHolder holder, ArrayList<CMiLabDef.LoggerInfo.LoggerSensor> sensors, int posId)
	{
		updateVisibilityByType(holder, sensors.get(posId).m_UserSensorId, posId);
	}
	
	/**
	 * Forwards the channel and the old and new ids to LabmatesHandler.sendSetRange.
	 */
	private void handleNewSensorSelection(int channel, EnumSensors genericId, EnumSensors oldId, EnumSensors newId)
	{
		LabmatesHandler.getInstance().sendSetRange(channel, oldId, newId);
	}
	
	/**
	 * Linear scan of the spinner items that returns the first index whose id matches, or -1 when
	 * none does.
	 */
	private int searchSensorIdInAdapter(Spinner spinnerSensorsNames, EnumSensors userSensorId)
	{
		for(int i=0;i < spinnerSensorsNames.getAdapter().getCount();i++)
			if(((SpinnerNameAndId)spinnerSensorsNames.getItemAtPosition(i)).m_sensorId == userSensorId)
				return i;				
		return -1;
	}
	
	/**
	 * Takes the plot color of series 0 at this position. A color index of 0 leaves the current
	 * icon image unchanged.
	 */
	private void setSensorSettingsDrawable(int pos, SensorViewHolder holder)
	{
		int drawable = 0;
		int colorIndex = CMiLabDef.getPlotColor(pos, 0);
		if (colorIndex == 0)
			return;
		drawable = CMiLabDef.getDrawableForPrimaryPlotColor(colorIndex);
		holder.iv_settingsBtn.setImageDrawable(mMainWin.getResources().getDrawable(drawable));
	}	
	
	/**
	 * Sorts by display text, then puts EMPTY at index 0 so the blank choice stays first whatever
	 * the sort order.
	 */
	private ArrayList<SpinnerNameAndId> getSensorIdsForGenericAdapter8vSortedFromLabemate()
	{
    	ArrayList<SpinnerNameAndId> sensorIds = new ArrayList<SpinnerNameAndId>();					
		for(EnumSensors sensorId : m_SensorListGeneric8v)
		{
			sensorIds.add(new SpinnerNameAndId(sensorId));			
		}						
		Collections.sort(sensorIds);
		sensorIds.add(0, new SpinnerNameAndId(EnumSensors.EMPTY));
		return sensorIds;		
	}
	
	private ArrayList<SpinnerNameAndId> getSensorIdsForGenericAdapterSortedFromLabemate()
	{
    	ArrayList<SpinnerNameAndId> sensorIds = new ArrayList<SpinnerNameAndId>();					
		for(EnumSensors sensorId : m_SensorListGeneric5v)
		{
			sensorIds.add(new SpinnerNameAndId(sensorId));			
		}						
		Collections.sort(sensorIds);		
		sensorIds.add(0, new SpinnerNameAndId(EnumSensors.EMPTY));
		return sensorIds;		
	}
	
	private ArrayList<SpinnerNameAndId> getSensorIdsForIseMultiSensor()
	{
    	ArrayList<SpinnerNameAndId> sensorIds = new ArrayList<SpinnerNameAndId>();					
		for(EnumSensors sensorId : m_ISESensorsList)
		{
			sensorIds.add(new SpinnerNameAndId(sensorId));			
		}								
		Collections.sort(sensorIds);
		// ISE spinners put EN_ISE_MULTI_RANGE_1 at index 0 instead of a blank entry.
		sensorIds.add(0, new SpinnerNameAndId(EnumSensors.EN_ISE_MULTI_RANGE_1));
		return sensorIds;						
	}
	
	/**
	 * The three DT lists below have no leading entry; their first item is the alphabetically first
	 * sensor.
	 */
	private ArrayList<SpinnerNameAndId> getSensorIdsForDtForceMultiSensor()
	{
		ArrayList<SpinnerNameAndId> sensorIds = new ArrayList<SpinnerNameAndId>();					
		for(EnumSensors sensorId : m_DtForceSensorsList)
		{
			sensorIds.add(new SpinnerNameAndId(sensorId));			
		}								
		Collections.sort(sensorIds);
		return sensorIds;	
	}
	
	private ArrayList<SpinnerNameAndId> getSensorIdsForDtIseMultiSensor() 
	{
		ArrayList<SpinnerNameAndId> sensorIds = new ArrayList<SpinnerNameAndId>();					
		for(EnumSensors sensorId : m_DtISESensorsList)
		{
			sensorIds.add(new SpinnerNameAndId(sensorId));			
		}								
		Collections.sort(sensorIds);
		return sensorIds;	
	}
	
	private ArrayList<SpinnerNameAndId> getSensorIdsForDtMagneticMultiSensor()
	{
		ArrayList<SpinnerNameAndId> sensorIds = new ArrayList<SpinnerNameAndId>();					
		for(EnumSensors sensorId : m_DtMagneticSensorsList)
		{
			sensorIds.add(new SpinnerNameAndId(sensorId));			
		}								
		Collections.sort(sensorIds);
		return sensorIds;	
	}
		
	/**
	 * Measures each item's display text at the spinner text size and adds the padding dimension.
	 * For example, a widest text of 180 px plus 20 px padding gives 200. A null list gives 0.
	 */
	public int computeLengthOfTheSpinner(ArrayList<SpinnerNameAndId> spinnerIdAndName)
    {   
		if(spinnerIdAndName == null)
			return 0;
        Paint textPaint = new Paint(); 
        textPaint.setTextSize(this.getContext().getResources().getDimension(R.dimen.sizeOfTextInSpinner)); 
        int maxlen = 0;
        for(SpinnerNameAndId text : spinnerIdAndName) 
        {
                String currLine = text.toString();
                Rect bounds = new Rect();
                textPaint.getTextBounds(currLine, 0, currLine.length(), bounds);
                if(maxlen < bounds.width())
                        maxlen = bounds.width();
        }
        return maxlen + (int)this.getContext().getResources().getDimension(R.dimen.paddingTextForSpinner);
    }
	
	/**
	 * Picks the option list by the row's port type. Any other type returns and leaves the
	 * spinner's existing adapter in place.
	 */
	private void initSpinner_sensorManualDetection(Spinner spinner_sensorsNames, int posIndex)
    {    	
    	ArrayList<SpinnerNameAndId> namesAndIdForSpinner; 
    	switch (mMainWin.homeWin.m_sensorsList.get(posIndex).m_genericType)
    	{
    	case e_generic:
    		namesAndIdForSpinner = getSensorIdsForGenericAdapterSortedFromLabemate();
    		break;
    	case e_generic8v:
    		namesAndIdForSpinner = getSensorIdsForGenericAdapter8vSortedFromLabemate();
    		break;
    	case e_ise_sensor:
			namesAndIdForSpinner = getSensorIdsForIseMultiSensor();
    		break;
    	case e_dt_force_sensor:
    		namesAndIdForSpinner = getSensorIdsForDtForceMultiSensor();
    		break;
    	case e_dt_ise_sensor:
    		namesAndIdForSpinner = getSensorIdsForDtIseMultiSensor();
    		break;
    	case e_dt_magnetic_sensor:
    		namesAndIdForSpinner = getSensorIdsForDtMagneticMultiSensor();
    		break;
    	default:
    		return;
    	}
		int maxLengthOfTheSpinner = computeLengthOfTheSpinner(namesAndIdForSpinner);
		ArrayAdapter<SpinnerNameAndId> spinnerArrayAdapter = new ArrayAdapter<SpinnerNameAndId>(mMainWin, android.R.layout.simple_spinner_item, namesAndIdForSpinner);		
		spinnerArrayAdapter.setDropDownViewResource(R.layout.fourier_spinner_dropdown_item);
		spinner_sensorsNames.setAdapter(spinnerArrayAdapter);
		// The drop-down is widened to the measured text so full names and ranges are not clipped.
		spinner_sensorsNames.setDropDownWidth(maxLengthOfTheSpinner);	
    }
	
	/**
	 * True only when the text has a layout and its last line has ellipsized characters. Before the
	 * view is laid out, getLayout is null and this returns false.
	 */
	static boolean isTextEndElipsized(TextView text)
	{
		if (text == null)
			return false;
		Layout layout = text.getLayout();
		if (layout != null)
		{
			int lines = layout.getLineCount();
			if(lines > 0)
				if(layout.getEllipsisCount(lines - 1) > 0) 
					return true;
		}
		return false;
	}
	
    /**
     * In spinner rows tv_sensorName is null, and in text rows spinner_sensorsNames is null, so
     * callers check before use.
     */
    private class SensorViewHolder
    {
        private TextView tv_sensorName;
        private CheckBox cb_sensor;
    	private ImageView iv_settingsBtn;
    	private Spinner spinner_sensorsNames;
    }
}
