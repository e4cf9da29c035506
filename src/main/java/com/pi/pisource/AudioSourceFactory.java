/*
 * Maps an AudioSourceType to a concrete source: MIC yields an AudioRecorderSource, any other value
 * yields null.
 */
package com.pi.pisource;

public class AudioSourceFactory
{
    public static IAudioSource createAudioSource(IAudioSource.AudioSourceType sourceType) {
        IAudioSource source = null;
        if (sourceType == IAudioSource.AudioSourceType.AUDIO_SOURCE_TYPE_MIC) {
            source = new AudioRecorderSource(sourceType);
        }

        return source;
    }
}
