/*
 * Connects the app to a data logger, over USB on tablets where LabmatesHandler.isEinsteinTablet()
 * is true and over Bluetooth or BLE otherwise. On the USB path, the logger is first reset through
 * GPIO or /proc writes chosen by tablet type. The device is then looked up by vendor and product
 * ID, and permission is requested through a broadcast PendingIntent. The inner receiver later
 * opens the device, claims interface 1 and starts communication through CLabMateManager, reporting
 * results to CLabmateLogger, LabmatesHandler and mHandler. Static state (mUsbManager, sContext,
 * isNeedUpdateFirmware) is shared by the static helpers, so an instance must be constructed before
 * getDeviceType or the reset helpers are used.
 */
package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*package*/
class LabmateConnectionManager implements I_ConnectedBleCallbacks {
    private static final String TAG = LabmateConnectionManager.class.getName();
    /**
     * A USB device counts as the logger only when it has this vendor ID and one of the two product
     * IDs below. The DFU product ID makes connectToUsbLogger mark the device as being in DFU mode.
     */
    private static final int INTERNAL_LOGGER_VID = 0x483;
    private static final int INTERNAL_LOGGER_PID = 0x5740;
    private static final int INTERNAL_LOGGER_PID_IN_DFU = 0xDF11;
    /**
     * pollForLabmateDeviceOnUsb turns these into 2500 / 100 + 1 = 26 list checks, with a 100 ms
     * sleep after each miss, so a missing device costs about 2.6 s.
     */
    private static final int USB_DISCOVERY_TOTAL_DETECTION_TIME_MILLIS = 2500;
    private static final int USB_DISCOVERY_ITERATION_DELAY_MILLIS = 100;
    private static final int DEVICE_NOT_FOUND_ON_LIST = -1;
    static final int USB_START_DETECTION_TIME_MILLIS = 2500;

    /**
     * checkFourierLoggerPermission compares the tablet serial against these entries with an exact,
     * case-sensitive match; any hit stores the permission as denied.
     */
    private static final ArrayList<String> loggerDevicesBlackList = new ArrayList<String>() {
        private static final long serialVersionUID = 1L;

        {
            add("T201801526");
            add("T200402079");
            add("T201801526");
            add("T200402076");
        }
    };

    /**
     * Global flag that updateFirmware sets before a DFU burn, and this class only ever sets it to
     * true. While it is true: resetInnerLogger does nothing, no USB permission is requested,
     * permission broadcasts are ignored, a detach is not reported as connection loss, and the
     * goodbye step sends a shutdown command instead.
     */
    public static boolean isNeedUpdateFirmware = false;

    /**
     * The same action string is used for the permission PendingIntent and for the receiver's
     * filter, so both must stay identical or the permission reply is never delivered.
     */
    static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Static and overwritten by each constructor call. getDeviceType dereferences it without a
     * null check, so it throws if called before any instance exists.
     */
    private static UsbManager mUsbManager = null;

    private CLabMateManager mLabMateManager;

    private CLabmateLogger mLabMateLogger;

    private UsbDeviceConnection mUsbConnection;
    /**
     * Becomes true only after communication starts over USB, Bluetooth or BLE, or, in DFU mode, as
     * soon as the USB interface is claimed. sendCommandToLabmate and the detach handling both gate
     * on it.
     */
    private boolean mIsConnected = false;

    /**
     * Set when a USB permission request is about to be sent, and cleared by a new device search, a
     * Bluetooth connect or a BLE connect. While it is true, the automatic fallback in
     * onBleDevicesDiscovered does not start another USB attempt.
     */
    private boolean mIsWaitingUsbPermission = false;

    /**
     * Set by startInternalSensorsExperiment and cleared by every sendCommandToLabmate call,
     * whether or not the command is actually sent.
     */
    private boolean mIsRunningOnlyInternalSensors = false;
    private boolean isDeviceOnDfuMode = false;
    /**
     * Assigned by connectToUsbLogger. The receiver register and unregister methods read it, so
     * they depend on that call having happened; unRegsiterUsbReceiver swallows the failure when it
     * is still null.
     */
    Context mContext;

    /**
     * Stays null when BleSupportManager construction throws. initLabMate then reports that BLE is
     * not in use.
     */
    private BleSupportManager mBleSupportManager = null;
    Handler mHandler;
    /**
     * A single receiver instance serves the permission, attach and detach actions, so one
     * unregister call removes all three.
     */
    private BroadCastReciver_UsbDeviceOpenPermission mUsbReceiver = new BroadCastReciver_UsbDeviceOpenPermission();

    /**
     * Read and cleared by onBleDevicesDiscovered when a scan returns no names, which makes the
     * USB/Bluetooth fallback run at most once per setting.
     */
    private boolean mConnectToLabmateAutomatically = false;
    /**
     * Static copy of the context, so the static GPIO reset helpers and the automatic fallback
     * connection can work without an instance context.
     */
    private static Context sContext;

