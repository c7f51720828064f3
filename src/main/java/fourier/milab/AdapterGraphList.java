/*
 * Adapter that lists plots by name, each row with a radio-style image, and highlights the row
 * whose plot index equals CHomeWindow's chosen X-axis plot index. Tapping a row clears the
 * highlight of the row tapped before, highlights the new one and posts message 94 with the plot
 * index as obj to CMainWindow.mHandler. The last tapped row is held in static fields, so it is
 * shared by every instance of this adapter.
 */
package fourier.milab;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterGraphList extends BaseAdapter
{
    private static final int SENSOR_ITEM = 1;
    /**
     * Both statics are null until the first tap and are always set together, so checking the
     * container alone covers the image too.
     */
    private static ImageView m_LastImageViewPlotState=null;
    private static TableLayout m_LastRawContainer=null;
	private Context m_Context=null;
	private LayoutInflater m_LayoutInflater=null;
	private ArrayList<PlotNameAndIndex> m_plotsList=null;
	private static class ViewHolder
	{
		public TextView m_textViewPlotLabel;
		public ImageView m_imageViewPlotState;
		public TableLayout m_RawContainer;
		public int m_position;
	}
	/** Custom Constructor */
	public AdapterGraphList(Context context,ArrayList<PlotNameAndIndex> plotNames)
	{
		m_Context=context;
		m_plotsList=plotNames;
		m_LayoutInflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	
	public int getCount(){return(m_plotsList.size());}
	/**
	 * Positions past the end give null instead of throwing.
	 */
	public Object getItem(int position){return(position>=m_plotsList.size())?null:m_plotsList.get(position);}

	
	public long getItemId(int position){return position;}
	/**
	 * A single view type, so any recycled row can be rebound to any position.
	 */
	public int getItemViewType(int position){return SENSOR_ITEM;}

	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		
		if (row == null)
		{
		    final ViewHolder viewHolder = new ViewHolder();
		    row = m_LayoutInflater.inflate(R.layout.list_row, null);
		    viewHolder.m_RawContainer =(TableLayout)row.findViewById(R.id.container);
		    viewHolder.m_textViewPlotLabel = (TextView)row.findViewById(R.id.txt);
		    viewHolder.m_imageViewPlotState = (ImageView)row.findViewById(R.id.img);
		    // The plot is looked up through m_position at click time, because this listener stays
		    // with the row while binds change the position it shows.
		    viewHolder.m_RawContainer.setOnClickListener(new View.OnClickListener()
		    {
		    	public void onClick(View v) 
				{
		    		if(m_LastRawContainer!=null)
		    		{
		    			m_LastImageViewPlotState.setBackgroundResource(R.drawable.radio_button_off);
		    			m_LastRawContainer.setBackgroundColor(m_Context.getResources().getColor(R.color.transparent));
		    		}
		    		m_LastRawContainer=viewHolder.m_RawContainer;
		    		m_LastImageViewPlotState=viewHolder.m_imageViewPlotState;
		    		m_LastImageViewPlotState.setBackgroundResource(R.drawable.radio_button_on);
		    		m_LastRawContainer.setBackgroundColor(m_Context.getResources().getColor(R.color.drawerChosen));
		    		Message msg = Message.obtain();
		    		msg.what=94;
		    		msg.obj=m_plotsList.get(viewHolder.m_position).getPlotIndex();
		    		CMainWindow.mHandler.sendMessage(msg);
				}
		    });
		    row.setTag(viewHolder);
		}	
		final ViewHolder holder = (ViewHolder)row.getTag();
		// Updated on every bind so the click listener created at inflation sends the plot now
		// shown.
		holder.m_position=position;
		holder.m_textViewPlotLabel.setText(m_plotsList.get(position).getPlotName());
		// The highlight is recomputed on each bind, which also resets colours left on a recycled
		// row from a tap.
		if(m_plotsList.get(position).getPlotIndex()==CHomeWindow.getChosenXaxisMeasurementPlotIndex())
		{
			holder.m_imageViewPlotState.setBackgroundResource(R.drawable.radio_button_on);
			holder.m_RawContainer.setBackgroundColor(m_Context.getResources().getColor(R.color.drawerChosen));
		}
		else
		{
			holder.m_imageViewPlotState.setBackgroundResource(R.drawable.radio_button_off);
			holder.m_RawContainer.setBackgroundColor(m_Context.getResources().getColor(R.color.transparent));
		}
		
		return row;
	}

	
}
