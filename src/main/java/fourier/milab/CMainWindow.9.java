package fourier.milab;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import com.talvatra.lab_mate.EnumSensors;
import java.util.ArrayList;
import java.util.List;

public class CMainWindow extends FragmentActivity implements View.OnTouchListener, View.OnClickListener
{
	private List<View> list_rightPanelVisibileViews = new ArrayList<View>();
	
	private RelativeLayout toolBar = null;
	private ImageView clearWorkspaceIcon = null;
	private ImageView btn_more_functions = null;
	private ImageView saveIcon = null;
	private ImageView deleteExpIcon = null;
	private ImageView linearFitIcon = null;
	private ImageView derivativeIcon = null;
	private ImageView integralIcon = null;
	private ImageView shareIcon = null;
	private ImageView ExportExpIcon = null;
	
	private RelativeLayout m_metersHolder;
	private LinearLayout m_llMeters;
	private CMeterView m_meterView1;
	private CMeterView m_meterView2;
	private CMeterView m_meterView3;
	private CMeterView m_meterView4;
	
	RelativeLayout m_rightPanel;
	RelativeLayout mainView;
	RelativeLayout rightPanel_dummyAnchorView;
	static public msgHandler mHandler = null;
	int dragDropCurrentObjectId = -1;
	int dragDropLastObjectId = -1;
	int dragDropStartObjectId = -1;
	
	private int defaultMainPanelHeight;
	private float mainWinWidth_HomeVisible;
	private float mainWinWidth_HomeNotVisible;
	
	private VideoSync m_videoSync = null;
	private RelativeLayout m_videoSyncHolder;
	
	private RelativeLayout m_graphHolder = null;
	
	public void actionUp(View v)
	{
		v.setPadding(0, 0, 0, 0);
		v.setOnTouchListener(null);
		
		// A drop happens only onto a visible view different from the one the drag started on. The
		// target's highlight padding is cleared in any case.
		if (dragDropCurrentObjectId != -1 && dragDropStartObjectId != dragDropCurrentObjectId)
		{
			findViewById(dragDropCurrentObjectId).setPadding(0, 0, 0, 0);
			if (findViewById(dragDropCurrentObjectId).getVisibility() == View.VISIBLE)
			{
				switchViewPlaces(findViewById(dragDropStartObjectId), findViewById(dragDropCurrentObjectId));
				m_rightPanel.invalidate();
			}
		}
	
		// All three ids are reset so the next drag starts with no highlight state left over.
		dragDropStartObjectId = dragDropCurrentObjectId = dragDropLastObjectId = -1;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the three holder views handle drag gestures. Returning true for them consumes every
		// event of the gesture.
		if (v.getId() != R.id.rl_gpsHolder && v.getId() != R.id.rl_metersHolder && v.getId() != R.id.rl_graphHolder)
			return false;
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_MOVE:
			{
				actionMove(v, event);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				actionUp(v);
				break;
			}
		}
		
