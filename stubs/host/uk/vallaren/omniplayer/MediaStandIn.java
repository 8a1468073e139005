// Stand-in for the provider's media delivery, which can't be had here; not part of the app. The
// provider stand-in hands it the media paths: files made in the container their extension names,
// answering Range, live MPEG-TS as a stream, live HLS whose window moves with the clock, the
// redirects and gateway failures an account's data names, and the HTTPS streaming policy.
package uk.vallaren.omniplayer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates media and serves it over HTTPS. startTls makes a two-day self-signed PKCS12
 * certificate with keytool and points the JVM trust store at that file. Its handler answers the
 * streaming-policy path from the catalogue and passes every other path to ProviderStandIn.serve.
 * serve applies an account's delay, then its redirect, then its count of 503 gateway failures,
 * which FAILURES keeps per path for as long as the process runs. It then picks an answer from the
 * file name: a playlist, a TS segment, a live TS stream or a progressive file. bytes() works out
 * each byte from its offset, so any range can be sent without storing the file.
 */
final class MediaStandIn {
    /** Nominal bitrate of all media here, as the LibVLC stand-in assumes: 2 Mbit/s. */
    static final int BYTES_PER_SECOND = 250_000;
    static final int SEGMENT_SECONDS = 2;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final Pattern HLS = Pattern.compile("(\\d+)(?:_(\\d+))?(?:_(\\d+))?\\.([a-z0-9]+)");
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();

    private MediaStandIn() {}

