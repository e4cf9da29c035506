/*
 * Runs noise suppression on interleaved stereo 16-bit samples through a WebrtcProcessor holding
 * one handle per channel. initProccesor must be called first to create the processor and both
 * handles. processNoise splits each buffer into left and right, processes each at the stored
 * sample rate and writes the results back in place; releaseProcessor frees both handles.
 */
package com.pi.pisource;

import com.pi.webrtc.WebrtcProcessor;

public class Denoiser {
    private String TAG = "Denoiser";

    private WebrtcProcessor mProcessor  = null;
    /**
     * Indexed by LEFT and RIGHT and filled by initProccesor; a 0 entry means that handle could not
     * be created.
     */
    private long[] mHandleList          = new long[2];
    private int mFrequency            = 0;
    private short[] mDataL             = new short[1024 * 8];
    private short[] mDataR             = new short[1024 * 8];
    private short[] mDataTmp           = new short[1024 * 8];
    private final int LEFT           = 0;
    private final int RIGHT          = 1;


    /**
     * 录音降噪模块
     *
     * @param p buffer for process
     * @param size size to process
     */
    public boolean processNoise(short []p, int size) {
        if(null == mProcessor){
            return false;
        }

        if(p == null){
            return false;
        }

        int j = 0;
        // Expects an even count of interleaved samples; each channel buffer holds 8192, so size
        // may be at most 16384.
        for(int i = 0; i < size; i += 2) {
            mDataL[j] = p[i];
            mDataR[j] = p[i+1];
            j++;
        }

        int trackSize = size/2;
        // If either channel fails, p is left untouched and false is returned, because results are
        // only copied back after both passes succeed.
        if(!mProcessor.processNoise(mHandleList[LEFT], mFrequency, mDataL, trackSize)) {
            return false;
        }

        if(!mProcessor.processNoise(mHandleList[RIGHT], mFrequency, mDataR, trackSize)) {
            return false;
        }

        j = 0;
        for(int i = 0; i < size; i += 2) {
            p[i] = mDataL[j];
            p[i+1] = mDataR[j];
            j++;
        }
        return true;
    }

    public boolean initProccesor(int frequency) {
        //创建降噪算法处理器
        mProcessor = new WebrtcProcessor();
        mFrequency = frequency;
        int channels = 2;
        for(int i = 0; i < channels; i++) {
            mHandleList[i] = mProcessor.init(mFrequency, 1);
            // If the first handle fails, the second is never created.
            if (0 == mHandleList[i]) {
                return false;
            }
        }
        return true;
    }

    public void releaseProcessor() {
        if (mProcessor != null) {
            mProcessor.release(mHandleList[LEFT]);
            mProcessor.release(mHandleList[RIGHT]);
        }
    }


}
