/*
 * Draws a simple shape as a slide element: onCreateView builds a View_Shape and hands it the
 * parcelled properties, which setFragmentProperties checks and forwards.
 * UI_Element_Shape_Properties adds the shape type, a colour int and an arrow head angle to the
 * base element properties.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment_UI_Shape extends Fragment_UI_Element_Ancestor {

	public static enum EN_SimpleShapeType {
		oval, rect, isosceles_triangle, arrow
	};

	public static class UI_Element_Shape_Properties extends UI_Element_Properties implements Parcelable {

		private EN_SimpleShapeType shapeType;

		private int shapeColor;

		private float arrowHeadAngle;

		public EN_SimpleShapeType getShapeType() {
			return shapeType;
		}

		public void setShapeType(EN_SimpleShapeType shapeType) {
			this.shapeType = shapeType;
		}

		public int getShapeColor() {
			return shapeColor;
		}

		public void setShapeColor(int shapeColor) {
			this.shapeColor = shapeColor;
		}

		public float getArrowHeadAngle() {
			return arrowHeadAngle;
		}

		public void setArrowHeadAngle(float arrowHeadAngle) {
			this.arrowHeadAngle = arrowHeadAngle;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}

	}

	private View_Shape shapeView;

	private UI_Element_Shape_Properties mShapeProps;

	public Fragment_UI_Shape() {
		
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is created in code rather than inflated. setFragmentProperties needs it, so
		// that method must only run after this line.
		shapeView = new View_Shape(this.getActivity());

		UI_Element_Shape_Properties fragProps = getArguments().getParcelable(
				Fragment_UI_Element_Ancestor.bundleKey_elementProperties);

		if (fragProps != null)
			setFragmentProperties(fragProps);

		return shapeView;
	}

	@Override
	public void setFragmentProperties(
			UI_Element_Properties shapeFragmentProps) {

		// Null or any other properties subtype throws ClassCastException before mShapeProps
		// changes.
		if (!(shapeFragmentProps instanceof UI_Element_Shape_Properties))
			throw new ClassCastException(
					"properties must be of type UI_Element_Shape_Properties");

		mShapeProps = (UI_Element_Shape_Properties) shapeFragmentProps;

		// Forwards the properties to the view each time they are set.
		shapeView.setShapeProps(mShapeProps);
		
	}

}
