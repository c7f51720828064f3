/*
 * Six experiment-state callbacks; Fragment_UI_LineGraph maps the withMe pair to button swaps and
 * the rest to enabling play.
 */
package com.talvatra.LibAndroidFragments.slideUiElements.graph;

public interface IExperimentStates {
    void experimentStarted_withMe();
    void experimentStarted_withoutMe();
    void experimentEnded_withMe();
    void experimentEnded_withoutMe();
    void experimentSettingSensorRangeStarted();
    void experimentSettingSensorRangeEnded();
}
