/*
 * Gives each I_ConnectionEvents callback declared here an empty body. A listener can subclass it
 * and override only the connection, BLE, DFU, bootloader or firmware-upgrade events it needs. Any
 * callback it does not override is silently ignored. Being abstract, the class is used only
 * through such subclasses.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * empty implementation of I_ConnectionEvents, as a convenience class for classes interested in implementing single callbacks of this interface.
 */

public abstract class MinimalConnectionEvents implements I_ConnectionEvents {

    @Override
    public void onBleDevicesDiscovered(ArrayList<String> availableDevices, boolean forceChange) {

    }

    @Override
    public void onBleDeviceConnected(String deviceConnected) {

    }

    @Override
    public void onBleDeviceFailedToConnect(int status) {

    }

    @Override
    public void onBluetoothDeviceConnectionFinished(String deviceConnected, boolean connectionSucceeded) {

    }

    @Override
    public void onBleDeviceDisconnected(String deviceDisconnected) {

    }

    /**
     * Empty: a subclass must override this to act on the USB connection handed over in DFU mode.
     */
    @Override
    public void ConnectionEvents_DeviceOnDfuMode(UsbDeviceConnection deviceUsbConnection) {

    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeStarted(int firmwareSizeInBytes) {

    }

    @Override
    public void ConnectionEvents_bootloaderUpgradeEnded(boolean succeeded) {

    }
    @Override
    public void ConnectionEvents_bootloaderUpgradeProgress(int bytesSent) {

    }

    @Override
    public void ConnectionEvents_plugChargerForFwUpdate() { }

    @Override
    public void ConnectionEvents_firmwareUpgradeStarted(int firmwareSizeInBytes) {}
    @Override
    public void ConnectionEvents_firmwareUpgradeEnded(boolean succeeded) {}
    @Override
    public void ConnectionEvents_firmwareUpgradeProgress(int bytesSent) {

    }

    /**
     * Both init outcomes are no-ops here, so a subclass that tracks connection setup should
     * override this and the failure callback below together.
     */
    @Override
    public void ConnectionEvents_ConnectionInitOk(CDeviceStatus deviceStatus) {

    }

    @Override
    public void ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason errorCode) {

    }
}
