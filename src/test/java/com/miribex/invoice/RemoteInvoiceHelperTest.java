/*
 * Tests RemoteInvoiceHelper, which sends the request to an invoice app's service and returns the
 * answer in a broadcast. send() joins one app through InvoiceHost and may make its service
 * unbindable. It registers a receiver that parses each broadcast through getResult, sends the
 * request one or more times, then advances the main looper by 11 seconds. In that time the
 * helper's 10-second timeout can fire, so every answer, a timeout included, is collected in
 * arrival order.
 */
package com.miribex.invoice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelnora.bossapp.run.InvoiceHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteInvoiceHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service InvoiceHost.join returns, kept so a test can count what it printed.
     */
    private com.crv.invoice.InvoiceService crv;

    /** The Response objects broadcast within 11 s (the helper waits 10) of sending the request to the app's service. */
    private List<JSONObject> send(String pkg, boolean bindable) throws Exception {
        return send(pkg, bindable, 1);
    }

    /** As above, sending the request {@code times} times in a row. */
    private List<JSONObject> send(String pkg, boolean bindable, int times) throws Exception {
        crv = InvoiceHost.join(app, pkg);
        if (!bindable) {
            // Binding for the mobile service action now fails, so the helper never connects.
            shadowOf(app).declareActionUnbindable(InvoiceHost.MOBILE_SERVICE);
        }
        RemoteInvoiceHelper helper = new RemoteInvoiceHelper(app);
        List<JSONObject> results = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    results.add(new JSONObject(helper.getResult(intent)).getJSONObject("Response"));
                } catch (Exception e) {
                    // Rethrown so a broadcast that getResult cannot turn into JSON with a Response
                    // fails the test.
                    throw new IllegalStateException(e);
                }
            }
        }, new IntentFilter(RemoteInvoiceHelper.ACTION_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
        for (int i = 0; i < times; i++) {
            helper.sendMsg(InvoiceHelperTest.REQUEST);
        }
        // Advances Robolectric's clock by 11 seconds, running posted and delayed tasks, which
        // covers the helper's 10-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return results;
    }

    @Test
    public void sendMsgGoesToTheCrvService() throws Exception {
        List<JSONObject> results = send("com.crv.invoice", true);
        assertEquals(1, results.size());
        // The total matches the request's TotalAmount of 70.00.
        assertEquals("70.00", results.get(0).getJSONObject("InvoiceData").getString("TotalPriceTax"));
        assertEquals(1, crv.printed.size());
    }

    @Test
    public void sendMsgGoesToTheMobileService() throws Exception {
        List<JSONObject> results = send("com.miribex.mobileposinvoice", true);
        assertEquals(1, results.size());
        // 5.13 = 2.30 + 2.83, the tax inside 20.00 at 13% and inside 50.00 at 6%, each rounded to
        // the cent.
        assertEquals("5.13", results.get(0).getJSONObject("InvoiceData").getString("TotalTaxAmount"));
    }

    @Test
    public void anUnboundServiceTimesOutAfterTenSeconds() throws Exception {
        List<JSONObject> results = send("com.miribex.mobileposinvoice", false);
        assertEquals(1, results.size());
        // With no connection, the single answer is the timeout's ResultCode 6001.
        assertEquals("6001", results.get(0).getString("ResultCode"));
    }

    @Test
    public void aRequestSentWhileTheServiceIsNotConnectedIsAnswered() throws Exception {
        List<JSONObject> results = send("com.miribex.mobileposinvoice", false, 2);
        assertEquals(2, results.size());
        // Results are in broadcast order: the immediate 7001 arrives first, and the 6001 comes
        // only at the timeout.
        assertEquals("7001", results.get(0).getString("ResultCode"));
        assertEquals("6001", results.get(1).getString("ResultCode"));
    }
}
