/*
 * Gathers readings from the phone's own sensors (accelerometer, microphone amplitude, sound level,
 * location and heart rate) and delivers them in timed packets. One shared instance is reset and
 * reused for each experiment. getNewInstance resets it. activateInternalSensor gives each chosen
 * sensor a slot and adds its views to the total. startInternalSensorsTimer starts only the sources
 * that have a slot and then schedules a periodic task. On each tick the task fills one buffer per
 * entry of the result order from the latest stored values and passes the set to the registered
 * interface. stopInternalSensorsTimer reports the end and resets all state, while listener
 * callbacks refresh the stored values between ticks.
 */
package com.talvatra.lab_mate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.talvatra.lab_mate.LabmatesHandler.ExperimentResultSingleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a single process-wide instance in m_instance; the timer task and prepareNewExperiment both
 * lock on it, so a tick never runs in the middle of a reset.
 */
class CInternalSensors implements SensorEventListener,LocationListener {

	private static CInternalSensors m_instance = null;

	// Buffer position of every internal sensor type, -1 when the sensor is not active
	private int mAccelerometerBufferPosition = -1;
	private int mMicrophoneBufferPosition = -1;
	private int mLocationBufferPosition = -1;
	private int mSoundBufferPosition = -1;
	private int mHeartRateBufferPosition = -1;
	private int mCPUTempBufferPosition = -1;

	private boolean mOnlyInternalSensors = false;

	/**
	 * Samples delivered so far; each tick adds the samples-per-packet count and compares the total
	 * with mMaxSamplesCount, where 0 means no limit.
	 */
	private int mCurrentSamplesCount = 0;
	private int mMaxSamplesCount = 0;
	private int mInternalTimerPeriodMillis = 0;
	private Timer m_UpdateInternalSensorsTimer = null;
	private boolean mExpStoppedByInternalSensorTimer = false;

	private CAudioRecorder mMicRecorder = new CAudioRecorder();

	/**
	 * Next free slot; each activation takes the current value and advances it, so slots follow the
	 * order of activation.
	 */
	private int mSensorBufferPosition = 0;
	private float mTimeInterval = 0.1f;
	private int mTotalNumberOfViews = 0;
	private short mNumberOfSamplesPerPacket = 0;
	private I_InternalSensorsInterface mInternalSensorsInterface = null;

	ArrayList<ExperimentResultSingleData> mExperimentResultsOrder = null;

	private boolean mIsMicSensorOk = false;
	private boolean mIsHeartRateSensorOk = false;

	/**
	 * Latest accelerometer reading in g for x, y and z, indexed by view number and written by
	 * onSensorChanged.
	 */
	float[] mLastAccelerometerValues = new float[] { 0.0f, 0.0f, 0.0f };

	SensorManager mSensorManager;
	LocationManager mLocationManager;

	public static final short LOCATION_UPDATE_TIME_INTERVAL = 1000;

	/**
	 * Fix chosen by getReliableLocation; null until the first location update arrives.
	 */
	private Location m_lastLocation = null;

	private InternalHeartRateV2 mInternalHeartRateSensor;
	
	boolean mIsHeratRateSensorOk;

