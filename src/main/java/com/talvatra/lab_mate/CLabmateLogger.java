/*
 * Receives logger and internal-sensor events and passes each one on to a listener, deciding
 * firmware and bootloader updates along the way. Events from the connection phase go to the
 * ConnectionInitLogic listener when one is set, and otherwise to the general events listener.
 * Handshakes take the most work: they may start a firmware or boot update, through a posted
 * Handler message or an enter-DFU command. They may instead send a jump-to-app command and restart
 * detection, or hand the lock state to LabmatesHandler. The last handshake, the latest status and
 * a jump flag are kept across calls, so later callbacks can depend on earlier ones.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Implements both interfaces, so internal-sensor callbacks are handled by the same paths as the
 * external logger's callbacks.
 */
class CLabmateLogger implements I_LabMateLogger, I_InternalSensorsInterface{
	/**
	 * General listener that gets every forwarded event; for routed events it is used only when no
	 * connection listener is set.
	 */
	private I_LabMateLogger m_loggerEventsListener;
	/**
	 * Previous handshake, kept to detect two bootloader-mode handshakes in a row and to read the
	 * boot version after a firmware update finishes.
	 */
	private CDeviceHandShake m_lastDeviceHandshake;
	/**
	 * Most recent status; resetStatus sets it to null.
	 */
	private CDeviceStatus m_latestLoggerStatus = null;
	/**
	 * Takes priority over the general listener for routed events such as status, com failure and
	 * update progress.
	 */
	private ConnectionInitLogic m_loggerConnectionListener;
	/**
	 * Target of every posted message; it becomes null after releaseInstance or
	 * unregisterLoggerHandler.
	 */
	private Handler mHandler;
	
	private CLabMateManager mLabmateManager;
	
	/**
	 * Both counters are reset to zero each time a run starts.
	 */
	int packetCounter = 0;
	int dataCounter = 0;
	
	/**
	 * Set when a jump-to-app command follows a successful firmware update, so that the jump
	 * acknowledgement is reported as the firmware update finishing.
	 */
	private boolean jumpedBecauseFirmwareUpdate = false;
	
	private static final String TAG = CLabmateLogger.class.getName();
	
	/**
	 * The codes below are the "what" values posted to mHandler; the update messages carry 1 in
	 * arg1 when the device is in bootloader mode.
	 */
	static final int MSG_LABMATE_OPEN_FAILED_ON_RECIVER = 1000;
	static final int MSG_START_LOGGER_DETECTION = 1001;
	static final int MSG_RECONNECT = 1002;
	static final int MSG_CONNECTION_ATTEMPT_FINISHED = 1003;
	static final int MSG_NEED_TO_FLASH_AUTO_DFU_FW =  1004;
	static final int MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO =  1005;
	static final int MSG_NEED_TO_FLASH_FW =  1006;
	static final int MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO =  1007;
	static final int MSG_SEND_STATUS_ALIVE_CMD = 1008;
	
/**
 * Gate for the update path in onHandShakeArrived; while it is false a handshake never starts a
 * firmware or boot update.
 */
static boolean firmwareUpdateAllowed;


/**
 * A null handler leaves mHandler unset, so posted messages are dropped until registerLoggerHandler
 * is called.
 */
CLabmateLogger(Handler handler)
{
	if ( null != handler ) {
		registerLoggerHandler(handler);
	}
}

void clearLastDeviceHandshake()
{
	m_lastDeviceHandshake = null;
}

void setLoggerConnectionListener(ConnectionInitLogic connInitLogic)
{
	m_loggerConnectionListener = connInitLogic;
}

void setLatestLoggerStatus(CDeviceStatus status)
{
	m_latestLoggerStatus = status;
}

void setLoggerEventsListener(I_LabMateLogger listener)
{
	m_loggerEventsListener = listener;
}

void registerLoggerHandler(Handler handler)
{
	mHandler = handler;
}

@Override
public void releaseInstance() {
	unregisterLoggerHandler();
}

void unregisterLoggerHandler()
{
	mHandler = null;
}

/**
 * Reads mHandler once into a local, so the field being cleared between the check and the send
 * cannot cause a null call; a delay of zero or less sends at once.
 */
void sendEmptyMsgDelayed(int what, int delayed) {
	Handler handler = mHandler;
	if ( null != handler ) {
		if ( delayed > 0 ) {
			handler.sendEmptyMessageDelayed(what, delayed);
		}
		else {
			handler.sendEmptyMessage(what);
		}
	}
}

void sendUpdateFirmwareMessage()
{
	// Needs a registered handler, because mHandler is used directly here with no null check.
	Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, 0, 0);
	mHandler.sendMessage(msg);
}

