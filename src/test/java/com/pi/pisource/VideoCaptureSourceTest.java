/*
 * Checks that VideoCaptureSource returns from readFrame the very Surface given to
 * setSurfaceToUnity, and null once it is closed.
 */
package com.pi.pisource;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureSourceTest {
    @Test
    public void readFrameGivesTheSurfaceUntilClose() {
        VideoCaptureSource source = new VideoCaptureSource();
        // Any real Surface will do; texture name 0 is used only to build one.
        Surface surface = new Surface(new SurfaceTexture(0));
        source.setSurfaceToUnity(surface);
        assertSame(surface, source.readFrame());
        source.close();
        assertNull(source.readFrame());
    }
}
