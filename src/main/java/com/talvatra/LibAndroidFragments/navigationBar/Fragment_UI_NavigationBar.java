package com.talvatra.LibAndroidFragments.navigationBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.collection.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.talvatra.libuifragments.R;
import com.albeBex.ImageUtils;
import com.albeBex.StringUtils;
import com.albeBex.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <h2>A navigation bar UI fragment </h2>
 * <p>
 * This Fragment generates a <b>sliding drawer</b> navigation bar UI.<br>
 */
public class Fragment_UI_NavigationBar extends Fragment implements View.OnClickListener {
	
	private static final String TAG = Fragment_UI_NavigationBar.class.getName();
	/** key for the introductory {@link NavigationBarStateEnum} set in this fragment*/
	public static final String KEY_NAV_INITIAL_STATE = "initial_state";
	/** key for the introductory {@link NavigationData} set in this fragment using {@link #KEY_NAV_INITIAL_STATE}*/
	public static final String KEY_NAV_INITIAL_STATE_DATA = "initial_state_data";
		
	/** memory cache of decoded slide images, avoids reloading images into image views */
	private LruCache<String, Bitmap> mMemoryCache;
	private LayoutInflater mLayoutInflater;
	private boolean isGalleryPosCalculated = false;
	private TopicNavigationData topicNavigationData = null;
	private ActivityNavigationData activityNavigationData = null;
	
	
	/** default fragment layout, holding the navigation bar*/
	private View navigationBarView = null;
		
    /** decoration image for the sliding drawer (optional)*/
    private ImageView imageViewNavigationClip = null;
	/** button belonging to the sliding drawer*/
	private ImageView imageButtontHome = null;
	/** button belonging to the sliding drawer*/
	private ImageView imageButtonTopic = null;
	/** button belonging to the sliding drawer*/
	private ImageView imageButtonMeters = null;
	private ImageView imageViewActivity = null;
	
	/** button belonging to the sliding drawer*/
	private ImageView imageButtonLogout = null;
	/** separator decoration*/
	private View viewHomeRightArrow = null; 
	/** separator decoration*/
	private View viewTopicRightArrow = null; 
		
	/** displays the current topic name, beneath topic icon*/
	private TextView textViewTopicNavigation = null;
	private TextView textViewMetersNavigation = null;
	/** displays the current activity name, beneath activity icon*/
	private TextView textViewActivityNavigation = null;
	private int selectedSlideColor;
	
	private CSlidesGallery gallerySlidesView = null;
	/** displays the slides of the current activity*/
	private SlidesListAdapter slidesAdapter = new SlidesListAdapter();
	
	/** hosting fragment implementing the {@link INavigationBarEvents} interface*/
	private INavigationBarEvents navigationBarEventsListener = null;	
	/** index of the currently selected (activity) slide in the gallery*/
	private int mSelectedSlidePosition = -1;
	private SlidingDrawer navigationDrawer = null;
	
	  private View selectedSlide = null;
	
	/** convenience slidesAdapter internal class for view holding, 
	 * saves findViewById() overhead */
	private static class ViewHolder {
		ImageView slideImage;
		TextView slideTitle;
		int position;
		String slideImagePath;
		InputStream slideImageInputStream;
	}
	
	/** thread for loading image slides*/
	private LoadImageThread loadImageRunnable = null;
	
	/** cache key of the default slide icon, used when a slide image can't be decoded */
	public static final String KEY_DEFAULT_SLIDE_ACTIVITY_ICON = "default_slide_icon"; 
	
	private void addBitmapToMemoryCache(String imagePath, Bitmap bitmap) {
	    if (getBitmapFromMemCache(imagePath) == null) {
	        mMemoryCache.put(imagePath, bitmap);
	    }
	}

