// Stand-in for the LabMate data logger, a device that can't be had on a Robolectric host: it answers
// the app's own logger protocol over the Bluetooth link that ShadowLabMateLink joins to it.
package standin.labmate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * It appears as a paired Bluetooth device and answers the app's own logger protocol (frames BC 9E
 * len opcode data from the app, 3D B7 len opcode data back): handshake, status with the sensors plugged into its
 * channels and its battery, run/stop acks, sensor ranges, data packets of a simple signal per
 * plugged sensor at the commanded rate, offline runs and their download, photogate timing, the
 * Mate button and the firmware-update acks. Which sensors are plugged is set by whoever starts it.
 */
public class LabMateStandIn {

    public static final String NAME = "LabMate StandIn";
    public static final String ADDRESS = "00:11:22:33:44:55";

    private static volatile LabMateStandIn current;

    /**
     * A sensor plugged into one of the logger's channels; its id is the app's EnumSensors value. A
     * sensor with ranges reports the id of the range it is set to, by the index the range command
     * gives.
     */
    public static final class PluggedSensor {
        final int channel;
        volatile int sensorId;
        final int[] rangeIds;

        public PluggedSensor(int channel, int sensorId, int... rangeIds) {
            this.channel = channel;
            this.sensorId = sensorId;
            this.rangeIds = rangeIds;
        }
    }

    private final List<PluggedSensor> sensors = new ArrayList<>();
    private volatile int batteryPercent = 90;
    private volatile boolean charging;
    private volatile boolean connected;
    private volatile boolean hung;
    private volatile Link link;
    private final List<String> received = new ArrayList<>();
    /** Samples of the last offline run, kept for its download: one short[] per record. */
    private final List<short[]> offlineRecords = new ArrayList<>();
    private volatile Run run;
    private Run lastOfflineRun;

    /** Pairs the stand-in with the phone's Bluetooth adapter, so the app finds and connects to it. */
    public static LabMateStandIn attach(PluggedSensor... plugged) {
        LabMateStandIn standIn = new LabMateStandIn();
        for (PluggedSensor sensor : plugged) {
            standIn.sensors.add(sensor);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        current = standIn;
        return standIn;
    }

    static LabMateStandIn current() {
        return current;
    }

    /** Unpairs it and drops the link, as when the logger is switched off or taken away. */
    public void detach() {
        current = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        disconnect();
    }

    /** Drops the link only: the app sees the connection fail. */
    public void disconnect() {
        Link old = link;
        link = null;
        connected = false;
        run = null;
        if (old != null) {
            old.close();
        }
    }

    /** A logger that hangs (or recovers): its link stays up, but it reads and answers nothing. */
    public void setHung(boolean isHung) {
        hung = isHung;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void plug(int channel, int sensorId) {
        unplug(channel);
        sensors.add(new PluggedSensor(channel, sensorId));
    }

    public synchronized void unplug(int channel) {
        for (int i = sensors.size() - 1; i >= 0; i--) {
            if (sensors.get(i).channel == channel) {
                sensors.remove(i);
            }
        }
    }

    public void setBattery(int percent, boolean isCharging) {
        batteryPercent = percent;
        charging = isCharging;
    }

    /** The opcodes the app has sent so far, as "op" strings in order. */
    public synchronized List<String> receivedOpcodes() {
        return new ArrayList<>(received);
    }

    /** The Mate button on the logger: pressed, then released. */
    public void pressButton() {
        send(82, new byte[]{1});
        send(82, new byte[]{0});
    }

    /**
     * Called by the Bluetooth link when the app opens its socket to this device; linkUp tells
     * whether the app's socket is connected, so the logger sees the app hang up.
     */
    void connect(InputStream fromApp, OutputStream toApp, BooleanSupplier linkUp) {
        disconnect();
        Link newLink = new Link(fromApp, toApp, linkUp);
        link = newLink;
        connected = true;
        newLink.start();
    }

    /** The value of a plugged sensor's simple signal at time t (seconds), in 12-bit ADC steps. */
    static int signal(int channel, double t) {
        return (int) Math.round(2048 + 1000 * Math.sin(2 * Math.PI * 0.5 * t + channel));
    }

    /**
     * The link to the app: one thread reads its commands, one writes every answer (a piped stream
     * fails its reader once the thread that last wrote to it has ended, so one writer lives as
     * long as the link).
     */
    private final class Link {
        private final InputStream in;
        private final OutputStream out;
        private final BooleanSupplier linkUp;
        private boolean wasUp;
        private final LinkedBlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
        private final Thread reader = new Thread(this::read, "LabMateStandIn-in");
        private final Thread writer = new Thread(this::writeAll, "LabMateStandIn-out");
        private volatile boolean open = true;

        Link(InputStream in, OutputStream out, BooleanSupplier linkUp) {
            this.in = in;
            this.out = out;
            this.linkUp = linkUp;
            reader.setDaemon(true);
            writer.setDaemon(true);
        }

        void start() {
            reader.start();
            writer.start();
        }

        void close() {
            open = false;
            reader.interrupt();
            writer.interrupt();
        }

        int readByte() throws InterruptedException {
            while (open) {
                try {
                    // a blocking read of a piped stream only wakes on the writer's flush or after
                    // a second; the app writes without flushing, so poll what is there
                    if (in.available() > 0) {
                        int b = in.read();
                        if (b >= 0) {
                            return b;
                        }
                    }
                } catch (IOException e) {
                    // a piped stream whose last writer thread ended: wait for the next writer
                }
                if (linkUp.getAsBoolean()) {
                    wasUp = true;
                } else if (wasUp) {     // the app closed its socket
                    if (link == this) {
                        disconnect();
                    }
                    break;
                }
                Thread.sleep(2);
            }
            throw new InterruptedException();
        }

        private void read() {
            try {
                while (open) {
                    if (readByte() != 0xBC || readByte() != 0x9E) {
                        continue;
                    }
                    int length = readByte();
                    int opcode = (byte) readByte();
                    byte[] data = new byte[Math.max(0, length - 1)];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) readByte();
                    }
                    if (hung) {
                        continue;
                    }
                    synchronized (LabMateStandIn.this) {
                        received.add(String.valueOf(opcode));
                    }
                    answer(opcode, data);
                }
            } catch (InterruptedException e) {
                // link closed
            }
        }

        void write(byte[] frame) {
            if (open) {
                outgoing.add(frame);
            }
        }

        private void writeAll() {
            try {
                while (open) {
                    byte[] frame = outgoing.take();
                    out.write(frame);
                    out.flush();
                }
            } catch (InterruptedException | IOException e) {
                open = false;
                if (link == this) {
                    connected = false;
                }
            }
        }
    }

