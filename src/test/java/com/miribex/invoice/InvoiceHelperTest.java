package com.miribex.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.pelnora.bossapp.run.InvoiceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvoiceHelperTest {
    /** Two lines: 2 x 10.00 of drinks (13%) and 50.00 of the default service (6%). */
    static final String REQUEST = "{\"Request\":{\"OperateCode\":\"00\",\"Invoice\":{\"InvoiceSerialNumber\":\"S1\",\"TotalAmount\":\"70.00\","
            + "\"InvoiceList\":[{\"CommodityName\":\"饮料\",\"CommodityQuantity\":\"2\",\"UnitPrice\":\"10.00\"},{\"Amount\":\"50.00\"}]}}}";

    /**
     * The intent the helper started, kept so a test can check the extras it carried.
     */
    private Intent sent;

    /**
     * The apps are joined before the helper is built, so they are in place before the helper sends
     * anything.
     */
    private String invoice(String request, String... apps) throws Exception {
        InvoiceHost.join(RuntimeEnvironment.getApplication(), apps);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InvoiceHelper helper = new InvoiceHelper(activity);
        helper.invokeInvoice(request);
        sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Instrumentation.ActivityResult result = InvoiceHost.answer(activity, sent);
        // A result under any other request code, here the helper's own plus 2, is rejected with
        // null.
        assertNull(helper.onActivityResult(helper.getRequestCode() + 2, result.getResultCode(), result.getResultData()));
        return helper.onActivityResult(result.getResultCode(), result.getResultData());
    }

    @Test
    public void theMobileAppGetsPlainParamsAndRefusalsComeBackAsTheyAre() throws Exception {
        // The lines still sum to 70.00 (2 x 10.00 + 50.00) while the stated total becomes 69.00,
        // and the app's refusal code comes back unchanged in the Response.
        JSONObject response = new JSONObject(invoice(REQUEST.replace("70.00", "69.00"), "com.miribex.mobileposinvoice"))
                .getJSONObject("Response");
        assertEquals("3002", response.getString("ResultCode"));
        // The mobile app receives the request string unchanged in the invoiceParams extra.
        assertEquals(REQUEST.replace("70.00", "69.00"), sent.getStringExtra("invoiceParams"));
    }

    @Test
    public void aCustomRequestCodeGetsItsResult() throws Exception {
        InvoiceHost.join(RuntimeEnvironment.getApplication(), "com.miribex.mobileposinvoice");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InvoiceHelper helper = new InvoiceHelper(activity);
        // With a request code of its own, the caller passes that same code, 7, to
        // onActivityResult.
        helper.invokeInvoice(REQUEST, 7);
        Instrumentation.ActivityResult result = InvoiceHost.answer(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
        assertEquals("0000", new JSONObject(helper.onActivityResult(7, result.getResultCode(), result.getResultData()))
                .getJSONObject("Response").getString("ResultCode"));
    }
}
