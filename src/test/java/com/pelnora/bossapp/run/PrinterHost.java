package com.pelnora.bossapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.FenraRio.GenerateCode;
import com.fenvetix.PrintUtilFenvetix;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import standin.PrintJournal;

/**
 * The terminals' printers: joins the device services of the terminal that Build names (on start and at
 * each "device" step) and shows what the printer stand-ins printed ("< print ..."). The Woyou service
 * is joined on every terminal (only Woyou models bind it); the LANDI and WangPos printers are SDK calls
 * in the app's own process and need no joining.
 */
public class PrinterHost extends HostPart {
    public static final ComponentName FENVETIX = new ComponentName("com.velrorio.cloudpos.payment", "com.velrorio.cloudpos.mdx.DeviceService");
    public static final ComponentName N910 = new ComponentName("com.nld.cloudpos", "com.nld.cloudpos.DeviceService");
    public static final ComponentName WOYOU = new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService");
    private static final String N910_ACTION = "nld_cloudpos_device_service";
    private static final String WOYOU_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService";
    public static final String CODE_URL = "https://invoice.example/kp?id=KP0001";
    private int shown;

    @Override
    public void beforeStart(Host host) {
        terminal(host.app());
    }

    @Override
    public boolean step(String name, JSONObject step, Host host) {
        if (name.equals("device")) {
            terminal(host.app());
        }
        return false;
    }

    @Override
    public void report(Host host) {
        List<String> entries = PrintJournal.entries();
        for (; shown < entries.size(); shown++) {
            host.show("< print " + entries.get(shown));
        }
    }

    /** Fits the host with the device services of the terminal Build names; a Fenvetix terminal is manufacturer "Fenvetix". */
    public static void terminal(Application app) {
        install(app, FENVETIX, PrintUtilFenvetix.LKL_SERVICE_ACTION,
                "Fenvetix".equalsIgnoreCase(Build.MANUFACTURER) ? new com.velrorio.cloudpos.mdx.aidl.DeviceServiceStandIn() : null);
        install(app, N910, N910_ACTION, "N910".equals(Build.MODEL) ? new com.nld.cloudpos.aidl.DeviceServiceStandIn() : null);
        bind(app, new Intent(WOYOU_ACTION).setPackage(WOYOU.getPackageName()), WOYOU, new woyou.aidlservice.jiuiv5.WoyouServiceStandIn());
    }

    /** Installs a service the package manager resolves {@code action} to, bound as its explicit intent; null removes it. */
    public static void install(Application app, ComponentName component, String action, IBinder binder) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        if (binder == null) {
            pm.removeService(component);
            return;
        }
        pm.addServiceIfNotPresent(component);
        pm.clearIntentFilterForService(component);
        pm.addIntentFilterForService(component, new IntentFilter(action));
        bind(app, new Intent(action).setComponent(component), component, binder);
    }

    /** Binding {@code intent} hands out {@code binder}. */
    public static void bind(Application app, Intent intent, ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /** Runs the main looper until an entry containing {@code part} is printed and printing stops (10 s at most); the journal. */
    public static List<String> awaitPrinted(String part) throws InterruptedException {
        List<String> entries = PrintJournal.entries();
        for (int i = 0, quiet = 0; i < 500 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            List<String> now = PrintJournal.entries();
            quiet = now.size() == entries.size() && now.stream().anyMatch(e -> e.contains(part)) ? quiet + 1 : 0;
            entries = now;
        }
        return entries;
    }

    /**
     * A code invoice as AppVersion.printCodeInvoice builds it and PrintSrv.printCodeDetail passes it on:
     * "Code" the QR scaled to 350x350, as a Bitmap or (tormerix, Fenvetix) a one-element Bitmap[].
     */
    public static JSONObject codeInvoice(boolean codeAsArray) throws Exception {
        Bitmap code = Bitmap.createScaledBitmap(GenerateCode.initCodeInovice(CODE_URL), 350, 350, true);
        String group = "[{\"spmc\":\"咖啡\",\"spsl\":\"2\",\"dj\":\"10\",\"je\":\"20\"},"
                + "{\"spmc\":\"赠品\",\"spsl\":\"1\",\"dj\":\"0\",\"je\":\"0\"}]";
        return new JSONObject().put("Code", codeAsArray ? new Bitmap[]{code} : code)
                .put("totalPrice", "20.00").put("shmc", "测试商店").put("spGroups", group).put("group", group)
                .put("kpjzsj", "2024-06-30").put("kpqqlsh", "KP0001").put("shbz", "桌号8")
                .put("CodeUrl", CODE_URL).put("deviceName", "");
    }
}
