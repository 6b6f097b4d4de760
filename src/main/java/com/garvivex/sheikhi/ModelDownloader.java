/*
 * Downloads the speech model in the background with resume and integrity checks. start spawns one
 * worker thread that walks SOURCES in order for up to two passes, calling download for each until
 * one succeeds. download resumes any leftover .part file with an HTTP Range request, re-hashes the
 * bytes already on disk, appends the rest, then checks length and SHA-256 before renaming the part
 * onto Whisper.baseFile. The static running flag is shared by start, cancel and the copy loop, and
 * error text travels as exception-message prefixes that start and describe match on.
 */
package com.garvivex.sheikhi;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;

/**
 * Resumable downloader for the Whisper model: stream (resuming a leftover .part), verify
 * SHA-256 + size, then rename to the real model file. onProgress reports 0-100 plus a stage.
 */
public class ModelDownloader {

    public static final String MODEL_NAME = "ggml-base-q5_1.bin";
    public static final long   EXPECTED_BYTES = 59_707_625L;
    public static final String EXPECTED_SHA256 = "422f1ae452ade6f30a004d7e5c6a43195e4433bc370bf23fac9cc591f01a8898";
    /**
     * Safety margin added on top of the still-missing bytes in the free-space check: with
     * 20,000,000 bytes already in the part, usable space must reach 39,707,625 + 125,829,120 =
     * 165,536,745 bytes.
     */
    public static final long   NEEDED_FREE = 120L * 1024 * 1024;
    private static final String TAG = "SheikhiModel";

    public interface Listener { void onProgress(int pct, long bytes, long total, String stage, String error); }

    /**
     * Volatile so a cancel from another thread is seen by the worker's copy loop on its next
     * chunk.
     */
    private static volatile boolean running = false;
    public static boolean isRunning() { return running; }
    public static void cancel() { running = false; }

    public static File partFile(Context ctx) { return new File(ctx.getFilesDir(), MODEL_NAME + ".part"); }
    private static File targetFile(Context ctx) { return Whisper.baseFile(ctx); }

    public static void deleteModel(Context ctx) {
        try { Whisper.baseFile(ctx).delete(); } catch (Throwable ignore) {}
        try { partFile(ctx).delete(); } catch (Throwable ignore) {}
    }

    /** Primary first, then the public mirror (resume + sha + size all still apply). */
    public static final String[] SOURCES = {
            "https://sheikhi-models.example/sh/" + MODEL_NAME,
            "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/" + MODEL_NAME,
    };

    public static void start(final Context ctx, final Listener listener) {
        if (running) return;
        // Any existing model file over 10 MiB counts as installed and is reported done without
        // re-hashing.
        if (Whisper.baseFile(ctx).exists() && Whisper.baseFile(ctx).length() > 10 * 1024 * 1024) {
            if (listener != null) listener.onProgress(100, EXPECTED_BYTES, EXPECTED_BYTES, "done", null);
            return;
        }
        running = true;
        new Thread(new Runnable() { public void run() {
            String lastErr = null;
            // Two passes over all sources with a short pause — recovers transient drops
            // (the .part file lets each attempt resume where it left off).
            for (int pass = 1; pass <= 2 && running; pass++) {
                for (String url : SOURCES) {
                    if (!running) break;
                    try {
                        download(ctx, url, listener);
                        // A cancel that lands after the stream finished skips the done report, and
                        // the loop then exits through the error path.
                        if (running) {
                            running = false;
                            if (listener != null) listener.onProgress(100, EXPECTED_BYTES, EXPECTED_BYTES, "done", null);
                            return;
                        }
                    } catch (Throwable e) {
                        lastErr = describe(e);
                        Log.w(TAG, "download failed (" + url + "): " + e);
                        // Only a checksum failure discards the part; every other failure keeps it
                        // so the next attempt resumes.
                        if (String.valueOf(e.getMessage()).startsWith("checksum")) {
                            try { partFile(ctx).delete(); } catch (Throwable ig) {}     // corrupt → restart
                        }
                    }
                }
                try { Thread.sleep(3000); } catch (Throwable ig) {}
            }
            running = false;
            if (listener != null) listener.onProgress(0, 0, EXPECTED_BYTES, "error", lastErr == null ? "network" : lastErr);
        }}).start();
    }

