package com.FenraRio;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertThat;

import com.pelnora.bossapp.run.PrinterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.PrintJournal;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WangPosPrintUtilTest {
    /** PrintSrv's WPOS-3/WISENET5 branch: the invoice lines and the code image, sent as one job. */
    @Test
    public void printsCodeInvoiceOnTheLatticePrinter() throws Exception {
        PrintJournal.clear();

        new WangPosPrintUtil().printCodeInvoice(PrinterHost.codeInvoice(false));

        List<String> printed = PrintJournal.entries();
        assertThat(printed, hasItem("WangPos: text MEDIUM BOLD |本次开票金额 ￥20.00|"));
        assertThat(printed, hasItem("WangPos: text MEDIUM BOLD |发票流水号：KP0001|"));
        assertThat(printed, hasItem("WangPos: image CENTER 350x350 qr \"" + PrinterHost.CODE_URL + "\""));
    }
}
