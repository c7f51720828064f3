/*
 * Builds a navigation bar fragment, gives it the event listener and initial state, and adds it to
 * the activity's container view.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

public class NavigationBarHandler {
	// This boolean remembers the visible state of the navbar on last Activity. default hidden
	private static boolean isNavBarOpenOnLastActivity = false; 
	
	public static void setNavBarAsLastKnownState(Fragment_UI_NavigationBar fNavBar)
	{
	}
	
	public static Fragment_UI_NavigationBar addLocalNavBarFragment(FragmentActivity fa,
			int progressWheelId,
			INavigationBarEvents iNavBar,
			Fragment_UI_NavigationBar.NavigationData initialNavigationData,
			NavigationBarStateEnum initialNavigationState){
		FragmentTransaction ft = fa.getSupportFragmentManager().beginTransaction();
		Bundle args = new Bundle();
		// The state travels as its ordinal, so reordering NavigationBarStateEnum constants changes
		// what a stored value means.
		args.putInt("initial_state", initialNavigationState.ordinal());
		args.putSerializable("initial_state_data", initialNavigationData);
	    Fragment_UI_NavigationBar fNav = new Fragment_UI_NavigationBar();
	    fNav.setNavigationBarEventsListener(iNavBar);
	    fNav.setArguments(args);
	    ft.add(progressWheelId, fNav, null);
	    // commit() only schedules the transaction, so the returned fragment may not be attached or
	    // have a view yet.
	    ft.commit();
	    
	    return fNav;
	}

}
