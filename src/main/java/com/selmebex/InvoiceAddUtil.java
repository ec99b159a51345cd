/*
 * Takes the JSON reply of a SIMKEY invoicing call, either an issued invoice or a red invoice,
 * reports it to the back end and then prints it. Each reply handler checks the result code and
 * shapes an InvoiceData object with the keys getInvoiceParam expects. It then passes that object
 * to httpInvoiceAdd, which flattens it into a form map and posts it on a worker thread behind a
 * LoadingDialog. When the back end answers with code "0", the handler shows a toast on the UI
 * thread, notifies its caller, fills in wx_qrcode, tqm_url and tqm from the reply's data and
 * prints through printSimkeyInvoiceData. GlobalVars holds the shared state: the issuing path
 * stores lastInvoiceData, which a null print request reuses, and both paths print with
 * lastAfterInvoiceCallback.
 */
package com.selmebex;

import android.app.Activity;
import android.util.Log;

import com.FenraRio.PrintSrv;
import com.FenraRio.SZPrinterCallback;
import com.galsaVo.GlobalVars;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  * 开票信息通用类
 */

public class InvoiceAddUtil {
    /**
     * Log tag for the raw replies logged by both reply handlers.
     */
    public static String TAG = "InvoiceAddUtil";
    /**
     * Posts the map that getInvoiceParam builds from response's InvoiceData, together with
     * invoiceParam, through HttpInterface.commonRequest on a new thread. Both callbacks run on
     * that worker thread, so callers post toasts and printing to the UI thread themselves. Any
     * exception ends in onFailure with the fixed network failure text, including a reply without
     * code or a non-zero reply without errmsg.
     */
    private static void httpInvoiceAdd(final Activity context, final JSONObject response, final JSONObject invoiceParam, final InvoiceAddCallBack callback) {

        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.setLoadingname("开票信息上报中...");
        dialog.setCanceledOnTouchOutside(false);

        //等待框
        if (!context.isFinishing() && dialog != null) {
            dialog.show();
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // response.getJSONObject runs inside the try, so a response without
                    // InvoiceData also ends in the generic failure text.
                    JSONObject  orderResult = HttpInterface.commonRequest(getInvoiceParam(response.getJSONObject("InvoiceData")),invoiceParam,context.getApplicationContext());
                    // The dialog is dismissed before either callback, so it is gone before the
                    // caller shows a toast or finishes.
                    if (!context.isFinishing() && dialog != null) {
                        dialog.dismiss();
                    }
                    // Example: a reply of code "0" goes to onSuccess with the whole reply; code
                    // "1" with errmsg "x" gives onFailure("x"); code "1" with no errmsg throws on
                    // errmsg and gives the generic text.
                    if ("0".equals(orderResult.getString("code"))) {
                        callback.onSuccess(orderResult);
                    } else {
                        callback.onFailure(orderResult.getString("errmsg"));
                    }
                } catch (Exception e) {
                    if (!context.isFinishing() && dialog != null) {
                        dialog.dismiss();
                    }
                    callback.onFailure("网络请求失败");
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //主动正向开票返回结果
    public static void SimKeyInvoiceRespone(String result, final Activity context, String fpqqlsh,String orderNo , final JSONObject params,
                                            final InvoiceAddCallBack callback){
        //返回前端结果处理
        if (result != null) {
            // A null result returns without calling either callback; unparsable JSON calls
            // onFailure. A ResultCode other than "0000" shows Message and calls onFailure with an
            // empty string.
            try {
                // The raw result is logged before parsing. fpqqlsh and orderNo come from the
                // caller and are written into the reply so that the back-end record and the print
                // carry them.
                Log.d(TAG, result);
                // Only the Response section is used, and ResultCode is compared as the string
                // "0000". A reply without Response or ResultCode throws and lands in the catch at
                // the end.
                final JSONObject response = new JSONObject(result).getJSONObject("Response");
                if (!"0000".equals(response.getString("ResultCode"))) {
                    // 调用失败提示
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StringHelper.showTextToast(response.getString("Message"), context);
                                // The toast already shows the reason. If Message is missing, the
                                // catch below reports the failure instead.
                                callback.onFailure("");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                callback.onFailure("");
                            }
                        }
                    });
                } else {
                    //存取Response对象数据，用于打印备份
                    final JSONObject InvoiceData = response.getJSONObject("InvoiceData");

                    //将前端生成得发票请求流水号等信息添加到对象数据里边
                    InvoiceData.put("fpqqlsh", fpqqlsh);
                    // InvoiceData is the object held inside response, so these keys are seen by
                    // getInvoiceParam when httpInvoiceAdd reads response. kplx "0" marks the
                    // issuing path; the red path sets "1".
                    InvoiceData.put("kplx", "0");
                    InvoiceData.put("order_type", "trans");
                    // An empty orderNo leaves order_no out, and getInvoiceParam then sends no
                    // order_no field.
                    if (!"".equals(orderNo)) {
                        InvoiceData.put("order_no", orderNo);
                    }

                    // taxTel and travelTel are copied only when params has them. getInvoiceParam
                    // sends them only inside its serialized response field, but they stay in
                    // lastInvoiceData for printing.
                    if(params.has("taxTel")){
                        InvoiceData.put("taxTel", params.getString("taxTel"));
                    }
                    if(params.has("travelTel")){
                        InvoiceData.put("travelTel", params.getString("travelTel"));
                    }
                    // The seller pair is copied only when both keys exist, so a lone SalerName is
                    // dropped.
                    if(params.has("SalerName")&&params.has("SalerTaxID")){
                        InvoiceData.put("SalerName", params.getString("SalerName"));
                        InvoiceData.put("SalerTaxID", params.getString("SalerTaxID"));
                    }


                    // 提交后台
                    httpInvoiceAdd(context, response, params, new InvoiceAddCallBack() {
                        // Called on the worker thread by httpInvoiceAdd; the toast, the caller's
                        // onSuccess and the print are all posted to the UI thread.
                        @Override
                        public void onSuccess(final JSONObject orderResult) {
                            // 执行打印操作
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        StringHelper.showTextToast("数据上报成功", context);
                                        // The caller hears of success before the print data is
                                        // stored. An exception thrown inside its onSuccess is
                                        // caught below and skips the storing and the print.
                                        callback.onSuccess(orderResult);


                                        // wx_qrcode defaults to the text "null", while tqm_url and
                                        // tqm default to empty. Example: an upload reply without
                                        // data stores "null", "" and "".
                                        String wx_qrcode = "null";
                                        String tqm_url = "";
                                        String tqm = "";
                                        if(orderResult.has("data")){
                                            if(orderResult.getJSONObject("data").has("wx_qrcode")) {
                                                wx_qrcode = orderResult.getJSONObject("data").getString("wx_qrcode");
                                            }
                                            if(orderResult.getJSONObject("data").has("tqm_url")) {
                                                tqm_url = orderResult.getJSONObject("data").getString("tqm_url");
                                            }
                                            if(orderResult.getJSONObject("data").has("tqm")) {
                                                tqm = orderResult.getJSONObject("data").getString("tqm");
                                            }
                                        }

                                        // These keys are added after the upload, so the record
                                        // already sent lacks them; only lastInvoiceData and the
                                        // print carry them.
                                        InvoiceData.put("wx_qrcode", wx_qrcode);
                                        InvoiceData.put("tqm_url", tqm_url);
                                        InvoiceData.put("tqm", tqm);
                                        // lastInvoiceData is replaced only after a successful
                                        // upload, so a failed upload leaves the previous invoice
                                        // there.
                                        GlobalVars.sharedInstance().lastInvoiceData = InvoiceData;

                                        SZPrinterCallback lastAfterInvoiceCallback = GlobalVars.sharedInstance().lastAfterInvoiceCallback;
                                        // Passing null makes printSimkeyInvoiceData print
                                        // lastInvoiceData, which is this InvoiceData. It also
                                        // skips the InvoceDate and InvoiceList filling that it
                                        // does for non-null input.
                                        printSimkeyInvoiceData(context,null,lastAfterInvoiceCallback);
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                }
                            });
                        }

                        // The toast is posted to the UI thread, but the caller's onFailure runs
                        // directly on the worker thread.
                        @Override
                        public void onFailure(final String errorMsg) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StringHelper.showTextToast(errorMsg, context);
                                }
                            });
                            callback.onFailure(errorMsg);
                        }
                    });
                }
            } catch (JSONException e) {
                // Any missing key in the reply or the Response section ends here with an empty
                // message and no toast.
                e.printStackTrace();
                callback.onFailure("");
            }
        }
    }

    //主动红冲开票返回结果
    public static void SimKeyRedInvoiceRespone(String result, final Activity context,final JSONObject orderParam, final JSONObject invoiceParam,
                                               final InvoiceAddCallBack callback){
        //返回前端结果处理
        if (result != null) {
            // The red reply uses "Result", "ReturnCode" and "ReturnMessages", with "200" as
            // success. A null result calls no callback; an unparsable one calls onFailure.
            try {
                // orderParam supplies fpqqlsh, yfpdm, yfphm and, when present, orderID.
                // invoiceParam holds the original invoice's fields; it is posted with the upload
                // and later read for the print.
                Log.d(TAG, result);
                final JSONObject response = new JSONObject(result).getJSONObject("Result");
                if (!"200".equals(response.getString("ReturnCode"))) {
                    // 调用失败提示
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StringHelper.showTextToast(response.getString("ReturnMessages"), context);
                                callback.onFailure("");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                callback.onFailure("");
                            }
                        }
                    });
                } else {
                    // Rebuilds InvoiceData in the same key layout as the issuing reply so
                    // getInvoiceParam reads both. Any missing section or field throws and ends
                    // in onFailure.
                    JSONObject invoice = response.getJSONObject("Invoice");
                    //存取Response对象数据，用于打印备份
                    final JSONObject InvoiceData = new JSONObject();
                    InvoiceData.put("InvoiceList",invoice.getJSONObject("CommodityInfo").getJSONArray("CommodityList"));
                    InvoiceData.put("DownloadLink",invoice.getJSONObject("InvoiceInfo").getString("DownloadLink"));
                    // InvoceDate is the device time when the reply is handled, not a date taken
                    // from the reply.
                    InvoiceData.put("InvoceDate",StringHelper.getNowTimeCompact());
                    InvoiceData.put("InvoiceCode",invoice.getJSONObject("InvoiceInfo").getString("InvoiceCode"));
                    InvoiceData.put("InvoiceNumber",invoice.getJSONObject("InvoiceInfo").getString("InvoiceNumber"));
                    InvoiceData.put("kpr",invoice.getJSONObject("InvoiceInfo").getString("IssuerName"));
                    InvoiceData.put("skr",invoice.getJSONObject("InvoiceInfo").getString("PayeeName"));
                    InvoiceData.put("fhr",invoice.getJSONObject("InvoiceInfo").getString("AuditorName"));
                    InvoiceData.put("TotalAmount",invoice.getJSONObject("CommodityInfo").getString("TotalAmount"));
                    InvoiceData.put("TotalPriceTax",invoice.getJSONObject("CommodityInfo").getString("TotalPriceTax"));
                    InvoiceData.put("TotalTaxAmount",invoice.getJSONObject("CommodityInfo").getString("TotalTaxAmount"));
                    InvoiceData.put("ghdwsbh",invoice.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitTaxID"));
                    InvoiceData.put("ghdwmc",invoice.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitName"));
                    // Address and phone are joined with no separator, so "Road 1" and "5550100"
                    // give "Road 15550100". If both are empty, the result is empty and
                    // getInvoiceParam omits it.
                    InvoiceData.put("ghdwdzdh",invoice.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitAddress")
                            +invoice.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitPhone"));
                    InvoiceData.put("ghdwyhzh",invoice.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitBankName")
                            +invoice.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitBankAccount"));


                    //将前端生成得发票请求流水号等信息添加到对象数据里边
                    InvoiceData.put("fpqqlsh", orderParam.getString("fpqqlsh"));
                    // kplx "1" marks the red path. yfpdm and yfphm are set only here, so
                    // getInvoiceParam sends them only for red invoices.
                    InvoiceData.put("kplx", "1");
                    InvoiceData.put("order_type", "trans");
                    if (orderParam.has("orderID")) {
                        InvoiceData.put("order_no", orderParam.getString("orderID"));
                    }
                    InvoiceData.put("yfpdm", orderParam.getString("yfpdm"));
                    InvoiceData.put("yfphm", orderParam.getString("yfphm"));


                    // 提交后台
                    httpInvoiceAdd(context, new JSONObject().put("InvoiceData",InvoiceData), invoiceParam, new InvoiceAddCallBack() {
                        // The local InvoiceData is wrapped under the key InvoiceData because
                        // httpInvoiceAdd reads it from there. This onSuccess runs on the worker
                        // thread and posts its work to the UI thread.
                        @Override
                        public void onSuccess(final JSONObject orderResult) {
                            // 执行打印操作
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        StringHelper.showTextToast("数据上报成功", context);
                                        // As in the issuing path, the caller is told of success
                                        // before anything is printed.
                                        callback.onSuccess(orderResult);


                                        String wx_qrcode = "null";
                                        String tqm_url = "";
                                        String tqm = "";
                                        if(orderResult.has("data")){
                                            if(orderResult.getJSONObject("data").has("wx_qrcode")) {
                                                wx_qrcode = orderResult.getJSONObject("data").getString("wx_qrcode");
                                            }
                                            if(orderResult.getJSONObject("data").has("tqm_url")) {
                                                tqm_url = orderResult.getJSONObject("data").getString("tqm_url");
                                            }
                                            if(orderResult.getJSONObject("data").has("tqm")) {
                                                tqm = orderResult.getJSONObject("data").getString("tqm");
                                            }
                                        }

                                        // Put into invoiceParam, which the print below reads
                                        // through changeSIMKEYparam.
                                        invoiceParam.put("wx_qrcode", wx_qrcode);
                                        invoiceParam.put("tqm_url", tqm_url);
                                        invoiceParam.put("tqm", tqm);
                                        // changeSIMKEYparam throws if invoiceParam lacks any key
                                        // it reads, such as kprq, SalerName, SalerTaxID or groups.
                                        // The catch below then skips the print, after the caller
                                        // has already had onSuccess.
                                        SZPrinterCallback lastAfterInvoiceCallback = GlobalVars.sharedInstance().lastAfterInvoiceCallback;
                                        // The red invoice is printed from the original invoiceParam
                                        // through changeSIMKEYparam, not from the local
                                        // InvoiceData, and lastInvoiceData keeps the previous
                                        // invoice for reprint.
                                        printSimkeyInvoiceData(context,changeSIMKEYparam(invoiceParam),lastAfterInvoiceCallback);//简科单据JSON赋值
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }

                                }
                            });
                        }

                        // As in the issuing path, the caller's onFailure runs on the worker thread
                        // while the toast is posted.
                        @Override
                        public void onFailure(final String errorMsg) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StringHelper.showTextToast(errorMsg, context);
                                }
                            });
                            callback.onFailure(errorMsg);
                        }
                    });
                }
            } catch (JSONException e) {
                // A reply without Result, ReturnCode or any field read above ends here with an
                // empty message and no toast.
                e.printStackTrace();
                callback.onFailure("");
            }
        }
    }

    //简科开票打印
    public static void printSimkeyInvoiceData(Activity context, JSONObject InvoiceData, SZPrinterCallback lastAfterInvoiceCallback) {

        // A null InvoiceData prints GlobalVars' lastInvoiceData unchanged. A non-null one is
        // completed in place with InvoceDate and InvoiceList before printing, so the caller's
        // object gains those keys.
        try {
            if (InvoiceData == null) {
                //取上一次打印，用打印按钮
                InvoiceData = GlobalVars.sharedInstance().lastInvoiceData;
            } else {
                // InvoceDate falls back to the current device time only when the key is absent.
                if (!InvoiceData.has("InvoceDate")) {
                    InvoiceData.put("InvoceDate", StringHelper.getNowTimeCompact());
                }

                // InvoiceList is rebuilt from the groups string, the short-key form
                // getInvoiceParam produces, mapping dw to MeasurementUnit, sl to Taxrate and so
                // on. Every line needs all nine keys; a missing one throws, the catch swallows it
                // and PrintSrv is never called.
                if (!InvoiceData.has("InvoiceList")) {
                    JSONArray groups_json = new JSONArray(InvoiceData.getString("groups"));
                    JSONArray InvoiceList = new JSONArray();
                    for (int i = 0; i < groups_json.length(); i++) {
                        JSONObject json_child = groups_json.getJSONObject(i);
                        JSONObject json = new JSONObject();
                        json.put("MeasurementUnit", json_child.getString("dw"));
                        json.put("CommodityQuantity", json_child.getString("spsl"));
                        json.put("Amount", json_child.getString("je"));
                        json.put("SpecificationModel", json_child.getString("ggxh"));
                        json.put("Taxrate", json_child.getString("sl"));
                        json.put("CommodityName", json_child.getString("spmc"));
                        json.put("Tax", json_child.getString("se"));
                        json.put("UnitPrice", json_child.getString("dj"));
                        json.put("CommodityCode", json_child.getString("spbm"));
                        InvoiceList.put(json);
                    }
                    InvoiceData.put("InvoiceList", InvoiceList);
                }

            }
            PrintSrv.printSimKeyInvoiceInfo(context.getApplicationContext(), InvoiceData, lastAfterInvoiceCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //上报总后台获取Map对象
    private static Map getInvoiceParam(JSONObject InvoiceData) {
        // Flattens InvoiceData into the back-end form map. It returns null when a required key is
        // missing: InvoiceList, fpqqlsh, TotalPriceTax, TotalTaxAmount, InvoiceCode,
        // InvoiceNumber, InvoceDate, kplx, order_type, or any line field other than the tax rate.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            JSONArray groups_json = InvoiceData.getJSONArray("InvoiceList");
            JSONArray groups = new JSONArray();
            // Each line is renamed to the short keys that printSimkeyInvoiceData and
            // changeSIMKEYparam map back, and fphxz is "0" on every line.
            for (int i = 0; i < groups_json.length(); i++) {
                JSONObject json_child = groups_json.getJSONObject(i);
                JSONObject group = new JSONObject();
                group.put("dw", json_child.getString("MeasurementUnit"));
                group.put("spsl", json_child.getString("CommodityQuantity"));
                group.put("je", json_child.getString("Amount"));
                group.put("ggxh", json_child.getString("SpecificationModel"));
                group.put("fphxz", "0");  // SIMKEY
                //税率,两个字段均可能包含
                if (json_child.has("Taxrate")) {
                    group.put("sl", json_child.getString("Taxrate"));
                } else if (json_child.has("TaxRate")) {
                    group.put("sl", json_child.getString("TaxRate"));
                }
                group.put("spmc", json_child.getString("CommodityName"));
                group.put("se", json_child.getString("Tax"));
                group.put("dj", json_child.getString("UnitPrice"));
                group.put("spbm", json_child.getString("CommodityCode"));
                groups.put(group);
            }

            params.put("id", "SIMKY");
            params.put("fplxdm", "026");
            params.put("orgid", "ORG_ID_PLACEHOLDER");

            // url is the text "null" when DownloadLink is missing or empty.
            params.put("url", (InvoiceData.has("DownloadLink") && !"".equals(InvoiceData.getString("DownloadLink"))) ?
                    InvoiceData.getString("DownloadLink") : "null");

            params.put("fpqqlsh", InvoiceData.getString("fpqqlsh"));  //发票请求流水号
            // These buyer fields, like skr, fhr and kpr below, are sent only when present and
            // non-empty, so an empty string counts as absent.
            if (InvoiceData.has("ghdwsbh") && !"".equals(InvoiceData.getString("ghdwsbh"))) {
                params.put("ghdwsbh", InvoiceData.getString("ghdwsbh")); //购货单位识别号
            }
            if (InvoiceData.has("ghdwmc") && !"".equals(InvoiceData.getString("ghdwmc"))) {
                params.put("ghdwmc", InvoiceData.getString("ghdwmc"));  //购货单位名称
            }
            if (InvoiceData.has("ghdwdzdh") && !"".equals(InvoiceData.getString("ghdwdzdh"))) {
                params.put("ghdwdzdh", InvoiceData.getString("ghdwdzdh")); //购货单位地址电话
            }
            if (InvoiceData.has("ghdwyhzh") && !"".equals(InvoiceData.getString("ghdwyhzh"))) {
                params.put("ghdwyhzh", InvoiceData.getString("ghdwyhzh")); //购货单位银行账号
            }
            // je comes from TotalPriceTax and se from TotalTaxAmount. TotalAmount is sent only
            // inside the response field.
            params.put("je", InvoiceData.getString("TotalPriceTax"));   // 价税合计
            params.put("se", InvoiceData.getString("TotalTaxAmount"));
            if (InvoiceData.has("skr") && !"".equals(InvoiceData.getString("skr"))) {
                params.put("skr", InvoiceData.getString("skr"));
            }
            if (InvoiceData.has("fhr") && !"".equals(InvoiceData.getString("fhr"))) {
                params.put("fhr", InvoiceData.getString("fhr"));
            }
            if (InvoiceData.has("kpr") && !"".equals(InvoiceData.getString("kpr"))) {
                params.put("kpr", InvoiceData.getString("kpr"));
            }
            params.put("status", "4");                 // 状态：SIMKEY 4
            params.put("fpdm", InvoiceData.getString("InvoiceCode"));
            params.put("fphm", InvoiceData.getString("InvoiceNumber"));
            // yfpdm and yfphm are sent whenever the key exists, even when empty, unlike the
            // optional fields above.
            if (InvoiceData.has("yfpdm")) {
                params.put("yfpdm", InvoiceData.getString("yfpdm"));    //原发票代码    (红票需求)
            }
            if (InvoiceData.has("yfphm")) {
                params.put("yfphm", InvoiceData.getString("yfphm"));    //原发票号码    (红票需求)
            }
            params.put("kprq", InvoiceData.getString("InvoceDate"));
            params.put("kplx", InvoiceData.getString("kplx")); // 开票类型:     0:正数开票 1:负数开票
            // groups is sent as a JSON string, not as an array.
            params.put("groups", groups.toString());
            params.put("order_type", InvoiceData.getString("order_type"));         // 开票来源
            if (InvoiceData.has("order_no")) {
                params.put("order_no", InvoiceData.getString("order_no"));
            }
            // response carries the whole InvoiceData as text, including keys not sent on their
            // own, such as taxTel, SalerName and TotalAmount.
            params.put("response", InvoiceData.toString());
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException; httpInvoiceAdd passes this null on to
        // HttpInterface.commonRequest as the map.
        return null;
    }

    //简科开票主动请求JSON转换
    private static JSONObject changeSIMKEYparam(JSONObject invoiceParam) throws Exception{
        // Builds print data in the InvoiceData layout from the short-key invoiceParam. Every key
        // read here must exist, so a missing one throws to the caller's catch and nothing is
        // printed.
        JSONObject InvoiceData =new JSONObject();
        // Every '-' in kprq is removed, so a value like 12-34-56 becomes 123456.
        InvoiceData.put("InvoceDate",invoiceParam.getString("kprq").replace("-", ""));
        InvoiceData.put("InvoiceCode",invoiceParam.getString("fpdm"));
        InvoiceData.put("InvoiceNumber",invoiceParam.getString("fphm"));
        InvoiceData.put("SalerName",invoiceParam.getString("SalerName"));
        InvoiceData.put("SalerTaxID",invoiceParam.getString("SalerTaxID"));
        InvoiceData.put("TotalTaxAmount",invoiceParam.getString("se"));
        InvoiceData.put("TotalPriceTax",invoiceParam.getString("je"));
        InvoiceData.put("wx_qrcode", invoiceParam.getString("wx_qrcode"));
        InvoiceData.put("tqm_url", invoiceParam.getString("tqm_url"));
        InvoiceData.put("tqm", invoiceParam.getString("tqm"));

        // groups is parsed from a string, the form getInvoiceParam sends, and each line must carry
        // sl and the other eight keys.
        JSONArray groups_json = new JSONArray(invoiceParam.getString("groups"));
        JSONArray InvoiceList = new JSONArray();
        for (int i = 0; i < groups_json.length(); i++) {
            JSONObject json_child = groups_json.getJSONObject(i);
            JSONObject json = new JSONObject();
            json.put("MeasurementUnit", json_child.getString("dw"));
            json.put("CommodityQuantity", json_child.getString("spsl"));
            json.put("Amount", json_child.getString("je"));
            json.put("SpecificationModel", json_child.getString("ggxh"));
            json.put("Taxrate", json_child.getString("sl"));
            json.put("CommodityName", json_child.getString("spmc"));
            json.put("Tax", json_child.getString("se"));
            json.put("UnitPrice", json_child.getString("dj"));
            json.put("CommodityCode", json_child.getString("spbm"));
            InvoiceList.put(json);
        }
        InvoiceData.put("InvoiceList", InvoiceList);
        return  InvoiceData;
    }
}
