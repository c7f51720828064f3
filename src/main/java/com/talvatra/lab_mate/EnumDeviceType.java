/*
 * Defines six device-type states as plain constants, with eNotSet declared first.
 */
package com.talvatra.lab_mate;

public enum EnumDeviceType {
    eNotSet,
    eNonEinstein,
    eEinstein1,
    eEinstein_2,
    eEinstein_T_2,
    eEinstein_T_3
}
