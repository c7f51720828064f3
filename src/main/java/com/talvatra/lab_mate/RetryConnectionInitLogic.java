package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Adds retries to the simple connection-init logic. A communication failure within 10 s of the
 * start time given to reset, while the try counter is at most 1, posts an immediate reconnect
 * message that reopens ports on the supplied Handler. Otherwise the parent's failure handling runs
 * and Bluetooth and BLE connections are closed through the LabmatesHandler singleton. A successful
 * firmware update or a DFU-mode acknowledgement posts a device reconnect 2.5 s later.
 * External-accessory callbacks are passed unchanged to that singleton.
 */
public class RetryConnectionInitLogic extends SimpleConnectionInitLogic
{
	private final static String TAG = RetryConnectionInitLogic.class.getName();
	private final static int DETECTION_TIMEOUT_MILLIS = 10 * 1000;
	/**
	 * Counts reconnects since the last reset. After reset, the values 0 and 1 both pass the check
	 * in onComFailed, so two failures are retried and the third gives up.
	 */
	private int currentReconnectionTry;
	private static final int MAX_RECONNECTION_TRIES = 1;
	private Handler msgHandler;
	/**
	 * Stays 0 until reset is called. Before that, the elapsed time far exceeds the 10 s window, so
	 * the first failure gives up at once.
	 */
	private long connectionStartTimeMillis;
	

	RetryConnectionInitLogic(I_ConnectionEvents connectionEventsListener, Handler msgHandlerPar)
	{
		super(connectionEventsListener);

		msgHandler = msgHandlerPar;
	}
	
	/** The listener may change during the connection init.*/
	void updateConnectionListener(I_ConnectionEvents connectionEventsListener)
	{
		setEventsListener(connectionEventsListener);
	}
	
	@Override
	public void onStatusArrived(CDeviceStatus deviceStatus)
	{
		super.onStatusArrived(deviceStatus);
	}
	
	@Override
	public void onComFailed(EnumCommFailedReason comFailReason)
	{
		if ((System.currentTimeMillis() - connectionStartTimeMillis <= DETECTION_TIMEOUT_MILLIS) && (currentReconnectionTry <= MAX_RECONNECTION_TRIES) )
		{
			currentReconnectionTry++;	
			Log.d("__UPGRADE__","__MILAB__  --- <onComFailed>: ---> sendReconnectMsg");
			sendReconnectMsg(true, false, 0);
			
		}
		else
		{
			giveUp(comFailReason);
			LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false);
		}
			
	}

	@Override
	public void OnFirmwareUpdateFinished(boolean success)
	{
		super.OnFirmwareUpdateFinished(success);
		
		if (success) 
		{
			Log.d("__UPGRADE__","__MILAB__  --- <OnFirmwareUpdateFinished>: ---> sendReconnectMsg");
			sendReconnectMsg(false, true, 2500);
		}
		
		else
		{
			// Calls the parent's onComFailed directly, bypassing this class's override, so a
			// failed update is neither retried nor followed by closing the connections.
			super.onComFailed(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
		}
	}
	
	@Override
	public void onEnterDfuModeAcked()
	{
		Log.d("__UPGRADE__","__MILAB__  --- <OnFirmwareUpdateFinished>: ---> onEnterDfuModeAcked");
		sendReconnectMsg(false, true, 2500);

	}
	

	
	@Override
	public void onExternalAccessoryUsbConnected()
	{
		LabmatesHandler.getInstance().onExternalAccessoryUsbConnected();
	}
	
	@Override
	public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice externalAccessoryDevice)
	{
		LabmatesHandler.getInstance().onExternalAccessoryUsbSetDeviceFailed(externalAccessoryDevice);
	}
	
	@Override
	public void onExternalAccessoryCommError()
	{
		LabmatesHandler.getInstance().onExternalAccessoryCommError();		
	}
	
	@Override
	public void onExternalAccessoryDfuProgramStarted(int externalAccessoryDataLength)
	{
		LabmatesHandler.getInstance().onExternalAccessoryDfuProgramStarted(externalAccessoryDataLength);
	}
	
	@Override
	public void onExternalAccessoryDfuProgramEnded(int result)
	{
		LabmatesHandler.getInstance().onExternalAccessoryDfuProgramEnded(result);
	}
	
	@Override
	public void onExternalAccessoryDfuProgramProgress(int progress)
	{
		LabmatesHandler.getInstance().onExternalAccessoryDfuProgramProgress(progress);
	}
	
	@Override
	public void onExternalAccessoryMessage(String message, int messageColor)
	{
		LabmatesHandler.getInstance().onExternalAccessoryMessage(message, messageColor);
	}
	
	@Override
	public void onExternalAccessoryNeedUpdate()
	{
		LabmatesHandler.getInstance().onExternalAccessoryNeedUpdate();
	}
	
	void reset(long connectionStartTimeMillis)
	{
		currentReconnectionTry = 0;
		this.connectionStartTimeMillis = connectionStartTimeMillis;
	}
	
	/**
	 * arg1 carries reopenPorts and arg2 carries reconnectDevice, each as 1 or 0. The message
	 * targets msgHandler and is delivered after durationMillis; 0 means as soon as the queue
	 * allows.
	 */
	private void sendReconnectMsg(boolean reopenPorts, boolean reconnectDevice, long durationMillis)
	{
		// 1002 is the reconnect message code handled by msgHandler
		Message reconnectMessage = Message.obtain(msgHandler, 1002, reopenPorts ? 1 : 0, reconnectDevice ? 1 : 0);
		msgHandler.sendMessageDelayed(reconnectMessage, durationMillis);
	}
	
	void giveUp(EnumCommFailedReason comFailReason)
	{
		super.onComFailed(comFailReason);
	}
	
}
