package com.talvatra.lab_mate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Test side of the logger link: frames built by hand as the logger sends them (3D B7 len opcode
 * payload, len counting opcode + payload), a protocol handler fed through its cyclic buffer the
 * way CLabMateManager's ProcessResponseThread feeds it, and a recorder of the callbacks it makes.
 */
final class LoggerLink {

    final Semaphore ack = new Semaphore(0);
    final Recorder events = new Recorder();
    final CCyclicBuffer buffer = new CCyclicBuffer();
    final CBlackBoxProtocolHandler handler = new CBlackBoxProtocolHandler(ack, events, buffer);

    LoggerLink() {
        handler.startCallBackerThreads();
    }

    void close() {
        handler.stopCallBackerThreads();
    }

    /** Writes the bytes into the cyclic buffer and lets the state machine parse what it can. */
    void receive(byte[] bytes) {
        buffer.writeData(bytes.length, bytes);
        while (handler.getNextReadDataLength() <= buffer.getTotalBytesInBuffer()) {
            if (!handler.dataRecievedHandler(buffer)) {
                break;
            }
        }
    }

    /** Parses a status frame and returns the status the handler reported. */
    CDeviceStatus receiveStatus(byte[] statusFrame) throws InterruptedException {
        receive(statusFrame);
        return take(events.statuses);
    }

