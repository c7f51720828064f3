package fourier.milab;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter whose items are table rows, each a HorizontalScrollView of cells; all rows are scrolled
 * together so columns stay aligned. With exactly one row it acts as the header adapter and shows
 * column titles instead of data.
 */
class CTableAdapter extends ArrayAdapter<String> implements GestureDetector.OnGestureListener, View.OnTouchListener {

    private LayoutInflater inflater;
    private List<HorizontalScrollView> list_rowsLayouts; //each members in this list is a row.
    /**
     * Shared by every instance. getCellData and setFractionDigits change its maximum fraction
     * digits, and that setting stays for every later format call, including the time column.
     */
    private static final NumberFormat nf = NumberFormat.getInstance();
    private CTableScrollListener scrollViewListener = null;
    private GestureDetector gestureScanner;
    private int last_position = 0;
    TableParams tableParams;
    private int columnAmount; //total amount of columns
    List<List<String>> m_tableRows;
    private int maxAmountOfRows; // need this number to ensure that headers adapter don't have more than 1 row (index 0, i.e column titles);
    CMainWindow m_mainWindow;
    private boolean b_tableMode = true;
    private Timer timer_actionCanceld = null;
    private boolean b_isTouchable;

    private final int TABLE_VIEW_UNLIMITED_ACCURACY= 6;

    CTableAdapter(Context context,GridView wrapper, int cell_resource,
                         List<List<String>> rowList, int colAmount, boolean b_isTouchable,int maxNumOfRows) {
        super(context, cell_resource, maxNumOfRows);
        // Must be assigned before TableParams is created, because its field initializer reads
        // resources through m_mainWindow.
        m_mainWindow= (CMainWindow) context;
        tableParams= new TableParams();
        inflater = LayoutInflater.from(context);
        this.m_tableRows= rowList;
        // Needs tableParams from the line above; the width and color lists are sized here.
        setColumnAmount(colAmount);
        columnAmount= colAmount;
        this.mWrapper= wrapper;
        list_rowsLayouts = new ArrayList<HorizontalScrollView>();
        this.b_isTouchable= b_isTouchable;
        this.mWrapper.setOnTouchListener(this);
        maxAmountOfRows= maxNumOfRows;
        nf.setGroupingUsed(false);
    }

    CTableAdapter cleanBeforeRemake(){
        list_rowsLayouts.clear();
        return this;
    }

    void setGestureDetectorState(boolean b_isEnabled){
        if(b_isEnabled){
            gestureScanner = new GestureDetector(this);
        }
        else{
            gestureScanner= null;
        }
    }

    @Override
    public int getCount() {
        // The row count is fixed by maxNumOfRows, not by the amount of data; rows past the data
        // are filled with empty strings.
        return maxAmountOfRows;
    }

    /**
     * stores columns' width values, and also default color values of rows.
     */
    class TableParams {
        /**
         * The highlight range is inclusive at both ends. With both ends at -1, only position -1
         * would match, and positions are never negative.
         */
        int startHighlightIndex= -1, endHighlightIndex= -1; //the default is -1 because no row by that index should ever exist.
        int columnDefaultWidth= (int) (m_mainWindow.getResources().getDimension(R.dimen.table_default_column_width));
        List<Integer> columnWidths = new ArrayList<Integer>();
        /*the background color of each column is set according to this list. */
        List<Integer> l_columnBackColor= new ArrayList<Integer>();
        CRawsAndColors m_rowsAndColors= new CRawsAndColors();
    }

    /*rowIndexes holds the index of each colored row, while colors holds that row's background color at the same position*/
    private class CRawsAndColors{
        List<Integer> rowIndexes= new ArrayList<Integer>();
        List<Integer> colors= new ArrayList<Integer>();
        void addVals(int rowIndex,int colur){
            rowIndexes.add(rowIndex);
            colors.add(colur);
        }
        void clearLists(){
            rowIndexes.clear();
            colors.clear();
        }
    }
    int getColumnCount() {
        return tableParams.columnWidths.size();
    }

