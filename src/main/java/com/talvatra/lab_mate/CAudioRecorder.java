/*
 * Records mono 16-bit microphone audio at 44100 Hz on a background thread that reads one sample at
 * a time into a ring buffer. getAmplitude returns either the latest sample or evenly spaced
 * samples from the ring, scaled so that full scale maps to 1.5. getDecibelLevel passes unscaled
 * samples to the Sound sensor that start creates when asked. start must come before any read, and
 * stop ends the thread, waits for it, then releases the recorder. mSoundSensorSync guards the
 * sensor reference between start, stop and getDecibelLevel.
 */
package com.talvatra.lab_mate;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public class CAudioRecorder {
	private final int mRecorderBufferSize;

	private static final float COLLECT_BUFFER_PERIOD_IN_SECONDS = 0.2f;

	private static final int RECORDER_SAMPLERATE_PER_SECOND = 44100;
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private final float maxNewAmplitude = 1.5f;

	private AudioRecord mRecorder = null;

	private AmplitudeReader amplitudeReader;

	private short[] mAplitudeBuffer;
	private double mTotalSqureValues = 0;
	private int mAplitudeBufferWriteIndex = 0;
	private int mNumberOfSamplesPerMilli = 0;
	private float mTimeInterval = 0.1f;
	/**
	 * 8820 samples is 0.2 seconds at 44100 samples per second.
	 */
	private static final int BUFFER_SIZE_dB = 8820;
	private Sensor_Sound mSoundSensor = null;
	private Object mSoundSensorSync = new Object();
	/**
	 * Read position for the next packet, kept from one call to the next.
	 */
	private Float mLastCollectPosition = null;
	
	public CAudioRecorder() {
		mRecorderBufferSize = AudioRecord.getMinBufferSize(
				RECORDER_SAMPLERATE_PER_SECOND, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING);
		// 44100 * 0.001 = 44.1 is truncated to 44 samples per millisecond.
		mNumberOfSamplesPerMilli = (int) (RECORDER_SAMPLERATE_PER_SECOND * 0.001f);

	}

	public boolean start(float timeInterval, boolean bUseSoundSensorCalc) {
		mTimeInterval = timeInterval;
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE_PER_SECOND, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, mRecorderBufferSize);
		// On failure the recorder stays assigned but is never started, and stop still releases it.
		if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED)
			return false;
		mRecorder.startRecording();
		mAplitudeBuffer = new short[BUFFER_SIZE_dB];
		// The reader's constructor takes one sample at once, so recording must already have
		// started here.
		amplitudeReader = new AmplitudeReader();
		mTotalSqureValues = 0;
		synchronized(mSoundSensorSync) {
			if(bUseSoundSensorCalc) {
				mSoundSensor = new  Sensor_Sound(EnumSensors.DEVICE_INTERNAL_SOUND, timeInterval);
			} else {
				mSoundSensor = null;
			}
		}
		amplitudeReader.start();
		return true;
	}

	public void stop() {
		if (amplitudeReader != null) {
			amplitudeReader.cancel();
			try {
				amplitudeReader.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			amplitudeReader = null;
		}

		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		synchronized(mSoundSensorSync) {
			mSoundSensor = null;
		}
	}

	public boolean getAmplitude(int numOfElements, float[] data) {
		if (amplitudeReader == null || data == null || data.length < numOfElements)
			return false;

		if (numOfElements == 1)
			data[0] = amplitudeReader.getLastAmplitude();
		else
			amplitudeReader.getAmplitudesForPacket(numOfElements, data, false);

		return true;
	}

	private boolean getAmplitudeForSoundCalc(int numOfElements, float[] data) {
		if (amplitudeReader == null || data == null || data.length < numOfElements)
			return false;

		if (numOfElements == 1)
			data[0] = amplitudeReader.mPureLastAmplitude;
		else
			amplitudeReader.getAmplitudesForPacket(numOfElements, data, true);

		return true;
	}

	public void getDecibelLevel(int numOfElements, float[] data) {
		synchronized(mSoundSensorSync) {
			// With no sound sensor, or with no samples to read, the whole array is filled with
			// zeros.
			if( mSoundSensor != null && getAmplitudeForSoundCalc(numOfElements, data) ) {
				mSoundSensor.CalcSoundSensor_dBSPL(numOfElements, data);
			} else {
				Arrays.fill(data, 0.0f);
			}
		}
	}

	private class AmplitudeReader extends Thread {
		private volatile boolean b_keepRunning = true;
		private short[] mLastAmplitudeBuffer;
		private short mPureLastAmplitude;

		AmplitudeReader() {
			mLastAmplitudeBuffer = new short[1];
			mPureLastAmplitude = -1;
			try {
				// The first sample goes to index 0, so the write index starts at 1.
				mAplitudeBuffer[mAplitudeBufferWriteIndex++] = readOneValue();
			} catch(NullPointerException e) {}
		}

		private short readOneValue() throws NullPointerException{
			int fill = mRecorder.read(mLastAmplitudeBuffer, 0, mLastAmplitudeBuffer.length);
			if (fill == 1) {
				return mLastAmplitudeBuffer[0];
			}
			return 0;
		}

		public void run() {
			while (b_keepRunning) {
				try {
					mPureLastAmplitude = readOneValue();
					// Wrapping before the write keeps the index in range, even though it may equal
					// the buffer length between iterations.
					mAplitudeBufferWriteIndex %= mAplitudeBuffer.length;
					mAplitudeBuffer[mAplitudeBufferWriteIndex++] = mPureLastAmplitude;
				} catch (NullPointerException e) {
					// A NullPointerException while reading ends the loop.
					b_keepRunning = false;
				}

			}
		}

		private void cancel() {
			b_keepRunning = false;
		}

		private float getLastAmplitude() {
			// The scale maps 32767 to 1.5 and -1, the startup value, to about -0.000046.
			return mPureLastAmplitude * ((1.0f / Short.MAX_VALUE) * maxNewAmplitude);
		}

		private boolean getAmplitudesForPacket(int numOfElements, float[] data, boolean usePureData) {
			// length of the whole packet in milliseconds
			float soundCollectionPeriodInMillisec = mTimeInterval * 1000.0f * numOfElements;
			float startingPosition = 0;
			float endPosition;

			float bufferIndex;

			// The result is the number of samples between elements. For example, a timeInterval of
			// 0.01 gives 10 ms and 44 * 10 = 440 samples.
			float sampleTimeOffset = mNumberOfSamplesPerMilli * soundCollectionPeriodInMillisec / numOfElements;

			if (mLastCollectPosition == null) {
				// The first call starts one whole packet behind the writer: 10 elements at 440
				// samples is 4400 samples back.
				endPosition = mAplitudeBufferWriteIndex
						- mNumberOfSamplesPerMilli * soundCollectionPeriodInMillisec;
				startingPosition = endPosition;
				if (endPosition < 0) {
					// This wraps a negative start. With the write index at 1000, the start is
					// -3400, and (-3400 % 8820 + 8820) % 8820 = 5420.
					startingPosition = (startingPosition % mAplitudeBuffer.length + mAplitudeBuffer.length) % mAplitudeBuffer.length;

				}
			} else {
				// Later calls continue from the previous end, whatever the writer has done since.
				startingPosition = mLastCollectPosition;
			}
			bufferIndex = startingPosition;
			for (int i = 0; i < numOfElements; i++) {
				data[i] = mAplitudeBuffer[(int) bufferIndex];
				if(!usePureData) {
					data[i] *= (1.0f / Short.MAX_VALUE) * maxNewAmplitude;
				}
				// The index stays fractional, and the read at the top of the loop truncates it.
				bufferIndex = (bufferIndex + sampleTimeOffset) % mAplitudeBuffer.length;

			}
			mLastCollectPosition = bufferIndex;
			return true;
		}
	}
}
