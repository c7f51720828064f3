/*
 * Shows a list of experiment names as archive rows: each row has a header button, and the one row
 * at the open position is expanded, with an editable name field and a sub-menu of run buttons,
 * sensor names and rate, samples and duration values. A header click passes a static guard flag.
 * It then either shows the main window's overwrite dialog or opens the experiment, or, while a
 * filter is running, posts message 42 to the main window's handler. Open and last-open positions
 * are saved before each click so openArchiveItemCanceled can roll them back and release the guard.
 * Text typed into a row's name field is pushed to the main window by one shared text watcher.
 */
package fourier.milab;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvatra.lab_mate.EnumSensors;

import java.util.ArrayList;
import java.util.List;

class CArchiveAdapter extends ArrayAdapter<String>
{
	/**
	 * Main window that supplies the inflater, resources, home window, logic and handler; name
	 * edits and open requests all go through it.
	 */
	CMainWindow m_mainWindow;
    /**
     * The same list handed to the superclass, so the header text read here by position matches the
     * adapter's items.
     */
    private ArrayList<String> m_adapterArchiveDisplayItems;

	/**
	 * View references looked up once per inflated row and stored as the row's tag; methods that
	 * take a row read them back from that tag, so they expect rows built by getView.
	 */
	private class ArchiveViewHolder 
	{
	    Button btn_header;
	    TextView et_header;
        RelativeLayout l_etExpNameHolder;

	    ViewGroup vg_runsHolder;
	    ViewGroup vg_sensorNamesHolder;
	    
