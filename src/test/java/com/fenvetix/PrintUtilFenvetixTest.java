package com.fenvetix;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.deviceInterface.ManufacturerBrand;
import com.pelnora.bossapp.run.PrinterHost;
import com.velrorio.cloudpos.mdx.aidl.DeviceServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import standin.PrintJournal;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintUtilFenvetixTest {
    /** PrintSrv's Fenvetix branch: taken when the device service resolves; the slip comes from it after binding. */
    @Test
    public void printsCodeInvoiceThroughTheDeviceService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(ManufacturerBrand.isFenvetixEnv(app));
        PrinterHost.install(app, PrinterHost.FENVETIX, PrintUtilFenvetix.LKL_SERVICE_ACTION, new DeviceServiceStandIn());
        assertTrue(ManufacturerBrand.isFenvetixEnv(app));
        PrintJournal.clear();

        new PrintUtilFenvetix(app).printCodeInvoice(PrinterHost.codeInvoice(true));

        List<String> printed = PrinterHost.awaitPrinted("image");
        assertThat(printed, hasItem("Fenvetix: text CENTER 8 |商户名称：测试商店|"));
        assertThat(printed, hasItem("Fenvetix: text LEFT 8 |咖啡       2       10.00   20.00|"));
        assertThat(printed, hasItem("Fenvetix: text LEFT 8 |本次开票金额 ￥20.00|"));
        assertThat(printed, hasItem("Fenvetix: image at 30 300x300 of 280x280 qr \"" + PrinterHost.CODE_URL + "\""));
    }
}