    static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback from the protocol handler", item);
        return item;
    }

    static void await(CountDownLatch latch) throws InterruptedException {
        assertTrue("no callback from the protocol handler", latch.await(5, TimeUnit.SECONDS));
    }

    /************************************ frames from the logger ************************************/

    static byte[] frame(int opcode, byte... payload) {
        byte[] frame = new byte[CBlackBoxProtocolDef.MSG_DATA_START_POS + payload.length];
        frame[CBlackBoxProtocolDef.MSG_SYNC_BYTE_1_POS] = CBlackBoxProtocolDef.EINSTEIN_TO_APP_SYNC_BYTE_1;
        frame[CBlackBoxProtocolDef.MSG_SYNC_BYTE_2_POS] = CBlackBoxProtocolDef.EINSTEIN_TO_APP_SYNC_BYTE_2;
        frame[CBlackBoxProtocolDef.MSG_LEN_POS] = (byte) (payload.length + 1);
        frame[CBlackBoxProtocolDef.MSG_OP_CODE_POS] = (byte) opcode;
        System.arraycopy(payload, 0, frame, CBlackBoxProtocolDef.MSG_DATA_START_POS, payload.length);
        return frame;
    }

    /** A plugged sensor as the status lists it: channel, id, factory gain and offset bytes. */
    static int[] plugged(int channel, EnumSensors sensor, int gainByte, int offsetByte) {
        return new int[]{channel, sensor.getVal(), gainByte, offsetByte};
    }

    /** Status payload: 15 header bytes (battery at 9, sensor count at 14), then 6 bytes a sensor. */
    static byte[] status(int batteryByte, int[]... sensors) {
        byte[] data = new byte[15 + 6 * sensors.length];
        data[9] = (byte) batteryByte;
        data[14] = (byte) sensors.length;
        for (int i = 0; i < sensors.length; i++) {
            data[15 + 6 * i] = (byte) sensors[i][0];
            data[16 + 6 * i] = (byte) (sensors[i][1] >> 8);
            data[17 + 6 * i] = (byte) sensors[i][1];
            data[19 + 6 * i] = (byte) sensors[i][2];
            data[20 + 6 * i] = (byte) sensors[i][3];
        }
        return frame(CBlackBoxProtocolDef.BLACKBOX_OPCODE_STATUS, data);
    }

    /**
     * Data packet: len covers the opcode and the 6-byte header only (sample count big-endian in
     * header bytes 4..5); the samples follow, record by record, two bytes each, big-endian.
     */
    static byte[] dataPacket(int records, int... samples) {
        byte[] header = new byte[6];
        header[4] = (byte) (records >> 8);
        header[5] = (byte) records;
        byte[] head = frame(CBlackBoxProtocolDef.BLACKBOX_OPCODE_STREAMING_DATA_PACKET_HEADER, header);
        byte[] packet = new byte[head.length + 2 * samples.length];
        System.arraycopy(head, 0, packet, 0, head.length);
        for (int i = 0; i < samples.length; i++) {
            packet[head.length + 2 * i] = (byte) (samples[i] >> 8);
            packet[head.length + 2 * i + 1] = (byte) samples[i];
        }
        return packet;
    }

    static byte[] runAck() {
        return frame(CBlackBoxProtocolDef.BLACKBOX_OPCODE_RUN);
    }

    /************************************ the library around the handler ************************************/

    /**
     * Makes status the latest logger status of LabmatesHandler, where its CLabmateLogger keeps it
     * (set directly: listeners an app test registered on the singleton are not called).
     */
    static void makeLatestLoggerStatus(CDeviceStatus status) throws Exception {
        Field manager = LabmatesHandler.class.getDeclaredField("mLabmateConnManager");
        manager.setAccessible(true);
        Field logger = LabmateConnectionManager.class.getDeclaredField("mLabMateLogger");
        logger.setAccessible(true);
        Field latest = CLabmateLogger.class.getDeclaredField("m_latestLoggerStatus");
        latest.setAccessible(true);
        latest.set(logger.get(manager.get(LabmatesHandler.getInstance())), status);
    }

    static ConnectedSensorParameters sensorOn(CDeviceStatus status, int channel) {
        for (ConnectedSensorParameters sensor : status.getConnectedSensorList()) {
            if (sensor.getChannelNumber() == channel) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Sets up a normal run of the given plugged sensors (one per channel, view 0 each) as
     * LabmatesHandler.sendRunCmd does: results order to the handler, then the run command built.
     */
    byte[] startRun(CDeviceStatus status, int samplesPerSecond, int samples, int samplesPerPacket,
                    int... channels) throws Exception {
        makeLatestLoggerStatus(status);
        CommandParameters_run.CommandParameters_run_builder builder =
                new CommandParameters_run.CommandParameters_run_builder(false, false);
        builder.setSamplingTimeParams(EnumSamplingRateUnit.samplesPerSecond, samplesPerSecond, samples);
        ArrayList<LabmatesHandler.ExperimentResultSingleData> results = new ArrayList<>();
        for (int channel : channels) {
            ConnectedSensorParameters sensor = sensorOn(status, channel);
            ArrayList<Short> views = new ArrayList<>();
            views.add((short) 0);
            builder.addSensor(sensor.getUserSensorId(), channel, sensor.getSensorType(), views);
            builder.addChannel((short) channel, sensor.getSensorType().getVal(), (byte) 1);
            results.add(new LabmatesHandler.ExperimentResultSingleData(sensor, 0, false));
        }
        builder.getBuilderRunParams().m_numberOfSamplesPerPacket = (short) samplesPerPacket;
        handler.initBeforeRunExperiment(EnumRunMode.en_runNormal, false, (short) samplesPerPacket,
                samples / samplesPerPacket, results);
        return handler.getCommandBuffer(builder.createCmd());
    }

    /** The logger events the handler reports, kept for the test thread. */
    static final class Recorder extends MinimalLabmateLoggerEvents {
        final BlockingQueue<CDeviceStatus> statuses = new LinkedBlockingQueue<>();
        final BlockingQueue<CDeviceHandShake> handShakes = new LinkedBlockingQueue<>();
        /** One entry a delivered packet: per result view, its values in the packet. */
        final BlockingQueue<float[][]> packets = new LinkedBlockingQueue<>();
        final CountDownLatch runStarted = new CountDownLatch(1);
        final CountDownLatch runEnded = new CountDownLatch(1);

        @Override
        public void onStatusArrived(CDeviceStatus deviceStatus) {
            statuses.add(deviceStatus);
        }

        @Override
        public void onHandShakeArrived(CDeviceHandShake handShake) {
            handShakes.add(handShake);
        }

        @Override
        public void onDataPacketArrived(ArrayList<float[]> experimentData, int count) {
            float[][] copy = new float[experimentData.size()][];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = java.util.Arrays.copyOf(experimentData.get(i), count);
            }
            packets.add(copy);
        }

        @Override
        public void onRunStarted() {
            runStarted.countDown();
        }

        @Override
        public void onRunEnded() {
            runEnded.countDown();
        }
    }
}
