package com.vellaLin;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.pelnora.bossapp.run.PrinterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.PrintJournal;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WoyouPrinterTest {
    /** PrintSrv's Woyou branch: once the printer service is bound, the slip prints on a pool thread. */
    @Test
    public void printsCodeInvoiceThroughThePrinterService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrinterHost.terminal(app);
        WoyouPrinter.getInstance().initPrinter(app);
        shadowOf(Looper.getMainLooper()).idle();
        PrintJournal.clear();

        WoyouPrinter.getInstance().printCodeInvoice(PrinterHost.codeInvoice(false));

        List<String> printed = PrinterHost.awaitPrinted("feed");
        String columns = "| widths [15, 5, 5, 5] aligns [0, 0, 2, 2]";
        assertThat(printed, hasItem("Woyou: text LEFT 24 |商户名称：测试商店|"));
        assertThat(printed, hasItem("Woyou: columns |咖啡|2|10.00|20.00" + columns));
        // an item whose amount is not above zero prints without prices
        assertThat(printed, hasItem("Woyou: columns |赠品|1||" + columns));
        assertThat(printed, hasItem("Woyou: image CENTER 350x350 qr \"" + PrinterHost.CODE_URL + "\""));
        assertThat(printed, hasItem("Woyou: feed 5"));
    }
}
