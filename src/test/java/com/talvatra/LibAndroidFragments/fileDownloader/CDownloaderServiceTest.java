/*
 * Tests the downloader service end to end against a local HTTP server. start() makes four random
 * files of growing size, serves each at a path whose digits give its index, binds the service
 * Robolectric created and registers a main-looper client that turns service messages into short
 * report strings. The test queues file 0, holds its response with two latches until three more are
 * queued with other priorities, then polls until four ends are reported and checks order, final
 * progress, file contents and acks. Messages in both directions move only when the test idles the
 * main looper.
 */
package com.talvatra.LibAndroidFragments.fileDownloader;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.albeBex.EN_fileTypes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * CDownloaderService downloads from a small HTTP server on 127.0.0.1, reports progress to its client
 * and takes the queued files in priority order.
 */
@RunWith(RobolectricTestRunner.class)
public class CDownloaderServiceTest {

    /**
     * Each test gets a fresh folder, removed after it.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Counted down by a server thread when file 0 is requested; releaseFirst then lets that
     * response go on.
     */
    private final CountDownLatch firstRequested = new CountDownLatch(1);
    private final CountDownLatch releaseFirst = new CountDownLatch(1);
    /**
     * Filled in start() before the server starts and only read by server threads afterwards.
     */
    private final List<byte[]> files = new ArrayList<>();
    private HttpServer server;
    private ExecutorService serverThreads;

    /** kept: the service's handler holds it only weakly, as the system's binding keeps it */
    private CDownloaderService downloader;
    private Messenger service;
    private final List<Message> received = new ArrayList<>();
    /** what the client saw: "started NAME", "progress NAME BYTES", "ended NAME ok|failed" */
    private final List<String> reports = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // A fixed seed gives the same bytes on every run; sizes are 50000, 60000, 70000 and 80000.
        Random random = new Random(11);
        for (int i = 0; i < 4; i++) {
            byte[] body = new byte[50_000 + 10_000 * i];
            random.nextBytes(body);
            files.add(body);
        }
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so the held request for file 0 does not
        // block the others.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            // Keeps only the digits of the path, so "/lesson2.obb" gives index 2; a path without
            // digits throws NumberFormatException.
            int index = Integer.parseInt(exchange.getRequestURI().getPath().replaceAll("\\D", ""));
            if (index == 0) {
                // the first download waits here until the others are queued
                firstRequested.countDown();
                try {
                    // Waits at most 10 seconds and then serves the file anyway.
                    releaseFirst.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = files.get(index);
            exchange.getResponseHeaders().add("Last-Modified", "Tue, 15 Dec 2026 10:00:00 GMT");
            // The exact body length is sent as the content length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        // create() runs onCreate only; the service is bound through onBind, never started.
        downloader = Robolectric.buildService(CDownloaderService.class).create().get();
        service = new Messenger(downloader.onBind(new Intent()));
        Handler client = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the dispatched message is recycled after handleMessage
                // returns.
                received.add(Message.obtain(msg));
                if (msg.obj instanceof CDownloadFileParams) {
                    CDownloadFileParams file = (CDownloadFileParams) msg.obj;
                    // The report name is the last segment of the download URL.
                    String name = new File(file.getFileUrl()).getName();
                    switch (msg.what) {
                        case CDownloaderService.MSG_FROM_SERVICE_DOWNLOAD_STARTED:
                            reports.add("started " + name);
                            break;
                        case CDownloaderService.MSG_FROM_SERVICE_DOWNLOAD_PROGRESS:
                            reports.add("progress " + name + " " + file.getTotalBytesDownloaded());
                            break;
                        case CDownloaderService.MSG_FROM_SERVICE_DOWNLOAD_ENDED:
                            reports.add("ended " + name + (file.isDownloadEndedSuccessfully() ? " ok" : " failed"));
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        Message register = Message.obtain(null, CDownloaderService.MSG_TO_SERVICE_REGISTER_CLIENT);
        register.replyTo = new Messenger(client);
        service.send(register);
        ShadowLooper.idleMainLooper();
        // The first message the client gets must be the register ack, with arg1 set to 1.
        assertEquals(CDownloaderService.MSG_FROM_SERVICE_REGISTER_CLIENT_ACK, received.get(0).what);
        assertEquals(1, received.get(0).arg1);
    }

    @After
    public void stop() throws Exception {
        // Releases file 0 in case the test stopped before doing so, so no server thread stays
        // blocked.
        releaseFirst.countDown();
        // The finish message is delivered only by the looper idle that follows.
        service.send(Message.obtain(null, CDownloaderService.MSG_TO_SERVICE_FINISH));
        ShadowLooper.idleMainLooper();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /**
     * The file id equals its index; idling after the send delivers the service's ack to the
     * client.
     */
    private void queue(int index, int priority) throws Exception {
        CDownloadFileParams file = new CDownloadFileParams(index, null, priority,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/lesson" + index + ".obb",
                folder.getRoot().getPath(), "lesson" + index + ".obb", 0, EN_fileTypes.en_activityObb, 0);
        Message add = Message.obtain(null, CDownloaderService.MSG_TO_SERVICE_ADD_TO_DOWNLOAD_Q);
        add.obj = file;
        service.send(add);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Counts ended reports whether they succeeded or failed.
     */
    private long ended() {
        return reports.stream().filter(r -> r.startsWith("ended")).count();
    }

    @Test
    public void downloadsTheQueuedFilesByPriorityReportingProgress() throws Exception {
        queue(0, 5);
        // Makes sure file 0 is already under way, so priority decides only among the three queued
        // after it.
        assertTrue("the first download reaches the server", firstRequested.await(10, TimeUnit.SECONDS));
        // while it is under way three more are queued, the lowest priority value to go first
        queue(1, 9);
        queue(2, 1);
        queue(3, 4);
        releaseFirst.countDown();

        // Download threads post their messages, but they reach the client only when the main
        // looper is idled, so the wait sleeps and idles in turn, for up to 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (ended() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // Progress reports are dropped here so the order check does not depend on how many
        // progress steps there were.
        List<String> order = new ArrayList<>();
        for (String report : reports) {
            if (report.startsWith("started") || report.startsWith("ended")) {
                order.add(report);
            }
        }
        assertEquals(Arrays.asList(
                "started lesson0.obb", "ended lesson0.obb ok",
                "started lesson2.obb", "ended lesson2.obb ok",
                "started lesson3.obb", "ended lesson3.obb ok",
                "started lesson1.obb", "ended lesson1.obb ok"), order);
        for (int i = 0; i < 4; i++) {
            String name = "lesson" + i + ".obb";
            // progress goes up to the whole file before its end is reported
            int end = reports.indexOf("ended " + name + " ok");
            // The report right before the end must show the whole size, e.g. 70000 bytes for
            // lesson2.
            assertEquals("progress " + name + " " + files.get(i).length, reports.get(end - 1));
            // The saved file must match the served bytes exactly.
            assertArrayEquals(files.get(i), Files.readAllBytes(new File(folder.getRoot(), name).toPath()));
        }
        // every add was acknowledged
        assertEquals(4, received.stream().filter(m -> m.what == CDownloaderService.MSG_FROM_SERVICE_ADD_TO_DOWNLOAD_Q_ACK && m.arg1 == 1).count());
    }
}
