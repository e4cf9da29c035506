/*
 * Keeps WebRTC noise suppressors behind numeric handles, so callers hold only a long. init builds
 * a suppressor set to moderate noise suppression and records the channel count under a new handle.
 * processNoise looks both up and filters a short buffer frame by frame, and release drops the
 * handle and disposes its suppressor. The two maps are filled and emptied together, so a handle
 * with a suppressor also has a channel count.
 */
package com.pi.webrtc;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * WebRTC noise suppression on 16-bit PCM. Each handle stands for one suppressor made by init.
 */
public class WebrtcProcessor {
    private final Map<Long, AudioProcessing> mProcessors = new HashMap<>();
    private final Map<Long, Integer> mChannels = new HashMap<>();
    /**
     * Counts up from 1, so 0 is never a valid handle and released handles are not handed out
     * again.
     */
    private long mNextHandle = 1;

    public long init(int frequency, int channels) {
        AudioProcessing processing = new AudioProcessing();
        AudioProcessingConfig config = new AudioProcessingConfig();
        config.noiseSuppression.enabled = true;
        config.noiseSuppression.level = AudioProcessingConfig.NoiseSuppression.Level.MODERATE;
        processing.applyConfig(config);
        long handle = mNextHandle++;
        mProcessors.put(handle, processing);
        mChannels.put(handle, channels);
        return handle;
    }

    /**
     * Suppresses noise in place in the first size samples, in 10 ms frames; a last partial frame
     * is padded with silence.
     */
    public boolean processNoise(long handle, int frequency, short[] data, int size) {
        AudioProcessing processing = mProcessors.get(handle);
        if (null == processing) {
            return false;
        }
        AudioProcessingStreamConfig streamConfig = new AudioProcessingStreamConfig(frequency, mChannels.get(handle));
        // Samples in one 10 ms frame across all channels: 16000 Hz stereo gives 160 * 2 = 320
        // shorts, 640 bytes.
        int frameSize = frequency / 100 * streamConfig.channels;
        byte[] in = new byte[frameSize * 2];
        byte[] out = new byte[frameSize * 2];
        for (int start = 0; start < size; start += frameSize) {
            int count = Math.min(frameSize, size - start);
            // Clearing on each pass pads a short last frame with silence rather than leftovers
            // from the previous frame.
            Arrays.fill(in, (byte) 0);
            ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(data, start, count);
            // On failure the earlier frames are already written back, so data may be left partly
            // filtered.
            if (processing.processStream(in, streamConfig, streamConfig, out) != 0) {
                return false;
            }
            // Only count samples are copied back, so the padding never spills past size.
            ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, start, count);
        }
        return true;
    }

    public void release(long handle) {
        AudioProcessing processing = mProcessors.remove(handle);
        mChannels.remove(handle);
        if (null != processing) {
            processing.dispose();
        }
    }
}
