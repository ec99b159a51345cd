/*
 * Robolectric tests drive the AppVersion Cordova plugin through Host, sending each action with
 * JSON arguments and checking the lines Host records, such as "< reply" and "< start" lines. Some
 * actions answer straight away in the lines call returns. Permission-gated actions answer nothing
 * at first, and their reply appears in host.shown only after host.step feeds in the permission
 * answer. Other steps change the simulated device before a call, for example granting a permission
 * or installing a package.
 */
package uk.co.calrato.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.pelnora.bossapp.run.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** AppVersion's app-level actions, called through Cordova's bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {
    /**
     * JUnit 4 builds a new test-class instance for each test method, so every test starts with its
     * own Host and no grants, storage or installs carried over.
     */
    private final Host host = new Host(null);

    /**
     * Keeps the last matching line rather than the first, so a later reply wins; for ["< reply A",
     * "x", "< reply B"] with prefix "< reply" it gives "< reply B", and with no match it stays
     * null.
     */
    private String last(List<String> lines, String prefix) {
        String found = null;
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                found = line;
            }
        }
        return found;
    }

    /**
     * Returns null when the action wrote no reply line, which the permission tests use to see that
     * an answer is still pending.
     */
    private String reply(String action, String args) throws Exception {
        return last(host.call("AppVersion", action, new JSONArray(args)), "< reply");
    }

    @Test
    public void appInfo() throws Exception {
        // String results come back JSON-quoted and numbers bare, as the version code check shows.
        assertTrue(reply("getAppName", "[]").endsWith("OK \"BossApp\""));
        assertTrue(reply("getPackageName", "[]").endsWith("OK \"com.pelnora.bossapp\""));
        assertTrue(reply("getVersionNumber", "[]").endsWith("OK \"1.0.0\""));
        assertTrue(reply("getVersionCode", "[]").endsWith("OK 1"));
    }

    @Test
    public void permissionGrantedAnswersAtOnce() throws Exception {
        // Granting before the call lets the action reply in the same call instead of waiting for a
        // prompt.
        host.step("grant", new JSONObject("{\"permissions\":[\"android.permission.WRITE_EXTERNAL_STORAGE\"]}"));
        assertTrue(reply("writeStoragePermisson", "[]").endsWith("OK \"hasPermisson\""));
    }

    @Test
    public void permissionAskedThenAllowedGivesTheUuid() throws Exception {
        // The UUID is held back until the permission prompt is answered, so its reply is read from
        // host.shown after the step.
        assertEquals(null, reply("getUUID", "[]"));
        host.step("permission", new JSONObject("{\"answer\":\"allow\"}"));
        String uuid = last(host.shown, "< reply");
        // The pattern expects 32 lowercase hex digits, and also a callback id of AppVersion
        // followed by digits.
        assertTrue(uuid, uuid.matches("< reply AppVersion\\d+ OK \"[0-9a-f]{32}\""));
    }

    @Test
    public void permissionRefusedCanBeAskedAgain() throws Exception {
        assertEquals(null, reply("getAccessCoarseLocation", "[]"));
        host.step("permission", new JSONObject("{\"answer\":\"deny\"}"));
        assertTrue(last(host.shown, "< reply").endsWith("OK \"reject_permission\""));
    }

    @Test
    public void permissionRefusedForGoodIsNotAskedAgain() throws Exception {
        assertEquals(null, reply("writeStoragePermisson", "[]"));
        host.step("permission", new JSONObject("{\"answer\":\"never\"}"));
        // A permanent refusal gives a different result from the plain refusal above, so the page
        // can tell whether asking again is possible.
        assertTrue(last(host.shown, "< reply").endsWith("OK \"reject_no_ask\""));
    }

    @Test
    public void localStorageSetGetDelete() throws Exception {
        assertTrue(reply("setOrGetLocalstorage", "[\"set\",\"shop\",\"42\"]").contains("success"));
        // The non-greedy pattern strips everything through the first " OK ". What is left is a
        // JSON string literal, so wrapping it as the value of "v" decodes it. The decoded text is
        // then parsed again as an object that holds "data".
        JSONObject got = new JSONObject(new JSONObject("{\"v\":" + reply("setOrGetLocalstorage", "[\"get\",\"shop\"]").replaceFirst("^.*? OK ", "") + "}").getString("v"));
        assertEquals("42", got.getString("data"));
        reply("setOrGetLocalstorage", "[\"delete\",\"shop\"]");
        // Once the key is deleted, get reports failed rather than an empty value.
        assertTrue(reply("setOrGetLocalstorage", "[\"get\",\"shop\"]").contains("failed"));
    }

    @Test
    public void openOuterUrlStartsTheBrowser() throws Exception {
        List<String> shown = host.call("AppVersion", "openOuterUrl", new JSONArray("[\"https://example.org/a\"]"));
        assertEquals("< start action=android.intent.action.VIEW data=https://example.org/a", last(shown, "< start"));
    }

    @Test
    public void openThirdAppOpensItOrItsDownload() throws Exception {
        String app = "[{\"package\":\"com.example.shop\",\"scheme\":\"shop://open\",\"download\":\"https://example.org/shop.apk\",\"append\":\"id=7\"}]";
        // With the package not installed, the download link is opened.
        assertEquals("< start action=android.intent.action.VIEW data=https://example.org/shop.apk",
                last(host.call("AppVersion", "openThirdApp", new JSONArray(app)), "< start"));
        host.step("install", new JSONObject("{\"package\":\"com.example.shop\"}"));
        assertEquals("< start action=android.intent.action.VIEW data=shop://open?id=7",
                last(host.call("AppVersion", "openThirdApp", new JSONArray(app)), "< start"));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        assertTrue(reply("copy", "[\"ORDER-1\"]").endsWith("OK \"ORDER-1\""));
        ClipboardManager clipboard = (ClipboardManager) host.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ORDER-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void statusBarHeightIs25dpRoundedUp() throws Exception {
        // The expected height is ceil(25 × density); at density 1.5 that is 37.5, which rounds up
        // to 38, and at 1.0 it is exactly 25.
        int expected = (int) Math.ceil(25 * host.app().getResources().getDisplayMetrics().density);
        assertTrue(reply("getStatusBarHeight", "[]").endsWith("OK " + expected));
    }

    @Test
    public void toMiniAppWithoutWechatAnswersNothing() throws Exception {
        assertEquals(null, reply("toMiniApp", "[]"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertTrue(reply("noSuchAction", "[]").contains("INVALID_ACTION"));
    }

    @Test
    public void permissionAskedThenAllowedGivesTheActionsGrantedReply() throws Exception {
        // Two prompts in a row are each settled by their own step. The location action's granted
        // reply is a JSON object with code "0", not a plain string.
        assertEquals(null, reply("writeStoragePermisson", "[]"));
        host.step("permission", new JSONObject("{\"answer\":\"allow\"}"));
        assertTrue(last(host.shown, "< reply").endsWith("OK \"hasPermisson\""));
        assertEquals(null, reply("getAccessCoarseLocation", "[]"));
        host.step("permission", new JSONObject("{\"answer\":\"allow\"}"));
        assertTrue(last(host.shown, "< reply").endsWith("OK {\"code\":\"0\",\"msg\":\"定位权限已开启\"}"));
    }
}