    int getColumnWidth(int column) {
        return tableParams.columnWidths.get(column);
    }
    /**
     * grows or shrinks the column width and column color lists to match the given amount of columns.
     */
    private void setColumnAmount(int colAmount) {
        // Existing entries keep their values. New width entries get columnDefaultWidth, and new
        // color entries get -1, which means the column has no own color.
        if (colAmount > tableParams.columnWidths.size()) {
            //than create a list of the default column width. of the new size
            for (int i = tableParams.columnWidths.size(); i < colAmount; i++) {
                tableParams.columnWidths.add(tableParams.columnDefaultWidth);
            }
        } else {
            while (colAmount < tableParams.columnWidths.size()) {
                tableParams.columnWidths.remove(tableParams.columnWidths.size() - 1);
            }
        }
        if (colAmount > tableParams.l_columnBackColor.size()) {
            //the default cell color is -1 (be it for columns and for rows. make column colors list the same size as the column width list.)
            for (int i = tableParams.l_columnBackColor.size(); i < colAmount; i++)
                tableParams.l_columnBackColor.add(-1);
        } else {
            while (colAmount < tableParams.l_columnBackColor.size())
                tableParams.l_columnBackColor.remove(tableParams.l_columnBackColor.size() - 1);
        }
    }

    void setColumnWidth(int columnNum, int width) {
        // Out-of-range column numbers are ignored.
        if (columnNum < tableParams.columnWidths.size() && columnNum >= 0)
            tableParams.columnWidths.set(columnNum, width);

    }

    void setColumnBackColour(int columnNum, int startColor) {
        if (columnNum < tableParams.l_columnBackColor.size() && columnNum >= 0)
            tableParams.l_columnBackColor.set(columnNum, startColor);
    }

    void setRowBackColour(int rowNum, int color) {
        // Keeps one entry per row: a known row gets its color replaced, and a new row is appended.
        if (tableParams.m_rowsAndColors.rowIndexes.contains(rowNum))
            tableParams.m_rowsAndColors.colors.set(tableParams.m_rowsAndColors.rowIndexes.indexOf(rowNum), color);
        else
            tableParams.m_rowsAndColors.addVals(rowNum, color);
    }
    void setHighlightBackColour(int valInd1, int valInd2) {
        tableParams.startHighlightIndex= valInd1;
        tableParams.endHighlightIndex= valInd2;
    }

    void setAllColumnsWidth(int pixelWidth) {
        // The default is set first so that any columns added by setColumnAmount get the new width
        // too; every existing column is then overwritten.
        tableParams.columnDefaultWidth= pixelWidth;
        setColumnAmount(columnAmount);
        for(int i= 0; i< tableParams.columnWidths.size(); i++){
            tableParams.columnWidths.set(i, tableParams.columnDefaultWidth);
        }
    }

    /**
     * The sum includes the given column itself, e.g. widths [100, 80, 120] and column 1 give 180.
     */
    int getWidthUpToCurrentColumn(int currentColumnNum) {
        int width = 0;
        for (int i = 0; i <= currentColumnNum; i++) {
            width = width + tableParams.columnWidths.get(i);
        }
        return width;
    }

    /**
     * a row holder keeps the list of cell layouts of a row.
     */
    private static class tableRowHolder {
        List<LinearLayout> cellList;

        tableRowHolder() {
            cellList = new ArrayList<LinearLayout>();
        }
    }

