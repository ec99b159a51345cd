/*
 * Looks up commodity code rows in the installed invoicing app's BMXX table and delivers them as
 * CommodityInfo objects to a callback on the main thread. The query mode selects the search: a
 * name match, the children of a named entry, or its parent. Children and parents are linked by the
 * SPBM code and the PID parent field. Each row is read from the seven listed columns.
 */
package com.miribex.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miribex.bean.CommodityInfo;
import com.miribex.invoice.CommodityProvider;
import com.miribex.utils.LogUtils;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;

public class CommodityQueryTask extends BaseInvoiceTask{
	private SoftReference<Context> contextRef;
	private String keyword;
	private String queryMode;
	/**
	 * Projection used for every query; the read loop looks up each of these columns by name.
	 */
	private String[] columns = {"SPBM",
            "SPMC",
            "PID",
            "HZX",
            "ZZSSL",
            "ZZSTSGL",
            "SPBMJC" };
	
	private CommodityProvider.CommodityResultCallback callback;
	public CommodityQueryTask(Context context, String keyword, CommodityProvider.CommodityResultCallback callback) {
		// Defaults to a contains match on the name.
		this(context,keyword, callback, "operate_none");
	}

	public CommodityQueryTask(Context context,String keyword, CommodityProvider.CommodityResultCallback callback, String queryMode) {
		super(context);
		this.contextRef = new SoftReference<Context>(context);
        this.keyword = keyword;
		this.callback = callback;
		this.queryMode = queryMode;
	}

	public void run() {
		super.run();
		if(TextUtils.isEmpty(actionName)){
			LogUtils.loge("抱歉，暂未安装示例开票App");
			throw new IllegalStateException("抱歉，暂未安装示例开票App");
		}
		Uri uri = null;
		if("com.miribex.invoice.action.POS_INVOKE".equals(actionName)){
			uri = Uri.parse("content://com.selmebex.providers.spbmcontentprovider/BMXX");
		}else if("com.miribex.invoice.action.MOBILE_POS_INVOIVE".equals(actionName)){
			// build uri
			uri = Uri.parse("content://com.miribex.mobileposinvoice.provider.CommodityProvider/BMXX");
		}

		Cursor cursor = null;

		final List<CommodityInfo> commodityInfoList = new LinkedList<>();

		// queryMode must not be null, because switching on a null String throws
		// NullPointerException; an unlisted mode leaves cursor null, so the callback gets an empty
		// list.
		switch (queryMode) {
			case "operate_none":
				String name = "";
				// Keyword "tea" becomes "%tea%"; an empty or null keyword becomes "%%", which
				// matches any name.
				if(TextUtils.isEmpty(keyword)){
					name = "%%";
				}else{
					name = "%" + keyword + "%";
				}
				cursor = contextRef.get().getContentResolver().query(uri, columns, "SPMC like ?", new String[]{name}, null);
				break;
			case "operate_sub":
				String spmc = "";
				if(keyword != null){
					spmc = keyword;
				}
				// Finds the entry whose name equals the keyword; only the first matching row is
				// used.
				Cursor parentCursor = contextRef.get().getContentResolver().query(uri, columns, "SPMC = ?", new String[]{spmc}, null);
				if(parentCursor != null && parentCursor.moveToFirst()){
					String spbm = parentCursor.getString(parentCursor.getColumnIndex("SPBM"));
					// Children are the rows whose PID holds the parent's SPBM; for example, a
					// parent with SPBM 101 yields every row with PID 101.
					cursor = contextRef.get().getContentResolver().query(uri, columns, "PID = ?", new String[]{spbm}, null);
					parentCursor.close();
				} else if(parentCursor != null){
					parentCursor.close();
				}
				break;
			case "operate_super":
				String childSpmc = "";
				if(keyword != null){
					childSpmc = keyword;
				}
				Cursor childCursor = contextRef.get().getContentResolver().query(uri, columns, "SPMC = ?", new String[]{childSpmc}, null);
				if(childCursor != null && childCursor.moveToFirst()){
					String pid = childCursor.getString(childCursor.getColumnIndex("PID"));
					// The parent is the row whose SPBM equals the child's PID, the reverse of
					// operate_sub.
					cursor = contextRef.get().getContentResolver().query(uri, columns, "SPBM = ?", new String[]{pid}, null);
					childCursor.close();
				} else if(childCursor != null){
					childCursor.close();
				}
				break;
		}

		if(cursor != null){
			while(cursor.moveToNext()){
				String spbm = cursor.getString(cursor.getColumnIndex("SPBM"));
				String spmc = cursor.getString(cursor.getColumnIndex("SPMC"));	
				String pid = cursor.getString(cursor.getColumnIndex("PID"));	
				String hzx = cursor.getString(cursor.getColumnIndex("HZX"));	
				String zzssl = cursor.getString(cursor.getColumnIndex("ZZSSL"));	
				String zzstsgl = cursor.getString(cursor.getColumnIndex("ZZSTSGL"));	
				String spbmjc = cursor.getString(cursor.getColumnIndex("SPBMJC"));
				CommodityInfo commodityInfo = new CommodityInfo(spbm,spmc,hzx,pid,zzssl,zzstsgl,spbmjc);
				commodityInfoList.add(commodityInfo);
				LogUtils.loge("commodityInfo : " + commodityInfo.toString());
			}
			cursor.close();
		}
		// Delivered on the main thread even when nothing matched.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResultValueChanged(commodityInfoList);
			}
		});
	}
}
