/*
 * Produces a sound level in dB from samples by keeping a buffer of squared values and a running
 * sum of them. The single-sample overload first fills the buffer with scaled samples, removes
 * their mean as a DC offset, then treats the buffer as a ring and returns 0 until it is full. The
 * array overload squares values without DC removal and writes a dB value back into each element.
 * Both overloads share the buffer, index and sum, so mixing them on one instance mixes their
 * state.
 */
package com.talvatra.lab_mate;

import java.util.Arrays;

class Sensor_Sound extends Sensor_ComplexFamily {
	private EnumSensors mSensorId;

	public Sensor_Sound(EnumSensors i_SensorId, float sampleRate)
	{
		mSensorId=i_SensorId;

		mReceivedFirstFrame=false;
		mWriteDataIndex=0;
		if(sampleRate>0)
		{
			// Example: sampleRate 0.0005 gives 250 slots; a non-positive rate leaves the buffer
			// null, so both overloads return zeros.
			mDataBuffer=new float[(int)((1.0f/8.0f)/sampleRate)];
		}
	}
	private float[] mDataBuffer = null;
	boolean mReceivedFirstFrame = false;
	private float mDcOffset = 0.0f;
	int mWriteDataIndex = 0;
	float mTotalSqureValues = 0.0f;

	
	float CalcSoundSensor_dBSPL(float dataValue)
	{
		if(mDataBuffer==null)
			return 0;
		
		dataValue = dataValue/1365.0f;
		if(!mReceivedFirstFrame)
		{
			mDcOffset+=dataValue;
			mDataBuffer[mWriteDataIndex++] = dataValue;

			//Once the buffer is full
			if(mWriteDataIndex==(mDataBuffer.length))
			{
				mReceivedFirstFrame = true;
				// calculate DC offset
				mDcOffset=mDcOffset/mDataBuffer.length;
				// Turns the first frame into squared deviations from its mean in place, seeding
				// the running sum.
				for(int i=0;i<mDataBuffer.length;++i)
				{
					mDataBuffer[i] -= mDcOffset;
					mDataBuffer[i] *= mDataBuffer[i];
					mTotalSqureValues+=mDataBuffer[i];
				}
			}
			
		}
		else
		{
			//Do not write the DC Offset of the analog pin: AKA mDcOffset.
			float currentSquareValue = (dataValue-mDcOffset)*(dataValue-mDcOffset);
			// The oldest square is subtracted before it is overwritten, keeping the sum equal to
			// the buffer's contents.
			mWriteDataIndex=mWriteDataIndex%mDataBuffer.length;
			mTotalSqureValues -= mDataBuffer[mWriteDataIndex];
			mDataBuffer[mWriteDataIndex++]=currentSquareValue;
			mTotalSqureValues += currentSquareValue;
			
		}
		if(mReceivedFirstFrame==false) 
			return 0;
		float returnValue;

		if(mSensorId == EnumSensors.EN_SOUND_65_110_DB){
			//No microphone calibration here - default is zero
			returnValue = (float) (Math.log10(mTotalSqureValues/mDataBuffer.length)*10.0+94.0+14.0);	//+14.0 is a correction
		}else
		{//Here is the default Milab SoundSensor.
			returnValue = (float) (Math.log10(mTotalSqureValues/mDataBuffer.length)*10.0+94.0-15.0);	//-15.0 is a correction
		}
		return returnValue;

	}
	
	
	void CalcSoundSensor_dBSPL(int len,float[]flowdata)
	{
		if(mDataBuffer==null)
		{
			Arrays.fill(flowdata, 0.0f);
			return;
		}
		for(int i=0;i<len;++i)
		{
			if(mReceivedFirstFrame==false)
			{
				mDataBuffer[mWriteDataIndex] = flowdata[i]*flowdata[i];
				mTotalSqureValues += mDataBuffer[mWriteDataIndex];
				mWriteDataIndex++;
				// Samples taken while the first frame fills are zeroed, including the one that
				// completes it only if the sum is zero.
				flowdata[i] = 0;
				if(mWriteDataIndex<mDataBuffer.length)
					continue;
				mReceivedFirstFrame = true;
			}
			else
			{
				mWriteDataIndex=mWriteDataIndex%mDataBuffer.length;
				mTotalSqureValues -= mDataBuffer[mWriteDataIndex];
				mDataBuffer[mWriteDataIndex] = flowdata[i]*flowdata[i];
				mTotalSqureValues += mDataBuffer[mWriteDataIndex];
				mWriteDataIndex++;
			}

			// A zero sum would make log10 return negative infinity, so 0 is written instead.
			if(mTotalSqureValues == 0.0f)
			{
				flowdata[i] = 0.0f;
				continue;
			}
			
			// Example: an RMS of 32768 gives 20·log10(1) + 104 = 104.
			flowdata[i] = (float) (20.0f*Math.log10(Math.abs(Math.sqrt(mTotalSqureValues/mDataBuffer.length))/32768.0f) + 104.0f);
		}
	}

	@Override public SensorValues getResults()
	{
		return null;
	}


}
