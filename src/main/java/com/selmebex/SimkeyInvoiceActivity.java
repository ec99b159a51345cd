/*
 * Runs one invoice request for the pending payment as soon as the screen opens, and closes once
 * the outcome is handled. onCreate copies paymoney, orderId and the whole parameter object from
 * the GlobalVars shared instance. simKeyRequestInvoice then builds the nested JSON request and
 * starts InvoiceHelper with the SIMKEY device type. The result returns in onActivityResult, which
 * passes the result together with fpqqlsh from the request step, the payment order id and the
 * stored parameters to InvoiceAddUtil.SimKeyInvoiceRespone; both of its callbacks finish the
 * activity.
 */
package com.selmebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.FenraRio.SZPrinterCallback;
import com.miribex.invoice.InvoiceHelper;
import com.galsaVo.GlobalVars;
import com.pelnora.bossapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimkeyInvoiceActivity extends Activity {
    public static String TAG = "simkeyInvoiceActivity";
    /**
     * Serial number of the current request. simKeyRequestInvoice sets it, and onActivityResult
     * passes it along with the result.
     */
    private String fpqqlsh = "";
    private String payorderId="";
    private String paymoney="";
    private SZPrinterCallback afterInvoiceCallback;
    private JSONObject invoiceParam;
    public LoadingDialog dialog;

    @Override
    protected void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
      finish();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_simkeyinvoice);
        fetchParam(GlobalVars.sharedInstance().simkeyParam);
        simKeyRequestInvoice();


    }

    /**
     * paymoney is read first, so if it is missing the JSONException leaves paymoney empty and
     * invoiceParam null, and the request still goes out with an empty amount. A null argument
     * raises a NullPointerException that this catch does not handle.
     */
    public void fetchParam(JSONObject simkeyParam){
        try {
            paymoney=simkeyParam.getString("paymoney");
            payorderId=simkeyParam.getString("orderId");
            invoiceParam = simkeyParam;


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void simKeyRequestInvoice(){
        try {
            JSONObject invoiceParams = new JSONObject();
            JSONObject request = new JSONObject();
            JSONObject userInfo = new JSONObject();
            JSONObject invoice = new JSONObject();
            JSONArray amountList = new JSONArray();

            JSONObject listItem= new JSONObject();
            // One line item carries the full payment, so TotalAmount and the single Amount below
            // always hold the same value.
            listItem.put("Amount", paymoney);
            amountList.put(listItem);

            userInfo.put("Channel", "-1");
            userInfo.put("MachineId", "-1");
            userInfo.put("UserId", "-1");

            //开票请求流水号唯一
            String orderId = StringHelper.getOrderID();
            // The serial is kept in the field so that the result handler can pass the same value
            // on.
            fpqqlsh = orderId;
            invoice.put("DeviceType", "2");
            invoice.put("InvoiceSerialNumber", orderId);
            // Buyer fields are sent as empty strings rather than left out.
            invoice.put("PurchaserUnitName","");
            invoice.put("PurchaserUnitTaxID", "");
            invoice.put("PurchaserUnitAddress", "");
            invoice.put("PurchaserUnitPhone","");
            invoice.put("PurchaserUnitBankName", "");
            invoice.put("PurchaserUnitBankAccount", "");
            invoice.put("PurchaserUnitTelephone", "");
            invoice.put("PurchaserUnitEmail", "");
            invoice.put("TotalAmount", paymoney);
            invoice.put("InvoiceList", amountList);

            //把各个字节点添加到 真真正正的字节点request
            request.put("OperateCode", "00");
            request.put("UserInfo", userInfo);
            request.put("Invoice", invoice);
            // Resulting shape: Request holds OperateCode, UserInfo and Invoice, and Invoice holds
            // InvoiceList as a one-element array.
            invoiceParams.put("Request", request);
            // All helper settings are applied before invokeInvoice is called with the serialized
            // request.
            InvoiceHelper invoiceHelper = new InvoiceHelper(this);
            invoiceHelper.setDeviceType(InvoiceHelper.DEVICE_SIMKEY);
            invoiceHelper.setContentType(InvoiceHelper.CONTENT_JSON);
            invoiceHelper.setDataImmutable(false);
            invoiceHelper.setInvoiceDataChangeable(true);
            invoiceHelper.setInvoiceType("026");

            Log.d(TAG,invoiceParams.toString());

            invoiceHelper.invokeInvoice(invoiceParams.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new helper is used both to read the request code for the comparison and to parse the
        // returned data into a result string.
        InvoiceHelper invoiceHelper = new InvoiceHelper(this);
        String result = "";

        // A result other than RESULT_OK, or one with a different request code, is ignored, and the
        // activity stays open.
        if (resultCode == Activity.RESULT_OK) {
            Log.d("scanResult", data.getExtras().toString());

            if (requestCode == invoiceHelper.getRequestCode()) {
                result = invoiceHelper.onActivityResult(requestCode, resultCode, data);
                Log.d(TAG, "requestCode---" + requestCode);
                Log.d(TAG, "resultCode----" + resultCode);
                Log.d(TAG, "result-----" + result);
                Log.d(TAG, "fpqqlsh-----" + fpqqlsh);
                Log.d(TAG, "orderId-----" + payorderId);
                // The activity is captured for the callbacks, which finish the screen on success
                // and on failure alike.
                final Activity registeredActivity = this;
                InvoiceAddUtil.SimKeyInvoiceRespone(result, registeredActivity, fpqqlsh, payorderId, invoiceParam,
                        new InvoiceAddCallBack() {
                            @Override
                            public void onSuccess(JSONObject data) {
                                registeredActivity.finish();
                            }

                            @Override
                            public void onFailure(String failmsg) {
                                registeredActivity.finish();
                            }
                        });
            }
        }
    }
}