    private void send(int opcode, byte[] data) {
        byte[] frame = new byte[4 + data.length];
        frame[0] = 0x3D;
        frame[1] = (byte) 0xB7;
        frame[2] = (byte) (data.length + 1);
        frame[3] = (byte) opcode;
        System.arraycopy(data, 0, frame, 4, data.length);
        Link l = link;
        if (l != null) {
            l.write(frame);
        }
    }

    private void answer(int opcode, byte[] data) {
        switch (opcode) {
            case 8:     // hello: not in the bootloader, firmware 3.80, boot 1.37, hardware 2.0
                send(8, new byte[]{0, 3, 80, 1, 37, 2, 0, 0, 0, 0x30, 0x39, 0, 0, 0, 0, 0});
                break;
            case 4:     // status
                send(4, status());
                break;
            case 1:     // run
            case 7:     // snapshot
                startRun(opcode, data);
                break;
            case 2:     // stop: nothing of the run is sent after its ack
                synchronized (this) {
                    run = null;
                    send(2, new byte[0]);
                }
                break;
            case 18:    // download of the last offline run
                download();
                break;
            case 6:     // range: channel, range index
                setRange(data[0], data[1]);
                send(6, new byte[0]);
                break;
            case 12:    // timing by trigger (photogates)
                send(12, new byte[0]);
                startTiming(data);
                break;
            case -16:   // enter bootloader
            case -14:   // bootloader info
            case -11:   // enter DFU mode
            case 3:     // jump from boot to app
                send(opcode, new byte[0]);
                break;
            case -13:   // firmware data packet: acked with its index
                send(-13, new byte[]{data.length > 1 ? data[0] : 0, data.length > 1 ? data[1] : 0});
                break;
            case -12:   // end of the firmware: verified
                send(-12, new byte[]{1});
                break;
            default:    // goodbye, keep alive, lock, LED, buzzer: a plain ack
                send(opcode, new byte[0]);
                break;
        }
    }

