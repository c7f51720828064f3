/*
 * Holds shared string constants, each a short label named after a part of the logger handling; the
 * fields are static but not final, so any code can reassign them for every reader.
 */
package fourier.milab.globals;

// A collection of globals to be used in the entire project.
public class MilabGlobals {
    public static String TAG_LOGGER_PROTOCOL                    = "LoggerProtocol";
    public static String TAG_LOGGER_DATA_TRANSFER               = "LoggerDataTransfer";
    public static String TAG_LOGGER_DATA_CONVERT                = "LoggerDataConvert";
    public static String TAG_LOGGER_CONNECTION                  = "LoggerConnection";
    public static String TAG_LOGGER_COMMANDS_ARRAY              = "LoggerCommandsArray";
    public static String TAG_LOGGER_FIRMWARE                    = "LoggerFirmware";


}
