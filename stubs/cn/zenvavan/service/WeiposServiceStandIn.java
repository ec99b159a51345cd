// Stand-in for the WangPos terminal's system service (a device, not served by any registry): holds the
// terminal's sub-services by name and hands them out.
package cn.zenvavan.service;

import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeiposServiceStandIn extends IWeiposService.Stub {
    private final Map<String, IBinder> services = new ConcurrentHashMap<>();

    /** Fits the terminal with a sub-service, e.g. the camera under "service_photograph". */
    public WeiposServiceStandIn with(String name, IBinder service) {
        services.put(name, service);
        return this;
    }

    @Override
    public IBinder getService(String name) {
        return services.get(name);
    }
}
