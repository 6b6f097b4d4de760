package com.garvivex.sheikhi;

import static com.garvivex.sheikhi.Host.app;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 21 against a small HTTP server on this machine, with SOURCES pointed at it. No bytes with the
 * expected SHA-256 can be had here, so no run reaches the final rename to Whisper.baseFile.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelDownloaderTest {
    interface Reply { void answer(HttpExchange x, int request) throws IOException; }

    private HttpServer server;
    private volatile Reply reply;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> stages = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private volatile String error;
    private final String[] sources = ModelDownloader.SOURCES.clone();

    @Before public void serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            requests.add(x.getRequestURI().getPath() + " " + x.getRequestHeaders().getFirst("Range"));
            reply.answer(x, requests.size());
            x.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ModelDownloader.SOURCES[0] = base + "/primary";
        ModelDownloader.SOURCES[1] = base + "/mirror";
    }

    @After public void stop() {
        ModelDownloader.cancel();
        server.stop(0);
        System.arraycopy(sources, 0, ModelDownloader.SOURCES, 0, sources.length);
    }

    private static void body(HttpExchange x, int code, byte[] data) throws IOException {
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = x.getResponseBody()) { o.write(data); }
    }

    private void download() throws InterruptedException {
        ModelDownloader.start(app(), (pct, bytes, total, stage, err) -> {
            stages.add(stage);
            if (stage.equals("done") || stage.equals("error")) { error = err; finished.countDown(); }
        });
        assertTrue(finished.await(60, TimeUnit.SECONDS));
    }

    private static File part() { return ModelDownloader.partFile(app()); }

    @Test public void corruptFullDownloadReportsItsArabicErrorAndDropsThePart() throws Exception {
        byte[] chunk = new byte[1 << 20];
        reply = (x, n) -> {
            x.sendResponseHeaders(200, ModelDownloader.EXPECTED_BYTES);
            try (OutputStream o = x.getResponseBody()) {
                for (long left = ModelDownloader.EXPECTED_BYTES; left > 0; left -= chunk.length)
                    o.write(chunk, 0, (int) Math.min(chunk.length, left));
            }
        };
        download();
        assertEquals("الملف نزل تالفًا — أعد المحاولة", error);
        assertTrue(stages.contains("downloading") && stages.contains("checking"));
        assertEquals(List.of("/primary null", "/mirror null", "/primary null", "/mirror null"), requests);
        assertFalse(part().exists());
        assertFalse(Whisper.baseFile(app()).exists());
        assertFalse(ModelDownloader.isRunning());
    }

    @Test public void resumesWithRangeAnd206ThenRestartsOnA200() throws Exception {
        Files.write(part().toPath(), new byte[]{1, 2, 3});
        reply = (x, n) -> body(x, n == 1 ? 206 : 200, n == 1 ? new byte[]{4, 5} : new byte[]{9});
        download();
        assertEquals("/primary bytes=3-", requests.get(0));
        assertEquals("/mirror bytes=5-", requests.get(1));        // the 206 bytes were appended
        assertTrue(stages.contains("resuming"));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(part().toPath()));   // a 200 starts over
        assertEquals("انقطع التحميل — أعد المحاولة ويُكمّل من حيث توقف", error);   // too short
    }

    @Test public void rangeNotSatisfiableDropsThePartAndStartsOver() throws Exception {
        Files.write(part().toPath(), new byte[]{1, 2, 3});
        reply = (x, n) -> body(x, x.getRequestHeaders().containsKey("Range") ? 416 : 200, n == 1 ? new byte[0] : new byte[]{7, 7});
        download();
        assertEquals("/primary bytes=3-", requests.get(0));
        assertEquals("/mirror null", requests.get(1));
        assertEquals("/primary bytes=2-", requests.get(2));
    }

    @Test public void redirectIsFollowed() throws Exception {
        reply = (x, n) -> {
            if (x.getRequestURI().getPath().equals("/primary")) {
                x.getResponseHeaders().add("Location", "/moved");
                body(x, 302, new byte[0]);
            } else body(x, 200, new byte[]{5, 5, 5});
        };
        download();
        assertEquals("/moved null", requests.get(1));
        assertTrue(stages.contains("downloading"));
    }

    @Test public void cancelStopsTheDownloadAndKeepsThePartToResume() throws Exception {
        reply = (x, n) -> {
            x.sendResponseHeaders(200, ModelDownloader.EXPECTED_BYTES);
            OutputStream o = x.getResponseBody();
            try { for (int i = 0; i < 200; i++) { o.write(new byte[65536]); o.flush(); Thread.sleep(20); } }
            catch (InterruptedException | IOException ignored) {}
        };
        ModelDownloader.start(app(), (pct, bytes, total, stage, err) -> {
            stages.add(stage);
            if (stage.equals("downloading")) ModelDownloader.cancel();
            if (stage.equals("error")) finished.countDown();
        });
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        assertFalse(ModelDownloader.isRunning());
        assertEquals(1, requests.size());
        assertTrue(part().length() > 0);
        assertFalse(stages.contains("checking"));
    }

    @Test public void anInstalledModelIsReportedDoneWithoutDownloading() throws Exception {
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(Whisper.baseFile(app()), "rw")) { f.setLength(11L << 20); }
        download();
        assertEquals(List.of("done"), stages);
        assertTrue(requests.isEmpty());
        ModelDownloader.deleteModel(app());
        assertFalse(Whisper.baseFile(app()).exists());
    }
}
