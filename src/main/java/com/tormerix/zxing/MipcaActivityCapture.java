package com.tormerix.zxing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galsaVo.scan.ScanActivity;
import com.tormerix.services.BarcodeBroadcastReceiver;
import com.tormerix.utils.GlobalTransData;

/**
 * The SDK's scan screen (ScanBinder.startScan): the app's scanner, whose code is broadcast as
 * "BarcodeResultAction" to the waiting BarcodeBroadcastReceiver. Closed without a code (back, no camera)
 * it broadcasts none; when the scan's time (GlobalTransData.ScanTimeout, ms) runs out it closes, saying so.
 */
public class MipcaActivityCapture extends ScanActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            send(new Intent(BarcodeBroadcastReceiver.ACTION).putExtra(BarcodeBroadcastReceiver.TIMEOUT, true));
            finish();
        }
    };
    private boolean sent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long time = GlobalTransData.getInstance().ScanTimeout;
        if (time > 0) {
            handler.postDelayed(timeout, time);
        }
    }

    @Override
    protected void onScanned(String text) {
        send(new Intent(BarcodeBroadcastReceiver.ACTION).putExtra(BarcodeBroadcastReceiver.CODE, text));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(timeout);
        send(new Intent(BarcodeBroadcastReceiver.ACTION));
        super.onDestroy();
    }

    private void send(Intent result) {
        if (!sent) {
            sent = true;
            sendBroadcast(result.setPackage(getPackageName()));
        }
    }
}
