package com.evvalia.ffcodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/**
 * The native FFCodec library as the audio jobs use it: decoders started (codec, rate, channels,
 * payload type, 0) with output (0, 0, 1), talk's encoder (codec, 8000, 1, 1, bitRate), the FFT
 * view's FFT and the talk DSP. Needs java.library.path to hold libFFCodec.so.
 */
public class FFCodecTest {

    ///// helpers /////

    private static short[] tone(int n, int rate, double hz, int amp) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) (amp * Math.sin(2 * Math.PI * hz * i / rate));
        return s;
    }

    private static byte[] bytes(short[] s) {
        ByteBuffer b = ByteBuffer.allocate(s.length * 2).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(s);
        return b.array();
    }

    private static FFBufferInfo buffer(byte[] data, int offset, int len) {
        FFBufferInfo info = new FFBufferInfo();
        info.data = data;
        info.offset = offset;
        info.len = len;
        return info;
    }

    /** Sends data in chunk-sized pieces, reading after each send as the callers do. */
    private static byte[] encode(String codec, int bitRate, byte[] pcm, int chunk) {
        FFAudioEncoder enc = new FFAudioEncoder();
        assertEquals(0, enc.start(FFCodec.getCodec(codec), 8000, 1, FFCodec.FORMAT_PCM_S16, bitRate));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < pcm.length; off += chunk) {
            enc.sendBuffer(buffer(pcm, off, Math.min(chunk, pcm.length - off)));
            FFBufferInfo info = new FFBufferInfo();
            enc.readBuffer(info);
            if (info.len > 0) out.write(info.data, info.offset, info.len);
        }
        enc.stop();
        enc.release();
        return out.toByteArray();
    }

    /** Decodes frame by frame and checks every output's rate, channels and format 1. */
    private static short[] decode(String codec, int rate, int channels, int payloadType, byte[] data,
                                  int frame, int outRate, int outChannels) {
        FFAudioDecoder dec = new FFAudioDecoder();
        dec.setOutputFormat(0, 0, 1);
        assertEquals(0, dec.start(FFCodec.getCodec(codec), rate, channels, payloadType, 0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += frame) {
            dec.sendBuffer(buffer(data, off, Math.min(frame, data.length - off)));
            FFBufferInfo info = new FFBufferInfo();
            dec.readBuffer(info);
            if (info.len > 0) {
                assertEquals(outRate, info.sampleRate);
                assertEquals(outChannels, info.channels);
                assertEquals(FFCodec.FORMAT_PCM_S16, info.format);
                out.write(info.data, info.offset, info.len);
            }
        }
        dec.stop();
        dec.release();
        byte[] pcm = out.toByteArray();
        return FFCodec.toShortArray(pcm, 0, pcm.length);
    }

    /** Share of the energy of s[from..] that lies at hz, 1.0 for a pure tone. */
    private static double toneShare(short[] s, int from, int rate, double hz) {
        double re = 0, im = 0, all = 0;
        int n = s.length - from;
        for (int i = from; i < s.length; i++) {
            re += s[i] * Math.cos(2 * Math.PI * hz * i / rate);
            im += s[i] * Math.sin(2 * Math.PI * hz * i / rate);
            all += (double) s[i] * s[i];
        }
        return 2 * (re * re + im * im) / n / all;
    }

    ///// G.711 /////

    @Test
    public void pcmuAndPcmaDecodeToTheKnownPcm() {
        byte[] mulaw = {(byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xEF};
        assertArrayEquals(new short[] {0, 32124, -32124, 132},
                decode("PCMU", 8000, 1, 0, mulaw, 160, 8000, 1));
        byte[] alaw = {(byte) 0xD5, (byte) 0xAA, 0x2A, 0x55};
        assertArrayEquals(new short[] {8, 32256, -32256, -8},
                decode("PCMA", 8000, 1, 8, alaw, 160, 8000, 1));
    }

    @Test
    public void pcmuAndPcmaRoundTripATone() {
        short[] pcm = tone(1600, 8000, 440, 12000);
        for (String codec : new String[] {"PCMU", "PCMA"}) {
            byte[] coded = encode(codec, 8000, bytes(pcm), 246);
            assertEquals(pcm.length, coded.length);
            short[] back = decode(codec, 8000, 1, 0, coded, 160, 8000, 1);
            assertEquals(pcm.length, back.length);
            for (int i = 0; i < pcm.length; i++) {
                assertTrue(codec + " sample " + i, Math.abs(back[i] - pcm[i]) <= 16 + Math.abs(pcm[i]) / 16);
            }
        }
    }

    ///// G.722 /////

    @Test
    public void g722RoundTripsTalkInputAt8kHz() {
        // Talk encodes 8 kHz capture; G.722 runs at 16 kHz (64 kbit/s, 8000 bytes a second).
        short[] pcm = tone(8000, 8000, 400, 8000);
        byte[] coded = encode("G722", 16000, bytes(pcm), 320);
        assertTrue("coded " + coded.length, coded.length > 7000 && coded.length <= 8000);
        short[] back = decode("G722", 8000, 1, 9, coded, 160, 16000, 1);
        assertEquals(coded.length * 2, back.length);
        assertTrue(toneShare(back, 1600, 16000, 400) > 0.9);
    }

    ///// L16 /////

    @Test
    public void l16IsBigEndian() {
        byte[] be = {0x12, 0x34, (byte) 0xFF, (byte) 0xFE, 0x00, 0x01, (byte) 0x80, 0x00};
        short[] expected = {0x1234, -2, 1, -32768};
        assertArrayEquals(expected, decode("L16 Mono", 8000, 1, 11, be, 160, 8000, 1));
        assertArrayEquals(expected, decode("L16 Stereo", 44100, 2, 10, be, 160, 44100, 2));
    }

    ///// normalization /////

    @Test
    public void unsignedEightBitSilenceIsZero() {
        // Stereo U8 frames: silence 128, top 255, bottom 0; only the first channel is kept.
        byte[] u8 = {(byte) 128, 9, (byte) 255, 9, 0, 9};
        assertArrayEquals(new float[] {0f, 1f, -1f},
                FFCodec.normalization(FFCodec.FORMAT_PCM_U8, 2, u8, 0, u8.length), 0.01f);
    }

    ///// FFT /////

    @Test
    public void fftOfASinePeaksInItsBin() {
        // FFTHelp passes log2 of the size and reads 2n interleaved re/im floats.
        int n = 1024, bin = 37, offset = 5;
        float[] in = new float[offset + n];
        for (int i = 0; i < n; i++) in[offset + i] = (float) Math.sin(2 * Math.PI * bin * i / n);
        float[] out = new float[2 * n];
        FFT fft = new FFT();
        fft.start(10);
        assertEquals(n, fft.calc(in, offset, n, out));
        fft.stop();
        int peak = 0;
        for (int k = 1; k < n / 2; k++) {
            if (Math.hypot(out[2 * k], out[2 * k + 1]) > Math.hypot(out[2 * peak], out[2 * peak + 1])) peak = k;
        }
        assertEquals(bin, peak);
        assertEquals(n / 2, Math.hypot(out[2 * bin], out[2 * bin + 1]), 1.0); // unnormalised
    }

    ///// WebRtcDsp /////

    @Test
    public void webRtcDspRunReturnsLenBytesForOddLengths() {
        WebRtcDsp dsp = new WebRtcDsp();
        dsp.setAEC(1);
        dsp.setAGC(1);
        dsp.setNS(1, 1);
        assertEquals(0, dsp.start(8000, 200));
        byte[] pcm = bytes(tone(4000, 8000, 300, 6000));
        dsp.render(pcm, 1, 333);
        for (int len : new int[] {1, 159, 161, 333, 1001, 2047}) {
            assertEquals(len, dsp.run(pcm, 3, len).length);
        }
        dsp.stop();
        assertEquals(161, dsp.run(pcm, 0, 161).length);
        dsp.release();
        assertEquals(161, dsp.run(pcm, 0, 161).length); // handle 0
    }
}
