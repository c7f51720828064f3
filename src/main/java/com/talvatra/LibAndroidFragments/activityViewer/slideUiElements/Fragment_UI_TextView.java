/*
 * Shows HTML-formatted text as a slide element. onCreateView inflates the layout, finds the
 * TextView and applies the parcelled properties: their text is parsed as HTML and their rotation
 * angle turns the view. setFragmentProperties must run after onCreateView, because it writes to
 * the TextView found there.
 */
package com.talvatra.LibAndroidFragments.activityViewer.slideUiElements;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvatra.libuifragments.R;

public class Fragment_UI_TextView extends Fragment_UI_Element_Ancestor {

	private UI_Element_TextView_Properties mTextViewProps;
	private TextView mTextView;

	public Fragment_UI_TextView() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View containerView = inflater.inflate(R.layout.view_text_view_layout, container, false);

		mTextView = (TextView) containerView.findViewById(R.id.textView1);

		UI_Element_TextView_Properties fragProps = getArguments().getParcelable(
				Fragment_UI_Element_Ancestor.bundleKey_elementProperties);

		if (fragProps != null)
			setFragmentProperties(fragProps);

		return containerView;
	}

	public UI_Element_TextView_Properties getGraphProps() {
		return mTextViewProps;
	}

	@Override
	public void setFragmentProperties(
			Fragment_UI_Element_Ancestor.UI_Element_Properties textFragmentProps) {
		// Null or any other properties subtype throws ClassCastException and leaves the previous
		// properties in place.
		if (!(textFragmentProps instanceof UI_Element_TextView_Properties))
			throw new ClassCastException(
					"properties must be of type UI_Element_TextView_Properties");

		mTextViewProps = (UI_Element_TextView_Properties) textFragmentProps;

		setFragmentAccordingToProps();
	}

	private void setFragmentAccordingToProps() {

		// Html.fromHtml turns HTML tags into styled spans, so the text is shown formatted rather
		// than as raw markup.
		mTextView.setText(Html.fromHtml(mTextViewProps.getText()));
		
		// Applied on every properties change, so the view always matches the stored angle.
		rotateView(mTextView, mTextViewProps.getRotationAngle());

	}

	public static class UI_Element_TextView_Properties extends
			Fragment_UI_Element_Ancestor.UI_Element_Properties implements Parcelable {

		private String text;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

	}

}
