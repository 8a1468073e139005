package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String ORIGIN = OmniHost.ORIGIN;
    static final String ENTRY = ORIGIN + "/assets/ui/index.html";

    /** Launches MainActivity and returns the WebView over its video view. */
    static WebView launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    static WebResourceResponse response(WebView web, String url, String method, boolean mainFrame) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, OmniHost.request(url, method, mainFrame));
    }

    static int status(WebView web, String url, String method, boolean mainFrame) {
        return response(web, url, method, mainFrame).getStatusCode();
    }

    @Test public void launchesOnTheEntryPageAndRefusesOtherOrigins() {
        WebView web = launch();
        assertEquals(ENTRY, shadowOf(web).getLastLoadedUrl());
        assertEquals(403, status(web, "https://example.com/assets/ui/index.html", "GET", false));
        assertEquals(403, status(web, ORIGIN + "/other/x", "GET", false));
        assertEquals(403, status(web, "https://appassets.androidplatform.net:444/assets/ui/app.js", "GET", false));
    }

    @Test public void servesTheBundledPageWithItsHeaders() throws Exception {
        WebView web = launch();
        WebResourceResponse entry = response(web, ENTRY, "GET", true);
        assertEquals("text/html", entry.getMimeType());
        assertEquals("frame-ancestors 'none'", entry.getResponseHeaders().get("Content-Security-Policy"));
        assertEquals("nosniff", entry.getResponseHeaders().get("X-Content-Type-Options"));
        String page = new String(OmniHost.bytes(entry), StandardCharsets.UTF_8);
        assertTrue(page.contains("<script src=\"app.js\">") && page.contains("href=\"app.css\""));
        WebResourceResponse script = response(web, ORIGIN + "/assets/ui/app.js", "GET", false);
        assertTrue(new String(OmniHost.bytes(script), StandardCharsets.UTF_8).contains("OmniTransport.postMessage"));
        assertNull(script.getResponseHeaders());
        assertEquals("text/css", response(web, ORIGIN + "/assets/ui/app.css", "GET", false).getMimeType());
        assertEquals(403, status(web, ORIGIN + "/assets/ui/../x", "GET", false));
        assertEquals(403, status(web, ENTRY, "POST", true));
        assertEquals(403, status(web, ENTRY + "?debug=1", "GET", true));
        assertEquals(403, status(web, ORIGIN + "/assets/ui/missing.js", "GET", false));
    }
}
