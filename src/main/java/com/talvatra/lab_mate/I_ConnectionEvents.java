/*
 * Declares the events a connection listener receives, from BLE discovery and link state through
 * USB DFU entry and the bootloader and firmware upgrade steps to the result of connection init.
 * The interface is public, so listeners outside the package can implement it.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * Events of the logger connection process (USB, BLE and bluetooth), firmware and bootloader
 * upgrades included. MinimalConnectionEvents is the empty implementation.
 */
public interface I_ConnectionEvents {

    void onBleDevicesDiscovered(ArrayList<String> availableDevices, boolean forceChange);

    void onBleDeviceConnected(String deviceConnected);

    void onBleDeviceFailedToConnect(int status);

    void onBluetoothDeviceConnectionFinished(String deviceConnected, boolean connectionSucceeded);

    /**
     * Unlike I_ConnectedBleCallbacks.onBleDeviceDisconnected, this event carries the device name.
     */
    void onBleDeviceDisconnected(String deviceDisconnected);

    void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection deviceUsbConnection);

    void ConnectionEvents_bootloaderUpgradeStarted(int firmwareSizeInBytes);

    void ConnectionEvents_bootloaderUpgradeEnded(boolean succeeded);

    void ConnectionEvents_bootloaderUpgradeProgress(int bytesSent);

    void ConnectionEvents_plugChargerForFwUpdate();

    void ConnectionEvents_firmwareUpgradeStarted(int firmwareSizeInBytes);

    void ConnectionEvents_firmwareUpgradeEnded(boolean succeeded);

    void ConnectionEvents_firmwareUpgradeProgress(int bytesSent);

    void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus);

    /**
     * Takes the same EnumCommFailedReason type as I_LabMateLogger.onComFailed.
     */
    void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason errorCode);
}
