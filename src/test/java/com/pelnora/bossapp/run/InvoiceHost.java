/*
 * Connects the invoice apps to the running app and reports what they did. join installs each app's
 * package, its screen with intent filters for that app's actions, its commodity provider and its
 * bound service. beforeStart does this once and starts the report server, whose URL becomes
 * ${invoiceUrl}. Intents the app starts are either launched as the app's own Simkey screens or
 * answered with the invoice app's result. Each report pass waits on a new loading dialog, then
 * shows new issued, reported and printed entries and copies each report's fields into report.*
 * vars.
 */
package com.pelnora.bossapp.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.crv.invoice.PosInvoiceApp;
import com.miribex.mobileposinvoice.MobilePosInvoiceApp;
import com.selmebex.LoadingDialog;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Iterator;

import standin.invoice.CommodityTables;
import standin.invoice.InvoicePlatform;
import standin.invoice.InvoiceReportServer;

/**
 * E-invoices: installs the stand-in invoice apps and answers their screens' activity results, joins
 * their services and commodity providers, runs the invoice report server ({@code ${invoiceUrl}}) and
 * launches the app's Simkey screens; while their loading dialog shows, the host waits for the report.
 * After each report {@code ${report.KEY}} holds its fields
 * (fpdm, fphm, kprq, je, se, groups, fpqqlsh; wx_qrcode, tqm_url, tqm of the reply).
 */
public class InvoiceHost extends HostPart {
    /**
     * Actions of the bind Intents that reach each app's invoice service.
     */
    public static final String CRV_SERVICE = "com.miribex.invoice.service.InvoiceService";
    public static final String MOBILE_SERVICE = "com.miribex.mobileposinvoice.service.InvoiceService";
    public InvoiceReportServer server;
    /**
     * Kept because this service's printed list is reported; the other app's service object is not
     * kept.
     */
    public com.crv.invoice.InvoiceService crvService;
    /**
     * Counts of entries already shown from the issued-invoice, received-report and printed lists.
     */
    private int issuedSeen, reportsSeen, printedSeen;
    /**
     * The loading dialog already waited on, so a dialog still showing on a later report pass is
     * not waited on again.
     */
    private Dialog dialogSeen;

    @Override
    public void beforeStart(Host host) throws Exception {
        // A device step restarts the app and calls beforeStart again; this keeps the first join
        // and the first server.
        if (server != null) {
            return;
        }
        crvService = join(host.app(), PosInvoiceApp.PACKAGE, MobilePosInvoiceApp.PACKAGE);
        server = new InvoiceReportServer();
        host.vars.put("invoiceUrl", server.url());
    }

