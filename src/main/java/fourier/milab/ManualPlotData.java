/*
 * Holds a manually defined plot's enabled flag, title and units, fixed at construction, plus a
 * plot index that stays -1 until setPlotIndex assigns one.
 */
package fourier.milab;

class ManualPlotData
{
	private int m_PlotIndex = -1;
	
	private boolean m_IsEnabled;
	private String m_Title;
	private String m_Units;
	
	ManualPlotData(boolean isEnabled, String title, String units)
	{
		m_IsEnabled = isEnabled;
		m_Title = title;
		m_Units = units;
	}
	
	boolean getIsEnabled()
	{
		return m_IsEnabled;
	}
	
	String getTitle()
	{
		return m_Title;
	}
	
	String getUnits()
	{
		return m_Units;
	}

	public int getPlotIndex()
	{
		return m_PlotIndex;
	}

	public void setPlotIndex(int plotIndex)
	{
		m_PlotIndex = plotIndex;
	}
	
}
