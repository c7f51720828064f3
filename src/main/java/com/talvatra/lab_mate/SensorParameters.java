/*
 * Holds one sensor's configuration in final fields set once by the package-private constructor:
 * name, views, sub-channels, pairs, rates, range ids and names, adapter flags, filter frequency
 * and auto-scale threshold. The constructor keeps the given lists and map by reference, then
 * derives the range index by finding the sensor's own id among the range ids. Range text comes
 * from a stored range name or, when none exists for an index, from view 0's limits and units.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * a wrapper class for treating Sensor parameters as a one structure.
 * Contains all the relevant parameters needed for sensors initialization/values extraction/display etc'.
 */


public class SensorParameters implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String m_SensorName;
	private final boolean m_CanSetZero;
	private final ArrayList<SensorViewParameters> m_ViewsArray;
	private final ArrayList<SensorSubChannelParameters> m_SubChannelsArray;
	private final ArrayList<SensorPairsParameters> m_PairsArray;
	private final short m_GlobalLabId;
	private final short m_SensorType;
	private final boolean m_CanTrigger;
	private final boolean mReverseTrigger;
	private final EnumExperimentRate m_MinRate;
	private final EnumExperimentRate m_MaxRate;
	private final HashMap<Integer, ArrayList<Double>> m_TestParameters; // a hashmap for the test parameters array.
	/**
	 * Position i is range i for getSensorIdAtRangeIndex and getSensorRangesNames; m_SensorID's
	 * value is searched here to set m_RangeIndex.
	 */
	private final ArrayList<Integer> m_RangeIdsArray;
	private final ArrayList<String> m_RangeNamesArray;
	private final EnumSensors m_SensorID;
	private final boolean m_UseLoggerCalibration;
	private final ArrayList<Integer> mGroupsWithSensors;
	private final ArrayList<Integer> mSubstitutesSensors;
	private final boolean m_UsesOld2New8vAdapter;
	private final boolean m_UsesOld2New5vAdapter;
	private final boolean m_UsesISEAdapter;
	private final boolean m_UsesDtISEAdapter;
	private final boolean m_UsesDtForceAdapter;
	private final boolean m_UsesDtMagneticAdapter;
	private final float m_BWFilterFreq;
	private final float mAutoScaleThreshold;
	/**
	 * Position of m_SensorID in m_RangeIdsArray, or 0 when the list is null or lacks it, so 0 is
	 * also what a sensor that really is first gets.
	 */
	private final int m_RangeIndex;

	/**
	 * The clone shares the same list and map objects, because the constructor keeps references, so
	 * a change to a list through either instance shows in both. m_RangeIndex is recomputed from
	 * the same inputs and comes out equal.
	 */
	public SensorParameters createClone()
	{
		return new SensorParameters(m_SensorName, m_ViewsArray, m_SubChannelsArray, m_PairsArray, m_GlobalLabId, m_SensorType, m_CanSetZero, m_UseLoggerCalibration,
				m_CanTrigger, mReverseTrigger, m_MinRate, m_MaxRate, m_TestParameters, m_RangeIdsArray, m_RangeNamesArray, m_SensorID, mGroupsWithSensors,
				mSubstitutesSensors, m_UsesOld2New8vAdapter,   m_UsesOld2New5vAdapter,   m_UsesISEAdapter,  m_UsesDtISEAdapter,  m_UsesDtForceAdapter,  m_UsesDtMagneticAdapter,
				 m_BWFilterFreq, mAutoScaleThreshold);
	}

	public EnumExperimentRate getMinRate()
	{
		return m_MinRate;
	}

	public EnumExperimentRate getMaxRate()
	{
		return m_MaxRate;
	}
	
	public String[] getSensorRangesNames()
	{
		// Fewer than two range ids, or a null list, yields null. Each name comes from the
		// CSensorsInfo entry of the id at position i, asked for its range string at that same i.
		// For ids [a, b] the result is [info(a).getRangeString(0), info(b).getRangeString(1)].
		if (m_RangeIdsArray!=null && m_RangeIdsArray.size()>=2 )
		{
			String[] result = new String[m_RangeIdsArray.size()];
			for (int i =0; i<m_RangeIdsArray.size();i++)
			{
				result[i] = CSensorsInfo.getSensorInfo(m_RangeIdsArray.get(i)).getRangeString(i);
			}
			return result;
		}
		else return null;
	}
	
	public String getRangeString(int rangeIndex)
	{
		// Past the end of the names or at a null entry it falls back to the min-max text, so the
		// empty string of getRangeStringByRangeName never comes back through here.
		if ( rangeIndex >= m_RangeNamesArray.size() || m_RangeNamesArray.get(rangeIndex)==null) return getRangeStringByMinMax();
		else return getRangeStringByRangeName(rangeIndex);
	}
	
	/**
	 * Uses view 0 only. With minimum -Float.MAX_VALUE, maximum 50 and unit name V, the result is
	 * sInfinitySign followed by " - 50.0 V". With no view 0 it returns an empty string.
	 */
	public String getRangeStringByMinMax()
	{
		// -Float.MAX_VALUE / Float.MAX_VALUE mark an unbounded minimum / maximum
		return getViewByIndex(0)!=null ?
				((getViewByIndex(0).getMinimum()==-Float.MAX_VALUE)? CSensorsInfo.sInfinitySign :getViewByIndex(0).getMinimum()) + " - "+
				((getViewByIndex(0).getMaximum()==Float.MAX_VALUE)? CSensorsInfo.sInfinitySign :getViewByIndex(0).getMaximum())+" "+
				getViewByIndex(0).getMeasuredUnitsName()
				: "";
	}

	public String getRangeStringByRangeName(int rangeIndex)
	{
		return  (rangeIndex >= m_RangeNamesArray.size() || m_RangeNamesArray.get(rangeIndex)==null) ? "" : m_RangeNamesArray.get(rangeIndex) ;
	}
	
	public short getGlobalLabId() { return m_GlobalLabId;	}
	public boolean canTrigger() {return m_CanTrigger;}
	public boolean isReversedTrigger()
	{
		return mReverseTrigger;
	}

	public String getSensorName()
	{
		return m_SensorName;
	}

	public boolean getCanSetZero()
	{
		return m_CanSetZero;
	}

	/**
	 * Only NullPointerException is caught, giving e_none for a null views list or a null view; an
	 * index outside the list still throws, unlike getViewByIndex.
	 */
	public EnumCalibrationType getCalibrationType(int index)
	{
		EnumCalibrationType res;
		
		try
		{
			res = m_ViewsArray.get(index).getCalibrationType();
		}
		
		catch(NullPointerException e)
		{
			res = EnumCalibrationType.e_none;
		}
		return res;
	}
	
	public EnumSensors getSensorID()
	{
		return m_SensorID;
	}
	
	public ArrayList<Integer> getGroupsWithSensors() { return mGroupsWithSensors; }
	public ArrayList<Integer> getSubstitutesSensors() { return mSubstitutesSensors;}
	public short getSensorType(){return m_SensorType;}
	
	public int getViewsCount(){return m_ViewsArray.size();}

	public int getSensorRangeIndex()
	{
		return m_RangeIndex;
	}

	/**
	 * Returns null for a null views list or any index outside it, negative included, so callers
	 * must check the result.
	 */
	public SensorViewParameters getViewByIndex(int ViewId)
	{
		SensorViewParameters result;
		
		try
		{
			result = m_ViewsArray.get(ViewId);
		}
		
		catch(NullPointerException | IndexOutOfBoundsException e)
		{
			result = null;
		}
		
		return result;
	}
	
	public EnumSensors getSensorIdAtRangeIndex(int index)
	{
		EnumSensors res;
		// sensors that have their range IDs undefined, handle this and return a dummy sensor explicitly
		if (m_RangeIdsArray == null) 
		{
			res = EnumSensors.EMPTY;
		}
		
		else
		{
			// An index at or past the end also yields EMPTY; otherwise the stored int is converted
			// with EnumSensors.toEnum.
			res = (m_RangeIdsArray.size() > index) ? EnumSensors.toEnum(m_RangeIdsArray.get(index)) : EnumSensors.EMPTY;
		}
		return res;
	}
	
	boolean isUsingLoggerCalibrationValues()
	{
		return m_UseLoggerCalibration;
	}

	boolean isUsingOld2New5VAdapter()
	{
		return m_UsesOld2New5vAdapter;
	}

	boolean isUsingOld2New8VAdapter() {return m_UsesOld2New8vAdapter;}
	boolean isUsingISEAdapter() { return m_UsesISEAdapter; }
	boolean isUsingDtISEAdapter() { return m_UsesDtISEAdapter; }
	boolean isUsingDtForceAdapter() { return m_UsesDtForceAdapter; }
	boolean isUsingDtMagneticAdapter() { return m_UsesDtMagneticAdapter; }

	HashMap<Integer, ArrayList< Double> > getTestParameters() { return m_TestParameters;}

	float getBWFilterFreq() {return m_BWFilterFreq;}

	public float getAutoScaleThreshold() {
		return mAutoScaleThreshold;
	}

	final int getNumberOfViews() { return m_ViewsArray.size(); }
	
	public ArrayList<Integer> getRangeIds(){return m_RangeIdsArray;}
	
	public ArrayList<String> getRangeNames(){return m_RangeNamesArray;}
	
	ArrayList<SensorSubChannelParameters> getSubChannels(){return m_SubChannelsArray;}

	public ArrayList<SensorPairsParameters> getPairs() {return m_PairsArray;}
	
 /**
  * Lists and the map are kept as given, not copied, and may be null. m_RangeIndex is assigned last
  * because getRangeIndex reads m_RangeIdsArray and m_SensorID, which must already be set.
  */
 SensorParameters(String SensorName, ArrayList<SensorViewParameters> ViewsArray, ArrayList<SensorSubChannelParameters> SubChannelsArray,
                                ArrayList<SensorPairsParameters> PairsArray, short GlobalLabId, short SensorType, boolean CanSetZero, boolean UseLoggerCalibration,
                                boolean canTrigger, boolean reverseTrigger, EnumExperimentRate MinRate, EnumExperimentRate MaxRate,
                                HashMap<Integer, ArrayList< Double> > TestParameters, ArrayList<Integer> RangeIdsArray, ArrayList<String> RangeNamesArray,
                                EnumSensors SensorID, ArrayList<Integer> groupWithSensors, ArrayList<Integer> substitutesSensors,
                                boolean UsesOld2New8vAdapter, boolean usesOld2New5vAdapter, boolean usesISEAdapter,
                                boolean usesDtISEAdapter,  boolean usesDtForceAdapter, boolean usesDtMagneticAdapter, float BWCutOffFreq, float autoScaleThreshold)
	{
		m_SensorName = SensorName;
		m_ViewsArray = ViewsArray;
		m_SubChannelsArray = SubChannelsArray;
		m_PairsArray = PairsArray;
		m_GlobalLabId = GlobalLabId;
		m_SensorType = SensorType;
		m_CanSetZero = CanSetZero;
		m_UseLoggerCalibration = UseLoggerCalibration;
		m_CanTrigger = canTrigger;
		mReverseTrigger = reverseTrigger;
		m_MinRate = MinRate;
		m_MaxRate = MaxRate;
		m_TestParameters = TestParameters;
		m_RangeIdsArray = RangeIdsArray;
		m_RangeNamesArray = RangeNamesArray;
		m_SensorID = SensorID;
		mGroupsWithSensors = groupWithSensors;
		mSubstitutesSensors = substitutesSensors;
		m_UsesOld2New8vAdapter = UsesOld2New8vAdapter;
		m_UsesOld2New5vAdapter = usesOld2New5vAdapter;
		m_UsesISEAdapter =   usesISEAdapter;
		m_UsesDtISEAdapter =   usesDtISEAdapter;
		m_UsesDtForceAdapter =   usesDtForceAdapter;
		m_UsesDtMagneticAdapter =   usesDtMagneticAdapter;
		m_BWFilterFreq = BWCutOffFreq;
		mAutoScaleThreshold = autoScaleThreshold;
		m_RangeIndex = getRangeIndex();
	}

	/**
	 * Linear search returning the first match: for ids [12, 15, 18] and a sensor value of 15 it
	 * returns 1.
	 */
	private int getRangeIndex() {
		if(m_RangeIdsArray != null){
			for(int i = 0; i < m_RangeIdsArray.size(); i++){
				if (m_RangeIdsArray.get(i) == m_SensorID.getVal()){
					return i;
				}
			}
		}
		return 0;
	}

}
