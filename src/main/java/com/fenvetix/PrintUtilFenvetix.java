/*
 * Turns a JSON invoice record into a receipt on a POS printer that is reached through a bound AIDL
 * device service. getExplicitIntent resolves the service action to one component, and
 * bindServiceConnection binds it. The connection callback then passes the device service to
 * onDeviceConnected, which stores the printer proxy in printerDev and calls printText. printText
 * reads codeInvoiceData, the record most recently passed to printCodeInvoice, so the latest stored
 * record is the one printed when the callback fires. A print run issues up to three printer calls
 * in a row: a text list, a QR bitmap built from CodeUrl, and a trailing carriage-return line.
 */
package com.fenvetix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.FenraRio.GenerateCode;
import com.FenraRio.MyPrintUtils;
import com.velrorio.cloudpos.mdx.aidl.AidlDeviceService;
import com.velrorio.cloudpos.mdx.aidl.printer.AidlPrinter;
import com.velrorio.cloudpos.mdx.aidl.printer.AidlPrinterListener;
import com.velrorio.cloudpos.mdx.aidl.printer.PrintItemObj;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prints a code invoice on the device printer. printCodeInvoice stores the data and binds the
 * service, and the actual printing starts from the connection callback; once connected, later
 * calls print at once.
 */
public class PrintUtilFenvetix {
    /**
     * Static, so entries from every getExplicitIntent call on any instance accumulate here; each
     * resolved service whose package equals the checked payment package adds one label:package
     * entry.
     */
    private static ArrayList<String> nameList = new ArrayList<>();//用于存储名字的列表
    public static String TAG = "PrintUtilFenvetix";
    /**
     * Gives at least one integer digit, exactly two decimals and no grouping: 12.5 becomes 12.50
     * and 0.456 becomes 0.46.
     */
    public DecimalFormat priceFormat = new DecimalFormat("############0.00");
    AidlDeviceService aidlDeviceService = null;
    AidlPrinter printerDev = null;
    /**
     * Holds the record that printText reads. Each printCodeInvoice call replaces it, so a bind
     * still pending prints the latest record passed in, not the one that started the bind.
     */
    JSONObject codeInvoiceData = null;
    /**
     * getExplicitIntent resolves this implicit action to a component, because current Android
     * releases reject implicit intents in bindService.
     */
    public static final String LKL_SERVICE_ACTION = "lkl_cloudpos_mdx_service";
    protected Context context;

