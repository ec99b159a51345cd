package com.pelnora.bossapp.run;

import org.json.JSONObject;

import server.LogService;

/**
 * Log upload (pelneria_2): starts the log service stand-in and points the JVM's http proxy at it, so
 * the plugin's log client reaches it under the endpoint host it names; shows each log group received.
 * Host steps: {@code logstore} {name}: the service gets a log store of that name; {@code logwait} {count}:
 * waits (10 s at most) until the service has answered that many uploads in all.
 */
public class LogHost extends HostPart {
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort"};
    public LogService server;
    private final String[] saved = new String[PROXY.length];
    private int reported;

    @Override
    public void beforeStart(Host host) throws Exception {
        if (server != null) {
            return;
        }
        server = new LogService();
        // Loads okhttp into the sandbox now: its first load under Robolectric takes about a second.
        new okhttp3.OkHttpClient.Builder().build();
        String[] proxy = {"127.0.0.1", String.valueOf(server.port())};
        for (int i = 0; i < PROXY.length; i++) {
            saved[i] = System.getProperty(PROXY[i]);
            System.setProperty(PROXY[i], proxy[i]);
        }
    }

    @Override
    public boolean step(String name, JSONObject step, Host host) throws Exception {
        beforeStart(host);
        if (name.equals("logstore")) {
            server.createStore(step.getString("name"));
            return true;
        }
        for (int i = 0; i < 100 && name.equals("logwait") && server.answered() < step.getInt("count"); i++) {
            Thread.sleep(100);
        }
        return name.equals("logwait");
    }

    @Override
    public void report(Host host) {
        for (; server != null && reported < server.received.size(); reported++) {
            LogService.Received r = server.received.get(reported);
            host.show("< log " + r.project + "/" + r.logStore + " " + r.group);
        }
    }

    @Override
    public void close(Host host) {
        if (server == null) {
            return;
        }
        server.stop();
        for (int i = 0; i < PROXY.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(PROXY[i]);
            } else {
                System.setProperty(PROXY[i], saved[i]);
            }
        }
    }
}
