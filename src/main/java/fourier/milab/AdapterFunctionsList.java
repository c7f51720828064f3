/*
 * ListView adapter over an array of function titles that shows each position as one of four row
 * kinds, chosen by which position set the caller has filled. Rows are inflated per kind and given
 * a holder in their tag. Their click listeners post a Message with the row position to
 * CMainWindow.mHandler: what 72 for the title and 70 for the dialog button. Inflated rows are also
 * cached by position, so updateAllOnePointFunctionsUsability can enable or grey out one-point rows
 * depending on whether the graph's first cursor has a branch.
 */
package fourier.milab;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.TreeSet;

public class AdapterFunctionsList extends ArrayAdapter<String>
{
	/**
	 * Kept to read the graph window's cursor state for one-point rows.
	 */
	CMainWindow mMainWindow;
	LayoutInflater layoutInflater;
	
	int text1LayoutId;
	int text2LayoutId;
	int headerLayoutId;
	
	/**
	 * Sized to the titles array; an entry is written only when a row is newly inflated for that
	 * position, never when a view is recycled.
	 */
	View[] mViewsList;
	
	/**
	 * These double as view-type indices, so they must stay within 0 to TYPE_COUNT-1 as ListView's
	 * recycler requires.
	 */
	public final int ITEM_TYPE_HEADER=0;
	public final int ITEM_TYPE_REGULAR_WITH_BUTTON=1;
	public final int ITEM_TYPE_REGULAR_WITHOUT_BUTTON=2;
	public final int ITEM_TYPE_FOR_ONE_POINT=3;
	
	
	
	public final int TYPE_COUNT=4;
	/**
	 * A position found in more than one set takes the first match in getItemViewType's order:
	 * header, then button-less, then one-point.
	 */
	private TreeSet<Integer> mSeparatorsSet_header=new TreeSet<Integer>();
	private TreeSet<Integer> mSeparatorsSet_btnLess=new TreeSet<Integer>();
	private TreeSet<Integer> mSeparatorsSet_forOnePoint=new TreeSet<Integer>();
	
	class AdapterRowViewHolder
	{
		TextView tv_functionName;
		Button btn_dialog;
	}
	
	
	/**
	 * text1LayoutId holds rows with a button, text2LayoutId holds button-less and one-point rows.
	 * The superclass keeps titles, so getItem(position) returns the row's title.
	 */
	public AdapterFunctionsList( CMainWindow ac, int text1LayoutId, int text2LayoutId, int headerLayoutId, String[] titles)
	{
		super(ac, text1LayoutId, titles);
		mMainWindow=ac;
		layoutInflater=(LayoutInflater)ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.text1LayoutId=text1LayoutId;
		this.text2LayoutId=text2LayoutId;
		this.headerLayoutId=headerLayoutId;
		
		mViewsList=new View[titles.length];
	}
	
	void addHeaderPosition(int pos)
	{
		mSeparatorsSet_header.add(pos);
	}
	void addBtnLessPosition(int pos)
	{
		mSeparatorsSet_btnLess.add(pos);
	}
	
	void addOnePointPosition(int pos)
	{
		mSeparatorsSet_forOnePoint.add(pos);;
	}
	

	@Override
	public int getViewTypeCount()
	{
		return(TYPE_COUNT);
	}

