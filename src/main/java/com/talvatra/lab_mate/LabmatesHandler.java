/*
 * Acts as the single entry point an app uses to reach a data logger over USB, Bluetooth or BLE, or
 * the tablet's internal sensors alone. It opens the link, checks the logger is allowed, builds and
 * sends run commands, stores sensor calibrations and keeps a status or keep-alive timer going.
 * createInstance builds the singleton, its message handler and its connection manager, and loads
 * the sensor catalogue. connect installs listeners and calls initLabMateConnection, which either
 * restarts the status timer or starts a reconnect thread. The connection manager reports back by
 * posting numbered messages to the handler, and handleMessage turns them into handshakes, firmware
 * updates and reconnects. Much of the state is static and shared by every caller: the singleton,
 * the cached tablet type, the CPU temperature window, the experiment flag and the forced-firmware
 * flags.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Implements the static-handler callback, so every message posted to labmateMsgHandler arrives in
 * handleMessage. It also implements the complex-sensor signal listener, so blood-pressure sensor
 * objects created in createSensorInstance report to onComplexSensorDataReady.
 */
public class LabmatesHandler implements StaticHandlerFactory.IStaticHandler, Sensor_ComplexFamily.I_SensorSignals
{
	
    private static final String TAG = LabmatesHandler.class.getName();

    /**
     * Reported to callers through getApiVersion.
     */
    private static final double API_VERSION = 0.9;

    /**
     * Set to true only in handleMessage case 1006, after updateFirmware returns 1; nothing in this
     * class sets it back to false.
     */
    public static boolean NEED_TO_FLASH_FW = false;

    /**
     * Length of the CPU temperature ring buffer, so getInternalCpuTemperature averages at most the
     * last 60 readings.
     */
    private static final int CPU_TEMP_WIN_SIZE = 60;

    /**
     * Running sum of the values currently held in cpuTemperatureLastValues. It is static so the
     * static getInternalCpuTemperature can read it, while the buffer itself belongs to the
     * instance.
     */
    private static float sCpuLastTemperaturesAccumulate = 0;
    /**
     * Number of valid readings in the window. It is capped at CPU_TEMP_WIN_SIZE, so before the
     * buffer wraps the average divides only by the readings actually taken.
     */
    private static int sCpuTemperatureReceivedParts = 0;
    
    /**
     * When true, handleConnectionAttempt runs forced firmware updates without the rescue attempt
     * limit, and a forced regular update is honoured at all.
     */
    static boolean m_IsTestingUpdateBootAndFwProcess = false;
    /**
     * Set by each connect call from its wakeupDeviceRequested argument: true through the public
     * connect, false through connectLoggerTester.
     */
    static boolean m_WakeUpLoggerRequested;
    
    static boolean sForceDeviceUpdate = false;
    
    /**
     * Opcodes for mStatusTimerState. handleStatusSending sends STATUS for 1 and KEEP_ALIVE for 2.
     * Any other value, including STATE_DISCONNECTING_LOGGER, makes it return false without
     * rescheduling, which stops the timer.
     */
    protected static final short STATE_SEND_STATUS = 1;
    protected static final short STATE_SEND_KEEP_ALIVE = 2;
    protected static final short STATE_DISCONNECTING_LOGGER = 3;
    
    /**
     * Both flags are set by closeBluetoothAndBleConnections when an experiment is running, so the
     * disconnect can finish after the stop command. The in-progress flag is cleared when it closes
     * directly.
     */
    protected static boolean mIsDisconnectLoggerCallbackRequired = false;
    protected static boolean mIsDisconnectLoggerInProgress = false;

    final static int SENSOR_ID_NO_SENSOR = 0x0;
    final static int SENSOR_ID_Temperature_minus10To50C = 0x19;
    final static int SENSOR_ID_HeatLoss_312WperMeterSquared = 0x49;

    final static int Oxygen_O2_0_25_percent_sensor = -10036;
    final static int EMPTY_SENSOR = -10000;

    /**
     * Compared case-insensitively with Build.MODEL in getTabletType to pick the tablet type.
     */
    static final String EINSTEIN = "Einstein";
    static final String EINSTEIN_2 = "Einstein2";
    static final String EINSTEIN_T_2 = "einsteinT2";
    static final String EINSTEIN_T_3 = "einsteinT3";

    /**
     * Name of the private SharedPreferences file that holds the default BLE device name under
     * SHARED_PREFERENCES_DEFAULT_BLE_DEVICE.
     */
    static final String SHARED_PREFERENCES_MILAB = "milab";
    static final String SHARED_PREFERENCES_USB_LOGGER_PERMISSION_GRANTED = "FrourierPermissionGranted";

    /**
     * Starts as the API level check; BLE needs API 18 or higher. connect later overwrites it with
     * the caller's flag ANDed with the same check, and the reconnect thread overwrites it with the
     * result of initLabMate.
     */
    private static boolean sIsBleSupported = Build.VERSION.SDK_INT >= 18;

    /**
     * Becomes true only after CSensorsInfo.LoadSensorInfo returns without throwing. Until then,
     * every createInstance call that gets past its early return tries the load again.
     */
    private static boolean m_IsInit = false;

    /**
     * Built through an anonymous ArrayList subclass with an instance initialiser. The subclass
     * declares serialVersionUID because ArrayList is Serializable.
     */
    private static final ArrayList<String> mPackagesWhiteList = new ArrayList<String>() {
		private static final long serialVersionUID = 1;
        {
            add("fourier.milab");
            add("com.talvatra.einsteindesktop");
            add("com.talvatra.einsteinjunior");
            add("com.linpus.purewater.free");
            add("com.linpus.weatherapp");
            add("fourier.logger.EinsteinExplore");
            add("fourier.logger2test");
            add("fourier.training");
            add("com.talvatra.logger2test");
            add("com.dev.sensorium");
            add("com.dev.sensoriumtest");
            add("com.dev.sensoriumphysics");
            add("com.dev.sensoriummath");
        }
    };

    /**
     * Packets per second aimed for in getNumOfSamplesPerPacket: a rate in samples per second is
     * divided by 25 to get samples per packet.
     */
    private static final int TARGET_PPS = 25;
    private static final int KEEP_ALIVE_PERIOD_MILLIS = 5000;
    /**
     * Delay between status or keep-alive messages. startStatusSendingTimer uses it for both timer
     * states.
     */
    private static final int STATUS_PERIOD_MILLIS = 2000;

    /**
     * One-shot requests set by handleMessage codes 1007 and 1005 and consumed by the next
     * handleConnectionAttempt. The rescue attempt counter is reset only in release. With a maximum
     * of 1, outside testing mode a rescue update runs at most once until release.
     */
    static private boolean forceRegularFirmwareAfterConnectionOpened = false;
    static private boolean forceRescueFirmwareAfterConnectionOpened = false;
    static private int forceRescueFirmwareAfterConnectionOpened_attempt = 0;
    static private int forceRescueFirmwareAfterConnectionOpened_MAX_ATTEMPTS = 1;

    /**
     * Names returned by getConnectedDeviceName for a USB connection, chosen by tablet type.
     */
    public static final String EinsteinTabletI = "einstein™Tablet";
    public static final String EinsteinTabletII = "einstein™Tablet+2";
    public static final String EinsteinTabletIII = "einstein™Tablet+3";

    /**
     * Prefix a paired Bluetooth device's name must start with to appear in getPairedDevicesNames.
     */
    public static String REGULAR_BLUETOOTH_DEVICE_IDENTIFIER = "LabMate";
    /**
     * Appended to getPairedDevicesNames on recognised tablets, and returned for USB connections on
     * other devices.
     */
    public static String INTERNAL_LOGGER_IDENTIFIER = "Internal Logger";
    public static String BLE_DEVICE_IDENTIFIER = "LMII";
    /**
     * SharedPreferences key under which connectToBleDevice stores the last chosen BLE device name
     * and tryToConnectToDefaultBleDevice reads it.
     */
    private static final String SHARED_PREFERENCES_DEFAULT_BLE_DEVICE = "defaultBleDevice";

    /**
     * Singleton set by createInstance and cleared by release; getInstance returns null until
     * createInstance has run.
     */
    private static LabmatesHandler m_instance = null;

    /**
     * Built from this instance by StaticHandlerFactory, so messages posted to it, such as 1008
     * from the status timer, come back to handleMessage.
     */
    private StaticHandlerFactory.StaticHandler labmateMsgHandler;

    private I_ConnectionEvents m_LabMateConnectionEventsListener;
    private I_LabMateLogger m_LabMateLoggerEventsListener;

    /**
     * Retry logic used for reset on reconnect and for giveUp when a firmware update fails. It is
     * replaced on every updateLabmateConnectionListeners call.
     */
    private RetryConnectionInitLogic mConnectionLogic;

    /**
     * Logic handed to the connection manager as its connection listener.
     * updateLabmateConnectionListeners points it at the same object as mConnectionLogic.
     */
    private ConnectionInitLogic m_UserReconnectionLogic;

    private boolean m_IsInUpdateService;

    /**
     * The current reconnect thread, if any. isAlreadyTryingToConnect checks it to refuse
     * overlapping connection attempts.
     */
    private Thread_initReconnectToLabmate t_initReconnectToLabmate;

    /**
     * Set to 1 by lockLogger and to 0 by unlockLogger, each just before the lock command is sent.
     */
    int lock_flag = 0;

    /**
     * Replaced on every sendRunCmd, either with an internal-only instance or with one that runs
     * alongside the logger.
     */
    private static CInternalSensors mInternalSensors;
    private static boolean mIsExperimentRunning = false;

    /**
     * Cached result of getTabletType; eNotSet means Build.MODEL has not been examined yet.
     */
    private static EnumDeviceType sTabletType = EnumDeviceType.eNotSet;

    /**
     * Ring buffer of the latest CPU temperatures in degrees. cpuTemperatureWritePosition is the
     * next slot to overwrite, wrapping modulo CPU_TEMP_WIN_SIZE.
     */
    private float[] cpuTemperatureLastValues = new float[CPU_TEMP_WIN_SIZE];
    private int cpuTemperatureWritePosition = 0;
    /**
     * True while a run samples MATE_INTERNAL_TEMPERATURE. Each status tick then calls
     * readCPUTemperature.
     */
    private static boolean sShouldUpdateCpuTemperature = false;

    /**
     * Public connect and connectLoggerTester both set this to false through the private connect;
     * only its initial value is true.
     */
    boolean mActivateAutomaticMateLeds = true;

    /**
     * Set to true when validation sends a set-range command instead of running, and cleared at the
     * start of every sendRunCmd. It is volatile so other threads reading it see the latest write.
     */
    volatile boolean retryOnSetRangeResult = false;
    
    /**
     * The last run builder and substitution flag passed to sendRunCmd. A later call with a null
     * builder reuses both, so a builder must have been passed at least once before.
     */
    private CommandParameters_run.CommandParameters_run_builder m_RunParamsBuilder = null;
    private boolean mUseSubstitutions = false;  

    /**
     * Copy of the caller's run parameters kept for a slow triggered run, taken before
     * validateAndUpdateRunParams speeds the run up. It is reset to null at the start of every
     * validation.
     */
    CommandParameters_run.RunParams mRunParamsForTriggerRun = null;    

    private short mStatusTimerState = STATE_SEND_STATUS;
    /**
     * Replaced by onBleDevicesDiscovered with the reported list, and merged into
     * getPairedDevicesNames.
     */
    private ArrayList<String> mBleDevicesNamesList = new ArrayList<String>();
    /**
     * Name of the BLE device currently linked, or null. Set by onBleDeviceConnected and cleared on
     * failure, disconnect or close.
     */
    private String mConnectedBleDeviceName = null;
    
    private Context mApplicationContext = null;

    private LabmateConnectionManager mLabmateConnManager = null;

    /**
     * Only stored and returned here, through setHasCamera and isCameraDeviceExists.
     */
    private boolean mHasCameraDevice = false;
    
    public Context getApplicationContext()
    {
    	return mApplicationContext;
    }