    /** Turn a raw exception into a helpful message. */
    private static String describe(Throwable e) {
        // String.valueOf turns a null message into the text "null", so the prefix checks below
        // cannot throw.
        String m = String.valueOf(e.getMessage());
        // Message prefixes are tested before exception types because download throws these as
        // plain IOExceptions; the host and timeout types are IOException subclasses, so they must
        // come before the IOException test.
        if (m.startsWith("no-space")) return "المساحة لا تكفي — فرّغ ١٢٠ ميجا على الأقل ثم أعد المحاولة";
        if (m.startsWith("checksum")) return "الملف نزل تالفًا — أعد المحاولة";
        if (e instanceof UnknownHostException) return "لا يوجد اتصال بالإنترنت";
        if (e instanceof SocketTimeoutException) return "انتهت مهلة الاتصال — أعد المحاولة ويُكمّل من حيث توقف";
        if (e instanceof IOException) return "انقطع التحميل — أعد المحاولة ويُكمّل من حيث توقف";
        return "تعذّر التحميل";
    }

    private static void download(Context ctx, String src, Listener listener) throws Exception {
        File part = partFile(ctx);
        long received = part.exists() ? part.length() : 0;
        // A part at or past the full size cannot be resumed with a Range request, so it is
        // restarted from zero.
        if (received >= EXPECTED_BYTES) { try { part.delete(); } catch (Throwable ig) {} received = 0; }

        if (ctx.getFilesDir().getUsableSpace() < (EXPECTED_BYTES - received) + NEEDED_FREE)
            throw new IOException("no-space");

        HttpURLConnection conn = (HttpURLConnection) new URL(src).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);                    // 30s of no data → throw, so resume-retry kicks in
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "Sheikhi/1.0 (Android)");
        if (received > 0) conn.setRequestProperty("Range", "bytes=" + received + "-");

        int code = conn.getResponseCode();
        // Follow redirects manually if necessary (HTTPS↔HTTPS is followed automatically).
        if (code >= 300 && code < 400 && conn.getHeaderField("Location") != null) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            download(ctx, loc, listener);
            return;
        }
        if (code == 416) {   // range not satisfiable → drop the part so the next attempt starts over
            try { part.delete(); } catch (Throwable ig) {}
            conn.disconnect();
            throw new IOException("http 416");
        }
        // A 200 despite a Range request means the server sent the whole file, so received resets
        // to 0 and setLength below truncates the part.
        boolean resuming = code == 206 && received > 0;
        if (code != 200 && !resuming) { conn.disconnect(); throw new IOException("http " + code); }
        if (!resuming) received = 0;
        long total = EXPECTED_BYTES;

        if (listener != null && resuming) listener.onProgress((int) (received * 100 / total), received, total, "resuming", null);

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The digest must cover the whole file, so bytes already on disk are hashed before new
        // ones are appended.
        if (received > 0) { // feed any existing bytes into the digest
            FileInputStream fis = new FileInputStream(part);
            byte[] b = new byte[65536]; int n;
            while ((n = fis.read(b)) > 0) md.update(b, 0, n);
            try { fis.close(); } catch (Throwable ig) {}
        }

        RandomAccessFile out = new RandomAccessFile(part, "rw");
        out.setLength(received); out.seek(received);
        InputStream in = conn.getInputStream();
        byte[] buf = new byte[65536]; int n; int lastPct = -1;
        try {
            while ((n = in.read(buf)) > 0) {
                // Checked per chunk; the throw still passes through the finally block that closes
                // the file and connection.
                if (!running) throw new IOException("cancelled");
                out.write(buf, 0, n); md.update(buf, 0, n); received += n;
                // Percentage of the expected size, e.g. 29,853,812 bytes gives 50; a callback
                // fires only when the integer value changes.
                int pct = (int) (received * 100 / Math.max(1, total));
                if (pct != lastPct) { lastPct = pct; if (listener != null) listener.onProgress(pct, received, total, "downloading", null); }
            }
        } finally {
            try { out.close(); } catch (Throwable ig) {}
            try { in.close(); } catch (Throwable ig) {}
            try { conn.disconnect(); } catch (Throwable ig) {}
        }

        if (listener != null) listener.onProgress(100, received, total, "checking", null);
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) hex.append(String.format("%02x", b));
        // A short-file message does not start with "checksum", so a truncated part is kept for
        // resuming.
        if (received < EXPECTED_BYTES * 95 / 100) throw new IOException("short file " + received);
        if (!EXPECTED_SHA256.equals(hex.toString())) throw new IOException("checksum mismatch " + hex);

        File target = targetFile(ctx);
        if (target.exists()) target.delete();
        // A failed rename leaves the verified part in place for the next attempt.
        if (!part.renameTo(target)) throw new IOException("rename failed");
    }
}
