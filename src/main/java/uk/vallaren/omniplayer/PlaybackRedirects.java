/*
 * Decides which URLs playback may fetch, starting from the first URL and following HTTP redirects
 * and HLS playlist references. Every candidate must pass mediaUrl's shape checks and then
 * isApproved, which accepts exact configured origins, any subdomain of a subdomain origin with the
 * same scheme and port, or whatever the Delegation permits. Redirect and playlist steps also
 * refuse HTTPS-to-HTTP downgrades and strip fragments; Chain adds a hop limit and cycle detection
 * across a whole redirect sequence, reporting each accepted status to a Diagnostic.
 */
package uk.vallaren.omniplayer;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

final class PlaybackRedirects {
    interface Delegation {
        boolean permits(HttpUrl url);
    }

    interface Diagnostic {
        void record(int status);
    }

    static final int MAX_HOPS = 5;
    /**
     * At least two dot-separated labels of lowercase letters, digits and inner hyphens, each 1 to
     * 63 characters.
     */
    private static final Pattern DNS_NAME = Pattern.compile(
        "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:[.][a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+"
    );
    private final Set<HttpUrl> origins, subdomainOrigins;
    private final Delegation delegation;

    PlaybackRedirects(String[] approvedOrigins, String[] approvedSubdomainOrigins) {
        this(approvedOrigins, approvedSubdomainOrigins, url -> false);
    }

    PlaybackRedirects(String[] approvedOrigins, String[] approvedSubdomainOrigins, Delegation delegation) {
        this.origins = parseOrigins(approvedOrigins);
        this.subdomainOrigins = parseOrigins(approvedSubdomainOrigins);
        this.delegation = delegation;
    }

    static HttpUrl mediaUrl(String value) {
        // Rejects over-long input, userinfo, non-DNS hosts, hosts over 253 characters and hosts
        // with no registrable domain under the public suffix list.
        if (value == null || value.length() > 8192) return null;
        HttpUrl url = HttpUrl.parse(value);
        return url == null || !url.username().isEmpty() || !url.password().isEmpty()
                || !DNS_NAME.matcher(url.host()).matches()
                || url.host().length() > 253 || url.topPrivateDomain() == null ? null : url;
    }

    private static Set<HttpUrl> parseOrigins(String[] values) {
        Set<HttpUrl> parsed = new HashSet<>();
        for (String value : values) {
            HttpUrl url = mediaUrl(value);
            if (url == null || !value.equals(origin(url).toString()) || url.host().endsWith(".")) {
                throw new IllegalArgumentException("Invalid playback origin in app configuration");
            }
            parsed.add(url);
        }
        return parsed;
    }

    boolean isApproved(HttpUrl url) {
        if (origins.contains(origin(url))) return true;
        for (HttpUrl approved : subdomainOrigins) {
            // Scheme and port must match exactly; the leading dot means approved "example.com"
            // matches "cdn.example.com" but not "example.com" itself or "badexample.com".
            if (approved.scheme().equals(url.scheme())
                    && approved.port() == url.port()
                    && url.host().endsWith("." + approved.host())) return true;
        }
        return delegation.permits(url);
    }

    HttpUrl initial(String rawUrl) throws ProviderHttp.Failure {
        HttpUrl url = mediaUrl(rawUrl);
        if (url == null || url.fragment() != null) {
            throw new ProviderHttp.Failure("stream_source");
        }
        if (!isApproved(url)) throw new ProviderHttp.Failure("stream_destination");
        return url;
    }

    HttpUrl follow(HttpUrl current, String location, int status, int hopCount, Diagnostic diagnostic) throws ProviderHttp.Failure {
        // Relative Locations resolve against the current URL; a missing or blank one fails as
        // stream_redirect.
        HttpUrl next = location == null || location.trim().isEmpty()
                ? null
                : current.resolve(location);
        if (next == null || mediaUrl(next.toString()) == null) {
            throw new ProviderHttp.Failure("stream_redirect", status);
        }
        // The status is recorded only after the target parses, before downgrade and approval
        // checks.
        diagnostic.record(status);
        if (current.isHttps() && !next.isHttps()) {
            throw new ProviderHttp.Failure("stream_downgrade", status);
        }
        if (!isApproved(next)) {
            // The failure code tells whether the refused target was HTTPS or HTTP.
            throw new ProviderHttp.Failure(next.isHttps() ? "stream_redirect_https" : "stream_redirect_http", status);
        }
        HttpUrl normalized = next.newBuilder().fragment(null).build();
        // hopCount counts earlier hops, so with MAX_HOPS 5 the sixth redirect fails; a redirect to
        // the same URL fails at once.
        if (hopCount >= MAX_HOPS || current.equals(normalized)) {
            throw new ProviderHttp.Failure("stream_redirect_loop", status);
        }
        return normalized;
    }

    HttpUrl mediaResource(HttpUrl playlist, String reference) throws ProviderHttp.Failure {
        // Playlist entries pass the same checks as redirects but fail with HLS-specific codes.
        HttpUrl resolved = playlist.resolve(reference);
        if (resolved == null || mediaUrl(resolved.toString()) == null) {
            throw new ProviderHttp.Failure("hls_playlist");
        }
        if (playlist.isHttps() && !resolved.isHttps()) {
            throw new ProviderHttp.Failure("stream_downgrade");
        }
        if (!isApproved(resolved)) throw new ProviderHttp.Failure("hls_destination");
        return resolved.newBuilder().fragment(null).build();
    }

    /** Stateful redirect chain enforcing hop count and cycles. */
    final class Chain {
        private HttpUrl current;
        private int hops;
        /**
         * Every URL reached, start included, so a cycle longer than one hop is caught.
         */
        private final Set<HttpUrl> visited = new HashSet<>();

        Chain(HttpUrl start) {
            current = start;
            visited.add(start);
        }

        HttpUrl follow(String location, int status, Diagnostic diagnostic) throws ProviderHttp.Failure {
            HttpUrl next = PlaybackRedirects.this.follow(current, location, status, hops, diagnostic);
            if (!visited.add(next)) throw new ProviderHttp.Failure("stream_redirect_loop", status);
            current = next;
            hops++;
            return current;
        }
    }

    /**
     * Scheme, host and port only, which is the form compared against the exact-origin set.
     */
    private static HttpUrl origin(HttpUrl url) {
        return new HttpUrl.Builder()
                .scheme(url.scheme())
                .host(url.host())
                .port(url.port())
                .build();
    }

    static boolean isRedirect(int status) {
        // 304 is not a redirect here, since it carries no new location.
        return status == 300 || status == 301 || status == 302
                || status == 303 || status == 307 || status == 308;
    }

}
