/*
 * Immutable, serializable description of one display view of a sensor: its name, units,
 * calibration type, value range, view number and index, and whether its data is filtered. Every
 * field is set once by the package-private constructor, so instances are built inside this package
 * and only read through the getters.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;

public class SensorViewParameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Together with DEFAULT_MAX_VALUE this spans the whole finite float range, so no finite value
     * falls outside these defaults.
     */
    public static final float DEFAULT_MIN_VALUE = - Float.MAX_VALUE;

    public static final float DEFAULT_MAX_VALUE = Float.MAX_VALUE;

    public String getName()
    {
        return m_ViewName;
    }

    public EnumCalibrationType getCalibrationType()
    {
        return mCalibrationType;
    }

    public float getMinimum()
    {
        return m_Minimum;
    }

    public float getMaximum()
    {
        return m_Maximum;
    }

    public int getViewNumber()
    {
        // A negative view number falls back to the view index, widened to int; e.g. number -1 with
        // index 3 gives 3, while number 0 gives 0.
        return m_ViewNumber > -1 ? m_ViewNumber : m_ViewIndex;
    }

    public String getMeasuredUnitsName()
    {
        return m_MeasuredUnitsName;
    }

    public short getViewIndex()
    {
        return m_ViewIndex;
    }

    boolean shouldFilterView()
    {
        return m_shouldFilter;
    }

    private final float m_Minimum;
    private final float m_Maximum;
    private final int m_ViewNumber;
    private final short m_ViewIndex;
    private final String m_ViewName;
    private final String m_MeasuredUnitsName;
    private final boolean m_shouldFilter;
    private final EnumCalibrationType mCalibrationType;

    SensorViewParameters(String ViewName, short viewIndex,
                         String measuredUnitsName,
                         EnumCalibrationType calibrationType,
            float minimum, float maximum, int ViewNumber,
                         boolean Filter)
    {
        m_ViewName = ViewName;
        m_MeasuredUnitsName = measuredUnitsName;
        mCalibrationType = calibrationType;
        m_Minimum = minimum;
        m_Maximum = maximum;
        m_ViewNumber = ViewNumber;
        m_shouldFilter = Filter;
        m_ViewIndex = viewIndex;
    }
}
