// Stand-in for com.crv.invoice's bound invoice service (action com.miribex.invoice.service.InvoiceService;
// the app is not available here): printInvoice opens the AES appConfig/invoiceParams, issues the invoice
// on the vendor platform, prints it and tells the registered listener; printText prints a text.
// What it printed is kept in printed.
package com.crv.invoice;

import android.os.RemoteException;

import com.rn.asm.InvoiceInterface;
import com.rn.asm.InvoiceResultListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.invoice.InvoicePlatform;

public class InvoiceService extends InvoiceInterface.Stub {
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private InvoiceResultListener listener;

    @Override
    public void printInvoice(Map jsonMap) throws RemoteException {
        String result = InvoicePlatform.respond((String) jsonMap.get("appConfig"), (String) jsonMap.get("invoiceParams"),
                true, (String) jsonMap.get("invoiceType"), PosInvoiceApp.PACKAGE);
        try {
            JSONObject response = new JSONObject(result).getJSONObject("Response");
            if (response.has("InvoiceData")) {
                JSONObject data = response.getJSONObject("InvoiceData");
                printed.add("发票 " + data.getString("InvoiceCode") + "/" + data.getString("InvoiceNumber")
                        + " 价税合计 " + data.getString("TotalPriceTax") + " 税额 " + data.getString("TotalTaxAmount"));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            listener.onResult(result);
        }
    }

    @Override
    public void printText(String text) {
        printed.add(text);
    }

    @Override
    public void setResultListener(InvoiceResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeResultListener(InvoiceResultListener listener) {
        if (this.listener != null && listener != null && this.listener.asBinder() == listener.asBinder()) {
            this.listener = null;
        }
    }
}
