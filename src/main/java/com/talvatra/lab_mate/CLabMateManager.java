/*
 * Connects the app to a data logger over Bluetooth, USB or BLE, exchanges commands and data with
 * it, and starts firmware and bootloader updates. Callers queue CommandParameters with SendCmd,
 * SendCommandsThread takes them one at a time, writeToDevice writes the bytes, and
 * handleSendCommandResult waits for the acknowledgement that the protocol handler signals through
 * a shared semaphore. Incoming bytes come from ConnectedThread, or from the BLE callback, and go
 * into a shared cyclic buffer. ProcessResponseThread hands them to the protocol handler once
 * enough bytes for its next read are present. Most of this state is static and shared by every
 * instance, and startCom stops any running threads before it starts new ones on the current
 * connection.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CLabMateManager implements StaticHandlerFactory.IStaticHandler, I_ConnectedBleCallbacks, DfuProgram.OnDfuProgramListener{
    private static final String TAG = CLabMateManager.class.getName();
    /**
     * Acknowledgement timeouts in milliseconds, chosen per command code in sendNextCommand; each
     * is how long handleSendCommandResult waits for an ack before it resends.
     */
    private static final int SIMPLE_CMD_ACK_TIMEOUT = 750;
    private static final int SENSOR_RANGE_CMD_ACK_TIMEOUT = 750;
    private static final int RUN_CMD_ACK_TIMEOUT = 1250;
    private static final int BOOTLOADER_CMD_ACK_TIMEOUT = 8000;
    private static final int TEST_LOGGER_II_CMD_ACK_TIMEOUT = 20000;
    /**
     * Resend limits read by doCommandSendRetry. The counter starts at -1 and is compared with >
     * before it is incremented, so a limit of n allows n + 2 sends in all; for example
     * RUN_CMD_MAX_RESENDING of 0 gives 2 sends.
     */
    private static final int SIMPLE_CMD_MAX_RESENDING = 4;
    private static final int HELLO_CMD_MAX_RESENDING = 4;
    private static final int SENSOR_RANGE_CMD_MAX_RESENDING = 1;
    private static final int RUN_CMD_MAX_RESENDING = 0;
    private static final int BOOT_LOADER_CMD_MAX_RESENDING = 0;
    private static final int TEST_LOGGER_II_CMD_MAX_RESENDING = 1;
    /**
     * Hardware identifiers compared with the fractional part of a version number, rounded to two
     * decimals, by isLabmateConnected and isLoggerHasNoInternalSensors; for example version 3.17
     * has the fraction 0.17.
     */
    private static final double HwLsb_labmateRev4 = 0.00;
    private static final double HwLsb_labmateRev5 = 0.01;
    private static final double HwLsb_labmateRev6 = 0.02;
    private static final double HwLsb_labmateRev5_noSensors = 0.16;
    private static final double HwLsb_labmateRev6_noSensors = 0.17;
    private static final double HwLsb_standAlone10InchRev1_noSensors = 0.40;
    private static final double HwLsb_standAloneRev3_noSensors = 0.25;
    /**
     * Versions offered per tablet type; the two lookups below pick among them, and several
     * FileProperties entries carry them.
     */
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_I = 1.41;
    private static final double INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I = 2.65;

    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II = 0.01;
    private static final double INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_III = 0.00;
    private static final double INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II = 1.29;
    private static final double INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_III = 3.74;

    /**
     * Evaluated once, when the class loads, from LabmatesHandler.getTabletType(), so the tablet
     * type must be known by then; types without a case give 0.
     */
    static final double STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION = getStandaloneFirmwareUpdateVersion();
    static final double STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION = getStandaloneBootUpdateVersion();

    /**
     * Must stay declared above the FileProperties fields: static initializers run in text order,
     * so any field placed before it would read 0 here. It is 1024 or 2048 bytes by tablet type,
     * and 0 otherwise.
     */
    private static final int MAX_PACKET_SIZE = getMaxPacketSize();
    /**
     * Copies of the two values above, also fixed at class load.
     */
    static final double STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION_WHEN_TESTING = STAND_ALONE_AVAILABLE_FW_UPDATE_VERSION;
    static final double STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION_WHEN_TESTING = STAND_ALONE_AVAILABLE_BOOT_UPDATE_VERSION;

    /**
     * Tablet types without a case fall to the default and get 0.
     */
    private static double getStandaloneFirmwareUpdateVersion() {
        switch (LabmatesHandler.getTabletType()) {
            case eEinstein1:
                return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I;
            case eEinstein_2:
            case eEinstein_T_2:
                return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II;
            case eEinstein_T_3:
                return INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_III;
            default:
                return 0;
        }
    }

    /**
     * Types without a case, including eEinstein_T_3, return 0.
     */
    private static double getStandaloneBootUpdateVersion() {
        switch (LabmatesHandler.getTabletType()) {
            case eEinstein1:
                return INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_I;
            case eEinstein_2:
            case eEinstein_T_2:
                return INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II;
            default:
                return 0;
        }
    }

    /**
     * Packet size in bytes given to every FileProperties below, and so used for the packet count
     * in updateFirmware; 0 for unlisted tablet types.
     */
    private static int getMaxPacketSize() {
        switch (LabmatesHandler.getTabletType()) {
            case eEinstein1:
                return 1024;

            case eEinstein_2:
            case eEinstein_T_2:
            case eEinstein_T_3:
                return 2048;
            default:
                return 0;
        }
    }

    /**
     * updateFirmware opens the asset named in an entry like this one and reads its fileLength and
     * maxPacketSize to count packets.
     */
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_update_einsteinII =
            new CBlackBoxFirmwareUpdater.FileProperties(0, 0, "einsteinTablet.dfu", INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_II, MAX_PACKET_SIZE);

    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_update_einsteinI =
            new CBlackBoxFirmwareUpdater.FileProperties(77220, -1404230045, "stand_alone_rev3_ver_2_65.bin", INTERNAL_LOGGER_CURRENT_FW_VERSION_EINSTEIN_I, MAX_PACKET_SIZE);

    /**
     * Used by updateFirmware_autoDFU.
     */
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_stand_alone_firmware_auto_dfu =
            new CBlackBoxFirmwareUpdater.FileProperties(54088, -114421276, "stand_alone_firmware_update_auto_dfu.bin", INTERNAL_LOGGER_CURRENT_BOOT_VERSION_EINSTEIN_II, MAX_PACKET_SIZE);

    /**
     * Older images, chosen in updateFirmware(boolean) by DfuUpdate_Protocol.bootFlavour, only
     * while LabmatesHandler.m_IsTestingUpdateBootAndFwProcess is set.
     */
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_01 =
            new CBlackBoxFirmwareUpdater.FileProperties(60936, 1458184278, "old_firmware_2_01.bin", 2.01, MAX_PACKET_SIZE);

    private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_07 =
            new CBlackBoxFirmwareUpdater.FileProperties(62664, -1621307592, "old_firmware_2_07.bin", 2.07, MAX_PACKET_SIZE);

    private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_13 =
            new CBlackBoxFirmwareUpdater.FileProperties(63496, -447980184, "old_firmware_2_13.bin", 2.13, MAX_PACKET_SIZE);

    private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_25 =
            new CBlackBoxFirmwareUpdater.FileProperties(68764, 1453564219, "old_firmware_2_25.bin", 2.25, MAX_PACKET_SIZE);

    private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_31 =
            new CBlackBoxFirmwareUpdater.FileProperties(73020, 1490294416, "old_firmware_2_31.bin", 2.31, MAX_PACKET_SIZE);
    private static final CBlackBoxFirmwareUpdater.FileProperties fp_old_firmware_update_2_49 =
            new CBlackBoxFirmwareUpdater.FileProperties(73576, -13415622, "stand_alone_firmware_update_2_49.bin", 2.49, MAX_PACKET_SIZE);

	
	/**
	 * Messages sent to this handler reach handleMessage; mMessenger wraps it and is handed to the
	 * update service as replyTo.
	 */
	private final StaticHandlerFactory.StaticHandler mHandler;
	private final Messenger mMessenger;
	/**
	 * Set by BT_initStreams; mInputStream is read only through mBufInputStream.
	 */
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * Kept so USB_endConnection can release them; endpoint 0 is used for writing and endpoint 1
	 * for reading.
	 */
	private UsbDeviceConnection mUsbConnection;
	private UsbInterface mUsbInterface;
	private UsbEndpoint endpoint_write;
	private UsbEndpoint endpoint_read;
    /**
     * Static, so the manager registered last serves every instance; writeToDevice sends BLE bytes
     * through it.
     */
    private static BleSupportManager mBleSupportManager = null;

    /**
     * Chooses the transport in writeToDevice and ConnectedThread; eConnectedWithNone makes the
     * reader report connection loss and makes a failed send count as connection loss.
     */
    private static EnumConnectionType mConnectionType = EnumConnectionType.eConnectedWithNone;

    private ProcessResponseThread processResponseThread;

    /**
     * Static references; SendCommandsThread compares itself with sSendCommandsThread to learn
     * whether it has been replaced.
     */
    private static ConnectedThread comThread;
    private static SendCommandsThread sSendCommandsThread;

    /**
     * Shared by the reader (ConnectedThread or onBleReceivedBytes) and ProcessResponseThread.
     * clean() sets it to null; after that the users catch the NullPointerException and stop or
     * drop data.
     */
    private static volatile CCyclicBuffer m_CyclicBuffer;

    private CBlackBoxFirmwareUpdater mFirmwareUpdater;
    private DfuUpdateManager mDfuUpdateManager;

    /**
     * Receives semaphore_cmdSentUntilAck in the constructor; handleSendCommandResult treats a
     * permit on that semaphore as the acknowledgement of the current command.
     */
    private static CBlackBoxProtocolHandler m_ProtocolHandler;
	private static I_LabMateLogger sLoggerInterface;
    /**
     * Starts with no permits; sendNextCommand drains it before each new command so that a permit
     * left by an earlier ack is not counted for this one.
     */
    private static Semaphore semaphore_cmdSentUntilAck = new Semaphore(0);
    /**
     * Single permit, so only one write is in flight at a time; for BLE it stays taken until
     * onBleSendBytesCompleted.
     */
    private static final Semaphore semaphore_writeCommand = new Semaphore(1);
	/**
	 * Sends made for the current command minus one: -1 before the first send, 0 after it.
	 */
	private static int mCmdResendingCounter;

    /**
     * Also the chunk size of each read in ConnectedThread, which copies the value when it starts.
     */
    private int m_BtInputStreamBufferSize = 100000;
    /**
     * Wakes ProcessResponseThread. Producers release it only when no permit is pending, so several
     * arrivals collapse into one wake-up, and the parser then drains all complete data.
     */
    private Semaphore semaphore_newDataArrived = new Semaphore(0);

    private static final Object m_CommandsArraySync = new Object();
    /**
     * Pending commands keyed by command code and guarded by m_CommandsArraySync. Access order is
     * on, so putting a code that is already queued replaces its parameters and moves it to the
     * back. takeCommand removes the front entry, and at most one command per code waits at any
     * time.
     */
    private static LinkedHashMap<EnumCommandCodes, CommandParameters> m_CommandsArray = new LinkedHashMap<>(10, 0.75f, true);
	
	private Context mContext;
	CDeviceDetectionManager mDevDetectMngr = null;
	private BufferedInputStream mBufInputStream = null;
	BluetoothSocket mBluetoothSocket = null;
	private boolean mBound;
	/**
	 * Tables searched by isLabmateConnected and isLoggerHasNoInternalSensors.
	 */
	private static double[] labmateHwVariations_withSensors = {HwLsb_labmateRev4, HwLsb_labmateRev5, HwLsb_labmateRev6};
	private static double[] labmateHwVariations_noSensors = {HwLsb_labmateRev5_noSensors, HwLsb_labmateRev6_noSensors};
	private static double[] standAloneHwVariations_noSensors = {HwLsb_standAloneRev3_noSensors, HwLsb_standAlone10InchRev1_noSensors};
	
	/**
	 * Each new instance replaces the static cyclic buffer, protocol handler and logger, so static
	 * code uses the objects of the most recently built manager. The protocol handler gets the ack
	 * semaphore and the same buffer.
	 */
	CLabMateManager(I_LabMateLogger loggerInterface, Context ctx)
	{
		mContext = ctx;
		sLoggerInterface = loggerInterface;
		mHandler = StaticHandlerFactory.create(this);
		mMessenger = new Messenger(mHandler);
        m_CyclicBuffer = new CCyclicBuffer();
        m_ProtocolHandler = new CBlackBoxProtocolHandler(semaphore_cmdSentUntilAck, loggerInterface, m_CyclicBuffer);
	}

    /**
     * The int is narrowed to short, so only its low 16 bits reach the protocol handler.
     */
    void registerCRCForBootloader(int i_bootloaderCRC) {
        m_ProtocolHandler.setParams_BootloaderEnd_CmdToEinstein((short)i_bootloaderCRC);
    }

    EnumConnectionType getConnectionType() {
        return mConnectionType;
    }
	
	void setConnectionType(EnumConnectionType connType)
	{
		mConnectionType = connType;
	}

    /**
     * Creates the DFU manager only if none exists; onDfuProgramEnded clears it, so a later call
     * starts a new one. isOnlyUpdate only reaches a newly created manager, and the return value is
     * always 1.
     */
    public int startDFUBurn(boolean isOnlyUpdate) {
        Log.d("__UPGRADE__","__MILAB__  --- startDFUBurn");
        if (mDfuUpdateManager == null)
        {
            mDfuUpdateManager = new DfuUpdateManager(mContext, this, isOnlyUpdate);
        }
        return 1;
    }

    /**
     * Rewraps mInputStream, so that stream must already be set.
     */
    private void setInputStreamBufferSize(int newSizeInBytes){
        m_BtInputStreamBufferSize = newSizeInBytes;
        mBufInputStream = new BufferedInputStream(mInputStream, m_BtInputStreamBufferSize);
    }

	/**
	 * Returns false if there is no socket or if either stream cannot be obtained. The connection
	 * type becomes Bluetooth only after both streams exist.
	 */
	private boolean BT_initStreams() {
		if(mBluetoothSocket == null)
		{
			return false;
		}
		// Get the BluetoothSocket input and output streams
		try {
			mInputStream = mBluetoothSocket.getInputStream();
            setInputStreamBufferSize(m_BtInputStreamBufferSize);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		try {
			mOutputStream = mBluetoothSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		setConnectionType(EnumConnectionType.eConnectedWithBlueTooth);
		
		return true;
	}
	
	/**
	 * Needs at least two endpoints. Endpoint 0 is taken for writing and endpoint 1 for reading,
	 * and the type becomes USB only on success.
	 */
	private boolean USB_initConnection(UsbDeviceConnection connection, UsbInterface iface) {
		boolean result = false;

		if(iface != null && connection != null)
		{
			int endpoints = iface.getEndpointCount();
			if(endpoints < 2)
				return false;
			
			endpoint_write = iface.getEndpoint(0);
			endpoint_read = iface.getEndpoint(1);
			
			this.mUsbConnection = connection;
			this.mUsbInterface = iface;
			
			setConnectionType(EnumConnectionType.eConnectedWithUsb);
			
			result = true;
		}

		return result;
	}

	/**
	 * The USB host calls exist from API level 12, so below that only the endpoint and type fields
	 * are reset. The interface is released before the connection is closed, because
	 * releaseInterface is called on that connection. Always returns true.
	 */
	private boolean USB_endConnection() {
		if(Build.VERSION.SDK_INT >= 12)
		{
			if(mUsbInterface != null)
			{
				mUsbConnection.releaseInterface(mUsbInterface);
				mUsbInterface = null;
			}
			if(mUsbConnection != null)
			{
				mUsbConnection.close();
				mUsbConnection = null;
			}
		}
		// no need to set these here as the next use will override their values.
		if(endpoint_write!=null){
			endpoint_write = null;
		}
		if(endpoint_read!=null){
			endpoint_read = null;
		}
		if(mConnectionType != null){
			setConnectionType(EnumConnectionType.eConnectedWithNone);
		}

        // Also stops listening for USB events through the detection manager.
        if (mDevDetectMngr != null && mContext != null) {
            mDevDetectMngr.unRegsiterUsbReceiver(mContext);
        }

		return true;
	}


	boolean USB_useConnectedDevice(UsbDeviceConnection usbConnection, UsbInterface usbInterface)
	{
		return USB_initConnection(usbConnection, usbInterface);
	}

	/**
	 * Tries to open a device as USB host and goes on only when the detection manager reports
	 * en_blackBoxLogger; it then attaches that device and starts the threads. Otherwise, and below
	 * API 12, it returns false.
	 */
	boolean USB_connectToFirstLabmate()
	{
		if(mDevDetectMngr == null)
		{
			mDevDetectMngr = new CDeviceDetectionManager();
		}

		if(Build.VERSION.SDK_INT >= 12)
		{
			if(mDevDetectMngr.tryOpenAsUsbHost(this.mContext, this) == EnumLoggerMode.en_blackBoxLogger)
			{
				USB_useConnectedDevice(mDevDetectMngr.getUsbDeviceConnection(), mDevDetectMngr.getUsbInterface());
				startCom();
				return true;
			}
		}
		return false;
	}

	/**
	 * Needs an open stream or a USB connection, except on BLE, where bytes arrive by callback.
	 * Running threads are stopped before the protocol state and cyclic buffer are reset, so that
	 * no old thread writes into or parses the fresh buffer. The reader, parser and sender threads
	 * start afterwards.
	 */
	EnumCommFailedReason startCom() {
		
		// Validate inputStream is not null
		if(mConnectionType != EnumConnectionType.eConnectedWithBle){
			if(mBufInputStream == null && mUsbConnection == null)
				return EnumCommFailedReason.COMM_FAILED_START_COM_CONNECTION_NULL;
		}
		// Stop com threads if running
		stopCom(false);
		m_ProtocolHandler.resetStateAndCyclicBuffer();

		try{
			processResponseThread = new ProcessResponseThread();
			processResponseThread.start();
			
			comThread = new ConnectedThread();
			comThread.start();
		} catch (Exception e) {e.printStackTrace();}

		sSendCommandsThread = new SendCommandsThread();
		sSendCommandsThread.start();

		m_ProtocolHandler.startCallBackerThreads();
		
		return EnumCommFailedReason.COMM_OK;
	}
	
	/**
	 * Stops the callback threads, then cancels the parser, sender and reader in that order and
	 * drops their references. With alsoCloseConnection it also closes USB or the Bluetooth socket,
	 * clears both streams and sets the type to none. Any exception is caught and ignored.
	 */
	void stopCom(boolean alsoCloseConnection) {
		
		try{
			m_ProtocolHandler.stopCallBackerThreads();

			if(processResponseThread != null){
				processResponseThread.cancel();
				processResponseThread.interrupt();
				processResponseThread = null;
			}
			
			if(sSendCommandsThread != null){
				// cancel() also empties the command queue.
				sSendCommandsThread.cancel();
				sSendCommandsThread.interrupt();
				sSendCommandsThread = null;
			}

			if(comThread != null){
				comThread.cancel();
				comThread.interrupt();
				comThread = null;
			}
			
			if(alsoCloseConnection)
			{
				if(mUsbConnection != null)
				{
					USB_endConnection();
					// Close connection
				}

				if(mBluetoothSocket != null && mConnectionType == EnumConnectionType.eConnectedWithBlueTooth)
				{
					CSerialPort.getInstance().closeBluetoothSocket();
					// Close connection
				}
				
				this.mInputStream = null;
				this.mOutputStream = null;

				setConnectionType(EnumConnectionType.eConnectedWithNone);
			}
		} catch (Exception e) {}
	}

    @Override
    public void onBleReceivedBytes(byte[] bytes) {
        EnumCommFailedReason com_reason = EnumCommFailedReason.COMM_OK;
        if (bytes.length > 0) {
            try {
                m_CyclicBuffer.writeData(bytes.length, bytes);
            } catch (NullPointerException e) {
            }
            if (semaphore_newDataArrived.availablePermits() == 0) {
                semaphore_newDataArrived.release();
            }
        }
        EnumCommFailedReason ble_reason=EnumCommFailedReason.COMM_OK;
    }

    @Override
    public void onBleSendBytesCompleted(boolean success) {
        semaphore_writeCommand.release();
        handleSendCommandResult(success);
    }

    @Override
    public void onBleDevicesDiscovered(ArrayList<String> bleDevicesMacAddresses) {
    }

    @Override
    public void onBleDeviceConnected(String bleDeviceMacAddress) {
    }

    @Override
    public void onBleDeviceDisconnected() {
    }

    @Override
    public void onBleDeviceFailedToConnect(int stateFailureValue) {
    }

    /**
     * Stores the manager in the static field and registers this instance for its callbacks, so BLE
     * bytes and write results reach this object.
     */
    void setBleSupportManager(BleSupportManager manager){
        mBleSupportManager = manager;
        manager.addListener(this);
    }

    /**
     * Adding 256 makes every byte a three-digit hex number whose leading 1 is cut off; for example
     * 0x0A gives 266, then "10a", then "0a ". A null array throws inside the try, and the result
     * is an empty string.
     */
    public static String getHexString(byte[] bytes) {
        int index = 0;
        String hexString = "";
        try {
            for (; index < bytes.length; index++) {
                // two hex digits per byte, followed by a space
                hexString = hexString + Integer.toString((bytes[index] & 0xff) + 256, 16).substring(1);
                hexString = hexString + " ";
            }
        } catch (Throwable e) {}
        return hexString;
    }

    /**
     * Sends queued commands one at a time. All its state is static and shared with
     * handleSendCommandResult and writeToDevice. Those run on this thread for Bluetooth and USB,
     * and from onBleSendBytesCompleted for BLE.
     */
    private static class SendCommandsThread extends Thread {
        private static final String TAG_SendCommandsThread = SendCommandsThread.class.getName();

        private static final int SLEEP_BETWEEN_COMMANDS_POLLING = 200;
        /**
         * True from taking a command until it is acknowledged or given up; while it is true, no
         * new command is taken.
         */
        private static boolean mCommandInProgress;
        private final static Object mCommandToSendSyncObject = new Object();
        /**
         * Static, so a newly started thread sets it back to true; run also checks
         * sSendCommandsThread == this, so a replaced thread still exits.
         */
        private static boolean mKeepRunning = true;
        private static CommandParameters mCommandToSend;
        /**
         * Limits for the current command, set in sendNextCommand and read by doCommandSendRetry
         * and handleSendCommandResult.
         */
        private static int mCommandMaxResendings;
        private static int mAckTimeout;

        @Override
        public void run() {

            int arraySize;

            setName(TAG_SendCommandsThread);

            mKeepRunning = true;
            mCommandInProgress = false;

            // Polls every 200 ms. A command is taken only after the previous one has finished, so
            // the queue is served strictly one command at a time.
            while (mKeepRunning && sSendCommandsThread == this) {
                if (!mCommandInProgress) {
                    sendNextCommand();
                } else { // just for debug purposes
                    arraySize = m_CommandsArray.size();
                }

                try {
                    Thread.sleep(SLEEP_BETWEEN_COMMANDS_POLLING);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Drops every pending command, then interrupts the thread held in sSendCommandsThread,
         * which stopCom still holds when it calls this.
         */
        void cancel() {
            mKeepRunning = false;

            synchronized (m_CommandsArraySync) {
                m_CommandsArray.clear();
            }
            sSendCommandsThread.interrupt();
        }

        /**
         * Sets the timeout and resend limit by command code, for example 1250 ms and limit 0 for
         * RUN and 8000 ms for the bootloader commands. It then drains stale acks, resets the
         * counter and makes the first send, all under the command lock.
         */
        private void sendNextCommand() {
            synchronized(mCommandToSendSyncObject){
                mCommandToSend = takeCommand();

                if (mCommandToSend != null) {
                    mCommandInProgress = true;
                    switch (mCommandToSend.commandCode) {
                        // SNAPSHOT and RUN both reset the data converter before data starts;
                        // SNAPSHOT waits three times the run timeout, 3 × 1250 = 3750 ms.
                        case COMMAND_CODE_SNAPSHOT:
                            CBlackBoxDataConverter.getInstance().init_dataConvertionBeforeRun();
                            mAckTimeout = RUN_CMD_ACK_TIMEOUT * 3;
                            mCommandMaxResendings = RUN_CMD_MAX_RESENDING;
                            break;
                        case COMMAND_CODE_RUN:
                            CBlackBoxDataConverter.getInstance().init_dataConvertionBeforeRun();
                            mAckTimeout = RUN_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = RUN_CMD_MAX_RESENDING;
                            break;
                        case COMMAND_CODE_HAND_SHAKE:
                            mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = HELLO_CMD_MAX_RESENDING;
                            break;
                        case COMMAND_CODE_SET_SENSOR_RANGE:
                            mAckTimeout = SENSOR_RANGE_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = SENSOR_RANGE_CMD_MAX_RESENDING;
                            break;
                        // Clearing the cyclic buffer drops unparsed bytes; ProcessResponseThread
                        // then sees that the buffer was cleared and restarts the protocol state
                        // machine.
                        case COMMAND_CODE_STOP:
                            mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = SIMPLE_CMD_MAX_RESENDING;

                            // clear the buffer
                            try{
                                m_CyclicBuffer.clearCyclicCBuffer();
                            } catch (NullPointerException e) {
                            }
                            break;

                        case COMMAND_CODE_BOOTLOADER_END:
                        case COMMAND_CODE_ENTER_BOOTLOADER_MODE:
                        case COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET:
                        case COMMAND_CODE_BOOTLOADER_INFO:
                        case COMMAND_CODE_JUMP_FROM_BOOT_TO_APP:
                        case COMMAND_CODE_ENTER_DFU_MODE:
                            mAckTimeout = BOOTLOADER_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = BOOT_LOADER_CMD_MAX_RESENDING;
                            break;

                        case COMMAND_CODE_TEST_LOGGER_II:
                            mAckTimeout = TEST_LOGGER_II_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = TEST_LOGGER_II_CMD_MAX_RESENDING;
                            break;

                        default:
                            mAckTimeout = SIMPLE_CMD_ACK_TIMEOUT;
                            mCommandMaxResendings = SIMPLE_CMD_MAX_RESENDING;
                            break;
                    }

                    // Discards permits from earlier acks. Starting the counter at -1 makes the
                    // first call send with the counter at 0.
                    semaphore_cmdSentUntilAck.drainPermits();
                    mCmdResendingCounter = -1;
                    doCommandSendRetry();
                }
            }
        }

        /**
         * Either gives up, clearing the whole queue and reporting
         * COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT, or increments the counter and sends
         * again. With a limit of 4, counters 0 to 5 each send, and when the sixth send also times
         * out, 5 > 4 gives up.
         */
        private static void doCommandSendRetry() {
            if (mCmdResendingCounter > mCommandMaxResendings) {
                synchronized (m_CommandsArraySync) {
                    m_CommandsArray.clear();
                }
                m_ProtocolHandler.onComFailed(EnumCommFailedReason.COMM_FAILED_REACHED_MAX_CMD_RESENDING_ATTEMPT);
                mCommandInProgress = false;
			
			/* Note: don't forget to empty Cyclic Buffer and password string in mLastDeviceHandShake in order to prevent sending bytes
			 * that are left for reconnecting again */
            } else {
                int cmd_retry_attemt = mCmdResendingCounter;
                // The command is read under the same lock that sendNextCommand holds while it
                // replaces the command.
                synchronized(mCommandToSendSyncObject) {
                    if (mCommandToSend != null) {
                        mCmdResendingCounter++;
                        sendCmd(mCommandToSend);
                    }
                }
            }

        }

        /**
         * Whether to write depends on the last handshake. The hello command always goes out; with
         * no handshake recorded every command is written; in bootloader mode only
         * bootloader-related commands are written; otherwise all are. Goodbye commands are written
         * with makeFinalized set.
         */
        private static void sendCmd(CommandParameters commandParameters) {

            byte[] cmd_buff = m_ProtocolHandler.getCommandBuffer(commandParameters);
            if (cmd_buff != null) {
                // handshake is allowed to be sent without respecting last and current device state
                if(CBlackBoxProtocolHandler.isCmd_Hello(commandParameters))
                {
                    writeToDevice(cmd_buff, false);
                }
                else {
                    if(m_ProtocolHandler.mLastDeviceHandShake == null)
                    {
                        writeToDevice(cmd_buff, CBlackBoxProtocolHandler.isCmd_GoodBye(commandParameters));
                    }
                    else
                    {
                        if(m_ProtocolHandler.mLastDeviceHandShake.isInBootLoaderMode())
                        {
                            if(CBlackBoxProtocolHandler.isCmdBootloaderRelated(commandParameters))
                            {
                                // send cmd if boot related
                                writeToDevice(cmd_buff, false);
                            }
                        }
                        else
                        {
                            // send to device
                            writeToDevice(cmd_buff, CBlackBoxProtocolHandler.isCmd_GoodBye(commandParameters));
                        }
                    }
                }
            }
        }
    }

	/**
	 * Runs after each write attempt. After a good write it waits up to the current ack timeout for
	 * an ack permit. A timeout resends through doCommandSendRetry, which comes back here, so
	 * retries nest on the stack up to the resend limit. An ack ends the command; a failed write
	 * reports the failure, clears the queue and ends the command.
	 */
	private static void handleSendCommandResult(boolean sent) {
		// Once the sender thread is cancelled, results are ignored.
		if (SendCommandsThread.mKeepRunning){
            if (sent) {
                try {
                    // The lock is held during the wait, so sendNextCommand cannot replace the
                    // command meanwhile.
                    synchronized (SendCommandsThread.mCommandToSendSyncObject) {

                        boolean success = semaphore_cmdSentUntilAck.tryAcquire(SendCommandsThread.mAckTimeout, TimeUnit.MILLISECONDS);
                        CommandParameters currentCMD = SendCommandsThread.mCommandToSend;

                        if (!success) {
                            SendCommandsThread.doCommandSendRetry();

                        } else {

                            // For firmware data packets, the acked packet index goes to the logger
                            // as progress and to the updater's handler as message 5.
                            if (SendCommandsThread.mCommandToSend != null && SendCommandsThread.mCommandToSend.commandCode == EnumCommandCodes.COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET) {

                                sLoggerInterface.OnFirmwareUpdateProgress(m_ProtocolHandler.acked_FW_PacketIndex);
                                Message callbackToYield = Message.obtain();
                                callbackToYield.what = 5;
                                callbackToYield.arg1 = m_ProtocolHandler.acked_FW_PacketIndex;
                                CBlackBoxFirmwareUpdater.mHandler.sendMessage(callbackToYield);
                            }

                            SendCommandsThread.mCommandInProgress = false;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // If the type is already none, the failure counts as connection loss, otherwise as
                // a send failure; USB_write sets the type to none when the device is gone.
                EnumCommFailedReason failureReason = mConnectionType == EnumConnectionType.eConnectedWithNone ? EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS : EnumCommFailedReason.COMM_FAILED_COMMAND_SEND_FAILED;
                m_ProtocolHandler.onComFailed(failureReason);

                synchronized (m_CommandsArraySync) {
                    m_CommandsArray.clear();
                }
                SendCommandsThread.mCommandInProgress = false;
            }
        }
	}

	/**
	 * Writes one command's bytes over the current transport, one writer at a time. An interrupted
	 * wait or a missing reader thread counts as a failed send. Bluetooth and USB write
	 * synchronously, and an unknown type leaves the result false.
	 */
	private static void writeToDevice(byte [] cmd_buff, boolean makeFinalized) {

		boolean mSendCommandResult = false;

        try {
            semaphore_writeCommand.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            handleSendCommandResult(false);
            return;
        }

		if(comThread == null){
            semaphore_writeCommand.release();
			handleSendCommandResult(false);
			return;
		}

		switch(mConnectionType){

            case eConnectedWithBle:
                // the semaphore is released when the BLE write completes
                mBleSupportManager.writeBytes(cmd_buff);
                return;

            case eConnectedWithBlueTooth:
                mSendCommandResult = comThread.BT_write(cmd_buff);
                break;

            case eConnectedWithUsb:
                mSendCommandResult = comThread.USB_write(cmd_buff);
                break;

            default:
                break;

		}

		// The goodbye callback runs only after a successful write.
		if (mSendCommandResult && makeFinalized){
			m_ProtocolHandler.goodByeSentCallBack();
		}

        // Released before the result is handled, since a resend from there calls this method
        // again.
        semaphore_writeCommand.release();
		handleSendCommandResult(mSendCommandResult);
	}

	/**
	* Mainly writes the command to send in {@link #m_CommandsArray} object.<br/>
	*/
	boolean SendCmd(CommandParameters commandParameters){
		/*
		1) validate firmware is not being updated
		2) add the command to queue
		*/
		synchronized(m_ProtocolHandler.isUpdatingFirmware){
			// Commands are refused while a firmware update runs; sendCmd_withoutCheck skips this
			// check.
			if(m_ProtocolHandler.isUpdatingFirmware){
				return false;
			}
			
			synchronized (m_CommandsArraySync) {
				// A command with the same code that is already waiting is replaced and moved to
				// the back.
				m_CommandsArray.put(commandParameters.commandCode, commandParameters);
			}
			
			return true;
		}
	}
	
	/**
	* Mainly writes the command to send in {@link #m_CommandsArray} object.<br/>
	*/
	void sendCmd_withoutCheck(CommandParameters commandParameters){
		
		synchronized (m_CommandsArraySync) {
			m_CommandsArray.put(commandParameters.commandCode, commandParameters);
		}
	}

	/**
	 * Bypasses the queue and writes from the calling thread. The result still goes to
	 * handleSendCommandResult, which uses the sender's current command and timeout.
	 */
	void SendCriticalCmd(CommandParameters commandParameters){
		
		byte[] cmd_buff = m_ProtocolHandler.getCommandBuffer(commandParameters);
		if(cmd_buff != null)
			writeToDevice(cmd_buff, CBlackBoxProtocolHandler.isCmd_GoodBye(commandParameters));

	}
	
	/**
	 * Holds both the class lock and the queue lock. It returns null when nothing is queued, which
	 * leaves sendNextCommand idle until the next poll.
	 */
	private static synchronized CommandParameters takeCommand() {

        CommandParameters cmd = null;
        synchronized (m_CommandsArraySync) {
            Set<Map.Entry<EnumCommandCodes, CommandParameters>> map_set = m_CommandsArray.entrySet();

            if (map_set.iterator().hasNext()) {
                // retrieves and removes the first entry, i.e. the least recently accessed one
                Map.Entry<EnumCommandCodes, CommandParameters> first = map_set.iterator().next();
                cmd = m_CommandsArray.remove(first.getKey());
            }

        }
        return cmd;
	}

	/**
	 * In test mode, picks an older image by boot flavour, with the current image as the default.
	 * Outside test mode, only the eEinstein_2 tablet type gets an update, and every other type
	 * returns 0.
	 */
	int updateFirmware(boolean isOnlyUpdate) {
		if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
			switch (DfuUpdate_Protocol.bootFlavour) {
				case boot_1_21_fw_2_01:
					return updateFirmware(fp_old_firmware_update_2_01, isOnlyUpdate);
				case boot_1_21_fw_2_07:
				case boot_1_25_fw_2_07:
				case boot_1_27_fw_2_07:
					return updateFirmware(fp_old_firmware_update_2_07, isOnlyUpdate);
				case boot_1_27_fw_2_13:
					return updateFirmware(fp_old_firmware_update_2_13, isOnlyUpdate);
				case boot_1_31_fw_2_25:
					return updateFirmware(fp_old_firmware_update_2_25, isOnlyUpdate);
				case boot_1_31_fw_2_31:
					return updateFirmware(fp_old_firmware_update_2_31, isOnlyUpdate);
				case boot_1_37_fw_2_49:
					return updateFirmware(fp_old_firmware_update_2_49, isOnlyUpdate);

				default:
					return updateFirmware(fp_stand_alone_firmware_update_einsteinI, isOnlyUpdate);
			}
		} else {
			if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2) {
				return updateFirmware(fp_stand_alone_firmware_update_einsteinI, isOnlyUpdate);
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Every branch passes the same file properties with isOnlyUpdate false.
	 */
	int updateFirmware()
	{
        if (LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
            switch (DfuUpdate_Protocol.bootFlavour) {
                case boot_1_21_fw_2_01:
                case boot_1_21_fw_2_07:
                case boot_1_25_fw_2_07:
                    return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
                case boot_1_27_fw_2_07:
                    return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
                case boot_1_27_fw_2_13:
                    return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
                case boot_1_31_fw_2_25:
                    return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
                case boot_1_31_fw_2_31:
                    return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);

                default:
                    return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
            }
        } else {
            return updateFirmware(fp_stand_alone_firmware_update_einsteinII, false);
        }
	}
	
	int updateFirmware_autoDFU(boolean isOnlyUpdate)
	{
		return updateFirmware(fp_stand_alone_firmware_auto_dfu, isOnlyUpdate);
	}
	
	/**
	 * Returns -6 without a context. Otherwise it forces the USB connection type and marks the
	 * update as running, which makes SendCmd refuse commands. For the three listed tablet types it
	 * only sets the updater's flag and returns 1; for others it opens the asset, reports the
	 * packet count and passes the stream to the firmware updater.
	 */
	private int updateFirmware(CBlackBoxFirmwareUpdater.FileProperties fp, boolean isOnlyUpdate){
		
		if(mContext == null){
			return -6;
		}

        setConnectionType(EnumConnectionType.eConnectedWithUsb);

		// Start fw update protocol - set flag to indicate we are updating
		synchronized(m_ProtocolHandler.isUpdatingFirmware){
			m_ProtocolHandler.isUpdatingFirmware = true;

            if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_2 || LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_2 ||
                    LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3) {
                CBlackBoxFirmwareUpdater.isUpdatingFirmware = true;
                return 1;
            } else {

                InputStream fileStream = null;

                try {
                    fileStream = mContext.getAssets().open(fp.fileName);
                } catch (IOException e) {
                }

                // Rounded up so that a partial last packet counts; for example 77220 bytes at 1024
                // per packet is 75.4, which gives 76.
                int packetsCount = (int) Math.ceil((float) fp.fileLength / (float) fp.maxPacketSize);

                Log.d("__UPGRADE__", "__MILAB__  --- [ CLABMATEMANAGER ] <updateFirmware> <<<<<<<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>>>> onDfuProgramLoaded()");
                sLoggerInterface.OnFirmwareUpdateStarted(packetsCount);

                if (mFirmwareUpdater == null) {
                    mFirmwareUpdater = new CBlackBoxFirmwareUpdater(this);
                }
                return mFirmwareUpdater.UpdateBlackBoxFirmware(this.mContext, fileStream, fp, isOnlyUpdate);
            }
		}
	}
/******************************************************************************
 * Function:       boolean isLabmateConnected(String labmate_VersionNumber)
 * Arguments:      fw version
 * Description:    this function check if fw version of the currently updated device
 * 				   is in the list of the variations of the labmate hardware
 ******************************************************************************/
	static boolean isLabmateConnected(String labmate_VersionNumber){
		
		// Double.valueOf throws NumberFormatException for text that is not a number, and
		// NullPointerException for null.
		double _labmateVersionNumber = Double.valueOf(labmate_VersionNumber);
		// The fractional part of the version number identifies the hardware variant. It is
		// rounded to two decimals and compared with exact double equality against the HwLsb tables.
		double tempHwLsb = Math.round((_labmateVersionNumber - (int)_labmateVersionNumber) * 100) / 100.0; 

		// For example "2.65" gives 2.65 − 2 = 0.6499999…, ×100 rounds to 65, so 0.65, which is in
		// neither table, so false; "5.17" gives 0.17 and matches.
		for (double hardwareVariation : labmateHwVariations_withSensors) {
			if (tempHwLsb == hardwareVariation ) {
				return true;
			}
		}

		for ( double hardwareVariation : labmateHwVariations_noSensors) {
			if (tempHwLsb == hardwareVariation ) {
				return true;
			}
		}
		return false;
	}

    /**
     * Uses the same rounding as isLabmateConnected but matches only the no-sensor tables of both
     * device kinds; for example 3.25 and 1.40 give true, while 2.01 gives 0.01 and false.
     */
    static boolean isLoggerHasNoInternalSensors(double labmate_VersionNumber){

        double tempHwLsb = Math.round((labmate_VersionNumber - (int)labmate_VersionNumber) * 100) / 100.0;

		for ( double hardwareVariation : standAloneHwVariations_noSensors) {
			if (tempHwLsb == hardwareVariation ) {
				return true;
			}
		}

		for ( double hardwareVariation : labmateHwVariations_noSensors) {
			if (tempHwLsb == hardwareVariation ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the socket through the detection manager, creating that manager if needed, then sets
	 * up the streams; returns false if there is no socket or no streams.
	 */
	boolean BT_connect_to_device(String address) {
		if(mDevDetectMngr == null)
		{
			mDevDetectMngr = new CDeviceDetectionManager();
		}
		
		mBluetoothSocket = mDevDetectMngr.open_BT_Device(mContext, address);
		return BT_initStreams();
	}

    /**
     * Closes the current connection and stops the threads before binding the update service.
     */
    boolean updateBootloader(Context ctx) {
        stopCom(true);
        return startBootloaderUpdateService();
    }

    /**
     * Returns false if already bound or if binding fails. After a successful bind the service is
     * also started, so it keeps running apart from the binding.
     */
    private boolean startBootloaderUpdateService() {

        if (!mBound) {
            Intent intent = new Intent();
            intent.setClassName(mContext.getPackageName(), DfuUpdate_LabMateUpdaterService.class.getName());
            boolean ret = mContext.bindService(new Intent(mContext, DfuUpdate_LabMateUpdaterService.class), mConnection,
                    Context.BIND_IMPORTANT);
            if (ret) {
                mContext.startService(new Intent(mContext, DfuUpdate_LabMateUpdaterService.class));
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * On connect, registers with the service by sending message 100 with replyTo set to
     * mMessenger, so the service's replies reach handleMessage. On disconnect, the service
     * reference and the bound flag are cleared.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            mService = new Messenger(service);
            mBound = true;

            try {
                // register with the update service so it can reply to mMessenger
                Message msg = Message.obtain(null, 100);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    private Messenger mService = null;

    /**
     * Handles replies from the update service. 200 answers with message 101, which carries 1 and
     * the boot flavour's ordinal, and reports a start with 450. 103 answers with 104 and reports
     * success when arg1 is not 0. 102 reports arg1 as progress, and other codes are ignored.
     */
    @Override
    public void handleMessage(Message message) {
        Message msg;
        switch (message.what) {
            case 200:
                msg = Message.obtain(null, 101, 1, DfuUpdate_Protocol.bootFlavour.ordinal());
                try {
                    mService.send(msg);
                    sLoggerInterface.OnBootUpdateStarted(450);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 103:
                boolean result = true;
                if (message.arg1 == 0) result = false;
                msg = Message.obtain(null, 104);

                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                sLoggerInterface.OnBootUpdateFinished(result);
                break;
            case 102:
                int progress = message.arg1;
                sLoggerInterface.OnBootUpdateProgress(progress);
                break;
        }
    }

    /**
     * Same search without registering a trigger.
     */
    static int getRawValueFromSensorValue(float targetSensorValue, ConnectedSensorParameters sensorInfo, int channelNumber, float timeToPause) {
        return getRawValueFromSensorValue(targetSensorValue, sensorInfo, channelNumber, timeToPause, EnumTriggerMode.noTrigger);
    }

    /**
     * Finds the raw value whose converted reading is closest to the target by trying every raw
     * sample: 65536 for counters, 16384 for frequency and distance, 4096 otherwise. Ties keep the
     * lowest raw value, because only a strictly smaller difference replaces the result.
     */
    static int getRawValueFromSensorValue(float targetSensorValue, ConnectedSensorParameters sensorInfo, int channelNumber, float timeToPause, EnumTriggerMode triggerMode) {

        int result = 0;
        int numberOfRawSamples = 4096;

        switch (sensorInfo.getSensorType()) {
            case counter:
                numberOfRawSamples = 65536;
                break;
            case frequency:
            case distance:
                numberOfRawSamples = 16 * 1024;
                break;
        }

        CBlackBoxDataConverter dataConverter = CBlackBoxDataConverter.getInstance();
        ArrayList<LabmatesHandler.ExperimentResultSingleData> sensorAndChannel = new ArrayList<>(1);
        LabmatesHandler.ExperimentResultSingleData singleData = new LabmatesHandler.ExperimentResultSingleData(sensorInfo, channelNumber, false);
        sensorAndChannel.add(singleData);

        float minDeltaFromSensorValue = Float.MAX_VALUE;
        for (int rawSample = 0; rawSample < numberOfRawSamples; rawSample++) {

            // set raw for filter AND for UI
            dataConverter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData.getSubChannelNumber()][9] = rawSample;
            dataConverter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData.getSubChannelNumber()][10] = rawSample;

            dataConverter.convertSampledValuesToViews(sensorAndChannel, timeToPause, 0, false);

            float sensorValueFromConvertedRaw = dataConverter.m_SensorSubChannelsConvertedDataViews[singleData.getChannelNumber()][singleData.getSubChannelNumber()][singleData.getViewNumber()];

            float diffSensorValues = Math.abs(sensorValueFromConvertedRaw - targetSensorValue);

            if (diffSensorValues < minDeltaFromSensorValue) {
                minDeltaFromSensorValue = diffSensorValues;
                result = rawSample;
            }
        }


        // With a trigger mode, the target value is also registered as the trigger for this sensor
        // and channel.
        if (triggerMode != EnumTriggerMode.noTrigger) {
            CBlackBoxDataConverter.DataTrigger.setTrigger(sensorInfo.getUserSensorId(), channelNumber, targetSensorValue, triggerMode);
        }

        return result;
    }

    /**
     * Base entry of the command queue; the code is the queue key, so two parameter objects with
     * the same code cannot wait together.
     */
    static class CommandParameters
    {
        EnumCommandCodes commandCode;

        CommandParameters(EnumCommandCodes code)
        {
            commandCode = code;
        }

        @Override
        public String toString(){
            return commandCode.name();
        }
    }

    /**
     * Carries a firmware file's length and version for the bootloader info command.
     */
    static class CommandParameters_bootloader_info extends CommandParameters
    {
        private final double fileVersion;
        private final long m_FileLength;

        CommandParameters_bootloader_info(long iFileLength, double fw) {
            super(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_INFO);
            m_FileLength = iFileLength;
            fileVersion = fw;
        }

        long getFileLength() {
            return m_FileLength;
        }

        double getFileVersion() {
            return fileVersion;
        }
    }

    /**
     * One firmware data packet and its index; its acknowledgement drives the progress report in
     * handleSendCommandResult.
     */
    static class CommandParameters_bootloader_dataPacket extends CommandParameters
    {
        byte[] m_buffer;
        int currentPacketNumber;

        CommandParameters_bootloader_dataPacket(byte[] bytes, int packetNumber) {
            super(EnumCommandCodes.COMMAND_CODE_BOOTLOADER_FW_DATA_PACKET);
            m_buffer = bytes;
            currentPacketNumber = packetNumber;
        }
    }

    static class CommandParameters_LedSequence extends CommandParameters
    {
        private final byte mParticipatingLeds;
        private final LedSequence mRedSequence;
        private final LedSequence mGreenSequence;
        private final LedSequence mBlueSequence;

        /**
         * Any colour passed as null is replaced by the same fixed default sequence, so the getters
         * never return null.
         */
        CommandParameters_LedSequence(byte participatingLeds, LedSequence red, LedSequence green, LedSequence blue)
        {
            super(EnumCommandCodes.COMMAND_CODE_LED_SEQUENCE);
            if(red == null){
               red = new LedSequence((byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0);
            }
            if(green == null){
                green = new LedSequence((byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0);
            }
            if(blue == null){
                blue = new LedSequence((byte)0,(byte)0,(byte)0,(byte)1,(byte)0,(byte)0,(byte)0,(byte)0);
            }

            mParticipatingLeds = participatingLeds;
            mRedSequence = red;
            mGreenSequence = green;
            mBlueSequence = blue;
        }

        byte getParticipatingLeds() {
            return mParticipatingLeds;
        }

        LedSequence getRedSequence() {
            return mRedSequence;
        }

        LedSequence getGreenSequence() {
            return mGreenSequence;
        }

        LedSequence getBlueSequence() {
            return mBlueSequence;
        }
    }

    static class CommandParameters_Buzzer extends CommandParameters
    {
        private final byte mOnPeriod;
        private final byte mOffPeriod;
        private final byte mRepetitions;

        CommandParameters_Buzzer(byte onPeriod, byte offPeriod, byte repetitions){

            super(EnumCommandCodes.COMMAND_CODE_BUZZER);

            mOnPeriod = onPeriod;
            mOffPeriod = offPeriod;
            mRepetitions = repetitions;
        }

        byte getOnPeriod() {
            return mOnPeriod;
        }

        byte getOffPeriod() {
            return mOffPeriod;
        }

        byte getRepetitions() {
            return mRepetitions;
        }
    }

    static class CommandParameters_setSensorRange extends CommandParameters
    {
        final int sensorChannel;
        final short rangeId;

        /**
         * The four range settings are packed into rangeId by getRangeId.
         */
        CommandParameters_setSensorRange(int sensorChannel, int adcPrescaler, int preGain0, int preGain1, int preGain2)
        {
            super(EnumCommandCodes.COMMAND_CODE_SET_SENSOR_RANGE);
            this.sensorChannel = sensorChannel;
            this.rangeId = getRangeId(adcPrescaler, preGain0, preGain1, preGain2);
        }

    }

    /**
     * Packs four values into one number: the prescaler in bits 0–1 and the gains at shifts 2, 4
     * and 6. For example 1, 2, 0, 3 gives 1 + 8 + 0 + 192 = 201. The values are added, not masked,
     * so any value above 3 spills into the next field.
     */
    private static short getRangeId(int adcPrescaler, int preGain0, int preGain1, int preGain2) {

        return (short) (adcPrescaler + (preGain0 << 2) + (preGain1 << 4) + (preGain2 << 6));
    }

    /**
     * Sampling details for one sub-channel, with an optional filter and the connected sensor's
     * parameters.
     */
    static class SubChannelToSample {
        private ConnectedSensorParameters m_ConnectedSensorInfo;
        private ButterWorthFilterFactory.ButterWorthFilter m_filter;
        private final int m_ChannelNumber;
        private final int m_SubChannelNumber;
        private final int m_SensorType;

        SubChannelToSample(int channelNumber, int subChannelNumber, int sensorType){

            m_ChannelNumber = channelNumber;
            m_SubChannelNumber = subChannelNumber;
            m_SensorType = sensorType;
        }

        void setFilter(ButterWorthFilterFactory.ButterWorthFilter filter) {
            m_filter = filter;
        }

        // returns the value unchanged when no filter is set
        double filterData(double value) {
            if (m_filter == null) {
                return value;
            }
            return m_filter.filter(value);
        }

        int getChannelNumber() {
            return m_ChannelNumber;
        }

        int getSubChannelNumber() {
            return m_SubChannelNumber;
        }

        int getSensorType() {
            return m_SensorType;
        }

        void setConnectedSensorInfo(ConnectedSensorParameters connectedSensorInfo) {
            m_ConnectedSensorInfo = connectedSensorInfo;
        }

        ConnectedSensorParameters getConnectedSensorInfo() {
            return m_ConnectedSensorInfo;
        }
    }

    static class SensorToSample {
        final int sensorChannel;
        final int sensorType;
        final int bitwiseEnabledSubChannels;

        SensorToSample(int sensorChannel, int sensorType, int bitwiseEnabledSubChannels){

            this.sensorChannel = sensorChannel;
            this.sensorType = sensorType;
            this.bitwiseEnabledSubChannels = bitwiseEnabledSubChannels;
        }

        /**
         * Copies all three fields of another instance.
         */
        SensorToSample(SensorToSample sensorToSample){

            this(sensorToSample.sensorChannel, sensorToSample.sensorType, sensorToSample.bitwiseEnabledSubChannels);
        }

    }

    void initBeforeRunExperiment(EnumRunMode mode, boolean runByEinstein, short sampleExperimentId, int idOfExperimentCausedRun,
                                 ArrayList<LabmatesHandler.ExperimentResultSingleData> sensorsAndChannelsToAutoScaleTo){

        m_ProtocolHandler.initBeforeRunExperiment(mode, runByEinstein, sampleExperimentId, idOfExperimentCausedRun, sensorsAndChannelsToAutoScaleTo);
    }

    static void recycleDataPacketBuffers(ArrayList<float[]> buffersToRecycle) {
        CBlackBoxProtocol.recycleDataPacketBuffers(buffersToRecycle);
    }

    /**
     * Returns an empty string until a detection manager exists; otherwise the name comes from the
     * CSerialPort singleton.
     */
    String getBluetoothDeviceName(){
        if(mDevDetectMngr == null){
            return "";
        }
        return CSerialPort.getInstance().getBluetoothDeviceName();
    }

    void addMessageToCallbackerThread(ThreadCallbackerMessage message){

        m_ProtocolHandler.addMessageToCallbackerThread(message);
    }

    /**
     * Releases the detection and BLE managers and cleans and nulls the cyclic buffer. Threads
     * still running then meet a null buffer: ConnectedThread stops, ProcessResponseThread cancels
     * itself, and BLE bytes are dropped.
     */
    void clean() {

        if(mDevDetectMngr != null){
            mDevDetectMngr.releaseInstance();
            mDevDetectMngr = null;
        }

        if (mBleSupportManager != null) {
            mBleSupportManager.releaseInstance();
            mBleSupportManager = null;
        }

        if(m_CyclicBuffer != null){
            m_CyclicBuffer.clean();
            m_CyclicBuffer = null;
        }
    }

    @Override
    public void onDfuProgramLoaded(int packetCount) {
        Log.d("__UPGRADE__","__MILAB__  --- [ CLABMATEMANAGER ] <onDfuProgramLoaded> <<<<<<<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>>>> onDfuProgramLoaded()");
        sLoggerInterface.OnFirmwareUpdateStarted(packetCount);
        m_ProtocolHandler.sendCallBack_firmwareUpdateStarted(packetCount);
    }

    @Override
    public void onDfuProgramProgress(int progress) {
        sLoggerInterface.OnFirmwareUpdateProgress(progress);
        m_ProtocolHandler.sendCallBack_firmwareUpdateProgress(progress);
    }

    @Override
    public void onDfuProgramEnded(EnumDfuResult result) {
        boolean isSuccess = result == EnumDfuResult.eCompletedOk ? true : false;
        mDfuUpdateManager = null;
        sLoggerInterface.OnFirmwareUpdateFinished(isSuccess);
        m_ProtocolHandler.sendCallBack_firmwareUpdateFinished(isSuccess);
        LabmateConnectionManager.isNeedUpdateFirmware = false;
        LabmatesHandler.getInstance().reconnect(true, true);
    }

    /**
     * Sleeps on semaphore_newDataArrived. On each wake it calls the protocol handler for as long
     * as the buffer holds at least as many bytes as the handler's next read needs, so a partial
     * message waits for more data.
     */
    private class ProcessResponseThread extends Thread{

        boolean b_keepRunning = true;

        @Override
        public void run() {

            setPriority(Thread.MAX_PRIORITY);
            setName("ProcessResponseThread");

            while(b_keepRunning){

                try {
                    semaphore_newDataArrived.acquire();
                    // cancel() releases the semaphore, so the wake-up that follows a cancel ends
                    // the thread here.
                    if(!b_keepRunning)
                        return; // notify  might be sent in order to cancel waiting.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                try{
                    // check if buffer was cleared than all existing read buffers are not relevant
                    if(m_CyclicBuffer.isBufferClearedSinceLastCheck(true)){
                        // After a clear, for example by the STOP command, the state machine starts
                        // over, since any partly parsed message is gone.
                        m_ProtocolHandler.restartProtocolStateMachine();
                    }

                    while(m_ProtocolHandler.getNextReadDataLength() <= m_CyclicBuffer.getTotalBytesInBuffer() &&
                            b_keepRunning == true){

                                m_ProtocolHandler.dataRecievedHandler(m_CyclicBuffer);
                            }
                }catch(NullPointerException e){
                    // A null buffer after clean() ends the thread.
                    e.printStackTrace();
                    cancel();
                }
            }
        }

        void cancel(){
            b_keepRunning = false;
            semaphore_newDataArrived.release();
        }
    }

    /**
     * Reads from Bluetooth or USB into a local array, copies the bytes into the cyclic buffer and
     * wakes the parser. For BLE it reads nothing, as BLE bytes arrive in onBleReceivedBytes. Fatal
     * failures end the loop, and the buffered stream is then closed.
     */
    private class ConnectedThread extends Thread {
        boolean b_keepRunning = true;

        @Override
        public void run() {

            setPriority(Thread.MAX_PRIORITY);
            setName("ConnectedThread");

            EnumCommFailedReason failure = EnumCommFailedReason.COMM_OK;

            // The chunk size is copied once; a later setInputStreamBufferSize does not change this
            // thread's array.
            final int readBufferSize = m_BtInputStreamBufferSize;
            byte[] serialListenerBuffer = new byte[readBufferSize];
            int numBytes = 0;

            while(b_keepRunning){

                switch(mConnectionType){

                    case eConnectedWithBle:
                        break;

                    case eConnectedWithBlueTooth:
                        try {
                            // Any read exception, including one from a closed stream, marks the
                            // buffer invalid, which ends the thread.
                            numBytes = mBufInputStream.read(serialListenerBuffer, 0, readBufferSize);

                        } catch (Exception e) {
                            failure = EnumCommFailedReason.COMM_FAILED_BUFFER_INVALID;
                        }break;

                    case eConnectedWithUsb:

                        if(Build.VERSION.SDK_INT >= 12){

                            try{
                                // when experiment is running we wait 1.5 seconds for data
                                if(m_ProtocolHandler.getIsExpRunning()){
                                    // While an experiment runs, reads wait up to
                                    // USB_READ_TIMEOUT_EXP_RUNNING (1500 ms) whatever the sample
                                    // interval; otherwise they wait 500 ms.
                                    if(m_ProtocolHandler.currentExp_TimeUntilNextSampleInSec >= 10){
                                        // Times out after 1.5 seconds
                                        numBytes = mUsbConnection.bulkTransfer(endpoint_read, serialListenerBuffer, readBufferSize,
                                                USB_READ_TIMEOUT_EXP_RUNNING);
                                    }
                                    else{
                                        // Times out after 1.5 seconds
                                        numBytes = mUsbConnection.bulkTransfer(endpoint_read, serialListenerBuffer, readBufferSize,
                                                USB_READ_TIMEOUT_EXP_RUNNING);
                                    }
                                }
                                else{
                                    // Times out after 500 milli seconds - used for handshake for example
                                    numBytes = mUsbConnection.bulkTransfer(endpoint_read, serialListenerBuffer, readBufferSize,
                                            USB_READ_TIMEOUT_EXP_NOT_RUNNING);
                                }

                            }catch(NullPointerException e){
                                numBytes = 0; // the USB connection was released meanwhile
                                e.printStackTrace();
                            }

                        }
                        else{
                            failure = EnumCommFailedReason.COMM_FAILED_INSUFFICIENT_API_LEVEL;
                        }break;

                    // With no connection, the pass reports connection loss, which then ends the
                    // loop.
                    case eConnectedWithNone:
                        failure = EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS;
                        break;

                    default:
                        failure = EnumCommFailedReason.COMM_FAILED_UNKNOWN_CONNECTION_TYPE;
                }

                // bytes written to the cyclic buffer are then parsed by the ProcessResponseThread
                if (failure == EnumCommFailedReason.COMM_OK){
                    // bulkTransfer returns a negative count on error or timeout, and such values
                    // are skipped like 0.
                    if (numBytes > 0) {
                        try {
                            failure = m_CyclicBuffer.writeData(numBytes, serialListenerBuffer);
                        } catch (NullPointerException e) {
                            b_keepRunning = false;
                            continue;
                        }
                        //If buffer is empty, call background thread to parse data
                        if (semaphore_newDataArrived.availablePermits() == 0) {
                            // Released only when no permit waits, so this path never lets the
                            // count grow above 1.
                            semaphore_newDataArrived.release();
                        }
                    }
                } else if(b_keepRunning){
					Log.e("ConnectedThread", "calling onComFailed() - reason: " + failure);
			
					// Every failure is reported; only connection loss, an invalid buffer and an
					// unknown type end the loop.
					m_ProtocolHandler.onComFailed(failure);

                    switch (failure) {

                        case COMM_FAILED_CONNECTION_LOSS:
                        case COMM_FAILED_BUFFER_INVALID:
                        case COMM_FAILED_UNKNOWN_CONNECTION_TYPE:
                            Log.e("ConnectedThread", "Closing the thread due to fatal comm error");
                            b_keepRunning = false;
                            break;

                        default:
                            break;
                    }
                }
            }

            // The buffered stream is closed and cleared when the loop ends, so a new Bluetooth
            // connection needs BT_initStreams again.
            if (mBufInputStream != null) {
                try {
                    mBufInputStream.close();
                    mBufInputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Writes the whole array only if the socket is connected; returns false when it is not
         * connected or on IOException.
         */
        boolean BT_write(byte[] bytes){

            if (mBluetoothSocket.isConnected()) {
                try {
                    mOutputStream.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Tries the bulk transfer up to three times, stopping at the first non-negative result,
         * and succeeds only if all bytes went out. A missing connection or serial sets the type to
         * none, so the failure is reported as connection loss and the reader thread then stops.
         */
        boolean USB_write(byte[] bytes){

            if(mUsbConnection != null && mUsbConnection.getSerial() != null){

                int trial;
                int result = -1;
                for(trial = 0; trial < 3; trial++){
                    try{
                        result = mUsbConnection.bulkTransfer(endpoint_write, bytes, bytes.length, USB_WRITE_TIMEOUT);
                    }catch(NullPointerException e){
                        return false; // mUsbConnection was null, need to reconnect at the worst case
                    }

                    if(result >= 0){
                        break;
                    }
                }
                return result == bytes.length;
            }
            else {
                setConnectionType(EnumConnectionType.eConnectedWithNone); // This make sure that the above exception that may be thrown from bulkTransfer()'s NPE block won't be thrown again
                return false;
            }
        }

        /**
         * Clears the loop flag and interrupts; the loop ends once the current read returns.
         */
        void cancel(){
            b_keepRunning = false;
            interrupt();
        }

    }
    
    /**
     * Read and write timeouts in milliseconds for bulkTransfer.
     */
    private static final int USB_READ_TIMEOUT_EXP_RUNNING 	 = 1500;
    private static final int USB_READ_TIMEOUT_EXP_NOT_RUNNING = 500;
    private static final int USB_WRITE_TIMEOUT  = 1000;
    
}
