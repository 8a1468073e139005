package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 13 to 15 and 18 through MainActivity's bridge, on the LibVLC and provider stand-ins. */
public class PlaybackJobsTest extends BridgeTest {
    void play(String account, String kind, String id) throws Exception {
        signIn(account, "omni-" + account + "-2026", false);
        ProviderStandIn.REQUESTS.clear();
        String handle = value("stream", "{\"kind\":\"" + kind + "\",\"id\":\"" + id + "\"}").getString("handle");
        assertTrue(call("libvlc", "play", "{\"handle\":\"" + handle + "\"}").isNull("value"));
    }

    /**
     * Polls the snapshot as the page does until it shows the state. A snapshot answers with the
     * player's last report and asks for the next, so the first answer is dropped.
     */
    JSONObject until(String state) throws Exception {
        JSONObject snapshot = call("libvlc", "snapshot", "{}");
        for (int i = 0; i < 60; i++) {
            snapshot = call("libvlc", "snapshot", "{}").getJSONObject("value");
            if (state.equals(snapshot.getString("state"))) return snapshot;
            Thread.sleep(100);
        }
        throw new AssertionError("state " + state + " not reached: " + snapshot);
    }

    static List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        for (String request : ProviderStandIn.REQUESTS) if (request.contains(part)) found.add(request);
        return found;
    }

    @Test public void moviePlaysAndSeeksWithANewRange() throws Exception {
        play("demo", "movie", "201");
        JSONObject playing = until("playing");
        assertEquals(24.0, playing.getDouble("duration"), 0.01);
        call("libvlc", "seek", "{\"seconds\":20}");
        Thread.sleep(500);
        assertTrue(until("playing").getDouble("position") >= 20);
        assertFalse(requests("201.mp4 bytes=5000000-").isEmpty());
        Thread.sleep(4_500);
        assertEquals("ended", until("ended").getString("state"));
    }

    @Test public void liveTsAndHlsPlay() throws Exception {
        play("demo", "live", "101");
        assertEquals(0.0, until("playing").getDouble("duration"), 0);
        play("hlsonly", "live", "102");
        until("playing");
        Thread.sleep(3_500);
        assertTrue(until("playing").getDouble("position") > 1);
        List<String> segments = requests("102_2500000_");
        assertTrue(segments.size() >= 4);
        for (int i = 1; i < segments.size(); i++) assertTrue(segments.get(i - 1).compareTo(segments.get(i)) < 0);
        assertTrue(requests("102_2500000.m3u8").size() >= 2);
        assertTrue(requests("102_800000").isEmpty());
    }

    @Test public void redirectsPlayWhenApprovedAndFailWithTheirOwnMessages() throws Exception {
        for (String account : new String[] {"cdn", "relay", "delivery", "partner"}) {
            play(account, "movie", "201");
            until("playing");
        }
        play("looping", "movie", "201");
        assertTrue(until("error").getString("message").contains("in a loop"));
        play("elsewhere", "movie", "201");
        assertTrue(until("error").getString("message").contains("unapproved destination (status 302)"));
        play("downgrade", "movie", "201");
        assertTrue(until("error").getString("message").contains("unencrypted connection"));
    }

    @Test public void gatewayStatusIsRetriedOnce() throws Exception {
        play("gateway", "movie", "202");
        until("playing");
        assertEquals(2, requests("/202.mkv bytes=0-").size());
    }

    @Test public void wrongContainerGetsOneSoftwareRetryThenTheDecoderError() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        ProviderStandIn.REQUESTS.clear();
        String handle = value("stream", "{\"kind\":\"episode\",\"id\":\"3302\",\"seriesId\":\"302\"}").getString("handle");
        call("libvlc", "play", "{\"handle\":\"" + handle + "\",\"hardwareDecoding\":true}");
        assertEquals("LibVLC could not decode or render this stream.", until("error").getString("message"));
        assertEquals(2, requests("/3302.mp4 bytes=0-").size());
    }

    @Test public void startTimesOutAfter18Seconds() throws Exception {
        play("slow", "movie", "201");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertTrue(until("error").getString("message").startsWith("The stream took too long to start."));
    }

    @Test public void playerCommandsSnapshotAndStop() throws Exception {
        play("demo", "movie", "201");
        JSONObject playing = until("playing");
        assertEquals("1", playing.getJSONArray("audioTracks").getJSONObject(0).getString("id"));
        assertEquals(0, playing.getJSONArray("subtitleTracks").length());
        call("libvlc", "pause", "{}");
        until("paused");
        call("libvlc", "resume", "{}");
        until("playing");
        for (String command : new String[] {"setVolume\",\"args\":{\"volume\":40}", "setAudioTrack\",\"args\":{\"id\":\"-1\"}",
                "setSubtitleTrack\",\"args\":{\"id\":\"off\"}", "setAspect\",\"args\":{\"aspect\":\"fill\"}"}) {
            JSONObject reply = host.post("{\"id\":" + ++id + ",\"plugin\":\"libvlc\",\"method\":\"" + command + "}");
            assertTrue(reply.toString(), reply.isNull("value"));
        }
        assertFalse(until("playing").getJSONArray("audioTracks").getJSONObject(0).getBoolean("enabled"));
        call("libvlc", "exitFullscreen", "{}");
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, host.activity().getWindow().getDecorView().getSystemUiVisibility());
        call("libvlc", "enterFullscreen", "{}");
        assertTrue((host.activity().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        call("libvlc", "stop", "{}");
        assertEquals("idle", call("libvlc", "snapshot", "{}").getJSONObject("value").getString("state"));
        assertEquals("unsupported", code(call("libvlc", "rewind", "{}")));
    }

    @Test public void backAndMediaKeysWhileAStreamIsSet() throws Exception {
        play("demo", "live", "101");
        until("playing");
        host.key("MEDIA_PAUSE");
        until("paused");
        host.key("MEDIA_PLAY");
        until("playing");
        host.key("MEDIA_PLAY_PAUSE");
        assertTrue(host.scripts.get(host.scripts.size() - 1).contains("key:'MediaPlayPause'"));
        host.key("BACK");
        assertTrue(host.scripts.get(host.scripts.size() - 1).contains("key:'Escape'"));
        call("libvlc", "stop", "{}");
        int scripts = host.scripts.size();
        host.key("MEDIA_PLAY_PAUSE");
        host.key("BACK");
        assertEquals(scripts, host.scripts.size());
        assertTrue(host.activity().isFinishing());
    }

    @Test public void hostEvents() throws Exception {
        play("demo", "live", "101");
        until("playing");
        host.host("trim");
        host.host("stop");
        assertEquals("idle", call("libvlc", "snapshot", "{}").getJSONObject("value").getString("state"));
        host.host("renderer-gone");
        assertNotNull(host.web());
        host.host("renderer-gone");
        assertNull(host.web());
        assertEquals("Button \"Reload OmniPlayer\"", host.shows());
        host.press("Reload OmniPlayer");
        assertNotNull(host.web());
        assertTrue(call("keystore", "get", SessionJobsTest.KEY).has("value"));
    }
}
