// Stand-in for the LabMate data logger's Bluetooth link: a Robolectric shadow of BluetoothDevice whose
// RFCOMM sockets are joined to LabMateStandIn.
package standin.labmate;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the LabMate logger stand-in: the Bluetooth link. The app opens its RFCOMM socket to the
 * logger through BluetoothDevice.createInsecureRfcommSocket(int) (or createRfcommSocket(int));
 * here that socket's streams are joined to the stand-in. Registered in robolectric.properties.
 */
@Implements(BluetoothDevice.class)
public class ShadowLabMateLink extends ShadowBluetoothDevice {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocket(int port) throws IOException {
        return open();
    }

    @Implementation
    protected BluetoothSocket createRfcommSocket(int port) throws IOException {
        return open();
    }

    private BluetoothSocket open() throws IOException {
        // a new socket for each connection, as on a phone (Robolectric's own keeps the first one)
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = createRfcommSocketToServiceRecord(SERIAL_PORT);
        LabMateStandIn standIn = LabMateStandIn.current();
        if (standIn == null) {
            throw new IOException("no logger in reach");
        }
        standIn.connect(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), socket::isConnected);
        return socket;
    }
}
