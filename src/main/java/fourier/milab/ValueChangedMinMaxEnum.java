/*
 * Four outcomes for whether a value affected a minimum, a maximum, both, or neither.
 */
package fourier.milab;

enum ValueChangedMinMaxEnum
{
	ValueDidntInfluence,
	ValueInfluencedMin,
	ValueInfluencedMax,
	ValueInfluencedMinMax
}
