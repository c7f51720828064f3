/*
 * Two fixed wheel radii, 31.8 and 23.8, each read as a float through getVal.
 */
package com.talvatra.lab_mate;

public enum EnumSmartPulleyWheelRadius {
 eBigWheel(31.8F),

 eSmallWheel(23.8F);

    private final float mWheelRadius;

    EnumSmartPulleyWheelRadius(float val) {
        mWheelRadius = val;
    }

    public float getVal() {
        return mWheelRadius;
    }
}
