// Stand-in for the LibVLC engine, which this JVM host can't load: only what the app calls.
package org.videolan.libvlc.interfaces;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder holder);
    void setWindowSize(int width, int height);
    void attachViews();
    void detachViews();
    boolean areViewsAttached();
}
