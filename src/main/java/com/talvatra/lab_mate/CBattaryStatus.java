/*
 * Singleton battery monitor built on the sticky ACTION_BATTERY_CHANGED broadcast. Init must supply
 * the context and handler first; without a context, queries return -1 or false and monitoring does
 * nothing. Level and charging queries read the sticky intent by registering a null receiver. While
 * monitoring is on, the first broadcast that reports a power source posts message 1001 to the
 * handler and unregisters, so it signals once per start.
 */
package com.talvatra.lab_mate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

class CBattaryStatus extends BroadcastReceiver{
	private static CBattaryStatus m_instance = null;
	private static Context mContext = null;
	private static Handler mHandler = null;
	private static final String TAG = CBattaryStatus.class.getName();
	/**
	 * This is the percentage below which isBattaryLevelEnough reports false.
	 */
	private static int mLowBatteryWarningLevel = 22;

	static void Init (Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}

	static synchronized CBattaryStatus getInstance(){
		if (m_instance == null)
			m_instance = new CBattaryStatus();
		return m_instance;
	}

	static void release(){
		if (m_instance != null){
			m_instance.stopMonitoringBattary();
			m_instance = null;
		}
	}

	void startMonitoringBattary(){
		if (mContext != null){
			IntentFilter fil = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			mContext.registerReceiver(this, fil);
		}
	}

	void stopMonitoringBattary(){
		if (mContext != null){
			try{
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered, so swallowing it lets stop run more than once.
				mContext.unregisterReceiver(this);
			} catch(IllegalArgumentException e){}
		}
	}

	public void releaseInstance(){
		stopMonitoringBattary();
	}

	float getBatteryLevel(){
		if (mContext != null){

			Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			if (level == -1 || scale == -1) {
				return -1.0f;
			}

			// For example, level 45 on scale 100 gives 45.0, and level 90 on scale 200 also gives
			// 45.0.
			return ((float) level / (float) scale) * 100.0f;
		}
		return -1.0f;
	}

	boolean isCharging(){
		if (mContext != null){
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			Intent batteryStatus = mContext.registerReceiver(null, ifilter);
			int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			return (plugged != 0);
		}
		return false;
	}

	boolean isBattaryLevelEnough(){
		// An unknown level, returned as -1, counts as not enough.
		return (getBatteryLevel() < mLowBatteryWarningLevel) ? false : true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			// A missing plugged extra defaults to 0 here, which counts as unplugged.
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (plugged != 0) {
				// mHandler must have been set through Init before monitoring starts.
				mHandler.sendEmptyMessage(1001);
				stopMonitoringBattary();
			}
		}
	}

	int getLowBatteryWarningLevel(){
		return mLowBatteryWarningLevel;
	}
}
