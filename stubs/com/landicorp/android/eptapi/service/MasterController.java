// Stand-in for the LANDI SDK's master controller, the client's link to the terminal service (the SDK
// and the service are not served by any registry). Here it is also the service side: it hands each
// request to the device registered under the request's device id (16711683: the EMV device stand-in,
// EmvDevice) and delivers that device's events to the listeners installed for the event's package.
// Nothing in the SDK part sets its context or default app name: start(Context) does.
package com.landicorp.android.eptapi.service;

import android.content.Context;
import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterController {
    /** The device id EMVKernel sends its requests to. */
    public static final int DEVICE_EMV = 16711683;

    private static final MasterController INSTANCE = new MasterController();

    private final Map<String, List<RemoteListener>> listeners = new HashMap<String, List<RemoteListener>>();
    private volatile Context context;
    private volatile String appName;
    private volatile EmvDevice emvDevice;

    public static MasterController getInstance() {
        return INSTANCE;
    }

    /**
     * Logs in to the terminal service as the app of this context: it becomes the default app name,
     * and the service starts afresh (a new EMV device with nothing loaded, no listeners).
     */
    public void start(Context context) {
        synchronized (listeners) {
            listeners.clear();
        }
        if (emvDevice != null) {
            emvDevice.shutdown();
        }
        emvDevice = new EmvDevice(this);
        this.appName = context.getPackageName();
        this.context = context;
    }

    /** The EMV device stand-in, to put a card in its reader and to see what was loaded. */
    public EmvDevice getEmvDevice() {
        return emvDevice;
    }

    public String getDefaultAppName() {
        return appName;
    }

    public Context getMasterControlContext() {
        return context;
    }

    public void installListener(String packageName, RemoteListener listener) {
        synchronized (listeners) {
            List<RemoteListener> list = listeners.get(packageName);
            if (list == null) {
                list = new ArrayList<RemoteListener>();
                listeners.put(packageName, list);
            }
            list.add(listener);
        }
    }

    /** Removes the last installed listener of this package for the event id. */
    public void uninstallListener(String packageName, int eventId) {
        synchronized (listeners) {
            List<RemoteListener> list = listeners.get(packageName);
            for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                if (list.get(i).getEventId() == eventId) {
                    list.remove(i);
                    return;
                }
            }
        }
    }

    /** Removes every listener of this package for the event id. */
    public void uninstallListeners(String packageName, int eventId) {
        synchronized (listeners) {
            List<RemoteListener> list = listeners.get(packageName);
            for (int i = list == null ? -1 : list.size() - 1; i >= 0; i--) {
                if (list.get(i).getEventId() == eventId) {
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Carries one request to a device, as a binder call would: the device reads data from its
     * start and the caller reads the reply from its start.
     */
    public void request(String packageName, int deviceId, Parcel data, Parcel reply) throws RequestException {
        EmvDevice device = emvDevice;
        if (context == null || device == null) {
            throw new RequestException("terminal service not started");
        }
        if (deviceId != DEVICE_EMV) {
            throw new RequestException("no device " + deviceId);
        }
        data.setDataPosition(0);
        device.handle(packageName, data, reply);
        reply.setDataPosition(0);
    }

    /** Hands an event to each listener the package installed for the event id. */
    void deliver(String packageName, int eventId, byte[] event) {
        List<RemoteListener> targets = new ArrayList<RemoteListener>();
        synchronized (listeners) {
            List<RemoteListener> list = listeners.get(packageName);
            if (list != null) {
                for (RemoteListener listener : list) {
                    if (listener.getEventId() == eventId) {
                        targets.add(listener);
                    }
                }
            }
        }
        for (RemoteListener listener : targets) {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.unmarshall(event, 0, event.length);
                parcel.setDataPosition(0);
                listener.dispatch(parcel);
            } finally {
                parcel.recycle();
            }
        }
    }
}
