/*
 * Defines four connection states as plain constants, with no fields or methods.
 */
package com.talvatra.lab_mate;

public enum EnumConnectionType {
    eConnectedWithNone,
    eConnectedWithBlueTooth,
    eConnectedWithBle,
    eConnectedWithUsb
}
