// Stand-in for the POS invoice app com.crv.invoice (another vendor's app, not available here): its
// invoicing screen, started with com.miribex.invoice.action.POS_INVOKE, opens the AES appConfig and
// invoiceParams with the app's shared secret, issues the invoice on the vendor platform and answers
// the activity result with "invoiceResult".
package com.crv.invoice;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import standin.invoice.InvoicePlatform;

public class PosInvoiceApp {
    public static final String PACKAGE = "com.crv.invoice";
    public static final String[] ACTIONS = {"com.miribex.invoice.action.POS_INVOKE"};

    /** The screen's result for the Intent it was started with. */
    public static Instrumentation.ActivityResult answer(Intent request) {
        String result = InvoicePlatform.respond(request.getStringExtra("appConfig"), request.getStringExtra("invoiceParams"),
                true, request.getStringExtra("invoiceType"), PACKAGE);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("invoiceResult", result));
    }
}
