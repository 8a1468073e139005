/*
 * Runs a full-screen player whose interface is a WebView page, served from bundled assets under a
 * virtual HTTPS origin and layered over a hidden TextureView that RemotePlayback draws video into.
 * The page sends JSON requests through a web message listener or, on older WebViews, a JavaScript
 * interface. receive parses each request, dispatch sends sign-in through a native dialog, and
 * dispatchNative runs provider calls on worker pools and posts results back to the main thread.
 * Sign-in, restore, sign-out and renderer loss raise accountRevision and cancel pendingRequests,
 * so results that finish after an account change come back as session failures.
 */
package uk.vallaren.omniplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * HOST is the WebViewAssetLoader default domain, and ENTRY is the only page the app navigates
     * to; localPage accepts that exact path only when it has no query string.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ORIGIN = "https://" + HOST;
    private static final String UI_PATH = "/assets/ui/";
    private static final String ENTRY_PATH = UI_PATH + "index.html";
    private static final String ENTRY = ORIGIN + ENTRY_PATH;
    /**
     * Worker results and JavaScript-interface messages are posted here, so the bookkeeping in
     * pendingRequests and the replies happen on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Six threads serve ordinary provider calls; sign-in and restore go to the two-thread
     * sessionWorkers pool so they are not queued behind these.
     */
    private final ExecutorService providerWorkers = Executors.newFixedThreadPool(6);
    private final ExecutorService sessionWorkers = Executors.newFixedThreadPool(2);
    private final NativeArtwork artwork = new NativeArtwork();
    /**
     * Maps request id to its cancellation. A duplicate id replaces the earlier entry, and the
     * earlier result is then dropped by the identity check when it is posted back.
     */
    private final Map<Integer, ProviderHttp.Cancellation> pendingRequests = new HashMap<>();
    /**
     * Volatile because worker threads compare it with the revision they captured; each increment
     * makes every in-flight result stale.
     */
    private volatile int accountRevision;

    private WebView web;
    private RemotePlayback player;
    private NativeProvider provider;
    private NativeProvider.Stream currentStream;
    private FrameLayout root;
    private AlertDialog signInDialog;
    /**
     * Set first in onDestroy and read by workers, so late work stops and send writes nothing.
     */
    private volatile boolean destroyed;
    /**
     * elapsedRealtime of the last automatic renderer restart; 0 means the next renderer loss
     * restarts without asking.
     */
    private long lastRendererRestart;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        fullscreen(true);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Stays invisible until RemotePlayback shows it; added before the WebView so it sits
        // beneath the transparent page.
        TextureView video = new TextureView(this);
        video.setVisibility(View.INVISIBLE);
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Provider and player exist before the page loads, because the page can send requests as
        // soon as it runs.
        provider = new NativeProvider(new SessionVault(this));
        player = new RemotePlayback(this, video);
        createWebView();
    }

    /**
     * Used at startup and after renderer loss; the new WebView is added on top of the video view,
     * and its transparent background lets the video show through.
     */
    private void createWebView() {
        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        configureWebView();
        web.loadUrl(ENTRY);
    }

    private void configureWebView() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // No file or content URIs are reachable; every resource comes through
        // shouldInterceptRequest below.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSaveFormData(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
        // Maps /assets/ URLs to the APK's assets folder; it is only consulted after the origin,
        // method and path checks.
        WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true cancels the navigation, so every subframe navigation is blocked
                // and the main frame may only go to the exact entry page.
                return !request.isForMainFrame() || !localPage(request.getUrl());
            }

            // Overload without frame information; it applies the same entry-page rule.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !localPage(Uri.parse(url));
            }

            // Returning true tells WebView the loss was handled, so the app process survives; the
            // dead WebView cannot be reused and is destroyed and replaced.
            @Override public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                Log.w("OmniWebView", detail.didCrash()
                        ? "Renderer crashed" : "Renderer reclaimed");
                // Drop playback and pending requests tied to the lost renderer.
                stopPlayback();
                cancelProviderRequests();
                // Any provider result still in flight from the lost page now fails the revision
                // check and is reported as a session failure.
                accountRevision++;
                root.removeView(view);
                view.destroy();
                web = null;
                long now = SystemClock.elapsedRealtime();
                // A second loss within ten seconds of the last automatic restart shows a button
                // instead of looping. For example, a restart at 100000 ms and a crash at 106000 ms
                // gives 6000 ≤ 10000, so the button appears; a crash at 115000 ms restarts again.
                if (lastRendererRestart != 0 && now - lastRendererRestart <= 10000) {
                    Button retry = new Button(MainActivity.this);
                    retry.setText("Reload OmniPlayer");
                    retry.setOnClickListener(button -> {
                        root.removeView(button);
                        // Clearing the time lets the next loss after a manual reload restart
                        // automatically.
                        lastRendererRestart = 0;
                        createWebView();
                    });
                    root.addView(retry, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                } else {
                    lastRendererRestart = now;
                    createWebView();
                }
                return true;
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest req) {
                Uri url = req.getUrl();
                // Every request is answered locally: anything other than a GET to the exact local
                // origin receives the empty 403.
                if (!"GET".equals(req.getMethod()) || !localOrigin(url)) return denied();
                if (req.isForMainFrame() && !localPage(url)) return denied();
                String path = url.getPath();
                // Artwork requests go to NativeArtwork with the rest of the path, the size and
                // request query values, and the provider.
                if (path != null && path.startsWith(ArtworkPolicy.PATH)) {
                    return artwork.load(path.substring(ArtworkPolicy.PATH.length()),
                            url.getQueryParameter("size"),
                            url.getQueryParameter("request"), provider);
                }
                // Only paths under the UI folder are served; backslashes and dot segments are
                // refused, so "/assets/ui/../x" splits to a ".." segment and gets 403.
                if (path == null || !path.startsWith(UI_PATH) || path.indexOf('\\') >= 0) return denied();
                for (String segment : path.split("/")) {
                    if (".".equals(segment) || "..".equals(segment)) return denied();
                }
                WebResourceResponse asset = assets.shouldInterceptRequest(url);
                // Only the entry page gets the extra headers; they go into a new map because the
                // loader's headers may be null.
                if (asset != null && ENTRY_PATH.equals(path)) {
                    Map<String, String> headers = new HashMap<>();
                    if (asset.getResponseHeaders() != null) headers.putAll(asset.getResponseHeaders());
                    // Forbid framing of the UI page.
                    headers.put("Content-Security-Policy", "frame-ancestors 'none'");
                    headers.put("X-Content-Type-Options", "nosniff");
                    asset.setResponseHeaders(headers);
                }
                // A missing asset also gets 403, never a network fallback. The asset loader
                // answers a missing asset with an empty response rather than null.
                return asset == null || asset.getData() == null ? denied() : asset;
            }
        });
        // The listener is limited to ORIGIN, and each message is checked again for main frame,
        // source origin and the WebView's current URL being the entry page.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(web, "OmniTransport",
                    Collections.singleton(ORIGIN), (messageWeb, message, source, mainFrame,
                            replyProxy) -> {
                if (!mainFrame || !ORIGIN.equals(source.toString())
                        || !localPage(messageWeb.getUrl() == null ? null
                        : Uri.parse(messageWeb.getUrl()))) return;
                // replyProxy posts the reply back to the frame that sent the request.
                receive(message.getData(), replyProxy::postMessage);
            });
        } else {
            // Fallback for WebView versions without web message listeners.
            web.addJavascriptInterface(new LocalTransport(web), "OmniTransport");
        }
    }

    /**
     * The encoded authority must equal HOST exactly, so a URL with an explicit port such as ":443"
     * or with user info fails.
     */
    private static boolean localOrigin(Uri url) {
        return url != null && "https".equals(url.getScheme())
                && HOST.equals(url.getEncodedAuthority());
    }

    private static boolean localPage(Uri url) {
        return localOrigin(url) && ENTRY_PATH.equals(url.getEncodedPath())
                && url.getQuery() == null;
    }

    /**
     * 403 with an empty body; also used for missing assets.
     */
    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.singletonMap("X-Content-Type-Options", "nosniff"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so postMessage hands each
     * message to the main thread. owner is the WebView this object was added to; after a renderer
     * restart web points elsewhere and messages from the old view are ignored.
     */
    public final class LocalTransport {
        private final WebView owner;
        private LocalTransport(WebView owner) { this.owner = owner; }

        @JavascriptInterface public void postMessage(String data) {
            main.post(() -> {
                // Tie every reply to the exact WebView that received it and to a still-local page.
                if (!destroyed && web == owner && owner.getUrl() != null
                        && localPage(Uri.parse(owner.getUrl()))) receive(data,
                        response -> {
                    // Checked again at reply time, because the reply can arrive much later from a
                    // worker, after a restart or navigation.
                    if (web == owner && owner.getUrl() != null
                            && localPage(Uri.parse(owner.getUrl()))) {
                        // JSONObject.quote turns the response into a quoted, escaped JavaScript
                        // string literal.
                        owner.evaluateJavascript("window.omniReceive("
                                + JSONObject.quote(response) + ")", null);
                    }
                });
            });
        }
    }

    private interface Reply { void send(String response); }

    /**
     * Null or oversized payloads (over 65536 chars) are dropped, and so is malformed JSON or a
     * request missing id, plugin or method; the page gets no reply in these cases.
     */
    private void receive(String data, Reply reply) {
        if (data == null || data.length() > 65536 || destroyed) return;
        try {
            JSONObject request = new JSONObject(data);
            int id = request.getInt("id");
            // For example, {"id":7,"plugin":"cancel"} cancels request 7; its worker result later
            // finds no entry and is dropped, so request 7 gets no reply.
            if ("cancel".equals(request.optString("plugin"))) {
                ProviderHttp.Cancellation cancellation = pendingRequests.remove(id);
                if (cancellation != null) cancellation.cancel();
                return;
            }
            JSONObject args = request.optJSONObject("args");
            dispatch(id, request.getString("plugin"), request.getString("method"),
                    args == null ? new JSONObject() : args, reply);
        } catch (Exception ignored) {
        }
    }

    /**
     * Replies are {"id":…,"value":…} on success or {"id":…,"error":{code,status,message}} on
     * failure; when both are given, the error wins and the value is discarded.
     */
    private void send(Reply reply, int id, Object value, Exception error) {
        if (destroyed) return;
        try {
            JSONObject response = ProviderData.object("id", id);
            if (error == null) {
                response.put("value", value == null ? JSONObject.NULL : value);
            } else {
                // Exceptions other than ProviderHttp.Failure are reported with code "network", so
                // their messages are not sent to the page.
                ProviderHttp.Failure failure = error instanceof ProviderHttp.Failure
                        ? (ProviderHttp.Failure) error : new ProviderHttp.Failure("network");
                response.put("error", ProviderData.object("code", failure.code,
                        "status", failure.status, "message", failure.getMessage()));
            }
            reply.send(response.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * signIn ignores the page's args: credentials come from a native dialog, and a signIn while
     * the dialog is showing is answered "cancelled" at once. Every other request goes straight to
     * dispatchNative.
     */
    private void dispatch(int id, String plugin, String method, JSONObject args, Reply reply) {
        if ("provider".equals(plugin) && "signIn".equals(method)) {
            if (signInDialog != null && signInDialog.isShowing()) {
                send(reply, id, null, new ProviderHttp.Failure("cancelled"));
                return;
            }
            // The confirm callback runs the real signIn with the dialog's values; the cancel
            // callback answers "cancelled". Both clear signInDialog so a later signIn can open a
            // new one.
            signInDialog = SignInDialog.create(this, (username, password, remember) -> {
                signInDialog = null;
                try {
                    dispatchNative(id, plugin, method, ProviderData.object(
                            "username", username, "password", password,
                            "remember", remember), reply);
                } catch (Exception e) {
                    send(reply, id, null, new ProviderHttp.Failure("network"));
                }
            }, () -> {
                signInDialog = null;
                send(reply, id, null, new ProviderHttp.Failure("cancelled"));
            });
            signInDialog.show();
            return;
        }
        dispatchNative(id, plugin, method, args, reply);
    }

    /**
     * Provider calls go to a worker pool and reply later; app, keystore and libvlc calls run on
     * the calling thread and reply at once. Any exception thrown here, including "unsupported",
     * becomes an error reply.
     */
    private void dispatchNative(int id, String plugin, String method, JSONObject args,
            Reply reply) {
        try {
            if ("provider".equals(plugin)) {
                // Sign-out is handled on the calling thread after stopping media, dropping artwork
                // and invalidating all pending requests.
                if ("signOut".equals(method)) {
                    stopPlayback();
                    artwork.clear();
                    cancelProviderRequests();
                    accountRevision++;
                    provider.signOut();
                    send(reply, id, ProviderData.object("ok", true), null);
                    return;
                }
                boolean trustChange = "signIn".equals(method) || "restore".equals(method);
                if (trustChange) {
                    // Sign-in and restore change the account: stop media and
                    // invalidate pending requests.
                    stopPlayback();
                    artwork.clear();
                    cancelProviderRequests();
                    accountRevision++;
                }
                // Captured after any increment, so a signIn's own result passes the check while
                // older requests fail it.
                int expectedRevision = accountRevision;
                // Deadline leaves 100 ms of margin, e.g. a 15000 ms timeout gives a deadline 14900
                // ms from now.
                long callerDeadline = SystemClock.elapsedRealtime()
                        + NativeProvider.timeout(method) - 100;
                // Session changes run on their own workers so they are not queued
                // behind other provider requests.
                ExecutorService workers = trustChange ? sessionWorkers : providerWorkers;
                ProviderHttp.Cancellation cancellation = new ProviderHttp.Cancellation();
                // Registered before the worker starts, so a cancel can arrive while the request is
                // still queued.
                pendingRequests.put(id, cancellation);
                workers.execute(() -> {
                    cancellation.enter();
                    Object value = null;
                    Exception error = null;
                    try {
                        // A request that waited in the queue past its deadline fails as "network"
                        // without reaching the provider.
                        if (SystemClock.elapsedRealtime() >= callerDeadline) {
                            throw new ProviderHttp.Failure("network");
                        }
                        // The supplier lets the provider check mid-call whether the activity is
                        // alive and the account unchanged.
                        value = provider.execute(method, args, callerDeadline,
                                () -> !destroyed && expectedRevision == accountRevision);
                    } catch (Exception e) {
                        error = e;
                        // Log only the failure code and HTTP status.
                        if (e instanceof ProviderHttp.Failure) {
                            ProviderHttp.Failure failure = (ProviderHttp.Failure) e;
                            if ("network".equals(failure.code) || "parse".equals(failure.code)) {
                                Log.w("OmniProvider", "Provider request failed: "
                                        + failure.code + " HTTP " + failure.status);
                            }
                        }
                    } finally {
                        cancellation.leave();
                    }
                    Object finalValue = value;
                    Exception finalError = error;
                    main.post(() -> {
                        // Drops the result if the request was cancelled or its id reused; no reply
                        // is sent in that case.
                        if (pendingRequests.get(id) != cancellation) return;
                        pendingRequests.remove(id);
                        // Results from before an account change are reported as a session failure.
                        if (expectedRevision != accountRevision) {
                            send(reply, id, finalValue, new ProviderHttp.Failure("session"));
                            return;
                        }
                        send(reply, id, finalValue, finalError);
                    });
                });
            } else if ("app".equals(plugin)) {
                // App requests control artwork; any other method is "unsupported".
                if ("cancelArtwork".equals(method)) {
                    artwork.cancel(ProviderData.text(args, "request"));
                    send(reply, id, null, null);
                } else if ("clearArtwork".equals(method)) {
                    artwork.clear();
                    send(reply, id, null, null);
                } else throw new ProviderHttp.Failure("unsupported");
            } else if ("keystore".equals(plugin)) {
                send(reply, id, provider.keystore(method, args), null);
            } else if ("libvlc".equals(plugin)) {
                if ("play".equals(method)) {
                    // The handle is resolved synchronously; defaults are start at 0, hardware
                    // decoding on and a 1500 ms buffer. currentStream being set turns on native
                    // back and media-key handling.
                    currentStream = provider.resolve(ProviderData.text(args, "handle"));
                    player.play(currentStream, args.optDouble("startAt", 0),
                            args.optBoolean("hardwareDecoding", true), args.optInt("bufferMs", 1500));
                    send(reply, id, null, null);
                } else {
                    send(reply, id, playerCommand(method, args), null);
                }
            } else {
                throw new ProviderHttp.Failure("unsupported");
            }
        } catch (Exception e) {
            // Errors thrown before a worker is queued are answered here; worker errors are
            // answered from the posted result.
            send(reply, id, null, e);
        }
    }

    /**
     * Cancelling and clearing means results posted later find no entry and are dropped without a
     * reply.
     */
    private void cancelProviderRequests() {
        for (ProviderHttp.Cancellation pending : pendingRequests.values()) pending.cancel();
        pendingRequests.clear();
    }

    @Override public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // TRIM_MEMORY_RUNNING_LOW and every higher level, including the background levels, free
        // artwork and temporary provider data.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            artwork.clear();
            if (provider != null) provider.trimTemporaryData();
        }
    }

    /**
     * Player commands return JSON null; snapshot returns the player's value, and an unknown name
     * throws "unsupported", which dispatchNative turns into an error reply.
     */
    private Object playerCommand(String name, JSONObject args) throws Exception {
        switch (name) {
            case "pause": player.command(name, args); return JSONObject.NULL;
            case "resume": player.command(name, args); return JSONObject.NULL;
            case "seek": player.command(name, args); return JSONObject.NULL;
            case "stop": stopPlayback(); return JSONObject.NULL;
            case "enterFullscreen": fullscreen(true); return JSONObject.NULL;
            case "exitFullscreen": fullscreen(false); return JSONObject.NULL;
            case "setVolume": player.command(name, args); return JSONObject.NULL;
            case "setAudioTrack": player.command(name, args); return JSONObject.NULL;
            case "setSubtitleTrack": player.command(name, args); return JSONObject.NULL;
            case "setAspect": player.command(name, args); return JSONObject.NULL;
            case "snapshot": return player.snapshot();
            default: throw new ProviderHttp.Failure("unsupported");
        }
    }

    /**
     * Clearing currentStream returns back and media keys to their default handling.
     */
    private void stopPlayback() {
        currentStream = null;
        player.stop();
        player.hide();
    }

    /**
     * Enabling hides the status and navigation bars in sticky immersive mode; disabling keeps only
     * the stable layout flag, which brings the bars back.
     */
    private void fullscreen(boolean enabled) {
        int flags = enabled ? View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * web is null after a renderer loss that showed the reload button, so back then leaves the
     * activity.
     */
    @Override public void onBackPressed() {
        if (web == null) {
            super.onBackPressed();
            return;
        }
        // During playback, back becomes an Escape keydown for the page; otherwise it walks WebView
        // history and finally finishes the activity.
        if (currentStream != null) {
            web.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',"
                    + "{key:'Escape',bubbles:true}))", null);
        } else if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override public boolean onKeyDown(int code, KeyEvent event) {
        // Media keys are handled natively while a stream is playing.
        if (currentStream != null) {
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY) {
                player.command("resume", new JSONObject());
                return true;
            }
            if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                player.command("pause", new JSONObject());
                return true;
            }
            // The play-pause toggle is forwarded to the page as a MediaPlayPause keydown, leaving
            // the page to choose pause or resume.
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                web.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',"
                        + "{key:'MediaPlayPause',bubbles:true}))", null);
                return true;
            }
        }
        return super.onKeyDown(code, event);
    }

    @Override protected void onStop() {
        super.onStop();
        // Backgrounding ends playback.
        if (player != null) stopPlayback();
    }

    /**
     * destroyed is set before anything is torn down, so workers still running see it in their
     * checks and send stops replying; requests are cancelled before the pools are shut down.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        if (signInDialog != null) signInDialog.dismiss();
        cancelProviderRequests();
        stopPlayback();
        provider.close();
        providerWorkers.shutdownNow();
        sessionWorkers.shutdownNow();
        player.release();
        artwork.clear();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