    /**
     * Synchronized so concurrent callers share one instance. There are three cases: no instance
     * yet builds one; the same instance with a different context swaps the context; the same
     * context returns at once without any other work. In the first two cases the handler is
     * rebuilt, the connection manager is created only if missing, and the sensor catalogue is
     * loaded if not yet loaded. Loading runs on a separate thread that the caller then joins, so
     * this call blocks until it ends.
     */
    public synchronized static LabmatesHandler createInstance(final Context applicationContext)
    {
		if (m_instance == null)
		{
			m_instance = new LabmatesHandler(applicationContext);
		}
		else if (m_instance.mApplicationContext != applicationContext)
		{
			m_instance.mApplicationContext = applicationContext;
		}
		else
		{
			return m_instance;
		}

		// Rebuilt on each path that reaches here, so the handler wraps the current instance. A
		// connection manager that already exists is not given this new handler here.
		m_instance.labmateMsgHandler = createLabmateMsgHandler(m_instance);
		if (m_instance.mLabmateConnManager == null)
		{
			m_instance.mLabmateConnManager = new LabmateConnectionManager(applicationContext, 
					m_instance.labmateMsgHandler);
		}
		
		// If starting or joining the loader thread fails, the instance is still returned with
		// m_IsInit false, so the next call with a new context tries the load again.
		if (!m_IsInit)
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						CSensorsInfo.LoadSensorInfo(applicationContext);
						m_IsInit = true;
					}
					catch (Exception e1)
					{
						Log.e(TAG, "loadSensorsInfo() throws exception");
						e1.printStackTrace();
					}
				}
			});
			try {
			t.start();
			} catch (IllegalThreadStateException ile) {
				ile.printStackTrace();
				return m_instance;
			}
			try {
			// join makes the load synchronous for the caller; the separate thread only isolates
			// the work, it does not make it asynchronous.
			t.join();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				return m_instance;
			}
		}

		return m_instance;
    }

	public static LabmatesHandler getInstance()
	{
		return m_instance;
	}

	/**
	 * Tear-down order: drive the GPIO wakeup low on T2 and T3 tablets, ignoring errors; reset the
	 * rescue attempt counter; disconnect, which also stops the status timer; clean and drop the
	 * connection manager; release the battery status. The singleton is cleared last, so
	 * getInstance returns null until createInstance runs again.
	 */
	public static void release()
    {
		if (m_instance != null)
		{
			if (getTabletType() == EnumDeviceType.eEinstein_T_2 || getTabletType() == EnumDeviceType.eEinstein_T_3)
			{
				try
				{
					GPIOManager.getInstance(m_instance.mApplicationContext).setGpioWakeup(0);
				}
				catch (Exception e)
				{
				}
			}

			forceRescueFirmwareAfterConnectionOpened_attempt = 0;

			m_instance.disconnectLabMate();
			m_instance.stopStatusSending();
			
			if (m_instance.mLabmateConnManager != null)
			{
				m_instance.mLabmateConnManager.clean();
				m_instance.mLabmateConnManager = null;
			}
			
			CBattaryStatus.getInstance().releaseInstance();
			
			m_instance = null;
		}
    }

	/**
	 * True for any of the four recognised models. Both eNonEinstein and the unset state count as
	 * false, though getTabletType never returns eNotSet.
	 */
	public static boolean isEinsteinTablet()
	{
		EnumDeviceType deviceType = getTabletType();
		return (deviceType != EnumDeviceType.eNonEinstein && deviceType != EnumDeviceType.eNotSet);
	}

	/**
	 * Resolved from Build.MODEL on the first call and cached in sTabletType, since the model
	 * cannot change while the process runs. A model matching none of the four names becomes
	 * eNonEinstein.
	 */
	public static EnumDeviceType getTabletType()
	{
		if (sTabletType == EnumDeviceType.eNotSet)
		{
			if (Build.MODEL.equalsIgnoreCase(EINSTEIN))
			{
				sTabletType = EnumDeviceType.eEinstein1;
			}
			else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_2))
			{
				sTabletType = EnumDeviceType.eEinstein_2;
			}
			else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_T_2))
			{
				sTabletType = EnumDeviceType.eEinstein_T_2;
			}
			else if (Build.MODEL.equalsIgnoreCase(EINSTEIN_T_3))
			{
				sTabletType = EnumDeviceType.eEinstein_T_3;
			}
			else
			{
				sTabletType = EnumDeviceType.eNonEinstein;
			}
		}
		
		return sTabletType;
	}

	/**
	 * Mean of the readings in the window, or 0 before any reading or after a failed read has reset
	 * it. Example: readings of 42000 and 44000 are stored as 42 and 44, giving a sum of 86 over 2
	 * parts, so 43.
	 */
	public static float getInternalCpuTemperature()
	{
		return sCpuTemperatureReceivedParts > 0 ? (sCpuLastTemperaturesAccumulate / sCpuTemperatureReceivedParts) : 0;
	}
	
	/**
	 * Has an effect only on the T3 type: drives GPIO2 and then GPIO1 low. Any Throwable, including
	 * one from a null singleton, is swallowed.
	 */
	public static void exitDfuMode()
	{
		if (getTabletType() == EnumDeviceType.eEinstein_T_3)
		{
			try
			{
				GPIOManager gpioManager = GPIOManager.getInstance(LabmatesHandler.getInstance().getApplicationContext());
		        gpioManager.setGpio2(0);
		        gpioManager.setGpio1(0);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Each of these adapter list getters builds a new list sized to the catalogue list and maps
	 * every entry through toEnum of its value. Callers can change the returned list without
	 * altering CSensorsInfo's own list.
	 */
	public static ArrayList<EnumSensors> getISESensorsListForAdapter()
	{
		ArrayList<EnumSensors> j = new ArrayList<EnumSensors>(CSensorsInfo.sensorListIseAdapter.size());
		for (EnumSensors i : CSensorsInfo.sensorListIseAdapter)
		{
			j.add(EnumSensors.toEnum(i.getVal()));
		}
		
		return j;
	}

	/**
	 * Same mapping as getISESensorsListForAdapter, over the DT ISE adapter list.
	 */
	public static ArrayList<EnumSensors> getDtIseSensorsListForAdapter()
	{
		ArrayList<EnumSensors> j = new ArrayList<EnumSensors>(CSensorsInfo.sensorListDtIseAdapter.size());
		for (EnumSensors i : CSensorsInfo.sensorListDtIseAdapter)
		{
			j.add(EnumSensors.toEnum(i.getVal()));
		}

		return j;
	}

	/**
	 * Same mapping, over the DT force adapter list.
	 */
	public static ArrayList<EnumSensors> getDtForceSensorsListForAdapter()
	{
		ArrayList<EnumSensors> j = new ArrayList<EnumSensors>(CSensorsInfo.sensorListDtForceAdapter.size());
		for (EnumSensors i : CSensorsInfo.sensorListDtForceAdapter)
		{
			j.add(EnumSensors.toEnum(i.getVal()));
		}

		return j;
	}

	/**
	 * Same mapping, over the DT magnetic adapter list.
	 */
	public static ArrayList<EnumSensors> getDtMagneticSensorsListForAdapter()
	{
		ArrayList<EnumSensors> j = new ArrayList<EnumSensors>(CSensorsInfo.sensorListDtMagneticAdapter.size());
		for (EnumSensors i : CSensorsInfo.sensorListDtMagneticAdapter)
		{
			j.add(EnumSensors.toEnum(i.getVal()));
		}

		return j;
	}

	/**
	 * Same mapping, over the generic 8 V sensor list.
	 */
	public static ArrayList<EnumSensors> get8VSensorsListForAdapter()
	{
		ArrayList<EnumSensors> j = new ArrayList<EnumSensors>(CSensorsInfo.sensorListGeneric8v.size());
		for (EnumSensors i : CSensorsInfo.sensorListGeneric8v)
		{
			j.add(EnumSensors.toEnum(i.getVal()));
		}
		
		return j;
	}

	/**
	 * Same mapping, over the generic 5 V sensor list.
	 */
	public static ArrayList<EnumSensors> get5VSensorsListForAdapter()
	{
		ArrayList<EnumSensors> j = new ArrayList<EnumSensors>(CSensorsInfo.sensorListGeneric5v.size());
		for (EnumSensors i : CSensorsInfo.sensorListGeneric5v)
		{
			j.add(EnumSensors.toEnum(i.getVal()));
		}
		
		return j;
	}
	
    public static boolean isLabmateConnected(String serialNumber)
    {
    	return CLabMateManager.isLabmateConnected(serialNumber);
    }

    public static boolean isLoggerHasNoInternalSensors(double loggerHWVersion)
    {
    	return CLabMateManager.isLoggerHasNoInternalSensors(loggerHWVersion);  
    }

    static void recycleDataPacketBuffers(ArrayList<float[]> usedBuffers)
    {
    	LabmateConnectionManager.recycleDataPacketBuffers(usedBuffers);
    }

    /**
     * True when both ids are equal, or when senorISE's value is among the range ids the catalogue
     * lists for s. Example: if s lists ranges 25 and 73, a senorISE with value 73 matches. The
     * check is one-way, and a missing range list gives false.
     */
    public static boolean areSensorsInRange(EnumSensors s, EnumSensors senorISE)
    {
    	if (s.getVal() == senorISE.getVal())
    		return true;
    	
    	ArrayList<Integer> ranges = CSensorsInfo.getRangeIds(s.getVal());
    	if (ranges != null)
    	{
    		for (Integer i : ranges)
    		{
    			// i is an Integer compared with an int, so it is unboxed and the values are
    			// compared, not references.
    			if (i == senorISE.getVal())
    				return true;
    		}
    	}
    	return false;
    }

    public static SensorParameters getSensorInfo(EnumSensors s)
    {
    	return CSensorsInfo.getSensorInfo(s);
    }

    public static boolean isInternalSensor(EnumSensors sensor)
    {
    	// A sensor missing from the catalogue is treated as not internal.
    	SensorParameters s = getSensorInfo(sensor);
    	if (s == null)
    		return false;
    	
    	// 5 is the sensor type value of internal sensors
    	return (s.getSensorType() == 5);
    }

    public static ConnectedSensorParameters getConnectedSensorParameters(final ArrayList<ConnectedSensorParameters> connectedSensorInfo, 
    			final EnumSensors sensorId, 
    			int channelNumber)
    {
  		return CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorInfo, channelNumber, sensorId);
    }

    public static ConnectedSensorParameters getConnectedSensorParameters(
    		final ArrayList<ConnectedSensorParameters> connectedSensorInfo,
    		final EnumSensors sensorId,
    		int channelNumber,
    		int subChannelNumber)
    {
  		return CDeviceStatus.getConnectedSensorInfoBySubChannel(connectedSensorInfo, sensorId, channelNumber, subChannelNumber);
    }

    /**
     * Builds parameters for an internal sensor that has no entry in the connected list. sendRunCmd
     * uses it for requested internal sensors so they still get a result slot.
     */
    public static ConnectedSensorParameters createInternalConnectedSensorParameters(EnumSensors sensor, short sensorCalType)
    {
        return new ConnectedSensorParameters(-1, -1, sensor.getVal(), sensorCalType, 1, 0, null, 0);
    }

    /**
     * Both null means no change; exactly one null means changed; otherwise the two are compared
     * only by status CRC, so two statuses with equal CRCs count as unchanged.
     */
    public static boolean isDeviceStatusUpdated(CDeviceStatus newDeviceStatus, CDeviceStatus currentDeviceStatus)
    {
        return (newDeviceStatus == null && currentDeviceStatus == null) ? false :
                (newDeviceStatus == null || currentDeviceStatus == null) ? true : 
                	newDeviceStatus.getStatusCrc() != currentDeviceStatus.getStatusCrc();

    }

    /**
     * A null status gives a new empty list, so callers can iterate without a null check.
     */
    public static ArrayList<ConnectedSensorParameters> getConnectedSensorsListFromStatus(final CDeviceStatus deviceStatus)
    {
        return (deviceStatus == null) ? new ArrayList<ConnectedSensorParameters>() : deviceStatus.getConnectedSensorList();

    }

    /**
     * Normal app connection: firmware updates allowed, device wakeup requested, automatic LEDs
     * off.
     */
    public void connect(final I_ConnectionEvents iConnectionEvents, final I_LabMateLogger labmateLogger, boolean isBleEnabled)
    {
        connect(iConnectionEvents, labmateLogger, isBleEnabled, true, true, false);
    }

    /**
     * Tester connection: BLE enabled, no firmware update, no wakeup, automatic LEDs off.
     */
    public void connectLoggerTester(final I_ConnectionEvents iConnectionEvents, final I_LabMateLogger labmateLogger)
    {
        connect(iConnectionEvents, labmateLogger, true, false, false, false);
    }

    /**
     * Order matters here. Flags are set first, then the internal device status is created before
     * the logger listener receives the internal sensor list. Battery monitoring starts only when
     * firmware updates are allowed and is released otherwise. Listeners and retry logic are
     * replaced before initLabMateConnection starts the link with a logger reset.
     */
    private void connect(final I_ConnectionEvents iConnectionEvents,
                         final I_LabMateLogger labmateLogger,
                         boolean isBleEnabled, final boolean performFirmwareUpdate, boolean wakeupDeviceRequested, boolean activateAutomaticMateLeds)
    {
    	Log.d("__UPGRADE__", "__MILAB__  " + "--- connect()");

        // Non-short-circuit & on two booleans gives the same result as &&; BLE counts as supported
        // only if the caller enables it and the API level is 18 or higher.
        sIsBleSupported = isBleEnabled & android.os.Build.VERSION.SDK_INT >= 18;
        mActivateAutomaticMateLeds = activateAutomaticMateLeds;
        m_WakeUpLoggerRequested = wakeupDeviceRequested;

        CLabmateLogger.firmwareUpdateAllowed = performFirmwareUpdate;
		InternalDeviceStatus.createInstance(mApplicationContext);
		if (labmateLogger != null)
		{
			labmateLogger.onInternalSensorsInitialized(InternalDeviceStatus.getInstance().getInternalSensorList());
		}
        if (CLabmateLogger.firmwareUpdateAllowed)
        {
        	CBattaryStatus.Init(mApplicationContext, getLabmateMsgHandler());
        }
        else
        {
            CBattaryStatus.release();
        }
        updateLabmateConnectionListeners(iConnectionEvents, labmateLogger);
        initLabMateConnection(true);
    }
    
    public boolean hasPermissions()
    {
    	return LabmateConnectionManager.checkFourierLoggerPermission();
    }

    /**
     * Marks the lock request and sends the lock command. handleLockResponse deals with the reply.
     */
    void lockLogger()
    {
        lock_flag = 1;
        sendLockCommand();

    }

    void unlockLogger()
    {
        lock_flag = 0;
        sendLockCommand();
    }

    /**
     * When permission holds, reports that initialisation succeeded and sends the handshake, but
     * only when a connection listener is registered. Without permission it disconnects and reports
     * a not-permitted failure.
     */
    void handleLockResponse()
    {

        if (LabmateConnectionManager.checkFourierLoggerPermission())
        {
            if (m_LabMateConnectionEventsListener != null)
            {
                m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitOk(null);
                mLabmateConnManager.sendHandShake();
            }
            
        }
        else
        {
            disconnectLabMate();
            if (m_LabMateConnectionEventsListener != null)
            {
                m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitFailed(
                        EnumCommFailedReason.COMM_FAILED_LOGGER_NOT_PERMITTED);
            }
        }
    }

    /**
     * There are four outcomes. Success with permission unlocks the logger and returns true.
     * Success without permission reports not-permitted and returns false. Failure without
     * permission locks the logger and returns false. Failure with permission returns true.
     */
    boolean handleHandshakeResponse(boolean handshakeSucceeded)
    {
    	if (handshakeSucceeded)
        {
        	if (hasPermissions())
        	{
                unlockLogger();
                return true;
        	}
        	else
        	{
	            if (m_LabMateConnectionEventsListener != null)
	        	{
	                m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitFailed(
	                        EnumCommFailedReason.COMM_FAILED_LOGGER_NOT_PERMITTED);
	        	}
        	}
        }
        else
        {
            if (!hasPermissions())
            {
                // Goes through getInstance rather than this, so it acts on whatever the singleton
                // is at that moment.
                getInstance().lockLogger();
            }
            else
            {
	            return true;
            }
        }
    	
    	return false;
    }

    /**
     * Private so instances come only from createInstance. The CPU temperature window is zeroed
     * here.
     */
    private LabmatesHandler(final Context applicationContext)
    {
        mApplicationContext = applicationContext;
        initCpuTemperatureValues();
    }

    /**
     * Returns false when no connection manager exists; otherwise returns the send result for a
     * lock command carrying only its code.
     */
    private boolean sendLockCommand()
    {
        return mLabmateConnManager == null ? false : 
        	mLabmateConnManager.sendLockCommand(new CLabMateManager.CommandParameters(
                    EnumCommandCodes.COMMAND_CODE_LOCK_LOGGER));
    }

    static SensorParameters getSensorInfo(int sensorId)
    {
    	return CSensorsInfo.getSensorInfo(sensorId);
    }

    public static void resetInnerLogger()
    {
    	LabmateConnectionManager.resetInnerLogger();
    }
    
    /**
     * Returns the position of the first entry whose channel and user sensor id both match, or -1
     * when none matches.
     */
    private int getSensorIndex(EnumSensors sensorId, final int channelNumber, ArrayList<ConnectedSensorParameters> connectedSensorInfo)
    {
    	int output = -1;
    	
    	int i = 0;
        for (ConnectedSensorParameters connectedSensor: connectedSensorInfo)
        {
            final int curChannelNumber = connectedSensor.getChannelNumber();
            final EnumSensors curSensorId = connectedSensor.getUserSensorId();
            if (curChannelNumber == channelNumber && sensorId == curSensorId)
            {
            	output = i;
            	break;
            }
            ++i;
        }
        return output;
    }

    /**
     * Maps each sub-channel number on the given channel to the catalogue range index of its user
     * sensor. A later entry with the same sub-channel number overwrites an earlier one.
     */
    private SparseArray<Integer> getSubChannels2RangeIndexes(final ArrayList<ConnectedSensorParameters> connectedSensorInfo, final int channelId)
    {
		SparseArray<Integer> subChannels_to_rangeInx = new SparseArray<Integer>();
		for (ConnectedSensorParameters curCss : connectedSensorInfo)
		{
			if (curCss.getChannelNumber() == channelId)
			{
				subChannels_to_rangeInx.put(curCss.getSubChannelNumber(),
						getSensorInfo(curCss.getUserSensorId()).getSensorRangeIndex());
			}
		}

		return subChannels_to_rangeInx;
    }

    /**
     * Each call builds fresh retry logic, resets it to the current time and installs it as the
     * reconnection logic before registering the listeners, so earlier retry state is discarded.
     */
    public void updateLabmateConnectionListeners(final I_ConnectionEvents iConnectionEvents,
                                                        final I_LabMateLogger labmateLogger)
	{
		mConnectionLogic = new RetryConnectionInitLogic(iConnectionEvents, getLabmateMsgHandler());
		mConnectionLogic.reset(System.currentTimeMillis());
		setReconnectionLogic(mConnectionLogic);
		registerEventsListener(iConnectionEvents, labmateLogger);
	}

	boolean getActivateAutomaticMateLeds()
    {
    	return mActivateAutomaticMateLeds;
    }

    /**
     * True only on a recognised tablet whose current link is USB.
     */
    public boolean isStandAloneConnected()
    {
        return isEinsteinTablet() && (getConnectionType() == EnumConnectionType.eConnectedWithUsb);
    }

    /**
     * Returns a new list each call: logger sensors from the latest status first, then internal
     * sensors. The entries are the same objects, but callers such as validateAndUpdateRunParams
     * can remove entries from the list without changing either source.
     */
    public ArrayList<ConnectedSensorParameters> getConnectedSensorList()
    {
        ArrayList<ConnectedSensorParameters> connectedSensorList = new ArrayList<>();
        CDeviceStatus latestLoggerStatus = getLatestLoggerStatus();
        ArrayList<ConnectedSensorParameters> loggerSensors;
        
        if (latestLoggerStatus != null)
        {
	        loggerSensors = latestLoggerStatus.getConnectedSensorList();
	        if (loggerSensors != null)
	        {
	            connectedSensorList.addAll(loggerSensors);
	        }
        }

        if (InternalDeviceStatus.getInstance() != null)
        {
	        loggerSensors = InternalDeviceStatus.getInstance().getInternalSensorList();
	        if (loggerSensors != null)
	        {
	            connectedSensorList.addAll(loggerSensors);
	        }
        }

        return connectedSensorList;
    }

    /**
     * Null when there is no connection manager, or when the manager has no status.
     */
    private CDeviceStatus getLatestLoggerStatus()
    {
        CDeviceStatus latestStatus = null;
        if (mLabmateConnManager != null)
        {
            latestStatus = mLabmateConnManager.getLatestLoggerStatus();
        }
        return latestStatus;
    }

    /** The logger's sensor on that channel; null when it isn't there or there is no logger status. */
    private ConnectedSensorParameters getLoggerSensorParameters(int channelNumber, EnumSensors sensorId)
    {
        CDeviceStatus latestLoggerStatus = getLatestLoggerStatus();
        if (latestLoggerStatus == null)
        {
            return null;
        }
        return CDeviceStatus.getConnectedSensorInfoBySensorId(latestLoggerStatus.getConnectedSensorList(), channelNumber, sensorId);
    }

    /**
     * Builds parameters for a continuous run: 0 samples, no trigger, one view per sensor. Each
     * pair's first value is a sensor id value, mapped through EnumSensors.toEnum; its second value
     * is passed to addSensor unchanged. The run is sent without substitutions.
     */
    public void sendMeterRunCmd(ArrayList<Pair<Integer, Integer>> plugedSensors, int updatePeriod)
    {

        CommandParameters_run.RunParams runParams = new CommandParameters_run.RunParams();

        runParams.m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
        runParams.m_numberOfSamples = 0;
        runParams.m_triggerMode = EnumTriggerMode.noTrigger;
        runParams.m_triggerChannel = 0;
        runParams.m_triggerLevel = 0;
        // sendRunCmd overwrites this with getNumOfSamplesPerPacket before the command is built.
        runParams.m_numberOfSamplesPerPacket = 1;

        CommandParameters_run.CommandParameters_run_builder builder = new CommandParameters_run.CommandParameters_run_builder(true, false);
        builder.setRunParams(runParams);

        for (Pair<Integer, Integer> sensor: plugedSensors)
        {
            ArrayList<Short> sensorsViews = new ArrayList<>();
            // Only view index 0 is requested for each sensor.
            sensorsViews.add(Short.valueOf("0"));

            builder.addSensor(EnumSensors.toEnum(sensor.first), sensor.second, getSensorType(EnumSensors.toEnum(sensor.first)), sensorsViews);
        }
        sendRunCmd(builder, false);
    }

    /**
     * Validates the run first; validation may rewrite channels, ids, types and trigger settings,
     * or send a set-range and stop. Then it builds result slots and channel preferences from a
     * fresh connected list. It computes samples per packet and primes the connection manager.
     * Finally it starts either an internal-only experiment or a logger run, with internal sensors
     * running alongside.
     */
    public EnumRunParamsState sendRunCmd(CommandParameters_run.CommandParameters_run_builder runParamsBuilder, boolean useSubstitutions)
    {
        //cancel previous retry on set range operations
        retryOnSetRangeResult = false;

    	// A null builder reuses the previous builder and substitution flag. This allows a run to
    	// be resent after a set-range, with validation repeated.
    	if (runParamsBuilder != null)
    	{
    		m_RunParamsBuilder = runParamsBuilder;
    		mUseSubstitutions = useSubstitutions;
    	}
    	
    	CommandParameters_run.RunParams runParams = m_RunParamsBuilder.getBuilderRunParams();

        EnumRunParamsState retVal = validateAndUpdateRunParams(runParams, mUseSubstitutions);
        // A set-range reply is reported as ok: the run has not started yet, and
        // retryOnSetRangeResult stays true from validation.
        if (retVal == EnumRunParamsState.sentSetRange)
        {
            return EnumRunParamsState.ok;
        }
        if (retVal != EnumRunParamsState.ok)
        {
            return retVal;
        }
        
        // The list is fetched again because validation removed matched entries from its own copy.
        final ArrayList<ConnectedSensorParameters> connectedSensorList = getInstance().getConnectedSensorList();
        ChannelsPreferences ppf = ChannelsPreferences.getInstance();
        ArrayList<ExperimentResultSingleData> plugedSensors_experimentResults = new ArrayList<>();
    	
    	ArrayList<CommandParameters_run.SensorRunParams> sensorToSample = runParams.m_list_sensorToSample;
        for (int i = 0; i < sensorToSample.size(); ++i)
        {
        	CommandParameters_run.SensorRunParams curSensorInfoReq = sensorToSample.get(i);

            final ConnectedSensorParameters curSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(
            		connectedSensorList, curSensorInfoReq.getSensorChannel(), curSensorInfoReq.getSensorId());
            ConnectedSensorParameters curInternalSensor = curSensor;
            // An internal sensor missing from the list gets placeholder parameters. Any other
            // missing sensor ends the call with invalidSensorId, after earlier sensors may already
            // have added channel preferences.
            if (curInternalSensor == null && curSensorInfoReq.getSensorType() == EnumSensorType.internal)
            {
            	curInternalSensor = createInternalConnectedSensorParameters(curSensorInfoReq.getSensorId(), (short)EnumSensorType.internal.getVal());
            }
            if (curInternalSensor == null)
            {
                return EnumRunParamsState.invalidSensorId;
            }

            //add to a list that the result handler is provide with for parsing
            ArrayList<Short> sensorSelectedViews = curSensorInfoReq.getSensorSelectedViews();
            for (int j = 0; j < sensorSelectedViews.size(); ++j)
            {
                // Each selected view gets its own result slot, and the slot's filter flag comes
                // from that view in the catalogue.
                boolean shouldFilterData = getSensorInfo(curSensorInfoReq.getSensorId())
                		.getViewByIndex(sensorSelectedViews.get(j))
                		.shouldFilterView();
                plugedSensors_experimentResults.add(new ExperimentResultSingleData(curInternalSensor, sensorSelectedViews.get(j), shouldFilterData));
            }

            // Internal sensors get result slots but no channel preferences or complex-sensor
            // objects.
            if (curSensorInfoReq.getSensorType() == EnumSensorType.internal)
            {
            	continue;
            }

            //add next sensor info to the active preference only on last plugged sensor or when switching channels
            if (i == runParams.m_list_sensorToSample.size() - 1 || 
                    curSensorInfoReq.getSensorChannel() != runParams.m_list_sensorToSample.get(i + 1).getSensorChannel())
            {
            	ppf.addChannelPreference(curSensorInfoReq.getSensorChannel(), curInternalSensor.getUserSensorId());
                // Complex sensors also get a processing object sized by the total sample count and
                // the rate in samples per second.
                if (isComplexSensor(curSensorInfoReq.getSensorId()))
                {
                	ppf.getAllChannelData(
                	          curSensorInfoReq.getSensorChannel(),
                	          curInternalSensor.getUserSensorId())
                          .setSensorInstance(createSensorInstance(
                        		  curSensorInfoReq.getSensorId(), 
                        		  curSensorInfoReq.getSensorChannel(), 
                        		  runParams.m_numberOfSamples, 
                        		  getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit)));

                }
            }

        }

        //calculate the amount of samples in a single packet
        runParams.m_numberOfSamplesPerPacket = getNumOfSamplesPerPacket(
                runParams.m_samplingRateUnitType,
                runParams.m_SamplesNumPerTimeUnit,
                sensorToSample.size());
        // Packet count is total samples divided by samples per packet, using integer division.
        // Example: 1000 samples at 100 per second gives 4 per packet and 250 packets. A continuous
        // run with 0 samples gives 0.
        mLabmateConnManager.initBeforeRunExperiment(runParams.m_runningMode, runParams.m_CheckResultBoundaries, runParams.m_numberOfSamplesPerPacket, runParams.m_numberOfSamples / runParams.m_numberOfSamplesPerPacket, plugedSensors_experimentResults);

    	// Without any logger sensor, no logger command is sent: only internal sensors are
    	// activated and timed by the connection manager.
    	if (isRunningOnlyWithInternalSensors(runParams))
    	{
			runParams.m_runningMode = EnumRunMode.en_runOnlyInternal;
    		mInternalSensors = CInternalSensors.getNewInstance(
    		        plugedSensors_experimentResults,
                    runParams.m_numberOfSamplesPerPacket, 
                    runParams.m_TimeInterval);
    		
            for (int i = 0; i < sensorToSample.size(); ++i)
            {
            	CommandParameters_run.SensorRunParams curSensorInfoReq = sensorToSample.get(i);
            	EnumSensors curSensorId = curSensorInfoReq.getSensorId();
                if (EnumSensors.isDeviceInternalSensor(curSensorId))
                {
                    mInternalSensors.activateInternalSensor(
                    		curSensorId, 
                    		curSensorInfoReq.getSensorSelectedViews().size());
                } 
            }
    		
            mLabmateConnManager.startInternalSensorsExperiment(runParams.m_TimeInterval, runParams.m_numberOfSamples);
    	}
    	else
    	{
            // Logger branch: the mode depends on link and rate, and internal sensors run alongside
            // the logger.
            runParams.m_runningMode = calculateRunningMode(getConnectionType(), runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit);
    		mInternalSensors = CInternalSensors.getNewInstance(runParams.m_TimeInterval);
            updateCpuTemperatureMonitoring(runParams);

            // Sensors on the same channel must sit next to each other in the list. The mask
            // collects sub-channel bits until the next sensor is on another channel, and then one
            // channel entry is added. Example: sub-channels 0 and 2 on channel 1 give mask 1 | 4 =
            // 5.
            int channelNumber = -1;
            int curSubChannelsMask = 0;
            for (int i = 0; i < sensorToSample.size(); ++i)
            {
            	CommandParameters_run.SensorRunParams curSensorInfoReq = sensorToSample.get(i);
                channelNumber = curSensorInfoReq.getSensorChannel();
                EnumSensors sensorId = curSensorInfoReq.getSensorId();
                
                if (EnumSensors.isDeviceInternalSensor(sensorId))
                {
                    mInternalSensors.activateInternalSensor(sensorId, curSensorInfoReq.getSensorSelectedViews().size());
                    continue;
                }

                SensorParameters curSensorInfo = getSensorInfo(sensorId);
                ConnectedSensorParameters connectedSensorInfo = CDeviceStatus.getConnectedSensorInfoBySensorId(
                		connectedSensorList,
                		curSensorInfoReq.getSensorChannel(), 
                		curSensorInfoReq.getSensorId());
            	// Sets bit (1 << sub-channel number) for the requested sensor.
            	curSubChannelsMask |= 1 << CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorList, 
            			curSensorInfoReq.getSensorChannel(), 
            			curSensorInfoReq.getSensorId()).getSubChannelNumber();
                // Sub-channels the catalogue marks as not displayed are also set in the mask, next
                // to the requested one.
                for (int j = 0; j < curSensorInfo.getSubChannels().size(); ++j)
                {
                    if (!((SensorSubChannelParameters) curSensorInfo.getSubChannels().get(j)).getIsSensorDisplayed())
                    {
                        curSubChannelsMask |= 1<< ((SensorSubChannelParameters) curSensorInfo.getSubChannels().get(j)).getSubChannelNumber();
                    }
                }


                if (runParams.m_list_sensorToSample.size() <= i + 1 ||
                		runParams.m_list_sensorToSample.get(i + 1).getSensorChannel() != channelNumber)
                {
                    // A non-zero sub-channel on the channel's last sensor forces the serial type.
                    // Otherwise the requested type is used, with unknown resolved from the
                    // catalogue.
                    EnumSensorType curSensorType = (connectedSensorInfo.getSubChannelNumber() != 0) ? 
                            EnumSensorType.serial : 
                            		curSensorInfoReq.getSensorType() == EnumSensorType.unknown ?
                            		getSensorType(curSensorInfoReq.getSensorId()) : curSensorInfoReq.getSensorType();


                    // The cast to byte keeps only mask bits 0 to 7.
                    m_RunParamsBuilder.addChannel(
                    		(short) channelNumber, 
                    		curSensorType.getVal(), 
                    		(byte) curSubChannelsMask);

                    // Cleared so the next channel starts with an empty mask.
                    curSubChannelsMask = 0;

                }
            }

            // On T2 and T3 tablets linked by USB, the GPIO wakeup is driven high for the run, with
            // errors ignored.
            if (getTabletType() == EnumDeviceType.eEinstein_T_2 || getTabletType() == EnumDeviceType.eEinstein_T_3)
            {
            	if (getConnectionType() == EnumConnectionType.eConnectedWithUsb)
            	{
		            try
		            {
		            	GPIOManager.getInstance(mApplicationContext).setGpioWakeup(1);
		            }
		            catch (Exception e)
		            {}
            	}
            }

            // Internal sensor logging starts before the logger command is sent.
            mInternalSensors.startInternalSensorsLogging();
            mLabmateConnManager.sendCommandToLabmate(m_RunParamsBuilder.createCmd());
        }

        return EnumRunParamsState.ok;
    }

    /**
     * Only exactly 100000 samples per second changes the mode. Over Bluetooth it gives offline; on
     * the eEinstein1 type it gives semi-offline. Example: 1000 samples per second, or any minute
     * or hour rate, gives normal.
     */
    public EnumRunMode calculateRunningMode(final EnumConnectionType connectionType, EnumSamplingRateUnit smpRateUnit, int samplesPerSecond)
    {
        if (smpRateUnit == EnumSamplingRateUnit.samplesPerSecond)
        {
            if (samplesPerSecond == 100000)
            {
                if (connectionType == EnumConnectionType.eConnectedWithBlueTooth)
                {
                    return EnumRunMode.en_runOffline;
                }

                if (getTabletType() == EnumDeviceType.eEinstein1)
                {
                    return EnumRunMode.en_runSemiOffline;
                }
            }
        }

        return EnumRunMode.en_runNormal;
    }

    /**
     * Converts to samples per second. Examples: 30 per minute gives 0.5; 7200 per hour gives 2. A
     * unit not listed leaves 0.
     */
    static float getAmountOfSamplesPerSecond(EnumSamplingRateUnit timeUnitType, int samplesPerTimeUnitNumber)
    {
        float amountOfSamplesPerSecond = 0;

        switch (timeUnitType)
        {
            case samplesPerSecond:
                amountOfSamplesPerSecond = samplesPerTimeUnitNumber;
                break;
            case samplesPerMinute:
                amountOfSamplesPerSecond = samplesPerTimeUnitNumber / 60f;
                break;
            case samplesPerHour:
                amountOfSamplesPerSecond = samplesPerTimeUnitNumber / 3600f;
                break;
        }

        return amountOfSamplesPerSecond;
    }

    /**
     * False when no connection manager exists; otherwise the send result.
     */
    public boolean sendTimingTriggerRun(CommandParameters_timingTrigger triggeredRunCommand)
    {
        return (mLabmateConnManager == null) ? false :
        	mLabmateConnManager.sendCommandToLabmate(triggeredRunCommand);
    }

    /**
     * Accepts a range change only in two cases. Neither sensor uses the ISE adapter, and the
     * target lies in the current sensor's range list. Or both use it and their range indexes
     * differ. Every other pair, or a sensor missing from the catalogue, returns false without
     * sending. A connection manager must exist.
     */
    public boolean sendSetRange(int channelNum, EnumSensors sensorType, EnumSensors rangeSensor)
    {
    	SensorParameters curSensorParam = getSensorInfo(sensorType);
        SensorParameters rangeSensorParam = getSensorInfo(rangeSensor);
        
        if (curSensorParam == null || rangeSensorParam == null)
        {
			return false;
        }
    
        if (!curSensorParam.isUsingISEAdapter() && !rangeSensorParam.isUsingISEAdapter())
        {
            if (!areSensorsInRange(sensorType, rangeSensor))
            {
                return false;
            }
        }
        else if (curSensorParam.isUsingISEAdapter() && rangeSensorParam.isUsingISEAdapter())
        {
            if (curSensorParam.getSensorRangeIndex() == rangeSensorParam.getSensorRangeIndex())
            {
                return false;
            }

        } else
        {
            return false;
        }
        
        // Only the first of the four range slots carries the target's range index; the other three
        // are sent as 0.
        int[] wantedRanges = new int[] { 0, 0, 0, 0 };
        wantedRanges[0] = rangeSensorParam.getSensorRangeIndex();

        CLabMateManager.CommandParameters_setSensorRange cmd = new CLabMateManager.CommandParameters_setSensorRange(
        		channelNum,
                wantedRanges[0],
                wantedRanges[1],
                wantedRanges[2],
                wantedRanges[3]);
        mLabmateConnManager.sendCommandToLabmate(cmd);
        return true;
    }

    /**
     * The internal sensor timer is stopped before any other check. A run using only internal
     * sensors needs no logger command, so it returns true; otherwise the STOP command's send
     * result is returned.
     */
    public boolean sendStop()
    {
        CInternalSensors.stopInternalSensorsTimer();
        
        if (mLabmateConnManager == null)
        {
            return false;
        }

        if (mLabmateConnManager.getIsRunningOnlyInternalSensors())
        {
            CInternalSensors.stopInternalSensorsTimer();
            return true;
        }

        return mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_STOP));
    }

    /**
     * False without a manager. True during an internal-only run, with no command sent. Otherwise
     * the send result of the logger test command.
     */
    public boolean sendTestLoggerII()
    {
    	return mLabmateConnManager == null ? false 
      	  	  	  : 
      	mLabmateConnManager.getIsRunningOnlyInternalSensors() 
      		? true  
      	    : 
      	mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_TEST_LOGGER_II));
    }

    /**
     * Sent only over a BLE link; any other link, or no manager, returns false.
     */
    public boolean sendBuzzerFeedbackRequestToMate(byte buzzerSetNumber, byte volume, byte sequenceId)
    {
    	return mLabmateConnManager == null ? false
    			                   :
    			mLabmateConnManager.getConnectionType() != EnumConnectionType.eConnectedWithBle ?
    					   false 
    					   				   :
    					mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters_Buzzer(buzzerSetNumber, volume, sequenceId));
    }
    
    /**
     * Same rule as the buzzer request: BLE links only, false otherwise.
     */
    public boolean sendLedSequenceFeedbackRequestToMate(byte duration, LedSequence intermittentId, LedSequence alternatingId, LedSequence singleShotId)
    {
    	return mLabmateConnManager == null ? false
                   :
							mLabmateConnManager.getConnectionType() != EnumConnectionType.eConnectedWithBle ?
									   false
									   				   :
									mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters_LedSequence(duration, intermittentId, alternatingId, singleShotId));
    }

    /**
     * The status timer is stopped before the download command and is not restarted here.
     */
    public boolean sendDownloadExperiment()
    {
    	if (mLabmateConnManager == null)
    		return false;

        stopStatusSending();
        return mLabmateConnManager.sendCommandToLabmate(
        	new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_DOWNLOAD));
    }

    void sendEnterDfuMode()
    {
    	if (mLabmateConnManager != null)
    	{
    		mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_ENTER_DFU_MODE));
    	}
    }

    /**
     * A missing manager or status leads to a NullPointerException that is caught here, so the
     * result is false.
     */
    public boolean isEinsteinLabmateLoggerChargerConnected()
    {
        try
        {
            return getLatestLoggerStatus().isBatteryCharging();
        }
        catch (NullPointerException e)
        {
            return false;
        }
    }


    /**
     * A missing manager or status gives eBatteryLevelNone through the caught NullPointerException.
     */
    public EnumBatteryLevel getEinsteinLabmateLoggerBatteryLevel()
    {
        try
        {
            return getLatestLoggerStatus().getBatteryLevel();
        }
        catch (NullPointerException e)
        {
            return EnumBatteryLevel.eBatteryLevelNone;
        }
    }


    /**
     * Looks only at logger sensors, and returns null when the sensor is absent or has no status.
     */
    public CalibrationData getUserSensorCalibrationValues(int channel_number, EnumSensors sensor_id)
    {
        ConnectedSensorParameters sensorParams = getLoggerSensorParameters(channel_number, sensor_id);
        return (sensorParams != null) ? (sensorParams.getCalibrationData()) : null;
    }


    /**
     * Null when the channel has no data for that sensor or no complex-sensor object; both come
     * through the caught NullPointerException.
     */
    public SensorValues getResultFromSensor(int chnNumber, EnumSensors sensor)
    {
        try
        {
            return ChannelsPreferences.getInstance().getAllChannelData(chnNumber, sensor).getSensorComplex().getResults();
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

    public EnumConnectionType getConnectionType()
    {
    	return mLabmateConnManager == null ? EnumConnectionType.eConnectedWithNone : mLabmateConnManager.getConnectionType();
    }

    /**
     * This getter and the next two give "0.0", and the double getter gives 0, when there is no
     * manager or no handshake yet.
     */
    public String getHardwareVersion_string()
    {
        if (mLabmateConnManager != null)
        {
            CDeviceHandShake handShake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handShake != null)
            {
            	return handShake.getHardWareVersion_string();
            }
        }
        return "0.0";
    }

    public String getFirmWareVersion()
    {
    	if (mLabmateConnManager != null)
        {
            CDeviceHandShake handShake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handShake != null)
            {
            	return handShake.getFirmWareVersion();
            }
        }
        return "0.0";
    }

    public String getBootVersion()
    {
    	if (mLabmateConnManager != null)
        {
            CDeviceHandShake handShake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handShake != null)
            {
            	return handShake.getBootVersion();
            }
        }
        return "0.0";
    }

    public double getHardwareVersion_double()
    {
        if (mLabmateConnManager != null)
        {
            CDeviceHandShake handShake = mLabmateConnManager.getLatestLoggerHandshake();
            if (handShake != null)
            {
            	return handShake.getHardWareVersion_double();
            }
        }
        return 0;
    }

    /**
     * Searches the full list, internal sensors included, while setChannelCalibration looks only at
     * logger sensors.
     */
    public void removeCalibrationDataForSensor(int channelNumber, EnumSensors sensorId)
    {
        final ConnectedSensorParameters connectedSensorParameters = CDeviceStatus.getConnectedSensorInfoBySensorId(LabmatesHandler.getInstance().getConnectedSensorList(), channelNumber, sensorId);
        if (connectedSensorParameters != null)
        {
            connectedSensorParameters.setCalibrationData(null);
        }
    }

    /**
     * Finds the logger sensor and its catalogue entry, then picks the calibration type for the
     * view. Drop counter, rotary motion and smart pulley store a raw factor. The other types
     * convert all four inputs to raw units and fit one point, two points, or a log law for
     * ion-selective sensors. The result is stored on the connected sensor and returned; any null
     * return leaves the stored calibration unchanged.
     */
    public CalibrationData setChannelCalibration(int channelNumber,
                                                 final EnumSensors sensorId,
                                                 float rawDataValue1Calibration, float sensorDataValue1Calibration,
                                                 float rawDataValue2Calibration, float sensorDataValue2Calibration,
                                                 int viewNumber, long timestampCreated)
    {
        final ConnectedSensorParameters connectedSensorParameters = getLoggerSensorParameters(channelNumber, sensorId);
        if (connectedSensorParameters == null)
        {
            return null;
        }

        final SensorParameters sensorParameters = getSensorInfo(sensorId.getVal());
        if (sensorParameters == null)
        {
            return null;
        }

        CalibrationData newCalibrationData = null;
        EnumCalibrationType calibrationType = sensorParameters.getCalibrationType(viewNumber);
        
        if (calibrationType == EnumCalibrationType.e_drop_counter
                || calibrationType == EnumCalibrationType.e_rotary_motion
                || calibrationType == EnumCalibrationType.e_smart_pulley)
        {
            // For these types the first raw value is stored as the slope factor, and the other
            // three inputs are ignored.
            return setSpecialCaseSensorCalibration(
            		connectedSensorParameters,
                    rawDataValue1Calibration, 
                    viewNumber, 
                    timestampCreated);
        }

        // All four inputs go through the same raw conversion for the chosen view, so the fits
        // below work in raw units.
        float convertedRawValue1 = CLabMateManager.getRawValueFromSensorValue(
        		rawDataValue1Calibration, 
        		connectedSensorParameters, 
        		viewNumber, 
        		0);

        float convertedSensorValue1 = CLabMateManager.getRawValueFromSensorValue(
        		sensorDataValue1Calibration, 
        		connectedSensorParameters, 
        		viewNumber,
        		0);

        float convertedRawValue2 = CLabMateManager.getRawValueFromSensorValue(
        		rawDataValue2Calibration,
                connectedSensorParameters,
                viewNumber,
                0);

        float convertedSensorValue2 = CLabMateManager.getRawValueFromSensorValue(
        		sensorDataValue2Calibration, 
        		connectedSensorParameters, 
        		viewNumber,
                0);

        switch (calibrationType)
        {
            case e_none:
                return null;
            case e_one_point:
                // One point keeps slope 1 and stores the raw-minus-sensor difference as the
                // offset. Example: converted values of 2.5 and 2.0 give an offset of 0.5.
                newCalibrationData = new CalibrationData(
                        1,
                        convertedRawValue1 - convertedSensorValue1,
                        sensorDataValue1Calibration,
                        sensorDataValue2Calibration,
                        rawDataValue1Calibration,
                        rawDataValue2Calibration,
                        viewNumber,
                        timestampCreated
                );
                break;
            case e_two_point:
            {
                // Equal sensor values would convert to equal raw values and make the denominator
                // zero, so null is returned instead. Example: converted raw 2 and 6 against
                // converted sensor 1 and 3 give slope (6−2)/(3−1) = 2 and offset 2 − 1·2 = 0.
                if (sensorDataValue1Calibration != sensorDataValue2Calibration)
                {
                    float newLinearSlope = (convertedRawValue2 - convertedRawValue1) / (convertedSensorValue2 - convertedSensorValue1);
                    newCalibrationData = new CalibrationData(newLinearSlope,
                            convertedRawValue1 - convertedSensorValue1 * newLinearSlope,
                            sensorDataValue1Calibration,
                            sensorDataValue2Calibration,
                            rawDataValue1Calibration,
                            rawDataValue2Calibration,
                            viewNumber,
                            timestampCreated);
                } else
                {
                    return null;
                }
                break;
            }
            case e_log_two_point:
            {
            	double aPh2 = 0;
            	double bPh2 = 0;
            	double NernstConst = 0;
            	double phC = 0;

                // Each ion sets the four constants of the log fit. Any sensor not listed keeps all
                // four at 0.
                switch (sensorParameters.getSensorID())
                {
	                case DT_ISE_FLUORIDE:
	                case EN_ISE_FLUORIDE:
		                aPh2 = -56;
		                bPh2 = 120;
		                NernstConst = -302.873;
		                phC = 0.147923372;
                        break;
                        
	                case DT_ISE_SODIUM:
	                case EN_ISE_SODIUM:
		            	aPh2 = 56;
		            	bPh2 = -12;
		                NernstConst = -302.873;
		                phC = 0.147923372;
                        break;
                        
	                case DT_ISE_LEAD:
	                case EN_ISE_LEAD:
	                	aPh2 = 28;
	                	bPh2 = -136.428;
		                NernstConst = -187.664;
		                phC = 0.09165521;
	                    break;

	                case DT_ISE_AMMONIUM:
	                case EN_ISE_AMMONIUM:
	                	aPh2 = 56;
	                	bPh2 = 0;
		                NernstConst = -302.873;
		                phC = 0.147923372;
		                break;
		                
	                case DT_ISE_NITRATE:
	                case EN_ISE_NITRATE:
	                	aPh2 = -56;
	                	bPh2 = 168;
		                NernstConst = -302.873;
		                phC = 0.147923372;
		                break;
		                
	                case DT_ISE_POTASSIUM:
	                case EN_ISE_POTASSIUM:
	                	aPh2 = 56;
	                	bPh2 = -6;
		                NernstConst = -302.873;
		                phC = 0.147923372;
		                break;

	                case DT_ISE_BROMIDE:
	                case EN_ISE_BROMIDE:
	                	aPh2 = -56;
	                	bPh2 = 169.715;
		                NernstConst = -302.873;
		                phC = 0.147923372;
		                break;

	                case DT_ISE_CHLORIDE:
	                case EN_ISE_CHLORIDE:
	                	aPh2 = -56;
	                	bPh2 = 286;
		                NernstConst = -302.873;
		                phC = 0.147923372;
		                break;

	                case DT_ISE_CALCIUM:
	                case EN_ISE_CALCIUM:
	                	aPh2 = 28;
	                	bPh2 = 2;
		                NernstConst = -187.664;
		                phC = 0.09165521;
		                break;
                }
                
                
                float m1;
                float m0;
                // Without an ISE adapter, the raw readings are converted with view 0. The slope
                // comes from their difference over the log10 ratio of the raw inputs, and m0 is
                // the intercept at the second raw input.
                if (!sensorParameters.isUsingISEAdapter() && !sensorParameters.isUsingDtISEAdapter())
                {
                	double temp0 = CLabMateManager.getRawValueFromSensorValue(rawDataValue1Calibration, 
                        		connectedSensorParameters, 
                        		0,
                                0);
                	
                	double temp1 = CLabMateManager.getRawValueFromSensorValue(rawDataValue2Calibration,
                            connectedSensorParameters,
                            0,
                            0);

                	m1 = (float) ((temp0 - temp1) * phC / Math.log10(rawDataValue1Calibration / rawDataValue2Calibration));
                	
                	m0 = (float) ((temp0*phC) + NernstConst - Math.log10(rawDataValue2Calibration) * m1);
                }
                else
                {
                	// With an adapter, the expected potential is a·log10(value) + b, and the slope
                	// is fitted against log10 of the raw inputs. Example: a = 56, b = 0, values 1
                	// and 10 give 0 and 56. Raws 10 and 100 give logs 1 and 2, so slope 56 and m0
                	// = 0 − 1·56 = −56.
                	double temp0 = aPh2 * Math.log10(sensorDataValue1Calibration) + bPh2;
                	double temp1 = aPh2 * Math.log10(sensorDataValue2Calibration) + bPh2;
                	double slope = (temp1 - temp0) / (Math.log10(rawDataValue2Calibration) - Math.log10(rawDataValue1Calibration));
                	m1 = (float) slope;
                	
                	m0 = (float) (temp0 - (Math.log10(rawDataValue1Calibration) * slope));
                }

                newCalibrationData = new CalibrationData(
                		m1,
                        m0,
                        sensorDataValue1Calibration,
                        sensorDataValue2Calibration,
                        rawDataValue1Calibration,
                        rawDataValue2Calibration,
                        viewNumber,
                        timestampCreated
                        );
                break;
            }
            default:
                return null;
        }
        connectedSensorParameters.setCalibrationData(newCalibrationData);
        return newCalibrationData;
    }

 
	/**
	 * Fills every field except the slope, view and timestamp with −1, and stores the result on the
	 * sensor right away.
	 */
	private CalibrationData setSpecialCaseSensorCalibration(ConnectedSensorParameters connectedSensorParameters,
                                                            float slopeFactorCalibration,
                                                            int viewNumber, long timestampCreated)
    {
        CalibrationData newCalibrationData = new CalibrationData(
                slopeFactorCalibration,
                -1,
                -1,
                -1,
                -1,
                -1,
                viewNumber,
                timestampCreated
        );
        connectedSensorParameters.setCalibrationData(newCalibrationData);
        return newCalibrationData;
    }

    /**
     * False only when the logger sensor is not found. A zero value clears the offset. The four
     * light ranges scale the value by fixed factors, for example 3 on the 8 klux range gives 24.
     * Any other sensor stores raw(value) − raw(0) for the given view.
     */
    public boolean setZeroCalibration(int channelNumber, EnumSensors sensorId, float zeroValue, int viewNumber)
    {
        ConnectedSensorParameters connectedSensorParameters = getLoggerSensorParameters(channelNumber, sensorId);
        if (connectedSensorParameters == null)
        {
            return false;
        }

        if (zeroValue == 0)
        {
        	connectedSensorParameters.setZeroOffset(0);
            return true;
        }

        switch (sensorId)
        {
            case MATE_LIGHT_128_KLUX:
            	connectedSensorParameters.setZeroOffset(zeroValue / 2);
                return true;
            case MATE_LIGHT_8_KLUX:
            	connectedSensorParameters.setZeroOffset(zeroValue * 8);
                return true;
            case MATE_LIGHT_1_KLUX:
            	connectedSensorParameters.setZeroOffset(zeroValue * 64);
                return true;
            case MATE_LIGHT_FULL_RANGE:
            	connectedSensorParameters.setZeroOffset(zeroValue / 29f);
                return true;
        }

        connectedSensorParameters.setZeroOffset(
        			(float) CLabMateManager.getRawValueFromSensorValue(zeroValue, connectedSensorParameters, viewNumber, 0)
        		  - CLabMateManager.getRawValueFromSensorValue(0, connectedSensorParameters, viewNumber, 0));
        return true;
    }

    public float getZeroCalibration(int channelNumber, EnumSensors sensorId)
    {
        ConnectedSensorParameters connectedSensorParameters = getLoggerSensorParameters(channelNumber, sensorId);
        // Returns 0 when the sensor is not connected on that channel or there is no logger status.
        return (connectedSensorParameters == null) ? 0 : connectedSensorParameters.getZeroOffset();
    }

	/**
	 * An empty sensor list counts as internal-only, because no entry fails the check.
	 */
	static boolean isRunningOnlyWithInternalSensors(CommandParameters_run.RunParams runParams)
    {
    	boolean isRunningOnlyWithInternalSensors = true;
    	
    	ArrayList<CommandParameters_run.SensorRunParams> sensorToSample = runParams.m_list_sensorToSample; 
    	for (int i = 0; i < sensorToSample.size(); ++ i)
    	{
    		if (!EnumSensors.isDeviceInternalSensor(sensorToSample.get(i).getSensorId()))
    		{
    			isRunningOnlyWithInternalSensors = false;
    			break;
    		}
    	}
    	
    	return isRunningOnlyWithInternalSensors;
    }
    
    /**
     * Turns monitoring on when any requested sensor is MATE_INTERNAL_TEMPERATURE, and off
     * otherwise.
     */
    static void updateCpuTemperatureMonitoring(CommandParameters_run.RunParams runParams)
    {
    	for (int i = 0; i < runParams.m_list_sensorToSample.size(); ++ i)
    	{
    		if (runParams.m_list_sensorToSample.get(i).getSensorId() == EnumSensors.MATE_INTERNAL_TEMPERATURE)
    		{
    			sShouldUpdateCpuTemperature = true;
    	    	return;
    		}
    	}
        sShouldUpdateCpuTemperature = false;
    }
    
    static void stopCpuTemperatureMonitoring()
    {
    	sShouldUpdateCpuTemperature = false;
    }

    /**
     * Minute and hour rates always use 1. For per-second rates, anything up to 25 gives 1,
     * otherwise rate / 25 in integer division. Examples: 26 gives 1, 100 gives 4, 1000 gives 40.
     */
    private static short getNumOfSamplesPerPacket(EnumSamplingRateUnit timeUnitType, int samplesPerTimeUnitNumber, int numOfPluggedSensors)
    {
        if (timeUnitType != EnumSamplingRateUnit.samplesPerSecond)
        {
            return 1;
        }

        return samplesPerTimeUnitNumber <= TARGET_PPS ? 1 : ((short) (samplesPerTimeUnitNumber / TARGET_PPS));
    }

    /**
     * Creates the connection manager first if it is missing, so a bootloader update can start from
     * a handler message after release.
     */
    private void updateBootloader()
    {
        if (mLabmateConnManager == null)
        {
            mLabmateConnManager = new LabmateConnectionManager(mApplicationContext, 
            		getLabmateMsgHandler());
        }
        mLabmateConnManager.updateBootloader(mApplicationContext);
    }

    /**
     * Any result other than 1 counts as failure and makes the retry logic give up. Both the
     * manager and mConnectionLogic must already exist.
     */
    void updateFirmware()
    {
        if (mLabmateConnManager.updateFirmware(false) != 1)
        {
            mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
        }
    }

    /**
     * Carries the USB connection so the DFU notice can run on its own thread.
     */
    private class runnable_notifyDeviceInDfuMode implements Runnable
	{
		UsbDeviceConnection m_connection;

		runnable_notifyDeviceInDfuMode(UsbDeviceConnection connection)
		{
			m_connection = connection;
		}

		@Override
		public void run()
		{
			mLabmateConnManager.notifyDeviceInDfuMode(m_connection);
		}
	}

	/**
	 * Runs the notice on a new thread, so the handler thread that calls this does not wait for it.
	 */
	private void notifyDeviceInDfuMode(UsbDeviceConnection connection)
    {
        Thread t = new Thread(new runnable_notifyDeviceInDfuMode(connection));
        t.start();
    }

	/**
	 * Reads one line from the thermal file: the generic zone on API 24 and later, a fixed sensor
	 * path before that. Dividing by 1000 turns millidegrees into degrees. The window removes the
	 * value in the slot about to be overwritten and adds the new one. Example: slot 5 held 40 and
	 * the reading is 45000, so the sum grows by 5. Any failure resets the whole window.
	 */
	private void readCPUTemperature()
	{
		String THERMAL_ZONE = "/sys/class/thermal/thermal_zone0/";
		String THERMAL_SENSOR = "temp";

		File targetFile = null;

		if (Build.VERSION.SDK_INT >= 24)
		{
			targetFile = new File(THERMAL_ZONE, THERMAL_SENSOR);
		}
		else
		{
			targetFile = new File("/sys/devices/ff280000.tsadc/", "temp1_input");
		}

        try
        {
			BufferedReader reader = new BufferedReader(new FileReader(targetFile));
            String line = reader.readLine();
            reader.close();
            float temperatureValue = Float.valueOf(line); 
			sCpuLastTemperaturesAccumulate -= cpuTemperatureLastValues[cpuTemperatureWritePosition];
			cpuTemperatureLastValues[cpuTemperatureWritePosition] = temperatureValue / 1000f;
			sCpuLastTemperaturesAccumulate += cpuTemperatureLastValues[cpuTemperatureWritePosition];
			cpuTemperatureWritePosition = (cpuTemperatureWritePosition + 1) % CPU_TEMP_WIN_SIZE;
            sCpuTemperatureReceivedParts = Math.min(sCpuTemperatureReceivedParts + 1, CPU_TEMP_WIN_SIZE);
		}
        catch (Exception e)
        {
        	initCpuTemperatureValues();
        }
		
	}
	

	/**
	 * Also passes the logic to the connection manager when one exists, so later connection events
	 * reach it.
	 */
	void setReconnectionLogic(ConnectionInitLogic logic)
    {
        m_UserReconnectionLogic = logic;
        if (mLabmateConnManager != null)
        {
            mLabmateConnManager.setLoggerConnectionListener(logic);
        }
    }

    /**
     * Returns true at once while a firmware update is pending. Otherwise it makes sure the manager
     * has a handler and current listeners. A live link gets any run stopped and the status timer
     * restarted. Without a link it returns false if a reconnect thread is still running; otherwise
     * it interrupts any old thread and starts a new one. A connection manager must exist.
     */
    boolean initLabMateConnection(boolean shouldResetLogger)
    {

        if (LabmateConnectionManager.isNeedUpdateFirmware)
        {
        	Log.d("__UPGRADE__", "__MILAB__  " + "--- <initLabMateConnection>"
                    + " --- mLabmateConnManager!= null && mLabmateConnManager.isNeedUpdateFirmware .........");
        	return true;
        }
        
        if (mLabmateConnManager.getMessageHandler() == null)
        {
            mLabmateConnManager.setMessageHandler(labmateMsgHandler);
            mLabmateConnManager.registerLoggerHandler(labmateMsgHandler);
        }
        mLabmateConnManager.setLoggerEventsListener(m_LabMateLoggerEventsListener);
        mLabmateConnManager.setLoggerConnectionListener(m_UserReconnectionLogic);

        if (mLabmateConnManager.getIsConncted())
        {
        	Log.d("__UPGRADE__", "__MILAB__  " + "--- <initLabMateConnection>"
                    + " --- mLabmateConnManager.getIsConncted() == TRUE .........");
        	
        	// The stop comes before the status timer restarts, so status polling does not overlap
        	// a running experiment.
        	sendStop();
            startStatusSendingTimer(STATE_SEND_STATUS);
        }
        else
        {
        	if(isAlreadyTryingToConnect())
        	{
        		return false;
        	}
        	
        	if (t_initReconnectToLabmate!=null)
        	{
        		t_initReconnectToLabmate.interrupt();
        		t_initReconnectToLabmate = null;
        	}
        	
        	Log.d("__UPGRADE__", "__MILAB__  " + "--- <initLabMateConnection>"
                    + " --- mLabmateConnManager.getIsConncted() == FALSE  new Thread_initReconnectToLabmate .........");
        	
        	t_initReconnectToLabmate = new Thread_initReconnectToLabmate(shouldResetLogger);
        	t_initReconnectToLabmate.start();
        }

        return true;
    }

    /**
     * Runs the blocking initLabMate call away from the caller. isRunning goes false when run ends,
     * which lets isAlreadyTryingToConnect allow a new attempt.
     */
    private class Thread_initReconnectToLabmate extends Thread
    {

        private Boolean isRunning;
        private final boolean b_ResetLogger;

        Thread_initReconnectToLabmate(boolean shouldResetLogger)
        {
            b_ResetLogger = shouldResetLogger;
            isRunning = true;
        }

        @Override
        public void run()
        {
            // The thread was built without a Runnable, so Thread.run here does nothing.
            super.run();
            if (LabmateConnectionManager.isNeedUpdateFirmware)
            {
                return;
            }
            
            if (mLabmateConnManager == null)
            {
            	initLabMateConnection(true);
            }
            // The value initLabMate returns is stored as the BLE support flag. When it is false
            // and permission holds, the logger is revived on every tablet type except eEinstein1,
            // and a failure is reported.
            sIsBleSupported = mLabmateConnManager.initLabMate(mApplicationContext, b_ResetLogger, true);

            if (LabmateConnectionManager.getFourierLoggerPermission())
            {
                if (!sIsBleSupported)
                {
                    if (getTabletType() != EnumDeviceType.eEinstein1)
                        getInstance().rinasceLogger();
                    if (m_LabMateConnectionEventsListener != null)
                    {
                        m_LabMateConnectionEventsListener.ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason.COMM_FAILED_RINASCE_LOGGER);
                    }
                }
            }

            synchronized (isRunning)
            {
                isRunning = false;
            }

        }

        public boolean isRunning()
        {
            synchronized (isRunning)
            {
                return isRunning;
            }
        }

    }

    /**
     * A sensor missing from the catalogue, or one whose type is unknown, is treated as analog.
     */
    static EnumSensorType getSensorType(final EnumSensors sensorId)
    {
    	SensorParameters sensorInfo = CSensorsInfo.getSensorInfo(sensorId);
        if (sensorInfo == null)
        {
            return EnumSensorType.analog;
        }

        return (sensorInfo.getSensorType() == EnumSensorType.unknown.getVal()) ? EnumSensorType.analog : EnumSensorType.toEnum(sensorInfo.getSensorType());
    }

    void setIsInUpdateService(boolean isInUpdateService)
    {
        m_IsInUpdateService = isInUpdateService;
    }

    /**
     * Sets the state, removes every pending 1008 message, then posts one after
     * STATUS_PERIOD_MILLIS. Repeated calls therefore never stack timers.
     */
    void startStatusSendingTimer(final short opCode)
    {
    	Log.d("__WAKEUP__", TAG + " --- Start sending  STATUS AND KEEP_ALIVE.........");
        mStatusTimerState = opCode;
        stopStatusSending();
        // 1008: send status / keep alive message
        getLabmateMsgHandler().sendEmptyMessageDelayed(1008, STATUS_PERIOD_MILLIS);
    }

    /**
     * One timer tick. It reads the CPU temperature first if monitoring is on, then sends STATUS or
     * KEEP_ALIVE by state and reschedules itself. If a send fails and no link remains, it reports
     * connection loss, disconnects and stops. A failed send while a link type is still reported
     * reschedules anyway. An unknown state, or no manager, ends the timer.
     */
    private boolean handleStatusSending()
    {
        if (sShouldUpdateCpuTemperature)
        {
        	readCPUTemperature();
        }
        
        if (mLabmateConnManager != null)
        {
        	switch (mStatusTimerState)
        	{
        	case STATE_SEND_KEEP_ALIVE:
        		Log.d("__WAKEUP__", TAG + " --- Try to send KeepAlive .........");
        		if (!mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_KEEP_ALIVE)))
        		{
                    if (getConnectionType() == EnumConnectionType.eConnectedWithNone)
                    {
                    	Log.w(TAG, "Not sending Keep Alive - logger communication loss...");
	                    if (m_LabMateLoggerEventsListener != null)
	                        m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
	                    disconnectLabMate();
	                    return false;
                    }
		        }
        		else
        		{
                	Log.d("__WAKEUP__", TAG + " --- KeepAlive Sent !!! .........");
        		}
                break;
    		case STATE_SEND_STATUS:
	            if (!mLabmateConnManager.sendCommandToLabmate(new CLabMateManager.CommandParameters(EnumCommandCodes.COMMAND_CODE_STATUS)))
	            {
	                if (getConnectionType() == EnumConnectionType.eConnectedWithNone)
	                {
	                    if (m_LabMateLoggerEventsListener != null)
	                        m_LabMateLoggerEventsListener.onComFailed(EnumCommFailedReason.COMM_FAILED_CONNECTION_LOSS);
	                    disconnectLabMate();
	                    return false;
	                }
	            }
        		break;
    		default:
                return false;
        	}
            
           	startStatusSendingTimer(mStatusTimerState);
           	return true;
        }

        return false;
    }

    /**
     * Removes every pending 1008 message; handleStatusSending runs again only after
     * startStatusSendingTimer posts a new one.
     */
    void stopStatusSending()
    {
    	Log.d("__WAKEUP__", TAG + " --- Stop sending  STATUS AND KEEP_ALIVE.........");
    	getLabmateMsgHandler().removeMessages(1008);
    }

    /**
     * On T2 and T3 tablets linked by USB, the GPIO wakeup is driven high for keep-alive and low
     * for any other state. The state changes without rescheduling and takes effect on the next
     * tick.
     */
    void setStatusTimerOpCode(final short opCode)
    {
        if (getTabletType() == EnumDeviceType.eEinstein_T_2 || getTabletType() == EnumDeviceType.eEinstein_T_3)
        {
        	if (getConnectionType() == EnumConnectionType.eConnectedWithUsb)
            {
	        	try
	            {
	            	GPIOManager.getInstance(mApplicationContext).setGpioWakeup(STATE_SEND_KEEP_ALIVE == opCode ? 1 : 0);
	            }
	            catch (Exception e)
	            {}
            }	
        }

    	mStatusTimerState = opCode;
    }

    void setHasCamera(boolean hasCamera)
    {
        mHasCameraDevice = hasCamera;
    }

    public boolean isCameraDeviceExists()
    {
        return mHasCameraDevice;
    }

    /**
     * Checks in priority order. First a forced regular update, in testing mode only. Then a forced
     * rescue update: unlimited in testing mode, limited by the attempt counter otherwise. Then a
     * logger found in DFU mode, which the update service is told about or which gets a bootloader
     * update. Otherwise a handshake. Each force flag is cleared before its update runs.
     */
    private void handleConnectionAttempt()
    {
    	if (mLabmateConnManager != null)
    	{
	        if (m_IsTestingUpdateBootAndFwProcess && forceRegularFirmwareAfterConnectionOpened)
	        {
	            forceRegularFirmwareAfterConnectionOpened = false;
	            if (mLabmateConnManager.updateFirmware(true) != 1)
	            {
	                mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
	            }
	        }
	        else if (forceRescueFirmwareAfterConnectionOpened)
	        {
                forceRescueFirmwareAfterConnectionOpened = false;
	            if (m_IsTestingUpdateBootAndFwProcess)
	            {
	                if (mLabmateConnManager.updateFirmware_autoDFU(true) != 1)
	                {
	                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
	                }
	            }
	            else
                {
                    if (forceRescueFirmwareAfterConnectionOpened_attempt < forceRescueFirmwareAfterConnectionOpened_MAX_ATTEMPTS)
                    {
                        ++forceRescueFirmwareAfterConnectionOpened_attempt;
                        if (mLabmateConnManager.updateFirmware_autoDFU(true) != 1)
                        {
                            mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                        }
                    }
                    else
                    {
	                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                    }
                }
	        }
	        else
	        {
	        	if (mLabmateConnManager.isDeviceOnDfuMode())
	        	{
		            if (isInUpdateService())
		            {
	                    notifyDeviceInDfuMode(mLabmateConnManager.getUsbConnection());
		            }
		            else
		            {
		            	updateBootloader();
		            }
	        	}
	        	else
	        	{
		            mLabmateConnManager.sendHandShake();
	        	}
	        }
    	}
    }

    /**
     * The status timer is stopped before disconnecting, so no status command is sent on a closing
     * link.
     */
    public void disconnectLabMate()
    {
    	if (mLabmateConnManager != null)
    	{
        	Log.d("__WAKEUP__", TAG + " --- DISCONNECTED FROM LOGGER.........");
        	stopStatusSending();
    		mLabmateConnManager.disconnect();
    	}
    }

    /**
     * Refused while a reconnect thread is running. Otherwise it disconnects, optionally restarts
     * the retry logic's clock, and starts a fresh connection.
     */
    boolean reconnect(boolean shouldResetLogger, final boolean shouldResetReconnectionLogic)
    {
    	if (isAlreadyTryingToConnect())
    	{
    		return false;
    	}
    	
        disconnectLabMate();
        if (shouldResetReconnectionLogic)
        {
            mConnectionLogic.reset(System.currentTimeMillis());
        }
        return initLabMateConnection(shouldResetLogger);
    }

    private boolean isAlreadyTryingToConnect()
    {
    	return (t_initReconnectToLabmate!=null && t_initReconnectToLabmate.isRunning());
    }

    /**
     * Each id listed here has a matching case in createSensorInstance, so sendRunCmd never
     * attaches a null instance; both lists must change together.
     */
    private boolean isComplexSensor(EnumSensors sensorId)
    {
        switch (sensorId)
        {
            case DT_ROTARY_MOTION:
            case DT_HEART_RATE_200_BPM:
            case DT_BLOOD_PRESSURE_250_MMHG:
            case EN_BLOOD_PRESSURE:
            case EN_DT_WIND_SPEED_89_MPS:
            case DT_WIND_SPEED_89_MPS:
            case DT_SMART_PULLEY:
            case EN_DT_ROTARY_MOTION:
            case EN_SMARTPULLY:
            case EN_DT_SMART_PULLEY:
            case EN_HEAR_TRATE_200_BPM:
            case EN_INTERNAL_HEART_RATE_200_BPM:
            case EN_HEART_RATE_EXERCISE_250_BPM:
            case DT_HEART_RATE_EXERCISE_200_BPM:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case MATE_HEART_RATE:
            case EN_SOUND_45_80_DB:
            case EN_SOUND_65_110_DB:
            case EN_DISTANCE_0POINT2_10_M:
            case DT_DROP_COUNTER:
            case DT_RAIN_COLLECTOR:
            case EN_DT_RAIN_COLLECTOR:
            case EN_DT_DROP_COUNTER:
            case EN_DT_DISTANCE_0POINT2_10_M:
            case EN_VOLTAGE_PLUS_MINUS_30V:
            case DT_GEIGER_MULLER_COUNTER:
            case EN_GEIGER_MULLER_COUNTER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Cancels any earlier trigger. It resolves and checks trigger settings, and turns a slow
     * triggered run into a 10 per second run while keeping the original. It then matches requested
     * sensors to connected ones in two passes. The request entries are rewritten in place: types,
     * channels and substituted ids. When a connected sensor sits on a different range, a set-range
     * is sent and sentSetRange is returned.
     */
    @SuppressWarnings("unchecked")
    private EnumRunParamsState validateAndUpdateRunParams(CommandParameters_run.RunParams runParams, boolean useSubstitutions)
    {
        CBlackBoxDataConverter.DataTrigger.cancelTrigger();
        mRunParamsForTriggerRun = null;

        // A working copy: matched sensors are removed from it so two requests cannot claim the
        // same connected sensor.
        ArrayList<ConnectedSensorParameters> connectedSensorList = getConnectedSensorList();
        if (connectedSensorList.size() == 0)
        {
            return EnumRunParamsState.noDeviceStatusAvailable;
        }

        if (runParams.m_triggerMode != EnumTriggerMode.noTrigger)
        {
            //find the trigger channel by the trigger sensor when it was not set
            if (runParams.m_triggerChannel == -1)
            {
                // The loop does not break, so if the trigger sensor appears more than once, the
                // last channel found wins.
                for (CommandParameters_run.SensorRunParams curSensorInfoReq : runParams.m_list_sensorToSample)
                {
                    if (runParams.m_userSetTriggerSensorId == curSensorInfoReq.getSensorId())
                    {
                        runParams.m_triggerChannel = curSensorInfoReq.getSensorChannel();
                    }
                }

                if (runParams.m_triggerChannel == -1)
                {
                    return EnumRunParamsState.invalidTriggerIdOrChannel;
                }
            }

            ConnectedSensorParameters triggerSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(
                    connectedSensorList,
                    runParams.m_triggerChannel,
                    runParams.m_userSetTriggerSensorId);
            if (triggerSensor == null)
            {
                return EnumRunParamsState.invalidTriggerIdOrChannel;
            }

            if (triggerSensor.getSensorInfo().getViewByIndex(runParams.m_userSetTriggerViewNumber) == null)
            {
                return EnumRunParamsState.invalidViewNumber;
            }

            float amountOfSamplesPerSecond = getAmountOfSamplesPerSecond(runParams.m_samplingRateUnitType, runParams.m_SamplesNumPerTimeUnit);
            CLabMateManager.getRawValueFromSensorValue(
                    runParams.m_userSetTriggerLevel,
                    triggerSensor,
                    runParams.m_userSetTriggerViewNumber,
                    amountOfSamplesPerSecond,
                    runParams.m_triggerMode);
            // The run command itself carries no trigger.
            runParams.m_triggerMode = EnumTriggerMode.noTrigger;

            //slow runs are sampled fast until the trigger, the original parameters are kept for the triggered run
            if (runParams.m_TimeInterval > 1)
            {
                mRunParamsForTriggerRun = new CommandParameters_run.RunParams(runParams);
                runParams.m_TimeInterval = 0.1f;
                runParams.m_SamplesNumPerTimeUnit = 10;
                runParams.m_samplingRateUnitType = EnumSamplingRateUnit.samplesPerSecond;
            }
            // A triggered run is sent as continuous.
            runParams.m_numberOfSamples = 0;
        }

        // A shallow clone: removing entries leaves runParams' list intact, but setSensorType and
        // the other setters change the same objects that runParams holds.
        ArrayList<CommandParameters_run.SensorRunParams> sensorsToCheck =
                (ArrayList<CommandParameters_run.SensorRunParams>) runParams.m_list_sensorToSample.clone();
        ArrayList<CommandParameters_run.SensorRunParams> matchedSensors = new ArrayList<>();

        //first match the sensors that were requested on a specific channel
        for (CommandParameters_run.SensorRunParams curSensorInfoReq : sensorsToCheck)
        {
            EnumSensors sensorId = curSensorInfoReq.getSensorId();
            if (!CSensorsInfo.isSensorExists(sensorId))
            {
                Log.w(TAG, "sensor id:" + sensorId + " unknown sensor. aborting run command");
                return EnumRunParamsState.unknownSensorId;
            }

            // Resolved here, so later code never sees an unknown type for these requests.
            if (curSensorInfoReq.getSensorType() == EnumSensorType.unknown)
            {
                curSensorInfoReq.setSensorType(getSensorType(sensorId));
            }

            if (curSensorInfoReq.getSensorType() == EnumSensorType.internal)
            {
                continue;
            }

            int channelNumber = curSensorInfoReq.getSensorChannel();
            if (channelNumber != -1)
            {
                ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(connectedSensorList, channelNumber, sensorId);
                if (connectedSensor == null)
                {
                    return EnumRunParamsState.invalidSensorId;
                }

                // The sensor is plugged in but set to another range, so the range is switched and
                // validation stops. sendRunCmd with a null builder can then repeat the run.
                if (connectedSensor.getUserSensorId() != sensorId)
                {
                    retryOnSetRangeResult = true;
                    sendSetRange(channelNumber, connectedSensor.getUserSensorId(), sensorId);
                    return EnumRunParamsState.sentSetRange;
                }

                // Removed so the second pass cannot match the same connected sensor.
                connectedSensorList.remove(connectedSensor);
                matchedSensors.add(curSensorInfoReq);
            }
        }

        for (CommandParameters_run.SensorRunParams matchedSensor : matchedSensors)
        {
            sensorsToCheck.remove(matchedSensor);
        }

        //then match the remaining sensors, using substitutes when allowed
        for (CommandParameters_run.SensorRunParams curSensorInfoReq : sensorsToCheck)
        {
            if (curSensorInfoReq.getSensorType() == EnumSensorType.internal)
            {
                continue;
            }

            ConnectedSensorParameters connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(
                    connectedSensorList,
                    curSensorInfoReq.getSensorChannel(),
                    curSensorInfoReq.getSensorId());
            if (connectedSensor == null)
            {
                if (useSubstitutions)
                {
                    SensorParameters sensorInfo = CSensorsInfo.getSensorInfo(curSensorInfoReq.getSensorId());
                    if (sensorInfo != null && sensorInfo.getSubstitutesSensors() != null)
                    {
                        // The first substitute found in the list wins. The request is rewritten to
                        // that sensor's generic id, channel and type.
                        for (Integer substituteId : sensorInfo.getSubstitutesSensors())
                        {
                            if (substituteId != curSensorInfoReq.getSensorId().getVal())
                            {
                                connectedSensor = CDeviceStatus.getConnectedSensorInfoBySensorId(
                                        connectedSensorList,
                                        curSensorInfoReq.getSensorChannel(),
                                        EnumSensors.toEnum(substituteId));
                                if (connectedSensor != null)
                                {
                                    curSensorInfoReq.setSensorId(connectedSensor.getGenericSensorId());
                                    curSensorInfoReq.setSensorChannel(connectedSensor.getChannelNumber());
                                    curSensorInfoReq.setSensorType(connectedSensor.getSensorType());
                                    break;
                                }
                            }
                        }
                    }
                }

                if (connectedSensor == null)
                {
                    return EnumRunParamsState.invalidSensorId;
                }
            }

            curSensorInfoReq.setSensorChannel(connectedSensor.getChannelNumber());
            // After a substitution the request holds the generic id, so a connected sensor whose
            // user id differs still needs a set-range.
            if (connectedSensor.getUserSensorId() != curSensorInfoReq.getSensorId())
            {
                curSensorInfoReq.setSensorChannel(connectedSensor.getChannelNumber());
                retryOnSetRangeResult = true;
                sendSetRange(connectedSensor.getChannelNumber(), connectedSensor.getUserSensorId(), curSensorInfoReq.getSensorId());
                return EnumRunParamsState.sentSetRange;
            }

            connectedSensorList.remove(connectedSensor);
        }

        return EnumRunParamsState.ok;
    }

    /**
     * Rate-based sensors get a period of 1 / samplesPerSecond; example: 10 per second gives 0.1.
     * Blood pressure gets the rate truncated to int, so 0.5 becomes 0, and reports its signals to
     * this instance. Any id not listed gives null.
     */
    Sensor_ComplexFamily createSensorInstance(EnumSensors sensorId, int channelNumber, int numberOfSamples, float samplesPerSecond)
    {
        Sensor_ComplexFamily sensorInstance;
        switch (sensorId)
        {
            case DT_ROTARY_MOTION:
            case EN_DT_ROTARY_MOTION:
                sensorInstance = new Sensor_RotartyMotion();
                break;
            case DT_HEART_RATE_200_BPM:
            case EN_HEAR_TRATE_200_BPM:
            case EN_INTERNAL_HEART_RATE_200_BPM:
            case EN_DT_HEART_RATE_EXERCISE_250_BPM:
            case MATE_HEART_RATE:
                sensorInstance = new Sensor_HeartRate(1 / samplesPerSecond);
                break;
            case DT_BLOOD_PRESSURE_250_MMHG:
                sensorInstance = new Sensor_BloodPressure(numberOfSamples, (int) samplesPerSecond, EnumSensors.DT_BLOOD_PRESSURE_250_MMHG, channelNumber);
                sensorInstance.setSensorSignalsListener(this);
                break;
            case EN_BLOOD_PRESSURE:
                sensorInstance = new Sensor_BloodPressure(numberOfSamples, (int) samplesPerSecond, EnumSensors.EN_BLOOD_PRESSURE, channelNumber);
                sensorInstance.setSensorSignalsListener(this);
                break;
            case EN_DT_WIND_SPEED_89_MPS:
            case DT_WIND_SPEED_89_MPS:
                sensorInstance = new Sensor_WindSpeed(samplesPerSecond);
                break;
            case DT_SMART_PULLEY:
            case EN_SMARTPULLY:
            case EN_DT_SMART_PULLEY:
                sensorInstance = new Sensor_SmartPully_New();
                break;
            case EN_HEART_RATE_EXERCISE_250_BPM:
            case DT_HEART_RATE_EXERCISE_200_BPM:
                sensorInstance = new Sensor_HeartRate_0_200();
                break;
            case EN_SOUND_45_80_DB:
            case EN_SOUND_65_110_DB:
                sensorInstance = new Sensor_Sound(sensorId, 1 / samplesPerSecond);
                break;
            case EN_DISTANCE_0POINT2_10_M:
            case EN_DT_DISTANCE_0POINT2_10_M:
                sensorInstance = new Sensor_Distance();
                break;
            case DT_DROP_COUNTER:
            case DT_RAIN_COLLECTOR:
            case EN_DT_RAIN_COLLECTOR:
            case EN_DT_DROP_COUNTER:
                sensorInstance = new Sensor_DropCounter(sensorId, channelNumber);
                break;
            case EN_VOLTAGE_PLUS_MINUS_30V:
                sensorInstance = new Sensor_TRMS();
                break;
            case DT_GEIGER_MULLER_COUNTER:
            case EN_GEIGER_MULLER_COUNTER:
                sensorInstance = new Sensor_GeigerMullerCounter(1 / samplesPerSecond);
                break;
            default:
                sensorInstance = null;
                break;
        }
        return sensorInstance;
    }

    private static StaticHandlerFactory.StaticHandler createLabmateMsgHandler(LabmatesHandler logic)
    {
    	return StaticHandlerFactory.create(logic);
    }

    private StaticHandlerFactory.StaticHandler getLabmateMsgHandler()
    {
    	return this.labmateMsgHandler;
    }

    private boolean isInUpdateService()
    {
        return m_IsInUpdateService;
    }

    /**
     * This method and onLoggerConnectionFailed both post code 1003, which leads to
     * handleConnectionAttempt. Neither posts while the manager is waiting for USB permission.
     */
    protected void onLoggerConnectionFinished()
    {
		if (!mLabmateConnManager.isWaitingUsbPermission())
		{
			// 1003: connection attempt finished
			getLabmateMsgHandler().sendEmptyMessage(1003);
		}
    }

    protected void onLoggerConnectionFailed()
    {
    	if (!mLabmateConnManager.isWaitingUsbPermission())
    	{
    		getLabmateMsgHandler().sendEmptyMessage(1003);
    	}
    }
    
    /**
     * Keeps the caller's list object and changes it in place. The connected device name is moved,
     * or added, to the front even if the scan did not report it.
     */
    protected void onBleDevicesDiscovered(ArrayList<String> namesList, boolean isFinished)
    {
    	mBleDevicesNamesList = namesList;
    	
    	if (mConnectedBleDeviceName != null && mBleDevicesNamesList != null)
    	{
    		mBleDevicesNamesList.remove(mConnectedBleDeviceName);
    		mBleDevicesNamesList.add(0, mConnectedBleDeviceName);
    	}
    	
			if (m_LabMateConnectionEventsListener != null)
			{
				m_LabMateConnectionEventsListener.onBleDevicesDiscovered(mBleDevicesNamesList, isFinished);
			}
    }
    
    protected void onBleDeviceConnected(String deviceName)
    {
    	mConnectedBleDeviceName = deviceName;
		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDeviceConnected(deviceName);
		}
    }

    protected void onBleDeviceFailedToConnect(int reason)
    {
		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDeviceFailedToConnect(reason);
		}
		mConnectedBleDeviceName = null;
    }

    /**
     * The listener hears about the disconnect before the name is cleared, so it receives the name
     * of the device that dropped.
     */
    protected void onBleDeviceDisconnected()
    {
		if (m_LabMateConnectionEventsListener != null)
		{
			m_LabMateConnectionEventsListener.onBleDeviceDisconnected(mConnectedBleDeviceName);
		}
    	mConnectedBleDeviceName = null;
    }
    
    /**
     * On failure, connections are closed with the disconnect callback and the internal sensor list
     * is sent again; the logger listener must be set. On success, scanning stops. The connection
     * listener is told in both cases.
     */
    protected void onBluetoothDeviceConnectionFinished(String deviceName, boolean success)
    {
        if (!success)
        {
        	closeBluetoothAndBleConnections(true);
            m_LabMateLoggerEventsListener.onInternalSensorsInitialized(InternalDeviceStatus.getInstance().getInternalSensorList());
        }
        else
        {
            stopBleDevicesScan();
        }

    	if (m_LabMateConnectionEventsListener != null)
    	{
    		m_LabMateConnectionEventsListener.onBluetoothDeviceConnectionFinished(deviceName, success);
    	}
    }

    /**
     * Clears the BLE name and has the manager reset its stored status.
     */
    protected void onLoggerDisconnected()
    {
        mConnectedBleDeviceName = null;

        if(mLabmateConnManager != null)
        {
            mLabmateConnManager.resetStatus();
        }
    }
    
    /**
     * Zeroes the buffer, sum, write position and count, so getInternalCpuTemperature reports 0
     * until new readings arrive.
     */
    private void initCpuTemperatureValues()
    {
    	Arrays.fill(cpuTemperatureLastValues, 0);
    	sCpuLastTemperaturesAccumulate = 0;
    	cpuTemperatureWritePosition = 0;
    	sCpuTemperatureReceivedParts = 0;
    }

	/**
	 * One result slot for a single sensor view. Channel, sub-channel and user id are copied when
	 * it is created. The constructor also attaches catalogue info to the connected parameters,
	 * which getMinValue and getMaxValue read later.
	 */
	static class ExperimentResultSingleData
    {
        private final int m_ChannelNumber;
        private final int m_SubChannelNumber;
        private final EnumSensors m_SensorId;
        private final int m_ViewNumber;
        private final ConnectedSensorParameters m_ConnectedSensorInfo;
        private final boolean m_shouldFilterData;

        public ExperimentResultSingleData(final ConnectedSensorParameters connectedSensorInfo, int sensorViewNumber, boolean shouldFilterData)
        {
            m_ChannelNumber = connectedSensorInfo.getChannelNumber();
            m_SubChannelNumber = connectedSensorInfo.getSubChannelNumber();
            m_SensorId = connectedSensorInfo.getUserSensorId();
            m_ViewNumber = sensorViewNumber;
            m_ConnectedSensorInfo = connectedSensorInfo;
			// Side effect on the shared parameters object: its catalogue info is replaced with the
			// entry for its user sensor id.
			connectedSensorInfo.setSensorInfo(getSensorInfo(connectedSensorInfo.getUserSensorId().getVal()));
			m_shouldFilterData = shouldFilterData;
        }

        public int getChannelNumber()
        {
            return m_ChannelNumber;
        }

        public int getSubChannelNumber()
        {
            return m_SubChannelNumber;
        }

        public EnumSensors getSensorId()
        {
            return m_SensorId;
        }

        public int getViewNumber() { return m_ViewNumber; }

        public ConnectedSensorParameters getConnectedSensorInfo()
        {
            return m_ConnectedSensorInfo;
        }

        public float getMinValue(int viewNumber)
        {
            return m_ConnectedSensorInfo.getSensorInfo().getViewByIndex(viewNumber).getMinimum();
        }

        public float getMaxValue(int viewNumber)
        {
            return m_ConnectedSensorInfo.getSensorInfo().getViewByIndex(viewNumber).getMaximum();
        }

        public float getZeroOffset()
        {
            return m_ConnectedSensorInfo.getZeroOffset();
        }
        
        public boolean shouldUseFilter()
        {
        	return m_shouldFilterData;
        }

        public boolean isInternalSensor()
        {
        	return m_ConnectedSensorInfo.getSensorType() == EnumSensorType.internal;
        }
    }

    public static boolean isExperimentRunning()
    {
        return mIsExperimentRunning;
    }

	protected static void setIsExperimentRunning(boolean isRunning)
    {
        mIsExperimentRunning = isRunning;
    }

	/**
	 * True for a triggered run or a slow run; isSlowRunTriggerMode reports only the slow case.
	 */
	public static boolean isHasTrigger()
    {
    	return CBlackBoxDataConverter.DataTrigger.sHasTrigger || CBlackBoxDataConverter.DataTrigger.sIsSlowRun;
    }

	public static boolean isSlowRunTriggerMode()
    {
    	return CBlackBoxDataConverter.DataTrigger.sIsSlowRun;
    }

	public static int getTriggerSampleIndex()
    {
    	return CBlackBoxDataConverter.DataTrigger.sTriggerSampleIndex;
    }

    public boolean isBleSupported() {
        return sIsBleSupported;
    }

    /**
     * Replaces both listeners. Only the logger listener is passed on to the manager here.
     */
    public void registerEventsListener(I_ConnectionEvents connectionEvents,
                                       I_LabMateLogger loggerEvents)
    {
    	m_LabMateLoggerEventsListener = loggerEvents;
    	m_LabMateConnectionEventsListener = connectionEvents;
        
    	if (mLabmateConnManager != null)
    	{
    		mLabmateConnManager.setLoggerEventsListener(loggerEvents);
    	}
    }

    public LabmateConnectionManager getLabmateConnManager()
    {
        return mLabmateConnManager;
    }

    /**
     * Without a manager or BLE support manager, it reports failure code 8 to the listener at once.
     * The name is saved as the default in every case.
     */
    public void connectToBleDevice(String deviceName)
    {
    	Log.d("_BLE_", "[ LabmateHandler ] --- connectToBleDevice " + deviceName);
    	if (mLabmateConnManager != null && mLabmateConnManager.getBleSupportManager() != null)
    	{
    		mLabmateConnManager.getBleSupportManager().connectToBleDevice(deviceName);
    	}
    	else
    	{
    		onBleDeviceFailedToConnect(8);
    	}
    	
    	saveNameOfDefaultBleDevice(deviceName);
    }

    /**
     * commit writes the value before returning, so a following read sees it.
     */
    private void saveNameOfDefaultBleDevice(String deviceName)
    {
        SharedPreferences prefs = mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, deviceName);
        editor.commit();
    }

    /**
     * Connects to the first name that matches the saved default, ignoring case, and returns true.
     * It returns false with no saved default, no instance or context, or an empty or null list.
     */
    public static boolean tryToConnectToDefaultBleDevice(ArrayList<String> devicesNames)
	{
        if (m_instance != null && m_instance.mApplicationContext != null && devicesNames != null && devicesNames.size() != 0)
        {
            SharedPreferences prefs = m_instance.mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
            String defaultDeviceName = prefs.getString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, null);
            if (defaultDeviceName == null)
            {
                return false;
            }
            for (String name : devicesNames)
            {
                if (defaultDeviceName != null && name != null && name.equalsIgnoreCase(defaultDeviceName))
                {
                    LabmatesHandler.getInstance().connectToBleDevice(name);
                    return true;
                }
            }
            return false;
        }
		return false;
	}
    
		/**
		 * Both scan methods do nothing when there is no manager or no BLE support manager.
		 */
		public void startBleDevicesScan()
		{
			if (mLabmateConnManager == null || mLabmateConnManager.getBleSupportManager() == null)
				return;
			mLabmateConnManager.getBleSupportManager().startBleDevicesScan();
		}
		
		public void stopBleDevicesScan()
		{
			if (mLabmateConnManager == null || mLabmateConnManager.getBleSupportManager() == null)
				return;
			mLabmateConnManager.getBleSupportManager().stopBleDevicesScan();
		}

    public ArrayList<String> getBleDevicesNamesList()
	{
		return mBleDevicesNamesList;
	}

	public String getConnectedBleDeviceName()
	{
		return mConnectedBleDeviceName;
	}

    /**
     * A USB link is named after the tablet type; eEinstein_2 and eEinstein_T_2 share a name, and
     * other devices get the internal logger name. A BLE link gives the stored name, Bluetooth
     * gives the manager's name, and no link gives null.
     */
    public String getConnectedDeviceName()
    {
        switch (getConnectionType())
        {
            case eConnectedWithUsb:
                String loggerName;
                switch (LabmatesHandler.getTabletType())
                {
                    case eEinstein1:
                        loggerName = EinsteinTabletI;
                        break;
                    case eEinstein_2:
                    case eEinstein_T_2:
                        loggerName = EinsteinTabletII;
                        break;
                    case eEinstein_T_3:
                        loggerName = EinsteinTabletIII;
                        break;
                    default:
                        loggerName = INTERNAL_LOGGER_IDENTIFIER;
                        break;
                }
                return loggerName;
            case eConnectedWithBle:
                return getConnectedBleDeviceName();
            case eConnectedWithBlueTooth:
                String btDeviceName = getConnectedBluetoothDeviceName();
                return (btDeviceName != null) ? (btDeviceName) : null;
            default:
                return null;
        }
    }
    
    public String getConnectedBluetoothDeviceName()
    {
    	if (mLabmateConnManager != null)
    	{
    		String btDeviceName = mLabmateConnManager.getBTDeviceName();
    		// An empty name from the manager is returned as null.
    		return btDeviceName.length() == 0 ? null : btDeviceName;
    	}
    	return null;
    }
    
    /**
     * Order of names: paired Bluetooth devices whose names start with the prefix, then BLE names
     * not already listed, then the internal logger name on recognised tablets. Duplicates are
     * skipped within the first two groups.
     */
    public ArrayList<String> getPairedDevicesNames()
    {
        ArrayList<String> deviceNames;
        
        final Set<BluetoothDevice> myPairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        deviceNames = new ArrayList<String>();

        for (BluetoothDevice pairedDevice: myPairedDevices)
        {
            final String pairedDeviceName = pairedDevice.getName();
            if (pairedDeviceName != null && pairedDeviceName.startsWith(REGULAR_BLUETOOTH_DEVICE_IDENTIFIER)
                    && !deviceNames.contains(pairedDeviceName))
            {
                deviceNames.add(pairedDeviceName);
            }
        }
        
        for (String curName : mBleDevicesNamesList)
        {
        	if (!deviceNames.contains(curName))
        	{
        		deviceNames.add(curName);
        	}
        }
        
        if (isEinsteinTablet())
        {
        	deviceNames.add(INTERNAL_LOGGER_IDENTIFIER);
        }
        
        return deviceNames;
    }

    /**
     * Disconnects first. The attempt counts as connected when the manager returns a non-null
     * connection, and the finished notice is posted either way.
     */
    public boolean connectToLabMateUSB()
    {
        disconnectLabMate();
        boolean connected = mLabmateConnManager.connectToUsbLogger(mApplicationContext, true) != null;
        onLoggerConnectionFinished();
        return connected;
    }
    
    public void connectToBluetoothDevice(String deviceName)
    {
        disconnectLabMate();
        this.mLabmateConnManager.connectToBluetoothDevice(deviceName);
    }

    public void closeBluetoothAndBleConnections(boolean isCallbackRequired)
    {
        closeBluetoothAndBleConnections(isCallbackRequired, true);
    }

    /**
     * During an experiment, the request is recorded and only a stop is sent. Otherwise the BLE
     * name is cleared, and the saved default is removed when asked for on a BLE link; putString
     * with null removes the key. Other links are then closed, the disconnect callback runs if
     * required, and a connecting device whose name contains the BLE identifier is ended.
     */
    public void closeBluetoothAndBleConnections(boolean isCallbackRequired, boolean clearDefaultConnectedDevice)
    {
        if (isExperimentRunning())
        {
        	mIsDisconnectLoggerCallbackRequired = isCallbackRequired;
        	mIsDisconnectLoggerInProgress = true;
            sendStop();
        }
        else
        {
        	mIsDisconnectLoggerInProgress = false;
            mConnectedBleDeviceName = null;
            
            if (getConnectionType() == EnumConnectionType.eConnectedWithBle && clearDefaultConnectedDevice)
            {
                SharedPreferences prefs = mApplicationContext.getSharedPreferences(SHARED_PREFERENCES_MILAB, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SHARED_PREFERENCES_DEFAULT_BLE_DEVICE, null);
                editor.commit();
            }

            mLabmateConnManager.closeOtherBluetoothAndBleConnections();
            if (isCallbackRequired)
            {
                onLoggerDisconnected();
	        }
            if (BleSupportManager.getConnectingDeviceName() != null && BleSupportManager.getConnectingDeviceName().contains("LMII"))
            {
                mLabmateConnManager.getBleSupportManager().endConnection(BleSupportManager.getConnectingDeviceName());
            }
        }
    }

    public void eraseLogger()
    {
        mLabmateConnManager.eraseLogger();
    }

    public void rinasceLogger()
    {
        mLabmateConnManager.rinacseLogger();
    }

    /**
     * Hands the result to the manager's callback thread as a message, instead of calling listeners
     * on the thread that produced it.
     */
    @Override
	public void onComplexSensorDataReady(EnumSensors sensor, int channelNumber, boolean isOkToSendToTabletEvents)
	{
		mLabmateConnManager.addMessageToCallbackerThread(new ThreadCallbackerMessage(
				ThreadCallbackerMessage.en_CallBackState.onSensorDataReady, new SensorDataReady(sensor, channelNumber, isOkToSendToTabletEvents)));
	}

    /**
     * Runs on the handler's thread, so the steps these messages start never overlap one another.
     * Codes 1000 and 1003 both lead to handleConnectionAttempt. For firmware codes 1006 and 1004,
     * arg1 non-zero forces the update, and any result other than 1 gives up. For code 1002, arg1
     * equal to 1 asks for a logger reset.
     */
    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1008: // send status / keep alive
            {
                Log.d("__UPGRADE__", "__MILAB__  " + "--- MSG_SEND_STATUS_ALIVE_CMD");
                handleStatusSending();
                break;
            }
            case 1002: // reconnect
            {
                Log.d("__UPGRADE__", "__MILAB__  " + "--- MSG_RECONNECT");
                boolean shouldResetLogger = msg.arg1 == 1;
                reconnect(shouldResetLogger, false);
                break;
            }
            case 1000:
            {
                handleConnectionAttempt();
                break;
            }
            case 1003: // connection attempt finished
            {
                Log.d("__UPGRADE__", "__MILAB__  " + "--- MSG_CONNECTION_ATTEMPT_FINISHED");
                handleConnectionAttempt();
                break;
            }
            case 1001: // start logger detection
            {
            	Log.d("__UPGRADE__", "__MILAB__  " + "--- MSG_START_LOGGER_DETECTION");
                reconnect(true, true);
                break;
            }
            case 1006: // firmware flash needed
            {
                boolean isForceUpdate = msg.arg1 == 0 ? false : true;
                Log.d("__UPGRADE__", "__MILAB__  " + "--- Handle MSG_NEED_TO_FLASH_FW message");
                if (mLabmateConnManager.updateFirmware(isForceUpdate) != 1)
                {
                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                }
                else
                {
                    NEED_TO_FLASH_FW = true;
                }
                break;
            }
            case 1007: // force regular firmware update
            {
                forceRegularFirmwareAfterConnectionOpened = true;
                reconnect(true, true);
                break;
            }
            case 1005: // force rescue firmware update
            {
                forceRescueFirmwareAfterConnectionOpened = true;
                // The last handshake is cleared before reconnecting, so the forced rescue path
                // does not use stale device data.
                mLabmateConnManager.clearLastDeviceHandshake();
                reconnect(true, true);
                break;
            }
			case 1004: // firmware flash through auto DFU
			{
                boolean isForceUpdate = msg.arg1 == 0 ? false : true;
                if (mLabmateConnManager.updateFirmware_autoDFU(isForceUpdate) != 1)
                {
                    mConnectionLogic.giveUp(EnumCommFailedReason.COMM_FAILED_FIRMWARE_UPDATE_FAILED);
                }
                break;
            }
        }
    }

    /**
     * These callbacks pass straight to the logger listener, which must be registered first.
     */
    public void onExternalAccessoryUsbConnected()
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryUsbConnected();
    }

    public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice device)
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryUsbSetDeviceFailed(device);
    }

    public void onExternalAccessoryCommError()
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryCommError();
    }

    public void onExternalAccessoryDfuProgramStarted(int programSize)
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryDfuProgramStarted(programSize);
    }

    public void onExternalAccessoryDfuProgramEnded(int result)
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryDfuProgramEnded(result);
    }

    public void onExternalAccessoryDfuProgramProgress(int progress)
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryDfuProgramProgress(progress);
    }

    public void onExternalAccessoryMessage(String message, int code)
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryMessage(message, code);
    }

    public void onExternalAccessoryNeedUpdate()
    {
        m_LabMateLoggerEventsListener.onExternalAccessoryNeedUpdate();
    }

    public static double getApiVersion()
    {
        return API_VERSION;
    }
}
