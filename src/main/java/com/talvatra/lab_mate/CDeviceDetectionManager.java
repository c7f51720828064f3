/*
 * Finds the LabMate logger and opens a link to it either over Bluetooth, among already-paired
 * devices, or as a USB host device matched by vendor and product id. The opened socket or USB
 * connection and interface are handed to the CSerialPort singleton, which the getters here simply
 * read back. If USB permission is missing, a permission request is issued and a broadcast receiver
 * built around the CLabMateManager is registered to receive the answer, with
 * sIsWaitingUsbPermission set so callers know the port is not open yet. The USB path sleeps
 * between retries, so it blocks the calling thread for up to a few seconds.
 */
package com.talvatra.lab_mate;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class CDeviceDetectionManager
{
	private static final String TAG = "com.talvatra.lab_mate." + CDeviceDetectionManager.class.getSimpleName();
    /**
     * Product and vendor ids that identify the logger on the USB bus; both must match.
     */
    private final int LABMATE_PID = 0x5740;
	private final int LABMATE_VID = 0x0483;
    private UsbManager mUsbManager;
    /**
     * Static, so the last detection result is shared by every instance and reset to the black-box
     * mode by each new instance.
     */
    private static EnumLoggerMode en_loggerMode;
    /**
     * Set true only when a permission request has been sent and not yet answered within
     * tryOpenAsUsbHost; every call clears it first.
     */
    static boolean sIsWaitingUsbPermission;

    Context mContext;
    static String deviceName = "";


    UsbDeviceConnection getUsbDeviceConnection()
    {
        return CSerialPort.getInstance().getUsbDeviceConnection();
    }

    UsbInterface getUsbInterface()
    {
        return CSerialPort.getInstance().getUsbInterface();
    }
	/**************************************************************
 	* CDeviceDetectionManager (constructor)                      *
 	**************************************************************/
    CDeviceDetectionManager()
    {
        en_loggerMode = EnumLoggerMode.en_blackBoxLogger;
    }

    /**************************************************************
 	* open_BT_Device                                             *
 	**************************************************************/
    BluetoothSocket open_BT_Device(Context context, String deviceNickname)
    {
        BluetoothSocket btSocket = null;
        Set<BluetoothDevice> pairedDevices = null;

        try
        {
            if (BluetoothAdapter.getDefaultAdapter() != null)
            {
                pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

                for (BluetoothDevice device : pairedDevices)
                {

                    if(device.getName() != null && device.getName().startsWith(LabmatesHandler.REGULAR_BLUETOOTH_DEVICE_IDENTIFIER) && (deviceNickname == null || device.getName().equalsIgnoreCase(deviceNickname)) )
                    {
                        if (CSerialPort.getInstance().openBlueToothSocket(context, device)) {
                            btSocket = CSerialPort.getInstance().getBluetoothSocket();
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return btSocket;
    }
    /**************************************************************
 	* TryOpenAsUsbHost                                           *
 	**************************************************************/
   EnumLoggerMode tryOpenAsUsbHost(Context context, CLabMateManager manager)
   {
       sIsWaitingUsbPermission = false;
       boolean deviceExist =false;

       en_loggerMode = EnumLoggerMode.en_noLoggerConnected;

       // The USB host API is only available from API level 12.
       if(Build.VERSION.SDK_INT < 12)
    	   return en_loggerMode;
       
       mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    	if(mUsbManager == null)
    		return en_loggerMode;
    	
    	// Polls up to 3 times, 300 ms apart, for any attached USB device, giving at most 900 ms of
    	// waiting before it gives up.
    	for(int num = 0;num<3;num++)
       {
       	if(mUsbManager.getDeviceList().size() != 0)
       	{
       		deviceExist =true;
       		break;
       	}
       	else
       	{
       		SystemClock.sleep(300);
       	}
       }
       
       if(deviceExist == false)
    	   return en_loggerMode;
       
      // Up to 3 connection attempts, each followed by a 1 s pause on failure, and the UsbManager
      // is fetched again before each retry.
      for(int num = 0;num<3;num++)
      { 	   
       if(USB_connectToLabMate(context, manager))
       {
           en_loggerMode = EnumLoggerMode.en_blackBoxLogger;
           return en_loggerMode;
       }
      
       	SystemClock.sleep(1000);
       	mUsbManager =  (UsbManager) context.getSystemService(Context.USB_SERVICE);
      }
       
       return en_loggerMode;       
    }

    /**************************************************************
 	* USB_connectToLabMate                                       *
 	**************************************************************/
	private boolean USB_connectToLabMate(Context context, CLabMateManager manager)
    {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        UsbDevice device = null;
        int i;
        List<UsbDevice> list = new ArrayList<UsbDevice>(deviceList.values());

        // Scans from the last entry back; if nothing matches, i ends at -1 while device still
        // holds the first entry, so the test uses i rather than device.
        for (i = list.size()-1 ; i>=0 ; i--)
        {
            device = list.get(i);
            if (device.getProductId() == LABMATE_PID && device.getVendorId() == LABMATE_VID)
            {
                break;
            }
        }

        if(i < 0)
            return false;

        if (!mUsbManager.hasPermission(device))
        {
            sIsWaitingUsbPermission = true;
            registerUsbDevicePermissionReciver(context,manager);
            askPermissionForDevice(device, context);
        }
        else
        {
            return setLabMateDevice(device);
        }
        return true;
    }

    /**************************************************************
 	* askPermissionForDevice                                     *
 	**************************************************************/
    private void askPermissionForDevice(UsbDevice device, Context context)
    {
        // The broadcast action must be the same string the receiver below filters on, or the
        // permission answer is never delivered.
        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
        int flags =0;
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent( ACTION_USB_PERMISSION), flags);
        mUsbManager.requestPermission(device, mPermissionIntent);
    }

    /**************************************************************
 	* registerUsbDevicePermissionReciver                         *
 	**************************************************************/
    private void registerUsbDevicePermissionReciver(Context context,CLabMateManager manager)
    {
        String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);

        if(mUsbReceiver == null)
            mUsbReceiver = new BroadCastReciver_UsbDeviceOpenPermission(manager);

        mContext = context;
        unRegsiterUsbReceiver(context);
          context.registerReceiver(mUsbReceiver, filter);
    }

    /**************************************************************
 	* UnRegsiterUsbReceiver                                      *
 	**************************************************************/
    void unRegsiterUsbReceiver(Context context)
    {
        // Unregistering a receiver that is not registered throws, and so does a null context; the
        // empty catch swallows both so cleanup can be called at any time.
        try
        {
            context.unregisterReceiver(mUsbReceiver);
        }
        catch (Exception ignored) {
        }
    }

    private BroadcastReceiver mUsbReceiver = null;
    
    /**************************************************************
 	* releaseInstance                                           *
 	**************************************************************/
   public void releaseInstance()
    {
    	unRegsiterUsbReceiver(mContext);
    }
    
    /**************************************************************
 	* setLabMateDevice                                           *
 	**************************************************************/
    boolean setLabMateDevice(UsbDevice device)
    {
        // Opens the device, puts interface index 1 into CSerialPort and claims it, with force true
        // so a kernel driver bound to it is detached. If the claim fails the connection is closed
        // and false is returned, but the interface set in CSerialPort stays in place.
        if (device != null && Build.VERSION.SDK_INT >= 12)
        {
        	 UsbDeviceConnection mUsbDeviceConnection = mUsbManager.openDevice(device);
            if(mUsbDeviceConnection !=null)
            {
            	CSerialPort.getInstance().setUsbInterface(device.getInterface(1));
            	
            	if(mUsbDeviceConnection.claimInterface(CSerialPort.getInstance().getUsbInterface(), true)==false)
            	{
            		mUsbDeviceConnection.close();
            		return false;
            	}
            	CSerialPort.getInstance().setUsbDeviceConnection(mUsbDeviceConnection);
            	deviceName ="";
                return true;
            }
            else
            {
            	CSerialPort.getInstance().setUsbDeviceConnection(null);
            	return false;
            }

        }
        return false;
    }
}
