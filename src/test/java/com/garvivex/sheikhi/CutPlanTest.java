package com.garvivex.sheikhi;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 22: sermon cut planning on 16 kHz mono PCM. */
public class CutPlanTest {
    /** Loud 16-bit PCM with silent stretches [from, to) in bytes. */
    private static byte[] speech(int bytes, int... silent) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i + 1 < bytes; i += 2) { pcm[i] = (byte) 0x40; pcm[i + 1] = (byte) ((i & 2) == 0 ? 0x1F : 0xE0); }
        for (int s = 0; s < silent.length; s += 2) Arrays.fill(pcm, silent[s], silent[s + 1], (byte) 0);
        return pcm;
    }

    private static void assertWithinWindow(int[] cuts, int total) {
        assertEquals(0, cuts[0]);
        assertEquals(total, cuts[cuts.length - 1]);
        for (int k = 1; k < cuts.length; k++) {
            assertTrue("chunk " + k + " " + Arrays.toString(cuts), cuts[k] - cuts[k - 1] <= CutPlan.WINDOW_BYTES);
            assertTrue(cuts[k] > cuts[k - 1]);
        }
    }

    @Test public void cutsSnapToTheQuietBucketNearEachUniformCut() {
        int total = 2_000_000;                                   // 62.5 s: three chunks, uniform cuts at 666,666 and 1,333,333
        byte[] pcm = speech(total, 640_000, 641_600, 1_360_000, 1_361_600);
        int[] cuts = CutPlan.planCuts(pcm, total);
        assertArrayEquals(new int[]{0, 640_800, 1_360_800, total}, cuts);
        assertWithinWindow(cuts, total);
    }

    @Test public void withoutAClearGapTheEvenUniformPositionStays() {
        int total = 2_000_001;
        int[] cuts = CutPlan.planCuts(speech(total), total);
        assertArrayEquals(new int[]{0, 666_666, 1_333_334, total}, cuts);
        // a gap beyond ±3 s is not taken either
        cuts = CutPlan.planCuts(speech(total, 400_000, 401_600), total);
        assertArrayEquals(new int[]{0, 666_666, 1_333_334, total}, cuts);
    }

    @Test public void aSnapNeverMakesAChunkLongerThanTheWindow() {
        int total = 1_800_000;                                   // two chunks of 28.1 s; a gap 2.8 s after the middle
        int[] cuts = CutPlan.planCuts(speech(total, 990_000, 991_600), total);
        assertWithinWindow(cuts, total);
        total = 2_820_000;                                       // three chunks; gaps 2.9 s before the first cut, after the second
        cuts = CutPlan.planCuts(speech(total, 846_400, 848_000, 1_972_000, 1_973_600), total);
        assertWithinWindow(cuts, total);
    }

    @Test public void shortInputIsOneChunk() {
        assertArrayEquals(new int[]{0, CutPlan.WINDOW_BYTES}, CutPlan.planCuts(null, CutPlan.WINDOW_BYTES));
        assertArrayEquals(new int[]{0, 0}, CutPlan.planCuts(new byte[0], 0));
    }
}
