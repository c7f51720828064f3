/*
 * Holds one data series, an X and a Y SensorData, together with its display metadata: unit and
 * prefixes, sensor range, plot style, name, rate and origin. When a constructor or copyBranch gets
 * a non-null folder, the branch is added to the data manager and its key to the folder. getYSample
 * and the sensor range getters scale by the factor CMiLabDef.GetMultiplier gives for the base and
 * default prefix values; X reads stay unscaled. FindMatchingY, findClosestX and findClosestY scan
 * X for a sample near a value. getMaxMidPointValueIndex returns -1 until calculateMidPointsIndexes
 * or findMaxMidPointSampleIndex has run.
 */
package fourier.milab;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CDataBranch

{
	

    /**
     * Used by copyBranch, which assigns the fields it needs itself and skips registration and
     * setDataOrigen.
     */
    private CDataBranch()  {}
	
	
	/**
	 * The free-measure constructor leaves both arrays null; getNumOfSamples and getYSize report
	 * zero samples for a null YArray.
	 */
	CLogic.SensorData XArray;
	CLogic.SensorData YArray;

    boolean m_isLegendRecordEnabled = false;
	int m_key;
    long m_RateInMs;
	//********************************************************************
	//               >> Free measure parameters<<
	//********************************************************************
	/**
	 *  sampling rate<br>
	 *  RATE_CODE_MANUAL will be assigned for manually sampled data
	 */
	EnumExperimentRate m_enRate = null;
	// time the branch was created
	Calendar m_experimentTime = Calendar.getInstance();
	
	// origin of the branch data
	private CMiLabDef.enDataOrigen m_dataOrigen = CMiLabDef.enDataOrigen.UNKNOWN;

	// readable text unit string : "C", "K", "V", "sec", "N"
	private String        Unit = "";

	CDataManager m_dataManager = null;

    // defines the unit presentation change i.e time units from sec to mSec as well
    // as temperature from Celsius to farenheit. etc
    private float DefaultUnitPrefixVal = 1.0f;
    /**
     * BaseUnitPrefixVal and DefaultUnitPrefixVal are the pair passed to GetMultiplier for every
     * scaled Y read and range read; both start at 1.0 and change only through
     * setDefaultUnitPrefix.
     */
    private float BaseUnitPrefixVal = 1.0f; // the base unit prefix
    private CMiLabDef.enUnitState DefaultUnitPrefix = CMiLabDef.enUnitState.BASE_UNIT_STATE;
    private CMiLabDef.enUnitState BaseUnitPrefix = CMiLabDef.enUnitState.BASE_UNIT_STATE;

    private short PlotLineWeight;


    private String branchName = "";

    /*
    minimum and maximum values of the measured physical parameter
      */
    private float m_SensorMinVal = Float.MAX_VALUE;
    /**
     * Min starts above max, so the min < max test in getBranchLabelText fails and no range is
     * shown until both setters give an ordered pair.
     */
    private float m_SensorMaxVal = -Float.MAX_VALUE;
    private float mAutoScaleThreshold = 0.02f; // initial value that could be any other value

    public boolean DisplayedOnGraph = false;// controls if in current screen orientation I display the data of this branch
    private long PlotLineStyle = 0;
    short viewNumber = 0;

    private EnumSensors m_UserSensorId;
    private int sensorGlobalLabId = -1;
    private int m_MidPointsFromBranchKey = -1;
    /**
     * getMidPointsArray returns this list itself, not a copy, so changes made by callers show up
     * here.
     */
    private ArrayList <Integer> m_MidPointsArray = new ArrayList <>(); // MidPoints of this branch
    /**
     * Stays -1 when there are no midpoints.
     */
    private int m_MaxMidPointSampleIndex = -1; // The sample IDX of the local Max.Min
    private int m_StartSampleIndex = 0; // The First visible sample of this branch
    private int m_EpSampleIndex = -1;
    CGraphPlot mCorrespondingPlot = null;

    private ArrayList <Integer> mSyncBranhcesKeysList = new ArrayList <>();
    private int mFatherSyncBranchKey = -1;
	/**
	 * Registration happens only for a non-null dataFolder, and dataManager must then be non-null.
	 * setDataOrigen runs last so that a manual origin also sets the rate.
	 */
	public CDataBranch ( int key, CLogic.SensorData xArr, CLogic.SensorData yArr, CDataManager dataManager, CDataFolder dataFolder, CMiLabDef.enDataOrigen  dataOrigen, boolean isLiveChart)
	{
        m_experimentTime.setTime(new Date());
		m_key = key;
        m_isLegendRecordEnabled = isLiveChart;
		DisplayedOnGraph = true;
		XArray = xArr;
		YArray = yArr;
		if ( dataFolder != null )
		{
			dataManager.addDataBranch ( 	this );
			dataFolder.AddBranchKey  	( m_key  );
		}
		
		setDataOrigen (dataOrigen);
	}
	
	// constructor of freemeasure
	public CDataBranch ( int key, CDataManager dataManager, CDataFolder dataFolder, CMiLabDef.enDataOrigen  dataOrigen, boolean isLiveChart)
	{
        m_isLegendRecordEnabled = isLiveChart;
		m_experimentTime.setTime(new Date());
		m_key = key;
		DisplayedOnGraph = true;
		
		if ( dataFolder != null )
		{
			dataManager.addDataBranch ( 	this );
			dataFolder.AddBranchKey  	( m_key  );
		}

        setDataOrigen(dataOrigen);
	}

	
	/**
	 * Only MANUAL_SAMPLE_TIME touches the rate; any other origin leaves m_enRate as it was.
	 */
	void setDataOrigen ( CMiLabDef.enDataOrigen val )
	{
		m_dataOrigen = val;
		if( m_dataOrigen    == CMiLabDef.enDataOrigen.MANUAL_SAMPLE_TIME )
		{
			m_enRate = EnumExperimentRate.RATE_CODE_MANUAL;
		}
	} // setDataOrigen
 
	
	CMiLabDef.enDataOrigen getDataOrigen ( )
	{
		return m_dataOrigen;
	} // GetDataOrigen

	
	int getBranchKey()
	{
		return  m_key;
	}
	
	/**
	 * Returns raw X with no unit scaling, and checks the index against the backing array length
	 * rather than getNumOfSamples.
	 */
	float getXSample(int index)
	{
        if (index < 0 || index >= XArray.m_dataArray.length)
            return -9.999999E06f;  // dummy  value
		return XArray.m_dataArray[index]; 
	}
	/**
	 * Returns 0, not the sentinel, for an empty branch; otherwise the sample at
	 * getNumOfSamples()-1, scaled like any Y read.
	 */
	float getLastYSample()
	{
		
		if ( getNumOfSamples() > 0 )
			return getYSample( getNumOfSamples()-1 ) ;
		else 
			return 0; // dummy  value
	}

	/**
	 * Any exception during the read, such as a negative or too large index or a null YArray,
	 * yields the sentinel. A stored 0.5 with a multiplier of 1000 returns 500.
	 */
	float getYSample(int index)
	{
		float multFactor = CMiLabDef.GetMultiplier( BaseUnitPrefixVal, DefaultUnitPrefixVal);
        float tmp;
        try{
            tmp = YArray.m_dataArray[index];
        }
        catch (Exception e){
            return -9.999999E06f;  // dummy  value
        }

		return tmp*multFactor;
	}
	
	// returns the sample whose X is closest to the input value
	// within a distance of 1. if no such sample was found,
	// index 0 with a dummy Y value is returned
    class Auxiliary{
        float yVal;
        int index;
        Auxiliary ( float y, int idx)
        {
            yVal    = y;
            index   = idx;
        }
    };
    /**
     * Scans every sample. The strict < keeps the earliest of two equally close samples. With X =
     * 0, 1, 2 and xVal 1.4 the distances are 1.4, 0.4 and 0.6, so index 1 is returned.
     */
    Auxiliary FindMatchingY ( float xVal )

    {
        Auxiliary retVal		 		= new Auxiliary (-9.999999E06f, 0 );
        int numOfSamples     		    = getNumOfSamples();
        float  minDelta = 10000000.0f;

        // if there aren't any data samples return a dummy value 0,0
        if ( numOfSamples == 0 )
        {
            retVal.index  = 0;
            retVal.yVal = 0.0f;
        }
        else
        {
            for ( int i = 0; i < numOfSamples; i++ )
            {
                float  distance = Math.abs( XArray.get(i) - xVal );

                if ( (distance <= 1.0 ) && (distance < minDelta ) )
                {
                    retVal.index     = i;
                    retVal.yVal = getYSample (retVal.index);
                    minDelta = distance;
                }
            }

        }
        return retVal;
    }

    /**
     * Same search, but it starts at max(0, possibleStartIndex). A start past the last sample
     * leaves the not-found result of index 0 and the sentinel.
     */
    Auxiliary FindMatchingY ( float xVal, int possibleStartIndex )

    {
        Auxiliary retVal		 		    = new Auxiliary (-9.999999E06f, 0 );
        int numOfSamples     		        = getNumOfSamples();
        float  minDelta = 10000000.0f;

        // if there aren't any data samples return a dummy value 0,0
        if ( numOfSamples == 0 )
        {
            retVal.index  = 0;
            retVal.yVal = 0.0f;
        }
        else
        {
            for ( int i = Math.max(0, possibleStartIndex); i < numOfSamples; i++ )
            {
                float  distance = Math.abs( XArray.get(i) - xVal );

                if ( (distance <= 1.0 ) && (distance < minDelta ) )
                {
                    retVal.index     = i;
                    retVal.yVal = getYSample (retVal.index);
                    minDelta = distance;
                }
            }
        }
        return retVal;
    }

	/**
	 * The start index is indexStartOffset minus the first X, clamped at 0 and truncated: an offset
	 * of 5 with a first X of 2.0 starts at 3. Returns the first index whose X is not below xVal, 0
	 * when X is empty and -1 when no X qualifies.
	 */
	int findClosestX ( float xVal, int indexStartOffset )

	{	 
		int startIndex = (int)Math.max(0,  ( indexStartOffset - getXSample(0)   ));
		int loop_end_cond = XArray.getSize();
		if (loop_end_cond == 0)
			return 0;
		for (int indx = (startIndex); indx < loop_end_cond; indx++) {
			if (xVal <= XArray.get(indx))
				return indx;
		}
		return -1;
	}


/// findClosestY finds the closest X and Y sample to certain X value
// the searched X value don't necessarily exist at list, so the closest
// one will be taken. the closest can be a value less than the required one
    // or probably a bigger one
    Auxiliary findClosestY ( float xVal, int indexStartOffset )
{
    // Index -1 and the sentinel Y remain when no X from the start index reaches xVal.
    Auxiliary retVal		 		= new Auxiliary (-9.999999E06f, -1 );
    double delta_left,delta_right;

    // returns the last X
    int numOfSamples     		    = getNumOfSamples();

    // if there aren't any data samples return a dummy value
    if ( numOfSamples == 0 )
    {
        retVal.index  = 0;
        retVal.yVal = 0.0f;
    }
    else
    {
        {
            double a;
                // The start index is derived the same way as in findClosestX.
                for ( int i = (int)Math.max(0,   (indexStartOffset - getXSample(0)   )); i < numOfSamples; i++ )
                {
                    if ( i > 0 )
                    {
                        a = XArray.get(i-1);
                    }
                    else
                    {
                        // Index 0 has no left neighbour, so the huge sentinel distance always
                        // picks the right sample.
                        a=-9.999999E06;
                    }
                    if ( xVal <= XArray.get(i) )
                    {
						delta_right = Math.abs((double) xVal - XArray.get(i));
						delta_left = Math.abs(xVal - a);
                        // With neighbours 2.0 and 3.0 and xVal 2.4, right is 0.6 and left is 0.4,
                        // so the index of 2.0 wins. Equal distances pick the right sample.
                        if ( delta_right > delta_left )
                        {
                            retVal.index	= i-1;
                            retVal.yVal     = getYSample (retVal.index);
                        }
                        else
                        {
                            retVal.index     = i;
                            retVal.yVal = getYSample (retVal.index);
                        }
                        break;
                    }
                }

        }
    }
    return retVal;
} // findClosestY


	/**
	 * The copy gets the given key, origin and arrays, and a new list holding the same midpoint
	 * indexes. Other object fields, such as the Calendar, are shared by reference. Fields not
	 * assigned keep their initializers: equivalence point -1, threshold 0.02, empty sync keys,
	 * father key -1 and no plot. Registration follows the same non-null folder rule as the
	 * constructors.
	 */
	CDataBranch copyBranch( CMiLabDef.enDataOrigen  dataOrigen, int key, CDataManager dataManager, CDataFolder dataFolder ,CLogic.SensorData xArrayRef, CLogic.SensorData yArrayRef)

	{
		CDataBranch theNewBranch = new CDataBranch ( );


        theNewBranch.sensorGlobalLabId          = sensorGlobalLabId;
        theNewBranch.m_isLegendRecordEnabled    = m_isLegendRecordEnabled;
        theNewBranch.viewNumber                 = viewNumber;
        theNewBranch.m_experimentTime           = m_experimentTime;
        theNewBranch.m_enRate                   = m_enRate;
        // Assigned directly rather than through setDataOrigen, so the rate is the copied m_enRate
        // even for a manual origin.
        theNewBranch.m_dataOrigen               = dataOrigen;
        theNewBranch.Unit                       = Unit;
        theNewBranch.m_dataManager              = m_dataManager;
        theNewBranch.DefaultUnitPrefix          = DefaultUnitPrefix;
        theNewBranch.DefaultUnitPrefixVal       = DefaultUnitPrefixVal;
        theNewBranch.m_RateInMs                 = m_RateInMs;
        theNewBranch.BaseUnitPrefix             = BaseUnitPrefix;
        theNewBranch.BaseUnitPrefixVal          = BaseUnitPrefixVal;
        theNewBranch.m_key                      = key;
        theNewBranch.PlotLineWeight             = PlotLineWeight;
        theNewBranch.branchName                 = branchName;
        theNewBranch.m_SensorMinVal             = m_SensorMinVal;
        theNewBranch.m_SensorMaxVal             = m_SensorMaxVal;
        theNewBranch.DisplayedOnGraph           = DisplayedOnGraph;
        theNewBranch.PlotLineStyle              = PlotLineStyle;
        theNewBranch.m_UserSensorId             = m_UserSensorId;
        theNewBranch.XArray                     = xArrayRef;
        theNewBranch.YArray                     = yArrayRef;
        theNewBranch.m_MidPointsFromBranchKey   = m_MidPointsFromBranchKey;
        theNewBranch.m_MaxMidPointSampleIndex   = m_MaxMidPointSampleIndex;
        theNewBranch.m_StartSampleIndex         = m_StartSampleIndex;
        theNewBranch.m_MidPointsArray           = new ArrayList<Integer>(m_MidPointsArray.size());
        theNewBranch.m_MidPointsArray.addAll(this.m_MidPointsArray);


        if ( dataFolder != null )
		{
			dataManager.addDataBranch ( 	theNewBranch  );
			dataFolder.AddBranchKey  	( key  );
		}
       
		return theNewBranch;

	}


	/**
	 * Marks each index where a rise, or the start of the series, turns into a fall, plus the last
	 * index if the series ends rising. Y = 1, 3, 2, 4, 5 gives [1, 4], and the max midpoint is
	 * then 4.
	 */
	void calculateMidPointsIndexes ()

	{

		// Starting in Up means a fall between the first two samples marks index 0.
		CGraphPlot.EnumPlotDataDirection direction = CGraphPlot.EnumPlotDataDirection.PlotDataDirectionUp; // the movement direction up or down. pay interest to peaks and valleys
        m_MidPointsArray.clear();
        int i = 0;
        while ( i < YArray.getSize() -1 )

		{
			// Equal neighbours count as rising.
			if  ( (YArray.get(i+1 )- YArray.get( i ) ) < 0 )

			{
				if ( direction == CGraphPlot.EnumPlotDataDirection.PlotDataDirectionUp )

				{
					m_MidPointsArray.add ( i );

				}

				direction =  CGraphPlot.EnumPlotDataDirection.PlotDataDirectionDown;
			}
			else
				direction =  CGraphPlot.EnumPlotDataDirection.PlotDataDirectionUp;

            i++;
		}
		// the absolute value of the last data point is also odd extreme
		// therefore, satisfies the condition for a middle point.
		if (  YArray.getSize() > 0 && direction == CGraphPlot.EnumPlotDataDirection.PlotDataDirectionUp )
		{
			m_MidPointsArray.add ( YArray.getSize() -1 );

		}

		findMaxMidPointSampleIndex();
	}



	/**
	 * Leaves -1 for an empty list. The strict > keeps the first of equal peaks.
	 */
	void findMaxMidPointSampleIndex()
	{

		int maxYIndex		 = -1;
		m_MaxMidPointSampleIndex  = -1;

		float yMax 			 =-Float.MAX_VALUE;

		int i = 0;
		while ( i < m_MidPointsArray.size() )
		{

			if ( YArray.get(  (int)m_MidPointsArray.get(i) ) > yMax )

			{

				yMax		= YArray.get((int) m_MidPointsArray.get(i));
				maxYIndex 	= m_MidPointsArray.get(i);

			}

            i++;
		}

 
		m_MaxMidPointSampleIndex = maxYIndex;

	}

	int getMaxMidPointValueIndex()
	{  
		return m_MaxMidPointSampleIndex;
	} // CDataBranch::getMaxMidPointValueIndex



	int getStartSampleIndex ()

	{
       
		return m_StartSampleIndex;
	}


	void  setStartSampleIndex ( int val)

	{ 
		m_StartSampleIndex =   val;
	}



	public float  getSensorMinVal ()
	{  
		// Scaled like Y samples, while setSensorMinVal and setSensorMaxVal store unscaled values.
		return m_SensorMinVal*CMiLabDef.GetMultiplier( BaseUnitPrefixVal, DefaultUnitPrefixVal);
	}

	void  setSensorMinVal (float val)

	{

		m_SensorMinVal =   val;
	}

	public float  getSensorMaxVal ()

	{

		return m_SensorMaxVal*CMiLabDef.GetMultiplier( BaseUnitPrefixVal, DefaultUnitPrefixVal);
	}

	void  setSensorMaxVal ( float val)

	{

		m_SensorMaxVal =   val;
	}

	float  getAutoScaleThreshold()
	{
		return mAutoScaleThreshold;
	}

	void setAutoScaleThreshold(float val)

	{

		mAutoScaleThreshold = val;
	}

	void  setMidPointKey (int key)
	{  
		m_MidPointsFromBranchKey = key;
	}

	int  getMidPointKey ()

	{  
		return m_MidPointsFromBranchKey;
	}



	void  addMidPointValue (int MidPointVal)

	{  

		m_MidPointsArray.add (Integer.valueOf( MidPointVal) );
	}



	void  setEquivalencePointSampleIndex (int EqP)
	{
		m_EpSampleIndex = EqP;
	}

	int  getEquivalencePointSampleIndex ()

	{
		return  m_EpSampleIndex ;
	}




	ArrayList <Integer>  getMidPointsArray()
	{
		return  m_MidPointsArray;
	}


	float  getBranchMinSample( )
	{
		return YArray.getMinSampleVal();
	}

    public int    getBranchMaxSampleIndex()
	{
		return   YArray.getMaxSampleIndex();
	}

	public int    getBranchMinSampleIndex()
	{
		return  YArray.getMinSampleIndex();
	}


	void  setBranchMinSample(float val)
    {
		YArray.setMinSampleVal(val);
	}

	void  setBranchMaxSample(float val)
	{
		YArray.setMaxSampleVal(val);
	}

	float  getBranchMaxSample( )
	{
		return YArray.getMaxSampleVal();
	}


	void addSyncBranhcKeyValue(int val)
	{
		mSyncBranhcesKeysList.add (Integer.valueOf( val) );
	}


	ArrayList <Integer> getSyncBranhcKeysArray()
	{
		return mSyncBranhcesKeysList;
	}

	void setFatherSyncBranchKey(int key)
	{  
		mFatherSyncBranchKey = key;
	}

	int getFatherSyncBranchKey(  )
	{
		return mFatherSyncBranchKey;
	}

	public EnumExperimentRate getRate()
	{
		return m_enRate;
	}

	public String getPortNumber()
	{   // function branches do not have a port number
		// Function branches return null. For other branches "Temp / Port 1" yields "1": only the
		// second "/" token is split on spaces, and its last piece is returned.
		if ( m_dataOrigen == CMiLabDef.enDataOrigen.FUNCTION)
			return null;

		String []tokens = branchName.split("/");
		if (tokens.length > 1)
		{
			String tempStr = tokens[1];
			String []subTokens = tempStr.split(" ");
			if ( subTokens.length > 0)
				return subTokens[subTokens.length - 1];
		}
		return null;
	}

    /*
    *****************************************************************************************
    *
    * updateBranchLastDataIndex()
    *
    ****************************************************************************************
 */
    void updateBranchLastDataIndex(int lastValue2Set)

    {
        // Moves only while X's last data index is below its final slot; both arrays then get
        // lastValue2Set, and Y's own index is not checked.
        if ( XArray.getLastDataIndexOnArray() < XArray.getSize() - 1)

        {
            XArray.setLastDataIndexOnArray(lastValue2Set);
            YArray.setLastDataIndexOnArray(lastValue2Set);
        }
    }// 	updateBranchLastDataIndex



    /*
    *****************************************************************************************
    *
    * updateDataBranchLastIndexToLastIndex()
    *
    ****************************************************************************************
 */
    void updateDataBranchLastIndexToLastIndex()
    {

        // Same guard as updateBranchLastDataIndex, but each array is set to its own size - 1.
        if ( XArray.getLastDataIndexOnArray() < XArray.getSize() -1)
        {
            XArray.setLastDataIndexOnArray(XArray.getSize() - 1);
            YArray.setLastDataIndexOnArray(YArray.getSize() - 1);
        }
    }// 	updateDataBranchLastIndexToLastIndex

	public int getNumOfSamples(  )
	{
		if(YArray == null)
			{
			return 0;
			}
		// Uses getProcessedDataSize of Y, which may differ from the array length getXSample
		// checks.
		return YArray.getProcessedDataSize();
	}
	
	 
	void setBranchName(String name, int sensorGlobalLabId)

	{ 
		branchName  	= name;
		setSensorGlobalLabId(sensorGlobalLabId);
	}
	

	String getBranchName()
	{ 
		return branchName;
	} 
	
	 
	String getSensorName(String sensorHeader)

	{ 
		// Drops the tokens that contain sensorHeader but keeps a closing parenthesis from them:
		// "Temp (A / Port 1)" with header "Port" gives "Temp (A)". Other tokens are re-joined with
		// " / ".
		String []tokens = branchName.split("/");

		if (tokens.length == 0)
			return  branchName;

		String tempStr = tokens[0].trim();
		for (int i = 1; i < tokens.length; i++)
		{
			if  ( tokens[i].	 contains( sensorHeader ) )
			{
				if ( tokens[i].contains(")") )
				{
					tempStr += ")";
				}
			}
			else
			{
				String temp =  tokens[i].trim();
				tempStr += " / " + temp;
			}
		}

		return tempStr;
	}

	/**
	 * Axis caption: the sensor name without its port token, then the unit with its display prefix
	 * in brackets. With withRange the sensor's range comes before the unit as "min - max", an
	 * unbounded end shown as infinitySign: "Temp / Port 1" in C from -25 up gives
	 * "Temp (-25.0 - <infinitySign> C)".
	 */
	String getBranchLabelText(String infinitySign, String portHeader, boolean withRange)
	{
		String unitText = CMiLabDef.GetUnitPrefix(DefaultUnitPrefix) + Unit;
		// With the initial min above max this condition fails, so a fresh branch shows only the
		// unit.
		if (withRange && m_SensorMinVal < m_SensorMaxVal)
		{
			String range = ((m_SensorMinVal == -Float.MAX_VALUE) ? infinitySign : String.valueOf(getSensorMinVal())) + " - " +
					((m_SensorMaxVal == Float.MAX_VALUE) ? infinitySign : String.valueOf(getSensorMaxVal()));
			unitText = (unitText.length() > 0) ? range + " " + unitText : range;
		}
		String label = getSensorName(portHeader);
		return (unitText.length() > 0) ? label + " (" + unitText + ")" : label;
	}
	 
	void setUnit(String val)
	{	Unit = val;
	}
	
	public String getUnit()
	{ 
		return Unit;
	}
	
	/**
	 * The base and default prefix values set here are the ones GetMultiplier receives for every
	 * scaled read.
	 */
	void setDefaultUnitPrefix ( final CMiLabDef.enUnitState baseUnitPrefix ,float baseUnitPrefixVal,final CMiLabDef.enUnitState defaultPrefix, float defaultUnitPrefixVal )

	{ 

		this.BaseUnitPrefix = baseUnitPrefix;
		this.BaseUnitPrefixVal = baseUnitPrefixVal;
		DefaultUnitPrefix 	= defaultPrefix;
		DefaultUnitPrefixVal= defaultUnitPrefixVal;

	} // 	setDefaultUnitPrefix
		
	boolean IsFarenheit()
	{
		// Always returns false.
		return false;
	}
	
	CMiLabDef.enUnitState  getDefaultUnitPrefix()

	{ 
		return DefaultUnitPrefix;
	}
	
	CMiLabDef.enUnitState  getBaseUnitPrefix()

	{ 
		return BaseUnitPrefix;
	}
	
	float getDefaultUnitPrefixVal()

	{ 
		return DefaultUnitPrefixVal;
	}
	
	float getBaseUnitPrefixVal()

	{ 
		return BaseUnitPrefixVal;
	}
	
	void setUserSensorId(EnumSensors sensorId)
	{   
		m_UserSensorId = sensorId;
	}
	
	EnumSensors getUserSensorId()
	{ 
		return m_UserSensorId;
	}


	int getSensorGlobalLabId() {
		return sensorGlobalLabId;
	}

	void setSensorGlobalLabId(int sensorGlobalLabId) {
		this.sensorGlobalLabId = sensorGlobalLabId;
	}

	public CLogic.SensorData getXArray(){
		return XArray;
	}

	public CLogic.SensorData getYArray(){ return YArray; }

    int getYSize() {
		// Counts samples the same way getNumOfSamples does, including 0 for a null YArray.
		if (YArray != null)
			return YArray.getProcessedDataSize();
		return 0;
    }
}
