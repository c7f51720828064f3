package fourier.milab;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talvatra.lab_mate.CDeviceStatus;
import com.talvatra.lab_mate.EnumCommFailedReason;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.EnumRunMode;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MinimalConnectionEvents;
import fourier.milab.labmate.CBlackBoxHandler;
import fourier.milab.labmate.CLabMateLogger;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Main window of the app.
 */
public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener
{

  public static msgHandler mHandler ;
  private static Context m_context;

  private AlertDialog dialog_reconnecting;
  private TextView m_tv_device_name;
  private VideoSync m_videoSync;

  public CLogic m_logic;
  // stop watch
  public long m_startOfExp;
  
  // //////////////////////////////////////////////
  // Members for sensors
  // //////////////////////////////////////////////
  public boolean b_internalCPUTempMeasurmentIsOn = true;
  boolean b_internalAccelerometerXisOn           = true;
  boolean b_internalAccelerometerYisOn           = false;
  boolean b_internalAccelerometerZisOn           = false;
  boolean b_internalGpsLatitudeGraphIsOn         = true;
  boolean b_internalGpsLongitudeGraphIsOn        = true;
  boolean b_internalGpsAltitudeGraphIsOn         = false;
  boolean b_internalGpsSpeedGraphIsOn            = false;
  boolean b_internalGpsBearingGraphIsOn          = false;
  boolean b_internalGpsTimeGraphIsOn             = false;
  boolean mIsClosingApp                          = false;
  // ////////////////////////////////////////////////
  public CHomeWindow homeWin;
  
  AlertDialog mLoggerDevicesDialog;
  AlertDialog mMateDisconnectedDialog;
  
 
  private ExperimentDataHolder m_ExperimentData;
  public int m_ExperimentPeriodInMillis;
  private boolean mIsInitialConnectionFailed; 
  
  ProgressDialog m_FirmwareUpgradeProgressDialog;

  // ////////////////////////////////////////////////////////////////////
  public PredictionGraphViewStateEnum getPredictionGraphMode()
  { 
    // With no prediction graph window the mode reads as INVISIBLE, and setting the mode does
    // nothing.
    PredictionGraphView g = getPredictionGraphWindow() ;
    if ( g != null )
    {
      return g.getGraphViewPredictionMode() ;
    }

    return PredictionGraphViewStateEnum.INVISIBLE ;
  }

  public void setPredictionGraphMode(PredictionGraphViewStateEnum pgvse)
  {
    PredictionGraphView g = getPredictionGraphWindow() ;
    if ( g != null )
    {
      g.setGraphViewPredictionMode(pgvse) ;
    }
  }
  
  

  // ////////////////////////////////////////////////////////////////////
  // return current folder name or empty string
  public String getCurrFolderName()
  {
    // No current folder gives "" rather than null.
    if ( m_logic.getCurrentDataFolder() != null )
    {
      return m_logic.getCurrentDataFolder().m_folderName ;
    }

    return "" ;
  }
  
  /**
   * This is an exact, case-sensitive match on the device model string.
   */
  public static boolean isEinsteinDevice()
  {
    if(Build.MODEL.equals("Einstein"))
      return true; 
    return false; 
  }

  

  public void enableRadioButtons(boolean isEnable)
  {

    // enable or disable the runs view and the archive list
    enableDisableViewGroup( (ViewGroup)findViewById(R.id.runsImageView), isEnable);
    // homeWin must already be set when this is called.
    enableDisableViewGroup( homeWin.m_archiveList, isEnable) ;

  }
  

  // ////////////////////////////////////////////////////////////////////
  void calculateDelayTimeAgain()
  {
    int videoDuration;
    videoDuration = m_videoSync.mMediaPlayer.getDuration();
    // The delay is the part of the experiment period the video does not cover. For example, a
    // 10000 ms period and a 7500 ms video give 2500 ms. A video longer than the period would give
    // a negative delay, which is clamped to 0 below.
    m_videoSync.m_recordingDelayInMillis = m_ExperimentPeriodInMillis - videoDuration;
    if ( m_videoSync.m_recordingDelayInMillis < 0)
    {
      m_videoSync.m_recordingDelayInMillis = 0;
    }
  }


//////////////////////////////////////////////////////////////////////////
  public void initExperimentParams ( EnumRunMode enRunMode, boolean isDataDownloading )
  {
    
    // set the start of the experiment
    m_startOfExp = System.currentTimeMillis();
   
    // The start time is taken before the data holder is reset.
    m_ExperimentData.initializeExperimentParams(enRunMode, isDataDownloading);
    
    
  }
  
  
  private void convertAndStoreRecord(ArrayList<float[]> arrayList, int recordSize)
  {

    ILogger iLogger;
    try
    {
      // An empty logger list throws here. The record is then dropped with no conversion and no
      // refresh.
      iLogger=m_logic.m_loggers.get(0);
    }

    catch(IndexOutOfBoundsException eCannot)
    {
      // no logger available
      return ;
    }
    // The sample index advances only when the conversion reports success, so a failed record is
    // not counted and the next one is written at the same index. For example, index 128 with
    // recordSize 64 becomes 192 on success and stays 128 on failure.
    if ( m_logic.ConvertAndStore_1_64(arrayList,iLogger.GetDataSampleParams().currentSampleIndex, recordSize) )
    {
      iLogger.GetDataSampleParams().currentSampleIndex += recordSize;
    }


    // Data is stored in every run mode, but the display is refreshed only for these two modes.
    if (( m_ExperimentData.getRunningMode() == EnumRunMode.en_runNormal ) || (m_ExperimentData.getRunningMode() == EnumRunMode.en_runOnlyInternal))
    {
      m_logic.UpdateNewData(false, recordSize);
    }
  }
  
/////////////////////////////////////////////////////////////////////////
  public void addGPSMeasurments( ArrayList<Short> measurements )
  {

    
    // The enabled GPS channels are appended in the fixed order 0 to 5. With the default flags only
    // 0 and 1 are added. Existing list entries are kept, not cleared.
    if (b_internalGpsLatitudeGraphIsOn)
    {
      measurements.add( Short.valueOf( (short)0 ) ) ;
    }
    if (b_internalGpsLongitudeGraphIsOn)
    {
      measurements.add( Short.valueOf( (short)1 ) ) ;
    }
    if (b_internalGpsAltitudeGraphIsOn)
    { 
      measurements.add( Short.valueOf( (short)2 ) ) ;
    }
    if (b_internalGpsSpeedGraphIsOn)
    {
      measurements.add( Short.valueOf( (short)3 ) ) ;
    }
    if (b_internalGpsBearingGraphIsOn)
    {
      measurements.add( Short.valueOf( (short)4 ) ) ;
    }
    if (b_internalGpsTimeGraphIsOn)
    {
      measurements.add( Short.valueOf( (short)5 ) ) ;
    }


  }
  
  
  /////////////////////////////////////////////////////////////////////////
  public void addAccelerometerMeasurments(ArrayList<Short> measurements)
  {
    // Axis indices are appended in X, Y, Z order. With the default flags only 0 is added.
    if ( b_internalAccelerometerXisOn )
    { 
      measurements.add( Short.valueOf( (short)0 ) ) ;
    }
    if ( b_internalAccelerometerYisOn)
    {
      measurements.add( Short.valueOf( (short)1 ) ) ;
    }
    if ( b_internalAccelerometerZisOn )
    {
      measurements.add( Short.valueOf( (short)2 ) ) ;
    }
  }

  /////////////////////////////////////////////////////////////////////////
  public void addCPUTempMeasurments( ArrayList<Short> measurements )
  {
    // One entry, index 0, is appended when the measurement is on.
    if (b_internalCPUTempMeasurmentIsOn)
    {
      measurements.add( Short.valueOf( (short)0 ) ) ;
    }
  }
  
  ///////////////////////////////////////////////////////////////


  protected void closeConnectingDialogs()
  { 
    
    // The dismissals run later on the UI thread, so the dialogs may still be showing when this
    // method returns. Nulling the fields makes a repeated call do nothing.
    runOnUiThread(new Runnable ()
    {
      public void run()
      {
        if(mLoggerDevicesDialog!=null)
        {
          mLoggerDevicesDialog.dismiss(); 
          mLoggerDevicesDialog=null; 
        }
        if(mMateDisconnectedDialog!=null)
        {
          mMateDisconnectedDialog.dismiss(); 
          mMateDisconnectedDialog=null; 
        }
      }
    });
  }

  
  protected void connectToBluetoothDevice(final String bluetoothDeviceName)
  { 
    
    // The label change is only posted, so the connect call below may start before the UI shows
    // "connecting". The play controls stay disabled until a connection callback enables them
    // again.
    runOnUiThread(new Runnable ()
    {
      public void run()
      {
        
        homeWin.setImagePlayDisabled(); 
        homeWin.m_playIcon.setEnabled(false);
             
        m_tv_device_name.setText(getResources().getString(R.string.connecting));
      }
    });
    
    LabmatesHandler.getInstance().connectToBluetoothDevice(bluetoothDeviceName);
    
  }
  
  
  
  protected void connectToUsb()
  {
    
    runOnUiThread(new Runnable ()
    {
      public void run()
      {
        homeWin.setImagePlayDisabled(); 
        homeWin.m_playIcon.setEnabled(false);
        m_tv_device_name.setText(getResources().getString(R.string.connecting));
      }
    });
    
   
    // The result is kept in a final local so the posted runnable can read it. The play controls
    // are enabled again whatever the outcome.
    final boolean isConnected= LabmatesHandler.getInstance().connectToLabMateUSB();
    
    runOnUiThread(new Runnable ()
    {
      public void run()
      {
        if (isConnected)
          m_tv_device_name.setText(LabmatesHandler.getInstance().getConnectedDeviceName());
        else
        {
          m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
          Toast t = Toast.makeText(m_context, m_context.getResources().getString(R.string.cannot_connect_to_inner_logger), Toast.LENGTH_LONG);
          t.show();
        }
        homeWin.setImagePlayEnabled(); 
        homeWin.m_playIcon.setEnabled(true);
      }
    });
    
    
  }
  
  
  protected void connectToBleDevice(final String deviceName)
  {
    // The play controls stay disabled until onBleDeviceConnected or onBleDeviceFailedToConnect
    // enables them again.
    runOnUiThread(new Runnable ()
    {
      public void run()
      {
        m_tv_device_name.setText(getResources().getString(R.string.connecting));
        homeWin.setImagePlayDisabled(); 
        homeWin.m_playIcon.setEnabled(false);
      }
    });
    
    LabmatesHandler.getInstance().connectToBleDevice(deviceName);
   
  }

  

 protected void closeBluetoothAndBleConnections()
 {
   // The connections are closed first; resetting the label is only posted to the UI thread
   // afterwards.
   LabmatesHandler.getInstance().closeBluetoothAndBleConnections(true);
   runOnUiThread(new Runnable ()
   {
     public void run()
     {
       m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
     }
   });
 }

 
  // returns true if the sensor id belongs to one of the labmate's internal sensors
  public static boolean checkIfSensorIsLabmateInternalSensor(int sensorId)
  {
    boolean isSensorIdMatch=false; 
    // The set is fixed: 72 to 78, 80 and 81. 79 is not in it.
    switch(sensorId)
    {
    case 72:
    case 73:
    case 74:
    case 75:
    case 76:
    case 77:
    case 78:
    case 80:
    case 81:
      isSensorIdMatch=true; 
      break;
    default:
      break;
    
    }
    
    return isSensorIdMatch; 
  }
  

  private class ConnectionEvents extends MinimalConnectionEvents
  {
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus)
    {
      
      // The base handling runs first, before any dialog or UI work here.
      super.ConnectionEvents_ConnectionInitOk(deviceStatus);

     
      if (dialog_reconnecting != null)
      {
        dialog_reconnecting.dismiss();
        dialog_reconnecting = null;
        
      }

      // The device status is parsed on the callback thread before the UI-thread init is posted, so
      // that init always runs after parsing.
      CBlackBoxHandler.getInstance().parseDeviceStatus(deviceStatus, CLabMateLogger.isLoggerHasNoInternalSensors());
      
      
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          initAfterLoggerConnection(LabmatesHandler.getInstance().getConnectionType(), false);
        }
        
      });

    }
    
    public void ConnectionEvents_firmwareUpgradeStarted(int packetCount)
    { 
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          // A dialog is created only if none exists, so repeated start events do not stack
          // dialogs.
          if ( m_FirmwareUpgradeProgressDialog == null )
          {
            createFirmwareUpgradeProgressDialog() ;
            m_FirmwareUpgradeProgressDialog.show() ;
          }
        }
      });
      
    }
    
    public void ConnectionEvents_firmwareUpgradeProgress(final int currentPacketIndex)
    {
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          // Progress events that arrive before the dialog exists are dropped.
          if ( m_FirmwareUpgradeProgressDialog != null )
          {
            m_FirmwareUpgradeProgressDialog.setProgress(currentPacketIndex);
        
          }
        }
        
        }) ;
      
    }
    
    public void ConnectionEvents_firmwareUpgradeEnded(boolean okFlag)
    {
      
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
        }});
    }

   
    public void onBleDeviceConnected(final String deviceName ) 
    { 
      closeConnectingDialogs(); 
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          m_tv_device_name.setText(deviceName);
          homeWin.setImagePlayEnabled(); 
          homeWin.m_playIcon.setEnabled(true);
          
        }
      });
      
    }
    
    public void onBleDeviceFailedToConnect(int failReason)
    {
      // While the app is closing, a failure finishes the activity instead of being reported to the
      // user.
      if(mIsClosingApp==true)
      {
        releaseClasses(); 
        finish(); 
        return; 
      }
    
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
          
          Toast t = Toast.makeText(m_context, m_context.getResources().getString(R.string.cannot_connect_to_device), Toast.LENGTH_LONG);
          
        
            t.show();
              
          
          homeWin.setImagePlayEnabled(); 
          homeWin.m_playIcon.setEnabled(true);
          
        }
      });
      
      
    } 
    
    
    public void onBleDeviceDisconnected(final String deviceName)
    {
      // While the app is closing, a disconnect finishes the activity instead of updating the UI.
      if(mIsClosingApp==true)
      {
        releaseClasses(); 
        finish(); 
        return; 
      }
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
          
          // The disconnected dialog needs a device name; without one only the label and the toast
          // are updated.
          if(deviceName!=null)
          {
            showMateDisconnectedDialog(deviceName);
          }
          if(LabmatesHandler.getInstance().getConnectionType()==EnumConnectionType.eConnectedWithBle)
          {
            Toast t = Toast.makeText(m_context, m_context.getResources().getString(R.string.cannot_disconnect_from_device_ble), Toast.LENGTH_LONG);
            
            
            t.show();
            m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
              
          }
          homeWin.setImagePlayEnabled(); 
          homeWin.m_playIcon.setEnabled(true);
          
        }
      });
      
        
    }

   
    public void onBleDevicesDiscovered(ArrayList<String> devicesName, boolean isScanFinished)
    {
   
    // Discovery results refresh the device list only while that dialog is visible; otherwise they
    // are ignored.
    if(  mLoggerDevicesDialog!=null && mLoggerDevicesDialog.isShowing() )
    {
      showLoggerDevicesDialog(); 
    }
    
    }
    
    public void onBluetoothDeviceConnectionFinished(final String deviceName, final boolean success)
    {
      runOnUiThread(new Runnable ()
      {
        public void run()
        {
          // Success reported with a null name is handled the same as a failure.
          if(success && deviceName!=null )
          {
            m_tv_device_name.setText(deviceName);
          }
          else
          {
            m_tv_device_name.setText(getResources().getString(R.string.connect_a_device));
            Toast t = Toast.makeText(m_context, m_context.getResources().getString(R.string.cannot_connect_to_device), Toast.LENGTH_LONG);
            
          
            t.show();
            
          }
          
          homeWin.setImagePlayEnabled(); 
          homeWin.m_playIcon.setEnabled(true);
          
        }
      });
      
    }
  
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason enCommFailedReason)
    {
     
      // A refused logger gets a dialog that cannot be cancelled. Its only button cleans up and
      // finishes the activity.
      if(enCommFailedReason== EnumCommFailedReason.COMM_FAILED_LOGGER_NOT_PERMITTED)
      {
        runOnUiThread(new Runnable ()
        {
          public void run()
          {
            // The Handler is created inside the UI-thread runnable, so it binds to the main
            // looper. The dialog then appears 1000 ms later.
            new Handler().postDelayed(new Runnable()
            {
              public void run()
              {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(CMainWindow.this);
                
                builder1.setTitle(getResources().getString(R.string.app_name_milab)).setMessage(getResources().getString(R.string.fourier_no_permission)     )
                   .setCancelable(false)
                   .setNeutralButton(R.string.dialog_closeMilab_btn_close,new DialogInterface.OnClickListener()
                   {
                     @Override
                     public void onClick(DialogInterface dialog, int arg1)
                     { 
                       dialog.dismiss();
                       cleanMilabAndThenFinish(false);
                       finish();
                       
                     }
                   });
                AlertDialog alertError = builder1.create();
                alertError.show();
                
                
              }}, 1000);
            
            
          }
        });
      }
      else 
      {
        // These two results are ignored entirely: no message is sent and the failure flag is not
        // set.
        if(   enCommFailedReason==EnumCommFailedReason.COMM_FAILED_RINASCE_LOGGER || 
             enCommFailedReason==EnumCommFailedReason.COMM_OK  )
        {
          return; 
        }
        
        Message msg = Message.obtain(); 
        
        // reports the failure reason to the message handler
        msg.what = 22 ; 
        msg.obj = enCommFailedReason;
        // The flag is set before the message is queued, so the handler already sees it when it
        // processes the message.
        mIsInitialConnectionFailed=true;  
        mHandler.sendMessage(msg);
        
        // Only these two reasons also drop the link, and only after the failure has been reported
        // to the handler.
        if(enCommFailedReason == EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE || enCommFailedReason==EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS)
        { 
          LabmatesHandler.getInstance().disconnectLabMate();
        }
        
      }
      
    }
  
    
  }
  
  

  
  static class MateDeviceName implements Serializable
  {
    final String m_mateDeviceNamed;
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1l;
    
    public MateDeviceName(String uUID)
    {
      m_mateDeviceNamed = uUID;
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////
  public class SensorListAndInfoIndex
  {
    public final int m_sensorsListIndex ; //sensors list ID
    final EnumSensors m_sensorsLabmateId ;  //internal labmates sensors fixed ID
    
    
    SensorListAndInfoIndex(int sensorsListIndex, EnumSensors senseLabmateId)
    {
      m_sensorsListIndex = sensorsListIndex ; 
      m_sensorsLabmateId = senseLabmateId ;
      
    }
    
  }
  ///////////////////////////////////////////////////////////////////////////////////
  /***************************************************************************//**
   * function functionIndexToFunctionCode.
   * 
   * this function converts between the index of a function in the function list
   * and the function code that it represents.
   * 
   * @param origFuncCode		the index of the function in the function list
   * 
   * @return the function code that represent the function. -1 in case the index is 
   * 		   unfamiliar.        
   *          
   *******************************************************************************/
  static int functionIndexToFunctionCode( int origFuncCode )
  {
    // The mapping is not sequential. Indexes 5 and 22, and anything outside 1..23, have no code
    // and give -1.
    switch ( origFuncCode )
    {
    case 1:
      return 3 ;
    case 2:
      return 0 ;
    case 3:
      return 1 ;
    case 4:
      return 2 ;
    case 6:
      return 6 ;
    case 7:
      return 7 ;
    case 8:
      return 5 ;
    case 9:
      return 10 ;
    case 10:
      return 11 ;
    case 11:
      return 4 ;
    case 12:
      return 12 ;
    case 13:
      return 13 ;
    case 14:
      return 14 ;
    case 15:
      return 9 ;
    case 16:
      return 8 ;
    case 17:
      return 15 ;
    case 18:
      return 16 ;
    case 19:
      return 17 ;
    case 20:
      return 18 ;
    case 21:
      return 19 ;
    case 23:
      return 20 ;

    default:
      return -1 ;
    }

  }
  
  int[] createMarginArray(int left, int top, int right , int bottom)
  {
    // The order is left, top, right, bottom.
    return new int[] {left, top, right , bottom} ; 
  }

  // internal sensors need no listeners; always reports success
  boolean registerInternalSensorsListeners()
  {
    // There is nothing to register, so this always reports success.
    return true;
  }

  void unregisterInternalSensorsListener()
  {
  }
  
  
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
  
  
  ///////////////////////////////////////////////////////////////////
  private class ExperimentDataHolder
  {
    private LinkedBlockingQueue<ArrayList<float[]>> m_ExperimentDataQueue;
    private EnumRunMode m_enRunningMode;
    // indicates whether the upcoming experiment is due to downloading data from
    // device or not
    private boolean         m_IsDataDownloading;
    
    /**
     * A new holder starts in normal run mode and not downloading.
     */
    private ExperimentDataHolder()
    {
      m_ExperimentDataQueue = new LinkedBlockingQueue<ArrayList<float[]>>();
      m_enRunningMode=EnumRunMode.en_runNormal;
      m_IsDataDownloading=false;
    }
    
    /**
     * Queued data from any earlier run is discarded so a new run starts empty.
     */
    void initializeExperimentParams(EnumRunMode enRunningMode, boolean bIsDataDownloading)
    {
      m_enRunningMode = enRunningMode; 
      m_IsDataDownloading = bIsDataDownloading;
      m_ExperimentDataQueue.clear();
    }
    
    EnumRunMode getRunningMode(){return m_enRunningMode;}
   
    
  }
  
  enum enSerializeExpFrom
  {
    e_save_data_dialog,
    e_close_milab_dialog ,
    e_delete_workspace_dialog,
    e_file_override_dialog,
    e_save_icon_click, 
    e_auto_save
    
  }
  
  enum enSerializeExpResult
  {
    e_ok, 
    e_save_data_dialog_pos,
    e_close_milab_dialog_pos ,
    e_delete_workspace_dialog_pos,
    e_file_override_dialog_pos,
    e_save_data_dialog_neg,
    e_close_milab_dialog_neg ,
    e_delete_workspace_dialog_neg,
    e_file_override_dialog_neg,
    e_unExpected_result,
    e_save_icon_click_pos,
    e_save_icon_click_neg, 
    
    serialize_canceled,
    e_auto_save_completed,
    e_auto_save_failed
  }
  
  //////////////////////////////////////
  enum enWhiceMeter
  {
    e_meter1,
      e_meter2,
      e_meter3,
      e_meter4
    
  }
  //////////////////////////////////////
  
  
  private class viewAndContainerParams
  {
    final int containerWidth ;
    final int containerHeight ;
    final View v ;
        
    viewAndContainerParams(View v, int containerWidth, int containerHeight, int height, int width)
    {
      this.containerWidth = containerWidth ;
      this.containerHeight = containerHeight ;
      this.v = v ;
    }
  }
  
  
  private enum viewResizeToFitXY
  {
    STRETCH_ACCORDING_TO_WIDTH, 
    STRETCH_ACCORDING_TO_HEIGHT, 
    SHRINK_ACCORDING_TO_WIDTH, 
    SHRINK_ACCORDING_TO_HEIGHT
  }
  
  public static class msgHandler extends Handler
  {
    private CMainWindow parent; 
    /**
     * The handler keeps an explicit reference to its activity and binds to the looper of the
     * thread that creates it.
     */
    msgHandler(  CMainWindow parent)
    {
      this.parent=parent; 
    }
    
    @Override
    public void handleMessage(Message msg)
    {
      // Every message is forwarded unchanged to the activity.
      parent.handleMessage(msg); 
    }
  }
  
}
