package com.evvalia.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The waveform view's float ring: it keeps the newest values, in order. */
public class FloatQueueTest {

    private static float[] read(FloatQueue q, int n) {
        float[] out = new float[n];
        q.read(out, 0, n);
        return out;
    }

    @Test
    public void aWrapThatStillFitsKeepsTheUnreadValues() {
        FloatQueue q = new FloatQueue(4);
        q.write(new float[] {1, 2, 3}, 0, 3);
        read(q, 2);
        q.write(new float[] {4, 5}, 0, 2);
        assertArrayEquals(new float[] {3, 4, 5}, read(q, 3), 0f);
    }

    @Test
    public void overwritingBelowTheEndDropsTheOldestValues() {
        FloatQueue q = new FloatQueue(4);
        q.write(new float[] {1, 2, 3, 4}, 0, 4);
        read(q, 3);
        q.write(new float[] {5, 6, 7, 8}, 0, 4);
        assertArrayEquals(new float[] {5, 6, 7, 8}, read(q, 4), 0f);
    }

    @Test
    public void resizeKeepsValuesThatWrapTheEnd() {
        FloatQueue q = new FloatQueue(4);
        q.write(new float[] {1, 2, 3, 4}, 0, 4);
        read(q, 2);
        q.write(new float[] {5, 6}, 0, 2);
        q.resize(8);
        assertArrayEquals(new float[] {3, 4, 5, 6}, read(q, 4), 0f);
    }
}
