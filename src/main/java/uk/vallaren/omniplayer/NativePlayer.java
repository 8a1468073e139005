/*
 * Drives one LibVLC media player that renders a PlaybackInput's file descriptor onto a Surface and
 * reports its status as plain strings. play() attaches the surface, queues a start offset and
 * configures demuxer, decoding and caching; the event listener then moves the state between
 * buffering, playing, paused, ended and error, applying the queued seek and aspect once playback
 * begins. The source field doubles as the "something is loaded" flag: stop() clears it first, and
 * the listener and most queries go neutral while it is null.
 */
package uk.vallaren.omniplayer;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

final class NativePlayer {
    private final LibVLC vlc;
    private final MediaPlayer player;
    private String state = "idle", aspect = "contain", error = "";
    private PlaybackInput source;
    /**
     * Start offset in milliseconds, waiting for a seekable stream; 0 means none is pending.
     */
    private long pendingSeek;
    /**
     * decoderRetry marks a LibVLC error the input did not explain; started turns true at the first
     * Playing event and gates aspect updates.
     */
    private boolean decoderRetry, started;
    private int viewWidth, viewHeight;

    NativePlayer(Context context) {
        ArrayList<String> args = new ArrayList<>();
        args.add("--quiet");
        args.add("--no-metadata-network-access");
        vlc = new LibVLC(context, args);
        player = new MediaPlayer(vlc);
        player.setEventListener(event -> {
            // Events after stop() or before the first play() are dropped.
            if (source == null) return;
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    state = "buffering";
                    break;
                case MediaPlayer.Event.Buffering:
                    // A full buffer reports playing only once playback has really begun, so it
                    // never overrides a paused or not-yet-started player.
                    if (event.getBuffering() >= 100) {
                        if (started && player.isPlaying()) state = "playing";
                    } else state = "buffering";
                    break;
                case MediaPlayer.Event.Playing:
                    started = true;
                    state = "playing";
                    applyPendingSeek();
                    applyAspect();
                    break;
                case MediaPlayer.Event.Paused:
                    state = "paused";
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    if (event.getSeekable()) applyPendingSeek();
                    break;
                case MediaPlayer.Event.EndReached:
                    state = "ended";
                    break;
                case MediaPlayer.Event.EncounteredError:
                    state = "error";
                    // An error already reported by the input wins and suppresses decoderRetry;
                    // otherwise the failure is put down to decoding.
                    decoderRetry = source.error().isEmpty();
                    error = decoderRetry ? "LibVLC could not decode or render this stream." : source.error();
                    Log.w("OmniPlayback", "LibVLC reported a playback error");
                    break;
                default:
                    break;
            }
        });
    }

    void play(PlaybackInput descriptor, Surface surface, int width, int height, double position, boolean software) {
        play(descriptor, surface, width, height, position, software, 1500);
    }

    void play(PlaybackInput descriptor, Surface surface, int width, int height, double position, boolean software, int bufferMs) {
        source = descriptor;
        String format = descriptor.format();
        error = "";
        decoderRetry = false;
        player.getVLCVout().setVideoSurface(surface, null);
        // resize() ignores non-positive sizes, so a zero width keeps the previous view size.
        resize(width, height);
        player.getVLCVout().attachViews();
        started = false;
        // Seconds become milliseconds with negatives clamped: 12.5 gives 12500, -3 gives 0 (no
        // seek).
        pendingSeek = (long) (Math.max(0, position) * 1000);
        Media media = new Media(vlc, descriptor.descriptor());
        try {
            // software=true disables hardware decoding; otherwise it is enabled but not forced.
            media.setHWDecoderEnabled(!software, false);
            // Map the container format to the VLC demuxer name.
            switch (format) {
                case "mkv":
                    format = "mkv";
                    break;
                case "mp4":
                    format = "mp4";
                    break;
                case "mpegts":
                    format = "ts";
                    break;
                case "avi":
                    format = "avi";
                    break;
                case "flac":
                    format = "flac";
                    break;
                case "ogg":
                    format = "ogg";
                    break;
                case "wav":
                    format = "wav";
                    break;
                case "mp3":
                    format = "mpga";
                    break;
                case "aac":
                    format = "mp4a";
                    break;
                default:
                    // Any other format throws out of play() before the player gets media or
                    // starts.
                    throw new IllegalArgumentException("Unsupported playback format");
            }
            media.addOption(":demux=" + format);
            // One clamped value serves network, live and file caching: 200 becomes 500, 10000
            // becomes 6000.
            int buffer = Math.max(500, Math.min(6000, bufferMs));
            media.addOption(":network-caching=" + buffer);
            media.addOption(":live-caching=" + buffer);
            media.addOption(":file-caching=" + buffer);
            player.setMedia(media);
        } finally {
            media.release();
        }
        state = "buffering";
        player.play();
    }

    void pause() {
        if (source != null && player.isPlaying()) player.pause();
    }

    void resume() {
        if (source != null) player.play();
    }

    void stop() {
        // source is cleared before any LibVLC call so events fired while stopping are ignored.
        PlaybackInput descriptor = source;
        source = null;
        started = false;
        if (descriptor != null) {
            descriptor.cancel();
            // Nested finally blocks still detach views and close the input if stopping the player
            // throws.
            try {
                player.stop();
                player.setMedia(null);
            } finally {
                try {
                    if (player.getVLCVout().areViewsAttached()) player.getVLCVout().detachViews();
                } finally {
                    descriptor.close();
                }
            }
        }
        pendingSeek = 0;
        state = "idle";
    }

    void resize(int width, int height) {
        if (width <= 0 || height <= 0) return;
        viewWidth = width;
        viewHeight = height;
        player.getVLCVout().setWindowSize(width, height);
        if (started) applyAspect();
    }

    private void applyPendingSeek() {
        // The offset is cleared before setTime so it runs once even though Playing and
        // SeekableChanged both call here; until seekable it stays queued.
        if (pendingSeek > 0 && player.isSeekable()) {
            long target = pendingSeek;
            pendingSeek = 0;
            player.setTime(target);
        }
    }

    void seek(double seconds) {
        // NaN and infinite targets are ignored, negatives clamp to 0, and non-seekable streams
        // ignore the call.
        if (source != null && !Double.isNaN(seconds) && !Double.isInfinite(seconds) && player.isSeekable())
            player.setTime((long) (Math.max(0, seconds) * 1000));
    }

    void volume(double value) {
        player.setVolume((int) Math.max(0, Math.min(100, value)));
    }

    double position() {
        return source == null ? 0 : Math.max(0, player.getTime()) / 1000.0;
    }

    double duration() {
        return source == null ? 0 : Math.max(0, player.getLength()) / 1000.0;
    }

    void aspect(String mode) {
        aspect = mode;
        if (started) applyAspect();
    }

    private void applyAspect() {
        // With no view size nothing can be computed; resize() reapplies once a size arrives.
        if (viewWidth <= 0 || viewHeight <= 0) return;
        // "fill" forces the view's ratio, stretching the picture; other modes clear any forced
        // ratio.
        player.setAspectRatio("fill".equals(aspect) ? viewWidth + ":" + viewHeight : null);
        // Scale 0 leaves fitting to LibVLC; only "cover" with a known track size sets a factor.
        float scale = 0;
        IMedia.VideoTrack track;
        if ("cover".equals(aspect) && (track = player.getCurrentVideoTrack()) != null
                && track.width > 0 && track.height > 0) {
            double pixel = track.sarNum > 0 && track.sarDen > 0 ? (double) track.sarNum / track.sarDen : 1;
            // The larger ratio, using the sample aspect ratio for displayed width, fills the view
            // and overflows one side: a 1080x1920 view and a square-pixel 1920x1080 track give
            // max(0.5625, 1.78) = 1.78.
            scale = (float) Math.max(viewWidth / (track.width * pixel), viewHeight / (double) track.height);
        }
        player.setScale(scale);
    }

    private JSONArray tracks(MediaPlayer.TrackDescription[] values, int active) throws Exception {
        JSONArray result = new JSONArray();
        if (values == null) return result;
        for (MediaPlayer.TrackDescription value : values) {
            // Negative ids, LibVLC's disable entry, are skipped; the active id is flagged enabled.
            if (value.id < 0) continue;
            result.put(ProviderData.object("id", String.valueOf(value.id), "label", value.name, "enabled", value.id == active));
        }
        return result;
    }

    JSONObject snapshot() throws Exception {
        String sourceError = source == null ? "" : source.error();
        // An input-side error overrides the player's state and message; track lists are empty
        // while nothing is loaded.
        return ProviderData.object(
                "state", sourceError.isEmpty() ? state : "error",
                "message", sourceError.isEmpty() ? error : sourceError,
                "decoderRetry", sourceError.isEmpty() && decoderRetry,
                "position", position(),
                "duration", duration(),
                "audioTracks", source == null ? new JSONArray() : tracks(player.getAudioTracks(), player.getAudioTrack()),
                "subtitleTracks", source == null ? new JSONArray() : tracks(player.getSpuTracks(), player.getSpuTrack()));
    }

    boolean setAudioTrack(String id) {
        // Returns false when nothing is loaded; a non-numeric id throws NumberFormatException.
        return source != null && player.setAudioTrack(Integer.parseInt(id));
    }

    boolean setSubtitleTrack(String id) {
        // "off" maps to track -1, which turns subtitles off.
        return source != null && player.setSpuTrack("off".equals(id) ? -1 : Integer.parseInt(id));
    }

    void release() {
        // stop() closes the input and detaches views before the native objects are freed.
        stop();
        player.release();
        vlc.release();
    }
}
