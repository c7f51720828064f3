package com.talvatra.LibAndroidFragments.navigationBar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal strip of the current activity's slides in the navigation bar (id
 * gallerySlidesView). Fragment_UI_NavigationBar fills it through its SlidesListAdapter, sets the
 * spacing between slides, selects the current slide and listens for slide clicks.
 */
@SuppressWarnings("deprecation")
public class CSlidesGallery extends Gallery {

	public CSlidesGallery(Context context) {
		super(context);
	}

	public CSlidesGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CSlidesGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
