/*
 * Declares every event a listener of a connected logger can receive: handshake and status, sensor
 * init, run, timing and download data, button presses, DFU and external accessory steps, boot and
 * firmware update progress, communication failure and the self test result. Any method added here
 * must also be defined in every class that implements the interface, the empty implementation
 * included.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.ArrayList;

/**
 * Events of a connected LabMate logger, delivered to the application's listener.
 * MinimalLabmateLoggerEvents is the empty implementation, for listeners with partial interest.
 */
public interface I_LabMateLogger {

    void onHandShakeArrived(CDeviceHandShake connectedDeviceHandShake);

    void onStatusArrived(CDeviceStatus deviceStatus);

    void onInternalSensorsInitialized(ArrayList<ConnectedSensorParameters> connectedSensorParameters);

    void onTimingRunAcked();

    void onDownloadHeaderArrived(ExperimentDownloadHeader experimentDownloadHeader);

    /**
     * Same parameter shape as I_InternalSensorsInterface.onInternalSensorsDataPacketArrived: a
     * list of float arrays plus a count.
     */
    void onDataPacketArrived(ArrayList<float[]> experimentData, int packetsNumber);

    void onDownloadEnded();

    void onExperimentTransferEnded();

    void onStopAck();

    void onJumpFromBootToAppAck();

    void onGoodByeSent();

    void onShuttingDown();

    void onEnterDfuModeAcked();

    void onExternalAccessoryUsbConnected();

    void onExternalAccessoryUsbSetDeviceFailed(UsbDevice externalAccessoryDevice);

    void debugNotificationSignal(Object signalSourceObject);

    void onExternalAccessoryCommError();

    void onExternalAccessoryDfuProgramStarted(int numTransferFails);

    void onExternalAccessoryDfuProgramEnded(int numTransferFails);

    void onDfuModeConnected(UsbDeviceConnection dfuConnection);

    void OnBootUpdateStarted(int sizeInBytes);

    void OnBootUpdateFinished(boolean success);

    void OnBootUpdateProgress(int numberOfBytes);

    void OnFirmwareUpdateStarted(int sizeInBytes);

    void OnFirmwareUpdateFinished(boolean success);

    void OnFirmwareUpdateProgress(int numberOfBytes);

    void onExternalAccessoryDfuProgramProgress(int numTransferFails);

    void onExternalAccessoryMessage(String message, int messageColor);

    void onSensorDataReady(EnumSensors sensorID, int sensorChannel, boolean sensorInitSucceeded);

    void onExternalAccessoryNeedUpdate();

    void onTimingPacketArrived(CTimingInfo timingInfo);

    void onRunStarted();

    void onRunEnded();

    /**
     * Shares EnumCommFailedReason with I_ConnectionEvents.ConnectionEvents_ConnectionInitFailed.
     */
    void onComFailed(EnumCommFailedReason comFailReason);

    void onMateButtonPressed();

    void onMateButtonReleased();

    void onSetSensorRangeArrived();

    void onLoggerLockArrived();

    /**
     * The setters of TestLoggerIIResult have package access, so an implementer outside
     * com.talvatra.lab_mate cannot call them on the result it receives.
     */
    void onTestLoggerIIEnded(TestLoggerIIResult testResult);
}
