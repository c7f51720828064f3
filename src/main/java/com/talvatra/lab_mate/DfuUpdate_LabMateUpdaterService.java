/*
 * Runs as a foreground service that reflashes the logger's bootloader over DFU at a client's
 * request, exchanging Messenger messages with that client. A flash request connects to the logger
 * through LabmatesHandler. Once the connection is up it asks the logger to enter DFU mode. When
 * the logger acks that, the service reconnects 2.5 s later. When the connection then reports the
 * device in DFU mode, the USB connection is handed to DfuUpdate_Protocol. Failed connections are
 * retried by releasing and recreating LabmatesHandler. Progress and the final result go back to
 * the registered client.
 */
package com.talvatra.lab_mate;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class DfuUpdate_LabMateUpdaterService extends Service implements StaticHandlerFactory.IStaticHandler,DfuUpdate_Protocol.I_DfuProtocolEvents {

	private static final String TAG ="DFU SRV";
	
	/**
	 * The client registers with its replyTo Messenger and asks to flash. It receives transmission
	 * progress and a finished message whose arg1 is 1 for success.
	 */
	static final int MSG_REGISTER_CLIENT = 100;
	static final int MSG_REGISTER_CLIENT_ACK = 200;
	
	static final int MSG_FLASH_WITH_DFU = 101;
	
	static final int MSG_DFU_TRANSMISSION_MADE = 102;
	static final int MSG_DFU_UPDATE_FINISHED = 103;
	
	static final int MSG_DFU_TERMINATE_SERVICE = 104;
	
	/**
	 * Internal only: posted to this service's own handler to rebuild the logger connection.
	 */
	private static final int MSG_RECONNECT_TO_LOGGER = 300; 
	
	private final StaticHandlerFactory.StaticHandler mHandler;
    private static final int MAX_COM_FAILED_ATTEMPTS =3;
    private int comFailedCounter;
    
	private Messenger client; 
	private final Messenger mMessenger;
	
	/**
	 * Blocks a second flash request while one runs; it is cleared only in serviceMissonCompleted.
	 */
	boolean isFlashingInProgress = false;
	
	public DfuUpdate_LabMateUpdaterService() 
	{
		mHandler = StaticHandlerFactory.create(this);
		mMessenger = new Messenger(mHandler);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
        Notification notification = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_NO_CLEAR;
         
        // Runs in the foreground with a notification the user can't clear while the flash is in
        // progress.
        startForeground(42, notification);
        
        // LabmatesHandler must exist before any flash request, since initLabmateConnection calls
        // getInstance.
        LabmatesHandler.createInstance(getApplicationContext());
        
        
        
	}

	/**
	 * Handles messages from the bound client and internal reconnection requests
	 * @param msg
	 */
	@Override 
	public void handleMessage(Message msg) 
	{
		switch(msg.what){
			case MSG_REGISTER_CLIENT:
				// replyTo is kept for every later reply. send_register_ack and send_update_ended
				// use client without checking it, so registering must come first.
				client = msg.replyTo;
				send_register_ack();
				break;
			case MSG_FLASH_WITH_DFU:
				if(!isFlashingInProgress) {
					isFlashingInProgress = true;

					// arg2 indexes DfuUpdate_Enum_BootFlavours.values() and is stored in a static
					// on DfuUpdate_Protocol for the later flash. An index outside the range
					// throws.
					DfuUpdate_Protocol.bootFlavour = DfuUpdate_Enum_BootFlavours.values()[msg.arg2];
					
					comFailedCounter = 0;
					
					initLabmateConnection();
				}
				break;
			case MSG_DFU_TERMINATE_SERVICE:
				terminateService();
				break;
			
			
			case MSG_RECONNECT_TO_LOGGER:
				// Each retry gets a fresh LabmatesHandler before a new connection logic is
				// attached.
				LabmatesHandler.release();
				LabmatesHandler.createInstance(getApplicationContext());
				initLabmateConnection();
				break;
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		//START_NOT_STICKY - indicates that if this service's 
		//process is killed while it is started then don't bring it back
	    return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mMessenger.getBinder();
	}
	
	
	private void send_register_ack()
	{
		Message msg = Message.obtain(null, MSG_REGISTER_CLIENT_ACK);
 
		try {
			client.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}
	
	private void send_update_ended(int flag,boolean success)
	{

		// arg1 carries the result as 1 for success and 0 for failure; arg2 is 0.
		Message msg = Message.obtain(null, flag,
				success?1:0, 0);
			try {
				client.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

	}
	
	private void initLabmateConnection()
	{
		// Each call builds a new logic whose listener is the ConnectionEvents below. Logger events
		// go to updateViaDfu_LoggerEventsHandler.
		SimpleConnectionInitLogic logic = new SimpleConnectionInitLogic(new ConnectionEvents());
		LabmatesHandler.getInstance().setReconnectionLogic(logic);
		LabmatesHandler.getInstance().registerEventsListener(logic.getLoggerConnectionEventsListener(),
				new updateViaDfu_LoggerEventsHandler());
		LabmatesHandler.getInstance().setIsInUpdateService(true);
		LabmatesHandler.getInstance().initLabMateConnection(true);
	}
    
    private class ConnectionEvents extends MinimalConnectionEvents
    {
    	@Override
		public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection usbDvc) 
    	{
    		flashBootloader(usbDvc);
    	}

    	@Override
		public void ConnectionEvents_ConnectionInitOk(CDeviceStatus devStatus) 
		{
			// The failure count resets here. The DFU-mode ack then schedules the reconnect that
			// may report the device in DFU mode.
			LabmatesHandler.getInstance().sendEnterDfuMode();
			comFailedCounter = 0;
		}

		@Override
		public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason reason) 
		{
			// The count is checked before it is raised, so failures 1 to 4 each post a reconnect
			// and the fifth ends the update as failed.
			if(comFailedCounter > MAX_COM_FAILED_ATTEMPTS)
			{
				serviceMissonCompleted(false);
			}
			else
			{
				comFailedCounter++;
				mHandler.sendEmptyMessage(MSG_RECONNECT_TO_LOGGER);
			}
		}

		@Override
		public void onBluetoothDeviceConnectionFinished(String deviceName,boolean isConnected) 
		{
		}

		@Override
		public void onBleDeviceConnected(String deviceName) {
		}
		
		@Override
		public void onBleDeviceDisconnected(String deviceName) {
		}
		
		@Override
		public void onBleDeviceFailedToConnect(int status) {
		}

		@Override
		public void onBleDevicesDiscovered(
				ArrayList<String> arrDisoveredDevices, boolean isSmartSenosr) {
		}
    }
    
    private void flashBootloader(UsbDeviceConnection usbDvc)
    {
    	// Blocks handler messages for the whole flash. They are unblocked when flashing fails or in exitDfuMode.
    	mHandler.setBlockAllMsgs(true);
    	
    	// The service implements I_DfuProtocolEvents, whose onTransmissionEnded relays flash
    	// progress to the client.
    	if(DfuUpdate_Protocol.getInstance().flashBootloader(this, usbDvc, this) != 0)
    	{
    		//had some problems during flashing
    		mHandler.setBlockAllMsgs(false);
    		serviceMissonCompleted(false);
    		return;
    	}
    	//update procedure reached end
    	exitDfuMode(usbDvc);
    }
    
    private void exitDfuMode(UsbDeviceConnection usbDvc)
    {
    	DfuUpdate_Protocol.getInstance().exitDfuMode(usbDvc);
    	mHandler.setBlockAllMsgs(false);
    	serviceMissonCompleted(true);
    }
    
    @Override
	public void onTransmissionEnded(int progress)
	{
    	
    	// Progress is dropped when no client has registered; otherwise it goes out in arg1.
    	if(client == null) return;
    		
		Message msg = Message.obtain(null, MSG_DFU_TRANSMISSION_MADE, progress,0);
	    try {
			client.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * final function - release the logger handler and inform the client that the update ended
     */
    private void serviceMissonCompleted(boolean isUpdateSuccess)
    {
    	// Clearing the flag lets the next flash request through. LabmatesHandler is released
    	// before the client hears the result.
    	isFlashingInProgress = false;
    	LabmatesHandler.release();
    	send_update_ended(MSG_DFU_UPDATE_FINISHED,isUpdateSuccess);
    }
    
    private void terminateService()
    {
    	
    	// Stops the foreground state and the service and releases the protocol singleton, then
    	// kills this process, so nothing after this runs.
    	stopForeground(true);
    	stopSelf();
    	DfuUpdate_Protocol.release();
		android.os.Process.killProcess(android.os.Process.myPid());
    }	
    
	private class updateViaDfu_LoggerEventsHandler extends MinimalLabmateLoggerEvents
    {
		@Override
		public void onEnterDfuModeAcked() 
		{
			// Waits 2.5 s after the ack, then rebuilds the connection through
			// MSG_RECONNECT_TO_LOGGER.
			mHandler.sendEmptyMessageDelayed(MSG_RECONNECT_TO_LOGGER, 2500); 
		}
    }
}
