/*
 * Holds one row of the meter settings list: the sensor name and unit that form its label, one icon
 * resource id for each of four meter types, and the row background color.
 */
package fourier.milab;

public class CMeterSetting
{
	public String sensorName;
	public String unitName;
	public int analogIcon;
	public int barIcon;
	public int digitalIcon;
	public int squareIcon;
	public int backgroundColor;
	
	public CMeterSetting(String _sensorName,String _unitName, int _analogIcon, int _barIcon, int _digitalIcon, int _squareIcon, int _backgroundColor)
	{
		sensorName = _sensorName;
		unitName = _unitName;
		analogIcon = _analogIcon;
		barIcon = _barIcon;
		digitalIcon = _digitalIcon;
		squareIcon = _squareIcon;
		backgroundColor = _backgroundColor;
	}

}