    private synchronized void setRange(int channel, int rangeIndex) {
        for (PluggedSensor sensor : sensors) {
            if (sensor.channel == channel && rangeIndex >= 0 && rangeIndex < sensor.rangeIds.length) {
                sensor.sensorId = sensor.rangeIds[rangeIndex];
            }
        }
    }

    private synchronized byte[] status() {
        byte[] data = new byte[15 + 6 * sensors.size()];
        data[9] = (byte) ((charging ? 0x80 : 0) | (batteryPercent & 0x7F));
        data[14] = (byte) sensors.size();
        for (int i = 0; i < sensors.size(); i++) {
            PluggedSensor sensor = sensors.get(i);
            data[15 + i * 6] = (byte) sensor.channel;
            data[16 + i * 6] = (byte) (sensor.sensorId >> 8);
            data[17 + i * 6] = (byte) sensor.sensorId;
            data[19 + i * 6] = (byte) 0x80;     // calibration gain 1.0
            data[20 + i * 6] = 0;               // calibration offset 0
        }
        return data;
    }

    /** One run as the app commanded it. */
    private final class Run {
        int rateUnit;
        int samplesPerUnit;
        boolean offline;
        int samples;
        int triggerMode;
        int triggerChannel;
        int triggerLevel;
        int samplesPerPacket;
        int[] channels;
        boolean[] sixteenBit;

        double periodSeconds() {
            double unitSeconds = rateUnit == 1 ? 60 : rateUnit == 2 ? 3600 : 1;
            return unitSeconds / Math.max(1, samplesPerUnit);
        }

        short[] record(double t) {
            short[] record = new short[channels.length];
            for (int i = 0; i < channels.length; i++) {
                int value = signal(channels[i], t);
                record[i] = (short) (sixteenBit[i] ? value * 8 : value);
            }
            return record;
        }
    }

    private void startRun(int opcode, byte[] d) {
        final Run r = new Run();
        r.rateUnit = d[0] & 0xFF;
        r.samplesPerUnit = ((d[1] & 0xFF) << 16) | ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
        r.offline = d[4] == 1;
        r.samples = ((d[5] & 0xFF) << 16) | ((d[6] & 0xFF) << 8) | (d[7] & 0xFF);
        r.triggerMode = d[8] & 0xFF;
        r.triggerChannel = d[9] & 0x1F;
        r.triggerLevel = ((d[10] & 0xFF) << 8) | (d[11] & 0xFF);
        r.samplesPerPacket = Math.max(1, ((d[12] & 0xFF) << 8) | (d[13] & 0xFF));
        int count = d[14] & 0xFF;
        r.channels = new int[count];
        r.sixteenBit = new boolean[count];
        for (int i = 0; i < count; i++) {
            r.channels[i] = d[15 + 2 * i];
            int type = d[16 + 2 * i] & 0x0F;
            r.sixteenBit[i] = type == 3 || type == 1;
        }
        if (opcode == 7) {  // snapshot: one record, now
            send(7, new byte[0]);
            sendPacket(r, java.util.Collections.singletonList(r.record(System.nanoTime() / 1e9)));
            return;
        }
        send(1, new byte[0]);
        run = r;
        Thread sampler = new Thread(() -> sample(r), "LabMateStandIn-run");
        sampler.setDaemon(true);
        sampler.start();
    }