void setLabmateManager(CLabMateManager labMateManager)
{
	mLabmateManager = labMateManager;
}

// I_LabMateLogger implementation

@Override
public void onComFailed(EnumCommFailedReason failedReason) {
	// The connection listener gets the failure first; the general listener hears it only when no
	// connection listener is set.
	if (m_loggerConnectionListener != null )
		m_loggerConnectionListener.onComFailed(failedReason);
	else if (m_loggerEventsListener != null )
		m_loggerEventsListener.onComFailed(failedReason);

}


@Override
public void onExperimentTransferEnded() {
	if (m_loggerEventsListener != null )
		m_loggerEventsListener.onExperimentTransferEnded();
	
}

@Override
public void onDataPacketArrived(ArrayList<float[]> sensorsData, int count) {
	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onDataPacketArrived(sensorsData, count);
	}
	// The buffers go to LabmatesHandler.recycleDataPacketBuffers right after the listener call,
	// even when no listener is set.
	LabmatesHandler.recycleDataPacketBuffers(sensorsData);
}

@Override
public void onDownloadEnded() {
	
	// The status timer op code is set to 1 after a download, a run end and a stop acknowledgement,
	// and to 2 when a run starts.
	LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
	
	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onDownloadEnded();
	}
}

@Override
public void onDownloadHeaderArrived(ExperimentDownloadHeader head) {
	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onDownloadHeaderArrived(head);
	}
}

@Override
public void onGoodByeSent() {
	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onGoodByeSent();
	}
}

/**
 * Posts MSG_START_LOGGER_DETECTION with a 2500 ms delay.
 */
private void restartLoggerDetection() {
	sendEmptyMsgDelayed(MSG_START_LOGGER_DETECTION, 2500);
}

@Override
public void onExternalAccessoryUsbConnected() {
	Log.d("_BLE_", "onExternalAccessoryUsbConnected");

	LabmatesHandler.getInstance().onExternalAccessoryUsbConnected();
}

@Override
public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice device) {
	LabmatesHandler.getInstance().onExternalAccessoryUsbSetDeviceFailed(device);
}

@Override
public void onExternalAccessoryCommError() {
	LabmatesHandler.getInstance().onExternalAccessoryCommError();
}

@Override
public void onExternalAccessoryDfuProgramStarted(int size) {
	LabmatesHandler.getInstance().onExternalAccessoryDfuProgramStarted(size);
}

@Override
public void onExternalAccessoryDfuProgramEnded(int numOfPacketsProgrammed) {
	LabmatesHandler.getInstance().onExternalAccessoryDfuProgramEnded(numOfPacketsProgrammed);
}

@Override
public void onExternalAccessoryDfuProgramProgress(int packetProgrammed) {
	LabmatesHandler.getInstance().onExternalAccessoryDfuProgramProgress(packetProgrammed);
}

@Override
public void onExternalAccessoryMessage(String msg, int code) {
	Log.d("_BLE_", msg);
		LabmatesHandler.getInstance().onExternalAccessoryMessage(msg, code);
	
}

@Override
public void onExternalAccessoryNeedUpdate() {
	LabmatesHandler.getInstance().onExternalAccessoryNeedUpdate();
}

