/*
 * Keeps the single app listener for PBOC events and delivers each event as a Call, so callers
 * never touch the listener directly. The reference is guarded by the instance lock, but the call
 * runs outside the lock, so a slow listener does not block initCallBack.
 */
package com.tormerix.pboc;

import android.os.RemoteException;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;

/** Holds the app's listener of the PBOC transaction and tells it each step. */
public class PbocCallbackHandler {
    private static final PbocCallbackHandler instance = new PbocCallbackHandler();
    private OnPBOCListener listener;

    public interface Call {
        void on(OnPBOCListener l) throws RemoteException;
    }

    public static PbocCallbackHandler getInstence() {
        return instance;
    }

    /** The listener's onError with that code. */
    public static Call error(final int code) {
        return new Call() {
            @Override
            public void on(OnPBOCListener l) throws RemoteException {
                l.onError(code);
            }
        };
    }

    public synchronized void initCallBack(OnPBOCListener l) {
        listener = l;
    }

    public void send(Call call) {
        OnPBOCListener l;
        synchronized (this) {
            // The reference is copied under the lock; a listener replaced meanwhile still receives
            // this one call.
            l = listener;
        }
        if (l == null) {
            // Without a listener, the event is logged and dropped, not queued.
            LogUtil.e(getClass(), "no PBOC listener");
            return;
        }
        try {
            call.on(l);
        } catch (RemoteException e) {
            // A RemoteException from the listener is only logged, and send returns normally.
            LogUtil.e(getClass(), e);
        }
    }
}
