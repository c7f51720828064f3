/*
 * Reads mono 16-bit PCM from the microphone at 44.1 kHz and reports the newest sample as a scaled
 * amplitude and a sound level over a sliding 0.2-second window. start() opens the AudioRecord,
 * allocates a ring buffer and launches an AmplitudeReader thread. That thread reads one sample per
 * call, writes it into the ring and keeps a running sum of squares by adding the new square and
 * subtracting the one it overwrites. getAmplitude and getDecibelLevel read this shared state from
 * the caller's thread, and stop() joins the reader before releasing the recorder.
 */
package fourier.milab;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * This is a class used for tapping the microphone input and
 * get the current amplitude in a fast reading mode.
 */
public class CAudioRecorder 
{
	 private static final int RECORDER_SAMPLERATE = 44100;
	 private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	 private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	 private static final float MAX_NEW_AMPLITUDE = 1.5f;	// I want to have a margin of 50% on scale :)
     /**
      * At 44100 Hz this is 8820 samples; it sizes the ring and divides the windowed sum of
      * squares.
      */
     private static final int BUFFER_SIZE_dB = RECORDER_SAMPLERATE/5; // samples of the last 0.2 Sec
	private AudioRecord recorder = null;
	private int minBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
	private AmplitudeReader amplitudeReader;
	
	/**
	 * Sum of squares of the samples now in the ring; written by the reader thread and read by
	 * getDecibelLevel on another thread, hence volatile.
	 */
	private volatile double mTotalSqureValues = 0.0;
	private short mAplitudeBuffer[];
	/**
	 * Slot for the next sample; the reader wraps it modulo the buffer length before each write.
	 */
	private int mAplitudeBufferWriteIndex = 0;

	CAudioRecorder() {
	}

