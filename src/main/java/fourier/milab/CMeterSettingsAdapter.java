/*
 * Binds CMeterSetting entries to list rows, each showing a label and four meter-type icons. Rows
 * are recycled through a MeterHolder kept as the view's tag. Every bind rewrites the label, icons,
 * background and click listeners, so a reused row acts for its new position. Tapping an icon asks
 * the main window to replace that row's meter with the matching type.
 */
package fourier.milab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CMeterSettingsAdapter extends ArrayAdapter<CMeterSetting>
{

	int layoutResourceId;
	ArrayList<CMeterSetting> data = null;
	CMainWindow m_mainWin;
	private View row;
	private CMeterSetting currRowSettings;

	/**
	 * context must be the CMainWindow and data an ArrayList, or the casts here throw
	 * ClassCastException.
	 */
	public CMeterSettingsAdapter(Context context, int layoutResourceId, List<CMeterSetting> data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		m_mainWin = (CMainWindow)context;
		this.data = (ArrayList<CMeterSetting>) data;
	}
	

	@Override
	public View getView( final int position, View convertView, ViewGroup parent)
	{
		// row and currRowSettings are fields overwritten on each call, so they hold only the
		// latest bound row; the listeners capture holderFinal instead.
		row = convertView;
		MeterHolder holder = null;
		currRowSettings = data.get(position);

		// A null convertView means there is no recycled row, so one is inflated and its child
		// views are cached in a holder.
		if(row == null)
		{
			
			LayoutInflater inflater = m_mainWin.getLayoutInflater();
			
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new MeterHolder();
			holder.measurmentName = (TextView)row.findViewById(R.id.sensorName);
			holder.analogIcon = (ImageView)row.findViewById(R.id.analogIcon);
			holder.barIcon = (ImageView)row.findViewById(R.id.barIcon);
			holder.digitalIcon = (ImageView)row.findViewById(R.id.digitalIcon);
			holder.squareIcon = (ImageView)row.findViewById(R.id.squareIcon);
          
			row.setTag(holder);
		}
		else
		{
			
			holder = (MeterHolder)row.getTag();
		}
         
		String sensor_name;
		 // A non-empty unit is appended in parentheses, e.g. "Light" with unit "lx" becomes "Light
		 // (lx)".
		 if (data.get(position).unitName != null && data.get(position).unitName.length() > 0)
		 {
			
		  sensor_name = currRowSettings.sensorName + " (" + data.get(position).unitName + ")";
		 }
		 else
		 {
			 sensor_name=currRowSettings.sensorName;
		 }
			
		
		holder.measurmentName.setText(sensor_name);
		holder.analogIcon.setImageResource(currRowSettings.analogIcon);
		holder.barIcon.setImageResource(currRowSettings.barIcon);
		holder.digitalIcon.setImageResource(currRowSettings.digitalIcon);
		holder.squareIcon.setImageResource(currRowSettings.squareIcon);
		row.setBackgroundColor(currRowSettings.backgroundColor);
		
		// The list position serves as the enabled-measurement index passed to replaceMeterView.
		holder.m_enabledMeasurmentIndex = (short)position;
		
		holder.sensorName = data.get(position).sensorName;

	
     final MeterHolder  holderFinal=holder;
		// The analog icon passes the bare sensor name, while the other three pass the label text,
		// which includes any unit suffix.
		holder.analogIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	
				 m_mainWin.replaceMeterView(holderFinal.sensorName, holderFinal.m_enabledMeasurmentIndex, CMiLabDef.enMeterType.e_analog);
				
			}
		});
		
		holder.barIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 m_mainWin.replaceMeterView((String) holderFinal.measurmentName.getText(), holderFinal.m_enabledMeasurmentIndex, CMiLabDef.enMeterType.e_bar);
			}
		});
		
		holder.digitalIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				m_mainWin.replaceMeterView((String) holderFinal.measurmentName.getText(), holderFinal.m_enabledMeasurmentIndex, CMiLabDef.enMeterType.e_digital);
				
			}
		});
		
		holder.squareIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 m_mainWin.replaceMeterView((String) holderFinal.measurmentName.getText(), holderFinal.m_enabledMeasurmentIndex, CMiLabDef.enMeterType.e_square);			
			}
		});
		 
 
		return row;
	}
	
	
	/**
	 * Cached child views of one row, plus the values its click listeners read; the index is -1
	 * until the row is first bound.
	 */
	static class MeterHolder
    {
		TextView measurmentName;
		ImageView analogIcon;
		ImageView barIcon;
		ImageView digitalIcon;
		ImageView squareIcon;
		
		String sensorName = new String();
		short m_enabledMeasurmentIndex = -1;
    }


}
