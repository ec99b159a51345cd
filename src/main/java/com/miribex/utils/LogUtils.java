package com.miribex.utils;

import android.util.Log;

public class LogUtils
{
	private static final String TAG = "miribex_invoice";
	/**
	 * Defaults to false, so loge prints nothing until setLogEnable(true) is called.
	 */
	private static boolean logEnable;
	
	/**
	 * Sets logEnable
	 * @param enable 
	 */
	public static void setLogEnable(boolean enable)
	{
		logEnable = enable;
	}
	
	/**
	 * print error log
	 * @param message content
	 */
	public static void loge(String message)
	{
		if (logEnable)
		{
			Log.e(TAG, message);
		}
	}
}
