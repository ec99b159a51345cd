/*
 * Reads every row of the SPKBBH table from the installed invoicing app's content provider and
 * hands the list of BBH values to a callback on the main thread. Which provider is queried depends
 * on the action name detected by BaseInvoiceTask.
 */
package com.miribex.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miribex.invoice.CommodityProvider;
import com.miribex.utils.LogUtils;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 税号版本号查询任务
 */
public class CodeVersionTask extends BaseInvoiceTask {
	/**
	 * Held softly so the task does not keep the Context strongly reachable.
	 */
	private SoftReference<Context> contextRef;
	private CommodityProvider.CodeVersionCallBack callback;

	public CodeVersionTask(Context context,CommodityProvider.CodeVersionCallBack callback) {
		super(context);
		this.contextRef = new SoftReference<Context>(context);
		this.callback = callback;
	}

	public void run() {
		super.run();
		// With no invoicing app detected, the task logs and throws instead of querying; the
		// exception ends this run and the callback is never called.
		if(TextUtils.isEmpty(actionName)){
			LogUtils.loge("抱歉，暂未安装示例开票App");
			throw new IllegalStateException("抱歉，暂未安装示例开票App");
		}
		Cursor cursor = null;
		if ("com.miribex.invoice.action.POS_INVOKE".equals(actionName)) {
			// build uri
			Uri uri = Uri.parse("content://com.selmebex.providers.spbmcontentprovider/SPKBBH");
			cursor = contextRef.get().getContentResolver().query(uri, null, null, null, null);
		} else if ("com.miribex.invoice.action.MOBILE_POS_INVOIVE".equals(actionName)) {
			// build uri
			Uri uri = Uri.parse("content://com.miribex.mobileposinvoice.provider.CommodityProvider/SPKBBH");
			cursor = contextRef.get().getContentResolver().query(uri, null, null, null, null);
		}
		final List<String> versions = new LinkedList<>();
		// A null cursor still produces a callback, with an empty list.
		if(cursor != null){
			while(cursor.moveToNext()){
				String version = cursor.getString(cursor.getColumnIndex("BBH"));
				versions.add(version);
			}
			cursor.close();
		}
		// Posted to the main looper so the callback runs on the UI thread; the list is not
		// modified after this point.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResultValueChanged(versions);
			}
		});
	}
}
