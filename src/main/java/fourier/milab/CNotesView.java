/*
 * Wraps the notes EditText: each text change tells the main window to update its toolbar, and a
 * long press switches on drag mode. In drag mode, moves go to the main window's actionMove, and
 * the release ends the mode and calls actionUp with the EditText's parent.
 */
package fourier.milab;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class CNotesView extends CMultiLabWindow implements View.OnLongClickListener,View.OnTouchListener
{

	EditText et_notes;
	CMainWindow m_mainWindow;
	boolean b_dndMode = false;

	public CNotesView(CMainWindow context,EditText et)
	{
		super(context);
		m_mainWindow = context;
		et_notes = et;
		et_notes.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}
			@Override
			public void afterTextChanged(Editable s)
			{
				m_mainWindow.changeToolBarState(CMainWindow.en_toolBarStateChangeReason.e_notesTextChanged);
			}
		});
		et_notes.setOnLongClickListener(this);
		et_notes.setOnTouchListener(this);

	}
	
	public void addText(String text)
	{
		et_notes.append(text);
	}

	@Override
	public boolean onLongClick(View v)
	{
		moveToDnDMode();
		m_mainWindow.onNotesLongClicked();
		return true;
	}
	
	private void moveToDnDMode()
	{
		b_dndMode = true;
	}
	
	private void moveToNormalMode()
	{
		b_dndMode = false;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		
      // Drag mode lasts from the long press until the next ACTION_UP.
      if(b_dndMode)
      {
    	  if(event.getAction() == MotionEvent.ACTION_MOVE)
	    	  m_mainWindow.actionMove(view,event);
    	  if(event.getAction() == MotionEvent.ACTION_UP)
    	  {
    		  moveToNormalMode();
    		  m_mainWindow.actionUp((View)view.getParent());
    	  }
      }
      
	// Always false, so the EditText still receives every touch for editing and for detecting the
	// long press.
	return false;
	}

	public void clearText()
	{
		et_notes.setText("");
		
	}

	 
	
}
