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
        return reply.has("Result") ? reply.getJSONObject("Result") : reply.getJSONObject("Response");
    }

    private JSONObject ok(JSONObject result) throws Exception {
        assertEquals(result.toString(), "200", result.getString("ReturnCode"));
        return result;
    }

    @Test
    public void everyOperationIsAnswered() throws Exception {
        helper.invokeLogin("dzf", M, MobilePosInvoiceApp.FIRST_PASSWORD);
        ok(answered());
        MobilePosInvoiceApp.form = new JSONObject("{\"PurchaserUnitName\":\"买方\",\"InvoiceList\":[{\"CommodityName\":\"住宿服务\",\"Amount\":\"212.00\"}]}");
        helper.invokeInvoice("dzf", MobileInvoiceHelper.INVOICE_TYPE_ELECTRONIC);
        JSONObject info = ok(answered()).getJSONObject("Invoice");
        assertEquals("12.00", info.getJSONObject("CommodityInfo").getString("TotalTaxAmount"));
        String code = info.getJSONObject("InvoiceInfo").getString("InvoiceCode");
        String number = info.getJSONObject("InvoiceInfo").getString("InvoiceNumber");
        helper.invokeCopyInvoice("dzf", M);
        assertEquals(number, ok(answered()).getJSONObject("Invoice").getJSONObject("InvoiceInfo").getString("InvoiceNumber"));
        helper.invokeRedInvoice("dzf", code, number, "S2", "026", 7);
        JSONObject red = ok(answered()).getJSONObject("Invoice");
        assertEquals("-212.00", red.getJSONObject("CommodityInfo").getString("TotalPriceTax"));
        assertEquals("买方", red.getJSONObject("PurchaserUnitInfo").getString("PurchaserUnitName"));
        helper.invokeInvalidInvoice("dzf");
        assertEquals("作废成功", ok(answered()).getString("ReturnMessages"));
        helper.invokeQueryInvoice("dzf");
        assertEquals("已红冲", ok(answered()).getJSONArray("InvoiceList").getJSONObject(0).getString("Status"));
        helper.invokeReceiveInvoice("dzf");
        assertEquals(50, ok(answered()).getInt("Received"));
        helper.invokeNetworkSetting("dzf");
        ok(answered());
        helper.invokeStatusCheck("dzf");
        assertEquals(true, ok(answered()).getBoolean("LoggedIn"));
        helper.invokeCompanyInformation("dzf");
        ok(answered());
        helper.invokeModifyPassword("dzf", M, MobilePosInvoiceApp.FIRST_PASSWORD, "12345678");
        ok(answered());
        helper.invokeExit("dzf", M);
        ok(answered());
    }

    @Test
    public void refusalsAndABackedOutScreenComeBackAsErrors() throws Exception {
        helper.invokeLogin("dzf", M, "wrong");
        assertEquals("4003", answered().getString("ReturnCode"));
        helper.invokeRedInvoice("dzf", "044031900111", "99999999", "S3", "026", 7);
        assertEquals("4001", answered().getString("ReturnCode"));
        helper.invokeInvoice("dzf", MobileInvoiceHelper.INVOICE_TYPE_ELECTRONIC);
        assertEquals("-1", answered().getString("ResultCode"));
    }
}
