/*
 * Holds an eight-slot DoubleBuffer array whose slots all start out null.
 */
package fourier.milab;

import java.nio.DoubleBuffer;

public class CSettings {

    DoubleBuffer[]SensorZeroArray = new DoubleBuffer[8];

}