@Override
public void onHandShakeArrived(CDeviceHandShake handShake) {
	
	// True only when both the previous and the current handshake report bootloader mode; after
	// clearLastDeviceHandshake the first handshake always gives false.
	boolean inInitPartOfDfuMode = (m_lastDeviceHandshake != null) ? m_lastDeviceHandshake.isInBootLoaderMode() && handShake.isInBootLoaderMode() : false;

	// There are three branches: an update when allowed and needed, a bootloader handshake that
	// needs no update, and a normal application handshake.
	if (firmwareUpdateAllowed && isNeedToUpdateBootOrFw(handShake)) {
				// On these tablet types the update starts with no battery check.
				if ( LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 
					){
				updateBootAndFw(handShake, inInitPartOfDfuMode);
				m_lastDeviceHandshake = handShake;
				return;
				}
				else {
					float batteryLevel = CBattaryStatus.getInstance().getBatteryLevel();
					// When the device is not charging and the battery is below the warning level,
					// charger plugging is requested and monitoring starts. With no connection
					// listener nothing is requested, and the handshake is still stored at the end.
					if ( !CBattaryStatus.getInstance().isCharging() && batteryLevel < CBattaryStatus.getInstance().getLowBatteryWarningLevel() ) {
							// low battery
							if (m_loggerConnectionListener != null) {
								// should start the monitoring the battaryManager
								CBattaryStatus.getInstance().startMonitoringBattary();
								m_loggerConnectionListener.onPlugDeviceChargerForFwUpdateRequested();
							}
					}
					else {
					        // The testing flag switches to a second routine that compares against
					        // the testing version constants.
					        if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
				        		/**** only for office tests during development******/
				        		updateBootAndFw_whileTesting(handShake, inInitPartOfDfuMode);
					        }
							else {
								/******* actual code for shipping**************/
								updateBootAndFw(handShake, inInitPartOfDfuMode);
							}
							m_lastDeviceHandshake = handShake;
							return;
					}
			  }
	}
	else if (handShake.isInBootLoaderMode()) {
		// At boot version 1.27 or above the device is told to jump to the application; in both
		// cases detection restarts after 2.5 s.
		if (Double.valueOf(handShake.getBootVersion()) >= 1.27)
		mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
		restartLoggerDetection();
	} else {
		// LabmatesHandler decides from the lock flag whether the handshake is accepted; if it is
		// not, the stored handshake is cleared and no listener is told.
		boolean handShakeHandled = LabmatesHandler.getInstance().handleHandshakeResponse(handShake.isLocked());

		if (handShakeHandled) {
			if ( m_loggerEventsListener != null ) {
				m_loggerEventsListener.onHandShakeArrived(handShake);
			}
			// The periodic status command, which keeps the connection alive, starts only when
			// permissions are held and the logger is unlocked.
			if (LabmatesHandler.getInstance().hasPermissions()) {
				if (!handShake.isLocked()) {
					// send status command to stay connected
					LabmatesHandler.getInstance().startStatusSendingTimer((short) 1);

				}
			}
		}
		else {
			m_lastDeviceHandshake = null;
			return;
		}
		
	}
	
	// Stored so the next handshake can compute inInitPartOfDfuMode.
	m_lastDeviceHandshake = handShake;
}

@Override
public void onRunEnded() {
	Log.d("__WAKEUP__", TAG + " --- RUN ENDED .........");
	LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);

	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onRunEnded();
	}
	
}

@Override
public void onRunStarted() {
	Log.d("__WAKEUP__", TAG + " --- RUN STARTED .........");
	LabmatesHandler.getInstance().setStatusTimerOpCode((short) 2);
	
	packetCounter = dataCounter = 0;
	
	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onRunStarted();
	}
	
}

@Override
public void onSetSensorRangeArrived() {
	// While retryOnSetRangeResult is set, the range acknowledgement resends the run command
	// instead of notifying the listener.
	if ( LabmatesHandler.getInstance().retryOnSetRangeResult ) {
		LabmatesHandler.getInstance().sendRunCmd(null, false);
	}
	else {
		if (m_loggerEventsListener != null ) {
			m_loggerEventsListener.onSetSensorRangeArrived();
		}
	
	}
}

@Override
public void onShuttingDown() {
	if (m_loggerEventsListener != null ) {
		m_loggerEventsListener.onShuttingDown();
	}
	
}

@Override
public void onStatusArrived(CDeviceStatus status) {
	
	// Stored before routing, so getLatestLoggerStatus already returns it while the listeners run;
	// the value may be null.
	m_latestLoggerStatus = status;
	
	if (m_loggerConnectionListener != null)
		m_loggerConnectionListener.onStatusArrived(status);
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onStatusArrived(status);
	}
}

@Override
public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> connectedSensors) {
	if (m_loggerConnectionListener != null)
		m_loggerConnectionListener.onInternalSensorsInitialized(connectedSensors);
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onInternalSensorsInitialized(connectedSensors);
	}
		
}

@Override
public void onStopAck() {
	
	// Op code 1 is set before routing, as on other run-ending events.
	LabmatesHandler.getInstance().setStatusTimerOpCode((short) 1);
	
	if (m_loggerConnectionListener != null) {
		m_loggerConnectionListener.onStopAck();
	}
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onStopAck();
	}
}

