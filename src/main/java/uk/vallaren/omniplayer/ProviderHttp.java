/*
 * Issues GET requests to a single fixed provider origin and turns every failed outcome into a
 * Failure with a short code. read() checks cancellation, validates the URL against that origin and
 * sets a call timeout from the caller's deadline. It then rejects non-success statuses, gunzips
 * bodies that begin with the gzip magic bytes and hands a size-capped stream to a Reader; json()
 * is the JSON-specific Reader. A Cancellation that a thread enters through the shared ThreadLocal
 * lets another thread abort the call that thread is running. The URL builders and the cleartext
 * check share the host computed once at class initialisation.
 */
package uk.vallaren.omniplayer;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONTokener;

/**
 * Small HTTP client boundary used by the Android provider implementation.
 *
 * <p>It centralises proxy bypass, redirect rejection, timeouts, response limits and safe error
 * categories for requests to the provider origin.</p>
 */
final class ProviderHttp {
    /**
     * Computed once when the class loads; BASE, checkedUrl, allowsCleartextHost and the streaming
     * policy endpoint all compare against this value.
     */
    static final String HOST = providerHost();
    /**
     * No port is given, so the http default of 80 applies, which is the port checkedUrl demands.
     */
    static final HttpUrl BASE = HttpUrl.get("http://" + HOST);
    /**
     * Cancellation.enter sets this on the thread that will run read(); read() and checkCancelled
     * look it up to find which Cancellation governs this thread's call.
     */
    private static final ThreadLocal<Cancellation> REQUEST = new ThreadLocal<>();

    /**
     * Redirects and silent retries are disabled, so every request ends at the URL that was
     * checked. read() also gives each call an overall timeout from its deadline, on top of these
     * 8-second connect and read limits.
     */
    private final OkHttpClient client =
            PublicNetwork.direct(new OkHttpClient.Builder())
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(false)
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(8, TimeUnit.SECONDS)
                    .build();

