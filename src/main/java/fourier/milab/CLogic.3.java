package fourier.milab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.widget.Toast;
import com.talvatra.lab_mate.EnumConnectionType;
import com.talvatra.lab_mate.LabmatesHandler;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CLogic {

    ArrayList<ILogger> m_loggers = new ArrayList<ILogger>();
    ExperimentDataS[] m_ExperimentData = new ExperimentDataS[50];
    private int m_numOfCellsToAllocate = 0;
    private CMainWindow m_mainWindow = null;

    class ExperimentDataS {
        SensorData XData = null;
        SensorData YData = null;
    }

    /**
     * Fills functionSetup from the graph cursors. Returns false, leaving the setup untouched, when
     * there is no current data folder, no displayed plot or no branch. With exactly one displayed
     * plot that plot's branch is used; with more, the branch under cursor 1 is used.
     */
    boolean setPropertiesBasedOnCursors(CFunctionsSetupDialog.FunctionSetup functionSetup, int FunctionIndex, double a, double b, double c) {
        CDataFolder currentDataFolder = getCurrentDataFolder();
        if (currentDataFolder == null) {
            return false;
        }

        final boolean bAssembleToArea = true;
        final boolean bGetOnlyPlotBranches = false;

        final int num = CLogic.getInstance().getMainWindow().GetGraphWindow().getDisplayedGraphPlotsNum(bAssembleToArea,
                bGetOnlyPlotBranches);

        if (num < 1) {
            return false;
        }

        CDataBranch branch = null;

        if (num == 1) {
            branch = CLogic.getInstance().getMainWindow().GetGraphWindow().GetFirstDisplayedBranch();
        } else {
            branch = m_mainWindow.GetGraphWindow().m_Cursor1Data.m_CursorBranch;
        }

        if (branch == null) {
            return false;
        }

        functionSetup.xAxisIndex = m_mainWindow.GetGraphWindow().getXAxisPlotIndex();

        CFunctionsSetupDialog.DefaultFunctionProps functionProps = null;

        // The branch under cursor 2 only supplies the second name and unit for the defaults.
        // Without it, the first branch is used for both.
        if (m_mainWindow.GetGraphWindow().m_Cursor2Data.m_CursorBranch != null) {
            CDataBranch branch2 = m_mainWindow.GetGraphWindow().m_Cursor2Data.m_CursorBranch;
            functionProps = CFunctionsSetupDialog.getInstance(m_mainWindow).getDefaultFunctionProperties(FunctionIndex,
                    branch.getBranchName(), branch.getUnit(), branch2.getBranchName(), branch2.getUnit(), a, b, c);
        } else {
            functionProps = CFunctionsSetupDialog.getInstance(m_mainWindow).getDefaultFunctionProperties(FunctionIndex,
                    branch.getBranchName(), branch.getUnit(), branch.getBranchName(), branch.getUnit(), a, b, c);
        }

        functionSetup.functionName = functionProps.name;
        functionSetup.functionUnit = functionProps.unit;

        functionSetup.argument_A = a;
        functionSetup.argument_B = b;
        functionSetup.argument_C = c;

        // G1 and G2 always point to the same branch, even when cursor 2 sits on another one.
        functionSetup.G1Index = functionSetup.G2Index = currentDataFolder.getDataBranchIndex_byKey(branch.m_key);

        if (m_mainWindow.GetGraphWindow().m_Cursor1Data.m_CursorBranch != null && m_mainWindow.GetGraphWindow().m_Cursor2Data.m_CursorBranch != null) {
            functionSetup.startIndex = m_mainWindow.GetGraphWindow().m_Cursor1Data.m_SampleIndex;
            functionSetup.endIndex = m_mainWindow.GetGraphWindow().m_Cursor2Data.m_SampleIndex;

            // Cursor positions are put in ascending order: cursors at 80 and 20 give the range
            // 20..80.
            if (functionSetup.startIndex > functionSetup.endIndex) {
                int temp = functionSetup.startIndex;

                functionSetup.startIndex = functionSetup.endIndex;
                functionSetup.endIndex = temp;
            } else if (functionSetup.startIndex == functionSetup.endIndex) {
                // When both cursors are on the same sample, the range runs from there to the last
                // processed sample. For example, index 30 with 100 samples gives 30..99.
                functionSetup.endIndex = branch.XArray.getProcessedDataSize() - 1;
            }

        } else {
            functionSetup.startIndex = 0;
            // Without both cursors the whole branch is used. An empty branch gives endIndex -1.
            functionSetup.endIndex = branch.XArray.getProcessedDataSize() - 1;
        }

        return true;
    }

    /* Asynchronic CSV creation Task */
    private AS_createCSVfileFromTableContent as_createCSVfileFromTableContent;

    void async_createCSVfileFromTableContent(String i_fileName) {
        // A running export is cancelled before a new one starts, so only the newest task reaches
        // onPostExecute.
        if (as_createCSVfileFromTableContent != null) { // cancel the previous one if exists
            as_createCSVfileFromTableContent.cancel(true);
        }

        as_createCSVfileFromTableContent = new AS_createCSVfileFromTableContent();
        as_createCSVfileFromTableContent.execute(i_fileName);
    }

    void cancelCSVAsyncTask() {
        as_createCSVfileFromTableContent.cancel(false);
        as_createCSVfileFromTableContent.cancelBackgroundProcess();
    }

    private class AS_createCSVfileFromTableContent extends AsyncTask<String, Integer, Boolean> {

        private boolean b_canceled = false;

        private CTableView mTableView;
        private int mTitleAmount;
        private int mColumnsAmount;
        private int mRowsAmount;
        private CHomeWindow.enConfigurationMode mLastConfigurationMode;

        void cancelBackgroundProcess() {
            b_canceled = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // These counts are read on the UI thread before doInBackground starts. The background
            // loop uses these counts, but cell values are still read from the live adapter.
            mTableView = m_mainWindow.getTableView();
            mLastConfigurationMode = m_mainWindow.homeWin.getLastConfigurationMode();
            mTitleAmount = m_mainWindow.getTableView().getTitleAmount();
            mColumnsAmount = m_mainWindow.getTableView().getColumnsAmount();
            mRowsAmount = m_mainWindow.getTableView().getLastDataIndexOnTable() + 1; // last index + 1 gives the number of rows
        }

        @Override
        protected Boolean doInBackground(String... i_params) {

            FileOutputStream fos = null;
            BufferedWriter writer = null;
            try {

                if (checkThatSdCardOk(true, true) == false) {
                    return false;
                }

                fos = createFileOnSdCard(i_params[0]);
                if (fos == null) {
                    return false;
                }


                // Russian, French and Hebrew locales get their Windows code page and no BOM. Every
                // other language gets UTF-8 with a BOM in front.
                boolean b_saveWithBOM;

                if (isLangRussian() == true) {
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "WINDOWS-1251"));
                    b_saveWithBOM = false;
                } else if (isLangFranch() == true) {// french
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "WINDOWS-1252"));
                    b_saveWithBOM = false;
                } else if (isLangHebrew() == true) {// hebrew
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "WINDOWS-1255"));
                    b_saveWithBOM = false;
                } else {
                    b_saveWithBOM = true;
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
                }

                DecimalFormat formatter = new DecimalFormat();
                char decimalSeparator = formatter.getDecimalFormatSymbols().getDecimalSeparator();
                char delimiter = ',';
                String valueString = "";


                String cellValue = "";

                String nultStringValue = valueString + delimiter;
                String fixedCellValue = valueString;

                String delimiterString = "" + delimiter;

                // Every line after the first starts with the delimiter, so each row gets an empty
                // leading cell. Because this string is also appended before the titles, the file
                // begins with a blank line.
                String nextRowString = "\r\n" + String.valueOf(delimiter);

                StringBuilder final_stringBuilder = new StringBuilder();
                if (b_saveWithBOM)
                {
                    final_stringBuilder.append("\uFEFF");  //write the BOM string to the file
                }
                final_stringBuilder.append(nextRowString);

                // NOTE: column 1 is skipped in manual sampling mode
                // creates the first line - the 'titles' line
                for (int colIndex = 0; colIndex < mTitleAmount; ++colIndex) {
                    // In manual sampling mode column 1 is left out. This must match the same skip
                    // in the data rows, or titles and values shift one column apart.
                    if (mLastConfigurationMode == CHomeWindow.enConfigurationMode.e_manualSampling && colIndex == 1) {
                        continue;
                    }

                    // A missing table or a column beyond the title list still writes an empty
                    // cell, which keeps the remaining titles aligned with their data columns.
                    if ((mTableView.tableData == null) || (colIndex < 0) || (colIndex >= mTableView.tableData.mList_titles.size())) {
                        final_stringBuilder.append(nultStringValue);
                    } else {
                        cellValue = mTableView.tableData.mList_titles.get(colIndex).titleName;
                        if (cellValue.equals("") == true) {
                            final_stringBuilder.append(nultStringValue);
                        } else {
                            String cellUnitString = "";

                            // Column 1 takes its unit from the table's time unit, and every other
                            // column asks the adapter.
                            if (colIndex == 1) {
                                cellUnitString = mTableView.tableData.TimeunitName;
                            } else {
                                cellUnitString = mTableView.tableAdapter_data.getCellUnit(colIndex);
                            }

                            // A unit is added in brackets only when it is not empty: title "Time"
                            // with unit "s" becomes "Time [s]".
                            if (cellUnitString.equalsIgnoreCase("") == false) {
                                cellValue = cellValue + " [" + cellUnitString + "]";
                            }

                            // Every cell, including the last one, is followed by the delimiter, so
                            // each line ends with a trailing comma.
                            final_stringBuilder.append(cellValue).append(delimiterString);
                        }
                    }
                }

                final_stringBuilder.append(nextRowString);


                for (int rowIndex = 0; rowIndex < mRowsAmount; rowIndex++) {
                    //Write the rest of the rows
                    for (int colIndex = 0; colIndex < mColumnsAmount; ++colIndex) {
                        if (mLastConfigurationMode == CHomeWindow.enConfigurationMode.e_manualSampling && colIndex == 1) {
                            continue;
                        }
                        cellValue = mTableView.tableAdapter_data.getCellData(colIndex, rowIndex);

                        if (cellValue == null) {
                            final_stringBuilder.append(nultStringValue);
                        } else {
                            // Commas inside a value would split it into two cells, so a locale
                            // decimal comma is swapped for a point: "3,14" becomes "3.14". Other
                            // characters pass through unchanged.
                            fixedCellValue = cellValue.replace(',', '.');
                            final_stringBuilder.append(fixedCellValue).append(delimiterString);
                        }
                    }

                    final_stringBuilder.append(nextRowString);

                    /* Memory management */
                    if (final_stringBuilder.length() > 60000) {
                        //Write to file the compiled string from table:

                        writer.write(final_stringBuilder.toString());
                        // The buffer is emptied after each write, so it stays near 60000
                        // characters plus one row. Whatever is left over is written after the
                        // loop.
                        final_stringBuilder.delete(0, final_stringBuilder.length());
                    }
                    // Progress is published on rows 0, 200, 400 and so on, not on every row.
                    if (rowIndex % 200 == 0) {
                        publishProgress(rowIndex);
                    }
                    // Cancellation is checked only after a full row has been appended. A stopped
                    // export still writes the rows built so far and returns true. The
                    // cancel(false) made alongside keeps onPostExecute from running.
                    if (b_canceled == true) {
                        break;
                    }
                }

                //Write to file the compiled string from table:
                writer.write(final_stringBuilder.toString());


            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {

                if (writer != null) {
                    try {
                        writer.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (fos != null) {
                    try {
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            m_mainWindow.updateProgressOnCsvDialog(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean booleanValue) {
            super.onPostExecute(booleanValue);

            if (m_mainWindow.exportToCsvDialog != null) {
                m_mainWindow.exportToCsvDialog.dismiss();//dismiss progressBar
            }

            if (booleanValue) {

                Intent intent = null;

                // The file opened here is always tempCsv.csv, not the name passed to execute.
                intent = m_mainWindow.getIntentToOpenCsvFile(getFileFromSdCard("tempCsv.csv")); //Getting the generated file

                if (intent != null) {
                    PackageManager packageManager = m_mainWindow.getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // The neutral button is enabled only if at least one installed activity can
                    // handle the open intent.
                    final boolean isIntentSafe = activities.size() < 1 ? false : true;

                    m_mainWindow.alertDialog_ExportFile.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(DialogInterface dialog) {
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL)
                                    .setEnabled(isIntentSafe);
                        }
                    });

                    m_mainWindow.alertDialog_ExportFile.show();
                } else {
                    Toast.makeText(m_mainWindow, m_mainWindow.getResources().getString(R.string.failed_to_create_the_csv_file), Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(m_mainWindow, m_mainWindow.getResources().getString(R.string.failed_to_create_the_csv_file), Toast.LENGTH_LONG).show();
            }
        }
    }

    /* Function Calc Async */

    private AS_FunctionCalc as_functionCalc;

    void async_functionCalc(CFunctionsSetupDialog.FunctionSetup i_functionSetup) {

        if (as_functionCalc != null) {
            as_functionCalc.cancel(true);
        }

        as_functionCalc = new AS_FunctionCalc(i_functionSetup);
        as_functionCalc.execute();
    }

    void cancelFunctionCalcAsyncTask() {
        as_functionCalc.cancel(false);
        as_functionCalc.cancelBackgroundProcess();
    }


    class AS_FunctionCalc extends AsyncTask<Void, Integer, Integer> {

        CDataFolder mDataFolder;
        CDataBranch mCurrentBranch1, mCurrentBranch2;
        private boolean b_canceled = false;

        private int m_Branch1PlotIndex, m_Branch2PlotIndex, m_BranchXAxisPlotIndex;
        private int startIndex, endIndex, mFunctionCode;

        private final int LIMIT_CROSSED_IN_ROW = 4;

        CFunctionsSetupDialog.FunctionSetup m_functionSetup;

        AS_FunctionCalc(CFunctionsSetupDialog.FunctionSetup i_functionSetup) {
            if (i_functionSetup != null) {
                m_Branch1PlotIndex = i_functionSetup.G1Index;
                m_Branch2PlotIndex = i_functionSetup.G2Index;
                m_BranchXAxisPlotIndex = i_functionSetup.xAxisIndex;

                // Start and end are stored in ascending order. A null setup leaves every index and
                // the function code at 0.
                if (i_functionSetup.startIndex < i_functionSetup.endIndex) {
                    startIndex = i_functionSetup.startIndex;
                    this.endIndex = i_functionSetup.endIndex;
                } else {
                    startIndex = i_functionSetup.endIndex;
                    this.endIndex = i_functionSetup.startIndex;
                }


                mFunctionCode = CMainWindow.functionIndexToFunctionCode(i_functionSetup.functionIndex);
                m_functionSetup = i_functionSetup;
            }
        }

        boolean isCanceled() {
            return b_canceled;
        }

        void cancelBackgroundProcess() {
            b_canceled = true;
        }

        void doProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (mFunctionCode == 19) {
                mDataFolder = getPreviousDataFolder(); // function code 19 works on the previous data folder
            } else {
                mDataFolder = getCurrentDataFolder();
            }

            if (mDataFolder != null) {
                // Init branches from the chosen DataFolder:
                mCurrentBranch1 = mDataFolder.getDataBranch_byIndex(m_Branch1PlotIndex);

                if (mCurrentBranch1 != null) {
                    // A zero-length range is widened to the end of branch 1, just as when the
                    // setup is built.
                    if (startIndex == endIndex) {
                        endIndex = mCurrentBranch1.getNumOfSamples() - 1;
                    }
                }

                int diff = endIndex - startIndex;
                // The progress maximum is set only for a positive range; otherwise the bar keeps
                // its previous maximum.
                if (diff > 0) {
                    m_mainWindow.currentFunctionCalcProgressMax = diff;
                    m_mainWindow.FunctionCalcDialog_ProgressBar.setMax(m_mainWindow.currentFunctionCalcProgressMax);
                }

                mCurrentBranch2 = mDataFolder.getDataBranch_byIndex(m_Branch2PlotIndex);
            }
        }
    }

    void clearLoggerSensorsList() {
        m_mainWindow.homeWin.clearRateItems();

        // Only the first logger's sensor array is cleared.
        if (m_loggers.size() > 0) {
            if (m_loggers.get(0).GetLoggerInfo() != null) {
                m_loggers.get(0).GetLoggerInfo().clearSensorsArray();
            }
        }

        CMainWindow.mHandler.sendEmptyMessage(6);
    }

    /**
     * length must not exceed the 50 slots of m_ExperimentData. setNumOfCellsToAllocate has to be
     * called first, because each SensorData is sized from it.
     */
    void allocateExperimentDataInAdvance(int length) {

        initExperimentData(length);

        for (int ii = 0; ii < length; ii++) {
            m_ExperimentData[ii].XData = new SensorData(m_numOfCellsToAllocate);
            m_ExperimentData[ii].YData = new SensorData(m_numOfCellsToAllocate);
        }
    }

    /**
     * Slots from length onward are set to null, dropping any data they held.
     */
    private void initExperimentData(int length) {
        for (int ii = 0; ii < m_ExperimentData.length; ii++) {
            if (ii < length) {
                m_ExperimentData[ii] = new ExperimentDataS();
            } else {
                m_ExperimentData[ii] = null;
            }
        }
    }

    int getNumOfCellsToAllocate() {
        return m_numOfCellsToAllocate;
    }

    void setNumOfCellsToAllocate(int numOfCellsToAllocate) {
        this.m_numOfCellsToAllocate = numOfCellsToAllocate;
    }

    /**
     * Walks the list with an iterator, so linked lists are not indexed one element at a time. A
     * null element throws when it is unboxed.
     */
    private static float[] convertListFloatToArray(List<Float> list) {
        int len = list.size();
        Iterator<Float> iterator = list.iterator();
        float[] floatArray = new float[len];

        for (int i = 0; i < len; i++) {
            floatArray[i] = iterator.next().floatValue();
        }

        return floatArray;
    }

    /**
     * Only a Bluetooth or USB connection counts as connected.
     */
    boolean isConnectedWithLabMate() {
        EnumConnectionType connctionType = LabmatesHandler.getInstance().getConnectionType();

        return (connctionType == EnumConnectionType.eConnectedWithBlueTooth
                || connctionType == EnumConnectionType.eConnectedWithUsb);
    }

    private boolean isLangRussian() {
        return (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") == true);

    }

    private boolean isLangFranch() {
        return (Locale.getDefault().getLanguage().equalsIgnoreCase("fr") == true);

    }

    private boolean isLangHebrew() {
        // Java can report Hebrew under the legacy code "iw" as well as "he", so both are checked.
        return ((Locale.getDefault().getLanguage().equalsIgnoreCase("iw") == true) || (Locale.getDefault().getLanguage().equalsIgnoreCase("he") == true));
    }


    /**
     * Writes the sensor list with Java serialization to a private file. getLastSavedList must read
     * the same file name.
     */
    void saveSensorList(Context context) {
        FileOutputStream sensorListFileOutputStream = null;
        try {
            sensorListFileOutputStream = context.openFileOutput(
                    "savedSensorList", Context.MODE_PRIVATE);
            ObjectOutputStream sensorListObjectOutputStream = new ObjectOutputStream(
                    sensorListFileOutputStream);
            sensorListObjectOutputStream.writeObject(getMainWindow().homeWin.m_sensorsList);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (sensorListFileOutputStream != null) {
                try {
                    sensorListFileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns null when the file is missing, unreadable or holds another type.
     */
    @SuppressWarnings("unchecked")
    ArrayList<CHomeWindow.SensorNameAndStatus> getLastSavedList(Context context) {
        ArrayList<CHomeWindow.SensorNameAndStatus> list = null;
        try {
            FileInputStream sensorListInputStream = context
                    .openFileInput("savedSensorList");
            ObjectInputStream sensorListObjectInputStream = new ObjectInputStream(
                    sensorListInputStream);
            list = (ArrayList<CHomeWindow.SensorNameAndStatus>) sensorListObjectInputStream
                    .readObject();
            sensorListObjectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * The media player position is in ms, therefore it is converted to seconds.
     *
     * @return If the media player position is valid (not -1), the index of the nearest x point in the graph
     * to the current media player position. Otherwise -1.
     */
    int calculateMatchingIndexOfMediaPlayerPos() {

        int mediaPlayerPos = VideoSync.getInstance().getTotalTimeElapsed();

        if (mediaPlayerPos != -1) {
            // Converts milliseconds to seconds as a float: 2500 ms becomes 2.5 s.
            float convertedMsToSec = mediaPlayerPos / (float) 1000;
            return m_mainWindow.GetGraphWindow().findMatchingXIndexToMediaPlayerPos(convertedMsToSec);
        } else  {
            return -1;
        }
    }
    private static boolean charIsDigit(char c) {
        if (c < '0' || c > '9') {
            return false;
        } else {
            return true;
        }
    }

    void insertInternalSensorsData(int value, boolean flag) {
    }
}
