/*
 * Connects WebView JavaScript to a separate location service app through broadcasts. Construction
 * starts that service and registers a receiver for its location replies. startGPS stores the
 * caller's callback and broadcasts a start request, and closeGPS broadcasts a stop request. Each
 * reply is copied into one reused GpsSource and passed to the callback that startGPS stored most
 * recently.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.define.GpsSource;
import com.tormerix.log.LogUtil;

public class GPSBinder {

    private static final String BD_REQUEST_LOCATION = "bd.request.location";
    private static final String BD_START_LOCATION = "bd.start.location";
    private static final String BD_STOP_LOCATION = "bd.stop.location";
	private GpsSource gps = null;
	private Context mContext;
	/**
	 * Set to false only when starting the location service throws, and in that case the
	 * constructor itself fails with an exception.
	 */
	private boolean ifCanGpsWork = true;
	private OnGpsCallBack gpsCallBack = null;

	public GPSBinder(Context context) throws Exception {
        LogUtil.i(getClass(), "创建GPS句柄");
		mContext = context;
		initGPS();
	}

	@JavascriptInterface
	private void initGPS() throws Exception {
        LogUtil.i(getClass(), "初始化GPS服务");
		try {
			Intent intent = new Intent();
			intent.setAction("com.mdm.location.service");
			intent.setPackage(
					"com.mdm.location");
			mContext.startService(intent);
		} catch (Exception e) {
			ifCanGpsWork = false;
			throw new Exception("请确保GPS服务apk存在于系统当中！");
		}

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BD_REQUEST_LOCATION);
        mContext.registerReceiver(mReceiver, intentFilter);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
            LogUtil.i(getClass(), "获取GPS定位广播");
			if (action.equals(BD_REQUEST_LOCATION)) {
                LogUtil.i(getClass(), intent.getStringExtra("latitude"));
                LogUtil.i(getClass(), intent.getStringExtra("lontitude"));
                LogUtil.i(getClass(), intent.getStringExtra("time"));
                LogUtil.i(getClass(), intent.getStringExtra("radius"));
                LogUtil.i(getClass(), intent.getStringExtra("msg"));

                // One GpsSource is created and then overwritten on every broadcast, so a callback
                // that keeps a reference to it will also see later fixes.
                if (gps == null) gps = new GpsSource();
                gps.setLatitude(intent.getStringExtra("latitude"));
                gps.setLontitude(intent.getStringExtra("lontitude"));
                gps.setTime(intent.getStringExtra("time"));
                gps.setRadius(intent.getStringExtra("radius"));
                gps.setMsg(intent.getStringExtra("msg"));

				// A broadcast that arrives before startGPS has stored a callback only updates gps.
				if (gpsCallBack != null) gpsCallBack.onGetGps(gps);

			}
		}
	};

	@JavascriptInterface
	public void startGPS(OnGpsCallBack gpsCallBack) {
        LogUtil.i(getClass(), "启动GPS服务请求");
        if (!ifCanGpsWork) gpsCallBack.onError("GPS服务未安装，不能提供服务");

        // The callback is stored before the start broadcast goes out, so a reply delivered to
        // mReceiver can reach it.
        this.gpsCallBack = gpsCallBack;
        Intent intent = new Intent();
        intent.setAction(BD_START_LOCATION);
        mContext.sendBroadcast(intent);
    }

	@JavascriptInterface
	public void closeGPS() {
        LogUtil.i(getClass(), "关闭GPS服务");
        Intent intent = new Intent();
        intent.setAction(BD_STOP_LOCATION);
        mContext.sendBroadcast(intent);
    }

}