		return true;
	}
	
	private LinearLayout m_expNameLabelAndHsvContainer;
	private ViewGroup homeWindow;
	private View mHomeAndArchiveView = null;
	
	/**
	 * Tests only direct ViewGroup children of vg, converting each child's drawing rect to screen
	 * coordinates. The first child containing the point wins, and null means no child contains it.
	 */
	public View findContainingGroup(ViewGroup vg, int xCoor, int yCoor)
	{		
		int[] groupLocOnScreen = {0, 0};
		for (int i = 0; i < vg.getChildCount(); ++i)
		{
			if (vg.getChildAt(i) instanceof ViewGroup)
			{
				vg.getChildAt(i).getLocationOnScreen(groupLocOnScreen);
				Rect groupBounds = new Rect();
				vg.getChildAt(i).getDrawingRect(groupBounds);
				groupBounds.offset(groupLocOnScreen[0], groupLocOnScreen[1]);
				if (groupBounds.contains(xCoor, yCoor))
					return vg.getChildAt(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Moving a view into or out of the video holder is refused while recording is running, and
	 * false is returned only in that case. Any other pair of views gets true, even when neither
	 * mode matches and nothing moves.
	 */
	private boolean switchViewPlaces(View dragged, View target)
	{
		if ((target.getId() == R.id.rl_videoHolder || dragged.getId() == R.id.rl_videoHolder) && m_videoSync != null && m_videoSync.isRecording())
			return false;
		
		int mode = -1;
		
		// 1: both views on the right panel, 2: one on the main view and one on the right panel
		if (checkParenthood(dragged, m_rightPanel) && checkParenthood(target, m_rightPanel))
			mode = 1;
		if (checkParenthood(target, mainView) && checkParenthood(dragged, m_rightPanel))
			mode = 2;
		else if (checkParenthood(dragged, mainView) && checkParenthood(target, m_rightPanel))
			mode = 2;
		
		
		switch (mode)
		{
			case 1:
			{
				int draggedIndex = list_rightPanelVisibileViews.indexOf(dragged);
				int targetIndex = list_rightPanelVisibileViews.indexOf(target);
				list_rightPanelVisibileViews.set(draggedIndex, target);
				list_rightPanelVisibileViews.set(targetIndex, dragged);
				int startIndex = Math.min(draggedIndex, targetIndex);
				// Each list entry is laid out ABOVE the entry before it, so list order is
				// bottom-to-top order on the panel. After a swap, the chain is rebuilt from the
				// top down to the lower of the two swapped indexes.
				for (int i = list_rightPanelVisibileViews.size() - 1; i >= startIndex; i--)
					((RelativeLayout.LayoutParams) list_rightPanelVisibileViews.get(i).getLayoutParams()).addRule(RelativeLayout.ABOVE, ((View)list_rightPanelVisibileViews.get(i - 1)).getId());
				
				break;
			}
			case 2:
			{
				// after this, "dragged" is on the right panel and "target" on the main view
				if (checkParenthood(dragged, mainView))
				{
					View temp = target;
					target = dragged;
					dragged = temp;
				}
				
				// The main view size is read before any view moves, so the view coming from the
				// right panel can be given the full main-view size.
				int mainViewWidth = mainView.getWidth();
				int mainViewHeight = mainView.getHeight();
				
				int draggedIndex = list_rightPanelVisibileViews.indexOf(dragged);
				View above = null;
				View below = null;
				// At either end of the list the index is out of range, and above or below stays
				// null. The link on that side is then not set.
				try
				{
					above = list_rightPanelVisibileViews.get(draggedIndex - 1);
				}
				catch (Exception e){}
				try
				{
					below = list_rightPanelVisibileViews.get(draggedIndex + 1);
				}
				catch (Exception e){}
				
				if (target == m_graphHolder)
					getGraphDrawer().setVisibility(View.INVISIBLE);
				
				else if (target == m_metersHolder)
				{
					((LinearLayout)m_llMeters.getChildAt(0)).removeAllViews();
					((LinearLayout)m_llMeters.getChildAt(1)).removeAllViews();
					m_llMeters.removeAllViews();
					m_llMeters.addView(m_meterView1);		
			        m_llMeters.addView(m_meterView2);
			        m_llMeters.addView(m_meterView3);
			        m_llMeters.addView(m_meterView4);
			        int numOfVisibleChildren = getCountOfVisibleChildren(m_rightPanel, true);
			        // On the right panel, fewer meters show as more panels become visible. The
			        // count excludes one child, so one other visible panel shows all four meters
			        // and four panels show only one.
			        switch (numOfVisibleChildren)
			        {
			        	case 1:
			        	{
			        		m_meterView1.setVisibility(View.VISIBLE);
			        		m_meterView2.setVisibility(View.VISIBLE);
			        		m_meterView3.setVisibility(View.VISIBLE);
			        		m_meterView4.setVisibility(View.VISIBLE);
			        		break;
			        	}
			        	case 2:
			        	{
			        		m_meterView1.setVisibility(View.VISIBLE);
			        		m_meterView2.setVisibility(View.VISIBLE);
			        		m_meterView3.setVisibility(View.VISIBLE);
							m_meterView4.setVisibility(View.GONE);
			        		break;
			        	}
			        	case 3:
			        	{
			        		m_meterView1.setVisibility(View.VISIBLE);
			        		m_meterView2.setVisibility(View.VISIBLE);
			        		m_meterView3.setVisibility(View.GONE);
			        		m_meterView4.setVisibility(View.GONE);
			        		break;
			        	}
			        	case 4:
			        	{
			        		m_meterView1.setVisibility(View.VISIBLE);
			        		m_meterView2.setVisibility(View.GONE);
			        		m_meterView3.setVisibility(View.GONE);
			        		m_meterView4.setVisibility(View.GONE);
			        		break;
			        	}
			        }
				}
				

				if (dragged == m_graphHolder)
					getGraphDrawer().setVisibility(View.VISIBLE);
				
				else if (dragged == m_metersHolder)
				{
					m_meterView1.setVisibility(View.VISIBLE);
					m_meterView2.setVisibility(View.VISIBLE);
					m_meterView3.setVisibility(View.VISIBLE);
					m_meterView4.setVisibility(View.VISIBLE);
					m_llMeters.removeAllViews();
					
					// On the main view the four meters are laid out as a two-by-two grid: two
					// horizontal rows of equal weight, each holding two meters.
					LinearLayout firstHoriLinearLayout = new LinearLayout(this);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				    		LinearLayout.LayoutParams.MATCH_PARENT,
				    		LinearLayout.LayoutParams.MATCH_PARENT);
					layoutParams.weight = 1;
					firstHoriLinearLayout.setLayoutParams(layoutParams);
					firstHoriLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					firstHoriLinearLayout.addView(m_meterView1);
					firstHoriLinearLayout.addView(m_meterView2);
					LinearLayout secondHoriLinearLayout = new LinearLayout(this);
					layoutParams = new LinearLayout.LayoutParams(
				    		LinearLayout.LayoutParams.MATCH_PARENT,
				    		LinearLayout.LayoutParams.MATCH_PARENT);
					layoutParams.weight = 1;
					secondHoriLinearLayout.setLayoutParams(layoutParams);
					secondHoriLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
					secondHoriLinearLayout.addView(m_meterView3);
					secondHoriLinearLayout.addView(m_meterView4);
					m_llMeters.addView(firstHoriLinearLayout);
					m_llMeters.addView(secondHoriLinearLayout);				
				}
				
				mainView.removeView(target);
				// The view going to the right panel takes the size of the view it replaces, and is
				// chained between that view's old neighbours.
				setSizeOnView(target, dragged.getWidth(), dragged.getHeight());
				m_rightPanel.addView(target);
				if (above != null)
					((RelativeLayout.LayoutParams) target.getLayoutParams()).addRule(RelativeLayout.ABOVE, above.getId());
				if (below != null)
					((RelativeLayout.LayoutParams) below.getLayoutParams()).addRule(RelativeLayout.ABOVE, target.getId());
				
				m_rightPanel.removeView(dragged);
				list_rightPanelVisibileViews.remove(dragged);
				
				setSizeOnView(dragged, mainViewWidth, mainViewHeight);
				mainView.addView(dragged);
				
				// The dragged view was removed from the list first, so inserting at draggedIndex
				// puts the new view in the same slot.
				orderlyShowViewOnRightPanel(target, draggedIndex);

				mainViewWidth = mainView.getWidth();
				// The width reads 0 before the first layout pass, so the stored width for the
				// current home-window state is used. The right panel gets a quarter of it.
				if (mainViewWidth == 0)
					mainViewWidth = (int)(homeWindow.getVisibility() == View.VISIBLE ? mainWinWidth_HomeVisible : mainWinWidth_HomeNotVisible);
				spreadHPixelsAmongVisibleChildren(m_rightPanel, mainViewWidth / 4, defaultMainPanelHeight, rightPanel_dummyAnchorView.getId());
				// Moving the camera view between parents stops its preview, so the preview is
				// restarted when the video holder took part in the swap.
				if (homeWin.isSensorEnabled(EnumSensors.DEVICE_INTERNAL_CAMERA) && ((target == m_videoSyncHolder || dragged == m_videoSyncHolder) && m_videoSync.getVideoState() == VideoSync.en_videoState.e_cameraPreview))
					m_videoSync.showPreviewAgain();
			}
		}
		
		return true;
	}
	
	/**
	 * A 2-pixel padding serves as the highlight frame on the current target. The previous target's
	 * frame is cleared unless it is the view the drag started from.
	 */
	public void setColorFrameOnDnDTarget()
	{
		if (dragDropCurrentObjectId != -1)
			findViewById(dragDropCurrentObjectId).setPadding(2, 2, 2, 2);
		
		if (dragDropLastObjectId != -1 && dragDropLastObjectId != dragDropCurrentObjectId &&
			dragDropLastObjectId != dragDropStartObjectId)
			findViewById(dragDropLastObjectId).setPadding(0, 0, 0, 0);
	}
	
	public static boolean checkParenthood(View child, View parent)
	{
		return (child != null && parent != null && child.getParent() == parent);
	}
	
	private void setSizeOnContainerWidgets(ViewGroup parent, int newWidth, int newHeight, int excludeId)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{						
			View container = parent.getChildAt(i);
			// The meters holder is skipped because its height is set from the meter count.
			if (container.getVisibility() != View.VISIBLE || container.getId() == excludeId || container.getId() == m_metersHolder.getId())
				continue;
			
			setSizeOnView(container, newWidth, newHeight);
		}
	}
	
	/**
	 * A negative width or height leaves that dimension as it is.
	 */
	public void setSizeOnView(View view, int width, int height)
	{
		if (view == null)
			return;
		
		android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
		if (width >= 0)
			params.width = width;
		if (height >= 0)
			params.height = height;
	}
	
	private void CheckEnableGPS() {
		  String provider = Settings.Secure.getString(getContentResolver(),
		    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		  String dialog_message = "";

		  // LOCATION_PROVIDERS_ALLOWED is a list of provider names. With both GPS and network
		  // allowed, only a toast is shown. With just one of them, or none, a dialog offers the
		  // location settings screen.
		  if (!provider.equals(""))
		  {
			  if (provider.contains(LocationManager.GPS_PROVIDER) && provider.contains(LocationManager.NETWORK_PROVIDER))
			  {
				  Toast.makeText(getBaseContext(), getResources().getString(R.string.Check_enable_gps_toast) + provider ,
					        Toast.LENGTH_LONG).show();
			  }
			  else
			  {
				  if (provider.contains((LocationManager.GPS_PROVIDER)))
				  {
				      Toast.makeText(getBaseContext(), getResources().getString(R.string.Check_enable_gps_toast) + " " + provider ,
					        Toast.LENGTH_LONG).show();
				      dialog_message = getResources().getString(R.string.Check_enable_gps_toast_second);
				  }
				  if (provider.contains((LocationManager.NETWORK_PROVIDER)))
				  {
					  Toast.makeText(getBaseContext(), getResources().getString(R.string.Check_enable_gps_toast) + " " + provider ,
						        Toast.LENGTH_LONG).show();
					  dialog_message = getResources().getString(R.string.Check_enable_gps_toast_third);
				  }
			  }
		  }
		  else
			  dialog_message = getResources().getString(R.string.dialog_gps_title);

		  if (!dialog_message.equals(""))
		  {
		      new AlertDialog.Builder(this)
		      .setMessage(dialog_message)
		      .setCancelable(false)
		      .setPositiveButton(R.string.dialog_gps_positive_button,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		              Intent intent = new Intent(
		                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		              // Opens the location settings screen with request code 1.
		              startActivityForResult(intent, 1);
		            }
		          }
		      ).setNegativeButton(R.string.gps_dialog_negative_button, null).show();
		  }
		}
	
	/**
	 * Returns true when the view was made visible. A newly shown right-panel view is placed at the
	 * top of the chain.
	 */
	private boolean toggleVisabilityOnView(View child)
	{
		boolean makeVisibile = false;
		boolean parentIsRightPanel = checkParenthood(child, m_rightPanel);
		if (child.getVisibility() == View.VISIBLE)
		{
			child.setVisibility(View.GONE);
			// Hiding another right-panel view frees room, so the first hidden meter is shown
			// again. Showing a view below does the opposite and hides the last visible meter.
			if (parentIsRightPanel && child != m_metersHolder && checkParenthood(m_metersHolder, m_rightPanel))
			{
				for (int i = 0; i < m_llMeters.getChildCount(); ++i)
				{
					if (m_llMeters.getChildAt(i).getVisibility() == View.GONE)
					{
						m_llMeters.getChildAt(i).setVisibility(View.VISIBLE);
						break;
					}
				}
			}
			
			if (parentIsRightPanel)
				orderlyHideViewOnRightPanel(child);
		}
		else
		{
			makeVisibile = true;
			child.setVisibility(View.VISIBLE);
			if (parentIsRightPanel)
				orderlyShowViewOnRightPanel(child, list_rightPanelVisibileViews.size());
			
			if (child != m_metersHolder && checkParenthood(m_metersHolder, m_rightPanel))
			{
				for (int i = m_llMeters.getChildCount() - 1; i >= 0; --i)
				{
					if (m_llMeters.getChildAt(i).getVisibility() == View.VISIBLE)
					{
						m_llMeters.getChildAt(i).setVisibility(View.GONE);
						break;
					}
				}
			}
		}
		
		return makeVisibile;
	}

	
	/**
	 * Inserts the view at index and rebuilds the ABOVE chain from the top entry down to index.
	 */
	private void orderlyShowViewOnRightPanel(View toShow, int index)
	{
		list_rightPanelVisibileViews.add(index, toShow);
		for (int i = list_rightPanelVisibileViews.size() - 1; i >= index; i--)
			((RelativeLayout.LayoutParams)list_rightPanelVisibileViews.get(i).getLayoutParams()).addRule(RelativeLayout.ABOVE, list_rightPanelVisibileViews.get(i - 1).getId());
	}
	
	/**
	 * These icon methods touch views directly, so they must run on the UI thread.
	 */
	public void activateSaveIcon(){
		saveIcon.setImageResource(R.drawable.save_click);
		saveIcon.setEnabled(true);
	}
	public void deactivateSaveIcon(){
		saveIcon.setImageResource(R.drawable.save);
		saveIcon.setEnabled(false);
	}
	public void activateClearWorkspaceIcon(){
		clearWorkspaceIcon.setImageResource(R.drawable.new_exp_click);
		clearWorkspaceIcon.setEnabled(true);
	}
	public void deactivateClearWorkSpaceIcon(){
		clearWorkspaceIcon.setImageResource(R.drawable.new_exp);
		clearWorkspaceIcon.setEnabled(false);
	}
	
	/**
	 * Posted to the UI thread so it can be called from any thread. The deactivate variant also
	 * collapses the functions holder.
	 */
	public void activateFunctionIcons(){
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				linearFitIcon.setImageResource(R.drawable.f1_click);
				linearFitIcon.setEnabled(true);
				derivativeIcon.setImageResource(R.drawable.f2_click);
				derivativeIcon.setEnabled(true);
				integralIcon.setImageResource(R.drawable.f3_click);
				integralIcon.setEnabled(true);
				btn_more_functions.setImageResource(R.drawable.fx_click);
				btn_more_functions.setEnabled(true);
			}
		});		
	}
	public void deactivateFunctionIcons(){
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				linearFitIcon.setImageResource(R.drawable.f1);
				linearFitIcon.setEnabled(false);
				
				derivativeIcon.setImageResource(R.drawable.f2);
				derivativeIcon.setEnabled(false);
	
				integralIcon.setImageResource(R.drawable.f3);
				integralIcon.setEnabled(false);
	
				btn_more_functions.setImageResource(R.drawable.fx);
				btn_more_functions.setEnabled(false);
				
				collapse(findViewById(R.id.llv_functionsHolder));
			}
		});
	}
	public void activateExportIcon()
	{
		ExportExpIcon.setImageResource(R.drawable.export_click);
		ExportExpIcon.setEnabled(true);
	}
	
	public void deactivateExportIcon()
	{
		ExportExpIcon.setImageResource(R.drawable.export);
		ExportExpIcon.setEnabled(false);
	}
	
	public void activateShareIcon()
	{
		shareIcon.setImageResource(R.drawable.share_click);
		shareIcon.setEnabled(true);
	}
	
	public void deactivateShareIcon()
	{
		shareIcon.setImageResource(R.drawable.share);
		shareIcon.setEnabled(false);
	}
	
	public void reactUponAddFunctionStatus(int status)
	{
		// Only status 4 gets a message; other statuses are ignored.
		switch (status)
		{
			case 4:
			{
				Toast.makeText(getBaseContext(),
	                    getResources().getString(R.string.function_error_not_enough_indexes_on_branch),
	                    Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void orderlyHideViewOnRightPanel(View removed)
	{
		int indexOfRemoved = list_rightPanelVisibileViews.indexOf(removed);
    	list_rightPanelVisibileViews.remove(removed);
    	((RelativeLayout.LayoutParams) removed.getLayoutParams()).addRule(RelativeLayout.ABOVE, 0);
    	for (int i = indexOfRemoved; i < list_rightPanelVisibileViews.size(); ++i)
    		((RelativeLayout.LayoutParams) list_rightPanelVisibileViews.get(i).getLayoutParams()).addRule(RelativeLayout.ABOVE, list_rightPanelVisibileViews.get(i - 1).getId());
	}
	
	private int numOfVisibileMeters()
	{
		int numOfVisibileMeters = 0;
		for (int i = 0; i < m_llMeters.getChildCount(); ++i)
		{
			if (m_llMeters.getChildAt(i).getVisibility() == View.VISIBLE)
				++numOfVisibileMeters;
	    }
		
		return numOfVisibileMeters;
	}
	
	private void spreadHPixelsAmongVisibleChildren(ViewGroup group, int defaultWidth, int defaultHeight, int excludeId)
	{		
		// A layout-param size of 0 means no size has been set yet, so the given defaults are used.
		int width = group.getLayoutParams().width != 0 ? group.getLayoutParams().width : defaultWidth;
		int height = group.getLayoutParams().height != 0 ? group.getLayoutParams().height : defaultHeight;

		int numOfVisibleChildren = getCountOfVisibleChildren(group, excludeId != -1 ? true : false);
		if (numOfVisibleChildren > 0)
		{
			if (m_metersHolder.getParent() == m_rightPanel)
			{
				if (m_metersHolder.getVisibility() == View.VISIBLE)
				{
					// Each visible meter takes a quarter of the panel height. For example, height
					// 800 with 3 visible meters gives 600 to the meters and leaves 200 for the
					// other panels.
					int meterHeight = 0;
					// each visible meter takes a quarter of the height
					meterHeight = numOfVisibileMeters() * (height / 4);
					m_metersHolder.getLayoutParams().height = meterHeight;
					setSizeOnView(m_metersHolder, width, meterHeight);
					numOfVisibleChildren--;
					height -= meterHeight;
				}
			}
			if (height > 0 && numOfVisibleChildren > 0)
			{
				// The remainder goes one pixel at a time, in list order, to the panels sized here.
				// For example, 200 px among 3 panels gives 66 each, and the first two get 67.
				int newChildHeight = height / numOfVisibleChildren;
				int residue = height % numOfVisibleChildren;
				setSizeOnContainerWidgets(group, width, newChildHeight, excludeId);
				int childIndex = 0;
				while (residue > 0)
				{
					View currChild = list_rightPanelVisibileViews.get(childIndex);
					if (currChild.getVisibility() != View.VISIBLE || currChild.getId() == excludeId || currChild.getId() == m_metersHolder.getId())
					{
						childIndex++;
						continue;
					}
					setSizeOnView(currChild, currChild.getWidth(), newChildHeight + 1);					
					residue--;
					childIndex++;
				}
			}
		}
	}
	
	private int getCountOfVisibleChildren(ViewGroup parent, boolean excludeOne)
	{
		int result = 0;
		for (int i = 0; i < parent.getChildCount(); ++i)
		{
			if (parent.getChildAt(i).getVisibility() == View.VISIBLE)
				result++;
		}
		
		// With excludeOne, one visible child is left out of the count. When no child is visible,
		// the result is -1.
		return excludeOne == true ? result - 1 : result;
	}
	
	public CHomeWindow homeWin;
	
	public void enableHomeAndArchiveView()
	{
		homeWin.enableLegandListScrolling();
		// Posted through mHandler. Each group is re-enabled only if it is currently disabled.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mHomeAndArchiveView.isEnabled() == false)
					enableDisableViewGroup((ViewGroup)mHomeAndArchiveView, true);
				if (m_expNameLabelAndHsvContainer.isEnabled() == false)
					enableDisableViewGroup(m_expNameLabelAndHsvContainer, true);
			}
		});
	}
	
	public void activateDeleteExpIcon(){
		deleteExpIcon.setImageResource(R.drawable.delete_click);
		deleteExpIcon.setEnabled(true);
	}
	public void deactivateDeleteExpIcon(){
		deleteExpIcon.setImageResource(R.drawable.delete);
		deleteExpIcon.setEnabled(false);
	}
	
	public void drawToolBar()
	{
		toolBar.invalidate();
	}
}
