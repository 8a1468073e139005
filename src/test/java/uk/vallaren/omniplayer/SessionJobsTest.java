/*
 * Drives sign-in, account, restore, sign-out and the keystore session entry through bridge calls
 * named by object and method, using helpers inherited from BridgeTest. A successful answer carries
 * a value object, and a refusal is compared by its code. host.host("restart") sits between saving
 * a session and reading it back, so the tests see what survives reopening. The last two tests
 * write SessionVault directly and check SessionLifetime's arithmetic.
 */
package uk.vallaren.omniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 5 through MainActivity's bridge, driven as the start drives it. */
public class SessionJobsTest extends BridgeTest {
    /**
     * The argument naming the session entry for keystore get.
     */
    static final String KEY = "{\"key\":\"omniplayer.native.session\"}";

    @Test public void signsInThroughTheDialogAndShowsTheAccount() throws Exception {
        // The third argument chooses whether to remember the session; even with false, the sign-in
        // still returns an id.
        JSONObject value = signIn("demo", "omni-demo-2026", false).getJSONObject("value");
        assertFalse(value.getString("sessionId").isEmpty());
        JSONObject account = call("provider", "account", "{}").getJSONObject("value").getJSONObject("account");
        assertEquals("demo", account.getString("username"));
        assertEquals("Active", account.getString("status"));
        assertEquals(2, account.getInt("maxConnections"));
        assertEquals("Europe/London", account.getString("serverTimezone"));
        // Formats are compared as serialized JSON, so their order matters.
        assertEquals("[\"m3u8\",\"ts\"]", account.getJSONArray("formats").toString());
    }

    @Test public void signInRefusals() throws Exception {
        // A bare signIn call gives no reply of its own, and a second one right after it is
        // answered cancelled. Cancelling the dialog answers cancelled through the last script the
        // host ran.
        assertNull(call("provider", "signIn", "{}"));
        assertEquals("cancelled", code(call("provider", "signIn", "{}")));
        host.cancelDialog();
        assertEquals("cancelled", code(OmniHost.reply(host.scripts.get(host.scripts.size() - 1))));
        // An empty password and a wrong one are both credentials refusals; a valid password on a
        // lapsed account is a subscription refusal.
        assertEquals("credentials", code(signIn("demo", "", true)));
        assertEquals("credentials", code(signIn("demo", "wrong-password", true)));
        assertEquals("subscription", code(signIn("lapsed", "omni-lapsed-2026", true)));
        // None of the refused attempts left a session behind.
        assertEquals("session", code(call("provider", "account", "{}")));
    }

    @Test public void rememberedSessionComesBackAfterReopening() throws Exception {
        String session = signIn("demo", "omni-demo-2026", true).getJSONObject("value").getString("sessionId");
        host.host("restart");
        // After a restart the remembered id is still under KEY, and restoring with it makes
        // account calls work again without a new sign-in.
        assertEquals(session, call("keystore", "get", KEY).getString("value"));
        JSONObject restored = call("provider", "restore", "{\"sessionId\":\"" + session + "\"}");
        assertEquals("demo", restored.getJSONObject("value").getJSONObject("account").getString("username"));
        assertEquals("demo", call("provider", "account", "{}").getJSONObject("value")
                .getJSONObject("account").getString("username"));
    }

    @Test public void sessionWithoutRememberIsNotKept() throws Exception {
        String session = signIn("demo", "omni-demo-2026", false).getJSONObject("value").getString("sessionId");
        // Without remember, the id can be read until the restart and is gone after it, so restore
        // then fails as session.
        assertEquals(session, call("keystore", "get", KEY).getString("value"));
        host.host("restart");
        assertTrue(call("keystore", "get", KEY).isNull("value"));
        assertEquals("session", code(call("provider", "restore", "{\"sessionId\":\"" + session + "\"}")));
    }

    @Test public void signOutEndsTheSessionAndForgetsIt() throws Exception {
        signIn("demo", "omni-demo-2026", true);
        assertTrue(call("provider", "signOut", "{}").getJSONObject("value").getBoolean("ok"));
        assertEquals("session", code(call("provider", "account", "{}")));
        // Catalogue calls such as liveCategories are refused the same way after signing out.
        assertEquals("session", code(call("provider", "liveCategories", "{}")));
        assertTrue(call("keystore", "get", KEY).isNull("value"));
    }

    @Test public void restoreRevokesRejectedExpiredAndUnreadableSessions() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The vault is written directly, so each case starts from a saved record that the bridge
        // did not make.
        SessionVault vault = new SessionVault(context);
        long future = System.currentTimeMillis() + 3_600_000L;
        // A saved session whose subscription has since lapsed is signed out and removed.
        vault.set("{\"id\":\"lapsed-1\",\"username\":\"lapsed\",\"password\":\"omni-lapsed-2026\",\"expires\":" + future + "}");
        assertEquals("session", code(call("provider", "restore", "{\"sessionId\":\"lapsed-1\"}")));
        assertNull(vault.get());
        // Another id than the saved one is refused and the saved session stays.
        vault.set("{\"id\":\"demo-1\",\"username\":\"demo\",\"password\":\"omni-demo-2026\",\"expires\":" + future + "}");
        assertEquals("session", code(call("provider", "restore", "{\"sessionId\":\"demo-2\"}")));
        assertEquals("demo-1", call("keystore", "get", KEY).getString("value"));
        // A saved session past its expiry is removed when read.
        vault.set("{\"id\":\"demo-1\",\"username\":\"demo\",\"password\":\"omni-demo-2026\",\"expires\":1}");
        assertTrue(call("keystore", "get", KEY).isNull("value"));
        assertNull(vault.get());
        // Saved data that can't be read answers storage and is removed.
        context.getSharedPreferences("omniplayer.vault", Context.MODE_PRIVATE).edit().putString("session", "AAAA").commit();
        assertEquals("storage", code(call("keystore", "get", KEY)));
        assertNull(vault.get());
        // keystore get serves only the session key; any other key is unsupported.
        assertEquals("unsupported", code(call("keystore", "get", "{\"key\":\"other\"}")));
    }

    @Test public void sessionLifetimeBounds() {
        // A session lasts 12 hours without remember and 720 hours, thirty days, with it, counted
        // from the given time.
        assertEquals(1_000L + 12 * 3_600_000L, SessionLifetime.expires(1_000L, false));
        assertEquals(1_000L + 720 * 3_600_000L, SessionLifetime.expires(1_000L, true));
        // The bound is strict: equal arguments are not usable, but a second argument one lower is.
        assertTrue(SessionLifetime.usable(5_000L, 4_999L));
        assertFalse(SessionLifetime.usable(5_000L, 5_000L));
    }
}
