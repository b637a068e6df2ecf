package com.evvalia.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The talk job's byte ring: it keeps the newest bytes, in order. */
public class ByteQueueTest {

    private static byte[] read(ByteQueue q, int n) {
        byte[] out = new byte[n];
        q.read(out, 0, n);
        return out;
    }

    @Test
    public void writingIntoAFullQueueDropsTheOldestBytes() {
        ByteQueue q = new ByteQueue(4);
        q.write(new byte[] {1, 2, 3, 4}, 0, 4);
        q.write(new byte[] {5, 6}, 0, 2);
        assertArrayEquals(new byte[] {3, 4, 5, 6}, read(q, 4));
    }

    @Test
    public void resizeKeepsBytesThatWrapTheEnd() {
        ByteQueue q = new ByteQueue(4);
        q.write(new byte[] {1, 2, 3, 4}, 0, 4);
        read(q, 2);
        q.write(new byte[] {5, 6}, 0, 2);
        q.resize(8);
        assertArrayEquals(new byte[] {3, 4, 5, 6}, read(q, 4));
    }
}
