/*
 * Keeps one BLE link to a Labmate peripheral. It scans in repeating 5-second rounds for devices
 * whose names carry LabmatesHandler.BLE_DEVICE_IDENTIFIER, opens a GATT connection, enables
 * notifications on the Labmate service and sends outgoing bytes in writes of up to 18 bytes. The
 * GattCallback turns connection events into package-scoped broadcasts tagged with this instance's
 * random id, and mGattUpdateReceiver handles them: it discovers services, then tells listeners the
 * result. Outgoing data passes through a five-slot ring of buffers driven by handler messages,
 * where each confirmed characteristic write triggers the next chunk. initBleServices runs on the
 * first scan and must run before a connection can use the GATT callback; the static helpers act on
 * the most recently constructed instance.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * handleMessage below is this class's side of StaticHandlerFactory.IStaticHandler, and mHandler is
 * created from this instance.
 */
public class BleSupportManager implements StaticHandlerFactory.IStaticHandler {
    private final StaticHandlerFactory.StaticHandler mHandler = StaticHandlerFactory.create(this);
    private static final String TAG = "com.talvatra.lab_mate.BleSupportManager";

    /**
     * The read and write lookups use the same UUID string, so within the Labmate service both
     * resolve to the same characteristic.
     */
    private final static String SERVICE_LABMATE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private final static String READ_FROM_LABMATE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private final static String WRITE_TO_LABMATE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the peripheral send notifications.
     */
    private final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Action names for the internal broadcasts. The receiver acts on them only when
     * EXTRA_BROADCAST_ID matches mBroadcastId.
     */
    private final static String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    private final static String EXTRA_BROADCAST_ID = "EXTRA_BROADCAST_ID";

    //---------------------------------------------------------------------
    private static final int CONNECTION_TIMEOUT = 20000;
    /**
     * Largest chunk sendPacket writes at once; shorter buffers go out in one write.
     */
    private static final int MTU_SIZE = 18;
    /**
     * Fallback delay in ms after which closeCurrentBleConnection forces disconnectionLogic if no
     * disconnect callback has arrived.
     */
    private static final int DISCONNECTION_TIMEOUT = 5000;
    /**
     * Length of one scan round in ms; scanTimeExpired ends each round and starts the next.
     */
    private static final long BLE_SCAN_PERIOD = 5000;
    /**
     * Size of the send ring; writeBytes refuses data when advancing would land on the slot being
     * sent.
     */
    private final static int NUMBER_OF_BUFFERS = 5;

    //---------------------------------------------------------------------
    private static final int SEND_NEXT_PACKET = 0;
    /**
     * Message codes for mHandler: send the next chunk of the current slot, move to the next slot,
     * or report a write that took longer than WRITE_TIMEOUT.
     */
    private static final int SEND_NEXT_BUFFER = 1;
    private static final int SEND_BUFFER_TIMED_OUT = 2;

    //---------------------------------------------------------------------
    private static final int GATT_TIMEOUT = 300;
    /**
     * GATT_TIMEOUT is the pause around each notification setup step in displayGattServices.
     * WRITE_TIMEOUT is how long after writeBytes SEND_BUFFER_TIMED_OUT fires, unless a finished or
     * failed buffer removes it first.
     */
    private static final int WRITE_TIMEOUT = 2000;

    //---------------------------------------------------------------------
    private static Object sBluetoothGattSync = new Object();
    /**
     * Set by the constructor to the latest manager built; the static closeCurrentBleConnection
     * acts on it, and releaseInstance does not clear it.
     */
    private static BleSupportManager mInstance = null;
    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created in endConnection and set to null by disconnectionLogic and releaseInstance; the
     * receiver, sendPacket and releaseInstance use it under sBluetoothGattSync.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattService mGattService;
    /**
     * Filled by displayGattServices. Both must be non-null for the receiver to report a connection
     * as successful.
     */
    private BluetoothGattCharacteristic mReadCharacteristic = null;
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    /**
     * Held while a notification's bytes are handed to listeners.
     */
    private Object mReadCharacteristicSyncObject = new Object();
    /**
     * Random per instance and attached to every broadcast this manager sends, so its receiver
     * ignores broadcasts from another instance that uses the same action names.
     */
    private final String mBroadcastId = UUID.randomUUID().toString();

