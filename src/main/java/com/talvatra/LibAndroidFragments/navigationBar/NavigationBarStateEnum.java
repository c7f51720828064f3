/*
 * Navigation bar states, each naming which bar item was pressed.
 */
package com.talvatra.LibAndroidFragments.navigationBar;

public enum NavigationBarStateEnum {
	NavigationBarState_homePressed,
	NavigationBarState_topicPressed,
	NavigationBarState_metersPressed,
	NavigationBarState_activityPressed,
	NavigationBarState_logoutPressed,
}
