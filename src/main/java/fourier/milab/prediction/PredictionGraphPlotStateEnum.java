/*
 * Plot states held by PredictionGraphPlot, which starts at NONE.
 */
package fourier.milab.prediction;

public enum PredictionGraphPlotStateEnum{
	NONE,
	ADD,
	DELETE;
}
