/*
 * Serves a player's catalogue, guide and playback requests against a remote panel reached through
 * player_api.php, get.php and xmltv.php, all addressed with the signed-in username and password.
 * execute routes each method name to a handler that works on one Session snapshot. That Session
 * holds the credentials, the account summary and every per-login cache, and it is published
 * through a volatile field. signIn and restore authenticate outside the lock, then install the new
 * Session only if no sign-in, sign-out or close has bumped the generation counter in the meantime.
 * Playback URLs are never returned: stream stores them under random handles that resolve later
 * looks up.
 */
package uk.vallaren.omniplayer;

import android.os.SystemClock;
import android.util.Base64;
import android.util.LruCache;
import android.util.Xml;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes to session and generation happen under sessionLock, while readers take the volatile
 * session without locking and then work only on that snapshot.
 */
final class NativeProvider {
    private static final long HOUR = 60L * 60L * 1000L;
    private static final long DAY = 24L * HOUR;
    /**
     * The failure code sent for any missing, expired, replaced or invalidated session; REVOKED is
     * only the Java name for it.
     */
    private static final String REVOKED = "session";
    /**
     * The only key keystore accepts; any other key fails with unsupported before storage is
     * touched.
     */
    private static final String SESSION_KEY = "omniplayer.native.session";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Shared by every session; cancelAll aborts all of its in-flight reads whenever a session is
     * dropped or replaced.
     */
    private final ProviderHttp http = new ProviderHttp();
    /**
     * Six threads that fetch short EPG listings in parallel, one task per channel; close shuts
     * them down and nothing recreates them.
     */
    private final ExecutorService epgWorkers = Executors.newFixedThreadPool(6);
    private final Object sessionLock = new Object();
    private final SessionVault vault;
    /**
     * Bumped by signIn, signOut and close. install accepts a Session only if the value it captured
     * before authenticating still equals this, so a slow login cannot overwrite a later sign-out.
     */
    private int generation;
    private volatile Session session;

    /**
     * Supplied by the caller to say whether the originating request still counts. It is checked
     * before work starts and again inside sessionLock before a session is installed.
     */
    interface RequestValidity {
        boolean current();
    }

    /**
     * A playback target stored behind a handle. The two-argument form records playlist channels
     * with live false and empty credentials. stream uses the full form and copies the session
     * credentials and the live flag.
     */
    static final class Stream {
        final String url;
        final String format;
        final boolean live;
        final String username;
        final String password;
        Stream(String url, String format) { this(url, format, false, "", ""); }
        Stream(String url, String format, boolean live, String username, String password) {
            this.url = url; this.format = format; this.live = live;
            this.username = username; this.password = password;
        }
    }

    NativeProvider(SessionVault vault) { this.vault = vault; }

    /**
     * Returns a timeout in milliseconds for a method name: 25 s for login, 30 s for list-heavy
     * methods, and 20 s for anything else, so "epg" or "stream" get 20_000.
     */
    static int timeout(String method) {
        switch (method) {
            case "signIn":
            case "restore":
                return 25_000;
            case "liveChannels":
            case "vod":
            case "series":
            case "guide":
            case "liveCategories":
            case "vodCategories":
            case "seriesCategories":
            case "refreshGuide":
                return 30_000;
            default:
                return 20_000;
        }
    }

    /**
     * Clears the in-memory session and its in-flight HTTP, then deletes stored credentials. If
     * storage removal fails the storage failure is thrown, but the session is already gone by
     * then.
     */
    void signOut() throws ProviderHttp.Failure {
        synchronized (sessionLock) {
            generation++;
            session = null;
            http.cancelAll();
            purge();
        }
    }

    /**
     * Ends the session like signOut but leaves the stored entry in the vault, so a later restore
     * can still use it; the EPG pool is stopped without waiting for its tasks.
     */
    void close() {
        synchronized (sessionLock) {
            generation++;
            session = null;
            http.cancelAll();
        }
        epgWorkers.shutdownNow();
    }

    /**
     * Answers only "get" on SESSION_KEY. It returns the in-memory id while that session is
     * unexpired, otherwise the stored id, or JSONObject.NULL when nothing usable is stored. Any
     * non-Failure error, such as unparsable stored JSON or a missing id field, deletes the stored
     * entry and reports storage.
     */
    Object keystore(String operation, JSONObject args) throws Exception {
        String key = ProviderData.text(args, "key");
        synchronized (sessionLock) {
            if (!SESSION_KEY.equals(key)) throw new ProviderHttp.Failure("unsupported");
            try {
                if (!"get".equals(operation)) throw new ProviderHttp.Failure("unsupported");
                if (session != null && session.expires > System.currentTimeMillis())
                    return session.id;
                JSONObject saved = readSaved();
                return saved == null ? JSONObject.NULL : saved.getString("id");
            } catch (ProviderHttp.Failure error) {
                throw error;
            } catch (Exception error) {
                try { vault.remove(); } catch (Exception ignored) {}
                throw new ProviderHttp.Failure("storage");
            }
        }
    }

    /**
     * Returns the stored session JSON, or null when nothing is stored. An entry that
     * SessionLifetime rejects is deleted before null is returned; parse errors propagate to the
     * caller.
     */
    private JSONObject readSaved() throws Exception {
        String text = vault.get();
        if (text == null) return null;
        JSONObject value = new JSONObject(text);
        if (!SessionLifetime.usable(ProviderData.number(value, "expires"), System.currentTimeMillis())) {
            vault.remove();
            return null;
        }
        return value;
    }

    /**
     * Deletes both the current and the legacy stored entries and turns any storage exception into
     * a storage failure.
     */
    private void purge() throws ProviderHttp.Failure {
        try {
            vault.remove();
            vault.removeLegacy();
        } catch (Exception error) {
            throw new ProviderHttp.Failure("storage");
        }
    }

    /**
     * Returns null unless a session exists and its lifetime is still usable; ArtworkPolicy then
     * decides whether the target is allowed for these credentials.
     */
    HttpUrl checkArtwork(String target) {
        Session current = session;
        if (current == null || !SessionLifetime.usable(current.expires, System.currentTimeMillis()))
            return null;
        return ArtworkPolicy.permit(target, current.username, current.password);
    }

