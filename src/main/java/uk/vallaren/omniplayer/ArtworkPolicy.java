/*
 * Screens artwork URL strings before they are fetched. permit trims, length-checks and resolves a
 * reference, then applies host, port, credential and path checks, and returns null on any
 * rejection. preferredTransport then moves a permitted plain-HTTP URL to HTTPS unless the caller's
 * predicate exempts its host.
 */
package uk.vallaren.omniplayer;

import java.util.function.Predicate;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

final class ArtworkPolicy
{
    static final String PATH = "/artwork/";

    /**
     * Matched against whole path segments and ignoring case, so a segment "live" or "GET.PHP"
     * counts but "livestream" does not.
     */
    private static final Pattern MEDIA_PATH =
            Pattern.compile(
                    "(?i)live|movie|series|get\\.php|"
                            + "player_api\\.php|xmltv\\.php");
    /**
     * Needs at least two dot-separated labels of lowercase letters, digits or hyphens, so a
     * single-label host such as "localhost" fails.
     */
    private static final Pattern DNS_HOST =
            Pattern.compile(
                    "[a-z0-9-]+(?:[.][a-z0-9-]+)+"
            );

    /**
     * Resolves an artwork reference and returns it only when it is a bounded,
     * credential-free URL on a public DNS host with the default port that does
     * not point at a provider media path; otherwise returns null.
     */
    static HttpUrl permit(String raw, String name,
            String password
    )
    {
        String value = raw.trim();
        if (value.isEmpty() || value.length() > 2048 ||
                value.startsWith("#") ||
                value.startsWith("?"))
        {
            return null;
        }
        // Protocol-relative references ("//host/path") get an https scheme. Anything else is
        // resolved against ProviderHttp.BASE, and both branches yield null when unparseable.
        HttpUrl url =
                value.startsWith("//")
                        ? HttpUrl.parse("https:" +
                        value)
                        : ProviderHttp.BASE.resolve(
                        value);
        // Rejects a fragment, user info, a host with no registrable domain, or a non-default port
        // such as https on 8443. The MediaCredentialGuard built from name and password must also
        // accept the URL.
        if (url == null ||
                url.fragment() != null ||
                !url.username().isEmpty() ||
                !url.password().isEmpty() ||
                !DNS_HOST.matcher(
                url.host())
                        .matches() ||
                url.topPrivateDomain() ==
                        null ||
                url.port() != HttpUrl
                        .defaultPort(
                                url.scheme()
                        ) ||
                !new MediaCredentialGuard(
                        name,
                        password
                ).permits(url))
        {
            return null;
        }
        // Only the first matching segment decides: such a path is refused on ProviderHttp.HOST and
        // returned unchanged on any other host.
        for (String segment :
                url.pathSegments())
        {
            if (MEDIA_PATH.matcher(
                    segment
            ).matches()
            )
            {
                return url.host()
                        .equals(
                                ProviderHttp.HOST)
                        ? null
                        : url;
            }
        }
        return url;
    }

    static HttpUrl preferredTransport(
            HttpUrl url, Predicate<String> trustedBypass
    )
    {
        return !url.isHttps() &&
                !trustedBypass.test(
                        url.host())
                ? url.newBuilder()
                .scheme("https")
                .port(443).build()
                : url;
    }

}
