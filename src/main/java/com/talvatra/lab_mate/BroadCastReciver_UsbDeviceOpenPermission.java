/*
 * Handles the USB permission result broadcast. When delivered with an Activity context it first
 * asks the manager's device-detection helper to unregister the USB receiver. If permission was
 * granted for a device, it records that device, passes its connection and interface to the manager
 * and starts communication. During a blackbox firmware update it also posts message 3 to the
 * updater's handler, and on a denial during an update it posts message 6.
 */
package com.talvatra.lab_mate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.lang.ref.WeakReference;

class BroadCastReciver_UsbDeviceOpenPermission extends BroadcastReceiver {
	/**
	 * Held weakly, so get() can return null once the manager is collected; that case surfaces as
	 * the NullPointerException caught at the end of onReceive.
	 */
	WeakReference<CLabMateManager> weak_labmateManager;
	final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	BroadCastReciver_UsbDeviceOpenPermission(CLabMateManager labmateManager) {
		weak_labmateManager = new WeakReference<>(labmateManager);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The unregister call comes before the action check, so it runs for any broadcast
			// delivered with an Activity context, not only permission results.
			if (context instanceof Activity)
				weak_labmateManager.get().mDevDetectMngr.unRegsiterUsbReceiver(
						(Activity) context);

			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				synchronized (this) {
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							// Both branches set up the device the same way; only the updating
							// branch goes on to signal the firmware updater.
							if (CBlackBoxFirmwareUpdater.state == CBlackBoxFirmwareUpdater.UpdateFirmwareState.e_notUpdating) {
								weak_labmateManager.get().mDevDetectMngr.setLabMateDevice(usbDevice);

								weak_labmateManager.get().USB_useConnectedDevice(
										weak_labmateManager.get().mDevDetectMngr.getUsbDeviceConnection(),
										weak_labmateManager.get().mDevDetectMngr.getUsbInterface());

								weak_labmateManager.get().startCom();
							}
							else {
								weak_labmateManager.get().mDevDetectMngr.setLabMateDevice(usbDevice);

								weak_labmateManager.get().USB_useConnectedDevice(
										weak_labmateManager.get().mDevDetectMngr.getUsbDeviceConnection(),
										weak_labmateManager.get().mDevDetectMngr.getUsbInterface());

								weak_labmateManager.get().startCom();
								CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(3);
							}
						}
					}
					else {
						//Permission denied while a blackbox firmware update is running
						if (CBlackBoxFirmwareUpdater.state != CBlackBoxFirmwareUpdater.UpdateFirmwareState.e_notUpdating) {
							CBlackBoxFirmwareUpdater.mHandler.sendEmptyMessage(6);
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
