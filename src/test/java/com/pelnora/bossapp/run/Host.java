/*
 * Drives MainActivity under Robolectric from calls-file lines. Each JSON line goes either to the
 * Cordova bridge as a plugin call or runs as a host step. After every action settle() runs the
 * main looper, and collect() turns bridge messages, page loads, toasts, started activities and
 * part reports into lines in shown. The HostPart list is consulted at fixed points: beforeStart
 * before the activity is built, step for the device step and unknown steps, activityStarted for
 * each started Intent until one part takes it, report on each collect, and close at the end.
 * start() must run before bridge calls; line() and call() start it on demand.
 */
package com.pelnora.bossapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelnora.bossapp.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of a run: starts MainActivity under Robolectric as Android would, joins the
 * stand-ins, and plays the page: each line of the calls file is a plugin call sent through
 * Cordova's bridge, or a host step. It prints what the page and the user would see.
 * {@link AppRun} runs a calls file through it; tests use it the same way.
 */
public class Host {
    /**
     * Parts are asked in list order. For step and activityStarted the first part to return true
     * wins, so order matters when two parts could take the same step or Intent. The list is
     * mutable, so tests can add or drop parts before start().
     */
    public final List<HostPart> parts = new ArrayList<>(List.of(
            new PaymentHost(), new PrinterHost(), new BluetoothHost(), new InvoiceHost(), new LogHost(), new TormerixHost()));
    /** Every line shown, in order. */
    public final List<String> shown = new ArrayList<>();
    /**
     * Screen stack: peek is the current screen and the caller for Intents it starts. Main sits at
     * the bottom, and collect() pops finishing screens above it.
     */
    public final Deque<Activity> activities = new ArrayDeque<>();
    /** Values parts make known to calls files (e.g. a stand-in server's URL): ${name} in a line is replaced. */
    public final Map<String, String> vars = new LinkedHashMap<>();
    /**
     * Null until start(); a device step sets it back to null to force a fresh start.
     */
    public MainActivity main;
    public WebView webView;
    /**
     * Kept so a device step can pause, stop and destroy the running activity before starting it
     * again.
     */
    private ActivityController<MainActivity> controller;
    private ExposedJsApi bridge;
    /**
     * Bridge token returned by the gap_init prompt; every exec and retrieveJsMessages call passes
     * it back parsed as an int.
     */
    private String secret;
    /**
     * Shared across services, so a call to service A followed by one to service B gives the ids A1
     * and B2.
     */
    private int callbackId = 1;
    /**
     * How many entries of the application's shown-toast list have already been printed.
     */
    private int toastsSeen = 0;
    private final PrintStream out;

    /** {@code out}: where shown lines are printed as well (null: only kept). */
    public Host(PrintStream out) {
        this.out = out;
    }

    /** One line of a calls file, as text: each ${name} of {@link #vars} is replaced, then it is parsed. */
    public void line(String text) throws Exception {
        // Parts put their values in vars during beforeStart, which start() runs. A line that uses
        // ${...} therefore starts the app first, or the name would stay unreplaced.
        if (main == null && text.contains("${")) {
            start();
        }
        for (Map.Entry<String, String> var : vars.entrySet()) {
            // Quoting and then dropping the outer quotes escapes the value for use inside a JSON
            // string: a value a"b is inserted as a\"b and parses back to a"b.
            String quoted = JSONObject.quote(var.getValue());
            text = text.replace("${" + var.getKey() + "}", quoted.substring(1, quoted.length() - 1));
        }
        line(new JSONObject(text));
    }