@Override
public void OnFirmwareUpdateStarted(int packetsSize) {
	
	
	Log.d("__UPGRADE__", "__MILAB__  ---- [ CLABMATELOGGER ] <<<<<<<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>>>> onDfuProgramLoaded()");
	
	if (m_loggerConnectionListener != null)
		m_loggerConnectionListener.OnFirmwareUpdateStarted(packetsSize);
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.OnFirmwareUpdateStarted(packetsSize);
	}
}

@Override
public void OnFirmwareUpdateProgress(int packetNumer) {
	if (m_loggerConnectionListener != null)
		m_loggerConnectionListener.OnFirmwareUpdateProgress(packetNumer);
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.OnFirmwareUpdateProgress(packetNumer);
	}
}

@Override
public void OnFirmwareUpdateFinished(boolean success) {
	
	// The boot version must equal 1.31 exactly. For example, with boot 1.31 and success, a jump
	// command is sent and the result is reported later from onJumpFromBootToAppAck; any other case
	// reports right away.
	boolean restart = (m_lastDeviceHandshake != null) ? Double.valueOf(m_lastDeviceHandshake.getBootVersion()) == 1.31 : false;
	if ( restart && success ) {
		jumpedBecauseFirmwareUpdate = true;
		mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_JUMP_FROM_BOOT_TO_APP));
	}
	else {
		jumpedBecauseFirmwareUpdate = false;
		if (m_loggerConnectionListener != null) {
			m_loggerConnectionListener.OnFirmwareUpdateFinished(success);
		}
		else if ( m_loggerEventsListener != null ) {
			m_loggerEventsListener.OnFirmwareUpdateFinished(success);
		}
	}
}

@Override
public void OnBootUpdateStarted(int packetsSize) {
	
	if (m_loggerConnectionListener != null){
		m_loggerConnectionListener.OnBootUpdateStarted(packetsSize);
	}
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.OnBootUpdateStarted(packetsSize);
	}
}

@Override
public void OnBootUpdateProgress(int packetNumer) {
	
	if (m_loggerConnectionListener != null)
		m_loggerConnectionListener.OnBootUpdateProgress(packetNumer);
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.OnBootUpdateProgress(packetNumer);
	}

}

@Override
public void OnBootUpdateFinished(boolean success) {
	
	if (m_loggerConnectionListener != null){
		m_loggerConnectionListener.OnBootUpdateFinished(success);
	}
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.OnBootUpdateFinished(success);
	}
	
	// Detection restarts after a boot update whether or not it succeeded.
	restartLoggerDetection();
}


@Override
public void onEnterDfuModeAcked() {
	// Unlike most routed events, this one goes to both listeners when both are set.
	if ( m_loggerConnectionListener != null ) {
		m_loggerConnectionListener.onEnterDfuModeAcked();
	}
	
	if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onEnterDfuModeAcked();
	}
	
}

@Override
public void onJumpFromBootToAppAck() {

	// The flag is cleared on use, so only the first acknowledgement after the jump counts as the
	// end of the update.
	if ( jumpedBecauseFirmwareUpdate ) {
		jumpedBecauseFirmwareUpdate = false;
		if (m_loggerConnectionListener != null) {
			m_loggerConnectionListener.OnFirmwareUpdateFinished(true);
		}
		else if ( m_loggerEventsListener != null ) {
			m_loggerEventsListener.OnFirmwareUpdateFinished(true);
		}
	}
	else {
		if ( m_loggerEventsListener != null ) {
			m_loggerEventsListener.onJumpFromBootToAppAck();
		}
	}
}

@Override
public void onTimingPacketArrived(CTimingInfo timingInfo) {
	if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onTimingPacketArrived(timingInfo);
	}
	
}

@Override
public void onTimingRunAcked() {
	if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onTimingRunAcked();
	}
}

/**
 * Left empty; notifyDeviceInDfuMode is the method that routes a DFU-mode connection to a listener.
 */
@Override
public void onDfuModeConnected(UsbDeviceConnection conn) {
}

void notifyDeviceInDfuMode(UsbDeviceConnection conn) {
	if (m_loggerConnectionListener != null){
		m_loggerConnectionListener.onDfuModeConnected(conn);
	}
	else if ( m_loggerEventsListener != null ) {
		m_loggerEventsListener.onDfuModeConnected(conn);
	}
}

