package fourier.milab.prediction;

public enum PredictionGraphViewStateEnum
{
	// By default the graph view is invisible
	INVISIBLE,
	/**
	 * Shown, and the selected plot can be drawn by touch.
	 */
	VISIBLE,
	
	// The graph is shown but not editable
	VISIBLE_READ_ONLY
}
