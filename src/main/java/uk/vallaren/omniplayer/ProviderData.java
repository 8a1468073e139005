/*
 * Turns provider responses into the JSON rows the player uses. M3U playlists become either paged
 * live channel lists with hashed pl: ids or a map from numeric media keys to stream URLs, and
 * XMLTV documents become per-channel programme listings. Both M3U readers demand an #EXTM3U
 * header, pair each URL line with the #EXTINF line before it, and drop the pending entry when the
 * reader flags a line as oversized. All three long loops poll ProviderHttp.checkCancelled every
 * 256 lines or tokens and report malformed input as ProviderHttp.Failure("parse"). The small
 * static helpers build and read JSONObject values leniently, falling back to empty strings or
 * zero.
 */
package uk.vallaren.omniplayer;

import android.util.Base64;
import android.util.Xml;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class ProviderData {
    /**
     * Callback through which playlist passes each tvg-logo value before storing it as the channel
     * logo.
     */
    interface Artwork { String safe(String value); }
    /**
     * Accepts either a plain token of up to 128 characters or the pl: form that digest produces,
     * which is exactly 32 lowercase hex digits.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_.-]{1,128}|pl:[a-f0-9]{32}");
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    /**
     * Returns the value when it is a valid id and otherwise "", so "a/b" gives "". The dot names
     * "." and ".." fit the pattern and are rejected explicitly.
     */
    static String id(String value) { return ID.matcher(value).matches() && !value.equals(".") && !value.equals("..") ? value : ""; }
    /**
     * Takes alternating keys and values, so callers must pass an even count with a String in every
     * even position; a later duplicate key overwrites the earlier one.
     */
    static JSONObject object(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) value.put((String) pairs[index], pairs[index + 1]);
        return value;
    }
    /**
     * Only strings and numbers are read, and they are trimmed, so a numeric 42 becomes "42"; a
     * missing key, null object, boolean or nested value gives "".
     */
    static String text(JSONObject object, String name) {
        if (object == null) return "";
        Object value = object.opt(name);
        return value instanceof String || value instanceof Number ? value.toString().trim() : "";
    }
    /**
     * Missing, non-numeric or null-object input all read as 0.
     */
    static long number(JSONObject object, String name) { return object == null ? 0 : object.optLong(name, 0); }
    /**
     * Returns the first non-empty argument, or "" when every one is empty.
     */
    static String first(String... values) { for (String value : values) if (!value.isEmpty()) return value; return ""; }
    /**
     * Uses the root locale so case folding does not depend on the device language.
     */
    static String lower(String value) { return value.toLowerCase(Locale.ROOT); }
    /**
     * Accepts either an array or an object keyed by id. From an object only its values are kept,
     * in key iteration order, and non-object elements are skipped; any other input gives an empty
     * list.
     */
    static List<JSONObject> rows(Object value) {
        List<JSONObject> result = new ArrayList<>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                JSONObject row = array.optJSONObject(index);
                if (row != null) result.add(row);
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                JSONObject row = object.optJSONObject(keys.next());
                if (row != null) result.add(row);
            }
        }
        return result;
    }
    /**
     * Formats whole epoch seconds as a UTC ISO timestamp whose milliseconds are always .000, so 90
     * gives one minute thirty seconds after the epoch. Zero, negative values and values past the
     * upper bound give "".
     */
    static String iso(long seconds) {
        if (seconds <= 0 || seconds > 253402300799L) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }
    /**
     * Lowercases the value and keeps it only when it is 1 to 8 letters or digits, so "MKV" gives
     * "mkv" and "tar.gz" gives the fallback.
     */
    static String extension(String value, String fallback) { String safe = lower(value); return safe.matches("[a-z0-9]{1,8}") ? safe : fallback; }
    /**
     * Maps a lowercase file extension to a container label. m3u8 and ts get their own names, mov,
     * m4v and m4a fold into mp4, webm folds into mkv, and anything unlisted, including upper-case
     * input, gives "unknown".
     */
    static String format(String value) {
        switch (value) {
            case "m3u8": return "hls";
            case "ts": return "mpegts";
            case "mkv": case "mp4": case "avi": case "mp3": case "aac": case "flac": case "wav": case "ogg": return value;
            case "mov": case "m4v": case "m4a": return "mp4";
            case "webm": return "mkv";
            default: return "unknown";
        }
    }
    /**
     * Result of one playlist pass. categories lists the groups seen, channels holds only the
     * requested page, streams maps each kept channel id to its raw URL line, and total counts
     * entries that passed the category and search filters.
     */
    static final class Playlist {
        final List<JSONObject> categories = new ArrayList<>();
        final List<JSONObject> channels = new ArrayList<>();
        final Map<String, String> streams = new HashMap<>();
        int total;
    }
    /**
     * Map from media keys such as live/123 to URL lines; complete turns false when any entry was
     * left out for lack of budget.
     */
    static final class MediaIndex {
        final Map<String, String> urls = new HashMap<>();
        boolean complete = true;
    }
    /**
     * Defaults are any category, an empty search that matches every name, the first page of 200,
     * and no single id sought.
     */
    static Playlist playlist(InputStream input, Artwork artwork) throws Exception { return playlist(input, artwork, "", "", 0, 200, ""); }
    static Playlist playlist(InputStream input, Artwork artwork, String category, String search, int offset, int page, String wanted) throws Exception {
        PlaylistLineReader reader = new PlaylistLineReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String first = reader.readLine();
        // A stream that does not open with #EXTM3U, once a byte-order mark is removed, is rejected
        // as a whole.
        if (first == null || reader.oversized() || !first.replace("\uFEFF", "").startsWith("#EXTM3U")) throw new ProviderHttp.Failure("parse");
        Playlist result = new Playlist();
        Map<String, String> categories = new LinkedHashMap<>();
        String line, selected = null; int lines = 0;
        while ((line = reader.readLine()) != null) {
            lines++; if (lines % 256 == 0) ProviderHttp.checkCancelled();
            // An oversized line also discards the pending #EXTINF, so the next URL is not paired
            // with it.
            if (reader.oversized()) { selected = null; continue; }
            line = line.trim();
            // Only the most recent #EXTINF is kept; a second one before a URL replaces the first.
            if (line.startsWith("#EXTINF:")) { selected = line; continue; }
            // Blank lines and other directives keep the pending #EXTINF entry
            if (line.isEmpty() || line.startsWith("#") || selected == null) continue;
            HttpUrl parsedUrl = PlaybackRedirects.mediaUrl(line);
            // Entries whose URL does not parse, carries a fragment, or has a movie or series path
            // segment never become channels.
            if (parsedUrl == null || parsedUrl.fragment() != null || parsedUrl.pathSegments().contains("movie") || parsedUrl.pathSegments().contains("series")) { selected = null; continue; }
            // The attributes end at the first comma outside double quotes, so a quoted tvg-name
            // such as "A, B" does not split the line. An #EXTINF without such a comma is dropped.
            int comma = separator(selected); if (comma < 0) { selected = null; continue; }
            Map<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(selected.substring(0, comma)); while (matcher.find()) attributes.put(matcher.group(1), matcher.group(2));
            // The title after the comma wins over tvg-name. selected is cleared here so the
            // #EXTINF cannot pair with a later URL, and nameless entries are dropped.
            String name = first(selected.substring(comma + 1).trim(), attribute(attributes, "tvg-name")); selected = null; if (name.isEmpty()) continue;
            String group = first(attribute(attributes, "group-title"), "Live TV"), categoryId = categories.get(group);
            // Category ids hash the group name, so they stay the same across calls. Groups are
            // recorded before any filter, and only the first 1500 distinct groups are listed;
            // later groups still get an id, recomputed each time.
            if (categoryId == null) { categoryId = "pl:" + digest("group:" + group); if (categories.size() < 1500) { categories.put(group, categoryId); result.categories.add(object("id", categoryId, "name", group)); } }
            String epg = attribute(attributes, "tvg-id");
            // Without a wanted id, an entry is skipped when it is outside the category or when
            // neither its lowercased name nor its tvg-id contains search, which therefore must
            // already be lower case. Matches are counted in total before the offset and page
            // checks, so total keeps counting past a full page: with offset 200 and page 200,
            // matches 0 to 199 are skipped, 200 to 399 are kept and the rest are only counted.
            if (wanted.isEmpty() && (!category.isEmpty() && !category.equals(categoryId) || !lower(name).contains(search) && !lower(epg).contains(search) || result.total++ < offset || result.channels.size() == page)) continue;
            // The id hashes group, name and last path segment joined by newlines, so the same
            // stream under another group or name gets a different id, while repeats of all three
            // collapse into one channel.
            String source = parsedUrl.pathSegments().get(parsedUrl.pathSegments().size() - 1), id = "pl:" + digest(group + "\n" + name + "\n" + source);
            // With a wanted id every filter above is bypassed and only that id is sought, so total
            // stays 0 in this mode.
            if ((!wanted.isEmpty() && !wanted.equals(id)) || result.streams.containsKey(id)) continue;
            result.streams.put(id, line);
            // The extension is taken as written, without lowercasing, and a segment without a dot
            // is treated as ts.
            String extension = source.contains(".") ? source.substring(source.lastIndexOf('.') + 1) : "ts";
            // num is the 1-based position within this page, not within the whole playlist.
            result.channels.add(object("id", id, "num", result.channels.size() + 1, "name", name, "logo", artwork.safe(attribute(attributes, "tvg-logo")), "categoryId", categoryId, "epgId", epg, "archive", false, "archiveDays", 0, "format", format(extension)));
            // The first match for the wanted id ends the read, so later lines and groups are not
            // parsed.
            if (!wanted.isEmpty()) break;
        }
        return result;
    }
    /**
     * Indexes URLs by the key from mediaKey, keeping the first URL line for each key. Unlike
     * playlist, it keeps movie and series entries and applies no filters.
     */
    static MediaIndex mediaIndex(InputStream input, String protectedId) throws Exception {
        PlaylistLineReader reader = new PlaylistLineReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String first = reader.readLine();
        if (first == null || reader.oversized() || !first.replace("\uFEFF", "").startsWith("#EXTM3U")) throw new ProviderHttp.Failure("parse");
        // The budget bounds the memory taken by the index; the protected id is always kept
        MediaIndex result = new MediaIndex(); String line, selected = null; int lines = 0, budget = 2_097_152;
        while ((line = reader.readLine()) != null) { if (++lines % 256 == 0) ProviderHttp.checkCancelled(); if (reader.oversized()) selected = null; else { line = line.trim(); if (line.startsWith("#EXTINF:")) selected = line; else if (selected != null && !line.isEmpty() && !line.startsWith("#")) { HttpUrl url = PlaybackRedirects.mediaUrl(line); if (url != null && url.fragment() == null) {
                    // Cost counts two bytes per character plus fixed overhead: a 60-character line
                    // with key movie/123 costs (60 + 9) * 2 + 128 = 266. An entry that does not
                    // fit is skipped, but later smaller ones may still fit. Storing the protected
                    // id can push the budget negative, which then shuts out every later entry.
                    String id = mediaKey(url); if (!id.isEmpty() && !result.urls.containsKey(id)) { int cost = (line.length() + id.length()) * 2 + 128; if (cost > budget && !id.equals(protectedId)) result.complete = false; else { result.urls.put(id, line); budget -= cost; } }
                } selected = null; } } }
        return result;
    }
    private static String mediaKey(HttpUrl url) {
        // Accepts three segments, read as live, or four segments whose first names the kind. The
        // last segment, stripped of one trailing extension, must be 1 to 20 digits: /u/p/456.m3u8
        // gives live/456, /movie/u/p/789.mkv gives movie/789, and /vod/u/p/1 gives "".
        List<String> segments = url.pathSegments(); String kind = segments.size() == 3 ? "live" : segments.size() == 4 ? segments.get(0) : ""; if (!"live".equals(kind) && !"movie".equals(kind) && !"series".equals(kind)) return "";
        String id = segments.get(segments.size() - 1).replaceFirst("\\.[a-zA-Z0-9]{1,8}$", ""); return id.matches("[0-9]{1,20}") ? kind + "/" + id : "";
    }
    // Index of the first comma outside double quotes, or -1
    private static int separator(String value) { boolean quoted = false; for (int index = 0; index < value.length(); index++) { char letter = value.charAt(index); if (letter == '"') quoted = !quoted; if (letter == ',' && !quoted) return index; } return -1; }
    /**
     * Absent attributes read as "" so callers can chain them into first.
     */
    private static String attribute(Map<String, String> attributes, String name) { String value = attributes.get(name); return value == null ? "" : value; }
    // First 16 bytes of SHA-256 as lowercase hex
    private static String digest(String value) throws Exception { byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); StringBuilder result = new StringBuilder(); for (int index = 0; index < 16; index++) { result.append(Character.forDigit((hash[index] & 255) >>> 4, 16)).append(Character.forDigit(hash[index] & 15, 16)); } return result.toString(); }
    /**
     * Decodes only when the whole value is at least 4 characters of the base64 alphabet with at
     * most two padding characters. The original is returned when decoding throws, yields invalid
     * UTF-8 (seen as the replacement character), or contains control characters other than
     * whitespace.
     */
    static String decode(String value) { if (value.length() < 4 || !value.matches("[A-Za-z0-9+/]+={0,2}")) return value; try { String decoded = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8); if (decoded.indexOf('\uFFFD') >= 0) return value; for (int index = 0; index < decoded.length(); index++) { char letter = decoded.charAt(index); if (Character.isISOControl(letter) && !Character.isWhitespace(letter)) return value; } return decoded; } catch (IllegalArgumentException exception) { return value; } }
    /**
     * names maps a normalized display name to its channel id, or to "" when two channels claim it;
     * listings maps channel ids to programme rows sorted by start.
     */
    static final class Guide {
        final Map<String, String> names = new HashMap<>();
        final Map<String, List<JSONObject>> listings = new HashMap<>();
        /**
         * The EPG id is tried first; only when it has no listings is the channel name normalized
         * like display names and looked up.
         */
        List<JSONObject> find(String epgId, String channelName) { List<JSONObject> result = listings.get(epgId); return result != null ? result : listings.get(names.get(ProviderData.channelName(channelName))); }
    }
    private static final Pattern XMLTV_DATE = Pattern.compile("^(\\d{14})(?:\\s+([+-]\\d{4}|Z|UTC))?$");
    /**
     * Reads 14 digits with an optional ±HHMM, Z or UTC suffix as epoch milliseconds, treating a
     * missing suffix as UTC. Strict parsing makes impossible fields such as month 13 return 0, as
     * does any other malformed value.
     */
    static long xmlTime(String value) { if (value == null) return 0; Matcher matcher = XMLTV_DATE.matcher(value.trim()); if (!matcher.matches()) return 0; String offset = matcher.group(2) == null || matcher.group(2).equals("Z") || matcher.group(2).equals("UTC") ? "+0000" : matcher.group(2); SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT); format.setLenient(false); try { return format.parse(matcher.group(1) + " " + offset).getTime(); } catch (Exception exception) { return 0; } }
    /**
     * Trims, lowercases and collapses runs of whitespace, so "  News   One " becomes "news one";
     * display names and looked-up names both pass through here.
     */
    static String channelName(String value) { return lower(value.trim()).replaceAll("\\s+", " "); }
    /**
     * Without referenced or knownNames, every display name and every programme in the window is
     * kept.
     */
    static Guide xmltv(InputStream input, long from, long until) throws Exception { return xmltv(Xml.newPullParser(), input, from, until, null, null); }
    static Guide xmltv(XmlPullParser parser, InputStream input, long from, long until) throws Exception { return xmltv(parser, input, from, until, null, null); }
    /**
     * Parses the document in one streaming pass, with from and until in epoch milliseconds. When
     * referenced is given, programmes are kept only for those ids plus channels whose display name
     * is in knownNames, so channel elements must come before the programmes they enable.
     */
    static Guide xmltv(XmlPullParser parser, InputStream input, long from, long until, Set<String> referenced, Set<String> knownNames) throws Exception {
        // Doctype processing is switched off before input is set, so the document's doctype
        // declarations are not processed.
        if (parser.getFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL)) parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(input, null);
        Guide result = new Guide();
        Set<String> usedIds = referenced == null ? null : new HashSet<>(referenced);
        int token = parser.nextToken(), visits = 0, programmes = 0;
        String currentId = null, channelId = null, title = "", description = ""; long start = 0, stop = 0;
        boolean tv = false;
        while (token != XmlPullParser.END_DOCUMENT) {
            // visits counts every token, including text and whitespace, for the cancellation
            // check.
            if (++visits % 256 == 0) ProviderHttp.checkCancelled();
            if (token == XmlPullParser.START_TAG) {
                String tag = parser.getName(); int depth = parser.getDepth();
                // The root element must be tv; any other root fails the whole parse.
                if (depth == 1) { tv = "tv".equals(tag); if (!tv) throw new ProviderHttp.Failure("parse"); }
                if (depth == 2 && "channel".equals(tag)) channelId = parser.getAttributeValue(null, "id");
                // A display name claimed by two different channels maps to ""
                if (depth == 3 && "display-name".equals(tag) && channelId != null) { String name = channelName(parser.nextText()); if (!name.isEmpty() && (knownNames == null || knownNames.contains(name))) { if (usedIds != null) usedIds.add(channelId); String existing = result.names.get(name); result.names.put(name, existing == null || existing.equals(channelId) ? channelId : ""); } }
                // A programme is dropped by clearing currentId when its channel is not wanted, a
                // time is missing or unparsable, stop is not after start, or it lies wholly
                // outside the window. It is kept when start < until and stop > from, so one
                // running across from survives.
                if (depth == 2 && "programme".equals(tag)) { currentId = parser.getAttributeValue(null, "channel"); if (currentId != null && (usedIds != null && !usedIds.contains(currentId))) currentId = null; start = xmlTime(parser.getAttributeValue(null, "start")); stop = xmlTime(parser.getAttributeValue(null, "stop")); if (start <= 0 || stop <= start || start >= until || stop <= from) currentId = null; title = ""; description = ""; }
                // Only the first title and desc are taken; nextText leaves the parser on the
                // matching end tag.
                if (depth == 3 && currentId != null && "title".equals(tag) && title.isEmpty()) title = parser.nextText();
                if (depth == 3 && currentId != null && "desc".equals(tag) && description.isEmpty()) description = parser.nextText();
            } else if (token == XmlPullParser.END_TAG && parser.getDepth() == 2) {
                // Depth at an end tag equals that of its start tag, so this sees the ends of
                // channel and programme elements.
                if ("channel".equals(parser.getName())) channelId = null;
                // Each titled programme in the window counts toward 12000, and passing that fails
                // the whole parse. Each channel keeps its first 180 in document order whatever
                // their start, and descriptions are cut to 1200 characters.
                if ("programme".equals(parser.getName()) && currentId != null && !title.isEmpty()) { if (++programmes > 12_000) throw new ProviderHttp.Failure("parse"); List<JSONObject> rows = result.listings.get(currentId); if (rows == null) { rows = new ArrayList<>(); result.listings.put(currentId, rows); } if (rows.size() < 180) rows.add(object("title", title, "description", description.substring(0, Math.min(1200, description.length())), "start", start, "stop", stop)); currentId = null; }
            }
            token = parser.nextToken();
        }
        // An empty document never reaches a tv start tag and is rejected here.
        if (!tv) throw new ProviderHttp.Failure("parse");
        // Sorting runs after the 180-row cap, so it orders the kept rows but does not pick the
        // earliest ones; ties keep document order.
        for (List<JSONObject> listing : result.listings.values()) Collections.sort(listing, (left, right) -> Long.compare(number(left, "start"), number(right, "start")));
        return result;
    }
}
