/*
 * Holds what the logger reports about itself when connected: firmware, boot and hardware versions,
 * serial number, two error values, and the locked and bootloader-mode flags. Package code fills it
 * through the setters, and public getters expose formatted views. Firmware and boot versions start
 * as -1 as a not-reported mark, the serial and error values start at -1, and the hardware version
 * starts at 0.0.
 */
package com.talvatra.lab_mate;

public class CDeviceHandShake
{
    private short firmwareVersion_major;
    private short firmwareVersion_minor;
    private short bootVersion_major;
    private short bootVersion_minor;
    private boolean m_isLocked = false;
    private boolean m_isInBootLoaderMode = false;
    private String string_hardwareVersion = "0.0";
    private double hardwareVersion = 0.0;
    private int m_SerialNumber = -1;
    private int m_ErrorHigh = -1;
    private int m_ErrorLow = -1;

    CDeviceHandShake()
    {
        init();
    }

    /**
     * If either firmware part is still -1, only the major part is returned as text, for example
     * "-1", or "3" when only the minor part is unset. Otherwise it returns two decimals with any
     * comma from the default locale turned into a dot, so 2 and 5 give "2.50".
     */
    public String getFirmWareVersion()
    {
        if(firmwareVersion_major == -1 || firmwareVersion_minor == -1)
            return String.valueOf(firmwareVersion_major);

        return String.format("%.2f", getFirmWareVersion_double()).replace(",", ".");
    }

    /**
     * A minor value of 0 to 9 is read as tenths and anything larger as hundredths: 2 and 5 give
     * 2.5, and 2 and 15 give 2.15, so minors 5 and 50 produce the same value. The float division
     * can add small rounding noise, which the two-decimal format in getFirmWareVersion hides.
     */
    public double getFirmWareVersion_double()
    {
        if(firmwareVersion_minor/10 == 0)
        {
            return (firmwareVersion_major + ((float)firmwareVersion_minor/10));
        }
        else
        {
            return (firmwareVersion_major + ((float)firmwareVersion_minor/100));
        }

    }

    public String getHardWareVersion_string()
    {
        return string_hardwareVersion;
    }

    public double getHardWareVersion_double()
    {
        return hardwareVersion;
    }

    /**
     * The minor part is always taken as hundredths: 1 and 2 give "1.02", and the unset -1 and -1
     * give "-1.01".
     */
    public String getBootVersion()
    {
        return String.valueOf(bootVersion_major + bootVersion_minor / 100.0);
    }

    public int getSerialNumber()
    {
        return m_SerialNumber;
    }

    public int getErrorHigh()
    {
        return m_ErrorHigh;
    }

    public int getErrorLow()
    {
        return m_ErrorLow;
    }

    /**************************************************************
     * isInBootLoaderMode                                         *
     **************************************************************/
    boolean isInBootLoaderMode()
    {
        return  m_isInBootLoaderMode;
    }

    /**************************************************************
     * setIsInBootloaderMode                                      *
     **************************************************************/
    void setIsInBootloaderMode(boolean state)
    {
        m_isInBootLoaderMode = state;
    }

    /**************************************************************
     * setIsLocked                                      *
     **************************************************************/
    void setIsLocked(boolean state)
    {
        m_isLocked = state;
    }

    /**************************************************************
     * isLocked                                      *
     **************************************************************/
    boolean isLocked()
    {
        return m_isLocked;
    }


    /**************************************************************
     * setSerialNumber                                            *
     **************************************************************/
    void setSerialNumber(int serialNumber)
    {
        m_SerialNumber = serialNumber;
    }

    /**************************************************************
     * setFirmWareVersion                                         *
     **************************************************************/
    void setFirmWareVersion(short major, short minor)
    {
        firmwareVersion_major = major;
        firmwareVersion_minor = minor;
    }

    /**************************************************************
     * setHardWareVersion                                         *
     **************************************************************/
    void setHardWareVersion(short major, short minor)
    {
        hardwareVersion =  major + (minor / 100.0);
        string_hardwareVersion = String.valueOf(hardwareVersion);
    }

    /**************************************************************
     * setErrorValue                                             *
     **************************************************************/
    void setErrorValue(int errorHigh, int errorLow)
    {
        m_ErrorHigh = errorHigh;
        m_ErrorLow = errorLow;
    }

    /**************************************************************
     * setBootVersion                                             *
     **************************************************************/
    void setBootVersion(short major, short minor)
    {
        bootVersion_major = major;
        bootVersion_minor = minor;
    }

    /**************************************************************
     * isUpdateFirmwareRequired                                   *
     **************************************************************/
    boolean isUpdateFirmwareRequired()
    {
        return false;
    }

    /**************************************************************
     * init                                               *
     **************************************************************/
    private void init()
    {
        firmwareVersion_major     = -1;
        firmwareVersion_minor     = -1;
        bootVersion_major         = -1;
        bootVersion_minor         = -1;
    }
}
