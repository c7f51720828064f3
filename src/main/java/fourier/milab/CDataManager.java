/*
 * Holds the workspace's data branches and folders as one shared instance, and turns photogate edge
 * events into time, velocity or acceleration values. Timing events arrive one at a time through
 * CalculateLabMateTimingValue, which keeps rise and fall times for each channel, plus the first
 * and second gate channels, between calls. initTimingParams must therefore run first to fill the
 * channel table. Folder and branch lists can be copied to backup lists and restored. An inner
 * snapshot records counts, ten sample values, the experiment name and the note text, so later
 * calls can tell whether the workspace changed since it was taken.
 */
package fourier.milab;

import android.os.Environment;
import android.util.Log;

import com.talvatra.lab_mate.CTimingInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class CDataManager {
	   private static CDataManager m_instance = null;
	   static final String milabFileExtension=".mib";     // milab data file extension
	   static final String milabAutoSaveFileExtension = ".sav";  //milab auto save data file extension
	   static final String milabAutoSaveTempFileExtension = ".tmp";  //milab auto save temp file extension

	   static final String videoFileExtension=".mp4";     // milab video file extension
	   /**
	    * Both folder paths are built once, when the class loads, from the external storage root.
	    * Each ends with a slash so file names can be appended directly.
	    */
	   static final String filesExternallFolderPath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"Milab_data/";
	   static final String filesAttachmentsFolderPath=Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"Milab_attachments/";
	   int lastKey=-1;

	 private ArrayList<CDataBranch> m_dataBranches;
	 private ArrayList<CDataFolder> m_dataFolders;
	 private CDataFolder previousActiveFolder = null; 
	 private CDataFolder currentActiveFolder = null; 
	
	 /**
	  * One entry per photogate channel, indexed by channel number. initTimingParams fills it with
	  * 14 entries whose rise and fall times are -1, meaning no edge seen.
	  */
	 private ArrayList<CTimingData> m_timingChannels;
	 /**
	  * Channel of the first rising edge in a measurement, or -1. The second field is the next
	  * different channel to rise, or -1.
	  */
	 private int mFirstTimingChannel;
	 private int mSecondTimingChannel;
	 
  
	 /**
	  * Filled by makeBackupOfData. They hold the same branch and folder objects, not copies, so
	  * restoring brings back list membership only.
	  */
	 private ArrayList<CDataBranch> m_backupDataBranches;
	 private ArrayList<CDataFolder> m_backupDataFolders;
	 /**
	  * Counts falling edges in pendulum mode. pendulumformerTime0 holds the rise time, in
	  * microseconds, that the next period is measured from.
	  */
	 private int pendulumCounter;
	 private double pendulumformerTime0;
	
	 /**
	  * Sliding window of the three most recent rise times, in microseconds, for one-gate
	  * acceleration: accTime0 is the oldest and accTimeNow the newest. slotCounter counts the
	  * edges taken into the window.
	  */
	 double accTime0;
	 double accTime1;
	 double accTimeNow;
	 double formerTime;
	 double formerVelocity;
	 int slotCounter;
	
	 private CDataManager()
	 {
		m_dataBranches  = new ArrayList<CDataBranch>();
		m_dataFolders  = new ArrayList<CDataFolder>();
		m_timingChannels  = new ArrayList<CTimingData>();
		mFirstTimingChannel = -1;
		mSecondTimingChannel = -1;
		m_backupDataBranches  = new ArrayList<CDataBranch>();
		m_backupDataFolders  = new ArrayList<CDataFolder>();
		
		snapshotOfWorkspace = new SnapshotOfWorkspace();
		
	 }

	 /**
	   * Get instance of the CDataManager .
	   * @return instance Instance of CDataManager class.
	   */
	  public static CDataManager getInstance( CLogic cLogic)
	  {
	    if (m_instance == null)
	    {
	    	m_instance = new CDataManager();
	    }
	    return m_instance;
	  }
	  
	  /**
	   * Drops the shared instance, so the next getInstance call builds a fresh one with empty
	   * lists and a new snapshot.
	   */
	  public static void release()
	  {
		  m_instance = null;
	  }
	  
	  /**
	   * Must run before any timing event. It rebuilds the 14 channel entries and clears the gate
	   * channels and the pendulum and slot counters, so a new run does not mix with edges from the
	   * previous one.
	   */
	  void initTimingParams(){
		  
		  //clear all channels
		  m_timingChannels.clear();
		  //init all timing channels data structure
		  for (int i=0;i<14;i++) 
			  m_timingChannels.add(new CTimingData(-1,-1));
		  mFirstTimingChannel = -1;
		  mSecondTimingChannel = -1;
		  pendulumCounter = 0;
		  pendulumformerTime0 = -1;
		  formerVelocity=-1;
		  formerTime=-1;
		  slotCounter = 0;

	  }
	  
	  /**
	   * Handles one photogate edge and returns a result only when that edge completes a
	   * measurement for the given trigger type; otherwise it returns null. Rising edges only
	   * record times and pick the first and second gate channels, and all calculation happens on
	   * falling edges. Times arrive in microseconds and are divided by 1,000,000 to give seconds.
	   */
	  CLogic.ShouldAddAndVal CalculateLabMateTimingValue(CTimingInfo localTimingInfo, CMiLabDef.eTimingTriggerType triggerType){
		  
		  CLogic.ShouldAddAndVal toReturn=null;
		  
		  CTimingData timingData;
		  // A channel number outside the table, including every channel when initTimingParams has
		  // not run, is logged and ignored.
		  try{ timingData =  m_timingChannels.get(localTimingInfo.getChannelNumber());} 
		  catch(IndexOutOfBoundsException ex){
			  Log.e("photogate", "Corrupted channel number: "+localTimingInfo.getChannelNumber());
			  return null;
		  }
		  if (localTimingInfo.getIsRising())
		  {
			 timingData.riseTime = localTimingInfo.getEventTimeInMicroSeconds();
		  	 // A new rise clears any old fall time, so the falling-edge checks only pair this rise
		  	 // with a later fall.
		  	 timingData.fallTime = -1;

		  	 //if this is the first rising edge
		  	 //save the channel
		  	 if (mFirstTimingChannel == -1 || mFirstTimingChannel == localTimingInfo.getChannelNumber())
		  	 {
		  		// The first channel to rise, or a repeated rise on it, becomes the first gate;
		  		// nothing is calculated yet.
		  		mFirstTimingChannel = localTimingInfo.getChannelNumber();
		  		return null;
		  	 }
		  	 
		  	 // we have a second rising edge  - store the channel number
		  	 if (localTimingInfo.getChannelNumber() != mFirstTimingChannel && mSecondTimingChannel == -1)
		  	 {
		  		// Only the first different channel to rise becomes the second gate. Rises on a
		  		// third channel update that channel's times but it is not used as a gate.
		  		mSecondTimingChannel = localTimingInfo.getChannelNumber();
		  	 }

		  	 //wait for falling edge to calculate 

		  	 return null;

		  }
		  // this is a falling edge

		  //make sure the rising edge was detected first
		  if (timingData.riseTime == -1)
		  {
		  	 // A fall with no recorded rise on this channel, such as the first edge after the
		  	 // gates were reset, is dropped.
		  	 return null;
		  }

		  timingData.fallTime = localTimingInfo.getEventTimeInMicroSeconds();

		  //calculate depending on the trigger type
		  double timingDID = 0, velocityVID = 0, accelerationAID = 0;
		  
		  
		  switch (triggerType)
		  {
		  	case TIMING_TYPE_TIME_ONE_GATE:
		  		// Time the first gate stayed blocked: fall minus rise, which must not be negative.
		  		// Example: rise 1,000,000 and fall 1,020,000 give 0.02 s. Both times are then
		  		// cleared so the next blocking is measured fresh.
		  		if ((m_timingChannels.get(mFirstTimingChannel).riseTime != -1 )&&
		  			 (m_timingChannels.get(mFirstTimingChannel).fallTime != -1) &&
		  			 (m_timingChannels.get(mFirstTimingChannel).fallTime - m_timingChannels.get(mFirstTimingChannel).riseTime >= 0))
		  		{

		  			timingDID = (m_timingChannels.get(mFirstTimingChannel).fallTime -
		  			                   m_timingChannels.get(mFirstTimingChannel).riseTime)/(1000000.0);

		  			//return timing in seconds
		  			toReturn = new CLogic.ShouldAddAndVal(timingDID, true);
		  			//initialize time data
		  			m_timingChannels.get(mFirstTimingChannel).riseTime = -1;
		  			m_timingChannels.get(mFirstTimingChannel).fallTime = -1;


		  		}
		  		break;
		  	case TIMING_TYPE_VELOCITY_ONE_GATE:
		  		
		  		if ((m_timingChannels.get( mFirstTimingChannel).riseTime != -1 )&&
		  			 (m_timingChannels.get(mFirstTimingChannel).fallTime != -1) &&
		  			 (m_timingChannels.get(mFirstTimingChannel).fallTime - m_timingChannels.get(mFirstTimingChannel).riseTime >= 0))
		  		{

		  			timingDID = (m_timingChannels.get(mFirstTimingChannel).fallTime -
		  			                   m_timingChannels.get(mFirstTimingChannel).riseTime)/(1000000.0);
		  			//return velocity in m/s
		  			double photoGateDistance = Double.valueOf(CLogic.getInstance().getMainWindow().homeWin.m_expSetupDialog.m_photoGateDistance_width);
		  			// Gate width is read in centimetres from the setup dialog and divided by 100
		  			// to give metres. Example: 5 cm over 0.02 s gives 0.05 / 0.02 = 2.5 m/s. The
		  			// result value stays the time, and the velocity goes in mConvertedVal.
		  			velocityVID = (photoGateDistance/100.0)/timingDID;
		  			toReturn = new CLogic.ShouldAddAndVal(timingDID, true);
		  			toReturn.mConvertedVal = velocityVID;
		  			//initialize time data
		  			m_timingChannels.get(mFirstTimingChannel).riseTime = -1;
		  			m_timingChannels.get(mFirstTimingChannel).fallTime = -1;

		  		}
		  		
		  		break;
		  	case TIMING_TYPE_ACCELERATION_ONE_GATES:
		  		if ((m_timingChannels.get( mFirstTimingChannel).riseTime != -1 )) {

		  			// Each counted edge shifts the window one step, so a result needs at least
		  			// three edges; during the first two the window is not full.
		  			slotCounter += 1;

		  			accTime0 = accTime1;
		  			accTime1 = accTimeNow;
		  			accTimeNow = m_timingChannels.get(mFirstTimingChannel).riseTime;

		  			if (slotCounter > 2) {
		  				double photoGateDist = Double.valueOf(CLogic.getInstance().getMainWindow().homeWin.m_expSetupDialog.m_photoGateDistance_width);
		  				// Fits distance against time for the three edges and doubles the fitted
		  				// quadratic coefficient, since distance = a + b t + c t² has acceleration
		  				// 2c. The distances are one gate width apart and end at (slotCounter - 1)
		  				// widths.
		  				CLogic.ShouldAddAndVal velocity = calcAccQuadraticFit(
		  						 accTime0 / Double.valueOf(1000000), accTime1 / Double.valueOf(1000000), accTimeNow / Double.valueOf(1000000),
		  						 ((double) (slotCounter - 1) * photoGateDist) / 100.0,
		  						(photoGateDist / 100.0));
		  				accelerationAID = velocity.mConvertedVal * 2.0;

		  				//return acceleration
		  				toReturn = new CLogic.ShouldAddAndVal(accelerationAID, true);
		  				//initialize time data
		  				m_timingChannels.get(mFirstTimingChannel).riseTime = -1;
		  				m_timingChannels.get(mFirstTimingChannel).fallTime = -1;
		  			} else{
		  				// Before the window is full a result is still returned, but with its flag
		  				// false, and the rise time is cleared.
		  				toReturn = new CLogic.ShouldAddAndVal(20000.0, false);
		  				m_timingChannels.get(mFirstTimingChannel).riseTime = -1;
		  				m_timingChannels.get(mFirstTimingChannel).fallTime = -1;
		  				
		  			}



		  		}

		  	case TIMING_TYPE_TIME_TWO_GATES:

		  		// Two-gate time is the gap between the rises on the two gates, taken as an
		  		// absolute value so either gate may be hit first. After a result, all four times
		  		// and both gate channels are reset so the next pair starts over.
		  		if (mSecondTimingChannel != -1 && (m_timingChannels.get(mFirstTimingChannel).riseTime != -1 ) &&
		  			(m_timingChannels.get(mSecondTimingChannel).riseTime != -1) )
		  		{

		  			timingDID = (double) Math.abs(m_timingChannels.get(mSecondTimingChannel).riseTime-
		  			                    m_timingChannels.get( mFirstTimingChannel).riseTime)
		  			                    /(1000000.0f);
		  			//return timing in seconds
		  			toReturn = new CLogic.ShouldAddAndVal(timingDID, true);
		  			//initialize time data
		  			m_timingChannels.get(mFirstTimingChannel).riseTime = -1;
		  			m_timingChannels.get(mFirstTimingChannel).fallTime = -1;
		  			m_timingChannels.get(mSecondTimingChannel).riseTime = -1;
		  			m_timingChannels.get(mSecondTimingChannel).fallTime = -1;

		  			//reset the timing channel
		  			mFirstTimingChannel = -1;
		  			mSecondTimingChannel = -1;




		  		}
		  		
		  		break;
		  	case TIMING_TYPE_VELOCITY_TWO_GATES:
		  	// Collision mode uses the same calculation as two-gate velocity.
		  	case TIMING_TYPE_VELOCITY_COLLISION:
		  		if (mSecondTimingChannel != -1 && (m_timingChannels.get( mFirstTimingChannel).riseTime != -1 ) &&
		  			(m_timingChannels.get( mSecondTimingChannel).riseTime != -1) )
		  		{
		  			timingDID = (double) Math.abs(m_timingChannels.get(mSecondTimingChannel).riseTime -
		  			                    m_timingChannels.get(mFirstTimingChannel).riseTime)
		  			                    /(1000000.0f);

		  			//return velocity in m/s
		  			double photoGateDistance = Double.valueOf(CLogic.getInstance().getMainWindow().homeWin.m_expSetupDialog.m_photoGateDistance_width);
		  			// Velocity is the setup distance, in metres, over the time between the two
		  			// rises. Example: 50 cm and a 0.25 s gap give 0.5 / 0.25 = 2 m/s.
		  			velocityVID = (photoGateDistance/100.0)/timingDID;
		  			toReturn = new CLogic.ShouldAddAndVal(timingDID, true);
		  			toReturn.mConvertedVal = velocityVID;
		  			//initialize time data
		  			m_timingChannels.get(mFirstTimingChannel).riseTime = -1;
		  			m_timingChannels.get( mFirstTimingChannel).fallTime = -1;
		  			m_timingChannels.get( mSecondTimingChannel).riseTime = -1;
		  			m_timingChannels.get( mSecondTimingChannel).fallTime = -1;

		  			//reset the timing channel
		  			mFirstTimingChannel = -1;
		  			mSecondTimingChannel = -1;

		  			}
		  		
		  		break;
		  	case TIMING_TYPE_ACCELERATION_TWO_GATES:
		  		if (mSecondTimingChannel != -1 && (m_timingChannels.get(mFirstTimingChannel).riseTime != -1 ) &&
		  			(m_timingChannels.get( mFirstTimingChannel).fallTime != -1) &&
		  			(m_timingChannels.get( mSecondTimingChannel).riseTime != -1) &&
		  			(m_timingChannels.get(mSecondTimingChannel).fallTime != -1))
		  		{
		  			// DA1 and DA2 are how long each gate stayed blocked, and DA3 is the gap
		  			// between the two rises.
		  			double timingDA1 = (m_timingChannels.get(mFirstTimingChannel).fallTime -
		  			                       m_timingChannels.get( mFirstTimingChannel).riseTime);
		  			double timingDA2  = (m_timingChannels.get( mSecondTimingChannel).fallTime -
		  			                        m_timingChannels.get(mSecondTimingChannel).riseTime);

		  			double timingDA3 = Math.abs(m_timingChannels.get(mSecondTimingChannel).riseTime -
		  			                       m_timingChannels.get(mFirstTimingChannel).riseTime);
		  			timingDA1 = timingDA1/1000000.0f;
		  			timingDA2 = timingDA2/1000000.0f;
		  			timingDA3 = timingDA3/1000000.0f;
		  			//return acceleration in (m/s)/s
		  			double velocityDX1 = Double.valueOf(CLogic.getInstance().getMainWindow().homeWin.m_expSetupDialog.m_photoGateDistance_width) / 100.0;

		  			// Each gate's speed is the setup distance over its own blocking time:
		  			// velocity1A uses the second gate and velocity2A the first.
		  			double velocity1A = velocityDX1 / timingDA2;
		  			double velocity2A = velocityDX1 / timingDA1;

		  			double acceleration1 = velocity1A - velocity2A;
		  			// The speed change is divided by the time between the middles of the two
		  			// blockings, which is DA3 + (DA2 - DA1) / 2 when the first gate rises first.
		  			// Example: distance 0.05 m, DA1 0.05 s (1 m/s), DA2 0.025 s (2 m/s) and DA3
		  			// 0.5 s give timingDiff / 2 = 0.4875 and an acceleration of about 2.05 m/s².
		  			double timingDiff = (2 * timingDA3) + timingDA2 - timingDA1;
		  			accelerationAID = Math.abs(acceleration1 / (timingDiff / 2.0f));
		  			//return acceleration
		  			toReturn = new CLogic.ShouldAddAndVal(accelerationAID, true);
		  			//initialize time data
		  			m_timingChannels.get( mFirstTimingChannel).riseTime = -1;
		  			m_timingChannels.get(mFirstTimingChannel).fallTime = -1;
		  			m_timingChannels.get(mSecondTimingChannel).riseTime = -1;
		  			m_timingChannels.get(mSecondTimingChannel).fallTime = -1;

		  			//reset the timing channel
		  			mFirstTimingChannel = -1;
		  			mSecondTimingChannel = -1;

		  			}
		  		
		  		break;
		  	case TIMING_TYPE_TIME_PENDULUM:
		  		
		  		
		  		if ((m_timingChannels.get( mFirstTimingChannel).riseTime != -1 )) {

		  			// The first falling edge only stores the start rise time. After that, each odd
		  			// count gives a period from the stored start to the current rise and moves the
		  			// start there, while even counts return nothing. So counts 3 and 5 produce
		  			// results, each spanning two blockings.
		  			pendulumCounter++;
		  			if (pendulumCounter == 1) {
		  				pendulumformerTime0 = m_timingChannels.get( mFirstTimingChannel).riseTime;
		  				m_timingChannels.get( mFirstTimingChannel).riseTime = -1;
		  				return null;
		  			} else if (pendulumCounter % 2 == 1){
		  				timingDID=(m_timingChannels.get( mFirstTimingChannel).riseTime - pendulumformerTime0)/(1000000.0f) ;


		  			//return timing in seconds
		  				toReturn = new CLogic.ShouldAddAndVal(timingDID, true);
		  			//initialize time data
		  				pendulumformerTime0 = m_timingChannels.get( mFirstTimingChannel).riseTime;
		  				return toReturn;		  	
		  			}
		  	}
		  	}
		  return toReturn;
	  }

	  /**
	   * Fits y = a + b x + c x² through three (time, distance) points by least squares and returns
	   * c. The distances are distance1 - 2·distance2, distance1 - distance2 and distance1, one
	   * step apart. Example: slotCounter 3 and a 5 cm width give 0, 0.05 and 0.10 m.
	   */
	  CLogic.ShouldAddAndVal calcAccQuadraticFit(double time1, double time2, double time3, double distance1, double distance2){

		  double[][] matrix = new double[20][20];
		  double xTotal = 0;
		  double x2Total = 0;
		  double x3Total = 0;
		  double x4Total = 0;
		  double yTotal = 0;
		  double xyTotal = 0;
		  double x2yTotal = 0;

		  double result[] = new double[20];

		  final int numberOfPoints = 3;
		  double[] x = new double[numberOfPoints];
		  double[] y = new double[numberOfPoints];

		  x[0] = time1; y[0] = distance1 - 2.0 * distance2;
		  x[1] = time2; y[1] = distance1 - distance2;
		  x[2] = time3; y[2] = distance1;

		  //accumulate result
		  for (int i = 0; i < y.length; i++){
		      xTotal += x[i];
		      x2Total += Math.pow(x[i], 2.0);
		      x3Total += Math.pow(x[i], 3.0);
		      x4Total += Math.pow(x[i], 4.0);

		      yTotal  += y[i];
		      xyTotal    += x[i] * y[i];
		      x2yTotal  += Math.pow(x[i], 2.0) * y[i];
		      }

		  // Normal equations for the fit, as a 3x4 augmented matrix: each row holds the power sums
		  // of x for one basis term, and column 3 holds the matching sums with y. Only this corner
		  // of the 20x20 array is used.
		  matrix[0][0] = (double)numberOfPoints;
		  matrix[0][1] = xTotal;
		  matrix[0][2] = x2Total;
		  matrix[0][3] = yTotal;

		  matrix[1][0] = xTotal;
		  matrix[1][1] = x2Total;
		  matrix[1][2] = x3Total;
		  matrix[1][3] = xyTotal;

		  matrix[2][0] = x2Total;
		  matrix[2][1] = x3Total;
		  matrix[2][2] = x4Total;
		  matrix[2][3] = x2yTotal;

		  // Gauss-Jordan elimination on the 3x4 augmented matrix;
		  // the pivot row is scaled with the ratio left from the previous row
		  double q = 0;
		      for(int k = 0; k < numberOfPoints; k++){
		        for(int i = 0; i < numberOfPoints; i++){
		          if (i != k)
		            q = matrix[i][k] / matrix[k][k];
		          for(int m = k; m <= numberOfPoints; m++){
		            matrix[i][m] =  matrix[i][m] - (matrix[k][m] * q);    
		            }
		          }
		        }
		  // After elimination, each row's right-hand side is divided by its diagonal entry;
		  // result[2] is the x² coefficient.
		  for(int i = 0; i < numberOfPoints; i++){
		        result[i] = matrix[i][numberOfPoints] / matrix[i][i];
		        }
		  
		  return new CLogic.ShouldAddAndVal(result[2], true);
	  }

	  // Take a snapshot of the workspace state
	  void takeSnapShotOfWorkSpace(){
		  snapshotOfWorkspace.takeSnapShot();
	  }
	  
	  // Get CDataBranch from key 
	  CDataBranch GetDataBranch(int nKey)
	  {
	    // Linear search for the first branch with the given key; returns null if none matches.
	    Iterator<CDataBranch> dataBranchIterator = m_dataBranches.iterator();
	    while (dataBranchIterator.hasNext()) {
	    	CDataBranch branch = dataBranchIterator.next();
	    	if (branch.m_key == nKey)
	    		return branch;
	    }  
	    return null;
	  }
	  
	  //add new branch 
	  void addDataBranch(CDataBranch newBranch){
		  
		  m_dataBranches.add(newBranch);
		  
	  }
	  
	  void deleteDataFolder(CDataFolder folder) {
		  if (folder != null) {
			 m_dataFolders.remove(folder);
		  }
	  }
	  int getNumDataFolders() {
		  return (m_dataFolders.size());
	  }
	  
	  private int getNumDataBranches() {
		  return (m_dataBranches.size());
	  }
	 
	  /**
	   * Sample count of the first branch only, or 0 when there are no branches.
	   */
	  private int getNumSamples() {
		  if (m_dataBranches.size() > 0) {
			  return(m_dataBranches.get(0).getNumOfSamples());
		  } else {
			  return(0);
		  }
	  }
	  
	  /**
	   * Takes ten Y values of the first branch at indices round((size - 1) / (i + 1)) for i from 0
	   * to 9. With 101 samples these are 100, 50, 33, 25, 20, 17, 14, 13, 11 and 10. Returns an
	   * empty list if there are no branches or no samples.
	   */
	  private ArrayList<Float> getRandomTenSamples() {
		  ArrayList<Float> tenSamples = new ArrayList<Float>();
		  CLogic.SensorData Ydata;

		  if (m_dataBranches.size() == 0) 
			  return tenSamples;

		  int size = m_dataBranches.get(0).getNumOfSamples();
		  Ydata = m_dataBranches.get(0).YArray;
		  
		  if (size == 0) 
			  return tenSamples;
		  for (int i = 0; i < 10; i++) {
			  tenSamples.add(Ydata.get((int) Math.round((float) (size - 1)/ (float)(i + 1))));
		  }
		  return tenSamples;
	  }
	  
	  //add new folder 
	  void addDataFolder(CDataFolder newFolder){
		  
		  // Adding a folder also makes it the current folder, moving the old current one into
		  // previousActiveFolder.
		  m_dataFolders.add(newFolder);
		  setCurrentDataFolder(newFolder);
	  }
	  
	  CDataFolder getDataFolder(int index){
		  
		  if ((index>=0) && (index<m_dataFolders.size()))
			  return m_dataFolders.get(index);
		  
		  return null;
		  
	  }
	  
	  CDataFolder SearchDataFolder(String compareFolderName) 
	  {
	    for (int i = 0;i < m_dataFolders.size();i++)
	    {
	      CDataFolder folder = m_dataFolders.get(i);
	      // Exact, case-sensitive name match; the first folder found wins.
	      if (folder.getFolderName().compareTo(compareFolderName) == 0) // if it is our folder !!!
	      {
	        return(folder);
	      }
	    }
	    return null;
	  }


	  //set current active folder
	  void setCurrentDataFolder(CDataFolder currentFolder){
		  // Keeps one step of history: the folder replaced here is the one getPreviousDataFolder
		  // returns.
		  previousActiveFolder = currentActiveFolder;
		  currentActiveFolder = currentFolder;
		  
	  }
	  
	  public CDataFolder getCurrentDataFolder(){
	  
		  return currentActiveFolder;
	  
	  }
	  
	  CDataFolder getPreviousDataFolder() {
		  return (previousActiveFolder);
	  }
	  
	  
	  // make a backup of all the data
	  void makeBackupOfData(){
		  
		  // Copies list entries only. The branch and folder objects stay shared with the live
		  // lists, so later changes inside them are not undone by revertToBackupData.
		  m_backupDataBranches.clear();
		  m_backupDataBranches.addAll(m_dataBranches);
		  
		  m_backupDataFolders.clear();
		  m_backupDataFolders.addAll(m_dataFolders);
		  
	  }
	  //clear backup data
	  void clearBackupData(){
		  
		  m_backupDataBranches.clear();
		  m_backupDataFolders.clear();
		  
	  }
	  
	  //revert to backup data options
	  void revertToBackupData(){
		
		  // Replaces the live lists with the backup entries. The backup lists are left as they
		  // are, so reverting again gives the same result until makeBackupOfData or
		  // clearBackupData runs.
		  m_dataBranches.clear();
		  m_dataBranches.addAll(m_backupDataBranches);
		  
		  m_dataFolders.clear();
		  m_dataFolders.addAll(m_backupDataFolders);
		  
	  }
	  
	  //delete all data from data manager
	  void deleteAllData(){
		  m_dataBranches.clear();
		  m_dataFolders.clear();
		  
		  lastKey=-1; // Reset to -1: there are no branches anymore.
	  }
	  
	  //get column count for all front end presentation
	  public int getFolderColumnAmount(CDataFolder ofFolder){
	  
		  return ofFolder.GetNumberOfBranches();
	  }
	  boolean isWorkspaceDataChangedSinceLastSnapshot() {
		  return(snapshotOfWorkspace.isWorkspaceDataChangedSinceLastSnapshot());
	  }
	  
	  boolean isWorkSpaceNameChangedSinceLastSave() {
		  return(snapshotOfWorkspace.isWorkspaceNameChangedSinceLastSnapshot());
	  }
	  
	  public boolean isFirstDataBranchDifferent() {
		  return(snapshotOfWorkspace.isFirstDataBranchDifferent());
	  }
	  
	  String getLastSavedExpName() {
		  return(snapshotOfWorkspace.getLastSavedExpName());
	  }
	  
	  long getLastFileSaveTimeStamp() {
		  return(snapshotOfWorkspace.getLastFileSaveTimeStamp());
	  }
	  
	  void clearLastSavedExpName() {
		  snapshotOfWorkspace.clearFileName();
		  // Unlike setLastSavedExpName(null), this leaves an empty name rather than null, so the
		  // name check compares against it instead of reporting a change at once. The timestamp is
		  // set to -1 directly.
		  snapshotOfWorkspace.lastFileSaveTimeStamp = -1;
	  }

	  /**
	   * Trims the X and Y arrays of every branch to that branch's Y size; an array that is null is
	   * skipped.
	   */
	  void freeUnusedSpaceFromAllBranches() {
		  Iterator<CDataBranch> dataBranchIterator = m_dataBranches.iterator();
		    while (dataBranchIterator.hasNext()) {
		    	CDataBranch branch = dataBranchIterator.next();
		    	if (branch.XArray != null){
		    		branch.XArray.freeUnusedData(branch.getYSize());
		    	}
		    	if (branch.YArray != null){
		    		branch.YArray.freeUnusedData(branch.getYSize());
		    	}
		    }
	  }

// Class for taking a snapshot of the workspace status
	private class SnapshotOfWorkspace {
		/**
		 * Being an inner class, it reads the outer lists directly. Its counts, name, samples and
		 * note text describe the workspace as it was when takeSnapShot last ran.
		 */
		private int numberOfBranches;
		private int numberOfFolders;
		private int numberOfSamples;
		private String fileName;    //file name saved
		String lastNoteText;
		ArrayList<Float> randomTenSamples; // snapshot of ten samples of the first branch 
		long lastFileSaveTimeStamp; // last time the snapshot was taken with a name
		
		SnapshotOfWorkspace() {
			numberOfBranches = 0;
			numberOfFolders = 0;
			fileName = null;
			numberOfSamples = 0;
			lastNoteText = "";
			randomTenSamples = new ArrayList<Float>();
			lastFileSaveTimeStamp = -1; // init to -1 - which indicates that it was never saved
		}
		
		void takeSnapShot() {
			numberOfBranches = getNumDataBranches();
			numberOfFolders = getNumDataFolders();
			// Storing the current experiment name also stamps the save time, or sets it to -1 if
			// the name is null.
			setLastSavedExpName(CLogic.getInstance().getMainWindow().getExperimentNameEditTextStr());
			numberOfSamples = getNumSamples();
			randomTenSamples.clear();
			// Uses the same indices as getRandomTenSamples, so isFirstDataBranchDifferent sees
			// equal lists when the first branch has not changed at those points.
			for (int i = 0; i < 10; i++) {  
				if (m_dataBranches.size() > 0){
					if (m_dataBranches.get(0).getNumOfSamples() > 0)
						randomTenSamples.add(m_dataBranches.get(0).YArray.get((int) Math.round((float)(m_dataBranches.get(0).getNumOfSamples() - 1) / (float)(i + 1))));
				}
			}
			lastNoteText = CLogic.getInstance().getMainWindow().mNotesView.et_notes.getText().toString();
		}
		
		boolean isWorkspaceDataChangedSinceLastSnapshot() {
			// Counts are compared only while at least one branch exists; with none, only a change
			// in the note text reports a change.
			if (getNumDataBranches() > 0) {
				if ((numberOfBranches != getNumDataBranches()) || (numberOfFolders != getNumDataFolders() || numberOfSamples != getNumSamples()))
					return(true);
			}
			
			if (!CLogic.getInstance().getMainWindow().mNotesView.et_notes.getText().toString().equals(lastNoteText))
				return(true);
			
			return(false);	
		}
		
		boolean isFirstDataBranchDifferent() {
			if (getNumDataBranches() > 0) {
				if (!randomTenSamples.equals(getRandomTenSamples())) 
					return(true);
			}
			return(false);
		}

		boolean isWorkspaceNameChangedSinceLastSnapshot() {
			// A null name means never saved, which always counts as changed.
			if (fileName == null)
				return(true);
			else if (!fileName.equals(CLogic.getInstance().getMainWindow().getExperimentNameEditTextStr()))
				return(true);
			else
				return(false);
		}
		
		String getLastSavedExpName() {
			return(fileName);
		}
		
		void setLastSavedExpName(String name) {
			fileName = name;
			if (name == null)
				lastFileSaveTimeStamp = -1; // it means it was never saved
			else
				lastFileSaveTimeStamp = System.currentTimeMillis() ;
		}
		
		long getLastFileSaveTimeStamp() {
			return(lastFileSaveTimeStamp);
		}

		void clearFileName() {
			fileName = "";
		}
	}
	private SnapshotOfWorkspace snapshotOfWorkspace;
}
