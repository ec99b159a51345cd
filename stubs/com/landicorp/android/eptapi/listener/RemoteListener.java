// Stand-in for the LANDI SDK's listener of terminal service events (the SDK is not served by any registry).
package com.landicorp.android.eptapi.listener;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

/**
 * Receives the events the terminal service sends for one event id. Events are handed to
 * onListened on the main thread, or on the delivering (IPC) thread after setRunOnIPCThread().
 */
public abstract class RemoteListener {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private boolean runOnIPCThread;

    protected void setRunOnIPCThread() {
        runOnIPCThread = true;
    }

    protected void runOnUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    protected abstract void onListened(Parcel eventData);

    /** The service went down. */
    public void onCrash() {
    }

    public abstract int getEventId();

    /** Called by the master controller with an event positioned at its start. */
    public final void dispatch(Parcel eventData) {
        if (runOnIPCThread) {
            onListened(eventData);
            return;
        }
        final byte[] bytes = eventData.marshall();
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Parcel copy = Parcel.obtain();
                copy.unmarshall(bytes, 0, bytes.length);
                copy.setDataPosition(0);
                onListened(copy);
                copy.recycle();
            }
        });
    }
}
