// Stand-in for the WangPos terminal SDK's entry point (vendor SDK, not served by any registry): opens the
// printers (stand-ins that print into the print journal), connects to the terminal's system service
// (IWeiposService) for its sub-services, and hands out the camera (PhotographImp).
package cn.zenvavan.pos.sdk.impl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import cn.zenvavan.pos.sdk.LatticePrinter;
import cn.zenvavan.pos.sdk.Photograph;
import cn.zenvavan.pos.sdk.Printer;
import cn.zenvavan.service.IWeiposService;

import java.util.Locale;

public class WeiposImpl {
    static final String TAG = "WeiposImpl";
    /** The action and package the terminal's system service is bound under. */
    public static final String SERVICE_ACTION = "cn.zenvavan.service.IWeiposService";
    public static final String SERVICE_PACKAGE = "cn.zenvavan.service";
    private static final WeiposImpl INSTANCE = new WeiposImpl();
    private Context context;
    private OnInitListener listener;
    private volatile IWeiposService service;

    /** Hears whether init reached the terminal's system service, and any later init error. */
    public interface OnInitListener {
        void onInitOk();

        void onError(String message);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IWeiposService.Stub.asInterface(binder);
            if (service == null) {
                sendInitErr("No system service on this terminal");
            } else if (listener != null) {
                listener.onInitOk();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static WeiposImpl as() {
        return INSTANCE;
    }

    /** Binds the terminal's system service; {@code listener} hears when it is ready or why not. */
    public void init(Context context, OnInitListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (!this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            sendInitErr("Can not bind the system service");
        }
    }

    /** The camera. It reaches its service once init has connected; until then its calls do nothing. */
    public Photograph openPhotograph() {
        return new PhotographImp();
    }

    public Printer openPrinter() {
        return new Printer();
    }

    public LatticePrinter openLatticePrinter() {
        return new LatticePrinter();
    }

    /** True when the system service is connected and alive; otherwise reports an init error. */
    boolean checkWeiposService() {
        IWeiposService s = service;
        if (s != null && s.asBinder().isBinderAlive()) {
            return true;
        }
        sendInitErr(isZh(context) ? "系统服务未连接！" : "The system service is not connected!");
        return false;
    }

    IWeiposService getWeiposService() {
        return service;
    }

    Context getContext() {
        return context;
    }

    static boolean isZh(Context context) {
        Locale locale = context != null ? context.getResources().getConfiguration().getLocales().get(0) : Locale.getDefault();
        return "zh".equals(locale.getLanguage());
    }

    void sendInitErr(String message) {
        Log.e(TAG, message);
        if (listener != null) {
            listener.onError(message);
        }
    }

    void logCanNotFoundSubService(String name) {
        Log.w(TAG, "Can not find the sub-service of " + name);
    }
}
