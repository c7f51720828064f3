/*
 * Holds fixed start and end indexes for a section, plus a straight-line slope and y-intercept.
 * Both line parameters stay zero until setStraightLineParams is called.
 */
package fourier.milab;

class SectionIndexes
{
	private int mStartIndex=0;
	private int mEndIndex=0;
    
    private float mSlope=0,mYIntercept=0;

	
	public SectionIndexes( int startIndex , int mEndIndex )
	{
		this.mStartIndex=startIndex;
		this.mEndIndex=mEndIndex;
	}
	
	public int getStartIndex()
	{
		return this.mStartIndex;
	}
	
	public int getEndIndex()
	{
		return this.mEndIndex;
	}
	
	public void setStraightLineParams(float slope,float yIntercept)
	{
		this.mSlope=slope;
		this.mYIntercept=yIntercept;
	}
	
	public float getSlope()
	{
		return this.mSlope;
	}
	
	public float getYIntercept()
	{
		return this.mYIntercept;
	}
}
