/*
 * Mutable pairing of a plot name with its index. The constructor first sets the index to -1, then
 * overwrites it with the given value.
 */
package fourier.milab;

public class PlotNameAndIndex 
{
	private String m_PlotName;
	private int m_PlotIndex;
	
	public PlotNameAndIndex(String plotName,int plotIndex)
	{
		m_PlotIndex=-1;
		setPlotName(plotName);
		setPlotIndex(plotIndex);
	}

	public String getPlotName() {
		return m_PlotName;
	}

	public void setPlotName(String plotName) {
		this.m_PlotName = plotName;
	}

	public int getPlotIndex() {
		return m_PlotIndex;
	}

	public void setPlotIndex(int plotIndex) {
		this.m_PlotIndex = plotIndex;
	}
}
