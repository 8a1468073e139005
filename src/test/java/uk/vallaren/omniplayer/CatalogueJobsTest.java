package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 6 to 12, 16 and 17 through MainActivity's bridge against the provider stand-in. */
public class CatalogueJobsTest extends BridgeTest {
    static String ids(JSONArray items) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length(); i++) text.append(i == 0 ? "" : ",").append(items.getJSONObject(i).getString("id"));
        return text.toString();
    }

    @Test public void categoriesFromTheApiOrThePlaylist() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        JSONObject live = value("liveCategories", "{}");
        assertEquals("api", live.getString("source"));
        assertEquals("1,2", ids(live.getJSONArray("categories")));
        assertEquals("10,11", ids(call("provider", "vodCategories", "{}").getJSONArray("value")));
        assertEquals("20,21", ids(call("provider", "seriesCategories", "{}").getJSONArray("value")));
        signIn("hlsonly", "omni-hlsonly-2026", false);
        live = value("liveCategories", "{}");
        assertEquals("playlist", live.getString("source"));
        JSONArray groups = live.getJSONArray("categories");
        assertTrue(groups.getJSONObject(0).getString("id").startsWith("pl:"));
        assertEquals("News", groups.getJSONObject(0).getString("name"));
    }

    @Test public void liveChannelsByCategorySearchAndPage() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        JSONObject page = value("liveChannels", "{\"limit\":3}");
        assertEquals("101,102,103", ids(page.getJSONArray("items")));
        assertTrue(page.getBoolean("hasMore"));
        assertEquals("104", ids(value("liveChannels", "{\"limit\":3,\"page\":2}").getJSONArray("items")));
        assertEquals("103,104", ids(value("liveChannels", "{\"categoryId\":\"2\"}").getJSONArray("items")));
        assertEquals("102", ids(value("liveChannels", "{\"search\":\"WORLDREPORT\"}").getJSONArray("items")));
        // The API lists no streams for this account: the playlist answers, and the API category
        // maps to the playlist group of the same name.
        signIn("playlist", "omni-playlist-2026", false);
        JSONObject news = value("liveChannels", "{\"categoryId\":\"1\"}");
        assertEquals("playlist", news.getString("source"));
        JSONArray items = news.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("Omni News", items.getJSONObject(0).getString("name"));
        assertTrue(items.getJSONObject(0).getString("id").startsWith("pl:"));
    }

    @Test public void moviesSortedSearchedPagedAndDetailed() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        assertEquals("202,201,203", ids(value("vod", "{}").getJSONArray("items")));
        assertEquals("203,201,202", ids(value("vod", "{\"sort\":\"rating\"}").getJSONArray("items")));
        assertEquals("203,202,201", ids(value("vod", "{\"sort\":\"name\"}").getJSONArray("items")));
        assertEquals("201,203", ids(value("vod", "{\"categoryId\":\"10\",\"sort\":\"added\"}").getJSONArray("items")));
        assertEquals("202", ids(value("vod", "{\"search\":\"paper\"}").getJSONArray("items")));
        JSONObject second = value("vod", "{\"limit\":2,\"page\":2}");
        assertEquals("203", ids(second.getJSONArray("items")));
        assertFalse(second.getBoolean("hasMore"));
        JSONObject details = value("vodDetails", "{\"id\":\"201\"}");
        assertEquals("The Long Harbour", details.getString("title"));
        assertEquals("Ana Reyes", details.getString("director"));
        assertEquals("10", details.getString("categoryId"));
        assertEquals("missing", code(call("provider", "vodDetails", "{\"id\":\"999\"}")));
    }

    @Test public void seriesWithSeasonsAndEpisodes() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        assertEquals("301,302", ids(value("series", "{}").getJSONArray("items")));
        JSONArray seasons = value("seriesDetails", "{\"id\":\"301\"}").getJSONArray("seasons");
        assertEquals(2, seasons.length());
        assertEquals(1, seasons.getJSONObject(0).getInt("number"));
        assertEquals("3101,3102", ids(seasons.getJSONObject(0).getJSONArray("episodes")));
        assertEquals("3201", ids(seasons.getJSONObject(1).getJSONArray("episodes")));
        // This series sends its episodes as an array of seasons.
        seasons = value("seriesDetails", "{\"id\":\"302\"}").getJSONArray("seasons");
        assertEquals("Cells", seasons.getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getString("title"));
    }

    @Test public void searchAcrossLiveMoviesAndSeries() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        JSONObject found = value("search", "{\"query\":\"harbour\"}");
        assertEquals("", ids(found.getJSONArray("live")));
        assertEquals("201", ids(found.getJSONArray("movies")));
        assertEquals("301", ids(found.getJSONArray("series")));
        assertEquals("102", ids(value("search", "{\"query\":\"world\"}").getJSONArray("live")));
        found = value("search", "{\"query\":\"h\"}");
        assertEquals(0, found.getJSONArray("live").length() + found.getJSONArray("movies").length()
                + found.getJSONArray("series").length());
    }

    @Test public void shortEpgAndGuide() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        JSONObject epg = value("epg", "{\"streamIds\":[\"101\",\"103\"]}");
        assertEquals("Midday Briefing", epg.getJSONArray("101").getJSONObject(0).getString("title"));
        assertEquals("Cup Replay", epg.getJSONArray("103").getJSONObject(0).getString("title"));
        assertEquals("missing", code(call("provider", "epg", "{\"streamIds\":[\"101\",\"bad id\"]}")));
        JSONObject guide = value("guide", "{\"channels\":[{\"streamId\":\"101\",\"epgId\":\"omninews.uk\",\"name\":\"Omni News\"},"
                + "{\"streamId\":\"102\",\"epgId\":\"\",\"name\":\"world  report\"}]}");
        assertEquals("xmltv", guide.getString("source"));
        assertEquals(3, guide.getJSONObject("listings").getJSONArray("101").length());
        assertEquals("World Tonight", guide.getJSONObject("listings").getJSONArray("102").getJSONObject(0).getString("title"));
        // A channel with no XMLTV programmes falls back to the short EPG.
        guide = value("guide", "{\"channels\":[{\"streamId\":\"104\",\"epgId\":\"\",\"name\":\"Track and Field\"}]}");
        assertEquals("short-epg", guide.getString("source"));
        long start = System.currentTimeMillis() + 2 * 86_400_000L;
        guide = value("guide", "{\"dayStart\":" + start + ",\"channels\":[{\"streamId\":\"101\",\"epgId\":\"omninews.uk\",\"name\":\"\"}]}");
        assertEquals(start + 86_400_000L, guide.getLong("windowEnd"));
        assertEquals(0, guide.getJSONObject("listings").getJSONArray("101").length());
        assertTrue(value("refreshGuide", "{}").getBoolean("ok"));
    }

    @Test public void streamHandles() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        assertEquals("mpegts", value("stream", "{\"kind\":\"live\",\"id\":\"101\"}").getString("format"));
        value("vod", "{}");
        assertEquals("mkv", value("stream", "{\"kind\":\"movie\",\"id\":\"202\"}").getString("format"));
        assertEquals("mp4", value("stream", "{\"kind\":\"episode\",\"id\":\"3301\",\"seriesId\":\"302\"}").getString("format"));
        JSONObject handle = value("stream", "{\"kind\":\"live\",\"id\":\"102\",\"refresh\":true}");
        assertTrue(handle.getString("handle").matches("s_[A-Za-z0-9_-]{43}"));
        assertEquals("unsupported", code(call("provider", "stream", "{\"kind\":\"radio\",\"id\":\"1\"}")));
        assertEquals("missing", code(call("provider", "stream", "{\"kind\":\"episode\",\"id\":\"9999\"}")));
        signIn("hlsonly", "omni-hlsonly-2026", false);
        assertEquals("hls", value("stream", "{\"kind\":\"live\",\"id\":\"101\"}").getString("format"));
        String playlistId = value("liveChannels", "{}").getJSONArray("items").getJSONObject(0).getString("id");
        assertEquals("hls", value("stream", "{\"kind\":\"live\",\"id\":\"" + playlistId + "\"}").getString("format"));
    }

    @Test public void artworkIsResizedAndRefused() throws Exception {
        signIn("demo", "omni-demo-2026", false);
        String poster = value("vod", "{}").getJSONArray("items").getJSONObject(0).getString("poster");
        WebResourceResponse image = host.get(poster + "?size=240&request=r1", "GET");
        assertEquals(200, image.getStatusCode());
        assertEquals("image/webp", image.getMimeType());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        byte[] webp = OmniHost.bytes(image);
        BitmapFactory.decodeByteArray(webp, 0, webp.length, bounds);
        assertTrue(bounds.outHeight <= 240 && bounds.outHeight > 0);
        String media = Base64.encodeToString(ProviderHttp.BASE.resolve("/live/a/b/1.ts").toString()
                .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        assertEquals(404, host.get("/artwork/" + media + "?size=240", "GET").getStatusCode());
        assertEquals(404, host.get("/artwork/not*a*token", "GET").getStatusCode());
        assertTrue(call("app", "cancelArtwork", "{\"request\":\"r2\"}").isNull("value"));
        assertEquals(404, host.get(poster + "?size=420&request=r2", "GET").getStatusCode());
        assertTrue(call("app", "clearArtwork", "{}").isNull("value"));
        assertEquals(200, host.get(poster + "?size=420&request=r3", "GET").getStatusCode());
        call("provider", "signOut", "{}");
        assertEquals(404, host.get(poster + "?size=240&request=r4", "GET").getStatusCode());
    }

    @Test public void cancelledAndStaleRepliesAreDropped() throws Exception {
        signIn("slow", "omni-slow-2026", false);
        host.send("{\"id\":50,\"plugin\":\"provider\",\"method\":\"vodCategories\",\"args\":{}}");
        host.send("{\"id\":50,\"plugin\":\"cancel\"}");
        assertNull(host.await(50, 3_000));
        host.send("{\"id\":51,\"plugin\":\"provider\",\"method\":\"seriesCategories\",\"args\":{}}");
        assertTrue(call("provider", "signOut", "{}").getJSONObject("value").getBoolean("ok"));
        assertNull(host.await(51, 3_000));
        assertEquals("session", code(call("provider", "vodCategories", "{}")));
    }
}
