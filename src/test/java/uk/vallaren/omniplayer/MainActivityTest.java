package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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

    @Test public void launchesOnTheEntryPageAndRefusesOtherOrigins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(1);
        assertEquals("https://appassets.androidplatform.net/assets/ui/index.html",
                shadowOf(web).getLastLoadedUrl());
        assertEquals(403, shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                request("https://example.com/assets/ui/index.html", "GET", false)).getStatusCode());
        assertEquals(403, shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                request("https://appassets.androidplatform.net/other/x", "GET", false)).getStatusCode());
    }
}
