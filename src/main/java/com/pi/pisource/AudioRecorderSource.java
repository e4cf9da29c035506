/*
 * Captures microphone PCM through Android's AudioRecord and hands it out as bytes through the
 * IAudioSource calls. open maps channel count and bit depth to AudioRecord constants, probes the
 * microphone with a throwaway recorder, then builds and starts the real recorder. readData,
 * getChannelCount and getSampleRate need that recorder and return -1 until open succeeds, and
 * close stops and drops it. When mEnableDenoiser is set, readData reads fixed blocks of 16-bit
 * samples, runs them through Denoiser and queues the surplus in mAudioDataBufOut between calls,
 * with mOffset holding the count of queued samples.
 */
package com.pi.pisource;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;

public class AudioRecorderSource implements IAudioSource{
    private final String TAG = "AudioRecorderSource";
    private AudioRecord mAudioRecorder = null;
    /**
     * Left at 0 for any source type other than MIC, since only MIC is mapped in the constructor.
     */
    private int mAudioSource = 0;
    /**
     * Minimum buffer size reported by getMinBufferSize, set in open; readData caps each request to
     * it.
     */
    private int mBufferSizeInBytes = 0;
    private Denoiser mDenoiser = null;
    private boolean mEnableDenoiser = false;

    // for denoiser
    private short[] mAudioDataBuf = new short [ 1024 * 1024 ];
    /**
     * Holds denoised samples not yet handed out; mOffset counts them.
     */
    private short[] mAudioDataBufOut = new short [ 1024 * 1024 ];
    private int mOffset = 0;

    public AudioRecorderSource(AudioSourceType sourceType) {
        if (sourceType == AudioSourceType.AUDIO_SOURCE_TYPE_MIC) {
            mAudioSource = MediaRecorder.AudioSource.MIC;
        }
    }

