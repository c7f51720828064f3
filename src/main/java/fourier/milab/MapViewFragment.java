package fourier.milab;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/***
 * 
 *fragmant contains the google map view
 **/

public class MapViewFragment extends Fragment implements OnMapReadyCallback
{
	// The MapView to show our GoogleMap
	private MapView m_MapView;
	// The GoogleMap object used in our app
	private GoogleMap m_GoogleMap;
	// reference to SupportMapFragment 
	private SupportMapFragment mMapFragment = null;
	// inflated layout of this fragment
	View mMapViewLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = null;
		//in this scope we want to create the map view fragmantned
		try
		{
			// Inflate the layout for this fragment
			mMapViewLayout = v = inflater.inflate(R.layout.map_view_layout, null);
		}
		catch (Exception e)
		{
			// With no inflated layout the fragment shows no view.
			return null;
		}

		// Initialize the MapView
		m_MapView = (MapView) v.findViewById(R.id.map_view);

		// MapView needs its lifecycle forwarded by hand: created here, then resumed, paused,
		// low-memory and destroyed below.
		m_MapView.onCreate(savedInstanceState);
		// The map arrives later through onMapReady.
		m_MapView.getMapAsync(this);

		return v;
	}

	@Override
	public void onResume()
	{
		// The map resumes before the fragment and is paused after it, mirroring each other.
		if (m_MapView != null)
			m_MapView.onResume();
		super.onResume();

	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (m_MapView != null)
			m_MapView.onPause();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if (m_MapView != null)
			m_MapView.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// An IllegalStateException from committing the removal after state was saved is ignored.
		if (mMapFragment != null)
		{
			try
			{
				getFragmentManager().beginTransaction().remove(mMapFragment).commit();
			}
			catch (IllegalStateException isx)
			{
				;
			}
		}

		if (m_MapView != null)
			m_MapView.onDestroy();
	}

	// called when google map is prepared 
	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		m_GoogleMap = googleMap;
		
		m_MapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
             public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                 // Only an actual bounds change triggers recentering, not every layout pass.
                 if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                	 
                	 // Message 112 asks the main window to recenter on the route, and only in that
                	 // zoom mode.
                	 if(CGpsView.sMapZoomType == CGpsView.EnumMapZoomType.eCenterViewOnRoute){
                		 // center the view on the route
                		 CMainWindow.mHandler.sendEmptyMessage(112); 
                	 }

                 }
          }
		});
		Message msg = Message.obtain();

		// A null map is handled as Play services unavailable, and its status code goes out with
		// message 104.
		if (m_GoogleMap == null)
		{
			// if GooglePlayServices is not supported
			int resId = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

			msg.what = 104;
			msg.obj = (Integer) resId;
		}
		else
		{

			mMapViewLayout.findViewById(R.id.btn_mapOptions).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					// show the map type dialog
					CMainWindow.mHandler.sendEmptyMessage(102);
				}
			});

			// Message 99 hands the ready map to the main window.
			msg.what = 99;
			msg.obj = (GoogleMap) m_GoogleMap;
		}

		// Exactly one message is sent, either 104 or 99.
		CMainWindow.mHandler.sendMessage(msg);
	}


}
