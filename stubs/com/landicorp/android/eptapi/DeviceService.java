// Stand-in for the LANDI terminal SDK's device service session (the SDK is not served by any registry):
// an application logs in before using a device such as the printer and logs out when done.
package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;

public final class DeviceService {
    private static String session;

    private DeviceService() {
    }

    /** Opens the session for this application's package; a second login before logout is refused. */
    public static synchronized void login(Context context)
            throws RequestException, ServiceOccupiedException, ReloginException, UnsupportMultiProcess {
        if (context == null) {
            throw new RequestException("no context");
        }
        if (session != null) {
            throw new ReloginException("already logged in as " + session);
        }
        session = context.getPackageName();
    }

    public static synchronized void logout() {
        session = null;
    }

    public static synchronized boolean isLoggedIn() {
        return session != null;
    }
}
