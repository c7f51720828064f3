/*
 * Operations a logger connection offers: sending commands, disconnecting, reporting info and
 * sample parameters, a default rate per plot count, and pending command count.
 */
package fourier.milab;

import com.talvatra.lab_mate.EnumExperimentRate;

public interface ILogger {
	public void SendCmd(CMiLabDef.CommandParameters cmdParams);
	public boolean disconnect();
	public CMiLabDef.LoggerInfo GetLoggerInfo();
	public CMiLabDef.DataSampleParams GetDataSampleParams();
	public EnumExperimentRate getDefaultRate(int numOfPlots);
	public int getPendingCmdAmount();
}
