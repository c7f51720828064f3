/*
 * Joins the generic logger and lab-device logger contracts into one type.
 */
package fourier.milab.labmate;

import com.talvatra.lab_mate.I_LabMateLogger;

import fourier.milab.ILogger;

public interface IBlackBoxLogger extends ILogger, I_LabMateLogger
{

}
