package fourier.milab;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public class CMainWindow

	extends FragmentActivity 
	
	implements
	View.OnTouchListener, View.OnClickListener {
	

	private int m_leftPaddingOfToolBar;
	private TextView savePlusHolder;
	private ViewGroup 	homeWindow ;
	private AnimationDrawable m_bluetoothConnectionStateImageView;
	public CLogic m_logic;
	private RelativeLayout toolBar;
	private LinearLayout m_expNameLabelAndHsvContainer;


	private EditText experimentNameEditText;
	private RelativeLayout expNameEditTextContainer;
	
	private RelativeLayout m_graphHolder = null;
	private View mHomeAndArchiveView = null;
	RelativeLayout m_rightPanel;
	RelativeLayout mainView;
	private TextView experimentNameLabel;
	private int m_homeWinWidth;
	public CHomeWindow homeWin;
	ProgressDialog m_FirmwareUpgradeProgressDialog;
	private ImageView saveIcon;
	
	private boolean isFirstTime;
	
	
	
	
	
	HorizontalScrollView hsv;
	public int rightPanelWidth;
	 

	
	
	private float mainWinWidth_HomeVisible;
	private float mainWinWidth_HomeNotVisible;
	
	
	
	public void SetExperimentNameEditTextStr(String str)
	{
		// Does nothing until the edit text has been bound.
		if (experimentNameEditText != null && experimentNameEditText.getText()!=null)
			experimentNameEditText.setText(str);
	}
	
	
	public void savePreferences(String key, String value) {
		// These preferences belong to this activity only. apply() updates them in memory at once
		// and writes to disk in the background.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}


	public Resources getCurrentResources()
	{
		return getResources();
	}

	

	
	static // this is done in order to remove any non numerical digits from a string
	public String stripNonNumerical(String string)
	{
		StringBuilder result = new StringBuilder();
		for(int i = 0; i < string.length(); i++)
		{
			char letter = string.charAt(i);
			// Only '0' to '9' and '.' are kept. For example, "12.5 V" gives "12.5" and "1.2.3"
			// stays "1.2.3". A null string throws NullPointerException.
			if((letter > '/' && letter < ':') || letter == '.')
				result.append(letter);
		}
		return result.toString();
	}

	public void addTableWindow() {
		
		RelativeLayout rl_tableHolder = (RelativeLayout) findViewById(R.id.rl_tableHolder);
		rl_tableHolder.setVisibility(View.VISIBLE);
		
		// getWidth() returns the width from the last layout pass. If the holder has never been
		// laid out, it is 0 and the graph keeps its width.
		m_graphHolder.getLayoutParams().width -= rl_tableHolder.getWidth(); 
	}
	public void hideHomeWindow(){
	
	
		homeWindow.setVisibility(View.GONE);
		mHomeAndArchiveView.setVisibility(View.GONE);
		
	
		savePlusHolder.setVisibility(View.VISIBLE);
		
		
		// move the experiment name label container from the home window to the toolbar
		expNameEditTextContainer.setVisibility(View.GONE);
		// A view can have only one parent, so it is removed before it is added. Index 0 puts it
		// first among the toolbar's children.
		homeWindow.removeView(m_expNameLabelAndHsvContainer);
		toolBar.addView(m_expNameLabelAndHsvContainer, 0);
		
		// Only the layout params are changed here, so the new rules take effect on the next layout
		// pass. savePlusHolder sits to the right of the moved container, and the container is
		// pinned to the toolbar's left edge.
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)(findViewById(R.id.savePlusHolder).getLayoutParams());
		rp.addRule(RelativeLayout.RIGHT_OF, R.id.expNameLabelAndHsvContainer);
		rp = (RelativeLayout.LayoutParams)(m_expNameLabelAndHsvContainer.getLayoutParams());
		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	
		int w = (int) getResources().getDimension(R.dimen.experiment_name_label_when_home_view_is_closed);
		
		setSizeOnView(experimentNameLabel, w, LinearLayout.LayoutParams.MATCH_PARENT);
		
		View v = findViewById(R.id.runsImageView);
		v.setPadding(0, 0, 0, 0);
		experimentNameLabel.setText(experimentNameEditText.getText().toString());
		
		// The container is shown only when the scroll view's row has children. It stays visible
		// when the row is missing.
		LinearLayout ll	= (LinearLayout)hsv.getChildAt(0);
		if (ll != null && ll.getChildCount() == 0)
		{
			m_expNameLabelAndHsvContainer.setVisibility(View.GONE);
		}
		else
			m_expNameLabelAndHsvContainer.setVisibility(View.VISIBLE);
			
		
		// The right panel's width is taken off the main area. For example, 1200 minus 300 gives
		// 900, applied to mainView and to its first child.
		if (m_rightPanel.getVisibility() == View.VISIBLE)
		{	
			setSizeOnView(mainView, (int)mainWinWidth_HomeNotVisible - rightPanelWidth , LinearLayout.LayoutParams.MATCH_PARENT);
			setSizeOnView(mainView.getChildAt(0), (int)mainWinWidth_HomeNotVisible - rightPanelWidth, LinearLayout.LayoutParams.MATCH_PARENT);
			
		}
		else
		{
			setSizeOnView(mainView, (int)mainWinWidth_HomeNotVisible , LinearLayout.LayoutParams.MATCH_PARENT);
			setSizeOnView(mainView.getChildAt(0), (int)mainWinWidth_HomeNotVisible , LinearLayout.LayoutParams.MATCH_PARENT);
			
		}
		

		findViewById(R.id.llv_play).setVisibility(View.GONE);
		
		setLeftPaddingOnToolBar(toolBar ,0 );
	}
	
	public void showHomeWindow()
	{
		m_expNameLabelAndHsvContainer.setVisibility(View.VISIBLE);
		setSizeOnView(m_expNameLabelAndHsvContainer , m_homeWinWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		
		this.experimentNameEditText.setText(this.experimentNameLabel.getText());
		this.expNameEditTextContainer.setVisibility(View.VISIBLE);
		this.savePlusHolder.setVisibility(TextView.GONE);
		this.saveIcon.setEnabled(false);
		
		
		// The first call builds and binds the home window instead of just showing it again, so the
		// width resizing below is skipped that time.
		if (isFirstTime )
		{ isFirstTime = false; 			
			homeWin = new CHomeWindow(this);
			homeWin.initAndBind();
		}
		else
		{
			homeWindow.setVisibility(View.VISIBLE);
			mHomeAndArchiveView.setVisibility(View.VISIBLE);
			if (m_rightPanel.getVisibility() == View.VISIBLE)
			{	
				setSizeOnView(mainView, (int)(mainWinWidth_HomeVisible -rightPanelWidth) , LinearLayout.LayoutParams.MATCH_PARENT);
				setSizeOnView(mainView.getChildAt(0), (int)(mainWinWidth_HomeVisible -rightPanelWidth), LinearLayout.LayoutParams.MATCH_PARENT);
				
			}
			else
			{
				setSizeOnView(mainView, (int)mainWinWidth_HomeVisible , LinearLayout.LayoutParams.MATCH_PARENT);
				setSizeOnView(mainView.getChildAt(0), (int)mainWinWidth_HomeVisible , LinearLayout.LayoutParams.MATCH_PARENT);
				
			}
			
			
			
			
		}
		
		View v = findViewById(R.id.llv_play);
		v.setVisibility(View.VISIBLE);
	
		// move the experiment name label container back from the toolbar to the home window
		if ( !checkParenthood(m_expNameLabelAndHsvContainer, homeWindow))
		{
			toolBar.removeView(m_expNameLabelAndHsvContainer);
			homeWindow.addView(m_expNameLabelAndHsvContainer, 0);
			
			RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)(findViewById(R.id.savePlusHolder).getLayoutParams());
			
			rp.addRule(RelativeLayout.RIGHT_OF, R.id.expNameContainer);
			this.experimentNameLabel.setText("");
		}
		// runsImageView is indented by the play background's width while the label is collapsed to
		// zero width.
		int w = (int)getResources().getDrawable(R.drawable.play_bkg_1).getIntrinsicWidth();
		setSizeOnView(experimentNameLabel, 0, LinearLayout.LayoutParams.MATCH_PARENT);
		
		v = findViewById(R.id.runsImageView);
		v.setPadding(w, 0, 0, 0);
		
		setLeftPaddingOnToolBar(toolBar, m_leftPaddingOfToolBar);
		
	}

	public void stopCMd( )
	{
		m_logic.stopCMd();
	}
	void StartAnimationBluetoothDisconnected()
	{
		// The running animation is stopped before the field is pointed at a new one. The cast
		// requires the resource to be an animation-list.
		stopAnimationBluetooth();
		ImageView imageContainer = (ImageView) findViewById(R.id.bluetoothConnectionStateImageView);
		imageContainer.setImageResource(R.drawable.bluetooth_disconnected_animation);
		m_bluetoothConnectionStateImageView = (AnimationDrawable) imageContainer.getDrawable();		
		m_bluetoothConnectionStateImageView.start();
	}
	
	void StartAnimationBluetoothConnected()
	{
		stopAnimationBluetooth();
		ImageView imageContainer = (ImageView) findViewById(R.id.bluetoothConnectionStateImageView);
		imageContainer.setImageResource(R.drawable.bluetooth_connected_animation);
		m_bluetoothConnectionStateImageView = (AnimationDrawable) imageContainer.getDrawable();		
		m_bluetoothConnectionStateImageView.start();
	}
	
	public void stopAnimationBluetooth()
	{
		if(m_bluetoothConnectionStateImageView!=null)
		{
			m_bluetoothConnectionStateImageView.stop();
		}
	}
	
	public void onStatusArrivedNoChanges() {
		
		// Connecting dialogs are closed only while a firmware upgrade dialog exists. The field is
		// not cleared here.
		if (m_FirmwareUpgradeProgressDialog != null)
		{
			m_FirmwareUpgradeProgressDialog.dismiss();
			closeConnectingDialogs();
		}
		
	}
	
	
}