    /** One line of a calls file: a plugin call or a host step. */
    public void line(JSONObject line) throws Exception {
        // A line with service is a plugin call and must also have action. Any other line must have
        // host, or getString throws JSONException.
        if (line.has("service")) {
            call(line.getString("service"), line.getString("action"), line.optJSONArray("args"));
        } else {
            step(line.getString("host"), line);
        }
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public void show(String text) {
        shown.add(text);
        if (out != null) {
            out.println(text);
        }
    }

    /** Starts MainActivity as the launcher does, once, and opens Cordova's bridge as cordova.js does. */
    public MainActivity start() throws Exception {
        if (main != null) {
            return main;
        }
        for (HostPart part : parts) {
            part.beforeStart(this);
        }
        // Every part's beforeStart has already run, so their services, packages and vars exist
        // before setup() drives MainActivity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        activities.push(main);
        webView = main.findViewById(100);
        // The WebView's shadow is RecordingWebView, so the URL the activity loaded and the clients
        // it set can be read back.
        RecordingWebView shadow = (RecordingWebView) shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        // Robolectric loads no page, so the page-started and page-finished callbacks are fired by
        // hand with the loaded URL, as a real WebView would fire them.
        shadow.getWebViewClient().onPageStarted(webView, url, (Bitmap) null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
            }
        });
        // cordova.js opens the bridge with this prompt; the chrome client answers by putting the
        // bridge secret into the prompt result.
        shadow.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", result);
        secret = result.getStringResult();
        // The object the activity exposed to JavaScript under _cordovaNative; plugin calls and
        // message polls go through it.
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
        show("started " + main.getComponentName().flattenToShortString() + " " + url);
        // Lets startup work on the looper and on other threads run, and prints what it produced.
        settle(300);
        return main;
    }

    /** Sends one plugin call through the bridge, as cordova.exec does; returns the replies shown. */
    public List<String> call(String service, String action, JSONArray args) throws Exception {
        start();
        // Index of the first line this call adds, so the returned copy holds only this call's
        // request line and its replies.
        int from = shown.size();
        String id = service + callbackId++;
        // A missing args array is sent as an empty one.
        String argsJson = args == null ? "[]" : args.toString();
        show("> " + service + "." + action + " " + argsJson + " (" + id + ")");
        // exec returns the messages already queued when the plugin answered at once. Later replies
        // are picked up by collect() during settle.
        String messages = bridge.exec(Integer.parseInt(secret), service, action, id, argsJson);
        showMessages(messages);
        settle(1500);
        return new ArrayList<>(shown.subList(from, shown.size()));
    }

    /** A host step: a user's or the device's action. */
    public void step(String name, JSONObject step) throws Exception {
        show("# " + name + " " + step);
        switch (name) {
            case "start":
                start();
                return;
            case "device":
                if (step.has("model")) {
                    ShadowBuild.setModel(step.getString("model"));
                }
                if (step.has("manufacturer")) {
                    ShadowBuild.setManufacturer(step.getString("manufacturer"));
                }
                // Every part sees the device step, whatever it returns, so each can switch its own
                // state to the new device.
                for (HostPart part : parts) {
                    part.step(name, step, this);
                }
                // Clearing main makes start() build a new activity instead of returning the old
                // one; each part's beforeStart runs again as well.
                if (main != null) {
                    // another terminal: the app starts again on it
                    controller.pause().stop().destroy();
                    main = null;
                    activities.clear();
                    start();
                }
                return;
            case "wait":
                // settle can return early once the app is quiet, so it is called repeatedly in
                // chunks of at most 400 ms until the wall-clock wait has passed (1000 ms by
                // default).
                for (long end = System.currentTimeMillis() + step.optLong("ms", 1000); System.currentTimeMillis() < end; ) {
                    settle(Math.min(400, end - System.currentTimeMillis()));
                }
                return;
            case "grant":
                for (int i = 0; i < step.getJSONArray("permissions").length(); i++) {
                    // Grants each named permission up front, with no request dialog involved.
                    shadowOf(app()).grantPermissions(step.getJSONArray("permissions").getString(i));
                }
                return;
            case "permission":
                answerPermission(step.getString("answer"));
                return;
            case "install":
                // Registers a bare package, so the app finds it installed.
                PackageInfo info = new PackageInfo();
                info.packageName = step.getString("package");
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = info.packageName;
                shadowOf(app().getPackageManager()).installPackage(info);
                return;
            case "back":
                Activity top = activities.peek();
                if (top != null) {
                    // With no screen on the stack, the step only settles.
                    top.onBackPressed();
                }
                settle(500);
                return;
            default:
                // The first part that takes the step ends the search. The app then settles for the
                // step's settle value, 1000 ms by default; if no part takes it, the step is
                // rejected.
                for (HostPart part : parts) {
                    if (part.step(name, step, this)) {
                        settle(step.optLong("settle", 1000));
                        return;
                    }
                }
                throw new IllegalArgumentException("unknown host step " + name);
        }
    }

    /** The user answers the last permission request: allow, deny, or never (deny, don't ask again). */
    private void answerPermission(String answer) throws Exception {
        // The request is read from the top screen, so the answer goes to the screen that asked
        // most recently.
        Activity top = activities.peek();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // allow grants each requested permission; deny and never both deny it. Only deny leaves
        // the rationale flag true, so never appears to the app as denied with don't ask again.
        for (String permission : request.requestedPermissions) {
            if (answer.equals("allow")) {
                shadowOf(app()).grantPermissions(permission);
            } else {
                shadowOf(app()).denyPermissions(permission);
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, answer.equals("deny"));
            }
        }
        // Every permission of the request gets the same result code.
        java.util.Arrays.fill(results, answer.equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answered = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // As Android does: the permission screen's result, which also ends the pending request.
        ReflectionHelpers.callInstanceMethod(Activity.class, top, "dispatchActivityResult",
                ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, answered),
                ReflectionHelpers.ClassParameter.from(String.class, "permission"));
        settle(500);
    }

    /** Lets the app run for up to {@code ms}: main looper, background threads and timers; shows what came out. */
    public void settle(long ms) throws Exception {
        // The loop has two limits: the deadline end and a quiet period.
        long end = System.currentTimeMillis() + ms;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            int before = shown.size();
            // Advances the main looper's clock by 50 ms and runs whatever falls due in that time,
            // including delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            collect();
            // Done once nothing new has shown and the main looper has had nothing to run for a while.
            if (shown.size() != before || !ShadowLooper.shadowMainLooper().isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > Math.min(ms, 400)) {
                break;
            }
            // The real sleep gives background threads time to post their results.
            Thread.sleep(20);
        }
        // One last pass catches what arrived during the final sleep.
        collect();
    }

    /**
     * Gathers, in this order, bridge messages, page loads, new toasts, started activities, part
     * reports and finished screens. Each source is read on from where the last pass stopped, so
     * nothing is shown twice.
     */
    private void collect() throws Exception {
        if (bridge != null) {
            showMessages(bridge.retrieveJsMessages(Integer.parseInt(secret), false));
        }
        if (webView != null) {
            for (String url : ((RecordingWebView) shadowOf(webView)).takeLoaded()) {
                show("< page " + url);
            }
        }
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            show("< toast " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Each Intent the app started is taken off Robolectric's queue and offered to the parts in
        // order, with the current top screen as caller. An Intent no part takes is only shown.
        while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
            show("< start " + describe(started));
            Activity caller = activities.peek();
            for (HostPart part : parts) {
                if (part.activityStarted(started, caller, this)) {
                    break;
                }
            }
        }
        for (HostPart part : parts) {
            part.report(this);
        }
        // Finished screens are popped from the top down, stopping at main or at the first screen
        // still running; main itself is never popped here.
        while (!activities.isEmpty() && activities.peek() != main && activities.peek().isFinishing()) {
            Activity done = activities.pop();
            show("< finished " + done.getComponentName().flattenToShortString());
        }
    }

    /** Launches one of the app's own screens from the Intent that started it, and puts it on top. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the screen through create, start and resume. Pushing it makes it the
        // caller for what it starts next and the screen that the back and permission steps act on.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        activities.push(activity);
        return activity;
    }

    /**
     * Builds a one-line summary: component, action, data, then extras sorted by key so output
     * stays stable, with arrays showing their elements. Action X with extras b=1 and a={p,q} reads
     * action=X extras={a=[p, q], b=1, }.
     */
    public static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getComponent() != null) {
            sb.append(intent.getComponent().flattenToShortString()).append(' ');
        }
        if (intent.getAction() != null) {
            sb.append("action=").append(intent.getAction()).append(' ');
        }
        if (intent.getData() != null) {
            sb.append("data=").append(intent.getData()).append(' ');
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            sb.append("extras={");
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                sb.append(key).append('=').append(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value).append(", ");
            }
            sb.append('}');
        }
        return sb.toString().trim();
    }

    /** Decodes the bridge's message batch ("LEN MSG" repeated) into reply lines. */
    private void showMessages(String batch) {
        // Null means there are no messages waiting.
        if (batch == null) {
            return;
        }
        // Each message is its decimal length, a space, and that many chars. "4 Jabc2 Jd" yields
        // Jabc then Jd, with i moving from 0 to 6 to 10.
        int i = 0;
        while (i < batch.length()) {
            int space = batch.indexOf(' ', i);
            int len = Integer.parseInt(batch.substring(i, space));
            String msg = batch.substring(space + 1, space + 1 + len);
            i = space + 1 + len;
            showMessage(msg);
        }
    }

    private void showMessage(String msg) {
        char kind = msg.charAt(0);
        // J messages carry JavaScript for the page to run; they are shown as they are.
        if (kind == 'J') {
            show("< js " + msg.substring(1));
            return;
        }
        // (S|F)<keepCallback><status> <callbackId> <payload>
        boolean keep = msg.charAt(1) == '1';
        int sp1 = msg.indexOf(' ');
        // Trace for S01 Printer1 shello: keep is false, status 1 is OK, the id is Printer1, and
        // the payload shows as the quoted string "hello".
        int status = Integer.parseInt(msg.substring(2, sp1));
        int sp2 = msg.indexOf(' ', sp1 + 1);
        String id = msg.substring(sp1 + 1, sp2);
        show("< reply " + id + " " + STATUS[status] + (keep ? " (keep)" : "") + " " + payload(msg.substring(sp2 + 1)));
    }

    /**
     * Names indexed by the status number in a reply, in the order of Cordova's
     * PluginResult.Status; a number outside 0 to 9 throws.
     */
    private static final String[] STATUS = {"NO_RESULT", "OK", "CLASS_NOT_FOUND_EXCEPTION", "ILLEGAL_ACCESS_EXCEPTION",
            "INSTANTIATION_EXCEPTION", "MALFORMED_URL_EXCEPTION", "IO_EXCEPTION", "INVALID_ACTION", "JSON_EXCEPTION", "ERROR"};

    /**
     * The first char tags the payload type: s is a string, shown quoted; t and f are booleans; N
     * is null; n is a number, shown without its tag. Anything else is shown raw, tag included.
     */
    private static String payload(String p) {
        if (p.isEmpty()) {
            return "";
        }
        switch (p.charAt(0)) {
            case 's':
                return JSONObject.quote(p.substring(1));
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            case 'n':
                return p.substring(1);
            default:
                return p;
        }
    }

    /**
     * Lets each part stop what it started; the activity itself is left as it is.
     */
    public void close() throws Exception {
        for (HostPart part : parts) {
            part.close(this);
        }
    }
}
