/*
 * Supplies empty bodies for the I_LabMateLogger callbacks: handshake and status, run and timing
 * events, experiment download, button presses, external accessory, DFU, bootloader and firmware
 * updates. A listener subclasses it and overrides only what it needs. Every method here does
 * nothing, so a callback that is not overridden is dropped without effect. The methods keep no
 * state and none of them call each other.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * empty implementation of I_LabMateLogger, for listeners with partial interest
 */

public abstract class MinimalLabmateLoggerEvents implements I_LabMateLogger {


    @Override
    public void onHandShakeArrived(CDeviceHandShake connectedDeviceHandShake) {

    }

    @Override
    public void onStatusArrived(CDeviceStatus deviceStatus) {

    }

    @Override
    public void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> connectedSensorParameters) {

    }

    @Override
    public void onTimingRunAcked() {

    }

    @Override
    public void onDownloadHeaderArrived(ExperimentDownloadHeader experimentDownloadHeader) {

    }

    /**
     * No-op; a subclass collecting experiment data overrides this to receive the list of float
     * arrays together with packetsNumber.
     */
    @Override
    public void onDataPacketArrived(ArrayList<float[]> experimentData, int packetsNumber) {

    }

    @Override
    public void onDownloadEnded() {

    }

    @Override
    public void onExperimentTransferEnded() {

    }

    @Override
    public void onStopAck() {

    }

    @Override
    public void onJumpFromBootToAppAck() {

    }

    @Override
    public void onGoodByeSent() {

    }

    @Override
    public void onShuttingDown() {

    }

    @Override
    public void onEnterDfuModeAcked() { }

    @Override
    public void onExternalAccessoryUsbConnected() {

    }

    @Override
    public void onExternalAccessoryUsbSetDeviceFailed(UsbDevice externalAccessoryDevice) {

    }

    @Override
    public void debugNotificationSignal(Object signalSourceObject) {

    }

    @Override
    public void onExternalAccessoryCommError() {

    }

    @Override
    public void onExternalAccessoryDfuProgramStarted(int numTransferFails) {

    }

    @Override
    public void onExternalAccessoryDfuProgramEnded(int numTransferFails) {

    }

    @Override
    public void onDfuModeConnected(UsbDeviceConnection dfuConnection) {

    }


    /**
     * These capitalised On-prefixed update callbacks are separate methods from the
     * ConnectionEvents_ ones in MinimalConnectionEvents, so overriding one set does not affect the
     * other.
     */
    @Override
    public void OnBootUpdateStarted(int sizeInBytes) {

    }

    @Override
    public void OnBootUpdateFinished(boolean success) {

    }

    @Override
    public void OnBootUpdateProgress(int numberOfBytes) {

    }

    @Override
    public void OnFirmwareUpdateStarted(int sizeInBytes) {

    }

    @Override
    public void OnFirmwareUpdateFinished(boolean success) {

    }

    @Override
    public void OnFirmwareUpdateProgress(int numberOfBytes) {

    }

    @Override
    public void onExternalAccessoryDfuProgramProgress(int numTransferFails) {

    }
    @Override
    public void onExternalAccessoryMessage(String message, int messageColor) {

    }

    /**
     * No-op; a subclass waiting on sensor setup overrides this to get the sensor id, its channel
     * and the success flag.
     */
    @Override
    public void onSensorDataReady(EnumSensors sensorID, int sensorChannel, boolean sensorInitSucceeded) {
    }

    @Override
    public void onExternalAccessoryNeedUpdate() {

    }

    @Override
    public void onTimingPacketArrived(CTimingInfo timingInfo) {

    }

    @Override
    public void onRunStarted() {

    }

    @Override
    public void onRunEnded() {

    }

    /**
     * Empty, so a communication failure goes unnoticed by any subclass that does not override it.
     */
    @Override
    public void onComFailed(EnumCommFailedReason comFailReason) {

    }

    @Override
    public void onMateButtonPressed() {

    }

    @Override
    public void onMateButtonReleased() {

    }

    @Override
    public void onSetSensorRangeArrived() {

    }

    @Override
    public void onLoggerLockArrived() {

    }

    @Override
    public void onTestLoggerIIEnded(TestLoggerIIResult testResult) {

    }

    public void onPlugDeviceChargerForFwUpdateRequested() { }
}