    /** HTTPS on 443 with a certificate made now for the provider host and the data's hosts. */
    static void startTls(Iterable<String> hosts, JSONObject catalogue) throws Exception {
        File store = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "stand-in.p12");
        store.delete();
        StringBuilder names = new StringBuilder();
        for (String host : hosts) names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=provider stand-in", "-ext", names.toString(), "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "stand-in").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        // The client trusts the certificate; these are set before any client is built.
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(store)) { keys.load(input, "stand-in".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(ProviderStandIn.ADDRESS, 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().equals("/.well-known/omniplayer-streaming.json")) {
                    ProviderStandIn.serve(exchange);
                    return;
                }
                JSONObject policy = catalogue.getJSONObject("streamingPolicy");
                ProviderStandIn.send(exchange, 200, "application/json", new JSONObject().put("version", 1)
                        .put("origins", policy.getJSONArray("origins"))
                        .put("subdomainOrigins", policy.getJSONArray("subdomainOrigins")).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception failure) {
                ProviderStandIn.send(exchange, 500, "text/plain", new byte[0]);
            }
        });
        server.start();
    }

    /**
     * Answers a media path. On the provider host, an account's redirect and gateway failures come
     * first; /media/ paths elsewhere carry no credentials.
     */
    static void serve(HttpExchange exchange, String path, JSONObject account, boolean provider,
            JSONObject catalogue) throws Exception {
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (account != null) Thread.sleep(account.optLong("delayMs"));
        if (provider && !account.optString("redirect").isEmpty()) {
            String target = account.getString("redirect").replace("{host}", ProviderHttp.HOST)
                    .replace("{user}", account.getString("username"))
                    .replace("{pass}", account.getString("password")).replace("{file}", file);
            exchange.getResponseHeaders().set("Location", target);
            ProviderStandIn.send(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        if (provider && FAILURES.merge(path, 1, Integer::sum) <= account.optInt("gateway")) {
            ProviderStandIn.send(exchange, 503, "text/plain", new byte[0]);
            return;
        }
        Matcher hls = HLS.matcher(file);
        if (!hls.matches()) {
            ProviderStandIn.send(exchange, 404, "text/plain", new byte[0]);
        } else if (hls.group(4).equals("m3u8")) {
            ProviderStandIn.send(exchange, 200, "application/vnd.apple.mpegurl", playlist(hls).getBytes(StandardCharsets.UTF_8));
        } else if (hls.group(3) != null) {
            ProviderStandIn.send(exchange, 200, "video/mp2t", bytes("ts", 0, SEGMENT_SECONDS * BYTES_PER_SECOND / 188 * 188));
        } else if (path.startsWith("/live/")) {
            live(exchange);
        } else {
            progressive(exchange, item(catalogue, hls.group(1)), file.substring(file.indexOf('.') + 1));
        }
    }

    /** A master playlist for a channel, or a variant's live window of two-second segments. */
    private static String playlist(Matcher name) {
        String channel = name.group(1);
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        if (name.group(2) == null) {
            for (int bandwidth : new int[] {800_000, 2_500_000, 5_000_000}) {
                text.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(bandwidth).append('\n')
                        .append(channel).append('_').append(bandwidth).append(".m3u8\n");
            }
            return text.toString();
        }
        long sequence = System.currentTimeMillis() / (SEGMENT_SECONDS * 1000L);
        text.append("#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n')
                .append("#EXT-X-MEDIA-SEQUENCE:").append(sequence - 5).append('\n');
        for (long s = sequence - 5; s <= sequence; s++) {
            text.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n")
                    .append(channel).append('_').append(name.group(2)).append('_').append(s).append(".ts\n");
        }
        return text.toString();
    }

    /** Live MPEG-TS at the nominal bitrate for up to two minutes, or until the client leaves. */
    private static void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            for (int tick = 0; tick < 1200; tick++) {
                output.write(bytes("ts", 0, BYTES_PER_SECOND / 10 / 188 * 188));
                output.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException clientLeft) {
            // The player stopped reading.
        }
    }

    private static void progressive(HttpExchange exchange, JSONObject item, String extension) throws Exception {
        if (item == null) {
            ProviderStandIn.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String type = extension.equals("mp4") ? "video/mp4" : extension.equals("mkv") ? "video/x-matroska" : "video/mp2t";
        long size = item.optLong("size", 4_000_000);
        String container = item.optString("content", extension);
        // Only the first number of a Range header is read, so a request for bytes=100-199 still
        // gets everything from byte 100 to the end of the file, with a Content-Range to match. A
        // server that honours the end of a range would send only those 100 bytes.
        Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        long start = range.find() ? Long.parseLong(range.group(1)) : -1;
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (start >= size) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            ProviderStandIn.send(exchange, 416, type, new byte[0]);
            return;
        }
        long from = Math.max(0, start);
        if (start >= 0) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        exchange.sendResponseHeaders(start >= 0 ? 206 : 200, size - from);
        try (OutputStream output = exchange.getResponseBody()) {
            for (long at = from; at < size; at += 65536) {
                output.write(bytes(container, at, (int) Math.min(65536, size - at)));
            }
        } catch (IOException clientLeft) {
            // A seek closes the previous range.
        }
    }

    /** Bytes of a generated file in a container: its header, then filler; TS is all packets. */
    static byte[] bytes(String container, long offset, int length) {
        byte[] header = container.equals("mp4")
                ? new byte[] {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'}
                : container.equals("mkv") ? new byte[] {0x1a, 0x45, (byte) 0xdf, (byte) 0xa3} : new byte[0];
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            long at = offset + i;
            if (container.equals("ts")) data[i] = at % 188 == 0 ? 0x47 : at % 188 == 1 ? 0x01 : (byte) (at % 188);
            else data[i] = at < header.length ? header[(int) at] : (byte) (at * 31 + 7);
        }
        return data;
    }

    /** A movie, or an episode of a series, by id. */
    private static JSONObject item(JSONObject catalogue, String id) throws Exception {
        JSONObject movie = ProviderStandIn.find("movies", "id", id);
        if (movie != null) return movie;
        JSONArray series = catalogue.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray seasons = series.getJSONObject(i).getJSONArray("seasons");
            for (int s = 0; s < seasons.length(); s++) {
                JSONArray episodes = seasons.getJSONObject(s).getJSONArray("episodes");
                for (int e = 0; e < episodes.length(); e++) {
                    if (String.valueOf(episodes.getJSONObject(e).getInt("id")).equals(id)) return episodes.getJSONObject(e);
                }
            }
        }
        return null;
    }
}
