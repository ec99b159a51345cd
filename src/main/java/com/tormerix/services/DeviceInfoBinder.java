/*
 * Answers WebView JavaScript queries about the terminal. Serial-style strings and the processor
 * clock come from PosAccessoryManager, manufacturer and model come from Build, and the app version
 * comes from PackageManager. The capability checks return fixed answers. Each accessory call
 * fetches PosAccessoryManager.getDefault() when it runs, and the stored Context is used only for
 * the package lookup.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class DeviceInfoBinder {
	private Context mContext;

	public DeviceInfoBinder(Context context) {
		mContext = context;
	}

    @JavascriptInterface
    @SuppressLint("NewApi")
	public String getSN() throws RemoteException {
    	// getVersion(7) is queried once for the log line and again for the returned value.
    	LogUtil.i(getClass(), "getSN :"+PosAccessoryManager.getDefault().getVersion(7));
    	return PosAccessoryManager.getDefault().getVersion(7);
    }

    @JavascriptInterface
    public String getVName() throws RemoteException {
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getKSN() throws RemoteException {
        return  PosAccessoryManager.getDefault().getVersion(8);
    }

    @JavascriptInterface
    public String getVersion() throws RemoteException {
        String ver = null;
        try {
            // Returns the versionName of this app's own package. If the lookup throws
            // NameNotFoundException, the stack trace is printed and null is returned.
            ver = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
        			PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ver;
    }
    
    public String getDeviceType() throws RemoteException {
    	return Build.MODEL;
    }

    @JavascriptInterface
    public void setSpTime(byte[] bytes) throws RemoteException {
        // The byte array goes to setDateTime unchanged. Its layout is whatever the accessory
        // manager expects, and it is the same form that getSpTime returns.
        PosAccessoryManager.getDefault().setDateTime(bytes);
    }

    @JavascriptInterface
    public String getVID() throws RemoteException {
        return null;
    }

    /**
     * 是否支持磁卡
     */
    @JavascriptInterface
    public boolean isSupportMagCard() throws RemoteException {
        // Like every isSupport method here, this returns a constant true without querying any
        // hardware.
        return true;
    }

    /**
     * 是否支持ic卡
     */
    @JavascriptInterface
    public boolean isSupportIcCard() throws RemoteException {
        return true;
    }

    /**
     * 是否支持射频
     */
    @JavascriptInterface
    public boolean isSupportRFCard() throws RemoteException {
        return true;
    }


    /**
     * 是否支持打印
     */
    @JavascriptInterface
    public boolean isSupportPrint() throws RemoteException {
        return true;
    }

    /**
     * 是否支持蜂鸣
     */
    @JavascriptInterface
    public boolean isSupportBeep() throws RemoteException {
        return true;
    }

    /**
     * 是否支持led灯
     */
    @JavascriptInterface
    public boolean isSupportLed() throws RemoteException {
        return true;
    }

    /**
     * 是否支持脱机
     */
    @JavascriptInterface
    public boolean isSupportOffLine() throws RemoteException {
        return true;
    }

    @JavascriptInterface
    public byte[] getSpTime() throws RemoteException {
        return PosAccessoryManager.getDefault().getDateTime();
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    @JavascriptInterface
    public String getSDKVersion() throws RemoteException { return "2.0.19"; }
}
