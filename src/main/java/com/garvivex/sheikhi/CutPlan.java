package com.garvivex.sheikhi;

import java.util.Arrays;

/**
 * Silence-aware cut planning for long sermons. The 16 kHz mono PCM is split into chunks
 * of at most 29.5 s, with each interior cut moved onto a nearby quiet spot when there is one.
 * Pure Java (no Android deps) so it is unit-testable off-device.
 */
public final class CutPlan {

    /**
     * 29.5 s × 16,000 samples/s × 2 bytes = 944,000. The 1,600-byte bucket and the 96,000-byte
     * snap window use the same rate for 50 ms and 3 s.
     */
    static final int WINDOW_BYTES = 944000;     // s16le mono @16 kHz, 29.5 s — the hard ceiling
    static final int WINDOW_MS    = 29500;
    static final int BUCKET_BYTES = 1600;       // 50 ms loudness buckets
    static final int SNAP_BYTES   = 96000;      // ±3 s snap window for a silence gap

    /**
     * Cut array [0, c1, …, total] where each interior cut is snapped inside ±3 s onto a clear
     * gap (the quietest 50 ms bucket, when it is well below the median loudness). If no bucket
     * stands out, the uniform position is kept. Chunks never exceed the window size.
     */
    static int[] planCuts(byte[] pcm, int totalBytes) {
        if (totalBytes <= 0) return new int[]{0, 0};
        if (totalBytes <= WINDOW_BYTES) return new int[]{0, totalBytes};
        // This is ceiling division done in long. For example, 2,000,000 bytes gives 3 chunks.
        int n = (int) (((long) totalBytes + WINDOW_BYTES - 1) / WINDOW_BYTES);

        // 50 ms mean-amplitude buckets over the 16-bit little-endian samples + their median "loudness".
        int[] rms = null; long median = 0;
        int buckets = totalBytes / BUCKET_BYTES;
        if (pcm != null && buckets > 0) {
            rms = new int[buckets];
            long[] sorted = new long[buckets];
            for (int b = 0; b < buckets; b++) {
                // Capping at pcm.length - 1 keeps pcm[i + 1] in bounds. A bucket past the buffer's
                // end sums nothing and rates 0.
                int start = b * BUCKET_BYTES, end = Math.min(start + BUCKET_BYTES, pcm.length - 1);
                long sum = 0;
                for (int i = start; i < end; i += 2) {
                    int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                    sum += Math.abs(s);
                }
                rms[b] = (int) (sum / Math.max(1, (end - start) / 2));
                sorted[b] = rms[b];
            }
            Arrays.sort(sorted);
            median = sorted[buckets / 2];
        }

        int[] cuts = new int[n + 1]; cuts[0] = 0; cuts[n] = totalBytes;
        for (int k = 1; k < n; k++) {
            // The long product keeps k * totalBytes from overflowing int.
            int ideal = (int) ((long) k * totalBytes / n);
            int cut = ideal;
            if (rms != null && median > 0) {
                int lo = Math.max(0, ideal - SNAP_BYTES), hi = Math.min(totalBytes, ideal + SNAP_BYTES);
                // hi can reach totalBytes, which is past the last whole bucket, so bHi is clamped.
                int bLo = lo / BUCKET_BYTES, bHi = Math.min(buckets - 1, hi / BUCKET_BYTES), best = -1;
                for (int b = bLo; b <= bHi; b++) if (best < 0 || rms[b] < rms[best]) best = b;
                // "Clear gap" = the quietest bucket is well below the median loudness — else
                // there is no silence to snap to and we keep the uniform position.
                if (best >= 0 && rms[best] * 2L <= median) cut = best * BUCKET_BYTES + BUCKET_BYTES / 2;
            }
            cut = cut - (cut % 2);                                   // sample (frame) aligned
            // A snapped cut lands mid-bucket; bucket 100 gives 160,800. If that is within 50 ms of
            // the previous cut, fall back to the even-aligned uniform position.
            if (cut <= cuts[k - 1] + BUCKET_BYTES) cut = ideal - (ideal % 2);  // strictly increasing, non-vanishing
            // Neither this chunk nor the room left for the chunks after it may pass the window.
            cut = Math.max(totalBytes - (n - k) * WINDOW_BYTES, Math.min(cuts[k - 1] + WINDOW_BYTES, cut));
            cuts[k] = cut;
        }
        return cuts;
    }

}
