package com.talvatra.lab_mate;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned BLE device with the latest signal strength it was seen with.
 */
class BleDeviceWithRssi {
    BluetoothDevice device;
    int rssi;

    BleDeviceWithRssi(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }
}
