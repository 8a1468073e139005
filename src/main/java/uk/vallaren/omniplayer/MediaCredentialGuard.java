/*
 * Judges media URLs. permitsPublicDelivery is static: any HTTPS URL passes, and plain HTTP passes
 * only on port 80 to a subdomain of ProviderHttp.HOST or a host matching HTTP_DELIVERY_HOST.
 * permits works per account and rejects a URL whose path segments or query values carry the
 * username or password, raw or percent-decoded, or whose query names look like credentials.
 */
package uk.vallaren.omniplayer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

final class MediaCredentialGuard {
    private static final Pattern HTTP_DELIVERY_HOST = Pattern.compile(
            "(?:[a-z0-9-]+[.])+bb[0-9]{1,6}[.]delivery[.]example");

    private final String username;
    private final String password;

    MediaCredentialGuard(String username, String password) {
        this.username = username;
        this.password = password;
    }

    static boolean permitsPublicDelivery(HttpUrl url) {
        if (url.isHttps()) return true;
        if (url.port() != 80) return false;
        return url.host().endsWith("." + ProviderHttp.HOST)
                || HTTP_DELIVERY_HOST.matcher(url.host()).matches();
    }

    boolean permits(HttpUrl url) {
        for (String segment : url.pathSegments()) {
            if (rawCredential(segment)) return false;
        }
        for (int index = 0; index < url.querySize(); index++) {
            String name = url.queryParameterName(index);
            // Names are matched whole and case-insensitively, e.g. "User", "password",
            // "credentials", "api_key" or "apikey" all reject.
            if (name.matches("(?i)user(name)?|pass(word)?|credentials?|authorization|"
                    + "cookie|api[_-]?key")) {
                return false;
            }
            if (rawCredential(url.queryParameterValue(index))) return false;
        }
        return true;
    }

    private boolean rawCredential(String value) {
        if (value == null || value.isEmpty()) return false;
        if (matches(value)) return true;
        try {
            // Decoding is tried only when a "%" is present; a malformed escape such as "%zz"
            // throws IllegalArgumentException and the value counts as a credential.
            return value.contains("%") && matches(URLDecoder.decode(value, "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException ambiguous) {
            return true; // Never resolve ambiguous credential encoding toward disclosure.
        }
    }

    private boolean matches(String candidate) {
        // An empty username or password never matches. The username must equal the value; the
        // password matches if equal, or, when eight or more characters long, if contained anywhere
        // in it.
        return !username.isEmpty() && candidate.equals(username)
                || !password.isEmpty() && (candidate.equals(password)
                || password.length() >= 8 && candidate.contains(password));
    }
}