    /**
     * Reverses Session.artwork. The token must be unpadded URL-safe Base64 of at most 3,000
     * characters, since the pattern rejects '=' padding. Bad Base64 yields null rather than an
     * exception, and the decoded URL is checked again against the current session.
     */
    HttpUrl artworkUrl(String token) {
        if (token.length() > 3_000 || !token.matches("[A-Za-z0-9_-]+")) return null;
        try {
            return checkArtwork(new String(Base64.decode(token, Base64.URL_SAFE),
                    StandardCharsets.UTF_8));
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    /**
     * Entry point for every request; deadline is measured on SystemClock.elapsedRealtime in
     * milliseconds. signIn and restore run without an existing session, and every other method
     * needs one that requireSession accepts. After the handler runs, the result is discarded if
     * the deadline has passed or the session was replaced meanwhile, so data fetched under an
     * older login is never returned.
     */
    Object execute(String method, JSONObject request, long deadline,
            RequestValidity validity) throws Exception {
        if (!validity.current()) throw new ProviderHttp.Failure(REVOKED);
        if ("signIn".equals(method)) return signIn(request, deadline, validity);
        if ("restore".equals(method)) return restore(request, deadline, validity);
        Session current = requireSession();
        Object result;
        switch (method) {
            case "account":
                result = ProviderData.object("account", current.account);
                break;
            case "liveCategories":
                result = liveCategories(current, deadline);
                break;
            case "vodCategories":
                result = new JSONArray(categories(current, "vod", deadline));
                break;
            case "seriesCategories":
                result = new JSONArray(categories(current, "series", deadline));
                break;
            case "liveChannels":
                result = liveChannels(current, request, deadline);
                break;
            case "vod":
                result = vod(current, request, deadline);
                break;
            case "series":
                result = seriesPage(current, request, deadline);
                break;
            case "seriesDetails":
                result = seriesDetails(current, requiredId(request, "id"), deadline);
                break;
            case "vodDetails":
                result = vodDetails(current, requiredId(request, "id"), deadline);
                break;
            case "search":
                result = search(current, request, deadline);
                break;
            case "stream":
                result = stream(current, request, deadline);
                break;
            case "refreshGuide":
                // Only the short EPG cache is cleared here; XMLTV data is not cached, so each
                // guide request reads it again.
                current.shortListings.evictAll();
                result = ProviderData.object("ok", true);
                break;
            case "epg":
                result = epg(current, request, deadline);
                break;
            case "guide":
                result = guide(current, request, deadline);
                break;
            default:
                throw new ProviderHttp.Failure("unsupported");
        }
        if (SystemClock.elapsedRealtime() >= deadline) throw new ProviderHttp.Failure("network");
        // Identity comparison: a fresh login with the same credentials still counts as a different
        // session.
        if (current != requireSession()) throw new ProviderHttp.Failure(REVOKED);
        return result;
    }

    /**
     * Drops the catalogue, playlist and short-guide caches of the current session. Handles,
     * episode extensions and the media index are kept, so playback and stream lookups keep
     * working.
     */
    void trimTemporaryData() {
        Session current = session;
        if (current != null) {
            current.catalogue.evictAll();
            current.playlistCategories = null;
            current.playlistStreams.evictAll();
            current.shortListings.evictAll();
        }
    }

    /**
     * Besides existence and lifetime, the account must have isActive true; authenticate always
     * sets it, so this mainly guards against a missing account object.
     */
    private Session requireSession() throws ProviderHttp.Failure {
        Session value = session;
        if (value == null || !SessionLifetime.usable(value.expires, System.currentTimeMillis())
                || !value.account.optBoolean("isActive"))
            throw new ProviderHttp.Failure(REVOKED);
        return value;
    }

    /**
     * Inputs are validated before any state changes: a non-string password counts as empty, and
     * the lengths and the "." and ".." values are rejected as credentials. The old session and its
     * stored data are then dropped under the lock, and the captured generation lets install refuse
     * the result. Example: generation 4 becomes request 5; a signOut during authenticate makes it
     * 6, so install throws REVOKED.
     */
    private JSONObject signIn(JSONObject args, long deadline,
            RequestValidity validity) throws Exception {
        String username = ProviderData.text(args, "username");
        Object rawPassword = args.opt("password");
        String password = rawPassword instanceof String ? (String) rawPassword : "";
        if (username.isEmpty() || username.length() > 120
                || password.isEmpty() || password.length() > 200
                || ".".equals(username) || "..".equals(username)
                || ".".equals(password) || "..".equals(password))
            throw new ProviderHttp.Failure("credentials");
        // remember sets both the lifetime chosen by SessionLifetime.expires and whether install
        // writes the session to the vault.
        boolean remember = args.optBoolean("remember");
        int request;
        synchronized (sessionLock) {
            if (!validity.current()) throw new ProviderHttp.Failure(REVOKED);
            request = ++generation;
            session = null;
            http.cancelAll();
            purge();
        }
        JSONObject account = authenticate(username, password, deadline);
        long now = System.currentTimeMillis();
        long expires = SessionLifetime.expires(now, remember);
        Session next = new Session(randomHandle(), username, password, remember,
                expires, account);
        return install(next, request, deadline, validity, remember);
    }

    /**
     * Re-authenticates an existing session id, taking the credentials from the live session when
     * its id matches and it is unexpired, otherwise from the vault. Unlike signIn it does not bump
     * generation, but it still captures it, so a concurrent signIn or signOut makes install reject
     * the restore. The original id and expiry are kept and nothing is written back to storage.
     */
    private JSONObject restore(JSONObject args, long deadline,
            RequestValidity validity) throws Exception {
        String id = ProviderData.text(args, "sessionId");
        int request;
        String username;
        String password;
        long expires;
        boolean remember;
        synchronized (sessionLock) {
            if (!validity.current()) throw new ProviderHttp.Failure(REVOKED);
            request = generation;
            Session current = session;
            if (current != null && current.id.equals(id)
                    && current.expires > System.currentTimeMillis()) {
                username = current.username;
                password = current.password;
                expires = current.expires;
                remember = current.remember;
            } else {
                JSONObject saved;
                try { saved = readSaved(); }
                catch (Exception error) { throw new ProviderHttp.Failure("storage"); }
                // An empty id is refused even if the stored id is empty too, so an empty value can
                // never match.
                if (saved == null || id.isEmpty() || !id.equals(ProviderData.text(saved, "id")))
                    throw new ProviderHttp.Failure(REVOKED);
                username = saved.getString("username");
                password = saved.getString("password");
                expires = saved.getLong("expires");
                // Only remembered logins are written to the vault, so any session found there
                // counts as remembered.
                remember = true;
            }
        }
        try {
            JSONObject account = authenticate(username, password, deadline);
            return install(new Session(id, username, password, remember, expires, account),
                    request, deadline, validity, false);
        } catch (ProviderHttp.Failure error) {
            // Rejected credentials or an ended subscription erase the session and stored data, but
            // only if this restore is still the current request; otherwise a newer login could be
            // wiped.
            synchronized (sessionLock) {
                if (request == generation && validity.current() && (
                        "credentials".equals(error.code)
                                || "subscription".equals(error.code))) signOut();
            }
            // Both codes reach the caller as a revoked session, keeping the HTTP status; network
            // and other failures pass through unchanged and leave storage as it was.
            if ("credentials".equals(error.code) || "subscription".equals(error.code))
                throw new ProviderHttp.Failure(REVOKED, error.status);
            throw error;
        }
    }

    /**
     * The final gate for signIn and restore. Under sessionLock it checks validity, generation,
     * lifetime and deadline, persists if asked, and only then publishes the session. If the vault
     * write fails, storage is thrown and the previous session value stays in place.
     */
    private JSONObject install(Session next, int request, long deadline,
            RequestValidity validity, boolean saveNew) throws Exception {
        synchronized (sessionLock) {
            if (!validity.current() || request != generation
                    || !SessionLifetime.usable(next.expires, System.currentTimeMillis()))
                throw new ProviderHttp.Failure(REVOKED);
            if (SystemClock.elapsedRealtime() >= deadline)
                throw new ProviderHttp.Failure("network");
            if (saveNew) {
                try {
                    vault.set(ProviderData.object("id", next.id,
                            "username", next.username,
                            "password", next.password,
                            "expires", next.expires).toString());
                } catch (Exception error) { throw new ProviderHttp.Failure("storage"); }
            }
            session = next;
            return ProviderData.object("sessionId", next.id, "account", next.account);
        }
    }

    private JSONObject authenticate(String username, String password,
            long deadline) throws Exception {
        // Queries player_api.php with only the credentials and no action; the reply must be a JSON
        // object holding user_info.
        Object value = http.json(ProviderHttp.queryUrl("player_api.php", username, password), deadline);
        if (!(value instanceof JSONObject)) throw new ProviderHttp.Failure("parse", 200);
        JSONObject root = (JSONObject) value;
        JSONObject user = root.optJSONObject("user_info");
        Object auth = user == null ? null : user.opt("auth");
        // auth counts as valid when it is the string or number 1, since String.valueOf gives "1"
        // for both, or boolean true; anything else, including a missing user_info, is a
        // credentials failure.
        if (!"1".equals(String.valueOf(auth)) && !Boolean.TRUE.equals(auth))
            throw new ProviderHttp.Failure("credentials", 200);
        // exp_date is in epoch seconds; 0 or missing means no expiry, which is why the comparison
        // only runs for a positive value.
        long expires = ProviderData.number(user, "exp_date");
        // A missing status is treated as Active; any status other than active, in any letter case,
        // is reported as subscription.
        String status = ProviderData.first(ProviderData.text(user, "status"), "Active");
        if (!"active".equals(ProviderData.lower(status))
                || expires > 0 && System.currentTimeMillis() / 1000L >= expires)
            throw new ProviderHttp.Failure("subscription", 200);

        // Formats may come as a JSON array or a comma-separated string; "ts, m3u8," becomes
        // ["ts","m3u8"], with blanks dropped.
        JSONArray formats = user.optJSONArray("allowed_output_formats");
        if (formats == null) {
            formats = new JSONArray();
            for (String format : ProviderData.text(user, "allowed_output_formats").split(","))
                if (!format.trim().isEmpty()) formats.put(format.trim());
        }
        // isActive is always true here because inactive accounts were rejected above.
        return ProviderData.object("username", username, "status", status, "isActive", true,
                "expiresAt", ProviderData.iso(expires),
                "isTrial", "1".equals(ProviderData.text(user, "is_trial")),
                "maxConnections", ProviderData.number(user, "max_connections"),
                "activeConnections", ProviderData.number(user, "active_cons"), "formats", formats,
                "createdAt", ProviderData.iso(ProviderData.number(user, "created_at")),
                "serverTimezone", ProviderData.text(root.optJSONObject("server_info"), "timezone"));
    }

    /**
     * Checks cancellation and that current is still the published session before building the URL,
     * so a stale request stops before it reaches the network. Extras follow the action pair:
     * ("vod_id","42") gives action, get_vod_info, vod_id, 42.
     */
    private String actionUrl(Session current, String action,
            String... extra) throws Exception {
        ProviderHttp.checkCancelled();
        if (current != session) throw new ProviderHttp.Failure(REVOKED);
        String[] values = new String[extra.length + 2];
        values[0] = "action";
        values[1] = action;
        System.arraycopy(extra, 0, values, 2, extra.length);
        return ProviderHttp.queryUrl("player_api.php",
                current.username, current.password, values);
    }

    private Object action(Session current, long deadline, String action,
            String... extra) throws Exception {
        return http.json(actionUrl(current, action, extra), deadline);
    }

    /**
     * Turns a raw catalogue row into an output row, or null to skip it.
     */
    private interface RowMapper { JSONObject map(JSONObject row) throws Exception; }

    /**
     * Fetches a whole list once per session and caches it under key; the lock stripe is chosen by
     * key hash with the sign bit masked so the modulo is never negative. At most 2,000 mapped rows
     * are kept. A response with rows where none map is a parse failure and is not cached, while an
     * empty response is cached as an empty list.
     */
    private List<JSONObject> cached(Session current, String key, String url,
            long deadline, RowMapper mapper) throws Exception {
        Object lock = current.catalogueLocks[
                (key.hashCode() & 0x7fff_ffff) % current.catalogueLocks.length];
        synchronized (lock) {
            ProviderHttp.checkCancelled();
            List<JSONObject> cached = current.catalogue.get(key);
            if (cached != null) return cached;
            List<JSONObject> values = new ArrayList<>();
            int parsed = scan(url, deadline, row -> {
                JSONObject value = mapper.map(row);
                if (value != null && values.size() < 2_000) values.add(value);
            });
            if (parsed > 0 && values.isEmpty()) throw new ProviderHttp.Failure("parse");
            current.catalogue.put(key, values);
            return values;
        }
    }

    /**
     * Streams a JSON catalogue of up to 64 MiB row by row, checking the deadline before each row
     * so one huge response cannot overrun it; the return value is whatever http.read returns.
     */
    private int scan(String url, long deadline,
            CatalogJson.Consumer consumer) throws Exception {
        return http.read(url, 67_108_864, deadline, input ->
                CatalogJson.read(input, row -> {
                    if (SystemClock.elapsedRealtime() >= deadline)
                        throw new ProviderHttp.Failure("network");
                    consumer.accept(row);
                }));
    }

    /**
     * The cache key is the action name itself, for example get_vod_categories, and rows without a
     * usable category id are dropped.
     */
    private List<JSONObject> categories(Session current, String kind, long deadline) throws Exception {
        String action = "get_" + kind + "_categories";
        return cached(current, action, actionUrl(current, action), deadline, row -> {
            String id = ProviderData.id(ProviderData.text(row, "category_id"));
            return id.isEmpty() ? null : ProviderData.object(
                    "id", id, "name", ProviderData.text(row, "category_name"));
        });
    }

    /**
     * Pages a large catalogue without keeping it all. The cached list has a header object {total}
     * at index 0 followed by up to retain rows, kept in sort order or response order. Page is
     * clamped to 1..100 and size to 1..200; the key combines action, category, lowered search and
     * sort, so each combination is cached separately.
     */
    private JSONObject cataloguePage(Session current, JSONObject args, String action,
            long deadline, RowMapper mapper,
            Comparator<JSONObject> sort, String source) throws Exception {
        String category = category(args);
        String query = ProviderData.lower(ProviderData.text(args, "search"));
        int page = Math.min(100, Math.max(1, args.optInt("page", 1)));
        int size = Math.min(200, Math.max(1, args.optInt("limit", 30)));
        int required = page * size;
        String key = action + "|" + category + "|" + query + "|" + ProviderData.text(args, "sort");
        Object lock = current.catalogueLocks[
                (key.hashCode() & 0x7fff_ffff) % current.catalogueLocks.length];
        synchronized (lock) {
            ProviderHttp.checkCancelled();
            List<JSONObject> cached = current.catalogue.get(key);
            // Refetches when nothing is cached, or when the cache does not reach this page yet
            // more matches exist. Example: total 500 with 140 rows cached (size 141): page 1 of 30
            // is served from cache, but page 5 needs 150 rows, so 141 <= 150 and 141 <= 500
            // trigger a refetch.
            if (cached == null
                    || cached.size() <= required && cached.size() <= ProviderData.number(cached.get(0), "total")) {
                String url = category.isEmpty() ? actionUrl(current, action)
                        : actionUrl(current, action, "category_id", category);
                // Keeps the requested pages plus up to 120 rows of lookahead, capped at 20,000.
                // Size 30 on page 1 keeps min(120,120)+30 = 150; size 200 on page 100 would be
                // 20,120 and is capped.
                int retain = Math.min(20_000, Math.min(120, size * 4) + required);
                // With a sort, a bounded heap ordered by the reversed comparator keeps the best
                // retain rows, and its head is the worst one kept. Without a sort, the first
                // retain matches are kept in response order.
                PriorityQueue<JSONObject> top = sort == null ? null
                        : new PriorityQueue<>(retain, Collections.reverseOrder(sort));
                final int[] matched = { 0 };
                List<JSONObject> retained = new ArrayList<>();
                scan(url, deadline, row -> {
                    String rowCategory = ProviderData.text(row, "category_id");
                    // Rows with no category id pass any category filter; only a different
                    // non-empty id excludes a row.
                    if (!category.isEmpty() && !rowCategory.isEmpty()
                            && !category.equals(rowCategory)) return;
                    // An empty query matches every name because contains("") is true; live streams
                    // may also match on their EPG channel id.
                    if (!ProviderData.lower(ProviderData.text(row, "name")).contains(query)
                            && !("get_live_streams".equals(action)
                                    && ProviderData.lower(ProviderData.text(row, "epg_channel_id")).contains(query)))
                        return;
                    JSONObject mapped = mapper.map(row);
                    if (mapped == null) return;
                    // Counts every mapped match, not just retained ones, so the reported total
                    // covers rows beyond the retained window.
                    matched[0]++;
                    if (top == null) {
                        if (retained.size() < retain) retained.add(mapped);
                    } else if (top.size() < retain) top.add(mapped);
                    else if (sort.compare(mapped, top.peek()) < 0) { top.poll(); top.add(mapped); }
                });
                if (top != null) {
                    retained.addAll(top);
                    Collections.sort(retained, sort);
                }
                cached = new ArrayList<>(retained.size() + 1);
                cached.add(ProviderData.object("total", matched[0]));
                cached.addAll(retained);
                // Lists above 1,200 entries are returned but not cached, so deep pages of large
                // results are rebuilt on every request.
                if (cached.size() <= 1_200) current.catalogue.put(key, cached);
            }
            long total = ProviderData.number(cached.get(0), "total");
            // Offsets are shifted by one for the header. Page 2 of size 30 takes subList(31, 61),
            // the 31st to 60th rows; past the end, both bounds clamp to size and the page is
            // empty.
            int first = Math.min(cached.size(), (page - 1) * size + 1);
            int last = Math.min(cached.size(), required + 1);
            JSONArray items = new JSONArray(cached.subList(first, last));
            JSONObject result = ProviderData.object("items", items, "page", page,
                    "total", total, "hasMore", required < total && page < 100);
            if (source != null) result.put("source", source);
            return result;
        }
    }

    /**
     * Reads the m3u_plus playlist and lets ProviderData.playlist filter by category, query and
     * offset, or pick one channel when wantedId is set. The URL of each returned channel is
     * recorded so stream can later resolve pl: ids without reparsing.
     */
    private ProviderData.Playlist playlist(Session current, long deadline, String category,
            String query, int page, int size,
            String wantedId) throws Exception {
        if (current != session) throw new ProviderHttp.Failure(REVOKED);
        String url = playlistUrl(current);
        ProviderData.Playlist parsed = http.read(url, 67_108_864, deadline,
                input -> ProviderData.playlist(input, current::artwork, category,
                        ProviderData.lower(query), (page - 1) * size, size, wantedId));
        for (JSONObject channel : parsed.channels) {
            String id = ProviderData.text(channel, "id");
            current.playlistStreams.put(id, new Stream(parsed.streams.get(id),
                    ProviderData.text(channel, "format")));
        }
        // Categories are cached only from a full parse that found some, not from a single-channel
        // lookup.
        if (!parsed.categories.isEmpty() && wantedId.isEmpty()) current.playlistCategories = parsed.categories;
        return parsed;
    }

    private static String playlistUrl(Session current) {
        return ProviderHttp.queryUrl("get.php", current.username, current.password,
                "type", "m3u_plus", "output", "ts");
    }

    /**
     * Looks up a better URL for kind/id, such as movie/42, in an index built from the playlist. A
     * fresh index is reused for five minutes, and when the index is complete an absent key returns
     * the fallback without refetching. rebuild forces a new read, which is capped at 3.5 s so
     * stream stays responsive.
     */
    private String preferredMedia(Session current, long deadline, String kind,
            String id,
            String fallback, boolean rebuild) throws Exception {
        String key = kind + "/" + id;
        synchronized (current.mediaIndexLock) {
            if (current != session) throw new ProviderHttp.Failure(REVOKED);
            ProviderHttp.checkCancelled();
            long now = SystemClock.elapsedRealtime();
            ProviderData.MediaIndex mediaIndex = current.mediaIndex;
            if (!rebuild && mediaIndex != null && now < current.mediaIndexUntil) {
                String cached = mediaIndex.urls.get(key);
                if (cached != null) return cached;
                if (mediaIndex.complete) return fallback;
            }
            long softDeadline = now + 3_500L;
            try {
                long bounded = Math.min(deadline, softDeadline);
                current.mediaIndex = http.read(playlistUrl(current),
                        67_108_864, bounded, input -> ProviderData.mediaIndex(input, key));
                current.mediaIndexUntil = SystemClock.elapsedRealtime() + 300_000L;
                return current.mediaIndex.urls.getOrDefault(key, fallback);
            } catch (ProviderHttp.Failure error) {
                // Only these soft failures are absorbed; cancellation, revocation and other codes
                // propagate.
                if (!"missing".equals(error.code) && !"parse".equals(error.code)
                        && !"network".equals(error.code) && !"empty".equals(error.code)
                        && !"blocked".equals(error.code)) throw error;
                // Without a fresh index, an empty placeholder is installed for 30 s so repeated
                // calls do not hammer the playlist endpoint; an older index still answers this
                // call.
                if (mediaIndex == null || now >= current.mediaIndexUntil) {
                    current.mediaIndex = new ProviderData.MediaIndex();
                    current.mediaIndexUntil = SystemClock.elapsedRealtime() + 30_000L;
                }
                return mediaIndex == null ? fallback : mediaIndex.urls.getOrDefault(key, fallback);
            }
        }
    }

    /**
     * A page size of 0 asks the parser for categories only, which playlist then caches on the
     * session.
     */
    private List<JSONObject> playlistCategories(Session current, long deadline) throws Exception {
        List<JSONObject> cached = current.playlistCategories;
        if (cached != null) return cached;
        return playlist(current, deadline, "", "", 1, 0, "").categories;
    }

    /**
     * Prefers the API's category list and falls back to playlist groups when the API list is empty
     * or fails. Blocked and cancelled failures are not retried through the playlist.
     */
    private JSONObject liveCategories(Session current, long deadline) throws Exception {
        try {
            List<JSONObject> api = categories(current, "live", deadline);
            if (!api.isEmpty()) return ProviderData.object(
                    "categories", new JSONArray(api), "source", "api");
        } catch (ProviderHttp.Failure error) {
            if ("blocked".equals(error.code) || "cancelled".equals(error.code)) throw error;
        }
        return ProviderData.object("categories", new JSONArray(playlistCategories(current, deadline)),
                "source", "playlist");
    }

    /**
     * Maps a live stream row, or returns null for rows without a usable stream id. The logo is the
     * first candidate ArtworkPolicy permits, and archive is set only when tv_archive is exactly 1.
     */
    private JSONObject liveRow(Session current, JSONObject row) throws Exception {
        String id = ProviderData.id(ProviderData.text(row, "stream_id"));
        return id.isEmpty() ? null : ProviderData.object(
                "id", id,
                "name", ProviderData.text(row, "name"),
                "num", ProviderData.number(row, "num"),
                "logo", current.firstArtwork(ProviderData.text(row, "stream_icon"),
                        ProviderData.text(row, "tvg-logo"), ProviderData.text(row, "cover"),
                        ProviderData.text(row, "icon")),
                "categoryId", ProviderData.id(ProviderData.text(row, "category_id")),
                "epgId", ProviderData.text(row, "epg_channel_id"),
                "archive", ProviderData.number(row, "tv_archive") == 1L,
                "archiveDays", ProviderData.number(row, "tv_archive_duration"),
                "format", "mpegts");
    }

    /**
     * Category ids starting with pl: name playlist groups and skip the API. An API page is
     * returned when it has matches, or when it has none for a search, because an empty search
     * result is a valid answer. Otherwise the request falls through to the playlist, which
     * defaults to 50 rows per page instead of 30.
     */
    private JSONObject liveChannels(Session current, JSONObject args,
            long deadline) throws Exception {
        String category = category(args);
        if (!category.startsWith("pl:")) {
            try {
                JSONObject api = cataloguePage(current, args, "get_live_streams", deadline,
                        row -> liveRow(current, row), null, "api");
                if (ProviderData.number(api, "total") > 0
                        || !ProviderData.text(args, "search").isEmpty()) return api;
            } catch (ProviderHttp.Failure error) {
                if ("blocked".equals(error.code) || "cancelled".equals(error.code)) throw error;
            }
        }
        // Translates an API category into a playlist group with the same normalised name; if none
        // matches, the API id is passed on unchanged.
        if (!category.isEmpty() && !category.startsWith("pl:")) {
            JSONObject selected = lookup(categories(current, "live", deadline), category);
            if (selected != null) {
                String normalised = ProviderData.channelName(ProviderData.text(selected, "name"));
                for (JSONObject playlistCategory
                        : playlistCategories(current, deadline)) {
                    if (normalised.equals(ProviderData.channelName(
                            ProviderData.text(playlistCategory, "name")))) {
                        category = ProviderData.text(playlistCategory, "id");
                        break;
                    }
                }
            }
        }
        int page = Math.min(100, Math.max(1, args.optInt("page", 1)));
        int size = Math.min(200, Math.max(1, args.optInt("limit", 50)));
        ProviderData.Playlist parsed = playlist(current, deadline, category,
                ProviderData.text(args, "search"), page, size, "");
        return ProviderData.object("items", new JSONArray(parsed.channels), "page", page,
                "total", parsed.total, "hasMore", page * size < parsed.total && page < 100,
                "source", "playlist");
    }

    /**
     * Maps a VOD row the same way; the container extension defaults to mp4.
     */
    private JSONObject movieRow(Session current, JSONObject row) throws Exception {
        String id = ProviderData.id(ProviderData.text(row, "stream_id"));
        return id.isEmpty() ? null : ProviderData.object(
                "id", id, "name", ProviderData.text(row, "name"),
                "poster", current.firstArtwork(ProviderData.text(row, "stream_icon"),
                        ProviderData.text(row, "cover"), ProviderData.text(row, "cover_big"),
                        ProviderData.text(row, "movie_image")),
                "rating", ProviderData.text(row, "rating"),
                "categoryId", ProviderData.id(ProviderData.text(row, "category_id")),
                "genre", ProviderData.text(row, "genre"),
                "ext", ProviderData.extension(ProviderData.text(row, "container_extension"), "mp4"),
                "added", ProviderData.number(row, "added"));
    }

    /**
     * Breaks ties by comparing id strings, so the heap and the final sort agree on a total order;
     * the comparison is textual, so "10" sorts before "9".
     */
    private static Comparator<JSONObject> tieBreakById(final Comparator<JSONObject> primary) {
        return (left, right) -> {
            int value = primary.compare(left, right);
            return value == 0 ? ProviderData.text(left, "id").compareTo(ProviderData.text(right, "id")) : value;
        };
    }

    /**
     * rating sorts highest first, name sorts A to Z ignoring case, and anything else sorts newest
     * added first. The raw sort value is part of the cache key, so unknown values get their own
     * cache entries.
     */
    private JSONObject vod(Session current, JSONObject args,
            long deadline) throws Exception {
        String requestedSort = ProviderData.text(args, "sort");
        final Comparator<JSONObject> comparator;
        switch (requestedSort) {
            case "rating":
                comparator = (a, b) -> Double.compare(b.optDouble("rating", 0),
                        a.optDouble("rating", 0));
                break;
            case "name":
                comparator = (a, b) -> ProviderData.text(a, "name")
                        .compareToIgnoreCase(ProviderData.text(b, "name"));
                break;
            default:
                comparator = (a, b) -> Long.compare(ProviderData.number(b, "added"),
                        ProviderData.number(a, "added"));
        }
        return cataloguePage(current, args, "get_vod_streams", deadline,
                row -> movieRow(current, row), tieBreakById(comparator), null);
    }

    /**
     * Finds a row with this id in any cached page of the given action, working on a snapshot
     * because other threads may modify the LRU. Only rows kept within a retained window can be
     * found, and header rows never match because they have no id.
     */
    private JSONObject fromCachedPages(Session current, String action,
            String id) {
        for (Map.Entry<String, List<JSONObject>> entry : current.catalogue.snapshot().entrySet()) {
            if (!entry.getKey().startsWith(action + "|")) continue;
            JSONObject row = lookup(entry.getValue(), id);
            if (row != null) return row;
        }
        return null;
    }

    /**
     * Merges a cached list row with get_vod_info. A failed or non-object detail reply is
     * tolerated, and missing is thrown only when neither source yields anything. Detail fields
     * take precedence, with the list row as fallback.
     */
    private JSONObject vodDetails(Session current, String id, long deadline) throws Exception {
        JSONObject base = fromCachedPages(current, "get_vod_streams", id);
        JSONObject detail;
        try {
            Object value = action(current, deadline, "get_vod_info", "vod_id", id);
            detail = value instanceof JSONObject ? (JSONObject) value : null;
        } catch (ProviderHttp.Failure error) { detail = null; }
        JSONObject info = detail == null ? null : detail.optJSONObject("info");
        JSONObject movieData = detail == null ? null : detail.optJSONObject("movie_data");
        if (base == null && info == null && movieData == null)
            throw new ProviderHttp.Failure("missing");
        return ProviderData.object("id", id,
                "categoryId", ProviderData.id(ProviderData.first(
                        ProviderData.text(movieData, "category_id"),
                        ProviderData.text(info, "category_id"),
                        ProviderData.text(base, "categoryId"))),
                "title", ProviderData.first(ProviderData.text(info, "name"),
                        ProviderData.text(info, "title"), ProviderData.text(base, "name")),
                "poster", ProviderData.first(current.firstArtwork(ProviderData.text(info, "movie_image"),
                        ProviderData.text(info, "cover_big"), ProviderData.text(info, "cover"),
                        ProviderData.text(movieData, "stream_icon")), ProviderData.text(base, "poster")),
                "backdrop", backdrop(current, info),
                "plot", ProviderData.first(ProviderData.text(info, "plot"),
                        ProviderData.text(info, "description")),
                "year", ProviderData.first(ProviderData.text(info, "year"), ProviderData.text(info, "releasedate")),
                "duration", ProviderData.text(info, "duration"), "genre", ProviderData.text(info, "genre"),
                "cast", ProviderData.first(ProviderData.text(info, "cast"), ProviderData.text(info, "actors")),
                "director", ProviderData.text(info, "director"),
                "rating", ProviderData.first(ProviderData.text(info, "rating"), ProviderData.text(base, "rating")),
                "age", ProviderData.first(ProviderData.text(info, "age"), ProviderData.text(info, "mpaa_rating")),
                "trailer", "", "ext", ProviderData.extension(ProviderData.text(movieData, "container_extension"),
                        ProviderData.first(ProviderData.text(base, "ext"), "mp4")),
                "added", ProviderData.number(base, "added"), "kind", "movie");
    }

    /**
     * Prefers the first permitted path among up to eight entries of a backdrop_path array. When
     * backdrop_path is a plain string it becomes the first candidate, followed by the other
     * backdrop fields.
     */
    private String backdrop(Session current, JSONObject info) {
        if (info == null) return "";
        JSONArray paths = info.optJSONArray("backdrop_path");
        if (paths != null) for (int i = 0; i < Math.min(8, paths.length()); i++) {
            String value = current.artwork(paths.optString(i, ""));
            if (!value.isEmpty()) return value;
        }
        return current.firstArtwork(paths == null ? ProviderData.text(info, "backdrop_path") : "",
                ProviderData.text(info, "backdrop"), ProviderData.text(info, "backdrop_image"),
                ProviderData.text(info, "fanart"));
    }

    /**
     * Series pages are sorted by last modification, newest first, with the id tie-break.
     */
    private JSONObject seriesPage(Session current, JSONObject args,
            long deadline) throws Exception {
        Comparator<JSONObject> comparator = (a, b) -> Long.compare(
                ProviderData.number(b, "lastModified"), ProviderData.number(a, "lastModified"));
        return cataloguePage(current, args, "get_series", deadline, row -> {
            String id = ProviderData.id(ProviderData.text(row, "series_id"));
            return id.isEmpty() ? null : ProviderData.object(
                    "id", id, "name", ProviderData.text(row, "name"),
                    "poster", current.firstArtwork(ProviderData.text(row, "cover"),
                            ProviderData.text(row, "cover_big"), ProviderData.text(row, "stream_icon")),
                    "rating", ProviderData.text(row, "rating"),
                    "categoryId", ProviderData.id(ProviderData.text(row, "category_id")),
                    "lastModified", ProviderData.number(row, "last_modified"),
                    "addition", ProviderData.number(row, "added"),
                    "genre", ProviderData.text(row, "genre"), "plot", ProviderData.text(row, "plot"));
        }, tieBreakById(comparator), null);
    }

    /**
     * Unlike vodDetails, a failed get_series_info call fails the request. Episodes may be an
     * object keyed by season number, where non-numeric keys are skipped, or an array. In the array
     * form, [[e1,e2],[e3]] gives season 1 with e1 and e2 and season 2 with e3, and bare objects
     * fall into season 1. A row's own season field overrides either default.
     */
    private JSONObject seriesDetails(Session current, String id, long deadline) throws Exception {
        JSONObject base = fromCachedPages(current, "get_series", id);
        Object response = action(current, deadline, "get_series_info", "series_id", id);
        if (!(response instanceof JSONObject)) throw new ProviderHttp.Failure("parse", 200);
        JSONObject detail = (JSONObject) response;
        JSONObject info = detail.optJSONObject("info");
        Object episodes = detail.opt("episodes");
        if (base == null && info == null && episodes == null) throw new ProviderHttp.Failure("missing");
        // A TreeMap keeps seasons in ascending numeric order; episodes within a season are then
        // sorted by episode number.
        Map<Integer, List<JSONObject>> bySeason = new TreeMap<>();
        if (episodes instanceof JSONObject) {
            JSONObject object = (JSONObject) episodes;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                int number;
                try { number = Integer.parseInt(key); } catch (NumberFormatException ignored) { continue; }
                addEpisodes(current, bySeason, number, ProviderData.rows(object.opt(key)));
            }
        } else if (episodes instanceof JSONArray) {
            JSONArray array = (JSONArray) episodes;
            for (int index = 0; index < array.length(); index++) {
                Object entry = array.opt(index);
                if (entry instanceof JSONArray) addEpisodes(current, bySeason, index + 1, ProviderData.rows(entry));
                if (entry instanceof JSONObject) addEpisodes(current, bySeason, 1, Collections.singletonList((JSONObject) entry));
            }
        }
        JSONArray seasons = new JSONArray();
        for (Map.Entry<Integer, List<JSONObject>> entry : bySeason.entrySet()) {
            List<JSONObject> values = entry.getValue();
            Collections.sort(values, (a, b) -> Long.compare(ProviderData.number(a, "number"),
                    ProviderData.number(b, "number")));
            seasons.put(ProviderData.object("number", entry.getKey(), "episodes", new JSONArray(values)));
        }
        return ProviderData.object("id", id,
                "categoryId", ProviderData.id(ProviderData.first(ProviderData.text(info, "category_id"),
                        ProviderData.text(base, "categoryId"))),
                "title", ProviderData.first(ProviderData.text(info, "name"), ProviderData.text(base, "name")),
                "poster", ProviderData.first(current.firstArtwork(ProviderData.text(info, "cover"),
                        ProviderData.text(info, "cover_big"), ProviderData.text(info, "movie_image")),
                        ProviderData.text(base, "poster")),
                "backdrop", backdrop(current, info),
                "plot", ProviderData.first(ProviderData.text(info, "plot"), ProviderData.text(base, "plot")),
                "year", ProviderData.first(ProviderData.text(info, "year"), ProviderData.text(info, "releaseDate")),
                "genre", ProviderData.text(info, "genre"), "cast", ProviderData.text(info, "cast"),
                "rating", ProviderData.first(ProviderData.text(info, "rating"), ProviderData.text(base, "rating")),
                "kind", "series", "seasons", seasons);
    }

    /**
     * Besides building the episode rows, records each episode's container extension on the
     * session; stream later relies on this to build episode URLs without refetching series info.
     */
    private void addEpisodes(Session current, Map<Integer, List<JSONObject>> bySeason,
            int defaultSeason, List<JSONObject> rows) throws Exception {
        for (JSONObject row : rows) {
            String id = ProviderData.id(ProviderData.text(row, "id"));
            if (id.isEmpty()) continue;
            int season = row.optInt("season", defaultSeason);
            JSONObject info = row.optJSONObject("info");
            String extension = ProviderData.extension(
                    ProviderData.text(row, "container_extension"), "mp4");
            current.episodeExtensions.put(id, extension);
            List<JSONObject> episodes = bySeason.get(season);
            if (episodes == null) bySeason.put(season, episodes = new ArrayList<>());
            episodes.add(ProviderData.object("id", id,
                    "number", ProviderData.number(row, "episode_num"),
                    "title", ProviderData.first(ProviderData.text(row, "title"),
                            ProviderData.text(info, "name")),
                    "plot", ProviderData.text(info, "plot"),
                    "duration", ProviderData.text(info, "duration"),
                    "thumb", ProviderData.first(current.firstArtwork(
                            ProviderData.text(info, "movie_image"), ProviderData.text(info, "image"),
                            ProviderData.text(info, "cover"), ProviderData.text(info, "cover_big"),
                            ProviderData.text(info, "still_path"), ProviderData.text(row, "image"),
                            ProviderData.text(row, "cover")), backdrop(current, info)),
                    "releaseDate", ProviderData.first(ProviderData.text(info, "releasedate"),
                            ProviderData.text(info, "releaseDate")),
                    "ext", extension,
                    "season", season));
        }
    }

    /**
     * Queries shorter than two characters return three empty lists. Otherwise live, movie and
     * series searches run one after another on the same deadline, each limited to 24 rows; the
     * live search may fall back to the playlist.
     */
    private JSONObject search(Session current, JSONObject args,
            long deadline) throws Exception {
        JSONObject filter = ProviderData.object("search", ProviderData.text(args, "query"), "limit", 24);
        if (ProviderData.text(args, "query").length() < 2)
            return ProviderData.object("live", new JSONArray(), "movies", new JSONArray(), "series", new JSONArray());
        JSONObject live = liveChannels(current, filter, deadline);
        JSONObject movies = vod(current, filter, deadline);
        JSONObject series = seriesPage(current, filter, deadline);
        return ProviderData.object("live", live.getJSONArray("items"),
                "movies", movies.getJSONArray("items"), "series", series.getJSONArray("items"));
    }

    /**
     * Builds the media URL for the kind and stores it behind a new random handle, returning only
     * the handle and a format. Ids that are not playlist ids may have their URL replaced by the
     * playlist's media index. The format follows the extension of the final URL when it has a
     * known one.
     */
    private JSONObject stream(Session current, JSONObject args,
            long deadline) throws Exception {
        String kind = ProviderData.text(args, "kind");
        String id = requiredId(args, "id");
        boolean rebuild = args.optBoolean("refresh");
        String url;
        String extension;
        switch (kind) {
            case "live":
                // Playlist channels resolve through URLs recorded by playlist; on a cache miss or
                // refresh the playlist is reread for just this id.
                if (id.startsWith("pl:")) {
                    Stream cached = current.playlistStreams.get(id);
                    if (cached == null || rebuild) {
                        current.playlistStreams.remove(id);
                        playlist(current, deadline, "", "", 1, 1, id);
                        cached = current.playlistStreams.get(id);
                    }
                    if (cached == null) throw new ProviderHttp.Failure("missing");
                    url = cached.url;
                    extension = "hls".equals(cached.format) ? "m3u8" : "ts";
                } else {
                    JSONArray formats = current.account.optJSONArray("formats");
                    boolean hls = false;
                    boolean mpegts = false;
                    for (int i = 0; formats != null && i < formats.length(); i++) {
                        String format = ProviderData.lower(formats.optString(i));
                        mpegts |= "ts".equals(format) || "mpegts".equals(format);
                        hls |= "m3u8".equals(format) || "hls".equals(format);
                    }
                    // HLS is chosen only when the account allows it and does not allow MPEG-TS.
                    // Formats ["m3u8"] give m3u8, ["ts","m3u8"] give ts, and no formats give ts.
                    extension = hls && !mpegts ? "m3u8" : "ts";
                    url = ProviderHttp.streamUrl("live", current.username, current.password,
                            id + "." + extension);
                }
                break;
            case "movie": {
                JSONObject row = fromCachedPages(current, "get_vod_streams", id);
                // A requested ext wins over the cached row's ext, which wins over mp4.
                extension = ProviderData.extension(ProviderData.text(args, "ext"),
                        ProviderData.first(ProviderData.text(row, "ext"), "mp4"));
                url = ProviderHttp.streamUrl("movie", current.username, current.password,
                        id + "." + extension);
                break;
            }
            case "episode": {
                // Uses the extension recorded by seriesDetails, reloading the series when a
                // seriesId is given; as a last resort the caller's ext is used, and no extension
                // at all is a missing failure.
                extension = current.episodeExtensions.get(id);
                if (extension == null && !ProviderData.text(args, "seriesId").isEmpty()) {
                    seriesDetails(current, requiredId(args, "seriesId"), deadline);
                    extension = current.episodeExtensions.get(id);
                }
                if (extension == null) extension = ProviderData.extension(
                        ProviderData.text(args, "ext"), "");
                if (extension.isEmpty()) throw new ProviderHttp.Failure("missing");
                url = ProviderHttp.streamUrl("series", current.username, current.password,
                        id + "." + extension);
                break;
            }
            default:
                throw new ProviderHttp.Failure("unsupported");
        }
        if (!id.startsWith("pl:")) url = preferredMedia(current, deadline,
                "episode".equals(kind) ? "series" : kind, id, url, rebuild);
        String handle = "s_" + randomHandle();
        String format = ProviderData.format(extension);
        // When the URL parses, the format is taken from the extension of its last path segment: a
        // path ending /123.m3u8 uses m3u8. A segment without a dot, or an unrecognised extension,
        // falls back to the requested extension.
        HttpUrl selected = PlaybackRedirects.mediaUrl(url);
        if (selected != null) {
            List<String> segments = selected.pathSegments();
            String name = segments.get(segments.size() - 1);
            int dot = name.lastIndexOf('.');
            if (dot < 0) format = "unknown";
            else format = ProviderData.format(
                    ProviderData.lower(name.substring(dot + 1)));
            if ("unknown".equals(format)) format = ProviderData.format(extension);
        }
        // Handles are kept in insertion order and capped at 128, so the oldest one issued is
        // dropped first even if it is still in use.
        synchronized (current.handles) {
            if (current.handles.size() >= 128) {
                String oldest = current.handles.keySet().iterator().next();
                current.handles.remove(oldest);
            }
            current.handles.put(handle, new Stream(url, format, "live".equals(kind),
                    current.username, current.password));
        }
        return ProviderData.object("handle", handle, "format", format);
    }

    /**
     * Handles live on the session, so after a sign-out or a new login every earlier handle becomes
     * missing.
     */
    Stream resolve(String handle) throws Exception {
        Session current = requireSession();
        synchronized (current.handles) {
            Stream value = current.handles.get(handle);
            if (value == null) throw new ProviderHttp.Failure("missing");
            return value;
        }
    }

    /**
     * 32 random bytes encode to 43 unpadded URL-safe Base64 characters, used as session ids and,
     * with an s_ prefix, as stream handles.
     */
    private static String randomHandle() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String requiredId(JSONObject args, String name) throws ProviderHttp.Failure {
        String value = ProviderData.id(ProviderData.text(args, name));
        if (value.isEmpty()) throw new ProviderHttp.Failure("missing");
        return value;
    }

    /**
     * An absent or empty categoryId means no filter; any other value must pass requiredId or the
     * request fails with missing.
     */
    private static String category(JSONObject args) throws ProviderHttp.Failure {
        return ProviderData.text(args, "categoryId").isEmpty() ? "" : requiredId(args, "categoryId");
    }

    private static JSONObject lookup(List<JSONObject> values, String id) {
        for (JSONObject value : values) if (id.equals(ProviderData.text(value, "id"))) return value;
        return null;
    }

    /**
     * Returns up to 12 upcoming listings for one channel and never throws; any failure, including
     * cancellation, yields an empty array so one channel cannot fail a batch. Playlist ids are
     * mapped to the numeric stream id at the end of their URL, so a path ending /12345.ts gives
     * 12345, and a non-numeric name gives no listings.
     */
    private JSONArray shortGuide(Session current, String streamId,
            long deadline) {
        try {
            String key = streamId;
            if (streamId.startsWith("pl:")) {
                Stream stream = current.playlistStreams.get(streamId);
                HttpUrl url = stream == null ? null : PlaybackRedirects.mediaUrl(stream.url);
                if (url == null) return new JSONArray();
                List<String> segments = url.pathSegments();
                key = segments.get(segments.size() - 1).replaceFirst("\\.[a-zA-Z0-9]+$", "");
                if (!key.matches("[0-9]+")) return new JSONArray();
            }
            // Drop all cached listings once they are older than two minutes.
            synchronized (current.shortListings) {
                if (SystemClock.elapsedRealtime() > current.shortListingsUntil) {
                    current.shortListings.evictAll();
                    current.shortListingsUntil = SystemClock.elapsedRealtime() + 120_000L;
                }
            }
            JSONArray cached = current.shortListings.get(key);
            if (cached != null) return cached;
            // Results are cached per stream id, including empty ones, until the next two-minute
            // reset.
            Object response = action(current, deadline, "get_short_epg",
                    "stream_id", key, "limit", "12");
            if (!(response instanceof JSONObject)) return new JSONArray();
            List<JSONObject> values = new ArrayList<>();
            for (JSONObject row : ProviderData.rows(((JSONObject) response).opt("epg_listings"))) {
                // Provider timestamps are epoch seconds and are converted to milliseconds; entries
                // without a positive start and a later stop are dropped.
                long start = ProviderData.number(row, "start_timestamp") * 1000L;
                long stop = ProviderData.number(row, "stop_timestamp") * 1000L;
                if (start > 0 && stop > start) values.add(ProviderData.object(
                        "title", ProviderData.decode(ProviderData.text(row, "title")),
                        "description", ProviderData.decode(ProviderData.text(row, "description")),
                        "start", start, "stop", stop, "category", ProviderData.text(row, "category")));
            }
            Collections.sort(values, (a, b) -> Long.compare(ProviderData.number(a, "start"),
                    ProviderData.number(b, "start")));
            JSONArray result = new JSONArray(values);
            current.shortListings.put(key, result);
            return result;
        } catch (Exception error) { return new JSONArray(); }
    }

    /**
     * Runs one shortGuide task per id on the shared pool, bounded by the time left. invokeAll
     * cancels tasks that have not finished when that time runs out, and those channels get empty
     * lists. Each list is cut to the [start, stop) window; if an id repeats, its last entry wins.
     */
    private JSONObject shortGuides(Session current, List<String> ids,
            long deadline, long start, long stop) throws Exception {
        List<Callable<JSONArray>> calls = new ArrayList<>();
        for (String id : ids) {
            calls.add(() -> shortGuide(current, id, deadline));
        }
        long wait = Math.max(0L, deadline - SystemClock.elapsedRealtime());
        List<Future<JSONArray>> done = epgWorkers.invokeAll(calls, wait, TimeUnit.MILLISECONDS);
        JSONObject listings = new JSONObject();
        for (int i = 0; i < ids.size(); i++) {
            Future<JSONArray> future = done.get(i);
            JSONArray value = future.isCancelled() ? new JSONArray() : future.get();
            listings.put(ids.get(i), new JSONArray(window(ProviderData.rows(value), start, stop)));
        }
        return listings;
    }

    /**
     * Takes at most the first 24 ids; one unusable id fails the whole request, and no time window
     * is applied.
     */
    private JSONObject epg(Session current, JSONObject args,
            long deadline) throws Exception {
        JSONArray requested = args.optJSONArray("streamIds");
        List<String> ids = new ArrayList<>();
        for (int i = 0; requested != null && i < Math.min(24, requested.length()); i++) {
            String id = ProviderData.id(requested.optString(i));
            if (id.isEmpty()) throw new ProviderHttp.Failure("missing");
            ids.add(id);
        }
        return shortGuides(current, ids, deadline, 0L, Long.MAX_VALUE);
    }

    /**
     * Keeps listings that overlap the window: a 10:00–11:00 programme stays in a window starting
     * at 10:30, because its start is before the window's stop and its stop is after the window's
     * start.
     */
    private List<JSONObject> window(List<JSONObject> values, long start, long stop) {
        List<JSONObject> result = new ArrayList<>();
        if (values == null) return result;
        for (JSONObject value : values)
            if (ProviderData.number(value, "start") < stop
                    && ProviderData.number(value, "stop") > start) result.add(value);
        return result;
    }

    /**
     * The window defaults to two hours ago through 24 hours ahead. With dayStart it spans that
     * day, and a dayEnd after the start and at most 7 days later replaces the end. Up to 40
     * channels try XMLTV first, and only channels with nothing in the window fall back to the
     * short EPG. source is xmltv only when no channel needed the fallback.
     */
    private JSONObject guide(Session current, JSONObject args,
            long deadline) throws Exception {
        long now = System.currentTimeMillis();
        long requestedStart = args.optLong("dayStart", 0);
        long requestedStop = args.optLong("dayEnd", 0);
        long start = requestedStart > 0 ? requestedStart : now - 2 * HOUR;
        long stop = requestedStart > 0 ? start + DAY : now + DAY;
        if (requestedStop > start && requestedStop - start <= 7 * DAY) stop = requestedStop;
        List<JSONObject> channels = ProviderData.rows(args.optJSONArray("channels"));
        if (channels.size() > 40) channels = channels.subList(0, 40);
        ProviderData.Guide xml = channels.isEmpty() ? null
                : xmlGuide(current, channels, start, stop, deadline);
        JSONObject listings = new JSONObject();
        List<String> shortIds = new ArrayList<>();
        for (int i = 0; i < Math.min(40, channels.size()); i++) {
            JSONObject channel = channels.get(i);
            // A channel without a usable streamId fails the whole guide request, after the XMLTV
            // read has already run.
            String id = requiredId(channel, "streamId");
            List<JSONObject> values = window(xml == null ? null : xml.find(
                    ProviderData.text(channel, "epgId"), ProviderData.text(channel, "name")),
                    start, stop);
            if (values.isEmpty()) shortIds.add(id);
            else listings.put(id, new JSONArray(values));
        }
        if (!shortIds.isEmpty()) {
            JSONObject fallback = shortGuides(current, shortIds, deadline, start, stop);
            for (String id : shortIds) listings.put(id, fallback.getJSONArray(id));
        }
        return ProviderData.object("source", shortIds.isEmpty() ? "xmltv" : "short-epg",
                "windowStart", start, "windowEnd", stop, "listings", listings);
    }

    /**
     * Collects EPG ids and normalised names so the XMLTV parser keeps only programmes of the
     * requested channels within the window. Failures other than cancellation return null, which
     * sends every channel to the short EPG.
     */
    private ProviderData.Guide xmlGuide(Session current, List<JSONObject> channels,
            long start, long stop, long deadline) throws Exception {
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (JSONObject channel : channels) {
            String id = ProviderData.text(channel, "epgId");
            String name = ProviderData.channelName(ProviderData.text(channel, "name"));
            if (!id.isEmpty()) ids.add(id);
            if (!name.isEmpty()) names.add(name);
        }
        try {
            String url = ProviderHttp.queryUrl("xmltv.php", current.username, current.password);
            // Read for at most 15 s and stop 5 s before the request deadline,
            // leaving time for the short EPG fallback.
            long cap = SystemClock.elapsedRealtime() + 15_000L;
            long readDeadline = Math.min(deadline - 5_000L, cap);
            return http.read(url, 67_108_864, readDeadline,
                    input -> ProviderData.xmltv(Xml.newPullParser(), input,
                            start, stop, ids, names));
        } catch (ProviderHttp.Failure error) {
            if ("cancelled".equals(error.code)) throw error;
            return null;
        }
    }

    /**
     * One login's immutable credentials and account, together with every per-login cache;
     * replacing the session discards all of them at once.
     */
    private static final class Session {
        final String id;
        final String username;
        final String password;
        final boolean remember;
        final long expires;
        final JSONObject account;
        /**
         * Weighted LRU with a budget of 5,000 units, which holds about four full 1,200-row pages.
         */
        final LruCache<String, List<JSONObject>> catalogue = new LruCache<String, List<JSONObject>>(5_000) {
            @Override protected int sizeOf(String key, List<JSONObject> value) {
                // Each entry costs its row count, but at least 5 units.
                return Math.max(5, value.size());
            }
        };
        /**
         * Lock stripes for catalogue fetches, so different keys can load in parallel while the
         * same key loads only once.
         */
        final Object[] catalogueLocks = new Object[12];
        /**
         * Filled by seriesDetails and read by stream for episode URLs; capped at 400 episodes.
         */
        final LruCache<String, String> episodeExtensions = new LruCache<>(400);
        /**
         * URLs of playlist channels keyed by their pl: id, capped at 512.
         */
        final LruCache<String, Stream> playlistStreams = new LruCache<>(512);
        final LruCache<String, JSONArray> shortListings = new LruCache<>(64);
        /**
         * Guarded by synchronizing on the map itself; insertion order drives the eviction in
         * stream.
         */
        final Map<String, Stream> handles = new LinkedHashMap<>();
        final Object mediaIndexLock = new Object();
        /**
         * Both fields are read and written only under mediaIndexLock; mediaIndexUntil is an
         * elapsedRealtime time in milliseconds.
         */
        ProviderData.MediaIndex mediaIndex;
        long mediaIndexUntil;
        /**
         * Written without a lock by playlist and cleared by trimTemporaryData; volatile makes the
         * latest list visible to other threads.
         */
        volatile List<JSONObject> playlistCategories;
        /**
         * elapsedRealtime time after which shortGuide clears the short listing cache.
         */
        volatile long shortListingsUntil;

        Session(String id, String username, String password, boolean remember,
                long expires, JSONObject account) {
            // Every stripe gets its own lock object before any catalogue call can use the array.
            for (int i = 0; i < catalogueLocks.length; i++) catalogueLocks[i] = new Object();
            this.id = id; this.username = username; this.password = password;
            this.remember = remember; this.expires = expires; this.account = account;
        }

        /**
         * Rewrites a permitted remote image as ArtworkPolicy.PATH plus unpadded URL-safe Base64 of
         * its URL, which artworkUrl decodes and checks again. Disallowed targets give an empty
         * string.
         */
        String artwork(String target) {
            HttpUrl url = ArtworkPolicy.permit(target, username, password);
            if (url == null) return "";
            return ArtworkPolicy.PATH + Base64.encodeToString(url.toString()
                    .getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }

        /**
         * Returns the first candidate that ArtworkPolicy permits, or an empty string when none is.
         */
        String firstArtwork(String... candidates) {
            for (String candidate : candidates) {
                String value = artwork(candidate);
                if (!value.isEmpty()) return value;
            }
            return "";
        }
    }
}
