/*
 * Holds a rise time and a fall time, both -1 until assigned.
 */
package fourier.milab;

public class CTimingData {
	
	long riseTime = -1;
	long fallTime = -1;
	
	public CTimingData(int smpIdx1, int smpIdx2){
	}
}
