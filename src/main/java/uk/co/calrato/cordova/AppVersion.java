/*
 * Exposes native Android features to a Cordova page, one action name at a time, through execute.
 * The actions cover app and package info, payment screens and refunds through SZPayModule,
 * Bluetooth printer listing and connection through SZPrinterModule and BluetoothUtil, receipt and
 * invoice printing, preference storage, opening pages and other apps, the clipboard and runtime
 * permissions. Most replies arrive later, often from the thread pool, on the caller's
 * callbackContext. Three pieces of state link calls: pendingCallback lets onActivityResult restart
 * the Bluetooth listing; permissionCallback is answered in onRequestPermissionResult; and on model
 * N910 serviceConnection fills aidlDeviceService, which must be connected before printCodeInvoice
 * asks it for aidlPrinter.
 */
package uk.co.calrato.cordova;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.FenraRio.BluetoothUtil;
import com.FenraRio.GenerateCode;
import com.FenraRio.MyPrintUtils;
import com.FenraRio.PrintSrv;
import com.FenraRio.SZPrinterCallback;
import com.FenraRio.SZPrinterModule;
import com.ayouliao.aylAssistantEP.SZBrowserActivity;
import com.selmebex.InvoiceAddUtil;
import com.selmebex.RedSimkeyActivity;
import com.selmebex.SimkeyInvoiceActivity;
import com.nld.cloudpos.aidl.AidlDeviceService;
import com.nld.cloudpos.aidl.printer.AidlPrinter;
import com.nld.cloudpos.aidl.printer.AidlPrinterListener;
import com.nld.cloudpos.aidl.printer.PrintItemObj;
import com.nld.cloudpos.data.PrinterConstant;
import com.galsaVo.GlobalVars;
import com.galsaVo.PayReqCallback;
import com.galsaVo.SZPayModule;
import com.vellaLin.WoyouPrinter;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One plugin instance serves every action, so the fields below are shared by all calls and by the
 * thread-pool tasks they start.
 */
public class AppVersion extends CordovaPlugin {
    /**
     * Both module fields are replaced at the start of every execute call. Thread-pool tasks read
     * the field when they run, not when they were queued, so they use whichever instance is
     * current at that moment.
     */
    private SZPayModule szPayModule = null;
    private SZPrinterModule szPrinterModule = null;
    /**
     * The callback of the latest call that came after the version queries. onActivityResult hands
     * it to the Bluetooth listing it starts again; async replies go to their own call's callback.
     */
    private CallbackContext pendingCallback = null;
    /**
     * Holds the latest successful Bluetooth listing so the UI-thread runnable can read it; a newer
     * success arriving before that runnable runs replaces it.
     */
    private JSONObject respObject = null;
    public static final int SEARCH_REQ_CODE = 0;
    public static String TAG = "AppVersion";
    /**
     * Set by getUUID, writeStoragePermisson and getAccessCoarseLocation just before they ask for a
     * permission; each new request overwrites the previous caller, and onRequestPermissionResult
     * answers whoever is stored here.
     */
    public CallbackContext permissionCallback;
    /**
     * Preference file used by setOrGetLocalstorage, opened in private mode so only this app reads
     * it.
     */
    public static String PREF_FILE = "attendance_remind";
    /**
     * Set on each setOrGetLocalstorage call; editor is created from it for the set and delete
     * branches.
     */
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;
    /**
     * Null until serviceConnection reports a connection, and null again after a disconnect.
     */
    AidlDeviceService aidlDeviceService = null;
    /**
     * Fetched from aidlDeviceService in the N910 branch of printCodeInvoice; printText prints only
     * while it is non-null.
     */
    AidlPrinter aidlPrinter = null;

    @Override
    protected void pluginInitialize() {
        // N910: bind the device service at start, so it has connected by the first print.
        if (android.os.Build.MODEL.equals("N910")) {
            bindServiceConnection(webView.getContext());
        }
    }

