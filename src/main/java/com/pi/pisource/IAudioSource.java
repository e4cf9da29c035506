/*
 * PCM audio source contract: open with a format, pull bytes with readData, then close.
 */
package com.pi.pisource;

public interface IAudioSource
{
    enum AudioSourceType {
        AUDIO_SOURCE_TYPE_MIC,
    }

    int open(int samplerate, int channels, int bitsPerSample);

    int readData(byte[] buf, int needSize);

    int getChannelCount();

    int getSampleRate();

    int close();
}