    public PrintUtilFenvetix(Context context) {
        this.context = context;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "aidlService服务连接成功");
            // Wraps the raw binder in the device-service proxy, which the whole print path depends
            // on.
            AidlDeviceService deviceService = AidlDeviceService.Stub.asInterface(service);
            onDeviceConnected(deviceService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "unbind device service");
            // Only this field is cleared; printerDev keeps its proxy, so printCodeInvoice still
            // takes its direct-print branch afterwards.
            aidlDeviceService = null;
        }
    };

    /**
     * Binds asynchronously: a true result only means the request was accepted, and printing waits
     * for onServiceConnected. Any exception raised while resolving or binding is swallowed, so a
     * failed bind leaves printerDev null and nothing prints.
     */
    public void bindServiceConnection(Context context) {
        try {

            Intent intent = new Intent();
            intent.setAction(LKL_SERVICE_ACTION);
            Intent explicitIntent = new Intent(getExplicitIntent(context, intent));
            Log.d(TAG,explicitIntent.toString());
            boolean isSuccessBind = context.bindService(explicitIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (isSuccessBind) {
                Log.d(TAG, "服务绑定成功");
            } else {
                Log.d(TAG, "服务绑定失败");
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns a copy of the implicit intent pinned to a component, but only when exactly one
     * service answers the action. With zero or several matches it returns null.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {

        //需要使用PackageManager的queryIntentServices方法
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        //遍历看能不能找到我们需要的service
        for (ResolveInfo info : resolveInfo) {
            //过滤应用的名字和包名字
            String appLabel = info.loadLabel(pm).toString();
            String packageName = info.serviceInfo.packageName;
            Log.i(TAG, "应用的名字:" + appLabel);
            Log.i(TAG, "应用的包名字:" + packageName);
            // Matching packages are recorded in nameList, but the choice below ignores package
            // names and depends only on the match count.
            if ("com.velrorio.cloudpos.payment".equals(packageName)) {

                nameList.add(appLabel + ":" + packageName);

            }
        }

        // Example: a single resolved service supplies its package and class as the component; two
        // services with the action give null, even if one of them is the checked package.
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            Log.d(TAG, "" + resolveInfo.size());
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            Log.d(TAG, "getExplicitIntent");

            return explicitIntent;
        } else {
            Log.d(TAG, "getExplicitIntent NULL");
            return null;
        }
    }


    /**
     * Only the printer is taken from the device service. A RemoteException from getPrinter skips
     * printing and logs the failure, while exceptions inside printText are caught there, so the
     * success log follows any attempt that returns.
     */
    public void onDeviceConnected(AidlDeviceService deviceManager) {
        try {
            printerDev = AidlPrinter.Stub.asInterface(deviceManager.getPrinter());

            printText();
            Log.d(TAG, "onDeviceConnected: 绑定打印服务成功");

        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(TAG, "onDeviceConnected: 绑定打印服务失败");
        }
    }

    /**
     * The record is stored before a path is chosen, so both the direct call and the later
     * connection callback print this record.
     */
    public void printCodeInvoice(JSONObject codeDetail) throws JSONException {
        codeInvoiceData = codeDetail;
        // Bound already: binding again with the same connection calls no onServiceConnected.
        if (printerDev != null) {
            printText();
            return;
        }
        // Not yet connected: binding leads to onServiceConnected, which prints the stored record
        // once the service answers.
        try {
            bindServiceConnection(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The record is copied into a local for the whole run. With a null record every lookup throws
     * inside the catches, so the run sends an empty text list and a lone carriage return and no
     * exception escapes.
     */
    public void printText() {
        if (printerDev == null) {
            Log.d(TAG, "printText: 打印机未启动");
            return;
        }
        JSONObject codeDetail = codeInvoiceData;
        try {
            // An instance initializer of an anonymous ArrayList fills the list. Its inner catch
            // means a missing key stops adding items but the items added so far are still sent.
            // Example: without shmc the lookup fails before the first add and an empty list is
            // sent; without kpjzsj the blank line, merchant line, header and product rows are
            // sent.
            printerDev.printText(new ArrayList<PrintItemObj>() {
                {
                    try {
                        String merchantLine = "商户名称：" + codeDetail.getString("shmc");

                        add(new PrintItemObj("\r"));

                        String header = MyPrintUtils.printFourData("商品名称", "数量", "单价", "总价");
                        // This item is the only one built with explicit style arguments; the other
                        // items use the single-text constructor.
                        add(new PrintItemObj(merchantLine, 8,false, PrintItemObj.ALIGN.CENTER,false,false,30));
                        add(new PrintItemObj(header));
                        String group = codeDetail.getString("group");
                        // group holds a JSON array encoded as a string, so it is read with
                        // getString and parsed again. Each element yields one four-column row.
                        JSONArray groups = new JSONArray(group);
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject item = groups.getJSONObject(i);
                            String name = item.getString("spmc");
                            String quantity = item.getString("spsl");
                            String unitPrice = item.getString("dj");
                            String amount = item.getString("je");
                            String amountText;
                            String unitPriceText;
                            // An empty price string prints as an empty column; otherwise the value
                            // is parsed as a float and formatted, so 3 becomes 3.00. A non-numeric
                            // value throws, and the list ends before that row.
                            if (unitPrice.length() == 0) {
                                unitPriceText = "";
                            } else {
                                unitPriceText = priceFormat.format(Float.parseFloat(unitPrice));
                            }
                            if (amount.length() == 0) {
                                amountText = "";
                            } else {
                                amountText = priceFormat.format(Float.parseFloat(amount));
                            }


                            String itemLine = MyPrintUtils.printFourDataNewLand(name, quantity, unitPriceText, amountText);
                            add(new PrintItemObj(itemLine));
                        }

                        // The total is printed exactly as received, without priceFormat formatting.
                        String totalPrice = codeDetail.getString("totalPrice");

                        String totalLine = "本次开票金额 ￥" + totalPrice;
                        String deadlineLine = "开票截止日期：" + codeDetail.getString("kpjzsj");
                        String serialLine = "开票流水号：" + codeDetail.getString("kpqqlsh");
                        String remarkLine = "";
                        // Without shbz the remark stays empty, and an empty item is still added
                        // below.
                        if (codeDetail.has("shbz")) {
                            remarkLine = "备注：" + codeDetail.getString("shbz");
                        }

                        add(new PrintItemObj("电子发票"));
                        add(new PrintItemObj("请扫描以下二维码"));

                        add(new PrintItemObj(deadlineLine));
                        add(new PrintItemObj(totalLine));
                        add(new PrintItemObj(serialLine));
                        add(new PrintItemObj(remarkLine));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            }, new AidlPrinterListener.Stub() {
                @Override
                public void onPrintFinish() throws RemoteException {
                    Log.d(TAG, "onPrintFinish: 打印完成");
                }

                @Override
                public void onError(int errorCode) throws RemoteException {
                    Log.d(TAG, "onPrintFinish: " + errorCode);
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(TAG, "onPrintFinish: 打印异常");
        }
        // The QR bitmap goes out as a separate print job as soon as the text job is submitted,
        // without waiting for onPrintFinish. Its failures are caught separately, so the trailing
        // line is still sent.
        try {
            Bitmap bitmap = GenerateCode.initCodeInovice(codeDetail.getString("CodeUrl"));
            printerDev.printBmp(30, 300, 300, bitmap,   new AidlPrinterListener.Stub() {

                @Override
                public void onPrintFinish() throws RemoteException {
                    Log.d(TAG, "onPrintFinish: 打印位图成功");
                }

                @Override
                public void onError(int errorCode) throws RemoteException {
                    Log.d(TAG, "onPrintFinish: 打印位图失败，错误码"+errorCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The trailing carriage return goes out as a third job after the bitmap.
        printPlainText("\r");
    }

    /**
     * Sends one text item with listeners that ignore both outcomes. It does not check printerDev;
     * in this class it is reached only after printText's null check.
     */
    public void printPlainText(String plainText) {
        try {
            printerDev.printText(new ArrayList<PrintItemObj>() {
                {
                    add(new PrintItemObj(plainText));
                }
            }, new AidlPrinterListener.Stub() {
                @Override
                public void onPrintFinish() throws RemoteException {
                }

                @Override
                public void onError(int errorCode) throws RemoteException {
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