	/**
	 * Registers the accelerometer listener.
	 * @return true if the listener was registered
	 */
	boolean registerInternalSensorsListeners() {
		// Readings arrive through onSensorChanged, which only stores the latest values; packets
		// are sampled on the timer, so the delivery rate only affects how fresh each value is.
		return mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);

	}

	/**
	 * Unregisters the accelerometer listener.
	 */
	void unregisterInternalSensorsListener() {
		mSensorManager.unregisterListener(this, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}
	
	/**
	 * Prepares the singleton for a new experiment with only the time interval.
	 * @param TimeInterval
	 * @return the instance
	 */
	static CInternalSensors getNewInstance(float TimeInterval) {
		// Passing false leaves mOnlyInternalSensors false, and mExperimentResultsOrder stays null
		// after the reset, so timer ticks on this instance return before filling or counting
		// anything.
		initiateInstance(false);
		
		m_instance.mTimeInterval = TimeInterval;
		return m_instance;
	}

	/**
	 * Prepares the singleton for a new experiment.
	 * @param view_to_send_order
	 *            Order of the views in the sent data buffers.
	 * @param samples_per_packet
	 * @param time_interval
	 * @return the instance
	 */
	static CInternalSensors getNewInstance(ArrayList<ExperimentResultSingleData> view_to_send_order, short samples_per_packet,
			float time_interval) {
		initiateInstance(true);
		
		m_instance.mExperimentResultsOrder = view_to_send_order;
		m_instance.mTimeInterval = time_interval;
		m_instance.mNumberOfSamplesPerPacket = samples_per_packet;

		return m_instance;
	}

	void setInternalSensorsInterface(I_InternalSensorsInterface internalSensorsInterface) {
		mInternalSensorsInterface = internalSensorsInterface;
	}
	
	/**
	 * This function starts only the sensors that were activated
	 */
	void startInternalSensorsLogging() {
		
		// One recorder serves both the microphone and the sound sensor; the flag asks it for sound
		// levels as well when the sound sensor has a slot.
		if(mMicrophoneBufferPosition > -1 || mSoundBufferPosition > -1) {
			mIsMicSensorOk = startMicrophoneRecording(mSoundBufferPosition > -1);
		}
		
		if(mHeartRateBufferPosition > -1) {
			mIsHeratRateSensorOk = startInternalHeartRateMeasuring();
		}
		
		if(mAccelerometerBufferPosition > -1) {
			registerInternalSensorsListeners();
		}
		
		if (mLocationBufferPosition > -1) {
			enableMapActivity(true);
		}
	}

	/**
	 * boolean param: true to request location updates, false to remove them
	 */
	void enableMapActivity(boolean requestOrRemove) {
		if (requestOrRemove) {
			mLocationManager = (LocationManager) LabmatesHandler
					.getInstance().getApplicationContext()
					.getSystemService(Context.LOCATION_SERVICE);

			// GPS updates are requested only on devices with GPS hardware; without fine location
			// permission, or with the GPS provider off, the method returns before the network
			// request as well.
			if (LabmatesHandler.getInstance().getApplicationContext()
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
				if (ActivityCompat.checkSelfPermission(LabmatesHandler.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}else if (!mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					return;
				}
				
				try {
					// Updates come at most every LOCATION_UPDATE_TIME_INTERVAL milliseconds and
					// only after a move of at least 2 meters, and they are delivered to
					// onLocationChanged.
					mLocationManager
							.requestLocationUpdates(
									LocationManager.GPS_PROVIDER,
									LOCATION_UPDATE_TIME_INTERVAL, 2, this);
				} catch (IllegalArgumentException e) {
				} catch (SecurityException e) {
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Network-based updates are also requested, so a fix can arrive without GPS; any
			// failure here is ignored and the stored location stays as it was.
			try {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						LOCATION_UPDATE_TIME_INTERVAL, 2, this);
			} catch (Exception e) {
			}
		}
		else {
			// The manager is only obtained in the request branch, so removal is skipped when
			// updates were never requested.
			if (mLocationManager !=null) {			
				mLocationManager.removeUpdates(this);
			}
		}
	}

	void stopInternalSensorsLogging() {
		stopMicrophoneRecording();
		stopInternalHeartRateMeasuring();

		unregisterInternalSensorsListener();
	}

	/**
	 * Creates the singleton, or resets it if it already exists.
	 * @param IsCustomSensorInstance
	 */
	private static void initiateInstance(boolean IsCustomSensorInstance) {
		// An existing instance is reset rather than replaced, so references obtained earlier
		// through getInstance stay valid.
		if (m_instance != null) {
			m_instance.prepareNewExperiment();
		}
		else {
			m_instance = new CInternalSensors();
		}
		
		m_instance.mOnlyInternalSensors = IsCustomSensorInstance;
		
		m_instance.mSensorManager = (SensorManager) LabmatesHandler
				.getInstance().getApplicationContext()
				.getSystemService(Context.SENSOR_SERVICE);

	}
	
	/**
	 * Returns the current instance, which can be null.
	 *
	 * @return the instance or null
	 */
	static synchronized CInternalSensors getInstance() {
		return m_instance;
	}

	private void endExperiment() {
		// Notify once and release the listener
		if (mInternalSensorsInterface != null) {
			mInternalSensorsInterface.onInternalSensorsExperimentEnded();
			mInternalSensorsInterface = null;
		}
	}
	
	private synchronized void prepareNewExperiment() {
		stopInternalSensorsLogging();

		// Cancelling and nulling the timer also means any task still queued on it finds a
		// different timer in the field and skips its work.
		if (m_UpdateInternalSensorsTimer!=null) {
			m_UpdateInternalSensorsTimer.cancel();
			m_UpdateInternalSensorsTimer = null;	
		}
		
		mCurrentSamplesCount = 0;
		mMaxSamplesCount = 0;
		mInternalTimerPeriodMillis = 0;

		mTotalNumberOfViews = 0;

		mAccelerometerBufferPosition = -1;
		mMicrophoneBufferPosition = -1;
		mLocationBufferPosition = -1;
		mSoundBufferPosition = -1;
		mHeartRateBufferPosition = -1;
		mCPUTempBufferPosition = -1;

		mSensorBufferPosition = 0;

		mNumberOfSamplesPerPacket = 0;
		mTimeInterval = 0.1f;

		mOnlyInternalSensors = false;
		mExpStoppedByInternalSensorTimer = false;
		
		mExperimentResultsOrder = null;
	}

	/**
	 * Returns false for ids not recognised as internal and for internal ids with no case below,
	 * leaving slots and view totals unchanged. Example: the accelerometer with 3 views and then
	 * location with 6 get slots 0 and 1 and a view total of 9.
	 */
	boolean activateInternalSensor(EnumSensors sensorId,int numberOfViews) {
		
		if (!LabmatesHandler.isInternalSensor(sensorId)) {
			return false;
		}
		switch (sensorId) {
		case DEVICE_INTERNAL_ACCELEROMETER: // Accelerometer
			mAccelerometerBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_MICROPHONE:// Microphone
			mMicrophoneBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_LOCATION:// Location
			mLocationBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_SOUND:
			mSoundBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_HEART_RATE:
			mHeartRateBufferPosition = mSensorBufferPosition++;
			break;
		case DEVICE_INTERNAL_CPU_TEMPERATURE:
			mCPUTempBufferPosition = mSensorBufferPosition++;
			break;
		default:
			return false;
		}

		mTotalNumberOfViews += numberOfViews;
		return true;
	}

	public void startInternalSensorsTimer(final float timeInterval, int maxSamplesPerPacket) {
		mMaxSamplesCount = maxSamplesPerPacket;
		
		// The period is one packet's duration in milliseconds: a 0.1 s interval with 10 samples
		// per packet gives 0.1 × 1000 × 10 = 1000 ms. Timer.schedule needs a positive period, so
		// the samples-per-packet count must already be set by the three-argument getNewInstance.
		mInternalTimerPeriodMillis = (int) ((timeInterval*1000.0f)*mNumberOfSamplesPerPacket);

		startInternalSensorsLogging();
		
		// A second call while a timer exists only updates the limit and restarts logging; no
		// second task is scheduled.
		if (m_UpdateInternalSensorsTimer == null) {
			final Timer timer = new Timer();
			m_UpdateInternalSensorsTimer = timer;
			timer.schedule(new TimerTask() {
	
				@Override
				public void run() {
					synchronized (CInternalSensors.this) {
					// Comparing the captured timer with the field makes a task from a cancelled
					// timer do nothing after a reset.
					if (m_UpdateInternalSensorsTimer == timer && !mExpStoppedByInternalSensorTimer) {
						
						ArrayList<float[]> datasets = CBlackBoxProtocol.getDataBuffersForPacket(mTotalNumberOfViews, mNumberOfSamplesPerPacket);
						
						if (mExperimentResultsOrder == null) {
							// No views to fill
							return;
						}
						
						// Buffers are taken by position, one for each entry of
						// mExperimentResultsOrder, so the returned list must follow that order;
						// indexBuffer advances for every entry, including ids the switch does not
						// handle.
						int indexBuffer = 0;
						boolean isAudioData = false;
						
						float [] dataSet;
						for (ExperimentResultSingleData result : mExperimentResultsOrder) {
							
							switch (result.getSensorId()) {
							case DEVICE_INTERNAL_ACCELEROMETER:
								dataSet = datasets.get(indexBuffer);
								
								addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_ACCELEROMETER, mNumberOfSamplesPerPacket, dataSet,result.getViewNumber());
								break;
							case DEVICE_INTERNAL_MICROPHONE:
								dataSet = datasets.get(indexBuffer);
								
								addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_MICROPHONE, mNumberOfSamplesPerPacket, dataSet,result.getViewNumber());
								isAudioData = true;
								break;
							case DEVICE_INTERNAL_LOCATION:
								dataSet = datasets.get(indexBuffer);
								
								addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_LOCATION, mNumberOfSamplesPerPacket, dataSet, result.getViewNumber());
								break;
							case DEVICE_INTERNAL_SOUND:
								dataSet = datasets.get(indexBuffer);
								
								addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_SOUND, mNumberOfSamplesPerPacket, dataSet, result.getViewNumber());
								isAudioData = true;
								break;
							case DEVICE_INTERNAL_HEART_RATE:
								dataSet = datasets.get(indexBuffer);
								
								addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_HEART_RATE, mNumberOfSamplesPerPacket, dataSet, result.getViewNumber());
								break;
							case DEVICE_INTERNAL_CPU_TEMPERATURE:
								dataSet = datasets.get(indexBuffer);
								
								addInternalSensorDataView(EnumSensors.DEVICE_INTERNAL_CPU_TEMPERATURE, mNumberOfSamplesPerPacket, dataSet, result.getViewNumber());
								break;
							default:break;
							}
							
							indexBuffer++;
						}
						
						if (mInternalSensorsInterface != null) {
							// Audio data is sent only after the first packets have passed
							if (isAudioData) {
								// Packets with audio views are held back at first. With 10 samples
								// per packet the counter reads 0, 10, 20, 30 and 40 on the first
								// five ticks, none above 40, so delivery starts on the sixth tick
								// at 50. The counter still advances on the skipped ticks.
								if (mCurrentSamplesCount > mNumberOfSamplesPerPacket*4) {
									mInternalSensorsInterface.onInternalSensorsDataPacketArrived(datasets,mNumberOfSamplesPerPacket);
								}
							}
							else {
								mInternalSensorsInterface.onInternalSensorsDataPacketArrived(datasets,mNumberOfSamplesPerPacket);
							}
						}
						
						mCurrentSamplesCount += mNumberOfSamplesPerPacket;
						// Reaching the limit calls the static stop from inside the task. It
						// reports the end, resets this instance and cancels the timer that is
						// running this task; the lock is reentrant, so the nested synchronized
						// reset proceeds.
						if (mMaxSamplesCount > 0 && mCurrentSamplesCount >= mMaxSamplesCount) {
							mExpStoppedByInternalSensorTimer = true;
							stopInternalSensorsTimer();
						}
					}
					}
				}
	
			}, 0, mInternalTimerPeriodMillis);
		}
	}

	/**
	 * Ends the current experiment and resets the instance, if it exists.
	 */
	public static void stopInternalSensorsTimer() {
		// endExperiment must come first, because prepareNewExperiment does not touch the listener,
		// and only endExperiment reports the end and releases it.
		if (m_instance !=null) {
			m_instance.endExperiment();
			m_instance.prepareNewExperiment();	
		}
	}

	private boolean startMicrophoneRecording(boolean recordSound) {
		if (mMicRecorder != null) {
			return mMicRecorder.start(mTimeInterval, recordSound);
		}

		return false;
	}

	private void stopMicrophoneRecording() {
		if (mMicRecorder != null) {
			mMicRecorder.stop();
		}

	}

	/**
	 * Starts a new internal heart rate measurement.
	 * 
	 * @return true if the measurement started
	 */
	private boolean startInternalHeartRateMeasuring() {
		// A new heart-rate object is made for every start with the current interval; its result
		// decides whether later ticks read bpm and voltage or write zeros.
		mInternalHeartRateSensor = new InternalHeartRateV2(mTimeInterval); 
		
		return mInternalHeartRateSensor.startInternalHeartRateExperiment();
	}

	private void stopInternalHeartRateMeasuring() {
		if (mInternalHeartRateSensor != null) {
			mInternalHeartRateSensor.stopInternalHeartRateExperiment();
		}
	}

	/**
	 * Fills the buffer with the latest values of the given internal sensor view.
	 * 
	 * @param sensorId
	 * @param samplesPerSend
	 * @param buffer
	 * @param viewNumber
	 */
	@SuppressLint("MissingPermission")
	void addInternalSensorDataView(EnumSensors sensorId, int samplesPerSend,
								   float[] buffer, int viewNumber) {
		// A null buffer or one shorter than samplesPerSend is left untouched; the zero-filling
		// branches below fill the whole buffer, not just samplesPerSend entries.
		if (buffer == null) {
			return;
		} else if(buffer.length< samplesPerSend) {
			return;
		}

		switch (sensorId) {
		case DEVICE_INTERNAL_ACCELEROMETER: // Accelerometer
			
			// The same latest value fills every sample, so all accelerometer samples in one packet
			// are equal.
			for (int i = 0; i < samplesPerSend; i++) {
				buffer[i] = mLastAccelerometerValues[viewNumber];
			}
			
			break;
		case DEVICE_INTERNAL_MICROPHONE:
			
			if (mIsMicSensorOk) {
				mMicRecorder.getAmplitude(samplesPerSend, buffer);
			}
			else {
				Arrays.fill(buffer, 0);
			}
			
			break;
		case DEVICE_INTERNAL_LOCATION:
			if (mLocationBufferPosition > -1) {
				// Before the first fix the buffer keeps its contents. Views 0 to 5 map to
				// latitude, longitude, altitude, speed, bearing and fix time; any other view
				// number leaves the buffer as it is.
				if (m_lastLocation == null) {
					return;
				}
				for (int i = 0; i < samplesPerSend; i++) {
					switch (viewNumber) {
					case 0:
						buffer[i] = (float) m_lastLocation.getLatitude();
						break;
					case 1:
						buffer[i] = (float) m_lastLocation.getLongitude();
						break;
					case 2:
						buffer[i] = (float) m_lastLocation.getAltitude();
						break;
					case 3:
						buffer[i] = m_lastLocation.getSpeed();
						break;
					case 4:
						buffer[i] = m_lastLocation.getBearing();
						break;
					case 5:
						buffer[i] = (float) m_lastLocation.getTime();
						break;
					}
				}
			}
			break;
		case DEVICE_INTERNAL_SOUND:
			if (mIsMicSensorOk) {
				mMicRecorder.getDecibelLevel(samplesPerSend,buffer);
			}
			else {
				Arrays.fill(buffer, 0);
			}
			
			break;
		case DEVICE_INTERNAL_HEART_RATE:
			if(mIsHeratRateSensorOk) {
				// View 0 gets the last bpm value and every other view gets the last voltage.
				if(viewNumber==0) 
					Arrays.fill(buffer, mInternalHeartRateSensor.getLastBpmValue());
				else
					Arrays.fill(buffer, mInternalHeartRateSensor.getLastVoltageValue());
			}
			else
				Arrays.fill(buffer, 0);
			break; 
		}
	}

	public void onSensorChanged(SensorEvent event) {
		// Accelerometer values in g
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Raw values are in m/s², and dividing by 9.807 converts them to g: a phone lying flat
			// that reports 9.807 on z stores 1.0.
			mLastAccelerometerValues[0] = event.values[0]
					/ 9.807f;
			mLastAccelerometerValues[1] = event.values[1]
					/ 9.807f;
			mLastAccelerometerValues[2] = event.values[2]
					/ 9.807f;
		}

	}

	public void onLocationChanged(Location location) {
		if (location != null) {
			if (m_lastLocation != null) {
				m_lastLocation = getReliableLocation(location, m_lastLocation);
			} else {
				m_lastLocation = location;
			}
		}
	}

	Location getReliableLocation(Location location1, Location location2) {
		// The stored location counts as valid when its latitude or longitude is nonzero; a stored
		// fix at exactly 0,0 is always replaced. A valid stored fix is replaced only when the new
		// fix comes from GPS or from the same provider. Example: with a stored GPS fix, a new
		// network fix is dropped and the GPS fix is kept.
		if (location2 != null && (location2.getLatitude() != 0.0f ||location2.getLongitude()!= 0.0f)) {
			if (location1.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				return location1;
			} else if (location1.getProvider().equals(location2.getProvider())) {
				return location1;
			}

			return location2;
		}

		return location1;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
