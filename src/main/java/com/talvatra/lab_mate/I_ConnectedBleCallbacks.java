package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * Events of the BLE link, raised by BleSupportManager to each of its listeners.
 */
public interface I_ConnectedBleCallbacks {

    void onBleDevicesDiscovered(ArrayList<String> bleDevicesNames);

    void onBleDeviceConnected(String bleDeviceName);

    void onBleDeviceDisconnected();

    void onBleDeviceFailedToConnect(int stateFailureValue);

    void onBleReceivedBytes(byte[] receivedBytes);

    void onBleSendBytesCompleted(boolean success);
}
