/*
 * Runs the pelneria_2 Cordova plugin inside Host and checks what its logger uploads and the toast
 * it shows. upload() creates a log store, calls init, waits until the client appears in
 * GlobalVars, then calls logger. It waits for one upload and returns what the log server received.
 * The test on calls sent right after init instead sends init and logger straight through the
 * plugin manager with no wait between them.
 */
package pelneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaVo.GlobalVars;
import com.pelnora.bossapp.run.Host;
import com.pelnora.bossapp.run.LogHost;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import server.LogService;

/** The plugin as Cordova calls it; the runner's LogHost holds the log service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class pelneria_2Test {
    private final Host host = new Host(null);

    @After
    public void close() throws Exception {
        // Closes the host after each test so the next starts with its own.
        host.close();
    }

    private List<LogService.Received> upload(String store, String entries, String toast) throws Exception {
        // The store named here is the one init is given; anErrorAnswerShowsUploadFailed passes a
        // store never created.
        host.step("logstore", new JSONObject().put("name", "bossapp"));
        // Cleared so the wait below sees only the client this init builds.
        GlobalVars.sharedInstance().pelneRiaClient = null;
        host.call("pelneria_2", "init", new JSONArray().put(store));
        // init builds the client before it returns; logger needs it
        for (int i = 0; i < 100 && GlobalVars.sharedInstance().pelneRiaClient == null; i++) {
            // Up to 100 polls of 50 ms, 5 s in all; the loop stops early once the client exists,
            // and if it never does, logger still runs.
            Thread.sleep(50);
        }
        host.call("pelneria_2", "logger", new JSONArray().put(entries));
        // Waits until one upload has reached the log server.
        host.step("logwait", new JSONObject().put("count", 1));
        // The shown list is the failure message, so a missing toast prints what was displayed.
        assertTrue(host.shown.toString(), host.shown.contains(toast));
        // The first LogHost among the host's parts holds the server; get() throws if there is
        // none.
        return ((LogHost) host.parts.stream().filter(p -> p instanceof LogHost).findFirst().get()).server.received;
    }

    @Test
    public void loggerUploadsBothEntriesToTheLogStore() throws Exception {
        List<LogService.Received> received = upload("bossapp", "{\"page\":\"home\",\"event\":\"open\"}", "< toast upload success");
        assertEquals(1, received.size());
        assertEquals("shuzu/bossapp", received.get(0).project + "/" + received.get(0).logStore);
        JSONObject group = received.get(0).group;
        assertEquals("bossApp android logger", group.getString("__topic__"));
        JSONObject log = group.getJSONArray("__logs__").getJSONObject(0);
        // Exactly the two fields given, with nothing added to the entry.
        assertEquals(2, log.length());
        assertEquals("home", log.getString("page"));
        assertEquals("open", log.getString("event"));
    }

    @Test
    public void aNullFieldIsUploadedAsNull() throws Exception {
        List<LogService.Received> received = upload("bossapp", "{\"page\":\"home\",\"ref\":null}", "< toast upload success");
        // A JSON null field arrives as the string null.
        assertEquals("null", received.get(0).group.getJSONArray("__logs__").getJSONObject(0).getString("ref"));
    }

    @Test
    public void loggerSentRightAfterInitUploads() throws Exception {
        // The host is started so the main activity and its Cordova view exist before the plugin
        // manager is read.
        host.start();
        host.step("logstore", new JSONObject().put("name", "bossapp"));
        GlobalVars.sharedInstance().pelneRiaClient = null;
        // both calls reach the plugin back to back, as a page sends them
        PluginManager plugins = ((CordovaWebView) ReflectionHelpers.getField(host.main, "appView")).getPluginManager();
        plugins.exec("pelneria_2", "init", "pelneria_2a", new JSONArray().put("bossapp").toString());
        // Sent without waiting for init's client; the upload must still succeed.
        plugins.exec("pelneria_2", "logger", "pelneria_2b", new JSONArray().put("{\"page\":\"home\"}").toString());
        host.step("logwait", new JSONObject().put("count", 1));
        assertTrue(host.shown.toString(), host.shown.contains("< toast upload success"));
    }

    @Test
    public void anErrorAnswerShowsUploadFailed() throws Exception {
        // The store was never created, so the upload fails and the server records nothing.
        assertEquals(0, upload("nostore", "{\"page\":\"home\"}", "< toast upload failed").size());
    }
}