	private Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}
	
	
	/** convenience method for loading an image off the UI thread */
	private void loadBitmap(String imagePath, View convertedView) {
		ViewHolder holder = (ViewHolder)convertedView.getTag();
		
		    final Bitmap bitmap = getBitmapFromMemCache(imagePath);
		    if (bitmap != null) {
		    	    holder.slideImage.setImageBitmap(bitmap);
		    } else {
		    	// Uncached images are queued for the loader thread. Until it posts the result, the
		    	// view keeps whatever image it already showed.
		    	loadImageRunnable.offerElement(new ImageLoaderThreadData(imagePath, convertedView));
            }
		}
	
	/** thread for loading images - stores the list of images to load.<br>
	 * it fetches the images upon data insertion and loads them off the UI thread. 
	 * once an image is fetched and decoded it is stored in the memory cache. */
	private class LoadImageThread extends Thread {
		private boolean quit;
		private LinkedBlockingQueue<ImageLoaderThreadData> images2LoadList = 
														new LinkedBlockingQueue<ImageLoaderThreadData>();
		public void offerElement(ImageLoaderThreadData newElement) {
			images2LoadList.add(newElement);
		}
		
		private Bitmap bitmap;
		ImageLoaderThreadData threadData;
		
		@Override
		public void run() {
			
			quit = false;

            while(!quit) {
            	
            	try {
            		// take() blocks until a request arrives. The interrupt sent from onDestroy
            		// lands here and ends the thread.
            		threadData = images2LoadList.take();
				} catch (InterruptedException e) {
					quit = true;
					return;
				}
            
            	if(threadData == null) {
            		quit = true;
            		return;
            	}
            	
            	if(threadData.imagePath != null) {
				    bitmap = decodeSampledBitmapFromPath(threadData.imagePath, slideImageWidth, slideImageHeight);
            	} else if(threadData.imageInputStream != null) {
            		bitmap = ImageUtils.decodeSampledBitmapFromInputStream(
									threadData.imageInputStream, slideImageWidth, slideImageHeight);
            	}
            	
            	if(bitmap != null) {
            		if(threadData.imagePath != null) {
				        addBitmapToMemoryCache(threadData.imagePath, bitmap);
            		} else if(threadData.imageInputStream != null) {
            			// Stream bitmaps are keyed by the stream's toString(), so a cache hit is
            			// tied to the stream instance rather than its content.
            			// loadBitmap(InputStream, View) looks them up with the same key.
            			addBitmapToMemoryCache(threadData.imageInputStream.toString(), bitmap);
            		}
            	} else {
		            // Any decode failure falls back to the default icon. It is decoded once and
		            // then kept in the cache under KEY_DEFAULT_SLIDE_ACTIVITY_ICON.
		            bitmap = getBitmapFromMemCache(KEY_DEFAULT_SLIDE_ACTIVITY_ICON);
            		
		            if (bitmap == null) {
		            	bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_nav_slide_default);
		            	addBitmapToMemoryCache(KEY_DEFAULT_SLIDE_ACTIVITY_ICON, bitmap);
		            }
            	}
            	
            	final ViewHolder holder = (ViewHolder)threadData.convertedView.getTag();
            	
            	// The converted view may have been recycled for another slide while this image was
            	// decoding. The bitmap is applied only if the holder still points at the same
            	// path.
            	if(threadData.imagePath != null && holder.slideImagePath != null ) {
	            	if (holder.slideImagePath.equals(threadData.imagePath) ) {
            			
	        			FragmentActivity activity = getActivity();
	        			final Bitmap loadedBitmap = bitmap;
	        			if(activity != null) {
		        			activity.runOnUiThread(new Runnable() {
	 
							    @Override
								public void run() {
							    	holder.slideImage.setImageBitmap(loadedBitmap);
							    	slidesAdapter.notifyDataSetChanged();
								}
							});
	        			} else {
	        				Log.w(TAG, "FragmentActivity is null!");
	        			}
					}
            	} else if(threadData.imageInputStream != null && holder.slideImageInputStream != null ) {
            		
            		// Same recycling check for stream slides. The stream must be the same instance
            		// the holder was bound to.
            		if (holder.slideImageInputStream.equals(threadData.imageInputStream)) {
						final Bitmap loadedBitmap = bitmap;
						FragmentActivity activity = getActivity();
						if(activity != null) {
						activity.runOnUiThread(new Runnable() {
	 
							@Override
							public void run() {
								holder.slideImage.setImageBitmap(loadedBitmap);
							    slidesAdapter.notifyDataSetChanged();
							}
						});
						} else {
							Log.w(TAG, "FragmentActivity is null!");
						}
					}
            	}
            }
		
			
			
			super.run();
		}
	}
	
	private class ImageLoaderThreadData {
		public ImageLoaderThreadData(String imagePath, View convertedView) {
			this.imagePath = imagePath;
			this.convertedView = convertedView;
		}
		
		public ImageLoaderThreadData(InputStream imageInputStream, View convertedView) {
			this.imageInputStream = imageInputStream;
			this.convertedView = convertedView;
		}
		
		
		private String imagePath;
		private InputStream imageInputStream;
		private View convertedView;
	}
	
	/** convenience method for loading an image off the UI thread */
	private void loadBitmap(InputStream imageInputStream, View convertedView) {
		
		ViewHolder holder = (ViewHolder)convertedView.getTag();
		
		    // Must build the same key the loader thread stores under, the stream's toString().
		    final Bitmap bitmap = getBitmapFromMemCache(imageInputStream.toString());
		    if (bitmap != null) {
		    	    holder.slideImage.setImageBitmap(bitmap);
		    } else {
		    	loadImageRunnable.offerElement(new ImageLoaderThreadData(imageInputStream, convertedView));
            }
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		navigationBarView = inflater.inflate(R.layout.navigation_layout, container, false);
		
		init(); // init member variables, setup listeners
		
		// set the initial navigation bar state-if necessary
		Bundle bundle = getArguments();
	    if(bundle != null) {
	    	// The state is stored as an ordinal of NavigationBarStateEnum. A missing key reads as
	    	// 0, which selects the first constant. An out-of-range value throws
	    	// ArrayIndexOutOfBoundsException.
	    	int navigationBarState = bundle.getInt(KEY_NAV_INITIAL_STATE);
	    	Serializable navData = bundle.getSerializable(KEY_NAV_INITIAL_STATE_DATA);
	        setNavigationBarState(NavigationBarStateEnum.values()[navigationBarState], navData);
	    }
		
		return navigationBarView;
	}

	@Override
	public void onDestroy() {
		// Interrupting unblocks take() in the loader thread and ends its loop.
		loadImageRunnable.interrupt();
		super.onDestroy();
	}
	
	
	/** Click Listener */
	@Override
	public void onClick(View v) {
		
		int viewId = v.getId();
		
		if(navigationBarEventsListener != null) {
			
			if(viewId == R.id.imageViewHomeNavigation) {
				navigationBarEventsListener.NavigationBarEvents_OnHomeClicked();
			} else if(viewId == R.id.imageViewHomeNavigation) {
				navigationBarEventsListener.NavigationBarEvents_OnHomeClicked();
			} else if(viewId == R.id.imageViewLogoutNavigation) {
				navigationBarEventsListener.NavigationBarEvents_OnLogoutClicked();
			} else if(viewId == R.id.imageViewTopicNavigation) {
				navigationBarEventsListener.NavigationBarEvents_OnTopicClicked();
			} else if(viewId == R.id.imageViewMetersNavigation) {
				navigationBarEventsListener.NavigationBarEvents_OnMetersClicked();
			}
		}
		
	}
	
	/** opens the navigation drawer */
	public void openNavigationDrawer() {
    	navigationDrawer.open();
    }
	/** closes the navigation drawer */
	public void closeNavigationDrawer() {
    	navigationDrawer.close();
    }

		
	/**
	 * set the hosting fragment to receive the navigation bar events 
	 * @param ContainerFragment : hosting fragment implementing 
	 * the {@link INavigationBarEvents} interface
	 * 
	 */
	public void setNavigationBarEventsListener(Object ContainerFragment) {
		// The argument must implement INavigationBarEvents or a ClassCastException is thrown. Null
		// is accepted and silences onClick and slide clicks.
		navigationBarEventsListener = (INavigationBarEvents)ContainerFragment;
	}
	
	/**
	 * main functionality method for this class. it receives an (optional) {@link NavigationData}.
	 * basically there are four handled states each with an associated data 
	 * definition (or an absence of one)
	 */
	public void setNavigationBarState(NavigationBarStateEnum navigationState, Object navigationData) {
		
				switch(navigationState) {
				
				case NavigationBarState_homePressed:
					onHomeNavigationPressed();
					break;
					
				case NavigationBarState_topicPressed:
					onTopicNavigationPressed(navigationData);
					break;
					
				case NavigationBarState_metersPressed:
					onMetersNavigationPressed();
					break;
					
				case NavigationBarState_activityPressed:
					onActivityNavigationPressed(navigationData);
					break;
					
				default:
					break;
				}
		
	}
	
	private int slideImageWidth = 0;
	private int slideImageHeight = 0;
	private int spaceBetweenSlides = 0;
	
	/**
	 * init all fields
	 */
	private void init() {
		
		// init image caching
		// Get max available VM memory, exceeding this amount will throw an
	    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
	    // int in its constructor.
	    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	    
	    // Use 1/8th of the available memory for this memory cache.
	    final int cacheSize = maxMemory / 8;
	    
	    // The budget is in kilobytes: one eighth of the VM heap. A 64 MB heap gives 65536 KB / 8 =
	    // 8192. sizeOf weighs each entry as byte count / 1024, so a 200x150 ARGB_8888 slide counts
	    // 120000 / 1024 = 117 units. Every bitmap counts at least 1.
	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	            @Override
	            protected int sizeOf(String key, Bitmap bitmap) {
	                    // The cache size will be measured in kilobytes rather than
	                    // number of items.
	                    return Math.max(1, bitmap.getByteCount() / 1024);
	            }
	    };
		
	    slideImageWidth  = (int)getResources().getDimension(R.dimen.navigation_bar_slide_image_width);
	    slideImageHeight = (int)getResources().getDimension(R.dimen.navigation_bar_slide_image_height);
	    spaceBetweenSlides = (int) getResources().getDimension(R.dimen.navigation_bar_space_between_slides);
	    
	    // init() runs on every onCreateView. A loader thread that is still alive is reused instead
	    // of starting a second one.
	    if(loadImageRunnable == null || loadImageRunnable.isAlive() == false) {
	    	loadImageRunnable = new LoadImageThread();
			loadImageRunnable.start();
	    }
	    
	    
	    // get sliding drawer	
	    navigationDrawer = (SlidingDrawer)navigationBarView.findViewById(R.id.navigationDrawer);
	    navigationDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				// The listener is called without a null check, so it must be set before the drawer
				// is closed.
				navigationBarEventsListener.NavigationBarEvents_OnNavBarClosed();
			}
		});
	    
	    // get navigation drawer events
	    navigationDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
					
			@Override
			public void onDrawerOpened() {
				// The listener is called without a null check, so it must be set before the drawer
				// is opened.
				navigationBarEventsListener.NavigationBarEvents_OnNavBarOpened();
			}
		});
		
		gallerySlidesView = (CSlidesGallery)navigationBarView.findViewById(R.id.gallerySlidesView);
		
		// get clip graphics view
		imageViewNavigationClip = (ImageView)navigationBarView.findViewById(R.id.imageViewNavigationClip);
		
		// get buttons
		imageButtontHome = (ImageView)navigationBarView.findViewById(R.id.imageViewHomeNavigation);
		imageButtonTopic = (ImageView)navigationBarView.findViewById(R.id.imageViewTopicNavigation);
		imageButtonMeters = (ImageView)navigationBarView.findViewById(R.id.imageViewMetersNavigation);
		imageViewActivity = (ImageView)navigationBarView.findViewById(R.id.imageViewActivityNavigation);
		
		imageButtonLogout = (ImageView)navigationBarView.findViewById(R.id.imageViewLogoutNavigation);
		
		// get button labels
		textViewTopicNavigation = (TextView)navigationBarView.findViewById(R.id.textViewTopicNavigation);
		textViewMetersNavigation = (TextView)navigationBarView.findViewById(R.id.textViewMetersNavigation);
		textViewActivityNavigation = (TextView)navigationBarView.findViewById(R.id.textViewActivityNavigation);
		
		// get gallery separators
		viewHomeRightArrow = navigationBarView.findViewById(R.id.imageViewHomeRightArrow);
		viewTopicRightArrow = navigationBarView.findViewById(R.id.imageViewTopicRightArrow);
		
		// to consume drawer touch, i.e. no clicks pass to underlying fragment(s/view's)
		navigationBarView.findViewById(R.id.relativeLayoutAllButClip).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("Fragment_UI_NavigationBar", "navigationDrawer clicked");
			}
		});
		
		// horizontal slides gallery
		gallerySlidesView.setSpacing(spaceBetweenSlides);
		gallerySlidesView.setAdapter(slidesAdapter);
									
		// setup nav bar - set correct layout params
		Point screenSize =  Utils.getScreenSize(getActivity().getWindowManager().getDefaultDisplay());
    	int windowHeight = screenSize.y;
    	// The drawer is sized to 30% of the screen height plus the clip image and its bottom
    	// padding. For example, a 1280 px screen with a 40 px clip and 8 px padding gives 384 + 40
    	// + 8 = 432 px.
    	int desiredHeight = (int)(windowHeight * 0.3) + imageViewNavigationClip.getDrawable().getIntrinsicHeight() + imageViewNavigationClip.getPaddingBottom(); // 30% of the screen height plus the clip image
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) navigationDrawer.getLayoutParams();
    	// The bottom margin takes up the rest of the window, so the drawer covers only the top
    	// desiredHeight pixels. In the example above the margin is 1280 - 432 = 848 px.
    	lp.setMargins(0, 0, 0, windowHeight - desiredHeight);
		navigationDrawer.setLayoutParams(lp);
		
		// setup click listeners
		imageButtontHome.setOnClickListener(this);
		imageButtonTopic.setOnClickListener(this);
		imageButtonMeters.setOnClickListener(this);
		imageButtonLogout.setOnClickListener(this);	
		selectedSlideColor = getResources().getColor(R.color.selected_slide_bg_color);
		
		gallerySlidesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(selectedSlide != null) {
				// A recycled view may now show another position. The highlight is cleared only if
				// the view still holds the previously selected slide.
				if(((ViewHolder)selectedSlide.getTag()).position == mSelectedSlidePosition) {
					((ViewHolder)selectedSlide.getTag()).slideImage.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			selectedSlide = view;
		    mSelectedSlidePosition = position;
    		
		    if(navigationBarEventsListener!= null) {
    			navigationBarEventsListener.NavigationBarEvents_OnSlideClicked(position);
    		}
			}
		});
	}
	
	// configure to the "home" state
	private void onHomeNavigationPressed() {
		showMetersButton(true);
		showTopicButton(false);
		showActivityImage(false);
		showHorizontalSlides(false);
	}
	
	private void onTopicNavigationPressed(Object navigationData) {
		
		// With no new data and a topic already shown, the current topic is shown again unchanged.
		if( (navigationData == null) && (topicNavigationData != null)) { // special case - preserve current state
			showTopicButton(true);
			showActivityImage(false);
			showHorizontalSlides(false);
			return;
		}
		
		if(!(navigationData instanceof TopicNavigationData)) {
        	throw new IllegalArgumentException("argument must be of type TopicNavigationData or null");
        }
		
		topicNavigationData = (TopicNavigationData)navigationData;	
		// This makes the next activity state invalidate the gallery once for the new topic.
		isGalleryPosCalculated = false;
		
		if(!StringUtils.isEmpty(topicNavigationData.getImagePath())) { // set selected image resource
			final File imgFile = new File(topicNavigationData.getImagePath());
			if(imgFile.exists()){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						imageButtonTopic.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
					}
				});
			    
			}
		} else {
			imageButtonTopic.setImageResource(topicNavigationData.getTopicImageResource());
		}
		
		textViewTopicNavigation.setText(topicNavigationData.getTitle());
				
		showTopicButton(true);
		showActivityImage(false);
		showHorizontalSlides(false);
	}
	
	private void onMetersNavigationPressed() {
		// The meters state reuses the topic slot with the meters icon and label. The empty image
		// path makes onTopicNavigationPressed use the resource. The meters button is hidden
		// afterwards.
		onTopicNavigationPressed(new TopicNavigationData(R.drawable.icon_nav_meters, getString(R.string.navigation_meters)));
		showMetersButton(false);
	}
	
	private void onActivityNavigationPressed(Object navigationData) {
		
		// The gallery is invalidated only on the first activity state after a topic change.
		if(!isGalleryPosCalculated) {
			isGalleryPosCalculated = true;
			gallerySlidesView.invalidate();
		}
		
		// Null data leaves the bar as it is. Any type other than ActivityNavigationData throws.
		if (navigationData instanceof ActivityNavigationData) {
			activityNavigationData = (ActivityNavigationData) navigationData;

			// update gallery of it's slides - notify adapter, set arraylist reference of all screens
			slidesAdapter.updateActivityNavigationData(activityNavigationData);

			// set icon
			if (!StringUtils.isEmpty(activityNavigationData.getImagePath())) { // set selected image resource
				final File imgFile = new File(activityNavigationData.getImagePath());
				if (imgFile.exists()) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							imageViewActivity.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
						}
					});
				}
			} else {
				imageViewActivity.setImageResource(R.drawable.icon_nav_default_activity);
			}

			textViewActivityNavigation.setText(activityNavigationData.getTitle());

			// set topic icon
			if (!StringUtils.isEmpty(activityNavigationData.getTopicNavIconPath())) { 
				final File imgFile = new File(activityNavigationData.getTopicNavIconPath());
				if (imgFile.exists()) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
						    imageButtonTopic.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
						}
					});
				}
			} else {
				imageButtonTopic.setImageResource((R.drawable.icon_nav_default_topic));
			}
			textViewTopicNavigation.setText(activityNavigationData.getTopicTitle());

			// select the screen whose position is stated in data
			setSelectedSlidePosition(activityNavigationData.getActivitySlideIndex());
			
			showMetersButton(true);
			showTopicButton(true);
			showActivityImage(true);
			showHorizontalSlides(true);
		} else if (navigationData != null) {
			throw new IllegalArgumentException("argument must be of type ActivityNavigationData or null");
		}		
	}
	
	/** set the currently selected slide index */
	public void setSelectedSlidePosition(int position) {
		if(gallerySlidesView != null && slidesAdapter != null) {
			mSelectedSlidePosition = position;
			gallerySlidesView.setSelection(mSelectedSlidePosition);
			slidesAdapter.notifyDataSetChanged();
		}
	}
	
	private void showHorizontalSlides(boolean show) {
		gallerySlidesView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	private void showTopicButton(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		viewHomeRightArrow.setVisibility(visibility);
		imageButtonTopic.setVisibility(visibility);
		textViewTopicNavigation.setVisibility(visibility);
	}
	
	private void showMetersButton(boolean visible) {
		// GONE removes the meters button from the layout. The other buttons use INVISIBLE so they
		// keep their space and do not shift.
		int visibility = visible ? View.VISIBLE : View.GONE;
		imageButtonMeters.setVisibility(visibility);
		textViewMetersNavigation.setVisibility(visibility);
	}
	
	private void showActivityImage(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		viewTopicRightArrow.setVisibility(visibility);
		imageViewActivity.setVisibility(visibility);
		textViewActivityNavigation.setVisibility(visibility);
	}
	
	/**
	 * this adapter manages activity's screens slides, gallery style view
	 * it holds an arraylist of slide data ({@link SlideNavigationData}) necessary to fill the view for each screen
	 */
	private class SlidesListAdapter extends BaseAdapter {

		private ActivityNavigationData activityNavigationData = null;
		
		public void updateActivityNavigationData(ActivityNavigationData activityNavigationData) {
			this.activityNavigationData = activityNavigationData;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Reports 0 slides until activity data is set, so the gallery builds no views before
			// that.
			return activityNavigationData != null ? activityNavigationData.arrSlideNavigationData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Requires activity data to have been set. getCount keeps the gallery from asking
			// earlier.
			return activityNavigationData.getArrSlideNavigationData().get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			Log.d("Fragment_UI_NavigationBar", "SlidesListAdapter-->getView position="+position);
			
			SlideNavigationData slideData = activityNavigationData.arrSlideNavigationData.get(position);
			
			ViewHolder holder;
			if (convertView == null) {
				
				if(mLayoutInflater == null) { 
					Log.w("mLayoutInflater", "mLayoutInflater created");
					mLayoutInflater = (LayoutInflater) parent.getContext()
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
					
				convertView = mLayoutInflater.inflate(R.layout.navigation_slide_item, parent, false);
				
				holder = new ViewHolder();
				holder.slideImage = (ImageView)convertView.findViewById(R.id.slideImage);
				holder.slideTitle = (TextView)convertView.findViewById(R.id.slideTitle);
				convertView.setTag(holder);
				
			} else // view already exists, get its holder
			{
				mLayoutInflater = null;
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The holder's path and stream must be set before loadBitmap. The loader thread
			// compares them against its request to detect a recycled view.
			holder.slideImagePath = slideData.getSlideImagePath();
			holder.slideImageInputStream = slideData.getSlideInputStream();
			holder.slideTitle.setText(slideData.getSlideTitle());
			holder.position = position;
			
			if(slideData.getSlideImagePath() != null) { // if true use image path i.e. from disk
				loadBitmap(slideData.getSlideImagePath(), convertView);
			} else if(slideData.getSlideInputStream() != null) {
				loadBitmap(slideData.getSlideInputStream(), convertView);
			}
			
			// set the selected slide background (simply a backgound change here); a reused view
			// of the selected slide loses it
			if(mSelectedSlidePosition == position) {
				holder.slideImage.setBackgroundColor(selectedSlideColor);
			} else {
				holder.slideImage.setBackgroundColor(Color.TRANSPARENT);
			}
		return convertView;
		}
	}
	
	
	private Bitmap decodeSampledBitmapFromPath(String path,
		int reqWidth, int reqHeight) {
		
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options);
	    
	    // A width of 0 after the bounds-only decode means the file could not be read as an image.
	    // Returning null makes the loader use the default icon.
	    if(options.outWidth == 0)
	    	return null;

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    return BitmapFactory.decodeFile(path, options);
	}
	
	private int calculateInSampleSize(BitmapFactory.Options options, 
											int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // Images that already fit the requested size are decoded at full scale (sample size 1).
	    if (height > reqHeight || width > reqWidth) {
	        
	        if(width > height) { // sample by the smaller dimension's ratio
		        // The ratio comes from the image's shorter side. For an 800x600 image with 200x150
		        // requested, it is round(600 / 150) = 4, decoding to 200x150.
		        inSampleSize = Math.round((float) height / (float) reqHeight);
	        } else {
		        inSampleSize = Math.round((float) width / (float) reqWidth);
	        }
	
	    }
	    return inSampleSize;
	}
	
	
	/** business object representing a slide for this fragment's gallery */
	public static class SlideNavigationData implements Comparable<SlideNavigationData>, Serializable {
		
		private static final long serialVersionUID = 1L;
		private CharSequence slideTitle;
		private String slideImagePath;
		
		private transient BufferedInputStream slideImageInputStream;
	
		
		public SlideNavigationData(String slideImagePath, CharSequence slideTitle) {
			setSlideImagePath(slideImagePath);
			setSlideTitle(slideTitle);
		}
		
		public SlideNavigationData(BufferedInputStream slideImageInputStream, CharSequence slideTitle) {
			setSlideInputStream(slideImageInputStream);
			setSlideTitle(slideTitle);
		}
		
		@Override
		public int compareTo(SlideNavigationData another) {
			int ret = -1;
			try {
				// Slides are ordered by the integer value of their titles, so "2" sorts before
				// "10". Titles that are not numbers are logged.
				ret = Integer.valueOf(slideTitle.toString()) -
					Integer.valueOf(another.slideTitle.toString());
			} catch (NumberFormatException e) {
				Log.w("SlideNavigationData", "slide sort error - slide img file name is not a number");
				ret = -1;
			}

			return ret;
		}
		public String getSlideImagePath() {
			return slideImagePath;
		}
		
		public void setSlideImagePath(String slideImagePath) {
			this.slideImagePath = slideImagePath;
		}
		public InputStream getSlideInputStream() {
			return slideImageInputStream;
		}
		public void setSlideInputStream(BufferedInputStream slideImageInputStream) {
			this.slideImageInputStream = slideImageInputStream;
		}
		
		public CharSequence getSlideTitle() {
			return slideTitle;
		}
		public void setSlideTitle(CharSequence slideTitle) {
			this.slideTitle = slideTitle;
		}
	}
	
	/** the root {@link NavigationData} class (abstract)*/
	public abstract static class NavigationData implements Serializable {
		
		private static final long serialVersionUID = 1L;

		protected String imagePath;
		protected CharSequence title;
				
		/** gets an image absolute path, eventually to be displayed on a nav bar button */
		public String getImagePath() {
			return imagePath;
		}
		/**
		 * sets an image absolute path, eventually to be displayed on a nav bar button
		 */
		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}
		/**
		 * gets the data's title
		 */
		public CharSequence getTitle() {
			return title;
		}
		/** sets the data's title*/
		public void setTitle(CharSequence title) {
			this.title = title;
		}
		
	}
	
	/** ActivityNavigationData business logic object
	 *  holds {@link TopicNavigationData}, activity's title and an ArrayList of the activity's
	 *  slides navigation data  */
	public static class ActivityNavigationData extends NavigationData implements Serializable {
		
		private static final long serialVersionUID = 3L;
		
		TopicNavigationData topicData;
		ArrayList<SlideNavigationData> arrSlideNavigationData;
		int mActivitySlideIndex;
		
		public ActivityNavigationData(String topicImagePath, CharSequence topicTitle, 
				String activityImagePath, CharSequence activityTitle, int activityIndex,
				ArrayList<SlideNavigationData> arrSlideNavigationData) {
			setImagePath(activityImagePath);
			setTitle(activityTitle);
			this.arrSlideNavigationData = arrSlideNavigationData;
			mActivitySlideIndex = activityIndex;
			// The topic is built from a path, so its image resource is the default topic icon.
			topicData = new TopicNavigationData(topicImagePath, topicTitle);
		}
		
        public ArrayList<SlideNavigationData> getArrSlideNavigationData() {
            return arrSlideNavigationData;
        }
        public void setArrSlideNavigationData(
                        ArrayList<SlideNavigationData> arrSlideNavigationData) {
            this.arrSlideNavigationData = arrSlideNavigationData;
        }
        public int getActivitySlideIndex() {
                return mActivitySlideIndex;
        }
        public String getTopicTitle() {
        	// Returns an empty string when there is no topic data. The title is cast to String.
        	return topicData != null ? (String)topicData.getTitle() : "";
        }
        public String getTopicNavIconPath() {
        	return topicData != null ? topicData.getImagePath() : "";
        }
        
	}

	/** TopicNavigationData business logic object */
	public static class TopicNavigationData extends NavigationData implements Serializable {
		
		private static final long serialVersionUID = 2L;
		private int topicImageResource;
		
		public int getTopicImageResource() {
			return topicImageResource;
		}
		public void setTopicImageResource(int topicButtonResource) {
			this.topicImageResource = topicButtonResource;
		}
		
		public TopicNavigationData(String topicImagePath, CharSequence topicTitle) {
			setImagePath(topicImagePath);
			setTopicImageResource(R.drawable.icon_nav_default_topic);
			setTitle(topicTitle);
		}
		
		public TopicNavigationData(int topicImageRes, CharSequence topicTitle) {
			// The empty path makes the navigation bar show the image resource instead of a file.
			setImagePath("");
			// A resource id of 0 or less falls back to the default topic icon.
			setTopicImageResource(topicImageRes <=0 ? R.drawable.icon_nav_default_topic : topicImageRes);
			setTitle(topicTitle);
		}
	}
	
}
