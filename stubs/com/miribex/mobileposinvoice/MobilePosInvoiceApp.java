// Stand-in for the mobile POS invoice app com.miribex.mobileposinvoice with its all-in-one tax machine
// (another vendor's app, not available here). Its screens answer the activity result of each action
// the SDK starts: MOBILE_POS_INVOIVE (invoiceParams as plain JSON, "invoiceResult") and the
// com.miribex.invoice.action.* operations (flat extras: appConfig, Channel, ...; the answer is
// {"Result":{ReturnCode "200" or an error, ReturnMessages, ...}} under "result", "LoginResult" or
// "PasswordResult"). Every operation first opens appConfig with the app's shared secret.
package com.miribex.mobileposinvoice;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.invoice.InvoicePlatform;
import standin.invoice.InvoicePlatform.Refusal;

public class MobilePosInvoiceApp {
    public static final String PACKAGE = "com.miribex.mobileposinvoice";
    private static final String OP = "com.miribex.invoice.action.";
    public static final String[] ACTIONS = {OP + "MOBILE_POS_INVOIVE", OP + "fpkj", OP + "fphc", OP + "fpcx", OP + "fpzf",
            OP + "receiveinvoice", OP + "copyinvoice", OP + "login", OP + "password", OP + "exit", OP + "NetworkSetting",
            OP + "StatusCheck", OP + "CompanyInformation"};
    /** The all-in-one machine's number and its password as delivered. */
    public static final String MACHINE = "661600012345", FIRST_PASSWORD = "88888888";
    public static final String[] INVOICE_TYPES = {"004", "007", "025", "026"};

    public static String password;
    public static boolean loggedIn;
    /** What the user typed into the app's own invoicing screen (fpkj): an Invoice object; null: the user backs out. */
    public static JSONObject form;

    public static void reset() {
        password = FIRST_PASSWORD;
        loggedIn = false;
        form = null;
    }

    /** The screen's result for the Intent it was started with. */
    public static Instrumentation.ActivityResult answer(Intent request) throws JSONException {
        String action = request.getAction();
        if (action.equals(OP + "MOBILE_POS_INVOIVE")) {
            String result = InvoicePlatform.respond(request.getStringExtra("appConfig"), request.getStringExtra("invoiceParams"),
                    false, request.getStringExtra("invoiceType"), PACKAGE);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("invoiceResult", result));
        }
        String op = action.substring(OP.length());
        if (op.equals("fpkj") && form == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        JSONObject result = new JSONObject();
        try {
            if (request.getStringExtra("appConfig") == null) {
                throw new Refusal("6001", "缺少appConfig");
            }
            InvoicePlatform.openConfig(request.getStringExtra("appConfig"));
            result.put("ReturnCode", "200");
            operate(op, request, result);
        } catch (Refusal refusal) {
            result.put("ReturnCode", refusal.code).put("ReturnMessages", refusal.getMessage());
        }
        String key = op.equals("login") ? "LoginResult" : op.equals("password") ? "PasswordResult" : "result";
        return new Instrumentation.ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra(key, new JSONObject().put("Result", result).toString()));
    }

    private static void operate(String op, Intent request, JSONObject result) throws Refusal, JSONException {
        String channel = request.getStringExtra("Channel");
        switch (op) {
            case "fpkj": {
                String type = request.getStringExtra("fplx");
                if (!java.util.Arrays.asList(INVOICE_TYPES).contains(type)) {
                    throw new Refusal("4004", "不支持的发票类型" + type);
                }
                JSONObject record = InvoicePlatform.issue(form, type, PACKAGE);
                form = null;
                result.put("ReturnMessages", "开票成功").put("Channel", channel).put("Invoice", InvoicePlatform.mobileInvoice(record));
                return;
            }
            case "fphc": {
                String code = request.getStringExtra("yfpdm"), number = request.getStringExtra("yfphm");
                if (code == null || number == null) {
                    throw new Refusal("4001", "请给出原发票代码和号码");
                }
                JSONObject record = InvoicePlatform.red(code, number, request.getStringExtra("fpqqlsh"), PACKAGE);
                result.put("ReturnMessages", "红冲成功").put("Invoice", InvoicePlatform.mobileInvoice(record));
                return;
            }
            case "fpcx": {
                JSONArray list = new JSONArray();
                for (JSONObject record : InvoicePlatform.invoices) {
                    list.put(InvoicePlatform.mobileInvoice(record).getJSONObject("InvoiceInfo")
                            .put("TotalPriceTax", record.get("TotalPriceTax")));
                }
                result.put("ReturnMessages", "查询成功").put("InvoiceList", list);
                return;
            }
            case "fpzf": {
                JSONObject last = lastIssued();
                last.put("status", "已作废");
                result.put("ReturnMessages", "作废成功").put("Invoice", InvoicePlatform.mobileInvoice(last));
                return;
            }
            case "receiveinvoice":
                InvoicePlatform.stock += 50;
                result.put("ReturnMessages", "发票领用成功").put("InvoiceCode", InvoicePlatform.INVOICE_CODE)
                        .put("Received", 50).put("Remaining", InvoicePlatform.stock);
                return;
            case "copyinvoice":
                machine(request);
                result.put("ReturnMessages", "复印成功").put("Invoice", InvoicePlatform.mobileInvoice(lastIssued()));
                return;
            case "login":
                machine(request);
                if (!password.equals(request.getStringExtra("Password"))) {
                    throw new Refusal("4003", "密码错误");
                }
                loggedIn = true;
                result.put("ReturnMessages", "登录成功");
                return;
            case "password":
                machine(request);
                if (!password.equals(request.getStringExtra("OldPassword"))) {
                    throw new Refusal("4003", "原密码错误");
                }
                password = request.getStringExtra("NewPassword");
                result.put("ReturnMessages", "密码修改成功");
                return;
            case "exit":
                machine(request);
                loggedIn = false;
                result.put("ReturnMessages", "已退出登录");
                return;
            case "NetworkSetting":
                result.put("ReturnMessages", "网络设置已保存").put("Channel", channel);
                return;
            case "StatusCheck":
                result.put("ReturnMessages", "设备正常").put("IOTNumber", MACHINE).put("LoggedIn", loggedIn)
                        .put("InvoiceCode", InvoicePlatform.INVOICE_CODE).put("Remaining", InvoicePlatform.stock)
                        .put("Issued", InvoicePlatform.invoices.size());
                return;
            default: // CompanyInformation
                result.put("ReturnMessages", "查询成功").put("SalerName", InvoicePlatform.SALER_NAME)
                        .put("SalerTaxID", InvoicePlatform.SALER_TAX_ID);
        }
    }

    private static void machine(Intent request) throws Refusal {
        if (!MACHINE.equals(request.getStringExtra("IOTNumber"))) {
            throw new Refusal("4006", "一体机编号不符");
        }
    }

    /** The latest invoice still in force, the one the void and copy screens offer. */
    private static JSONObject lastIssued() throws Refusal, JSONException {
        for (int i = InvoicePlatform.invoices.size() - 1; i >= 0; i--) {
            JSONObject record = InvoicePlatform.invoices.get(i);
            if ("正常".equals(record.getString("status"))) {
                return record;
            }
        }
        throw new Refusal("4001", "没有可操作的发票");
    }
}
