/*
 * Decides whether a playback redirect destination is allowed. permits() first refuses any
 * non-HTTPS destination whose host the cleartext predicate rejects. It then, under the object's
 * lock, refreshes the allow-list when the refresh time has passed and asks the parsed
 * PlaybackRedirects for approval. A successful fetch is kept for five minutes; a failed one leaves
 * no list, so every destination is refused until a retry thirty seconds later. parse() accepts
 * only version 1 documents with two bounded arrays of strings.
 */
package uk.vallaren.omniplayer;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieves the provider's stream-origin allow-list.
 *
 * <p>The policy cannot authorise cleartext to hosts the cleartext check rejects. A missing or
 * invalid policy therefore fails closed for every redirect. The refresh request itself uses
 * HTTPS.</p>
 */
final class ProviderStreamingPolicy implements PlaybackRedirects.Delegation {
    static final String ENDPOINT =
            "https://" + ProviderHttp.HOST + "/.well-known/omniplayer-streaming.json";
    private static final long VALID_MS = TimeUnit.MINUTES.toMillis(5);
    private static final long RETRY_MS = TimeUnit.SECONDS.toMillis(30);
    private static final long MAX_BYTES = 16_384;
    private static final int MAX_RULES = 32;

    private final Predicate<String> allowsCleartext;
    /**
     * Shared by all instances, with no redirects or retries. callTimeout caps the whole fetch,
     * body included, at 2.5 seconds, which also bounds how long permits() can hold the lock while
     * refreshing.
     */
    private final static OkHttpClient HTTP = PublicNetwork.direct(new OkHttpClient.Builder())
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(2_500, TimeUnit.MILLISECONDS)
            .build();

    private PlaybackRedirects current;
    /**
     * Starts at 0, so the first permits() call always fetches the policy.
     */
    private long refreshAt;

    ProviderStreamingPolicy(Predicate<String> allowsCleartext) {
        this.allowsCleartext = allowsCleartext;
    }

    @Override
    public synchronized boolean permits(HttpUrl destination) {
        // This check runs before any refresh, so a refused cleartext host never triggers a network
        // fetch.
        if (!destination.isHttps() && !allowsCleartext.test(destination.host())) return false;
        if (SystemClock.elapsedRealtime() >= refreshAt) refresh();
        return current != null && current.isApproved(destination);
    }

    private void refresh() {
        // The list is cleared and the short retry time set first, so every failure path below
        // leaves the policy refusing and tries again 30 seconds later.
        current = null;
        refreshAt = SystemClock.elapsedRealtime() + RETRY_MS;
        Request request = new Request.Builder()
                .url(ENDPOINT)
                .header("Accept", "application/json")
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) return;
            // Peeks one byte past the cap. If 16,385 bytes come back, the body is oversized and
            // rejected; exactly 16,384 bytes are accepted.
            byte[] bytes = response.peekBody(MAX_BYTES + 1).bytes();
            if (bytes.length > MAX_BYTES) return;
            current = parse(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
            refreshAt = SystemClock.elapsedRealtime() + VALID_MS;
        } catch (Exception rejected) {
            // The policy stays unset, so every destination is refused until the next retry.
        }
    }

    static PlaybackRedirects parse(JSONObject document) throws Exception {
        // optInt gives 0 when version is missing or not numeric, so such documents are rejected as
        // well.
        if (document.optInt("version") != 1) {
            throw new IllegalArgumentException("Unsupported policy version");
        }
        return new PlaybackRedirects(
                rules(document, "origins"), rules(document, "subdomainOrigins"));
    }

    private static String[] rules(JSONObject document, String name) throws Exception {
        // getJSONArray throws when the key is missing or is not an array, so both lists are
        // required, though either may be empty.
        JSONArray input = document.getJSONArray(name);
        if (input.length() > MAX_RULES) {
            throw new IllegalArgumentException("Too many streaming origins");
        }
        String[] output = new String[input.length()];
        for (int i = 0; i < output.length; i++) {
            Object value = input.get(i);
            // Entries must be JSON strings; numbers and nested values are rejected rather than
            // converted.
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("Invalid streaming origin");
            }
            output[i] = (String) value;
        }
        return output;
    }
}
