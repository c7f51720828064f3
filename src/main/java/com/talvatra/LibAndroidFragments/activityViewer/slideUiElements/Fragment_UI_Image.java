/*
 * Shows one image as a slide element. onCreateView inflates the layout and applies the parcelled
 * properties. Applying them decodes the image at the container-relative size, or uses a shared
 * default bitmap when the file is missing. It then pads the ImageView so the picture sits at its
 * container-relative place inside the wrapper rectangle, and rotates it. The default bitmap is
 * static and shared by all instances: onCreate loads it when it is absent or recycled, and
 * onDestroy recycles only bitmaps other than it.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvatra.libuifragments.R;
import com.albeBex.ImageUtils;
import com.albeBex.Utils;

public class Fragment_UI_Image extends Fragment_UI_Element_Ancestor {

	private ImageView mImageview;
	private UI_Element_ImageView_Properties mImageViewProps;
	/**
	 * Shared by every instance and replaceable through setDefaultImage; onDestroy compares against
	 * it by reference before recycling.
	 */
	private static Bitmap mDefaultImg = null;

	public Fragment_UI_Image() {

	}

	public static void setDefaultImage(Bitmap defaultImg) {
		mDefaultImg = defaultImg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reloaded when null or recycled, so that a usable default bitmap is always
		// available.
		if (Fragment_UI_Image.mDefaultImg == null || mDefaultImg.isRecycled()) {
			Fragment_UI_Image.mDefaultImg = BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_launcher);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View containerView = inflater.inflate(R.layout.view_image_view_layout, container, false);

		mImageview = (ImageView) containerView.findViewById(R.id.imageView1);

		// When the arguments hold no properties, the ImageView stays as inflated.
		UI_Element_ImageView_Properties fragProps = getArguments().getParcelable(
				Fragment_UI_Element_Ancestor.bundleKey_elementProperties);

		if (fragProps != null)
			setFragmentProperties(fragProps);

		return containerView;
	}

	public UI_Element_ImageView_Properties getGraphProps() {
		return mImageViewProps;
	}

	@Override
	public void setFragmentProperties(Fragment_UI_Element_Ancestor.UI_Element_Properties imageFragmentProps) {
		if (!(imageFragmentProps instanceof UI_Element_ImageView_Properties))
			throw new ClassCastException(
					"properties must be of type UI_Element_ImageView_Properties");

		mImageViewProps = (UI_Element_ImageView_Properties) imageFragmentProps;

		setFragmentAccordingToProps();
	}

	private void setFragmentAccordingToProps() {

		// Both sizes are truncated to int and used as the target size for sampled decoding.
		int width = (int) mImageViewProps.getBoundingRect_ContainerRelative().width();
		int height = (int) mImageViewProps.getBoundingRect_ContainerRelative().height();

		Bitmap bmp;

		if (Utils.isFileExists(mImageViewProps.getImagePath()))
			bmp = ImageUtils.decodeSampledBitmapFromFile(mImageViewProps.getImagePath(), width,
					height);
		else {
			Log.w("", "image file: " + mImageViewProps.getImagePath() + " does not exist in obb file");

			bmp = mDefaultImg;
		}

		mImageview.setImageBitmap(bmp);

		RectF containerRelativeRect = mImageViewProps.getBoundingRect_ContainerRelative();
		RectF screenRelativeWrapperRect = mImageViewProps.getBoundingRectWrapper_ScreenRelative();

		double wrapperWidth = screenRelativeWrapperRect.width();
		double wrapperHeight = screenRelativeWrapperRect.height();

		// Example: a container rect with left 10 and top 20, 100 wide and 50 high, inside a
		// wrapper 150 by 100, gives padding 10, 20, 40 (150 minus 110) and 30 (100 minus 70). The
		// padded area then matches the container rectangle when the view is as large as the
		// wrapper.
		int paddingLeft = (int) containerRelativeRect.left;
		int paddingTop = (int) containerRelativeRect.top;
		int paddingRight = (int) (wrapperWidth - (paddingLeft + containerRelativeRect.width()));
		int paddingBottom = (int) (wrapperHeight - (paddingTop + containerRelativeRect.height()));

		mImageview.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		// Rotation is reapplied on every call, using the angle stored in the properties.
		rotateView(mImageview, mImageViewProps.getRotationAngle());
	}

	/**
	 * imagePath, the bounding rects and the rotation, which the fragment sizes and turns the image
	 * by, go through the parcel. The other base-class fields come back with their defaults.
	 */
	public static class UI_Element_ImageView_Properties extends
			Fragment_UI_Element_Ancestor.UI_Element_Properties implements Parcelable {

		private String imagePath;

		public UI_Element_ImageView_Properties() {
			super();
		}

		private UI_Element_ImageView_Properties(Parcel in) {
			super();
			readFromParcel(in);
		}

		public static final Parcelable.Creator<UI_Element_ImageView_Properties> CREATOR = new Parcelable.Creator<UI_Element_ImageView_Properties>() {
			public UI_Element_ImageView_Properties createFromParcel(Parcel in) {
				Log.v("ParcelableTest", "Creating from parcel");
				return new UI_Element_ImageView_Properties(in);
			}

			public UI_Element_ImageView_Properties[] newArray(int size) {
				return new UI_Element_ImageView_Properties[size];
			}
		};

		/**
		 * Must read in exactly the order writeToParcel writes. It replaces the RectF objects the
		 * base constructor created, and the wrapper comes back null if it was null when written.
		 */
		public void readFromParcel(Parcel in) {

			imagePath = in.readString();
			elementBoundingRect_screenRelative = in.readParcelable(RectF.class.getClassLoader());
			elementBoundingRectWrapper_screenRelative = in.readParcelable(RectF.class.getClassLoader());
			elementBoundingRect_containerRelative = in.readParcelable(RectF.class.getClassLoader());
			setRotationAngle(in.readFloat());
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(imagePath);
			dest.writeParcelable(elementBoundingRect_screenRelative, flags);
			dest.writeParcelable(elementBoundingRectWrapper_screenRelative, flags);
			dest.writeParcelable(elementBoundingRect_containerRelative, flags);
			dest.writeFloat(getRotationAngle());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getImagePath() {
			return imagePath;
		}

		public void setImagePath(String imagePath) {
			this.imagePath = imagePath;
		}

	}

	@Override
	public void onDestroy() {
		// Recycles the displayed bitmap, except the shared default. onCreate reloads that
		// default if it has been recycled.
		Drawable drawable = mImageview.getDrawable();
		// instanceof is false for a null drawable, so an empty ImageView is skipped.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			if (bitmap != mDefaultImg)
				bitmap.recycle();
		}
		super.onDestroy();
	}

}
