package fourier.milab;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.List;

/**
 * Table view.
 */
public class CTableView extends View implements CTableScrollListener
{
	CTableAdapter 	tableAdapter_titles;
	CTableAdapter 	tableAdapter_data;
	TableData		tableData;
	public static final int TIME_COLUMN_INDEX = 1;
	private int 			sampleAmount		= -1;
	GridView 	mGridViewTitles;
	GridView 	mGridViewData;
	int				mTableWidth;	
	CMainWindow 	m_mainWindow;
	boolean 		holdUpdateList 					= false;
	boolean			b_timeColumnExsist 				= false;
	boolean 		b_experimentJustStarted 		= false;
    private Paint m_Paint = new Paint();  
	
	long lastTimeScrollMsg =0;
	
	public CTableView(Context c, AttributeSet settings)
	{
		super(c, settings);		
	}
	
	public CTableView(Context c, GridView GridViewArchiveFiles1, GridView GridViewArchiveFiles2, List<ColumnTitle> m_list_titles, List<List <String> > m_list_branches)
	{
		super(c);

		
		// The context must be a CMainWindow, otherwise this cast throws.
		m_mainWindow = (CMainWindow)c;
		
		
		tableData = new TableData();
		
		if(m_list_titles != null)
		{
			tableData.mList_titles = m_list_titles;
		}
		
		
		// set table grid view 1
		mGridViewData = GridViewArchiveFiles1;
		
		// set table grid view 2
		mGridViewTitles = GridViewArchiveFiles2;
		
		// With no titles supplied, the table is filled with startTableColumnAmount blank columns
		// before init, so the grids get that many columns.
		if(tableData.mList_titles.size() == 0)
			clearTableData(tableData.startTableColumnAmount);
		
		
		init((int)getResources().getDimension(R.dimen.table_default_column_width));
		
		
	}
	
	int getTitleAmount()
	{
		if(tableData == null)
			return 0;
		
		return tableData.mList_titles.size();
	}
	
	String getTitleAtIndex(int index)
	{
		if(tableData == null)
			return null;
		
		// An out-of-range index gives null rather than throwing.
		if(index<0 || index >= tableData.mList_titles.size())
			return null;
		
		return tableData.mList_titles.get(index).titleName;
	}
	
	
	int getColumnsAmount()
	{
		if(tableData == null)
			return 0;
		
		return tableData.mList_titles.size();
	}
	
	String getDataAtIndex(int rowIndex, int columnIndex)
	{
		return tableAdapter_data.getCellData(rowIndex, columnIndex);
	}

	
	int getDefaultCleanTableColumnAmount()
	{
		return tableData.startTableColumnAmount;
	
	}
	/**
	 * Initialize the table.
	 */
	public void init(int tablePureGridLayoutColumnWidth)
	{
		
	    float scale = getContext().getResources().getDisplayMetrics().density;
	    float textSize = getResources().getDimension(R.dimen.milab_default_text_size)*scale;
	    m_Paint.setTextSize(textSize);	
		
		mTableWidth = 50;
		
		if(mGridViewTitles != null)
		{
			setDefaultGridViewTitlesParams();
			tableAdapter_titles = setNewAdapter(m_mainWindow, tableAdapter_titles, mGridViewTitles, R.layout.header_cell_view, rearangeTitlesList(tableData.mList_titles),tableData.mList_titles.size(), true,1,tablePureGridLayoutColumnWidth);
		}
		
		if(mGridViewData != null){
			setDefaultGridViewDataParams(mGridViewData);
			// The titles grid holds one row and the data grid allows up to 1,000,000 rows. The
			// data grid gets no title lists.
			tableAdapter_data = setNewAdapter(m_mainWindow, tableAdapter_data, mGridViewData, R.layout.data_cell_view , null , tableData.mList_titles.size(), true,1000000,tablePureGridLayoutColumnWidth);
		}
	}
	
