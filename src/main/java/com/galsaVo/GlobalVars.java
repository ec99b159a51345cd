package com.galsaVo;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;

import com.FenraRio.Bluetooth;
import com.FenraRio.SZPrinterCallback;
import com.aliyun.sls.android.sdk.LOGClient;
import com.pelnora.bossapp.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** State the app's modules share while it runs. The app's start hands it the application context. */
public class GlobalVars {
    /** PAGETYPE extra of the scanner screen when it scans a customer's pay code. */
    public static final String SCAN_PAY = "SCAN_PAY";

    private static final GlobalVars instance = new GlobalVars();
    private static final AtomicInteger orderSequence = new AtomicInteger();

    public Context context;
    public Handler payHandler;
    public String lastScanPayBizOrderNumber = "";
    public JSONObject simkeyParam;
    public SZPrinterCallback lastAfterInvoiceCallback;
    public JSONObject lastInvoiceData;
    public Integer lastIndex;
    public ArrayList<Bluetooth> lastBluetooth;
    public SZPrinterCallback bluetoothConnectCallback;
    public String logStore;
    public LOGClient pelneRiaClient;

    public static GlobalVars sharedInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** A stable id of this device: made once, then kept in the app's preferences. */
    public static synchronized String getUUID() {
        SharedPreferences prefs = instance.context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** A new business order number on each call: the time to the millisecond and a sequence. */
    public static String getBizOrderNumber() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return time + String.format(Locale.US, "%04d", orderSequence.incrementAndGet() % 10000);
    }

    public static String getMerchantPubkey(boolean isPay) {
        return instance.context.getString(isPay ? R.string.merchant_pubkey_pay : R.string.merchant_pubkey_refund);
    }

    public void playRingForPaySuccess() {
        Ringtone ring = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ring != null) {
            ring.play();
        }
    }
}
