package fourier.milab;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.albeBex.Utils;
import fourier.milab.CMainWindow.enSerializeExpFrom;
import fourier.milab.CMainWindow.enSerializeExpResult;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CLogic {
    CDataManager m_dataManager = null;
    
    private CMainWindow m_mainWindow = null;
    private String mLastAutoSaveFileName;

    /**
     * Selects which array the next length and data tags apply to. It is set by the array-type
     * marker tags.
     */
    private enum ArrayTypesEnum {
        None,
        X,
        Y,
        MidPoints,
        SyncedData
    }

    class FileAndFolderName{
        String m_fileName;
        String m_folderName;

        FileAndFolderName(String  fileName, String  folderName) {
            m_fileName = fileName;
            m_folderName = folderName;
        }
    }

    enum enDeserializeResult{
        deserialize_succseeded,
        deserialize_succseeded_temp_experiment,
        deserialize_failed,
        deserialize_canceled
    };

    class AS_DeserializeExperiment extends AsyncTask<Void, Void, enDeserializeResult>{
        private String notesText = "";
        private CDataFolder currFolder;
        /**
         * Reads the tagged version-4 layout: per record, a tag id, a size, then a payload whose
         * shape depends on the tag. Returns failed on a bad length or any exception. This method
         * only returns succeeded or failed.
         */
        private enDeserializeResult DeserializeFileVersion_4(String filename, DataInputStream dataInputStream, boolean isSdCard){
            
            enDeserializeResult deserializeResult = enDeserializeResult.deserialize_failed;

            int curTagId_IDF;
            int curTagSize;
            byte[] buffer;
            final int IDF_FILE_DISPLAY_NAME = 1;
            final int IDF_DATASET_DATAARRAY_Y = 807;
            final int IDF_DATASET_FATHER_SYNC = 815;

            boolean isLocationFlagOn = false;
            double dVal = 0;
            // Six branch keys for the folder's location data, in the order of sub-fields 1002 to
            // 1007. -1 means not set.
            int[] locationKeys = {-1, -1, -1, -1, -1, -1};
            ArrayTypesEnum currAryTypeEnm = ArrayTypesEnum.None;

            try{
                CDataBranch newDataBranch = null;
                final int IDF_DATASET_DATAARRAY_X = 806;
                final int IDF_DATASET_NAME = 800;
                final int IDF_DATASET_SENSOR_TYPE = 802;
                final int IDF_DATASET_UNIT_NAME = 810;
                final int IDF_DATASET_MIN_VAL = 808;
                final int IDF_DATASET_MAX_VAL = 809;
                final int IDF_DATASET_GLOBAL_LAB_ID = 811;
                final int IDF_DATASET = 8;
                final int IDF_DATAARRAY_DATA = 1000;
                final int IDF_DATAFOLDER = 10;
                final int IDF_DATAFOLDER_MILAB = 11;
                final int IDF_DATAFOLDER_MILAB_HAS_VIDEO = 12;
                final int IDF_DATASET_DATAARRAY_LENGTH = 1001;
                final int IDF_MILAB_DATASET_RATE_CODE = 813;
                final int IDF_DATASET_Legend_RECORD_ENABLED = 812;
                final int IDF_DATASET_DATAARRAY_MIDPOINT = 823;
                final int IDF_DATASET_DATAARRAY_MIDPOINT_KEY = 824;
                final int IDF_DATASET_DATAARRAY_SYNCED_DATA = 816;
                final int IDF_X_AXIS_PLOT_INDEX = 826;

                final int IDF_DATASET_START_INDEX = 825;
                final int IDF_DATASET_UNIT = 804;
                final int IDF_NOTES_TEXT = 1008;
                final  int IDF_DATA_ORIGEN = 1009;
                final  int IDF_LOCATION_DATA = 1010;

                // Holds one 8-byte double read from the stream.
                byte[] floatBuf = new byte[8];

                // each record is a byte-reversed tag id (short) followed by its byte-reversed size (int)
                while(dataInputStream.available() > 0){
                    curTagId_IDF = Utils.reverseShort(dataInputStream.readShort());
                    curTagSize = Utils.reverseInt(dataInputStream.readInt());

                    // Only the default branch uses curTagSize to skip. Known tags read their
                    // payload by their own fixed layout, so this check only stops a header from
                    // claiming more bytes than remain.
                    if(dataInputStream.available() < curTagSize){
                        return enDeserializeResult.deserialize_failed;
                    }
                    switch(curTagId_IDF){
                        case IDF_DATAFOLDER:
                            if(currFolder == null) {
                                currFolder = new CDataFolder(m_dataManager, m_mainWindow.getResources().getString(R.string.default_folder_name), true);
                                m_dataManager.addDataFolder(currFolder);
                            }

                            break;

                        // Pending location keys belong to the folder being closed, so they are
                        // flushed before currFolder is replaced.
                        case IDF_DATAFOLDER_MILAB:
                            Log.d("___MIB___", "IDF_DATAFOLDER_MILAB");
                            if(currFolder != null){
                                if(isLocationFlagOn) {
                                    currFolder.createLocationData(locationKeys[0], locationKeys[1], locationKeys[2], locationKeys[3], locationKeys[4], locationKeys[5]);
                                    Arrays.fill(locationKeys, -1);
                                    isLocationFlagOn = false;
                                }
                            }
                            dVal = dataInputStream.readInt();
                            dVal = Utils.reverseInt((int) dVal);
                            // dVal holds the byte length of the folder name. Negative or larger
                            // than the remaining data fails the load before the buffer is
                            // allocated.
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            // This folder is not added to the manager here. Only a following
                            // IDF_DATAFOLDER_MILAB_HAS_VIDEO tag adds it.
                            currFolder = new CDataFolder(m_dataManager, new String(buffer, "UTF-8"), true);

                            break;

                        case IDF_DATAFOLDER_MILAB_HAS_VIDEO:
                            Log.d("___MIB___", "IDF_DATAFOLDER_MILAB_HAS_VIDEO");
                            // Needs a folder from an earlier folder tag. Otherwise this throws and
                            // the load fails.
                            currFolder.m_hasVideo = dataInputStream.readBoolean();

                            m_dataManager.addDataFolder(currFolder);

                            break;

                        // Dataset, folder and array-type tags consume no payload bytes. Their
                        // contents are parsed as the tags that follow, so the parse is flat and
                        // depends on tag order.
                        case IDF_DATASET:
                            Log.d("___MIB___", "IDF_DATASET");
                            // Each dataset takes the next key from the shared manager counter.
                            // Every later dataset tag writes into this branch until the next
                            // IDF_DATASET, and such tags arriving before any dataset throw and
                            // fail the load.
                            newDataBranch = new CDataBranch(++CDataManager.getInstance(CLogic.this.m_mainWindow.m_logic).lastKey, m_dataManager, currFolder, CMiLabDef.enDataOrigen.UNKNOWN, false);

                            break;

                        // Must follow an array-type tag, which decides whether this allocates X/Y
                        // storage or clears the midpoint or sync list. With type None the value is
                        // read and dropped. The bound compares an element count with remaining
                        // bytes, so it is looser than the real byte need (8 per X/Y value, 4 per
                        // int).
                        case IDF_DATASET_DATAARRAY_LENGTH:
                            Log.d("___MIB___", "IDF_DATAARRAY_LENGTH");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            switch (currAryTypeEnm){
                                case X:
                                    newDataBranch.XArray = new SensorData((int)dVal);
                                    break;
                                case Y:
                                    newDataBranch.YArray = new SensorData((int)dVal);
                                    break;
                                case MidPoints:
                                    newDataBranch.getMidPointsArray().clear();
                                    break;
                                case SyncedData:
                                    newDataBranch.getSyncBranhcKeysArray().clear();
                                    break;
                            }
                            break;

                        case IDF_DATASET_NAME:
                            Log.d("___MIB___", "IDF_DATASET_NAME");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            newDataBranch.setBranchName(new String(buffer, "UTF-8"), -1);

                            break;

                        case IDF_DATASET_SENSOR_TYPE:
                            Log.d("___MIB___", "IDF_DATASET_SENSOR_TYPE");
                            newDataBranch.setUserSensorId(EnumSensors.toEnum(Utils.reverseInt(dataInputStream.readInt())));

                            break;

                        case IDF_DATASET_GLOBAL_LAB_ID:
                            Log.d("___MIB___", "IDF_DATASET_GLOBAL_LAB_ID");
                            newDataBranch.setSensorGlobalLabId(Utils.reverseInt(dataInputStream.readInt()));
                            break;

                        case IDF_FILE_DISPLAY_NAME:
                            Log.d("___MIB___", "IDF_FILE_DISPLAY_NAME");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            // The display name is read only so the stream stays aligned with the
                            // next tag header. Its value is not stored.
                            dataInputStream.readFully(buffer, 0, (int)dVal);

                            break;

                        case IDF_DATASET_DATAARRAY_X:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_X");
                            currAryTypeEnm = ArrayTypesEnum.X;

                            break;

                        case IDF_DATASET_DATAARRAY_Y:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_Y");
                            currAryTypeEnm = ArrayTypesEnum.Y;

                            break;

                        // The count for X and Y comes from the array built by the last length tag.
                        // For MidPoints and SyncedData it reuses dVal as that length tag left it,
                        // so any tag that writes dVal in between (name, unit, notes, a folder
                        // name) changes how many ints are read.
                        case IDF_DATAARRAY_DATA:
                            Log.d("___MIB___", "IDF_DATAARRAY_DATA");
                            switch (currAryTypeEnm){
                                case X:
                                    dVal = newDataBranch.XArray.getSize();

                                    // Each value is an 8-byte little-endian double narrowed to
                                    // float, so precision beyond float is lost. Three values need
                                    // 24 payload bytes.
                                    for(int i = 0 ; i < dVal ; ++i){
                                        dataInputStream.readFully(floatBuf, 0, 8);
                                        newDataBranch.XArray.add_updateMinMax((float)(ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble() / 1.0));
                                    }
                                    break;
                                case Y:
                                    dVal = newDataBranch.YArray.getSize();
                                    for(int i = 0 ; i < dVal ; ++i){
                                        dataInputStream.readFully(floatBuf, 0, 8);
                                        newDataBranch.YArray.add_updateMinMax((float)ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble());
                                    }
                                    break;

                                case MidPoints:
                                    for(int i = 0 ; i < dVal ; ++i) {
                                        newDataBranch.addMidPointValue(Utils.reverseInt(dataInputStream.readInt()));
                                    }
                                    break;

                                case SyncedData:
                                    for(int i = 0 ; i < dVal ; ++i) {
                                        newDataBranch.addSyncBranhcKeyValue(Utils.reverseInt(dataInputStream.readInt()));
                                    }
                                    break;
                            }
                            break;

                        case IDF_DATASET_DATAARRAY_MIDPOINT:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_MIDPOINT");
                            currAryTypeEnm = ArrayTypesEnum.MidPoints;

                            break;

                        case IDF_DATASET_DATAARRAY_MIDPOINT_KEY:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_MIDPOINT_KEY");
                            newDataBranch.setMidPointKey(Utils.reverseInt(dataInputStream.readInt()));

                            break;

                        case IDF_DATASET_Legend_RECORD_ENABLED:
                            Log.d("___MIB___", "IDF_DATASET_Legend_RECORD_ENABLED");
                            newDataBranch.m_isLegendRecordEnabled = dataInputStream.readBoolean();

                            break;

                        case IDF_DATASET_DATAARRAY_SYNCED_DATA:
                            Log.d("___MIB___", "IDF_DATASET_DATAARRAY_SYNCED_DATA");
                            currAryTypeEnm = ArrayTypesEnum.SyncedData;

                            break;

                        case IDF_DATASET_FATHER_SYNC:
                            Log.d("___MIB___", "IDF_DATASET_FATHER_SYNC");
                            newDataBranch.setFatherSyncBranchKey(Utils.reverseInt(dataInputStream.readInt()));

                            break;

                        case IDF_DATASET_MIN_VAL:
                            Log.d("___MIB___", "IDF_DATASET_MIN_VAL");
                            dataInputStream.readFully(floatBuf, 0, 8);
                            newDataBranch.setSensorMinVal((float) ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble());

                            break;

                        case IDF_DATASET_MAX_VAL:
                            Log.d("___MIB___", "IDF_DATASET_MAX_VAL");
                            dataInputStream.readFully(floatBuf, 0, 8);
                            newDataBranch.setSensorMaxVal((float) ByteBuffer.wrap(floatBuf).order(ByteOrder.LITTLE_ENDIAN).getDouble());

                            break;

                        case IDF_DATASET_UNIT_NAME:
                            Log.d("___MIB___", "IDF_DATASET_UNIT_NAME");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            newDataBranch.setUnit(new String(buffer, "UTF-8"));

                            break;

                        case IDF_MILAB_DATASET_RATE_CODE:
                            Log.d("___MIB___", "IDF_MILAB_DATASET_RATE_CODE");
                           // The stored int is used directly as an enum ordinal. An out-of-range
                           // code throws, and the load fails through the catch below.
                           newDataBranch.m_enRate = EnumExperimentRate.values()[Utils.reverseInt(dataInputStream.readInt())];

                            break;

                        case IDF_NOTES_TEXT:
                            Log.d("___MIB___", "IDF_NOTES_TEXT");
                            dVal = Utils.reverseInt(dataInputStream.readInt()) ;
                            if(dVal < 0 || dVal > dataInputStream.available()){
                                return enDeserializeResult.deserialize_failed;
                            }
                            buffer = new byte[(int)dVal];
                            dataInputStream.readFully(buffer, 0, (int)dVal);
                            notesText = new String(buffer, "UTF-8");

                            break;

                        case IDF_DATA_ORIGEN:
                            Log.d("___MIB___", "IDF_DATA_ORIGEN");
                            // Same ordinal lookup as the rate code: an unknown origin value fails
                            // the whole load.
                            CMiLabDef.enDataOrigen dataOrigen = CMiLabDef.enDataOrigen.values()[Utils.reverseInt(dataInputStream.readInt())];

                            newDataBranch.setDataOrigen(dataOrigen);
                            dataOrigen.ordinal();
                            break;

                        case IDF_LOCATION_DATA:
                            Log.d("___MIB___", "IDF_LOCATION_DATA");
                            // The sub-field picks which of the six location slots takes the
                            // current branch key. Only 1002 and 1003 mark location data as
                            // present; 1004 to 1007 just fill slots.
                            int dataLocField = dataInputStream.readShort();
                            dataLocField = Utils.reverseShort((short)dataLocField);
                            switch (dataLocField){
                                case 1002:
                                    locationKeys[0] = newDataBranch.m_key;
                                    isLocationFlagOn = true;
                                    break;
                                case 1003:
                                    locationKeys[1] = newDataBranch.m_key;
                                    isLocationFlagOn = true;
                                    break;
                                case 1004:
                                    locationKeys[2] = newDataBranch.m_key;
                                    break;
                                case 1005:
                                    locationKeys[3] = newDataBranch.m_key;
                                    break;
                                case 1006:
                                    locationKeys[4] = newDataBranch.m_key;
                                    break;
                                case 1007:
                                    locationKeys[5] = newDataBranch.m_key;
                                    break;
                                default:
                                    break;

                            }
                            break;

                        case IDF_X_AXIS_PLOT_INDEX:
                            Log.d("___MIB___", "IDF_X_AXIS_PLOT_INDEX");
                            currFolder.setSelectedXAxisPlotIndex((int)Utils.reverseInt(dataInputStream.readInt()));
                            break;

                        case IDF_DATASET_START_INDEX:
                            Log.d("___MIB___", "IDF_DATASET_START_INDEX");
                            newDataBranch.setStartSampleIndex(Utils.reverseInt(dataInputStream.readInt()));
                            break;

                        case IDF_DATASET_UNIT:
                            Log.d("___MIB___", "IDF_DATASET_UNIT");
                            int defUnit = Utils.reverseInt(dataInputStream.readInt());
                            // defUnit indexes enUnitState by ordinal. An out-of-range value throws
                            // and fails the load.
                            newDataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.values()[defUnit],
                                    CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[defUnit]),
                                    CMiLabDef.enUnitState.values()[defUnit],
                                    CMiLabDef.getenUnitStateVal(CMiLabDef.enUnitState.values()[defUnit]));
                            break;

                        default:
                            // Unknown tags are skipped by their declared size, so the stream stays
                            // aligned on the next header.
                            dataInputStream.skipBytes(curTagSize) ;

                            break;
                    }

                }

                // Location data from the last folder has no later folder tag to flush it, so it is
                // written here. Slots never seen stay -1.
                if(currFolder != null){
                    if(isLocationFlagOn) {
                        currFolder.createLocationData(locationKeys[0], locationKeys[1], locationKeys[2], locationKeys[3], locationKeys[4], locationKeys[5]);
                        isLocationFlagOn = false;
                    }
                }

                deserializeResult = enDeserializeResult.deserialize_succseeded;
            }
            catch (Exception e) {
                e.printStackTrace();
                deserializeResult = enDeserializeResult.deserialize_failed;
            }

            return deserializeResult;
        }
    }

    class AS_SerializeExperiment extends AsyncTask<enSerializeExpFrom, Void, enSerializeExpResult>{
        int m_xAxisPlotIndex = -1;
        String mLastClickedExpName;
        boolean b_isOverwritingNext = false;

        AS_SerializeExperiment(int xAxisPlotIndex){
            m_xAxisPlotIndex = xAxisPlotIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Read on the UI thread before doInBackground starts, so the background save compares
            // against the item clicked at launch.
            mLastClickedExpName = m_mainWindow.homeWin.getArchiveAdapter().getLastClickedExpName();
        }

        /**
         * Asks the main window handler (message 14) to add the saved file to the archive list,
         * with the storage flag.
         */
        private void addNewExperimentFileName2ArchiveList(String expName, boolean isInSd){
            Message msg = Message.obtain();
            Bundle msgData = new Bundle();

            msgData.putString("file_name", expName);
            msgData.putBoolean("isOnSd", isInSd);

            msg.what = 14;
            msg.setData(msgData);
            CMainWindow.mHandler.sendMessage(msg);
        }

        @Override
        protected enSerializeExpResult doInBackground(enSerializeExpFrom ... params) {

            enSerializeExpResult ret = enSerializeExpResult.e_unExpected_result;
            enSerializeExpFrom serializeExpFrom = params[0];
            // Decides whether auto-save files go to the SD card or to app-private storage.
            boolean hasSdCard = checkThatSdCardOk(true, true);
            String expName = m_mainWindow.getExperimentNameEditTextStr();

            // An empty name field falls back to the default name resource. The auto-save branch
            // repeats this for its own name.
            if(null == expName || expName.length() == 0){
                expName = m_mainWindow.getResources().getString(R.string.file_name_excluded);
            }

            switch (serializeExpFrom) {
                case e_file_override_dialog:
                {
                    if(renameFile(mLastAutoSaveFileName, expName + ".mib") == true){
                        CMainWindow.mHandler.sendEmptyMessage(41);

                        ret = enSerializeExpResult.e_file_override_dialog_pos;
                    }
                    else{
                        ret = enSerializeExpResult.e_file_override_dialog_neg;
                    }
                }
                    break;
                case e_auto_save:
                {
                    String autoSaveExpName = m_mainWindow.getExperimentNameEditTextStr();

                    if(autoSaveExpName == null || autoSaveExpName.length() == 0){
                        autoSaveExpName = m_mainWindow.getResources().getString(R.string.file_name_excluded);
                    }

                    // Written under .tmp first and renamed to .sav only after a successful write,
                    // so a failed write never reaches the .sav name.
                    String autoSaveFileName_tmp = autoSaveExpName + ".tmp";
                    String autoSaveFileName = autoSaveExpName + ".sav";
                    FileOutputStream tempFile;
                    DataOutputStream dataOutputStream;

                    b_isOverwritingNext = false;

                    if(hasSdCard){
                        tempFile = createFileOnSdCard(autoSaveFileName_tmp);
                    }
                    else{
                        try {
                            tempFile = m_mainWindow.openFileOutput(autoSaveFileName_tmp, 0);
                        } catch (Exception e) {
                            CMainWindow.mHandler.sendEmptyMessage(54);
                            return enSerializeExpResult.e_auto_save_failed;
                        }
                    }

                    if(tempFile == null){
                        return enSerializeExpResult.e_auto_save_failed;
                    }

                    try{
                        dataOutputStream = new DataOutputStream(tempFile);
                    } catch (OutOfMemoryError e){
                        CMainWindow.mHandler.sendEmptyMessage(54);
                        // Allocation failure while wrapping the stream is reported (message 54)
                        // and handed to finalize with no stream.
                        return CLogic.this.finalize(null, autoSaveFileName_tmp, serializeExpFrom);
                    }

                    ret = writeExperiment2File(dataOutputStream, autoSaveFileName_tmp, expName, serializeExpFrom);
                    if(isSerializeSucceeded(ret) == true){
                        renameFile(autoSaveFileName_tmp, autoSaveFileName);
                        // Removes any .tmp left behind after the rename.
                        deleteFile(autoSaveFileName_tmp);
                        // Later explicit saves rename this file to the .mib name.
                        mLastAutoSaveFileName = autoSaveFileName;
                    }
                }
                    break;
                case e_save_data_dialog:
                case e_close_milab_dialog:
                case e_delete_workspace_dialog:
                case e_save_icon_click:
                {
                    // A changed name that collides with an existing .mib asks the user about
                    // overwriting (message 56). Nothing is renamed here, and the flag marks the
                    // next save as an overwrite.
                    if(!mLastClickedExpName.equals(expName) && isFileAlreadyExist(expName + ".mib") == true){
                        {
                            b_isOverwritingNext = true;
                            CMainWindow.mHandler.sendEmptyMessage(56);

                            if(serializeExpFrom == enSerializeExpFrom.e_save_data_dialog){
                                ret = enSerializeExpResult.e_save_data_dialog_pos;
                            }
                            else if(serializeExpFrom == enSerializeExpFrom.e_close_milab_dialog){
                                ret = enSerializeExpResult.e_close_milab_dialog_pos;
                            }
                            else if(serializeExpFrom == enSerializeExpFrom.e_delete_workspace_dialog){
                                ret = enSerializeExpResult.e_delete_workspace_dialog_pos;
                            }
                            else if(serializeExpFrom == enSerializeExpFrom.e_save_icon_click){
                                ret = enSerializeExpResult.e_save_icon_click_pos;
                            }
                            
                            // Leaves the outer switch, so the rename branch below is skipped for
                            // this save.
                            break;
                        }
                    }
                    else{   // we have no conflict with exist experiment file name whene save these experiment

                        // The auto-save file is renamed first. Only if that fails is the
                        // previously opened experiment renamed, and then the archive list is
                        // rebuilt instead of appended.
                        if(renameFile(mLastAutoSaveFileName, expName + ".mib") == true) {
                            addNewExperimentFileName2ArchiveList(expName, hasSdCard);

                        }
                        else if(renameFile(mLastClickedExpName + ".mib", expName + ".mib")){
                            m_mainWindow.homeWin.fillArchiveList(true, null);
                        }

                        if(serializeExpFrom == enSerializeExpFrom.e_save_data_dialog){
                            ret = enSerializeExpResult.e_save_data_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_close_milab_dialog){
                            ret = enSerializeExpResult.e_close_milab_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_delete_workspace_dialog){
                            ret = enSerializeExpResult.e_delete_workspace_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_file_override_dialog){
                            ret = enSerializeExpResult.e_file_override_dialog_pos;
                        }
                        else if(serializeExpFrom == enSerializeExpFrom.e_save_icon_click){
                            ret = enSerializeExpResult.e_save_icon_click_pos;
                        }
                    }

                }

                // The save cases fall through to here, which only ends the switch.
                default:

                    break;
            }

            return ret;
        }
    }
}
