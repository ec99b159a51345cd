/*
 * Requests a red invoice for the invoice in GlobalVars' simkeyParam as soon as the activity is
 * created, then hands the reply to InvoiceAddUtil and closes. It generates a fresh fpqqlsh and
 * calls MobileInvoiceHelper.invokeRedInvoice with fpdm and fphm. The answer comes back in
 * onActivityResult, which builds orderParam from that same fpqqlsh and the original fpdm and fphm.
 * invoiceParam is the same object as simkeyParam, so keys InvoiceAddUtil adds to it are also
 * visible through GlobalVars.
 */
package com.selmebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.FenraRio.SZPrinterCallback;
import com.miribex.invoice.MobileInvoiceHelper;
import com.galsaVo.GlobalVars;
import com.pelnora.bossapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简科红冲
 */

public class RedSimkeyActivity extends Activity {
    /**
     * Request code passed to invokeRedInvoice; onActivityResult only logs requestCode and does not
     * compare it with this value.
     */
    public static final int  SIMKEY_REQUESTCODE = 222;
    public static String TAG ="RedSimkeyActivity";
    private JSONObject invoiceParam;
    private SZPrinterCallback  afterInvoiceCallback;
    public LoadingDialog dialog;
    /**
     * Kept in a field so onActivityResult sends the same fpqqlsh that the red request used.
     */
    private  String simkeyfpqqlsh = "";
    private  String paymoney = "";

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

        // invoiceParam must be set before redSimKeyRequestInvoice, which reads fpdm and fphm from
        // it.
        fetchParam(GlobalVars.sharedInstance().simkeyParam);
        redSimKeyRequestInvoice();

    }


    public void fetchParam(JSONObject simkeyParam) {
        invoiceParam = simkeyParam;
    }

    //红冲开票调用
    public void redSimKeyRequestInvoice() {
        // If fpdm or fphm is missing, the exception is only logged, no request is made and the
        // activity stays open on its layout.
        try {
            String fpdm = invoiceParam.getString("fpdm");
            String fphm = invoiceParam.getString("fphm");
            simkeyfpqqlsh = StringHelper.getOrderID();//生成请求流水号
            String fpqqlsh = simkeyfpqqlsh;

            Log.d(TAG,"invoiceCode"+fpdm);
            Log.d(TAG,"invoiceNumber"+fphm);
            Log.d(TAG,"fpqqlsh"+fpqqlsh);
            // 准备要传递的参数
            MobileInvoiceHelper mobileInvoiceHelper = new MobileInvoiceHelper(this);

            mobileInvoiceHelper.invokeRedInvoice("dzf", fpdm, fphm, fpqqlsh, "026", SIMKEY_REQUESTCODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            MobileInvoiceHelper mobileInvoice = new MobileInvoiceHelper(this);
            String result = mobileInvoice.onActivityResult(resultCode, data);
            Log.d(TAG,""+requestCode);
            Log.d(TAG,""+resultCode);
            Log.d(TAG,""+data);
            // A null result shows a toast, but the activity is not finished.
            if (result == null) {
                Toast.makeText(getApplicationContext(), "result null", Toast.LENGTH_LONG).show();
            } else {
                Log.d(TAG,""+result);
                //传递发票服务器所需要的数据
                JSONObject orderParam = new JSONObject();
                orderParam.put("fpqqlsh", simkeyfpqqlsh);
                // The orderId key in invoiceParam is renamed to orderID, the key
                // SimKeyRedInvoiceRespone reads, and fpdm and fphm are passed on as yfpdm and
                // yfphm.
                if(invoiceParam.has("orderId")) {
                    orderParam.put("orderID", invoiceParam.getString("orderId"));
                }
                orderParam.put("yfpdm", invoiceParam.getString("fpdm"));
                orderParam.put("yfphm", invoiceParam.getString("fphm"));
                // The activity finishes on either outcome, an unparsable reply included.
                InvoiceAddUtil.SimKeyRedInvoiceRespone(result, this,orderParam,invoiceParam,new InvoiceAddCallBack() {
                    @Override
                    public void onSuccess(final JSONObject orderResult) {
                        finish();
                    }
                    @Override
                    public void onFailure(final String errorMsg) {
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            // A missing fpdm or fphm here is only logged, and the activity stays open.
            e.printStackTrace();
        }
    }
}
