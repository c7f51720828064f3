/*
 * Holds the display state of one plotted data branch. PlotData keeps its color, unit prefix and
 * decimal settings, and this class also keeps the min/max scale range and the draw and plot
 * indices. It also caches a verdict on whether the branch's Y samples suit mathematical functions.
 * The constructor points the branch back at this plot, so plot and branch reference each other.
 * The verdict is computed on first request and reused until a caller forces a recheck.
 */
package fourier.milab;

import android.graphics.Color;

import java.util.Arrays;

public class CGraphPlot
{
	/**
	 * Min starts at Float.MAX_VALUE and max at -Float.MAX_VALUE, an inverted range that stays
	 * until setMinMaxScales is called.
	 */
	private float 	m_MinScale 	= Float.MAX_VALUE;
	private float 	m_MaxScale 	= -Float.MAX_VALUE;
	private boolean	m_DataThresholdPassed = false;
	/**
	 * Both indices stay -1 until their setters are called.
	 */
	private int 	m_OnDrawIndex = -1;
	private int 	m_PlotIndex = -1;
	protected PlotData	plotData;			// Current plot settings
	public CDataBranch dataBranch;
	
	/**
	 * DataBranch must be non-null, because its default unit prefix is read and its
	 * mCorrespondingPlot is set to this plot.
	 */
	public CGraphPlot(CDataBranch DataBranch, int color)
	{
		plotData = new PlotData();
		dataBranch = DataBranch;
		plotData.PlotUnitPrefix = dataBranch.getDefaultUnitPrefix();
		plotData.PlotColor = color;
		dataBranch.mCorrespondingPlot = this;
		
	}
	/**
	 * Starts unchecked, so the first getMathematicalFunctionsAbilityState call computes it.
	 */
	private EnumMathematicalAbilityState	m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.UncheckedData;
	//-----------------------------------------------------------------------------
	EnumMathematicalAbilityState getMathematicalFunctionsAbilityState(boolean forceRecheck)
	{
		// Recomputes when forced or when the state is none of the four verdicts the update can
		// set, e.g. still UncheckedData. Otherwise the cached verdict is returned even if samples
		// were added since.
		if (forceRecheck || 
				(m_MathematicalFunctionsAbilityState != EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions && 
				m_MathematicalFunctionsAbilityState != EnumMathematicalAbilityState.DisabledDataNotConsistentWithoutRepetitions &&
				m_MathematicalFunctionsAbilityState!=EnumMathematicalAbilityState.DisabledNotEnoughData &&
				m_MathematicalFunctionsAbilityState!=EnumMathematicalAbilityState.DataOK))
		{
			updateMathematicalFunctionsAbility();
		}
		// else return stored value
		return m_MathematicalFunctionsAbilityState;
	}
	//-----------------------------------------------------------------------------
	private void updateMathematicalFunctionsAbility()
	{
		
		// branches without a measurement key are always considered valid
		if (dataBranch.m_key != -1)
		{
			// Two samples are too few either way, but equal ones are reported as repetitions
			// rather than as not enough data.
			int numOfValues = dataBranch.getNumOfSamples();
			if (numOfValues <= 1)
				m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DisabledNotEnoughData;
			else if (numOfValues == 2)
			{
				if (dataBranch.getYSample(1) == dataBranch.getYSample(0))
					m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions;
				else
					m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DisabledNotEnoughData;
			}
			else
			{
				// With three or more samples, the first difference fixes the expected direction. A
				// zero step in the scan means repetitions; a direction change sets
				// bCheckForRepetition and stops the scan.
				boolean bCheckForRepetition = false;
				float differenceBetweenTwoConsecutiveValues = dataBranch.getYSample(1) - dataBranch.getYSample(0);
				if (differenceBetweenTwoConsecutiveValues == 0)
					m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions;
				else
				{
					EnumPlotDataDirection currentTestDirection = (differenceBetweenTwoConsecutiveValues < 0) ?
							EnumPlotDataDirection.PlotDataDirectionDown : EnumPlotDataDirection.PlotDataDirectionUp;
							boolean abort = false ;
							for (int index = 1; index < numOfValues- 1; index++)
							{
								float differenceBetweenSampleAndPrevSample = dataBranch.getYSample(index + 1) - dataBranch.getYSample(index);
								if (differenceBetweenSampleAndPrevSample == 0)
								{
									m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions;
									abort = true;
									break;
								}
								else if ((differenceBetweenSampleAndPrevSample > 0 && currentTestDirection == EnumPlotDataDirection.PlotDataDirectionDown) ||
										(differenceBetweenSampleAndPrevSample < 0 && currentTestDirection == EnumPlotDataDirection.PlotDataDirectionUp))
								{
									//check the directions of the samples(not increasing or not decreasing)
									bCheckForRepetition = true;
									break;
								}
							}
							// A direction change does not prove the values are distinct, so a
							// sorted copy is checked for equal neighbours. E.g. 1, 3, 2 sorts to
							// 1, 2, 3 and gives DisabledDataNotConsistentWithoutRepetitions, while
							// 1, 3, 1 sorts to 1, 1, 3 and gives
							// DisabledDataNotConsistentWithRepetitions.
							if(!abort){
								if (bCheckForRepetition)
								{
									// YArray.m_dataArray must hold at least numOfValues entries,
									// or the arraycopy below throws.
									float [] sortedYValues = new float[numOfValues];
									//Make a copy because sort function do sort the array.
									System.arraycopy(dataBranch.YArray.m_dataArray, 0, sortedYValues, 0, numOfValues);
									Arrays.sort (sortedYValues);
									for(int i = 0; i < numOfValues - 1; i++)
									{
										if (sortedYValues[i + 1] == sortedYValues[i])
										{
											m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DisabledDataNotConsistentWithRepetitions;
											abort = true;
											break;
										}
									}
								}
								// Strictly rising or strictly falling data, e.g. 1, 2, 3, ends as
								// DataOK.
								if(!abort)
									m_MathematicalFunctionsAbilityState = bCheckForRepetition ?
										 	EnumMathematicalAbilityState.DisabledDataNotConsistentWithoutRepetitions : EnumMathematicalAbilityState.DataOK;
							}
				}
			}
		}
		else
		{
			m_MathematicalFunctionsAbilityState = EnumMathematicalAbilityState.DataOK;
		}
	}
	
