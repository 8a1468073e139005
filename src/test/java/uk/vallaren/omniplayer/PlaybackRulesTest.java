package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.vallaren.omniplayer.ProviderRulesTest.failure;
import static uk.vallaren.omniplayer.ProviderRulesTest.in;

import java.net.ConnectException;
import java.net.UnknownHostException;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules playback rests on, a group of cases to each part. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    static HlsPlaylist hls(String text) throws Exception {
        return HlsPlaylist.read(in("#EXTM3U\n" + text));
    }

    @Test public void hlsVariantChoiceRefusedTagsAndLimits() throws Exception {
        assertEquals("b", hls("#EXT-X-STREAM-INF:BANDWIDTH=1000000\na\n#EXT-X-STREAM-INF:BANDWIDTH=5000000\nc\n"
                + "#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=1,BANDWIDTH=2500000\nb\n").variant);
        assertEquals("low", hls("#EXT-X-STREAM-INF:BANDWIDTH=8000000\nhigh\n#EXT-X-STREAM-INF:BANDWIDTH=5000000\nlow\n").variant);
        HlsPlaylist media = hls("#EXT-X-TARGETDURATION:0\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\ns7.ts\ns8.ts\n#EXT-X-ENDLIST\n");
        assertEquals(1, media.targetSeconds);
        assertEquals(7, media.firstSequence);
        assertTrue(media.ended);
        assertEquals(2, media.segments.size());
        for (String tag : new String[] {"#EXT-X-KEY:METHOD=AES-128,URI=\"k\"", "#EXT-X-MAP:URI=\"i\"", "#EXT-X-BYTERANGE:10",
                "#EXT-X-MEDIA:TYPE=AUDIO,URI=\"a.m3u8\""}) {
            assertEquals(tag, "hls_variant", failure(() -> hls(tag + "\ns.ts\n")));
        }
        assertEquals("hls_playlist", failure(() -> hls("#EXT-X-TARGETDURATION:6.5\ns.ts\n")));
        assertEquals("hls_playlist", failure(() -> hls("#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\ns.ts\n")));
        assertEquals("hls_playlist", failure(() -> hls("")));
        assertEquals("hls_playlist", failure(() -> HlsPlaylist.read(in("s.ts\n"))));
        StringBuilder many = new StringBuilder();
        for (int i = 0; i < 5_001; i++) many.append("s").append(i).append(".ts\n");
        assertEquals("hls_playlist", failure(() -> hls(many.toString())));
    }

    static final String[] ORIGINS = {"http://tv.example.org/", "https://tv.example.org/"};
    static final String[] RELAYS = {"http://relay.example.net/"};

    @Test public void redirectOriginsSubdomainsHopsLoopsAndDowngrade() throws Exception {
        PlaybackRedirects redirects = new PlaybackRedirects(ORIGINS, RELAYS, url -> url.host().equals("partner.example.com"));
        HttpUrl start = redirects.initial("http://tv.example.org/movie/a/b/1.mp4");
        assertTrue(redirects.isApproved(HttpUrl.get("http://edge.relay.example.net/x")));
        assertFalse(redirects.isApproved(HttpUrl.get("https://edge.relay.example.net/x")));
        assertFalse(redirects.isApproved(HttpUrl.get("http://relay.example.net/x")));
        assertTrue(redirects.isApproved(HttpUrl.get("https://partner.example.com/x")));
        assertEquals("stream_destination", failure(() -> redirects.initial("http://other.example.org/1.ts")));
        assertEquals("stream_source", failure(() -> redirects.initial("http://tv.example.org/1.ts#t")));
        assertEquals("stream_source", failure(() -> redirects.initial("http://10.0.0.1/1.ts")));
        int[] recorded = new int[1];
        PlaybackRedirects.Chain chain = redirects.new Chain(start);
        assertEquals("https://tv.example.org/b", chain.follow("https://tv.example.org/b#frag", 302, status -> recorded[0]++).toString());
        assertEquals("stream_downgrade 301", failure(() -> chain.follow("http://tv.example.org/c", 301, status -> recorded[0]++)));
        assertEquals("stream_redirect_https 302", failure(() -> chain.follow("https://other.example.org/c", 302, status -> recorded[0]++)));
        assertEquals("stream_redirect 302", failure(() -> chain.follow(" ", 302, status -> recorded[0]++)));
        assertEquals(3, recorded[0]);
        PlaybackRedirects.Chain cycle = redirects.new Chain(start);
        cycle.follow("/a", 302, status -> {});
        assertEquals("stream_redirect_loop 302", failure(() -> cycle.follow("/movie/a/b/1.mp4", 302, status -> {})));
        assertEquals("stream_redirect_loop 307", failure(() -> redirects.follow(start, start.toString(), 307, 0, status -> {})));
        PlaybackRedirects.Chain hops = redirects.new Chain(start);
        for (int i = 0; i < 5; i++) hops.follow("/hop" + i, 302, status -> {});
        assertEquals("stream_redirect_loop 302", failure(() -> hops.follow("/hop5", 302, status -> {})));
        assertEquals("https://tv.example.org/s1.ts", redirects.mediaResource(HttpUrl.get("https://tv.example.org/p.m3u8"), "s1.ts").toString());
        assertEquals("stream_downgrade", failure(() -> redirects.mediaResource(HttpUrl.get("https://tv.example.org/p.m3u8"), "http://tv.example.org/s.ts")));
        assertEquals("hls_destination", failure(() -> redirects.mediaResource(HttpUrl.get("http://tv.example.org/p.m3u8"), "http://cdn.example.org/s.ts")));
        assertEquals("IllegalArgumentException", failure(() -> new PlaybackRedirects(new String[] {"http://tv.example.org/path"}, new String[0])));
    }

    @Test public void credentialGuardAndPublicDelivery() {
        MediaCredentialGuard guard = new MediaCredentialGuard("alice", "longsecret");
        assertTrue(guard.permits(HttpUrl.get("http://cdn.example.org/media/1.ts?token=abc")));
        assertFalse(guard.permits(HttpUrl.get("http://cdn.example.org/alice/1.ts")));
        assertFalse(guard.permits(HttpUrl.get("http://cdn.example.org/1.ts?t=xxlongsecretxx")));
        assertFalse(guard.permits(HttpUrl.get("http://cdn.example.org/1.ts?Password=x")));
        assertFalse(guard.permits(HttpUrl.get("http://cdn.example.org/%61lice/1.ts")));
        assertFalse(guard.permits(HttpUrl.get("http://cdn.example.org/1.ts?v=%zz")));
        assertTrue(new MediaCredentialGuard("bob", "short").permits(HttpUrl.get("http://cdn.example.org/shorter/1.ts")));
        assertTrue(MediaCredentialGuard.permitsPublicDelivery(HttpUrl.get("https://any.example.org/1.ts")));
        assertTrue(MediaCredentialGuard.permitsPublicDelivery(HttpUrl.get("http://n1.bb42.delivery.example/1.ts")));
        assertTrue(MediaCredentialGuard.permitsPublicDelivery(HttpUrl.get("http://cdn." + ProviderHttp.HOST + "/1.ts")));
        assertFalse(MediaCredentialGuard.permitsPublicDelivery(HttpUrl.get("http://n1.bb42.delivery.example:8080/1.ts")));
        assertFalse(MediaCredentialGuard.permitsPublicDelivery(HttpUrl.get("http://bb42.delivery.example/1.ts")));
    }

    @Test public void streamingPolicyParse() throws Exception {
        PlaybackRedirects policy = ProviderStreamingPolicy.parse(new JSONObject(
                "{\"version\":1,\"origins\":[\"https://a.example.org/\"],\"subdomainOrigins\":[\"https://b.example.org/\"]}"));
        assertTrue(policy.isApproved(HttpUrl.get("https://a.example.org/x")));
        assertTrue(policy.isApproved(HttpUrl.get("https://c.b.example.org/x")));
        assertFalse(policy.isApproved(HttpUrl.get("https://other.example.org/x")));
        assertEquals("IllegalArgumentException", failure(() -> ProviderStreamingPolicy.parse(new JSONObject("{\"version\":2,\"origins\":[],\"subdomainOrigins\":[]}"))));
        assertEquals("IllegalArgumentException", failure(() -> ProviderStreamingPolicy.parse(new JSONObject("{\"version\":1,\"origins\":[1],\"subdomainOrigins\":[]}"))));
        assertEquals("JSONException", failure(() -> ProviderStreamingPolicy.parse(new JSONObject("{\"version\":1,\"origins\":[]}"))));
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 33; i++) many.append(i == 0 ? "" : ",").append("\"https://h").append(i).append(".example.org/\"");
        assertEquals("IllegalArgumentException", failure(() -> ProviderStreamingPolicy.parse(new JSONObject(
                "{\"version\":1,\"origins\":" + many + "],\"subdomainOrigins\":[]}"))));
    }

    @Test public void recoveryRetriesOnceWithinFourSeconds() {
        PlaybackRecovery recovery = new PlaybackRecovery(1_000);
        assertFalse(recovery.retry(500, 1_100));
        assertFalse(recovery.retry(new UnknownHostException(), 1_100));
        assertTrue(recovery.retry(503, 4_999));
        assertFalse(recovery.retry(new ConnectException(), 2_000));
        assertFalse(new PlaybackRecovery(1_000).retry(504, 5_000));
    }

    @Test public void playbackRequestsFallBackOncePerStart() {
        PlaybackRequests requests = new PlaybackRequests();
        int first = requests.start(false);
        assertTrue(requests.fallback());
        assertFalse(requests.matches(first));
        assertTrue(requests.software());
        assertFalse(requests.fallback());
        requests.stop();
        assertFalse(requests.active());
        assertFalse(requests.fallback());
        requests.start(true);
        assertFalse(requests.fallback());
    }

    @Test public void progressiveFormatFromTheContentType() {
        assertEquals("mp4", MediaSource.progressiveFormat("video/mp4; codecs=avc1", "mkv"));
        assertEquals("mpegts", MediaSource.progressiveFormat("video/mp2t", "mp4"));
        assertEquals("mkv", MediaSource.progressiveFormat("video/x-matroska", "mp4"));
        assertEquals("avi", MediaSource.progressiveFormat("video/x-msvideo", "mp4"));
        assertEquals("mp4", MediaSource.progressiveFormat("application/octet-stream", "mp4"));
        assertNull(MediaSource.progressiveFormat("", null));
    }
}
