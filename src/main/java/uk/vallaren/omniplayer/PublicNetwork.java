/*
 * Configures OkHttp clients to connect without any proxy and to resolve names through the system
 * resolver with every non-public address removed. If no public address remains, the lookup throws
 * UnknownHostException, so OkHttp never opens a connection to a loopback, private or reserved
 * address. isPublic applies the Java address-class checks first, then IPv4 range tests, and
 * accepts IPv6 only within the 2000::/3 global unicast block.
 */
package uk.vallaren.omniplayer;

import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

/** Applies direct routing and a public-address-only DNS filter to an OkHttp client. */
final class PublicNetwork {
    static OkHttpClient.Builder direct(OkHttpClient.Builder builder) {
        return builder.proxy(Proxy.NO_PROXY).dns(host -> {
            List<InetAddress> allowed = new ArrayList<>();
            for (InetAddress address : Dns.SYSTEM.lookup(host)) {
                if (isPublic(address)) allowed.add(address);
            }
            if (allowed.isEmpty()) throw new UnknownHostException("No permitted public address");
            return allowed;
        });
    }

    static boolean isPublic(InetAddress value) {
        if (value.isAnyLocalAddress() || value.isLoopbackAddress()
                || value.isLinkLocalAddress() || value.isSiteLocalAddress()
                || value.isMulticastAddress()) return false;
        // The third byte is read before the length check; this works because both IPv4 (4 bytes)
        // and IPv6 (16 bytes) addresses have at least three bytes.
        byte[] bytes = value.getAddress();
        int first = bytes[0] & 0xff;
        int second = bytes[1] & 0xff;
        int third = bytes[2] & 0xff;
        if (bytes.length == 4) {
            return first > 0 && first < 224
                    && first != 10 && first != 127
                    && !(first == 100 && second >= 64 && second <= 127)
                    && !(first == 169 && second == 254)
                    && !(first == 172 && second >= 16 && second <= 31)
                    && !(first == 192 && (second == 168
                    || (second == 0 && (third == 0 || third == 2))
                    || (second == 88 && third == 99)))
                    && !(first == 198 && (second == 18 || second == 19 || (second == 51 && third == 100)))
                    && !(first == 203 && second == 0 && third == 113);
        }
        int fourth = bytes[3] & 0xff;
        // Top three bits of 001 mean 2000::/3. Inside that block, 2002::/16, 2001:0000::/23 (third
        // byte below 0x02), 2001:db8::/32 and 3fff::/16 are refused. Any other address length or
        // prefix returns false.
        if (bytes.length == 16 && (bytes[0] & 0xe0) == 0x20) {
            return !(first == 0x20 && (second == 0x02
                    || (second == 0x01 && (third < 0x02 || (third == 0x0d && fourth == 0xb8))))
                    || (first == 0x3f && second == 0xff));
        }
        return false;
    }
}
