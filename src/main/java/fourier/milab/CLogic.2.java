package fourier.milab;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;
import com.albeBex.Utils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class CLogic  {
	ArrayList<ILogger> m_loggers = new ArrayList<ILogger>();
	CDataManager m_dataManager = null;
	private CMainWindow m_mainWindow = null;
    private int mInternalSensorDataPacketSize;
    private boolean b_expStoppedByInternalSensorTimer;
    private int currentSampleCountForInternalSensorTimer;
    private int maxSampleCountForInternalSensorTimer;
    private Timer m_UpdateInternalSensorsTimer = null;
    private int mInternalTimerRate;
    private float currentExp_samplesPerSecond;


        @SuppressWarnings("rawtypes")
        private static class FileTimeStamp implements Comparable {

            @Override
            public int compareTo(Object another) {
                long timeToComp = ((FileTimeStamp)another).mLastModified;
                return mLastModified < timeToComp ? -1 : (mLastModified == timeToComp ? 0:1);     //ASCENDING order
            }

            long mLastModified;
            String mFileName;

            FileTimeStamp(File f) {
                mFileName = f.getName();
                mLastModified = f.lastModified();
            }
        }

        class FileAndFolderName {
        String m_fileName;
        String m_folderName;

        FileAndFolderName(String fileName,String folderName){
            this.m_fileName = fileName;
            this.m_folderName = folderName;
        }
    }

    public static class ExperimentInterval{
                public final float TimeInterval;
                final double TimeMultiplier;
                public final short DefaultUnit;

                ExperimentInterval(float timeInterval,double timeMultiplier,short defaultUnit){
                    this.TimeInterval = timeInterval;
                    this.TimeMultiplier = timeMultiplier;
                    this.DefaultUnit = defaultUnit;
                }
    }

    AS_DeserializeExperiment as_deserializeExperiment;
    void deserializeExternalExperiment(String fileName){
        if(as_deserializeExperiment != null)
            as_deserializeExperiment.cancel(true);
        as_deserializeExperiment = new AS_DeserializeExperiment(new FileAndFolderName(fileName,CDataManager.filesAttachmentsFolderPath));
        as_deserializeExperiment.execute();
    }
    void cancelDeserializeExperiment(){
        if(!as_deserializeExperiment.cancel(true)) {
            Toast.makeText(CMainWindow.getAppContext(),R.string.dialog_open_archive_cancellation_late_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        m_mainWindow.homeWin.getArchiveAdapter().openArchiveItemCanceled();
    }
    void saveInputStreamToFile(InputStream stream,String fileName){
        fileName += ".mib";
        FileOutputStream fos = null;
        if(checkThatSdCardOk(true, true))
            fos = createFileOnAttachmentsFolder(fileName);
        else // save the file in internal memory - no SD card available
            try{
                fos = m_mainWindow.openFileOutput(fileName, Context.MODE_PRIVATE);
            }
            catch(FileNotFoundException e){
                ;
            }

        if(fos != null) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            byte[] data = new byte[1024];
            int count;
            try {
                while ((count = stream.read(data)) != -1)
                    bos.write(data, 0, count);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    static void deleteFile(String fileToDelete){
        boolean sdCardExist = checkThatSdCardOk(true, true);
        if(fileToDelete != null && fileToDelete.length() > 0){
            if(sdCardExist)
                deleteExternalFile(CDataManager.filesExternallFolderPath + fileToDelete);
            else
                deleteInternalFile(fileToDelete);
        }
    }

    private int getNextSecondaryPlotColor(){ return CMiLabDef.getNextSecondaryPlotColor(); }
	static float getMinFromFloatArray(float[] floatArray, int size) {
		float min = 0;
		
		if (floatArray.length < size)
			return min;
		min = floatArray[0];
		for (int i = 0; i < size; i++) {
			if (floatArray[i] < min) {
				min = floatArray[i];
			}
		}
		return min;
	}

	static float getMaxFromFloatArray(float[] floatArray, int size) {
		float max = 0;
		
		if (floatArray.length < size)
			return max;
		max = floatArray[0];
		for (int i = 0; i < size; i++) {
			if (floatArray[i] > max) {
				max = floatArray[i];
			}
		}
		return max;
	}

	private void copySimilarValsToFuctionBranch(CDataBranch branch, CDataBranch functionBranch) {
		functionBranch.m_experimentTime = branch.m_experimentTime;
		functionBranch.m_enRate = branch.m_enRate;
		
		functionBranch.setDefaultUnitPrefix(branch.getBaseUnitPrefix(), branch.getBaseUnitPrefixVal(),
											branch.getDefaultUnitPrefix(), branch.getDefaultUnitPrefixVal());
		functionBranch.DisplayedOnGraph = branch.DisplayedOnGraph;
		functionBranch.setUnit(branch.getUnit());
		functionBranch.m_dataManager = branch.m_dataManager;
		functionBranch.setFatherSyncBranchKey(branch.getBranchKey());
		functionBranch.setSensorMinVal(branch.getSensorMinVal());
		functionBranch.setSensorMaxVal(branch.getSensorMinVal());
		
	}

	CDataFolder getCurrentDataFolder(){
		if(m_dataManager.getNumDataFolders()>0)
			return m_dataManager.getCurrentDataFolder();
		return null;
	}
	private CDataFolder getPreviousDataFolder(){
		if(m_dataManager.getNumDataFolders()>1)
			return m_dataManager.getPreviousDataFolder();
		return null;
	}

	public static String replaceAllOccurencesOfChars(String baseValue, String charsToReplace, String replacementChar){
		String replacedVal = baseValue;
		for(int i = 0 ; i<charsToReplace.length(); i++ )
			replacedVal = replacedVal.replaceAll(Character.toString(charsToReplace.charAt(i)), replacementChar);
		return replacedVal;
	}

	private static String replaceAllOccurencesOfChars(String baseValue, byte[] charsToReplace, String replacementChar){
		String replacedVal = baseValue;
		String charsToReplaceStr = new String(charsToReplace);
		for(int i = 0 ; i<charsToReplaceStr.length(); i++ )
			replacedVal = replacedVal.replace(Character.toString(charsToReplaceStr.charAt(i)), replacementChar);
		return replacedVal;
	}

	private static boolean checkThatSdCardOk(boolean checkWriteAbility, boolean checkReadAbility){
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(!sdCardExist) // simple case when SD card does not exist - we can return
			return false;
		else { // media is available, we are just checking if it can be used for read/write operation
			File sdCardLocation = Environment.getExternalStorageDirectory(); // check the general security settings for read/write availability
			if(checkWriteAbility) return sdCardLocation.canWrite();
			else
			if(checkReadAbility) return sdCardLocation.canRead();
			else return true;
		}
	}

	static boolean renameFile(String oldFileName, String newFileName){
		File oldFile = getExperimentFileObject(oldFileName);
		File newFile = getExperimentFileObject(newFileName);
		if(oldFile == null || newFile == null)
			return false;
		File sdCardFolder = oldFile.getParentFile();
		if(sdCardFolder != null && sdCardFolder.exists() && oldFile.exists())
		{   if( oldFile.renameTo( newFile ) )
				if(newFile.exists())
				{oldFile.delete();
				if(!oldFile.exists())
					return true;}
		}
		return false;
	}

	private static File getExperimentFileObject(String fileName){
		File sdCardFolder;
		try{
			sdCardFolder = new File(CDataManager.filesExternallFolderPath);
			if(sdCardFolder.exists()){
				File newFile = new File(sdCardFolder + File.separator, fileName);
				return newFile;
			}
		}
		catch(Exception ex){
		}
		return null;
	}
	private FileOutputStream createFileOnSdCard(String fileName){
		File newFile = getExperimentFileObject(fileName);
		if(newFile == null)
			return null;
		FileOutputStream fos;
	    try {
		     fos = new FileOutputStream(newFile, false /*appending? no*/);
		     return fos;
	    } catch(Exception ex){
	    	;
	    }
	    return null;
	}
	private FileOutputStream createFileOnAttachmentsFolder(String fileName){
		File attachmentsFolder;
		try{
			attachmentsFolder = new File(CDataManager.filesAttachmentsFolderPath);
			if(attachmentsFolder.exists()){
				File newFile = new File(attachmentsFolder + File.separator, fileName);
				FileOutputStream fos = new FileOutputStream(newFile, false);
				return fos;
			}
		}
		catch(Exception ex){
		}
		return null;
	}
	private boolean isFileAlreadyExist(String fileName){
		try {
            File newFile = new File(CDataManager.filesExternallFolderPath, fileName);
            return newFile.exists();

	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	return false;
		}
	}
	File getFileFromSdCard(String fileName){
		try {
            File newFile = new File(CDataManager.filesExternallFolderPath, fileName);
            return newFile;

	    } catch(Exception ex){
	    	ex.printStackTrace();
	    	return null;
		}
	}
    public File getFileFromBluetoothFolder(String fileName){
        return new File(CDataManager.filesAttachmentsFolderPath, fileName);
    }
	private FileInputStream getFileInputStream(String filesFolderPath, String fileName){
	    try {
			File datafolderFile = new File(filesFolderPath, fileName);
		    FileInputStream fin = new FileInputStream(datafolderFile);
		    return fin;
		} catch(Exception ex){
		}
		return null;
	}


	static String[] getMilab_dataFileNamesFromSd(){
	  String[] milab_dataFileNamesFromSd = null;
	  File dataFolderFileList = new File(CDataManager.filesExternallFolderPath);
	  File[] filesList = dataFolderFileList.listFiles();
	  if(filesList != null && filesList.length > 0)
	  {
		  milab_dataFileNamesFromSd = new String[filesList.length];
          FileTimeStamp[] fileNamesWithTimestamps = new FileTimeStamp[filesList.length];
		  for(int i = 0;i< filesList.length;i++)
			 fileNamesWithTimestamps[i] = new FileTimeStamp(filesList[i]);
		  Arrays.sort(fileNamesWithTimestamps);		//ASCENDING order
          for(int i =0;i<filesList.length;i++)
              milab_dataFileNamesFromSd[i] = fileNamesWithTimestamps[i].mFileName;
	  }
	  return milab_dataFileNamesFromSd;
	}

	String[] getMilabFilesFromInternalMemory(){
		return  this.m_mainWindow.getApplicationContext().fileList();
	}

	static String removeExtension(String filePathOrFileName){
		int i=0;
		for( i = filePathOrFileName.length()-1; (i>0) && (filePathOrFileName.charAt(i) != '.') ; i--){}
		 if(i > 0)
			return (filePathOrFileName.substring(0, i)); 
		 return filePathOrFileName;
	}
	static String getExtension(String filePathOrFileName){
		int i=0;
		for( i = filePathOrFileName.length()-1; i>0  ; i--)
			if(filePathOrFileName.charAt(i) == '.')
				break;
		 if(i > 0)
            return (filePathOrFileName.substring(i, filePathOrFileName.length())); //last dot is part of the extension requested!!
		 return null;
	}

	static String getDisplayNameFromMilabFile(InputStream stream){
        ObjectInputStream objInputStream = null;
        DataInputStream dis = null;
        short modelExpFpecifier = -1; //if it stays -1 the stream is not read as a model experiments file
        //Display name retrieval of mib files is supported in milab model files and in older data files
        try {
            objInputStream = new ObjectInputStream(stream) {
                // the display name is stored as a String, which is read without resolving any class
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException(desc.getName(), "class not expected in display name field");
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("proxy class not expected in display name field");
                }
            };
            modelExpFpecifier = objInputStream.readShort(); //model experiments!!
        } catch(IOException ex){
            ex.printStackTrace();
        }
        if(modelExpFpecifier == 0) //meaning: model experiments file. Supported display name retrieval for those model files
        {
            try {
                objInputStream.readShort(); //experiment type
                if(objInputStream.readShort() != 0x0001 /*DISPLAY_NAME*/)
                    return null;
                return (String) objInputStream.readObject();
            } catch(Exception ex){
                ex.printStackTrace();
            }
            finally {
                try {
                    objInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            int param = 1; //DISPLAY_NAME

            try {
                dis = new DataInputStream(stream);
                byte[] blockbuf;

                Utils.reverseInt(dis.readInt());// CIRCLE_TITLE_LENGTH
                dis.readShort();
                while(dis.available() > 0)
                {
                    int field_param = Utils.reverseShort(dis.readShort());
                    int size = Utils.reverseInt(dis.readInt());
                    if(field_param == param)
                    {
                        int field_length = Utils.reverseInt(dis.readInt());
                        blockbuf = new byte[field_length];
                        dis.readFully(blockbuf, 0, field_length);
                        return new String(blockbuf,"UTF-8");
                    }
                    else if (size > 0) // skip any field that is not the display name
                        dis.skip(size);
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
                return null;
            }
            finally {
                if(dis != null)
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }
        return null;
    }

	static String getDisplayNameFromMilabFile(String zeroVersionMilabFileName){
		DataInputStream dis = null;
		FileInputStream fis = null;
        try{
            fis = new FileInputStream(zeroVersionMilabFileName);
        } catch(FileNotFoundException fnf){
            fnf.printStackTrace();
            return null;
        }
        int field_param;
        int size;
        String displayName = null;
        byte[] blockbuf;
        try {
            try{
                dis = new DataInputStream(fis);
            } catch(OutOfMemoryError out){
                out.printStackTrace();
                return null;
            }
            try{
                while(displayName == null && dis.available() > 0)
                {
                    field_param = Utils.reverseShort(dis.readShort());
                    size = Utils.reverseInt(dis.readInt());
                    if(dis.available() < size)
                        break;
                    if( field_param == 1 ) // 1 is the display_name
                    {
                        int field_length = Utils.reverseInt(dis.readInt());
                        blockbuf = new byte[field_length];
                        dis.readFully(blockbuf, 0, field_length);
                        displayName = new String(blockbuf,"UTF-8");
                    }
                    else
                        dis.skipBytes(size);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            return displayName;
        }
        finally{
            if(dis != null)
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if(fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
	}

	boolean disconnectFromLogger(int displayedLoggerIndex){
		if(m_loggers.size()<=displayedLoggerIndex)
			return true;
		return (m_loggers.get(displayedLoggerIndex).disconnect());
	}

	static boolean isLocationKey(CDataFolder folder, int branchKey){
        return folder != null && (folder.getLocationData() != null) &&
                ( (folder.getLocationData().Key_locationAltitude == branchKey)
                        ||(folder.getLocationData().Key_locationBearing == branchKey)
                        ||(folder.getLocationData().Key_locationLatitude == branchKey)
                        ||(folder.getLocationData().Key_locationLongitued == branchKey)
                        ||(folder.getLocationData().Key_locationSpeed == branchKey)
                        ||(folder.getLocationData().Key_locationTime == branchKey)
          );
	}

    static boolean deleteInternalFile(String fileName){
        Context context = CMainWindow.getAppContext();
        return context.deleteFile(fileName);
    }

    private static boolean deleteExternalFile(String fileName){
        try {
            File fi = new File(fileName);
            if (!fi.exists())
                return false;
            fi.delete();
            return !fi.exists(); // file should not exist at this point - return TRUE
        } catch(Exception ex){return false; }
    }

    static boolean deleteInternalExperimentFiles(String fileNameSubstr){
        boolean fileDeleted = false;
        Context context = CMainWindow.getAppContext();
        File folder = context.getFilesDir();
        File [] filesInDirectoryList = folder.listFiles();
        for (File fileInDir:filesInDirectoryList){
            if(fileInDir.getName().contains(fileNameSubstr))
                fileDeleted = deleteInternalFile(fileInDir.getName()); // Context.deleteFile expects a bare file name
        }
        return fileDeleted;
    }

    static boolean deleteExternalExperimentFiles(String filesPath,String fileNameSubstr){
        boolean fileDeleted = false;
        File folder = new File(filesPath);
        File [] filesInDirectoryList = folder.listFiles();
        for (File fileInDir:filesInDirectoryList){
            if(fileInDir.getName().contains(fileNameSubstr))
                fileDeleted = deleteExternalFile(filesPath+fileInDir.getName());
        }
        return fileDeleted;
    }

    static boolean checkIfThereIsMiLabFile(String filesPath,String fileNameSubstr){
        File folder = new File(filesPath);
        File [] filesInDirectoryList = folder.listFiles();
        for (File fileInDir:filesInDirectoryList){
            if(fileInDir.getName().contains(fileNameSubstr)  && fileInDir.getName().endsWith(".mib"))
                return true; // found one !
        }
        return false;
    }


    private void startInternalSensorsTimer(ExperimentInterval expIntProp)
    {
        /*Timer to bring data to logger from internal sensors.*/

        mInternalTimerRate = (int)Math.max(10.0f, 1000.0f / currentExp_samplesPerSecond);

        //Get the milab measuring speed - and according to that calculate the sensor's data packet size
        mInternalSensorDataPacketSize = (int)(1.0f/(expIntProp.TimeInterval*1000.0f)*mInternalTimerRate);

        b_expStoppedByInternalSensorTimer = false;
        currentSampleCountForInternalSensorTimer = 0;
        maxSampleCountForInternalSensorTimer = m_mainWindow.numOfSamplesOfCurrentSetup();

        if(m_UpdateInternalSensorsTimer == null) {
            m_UpdateInternalSensorsTimer = new Timer();
            if (CLogic.getInstance().getMainWindow().m_startOfExp == 0)
                CLogic.getInstance().getMainWindow().m_startOfExp = System.currentTimeMillis();
            m_UpdateInternalSensorsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!b_expStoppedByInternalSensorTimer)
                        /* We are reading data from NON time Sensor (like accelerometer seneosors) */
                        UpdateNewData(false, mInternalSensorDataPacketSize);
                }
            }, 0, mInternalTimerRate);
        }
    }
    void stopInternalSensorsTimer(){
        if(m_UpdateInternalSensorsTimer != null) {
            m_UpdateInternalSensorsTimer.cancel();
            m_UpdateInternalSensorsTimer = null;
        }
    }

    void deleteAllBranchesAndFolders(boolean makeBackup){
        deleteAutoSavedFile();
        CDataManager dataManager = CDataManager.getInstance(this);
        if(makeBackup)
            dataManager.makeBackupOfData();
        else
            dataManager.clearBackupData();
        dataManager.deleteAllData();
    }

    void resetLastDataIndexOnArrayOnAllBranchesToMatchTimePassedOnMediaPlayer(float mediaPlayerPos){
        for(CDataBranch branch : getCurrentDataFolder().getDataBranches()){
            int matchingIndex = m_mainWindow.GetGraphWindow().findMatchingXIndexToMediaPlayerPos(mediaPlayerPos);
            branch.XArray.setLastDataIndexOnArray(matchingIndex);
            branch.YArray.setLastDataIndexOnArray(matchingIndex);
        }
    }

    void resetLastDataIndexOnArrayOnAllBranchesToGivenIndex(int index){
        for(CDataBranch branch : getCurrentDataFolder().getDataBranches()){
            branch.XArray.setLastDataIndexOnArray(index);
            branch.YArray.setLastDataIndexOnArray(index);
        }
    }
}
