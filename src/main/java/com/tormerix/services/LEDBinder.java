/*
 * Drives terminal LEDs for WebView JavaScript through PosAccessoryManager. One overload switches
 * an LED on or off, and the other makes it flash using on and off intervals.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class LEDBinder{

	private Context mContext;
	private PosAccessoryManager mPosAccessoryManager;

    public LEDBinder(Context context) {
        mContext = context;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
    }

	@JavascriptInterface
    public boolean enableLedIndex(int which, boolean onOff) throws RemoteException {
        LogUtil.i(getClass(), "led");
        mPosAccessoryManager.setLed(which,onOff);
		// Returns true whenever setLed returns without throwing, so a failure shows up only as a
		// RemoteException.
		return true;
	}

	@JavascriptInterface
	public boolean enableLedIndex(int which, int onInterval, int offInterval) throws RemoteException {
		LogUtil.i(getClass(), "led");
		mPosAccessoryManager.setLedFlash(which,onInterval,offInterval);
		return true;
	}

}