CDeviceHandShake getLatestLoggerHandshake() {
	return m_lastDeviceHandshake;
}

CDeviceStatus getLatestLoggerStatus()
{
	return m_latestLoggerStatus;
}

/**
 * The checks run in order: no stand-alone connection gives false, then a forced update gives true,
 * then a bootloader handshake that asks for an update gives true. After that, in testing mode any
 * firmware version other than the testing version counts, and otherwise only a version below the
 * available one does.
 */
private boolean isNeedToUpdateBootOrFw( CDeviceHandShake handShake ) {

	if (!LabmatesHandler.getInstance().isStandAloneConnected()) {
		return false;
	}
	if (LabmatesHandler.sForceDeviceUpdate) {
		return true;
	}
	
	if (handShake.isInBootLoaderMode() && handShake.isUpdateFirmwareRequired()) {
		return true;
	}


	double fwVersion = Double.valueOf(handShake.getFirmWareVersion());
	
if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
	    return fwVersion != CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING;
}
else {
	if (fwVersion < CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION) {
		Log.d("__UPGRADE__", "__MILAB__  --- bootVersion != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION || fwVersion != CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION");
		return true;
	}
}
	return false;
}

/**
 * Einstein 1 tablets with boot 1.31 or lower follow their own auto-DFU path. For example, boot
 * 1.30 in bootloader mode outside the initial DFU phase sends ENTER_DFU_MODE, boot 1.20 restarts
 * detection, and exactly 1.27 posts MSG_NEED_TO_FLASH_AUTO_DFU_FW.
 */
private boolean updateBootAndFw(CDeviceHandShake handShake, boolean inInitPartOfDfuMode)
{
	boolean res = false;
	
	boolean inBootLoaderMode = handShake.isInBootLoaderMode();
	Double bootVersion = Double.valueOf(handShake.getBootVersion());
	Double fwVersion = Double.valueOf(handShake.getFirmWareVersion());
	boolean einstein1Detected = ( LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1);
	boolean isEinstein_T_3 = (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3);
	
	if ( einstein1Detected && bootVersion <= 1.31 )
	{
		res = true;
		if ( inInitPartOfDfuMode ) {
			// A message is posted only when it has a target, that is, when a handler was
			// registered; otherwise it is dropped.
			Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO, inBootLoaderMode?1:0, 0);
			if ( null != msg.getTarget() ) msg.sendToTarget();
		}
		else {
			if (inBootLoaderMode) {
				if ( bootVersion > 1.27 ) {
					// send auto DFU command
					mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
				}
				else if ( bootVersion < 1.27 ) {
					// restart communication
					restartLoggerDetection();
				}
				else {
					// send update boot message
					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBootLoaderMode?1:0, 0);
					if ( null != msg.getTarget() ) msg.sendToTarget();
				}
			}
			else {
				// In application mode, firmware 2.13 or newer can enter DFU by command; older
				// firmware gets the auto-DFU flash message instead.
				if ( fwVersion >= 2.13 ) {
					// send auto DFU command
					mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
				}
				else {
					// send update boot message
					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBootLoaderMode?1:0, 0);
					if ( null != msg.getTarget() ) msg.sendToTarget();
				}
			}
		}
	}
	else {
		// Tablets other than T_3 and Einstein 1 take the firmware-flash path, and so does any
		// tablet whose boot version equals the available boot version while no update is forced.
		// All other cases enter DFU mode and clear the force flag.
		if ( (!isEinstein_T_3 && !einstein1Detected) || (!LabmatesHandler.sForceDeviceUpdate && bootVersion == CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION) ) {
			if ( inBootLoaderMode ) {
				// Both branches post MSG_NEED_TO_FLASH_FW with arg1 set to 1.
				if ( handShake.isUpdateFirmwareRequired() || inInitPartOfDfuMode ) {
					res = true; 

					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
					if ( null != msg.getTarget() ) msg.sendToTarget();
				}
				else {
					res = true; 

					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
					if ( null != msg.getTarget() ) msg.sendToTarget();
				}
			}		
			else if ( fwVersion < CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION ) {
				res = true;
				Log.d("__UPGRADE__", "__MILAB__  --- updateBootAndFw --- Send MSG_NEED_TO_FLASH_FW message");

				Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
				if ( null != msg.getTarget() ) msg.sendToTarget();
			}
			else {
				// False means the firmware is at or above the available version and nothing was
				// sent.
				res = false;
			}
		}
		else {
			res = true;
			LabmatesHandler.sForceDeviceUpdate = false;
			mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
		}
	}
	
	return res;

}

