/*
 * Pairs logger trigger modes with integer codes 0 to 2; getVal and ValueToEnum convert in both
 * directions and are visible only within the package.
 */
package com.talvatra.lab_mate;

public enum EnumTriggerMode {
    noTrigger(0/*0x00*/),
    triggerRising(1/*0x01*/),
    triggerFalling(2/*0x02*/);
    private final int m_loggerTriggerModeVal;

    EnumTriggerMode(int mode) {
        this.m_loggerTriggerModeVal = mode;
    }

    int getVal() {
        return m_loggerTriggerModeVal;
    }

    /**
     * Any code other than 1 or 2, including negative values, falls back to noTrigger, so unknown
     * values never throw.
     */
    static EnumTriggerMode ValueToEnum(int val) {
        switch (val) {
            case 1:
                return triggerRising;
            case 2:
                return triggerFalling;
            default:
                return noTrigger;
        }
    }
}
