package fourier.milab;
import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumExperimentRate;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener
{
	public static msgHandler mHandler;
	int ScreenHeight;
	int ScreenWidth;
	private int defaultMainPanelHeight;
	private ViewGroup homeWindow;
	private ImageView legendIcon;
	public CTableView mTableView;
	private CMeterSettingsAdapter m_adapter;
	private int m_homeWinWidth;
	private int m_leftPaddingOfToolBar;
	public CLogic m_logic;
	private AlertDialog m_meterPropertiesDialog;
	RelativeLayout m_rightPanel;
	public View m_spinner;
	private VideoSync m_videoSync;
	CMeterView m_whichMeter;
	private float mainWinWidth_HomeNotVisible;
	private float mainWinWidth_HomeVisible;
	public int rightPanelWidth;
	RelativeLayout rightPanel_dummyAnchorView;
	float taskBarHeight;
	float toolBarHeight;
	private View mHomeAndArchiveView = null;
	public View mLegendContainerView = null;
	public CHomeWindow homeWin;
	int OpendHomeViewHeight;

	enum en_toolBarStateChangeReason
	{
		e_toolBarOnStartUp,
		e_expStarted,
		e_expStopped,
		e_expSerialized,
		e_expSerialized_started,
		e_expSerialized_finished,
		e_expSerialized_failed,
		e_expDeserialized,
		e_expNameChanged,
		e_workspaceOverwriten,
		e_worspaceDeleted,
		e_openExpFromArchive,
		e_addedFunctionPlotToGragh,
		e_plotClicked,
		e_allCursorRemoved,
		e_runButtonPressed,
		e_notesTextChanged,
		e_plotVisibilityUpdated
	}
	
	/**
	 * Returns the view's new visibility. The panel is shown first when it has no visible children,
	 * so a view becoming visible is never inside a hidden panel.
	 */
	public boolean toggleWidgetOnRightPanel(View view, ImageView imageView, final int enableResourceId, final int disableResourceId)
	{	
		if (getCountOfVisibleChildren(m_rightPanel,true)==0) 
		{
			showRightPanel();
		}
		
		boolean newVisibility =toggleVisabilityOnView(view);
		if (newVisibility)
		{
			if (imageView!=null) imageView.setImageResource(enableResourceId);
			if (view.getId()==R.id.rl_gpsHolder) 
			{
		
				mHandler.sendEmptyMessage(45);
			}
			
		}
		else
		{
			if (imageView!=null) 
			{
				imageView.setImageResource(disableResourceId);
				
				// Map work only runs while m_GoogleMapsStatus is 0. The zoom is kept only when an
				// icon was passed in.
				if (m_GoogleMapsStatus==0 && getGpsWindow().m_mapView != null)
				{
					getGpsWindow().setLastMapZoom(getGpsWindow().m_mapView.getCameraPosition().zoom);
				}
				
			}
			// Hiding the last visible child also hides the panel itself.
			if (getCountOfVisibleChildren(m_rightPanel, true)==0) hideRightPanel();
		}
		
		// Runs on every toggle so the remaining visible children share the panel height again.
		spreadHPixelsAmongVisibleChildren(m_rightPanel, rightPanelWidth,defaultMainPanelHeight, rightPanel_dummyAnchorView.getId());
		
		return newVisibility;
	}
	
	public void clearChosenItemOnArchiveList()
	{
		
		// -1 positions and a null name reset the current, last-opened and last-clicked archive
		// selection together.
		homeWin.getArchiveAdapter().setCurrentOpenedArchivePosition(-1);
		homeWin.getArchiveAdapter().setLastOpenedArchivePosition(-1);
		homeWin.getArchiveAdapter().setLastClickedExpName(null);
		
    
	}

	public void showMeterSettingsDialog(CMeterView meter)
	{
		
     	m_whichMeter = meter;
        AlertDialog.Builder builder= new AlertDialog.Builder(this);  
        builder.setCustomTitle(getLayoutInflater().inflate(R.layout.listview_header_row, null));
        builder.setAdapter(m_adapter, null);
        m_meterPropertiesDialog = builder.create();
        
        
	        
		WindowManager.LayoutParams d = new WindowManager.LayoutParams(); 
		
		d.copyFrom(m_meterPropertiesDialog.getWindow().getAttributes()); 
		// The dialog fills the width between the home window and the right panel, e.g. 1280 - 320
		// - 320 = 640. Its height is 75% of the display.
		d.width =  getWindowManager().getDefaultDisplay().getWidth()-m_homeWinWidth-rightPanelWidth;
		d.height = (int)(getWindowManager().getDefaultDisplay().getHeight()*0.75);

		// Attributes are set before show(), with a transparent background from color 0.
		m_meterPropertiesDialog.getWindow().setAttributes(d); 
		m_meterPropertiesDialog.getWindow().setBackgroundDrawable( new ColorDrawable(0));
		
        m_meterPropertiesDialog.show();
		
	}
	
	/**
	 * Rounds up to the next multiple of 20, e.g. 341 becomes 360, while 320 and 0 stay as they
	 * are.
	 */
	private int roundScreenWidth(int width)
	{
		int remainder = width%20;
		if (remainder==0) return width;
		int surplus = 20-(width%20);
		return width+surplus;
		
	}
	/**
	 * The main panel height is the screen height minus the intrinsic heights of the launcher and
	 * save drawables, used as task bar and tool bar heights.
	 */
	public void setLayoutsToFillScreen()
	{

		Display display = getWindowManager().getDefaultDisplay(); 
		ScreenWidth = display.getWidth();  // deprecated
		ScreenHeight = display.getHeight();  // deprecated
		taskBarHeight = getResources().getDrawable(R.drawable.launcher).getIntrinsicHeight();
		toolBarHeight = getResources().getDrawable(R.drawable.save).getIntrinsicHeight();
		defaultMainPanelHeight = ScreenHeight-(int)taskBarHeight-(int)toolBarHeight;
			
		View t = findViewById(R.id.toolBar);
		
		int deviceDensity = CMiLabDef.getProximateDensity(getDeviceDensity());
		
		// A density that matches none of these cases leaves m_homeWinWidth at its previous value.
		// At XHIGH, 1280 / 3.5 = 365.7, cast to 365, rounded to 380.
		switch (deviceDensity)
		{
			case DisplayMetrics.DENSITY_HIGH:
			{
				m_homeWinWidth = roundScreenWidth(ScreenWidth/4);
				break;
			}
			case DisplayMetrics.DENSITY_TV:
			case DisplayMetrics.DENSITY_XHIGH:
			{
			
				m_homeWinWidth = roundScreenWidth((int)(ScreenWidth/3.5));
				break;
			}
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_LOW:
			{
				m_homeWinWidth = roundScreenWidth((int)(ScreenWidth/4));
				break;
			}
		
		}
		
		setSizeOnView(mHomeAndArchiveView, m_homeWinWidth, -1);
		
		setSizeOnView(findViewById(R.id.homeWindow), m_homeWinWidth, -1);
		setSizeOnView(mHomeAndArchiveView,m_homeWinWidth, -1);
	
		setSizeOnView(findViewById(R.id.llv_homeTopPanel), -1, (int)toolBarHeight);
			
		// These widths are fixed here, so they only change when this method runs again.
		mainWinWidth_HomeVisible = ScreenWidth-m_homeWinWidth;
		mainWinWidth_HomeNotVisible = ScreenWidth;
		rightPanelWidth = ScreenWidth/4;
		
		m_leftPaddingOfToolBar = (int)getResources().getDimension(R.dimen.tool_bar_left_padding);
		setLeftPaddingOnToolBar(t, m_leftPaddingOfToolBar);
		
		setSizeOnView(m_expNameLabelAndHsvContainer,-1, (int)toolBarHeight);
		
		setSizeOnView(findViewById(R.id.hsv), -1, (int)toolBarHeight);
		
		setSizeOnView(m_rightPanel, rightPanelWidth, 0);
	}
	
	void setLeftPaddingOnToolBar(View view, int left)
	{
		view.setPadding(left, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
	}
	private LinearLayout m_expNameLabelAndHsvContainer;
	private RelativeLayout expNameEditTextContainer;
	
	/**
	 * -1 means no width was stored; expandHomeView then uses the intrinsic width of play_bkg_2.
	 */
	int me_ExpNameContainerWidth = -1;
	/**
	 * Map-related calls in this class run only when this is 0, and it starts at 16.
	 */
	int m_GoogleMapsStatus = 16;
	
	 /**
	  * Returns 0 when no setup dialog exists or sampling is manual, so 0 means there is no
	  * computed count rather than an empty run.
	  */
	 public int numOfSamplesOfCurrentSetup()
	 {
		 if (homeWin.m_expSetupDialog == null) return 0;
		 
		 if (homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_manualSampling) return 0;
		 
		 int durationInSecs = homeWin.m_expSetupDialog.getExpDurationInSeconds();
		 
		 return numOfSamplesPerExp(homeWin.getExperimentRate(),durationInSecs);
	 }
	 
	
	
	 /**
	  * Gives samples for a run of duration_seconds at the given rate: the product (or quotient for
	  * slow rates) truncated toward zero, plus one. For example, 10 s at 100 per second gives
	  * 1001, and 25 s every 10 seconds gives 2.5, then 2, then 3. A zero duration still gives 1.
	  * Any rate not listed gives 2.
	  */
	 int numOfSamplesPerExp(EnumExperimentRate rate, float duration_seconds)
	 {
		int  ret; 
		
		float fduration_seconds =0;
		switch (rate)
		{
		
			case RATE_CODE_100000_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*100000;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_50000_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*50000;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_10000_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*10000;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_1000_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*1000;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_500_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*500;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_100_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*100;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_50_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*50;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_25_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*25;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_10_PER_SECOND:
			{
				fduration_seconds = (float)duration_seconds*10;
				ret = (int)fduration_seconds;
				break;
			}
			case RATE_CODE_EVERY_1_SECOND:
            {	
				fduration_seconds = duration_seconds;
				ret = (int)fduration_seconds;
				break;
            }
            case RATE_CODE_EVERY_10_SECONDS:
            {	
				fduration_seconds = ((float)duration_seconds/10);
				ret = (int)fduration_seconds;
				break;
            }
            case RATE_CODE_EVERY_1_MINUTE:
            {
				fduration_seconds = ((float)duration_seconds/60);
				ret = (int)fduration_seconds;
				break;
            }
            case RATE_CODE_EVERY_10_MINUTES:
            {
				fduration_seconds = ((float)duration_seconds/(60*10));
				ret = (int)fduration_seconds;
				break;
            }
            case RATE_CODE_EVERY_30_MINUTES:
            {
				fduration_seconds = ((float)duration_seconds/(60*30));
				ret = (int)fduration_seconds;
				break;
            }
            case RATE_CODE_EVERY_1_HOUR:
            {
				fduration_seconds = ((float)duration_seconds/(60*60));
				ret = (int)fduration_seconds;
				break;
            }
            default: 
            {	
            	ret = 1;
            	break;
            }
		}
		//Add 1
		return ret+1;
	 }
	
	 void openExpFromArchive()
	 {
		 homeWin.clearRadioButtonsInMainWindow();
		 homeWin.getArchiveAdapter().clearRadioButtonsInArchiveItem (homeWin.getArchiveAdapter().getcurrentOpendArchiveView());
		 changeToolBarState(en_toolBarStateChangeReason.e_openExpFromArchive);
		 // Any loaded data folder with the last clicked experiment's name is deleted before the
		 // archived experiment is deserialized.
		 CDataFolder org = m_logic.m_dataManager.SearchDataFolder(homeWin.getLastClickedExperimentName());
		 m_logic.m_dataManager.deleteDataFolder(org);
		 
		 if (m_GoogleMapsStatus==0 && getGpsWindow() != null)
		 {
			 getGpsWindow().showDataOnMap(null); // clean gps map
		 }

		 m_logic.DeserializeExperiment(homeWin.getArchiveAdapter().getLastClickedExpName());
	 }
	 
	 /**
	  * Clears the UI first, then the logic data. The graph is rebuilt from scratch before the
	  * snapshot, so the snapshot records the emptied workspace.
	  */
	 void deleteWorkspace()
	 {
		 	
        	 homeWin.clearRadioButtonsInMainWindow();
 			 SetExperimentNameEditTextStr("");
 			
 			 if (m_GoogleMapsStatus==0 && getGpsWindow() != null)
 			 {
 				 getGpsWindow().showDataOnMap(null); // clean gps map when clearing workspace
 			 }
 			 
 			 getNotesWindow().clearText();
 			 
 		     detachAllMeters();
 			 draw4MeterViewsFromScratch();
 		      
 			 attachProperMeasurmentsrToAllMetersNew();
 			mTableView.clearAllTitles();
 			mTableView.clearTableData(getTableView().getDefaultCleanTableColumnAmount());
			mTableView.clearDataKeys();
			
			// Uses the third column's width when there are more than two columns, otherwise the
			// default table column width.
			int maxWidth = mTableView.tableAdapter_data.tableParams.columnWidths.size()>2?
								mTableView.tableAdapter_data.tableParams.columnWidths.get(2):						
								(int)getResources().getDimension(R.dimen.table_default_column_width);
			
 			mTableView.refreshBothAdapters(maxWidth, true);
	    
 			setGraphDrawerState(false, true);
 			
 			
 			CHomeWindow.setChosenXaxisMeasurementAndIndex(null, -1);
 			
 			
 			cancelPredictionState();
 			
 			GetGraphWindow().ClearGraph();
 			
 			m_logic.deleteAllBranchesAndFolders(false);
 			 
 			 if (m_videoSync!=null) m_videoSync.showPreviewAgain();
 			 
 			 CDataManager.getInstance(m_logic).clearBackupData();
 			 changeToolBarState(en_toolBarStateChangeReason.e_worspaceDeleted);
 			 GetGraphWindow().Update(CGraphWindow.enUpdateType.kUpdateFromScratch);
 			CDataManager.getInstance(m_logic).takeSnapShotOfWorkSpace();
 			
 			homeWin.legendList.clear();
 			
 			if (homeWin!=null && homeWin.mLegendListView!=null && homeWin.mLegendListView.getAdapter()!=null)
 			{
 				((CSimpleLegendNamesAdapter)homeWin.mLegendListView.getAdapter()).clear();
 				((CSimpleLegendNamesAdapter)homeWin.mLegendListView.getAdapter()).notifyDataSetChanged();
 			}
 			
 			retractLegendView(); 	
 			
 			
	 }
	 void expandHomeView()
	 {
		 	View playButton = findViewById(R.id.play);
		 	View toolBar = findViewById(R.id.toolBar);
		 	View playLayout = findViewById(R.id.llv_play);
		 	View searchHolder = findViewById(R.id.l_searchHolder);
		 	searchHolder.setVisibility(View.GONE);
		 	
			AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new AccelerateInterpolator(2.0f));
			set.addAnimation(new CResizeAnimation(homeWindow, homeWindow.getWidth(), homeWindow.getHeight(), 
					homeWindow.getWidth(), OpendHomeViewHeight, null, null, 100));
			set.addAnimation(new CResizeAnimation(playButton, playButton.getWidth(), playButton.getHeight(), 
					getResources().getDrawable(R.drawable.play_btn).getIntrinsicWidth(),
					getResources().getDrawable(R.drawable.play_btn).getIntrinsicHeight(), null, null, 100));
			
			set.addAnimation(new CResizeAnimation(playLayout, playLayout.getWidth(), playLayout.getHeight(), 
					getResources().getDrawable(R.drawable.play_bkg_1).getIntrinsicWidth(),
					playLayout.getHeight(), null, null, 100));
			
			int w = 0; 
			int defaultWidth = getResources().getDrawable(R.drawable.play_bkg_2).getIntrinsicWidth();
			if (me_ExpNameContainerWidth != -1)
			{
				w =me_ExpNameContainerWidth; 
			}
			else 
			{
				 w = defaultWidth;
			}
			set.addAnimation(new CResizeAnimation(expNameEditTextContainer, expNameEditTextContainer.getWidth(), expNameEditTextContainer.getHeight(),w,
					expNameEditTextContainer.getHeight(), null, null, 100));
			
			// Only the left padding target is reset to the stored tool bar padding. The other
			// sides keep their current values.
			int[] org = getPaddingArrayOfView(toolBar);
			org[0] = m_leftPaddingOfToolBar;
			set.addAnimation(new CResizeAnimation(toolBar, toolBar.getWidth(), toolBar.getHeight(), toolBar.getWidth(),
					toolBar.getHeight(), getPaddingArrayOfView(toolBar),org  , 100));
			
			homeWindow.startAnimation(set);
	 }
	 
	 void retractLegendView()
	 {
		 if (homeWin.mLegendListView!=null)
		 {
			mLegendContainerView.findViewById(R.id.legendRateContainer).setVisibility(View.GONE);
			mLegendContainerView.findViewById(R.id.legendDurationContainer).setVisibility(View.GONE);
			mLegendContainerView.findViewById(R.id.legendSamplesContainer).setVisibility(View.GONE);
			
		 	AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new AccelerateInterpolator(2.0f));
			
			set.addAnimation(new CResizeAnimation(homeWin.mLegendListView, homeWin.mLegendListView.getWidth(), homeWin.mLegendListView.getHeight(), 
					homeWin.mLegendListView.getWidth(),0, null, null, 100));
			
			homeWin.mLegendListView.startAnimation(set);
		 }
		 
		 // 40dp in pixels
		 int padding = (int)(getResources().getDisplayMetrics().density * 40.0f + 0.5f);
		
		 // Made visible before reading its height. getHeight() returns the last laid-out height,
		 // which is 0 if the list has never been laid out.
		 findViewById(R.id.sensorsList).setVisibility(View.VISIBLE);
		 
		 
		 int sensorsListHeight = findViewById(R.id.sensorsList).getHeight();	
		 
		 ViewGroup.MarginLayoutParams org = (ViewGroup.MarginLayoutParams)findViewById(R.id.homeWindow).getLayoutParams();
		 ViewGroup.MarginLayoutParams mExpNameLabelAndHsvContainerParams = (ViewGroup.MarginLayoutParams)findViewById(R.id.expNameLabelAndHsvContainer).getLayoutParams();

		 // Home height is the sensors list height plus six 40 dp paddings plus the name container
		 // height. At density 2.0 that is list + 480 px + container.
		 if(sensorsListHeight != 0)
		 {
			 org.height = sensorsListHeight + padding*3 + padding + padding + padding + mExpNameLabelAndHsvContainerParams.height;
		 }
		 else
		 {
			 // If the list has no height yet, the window takes the screen height minus the upper
			 // and bottom task bars.
			 Display display = getWindowManager().getDefaultDisplay();
			 Point size = new Point();
			 display.getSize(size);			 
			 org.height = size.y-(int)(getResources().getDimension(R.dimen.upper_taskbar_height) + getResources().getDimension(R.dimen.bottom_taskbar_height));			 
		 }
		 
		 if (m_spinner!=null) 
				{
				AnimationSet spinnerset = new AnimationSet(true);
				spinnerset.setInterpolator(new AccelerateInterpolator(2.0f));
				// The spinner takes the home window width and three paddings of height.
				spinnerset.addAnimation(new CResizeAnimation(m_spinner, m_spinner.getWidth(), m_spinner.getHeight(), 
						org.width,padding*3, null, null, 100));
				m_spinner.startAnimation(spinnerset);
				}

		 if (legendIcon!=null) 
		 {
			 legendIcon.setImageResource(R.drawable.selector_up_arrow);
			 legendIcon.postInvalidate();
		 }
		
		 // The delay matches the 100 passed to each resize animation above.
		 mHandler.sendEmptyMessageDelayed(73, 100); 
		
		
	 }
	 void expandLegendView()
	 {
		 // 40dp in pixels
		 int padding = (int)(getResources().getDisplayMetrics().density * 40.0f + 0.5f);
		
		 mLegendContainerView.findViewById(R.id.legendRateContainer).setVisibility(View.VISIBLE);
		 mLegendContainerView.findViewById(R.id.legendDurationContainer).setVisibility(View.VISIBLE);
		 mLegendContainerView.findViewById(R.id.legendSamplesContainer).setVisibility(View.VISIBLE);
		 
		 if (homeWin.legendList.size()>0) homeWin.refreshLegendListAdapter();

		 AnimationSet spinnerset = new AnimationSet(true);
		 spinnerset.setInterpolator(new AccelerateInterpolator(2.0f));
		 spinnerset.addAnimation(new CResizeAnimation(m_spinner, m_spinner.getWidth(), m_spinner.getHeight(), 
				 m_spinner.getWidth(),0, null, null, 100));
		 m_spinner.startAnimation(spinnerset);

		 
		int sensorsListHeight = findViewById(R.id.sensorsList).getHeight();
		 
		 ViewGroup.MarginLayoutParams org = (ViewGroup.MarginLayoutParams)homeWindow.getLayoutParams();
		 ViewGroup.MarginLayoutParams mExpNameLabelAndHsvContainerParams = (ViewGroup.MarginLayoutParams)findViewById(R.id.expNameLabelAndHsvContainer).getLayoutParams();

		 // The same six paddings and container height are subtracted as retractLegendView adds, so
		 // the legend list gets the sensors list's height.
		 if(sensorsListHeight == 0)
		 { // height of the list is not known yet, derive it from the home window
			 sensorsListHeight =		 	 	      
					org.height-mExpNameLabelAndHsvContainerParams.height-padding-padding*3-padding-padding;	
		 }
		 
		 // Hidden only after its height has been read, since hiding does not change the height
		 // already reported.
		 findViewById(R.id.sensorsList).setVisibility(View.GONE);

		 if (homeWin.mLegendListView!=null)
		 {
			 AnimationSet set = new AnimationSet(true);
			 set.setInterpolator(new AccelerateInterpolator(2.0f));
			 homeWin.mLegendListView.setVisibility(View.VISIBLE);
			 
			 set.addAnimation(new CResizeAnimation(homeWin.mLegendListView, homeWin.mLegendListView.getWidth(), homeWin.mLegendListView.getHeight(), 
					 org.width,sensorsListHeight, null, null, 100));
			 
			 homeWin.mLegendListView.startAnimation(set);
		 }
		 
		 
		 legendIcon.setImageResource(R.drawable.selector_down_arrow);
		 legendIcon.postInvalidate();
		 
		 mHandler.sendEmptyMessage(74); 
	 }
	 
	 void showPredictionView()
	 {
		 // The legend expands only when there is at least one prediction.
		 if (homeWin.predictionList.size()>0) 
		 {
			 homeWin.refreshPredictionListAdapter();
			 expandLegendView();
		 }
	 }
	 
	 
	void setRateDurationSamplesOfLegendAccordingToSetup()
	{
		TextView legendRateTextView= (TextView)findViewById(R.id.legend_rate_value);
		TextView legendDurationTextView= (TextView)findViewById(R.id.legend_duration_value);
		TextView legendSamplesTextView= (TextView)findViewById(R.id.legend_samples_value);
		
		legendRateTextView.setText(homeWin.m_expSetupDialog.getRateString());
		// Manual sampling has no fixed duration, so duration and samples show "-".
		if (homeWin.getLastConfigurationMode() == CHomeWindow.enConfigurationMode.e_manualSampling)
		{
			legendDurationTextView.setText("-");
			legendSamplesTextView.setText("-");
		}
		else
		{
			legendDurationTextView.setText(homeWin.m_expSetupDialog.getExpDurationInSeconds()+" "+getResources().getString(R.string.sec));
			legendSamplesTextView.setText(Integer.toString(numOfSamplesOfCurrentSetup()));
		}
		
		 					
	}
}