	@Override
	public int getItemViewType(int position)
	{
		if(mSeparatorsSet_header.contains(position))
			return(ITEM_TYPE_HEADER);
		else if(mSeparatorsSet_btnLess.contains(position))
			return(ITEM_TYPE_REGULAR_WITHOUT_BUTTON);
		else if(mSeparatorsSet_forOnePoint.contains(position))
			return(ITEM_TYPE_FOR_ONE_POINT);
		else
			return(ITEM_TYPE_REGULAR_WITH_BUTTON);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View returnedView;
		AdapterRowViewHolder holder;
		int viewType=getItemViewType(position);

		// Listeners are attached only on inflation. They read the position from the view's tag at
		// click time, and that tag is reset on every bind below, so a reused row reports its
		// current position.
		if(convertView==null)
		{
			holder=null;
			
			
			
			switch(viewType)
			{
			
			case(ITEM_TYPE_REGULAR_WITHOUT_BUTTON):
			case(ITEM_TYPE_FOR_ONE_POINT):
			{
				convertView=layoutInflater.inflate(text2LayoutId,null);
				holder=new AdapterRowViewHolder();
				// The second layout reuses the header's text id, so both layouts must define
				// R.id.tv_header.
				holder.tv_functionName=(TextView)convertView.findViewById(R.id.tv_header);
				holder.tv_functionName.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						Message openWindowMessage=Message.obtain();
						openWindowMessage.what=72;
						openWindowMessage.arg1=((Integer)(v.getTag()));
						
						CMainWindow.mHandler.sendMessage(openWindowMessage);
					}
				});
				holder.btn_dialog=null;
				break;
			}
			
			
				
			
			case(ITEM_TYPE_REGULAR_WITH_BUTTON):
			{
				convertView=layoutInflater.inflate(text1LayoutId, null);
				holder=new AdapterRowViewHolder();
				holder.tv_functionName=(TextView)convertView.findViewById(R.id.tv_function_name);
				holder.tv_functionName.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						Message openWindowMessage= Message.obtain();
						openWindowMessage.what=72;
						openWindowMessage.arg1=((Integer)(v.getTag()));
						CMainWindow.mHandler.sendMessage(openWindowMessage);
					}
					
				});
				
				holder.btn_dialog=(Button)convertView.findViewById(R.id.btn_open_dialog);
				
				holder.btn_dialog.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						Message openDialogMessage= Message.obtain();
						openDialogMessage.what=70;
						openDialogMessage.arg1=((Integer)(v.getTag()));
						CMainWindow.mHandler.sendMessage(openDialogMessage);	
					}
				});
				
				break;
			}//case ITEM_TYPE_REGULAR_WITH_BUTTON
			case(ITEM_TYPE_HEADER):
			{
				
				convertView=layoutInflater.inflate(headerLayoutId,null);
				
				holder=new AdapterRowViewHolder();
				
				holder.tv_functionName=(TextView)convertView.findViewById(R.id.tv_header);
				
				// Header rows get their text and tag but no click handling.
				holder.tv_functionName.setOnClickListener(null);
				holder.btn_dialog=null;
				
				break;
			}//case ITEM_TYPE_HEADER
			
			
			}//switch
			convertView.setTag(holder);
			mViewsList[position]=convertView;
		}//if(convertView==null)
		else
		{
			//Already was inflated?
			holder=(AdapterRowViewHolder)convertView.getTag();
		}
		returnedView=convertView;
		
		
		// Runs for both fresh and recycled rows; only the button row has a non-null btn_dialog to
		// tag.
		switch(viewType)
		{
		case(ITEM_TYPE_REGULAR_WITH_BUTTON):
		{
			holder.btn_dialog.setTag(new Integer(position));
			holder.tv_functionName.setTag(new Integer(position));
			holder.tv_functionName.setText(getItem(position));
			break;
		}
		case(ITEM_TYPE_REGULAR_WITHOUT_BUTTON):
		case(ITEM_TYPE_FOR_ONE_POINT):
		{
			holder.tv_functionName.setTag(new Integer(position));
			holder.tv_functionName.setText(getItem(position));
			break;
		}
		
		case(ITEM_TYPE_HEADER):
		{
			
			holder.tv_functionName.setTag(new Integer(position));
			holder.tv_functionName.setText(getItem(position));
			break;
		}
		}
		
		// One-point rows are re-checked on each bind, so a recycled row picks up the current
		// cursor state.
		if(viewType==ITEM_TYPE_FOR_ONE_POINT)
			updateOnePointFunctionUsability(holder);
		
		return(returnedView);
	}//getView
	
	/**
	 * Enabled and white when the first cursor has a branch, otherwise disabled and grey.
	 */
	public void updateOnePointFunctionUsability(AdapterRowViewHolder function)
	{
		if(mMainWindow.GetGraphWindow().m_Cursor1Data.m_CursorBranch!=null)
		{
			function.tv_functionName.setEnabled(true);
			function.tv_functionName.setTextColor(Color.WHITE);
		}
		else
		{
			function.tv_functionName.setEnabled(false);
			function.tv_functionName.setTextColor(Color.GRAY);
		}
	}
	
	public void updateAllOnePointFunctionsUsability()
	{
		for(int currentPosition:mSeparatorsSet_forOnePoint)
		{
			// Positions never inflated have no cached view and are skipped.
			if(mViewsList[currentPosition]!=null)
				updateOnePointFunctionUsability((AdapterRowViewHolder)mViewsList[currentPosition].getTag());
		}
	}
	
	
	
}
