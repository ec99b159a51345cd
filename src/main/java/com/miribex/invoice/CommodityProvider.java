/*
 * Starts commodity-code, preferential-policy and code-version queries by wrapping each request in
 * a task and handing it to TaskExecutor. Results come back later through the nested callback
 * interfaces, not as return values. The stored Context is passed to every task.
 */
package com.miribex.invoice;

import android.content.Context;

import com.miribex.bean.CommodityInfo;
import com.miribex.bean.PreferentialPolicy;
import com.miribex.query.CodeVersionTask;
import com.miribex.query.CommodityQueryTask;
import com.miribex.query.PreferentialPolicyTask;
import com.miribex.query.TaskExecutor;

import java.util.List;

/**
 * 商品操作数据提供者
 */
public class CommodityProvider {
	private Context context;
	
	public CommodityProvider(Context context) {
		this.context = context;
	}

	/**
	 * 去获取全部的商品编码数据
	 */
	public void queryAll(CommodityResultCallback callback){
		// Reuses the name search with an empty key rather than a separate task type.
		queryCommoditiesByName("", callback);
	}

	/**
	 * 通过名称获取对应的商品数据
	 */
	public void queryCommoditiesByName(String key, CommodityResultCallback callback) {
		TaskExecutor.execute(new CommodityQueryTask(context, key, callback));
	}
	
	/**
	 * 通过特定名称查询对应的商品下的子商品
	 */
	public void querySubCommoditiesBySpecificName(String key,CommodityResultCallback callback) {
		// The trailing mode string makes the same task class run the sub-commodity lookup; the
		// super query below passes a different mode along with the parent key.
		TaskExecutor.execute(new CommodityQueryTask(context, key, callback, "operate_sub"));
	}

	/**
	 * 通过特定名称查询对应的商品下的父商品
	 */
	public void querySuperCommoditiesBySpecificName(String ssflbmRh, CommodityResultCallback callback) {
		TaskExecutor.execute(new CommodityQueryTask(context, ssflbmRh, callback, "operate_super"));
	}
	
	/**
	 * Policy and code-version lookups take no key and use their own task types, each paired with a
	 * callback interface below.
	 */
	public void queryPreferentialPolicy(PreferentialPolicyResultCallBack cb) {
		TaskExecutor.execute(new PreferentialPolicyTask(context, cb));
	}
	
	public void queryCodeVersion(CodeVersionCallBack cb) {
		TaskExecutor.execute(new CodeVersionTask(context, cb));
	}
	
	/**
	 * 查询商品结果回调接口
	 */
	public interface CommodityResultCallback {
		public void onResultValueChanged(List<CommodityInfo> values);
	}
	
	/**
	 * 查询优惠政策结果回调接口
	 */
	public interface PreferentialPolicyResultCallBack {
		public void onResultValueChanged(List<PreferentialPolicy> values);
	}
	
	/**
	 * 查询编码版本结果回调接口
	 */
	public interface CodeVersionCallBack {
		public void onResultValueChanged(List<String> values);
	}
	
}
