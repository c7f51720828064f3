/*
 * Holds x-axis display settings; the constructor sets the value range and defaults for scale, unit
 * prefix, notation and line style.
 */
package fourier.milab;

public class CXAxisSettings {
	int PlotColor;
	short PlotLineWeight;
	short DecimalPlaces = 2;
	long PlotLineStyle;

	public boolean LogScale;
	short PlotUnitPrefix;
	public boolean Scientific;
	
	float minVal;
	float maxVal;
	
	/**
	 * The int bounds are stored as floats; DecimalPlaces keeps its default of 2.
	 */
	public CXAxisSettings(int min, int max){
		minVal = min;
		maxVal = max;
		LogScale = false;
		PlotUnitPrefix = 3;
		Scientific = false;
		PlotLineStyle = 0;
	}
}
