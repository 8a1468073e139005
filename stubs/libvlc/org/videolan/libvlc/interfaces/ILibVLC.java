// Stand-in for the LibVLC engine, which this JVM host can't load: only what the app calls.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
