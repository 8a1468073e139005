// Stand-in for the LibVLC engine, which this JVM host can't load: only what the app calls. It
// plays in the plain way a renderer stand-in can: it reads the media's descriptor on its own
// thread at a nominal bitrate, checks the first bytes against the ":demux=" option, and posts
// the engine's events on the main looper. It decodes and renders nothing.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    /** Time follows the bytes read at this nominal bitrate, 2 Mbit/s. */
    static final int BYTES_PER_SECOND = 250_000;

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int SeekableChanged = 0x10e;

        public final int type;
        private final float buffering;
        private final boolean seekable;

        Event(int type, float buffering, boolean seekable) {
            this.type = type;
            this.buffering = buffering;
            this.seekable = seekable;
        }

        public float getBuffering() { return buffering; }
        public boolean getSeekable() { return seekable; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Vout vout = new Vout();
    private volatile EventListener listener;
    private Media media;
    private Thread reader;
    private volatile boolean paused, opened, seekable;
    private volatile long read, size = -1, seekTo = -1;
    private int audioTrack = -1, spuTrack = -1;

    public MediaPlayer(ILibVLC libVLC) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }
    public IVLCVout getVLCVout() { return vout; }
    public void setMedia(IMedia media) { this.media = (Media) media; }
    public boolean isPlaying() { return opened && !paused && reader != null && reader.isAlive(); }
    public boolean isSeekable() { return seekable; }
    /**
     * Time follows the bytes read, not the decoded media as in LibVLC: 500,000 bytes read give
     * 2,000 ms.
     */
    public long getTime() { return read * 1000 / BYTES_PER_SECOND; }
    /**
     * Only a proxy descriptor's size sets a length here (1,000,000 bytes give 4,000 ms); any other
     * input keeps -1, where LibVLC reports the duration it finds in the media.
     */
    public long getLength() { return size < 0 ? -1 : size * 1000 / BYTES_PER_SECOND; }
    public void setAspectRatio(String aspect) {}
    public void setScale(float scale) {}
    public IMedia.VideoTrack getCurrentVideoTrack() { return null; }
    public int getAudioTrack() { return audioTrack; }
    public int getSpuTrack() { return spuTrack; }

    /** One audio track once the input is open, and "Disable"; no subtitle track but "Disable". */
    public TrackDescription[] getAudioTracks() {
        return opened ? new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")} : null;
    }

    public TrackDescription[] getSpuTracks() {
        return opened ? new TrackDescription[] {new TrackDescription(-1, "Disable")} : null;
    }

    public boolean setAudioTrack(int index) {
        if (index != -1 && !(opened && index == 1)) return false;
        audioTrack = index;
        return true;
    }

    public boolean setSpuTrack(int index) {
        if (index != -1) return false;
        spuTrack = index;
        return true;
    }

    /** The stand-in renders no sound; the volume is accepted. */
    public int setVolume(int volume) {
        return 0;
    }

    public long setTime(long time) {
        if (!seekable) return -1;
        // A seek moves the byte offset, clamped to the size: with a size of 500,000, 3,000 ms
        // gives 750,000, which clamps to 500,000, yet 3,000 is returned.
        long target = Math.max(0, Math.min(size, time * BYTES_PER_SECOND / 1000));
        seekTo = target;
        read = target;
        return time;
    }

    public void play() {
        if (reader != null && reader.isAlive()) {
            if (paused) {
                paused = false;
                post(Event.Playing);
            }
            return;
        }
        if (media == null) return;
        Media input = media;
        paused = opened = seekable = false;
        read = 0;
        size = seekTo = -1;
        reader = new Thread(() -> read(input), "LibVLC stand-in input");
        reader.start();
    }

    public void pause() {
        if (!isPlaying()) return;
        paused = true;
        post(Event.Paused);
    }

    public void stop() {
        Thread running = reader;
        reader = null;
        opened = paused = false;
        if (running != null) running.interrupt();
        post(Event.Stopped);
    }

    public void release() {
        stop();
        media = null;
        listener = null;
    }

    private void read(Media input) {
        report(Event.Opening);
        HostDescriptors.Source proxy = HostDescriptors.get(input.descriptor);
        byte[] chunk = new byte[BYTES_PER_SECOND / 10];
        // The stream is left open: closing it would close the app's descriptor.
        FileInputStream stream = proxy == null ? new FileInputStream(input.descriptor) : null;
        try {
            if (proxy != null) {
                long length = proxy.size();
                if (reader != Thread.currentThread()) return;
                size = length;
                seekable = true;
                report(Event.SeekableChanged);
            }
            while (reader == Thread.currentThread()) {
                if (paused) {
                    Thread.sleep(50);
                    continue;
                }
                long target = seekTo;
                seekTo = -1;
                long at = target >= 0 ? target : read;
                int count = proxy != null ? (at >= size ? -1 : proxy.read(at, chunk, chunk.length))
                        : piped(stream, input.descriptor, chunk);
                // A stopped input's late results are dropped.
                if (reader != Thread.currentThread()) return;
                if (count <= 0) {
                    report(Event.EndReached);
                    return;
                }
                if (!opened) {
                    // This stands in for LibVLC's demuxer probing: only the leading bytes of the
                    // first chunk are checked against the container the option names.
                    if (!matches(input.demux(), chunk, count)) {
                        report(Event.EncounteredError);
                        return;
                    }
                    opened = true;
                    audioTrack = 1;
                    report(Event.Playing);
                    report(Event.Buffering);
                }
                if (seekTo < 0) read = at + count;
                // One 25,000-byte chunk every 100 ms paces the input at the nominal 250,000 bytes
                // a second, not at the media's own rate as in LibVLC.
                Thread.sleep(100);
            }
        } catch (InterruptedException stopped) {
            // stop() ends the input.
        } catch (IOException failure) {
            report(Event.EncounteredError);
        }
    }

    /** Posts an event of the input thread while it is still the player's current one. */
    private void report(int type) {
        if (reader == Thread.currentThread()) post(type);
    }

    /** A pipe here is a file: at its end, a read waits for more until the writer closes. */
    private int piped(FileInputStream stream, FileDescriptor descriptor, byte[] chunk)
            throws IOException, InterruptedException {
        while (true) {
            int count = stream.read(chunk);
            if (count > 0) return count;
            if (!writerOpen(descriptor)) return stream.read(chunk);
            Thread.sleep(20);
        }
    }

    private static boolean writerOpen(FileDescriptor descriptor) throws IOException {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            Path own = Paths.get("/proc/self/fd/" + number.getInt(descriptor));
            Path file = Files.readSymbolicLink(own);
            try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                for (Path other : open) {
                    try {
                        if (!other.equals(own) && file.equals(Files.readSymbolicLink(other))) return true;
                    } catch (IOException closedMeanwhile) {
                        // Not a descriptor of this file any more.
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException unreadable) {
            throw new IOException(unreadable);
        }
    }

    /** The first bytes must be those of the container the demuxer option names. */
    private static boolean matches(String demux, byte[] data, int count) {
        switch (demux) {
            case "ts": return data[0] == 0x47 && (count <= 188 || data[188] == 0x47);
            case "mp4": return count >= 8 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p';
            case "mkv": return count >= 4 && (data[0] & 0xff) == 0x1a && data[1] == 0x45 && (data[2] & 0xff) == 0xdf && (data[3] & 0xff) == 0xa3;
            case "avi": case "wav": return count >= 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
            case "flac": return count >= 4 && data[0] == 'f' && data[1] == 'L' && data[2] == 'a' && data[3] == 'C';
            case "ogg": return count >= 4 && data[0] == 'O' && data[1] == 'g' && data[2] == 'g' && data[3] == 'S';
            case "mpga": return count >= 3 && (data[0] == 'I' && data[1] == 'D' && data[2] == '3' || (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0);
            case "mp4a": return count >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xf6) == 0xf0;
            default: return true;
        }
    }

    private void post(int type) {
        // Every event carries a buffering of 100 and the current seekable flag, and no time,
        // position or length events are ever posted, unlike LibVLC.
        Event event = new Event(type, 100f, seekable);
        main.post(() -> {
            EventListener current = listener;
            if (current != null) current.onEvent(event);
        });
    }

    private static final class Vout implements IVLCVout {
        private boolean attached;

        /**
         * Surfaces and window sizes are ignored, as nothing is rendered.
         */
        @Override public void setVideoSurface(Surface surface, SurfaceHolder holder) {}
        @Override public void setWindowSize(int width, int height) {}
        @Override public void attachViews() { attached = true; }
        @Override public void detachViews() { attached = false; }
        @Override public boolean areViewsAttached() { return attached; }
    }
}
