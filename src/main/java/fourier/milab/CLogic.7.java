package fourier.milab;
import android.os.AsyncTask;
import android.widget.Toast;
import com.albeBex.Utils;
import com.google.android.gms.maps.model.LatLng;
import fourier.milab.CMainWindow.enSerializeExpFrom;
import fourier.milab.CMainWindow.enSerializeExpResult;
import fourier.milab.CMainWindow.en_toolBarStateChangeReason;
import fourier.milab.CMiLabDef.enDataOrigen;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

public class CLogic
{
	CDataManager m_dataManager = null;
	private CMainWindow m_mainWindow = null;
	private String mLastAutoSaveFileName;
	
	/**
	 * This starts as e_save_data_dialog_pos, so the first overwrite never deletes the workspace.
	 */
	private enSerializeExpResult lastSerializeSituation = enSerializeExpResult.e_save_data_dialog_pos;
			
	
	/**
	 * This writes the experiment to a tagged binary file off the UI thread, then acts on the
	 * result on the UI thread.
	 */
	class AS_SerializeExperiment extends AsyncTask<enSerializeExpFrom, Void, enSerializeExpResult>
	{
		boolean b_isOverwritingNext = false;
		int m_xAxisPlotIndex = -1;
		
		private enSerializeExpResult writeExperiment2File(DataOutputStream dataOuputStream, String fileName, String expName, enSerializeExpFrom from )
		{

			try {
				// file header, followed by the experiment name
				dataOuputStream.writeShort(Utils.reverseShort((short) 0));	
				// Every number goes through Utils.reverse* before the big-endian DataOutputStream
				// write. Zero lengths are written unreversed, since zero is the same in either
				// byte order.
				dataOuputStream.writeInt(Utils.reverseInt(2));
				dataOuputStream.writeShort(Utils.reverseShort((short) 4));
				dataOuputStream.writeShort(Utils.reverseShort((short) 1));
				
				byte utf8Bytes[] = expName.getBytes("UTF-8");
				// A string record is a tag, then a total length of 4 plus the byte count, then the
				// byte count, then the bytes. For example, "Exp1" gives 8, then 4, then 4 bytes.
				dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length	
				dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
				dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);
				
				for (int iFolderIndex = 0; iFolderIndex < m_dataManager.getNumDataFolders(); iFolderIndex++)
				{
					CDataFolder currFolder = m_dataManager.getDataFolder(iFolderIndex);		
					String folderName = currFolder.getFolderName();
					// Folders with no name are saved under the default folder name resource, so
					// the name record is never empty.
					if (folderName==null || folderName.length()==0){
						
						folderName = m_mainWindow.getResources().getString(R.string.default_folder_name);
					}
					
					dataOuputStream.writeShort(Utils.reverseShort((short) 11));
					utf8Bytes = folderName.getBytes("UTF-8");				
					dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length	
					dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
					dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);
					
					// Tags followed by a zero length, such as 10, 8, 806, 807, 823 and 816, carry
					// no payload of their own. The records written after them are their content.
					dataOuputStream.writeShort(Utils.reverseShort((short) 10));
					dataOuputStream.writeInt(0);
					
					dataOuputStream.writeShort(Utils.reverseShort((short) 12));
					dataOuputStream.writeInt(Utils.reverseInt(1)); 
					dataOuputStream.writeBoolean(currFolder.m_hasVideo);
					
					dataOuputStream.writeShort(Utils.reverseShort((short) 826));
					dataOuputStream.writeInt(Utils.reverseInt(4)); 
					// The same x-axis plot index is written for every folder, and it stays -1
					// unless it has been set.
					dataOuputStream.writeInt(Utils.reverseInt(m_xAxisPlotIndex));
					
					
					List<CDataBranch> datasources = currFolder.getDataBranches();
					
					for(int iBranchIndex = 0 ; iBranchIndex < datasources.size() ; iBranchIndex++){
						
						// Cancellation is checked only between branches, so a branch that has
						// started is written out completely before the task stops.
						if (isCancelled())
						{
							return enSerializeExpResult.serialize_canceled;
						}

						dataOuputStream.writeShort(Utils.reverseShort((short) 8));
						dataOuputStream.writeInt(0);
						
						CDataBranch dataBranch = datasources.get(iBranchIndex);
						int iNumOfSamples = dataBranch.getNumOfSamples();
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 1009));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getDataOrigen().ordinal()));
						enDataOrigen dataTypeRef = dataBranch.getDataOrigen();
						enDataOrigen dataTypeCur = enDataOrigen.INTERNAL_GPS;
						
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 804));
						dataOuputStream.writeInt(Utils.reverseInt(4));
						dataOuputStream.writeInt(Utils.reverseInt((int)dataBranch.getDefaultUnitPrefix().ordinal()));

						
						dataOuputStream.writeShort(Utils.reverseShort((short) 800));

						utf8Bytes = dataBranch.getBranchName().getBytes("UTF-8");	
						
						dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length	
						dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
						dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);

						
						dataOuputStream.writeShort(Utils.reverseShort((short) 802));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 
						// A missing user sensor id is stored as -1.
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getUserSensorId()!=null ? dataBranch.getUserSensorId().getVal() : -1));
											
						dataOuputStream.writeShort(Utils.reverseShort((short) 811));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 
						
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSensorGlobalLabId()));
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 810));

						utf8Bytes = dataBranch.getUnit().getBytes("UTF-8");	
						
						dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string lenght	
						dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
						dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 812));
						dataOuputStream.writeInt(Utils.reverseInt(1)); 
						dataOuputStream.writeBoolean(dataBranch.m_isLegendRecordEnabled);
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 813));
						dataOuputStream.writeInt(Utils.reverseInt(4));
						dataOuputStream.writeInt(Utils.reverseInt(dataBranch.m_enRate.ordinal()));
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 806));

						dataOuputStream.writeInt(0);

						// This is checked before each large array. On failure, finalize closes the
						// stream and deletes the partial file, and the result becomes the failure
						// value for the calling origin.
						if (!m_mainWindow.isEnoughMemoryRemaining())
						{
							CMainWindow.mHandler.sendEmptyMessage(54);
							
							return finalize(dataOuputStream, fileName, from);
						}						
						
						// X data array
						dataOuputStream.writeShort(Utils.reverseShort((short) 1000));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 		
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples)); 				
					
						dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
						// The payload size is 8 bytes per double, so 250 samples give 2000. The
						// int product overflows above about 268 million samples.
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples*8));	// reserve size required for the items	
						
						for (int j = 0; j< iNumOfSamples; j++ ){
						
							dataOuputStream.writeDouble(Utils.reverseDouble(dataBranch.XArray.get(j) * 1.0));
						} 

						
						dataOuputStream.writeShort(Utils.reverseShort((short) 807));
						dataOuputStream.writeInt(0);
												
						if (!m_mainWindow.isEnoughMemoryRemaining())
						{
							CMainWindow.mHandler.sendEmptyMessage(54);
							return finalize(dataOuputStream, fileName, from);
						}
						
						// Y data array
						dataOuputStream.writeShort(Utils.reverseShort((short) 1000));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 		
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples)); 				
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
						dataOuputStream.writeInt(Utils.reverseInt(iNumOfSamples*8));	// reserve size required for the items	
																										
						for (int j = 0; j< iNumOfSamples; j++ ){
						
							double dataVal = 	dataBranch.YArray.get(j);
							
							dataOuputStream.writeDouble(Utils.reverseDouble(dataVal));
						}		
						
						int startSampleIndex = 0;
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 825));
						dataOuputStream.writeInt(Utils.reverseInt(4)); 								
						startSampleIndex = dataBranch.getStartSampleIndex();
						dataOuputStream.writeInt(Utils.reverseInt(startSampleIndex));
						
						
						
						// Tags 824 and 823 are written only when midpoints exist. A reader must
						// treat their absence as an empty list.
						if (dataBranch.getMidPointsArray().size() > 0){

							dataOuputStream.writeShort(Utils.reverseShort((short) 824));
							dataOuputStream.writeInt(Utils.reverseInt(4));
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointKey()));
							
							dataOuputStream.writeShort(Utils.reverseShort((short) 823));
							dataOuputStream.writeInt(0);
							dataOuputStream.writeShort(Utils.reverseShort((short) 1000)); 
							dataOuputStream.writeInt(Utils.reverseInt(4)); 		
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointsArray().size())); 				
						
							dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
							// Midpoint entries are written as ints, so the size is 4 bytes each,
							// not 8.
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointsArray().size() * 4));
							
							for(int lMidPointsIndex = 0 ; lMidPointsIndex < dataBranch.getMidPointsArray().size() ; lMidPointsIndex++){
								dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getMidPointsArray().get(lMidPointsIndex)));							
							}							
						}		
	
						// Sync keys are written only when the list is non-empty, and tag 815 only
						// when the father key is not -1. When reading, absence means none or -1.
						if (dataBranch.getSyncBranhcKeysArray().size() > 0){
							
							dataOuputStream.writeShort(Utils.reverseShort((short) 816));

							dataOuputStream.writeInt(0);
							dataOuputStream.writeShort(Utils.reverseShort((short) 1000)); 
							dataOuputStream.writeInt(Utils.reverseInt(4)); 		
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSyncBranhcKeysArray().size())); 				
						
							dataOuputStream.writeShort(Utils.reverseShort((short) 1001));
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSyncBranhcKeysArray().size() * 4));
							
							for(int lSyncBranchesIndex = 0 ; lSyncBranchesIndex < dataBranch.getSyncBranhcKeysArray().size() ; lSyncBranchesIndex++){
								dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getSyncBranhcKeysArray().get(lSyncBranchesIndex)));							
							}							
						}
						
						if (dataBranch.getFatherSyncBranchKey()!=-1){
							
							dataOuputStream.writeShort(Utils.reverseShort((short) 815));
							dataOuputStream.writeInt(Utils.reverseInt(4)); 		
							dataOuputStream.writeInt(Utils.reverseInt(dataBranch.getFatherSyncBranchKey()));		
						}												
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 808));
						dataOuputStream.writeInt(Utils.reverseInt(8));
						dataOuputStream.writeDouble(Utils.reverseDouble(dataBranch.getSensorMinVal()));
						
						dataOuputStream.writeShort(Utils.reverseShort((short) 809));
						dataOuputStream.writeInt(Utils.reverseInt(8));
						dataOuputStream.writeDouble(Utils.reverseDouble(dataBranch.getSensorMaxVal()));
					}						
				}							
			} 
			catch (OutOfMemoryError e) {
				// no memory for additional saving 
				CMainWindow.mHandler.sendEmptyMessage(54);
				return finalize(dataOuputStream, fileName, from);
			}
			catch (Exception e) {

				e.printStackTrace();
			}

			try {
				// The notes record is always written last, after every folder, and only then is
				// the stream flushed and closed.
				dataOuputStream.writeShort(Utils.reverseShort((short) 1008));

				byte utf8Bytes[] = m_mainWindow.mNotesView.et_notes.getText().toString().getBytes("UTF-8");
				dataOuputStream.writeInt(Utils.reverseInt(4 + utf8Bytes.length)); // 4 bytes for string length
				dataOuputStream.writeInt(Utils.reverseInt(utf8Bytes.length));
				dataOuputStream.write(utf8Bytes, 0, utf8Bytes.length);

				dataOuputStream.flush();
				dataOuputStream.close();
			} 
			catch (OutOfMemoryError e) {
				CMainWindow.mHandler.sendEmptyMessage(54);
				return finalize(dataOuputStream, fileName, from);
			}
			catch (IOException e) {
				return finalize(dataOuputStream, fileName, from);
			}
						
			return enSerializeExpResult.e_auto_save_completed;
		}

		
		
		/**
		 * This closes the stream, ignoring any close error, and deletes fileName. It then maps the
		 * origin to its _neg result. An unknown origin gives e_unExpected_result.
		 */
		private enSerializeExpResult finalize(DataOutputStream dataOuputStream,String fileName, enSerializeExpFrom from)
		{
			if (dataOuputStream!=null)
			{
				try {
					dataOuputStream.close();
				} catch (IOException e) {
					
				}
			}
			deleteFile(fileName);
			switch(from)
			{
			case e_auto_save:
				return enSerializeExpResult.e_auto_save_failed;
			case e_close_milab_dialog:
				return enSerializeExpResult.e_close_milab_dialog_neg;
			case e_delete_workspace_dialog:
				return enSerializeExpResult.e_delete_workspace_dialog_neg;
			case e_file_override_dialog:
				return enSerializeExpResult.e_file_override_dialog_neg;
			case e_save_data_dialog:
				return enSerializeExpResult.e_save_data_dialog_neg;
			case e_save_icon_click:
				return enSerializeExpResult.e_save_icon_click_neg;
			default:
				return enSerializeExpResult.e_unExpected_result;			
			}
		}

		/**
		 * Any result not listed below counts as success, including e_auto_save_completed and every
		 * _pos value. A new failure value must be added here, or it will be treated as a success.
		 */
		private boolean isSerializeSucceeded(enSerializeExpResult aSerializeExpResult)
		{
			boolean isSucceeded = true;
			
			switch(aSerializeExpResult)
			{
			case e_save_data_dialog_neg:
			case e_close_milab_dialog_neg:
			case e_delete_workspace_dialog_neg:
			case e_file_override_dialog_neg:
			case e_auto_save_failed:
			case e_save_icon_click_neg:
			case e_unExpected_result:
			case serialize_canceled:
				isSucceeded = false;				
				break;
			}
			
			return isSucceeded;
		}

		@Override
		protected void onPostExecute(enSerializeExpResult aSerializeExpResult)
		{
			super.onPostExecute(aSerializeExpResult);
			// This runs for every result, including those that reach the default branch, so each
			// started save is counted down exactly once.
			decreasePendingSaves();
			switch(aSerializeExpResult)			
			{
			case e_close_milab_dialog_pos:				
				m_dataManager.takeSnapShotOfWorkSpace();
				Toast.makeText(CMainWindow.getAppContext(),  m_mainWindow.getResources().getString(R.string.file_saved_successfully), Toast.LENGTH_SHORT).show(); 
				CMainWindow.mHandler.sendEmptyMessage(109);
				break;
			case e_close_milab_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.File_save_failed), Toast.LENGTH_SHORT).show(); 
				CMainWindow.mHandler.sendEmptyMessage(69);				
				break;
			case e_delete_workspace_dialog_pos:
				// When b_isOverwritingNext is set, the workspace is not deleted here. The deletion
				// happens in the e_file_override_dialog_pos branch once the overwrite has
				// finished.
				if (!b_isOverwritingNext)
				{
					m_mainWindow.deleteWorkspace();
					m_mainWindow.clearChosenItemOnArchiveList();
					// The last auto-save file is removed with the workspace, and the name is
					// cleared so the same file is not deleted twice.
					deleteFile(mLastAutoSaveFileName);
					mLastAutoSaveFileName = "";
					CMainWindow.mHandler.sendEmptyMessage(68);
				}
				break;
			case e_delete_workspace_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.File_save_failed) + m_mainWindow.getResources().getString( R.string.dialog_delete_workspace_positive_button), Toast.LENGTH_LONG).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;			
			case e_file_override_dialog_pos:				
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.file_saved_successfully), Toast.LENGTH_SHORT).show();
				// lastSerializeSituation still holds the previous result here, because it is
				// updated only after the switch. So a workspace deletion requested before this
				// overwrite is carried out only now, after the save succeeded.
				if (lastSerializeSituation == enSerializeExpResult.e_delete_workspace_dialog_pos)
				{
					m_mainWindow.deleteWorkspace();
					m_mainWindow.clearChosenItemOnArchiveList();
				}
				m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_finished);
				CMainWindow.mHandler.sendEmptyMessage(68);
				break;
			case e_file_override_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), m_mainWindow.getResources().getString( R.string.File_save_failed), Toast.LENGTH_SHORT).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;	
			case e_save_data_dialog_pos:
				m_mainWindow.homeWin.initArchiveListView();
				m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_finished);
				CDataManager.getInstance(CLogic.this).takeSnapShotOfWorkSpace();
				CMainWindow.mHandler.sendEmptyMessage(68);
				break;
			case e_save_data_dialog_neg:
				Toast.makeText(CMainWindow.getAppContext(), CMainWindow.getAppContext().getResources().getString( R.string.dialog_save_data_toast), Toast.LENGTH_LONG).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;
			case e_save_icon_click_neg:
				Toast.makeText(CMainWindow.getAppContext(), R.string.File_save_failed, Toast.LENGTH_SHORT).show();
				CMainWindow.mHandler.sendEmptyMessage(69);
				break;
			case e_save_icon_click_pos:
			    CDataManager.getInstance(CLogic.this).takeSnapShotOfWorkSpace();					
				m_mainWindow.changeToolBarState(en_toolBarStateChangeReason.e_expSerialized_finished);
				CMainWindow.mHandler.sendEmptyMessage(68);
				break;
			default:
				break;
			}	
			
			lastSerializeSituation = aSerializeExpResult;
		}

		@Override
		protected void onCancelled()	// Asynctask was canceled.
		{
			super.onCancelled();			
		}					
	} // end - class AS_SerializeExperiment

	/**
	 * This holds a converted value together with a flag telling whether it should be added.
	 */
	static class ShouldAddAndVal
	{
		double mConvertedVal = 0.0;
		boolean m_shouldAdd = false;
		
		ShouldAddAndVal(double aConvertedVal, boolean aShouldAdd)
		{
			mConvertedVal = aConvertedVal;
			m_shouldAdd = aShouldAdd;
		}
		
	}
	
	/**
	 * These are immutable interval settings: the time step, its multiplier and the default unit.
	 */
	public static class ExperimentInterval
	{
		public final float TimeInterval;
		final double TimeMultiplier;
		public final short DefaultUnit;
		
		ExperimentInterval(float timeInterval, double timeMultiplier,  short defaultUnit)
		{
			TimeInterval = timeInterval;
			TimeMultiplier = timeMultiplier;
			DefaultUnit = defaultUnit;
		}
	}
	
    class ExperimentDataS
    {
    	SensorData XData = null;
    	SensorData YData = null;
    }
	
    /**
     * This holds the data branch keys for each location quantity, where -1 means the key is not
     * set.
     */
    class LocationData
	{
    	int Key_locationLatitude = -1;
    	int Key_locationLongitued = -1;
    	int Key_locationAltitude = -1;
    	int Key_locationSpeed = -1;
    	int Key_locationBearing = -1;
    	int Key_locationTime = -1;
    	
    	LocationData(int aKey_locationLatitude, int aKey_locationLongitued, int aKey_locationAltitude,
    			int aKey_locationSpeed, int aKey_locationBearing, int aKey_locationTime)
    	{
    		Key_locationLatitude = aKey_locationLatitude;
    		Key_locationLongitued = aKey_locationLongitued;
    		Key_locationAltitude = aKey_locationAltitude;
    		Key_locationSpeed = aKey_locationSpeed;
    		Key_locationBearing = aKey_locationBearing;
    		Key_locationTime = aKey_locationTime;
    	}
    	
    	/**
    	 * This returns null when either the latitude branch or the longitude branch is missing.
    	 */
    	LatLng getLatLngAtSampleIndex(int aIndx)
		{
    		
			CDataBranch aLatitudeBranch = m_dataManager.GetDataBranch(Key_locationLatitude);
			CDataBranch aLongitudeBranch = m_dataManager.GetDataBranch(Key_locationLongitued);
			if(aLatitudeBranch== null|| aLongitudeBranch== null){
				return null;
			}
			if(aLatitudeBranch.getNumOfSamples()<aIndx || aLongitudeBranch.getNumOfSamples()<aIndx){
				return null;
			}
			
			return new LatLng(aLatitudeBranch.YArray.get(aIndx), aLongitudeBranch.YArray.get(aIndx));
		
		}
    	/**
    	 * This returns the branch's own array object, not a copy, so writes to it change the
    	 * branch data.
    	 */
    	float[] getLatitudeValList(){
    		CDataBranch aLatitudeBranch = m_dataManager.GetDataBranch(Key_locationLatitude);
    		if(aLatitudeBranch== null){
    			return null;
    		}
    		return aLatitudeBranch.YArray.m_dataArray;
    	}
    	
    	/**
    	 * This gives the usable count of latitude and longitude pairs. For example, 120 latitudes
    	 * and 118 longitudes give 118. It returns 0 when either branch is missing.
    	 */
    	int getGpsLocationSamplesAmount(){
    		CDataBranch aLatitudeBranch = m_dataManager.GetDataBranch(Key_locationLatitude);
    		if(aLatitudeBranch== null){
    			return 0;
    		}
    		int aLatitudeSamplesAmount= aLatitudeBranch.YArray.getProcessedDataSize();
    		CDataBranch aLongitudeBranch = m_dataManager.GetDataBranch(Key_locationLongitued);
    		if(aLongitudeBranch== null){
    			return 0;
    		}
    		return Math.min(aLatitudeSamplesAmount, aLongitudeBranch.YArray.getProcessedDataSize());
    	}
    	float[] getLongitudeValList(){
    		CDataBranch aLongitudeBranch = m_dataManager.GetDataBranch(Key_locationLongitued);
    		if(aLongitudeBranch== null){
    			return null;
    		}
    		return aLongitudeBranch.YArray.m_dataArray;
    	}
    	
    	/**
    	 * This is true as soon as any one key differs from -1, even if latitude and longitude are
    	 * both unset.
    	 */
    	boolean atListOneLocationKeySet()
    	{
    		return (Key_locationLatitude != -1 ||  Key_locationLongitued != -1 ||
        		    Key_locationAltitude  != -1 || Key_locationSpeed  != -1 ||
        		    Key_locationBearing != -1 || Key_locationTime  != -1);
    	}
	}
}
