package com.pelnora.bossapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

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
}
