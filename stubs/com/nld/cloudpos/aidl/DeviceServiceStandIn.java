// Stand-in for the N910 terminal's device service (a device, not served by any registry): the service
// the terminal binds under action nld_cloudpos_device_service; it hands out its printer.
package com.nld.cloudpos.aidl;

import android.os.IBinder;

import com.nld.cloudpos.aidl.printer.PrinterStandIn;

public class DeviceServiceStandIn extends AidlDeviceService.Stub {
    private final PrinterStandIn printer = new PrinterStandIn();

    @Override
    public IBinder getPrinter() {
        return printer;
    }
}