    /**
     * Builds the logger before the manager because the manager needs the logger, then gives the
     * logger its back-reference to the manager. A failure to create BLE support is swallowed, and
     * the manager simply gets no BLE support.
     */
    LabmateConnectionManager(Context context, Handler handle) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        sContext = context;
        mLabMateLogger = new CLabmateLogger(handle);
        mLabMateManager = new CLabMateManager(mLabMateLogger, context);
        mLabMateLogger.setLabmateManager(mLabMateManager);
        mHandler = handle;
        try {
            mBleSupportManager = new BleSupportManager(context, this);
        } catch (Exception e) {
            mBleSupportManager = null;
        }
        if (mBleSupportManager != null)
            mLabMateManager.setBleSupportManager(mBleSupportManager);
    }

    /**
     * Classifies the tablet from the attached logger: a USB product name of "einsteinT3" wins,
     * otherwise Build.MODEL decides, and the last matching device in the list sets the result. If
     * nothing matches or the result is non-Einstein, it pulses the reset with resetInternalLogger
     * and scans again, then with resetInternalLogger3 and scans a third time. Example: no logger
     * is listed at first, and after the first reset one appears named "einsteinT3"; the result is
     * eEinstein_T_3 and the third scan is skipped.
     */
    public static EnumDeviceType getDeviceType() {

        EnumDeviceType currentDeviceType = EnumDeviceType.eNotSet;
        ArrayList<UsbDevice> list = new ArrayList<>(mUsbManager.getDeviceList().values());
        for (UsbDevice device : list) {
            int pid = device.getProductId();
            if ((device.getVendorId() == INTERNAL_LOGGER_VID) && ((pid == INTERNAL_LOGGER_PID) || (pid == INTERNAL_LOGGER_PID_IN_DFU))) {
                if (device.getProductName().compareTo("einsteinT3") == 0) {
                    currentDeviceType = EnumDeviceType.eEinstein_T_3;
                } else if (Build.MODEL.equalsIgnoreCase("Einstein")) {
                    currentDeviceType = EnumDeviceType.eEinstein1;
                } else if (Build.MODEL.equalsIgnoreCase("SMT32 Com port") || Build.MODEL.equalsIgnoreCase("Einstein2")) {
                    currentDeviceType = EnumDeviceType.eEinstein_2;
                } else if (Build.MODEL.equalsIgnoreCase("einsteinT2")) {
                    currentDeviceType = EnumDeviceType.eEinstein_T_2;
                } else if (Build.MODEL.equalsIgnoreCase("einsteinT3")) {
                    currentDeviceType = EnumDeviceType.eEinstein_T_3;
                } else {
                    currentDeviceType = EnumDeviceType.eNonEinstein;
                }
            }
        }

        // A reset can make a logger enumerate that was not listed, so the device list is fetched
        // again after each reset rather than reused.
        if (currentDeviceType == EnumDeviceType.eNotSet || currentDeviceType == EnumDeviceType.eNonEinstein) {
            resetInternalLogger();
            list = new ArrayList<>(mUsbManager.getDeviceList().values());
            for (UsbDevice device : list) {
                int pid = device.getProductId();
                if ((device.getVendorId() == INTERNAL_LOGGER_VID) && ((pid == INTERNAL_LOGGER_PID) || (pid == INTERNAL_LOGGER_PID_IN_DFU))) {
                    if (device.getProductName().compareTo("einsteinT3") == 0) {
                        currentDeviceType = EnumDeviceType.eEinstein_T_3;
                    } else if (Build.MODEL.equalsIgnoreCase("Einstein")) {
                        currentDeviceType = EnumDeviceType.eEinstein1;
                    } else if (Build.MODEL.equalsIgnoreCase("Einstein2")) {
                        currentDeviceType = EnumDeviceType.eEinstein_2;
                    } else if (Build.MODEL.equalsIgnoreCase("einsteinT2")) {
                        currentDeviceType = EnumDeviceType.eEinstein_T_2;
                    } else if (Build.MODEL.equalsIgnoreCase("einsteinT3")) {
                        currentDeviceType = EnumDeviceType.eEinstein_T_3;
                    } else {
                        currentDeviceType = EnumDeviceType.eNonEinstein;
                    }
                }
            }
        }

        if (currentDeviceType == EnumDeviceType.eNotSet || currentDeviceType == EnumDeviceType.eNonEinstein) {
            resetInternalLogger3();
            list = new ArrayList<>(mUsbManager.getDeviceList().values());
            for (UsbDevice device : list) {
                int pid = device.getProductId();
                if ((device.getVendorId() == INTERNAL_LOGGER_VID) && ((pid == INTERNAL_LOGGER_PID) || (pid == INTERNAL_LOGGER_PID_IN_DFU))) {
                    if (device.getProductName().compareTo("einsteinT3") == 0) {
                        currentDeviceType = EnumDeviceType.eEinstein_T_3;
                    } else if (Build.MODEL.equalsIgnoreCase("Einstein")) {
                        currentDeviceType = EnumDeviceType.eEinstein1;
                    } else if (Build.MODEL.equalsIgnoreCase("Einstein2")) {
                        currentDeviceType = EnumDeviceType.eEinstein_2;
                    } else if (Build.MODEL.equalsIgnoreCase("einsteinT2")) {
                        currentDeviceType = EnumDeviceType.eEinstein_T_2;
                    } else if (Build.MODEL.equalsIgnoreCase("einsteinT3")) {
                        currentDeviceType = EnumDeviceType.eEinstein_T_3;
                    } else {
                        currentDeviceType = EnumDeviceType.eNonEinstein;
                    }
                }
            }
        }

        return currentDeviceType;
    }

    void disconnect() {
        mIsConnected = false;
        LabmatesHandler.setIsExperimentRunning(false);
        sendGoodbyeCommandToLabmate();
        // The line below cuts logger power only on first-generation tablets, and not while a boot
        // or firmware update test is running.
        mLabMateManager.stopCom(true);
        if (!LabmatesHandler.m_IsTestingUpdateBootAndFwProcess) {
            if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein1) {
                LabmateConnectionManager.set_internal_logger_power_status(false);
            }
        }
    }


    /**
     * The return value says whether BLE should be used, not whether a connection exists, except
     * that a missing USB logger returns false. On the USB path only the permission request is sent
     * here; the device is opened later in the receiver. The Bluetooth path connects synchronously.
     */
    boolean initLabMate(Context context, boolean isForCollection, boolean withBle) {
        withBle = withBle && mBleSupportManager != null;
        Log.d("__WAKEUP__", "<LabmateConnectionManager>: initLabMate .........");
        if (LabmatesHandler.isEinsteinTablet()) {
            Log.d("__WAKEUP__", "<LabmateConnectionManager>: LabmatesHandler.isEinsteinTablet() .........");
            // connectToUsbLogger returns as soon as permission is requested, so
            // onLoggerConnectionFinished fires before the permission answer arrives.
            if (connectToUsbLogger(context, isForCollection) != null) {
                if (LabmatesHandler.getInstance() != null) {
                    LabmatesHandler.getInstance().onLoggerConnectionFinished();
                }
            } else {
                return false;
            }
        } else {
            mIsConnected = connectToLabMateBT(null);
            if (mIsConnected) {
                LabmatesHandler.getInstance().onLoggerConnectionFinished();
            }
        }

        return withBle;
    }

    /**
     * Configure the logger to connect with usb.
     *
     * @param context         Context
     * @param isForCollection boolean
     * @return UsbDevice
     */
    protected UsbDevice connectToUsbLogger(Context context, boolean isForCollection) {
        // Stored first because registering and unregistering the receiver below both go through
        // mContext.
        mContext = context;

        // This reset runs unconditionally; findLabmateUSBDevice may reset a second time if the
        // logger is still not listed.
        resetInnerLogger();
        UsbDevice device = findLabmateUSBDevice();
        if (device != null) {
            // The DFU flag recorded here later makes setUSBLabMateDevice mark the link as
            // connected without starting communication.
            setDeviceOnDfuMode(device.getProductId() == INTERNAL_LOGGER_PID_IN_DFU);
            mIsWaitingUsbPermission = true;
            // Unregistering first keeps the single receiver from being registered twice. If it was
            // not registered, the resulting exception is swallowed.
            unRegsiterUsbReceiver();
            registerUSBDevicePermissionReciver();
            askPermissionForUSBDevice(context, device);
            Log.d("__UPGRADE__", "device != null");
        }

        return device;
    }


    /**
     * The blacklist is checked only on T3 tablets or over a BLE connection; every other case
     * stores and returns true. Example: on a T3 tablet whose serial equals a listed entry, false
     * is stored in the "milab" preferences and returned. Otherwise true is stored.
     */
    static boolean checkFourierLoggerPermission() {

        boolean rv = true;

        if (LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3 ||
                LabmatesHandler.getInstance().getConnectionType() == EnumConnectionType.eConnectedWithBle) {

            String serialNumber;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                serialNumber = Build.SERIAL;

            } else {
                serialNumber = Build.getSerial();

            }

            for (String it : loggerDevicesBlackList) {
                if (serialNumber.compareTo(it) == 0) {
                    setFourierLoggerPermission(false);
                    rv = false;
                    break;
                }
            }

        }

        if (rv)
            setFourierLoggerPermission(true);

        return rv;

    }

    /**
     * commit() writes synchronously, so a getFourierLoggerPermission call that follows sees the
     * new value. The key is read under the same spelling.
     */
    static void setFourierLoggerPermission(boolean enable) {
        SharedPreferences sharedPreferences = LabmatesHandler.getInstance().getApplicationContext().getSharedPreferences("milab", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editing = sharedPreferences.edit();
        editing.putBoolean("FrourierPermissionGranted", enable);
        editing.commit();
    }

    /**
     * isGranted - means either Labmate allowed access to the application, or no connection was established.
     *
     * @return
     */
    static boolean getFourierLoggerPermission() {
        // Defaults to true when nothing has been stored yet, which matches the javadoc's "no
        // connection was established" case.
        boolean isGranted = true;
        SharedPreferences sharedPreferences = LabmatesHandler.getInstance().getApplicationContext().getSharedPreferences("milab", Context.MODE_PRIVATE);
        isGranted = sharedPreferences.getBoolean("FrourierPermissionGranted", true);
        return isGranted;
    }


    void setLoggerConnectionListener(ConnectionInitLogic listener) {
        mLabMateLogger.setLoggerConnectionListener(listener);

    }

    void setLoggerEventsListener(I_LabMateLogger listener) {
        mLabMateLogger.setLoggerEventsListener(listener);

    }

    void registerLoggerHandler(Handler handler) {
        mLabMateLogger.registerLoggerHandler(handler);

    }

    boolean getIsConncted() {
        return mIsConnected;
    }

    void notifyComFailed(EnumCommFailedReason error) {
        mLabMateLogger.onComFailed(error);
    }

    void notifyDeviceInDfuMode(UsbDeviceConnection connection) {
        mLabMateLogger.notifyDeviceInDfuMode(connection);
    }

    void setMessageHandler(Handler handler) {
        mHandler = handler;
    }

    Handler getMessageHandler() {
        return mHandler;
    }

    UsbDeviceConnection getUsbConnection() {
        return mUsbConnection;
    }


    /**
     * Goes through sendCommandToLabmate, so the handshake is dropped and false is discarded when
     * no connection exists.
     */
    void sendHandShake() {
        CLabMateManager.CommandParameters params = new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_HAND_SHAKE);
        sendCommandToLabmate(params);
    }


    boolean getIsRunningOnlyInternalSensors() {
        return mIsRunningOnlyInternalSensors;
    }

    boolean sendCommandToLabmate(CLabMateManager.CommandParameters params) {
        // Cleared before the connection check, so any command attempt ends internal-sensors-only
        // mode even if nothing is sent.
        mIsRunningOnlyInternalSensors = false;
        if (mLabMateManager != null && mIsConnected)
            return mLabMateManager.SendCmd(params);
        else
            return false;

    }

    /**
     * Unlike sendCommandToLabmate, this skips the mIsConnected check and leaves the
     * internal-sensors flag untouched.
     */
    boolean sendLockCommand(CLabMateManager.CommandParameters params) {
        if (mLabMateManager != null) {
            return mLabMateManager.SendCmd(params);
        } else
            return false;
    }

    /**
     * The logger is installed as the sink before the timer starts, so the first sample already has
     * a receiver.
     */
    void startInternalSensorsExperiment(float freqInHz, int duration) {
        CInternalSensors.getInstance().setInternalSensorsInterface(mLabMateLogger);
        CInternalSensors.getInstance().startInternalSensorsTimer(freqInHz, duration);
        mIsRunningOnlyInternalSensors = true;
    }

    /**
     * Disconnects the logger and starts a DFU burn that erases it.
     *
     * @return result of the DFU burn start
     */
    int eraseLogger() {
        // The receiver is removed and the connection type forced to USB before disconnecting, so
        // the DFU burn runs over USB and later detach or permission broadcasts are not handled
        // here.
        unRegsiterUsbReceiver();
        mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithUsb);
        LabmatesHandler.getInstance().disconnectLabMate();
        return mLabMateManager.startDFUBurn(true);
    }

    /**
     * Same sequence as eraseLogger, but passes false to startDFUBurn.
     */
    int rinacseLogger() {
        unRegsiterUsbReceiver();
        mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithUsb);
        LabmatesHandler.getInstance().disconnectLabMate();
        return mLabMateManager.startDFUBurn(false);
    }


    /**
     * Result codes: on first-generation tablets the manager's own updateFirmware result is
     * returned; on Einstein 2, T2 and T3 a DFU burn starts once, and any later call returns 1
     * while isNeedUpdateFirmware stays true; on any other type the result is -7. Example: a first
     * call on T3 sets the flag, disconnects and returns startDFUBurn(false); a second call returns
     * 1.
     */
    int updateFirmware(boolean isForCollection) {
        int rv;
        switch (LabmatesHandler.getTabletType()) {
            case eEinstein1:
                rv = mLabMateManager.updateFirmware();
                break;
            case eEinstein_2:
            case eEinstein_T_2:
            case eEinstein_T_3:
                if (isNeedUpdateFirmware) {
                    rv = 1;
                } else {
                    Log.d("__WAKEUP__", "updateFirmware !!! ................. isNeedUpdateFirmware = " + isNeedUpdateFirmware);
                    // The flag is set before disconnecting so that the goodbye step sends the
                    // shutdown command and the receiver ignores the following broadcasts.
                    isNeedUpdateFirmware = true;
                    unRegsiterUsbReceiver();
                    mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithUsb);
                    LabmatesHandler.getInstance().disconnectLabMate();
                    rv = mLabMateManager.startDFUBurn(false);
                }
                break;
            default:
                rv = -7;
                break;
        }
        return rv;
    }

    int updateFirmware_autoDFU(boolean autoDFU) {
        return mLabMateManager.updateFirmware_autoDFU(autoDFU);
    }

    void updateBootloader(Context context) {
        mLabMateManager.updateBootloader(context);
    }

    boolean isDeviceOnDfuMode() {
        return isDeviceOnDfuMode;
    }

    /**
     * Picks the reset method by tablet type: a power cycle followed by a reset-line toggle on
     * first-generation tablets, and a GPIO pulse on the others. It returns false during a pending
     * firmware update or for unknown types, which makes findLabmateUSBDevice skip polling.
     */
    static boolean resetInnerLogger() {
        Log.d("__WAKEUP__", "<LabmateConnectionManager>:\t[ resetInnerLogger ......................................................... ]  ");
        if (LabmateConnectionManager.isNeedUpdateFirmware) {
            return false;
        }
        switch (LabmatesHandler.getTabletType()) {
            case eEinstein1:
                if (wakeup_togglePowerStatus()) {
                    return toggleResetStatus();
                } else {
                    return false;
                }

            case eEinstein_2:
            case eEinstein_T_2:
                return resetInternalLogger();
            case eEinstein_T_3:
                return resetInternalLogger3();
            default:
                return false;
        }
    }

    /**
     * Holds GPIO2 high and drives GPIO1 low for one second before raising it. A null manager
     * causes an exception that is caught and reported as false.
     */
    private static boolean enterDfuMode3() {

        try {

            GPIOManager gpioManager = GPIOManager.getInstance(sContext);

            gpioManager.setGpio2(1);
            gpioManager.setGpio1(0);
            SystemClock.sleep(1000);
            gpioManager.setGpio1(1);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Drives the same GPIO sequence as resetInternalLogger3, but catches only Exception and not
     * other Throwables.
     */
    private static boolean enterDfuMode() {

        try {

            GPIOManager gpioManager = GPIOManager.getInstance(sContext);
            if (gpioManager == null) {
                return false;
            }

            gpioManager.setGpio2(0);
            gpioManager.setGpio1(0);
            SystemClock.sleep(10);
            gpioManager.setGpio1(1);
            SystemClock.sleep(1000);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Sets GPIO2 and GPIO1 low, raises GPIO1 after 10 ms, then waits one second for the logger to
     * enumerate. Errors as well as exceptions are turned into false.
     */
    public static boolean resetInternalLogger3() {

        try {

            GPIOManager gpioManager = GPIOManager.getInstance(sContext);
            if (gpioManager == null) {
                return false;
            }

            gpioManager.setGpio2(0);
            gpioManager.setGpio1(0);
            SystemClock.sleep(10);
            gpioManager.setGpio1(1);
            SystemClock.sleep(1000);
            Log.d("__WAKEUP__", "resetInternalLogger3 !!! ................................................................");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Sets GPIO2 low, then moves GPIO1 low, high and low with 10 ms gaps, ending low, and waits
     * one second. This sequence differs from resetInternalLogger3, which ends with GPIO1 high.
     */
    private static boolean resetInternalLogger() {

        try {

            GPIOManager gpioManager = GPIOManager.getInstance(sContext);
            if (gpioManager == null) {
                return false;
            }

            gpioManager.setGpio2(0);
            SystemClock.sleep(10);
            gpioManager.setGpio1(0);
            SystemClock.sleep(10);
            gpioManager.setGpio1(1);
            SystemClock.sleep(10);
            gpioManager.setGpio1(0);
            SystemClock.sleep(1000);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Each /proc write must succeed before the next step runs; a missing file or a failed write
     * stops the cycle early and returns false.
     */
    private static boolean wakeup_togglePowerStatus() {
        // Power cycle internal logger
        if (!set_internal_logger_power_status(false)) {
            return false;
        }
        SystemClock.sleep(30);
        if (!set_internal_logger_power_status(true)) {
            return false;
        }
        SystemClock.sleep(30);

        return true;
    }

    /**
     * After the reset line is released, the one-second wait gives the logger time to start before
     * the USB list is polled.
     */
    private static boolean toggleResetStatus() {
        // Toggle the reset line of the internal logger
        if (!set_internal_logger_reset_status(true)) {
            return false;
        }
        SystemClock.sleep(30);
        if (!set_internal_logger_reset_status(false)) {
            return false;
        }
        SystemClock.sleep(1000);

        return true;
    }

    public void setConnectionType(EnumConnectionType connectionType) {
        mLabMateManager.setConnectionType(connectionType);
    }


    /**
     * This function finds the USB device of the labmate's internal logger.<p>
     * <p>
     * If it is not listed, the logger is reset and the device list is polled again.
     *
     * @return UsbDevice attached to the tablet
     */
    private UsbDevice findLabmateUSBDevice() {
        mIsWaitingUsbPermission = false;
        Log.d("__WAKEUP__", "findLabmateUSBDevice ................");
        if (mUsbManager == null) { // USB service is not available
            return null;
        }
        List<UsbDevice> list = new ArrayList<>(mUsbManager.getDeviceList().values());

        int listedDeviceIndex = usbDeviceIndexOnList(list);

        // Because of the short-circuit, no reset happens when the logger is already listed. When
        // resetInnerLogger returns false, polling is skipped and the missing index stands.
        if (listedDeviceIndex == DEVICE_NOT_FOUND_ON_LIST && resetInnerLogger()) {
            listedDeviceIndex = pollForLabmateDeviceOnUsb(USB_DISCOVERY_TOTAL_DETECTION_TIME_MILLIS, USB_DISCOVERY_ITERATION_DELAY_MILLIS);
            list = new ArrayList<>(mUsbManager.getDeviceList().values());
        }


        UsbDevice ret = null;
        if (listedDeviceIndex >= 0 &&
                listedDeviceIndex < list.size()) {
            ret = list.get(listedDeviceIndex);
        }

        return ret;
    }


    /**
     * Probes {@link #mUsbManager} for LabMate device. <br/>
     * Returns position of the LabMate in the devices list or {@link #DEVICE_NOT_FOUND_ON_LIST}
     *
     * @param totalDetectionTimeMillis duration of polling in ms
     * @param delayMillis              duration of sleep between polls in ms
     * @return <code>int</code> index of the LabMate in devices list or {@link #DEVICE_NOT_FOUND_ON_LIST}
     */
    private int pollForLabmateDeviceOnUsb(final int totalDetectionTimeMillis, final int delayMillis) {
        // Example: 2500 / 100 + 1 = 26 iterations. The extra iteration gives a check after the
        // last sleep, so the full 2.5 s window is covered.
        int numOfIterations = totalDetectionTimeMillis / delayMillis + 1;

        int res = DEVICE_NOT_FOUND_ON_LIST;
        for (int i = 0; i < numOfIterations; i++) {
            List<UsbDevice> list = new ArrayList<>(mUsbManager.getDeviceList().values());

            if ((res = usbDeviceIndexOnList(list)) != DEVICE_NOT_FOUND_ON_LIST) {
                break;
            }

            SystemClock.sleep(delayMillis);
        }
        return res;
    }

    private void askPermissionForUSBDevice(Context context, UsbDevice device) {
        // No request is made during a pending firmware update, so no permission broadcast arrives
        // in that state.
        if (!isNeedUpdateFirmware) {

            Intent mIntent = new Intent(ACTION_USB_PERMISSION);
            mIntent.setPackage(context.getPackageName());
            // The receiver checks this extra against its own package name and treats any other
            // value as a forced exit.
            mIntent.putExtra("whoAmI", context.getPackageName());
            Log.d("__WAKEUP__", "askPermissionForUSBDevice ............");
            // From Android S on the intent must be mutable, because the system adds the device and
            // the permission result as extras on delivery.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, mIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

            //procedure for requesting Permission for using USB Device

            mUsbManager.requestPermission(device, pending_intent);

        }
    }

    /**
     * Returns COMM_OK or the first failure reason: no permission, an exception while opening, a
     * null connection, fewer than two interfaces, a failed claim, or the startCom error.
     * mIsConnected is cleared first and set only on the successful paths.
     */
    private EnumCommFailedReason setUSBLabMateDevice(Context context, UsbDevice device) {
        mIsConnected = false;
        EnumCommFailedReason error = EnumCommFailedReason.COMM_OK;
        try{
            if (mUsbManager.hasPermission(device) == false){
                Log.d("__WAKEUP__", "setUSBLabMateDevice: mUsbManager.hasPermission(device)==false");
                return EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE;
            }

            mUsbConnection = mUsbManager.openDevice(device);
        }catch (Exception e){
            Log.d("__WAKEUP__", "setUSBLabMateDevice: Exception: " + e.getLocalizedMessage());
            return EnumCommFailedReason.COMM_FAILED_USB_OPEN_DEVICE;
        }


        if (mUsbConnection != null) {

            // Interface 1 is the one used below, so a device with fewer than two interfaces cannot
            // be driven; its connection is closed and released.
            if (device.getInterfaceCount() < 2) {
                mUsbConnection.close();
                mUsbConnection = null;
                error = EnumCommFailedReason.COMM_FAILED_NO_USB_INTERFACE;


            } else {

                UsbInterface usbInterface = device.getInterface(1);//getting Interface of USB, this is the point at which we claim exclusive access


                // Passing true forces any kernel driver to detach from the interface so that the
                // claim can succeed.
                if (mUsbConnection.claimInterface(usbInterface, true)) {
                    mLabMateManager.USB_useConnectedDevice(mUsbConnection, usbInterface);

                    // A device in DFU mode is marked connected without startCom, because normal
                    // communication does not run in that mode.
                    if (isDeviceOnDfuMode()) {
                        mIsConnected = true;
                    } else {
                        if ((error = mLabMateManager.startCom()) == EnumCommFailedReason.COMM_OK) {
                            mIsConnected = true;

                            Log.d("_DEBUG_", "setUSBLabMateDevice() - success. end points count: " + usbInterface.getEndpointCount());
                        } else {
                            Log.d("__WAKEUP__", "setUSBLabMateDevice(), error: " + error);
                        }
                    }
                } else {
                    error = EnumCommFailedReason.COMM_FAILED_USB_CLAIM_EXCLUSIVE_ACCESS;
                    mUsbConnection.close();
                    mUsbConnection = null;
                    Log.d("__WAKEUP__", "setUSBLabMateDevice(), error: " + error);
                }
            }
        } else {
            error = EnumCommFailedReason.COMM_FAILED_USB_CONNECTION_NULL;
            Log.w(TAG, "setUSBLabMateDevice(), error: " + error);
        }

        return error;
    }


    /**
     * The one receiver is registered three times with separate filters. On Android 13 and later,
     * the private permission action is registered as not exported. Failures are only logged.
     */
    void registerUSBDevicePermissionReciver() {
        Log.d("__WAKEUP__", "registerUSBDevicePermissionReciver ................ mContext.hashCode() = " + mContext.hashCode() + " mUsbReceiver.hashCode() = " + mUsbReceiver.hashCode());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
            }
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
            mContext.registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        } catch (Exception exception) {
            Log.d("__WAKEUP__", "registerUSBDevicePermissionReciver ................unregister failed [ Error ] " + exception.getMessage() + " mContext.hashCode() = " + mContext.hashCode() + " mUsbReceiver.hashCode() = " + mUsbReceiver.hashCode());
        }
    }

    /**
     * unregisterReceiver removes all three registrations at once. The exception thrown when
     * nothing is registered, or when mContext is null, is swallowed.
     */
    void unRegsiterUsbReceiver() {
        try {
            Log.d("__WAKEUP__", "unRegsiterUsbReceiver ................ mContext.hashCode() = " + mContext.hashCode() + " mUsbReceiver.hashCode() = " + mUsbReceiver.hashCode());
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception exception) {

        }
    }

    /**
     * startCom runs only if the connect call succeeds. The result is reported together with the
     * address, which may be null.
     */
    private boolean connectToLabMateBT(String address) {
        boolean ret = mLabMateManager.BT_connect_to_device(address)
                && mLabMateManager.startCom() == EnumCommFailedReason.COMM_OK;
        LabmatesHandler.getInstance().onBluetoothDeviceConnectionFinished(address, ret);
        return ret;
    }

    /**
     * Sent as a critical command, and only while connected. It is a shutdown during a pending
     * firmware update and a goodbye otherwise.
     */
    private void sendGoodbyeCommandToLabmate() {
        if (mLabMateManager != null && mIsConnected) {
            if (isNeedUpdateFirmware) {
                mLabMateManager.SendCriticalCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_SHUTDOWN));
            } else {
                mLabMateManager.SendCriticalCmd(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_GOOD_BYE));
            }
        }
    }


    /**
     * The whole sequence sits in one try block, so an exception silently skips the remaining
     * release steps.
     */
    public void releaseInstance() {
        try {
            unRegsiterUsbReceiver();

            if (mLabMateLogger != null)
                mLabMateLogger.releaseInstance();
            if (mLabMateManager != null)
                mLabMateLogger.releaseInstance();
            if (mBleSupportManager != null) {
                mBleSupportManager.releaseInstance();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Writes a fixed 7-byte record to a /proc GPIO file. Only the first byte depends on the
     * requested state. It returns false if the file is missing or the write fails.
     */
    private static boolean set_internal_logger_reset_status(boolean current_status_state) {
        boolean ret_val = true;
        String path = "/proc/gpio_reset";
        File file = new File(path);

        if (file.exists()) {
            FileOutputStream fileOutputStream = null;

            try {
                final byte[] buff = new byte[7];
                if (current_status_state == true) {
                    buff[0] = 0x32;
                } else {
                    buff[0] = 0x31;
                }
                buff[1] = 0x3A; //:
                buff[2] = 0x30;
                buff[3] = 0x38; //8
                buff[4] = 0x3A; //:
                buff[5] = 0x31;
                buff[6] = 0x38; //8

                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(buff);
                fileOutputStream.close();
                ret_val = true;
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                ret_val = false;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            ret_val = false;
        }

        return ret_val;
    }


    /**
     * Same record format as the reset helper, written to a different /proc file. A missing file
     * returns false before any stream is opened.
     */
    private static boolean set_internal_logger_power_status(boolean current_status_state) {
        boolean ret_val = true;
        String path = "/proc/gpio111";
        File file = new File(path);

        if (!file.exists()) {
            return false;
        }
        FileOutputStream fileOutputStream = null;

        try {
            final byte[] buff = new byte[7];
            if (current_status_state == true) {
                buff[0] = 0x32;
            } else {
                buff[0] = 0x31;
            }
            buff[1] = 0x3A; //:
            buff[2] = 0x30;
            buff[3] = 0x38; //8
            buff[4] = 0x3A; //:
            buff[5] = 0x31;
            buff[6] = 0x38; //8

            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(buff);
            ret_val = true;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            ret_val = false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // log the exception
                    e.printStackTrace();
                }
            }
        }

        return ret_val;
    }


    private void setDeviceOnDfuMode(boolean isInDfuMode) {
        Log.d("__WAKEUP__", "setDeviceOnDfuMode() -  " + isInDfuMode);
        isDeviceOnDfuMode = isInDfuMode;
    }


    /**
     * Handles the permission reply and device attach and detach. Every path that does not return
     * early ends by posting message 1000 with m_CommFailedReason; only a fully connected USB
     * device returns without it.
     */
    private class BroadCastReciver_UsbDeviceOpenPermission extends BroadcastReceiver {

        private EnumCommFailedReason m_CommFailedReason;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stays the default for paths that set no reason, such as an attach event or a granted
            // permission whose open did not end connected.
            m_CommFailedReason = EnumCommFailedReason.COMM_FAILED_GENERIC;

            String action = intent.getAction();

            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);


            // contains() rather than equals() is used, so any action string that includes the
            // permission action takes this branch.
            if (action.contains(ACTION_USB_PERMISSION)) {

                // During a pending firmware update the broadcast is dropped entirely, and no
                // message is posted.
                if (isNeedUpdateFirmware) {
                    return;
                }
                String whoAmI = intent.getStringExtra("whoAmI");
                Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI);
                if (whoAmI == null || !whoAmI.equals(context.getPackageName())) {
                    Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- COMM_FORCE_EXIT");
                    m_CommFailedReason = EnumCommFailedReason.COMM_FORCE_EXIT;
                    notifyComFailed(m_CommFailedReason);

                } else {
                    // Locks on the receiver instance, so two permission replies cannot open the
                    // device at the same time.
                    synchronized (this) {
                        boolean isPermissionGranted;
                        isPermissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (isPermissionGranted) {
                            Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- EXTRA_PERMISSION_GRANTED");
                            if (device != null) {
                                Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- device != null");
                                // When an open fails, the specific error is passed to
                                // notifyComFailed, and the generic reason is still posted at the
                                // end.
                                EnumCommFailedReason error = setUSBLabMateDevice(context, device);

                                if (error == EnumCommFailedReason.COMM_OK) {
                                    Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- error == EnumCommFailedReason.COMM_OK");
                                    // This holds for DFU-mode devices too, because
                                    // setUSBLabMateDevice marks them connected without running
                                    // startCom.
                                    if (mIsConnected) {
                                        Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- mIsConnected == true");
                                        if (LabmatesHandler.getInstance() != null) {
                                            LabmatesHandler.getInstance().onBluetoothDeviceConnectionFinished(device.getDeviceName(), mIsConnected);
                                            // Success posts only the empty message 1003. The early
                                            // return below skips the failure message.
                                            mHandler.sendEmptyMessage(1003);

                                        }
                                        // connected: no failure message is sent
                                        return;
                                    } else {
                                        Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- mIsConnected == false");
                                    }
                                } else {
                                    Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- error != EnumCommFailedReason.COMM_OK");
                                    // The stored status is cleared before the failure is reported,
                                    // so listeners do not see the old logger status.
                                    mLabMateLogger.setLatestLoggerStatus(null);
                                    notifyComFailed(error);
                                }
                            }
                        } else {
                            Log.d("__WAKEUP__", "<LabmateConnectionManager>: whoAmI " + whoAmI + " --- EXTRA_PERMISSION_GRANTED NOT GRANTED");
                            // A denied permission only records the reason here; it is delivered
                            // through the message posted at the end.
                            mIsConnected = false;

                            m_CommFailedReason = EnumCommFailedReason.COMM_FAILED_EXTRA_PERMISSION_GRANTED;
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d("__WAKEUP__", "<LabmateConnectionManager>: ACTION_USB_DEVICE_ATTACHED");
                Log.d("__WAKEUP__", "<LabmateConnectionManager>: Do nothing !!! ");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d("__WAKEUP__", "<LabmateConnectionManager>: ACTION_USB_DEVICE_DETACHED");
                // Connection loss is reported only for a live connection outside a firmware
                // update, since a detach during a DFU burn is expected.
                if (getIsConncted() && !isNeedUpdateFirmware) {
                    Log.d("__WAKEUP__", "<LabmateConnectionManager>: getIsConncted() == true   ACTION_USB_DEVICE_DETACHED");
                    m_CommFailedReason = EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS;
                    notifyComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
                } else {
                    Log.d("__WAKEUP__", "<LabmateConnectionManager>: Do nothing !!! ");
                }
            } else {
                m_CommFailedReason = EnumCommFailedReason.COMM_FAILED_ACTION_USB_PERMISSION;
            }

            // Message.obtain takes a pooled message, so msg must not be reused after sendMessage.
            Message msg = Message.obtain();
            msg.what = 1000;
            msg.obj = m_CommFailedReason;
            mHandler.sendMessage(msg);
        }
    }

    boolean isWaitingUsbPermission() {
        return mIsWaitingUsbPermission;
    }

    CDeviceHandShake getLatestLoggerHandshake() {
        return mLabMateLogger.getLatestLoggerHandshake();
    }

    CDeviceStatus getLatestLoggerStatus() {
        return mLabMateLogger.getLatestLoggerStatus();
    }

    void onStatusArrived(CDeviceStatus loggerStatus) {
        mLabMateLogger.onStatusArrived(loggerStatus);
    }

    void resetStatus() {
        mLabMateLogger.resetStatus();
        mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithNone);
    }


    void initBeforeRunExperiment(EnumRunMode runMode, boolean getCases2ResultsLength, short samplingPeriodInMicroSeconds, int experimentLengthMillis, ArrayList<LabmatesHandler.ExperimentResultSingleData> experimentData) {
        mLabMateManager.initBeforeRunExperiment(runMode, getCases2ResultsLength, samplingPeriodInMicroSeconds, experimentLengthMillis, experimentData);
    }

    static void recycleDataPacketBuffers(ArrayList<float[]> buffs) {
        CLabMateManager.recycleDataPacketBuffers(buffs);
    }

    /**
     * Returns the index of the first device with the logger vendor ID and either product ID, or
     * -1. Example: for a list [mouse, logger in DFU mode], it returns 1.
     */
    int usbDeviceIndexOnList(List<UsbDevice> list) {
        StringBuilder sb = new StringBuilder();

        for (UsbDevice usbDevice : list) {
            sb.append(String.format("%s - %d\n", usbDevice.getDeviceName(), usbDevice.getProductId()));
        }


        for (UsbDevice device : list) {
            int pid = device.getProductId();
            if ((device.getVendorId() == INTERNAL_LOGGER_VID) && ((pid == INTERNAL_LOGGER_PID) || (pid == INTERNAL_LOGGER_PID_IN_DFU))) {
                return list.indexOf(device);
            }
        }

        return DEVICE_NOT_FOUND_ON_LIST;
    }

    EnumConnectionType getConnectionType() {
        return mLabMateManager.getConnectionType();
    }

    String getBTDeviceName() {
        return mLabMateManager.getBluetoothDeviceName();
    }

    void addMessageToCallbackerThread(ThreadCallbackerMessage msg) {
        mLabMateManager.addMessageToCallbackerThread(msg);

    }

    void clearLastDeviceHandshake() {
        mLabMateLogger.clearLastDeviceHandshake();
    }

    /**
     * Releases the receiver, logger and BLE support first, then has the manager clean up.
     */
    void clean() {
        releaseInstance();
        mLabMateManager.clean();
    }


    /**
     * The connection type is set to BLE before startCom so that communication starts over BLE. The
     * finished callback fires even if startCom fails, leaving mIsConnected false.
     */
    @Override
    public void onBleDeviceConnected(String deviceName) {
        mLabMateManager.setConnectionType(EnumConnectionType.eConnectedWithBle);
        if (mLabMateManager.startCom() == EnumCommFailedReason.COMM_OK) {
            mIsConnected = true;
        }
        mIsWaitingUsbPermission = false;
        LabmatesHandler.getInstance().onLoggerConnectionFinished();
        LabmatesHandler.getInstance().onBleDeviceConnected(deviceName);
    }

    @Override
    public void onBleDeviceFailedToConnect(int connectionFailedReason) {
        LabmatesHandler.getInstance().onBleDeviceFailedToConnect(connectionFailedReason);
        resetStatus();
    }

    /**
     * Both notifications are null-checked separately, so a missing handler instance skips them
     * without an exception.
     */
    @Override
    public void onBleDeviceDisconnected() {
        mIsConnected = false;
        if (LabmatesHandler.getInstance() != null) {
            LabmatesHandler.getInstance().onBleDeviceDisconnected();
        }

        if (LabmatesHandler.getInstance() != null) {
            LabmatesHandler.getInstance().onLoggerDisconnected();
        }
    }

    @Override
    public void onBleReceivedBytes(byte[] receivedBytes) {
    }

    @Override
    public void onBleSendBytesCompleted(boolean success) {
    }

    /**
     * Checks run in order. If already connected, the names are forwarded with false. If a BLE
     * connection is in progress, nothing is forwarded. If names exist and a default device is
     * tried, they are forwarded with true. If the scan is empty and auto-connect was requested, it
     * falls back to USB and then Bluetooth. Otherwise the names are forwarded with false.
     */
    @Override
    public void onBleDevicesDiscovered(ArrayList<String> deviceNames) {
        if (mIsConnected) {
            if (LabmatesHandler.getInstance() != null) {
                LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNames, false);
            }
            return;
        }

        if (mBleSupportManager.isConnecting2BleDevice()) {
            return;
        }

        if (deviceNames.size() > 0) {
            if (LabmatesHandler.tryToConnectToDefaultBleDevice(deviceNames)) {
                if (LabmatesHandler.getInstance() != null) {
                    LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNames, true);
                }
                return;
            }
        } else if (mConnectToLabmateAutomatically) {
            mConnectToLabmateAutomatically = false;
            if (LabmatesHandler.isEinsteinTablet()) {
                // No new USB attempt is made while connected or while a permission request is
                // outstanding.
                if (!mIsConnected && !mIsWaitingUsbPermission) {
                    if (connectToUsbLogger(sContext, false) == null) {
                        // When no USB logger is found, a BT connection with no address is
                        // tried instead, and its result decides failure.
                        if (!(mIsConnected = connectToLabMateBT(null))) {
                            LabmatesHandler.getInstance().onLoggerConnectionFailed();
                            return;
                        }
                    }
                }
            } else {
                // The short-circuit tries Bluetooth only when not already connected, and stores
                // its result in mIsConnected.
                if (!mIsConnected && !(mIsConnected = connectToLabMateBT(null))) {
                    LabmatesHandler.getInstance().onLoggerConnectionFailed();
                    return;
                }
            }
            // This is also reached when a USB device was found, even though its permission answer
            // is still pending.
            LabmatesHandler.getInstance().onLoggerConnectionFinished();
        }

        if (LabmatesHandler.getInstance() != null) {
            LabmatesHandler.getInstance().onBleDevicesDiscovered(deviceNames, false);
        }
    }

    protected BleSupportManager getBleSupportManager() {
        return mBleSupportManager;
    }

    /**
     * Any pending USB permission wait is abandoned. The finished callback fires whether or not the
     * connection succeeded.
     */
    protected boolean connectToBluetoothDevice(String deviceName) {
        mIsWaitingUsbPermission = false;
        mIsConnected = connectToLabMateBT(deviceName);
        LabmatesHandler.getInstance().onLoggerConnectionFinished();
        return mIsConnected;
    }

    /**
     * Below Jelly Bean MR1 nothing happens. On MR1 the logger is only disconnected. From MR2 on,
     * the current BLE connection is closed first.
     */
    protected void closeOtherBluetoothAndBleConnections() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BleSupportManager.closeCurrentBleConnection();
            }
            Log.d("ConnectionManager", "[ closeOtherBluetoothAndBleConnections ] --- disconnect logger ... ");
            LabmatesHandler.getInstance().disconnectLabMate();
        }
    }

}