	public class PlotData
	{
		short		SensorIndex;        // Current sensor index
		CMiLabDef.enUnitState PlotUnitPrefix = CMiLabDef.enUnitState.BASE_UNIT_STATE;
		boolean Scientific = false;           //Should we use scientific prefix
		short		DecimalPlaces = 2;              //Number of digits after the decimal point
		
		boolean 	LogScale = false;                        //Is the scale is log or not
		
		int  PlotColor = Color.BLACK;               //Color by which this plot would appear in the charts
		
		public int getColor()
		{
			return PlotColor;			
		}
	}
	//-----------------------------------------------------------------------------
	enum EnumPlotDataDirection
	{
		PlotDataDirectionUp,
		PlotDataDirectionDown
	};
	
	//-----------------------------------------------------------------------------
	
	void setOnDrawIndex(int index)
	{
	
		m_OnDrawIndex = index;
	}
	//-----------------------------------------------------------------------------
	int getOnDrawIndex()
	{
		return m_OnDrawIndex;
	}
	
	//-----------------------------------------------------------------------------
	
	public void dataThresholdPassed()
	{
		m_DataThresholdPassed = true;
	}
	//-----------------------------------------------------------------------------
	public boolean isDataThresholdPassed()
	{
		return m_DataThresholdPassed;
	}

	//-----------------------------------------------------------------------------
	public void setMinMaxScales(float minScale, float maxScale)
	{
		// Exact float comparison: (0, 0) is stored as 0 to 0.1, while 0 to 0.0001 is kept as
		// given.
		if (minScale == maxScale)
		{// avoid an empty scale range, e.g. 0 - 0
			maxScale += 0.1;
		}
		m_MinScale = minScale;
		m_MaxScale = maxScale;
	}
	
	public float getMinScale()
	{
		return m_MinScale;
	}
	
	public float getMaxScale()
	{
		// Float.MAX_VALUE, infinity and NaN all come back as Float.MAX_VALUE, but the initial
		// -Float.MAX_VALUE is returned unchanged.
		if(m_MaxScale != Float.MAX_VALUE && !Float.isInfinite(m_MaxScale) && !Float.isNaN(m_MaxScale))
			//make sure value is valid
			return m_MaxScale;
		else
			return Float.MAX_VALUE;
	}
	

	/**
	 * Counts the samples the branch holds, whereas the two allocation getters report the X array's
	 * size.
	 */
	protected int getProcessedDataSize()
	{
		if (dataBranch == null)
			return 0;
		return  dataBranch.getNumOfSamples();
	}
	//-----------------------------------------------------------------------------
	protected int getAllocatedDataPoints()
	{
		if (dataBranch == null)
			return 0;
		if (dataBranch.XArray == null)
			return 0;

		return dataBranch.XArray.getSize();
	}

	//-----------------------------------------------------------------------------
	protected int getAllocatedSize()
	{
		if (dataBranch == null)
			return 0;

		if (dataBranch.XArray == null)
			return 0;

		return dataBranch.XArray.getSize();
	}

    public int getPlotIndex() {
        return m_PlotIndex;
    }

    public void setPlotIndex(int plotIndex) {
        m_PlotIndex = plotIndex;
    }

}
