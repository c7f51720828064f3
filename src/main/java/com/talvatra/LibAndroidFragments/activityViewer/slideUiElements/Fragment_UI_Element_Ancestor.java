/*
 * Shared base for slide element fragments: each subclass receives a UI_Element_Properties subtype
 * through setFragmentProperties and renders it. The nested properties class keeps the element's
 * geometry in three rectangles, plus its type, id, rotation, a starting z index used for sorting,
 * and a rotatable flag. Static helpers rotate a view and show a one-button error dialog. An
 * optional listener receives move-to-front and move-to-old-position events keyed by element id.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.animation.RotateAnimation;

import com.talvatra.libuifragments.R;

public abstract class Fragment_UI_Element_Ancestor extends Fragment {

	public interface IUiFragmentEvents {
		public void IUiFragmentEvents_moveToOldPosition(int ElementId);

		public void IUiFragmentEvents_moveToFront(int ElementId);

	}

	public abstract void setFragmentProperties(UI_Element_Properties properties);

	private IUiFragmentEvents mListener;

	/**
	 * Bundle key under which each subclass's onCreateView looks up its parcelled properties in
	 * getArguments().
	 */
	public static final String bundleKey_elementProperties = "properties";

	public static enum EN_elementType {
		shape, audio, video, barGraph, lineGraph, text, bubbleText, image
	}

	public static class UI_Element_Properties implements Comparable<UI_Element_Properties> {
		protected RectF elementBoundingRect_screenRelative;
		/**
		 * The constructor does not create this rectangle, so it stays null until
		 * setBoundingRectWrapper_ScreenRelative receives one.
		 */
		protected RectF elementBoundingRectWrapper_screenRelative;

		protected RectF elementBoundingRect_containerRelative;
		private EN_elementType elementType;
		private int ElementId;

		private float rotationAngle;

		private int initial_Z_Index;

		private boolean rotatable = false;

		public UI_Element_Properties() {
			elementBoundingRect_screenRelative = new RectF();
			elementBoundingRect_containerRelative = new RectF();
		}

		public RectF getBoundingRect_ScreenRelative() {
			// Returns a copy, so callers can change it without touching the stored rectangle; the
			// container-relative getter does the same.
			return new RectF(elementBoundingRect_screenRelative);
		}

		public void setBoundingRect_ScreenRelative(float left, float top, float right, float bottom) {
			this.elementBoundingRect_screenRelative.set(left, top, right, bottom);
		}

		public RectF getBoundingRectWrapper_ScreenRelative() {
			return new RectF(elementBoundingRectWrapper_screenRelative);
		}

		/**
		 * @param rect
		 *            can be null, which clears the wrapper rectangle
		 */
		public void setBoundingRectWrapper_ScreenRelative(RectF rect) {
			if (rect == null)
				this.elementBoundingRectWrapper_screenRelative = null;
			else
				this.elementBoundingRectWrapper_screenRelative = new RectF(rect);
		}

		public RectF getBoundingRect_ContainerRelative() {
			return new RectF(elementBoundingRect_containerRelative);
		}

		public void setBoundingRect_ContainerRelative(float left, float top, float right,
				float bottom) {
			this.elementBoundingRect_containerRelative.set(left, top, right, bottom);
		}

		public EN_elementType getElementType() {
			return elementType;
		}

		public void setElementType(EN_elementType elementType) {
			this.elementType = elementType;
		}

		public int getElementId() {
			return ElementId;
		}

		public void setElementId(int elementId) {
			this.ElementId = elementId;
		}

		/**
		 * Multiplies every edge of the screen-relative and container-relative rectangles and
		 * leaves the wrapper unchanged. With resizeRatioX 2, left 10 and right 50 become 20 and
		 * 100, so the width grows from 40 to 80.
		 */
		public void resizeElement(float resizeRatioX, float resizeRatioY) {
			elementBoundingRect_screenRelative.left *= resizeRatioX;
			elementBoundingRect_screenRelative.right *= resizeRatioX;
			elementBoundingRect_screenRelative.top *= resizeRatioY;
			elementBoundingRect_screenRelative.bottom *= resizeRatioY;

			elementBoundingRect_containerRelative.left *= resizeRatioX;
			elementBoundingRect_containerRelative.right *= resizeRatioX;
			elementBoundingRect_containerRelative.top *= resizeRatioY;
			elementBoundingRect_containerRelative.bottom *= resizeRatioY;
		}

		/**
		 * is this element allowed to be rotated by user.
		 */
		public boolean isRotatable() {
			return rotatable;
		}

		public void setRotatable(boolean rotatable) {
			this.rotatable = rotatable;
		}

		public float getRotationAngle() {
			return rotationAngle;
		}

		public void setRotationAngle(float rotationAngle) {
			this.rotationAngle = rotationAngle;
		}

		public int getInitial_Z_Index() {
			return initial_Z_Index;
		}

		public void setInitial_Z_Index(int initial_Z_Index) {
			this.initial_Z_Index = initial_Z_Index;
		}

		/**
		 * for use in sorting the properties according to the initial
		 * z_index,the element with the lowest z_index comes first
		 */
		@Override
		public int compareTo(UI_Element_Properties another) {
			// With z indexes 2 and 5 this returns -3, so the element with index 2 sorts first.
			return this.initial_Z_Index - another.initial_Z_Index;
		}

	}

	/**
	 * rotate the Ui element fragments to their angles specified in their
	 * properties
	 */
	@SuppressLint("NewApi")
	protected static void rotateView(View view, float degrees) {
		// setRotation does not exist below API 11, so a zero-length RotateAnimation with fillAfter
		// keeps the view drawn at the angle. That animation turns about the top-left corner, while
		// setRotation turns about the view's pivot, which is its centre by default.
		if (Build.VERSION.SDK_INT < 11) {
			RotateAnimation animation = new RotateAnimation(0.0f, degrees);
			animation.setDuration(0);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		} else {
			view.setRotation(degrees);
		}
	}

	protected static void showErrorDialog(Context context, String dialogTitle, String dialogMsg) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set title, message and button
		alertDialogBuilder.setCancelable(true).setTitle(dialogTitle).setMessage(dialogMsg)
				.setPositiveButton(R.string.dialog_ok_btn, null);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * set a callback listener to receive move-to-front, move-to-old-position
	 * events
	 */
	public void setUiFragmentEventsListener(IUiFragmentEvents listener) {
		this.mListener = listener;
	}

	/**
	 * Null until setUiFragmentEventsListener is called, so callers must check it.
	 */
	protected IUiFragmentEvents getUiFragmentEventsListener() {
		return this.mListener;
	}

}
