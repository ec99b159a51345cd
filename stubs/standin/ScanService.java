// Stand-in for the terminal's system scan service, there when ro.scan.ifscanservicesupport is "true" (not
// served by any registry): asked to scan (ZXING_SCAN or SPECIAL_SCAN broadcast) it broadcasts
// "BarcodeResultAction" with the code next held to its scan head (show). It keeps the requests it had.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ScanService extends BroadcastReceiver {
    public final List<String> requests = new ArrayList<>();
    private Context context;
    private boolean scanning;

    public static ScanService install(Context context) {
        ScanService s = new ScanService();
        s.context = context;
        IntentFilter f = new IntentFilter("android.intent.action.ZXING_SCAN");
        f.addAction("android.intent.action.SPECIAL_SCAN");
        context.registerReceiver(s, f, Context.RECEIVER_EXPORTED);
        return s;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String type = intent.getStringExtra("ro.scan.specialscantype");
        requests.add(intent.getAction().substring("android.intent.action.".length()) + (type == null ? "" : " " + type));
        scanning = true;
    }

    /** A code held to the scan head: sent if a scan was asked for; false when none was. */
    public boolean show(String code) {
        if (!scanning) {
            return false;
        }
        scanning = false;
        context.sendBroadcast(new Intent("BarcodeResultAction").putExtra("code", code));
        return true;
    }
}