    @Override
    public int open(int samplerate, int channels, int bitsPerSample) {
        Log.i(TAG,"open audio recorder:samplerate=" + samplerate + ", channels=" + channels + ", bitsPerSample=" + bitsPerSample);
        // Any queued denoised samples are dropped on each open.
        mOffset    = 0;
        if (mEnableDenoiser) {
            // 创建并初始化降噪算法处理器
            mDenoiser = new Denoiser();
            mDenoiser.initProccesor(samplerate);
        }

        // A recorder left by an earlier open is stopped and released before it is replaced.
        if (null != mAudioRecorder) {
            mAudioRecorder.stop();
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        switch (channels) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_IN_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                break;
            default:
                Log.e(TAG,"maybe can't support " + channels + " channels, need check for it");
                return -1;
        }

        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        switch (bitsPerSample) {
            case 8:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                break;
            case 16:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 32:
                audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                break;
            default:
                Log.e(TAG,"can't support bitsPerSample" + bitsPerSample);
                return -1;
        }

        // The platform reports a negative value for a combination it rejects; that value goes on
        // to the AudioRecord constructor, whose exception lands in the catch below.
        mBufferSizeInBytes = AudioRecord.getMinBufferSize(samplerate, channelConfig, audioFormat);
        Log.d(TAG, "audio buffer size for recorder:" + mBufferSizeInBytes);
        try {
            // The probe runs and is released before the real recorder is built, so the two never
            // hold the microphone at once; an exception from the probe is caught below like any
            // other.
            if (!validateMicAvailability()){
                return -1;
            }
            Log.i(TAG, "new AudioRecord()");
            mAudioRecorder = new AudioRecord(mAudioSource,
                    samplerate,
                    channelConfig,
                    audioFormat,
                    mBufferSizeInBytes);
            mAudioRecorder.startRecording();
        } catch (Exception e) {
            Log.e(TAG,"create audio recorder failed:" + e.getMessage());
            e.printStackTrace();
            // A recorder that was built but failed to start is released, so a later open starts
            // from nothing.
            if (null != mAudioRecorder) {
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
            return -1;
        }

        return 0;
    }

    @Override
    public int readData(byte[] buf, int needSize) {
        int readSampleCount = 0;
        if (null == mAudioRecorder) {
            Log.e(TAG,"unexpected call, audio recorder is not created");
            return -1;
        }
        // needSize is in bytes; requests above the minimum buffer are cut to it, and the return
        // value tells the caller how many bytes were filled.
        if (needSize > mBufferSizeInBytes) {
            needSize = mBufferSizeInBytes;
        }

        int outSize = 0;
        if (mEnableDenoiser) {
            //mAudioDataBuf为中间缓存区，mAudioDataBufOut存储每次外界需要的数据
            int OUT_SIZE = needSize;
            // 3840 samples per read; with stereo input Denoiser gets 1920 per channel.
            int DENOISER_SIZE = 320 * 2 * 6;
            if (OUT_SIZE > DENOISER_SIZE * 2) {
                Log.w(TAG, "needSize must little than "+DENOISER_SIZE * 2 + " [needSize=" + needSize + "]");
            }
            //还没有OUT_SIZE个采样点，补足它。
            if (mOffset < OUT_SIZE) {
                // A short read returns 0 and drops the partial block without touching the queue,
                // so the caller sees no data and may call again.
                readSampleCount = mAudioRecorder.read(mAudioDataBuf,0,DENOISER_SIZE);
                if (readSampleCount != DENOISER_SIZE) {
                    Log.w(TAG, "data not enough: readSampleCount = " + readSampleCount);
                    return 0;
                }
                if (mEnableDenoiser && null != mDenoiser) {
                    mDenoiser.processNoise(mAudioDataBuf,readSampleCount);
                }
                // Example with needSize 2048 and an empty queue: 3840 samples are appended at 0,
                // 1024 samples (2048 bytes) go out and 2816 stay queued. On the next call 2816 is
                // not below 2048, so nothing is read and 1792 stay; the call after that reads
                // again, appends at 1792 and leaves 4608.
                System.arraycopy(mAudioDataBuf, 0, mAudioDataBufOut, mOffset, readSampleCount);
            }

            //从mAudioDataBufOut中读取OUT_SIZE个采样点
            for (int i = 0; i < OUT_SIZE/2; i ++ ){
                // Samples are written little-endian, low byte first.
                buf[2*i] = (byte)(mAudioDataBufOut[i] & 0xff);
                buf[2*i+1] = (byte)((mAudioDataBufOut[i] >> 8) & 0xff);

            }
            //重新调整mAudioDataBufOut
            int dataSize = mOffset + readSampleCount - OUT_SIZE / 2;
            if (dataSize > 0) {
                System.arraycopy(mAudioDataBufOut, OUT_SIZE/2, mAudioDataBufOut, 0, dataSize);
            }
            mOffset = dataSize;
            outSize = OUT_SIZE;
        } else if (mAudioRecorder.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT) {
            // AudioRecord reads float PCM into a direct buffer only.
            ByteBuffer floatBuf = ByteBuffer.allocateDirect(needSize);
            outSize = mAudioRecorder.read(floatBuf, needSize);
            if (outSize > 0) {
                floatBuf.get(buf, 0, outSize);
            }
        } else {
            // 8-bit and 16-bit formats are read straight into the caller's array.
            outSize = mAudioRecorder.read(buf, 0, needSize);
        }
        return outSize;
    }



    @Override
    public int getChannelCount() {
        if (null == mAudioRecorder) {
            Log.e(TAG,"unexpected call, audio recorder is not created");
            return -1;
        }

        return mAudioRecorder.getChannelCount();
    }

    @Override
    public int getSampleRate() {
        if (null == mAudioRecorder) {
            Log.e(TAG,"unexpected call, audio recorder is not created");
            return -1;
        }

        return mAudioRecorder.getSampleRate();
    }

    @Override
    public int close() {
        // The denoiser is released before the recorder check, so it goes even when an open failed
        // after creating it.
        if(mEnableDenoiser && mDenoiser != null) {
            mDenoiser.releaseProcessor();
            mDenoiser = null;
        }

        // Calling close twice, or without a successful open, returns -1.
        if (null == mAudioRecorder) {
            Log.e(TAG,"unexpected call, audio recorder is not created");
            return -1;
        }
        mAudioRecorder.stop();
        mAudioRecorder.release();
        mAudioRecorder = null;
        return 0;
    }

    // test audio availablity in recording
    private boolean validateMicAvailability(){
        Boolean available = true;
        // The probe always uses the MIC source at 44100 Hz mono with a 44100-byte buffer, whatever
        // format open was asked for.
        AudioRecord recorder =
                new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_DEFAULT, 44100);
        try{
            // A fresh recorder must report stopped, and after startRecording must report
            // recording; failing either check marks the microphone unavailable.
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED ){
                available = false;

            }

            recorder.startRecording();
            if(recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
                recorder.stop();
                available = false;

            }
            recorder.stop();
        } finally{
            // finally releases the probe even when startRecording throws, and that exception then
            // reaches the catch in open.
            recorder.release();
            recorder = null;
        }

        return available;
    }
}
