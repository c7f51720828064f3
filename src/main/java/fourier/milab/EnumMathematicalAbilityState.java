package fourier.milab;

/**
 * Every state except DataOK and UncheckedData gives a reason mathematical functions are off;
 * UncheckedData means not evaluated yet.
 */
public enum EnumMathematicalAbilityState
{
	// mathematical functions are disabled if experiment is running
	DisabledInRunningMode,

	// mathematical functions are disabled if the selected graph is not category of UniformGraph
	DisabledGraphNotSuppored,

	// mathematical functions are disabled if there are no plots
	DisabledNoPlots,

	// mathematical functions are disabled if there are plots but no cursors
	DisabledNoCursors,

	// enabled option can't be determined yet
	UncheckedData,

	// mathematical functions are disabled if chosen cursors data can't be multiplied
	// because repetitions amount is different in between the cursors 
	DisabledDataNotConsistentWithRepetitions,

	// mathematical functions are disabled if chosen cursors data can't be calculated because
	// there is no enought samples for all calculation
	DisabledNotEnoughData,

	// mathematical functions are disabled if there are only non-repetitions cursors and chosen 
	// one's samples amount are different
	DisabledDataNotConsistentWithoutRepetitions,

	// chosen data can be run by all calculations without error
	DataOK
};
