// Stand-in for the LibVLC engine, which this JVM host can't load: only what the app calls.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    /** The stand-in reads nothing from the options. */
    public LibVLC(Context context, List<String> options) {}

    @Override public void release() {}
}
