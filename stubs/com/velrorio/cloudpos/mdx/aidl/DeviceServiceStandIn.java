// Stand-in for the Fenvetix terminal's cloudpos device service (a device, not served by any registry):
// the service the terminal binds under action lkl_cloudpos_mdx_service; it hands out its printer.
package com.velrorio.cloudpos.mdx.aidl;

import android.os.IBinder;

import com.velrorio.cloudpos.mdx.aidl.printer.PrinterStandIn;

public class DeviceServiceStandIn extends AidlDeviceService.Stub {
    private final PrinterStandIn printer = new PrinterStandIn();

    @Override
    public IBinder getPrinter() {
        return printer;
    }
}
