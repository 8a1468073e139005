package uk.vallaren.omniplayer;

import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens MainActivity through the host's part, as the start does, and speaks as the page. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    OmniHost host;
    int id;

    @Before public void open() throws Exception { host = new OmniHost(); }
    @After public void close() { host.close(); }

    JSONObject call(String plugin, String method, String args) throws Exception {
        return host.post("{\"id\":" + ++id + ",\"plugin\":\"" + plugin + "\",\"method\":\""
                + method + "\",\"args\":" + args + "}");
    }

    JSONObject value(String method, String args) throws Exception {
        return call("provider", method, args).getJSONObject("value");
    }

    JSONObject signIn(String username, String password, boolean remember) throws Exception {
        assertNull(call("provider", "signIn", "{}"));
        host.signIn(username, password, remember);
        return host.await(id, 30_000);
    }

    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }
}
