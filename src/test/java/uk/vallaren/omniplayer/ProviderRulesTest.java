/*
 * Checks, under Robolectric, the parsing and URL rules the catalogue jobs use, with one test per
 * part. Most tests feed small in-memory inputs and assert exact results. in() builds each input as
 * a fresh UTF-8 stream, so the shared PLAYLIST and XMLTV fixtures can be parsed again from their
 * start. failure() turns an expected error into a short string such as "parse" or "network 302",
 * so error cases compare with assertEquals. Only the HTTP test needs a server: it constructs and
 * closes an OmniHost, registers a /rules/ handler on ProviderStandIn.server, and reaches that
 * handler through ProviderHttp.BASE.
 */
package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the catalogue jobs rest on, a group of cases to each part. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {
    /**
     * Each call makes a new stream, because a stream that has been read once is spent.
     */
    static InputStream in(String text) { return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)); }

    /**
     * Runs the code and describes how it failed. A ProviderHttp.Failure gives its code, plus a
     * space and the status when the status is nonzero: code network with status 302 gives "network
     * 302", while status 0 gives the bare code. Any other Exception gives its simple class name,
     * and an AssertionError thrown inside run is not caught here.
     */
    static String failure(ThrowingRunnable run) {
        try {
            run.run();
        } catch (ProviderHttp.Failure failure) {
            return failure.code + (failure.status == 0 ? "" : " " + failure.status);
        } catch (Exception other) {
            return other.getClass().getSimpleName();
        }
        // Reached only when run returns normally. fail throws AssertionError from outside the try,
        // so it ends the test instead of being turned into a string, and the return below only
        // satisfies the compiler.
        fail("no failure");
        return null;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas calling parsers that
     * declare them can be passed to failure().
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void catalogJsonEnvelopesRowsAndTrailingContent() throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // Of the three array elements only the two objects count, so the bare 7 adds no row. In
        // the first row the number keeps its written form as the string "1.50" and e stays, while
        // the boolean and the nested object are left out.
        assertEquals(2, CatalogJson.read(in("[{\"a\":1.50,\"b\":true,\"c\":{\"d\":1},\"e\":\"x\"},7,{\"a\":\"2\"}]"), rows::add));
        assertEquals("{\"a\":\"1.50\",\"e\":\"x\"}", rows.get(0).toString());
        rows.clear();
        StringBuilder longValue = new StringBuilder();
        for (int i = 0; i < 4097; i++) longValue.append('x');
        // Rows may also sit under a key of an enclosing object. A 4097-character value is dropped
        // from its row while the short value beside it is kept.
        assertEquals(1, CatalogJson.read(in("{\"k\":{\"a\":\"" + longValue + "\",\"b\":\"1\"}}"), rows::add));
        assertEquals("{\"b\":\"1\"}", rows.get(0).toString());
        // An empty array is no failure and yields zero rows, whereas an object holding no rows
        // fails as parse.
        assertEquals(0, CatalogJson.read(in("[]"), row -> {}));
        assertEquals("parse", failure(() -> CatalogJson.read(in("{}"), row -> {})));
        // Trailing content fails the read, if not always as "parse".
        failure(() -> CatalogJson.read(in("[{\"a\":1}] []"), row -> {}));
        // A lone string at the top level is neither array nor object, and fails as parse.
        assertEquals("parse", failure(() -> CatalogJson.read(in("\"rows\""), row -> {})));
    }

    @Test public void playlistLinesEndInCrLfOrCrlfAcrossBlocks() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 4095; i++) text.append('a');
        // The CRLF after the first line is split across the reader's 4096-character blocks.
        text.append("\r\nb\rc\nd");
        PlaylistLineReader reader = new PlaylistLineReader(new StringReader(text.toString()));
        // The 4095 a's plus the CR fill the first 4096-character block, and the LF opens the next
        // one. Reading that pair as one line end makes "b" the next line; reading them apart would
        // give an extra empty line first.
        assertEquals(4095, reader.readLine().length());
        // A lone CR and a lone LF each end a line too, and text after the last break still comes
        // back as a line.
        assertEquals("b", reader.readLine());
        assertEquals("c", reader.readLine());
        assertEquals("d", reader.readLine());
        assertNull(reader.readLine());
        char[] huge = new char[9000];
        Arrays.fill(huge, 'x');
        reader = new PlaylistLineReader(new StringReader(new String(huge) + "\nnext\n"));
        // A 9000-character line, longer than two blocks, comes back as an empty string and is
        // flagged by oversized(). The flag describes only the line just read, so the following
        // normal line clears it.
        assertEquals("", reader.readLine());
        assertTrue(reader.oversized());
        assertEquals("next", reader.readLine());
        assertFalse(reader.oversized());
    }

    @Test public void providerDataIds() {
        // Letters, digits, underscore, dot and hyphen survive. A dot-dot or a slash empties the
        // id, and a pl: prefix passes only when followed by the 32 lowercase hex digits, not by
        // other letters.
        assertEquals("abc_1.2-3", ProviderData.id("abc_1.2-3"));
        assertEquals("", ProviderData.id(".."));
        assertEquals("", ProviderData.id("a/b"));
        assertEquals("pl:0123456789abcdef0123456789abcdef", ProviderData.id("pl:0123456789abcdef0123456789abcdef"));
        assertEquals("", ProviderData.id("pl:XYZ"));
    }

    /**
     * Five entries. Two's URL follows a CRLF and a blank line, Film lies under a /movie/ path,
     * Three has an empty display name but a tvg-name, and the last entry has neither.
     */
    static final String PLAYLIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"one.uk\" group-title=\"News, Sport\",One\nhttp://tv.example.org/live/u/p/1.ts\n"
            + "#EXTINF:-1 tvg-id=\"two.uk\" group-title=\"News, Sport\",Two\r\n\r\nhttp://tv.example.org/live/u/p/2.m3u8\n"
            + "#EXTINF:-1 group-title=\"Films\",Film\nhttp://tv.example.org/movie/u/p/3.mp4\n"
            + "#EXTINF:-1 tvg-name=\"Three\",\nhttp://tv.example.org/u/p/3\n"
            + "#EXTINF:-1 group-title=\"Other\",\nhttp://tv.example.org/u/p/4.ts\n";

    @Test public void playlistPagingFiltersAndIds() throws Exception {
        // The arguments after the decode function are category id, tvg-id, offset, limit and the
        // id whose stream is wanted. Empty strings, offset 0 and limit 200 give the whole list.
        ProviderData.Playlist all = ProviderData.playlist(in(PLAYLIST), value -> value, "", "", 0, 200, "");
        // Only three of the five entries are counted as channels.
        assertEquals(3, all.total);
        // The comma inside the quoted group-title does not split it.
        assertEquals(Arrays.asList("News, Sport", "Live TV"), Arrays.asList(all.categories.get(0).getString("name"), all.categories.get(1).getString("name")));
        // Two's .m3u8 link gives hls, and the third channel comes out as mpegts.
        assertEquals("hls", all.channels.get(1).getString("format"));
        assertEquals("mpegts", all.channels.get(2).getString("format"));
        // With offset 1 and limit 1 the page holds only Two. Total still counts all three matches,
        // and num is 1, following Two's place in the full list rather than in the page.
        ProviderData.Playlist second = ProviderData.playlist(in(PLAYLIST), value -> value, "", "", 1, 1, "");
        assertEquals(3, second.total);
        assertEquals("Two", second.channels.get(0).getString("name"));
        assertEquals(1, second.channels.get(0).getInt("num"));
        String two = all.channels.get(1).getString("id");
        // A channel's id is the same whichever page it is read from.
        assertEquals(two, second.channels.get(0).getString("id"));
        assertEquals("Two", ProviderData.playlist(in(PLAYLIST), value -> value, "", "two.uk", 0, 200, "").channels.get(0).getString("name"));
        // The wanted id's stream is found even though this page, offset 0 and limit 1, holds only
        // One.
        ProviderData.Playlist wanted = ProviderData.playlist(in(PLAYLIST), value -> value, "", "", 0, 1, two);
        assertEquals("http://tv.example.org/live/u/p/2.m3u8", wanted.streams.get(two));
        String live = all.categories.get(1).getString("id");
        // Filtering by the Live TV category's id leaves a single channel.
        assertEquals(1, ProviderData.playlist(in(PLAYLIST), value -> value, live, "", 0, 200, "").total);
        // A playlist without the #EXTM3U first line is refused as parse by the two-argument form.
        assertEquals("parse", failure(() -> ProviderData.playlist(in("#EXTINF:-1,A\nhttp://a.example.org/1"), value -> value)));
    }

    @Test public void mediaIndexKeysAndBudget() throws Exception {
        ProviderData.MediaIndex index = ProviderData.mediaIndex(in(PLAYLIST), "");
        // A key joins the path segment before the two credential segments with the file name minus
        // its extension, so the first URL becomes live/1 and the movie becomes movie/3. Three's
        // path has no such segment and is keyed under live.
        assertEquals("http://tv.example.org/live/u/p/1.ts", index.urls.get("live/1"));
        assertEquals("http://tv.example.org/movie/u/p/3.mp4", index.urls.get("movie/3"));
        assertEquals("http://tv.example.org/u/p/3", index.urls.get("live/3"));
        // All five entries are indexed, including those the channel list leaves out, and complete
        // reports that none was dropped.
        assertEquals(5, index.urls.size());
        assertTrue(index.complete);
        StringBuilder big = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 9000; i++) big.append("#EXTINF:-1,C\nhttp://tv.example.org/live/user/password/").append(i).append(".ts\n");
        // With 9000 entries the index stops short and says so through complete. The key named in
        // the second argument is still kept though it comes last, and so is the first entry, but
        // its neighbour live/8999 is not.
        index = ProviderData.mediaIndex(in(big.toString()), "live/9000");
        assertFalse(index.complete);
        assertTrue(index.urls.containsKey("live/1"));
        assertTrue(index.urls.containsKey("live/9000"));
        assertFalse(index.urls.containsKey("live/8999"));
    }

    /**
     * Channel a's name has a double space, and b and c have names that differ only in case. In
     * runs 10:00 to 11:00 UTC, and Before runs 08:00 to 09:00 with no offset. Early runs 09:30 to
     * 10:30 at +0100, which is 08:30 to 09:30 UTC. The last programme names a channel x that no
     * channel element declares.
     */
    static final String XMLTV = "<tv><channel id=\"a\"><display-name>Alpha  One</display-name></channel>"
            + "<channel id=\"b\"><display-name>Same</display-name></channel><channel id=\"c\"><display-name>same</display-name></channel>"
            + "<programme channel=\"a\" start=\"20260101100000 +0000\" stop=\"20260101110000 +0000\"><title>In</title><desc>d</desc></programme>"
            + "<programme channel=\"a\" start=\"20260101080000\" stop=\"20260101090000\"><title>Before</title></programme>"
            + "<programme channel=\"a\" start=\"20260101093000 +0100\" stop=\"20260101103000 +0100\"><title>Early</title></programme>"
            + "<programme channel=\"x\" start=\"20260101100000 +0000\" stop=\"20260101110000 +0000\"><title>Unreferenced</title></programme></tv>";

    @Test public void xmltvWindowNamesAndCaps() throws Exception {
        // The window runs from 09:00 to 12:00 UTC; the Z and UTC suffixes both read as offset
        // zero.
        long from = ProviderData.xmlTime("20260101090000 Z");
        long until = ProviderData.xmlTime("20260101120000 UTC");
        // The last two arguments are a set of channel ids and a set of lower-case display names.
        ProviderData.Guide guide = ProviderData.xmltv(android.util.Xml.newPullParser(), in(XMLTV), from, until,
                new HashSet<>(Collections.singletonList("q")), new HashSet<>(Arrays.asList("alpha one", "same")));
        List<JSONObject> alpha = guide.find("", "Alpha One");
        // The double-spaced name still matches Alpha One. Early overlaps the window's start and In
        // lies inside it, while Before, ending 09:00 with no offset, is not returned. Early comes
        // first although In precedes it in the file, because it starts earlier, at 08:30 UTC.
        assertEquals(2, alpha.size());
        assertEquals("Early", alpha.get(0).getString("title"));
        // Channel x is in neither set and declared by no channel element, and it gives null rather
        // than an empty list.
        assertNull(guide.find("x", ""));
        // Names that differ only in case, as b's and c's do, leave the shared lowered name mapped
        // to an empty id.
        assertEquals("", guide.names.get("same"));
        // A root element other than tv fails as parse.
        assertEquals("parse", failure(() -> ProviderData.xmltv(in("<feed/>"), 0, Long.MAX_VALUE)));
        StringBuilder many = new StringBuilder("<tv>");
        for (int i = 0; i < 200; i++) many.append("<programme channel=\"a\" start=\"20260101100000\" stop=\"20260101110000\"><title>P</title></programme>");
        // 200 programmes on one channel are cut to 180.
        assertEquals(180, ProviderData.xmltv(in(many + "</tv>"), 0, Long.MAX_VALUE).listings.get("a").size());
        for (int i = 0; i < 11_900; i++) many.append("<programme channel=\"b\" start=\"20260101100000\" stop=\"20260101110000\"><title>P</title></programme>");
        // Adding 11,900 more, 12,100 in all, fails the whole read as parse instead of cutting it.
        assertEquals("parse", failure(() -> ProviderData.xmltv(in(many + "</tv>"), 0, Long.MAX_VALUE)));
    }

    @Test public void xmlTimesAndBase64Text() {
        assertEquals(1767261600000L, ProviderData.xmlTime("20260101100000 +0000"));
        // The +0100 form is 3,600,000 ms, one hour, earlier than the same clock time at +0000.
        assertEquals(1767258000000L, ProviderData.xmlTime("20260101100000 +0100"));
        // A month of 13, or text not in the compact digits form, gives 0 instead of throwing.
        assertEquals(0, ProviderData.xmlTime("20261301100000"));
        assertEquals(0, ProviderData.xmlTime("2026-01-01"));
        // Base64 that decodes to text is decoded; the other two inputs come back as given.
        assertEquals("Morning news", ProviderData.decode("TW9ybmluZyBuZXdz"));
        assertEquals("News", ProviderData.decode("News"));
        assertEquals("AAEC", ProviderData.decode("AAEC"));
    }

    @Test public void artworkPolicy() {
        // Compared without a message, so a failure never prints the provider's host.
        assertTrue(ProviderHttp.BASE.resolve("/images/a.png").equals(ArtworkPolicy.permit("/images/a.png", "user", "secret-pass")));
        // A scheme-relative link is given https.
        assertEquals("https://cdn.example.org/a.png", ArtworkPolicy.permit("//cdn.example.org/a.png", "user", "secret-pass").toString());
        // A fragment or a query on its own is refused.
        assertNull(ArtworkPolicy.permit("#top", "user", "secret-pass"));
        assertNull(ArtworkPolicy.permit("?x=1", "user", "secret-pass"));
        // Each of these leads to null: an IP-literal host, a port other than the default, the
        // username in the path, the password anywhere in the query (even inside a longer word),
        // and user info in the authority.
        assertNull(ArtworkPolicy.permit("http://93.184.216.34/a.png", "user", "secret-pass"));
        assertNull(ArtworkPolicy.permit("http://cdn.example.org:8080/a.png", "user", "secret-pass"));
        assertNull(ArtworkPolicy.permit("http://cdn.example.org/user/a.png", "user", "secret-pass"));
        assertNull(ArtworkPolicy.permit("http://cdn.example.org/a.png?token=xsecret-passx", "user", "secret-pass"));
        assertNull(ArtworkPolicy.permit("http://a:b@cdn.example.org/a.png", "user", "secret-pass"));
        // A provider-relative path under /LIVE/ is refused despite its different case, while the
        // lower-case segment on another host, in the next case, is allowed.
        assertNull(ArtworkPolicy.permit("/LIVE/a.png", "user", "secret-pass"));
        assertEquals("http://cdn.example.org/live/a.png", ArtworkPolicy.permit("http://cdn.example.org/live/a.png", "user", "secret-pass").toString());
        okhttp3.HttpUrl plain = okhttp3.HttpUrl.get("http://cdn.example.org/a.png");
        // The function receives the host: false gives the https form, and true keeps the plain
        // URL.
        assertEquals("https://cdn.example.org/a.png", ArtworkPolicy.preferredTransport(plain, host -> false).toString());
        assertEquals(plain, ArtworkPolicy.preferredTransport(plain, host -> true));
    }

    @Test public void publicAddressesOnly() throws Exception {
        // The middle address lies just outside the documentation block that is refused below.
        for (String address : new String[] {"8.8.8.8", "192.0.1.80", "2606:4700::1111"}) {
            assertTrue(address, PublicNetwork.isPublic(InetAddress.getByName(address)));
        }
        // The refused addresses are the private, loopback, link-local, shared carrier-grade,
        // documentation, benchmarking, this-network and multicast IPv4 ranges, plus IPv6 loopback,
        // unique-local and documentation.
        for (String address : new String[] {"10.1.2.3", "127.0.0.1", "169.254.1.1", "172.16.0.1", "192.168.1.1",
                "100.64.0.1", "192.0.2.1", "198.18.0.1", "203.0.113.9", "0.1.2.3", "224.0.0.1", "::1", "fc00::1", "2001:db8::1"}) {
            assertFalse(address, PublicNetwork.isPublic(InetAddress.getByName(address)));
        }
    }

    @Test public void providerHttpStatusesLimitsGzipAndRedirects() throws Exception {
        new OmniHost().close();
        // The handler chooses its answer from the path after /rules/.
        ProviderStandIn.server.createContext("/rules/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/rules/".length());
            byte[] body = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            if (name.equals("gzip")) {
                // The compressed body goes out with no Content-Encoding header, so json has to
                // recognise the gzip bytes itself to return the object.
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (OutputStream gzip = new GZIPOutputStream(zipped)) { gzip.write(body); }
                body = zipped.toByteArray();
            }
            if (name.equals("text")) body = "hello".getBytes(StandardCharsets.UTF_8);
            if (name.equals("redirect")) exchange.getResponseHeaders().set("Location", "/rules/plain");
            int status = name.equals("redirect") ? 302 : name.equals("gone") ? 410 : name.equals("locked") ? 451 : 200;
            // A length of -1 makes HttpServer send no body, so empty answers 200 with nothing to
            // parse.
            exchange.sendResponseHeaders(status, name.equals("empty") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (!name.equals("empty")) out.write(body); }
        });
        ProviderHttp http = new ProviderHttp();
        // One deadline, ten seconds ahead on the elapsed-realtime clock, serves every request
        // below.
        long deadline = SystemClock.elapsedRealtime() + 10_000;
        String base = ProviderHttp.BASE + "rules/";
        assertEquals("{\"ok\":true}", http.json(base + "plain", deadline).toString());
        assertEquals("{\"ok\":true}", http.json(base + "gzip", deadline).toString());
        // The redirect is not followed, and it fails as network with its 302.
        assertEquals("network 302", failure(() -> http.json(base + "redirect", deadline)));
        assertEquals("missing 410", failure(() -> http.json(base + "gone", deadline)));
        assertEquals("blocked 451", failure(() -> http.json(base + "locked", deadline)));
        // A 200 with no body fails as empty, and non-JSON text fails as parse; both keep the
        // status.
        assertEquals("empty 200", failure(() -> http.json(base + "empty", deadline)));
        assertEquals("parse 200", failure(() -> http.json(base + "text", deadline)));
        // A 4-byte cap, under the 11-byte body, fails as network 200 while the callback drains the
        // stream.
        assertEquals("network 200", failure(() -> http.read(base + "plain", 4, deadline, input -> {
            while (input.read(new byte[64]) != -1) continue;
            return null;
        })));
        // HTTPS to the provider host is refused as unsupported, with no status.
        assertEquals("unsupported", failure(() -> http.json("https://" + ProviderHttp.HOST + "/rules/plain", deadline)));
        // checkedUrl gives null for an explicit port, user info, a fragment or another host.
        assertNull(ProviderHttp.checkedUrl("http://" + ProviderHttp.HOST + ":8080/"));
        assertNull(ProviderHttp.checkedUrl("http://a:b@" + ProviderHttp.HOST + "/"));
        assertNull(ProviderHttp.checkedUrl("http://" + ProviderHttp.HOST + "/#x"));
        assertNull(ProviderHttp.checkedUrl("http://other.example.org/"));
        // 401 maps to blocked and 500 to network.
        assertEquals("blocked", ProviderHttp.errorCode(401));
        assertEquals("network", ProviderHttp.errorCode(500));
    }
}
