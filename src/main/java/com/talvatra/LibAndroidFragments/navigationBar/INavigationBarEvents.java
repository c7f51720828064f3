/*
 * Callback contract for reporting navigation bar opening, closing and item clicks, with the index
 * of a clicked slide.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

public interface INavigationBarEvents {
	void NavigationBarEvents_OnNavBarOpened();
	void NavigationBarEvents_OnNavBarClosed();
	
	void NavigationBarEvents_OnHomeClicked();
	void NavigationBarEvents_OnTopicClicked();
	void NavigationBarEvents_OnLogoutClicked();
	void NavigationBarEvents_OnMetersClicked();
	void NavigationBarEvents_OnSlideClicked(int slideIndex);
}
