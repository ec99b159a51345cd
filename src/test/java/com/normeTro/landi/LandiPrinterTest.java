package com.normeTro.landi;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;

import com.landicorp.android.eptapi.DeviceService;
import com.pelnora.bossapp.run.PrinterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.PrintJournal;

@RunWith(RobolectricTestRunner.class)
public class LandiPrinterTest {
    /** PrintSrv's LANDI branch: the steps print the shop, padded item columns and the QR code, then log out. */
    @Test
    public void printsCodeInvoiceInSteps() throws Exception {
        PrintJournal.clear();

        new LandiPrinter(RuntimeEnvironment.getApplication()).printCodeInvoice(PrinterHost.codeInvoice(false));

        List<String> printed = PrinterHost.awaitPrinted("qr");
        String normal = "LANDI: text LEFT hz DOT24x24 SC1x1 asc DOT24x12 SC1x1 |";
        assertThat(printed, hasItem("LANDI: text CENTER hz DOT24x24 SC2x2 asc DOT24x12 SC2x2 |测试商店|"));
        // columns of 130, 90, 80, 96 dots: a Chinese character takes 24, any other 12
        assertThat(printed, hasItem(normal + "商品名称  单价   数量  总价    |"));
        assertThat(printed, hasItem(normal + "咖啡      10.00  2     20.00   |"));
        assertThat(printed, hasItem("LANDI: qr CENTER 300 level 2 \"" + PrinterHost.CODE_URL + "\""));
        assertFalse(DeviceService.isLoggedIn());
    }
}