	    ViewGroup vg_subMenu;
	    TextView tv_rate;
	    TextView tv_samples;
	    TextView tv_duration;
	}
	
	
	/**
	 * One watcher instance is added to every row's name field, so a change in any row reaches the
	 * main window the same way.
	 */
	private ArchiveNameTextWatcher archiveNameTextWatcher;
    private class ArchiveNameTextWatcher implements TextWatcher 
    {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) 
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
        }

        /**
         * Sends the whole current text on every change, not only the changed span.
         */
        public void afterTextChanged(Editable s) 
        {
            m_mainWindow.SetExperimentNameEditTextStr(s.toString());
        }
    }

    
	/**
	 * List position of the expanded row, or -1 when no row is open.
	 */
	private int opendArchivePostion = -1;
	/**
	 * Position that was open before the latest header click; -1 when none.
	 */
	private int lastOpendArchivePostion = -1;
	/**
	 * Snapshots taken at each click so a canceled open can put both positions back.
	 */
	private int opendArchivePosition_old = -1;
	private int lastopendArchivePosition_old = -1;
	
	private String lastClickedExpName = "";
	private String lastClickedExpFile = "";
	/**
	 * Time of the last name set through setLastClickedExpName, or -1 when that name was set to
	 * null.
	 */
	private long lastClickedExpTimeStamp = -1;
	

	/**
	 * Stores the name and stamps the current time; a null name resets the stamp to -1 instead.
	 */
	void setLastClickedExpName(String s)
	{
		lastClickedExpName = s;
		
		if(lastClickedExpName == null)
		{
			lastClickedExpTimeStamp = -1;
		}
		else
		{
			lastClickedExpTimeStamp = System.currentTimeMillis();			
		}
	}
	
	/**
	 * Null is reported as an empty string, so callers can compare without a null check.
	 */
	String getLastClickedExpName()
	{
		return lastClickedExpName == null ? "" : lastClickedExpName;
	}
	
	String getLastClickedExpFile()
	{
		return lastClickedExpFile == null ? "" : lastClickedExpFile;
	}
	
	long getLastClickedExpTimeStamp()
	{
		return lastClickedExpTimeStamp;
	}
	
	int getOpendArchivePostion()
	{
		return opendArchivePostion;
	}
	
	/**
	 * Shifts the position state before opening: with open 3 and last 1, a click on 5 saves 1 and 3
	 * as the old values, makes last 3 and open 5. If the workspace changed since its last
	 * snapshot, the overwrite dialog is shown instead of opening directly.
	 */
	void archiveItemClicked(int index, View v)
	{
		// remember the previous state so a canceled open can restore it
		lastopendArchivePosition_old = lastOpendArchivePostion;
		opendArchivePosition_old = opendArchivePostion;
		lastOpendArchivePostion = opendArchivePostion;
		
		opendArchivePostion = index;
		
		// The header button's own text is the experiment name, so the clicked view must be a
		// Button.
		String expNameToLoad = ((Button)v).getText().toString();
		setLastClickedExpName(expNameToLoad);
		
		if (CDataManager.getInstance(m_mainWindow.m_logic).isWorkspaceDataChangedSinceLastSnapshot())
			m_mainWindow.alertDialog_overwriteWorkspace.show();
		else
			m_mainWindow.homeWin.openArchiveExp();
	}
	
	/**
	 * Also creates the shared watcher that every inflated row's name field will use.
	 */
	CArchiveAdapter(CMainWindow context, int resource, int textViewResourceId, ArrayList<String> objects) 
	{
		super(context, resource, textViewResourceId, objects);
		
		m_mainWindow = context;
	    
	    m_adapterArchiveDisplayItems = objects;
	    
	    archiveNameTextWatcher = new ArchiveNameTextWatcher();
	}
 
    /**
     * Static, so it is shared by every adapter instance. It is set on a header click and cleared
     * in openArchiveItemCanceled, or at once on a click on the open item. While it is true,
     * further header clicks are dropped and recycled rows are neither expanded nor collapsed.
     */
    static boolean isOpeningArchiveFile = false;
    
	/**
	 * New rows are inflated and wired but not expanded; only recycled rows are switched between
	 * expanded and collapsed, and only while no open is in progress. Every path ends by tagging
	 * the header with its position and setting its text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
		View rowView;
		
		ArchiveViewHolder archiveViewHolder;
		
		if (convertView == null)
		{
			archiveViewHolder = new ArchiveViewHolder();
			
			LayoutInflater inflater = m_mainWindow.getLayoutInflater();
	        
            rowView = inflater.inflate(R.layout.archive_row, null);
            
            archiveViewHolder.btn_header = (Button) rowView.findViewById(R.id.btn_ArchiveItem_header);
            // The listener is made once per inflated row and reads the position from the button
            // tag, because the same row is reused for other positions.
            archiveViewHolder.btn_header.setOnClickListener(new View.OnClickListener() 
            {
       	        @Override
      	        public void onClick(View v) {
       	        	
                    // Drops further clicks until the current open finishes or is canceled.
                    if (isOpeningArchiveFile)
                    	return;
                    
                    isOpeningArchiveFile = true;
       	        	
                    // Position written into the tag at the end of getView for this row's current
                    // item.
                    int selectedOption = (Integer)v.getTag();
                	
                	// While filtering, the list is restored first and the click is re-posted by
                	// name, since the filtered position may not match the full list.
                	if(m_mainWindow.homeWin.archiveFilteringInProgress)//Currently there is a running filter - restore the archive state and load the other experiment 
                    {
                   		m_mainWindow.homeWin.restoreArchiveStateAfterFilterFinished();
                    		
    		    	    String clickedExpName = ((Button)v).getText().toString();
                		    					                    		
    		    		List<String> l = m_mainWindow.homeWin.getExperimentFilesOnDevice();
    		    		// If the name is not among the device files, indexOf gives -1 and that
    		    		// value goes to setSelection and arg1 as it is.
    		    		int expIndex = l.indexOf(clickedExpName);

    		    		m_mainWindow.homeWin.m_archiveList.setSelection(expIndex);

   				    	Message msgClickOnPressedItemHeaderForInEditMode = Message.obtain();
   				    	msgClickOnPressedItemHeaderForInEditMode.what = 42;
   				    	msgClickOnPressedItemHeaderForInEditMode.arg1 = expIndex;
   				    	msgClickOnPressedItemHeaderForInEditMode.obj = v;

   				    	// The guard flag is left set on this path.
   				    	CMainWindow.mHandler.sendMessage(msgClickOnPressedItemHeaderForInEditMode);                    	
                    }
                	else
                	{
                		// Clicking the item that is already open only releases the click guard.
                		if(selectedOption != opendArchivePostion)//different archive item clicked
                			archiveItemClicked(selectedOption, v);                		
                		else
                			isOpeningArchiveFile = false;
                	}
      		  }
            });
            archiveViewHolder.et_header = (TextView)rowView.findViewById(R.id.tv_ArchiveItem_header);
            // Added once at creation; the expand step removes and re-adds it around its own
            // setText.
            archiveViewHolder.et_header.addTextChangedListener(archiveNameTextWatcher);
            
            archiveViewHolder.vg_runsHolder = (ViewGroup)rowView.findViewById(R.id.archive_runsImageView);
            	     
            archiveViewHolder.vg_sensorNamesHolder = (ViewGroup) rowView.findViewById(R.id.archiveItem_sensorsLayout);
            
            archiveViewHolder.vg_subMenu = (ViewGroup) rowView.findViewById(R.id.llv_archiveList_itemSubMenu);
            
            archiveViewHolder.tv_rate = (TextView) rowView.findViewById(R.id.archiveItem_rate_value);
            
            archiveViewHolder.tv_samples = (TextView) rowView.findViewById(R.id.archiveItem_samples_value);
            
            archiveViewHolder.tv_duration = (TextView) rowView.findViewById(R.id.archiveItem_duration_value);
            
            archiveViewHolder.l_etExpNameHolder = (RelativeLayout)rowView.findViewById(R.id.l_expNameHolder);
            
            rowView.setTag(archiveViewHolder);
		}
	    else
	    {
	    	rowView = convertView;
	    	
	    	archiveViewHolder = (ArchiveViewHolder) convertView.getTag();
	    	
	    	// During an open, recycled rows keep the expanded or collapsed state they already had.
	    	if(!isOpeningArchiveFile)
	    	{
		    	// Assumes the sub-menu's layout params are margin params; its height is the only
		    	// thing that expands or collapses it.
		    	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) archiveViewHolder.vg_subMenu.getLayoutParams();
		    	
		    	if(position == opendArchivePostion && m_mainWindow.homeWin.archiveFilteringInProgress == false)//this is the item we need to put the editable header on and the sub-menu
		    	{    		    		
		    		// The details come from the currently loaded data folder, not from the item at
		    		// this position.
		    		CDataFolder coraxFileObjectAtPosition = m_mainWindow.m_logic.m_dataManager.getCurrentDataFolder();

		    		// Set before the switch so the edit field copies this row's name.
		    		archiveViewHolder.btn_header.setText(m_adapterArchiveDisplayItems.get(position));
		    		
		    		turnTextViewToEditTextOnArchiveItem((ViewGroup)rowView);
		    		
		    		fillsubMenuWithItsRadioButtons(archiveViewHolder.vg_runsHolder);

		    		rewriteSensorNamesOnArchiveSubMenu(coraxFileObjectAtPosition, archiveViewHolder.vg_sensorNamesHolder);
		    		
		    		writeExpValuesOnSubMenu(coraxFileObjectAtPosition, archiveViewHolder.tv_rate, archiveViewHolder.tv_samples, archiveViewHolder.tv_duration);

		    		// Height from the home window opens the sub-menu; the collapse branch sets it
		    		// to 0.
		    		lp.height = m_mainWindow.homeWin.getMaxHeightOfArchiveSubMenu(archiveViewHolder.vg_subMenu);					    		

		    		/*refresh the highlight state of the run radio buttons*/	
		    		resetRadioBtnsToResourceAndState(archiveViewHolder);

			    	// Highlights the last-pressed run button after all buttons were reset.
			    	m_mainWindow.homeWin.setOnlyThisButtonAsPressed(m_mainWindow.homeWin.lastPressedRadioButtonPostion, 
			    			                                            R.drawable.rb_normal, R.drawable.rb_pressed);
		    	}
		    	else //Put a regular non-edit text header (a button). The sub-menu should be collapsed for each list item except for the opend item and the last one we chose archive as our source file
		    	{
	    			lp.height = 0;
	  				
	    			turnEditTextToTextViewOnArchiveItem((ViewGroup)rowView);

	    			// Called for each collapsed recycled row that is bound here.
	    			m_mainWindow.homeWin.refreshArchiveList();
		    	}
	    	}
    	}

	    // The tag lets the shared click code know which position this row now shows.
	    archiveViewHolder.btn_header.setTag(position);
	    archiveViewHolder.btn_header.setText(m_adapterArchiveDisplayItems.get(position));
		
		return rowView;
    }
	
	/**
	 * Collapses the open row only when it is on screen, but clears both positions either way;
	 * invalidateViews then rebinds the visible rows.
	 */
	void closeCurrentArchiveItem()
	{
		ViewGroup archiveItemBeingClosed = getcurrentOpendArchiveView();		
		
    	if(archiveItemBeingClosed != null)
    	{
		    View subMenu = archiveItemBeingClosed.findViewById(R.id.llv_archiveList_itemSubMenu);
		     
		    ViewGroup.LayoutParams lp = subMenu.getLayoutParams();
		    ((ViewGroup.MarginLayoutParams) lp).height = 0;
		    
		    turnEditTextToTextViewOnArchiveItem(archiveItemBeingClosed); 
    	}
	    
	    opendArchivePostion = -1;
	    lastOpendArchivePostion = -1;

	    m_mainWindow.homeWin.m_archiveList.invalidateViews();
	}
	
	/**
	 * Restores the positions saved by the last archiveItemClicked; before any click both snapshots
	 * are -1.
	 */
	void openArchiveItemCanceled()
	{
		opendArchivePostion = opendArchivePosition_old;
		lastOpendArchivePostion = lastopendArchivePosition_old;
		
		isOpeningArchiveFile = false;		
	}
	
	/**
	 * Compares by reference with the child at the last-pressed index; when that index is out of
	 * range getChildAt gives null and every button is drawn normal.
	 */
	private void resetRadioBtnsToResourceAndState(ArchiveViewHolder avh)
	{
		Button selectedRadioButton = ((Button)avh.vg_runsHolder.getChildAt(m_mainWindow.homeWin.lastPressedRadioButtonPostion));
    	for(int i =0; i<avh.vg_runsHolder.getChildCount(); i++)
		{
    		Button currentRadioButton = (Button)avh.vg_runsHolder.getChildAt(i);
    		if(currentRadioButton == selectedRadioButton)
    		{
    			selectedRadioButton.setBackgroundResource(R.drawable.rb_pressed);
    			currentRadioButton.setTextColor(m_mainWindow.getResources().getColor(R.color.rb_pressed_text_color));
    		}
    		else
    		{
        		currentRadioButton.setBackgroundResource(R.drawable.rb_normal);
    			currentRadioButton.setTextColor(m_mainWindow.getResources().getColor(R.color.rb_normal_text_color));
    		}
		}
	}

	/**
	 * Shows the edit field with the button's text and hides the button; returns false without
	 * change if either view is missing.
	 */
	boolean turnTextViewToEditTextOnArchiveItem(ViewGroup rootArchiveItem)
	{
		ArchiveViewHolder archiveViewHolder = (ArchiveViewHolder) rootArchiveItem.getTag();
		
		if(archiveViewHolder.et_header == null)
	    	return false;
		
		if(archiveViewHolder.btn_header == null)
	    	return false;
	    
		// The row's own name is not an edit, so it doesn't reach the main window's name.
		archiveViewHolder.et_header.removeTextChangedListener(archiveNameTextWatcher);
		archiveViewHolder.et_header.setText(archiveViewHolder.btn_header.getText());
		archiveViewHolder.et_header.addTextChangedListener(archiveNameTextWatcher);
		
		//hide the button
		archiveViewHolder.btn_header.setVisibility(TextView.GONE);
		
		//and set the edit text visible
		archiveViewHolder.l_etExpNameHolder.setVisibility(TextView.VISIBLE);
		
		return true; 
	}
	
	/**
	 * Copies the possibly edited name back into the button before showing it, so the collapsed
	 * header keeps the user's text.
	 */
	boolean turnEditTextToTextViewOnArchiveItem(ViewGroup rootArchiveItem)
	{
		ArchiveViewHolder archiveViewHolder = (ArchiveViewHolder) rootArchiveItem.getTag();
		
		if(archiveViewHolder.et_header == null)
	    	return false;
		
		if(archiveViewHolder.btn_header == null)
	    	return false;
	    	
		archiveViewHolder.btn_header.setText(archiveViewHolder.et_header.getText().toString());
		
		//hide the edit text
		archiveViewHolder.l_etExpNameHolder.setVisibility(TextView.GONE);
		
		//and set the button visible
		archiveViewHolder.btn_header.setVisibility(TextView.VISIBLE);
		
		return true;
	}
	
	/**
	 * Rebuilds one run button per data folder and selects run 0; when the count already matches
	 * (say 3 folders and 3 buttons) nothing changes and the current selection stays.
	 */
	private void fillsubMenuWithItsRadioButtons(ViewGroup runs)
	{
		int numOfDataFolders = m_mainWindow.m_logic.m_dataManager.getNumDataFolders();
		
		if(runs.getChildCount() == numOfDataFolders) //already has the right number of radio buttons
			return;

		runs.removeAllViews();
		
		//adding the needed rb according the num of experiments in corax file
		for(int i = 0; i < numOfDataFolders; i++)
		{
			m_mainWindow.homeWin.addNewRadioBtnToArchiveSubMenu((LinearLayout)runs);
		}

		if (numOfDataFolders > 0)
		{
			try 
			{
				// Run 0 is marked before the click call so the highlight and the loaded run agree;
				// any exception is printed and ignored.
				m_mainWindow.homeWin.lastPressedRadioButtonPostion = 0;
				m_mainWindow.homeWin.archiveRadioButtonClick(0, true);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Skips when there are no data folders or no holder; otherwise clears the holder and adds one
	 * label per used sensor name, in list order.
	 */
	void rewriteSensorNamesOnArchiveSubMenu(CDataFolder dataFolderObject, ViewGroup sensorsNamesInSubMenu)
	{
		if(m_mainWindow.m_logic.m_dataManager.getNumDataFolders() == 0)
			return;

		if(sensorsNamesInSubMenu == null)
			return;
		
		sensorsNamesInSubMenu.removeAllViews();
			
		List<String> names = dataFolderObject.getUsedSensorNames();
		
		for(int j=0; j<names.size(); j++)
		{									
			m_mainWindow.homeWin.addSensorNameToArchiveSubMenu(sensorsNamesInSubMenu, names.get(j));
		}
	}
	
	/**
	 * Turns an adapter position into a child index: first visible 4 and open 6 give child 2. An
	 * off-screen or -1 position returns null.
	 */
	ViewGroup getcurrentOpendArchiveView()
	{
		int firstIndex = m_mainWindow.homeWin.m_archiveList.getFirstVisiblePosition();
	    int lastIndex = m_mainWindow.homeWin.m_archiveList.getLastVisiblePosition();
	    
	    if(opendArchivePostion < firstIndex || opendArchivePostion > lastIndex)
	    	return null;
	    
	    return (ViewGroup) m_mainWindow.homeWin.m_archiveList.getChildAt(opendArchivePostion - firstIndex);
	}
	
	/**
	 * Same mapping as getcurrentOpendArchiveView, for the previously open position.
	 */
	ViewGroup getLastOpendArchiveView()
	{
		int firstIndex = m_mainWindow.homeWin.m_archiveList.getFirstVisiblePosition();
	    int lastIndex = m_mainWindow.homeWin.m_archiveList.getLastVisiblePosition();
	    
	    if(lastOpendArchivePostion < firstIndex || lastOpendArchivePostion > lastIndex)
	    	return null;
	    
	    return (ViewGroup) m_mainWindow.homeWin.m_archiveList.getChildAt(lastOpendArchivePostion - firstIndex);
	}

	
	int getCurrentOpenedArchivePosition()
	{
		return opendArchivePostion;
	}
	
	/**
	 * Sets the position without bounds checks or redraw; views change only on the next getView.
	 */
	void setCurrentOpenedArchivePosition(int newOpenArchivePosition)
	{
		opendArchivePostion = newOpenArchivePosition;
	}
	
	int getLastOpenedArchivePosition()
	{
		return lastOpendArchivePostion;
	}
	
	void setLastOpenedArchivePosition(int newOpenedArchivePosition)
	{	
		lastOpendArchivePostion = newOpenedArchivePosition;
	}
	
	/**
	 * A null row is ignored; otherwise the row's tag must be an ArchiveViewHolder.
	 */
	void clearRadioButtonsInArchiveItem(ViewGroup vg)
	{
        if(vg != null)
        {
	        ArchiveViewHolder avh = (ArchiveViewHolder) vg.getTag();
	        
	        avh.vg_runsHolder.removeAllViews();
        }       
	}
	
	
	/**
	 * Reads only the first data branch: the sample count is always shown; rate and duration are
	 * "-" for the Fourier function sensor. A missing folder or branch blanks all three fields.
	 */
	void writeExpValuesOnSubMenu(CDataFolder dataFolderObject, TextView rate, TextView samples, TextView duration)
	{
		if(dataFolderObject != null)
		{
			CDataBranch dataBranch = dataFolderObject.getDataBranch_byIndex(0);
			
			if(dataBranch != null)
			{
				int samplesNum = dataBranch.getNumOfSamples();
				samples.setText(Integer.toString(samplesNum));
	
				if(dataBranch.getUserSensorId() == EnumSensors.FUNCTION_FOURIER)
				{
		            rate.setText("-");
		            duration.setText("-");
				}
				else
				{
					rate.setText(m_mainWindow.homeWin.getRateStr(dataBranch.m_enRate));
	       		
		       		// Whole units after the int cast: 250 points at 100 samples per second shows
		       		// 2.
		       		int durationTime = (int)(dataBranch.XArray.getSize()/CHomeWindow.RateInSamplesPerSecond(dataBranch.m_enRate));
		       		duration.setText(durationTime + " " + m_mainWindow.getResources().getString(R.string.archive_submenu_duration_time_unit));			
				}				
			}
			else
			{
				rate.setText("");
				samples.setText("");
				duration.setText("");				
			}				    	
		}
		else
		{
			rate.setText("");
			samples.setText("");
			duration.setText("");				
		}		
	}

}
