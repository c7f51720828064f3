/*
 * Keeps one shared holder for the app's serial links: a Bluetooth socket, plus a USB connection
 * and interface that are only stored and returned. openBlueToothSocket first has LabmatesHandler
 * close existing Bluetooth and BLE connections. It then opens an RFCOMM socket on channel 1
 * through reflection, trying the insecure variant before the secure one. The socket and its device
 * are recorded under m_BluetoothSocketSync, the same lock used by the close, name and socket
 * getters. The USB fields are read and written without that lock.
 */
package com.talvatra.lab_mate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class CSerialPort {
	private final static String TAG = CSerialPort.class.getName();
	private BluetoothSocket m_BluetoothSocket = null;
	/**
	 * Lock for m_BluetoothSocket and sCurrentDevice, so a close cannot interleave with an open or
	 * a read of either field.
	 */
	private Object m_BluetoothSocketSync = new Object();

	/**
	 * Static, so every instance sees it; it is non-null only after a connect succeeded and before
	 * the next close.
	 */
	private static BluetoothDevice sCurrentDevice;

	private UsbDeviceConnection m_UsbDeviceConnection;
	private UsbInterface m_UsbInterface;

	/**
	 * Lazily creates the single shared instance; synchronizing on the class stops two threads from
	 * each creating one.
	 */
	public static synchronized CSerialPort getInstance() {
		if (m_serialPort == null) {
			m_serialPort = new CSerialPort();
		}

		return m_serialPort;
	}

	private static CSerialPort m_serialPort = null;

	boolean openBlueToothSocket(Context i_context, BluetoothDevice i_device) {
		boolean retVal = false;

		synchronized (m_BluetoothSocketSync) {
			// Existing connections are closed before a new socket is opened, all while holding the
			// lock.
			LabmatesHandler.getInstance().closeBluetoothAndBleConnections(false);

			m_BluetoothSocket = connectToPairedDevice(i_context, i_device);

			if (m_BluetoothSocket != null) {
				sCurrentDevice = i_device;
			} else
				sCurrentDevice = null;

			retVal = m_BluetoothSocket != null;
		}
		return retVal;
	}

	// Close current connected socket, and set current connection as none.
	boolean closeBluetoothSocket() {
		boolean retVal = true;

		synchronized (m_BluetoothSocketSync) {
			sCurrentDevice = null;

			if (m_BluetoothSocket != null) {
				// Below API 17 the reference is only dropped; the streams and the socket are not
				// closed.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) // API < 17
				{
					m_BluetoothSocket = null;
				} else {
					try {
						// Streams are closed before the socket. If any close throws, the field
						// keeps the old socket, because the null assignment is skipped.
						if (m_BluetoothSocket.getInputStream() != null)
							m_BluetoothSocket.getInputStream().close();

						if (m_BluetoothSocket.getOutputStream() != null)
							m_BluetoothSocket.getOutputStream().close();

						m_BluetoothSocket.close();

						m_BluetoothSocket = null;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				retVal = false;
			}
		}

		return retVal;
	}

	String getBluetoothDeviceName() {
		String retName = "";

		synchronized (m_BluetoothSocketSync) {
			// Returns an empty string when no device is connected.
			if (sCurrentDevice == null)
				return retName;

			retName = sCurrentDevice.getName();
		}

		return retName;
	}

	BluetoothSocket getBluetoothSocket() {
		synchronized (m_BluetoothSocketSync) {
			return m_BluetoothSocket;
		}
	}

	void setUsbDeviceConnection(UsbDeviceConnection i_UsbDeviceConnection) {
		m_UsbDeviceConnection = i_UsbDeviceConnection;
	}

	UsbDeviceConnection getUsbDeviceConnection() {
		return m_UsbDeviceConnection;
	}

	UsbInterface getUsbInterface() {
		return m_UsbInterface;
	}

	void setUsbInterface(UsbInterface i_UsbInterface) {
		m_UsbInterface = i_UsbInterface;
	}

	private static final String METHOD_createInsecureRfcommSocket = "createInsecureRfcommSocket";
	private static final String METHOD_createRfcommSocket = "createRfcommSocket";

	private BluetoothSocket connectToPairedDevice(Context i_context, BluetoothDevice i_bluetoothDevice) {
		BluetoothSocket retSocket = null;

		// The secure method is tried only when the insecure attempt returned null.
		retSocket = connectUsingReflection(i_context, i_bluetoothDevice, METHOD_createInsecureRfcommSocket);

		if (retSocket == null)
			retSocket = connectUsingReflection(i_context, i_bluetoothDevice, METHOD_createRfcommSocket);

		return retSocket;
	}

	/*
	 * Acquires the socket through reflection on the given create-socket method and connects it.
	 * Returns null on any failure.
	 */
	private BluetoothSocket connectUsingReflection(Context i_context, BluetoothDevice i_bluetoothDevice,
			String i_ReflectionCreateSocket) {
		BluetoothSocket retSocket = null;
		Method m;
		try {
			// Looks up a public method taking one int argument; a missing method yields null, so
			// the caller falls back.
			m = i_bluetoothDevice.getClass().getMethod(i_ReflectionCreateSocket, new Class[] { int.class });
		} catch (SecurityException e1) {
			e1.printStackTrace();
			return retSocket;
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
			return retSocket;
		}

		try {
			// Channel 1 is passed as the RFCOMM channel.
			retSocket = (BluetoothSocket) m.invoke(i_bluetoothDevice, 1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return retSocket;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return retSocket;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			return retSocket;
		}

		// Discovery is cancelled before connecting because an active scan slows connect(). A null
		// context skips the cancel on newer APIs.
		if (Build.VERSION.SDK_INT <= 17) {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		} else {
			if (i_context != null) {
				BluetoothManager btAdapter = (BluetoothManager) i_context.getSystemService(Context.BLUETOOTH_SERVICE);

				if (btAdapter != null && btAdapter.getAdapter() != null)
					btAdapter.getAdapter().cancelDiscovery();

			}
		}

		try {
			// connect() blocks until it connects or throws. On failure the socket is closed and
			// null is returned.
			retSocket.connect();
		} catch (IOException e3) {
			e3.printStackTrace();
			try {
				retSocket.close();
			} catch (IOException e4) {
				e4.printStackTrace();
			}
			return null;
		}

		return retSocket;
	}
}