    /**
     * Copy-on-write: add and remove build a new list and swap it in. Loops on callback, timer or
     * handler threads therefore iterate a snapshot that never changes, and volatile makes the swap
     * visible to those threads.
     */
    private volatile ArrayList<I_ConnectedBleCallbacks> mListeners = new ArrayList<>();
    /**
     * A cancelled Timer cannot take new tasks, so endConnection replaces this one for each
     * attempt.
     */
    private Timer mBleConnectionTimer = new Timer();
    /**
     * mBleInitiated turns true once initBleServices has run. mShouldScanBleDevices asks the scan
     * loop to keep going, and mIsScanning stops a second round from starting while one runs.
     */
    private boolean mBleInitiated = false;
    private boolean mShouldScanBleDevices = false;
    private boolean mIsScanning = false;
    /**
     * Static. Non-null from connectToBleDevice until the attempt succeeds or fails, or the link
     * drops.
     */
    private static String mConnectingDeviceName = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothGattCallback mGattCallback;
    /**
     * mTemporalBleDevicesList collects one round's results, strongest RSSI first. At the end of
     * each round it is copied into mBleDevicesList, where names and connection targets are looked
     * up.
     */
    private ArrayList<BleDeviceWithRssi> mBleDevicesList = new ArrayList<>();
    private ArrayList<BleDeviceWithRssi> mTemporalBleDevicesList = new ArrayList<>();
    private Timer mBleDisconnectionTimer = new Timer();

    //---------------------------------------------------------------------
    private byte[][] mBuffersToSend = new byte[NUMBER_OF_BUFFERS][];
    /**
     * Ring state: mBuffersToSend holds queued payloads, with null meaning a free slot.
     * mBuffersPosition counts the bytes already written from each slot. mWriteBufferIndex is the
     * slot writeBytes last filled, and mCurrentBufferToSend is the slot being sent, -1 until the
     * first write.
     */
    private int mBuffersPosition[] = new int[NUMBER_OF_BUFFERS];
    private int mWriteBufferIndex = 0;
    private int mCurrentBufferToSend = -1;
    /**
     * Reason codes passed to onBleDeviceFailedToConnect.
     */
    static final int BLE_DEVICE_NOT_FOUND = 2;
    static final int BLE_BLUETOOTH_GATT_CALLBACK_INVALID = 4;
    static final int BLE_GATT_CALLBACK_INVALID = 3;
    static final int BLE_SERVICES_NOT_FOUND = 5;
    static final int BLE_DISCONNECTED_AFTER_CONNECTION_ATTEMPT = 6;
    static final int BLE_FAILED_TO_CONNECT = 7;
    static final int BLE_NO_BLE_SUPPORT_MANAGER = 8;

    protected static BleSupportManager getInstance() {
        return mInstance;
    }

