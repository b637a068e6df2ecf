package com.evvalia.ffcodec;

import com.evvalia.utils.FFTHelp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FFTHelp as the FFT views drive it: a stop right after a start ends its thread. */
@RunWith(RobolectricTestRunner.class)
public class FFTHelpTest {
    // JUnit's own timeout fails a hung test; Robolectric's @Test(timeout) would wait for it.
    @Rule
    public Timeout mTimeout = Timeout.seconds(60);

    @Test
    public void stopRightAfterStartNeverHangs() {
        for (int i = 0; i < 100; i++) {
            FFTHelp help = new FFTHelp();
            help.start(8000, 1);
            help.stop();
        }
    }
}