    /**
     * Rebuilds the host name at runtime by XORing each byte of the table with one fixed mask and
     * reading the result as ASCII.
     */
    private static String providerHost() {
        byte[] encoded = {
                0x3e, 0x3b, 0x33, 0x29, 0x23, 0x3b, 0x34, 0x3e, 0x2a, 0x3f,
                0x3b, 0x28, 0x36, 0x74, 0x29, 0x2e, 0x35, 0x28, 0x3f
        };
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] ^= 0x5a;
        }
        return new String(encoded, StandardCharsets.US_ASCII);
    }

    /** Only the provider host and one fixed relay domain may intentionally use cleartext. */
    static boolean allowsCleartextHost(String host) {
        // Matches the exact host or any subdomain of it. The leading dot means a name that only
        // ends with the same characters, without a dot boundary, does not match.
        return host.equals(HOST) || host.endsWith("." + HOST)
                || host.equals("media-relay.example")
                || host.endsWith(".media-relay.example");
    }

    /**
     * Consumes the bounded, already-decompressed body. read() keeps the code of a Failure thrown
     * here, maps an IOException to network and maps anything else to parse.
     */
    interface Reader<T> {
        T read(InputStream input) throws Exception;
    }

    /** Associates an OkHttp call with a caller's request lifetime so it can be cancelled. */
    static final class Cancellation {
        /**
         * Both fields are volatile because cancel() runs on a different thread from the one that
         * tracks and executes the call.
         */
        private volatile Call call;
        private volatile boolean cancelled;

        void enter() {
            REQUEST.set(this);
        }

        void leave() {
            REQUEST.remove();
        }

        /**
         * read() calls this before execute() and again with null afterwards. If cancel() has
         * already run, the new call is cancelled at once, so a cancel that lands before tracking
         * is not lost.
         */
        void track(Call value) {
            call = value;
            if (cancelled && value != null) {
                value.cancel();
            }
        }

        /**
         * The flag is set before call is read, so either this method sees the tracked call or
         * track() sees the flag. The flag stays set, so later checkCancelled calls on the request
         * thread keep failing.
         */
        void cancel() {
            cancelled = true;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
        }
    }

    /** Throws when the thread is interrupted or its tracked request was cancelled. */
    static void checkCancelled() throws Failure {
        // Uses isInterrupted, which leaves the thread's interrupt flag set for callers further up
        // the stack.
        Cancellation cancellation = REQUEST.get();
        if (Thread.currentThread().isInterrupted()
                || (cancellation != null && cancellation.cancelled)) {
            throw new Failure("cancelled");
        }
    }

    /**
     * Maps a non-success HTTP status to a failure code. For example 403 gives blocked, 410 gives
     * missing, and 500, like any status not listed, gives network.
     */
    static String errorCode(int status) {
        switch (status) {
            case 401: return "blocked";
            case 403: return "blocked";
            case 404: return "missing";
            case 410: return "missing";
            case 451: return "blocked";
            case 454: return "blocked";
            case 511: return "blocked";
            case 512: return "blocked";
            default: return "network";
        }
    }

    static Failure streamFailure(int status) {
        return new Failure(errorCode(status), status);
    }

    /** Every endpoint for this origin must be plaintext port 80 with no credentials or fragment. */
    static HttpUrl checkedUrl(String candidate) {
        // Returns null unless every condition holds. For example an https URL, an explicit port
        // 8080 or a URL with user info all fail, and HttpUrl.parse itself gives null for text that
        // is not an http or https URL.
        HttpUrl url = HttpUrl.parse(candidate);
        return url != null
                && HOST.equals(url.host())
                && "http".equals(url.scheme())
                && url.port() == 80
                && url.username().isEmpty()
                && url.password().isEmpty()
                && url.fragment() == null
                ? url : null;
    }

    /** Builds percent-encoded stream paths on the provider origin. */
    static String streamUrl(String type, String username, String password, String file) {
        // addPathSegment percent-encodes each value, so a slash or question mark inside a username
        // or password stays inside its own segment instead of changing the path.
        return BASE.newBuilder().addPathSegment(type).addPathSegment(username)
                .addPathSegment(password).addPathSegment(file).build().toString();
    }

    /**
     * pairs alternate name and value and must have even length; an odd count reads past the end
     * and throws ArrayIndexOutOfBoundsException. The credentials are added as query parameters
     * before the extra pairs.
     */
    static String queryUrl(String action, String username, String password, String... pairs) {
        HttpUrl.Builder builder = BASE.newBuilder().addPathSegment(action)
                .addQueryParameter("username", username)
                .addQueryParameter("password", password);
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addQueryParameter(pairs[i], pairs[i + 1]);
        }
        return builder.build().toString();
    }

    /** Reads one bounded body and returns no payload excerpt in an exception category. */
    <T> T read(String url, int limit, long deadline, Reader<T> reader) throws Failure {
        HttpUrl parsed = checkedUrl(url);
        // The cancellation check runs before the URL rejection, so a cancelled request reports
        // cancelled even when its URL is also invalid.
        checkCancelled();
        if (parsed == null) throw new Failure("unsupported");
        // This is the remaining budget in milliseconds. For example, a deadline 3,000 ms ahead of
        // now gives the whole call, body included, at most 3,000 ms.
        long timeout = deadline - SystemClock.elapsedRealtime();
        if (timeout <= 0 || Thread.currentThread().isInterrupted()) {
            throw new Failure("network");
        }
        Call call = client.newCall(new Request.Builder().url(parsed).build());
        call.timeout().timeout(timeout, TimeUnit.MILLISECONDS);
        // Registering the call lets another thread's cancel() abort execute() or a body read that
        // is already in progress.
        Cancellation cancellation = REQUEST.get();
        if (cancellation != null) cancellation.track(call);
        try (Response response = call.execute()) {
            int status = response.code();
            // Non-2xx statuses never reach the reader; the status is kept on the Failure for
            // messages such as the one for blocked.
            if (!response.isSuccessful()) throw new Failure(errorCode(status), status);
            ResponseBody body = response.body();
            if (body == null) throw new Failure("empty", status);
            try (BufferedInputStream raw = new BufferedInputStream(body.byteStream())) {
                // Marks the stream and peeks two bytes, then resets so that whichever stream is
                // chosen reads those bytes again.
                raw.mark(2);
                int first = raw.read();
                int second = raw.read();
                raw.reset();
                if (first == -1) throw new Failure("empty", status);
                // 0x1f 0x8b is the gzip magic number. Such bodies are decompressed whatever the
                // response headers say.
                InputStream source = first == 0x1f && second == 0x8b
                        ? new GZIPInputStream(raw) : raw;
                // The limit applies after decompression, so it caps the bytes the reader sees, not
                // the bytes that come over the network.
                try (InputStream input = new BoundedInput(source, limit)) {
                    T value = reader.read(input);
                    // A reader that finishes after the deadline still fails, so callers never
                    // receive a result later than the deadline they set.
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        throw new Failure("network");
                    }
                    return value;
                } catch (Failure cause) {
                    throw new Failure(cause.code, status);
                } catch (IOException cause) {
                    throw new Failure("network", status);
                } catch (Exception cause) {
                    throw new Failure("parse", status);
                }
            }
        } catch (IOException cause) {
            // An IOException from execute() after cancel() becomes cancelled rather than network,
            // because the cancelled flag is checked first.
            checkCancelled();
            throw new Failure("network");
        } finally {
            // Clears the tracked call so that a later cancel() does not act on this finished call.
            if (cancellation != null) cancellation.track(null);
        }
    }

    /** Cancels all requests submitted by this client. */
    void cancelAll() {
        // Cancels the queued and running calls of this instance's client, independent of any
        // Cancellation.
        client.dispatcher().cancelAll();
    }

    /** Reads a bounded UTF-8 JSON payload and parses it. */
    Object json(String url, long deadline) throws Failure {
        // The limit is 4 * 1024 * 1024 = 4,194,304 decoded bytes.
        return read(url, 4 * 1024 * 1024, deadline, input -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            // trim() does not remove U+FEFF, so the byte order mark is stripped separately and the
            // text is trimmed again.
            if (text.startsWith("\uFEFF")) text = text.substring(1).trim();
            // A body of only whitespace or only the byte order mark counts as empty. read()
            // rethrows these Failures with the HTTP status.
            if (text.isEmpty()) throw new Failure("empty");
            // Only an object or an array is accepted, so a bare string, a number or an HTML page
            // is reported as parse.
            if (!text.startsWith("{") && !text.startsWith("[")) throw new Failure("parse");
            return new JSONTokener(text).nextValue();
        });
    }

    /**
     * Counts the bytes handed to the reader. remaining may drop below zero; when it does, an
     * IOException is thrown, which read() reports as network.
     */
    private static final class BoundedInput extends FilterInputStream {
        private int remaining;

        BoundedInput(InputStream input, int limit) {
            super(input);
            remaining = limit;
        }

        @Override
        public int read() throws IOException {
            int value = in.read();
            // With a limit of 3, the fourth byte takes remaining to -1 and throws; end of stream
            // is never counted.
            if (value != -1 && --remaining < 0) throw new IOException();
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Asks for at most remaining bytes but at least one. A body of exactly limit bytes
            // therefore still ends normally with -1, while any extra byte drives remaining
            // negative and throws.
            int count = in.read(buffer, offset, Math.min(length, Math.max(1, remaining)));
            if (count > 0 && (remaining -= count) < 0) throw new IOException();
            return count;
        }
    }

    /** Sends neither the host name nor the rejected URL to higher-level interface or logs. */
    static final class Failure extends Exception {
        /**
         * A short code such as network or parse that callers can branch on. status is the HTTP
         * code, or 0 when no response status applies.
         */
        final String code;
        final int status;

        Failure(String code) {
            this(code, 0);
        }

        Failure(String code, int status) {
            super(message(code, status));
            this.code = code;
            this.status = status;
        }

        /**
         * Builds the user-facing text from the code, inserting only the status number. Any code
         * not listed, including network, gets the default text.
         */
        private static String message(String code, int status) {
            switch (code) {
                case "missing":
                    return "The provider could not find that content.";
                case "blocked":
                    return "The provider refused this request (status " + status + ").";
                case "empty":
                    return "The provider returned an empty response.";
                case "parse":
                    return "The provider returned an unexpected response.";
                case "credentials":
                    return "That username or password is not recognised.";
                case "subscription":
                    return "Your provider subscription is inactive or has expired.";
                case "session":
                    return "Your session has ended. Please sign in again.";
                case "unsupported":
                    return "This build does not support that operation.";
                case "cancelled":
                    return "This request was cancelled.";
                case "hls_playlist":
                    return "The provider sent an invalid or oversized HLS playlist.";
                case "hls_variant":
                    return "This HLS stream uses a format that this version cannot play.";
                case "hls_destination":
                    return "The playlist points to a media destination outside the approved list.";
                case "hls_stalled":
                    return "The live playlist stopped updating. Reconnect to try again.";
                case "surface":
                    return "The video surface is unavailable. Try the stream again.";
                case "storage":
                    return "Could not access secure device storage.";
                case "stream_format":
                    return "The provider supplied a media container that OmniPlayer cannot open.";
                case "stream_source":
                    return "The provider did not supply a valid stream address.";
                case "stream_destination":
                    return "The provider playlist points to an unapproved streaming destination.";
                case "stream_downgrade":
                    return "OmniPlayer blocked a redirect to an unencrypted connection.";
                case "blocked_cleartext":
                    return "OmniPlayer blocked a streaming destination outside its network policy.";
                case "stream_redirect_https":
                case "stream_redirect_http":
                    return "The provider redirected playback to an unapproved destination (status "
                            + status + ").";
                case "stream_redirect_loop":
                    return "The provider redirected this stream in a loop or too many times "
                            + "(status " + status + ").";
                case "stream_redirect":
                    return "The provider sent a playback redirect with no valid destination "
                            + "(status " + status + ").";
                default:
                    return "Could not reach the provider.";
            }
        }
    }
}
