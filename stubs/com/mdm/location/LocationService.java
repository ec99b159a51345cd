// Stand-in for the terminal's location app com.mdm.location (not served by any registry): asked to start
// ("bd.start.location") it reports its fix ("bd.request.location"); it keeps whether it runs.
package com.mdm.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocationService extends BroadcastReceiver {
    public String latitude = "31.230416", longitude = "121.473701";
    public boolean running;

    public static LocationService install(Context context) {
        LocationService s = new LocationService();
        IntentFilter f = new IntentFilter("bd.start.location");
        f.addAction("bd.stop.location");
        context.registerReceiver(s, f, Context.RECEIVER_EXPORTED);
        return s;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        running = "bd.start.location".equals(intent.getAction());
        if (running) {
            context.sendBroadcast(new Intent("bd.request.location").putExtra("latitude", latitude)
                    .putExtra("lontitude", longitude).putExtra("time", String.valueOf(System.currentTimeMillis()))
                    .putExtra("radius", "10.0").putExtra("msg", "GPS"));
        }
    }
}
