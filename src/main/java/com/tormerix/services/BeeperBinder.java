/*
 * Exposes the terminal buzzer to WebView JavaScript through the shared PosAccessoryManager.
 * Construction also stores the accessory processor version in GlobalTransData, where other code
 * can read it.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder {
	
	private PosAccessoryManager mPosAccessoryManager;

	public BeeperBinder(Context context) {
		LogUtil.i(getClass(), "获取BeeperBinder");
        mPosAccessoryManager = PosAccessoryManager.getDefault();
        GlobalTransData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
        LogUtil.i(getClass(), "spVersion = "+GlobalTransData.getInstance().spVersion);
    }

	@JavascriptInterface
    public void beep(int frequency, int time, int i2) throws RemoteException {
		LogUtil.i(getClass(), "beep");
        // Arguments reach setBeep as (true, time, frequency), so the JavaScript order of frequency
        // then time is reversed here.
        mPosAccessoryManager.setBeep(true,time,frequency);
    }

}
