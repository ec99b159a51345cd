// Stand-in for com.miribex.mobileposinvoice's bound invoice service (action
// com.miribex.mobileposinvoice.service.InvoiceService; the app is not available here): submitInvoice
// takes the plain invoice request, issues it on the vendor platform and tells the registered callback.
package com.miribex.mobileposinvoice;

import android.os.RemoteException;

import com.miribex.invoiceservice.IInvoiceInterface;
import com.miribex.invoiceservice.IInvoiceServiceCallback;

import standin.invoice.InvoicePlatform;

public class InvoiceService extends IInvoiceInterface.Stub {
    private IInvoiceServiceCallback callback;

    @Override
    public void submitInvoice(String data) throws RemoteException {
        String result = InvoicePlatform.respond(null, data, false, "026", MobilePosInvoiceApp.PACKAGE);
        if (callback != null) {
            callback.notifyResult(result);
        }
    }

    @Override
    public void registerCallback(IInvoiceServiceCallback callback) {
        this.callback = callback;
    }
}
