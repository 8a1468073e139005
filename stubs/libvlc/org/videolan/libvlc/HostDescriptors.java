// Part of the LibVLC stand-in, not of LibVLC: a device's kernel serves a proxy file descriptor
// by calling its ProxyFileDescriptorCallback at each read's position. The host registers the
// descriptors it makes that way here, so the stand-in player reads them by position.
package org.videolan.libvlc;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostDescriptors {
    public interface Source {
        long size() throws IOException;
        int read(long position, byte[] data, int length) throws IOException;
    }

    private static final Map<FileDescriptor, Source> SOURCES = new ConcurrentHashMap<>();

    private HostDescriptors() {}

    public static void register(FileDescriptor descriptor, Source source) { SOURCES.put(descriptor, source); }
    public static void unregister(FileDescriptor descriptor) { SOURCES.remove(descriptor); }
    static Source get(FileDescriptor descriptor) { return SOURCES.get(descriptor); }
}