	/**
	 * Set a new adapter to the grid view.
	 */
	private CTableAdapter setNewAdapter(Context c, CTableAdapter oldTableView,GridView tableView, int resourceId, List<List <String> > dataLists, int columnNum, boolean isDataDate, int totalRowNum, int tablePureGridLayoutColumnWidth)
	{
		CTableAdapter tmpTableAdapter = null;
		// A null old adapter builds a new one. Otherwise the existing adapter is cleaned and
		// reused, which is the path refreshBothAdapters takes when showToast is false.
		if(oldTableView == null)
			tmpTableAdapter = new CTableAdapter(m_mainWindow, tableView, resourceId, dataLists, columnNum, isDataDate, totalRowNum);
		else
			tmpTableAdapter = oldTableView.cleanBeforeRemake();
		
		// -1 means no amount was ever set, and 0 is the value clearTableData leaves. In both cases
		// the index column is sized as if there were 50 rows.
		if(sampleAmount != 0 && sampleAmount != -1)
			setDefaultAdapterParams(tmpTableAdapter, sampleAmount,tablePureGridLayoutColumnWidth);
		else
			setDefaultAdapterParams(tmpTableAdapter, 50,tablePureGridLayoutColumnWidth);
		
		tableView.setAdapter(tmpTableAdapter);
	
		return tmpTableAdapter;
	}
	
	
	private void setDefaultAdapterParams(CTableAdapter adapter, int timeRowsAmount, int tablePureGridLayoutColumnWidth)
	{
		
		adapter.setAllColumnsWidth(tablePureGridLayoutColumnWidth);
		
		setSizeOnIndexColumnAccordingToSamplesAmount(adapter, timeRowsAmount);

		
		// Time column default width
		
		if (tableData.m_IsManualSampleExperiment)
		{
			// A width of 0 hides the time column for manual-sample experiments.
			adapter.setColumnWidth(1, 0);
		}
		else
		{
			// scaledDensity / density is the user's font scale, so the time or frequency column
			// widens with larger system fonts. For example, a font scale of 1.3 turns a 100 px
			// dimension into 130 px.
			float fScale = (float)getContext().getResources().getDisplayMetrics().scaledDensity / (float)getContext().getResources().getDisplayMetrics().density;
			
			// Whether the data is a Fourier result is decided by the first branch of the current
			// folder only.
			if (isFourierTransform())
			{
				adapter.setColumnWidth(1, (int)(getResources().getDimension(R.dimen.table_frequency_column_width) * fScale) );
			}
			else
			{
				// Time Column width should be different
				adapter.setColumnWidth(1, (int)(getResources().getDimension(R.dimen.table_time_column_width) * fScale) );	
			}
			
		}
		adapter.setGestureDetectorState(true);
		adapter.setTableScrollListener(this);
	}
	
