// Host stand-in, not part of the app: it does what a device and the page's JavaScript would do
// for MainActivity under Robolectric, and no more. It registers the AndroidKeyStore stand-in,
// starts the provider stand-in, maps PlaybackService for bindService, gives the TextureView its
// SurfaceTexture, posts page messages through the app's own OmniTransport and reads back every
// script the app evaluates into the page.
package uk.vallaren.omniplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

public final class OmniHost {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    private static final String RECEIVE = "window.omniReceive(";
    private ActivityController<MainActivity> controller;
    private int read;
    private boolean stopped;
    private SurfaceTexture texture;
    private ServiceController<PlaybackService> playback;
    /** Every script the app evaluated into the page, in order. */
    final List<String> scripts = new ArrayList<>();

    public OmniHost() throws Exception {
        AndroidKeyStoreStandIn.register();
        ProviderStandIn.start();
        open();
    }

    /**
     * Maps a new PlaybackService for bindService. It runs in its own process on a device, so a
     * message reaches it parcelled: the service gets a Surface of its own on the same texture,
     * whatever the app releases.
     */
    private void bindPlayback() {
        Application app = RuntimeEnvironment.getApplication();
        playback = Robolectric.buildService(PlaybackService.class).create();
        Messenger service = new Messenger(playback.get().onBind(null));
        Messenger boundary = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            Message copy = Message.obtain(message);
            if (copy.getData().containsKey("surface")) copy.getData().putParcelable("surface", new Surface(texture));
            try {
                service.send(copy);
            } catch (RemoteException lost) {
                throw new IllegalStateException(lost);
            }
            return true;
        }));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                boundary.getBinder());
    }

    private void open() {
        bindPlayback();
        PageShadow.SCRIPTS.clear();
        read = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextureView video = (TextureView) root().getChildAt(0);
        texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
    }

    MainActivity activity() { return controller.get(); }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The current WebView, or null after a renderer loss that left the Reload button. */
    WebView web() {
        return child(WebView.class);
    }

    /** The first view of this kind in the activity's root, or null. */
    private <T extends View> T child(Class<T> kind) {
        for (int i = 0; i < root().getChildCount(); i++) {
            if (kind.isInstance(root().getChildAt(i))) return kind.cast(root().getChildAt(i));
        }
        return null;
    }

    /** What the activity's root shows over the video: the WebView and its URL, or the button. */
    String shows() {
        Button button = child(Button.class);
        return web() != null ? "WebView " + web().getUrl()
                : button != null ? "Button \"" + button.getText() + "\"" : "nothing";
    }

    /** Clicks the button with this text in the activity's root, as a user's tap does. */
    void press(String text) {
        Button button = child(Button.class);
        if (button == null || !text.contentEquals(button.getText())) throw new IllegalArgumentException(text);
        button.performClick();
        idle();
    }

    /**
     * Posts a page message as the page does and waits up to 40 s for the reply to its id, or
     * until a dialog shows that the reply waits on.
     */
    JSONObject post(String message) throws Exception {
        send(message);
        return await(new JSONObject(message).getInt("id"), 40_000);
    }

    /** Posts a page message through the app's own OmniTransport. */
    void send(String message) throws Exception {
        Object transport = shadowOf(web()).getJavascriptInterface("OmniTransport");
        transport.getClass().getMethod("postMessage", String.class).invoke(transport, message);
    }

    /** Waits for the reply to an id; null when none came in time or a dialog shows. */
    JSONObject await(int id, long millis) throws Exception {
        long limit = System.currentTimeMillis() + millis;
        do {
            idle();
            for (String script : scripts) {
                JSONObject reply = reply(script);
                if (reply != null && reply.optInt("id", -1) == id) {
                    scripts.remove(script);
                    return reply;
                }
            }
            if (dialog() != null && dialog().isShowing()) return null;
            Thread.sleep(5);
        } while (System.currentTimeMillis() < limit);
        return null;
    }

    /** Runs the main looper's due work and collects the scripts it evaluated. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (read < PageShadow.SCRIPTS.size()) {
            String script = PageShadow.SCRIPTS.get(read++);
            scripts.add(script);
            System.out.println("< " + masked(script));
        }
    }

    /** Artwork tokens encode the provider's host, which is never printed. */
    static String masked(String text) {
        return text.replaceAll("artwork\\\\*/[A-Za-z0-9_-]+", "artwork/<token>");
    }

    static JSONObject reply(String script) throws Exception {
        if (!script.startsWith(RECEIVE)) return null;
        String quoted = script.substring(RECEIVE.length(), script.length() - 1);
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the showing sign-in dialog and presses Sign in. */
    void signIn(String username, String password, boolean remember) {
        List<View> fields = new ArrayList<>();
        views(dialog().getWindow().getDecorView(), fields);
        ((EditText) fields.get(0)).setText(username);
        ((EditText) fields.get(1)).setText(password);
        ((CheckBox) fields.get(2)).setChecked(remember);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    void cancelDialog() {
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void views(View view, List<View> found) {
        if (view instanceof EditText || view instanceof CheckBox) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** A page resource request through the app's WebViewClient. */
    WebResourceResponse get(String path, String method) {
        WebView web = web();
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(ORIGIN + path, method, false));
    }

    /** A request as the WebView hands it to the app's WebViewClient. */
    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The whole body of a resource response; none for a response without data. */
    static byte[] bytes(WebResourceResponse response) throws IOException {
        if (response.getData() == null) return new byte[0];
        try (InputStream data = response.getData()) {
            return data.readAllBytes();
        }
    }

    void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if ("BACK".equals(name)) activity().onBackPressed();
        else activity().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    void host(String event) {
        switch (event) {
            case "renderer-gone":
                WebView web = web();
                shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
                    @Override public boolean didCrash() { return true; }
                    @Override public int rendererPriorityAtExit() { return 0; }
                });
                break;
            case "trim":
                activity().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
                break;
            case "stop":
                controller.pause().stop();
                stopped = true;
                break;
            case "restart":
                close();
                open();
                break;
            default:
                throw new IllegalArgumentException(event);
        }
        idle();
    }

    /** Closes the activity; its service, left with no client, is destroyed as on a device. */
    void close() {
        (stopped ? controller : controller.pause().stop()).destroy();
        stopped = false;
        playback.destroy();
        idle();
    }
}
