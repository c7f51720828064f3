package fourier.milab;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumRunMode;
import fourier.milab.prediction.PredictionGraphView;
import fourier.milab.prediction.PredictionGraphViewStateEnum;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener  {

	private RelativeLayout m_graphHolder = null;
	public View mLegendContainerView = null;
	private View m_predictionStartMsg = null;
	private PredictionGraphView m_predictionGraphView = null;
	private CGraphWindow m_graphView = null;	
	public View m_GraphDrawer;	
	private ImageView m_GraphDrawerOpenCloseImage;
	private boolean m_IsGraphDrawerOpen = false;
	private boolean m_IsGraphDrawerInTransition = false;
	private Animator m_GraphDrawerAnimatorOpen, m_GraphDrawerAnimatorClose;
	private View m_GraphDrawerBody;
	private ListView mListViewForDrawer;
	private int mLeftMargin =0;
	private int mBottomMargin =0;

	// This is the  message handler for the main thread. Handles inter-thread communication.
	public static msgHandler mHandler;
	
	// Meter views
	private CMeterView m_meterView1;
	private CMeterView m_meterView2;
	private CMeterView m_meterView3;
	private CMeterView m_meterView4;

	// Table window
	public CTableView mTableView;

	// Notes window
	public CNotesView mNotesView;
		
	// Application context
	private static Context m_context;
	
	final int CLEAN_TIMEOUT = 5000;
	int MAX_RECONNECT_COUNT = 3;
	int RECONNECT_COUNT = 0;
		
	private ViewGroup homeWindow;
	private RelativeLayout wholeWindow= null;
	public CHomeWindow homeWin = null;
	RelativeLayout mainView;
	private CGpsView mGpsView;
	RelativeLayout m_rightPanel;
	private int m_homeWinWidth;
	private boolean isFirstTime = true;
	boolean isReadingFinished = false;
	boolean isAlreadySendReadCheck = false;
	private boolean  b_experimentFailedToComplete = false;
		
	Handler handler = new Handler();
   
    /**
     * Repeating task that asks the logic for a snapshot every second.
     */
    private final Runnable sendSnapshot = new Runnable() {
		@Override
        public void run() {
        	try {
        		m_logic.snapShotCMd();
        		// Reposted only after snapShotCMd returns normally, so an exception ends the loop.
        		handler.postDelayed(this, 1000);
         } catch (Exception e) {
        	e.printStackTrace();		
        }
      }
    };
	boolean b_keepOnRefreshingSensors = false;
	int refreshSensorPeriod_ms = 1000;
	int OpendHomeViewHeight = 0;
	boolean b_retractingHomeView = false;
	int clockUpdateInterval = 1000;
	boolean b_firstTimeClockUpdateUntilSync = true;
	boolean clockSynced = false;
	int firstCheckedMinute = -1;
	Dialog dialog_help = null;
	AlertDialog mStatisticsDialog = null;
	AlertDialog mLoggerDevicesDialog = null;
	int lastSensorMeasurmentIndexClicked = -1;
	AlertDialog measurmentDialog = null;
	int eachBranchOverhead = 250000;
	protected int m_LegendClickedPlotKey = -1;

	private class ExperimentDataHolder{
		
		void initializeExperimentParams(EnumRunMode mode,boolean isDataDownloading){
			m_enRunningMode = mode;
			m_IsDataDownloading = isDataDownloading;
			// Clears queued data so a new run never starts with data from the previous one.
			m_ExperimentDataQueue.clear();				
		}
		
		EnumRunMode getRunningMode(){
			return m_enRunningMode;
		}
				
		private EnumRunMode m_enRunningMode = EnumRunMode.en_runNormal;		
		private boolean m_IsDataDownloading = false;
		private LinkedBlockingQueue<ArrayList<float[]>> m_ExperimentDataQueue = new LinkedBlockingQueue<ArrayList<float[]>>();
	}
	private ExperimentDataHolder m_ExperimentData = new ExperimentDataHolder();


	/**
	 * Returns false without doing anything while an animation is running; otherwise returns true,
	 * even when the drawer is already in the requested state.
	 */
	boolean setGraphDrawerState(boolean open,boolean animated){
		if( !m_IsGraphDrawerInTransition ){
			if( open ){
				if( !m_IsGraphDrawerOpen ){
					// The state flips before any animation starts, so a call made during the slide
					// already sees the new state.
					m_IsGraphDrawerOpen = true;					
					if( animated ){
						// Cleared only in onAnimationEnd, so every later call is rejected until
						// the slide finishes.
						m_IsGraphDrawerInTransition = true;
						// The open slide always ends at Y = 0, whatever Y the drawer started from.
						m_GraphDrawerAnimatorOpen =ObjectAnimator.ofFloat(m_GraphDrawer, View.Y,  m_GraphDrawer.getY(), 0);
						m_GraphDrawerAnimatorOpen.setDuration(300);
						m_GraphDrawerAnimatorOpen.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {								
								// Shown at the start so the body is visible while it slides in.
								m_GraphDrawerBody.setVisibility(View.VISIBLE);
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {								
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {								
								m_GraphDrawerOpenCloseImage.setImageResource(R.drawable.drawer_arrow_close);
								m_IsGraphDrawerInTransition = false;
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {								
							}
						});	
						m_GraphDrawerAnimatorOpen.start();
					}
					else{
						// Without animation the drawer moves by the body's layout height instead
						// of to a fixed Y.
						float heightDelta = getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height;
						moveGraphDrawerYDelta(heightDelta);
						moveGraphDrawerXDelta(0);
						m_GraphDrawerOpenCloseImage.setImageResource(R.drawable.drawer_arrow_close);
						m_GraphDrawerBody.setVisibility(View.VISIBLE);						
					}
				}
			}
			else{
				if( m_IsGraphDrawerOpen ){
					m_IsGraphDrawerOpen = false;															
					if( animated ){
						m_IsGraphDrawerInTransition = true;
						// Slides up by the body's layout height, so the body ends up above its
						// open position.
						m_GraphDrawerAnimatorClose = ObjectAnimator.ofFloat(m_GraphDrawer, View.Y,  m_GraphDrawer.getY(), m_GraphDrawer.getY() - getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height);
						m_GraphDrawerAnimatorClose.setDuration(300);
						m_GraphDrawerAnimatorClose.addListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {								
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {								
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								// Hidden only at the end so the body stays visible while it slides
								// out.
								m_GraphDrawerBody.setVisibility(View.INVISIBLE);
								m_GraphDrawerOpenCloseImage.setImageResource(R.drawable.drawer_arrow_open);
								m_IsGraphDrawerInTransition = false;
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {								
							}
						});
						
						m_GraphDrawerAnimatorClose.start();
					}
					else{
						float heightDelta = getGraphDrawer().findViewById(R.id.graphDrawerBody).getLayoutParams().height;
						moveGraphDrawerYDelta(-heightDelta);
						moveGraphDrawerXDelta(0);
						m_GraphDrawerOpenCloseImage.setImageResource(R.drawable.drawer_arrow_open);
						m_GraphDrawerBody.setVisibility(View.INVISIBLE);						
					}
				}
			}
		
			return true;	
		}
		else{
			return false;
		}
	}
	
	void moveGraphDrawerXDelta(float delta) {
		m_GraphDrawer.setX(m_GraphDrawer.getX() + delta);
	}
	
	void moveGraphDrawerYDelta(float delta) {
		m_GraphDrawer.setY(m_GraphDrawer.getY() + delta);
	}
	
	View getGraphDrawer(){
		return m_GraphDrawer;
	}
	
	ListView getListViewForDrawer(){
		return mListViewForDrawer;
	}
	
	ImageView getGraphDrawerOpenCloseImageView(){
		return m_GraphDrawerOpenCloseImage;		
	}
	
	boolean isGraphDrawerOpen(){
		return m_IsGraphDrawerOpen;
	}
		
	public CMeterView getMeterView1() {
		return m_meterView1;
	}

	public CMeterView getMeterView2() {
		return m_meterView2;
	}

	public CMeterView getMeterView3() {
		return m_meterView3;
	}

	public CMeterView getMeterView4() {
		return m_meterView4;
	}

	/**
	 * Gets the graph window.
	 *
	 * @return The graph window.
	 */
		public CGraphWindow GetGraphWindow() {
			// Without a graph holder there is no window.
			// Otherwise it will return the Panning/Scrolling graph 
			if(m_graphHolder == null) return null;
			
	        return m_graphView;
	  }
	
		/**
		 * Gets the prediction graph window.
		 *
		 * @return The prediction graph window.
		 */
			public PredictionGraphView getPredictionGraphWindow() {
				// Without a graph holder there is no window.
				if(m_graphHolder == null) return null;
				
		        return m_predictionGraphView;
		  }
		
			/**
			 * Cancel prediction state.
			 */
			public void cancelPredictionState() {
				// Expects the graph holder to exist, since GetGraphWindow returns null without it.
				GetGraphWindow().setGraphPlotsInUse(false);
				GetGraphWindow().m_predictionSelectedPlotAndIndex = null;
				
				PredictionGraphView predictionGraphView = getPredictionGraphWindow();
				
				if(predictionGraphView != null) {
					predictionGraphView.removeAllPlots();
					
		 			predictionGraphView.setGraphViewPredictionMode(PredictionGraphViewStateEnum.INVISIBLE);
				}
		}
					
		
		public void setGraphViewLeftBottomMargins(int leftInDp, int bottomInDp) {
			mLeftMargin = leftInDp;
			mBottomMargin = bottomInDp;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_predictionStartMsg.getLayoutParams();
			// The values are stored and applied as the left and bottom margins; top and right are
			// set to zero.
			params.setMargins(mLeftMargin, 0,0, mBottomMargin);
			m_predictionStartMsg.setLayoutParams(params);
		}

		public void showPredictionStartAtMsg(Typeface mRobotoLight,String msg,int crossThickness,int circleColor)
		{
			//set start ICON. 
			TextView startIcon = (TextView) m_predictionStartMsg.findViewById(R.id.sensor_icon);
			startIcon.setTypeface(mRobotoLight);
			startIcon.setText(msg);
			startIcon.setTextSize(48);
			// The circle bitmap uses the same size of 48 as the icon text.
			Bitmap newBitmap = createColoredCircleWithBorderBitmap(48,crossThickness,circleColor);			
			startIcon.setBackground(new BitmapDrawable(getResources(), newBitmap));
			m_predictionStartMsg.setVisibility(View.VISIBLE);			
			// move the x axis to the position where the prediction starts
			GetGraphWindow().moveXAxisToStartPredictionPosition();
		}
		
		public void hidePredictionStartAtMsg()
		{
			m_predictionStartMsg.setVisibility(View.GONE);
		}
	/**
	 * Release all views from windows.
	 */
	public void releaseViews(){
		// The getters return null without m_graphHolder, so these fields are cleared only while
		// the holder is set.
		if(GetGraphWindow() != null) {
			m_graphView = null;
		}
		if(getPredictionGraphWindow() != null) {
			m_predictionGraphView = null;
		}
		
		// The Thread here serves only as a Runnable; runOnUiThread calls its run method, and no
		// new thread is started. Layouts are emptied on the UI thread, after the fields above are
		// cleared.
		runOnUiThread(new Thread(new Runnable() {
			public void run(){
				if(m_graphHolder!=null){
					m_graphHolder.removeAllViews();	
					m_graphHolder = null;					
				}
			
				if(m_rightPanel != null){
					m_rightPanel.removeAllViews();
					m_rightPanel = null;					
				}
			
				if(mainView != null){
					mainView.removeAllViews();
					mainView = null;
				}
				
				if(wholeWindow != null){
					wholeWindow.removeAllViews();
					wholeWindow = null;
				}
				
			}
		}));
	}
	
	CTableView getTableView() { 
		return mTableView;
	}
	
	CNotesView getNotesWindow() { 
		return mNotesView;
	}

	CGpsView getGpsWindow() { 
		return mGpsView;
	}

	/**
	 * The mates disconnected dialog.
	 */
	AlertDialog mMateDisconnectedDialog = null;
	
	public static Context getAppContext() {
		return m_context;
	}

	/**
	 * At most two decimals, with trailing zeros dropped; 3.14159 gives "3.14" and 3.0 gives "3".
	 */
	DecimalFormat progressDialogDecimalFormat = new DecimalFormat("##.##");

	void retractHomeView() {

		float density = getResources().getDisplayMetrics().density;
		// Converts 40 dp to pixels, rounding to the nearest pixel; at density 2.0 this gives 80
		// px.
		int legendListViewHeightRetracted = (int)(40.0f * density + 0.5f);

		// The legend is retracted only when it is taller than that retracted height.
		if(homeWin.mLegendListView != null && homeWin.mLegendListView.getHeight() > legendListViewHeightRetracted) {
			retractLegendView();
		}
		
		mLegendContainerView.findViewById(R.id.legendRateContainer).setVisibility(View.GONE);
		mLegendContainerView.findViewById(R.id.legendSamplesContainer).setVisibility(View.GONE);
		mLegendContainerView.findViewById(R.id.legendDurationContainer).setVisibility(View.GONE);

		// Records the measured height before the resize animation shrinks the window.
		OpendHomeViewHeight = homeWindow.getMeasuredHeight();
		View v = findViewById(R.id.play);
		View d =  findViewById(R.id.expNameContainer);
		View f =  findViewById(R.id.toolBar);
		View g =  findViewById(R.id.llv_play);
		findViewById(R.id.l_searchHolder).setVisibility(View.VISIBLE);
		
		AnimationSet s = new AnimationSet(true);
		s.setInterpolator(new AccelerateInterpolator(2.0f));
		
		// The home window shrinks to a height of 1 while keeping its width.
		CResizeAnimation a = new CResizeAnimation(homeWindow, homeWindow.getWidth(), homeWindow.getHeight() , homeWindow.getWidth(), 1, null, null, 100); 
		s.addAnimation(a);
		
		a = new CResizeAnimation(v, v.getWidth(), v.getHeight(), 0, 0, null, null, 100); 
		s.addAnimation(a);
	
		a = new CResizeAnimation(g, g.getWidth(),g.getHeight(), 0, g.getHeight(), null, null, 100); 
		s.addAnimation(a);
				
		a = new CResizeAnimation(d, d.getWidth(), d.getHeight(), 0, d.getHeight(), null, null, 100); 
		s.addAnimation(a);
		
		int[] padd = getPaddingArrayOfView(f);
		
		// The toolbar's left padding ends at the home window width plus 20.
		padd[0] = m_homeWinWidth + 20;
		// The toolbar grows by the widths of g and d, which both shrink to zero width in this set.
		a = new CResizeAnimation(f, f.getWidth(), f.getHeight(), f.getWidth() + g.getWidth() + d.getWidth(), f.getHeight(), getPaddingArrayOfView(f), padd, 100); 
		s.addAnimation(a); 
		
		homeWindow.startAnimation(s);
		
		// Delayed by 100 ms, the same duration as each resize animation.
		mHandler.sendEmptyMessageDelayed(34, 100);
	}
	
	private boolean isGoogleMapsInstalled() { 
	   boolean installed = false;
	    try {
	           if (getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 ) != null) {
	               installed = true;
	           }
	    	} 
	    catch(PackageManager.NameNotFoundException e) { 
	           // The package manager throws this exception when the package is not installed.
	           installed = false; 
	    } 

	    return installed;
	} 
}
