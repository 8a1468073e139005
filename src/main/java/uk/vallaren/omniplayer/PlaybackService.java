/*
 * Bound service that plays media on a client's Surface, driven by Messenger messages handled on
 * the main thread. PLAY stops any current playback, builds a redirect policy and opens a
 * MediaSource on a single background thread, then returns to the main thread to hand it to a
 * shared NativePlayer unless a newer request or stop has intervened. COMMAND forwards controls to
 * the player, and every change is answered with an UPDATE message carrying a JSON snapshot to the
 * latest replyTo. The revision, pending source and state strings tie these steps together and are
 * only changed on the main thread.
 */
package uk.vallaren.omniplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlaybackService extends Service {
    static final String TAG = "OmniPlayback";
    static final int PLAY = 1;
    static final int COMMAND = 2;
    static final int SNAPSHOT = 3;
    static final int UPDATE = 4;

    /**
     * One thread, so stream opens run in request order.
     */
    private final ExecutorService input = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::receive));
    private Messenger client;
    private NativePlayer player;
    private Surface surface;
    /**
     * Highest request revision seen from the client, echoed in every UPDATE.
     */
    private int revision;
    private String state = "idle", error = "";
    /**
     * Source still opening in the background; stop() closes it, and the completion check compares
     * against it.
     */
    private MediaSource pending;
    private final ProviderStreamingPolicy providerPolicy = new ProviderStreamingPolicy(
            ProviderHttp::allowsCleartextHost);

    @Override public IBinder onBind(Intent ignored) { return messenger.getBinder(); }

    private boolean receive(Message message) {
        Bundle bundle = message.getData();
        // Updates go to whichever Messenger sent the latest message.
        client = message.replyTo;
        try {
            switch (message.what) {
                case PLAY:
                    // Older PLAY or COMMAND messages are dropped, equal ones accepted; SNAPSHOT is
                    // never filtered.
                    if (message.arg1 < revision) return true;
                    revision = message.arg1;
                    play(bundle);
                    break;
                case COMMAND:
                    if (message.arg1 < revision) return true;
                    revision = message.arg1;
                    command(bundle);
                    break;
                case SNAPSHOT:
                    update();
                    break;
            }
        } catch (Exception failure) { fail(failure); }
        return true;
    }

    private void play(Bundle request) throws Exception {
        // Any earlier source, playback and surface are torn down before the new request is read.
        stop();
        String url = request.getString("media", "");
        surface = request.getParcelable("surface");
        // A missing or released surface fails immediately with a "surface" code.
        if (surface == null || !surface.isValid()) throw new ProviderHttp.Failure("surface");
        final int width = request.getInt("width"), height = request.getInt("height");
        final boolean software = request.getBoolean("software");
        final double position = request.getDouble("position");
        final String format = request.getString("format", "");
        state = "buffering";
        error = "";
        // The client hears "buffering" before the background open begins.
        update();
        final MediaCredentialGuard guard = new MediaCredentialGuard(
            request.getString("subscriber", ""),
            request.getString("secret", ""));
        final PlaybackRedirects redirects = new PlaybackRedirects(
                new String[] {ProviderHttp.BASE.toString(), ProviderHttp.BASE.newBuilder()
                    .scheme("https").port(443).build().toString()},
                getResources().getStringArray(R.array.approved_playback_subdomain_origins),
                redirect -> MediaCredentialGuard.permitsPublicDelivery(redirect) && guard.permits(redirect)
                        || providerPolicy.permits(redirect)
        );
        final MediaSource source = new MediaSource(url, redirects);
        pending = source;
        // Captured now so the completion can tell whether a newer PLAY, stop or destroy happened
        // meanwhile.
        final int token = revision;
        input.execute(() -> {
            Exception failure = null;
            try { source.open(this, format, request.getBoolean("live")); }
            catch (Exception error) { failure = error; }
            final Exception result = failure;
            main.post(() -> {
                // A superseded open closes its own source instead of playing it.
                if (token != revision || pending != source) { source.close(); return; }
                pending = null;
                if (result != null) { fail(result); return; }
                try {
                    if (player == null) {
                        player = new NativePlayer(this);
                    }
                    player.play(source, surface, width, height, position, software,
                            request.getInt("bufferMs", 1500));
                    // An empty state tells update() to take the snapshot from the player instead.
                    state = "";
                    update();
                } catch (Exception playFailure) { source.close(); fail(playFailure); }
            });
        });
    }

    private void command(Bundle request) throws Exception {
        String method = request.getString("method", "");
        // "stop" works even when no player has been created.
        if ("stop".equals(method)) { stop(); update(); return; }
        if (player == null) return;
        switch (method) {
            case "pause": player.pause(); break;
            case "resume": player.resume(); break;
            case "seek": player.seek(request.getDouble("seconds")); break;
            case "setVolume": player.volume(request.getDouble("volume")); break;
            case "setAspect": player.aspect(request.getString("aspect", "")); break;
            case "size": player.resize(request.getInt("width"), request.getInt("height")); break;
            case "setAudioTrack": player.setAudioTrack(request.getString("id", "")); break;
            case "setSubtitleTrack": player.setSubtitleTrack(request.getString("id", "")); break;
            // Unknown methods return without sending an update.
            default: return;
        }
        update();
    }

    private void fail(Exception failure) {
        String code = failure instanceof ProviderHttp.Failure
                ? ((ProviderHttp.Failure) failure).code : "network";
        int status = failure instanceof ProviderHttp.Failure
                ? ((ProviderHttp.Failure) failure).status : 0;
        // Redirect failures are not logged here.
        if (!code.startsWith("stream_redirect")) {
            Log.w(TAG, "Playback failed: " + code + " HTTP " + status);
        }
        // stop() clears the error, so the error state is set after it.
        stop();
        state = "error";
        error = failure instanceof ProviderHttp.Failure
                ? failure.getMessage()
                : new ProviderHttp.Failure(code, status).getMessage();
        update();
    }

    private void update() {
        if (client == null) return;
        try {
            // A player snapshot is used only while playback was handed off; otherwise a zeroed
            // snapshot with the service's own state is built.
            JSONObject snapshot = player != null && state.isEmpty()
                    ? player.snapshot()
                    : ProviderData.object("state", state, "position", 0, "duration", 0,
                    "audioTracks", new JSONArray(),
                    "subtitleTracks", new JSONArray());
            if (!error.isEmpty()) snapshot.put("message", error);
            Message reply = Message.obtain(null, UPDATE, revision, 0);
            Bundle bundle = new Bundle();
            bundle.putString("snapshot", snapshot.toString());
            reply.setData(bundle);
            client.send(reply);
        } catch (RemoteException ignored) {
            // A client that can no longer be reached is forgotten until its next message.
            client = null;
        } catch (Exception ignored) { Log.w(TAG, "Player state unavailable"); }
    }

    private void stop() {
        if (pending != null) { pending.close(); pending = null; }
        if (player != null) player.stop();
        if (surface != null) { surface.release(); surface = null; }
        state = "idle";
        error = "";
    }

    @Override public void onDestroy() {
        // Bumping the revision makes any still-queued completion close its source instead of
        // playing.
        revision++;
        stop();
        input.shutdownNow();
        if (player != null) player.release();
        super.onDestroy();
    }
}
