/*
 * Forwards connection status, failures, DFU mode and firmware and bootloader update events to the
 * listener held by the base class, dropping each event when no listener is set. Because mSingleUse
 * is always true, the first status or non-timeout failure delivered to a listener also stops
 * listening; update and DFU events never do.
 */
package com.talvatra.lab_mate;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

class SimpleConnectionInitLogic extends ConnectionInitLogic {
	
	/**
	 * Set to true in the only constructor, so the stop-after-first-result branches always run.
	 */
	private final boolean mSingleUse;
	
	
	public SimpleConnectionInitLogic(I_ConnectionEvents connectionEventsListener) {
		super(connectionEventsListener);
		
		mSingleUse = true;
	}

	@Override
	public void onStatusArrived(CDeviceStatus status) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			// A null status is passed to the failure callback with COMM_OK as the reason.
			if (status == null) {
				connectionEventsListener.ConnectionEvents_ConnectionInitFailed(EnumCommFailedReason.COMM_OK);
			}
			else {
				connectionEventsListener.ConnectionEvents_ConnectionInitOk(status);
				
				// Listening stops only after a listener was notified; with no listener it
				// continues.
				if (mSingleUse) {
					stopListening();
				}
			}
		}
	}

	@Override
	public void onComFailed(EnumCommFailedReason commFailedReason) {
		// Data timeouts are ignored here.
		if (EnumCommFailedReason.COMM_FAILED_DATA_TIMEOUT == commFailedReason) {
			// Data timeouts return before the listener lookup, so they are neither reported nor
			// stop listening.
			return;
		}
		
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {			
			connectionEventsListener.ConnectionEvents_ConnectionInitFailed(commFailedReason);
			if (mSingleUse) {
				stopListening();
			}
		}
	}
	
	@Override
	public void onDfuModeConnected(UsbDeviceConnection usbDeviceConnection) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			// The USB connection is handed to the listener as is; listening is not stopped.
			connectionEventsListener.ConnectionEvents_DeviceOnDfuMode(usbDeviceConnection);
		}
	}
	
	@Override
	public void OnFirmwareUpdateStarted(int fileSize) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			Log.d("__UPGRADE__", "__MILAB__  --- [ SimpleConnectionInitLogic ] <<<<<<<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>>>> onDfuProgramLoaded()");
			// File size is passed through unchanged; progress and end arrive through the two
			// methods below.
			connectionEventsListener.ConnectionEvents_firmwareUpgradeStarted(fileSize);
		}
	}
	
	@Override
	public void OnFirmwareUpdateProgress(int first_percents) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			// The percentage value is forwarded unchanged, without range checks.
			connectionEventsListener.ConnectionEvents_firmwareUpgradeProgress(first_percents);
		}
	}
	
	@Override
	public void OnFirmwareUpdateFinished(boolean isSuccess) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			connectionEventsListener.ConnectionEvents_firmwareUpgradeEnded(isSuccess);
		}
	}
	
	@Override
	public void OnBootUpdateStarted(int fileSize) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			// Bootloader events mirror the firmware ones, going to separate listener callbacks.
			connectionEventsListener.ConnectionEvents_bootloaderUpgradeStarted(fileSize);
		}
	}
	
	@Override
	public void OnBootUpdateProgress(int first_percents) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			connectionEventsListener.ConnectionEvents_bootloaderUpgradeProgress(first_percents);
		}
	}
	
	@Override
	public void OnBootUpdateFinished(boolean isSuccess) {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			connectionEventsListener.ConnectionEvents_bootloaderUpgradeEnded(isSuccess);
		}
	}

	@Override
	public void onPlugDeviceChargerForFwUpdateRequested() {
		I_ConnectionEvents connectionEventsListener = getLoggerConnectionEventsListener();
		if (connectionEventsListener != null) {
			// No arguments are carried; the listener decides how to ask for the charger.
			connectionEventsListener.ConnectionEvents_plugChargerForFwUpdate();
		}
	}
}