	private boolean isFourierTransform()
	{
		boolean isFourier = false;
		CDataFolder dataFolder = m_mainWindow.m_logic.m_dataManager.getCurrentDataFolder();
		
		if (dataFolder != null && dataFolder.getDataBranches() != null && dataFolder.getDataBranches().size() > 0)
		{
			CDataBranch branch = (CDataBranch) dataFolder.getDataBranches().get(0);
			if (branch != null && branch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
				isFourier = true;
			
		}
		
		return isFourier;
	}
	
	
	/**
	 * Reset the table data to the given number of empty columns.
	 * @param columns
	 */
	public void clearTableData(int columns)
	{
		// A reset also drops manual-sample state and sets the sample amount to 0, so the next
		// adapter build uses the 50-row default.
		tableData.m_IsManualSampleExperiment = false;
		tableData.m_ManualSampleTimePlotKey = -1;
		tableData.mList_titles.clear();
		for(int i=0;i<columns;i++)
			tableData.mList_titles.add(new ColumnTitle("", "", -1));
		
		if (tableAdapter_data != null)
			tableAdapter_data.current_DataIndex = -1;
		clearDataKeys();
		
		tableData.currentTimeInterval = 0;
		setSampleAmount(0);
	}

	
	public void refreshBothAdapters(int tablePureGridLayoutColumnWidth, boolean showToast)
	{
		if(showToast)
		{
			tableAdapter_titles = setNewAdapter(m_mainWindow, null, mGridViewTitles, R.layout.header_cell_view, rearangeTitlesList(tableData.mList_titles), tableData.mList_titles.size(), true,1,tablePureGridLayoutColumnWidth);
			
			tableAdapter_data = setNewAdapter(m_mainWindow, null, mGridViewData, R.layout.data_cell_view , null, tableData.mList_titles.size(), true,1000000,tablePureGridLayoutColumnWidth);
			
		}else
		{
			tableAdapter_titles = setNewAdapter(m_mainWindow, tableAdapter_titles, mGridViewTitles, R.layout.header_cell_view,rearangeTitlesList(tableData.mList_titles),tableData.mList_titles.size(), true,1,tablePureGridLayoutColumnWidth);
			tableAdapter_data = setNewAdapter(m_mainWindow, tableAdapter_data, mGridViewData, R.layout.data_cell_view , null, tableData.mList_titles.size(), true,1000000,tablePureGridLayoutColumnWidth);
		}
	}
	
	/**
	 * Clear the branch keys shown in the table.
	 */
	public void clearDataKeys()
	{
		tableData.m_branchesKeys.clear();
	}
		
	/**
	 * Add a data column to the table.
	 * @param branchKey
	 * @param title
	 * @param unit
	 * @param globalLabId
	 */
	public void addColumn(int branchKey, String title, String unit, int globalLabId)
	{
		// A key is recorded only once, so a caller that already added the key
		// (AddArchiveExperiment) does not get a duplicate entry.
		if(tableData.m_branchesKeys.indexOf(branchKey) == -1)
			tableData.m_branchesKeys.add(branchKey);
		
		// Add title create grid view charts
		if(tableData.mList_titles.size() > 2)
		{
			int index = -1;
			
			// find avilablle index
			for(int i=2;i<tableData.mList_titles.size();i++)
			{
				if(tableData.mList_titles.get(i).titleName.equals(""))
				{
					index = i;
					tableData.mList_titles.set(i, new ColumnTitle(title, unit, globalLabId));
					break;
				}
			}
			
			// no index, create new 
			if(index == -1)
				tableData.mList_titles.add(new ColumnTitle(title, unit, globalLabId));
		
		}
		else
			tableData.mList_titles.add(new ColumnTitle(title, unit, globalLabId));
				
	}
	
	/**
	 * clear all titles and units.
	 */
	public void clearAllTitles()
	{
		tableData.mList_titles.clear();
	}
	
	
	/**
	 * set the title of the first column (the # column), with an empty unit.
	 * @param title
	 */
	public void setFirstColumnTitle(String title)
	{
		tableData.mList_titles.set(0, new ColumnTitle(title, "", -1));
		// This needs the titles adapter, which exists only after init or refreshBothAdapters ran
		// with a title grid.
		tableAdapter_titles.m_tableRows.get(0).set(0, title);
	}
	
	/**
	 * set the title and unit of the time column.
	 * @param title
	 * @param unit
	 */
	public void setTimeColumnTitleAndUnit(String title, String unit)
	{
		tableData.mList_titles.set(1, new ColumnTitle(title, unit, -1));
		tableAdapter_titles.m_tableRows.get(1).set(0, title);
	}
	

	/**
	 * Set the title background color.
	 * @param titleIndex
	 * @param color
	 */
	public void setTitleColor(int titleIndex, int color)
	{
		tableAdapter_titles.setColumnBackColour(titleIndex, color);
	}
	
	/**
	 * Set the title and unit of the data column of the given branch.
	 * @param branchKey
	 * @param title
	 * @param unit
	 * @param globalLabId
	 * @return false if the branch is not in the table
	 */
	public boolean setColumnTitleAndUnit(int branchKey, String title, String unit, int globalLabId)
	{
		if(!tableData.m_branchesKeys.contains(branchKey))
			return false;
		else
		{
			int index = tableData.m_branchesKeys.indexOf(branchKey);
			// Data columns start after the "#" column (0) and the time column (1), so the branch
			// at position i of m_branchesKeys owns title column i + 2. For example, the first key
			// maps to column 2. The titles adapter row at that column holds the title at slot 0
			// and the unit at slot 1, matching the [title, unit] pairs built by
			// rearangeTitlesList.
			tableData.mList_titles.set(index + TIME_COLUMN_INDEX + 1, new ColumnTitle(title, unit, globalLabId));
			
			// <TitleHeader, Unit>
			tableAdapter_titles.m_tableRows.get(index + TIME_COLUMN_INDEX + 1).set(0, title);
			tableAdapter_titles.m_tableRows.get(index + TIME_COLUMN_INDEX + 1).set(1, unit);
			return true;
		}
	}

	public void setTimeColumnIntervalAsFastestRateOnFolder(CDataFolder dataFolder)
	{
		List<CDataBranch> dataBranchesFromCache = dataFolder.getDisplayedDataBranchesWithoutPrediction();
		
		   // Starts at MAX_VALUE so the smallest branch interval wins, and the time unit name
		   // follows that fastest branch. With no branches, the interval stays at MAX_VALUE and
		   // the unit fields keep their previous values.
		   tableData.basicTimeInterval = Integer.MAX_VALUE;
		   for (CDataBranch db : dataBranchesFromCache)
		   {
			   CLogic.ExperimentInterval expInter = CMiLabDef.GetExperimentInterval(db.m_enRate);
			   if(tableData.basicTimeInterval  > expInter.TimeInterval)
			   {
				   tableData.basicTimeInterval = expInter.TimeInterval;
				   setTimeUnitNameAndMultiplayer(expInter.DefaultUnit);
			   }
		   } 
	}
	
	public int getSampleAmount()
	{
		return sampleAmount;
	}
	
	public void setSampleAmount(int amount)
	{
		this.sampleAmount = amount;
	}

	/**
	 * Set the proper parameters of the title grid view.
	 */
	public void setDefaultGridViewTitlesParams()
	{
		mGridViewTitles.setStretchMode(GridView.NO_STRETCH);
		mGridViewTitles.setNumColumns(tableData.mList_titles.size());
		mGridViewTitles.setColumnWidth(mTableWidth);
		mGridViewTitles.setClickable(false);
	}
	
	/**
	 * Set the proper parameters of the data grid view.
	 */
	public void setDefaultGridViewDataParams(GridView data)
	{
		
		data.setStretchMode(GridView.NO_STRETCH);
		// The data grid has a single column, while the titles grid has one column per title.
		data.setNumColumns(1);
		data.setColumnWidth(mTableWidth);
		data.setClickable(false);
	}
	
	/**
	 * Set proper table column width
	 * @param width
	 */
	public void setTableWidth(int width)
	{
		mTableWidth = width;
		mGridViewData.setColumnWidth(mTableWidth);
		
		if(mGridViewTitles != null)
			mGridViewTitles.setColumnWidth(mTableWidth);
	}
	
	/**
	 * Get the Y values of the branch shown in the given data column.
	 * @param dataIndex
	 */
	public float[] getTableColumnData(int dataIndex)
	{
		// dataIndex is a position in m_branchesKeys, not a grid column. Data column c corresponds
		// to dataIndex c − 2.
		int key = tableData.m_branchesKeys.get(dataIndex);
		CDataBranch data = m_mainWindow.m_logic.m_dataManager.GetDataBranch(key);
		return data.YArray.m_dataArray;
		
		
	}
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Android's baseline density is 160 dpi. For example, 10 dp at 320 dpi is 20 px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	/**
	 * Refresh the table data view
	 */
	public void refreshTableData()
	{
		tableAdapter_data.notifyDataSetChanged();
	}
	
	/**
	 * Refresh the table title view
	 */
	public void refreshTableTitles()
	{
		tableAdapter_titles.notifyDataSetChanged();
	}
	
	/**
	 * Set accuracy
	 */
	public void setAccuracy(int a)
	{
		tableData.mAccuracyPlaces = a;
		tableAdapter_data.setFractionDigits(a);
	}
	
	public int getAccuracy()
	{
		return tableData.mAccuracyPlaces;
	}
	
	/**
	 * add a whole archived experiment.
	 * 
	 * @param folder
	 */
	void AddArchiveExperiment(CDataFolder folder)
	{
		
		
		// taking all the relevant branches.
		if(folder == null)
		{
			clearTableData(tableData.startTableColumnAmount);
			return;
		}
			
		List<CDataBranch> branches = folder.getDisplayedDataBranchesWithoutPrediction();
		if(branches.size() == 0)
		{
			clearTableData(tableData.startTableColumnAmount);
			return;
		}
		
		
		// creating table space.
		clearTableData(Math.max(branches.size() + 2, tableData.startTableColumnAmount));
		
		// filling the titles and creating table display.
		
		for(CDataBranch db : branches)
		{		
			// A manual-sample-time branch gets no column of its own. Its key is remembered, and
			// the flag makes setDefaultAdapterParams give the time column zero width.
			if (db.getDataOrigen() == CMiLabDef.enDataOrigen.MANUAL_SAMPLE_TIME)
			{
				tableData.m_IsManualSampleExperiment = true;
				tableData.m_ManualSampleTimePlotKey = db.m_key;
				continue;
				
			}
			tableData.m_branchesKeys.add(db.m_key);
			
			// Add title create grid view charts
			addColumn(db.m_key, String.valueOf(db.m_key), db.getUnit(), db.getSensorGlobalLabId());
		}
		
		setFirstColumnTitle("#");
		setTimeColumnIntervalAsFastestRateOnFolder(folder);

		if(((CDataBranch)branches.get(0)).getUserSensorId() == EnumSensors.FUNCTION_FOURIER )
		{
			setTimeColumnTitleAndUnit(getResources().getString(R.string.table_frequency_column_title), getResources().getString(R.string.Hz));
		}
		else
		{
			setTimeColumnTitleAndUnit(getResources().getString(R.string.table_time_column_title), "");
		}

		
		CMainWindow.sendMsg_REFRESH_TABLE_ADAPTERS(folder.getCurrentMaxSamplesFromALLBranches());
        CMainWindow.mHandler.sendEmptyMessage(4);
        CMainWindow.mHandler.sendEmptyMessageDelayed(0, 200);
        
	}
	

	/**
	 * Update the table at the first iteration.
	 */
	void updateAtExpFirstIteration()
	{
		CDataFolder dataFolder = CDataManager.getInstance(m_mainWindow.m_logic).getCurrentDataFolder();
		
		if(dataFolder != null)
		{
			List<CDataBranch> dataBranchesFromCache = dataFolder.getDisplayedDataBranchesWithoutPrediction();
			// The table is only cleared if it already has titles. A table with no titles is filled
			// purely by addColumn.
			if(tableData.mList_titles.size() != 0)
				clearTableData(Math.max(dataBranchesFromCache.size() + 2, tableData.startTableColumnAmount));// +2 is for the index column and the time column.
			
			String newDataString = getResources().getString(R.string.new_data_column); 
			
			for (CDataBranch dataBranch : dataBranchesFromCache)
			{
				if (dataBranch.getDataOrigen() == CMiLabDef.enDataOrigen.MANUAL_SAMPLE_TIME)
				{
					tableData.m_IsManualSampleExperiment = true;
					tableData.m_ManualSampleTimePlotKey = dataBranch.m_key;
					continue;
					
				}
				
				addColumn(dataBranch.m_key, newDataString, "", dataBranch.getSensorGlobalLabId());
			} 
		}
	}
	
	/**
	 * Update the table.
	 */
	public void updateTable()
	{
		boolean refreshAdapters = false;
		// At the first iteration.
		if(b_experimentJustStarted)
		{
			updateAtExpFirstIteration();
			// The flag is cleared so the header setup runs once per experiment start.
			b_experimentJustStarted = false;
			refreshAdapters = true;
			
			setFirstColumnTitle("#");
			setTimeColumnIntervalAsFastestRateOnFolder(m_mainWindow.m_logic.m_dataManager.getCurrentDataFolder());

			if(isFourierTransform())
			{
				setTimeColumnTitleAndUnit(getResources().getString(R.string.table_frequency_column_title), getResources().getString(R.string.Hz));
			}
			else
			{
				setTimeColumnTitleAndUnit(getResources().getString(R.string.table_time_column_title),  tableData.TimeunitName);
			}
			
		}
		
		if (!holdUpdateList)//in order to stop table screen from scrolling while you need to see a table in stable explicit numbers
		{
			// The number of samples in the longest branch, minus one, is the last row index. With
			// no branch keys this becomes -1.
			tableAdapter_data.current_DataIndex = maxBranchIndex(tableData.m_branchesKeys) - 1;
			// Refresh adapters.
			if(refreshAdapters)
			{
				CMainWindow.sendMsg_REFRESH_TABLE_ADAPTERS(m_mainWindow.numOfSamplesOfCurrentSetup());
				CMainWindow.mHandler.sendEmptyMessage(4);

			}
			
			int visualDataIndex = tableAdapter_data.current_DataIndex;
			int numOfVisibleChildren = 0;
			// Update grid view
			
			View vChild = mGridViewData.getChildAt(1);
			
			if (vChild == null)
				vChild = mGridViewData.getChildAt(0);
			
			if (vChild != null && vChild.getHeight() > 0)
			{
				numOfVisibleChildren = mGridViewData.getHeight() / vChild.getHeight();
				
				if (numOfVisibleChildren >0 )
				{	
					if(visualDataIndex <= (numOfVisibleChildren + 1)) // if the end of data is at the start of the table-> rarely happen.
					{
						CMainWindow.mHandler.sendEmptyMessage(0);
					}
					else if(m_mainWindow.homeWin.currentExpInter != null && (m_mainWindow.homeWin.currentExpInter != null ? (m_mainWindow.homeWin.currentExpInter.TimeInterval >= 0.04f ) : false)) 
					{
						mGridViewData.smoothScrollToPosition(visualDataIndex -1);
					}
					else	// or else, scroll only if we can reach the end of the view, or since the last time we scrolled
					{
						long currentTime = System.currentTimeMillis();
						
						// Scroll messages for fast rates are sent at most once every 1500 ms.
						if (currentTime - lastTimeScrollMsg > 1500)
						{
							
							m_mainWindow.sendMessageToScrollTable(visualDataIndex, numOfVisibleChildren);
							
							lastTimeScrollMsg = currentTime;
						}
						
					}
					
				}
				
			}
		}
	}

	/**
	 * @return the current data index
	 */
	int getCurrentDataIndex()
	{
		return this.tableAdapter_data.current_DataIndex;
	}
	
	/**
	 * @return the number of rows that fit in the data grid view
	 */
	int getAmountOfVisibleChildren()
	{
		View child = mGridViewData.getChildAt(1);
		if(child ==null)
		{
			child = mGridViewData.getChildAt(0);
		}
		
		if(child !=null)
		{
			return mGridViewData.getHeight() / child.getHeight();
		}
		else
		return 0;
	}

	/**
	 * @return the last data index on the table
	 */
	int getLastDataIndexOnTable()
	{
		return this.tableAdapter_data.current_DataIndex;
	}
	
	/**
	 * @return the number of views on the table
	 */
	int getAmountOfViewsOnTable()
	{
		return tableAdapter_data.getNumOfViewsOnTable();
	}
	
	class TableData
	{
		int mAccuracyPlaces = 3;			// Accuracy
		double currentTimeInterval = 0;		// Current time interval
		float basicTimeInterval;
		
		
		String 		TimeunitName;
		double 		TimeunitMultiplayer;
		
		boolean 	m_IsManualSampleExperiment = false;
		int 		m_ManualSampleTimePlotKey = -1;
		
		ArrayList<Integer> m_branchesKeys = new ArrayList<Integer>();
		List<ColumnTitle> mList_titles	= new ArrayList<ColumnTitle>();
		
		int startTableColumnAmount = 7;
	}
	/**
	 * Round the value to the given number of decimal places.
	 * @param value
	 * @param places
	 * @return
	 */
	public static double roundToDecimals(double value, int places)
	{
		// Rounds half up at the given number of places. For example, 3.14159 with 2 places gives
		// round(314.159) = 314, divided by 100 = 3.14.
		return Math.round(value*Math.pow(10,places))/Math.pow(10,places);
    }
	
	private void setTimeUnitNameAndMultiplayer(int mTimeUnitType)
	{
		
		
		switch(mTimeUnitType)
		{
		
		case 3: // Second
			
			tableData.TimeunitName = getResources().getString(R.string.table_time_column_title_UnitName_second);
			tableData.TimeunitMultiplayer = 1f;
			break;

		case 2: // mili second
			
			tableData.TimeunitName = getResources().getString(R.string.table_time_column_title_UnitName_milliSecond);
			tableData.TimeunitMultiplayer = 1000f;
			break;

			
		case 4: // Minute
		{
			
			tableData.TimeunitName = getResources().getString(R.string.table_time_column_title_UnitName_Minute);
			// Minute and hour set the multiplier to 0. Unit types not listed leave both fields
			// unchanged.
			tableData.TimeunitMultiplayer = 0;
			break;
		}
		
		case 5: // Hour
		{
			
			tableData.TimeunitName = getResources().getString(R.string.table_time_column_title_UnitName_Hour);
			tableData.TimeunitMultiplayer = 0;
			break;
		}
		}
	}
	
	/**
	 * set the header title background according to active branches colors
	 */
	public void setTableTitleBackgroundsAndNames()
	{
		int columnTitleOffset =0;
		
		// columnTitleOffset counts only branches that are displayed on the graph, so the colour
		// index skips hidden branches.
		for (int key : tableData.m_branchesKeys)
		{
			CDataBranch db = m_mainWindow.m_logic.m_dataManager.GetDataBranch(key);
		
			if (db!=null && db.DisplayedOnGraph)
			{
				CGraphPlot sensorPlot = m_mainWindow.GetGraphWindow().GetSensorPlot(db);
				// the plot may be missing from the plot list
				if(sensorPlot!=null)
					setTitleColor(columnTitleOffset+TIME_COLUMN_INDEX+1, sensorPlot.plotData.PlotColor);
				setColumnTitleAndUnit(key, db.getBranchName(), db.getUnit(), db.getSensorGlobalLabId());
				columnTitleOffset++;
			}
			
		}
		
	}
	
	/**
	 * find the largest number of samples among the given branches
	 * @param branchesKeys
	 * @return
	 */
	int maxBranchIndex(List<Integer> branchesKeys)
	{
		// Returns the largest sample count among the branches, not a branch index. It is 0 when
		// the list is empty or no key resolves to a branch.
		int	indexBranchWithMostSamples = 0;
		
		for(Integer branchIndex: branchesKeys)
		{
			int key = branchIndex;
			CDataBranch db = m_mainWindow.m_logic.m_dataManager.GetDataBranch(key);
		
			if (db!=null)
			{
				if(indexBranchWithMostSamples < db.getNumOfSamples())
				{
					indexBranchWithMostSamples = db.getNumOfSamples();
				}
			}
		}
		
		return indexBranchWithMostSamples;
	}
	
	private List<List <String> > rearangeTitlesList(List<ColumnTitle> originalList)
	{
		List<List <String> > newTitleList = new ArrayList<List<String>>();
		
		for(ColumnTitle title: originalList)
		{
			List<String> row = new ArrayList<String>();
			row.add(title.titleName);
			row.add(title.unitName);
			newTitleList.add(row);
		}
		
		return newTitleList;
	}
	class ColumnTitle
	{
		String 	titleName = "";
		String 	unitName  = "";
		int 	globalLadId;
		ColumnTitle(String t, String u, int globalLadId)
		{
			this.titleName = t;
			this.unitName = u;
			this.globalLadId = globalLadId;
		}
	}

	@Override
	public void tableScrolled(CTableAdapter tableAdapter, int scrollPixels)
	{
		// Horizontal scrolling of either grid is mirrored onto the other, so headers stay aligned
		// with data.
		if(tableAdapter == tableAdapter_data)
			tableAdapter_titles.HScrollTheListBy(scrollPixels, false);
		if(tableAdapter == tableAdapter_titles)
			tableAdapter_data.HScrollTheListBy(scrollPixels, false);
	}
	
	public static String accuracyChop(String text, int a)
	{
		
		// A negative accuracy means no chopping, and the text is returned as given.
		if(a<0)
			return text;
		
		StringBuffer chopedStr = new StringBuffer();
		boolean foundPoint = false;
		int pointIndex = 0;
		boolean shouldAdd = false;
		
		/* first part -> get the integer part too in the chop string and all that appear before the point,
		 * while making sure no number greater than the accuracy size will be added
		 */
		for(int i = 0; i < text.length(); i++)
		{
			if(text.charAt(i) == '.' || text.charAt(i) == ',')
			{
				pointIndex = i;
				foundPoint = true;
			}
			
			shouldAdd = foundPoint ? (i - pointIndex) <= a : true;	 //  After point number- all numbers should be a, or less when reducing number of digits after the point
			
			if(shouldAdd)
			{
				chopedStr.append(text.charAt(i));
			}
			else break;
			
		}
		
		
		// Zeros are stripped only when a decimal mark was seen, so integer text such as "100"
		// keeps its zeros. "12.000" with a = 2 becomes "12." at this point and then "12" after the
		// check below.
		if(foundPoint)
		{
			while(chopedStr.charAt(chopedStr.length()-1) == '0')
			chopedStr.deleteCharAt(chopedStr.length() -1);
		}
		
		// drop a trailing non-digit character
		char lChar = chopedStr.charAt(chopedStr.length() -1);
		
		boolean lastCharIsNumber = false;
		if (lChar >= '0' &&  lChar <= '9')
			lastCharIsNumber = true;
		
		if (lastCharIsNumber == false)
			chopedStr.deleteCharAt(chopedStr.length() -1);			
		
		
		
		return chopedStr.toString();
		
	}

	public void setRowBackground(int rowIndex, int backColor)
	{
		tableAdapter_data.setRowBackColour(rowIndex, backColor);
	}
	
	public void setRowsBackground(int firstRowIndex, int lastRowIndex, int backColor)
	{
		// Both ends of the range are coloured.
		for (int rowIndex = firstRowIndex; rowIndex <= lastRowIndex; rowIndex++)
			tableAdapter_data.setRowBackColour(rowIndex, backColor);
	}
	
	public void setRowsHighLightBackgroundIndexes(int firstRowIndex, int lastRowIndex, int backColor)
	{
		tableAdapter_data.setHighlightBackColour(firstRowIndex, lastRowIndex);		
	}
	
	public void clearAllRowsBackground()
	{
		tableAdapter_data.clearAllRowsBackgroundList();
		refreshTableData();
	}

	void moveToRow(int position)
	{
		mGridViewData.setSelection(position);
	}

	public void releaseGridViewDataFocus()
	{
		mGridViewData.clearFocus();
	}

	@Override
	public void fullScroll(CTableAdapter tableAdapter) {
		if(tableAdapter == tableAdapter_data)
			tableAdapter_titles.fullScrollLeft(false);
		if(tableAdapter == tableAdapter_titles)
			tableAdapter_data.fullScrollLeft(false);
	}
	
	public View getRowLayout(int index)
	{
		return tableAdapter_data.getRowLayout(index);
	}

	void setSizeOnIndexColumnAccordingToSamplesAmount(CTableAdapter tableAdapter, int timeRowsAmount)
	{
		Paint mPaint = new Paint(); 
		
		float scale = getContext().getResources().getDisplayMetrics().density;
		float textSize = getResources().getDimension(R.dimen.milab_default_text_size) * scale;
		mPaint.setTextSize(textSize);
		
		double actualTableColumnWidthForIndexColumn = 0;
		
		// figure out the length of the method's string size according to scale desnisty, averaged size of 0-9 digits in font.
		int timeSampleAmountStringLength = (String.valueOf(timeRowsAmount)).length();
		
		String maxLenString = "";
		
		for(int i=0;i<timeSampleAmountStringLength;i++)
			maxLenString += "0";
		
		// computing the actual width needed on index column according the num of max len String.
		actualTableColumnWidthForIndexColumn = mPaint.measureText(maxLenString) * 1.4;
		
		tableAdapter.setColumnWidth(0, (int)(actualTableColumnWidthForIndexColumn));
	}

	public int getDataColumnKey(int columnIndex)
	{
		// Returns -1 when the column has no branch key.
		if(tableData.m_branchesKeys.size() > columnIndex)
			return tableData.m_branchesKeys.get(columnIndex);
		else
			return -1;
	}

	/**
	 * Spreads the parent width left over after the first two columns across the data columns, with
	 * a floor at the default width. For example, parent 1000, columns 0 and 1 at 60 and 100, and 4
	 * data columns give ceil(840 / 4) = 210, which is used if it beats the default.
	 */
	void changeTableDataColumnWidthToAtleastFillParent(int parentWidth)
	{
		//1.get the number of titles, for general method should be without the two first
		int numOfTitles = tableAdapter_titles.getColumnCount()-2;
		//2.number of pixels for the unknown size of the table, is parent's width - header size
		// pure grid first two columns width values
		int firstColumnWidhtValue = tableAdapter_titles.getColumnWidth(0);
		int secondColumnWidhtValue = tableAdapter_titles.getColumnWidth(1);
		//3.calculate the ideal width per column
		int idealWidthPerColumn = (int)Math.ceil(((float)(parentWidth - (firstColumnWidhtValue + secondColumnWidhtValue))/numOfTitles));
		//4.if bigger then the default one- change according to ideal width
		int densityIndependntDefaultColumnWidth = (int)getResources().getDimension(R.dimen.table_default_column_width);
		if(idealWidthPerColumn > densityIndependntDefaultColumnWidth)
			refreshBothAdapters(idealWidthPerColumn, false);
		else
			refreshBothAdapters(densityIndependntDefaultColumnWidth, false);
	}

}
