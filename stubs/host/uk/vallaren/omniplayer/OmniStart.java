// The start, not part of the app: launches MainActivity under Robolectric with the stand-in
// provider (OmniHost) and plays the page's side from a session file (stubs/provider/session.jsonl,
// or the file named by -Domniplayer.session), one JSON value a line, printing what comes back.
// A "send" line posts without waiting; its reply, if any, shows among the "<" lines.
// "$N" in a line stands for the value of the reply to message N, "$N.items.0.logo" for a part of
// it, as the page would use them. Artwork tokens are printed masked, since they encode the
// provider's host.
package uk.vallaren.omniplayer;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OmniStart {
    private static final Pattern REFERENCE = Pattern.compile("\\$(\\d+)((?:\\.[A-Za-z0-9_]+)*)");

    @Test public void start() throws Exception {
        OmniHost host = new OmniHost();
        Map<String, Object> values = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("omniplayer.session",
                "stubs/provider/session.jsonl")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            Matcher reference = REFERENCE.matcher(line);
            StringBuffer resolved = new StringBuffer();
            while (reference.find()) {
                Object part = values.get(reference.group(1));
                for (String key : reference.group(2).split("\\.")) {
                    if (key.isEmpty()) continue;
                    part = part instanceof JSONArray ? ((JSONArray) part).get(Integer.parseInt(key)) : ((JSONObject) part).get(key);
                }
                reference.appendReplacement(resolved, Matcher.quoteReplacement(String.valueOf(part)));
            }
            line = reference.appendTail(resolved).toString();
            JSONObject step = new JSONObject(line);
            if ((step.has("plugin") || step.has("send")) && host.web() == null) {
                System.out.println("= no page");
            } else if (step.has("send")) {
                host.send(step.getJSONObject("send").toString());
                host.idle();
            } else if (step.has("plugin")) {
                JSONObject reply = host.post(line);
                if (reply != null && reply.has("value")) values.put(reply.get("id").toString(), reply.get("value"));
                System.out.println(reply == null ? "= no reply" : "= " + OmniHost.masked(reply.toString()));
            } else if (step.has("dialog")) {
                JSONObject dialog = step.optJSONObject("dialog");
                if (dialog == null) host.cancelDialog();
                else host.signIn(dialog.optString("username"), dialog.optString("password"),
                        dialog.optBoolean("remember"));
            } else if (step.has("get")) {
                WebResourceResponse response = host.get(step.getString("get"), "GET");
                System.out.println("= " + response.getStatusCode() + " " + response.getMimeType() + " "
                        + response.getResponseHeaders() + " " + OmniHost.bytes(response).length + " bytes");
            } else if (step.has("key")) {
                host.key(step.getString("key"));
            } else if (step.has("host")) {
                host.host(step.getString("host"));
                System.out.println("= " + host.shows());
            } else if (step.has("press")) {
                host.press(step.getString("press"));
                System.out.println("= " + host.shows());
            } else if (step.has("wait")) {
                long until = System.currentTimeMillis() + step.getLong("wait");
                while (System.currentTimeMillis() < until) {
                    ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
                    host.idle();
                    Thread.sleep(10);
                }
            }
        }
        host.idle();
        host.close();
    }
}
