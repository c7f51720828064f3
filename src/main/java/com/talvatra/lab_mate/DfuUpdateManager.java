/*
 * Drives a firmware update of the USB logger over DFU. The constructor toggles GPIO lines to put
 * the device into DFU mode and starts a timeout. The USB connect callback then posts a message
 * that starts DfuProgram, and DfuProgram's callbacks are relayed to the caller's listener. A phase
 * field shared by all these callbacks decides which step may run. A timeout while entering DFU
 * mode repeats the GPIO sequence while retries remain. A good result takes the device out of DFU
 * mode, and receivers are released except in erase mode.
 */
package com.talvatra.lab_mate;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

class DfuUpdateManager implements StaticHandlerFactory.IStaticHandler,
								  Usb.OnUsbChangeListener,
								  DfuProgram.OnDfuProgramListener		
{
	final static String TAG = "DfuUpdateManager";
	
	private static final int UPDATED_DFU_PROGRAM_PHASE =1;
	private static final int DFU_TIME_OUT = 2;
	private static final int START_DFU_PROGRAM_PHASE = 3;
	/**
	 * With 2, one repeat is allowed: the first timeout raises the count to 1 and retries, and the
	 * second raises it to 2 and reports eNotConnectedUsbLogger.
	 */
	private static final int USB_PERMISSION_RETRIES = 2;
	
	private static final int ONE_SECOND = 1000;
	private static final int ENTER_DFU_TIME_OUT_PERIOD = 10*ONE_SECOND;
	
	private static final int BURN_DFU_TIME_OUT_PERIOD = 20*ONE_SECOND;

	
	private StaticHandlerFactory.StaticHandler mHandler;
	
	private DfuProgramPhase mDfuProgramPhase;
	private DfuProgram.OnDfuProgramListener mListener;
	private Context mContext;
	private DfuProgram mDfu;
	private int mRetriesNumber = 0;
	private boolean mErase = false;
	private Usb mUsb;

	/**
	 * The three receivers are unregistered in onDfuProgramEnded when not erasing; the USB one also
	 * when the device can't be set. The enter timeout starts at the end of this constructor.
	 */
	public DfuUpdateManager(Context mContext, DfuProgram.OnDfuProgramListener mListener,boolean bErase) 
	{
		this.mContext = mContext;
		this.mListener = mListener;
		this.mHandler = StaticHandlerFactory.create(this);
		// DfuProgram gets the same id pair that hasEisteinDevice looks for in its second check.
		this.mDfu = new DfuProgram(mContext, 0x483, 0x0DF11);
		this.mDfu.setOnDfuProgramListener(this);
		this.mErase = bErase;

		mUsb = new Usb(mContext);
		mUsb.setUsbManager((UsbManager) mContext.getSystemService(Context.USB_SERVICE));
		mUsb.setOnUsbChangeListener(this);
		// All three filters register the same receiver object, so one unregisterReceiver call
		// later removes it from all of them.
		this.mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter("com.talvatra.lab_mate.Usb.USB_PERMISSION"));
		this.mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		this.mContext.registerReceiver(mUsb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
		
		mDfuProgramPhase = DfuProgramPhase.eNotInDfu;
		mRetriesNumber = 0;
		
		if(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3)
		{
			enterDfuMode3();
		}
		else
		{
			enterDfuMode();
		}
		
		// The timer starts only after the GPIO sequence, whose sleeps run on the calling thread
		// first.
		resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);
	}

	/**
	 * Drives GPIO2 low, holds GPIO1 low for 100 ms, raises it, then waits 200 ms. Any error from
	 * GPIO access is swallowed.
	 */
	public void resetInternalLogger3()
	{
		try
		{
			GPIOManager GPIO = GPIOManager.getInstance(mContext);
			GPIO.setGpio2(0);
			GPIO.setGpio1(0);
			SystemClock.sleep(100);
			GPIO.setGpio1(1);
			SystemClock.sleep(200);
		}
		catch(Throwable t)
		{}
	}
	
	/**
	 * Leaves both GPIO lines low and waits one second. It runs after leaveDFU on the T_3 path when
	 * programming succeeded.
	 */
	public void exitDfuMode3()
	{
		try
		{
			GPIOManager GPIO = GPIOManager.getInstance(mContext);
			GPIO.setGpio2(0);
			GPIO.setGpio1(0);
			SystemClock.sleep(1000);
		}
		catch(Throwable t)
		{}
	}
	
	
	/**
	 * True when a USB device matches either 0x483/0x5740 or 0x483/0xDF11, checked in that order.
	 */
	public boolean hasEisteinDevice()
	{
		UsbDevice con = null;
		con = mUsb.getUsbDevice(0x483, 0x5740);
		if (con != null)
		{
			return true;
		}
		con = mUsb.getUsbDevice(0x483, 0xDF11);
		if (con != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Both branches set GPIO2 high and GPIO1 low. With a matching device already present it then
	 * waits for a USB event; otherwise it holds GPIO1 low for one second and raises it again.
	 * mFromEnterDfuMode records which branch ran. There is no try block here, so GPIO errors reach
	 * the caller.
	 */
	private boolean enterDfuMode3()
	{
		mDfuProgramPhase = DfuProgramPhase.eEnterDfuMode;
		
		if (hasEisteinDevice())
		{
			GPIOManager GPIO = GPIOManager.getInstance(mContext);
			GPIO.setGpio2(1);
			GPIO.setGpio1(0);
			Log.d("___PERMISSION__USB__","[ NO BLANK DEVICE ]  disconnect | wait for event from device ");
			mUsb.mFromEnterDfuMode = true;	
		}
		else
		{
			Log.d("___PERMISSION__USB__","[ BLANK DEVICE ]  disconnect | connect ");
			GPIOManager GPIO = GPIOManager.getInstance(mContext);
			GPIO.setGpio2(1);
			GPIO.setGpio1(0);
			SystemClock.sleep(1000);
			GPIO.setGpio1(1);
			mUsb.mFromEnterDfuMode = false;
		}
		
		return true;
	}
	
	/**
	 * Raises GPIO2, drives GPIO1 low, high, low with 10 ms gaps, then waits one second. GPIO
	 * errors are ignored.
	 */
	private void enterDfuMode() 
	{
		mDfuProgramPhase = DfuProgramPhase.eEnterDfuMode;

		try
		{
			GPIOManager gpioManager = GPIOManager.getInstance(mContext);
			//Enter DFU Mode
			gpioManager.setGpio2(1);
			SystemClock.sleep(10);
			gpioManager.setGpio1(0);
			SystemClock.sleep(10);
			gpioManager.setGpio1(1);
			SystemClock.sleep(10);
			gpioManager.setGpio1(0);
			SystemClock.sleep(1000); 
		}
		catch(Throwable t)
		{ }
	}
	
	/**
	 * Same GPIO1 pulse as enterDfuMode but with GPIO2 low. It runs after a successful update on
	 * tablets other than T_3.
	 */
	private void resetInternalLogger()
	{
		try
		{
			GPIOManager gpioManager = GPIOManager.getInstance(mContext);
			//Reset Out of DFU Mode 
			gpioManager.setGpio2(0);
			SystemClock.sleep(10);
			gpioManager.setGpio1(0);
			SystemClock.sleep(10);
			gpioManager.setGpio1(1);
			SystemClock.sleep(10);
			gpioManager.setGpio1(0);
			SystemClock.sleep(1000);
		}
		catch(Throwable t)
		{ }
	}
	
	@Override
	public void handleMessage(Message msg) 
	{
		switch (msg.what) 
		{
		
		case DFU_TIME_OUT:
			handleDfuProgramTimeout();
			break;
		case UPDATED_DFU_PROGRAM_PHASE:
			handleDfuProgramPhaseUpdated();
			break;
		case START_DFU_PROGRAM_PHASE:
			// Programming starts from a posted message, so onUsbConnected returns before
			// programDFU runs.
			mDfu.programDFU(mErase); 
			break;
		default:
			break;
		}
	}
	
	/**
	 * 
	 * @param timeOutPeriod in milliseconds
	 */
	private void resetTimeoutTimer(int timeOutPeriod)
	{
		// Removing first keeps at most one pending timeout, so each call restarts the countdown
		// rather than adding another.
		mHandler.removeMessages(DFU_TIME_OUT);
		mHandler.sendEmptyMessageDelayed(DFU_TIME_OUT, timeOutPeriod);
	}

	
	private void handleDfuProgramTimeout()
	{
		// Timeouts in the not-in-DFU and ended phases fall through with no action.
		switch(mDfuProgramPhase)
		{
		case eInFirmwareUpdateMode:
			// When stopProgram returns false, the failure is reported unless erasing, and the
			// update flag is cleared in both cases.
			if(!mDfu.stopProgram()) {
				if(!mErase) {
					this.onDfuProgramEnded(EnumDfuResult.eDfuProgramFailed);
				}
				CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;
			}

			break;

		case eEnterDfuMode:
			if(++mRetriesNumber < USB_PERMISSION_RETRIES) {	
				if(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3)
				{
					enterDfuMode3();
				}
				else
				{
					enterDfuMode();
				}
				resetTimeoutTimer(ENTER_DFU_TIME_OUT_PERIOD);

			} else {
				if(!mErase) {
					this.onDfuProgramEnded(EnumDfuResult.eNotConnectedUsbLogger);
				}
			}
			break;
		}		
	}
	
	
	
	private boolean handleDfuProgramPhaseUpdated() {
		// Clears the retry count. The result is true only in the ended phase.
		mRetriesNumber = 0;			
		switch(mDfuProgramPhase) {
		case eNotInDfu:
			return false;
			
		case eDfuProgramEnded:
			return true;
		}
		
		return false; 
	}
	
	@Override
	public void onUsbConnected() 
	{			
		Log.d("__UPGRADE__","__MILAB__  --- <DfuUpdateManager>:onUsbConnected ");
		
		// Only a connection seen while entering DFU mode starts programming; connect events in any
		// other phase are ignored. The timeout switches to the 20 s burn period before the start
		// is posted.
		if(mDfuProgramPhase == DfuProgramPhase.eEnterDfuMode) 
		{
			mDfuProgramPhase = DfuProgramPhase.eInFirmwareUpdateMode;
			//set the proper logger device to Mdfu
			mDfu.setUsb(mUsb);
			mDfu.setDeviceVersion(mUsb.getDeviceVersion());
			resetTimeoutTimer(BURN_DFU_TIME_OUT_PERIOD);
			Log.d("__UPGRADE__","__MILAB__  --- <DfuUpdateManager>:START_DFU_PROGRAM_PHASE ");
			mHandler.sendEmptyMessage(START_DFU_PROGRAM_PHASE);
		}	
	}

	@Override
	public void onUsbSetDeviceFailed(UsbDevice device) {
		// Tears down like a non-erase end: timeout cancelled, receiver unregistered, phase ended,
		// flag cleared. The listener then gets eDfuProgramFailed whatever mErase is.
		mHandler.removeMessages(DFU_TIME_OUT);
		mContext.unregisterReceiver(mUsb.getUsbReceiver());
		mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
		CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;
		if(mListener != null) {
			mListener.onDfuProgramEnded(EnumDfuResult.eDfuProgramFailed);
		}

	}


	@Override
	public void onDfuProgramEnded(EnumDfuResult result) 
	{
		// In erase mode only the phase changes. The timeout, receiver and update flag are left
		// alone, and the listener is not told.
		if(mErase)
		{
			mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
		}
		else
		{
			mHandler.removeMessages(DFU_TIME_OUT);
			mContext.unregisterReceiver(mUsb.getUsbReceiver());
			mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
			CBlackBoxFirmwareUpdater.isUpdatingFirmware = false;

			if(result == EnumDfuResult.eCompletedOk) 
			{
				// T_3 tablets send leaveDFU and then drop both GPIO lines; other tablets run the
				// reset pulse. In every non-erase case the listener is told afterwards.
				if(LabmatesHandler.getTabletType() == EnumDeviceType.eEinstein_T_3)
				{
					mDfu.leaveDFU();
					exitDfuMode3();
				}
				else
				{
					resetInternalLogger();
				}

				mDfuProgramPhase = DfuProgramPhase.eDfuProgramEnded;
			} 
			Log.d("__UPGRADE__","__MILAB__  --- !!!!!!!!!!!!!!!!!!!!!!!!! onDfuProgramEnded(), state is: "+ mDfuProgramPhase.name()+ ", result: "+ result.name() + ", DFU failed!!!");
			if(mListener != null)
			{
				mListener.onDfuProgramEnded(result);
			}
		}
		
		
	}


	@Override
	public void onDfuProgramLoaded(int bytesTotal)
	{
		// Loaded and progress callbacks are forwarded only when a listener was given.
		if(mListener != null) 
		{
			Log.d("__UPGRADE__","__MILAB__  --- [ DfuUpdateManager ] <<<<<<<<<<<<<<<<<<<< >>>>>>>>>>>>>>>>>>>> onDfuProgramLoaded()");
			mListener.onDfuProgramLoaded(bytesTotal);
		}	
	}

	@Override
	public void onDfuProgramProgress(int progress) {
		if(mListener != null) {
			mListener.onDfuProgramProgress(progress);
		}	
	}

	/**
	 * The flow moves from eNotInDfu to eEnterDfuMode during the GPIO sequence, to
	 * eInFirmwareUpdateMode on USB connect, and to eDfuProgramEnded at any end.
	 */
	private enum DfuProgramPhase {
		eNotInDfu,
		eEnterDfuMode,
		eInFirmwareUpdateMode,
		eDfuProgramEnded
	};


}
