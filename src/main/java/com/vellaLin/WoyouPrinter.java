/*
 * Drives a printer service in another app over AIDL through a process-wide singleton. initPrinter
 * must run first: it keeps the application context, builds the shared ICallback, and starts and
 * binds the service. connService stores the IWoyouService when it connects and clears it on
 * disconnect; until it connects, print and printCodeInvoice return without printing.
 * printCodeInvoice reads the invoice fields, then queues a job on ThreadPoolManager's single
 * thread that prints a header, an item table, the invoice lines and the code bitmap in sequence.
 */
package com.vellaLin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class WoyouPrinter {

    public String TAG = "TestPrinter";
    /**
     * The pattern forces two fraction digits and at least one integer digit, so 3.5 prints as 3.50
     * and 0.5 as 0.50.
     */
    public DecimalFormat priceFormat = new DecimalFormat("############0.00");//保留两位小数
    /**
     * Null until the service connects and again after it disconnects; both public print methods
     * check it before doing anything.
     */
    private IWoyouService woyouService = null;
    /**
     * Created in initPrinter and passed with every call inside printCodeInvoice; print uses the
     * callback its caller supplies instead.
     */
    private ICallback callback = null;
    private Context appContext = null;
    private Button button;
    private Handler handler;
    private static final int MSG_SERVICE_STATE = 10003;
    private static final WoyouPrinter printer = new WoyouPrinter();

    public static WoyouPrinter getInstance() {
        return printer;
    }


    private WoyouPrinter() {

    }

    public void getServiceState(Handler mainHandler) {
        this.handler = mainHandler;

    }

    private boolean isFirstPrint = true;

    /**
     * Binding is asynchronous, so woyouService stays null for a while after initPrinter returns,
     * and prints issued in that gap are dropped.
     */
    private ServiceConnection connService = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
            Log.i(TAG, "woyouService onServiceConnected success");

        }
    };

    /**
     * The singleton keeps the application's context and binds through it, so no Activity is held
     * or left bound once it is destroyed. Error toasts are posted to the main thread.
     */
    public void initPrinter(Context context) {
        appContext = context.getApplicationContext();
        // Built before binding so it exists by the time any print can run. Only onRaiseException
        // does more than log.
        callback = new ICallback.Stub() {
            @Override
            public void onRunResult(boolean success) throws RemoteException {
            }

            @Override
            public void onReturnString(String value) throws RemoteException {
                Log.i(TAG, "printlength:" + value + "\n");
            }

            @Override
            public void onRaiseException(int code, final String msg) throws RemoteException {
                Log.i(TAG, "onRaiseException: " + msg);

                // Binder callbacks arrive on a binder thread that has no looper for Toast, so the
                // toast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };

        // 绑定服务
        Intent intent = new Intent();
        // Setting the package makes the intent explicit, which bindService requires for services.
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // Starting the service as well as binding it keeps it running independently of this
        // binding.
        appContext.startService(intent);
        appContext.bindService(intent, connService, Context.BIND_AUTO_CREATE);

    }

    /**
     * Returns silently when not bound; otherwise makes one remote printText call with the caller's
     * callback.
     */
    public void print(String content, ICallback callback) {
        if (woyouService == null) {
            return;
        }

        try {
            woyouService.printText(content, callback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing totalPrice, kpjzsj or kpqqlsh throws JSONException to the caller, while shmc and
     * shbz default to empty. spGroups is read only inside the job, so its errors are only printed.
     */
    public void printCodeInvoice(JSONObject codeDetail) throws JSONException {
        if (woyouService == null) {
            return;
        }

        String totalPrice = codeDetail.getString("totalPrice");
        String kpjzsj = codeDetail.getString("kpjzsj");//开票截止时间
        String kpqqlsh = codeDetail.getString("kpqqlsh"); //请求流水号
        final String shmc = codeDetail.has("shmc") ?
                codeDetail.getString("shmc") : "";
        final String shbz = codeDetail.has("shbz") ?
                codeDetail.getString("shbz") : "";
        // Code must hold a Bitmap; otherwise ClassCastException is thrown here, before anything is
        // queued.
        final Bitmap codeBitmap = (Bitmap) codeDetail.get("Code");

        // Runs on the pool's one thread, so two invoices queued together print one after the
        // other, and priceFormat is used by that thread alone. codeDetail is read again inside, so
        // callers must not change it after this call.
        ThreadPoolManager.getInstance().executeTask(new Runnable() {
            @Override
            public void run() {
                try {
                    woyouService.setAlignment(0, callback);
                    //小份打印头
                    String print_head_text = "商户名称：" + shmc + "\n";
                    woyouService.printTextWithFont(print_head_text, "", 24, callback);
                    woyouService.printTextWithFont("\n", "", 24, callback);

                    woyouService.setAlignment(1, callback);

                    //商品多列字符打印
                    String[] text = {"商品名称", "数量", "单价", "总价"};
                    // These widths and alignments serve the header row and every item row, so all
                    // three arrays must keep the same length as the text arrays.
                    int[] width = {15, 5, 5, 5};
                    int[] align = {0, 0, 2, 2};

                    // spGroups holds a JSON array as a string, parsed here; each element needs
                    // spmc, spsl and je, plus dj when je is positive.
                    JSONArray items = new JSONArray(codeDetail.getString("spGroups"));
                    Log.d(TAG, "print-code: 4" + items);

                    //商品表头
                    woyouService.printColumnsText(text, width, align, callback);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String[] text_item = {item.getString("spmc"), item.getString("spsl"), "", ""};
                        Log.d(TAG, "print-code: 5" + item);
                        // With je "3" and dj "1.5" the row shows 1.50 and 3.00. An empty, zero or
                        // negative je leaves both price cells blank. The empty check runs first,
                        // so parseFloat is not reached for an empty je.
                        if (!item.getString("je").equals("") && Float.parseFloat(item.getString("je")) > 0)
                        {
                            text_item[2] = priceFormat.format(Float.parseFloat(item.getString("dj")));
                            text_item[3] = priceFormat.format(Float.parseFloat(item.getString("je")));
                        } else {
                            text_item[2] = "";
                            text_item[3] = "";
                        }
                        Log.d(TAG, "print-code: 6" + text_item);
                        woyouService.printColumnsText(text_item, width, align, callback);
                    }

                    woyouService.printTextWithFont("\n", "", 24, callback);
                    //电子发票打印
                    woyouService.printTextWithFont("电子发票\n", "", 24, callback);
                    woyouService.printTextWithFont("请扫描以下二维码\n", "", 24, callback);
                    String print_date_text = "开票截止日期：" + kpjzsj + "\n";
                    woyouService.printTextWithFont(print_date_text, "", 24, callback);

                    String print_money_text = "本次开票金额 ￥" + totalPrice + "\n";
                    woyouService.printTextWithFont(print_money_text, "", 24, callback);

                    // The serial line is printed only when kpqqlsh is non-empty, and the remark
                    // only when shbz is non-empty; TextUtils.isEmpty also covers null.
                    if (!"".equals(kpqqlsh)) {
                        String print_cash_text = "开票流水号：" + kpqqlsh + "\n";
                        woyouService.printTextWithFont(print_cash_text, "", 24, callback);
                    }

                    if (!TextUtils.isEmpty(shbz)) {
                        String shbz_text = "备注：" + shbz + "\n";
                        woyouService.printTextWithFont(shbz_text, "", 24, callback);
                    }

                    woyouService.setAlignment(1, callback);
                    // The bitmap prints last, after the text lines, and then 5 line feeds finish
                    // the slip.
                    woyouService.printBitmap(codeBitmap, callback);

                    woyouService.lineWrap(5, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public interface PrintOver {
        void isOver(boolean isOver);
    }
}
