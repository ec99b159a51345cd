/*
 * Reads every row of the ZZSYHZC table from the installed invoicing app's provider and turns each
 * row into a PreferentialPolicy built from its YHZCMC and SL columns. The resulting list is posted
 * to a callback on the main thread. The steps match the other query tasks: lower the thread to
 * background priority, choose the provider by action name, then deliver the results.
 */
package com.miribex.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miribex.bean.PreferentialPolicy;
import com.miribex.invoice.CommodityProvider;
import com.miribex.utils.LogUtils;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 优惠政策查询任务
 */
public class PreferentialPolicyTask extends BaseInvoiceTask {
	private SoftReference<Context> contextRef;
	private CommodityProvider.PreferentialPolicyResultCallBack callback;

	public PreferentialPolicyTask(Context context,CommodityProvider.PreferentialPolicyResultCallBack callback) {
		super(context);
		this.contextRef = new SoftReference<Context>(context);
		this.callback = callback;
	}

	public void run() {
		super.run();
		// Logs and throws when no invoicing app was detected, so the callback never runs.
		if(TextUtils.isEmpty(actionName)){
			LogUtils.loge("抱歉，暂未安装示例开票App");
			throw new IllegalStateException("抱歉，暂未安装示例开票App");
		}
		Cursor cursor = null;
		if ("com.miribex.invoice.action.POS_INVOKE".equals(actionName)) {
			// build uri
			Uri uri = Uri.parse("content://com.selmebex.providers.spbmcontentprovider/ZZSYHZC");
			// A null projection returns all columns; only the two read below are used.
			cursor = contextRef.get().getContentResolver().query(uri, null, null, null, null);
		} else if ("com.miribex.invoice.action.MOBILE_POS_INVOIVE".equals(actionName)) {
			// build uri
			Uri uri = Uri.parse("content://com.miribex.mobileposinvoice.provider.CommodityProvider/ZZSYHZC");
			cursor = contextRef.get().getContentResolver().query(uri, null, null, null, null);
		}

		final List<PreferentialPolicy> policyList = new LinkedList<>();

		// When the query returns no cursor, the callback still receives an empty list.
		if(cursor != null){
			while(cursor.moveToNext()){
				String yhzcmc = cursor.getString(cursor.getColumnIndex("YHZCMC"));
				String sl = cursor.getString(cursor.getColumnIndex("SL"));
				PreferentialPolicy policy = new PreferentialPolicy(yhzcmc,sl);
				policyList.add(policy);
			}
			cursor.close();
		}
		// The callback runs on the main thread, after the cursor has been closed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResultValueChanged(policyList);
			}
		});
	}
}
