/*
 * Runs video playback in a bound PlaybackService and mirrors its state for the caller, with all
 * service replies handled on the main looper. play() resets state, starts a new request revision,
 * binds the service and arms a start timeout. startIfReady() sends one PLAY bundle with the stream
 * details and a Surface once both the service connection and the TextureView's texture exist,
 * whichever arrives last. The service replies with UPDATE messages tagged with the revision, and
 * replies that are stale or for an inactive request are ignored. After a decoder-retry error or a
 * lost service process, requests.fallback() decides whether playback resumes from the last
 * reported position or ends with an error status.
 */
package uk.vallaren.omniplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemotePlayback implements TextureView.SurfaceTextureListener, ServiceConnection {
    private final Activity activity;
    private final TextureView video;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * This is the reply address given to the service on every message; its handler runs receive()
     * on the main looper.
     */
    private final Messenger receiver = new Messenger(new Handler(Looper.getMainLooper(),
            this::receive));
    private final PlaybackRequests requests = new PlaybackRequests();

    private Messenger service;
    private NativeProvider.Stream stream;
    private double startAt;
    private int bufferMs;
    private boolean bound;
    /**
     * The revision for which PLAY was last sent; -1 means none. It keeps startIfReady from sending
     * twice and gates command() and snapshot().
     */
    private int sent = -1;
    /**
     * The last status returned to the caller; it holds a placeholder from status() until the
     * service reports.
     */
    private JSONObject latest;
    private Runnable timeout;

    RemotePlayback(Activity activity, TextureView video) {
        this.activity = activity;
        this.video = video;
        video.setSurfaceTextureListener(this);
        latest = status("idle", "");
    }

    void play(NativeProvider.Stream item, double position) {
        play(item, position, true, 1500);
    }

    void play(NativeProvider.Stream item, double position, boolean hardware, int buffer) {
        // Stops any previous playback first, so its timeout and service state do not carry over to
        // the new request.
        stop();
        stream = item;
        startAt = position;
        // Clamps the buffer to the range 500 to 6000 ms: 100 becomes 500 and 10,000 becomes 6,000.
        bufferMs = Math.max(500, Math.min(6000, buffer));
        requests.start(!hardware);
        latest = status("buffering", "");
        video.setVisibility(View.VISIBLE);
        bind();
        armTimeout();
        startIfReady();
    }

    private void bind() {
        if (bound) return;
        // BIND_AUTO_CREATE starts the service if needed. A false return means no connection
        // callback will come, so the request fails straight away.
        bound = activity.bindService(new Intent(activity, PlaybackService.class), this,
                Context.BIND_AUTO_CREATE);
        if (!bound) fail("The Android player could not start. Try again.");
    }

    private void armTimeout() {
        if (timeout != null) main.removeCallbacks(timeout);
        // Replaces any earlier timeout. If no playing, paused or ended state arrives within 18
        // seconds, the request fails.
        timeout = () -> fail("The stream took too long to start. Check your connection and try again.");
        main.postDelayed(timeout, 18_000);
    }

    private void startIfReady() {
        int revision = requests.revision();
        // Sends only for an active request not yet sent at this revision, with a connected service
        // and an available texture. Each of these conditions, when it becomes true, leads back
        // here.
        if (!requests.active() || sent == revision || service == null
                || !video.isAvailable()) return;
        try {
            Bundle data = new Bundle();
            data.putString("media", stream.url);
            data.putString("subscriber", stream.username);
            data.putString("secret", stream.password);
            data.putString("format", stream.format);
            data.putBoolean("live", stream.live);
            data.putDouble("position", startAt);
            data.putBoolean("software", requests.software());
            data.putInt("bufferMs", bufferMs);
            data.putInt("width", video.getWidth());
            data.putInt("height", video.getHeight());
            // Creating the Surface can throw if the texture has been released; the catch below
            // treats that as a failure.
            Surface surface = new Surface(video.getSurfaceTexture());
            try {
                data.putParcelable("surface", surface);
                // Recorded before sending. If send() hits a RemoteException, disconnected()
                // handles the loss rather than this method resending.
                sent = revision;
                send(PlaybackService.PLAY, data);
            } finally {
                // The local Surface is released after the send attempt, whether it succeeded or
                // failed.
                surface.release();
            }
        } catch (RuntimeException error) {
            fail("The video surface could not start. Try again.");
        }
    }

    private void send(int message, Bundle data) {
        if (service == null) return;
        // arg1 carries the current revision so that UPDATE replies can be matched to it.
        Message packet = Message.obtain(null, message, requests.revision(), 0);
        packet.replyTo = receiver;
        if (data != null) packet.setData(data);
        try {
            service.send(packet);
        } catch (RemoteException lost) {
            disconnected();
        }
    }

    private boolean receive(Message packet) {
        // Only updates for the current, still-active revision are used; anything else is dropped
        // but still reported as handled.
        if (packet.what == PlaybackService.UPDATE && requests.matches(packet.arg1)
                && requests.active()) {
            try {
                JSONObject next = new JSONObject(packet.getData().getString("snapshot", "{}"));
                String state = next.optString("state");
                if ("error".equals(state)) {
                    String reason = next.optString("message",
                            "The stream could not be played. Try again.");
                    // When fallback() allows a retry, playback restarts from the later of the
                    // start point and the last reported position, with a fresh timeout.
                    if (next.optBoolean("decoderRetry") && requests.fallback()) {
                        startAt = Math.max(startAt, latest.optDouble("position", 0));
                        latest = status("buffering", "");
                        armTimeout();
                        startIfReady();
                    } else {
                        fail(reason);
                    }
                    return true;
                }
                if ("playing".equals(state) || "paused".equals(state) || "ended".equals(state)) {
                    // The start timeout is cancelled once the player reaches one of these states;
                    // buffering keeps it running.
                    disarmTimeout();
                }
                latest = next;
            } catch (Exception ignored) {
                // A malformed snapshot leaves latest unchanged.
                Log.w("OmniPlayback", "Could not read player status");
            }
        }
        return true;
    }

    JSONObject snapshot() {
        // Asks the service for a fresh UPDATE but returns the cached status at once, so the reply
        // shows up on a later call.
        if (requests.active() && sent == requests.revision()) {
            send(PlaybackService.SNAPSHOT, null);
        }
        return latest;
    }

    void command(String method, JSONObject request) {
        // Commands are dropped until PLAY has been sent for the current revision.
        if (!requests.active() || sent != requests.revision()) return;
        Bundle data = new Bundle();
        data.putString("method", method);
        data.putDouble("seconds", request.optDouble("seconds", 0));
        // Missing fields default to 0 seconds, volume 100, and an empty id and aspect.
        data.putDouble("volume", request.optDouble("volume", 100));
        data.putString("id", request.optString("id", ""));
        data.putString("aspect", request.optString("aspect", ""));
        send(PlaybackService.COMMAND, data);
    }

    /**
     * Sends a stop command even when nothing is playing; send() does nothing while no service is
     * connected. The binding itself is kept.
     */
    void stop() {
        requests.stop();
        disarmTimeout();
        stream = null;
        Bundle data = new Bundle();
        data.putString("method", "stop");
        send(PlaybackService.COMMAND, data);
        latest = status("idle", "");
    }

    void hide() {
        video.setVisibility(View.INVISIBLE);
    }

    private void fail(String reason) {
        stop();
        hide();
        // Set after stop(), so the error status replaces the idle status that stop() wrote.
        latest = status("error", reason);
    }

    private void disarmTimeout() {
        if (timeout == null) return;
        main.removeCallbacks(timeout);
        timeout = null;
    }

    void release() {
        stop();
        if (bound) activity.unbindService(this);
        bound = false;
        service = null;
    }

    private void disconnected() {
        // Acts at most once per lost connection because service is cleared here.
        if (service == null) return;
        service = null;
        if (!requests.active()) return;
        Log.w("OmniPlayback", "Playback process disconnected");
        // PLAY is not resent here, because service is now null; startIfReady sends it again once
        // onServiceConnected supplies a new Messenger.
        if (requests.fallback()) {
            startAt = Math.max(startAt, latest.optDouble("position", 0));
            latest = status("buffering", "");
            armTimeout();
        } else {
            fail("The Android player stopped. Try playing this stream again.");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        startIfReady();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        disconnected();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // A dead binding does not reconnect by itself, so it is unbound and, if a request is still
        // active, bound again.
        disconnected();
        if (bound) activity.unbindService(this);
        bound = false;
        if (requests.active()) bind();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // The service returned no binder, so this request cannot be played and fails.
        fail("The Android player could not start. Try again.");
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        startIfReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        // Reports the new texture size to the service; the message is dropped when no service is
        // connected.
        Bundle data = new Bundle();
        data.putString("method", "size");
        data.putInt("width", width);
        data.putInt("height", height);
        send(PlaybackService.COMMAND, data);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (requests.active()) {
            fail("The video surface was interrupted. Try the stream again.");
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    /**
     * Builds a placeholder snapshot with zero position and duration and empty track lists, and
     * returns an empty object if building it throws.
     */
    private static JSONObject status(String state, String message) {
        try {
            return ProviderData.object("state", state, "message", message,
                    "position", 0, "duration", 0,
                    "audioTracks", new JSONArray(),
                    "subtitleTracks", new JSONArray());
        } catch (Exception impossible) {
            return new JSONObject();
        }
    }
}
