// Stand-in for the LibVLC engine, which this JVM host can't load: only what the app calls.
package org.videolan.libvlc;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final FileDescriptor descriptor;
    final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVLC, FileDescriptor fd) {
        descriptor = fd;
    }

    /** The stand-in decodes nothing, so the decoder choice changes nothing. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {
        options.add(option);
    }

    /** The demuxer named by a ":demux=" option, or "". */
    String demux() {
        String name = "";
        for (String option : options) if (option.startsWith(":demux=")) name = option.substring(7);
        return name;
    }

    @Override public void release() {}
}
