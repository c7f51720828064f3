/*
 * Builds and drives a bar-graph fragment in which each configured bar gets a column section
 * holding an optional touch-adjustable prediction bar, stacked play/stop buttons and a result bar
 * filled from sensor data. Properties arrive as the "properties" argument or through
 * setFragmentProperties, and sections are built only after the graph view first gets non-zero
 * bounds, because every bar width and margin is derived from its pixel width. Views are found
 * again by small integer ids computed from a 1-based measurement id, and clicks map those ids back
 * to a bar index that is reported to a BarGraphEvents listener. The container then calls the
 * experimentStarted/experimentEnded methods, which toggle the buttons and, at the end, read sensor
 * data into the active bar. The y-scale and axis-title views report tick spacing and size changes
 * through a Handler, which passes them on to the graph and scale views.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvatra.LibAndroidFragments.activityViewer.slideUiElements.Fragment_UI_Element_Ancestor;
import com.talvatra.libuifragments.R;
import com.albeBex.SensorData;
import com.albeBex.SensorDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * State shared across methods: activeBarIndex is set by a play click and read when the experiment
 * starts or ends; isExpRunning chooses between the live value and a summarized value;
 * measurementId counts built sections, with zero meaning nothing is built yet.
 */
public class Fragment_UI_BarGraph extends Fragment_UI_Element_Ancestor implements View.OnClickListener,IExperimentStates {
	private static String TAG = Fragment_UI_BarGraph.class.toString();
	
	//==============================================================================
	// Constants
	//==============================================================================
	private static final int MSG_Y_SCALE_TICK_PARAMS_CHANGED = 0;
	/**
	 * This and the code above are the message codes the y-scale view and the axis-title view send
	 * through mFragmentHandler; FragmentHandler.handleMessage switches on them.
	 */
	private static final int MSG_VIEW_SIZE_CHANGED = 1;
	/**
	 * Added to each RGB channel of a bar color, capped at 255, to derive its prediction color in
	 * getExpectedPredictionBarColor.
	 */
	private static final int PREDICTION_BRIGHTNESS_DELTA = 64;
	/**
	 * Upper limit on sections; setMeasurementsAndPrediction halves it to 3 when prediction bars
	 * are included, since each section then holds two bars side by side.
	 */
	private final static int MAX_BARS_ON_GRAPH=6;
	/**
	 * Initial level of each new prediction bar; result bars start at 0 instead.
	 */
	private static int BAR_INITIAL_SIZE = 10;

	/**
	 * Section layouts get this value plus the 1-based measurement id, e.g. 1001 for the first,
	 * which keeps them apart from the button and frame ids (3m-2 up to 3m+1, at most 19 for six
	 * sections).
	 */
	private static int EXPERIMENT_SECTION_START_ID = 1000;
	/**
	 * Pixel gap between a section's prediction bar and its result bar, used in the margin
	 * arithmetic in addExperiment.
	 */
	private static int SPACE_BETWEEN_COUPLED_BARS = 15;
	private enum actionBtnState {PLAY, STOP};

	/**
	 * Implemented by the container; onClick calls it after a play or stop click, with
	 * activeBarIndex already updated for play.
	 */
	public interface BarGraphEvents {
		// all other actions controlled by buttons in each section 
		void BarGraphEvents_OnRunClicked(Fragment_UI_BarGraph fragment);
		void BarGraphEvents_OnStopClicked(Fragment_UI_BarGraph fragment);
	}
	//==============================================================================
	// Members
	//==============================================================================
	private LinearLayout linearLayoutExperimentsSection;
	/**
	 * linearLayoutExperimentsSection holds one inflated section layout per measurement (title and
	 * action row); this layout holds the matching bar columns, appended in the same order by
	 * addExperiment.
	 */
	private LinearLayout linearLayoutGraphColumns;

	private BarGraphView barGraphView;
	private View_yScale view_yScale;
	private BarGraphEvents mListener;
	private View_VerticalText textViewAxisTitle;

	private TextView textViewGraphTitle;
	private View containerView;

	/**
	 * True between experimentStarted_* and experimentEnded_*; updateBarLevel shows the latest
	 * sample while true and the bar's calculation-mode result otherwise.
	 */
	private boolean isExpRunning = false;
	/**
	 * The handler keeps only a weak reference to the fragment, so messages queued on it do not
	 * keep the fragment reachable.
	 */
	private final  FragmentHandler mFragmentHandler =new FragmentHandler(this);
    /**
     * 0-based index of the bar whose play button was last clicked.
     */
    private int activeBarIndex;
	// experiment data used to handle multiple measurements within one experiment.
	private int measurementId;
	/**
	 * Number of sections to build, clamped by setMeasurementsAndPrediction; addExperiment divides
	 * the graph width by it, so it must be non-zero when sections are built. measurementId is the
	 * 1-based id of the newest built section.
	 */
	private int measurementsCount;
	private boolean isPredictionIncluded;

	private UI_Element_BarGraph_Properties barGraphProps;
	/**
	 * Pixel width of every bar and button, set to 10% of the graph view width when sections are
	 * built.
	 */
	private int barsWidth;

	private int barsPadding;
	/**
	 * Ensures the layout listener builds sections only once; after that, setFragmentProperties
	 * does any rebuilding.
	 */
	private boolean isBarGraphViewCreated=false;

