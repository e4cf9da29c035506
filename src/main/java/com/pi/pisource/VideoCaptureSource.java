/*
 * Holds one Surface handed in by setSurfaceToUnity and returns that same Surface from every
 * readFrame until close clears it, after which readFrame returns null.
 */
package com.pi.pisource;

import android.view.Surface;

public class VideoCaptureSource implements IVideoSource {
    private Surface videoSurface = null;

    @Override
    public int setSurfaceToUnity(Surface surface) {
        videoSurface = surface;
        return 0;
    }

    @Override
    public Surface readFrame() {
        return videoSurface;
    }

    @Override
    public int close() {
        videoSurface = null;
        return 0;
    }
}