/**
 * Clears the stored status and routes null to a listener, so onStatusArrived handlers must accept
 * null.
 */
protected void resetStatus() {
		onStatusArrived(null);
}

/**
 * Testing version of updateBootAndFw: the boot 1.31 path has no tablet-type check, and messages go
 * through mHandler.sendMessage, so a handler must be registered.
 */
private boolean updateBootAndFw_whileTesting(CDeviceHandShake handShake, boolean inInitPartOfDfuMode) {
	
	boolean res = false;
	boolean inBootLoaderMode = handShake.isInBootLoaderMode();
	Double bootVersion = Double.valueOf(handShake.getBootVersion());
	Double fwVersion = Double.valueOf(handShake.getFirmWareVersion());
	
	
	if ( bootVersion <= 1.31 ) {
		res = true;
		if ( inInitPartOfDfuMode ) {
			Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW_WITHOUT_HELLO, inBootLoaderMode?1:0, 0);
			mHandler.sendMessage(msg);
		}
		else { // we are out of this initial path from dfu mode, jump again to dfu
			if ( inBootLoaderMode ) {
				// In bootloader mode, boot 1.27 or higher posts MSG_NEED_TO_FLASH_FW, and lower
				// posts the WITHOUT_HELLO variant.
				if ( bootVersion >= 1.27 ) {
					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
					mHandler.sendMessage(msg);
				}
				else {
					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW_WITHOUT_HELLO, inBootLoaderMode?1:0, 0);
					mHandler.sendMessage(msg);
				}
			}
			else {
				if ( fwVersion >= 2.13 ) {
					// send auto DFU command
					mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
				}
				else {
					// send update boot message
					Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_AUTO_DFU_FW, inBootLoaderMode?1:0, 0);
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	else if ( LabmatesHandler.sForceDeviceUpdate || (bootVersion != CLabMateManager.STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING) ) {
		res = true;
		LabmatesHandler.sForceDeviceUpdate = false;
		mLabmateManager.SendCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
	}
	else if ( inBootLoaderMode ) {
		if ( handShake.isUpdateFirmwareRequired() || inInitPartOfDfuMode ) {
			res = true; 

			Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
			mHandler.sendMessage(msg);
		}
		else {
			res = true; 
			
			Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
			mHandler.sendMessage(msg);
		}
	}		
	else if ( fwVersion < CLabMateManager.STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING ) {
		res = true;
		
		Message msg = Message.obtain(mHandler, MSG_NEED_TO_FLASH_FW, inBootLoaderMode?1:0, 0);
		mHandler.sendMessage(msg);
	}
		
	return res;
}

@Override
public void onSensorDataReady(EnumSensors sensor, int channel, boolean result) {

	if (m_loggerEventsListener != null)
		m_loggerEventsListener.onSensorDataReady(sensor, channel, result);
}

@Override
public void debugNotificationSignal(Object data) {

	if (m_loggerEventsListener != null)
		m_loggerEventsListener.debugNotificationSignal(data);
}

@Override
public void onLoggerLockArrived() {

	// A lock event is handled entirely by LabmatesHandler and is not forwarded to either listener.
	LabmatesHandler.getInstance().handleLockResponse();

}

@Override
public void onInternalSensorsDataPacketArrived(ArrayList<float[]> dataPacket,int count) {
	// Internal-sensor packets follow the external path, including the buffer recycling.
	onDataPacketArrived(dataPacket, count);
}

@Override
public void onInternalSensorsExperimentEnded() {
	// An internal experiment end counts as a run end, so the status timer op code is also reset to
	// 1.
	onRunEnded();
}

@Override
public void onMateButtonPressed() {
	if (m_loggerEventsListener != null)
		m_loggerEventsListener.onMateButtonPressed();
}

@Override
public void onMateButtonReleased() {
	if (m_loggerEventsListener != null)
		m_loggerEventsListener.onMateButtonReleased();
}

@Override
public void onTestLoggerIIEnded(TestLoggerIIResult result) {
	if (m_loggerEventsListener != null)
		m_loggerEventsListener.onTestLoggerIIEnded(result);
}

} /* End of Class CLabmateLogger */