    /**
     * Throws when the device lacks the BLE feature. The listener is registered before anything
     * else can call back. The scan callbacks and the receiver are not created until the first
     * scan.
     */
    public BleSupportManager(Context context, I_ConnectedBleCallbacks listener) throws Exception {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new Exception("No BLE");
        }
        mContext = context;
        addListener(listener);
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager. (Api level 18 = Android 4.3)
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Marks every slot free so the first writeBytes fills slot 0.
        for (int index = 0; index < NUMBER_OF_BUFFERS; index++) {
            mBuffersToSend[index] = null;
        }
        // Replaces any earlier instance as the target of the static helpers.
        mInstance = this;
    }

    /**
     * Builds the scan and GATT callbacks and registers the receiver; startDevicesScan calls it
     * once, before the first round.
     */
    private void initBleServices() {
        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            // The new-task flag is needed because mContext need not be an Activity. The request is
            // asynchronous, so setup carries on without waiting for the user.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            //noinspection ConstantConditions
            enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
            mContext.startActivity(enableBtIntent);
        }

        // Device scan callback. (Api level 18 = Android 4.3)
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                if (device == null) {
                    return;
                }
                if (device.getName() == null) {
                    return;
                }
                if (device.getName().contains(LabmatesHandler.BLE_DEVICE_IDENTIFIER) == false) {
                    return;
                }
                int index = findBleDeviceIndex(device);
                if (index == -1) {
                    insertBleDevice2List(new BleDeviceWithRssi(device, rssi));
                } else {
                    // Any exception while refreshing the RSSI is logged and that reading is
                    // dropped.
                    try {
                        mTemporalBleDevicesList.get(index).rssi = rssi;
                    } catch (Exception e) {
                        Log.d("___RUN___", "Exception : " + e.getMessage());
                    }
                }
            }

            // Walks past every entry at least as strong as the new device. For example, with RSSIs
            // [-40, -60], a device at -50 stops at index 1, giving [-40, -50, -60]; a device tying
            // an existing value goes after it.
            private void insertBleDevice2List(BleDeviceWithRssi newDevice) {
                int index = 0;
                while (index < mTemporalBleDevicesList.size() && newDevice.rssi <= mTemporalBleDevicesList.get(index).rssi) {
                    index++;
                }
                mTemporalBleDevicesList.add(index, newDevice);
            }

            // Matches by MAC address, so a device heard several times in one round appears once;
            // returns -1 when absent.
            private int findBleDeviceIndex(BluetoothDevice device) {
                int indexOfDeviceOnList = -1;
                for (int index = 0; index < mTemporalBleDevicesList.size(); index++) {
                    if (device.getAddress().compareTo(mTemporalBleDevicesList.get(index).device.getAddress()) == 0) {
                        indexOfDeviceOnList = index;
                        break;
                    }
                }
                return indexOfDeviceOnList;
            }
        };

        // Various callback methods defined by the BLE API.
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Connected leads, through the receiver, to service discovery. Disconnected
                // broadcasts and also runs disconnectionLogic directly, which closes the GATT and
                // tells listeners.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d("___RUN___", "[ BluetoothGattCallback ] --- Connection status changed to BluetoothProfile.STATE_CONNECTED");
                    broadcastUpdate(ACTION_GATT_CONNECTED);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d("___RUN___", "[ BluetoothGattCallback ] --- Connection status changed to BluetoothProfile.STATE_DISCONNECTED");
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                    disconnectionLogic();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Failed discovery ends the attempt: the link is closed, BLE_SERVICES_NOT_FOUND is
                // reported, the connection timeout stops and the pending name is cleared.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    closeCurrentBleConnection();
                    for (I_ConnectedBleCallbacks listener : mListeners) {
                        listener.onBleDeviceFailedToConnect(BLE_SERVICES_NOT_FOUND);
                    }
                    if (mBleConnectionTimer != null) {
                        mBleConnectionTimer.cancel();
                    }
                    mConnectingDeviceName = null;
                } else {
                    broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                    Log.d("___RUN___", "[ BluetoothGattCallback ] --- ( status == BluetoothGatt.GATT_SUCCESS )");
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // A confirmed write moves on to the next chunk of the current slot. A failed one
                // drops the whole slot, reports failure and moves to the next slot.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
                } else {
                    mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                    mBuffersPosition[mCurrentBufferToSend] = 0;
                    mBuffersToSend[mCurrentBufferToSend] = null;
                    for (I_ConnectedBleCallbacks listener : mListeners) {
                        listener.onBleSendBytesCompleted(false);
                    }
                    mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }

            // Characteristic notification
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Only notifications on the Labmate UUID are forwarded. The bytes are taken from
                // mReadCharacteristic, which shares that UUID.
                if (characteristic.getUuid().toString().equalsIgnoreCase(READ_FROM_LABMATE)) {
                    synchronized (mReadCharacteristicSyncObject) {
                        final byte[] newReadData = mReadCharacteristic.getValue();
                        for (I_ConnectedBleCallbacks listener : mListeners) {
                            listener.onBleReceivedBytes(newReadData);
                        }
                    }
                }
            }
        };

        // Registered once here and unregistered in releaseInstance.
        mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mBleInitiated = true;
    }

    // Handles various gatt events.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts lacking this instance's id are ignored.
            if (!mBroadcastId.equals(intent.getStringExtra(EXTRA_BROADCAST_ID))) {
                return;
            }
            synchronized (sBluetoothGattSync) {
                if (ACTION_GATT_CONNECTED.equals(action)) {
                    if (mBluetoothGatt != null) {
                        // Discovery results arrive in onServicesDiscovered, which broadcasts
                        // ACTION_GATT_SERVICES_DISCOVERED back here.
                        mBluetoothGatt.discoverServices();
                    }
                } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    if (mBluetoothGatt != null) {
                        displayGattServices(mBluetoothGatt.getServices());
                        // Success requires that the Labmate service yielded both characteristics
                        // and the notification descriptor. Otherwise the link is closed and
                        // BLE_SERVICES_NOT_FOUND is reported.
                        if ( mWriteCharacteristic != null && mReadCharacteristic != null ) {
                            for (I_ConnectedBleCallbacks listener : mListeners) {
                                if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
                                    listener.onBleDeviceConnected(mBluetoothGatt.getDevice().getName());
                                }
                            }
                        } else {
                            closeCurrentBleConnection();
                            for (I_ConnectedBleCallbacks listener : mListeners) {
                                listener.onBleDeviceFailedToConnect(BLE_SERVICES_NOT_FOUND);
                            }
                        }
                        // Either way the attempt is over, so the connection timeout stops and the
                        // pending name is cleared.
                        mBleConnectionTimer.cancel();
                        mConnectingDeviceName = null;
                    }
                } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                }
            }
        }
    };

    /**
     * Stops further scan rounds; a running round ends at its own timer. It then closes the GATT
     * and unregisters the receiver. The exception is swallowed because unregisterReceiver throws
     * for a receiver that was never registered, which is the case when no scan ever ran.
     */
    public void releaseInstance() {
        stopBleDevicesScan();
        synchronized (sBluetoothGattSync) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
        if (mContext != null) {
            try {
                Log.d("___RUN___", "[ releaseInstance ] --- unregisterReceiver");
                mContext.unregisterReceiver(mGattUpdateReceiver);
            } catch (Exception e) {
            }
            // broadcastUpdate and getListOfConnectedBleDevices need mContext, so they must not run
            // after this.
            mContext = null;
        }
    }

    /**
     * Final teardown of a link, reached from STATE_DISCONNECTED or from the fallback timer in
     * closeCurrentBleConnection. Cancelling mBleDisconnectionTimer here keeps the fallback from
     * running it a second time.
     */
    protected void disconnectionLogic() {
        mBleDisconnectionTimer.cancel();
        if (mBleConnectionTimer != null) {
            mBleConnectionTimer.cancel();
        }
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        LabmatesHandler.getInstance().closeBluetoothAndBleConnections(true, false);
        mConnectingDeviceName = null;
        for (I_ConnectedBleCallbacks listener : mListeners) {
            listener.onBleDeviceDisconnected();
        }
    }

    /**
     * Synchronized with the two flags so only one round runs at a time. The scan starts on its own
     * thread, and a one-shot Timer ends the round after BLE_SCAN_PERIOD.
     */
    private synchronized void startDevicesScan() {
        if(mShouldScanBleDevices==false || mIsScanning==true){
            return;
        }
        mIsScanning = true;
        if (!mBleInitiated) {
            initBleServices();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }).start();
        if (mBleInitiated) {
            new Timer().schedule(new TimerTask() {
                public void run() {
                    scanTimeExpired();
                }
            }, BLE_SCAN_PERIOD);
        }
    }

    /**
     * Runs on a Timer thread. While scanning is still wanted, the round's results replace the
     * published list, listeners get the names and the next round starts. ArrayList.clone is
     * shallow, so clearing the temporary list leaves the published copy intact. Once scanning is
     * no longer wanted, only the scan stops, and the temporary list keeps its entries.
     */
    private void scanTimeExpired() {
        if (mBluetoothAdapter == null) {
            return;
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mIsScanning = false;
        if (mShouldScanBleDevices == true) {
            mBleDevicesList = (ArrayList<BleDeviceWithRssi>) mTemporalBleDevicesList.clone();
            mTemporalBleDevicesList.clear();
            ArrayList<String> bleDevicesNames = getBleDevicesNames();
            for (I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDevicesDiscovered(bleDevicesNames);
            }
            startDevicesScan();
        }
    }

    /**
     * Asks the system which GATT devices are connected and keeps the names of LE-only devices that
     * start with the Labmate identifier; connectToBleDevice uses this to confirm an existing link.
     */
    private ArrayList<String> getListOfConnectedBleDevices() {
        ArrayList<String> bleDevicesList = new ArrayList<>();
        final BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> mBluetoothDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : mBluetoothDevices) {
            String deviceName = device.getName();
            if (device.getName() == null) continue;
            if (!device.getName().startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER)) continue;
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                bleDevicesList.add(deviceName);
            }
        }
        return bleDevicesList;
    }

    /**
     * setPackage limits delivery to this app, and the id tag means only this instance's receiver
     * acts on the broadcast.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_BROADCAST_ID, mBroadcastId);
        mContext.sendBroadcast(intent);
    }

    // Finds the Labmate service, keeps its read/write characteristics and enables
    // notifications on the read characteristic.
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // The receiver already holds sBluetoothGattSync when it calls this; Java locks are
        // re-entrant, so taking it again here does not block.
        synchronized (sBluetoothGattSync) {
            if (gattServices == null || mBluetoothGatt == null) return;
            for (BluetoothGattService gattService : gattServices) {
                if (gattService.getUuid().toString().equalsIgnoreCase(SERVICE_LABMATE)) {
                    List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                    if (gattCharacteristics.size() > 0) {
                        mGattService = gattService;
                        mWriteCharacteristic = mGattService.getCharacteristic(UUID.fromString(WRITE_TO_LABMATE));
                        mReadCharacteristic = mGattService.getCharacteristic(UUID.fromString(READ_FROM_LABMATE));
                        final BluetoothGattDescriptor descriptor = (mReadCharacteristic != null) ? mReadCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID) : null;
                        // Notifications cannot be enabled without the descriptor, so
                        // mReadCharacteristic is cleared and the receiver will treat the
                        // connection as failed.
                        if (descriptor == null) {
                            mReadCharacteristic = null;
                            continue;
                        }
                        mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);
                        // Fixed 300 ms sleeps separate the steps instead of waiting for a
                        // completion callback. They block the calling thread, which for a receiver
                        // registered without a handler is the main thread.
                        this.waitIdle(GATT_TIMEOUT);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                        this.waitIdle(GATT_TIMEOUT);
                    }
                }
            }
        }
    }

    /**
     * Sleeps for i ms; an interrupt only ends the sleep early.
     */
    private void waitIdle(final int i) {
        try {
            Thread.sleep(i);
        } catch (Exception e) {
        }
    }

    /**
     * Lists every action broadcastUpdate may send, so the receiver gets all of them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    private String byteArrayToString(byte[] ba) {
        if (ba == null) return "null";
        int num = ba.length;
        String str = "[";
        for (int i = 0; i < num; i++) {
            str += String.format("%x ", ba[i]);
        }
        str += "]";
        return str;
    }

    /**
     * Searches only the list published at the end of the last complete round, matching names
     * without regard to case. Null means not found, which endConnection reports as
     * BLE_DEVICE_NOT_FOUND.
     */
    private BluetoothDevice findBleDevice(String deviceName) {
        for (BleDeviceWithRssi curDevice : mBleDevicesList) {
            if (deviceName.equalsIgnoreCase( curDevice.device.getName() ) ) return curDevice.device;
        }
        return null;
    }

    /**
     * Keeps list order, so stronger signals come first. It skips unnamed and non-Labmate names and
     * merges devices that share a name into one entry.
     */
    private static ArrayList<String> getBleDevicesNames(ArrayList<BleDeviceWithRssi> bleDevicesList) {
        ArrayList<String> macDevicesNames = new ArrayList<>();
        for (BleDeviceWithRssi bleDevice : bleDevicesList) {
            String curDevName = bleDevice.device.getName();
            if (curDevName == null) continue;
            if (false == curDevName.startsWith(LabmatesHandler.BLE_DEVICE_IDENTIFIER)) continue;
            if (false == macDevicesNames.contains(curDevName)) {
                macDevicesNames.add(curDevName);
            }
        }
        return macDevicesNames;
    }

    /**
     * True from connectToBleDevice until the attempt ends or the link drops.
     */
    protected boolean isConnecting2BleDevice() {
        return ((mConnectingDeviceName != null) ? true : false);
    }

    protected static String getConnectingDeviceName() {
        return mConnectingDeviceName;
    }

    /**
     * Static so timer and callback code can reach the live instance through mInstance. It arms a
     * DISCONNECTION_TIMEOUT fallback that runs disconnectionLogic, then asks the GATT to
     * disconnect. If STATE_DISCONNECTED arrives first, disconnectionLogic cancels the fallback.
     * The old timer is replaced because a cancelled Timer cannot be reused. Nothing happens when
     * there is no GATT.
     */
    protected static void closeCurrentBleConnection() {
        synchronized (sBluetoothGattSync) {
            if (mInstance != null) {
                if (mInstance.mBluetoothGatt != null) {
                    mInstance.mBleDisconnectionTimer.cancel();
                    mInstance.mBleDisconnectionTimer = new Timer();
                    mInstance.mBleDisconnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mInstance.disconnectionLogic();
                        }
                    }, DISCONNECTION_TIMEOUT);
                    mInstance.mBluetoothGatt.disconnect();
                }
            }
        }
    }

    // *******************************************************************
    // functions to be accessed from outside the class
    // *******************************************************************


    public ArrayList<String> getBleDevicesNames() {
        // Names from the last completed round, not from the round in progress.
        return getBleDevicesNames(mBleDevicesList);
    }

    /**
     * Clearing and then setting the flag does not affect a running round: startDevicesScan returns
     * early while mIsScanning is true, and the running round restarts itself when it expires.
     */
    public void startBleDevicesScan() {
        stopBleDevicesScan();
        mShouldScanBleDevices = true;
        startDevicesScan();
    }

    /**
     * Only clears the flag. The current round still runs to its timer, after which scanTimeExpired
     * starts no new round.
     */
    public void stopBleDevicesScan() {
        mShouldScanBleDevices = false;
    }

    /**
     * Before any scan has run there is no GATT callback, and listeners are told
     * BLE_GATT_CALLBACK_INVALID.
     */
    public void connectToBleDevice(String deviceName) {
        if (mGattCallback == null) {
            for (I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDeviceFailedToConnect(BLE_GATT_CALLBACK_INVALID);
            }
        }
        synchronized (sBluetoothGattSync) {
            // The link is reused only if the current GATT targets this name and the system also
            // lists the device as connected. Otherwise the name becomes pending and
            // LabmatesHandler is asked to close existing connections.
            if (mBluetoothGatt != null && mBluetoothGatt.getDevice() != null && deviceName.equalsIgnoreCase(mBluetoothGatt.getDevice().getName()) &&
                    getListOfConnectedBleDevices().contains(deviceName)) {
                for (I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleDeviceConnected(deviceName);
                }
            } else {
                mConnectingDeviceName = deviceName;
                LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false);
            }
        }
    }

    /**
     * Connects on a new thread with autoConnect false. A null GATT reports
     * BLE_BLUETOOTH_GATT_CALLBACK_INVALID. Otherwise a fresh CONNECTION_TIMEOUT timer closes the
     * link and reports BLE_FAILED_TO_CONNECT, unless service discovery or a disconnect cancels it
     * first.
     */
    protected void endConnection(String deviceName) {
        final BluetoothDevice device = findBleDevice(deviceName);
        if (device != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
                    if (mBluetoothGatt == null) {
                        for (I_ConnectedBleCallbacks listener : mListeners) {
                            listener.onBleDeviceFailedToConnect(BLE_BLUETOOTH_GATT_CALLBACK_INVALID);
                        }
                        if (mBleConnectionTimer != null) {
                            mBleConnectionTimer.cancel();
                        }
                        mConnectingDeviceName = null;
                    } else {
                        if (mBleConnectionTimer != null) {
                            mBleConnectionTimer.cancel();
                        }
                        mBleConnectionTimer = new Timer();
                        mBleConnectionTimer.schedule(new TimerTask() {
                            public void run() {
                                closeCurrentBleConnection();
                                for (I_ConnectedBleCallbacks listener : mListeners) {
                                    listener.onBleDeviceFailedToConnect(BLE_FAILED_TO_CONNECT);
                                }
                                mConnectingDeviceName = null;
                            }
                        }, CONNECTION_TIMEOUT);
                    }
                }
            }).start();
        } else {
            for (I_ConnectedBleCallbacks listener : mListeners) {
                listener.onBleDeviceFailedToConnect(BLE_DEVICE_NOT_FOUND);
            }
        }
    }

    /**
     * Synchronized so two concurrent changes cannot each copy the old list and lose the other's
     * edit.
     */
    public synchronized void addListener(I_ConnectedBleCallbacks listener){
        ArrayList<I_ConnectedBleCallbacks> listeners = new ArrayList<>(mListeners);
        listeners.add(listener);
        mListeners = listeners;
    }

    /**
     * ArrayList.remove drops only the first match, so a listener added twice stays registered
     * once.
     */
    public synchronized void removeListener(I_ConnectedBleCallbacks listener){
        ArrayList<I_ConnectedBleCallbacks> listeners = new ArrayList<>(mListeners);
        listeners.remove(listener);
        mListeners = listeners;
    }

    /**
     * Writes the next chunk of the current slot. When the slot is fully written, it frees the
     * slot, reports success and moves to the next slot. Returns false when there is no write
     * characteristic, buffer or GATT, or when writeCharacteristic refuses; the finished case
     * returns true.
     */
    private boolean sendPacket() {
        if ( mWriteCharacteristic == null ) {
            return false;
        }
        if ( mBuffersToSend[mCurrentBufferToSend] == null ) {
            return false;
        }
        synchronized (sBluetoothGattSync) {
            boolean isWritten = true;
            if ( mBluetoothGatt == null ) {
                return false;
            }
            if (mBuffersPosition[mCurrentBufferToSend] < mBuffersToSend[mCurrentBufferToSend].length) {
                byte txData[];
                // A buffer of up to 18 bytes goes out whole. Its position then equals its length,
                // so the next call completes it. A longer one is copied out in chunks: 40 bytes go
                // as 18, 18 and 4, with the position moving 0, 18, 36, 40.
                if ( mBuffersToSend[mCurrentBufferToSend].length <= MTU_SIZE ) {
                    txData = mBuffersToSend[mCurrentBufferToSend];
                } else {
                    int numBytes2send = mBuffersToSend[mCurrentBufferToSend].length - mBuffersPosition[mCurrentBufferToSend];
                    numBytes2send = Math.min(numBytes2send, MTU_SIZE);
                    txData = new byte[numBytes2send];
                    System.arraycopy(mBuffersToSend[mCurrentBufferToSend], mBuffersPosition[mCurrentBufferToSend], txData, 0, numBytes2send);
                }
                mWriteCharacteristic.setValue(txData);
                isWritten = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                if (isWritten == true) {
                    // The position advances only when the stack accepts the write. Confirmation
                    // arrives in onCharacteristicWrite, which posts SEND_NEXT_PACKET.
                    mBuffersPosition[mCurrentBufferToSend] += txData.length;
                }
            }
            else {
                mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                mBuffersPosition[mCurrentBufferToSend] = 0;
                mBuffersToSend[mCurrentBufferToSend] = null;
                for (I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleSendBytesCompleted(true);
                }
                mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
            }
            return isWritten;
        }
    }

    /**
     * Queues a copy of data and returns false when the ring is full. The write index moves on only
     * when its slot is still occupied, so a freed slot is reused. It may not land on the slot
     * being sent: with all five slots filled, the index at 4 and slot 0 sending, the next index 0
     * equals mCurrentBufferToSend, so the call is refused.
     */
    public boolean writeBytes(byte[] data) {
        if ( mBuffersToSend[mWriteBufferIndex] != null ) {
            int nextWriteBufferIndex = (mWriteBufferIndex + 1) % NUMBER_OF_BUFFERS;
            if ( nextWriteBufferIndex == mCurrentBufferToSend ) {
                return false;
            }
            mWriteBufferIndex = nextWriteBufferIndex;
        }
        // Cloned so later changes to the caller's array do not alter the queued bytes.
        mBuffersToSend[mWriteBufferIndex] = data.clone();
        mBuffersPosition[mWriteBufferIndex] = 0;
        // The first write makes slot 0 current; after that only SEND_NEXT_BUFFER changes
        // mCurrentBufferToSend.
        if ( mCurrentBufferToSend == -1 ) {
            mCurrentBufferToSend = 0;
        }
        mHandler.sendEmptyMessage(SEND_NEXT_PACKET);
        mHandler.sendEmptyMessageDelayed(SEND_BUFFER_TIMED_OUT, WRITE_TIMEOUT);
        return true;
    }

    @Override
    public void handleMessage(Message msg) {
        switch ( msg.what ) {
            case SEND_NEXT_PACKET :
                // An empty current slot makes SEND_NEXT_PACKET a no-op. A false from sendPacket
                // drops that slot, reports failure and tries the next slot.
                if ( mBuffersToSend[mCurrentBufferToSend] != null ) {
                    if ( false == sendPacket() ) {
                        mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                        mBuffersPosition[mCurrentBufferToSend] = 0;
                        mBuffersToSend[mCurrentBufferToSend] = null;
                        for (I_ConnectedBleCallbacks listener : mListeners) {
                            listener.onBleSendBytesCompleted(false);
                        }
                        mHandler.sendEmptyMessage(SEND_NEXT_BUFFER);
                    }
                }
                break;

            case SEND_NEXT_BUFFER :
                // Advances one slot in ring order. If that slot is empty, the current index stays
                // put and sending waits for the next writeBytes.
                int nextBufferToSend = (mCurrentBufferToSend + 1) % NUMBER_OF_BUFFERS;
                if ( mBuffersToSend[nextBufferToSend] != null ) {
                    mCurrentBufferToSend = nextBufferToSend;
                    sendPacket();
                }
                break;

            case SEND_BUFFER_TIMED_OUT :
                // removeMessages here and in the completion paths clears every pending timeout,
                // including those posted for later buffers. This case only reports failure to
                // listeners.
                mHandler.removeMessages(SEND_BUFFER_TIMED_OUT);
                for (I_ConnectedBleCallbacks listener : mListeners) {
                    listener.onBleSendBytesCompleted(false);
                }
                break;
        }
    }
}