    private int current_position=0;
    int current_DataIndex= -1;
    boolean canSendNewRefreshTable=true;
    private GridView mWrapper;
    int m_highlightedColum= -1;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stored in a field because fillRowWithData and colorCellBackgroundIfNeeded read the row
        // position from it, so it must be set before they run.
        current_position= position;
        tableRowHolder holder = null;
        View rowView = convertView;
        if (rowView == null) {
            holder = new tableRowHolder();
            rowView = inflater.inflate(R.layout.table_row_layout, null);
            LinearLayout linLayoutInsideScrollView = new LinearLayout(m_mainWindow);
            linLayoutInsideScrollView.setHorizontalScrollBarEnabled(false);
            linLayoutInsideScrollView.setOrientation(LinearLayout.HORIZONTAL);
            int index = 0;

            for(int currentColWidth : tableParams.columnWidths){
                // Columns with zero or negative width get no cell, but index still advances so
                // cell ids keep the true column number.
                if (currentColWidth > 0) {
                   LinearLayout currentLayOut;
                   if(isHeaderAdapter()){
                       currentLayOut= (LinearLayout) inflater.inflate(R.layout.header_cell_view, null);
                       TextView senzor_name_tv= (TextView)currentLayOut.findViewById(R.id.titleSensorName);
                       TextView unit_name_tv= (TextView)currentLayOut.findViewById(R.id.titleUnitName);
                       senzor_name_tv.setWidth(currentColWidth);
                       unit_name_tv.setWidth(currentColWidth);
                   }
                    else{
                       currentLayOut= (LinearLayout) inflater.inflate(R.layout.data_cell_view,null);
                       TextView cv= (TextView)currentLayOut.findViewById(R.id.value);
                       cv.setWidth(currentColWidth);
                   }
                    // Offset by one so no cell shares id 0, which goes to the inner row layout.
                    currentLayOut.setId(index+1);
                    // -1 means no column color, so opaque white, whose int value is also -1,
                    // cannot be set as a column color.
                    if(tableParams.l_columnBackColor.get(index)!=-1)currentLayOut.setBackgroundColor(tableParams.l_columnBackColor.get(index));
                    linLayoutInsideScrollView.addView(currentLayOut);
                    holder.cellList.add(currentLayOut);
                }

                index++;
            }

            linLayoutInsideScrollView.setId(0);
            HorizontalScrollView horizontalRowScrollView = new HorizontalScrollView(m_mainWindow);
            horizontalRowScrollView.addView(linLayoutInsideScrollView);
            horizontalRowScrollView.setHorizontalScrollBarEnabled(false);
            horizontalRowScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The event is consumed so the row does not scroll on its own. Horizontal
                    // movement reaches every row through onScroll and HScrollTheListBy.
                    if(gestureScanner!=null)
                        gestureScanner.onTouchEvent(event);

                    return true;
                }
            });
            ((ViewGroup) rowView).addView(horizontalRowScrollView);
            //put the row scroll view in rowsList, and let the holder be the tag.
            list_rowsLayouts.add(horizontalRowScrollView);
            rowView.setTag(holder);
        } else {
            //every time it disappeared from view and then reappeared.
            holder = (tableRowHolder) rowView.getTag();
            // A recycled row may keep an old scroll offset, so when the position changed all rows
            // are aligned to the most common offset.
            if(current_position!=last_position)
                syncListToMostCommonScrollState();
        }
        fillRowWithData( holder);
        last_position=position;
        return rowView;
    }

    /**
     * Counts the row views created so far, not rows of data.
     */
    int getNumOfViewsOnTable(){
        return list_rowsLayouts.size();

    }
    private void fillRowWithData( tableRowHolder holder) {
        TextView currentView;  //the object that holds text to be shown in the cell - TextView.
        View currentCellI; //The object corresponding to the current row-index in the cell list.
        TextView senzor_name_tv,unit_name_tv;
        for (int currentCol = 0; currentCol < holder.cellList.size(); currentCol++) {

            currentCellI= holder.cellList.get(currentCol);
            // the cell id holds the column position + 1
            int currentColumn = currentCellI.getId()-1;
            if(isHeaderAdapter()){
                senzor_name_tv= (TextView)currentCellI.findViewById(R.id.titleSensorName);
                unit_name_tv= (TextView)currentCellI.findViewById(R.id.titleUnitName);
                // For the header, m_tableRows is indexed by column: entry 0 is the sensor name and
                // entry 1 is the unit.
                senzor_name_tv.setText(m_tableRows.get(currentColumn).get(0));
                String unit_name= m_tableRows.get(currentColumn).get(1);
                if(unit_name!= null && unit_name.length()>0){
                    unit_name_tv.setText("["+unit_name +"]");
                }

            } else{

                currentView= (TextView)currentCellI.findViewById(R.id.value);
                // Data cells of columns past columnAmount stay empty from row current_DataIndex
                // onward.
                if (currentColumn >= columnAmount && current_position >=current_DataIndex  )
                {
                    currentView.setText("");
                    // Only the first cell of the row posts message 50, and only while multi-log
                    // fetching runs and the data index has reached the number of row views.
                    if(currentCol==0 && CGraphWindow.sMultiLogIsRunningFetching  &&  current_DataIndex>=this.getNumOfViewsOnTable() ){
                        CMainWindow.mHandler.sendEmptyMessage(50);
                        currentView.setText("");
                    }

                } else {
                    currentView.setText(getCellData(currentColumn, current_position));
                }
                colorCellBackgroundIfNeeded(currentView, currentCol);
            }


        }
    }
    /**
     * @param branch the branch to search inside.
     * @param x the time value to look for the closest match for among the branch samples.
     *
     * @return index of the last element in the branch whose x value is smaller or equal to x. return -1 if the first
     * sample is already greater than x, or if no such sample exists.
     */
    int findClosestIndexBelowNumber( CDataBranch branch, int x){
        // Scans backwards from the last sample and assumes ascending x values, e.g. x samples [0,
        // 10, 20] and x = 15 give 1. An empty branch gives -1.
        int index= branch.getNumOfSamples();
        if(index>0){  //first check that it is not the first element.
            if(branch.getXSample(0) > x) {
                return -1;
            }
        }

        for( --index; index>=0; index--){
            if(branch.getXSample(index)<= x)
                return index;
        }
        return -1;
    }

    /**
     * @param branch
     *            , the branch to search in
     * @param x
     *            , the time value to search
     * @return index of the last element in the branch, starting from index x at most, whose x value is smaller or
     *         equal to x; if such element was not found return -1
     */
    int findFirstValBelowOrEqualToNumber(CDataBranch branch, int x){
        int index= branch.getNumOfSamples();
        if(index>0){  //first check that it is not the first element.
            if(branch.getXSample(0) > x) {
                return -1;
            }
        }

        // The search starts at index min(x, last). This skips no match when each sample's x value
        // is at least its index, e.g. [0, 2, 4, 6] with x = 3 starts at 3 and returns 1.
        index= x< index ? x : index-1;
        for( ; index>=0; index--){
            if(branch.getXSample(index)<= x)
                return index;
        }
        return -1;
    }

    /**
     *
     * @param background
     *            the background drawable
     * @param columnNum
     *            the column to check the color condition upon.
     */
    private void colorCellBackgroundIfNeeded(TextView background, int columnNum) {
        // highlight first, either because the whole row is needed to be highlighted, or because of a certain column,
        // and only then the column color.

        if ( (current_position >= tableParams.startHighlightIndex && current_position <= tableParams.endHighlightIndex) || columnNum== m_highlightedColum)
            background.setBackgroundResource(R.drawable.table_cell_highlighted);
        else if(tableParams.l_columnBackColor.size()>columnNum && tableParams.l_columnBackColor.get(columnNum)!=-1)
            background.setBackgroundColor(tableParams.l_columnBackColor.get(columnNum));
        else
            background.setBackgroundResource(R.drawable.table_cell);
    }

    void HScrollTheListBy(int scroll_x, boolean b_doRefreshTable){
        // The listener is told before the rows move. Passing false lets a listener mirror the
        // scroll onto another adapter without being called back.
        if(this.scrollViewListener != null && b_doRefreshTable)
            scrollViewListener.tableScrolled(this, scroll_x);
        for(HorizontalScrollView i : list_rowsLayouts)
            i.scrollBy(scroll_x, 0);
    }

    void fullScrollLeft(boolean b_doRefreshTable){
        if(this.scrollViewListener != null && b_doRefreshTable)
            scrollViewListener.fullScroll(this);
        for(HorizontalScrollView i : list_rowsLayouts)
            i.fullScroll(HorizontalScrollView.FOCUS_LEFT);
    }

    public void HScrollTheListTo(int scroll_x, boolean b_doRefreshTable){
        if(this.scrollViewListener != null && b_doRefreshTable)
            scrollViewListener.tableScrolled(this, scroll_x);
        for(HorizontalScrollView i : list_rowsLayouts)
            i.scrollTo(scroll_x, 0);
    }

    public void VScrollTheListBy(int scroll_y){
    }

    /**
     * is used when a row is disappeared from view and then shown again, when scrolling the list - the last state used is bogus, so it should
     * be set according to the most common scroll state of the rows.
     */
    private void syncListToMostCommonScrollState() {
        int bestScrollXState= getMostCommonXScrollState(list_rowsLayouts);

        for(HorizontalScrollView i : list_rowsLayouts)
            i.scrollTo(bestScrollXState, 0);

    }

    /**
     * Counts rows per scroll offset and returns the offset with the most rows. Ties go to the
     * smallest offset, since keys are ascending and only a larger count replaces the best. For
     * example [120, 120, 0] gives 120, and an empty list gives 0.
     */
    private int getMostCommonXScrollState(List<HorizontalScrollView> list) {
        SparseIntArray scrollStates= new SparseIntArray();
        for (HorizontalScrollView i : list) {
            // Counts are never below 1, so -1 from get means the offset is not yet counted.
            if(scrollStates.get(i.getScrollX(), -1)!= -1)
                scrollStates.put(i.getScrollX(), scrollStates.get(i.getScrollX())+1);
            else
                scrollStates.put(i.getScrollX(), 1);
        }
        int size= scrollStates.size();
        int maxSize= 0, maxSizeIndex= 0;
        for(int i=0; i<size; i++){
            int key= scrollStates.keyAt(i);
            int size_of_possible_max= scrollStates.get(key);
            if(size_of_possible_max > maxSize){
                maxSizeIndex= key;
                maxSize= size_of_possible_max;
            }
        }

        return maxSizeIndex;
    }

    void setTableScrollListener(CTableScrollListener tScLi) {
        scrollViewListener = tScLi;
    }
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // In drag-and-drop mode the gesture detector is turned off, so touches on the grids go to
        // the main window through onTouch until ACTION_UP.
        moveToDnDMode();
        m_mainWindow.onTableLongClicked();
    }

    private void moveToDnDMode(){
        b_tableMode= false;
        setGestureDetectorState(false);
    }

    private void moveToTableMode(){
        b_tableMode= true;
        setGestureDetectorState(true);
    }


    public void enableTouchListenersOnRowScrollers(View.OnTouchListener listerner){
        for(int i=0; i<list_rowsLayouts.size(); i++)
            list_rowsLayouts.get(i).setOnTouchListener(listerner);
    }

    public void disableTouchListenersOnRowScrollers(){
        for(int i=0; i<list_rowsLayouts.size(); i++)
            list_rowsLayouts.get(i).setOnTouchListener(null);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        HScrollTheListBy((int) distanceX,true);
        return true;
    }
    @Override
    public void onShowPress(MotionEvent e) {
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
    public boolean isItOneOfTheRowScrollViews(View t) {
        return list_rowsLayouts.contains(t);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A non-touchable table consumes every event, so nothing scrolls.
        if(!b_isTouchable)
            return true;

        if(!b_tableMode && (v== m_mainWindow.mTableView.mGridViewData || v== m_mainWindow.mTableView.mGridViewTitles ) ){
            // Any pending timer is cancelled so ScheduledTask cannot end drag-and-drop mode a
            // second time.
            if(timer_actionCanceld!=null){
                timer_actionCanceld.cancel();
                timer_actionCanceld.purge();
                timer_actionCanceld= null;
            }

            if (event.getAction() == MotionEvent.ACTION_MOVE)
                m_mainWindow.actionMove(v, event);
            if (event.getAction() == MotionEvent.ACTION_UP){
                moveToTableMode();
                m_mainWindow.actionUp((View)v.getParent()); /* sending this up to the parent*/
            }

            return true;
        }

        if(gestureScanner != null)
            gestureScanner.onTouchEvent(event);

        // Returning false lets the GridView still handle the event itself, such as vertical
        // scrolling.
        return false;

    }
    public boolean removeRowBackGroundColor(int rowIndex){
        int index= tableParams.m_rowsAndColors.rowIndexes.indexOf(rowIndex);
        if(index==-1)
            return false;
        // remove(int) removes by position here, not by value; both lists lose the same position to
        // stay aligned.
        tableParams.m_rowsAndColors.rowIndexes.remove(index);
        tableParams.m_rowsAndColors.colors.remove(index);
        return true;

    }

    View getRowLayout(int position){
        return list_rowsLayouts.get(position);
    }
    void clearAllRowsBackgroundList(){
        tableParams.m_rowsAndColors.clearLists();
        tableParams.startHighlightIndex= tableParams.endHighlightIndex= -1;//the default is -1 because no row by that index should ever exist.
    }

    private boolean isHeaderAdapter(){
        // A header adapter is created with exactly one row, the column titles.
        return maxAmountOfRows==1;
    }

    private static String getIndexColumnValue(int row){
        // Rows are shown counting from 1.
        return String.valueOf(row+1);
    }
    private static String getTimeColumnValue(int currentRow,float basicTimeInterval,double TimeunitMultiplayer) {
        // the translation to hour with int variables is not accurate, need to use real variables
        float currentTime = (float) TimeunitMultiplayer * basicTimeInterval * currentRow;
        // Multipliers below 1 give a clock format in whole seconds; the fraction is truncated,
        // e.g. row 25 at 0.1 s shows 00:00:02.
        if (TimeunitMultiplayer < 1) {
            int totalSeconds = (int) (currentRow * basicTimeInterval);
            return TimeInSecondsTo_hh_mm_ss(totalSeconds);

        } else {
            //Here we find the exponent that we need to display for our accuracy:
            int decimalExponent = (int) Math.max(2, -Math.log10(basicTimeInterval * TimeunitMultiplayer) + 1);
            // Adds 10^-(digits+1) so a float just under a round value, such as 0.29999998, is
            // pushed above it before formatting.
            currentTime = currentTime + (float) Math.pow(10,  -(decimalExponent+1));
            String result = nf.format(currentTime);
            return CTableView.accuracyChop(result, decimalExponent);
        }
    }

    void setFractionDigits(int numbr){
        nf.setMaximumFractionDigits(numbr);
    }

    /**
     *
     * @param column the index of the column to return the data for
     * @param sample the sample index (row)
     *
     * @return the data of the given cell as a string: column 0 holds the row index, column 1 holds the time
     * (or the frequency for fourier data, or the manual sample time), and the other columns hold the sensor values.
     */
    String getCellData(int column, int sample) {
        // if column == 0 then put here the index
        if (column == 0) {
            return getIndexColumnValue(sample);
        }
        //if column==1, do your checks, and fill repeatedly with a time string.
        else if (column == 1) {
            // The time column reads the branch of data column 0; manual sample time is checked
            // before it and before the fourier case.
            CDataBranch branch= CDataManager.getInstance(m_mainWindow.m_logic).GetDataBranch(m_mainWindow.getTableView().getDataColumnKey(0));

            //In the case of Manual Sample the time column is taken from the manual sample time branch
            if (m_mainWindow.getTableView().tableData.m_IsManualSampleExperiment) {
                return getManualSampleTimeAtIndex(sample);
            }

            //This for the case of spectrum window / fourier. the x-axis this time doesn't represent time. It represents frequencies
            if(branch != null && branch.getUserSensorId()== EnumSensors.FUNCTION_FOURIER) {
                if(branch.XArray.getSize()<=sample){
                    return "";
                }
                float xVal= branch.getXSample(sample);
                return CMiLabDef.Double2String_simple(xVal,2);
            }

            return getTimeColumnValue(sample, m_mainWindow.getTableView().tableData.basicTimeInterval, m_mainWindow.getTableView().tableData.TimeunitMultiplayer);

        } else {

            CDataFolder df = CDataManager.getInstance(m_mainWindow.m_logic).getCurrentDataFolder();
            if (df == null) return "";

            // Sensor columns start at table column 2, so table column 2 maps to data column key 0.
            CDataBranch branch = CDataManager.getInstance(m_mainWindow.m_logic).GetDataBranch(m_mainWindow.getTableView().getDataColumnKey(column - 2)); // -2 because of index and time columns

            if (branch == null) return ""; //if the branch does not exist return an empty string
            if (branch.getNumOfSamples()<=0)return "";

            final int startIndx = branch.getStartSampleIndex();

            // Rows at or past the end of this branch's data are empty; the branch's data may begin
            // at a later row (startIndx).
            if (sample >= startIndx + branch.getYSize()) return "";
            if (sample < startIndx) return "";
            int relativeIndex = sample - startIndx; // real index in the branch's data

            // empty point marker
            if (branch.getXSample(relativeIndex) == -9.999999E06)
                return "";
            float yVal = branch.getYSample(relativeIndex);
            // Float.MAX_VALUE marks a sample without a value.
            if (yVal == Float.MAX_VALUE)
                return "N.A.";

            // Take care of the accuracy
            nf.setMaximumFractionDigits(3);

            // If the Y serie is a Location/Time serie, update the format
            if (df.getLocationData() != null) {
                if (branch.m_key == df.getLocationData().Key_locationLatitude
                        || branch.m_key == df.getLocationData().Key_locationLongitued) {
                    nf.setMaximumFractionDigits(6);
                } else if (branch.m_key == df.getLocationData().Key_locationTime) {

                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
                    // Location time samples hold epoch milliseconds.
                    return sdf.format(new Date((long) yVal));
                }
            }
            return nf.format(yVal);
        }
    }
    private String getManualSampleTimeAtIndex(int sample) {
        CDataBranch manualSample = CDataManager.getInstance(
                                           m_mainWindow.m_logic)
                .GetDataBranch(m_mainWindow.getTableView().tableData.m_ManualSampleTimePlotKey);
        if (manualSample == null || sample >= manualSample.getNumOfSamples()) return "";
        // The manual sample branch holds elapsed milliseconds as its y values.
        int instant = (int) manualSample.getYSample(sample);
        return milliSecondsTo_hh_mm_ss_millis(instant);
    }

    private String milliSecondsTo_hh_mm_ss_millis(int millis) {

        // Example: 3723045 ms gives 01:02:03.045. Hours do not wrap at 24.
        int hours = (int) millis / (3600 * 1000);
        millis = millis - 3600 * 1000 * hours;
        int min = millis / (60 * 1000);
        millis = millis - 60 * 1000 * min;
        int sec = millis / (1000);
        millis = millis - 1000 * sec;

        return String.format("%02d:%02d:%02d.%03d", hours, min, sec, millis);

    }

    private static String TimeInSecondsTo_hh_mm_ss(int totalSeconds) {

        int currentTime = totalSeconds;
        // Example: 3725 s gives 01:02:05.
        int hours = currentTime / 3600;
        currentTime = currentTime - 3600 * hours;
        int min = currentTime / 60;
        currentTime = currentTime - 60 * min;
        int sec = currentTime;

        return String.format("%02d:%02d:%02d", hours, min, sec);

    }

    /**
     * @param column  the index of the column to return the unit for
     * @return the unit or "" if the unit doesn't exist
     */

    String getCellUnit(int column) {
        // in a manual sample experiment we decrease the column because the first one is the timestamp
        if (m_mainWindow.getTableView().tableData.m_IsManualSampleExperiment) {
            // In a manual sample experiment the columns are shifted one place, e.g. column 3 maps
            // to data column key 0.
            column = column - 1;
        }
        // The index and time columns have no unit.
        if (column <= 1)return "";

        // If no Data folder, return !
        CDataFolder df = CDataManager.getInstance(m_mainWindow.m_logic).getCurrentDataFolder();
        if (df == null) return "";

        CDataBranch branch = CDataManager.getInstance(m_mainWindow.m_logic).GetDataBranch(m_mainWindow.getTableView().getDataColumnKey(column - 2)); // -2 because of index and time columns
        if (branch == null) {
            return "";
        } else {
            return branch.getUnit();
        }
    }


   /**
    * Runs on the Timer's own thread and ends drag-and-drop mode the same way ACTION_UP does in
    * onTouch.
    */
   class ScheduledTask extends TimerTask {
        @Override
        public void run() {
            moveToTableMode();
            m_mainWindow.actionUp((View) m_mainWindow.mTableView.mGridViewData.getParent()); /* sending this up to the parent*/
        }

    }

}
