/*
 * Groups data branches into one folder by storing only their integer keys and resolving each key
 * through the shared CDataManager on every request, so the branch lists it returns are rebuilt
 * each time and may hold null entries, which callers skip. The create methods take a new key from
 * the manager's lastKey counter and build a branch that points back to this folder; none of them
 * calls AddBranchKey. Location handling depends on createLocationData having been called first:
 * isLocationBranch, isFolderContainsOnlyGpsBranches and addLocationDataToFolder read
 * mLocationData's keys without a null check.
 */
package fourier.milab;

import android.location.Location;

import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.SensorParameters;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class CDataFolder {

    /**
     * Set only by the constructors and read through isFromArchive.
     */
    private boolean b_isFromArchive;

    String m_folderName = "";
    private CDataManager m_dataManager = null;
    private CLogic.LocationData mLocationData = null;

    boolean m_hasVideo = false;
    boolean m_hasLocationData = false;

    /**
     * -1 until setSelectedXAxisPlotIndex stores a value; nothing in this class interprets it.
     */
    private int m_SelectedXAxisPlotIndex = -1;

    /**
     * Keys in insertion order; a key's position here is the index used by getDataBranch_byIndex
     * and RemoveBranchKey, and the same key can be added twice.
     */
    private ArrayList<Integer> m_subDataList = new ArrayList<Integer>();

    public CDataFolder(CDataManager dataManager, String fileName, boolean isFromArchive)
    {
        b_isFromArchive = isFromArchive;
        m_dataManager = dataManager;
        m_folderName = fileName;
    }

    /**
     * The field initializer has already set m_folderName to "", so the check is always true here
     * and the folder is always named from the current time.
     */
    public CDataFolder(CDataManager dataManager, boolean isFromArchive, boolean hasVideo)
    {
        b_isFromArchive = isFromArchive;
        m_hasVideo = hasVideo;
        m_dataManager = dataManager;
        if (m_folderName == null || m_folderName.length() == 0) {
            m_folderName = getNewFolderName();
        }
    }

    /**
     * Day and year are unpadded, while month, hour, minute and second are zero-padded to two
     * digits, with two spaces between date and time; MONTH is zero-based, hence the +1. Two
     * folders created within the same second get the same name.
     */
    static String getNewFolderName()
    {
        Calendar cal = Calendar.getInstance();
        return String.format("%d.%02d.%d  %02d.%02d.%02d",
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH)+1, cal.get(Calendar.YEAR),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }


    void AddBranchKey(int key)
    {
        m_subDataList.add(key);
    }

    /**
     * The int parameter selects List.remove(int), so this removes by position, not by key value.
     */
    public void RemoveBranchKey(int index)
    {
        m_subDataList.remove(index);
    }

    int GetNumberOfBranches()
    {
        return m_subDataList.size();
    }

    /**
     * The TreeSet drops duplicate names and sorts them alphabetically before they are copied into
     * a list.
     */
    List<String> getUsedSensorNames()
    {
        SortedSet<String> sensorList = new TreeSet<>();
        ArrayList<CDataBranch> branchList = getDataBranches();
        for (CDataBranch branch : branchList)
        {
            if(branch == null) continue;
            sensorList.add(branch.getBranchName());
        }

        return new ArrayList<>(sensorList);
    }

    /**
     * Counts location branches not shown on the graph, returning 0 at once when no location key is
     * set, so isLocationBranch is never reached with a null mLocationData.
     */
    int getNonActiveLocationBranches()
    {
        int num = 0;

        if(hasGpsSensorData() == false)
            return num;

        ArrayList<CDataBranch> list = getDataBranches();
        for (CDataBranch branch : list) {
            if(branch == null) continue;
            if(isLocationBranch(branch.m_key) && branch.DisplayedOnGraph == false) {
                num++;
            }
        }

        return num;
    }

    int getPredictionBranchesCount(){
        ArrayList<CDataBranch> list = getDataBranches();
        int predictionCount = 0;
        for (CDataBranch branch : list) {
            if (branch == null) continue;
            if (branch.getDataOrigen() == CMiLabDef.enDataOrigen.PREDICTION) predictionCount++;
        }
        return predictionCount;

    }
    String getFolderName() { return m_folderName; }


    /**
     * Out-of-range indexes, including any index on an empty folder, give null instead of throwing.
     */
    CDataBranch getDataBranch_byIndex(int index)
    {
        if (index < 0 || m_subDataList.size() <= index) return null;

        int key = m_subDataList.get(index);
        return m_dataManager.GetDataBranch(key);
    }

    CDataBranch getDataBranch_byKey(int key){
        return m_dataManager.GetDataBranch(key);
    }
    /**
     * Returns -1 when the key is not in this folder, or the first position if it was added twice.
     */
    int getDataBranchIndex_byKey(int key){
        return m_subDataList.indexOf(key);

    }

    /**
     * One entry per stored key, in the same order, holding whatever the manager returns for that
     * key, null included.
     */
    ArrayList<CDataBranch> getDataBranches()
    {
        ArrayList<CDataBranch> arrayList = new ArrayList<CDataBranch>();

        for (int key:m_subDataList)
            arrayList.add(m_dataManager.GetDataBranch(key));

        return arrayList;
    }

    /**
     * Prediction branches are always left out, even when displayed; manual-sample-time branches
     * are always kept, even when not displayed.
     */
    ArrayList<CDataBranch> getDisplayedDataBranchesWithoutPrediction()
    {
        ArrayList<CDataBranch> arrayList = new ArrayList<CDataBranch>();
        for (int key:m_subDataList)
        {
            CDataBranch branch = m_dataManager.GetDataBranch(key);
            if (branch != null && branch.getDataOrigen() != CMiLabDef.enDataOrigen.PREDICTION &&
                    (branch.DisplayedOnGraph || branch.getDataOrigen() == CMiLabDef.enDataOrigen.MANUAL_SAMPLE_TIME))
                arrayList.add(branch);
        }

        return arrayList;
    }

    boolean hasGpsSensorData() {
        return (mLocationData != null && mLocationData.atListOneLocationKeySet());
    }

    /**
     * True only when both the latitude and longitude arrays exist and are non-empty; one empty
     * array is enough to return false.
     */
    boolean hasGpsLocationData() {

        if(mLocationData == null)
            return false;

        float[] lat = mLocationData.getLatitudeValList();
        float[] lon = mLocationData.getLongitudeValList();

        return (lat != null && lat.length != 0 && lon != null && lon.length != 0);
    }

    LatLng getLatLngAtSampleIndex(int index){

        return (null != mLocationData) ? mLocationData.getLatLngAtSampleIndex(index) : null;
    }

    @SuppressWarnings("SameParameterValue")
    void createLocationData(int latitudeKey, int longitudeKey,
            int altitudeKey, int speedKey, int bearingKey, int timeKey)
    {
        mLocationData = CLogic.getInstance().new LocationData(latitudeKey, longitudeKey,
                altitudeKey, speedKey, bearingKey, timeKey);
    }

    /**
     * Appends one GPS fix to every location branch whose graph flag is on in the main window, all
     * at the same x value taken from the first branch in the folder. When every branch is a
     * location branch, x is that branch's processed size: with 4 processed points the new x is 4,
     * so the fixes land at 0, 1, 2, 3, 4. Otherwise x is the first branch's last data index, or 0
     * while it has no processed data.
     */
    void addLocationDataToFolder(Location location)
    {
        //TODO check if can avoid run in loop over branches
        ArrayList<CDataBranch> branches = getDataBranches();
        // An empty folder has no first branch to take x from, so the fix is dropped.
        if(branches.size() <= 0)
            return;

        CDataBranch branch = branches.get(0);
        float sampleTological = 0;
        int sampleReal =0;
        if(isFolderContainsOnlyGpsBranches()){
            sampleReal = branch.XArray.getProcessedDataSize();
            sampleTological = sampleReal;
        }
        else{
            if(branch.XArray.getProcessedDataSize() == 0)
                sampleTological = 0;
            else {
                sampleReal = branch.XArray.getLastDataIndexOnArray();
                sampleTological = sampleReal;
            }
        }
        // Each enabled flag needs the matching location key to resolve to an existing branch,
        // since the result is used without a null check.
        if (CLogic.getInstance().getMainWindow().b_internalGpsLatitudeGraphIsOn) {
            CDataBranch branchSpecific = m_dataManager.GetDataBranch(mLocationData.Key_locationLatitude);
            branchSpecific.YArray.add_updateMinMax((float) location.getLatitude());
            branchSpecific.XArray.add(sampleTological);
        }

        if (CLogic.getInstance().getMainWindow().b_internalGpsLongitudeGraphIsOn) {
            CDataBranch branchSpecific = m_dataManager.GetDataBranch(mLocationData.Key_locationLongitued);
            branchSpecific.YArray.add_updateMinMax((float) location.getLongitude());
            branchSpecific.XArray.add(sampleTological);
        }

        if (CLogic.getInstance().getMainWindow().b_internalGpsAltitudeGraphIsOn) {
            CDataBranch branchSpecific = m_dataManager.GetDataBranch(mLocationData.Key_locationAltitude);
            branchSpecific.YArray.add_updateMinMax((float) location.getAltitude());
            branchSpecific.XArray.add(sampleTological);
        }

        if (CLogic.getInstance().getMainWindow().b_internalGpsSpeedGraphIsOn) {
            CDataBranch branchSpecific = m_dataManager.GetDataBranch(mLocationData.Key_locationSpeed);
            branchSpecific.YArray.add_updateMinMax(location.getSpeed());
            branchSpecific.XArray.add(sampleTological);
        }

        if (CLogic.getInstance().getMainWindow().b_internalGpsBearingGraphIsOn) {
            CDataBranch branchSpecific = m_dataManager.GetDataBranch(mLocationData.Key_locationBearing);
            branchSpecific.YArray.add_updateMinMax(location.getBearing());
            branchSpecific.XArray.add(sampleTological);
        }

        if (CLogic.getInstance().getMainWindow().b_internalGpsTimeGraphIsOn) {
            CDataBranch branchSpecific = m_dataManager.GetDataBranch(mLocationData.Key_locationTime);
            branchSpecific.YArray.add_updateMinMax(location.getTime());
            branchSpecific.XArray.add(sampleTological);
        }
    }

    /**
     * Null entries are skipped, so an empty folder, or one whose keys all resolve to null, counts
     * as GPS-only.
     */
    private boolean isFolderContainsOnlyGpsBranches() {
        ArrayList<CDataBranch> branches = getDataBranches();

        for(CDataBranch branch : branches){
            if(branch == null) continue;
            if(!isLocationBranch(branch.m_key))
                return false;
        }
        return true;
    }

    /**
     * Compares against the six keys given to createLocationData; throws if it has not been called.
     */
    private boolean isLocationBranch(int branchKey) {
        return (branchKey == mLocationData.Key_locationLatitude
                || branchKey == this.mLocationData.Key_locationLongitued
                || branchKey == this.mLocationData.Key_locationAltitude
                || branchKey == this.mLocationData.Key_locationSpeed
                || branchKey == this.mLocationData.Key_locationBearing
                || branchKey == this.mLocationData.Key_locationTime);
    }

    /**
     * Pre-increments the shared lastKey, so each new branch gets a key one higher than the last
     * one handed out. Both axes get freshly allocated SensorData buffers, and the rate is fixed at
     * 1000 ms whatever enRate is passed in.
     */
    int createLocationBranch(SensorParameters sensorParameters, int viewIndex, EnumExperimentRate enRate, int numberInLocationList)
    {
        CDataManager dataManager = CDataManager.getInstance(CLogic.getInstance());
        int key = ++dataManager.lastKey;

        CDataBranch dataBranch = new CDataBranch(key,
                new CLogic.SensorData( CLogic.getInstance().getNumOfCellsToAllocate()),
                new CLogic.SensorData( CLogic.getInstance().getNumOfCellsToAllocate()),
                CLogic.getInstance().m_dataManager, this, CMiLabDef.enDataOrigen.INTERNAL_GPS,true);

        dataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.BASE_UNIT_STATE, 1,
                CMiLabDef.enUnitState.BASE_UNIT_STATE, 1);

        dataBranch.setSensorMinVal(sensorParameters.getViewByIndex(viewIndex).getMinimum());
        dataBranch.setSensorMaxVal(sensorParameters.getViewByIndex(viewIndex).getMaximum());
        dataBranch.setUnit(sensorParameters.getViewByIndex(viewIndex).getMeasuredUnitsName());
        dataBranch.setAutoScaleThreshold(sensorParameters.getAutoScaleThreshold());
        dataBranch.setUserSensorId(sensorParameters.getSensorID());
        dataBranch.viewNumber = 1;


        dataBranch.m_enRate = enRate;
        dataBranch.m_RateInMs = 1000;

        // numberInLocationList is handed to setBranchName along with the view name, which lets
        // location branches sharing a view name be told apart.
        dataBranch.setBranchName(sensorParameters.getViewByIndex(viewIndex).getName(), numberInLocationList);
        dataBranch.setDataOrigen(CMiLabDef.enDataOrigen.INTERNAL_GPS);

        return key;
    }

    /**
     * Builds a branch the same way as createLocationBranch but with the caller's data origin and
     * no m_RateInMs. viewNumber only chooses which view's limits, unit and name are copied; the
     * branch's own viewNumber field is always set to 1.
     */
    int createInternalSensorBranch(SensorParameters sensorParameters, int viewNumber, EnumExperimentRate enRate, CMiLabDef.enDataOrigen dataOrigen, int numOfSameSensorInList)
    {
        CDataManager dataManager = CDataManager.getInstance(CLogic.getInstance());
        int key = ++dataManager.lastKey;
        CDataBranch dataBranch = new CDataBranch(key,
                (new CLogic.SensorData( CLogic.getInstance().getNumOfCellsToAllocate())),
                (new CLogic.SensorData( CLogic.getInstance().getNumOfCellsToAllocate())),
                CLogic.getInstance().m_dataManager, this, dataOrigen, true);

        dataBranch.setDefaultUnitPrefix(CMiLabDef.enUnitState.BASE_UNIT_STATE, 1,
                CMiLabDef.enUnitState.BASE_UNIT_STATE, 1);

        dataBranch.setSensorMinVal(sensorParameters.getViewByIndex(viewNumber).getMinimum());
        dataBranch.setSensorMaxVal(sensorParameters.getViewByIndex(viewNumber).getMaximum());
        dataBranch.setAutoScaleThreshold(sensorParameters.getAutoScaleThreshold());
        dataBranch.setUnit(sensorParameters.getViewByIndex(viewNumber).getMeasuredUnitsName());
        dataBranch.viewNumber = 1;

        dataBranch.m_enRate = enRate;

        dataBranch.setBranchName(sensorParameters.getViewByIndex(viewNumber).getName(), numOfSameSensorInList);
        dataBranch.setUserSensorId(sensorParameters.getSensorID());

        return key;
    }

    void addDataToInternalSensor(EnumSensors type, int viewNumber, float value) {
    }

    /**
     * Allocates no new buffers: the branch wraps the XData and YData already held for this
     * experiment type in CLogic, so the branch and the experiment see the same arrays. Returns the
     * branch itself rather than its key.
     */
    CDataBranch createManualSamplingBranch(int experimentType)
    {
        CDataManager dataManager = CDataManager.getInstance(CLogic.getInstance());
        int key = ++dataManager.lastKey;

        return new CDataBranch(key,
                (CLogic.getInstance().m_ExperimentData[experimentType].XData),
                (CLogic.getInstance().m_ExperimentData[experimentType].YData),
                CLogic.getInstance().m_dataManager, this, CMiLabDef.enDataOrigen.MANUAL_SAMPLE, true);
    }

    /**
     * Uses the experiment slot one past experimentType, so experimentType + 1 must be a valid
     * index. Only the key is returned; the created branch is not kept here.
     */
    int createManualSamplingTimeBranch(int experimentType)
    {
        CDataManager dataManager = CDataManager.getInstance(CLogic.getInstance());
        int dataBranchKey = ++dataManager.lastKey;

        new CDataBranch(dataBranchKey,
                CLogic.getInstance().m_ExperimentData[experimentType +1].XData,
                CLogic.getInstance().m_ExperimentData[experimentType+1].YData,
                CLogic.getInstance().m_dataManager, this, CMiLabDef.enDataOrigen.MANUAL_SAMPLE_TIME, true);

        return dataBranchKey;
    }

    CLogic.LocationData getLocationData() {
        return mLocationData;
    }

    public boolean isFromArchive() {
        return b_isFromArchive;
    }

    /**
     * Prediction and manual-sample-time branches do not count toward the maximum; returns 0 when
     * no other branch exists.
     */
    int getCurrentMaxSamplesFromALLBranches(){

        ArrayList<CDataBranch> branches = getDataBranches();
        int maxSamples = 0;
        for(CDataBranch branch : branches){
            if (branch == null || branch.getDataOrigen() == CMiLabDef.enDataOrigen.PREDICTION ||
                    branch.getDataOrigen() == CMiLabDef.enDataOrigen.MANUAL_SAMPLE_TIME) continue;
            int samples = branch.getNumOfSamples();
            if (samples > maxSamples) maxSamples = samples;
        }

        return maxSamples;
    }

    int getSelectedXAxisPlotIndex() {
        return m_SelectedXAxisPlotIndex;
    }

    /**
     * Stored as given, with no range check against the number of branches.
     */
    void setSelectedXAxisPlotIndex(int ptr)
    {
        m_SelectedXAxisPlotIndex = ptr;
    }
}
