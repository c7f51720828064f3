package com.talvatra.lab_mate;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives the GPIO lines between an Einstein tablet and its inner logger: GPIO1 is the logger's
 * reset line, GPIO2 its boot (DFU) select line, and the wake-up line keeps it awake while it is
 * sampling over USB. Levels are 0 or 1, written through the kernel's sysfs GPIO interface.
 * On a device without these lines nothing is written.
 */
class GPIOManager {

    private static GPIOManager m_instance = null;

    private static final String GPIO_SYSFS_PATH = "/sys/class/gpio/";

    /**
     * Kernel numbers of the lines. GPIO1 and GPIO2 are the lines of their names; the wake-up line
     * is the tablet's line to the logger's wake-up input.
     */
    private static final int GPIO1_LINE = 1;
    private static final int GPIO2_LINE = 2;
    private static final int GPIO_WAKEUP_LINE = 3;

    private GPIOManager() {
    }

    static synchronized GPIOManager getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new GPIOManager();
        }
        return m_instance;
    }

    void setGpio1(int level) {
        setGpioLevel(GPIO1_LINE, level);
    }

    void setGpio2(int level) {
        setGpioLevel(GPIO2_LINE, level);
    }

    void setGpioWakeup(int level) {
        setGpioLevel(GPIO_WAKEUP_LINE, level);
    }

    /**
     * Exports the line when the kernel has not yet, makes it an output and writes the level.
     * Any level other than 0 is written as 1.
     */
    private static void setGpioLevel(int line, int level) {
        File lineDir = new File(GPIO_SYSFS_PATH + "gpio" + line);

        if (!lineDir.exists()) {
            // Without the sysfs GPIO class there is no line to drive.
            if (!writeValue(new File(GPIO_SYSFS_PATH + "export"), Integer.toString(line))) {
                return;
            }
        }

        writeValue(new File(lineDir, "direction"), "out");
        writeValue(new File(lineDir, "value"), level == 0 ? "0" : "1");
    }

    /**
     * Returns false if the file is absent or the write throws.
     */
    private static boolean writeValue(File file, String value) {
        if (!file.exists()) {
            return false;
        }

        FileOutputStream fileOutputStream = null;
        boolean ret_val;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(value.getBytes());
            ret_val = true;
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            ret_val = false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret_val;
    }
}