    /** Samples at the commanded rate, in real time, until the count is reached or a stop comes. */
    private void sample(Run r) {
        double period = r.periodSeconds();
        long start = System.nanoTime();
        boolean triggered = r.triggerMode == 0;
        int previous = -1;
        int sent = 0;
        List<short[]> packet = new ArrayList<>();
        synchronized (this) {
            if (r.offline) {
                offlineRecords.clear();
                lastOfflineRun = r;
            }
        }
        for (long n = 0; run == r && (r.samples == 0 || sent < r.samples); n++) {
            long due = start + (long) (n * period * 1e9);
            long wait = due - System.nanoTime();
            if (wait > 1_000_000) {     // fast rates catch up in bursts, as no sleep is that short
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
            double t = n * period;
            if (!triggered) {
                int value = signal(r.triggerChannel, t);
                triggered = previous >= 0 && (r.triggerMode == 1 ? previous < r.triggerLevel && value >= r.triggerLevel
                        : previous > r.triggerLevel && value <= r.triggerLevel);
                previous = value;
                if (!triggered) {
                    continue;
                }
            }
            short[] record = r.record(t);
            sent++;
            if (r.offline) {
                synchronized (this) {
                    offlineRecords.add(record);
                }
                continue;
            }
            packet.add(record);
            if (packet.size() == r.samplesPerPacket) {
                synchronized (this) {
                    if (run != r) {     // stopped while this packet was sampled
                        return;
                    }
                    sendPacket(r, packet);
                }
                packet = new ArrayList<>();
            }
        }
        synchronized (this) {
            if (run == r) {
                if (!packet.isEmpty()) {
                    sendPacket(r, packet);
                }
                run = null;
                send(22, new byte[0]);  // run ended
            }
        }
    }

    private void sendPacket(Run r, List<short[]> records) {
        int channels = r.channels.length;
        byte[] frame = new byte[4 + 6 + records.size() * channels * 2];
        frame[0] = 0x3D;
        frame[1] = (byte) 0xB7;
        frame[2] = 7;
        frame[3] = 9;
        frame[8] = (byte) (records.size() >> 8);
        frame[9] = (byte) records.size();
        int at = 10;
        for (short[] record : records) {
            for (short value : record) {
                frame[at++] = (byte) (value >> 8);
                frame[at++] = (byte) value;
            }
        }
        Link l = link;
        if (l != null) {
            l.write(frame);
        }
    }

    private void download() {
        Run r;
        List<short[]> records;
        synchronized (this) {
            r = lastOfflineRun;
            records = new ArrayList<>(offlineRecords);
        }
        int channels = r == null ? 0 : r.channels.length;
        byte[] header = new byte[17 + 2 * channels];
        if (r != null) {
            putInt(header, 4, r.samples);
            header[8] = (byte) r.rateUnit;
            header[9] = (byte) (r.samplesPerUnit >> 16);
            header[10] = (byte) (r.samplesPerUnit >> 8);
            header[11] = (byte) r.samplesPerUnit;
            putInt(header, 12, records.size());
            header[16] = (byte) channels;
            for (int i = 0; i < channels; i++) {
                int id = sensorIdOn(r.channels[i]);
                header[17 + 2 * i] = (byte) (id >> 8);
                header[18 + 2 * i] = (byte) id;
            }
        }
        send(18, header);
        send(1, new byte[0]);   // the download starts as a run: its ack counts the packets from the header
        for (int from = 0; r != null && from < records.size(); from += 100) {
            sendPacket(r, records.subList(from, Math.min(records.size(), from + 100)));
        }
    }

    private synchronized int sensorIdOn(int channel) {
        for (PluggedSensor sensor : sensors) {
            if (sensor.channel == channel) {
                return sensor.sensorId;
            }
        }
        return 0;
    }

    private static void putInt(byte[] to, int at, int value) {
        to[at] = (byte) (value >> 24);
        to[at + 1] = (byte) (value >> 16);
        to[at + 2] = (byte) (value >> 8);
        to[at + 3] = (byte) value;
    }

    /**
     * Photogates: a card passes the gates every 200 ms, reaching the second gate 50 ms after the
     * first and speeding up on the way: it blocks the first gate 20 ms, the next 4 ms less; start
     * and end edges come with their time in microseconds.
     */
    private void startTiming(byte[] d) {
        final int count = d.length > 4 ? d[4] & 0xFF : 0;
        final int[] channels = new int[count];
        for (int i = 0; i < count; i++) {
            channels[i] = d[5 + 4 * i];
        }
        final Run r = new Run();
        run = r;
        Thread gates = new Thread(() -> {
            long startMicros = 0;
            for (int pass = 0; run == r && pass < 50; pass++) {
                for (int i = 0; i < channels.length && run == r; i++) {
                    long blocked = startMicros + pass * 200_000L + i * 50_000L;
                    sendEdge(channels[i], true, blocked);
                    sendEdge(channels[i], false, blocked + 20_000L - i * 4_000L);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "LabMateStandIn-gates");
        gates.setDaemon(true);
        gates.start();
    }

    private void sendEdge(int channel, boolean start, long micros) {
        send(13, new byte[]{(byte) channel, (byte) (start ? 0 : 1), (byte) (micros >> 32), (byte) (micros >> 24),
                (byte) (micros >> 16), (byte) (micros >> 8), (byte) micros});
    }
}
