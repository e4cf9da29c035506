/*
 * Package-private contract for a source that holds and returns a Surface.
 */
package com.pi.pisource;

import android.view.Surface;

interface IVideoSource
{
    int setSurfaceToUnity(Surface surface);

    Surface readFrame();

    int close();
}