    /**
     * Returns true when an action name is handled, even if the reply comes later or never, and
     * false for unknown names. A JSONException from reading args outside the inner try blocks
     * propagates to Cordova.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Fresh modules each call, so nothing set on them, such as sourceActivity, survives to the
        // next action.
        szPayModule = new SZPayModule();
        szPrinterModule = new SZPrinterModule();
        try {
            if (action.equals("getAppName")) {
                PackageManager packageManager = this.cordova.getActivity().getPackageManager();
                // Flags 0 are enough because only the label is read from the returned
                // ApplicationInfo.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(this.cordova.getActivity().getPackageName(), 0);
                String appName = (String) packageManager.getApplicationLabel(applicationInfo);
                callbackContext.success(appName);
                return true;
            } else if (action.equals("getPackageName")) {
                callbackContext.success(this.cordova.getActivity().getPackageName());
                return true;
            } else if (action.equals("getVersionNumber")) {
                PackageInfo pInfo = this.cordova.getActivity().getPackageManager().getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
                callbackContext.success(pInfo.versionName);
                return true;
            } else if (action.equals("getVersionCode")) {
                PackageInfo pInfo = this.cordova.getActivity().getPackageManager().getPackageInfo(this.cordova.getActivity().getPackageName(), 0);
                // versionCode is an int, so the page receives a number here, while
                // getVersionNumber sends versionName as a string.
                callbackContext.success(pInfo.versionCode);
                return true;
            }

            // From here on every action stores its callback in pendingCallback, for the Bluetooth
            // listing that onActivityResult starts again. Async replies go to their own call's
            // callbackContext, so a second call before the first one answers takes nothing from it.
            // The four version actions above return before this assignment.
            pendingCallback = callbackContext;
            /** 打开扫码 */
            if (action.equals("cashierOpenScanner")) {
                // The pay module gets the current activity before opening the scanner.
                szPayModule.sourceActivity = this.cordova.getActivity();
                szPayModule.openScaner(args, new PayReqCallback() {
                    @Override
                    public void onSuccess(JSONObject respObject) {
                        try {
                            // A successful scan is answered with the module's object plus result
                            // "success".
                            respObject.put("result", "success");
                            callbackContext.success(respObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject respObject) {
                        try {
                            respObject.put("result", "failed");
                            respObject.put("data", "");
                            // Failure is still delivered through success(), but as JSON text with
                            // result "failed" and empty data rather than as an object, so the page
                            // must parse it.
                            callbackContext.success(respObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return true;
            }

            /** 扫码支付 */
            if (action.equals("cashierScanForPay")) {
                szPayModule.scanTrade(args, new PayReqCallback() {
                    @Override
                    public void onSuccess(JSONObject respObject) {
                        // Both outcomes go through success() as JSON text. Here and in the later
                        // actions that do the same, the page tells them apart only by the contents
                        // of respObject, never by the error callback.
                        callbackContext.success(respObject.toString());
                    }

                    @Override
                    public void onFailure(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }
                });
                return true;
            }

            /** 二维码收款 */
            if (action.equals("cashierQRCodeForPay")) {
                szPayModule.sourceActivity = this.cordova.getActivity();
                szPayModule.generateQRCode(args, new PayReqCallback() {
                    @Override
                    public void onSuccess(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }

                    @Override
                    public void onFailure(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }
                });

                return true;
            }

            /** 退款 */
            if (action.equals("refundPayQRCode")) {
                szPayModule.sourceActivity = this.cordova.getActivity();
                szPayModule.refundPayHttp(args, new PayReqCallback() {
                    @Override
                    public void onSuccess(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }

                    @Override
                    public void onFailure(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }
                });
                return true;
            }

            /** 获取UUID */
            if (action.equals("getUUID")) {
                // Runtime permissions exist only from Android M. Below it the permission was
                // granted at install, so the UUID is returned directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                        callbackContext.success(GlobalVars.getUUID());
                    } else {
                        // Request code 0 is shared with the other permission requests;
                        // onRequestPermissionResult tells them apart by the permission name.
                        permissionCallback = callbackContext;
                        this.cordova.requestPermission(this, 0, Manifest.permission.READ_PHONE_STATE);
                    }
                } else {
                    callbackContext.success(GlobalVars.getUUID());
                }
                return true;
            }

            if (action.equals("writeStoragePermisson")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        callbackContext.success("hasPermisson");
                    } else {
                        permissionCallback = callbackContext;
                        this.cordova.requestPermission(this, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                } else {
                    // Below M the reply is the permission's constant name rather than
                    // "hasPermisson", so the page gets a different string for the same granted
                    // state.
                    callbackContext.success("WRITE_EXTERNAL_STORAGE");
                }
                return true;
            }

            /** 获取Merchant公钥 */
            if (action.equals("getMerchantPubkey")) {
                // args must hold a boolean at index 0; getBoolean throws otherwise, and that
                // exception leaves execute.
                boolean isPay = args.getBoolean(0);
                callbackContext.success(GlobalVars.getMerchantPubkey(isPay));
                return true;
            }

            /** 蓝牙搜索 */
            if (action.equals("bluetoothList")) {
                // Kept so the runnable can reach the plugin's cordova and pass it to
                // startActivityForResult.
                final AppVersion plugin = this;

                // Runs on Cordova's thread pool, so the Bluetooth work does not block the WebView
                // thread.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {

                        // Read when the task runs; the same context goes to bluetoothList along
                        // with the activity.
                        Context context = webView.getContext();
                        szPrinterModule.sourceActivity = plugin.cordova.getActivity();

                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            Intent enableIntent = new Intent(
                                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            // Request code 300 brings the user's answer back to onActivityResult.
                            // That method starts bluetoothList again, with this call's callback,
                            // when the user turns Bluetooth on. No reply is sent on this path.
                            plugin.cordova.startActivityForResult(plugin,
                                    enableIntent, 300);
                            return;
                        }

                        szPrinterModule.bluetoothList(context, szPrinterModule.sourceActivity, new SZPrinterCallback() {
                            @Override
                            public void onSuccess(JSONObject respObject) {
                                // A successful listing does not answer callbackContext. Instead it
                                // is pushed into the page as a JavaScript call, so the caller's
                                // callback stays pending.
                                AppVersion.this.respObject = respObject;
                                try {
                                    /** 请求成功后，刷新页面的蓝牙列表 */
                                    plugin.cordova.getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            // String.valueOf gives the object's JSON text, which
                                            // becomes a literal argument. For example {"list":[]}
                                            // produces
                                            // window.scopeList.bluetoothMngCtrl.initBluetoothList({"list":[]}).
                                            String url = "window.scopeList.bluetoothMngCtrl.initBluetoothList(" + String.valueOf(AppVersion.this.respObject) + ")";
                                            // loadUrl must run on the UI thread, which is why it
                                            // is wrapped in runOnUiThread.
                                            webView.loadUrl("javascript:" + url);
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }

                            @Override
                            public void onFailure(JSONObject respObject) {
                                // Only a failure is answered through the callback.
                                callbackContext.success(respObject);
                            }
                        });
                    }
                });

                return true;
            }

            /* 蓝牙连接状态 */
            if (action.equals("bluetoothHasConnect")) {
                // Runs on the thread pool and always replies with a code: "1" when Bluetooth is
                // off, "2" when BluetoothUtil finds no paired device, "0" with a result list
                // otherwise.
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject responseData = new JSONObject();

                            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                responseData.put("code", "1");
                                responseData.put("msg", "蓝牙未打开");
                                callbackContext.success(responseData);
                                return;
                            }

                            BluetoothAdapter bluetoothAdapter = BluetoothUtil.getBTAdapter();

                            // The code-2 check counts what BluetoothUtil.getDevice returns, while
                            // the list below is built from getBondedDevices, so the two sets can
                            // differ.
                            if (BluetoothUtil.getDevice(bluetoothAdapter).size() == 0) {
                                responseData.put("code", "2");
                                responseData.put("msg", "没有配对的蓝牙打印机");
                                callbackContext.success(responseData);
                                return;
                            }

                            JSONArray results = new JSONArray();
                            responseData.put("code", "0");

                            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                                int deviceClass = device.getBluetoothClass().getMajorDeviceClass();
                                // Only bonded devices in the imaging major class are listed. So
                                // code "0" can still come with an empty result array when every
                                // paired device is of another class.
                                if (deviceClass == BluetoothClass.Device.Major.IMAGING) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("name", device.getName());
                                    // JSONObject serializes a non-JSON value through its toString,
                                    // which for BluetoothDevice is its hardware address, so the
                                    // page receives the address text.
                                    obj.put("device", device); // 用来连接
                                    results.put(obj);
                                }
                            }

                            responseData.put("result", results);
                            callbackContext.success(responseData);

                        } catch (JSONException e) {
                            // On a JSONException no reply is sent, and the call stays pending.
                            e.printStackTrace();
                        }
                    }
                });

                return true;
            }

            /** 蓝牙连接 */
            if (action.equals("bluetoothConnect")) {
                final AppVersion plugin = this;

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            szPrinterModule.sourceActivity = plugin.cordova.getActivity();

                            // args go to the module unchanged. The module's reply is passed on as
                            // JSON text for both outcomes.
                            szPrinterModule.bluetoothConnect(args, new SZPrinterCallback() {
                                @Override
                                public void onSuccess(JSONObject respObject) {
                                    callbackContext.success(respObject.toString());
                                }

                                @Override
                                public void onFailure(JSONObject respObject) {
                                    callbackContext.success(respObject.toString());
                                }
                            });

                        } catch (JSONException e) {
                            // Only a JSONException thrown while starting the connection lands
                            // here. It is logged, and no reply is sent.
                            e.printStackTrace();
                        }
                    }
                });

                return true;
            }

            /** 蓝牙断开 */
            if (action.equals("bluetoothDisconnect")) {
                final AppVersion plugin = this;
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            szPrinterModule.sourceActivity = plugin.cordova.getActivity();
                            // Same pattern as bluetoothConnect: args are passed through, and both
                            // outcomes reply as text.
                            szPrinterModule.bluetoothDisconnect(args, new SZPrinterCallback() {
                                @Override
                                public void onSuccess(JSONObject respObject) {
                                    callbackContext.success(respObject.toString());
                                }

                                @Override
                                public void onFailure(JSONObject respObject) {
                                    callbackContext.success(respObject.toString());
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                return true;
            }

            /** 打印订单详情 */
            if (action.equals("printOrderDetail")) {
                // Runs on the WebView thread, not the thread pool. args are a JSONObject order at
                // index 0 and an int copy count at index 1.
                Context context = webView.getContext();
                JSONObject orderDetail = null;
                Integer printNum = null;

                try {
                    // A non-object at index 0 fails this cast with a ClassCastException, which the
                    // catches below do not handle.
                    orderDetail = (JSONObject) args.get(0);
                    printNum = args.getInt(1);

                    Log.d(TAG, "------orderDetail" + orderDetail.toString());
                    Log.d(TAG, "------printNum" + printNum.toString());
                    // PrintSrv answers through the callback. A JSONException or
                    // NameNotFoundException raised while starting is only logged, and no reply is
                    // sent.
                    PrintSrv.printOrderDetail(context, orderDetail, printNum, new SZPrinterCallback() {
                        @Override
                        public void onSuccess(JSONObject respObject) {
                            Log.d(TAG, "==============");
                            callbackContext.success(respObject.toString());
                        }

                        @Override
                        public void onFailure(JSONObject respObject) {
                            callbackContext.success(respObject.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            /** 存储读取LocalStorage */
            if (action.equals("setOrGetLocalstorage")) {
                // args are [method, key] plus a value for "set". An unknown method touches nothing
                // and still replies {"result":"success"}, because that default is set first.
                String method = (String) args.get(0);
                String key = (String) args.get(1);

                Log.d(TAG, "------method" + method);
                Log.d(TAG, "------key" + key);

                JSONObject respObject = new JSONObject();
                respObject.put("result", "success");

                Activity activity = this.cordova.getActivity();

                try {
                    // sharedPref is a field, so it keeps the last instance that was opened across
                    // calls.
                    sharedPref = activity.getSharedPreferences(PREF_FILE, Activity.MODE_PRIVATE);
                } catch (Exception ex) {
                    // The error reply does not stop the branch below, which goes on to use
                    // sharedPref.
                    callbackContext.error("Error creating Shared Preferences" + ex.getMessage());
                }

                /** 存储 */
                if (method.equals("set")) {

                    String value = (String) args.get(2);
                    Log.d(TAG, "------value" + value);

                    editor = sharedPref.edit();

                    try {
                        editor.putString(key, value);
                        // commit writes synchronously. Its boolean result is not checked, so only
                        // an exception turns the reply into "failed".
                        editor.commit();
                        respObject.put("result", "success");
                    } catch (Exception e) {
                        respObject.put("result", "failed");
                    }
                }

                /** 读取 */
                else if (method.equals("get")) {
                    try {
                        // contains is checked first, so a stored empty string still answers
                        // success with data "", while a missing key answers {"result":"failed"}
                        // with no data.
                        if (sharedPref.contains(key)) {
                            String data = sharedPref.getString(key, "");
                            respObject.put("result", "success");
                            respObject.put("data", data);
                        } else {
                            respObject.put("result", "failed");
                        }

                    } catch (Exception e) {
                        respObject.put("result", "failed");
                    }
                }

                /** 删除 */
                else if (method.equals("delete")) {

                    editor = sharedPref.edit();
                    try {
                        // Removing a key that is not stored still reports success.
                        editor.remove(key);
                        editor.commit();
                        respObject.put("result", "success");
                    } catch (Exception e) {
                        respObject.put("result", "failed");
                    }

                }

                // Every method replies as JSON text, for example {"result":"success","data":"abc"}
                // after a get.
                callbackContext.success(respObject.toString());
                return true;
            }

            /** 在页面内部打开新的页面的方式，将browser作为activity打开 */
            if (action.equals("openBrowserWithUrl")) {
                // args are [url, title]. No reply is sent; the browser activity is started and the
                // call ends.
                String loadUrlStr = (String) args.get(0);
                String pageTitleStr = (String) args.get(1);
                Activity activity = this.cordova.getActivity();

                Intent intent = new Intent();
                if (loadUrlStr.contains("eshop")) {
                    loadUrlStr = "file:///android_asset/www/" + loadUrlStr;
                }

                intent.putExtra("loadUrl", loadUrlStr);
                intent.putExtra("pageTitleStr", pageTitleStr);
                // The URL and title travel as the extras loadUrl and pageTitleStr.
                intent.setClass(activity, SZBrowserActivity.class);
                activity.startActivity(intent);
                return true;
            }

            /** 在APP外部打开链接 */
            if (action.equals("openOuterUrl")) {
                String url = (String) args.get(0);
                Activity activity = this.cordova.getActivity();
                Uri uri = Uri.parse(url);

                // ACTION_VIEW lets the system pick the handler for the URI. No reply is sent to
                // the page.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                activity.startActivity(intent);
                return true;
            }

            /** 打开第三方APP，未安装时打开下载地址 */
            if (action.equals("openThirdApp")) {
                Activity activity = this.cordova.getActivity();
                String downloadStr = null;

                try {
                    // args[0] needs all four keys package, scheme, download and append. get throws
                    // JSONException for a missing key, which the last catch only logs, so nothing
                    // opens in that case and the page gets no reply on any path.
                    JSONObject openApp = (JSONObject) args.get(0);

                    String packageStr = (String) openApp.get("package");
                    String schemeStr = (String) openApp.get("scheme");
                    downloadStr = (String) openApp.get("download");
                    String params = (String) openApp.get("append");

                    PackageManager packageManager = activity.getPackageManager();

                    //判断APP是否安装
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageStr, PackageManager.GET_UNINSTALLED_PACKAGES);

                    //安装了APP,通过uri scheme 调起第三方APP
                    if(schemeStr != null){
                        Uri uri = Uri.parse(schemeStr + "?" + params);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);

                        // NEW_TASK lets the other app start in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    //找不到此包名APP，打开下载地址
                    if (downloadStr != null) {
                        // Reached only when the package lookup fails after all four keys were
                        // read; downloadStr is still null if the failure happened earlier.
                        Uri uri = Uri.parse(downloadStr);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            /** 开Simkey发票 */
            if (action.equals("switchSimkeyInvoice")) {

                // args[0] must be a JSONObject. It and the reply callback are placed on the
                // GlobalVars singleton before the activity starts.
                JSONObject param = (JSONObject) args.get(0);
                Log.d(TAG, "switchSimkeyInvoice------param" + param.toString());

                Activity activity = this.cordova.getActivity();
                Intent intent = new Intent();

                GlobalVars.sharedInstance().simkeyParam = param;

                // Only one invoice callback is held, so a second invoice call before the first
                // finishes replaces it, and the first caller is never answered from here.
                GlobalVars.sharedInstance().lastAfterInvoiceCallback = new SZPrinterCallback() {
                    @Override
                    public void onSuccess(JSONObject respObject) {
                        Log.d(TAG, "==============" + "switchSimkeyInvoice");
                        callbackContext.success(respObject.toString());
                    }

                    @Override
                    public void onFailure(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }
                };

                intent.setClass(activity, SimkeyInvoiceActivity.class);
                activity.startActivity(intent);

                return true;
            }

            /** 开红Simkey发票 */
            if (action.equals("switchRedSimkeyInvoice")) {

                JSONObject param = (JSONObject) args.get(0);
                Log.d(TAG, "switchRedSimkeyInvoice------param" + param.toString());

                Activity activity = this.cordova.getActivity();
                Intent intent = new Intent();

                // Shares simkeyParam and lastAfterInvoiceCallback with switchSimkeyInvoice, so the
                // most recent of the two calls owns them.
                GlobalVars.sharedInstance().simkeyParam = param;

                GlobalVars.sharedInstance().lastAfterInvoiceCallback = new SZPrinterCallback() {
                    @Override
                    public void onSuccess(JSONObject respObject) {
                        Log.d(TAG, "==============" + "switchRedSimkeyInvoice");
                        callbackContext.success(respObject.toString());
                    }

                    @Override
                    public void onFailure(JSONObject respObject) {
                        callbackContext.success(respObject.toString());
                    }
                };

                intent.setClass(activity, RedSimkeyActivity.class);
                activity.startActivity(intent);

                return true;
            }

            /** 打印Simkey发票 */
            if (action.equals("printSimkeyInvoice")) {

                JSONObject param = null;
                try {
                    // A missing or non-object argument leaves param null, and null is what
                    // printSimkeyInvoiceData then receives.
                    param = (JSONObject) args.get(0);
                } catch (Exception e) {
                }

                Activity activity = this.cordova.getActivity();
                final JSONObject finalParam = param;

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the thread pool; both outcomes are answered as JSON text.
                        InvoiceAddUtil.printSimkeyInvoiceData(activity, finalParam, new SZPrinterCallback() {
                            @Override
                            public void onSuccess(JSONObject respObject) {
                                Log.d(TAG, "==============" + "printSimkeyInvoice");
                                callbackContext.success(respObject.toString());
                            }

                            @Override
                            public void onFailure(JSONObject respObject) {
                                callbackContext.success(respObject.toString());
                            }
                        });
                    }
                });
                return true;
            }

            /** 小票打印，二维码发票 */
            if (action.equals("printCodeInvoice")) {
                // Keys CodeUrl, totalPrice, getkpjzsj, kpqqlsh, shmc and group are required.
                // getString throws for any that is missing, ending execute before anything prints,
                // while shbz and deviceName default to "".
                final JSONObject param = (JSONObject) args.get(0);

                Log.d(TAG, "printCodeInvoice------param" + param.toString());

                String codeUrl = param.getString("CodeUrl");
                String totalPrice = param.getString("totalPrice");
                String kpjzsj = param.getString("getkpjzsj");
                String kpqqlsh = param.getString("kpqqlsh");
                String shmc = param.getString("shmc");
                String group = param.getString("group");

                String shbz = "";
                if (param.has("shbz")) {
                    shbz = param.getString("shbz"); //选填小票发票备注；
                }

                String deviceName = "";
                if (param.has("deviceName")) {
                    deviceName = param.getString("deviceName"); //选填设备名称；
                }

                // The QR bitmap is built for every model and stored under "Code". The N910 path
                // ignores it and renders CodeUrl again through printQrCode.
                Bitmap codeBitmap = GenerateCode.initCodeInovice(codeUrl);

                JSONObject codeDetail = new JSONObject();
                codeDetail.put("Code", codeBitmap);
                codeDetail.put("totalPrice", totalPrice);
                codeDetail.put("shmc", shmc);
                // The same group text is stored under both keys, so readers of either name find
                // it.
                codeDetail.put("spGroups", group);  // group 为字符串
                codeDetail.put("group", group);     // group 为字符串
                // getkpjzsj must have at least eight characters, split 4-2-2. For example
                // "12345678" becomes "1234-56-78"; a shorter value throws
                // StringIndexOutOfBoundsException.
                codeDetail.put("kpjzsj", kpjzsj.substring(0, 4) + "-" + kpjzsj.substring(4, 6) + "-" + kpjzsj.substring(6, 8));
                codeDetail.put("kpqqlsh", kpqqlsh);
                codeDetail.put("shbz", shbz);
                codeDetail.put("CodeUrl", codeUrl);
                codeDetail.put("deviceName", deviceName);

                String model = android.os.Build.MODEL;
                final String packageName = webView.getContext().getApplicationInfo().packageName;

                // WoyouPrinter is prepared only when the model matches one of the listed names and
                // the app runs under one of the two listed package names. Every other model except
                // N910 goes straight to PrintSrv below.
                if ((model.equals("P1") || model.equals("P1N") || model.equals("P2") || model.equals("P2-CH") || model.contains("V2") || model.contains("V1s")) && (packageName.equals("com.pelnora.bossapp") || packageName.equals("com.pelnora.test"))) {
                    WoyouPrinter.getInstance().initPrinter(webView.getContext());
                } else if (model.equals("N910")) {
                    // The service was bound at start (pluginInitialize); getPrinter uses that connection.
                    bindServiceConnection(webView.getContext());

                    try {
                        // If getPrinter throws RemoteException, aidlPrinter keeps whatever value
                        // it had before, possibly null, which printText then answers with an
                        // error.
                        aidlPrinter = AidlPrinter.Stub.asInterface(aidlDeviceService.getPrinter());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                // Captured for the thread-pool task, which also receives packageName so PrintSrv
                // can choose its printer path.
                final Context finalContext = webView.getContext();

                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The N910 path hands the job to printText, which answers once the
                            // printer has finished or failed.
                            if (android.os.Build.MODEL.equals("N910")){
                                // printText does the N910 print and answers callbackContext
                                // itself.
                                printText(codeDetail, callbackContext);
                            }else {
                                PrintSrv.printCodeDetail(codeDetail, packageName, finalContext, new SZPrinterCallback() {
                                    @Override
                                    public void onSuccess(JSONObject respObject) {
                                        Log.d(TAG, "==============" + "printCodeInvoice");
                                        callbackContext.success(respObject.toString());
                                    }

                                    @Override
                                    public void onFailure(JSONObject respObject) {
                                        callbackContext.success(respObject.toString());
                                    }
                                });
                                
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            // These exceptions are only logged, and the page gets no reply.
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                return true;
            }

            if (action.equals("copy")) {
                try {
                    // The clip is labelled "Text" and carries args[0]. The copied text is echoed
                    // back on success.
                    ClipboardManager clipboard = (ClipboardManager)cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    String data = args.getString(0);
                    ClipData clip = ClipData.newPlainText("Text", data);
                    clipboard.setPrimaryClip(clip);
                    callbackContext.success(data);
                } catch (JSONException e) {
                    // Returning false makes Cordova report the action as invalid instead of
                    // calling the callback.
                    return false;
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            if (action.equals("getStatusBarHeight")) {
                try {
                    float scale = webView.getContext().getResources().getDisplayMetrics().density;
                    // A fixed 25 dp is converted to pixels and rounded up. For example density 3.0
                    // gives 75, and density 2.625 gives 65.625, which becomes 66. The height is
                    // not read from the system.
                    int statusBarHeight = (int) Math.ceil(25 * scale);
                    Log.d(TAG, "------getStatusBarHeight" + statusBarHeight);
                    callbackContext.success(statusBarHeight);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            if (action.equals("toMiniApp")) {
                try {
                    // The app id, mini program user name and path come from the literal strings
                    // here. The request is sent and no reply goes to the page.
                    IWXAPI api = WXAPIFactory.createWXAPI(webView.getContext(), "YOUR_WECHAT_APP_ID");

                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
                    req.path = "pages/home/home?appId=YOUR_APP_ID&userId=222&mobile=13800000000";  //拉起小程序页面的可带参路径
                    // miniprogramType selects which build of the mini program opens, as listed in
                    // the trailing note.
                    req.miniprogramType = 2; // 可选打开 开发版：0，体验版：1，正式版：2
                    api.sendReq(req);
                } catch (Exception e) {
                    return false;
                }
                return true;
            }

            /** 定位权限 */
            if (action.equals("getAccessCoarseLocation")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        JSONObject responseData = new JSONObject();
                        responseData.put("code", "0");
                        responseData.put("msg", "定位权限已开启");
                        // pendingCallback is the same object as callbackContext at this point. A
                        // denied request is answered later through permissionCallback.
                        pendingCallback.success(responseData);
                    } else {
                        Log.d("BlueToothTest-AD", "2");
                        permissionCallback = callbackContext;
                        this.cordova.requestPermission(this, 0, Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                } else {
                    JSONObject responseData = new JSONObject();
                    responseData.put("code", "0");
                    responseData.put("msg", "定位权限已开启");
                    pendingCallback.success(responseData);

                }
                return true;
            }

            // Unknown action names end here.
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            // Only getAppName, getVersionNumber and getVersionCode can reach this, since every
            // other package lookup catches NameNotFoundException in its own branch.
            callbackContext.success("N/A");
            return true;
        }
    }

    /**
     * Receives the answer to the Bluetooth enable request that bluetoothList starts with request
     * code 300.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult");
        // An empty argument list is enough, because the bluetoothList branch never reads args.
        JSONArray param = new JSONArray();

        // A refusal or any other result code does nothing, so the listing's caller is never
        // answered on that path.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // Any RESULT_OK starts bluetoothList again, whatever the request code. The list
                // reaches the page through injected JavaScript; a failure answers the listing's
                // caller, the latest call.
                execute("bluetoothList", param, pendingCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {

        // Any single denied entry decides the reply, and the method returns at once.
        for (int grantResult:grantResults) {
            if(grantResult == PackageManager.PERMISSION_DENIED) {
                // The reply goes to permissionCallback, the callback saved by the action that made
                // the most recent permission request.
                Activity activity = this.cordova.getActivity();

                // After a denial, shouldShowRequestPermissionRationale is true when the system
                // will still show the dialog next time ("reject_permission") and false when asking
                // again is blocked ("reject_no_ask"). All three permissions are checked whatever
                // was requested.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                    permissionCallback.success("reject_permission");
                }else if(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
                    permissionCallback.success("reject_permission");
                }else{
                    permissionCallback.success("reject_no_ask");
                }
                return;
            }
        }

        // All three permission requests (phone state, storage, coarse location) use request code
        // 0. Once granted, the reply is the one the asking action gives when it already has the
        // permission.
        if(requestCode == 0){
            // Each request names a single permission, so permissions[0] identifies it. Anything
            // other than storage or coarse location is treated as the phone-state request and
            // answered with the UUID.
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])) {
                permissionCallback.success("hasPermisson");
            } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                JSONObject responseData = new JSONObject();
                responseData.put("code", "0");
                responseData.put("msg", "定位权限已开启");
                permissionCallback.success(responseData);
            } else {
                permissionCallback.success(GlobalVars.getUUID());
            }
        }
    }

    /** serviceConnection，用于连接N910设备服务 */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /*当绑定到服务时调用*/
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "bind device service");
            // Turns the binder into the device service proxy that the N910 branch of
            // printCodeInvoice calls getPrinter on.
            aidlDeviceService = AidlDeviceService.Stub.asInterface(service);
        }

        /*当断开服务时调用*/
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "unbind device service");
            // Cleared so later code does not call a dead service. Until the service reconnects,
            // the N910 print branch has no device service to use.
            aidlDeviceService = null;
        }
    };

    /** 绑定设备服务，用于N910打印 */
    public void bindServiceConnection(Context context) {
        // The action is resolved to the one service that handles it: Android 5+ binds explicit intents only.
        Intent intent = new Intent();
        // 设置intent动作
        intent.setAction("nld_cloudpos_device_service");

        // BIND_AUTO_CREATE starts the service if it is not running. This is called both at startup
        // and on each N910 print, always with the same serviceConnection.
        context.bindService(com.fenvetix.PrintUtilFenvetix.getExplicitIntent(context, intent), serviceConnection, Context.BIND_AUTO_CREATE);

    }
    /**
     * Builds the receipt lines and prints them together with a QR code of CodeUrl on the N910
     * printer. Nothing is printed when aidlPrinter is null. Any JSON or number parse error drops
     * the whole receipt. callbackContext gets the result as the Bluetooth printer's callers do:
     * "success" when the printer has finished, else "error".
     */
    private void printText(JSONObject codeDetail, final CallbackContext callbackContext) {
        // Any exception inside, including a failed JSON read or Float.parseFloat, falls to the
        // final catch, which replies with an error before anything is printed.
        try {
            if (aidlPrinter != null) {
                //初始化列表数据
                List<PrintItemObj> data = new ArrayList<PrintItemObj>();

                // Prints two decimals with at least one integer digit. For example "12.5" becomes
                // "12.50" and ".5" becomes "0.50".
                DecimalFormat df = new DecimalFormat("############0.00");
                String  title;
                String  subTitle;
                String  total;
                String  orderNumber;
                String  oneLevelTitle;
                String  codeURL;

                title = "商户名称："+ codeDetail.getString("shmc");
                // Column header row laid out by MyPrintUtils in the same four columns the item
                // rows use.
                subTitle = MyPrintUtils.printFourData("商品名称","数量","单价","总价");
                String spGroups = codeDetail.getString("group");
                // group holds a JSON array as text. Each element needs spmc, spsl, dj and je, or
                // getString throws and the whole receipt is dropped.
                JSONArray spGroupsList = new JSONArray(spGroups);

                oneLevelTitle = "开票截止日期："+codeDetail.getString("kpjzsj");
                total = "本次开票金额 ￥"+codeDetail.getString("totalPrice");
                orderNumber = "开票流水号："+codeDetail.getString("kpqqlsh");
                codeURL = codeDetail.getString("CodeUrl");

                //设置居中打印
                data.add(new PrintItemObj(title, PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.CENTER,false,6));

                //平移
                data.add(new PrintItemObj("\r"));
                // Each "\r" item is a blank spacer line between sections.
                data.add(new PrintItemObj("\r"));

                //设置左对齐打印
                data.add(new PrintItemObj(subTitle, PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));

                //打印商品信息
                for (int i = 0; i < spGroupsList.length(); i++){
                    JSONObject spGroup = spGroupsList.getJSONObject(i);
                    String []spList = {"","","",""};
                    spList[0] = spGroup.getString("spmc");
                    spList[1] = spGroup.getString("spsl");
                    // An empty unit price prints as a blank column instead of going through
                    // parseFloat, which would throw on "".
                    if(spGroup.getString("dj").length() == 0){
                        spList[2] = "";
                    }else{
                        spList[2] = df.format(Float.parseFloat(spGroup.getString("dj")));
                    }
                    // Both branches add the same kind of row and differ only in whether the total
                    // column is blank or formatted. For example je "8" prints as "8.00".
                    if(spGroup.getString("je").length() == 0){
                        spList[3] =  "";
                        data.add(new PrintItemObj(MyPrintUtils.printFourDataNewLand(spList[0],spList[1],spList[2],spList[3]), PrinterConstant.FontScale.FONTSCALE_W_H ,
                                PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));
                    }else{
                        spList[3] = df.format(Float.parseFloat(spGroup.getString("je")));
                        data.add(new PrintItemObj(MyPrintUtils.printFourDataNewLand(spList[0],spList[1],spList[2],spList[3]), PrinterConstant.FontScale.FONTSCALE_W_H ,
                                PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));
                    }
                }

                //平移
                data.add(new PrintItemObj("\r"));

                //发票提示信息
                data.add(new PrintItemObj("电子发票", PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));
                // These notice lines and the date, amount and serial lines below are all
                // left-aligned, in the same font as the item rows.
                data.add(new PrintItemObj("请扫描以下二维码", PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));
                data.add(new PrintItemObj(oneLevelTitle, PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));
                data.add(new PrintItemObj(total, PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));
                data.add(new PrintItemObj(orderNumber, PrinterConstant.FontScale.FONTSCALE_W_H ,
                        PrinterConstant.FontType.FONTTYPE_N, PrintItemObj.ALIGN.LEFT,false,6));

                //平移
                data.add(new PrintItemObj("\r"));
                data.add(new PrintItemObj("\r"));

                //打印
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Printing runs on its own thread. The field is read again here because a
                        // later printCodeInvoice may have changed it.
                        if (aidlPrinter != null) {
                            try {
                                // Order matters: open the printer, queue the text lines, queue the
                                // QR code of CodeUrl centered at size 280, then start the job with
                                // a listener that reports the outcome.
                                aidlPrinter.open();
                                aidlPrinter.printText(data);
                                aidlPrinter.printQrCode(PrinterConstant.Align.ALIGN_CENTER,280,codeURL);
                                aidlPrinter.start(new AidlPrinterListener.Stub() {
                                    @Override
                                    public void onPrintFinish() throws RemoteException {
                                        Log.e(TAG, "打印结束");

                                        // Paper is fed only after the printer reports the job
                                        // finished.
                                        printCodeInvoiceReply(callbackContext, true);
                                        // Four units of paper are fed after the success reply has
                                        // been sent.
                                        aidlPrinter.paperSkip(4);
                                    }

                                    @Override
                                    public void onError(int errorCode) throws RemoteException {
                                        Log.e(TAG, "打印异常");
                                        // The errorCode is only logged, not passed on; the page
                                        // gets the generic error reply.
                                        printCodeInvoiceReply(callbackContext, false);
                                    }
                                });

                            } catch (RemoteException e) {
                                e.printStackTrace();
                                // A RemoteException while queueing means the job never started, so
                                // the error reply is sent here instead of from the listener.
                                printCodeInvoiceReply(callbackContext, false);
                            }
                        }

                    }
                }).start();

            } else {
                // With no printer proxy, the error reply is sent at once and nothing is queued.
                printCodeInvoiceReply(callbackContext, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            printCodeInvoiceReply(callbackContext, false);
        }
    }

    /** The N910 print's reply, as the Bluetooth printer's: result "success" or "error" and a message. */
    private static void printCodeInvoiceReply(CallbackContext callbackContext, boolean printed) {
        try {
            JSONObject respObject = new JSONObject();
            // For example a failure produces {"result":"error","msg":...} with the retry message.
            respObject.put("result", printed ? "success" : "error");
            respObject.put("msg", printed ? "打印成功" : "打印出错,请重新打印");
            // Sent through success() as JSON text, like the other print actions, so the page
            // checks the result key.
            callbackContext.success(respObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
