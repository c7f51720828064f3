/*
 * Fragment that inflates a layout holding one MeterView and forwards range, color, value and
 * visibility calls to it. Before onCreateView only the value is remembered and applied once the
 * view exists; range, color and visibility calls made earlier are dropped.
 */
package com.talvatra.LibAndroidFragments.Meters;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvatra.libuifragments.R;

public class BarMeterFragment extends Fragment {
	
	MeterView meterBarView;
	private ViewGroup containerView;
	float meterVal = 0,
			meterMinVal = 0, meterMaxVal = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

			Bundle savedInstanceState) {
		// Create the entry's view
		containerView = (ViewGroup) inflater.inflate(
				R.layout.bar_meter2, container, false);
		meterBarView = (MeterView) containerView.findViewById(R.id.meter_bar_View);
		// Applies a value set before the view existed.
		meterBarView.setMeterValue(meterVal);
	
		return containerView;
	}
	
	public void setMeterRanges(float meterMinVal, float meterMaxVal, boolean force)
	{
		if (meterBarView!=null){
			meterBarView.setMeterRanges(meterMinVal, meterMaxVal, force);
		}
	}
	
	public void setFragmentParams(MeterInfo meterInfo){
		// A null or dummy MeterInfo hides the meter; otherwise its possible range is applied
		// without forcing.
		if(meterInfo!=null && !meterInfo.isDummyMeter()){
			setMeterRanges(meterInfo.getMinPossibleVal(),meterInfo.getMaxPossibleVal(),false);
			setVisibility(true);
		}
		else{
     		setVisibility(false);
		}
	}

	public void setVisibility(boolean setVisible){
		if(containerView==null)
			return;
		
		// GONE also removes the meter from layout, not just from sight.
		if(setVisible)
			containerView.setVisibility(View.VISIBLE);
		else
			containerView.setVisibility(View.GONE);
	}	
	
	public void setBarMeterColor(int color) {
		if (meterBarView!=null)
			meterBarView.setIndicatorColor(color);
	}
	
	public void setMeterValue(float val) {
		meterVal = val;
		if (meterBarView!=null)
			meterBarView.setMeterValue(val);
	}
}
