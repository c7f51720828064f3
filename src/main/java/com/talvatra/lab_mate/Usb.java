package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

/**
 * The USB side of a DFU update: finds the logger, asks for permission, opens the logger's DFU
 * device when it attaches and hands it over (onUsbConnected). The receiver must be registered for
 * ACTION_USB_PERMISSION and the attach and detach actions.
 */
class Usb {

    static final String ACTION_USB_PERMISSION = "com.talvatra.lab_mate.Usb.USB_PERMISSION";

    static final int STM32_VENDOR_ID = 0x483;
    /**
     * The logger running its application (virtual COM port).
     */
    static final int STM32_VCP_PRODUCT_ID = 0x5740;
    /**
     * The logger in its DFU bootloader.
     */
    static final int STM32_DFU_PRODUCT_ID = 0xDF11;

    interface OnUsbChangeListener {
        void onUsbConnected();

        void onUsbSetDeviceFailed(UsbDevice device);
    }

    /**
     * Set when the logger was present as DFU started, so the detach that follows is the logger
     * leaving for its bootloader and not the end of the connection.
     */
    boolean mFromEnterDfuMode = false;

    private final Context mContext;
    private UsbManager mUsbManager;
    private OnUsbChangeListener mOnUsbChangeListener;

    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbInterface mUsbInterface;
    private int mDeviceVersion = 0;

    Usb(Context context) {
        mContext = context;
    }

    void setUsbManager(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    void setOnUsbChangeListener(OnUsbChangeListener listener) {
        mOnUsbChangeListener = listener;
    }

    BroadcastReceiver getUsbReceiver() {
        return mUsbReceiver;
    }

    /**
     * The release number (bcdDevice) of the opened device, e.g. 0x2200; 0 before a device is
     * opened.
     */
    int getDeviceVersion() {
        return mDeviceVersion;
    }

    UsbDeviceConnection getUsbDeviceConnection() {
        return mUsbDeviceConnection;
    }

    UsbInterface getUsbInterface() {
        return mUsbInterface;
    }

    /**
     * Returns the first listed device with this vendor and product id, or null.
     */
    UsbDevice getUsbDevice(int vendorId, int productId) {
        if (mUsbManager == null) {
            return null;
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    private static boolean isDfuDevice(UsbDevice device) {
        return device != null && device.getVendorId() == STM32_VENDOR_ID && device.getProductId() == STM32_DFU_PRODUCT_ID;
    }

    /**
     * Opens the device at once when permission is held, otherwise asks for it; the answer arrives
     * as ACTION_USB_PERMISSION.
     */
    private void requestDevice(UsbDevice device) {
        if (mUsbManager.hasPermission(device)) {
            setDevice(device);
        } else {
            Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
            permissionIntent.setPackage(mContext.getPackageName());
            // From Android 12 the flag must be given; mutable, so the system can add the grant.
            int flags = (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0;
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, permissionIntent, flags));
        }
    }

    /**
     * Opens the device and claims its first interface, the DFU interface. The listener hears
     * onUsbConnected, or onUsbSetDeviceFailed when the device cannot be opened or claimed.
     */
    private void setDevice(UsbDevice device) {
        closeDevice();

        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null || device.getInterfaceCount() == 0) {
            if (connection != null) {
                connection.close();
            }
            if (mOnUsbChangeListener != null) {
                mOnUsbChangeListener.onUsbSetDeviceFailed(device);
            }
            return;
        }

        UsbInterface usbInterface = device.getInterface(0);
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            if (mOnUsbChangeListener != null) {
                mOnUsbChangeListener.onUsbSetDeviceFailed(device);
            }
            return;
        }

        mUsbDevice = device;
        mUsbDeviceConnection = connection;
        mUsbInterface = usbInterface;
        mDeviceVersion = readDeviceVersion(connection);

        if (mOnUsbChangeListener != null) {
            mOnUsbChangeListener.onUsbConnected();
        }
    }

    private void closeDevice() {
        if (mUsbDeviceConnection != null) {
            if (mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
            }
            mUsbDeviceConnection.close();
        }
        mUsbDevice = null;
        mUsbDeviceConnection = null;
        mUsbInterface = null;
    }

    /**
     * bcdDevice is bytes 12 and 13 (little-endian) of the device descriptor, which the raw
     * descriptors start with.
     */
    private static int readDeviceVersion(UsbDeviceConnection connection) {
        byte[] descriptors = connection.getRawDescriptors();
        if (descriptors == null || descriptors.length < 14) {
            return 0;
        }
        return (descriptors[12] & 0xFF) | ((descriptors[13] & 0xFF) << 8);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // A missing grant extra counts as denied.
                    if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        setDevice(device);
                    } else if (mOnUsbChangeListener != null) {
                        mOnUsbChangeListener.onUsbSetDeviceFailed(device);
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // Only the logger's DFU device is taken; other attaches are ignored.
                if (isDfuDevice(device)) {
                    requestDevice(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (mFromEnterDfuMode) {
                    // The logger leaves for its bootloader; its DFU device attaches next.
                    mFromEnterDfuMode = false;
                } else if (device != null && device.equals(mUsbDevice)) {
                    closeDevice();
                }
            }
        }
    };
}
