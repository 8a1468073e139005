// Stand-in for the LibVLC engine, which this JVM host can't load: only what the app calls.
// It keeps the player's state plainly; it decodes and renders nothing.
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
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

    private final Vout vout = new Vout();
    private EventListener listener;
    private IMedia media;
    private boolean playing, seekable;
    private long time, length = -1;
    private int volume = 100, audioTrack = -1, spuTrack = -1;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(ILibVLC libVLC) {}

    public void setEventListener(EventListener listener) { this.listener = listener; }
    public IVLCVout getVLCVout() { return vout; }
    public void setMedia(IMedia media) { this.media = media; }
    public boolean isPlaying() { return playing; }
    public boolean isSeekable() { return seekable; }
    public long getTime() { return time; }
    public long getLength() { return length; }
    public void setAspectRatio(String aspect) { aspectRatio = aspect; }
    public void setScale(float scale) { this.scale = scale; }
    public IMedia.VideoTrack getCurrentVideoTrack() { return null; }
    public TrackDescription[] getAudioTracks() { return null; }
    public int getAudioTrack() { return audioTrack; }
    public TrackDescription[] getSpuTracks() { return null; }
    public int getSpuTrack() { return spuTrack; }
    public boolean setAudioTrack(int index) { audioTrack = index; return true; }
    public boolean setSpuTrack(int index) { spuTrack = index; return true; }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public long setTime(long time) {
        this.time = time;
        return time;
    }

    public void play() {
        if (media == null) return;
        playing = true;
        post(Event.Playing);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        post(Event.Paused);
    }

    public void stop() {
        playing = false;
        time = 0;
        post(Event.Stopped);
    }

    public void release() {
        stop();
        media = null;
        listener = null;
    }

    private void post(int type) {
        if (listener != null) listener.onEvent(new Event(type, 100f, seekable));
    }

    private static final class Vout implements IVLCVout {
        private boolean attached;

        @Override public void setVideoSurface(Surface surface, SurfaceHolder holder) {}
        @Override public void setWindowSize(int width, int height) {}
        @Override public void attachViews() { attached = true; }
        @Override public void detachViews() { attached = false; }
        @Override public boolean areViewsAttached() { return attached; }
    }
}
