/*
 * Defines five result states as plain constants, with ok declared last.
 */
package com.talvatra.lab_mate;

public enum EnumSensorResult {
    notEnoughSamples,
    checkSize,
    notEnoughPeaks,
    valueIsNotReachedTheMinRequirment,
    ok
}
