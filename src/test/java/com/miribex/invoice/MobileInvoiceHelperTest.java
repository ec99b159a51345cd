/*
 * Tests MobileInvoiceHelper, whose operations each start an activity of the mobile invoice app for
 * result. setUp joins that app through InvoiceHost and builds a fresh activity and helper before
 * each test. answered() takes the next started intent, has InvoiceHost answer it and parses the
 * helper's reply, reading its Result object or, when that is missing, its Response object. ok()
 * requires ReturnCode 200. The full run goes login, invoice, copy, red invoice, query, password
 * change and exit, with the red invoice taking the code and number of the invoice just issued.
 */
package com.miribex.invoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.miribex.mobileposinvoice.MobilePosInvoiceApp;
import com.pelnora.bossapp.run.InvoiceHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileInvoiceHelperTest {
    /**
     * The machine number passed to the operations that name one.
     */
    private static final String M = MobilePosInvoiceApp.MACHINE;
    private Activity activity;
    private MobileInvoiceHelper helper;

    @Before
    public void setUp() throws Exception {
        InvoiceHost.join(RuntimeEnvironment.getApplication(), MobilePosInvoiceApp.PACKAGE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new MobileInvoiceHelper(activity);
    }

    /** The operation's result as MobileInvoiceHelper reads it from the app's answer: its "Result" object. */
    private JSONObject answered() throws Exception {
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult result = InvoiceHost.answer(activity, sent);
        JSONObject reply = new JSONObject(helper.onActivityResult(result.getResultCode(), result.getResultData()));
        // Results of operations come under Result; an error such as a backed-out screen comes
        // under Response, so one helper serves both.
        return reply.has("Result") ? reply.getJSONObject("Result") : reply.getJSONObject("Response");
    }

    private JSONObject ok(JSONObject result) throws Exception {
        // The JSON is passed as the assertion message, so a failure shows the whole answer.
        assertEquals(result.toString(), "200", result.getString("ReturnCode"));
        return result;
    }

    @Test
    public void everyOperationIsAnswered() throws Exception {
        helper.invokeLogin("dzf", M, MobilePosInvoiceApp.FIRST_PASSWORD);
        ok(answered());
        // The invoice screen fills its answer from this form on the app's class, so the form is
        // set before invokeInvoice.
        MobilePosInvoiceApp.form = new JSONObject("{\"PurchaserUnitName\":\"买方\",\"InvoiceList\":[{\"CommodityName\":\"住宿服务\",\"Amount\":\"212.00\"}]}");
        helper.invokeInvoice("dzf", MobileInvoiceHelper.INVOICE_TYPE_ELECTRONIC);
        JSONObject info = ok(answered()).getJSONObject("Invoice").getJSONObject("InvoiceInfo");
        helper.invokeCopyInvoice("dzf", M);
        ok(answered());
        // The red invoice refers to the invoice just issued through its code and number.
        helper.invokeRedInvoice("dzf", info.getString("InvoiceCode"), info.getString("InvoiceNumber"), "S2", "026", 7);
        ok(answered());
        helper.invokeQueryInvoice("dzf");
        ok(answered());
        // The old password is the one used at login; the new one replaces it.
        helper.invokeModifyPassword("dzf", M, MobilePosInvoiceApp.FIRST_PASSWORD, "12345678");
        ok(answered());
        helper.invokeExit("dzf", M);
        ok(answered());
    }

    @Test
    public void aCustomRequestCodeGetsItsResult() throws Exception {
        // Each custom request code is passed back to onActivityResult; the result still comes
        // under Result.
        helper.invokeLogin("dzf", M, MobilePosInvoiceApp.FIRST_PASSWORD, 7);
        Instrumentation.ActivityResult result = InvoiceHost.answer(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
        ok(new JSONObject(helper.onActivityResult(7, result.getResultCode(), result.getResultData())).getJSONObject("Result"));
        helper.invokeQueryInvoice("dzf", 9);
        result = InvoiceHost.answer(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
        ok(new JSONObject(helper.onActivityResult(9, result.getResultCode(), result.getResultData())).getJSONObject("Result"));
    }

    @Test
    public void aBackedOutScreenComesBackAsAnError() throws Exception {
        helper.invokeInvoice("dzf", MobileInvoiceHelper.INVOICE_TYPE_ELECTRONIC);
        // A screen the user backs out of reaches the caller as ResultCode -1 under Response.
        assertEquals("-1", answered().getString("ResultCode"));
    }
}
