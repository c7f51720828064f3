/*
 * Draws a help overlay on top of the main screen. It frames five screen regions (data views bar,
 * status area, file menu, analysis tools and sensor control panel), and when one of them is tapped
 * it expands into one label per icon, linked to that icon by an L-shaped or bracket line.
 * init_locationOfViews must be called with the main view after layout: it resets the open flags,
 * measures a screen rectangle for each region from child views, installs the touch listener and
 * configures the shared Paint. Each touch goes through toggleInnerLayoutState, which leaves at
 * most one region open and calls invalidate. onDraw then paints every region whose rectangle is
 * non-null, either closed (a framed title) or opened (per-icon explanations).
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CHelpDialogLayout extends RelativeLayout 
{
	
	/**
	 * Identifies which region a touch landed in; e_none stands for a touch outside every region
	 * and closes them all.
	 */
	public enum enToggleState
	{
		e_fileMenu,
		e_analysisTools,
		e_statusBar,
		e_dataViews,
		e_SensorControlPanel,
		e_none
	}
	/**
	 * Vertical gap in pixels added after each line by drawMultilineText, on top of the font
	 * height.
	 */
	static final int paddingbetweenTextLines = 10;
	/**
	 * Default text margin passed to drawTextAndL_LineFromViewToText: 5 pixels on the left and
	 * right, none above or below.
	 */
	Rect  defaultTextMargin 	= new Rect(5,0,5,0);
	/**
	 * Open flags, one per region. toggleInnerLayoutState clears the others whenever it sets one,
	 * so at most one is ever true.
	 */
	private boolean 	b_isStatusOpened		= false;
	private boolean 	b_isviewsBarOpened		= false;
	private boolean 	b_isFileMenuOpened		= false;
	private boolean 	b_isanalysisOpened		= false;
	private boolean 	b_isSensorControlPanelOpened		= false;
	/**
	 * Region rectangles in screen coordinates from getLocationOnScreen. A null rectangle means the
	 * region's views were hidden or unmeasured, and it switches off both the drawing and the hit
	 * test for that region.
	 */
	private RectF 		rect_dataViewsBar;
	private RectF 		rect_fileMenu;
	private RectF 		rect_status;
	private RectF 		rect_analysis;
	private RectF 		rect_sensorControlPanel;
	/**
	 * Single Paint shared by every draw method. Each method sets its own text alignment before
	 * measuring or drawing, because the previous method may have left it different.
	 */
	Paint 		 		paint 					= new Paint(); 
	/**
	 * Pixels of empty border left on each side of a closed region's title, so the frame line does
	 * not run through the text.
	 */
	int					paddingAroundTitle	 	= 10;
	Context context;
	/**
	 * Only stores the context. Nothing is drawn until init_locationOfViews fills the rectangles,
	 * because onDraw skips any region whose rectangle is null.
	 */
	public CHelpDialogLayout(Context context) 
    {
    	super(context);
    	this.context=context;
    }
    public CHelpDialogLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    	this.context=context;
    }
    /**
     * Gap kept between the bottom of the sensor control panel rectangle and the top of the data
     * views rectangle.
     */
    static final int paddingAboveDataViewsBar = 20;
    static final int paddingRightOfSensorControlPanel = 5;
    /**
     * Root view handed to init_locationOfViews. Every findViewById lookup made while drawing, and
     * the border checks, go through it, so drawing an opened region before init would fail.
     */
    View MainView;
    /**
     * Recomputes all region rectangles from the current layout of v and returns every region to
     * closed. Calling it before v has been measured yields null rectangles, because
     * getLocationOnScreen_between2Views rejects zero-width views.
     */
    void init_locationOfViews(View v)
    {
    	//reset to default layout (nothing open)
    	b_isStatusOpened		= false;
    	b_isviewsBarOpened		= false;
    	b_isFileMenuOpened		= false;
    	b_isanalysisOpened		= false;
    	b_isSensorControlPanelOpened		= false;
    	// Stored before any rectangle is computed, because getLocationOnScreen_between2Views reads
    	// MainView.getRight().
    	MainView = v;
		  if (v != null) //if layout opened early enough and view initialized
		  {
			  
			  // Data views bar spans from the launcher icon to the help icon.
			  rect_dataViewsBar 	 = getLocationOnScreen_between2Views(v.findViewById(R.id.launcherIcon), 
					  											v.findViewById(R.id.helpIcon));
			  if(rect_dataViewsBar != null)
			  {
				  // Raises the top by a quarter of the height to leave room for the title, e.g.
				  // top 1000 and bottom 1080 give a new top of 1000 - 80 * 0.25 = 980.
				  rect_dataViewsBar.top = (float) (rect_dataViewsBar.top - ((rect_dataViewsBar.bottom - rect_dataViewsBar.top) * 0.25));
			  }
			  
			  // Status region spans from the device name to the battery image.
			  rect_status		 = getLocationOnScreen_between2Views(v.findViewById(R.id.tv_device_name), 
					  											v.findViewById(R.id.image_nova_air_battary));
			  if(rect_status != null)
			  {
				  // Widens the region to the left by half its width, e.g. left 600 and right 800
				  // give a new left of 500.
				  rect_status.left = (float) (rect_status.left - ((rect_status.right - rect_status.left) * 0.5));
				  if(rect_dataViewsBar != null)
				  {
					  // Aligns the status frame vertically with the data views bar. This relies on
					  // the bar rectangle computed just above.
					  rect_status.top = rect_dataViewsBar.top;
					  rect_status.bottom = rect_dataViewsBar.bottom;
				  }
			  }
			  
			  // File menu spans from the save icon to the share icon.
			  rect_fileMenu		 = getLocationOnScreen_between2Views(v.findViewById(R.id.saveIcon), 
					  											 v.findViewById(R.id.shareIcon));
			  if(rect_fileMenu != null)
			  {
				  // Extends the bottom by 20% of the height, where the closed title is drawn, e.g.
				  // top 0 and bottom 100 give 120.
				  rect_fileMenu.bottom = (float) (rect_fileMenu.bottom + ((rect_fileMenu.bottom - rect_fileMenu.top) * 0.2));
			  }
			  // Analysis region spans from the first to the third function view.
			  rect_analysis = getLocationOnScreen_between2Views(v.findViewById(R.id.func1), v.findViewById(R.id.func3));
			  if(rect_analysis != null)
			  {
				  // Widens the region leftward by half its width, then clamps it so it never
				  // overlaps the file menu rectangle.
				  rect_analysis.left = (float) (rect_analysis.left - ((rect_analysis.right - rect_analysis.left) * 0.5));
				  if(rect_fileMenu != null && rect_analysis.left < rect_fileMenu.right)
				  {
					  rect_analysis.left = rect_fileMenu.right;
				  }
				  // Same 20% bottom extension as the file menu, leaving room for the title under
				  // the frame.
				  rect_analysis.bottom = (float) (rect_analysis.bottom + ((rect_analysis.bottom - rect_analysis.top) * 0.2));
			  }
			  
			  // Cleared first, so a panel that has become hidden since the last call loses its
			  // rectangle and is neither drawn nor hit-tested.
			  rect_sensorControlPanel = null;
			  View vPanel = v.findViewById(R.id.llv_homeAndArchive);
			  // The sensor control panel is only a help region while its container view is
			  // visible.
			  if(vPanel.getVisibility()==View.VISIBLE)
			  {				  
				  rect_sensorControlPanel = new RectF();
				  // The panel rectangle starts at the origin with the container's width and
				  // height. The variable names leftPad and rightPad hold that width and that
				  // height.
				  float leftPad = vPanel.getWidth();
				  float rightPad = vPanel.getHeight();

				  // Caps the height so the panel stops 20 pixels above the data views bar, e.g.
				  // height 900 with bar top 880 gives 860.
				  if(rect_dataViewsBar != null && rightPad > rect_dataViewsBar.top - paddingAboveDataViewsBar)
				  {
					  rightPad = rect_dataViewsBar.top - paddingAboveDataViewsBar;
				  }
				  rect_sensorControlPanel.set(0, 0, leftPad, rightPad);
			  }
			  
		  }		  		
		 // The listener is installed on every call. No action type is checked, so each event
		 // delivered to it triggers a toggle.
		 this.setOnTouchListener(new OnTouchListener() 
		  {
			  @Override
			  public boolean onTouch(View v, MotionEvent event) 
			  {
				  // Regions are tested in a fixed order and only the first match toggles, so a
				  // point inside two overlapping rectangles goes to the earlier one.
				  if(isTouchInsideTheRect(event,rect_dataViewsBar))
				  {
					  toggleInnerLayoutState(enToggleState.e_dataViews);
				  }
				  else if(isTouchInsideTheRect(event,rect_fileMenu))
				  {
					  toggleInnerLayoutState(enToggleState.e_fileMenu);
				  }
				  else if(isTouchInsideTheRect(event,rect_analysis))
				  {
					  toggleInnerLayoutState(enToggleState.e_analysisTools);
				  }
				  else if(isTouchInsideTheRect(event,rect_status))
				  {
					  toggleInnerLayoutState(enToggleState.e_statusBar);
				  }
				  else if(isTouchInsideTheRect(event,rect_sensorControlPanel))
				  {
					  toggleInnerLayoutState(enToggleState.e_SensorControlPanel);
				  }
				  else
				  {
					  toggleInnerLayoutState(enToggleState.e_none);
				  }				  
				  // Returning false leaves the event unconsumed, so the view's own touch handling
				  // still runs.
				  return false;
			  }
		  });
		  // Centered alignment is the starting state here. Each draw method sets the alignment it
		  // needs anyway.
		  paint.setTextAlign(Align.CENTER);
		  paint.setTextSize(getResources().getDimension(R.dimen.milab_default_homeview_text_size)); 
		  // The Paint returned by CMiLabDef.WinSetForeColor replaces the field, so every later
		  // draw uses white with the given stroke settings.
		  paint = CMiLabDef.WinSetForeColor(paint , Color.WHITE, 2 , Style.FILL ) ;
		    
    }
    
    /**
     * Toggles the touched region: if it was open it closes; otherwise it opens and all other flags
     * are cleared. Either way the view is invalidated so onDraw reflects the new state.
     */
    void toggleInnerLayoutState(enToggleState innerItem)
    {
		  switch(innerItem)
		  {
		  case e_dataViews:
		  {
			  if(b_isviewsBarOpened)
			  {
				  b_isviewsBarOpened = false;		
			  }
			  else
			  {
				  b_isviewsBarOpened = true;
				  b_isFileMenuOpened = false;
				  b_isStatusOpened = false;
				  b_isanalysisOpened = false;
				  b_isSensorControlPanelOpened = false;
			  }
			  break;
		  }
		  case e_fileMenu:
		  {
			  if(b_isFileMenuOpened)
			  {
				  b_isFileMenuOpened = false;
			  }
			  else
			  {
				  b_isFileMenuOpened = true;
				  b_isviewsBarOpened = false;
				  b_isStatusOpened = false;
				  b_isanalysisOpened = false;
				  b_isSensorControlPanelOpened = false;
			  }
			  break;
		  }
		  case e_statusBar:
		  {
			  if(b_isStatusOpened)
			  {
				  b_isStatusOpened = false;
			  }
			  else
			  {
				  b_isStatusOpened = true;
				  b_isviewsBarOpened = false;
				  b_isFileMenuOpened = false;
				  b_isanalysisOpened = false;
				  b_isSensorControlPanelOpened = false;
			  }
			  break;
		  }
		  case e_analysisTools:
		  {
			  if(b_isanalysisOpened)
			  {
				  b_isanalysisOpened = false;
			  }
			  else
			  {
				  b_isanalysisOpened = true;
				  b_isStatusOpened = false;
				  b_isviewsBarOpened = false;
				  b_isFileMenuOpened = false;
				  b_isSensorControlPanelOpened = false;
			  }
			  break;
		  }
		  case e_SensorControlPanel:
		  {
			  if(b_isSensorControlPanelOpened)
			  {
				  b_isSensorControlPanelOpened = false;
			  }
			  else
			  {
				  b_isSensorControlPanelOpened = true;
				  b_isanalysisOpened = false;
				  b_isStatusOpened = false;
				  b_isviewsBarOpened = false;
				  b_isFileMenuOpened = false;
			  }
			  break;
		  }
		  // A touch outside every region closes everything and posts an empty message, what-code
		  // 63, to CMainWindow.mHandler. That message is sent only from this case.
		  case e_none:
		  {
			  b_isFileMenuOpened = false;
			  b_isStatusOpened = false;
			  b_isviewsBarOpened = false;
			  b_isanalysisOpened = false;
			  b_isSensorControlPanelOpened = false;
			  CMainWindow.mHandler.sendEmptyMessage(63);			  
			  
		  }
		  }
		  
		  // Requests a redraw; onDraw picks the opened or closed form of each region from the
		  // flags set above.
		  invalidate();
		  
    }
    //the rect will include the padding of the view itself around it
    private RectF getLocationOnScreen_between2Views(View view1,View view2)
    {
    	// Returns null when either view is hidden or has no width yet, which is how callers learn
    	// that layout has not happened.
    	if((view1.getVisibility()!=View.VISIBLE) || (view2.getVisibility()!=View.VISIBLE) || (view1.getWidth()<=0) || (view2.getWidth()<=0)) 
    	{
    		return null;
    	}
    	int[] UpLeft_xy = {0,0};
		int[] DownRight_xy = {0,0};
		RectF otpRect = new RectF();
		
		// The top-left corner comes from view1 and the bottom-right corner from view2's position
		// plus its size, e.g. view1 at (10,20) and view2 at (300,20) sized 40x50 give
		// (10,20,340,70).
		view1.getLocationOnScreen(UpLeft_xy);
		view2.getLocationOnScreen(DownRight_xy);
		DownRight_xy[0] += view2.getWidth();
		DownRight_xy[1] += view2.getHeight();
		
		// If that right edge equals MainView's right edge it is pulled in by one pixel, so the
		// frame's right line is drawn inside the visible area.
		if(DownRight_xy[0] == MainView.getRight())
		{
			DownRight_xy[0] = DownRight_xy[0]-1; //keep the right edge 1 pixel inside the border
		}
		otpRect.set(UpLeft_xy[0],UpLeft_xy[1],DownRight_xy[0],DownRight_xy[1]);
		return otpRect;
    }
    
    //check if the click is inside or outside our drawn notification
    boolean isTouchInsideTheRect(MotionEvent event ,RectF r)
    {
    	// A null rectangle counts as a miss, so regions that were never measured cannot be
    	// selected.
    	if(r == null )//not initialized yet
    		return false;
    	
    	float x = event.getX();
    	float y = event.getY();
    	// Strict comparisons, so a point lying exactly on an edge counts as outside.
    	if((x > r.left) && (x < r.right) && (y > r.top) && (y < r.bottom))
    		return true;
    	return false;
    	
    }
    
    /**
     * Draws each measured region in the form chosen by its flag, in the order status, data views,
     * file menu, analysis, sensor panel; later regions paint over earlier ones where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        
        if(rect_status != null)
	    {
	    	if(b_isStatusOpened)
	    	{
	    		drawStatusOverlay_opened(canvas);
	    	}
	    	else
	    	{
	    		drawStatusOverlay_closed(canvas);
	    	}
	    }
	    if(rect_dataViewsBar != null)
	    {
	    	if(b_isviewsBarOpened)
	    	{
	    		drawDataViewsOverlay_opened(canvas);
	    	}
	    	else
	    	{
	    		drawDataViewsOverlay_closed(canvas);
	    	}
	    }
	    
	    if(rect_fileMenu != null)
	    {
	    	if(b_isFileMenuOpened)
	    	{
	    		drawFileMenuOverlay_opened(canvas);
	    	}
	    	else
	    	{
	    		drawFileMenuOverlay_closed(canvas);
	    	}
	    }
	    if(rect_analysis != null)
	    {
	    	if(b_isanalysisOpened)
	    	{
	    		drawAnalysisOverlay_opened(canvas);
	    	}
	    	else
	    	{
	    		drawAnalysisOverlay_closed(canvas);
	    	}
	    }
	    if(rect_sensorControlPanel != null)
	    {
	    	if(b_isSensorControlPanelOpened)
	    	{
	    		drawSensorControlPanel_opened(canvas);
	    	}
	    	else
	    	{
	    		drawSensorControlPanel_closed(canvas);
	    	}
	    }
	}
    
    /**
     * Draws the status frame with a gap in its top edge and the title centered in that gap,
     * followed by the press-for-details hint.
     */
    void drawStatusOverlay_closed(Canvas canvas)
    {
    	paint.setTextAlign(Align.CENTER);
    	int textHeight	= CMiLabDef.getFontHeight(paint);
    	// Title baseline sits half a text height below the frame top, using integer division, e.g.
    	// a height of 25 adds 12.
    	float titleVpadding = rect_status.top + (textHeight / 2);
    	float titleHorizontalPadding = rect_status.left + ((rect_status.right - rect_status.left)/2f);
    	String textTitle =  getResources().getString(R.string.help_dialog_status_title);
    	// Uses only the width of the title's first line to size the gap in the frame.
    	float MaxTextLen = getMultilineTextSpecificRowLength(textTitle,0);
    	String textPress =  getResources().getString(R.string.help_dialog_press_for_details);
    	//draw all four lines, but leave hole for title
    	
    	canvas.drawLine(rect_status.left, rect_status.top, titleHorizontalPadding - (MaxTextLen/2f) - paddingAroundTitle, rect_status.top, paint);
    	// Second half of the top edge, starting one title half-width plus padding to the right of
    	// center, e.g. center 500, width 120, padding 10 gives 570; the first half ended at 430.
    	canvas.drawLine(titleHorizontalPadding + (MaxTextLen/2f) + paddingAroundTitle, rect_status.top, rect_status.right, rect_status.top, paint);
    	canvas.drawLine(rect_status.right, rect_status.top, rect_status.right, rect_status.bottom, paint);
    	canvas.drawLine(rect_status.left, rect_status.bottom, rect_status.right, rect_status.bottom, paint);
    	canvas.drawLine(rect_status.left, rect_status.top, rect_status.left, rect_status.bottom, paint);
    	
    	
    	
    	//all lines done, draw text
    	int posY = drawMultilineText(canvas, textTitle, (int)titleHorizontalPadding, (int) titleVpadding);
    	// The hint starts where the title's last line ended, so the two texts stack without
    	// overlapping.
    	posY = drawMultilineText(canvas, textPress, (int)titleHorizontalPadding, (int)posY);
    }
    
    /**
     * Draws two left-aligned labels linked to the device name and the battery image, both using
     * the status rectangle's left as x and its top as the base y.
     */
    void drawStatusOverlay_opened(Canvas canvas)
    {
    	paint.setTextAlign(Align.LEFT);
    	int textHeight	= CMiLabDef.getFontHeight(paint);
    	
    	// The variable names are swapped relative to use: the first is passed as the text x and
    	// the second as the text y.
    	float statusOpened_TopSpacing	 		= 	rect_status.left;
    	float statusOpened_mostLeftTextMargin	= 	rect_status.top;
    	String textStorageStatus_2 =  getResources().getString(R.string.help_dialog_status_open_text1);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.tv_device_name), 
    			statusOpened_TopSpacing, 
    			statusOpened_mostLeftTextMargin , 
    			textStorageStatus_2, 
    			textHeight , defaultTextMargin);
    	
    	String textBattVolt1 =  getResources().getString(R.string.help_dialog_status_open_text2);
    	int heightAbove_BatteryStatus = textHeight + 10;
    	// The battery label sits one text height plus 10 pixels above the device name label.
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.image_nova_air_battary), 
    			statusOpened_TopSpacing, 
    			statusOpened_mostLeftTextMargin - heightAbove_BatteryStatus , 
    			textBattVolt1, 
    			textHeight , defaultTextMargin);
    	
    	
    }
    
    /**
     * Same framed-title drawing as the closed status region, applied to the data views bar.
     */
    void drawDataViewsOverlay_closed(Canvas canvas)
    {
    	paint.setTextAlign(Align.CENTER);
    	int textHeight = CMiLabDef.getFontHeight(paint);
    	// Title baseline is half a text height below the raised top edge of the bar.
    	float titleVpadding = rect_dataViewsBar.top + (textHeight / 2);
    
    	float titleHorizontalPadding = rect_dataViewsBar.left + ((rect_dataViewsBar.right - rect_dataViewsBar.left)/2f);
    	String textTitle =  getResources().getString(R.string.help_dialog_views_title);
    	float maxTextLength = getMultilineTextSpecificRowLength(textTitle,0);
    	String textPress =  getResources().getString(R.string.help_dialog_press_for_details);
    	//draw all four lines, but leave hole for title
    	canvas.drawLine(rect_dataViewsBar.left, rect_dataViewsBar.top, titleHorizontalPadding - (maxTextLength/2f) - paddingAroundTitle, rect_dataViewsBar.top, paint);
    	canvas.drawLine(titleHorizontalPadding + (maxTextLength/2f) + paddingAroundTitle, rect_dataViewsBar.top, rect_dataViewsBar.right, rect_dataViewsBar.top, paint);
    	canvas.drawLine(rect_dataViewsBar.right, rect_dataViewsBar.top, rect_dataViewsBar.right, rect_dataViewsBar.bottom, paint);
    	canvas.drawLine(rect_dataViewsBar.left, rect_dataViewsBar.bottom, rect_dataViewsBar.right, rect_dataViewsBar.bottom, paint);
    	canvas.drawLine(rect_dataViewsBar.left, rect_dataViewsBar.top, rect_dataViewsBar.left, rect_dataViewsBar.bottom, paint);
    	
    	
    	//all lines done, draw text
    	int posY = drawMultilineText(canvas, textTitle, (int)titleHorizontalPadding, (int) titleVpadding);
    	posY = drawMultilineText(canvas, textPress, (int)titleHorizontalPadding, (int)posY);
    }
    
    /**
     * Lists an explanation for each data view icon. All labels start at the bar's right edge, and
     * each new one is placed a text height plus 10 pixels higher than the one before.
     */
    void drawDataViewsOverlay_opened(Canvas canvas)
    {
    	paint.setTextAlign(Align.LEFT);
    	int textHeight	= CMiLabDef.getFontHeight(paint);
    	
    	// Passed as the text x; the "TopSpacing" name notwithstanding, it holds the bar's right
    	// edge.
    	float dataViewsOpened_TopSpacing	 	= 	rect_dataViewsBar.right;
    	float dataViewsOpened_mostLeftTextMargin	= 	rect_dataViewsBar.top;
    	
    	
    	String textExportToExperiment =  getResources().getString(R.string.help_dialog_data_views_open_text1);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.helpIcon), 
    			dataViewsOpened_TopSpacing , 
    			dataViewsOpened_mostLeftTextMargin , 
    			textExportToExperiment, 
    			textHeight , defaultTextMargin);
	
    	String textRemoteSessionDesc =  getResources().getString(R.string.help_dialog_data_views_open_text2);
    	// Moves up one row. With a text height of 20, successive labels sit at top, top-30, top-60
    	// and so on.
    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.infoIcon), 
    			dataViewsOpened_TopSpacing , 
    			dataViewsOpened_mostLeftTextMargin , 
    			textRemoteSessionDesc, 
    			textHeight , defaultTextMargin);
	
    	String textMathRoundF_expl =  getResources().getString(R.string.help_dialog_data_views_open_text3);
    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.notesIcon), 
    			dataViewsOpened_TopSpacing , 
    			dataViewsOpened_mostLeftTextMargin , 
    			textMathRoundF_expl, 
    			textHeight , defaultTextMargin);
	
    	// add the video icon explanation only if the video icon is visible
    	if (CLogic.getInstance().getMainWindow().videoIconVisible())
    	{
    		// The video label takes a row only when the icon is visible, so every label after it
    		// shifts by one row depending on that state.
    		String textVideoExp =  getResources().getString(R.string.Video);
        	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
        	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.videoSyncIcon), 
        			dataViewsOpened_TopSpacing , 
        			dataViewsOpened_mostLeftTextMargin , 
        			textVideoExp, 
        			textHeight , defaultTextMargin);
    	}
	    	// The rows from here on are always drawn, whether or not the video row was.
	    	String textGPSOnChartDesc =  getResources().getString(R.string.help_dialog_data_views_open_text4);
	    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
	    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.gpsIcon), 
	    			dataViewsOpened_TopSpacing , 
	    			dataViewsOpened_mostLeftTextMargin , 
	    			textGPSOnChartDesc, 
	    			textHeight , defaultTextMargin);
	    	String textMultipleAxisDesc =  getResources().getString(R.string.help_dialog_data_views_open_text5);
	    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
	    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.madIcon), 
	    			dataViewsOpened_TopSpacing , 
	    			dataViewsOpened_mostLeftTextMargin , 
	    			textMultipleAxisDesc, 
	    			textHeight , defaultTextMargin);
	    	String textTableDesc =  getResources().getString(R.string.help_dialog_data_views_open_text6);
	    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
	    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.tableIcon), 
	    			dataViewsOpened_TopSpacing , 
	    			dataViewsOpened_mostLeftTextMargin , 
	    			textTableDesc, 
	    			textHeight , defaultTextMargin);
	    	String textGraphDesc =  getResources().getString(R.string.help_dialog_data_views_open_text7);
	    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
	    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.graphIcon), 
	    			dataViewsOpened_TopSpacing , 
	    			dataViewsOpened_mostLeftTextMargin , 
	    			textGraphDesc, 
	    			textHeight , defaultTextMargin);
	    	String textOverviewDesc =  getResources().getString(R.string.help_dialog_data_views_open_text8);
	    	dataViewsOpened_mostLeftTextMargin -= (textHeight + 10);
	    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.launcherIcon), 
	    			dataViewsOpened_TopSpacing , 
	    			dataViewsOpened_mostLeftTextMargin , 
	    			textOverviewDesc, 
	    			textHeight , defaultTextMargin);
	    	
	    }
    
    /**
     * Draws the file menu frame with the gap and title on its bottom edge instead of its top,
     * since the title sits below this menu.
     */
    void drawFileMenuOverlay_closed(Canvas canvas)
    {
    	paint.setTextAlign(Align.CENTER);
    	RectF r = rect_fileMenu;
    	int textHeight = CMiLabDef.getFontHeight(paint);
    	// Title baseline is half a text height below the extended bottom edge.
    	float titleVpadding = r.bottom + (textHeight / 2);
    	float titleHorizontalPadding = r.left + ((r.right - r.left)/2f);
    	String textTitle =  getResources().getString(R.string.help_dialog_file_menu_title);
    	String textPress =  getResources().getString(R.string.help_dialog_press_for_details);
    	float maxTextLength = getMultilineTextSpecificRowLength(textTitle,0);
    	//draw all four lines, but leave hole for title
    	
    	canvas.drawLine(r.left, r.top, r.right, r.top, paint);
    	canvas.drawLine(r.right, r.top, r.right, r.bottom, paint);
    	canvas.drawLine(r.left, r.top, r.left, r.bottom, paint);
    	// Bottom edge split around the title, the same way the top edge is split for the status
    	// region.
    	canvas.drawLine(r.left, r.bottom, titleHorizontalPadding - (maxTextLength/2f) - paddingAroundTitle, r.bottom, paint);
    	canvas.drawLine(titleHorizontalPadding + (maxTextLength/2f) + paddingAroundTitle, r.bottom, r.right, r.bottom, paint);
    	
    	 //all lines done, draw text
    	int posY = drawMultilineText(canvas, textTitle, (int)titleHorizontalPadding, (int) titleVpadding);
    	posY = drawMultilineText(canvas, textPress, (int)titleHorizontalPadding, (int)posY);
    }
    
    /**
     * Lists explanations for five file menu icons. Each L-line runs from the icon's bottom center
     * down and across to its label, with the labels stacked downward.
     */
    void drawFileMenuOverlay_opened(Canvas canvas)
    {
    	paint.setTextAlign(Align.LEFT);
    	int textHeight	= CMiLabDef.getFontHeight(paint);
    	
    	//start below the menu and move one line down for each text
    	float fileMenuOpened_TopSpacing	 = rect_fileMenu.right;
    	// First row is eight text heights below the menu, e.g. bottom 120 and height 20 give 280;
    	// the next rows follow at 310, 340, and so on.
    	float fileMenuOpened_mostleftTextMargin	= rect_fileMenu.bottom + 8*textHeight;
    	
    	
    	String textShareToCMiLab =  getResources().getString(R.string.help_dialog_file_menu_open_text1);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.shareIcon), 
    			fileMenuOpened_TopSpacing,
    			fileMenuOpened_mostleftTextMargin, 
    			textShareToCMiLab, 
    			textHeight, defaultTextMargin);
    	
    	fileMenuOpened_mostleftTextMargin += (textHeight + 10);
    	String textExportToExperiment =  getResources().getString(R.string.help_dialog_file_menu_open_text2);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.exportExpIcon), 
    			fileMenuOpened_TopSpacing,
    			fileMenuOpened_mostleftTextMargin, 
    			textExportToExperiment, 
    			textHeight, defaultTextMargin);
    	
    	fileMenuOpened_mostleftTextMargin += (textHeight + 10);
    	String textDeleteExport =  getResources().getString(R.string.help_dialog_file_menu_open_text3);
    	
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.deleteExpIcon), 
    			fileMenuOpened_TopSpacing,
    			fileMenuOpened_mostleftTextMargin, 
    			textDeleteExport, 
    			textHeight, defaultTextMargin);
    	
    	fileMenuOpened_mostleftTextMargin += (textHeight + 10);
    	String textclearWorkspace =  getResources().getString(R.string.help_dialog_file_menu_open_text4);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.clearWorkspaceIcon), 
    			fileMenuOpened_TopSpacing,
    			fileMenuOpened_mostleftTextMargin, 
    			textclearWorkspace, 
    			textHeight, defaultTextMargin);
    	
    	
    	fileMenuOpened_mostleftTextMargin += (textHeight + 10);
    	String textTempExport =  getResources().getString(R.string.help_dialog_file_menu_open_text5);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.saveIcon), 
    			fileMenuOpened_TopSpacing,
    			fileMenuOpened_mostleftTextMargin, 
    			textTempExport, 
    			textHeight, defaultTextMargin);
    	
    }
    
    /**
     * Framed title for the analysis region, with the gap in the bottom edge like the file menu.
     */
    void drawAnalysisOverlay_closed(Canvas canvas)
    {
    	paint.setTextAlign(Align.CENTER);
    	String textTitle =  getResources().getString(R.string.help_dialog_analysis_title);
    	
    	RectF r = rect_analysis;
    	int textHeight = CMiLabDef.getFontHeight(paint);
    	// Baseline half a text height below the bottom edge, which was already extended by 20% in
    	// init_locationOfViews.
    	float titleVpadding = r.bottom + (textHeight / 2);
    	float titleHorizontalPadding = r.left + ((r.right - r.left)/2f);
    	
    	float maxTextLength = getMultilineTextSpecificRowLength(textTitle,0);
    	
    	String textPress =  getResources().getString(R.string.help_dialog_press_for_details);
    	//draw all four lines and leave hole for title
    	canvas.drawLine(r.left, r.top, r.right, r.top, paint);
    	canvas.drawLine(r.right, r.top, r.right, r.bottom, paint);
    	canvas.drawLine(r.left, r.top, r.left, r.bottom, paint);
    	canvas.drawLine(r.left, r.bottom, titleHorizontalPadding - (maxTextLength/2f) - paddingAroundTitle, r.bottom, paint);
    	canvas.drawLine(titleHorizontalPadding + (maxTextLength/2f) + paddingAroundTitle, r.bottom, r.right, r.bottom, paint);
    	 //all lines done, draw text
    	int posY = drawMultilineText(canvas, textTitle, (int)titleHorizontalPadding, (int) titleVpadding);
    	posY = drawMultilineText(canvas, textPress, (int)titleHorizontalPadding, (int)posY);
    	
    }
    
    /**
     * Three downward-stacked labels for the three function views, all starting at the analysis
     * rectangle's left edge.
     */
    void drawAnalysisOverlay_opened(Canvas canvas)
    {
    	paint.setTextAlign(Align.LEFT);
    	int textHeight	= CMiLabDef.getFontHeight(paint);
    	
    	//start below the analysis tools and move one line down for each text
    	float TopAnalysisSpacing	 = rect_analysis.left;
    	// Starts eight text heights below the region, matching the file menu layout so the two
    	// lists line up.
    	float analysisOpenedTopTextMargin	= rect_analysis.bottom + 8*textHeight;
    	
    	
    	String textAnalysisTools =  getResources().getString(R.string.help_dialog_analysis_open_text1);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.func1), 
    			TopAnalysisSpacing,
    			analysisOpenedTopTextMargin, 
    			textAnalysisTools, 
    			textHeight, defaultTextMargin);
    	
    	analysisOpenedTopTextMargin += (textHeight + 10);
    	String textAnalysisTemplates =  getResources().getString(R.string.help_dialog_analysis_open_text2);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.func2), 
    			TopAnalysisSpacing,
    			analysisOpenedTopTextMargin, 
    			textAnalysisTemplates, 
    			textHeight, defaultTextMargin);
    	
    	analysisOpenedTopTextMargin += (textHeight + 10);
    	String textAnalysisExport =  getResources().getString(R.string.help_dialog_analysis_open_text3);
    	drawTextAndL_LineFromViewToText(canvas, MainView.findViewById(R.id.func3), 
    			TopAnalysisSpacing,
    			analysisOpenedTopTextMargin, 
    			textAnalysisExport, 
    			textHeight, defaultTextMargin);
    	
    }

    /**
     * Draws a full frame around the panel and centers the title and hint vertically inside it.
     */
    void drawSensorControlPanel_closed(Canvas canvas)
    {
    	paint.setTextAlign(Align.CENTER);
    	RectF r = rect_sensorControlPanel;
    	int textHeight = CMiLabDef.getFontHeight(paint);
    	// Centers the first baseline, e.g. top 0, bottom 800 and text height 20 give 0 + 820 / 2 =
    	// 410.
    	float titleVpadding = r.top + ((r.bottom - r.top + textHeight)/2f);
    	float titleHorizontalPadding = r.left + ((r.right - r.left)/2f);
    	String textTitle =  getResources().getString(R.string.help_dialog_sensor_control_panel_title);
    	String textPress =  getResources().getString(R.string.help_dialog_press_for_details);
    	
    	//draw the four lines big rect
    	canvas.drawLine(r.left, r.top, r.right, r.top, paint);
    	canvas.drawLine(r.right, r.top, r.right, r.bottom, paint);
    	canvas.drawLine(r.left, r.top, r.left, r.bottom, paint);
    	canvas.drawLine(r.left, r.bottom, r.right, r.bottom, paint);
    	
    	 //all lines done, draw text
    	int posY = drawMultilineText(canvas, textTitle, (int)titleHorizontalPadding, (int) titleVpadding);
    	posY = drawMultilineText(canvas, textPress, (int)titleHorizontalPadding, (int)posY);
    }
    
    /**
     * Opened panel: callouts for the experiment name and the play button, and brackets for the
     * sensors list, time setup and archive.
     */
    void drawSensorControlPanel_opened(Canvas canvas)
    {
    	drawExpNameLinesAndText(canvas);
    	drawPlayBtnLinesAndText(canvas);
    	// Horizontal length in pixels of the bracket arms before their text begins.
    	int lineLen4AvailSensors = 100;
    	drawAvailableSensorsLinesAndText(canvas,lineLen4AvailSensors );
    	drawTimeSetupLinesAndText(canvas,lineLen4AvailSensors);
    	drawArchiveLinesAndText(canvas,lineLen4AvailSensors);
    }
    
    /**
     * Labels the play button from its bottom center. The text goes to the right, 20 pixels past
     * the center and 40 pixels below the button.
     */
    void drawPlayBtnLinesAndText(Canvas canvas)
    {
    	paint.setTextAlign(Align.LEFT);
    	
    	View v = MainView.findViewById(R.id.play);
    	
    	// Skips the label while the button is hidden or unmeasured.
    	if((v.getVisibility() != View.VISIBLE) || (v.getHeight()<=0) || (v.getWidth()<=0)) 
    	{
    		return;
    	}
    	
    	int[] UpLeft_xy = {0,0};
		v.getLocationOnScreen(UpLeft_xy);
		String text =  getResources().getString(R.string.help_dialog_sensor_control_panel_open_text1);
		drawTextAndL_LineFromViewToText(canvas, v, 
										UpLeft_xy[0] + v.getWidth()/2 + 20,  
										UpLeft_xy[1] + v.getHeight() + 40, 
										text, CMiLabDef.getFontHeight(paint), defaultTextMargin);
    }
    
    /**
     * Labels the experiment name field with text centered under it, 40 pixels below the field.
     */
    void drawExpNameLinesAndText(Canvas canvas)
    {
    	paint.setTextAlign(Align.CENTER);
    	
    	View v = MainView.findViewById(R.id.et_expName);
    	
    	if((v.getVisibility() != View.VISIBLE) || (v.getHeight()<=0) || (v.getWidth()<=0)) 
    	{
    		return;
    	}
    	
    	int[] UpLeft_xy = {0,0};
		v.getLocationOnScreen(UpLeft_xy);
		
		// A non-positive screen x is treated as "not laid out yet" and nothing is drawn.
		if(UpLeft_xy[0] <=0)
		{
			return; //by now the view isn't structured
		}
		
		String text =  getResources().getString(R.string.help_dialog_sensor_control_panel_open_text2);
		// Only a 10-pixel top margin is used, so centered text sits just under the end of the
		// line.
		drawTextAndL_LineFromViewToText(canvas, v, 
										UpLeft_xy[0] + v.getWidth()/2, 
										UpLeft_xy[1] + v.getHeight() + 40, 
										text, CMiLabDef.getFontHeight(paint), new Rect(0,10,0,0));
    }
    
    /**
     * Brackets the full height of the sensors list on its right side and writes the label beside
     * the bracket.
     */
    void drawAvailableSensorsLinesAndText(Canvas canvas ,int bracketLenX)
    {
    	paint.setTextAlign(Align.LEFT);
    	
    	View v = MainView.findViewById(R.id.sensorsList);
    	
    	if((v.getVisibility() != View.VISIBLE) || (v.getHeight()==0))  return; 
    	
    	int[] UpLeft_xy = {0,0};
		v.getLocationOnScreen(UpLeft_xy);
		String text =  getResources().getString(R.string.help_dialog_sensor_control_panel_open_text3);
		
		// Bracket starts 5 pixels right of the list and is inset 2 pixels at top and bottom.
		int startX = UpLeft_xy[0] + v.getWidth() + 5  ;
		int startY = UpLeft_xy[1] + 2;
		int endX = startX  + bracketLenX ;
		int endY = UpLeft_xy[1] + v.getHeight() - 2;
		
		drawHorizontalTLinesAndText(canvas, startX, startY, endX, endY, text);
    }
    
    /**
     * Draws two stacked brackets beside the rate and duration containers, one for each half of
     * their combined rectangle.
     */
    void drawTimeSetupLinesAndText(Canvas canvas, int bracketLenX)
    {
    	paint.setTextAlign(Align.LEFT);
    	
    	View v1 = MainView.findViewById(R.id.setupRateContainer);
    	View v2 = MainView.findViewById(R.id.setupDurationContainer);
    	
    	if((v1.getVisibility() != View.VISIBLE) || (v1.getHeight()==0))    	return; 
    	if((v2.getVisibility() != View.VISIBLE) || (v2.getHeight()==0))    	return; 
			
    	String text =  getResources().getString(R.string.help_dialog_sensor_control_panel_open_text4_1);
		
    	// Combined rectangle spanning from the rate container to the duration container.
    	RectF r = getLocationOnScreen_between2Views(v1, v2);//the rect will include the padding of the view itself around it
		
		int startX = (int) r.right + 5  ;
		int startY = (int) r.top + 2;
		int endX = startX  + bracketLenX ;
		// First bracket covers the upper half minus 2 pixels, e.g. top 300 and height 200 give 302
		// to 398.
		int endY = (int) (startY + r.height()/2f - 2);		
		
		drawHorizontalTLinesAndText(canvas, startX, startY, endX, endY, text);
		
		text =  getResources().getString(R.string.help_dialog_sensor_control_panel_open_text4_2);
		// Second bracket starts 4 pixels lower, giving 402 to 498 in the same example, so the two
		// never touch.
		startY = endY + 4;
		endY = (int) (startY + r.height()/2f - 2);
		drawHorizontalTLinesAndText(canvas, startX, startY, endX, endY, text);
    }
    
    /**
     * Brackets the archive view, or the open-archive panel when the archive view is hidden or has
     * zero height.
     */
    void drawArchiveLinesAndText(Canvas canvas, int bracketLenX)
    {
    	paint.setTextAlign(Align.LEFT);
    	View v = MainView.findViewById(R.id.archiveView);
    	
    	if((v.getVisibility() != View.VISIBLE) || (v.getHeight()==0)) 
    	{
    		// The fallback view is used without its own visibility check.
    		v = MainView.findViewById(R.id.llv_openArchivePanel);
    	}
    	{
    		int[] UpLeft_xy = {0,0};
    		v.getLocationOnScreen(UpLeft_xy);
    		String text =  getResources().getString(R.string.help_dialog_sensor_control_panel_open_text5);
    		
    		int startX = UpLeft_xy[0] + v.getWidth() + 5;
    		int startY = UpLeft_xy[1];
    		int endX = startX + bracketLenX;
    		int endY = UpLeft_xy[1] + v.getHeight();
    		
    		
    		drawHorizontalTLinesAndText(canvas, startX, startY, endX, endY, text);
    	}
    		
    }
    
    /**
     * Draws a vertical bar from startY to endY at startX, with an arm from its midpoint to endX,
     * and the text 5 pixels past the arm.
     */
    void drawHorizontalTLinesAndText(Canvas canvas, int startX, int startY, int endX, int endY, String text)
    {
    	int textHeight = CMiLabDef.getFontHeight(paint);
    	// Midpoint of the bar, e.g. 100 and 200 give 150.
    	int centerY = (endY - startY)/2  + startY;
    	canvas.drawLine(startX, startY, startX, endY, paint);
    	canvas.drawLine(startX, centerY, endX, centerY, paint);
    	
    	// Baseline half a text height below the arm, so the text looks roughly centered on it.
    	canvas.drawText(text, endX + 5, centerY + textHeight/2, paint);
    }
    
    //draws the text and an L shaped line from the center of the view to the text
    void drawTextAndL_LineFromViewToText(Canvas canvas, View v , float textStartX, float textStartY, String text, int textHeight , Rect textmargin)
    {
    	
    	// Anchor point is the horizontal center of v, on its top edge or its bottom edge.
    	int[] UpLeft_xy = {0,0};
		
		v.getLocationOnScreen(UpLeft_xy);
		UpLeft_xy[0] += v.getWidth()/2;
		int marginY;
		// Text below the view's top moves the anchor to the bottom edge and applies the top
		// margin; otherwise the anchor stays on the top edge and the bottom margin applies.
		if(textStartY > UpLeft_xy[1])
		{
			UpLeft_xy[1] += v.getHeight();
			marginY = (textmargin != null) ? textmargin.top : 0;
		}
		else
		{
			marginY = (textmargin != null) ? textmargin.bottom : 0;
		}
		
		// Text whose start lies left of the anchor is right-aligned by hand so it ends at
		// textStartX; it is measured with the current paint.
		if(textStartX < UpLeft_xy[0])
		{
			//write text on LEFT side
			int widthOffset = (textmargin != null) ? textmargin.right : 0;
			canvas.drawText(text, textStartX - paint.measureText(text) - widthOffset, marginY + textStartY, paint);
		}
		else
		{
			//right side
			int widthOffset = (textmargin != null) ? textmargin.left : 0;
			// Right side: the text starts at textStartX plus the left margin, e.g. x 300 with
			// margin 5 draws at 305.
			canvas.drawText(text, widthOffset + textStartX, marginY + textStartY, paint);
		}
    	
		// The L-line runs vertically from the anchor to half a text height above the text
		// baseline, then horizontally to textStartX. For example, anchor (220,90), text at
		// (300,200) and height 20 give (220,90)-(220,190)-(300,190).
		canvas.drawLine(UpLeft_xy[0] , UpLeft_xy[1] , UpLeft_xy[0], textStartY - textHeight/2, paint);
		canvas.drawLine(UpLeft_xy[0] , textStartY - textHeight/2 , textStartX, textStartY- textHeight/2, paint);
    }
    
    //widen the rect so that it is at least as wide as the text plus a margin, keeping it inside the main view
    void makeRectAtleastWidthOfText(RectF r ,String text)
    {
    	// A null text leaves the rectangle unchanged.
    	if(text == null)
    	{
    		return;
    	}
    	// Text width plus 40 pixels of padding is the minimum width; narrower rectangles grow
    	// equally on both sides.
    	float maxPaddingAroundTxt = 40;
    	float txtLen = paint.measureText(text) + maxPaddingAroundTxt;
    	if(txtLen >= r.width())
		{
			r.left -= (txtLen - r.width()) / 2f;
			
			// When the left edge passes MainView's left, it is pinned there and the overflow is
			// added to the right edge instead.
			if(r.left <= MainView.getLeft())
			{
				float exceedVal = MainView.getLeft() - r.left;
				r.left = MainView.getLeft();
				r.right += (txtLen - r.width()) / 2f;
				r.right += exceedVal;
			}
			else
			{
				r.right += (txtLen - r.width()) / 2f;
				//keep it inside the right border
				
				if(r.right > MainView.getRight())
				{
					// Otherwise, any overflow past MainView's right edge is pinned and moved onto
					// the left edge.
					float exceedVal = r.right - MainView.getRight();
					r.right = MainView.getRight();
					r.left -= exceedVal;
				}
			}
			
			
		}
    	
    }
    /**
     * Draws each newline-separated line at xpos, meaning the center under CENTER alignment, and
     * returns the baseline just below the last line. For example, two lines from y 100 with font
     * height 30 return 180.
     */
    int drawMultilineText(Canvas canvas, String textX, int xpos, int ypos)
    {
    	// Splitting on newline lets string resources carry several lines.
    	String[] lines = textX.split("\n"); 
    	int textHeight	= CMiLabDef.getFontHeight(paint);
    	for (String line : lines) 
		{
			canvas.drawText(line, xpos, ypos,  paint);
			ypos += (textHeight + paddingbetweenTextLines);
		}
    	return ypos;
    }
    
    /**
     * Returns the measured width of the first line when row is 0, and 0 for any other row. Every
     * caller here passes 0.
     */
    float getMultilineTextSpecificRowLength(String textX, int row)
    {
    	String[] lines = textX.split("\n"); 
    	for (String line : lines) 
		{
			if(row == 0)
			{
				return paint.measureText(line);
			}
		}
    	return 0;
    }
   
}
