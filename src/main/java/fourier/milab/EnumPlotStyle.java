/*
 * Lists the three ways a plot can be drawn: line, dotted line or dots.
 */
package fourier.milab;

enum EnumPlotStyle {
	eLine,
	eDottedLine,
	eDots
}
