package fourier.milab;
import android.os.AsyncTask;
import com.talvatra.lab_mate.EnumExperimentRate;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public class CLogic {

	CDataManager m_dataManager = null;
	private CMainWindow m_mainWindow = null;	//pointer to main window class
	
	class AS_DeserializeExperiment extends AsyncTask<Void, Void, enDeserializeResult> 
	{
	    private String notesText = "";
	    private CDataFolder currFolder;
	
	    enDeserializeResult DeserializeFileVersion_NoVersionHeader(String strExperimentFullPath,  short tag, ObjectInputStream inputStream, boolean bAutoExperiment) {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
	    	
	    	float tmpFloatValue=.0f;
	    	Object tmpObject = null;
	    	String tmpString = "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
	    	boolean bPreInitMarker = false;
	    	List<Float> tmpFloatList = null;
	    	
	    	if(tag == 1)
	    		bPreInitMarker = true;
	    	
		
	        try
	        {
	        	while(inputStream.available() > 0 || bPreInitMarker)
			{
				if(isCancelled()) 
				{
					deleteAllBranchesAndFolders(true);
					return enDeserializeResult.deserialize_canceled;
				}
				
				if(!bPreInitMarker)
					readMarker = inputStream.readShort();
				else
					readMarker = tag;	//use the marker already read by the caller
				bPreInitMarker = false;
				
				switch(readMarker)
				{
					case 0:		//measured data, skipped
						tmpIntValue = inputStream.readInt();
						tmpIntValue = inputStream.readInt();

			        	break;
			        	
			        case 1:		//String Version

			        	inputStream.readObject();
			        	
			    		break;
			        	
			        case 8:		//new branch created
			        	
			        	//create new branch with the next key of the data manager
			        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
			        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
			        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
			        	
			        	break;
			        	
			        case 10: //new folder created
			        	
			        	//create new folder
		        		currFolder = new CDataFolder(m_dataManager, m_mainWindow.getResources().getString(R.string.default_folder_name), true);
						m_dataManager.addDataFolder(currFolder);
						
			        	break;
			        	
			        case 800: //branch name
			        	
			        	tmpString = (String)inputStream.readObject();
			        	tmpDataBranch.setBranchName(tmpString, -1);
			        	
			        	break;
			        	
			        case 801: //exprement's rate
			        	
			        	tmpString = (String)inputStream.readObject();
			        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
			        	
			        	break;
			        	
			        case 804: //unit prefix data
			        	
			        	tmpIntValue = inputStream.readInt();
			            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
			            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
			            break;
			            
			        case 806: //X array data
			        	
			        	tmpDataBranch.XArray = new SensorData(-1);
			        	tmpFloatList = (List<Float>) inputStream.readObject();
			        	tmpFloatArray = convertListFloatToArray(tmpFloatList);
			        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
			        	tmpDataBranch.XArray.setLastDataIndexOnArray(tmpFloatArray.length - 1);
			        	
			        	break;
			        	
			        case 807: //Y array data
			        	
			        	tmpDataBranch.YArray = new SensorData(-1);
			        	tmpFloatList = (List<Float>) inputStream.readObject();
			        	tmpFloatArray = convertListFloatToArray(tmpFloatList);
			        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
			        	tmpDataBranch.YArray.setLastDataIndexOnArray(tmpFloatArray.length - 1);
			        	
			        	break;
			        	
			        case 808: //Branch min value
			        	
			        	tmpFloatValue = inputStream.readFloat();
			        	tmpDataBranch.setBranchMinSample(tmpFloatValue);
			        	
			        	break;
			        	
			        case 809: //Branch max value
			        	
			        	tmpFloatValue = inputStream.readFloat();
			        	tmpDataBranch.setBranchMaxSample(tmpFloatValue);
			        	
			        	break;
			        	
			        case 810: //Branch unit
			        	
			        	tmpString = (String)inputStream.readObject();
			        	tmpDataBranch.setUnit(tmpString);
			        	
			        	break;
			        	
			        case 811:
			        	
			        	tmpIntValue = inputStream.readInt();
			        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
			        	
			        	break;
			        	
			        case 1002: //latitude first chunk
			        	
			        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
			        	bLocationExistFlag = true;
			        	
			        	break;
			        case 1003: //latitude second chunk
			        	
			        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
			        	bLocationExistFlag = true;
			        	
			        	break;
			        case 1004: //latitude third chunk
			        	
			        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
			        	
			        	break;
			        case 1005: //longtiude first chunk
			        	
			        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
			        	
			        	break;
			        case 1006: //longtiude second chunk
			        	
			        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
			        	
			        	break;
			        case 1007: //longtiude third chunk
			        	
			        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
			        	
			        	break;
			        	
			        case  1008://data notes
			        	
			        	notesText = (String)inputStream.readObject();

			        	break;
			        case 1009:
						tmpObject = inputStream.readObject();
						tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

						break;
			        default:
			        	
			        	break;
				}
			}
	        
	        //create the location data once location chunks were read
			if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
			{
				currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
						latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
						latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
			}
			
			
	        }catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	        
			return enDeserializeResult.deserialize_succseeded;
	    }
	    
	    private enDeserializeResult DeserializeFileVersion_2(String strExperimentFullPath, ObjectInputStream inputStream, boolean bAutoExperiment) {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
	    	
	    	float tmpFloatValue=.0f;
	    	Object tmpObject =null;
	    	String tmpString= "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
			boolean bTmpBooleanValue=false;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
		
	        try
	        {
	        		while(inputStream.available() > 0)
	        		{
	        			readMarker = inputStream.readShort();
	        			
	        			switch(readMarker)
	        			{
	        				
				        case 1:		//String Version

				        	inputStream.readObject();
				        	
				    		break;
				        	
				        case 8:		//new branch created
				        	
				        	//create new branch with the next key of the data manager
				        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
				        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
				        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
				        	
				        	break;
				        	
				        case 10: //new folder created
				        	
				        	//create new folder
				        	tmpString = (String)inputStream.readObject();
			        		currFolder = new CDataFolder(m_dataManager, tmpString, true);
							m_dataManager.addDataFolder(currFolder);
							
				        	break;
				        	
				        case 800: //branch name
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setBranchName(tmpString, -1);
				        	
				        	break;
				        	
				        case 801: //exprement's rate
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
				        	
				        	break;
				        	
				        case 804: //unit prefix data
				        	
				        	tmpIntValue = inputStream.readInt();
				            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
				            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
				            break;
				            
				        case 806: //X array data
				        	
				        	tmpDataBranch.XArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.XArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 807: //Y array data
				        	
				        	tmpDataBranch.YArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.YArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 808: //Branch min value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMinVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 809: //Branch max value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMaxVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 810: //Branch unit
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setUnit(tmpString);
				        	
				        	break;
				        	
				        case 811:
				        	
				        	tmpIntValue = inputStream.readInt();
				        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
				        	
				        	break;
				        	
				        case 1002: //latitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1003: //latitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1004: //latitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1005: //longitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1006: //longitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1007: //longitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
				        	
				        	break;
				        	
				        case  1008://data notes
				        	
				        	notesText = (String)inputStream.readObject();

				        	break;
				        case 1009:
							tmpObject = inputStream.readObject();
							tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

							break;
				        case 812:
				        	
				        	bTmpBooleanValue = inputStream.readBoolean();
				        	tmpDataBranch.m_isLegendRecordEnabled = bTmpBooleanValue;
				        	
				        	break;
				        default:
				        	
			        			return enDeserializeResult.deserialize_failed;
					}
	        		}
	        		
	        	//create the location data once location chunks were read
				if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
				{
					currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
							latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
							latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
				}
	        }
	    catch (NullPointerException e)
	    {
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (EOFException e) {
	    	
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	return enDeserializeResult.deserialize_failed;
		}  catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			return enDeserializeResult.deserialize_failed;
			
		} catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	        
	        
	        return enDeserializeResult.deserialize_succseeded;
	    }
	    
	    
	    enDeserializeResult DeserializeFileVersion_1(String strExperimentFullPath, ObjectInputStream inputStream, boolean bAutoExperiment)
	    {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
		
	    	float tmpFloatValue=.0f;
	    	Object tmpObject =null;
	    	String tmpString= "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
			boolean bTmpBooleanValue=false;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
	    	
	        try
	        {
	                while(inputStream.available() > 0)
	                {
	                		readMarker = inputStream.readShort();
	                        
	                        switch(readMarker)
	                        {
				        case 1:		//String Version

				        	inputStream.readObject();
				        	
				    		break;
				        	
				        case 8:		//new branch created
				        	
				        	//create new branch with the next key of the data manager
				        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
				        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
				        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
				        	
				        	break;
				        	
				        case 10: //new folder created
				        	
				        	//create new folder
        		        currFolder = new CDataFolder(m_dataManager, m_mainWindow.getResources().getString(R.string.default_folder_name), true);
						m_dataManager.addDataFolder(currFolder);
						
				        	break;
				        	
				        case 800: //branch name
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setBranchName(tmpString, -1);
				        	
				        	break;
				        	
				        case 801: //exprement's rate
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
				        	
				        	break;
				        	
				        case 804: //unit prefix data
				        	
				        	tmpIntValue = inputStream.readInt();
				            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
				            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
				            break;
				            
				        case 806: //X array data
				        	
				        	tmpDataBranch.XArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.XArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 807: //Y array data
				        	
				        	tmpDataBranch.YArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.YArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 808: //Branch min value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMinVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 809: //Branch max value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMaxVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 810: //Branch unit
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setUnit(tmpString);
				        	
				        	break;
				        	
				        case 811:
				        	
				        	tmpIntValue = inputStream.readInt();
				        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
				        	
				        	break;
				        	
				        case 1002: //latitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1003: //latitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1004: //latitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1005: //longitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1006: //longitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1007: //longitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
				        	
				        	break;
				        	
				        case  1008://data notes
				        	
				        	notesText = (String)inputStream.readObject();

				        	break;
				        case 1009:
							tmpObject = inputStream.readObject();
							tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

							break;
				        case 812:
				        	
				        	bTmpBooleanValue = inputStream.readBoolean();
				        	tmpDataBranch.m_isLegendRecordEnabled = bTmpBooleanValue;
				        	
				        	break;
				        	
				        default:
				        	
				        	return enDeserializeResult.deserialize_failed;
					}
	                }
	                
                //create the location data once location chunks were read
				if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
				{
					currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
							latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
							latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
				}
	                
	        }
	        catch (NullPointerException e)
	        {
	        	return enDeserializeResult.deserialize_failed;
	        	
	        } catch (EOFException e) {
	        	
	        	return enDeserializeResult.deserialize_failed;
	        	
	        } catch (IOException e) {
	        	
	        	e.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
			} catch (ClassNotFoundException e) {
				
				e.printStackTrace();
				return enDeserializeResult.deserialize_failed;
				
			} catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	                
	        return enDeserializeResult.deserialize_succseeded;
	    }
	    
	    
	    private enDeserializeResult DeserializeFileVersion_3(String strExperimentFullPath, ObjectInputStream inputStream, boolean bAutoExperiment) {
	    	
	    	int latitiudeLongtiudeRunningIndex[] = new int[6];	//use this index for running between each of the three chunks(long and lat)
			latitiudeLongtiudeRunningIndex[0] = -1;
			latitiudeLongtiudeRunningIndex[1] = -1;
			latitiudeLongtiudeRunningIndex[2] = -1;
			latitiudeLongtiudeRunningIndex[3] = -1;
			latitiudeLongtiudeRunningIndex[4] = -1;
			latitiudeLongtiudeRunningIndex[5] = -1;
	    	
	    	float tmpFloatValue=.0f;
	    	Object tmpObject =null;
	    	String tmpString= "";
	    	float tmpFloatArray[];
	    	int tmpIntValue=0;
			boolean bTmpBooleanValue=false;
	    	CDataBranch tmpDataBranch=null;
	    	short readMarker;
	    	boolean bLocationExistFlag = false;
		
	        try
	        {
	        		while(inputStream.available() > 0)
	        		{
	        			readMarker = inputStream.readShort();
	        			
	        			switch(readMarker)
	        			{
	        				
				        case 1:		//String Version

				        	inputStream.readObject();
				        	
				    		break;
				        	
				        case 8:		//new branch created
				        	
				        	//create new branch with the next key of the data manager
				        	CDataManager dataManagerInstance = CDataManager.getInstance(m_mainWindow.m_logic);
				        	dataManagerInstance.lastKey = dataManagerInstance.lastKey + 1;
				        	tmpDataBranch = new CDataBranch(dataManagerInstance.lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);
				        	
				        	break;
				        	
				        case 10: //new folder created
				        	
				        	//create new folder
							tmpString = (String)inputStream.readObject();
			        		currFolder = new CDataFolder(m_dataManager, tmpString, true);
			        		currFolder.m_hasVideo = inputStream.readBoolean();
							m_dataManager.addDataFolder(currFolder);
							
				        	break;
				        	
				        case 800: //branch name
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setBranchName(tmpString, -1);
				        	
				        	break;
				        	
				        case 801: //exprement's rate
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.m_enRate = EnumExperimentRate.fromValue(tmpString);
				        	
				        	break;
				        	
				        case 804: //unit prefix data
				        	
				        	tmpIntValue = inputStream.readInt();
				            tmpDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]), 
				            										CMiLabDef.enUnitState.values()[tmpIntValue], CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[tmpIntValue]));
				            break;
				            
				        case 806: //X array data
				        	
				        	tmpDataBranch.XArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.XArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.XArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 807: //Y array data
				        	
				        	tmpDataBranch.YArray = new SensorData(-1);
				        	tmpFloatArray = (float[])inputStream.readObject();
				        	tmpDataBranch.YArray.m_dataArray = tmpFloatArray;
				        	tmpDataBranch.YArray.setLastDataIndexOnArray(inputStream.readInt());
				        	
				        	break;
				        	
				        case 808: //Branch min value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMinVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 809: //Branch max value
				        	
				        	tmpFloatValue = inputStream.readFloat();
				        	tmpDataBranch.setSensorMaxVal(tmpFloatValue);
				        	
				        	break;
				        	
				        case 810: //Branch unit
				        	
				        	tmpString = (String)inputStream.readObject();
				        	tmpDataBranch.setUnit(tmpString);
				        	
				        	break;
				        	
				        case 811:
				        	
				        	tmpIntValue = inputStream.readInt();
				        	tmpDataBranch.setSensorGlobalLabId(tmpIntValue);
				        	
				        	break;
				        	
				        case 1002: //latitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[0] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1003: //latitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[1] = tmpDataBranch.m_key;
				        	bLocationExistFlag = true;
				        	
				        	break;
				        case 1004: //latitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[2] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1005: //longitude first chunk
				        	
				        	latitiudeLongtiudeRunningIndex[3] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1006: //longitude second chunk
				        	
				        	latitiudeLongtiudeRunningIndex[4] = tmpDataBranch.m_key;
				        	
				        	break;
				        case 1007: //longitude third chunk
				        	
				        	latitiudeLongtiudeRunningIndex[5] = tmpDataBranch.m_key;
				        	
				        	break;
				        	
				        case  1008://data notes
				        	
				        	notesText = (String)inputStream.readObject();

				        	break;
				        case 1009:
							tmpObject = inputStream.readObject();
							tmpDataBranch.setDataOrigen((CMiLabDef.enDataOrigen) tmpObject);

							break;
				        case 812:
				        	
				        	bTmpBooleanValue = inputStream.readBoolean();
				        	tmpDataBranch.m_isLegendRecordEnabled = bTmpBooleanValue;
				        	
				        	break;
				        	
				        default:
				        	
			        			return enDeserializeResult.deserialize_failed;
					}
	        		}
	        		
	        	//create the location data once location chunks were read
				if(bLocationExistFlag && m_mainWindow.m_GoogleMapsStatus == 0)
				{
					currFolder.createLocationData(latitiudeLongtiudeRunningIndex[0], latitiudeLongtiudeRunningIndex[1], 
							latitiudeLongtiudeRunningIndex[2], latitiudeLongtiudeRunningIndex[3], 
							latitiudeLongtiudeRunningIndex[4], latitiudeLongtiudeRunningIndex[5]);
				}
	        }
	    catch (NullPointerException e)
	    {
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (EOFException e) {
	    	
	    	return enDeserializeResult.deserialize_failed;
	    	
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	return enDeserializeResult.deserialize_failed;
		}  catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			return enDeserializeResult.deserialize_failed;
			
		} catch(Exception ex)
	        {
	        	ex.printStackTrace();
	        	return enDeserializeResult.deserialize_failed;
	        }
	        
	        
	        return enDeserializeResult.deserialize_succseeded;
	    }
	}

	/**
	 * Result of deserializing an experiment file.
	 */
	enum enDeserializeResult {
		deserialize_succseeded,
		deserialize_succseeded_temp_experiment,
		deserialize_failed,
		deserialize_canceled
	};
}