	public void start() {
		// Reset so a restart begins from an empty window, not the previous session's sum.
		mTotalSqureValues = 0.0;
		mAplitudeBufferWriteIndex = 0;
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, minBufferSize);
		recorder.startRecording();
		// Must exist before the AmplitudeReader is built, because its constructor already stores
		// one sample here.
		mAplitudeBuffer = new short[BUFFER_SIZE_dB];
       amplitudeReader = new AmplitudeReader();
       amplitudeReader.start();
	}

	public void stop() {
	      if  (amplitudeReader!=null)
	       {
	    	   // Joining before release keeps any read from running against a released
	    	   // AudioRecord; if the wait is interrupted, the flag is set again and the release
	    	   // still goes ahead.
	    	   amplitudeReader.cancel();
	    	   try {
	    		   amplitudeReader.join();
	    	   } catch (InterruptedException e) {
	    		   Thread.currentThread().interrupt();
	    	   }
	    	   amplitudeReader = null;
	       }		
			Log.d("CAudioRecorder", "CAudioRecorder stop()");
	    if (null != recorder) {
	      recorder.stop();
	      recorder.release();
	      recorder = null;
	    }
	}

	/**
	 * Reads audio input from the default device's
	 * microphone
	 * @return a value between -1.5 and 1.5.
	 * Will return -1 when not recording.
	 */
	float getAmplitude () {
		if (amplitudeReader != null)
			return amplitudeReader.getLastAmplitudeInRange();
		else
		return -1;
	}
	
	double getDecibelLevel ()
	{
        // Divides by the full window length, so the level reads low until the ring has filled
        // once; an RMS of 3276.8 gives -20 dBFS, then 84. A zero sum gives negative infinity, and
        // start() must have run to allocate the buffer.
        double dbfs = 20 * Math.log10(Math.abs(Math.sqrt(mTotalSqureValues/ (double)(mAplitudeBuffer.length)))/32768);
        // shift the full-scale level by a fixed offset
        double dbspl = dbfs + 104;
		return dbspl;		
	}

	  /**
	   * Last finite result of bufferToDb, returned again for a block with zero variance.
	   */
	  double lastDbVal=0;

	  double bufferToDb(short[] sData, int selStart, int sNum)
	    {
	        double TOTALREF2 = 2 * Math.pow(10, -9);
	        double squaredValSum, sumSquaredValSum, std, dbVal;
	        long currSample;    
	       
	        long snumL = (long) sNum;
	        squaredValSum = 0;
	        sumSquaredValSum = 0;
	        for (int  i = 0; i < sNum; i++) {
	        	currSample = (long) (sData[selStart + i]);
	            squaredValSum += currSample;
	            sumSquaredValSum += currSample * currSample;
	        }

	        // Population variance scaled by full scale squared, then 10·log10 of its ratio to
	        // 2e-9; samples alternating +32767 and -32767 give 1, about 87.0.
	        std = (sumSquaredValSum - squaredValSum * squaredValSum / snumL) / snumL;
	        std = std / (double)32767/(double)32767;
	        if (std == 0){
	            dbVal = lastDbVal;
	        } else {
	            dbVal = 10*Math.log10(std / TOTALREF2); 
	            lastDbVal = dbVal;
	        }
	        return dbVal;
	    }

	double bufferToRMS(short[] buffer)
	    {
	    double power = 0.0D;
	    for (short element : buffer)
	        {
	        power += element * element;
	        }
	    // For {3, 4}: (9 + 16) / 2 = 12.5, root about 3.54.
	    return Math.sqrt(power / buffer.length);
	    }
	    
	    class AmplitudeReader extends Thread   
	    {
	       volatile boolean b_keepRunning = true;
	       private short[] mLastAmplitudeBuffer = new short[1];
	       private short mLastAmplitude = -1;
	       AmplitudeReader() 
	       {
	    	   // read once before starting the thread
	    	   try{
	    	   // Runs on the thread calling start(); the subtraction below reads slot 1 of a fresh
	    	   // array, which is still zero.
	    	   int numRead = recorder.read(mLastAmplitudeBuffer, 0, mLastAmplitudeBuffer.length);	 
		       if (numRead == 1)
		       {
		    	  mLastAmplitude = mLastAmplitudeBuffer[0]; 
		    	  mTotalSqureValues += mLastAmplitude*mLastAmplitude;
		    	  mAplitudeBuffer[mAplitudeBufferWriteIndex++] = mLastAmplitude;
		    	  mTotalSqureValues -= mAplitudeBuffer[mAplitudeBufferWriteIndex]*mAplitudeBuffer[mAplitudeBufferWriteIndex];
		          
		       }
	    	   }
	    		    		   catch (NullPointerException e)
	    		    		   {
	    		    		   	Log.w("AmplitudeReader","cant read first sample - recorder is null");
	    		    		   }
	       }
	       
	       @Override
	       public void run()
	       {
	             while(b_keepRunning)
	             {
	                     try{ 
	                    	 int numRead = recorder.read(mLastAmplitudeBuffer, 0, mLastAmplitudeBuffer.length);		                    	 
	    			       if (numRead == 1)
	    			       {
	    			    	  // Wrapping first keeps the index in range; the overwritten sample's
	    			    	  // square then leaves the sum, so it always covers the current
	    			    	  // window.
	    			    	  mAplitudeBufferWriteIndex %= mAplitudeBuffer.length;
	    			    	  mLastAmplitude = mLastAmplitudeBuffer[0];
	    			    	  mTotalSqureValues += mLastAmplitude*mLastAmplitude;
	    			    	  mTotalSqureValues -= mAplitudeBuffer[mAplitudeBufferWriteIndex]*mAplitudeBuffer[mAplitudeBufferWriteIndex];
	    			          mAplitudeBuffer[mAplitudeBufferWriteIndex++] = mLastAmplitude;
	    			       }
	                     }
	                     catch(NullPointerException e)
	                    {
	                            // stop() waits for this loop to end before it releases the
	                            // recorder; a read that hits null also ends the loop.
	                            b_keepRunning = false;
	                    }
	             }
	             Log.d("amplitudeReader", "amplitudeReader Thread stopped.");
	       }
	
	       public void cancel()
	       {
	             b_keepRunning = false;
	       }
	       float getLastAmplitudeInRange()
	       {
	    	   // Full scale maps to 1.5: 32767 gives 1.5, 16384 about 0.75.
	    	   return mLastAmplitude * (float)(MAX_NEW_AMPLITUDE / 32767D);
	       }
	    }
	 }