	//==============================================================================
	// overrides
	//==============================================================================
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Bundle.getParcelable yields null when the key is absent, in which case
		// setBarViewAccordingToProps builds nothing.
		barGraphProps = getArguments().getParcelable("properties");
		containerView = inflater.inflate(R.layout.view_bar_graph_layout, container, false);

		View_yScale view_yScale = (View_yScale)containerView.findViewById(R.id.view_left_y_scale);
		// The y-scale view sends tick parameters back through the handler under this message code.
		view_yScale.setEventHandler(mFragmentHandler, MSG_Y_SCALE_TICK_PARAMS_CHANGED);
		this.view_yScale = view_yScale;

		this.textViewGraphTitle = (TextView)containerView.findViewById(R.id.textViewGraphTitle);
		this.textViewAxisTitle= (View_VerticalText)containerView.findViewById(R.id.textView_left_y_Axis_Title);
		// The axis title reports its size changes, which FragmentHandler turns into the y-scale's
		// top and bottom padding.
		this.textViewAxisTitle.setEventHandler(mFragmentHandler, MSG_VIEW_SIZE_CHANGED);
		this.linearLayoutExperimentsSection = (LinearLayout)containerView.findViewById(R.id.linearLayoutExperimentsSection);
		this.linearLayoutGraphColumns = (LinearLayout)containerView.findViewById(R.id.linearLayoutGraphColumns);
		this.barGraphView = (BarGraphView) containerView.findViewById(R.id.barGraphView);
		// build the bars once the graph view has its size
		this.barGraphView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// All-zero bounds mean the view has not been laid out yet; its width would then be
				// 0, making every computed bar width and margin 0 too.
				if (left != 0 || top != 0 || right != 0
						|| bottom != 0) {
					if(!isBarGraphViewCreated){
						isBarGraphViewCreated=true;
						// getGraphProps is read at layout time, so properties stored by
						// setFragmentProperties before layout are the ones built.
						setBarViewAccordingToProps(getGraphProps());
					}
				}
			}
		});
		
		return containerView;
	}

	@Override
	public void onClick(View v) {
		int buttonId= v.getId();
		// Ids per 1-based measurement m are 3m-2 prediction, 3m-1 play, 3m stop; e.g. for m=2 the
		// ids 4, 5 and 6 all map to bar index 1. A remainder of 1 is a prediction button, which
		// matches neither branch below and does nothing.
		int barIndex=getBarIndexFromButtonId(buttonId);
		// check if id is "stop" button
		if (buttonId%3 == 0){
			// Stop swaps the frame back to an enabled play button before the listener is told;
			// play does no swapping here.
			setActionBtnState(barIndex, actionBtnState.PLAY, true);

			if (this.mListener !=null)
				this.mListener.BarGraphEvents_OnStopClicked(this);
		}
		// check id is "play" button
		else if (buttonId%3 == 2){
			// The play click only records which bar to run; button states change once the
			// container calls experimentStarted_withMe.
			activeBarIndex=barIndex;
			if (this.mListener!=null)
				this.mListener.BarGraphEvents_OnRunClicked(this);
		}
	}

	@Override
	public void setFragmentProperties( UI_Element_Properties barGraphFragmentProps) {
		// Only bar graph properties are accepted. The view is rebuilt, its old sections cleared
		// first, only if it has already been laid out.
		if (barGraphFragmentProps instanceof UI_Element_BarGraph_Properties){
			barGraphProps=(UI_Element_BarGraph_Properties) barGraphFragmentProps;
			if (isBarGraphViewCreated) {
				// Clearing resets measurementId to 0, which setBarViewAccordingToProps requires
				// before it builds anything.
				clearGraphElements();
				setBarViewAccordingToProps(barGraphProps);
			}
		}
		else
			throw new ClassCastException("properties must be of type UI_Element_BarGraph_Properties");


	}

	//============================================================================
	// Interface with container fragment
	//============================================================================
	public void experimentStarted_withMe() {
		// Every play button is disabled first, then the active section swaps to its stop button,
		// shown enabled, so that stop button is the only enabled play/stop control.
		isExpRunning =true;
		enableAllPlayButtons(false);
		// set correct state for run button
		setActionBtnState(getActiveBarIndex(), actionBtnState.STOP, true);

	}

	public void experimentStarted_withoutMe() {
		// Another element is running the experiment: play buttons here are disabled, but no stop
		// button is shown.
		isExpRunning =true;
		enableAllPlayButtons(false);
	}

	public void experimentEnded_withMe() {
		// isExpRunning is cleared before updateBars so updateBarLevel applies the bar's
		// calculation mode instead of taking the latest value.
		isExpRunning =false;
		updateBars();
		// The active section returns to an enabled play button, then every play button is
		// re-enabled.
		setActionBtnState(getActiveBarIndex(), actionBtnState.PLAY, true);
		enableAllPlayButtons(true);
	}

	public void experimentEnded_withoutMe(){
		isExpRunning =false;
		enableAllPlayButtons(true);
	}

	@Override
	public void experimentSettingSensorRangeStarted() {
		// Play buttons stay disabled while a sensor range is being set, until
		// experimentSettingSensorRangeEnded.
		enableAllPlayButtons(false);
	}

	@Override
	public void experimentSettingSensorRangeEnded() {
		enableAllPlayButtons(true);
	}

	public void setBarGraphEventsListener(Object ContainerFragment){
		// Throws ClassCastException if the object does not implement BarGraphEvents; until this is
		// called, clicks reach no listener.
		mListener=(BarGraphEvents)ContainerFragment;
	}

	public int getActiveBarIndex() {
		return activeBarIndex;
	}
	
	public UI_Element_BarGraph_Properties getGraphProps() {
		return barGraphProps;
	}
	//============================================================================
	// Set Graph configuration properties
	//============================================================================
	public void  setGraphTitle(CharSequence graphTitle){	
		if (textViewGraphTitle != null)
			textViewGraphTitle.setText(graphTitle);
	}

	public void  setGraphYAxisTitle(String yAxisTitle){	
		if (textViewAxisTitle != null)
			textViewAxisTitle.setText(yAxisTitle);
	}

	public void setGraphYAxisBgColor(int yAxisBgColor) {
		if (textViewAxisTitle != null)
			textViewAxisTitle.setBackgroundColor(yAxisBgColor);
		
	}

	public void setGraphYAxisTextColor(int yAxisTextColor) {
		if (textViewAxisTitle != null)
			textViewAxisTitle.setTextColor(yAxisTextColor);
		
	}
	
	public void	setyAxisGraphLines(int paddedFirstTickDelta, double deltaBetweenLines){
		if (barGraphView != null){
			// Called from FragmentHandler; postInvalidate schedules a redraw and may be called off
			// the UI thread.
			barGraphView.setyAxisGraphLines(paddedFirstTickDelta, deltaBetweenLines);
			barGraphView.postInvalidate();
		}
	}

	//============================================================================
	// Measurement and bar layout properties
	//============================================================================

	public void setMeasurementsAndPrediction(int measurementsCount, boolean isPredictionIncluded) {
		// The count is clamped to MAX_BARS_ON_GRAPH, or to 3 when prediction bars are included:
		// e.g. 5 requested bars with prediction give 3 sections, 8 without give 6, and 0 stays 0.
		this.isPredictionIncluded=isPredictionIncluded;
		// if prediction enabled limit max measurements to fit layout.
		this.measurementsCount = Math.min(isPredictionIncluded?
				MAX_BARS_ON_GRAPH/2: MAX_BARS_ON_GRAPH, measurementsCount);
	}
	public boolean getIsPredictionIncluded() {
		return isPredictionIncluded;
	}
	public int getBarsPadding() {
		return barsPadding;
	}

	public void setBarsPadding(int barsPadding) {
		this.barsPadding = barsPadding;
	}
	public int getBarsWidth() {
		return barsWidth;
	}

	public void setBarsWidth(int barsWidth) {
		this.barsWidth = barsWidth;
	}
	
	//=======================================================================
	// getters and setter for experiment components (bars, etc.)
	//=======================================================================
	public void  addExperiment(Context context,UI_Element_BarGraph_Properties.Bar experimentData){		

		// Builds one section and appends its prediction bar (if included) and result bar to
		// linearLayoutGraphColumns, so sections and columns stay in the same order. barGraphView
		// must already be laid out, since its width sets every size below.
		LinearLayout graphMeasurementDataLayout;
		boolean withPredictionButton = true;
		// Incremented first, so the first section gets measurement id 1 and all of its view ids
		// derive from that.
		this.measurementId++;

		graphMeasurementDataLayout  =  (LinearLayout)View.inflate(getActivity(), R.layout.measurement_layout, null);

		graphMeasurementDataLayout.setId(EXPERIMENT_SECTION_START_ID+measurementId);

		// width of each measurement section, based on the graph width and the measurement count
		float experimentWidth = barGraphView.getWidth()/measurementsCount;

		// Bar titles default to the empty string, which takes the hidden-title branch.
		if (experimentData.getBarTitleText().length() == 0){
			// hide the title when there is no text
			((TextView)graphMeasurementDataLayout.findViewById(R.id.textViewMeasureTitle)).setVisibility(View.GONE);
		}
		else{
			((TextView)graphMeasurementDataLayout.findViewById(R.id.textViewMeasureTitle)).setText(experimentData.getBarTitleText());
		}

		// Both operands of the width division above are int, so it truncates before the float
		// conversion, e.g. 1000 px over 3 sections gives 333.
		graphMeasurementDataLayout.setLayoutParams(new ViewGroup.LayoutParams(
				(int)experimentWidth, 
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The prediction button and the play/stop frame go into this row of the section; the bars
		// go into linearLayoutGraphColumns.
		LinearLayout linearLayoutActions = (LinearLayout) graphMeasurementDataLayout.findViewById(R.id.linearLayoutActions);

		// =========================================================================================================
		// Create Buttons and Drawables for elements (prediction bar | start/stop Measurement | measurement bar)
		//		- (draw prediction bar only in case of prediction is set)
		//		- (in case of withPredictionButton set to false - no prediction button created, start/stop buttons are
		//		   centered)
		// =========================================================================================================
		LinearLayout.LayoutParams lpPrediction = new LinearLayout.LayoutParams(getBarsWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		// lpPrediction is shared by the prediction button and the prediction bar, and lpResult by
		// the play/stop frame and the result bar, so each button gets the same width and margins
		// as its bar.
		LinearLayout.LayoutParams lpResult = new LinearLayout.LayoutParams(getBarsWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams lpSingleButton = new LinearLayout.LayoutParams(getBarsWidth(), ViewGroup.LayoutParams.MATCH_PARENT);

		// in case of prediction we'll need to locate result | buttons to left center of measurement section
		if (getIsPredictionIncluded()){
			// The prediction button and the prediction bar both get id 3m-2; they sit in different
			// parent layouts, so lookups through linearLayoutGraphColumns reach the bar.
			int predictButtonId= getPredictionBtnId(measurementId);
			// With experimentWidth 333 and barsWidth 100 the left margin is (333-15)/2-100 = 59;
			// then prediction 100, gap 15, result 100 and the result's right margin 59 add up to
			// 333, centering the pair.
			lpPrediction.leftMargin= (int)(( experimentWidth -SPACE_BETWEEN_COUPLED_BARS)/2- getBarsWidth());
			lpPrediction.rightMargin = SPACE_BETWEEN_COUPLED_BARS;

			// only if withPredictionButton is true we create prediction button.. otherwise - no button
			if (withPredictionButton){
				ImageView imageViewPrediction = new ImageView(context);
				// A StateListDrawable uses the first entry that matches, so the disabled entry
				// must precede the enabled and default ones.
				StateListDrawable states = new StateListDrawable();
				// Disabled state
				states.addState(new int[] { -android.R.attr.state_enabled },
						getResources().getDrawable(R.drawable.ic_prediction_disabled));
				// Enabled state
				states.addState(new int[] { android.R.attr.state_enabled },
						getResources().getDrawable(R.drawable.ic_prediction_enabled));
				// Default state
				states.addState(new int[] {},
						getResources().getDrawable(R.drawable.ic_prediction_enabled));

				imageViewPrediction.setLayoutParams(lpPrediction);
				imageViewPrediction.setImageDrawable(states);
				imageViewPrediction.setId(predictButtonId);
				imageViewPrediction.setOnClickListener(this);
				linearLayoutActions.addView(imageViewPrediction);
			}
			else{
				lpSingleButton.leftMargin= (int)(( experimentWidth - getBarsWidth())/2);
				lpSingleButton.rightMargin= lpResult.leftMargin;
			}

			// prediction bar
			BarGraphColumnView bar = new BarGraphColumnView(context);
			bar.setLayoutParams(lpPrediction);
			bar.setBarMinMaxBounds(experimentData.getBarMinHeight(),experimentData.getBarMaxHeight());
			bar.setBarPadding(getBarsPadding());
			// Touch is enabled only on prediction bars; getPredictionValue later reads their level
			// back.
			bar.setTouchEnabled(true);
			bar.setFillColor(experimentData.getPredictionBarColor());
			bar.setId(predictButtonId);
			bar.setBarLevel(BAR_INITIAL_SIZE);
			linearLayoutGraphColumns.addView(bar);

			// The result bar follows the gap with no left margin and a right margin equal to the
			// prediction's left margin, mirroring it.
			lpResult.rightMargin=lpPrediction.leftMargin;
			lpResult.leftMargin=0;
		}
		else{
			// Without prediction the result bar is centered, e.g. (333-100)/2 = 116 px on each
			// side.
			lpResult.leftMargin= (int)(( experimentWidth - getBarsWidth())/2);
			lpResult.rightMargin= lpResult.leftMargin;
		}

		FrameLayout playStopBtnsFrame = new FrameLayout(context);
		// The frame holding play and stop gets id 3m+1, which setActionBtnState and
		// setActionBtnEnable look up.
		playStopBtnsFrame.setId(getPlayStopFrameId(measurementId));

		// with a prediction button the Play Stop buttons share the result bar layout
		if (withPredictionButton){
			// The frame reuses lpResult, so the play/stop buttons get the result bar's width and
			// margins.
			lpSingleButton=lpResult;
		}
		playStopBtnsFrame.setLayoutParams(lpSingleButton);

		// start measure - play button
		ImageView imageViewStartMeasure = new ImageView(context);
		// Pressed and selected share the pressed image; the disabled entry comes first, so a
		// disabled button never shows the pressed image.
		StateListDrawable states = new StateListDrawable();
		// Disabled state
		states.addState(new int[] { -android.R.attr.state_enabled },
				getResources().getDrawable(R.drawable.btn_start_exp_dissabled));
		states.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.btn_start_exp_pressed));
		states.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(R.drawable.btn_start_exp_pressed));
		states.addState(new int[] { android.R.attr.state_enabled },
				getResources().getDrawable(R.drawable.btn_start_exp_normal));
		// Default state
		states.addState(new int[] {},
				getResources().getDrawable(R.drawable.btn_start_exp_normal));

		imageViewStartMeasure.setImageDrawable(states);

		int playButtonId=getMeasurePlayBtnId(measurementId);
		imageViewStartMeasure.setId(playButtonId);
		imageViewStartMeasure.setOnClickListener(this);
		playStopBtnsFrame.addView(imageViewStartMeasure);


		// stop measure - stop button
		ImageView imageViewStopMeasure = new ImageView(context);
		StateListDrawable states1 = new StateListDrawable();
		// Disabled state
		states1.addState(new int[] { -android.R.attr.state_enabled },
				getResources().getDrawable(R.drawable.btn_stop_exp_dissabled));
		states1.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.btn_stop_exp_pressed));
		states1.addState(new int[] { android.R.attr.state_selected },
				getResources().getDrawable(R.drawable.btn_stop_exp_pressed));
		states1.addState(new int[] { android.R.attr.state_enabled },
				getResources().getDrawable(R.drawable.btn_stop_exp_normal));
		// Default state
		states1.addState(new int[] {},
				getResources().getDrawable(R.drawable.btn_stop_exp_normal));
		imageViewStopMeasure.setImageDrawable(states1);
		int stopButtonId=getMeasureStopBtnId(measurementId);
		imageViewStopMeasure.setId(stopButtonId);
		imageViewStopMeasure.setOnClickListener(this);
		// Stop starts invisible, stacked with play in the same FrameLayout; setActionBtnState
		// swaps which of the two is visible.
		imageViewStopMeasure.setVisibility(View.INVISIBLE);
		playStopBtnsFrame.addView(imageViewStopMeasure);

		linearLayoutActions.addView( playStopBtnsFrame);

		// =========================================================================================================
		// create bar corresponding to measurement
		// =========================================================================================================
		BarGraphColumnView bar = new BarGraphColumnView(context);
		bar.setLayoutParams(lpResult);
		bar.setBarPadding(getBarsPadding());
		bar.setBarMinMaxBounds(experimentData.getBarMinHeight(),experimentData.getBarMaxHeight());
		bar.setTouchEnabled(false);
		bar.setFillColor(experimentData.getBarColor());
		// The result bar takes the play id 3m-1, which setMeasureBarLevel uses to find it in
		// linearLayoutGraphColumns.
		bar.setId(playButtonId);
		// Result bars stay empty until updateBarLevel sets them from sensor data.
		bar.setBarLevel(0f);
		linearLayoutGraphColumns.addView(bar);

		linearLayoutExperimentsSection.addView(graphMeasurementDataLayout);
	}

	public void setMeasureBarLevel(int barIndex, float barLevel) {
		// barIndex is 0-based while measurement ids start at 1, hence the +1; a bar that was never
		// built is skipped by the null check.
		int measureId= barIndex+1;

		BarGraphColumnView measuredBar = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getMeasurePlayBtnId(measureId));
		if (measuredBar!=null) 
			measuredBar.setBarLevel(barLevel);
	}

	public void setPredictionBarLevel(int barIndex, float barLevel) {
		int measureId= barIndex+1;

		BarGraphColumnView predictionBar = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getPredictionBtnId(measureId));
		if (predictionBar!=null) 
			predictionBar.setBarLevel(barLevel);

	}

	public void setPredictionBarTouchEnabled(int barIndex, boolean isEnabled) {
		int measureId= barIndex+1;

		BarGraphColumnView predictionBar = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getPredictionBtnId(measureId));
		if (predictionBar!=null) 
			predictionBar.setTouchEnabled(isEnabled);
	}

	public float getPredictionValue(int barIndex) {
		int measureId= barIndex+1;

		BarGraphColumnView predictionBar = (BarGraphColumnView) linearLayoutGraphColumns.findViewById(getPredictionBtnId(measureId));
		// -1 is returned when no prediction bar exists for the index, e.g. when predictions are
		// off or the index is past the built sections.
		if (predictionBar!=null) 
			return predictionBar.getBarLevel();
		else
			return -1f;
	}

	public void clearGraphElements() {
		// Removing every view and zeroing both counters lets setBarViewAccordingToProps build
		// again; it recomputes measurementsCount.
		linearLayoutGraphColumns.removeAllViews();
		linearLayoutExperimentsSection.removeAllViews();

		measurementsCount=0;
		measurementId=0;
	}


	/**
	 * Shows either the play or the stop button of one section, hides the other, and sets the
	 * enabled flag of the shown one; nothing happens if that section isn't built.
	 */
	public void setActionBtnState(int barIndex, actionBtnState btnState, boolean isEnabled) {
		int measureId= barIndex+1;
		int btnStopId = getMeasureStopBtnId(measureId);
		int btnPlayId = getMeasurePlayBtnId(measureId);

		LinearLayout graphMeasurementDataLayout = (LinearLayout) linearLayoutExperimentsSection.
				findViewById(EXPERIMENT_SECTION_START_ID+measureId);
		if (graphMeasurementDataLayout!=null){
			LinearLayout linearLayoutActions = (LinearLayout) graphMeasurementDataLayout.findViewById(R.id.linearLayoutActions);
			FrameLayout playStopBtnsFrame = (FrameLayout) linearLayoutActions.findViewById(getPlayStopFrameId(measureId));
			switch (btnState) {
			case PLAY:
				playStopBtnsFrame.findViewById(btnStopId).setVisibility(View.INVISIBLE);
				playStopBtnsFrame.findViewById(btnPlayId).setVisibility(View.VISIBLE);
				playStopBtnsFrame.findViewById(btnPlayId).setEnabled(isEnabled);
				break;
			case STOP:
				playStopBtnsFrame.findViewById(btnPlayId).setVisibility(View.INVISIBLE);
				playStopBtnsFrame.findViewById(btnStopId).setVisibility(View.VISIBLE);
				playStopBtnsFrame.findViewById(btnStopId).setEnabled(isEnabled);
				break;
			}
		}
	}
	/**
	 * Only the enabled flag changes, not visibility, so enableAllPlayButtons can disable a hidden
	 * play button without showing it.
	 */
	public void setActionBtnEnable(int barIndex, actionBtnState btnState, boolean isEnabled) {
		int measureId= barIndex+1;
		int buttonId=0;
		LinearLayout graphMeasurementDataLayout = (LinearLayout) linearLayoutExperimentsSection.
				findViewById(EXPERIMENT_SECTION_START_ID+measureId);
		if (graphMeasurementDataLayout!=null){
			LinearLayout linearLayoutActions = (LinearLayout) graphMeasurementDataLayout.findViewById(R.id.linearLayoutActions);
			FrameLayout playStopBtnsFrame = (FrameLayout) linearLayoutActions.findViewById(getPlayStopFrameId(measureId));
			switch (btnState) {
			case PLAY:
				buttonId = getMeasurePlayBtnId(measureId);
				break;
			case STOP:
				buttonId = getMeasureStopBtnId(measureId);
				break;
			}
			if (buttonId!=0) 
				playStopBtnsFrame.findViewById(buttonId).setEnabled(isEnabled);
		}
	}


	public void updateBars() {
		// calculate bar position and set to bar.		
		UI_Element_BarGraph_Properties barProps = getGraphProps();
		// getBarAtIndex returns null for an index at or past the end, which updateBarLevel
		// ignores.
		UI_Element_BarGraph_Properties.Bar bar = barProps.getBarAtIndex(activeBarIndex);
		updateBarLevel(bar);
	}
	private void updateBarLevel(UI_Element_BarGraph_Properties.Bar bar){
		if (bar!=null){

			// The graph-wide y-scale range is used, not the Bar's own yScaleMin/yScaleMax; the
			// view height is passed as top and 0 as bottom.
			double minVal = this.getGraphProps().getYScaleMin();
			double maxVal = this.getGraphProps().getYScaleMax();
			final int viewTop = barGraphView.getHeight();
			final int viewBottom =0;

			int barLevel;
			
			// Data is looked up by the bar's dataKey, -1 unless setBar_dataKey changed it; with no
			// data the bar keeps its level and nothing is logged.
			SensorData sensorData = SensorDataManager.getInstance().getData(bar.getDataKey());
			if (sensorData != null){
				
				Float realY;
				// While running, the newest value is shown; afterwards calcMode picks highest,
				// lowest, average or, for lastSample, the newest.
				if (isExpRunning)
					realY = sensorData.getLatestDataValue();
				else{
					switch(bar.getCalcMode()){
					case HighestSample:
						// Find highest y
						realY = sensorData.getHighestDataValueY();
						break;
					case LowestSample:
						// Find lowest y
						realY = sensorData.getLowestDataValueY();
						break;		
					case Average:
						// calc average
						realY = sensorData.getAverageDataValue();
						break;
					default:
						// case lastSample:
						realY = sensorData.getLatestDataValue();
						break;
					}
				}
				
				if (realY != null){
					// RealYToPtY receives the value, the scale range and the view extents; its
					// result is cast to int and applied to the active bar.
					barLevel = (int)View_LineGraph.RealYToPtY(realY.floatValue(), minVal, maxVal, viewTop, viewBottom);
					setMeasureBarLevel(activeBarIndex, barLevel);
				}
				else
					Log.e(TAG, "updateBarLevel --> data value is null!");
					
			}
		}
	}
	public void enableAllPlayButtons(boolean isEnabled) {
		// Loops over every configured bar, not only the built sections; indices without a section
		// are skipped by setActionBtnEnable's null check, e.g. bars 3 and 4 when 5 bars were
		// clamped to 3 sections.
		for (int i=0;i<barGraphProps.getBarCount(); i++){
			setActionBtnEnable(i, actionBtnState.PLAY, isEnabled);
		}
	}

	//============================================================================
	// Private methods
	//============================================================================
	private void setYScaleMinMax(double yScaleMin, double yScaleMax){
		view_yScale.setScaleMinVal(yScaleMin);
		view_yScale.setScaleMaxVal(yScaleMax);
	}

	private int getBarIndexFromButtonId(int buttonId) {
		return this.getMeasurementIdFromButtonId(buttonId)-1;
	}

	private int getMeasurementIdFromButtonId(int buttonId) {
		// Integer division maps all three ids of measurement m back to m: e.g. 7, 8 and 9 each
		// give (id+2)/3 = 3.
		return (buttonId+2)/3;
	}

	private int getPredictionBtnId(int measurementId) {
		// Per measurement m the ids are 3m-2 prediction button and bar, 3m-1 play button and
		// result bar, 3m stop, and 3m+1 the play/stop frame; for m=1 that is 1, 2, 3 and 4.
		return measurementId*3-2;
	}

	private int getMeasurePlayBtnId(int measurementId) {
		return measurementId*3-1;
	}

	private int getMeasureStopBtnId(int measurementId) {
		return measurementId*3;
	}

	private int getPlayStopFrameId(int measurementId) {
		return measurementId*3+1;
	}

	private void setBarViewAccordingToProps(UI_Element_BarGraph_Properties barGraphProps){
		// Builds only when properties exist, hold at least one bar, and nothing is built yet
		// (measurementId 0); otherwise it returns silently.
		if ((barGraphProps!=null) &&
				(barGraphProps.barArray.size() != 0)&&
				(measurementId == 0)){
			this.setYScaleMinMax(barGraphProps.getYScaleMin(), barGraphProps.getYScaleMax());
			this.setGraphTitle(barGraphProps.getGraphTitleText());
			this.setGraphYAxisTitle(barGraphProps.getyAxisTitleText());
			this.setGraphYAxisBgColor(barGraphProps.getyAxisBgColor());
			
			this.measurementsCount=barGraphProps.getBarCount();
			// The first bar's hasPrediction decides for the whole graph, and the count is clamped,
			// so the loop below may build fewer sections than there are bars.
			this.setMeasurementsAndPrediction(this.measurementsCount,barGraphProps.getBarAtIndex(0).isHasPrediction());
			// Bars are 10% of the graph view width, e.g. 100 px on a 1000 px view.
			this.setBarsWidth((int)(barGraphView.getWidth() * 0.10));

			for (int i=0; i<this.measurementsCount;i++){
				this.addExperiment(getActivity(), barGraphProps.getBarAtIndex(i));
			}
		}
	}
	//============================================================================
	// FragmentHandler
	//============================================================================
	static class FragmentHandler extends Handler {

		/**
		 * A weak reference, so queued messages do not keep the fragment reachable.
		 */
		private final WeakReference<Fragment_UI_BarGraph> mFragment;

		public FragmentHandler(Fragment_UI_BarGraph fragment){
			mFragment =  new WeakReference<Fragment_UI_BarGraph>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_Y_SCALE_TICK_PARAMS_CHANGED:{
				// arg1 minus arg2 is passed on as the first argument of setyAxisGraphLines; obj
				// carries the spacing between lines as a Double.
				int nonPaddedFirstTickPos = msg.arg1 - msg.arg2;

				if (msg.obj != null) {
					mFragment.get().setyAxisGraphLines(nonPaddedFirstTickPos, (Double)msg.obj);
				}
				else{
					Log.d(TAG, "delta between lines are null!");
				}
				break;
			}
			case MSG_VIEW_SIZE_CHANGED:{
				// Only size changes of the axis title are handled; the check compares object
				// references.
				if (msg.obj == mFragment.get().textViewAxisTitle){
					int topPadding;
					int bottomPadding;
					float graphCanvasContainerHeight;

					topPadding = mFragment.get().textViewAxisTitle.getTop();
					// bottom padding is altered by visible bottom taking actual height of container from container rect
					graphCanvasContainerHeight = mFragment.get().getGraphProps().getBoundingRect_ContainerRelative().height();
					// Bottom padding is the container height from the properties' bounding rect
					// minus the title's bottom, e.g. 400 - 360 = 40.
					bottomPadding = (int)graphCanvasContainerHeight - mFragment.get().textViewAxisTitle.getBottom();

					mFragment.get().view_yScale.setScaleTopPadding(topPadding);
					mFragment.get().view_yScale.setScaleBottomPadding(bottomPadding);

					// Redraws the scale so the new paddings take effect.
					mFragment.get().view_yScale.invalidate();
				}
			}
			}
		}
	}
		//============================================================================
		// UI_Element_BarGraph_Properties class
		//============================================================================
		public static class UI_Element_BarGraph_Properties extends UI_Element_Properties implements Parcelable{
			/**
			 * Chooses how updateBarLevel summarizes sensor data once the experiment is no longer
			 * running.
			 */
			public enum enCalculationMode { lastSample,HighestSample, LowestSample, Average};
			private String graphTitleText = "";
			private String yAxisTitleText = "";
			/**
			 * Defaults: empty titles, black axis background, and a y-scale from 0 to 100.
			 */
			private int yAxisBgColor = Color.BLACK;
			private double yScaleMin=0.0;
			private double yScaleMax=100.0;
			private ExperimentProperties expProps;

			public static class Bar{
			

				private String barTitleText="";			
				private int barColor=Color.BLACK;
				private int barMaxHeight;
				private int barMinHeight=0;
				private boolean hasPrediction;
				private int predictionColor;
				/**
				 * -1 until setBar_dataKey assigns the key used to look up SensorData.
				 */
				private int dataKey = -1;
				private enCalculationMode calcMode=enCalculationMode.lastSample;
				private int sensorId; 
				private int sensorChannel; 
				private double yScaleMin; 
				private double yScaleMax;

				void setDataKey(int dataKey) {
					this.dataKey = dataKey;
				}

				private int getDataKey() {
					return dataKey;
				}

				public boolean isHasPrediction() {
					return hasPrediction;
				}

				public void setHasPrediction(boolean hasPrediction) {
					this.hasPrediction = hasPrediction;
				}

				public Bar() {
					super();
				}

				public String getBarTitleText() {
					return barTitleText;
				}

				public void setBarTitleText(String barTitleText) {
					this.barTitleText = barTitleText;
				}

				public int getBarColor() {
					return barColor;
				}

				/**
				 * setBarColor overwrites predictionColor, so a custom prediction color must be set
				 * after the bar color.
				 */
				public void setBarColor(int barColor) {
					this.barColor = barColor;

					// setting predictionColor calculated from barColor
					setPredictionColor(getExpectedPredictionBarColor(barColor));
				}
				
				private int getExpectedPredictionBarColor(int barColor){
					// Each channel is brightened by 64 and capped at 255, e.g. rgb(200, 100, 0)
					// becomes rgb(255, 164, 64); Color.rgb returns an opaque color, so any alpha
					// in barColor is dropped.
					int PredictionRed = Math.min(255, Color.red(barColor) + PREDICTION_BRIGHTNESS_DELTA);
					int PredictionGreen = Math.min(255, Color.green(barColor) + PREDICTION_BRIGHTNESS_DELTA);
					int PredictionBlue = Math.min(255, Color.blue(barColor) + PREDICTION_BRIGHTNESS_DELTA);

					return Color.rgb(PredictionRed, PredictionGreen, PredictionBlue);
				}

				public int getPredictionBarColor() {
					return predictionColor;
				}

				public void setPredictionColor(int predictionColor) {
					this.predictionColor = predictionColor;
				}

				public int getBarMaxHeight() {
					return barMaxHeight;
				}

				public void setBarMaxHeight(int barMaxHeight) {
					this.barMaxHeight = barMaxHeight;
				}

				public int getBarMinHeight() {
					return barMinHeight;
				}

				public void setBarMinHeight(int barMinHeight) {
					this.barMinHeight = barMinHeight;
				}

				public int getSensorId() {
					return sensorId;
				}

				public void setSensorId(int sensorId) {
					this.sensorId = sensorId;
				}

				public int getSensorChannel() {
					return sensorChannel;
				}

				public void setSensorChannel(int sensorChannel) {
					this.sensorChannel = sensorChannel;
				}

				public double getyScaleMin() {
					return yScaleMin;
				}

				public void setyScaleMin(double yScaleMin) {
					this.yScaleMin = yScaleMin;
				}

				public double getyScaleMax() {
					return yScaleMax;
				}

				public void setyScaleMax(double yScaleMax) {
					this.yScaleMax = yScaleMax;
				}

				public enCalculationMode getCalcMode() {
					return calcMode;
				}

				public void setCalcMode(enCalculationMode calcMode) {
					this.calcMode = calcMode;
				}
			}

			/**
			 * Index i here is bar index i in the fragment and is built as measurement i+1.
			 */
			private ArrayList<Bar> barArray;

			//==============================================================================================
			// UI_Element_BarGraph_Properties
			//==============================================================================================
			// constructor
			public UI_Element_BarGraph_Properties() {
				super();
				expProps = null;
				barArray = new ArrayList<UI_Element_BarGraph_Properties.Bar>();
			}

			public int describeContents() {
				return 0;
			}

			//==============================================================================================		
			// Properties handlers
			//==============================================================================================
			public int getBarCount(){
				return barArray.size();
			}

			public Bar getBarAtIndex(int index){
				// An index at or past the end yields null rather than an exception.
				return index < barArray.size() ? barArray.get(index) : null;
			}

			@SuppressWarnings("unused")
			public boolean setBar_dataKey(int barInd, int dataKey){
				boolean res = true;

				// Out-of-range indices return false instead of throwing.
				if((barInd < 0) || (barInd >= barArray.size()))
					res = false;
				else
					barArray.get(barInd).setDataKey(dataKey);				

				return res;
			}

			public double getYScaleMin() {
				return yScaleMin;
			}

			public void setYScaleMin(double yScaleMin) {
				this.yScaleMin = yScaleMin;
			}

			public double getYScaleMax() {
				return yScaleMax;
			}

			public void setYScaleMax(double yScaleMax) {
				this.yScaleMax = yScaleMax;
			}

			public void writeToParcel(Parcel pc, int arg1) {
			}

			public String getGraphTitleText() {
				return graphTitleText;
			}

			public void setGraphTitleText(String graph_headerText) {
				this.graphTitleText = graph_headerText;
			}

			public ExperimentProperties getExpProps() {
				// Returns a clone rather than the stored object, or null if none is set or cloning
				// throws.
				ExperimentProperties cloneProps=null;
				try {
					if (expProps != null)
						cloneProps= (ExperimentProperties) expProps.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				return cloneProps; 
			}

			public void setExpProps(ExperimentProperties expProps) {
				try {
					// Stores a clone; if cloning throws, the previous value stays.
					this.expProps = (ExperimentProperties) expProps.clone();
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}			
			}


			public void addBar(Bar bar) {
				barArray.add(bar);
			}

			public String getyAxisTitleText() {
				return yAxisTitleText;
			}

			public void setyAxisTitleText(String yAxisTitleText) {
				this.yAxisTitleText = yAxisTitleText;
			}

			public int getyAxisBgColor() {
				return yAxisBgColor;
			}

			public void setyAxisBgColor(int yAxisBgColor) {
				this.yAxisBgColor = yAxisBgColor;
			}


		}
	}
