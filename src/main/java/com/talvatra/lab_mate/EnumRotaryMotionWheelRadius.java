/*
 * Ties each wheel constant to a fixed radius value, 6, 15 or 25, which getVal returns as a float.
 */
package com.talvatra.lab_mate;

public enum EnumRotaryMotionWheelRadius {

    eSmallWheel(6),
    eMediumWheel(15),
    eBigWheel(25);

    private final float mWheelRadius;

    EnumRotaryMotionWheelRadius(float wheelRadius)
    {
        mWheelRadius = wheelRadius;
    }

    public float getVal() { return mWheelRadius; }
}