    /**
     * Enrols this app with the vendor platform (its MIRIBEX_APPID/APPSECRET), installs the given
     * stand-in apps with their activities, providers and services; returns com.crv.invoice's service.
     */
    public static com.crv.invoice.InvoiceService join(Application app, String... packages) throws Exception {
        InvoicePlatform.reset();
        MobilePosInvoiceApp.reset();
        ApplicationInfo self = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        // The credentials come from the app's manifest meta-data, which is read with
        // GET_META_DATA.
        InvoicePlatform.register(app.getPackageName(), self.metaData.getString("MIRIBEX_APPID"), self.metaData.getString("MIRIBEX_APPSECRET"));
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        com.crv.invoice.InvoiceService crv = new com.crv.invoice.InvoiceService();
        for (String pkg : packages) {
            boolean isCrv = pkg.equals(PosInvoiceApp.PACKAGE);
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            pm.installPackage(info);
            // Each app gets one screen, pkg.InvoiceActivity, and all of that app's actions resolve
            // to it.
            ComponentName screen = new ComponentName(pkg, pkg + ".InvoiceActivity");
            pm.addActivityIfNotPresent(screen);
            for (String action : isCrv ? PosInvoiceApp.ACTIONS : MobilePosInvoiceApp.ACTIONS) {
                IntentFilter filter = new IntentFilter(action);
                // Implicit Intents passed to startActivity only match filters that include
                // CATEGORY_DEFAULT; without it, resolveActivity would find nothing.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                pm.addIntentFilterForActivity(screen, filter);
            }
            // Both packages back their provider with CommodityTables, each at its own authority.
            Robolectric.setupContentProvider(CommodityTables.class,
                    isCrv ? "com.selmebex.providers.spbmcontentprovider" : "com.miribex.mobileposinvoice.provider.CommodityProvider");
            Intent bind = new Intent(isCrv ? CRV_SERVICE : MOBILE_SERVICE).setPackage(pkg);
            // Binding with an Intent for that action and package connects to the given service
            // object; for com.crv.invoice that is the crv instance this method returns.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(pkg, pkg + ".InvoiceService"),
                    isCrv ? crv : new com.miribex.mobileposinvoice.InvoiceService());
        }
        return crv;
    }

    /**
     * Answers an activity {@code caller} started for result when a stand-in app's screen takes it:
     * delivers that screen's result to the caller; null when no stand-in takes the Intent.
     */
    public static Instrumentation.ActivityResult answer(Activity caller, Intent intent) throws Exception {
        ResolveInfo target = caller.getPackageManager().resolveActivity(intent, 0);
        // Only implicit Intents that resolve to an installed activity are answered; an Intent with
        // a component set is left to other handling.
        if (target == null || intent.getComponent() != null) {
            return null;
        }
        String pkg = target.activityInfo.packageName;
        // The resolving package decides whose answer is used; a package that is neither invoice
        // app gives null.
        Instrumentation.ActivityResult result = pkg.equals(PosInvoiceApp.PACKAGE) ? PosInvoiceApp.answer(intent)
                : pkg.equals(MobilePosInvoiceApp.PACKAGE) ? MobilePosInvoiceApp.answer(intent) : null;
        if (result != null) {
            // Delivers the result as if the invoice screen had finished, through the caller's
            // onActivityResult.
            shadowOf(caller).receiveResult(intent, result.getResultCode(), result.getResultData());
        }
        return result;
    }

    @Override
    public boolean activityStarted(Intent intent, Activity caller, Host host) throws Exception {
        // An implicit Intent has no class name, so it cannot match the two Simkey screens.
        String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (cls.equals("com.selmebex.SimkeyInvoiceActivity") || cls.equals("com.selmebex.RedSimkeyActivity")) {
            // These are the app's own screens, so they run as real activities on top of the stack
            // rather than being answered.
            host.launch(Class.forName(cls).asSubclass(Activity.class), intent);
            return true;
        }
        // With no caller on the stack, nothing can receive a result, so the Intent stays
        // unanswered.
        Instrumentation.ActivityResult result = caller == null ? null : answer(caller, intent);
        if (result != null) {
            host.show("< result to " + caller.getComponentName().getShortClassName() + " " + result.getResultCode() + " "
                    + (result.getResultData() == null ? "" : Host.describe(result.getResultData())));
        }
        // Returning true stops Host from offering the Intent to later parts.
        return result != null;
    }

    @Override
    public void report(Host host) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof LoadingDialog && dialog.isShowing() && dialog != dialogSeen) {
            // the screen waits on its report to the back office (up to 20 s here)
            dialogSeen = dialog;
            host.show("< dialog " + ((LoadingDialog) dialog).getLoadingname());
            // Up to 1000 rounds of 20 ms, about 20 s of real time, each idling the main looper so
            // the dialog can be dismissed once its report is answered.
            for (int i = 0; i < 1000 && dialog.isShowing(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        for (; issuedSeen < InvoicePlatform.invoices.size(); issuedSeen++) {
            JSONObject invoice = InvoicePlatform.invoices.get(issuedSeen);
            host.show("< invoice issued by " + invoice.getString("app") + ": " + invoice.getString("kind") + " "
                    + invoice.getString("InvoiceCode") + "/" + invoice.getString("InvoiceNumber") + " total " + invoice.getString("TotalPriceTax")
                    + " tax " + invoice.getString("TotalTaxAmount") + " lines " + invoice.getJSONArray("InvoiceList"));
        }
        for (; server != null && reportsSeen < server.received.size(); reportsSeen++) {
            JSONObject report = server.received.get(reportsSeen);
            // Copied through its text, so removing response changes only this copy and not the
            // stored request.
            JSONObject values = new JSONObject(report.getJSONObject("request").toString());
            values.remove("response");
            host.show("< invoice report received " + values + " replied " + report.getJSONObject("reply"));
            JSONObject data = report.getJSONObject("reply").optJSONObject("data");
            // A reply without a data object adds nothing. Data keys overwrite request keys of the
            // same name.
            for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, data.get(key));
            }
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // For example, request {fpdm: X} and reply data {tqm: Y} give ${report.fpdm} as X
                // and ${report.tqm} as Y. A later report overwrites the same names.
                host.vars.put("report." + key, values.getString(key));
            }
        }
        for (; crvService != null && printedSeen < crvService.printed.size(); printedSeen++) {
            host.show("< invoice app printed " + crvService.printed.get(printedSeen));
        }
    }

    @Override
    public void close(Host host) {
        // Null when beforeStart never ran.
        if (server != null) {
            server.stop();
        }
    }
}
