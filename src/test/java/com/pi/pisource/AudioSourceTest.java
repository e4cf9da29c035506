/*
 * Checks the microphone audio source against Robolectric's AudioRecord shadow: a normal open, read
 * and close at 16 bits; -1 for calls made before open or after close and for unsupported formats;
 * and 32-bit reads that hand back float samples. JUnit builds a new instance per test, so each
 * test starts with an unopened source.
 */
package com.pi.pisource;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioSourceTest {
    private final IAudioSource source =
            AudioSourceFactory.createAudioSource(IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC);
    private final byte[] buf = new byte[1024 * 1024];

    @After
    public void tearDown() {
        // Removes any custom sample source so later tests read from the shadow's default again.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void opensReadsAndCloses() {
        assertEquals(0, source.open(16000, 1, 16));
        assertEquals(16000, source.getSampleRate());
        assertEquals(1, source.getChannelCount());
        // Robolectric's minimum buffer for 16 kHz mono 16-bit is 8000 bytes.
        assertEquals(8000, source.readData(buf, buf.length));
        assertEquals(0, source.close());
    }

    @Test
    public void refusesCallsOutOfOrderAndUnsupportedFormats() {
        // None of these calls is accepted before a successful open.
        assertEquals(-1, source.readData(buf, buf.length));
        assertEquals(-1, source.getChannelCount());
        assertEquals(-1, source.getSampleRate());
        assertEquals(-1, source.close());
        assertEquals(-1, source.open(16000, 3, 16));
        assertEquals(-1, source.open(16000, 1, 24));
        // The host gives no buffer size for 8-bit PCM.
        assertEquals(-1, source.open(16000, 1, 8));
        assertEquals(0, source.open(16000, 2, 16));
        assertEquals(0, source.close());
        // Close succeeds once per open; a second close is refused.
        assertEquals(-1, source.close());
    }

    @Test
    public void readsFloatSamplesWhenOpenedWith32Bits() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Floats are written in native order, the same order the test reads them back in.
                buffer.order(ByteOrder.nativeOrder());
                for (int i = 0; i < sizeInBytes / 4; i++) {
                    buffer.putFloat(0.25f);
                }
                return sizeInBytes;
            }
        });
        assertEquals(0, source.open(8000, 1, 32));
        // 4000 bytes is 1000 floats, so 3996 is the offset of the last one checked below.
        assertEquals(4000, source.readData(buf, buf.length));
        ByteBuffer samples = ByteBuffer.wrap(buf).order(ByteOrder.nativeOrder());
        assertEquals(0.25f, samples.getFloat(0), 0f);
        assertEquals(0.25f, samples.getFloat(3996), 0f);
        assertEquals(0, source.close());
    }
}
