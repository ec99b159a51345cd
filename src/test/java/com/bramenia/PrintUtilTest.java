package com.bramenia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.pelnora.bossapp.MainActivity;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinter;
import com.tormerix.services.ServiceManagerTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.PrintJournal;

/** On a tormerix terminal the app's start readies the SDK, and the invoice code prints through its printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintUtilTest {
    private PrintUtil util;
    private JSONObject invoice;

    @Before
    public void setUp() throws Exception {
        ServiceManagerTest.fresh();
        ShadowBuild.setManufacturer("tormerix");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        util = new PrintUtil(main);
        invoice = new JSONObject().put("totalPrice", "12.50").put("kpjzsj", "2025-12-31").put("kpqqlsh", "LSH001")
                .put("Code", new Bitmap[]{Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888)});
        PrintJournal.clear();
    }

    @After
    public void tearDown() {
        PosPrinter.hasPaper = true;
    }

    @Test
    public void printsTheInvoiceCodeSlip() throws Exception {
        util.printCodeInvoice(invoice);
        shadowOf(Looper.getMainLooper()).idle();
        String f = "tormerix: text left 24 simsun.ttc spacing 4 |";
        assertEquals(List.of("tormerix: image center 350x350", f + "电子发票|", f + "请扫描以上二维码|", f + "开票截止日期：2025-12-31|",
                f + "本次开票金额 ￥12.50|", f + "开票流水号：LSH001|", "tormerix: feed 2"), PrintJournal.entries());
    }

    @Test
    public void outOfPaperToastsAndBeeps() throws Exception {
        PosPrinter.hasPaper = false;
        util.printCodeInvoice(invoice);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrintJournal.entries().isEmpty());
        assertEquals("out of paper", ShadowToast.getTextOfLatestToast());
        List<String> beeps = PosAccessoryManager.getDefault().journal;
        assertEquals("beep on 500ms 100Hz", beeps.get(beeps.size() - 1));
    }
}
